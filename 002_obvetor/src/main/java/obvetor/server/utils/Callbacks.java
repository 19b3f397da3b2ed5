package obvetor.server.utils;

/**
 * The object that the native network layer calls back into, and the holder of the connection
 * between start-up and the engine.
 */
public class Callbacks {

    static JniConnect jConnect = null;

    /** The engine connection; the pure-Java DefaultConnect, made on first use. */
    public static synchronized JniConnect getJConnect() {
        if (jConnect == null) jConnect = new DefaultConnect();
        return jConnect;
    }
}
