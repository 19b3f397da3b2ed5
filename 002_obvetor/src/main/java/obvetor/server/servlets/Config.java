/*
 * Holds one servlet's settings and serves them through ServletConfig. init builds one Config for
 * each "servlet.name" value. initServlet feeds every "servlet.NAME.*" property to
 * processParameter, then registers the config with its context under its url. newConfig builds one
 * from given values without registering it. setAsJspConfig installs one as a context's JSP
 * configuration.
 */
package obvetor.server.servlets;

import obvetor.server.utils.EmptyEnumeration;
import obvetor.server.utils.ServerConfig;
import obvetor.server.utils.ValueListEnumeration;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * Configuration of a single servlet, one per configured servlet.
 *
 */
public class Config implements ServletConfig {

    /**
     * Null until the first parameter arrives; both getters treat null as no parameters.
     */
    Hashtable initParameters = null;
    Context servletCtx;

    String servletName;
    String servletUrl = null;
    String classFile = null;
    String className = null;
    String jspFile = null;
    /**
     * Stays -1 unless newConfig supplies another value.
     */
    int loadOrder = -1;
    Servlet instance = null;

    void setParams(Context servletCtx, String servletName, String classname, String jspFile) {
      this.servletCtx = servletCtx;
      this.servletName = servletName;
      className = classname;
      this.jspFile = jspFile;
    }

    public String getInitParameter(String name) {
        if (initParameters == null) return null;
        return (String)initParameters.get(name);
    }

    public Enumeration getInitParameterNames() {
        // Returns an empty enumeration rather than null when nothing is set.
        if (initParameters == null) return EmptyEnumeration.getInstance();
        return initParameters.keys();
    }

    public ServletContext getServletContext() {
        return servletCtx;
    }

    public String getServletName() {
        return servletName;
    }

    void setInitParameter(String key, String value) {
        if (initParameters == null) {
            initParameters = new Hashtable();
        }
        initParameters.put(key, value);
    }

    // Process a single servlet.X=Y parameter
    void processParameter(String key, String value) {
        // servlet.NAME.classFile - points to jar/zip or to servlet class directory
        // servlet.NAME.className - full java class name
        // servlet.NAME.url - full url (or * to end) of the service
        // servlet.NAME.param.* - service initialization parameters
        if (key.equals("classFile")) {
            classFile = value;
        } else if (key.equals("url")) {
            servletUrl = value;
            // "/servlet/x" or "*.jsp" pass; a value such as "app/x" is reported but still stored.
            if (!servletUrl.startsWith("/") && !servletUrl.startsWith("*")) {
                Context.configError("Configuration Error: servlet.url value \"" + servletUrl +
                            "\" does not start with a \"/\" or a \"*\"");
            }
        } else if (key.equals("className")) {
            className = value;
        } else if (key.startsWith("param.")) {
            // Strips the 6-character "param." prefix, so "param.debug" stores "debug"; a bare
            // "param." gives an empty name and is ignored.
            key = key.substring(6);
            if (key.length() > 0) {
                if (initParameters == null) {
                    initParameters = new Hashtable();
                }
                initParameters.put(key, value);
            }
        } else if (key.equals("application")) {
            // Moves the servlet into the named context, replacing the one passed to initServlet;
            // an unknown name is reported and the current context kept.
            Context ctx = Context.lookupContextByName(value);
            if (ctx == null) {
                Context.configError("Configuration Error: Unknown application " + value + " in config servlet." + servletName + ".application");
            } else {
                servletCtx = ctx;
            }
        } else if (key.equals("jspFile")) {
            jspFile = value;
        } else  {
            // Any other key is reported as a configuration error.
            Context.configError("Configuration Error: Unknown key config.servlet." + servletName + "." + key);
        }
    }

    public void initServlet(String aServletName, Context ctx) {

        servletName = aServletName;
        servletCtx = ctx;
        // Every server property is scanned; with prefix "servlet.hello.", the key
        // "servlet.hello.url" reaches processParameter as "url".
        ValueListEnumeration values = ServerConfig.getServerParameters().getProps().keys();
        String prefix = "servlet." + servletName + ".";
        int len = prefix.length();

        while (values.hasMoreElements()) {
            String key = values.getKey();
            if (key.startsWith(prefix)) {
                processParameter(key.substring(len), values.getValue());
            }
            values.advance();
        }

        // A missing class is reported before a missing url, and only a config with both is
        // registered.
        if (classFile == null && className == null) {
            Context.configError("Configuration Error:  Servlet " + servletName + " must have either classFile or className defined.");
        } else if (servletUrl == null) {
            Context.configError("Configuration Error:  Servlet " + servletName + " must have a url specified.");
        } else {
            servletCtx.addConfig(servletUrl, this, servletName);
        }
    }


    public static void init(Context ctx) {
        // A null result means no servlets are configured, and nothing happens.
        String[] servletNames = ServerConfig.getServerParameters().lookupAll("servlet.name");
        if (servletNames != null) {
            for (int i = 0; i < servletNames.length; i++) {
                String servletName = servletNames[i];
                Config s = new Config();
                s.initServlet(servletName, ctx);
            }
        }
    }

    public static Config newConfig(String servletName, String servletClass, String jspFile,
                                   Hashtable initParams, int loadOrder, Context ctx) {
        // Stores initParams as the same Hashtable reference and leaves servletUrl null.
        Config cfg = new Config();
        cfg.servletName = servletName;
        cfg.servletUrl = null;
        cfg.className = servletClass;
        cfg.jspFile = jspFile;
        cfg.classFile = null;
        cfg.initParameters = initParams;
        cfg.servletCtx = ctx;
        cfg.loadOrder = loadOrder;
        return cfg;
    }

    // These methods are for internal use only, they are not part of the Servlet
    // specification
    public String getServletClassFile() {
        return classFile;
    }

    public String getServletClassName() {
        return className;
    }

    public String getServletJspFile() {
        return jspFile;
    }

    public void setAsJspConfig(Context servletCtx) {
        this.servletCtx = servletCtx;
        // Every config installed this way gets this fixed name.
        this.servletName = "Generated JSP Servlet";
        servletCtx.setJspConfig(this);
    }
}
