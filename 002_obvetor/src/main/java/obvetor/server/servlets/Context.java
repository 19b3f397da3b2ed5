package obvetor.server.servlets;

import obvetor.server.common.FileHandler;
import obvetor.server.common.NotFoundHandler;
import obvetor.server.utils.Dispatcher;
import obvetor.server.utils.EmptyEnumeration;
import obvetor.server.utils.Parameters;
import obvetor.server.utils.ServerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

/**
 * One web application: its folder, its servlets (matched by URL pattern), its attributes and
 * init parameters. The "default" application answers "/"; application N of the ini answers
 * under "/N/".
 */
public class Context implements ServletContext {

    static Hashtable contexts = new Hashtable();   // lower-case name -> Context
    static Context defaultContext = null;
    static File classDir = null;                   // the class folder ClassPathTokens starts with
    static final int CACHE_LIMIT = 16384;          // files up to this size are kept in memory

    /** Decodes the base64 of an Authorization header, for HttpStream. */
    public static final AuthDecoder authDecoder = new AuthDecoder();

    String name;
    String contextPath;
    File dir;
    ConfigMatch match = new ConfigMatch();
    Hashtable servletsByName = new Hashtable();
    Hashtable attributes = new Hashtable();
    Hashtable initParameters = new Hashtable();
    Hashtable cache = new Hashtable();             // path -> {Long lastModified, byte[] data}
    Config jspConfig = null;
    int sessionTimeout;
    ContextLoader loader = new ContextLoader(Context.class.getClassLoader());

    /** The base64 decoder behind authDecoder. */
    public static class AuthDecoder {
        public byte[] decodeBuffer(String s) {
            return Base64.getMimeDecoder().decode(s);
        }
    }

    Context(String name, File dir, int sessionTimeout) {
        this.name = name;
        this.dir = dir;
        this.sessionTimeout = sessionTimeout;
        contextPath = name.equalsIgnoreCase("default") ? "" : "/" + name;
    }

