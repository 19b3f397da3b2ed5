/*
 * Creating with start gives a Counter whose total begins there.
 */
package testbeans;

import java.rmi.RemoteException;
import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CounterHome extends EJBHome
{
	Counter create(int start) throws CreateException, RemoteException;
}
