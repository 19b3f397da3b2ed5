/*
 * Pools JDBC connections behind the DataSource interface, drawing new ones from an XADataSource, a
 * ConnectionPoolDataSource, a plain DataSource, or DriverManager with a driver class and URL,
 * checked in that order. findMatchingConnection scans the idle entries in savedConnections under
 * that vector's lock, disposing expired ones and handing out the first entry whose login matches
 * and which reinitializes. Failing that, it opens a new connection from the configured source.
 * When a handed-out connection closes, onClosed puts it back into savedConnections or disposes it,
 * unless EjbTls defers the close. Log writer and login timeout are forwarded to the external
 * source when one is set, and kept in local fields otherwise.
 */
package obvetor.jdbc;

import obvetor.ejb.EjbTls;
import obvetor.ejb.deploy.DeferredClose;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.XAResource;

/**
 * Simple implementation of a connection pool
 *
 */
public class DsConnectionPool implements DataSource, DeferredClose {
    /**
     * Writer returned by getLogWriter only when none of the three external sources is set.
     */
    PrintWriter log = null;
    /**
     * Each constructor sets at most one of these three sources; with none set, DriverManager and
     * url are used.
     */
    XADataSource xaDataSource = null;
    ConnectionPoolDataSource pooledDataSource = null;
    DataSource dataSource = null;
    String driverManagerClassName = null;
    String defaultUsername = null;
    String defaultPwd = null;
    String url = null;
    /**
     * Idle DsConnectionInfo entries ready for reuse; the vector is also the lock for scanning and
     * removing them.
     */
    Vector savedConnections = new Vector();
    /**
     * 4 * 60 * 1000 = 240000 ms.
     */
    static final long MAX_EXPIRY = 4*60*1000; // 4 minutes
    /**
     * Idle lifetime in ms: an entry last used before now minus expiry is disposed at the next
     * lookup.
     */
    protected long expiry = MAX_EXPIRY;
    /**
     * Login timeout in seconds, returned by getLoginTimeout when no external source is set.
     */
    int timeout = 0;

    /**
     * Create pool from internal DriverManager
     * @param driver Driver class name
     * @param url Connection string
     */
    public DsConnectionPool(String driver,String url)throws ClassNotFoundException{
        driverManagerClassName = driver;
        // Loads the driver class so it can register with DriverManager; an unknown name throws
        // ClassNotFoundException here.
        Class.forName(driverManagerClassName);
        this.url = url;
    }

    /**
     * External connection pool ConnectionPoolDataSource
     * @param ds External connection pool
     */
    public DsConnectionPool(ConnectionPoolDataSource ds){
        pooledDataSource = ds;
    }

    /**
     * External XADataSource
     * @param ds External XADataSource
     */
    public DsConnectionPool(XADataSource ds){
        xaDataSource = ds;
    }

    /**
     * Generic external datasource
     * @param ds Generic external datasource
     */
    public DsConnectionPool(DataSource ds){
        dataSource = ds;
    }

    /**
     * Optional: set username and password
     * @param username Default username
     * @param pwd Default password
     */
    public void setLogin(String username,String pwd){
        // These defaults are what the no-argument getConnection passes; a null username makes the
        // sources be called without credentials.
        defaultUsername = username;
        defaultPwd = pwd;
    }

    //--------------------------------------
    // Implementation of DeferredClose
    //--------------------------------------

    public void onClosed(DsConnectionInfo c){
        // An entry already back in the pool is not added a second time.
        if (c.inPool == true)
            return;

        // When EjbTls takes over the close, this returns; closeResource later routes the deferred
        // object back here.
        if (EjbTls.deferClose(this,c))
            return;
        c.unregister();

        // Reusable entries go back for later matching; others are closed for good.
        if (c.isReusable()){
            c.inPool = true;
            savedConnections.addElement(c);
        }else{
            c.dispose();
        }
    }

    /**
     * Only DsConnectionInfo objects are accepted; any other type throws ClassCastException.
     */
    public void closeResource(Object o){
        onClosed((DsConnectionInfo)o);
    }

    //-------------------------
    // Manage timeout
    //-------------------------
    public long getTimeout(){
        // Returns the idle expiry in ms, not the login timeout.
        return expiry;
    }

    public void setTimeout(long mSec){
        expiry = mSec;
    }

