/*
 * Builds a modal dialog with a file row, a hidden application row and Upload and Cancel buttons,
 * all handled by one listener that tells the buttons apart by event source. Upload checks the
 * inputs and picks every server that is both displayed and selected. It starts one transfer thread
 * per server, all feeding a shared FileTransmit window, and hands those threads to a Waiter that
 * joins them off the event thread. When the window returns, action and message are set from
 * fx.nDone and the dialog disposes itself, ending the caller's modal show so it can read them.
 * setWeb must run before the dialog is shown.
 */
package obvetor.blazixui;

import obvetor.ejbtools.Message;

import java.awt.Button;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

/**
 * Uploads a file to the selected servers: an EJB jar to the EJB servers, followed by a rescan
 * (action 4), or, after setWeb(), a file of a web application to the web servers, followed by a
 * reload that keeps the sessions of that application (action 6, the application's name set as
 * the frame's name). action stays 0 when nothing was sent; message is the line the frame shows.
 */
public class UploadEJB extends java.awt.Dialog
{
    /**
     * The owner window: its serverList supplies the targets, and its name field receives the
     * application name of a web upload.
     */
    BlazixUi frame;
    int action = 0;
    String message = null;
    boolean web = false;
    TextField fileName = new TextField(32);
    Button browse = new Button("Browse...");
    Label appLabel = new Label("Application:");
    TextField appName = new TextField(16);
    Button upload = new Button("Upload");
    Button cancel = new Button("Cancel");

    public UploadEJB(BlazixUi frame)
    {
        // The true flag makes the dialog modal, so the caller's setVisible(true) blocks until
        // dispose is called.
        super(frame, "EJB Uploads", true);
        this.frame = frame;
        setBackground(Color.lightGray);
        setLayout(new GridLayout(0, 1, 4, 4));
        Panel p = new Panel(new FlowLayout(FlowLayout.LEFT));
        p.add(new Label("File:"));
        p.add(fileName);
        p.add(browse);
        add(p);
        p = new Panel(new FlowLayout(FlowLayout.LEFT));
        p.add(appLabel);
        p.add(appName);
        add(p);
        // Hidden for EJB uploads; setWeb shows them.
        appLabel.setVisible(false);
        appName.setVisible(false);
        p = new Panel();
        p.add(upload);
        p.add(cancel);
        add(p);
        EvtListener l = new EvtListener();
        browse.addActionListener(l);
        upload.addActionListener(l);
        cancel.addActionListener(l);
        addWindowListener(new WinAdapter());
        // pack runs first so setLocationRelativeTo centres the dialog using its final size.
        pack();
        setLocationRelativeTo(frame);
    }

    /**
     * Must be called before the dialog is shown, since a modal show blocks the caller until the
     * dialog is gone.
     */
    void setWeb()
    {
        web = true;
        setTitle("Web Uploads");
        appLabel.setVisible(true);
        appName.setVisible(true);
    }

    void browse_ActionPerformed()
    {
        FileDialog fd = new FileDialog(frame, web ? "File to upload" : "EJB jar to upload",
                                       FileDialog.LOAD);
        fd.setVisible(true);
        // getFile is null when the chooser was cancelled, and the field then keeps its old text.
        if (fd.getFile() == null)
            return;
        fileName.setText(new File(fd.getDirectory(), fd.getFile()).getAbsolutePath());
        // The application is named after the file unless one was typed.
        if (web && appName.getText().trim().equals("")) {
            String n = fd.getFile();
            int i = n.lastIndexOf('.');
            // The name drops only the last extension: "shop.war" gives "shop"; a name with no dot,
            // or whose only dot is its first character such as ".cfg", is used whole.
            appName.setText(i > 0 ? n.substring(0, i) : n);
        }
    }

    void upload_ActionPerformed()
    {
        File f = new File(fileName.getText().trim());
        // isFile is false both for a missing path and for a directory.
        if (!f.isFile()) {
            new Message(frame, "No file", "File " + f.getAbsolutePath() + " not found").setVisible(true);
            return;
        }
        String app = appName.getText().trim();
        if (web && app.equals("")) {
            new Message(frame, "No application", "Please enter the application name").setVisible(true);
            return;
        }
        // If no server is chosen, the total is 0, no transfer thread starts, and the Waiter calls
        // finished at once.
        Vector servers = new Vector();
        for (int i = 0; i < frame.serverList.size(); i++) {
            ServerData sd = (ServerData)frame.serverList.elementAt(i);
            if (sd.displayed && sd.selected)
                servers.addElement(sd);
        }
        // The total counts the bytes of all copies: a 1000-byte file sent to 3 servers gives 3000.
        final FileTransmit fx = new FileTransmit(frame, "Uploading " + f.getName(),
                                                 f.length() * servers.size());
        final Vector threads = new Vector();
        for (int i = 0; i < servers.size(); i++)
            threads.addElement(((ServerData)servers.elementAt(i)).startFileTransfer(
                fx, web ? "web" : "ejb", f.getAbsolutePath()));
        // The Waiter starts before the window is shown because this method runs on the AWT event
        // thread and must not join the transfers itself.
        new Waiter(threads, fx).start();
        fx.setVisible(true);
        // Only a positive nDone sets action and message; otherwise action stays 0.
        if (fx.nDone > 0) {
            if (web) {
                // The application name is stored in the frame's name field, where the reload of
                // action 6 takes it from.
                frame.name = app;
                action = 6;
                message = "Uploaded " + f.getName() + ", reloading application " + app;
            }
            else {
                action = 4;
                message = "Uploaded " + f.getName() + ", rescanning EJB server(s)";
            }
        }
        dispose();
    }

    /**
     * Waits for the transfers, then lets the progress window be closed.
     */
    private static class Waiter extends Thread
    {
        private final Vector threads;
        private final FileTransmit fx;

        private Waiter(Vector threads, FileTransmit fx)
        {
            this.threads = threads;
            this.fx = fx;
        }

        public void run()
        {
            // Joins the threads in order; an interrupt moves on to the next thread, so finished is
            // still called.
            for (int i = 0; i < threads.size(); i++) {
                try {
                    ((Thread)threads.elementAt(i)).join();
                }
                catch (InterruptedException e) {
                }
            }
            fx.finished();
        }
    }

    private class EvtListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            Object o = e.getSource();
            if (o == browse)
                browse_ActionPerformed();
            else if (o == upload)
                upload_ActionPerformed();
            else if (o == cancel)
                dispose();
        }
    }

    private class WinAdapter extends WindowAdapter
    {
        public void windowClosing(WindowEvent e)
        {
            // Closing the window works like Cancel and leaves action at 0.
            dispose();
        }
    }
}
