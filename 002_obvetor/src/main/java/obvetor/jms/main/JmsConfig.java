package obvetor.jms.main;

import obvetor.cluster.ClusterConfig;
import obvetor.server.utils.Parameters;

import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;

/**
 * The JMS server's configuration: the ini file named by "-c" (default jms.ini) with the JMS port,
 * the address and the admin port and password. The web server that carries the JMS server reads
 * its own settings from webjms.ini.
 */
public class JmsConfig
{
    Parameters parameters = new Parameters();

    static final String[][] validIniStrings = {
        {"server.address", "server.port", "admin.port", "admin.password"},
    };

    public JmsConfig(String[] args)
    {
        this(null, args, true);
    }

    /**
     * @param file the file to read, or null for the "-c" (or "/c") of args, else jms.ini
     * @param load true for the configuration the server runs with: the file used is reported
     */
    public JmsConfig(String file, String[] args, boolean load)
    {
        if (file == null && args != null) {
            for (int i = 0; i < args.length - 1; i++) {
                if (args[i].equalsIgnoreCase("-c") || args[i].equalsIgnoreCase("/c")) {
                    file = args[i + 1];
                    break;
                }
            }
        }
        if (file != null)
            parameters.initialize(file, null, null);
        else
            parameters.initialize(null, "obvetor.jms.config", new String[] {"jms.ini"});
        if (load && !parameters.noConfigFile())
            System.out.println("Configuration file: "
                               + new File(parameters.getFileName()).getAbsolutePath());
    }

    public Parameters getParameters()
    {
        return parameters;
    }

    public boolean validateIniFile(PrintStream errOut)
    {
        if (parameters.noConfigFile()) {
            errOut.println("JMS configuration file not found");
            return false;
        }
        return parameters.validate(validIniStrings, errOut);
    }

    /**
     * server.port must be a port number, admin.port too when it is set.
     */
    public boolean validate()
    {
        if (getPort() <= 0) {
            System.err.println("server.port: must be a port number");
            return false;
        }
        if (parameters.lookup("admin.port") != null && parameters.lookupInt("admin.port", -1) <= 0) {
            System.err.println("admin.port: must be a port number");
            return false;
        }
        return true;
    }

    /**
     * When the cluster ini lists JMS servers (jms.server, host:port), this server's address and
     * port must be one of them. Errors are printed when report is set.
     */
    public static boolean checkParams(JmsConfig config, ClusterConfig cluster, boolean report)
    {
        String servers[] = cluster.getJmsAddrs();
        if (cluster.getParameters().noConfigFile() || servers == null)
            return true;
        String host = config.getParameters().lookup("server.address");
        for (int i = 0; i < servers.length; i++) {
            int p = servers[i].lastIndexOf(':');
            try {
                if (p > 0 && Integer.parseInt(servers[i].substring(p + 1).trim()) == config.getPort()
                    && sameHost(servers[i].substring(0, p).trim(), host))
                    return true;
            }
            catch (NumberFormatException e) {
            }
        }
        if (report)
            System.err.println("This JMS server (port " + config.getPort()
                               + ") is not a jms.server of the cluster initialization file");
        return false;
    }

    /**
     * Whether a cluster host names this server: its server.address, or this machine when the
     * address is not set.
     */
    static boolean sameHost(String clusterHost, String host)
    {
        try {
            InetAddress a = InetAddress.getByName(clusterHost);
            if (host != null)
                return a.equals(InetAddress.getByName(host));
            return a.isLoopbackAddress() || a.equals(InetAddress.getLocalHost());
        }
        catch (Exception e) {
            return false;
        }
    }

    public int getPort()
    {
        return parameters.lookupInt("server.port", -1);
    }
}
