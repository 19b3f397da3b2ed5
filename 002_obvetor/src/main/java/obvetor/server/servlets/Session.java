package obvetor.server.servlets;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * A web session, held in memory and found again by the id of the JSESSIONID cookie. A session
 * that has not been used for its max inactive interval (seconds, from session.timeout) is gone.
 */
public class Session implements HttpSession {

    static Hashtable sessions = new Hashtable();   // id -> Session
    static SecureRandom random = new SecureRandom();

    String id;
    Context ctx;
    long creationTime;
    long lastAccessedTime;
    int maxInactiveInterval;
    boolean isNew = true;
    boolean valid = true;
    Hashtable attributes = new Hashtable();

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

    /** The live session of that id, or null; an expired one is dropped here. */
    public static Session lookupSession(String id) {
        Session s = (Session)sessions.get(id);
        if (s != null && s.expired(System.currentTimeMillis())) {
            s.invalidate();
            return null;
        }
        return s;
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

    /** Called after each request that used the session; a session held in memory needs nothing. */
    public void saveSession() {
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
    }

    public boolean isNew() {
        return isNew;
    }
}
