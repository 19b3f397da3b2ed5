package obvetor.server;

import obvetor.cluster.ClusterConfig;
import obvetor.jdbc.DataSourceMapper;
import obvetor.server.jni.JniNetwork;
import obvetor.server.utils.Callbacks;
import obvetor.server.utils.JniConnect;
import obvetor.server.utils.Logger;
import obvetor.server.utils.ServerConfig;
import obvetor.tools.WindowsServiceHandler;
import obvetor.utils.Utils;

import java.util.Properties;

/**
 * Main Blazix server entry point.  First validate command line arguments,
 * then validate the configuration.
 *
 */
public class ServerMain extends Thread {

    public static JniNetwork jniMain = null;

    public static ServerConfig config = null;

    public static Callbacks mainCallbacks = null;

    public static boolean haveJni = false;

    public static JniConnect jConnect;


    // If this is false, don't sleep for 10 seconds
    // before exiting.
    static boolean sleepBeforeExit = true;

    /**
     * Starts the server through the native network layer. The callbacks object is registered with
     * the native side before jConnect receives the configuration. This needs config and jConnect,
     * so it must run only after main or debugInit has set them.
     */
    static void jniMain() {
        jniMain = new JniNetwork();
        mainCallbacks = new Callbacks();
        jniMain.init(mainCallbacks);
        jConnect.jniMain(config);
    }

    /**
     * Set whether a dying blazix sleeps for 10 seconds before
     * exiting the process.  By default, it is set to true to
     * allow a look at error messages.
     *
     */
    public static void setSleepBeforeExit(boolean b) {
        sleepBeforeExit = b;
    }

    public static boolean getSleepBeforeExit() {
        return sleepBeforeExit;
    }

    /**
     * Closes all mapped data sources and the log before the process ends. The optional pause comes
     * after the log is already closed.
     */
    public static void exit(int code) {
        DataSourceMapper.closeAll();
        Logger.closeLogger();
        if (sleepBeforeExit) {
            // Give people 10 seconds to read the screen if it died
            try { Thread.sleep(10000); } catch (Exception e) { }
        }
        System.exit(code);
    }

    // Make sure user is running at least version 1.2.2 of Java.
    static void checkVersion() {
        String jvers = System.getProperty("java.version");
        // Only version strings starting with "1.0" or "1.1" are rejected. Every other version
        // string passes.
        if (jvers.startsWith("1.0") || jvers.startsWith("1.1")) {
            System.err.println("Blazix requires at least Java version 1.2.2");
            System.err.println("Please update your Java installation and restart Blazix");
            try { Thread.sleep(5000); } catch (Exception e) { }
            System.exit(1);
        }
    }

    public static void main(String[] args) {
        checkVersion();

        // Handle Windows service command line options
        WindowsServiceHandler.checkForService(args);

        try {
            // If logging cannot start, the process ends through System.exit directly. This skips
            // the cleanup in exit() and skips the pause.
            Logger.startLogging(args, "Weblog");
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }

        System.out.println("Blazix Web Server 1.2");
        System.out.println("Copyright (C) Acme Labs, 2001-2002");
        System.out.println("All rights reserved");
        System.out.println();


        // Parse args and read init file
        config = new ServerConfig(args);

        // Validate init file parameters, exit upon first set of those errors
        if (!config.validateIniFile(System.err)) {
            System.err.println("Initialization file errors");
            exit(1);
        }
        // Validate the rest of the parameters
        if (!config.validate()) {
            System.err.println("Configuration errors");
            exit(1);
        }

        try {
            // A missing native library is not an error. haveJni stays false, and the pure Java
            // startup path is used instead.
            System.loadLibrary("DesiWebServer");
            haveJni = true;
        } catch (UnsatisfiedLinkError e) {
            haveJni = false;
        }

        // Make sure the JNDI default property is set, if not
        // specified on the command line
        Properties props = System.getProperties();
        // The default JNDI factory is set only when none is present, so a value given on the
        // command line takes precedence. It is set before jConnect is obtained and initialized.
        if (props.get("java.naming.factory.initial") == null) {
            props.put("java.naming.factory.initial", "obvetor.server.jndi.ServerContextFactory");
            System.setProperties(props);
        }

        jConnect = Callbacks.getJConnect();

        jConnect.initContextConfig();

        // Here the cluster configuration is built from the same arguments. debugInit passes null
        // instead.
        jConnect.initFactory(config, new ClusterConfig(args));

        // Any exception from either startup path is printed, and the process then ends through
        // exit(1).
        try {
            if (haveJni) {
                jniMain();
            } else {
                javaMain();
            }
        } catch(Exception e) {
            Utils.printStackTrace(e, System.err);
            exit(1);
        }
    }

    static void javaMain() {
        jConnect.javaMain(config);

    }

    /**
     * Initializes the Blazix server without starting it.
     *
     *
     */
    public static void debugInit(String[] args) {

        // Parse args and read init file
        config = new ServerConfig(args);
        // Unlike main, this refuses to run without a config file. It neither checks the Java
        // version nor starts logging, and it exits without the cleanup or pause done by exit().
        if (config.getParameters().noConfigFile()) {
            System.err.println("Could not find initialization file, exiting");
            System.exit(1);
        }
        // Validate init file parameters, exit upon first set of those errors
        if (!config.validateIniFile(System.err)) {
            System.err.println("Initialization file errors");
            System.exit(1);
        }
        // Validate the rest of the parameters
        if (!config.validate()) {
            System.err.println("Configuration errors");
            System.exit(1);
        }

        try {
            System.loadLibrary("DesiWebServer");
            haveJni = true;
        } catch (UnsatisfiedLinkError e) {
            haveJni = false;
        }

        Properties props = System.getProperties();
        if (props.get("java.naming.factory.initial") == null) {
            props.put("java.naming.factory.initial", "obvetor.server.jndi.ServerContextFactory");
            System.setProperties(props);
        }
        jConnect = Callbacks.getJConnect();

        jConnect.initContextConfig();

        jConnect.initFactory(config, null);

    }

    /**
     * Needs debugInit to have run first, because jConnect is null until then.
     */
    public static void setJspDebugClasses(Object[] jspClasses) {
        jConnect.debugLoad(jspClasses);
    }

    /**
     * Starts the server after debugInit, instead of "main"
     *
     *
     */
    public static void debugMain() {
        // Must follow debugInit, which decides haveJni.
        if (haveJni)
            jniMain();
        else
            javaMain();
    }
}
