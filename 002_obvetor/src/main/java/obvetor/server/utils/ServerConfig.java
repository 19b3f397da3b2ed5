package obvetor.server.utils;

import obvetor.dsap.Server;
import obvetor.jdbc.DataSourceMapper;

import java.io.File;
import java.io.PrintStream;
import java.util.Hashtable;

/**
 * The web server's configuration: the ini file named by the last "-c" argument (default web.ini),
 * its key check, the MIME types, the data sources and the DSAP services it names.
 */
public class ServerConfig {

    static ServerConfig instance = null;

    Parameters parameters = new Parameters();
    boolean load;
    Hashtable dataSources = new Hashtable();
    Hashtable dsapServers = new Hashtable();

    /** Allowed keys: server-wide names, then the {section, subkey...} rows of named entries. */
    static final String[][] validIniStrings = {
        {"server.port", "server.address", "admin.port", "admin.password", "printAllAccess",
         "access.logDir", "session.timeout", "mime.*"},
        {"application", "dir", "jarFile", "jspDir", "authType", "authRealm", "authLoginForm",
         "authErrorPage", "param.*"},
        {"servlet", "className", "classFile", "url", "application", "jspFile", "param.*"},
        {"virtualHost", "addr", "accessLogDir"},
        {"role", "application", "url"},
        {"dataSource", "jndiName", "driverClass", "url", "providerClass", "odbc", "username",
         "password", "param.*"},
        {"dsap", "className"},
    };

    static final String[][] defaultMimeTypes = {
        {"html", "text/html"}, {"htm", "text/html"}, {"txt", "text/plain"},
        {"css", "text/css"}, {"js", "application/x-javascript"}, {"xml", "text/xml"},
        {"gif", "image/gif"}, {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"},
        {"png", "image/png"}, {"ico", "image/x-icon"}, {"pdf", "application/pdf"},
        {"zip", "application/zip"}, {"jar", "application/java-archive"},
        {"class", "application/octet-stream"}, {"wav", "audio/x-wav"},
    };

    /** The server's configuration, read from the default file when none was made yet */
    public static ServerConfig getInstance() {
        if (instance == null) new ServerConfig((String[])null);
        return instance;
    }

    public static Parameters getServerParameters() {
        return getInstance().getParameters();
    }

    public ServerConfig(String[] args) {
        this(null, args, DefaultConnect.defaultLoad);
    }

    public ServerConfig(String iniFile) {
        this(iniFile, null, DefaultConnect.defaultLoad);
    }

    /**
     * @param iniFile the file to read, or null for the last "-c" (or "/c") of args, else web.ini
     * @param args command line; a leading "JMS port" pair sets server.port
     * @param load true for the configuration that the server runs with: it becomes the instance
     *        and validate() makes its data sources
     */
    public ServerConfig(String iniFile, String[] args, boolean load) {
        this.load = load;
        if (instance == null || load) instance = this;
        String jmsPort = null;
        String cfile = null;
        if (args != null) {
            if (args.length >= 2 && args[0].equals("JMS")) jmsPort = args[1];
            // the last one wins: JmsMain adds its own after the user's arguments
            for (int i = 0; i < args.length - 1; i++) {
                if (args[i].equalsIgnoreCase("-c") || args[i].equalsIgnoreCase("/c"))
                    cfile = args[i + 1];
            }
        }
        if (iniFile == null) iniFile = cfile;
        if (iniFile != null)
            parameters.initialize(iniFile, null, null);
        else
            parameters.initialize(null, "obvetor.server.config", new String[] {"web.ini"});
        if (jmsPort != null) parameters.getProps().set("server.port", jmsPort);
        if (load && !parameters.noConfigFile())
            System.out.println("Configuration file: " + new File(parameters.getFileName()).getAbsolutePath());
    }

    public Parameters getParameters() {
        return parameters;
    }

    /** Reports unknown keys; a missing file is allowed (the defaults are used) */
    public boolean validateIniFile(PrintStream errOut) {
        if (parameters.noConfigFile()) return true;
        return parameters.validate(validIniStrings, errOut);
    }

    /** Checks the values, and makes the data sources of the configuration the server runs with */
    public boolean validate() {
        boolean ok = checkInt("server.port") & checkInt("admin.port") & checkInt("session.timeout");
        if (ok && load && DataSourceMapper.mapper(parameters, dataSources, System.err, true) < 0)
            ok = false;
        return ok;
    }

    boolean checkInt(String key) {
        String s = parameters.lookup(key);
        if (s == null) return true;
        try {
            Integer.parseInt(s.trim());
            return true;
        } catch (NumberFormatException e) {
            System.err.println(key + ": \"" + s + "\" is not a number");
            return false;
        }
    }

    /** The data sources made by validate(), by JNDI name */
    public Hashtable getDataSources() {
        return dataSources;
    }

    /** The MIME type of a file extension: mime.<ext>, else the usual type, else null */
    public String getMimeType(String ext) {
        String s = parameters.lookup("mime." + ext);
        if (s != null) return s;
        for (int i = 0; i < defaultMimeTypes.length; i++)
            if (defaultMimeTypes[i][0].equalsIgnoreCase(ext)) return defaultMimeTypes[i][1];
        return null;
    }

    /**
     * The DSAP service configured under name ("dsap.name" and "dsap.NAME.className"), made on
     * first use; null when it is not configured or cannot be made.
     */
    public synchronized Server getDsapServer(String name) {
        String key = name.toLowerCase();
        Server s = (Server)dsapServers.get(key);
        if (s != null) return s;
        String[] names = parameters.getParameters("dsap.name");
        for (int i = 0; i < names.length; i++) {
            if (!names[i].equalsIgnoreCase(name)) continue;
            String cls = parameters.lookup("dsap." + names[i] + ".className");
            try {
                s = (Server)Class.forName(cls).getDeclaredConstructor().newInstance();
                dsapServers.put(key, s);
            } catch (Throwable t) {
                System.err.println("DSAP service " + name + ": cannot load class " + cls + ": " + t);
            }
            break;
        }
        return s;
    }
}
