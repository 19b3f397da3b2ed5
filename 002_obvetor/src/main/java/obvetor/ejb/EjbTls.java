package obvetor.ejb;

import obvetor.ejb.deploy.DeferredClose;
import obvetor.ejb.deploy.TransactionManager;

import java.util.Hashtable;

import javax.transaction.UserTransaction;

/**
 * Per-thread state of the current bean call: the caller's auth and context strings, the session
 * bean and its object context, the user transaction, the transaction manager and the naming map.
 * enter and leave save and restore the whole state around a nested call.
 */
public class EjbTls {
  String auth, ctx;
  EjbSessionObject bean;
  EjbObjectContext objectContext;
  UserTransaction userTransaction;
  TransactionManager txmgr;
  Hashtable namingMap;
  EjbTls saved;

  static final ThreadLocal current = new ThreadLocal() {
    protected Object initialValue() { return new EjbTls(); }
  };

  static EjbTls get() {
    return (EjbTls) current.get();
  }

  /** Starts the calling thread with an empty state. */
  public static void initializeEjbResources() {
    current.remove();
  }

  /**
   * Saves the thread's state and sets the auth and context strings of a new call; a nested call
   * keeps the caller's transaction manager.
   */
  public static void enter(String auth, String ctx) {
    EjbTls old = get();
    EjbTls t = new EjbTls();
    t.auth = auth;
    t.ctx = ctx;
    t.txmgr = old.txmgr;
    t.saved = old;
    current.set(t);
  }

  /** Restores the state saved by the matching enter. */
  public static void leave() {
    EjbTls saved = get().saved;
    if (saved == null) current.remove();
    else current.set(saved);
  }

  public static String getAuthString() { return get().auth; }

  public static String getCtxString() { return get().ctx; }

  public static EjbSessionObject getCurrentSessionBean() { return get().bean; }

  public static void setCurrentSessionBean(EjbSessionObject so) { get().bean = so; }

  public static void setObjectContext(EjbObjectContext oc) { get().objectContext = oc; }

  public static UserTransaction getCurrentUserTransaction() { return get().userTransaction; }

  public static void setCurrentUserTransaction(UserTransaction ut) { get().userTransaction = ut; }

  public static TransactionManager getTransactionManager() { return get().txmgr; }

  public static void setTransactionManager(TransactionManager tm) { get().txmgr = tm; }

  public static Hashtable getNamingMap() {
    EjbTls t = get();
    if (t.namingMap == null) t.namingMap = new Hashtable();
    return t.namingMap;
  }

  public static void setNamingMap(Hashtable map) { get().namingMap = map; }

  /**
   * Puts off the close of resource to the end of the current bean call's transaction.
   * Returns false when no bean call with a transaction is active on this thread.
   */
  public static boolean deferClose(DeferredClose dc, Object resource) {
    EjbObjectContext oc = get().objectContext;
    return oc != null && oc.deferClose(dc, resource);
  }
}
