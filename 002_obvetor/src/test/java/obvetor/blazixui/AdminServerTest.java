/*
 * Each test starts real servers as child processes in fresh temp folders, writing an ini file with
 * free ports and the admin password, then drives them through ServerData, which reports back
 * through this class as its UpdateStatus. The helpers speak the admin wire protocol directly: a
 * UTF command name, its arguments, a flush, then a boolean answer followed by a UTF error when it
 * is false. Messages collected from ServerData are drained by messages() so each assertion sees
 * only what arrived since the previous drain. tearDown stops every child and deletes every folder
 * whatever the test outcome.
 */
package obvetor.blazixui;

import static org.junit.Assert.*;

import obvetor.ejb.client.EjbJndiRemote;
import obvetor.ejbtools.BeanJars;
import obvetor.testutil.ChildProcess;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.InitialContext;

import org.junit.After;
import org.junit.Test;
import static obvetor.testutil.ChildProcess.freePort;
import static obvetor.testutil.ChildProcess.delete;

/**
 * The admin port of the web and EJB servers (obvetor.server.utils.AdminServer), in child JVMs,
 * spoken to through ServerData as the admin UI does, and on its streams for the commands whose
 * ServerData side opens windows. The login, the web server's shutdown and the last lines of its
 * log are driven through the UI's windows in BlazixUiTest.
 */
public class AdminServerTest implements UpdateStatus
{
    /**
     * Every child started by start(), stopped in tearDown even when an assertion fails.
     */
    List<ChildProcess> servers = new ArrayList<>();
    List<File> dirs = new ArrayList<>();
    /**
     * Filled by addMessage, which may run on threads ServerData starts (getSessions and
     * sendSessions are joined), hence the locking here and in messages().
     */
    List<String> messages = new ArrayList<>();

    public void addMessage(String msg)
    {
        synchronized (messages) {
            messages.add(msg);
        }
    }

    /**
     * The status flag is ignored; the tests check only the message text.
     */
    public void setStatus(boolean ok)
    {
    }

    @After
    public void tearDown()
    {
        // Servers are stopped before their folders are deleted, since each runs inside one.
        for (ChildProcess p : servers)
            p.stop();
        for (File d : dirs)
            delete(d);
    }

    /** A temp folder with these subfolders, deleted after the test */
    File newDir(String... folders) throws Exception
    {
        File dir = Files.createTempDirectory("admin").toFile();
        dirs.add(dir);
        for (String f : folders)
            new File(dir, f).mkdirs();
        return dir;
    }

    /** Starts mainClass in dir with the ini and waits for it; its ServerData */
    ServerData start(File dir, String type, String mainClass, String ini, String extra) throws Exception
    {
        ServerData sd = new ServerData();
        sd.type = type;
        sd.host = "127.0.0.1";
        sd.port = freePort();
        sd.adminPort = freePort();
        sd.adminPwd = "secret";
        // The ini ties the child to the ports and password stored in sd, so later connects reach
        // this child; extra is appended as-is, and each caller ends its lines with "\n".
        Files.write(new File(dir, ini).toPath(), ("server.address: 127.0.0.1\nserver.port: " + sd.port
            + "\nadmin.port: " + sd.adminPort + "\nadmin.password: secret\n" + extra).getBytes());
        ChildProcess p = new ChildProcess(dir, mainClass, "-c", ini);
        servers.add(p);
        // Waits up to 30000 ms for the startup line; on timeout the failure message is the child's
        // output so far.
        assertTrue(p.output(), p.waitFor("operational at", 30000));
        return sd;
    }

    ServerData startWeb() throws Exception
    {
        return start(newDir("public_html"), "Web", "obvetor.server.ServerMain", "web.ini", "servlet.name: sample\n"
            + "servlet.sample.className: obvetor.server.servlets.SampleServlet\nservlet.sample.url: /s/*\n");
    }

