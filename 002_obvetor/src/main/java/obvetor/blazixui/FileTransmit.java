package obvetor.blazixui;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Progress of a file upload to several servers: the bytes sent so far, a line per result, and
 * Close once every transfer has ended (finished()).
 */
public class FileTransmit extends Dialog implements UpdateStatus
{
    long total;
    long sent = 0;
    int nDone = 0;
    Label progress = new Label();
    List lines = new List(6);
    Button closeButton = new Button("Close");

    public FileTransmit(Frame frame, String title, long total)
    {
        super(frame, title, true);
        this.total = total;
        setBackground(Color.lightGray);
        add("North", progress);
        add("Center", lines);
        Panel p = new Panel();
        p.add(closeButton);
        add("South", p);
        closeButton.setEnabled(false);
        closeButton.addActionListener(new CloseListener());
        addWindowListener(new WinAdapter());
        showProgress();
        setSize(480, 240);
        setLocationRelativeTo(frame);
    }

    void showProgress()
    {
        progress.setText("Sent " + sent + " of " + total + " bytes");
    }

    public synchronized void addMessage(String msg)
    {
        lines.add(msg);
    }

    public void setStatus(boolean ok)
    {
        // each transfer reports its result as a line (addMessage, done)
    }

    synchronized void sentData(int n)
    {
        sent += n;
        showProgress();
    }

    synchronized void done(String msg)
    {
        nDone++;
        lines.add(msg);
    }

    /**
     * Every transfer has ended: Close may be pressed.
     */
    void finished()
    {
        progress.setText(progress.getText() + ", done");
        closeButton.setEnabled(true);
    }

    private class CloseListener implements ActionListener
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
            if (closeButton.isEnabled())
                dispose();
        }
    }
}
