/*
 * Starts one EJB server per test class in a child JVM through ChildProcess. Its ejb.ini names an
 * H2 data source, a users file and CreateTable as a startup class. The test JVM looks up the
 * server's EjbJndiRemote over RMI and calls homes and beans by reflection, since their interfaces
 * exist only in out.jar, which the beans class loader reads. The tests cover session bean state,
 * handles, authorization, idle removal, entity finders and the state after a rollback. The server,
 * remote reference and loader are statics shared by every test.
 */
package obvetor.ejb.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import obvetor.ejb.client.EjbJndiRemote;
import obvetor.ejbtools.BeanJars;
import obvetor.testutil.ChildProcess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.NoSuchObjectException;
import java.util.Collection;

import javax.ejb.DuplicateKeyException;
import javax.ejb.FinderException;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The EJB server in a child JVM with a bean jar made by the EJB compiler and an H2 data source,
 * called by a client.
 */
public class EjbServerTest {
  /**
   * As a plain static rather than a rule, the folder is created in startServer and deleted in
   * stopServer by hand.
   */
  static TemporaryFolder folder = new TemporaryFolder();
  static ChildProcess server;
  static EjbJndiRemote srv;
  static ClassLoader beans;
  /**
   * Captured when the class loads, so stopServer can restore the loader that home replaces.
   */
  static ClassLoader threadLoader = Thread.currentThread().getContextClassLoader();

  @BeforeClass
  public static void startServer() throws Exception {
    folder.create();
    File dir = folder.getRoot();
    File outJar = BeanJars.outJar(dir);
    int port = ChildProcess.freePort();
    // The in-memory database lives in the server JVM. DB_CLOSE_DELAY=-1 keeps it, and
    // CreateTable's table, alive between that JVM's connections.
    String url = "jdbc:h2:mem:ejbtest;DB_CLOSE_DELAY=-1";
    try (FileWriter w = new FileWriter(new File(dir, "users.txt"))) {
      // Defines user alice with password secret, which home and the wrong-password check use.
      w.write("*,alice,secret\n");
    }
    try (FileWriter w = new FileWriter(new File(dir, "ejb.ini"))) {
      // unuse.timeout 3 and unuse.interval 1 drive the idle removal that sessionBeans waits 5 s
      // for. The startup line passes the database url to CreateTable.main.
      w.write("server.port: " + port + "\nserver.address: 127.0.0.1\nejbJar: out.jar\n"
          + "unuse.timeout: 3\nunuse.interval: 1\nauthParam.file: users.txt\n"
          + "defaultDataSource: testdb\ndataSource.name: testdb\n"
          + "dataSource.testdb.driverClass: org.h2.Driver\ndataSource.testdb.url: " + url + "\n"
          + "startup.synchronous: obvetor.ejb.server.EjbServerTest$CreateTable " + url + "\n");
    }
    // Beans that other beans reference must be on the server's class path
    String cp = System.getProperty("java.class.path");
    // The property is changed only while the child process is built, and the finally block
    // restores it for the rest of this JVM.
    System.setProperty("java.class.path", cp + File.pathSeparator + outJar.getAbsolutePath());
    try {
      server = new ChildProcess(dir, "obvetor.ejb.server.EjbServer", "-c", "ejb.ini");
    } finally {
      System.setProperty("java.class.path", cp);
    }
    // Waits up to 30 s for the server's ready line; on failure the server's output becomes the
    // assertion message.
    assertTrue(server.output(), server.waitFor("operational at", 30000));
    // The bean jar's loader has the test's loader as parent, so the shared API classes come from
    // there.
    beans = new URLClassLoader(new URL[] { outJar.toURI().toURL() }, EjbServerTest.class.getClassLoader());
    srv = (EjbJndiRemote) new InitialContext().lookup("rmi://127.0.0.1:" + port + "/EjbServer");
  }

  /** Startup class of the server: creates the entity bean's table */
  public static class CreateTable {
    /**
     * Runs inside the server JVM, so DriverManager opens the same in-memory database the data
     * source uses; the columns match the Item bean's id, name and qty.
     */
    public static void main(String[] args) throws Exception {
      java.sql.DriverManager.getConnection(args[0]).createStatement()
          .execute("CREATE TABLE Item (id INT PRIMARY KEY, name VARCHAR(40), qty INT)");
    }
  }

  @AfterClass
  public static void stopServer() {
    // The server is null when startServer failed before creating it.
    if (server != null) server.stop();
    Thread.currentThread().setContextClassLoader(threadLoader);
    folder.delete();
  }

