package obvetor.server.utils;

import obvetor.cluster.ClusterConfig;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * The interface between start-up (ServerMain and the tools) and the server engine.
 */
public interface JniConnect {

    /** Sets up the configuration that the contexts start from. */
    void initContextConfig();

    /** Builds the applications, servlets and logs from the configuration. */
    void initFactory(ServerConfig config, ClusterConfig clusterConfig);

    /** Runs the server with the pure-Java network layer. */
    void javaMain(ServerConfig config);

    /** Runs the server when the native network layer listens. */
    void jniMain(ServerConfig config);

    /** Loads precompiled JSP classes for debugging. */
    void debugLoad(Object[] jspClasses);

    /** Tells whether a JSP file is newer than mod. */
    boolean checkFileModified(Object request, String jspFile, long mod);

    /** Compiles a JSP source file into a class file. */
    File jcomp(File file, String ext, File dir, String name, Vector opts) throws IOException;

    /** An object the engine holds under name, or dflt. */
    Object getObject(String name, Object dflt);

    /** Registers the cluster's session backup server. */
    void backup(String server, int port, Object obj);
}
