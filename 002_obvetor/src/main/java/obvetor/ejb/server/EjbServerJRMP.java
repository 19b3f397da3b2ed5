/*
 * Starts the EJB server over RMI and serves its remote calls. serverMain builds this exported
 * object and an EjbServer that refer to each other, initializes the server, binds this object in
 * an RMI registry, optionally announces the homes to a name server, then starts the admin listener
 * and a shutdown hook. Each remote method here hands its call unchanged to the EjbServer.
 */
package obvetor.ejb.server;

import obvetor.ejb.client.EjbHandle;
import obvetor.ejb.client.EjbJndiRemote;
import obvetor.ejb.config.EjbConfig;
import obvetor.server.utils.AdminServer;
import obvetor.server.utils.Logger;
import obvetor.server.utils.Parameters;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;
import java.util.Vector;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;

/**
 * The EJB server over RMI (JRMP): the exported object bound as "EjbServer" in the RMI registry
 * on server.port, handing each call to the EjbServer.
 */
public class EjbServerJRMP extends UnicastRemoteObject implements EjbJndiRemote, ServerRemoteRef, LocalServerRef {
  static final String bindName = "EjbServer";
  EjbServer server;
  String hostString;

  EjbServerJRMP() throws RemoteException {
  }

  public static void serverMain(String[] args, EjbConfig config) {
    try {
      Parameters parms = config.getParameters();
      String address = parms.lookup("server.address");
      // Set before the object is exported on the next line, so its stubs carry the configured
      // address instead of the one RMI picks itself.
      if (address != null && !address.equals("")) System.setProperty("java.rmi.server.hostname", address);
      EjbServerJRMP ref = new EjbServerJRMP();
      // The EjbServer receives ref through its constructor and ref receives srv on the next line,
      // so each can call the other.
      final EjbServer srv = new EjbServer(config, ref);
      ref.server = srv;
      // initEjbEnvs runs only if initialize succeeded; if either fails, the logger is closed and
      // the process exits with status 1.
      if (!srv.initialize(args, System.out) || !srv.initEjbEnvs(System.out)) {
        System.out.println("EJB server not started");
        Logger.closeLogger();
        System.exit(1);
      }
      EjbServer.initProps(srv);
      int port = config.getPort(2050);
      // ejb.startRegistry defaults to true and creates a registry inside this process on the port;
      // false uses a registry already running on that port.
      Registry reg = parms.lookupBoolean("ejb.startRegistry", true) ?
        LocateRegistry.createRegistry(port) : LocateRegistry.getRegistry(port);
      ref.hostString = "rmi://" + srv.getHostName(config) + ":" + port + "/" + bindName;
      // rebind replaces any earlier binding under the same name, so a restarted server takes the
      // name over.
      reg.rebind(bindName, ref);
      String nameServer = parms.lookup("ejb.nameServer");
      // With ejb.nameServer set, this server's home names are registered there under its host
      // string; a failure in that call reaches the catch below and stops the server.
      if (nameServer != null && !nameServer.equals(""))
        ((EjbJndiRemote) Naming.lookup(nameServer)).registerHomes(ref.hostString, srv.getHomeNames());
      AdminServer.startListener(parms, srv);
      // onShutdown runs when the JVM shuts down, whether by a normal exit or a signal.
      Runtime.getRuntime().addShutdownHook(new Thread() {
        public void run() { srv.onShutdown(); }
      });
      System.out.println("EJB Server " + ref.hostString + " operational at " + new Date());
      Logger.flushLogger();
      Logger.started();
    } catch (Exception ex) {
      ex.printStackTrace();
      Logger.closeLogger();
      System.exit(1);
    }
  }

  public String getHostString() { return hostString; }

  /**
   * This one object serves as both the remote JNDI reference and the local server reference.
   */
  public EjbJndiRemote getRemoteJndiRef() { return this; }

  public LocalServerRef getLocalServerRef() { return this; }

  public Object getEjbHome(String ejbname, String userid, String ps) throws RemoteException {
    return server.getEjbHome(ejbname, userid, ps);
  }

  public EJBHome getEjbHomeByClassName(String homeClassName, String userId, String credential) throws RemoteException {
    return server.getEjbHomeByClassName(homeClassName, userId, credential);
  }

  public Vector getEjbList() throws RemoteException { return server.getEjbList(); }

  public String getEjbServer(String objId) throws RemoteException { return server.getEjbServer(objId); }

  public boolean isNamingServer() throws RemoteException { return server.isNamingServer(); }

  public EJBObject locateEJBObject(EjbHandle handle, String userId, String credential, String ctxRef) throws RemoteException {
    return server.locateEJBObject(handle, userId, credential, ctxRef);
  }

  public EJBHome locateEJBHome(EjbHandle handle, String userId, String credential, String ctxRef) throws RemoteException {
    return server.locateEJBHome(handle, userId, credential, ctxRef);
  }

  public EJBObject locateEJBObject(EjbHandle handle, String userId, String credential) throws RemoteException {
    return server.locateEJBObject(handle, userId, credential);
  }

  public EJBHome locateEJBHome(EjbHandle handle, String userId, String credential) throws RemoteException {
    return server.locateEJBHome(handle, userId, credential);
  }

  public void registerHomes(String sref, Vector vec) throws RemoteException { server.registerHomes(sref, vec); }

  public void registerHome(String sref, String classLoc) throws RemoteException { server.registerHome(sref, classLoc); }

  public void unregisterHome(String sref, String classLoc) throws RemoteException { server.unregisterHome(sref, classLoc); }

  public void unregisterAll(String sref) throws RemoteException { server.unregisterAll(sref); }

  public boolean ping() throws RemoteException { return server.ping(); }

  public void serverFailed(String threadName, String sref) throws RemoteException { server.serverFailed(threadName, sref); }
}
