/*
 * Both tests work in a fresh temp folder held in dir and deleted by tearDown.
 * buildsAndUpdatesTranslationFile copies two sample pages into dir/app, writes a web.ini naming
 * that folder, and runs XltagextDriver twice through run: first a full Build, then an Updates Only
 * Build against the renamed first output. It checks the property files left in dir.
 * missingFolderListsNoFiles instead builds Xltagext on a thread of this JVM and answers its
 * message with GuiDriver.
 */
package obvetor.tools.i18n;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import obvetor.server.utils.DefaultConnect;
import obvetor.testutil.ChildProcess;
import obvetor.tools.GuiDriver;

import org.junit.After;
import org.junit.Test;

/**
 * Xltagext in a child JVM over the sample pages: Build writes the _fr file, then an "Updates
 * Only" Build after a page changed writes only the changed key; it exits with 0 each time.
 * In this JVM: a default application whose folder is missing is listed without files.
 */
public class XltagextTest
{
    /**
     * Null until a test creates its folder, so tearDown skips the delete when creation never
     * happened.
     */
    Path dir;

    @After
    public void tearDown() throws Exception
    {
        if (dir != null)
            ChildProcess.delete(dir.toFile());
    }

    /**
     * Starts the driver in a child JVM with these arguments and returns its exit code; a null code
     * from waitForExit means the child had not ended and fails the test. stop in finally ends the
     * child on every path, including a failed assertion.
     */
    int run(String... args) throws Exception
    {
        ChildProcess c = new ChildProcess(dir.toFile(), XltagextDriver.class.getName(), args);
        try {
            Integer rc = c.waitForExit(60000);
            assertNotNull("Xltagext did not exit", rc);
            return rc;
        }
        finally {
            c.stop();
        }
    }

    @Test
    public void buildsAndUpdatesTranslationFile() throws Exception
    {
        dir = Files.createTempDirectory("xltagext");
        Path app = dir.resolve("app");
        Files.createDirectories(app.resolve("sub"));
        // Relative path, resolved against the working directory, so the tests must run from the
        // module folder.
        Path src = new File("src/test/resources/i18n/app").toPath();
        Files.copy(src.resolve("a.jsp"), app.resolve("a.jsp"));
        Files.copy(src.resolve("sub/b.jsp"), app.resolve("sub/b.jsp"));
        // no application.name: the default application alone is scanned
        Files.write(dir.resolve("web.ini"), ("application.default.dir: " + app + "\n").getBytes());

        assertEquals(0, run("web.ini"));
        Path fr = dir.resolve("msgs_fr.properties");
        String nl = System.lineSeparator();
        String out = new String(Files.readAllBytes(fr));
        // the pages come in the folder's order
        String keys[] = {"title=Welcome" + nl, "greeting=Hello <b>big</b>" + nl + "-world" + nl,
                         "bye=Good bye" + nl};
        // Each expected entry is removed once found, so the empty check after the loop proves the
        // file holds these three entries and nothing more; greeting's value spans two lines.
        for (String k : keys) {
            assertTrue(out, out.contains(k));
            out = out.replace(k, "");
        }
        assertEquals("", out);

        // Renaming the first output lets the second run write a new msgs_fr file and use the old
        // one as the baseline for Updates Only.
        Files.move(fr, dir.resolve("previous.properties"));
        Path a = app.resolve("a.jsp");
        // Only the text of title changes, so the update must hold that key alone.
        Files.write(a, new String(Files.readAllBytes(a)).replace(">Welcome<", ">Welcome back<").getBytes());
        assertEquals(0, run("web.ini", "previous.properties"));
        assertEquals("# ** NOTE **  Changed tag" + nl + "title=Welcome back" + nl,
                     new String(Files.readAllBytes(fr)));
        // The previous file still holds the old title.
        assertTrue(new String(Files.readAllBytes(dir.resolve("previous.properties"))).contains("title=Welcome" + nl));
    }

    @Test
    public void missingFolderListsNoFiles() throws Exception
    {
        dir = Files.createTempDirectory("xltagext");
        Files.write(dir.resolve("web.ini"), ("application.default.dir: " + dir.resolve("none") + "\n").getBytes());
        // The constructor runs on its own thread so that this thread stays free to answer the
        // message that reports no tags.
        Thread t = new Thread(() -> new Xltagext(new String[] {"-c", dir.resolve("web.ini").toString()}));
        t.start();
        try {
            GuiDriver.answer("tags were found", "OK");
            t.join(10000);
        }
        finally {
            // Sets defaultLoad to true and disposes every open window, so that no state from this
            // test reaches later tests in the same JVM.
            DefaultConnect.defaultLoad = true;
            for (Window w : Window.getWindows())
                w.dispose();
        }
    }
}
