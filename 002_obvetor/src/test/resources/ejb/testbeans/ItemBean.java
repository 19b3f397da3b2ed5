/*
 * Entity bean with container-managed fields id, name and qty. ejbCreate fills the fields and
 * returns null, the key value the EJB 1.1 contract sets for container-managed persistence. The
 * accessors read and write the fields directly. Every lifecycle callback is empty, leaving loading
 * and storing to the container.
 */
package testbeans;

import java.rmi.RemoteException;
import javax.ejb.CreateException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;

/** CMP entity test bean with the persistent fields id (key), name and qty */
public class ItemBean implements EntityBean
{
	public int id;
	public String name;
	public int qty;

	public Integer ejbCreate(int id, String name, int qty) throws CreateException, RemoteException
	{
		this.id = id;
		this.name = name;
		this.qty = qty;
		return null;
	}

	public void ejbPostCreate(int id, String name, int qty) throws CreateException, RemoteException {}

	public String getName() throws RemoteException { return name; }
	public void setName(String name) throws RemoteException { this.name = name; }
	public int getQty() throws RemoteException { return qty; }

	public void setEntityContext(EntityContext ctx) {}
	public void unsetEntityContext() {}
	public void ejbLoad() {}
	public void ejbStore() {}
	public void ejbActivate() {}
	public void ejbPassivate() {}
	public void ejbRemove() {}
}
