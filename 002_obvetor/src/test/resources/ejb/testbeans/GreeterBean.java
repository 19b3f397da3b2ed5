/*
 * Stateless session bean. Both greet methods build their text from an environment entry.
 * countTwice drives a fresh Counter bean through its home interface. The lifecycle callbacks are
 * empty.
 */
package testbeans;

import java.rmi.RemoteException;
import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;

/**
 * Stateless test bean: greets with the env entry "greeting" and calls the Counter bean through
 * its ejb-ref java:comp/env/ejb/Counter
 */
public class GreeterBean implements SessionBean
{
	public void ejbCreate() throws CreateException, RemoteException {}

	public String greet(String name) throws RemoteException
	{
		return greet(name, 1);
	}

	public String greet(String name, int times) throws RemoteException
	{
		try {
			// The entry is looked up on every call, then ", name" is appended times times: with
			// greeting "Hi", greet("Al", 2) gives "Hi, Al, Al", and times 0 or less gives "Hi".
			String s = (String) new InitialContext().lookup("java:comp/env/greeting");
			for (int i = 0; i < times; i++)
				s += ", " + name;
			return s;
		} catch (Exception e) {
			throw new RemoteException("greet", e);
		}
	}

	public int countTwice(int n) throws RemoteException
	{
		try {
			CounterHome home = (CounterHome) new InitialContext().lookup("java:comp/env/ejb/Counter");
			// Each call creates a new Counter at 0, so countTwice(3) adds 3 twice and returns 6.
			Counter counter = home.create(0);
			counter.add(n);
			return counter.add(n);
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new RemoteException("countTwice", e);
		}
	}

	public void setSessionContext(SessionContext ctx) {}
	public void ejbActivate() {}
	public void ejbPassivate() {}
	public void ejbRemove() {}
}
