package obvetor.ejb;

import obvetor.deploy.AuthCheck;
import obvetor.ejb.client.LinkedCtx;
import obvetor.ejb.client.Misc;
import obvetor.ejb.client.Timecheck;
import obvetor.ejb.server.ServerContext;
import obvetor.ejb.utils.XmtEncode;

import java.rmi.RemoteException;

import javax.ejb.RemoveException;

/**
 * This is the base class for any EJB server-stub This provides common
 * functionality to all EJB server-stubs
 */
public class EjbObjectBase implements Timecheck {
  // Transaction support variables/defines
  public final static int TX_NOT_SUPPORTED = 1;
  /**
   * These codes are the values passed as txAttr to EjbObjectContext.attachInstance; any other
   * value matches no case there.
   */
  public final static int TX_REQUIRED = 2;
  public final static int TX_SUPPORTS = 3;
  public final static int TX_REQUIRES_NEW = 4;
  public final static int TX_MANDATORY = 5;
  public final static int TX_NEVER = 6;

  // Shared (global) or set by sub-classes
  static AuthCheck _ds_authcheck = null;
  static XmtEncode _ds_encoder = null;
  HomeObject _ds_homeObject; // Set by instance ctor

  // static context information
  String _ds_refstr; // String used to key this object when referenced by
  // another object
  static int _ds_refinc = 1000; // Starting value for above field
  static Object refLock = new Object();
  protected int _ds_tcount = 0; // Timeout count
  protected int _ds_tmax; // Timeout max count
  LinkedCtx _ds_ctxlist = null; // List or linked context objects
  static ServerContext _ds_ctx; // Points to Ejb-server context, set by subclasses

  // Sets static for authorization security checking
  public static void _ds_setAuthCheck(AuthCheck ac) {
    _ds_authcheck = ac;
  }

  public static void _ds_setEncoder(XmtEncode encoder) {
    _ds_encoder = encoder;
  }

  public static void _ds_setCtx(ServerContext c) {
    _ds_ctx = c;
  }

  protected EjbObjectBase(HomeObject h) throws RemoteException {
    _ds_homeObject = h;
    _ds_initBean();
  }

  public static Object _ds_lookupBean(String refstr) {
    // Special case, if no bean context (client side)
    // then context refs are not processed
    if (_ds_ctx == null)
      return null;
    return _ds_ctx.lookupBean(refstr);
  }

  public void _ds_initBean() {
    int n;
    synchronized (refLock) {
      // Read and incremented under one lock so no two beans get the same key, even when built on
      // different threads; keys start at "1000".
      n = _ds_refinc++;
    }
    _ds_refstr = String.valueOf(n);
    _ds_tcount = 0;
    // _ds_ctx must be set through _ds_setCtx before any instance is built, because the constructor
    // calls this method.
    _ds_ctx.addBean(_ds_refstr, this);
    // Set timeout, if greater then zero then we need to register this
    // bean with the timeout module for periodic scans
    int timeout = Misc.getIntProperty("Timeout");
    int interval = Misc.getIntProperty("Interval");
    // When either property is zero or negative the bean is never registered and _ds_tmax stays 0,
    // so a direct _ds_timecheck call would remove it at once.
    if (timeout > 0 && interval > 0) {
      // Number of scans the bean may sit idle: Timeout 300 with Interval 60 gives 5. Timeout 30
      // with Interval 60 divides to 0, so it is raised to 1 below.
      this._ds_tmax = timeout / interval;
      if (this._ds_tmax == 0)
        this._ds_tmax = 1;
      Misc.registerTimeouts(this);
    }
  }

  // Both home-object and session-objects use the following routines
  public void _ds_setRefstr(String refstr) {
    _ds_refstr = refstr;
  }

  public String _ds_getRefstr() {
    return _ds_refstr;
  }

  public Object _ds_getBeanCtx() throws RemoteException {
    return _ds_getBeanCtx(EjbTls.getAuthString(), EjbTls.getCtxString());
  }

