/*
 * Checks that DataSourceMapper.mapper turns dataSource.* entries of an ini file into DataSource
 * objects in the given Hashtable and returns how many it mapped, or returns -1 and prints a
 * message to the given stream when an entry is bad. Every mapped source points at one named
 * in-memory H2 database, so the test checks each one by logging in and reading CURRENT_USER.
 * tearDown closes what the mapper opened and clears the ODBC property, so no test sees another
 * test's sources.
 */
package obvetor.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;

import javax.sql.DataSource;

import obvetor.server.utils.Parameters;

import org.junit.After;
import org.junit.Test;

public class DataSourceMapperTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the driver,
     * provider and ODBC sources all reach one database.
     */
    static final String DB = "jdbc:h2:mem:mapper;DB_CLOSE_DELAY=-1";

    /** Parameters read from an ini file with the given text */
    static Parameters ini(String text) throws IOException {
        File f = File.createTempFile("dsmap", ".ini");
        f.deleteOnExit();
        // Parameters.initialize takes a file path, so the text is first written to a temporary
        // file.
        Files.writeString(f.toPath(), text);
        Parameters p = new Parameters();
        p.initialize(f.getPath(), null, null);
        return p;
    }

    @After
    public void tearDown() {
        DataSourceMapper.closeAll();
        System.clearProperty("odbc.MapperDsn");
    }

    @Test
    public void mapsEachKindOfEntry() throws Exception {
        // The odbc entry below names MapperDsn, and this property gives it the H2 URL to connect
        // to.
        System.setProperty("odbc.MapperDsn", DB);
        Hashtable t = new Hashtable();
        assertEquals(3, DataSourceMapper.mapper(ini(
            "dataSource.name: drv\n"
            + "dataSource.drv.jndiName: jdbc/drv\n"
            + "dataSource.drv.driverClass: org.h2.Driver\n"
            + "dataSource.drv.url: " + DB + "\n"
            + "dataSource.drv.username: sa\n"
            + "dataSource.name: prov\n"
            + "dataSource.prov.providerClass: org.h2.jdbcx.JdbcDataSource\n"
            + "dataSource.prov.param.URL: " + DB + "\n"
            + "dataSource.prov.param.loginTimeout: 5\n"
            + "dataSource.prov.username: sa\n"
            + "dataSource.prov.password: \n"
            + "dataSource.name: odbc\n"
            + "dataSource.odbc.odbc: MapperDsn\n"
            + "dataSource.odbc.username: sa\n"), t, System.err, false));
        // param.loginTimeout is set on the provider bean, so the mapped source reports 5.
        assertEquals(5, ((DataSource) t.get("prov")).getLoginTimeout());
        // The driver source is stored under its jndiName, and the other two under their entry
        // names.
        for (String name : new String[] {"jdbc/drv", "prov", "odbc"}) {
            Connection c = ((DataSource) t.get(name)).getConnection();
            ResultSet rs = c.createStatement().executeQuery("SELECT CURRENT_USER");
            rs.next();
            assertEquals(name, "SA", rs.getString(1));
            c.close();
        }
    }

    @Test
    public void badEntriesFail() throws Exception {
        // Each text breaks one rule: a url with no driverClass, a driverClass with no url, an
        // unknown driver class, a providerClass that is not a DataSource, and a param the provider
        // has no property for.
        String[] bad = {
            "dataSource.x.url: " + DB,
            "dataSource.x.driverClass: org.h2.Driver",
            "dataSource.x.driverClass: no.such.Driver\ndataSource.x.url: " + DB,
            "dataSource.x.providerClass: java.lang.StringBuffer",
            "dataSource.x.providerClass: org.h2.jdbcx.JdbcDataSource\ndataSource.x.param.noSuch: 1",
        };
        for (String b : bad) {
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            Hashtable t = new Hashtable();
            assertEquals(b, -1, DataSourceMapper.mapper(ini("dataSource.name: x\n" + b + "\n"), t,
                new PrintStream(err, true), true));
            assertTrue(err.toString(), err.toString().startsWith("Data source \"x\": "));
            assertTrue(t.isEmpty());
        }
    }
}
