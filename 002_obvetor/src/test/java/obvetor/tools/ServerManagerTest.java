/*
 * Runs the server manager in a child JVM over a temporary folder holding ini files for a web
 * server, an EJB server and two cluster servers, then speaks its socket protocol. The class setup
 * writes the files, waits for the manager's startup messages, connects and sends the password; the
 * tests then share that one connection. Test a lists servers, views logs and configs and replaces
 * a config, and test b stops the manager through its stdin. They run in name order, so b runs
 * after a. The last test only builds a ServerManagerConfig and does not use the connection.
 */
package obvetor.tools;

import obvetor.testutil.ChildProcess;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;
import static obvetor.testutil.ChildProcess.freePort;
import static obvetor.testutil.ChildProcess.delete;

/**
 * The server manager in a child JVM, with a web server (run in its homeDir, stopped through its
 * admin port), an EJB server without admin settings, a backup server that cannot start and one that
 * runs with the policy the manager hands on, driven by a client speaking the UI protocol as
 * ServerManagerData does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerManagerTest {

    /**
     * All static: set once in start and shared by every test through the one connection.
     */
    static File dir;
    static ChildProcess manager;
    static int mgrPort, webPort, webAdmin, ejbPort, bakPort, bakAdmin;
    static Socket sock;
    static DataInputStream in;
    static DataOutputStream out;

    /**
     * Each port is taken from freePort, which closes its socket before returning, so the servers
     * can bind them.
     */
    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("mgr").toFile();
        mgrPort = freePort();
        webPort = freePort();
        webAdmin = freePort();
        ejbPort = freePort();
        bakPort = freePort();
        bakAdmin = freePort();
        // The manager below names homeDir "web" and configFile "conf/web.ini", so this file sits
        // at web/conf/web.ini.
        write("web/conf/web.ini", "server.port: " + webPort + "\nserver.address: 127.0.0.1\nadmin.port: "
                + webAdmin + "\nadmin.password: pw1\n");
        // No admin settings: the listing shows an empty password and admin port -1 for this
        // server.
        write("ejb.ini", "server.port: " + ejbPort + "\nserver.address: 127.0.0.1\n");
        // Server s1 uses fixed ports and is started as c1 with classpath "none", which the listing
        // shows as not running; s2 uses free ports and is started as c2.
        write("backup/cluster.ini", "backup.type: server\nloadBalancer.type: smart\n"
                + "clusterServer.name: s1\nclusterServer.s1.host: 127.0.0.1\nclusterServer.s1.port: 7001\n"
                + "clusterServer.s1.adminPort: 7002\nclusterServer.s1.adminPassword: pw2\n"
                + "clusterServer.name: s2\nclusterServer.s2.host: 127.0.0.1\n"
                + "clusterServer.s2.port: " + bakPort + "\nclusterServer.s2.adminPort: " + bakAdmin
                + "\nclusterServer.s2.adminPassword: pw3\n");
        // The manager's password is "mpw", and it starts servers with the test's own java
        // executable.
        write("servermanager.ini", "port: " + mgrPort + "\naddress: 127.0.0.1\npassword: mpw\njavaexe: "
                + System.getProperty("java.home") + "/bin/java\n"
                + "webServer.name: w1\nwebServer.w1.homeDir: web\nwebServer.w1.configFile: conf/web.ini\n"
                + "ejbServer.name: e1\nejbServer.e1.configFile: ejb.ini\n"
                + "clusterServer.name: c1\nclusterServer.c1.configFile: backup/cluster.ini\n"
                + "clusterServer.c1.serverName: s1\nclusterServer.c1.classpath: none\n"
                + "clusterServer.name: c2\nclusterServer.c2.configFile: backup/cluster.ini\n"
                + "clusterServer.c2.serverName: s2\n");
        // The policy path is absolute because the child runs in the temporary folder.
        manager = new ChildProcess(dir, new String[] { "-Djava.security.policy="
                + new File("conf/cluster.policy").getAbsolutePath() }, "obvetor.tools.ServerManager", "-service");
        // Waits up to 60 s for each message in turn, showing the whole output on failure.
        for (String s : new String[] { "\"webServer.w1\" started", "\"ejbServer.e1\" started", "up \"c1\"",
                "\"clusterServer.c2\" started" })
            assertTrue(manager.output(), manager.waitFor(s, 60000));
        sock = new Socket("127.0.0.1", mgrPort);
        // A reply that never comes fails the test after 30 s instead of hanging it.
        sock.setSoTimeout(30000);
        in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
        // The password goes first; the manager answers true to accept.
        out.writeUTF("mpw");
        out.flush();
        assertTrue(in.readBoolean());
    }

    @AfterClass
    public static void stop() throws Exception {
        if (sock != null) sock.close();
        if (manager != null) {
            // The servers are the manager's children; they are killed first, because killing the
            // manager alone leaves them running.
            manager.process.descendants().forEach(ProcessHandle::destroyForcibly);
            manager.stop();
        }
        delete(dir);
    }

    static void write(String name, String text) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        // ISO-8859-1 maps each char to one byte, so read returns exactly the text written.
        Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
    }

    static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), "ISO-8859-1");
    }

    /**
     * Out is buffered, so the flush is needed for the manager to see the command.
     */
    static void send(String cmd, int... ints) throws IOException {
        out.writeUTF(cmd);
        for (int i : ints) out.writeInt(i);
        out.flush();
    }

    /** A reply's command word and server index */
    static void expect(String cmd, int idx) throws IOException {
        assertEquals(cmd, in.readUTF());
        assertEquals(idx, in.readInt());
    }

    /** A whole file as sendFile writes it: -1, the lines, "EOF" and true */
    static String readFile() throws IOException {
        assertTrue(in.readBoolean());
        assertEquals(-1, in.readInt());
        StringBuilder sb = new StringBuilder();
        String s;
        while (!(s = in.readUTF()).equals("EOF") || !in.readBoolean()) sb.append(s).append('\n');
        return sb.toString();
    }

    @Test
    public void a_listStartViewAndNewConfig() throws Exception {
        send("list");
        // The server count comes first, then one record per server.
        assertEquals(4, in.readInt());
        // index, type, host, port, admin password, admin port, running, last
        String[] expected = { "0 web 127.0.0.1 " + webPort + " pw1 " + webAdmin + " true 0",
            "1 ejb 127.0.0.1 " + ejbPort + "  -1 true 0", "2 cluster  7001 pw2 7002 false 0",
            "3 cluster  " + bakPort + " pw3 " + bakAdmin + " true 0" };
        // A record is index, type, host, port, admin password, admin port, running and a long; the
        // cluster servers' host is empty.
        for (String e : expected)
            assertEquals(e, in.readInt() + " " + in.readUTF() + " " + in.readUTF() + " " + in.readInt() + " "
                    + in.readUTF() + " " + in.readInt() + " " + in.readBoolean() + " " + in.readLong());

        send("start", 0);
        // Starting a running server answers alreadyrunning with its index.
        expect("alreadyrunning", 0);

        // the web server ran in its homeDir: its log is there
        send("viewlog", 0, 0);
        // A line count of 0 returns the whole log.
        expect("logfile", 0);
        String log = readFile();
        assertTrue(log, log.contains("Log file: " + new File(dir, "web/Weblog.log").getCanonicalPath()));
        assertTrue(log, log.contains("operational at"));
        // With a count of 1 the reply is true, the count 1 and one line.
        send("viewlog", 0, 1);
        expect("logfile", 0);
        assertTrue(in.readBoolean());
        assertEquals(1, in.readInt());
        in.readUTF();
        // no log: the line count is read all the same, the next command stays in step
        send("viewlog", 2, 5);
        expect("logfile", 2);
        assertFalse(in.readBoolean());
        in.readUTF();

        // The text sent back equals the file on disk.
        send("viewconfig", 1);
        expect("configfile", 1);
        String old = read("ejb.ini");
        assertEquals(old, readFile());

        byte[] b = (old + "# new\n").getBytes("ISO-8859-1");
        // newconfig takes the index, -1 and a byte count, then the raw bytes.
        send("newconfig", 1, -1, b.length);
        out.write(b);
        out.flush();
        expect("configload", 1);
        assertTrue(in.readBoolean());
        // On success the reply is true and the file's canonical path; the old text is kept in
        // ejb.bak.
        assertEquals(new File(dir, "ejb.ini").getCanonicalPath(), in.readUTF());
        assertEquals(old + "# new\n", read("ejb.ini"));
        assertEquals(old, read("ejb.bak"));

        // a write that fails answers false
        delete(new File(dir, "backup"));
        // Server 2's config lives in the deleted backup folder.
        send("newconfig", 2, -1, 1);
        out.write('x');
        out.flush();
        expect("configload", 2);
        assertFalse(in.readBoolean());
        in.readUTF();
    }

    @Test
    public void b_xOnStdinStopsEveryServer() throws Exception {
        // Taken before the stop, because processes that have ended are no longer descendants.
        List<ProcessHandle> servers = manager.process.descendants().collect(Collectors.toList());
        assertEquals(4, servers.size());   // with the backup server's rmiregistry
        OutputStream stdin = manager.process.getOutputStream();
        // The line "x" on the manager's stdin starts the shutdown, and the client is told with
        // mgrexit.
        stdin.write("x\n".getBytes());
        stdin.flush();
        assertEquals("mgrexit", in.readUTF());
        // the web and backup servers are stopped through their admin ports, else the manager waits a minute
        assertEquals(manager.output(), Integer.valueOf(0), manager.waitForExit(30000));
        for (ProcessHandle p : servers) assertFalse(p.isAlive());
        assertTrue(manager.output(), manager.output().contains("initiating shutdown on all servers"));
    }

    @Test
    public void configRefusesUnknownKeysAndNeedsPort() throws Exception {
        // No port is given and confFile is a misspelt key.
        write("bad.ini", "password: x\nwebServer.name: w\nwebServer.w.confFile: web.ini\n");
        ServerManagerConfig c = new ServerManagerConfig(new String[] { "-c", new File(dir, "bad.ini").getPath() });
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        assertFalse(c.validateIniFile(new PrintStream(err, true)));
        assertTrue(err.toString(), err.toString().contains("webServer.w.confFile"));
        PrintStream e = System.err;
        // validate reports on System.err, so that is caught in the buffer and restored in finally.
        System.setErr(new PrintStream(err, true));
        try {
            assertFalse(c.validate());
        } finally {
            System.setErr(e);
        }
        assertFalse(c.readStdin);
    }
}
