/*
 * Drives the JMS manager window against a named in-memory H2 database whose JMSSUBS table holds
 * three rows. After each action it checks both the table contents and the lists the window shows.
 * setUp creates and fills the table and opens the manager. tearDown disposes all windows and drops
 * every object, because DB_CLOSE_DELAY=-1 keeps the database alive for the next test's CREATE
 * TABLE.
 */
package obvetor.jms.manager;

import static obvetor.tools.GuiDriver.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The JMS manager against an H2 database with a JMSSUBS table, driven through its components
 * under a display.
 */
public class JmsManagerTest
{
    Connection conn;
    JmsManager mgr;

    @Before
    public void setUp() throws Exception
    {
        conn = DriverManager.getConnection("jdbc:h2:mem:jmsmgr;DB_CLOSE_DELAY=-1", "sa", "");
        Statement st = conn.createStatement();
        st.execute("CREATE TABLE JMSSUBS(SUBSCRIBER VARCHAR(64), SUBSCRIPTION VARCHAR(64))");
        // alice has two subscriptions and bob has one, so the client list shows two ids.
        st.execute("INSERT INTO JMSSUBS VALUES('alice','news'),('alice','sport'),('bob','news')");
        st.close();
        mgr = new JmsManager(conn);
        mgr.setVisible(true);
    }

    @After
    public void tearDown() throws Exception
    {
        for (Window w : Window.getWindows())
            w.dispose();
        conn.createStatement().execute("DROP ALL OBJECTS");
        conn.close();
    }

    String rows() throws Exception
    {
        StringBuilder sb = new StringBuilder();
        // Sorting by both columns gives a fixed text, for example alice/news alice/sport bob/news.
        ResultSet rs = conn.createStatement().executeQuery(
            "SELECT SUBSCRIBER, SUBSCRIPTION FROM JMSSUBS ORDER BY 1, 2");
        while (rs.next())
            sb.append(rs.getString(1)).append('/').append(rs.getString(2)).append(' ');
        return sb.toString().trim();
    }

    static void waitItems(java.awt.List l, int n) throws Exception
    {
        // Polls up to 100 times, 50 ms apart, while the list fills in. It returns even if the
        // count never reaches n, and the next assertion then fails.
        for (int i = 0; i < 100 && l.getItemCount() != n; i++)
            Thread.sleep(50);
    }

    @Test
    public void listsAndDeletesAfterConfirmation() throws Exception
    {
        click(mgr.subscribers);
        SubscriberList sl = waitFor(SubscriberList.class);
        assertEquals("[alice, bob]", Arrays.toString(sl.clientIds.getItems()));
        select(sl.clientIds, 0);
        // Selecting a client fills its subscription list, so the test waits for the two items
        // before reading them.
        waitItems(sl.subscriptions, 2);
        assertEquals("[news, sport]", Arrays.toString(sl.subscriptions.getItems()));

        // No keeps the table, Yes deletes the one subscription
        select(sl.subscriptions, 1);
        click(sl.deleteSubscription);
        answer("\"alice's subscription \"sport\"?", "No");
        assertEquals("alice/news alice/sport bob/news", rows());
        click(sl.deleteSubscription);
        answer("sport", "Yes");
        assertEquals("alice/news bob/news", rows());
        assertEquals("[news]", Arrays.toString(sl.subscriptions.getItems()));

        // Deleting a client removes all of its rows
        select(sl.clientIds, 1);
        click(sl.deleteClient);
        answer("delete \"bob\"?", "Yes");
        assertEquals("alice/news", rows());
        assertEquals("[alice]", Arrays.toString(sl.clientIds.getItems()));

        // An SQL error shows the message box and keeps the list
        select(sl.clientIds, 0);
        waitItems(sl.subscriptions, 1);
        // Without the table the delete fails, which brings up the error message checked below.
        conn.createStatement().execute("DROP TABLE JMSSUBS");
        click(sl.deleteClient);
        answer("alice", "Yes");
        answer("Failed to delete client:", "OK");
        // The failed delete leaves alice in the client list.
        assertEquals("[alice]", Arrays.toString(sl.clientIds.getItems()));
    }
}
