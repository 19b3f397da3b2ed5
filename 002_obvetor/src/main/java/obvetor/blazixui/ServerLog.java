/*
 * Builds a modal dialog of log actions for one server. A view goes to the server manager with the
 * server's index when there is one, else to the server itself. The line count comes from the text
 * field, with 0 meaning the whole log. Restart is enabled only if the server was running when the
 * dialog was built. The view and restart buttons leave the dialog open; Close or closing the
 * window disposes it.
 */
package obvetor.blazixui;

import obvetor.ejbtools.Message;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * The log of one server: view all of it or its last lines (through the server manager when the
 * server has one, else through the server's admin port), and restart it (admin port, so only
 * while the server runs).
 */
public class ServerLog extends Dialog
{
    BlazixUi frame;
    ServerData data;
    Button wholeLog = new Button("View Whole Log");
    Button lastLines = new Button("View Last");
    /**
     * The field starts at 100 lines and may be edited before View Last is pressed.
     */
    TextField nLines = new TextField("100", 6);
    Button restartLog = new Button("Restart Log");
    Button closeButton = new Button("Close");

    public ServerLog(BlazixUi frame, ServerData data)
    {
        super(frame, "Server Log", true);
        this.frame = frame;
        this.data = data;
        setBackground(Color.lightGray);
        setLayout(new GridLayout(0, 1, 4, 4));
        add(new Label("Log of " + data.type + " server at " + data.host + ":" + data.port));
        Panel p = new Panel(new FlowLayout(FlowLayout.LEFT));
        p.add(wholeLog);
        add(p);
        p = new Panel(new FlowLayout(FlowLayout.LEFT));
        p.add(lastLines);
        p.add(nLines);
        p.add(new Label("lines"));
        add(p);
        p = new Panel(new FlowLayout(FlowLayout.LEFT));
        p.add(restartLog);
        // data.running is read once here, so the button does not follow later changes.
        restartLog.setEnabled(data.running);
        add(p);
        p = new Panel();
        p.add(closeButton);
        add(p);
        EvtListener l = new EvtListener();
        wholeLog.addActionListener(l);
        lastLines.addActionListener(l);
        restartLog.addActionListener(l);
        closeButton.addActionListener(l);
        addWindowListener(new WinAdapter());
        pack();
        setLocationRelativeTo(frame);
    }

    /**
     * Views the last n lines, or the whole log for n of 0.
     */
    void viewLog(int n)
    {
        // Whether data has a manager picks the route, and n is passed through unchanged.
        if (data.manager != null)
            data.manager.getLog(data.index, n);
        else
            data.viewLog(frame, n);
    }

    private class EvtListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            Object o = e.getSource();
            if (o == wholeLog) {
                viewLog(0);
            }
            else if (o == lastLines) {
                // Text that does not parse leaves n at 0, so "abc" takes the same path as "0" or
                // "-5". " 50 " is trimmed and views 50 lines.
                int n = 0;
                try {
                    n = Integer.parseInt(nLines.getText().trim());
                }
                catch (NumberFormatException ex) {
                }
                // Zero is refused here because viewLog takes it as the whole log, which has its
                // own button.
                if (n <= 0)
                    new Message(frame, "Number of lines", "Please enter a number of lines").setVisible(true);
                else
                    viewLog(n);
            }
            else if (o == restartLog) {
                data.restartLog(frame);
            }
            else if (o == closeButton) {
                dispose();
            }
        }
    }

    private class WinAdapter extends WindowAdapter
    {
        public void windowClosing(WindowEvent e)
        {
            dispose();
        }
    }
}
