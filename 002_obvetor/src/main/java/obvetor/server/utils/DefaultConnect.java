package obvetor.server.utils;

import obvetor.cluster.ClusterConfig;
import obvetor.jsp.JspGen;
import obvetor.server.common.HttpStream;
import obvetor.server.conn.ServerThread;
import obvetor.server.servlets.Config;
import obvetor.server.servlets.Context;
import obvetor.server.servlets.ResourceMaintenance;
import obvetor.server.servlets.Session;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 * The pure-Java engine connection: builds the applications from the configuration and runs the
 * server with its own listening thread.
 */
public class DefaultConnect implements JniConnect {

    /** false: a ServerConfig built with the default is only read (no data sources are made) */
    public static boolean defaultLoad = true;

    public void initContextConfig() {
        JspGen.initEngine();
    }

    /** The applications; sessions are clustered when a cluster file is found and validates with a backup.type */
    public void initFactory(ServerConfig config, ClusterConfig clusterConfig) {
        Context.initContexts(config);
        Config.init(Context.lookupContextByName("default"));
        HttpStream.initLogging(config);
        if (clusterConfig != null && !clusterConfig.getParameters().noConfigFile()
            && clusterConfig.validateIniFile(System.err) && clusterConfig.isWebConfigured())
            Session.initCluster(clusterConfig);
    }

    /** Listens (and on admin.port when it is set), prints the "operational at" line, then starts the periodic cleanup */
    public void javaMain(ServerConfig config) {
        ServerThread st;
        try {
            st = new ServerThread(config);
            AdminServer.startListener(config.getParameters(), null);
        } catch (IOException e) {
            throw new RuntimeException("Cannot listen: " + e.getMessage(), e);
        }
        st.start();
        System.out.println("Web server operational at " + st.getAddress() + " on " + new Date());
        Logger.started();
        AdminServer.startStatsKeeper("Web access");
        new ResourceMaintenance(60, true, true, false).start();
    }

    /** The native layer listens; only the cleanup runs here */
    public void jniMain(ServerConfig config) {
        System.out.println("Web server operational at port " + config.getParameters().lookupInt("server.port", 80) + " on " + new Date());
        Logger.started();
        AdminServer.startStatsKeeper("Web access");
        new ResourceMaintenance(60, true, false, false).start();
    }

    public void debugLoad(Object[] jspClasses) {
        JspGen.debugLoad(jspClasses);
    }

    public boolean checkFileModified(Object request, String jspFile, long mod) {
        return JspGen.checkFileModified(request, jspFile, mod);
    }

    public File jcomp(File file, String ext, File dir, String name, Vector opts) throws IOException {
        return JspGen.jcomp(file, ext, dir, name, opts);
    }

    /** No engine holds objects in pure Java */
    public Object getObject(String name, Object dflt) {
        return dflt;
    }

    /** The session backup server of this process (its host:port, its port and itself) */
    String backupServer;
    int backupPort;
    Object backupStorage;

    public void backup(String server, int port, Object obj) {
        backupServer = server;
        backupPort = port;
        backupStorage = obj;
    }
}
