package obvetor.blazixui;

import static obvetor.tools.GuiDriver.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import obvetor.testutil.ChildProcess;

import org.junit.After;
import org.junit.Test;

/**
 * The admin UI, in this JVM under a display, against servers that the test starts in child
 * JVMs; driven through its windows' components. Direct mode (-w) only so far.
 */
public class BlazixUiTest
{
    Path dir;
    ChildProcess web;
    BlazixUi ui;
    volatile Boolean started;

    @After
    public void tearDown() throws Exception
    {
        for (Window w : Window.getWindows())
            w.dispose();
        if (web != null)
            web.stop();
        if (dir != null)
            Files.walk(dir).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A web server with an admin port, started in dir */
    String startWeb() throws Exception
    {
        dir = Files.createTempDirectory("adminui");
        Files.createDirectories(dir.resolve("public_html"));
        int port = freePort();
        Files.write(dir.resolve("web.ini"), ("server.address: 127.0.0.1\nserver.port: " + port
            + "\nadmin.port: " + freePort() + "\nadmin.password: secret\n").getBytes());
        web = new ChildProcess(dir.toFile(), "obvetor.server.ServerMain", "-c", "web.ini");
        assertTrue(web.output(), web.waitFor("operational at", 20000));
        return "127.0.0.1:" + port;
    }

    /** Starts the UI with args, types the passwords and presses OK; true once it runs */
    boolean startUi(String... passwords) throws Exception
    {
        String args[] = {"-w", dir.resolve("web.ini").toString()};
        ui = new BlazixUi();
        new Thread(() -> started = ui.initialize(args)).start();
        Passwords p = waitFor(Passwords.class);
        for (int i = 0; i < passwords.length; i++)
            p.fields[i].setText(passwords[i]);
        click(p.okButton);
        for (int n = 0; n < 200 && started == null; n++)
            Thread.sleep(50);
        if (started)
            ui.setVisible(true);
        return started;
    }

    @Test
    public void wrongPasswordIsReported() throws Exception
    {
        String server = startWeb();
        assertFalse(startUi("wrong"));
        Status s = waitFor(Status.class);
        assertEquals("[Error: Web server at " + server + ": Wrong password]",
                     Arrays.toString(s.lines.getItems()));
        assertTrue(s.okButton.isEnabled());
    }

    @Test
    public void directServerStatusLogAndShutdown() throws Exception
    {
        String server = startWeb();
        assertTrue(startUi("secret"));
        ServerData sd = (ServerData)ui.serverList.elementAt(0);
        assertTrue(sd.displayed && sd.running);
        assertEquals(server + " (Web Server)", sd.label.getText());

        // Get Status
        sd.checkBox.setState(true);
        post(new java.awt.event.ItemEvent(sd.checkBox, java.awt.event.ItemEvent.ITEM_STATE_CHANGED,
                                          sd.checkBox, java.awt.event.ItemEvent.SELECTED));
        click(ui.getStatus);
        TextViewer v = waitFor(TextViewer.class);
        assertEquals("Web server at " + server + ": Status", v.log.getItem(0));
        assertTrue(v.log.getItemCount() > 1);
        v.setVisible(false);
        waitGone(v);

        // Server Log: the last lines, then a new log
        click(ui.serverLog);
        ServerLog l = waitFor(ServerLog.class);
        l.nLines.setText("5");
        click(l.lastLines);
        v = waitFor(TextViewer.class);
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
        assertNotNull(web.waitForExit(20000));
        assertFalse(sd.running);
        assertTrue(text(ui.messages).contains(server + ": Shutdown initiated"));
    }
}
