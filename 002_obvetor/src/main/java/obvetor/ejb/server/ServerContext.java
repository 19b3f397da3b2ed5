package obvetor.ejb.server;

import obvetor.ejb.client.Timecheck;
import obvetor.ejb.config.EjbConfig;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The EJB server's registry of homes and live beans, and its idle-timeout scan.
 */
public interface ServerContext {
  void setParams(Vector homeRefs, Hashtable beanRefs, Vector timechecks, EjbConfig config);

  /** Starts the idle-timeout scan and returns the server's host name. */
  String initEjbServer();

  void addBean(String refstr, Object bean);

  void removeBean(String refstr);

  /** The bean registered under refstr, null once it is removed. */
  Object lookupBean(String refstr);

  Object lookupHome(int refnum);

  int getIntProperty(String name);

  void registerTimeouts(Timecheck t);

  void unregisterTimeouts(Timecheck t);
}
