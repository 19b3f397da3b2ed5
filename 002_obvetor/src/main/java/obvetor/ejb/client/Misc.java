package obvetor.ejb.client;

import obvetor.ejb.EjbObjectBase;
import obvetor.ejb.EjbTls;
import obvetor.ejb.server.ServerContext;

import java.rmi.NoSuchObjectException;

/**
 * Thread context of a call through the generated wrappers, and their access to the server's
 * bean registry.
 */
public class Misc {
  static ServerContext ctx;

  public static void setContext(ServerContext c) {
    ctx = c;
  }

  /** Starts a call with the caller's auth and context strings; the caller's own is kept. */
  public static void initThreadCtx(String auth, String ctxstr) {
    EjbTls.enter(auth, ctxstr);
  }

  /** Ends the call started by initThreadCtx, restoring the caller's context. */
  public static void resetThreadCtx() {
    EjbTls.leave();
  }

  /** The bean of a call, which is then no longer idle; NoSuchObjectException once it is removed. */
  public static Object lookupBean(String ref) throws NoSuchObjectException {
    Object bean = ctx.lookupBean(ref);
    if (bean == null) throw new NoSuchObjectException("Bean has been removed");
    ((EjbObjectBase) bean)._ds_referenced();
    return bean;
  }

  public static Object lookupHome(int ref) {
    return ctx.lookupHome(ref);
  }

  /** "Timeout" and "Interval": the unuse.timeout and unuse.interval settings, in seconds. */
  public static int getIntProperty(String name) {
    return ctx.getIntProperty(name);
  }

  public static void registerTimeouts(Timecheck t) {
    ctx.registerTimeouts(t);
  }

  public static void unregisterTimeouts(Timecheck t) {
    ctx.unregisterTimeouts(t);
  }
}
