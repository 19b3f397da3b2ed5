/*
 * Opens a JDBC connection from the URL and the optional user and password given on the command
 * line, then shows a small frame whose one button opens a SubscriberList over it. The connection
 * stays in dbms while the frame lives. Closing the window closes the connection, disposes the
 * frame and ends the process. A failed connection prints the error and exits with status 1.
 */
package obvetor.jms.manager;

import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.DriverManager;

/**
 * The JMS manager: holds the connection to the JMS database and opens the list of durable
 * subscriptions. Started as JmsManager &lt;JDBC URL&gt; [user [password]].
 */
public class JmsManager extends java.awt.Frame
{
    Connection dbms;
    Button subscribers = new Button("Durable Subscriptions...");

    public JmsManager(Connection dbms)
    {
        this.dbms = dbms;
        setTitle("JMS Manager");
        setBackground(Color.lightGray);
        setLayout(new FlowLayout(FlowLayout.CENTER, 24, 24));
        add(subscribers);
        subscribers.addActionListener(new EvtListener());
        addWindowListener(new WinAdapter());
        // SubscriberList centres itself over this frame: placed at 0,0 it would start off screen
        setBounds(100, 100, 320, 120);
    }

    private class EvtListener implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            // Each click makes a new list window, with this frame as its parent.
            new SubscriberList(JmsManager.this, "Durable Subscriptions").setVisible(true);
        }
    }

    private class WinAdapter extends WindowAdapter
    {
        public void windowClosing(WindowEvent event)
        {
            try {
                // A failure to close the connection is ignored, so the window still closes and the
                // process still exits.
                dbms.close();
            }
            catch (Exception e) {
            }
            dispose();
            System.exit(0);
        }
    }

    public static void main(String args[])
    {
        if (args.length < 1) {
            System.err.println("Usage: JmsManager <JDBC URL> [user [password]]");
            System.exit(1);
        }
        try {
            // A missing user or password is passed as null: with args {url} this calls
            // getConnection(url, null, null).
            Connection c = DriverManager.getConnection(args[0],
                args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null);
            new JmsManager(c).setVisible(true);
        }
        catch (Exception e) {
            System.err.println("Cannot open the JMS database: " + e);
            System.exit(1);
        }
    }
}
