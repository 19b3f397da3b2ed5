/*
 * Builds a web application "shop" in a temporary folder before the tests. HelloServlet is compiled
 * into WEB-INF/classes, and MarkFilter is compiled and packed into a jar in WEB-INF/lib. A second
 * application "bad" has a truncated web.xml, and a plain page sits in public_html. ServerMain then
 * starts in a child JVM with both applications listed in web.ini. The servlet and filters record
 * init order, filter count and filter order in context and request attributes, and the servlet
 * prints them, so one response shows how the container set the application up. Each test sends
 * HTTP/1.0 GETs and reads until the connection closes.
 */
package obvetor.server.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import obvetor.testutil.ChildProcess;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Applications from WEB-INF/web.xml through a server in a child JVM: a servlet in WEB-INF/classes,
 * filters from a jar in WEB-INF/lib, load-on-startup, the welcome file, a malformed web.xml.
 */
public class WebAppTest {

    static ChildProcess server;
    static int port;
    static File dir;

    /**
     * Three servlet names use this class, so each init appends its own name to the comma-separated
     * "started" attribute. "self" ends up holding the instance initialized last, which the JSP
     * test checks by type.
     */
    static final String SERVLET = "package webtest;\n"
            + "public class HelloServlet extends javax.servlet.http.HttpServlet {\n"
            + "  public void init() {\n"
            + "    Object o = getServletContext().getAttribute(\"started\");\n"
            + "    getServletContext().setAttribute(\"started\", (o == null ? \"\" : o + \",\") + getServletName());\n"
            + "    getServletContext().setAttribute(\"self\", this);\n"
            + "  }\n"
            + "  protected void doGet(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp) throws java.io.IOException {\n"
            + "    javax.servlet.ServletContext c = getServletContext();\n"
            + "    resp.getWriter().print(\"ctx=\" + c.getInitParameter(\"shop\") + \" init=\" + getInitParameter(\"greeting\")\n"
            + "        + \" path=\" + req.getContextPath() + req.getServletPath() + \" chain=\" + req.getAttribute(\"chain\")\n"
            + "        + \" started=\" + c.getAttribute(\"started\") + \" filters=\" + c.getAttribute(\"filters\"));\n"
            + "  }\n"
            + "}\n";

    /** Marks the request and the response; "wrap" also upper-cases the output inside <...> */
    static final String FILTER = "package webtest;\n"
            + "import java.io.*;\nimport javax.servlet.*;\nimport javax.servlet.http.*;\n"
            + "public class MarkFilter implements Filter {\n"
            + "  String mark;\n"
            + "  public void init(FilterConfig c) {\n"
            + "    mark = c.getInitParameter(\"mark\");\n"
            + "    Integer n = (Integer)c.getServletContext().getAttribute(\"filters\");\n"
            + "    c.getServletContext().setAttribute(\"filters\", n == null ? 1 : n + 1);\n"
            + "  }\n"
            + "  public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {\n"
            + "    Object o = req.getAttribute(\"chain\");\n"
            + "    req.setAttribute(\"chain\", (o == null ? \"\" : o + \",\") + mark);\n"
            + "    ((HttpServletResponse)resp).addHeader(\"X-Mark\", mark);\n"
            + "    if (!mark.equals(\"wrap\")) { chain.doFilter(req, resp); return; }\n"
            + "    final CharArrayWriter buf = new CharArrayWriter();\n"
            + "    chain.doFilter(req, new HttpServletResponseWrapper((HttpServletResponse)resp) {\n"
            + "      public PrintWriter getWriter() { return new PrintWriter(buf); }\n"
            + "    });\n"
            + "    resp.getWriter().print(\"<\" + buf.toString().toUpperCase() + \">\");\n"
            + "  }\n"
            + "  public void destroy() {}\n"
            + "}\n";

