package obvetor.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.transaction.xa.XAResource;

/**
 * One entry of a DsConnectionPool: a pooled connection, the login it was opened with and its
 * last-used time. Listens to its pooled connection so that a close brings it back to the pool.
 *
 */
public class DsConnectionInfo implements ConnectionEventListener{
    DsConnectionPool pool;
    PooledConnection pooled;
    /**
     * Handle given to callers; kept so that getConnection returns the same object each time.
     */
    Connection conn = null;
    /**
     * True while the entry is idle in the pool's list.
     */
    boolean inPool = false;
    boolean reusable = true;
    boolean desiWrapped = false;
    XAResource xaResource = null;
    String username = null;
    String pwd = null;
    long lastUsed = System.currentTimeMillis();

    public DsConnectionInfo(PooledConnection pc,DsConnectionPool p){
        pooled = pc;
        pool = p;
    }

    public void setLogin(String username,String pwd){
        this.username = username;
        this.pwd = pwd;
    }

    public void setDesiWrappedConnection(boolean b){
        desiWrapped = b;
    }

    public void setXAResource(XAResource r){
        xaResource = r;
    }

    public void register(){
        pooled.addConnectionEventListener(this);
    }

    public void unregister(){
        pooled.removeConnectionEventListener(this);
    }

    public boolean isReusable(){
        return reusable;
    }

    public long getLastUsed(){
        return lastUsed;
    }

    public void setLastUsed(){
        lastUsed = System.currentTimeMillis();
    }

    /**
     * True when this entry was opened with the same username and password (both may be null).
     */
    public boolean match(String user,String password){
        return same(username,user) && same(pwd,password);
    }

    static boolean same(String a,String b){
        return (a == null) ? (b == null) : a.equals(b);
    }

    public Connection getConnection()throws SQLException{
        if (conn == null)
            conn = pooled.getConnection();
        return conn;
    }

    /**
     * Makes the entry ready to be handed out again; false if its connection cannot be used.
     * A wrapped connection reopens its own handle, an external pooled connection gives a new one.
     */
    public boolean reInitialize(){
        if (desiWrapped)
            return ((DsPooledConnection)pooled).reInitialize();
        try{
            conn = pooled.getConnection();
            return true;
        }catch(SQLException e){
            return false;
        }
    }

    /**
     * Closes the physical connection.
     */
    public void dispose(){
        try{
            pooled.close();
        }catch(SQLException e){
            pool.logException(e);
        }
    }

    public void connectionClosed(ConnectionEvent event){
        setLastUsed();
        pool.onClosed(this);
    }

    public void connectionErrorOccurred(ConnectionEvent event){
        reusable = false;
        pool.removeConnection(this);
    }
}
