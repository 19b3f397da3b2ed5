/*
 * Provides a read-only JNDI Context whose names resolve through two hashtables: the map returned
 * by EjbTls.getNamingMap and the shared static globalMap. lookup first handles
 * java:comp/UserTransaction, then strips the java:comp/env/ prefix. It tries the EjbTls map, falls
 * back to the global map and resolves DelayedLookup entries on demand. Every bind, rebind, unbind,
 * rename and subcontext operation throws OperationNotSupportedException. list and listBindings
 * work only on the empty name and walk the keys of both maps through LocalNamingEnumeration, which
 * resolves each key by calling lookup again.
 */
package obvetor.ejb.jndi;

import obvetor.ejb.EjbTls;
import obvetor.jndi.DelayedLookup;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.CompoundName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.transaction.UserTransaction;

public class EjbContext extends ClassLoader implements Context {

  static final String bindingError =
    "Runtime modification of naming context is not permitted";
  static final String subContextError =
    "Runtime modification of naming context is not permitted";


  /**
   * Created on the first getNameParser call and then shared by all contexts; both getNameParser
   * forms ignore their argument.
   */
  static LocalNameParser parser = null;
  Hashtable env = null;
  /**
   * Shared by every EjbContext instance; its entries answer any lookup that misses in the thread's
   * map.
   */
  public static Hashtable globalMap = new Hashtable();

  /**
   * The environment is cloned, so later changes to the caller's table do not reach this context.
   */
  public EjbContext (Hashtable environment) {
    if (environment != null)
      this.env = (Hashtable) environment.clone();
  }

  public EjbContext () {}

  /**
   * Converts the Name to its string form and uses the string lookup, as lookupLink does too.
   */
  public final Object lookup(Name name)  throws NamingException {
    return (lookup(name.toString()));
  }

  protected Hashtable getMap () {
    return (EjbTls.getNamingMap());
  }

  public Hashtable getGlobalMap () {
    return (globalMap);
  }

  public Object lookup (String name) throws NamingException  {
    // The user transaction comes from EjbTls rather than from the maps, and a null one is reported
    // as NameNotFoundException.
    if (name.equals("java:comp/UserTransaction")) {
      UserTransaction xaction = EjbTls.getCurrentUserTransaction();
      if (xaction == null)
        throw (new NameNotFoundException());
      return (xaction);
    }

    // Env entries, ejb-refs and resources are stored without the "java:comp/env/" prefix that
    // beans look them up with. An entry in the thread's map hides a global entry with the same
    // name.
    String key = name.startsWith("java:comp/env/") ? name.substring(14) : name;
    Object presult = getMap().get(key);

    // fall back to the global map
    if ((presult == null) && (getGlobalMap() != null))
      presult = getGlobalMap().get(key);

    if (presult == null)
      throw (new NameNotFoundException());
    // A DelayedLookup is resolved with the full name as given, prefix included, and a null result
    // is reported as not found.
    if (presult instanceof DelayedLookup) {
      presult = ((DelayedLookup) presult).lookup(name);
      if (presult == null)
        throw (new NameNotFoundException());
    }
    return (presult);
  }

  public final void bind(Name name, Object realObj) throws NamingException {
    throw (new OperationNotSupportedException(bindingError));
  }

  public final void bind (String name, Object realObj) throws NamingException {
    throw (new OperationNotSupportedException(bindingError));
  }

  public final void rebind (Name name, Object realObj) throws NamingException  {
    throw (new OperationNotSupportedException(bindingError));
  }

  public final void rebind (String name, Object realObj) throws NamingException  {
    throw (new OperationNotSupportedException(bindingError));
  }

  public final void unbind (Name name) throws NamingException {
    throw (new OperationNotSupportedException(bindingError));
  }

  public final void unbind (String name) throws NamingException  {
    throw (new OperationNotSupportedException(bindingError));
  }

  public final void rename (Name oldName, Name newname) throws NamingException  {
    throw (new OperationNotSupportedException(bindingError));
  }

  public final void rename (String oldName, String newname) throws NamingException  {
    throw (new OperationNotSupportedException(bindingError));
  }

  public final NamingEnumeration list (Name name) throws NamingException {
    return (list(name.toString()));
  }

  /**
   * Only an empty or null name can be listed. The enumeration covers the thread map's keys and
   * then the global map's keys, so a key present in both maps appears twice.
   */
  public final NamingEnumeration list (String name) throws  NamingException {
    if ((name != null) && !name.equals(""))
      throw (new NamingException("Name must be empty"));

    if (getGlobalMap() != null)
      return (new LocalNamingEnumeration(getMap().keys(), getGlobalMap().keys(),  false));
      return (new LocalNamingEnumeration(getMap().keys(), null,  false));
  }


