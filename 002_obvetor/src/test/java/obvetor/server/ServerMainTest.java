/*
 * Starts one server through ServerMain in a child JVM for the whole class and talks to it over raw
 * sockets. The tests cover static files, language variants, conditional GETs, redirects,
 * keep-alive, the access log, admin commands and a DSAP service, all on the one HTTP port.
 * makeSite writes the ini file and the public_html tree. get opens a fresh connection for each
 * request, while exchange reads exactly one response from a socket that may be reused. The static
 * port field is also set and read by ServerShutdownTest, through makeSite and get.
 */
package obvetor.server;

import obvetor.dsap.Client;
import obvetor.testutil.ChildProcess;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;
import static obvetor.testutil.ChildProcess.freePort;
import static obvetor.testutil.ChildProcess.delete;

/** What the web server serves, through a server started by ServerMain in a child JVM. */
public class ServerMainTest {

    static File dir;
    static int port;
    static ChildProcess server;

    @BeforeClass
    public static void start() throws Exception {
        port = freePort();
        // The extra ini lines put access logs in "logs" under the site folder and register
        // EchoDsapService as the DSAP service named "echo".
        dir = makeSite(port, "access.logDir: logs\ndsap.name: echo\ndsap.echo.className: obvetor.server.EchoDsapService\n");
        // The log folder must exist before the server starts, and the access-log test expects
        // exactly one file in it.
        new File(dir, "logs").mkdir();
        // makeSite never writes none.ini, so the startup assertion below also covers a named ini
        // file that is absent.
        server = new ChildProcess(dir, "obvetor.server.ServerMain", "-c", "none.ini", "-c", "web.ini");
        // Waits up to 30 s for the startup message; the child's output is the assertion message,
        // so a failed start shows its cause.
        assertTrue(server.output(), server.waitFor("operational at", 30000));
    }

    @AfterClass
    public static void stop() throws Exception {
        // server stays null if start failed before the child was created.
        if (server != null) server.stop();
        delete(dir);
    }

    /** A temp folder with web.ini (the port, admin password pw1, extra lines) and public_html */
    static File makeSite(int port, String extraIni) throws IOException {
        // page.html is the 12-byte "<p>hello</p>", page__de.html is its German variant, and dir/
        // holds an index file for the directory test.
        File d = Files.createTempDirectory("web").toFile();
        write(d, "web.ini", "server.port: " + port + "\nserver.address: 127.0.0.1\nadmin.password: pw1\n" + extraIni);
        write(d, "public_html/page.html", "<p>hello</p>");
        write(d, "public_html/page__de.html", "<p>hallo</p>");
        write(d, "public_html/dir/index.html", "in dir");
        // The modification time ends in 123 ms, so it is not a whole second; the If-Modified-Since
        // test depends on this.
        new File(d, "public_html/page.html").setLastModified(1700000000123L);
        return d;
    }

    static void write(File d, String name, String text) throws IOException {
        File f = new File(d, name);
        f.getParentFile().mkdirs();
        // ISO-8859-1 writes one byte per char, so Content-Length equals the text length.
        Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
    }

