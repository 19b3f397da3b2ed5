/*
 * Builds a modal dialog over the servers that are displayed, selected and have a server manager,
 * and acts on that list. Viewing asks the manager of the single listed server for its
 * configuration. Uploading reads a chosen file whole and passes it to each manager in turn,
 * reporting errors in the main frame's messages. The dialog closes after a view, after an upload
 * whose file was read, or on Close.
 */
package obvetor.blazixui;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

/**
 * The configuration of the selected managed servers: view the configuration file of one, or send
 * a file as the new configuration of all of them through their server managers, which report
 * the result in the messages panel.
 */
public class ConfigOptions extends Dialog
{
    BlazixUi frame;
    Vector selected = new Vector();
    Button viewConfig = new Button("View Configuration");
    Button uploadConfig = new Button("Upload New Configuration...");
    Button closeButton = new Button("Close");

    public ConfigOptions(BlazixUi frame)
    {
        super(frame, "Configuration", true);
        this.frame = frame;
        for (int i = 0; i < frame.serverList.size(); i++) {
            ServerData sd = (ServerData)frame.serverList.elementAt(i);
            // The list is taken once here, so later selection changes in the main window do not
            // reach this dialog.
            if (sd.displayed && sd.selected && sd.manager != null)
                selected.addElement(sd);
        }
        setBackground(Color.lightGray);
        setLayout(new GridLayout(0, 1, 4, 4));
        add(new Label("Configuration of " + selected.size() + " selected server(s)"));
        Panel p = new Panel();
        p.add(viewConfig);
        p.add(uploadConfig);
        add(p);
        p = new Panel();
        p.add(closeButton);
        add(p);
        // View needs exactly one server because its handler reads only element 0. Upload needs at
        // least one.
        viewConfig.setEnabled(selected.size() == 1);
        uploadConfig.setEnabled(selected.size() > 0);
        EvtListener l = new EvtListener();
        viewConfig.addActionListener(l);
        uploadConfig.addActionListener(l);
        closeButton.addActionListener(l);
        addWindowListener(new WinAdapter());
        pack();
        setLocationRelativeTo(frame);
    }

    void uploadConfig_ActionPerformed()
    {
        FileDialog fd = new FileDialog(frame, "New configuration file", FileDialog.LOAD);
        fd.setVisible(true);
        // A null file means the file dialog was cancelled, and the options dialog stays open.
        if (fd.getFile() == null)
            return;
        File f = new File(fd.getDirectory(), fd.getFile());
        byte dat[];
        try {
            FileInputStream in = new FileInputStream(f);
            dat = in.readAllBytes();
            in.close();
        }
        catch (Exception e) {
            // A read failure returns before dispose, so the dialog stays open for another try.
            frame.addMessage("Error: cannot read " + f.getAbsolutePath() + ": " + e);
            return;
        }
        frame.addMessage("Sending " + f.getAbsolutePath() + " as the new configuration");
        // Each manager takes its own servers out of the list.
        Vector vec = (Vector)selected.clone();
        // The copy shrinks as each manager is handled, and selected itself is left as it was. The
        // loop ends when the copy is empty.
        while (vec.size() > 0) {
            ServerManagerData smd = ((ServerData)vec.elementAt(0)).manager;
            // When out is null, the short-circuit skips sendConfig. Either failure drops every
            // server of this manager below, so the next pass starts on another manager.
            if (smd.out == null || !smd.sendConfig(vec, dat.length, dat)) {
                frame.addMessage("Error: ServerManager " + smd.host + ": configuration not sent");
                // Removal walks backwards so it does not shift elements still to be checked. For
                // example, with [A1,B1,A2], a failure on A removes index 2 and then 0, leaving
                // [B1].
                for (int i = vec.size() - 1; i >= 0; i--)
                    if (((ServerData)vec.elementAt(i)).manager == smd)
                        vec.removeElementAt(i);
            }
        }
        dispose();
    }

    private class EvtListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            Object o = e.getSource();
            if (o == viewConfig) {
                // This relies on View being enabled only when the list holds exactly one server.
                ServerData sd = (ServerData)selected.elementAt(0);
                sd.manager.getConfig(sd.index);
                dispose();
            }
            else if (o == uploadConfig) {
                uploadConfig_ActionPerformed();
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
