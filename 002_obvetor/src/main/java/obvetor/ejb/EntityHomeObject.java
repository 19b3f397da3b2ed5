/*
 * Generated subclasses fill the field, key and finder arrays and set the column map, data source,
 * table and case rule, then initialize turns them into SQL text. Finders take a statement from
 * getFindStmt, bind it, and pass it to findMultipleBeans or findSingleBean. Those methods read
 * rows into pooled objects, keep one object per key in the beans cache, and release the statement
 * together with findConn. Inserts, updates and deletes go through execute, which reports each
 * write inside a transaction to the thread's TransactionManager. A connection taken inside a
 * transaction is left open for that transaction to end.
 */
package obvetor.ejb;

import obvetor.ejb.client.EjbFinderSet;
import obvetor.ejb.client.EjbHandle;
import obvetor.ejb.deploy.TransactionManager;
import obvetor.ejb.server.EjbServer;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.ejb.CreateException;
import javax.ejb.EJBObject;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;
import javax.sql.DataSource;

/**
 * Base class of the generated entity homes, and the container-managed persistence engine: the
 * SQL of a bean's table is built from the generated field lists, the ejb.X.field.* column names
 * and the finder query elements. Loaded beans are cached by key; free instances are pooled.
 */
public abstract class EntityHomeObject extends HomeObject {
  public int loadCachingType = 0;
  public int storeCachingType = 2;

  // Filled by the generated subclass
  protected String[] fields;
  /**
   * The primary key fields; initialize matches them against fields by name to find the non-key
   * columns.
   */
  protected String[] keyFields;
  protected String[] findQueries;
  protected PreparedStatement[] findStmts;
  protected String[][] findQueryElements;

  /**
   * Maps the key string, after getFullKey, to the one loaded object for that key.
   */
  protected Hashtable beans = new Hashtable();
  /**
   * Free instances, reused last-in first-out by getFromPool.
   */
  Vector pool = new Vector();

  HashMap map;
  DataSource dataSource;
  boolean upcaseColumnNames = true;
  String table;
  String insertQuery, updateQuery, deleteQuery;
  Connection findConn;   // connection of the statement last made by getFindStmt

  protected EntityHomeObject() throws RemoteException {
    super(false, false);
  }

  protected abstract EntityObject newObject() throws CreateException, RemoteException;

  public boolean isCmp() {
    return true;
  }

  public String getBeanType() {
    return "Entity";
  }

  public String[] getKeyFields() {
    return keyFields;
  }

  /**
   * String.valueOf turns a null key into the text "null".
   */
  public String primaryKeyToString(Object keyObj) {
    return String.valueOf(keyObj);
  }

  /**
   * Every cache lookup, insert and removal passes through here, so an override changes all of them
   * alike.
   */
  protected String getFullKey(String key) {
    return key;
  }

  public void setMap(HashMap map) { this.map = map; }

  public void setDataSource(DataSource ds) { dataSource = ds; }

  public void setUpcaseColumnNames(boolean b) { upcaseColumnNames = b; }

  public void setTable(String table) { this.table = table; }

  /**
   * The map entry wins over the field name and is then upper-cased by default: "price" with no
   * entry gives "PRICE", and with "price" mapped to "cost" it gives "COST".
   */
  String column(String field) {
    String col = map == null ? null : (String) map.get(field);
    if (col == null) col = field;
    return upcaseColumnNames ? col.toUpperCase() : col;
  }

