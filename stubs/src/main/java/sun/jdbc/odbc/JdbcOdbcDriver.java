package sun.jdbc.odbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for the JDBC-ODBC bridge driver, which left the JDK with Java 8 and is served by no
 * registry. There is no ODBC here: a URL "jdbc:odbc:DSN" is handed on to the real JDBC URL given by
 * the system property "odbc.DSN" (for example -Dodbc.Bonus=jdbc:h2:./bonus).
 */
public class JdbcOdbcDriver implements Driver {
    static final String PREFIX = "jdbc:odbc:";

    static {
        try {
            DriverManager.registerDriver(new JdbcOdbcDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        String dsn = url.substring(PREFIX.length());
        // ODBC attributes after the data source name (";UID=...") are not used
        if (dsn.indexOf(';') >= 0)
            dsn = dsn.substring(0, dsn.indexOf(';'));
        String target = System.getProperty("odbc." + dsn);
        if (target == null)
            throw new SQLException("Data source name not found: " + dsn + " (set -Dodbc." + dsn + "=<JDBC URL>)");
        return DriverManager.getConnection(target, info == null ? new Properties() : info);
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