    /**
     * Reads bytes up to LF and drops CR. It returns "" both for a blank line and at end of stream,
     * so the header loop in exchange stops in either case.
     */
    static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') sb.append((char) c);
        return sb.toString();
    }

    /** Sends raw request text, reads one response: {status line, header lines, body} */
    static String[] exchange(Socket s, String req) throws IOException {
        s.getOutputStream().write(req.getBytes("ISO-8859-1"));
        InputStream in = s.getInputStream();
        String status = line(in), l;
        StringBuilder h = new StringBuilder();
        int len = -1;
        while (!(l = line(in)).isEmpty()) {
            h.append(l).append('\n');
            // "content-length:" is 15 chars, so substring(15) keeps the value; "Content-Length:
            // 12" gives 12, in any letter case.
            if (l.toLowerCase().startsWith("content-length:")) len = Integer.parseInt(l.substring(15).trim());
        }
        byte[] body;
        // HEAD and 304 responses have no body even when they send Content-Length, so reading len
        // bytes here would block until the 10 s timeout.
        if (req.startsWith("HEAD") || status.contains(" 304 ")) body = new byte[0];
        else body = len >= 0 ? in.readNBytes(len) : in.readAllBytes();
        return new String[] {status, h.toString(), new String(body, "ISO-8859-1")};
    }

    static String[] get(String req) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            return exchange(s, req);
        }
    }

    /**
     * Returns the trimmed value of the first header whose name matches ignoring case, or null.
     * Including the colon in the match keeps "Content-Type" from matching a longer name.
     */
    static String header(String[] r, String name) {
        for (String l : r[1].split("\n"))
            if (l.regionMatches(true, 0, name + ":", 0, name.length() + 1)) return l.substring(name.length() + 1).trim();
        return null;
    }

    @Test
    public void getAndHeadOfStaticFile() throws Exception {
        String[] r = get("GET /page.html HTTP/1.0\r\n\r\n");
        assertTrue(r[0], r[0].startsWith("HTTP/1.1 200"));
        assertEquals("text/html", header(r, "Content-Type"));
        assertEquals("12", header(r, "Content-Length"));
        assertNotNull(header(r, "Last-Modified"));
        assertEquals("<p>hello</p>", r[2]);
        r = get("HEAD /page.html HTTP/1.0\r\n\r\n");
        assertTrue(r[0], r[0].startsWith("HTTP/1.1 200"));
        assertEquals("12", header(r, "Content-Length"));
    }

    @Test
    public void languageVariantWithLowerCaseHeader() throws Exception {
        // The header name is lower-case, so the server must match header names case-insensitively
        // to choose page__de.html.
        assertEquals("<p>hallo</p>", get("GET /page.html HTTP/1.0\r\naccept-language: de\r\n\r\n")[2]);
    }

    @Test
    public void notModifiedComparesWholeSeconds() throws Exception {
        // Last-Modified carries whole seconds while the file time has 123 ms, so a 304 proves the
        // server compares at second precision.
        String lm = header(get("GET /page.html HTTP/1.0\r\n\r\n"), "Last-Modified");
        String[] r = get("GET /page.html HTTP/1.0\r\nif-modified-since: " + lm + "\r\n\r\n");
        assertTrue(r[0], r[0].startsWith("HTTP/1.1 304"));
    }

    @Test
    public void directoryWithoutSlashAndMissingFile() throws Exception {
        String[] r = get("GET /dir HTTP/1.0\r\n\r\n");
        // Either 301 or 302 is accepted.
        assertTrue(r[0], r[0].matches("HTTP/1.1 30[12] .*"));
        assertTrue(header(r, "Location"), header(r, "Location").endsWith("/dir/"));
        assertEquals("in dir", get("GET /dir/ HTTP/1.0\r\n\r\n")[2]);
        assertTrue(get("GET /nope.html HTTP/1.0\r\n\r\n")[0].startsWith("HTTP/1.1 404"));
    }

    @Test
    public void keepAliveAfterPostReadsHeadersRaw() throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            // The server must consume the 5-byte body "abcde" so the next request on this socket
            // starts at "GET"; Accept-Language, sent after Content-Length, must still select the
            // de variant.
            String[] r = exchange(s, "POST /page.html HTTP/1.1\r\nHost: h\r\nContent-Length: 5\r\n"
                    + "Accept-Language: de\r\n\r\nabcde");
            assertEquals("<p>hallo</p>", r[2]);
            r = exchange(s, "GET /page.html HTTP/1.1\r\nHost: h\r\n\r\n");
            assertEquals("<p>hello</p>", r[2]);
        }
    }

    @Test
    public void accessLogOnConsoleAndInDailyFileKeepsQuery() throws Exception {
        get("GET /page.html?q=7 HTTP/1.0\r\nReferer: /from\r\n\r\n");
        assertTrue(server.output(), server.waitFor("GET  /page.html?q=7", 10000));
        File[] logs = new File(dir, "logs").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("ac\\d{8}\\.log"));
        String log = "";
        // Polls up to 50 times at 100 ms intervals, about 5 s, because the file may be written
        // after the console line appears.
        for (int i = 0; i < 50 && !log.contains("/from"); i++, Thread.sleep(100))
            log = new String(Files.readAllBytes(logs[0].toPath()));
        // Expected record: client address, method, path with query, status, a number, then the
        // referer.
        assertTrue(log, log.matches("(?s).*127\\.0\\.0\\.1 GET /page\\.html\\?q=7 200 \\d+ /from\n.*"));
    }

    @Test
    public void adminCommandsOnHttpPort() throws Exception {
        // An admin request has "admin <password>" as its request line and commands after the blank
        // line; a wrong password gives this status line.
        assertEquals("0 Authentication error", get("admin bad HTTP/1.0\r\n\r\n")[0]);
        assertEquals("1 ok", get("admin pw1 HTTP/1.0\r\n\r\nconnect\r\n")[0]);
        // After "1 Starting log" the log text is split by exchange into header lines and body, so
        // both parts are searched together.
        String[] r = get("admin pw1 HTTP/1.0\r\n\r\nviewlog\r\n");
        assertEquals("1 Starting log", r[0]);
        assertTrue(r[1] + r[2], (r[1] + r[2]).contains("operational at"));
    }

    @Test
    public void dsapServiceExchangesDataAndRefusesBadLogins() throws Exception {
        // The part after "?" reaches onConnect as params, so the echo service prefixes "k:" and
        // upper-cases the result, giving "K:ABC".
        Client c = new Client("u", "p");
        c.connect("127.0.0.1", port, "echo?k");
        try {
            OutputStream out = c.getOutputStream();
            out.write("abc\n".getBytes());
            out.flush();
            assertEquals("K:ABC", line(c.getInputStream()));
        } finally {
            c.close();
        }
        // A wrong password must fail with a message containing "1003 Not authorized", and an
        // unknown service name with "1002".
        assertDsapRefused(new Client("u", "bad"), "echo", "1003 Not authorized");
        assertDsapRefused(new Client("u", "p"), "other", "1002");
    }

    /**
     * Passes only if connect throws an IOException whose message contains reason; the client is
     * closed in every case.
     */
    static void assertDsapRefused(Client c, String name, String reason) {
        try {
            c.connect("127.0.0.1", port, name);
            fail("connected to " + name);
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
        } finally {
            c.close();
        }
    }
}