    /**
     * Finds the idle entry whose connection is the same object as conn, removes it and disposes
     * it; with no match nothing happens, and an entry whose getConnection throws is skipped.
     */
    public void dispose(Connection conn){
        int i;
        synchronized(savedConnections){
            for (i=0;i<savedConnections.size();i++){
                try{
                    DsConnectionInfo c = (DsConnectionInfo)savedConnections.elementAt(i);
                    if (c.getConnection() != conn)
                        continue;
                    savedConnections.removeElementAt(i);
                    c.dispose();
                    return;
                }catch(SQLException e){}
            }
        }
    }

    public void removeConnection(DsConnectionInfo conn){
        try{
            // Removes by equals; any exception is ignored.
            savedConnections.remove(conn);
        }catch(Exception e){}
    }

    /**
	 * Get an existing pooled connection or create a new one;
	 * expired pooled connections are removed on the way
	 *
	 * @param username Username
	 * @param pwd Password
	 * @return Pooled connection
	 */
	Connection findMatchingConnection(String username,String pwd)throws SQLException{
		int i;
        synchronized(savedConnections){
    		long now = System.currentTimeMillis();
            // Example: expiry 20000 and now 100000 give cutoff 80000, so an entry last used at
            // 75000 is disposed and one used at 85000 is kept.
            long cutoff = now - expiry;
    		// The index advances only past kept, non-matching entries, because each removal shifts
    		// the next element into slot i.
    		for(i=0;i<savedConnections.size();){
    			DsConnectionInfo c = (DsConnectionInfo)savedConnections.elementAt(i);
                if (c.getLastUsed() < cutoff){ // Remove expired connection
                    savedConnections.removeElementAt(i);
                    c.dispose();
                    continue;
                }
                if (c.match(username,pwd)){
                    // The matched entry leaves the pool before reinitializing, so a failed one is
                    // not left behind.
                    savedConnections.removeElementAt(i);

                    // If reinitializing fails, the entry is dropped and the scan goes on, so a
                    // later match or a new connection is used.
                    if (c.reInitialize() == false){
                    	c.dispose(); // get new connection
                    	continue;
                    }
                    // Registered and marked as out of the pool before handing out, so its close is
                    // routed through onClosed.
                    c.register();
                    c.inPool = false;
                    return c.getConnection();
                }
                i++;
    		}
        }

        // A new connection is opened after the lock is released.
        XAResource xaRsrc = null;
        DsPooledConnection sc = null;
        DsConnectionInfo c = null;
        if (xaDataSource != null){
            XAConnection ic = null;
            // With a null username the no-credential call is made and pwd is ignored; the same
            // holds for each source below.
            if (username != null)
                ic = xaDataSource.getXAConnection(username,pwd);
            else
                ic = xaDataSource.getXAConnection();

            // The XA resource is taken here and attached to the entry after its login is set.
            xaRsrc = ic.getXAResource();
            c = new DsConnectionInfo(ic,this);
            // Connections from an external source are flagged false; the DsPooledConnection
            // wrapper below is flagged true.
            c.setDesiWrappedConnection(false);
        }else if (pooledDataSource != null){
            PooledConnection ic = null;
            if (username != null)
                ic = pooledDataSource.getPooledConnection(username,pwd);
            else
                ic = pooledDataSource.getPooledConnection();
            c = new DsConnectionInfo(ic,this);
            c.setDesiWrappedConnection(false);
        }else{
            Connection conn = null;
            if (dataSource != null){
                if (username != null)
                    conn = dataSource.getConnection(username,pwd);
                else
                    conn = dataSource.getConnection();
            }else{
                if (username != null)
                    conn = DriverManager.getConnection(url,username,pwd);
                else
                    conn = DriverManager.getConnection(url);
            }

            // Set autocommit to true
            conn.setAutoCommit(true);

            // A raw connection is wrapped so the caller gets the WrapConnection proxy; linking
            // wrapper and entry lets each access update the entry's last-used time.
            sc = new DsPooledConnection(this,conn);
            c = new DsConnectionInfo(sc,this);
            sc.setDsConnectionInfo(c);
            c.setDesiWrappedConnection(true);
        }
        // The login is kept so match can compare it on later lookups.
        c.setLogin(username,pwd);
        Connection conn = c.getConnection();
        if (xaRsrc != null)
            c.setXAResource(xaRsrc);

        c.register();
        c.inPool = false;

		return conn;
	}

	/**
	 * Uses the login from setLogin, or nulls if it was never called.
	 */
	public Connection getConnection()throws SQLException{
        return findMatchingConnection(defaultUsername,defaultPwd);
	}

	public Connection getConnection(String username,String pwd)throws SQLException{
        return findMatchingConnection(username,pwd);
	}

