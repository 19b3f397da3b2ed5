package obvetor.tools;

import obvetor.server.utils.Parameters;

import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;

//
//  Parses the server manager's initialization file: its own port,
//  address and password, and the servers it starts
//
public class ServerManagerConfig
{
    boolean readStdin = false;
    int serverPort = -1;
    InetAddress serverHost = null;
    String pwd = null;
    Parameters cfg = new Parameters();

    static final String serverTypes[] =
    { "webServer", "ejbServer", "jmsServer", "clusterServer" };

    static final String validIniStrings[][] = {
	{ "port", "address", "password", "javaexe" },
	{ "webServer", "type", "configFile", "homeDir", "classpath",
	  "clusterFile", "logBase" },
	{ "ejbServer", "type", "configFile", "homeDir", "classpath",
	  "clusterFile", "logBase" },
	{ "jmsServer", "type", "configFile", "homeDir", "classpath",
	  "clusterFile", "logBase" },
	{ "clusterServer", "type", "configFile", "homeDir", "classpath",
	  "clusterFile", "logBase", "serverName" } };

    //
    //  The file is the one after "-c", else the one named by a system
    //  property, else servermanager.ini. Stdin is read when running as
    //  a service, whose end of input stops every server.
    //
    public ServerManagerConfig(String args[])
    {
	String iniFile = null;
	for (int i = 0; i < args.length; i++) {
	    if ((args[i].equalsIgnoreCase("-c")
		 || args[i].equalsIgnoreCase("/c")) && i + 1 < args.length)
		iniFile = args[++i];
	    else if (args[i].equalsIgnoreCase("-service")
		     || args[i].equalsIgnoreCase("/service"))
		readStdin = true;
	}

	if (iniFile != null)
	    cfg.initialize(iniFile, null, null);
	else
	    cfg.initialize(null, "obvetor.servermanager.config",
			   new String[] { "servermanager.ini" });

	if (!cfg.noConfigFile())
	    System.out.println("Server Manager initialization file: "
			       + (new File(cfg.getFileName())).getAbsolutePath());
    }

    //
    //  Validate the names in the initialization file
    //
    public boolean validateIniFile(PrintStream pw)
    {
	if (cfg.noConfigFile()) {
	    pw.println("Server Manager initialization file not found");
	    return false;
	}
	return cfg.validate(validIniStrings, pw);
    }

    //
    //  Validate the manager's own port, address and password
    //
    public boolean validate()
    {
	serverPort = cfg.lookupInt("port", -1);
	if (serverPort <= 0) {
	    System.err.println("port: must be a port number");
	    return false;
	}
	String addr = cfg.lookup("address");
	if (addr != null && !addr.equals("")) {
	    try {
		serverHost = InetAddress.getByName(addr);
	    }
	    catch (Exception e) {
		System.err.println("Unknown address \"" + addr + "\"");
		return false;
	    }
	}
	pwd = cfg.lookup("password");
	return true;
    }

    public static String[] getServerTypes()
    { return serverTypes; }

    //
    //  The names of the servers of a type, or null
    //
    public String[] getServers(String type)
    { return cfg.lookupAll(type + ".name"); }

    String lookup(String type, String server, String key)
    { return cfg.lookup(type + "." + server + "." + key); }

    //
    //  A file named relative to the server's home directory
    //
    String lookupFile(String type, String server, String key)
    {
	String s = lookup(type, server, key);
	if (s == null || s.equals(""))
	    return s;
	File f = new File(s);
	String home = getHomeDir(type, server);
	if (!f.isAbsolute() && home != null)
	    f = new File(home, s);
	return f.getAbsolutePath();
    }

    public String getConfigFile(String type, String server)
    { return lookupFile(type, server, "configFile"); }

    public String getClusterFile(String type, String server)
    { return lookupFile(type, server, "clusterFile"); }

    public String getHomeDir(String type, String server)
    { return lookup(type, server, "homeDir"); }

    public String getLogBase(String type, String server)
    { return lookup(type, server, "logBase"); }

    public String getClasspath(String type, String server)
    {
	String s = lookup(type, server, "classpath");
	return s != null ? s : System.getProperty("java.class.path");
    }

    public String getJavaexe()
    {
	String s = cfg.lookup("javaexe");
	return s != null ? s : "java";
    }

    //
    //  The name of a backup server in its cluster file
    //
    public String getClusterServerName(String server)
    {
	String s = lookup("clusterServer", server, "serverName");
	return s != null ? s : server;
    }
}
