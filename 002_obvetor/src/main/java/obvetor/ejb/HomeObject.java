package obvetor.ejb;

import obvetor.ejb.client.EjbHandle;
import obvetor.ejb.client.EjbJndiRemote;
import obvetor.ejb.jndi.LocalEjbLookup;
import obvetor.ejb.server.EjbServer;

import java.io.PrintStream;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

/**
 * This is the base class of all EJB home interfaces and contains shared logic and function used by all of them
 */

public abstract class HomeObject {
  /**
   * isStateless is also read by EjbObjectContext.detachInstance to enforce commit-before-return.
   */
  boolean isSession, isStateless;
  // All entries in the hashtable point to EjbObjectBase (sub-classes)
  Hashtable handleTable = null;
  int keySeq = 1;
  protected EjbServer server = null;
  protected String jndiName = null;
  EjbHandle homeHandle = null;

  public Hashtable _ds_env = new Hashtable();
  public String _ds_ejbName = null;

  // Set these data-structures to the exact names of any other (non-local) EJBs
  // referenced from inside this bean, including all foreign-key mappings (CMP), and
  // all jndi-looked-up beans using the java:comp/env/ejb prefix. Specify the name,
  // the home-class-name (unless an alias) the remote method name of the EJB and the bean-type
  protected String[][] requiredEjbRefs = null;

  // Set these data-structures to the exact names of any other (non-container-managed)
  // resources referenced from inside this bean including, datasources, queues, jms, javamail, etc.
  // Use the exact jndi-name of the resource and the exact class name of the resource
  protected String[][] requiredResRefs = null;

  int refnum;

  static final Class[] stubLoaderArgs = {
      EjbJndiRemote.class,
      String.class
  };

  protected HomeObject(boolean session, boolean stateless) throws RemoteException {
    isSession = session;
    isStateless = stateless;
  }

  public void setRefnum(int refn) {
    this.refnum = refn;
  }

  public int getRefnum() {
    return this.refnum;
  }

  /**
   * Synchronized so concurrent makeHandle calls never share a sequence number; numbering starts at
   * 1.
   */
  protected synchronized int getKeySeq() {
    return keySeq++;
  }

  /**
   * Lazily created with a re-check under the lock so two threads cannot each install a separate
   * table.
   */
  protected void addBeanHandle(String key, Object bean) {
    if (handleTable == null)
      synchronized (this) {
        if (handleTable == null)
          handleTable = new Hashtable();
      }
    handleTable.put(key, bean);
  }

  /**
   * This function must be implemented by all subclasses
   */
  public abstract EJBHome getHomeCtx(String username, String context)
      throws RemoteException;

  public void removeBeanHandle(EjbHandle eh) {
    if (eh == null || handleTable == null)
      return;
    handleTable.remove(eh.getKey());
  }

  protected EJBObject locateByKey(String key) throws RemoteException,
      FinderException {
    throw new RemoteException("Entity handles are not yet supported");
  }

  public Object locateObject(EjbHandle eh) throws RemoteException {
    // Session and entity handles are rejected when sent to the other kind of home.
    if (eh.isSessionBean() != isSession)
      throw new RemoteException("Home/bean type mismatch");
    if (isSession) {
      Object obj = null;
      if (handleTable != null)
        obj = handleTable.get(eh.getKey());
      // A key not in the table (never issued by this home, or already removed) yields
      // NoSuchObjectException.
      if (obj == null)
        throw new NoSuchObjectException("Session bean was not found");
      return obj;
    }
    else {
      try {
        return locateByKey(eh.getKey());
      }
      catch (FinderException ex) {
        throw new EJBException("Entity bean not found");
      }
    }
  }

  public void setServer(EjbServer s, String n) {
    // This is used now for all handle and ref lookups
    server = s;
    jndiName = n;
  }

  public EjbHandle makeHandle(EjbObjectBase eo) throws RemoteException {
    if (isSession) {
      // Key shape "_DS_SESSION.<millis>.<seq>". The sequence number keeps keys distinct when two
      // handles are made in the same millisecond.
      String handle = "_DS_SESSION." + String.valueOf(System.currentTimeMillis())
          + "." + getKeySeq();
      this.addBeanHandle(handle, eo);
      return new EjbHandle(EjbServer.isProtoJrmp, false, true, isStateless, server.getHostString(), jndiName, handle);
    }
    else {
      throw new RemoteException("Entity handles not yet supported");
    }
  }

  public void remove(Handle handle) throws RemoteException,
      RemoveException {

    if (!(handle instanceof EjbHandle))
      throw new RemoteException("Incompatible handle");

    Object obj = locateObject((EjbHandle) handle);
    if (obj != null)
      ((EJBObject) obj).remove();
    else
      throw new RemoteException("Object not found");
  }

  public void remove(Object key) throws RemoteException, RemoveException {
    throw new RemoveException("Session beans cannot be removed using primary key");
  }

