package testbeans;

import java.rmi.RemoteException;
import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/** Stateful test bean: keeps its total between calls */
public class CounterBean implements SessionBean
{
	public int count;

	public void ejbCreate(int start) throws CreateException, RemoteException { count = start; }
	public int add(int n) throws RemoteException { return count += n; }
	public int total() throws RemoteException { return count; }

	public void setSessionContext(SessionContext ctx) {}
	public void ejbActivate() {}
	public void ejbPassivate() {}
	public void ejbRemove() {}
}
