package obvetor.ejb.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

/**
 * The initial context factory of the EJB server (java.naming.factory.initial): beans get an
 * EjbContext.
 */
public class EjbContextFactory implements InitialContextFactory {
  public Context getInitialContext(Hashtable environment) {
    return new EjbContext(environment);
  }
}
