package obvetor.ejb;

import obvetor.ejb.deploy.DeferredClose;
import obvetor.ejb.deploy.TransactionManager;
import obvetor.ejb.jndi.EjbContext;
import obvetor.server.utils.DefaultPrincipal;

import java.rmi.RemoteException;
import java.security.Identity;
import java.security.Principal;
import java.util.Properties;
import java.util.Vector;

import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBObject;
import javax.ejb.SessionSynchronization;
import javax.ejb.TimerService;
import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;
import javax.transaction.UserTransaction;

/**
 * This class is derived from and passed back to session-beans or entity-beans (for stateful session beans only currently) and acts as an interface/view of
 * the server for each individual bean instance. It never needs to be referenced outside of that instance so it can contain an non-temporal information about
 * that instance.
 */

public class EjbObjectContext implements EJBContext {
  /**
   * One shared, empty instance is returned to every bean by getEnvironment.
   */
  static Properties emptyEnv = new Properties();
  HomeObject home; // Home stub
  protected EjbObjectBase obj; // Object stub
  boolean removed = false; // Removed flag
  SessionSynchronization sync; // If implemented

  // Transaction support variables/methods
  TransactionManager txmgr = null; // Created either when user asks for
  // UserTransaction or transaction is started by container
  TransactionManager currentTxmgr = null;
  boolean beanManagedTx; // True if bean has bean-managed transactions
  boolean markedRollback = false; // Set if setRollbackOnly called
  boolean newTransaction = false; // Set if container started new txn
  Vector deferCloseList = new Vector();

  public EjbObjectContext(HomeObject h, EjbObjectBase o, SessionSynchronization s, boolean beanManaged) {
    home = h;
    obj = o;
    sync = s;
    beanManagedTx = beanManaged;
  }

  /**
   * This actually does the instantiation/lock logic for txmgr, if necessary.
   */
  TransactionManager getTxmgr() {
    // Double-checked creation: newTransaction becomes true only for the call that actually builds
    // the manager, never for one that finds it already set.
    if (txmgr != null)
      return txmgr;
    else {
      synchronized (this) {
        // Recheck, someone may have beaten us to this
        if (txmgr == null) {
          // We have the lock
          newTransaction = true;
          txmgr = new TransactionManager();
        }
      }
      return txmgr;
    }
  }

