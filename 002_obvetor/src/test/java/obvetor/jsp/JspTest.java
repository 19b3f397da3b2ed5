/*
 * Runs one server in a child JVM for the whole class. start sets it up: first a loopback SMTP
 * receiver on a free port, then a temporary folder holding web.ini, the pages and the translation
 * files, then ServerMain with mail.smtp.port pointing at the receiver. Each test sends raw
 * HTTP/1.0 GETs through get and checks the text of the whole response. The receiver runs on a
 * daemon thread and appends every line it reads to mail, which the mail test reads under the same
 * lock. stop ends the server and closes the receiver's socket, which ends that thread.
 */
package obvetor.jsp;

import obvetor.testutil.ChildProcess;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;
import static obvetor.testutil.ChildProcess.freePort;
import static obvetor.testutil.ChildProcess.delete;

/**
 * JSP through a server started by ServerMain in a child JVM: pages, the SQL tags on an
 * H2 data source, the mail tags through a loopback SMTP receiver, the translation tags.
 */
public class JspTest {

    static File dir;
    static int port;
    static ChildProcess server;
    static ServerSocket smtp;
    /**
     * Filled by the receiver thread and read by the tests, with both sides synchronizing on it.
     */
    static StringBuffer mail = new StringBuffer();

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 picks a free port, with a backlog of 5, bound to loopback only.
        smtp = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(JspTest::receiveMail);
        // A daemon thread does not keep the JVM alive while it waits in accept.
        t.setDaemon(true);
        t.start();
        dir = Files.createTempDirectory("jsp").toFile();
        port = freePort();
        // jspDir gen makes the server write generated pages under gen, where the first test looks
        // for gen/default. The data source db is the one the SQL pages use.
        write("web.ini", "server.port: " + port + "\nserver.address: 127.0.0.1\napplication.default.jspDir: gen\n"
                + "dataSource.name: db\ndataSource.db.driverClass: org.h2.Driver\ndataSource.db.url: jdbc:h2:mem:jsp;DB_CLOSE_DELAY=-1\n");
        write("public_html/hello.jsp", "<html><% int x = 6 * 7; %>Value <%= x %> <jsp:include page=\"inc.jsp\"/></html>");
        write("public_html/inc.jsp", "included <%= 1 + 1 %>");
        // bad.jsp fails to compile and badtag.jsp has an include with no page, so both lead to the
        // error page.
        write("public_html/bad.jsp", "<% int x = ; %>");
        write("public_html/badtag.jsp", "<jsp:include/>");
        String blx = "<%@ taglib uri=\"/blx.tld\" prefix=\"blx\" %>";
        write("public_html/sql.jsp", blx + "<blx:sqlConnection jndiName=\"db\">"
                + "<blx:sqlExecuteUpdate query=\"create table t(id int, name varchar(9))\"/>"
                + "<blx:sqlExecuteUpdate query=\"insert into t values (1, 'a'), (2, 'b')\"/>"
                + "<blx:sqlExecuteUpdate query=\"insert into t values (3, 'c')\"/>"
                + "<blx:sqlQuery id=\"q\">select id, name from t order by id</blx:sqlQuery>"
                + "<blx:sqlExecuteQuery resultSet=\"rs\" queryRef=\"q\">[<%= rs.getInt(1) %>:<%= rs.getString(2) %>]</blx:sqlExecuteQuery>"
                + "</blx:sqlConnection> count=<blx:sqlGet connection=\"db\" query=\"select count(*) from t\"/>");
        write("public_html/sqlnull.jsp", blx + "<blx:sqlExecuteQuery resultSet=\"rs\" connection=\"db\" query=\"select 1\">"
                + "[<blx:sqlGet connection=\"db\" query=\"select null\"/>]</blx:sqlExecuteQuery>");
        // No data source is named nosuch, so getting its connection fails.
        write("public_html/nodb.jsp", blx + "<blx:sqlGet connection=\"nosuch\" query=\"select 1\"/>");
        write("public_html/mail.jsp", "<%@ taglib uri=\"http://any.where/blx.tld\" prefix=\"blx\" %>"
                + "<blx:email host=\"127.0.0.1\" from=\"a@x.test\" to=\"b@x.test\" subject=\"Hi\">"
                + "<blx:emailCc>c@x.test</blx:emailCc>Body text"
                + "<blx:emailAttach targetFilename=\"note.txt\" plainText=\"yes\">attached words</blx:emailAttach></blx:email>sent");
        // The test expects fr and fr-CA requests to read this file, skip the # line, and put the -
        // line after Bonjour on a new line.
        write("xlt/msgs_fr.txt", "# French\nhello=Bonjour\n-le monde\n");
        write("public_html/xlt.jsp", blx + "<blx:xltFile file=\"" + new File(dir, "xlt/msgs.txt").getAbsolutePath()
                + "\"><blx:xlt ref=\"hello\">Hello</blx:xlt></blx:xltFile>");
        // Xltagext writes the file of <blx:xltFile file="Mixed.txt"> under the lower-cased name
        write("xlt/mixed_fr.txt", "hello=Salut\n");
        write("public_html/mixed.jsp", blx + "<blx:xltFile file=\"" + new File(dir, "xlt/Mixed.txt").getAbsolutePath()
                + "\"><blx:xlt ref=\"hello\">Hello</blx:xlt></blx:xltFile>");
        write("public_html/info.jsp", "<%= JspFactory.getDefaultFactory().getEngineInfo().getSpecificationVersion() %>");
        // The extra JVM argument sends the mail tags' SMTP traffic to the local receiver.
        server = new ChildProcess(dir, new String[] {"-Dmail.smtp.port=" + smtp.getLocalPort()},
                "obvetor.server.ServerMain", "-c", "web.ini");
        // Waits up to 30 seconds for the server to log that it is operational, and shows its
        // output if it does not.
        assertTrue(server.output(), server.waitFor("operational at", 30000));
    }

    @AfterClass
    public static void stop() throws Exception {
        // The null checks let stop run even when start failed partway.
        if (server != null) server.stop();
        if (smtp != null) smtp.close();
        delete(dir);
    }

    static void write(String name, String text) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    /** The whole response (status line, headers, body) to a GET with the extra header lines */
    static String get(int port, String path, String headers) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(30000);
            // With HTTP/1.0 and no keep-alive the server closes the connection after the response,
            // so readAllBytes returns the whole reply. Each header line in headers must end with
            // CRLF.
            s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n" + headers + "\r\n").getBytes("ISO-8859-1"));
            return new String(s.getInputStream().readAllBytes(), "UTF-8");
        }
    }

    /** A small SMTP receiver: takes each message and keeps the commands and data in mail */
    static void receiveMail() {
        try {
            while (true) {
                try (Socket s = smtp.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                    // Sends the greeting, then answers each command line with 250, except QUIT,
                    // which gets 221.
                    out.print("220 test\r\n");
                    out.flush();
                    String l;
                    while ((l = in.readLine()) != null) {
                        synchronized (mail) {
                            mail.append(l).append('\n');
                        }
                        // After DATA it answers 354 and records message lines up to the lone dot.
                        // l is then ".", so the reply below is 250.
                        if (l.toUpperCase().startsWith("DATA")) {
                            out.print("354 go\r\n");
                            out.flush();
                            while ((l = in.readLine()) != null && !l.equals(".")) {
                                synchronized (mail) {
                                    mail.append(l).append('\n');
                                }
                            }
                        }
                        out.print(l != null && l.toUpperCase().startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
                        out.flush();
                    }
                }
            }
        } catch (IOException e) {
            // closed in stop()
        }
    }

    @Test
    public void pageIsServedRecompiledAfterChangeAndErrorsGiveTheErrorPage() throws Exception {
        String r = get(port, "/hello.jsp", "");
        assertTrue(r, r.startsWith("HTTP/1.0 200") || r.startsWith("HTTP/1.1 200"));
        assertTrue(r, r.contains("<html>Value 42 included 2</html>"));
        assertTrue(new File(dir, "gen/default").isDirectory());
        write("public_html/inc.jsp", "changed <%= 2 + 2 %>");
        // Moves the file's modification time ahead, so it is later than when the page was first
        // compiled and the include is translated again.
        new File(dir, "public_html/inc.jsp").setLastModified(System.currentTimeMillis() + 5000);
        r = get(port, "/hello.jsp", "");
        assertTrue(r, r.contains("Value 42 changed 4"));
        r = get(port, "/bad.jsp", "");
        assertTrue(r, r.contains("Error in Servlet Processing") && r.contains("Unable to compile"));
        r = get(port, "/badtag.jsp", "");
        assertTrue(r, r.contains("Error in Servlet Processing") && r.contains("/badtag.jsp(1,1) Include action"));
    }

    @Test
    public void sqlTagsLoopUpdateGetAndReportAMissingConnection() throws Exception {
        String r = get(port, "/sql.jsp", "");
        // The three rows inserted by two updates come back in id order through the named query,
        // and sqlGet then counts them on the same data source.
        assertTrue(r, r.contains("[1:a][2:b][3:c] count=3"));
        // A null value prints as nothing between the brackets.
        assertTrue(get(port, "/sqlnull.jsp", "").endsWith("[]"));
        r = get(port, "/nodb.jsp", "");
        // The connection name is looked up as java:comp/env/jdbc/<name>.
        assertTrue(r, r.contains("Error getting connection \"java:comp/env/jdbc/nosuch\""));
    }

    @Test
    public void mailTagsSendCcAndAttachment() throws Exception {
        String r = get(port, "/mail.jsp", "");
        assertTrue(r, r.endsWith("sent"));
        String m;
        synchronized (mail) {
            m = mail.toString();
        }
        // The Cc address appears as a second recipient in the envelope.
        assertTrue(m, m.contains("RCPT TO:<b@x.test>") && m.contains("RCPT TO:<c@x.test>"));
        assertTrue(m, m.contains("Subject: Hi") && m.contains("Body text") && m.contains("attached words")
                && m.contains("filename=note.txt"));
    }

    @Test
    public void translationTagsFollowTheRequestLanguage() throws Exception {
        // fr-CA uses the fr file, while de has no file, so the tag's own text Hello stays.
        assertTrue(get(port, "/xlt.jsp", "Accept-Language: fr-CA\r\n").endsWith("Bonjour" + System.lineSeparator() + "le monde"));
        assertTrue(get(port, "/xlt.jsp", "Accept-Language: de\r\n").endsWith("Hello"));
        assertTrue(get(port, "/mixed.jsp", "Accept-Language: fr\r\n").endsWith("Salut"));
    }

    @Test
    public void descriptorEngineInfoAndDebugClasses() throws Exception {
        assertTrue(get(port, "/info.jsp", "").endsWith("1.2"));
        // BlxTaglib, run as a program, prints the tag library descriptor and exits with 0.
        ChildProcess p = new ChildProcess(dir, "obvetor.jsp.tagext.BlxTaglib");
        try {
            assertEquals(Integer.valueOf(0), p.waitForExit(20000));
            assertTrue(p.output(), p.output().contains("<shortname>blx</shortname>"));
        } finally {
            p.stop();
        }
        int port2 = freePort();
        write("debug/web.ini", "server.port: " + port2 + "\nserver.address: 127.0.0.1\n");
        write("debug/public_html/x.html", "x");
        write("debug/pages/dbg.jsp", "precompiled <%= 3 * 3 %>");
        // JspDebugMain precompiles pages/dbg.jsp of this folder and hands it to the server, which
        // then serves it at /dbg.jsp on port2.
        p = new ChildProcess(new File(dir, "debug"), "obvetor.jsp.JspDebugMain", "-c", "web.ini", "pages");
        try {
            assertTrue(p.output(), p.waitFor("operational at", 30000));
            assertTrue(get(port2, "/dbg.jsp", "").endsWith("precompiled 9"));
        } finally {
            p.stop();
        }
    }
}
