/*
 * Gives entity beans a context that passes the home, object and synchronization on to
 * EjbObjectContext with beanManaged false, and takes the primary key from the entity object.
 */
package obvetor.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EntityContext;
import javax.ejb.SessionSynchronization;

/**
 * The EntityContext handed to generated entity beans.
 */
public class EjbEntityContext extends EjbObjectContext implements EntityContext {

  public EjbEntityContext(EntityHomeObject h, EntityObject o, SessionSynchronization s) {
    super(h, o, s, false);
  }

  public EJBLocalObject getEJBLocalObject() {
    throw new IllegalStateException("No local interface");
  }

  public Object getPrimaryKey() {
    try {
      // The RemoteException of the object is wrapped in the unchecked EJBException because this
      // method declares no checked exceptions.
      return obj.getPrimaryKey();
    } catch (RemoteException ex) {
      throw new EJBException(ex);
    }
  }
}