  public void attachInstance(EjbSessionObject so, int txAttr) throws RemoteException {
    EjbTls.setCurrentSessionBean(so);
    EjbTls.setObjectContext(this);
    // For Bean-managed tx, we always create a tx manager
    if (beanManagedTx)
      EjbTls.setCurrentUserTransaction(getTxmgr());
    // Set transaction-manager, goes with bean callers txmgr if present
    String ctxRef = EjbTls.getCtxString();

    TransactionManager parent = null;
    // Cleared after the bean-managed getTxmgr call above, so only a manager created by the switch
    // below counts as new for detachInstance.
    newTransaction = false;

    // Query active context of parent-calling bean
    // to obtain bean-caller's current txmgr, which
    // forces use of same txmgr if not null
    if (ctxRef != null) {
      // Null when this side has no server context, in which case parent stays null and the call
      // behaves as if it had no caller.
      Object ctxobj = EjbObjectBase._ds_lookupBean(ctxRef);
      if (ctxobj != null && ctxobj instanceof EjbSessionObject) {
        EjbSessionContext ctx = ((EjbSessionObject) ctxobj)._ds_get_SessionContext();
        if (ctx != null)
          parent = ctx.txmgr;
      }
    }

    // A txAttr that matches no case leaves currentTxmgr as the previous attach left it, and the
    // thread's manager is not set.
    switch (txAttr) {
      // Handle non-container managed cases first, they are easiest
      case EjbObjectBase.TX_NOT_SUPPORTED:
        currentTxmgr = null;
        EjbTls.setTransactionManager(null);
        break;

      // For required/supports, check our parent call and if it exists
      // then use existing context, otherwise if required then start one
      case EjbObjectBase.TX_REQUIRED:
        if (parent == null)
          currentTxmgr = getTxmgr();
        else
          currentTxmgr = parent;
        EjbTls.setTransactionManager(currentTxmgr);
        break;

      case EjbObjectBase.TX_SUPPORTS:
        currentTxmgr = parent;
        EjbTls.setTransactionManager(currentTxmgr);
        break;

      // For requires-new, we always create a new transaction context and
      // hide any parent context from the method call.
      case EjbObjectBase.TX_REQUIRES_NEW:
        // The parent is ignored here even when present.
        currentTxmgr = getTxmgr();
        EjbTls.setTransactionManager(currentTxmgr);
        break;

      // For mandatory, a parent context is required or throw transaction
      // required exception
      case EjbObjectBase.TX_MANDATORY:
        if (parent == null)
          throw new TransactionRequiredException(
              "This method can only be called linked, with a valid transaction");
        currentTxmgr = parent;
        EjbTls.setTransactionManager(currentTxmgr);
        break;

      // For never, a parent context is prohibited, so we either throw a
      // remote-exception or allow non-transacted operation
      case EjbObjectBase.TX_NEVER:
        if (parent != null)
          throw new RemoteException("Method cannot be called with an existing transaction context");
        else {
          currentTxmgr = null;
          EjbTls.setTransactionManager(null);
        }
        break;
    }

    // Now for container-managed transactions
    // If new transaction, start it and call "afterBegin" if implemented
    if (currentTxmgr != null && !beanManagedTx) {
      try {
        currentTxmgr.begin();
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
      // If we have a session-sync class, call it here
      if (sync != null) {
        try {
          sync.afterBegin();
        }
        catch (Throwable ex) {
          ex.printStackTrace();
          // A failing afterBegin force-removes the bean; the error reaches the caller as a
          // RemoteException, with non-remote errors wrapped.
          obj._ds_remove(true);
          if (ex instanceof RemoteException)
            throw (RemoteException) ex;
          else
            throw new RemoteException("Exception in afterBegin", ex);
        }
      }
    }
  }

  public void detachInstance() throws RemoteException {
    // Thread-local state is cleared first, so it is reset even on the early return or when an
    // exception is thrown below.
    EjbTls.setCurrentSessionBean(null);
    EjbTls.setObjectContext(null);
    EjbTls.setTransactionManager(null);

    if (currentTxmgr == null) {
      // Nothing to do, no transaction
      return;
    }

    // If we created a new transaction
    // call "beforeCompletion", and if still active
    // commit or rollback depending upon markedRollback flag
    // and call "afterCompletion" if implemented
    TransactionRolledbackException failure = null;
    if (newTransaction && !beanManagedTx) {
      if (sync != null) {
        try {
          sync.beforeCompletion();
        }
        catch (Throwable ex) {
          ex.printStackTrace();
          obj._ds_remove(true);
          if (ex instanceof RemoteException)
            throw (RemoteException) ex;
          else
            throw new RemoteException("Exception in beforeCompletion", ex);
        }
      }
      // A failed commit reaches the caller once the call is cleaned up; whatever else escapes the
      // rollback/commit and afterCompletion steps is caught by the catch below and only printed. A
      // RemoteException thrown after a successful commit is also caught by the inner catch, so
      // afterCompletion(false) runs as well.
      try {
        if (markedRollback) {
          // Marked rollback
          markedRollback = false;
          currentTxmgr.rollback();
        }
        else {
          try {
            currentTxmgr.commit();
            if (sync != null) {
              try {
                sync.afterCompletion(true);
              }
              catch (Throwable ex) {
                ex.printStackTrace();
                obj._ds_remove(true);
                if (ex instanceof RemoteException)
                  throw (RemoteException) ex;
                else
                  throw new RemoteException("Exception in afterCompletion", ex);
              }
            }
          }
          catch (Exception ex) {
            // commit throws no RemoteException: such a one comes from afterCompletion(true)
            if (!(ex instanceof RemoteException))
              failure = new TransactionRolledbackException("Transaction not committed: " + ex);
            if (sync != null) {
              try {
                sync.afterCompletion(false);
              }
              catch (Throwable ex2) {
                ex2.printStackTrace();
                obj._ds_remove(true);
                if (ex2 instanceof RemoteException)
                  throw (RemoteException) ex2;
                else
                  throw new RemoteException("Exception in afterCompletion", ex2);
              }
            }
          }
        }
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
      // The transaction is over: the next call starts a new one.
      txmgr = null;
      currentTxmgr = null;
    }
    else {
      // If stateless then transaction must be committed.
      if (home.isStateless && currentTxmgr.status == Status.STATUS_ACTIVE) {
        EJBException ex = new EJBException(
            "Transaction left uncommitted by stateles session bean");
        ex.fillInStackTrace();
        ex.printStackTrace();
        try {
          currentTxmgr.rollback();
        }
        catch (Exception ex2) {
        }
        try {
          obj.remove();
        }
        catch (Exception ex2) {
        }
        throw ex;
      }
      currentTxmgr = null;
    }

    // Now check active deferred deletes and close each resource
    if (deferCloseList != null) {
      synchronized (deferCloseList) {
        // Entries are stored in pairs, closer then resource, and deferClose adds both under the
        // same lock, so the size is always even.
        for (int i = 0; i < deferCloseList.size(); i += 2) {
          DeferredClose dcs = (DeferredClose) deferCloseList.elementAt(i);
          dcs.closeResource(deferCloseList.elementAt(i + 1));
        }
        deferCloseList.removeAllElements();
      }
    }
    if (failure != null)
      throw failure;
  }

  // EJBContext Methods
  public EJBHome getEJBHome() {
    return (EJBHome) home;
  }

  public Properties getEnvironment() {
    return emptyEnv;
  }

  public Identity getCallerIdentity() {
    return null;
  }

  public Principal getCallerPrincipal() {
    String name = (String) obj._ds_encoder.getObject(EjbTls.getAuthString());
    // A caller with no decodable name gets the shared default principal.
    if (name == null)
      return DefaultPrincipal.getInstance();
    else
      return new DefaultPrincipal(name);
  }

  public boolean isCallerInRole(Identity ident) {
    return isCallerInRole(ident.toString());
  }

  public boolean isCallerInRole(String roleName) {
    String name = (String) obj._ds_encoder.getObject(EjbTls.getAuthString());
    return obj._ds_authcheck.isUserInRole(home._ds_ejbName, name, roleName);
  }

  public UserTransaction getUserTransaction() throws IllegalStateException {
    if (!beanManagedTx)
      throw new IllegalStateException("Container-managed Transaction Demarcation");
    return getTxmgr();
  }

  public void setRollbackOnly() throws IllegalStateException {
    if (beanManagedTx)
      throw new IllegalStateException("Bean-managed Transaction Demarcation");
    if (currentTxmgr != null)
      try {
        currentTxmgr.setRollbackOnly();
      }
      catch (Exception ex) {
      }
    markedRollback = true;
  }

  public boolean getRollbackOnly() throws IllegalStateException {
    if (beanManagedTx)
      throw new IllegalStateException("Bean-managed Transaction Demarcation");
    return markedRollback;
  }

  public EJBObject getEJBObject() throws IllegalStateException {
    if (removed)
      throw new IllegalStateException("Object has been deleted");
    return (EJBObject) obj;
  }

  public EJBLocalHome getEJBLocalHome() {
    throw new IllegalStateException("No local home");
  }

  public TimerService getTimerService() {
    throw new IllegalStateException("No timer service");
  }

  public Object lookup(String name) {
    try {
      return new EjbContext().lookup(name);
    }
    catch (NamingException ex) {
      throw new IllegalArgumentException(name);
    }
  }

  // DS extensions
  public void remove() {
    removed = true;
  }

  /**
   * Defer statement/connection close until end of transaction Must: only be called ith current transaction --
   *
   * @param deferCloseStmt Must implement this object to handle close of resource
   * @param resource       This is the resource that will be finally closed
   * @returns false if no active transaction
   */
  public boolean deferClose(DeferredClose deferCloseStmt, Object resource) {
    // Deferral is only possible while a manager is active for the current call; otherwise the
    // caller must close the resource itself.
    if (currentTxmgr == null)
      return false;
    if (deferCloseList == null)
      synchronized (this) {
        if (deferCloseList == null) {
          deferCloseList = new Vector();
        }
      }
    synchronized (deferCloseList) {
      deferCloseList.addElement(deferCloseStmt);
      deferCloseList.addElement(resource);
    }
    return true;
  }

  /**
   * This is called when an EJB/App Exception occurs (RemoteException or thrown exception); prints the stack-trace
   */
  public void _ds_appExceptionHandler(Throwable ex) {
    ex.printStackTrace();
  }

  /**
   * This is called when generic exception occurs (RuntimeException, ClassCastException, etc.) Returns true if caller is to retrow, otherwise just return
   * (prints the stack-trace and sets txn context to rollbackonly)
   */
  public boolean _ds_exceptionHandler(Throwable ex) {
    ex.printStackTrace();
    // If transaction, set rollback only
    if (beanManagedTx) {
      if (txmgr != null && txmgr.inTransaction())
        try {
          txmgr.setRollbackOnly();
        }
        catch (Throwable ex2) {
        }
    }
    else if (currentTxmgr != null) {
      // Not safe for beans with bean-managed transactions
      try {
        setRollbackOnly();
      }
      catch (Throwable ex2) {
      }
      // Rethrow only when the transaction belongs to a calling bean, so the caller sees the
      // failure. When this context started the transaction, it is rolled back on detach instead.
      if (!newTransaction)
        return true;
    }
    return false;
  }
}
