/*
 * Keeps, for one EJB server, the homes by position, the live beans by reference string and the
 * objects checked for idleness. setParams must run before initEjbServer, because both the scan
 * thread and the host lookup read config. The daemon scan thread sleeps for unuse.interval
 * seconds, then asks every registered Timecheck whether it is still alive and drops each one that
 * answers false.
 */
package obvetor.ejb.server;

import obvetor.ejb.client.Timecheck;
import obvetor.ejb.config.EjbConfig;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The server context of a single EJB server: beans by reference string, homes by number, and a
 * daemon thread that every unuse.interval seconds asks each registered object whether it is
 * still in use.
 */
public class DefaultServerContext implements ServerContext, Runnable {
  Vector homeRefs = new Vector();
  Hashtable beanRefs = new Hashtable();
  Vector timechecks = new Vector();
  EjbConfig config;

  public void setParams(Vector homeRefs, Hashtable beanRefs, Vector timechecks, EjbConfig config) {
    this.homeRefs = homeRefs;
    this.beanRefs = beanRefs;
    this.timechecks = timechecks;
    this.config = config;
  }

  public String initEjbServer() {
    Thread t = new Thread(this, "EJB idle scan");
    t.setDaemon(true);
    t.start();
    // A configured server.address is used first; otherwise the local host name, and "localhost" if
    // that lookup fails.
    String host = config.getParameters().lookup("server.address");
    if (host != null && !host.equals("")) return host;
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (Exception ex) {
      return "localhost";
    }
  }

  public void run() {
    for (;;) {
      try {
        // Math.max keeps a zero or negative interval from spinning: an interval of 0 still sleeps
        // 1000 ms.
        Thread.sleep(1000L * Math.max(1, config.getUnuseInterval()));
      } catch (InterruptedException ex) {
        return;
      }
      // Scanning a snapshot lets objects register or unregister during a pass; an object
      // unregistered meanwhile is still asked once.
      Object[] list = timechecks.toArray();
      for (int i = 0; i < list.length; i++) {
        if (!((Timecheck) list[i])._ds_timecheck()) timechecks.removeElement(list[i]);
      }
    }
  }

  public void addBean(String refstr, Object bean) {
    beanRefs.put(refstr, bean);
  }

  public void removeBean(String refstr) {
    beanRefs.remove(refstr);
  }

  public Object lookupBean(String refstr) {
    // A null refstr gives null rather than the NullPointerException that Hashtable.get would
    // throw.
    return refstr == null ? null : beanRefs.get(refstr);
  }

  public Object lookupHome(int refnum) {
    // refnum is an index into homeRefs; a number out of range throws
    // ArrayIndexOutOfBoundsException.
    return homeRefs.elementAt(refnum);
  }

  public int getIntProperty(String name) {
    // Before setParams there is no config, so both settings read as 0; unknown names also give 0.
    if (config == null) return 0;
    if (name.equals("Timeout")) return config.getUnuseTimeout();
    if (name.equals("Interval")) return config.getUnuseInterval();
    return 0;
  }

  public void registerTimeouts(Timecheck t) {
    timechecks.addElement(t);
  }

  public void unregisterTimeouts(Timecheck t) {
    timechecks.removeElement(t);
  }
}
