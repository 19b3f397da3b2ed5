package obvetor.ejb.server;

import java.rmi.Remote;

/**
 * The reference of a running EJB server, as EJB homes check it when linking EJB references.
 */
public interface LocalServerRef extends Remote {
}
