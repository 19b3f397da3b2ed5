/*
 * Lends one physical JDBC connection out again and again as a handle whose lifecycle the owning
 * DsPooledConnection drives. Most delegated calls first pass the closed check: use() rejects a
 * closed handle with SQLState 08003 and tells the owner of the access. They then forward to the
 * physical connection and report any SQLException to the owner through fail before rethrowing it.
 * close() only marks the handle closed and calls owner.onClose, leaving the physical connection
 * open. reInitialize reopens the same handle for the next borrower, and dispose is the path that
 * closes the physical connection. The closed flag is the state these lifecycle methods and every
 * delegating method share.
 */
package obvetor.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Connection handle that callers get from a DsPooledConnection: close() hands the connection
 * back to the pool instead of closing it, each call refreshes its last-used time, and an
 * SQLException is reported to the pool.
 *
 */
public class WrapConnection implements Connection{
    /**
     * The same physical connection serves every lending of this handle, so state set on it by one
     * borrower is still there for the next unless reInitialize resets it.
     */
    Connection conn; // Physical connection
    /**
     * The owner receives the onAccess, onException and onClose callbacks; those are the only uses
     * made of it here.
     */
    DsPooledConnection owner;
    /**
     * Starts false so a new handle is usable at once; set by close and dispose, and cleared only
     * by a successful reInitialize.
     */
    boolean closed = false;

    public WrapConnection(Connection aConn,DsPooledConnection aOwner){
        conn = aConn;
        owner = aOwner;
    }

    /**
     * Every call starts here; a handle that was closed can no longer be used.
     */
    Connection use()throws SQLException{
        // Checked before onAccess, so a call on a closed handle neither refreshes the owner's
        // last-used time nor reaches the physical connection.
        if (closed)
            throw new SQLException("Connection is closed","08003");
        owner.onAccess();
        return conn;
    }

    <E extends SQLException> E fail(E e){
        // The exception is reported before the caller rethrows it. Returning it with its own type
        // E lets setClientInfo rethrow a SQLClientInfoException without widening its throws
        // clause.
        owner.onException(e);
        return e;
    }

    /**
     * Opens the handle again for the next caller; false if the physical connection is unusable.
     */
    public boolean reInitialize(){
        try{
            // If the physical connection was already closed, for example by the driver, the handle
            // stays closed and the owner is told it cannot be reused.
            if (conn.isClosed())
                return false;
            // A reused connection starts in auto-commit mode, as a new one does
            if (!conn.getAutoCommit()){
                // Rolls back first because switching auto-commit back on commits an open
                // transaction under JDBC rules. Without the rollback, work the previous borrower
                // left uncommitted would be committed.
                conn.rollback();
                conn.setAutoCommit(true);
            }
        }catch(SQLException e){
            // Any failure while checking or resetting counts as unusable, and closed stays true.
            return false;
        }
        // The handle is reopened only after the reset succeeded, so a half-reset connection is
        // never handed out.
        closed = false;
        return true;
    }

    /**
     * Closes the physical connection.
     */
    public void dispose()throws SQLException{
        // Marked closed before closing, so the handle refuses further calls even if conn.close()
        // throws.
        closed = true;
        conn.close();
    }

    /**
     * Returns the connection to the pool; a second close does nothing.
     */
    public void close()throws SQLException{
        // A repeated close returns before any callback, so onAccess and onClose run once per
        // lending.
        if (closed)
            return;
        owner.onAccess();
        // Set before onClose on purpose: if onClose leads to reInitialize, which clears the flag,
        // setting it afterwards would leave a reopened handle marked closed.
        closed = true;
        owner.onClose();
    }

    public boolean isClosed()throws SQLException{
        // Does not go through use(), so it works on a closed handle, throws no 08003 and does not
        // refresh the access time. It is true when either this handle or the physical connection
        // is closed.
        return closed || conn.isClosed();
    }

    /**
     * Every delegating method from here on follows this pattern. For example, createStatement on a
     * closed handle throws 08003 without touching conn, while a driver error is first passed to
     * owner.onException and then rethrown unchanged.
     */
    public Statement createStatement()throws SQLException{
        Connection c = use();
        try{ return c.createStatement(); }catch(SQLException e){ throw fail(e); }
    }

    public PreparedStatement prepareStatement(String sql)throws SQLException{
        Connection c = use();
        try{ return c.prepareStatement(sql); }catch(SQLException e){ throw fail(e); }
    }

    public CallableStatement prepareCall(String sql)throws SQLException{
        Connection c = use();
        try{ return c.prepareCall(sql); }catch(SQLException e){ throw fail(e); }
    }

    public String nativeSQL(String sql)throws SQLException{
        Connection c = use();
        try{ return c.nativeSQL(sql); }catch(SQLException e){ throw fail(e); }
    }

    /**
     * A borrower's setAutoCommit(false) does not outlive the lending, because reInitialize rolls
     * back and restores auto-commit before the handle is reused.
     */
    public void setAutoCommit(boolean autoCommit)throws SQLException{
        Connection c = use();
        try{ c.setAutoCommit(autoCommit); }catch(SQLException e){ throw fail(e); }
    }

