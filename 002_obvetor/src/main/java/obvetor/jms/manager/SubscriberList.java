/*
 * Modal AWT dialog for viewing and deleting durable subscriptions stored in the JMSSUBS table,
 * reached through the parent JmsManager's dbms connection. The constructor fills the left list
 * with distinct subscriber IDs, and selecting one loads that subscriber's subscription names into
 * the right list. Both delete buttons ask for confirmation, run a parameterised DELETE, and change
 * the lists only after the statement succeeds. The field subs_clientnum records which client's
 * subscriptions are on show, so a repeated selection does not query again.
 */
package obvetor.jms.manager;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public
class SubscriberList extends Dialog
{
	/**
	 * The parent frame, cast to JmsManager; it supplies the database connection and owns every
	 * Message and ConfirmDialog opened here.
	 */
	JmsManager mgr;
	/**
	 * Index in clientIds whose subscriptions fill the right list; -1 means none are shown.
	 */
	int subs_clientnum = -1;

	public SubscriberList(Frame parent)
	{
		super(parent);
		// Throws ClassCastException unless the parent really is a JmsManager.
		mgr = (JmsManager)parent;
		// With no layout manager every component keeps the absolute bounds set below, and
		// addNotify later shifts them past the window insets.
		setLayout(null);
		setBackground(Color.lightGray);
		setSize(376,256);
		setVisible(false);
		label1.setText("Subscriber client IDs");
		add(label1);
		label1.setBounds(12,12,144,16);
		add(scrollPane1);
		scrollPane1.setBounds(12,32,160,144);
		scrollPane1.add(clientIds);
		clientIds.setBounds(0,0,156,140);
		label2.setText("Subscription names");
		add(label2);
		label2.setBounds(192,12,132,16);
		add(scrollPane2);
		scrollPane2.setBounds(192,32,160,144);
		scrollPane2.add(subscriptions);
		subscriptions.setBounds(0,0,156,140);
		deleteClient.setLabel("Delete client ID");
		deleteClient.setEnabled(false);
		add(deleteClient);
		deleteClient.setBackground(Color.lightGray);
		deleteClient.setBounds(24,184,140,22);
		deleteSubscription.setLabel("Delete Subscription");
		deleteSubscription.setEnabled(false);
		add(deleteSubscription);
		deleteSubscription.setBackground(Color.lightGray);
		deleteSubscription.setBounds(204,184,140,22);
		closeButton.setLabel("Close");
		add(closeButton);
		closeButton.setBackground(Color.lightGray);
		closeButton.setFont(new Font("Dialog", Font.PLAIN, 12));
		closeButton.setBounds(138,220,100,28);

		addWindowListener(new WinListener(this));
		ItemListener itemListener = new ItemListener();
		clientIds.addItemListener(itemListener);
		subscriptions.addItemListener(itemListener);
		EvtListener evtListener = new EvtListener();
		deleteClient.addActionListener(evtListener);
		deleteSubscription.addActionListener(evtListener);
		closeButton.addActionListener(evtListener);

		setModal(true);
		// Subscriber IDs are read once, at construction; if the query fails a message is shown and
		// the dialog still opens with an empty list.
		try (Statement stmt = mgr.dbms.createStatement()) {
			ResultSet rs = stmt.executeQuery("SELECT DISTINCT SUBSCRIBER FROM JMSSUBS");
			while (rs.next()) {
			    clientIds.add(rs.getString(1));
			}
			rs.close();
		}
		catch (SQLException e) {
			new Message(mgr, "Failed to load subscriber id's:\n\t" + e.toString()).setVisible(true);
		}
	} // end constructor

	/**
	 * Insets are only known once the native peer exists, so the size is saved before
	 * super.addNotify and then grown by the insets, and each component is moved by the top-left
	 * inset. With insets left 4, top 23, right 4, bottom 4, the window becomes 384x283 and label1
	 * moves from (12,12) to (16,35); the flag stops a second shift.
	 */
	public void addNotify()
	{
		Dimension size = getSize();

		super.addNotify();

		if (fComponentsAdjusted)
			return;

		Insets insets = getInsets();
		setSize(insets.left + insets.right + size.width,
		insets.top + insets.bottom + size.height);

		Component components[] = getComponents();
			
		for (int  i = 0; i < components.length; i++) {

			Point p = components[i].getLocation();
			p.translate(insets.left, insets.top);
			components[i].setLocation(p);
		} // end for

		fComponentsAdjusted = true;
	} // end addNotify

	// Used for addNotify check.
	boolean fComponentsAdjusted = false;

    public SubscriberList(Frame parent, String title)
    {
        this(parent);
        setTitle(title);
    }  // end constructor


	/**
	 * Centers the dialog over its parent before showing it: a parent at x=100 and 800 wide, with a
	 * dialog 384 wide, gives x=100+(800-384)/2=308.
	 */
	public void setVisible(boolean b)
	{
		if (b) {
			Rectangle bounds = getParent().getBounds();
			Rectangle abounds = getBounds();

			setLocation(bounds.x + (bounds.width - abounds.width) / 2,
				bounds.y + (bounds.height - abounds.height) / 2);
		}
		super.setVisible(b);
	} // end setVisible

	Label label1 = new Label();
	ScrollPane scrollPane1 = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
	List clientIds = new List(0);
	Label label2 = new Label();
	ScrollPane scrollPane2 = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
	java.awt.List subscriptions = new java.awt.List(0);
	Button deleteClient = new Button();
	Button deleteSubscription = new Button();
	Button closeButton = new Button();


	private static class WinListener extends WindowAdapter
	{
		private final SubscriberList owner;

