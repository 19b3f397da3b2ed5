/*
 * Starts JmsMain in three child JVMs. Each one runs in its own temporary folder with a jms.ini, a
 * webjms.ini and a public_html page, and sends its output and errors to out.txt there. The
 * processes and folders are kept in lists that tearDown walks to kill every child and delete every
 * folder, even after a failed assertion. A folder's index in dirs follows the order in which start
 * was called, and out relies on that to find each child's output.
 */
package obvetor.jms.main;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import obvetor.testutil.ChildProcess;

import org.junit.After;
import org.junit.Test;

/**
 * JmsMain in child JVMs, each in its own folder: the server answers on jms.ini's port with
 * webjms.ini's settings; without the JMS API it exits 1; an invalid jms.ini exits 1 with
 * "Configuration errors". The three run side by side, as the failures pause before they exit.
 */
public class JmsMainTest
{
    List<Process> procs = new ArrayList<>();
    List<Path> dirs = new ArrayList<>();

    @After
    public void tearDown() throws Exception
    {
        for (Process p : procs)
            p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        for (Path d : dirs)
            ChildProcess.delete(d.toFile());
    }

    Process start(String cp, String jmsIni) throws Exception
    {
        Path d = Files.createTempDirectory("jmsmain");
        dirs.add(d);
        Files.write(d.resolve("jms.ini"), jmsIni.getBytes());
        Files.write(d.resolve("webjms.ini"), "printAllAccess: false\n".getBytes());
        Files.createDirectories(d.resolve("public_html"));
        Files.write(d.resolve("public_html/index.html"), "jms server here".getBytes());
        // The child runs with the test JVM's own java binary and the given classpath in folder d,
        // so its relative jms.ini and public_html resolve there.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
                                       "obvetor.jms.main.JmsMain", "-c", "jms.ini")
            .directory(d.toFile()).redirectErrorStream(true)
            .redirectOutput(d.resolve("out.txt").toFile()).start();
        procs.add(p);
        return p;
    }

    static String out(Process p, Path d, int status) throws Exception
    {
        // Waits at most 40 seconds for the child to exit before it checks the status and reads the
        // output.
        assertTrue(p.waitFor(40, TimeUnit.SECONDS));
        assertEquals(status, p.exitValue());
        return new String(Files.readAllBytes(d.resolve("out.txt")));
    }

    @Test
    public void startsChecksApiAndSettings() throws Exception
    {
        String cp = System.getProperty("java.class.path");
        StringBuilder noJms = new StringBuilder();
        // Builds a classpath without any jar whose file name starts with jms, so the second child
        // cannot load the JMS API.
        for (String e : cp.split(File.pathSeparator))
            if (!new File(e).getName().matches("jms.*\\.jar"))
                noJms.append(e).append(File.pathSeparator);
        int port = ChildProcess.freePort();
        Process server = start(cp, "server.port: " + port + "\n");
        // Start order fixes the dirs indexes: index 1 is noApi's folder and index 2 is invalid's.
        Process noApi = start(noJms.toString(), "server.port: " + port + "\n");
        Process invalid = start(cp, "server.port: none\n");

        String body = null;
        // Polls the page up to 100 times, 200 ms apart (about 20 seconds), while the server comes
        // up. body stays null if the server never answers.
        for (int n = 0; n < 100 && body == null; n++) {
            try {
                HttpURLConnection c = (HttpURLConnection)new URL(
                    "http://127.0.0.1:" + port + "/index.html").openConnection();
                try (InputStream in = c.getInputStream()) {
                    body = new String(in.readAllBytes());
                }
            }
            catch (java.io.IOException e) {
                Thread.sleep(200);
            }
        }
        assertEquals("jms server here", body);
        assertTrue(server.isAlive());

        assertTrue(out(noApi, dirs.get(1), 1).contains("JMS classes not found in system classpath"));
        assertTrue(out(invalid, dirs.get(2), 1).contains("Configuration errors"));
    }
}
