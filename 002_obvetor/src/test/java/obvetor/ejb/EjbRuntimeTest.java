/*
 * Tests three parts of the runtime. Key strings are built with EjbUtils.addLenStr and read back by
 * EjbKeyTokenizer. Container-managed transactions run through attachInstance and detachInstance of
 * a session context against an in-memory H2 table. EjbJarLoader reads bean names and home classes
 * from a jar's descriptor. The transaction test first sets one DefaultServerContext on both
 * EjbObjectBase and Misc. Each call then reaches the current transaction through the transaction
 * manager that EjbTls holds for the thread.
 */
package obvetor.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import obvetor.ejb.client.Misc;
import obvetor.ejb.server.DefaultServerContext;
import obvetor.ejbtools.BeanJars;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.ejb.EJBHome;
import javax.transaction.TransactionRolledbackException;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The key format, the container's transactions and the bean jar loader */
public class EjbRuntimeTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  static String key(String... fields) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < fields.length; i++) {
      if (i > 0) sb.append(':');
      EjbUtils.addLenStr(sb, fields[i]);
    }
    return sb.toString();
  }

  @Test
  public void keyStringsReadBackFieldByField() {
    // The fields include one containing both ':' and '.', an empty string and a null, and the
    // tokenizer must return each one unchanged, keeping "" apart from null.
    String k = key("7", "a:1.b", "", null, "x");
    EjbKeyTokenizer tk = new EjbKeyTokenizer(k);
    assertEquals("7", tk.next());
    assertEquals("a:1.b", tk.next());
    assertEquals("", tk.next());
    assertNull(tk.next());
    assertEquals("x", tk.next());
    // Each malformed string must make next() throw a RuntimeException on the first or the second
    // read; reaching fail means both reads returned.
    for (String bad : new String[] { "3.ab", "x.ab", "1.ab" }) {
      EjbKeyTokenizer t = new EjbKeyTokenizer(bad);
      try {
        t.next();
        t.next();
        fail(bad);
      } catch (RuntimeException e) {
      }
    }
  }

  /**
   * Uses a fresh connection from the data source rather than the bean's transaction connection, so
   * it counts only committed rows.
   */
  static int count(JdbcDataSource ds) throws Exception {
    try (Connection c = ds.getConnection(); ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM t")) {
      rs.next();
      return rs.getInt(1);
    }
  }

  /** A container-managed call: the transaction ends when the call does, committed or rolled back */
  static void call(EjbSessionObject bean, JdbcDataSource ds, boolean rollback) throws Exception {
    // Attaching with TX_REQUIRED starts the call's transaction. The connection is then taken from
    // the thread's transaction manager, so the insert belongs to that transaction.
    bean._ds_context.attachInstance(bean, EjbObjectBase.TX_REQUIRED);
    Connection c = EjbTls.getTransactionManager().getConnection(ds);
    int before = count(ds);
    c.createStatement().executeUpdate("INSERT INTO t VALUES (1)");
    // The separate connection still sees the old count, which shows the insert is held back until
    // detachInstance ends the transaction.
    assertEquals(before, count(ds));
    if (rollback) bean._ds_context.setRollbackOnly();
    bean._ds_context.detachInstance();
  }

  @Test
  public void containerTransactionsCommitOrRollBackEachCall() throws Exception {
    JdbcDataSource ds = new JdbcDataSource();
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes;
    // without it the table created below would be gone for the next connection.
    ds.setURL("jdbc:h2:mem:tx;DB_CLOSE_DELAY=-1");
    try (Connection c = ds.getConnection()) {
      c.createStatement().execute("CREATE TABLE t (n INT)");
    }
    DefaultServerContext ctx = new DefaultServerContext();
    EjbObjectBase._ds_setCtx(ctx);
    Misc.setContext(ctx);
    // The anonymous home returns null from both overridden methods, which this test never calls.
    HomeObject home = new HomeObject(true, true) {
      public EJBHome getHomeCtx(String username, String context) { return null; }
      public Class getRemoteClass() { return null; }
    };
    EjbSessionObject bean = new EjbSessionObject(home) {};
    bean._ds_context = new EjbSessionContext(home, bean, null, false);

    // Two committed calls raise the count to 1 and then 2. The third call is marked rollback-only,
    // so the count stays at 2.
    call(bean, ds, false);
    assertEquals(1, count(ds));
    call(bean, ds, false);
    assertEquals(2, count(ds));
    call(bean, ds, true);
    assertEquals(2, count(ds));
    // A called bean marked the shared transaction for rollback: the commit fails and says so
    bean._ds_context.attachInstance(bean, EjbObjectBase.TX_REQUIRED);
    // Here rollback-only is set on the transaction manager itself rather than through the context,
    // so the detach that tries to commit has to report it.
    EjbTls.getTransactionManager().setRollbackOnly();
    try {
      bean._ds_context.detachInstance();
      fail();
    } catch (TransactionRolledbackException e) {
    }
    // Even after the failed commit, the thread no longer holds a transaction manager.
    assertNull(EjbTls.getTransactionManager());
  }

  /**
   * With a null descriptor the jar has no entries at all; otherwise it holds only
   * META-INF/ejb-jar.xml.
   */
  static void jar(File f, String descriptor) throws IOException {
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(f))) {
      if (descriptor != null) {
        out.putNextEntry(new ZipEntry("META-INF/ejb-jar.xml"));
        out.write(descriptor.getBytes());
      }
    }
  }

  @Test
  public void jarLoaderReadsNamesAndDefinesTheJarsClasses() throws Exception {
    File dir = folder.getRoot();
    EjbJarLoader loader = new EjbJarLoader(BeanJars.inJar(dir, "ejb-jar.xml"));
    assertEquals("[Counter, Greeter, Item]", loader.getEjbNames().toString());
    assertEquals("testbeans.ItemHome", loader.getEjbHomeClass("Item"));
    // An ejb-name the descriptor does not declare gives null, not an exception.
    assertNull(loader.getEjbHomeClass("Nothing"));
    assertTrue(loader.hasClass("testbeans.ItemBean"));
    // Asking to resolve defines the class in this loader. A second load returns the same Class
    // object, and a platform class comes back as the shared String.class.
    Class c = loader.loadClass("testbeans.ItemBean", true);
    assertSame(loader, c.getClassLoader());
    assertSame(c, loader.loadClass("testbeans.ItemBean", false));
    assertSame(String.class, loader.loadClass("java.lang.String", false));

    File bad = new File(dir, "bad.jar");
    // The three cases are a jar with no descriptor, a descriptor whose root is not ejb-jar, and a
    // session entry with only an ejb-name. Each rewrites bad.jar, and each must make the
    // constructor throw IOException.
    for (String descriptor : new String[] { null, "<other/>", "<ejb-jar><enterprise-beans><session>"
        + "<ejb-name>X</ejb-name></session></enterprise-beans></ejb-jar>" }) {
      jar(bad, descriptor);
      try {
        new EjbJarLoader(bad);
        fail(descriptor);
      } catch (IOException e) {
      }
    }
  }
}
