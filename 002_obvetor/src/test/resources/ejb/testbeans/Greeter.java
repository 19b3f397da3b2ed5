package testbeans;

import java.rmi.RemoteException;
import javax.ejb.EJBObject;

/** Remote interface of the stateless test bean */
public interface Greeter extends EJBObject
{
	String greet(String name) throws RemoteException;
	String greet(String name, int times) throws RemoteException;
	int countTwice(int n) throws RemoteException;
}