		private WinListener(SubscriberList owner)
		{
			this.owner = owner;
		} // end constructor

		public void windowClosing(WindowEvent event)
		{
			Object object = event.getSource();
			// Closing events from any other window are ignored.
			if (object == owner)
			owner.SubscriberList_WindowClosing(event);
		} // end windowClosing
	} // end inner class

	void SubscriberList_WindowClosing(WindowEvent event)
	{
		setVisible(false);		// hide the Dialog
	} // end SubscriberList_WindowClosing

	private class ItemListener implements java.awt.event.ItemListener
	{
		public void itemStateChanged(ItemEvent event)
	{
			Object object = event.getSource();
			if (object == clientIds)
				clientIds_ItemStateChanged(event);
			else if (object == subscriptions)
				subscriptions_ItemStateChanged(event);
		} // end itemStateChanged
	} // end inner class

	/**
	 * The list is cleared and the delete button disabled first, so a deselection (num -1), an
	 * empty name or a failed query all leave no stale entries; num is recorded before the query
	 * runs.
	 */
	void loadSubscriptionNames(int num)
	{
		subs_clientnum = num;
		subscriptions.removeAll();
		deleteSubscription.setEnabled(false);
		if (num >= 0) {
			String name = clientIds.getItem(num);
			if (name == null || name.equals(""))
				return;
			try (PreparedStatement pstmt = 
					mgr.dbms.prepareStatement
			 		("SELECT SUBSCRIPTION FROM JMSSUBS WHERE SUBSCRIBER=?")) {
				pstmt.setString(1, name);
				ResultSet rs = pstmt.executeQuery();
				while (rs.next()) {
					subscriptions.add(rs.getString(1));
				}
				rs.close();
			}
			catch (SQLException e) {
				new Message(mgr,"Failed to load subscriptions:\n\t" + e.toString())
					.setVisible(true);
				return;
			}
		}
	} // end loadSubscriptionNames


	void clientIds_ItemStateChanged(ItemEvent event)
	{
		int num = clientIds.getSelectedIndex();
		// Reloads only when the selection really changed, so repeated events for the same client
		// do not query again.
		if (num != subs_clientnum)
			loadSubscriptionNames(num);
		deleteClient.setEnabled(num >= 0);
	} // end clientIds_ItemStateChanged

	void subscriptions_ItemStateChanged(ItemEvent event)
	{
		int num = subscriptions.getSelectedIndex();
		deleteSubscription.setEnabled(num >= 0);
	} // end subscriptions_ItemStateChanged

	private class EvtListener implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			Object object = event.getSource();
			if (object == deleteClient)
				deleteClient_ActionPerformed(event);
			else if (object == deleteSubscription)
				deleteSubscription_ActionPerformed(event);
			else if (object == closeButton)
				closeButton_ActionPerformed(event);
		} // end actionPerformed
	} // end inner class

	void deleteClient_ActionPerformed(ActionEvent event)
	{
		int num = clientIds.getSelectedIndex();
		if (num < 0)
			return;
		// The subscriber name is taken before the confirmation dialog opens; cdialog.confirm is
		// read once setVisible(true) returns.
		String name = clientIds.getSelectedItem();
		String question = "Are you sure you want to delete \"" + name + "\"?";
        ConfirmDialog cdialog = new ConfirmDialog(mgr, question);
	    cdialog.setVisible(true);
   		if (!cdialog.confirm)
            return;
		try (PreparedStatement pstmt = mgr.dbms.prepareStatement(
			 "DELETE FROM JMSSUBS WHERE SUBSCRIBER=?")) {
			pstmt.setString(1, name);
			pstmt.executeUpdate();
		}
		catch (SQLException e) {
			new Message(mgr,"Failed to delete client:\n\t" + e.toString())
				.setVisible(true);
			return;
		}
		// The list is changed only after the DELETE succeeds, so it matches the table; on failure
		// the method returns and nothing here runs.
		clientIds.remove(num);
		subscriptions.removeAll();
		// no client's subscriptions are shown any more
		subs_clientnum = -1;
		deleteSubscription.setEnabled(false);
		deleteClient.setEnabled(false);
	} // end deleteClient_ActionPerformed

	void deleteSubscription_ActionPerformed(ActionEvent event)
	{
		// The subscriber comes from the left list's selection, so nothing is deleted when no
		// client is selected.
		String name = clientIds.getSelectedItem();
		if (name == null)
			return;
		int num = subscriptions.getSelectedIndex();
		if (num < 0)
			return;
		String subscriptionName = subscriptions.getSelectedItem();

		String question = "Are you sure you want to delete \""
			+ name
			+ "'s subscription \""
			+ subscriptionName
			+ "\"?";
        ConfirmDialog cdialog = new ConfirmDialog(mgr, question);
	    cdialog.setVisible(true);
   		if (!cdialog.confirm)
            return;
		try (PreparedStatement pstmt = mgr.dbms.prepareStatement(
				"DELETE FROM JMSSUBS WHERE SUBSCRIBER=? AND SUBSCRIPTION=?")) {
			pstmt.setString(1, name);
			pstmt.setString(2, subscriptionName);
			pstmt.executeUpdate();
		}
		catch (SQLException e) {
			new Message(mgr,"Failed to delete subscription:\n\t" + e.toString())
				.setVisible(true);
			return;
		}
		// Only the deleted row leaves the list; the client stays selected and its other
		// subscriptions remain.
		subscriptions.remove(num);
		deleteSubscription.setEnabled(false);
	} // end deleteSubscription_ActionPerformed

	void closeButton_ActionPerformed(ActionEvent event)
	{
		setVisible(false);
	} // end closeButton_ActionPerformed
} // end class SubscriberList
