package obvetor.ejb;

import java.rmi.RemoteException;

/**
 * Base class of the generated session bean objects; holds the bean's SessionContext.
 */
public class EjbSessionObject extends EjbObjectBase {
  protected EjbSessionContext _ds_context;

  protected EjbSessionObject(HomeObject h) throws RemoteException {
    super(h);
  }

  public EjbSessionContext _ds_get_SessionContext() {
    return _ds_context;
  }
}
