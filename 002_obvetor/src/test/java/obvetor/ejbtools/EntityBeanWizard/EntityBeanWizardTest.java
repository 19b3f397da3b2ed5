package obvetor.ejbtools.EntityBeanWizard;

import static obvetor.tools.GuiDriver.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The entity bean wizard against an H2 database with a table, driven through its frames under a
 * display.
 */
public class EntityBeanWizardTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Connection conn;
    DataSourceFrame start;

    @Before
    public void setUp() throws Exception
    {
        conn = DriverManager.getConnection("jdbc:h2:mem:wizard;DB_CLOSE_DELAY=-1", "sa", "");
        conn.createStatement().execute(
            "CREATE TABLE CUSTOMER(ID INT PRIMARY KEY, NAME VARCHAR(40), BALANCE DECIMAL(10,2))");
        start = new DataSourceFrame();
        start.driver.setText("org.h2.Driver");
        start.username.setText("sa");
        start.setVisible(true);
    }

    @After
    public void tearDown() throws Exception
    {
        for (Window w : Window.getWindows())
            w.dispose();
        conn.createStatement().execute("DROP ALL OBJECTS");
        conn.close();
    }

    /** Presses Next on column step c; the step shown then */
    static TableColumn next(TableColumn c) throws Exception
    {
        click(c, "Next >>");
        waitGone(c);
        for (Window w : Window.getWindows())
            if (w instanceof TableColumn && w.isShowing())
                return (TableColumn)w;
        return null;
    }

    @Test
    public void walksTheTableAndWritesTheBean() throws Exception
    {
        start.url.setText("jdbc:h2:mem:wizard");
        click(start.next);
        TableFrame tf = waitFor(TableFrame.class);
        tf.table.select("CUSTOMER");
        assertEquals("CUSTOMER", tf.table.getSelectedItem());
        click(tf.next);

        TableColumn id = waitFor(TableColumn.class);
        assertTrue(text(id), text(id).contains("INTEGER\nBean field\nid\nField type\nint\n"));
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
        answer("Entity bean Customer for table CUSTOMER written:", "OK");

        assertEquals("ejb.Customer.table: CUSTOMER",
                     Files.readAllLines(new File(out, "Customer.ini").toPath()).get(1));
        String src = new String(Files.readAllBytes(new File(out, "wiz/CustomerBean.java").toPath()));
        assertTrue(src, src.contains("public java.math.BigDecimal balance;"));
        File classes = tmp.newFolder("classes");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
            "-cp", System.getProperty("java.class.path"), new File(out, "wiz/Customer.java").getPath(),
            new File(out, "wiz/CustomerHome.java").getPath(), new File(out, "wiz/CustomerBean.java").getPath()));
    }

    @Test
    public void wrongUrlShowsTheMessageBox() throws Exception
    {
        start.url.setText("jdbc:nosuch:db");
        click(start.next);
        answer("Could not connect to the database", "OK");
        assertTrue(start.isShowing());
    }
}
