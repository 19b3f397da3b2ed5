/*
 * Checks how ClusterConfig reads and validates cluster ini files written to a JUnit temporary
 * folder: what main prints for a named server, the getters on a valid file, the index when no
 * servers are listed, and the report validateIniFile prints for each kind of error. SERVERS is a
 * valid base that the error cases extend or edit with string replacement. errors captures the
 * printed report and returns null when the file passes, so each case only checks that an expected
 * fragment appears.
 */
package obvetor.cluster;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClusterConfigTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Two servers with server backup and a random balancer; only b has an admin port and password.
     */
    static final String SERVERS = "backup.type: server\nloadBalancer.type: random\n"
        + "clusterServer.name: a\nclusterServer.name: b\n"
        + "clusterServer.a.host: 127.0.0.1\nclusterServer.a.port: 7001\n"
        + "clusterServer.b.host: localhost\nclusterServer.b.port: 7002\nclusterServer.b.adminPort: 7003\n"
        + "clusterServer.b.adminPassword: pw\n";
    static final String MANAGER = "serverManager.name: m\n";

    /**
     * Each call writes the text to a new temporary file and returns its path.
     */
    String ini(String text) throws IOException
    {
        File f = tmp.newFile();
        Files.writeString(f.toPath(), text);
        return f.getPath();
    }

    /** What validateIniFile prints for a file with text, or null when it passes */
    String errors(String text) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ClusterConfig c = new ClusterConfig(ini(text));
        // The PrintStream flushes automatically, so out holds the whole report by the time it is
        // read.
        return c.validateIniFile(new PrintStream(out, true), true, true) ? null : out.toString();
    }

    @Test
    public void mainPrintsThisServer() throws IOException
    {
        String file = ini(SERVERS + "serverManager.name: m\nserverManager.m.host: 127.0.0.1\n"
                + "serverManager.m.port: 7010\n");
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally, so a throwing main cannot
        // leave standard output redirected.
        System.setOut(new PrintStream(buf, true));
        try
        {
            // "B" is given in upper case, yet the expected output shows index 1 and
            // localhost:7002, which is server b.
            ClusterConfig.main(new String[] { "-t", file, "B" });
        }
        finally
        {
            System.setOut(out);
        }
        assertTrue(buf.toString(), buf.toString().endsWith("INdex = 1" + System.lineSeparator()
                + "This Server = localhost:7002" + System.lineSeparator()));

        ClusterConfig c = new ClusterConfig(file);
        assertTrue(c.validateIniFile(System.err, true, true));
        assertFalse(c.hasSmartBalancer());
        assertTrue(c.getLiveSessionManager());
        // The manager's single port, 7010, comes from serverManager.m.port.
        assertArrayEquals(new int[] { 7010 }, c.getServerManagerPorts());
    }

    @Test
    public void noServerListGivesNoIndex() throws IOException
    {
        ClusterConfig c = new ClusterConfig(ini("backup.type: file\nbackup.location: x\n"));
        assertTrue(c.validateIniFile(System.err));
        // With file backup and no clusterServer names, the local index is -1 even for empty args.
        assertEquals(-1, c.getLocalServerIndex(new String[0]));
    }

    @Test
    public void reportsEachKindOfError() throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A file that does not exist gives exactly one line of output and a false result.
        ClusterConfig missing = new ClusterConfig(new File(tmp.getRoot(), "none.ini").getPath());
        assertFalse(missing.validateIniFile(new PrintStream(out, true)));
        assertEquals("Cluster initialization file not found" + System.lineSeparator(), out.toString());
        // Each pair is an ini text and a fragment its report must contain: an unknown key is named
        // in full, a bad value is shown as key=value, and the reserved .invalid domain makes the
        // host lookup fail. The manager cases run both with and without SERVERS.
        String[][] cases = {
            { SERVERS + "clusterServer.a.colour: red\n", "clusterServer.a.colour" },
            { "backup.type: disk\n", "backup.type=disk" },
            { "backup.type: file\n", "must specify backup.location" },
            { "backup.type: server\n", "must specify loadBalancer.type" },
            { "backup.type: server\nloadBalancer.type: fast\n", "loadBalancer.type=fast" },
            { SERVERS.replace("clusterServer.a.host: 127.0.0.1\n", ""),
              "clusterServer.a.host is not defined" },
            { SERVERS.replace("7002", "x"), "clusterServer.b.port is not defined" },
            { SERVERS.replace("localhost", "no-such-host.invalid"), "Unknown cluster server host" },
            { SERVERS + MANAGER + "serverManager.m.port: 1\n", "serverManager.m.host is not defined" },
            { MANAGER + "serverManager.m.port: 1\n", "serverManager.m.host is not defined" },
            { SERVERS + MANAGER + "serverManager.m.host: 127.0.0.1\n", "serverManager.m.port is not defined" },
            { SERVERS + MANAGER + "serverManager.m.host: no-such-host.invalid\nserverManager.m.port: 1\n",
              "Unknown Server Manager host" } };
        for (String[] c : cases)
        {
            String s = errors(c[0]);
            // The failure message shows the expected fragment and the actual report; a null
            // report, meaning the file passed, fails the case.
            assertTrue(c[1] + ": " + s, s != null && s.contains(c[1]));
        }
    }
}