    public boolean getAutoCommit()throws SQLException{
        Connection c = use();
        try{ return c.getAutoCommit(); }catch(SQLException e){ throw fail(e); }
    }

    public void commit()throws SQLException{
        Connection c = use();
        try{ c.commit(); }catch(SQLException e){ throw fail(e); }
    }

    public void rollback()throws SQLException{
        Connection c = use();
        try{ c.rollback(); }catch(SQLException e){ throw fail(e); }
    }

    public DatabaseMetaData getMetaData()throws SQLException{
        Connection c = use();
        try{ return c.getMetaData(); }catch(SQLException e){ throw fail(e); }
    }

    public void setReadOnly(boolean readOnly)throws SQLException{
        Connection c = use();
        try{ c.setReadOnly(readOnly); }catch(SQLException e){ throw fail(e); }
    }

    public boolean isReadOnly()throws SQLException{
        Connection c = use();
        try{ return c.isReadOnly(); }catch(SQLException e){ throw fail(e); }
    }

    public void setCatalog(String catalog)throws SQLException{
        Connection c = use();
        try{ c.setCatalog(catalog); }catch(SQLException e){ throw fail(e); }
    }

    public String getCatalog()throws SQLException{
        Connection c = use();
        try{ return c.getCatalog(); }catch(SQLException e){ throw fail(e); }
    }

    /**
     * Unlike auto-commit, isolation, read-only, catalog, schema and holdability settings are not
     * reset by reInitialize, so they carry over to the next borrower of this connection.
     */
    public void setTransactionIsolation(int level)throws SQLException{
        Connection c = use();
        try{ c.setTransactionIsolation(level); }catch(SQLException e){ throw fail(e); }
    }

    public int getTransactionIsolation()throws SQLException{
        Connection c = use();
        try{ return c.getTransactionIsolation(); }catch(SQLException e){ throw fail(e); }
    }

    public SQLWarning getWarnings()throws SQLException{
        Connection c = use();
        try{ return c.getWarnings(); }catch(SQLException e){ throw fail(e); }
    }

    public void clearWarnings()throws SQLException{
        Connection c = use();
        try{ c.clearWarnings(); }catch(SQLException e){ throw fail(e); }
    }

    public Statement createStatement(int type,int concurrency)throws SQLException{
        Connection c = use();
        try{ return c.createStatement(type,concurrency); }catch(SQLException e){ throw fail(e); }
    }

    public PreparedStatement prepareStatement(String sql,int type,int concurrency)throws SQLException{
        Connection c = use();
        try{ return c.prepareStatement(sql,type,concurrency); }catch(SQLException e){ throw fail(e); }
    }

    public CallableStatement prepareCall(String sql,int type,int concurrency)throws SQLException{
        Connection c = use();
        try{ return c.prepareCall(sql,type,concurrency); }catch(SQLException e){ throw fail(e); }
    }

    public Map<String,Class<?>> getTypeMap()throws SQLException{
        Connection c = use();
        try{ return c.getTypeMap(); }catch(SQLException e){ throw fail(e); }
    }

    public void setTypeMap(Map<String,Class<?>> map)throws SQLException{
        Connection c = use();
        try{ c.setTypeMap(map); }catch(SQLException e){ throw fail(e); }
    }

    public void setHoldability(int holdability)throws SQLException{
        Connection c = use();
        try{ c.setHoldability(holdability); }catch(SQLException e){ throw fail(e); }
    }

    public int getHoldability()throws SQLException{
        Connection c = use();
        try{ return c.getHoldability(); }catch(SQLException e){ throw fail(e); }
    }

    public Savepoint setSavepoint()throws SQLException{
        Connection c = use();
        try{ return c.setSavepoint(); }catch(SQLException e){ throw fail(e); }
    }

    public Savepoint setSavepoint(String name)throws SQLException{
        Connection c = use();
        try{ return c.setSavepoint(name); }catch(SQLException e){ throw fail(e); }
    }

    public void rollback(Savepoint savepoint)throws SQLException{
        Connection c = use();
        try{ c.rollback(savepoint); }catch(SQLException e){ throw fail(e); }
    }

    public void releaseSavepoint(Savepoint savepoint)throws SQLException{
        Connection c = use();
        try{ c.releaseSavepoint(savepoint); }catch(SQLException e){ throw fail(e); }
    }

    public Statement createStatement(int type,int concurrency,int holdability)throws SQLException{
        Connection c = use();
        try{ return c.createStatement(type,concurrency,holdability); }catch(SQLException e){ throw fail(e); }
    }

    public PreparedStatement prepareStatement(String sql,int type,int concurrency,int holdability)throws SQLException{
        Connection c = use();
        try{ return c.prepareStatement(sql,type,concurrency,holdability); }catch(SQLException e){ throw fail(e); }
    }

