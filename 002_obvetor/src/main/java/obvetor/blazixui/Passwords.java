/*
 * Builds a window of masked password fields from settings the caller fills in first. It then
 * blocks the calling thread until OK, Cancel or closing the window. initialize sizes the field
 * array and numbers the rows, and getPassword reads a field back by that same number. runModal and
 * finish meet through lock, done and ok: the listeners call finish, which wakes the waiting
 * caller.
 */
package obvetor.blazixui;

import obvetor.ejb.config.EjbConfig;
import obvetor.jms.main.JmsConfig;
import obvetor.server.utils.Parameters;
import obvetor.server.utils.ServerConfig;

import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Asks for the passwords: one masked field per server manager, then one each for the web, EJB
 * and JMS servers that are administered directly, in that order.
 */
public class Passwords extends Frame
{
    Image blazix = null;
    Image icon = null;
    int nServerManagers = 0;
    /**
     * hosts and ports are read at the same index for each of the first nServerManagers rows, so
     * both need at least that many entries.
     */
    String hosts[] = null;
    int ports[] = null;
    ServerConfig webConfig = null;
    EjbConfig ejbConfig = null;
    JmsConfig jmsConfig = null;

    TextField fields[];
    Button okButton = new Button("OK");
    Button cancelButton = new Button("Cancel");
    boolean done = false;
    final Object lock = new Object();
    boolean ok = false;

    public Passwords()
    {
        super("Passwords");
        setBackground(Color.lightGray);
    }

    /**
     * Builds the fields from the settings filled in by the caller.
     */
    void initialize()
    {
        Panel rows = new Panel(new GridLayout(0, 2, 8, 4));
        // For example, 2 managers with web and JMS settings give n = 4: managers at 0 and 1, web
        // at 2 and JMS at 3, the indices getPassword expects.
        int n = nServerManagers + (webConfig != null ? 1 : 0) + (ejbConfig != null ? 1 : 0)
            + (jmsConfig != null ? 1 : 0);
        fields = new TextField[n];
        int i;
        // i is kept after the loop so the server rows number on from the manager rows.
        for (i = 0; i < nServerManagers; i++)
            addRow(rows, i, "Server Manager at " + hosts[i] + ":" + ports[i]);
        if (webConfig != null)
            addRow(rows, i++, serverLabel("Web", webConfig.getParameters()));
        if (ejbConfig != null)
            addRow(rows, i++, serverLabel("EJB", ejbConfig.getParameters()));
        if (jmsConfig != null)
            addRow(rows, i++, serverLabel("JMS", jmsConfig.getParameters()));
        add("North", new Logo());
        add("Center", rows);
        Panel buttons = new Panel();
        buttons.add(okButton);
        buttons.add(cancelButton);
        add("South", buttons);
        ButtonListener l = new ButtonListener();
        okButton.addActionListener(l);
        cancelButton.addActionListener(l);
        addWindowListener(new WinAdapter());
        pack();
    }

    static String serverLabel(String type, Parameters p)
    {
        String host = p.lookup("server.address");
        // A missing server.address shows as localhost, and -1 is the default passed to lookupInt
        // for the port.
        return type + " server at " + (host == null ? "localhost" : host) + ":"
            + p.lookupInt("server.port", -1);
    }

    void addRow(Panel rows, int i, String text)
    {
        rows.add(new Label(text + " password:"));
        fields[i] = new TextField(16);
        fields[i].setEchoChar('*');
        rows.add(fields[i]);
    }

    /**
     * Shows the window and waits until OK (true) or Cancel (false) is pressed.
     */
    boolean runModal()
    {
        setLocation(50, 50);
        setIconImage(icon);
        // A Frame is not modal, so showing it does not block; the wait below does.
        setVisible(true);
        // This must run off the event thread, because finish is called from the listeners on that
        // thread and a wait there would never end.
        synchronized (lock) {
            // The loop rechecks done, which covers a finish that came before the wait and any
            // spurious wakeup.
            while (!done) {
                try {
                    lock.wait();
                }
                catch (InterruptedException e) {
                    // An interrupt is reported as Cancel.
                    return false;
                }
            }
        }
        setVisible(false);
        return ok;
    }

    void finish(boolean ok)
    {
        synchronized (lock) {
            // ok is set together with done under the lock, so the woken caller reads the answer
            // that belongs to it.
            this.ok = ok;
            done = true;
            lock.notifyAll();
        }
    }

    String getPassword(int i)
    {
        return fields[i].getText();
    }

    private class ButtonListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            finish(e.getSource() == okButton);
        }
    }

    private class WinAdapter extends WindowAdapter
    {
        public void windowClosing(WindowEvent e)
        {
            finish(false);
        }
    }

    /**
     * The logo above the fields, on a black band as in the main window.
     */
    private class Logo extends Canvas
    {
        public Dimension getPreferredSize()
        {
            // getHeight gives -1 while the height is not yet known, and the preferred height is
            // then 0.
            int h = blazix == null ? -1 : blazix.getHeight(this);
            return new Dimension(100, h < 0 ? 0 : h);
        }

        public void paint(Graphics g)
        {
            g.setColor(Color.black);
            g.fillRect(0, 0, getWidth(), getHeight());
            // The image is centred: on a 300-wide canvas, a 200-wide image draws at x 50. Passing
            // this as the observer repaints the canvas as the image arrives.
            if (blazix != null)
                g.drawImage(blazix, (getWidth() - blazix.getWidth(this)) / 2, 0, this);
        }
    }
}