    /**
     * Builds the applications of the configuration: "default" (application.default.dir, else
     * public_html) and each application.name with its application.N.dir. Sessions time out after
     * session.timeout seconds (30 minutes when it is not set).
     */
    public static void initContexts(ServerConfig config) {
        Parameters params = config.getParameters();
        int timeout = params.lookupInt("session.timeout", 1800);
        contexts.clear();
        String dirName = params.lookup("application.default.dir");
        defaultContext = new Context("default", new File(dirName == null ? "public_html" : dirName), timeout);
        contexts.put("default", defaultContext);
        String[] names = params.getParameters("application.name");
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase("default")) continue;
            dirName = params.lookup("application." + names[i] + ".dir");
            if (dirName == null) {
                configError("Configuration Error: application." + names[i] + ".dir is not set");
                continue;
            }
            contexts.put(names[i].toLowerCase(), new Context(names[i], new File(dirName), timeout));
        }
        // application.N.param.x becomes init parameter x of application N
        Enumeration e = params.getProps().keys();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            int p = key.toLowerCase().indexOf(".param.");
            if (!key.toLowerCase().startsWith("application.") || p < 0) continue;
            Context ctx = lookupContextByName(key.substring(12, p));
            if (ctx != null) ctx.initParameters.put(key.substring(p + 7), params.lookup(key));
        }
    }

    public static Context lookupContextByName(String name) {
        return (Context)contexts.get(name.toLowerCase());
    }

    static void configError(String msg) {
        System.err.println(msg);
    }

    /**
     * Chooses the target of a request: the application from the first path segment, then a
     * servlet by its URL pattern, else the file. The request gets its application, URI, query
     * and paths. uri is the request line's URI, query included.
     */
    public static Dispatcher getDispatcher(String uri, Request request, String host) {
        String query = null;
        int q = uri.indexOf('?');
        if (q != -1) {
            query = uri.substring(q + 1);
            uri = uri.substring(0, q);
        }
        StringBuffer sb = new StringBuffer();
        decodeUri(sb, uri, uri.length());
        String path = sb.toString();
        Context ctx = defaultContext;
        int slash = path.indexOf('/', 1);
        if (slash > 1) {
            Context c = lookupContextByName(path.substring(1, slash));
            if (c != null && c != defaultContext) {
                ctx = c;
                path = path.substring(slash);
            }
        }
        request.setTarget(ctx, uri, query);
        return ctx.findTarget(path, query, request);
    }

    /**
     * The target of a path inside this application. With a request, its servlet path, path info
     * and servlet name are set, and a folder asked for without its trailing slash is sent there.
     */
    Dispatcher findTarget(String path, String query, Request request) {
        Config cfg = (Config)match.match(path);
        String lower = path.toLowerCase();
        if (cfg == null && lower.endsWith(".jsp")) cfg = jspConfig;
        if (cfg != null) {
            String servletPath = path;
            String pathInfo = null;
            String prefix = match.pathPrefix(path);
            if (prefix != null) {
                servletPath = path.substring(0, prefix.length() - 1);
                pathInfo = path.substring(prefix.length() - 1);
            }
            if (request != null) {
                request.setServletPaths(servletPath, pathInfo);
                request.servletName = cfg.servletName;
            }
            return new ServletHandler(cfg, servletPath, pathInfo, query);
        }
        if (request != null) request.setServletPaths(path, null);
        File f = getFile(path);
        if (!lower.endsWith(".jsp") && path.indexOf("/..") < 0) {
            if (f.isDirectory()) {
                if (!path.endsWith("/")) {
                    if (request == null) return notFound(path);
                    request.setUtilType(1);
                    return UtilServlet.getInstance();
                }
                path = path + "index.html";
            }
            if (fileExistsReadable(path)) {
                FileHandler fh = new FileHandler();
                fh.setFile(this, path);
                return fh;
            }
        }
        return notFound(path);
    }

    static Dispatcher notFound(String path) {
        NotFoundHandler nf = new NotFoundHandler();
        nf.setUri(path);
        return nf;
    }

    /** Appends s up to len to sb, with %xx (UTF-8) and '+' decoded. */
    public static void decodeUri(StringBuffer sb, String s, int len) {
        byte[] b = new byte[len];
        int n = 0;
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            int hi, lo;
            if (c == '%' && i + 2 < len && (hi = Character.digit(s.charAt(i + 1), 16)) >= 0
                    && (lo = Character.digit(s.charAt(i + 2), 16)) >= 0) {
                b[n++] = (byte)(hi * 16 + lo);
                i += 2;
                continue;
            }
            if (n > 0) {
                sb.append(new String(b, 0, n, StandardCharsets.UTF_8));
                n = 0;
            }
            sb.append(c == '+' ? ' ' : c);
        }
        if (n > 0) sb.append(new String(b, 0, n, StandardCharsets.UTF_8));
    }

    /** The handler of an exception from a request's dispatch or servlet: the built-in error page. */
    public Dispatcher getExceptionHandler(Request request, Throwable t) {
        request.setUtilType(request.getServletName() == null ? 5 : 6);
        return UtilServlet.getInstance();
    }

    void addConfig(String url, Config cfg, String servletName) {
        match.addMatch(url, cfg);
        servletsByName.put(servletName, cfg);
    }

    void setJspConfig(Config cfg) {
        jspConfig = cfg;
    }

    public Class loadClass(String className) throws ClassNotFoundException {
        return loader.loadClass(className);
    }

    File getFile(String path) {
        return new File(dir, path.replace('/', File.separatorChar));
    }

    // File helpers of FileHandler; path is inside this application, starting with '/'

    public boolean fileExistsReadable(String path) {
        File f = getFile(path);
        return f.isFile() && f.canRead();
    }

    public int getFileLength(String path) {
        return (int)getFile(path).length();
    }

    /** In whole seconds, as an HTTP date carries it. */
    public long getLastModified(String path) {
        return getFile(path).lastModified() / 1000 * 1000;
    }

    public InputStream getFileInputStream(String path) throws IOException {
        return new FileInputStream(getFile(path));
    }

    /** The bytes of a small file, read again when the file has changed; null for a large one. */
    public byte[] getCachedData(String path) {
        File f = getFile(path);
        if (f.length() > CACHE_LIMIT) return null;
        Long mod = Long.valueOf(f.lastModified());
        Object[] entry = (Object[])cache.get(path);
        if (entry != null && entry[0].equals(mod)) return (byte[])entry[1];
        try {
            byte[] data = Files.readAllBytes(f.toPath());
            cache.put(path, new Object[] { mod, data });
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    // ServletContext

    public String getContextPath() {
        return contextPath;
    }

    public ServletContext getContext(String uripath) {
        int slash = uripath.indexOf('/', 1);
        Context c = slash > 1 ? lookupContextByName(uripath.substring(1, slash)) : null;
        return c != null ? c : defaultContext;
    }

    public int getMajorVersion() {
        return 2;
    }

    public int getMinorVersion() {
        return 2;
    }

    public String getMimeType(String file) {
        int dot = file.lastIndexOf('.');
        return dot < 0 ? null : ServerConfig.getInstance().getMimeType(file.substring(dot + 1));
    }

    public Set getResourcePaths(String path) {
        File[] files = getFile(path).listFiles();
        if (files == null) return null;
        if (!path.endsWith("/")) path = path + "/";
        Set set = new HashSet();
        for (int i = 0; i < files.length; i++)
            set.add(path + files[i].getName() + (files[i].isDirectory() ? "/" : ""));
        return set;
    }

    public URL getResource(String path) throws MalformedURLException {
        File f = getFile(path);
        return f.exists() ? f.toURI().toURL() : null;
    }

    public InputStream getResourceAsStream(String path) {
        try {
            return getFileInputStream(path);
        } catch (IOException e) {
            return null;
        }
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        String query = null;
        int q = path.indexOf('?');
        if (q != -1) {
            query = path.substring(q + 1);
            path = path.substring(0, q);
        }
        return findTarget(path, query, null);
    }

    public RequestDispatcher getNamedDispatcher(String servletName) {
        Config cfg = (Config)servletsByName.get(servletName);
        return cfg == null ? null : new ServletHandler(cfg, null, null, null);
    }

    public Servlet getServlet(String name) {
        return null;
    }

    public Enumeration getServlets() {
        return EmptyEnumeration.getInstance();
    }

    public Enumeration getServletNames() {
        return EmptyEnumeration.getInstance();
    }

    public void log(String msg) {
        System.out.println(msg);
    }

    public void log(Exception exception, String msg) {
        log(msg, exception);
    }

    public void log(String message, Throwable throwable) {
        System.out.println(message);
        throwable.printStackTrace(System.out);
    }

    public String getRealPath(String path) {
        return getFile(path).getAbsolutePath();
    }

    public String getServerInfo() {
        return "obvetor/1.2";
    }

    public String getInitParameter(String name) {
        return (String)initParameters.get(name);
    }

    public Enumeration getInitParameterNames() {
        return initParameters.keys();
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Enumeration getAttributeNames() {
        return attributes.keys();
    }

    public void setAttribute(String name, Object object) {
        if (object == null) attributes.remove(name);
        else attributes.put(name, object);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public String getServletContextName() {
        return name;
    }
}