    static final String WEB_XML = "<?xml version=\"1.0\"?>\n"
            + "<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" \"http://java.sun.com/dtd/web-app_2_3.dtd\">\n"
            + "<web-app>\n"
            + "<context-param><param-name>shop</param-name><param-value>open</param-value></context-param>\n"
            + filter("inner") + filter("outer") + filter("wrap")
            + "<filter-mapping><filter-name>outer</filter-name><url-pattern>/*</url-pattern></filter-mapping>\n"
            + "<filter-mapping><filter-name>wrap</filter-name><servlet-name>hello</servlet-name></filter-mapping>\n"
            + "<filter-mapping><filter-name>wrap</filter-name><url-pattern>/elsewhere/*</url-pattern></filter-mapping>\n"
            + "<filter-mapping><filter-name>inner</filter-name><url-pattern>/hello/*</url-pattern></filter-mapping>\n"
            + "<servlet><servlet-name>hello</servlet-name><servlet-class>webtest.HelloServlet</servlet-class>\n"
            + "  <init-param><param-name>greeting</param-name><param-value>hi</param-value></init-param></servlet>\n"
            + "<servlet><servlet-name>first</servlet-name><servlet-class>webtest.HelloServlet</servlet-class>"
            + "<load-on-startup>2</load-on-startup></servlet>\n"
            + "<servlet><servlet-name>second</servlet-name><servlet-class>webtest.HelloServlet</servlet-class>"
            + "<load-on-startup>1</load-on-startup></servlet>\n"
            + "<servlet-mapping><servlet-name>hello</servlet-name><url-pattern>/hello/*</url-pattern></servlet-mapping>\n"
            + "<session-config><session-timeout>5</session-timeout></session-config>\n"
            + "<mime-mapping><extension>html</extension><mime-type>text/x-shop</mime-type></mime-mapping>\n"
            + "<welcome-file-list><welcome-file>missing.html</welcome-file><welcome-file>welcome.html</welcome-file></welcome-file-list>\n"
            + "<security-constraint><web-resource-collection><web-resource-name>r</web-resource-name>"
            + "<url-pattern>/secret/*</url-pattern></web-resource-collection></security-constraint>\n"
            + "<login-config><auth-method>BASIC</auth-method></login-config>\n"
            + "</web-app>\n";

