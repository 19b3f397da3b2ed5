/*
 * Starts one server in a child JVM whose web.ini declares six servlet names, all using
 * SampleServlet. They are "svc" with a greeting init parameter, "flaky", and exact, prefix,
 * longer-prefix and extension mappings; "ext" is loaded from the class file path instead of the
 * class name. Most tests send one HTTP/1.0 request and read until the server closes. The last two
 * tests check the mapping rules, once on ConfigMatch directly and once over HTTP. The session
 * timeout of 2 is outlasted by a three-second wait in the session test.
 */
package obvetor.server.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import obvetor.testutil.ChildProcess;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Servlets of the web ini through a server in a child JVM: dispatch, forms, sessions, errors, forward and include. */
public class ServletsTest {

    static ChildProcess server;
    static int port;
    static File dir;

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("servlets").toFile();
        File html = new File(dir, "public_html");
        html.mkdir();
        Files.write(new File(html, "static.html").toPath(), "static page\n".getBytes());
        Files.write(new File(html, "inc.html").toPath(), "included text\n".getBytes());
        port = ChildProcess.freePort();
        // The compiled SampleServlet.class on disk, given to the "ext" servlet through classFile.
        String classFile = new File(SampleServlet.class.getResource("SampleServlet.class").toURI()).getPath();
        String cls = SampleServlet.class.getName();
        // Each "servlet.name" line opens a servlet whose keys follow under servlet.<name>.
        String ini = "server.port: " + port + "\nserver.address: 127.0.0.1\nprintAllAccess: false\nsession.timeout: 2\n"
                + "servlet.name: svc\nservlet.svc.className: " + cls + "\nservlet.svc.url: /svc/*\nservlet.svc.param.greeting: hello\n"
                + "servlet.name: flaky\nservlet.flaky.className: " + cls + "\nservlet.flaky.url: /flaky\n"
                + "servlet.name: exact\nservlet.exact.className: " + cls + "\nservlet.exact.url: /a/b.do\n"
                + "servlet.name: prefix\nservlet.prefix.className: " + cls + "\nservlet.prefix.url: /a/*\n"
                + "servlet.name: longer\nservlet.longer.className: " + cls + "\nservlet.longer.url: /a/b/*\n"
                + "servlet.name: ext\nservlet.ext.classFile: " + classFile + "\nservlet.ext.url: *.do\n";
        Files.write(new File(dir, "web.ini").toPath(), ini.getBytes());
        server = new ChildProcess(dir, "obvetor.server.ServerMain", "-c", "web.ini");
        assertTrue(server.output(), server.waitFor("operational at", 30000));
    }

    @AfterClass
    public static void stop() {
        if (server != null) server.stop();
        ChildProcess.delete(dir);
    }

    /** Sends one HTTP/1.0 request and returns the whole answer, headers and body */
    static String request(String method, String uri, String headers, String body) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            OutputStream out = s.getOutputStream();
            // headers must end each line with CRLF; the extra CRLF ends the header block, and body
            // follows unchanged.
            out.write((method + " " + uri + " HTTP/1.0\r\nHost: 127.0.0.1:" + port + "\r\n" + headers + "\r\n" + body).getBytes());
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            return b.toString();
        }
    }

    static String get(String uri) throws Exception {
        return request("GET", uri, "", "");
    }

    @Test
    public void getWithQueryAndPathInfo() throws Exception {
        String r = get("/svc/more/info?a=x%20y&b=2");
        assertTrue(r, r.startsWith("HTTP/1.1 200"));
        // The query string stays encoded ("x%20y") while getParameter decodes it to "x y".
        assertTrue(r, r.contains("name=svc path=/svc info=/more/info query=a=x%20y&b=2 init=hello"));
        assertTrue(r, r.contains("a=x y b=2"));
    }

    @Test
    public void postForm() throws Exception {
        // a decodes from "one+two" to "one two". b is both in the query (q) and in the body (%26),
        // and the expected "b=q" shows the query value is returned first.
        String body = "a=one+two&b=%26";
        String r = request("POST", "/svc/x?b=q", "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: "
                + body.length() + "\r\n", body);
        assertTrue(r, r.contains("a=one two b=q"));
    }

    @Test
    public void sessionFoundByCookieUntilTimeout() throws Exception {
        String r = get("/svc/x?session=1");
        // Captures the session id from the first response's cookie.
        Matcher m = Pattern.compile("Set-Cookie: JSESSIONID=(\\w+)").matcher(r);
        assertTrue(r, m.find() && r.contains("count=1"));
        String cookie = "Cookie: JSESSIONID=" + m.group(1) + "\r\n";
        r = request("GET", "/svc/x?session=1", cookie, "");
        assertTrue(r, r.contains("count=2"));
        // A session found by its cookie is not sent again as Set-Cookie.
        assertFalse(r, r.contains("Set-Cookie"));
        // Sleeps 3 s, past the 2-unit timeout, so the old id is no longer found and a new session
        // starts at count=1 with a new cookie.
        Thread.sleep(3000);
        r = request("GET", "/svc/x?session=1", cookie, "");
        assertTrue(r, r.contains("count=1") && r.contains("Set-Cookie: JSESSIONID="));
    }

    @Test
    public void exceptionGivesErrorPage() throws Exception {
        String r = get("/svc/x?throw=1");
        assertTrue(r, r.contains("Error in Servlet Processing"));
        assertTrue(r, r.contains("javax.servlet.ServletException: boom"));
    }

    @Test
    public void unavailableServletIsLoadedAgain() throws Exception {
        // The counters are static and other tests may already have created instances, so only
        // their change is checked.
        String r = get("/flaky");
        Matcher m = Pattern.compile("inits=(\\d+) destroys=(\\d+)").matcher(r);
        assertTrue(r, m.find());
        int inits = Integer.parseInt(m.group(1)), destroys = Integer.parseInt(m.group(2));
        r = get("/flaky?unavailable=1");
        assertTrue(r, r.contains("javax.servlet.UnavailableException: down"));
        r = get("/flaky");
        // One fresh init and one destroy show that the unavailable instance was dropped and the
        // servlet was loaded again.
        assertTrue(r, r.contains("inits=" + (inits + 1) + " destroys=" + (destroys + 1)));
    }

    @Test
    public void forwardAndInclude() throws Exception {
        String r = get("/svc/x?forward=/static.html");
        // After a forward, the static file's own header ("Content-type" in this letter case) and
        // body replace the servlet's output, including the "before" line.
        assertTrue(r, r.contains("Content-type: text/html") && r.endsWith("\r\n\r\nstatic page\n"));
        r = get("/svc/x?include=/inc.html");
        assertTrue(r, r.startsWith("HTTP/1.1 200") && r.contains("Content-type: text/plain"));
        // An include keeps the servlet's status and content type and places the file between
        // "before" and "after".
        assertTrue(r, r.endsWith("\r\n\r\nbefore\nincluded text\nafter\n"));
    }

    @Test
    public void listsStayUnderTheirOwnPatternAndTheLinkServesPathsWithoutADot() {
        // Driven directly in this JVM. addInVector collects values into lists, so match returns a
        // list such as "[q]". "/a/b/c" matches both prefixes but gets only the longer one's list,
        // and "/A/X.DO" gets only the exact entry, matched ignoring case, not the "*.do" one. When
        // nothing matches, the linked ConfigMatch answers, and its addMatch entry comes back as
        // the bare value "o".
        ConfigMatch m = new ConfigMatch();
        m.addInVector("/a/*", "p");
        m.addInVector("/a/b/*", "q");
        m.addInVector("*.do", "e");
        m.addInVector("/a/x.do", "f");
        assertEquals("[q]", m.match("/a/b/c").toString());
        assertEquals("[f]", m.match("/A/X.DO").toString());
        m.link = new ConfigMatch();
        m.link.addMatch("/other", "o");
        assertEquals("o", m.match("/other"));
    }

    @Test
    public void patternsExactThenLongestPrefixThenExtension() throws Exception {
        assertTrue(get("/A/B.DO").contains("name=exact path=/A/B.DO info=null"));
        assertTrue(get("/a/b/c.do").contains("name=longer path=/a/b info=/c.do"));
        assertTrue(get("/a/c.do").contains("name=prefix path=/a info=/c.do"));
        assertTrue(get("/x/y.do").contains("name=ext path=/x/y.do info=null"));
    }
}