    static String get(ServerData sd, String path, String[] cookie) throws Exception
    {
        // cookie is a one-element in/out holder: sent when set, then replaced by the name=value
        // part of any Set-Cookie, e.g. "sid=abc; Path=/" becomes "sid=abc".
        HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + sd.port + path).openConnection();
        if (cookie[0] != null)
            c.setRequestProperty("Cookie", cookie[0]);
        // HttpURLConnection throws from getInputStream on an error status, so a failed request
        // fails the test.
        String body = new String(c.getInputStream().readAllBytes());
        String set = c.getHeaderField("Set-Cookie");
        if (set != null)
            cookie[0] = set.split(";")[0];
        return body;
    }

    /** Sends a file as UploadEJB's transfer does; the server's error, or null */
    static String sendFile(ServerData sd, String type, String name, byte[] data) throws Exception
    {
        // connect() returns false and sets sd.error on failure, which becomes the assertion
        // message.
        assertTrue(sd.error, sd.connect());
        try {
            sd.output.writeUTF("file");
            sd.output.writeUTF(type);
            sd.output.writeUTF(name);
            sd.output.writeInt(data.length);
            sd.output.writeBoolean(false);
            sd.output.flush();
            // The server answers the header before any data is sent; false means it refused, with
            // the reason as UTF, and no bytes are written.
            if (!sd.input.readBoolean())
                return sd.input.readUTF();
            sd.output.write(data);
            sd.output.flush();
            // A second boolean reports how storing the sent bytes went.
            return sd.input.readBoolean() ? null : sd.input.readUTF();
        }
        finally {
            sd.disconnect();
        }
    }

    /** viewlog as the log window reads it: the lines, or the error */
    static List<String> viewLog(ServerData sd, int n) throws Exception
    {
        List<String> lines = new ArrayList<>();
        assertTrue(sd.error, sd.connect());
        DataInputStream in = sd.input;
        sd.output.writeUTF("viewlog");
        sd.output.writeInt(n);
        sd.output.flush();
        if (!in.readBoolean()) {
            lines.add("error: " + in.readUTF());
        }
        else {
            // A positive count means exactly that many lines follow; a negative one means lines
            // until an "EOF" line followed by true; zero means none.
            int count = in.readInt();
            // The update clause adds each line read; break skips it, so the EOF marker is not
            // kept, while an "EOF" followed by false is kept as ordinary text.
            for (String s; count != 0; lines.add(s)) {
                s = in.readUTF();
                if (count > 0)
                    count--;
                else if (s.equals("EOF") && in.readBoolean())
                    break;
            }
        }
        // Unlike the other helpers, this connection ends with an explicit "close" command before
        // disconnecting.
        sd.output.writeUTF("close");
        sd.output.flush();
        sd.disconnect();
        return lines;
    }

    /** A command answered by a boolean [UTF error]: the error, or null */
    static String command(ServerData sd, String cmd, String... args) throws Exception
    {
        assertTrue(sd.error, sd.connect());
        try {
            DataOutputStream out = sd.output;
            out.writeUTF(cmd);
            for (String a : args)
                out.writeUTF(a);
            out.flush();
            return sd.input.readBoolean() ? null : sd.input.readUTF();
        }
        finally {
            sd.disconnect();
        }
    }

    String messages()
    {
        synchronized (messages) {
            String s = String.join("\n", messages);
            messages.clear();
            return s;
        }
    }

    @Test
    public void webServerCommands() throws Exception
    {
        ServerData sd = startWeb();
        String at = "Web server at 127.0.0.1:" + sd.port + ": ";
        String[] cookie = {null};
        // The first request creates the session and the servlet reports its lifecycle counters.
        assertTrue(get(sd, "/s/x?session=1", cookie).contains("inits=1 destroys=0"));
        sd.status = this;
        // The status report arrives through sd.status, that is addMessage.
        sd.runGetStatus();
        String status = messages();
        assertTrue(status, status.startsWith(at + "Status\n    Started: "));
        assertTrue(status, status.contains("    Web access since ") && status.contains("    Sessions: 1"));

        // A web file goes into the folder of the application named after it, else of "default"
        assertNull(sendFile(sd, "web", "up.html", "<p>uploaded</p>".getBytes()));
        // Served at the root path, so the upload landed in the "default" application.
        assertEquals("<p>uploaded</p>", get(sd, "/up.html", cookie));
        // refresh reloads the applications: the servlet is made again, the session stays
        sd.runEjbRescan();
        assertEquals(at + "Rescan succeeded\n    Applications reloaded", messages());
        String page = get(sd, "/s/x?session=1", cookie);
        // inits=2 destroys=1 shows the servlet was recreated; count=2 shows the session survived
        // with its state.
        assertTrue(page, page.contains("inits=2 destroys=1") && page.contains("count=2"));

        assertNull(command(sd, "checkdir", "public_html"));
        assertTrue(command(sd, "checkdir", "nothere").endsWith("nothere: Does not exist"));

        List<String> all = viewLog(sd, 0);
        assertTrue(all.toString(), all.get(0).startsWith("Log file: "));
        assertTrue(all.toString(), String.join("\n", all).contains("operational at"));
        assertNull(command(sd, "newlog"));
        // After newlog the fresh log no longer holds the startup line.
        assertFalse(String.join("\n", viewLog(sd, 0)).contains("operational at"));
    }

    @Test
    public void sessionsMoveBetweenWebServers() throws Exception
    {
        ServerData a = startWeb();
        ServerData b = startWeb();
        String[] cookie = {null};
        get(a, "/s/x?session=1", cookie);
        // The cookie's value part is the session id, used as the key in the session tables.
        String id = cookie[0].substring(cookie[0].indexOf('=') + 1);

        // As the admin UI around a web upload: the sessions of all, then to all, then a reload
        Hashtable table = new Hashtable();
        // Each call returns a thread; joining waits until that server has added its sessions to
        // the shared table, and only a has one.
        a.getSessions(table, this, "default").join();
        b.getSessions(table, this, "default").join();
        assertEquals(table.keySet().toString(), 1, table.size());
        long remaining = (Long)table.get(id);
        // Remaining life in ms: 1800000 ms is 30 minutes, and the bounds allow up to 10 seconds
        // already spent.
        assertTrue("" + remaining, remaining > 1790000 && remaining <= 1800000);
        // The same table goes to both servers, so b receives the session created on a.
        a.sendSessions(table, this, "default").join();
        b.sendSessions(table, this, "default").join();

        Hashtable onB = new Hashtable();
        b.getSessions(onB, this, "default").join();
        assertEquals(onB.keySet().toString(), 1, onB.size());
        // b's copy keeps within 10000 ms of the time read from a.
        assertTrue("" + onB.get(id), Math.abs((Long)onB.get(id) - remaining) < 10000);
        String m = messages();
        assertFalse(m, m.contains("Error"));
    }

    @Test
    public void ejbServerCommands() throws Exception
    {
        // The bean jar sits in its own folder, so only the upload puts a copy into the server's
        // ejbDir.
        File jar = BeanJars.outJar(newDir());
        File dir = newDir("beans");
        // The alice/secret pair here is the one passed to getEjbHome below.
        Files.write(new File(dir, "users.txt").toPath(), "*,alice,secret\n".getBytes());
        ServerData sd = start(dir, "EJB", "obvetor.ejb.server.EjbServer", "ejb.ini", "ejbDir: beans\n"
            + "authParam.file: users.txt\ndefaultDataSource: testdb\ndataSource.name: testdb\n"
            + "dataSource.testdb.driverClass: org.h2.Driver\ndataSource.testdb.url: jdbc:h2:mem:admin\n");
        String at = "EJB server at 127.0.0.1:" + sd.port + ": ";
        sd.status = this;
        sd.runGetStatus();
        String status = messages();
        assertTrue(status, status.contains("    EJB-Home access since ") && status.contains("    Deployed EJBs: []"));

        // An EJB jar goes into ejbDir; refresh deploys it
        assertEquals("No web application", sendFile(sd, "web", "x.html", new byte[1]));
        assertNull(sendFile(sd, "ejb", "beans.jar", Files.readAllBytes(jar.toPath())));
        assertTrue(new File(dir, "beans/beans.jar").isFile());
        sd.runEjbRescan();
        assertEquals(at + "Rescan succeeded\n    3 EJB(s) deployed", messages());
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        try {
            // The context class loader can load the jar's classes while the lookup and calls run;
            // the finally block restores the previous loader.
            Thread.currentThread().setContextClassLoader(
                new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
            EjbJndiRemote srv = (EjbJndiRemote)new InitialContext().lookup("rmi://127.0.0.1:" + sd.port + "/EjbServer");
            Object home = srv.getEjbHome("Greeter", "alice", "secret");
            // Reflection is used because the bean interfaces exist only inside the jar.
            Object greeter = home.getClass().getMethod("create").invoke(home);
            Method greet = greeter.getClass().getMethod("greet", String.class);
            assertEquals("Hello, Bob", greet.invoke(greeter, "Bob"));
        }
        finally {
            Thread.currentThread().setContextClassLoader(old);
        }
        sd.runGetStatus();
        assertTrue(messages().contains("    Deployed EJBs: [Counter, Greeter, Item]"));

        sd.runShutdown();
        assertEquals(at + "Shutdown initiated", messages());
        // waitForExit returns the exit code; the child must exit with 0 within 20000 ms.
        assertEquals(Integer.valueOf(0), servers.get(0).waitForExit(20000));
    }
}
