package obvetor.ejb.deploy;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.sql.DataSource;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * The container's own local transaction: one JDBC connection per data source, taken out of
 * auto-commit while the transaction is active and committed or rolled back at its end.
 */
public class TransactionManager implements UserTransaction {
  public int status = Status.STATUS_NO_TRANSACTION;
  Hashtable connections = new Hashtable();
  Vector written = new Vector(); // cache and key of each entity bean written, alternating

  public synchronized void begin() {
    // A caller's transaction that is already running is joined as it is.
    if (status == Status.STATUS_NO_TRANSACTION) status = Status.STATUS_ACTIVE;
  }

  public boolean inTransaction() {
    return status == Status.STATUS_ACTIVE || status == Status.STATUS_MARKED_ROLLBACK;
  }

  /** The connection of this transaction to ds, opened and enlisted on first use. */
  public synchronized Connection getConnection(DataSource ds) throws SQLException {
    Connection c = (Connection) connections.get(ds);
    if (c == null) {
      c = ds.getConnection();
      c.setAutoCommit(false);
      connections.put(ds, c);
    }
    return c;
  }

  /** Notes a bean written through this transaction: unless the transaction commits, its key leaves cache. */
  public synchronized void written(Hashtable cache, String key) {
    written.addElement(cache);
    written.addElement(key);
  }

  public synchronized void commit() throws RollbackException, SystemException {
    if (status == Status.STATUS_MARKED_ROLLBACK) {
      rollback();
      throw new RollbackException("Transaction was marked for rollback");
    }
    SQLException ex = end(true);
    if (ex != null) throw new RollbackException(ex.toString());
  }

  public synchronized void rollback() throws SystemException {
    SQLException ex = end(false);
    if (ex != null) throw new SystemException(ex.toString());
  }

  /**
   * Commits (after a failed commit: rolls back) or rolls back every connection, gives each back
   * and ends the transaction; returns the first failure. Without a commit, the beans written
   * leave their caches, so they are read from their tables again.
   */
  SQLException end(boolean commit) {
    SQLException failure = null;
    for (Enumeration e = connections.elements(); e.hasMoreElements(); ) {
      Connection c = (Connection) e.nextElement();
      try {
        if (commit && failure == null) c.commit();
        else c.rollback();
      } catch (SQLException ex) {
        if (failure == null) failure = ex;
      }
      try {
        c.setAutoCommit(true);
        c.close();
      } catch (SQLException ex) {
      }
    }
    connections.clear();
    for (int i = 0; (!commit || failure != null) && i < written.size(); i += 2)
      ((Hashtable) written.elementAt(i)).remove(written.elementAt(i + 1));
    written.clear();
    status = Status.STATUS_NO_TRANSACTION;
    return failure;
  }

  public void setRollbackOnly() {
    if (inTransaction()) status = Status.STATUS_MARKED_ROLLBACK;
  }

  public int getStatus() {
    return status;
  }

  public void setTransactionTimeout(int seconds) {
  }
}
