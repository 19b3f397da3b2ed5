package obvetor.server.utils;

import obvetor.ejb.server.EjbServer;
import obvetor.server.common.Validation;
import obvetor.server.conn.ServerThread;
import obvetor.server.servlets.Context;
import obvetor.server.servlets.ResourceMaintenance;
import obvetor.server.servlets.Session;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

/**
 * The server's administration side: the hourly access statistics (each access is counted, and a
 * keeper thread stores the count of each hour, the last 24 of them), and the admin port, where
 * the admin tools (ServerData, ServerManager) log in with admin.password and send commands.
 */
public class AdminServer extends Thread {

    static String statsName = null;     // what is counted, e.g. "EJB-Home access"
    static long startTime;
    static long lastCollectionTime;
    static Vector hourlyAccess = new Vector();
    static int clientAccessCount = 0;
    static StatsKeeper statsKeeper = null;

    static ServerSocket adminSocket = null;
    static Parameters params;
    static EjbServer ejbServer = null;  // null: the web server (also in JMS mode)

    Socket socket;

    AdminServer(Socket socket) {
        super("AdminServer");
        this.socket = socket;
    }

    /** Counts one access */
    public static synchronized void countAccess() {
        clientAccessCount++;
    }

    /** Starts collecting the hourly statistics, once per process */
    public static synchronized void startStatsKeeper(String name) {
        if (statsKeeper != null) return;
        statsName = name;
        statsKeeper = new StatsKeeper();
        statsKeeper.setDaemon(true);
        statsKeeper.start();
    }

    static class StatsKeeper extends Thread {
        StatsKeeper() {
            super("StatsKeeper");
        }

        public void run() {
            this.setPriority(Thread.MIN_PRIORITY);
            startTime = System.currentTimeMillis();
            long sleepTime = 3600000-startTime%3600000;

            //The first collection starts at the beginning of the next hour.
            //A collection within 15 minutes before an hour is labelled as that hour.
            lastCollectionTime = startTime;
            for ( ;; ) {
                try {
                    Thread.sleep(sleepTime);
                    sleepTime = 3600000;
                } catch (InterruptedException e) {
                }
                synchronized (AdminServer.class) {
                    hourlyAccess.addElement(Integer.valueOf(clientAccessCount));
                    clientAccessCount = 0;
                    lastCollectionTime = ((System.currentTimeMillis()+900000)/3600000) * 3600000;
                    while (hourlyAccess.size() > 24) hourlyAccess.removeElementAt(0);
                }
            }
        }
    }

    /**
     * Listens on admin.port (at server.address, else on all addresses) when it is set; ejb is the
     * EJB server, null for the web server.
     */
    public static void startListener(Parameters parms, EjbServer ejb) throws IOException {
        int port = parms.lookupInt("admin.port", -1);
        if (port == -1) return;
        String addr = parms.lookup("server.address");
        adminSocket = new ServerSocket(port, 5, (addr == null || addr.equals("")) ? null : InetAddress.getByName(addr));
        params = parms;
        ejbServer = ejb;
        Listener l = new Listener();
        l.setDaemon(true);
        l.start();
    }

    static class Listener extends Thread {
        Listener() {
            super("AdminListener");
        }

        public void run() {
            for ( ;; ) {
                AdminServer a;
                try {
                    a = new AdminServer(adminSocket.accept());
                } catch (IOException e) {
                    return;     // closed at shutdown
                }
                a.setDaemon(true);
                a.start();
            }
        }
    }

    /**
     * The login of the admin protocol: "6E", the base64 of the password and a line break; answers
     * true, or false and "mismatch".
     */
    public static boolean login(DataInputStream in, DataOutputStream out, String password) throws IOException {
        String s = in.readUTF();
        boolean ok = false;
        try {
            ok = password != null && s.startsWith("6E")
                && password.equals(new String(Base64.getMimeDecoder().decode(s.substring(2))));
        } catch (IllegalArgumentException e) {
        }
        out.writeBoolean(ok);
        if (!ok) out.writeUTF("mismatch");
        out.flush();
        return ok;
    }

