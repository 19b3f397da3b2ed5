package testbeans;

import java.rmi.RemoteException;
import javax.ejb.EJBObject;

/** Remote interface of the CMP entity test bean, a row of table Item */
public interface Item extends EJBObject
{
	String getName() throws RemoteException;
	void setName(String name) throws RemoteException;
	int getQty() throws RemoteException;
}
