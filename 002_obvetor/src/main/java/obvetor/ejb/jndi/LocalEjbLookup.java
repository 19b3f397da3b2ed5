package obvetor.ejb.jndi;

import obvetor.ejb.EjbSessionObject;
import obvetor.ejb.EjbTls;
import obvetor.ejb.server.EjbServer;
import obvetor.jndi.DelayedLookup;

import java.rmi.RemoteException;

import javax.naming.NamingException;

/**
 * A java:comp/env/ejb/... reference of a bean, resolved at lookup time to the referenced home,
 * for the calling user and in the context of the calling bean.
 */
public class LocalEjbLookup implements DelayedLookup {
  EjbServer server;
  String homeClassName;

  public LocalEjbLookup(EjbServer server, String homeClassName) {
    this.server = server;
    this.homeClassName = homeClassName;
  }

  public Object lookup(String name) throws NamingException {
    EjbSessionObject caller = EjbTls.getCurrentSessionBean();
    String ctx = caller != null ? caller._ds_getRefstr() : EjbTls.getCtxString();
    try {
      return server.getEjbHomeByClassName(homeClassName, EjbTls.getAuthString(), ctx);
    } catch (RemoteException ex) {
      NamingException ne = new NamingException(name + ": " + ex.getMessage());
      ne.setRootCause(ex);
      throw ne;
    }
  }
}
