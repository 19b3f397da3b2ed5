package obvetor.blazixui;

import java.awt.Button;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Image;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * The window that shows the servers being contacted. The contacting threads add their lines
 * and results; failed counts the failures, and OK closes the window once enableOk() is called.
 */
public class Status extends Frame implements UpdateStatus
{
    Image iconImage = null;
    int failed = 0;
    List lines = new List(0);
    Button okButton = new Button("OK");

    public Status(String title)
    {
        super(title);
        setBackground(Color.lightGray);
        setSize(460, 240);
        add("Center", lines);
        Panel p = new Panel();
        p.add(okButton);
        add("South", p);
        okButton.setEnabled(false);
        okButton.addActionListener(new OkListener());
        addWindowListener(new WinAdapter());
    }

    public synchronized void addMessage(String msg)
    {
        lines.add(msg);
        lines.makeVisible(lines.getItemCount() - 1);
    }

    public synchronized void setStatus(boolean ok)
    {
        if (!ok)
            failed++;
    }

    public void enableOk()
    {
        okButton.setEnabled(true);
    }

    public void setVisible(boolean b)
    {
        if (b) {
            setLocation(50, 50);
            setIconImage(iconImage);
        }
        super.setVisible(b);
    }

    private class OkListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            dispose();
        }
    }

    private class WinAdapter extends WindowAdapter
    {
        public void windowClosing(WindowEvent e)
        {
            // Closing counts as OK, once OK may be pressed.
            if (okButton.isEnabled())
                dispose();
        }
    }
}
