package obvetor.server.servlets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URLEncoder;
import java.rmi.Naming;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import obvetor.cluster.ClusterConfig;
import obvetor.cluster.SessionBytes;
import obvetor.cluster.SessionData;
import obvetor.cluster.SessionStorage;

/**
 * A web session, held in memory and found again by the id of the JSESSIONID cookie. A session
 * that has not been used for its max inactive interval (seconds, from session.timeout) is gone.
 * In a cluster, a changed session is backed up after each request, and a session that this server
 * does not hold is looked for in the backup (a session backup server or a file).
 */
public class Session implements HttpSession {

    static Hashtable sessions = new Hashtable();   // id -> Session
    static SecureRandom random = new SecureRandom();
    static ClusterConfig cluster = null;            // set for clustered sessions

    String id;
    Context ctx;
    long creationTime;
    long lastAccessedTime;
    int maxInactiveInterval;
    boolean isNew = true;
    boolean valid = true;
    Hashtable attributes = new Hashtable();
    int generation = 0;     // of the last backup
    byte[] saved = null;    // the attributes as last backed up

    Session(Context ctx) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) sb.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
        id = sb.toString();
        this.ctx = ctx;
        creationTime = lastAccessedTime = System.currentTimeMillis();
        maxInactiveInterval = ctx.sessionTimeout;
    }

    static Session newSession(Context ctx) {
        Session s = new Session(ctx);
        sessions.put(s.id, s);
        return s;
    }

    /**
     * The live session of that id, or null; an expired one is dropped here. In a cluster, one that
     * this server does not hold comes from the backup; behind a random load balancer, which may have
     * sent the last requests to another server, so does a newer generation of one it holds.
     */
    public static Session lookupSession(String id) {
        Session s = (Session)sessions.get(id);
        if (s != null && s.expired(System.currentTimeMillis())) {
            s.invalidate();
            return null;
        }
        if (cluster != null && (s == null || !cluster.hasSmartBalancer())) {
            Session b = fetch(id, s == null ? 0 : s.generation);
            if (b != null) s = b;
        }
        return s;
    }

    /** Sessions are clustered from now on, as the validated cluster file c says */
    public static void initCluster(ClusterConfig c) {
        cluster = c;
    }

    /** The backup server of session id: the cluster servers share the sessions out by id */
    static SessionStorage storage(String id) throws Exception {
        String server = cluster.getServer((id.hashCode() & 0x7fffffff) % cluster.getServerNames().length);
        // the registry of a backup server holds its one binding
        return (SessionStorage)Naming.lookup(Naming.list("//" + server)[0]);
    }

    /** The file of session id under backup.location */
    static File backupFile(String id) throws IOException {
        return new File(cluster.getSessionDir(), URLEncoder.encode(id, "UTF-8"));
    }

    /** The session of that id from the backup, newer than generation held (if not 0), now held here; else null */
    static Session fetch(String id, int held) {
        try {
            SessionBytes b;
            if (cluster.getLiveSessionManager()) {
                b = storage(id).get(id, held);
            } else {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(backupFile(id)));
                SessionData sd = (SessionData)in.readObject();
                in.close();
                b = sd.timeout < System.currentTimeMillis() || sd.generation <= held ? null : sd.data;
            }
            final Context ctx = b == null ? null : Context.lookupContextByName(b.application);
            if (ctx == null) return null;
            // the attributes' classes come from their application
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b.attributes)) {
                protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    return Class.forName(desc.getName(), false, ctx.loader);
                }
            };
            Session s = new Session(ctx);
            s.attributes = (Hashtable)in.readObject();
            s.id = id;
            s.creationTime = b.creationTime;
            s.maxInactiveInterval = b.maxInactiveInterval;
            s.generation = b.generation;
            s.saved = b.attributes;
            sessions.put(id, s);
            return s;
        } catch (Exception e) {
            return null;    // not in the backup, or the backup is not reached
        }
    }

    /** Drops every session past its timeout; run by ResourceMaintenance. */
    public static void runCleanup() {
        long now = System.currentTimeMillis();
        Enumeration e = sessions.elements();
        while (e.hasMoreElements()) {
            Session s = (Session)e.nextElement();
            if (s.expired(now)) s.invalidate();
        }
    }

    /** For the admin port: the live sessions of application (of all with null), id -> expiry in ms. */
    public static Hashtable getExpiries(String application) {
        Hashtable expiries = new Hashtable();
        long now = System.currentTimeMillis();
        Enumeration e = sessions.elements();
        while (e.hasMoreElements()) {
            Session s = (Session)e.nextElement();
            if (!s.expired(now) && (application == null || s.ctx.name.equalsIgnoreCase(application)))
                expiries.put(s.id, Long.valueOf(s.lastAccessedTime + s.maxInactiveInterval * 1000L));
        }
        return expiries;
    }

    /**
     * For the admin port: the session id gets remaining ms to live; an id that this server does
     * not hold becomes a session of application (none when there is no such application).
     */
    public static void setExpiry(String application, String id, long remaining) {
        Session s = (Session)sessions.get(id);
        if (s == null) {
            Context ctx = Context.lookupContextByName(application);
            if (ctx == null) return;
            s = new Session(ctx);
            s.id = id;
            sessions.put(id, s);
        }
        s.lastAccessedTime = System.currentTimeMillis() + remaining - s.maxInactiveInterval * 1000L;
    }

    boolean expired(long now) {
        return maxInactiveInterval > 0 && now - lastAccessedTime > maxInactiveInterval * 1000L;
    }

    /** The client sent the session back: it is in use and no longer new. */
    public void updateTime() {
        lastAccessedTime = System.currentTimeMillis();
        isNew = false;
    }

    /**
     * Called after each request that used the session: in a cluster, a changed session is backed
     * up with the next generation; one whose attributes are not serializable is kept here only.
     */
    public void saveSession() {
        if (cluster == null || !valid) return;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(attributes);
            out.close();
            if (Arrays.equals(bytes.toByteArray(), saved)) return;
            SessionData sd = new SessionData();
            sd.generation = generation + 1;
            sd.data = new SessionBytes(ctx.name, creationTime, maxInactiveInterval, sd.generation, bytes.toByteArray());
            sd.timeout = maxInactiveInterval * 1000L;
            if (cluster.getLiveSessionManager()) {
                storage(id).put(id, sd.generation, sd.data, sd.timeout);
            } else {
                sd.timeout += System.currentTimeMillis();
                ObjectOutputStream file = new ObjectOutputStream(new FileOutputStream(backupFile(id)));
                file.writeObject(sd);
                file.close();
            }
            generation = sd.generation;
            saved = sd.data.attributes;
        } catch (Exception e) {
            // not serializable, or the backup is not reached: kept here only
        }
    }

    public long getCreationTime() {
        return creationTime;
    }

    public String getId() {
        return id;
    }

    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    public ServletContext getServletContext() {
        return ctx;
    }

    public void setMaxInactiveInterval(int interval) {
        maxInactiveInterval = interval;
    }

    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    public HttpSessionContext getSessionContext() {
        return null;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Object getValue(String name) {
        return getAttribute(name);
    }

    public Enumeration getAttributeNames() {
        return attributes.keys();
    }

    public String[] getValueNames() {
        return (String[])attributes.keySet().toArray(new String[0]);
    }

    public void setAttribute(String name, Object value) {
        if (value == null) attributes.remove(name);
        else attributes.put(name, value);
    }

    public void putValue(String name, Object value) {
        setAttribute(name, value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public void removeValue(String name) {
        removeAttribute(name);
    }

    public void invalidate() {
        valid = false;
        sessions.remove(id);
        attributes.clear();
        if (cluster != null) {
            try {
                if (cluster.getLiveSessionManager()) storage(id).delete(id);
                else backupFile(id).delete();
            } catch (Exception e) {
                // the backup is not reached; it drops the session at its timeout
            }
        }
    }

    public boolean isNew() {
        return isNew;
    }
}