  public final NamingEnumeration listBindings (Name name) throws  NamingException {
    return (listBindings(name.toString()));
  }

  public final NamingEnumeration listBindings (String name) throws  NamingException {
    if ((name != null) && !name.equals(""))
      throw (new NamingException("Name must be empty"));

    if (getGlobalMap() != null)
      return (new LocalNamingEnumeration(getMap().keys(),  getGlobalMap().keys(), true));
      return (new LocalNamingEnumeration(getMap().keys(), null, true));
  }

  public void destroySubcontext (Name name)  throws NamingException {
    throw (new OperationNotSupportedException(subContextError));
  }

  public void destroySubcontext (String name) throws NamingException {
    throw (new OperationNotSupportedException(subContextError));
  }

  public Context createSubcontext (Name name)  throws NamingException {
    throw (new OperationNotSupportedException(subContextError));
  }

  public Context createSubcontext (String name) throws NamingException {
    throw (new OperationNotSupportedException(subContextError));
  }

  public Object lookupLink (Name name) throws NamingException {
    return (lookup(name.toString()));
  }

  public Object lookupLink (String name) throws NamingException {
    return (lookup(name));
  }

  public NameParser getNameParser (Name name) throws NamingException {
    if (parser == null)
      parser = new LocalNameParser();
    return (parser);
  }

  public NameParser getNameParser (String name) throws NamingException {
    if (parser == null)
      parser = new LocalNameParser();
    return (parser);
  }

  /**
   * Copies prefix and appends name, so prefix a and name b give a/b; the prefix passed in is not
   * changed.
   */
  public Name composeName (Name name, Name prefix) throws NamingException {
    Name result = (Name) prefix.clone();
    result.addAll(name);
    return (result);
  }

  public String composeName (String name, String prefix) throws NamingException {
    return (composeName(new CompositeName(name),
                        new CompositeName(prefix)).toString());
  }

  /**
   * Both this method and removeFromEnvironment change the environment table in place, creating it
   * if needed, and return the previous value for the key or null.
   */
  public Object addToEnvironment (String propName, Object propVal) throws NamingException {
    return (getEnvironment().put(propName, propVal));
  }

  public Object removeFromEnvironment (String propName) throws NamingException {
    return (getEnvironment().remove(propName));
  }

  /**
   * Returns the live table, not a copy, so changes made by callers affect this context.
   */
  public Hashtable getEnvironment () throws NamingException {
    if (env == null)
      return (env = new Hashtable());
    return (env);
  }

  public String getNameInNamespace () throws NamingException {
    return ("");
  }

  public void close () throws NamingException {}

  /**
   * Flat syntax makes each parsed name a single component, with no separator splitting it.
   */
  class LocalNameParser implements NameParser {
    Properties nameParserProps = new Properties();
    public LocalNameParser () {
      nameParserProps.put("jndi.syntax.direction","flat");
    }

    public Name parse (String name) throws NamingException {
      return (new CompoundName(name, nameParserProps));
    }
  }


  class LocalNamingEnumeration implements NamingEnumeration {
    Enumeration first;
    Enumeration second;
    boolean bindings;

    public LocalNamingEnumeration (Enumeration first, Enumeration second,
                                   boolean bindings) {
      this.first = first;
      this.second = second;
      this.bindings = bindings;
    }

    public Object next () throws NamingException {
      return (nextElement());
    }

    public boolean hasMore () throws NamingException {
      return (first.hasMoreElements() ||
              ((second != null) && second.hasMoreElements()));
    }

    /**
     * Drains both enumerations so that later hasMore calls return false.
     */
    public void close () {
      while (first.hasMoreElements())
        first.nextElement();
      if (second != null) {
        while (second.hasMoreElements())
          second.nextElement();
      }
    }

    public boolean hasMoreElements () {
      return (first.hasMoreElements() ||
              ((second != null) && second.hasMoreElements()));
    }

    /**
     * Names come from the first enumeration until it is exhausted, then from the second. Each name
     * is resolved through lookup, so a key found in both maps resolves to the thread-map entry
     * both times. A failed lookup yields a null element instead of an exception. Otherwise the
     * result is a Binding holding the object, or a NameClassPair holding its class name.
     */
    public Object nextElement () {
      String name;
      if ((second != null) && !first.hasMoreElements())
        name = (String) second.nextElement();
      else
        name = (String) first.nextElement();

      if (name == null)
        return (null);
      Object obj;
      try {
        obj = lookup(name);
      }
      catch (NamingException e) {
        obj = null;
      }
      if (obj == null)
        return (null);
      else {
        if (bindings)
          return (new Binding(name, obj));
        else
          return (new NameClassPair(name, obj.getClass().getName()));
      }
    }
  }

}