    /** One admin connection: the login, then commands until "close" */
    public void run() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            if (login(in, out, params.lookup("admin.password"))) {
                String cmd;
                while (!(cmd = in.readUTF()).equals("close") && command(cmd, in, out))
                    out.flush();
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /** Answers one command; false ends the connection */
    boolean command(String cmd, DataInputStream in, DataOutputStream out) throws IOException {
        if (cmd.equals("shutdown")) {
            out.writeBoolean(true);
            out.flush();
            shutdown();
            return false;
        } else if (cmd.equals("status")) {
            out.writeBoolean(true);
            out.writeUTF(status());
        } else if (cmd.equals("refresh")) {
            refresh(out);
        } else if (cmd.equals("getSessions")) {
            Hashtable t = Session.getExpiries(in.readUTF());
            for (Enumeration e = t.keys(); e.hasMoreElements(); ) {
                String id = (String)e.nextElement();
                out.writeUTF(id);
                out.writeLong(((Long)t.get(id)).longValue());
            }
            out.writeUTF("");
        } else if (cmd.equals("setSessions")) {
            String app = in.readUTF();
            String id;
            while (!(id = in.readUTF()).equals("")) Session.setExpiry(app, id, in.readLong());
            out.writeBoolean(true);
        } else if (cmd.equals("file")) {
            receiveFile(in, out);
        } else if (cmd.equals("viewlog")) {
            sendLog(in.readInt(), out);
        } else if (cmd.equals("newlog")) {
            try {
                Logger.restartLog();
                out.writeBoolean(true);
            } catch (IOException e) {
                out.writeBoolean(false);
                out.writeUTF("Cannot restart the log file: " + e.getMessage());
            }
        } else if (cmd.equals("checkdir")) {
            File f = new File(in.readUTF());
            String error = !f.exists() ? ": Does not exist" : !f.isDirectory() ? ": Is not a directory" : null;
            out.writeBoolean(error == null);
            if (error != null) out.writeUTF(f.getAbsolutePath() + error);
        } else {
            return false;
        }
        return true;
    }

    /** As the HTTP port's admin command: no new connections, then the server ends */
    static void shutdown() {
        try {
            adminSocket.close();
        } catch (IOException e) {
        }
        if (ejbServer != null) {
            System.out.println("Shutdown initiated by administrator at " + new Date());
            Logger.closeLogger();
            System.exit(0);     // the shutdown hook passivates the entity beans
        }
        ServerThread.initiateShutdown();
        Validation value = Validation.getInstance();
        if (value != null && value.getct() != null) value.getct().interrupt();
        System.out.println("Shutdown initiated by administrator at " + new Date());
        System.out.println("New connections disabled");
        new ResourceMaintenance(1, false, false, true).start();
    }

    /** Start time, accesses this hour and in each collected hour, then the sessions or the EJBs */
    static String status() {
        DateFormat df = DateFormat.getDateTimeInstance();
        StringBuffer sb = new StringBuffer();
        synchronized (AdminServer.class) {
            sb.append("Started: " + df.format(new Date(startTime)) + "\n");
            sb.append(statsName + " since " + df.format(new Date(lastCollectionTime)) + ": " + clientAccessCount + "\n");
            int n = hourlyAccess.size();
            for (int i = n - 1; i >= 0; i--)
                sb.append(statsName + " in the hour to " + df.format(new Date(lastCollectionTime - (n - 1 - i) * 3600000L))
                          + ": " + hourlyAccess.elementAt(i) + "\n");
        }
        if (ejbServer != null) sb.append("Deployed EJBs: " + ejbServer.getHomeNames() + "\n");
        else sb.append("Sessions: " + Session.getExpiries(null).size() + "\n");
        return sb.toString();
    }

    /** The EJB server deploys the new or changed jars of ejbDir; the web server reloads its applications */
    static void refresh(DataOutputStream out) throws IOException {
        ByteArrayOutputStream detail = new ByteArrayOutputStream();
        boolean ok = true;
        String summary;
        try {
            if (ejbServer != null) {
                int n = ejbServer.refreshEjbDir(new PrintStream(detail, true));
                ok = n >= 0;
                summary = ok ? n + " EJB(s) deployed" : "EJB deployment failed";
            } else {
                Context.reloadContexts();
                summary = "Applications reloaded";
            }
        } catch (Exception e) {
            ok = false;
            summary = e.toString();
        }
        out.writeBoolean(ok);
        out.writeUTF(summary);
        if (!ok) out.writeUTF(detail.toString());
    }

    /**
     * Receives a file: an "ejb" file into ejbDir, a "web" file into the folder of the application
     * named after it (its name without the extension), else of the default application.
     */
    static void receiveFile(DataInputStream in, DataOutputStream out) throws IOException {
        String type = in.readUTF();
        String name = in.readUTF();
        int size = in.readInt();
        in.readBoolean();
        File target = null;
        String error = null;
        if (type.equals("ejb")) {
            String dir = params.lookup("ejbDir");
            if (dir == null || dir.equals("")) error = "ejbDir is not set";
            else target = new File(dir, name);
        } else if (type.equals("web")) {
            int dot = name.lastIndexOf('.');
            Context ctx = Context.lookupContextByName(dot > 0 ? name.substring(0, dot) : name);
            if (ctx == null) ctx = Context.lookupContextByName("default");
            if (ctx == null) error = "No web application";
            else target = new File(ctx.getRealPath("/" + name));
        } else {
            error = "Unknown file type " + type;
        }
        OutputStream fos = null;
        try {
            if (target != null) fos = new FileOutputStream(target);
        } catch (IOException e) {
            error = e.toString();
        }
        out.writeBoolean(error == null);
        if (error != null) {
            out.writeUTF(error);
            return;
        }
        out.flush();
        byte[] buf = new byte[4096];
        while (size > 0) {
            int n = in.read(buf, 0, Math.min(size, buf.length));
            if (n < 0) throw new EOFException();
            size -= n;
            try {
                if (fos != null) fos.write(buf, 0, n);
            } catch (IOException e) {
                error = e.toString();
                fos.close();
                fos = null;
            }
        }
        if (fos != null) fos.close();
        out.writeBoolean(error == null);
        if (error != null) out.writeUTF(error);
    }

    /**
     * The log as ServerManager sends a file: the last n lines (their count first), or for n <= 0
     * all of them after -1, ended by "EOF" and true (a line "EOF" itself is followed by false).
     */
    static void sendLog(int n, DataOutputStream out) throws IOException {
        InputStream log;
        try {
            log = Logger.getLogReader();
        } catch (IOException e) {
            log = null;
        }
        out.writeBoolean(log != null);
        if (log == null) {
            out.writeUTF("Log file not found");
            return;
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(log));
        try {
            String s;
            if (n > 0) {
                LinkedList lines = new LinkedList();
                while ((s = br.readLine()) != null) {
                    lines.addLast(s);
                    if (lines.size() > n) lines.removeFirst();
                }
                out.writeInt(lines.size());
                while (!lines.isEmpty()) out.writeUTF((String)lines.removeFirst());
            } else {
                out.writeInt(-1);
                while ((s = br.readLine()) != null) {
                    out.writeUTF(s);
                    if (s.equals("EOF")) out.writeBoolean(false);
                }
                out.writeUTF("EOF");
                out.writeBoolean(true);
            }
        } finally {
            br.close();
        }
    }
}
