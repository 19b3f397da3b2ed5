package obvetor.cluster;

import obvetor.server.utils.Logger;
import obvetor.server.utils.Parameters;

import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

//
//  Parses the cluster section of the server config file
//
public class ClusterConfig
{
    static ClusterConfig instance = null;

    String webAdminAddrs[], serverNames[], ejbAdminAddrs[],
	jmsAdminAddrs[], jmsAddrs[], serverHosts[];
    int serverPorts[], adminPorts[];
    String mgrNames[], mgrHosts[];
    int mgrPorts[];
    boolean smartBalancer = true, fileBased = false;
    String sessionDir = null;
    boolean webConfigured = false;
    Parameters cfg = new Parameters();

    static final String validIniStrings[][] = {
	{ "web.admin", "ejb.admin",
	  "jms.admin", "jms.server",
	  "loadBalancer.type", "backup.type", "backup.location" },
	{ "serverManager", "host", "port", "password" },
	{ "clusterServer", "host", "port",
	  "adminPort", "adminPassword" } };


    //
    //  Gets the ClusterConfig instance, possibly creating it
    //
    public static ClusterConfig getInstance()
    {
        if (instance == null)
            new ClusterConfig();
        return instance;
    }

    //
    //  Get the file parameters for the SessionStorage server
    //
    public static Parameters getServerParameters()
    { return getInstance().getParameters(); }

    //
    //  This servers constructor
    //
    public ClusterConfig()
    { this(null, null); }

    //
    //  This servers constructor
    //
    public ClusterConfig(String args[])
    { this(null, args); }

    //
    //  This servers constructor
    //
    public ClusterConfig(String iniFile)
    { this(iniFile, null); }

    //
    //  This servers constructor
    //
    public ClusterConfig(String iniFile, String args[])
    {
        if (instance == null)
            instance = this;

        //
        //  Get cluster file name from arguments
        //
        if (iniFile == null && args != null)
	    for (int i = 0; i < args.length - 1; i++)
		if (args[i].equalsIgnoreCase("-t")
		    || args[i].equalsIgnoreCase("/t")) {
		    iniFile = args[i + 1];
		    break;
		}

	//
	//  Determine cluster config file location
	//
	if (iniFile != null)
	    cfg.initialize(iniFile, null, null);
	else
	    cfg.initialize(null, "obvetor.cluster.config",
			   new String[]
			   { "C:\\BlazixCluster.ini",
			     "/usr/blazix/Cluster.ini",
			     "cluster.ini" });

	//
	//  Report the config file we're using
	//
	if (!cfg.noConfigFile()) {
	    System.out.println
		("Cluster initialization file: "
		 + (new File(cfg.getFileName())).getAbsolutePath());
	}

	//
	//  Determine web, ejb, and jms hosts
	//
	webAdminAddrs = cfg.lookupAll("web.admin");
	ejbAdminAddrs = cfg.lookupAll("ejb.admin");
	jmsAdminAddrs = cfg.lookupAll("jms.admin");
	jmsAddrs = cfg.lookupAll("jms.server");
    }

    //
    //  Returns the index of the specified named server in the list of
    //  all servers, or -1 if the server is not defined
    //
    int serverIndex(String s)
    {
        if (serverNames == null) return -1;
        
	for (int i = 0; i < serverNames.length; i++)
	    if (s.equalsIgnoreCase(serverNames[i]))
		return i;

	return -1;
    }

    //
    //  Returns the server index of this server
    //
    public int getLocalServerIndex(String args[])
    {
	//
	//  First see if the name of the server is specified on the command line
	//
	for (int i = 0; i < args.length; ) {
	    String s = args[i++];

	    if (s.equalsIgnoreCase("-t") || s.equalsIgnoreCase("/t"))
		i++;
	    else if (s.equalsIgnoreCase("-c") || s.equalsIgnoreCase("/c"))
		i++;
	    else
		return serverIndex(s);
	}

	//
	//  Not specified on command line, use IP address to find it
	//
	if (serverHosts == null) return -1;
	try
	{
	    InetAddress ia = InetAddress.getLocalHost();
	    InetAddress addrs[] = InetAddress.getAllByName(ia.getHostName());

	    for (int i = 0; i < serverHosts.length; i++) {
		InetAddress saddr = InetAddress.getByName(serverHosts[i]);
		for (int j = 0; j < addrs.length; j++)
		    if (addrs[j].equals(saddr))
			return i;
	    }

	    return -1;
	}
	catch (Exception e)
	{ e.printStackTrace(); }

	Logger.flushLogger();
	System.exit(1);

	return -1;
    }

