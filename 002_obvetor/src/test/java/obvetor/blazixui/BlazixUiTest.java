/*
 * Drives the admin UI end to end. Each test starts a real web server or server manager in a child
 * JVM from ini files written to a temp directory, starts the UI in this JVM with args naming those
 * files, and then works its buttons, dialogs and checkboxes. startWeb, or the manager test itself,
 * fills dir, child and args, and startUi reads args, so the server must be up and args set before
 * the UI starts. tearDown uses the same fields to dispose every window, kill the child and its
 * descendants, and delete the directory. One test checks ServerManagerData on its own against a
 * closed connection.
 */
package obvetor.blazixui;

import static obvetor.tools.GuiDriver.*;
import static org.junit.Assert.*;

import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;

import obvetor.ejbtools.BeanJars;
import obvetor.testutil.ChildProcess;

import org.junit.After;
import org.junit.Test;
import static obvetor.testutil.ChildProcess.freePort;

/**
 * The admin UI, in this JVM under a display, against servers that the test starts in child
 * JVMs; driven through its windows' components. Direct mode (-w), and manager mode (-t with a
 * cluster ini naming a server manager that runs a web and an EJB server).
 */
public class BlazixUiTest
{
    /**
     * Temp directory holding the ini files and server folders; tearDown deletes it only when it
     * has been set.
     */
    Path dir;
    ChildProcess child;
    /**
     * Command line for BlazixUi.initialize: "-w" with web.ini from startWeb, or "-t" with
     * cluster.ini in the manager test; it must be set before startUi.
     */
    String args[];
    BlazixUi ui;
    /**
     * Null until initialize returns on its background thread; volatile so the polling test thread
     * sees that thread's write.
     */
    volatile Boolean started;

    @After
    public void tearDown() throws Exception
    {
        // Every window is disposed first, so no frame or dialog from this test is still around
        // when the next test looks for one.
        for (Window w : Window.getWindows())
            w.dispose();
        if (child != null) {
            // Processes the child started are killed before the child itself, so none of them
            // outlives the test.
            child.process.descendants().forEach(ProcessHandle::destroyForcibly);
            child.stop();
        }
        if (dir != null)
            ChildProcess.delete(dir.toFile());
    }

    /** A web server with an admin port, started in dir */
    String startWeb() throws Exception
    {
        dir = Files.createTempDirectory("adminui");
        Files.createDirectories(dir.resolve("public_html"));
        // The server port and the admin port are separate free ports, and the admin password is
        // the "secret" that the tests type.
        int port = freePort();
        Files.write(dir.resolve("web.ini"), ("server.address: 127.0.0.1\nserver.port: " + port
            + "\nadmin.port: " + freePort() + "\nadmin.password: secret\n").getBytes());
        child = new ChildProcess(dir.toFile(), "obvetor.server.ServerMain", "-c", "web.ini");
        // Waits up to 20 s for the child to print "operational at"; on failure the assertion
        // message is the child's output.
        assertTrue(child.output(), child.waitFor("operational at", 20000));
        args = new String[] {"-w", dir.resolve("web.ini").toString()};
        return "127.0.0.1:" + port;
    }

    /** Starts the UI with args, types the passwords and presses OK; true once it runs */
    boolean startUi(String... passwords) throws Exception
    {
        ui = new BlazixUi();
        // initialize runs on its own thread because the test has to fill the Passwords dialog
        // while that call is still waiting; its result lands in started.
        new Thread(() -> started = ui.initialize(args)).start();
        Passwords p = waitFor(Passwords.class);
        // Passwords go into the dialog's fields in order, one per field.
        for (int i = 0; i < passwords.length; i++)
            p.fields[i].setText(passwords[i]);
        click(p.okButton);
        // Polls every 50 ms, at most 200 times (10 s), until initialize has returned.
        for (int n = 0; n < 200 && started == null; n++)
            Thread.sleep(50);
        if (started)
            ui.setVisible(true);
        return started;
    }