  public HomeHandle getHomeHandle() throws RemoteException {
    if (homeHandle == null)
      synchronized (this) {
        if (homeHandle == null)
          homeHandle = new EjbHandle(EjbServer.isProtoJrmp, true, false, false, server.getHostString(), jndiName, "");
      }
    return homeHandle;
  }

  // Stuff added to support new verification of resources
  public abstract Class getRemoteClass();

  public String getBeanType() {
    return "Session";
  }

  boolean setEjbs(Hashtable ejbHomes, PrintStream err) {
    boolean hadError = false;
    try {
      EjbJarLoader loader = (EjbJarLoader) getClass().getClassLoader();
    }
    catch (Exception ex) {
    }
    // Each row is {reference name, home class name, remote class name, bean type}. A name with no
    // home in ejbHomes ends in the generic catch and counts as an error.
    for (int i = 0; i < requiredEjbRefs.length; i++) {
      String[] refentry = requiredEjbRefs[i];
      String refname = refentry[0];
      String ejbname = refentry[1];
      String remotename = refentry[2];
      String beantype = refentry[3];
      try {
        HomeObject hobj = (HomeObject) ejbHomes.get(ejbname);
        // Verify remote-className and if bean-type (Session/Entity) matches
        String className = hobj.getRemoteClass().getName();
        // Class name and bean type are compared ignoring case.
        if (!className.equalsIgnoreCase(remotename)) {
          err.println("Error: Expected remote class for Ejb-home \"" + ejbname + "\" is \"" +
              remotename + "\" actual \"" + className + "\"");
          hadError = true;
        }
        else if (!hobj.getBeanType().equalsIgnoreCase(beantype)) {
          err.println("Error: Expected bean-type Ejb-home \"" + ejbname + "\" is \"" +
              beantype + "\" actual \"" + hobj.getBeanType() + "\"");
          hadError = true;
        }
        else if (_ds_env.get(refname) != null) {
          // Is there an already-used resource/ejb with this jndi-name
          err.println("Error: JNDI name collision for \"" + refname + "\"");
          hadError = true;
        }
        else {
          server.getLocalServerRef();
          // The referenced class must be loadable from the server class-path
          try {
            // A load failure is reported, but the lookup entry below is still registered.
            Class.forName(ejbname);
          }
          catch (Exception ex) {
            hadError = true;
            err.println("Class \"" + ejbname + "\" not found, should be on CLASSPATH for linked EJB references");
          }
          // We punt the remote reference to the jndi-lookup
          _ds_env.put(refname, new LocalEjbLookup(server, ejbname));
        }
      }
      catch (RemoteException ex2) {
        err.println("Error referencing EJB home \"" + ejbname + "\": " + ex2.toString());
        Throwable detail = ex2.detail;
        // Only an exact ClassNotFoundException detail gets the classpath hint; subclasses do not.
        if (detail != null && detail.getClass() == ClassNotFoundException.class) {
          err.println("** The JAR files for all internally referenced EJBs must be on server classpath **");
        }
        hadError = true;
      }
      catch (ClassCastException ex) {
        ex.printStackTrace();
        hadError = true;
      }
      catch (Exception ex) {
        ex.printStackTrace();
        hadError = true;
      }
    }
    return !hadError;
  }

  boolean setResources(Hashtable resources, PrintStream err) {
    boolean hadError = false;

    // Each row is {JNDI name, class name, type name}; only the first two are checked.
    for (int i = 0; i < requiredResRefs.length; i++) {
      String[] refentry = requiredResRefs[i];
      String refname = refentry[0];
      String classname = refentry[1];
      String typename = refentry[2];
      Object obj = resources.get(refname);
      if (obj == null) {
        err.println("Expected resource \"" + refname + "\" of type \"" + classname +
            "\" not found");
        hadError = true;
      }
      else {
        try {
          // Verify this obj is of correct type
          Class cls = Class.forName(classname);
          Class objcls = obj.getClass();
          // Subclasses and implementers of the named class are accepted.
          if (!(cls.isAssignableFrom(objcls))) {
            err.println("Resource at JNDI name \"" + refname + "\" is not of expected class \"" + classname + "\"");
            hadError = true;
          }
        }
        catch (ClassNotFoundException ex) {
          err.println("Resource class \"" + classname + "\" not found");
          hadError = true;
        }
      }
    }
    return !hadError;
  }

  public boolean setEnvironment(Hashtable ejbs, Hashtable resources, PrintStream err) {
    // Both checks run even when the first fails, so every problem is reported in one pass.
    boolean ret = true;

    // Establish all used external EJB links
    if (requiredEjbRefs != null && requiredEjbRefs.length > 0) {
      System.out.println("Resolving inter-EjbServer EJB references for EJB \"" + jndiName + "\"");
      if (!setEjbs(ejbs, err))
        ret = false;
    }

    // Establish all used resources links
    if (requiredResRefs != null && requiredResRefs.length > 0) {
      System.out.println("Resolving resource references for EJB \"" + jndiName + "\"");
      if (!setResources(resources, err))
        ret = false;
    }

    return ret;
  }
}
