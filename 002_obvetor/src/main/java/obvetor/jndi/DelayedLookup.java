package obvetor.jndi;

import javax.naming.NamingException;

/**
 * A naming entry whose object is made only when it is looked up.
 */
public interface DelayedLookup {
  Object lookup(String name) throws NamingException;
}
