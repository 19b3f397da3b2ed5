/*
 * Tests Blxpacker, the application packager, by driving its AWT frame and dialogs with GuiDriver
 * over a temporary web ini naming an application folder "shop" and an application with only a
 * jarFile. One test builds web.xml and then checks it by starting the web server on the folder.
 * The packaging tests run this class's main in a child JVM, feed it a RETURN, and inspect
 * shop.war. setUp builds a fresh folder and ini for each test, and tearDown stops the child and
 * disposes every window.
 */
package obvetor.tools.blxpack;

import static obvetor.tools.GuiDriver.*;
import static org.junit.Assert.*;

import java.awt.Choice;
import java.awt.EventQueue;
import java.awt.List;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

import obvetor.testutil.ChildProcess;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The application packager on a web ini with an application of a few files and a JSP, driven
 * through its frame and dialogs under a display.
 */
public class BlxpackerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File app;
    File ini;
    ChildProcess child;

    @Before
    public void setUp() throws Exception
    {
        app = tmp.newFolder("shop");
        new File(app, "img").mkdir();
        write(new File(app, "index.html"), "<html>shop</html>");
        write(new File(app, "img/a.gif"), "GIF89a");
        write(new File(app, "img/b.svg"), "<svg/>");
        write(new File(app, "page.jsp"), "<html><%= 6 * 7 %></html>");
        ini = new File(tmp.getRoot(), "web.ini");
        // The ini gives session.timeout 90, which the web.xml check below expects as 2; it also
        // names a second application with only a jarFile and two roles, of which only admin has a
        // URL.
        write(ini, "session.timeout: 90\nmime.svg: image/svg+xml\n"
            + "application.name: shop\napplication.shop.dir: " + app.getPath() + "\n"
            + "application.shop.param.color: blue\napplication.shop.jspDir: jsp temp\n"
            + "application.name: jaronly\napplication.jaronly.jarFile: jaronly.jar\n"
            + "servlet.name: hello\nservlet.hello.className: obvetor.server.servlets.SampleServlet\n"
            + "servlet.hello.param.greeting: hi\n"
            + "servlet.hello.url: /hello/*\nservlet.hello.application: shop\n"
            + "role.name: admin\nrole.admin.application: shop\nrole.admin.url: /admin/*\n"
            + "role.name: guest\nrole.guest.application: shop\n");
    }

    @After
    public void tearDown()
    {
        if (child != null)
            child.stop();
        // Windows left open would be found by the next test's waitFor.
        for (Window w : Window.getWindows())
            w.dispose();
    }

    static void write(File f, String s) throws Exception
    {
        Files.write(f.toPath(), s.getBytes());
    }

    static void choose(Choice c, String item)
    {
        // Select alone fires no listener, so the ItemEvent a user's choice makes is posted too.
        c.select(item);
        post(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
    }

    static String items(List l)
    {
        // Sorted, so the checks do not depend on the list's order.
        String s[] = l.getItems();
        Arrays.sort(s);
        return Arrays.toString(s);
    }

    /** Presses the button with this label in dialog d and waits for it to go */
    static void close(Window d, String label) throws Exception
    {
        click(d, label);
        waitGone(d);
    }

    /** Opens the packager on the ini, with application appName chosen */
    static Blxpacker open(String ini, String appName) throws Exception
    {
        Blxpacker p = new Blxpacker(new String[] {"-c", ini});
        p.setVisible(true);
        choose(p.apps, appName);
        return p;
    }

    @Test
    public void listsEditsAndWritesWebXml() throws Exception
    {
        Blxpacker p = open(ini.getPath(), "shop");
        // The items may come after open returns, so this polls up to 100 × 50 ms = 5 s for four of
        // them.
        for (int n = 0; n < 100 && p.itemlist.getItemCount() < 4; n++)
            Thread.sleep(50);
        assertEquals("[/img/a.gif, /img/b.svg, /index.html, /page.jsp]", items(p.itemlist));

        select(p.itemlist, Arrays.asList(p.itemlist.getItems()).indexOf("/index.html"));
        click(p.remove);
        // Removing asks for confirmation first.
        answer("Remove item \"/index.html\" from package?", "Yes");
        assertEquals("[/img/a.gif, /img/b.svg, /page.jsp]", items(p.itemlist));

        // Cancel adds nothing, OK adds the URL; a resource goes under /WEB-INF
        click(p.addUrl);
        AddUrlDlg d = waitFor(AddUrlDlg.class);
        d.fields[0].setText("/cancelled.html");
        d.fields[1].setText(ini.getPath());
        close(d, "Cancel");
        click(p.addUrl);
        d = waitFor(AddUrlDlg.class);
        d.fields[0].setText("/extra.html");
        d.fields[1].setText(ini.getPath());
        close(d, "OK");
        click(p.addResource);
        d = waitFor(AddResourceDlg.class);
        d.fields[0].setText("lib/x.jar");
        d.fields[1].setText(ini.getPath());
        close(d, "OK");
        // The added resource lib/x.jar shows under /WEB-INF, and the cancelled URL is absent.
        assertEquals("[/WEB-INF/lib/x.jar, /extra.html, /img/a.gif, /img/b.svg, /page.jsp]", items(p.itemlist));

        click(p.createWebXml);
        // Creating web.xml shows two message boxes, and afterwards the command is disabled.
        answer("This command will create a WEB-INF/web.xml file", "OK");
        answer("Created file", "OK");
        assertFalse(p.createWebXml.isEnabled());
        String xml = new String(Files.readAllBytes(new File(app, "WEB-INF/web.xml").toPath()));
        for (String s : new String[] {"<display-name>shop</display-name>", "<param-name>color</param-name>",
                "<url-pattern>/hello/*</url-pattern>",
                "<url-pattern>/admin/*</url-pattern>", "<role-name>admin</role-name>",
                "<extension>svg</extension>", "<session-timeout>2</session-timeout>"})
            assertTrue(s + " in " + xml, xml.contains(s));

        // The web server loads the application from it: its servlet and MIME type come from web.xml
        int port = ChildProcess.freePort();
        // This ini names only the application folder, so the servlet and svg type served below can
        // only come from web.xml.
        write(new File(tmp.getRoot(), "server.ini"), "server.port: " + port + "\nserver.address: 127.0.0.1\n"
            + "application.name: shop\napplication.shop.dir: " + app.getPath() + "\n");
        // The server runs in the temporary root so that "server.ini" resolves there.
        child = new ChildProcess(tmp.getRoot(), "obvetor.server.ServerMain", "-c", "server.ini");
        assertTrue(child.output(), child.waitFor("operational at", 30000));
        URL base = new URL("http://127.0.0.1:" + port + "/shop/");
        String body = new String(new URL(base, "hello/x").openStream().readAllBytes());
        // The servlet answers with the hello mapping and its init parameter "hi" from web.xml.
        assertTrue(body, body.contains("name=hello path=/hello info=/x") && body.contains("init=hi"));
        assertEquals("image/svg+xml", new URL(base, "img/b.svg").openConnection().getContentType());
    }

    @Test
    public void refusesAnApplicationWithOnlyAJarFile() throws Exception
    {
        // the application chosen before is no longer the one packaged
        Blxpacker p = open(ini.getPath(), "shop");
        // An empty task on the event thread returns only after the events queued before it, so
        // choosing shop is handled before jaronly.
        EventQueue.invokeAndWait(() -> { });
        choose(p.apps, "jaronly");
        answer("Cannot load from jarFile", "OK");
        // Choosing jaronly leaves the list empty and packaging disabled.
        assertEquals(0, p.itemlist.getItemCount());
        assertFalse(p.packApp.isEnabled());
    }

    @Test
    public void theBlankChoiceLeavesNothingToPackage() throws Exception
    {
        Blxpacker p = open(ini.getPath(), "shop");
        EventQueue.invokeAndWait(() -> { });
        choose(p.apps, "");
        // Lets the blank choice's event be handled before the buttons are checked.
        EventQueue.invokeAndWait(() -> { });
        assertFalse(p.packApp.isEnabled());
        assertFalse(p.createWebXml.isEnabled());
    }

    /**
     * Child JVM side of the packaging tests: packages application "shop" of the ini args[0], after
     * Create web.xml when a second argument is given
     */
    public static void main(String args[]) throws Exception
    {
        // This runs in a separate JVM because packaging ends by waiting for RETURN on stdin and
        // then exits with status 1, as packages checks.
        Blxpacker p = open(args[0], "shop");
        if (args.length > 1) {
            click(p.createWebXml);
            answer("This command will create a WEB-INF/web.xml file", "OK");
            answer("Created file", "OK");
        }
        click(p.packApp);
        MakeWar mw = waitFor(MakeWar.class);
        // The archive defaults to shop.war in the working folder, the temporary root given by
        // packages.
        assertEquals(new File("shop.war").getAbsolutePath(), mw.getPath());
        click(mw, "OK");
    }

    @Test
    public void packagesTheApplication() throws Exception
    {
        // This run creates no web.xml first.
        packages(false);
        // The web.xml made for the archive is removed again
        assertFalse(new File(app, "WEB-INF").exists());
    }

    @Test
    public void packagesAWebXmlCreatedInTheSameRun() throws Exception
    {
        packages(true);
        assertTrue(new File(app, "WEB-INF/web.xml").exists());
    }

    /** Packages application shop in a child JVM, after Create web.xml when create is set, and checks the war */
    void packages(boolean create) throws Exception
    {
        String name = BlxpackerTest.class.getName();
        // Run in the temporary root so shop.war lands there.
        child = create ? new ChildProcess(tmp.getRoot(), name, ini.getPath(), "create")
            : new ChildProcess(tmp.getRoot(), name, ini.getPath());
        // The RETURN it waits for after packaging may come before its prompt
        assertTrue(child.output(), child.waitFor("Saving archive in", 60000));
        OutputStream in = child.process.getOutputStream();
        // The RETURN the child waits for after saving.
        in.write('\n');
        in.flush();
        // Exit code 1 is expected after packaging.
        assertEquals(child.output(), Integer.valueOf(1), child.waitForExit(60000));
        File war = new File(tmp.getRoot(), "shop.war");
        // The test is skipped, not failed, when the child reports it has no JSP compiler.
        Assume.assumeFalse("no JSP compiler", child.output().contains("JSP compiler is not available"));
        assertTrue(child.output(), child.output().contains("Files have been successfully saved in archive"));
        try (ZipFile z = new ZipFile(war)) {
            // The archive holds web.xml, the files and the compiled page under
            // WEB-INF/compiledJspClasses.
            for (String s : new String[] {"WEB-INF/web.xml", "index.html", "img/a.gif", "page.jsp",
                    "WEB-INF/compiledJspClasses/page.jsp"})
                assertNotNull(s, z.getEntry(s));
        }
    }
}