    /** Ticks or clears a server's box as a click does */
    static void check(ServerData sd, boolean on) throws Exception
    {
        // A programmatic setState on an AWT Checkbox fires no ItemEvent, so the event a user click
        // would produce is posted by hand.
        sd.checkBox.setState(on);
        post(new ItemEvent(sd.checkBox, ItemEvent.ITEM_STATE_CHANGED, sd.checkBox,
                           on ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
        // The empty invokeAndWait returns only after the event dispatch thread has handled
        // everything queued ahead of it, so the UI has reacted to the box before the caller
        // continues.
        java.awt.EventQueue.invokeAndWait(() -> { });
    }

    /** Waits up to 30 s for a line in the frame's messages */
    void waitMessage(String line) throws Exception
    {
        // Rechecks the messages text every 50 ms, 600 times at most (30 s), then asserts with the
        // full text as the failure message.
        for (int n = 0; n < 600 && !text(ui.messages).contains(line); n++)
            Thread.sleep(50);
        assertTrue(text(ui.messages), text(ui.messages).contains(line));
    }

    @Test
    public void wrongPasswordIsReported() throws Exception
    {
        String server = startWeb();
        // With a wrong password initialize returns false and the frame is not shown; the error
        // appears in a Status window that still lets the user press OK.
        assertFalse(startUi("wrong"));
        Status s = waitFor(Status.class);
        assertEquals("[Error: Web server at " + server + ": Wrong password]",
                     Arrays.toString(s.lines.getItems()));
        assertTrue(s.okButton.isEnabled());
    }

    @Test
    public void managerCommandsAfterItsConnectionClosed() throws Exception
    {
        // As after the manager exits: the streams are closed, each command fails quietly
        ServerManagerData smd = new ServerManagerData("127.0.0.1", freePort(), "mpw");
        // The connection is closed before any command is sent; each command must then return
        // without throwing, and sendConfig, the only one with a result, reports false.
        smd.close();
        smd.startServer(0);
        smd.getLog(0, 5);
        smd.getConfig(0);
        assertFalse(smd.sendConfig(new Vector(), 0, new byte[0]));
    }

    @Test
    public void directServerStatusLogAndShutdown() throws Exception
    {
        String server = startWeb();
        assertTrue(startUi("secret"));
        ServerData sd = (ServerData)ui.serverList.elementAt(0);
        // The single server in web.ini becomes entry 0, already shown with its lamp on.
        assertTrue(sd.displayed && sd.running);
        assertEquals(server + " (Web Server)", sd.label.getText());

        // Get Status
        check(sd, true);
        click(ui.getStatus);
        TextViewer v = waitFor(TextViewer.class);
        assertEquals("Web server at " + server + ": Status", v.log.getItem(0));
        assertTrue(v.log.getItemCount() > 1);
        // The viewer is hidden and waited out, so that the next TextViewer lookup finds a new
        // window instead of this one.
        v.setVisible(false);
        waitGone(v);

        // Server Log: the last lines, then a new log
        click(ui.serverLog);
        ServerLog l = waitFor(ServerLog.class);
        l.nLines.setText("5");
        click(l.lastLines);
        v = waitFor(TextViewer.class);
        // Lines may arrive after the window opens, so the test waits up to 5 s for all five.
        for (int n = 0; n < 100 && v.log.getItemCount() < 5; n++)
            Thread.sleep(50);
        assertEquals(5, v.log.getItemCount());
        v.setVisible(false);
        waitGone(v);
        click(l.restartLog);
        answer("a new logfile has been started", "OK");
        click(l.closeButton);
        waitGone(l);

        // Closing the frame asks first
        post(new WindowEvent(ui, WindowEvent.WINDOW_CLOSING));
        answer("Do you really want to quit?", "No");
        assertTrue(ui.isShowing());

        // Shutdown after Yes: the server ends, its lamp turns off
        click(ui.stopServer);
        answer("shut down", "Yes");
        // waitForExit gives a non-null result only if the child ends within 20 s; after that the
        // lamp must be off and the shutdown message logged.
        assertNotNull(child.waitForExit(20000));
        assertFalse(sd.running);
        assertTrue(text(ui.messages).contains(server + ": Shutdown initiated"));
    }

    @Test
    public void managerStopStartConfigurationAndUpload() throws Exception
    {
        // Writes web.ini, ejb.ini with a beans directory and an in-memory H2 data source,
        // servermanager.ini naming both servers, and cluster.ini that points the UI at the
        // manager.
        dir = Files.createTempDirectory("adminui");
        // Builds a bean jar under dir/jar, uploaded to the EJB server at the end.
        File jar = BeanJars.outJar(Files.createDirectories(dir.resolve("jar")).toFile());
        Files.createDirectories(dir.resolve("beans"));
        Files.createDirectories(dir.resolve("public_html"));
        // Five separate free ports are used: manager, web, EJB, and one admin port for each
        // server.
        int mgrPort = freePort(), webPort = freePort(), ejbPort = freePort();
        String webIni = "server.address: 127.0.0.1\nserver.port: " + webPort + "\nadmin.port: " + freePort()
            + "\nadmin.password: secret\n";
        Files.write(dir.resolve("web.ini"), webIni.getBytes());
        Files.write(dir.resolve("ejb.ini"), ("server.address: 127.0.0.1\nserver.port: " + ejbPort
            + "\nadmin.port: " + freePort() + "\nadmin.password: secret\nejbDir: beans\n"
            + "defaultDataSource: testdb\ndataSource.name: testdb\ndataSource.testdb.driverClass: org.h2.Driver\n"
            + "dataSource.testdb.url: jdbc:h2:mem:ui\n").getBytes());
        Files.write(dir.resolve("servermanager.ini"), ("port: " + mgrPort + "\naddress: 127.0.0.1\npassword: mpw\n"
            + "webServer.name: w1\nwebServer.w1.configFile: web.ini\n"
            + "ejbServer.name: e1\nejbServer.e1.configFile: ejb.ini\n").getBytes());
        Files.write(dir.resolve("cluster.ini"), ("serverManager.name: m1\nserverManager.m1.host: 127.0.0.1\n"
            + "serverManager.m1.port: " + mgrPort + "\n").getBytes());
        child = new ChildProcess(dir.toFile(), "obvetor.tools.ServerManager", "-c", "servermanager.ini");
        // Each server may take up to 60 s to report that it started under the manager.
        for (String s : new String[] {"\"webServer.w1\" started", "\"ejbServer.e1\" started"})
            assertTrue(child.output(), child.waitFor(s, 60000));

        // The manager's password; its servers are listed with their lamps on
        args = new String[] {"-t", dir.resolve("cluster.ini").toString()};
        // In manager mode only the manager's password is typed.
        assertTrue(startUi("mpw"));
        assertEquals(2, ui.serverList.size());
        ServerData web = (ServerData)ui.serverList.elementAt(0), ejb = (ServerData)ui.serverList.elementAt(1);
        assertEquals("127.0.0.1:" + webPort + " (Web Server)", web.label.getText());
        assertEquals("127.0.0.1:" + ejbPort + " (EJB Server)", ejb.label.getText());
        assertTrue(web.displayed && web.running && ejb.displayed && ejb.running);

        // Shutdown stops the web server, the manager reports it; Start starts it through the manager
        String at = "Web server at 127.0.0.1:" + webPort;
        // The web box stays ticked for the shutdown, start and configuration steps, which act on
        // it until it is cleared before the EJB upload.
        check(web, true);
        click(ui.stopServer);
        answer("shut down", "Yes");
        waitMessage(at + " has stopped");
        assertFalse(web.running);
        assertTrue(ui.startServer.isEnabled());
        click(ui.startServer);
        waitMessage(at + " has been started");
        assertTrue(web.running);

        // Configuration: view the web server's, then upload a new one
        click(ui.configFiles);
        click(waitFor(ConfigOptions.class).viewConfig);
        TextViewer v = waitFor(TextViewer.class);
        // webIni has four lines, so the test waits up to 5 s for four items; joined with "\n" plus
        // a final newline they must match the file exactly.
        for (int n = 0; n < 100 && v.log.getItemCount() < 4; n++)
            Thread.sleep(50);
        assertEquals(webIni, String.join("\n", v.log.getItems()) + "\n");
        v.setVisible(false);
        waitGone(v);
        Files.write(dir.resolve("new.ini"), (webIni + "# new\n").getBytes());
        click(ui.configFiles);
        click(waitFor(ConfigOptions.class).uploadConfig);
        // Directory and file are set, then the dialog is hidden, and the UI takes that as the file
        // it uploads.
        FileDialog fd = waitFor(FileDialog.class);
        fd.setDirectory(dir.toString());
        fd.setFile("new.ini");
        fd.setVisible(false);
        // The message names the canonical path of the web server's ini, and the file on disk then
        // has the extra "# new" line.
        waitMessage(at + ": Uploaded " + dir.resolve("web.ini").toFile().getCanonicalPath());
        assertEquals(webIni + "# new\n", new String(Files.readAllBytes(dir.resolve("web.ini"))));

        // Upload: a bean jar to the EJB server, which deploys it
        check(web, false);
        check(ejb, true);
        click(ui.uploadFile);
        UploadEJB u = waitFor(UploadEJB.class);
        u.fileName.setText(jar.getPath());
        click(u.upload);
        FileTransmit fx = waitFor(FileTransmit.class);
        // The close button becomes enabled once the transfer finishes; the test waits up to 10 s,
        // then expects one file done.
        for (int n = 0; n < 200 && !fx.closeButton.isEnabled(); n++)
            Thread.sleep(50);
        assertEquals(1, fx.nDone);
        click(fx.closeButton);
        // Deployment is confirmed by the rescan message listing the EJBs found in the jar.
        waitMessage("EJB server at 127.0.0.1:" + ejbPort + ": Rescan succeeded\n    3 EJB(s) deployed");
    }
}
