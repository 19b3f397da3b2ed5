package obvetor.ejb;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Base class of the generated entity bean objects. The generated class binds and reads the
 * bean's persistent fields; the statements come from the EntityHomeObject.
 */
public abstract class EntityObject extends EjbObjectBase {
  EntityHomeObject _ds_entityHome;

  protected EntityObject(EntityHomeObject h) throws RemoteException {
    super(h);
    _ds_entityHome = h;
  }

  /** Binds the non-key fields, then the key fields (UPDATE). */
  public void _ds_setUpdateData(PreparedStatement stmt) throws SQLException {
  }

  /** Binds all persistent fields in field order (INSERT). */
  public void _ds_setCreateData(PreparedStatement stmt) throws SQLException {
  }

  /** Binds the key fields (SELECT or DELETE by key). */
  public void _ds_setFindData(PreparedStatement stmt) throws SQLException {
  }

  /** Reads the persistent fields from columns 1..n in field order. */
  public void _ds_getData(ResultSet rs) throws SQLException {
  }

  public String _ds_getKeyString() {
    return null;
  }

  public void _ds_setKeyString(String key) throws RemoteException {
  }

  public abstract void _ds_setFromkey(Object key);

  public void ejbLoad() throws RemoteException {
  }

  public void ejbStore() throws RemoteException {
  }

  /** Reads the bean's row again. */
  protected void _ds_load() throws RemoteException {
    if (!_ds_entityHome.findBean(0, this))
      throw new NoSuchObjectException("Entity bean no longer exists");
  }

  /** Writes the bean's fields to its row. */
  protected void _ds_update() throws RemoteException {
    _ds_entityHome.updateBean(this);
  }

  protected static boolean _ds_unchanged(Object saved, Object now) {
    return saved == null ? now == null : saved.equals(now);
  }
}