  /**
   * Picks the first public method with the given name and argument count, so overloads with equal
   * counts are not told apart. The target's own exception is rethrown unwrapped, so tests can
   * catch DuplicateKeyException or FinderException directly.
   */
  static Object call(Object o, String name, Object... args) throws Exception {
    for (Method m : o.getClass().getMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        try {
          return m.invoke(o, args);
        } catch (InvocationTargetException e) {
          throw (Exception) e.getCause();
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  static Object home(String name) throws Exception {
    // Stubs of the beans' interfaces are resolved through the bean jar
    Thread.currentThread().setContextClassLoader(beans);
    // Logs in as the user from users.txt.
    return srv.getEjbHome(name, "alice", "secret");
  }

  /**
   * Round-trips the object through Java serialization, as a client that stores a handle would.
   */
  static Object serialized(Object o) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(o);
    }
    return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
  }

  @Test
  public void sessionBeans() throws Exception {
    Object greeter = call(home("Greeter"), "create");
    assertEquals("Hello, Bob", call(greeter, "greet", "Bob"));
    // A Required transaction twice in a row, calling the Counter bean through java:comp/env/ejb
    assertEquals(6, call(greeter, "countTwice", 3));
    assertEquals(8, call(greeter, "countTwice", 4));

    Object counterHome = home("Counter");
    // A counter created with 5 gives 7 after add(2), and total still reads 7. The serialized
    // handle reaches the same bean: 7 + 3 = 10. The home handle's home creates a new counter whose
    // total is 1.
    Object counter = call(counterHome, "create", 5);
    assertEquals(7, call(counter, "add", 2));
    assertEquals(7, call(counter, "total"));
    Object handle = serialized(call(counter, "getHandle"));
    assertEquals(10, call(call(handle, "getEJBObject"), "add", 3));
    Object homeHandle = serialized(call(counterHome, "getHomeHandle"));
    assertEquals(1, call(call(call(homeHandle, "getEJBHome"), "create", 1), "total"));

    try {
      // A wrong password is rejected with a RemoteException whose message contains "Not
      // authorized".
      srv.getEjbHome("Counter", "alice", "wrong");
      fail();
    } catch (java.rmi.RemoteException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Not authorized"));
    }

    // An idle bean is removed after unuse.timeout (3 s, scanned every second)
    Thread.sleep(5000);
    try {
      call(counter, "total");
      fail();
    } catch (java.rmi.RemoteException e) {
      // The NoSuchObjectException may arrive directly or as the cause of another RemoteException.
      assertTrue(e.toString(), e instanceof NoSuchObjectException || e.getCause() instanceof NoSuchObjectException);
    }
    // The stateless home makes a new bean in place of its removed one
    assertEquals("Hello, Bob", call(call(home("Greeter"), "create"), "greet", "Bob"));
  }

  @Test
  public void entityBean() throws Exception {
    Object home = home("Item");
    call(home, "create", 1, "nut", 5);
    Object bolt = call(home, "create", 2, "bolt", 10);
    try {
      // Key 1 already exists, so create fails with DuplicateKeyException.
      call(home, "create", 1, "other", 1);
      fail();
    } catch (DuplicateKeyException e) {
    }
    Object nut = call(home, "findByPrimaryKey", 1);
    assertEquals("nut", call(nut, "getName"));
    assertEquals(2, ((Collection) call(home, "findAll")).size());
    // Only bolt, with qty 10, exceeds 7; nut has 5.
    assertEquals(1, ((Collection) call(home, "findQtyGreaterThan", 7)).size());

    call(nut, "setName", "washer");
    // findByName selects in the table, so it finds the stored update
    Collection found = (Collection) call(home, "findByName", "washer");
    assertEquals(1, found.size());
    assertEquals("washer", call(found.iterator().next(), "getName"));
    Object handle = serialized(call(nut, "getHandle"));
    // The bean reached through the serialized handle still has qty 5, since only the name changed.
    assertEquals(5, call(call(handle, "getEJBObject"), "getQty"));

    // Removing bolt deletes its row, so findAll then finds one item and looking up key 2 throws
    // FinderException.
    call(bolt, "remove");
    assertEquals(1, ((Collection) call(home, "findAll")).size());
    try {
      call(home, "findByPrimaryKey", 2);
      fail();
    } catch (FinderException e) {
    }

    // A change that a Counter transaction rolls back is read from the table again
    try {
      call(call(home("Counter"), "create", 0), "renameAndFail", 1, "changed");
      fail();
    } catch (java.rmi.RemoteException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("EJBException"));
    }
    // The rolled-back rename leaves item 1 named washer.
    assertEquals("washer", call(call(home, "findByPrimaryKey", 1), "getName"));
  }
}
