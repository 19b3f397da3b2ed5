/*
 * Runs a server through DebugMainRunner in a child JVM and builds a fresh site for each test; the
 * @After method stops the child and deletes the folder. The first test borrows ServerMainTest's
 * helpers. It serves a page, sends the admin shutdown command, checks that new connections are
 * refused and expects exit code 0. The second test starts in an empty folder with no arguments and
 * expects exit code 1 and a message.
 */
package obvetor.server;

import obvetor.testutil.ChildProcess;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/** A server started through debugInit/debugMain, stopped by the admin command. */
public class ServerShutdownTest {

    File dir;
    ChildProcess server;

    @After
    public void stop() {
        if (server != null) server.stop();
        ChildProcess.delete(dir);
    }

    @Test
    public void debugMainServesUntilAdminShutdown() throws Exception {
        // ServerMainTest.get connects to that class's static port, so the port must be set before
        // any request.
        ServerMainTest.port = ChildProcess.freePort();
        dir = ServerMainTest.makeSite(ServerMainTest.port, "");
        server = new ChildProcess(dir, "obvetor.server.DebugMainRunner", "-c", "web.ini");
        assertTrue(server.output(), server.waitFor("operational at", 30000));
        assertEquals("<p>hello</p>", ServerMainTest.get("GET /page.html HTTP/1.0\r\n\r\n")[2]);
        assertEquals("1 Shutdown Initiated", ServerMainTest.get("admin pw1 HTTP/1.0\r\n\r\nshutdown\r\n")[0]);
        // After the shutdown reply the listening socket must be closed, so a connect attempt has
        // to throw.
        try {
            new Socket("127.0.0.1", ServerMainTest.port).close();
            fail("a new connection was accepted");
        } catch (IOException expected) {
        }
        assertEquals(Integer.valueOf(0), server.waitForExit(30000));
    }

    @Test
    public void debugInitRefusesToRunWithoutIniFile() throws Exception {
        dir = java.nio.file.Files.createTempDirectory("web").toFile();
        // No -c option and an empty folder, so no ini file can be found.
        server = new ChildProcess(dir, "obvetor.server.DebugMainRunner");
        assertEquals(Integer.valueOf(1), server.waitForExit(30000));
        assertTrue(server.output(), server.output().contains("Could not find initialization file"));
    }
}
