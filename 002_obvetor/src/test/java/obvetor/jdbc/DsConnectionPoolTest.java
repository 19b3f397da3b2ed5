/*
 * Exercises the pool that DataSourceMapper builds for driverClass and providerClass entries, and
 * counts open H2 sessions to see which connections the pool keeps. Closed connections stay idle in
 * the pool for reuse by the same login. Idle ones are dropped once they are older than the pool
 * timeout, and closeAll ends the rest. The admin connection opened in setUp is one of the counted
 * sessions, and tearDown closes the pools before it.
 */
package obvetor.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DsConnectionPoolTest {
    static final String DB = "jdbc:h2:mem:pool;DB_CLOSE_DELAY=-1";
    Connection admin;

    @Before
    public void setUp() throws Exception {
        admin = DriverManager.getConnection(DB, "sa", "");
        // A second login, used to check that idle connections are not handed from one user to
        // another.
        admin.createStatement().execute("CREATE USER IF NOT EXISTS bob PASSWORD 'pw' ADMIN");
    }

    @After
    public void tearDown() throws Exception {
        DataSourceMapper.closeAll();
        admin.close();
    }

    static String query(Connection c, String sql) throws SQLException {
        ResultSet rs = c.createStatement().executeQuery(sql);
        rs.next();
        return rs.getString(1);
    }

    /** Open sessions of the database, the admin's included */
    int sessions() throws SQLException {
        return Integer.parseInt(query(admin, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS"));
    }

    /** The pool of a "driverClass" or a "providerClass" data source, made by the mapper */
    static DsConnectionPool pool(String kind) throws Exception {
        Hashtable t = new Hashtable();
        // The provider form sets its URL through param.url and the driver form through url, and
        // both log in as sa with an empty password.
        assertEquals(1, DataSourceMapper.mapper(DataSourceMapperTest.ini("dataSource.name: ds\n"
            + (kind.equals("driverClass") ? "dataSource.ds.driverClass: org.h2.Driver\ndataSource.ds.url: " + DB
                : "dataSource.ds.providerClass: org.h2.jdbcx.JdbcDataSource\ndataSource.ds.param.url: " + DB)
            + "\ndataSource.ds.username: sa\ndataSource.ds.password: \n"), t, System.err, false));
        return (DsConnectionPool) t.get("ds");
    }

    @Test
    public void poolRules() throws Exception {
        for (String kind : new String[] {"driverClass", "providerClass"}) {
            DsConnectionPool pool = pool(kind);
            Connection a = pool.getConnection();
            String id = query(a, "SELECT SESSION_ID()");
            a.close();
            // another login does not get the idle connection of sa
            Connection bob = pool.getConnection("bob", "pw");
            assertEquals(kind, "BOB", query(bob, "SELECT CURRENT_USER"));
            Connection b = pool.getConnection();
            // b gets the session that a left idle.
            assertEquals(kind, id, query(b, "SELECT SESSION_ID()"));
            Connection c = pool.getConnection();
            // The only idle connection is taken, so c opens a new session.
            assertNotEquals(kind, id, query(c, "SELECT SESSION_ID()"));
            bob.close();
            b.close();
            c.close();
            // Closed connections stay open as idle ones, so admin, the sa session used by a and b,
            // bob's session and c's session make 4.
            assertEquals(kind, 4, sessions());

            // With the timeout at 100 and a 300 ms sleep, every idle connection is past the limit,
            // so d gets a new session and the count falls to admin plus d.
            pool.setTimeout(100);
            Thread.sleep(300);
            Connection d = pool.getConnection();
            assertTrue(kind, !id.equals(query(d, "SELECT SESSION_ID()")));
            assertEquals(kind, 2, sessions());
            d.close();
            DataSourceMapper.closeAll();
            // closeAll also closes d's idle connection, which leaves only admin.
            assertEquals(kind, 1, sessions());
        }
    }

    @Test
    public void wrapperCloseAndErrors() throws Exception {
        DsConnectionPool pool = pool("driverClass");
        Connection a = pool.getConnection();
        a.close();
        // Closing a wrapper twice is allowed, but using a closed one throws.
        assertTrue(a.isClosed());
        a.close();
        try {
            a.createStatement();
            fail();
        } catch (SQLException e) {
        }
        Connection b = pool.getConnection();
        // The pool hands back the same wrapper object, not a new one around the idle connection.
        assertSame(a, b);
        Connection c = pool.getConnection();
        assertNotSame(b, c);
        try {
            c.prepareStatement("SELEC nothing");
            fail();
        } catch (SQLException e) {
        }
        c.close();
        // Admin and b make 2, so c's connection was not kept idle after its statement failed.
        assertEquals(2, sessions());
        b.close();
        assertSame(b, pool.getConnection());
        b.close();
    }

    @Test
    public void mainCountsBonusRows() throws Exception {
        String url = "jdbc:h2:mem:bonus;DB_CLOSE_DELAY=-1";
        // INIT runs on each new connection, and IF NOT EXISTS lets it run again without error. The
        // table holds the rows 1 to 3.
        System.setProperty("odbc.Bonus", url + ";INIT=CREATE TABLE IF NOT EXISTS Bonus AS SELECT X FROM SYSTEM_RANGE(1,3)");
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            DsConnectionPool.main(new String[0]);
        } finally {
            System.setOut(out);
            System.clearProperty("odbc.Bonus");
        }
        // Splitting on the text and subtracting one counts its occurrences, so main must print the
        // 3-row count seven times.
        assertEquals(buf.toString(), 7, buf.toString().split("Resultset = 3").length - 1);
        // two connections were opened (H2 numbers sessions from 3), the first one dropped after
        // its idle time
        Connection c = DriverManager.getConnection(url);
        assertEquals("5", query(c, "SELECT SESSION_ID()"));
        // The 2 sessions are c and the second connection that main opened.
        assertEquals("2", query(c, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS"));
        c.close();
    }
}
