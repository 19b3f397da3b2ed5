/*
 * Drives the entity bean wizard's frames with GuiDriver against an H2 file database holding a
 * CUSTOMER table. The main test goes from the data source step through the table and column steps
 * to Finishup. It compiles the written sources, runs EjbCompiler on them and serves the result
 * with EjbServer in a child JVM. It then reads the stored row back through a new connection. The
 * other tests check that a missing table and a bad url show message boxes. tearDown stops the
 * server, restores the context class loader, disposes every window and closes conn.
 */
package obvetor.ejbtools.EntityBeanWizard;

import static obvetor.tools.GuiDriver.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.InitialContext;
import javax.tools.ToolProvider;

import obvetor.ejb.client.EjbJndiRemote;
import obvetor.ejbtools.BeanJars;
import obvetor.jdbc.DsConnectionPool;
import obvetor.testutil.ChildProcess;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The entity bean wizard against an H2 database with a table, driven through its frames under a
 * display; the bean it writes is compiled by the EJB compiler and served by the EJB server.
 */
public class EntityBeanWizardTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    String url;
    Connection conn;
    DataSourceFrame start;
    ChildProcess server;
    /**
     * Restored in tearDown, since the main test replaces the thread's context loader.
     */
    ClassLoader threadLoader = Thread.currentThread().getContextClassLoader();

    @Before
    public void setUp() throws Exception
    {
        // Written at once, as the server is stopped by killing it
        url = "jdbc:h2:" + new File(tmp.getRoot(), "wizdb").getAbsolutePath() + ";WRITE_DELAY=0";
        // The test keeps its own connection for setup and checks; it is closed before the server
        // starts and reopened after it stops.
        conn = DriverManager.getConnection(url, "sa", "");
        conn.createStatement().execute(
            "CREATE TABLE CUSTOMER(ID INT PRIMARY KEY, NAME VARCHAR(40), BALANCE DECIMAL(10,2))");
        // The driver and user are filled in here; each test sets its own url.
        start = new DataSourceFrame();
        start.driver.setText("org.h2.Driver");
        start.username.setText("sa");
        start.setVisible(true);
    }

    @After
    public void tearDown() throws Exception
    {
        if (server != null)
            server.stop();
        Thread.currentThread().setContextClassLoader(threadLoader);
        for (Window w : Window.getWindows())
            w.dispose();
        // In the main test this closes the connection reopened after the server stopped.
        conn.close();
    }

    /** Presses Next on column step c; the step shown then */
    static TableColumn next(TableColumn c) throws Exception
    {
        // Waits for the current step to close, then returns whichever column step is showing. It
        // returns null once the last column passes to Finishup.
        click(c, "Next >>");
        waitGone(c);
        for (Window w : Window.getWindows())
            if (w instanceof TableColumn && w.isShowing())
                return (TableColumn)w;
        return null;
    }

    static Object call(Object o, String name, Object... args) throws Exception
    {
        // Exceptions thrown by the target arrive wrapped in InvocationTargetException.
        for (Method m : o.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
                return m.invoke(o, args);
        throw new NoSuchMethodException(name);
    }

    /** Next on the data source step with the test database; the table step */
    TableFrame tableStep() throws Exception
    {
        start.url.setText(url);
        click(start.next);
        return waitFor(TableFrame.class);
    }

    @Test
    public void makesABeanThatTheEjbServerServes() throws Exception
    {
        TableFrame tf = tableStep();
        tf.table.select("CUSTOMER");
        assertEquals("CUSTOMER", tf.table.getSelectedItem());
        click(tf.next);

        TableColumn id = waitFor(TableColumn.class);
        // The ID column is INTEGER, and the wizard proposes bean field id of type int.
        assertTrue(text(id), text(id).contains("INTEGER\nBean field\nid\nField type\nint\n"));
        // Marks ID as the primary key; NAME and BALANCE then pass with their proposed settings.
        id.primaryKey.setState(true);
        TableColumn name = next(id);
        assertTrue(text(name), text(name).contains("VARCHAR, nullable\nBean field\nname\nField type\nString\n"));
        next(next(name));

        Finishup fin = waitFor(Finishup.class);
        File out = tmp.newFolder("out");
        fin.beanName.setText("Customer");
        fin.packageName.setText("wiz");
        fin.folder.setText(out.getPath());
        click(fin.finishButton);
        // Dismisses the confirmation box that names the bean and the table.
        answer("Entity bean Customer for table CUSTOMER written:", "OK");

        // The EJB compiler takes a jar of the compiled sources and the descriptor
        File dir = tmp.getRoot();
        File classes = tmp.newFolder("classes");
        // The wizard's sources in out/wiz are compiled against the test class path, then jarred
        // with its descriptor as the compiler's input.
        List<String> args = new ArrayList<String>(List.of("-d", classes.getPath(), "-cp",
            System.getProperty("java.class.path")));
        for (File f : new File(out, "wiz").listFiles())
            args.add(f.getPath());
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        File in = new File(dir, "in.jar");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(in))) {
            z.putNextEntry(new ZipEntry("META-INF/ejb-jar.xml"));
            z.write(Files.readAllBytes(new File(out, "META-INF/ejb-jar.xml").toPath()));
            for (File f : new File(classes, "wiz").listFiles()) {
                z.putNextEntry(new ZipEntry("wiz/" + f.getName()));
                z.write(Files.readAllBytes(f.toPath()));
            }
        }
        File outJar = new File(dir, "out.jar");
        String log = BeanJars.compile(dir, in, outJar);
        assertTrue(log, log.contains("EJB compilation successful"));

        // The EJB server serves it against the same table, with the ini lines the wizard wrote
        ((DsConnectionPool)tf.ds).closeAll();
        conn.close();
        int port = ChildProcess.freePort();
        // The ini is the data source lines followed by the Customer.ini lines the wizard wrote.
        Files.writeString(new File(dir, "ejb.ini").toPath(), "server.port: " + port
            + "\nserver.address: 127.0.0.1\nejbJar: out.jar\ndefaultDataSource: db\ndataSource.name: db\n"
            + "dataSource.db.driverClass: org.h2.Driver\ndataSource.db.url: " + url + "\n"
            + "dataSource.db.username: sa\n" + Files.readString(new File(out, "Customer.ini").toPath()));
        server = new ChildProcess(dir, "obvetor.ejb.server.EjbServer", "-c", "ejb.ini");
        assertTrue(server.output(), server.waitFor("operational at", 30000));
        Thread.currentThread().setContextClassLoader(
            new URLClassLoader(new URL[] { outJar.toURI().toURL() }, getClass().getClassLoader()));
        EjbJndiRemote srv = (EjbJndiRemote) new InitialContext().lookup("rmi://127.0.0.1:" + port + "/EjbServer");
        // This ini has no authParam lines, and the home is requested without credentials.
        Object home = srv.getEjbHome("Customer", null, null);
        call(call(home, "create", 7), "setName", "Ann");
        assertEquals("Ann", call(call(home, "findByPrimaryKey", 7), "getName"));
        // Waiting for the process to exit lets the database file be reopened here.
        server.stop();
        server.process.waitFor();
        conn = DriverManager.getConnection(url, "sa", "");
        ResultSet rs = conn.createStatement().executeQuery("SELECT ID, NAME FROM CUSTOMER");
        assertTrue(rs.next());
        // The row created through the bean, id 7 with name Ann, is in the table.
        assertEquals("7 Ann", rs.getInt(1) + " " + rs.getString(2));
    }

    @Test
    public void missingTableLeavesNoConnectionOpen() throws Exception
    {
        TableFrame tf = tableStep();
        tf.tableText.setText("NOSUCH");
        click(tf.next);
        answer("Could not access table NOSUCH", "OK");
        // Only the pool's idle connection was left open, and closeAll closes it
        ((DsConnectionPool)tf.ds).closeAll();
        // After closeAll, this test's own connection should be the only session left, so the count
        // is 1.
        ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
    }

    @Test
    public void wrongUrlShowsTheMessageBox() throws Exception
    {
        start.url.setText("jdbc:nosuch:db");
        click(start.next);
        answer("Could not connect to the database", "OK");
        // After the error the data source step stays on screen.
        assertTrue(start.isShowing());
    }
}
