package obvetor.ejb.server;

import obvetor.ejb.client.EjbJndiRemote;

import java.rmi.RemoteException;

/**
 * The protocol side of an EjbServer: the exported object that clients reach.
 */
public interface ServerRemoteRef {
  /** The name under which clients and handles find this server. */
  String getHostString();

  EjbJndiRemote getRemoteJndiRef() throws RemoteException;

  LocalServerRef getLocalServerRef() throws RemoteException;
}
