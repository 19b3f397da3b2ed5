/*
 * Home of the Item entity: create adds a row, findByPrimaryKey takes the Integer id, and findAll
 * and the two commented finders return Collections of Items.
 */
package testbeans;

import java.rmi.RemoteException;
import java.util.Collection;
import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

public interface ItemHome extends EJBHome
{
	Item create(int id, String name, int qty) throws CreateException, RemoteException;
	Item findByPrimaryKey(Integer id) throws FinderException, RemoteException;
	Collection findAll() throws FinderException, RemoteException;
	/** Defined in EjbFinders.ini */
	Collection findByName(String name) throws FinderException, RemoteException;
	/** Named for the default finder */
	Collection findQtyGreaterThan(int qty) throws FinderException, RemoteException;
}
