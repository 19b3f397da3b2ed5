package obvetor.jsp;

import obvetor.jsp.tagext.BlxTaglib;
import obvetor.server.servlets.Config;
import obvetor.server.servlets.Context;
import obvetor.server.utils.Parameters;
import obvetor.server.utils.ServerConfig;
import obvetor.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.GenericServlet;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.jasper.EmbeddedServletOptions;
import org.apache.jasper.JasperException;
import org.apache.jasper.JspCompilationContext;
import org.apache.jasper.Options;
import org.apache.jasper.compiler.JspRuntimeContext;
import org.apache.jasper.servlet.JspCServletContext;

/**
 * The JSP engine, the servlet of each application's JSP config. Jasper translates a page into a
 * .java file under the application's jspDir, javax.tools compiles it there and a new class loader
 * loads it; a page whose file has changed is translated again. The taglib uri ".../blx.tld" is
 * the built-in tag library of BlxTaglib.
 */
public class JspGen extends GenericServlet
{
	static final String BLX_TLD = "/blx.tld";

	/** The precompiled page classes of ServerMain.setJspDebugClasses, by class name */
	static Hashtable debugClasses = new Hashtable();

	File appDir;
	File outDir;
	URLClassLoader appLoader;	// the application's WEB-INF classes and jars; Jasper needs a URLClassLoader
	ClassLoader parent = JspGen.class.getClassLoader();	// in a server: also the application's own loader
	JspCServletContext sctx;	// the pages' files as Jasper reads them
	Options options;
	JspRuntimeContext rctxt;
	Hashtable pages = new Hashtable();	// page path -> Page

	/** A loaded page and the time of the file it was made from */
	static class Page
	{
		Servlet servlet;
		long modified;
	} // end class

	/** Jasper's view of one page: the blx descriptor comes from BlxTaglib */
	static class Translation extends JspCompilationContext
	{
		String packageName = null;	// set: the class's package, "" for none

		Translation(String path, JspGen gen)
		{
			super(path, false, gen.options, gen.sctx, null, gen.rctxt);
		}

		public String getServletPackageName()
		{
			return packageName != null ? packageName : super.getServletPackageName();
		}

		public String[] getTldLocation(String uri) throws JasperException
		{
			if (uri.endsWith(BLX_TLD))
				return new String[] { BLX_TLD, null };
			return super.getTldLocation(uri);
		}

		public InputStream getResourceAsStream(String res)
		{
			if (res.endsWith(BLX_TLD))
				return new BlxTaglib();
			return super.getResourceAsStream(res);
		}
	} // end class

	/**
	 * Runs before the applications are made: every page extends JspBaseClass, JspFactory is the
	 * default factory, and each application serves its *.jsp through JspGen.
	 */
	public static void initEngine()
	{
		System.setProperty("org.apache.jasper.Constants.JSP_SERVLET_BASE", "obvetor.server.JspBaseClass");
		// Jasper's runtime sets its own factory when it is loaded, so it is loaded first
		try {
			Class.forName(JspRuntimeContext.class.getName());
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
		javax.servlet.jsp.JspFactory.setDefaultFactory(new JspFactory());
		Context.jspServletClass = JspGen.class.getName();
	} // end initEngine

	public JspGen()
	{
	}

	/** An engine without a server, for the packager */
	JspGen(File appDir, File outDir) throws IOException
	{
		setup(appDir, outDir);
	}

	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		final Context ctx = (Context)config.getServletContext();
		// classes the application's servlets have loaded are the same classes on its pages
		parent = new ClassLoader(parent) {
			protected Class findClass(String name) throws ClassNotFoundException
			{
				return ctx.loadClass(name);
			}
		};
		String app = config.getServletContext().getServletContextName();
		try {
			setup(new File(config.getServletContext().getRealPath("/")),
			      new File(jspDir(ServerConfig.getServerParameters(), app), app));
		} catch (IOException e) {
			throw new ServletException("JSP engine: " + e, e);
		}
	} // end init

	/** application.N.jspDir, else application.default.jspDir, else jsp_temp, as the packager reads it */
	static String jspDir(Parameters p, String app)
	{
		String dir = p.lookup("application." + app + ".jspDir");
		if (dir == null || dir.equals("")) {
			dir = p.lookup("application.default.jspDir");
			if (dir == null)
				dir = "jsp_temp";
		}
		return dir;
	} // end jspDir

	void setup(File appDir, File outDir) throws IOException
	{
		this.appDir = appDir.getAbsoluteFile();
		this.outDir = outDir.getAbsoluteFile();
		this.outDir.mkdirs();
		Vector urls = new Vector();
		File classes = new File(this.appDir, "WEB-INF/classes");
		if (classes.isDirectory())
			urls.addElement(classes.toURI().toURL());
		File[] jars = new File(this.appDir, "WEB-INF/lib").listFiles();
		for (int i = 0; jars != null && i < jars.length; i++) {
			if (jars[i].getName().toLowerCase().endsWith(".jar"))
				urls.addElement(jars[i].toURI().toURL());
		}
		appLoader = new URLClassLoader((URL[])urls.toArray(new URL[urls.size()]), parent);
		Hashtable params = new Hashtable();
		params.put("scratchdir", this.outDir.getPath());
		sctx = new JspCServletContext(new PrintWriter(System.out), this.appDir.toURI().toURL());
		options = new EmbeddedServletOptions(Config.newConfig("jsp", null, null, params, -1, null), sctx);
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(appLoader);
		try {
			rctxt = new JspRuntimeContext(sctx, options);
		} finally {
			Thread.currentThread().setContextClassLoader(old);
		}
	} // end setup

