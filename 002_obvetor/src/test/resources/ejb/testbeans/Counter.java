package testbeans;

import java.rmi.RemoteException;
import javax.ejb.EJBObject;

/** Remote interface of the stateful test bean: a running total */
public interface Counter extends EJBObject
{
	int add(int n) throws RemoteException;
	int total() throws RemoteException;
	void renameAndFail(int id, String name) throws RemoteException;
}
