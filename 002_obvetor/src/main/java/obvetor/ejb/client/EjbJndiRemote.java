/*
 * Declares the calls that one EJB server answers over RMI: home lookup by bean name or by home
 * class, resolving handles back to beans and homes, and a registry through which servers announce
 * the homes they serve under their reference string. Every method throws RemoteException, as RMI
 * requires of remote interfaces.
 */
package obvetor.ejb.client;

import obvetor.ejb.server.LocalServerRef;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;

/**
 * The remote face of the EJB server, as clients and other EJB servers reach it over RMI.
 */
public interface EjbJndiRemote extends Remote {
  Object getEjbHome(String ejbname, String userid, String ps) throws RemoteException;

  EJBHome getEjbHomeByClassName(String homeClassName, String userId, String credential) throws RemoteException;

  Vector getEjbList() throws RemoteException;

  String getEjbServer(String objId) throws RemoteException;

  boolean isNamingServer() throws RemoteException;

  /**
   * The four-argument locate forms also carry a context reference string; EjbHandle uses the
   * three-argument forms with a null user and credential.
   */
  EJBObject locateEJBObject(EjbHandle handle, String userId, String credential, String ctxRef) throws RemoteException;

  EJBHome locateEJBHome(EjbHandle handle, String userId, String credential, String ctxRef) throws RemoteException;

  EJBObject locateEJBObject(EjbHandle handle, String userId, String credential) throws RemoteException;

  EJBHome locateEJBHome(EjbHandle handle, String userId, String credential) throws RemoteException;

  EjbJndiRemote getRemoteJndiRef() throws RemoteException;

  LocalServerRef getLocalServerRef() throws RemoteException;

  void registerHomes(String sref, Vector vec) throws RemoteException;

  void registerHome(String sref, String classLoc) throws RemoteException;

  void unregisterHome(String sref, String classLoc) throws RemoteException;

  void unregisterAll(String sref) throws RemoteException;

  boolean ping() throws RemoteException;

  void serverFailed(String threadName, String sref) throws RemoteException;
}
