/*
 * Tests EjbContext as a read-only JNDI context. Names are resolved first from the naming map set
 * on EjbTls for the thread, then from the shared static globalMap. java:comp/UserTransaction comes
 * from the current user transaction held by EjbTls. Both stores outlive a test, so clear empties
 * the global map and resets the EjbTls resources after each test.
 */
package obvetor.ejb.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import obvetor.ejb.EjbTls;
import obvetor.ejb.deploy.TransactionManager;
import obvetor.jndi.DelayedLookup;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

import org.junit.After;
import org.junit.Test;

public class EjbContextTest {
  Context ctx = new EjbContext();

  @After
  public void clear() {
    EjbContext.globalMap.clear();
    // Resets what EjbTls holds, so a naming map or user transaction set by one test does not reach
    // the next.
    EjbTls.initializeEjbResources();
  }

  /**
   * Only NameNotFoundException counts; any other NamingException escapes and fails the test.
   */
  static void notFound(Context ctx, String name) throws NamingException {
    try {
      ctx.lookup(name);
      fail(name);
    } catch (NameNotFoundException e) {
    }
  }

  @Test
  public void beanEntriesHideGlobalOnesUnderJavaCompEnv() throws NamingException {
    EjbContext.globalMap.put("jdbc/db", "global db");
    EjbContext.globalMap.put("greeting", "global");
    Hashtable env = new Hashtable();
    env.put("greeting", "Hello");
    // DelayedLookup values are called with the full looked-up name. A call that returns null, as
    // for ejb/None, makes the lookup fail as not found.
    env.put("ejb/Other", (DelayedLookup) name -> name.endsWith("Other") ? "home of " + name : null);
    env.put("ejb/None", (DelayedLookup) name -> null);
    EjbTls.setNamingMap(env);

    assertEquals("Hello", ctx.lookup("java:comp/env/greeting"));
    // The bean's map answers both the prefixed and the bare name.
    assertEquals("Hello", ctx.lookup("greeting"));
    // jdbc/db is not in the bean's map, so the lookup falls through to globalMap under the name
    // without its java:comp/env/ prefix.
    assertEquals("global db", ctx.lookup("java:comp/env/jdbc/db"));
    assertEquals("home of java:comp/env/ejb/Other", ctx.lookup("java:comp/env/ejb/Other"));
    notFound(ctx, "java:comp/env/ejb/None");
    notFound(ctx, "java:comp/env/missing");
  }

  @Test
  public void userTransactionComesFromTheCurrentCall() throws NamingException {
    // With no current user transaction set, the name is not found.
    notFound(ctx, "java:comp/UserTransaction");
    TransactionManager tm = new TransactionManager();
    EjbTls.setCurrentUserTransaction(tm);
    assertSame(tm, ctx.lookup("java:comp/UserTransaction"));
  }

  @Test
  public void isReadOnly() throws NamingException {
    // Every write operation must throw OperationNotSupportedException; the default case of the
    // switch covers destroySubcontext.
    String[] ops = { "bind", "rebind", "unbind", "rename", "createSubcontext", "destroySubcontext" };
    for (String op : ops) {
      try {
        switch (op) {
          case "bind": ctx.bind("a", "b"); break;
          case "rebind": ctx.rebind("a", "b"); break;
          case "unbind": ctx.unbind("a"); break;
          case "rename": ctx.rename("a", "b"); break;
          case "createSubcontext": ctx.createSubcontext("a"); break;
          default: ctx.destroySubcontext("a");
        }
        fail(op);
      } catch (OperationNotSupportedException e) {
      }
    }
    try {
      // Listing a subcontext must fail with some NamingException.
      ctx.list("sub");
      fail();
    } catch (NamingException e) {
    }
  }
}