    /**
     * The filter's name and its "mark" init parameter are the same string.
     */
    static String filter(String mark) {
        return "<filter><filter-name>" + mark + "</filter-name><filter-class>webtest.MarkFilter</filter-class>"
                + "<init-param><param-name>mark</param-name><param-value>" + mark + "</param-value></init-param></filter>\n";
    }

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("webapps").toFile();
        File shop = new File(dir, "shop");
        File classes = new File(shop, "WEB-INF/classes");
        File lib = new File(shop, "WEB-INF/lib");
        File build = new File(dir, "build");
        classes.mkdirs();
        lib.mkdirs();
        build.mkdirs();
        write(new File(shop, "WEB-INF/web.xml"), WEB_XML);
        write(new File(shop, "welcome.html"), "welcome page\n");
        // The JSP prints true only if webtest.HelloServlet, resolved from the page, is the same
        // class as the stored servlet instance, so the page must share the application's class
        // loader.
        write(new File(shop, "cast.jsp"), "<%= application.getAttribute(\"self\") instanceof webtest.HelloServlet %>");
        compile(write(new File(dir, "HelloServlet.java"), SERVLET), classes);
        // The filter goes to a separate build folder, not WEB-INF/classes, so the server can only
        // find it in the jar.
        compile(write(new File(dir, "MarkFilter.java"), FILTER), build);
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, "filters.jar")))) {
            // Every class file under build/webtest goes into the jar, including the one javac
            // emits for the anonymous response wrapper inside MarkFilter.
            for (File f : new File(build, "webtest").listFiles()) {
                jar.putNextEntry(new ZipEntry("webtest/" + f.getName()));
                jar.write(Files.readAllBytes(f.toPath()));
            }
        }
        // The web.xml stops inside an open servlet element, so it cannot be parsed. page.html
        // exists, so a 404 for it shows the application is not served, not that the file is
        // missing.
        write(new File(dir, "bad/WEB-INF/web.xml"), "<web-app><servlet><servlet-name>x</servlet-name>\n");
        write(new File(dir, "bad/page.html"), "bad page\n");
        write(new File(dir, "public_html/plain.html"), "plain page\n");
        port = ChildProcess.freePort();
        // application.name repeats once per application, each with an absolute dir.
        write(new File(dir, "web.ini"), "server.port: " + port + "\nserver.address: 127.0.0.1\nprintAllAccess: false\n"
                + "application.name: shop\napplication.shop.dir: " + shop + "\n"
                + "application.name: bad\napplication.bad.dir: " + new File(dir, "bad") + "\n");
        server = new ChildProcess(dir, "obvetor.server.ServerMain", "-c", "web.ini");
        assertTrue(server.output(), server.waitFor("operational at", 30000));
    }

    @AfterClass
    public static void stop() {
        if (server != null) server.stop();
        ChildProcess.delete(dir);
    }

    static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    static void compile(File source, File out) {
        // The test classpath lets the sources compile against the servlet API; null streams use
        // the standard ones, and 0 means success.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
                "-d", out.getPath(), source.getPath());
        assertEquals(0, rc);
    }

    /** One HTTP/1.0 GET; the whole answer, headers and body */
    static String get(String uri) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            OutputStream out = s.getOutputStream();
            out.write(("GET " + uri + " HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n").getBytes());
            InputStream in = s.getInputStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            return b.toString();
        }
    }

    @Test
    public void servletWithParametersBehindFilters() throws Exception {
        // each matching URL-pattern filter (/* and /hello/*) in mapping order, then the one mapped
        // to the servlet's name, which wraps the output; "second" and "first" were started with
        // the server by load-on-startup
        String expect = "<CTX=OPEN INIT=HI PATH=/SHOP/HELLO CHAIN=OUTER,INNER,WRAP STARTED=SECOND,FIRST,HELLO FILTERS=3>";
        // The second pass must give the same text, so init ran only once per servlet and filter.
        // PATH is the context path plus the servlet path, without the path info "/x"; the whole
        // text is upper-case because wrap rewrote it.
        for (int i = 0; i < 2; i++) {
            String r = get("/shop/hello/x");
            assertTrue(r, r.startsWith("HTTP/1.1 200") && r.endsWith(expect));
            // Both headers are set before the chain continues, so they reach the response even
            // though wrap replaces the writer.
            assertTrue(r, r.contains("X-Mark: outer") && r.contains("X-Mark: wrap"));
        }
        // a page of the application sees the classes its servlets were loaded with
        String r = get("/shop/cast.jsp");
        assertTrue(r, r.endsWith("true"));
    }

    @Test
    public void welcomeFileThroughFilters() throws Exception {
        String r = get("/shop/");
        assertTrue(r, r.startsWith("HTTP/1.1 200") && r.endsWith("welcome page\n"));
        assertTrue(r, r.contains("X-Mark: outer") && !r.contains("X-Mark: inner") && !r.contains("X-Mark: wrap") && r.toLowerCase().contains("content-type: text/x-shop"));
        r = get("/shop");
        // Without the trailing slash the server answers 302 with a header value ending in
        // "/shop/".
        assertTrue(r, r.startsWith("HTTP/1.1 302") && r.contains("/shop/\r\n"));
    }

    @Test
    public void malformedWebXmlIsReportedAndNotServed() throws Exception {
        // The startup output reports the bad application, yet the server still became operational.
        assertTrue(server.output().contains("application bad is not served"));
        assertTrue(get("/bad/page.html").startsWith("HTTP/1.1 404"));
        String r = get("/plain.html");
        // Files outside the applications keep the default text/html, not shop's mime mapping.
        assertTrue(r, r.endsWith("plain page\n") && r.toLowerCase().contains("content-type: text/html"));
    }
}