    public CallableStatement prepareCall(String sql,int type,int concurrency,int holdability)throws SQLException{
        Connection c = use();
        try{ return c.prepareCall(sql,type,concurrency,holdability); }catch(SQLException e){ throw fail(e); }
    }

    public PreparedStatement prepareStatement(String sql,int autoGeneratedKeys)throws SQLException{
        Connection c = use();
        try{ return c.prepareStatement(sql,autoGeneratedKeys); }catch(SQLException e){ throw fail(e); }
    }

    public PreparedStatement prepareStatement(String sql,int[] columnIndexes)throws SQLException{
        Connection c = use();
        try{ return c.prepareStatement(sql,columnIndexes); }catch(SQLException e){ throw fail(e); }
    }

    public PreparedStatement prepareStatement(String sql,String[] columnNames)throws SQLException{
        Connection c = use();
        try{ return c.prepareStatement(sql,columnNames); }catch(SQLException e){ throw fail(e); }
    }

    public Clob createClob()throws SQLException{
        Connection c = use();
        try{ return c.createClob(); }catch(SQLException e){ throw fail(e); }
    }

    public Blob createBlob()throws SQLException{
        Connection c = use();
        try{ return c.createBlob(); }catch(SQLException e){ throw fail(e); }
    }

    public NClob createNClob()throws SQLException{
        Connection c = use();
        try{ return c.createNClob(); }catch(SQLException e){ throw fail(e); }
    }

    public SQLXML createSQLXML()throws SQLException{
        Connection c = use();
        try{ return c.createSQLXML(); }catch(SQLException e){ throw fail(e); }
    }

    /**
     * On a closed handle this throws 08003 instead of returning false, because use() runs first.
     */
    public boolean isValid(int timeout)throws SQLException{
        Connection c = use();
        try{ return c.isValid(timeout); }catch(SQLException e){ throw fail(e); }
    }

    /**
     * Checks closed itself instead of calling use(), since use() throws a plain SQLException that
     * this method's throws clause does not allow. The null argument means no per-property failure
     * map.
     */
    public void setClientInfo(String name,String value)throws SQLClientInfoException{
        if (closed)
            throw new SQLClientInfoException("Connection is closed",null);
        owner.onAccess();
        try{ conn.setClientInfo(name,value); }catch(SQLClientInfoException e){ throw fail(e); }
    }

    /**
     * Same closed check and error path as the single-property form above.
     */
    public void setClientInfo(Properties properties)throws SQLClientInfoException{
        if (closed)
            throw new SQLClientInfoException("Connection is closed",null);
        owner.onAccess();
        try{ conn.setClientInfo(properties); }catch(SQLClientInfoException e){ throw fail(e); }
    }

    public String getClientInfo(String name)throws SQLException{
        Connection c = use();
        try{ return c.getClientInfo(name); }catch(SQLException e){ throw fail(e); }
    }

    public Properties getClientInfo()throws SQLException{
        Connection c = use();
        try{ return c.getClientInfo(); }catch(SQLException e){ throw fail(e); }
    }

    public Array createArrayOf(String typeName,Object[] elements)throws SQLException{
        Connection c = use();
        try{ return c.createArrayOf(typeName,elements); }catch(SQLException e){ throw fail(e); }
    }

    public Struct createStruct(String typeName,Object[] attributes)throws SQLException{
        Connection c = use();
        try{ return c.createStruct(typeName,attributes); }catch(SQLException e){ throw fail(e); }
    }

    public void setSchema(String schema)throws SQLException{
        Connection c = use();
        try{ c.setSchema(schema); }catch(SQLException e){ throw fail(e); }
    }

    public String getSchema()throws SQLException{
        Connection c = use();
        try{ return c.getSchema(); }catch(SQLException e){ throw fail(e); }
    }

    /**
     * Passes the closed check like the other calls, so a closed handle throws. On an open one the
     * physical connection is aborted while this handle's own flag stays false.
     */
    public void abort(Executor executor)throws SQLException{
        Connection c = use();
        try{ c.abort(executor); }catch(SQLException e){ throw fail(e); }
    }

    public void setNetworkTimeout(Executor executor,int milliseconds)throws SQLException{
        Connection c = use();
        try{ c.setNetworkTimeout(executor,milliseconds); }catch(SQLException e){ throw fail(e); }
    }

    public int getNetworkTimeout()throws SQLException{
        Connection c = use();
        try{ return c.getNetworkTimeout(); }catch(SQLException e){ throw fail(e); }
    }

    /**
     * Resolved against the physical connection, not this wrapper, so unwrap and isWrapperFor
     * answer for the driver's object.
     */
    public <T> T unwrap(Class<T> iface)throws SQLException{
        Connection c = use();
        try{ return c.unwrap(iface); }catch(SQLException e){ throw fail(e); }
    }

    public boolean isWrapperFor(Class<?> iface)throws SQLException{
        Connection c = use();
        try{ return c.isWrapperFor(iface); }catch(SQLException e){ throw fail(e); }
    }
}
