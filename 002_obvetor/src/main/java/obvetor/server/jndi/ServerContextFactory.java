package obvetor.server.jndi;

import obvetor.ejb.jndi.EjbContext;
import obvetor.server.utils.ServerConfig;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

/**
 * The web server's initial context factory (java.naming.factory.initial, set by ServerMain): an
 * EjbContext whose global names hold the data sources of the web ini under java:comp/env/jdbc/.
 */
public class ServerContextFactory implements InitialContextFactory {

    static boolean mapped = false;

    public Context getInitialContext(Hashtable environment) {
        synchronized (ServerContextFactory.class) {
            if (!mapped) {
                mapped = true;
                Hashtable sources = ServerConfig.getInstance().getDataSources();
                for (Enumeration e = sources.keys(); e.hasMoreElements(); ) {
                    String name = (String)e.nextElement();
                    EjbContext.globalMap.put(name.startsWith("jdbc/") ? name : "jdbc/" + name, sources.get(name));
                }
            }
        }
        return new EjbContext(environment);
    }
}
