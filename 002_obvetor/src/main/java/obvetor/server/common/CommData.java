package obvetor.server.common;

import obvetor.server.servlets.HttpRequest;

/**
 * Per-thread data of a request handler: scratch buffers and the request being served.
 */
public class CommData
{
    static ThreadLocal data = new ThreadLocal();

    byte[] byteBuffer = new byte[8192];
    StringBuffer stringBuffer = new StringBuffer();
    HttpRequest currentRequest = null;
    String currentUri = null;

    static CommData get()
    {
        CommData d = (CommData)data.get();
        if(d==null)
        {
            d = new CommData();
            data.set(d);
        }
        return d;
    }

    /** The thread's byte buffer, for short-lived use */
    public static byte[] getByteBuffer()
    {
        return get().byteBuffer;
    }

    /** Replaces the thread's byte buffer by a larger one */
    public static void setByteBuffer(byte[] b)
    {
        get().byteBuffer = b;
    }

    /** The thread's string buffer, emptied */
    public static StringBuffer getStringBuffer()
    {
        StringBuffer sb = get().stringBuffer;
        sb.setLength(0);
        return sb;
    }

    public static void setCurrentRequest(HttpRequest r)
    {
        get().currentRequest = r;
    }

    public static HttpRequest getCurrentRequest()
    {
        return get().currentRequest;
    }

    public static void setCurrentUri(String uri)
    {
        get().currentUri = uri;
    }
}
