package obvetor.server.common;

import obvetor.dsap.Server;

/**
 * The built-in ION DSAP service. It is not configured in this server, so the instance stays null
 * and a connection to it is answered "ION is not configured".
 */
public class IonSupport
{
    static Server instance = null;

    public static Server getInstance()
    {
        return instance;
    }
}