    //
    //  Returns the host name and port of the specified server, if any
    //
    public String getServer(int serverIndex)
    {
	if (serverIndex >= 0 && serverHosts != null
	    && serverIndex < serverHosts.length)
	    return serverHosts[serverIndex] + ":" + serverPorts[serverIndex];
	return null;
    }
    
    //
    //  Returns the host name of the specified server, if any
    //
    public String getHost(int serverIndex)
    {
	if (serverIndex >= 0 && serverHosts != null
	    && serverIndex < serverHosts.length)
	    return serverHosts[serverIndex];
	return null;
    }

    //
    //  Returns the port of the specified server, if any
    //
    public int getPort(int serverIndex)
    {
	if (serverIndex >= 0 && serverHosts != null
	    && serverIndex < serverHosts.length)
	    return serverPorts[serverIndex];
	return -1;
    }

    //
    //  Returns the admin password of the specified server, if any
    //
    public String getAdminPassword(int serverIndex)
    {
        if (serverIndex >= 0 && serverHosts != null
	    && serverIndex < serverHosts.length) {
	    return cfg.lookup("clusterServer." + serverNames[serverIndex]
			      + ".adminPassword");
        }

	return null;
    }
    
    //
    //  Returns the admin port of the specified server, if any
    //
    public int getAdminPort(int serverIndex)
    {
	if (serverIndex >= 0 && serverHosts != null
	    && serverIndex < serverHosts.length) {
	    return cfg.lookupInt("clusterServer." + serverNames[serverIndex]
				 + ".adminPort", -1);
	}

	return -1;
    }

    //
    //  Get web admin hosts
    //
    public String[] getWebAdminAddrs()
    { return webAdminAddrs; }

    //
    //  Get EJB admin hosts
    //
    public String[] getEjbAdminAddrs()
    { return ejbAdminAddrs; }

    //
    //  Get JMS admin hosts
    //
    public String[] getJmsAdminAddrs()
    { return jmsAdminAddrs; }

    //
    //  Get JMS server hosts
    //
    public String[] getJmsAddrs()
    { return jmsAddrs; }

    //
    //  Get the cluster server hosts
    //
    public String[] getServerHosts()
    { return serverHosts; }

    //
    //  Get the cluster server ports
    //
    public int[] getServerPorts()
    { return serverPorts; }
    
    //
    //  Get the cluster server admin ports
    //
    public int[] getServerAdminPorts()
    { return adminPorts; }

    //
    //  Get the cluster server names
    //
    public String[] getServerNames()
    { return serverNames; }

    //
    //  Returns the number of Server Managers
    //
    public int getNumServerManagers()
    {
        if (mgrNames == null) return 0;
        else                  return mgrNames.length;
    }

    //
    //  Get the named Server Managers
    //
    public String[] getServerManagerNames()
    { return mgrNames; }

    //
    //  Get the Server Manager hosts
    //
    public String[] getServerManagerHosts()
    { return mgrHosts; }

    //
    //  Get the Server Manager ports
    //
    public int[] getServerManagerPorts()
    { return mgrPorts; }

    //
    //  Get the parsed parameters
    //
    public Parameters getParameters()
    { return cfg; }

    //
    //  Returns TRUE if the cluster is using a Smart load balancer
    //
    public boolean hasSmartBalancer()
    { return smartBalancer; }

    //
    //  Returns true if live session cluster manager
    //
    public boolean getLiveSessionManager() { return !fileBased; }

    //
    //  Get the directory where session data is stored
    //
    public String getSessionDir() { return sessionDir; }

    //
    //  Returns true once the clustered section has been parsed
    //
    public boolean isWebConfigured() { return webConfigured; }

    //
    //  Validate the cluster initialization file
    //
    public boolean validateIniFile(PrintStream pw)
    { return validateIniFile(pw, true, false); }