  /**
   * For example {"id", "name"} with " AND " and " = ?" gives "ID = ? AND NAME = ?".
   */
  String columnList(String[] names, String sep, String suffix) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < names.length; i++) {
      if (i > 0) sb.append(sep);
      sb.append(column(names[i])).append(suffix);
    }
    return sb.toString();
  }

  /** Builds the statements of the bean's table. */
  public void initialize() {
    // For example fields {id, name} and table ITEMS give "SELECT ID, NAME FROM ITEMS".
    String select = "SELECT " + columnList(fields, ", ", "") + " FROM " + table;
    String byKey = " WHERE " + columnList(keyFields, " AND ", " = ?");
    // Query 0 is the lookup by primary key, so findQueries needs at least one slot and one element
    // row fewer than its length.
    findQueries[0] = select + byKey;
    for (int i = 1; i < findQueries.length; i++) {
      // el holds tag and value pairs: "F" appends the column of the field, "P" a parameter mark,
      // and any other tag its text as is; F price, then the text " > ", then P gives "WHERE PRICE
      // > ?".
      String[] el = findQueryElements[i - 1];
      StringBuffer sb = new StringBuffer(select);
      // A leading "A" tag leaves out the WHERE clause, so the finder selects every row.
      if (!el[0].equals("A")) {
        sb.append(" WHERE ");
        for (int j = 0; j < el.length; j += 2) {
          if (el[j].equals("F")) sb.append(column(el[j + 1]));
          else if (el[j].equals("P")) sb.append('?');
          else sb.append(el[j + 1]);
        }
      }
      findQueries[i] = sb.toString();
    }
    Vector nonKey = new Vector();
    StringBuffer marks = new StringBuffer();
    for (int i = 0; i < fields.length; i++) {
      // One mark per field, as many as the INSERT column list.
      marks.append(i > 0 ? ", ?" : "?");
      boolean isKey = false;
      for (int k = 0; k < keyFields.length; k++) isKey |= keyFields[k].equals(fields[i]);
      if (!isKey) nonKey.addElement(fields[i]);
    }
    insertQuery = "INSERT INTO " + table + " (" + columnList(fields, ", ", "") + ") VALUES (" + marks + ")";
    // When every field is a key, no UPDATE is built and updateBean writes nothing.
    if (nonKey.size() > 0)
      updateQuery = "UPDATE " + table + " SET " +
        columnList((String[]) nonKey.toArray(new String[0]), ", ", " = ?") + byKey;
    deleteQuery = "DELETE FROM " + table + byKey;
  }

  // A connection of the current transaction stays open until the transaction ends.
  Connection getConnection() throws SQLException {
    TransactionManager tm = EjbTls.getTransactionManager();
    if (tm != null && tm.inTransaction()) return tm.getConnection(dataSource);
    return dataSource.getConnection();
  }

  void release(PreparedStatement stmt, Connection c) {
    try {
      if (stmt != null) stmt.close();
      TransactionManager tm = EjbTls.getTransactionManager();
      // A connection of a running transaction is left open for the transaction manager; errors
      // while closing are ignored.
      if (c != null && (tm == null || !tm.inTransaction())) c.close();
    } catch (SQLException ex) {
    }
  }

  /** A statement for query index (0 is by primary key); the finder that runs it releases it. */
  protected synchronized PreparedStatement getFindStmt(int index) throws SQLException {
    // findConn is overwritten on each call and closed by the finder method that runs the
    // statement, so the two calls belong together.
    findConn = getConnection();
    findStmts[index] = findConn.prepareStatement(findQueries[index]);
    return findStmts[index];
  }

  /** Runs query index with the key of obj and reads its row into obj; false if there is none. */
  protected synchronized boolean findBean(int index, EntityObject obj) throws RemoteException {
    PreparedStatement stmt = null;
    try {
      stmt = getFindStmt(index);
      // Binds the key of obj to the WHERE parameters of the query.
      obj._ds_setFindData(stmt);
      ResultSet rs = stmt.executeQuery();
      boolean found = rs.next();
      if (found) obj._ds_getData(rs);
      rs.close();
      return found;
    } catch (SQLException ex) {
      throw new RemoteException("SQL Error: " + ex.getMessage(), ex);
    } finally {
      release(stmt, findConn);
    }
  }

  /** The beans of the rows a finder's statement selects, each from the cache when loaded. */
  protected synchronized EjbFinderSet findMultipleBeans(int index, PreparedStatement stmt)
      throws SQLException, RemoteException {
    EjbFinderSet set = new EjbFinderSet();
    try {
      ResultSet rs = stmt.executeQuery();
      while (rs.next()) set.addBean(loadRow(rs)._ds_getBeanCtx());
      rs.close();
    } finally {
      release(stmt, findConn);
    }
    return set;
  }

  protected synchronized EntityObject findSingleBean(int index, PreparedStatement stmt)
      throws SQLException, RemoteException, FinderException {
    try {
      ResultSet rs = stmt.executeQuery();
      // Only the first row is read; any further rows are ignored.
      EntityObject obj = rs.next() ? loadRow(rs) : null;
      rs.close();
      if (obj == null) throw new ObjectNotFoundException("Bean not found");
      return obj;
    } finally {
      release(stmt, findConn);
    }
  }

  EntityObject loadRow(ResultSet rs) throws SQLException, RemoteException {
    EntityObject obj;
    try {
      obj = getFromPool();
    } catch (CreateException ex) {
      throw new RemoteException(ex.toString(), ex);
    }
    // The row is read into a pooled object first, because its key is known only after the read.
    obj._ds_getData(rs);
    String key = getFullKey(obj._ds_getKeyString());
    EntityObject cached = (EntityObject) beans.get(key);
    if (cached != null) {
      // A cached bean is returned as it is, so the row just read does not overwrite its state.
      returnToPool(obj);
      return cached;
    }
    beans.put(key, obj);
    return obj;
  }

  /** Bean-managed finders: the bean for a key the bean's finder returned. */
  protected synchronized EntityObject loadBySingleKey(EntityObject obj, Object key) throws RemoteException {
    // Used by bean-managed finders: on a cache miss the key is set and ejbLoad fills the object
    // before caching it.
    String keyString = getFullKey(primaryKeyToString(key));
    EntityObject cached = (EntityObject) beans.get(keyString);
    if (cached != null) {
      returnToPool(obj);
      return cached;
    }
    obj._ds_setFromkey(key);
    obj.ejbLoad();
    beans.put(keyString, obj);
    return obj;
  }

  protected synchronized EjbFinderSet loadByMultipleKey(EntityObject obj, Object keys) throws RemoteException {
    EjbFinderSet set = new EjbFinderSet();
    // keys must be an Enumeration or a Collection; any other type fails the cast.
    Enumeration e = keys instanceof Enumeration ? (Enumeration) keys : new Vector((Collection) keys).elements();
    while (e.hasMoreElements()) {
      EntityObject next;
      try {
        next = getFromPool();
      } catch (CreateException ex) {
        throw new RemoteException(ex.toString(), ex);
      }
      set.addBean(loadBySingleKey(next, e.nextElement())._ds_getBeanCtx());
    }
    // Each key got its own pooled instance, so the instance that ran the finder goes back to the
    // pool.
    returnToPool(obj);
    return set;
  }

  protected synchronized void createBean(EntityObject obj) throws CreateException {
    // kind selects the binder in execute: 1 insert, 2 update, 3 delete.
    execute(insertQuery, obj, 1);
  }

  synchronized void updateBean(EntityObject obj) throws RemoteException {
    if (updateQuery == null) return;
    try {
      execute(updateQuery, obj, 2);
    } catch (CreateException ex) {
      // The CreateException from execute becomes a RemoteException with the same message.
      throw new RemoteException(ex.getMessage());
    }
  }

  /** Deletes the row of a removed bean and drops it from the cache. */
  public synchronized void deleteBean(EntityObject obj) throws RemoteException, RemoveException {
    try {
      execute(deleteQuery, obj, 3);
    } catch (CreateException ex) {
      throw new RemoveException(ex.getMessage());
    }
    // Reached only after the DELETE succeeds; on failure the bean stays cached.
    removeBean(obj);
  }

  void execute(String query, EntityObject obj, int kind) throws CreateException {
    Connection c = null;
    PreparedStatement stmt = null;
    try {
      c = getConnection();
      stmt = c.prepareStatement(query);
      if (kind == 1) obj._ds_setCreateData(stmt);
      else if (kind == 2) obj._ds_setUpdateData(stmt);
      else obj._ds_setFindData(stmt);
      stmt.executeUpdate();
      TransactionManager tm = EjbTls.getTransactionManager();
      // Inside a transaction the manager is told which cache entry was written.
      if (tm != null && tm.inTransaction()) tm.written(beans, getFullKey(obj._ds_getKeyString()));
    } catch (SQLException ex) {
      throw new CreateException("SQL Error: " + ex.getMessage());
    } finally {
      release(stmt, c);
    }
  }

  /** Drops a bean from the cache. */
  public synchronized void removeBean(EntityObject obj) {
    beans.remove(getFullKey(obj._ds_getKeyString()));
  }

  protected void checkNullPrimaryKey(Object bean) throws CreateException {
    for (int i = 0; keyFields != null && i < keyFields.length; i++) {
      try {
        // getField finds public fields only; a primitive key field is returned boxed and so is
        // never null.
        if (bean.getClass().getField(keyFields[i]).get(bean) == null)
          throw new CreateException("Primary key field \"" + keyFields[i] + "\" is null");
      } catch (ReflectiveOperationException ex) {
        throw new CreateException(ex.toString());
      }
    }
  }

  protected synchronized EntityObject getFromPool() throws CreateException, RemoteException {
    if (pool.isEmpty()) return newObject();
    // Reused instances are reinitialised with _ds_initBean before they are handed out.
    EntityObject obj = (EntityObject) pool.remove(pool.size() - 1);
    obj._ds_initBean();
    return obj;
  }

  protected synchronized void returnToPool(EntityObject obj) {
    obj._ds_removeRefs(true);
    obj._ds_reset();
    pool.addElement(obj);
  }

  /** Stores the cached beans on shutdown. */
  public synchronized void passivateAll() {
    // Iterates over a copy of the cached values, and an exception from one bean is printed so that
    // the remaining beans are still passivated.
    for (Iterator it = new Vector(beans.values()).iterator(); it.hasNext(); ) {
      try {
        ((EntityObject) it.next()).ejbPassivate();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  public EjbHandle makeHandle(EjbObjectBase eo) throws RemoteException {
    // The handle carries the bean's key string, which locateByKey can resolve again.
    return new EjbHandle(EjbServer.isProtoJrmp, false, false, false, server.getHostString(),
                         jndiName, ((EntityObject) eo)._ds_getKeyString());
  }

  protected synchronized EJBObject locateByKey(String key) throws RemoteException, FinderException {
    EntityObject obj = (EntityObject) beans.get(getFullKey(key));
    if (obj != null) return (EJBObject) obj;
    try {
      obj = getFromPool();
    } catch (CreateException ex) {
      throw new RemoteException(ex.toString(), ex);
    }
    obj._ds_setKeyString(key);
    // CMP homes read the row with query 0 and return the object to the pool when no row exists;
    // other homes call ejbLoad instead.
    if (isCmp() && !findBean(0, obj)) {
      returnToPool(obj);
      throw new ObjectNotFoundException("Bean not found");
    }
    if (!isCmp()) obj.ejbLoad();
    beans.put(getFullKey(key), obj);
    return (EJBObject) obj;
  }

  public void remove(Object key) throws RemoteException, RemoveException {
    try {
      // The bean is located first, loading it if it is not cached, and then removed through its
      // own remove.
      locateByKey(primaryKeyToString(key)).remove();
    } catch (FinderException ex) {
      throw new RemoveException(ex.getMessage());
    }
  }
}
