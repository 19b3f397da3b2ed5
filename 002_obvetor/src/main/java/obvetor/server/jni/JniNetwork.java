package obvetor.server.jni;

import obvetor.server.utils.Callbacks;

/**
 * The Java side of the native network library. It is only used when that library has been
 * loaded; the native side then calls back into the Callbacks object.
 */
public class JniNetwork {

    public native void init(Callbacks cb);
}
