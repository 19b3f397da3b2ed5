package obvetor.server.conn;

import obvetor.server.ServerMain;
import obvetor.server.common.RequestHandler;
import obvetor.server.utils.Parameters;
import obvetor.server.utils.ServerConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * Listens on server.address:server.port and starts a RequestHandler for each connection.
 */
public class ServerThread extends Thread {

    /** Idle keep-alive connections are closed after this many milliseconds */
    static final long IDLE_TIMEOUT = 60000;

    static ServerThread instance = null;
    static volatile boolean shuttingDown = false;
    static Vector handlers = new Vector();

    ServerSocket serverSocket;

    /** Opens the listening socket of the configuration (port 80 on all addresses by default) */
    public ServerThread(ServerConfig config) throws IOException {
        super("ServerThread");
        Parameters p = config.getParameters();
        String addr = p.lookup("server.address");
        InetAddress bindAddr = (addr == null || addr.equals("")) ? null : InetAddress.getByName(addr);
        serverSocket = new ServerSocket(p.lookupInt("server.port", 80), 50, bindAddr);
        instance = this;
    }

    /** The address and port the server listens on */
    public String getAddress() {
        InetAddress a = serverSocket.getInetAddress();
        return (a.isAnyLocalAddress() ? "*" : a.getHostAddress()) + ":" + serverSocket.getLocalPort();
    }

    public void run() {
        int idx = 0;
        while (!shuttingDown) {
            Socket s;
            try {
                s = serverSocket.accept();
            } catch (IOException e) {
                if (!shuttingDown) System.err.println("Accept failed: " + e);
                continue;
            }
            RequestHandler h = new RequestHandler(s, ++idx);
            handlers.addElement(h);
            h.start();
        }
    }

    public static void removeHandler(RequestHandler h) {
        handlers.removeElement(h);
    }

    /** Takes no new connections */
    public static void initiateShutdown() {
        shuttingDown = true;
        try {
            if (instance != null) instance.serverSocket.close();
        } catch (IOException e) {
        }
    }

    static void closeIdle(long limit) {
        long now = System.currentTimeMillis();
        Object[] hs = handlers.toArray();
        for (int i = 0; i < hs.length; i++) {
            RequestHandler h = (RequestHandler)hs[i];
            if (h.isIdle() && h.idleTime(now) >= limit) h.closeConnection();
        }
    }

    /** Closes keep-alive connections that have waited too long for a request */
    public static void socketCleanup() {
        closeIdle(IDLE_TIMEOUT);
    }

    /**
     * One step of the shutdown, run every second after initiateShutdown: idle connections are
     * closed, and the process ends once no request runs.
     */
    public static void shutdownSequence(int step) {
        closeIdle(0);
        Object[] hs = handlers.toArray();
        for (int i = 0; i < hs.length; i++)
            if (!((RequestHandler)hs[i]).isIdle()) return;
        System.out.println("Server stopped at " + new java.util.Date());
        ServerMain.exit(0);
    }
}