  /**
   * This function should generate and return a local reference to the home-ctx of this bean Would be implemented by derived bean-stub classes in client
   * implementation referencing client-context-object
   */
  public Object _ds_getBeanCtx(String authstr, String ctxstr) throws RemoteException {
    return null;
  }

  public void remove() throws RemoteException, RemoveException {
  }

  /**
   * This function does the actual bean-remove operation for home-style call.
   * Must be implemented by derived classes.
   */
  protected void _ds_remove(boolean forced) {
  }

  /**
   * This function is called by the bean.remove() to reverse all local context link references.
   * If forced, the bean is also unregistered from the timeout module
   */
  public synchronized void _ds_removeRefs(boolean forced) {
    _ds_ctx.removeBean(_ds_refstr);
    if (forced)
      Misc.unregisterTimeouts(this);
    LinkedCtx p, pp;
    p = _ds_ctxlist;
    while (p != null) {
      // The next link is read before this entry is unlinked; clearing it first would lose the rest
      // of the chain.
      pp = (LinkedCtx) p._ds_getLink();
      p._ds_onRemove();
      p._ds_setLink(null);
      p = pp;
    }
    _ds_ctxlist = null;
  }

  /**
   * This method is used by EntityBeans to retrieve the primary key for this bean.
   * However, since this is not available in stateless or stateful beans, throw
   * the following exception
   */
  public Object getPrimaryKey() throws RemoteException {
    throw new RemoteException("Primary key is not available in session beans");

  }

  /**
   * This function is called whenever the bean is referenced even when a null
   * value is returned as the result of a method
   */
  public void _ds_referenced() {
    _ds_tcount = 0;
  }

  /**
   * Check for timeouts and return true/false to indicate whether still in use
   */
  public boolean _ds_timecheck() {
    // Pre-increment: with _ds_tmax of 5 the bean is removed on the fifth scan with no
    // _ds_referenced call in between. False is returned even if _ds_remove throws.
    if (++_ds_tcount >= _ds_tmax) {
      try {
        _ds_remove(false);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      return false;
    }
    else {
      synchronized (this) {
        LinkedCtx p = null;
        LinkedCtx c;
        LinkedCtx n;
        c = _ds_ctxlist;
        while (c != null) {
          // The successor is saved before the child check, and p only advances past kept entries,
          // so expired contexts are spliced out in one pass.
          n = (LinkedCtx) c._ds_getLink();
          // check for timeout
          if (!c._ds_timecheck()) {
            if (p != null)
              p._ds_setLink(n);
            else
              _ds_ctxlist = n;
          }
          else {
            p = c;
          }
          c = n;
        }
        return true;
      }
    }
  }

  /**
   * This function is used by subclasses to verify security authorization
   */
  protected boolean _ds_notInRole(String role) {
    // Needs both _ds_setEncoder and _ds_setAuthCheck to have been called first.
    String username = (String) _ds_encoder.getObject(EjbTls.getAuthString());
    if (_ds_authcheck.isUserInRole(_ds_homeObject._ds_ejbName, username, role))
      return false;
    return true;
  }

  public String _ds_getUsername() {
    return (String) _ds_encoder.getObject(EjbTls.getAuthString());
  }

  public void _ds_reset() {
  }

  public void ejbPassivate() throws RemoteException {
  }

  public synchronized void _ds_registerContext(LinkedCtx ctx) {
    // New contexts go to the front, so the list runs newest first.
    ctx._ds_setLink(_ds_ctxlist);
    _ds_ctxlist = ctx;
  }

  public synchronized void _ds_unregisterContext(LinkedCtx ctx) {
    LinkedCtx p, pp;
    p = _ds_ctxlist;
    pp = null;
    while (p != null) {
      // Matched by identity. Only the first match is unlinked, and a context not in the list
      // leaves the list unchanged.
      if (p == ctx) {
        if (pp != null)
          pp._ds_setLink(p._ds_getLink());
        else
          _ds_ctxlist = (LinkedCtx) p._ds_getLink();
        return;
      }
      pp = p;
      p = (LinkedCtx) p._ds_getLink();
    }
  }
}
