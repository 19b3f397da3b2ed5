/*
 * Holds what a client needs to reach a bean or a home again: the server's RMI URL, the home name
 * and the bean key. On each call, getEJBObject and getEJBHome look the server up by that URL and
 * ask it to resolve this handle, passing no user id or credential.
 */
package obvetor.ejb.client;

import java.rmi.Naming;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;

/**
 * A serializable handle of a bean or a home: the server's RMI name, the home's JNDI name and the
 * bean's key in that home.
 */
public class EjbHandle implements Handle, HomeHandle {
  boolean session;
  String hostString, homeName, key;

  public EjbHandle(boolean jrmp, boolean home, boolean session, boolean stateless,
                   String hostString, String homeName, String key) {
    this.session = session;
    this.hostString = hostString;
    this.homeName = homeName;
    this.key = key;
  }

  public String getHomeName() { return homeName; }

  public String getKey() { return key; }

  public boolean isSessionBean() { return session; }

  /**
   * A RemoteException passes through unchanged; any other lookup failure, such as a malformed URL
   * or an unbound name, is wrapped, so callers see one exception type.
   */
  EjbJndiRemote server() throws RemoteException {
    try {
      return (EjbJndiRemote) Naming.lookup(hostString);
    } catch (RemoteException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RemoteException("EJB server " + hostString + " not found", ex);
    }
  }

  public EJBObject getEJBObject() throws RemoteException {
    return server().locateEJBObject(this, null, null);
  }

  public EJBHome getEJBHome() throws RemoteException {
    return server().locateEJBHome(this, null, null);
  }
}
