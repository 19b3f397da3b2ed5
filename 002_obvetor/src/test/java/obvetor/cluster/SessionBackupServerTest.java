/*
 * Starts SessionBackupServer and web servers as child JVMs in a temporary folder and checks them
 * through RMI, the admin socket and plain HTTP. startBackupServer writes a cluster.ini naming one
 * server b1 on fresh ports and keeps those ports in fields that the RMI lookup and the admin login
 * use. start records every child in processes, so stop kills each one and its descendants after
 * the test. sessionMoves runs two web servers against whatever cluster.ini is present, so the
 * backup server or the file location has to be set up first.
 */
package obvetor.cluster;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.rmi.Naming;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import obvetor.testutil.ChildProcess;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import static obvetor.testutil.ChildProcess.freePort;

/**
 * The session backup server in a child JVM with its rmiregistry, its admin port, and two web
 * servers of one cluster that share their sessions through it or through files.
 */
public class SessionBackupServerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every child started by start; stop walks this list.
     */
    List<ChildProcess> processes = new ArrayList<>();
    int port, adminPort;

    @After
    public void stop()
    {
        for (ChildProcess p : processes) {
            p.process.descendants().forEach(ProcessHandle::destroyForcibly);   // the rmiregistry
            p.stop();
        }
    }

    ChildProcess start(String[] jvmOptions, String mainClass, String... args) throws Exception
    {
        ChildProcess p = new ChildProcess(tmp.getRoot(), jvmOptions, mainClass, args);
        processes.add(p);
        // Fails with the child's output if "operational at" does not appear within 40 s.
        assertTrue(p.output(), p.waitFor("operational at", 40000));
        return p;
    }

    /** A backup server named b1 as the README starts it, with cluster.ini in the temp folder */
    ChildProcess startBackupServer() throws Exception
    {
        port = freePort();
        adminPort = freePort();
        write("cluster.ini", "backup.type: server\nloadBalancer.type: random\nclusterServer.name: b1\n"
              + "clusterServer.b1.host: 127.0.0.1\nclusterServer.b1.port: " + port + "\n"
              + "clusterServer.b1.adminPort: " + adminPort + "\nclusterServer.b1.adminPassword: pw\n");
        // The policy path is made absolute because the child runs with the temporary folder as its
        // working directory.
        String policy = new File("conf/cluster.policy").getAbsolutePath();
        // java.rmi.server.hostname sets the host written into the child's exported stubs, so
        // lookups from this JVM reach 127.0.0.1.
        return start(new String[] { "-Djava.security.policy=" + policy, "-Djava.rmi.server.hostname=127.0.0.1" },
                     "obvetor.cluster.SessionBackupServer", "b1", "-t", "cluster.ini");
    }

    void write(String name, String text) throws Exception
    {
        Files.writeString(new File(tmp.getRoot(), name).toPath(), text);
    }

    /** The admin login with password, on a new connection; its answer */
    static boolean login(Socket s, String password) throws Exception
    {
        s.setSoTimeout(10000);
        // The login is one writeUTF: a fixed prefix, the password in MIME Base64 and a line
        // separator. The reply is one boolean, and the 10 s timeout makes a silent server fail the
        // test instead of hanging it.
        new DataOutputStream(s.getOutputStream()).writeUTF(
            "6E" + Base64.getMimeEncoder().encodeToString(password.getBytes()) + System.lineSeparator());
        return new DataInputStream(s.getInputStream()).readBoolean();
    }

    @Test
    public void storesGetsDeletesAndPurgesSessions() throws Exception
    {
        startBackupServer();
        // Takes the first name bound in the registry on the server's port as the session storage.
        SessionStorage st = (SessionStorage)Naming.lookup(Naming.list("//127.0.0.1:" + port)[0]);
        // Generation 2 is stored before generation 1; afterwards get with 0 and with 1 both return
        // generation 2 and get with 2 returns null, so the older put does not replace it.
        st.put("s1", 2, new SessionBytes("default", 1, 60, 2, new byte[] { 2 }), 60000);
        st.put("s1", 1, new SessionBytes("default", 1, 60, 1, new byte[] { 1 }), 60000);
        assertEquals(2, st.get("s1", 0).generation);
        assertNull(st.get("s1", 2));
        assertEquals(2, st.get("s1", 1).attributes[0]);
        st.delete("s1");
        assertNull(st.get("s1", 0));

        // A SessionBackupServer in this JVM checks purge; it is unexported in finally so the
        // exported object does not outlive the test.
        SessionBackupServer server = new SessionBackupServer();
        try {
            server.put("old", 1, new SessionBytes("default", 1, 60, 1, new byte[0]), 1000);
            server.put("live", 1, new SessionBytes("default", 1, 60, 1, new byte[0]), 60000);
            // Purging at now + 2000 ms removes "old", whose 1000 ms lifetime has passed by then,
            // and keeps "live", whose 60000 ms has not.
            server.purge(System.currentTimeMillis() + 2000);
            assertNull(server.get("old", 0));
            assertNotNull(server.get("live", 0));
        } finally {
            UnicastRemoteObject.unexportObject(server, true);
        }
    }

    @Test
    public void adminPortLogsInGivesStatusAndShutsDown() throws Exception
    {
        ChildProcess backup = startBackupServer();
        // The registry process is kept so the test can check that it also exits after shutdown.
        ProcessHandle registry = backup.process.descendants().findFirst().get();
        try (Socket s = new Socket("127.0.0.1", adminPort)) {
            assertFalse(login(s, "wrong"));
            // After a false login the server also sends the string "mismatch".
            assertEquals("mismatch", new DataInputStream(s.getInputStream()).readUTF());
        }
        try (Socket s = new Socket("127.0.0.1", adminPort)) {
            assertTrue(login(s, "pw"));
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());
            // Each command is a writeUTF answered by a boolean; status also sends a text that
            // includes the stored session count.
            out.writeUTF("status");
            assertTrue(in.readBoolean());
            assertTrue(in.readUTF().contains("Sessions stored: 0"));
            out.writeUTF("shutdown");
            assertTrue(in.readBoolean());
        }
        assertNotNull(backup.waitForExit(20000));
        registry.onExit().get(20, TimeUnit.SECONDS);
    }

    /** Sends GET /svc/x?session=1 to a web server with the cookie; the answer */
    static String get(int webPort, String cookie) throws Exception
    {
        try (Socket s = new Socket("127.0.0.1", webPort)) {
            s.setSoTimeout(10000);
            OutputStream out = s.getOutputStream();
            // An HTTP/1.0 request: the cookie line is empty or ends in CRLF, and the last CRLF
            // ends the headers. readAllBytes reads until the server closes the connection.
            out.write(("GET /svc/x?session=1 HTTP/1.0\r\n" + cookie + "\r\n").getBytes());
            return new String(s.getInputStream().readAllBytes());
        }
    }

    /**
     * A session made through the first web server is found through the second, as cluster.ini says;
     * behind a random balancer, the first then takes the newer backup of the session it holds
     */
    void sessionMoves(boolean random) throws Exception
    {
        // Both web servers are started with -t cluster.ini, so they join the cluster that file
        // describes.
        int[] web = new int[2];
        for (int i = 0; i < 2; i++) {
            web[i] = freePort();
            write("web" + i + ".ini", "server.port: " + web[i] + "\nserver.address: 127.0.0.1\n"
                  + "servlet.name: svc\nservlet.svc.className: obvetor.server.servlets.SampleServlet\n"
                  + "servlet.svc.url: /svc/*\n");
            start(new String[0], "obvetor.server.ServerMain", "-c", "web" + i + ".ini", "-t", "cluster.ini");
        }
        String r = get(web[0], "");
        assertTrue(r, r.contains("count=1"));
        int at = r.indexOf("JSESSIONID=");
        // The JSESSIONID pair is cut at the first ';' after it and sent back as a Cookie header
        // line.
        String cookie = "Cookie: " + r.substring(at, r.indexOf(';', at)) + "\r\n";
        r = get(web[1], cookie);
        // count=2 from the second server shows that it found the session made through the first.
        assertTrue(r, r.contains("count=2"));
        if (random) {
            r = get(web[0], cookie);
            assertTrue(r, r.contains("count=3"));
        }
        // An unknown session id starts a new session, so the count starts again at 1.
        r = get(web[1], "Cookie: JSESSIONID=unknown\r\n");
        assertTrue(r, r.contains("count=1"));
    }

    @Test
    public void webServersShareSessionsThroughBackupServerOrFiles() throws Exception
    {
        startBackupServer();
        sessionMoves(true);
        // The servers are stopped here and the list is cleared, so the After method does not stop
        // them a second time.
        stop();
        processes.clear();

        tmp.newFolder("sessions");
        write("cluster.ini", "backup.type: file\nbackup.location: sessions\n");
        sessionMoves(false);
        // After the file-backed run the sessions folder must hold exactly two entries.
        assertEquals(2, new File(tmp.getRoot(), "sessions").list().length);
    }
}