	/**
	 * Same source precedence as findMatchingConnection; log is used only with DriverManager.
	 */
	public PrintWriter getLogWriter()throws SQLException{
		if (xaDataSource != null)
            return xaDataSource.getLogWriter();
        if (pooledDataSource != null)
            return pooledDataSource.getLogWriter();
        if (dataSource != null)
            return dataSource.getLogWriter();

		return log;
	}

	public void setLogWriter(PrintWriter aLog) throws SQLException{
        if (xaDataSource != null)
            xaDataSource.setLogWriter(aLog);
        else if (pooledDataSource != null)
            pooledDataSource.setLogWriter(aLog);
        else if (dataSource != null)
            dataSource.setLogWriter(aLog);
        else
		    log = aLog;
	}

	/**
	 * With DriverManager the value is only stored.
	 */
	public void setLoginTimeout(int seconds)throws SQLException{
        if (xaDataSource != null)
            xaDataSource.setLoginTimeout(seconds);
        else if (pooledDataSource != null)
            pooledDataSource.setLoginTimeout(seconds);
        else if (dataSource != null)
            dataSource.setLoginTimeout(seconds);
        else
		    timeout = seconds;
	}

	public int getLoginTimeout()throws SQLException{
        if (xaDataSource != null)
            return xaDataSource.getLoginTimeout();
        if (pooledDataSource != null)
            return pooledDataSource.getLoginTimeout();
        if (dataSource != null)
            return dataSource.getLoginTimeout();
		return timeout;
	}

	public java.util.logging.Logger getParentLogger()throws SQLFeatureNotSupportedException{
		// A parent logger is never offered.
		throw new SQLFeatureNotSupportedException();
	}

	public <T> T unwrap(Class<T> iface)throws SQLException{
		// Only this object itself can be unwrapped; no delegate is exposed.
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException("Not a wrapper for " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface){
		return iface.isInstance(this);
	}

    /**
     * Close all saved connections
     */
    public void closeAll(){
        // Disposes idle entries only; connections currently handed out are untouched.
        synchronized(savedConnections){
            int i;
            for (i=0;i<savedConnections.size();i++){
                DsConnectionInfo c = (DsConnectionInfo)savedConnections.elementAt(i);
                c.dispose();
            }
            savedConnections.removeAllElements();
        }
    }

    public void logException(Exception e){
        try{
            PrintWriter w = getLogWriter();
            if (w != null){
                // Prefixes a short date and time stamp, then writes the stack trace to the same
                // writer; with no writer the trace goes to standard error.
                w.println(DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(new Date()) + ": " +
                    e.toString());

                e.printStackTrace(w);
            }else e.printStackTrace();
        }catch(SQLException ee){}
    }

    /**
     * With no log writer the message is dropped.
     */
    public void logMessage(String msg){
        try{
            PrintWriter w = getLogWriter();
            if (w != null){
                w.println(DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(new Date()) + ": " + msg);
            }
        }catch(SQLException e){}
    }

    //-------------------------
    // Test
    //-------------------------
    static void testConnection(DataSource c,long after)throws SQLException{
        System.out.println("Getting new connction");
        Connection conn = c.getConnection();

        System.out.println("Creating stmt");
        Statement s = conn.createStatement();

        System.out.println("Executing query");
        // Counts the rows of table Bonus to prove the connection works.
        ResultSet rsa = s.executeQuery("SELECT * FROM Bonus");
        int count = 0;
        while(rsa.next()){
            count++;
        }
        System.out.println("Resultset = " + count);
        rsa.close();
        s.close();
        // An optional pause keeps the connection out before closing it.
        if (after > 0){
            System.out.println("Sleeping before closing connection: " + after);
            try{
                Thread.sleep(after);
            }catch(Exception e){}
        }
        System.out.println("Closing connction");
        conn.close();
    }
    public static void main(String args[]){
        try{
            DsConnectionPool c = new DsConnectionPool("sun.jdbc.odbc.JdbcOdbcDriver","jdbc:odbc:Bonus");
            // Expiry is 20000 ms, so the later 22000 ms pauses exceed it.
            c.setTimeout(20000);

            testConnection(c,0);
            testConnection(c,0);  // -> Should use same pooled connection
            System.out.println("Sleeping before next connection");
            Thread.sleep(22000);
            testConnection(c,0); // -> Expired- get new
            testConnection(c,0);

            // Holds this connection for 22 seconds before closing it.
            testConnection(c,22000);
            testConnection(c,0);
            testConnection(c,0);


        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
