/*
 * Builds a modal AWT dialog whose text becomes one label per line, stacked in a single-column
 * grid, above a button row. Both buttons share one listener that records whether OK was the source
 * and then disposes the dialog; closing the window counts as not OK. Callers pick the button set
 * with setYesNo or setOkCancel before showing it, and read getOk after the modal show returns.
 */
package obvetor.tools;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Modal message box shared by the tools: the text (one line per '\n', tabs shown as spaces) and
 * an OK button, or OK/Cancel after setOkCancel(), or Yes/No after setYesNo(). getOk() tells
 * whether OK or Yes closed it.
 */
public class Message extends Dialog
{
    boolean ok = false;
    Button okButton = new Button("OK");
    Button cancelButton = new Button("Cancel");

    public Message(Frame parent, String title, String text)
    {
        super(parent, title, true);
        setBackground(Color.lightGray);
        setLayout(new BorderLayout());
        // Tabs are replaced before the split, so "a\tb\nc" gives the two labels "a    b" and "c".
        String rows[] = text.replace("\t", "    ").split("\n");
        Panel lines = new Panel(new GridLayout(0, 1));
        for (int i = 0; i < rows.length; i++)
            lines.add(new Label(rows[i]));
        add("Center", lines);
        Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER, 12, 6));
        buttons.add(okButton);
        buttons.add(cancelButton);
        // Cancel is created, listened to and laid out from the start but hidden, so setYesNo and
        // setOkCancel only have to show it and repack.
        cancelButton.setVisible(false);
        add("South", buttons);
        EvtListener lsnr = new EvtListener();
        okButton.addActionListener(lsnr);
        cancelButton.addActionListener(lsnr);
        addWindowListener(new WinAdapter());
        // Packing comes before setLocationRelativeTo so the dialog is placed using its final size.
        pack();
        setLocationRelativeTo(parent);
    }

    public void setYesNo()
    {
        okButton.setLabel("Yes");
        cancelButton.setLabel("No");
        cancelButton.setVisible(true);
        // Repacked because "Yes"/"No" change the button widths and a newly visible button needs
        // room.
        pack();
    }

    public void setOkCancel()
    {
        cancelButton.setVisible(true);
        pack();
    }

    public boolean getOk()
    {
        return ok;
    }

    private class EvtListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // True only for okButton, so Cancel or No leaves it false; subclasses may add further
            // listeners to okButton.
            ok = (e.getSource() == okButton);
            dispose();
        }
    }

    private class WinAdapter extends WindowAdapter
    {
        public void windowClosing(WindowEvent e)
        {
            // Closing the window answers like Cancel or No.
            ok = false;
            dispose();
        }
    }
}