	/** Runs the page: the JSP file of a jspFile servlet, else the included or requested path */
	public void service(ServletRequest req, ServletResponse resp) throws ServletException, IOException
	{
		String path = ((Config)getServletConfig()).getServletJspFile();
		if (path == null)
			path = (String)req.getAttribute("javax.servlet.include.servlet_path");
		if (path == null)
			path = ((HttpServletRequest)req).getServletPath();
		Servlet page = getPage(path, req);
		if (page == null)
			((HttpServletResponse)resp).sendError(HttpServletResponse.SC_NOT_FOUND, path);
		else
			page.service(req, resp);
	} // end service

	/**
	 * The servlet of a page, made again when its file has changed; a precompiled class of the same
	 * name comes first. Null when there is no such page.
	 */
	synchronized Servlet getPage(String path, ServletRequest req) throws ServletException, IOException
	{
		Page page = (Page)pages.get(path);
		File file = new File(appDir, path);
		if (page != null && (page.modified == 0 || !Utils.getJspModified(req, file.getPath(), page.modified)))
			return page.servlet;
		if (page != null) {
			pages.remove(path);
			page.servlet.destroy();
		}
		Translation t = new Translation(path, this);
		Class c = (Class)debugClasses.get(t.getServletPackageName() + "." + t.getServletClassName());
		long modified = 0;
		if (c == null) {
			if (!file.isFile())
				return null;
			modified = file.lastModified();
			compile(translate(t));
			c = loadClass(t.getServletPackageName() + "." + t.getServletClassName());
		}
		Servlet servlet;
		try {
			servlet = (Servlet)c.newInstance();
		} catch (Exception e) {
			throw new ServletException("Cannot make page " + path + ": " + e, e);
		}
		servlet.init(getServletConfig());
		page = new Page();
		page.servlet = servlet;
		page.modified = modified;
		pages.put(path, page);
		return servlet;
	} // end getPage

	/** Jasper writes the page's .java file; a JasperException tells the page's errors */
	File translate(Translation t) throws JasperException, IOException
	{
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(appLoader);
		try {
			t.createCompiler().compile(false);
		} catch (JasperException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new JasperException(e);
		} finally {
			Thread.currentThread().setContextClassLoader(old);
		}
		return new File(t.getServletJavaFileName());
	} // end translate

	/** Compiles a generated file into outDir with the server's class path and the application's classes */
	void compile(File java) throws JasperException
	{
		StringBuffer cp = new StringBuffer(System.getProperty("java.class.path"));
		URL[] urls = appLoader.getURLs();
		for (int i = 0; i < urls.length; i++)
			cp.append(File.pathSeparator).append(new File(URI.create(urls[i].toString())).getPath());
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		DiagnosticCollector diags = new DiagnosticCollector();
		StandardJavaFileManager fm = javac.getStandardFileManager(diags, null, null);
		Vector args = new Vector();
		args.addElement("-nowarn");
		args.addElement("-encoding");
		args.addElement("UTF-8");
		args.addElement("-classpath");
		args.addElement(cp.append(File.pathSeparator).append(outDir.getPath()).toString());
		args.addElement("-d");
		args.addElement(outDir.getPath());
		boolean ok = javac.getTask(null, fm, diags, args, null, fm.getJavaFileObjects(new File[] { java })).call().booleanValue();
		try {
			fm.close();
		} catch (IOException e) {
		}
		if (!ok) {
			StringBuffer sb = new StringBuffer("Unable to compile " + java.getName() + ":");
			for (int i = 0; i < diags.getDiagnostics().size(); i++) {
				Diagnostic d = (Diagnostic)diags.getDiagnostics().get(i);
				if (d.getKind() == Diagnostic.Kind.ERROR)
					sb.append("\n line ").append(d.getLineNumber()).append(": ").append(d.getMessage(null));
			}
			throw new JasperException(sb.toString());
		}
	} // end compile

	Class loadClass(String name) throws ServletException
	{
		try {
			return new URLClassLoader(new URL[] { outDir.toURI().toURL() }, appLoader).loadClass(name);
		} catch (Exception e) {
			throw new ServletException("Cannot load page class " + name + ": " + e, e);
		}
	} // end loadClass

	public void destroy()
	{
		synchronized (this) {
			for (Enumeration e = pages.elements(); e.hasMoreElements(); )
				((Page)e.nextElement()).servlet.destroy();
			pages.clear();
		}
	} // end destroy

	/** JniConnect.checkFileModified: the file is newer than mod */
	public static boolean checkFileModified(Object request, String jspFile, long mod)
	{
		return new File(jspFile).lastModified() > mod;
	} // end checkFileModified

	/**
	 * JniConnect.jcomp, for the packager: translates page url of the application in appHome into
	 * the class name (no package) in dir, and returns its .java file; null after the errors are printed.
	 */
	public static File jcomp(File appHome, String url, File dir, String name, Vector opts) throws IOException
	{
		url = url.replace('\\', '/');
		JspGen gen = new JspGen(appHome, dir);
		Translation t = new Translation(url.startsWith("/") ? url : "/" + url, gen);
		t.packageName = "";
		t.setServletClassName(name);
		try {
			return gen.translate(t);
		} catch (JasperException e) {
			System.out.println(e.getMessage());
			return null;
		}
	} // end jcomp

	/** JniConnect.debugLoad: page classes (Class objects) served in place of the pages Jasper would name so */
	public static void debugLoad(Object[] jspClasses)
	{
		for (int i = 0; i < jspClasses.length; i++)
			debugClasses.put(((Class)jspClasses[i]).getName(), jspClasses[i]);
	} // end debugLoad

} // end class
