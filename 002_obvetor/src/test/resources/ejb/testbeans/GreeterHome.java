/*
 * Home of the stateless Greeter; create takes no arguments.
 */
package testbeans;

import java.rmi.RemoteException;
import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface GreeterHome extends EJBHome
{
	Greeter create() throws CreateException, RemoteException;
}
