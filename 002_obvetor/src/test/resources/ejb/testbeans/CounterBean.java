/*
 * Stateful session bean whose count is set by ejbCreate and then carried between add and total
 * calls. renameAndFail reaches the Item entity through the naming context before throwing. The
 * lifecycle callbacks are empty.
 */
package testbeans;

import java.rmi.RemoteException;
import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;

/** Stateful test bean: keeps its total between calls */
public class CounterBean implements SessionBean
{
	public int count;

	public void ejbCreate(int start) throws CreateException, RemoteException { count = start; }
	/**
	 * Returns the new total: created with 5, add(3) gives 8 and a later total() gives 8.
	 */
	public int add(int n) throws RemoteException { return count += n; }
	public int total() throws RemoteException { return count; }

	/** Renames item id through java:comp/env/ejb/Item, then fails, so the transaction rolls back */
	public void renameAndFail(int id, String name) throws RemoteException
	{
		try {
			ItemHome home = (ItemHome) new InitialContext().lookup("java:comp/env/ejb/Item");
			home.findByPrimaryKey(Integer.valueOf(id)).setName(name);
		} catch (Exception e) {
			// A failed lookup, find or rename is wrapped, so the EJBException below is thrown only
			// after a rename succeeded.
			throw new RemoteException("renameAndFail", e);
		}
		throw new EJBException("renameAndFail");
	}

	public void setSessionContext(SessionContext ctx) {}
	public void ejbActivate() {}
	public void ejbPassivate() {}
	public void ejbRemove() {}
}