    //
    //  Validate the cluster initialization file
    //
    public boolean validateIniFile(PrintStream pw, boolean clustered,
				  boolean managed)
    {
        //
        //  Validate the format of the file
        //
	if (cfg.noConfigFile()) {
	    pw.println("Cluster initialization file not found");
	    return false;
	}
	else if (!cfg.validate(validIniStrings, pw))
	    return false;
        
        //
        //  Parse the "clustered" section
        //
	if (clustered) {
	    //
	    //  Parse session section
	    //
	    String type = cfg.lookup("backup.type");
	    if (type == null || type.equals(""))
                return !managed || validateIniFile(pw, false, true);

	    if (type.equalsIgnoreCase("file"))
		fileBased = true;
	    else if (type.equalsIgnoreCase("server"))
		fileBased = false;
	    else {
		pw.println("Cluster file has backup.type=" + type
			   + ", must be \"file\" or \"server\"");
		return false;
	    }

	    if (fileBased) {
		sessionDir = cfg.lookup("backup.location");
		if (sessionDir == null || sessionDir.equals("")) {
		    pw.println("Cluster initialization file must specify"
			       + " backup.location directory for file-based backup");
		    return false;
		}
	    }

	    //
	    //  Session is live, parse clusterServer section
	    //
	    if (!fileBased) {
                type = cfg.lookup("loadBalancer.type");

		if (type == null || type.equals("")) {
		    pw.println("Cluster initialization file must specify"
			       + " loadBalancer.type for server-based backup");
		    return false;
                }

		if (type.equalsIgnoreCase("smart"))
		    smartBalancer = true;
		else if (type.equalsIgnoreCase("random")
			 || type.equalsIgnoreCase("dumb"))
		    smartBalancer = false;
		else {
		    pw.println("Cluster file has loadBalancer.type=" + type
			       + ", must be \"smart\" or \"random\"");
		    return false;
		}

		serverNames = cfg.lookupAll("clusterServer.name");
                if (serverNames == null || serverNames.length == 0) {
                    serverPorts = null;
                    serverHosts = null;
                    adminPorts = null;
                }
                else {
                    serverPorts = new int[serverNames.length];
                    serverHosts = new String[serverNames.length];
                    adminPorts = new int[serverNames.length];
                    for (int i = 0; i < serverNames.length; i++) {
                        String name = serverNames[i];

                        String host =
                            cfg.lookup("clusterServer." + name + ".host");
                        if (host == null) {
                            pw.println("clusterServer." + name
                                       + ".host is not defined");
                            return false;
                        }

                        int port = cfg.lookupInt("clusterServer." + name
                                                 + ".port", -1);
                        if (port == -1) {
                            pw.println("clusterServer." + name
                                       + ".port is not defined");
                            return false;
                        }

                        serverHosts[i] = host;
                        adminPorts[i] = cfg.lookupInt("clusterServer." + name
                                                      + ".adminPort", -1);
                        serverPorts[i] = port;

                        try {
                            InetAddress.getByName(host);
                        }
                        catch (UnknownHostException e) {
                            pw.println
				("Unknown cluster server host \"" + host
				 + "\"");
                            return false;
                        }
                    }
                }	
	    }

	    webConfigured = true;
	}

	//
	//  Validate the serverManager section
	//
	if (managed) {
	    mgrNames = cfg.lookupAll("serverManager.name");
	    if (mgrNames == null || mgrNames.length == 0) {
		mgrPorts = null;
		mgrHosts = null;
                return true;
	    }
	    else {
		mgrPorts = new int[mgrNames.length];
		mgrHosts = new String[mgrNames.length];
		for (int i = 0; i < mgrNames.length; i++) {
		    String name = mgrNames[i];

		    String host =
			cfg.lookup("serverManager." + name + ".host");
		    if (host == null) {
			pw.println("serverManager." + name
				   + ".host is not defined");
			return false;
		    }

		    int port = cfg.lookupInt("serverManager." + name
					     + ".port", -1);
		    if (port == -1) {
			pw.println("serverManager." + name
				   + ".port is not defined");
			return false;
		    }

		    mgrHosts[i] = host;
		    mgrPorts[i] = port;

		    try {
			InetAddress.getByName(host);
		    }
		    catch (UnknownHostException e) {
			    pw.println("Unknown Server Manager host \""
				       + host + "\"");
			    return false;
		    }
		}
	    }
	}

        return true;
    }
    
    //
    //  Entry point
    //
    public static void main(String args[])
    {
        ClusterConfig ccfg = new ClusterConfig(args);
        if (!ccfg.validateIniFile(System.err))
            System.exit(1);

        int index = ccfg.getLocalServerIndex(args);

        System.out.println("INdex = " + index);
        System.out.println("This Server = " + ccfg.getServer(index));
    }
}
