package obvetor.server.servlets;

import obvetor.server.common.FileHandler;
import obvetor.server.common.NotFoundHandler;
import obvetor.server.utils.Dispatcher;
import obvetor.server.utils.EmptyEnumeration;
import obvetor.server.utils.Parameters;
import obvetor.server.utils.ServerConfig;
import obvetor.utils.XmlElement;
import obvetor.utils.XmlParser;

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
import java.util.Vector;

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
    /** The servlet class of each application's JSP config (*.jsp requests); null: no JSP support */
    public static String jspServletClass = null;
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
    boolean served = true;                         // false when its web.xml could not be loaded
    Hashtable filters = new Hashtable();           // filter name -> Filter, from web.xml
    Vector filterMatches = new Vector();           // a ConfigMatch of one URL pattern -> Filter each, in web.xml order
    Hashtable servletFilters = new Hashtable();    // servlet name -> Vector of Filter
    Hashtable mimeTypes = new Hashtable();         // lower-case extension -> type, from web.xml
    Vector welcomeFiles = new Vector();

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
        welcomeFiles.addElement("index.html");
        if (jspServletClass != null)
            Config.newConfig(null, jspServletClass, null, null, -1, this).setAsJspConfig(this);
    }

    /**
     * Builds the applications of the configuration: "default" (application.default.dir, else
     * public_html) and each application.name with its application.N.dir. Sessions time out after
     * session.timeout seconds (30 minutes when it is not set). An application whose folder holds
     * WEB-INF/web.xml is loaded from it; when that fails it is reported and not served. Then the
     * servlets with a load-on-startup are started in its order.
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
        Vector startup = new Vector();
        for (e = contexts.elements(); e.hasMoreElements(); ) {
            Context ctx = (Context)e.nextElement();
            File webXml = new File(ctx.dir, "WEB-INF" + File.separator + "web.xml");
            if (!webXml.isFile()) continue;
            try {
                ctx.loadWebXml(webXml, startup);
            } catch (Exception ex) {
                ctx.served = false;
                configError("Configuration Error: application " + ctx.name + " is not served: " + webXml + ": " + ex.getMessage());
            }
        }
        for (int i = 0; i < startup.size(); i++) {
            Config cfg = (Config)startup.elementAt(i);
            if (!cfg.servletCtx.served) continue;
            try {
                new ServletHandler(cfg, null, null, null).getServlet();
            } catch (Exception ex) {
                configError("Servlet " + cfg.servletName + " of application " + cfg.servletCtx.name + " was not started: " + ex);
            }
        }
    }

    /**
     * Builds the applications again from the configuration, as the server's start does (for the
     * admin command refresh). The servlets and filters of the old ones are destroyed; each session
     * moves to the new application of its name, or is dropped when there is none.
     */
    public static void reloadContexts() {
        Hashtable old = (Hashtable)contexts.clone();
        initContexts(ServerConfig.getInstance());
        Config.init(defaultContext);
        for (Enumeration e = old.elements(); e.hasMoreElements(); ) {
            Context ctx = (Context)e.nextElement();
            for (Enumeration c = ctx.servletsByName.elements(); c.hasMoreElements(); )
                new ServletHandler((Config)c.nextElement(), null, null, null).discard();
            if (ctx.jspConfig != null) new ServletHandler(ctx.jspConfig, null, null, null).discard();
            for (Enumeration f = ctx.filters.elements(); f.hasMoreElements(); ) {
                javax.servlet.Filter instance = ((Filter)f.nextElement()).instance;
                if (instance != null) instance.destroy();
            }
        }
        for (Enumeration e = Session.sessions.elements(); e.hasMoreElements(); ) {
            Session s = (Session)e.nextElement();
            Context ctx = lookupContextByName(s.ctx.name);
            if (ctx == null) s.invalidate();
            else s.ctx = ctx;
        }
    }

    /**
     * Reads web.xml: context-param, servlet (servlet-class or jsp-file, init-param,
     * load-on-startup; those with one go into startup by its order), servlet-mapping, filter,
     * filter-mapping (url-pattern or servlet-name), welcome-file-list, session-config and
     * mime-mapping. The classes come from WEB-INF through a ContextLoader. Other elements, such as
     * security-constraint and login-config, are left alone.
     */
    void loadWebXml(File webXml, Vector startup) throws IOException {
        XmlParser x;
        XmlElement root;
        InputStream in = new FileInputStream(webXml);
        try {
            x = new XmlParser(in);
            root = x.parse();
        } finally {
            in.close();
        }
        if (x.errorInFile()) throw new IOException("line " + x.getErrorLine() + ": " + x.getError());
        if (root == null || root.eltype != 1 || !root.content.equalsIgnoreCase("web-app"))
            throw new IOException("the root tag must be web-app");
        loader = new ContextLoader(Context.class.getClassLoader(), webXml.getParentFile());
        // the mappings name servlets and filters, so they are read after all of those
        for (int pass = 0; pass < 2; pass++) {
            for (XmlElement el = root.sub; el != null; el = el.next) {
                if (el.eltype != 1) continue;
                String tag = el.content.toLowerCase();
                boolean mapping = tag.equals("servlet-mapping") || tag.equals("filter-mapping");
                if (mapping != (pass == 1)) continue;
                if (tag.equals("context-param")) {
                    initParameters.put(need(el, "param-name"), need(el, "param-value"));
                } else if (tag.equals("servlet")) {
                    String order = text(el, "load-on-startup");
                    String servletClass = text(el, "servlet-class");
                    String jspFile = text(el, "jsp-file");
                    // a jsp-file is served by the servlet that serves the application's *.jsp
                    if (servletClass == null && jspFile != null) servletClass = jspServletClass;
                    Config cfg = Config.newConfig(need(el, "servlet-name"), servletClass, jspFile,
                            initParams(el), order == null ? -1 : order.length() == 0 ? 0 : Integer.parseInt(order), this);
                    if (cfg.className == null && cfg.jspFile == null)
                        throw new IOException("servlet " + cfg.servletName + " has neither servlet-class nor jsp-file");
                    servletsByName.put(cfg.servletName, cfg);
                    if (cfg.loadOrder >= 0) {
                        int i = 0;
                        while (i < startup.size() && ((Config)startup.elementAt(i)).loadOrder <= cfg.loadOrder) i++;
                        startup.insertElementAt(cfg, i);
                    }
                } else if (tag.equals("filter")) {
                    String filterName = need(el, "filter-name");
                    filters.put(filterName, new Filter(this, filterName, need(el, "filter-class"), initParams(el)));
                } else if (tag.equals("welcome-file-list")) {
                    welcomeFiles.removeAllElements();
                    for (XmlElement w = el.sub; w != null; w = w.next)
                        if (w.eltype == 1 && w.content.equalsIgnoreCase("welcome-file")) welcomeFiles.addElement(text(w));
                } else if (tag.equals("session-config")) {
                    String timeout = text(el, "session-timeout");
                    if (timeout != null) sessionTimeout = Integer.parseInt(timeout) * 60;
                } else if (tag.equals("mime-mapping")) {
                    mimeTypes.put(need(el, "extension").toLowerCase(), need(el, "mime-type"));
                } else if (tag.equals("servlet-mapping")) {
                    String servletName = need(el, "servlet-name");
                    Config cfg = (Config)servletsByName.get(servletName);
                    if (cfg == null) throw new IOException("servlet-mapping names an unknown servlet " + servletName);
                    for (XmlElement u = el.sub; u != null; u = u.next)
                        if (u.eltype == 1 && u.content.equalsIgnoreCase("url-pattern")) addConfig(text(u), cfg, servletName);
                } else if (tag.equals("filter-mapping")) {
                    Filter f = (Filter)filters.get(need(el, "filter-name"));
                    if (f == null) throw new IOException("filter-mapping names an unknown filter " + text(el, "filter-name"));
                    for (XmlElement u = el.sub; u != null; u = u.next) {
                        if (u.eltype != 1) continue;
                        if (u.content.equalsIgnoreCase("url-pattern")) {
                            ConfigMatch m = new ConfigMatch();
                            m.addMatch(text(u), f);
                            filterMatches.addElement(m);
                        } else if (u.content.equalsIgnoreCase("servlet-name")) {
                            String servletName = text(u);
                            Vector v = (Vector)servletFilters.get(servletName);
                            if (v == null) servletFilters.put(servletName, v = new Vector());
                            v.addElement(f);
                        }
                    }
                }
            }
        }
    }

    /** The init-param name/value pairs inside el. */
    static Hashtable initParams(XmlElement el) throws IOException {
        Hashtable params = new Hashtable();
        for (XmlElement p = el.sub; p != null; p = p.next)
            if (p.eltype == 1 && p.content.equalsIgnoreCase("init-param")) params.put(need(p, "param-name"), need(p, "param-value"));
        return params;
    }

    /** The trimmed text inside tag c, "" when it has none. */
    static String text(XmlElement c) {
        String s = c.getIncludedContent();
        return s == null ? "" : s.trim();
    }

    /** The text of el's first child tag named tag; null without one. */
    static String text(XmlElement el, String tag) {
        for (XmlElement c = el.sub; c != null; c = c.next)
            if (c.eltype == 1 && c.content.equalsIgnoreCase(tag)) return text(c);
        return null;
    }

    /** The text of el's child tag named tag, which must be there. */
    static String need(XmlElement el, String tag) throws IOException {
        String s = text(el, tag);
        if (s == null) throw new IOException("<" + el.content + "> without <" + tag + ">");
        return s;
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
        if (slash < 0) slash = path.length();   // "/N", the root of application N without its slash
        if (slash > 1) {
            Context c = lookupContextByName(path.substring(1, slash));
            if (c != null && c != defaultContext) {
                ctx = c;
                path = path.substring(slash);
            }
        }
        request.setTarget(ctx, uri, query);
        if (!ctx.served) return notFound(path);
        Dispatcher target = ctx.findTarget(path, query, request);
        Vector filters = ctx.getFilters(path, request.servletName);
        return filters == null ? target : new FilterHandler(filters, target);
    }

    /**
     * The filters of a request, in the order they run: those of each URL pattern that matches
     * path, then those mapped to the servlet's name, each in web.xml order; null when there are none.
     */
    Vector getFilters(String path, String servletName) {
        Vector v = new Vector();
        for (int i = 0; i < filterMatches.size(); i++) {
            Object f = ((ConfigMatch)filterMatches.elementAt(i)).match(path, false);
            if (f != null) v.addElement(f);
        }
        Vector byName = servletName == null ? null : (Vector)servletFilters.get(servletName);
        if (byName != null) v.addAll(byName);
        return v.isEmpty() ? null : v;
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
                // the first welcome file that the folder holds
                for (int i = 0; i < welcomeFiles.size(); i++) {
                    String welcome = path + welcomeFiles.elementAt(i);
                    if (getFile(welcome).isFile()) return findTarget(welcome, query, request);
                }
                return notFound(path);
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
        if (dot < 0) return null;
        String type = (String)mimeTypes.get(file.substring(dot + 1).toLowerCase());
        return type != null ? type : ServerConfig.getInstance().getMimeType(file.substring(dot + 1));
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
