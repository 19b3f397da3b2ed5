package obvetor.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * Wrapper pooled connection
 *
 */
public class DsPooledConnection implements PooledConnection{
    DsConnectionPool pool;
    /**
     * Proxy handed to callers; close() disposes the connection under it.
     */
    WrapConnection conn; // Connection to build on
    Vector listeners = null;
    /**
     * Set by the pool after construction; until then onAccess does nothing.
     */
    DsConnectionInfo info = null;

	public DsPooledConnection(DsConnectionPool p,Connection aConn){
        pool = p;
        conn = new WrapConnection(aConn,this);
	}

    public void setDsConnectionInfo(DsConnectionInfo i){
        info = i;
    }

    /**
     * Reinitialize the wrapped connection
     */
    public boolean reInitialize(){
        return conn.reInitialize();
    }

    /**
     * Get proxy connection
     * @return Proxy connection
     * @exception SQLException Connection failed
     */
    public Connection getConnection()throws SQLException{
        // Every call returns the same proxy object.
        return conn;
    }

    /**
     * Close deep connection
     * @exception SQLException Exception
     */
    public void close()throws SQLException{
        conn.dispose();
    }


    /**
     * Add listener
     * @param aConnectionEventListener The event listener
     */
    public synchronized void addConnectionEventListener(ConnectionEventListener aConnectionEventListener){
        // Created lazily, so the notify methods must handle null.
        if (listeners == null)
            listeners  = new Vector();
        listeners.addElement(aConnectionEventListener);
    }

    /**
     *Remove listener
     * @param aConnectionEventListener The event listener
     */
    public synchronized void removeConnectionEventListener(ConnectionEventListener aConnectionEventListener){
        if (listeners != null){
            try{
                listeners.remove(aConnectionEventListener);
            }catch(Exception e){
            }
        }
    }

    /**
     * Statements are not pooled, so there are no statement events.
     */
    public void addStatementEventListener(StatementEventListener listener){
    }

    public void removeStatementEventListener(StatementEventListener listener){
    }

    /**
     * Notify error
     * @param e Exception
     */
    public void onException(Exception e){
        if (listeners == null || listeners.size() <= 0)
            return;
        // Listeners receive the exception only when it is an SQLException, otherwise null.
        ConnectionEvent ev = new ConnectionEvent(this,(e instanceof SQLException) ? (SQLException)e : null);
        int i;
        // Iteration is not synchronized with add and remove, unlike the listener methods.
        for(i=0;i<listeners.size();i++){
            ConnectionEventListener listener = (ConnectionEventListener)listeners.elementAt(i);
            listener.connectionErrorOccurred(ev);
        }
    }

    /**
     * Notify close
     */
    public void onClose(){
        if (listeners == null || listeners.size() <= 0)
            return;

        ConnectionEvent ev = new ConnectionEvent(this);
        int i;
        for(i=0;i<listeners.size();i++){
            ConnectionEventListener listener = (ConnectionEventListener)listeners.elementAt(i);
            listener.connectionClosed(ev);
        }
    }

    /**
     * Refreshes the last-used time that the pool compares against its expiry.
     */
    public void onAccess(){
        if (info != null)
            info.setLastUsed();
    }

}
