/*
 * A modal dialog lists lines of text, filled either from a DataInputStream by a background reader
 * thread or through addMessage. A "Connecting..." placeholder occupies the first row until the
 * first real line replaces it. The reader stops after a given line count, or after an "EOF" marker
 * followed by true. A Save button writes every listed line to a file chosen by the user. The
 * dialog uses absolute positions shifted by the window insets once, and it centers over its parent
 * when shown.
 */
package obvetor.blazixui;

import obvetor.ejbtools.Message;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The Class TextViewer.
 */
public class TextViewer extends Dialog implements UpdateStatus
{
    /**
     * True while the placeholder is item 0; the reader thread and addMessage both clear it when
     * the first real line arrives.
     */
    boolean first = true;

    private static class LogReader extends Thread
    {
        private final TextViewer viewer;

        private LogReader(TextViewer viewer)
        {

            this.viewer = viewer;
        }

        public void run()
        {
            try
            {
                // A positive count gives the number of lines; a negative one means read until an "EOF" marker
                int n = viewer.input.readInt();
                // For n > 0, exactly n strings are read; for example, 2 reads two lines and stops
                // when n reaches 0. For n < 0, reading continues until an "EOF" string followed by
                // true, which is not shown. An "EOF" followed by false is listed as ordinary text.
                // With 0, nothing is read and the placeholder stays.
                while (n > 0 || n < 0)
                {
                    String s = viewer.input.readUTF();
                    if (n < 0)
                    {
                        if (s.equals("EOF"))
                        {
                            if (viewer.input.readBoolean())
                            {
                                break;
                            }
                        }
                    }
                    else
                    {
                        n--;
                    }
                    if (viewer.first)
                    {
                        viewer.first = false;
                        viewer.log.remove(0);
                        viewer.log.invalidate();
                    }
                    viewer.log.add(s);
                }
            }
            catch (IOException ex)
            {
                // The error becomes a list line; if no line had arrived yet, the placeholder stays
                // above it.
                viewer.log.add("IO Error: " + ex.toString());
            }
        }
    }
    /**
     * May be null; then no reader starts and lines come only through addMessage.
     */
    DataInputStream input;

 /**
         * Instantiates a new text viewer.
         */
    public TextViewer(Frame frame, DataInputStream input, String title)
    {
        // A null layout means the explicit bounds below are final, apart from the inset shift done
        // once in addNotify.
        super(frame);
        this.input = input;
        setLayout(null);
        setBackground(Color.lightGray);
        setSize(516, 334);
        setVisible(false);
        description.setText("Server Log");
        add(description);
        description.setBounds(12,10,328,18);
        saveButton.setLabel("Save...");
        add(saveButton);
        saveButton.setBackground(Color.lightGray);
        saveButton.setBounds(432,10,64,18);
        add(log);
        log.setBounds(12,36,485,272);
        setTitle("Log Viewer");
        addWindowListener(new WinAdapter(this));
        EvtListener lsnr = new EvtListener();
        saveButton.addActionListener(lsnr);
        log.add("Connecting...");
        if (input != null)
        {
            // The reader starts before the dialog is shown, so lines may arrive while the caller
            // is still setting it up.
            new LogReader(this).start();
        }
        description.setText(title);
        // Because the dialog is modal, setVisible(true) blocks the calling thread until the dialog
        // is hidden.
        setModal(true);
    }

 /**
         * Adds the message.
         */
    public void addMessage(String s)
    {
        // Uses the same placeholder removal as the reader thread, without the invalidate call.
        if (first)
        {
            first = false;
            log.remove(0);
        }
        log.add(s);
    }

 /**
         * Sets the status.
         */
    public void setStatus(boolean fStatus)
    {
    }

 /**
         * Grows the dialog by its insets and shifts the components
         * by the inset offset, once.
         */
    public void addNotify()
    {
        // The size is read before super.addNotify; insets are valid only once the native peer
        // exists.
        Dimension d = this.getSize();
        super.addNotify();
        if (fComponentsAdjusted)
            return;
        Insets insets = this.getInsets();
        // For example, a 516x334 size with insets of 4 on left, right and bottom and 23 on top
        // becomes 524x361.
        setSize(insets.left + insets.right + d.width, insets.top + insets.bottom + d.height);
        Component components[] = this.getComponents();
        for (int i = 0; i < components.length; i++)
        {
            Point point = components[i].getLocation();
            point.translate(insets.left, insets.top);
            components[i].setLocation(point);
        }
        fComponentsAdjusted = true;
    }

 /**
         * Indicates if the component has been adjusted with insets offset yet.
         */

    boolean fComponentsAdjusted = false;

 /**
         * Sets the visible, centering the dialog over its parent when shown.
         */
    public void setVisible(boolean b)
    {
        if (b)
        {
            Rectangle bounds = getParent().getBounds();
            Rectangle abounds = getBounds();
            // For example, a parent at x=100 with width 800 and a dialog 516 wide gives x = 100 +
            // (800 - 516) / 2 = 242.
            setLocation(bounds.x + (bounds.width - abounds.width) / 2, bounds.y + (bounds.height - abounds.height) / 2);
        }
        super.setVisible(b);
    }
    Label description = new Label();
    Button saveButton = new Button();
    /**
     * Zero visible rows are requested; the shown height comes from setBounds instead.
     */
    List log = new List(0);

    /**
     * The Class WinAdapter.
     */
    private static class WinAdapter extends WindowAdapter
    {
        
        /** The viewer. */
        private final TextViewer viewer;

        /**
         * Instantiates a new win adapter.
         * 
         * @param frame the frame
         */
        private WinAdapter(TextViewer frame)
        {
            viewer = frame;
        }

        /* (non-Javadoc)
         * @see java.awt.event.WindowAdapter#windowClosing(java.awt.event.WindowEvent)
         */
        public void windowClosing(WindowEvent e)
        {
            if (e.getSource() == viewer)
                viewer.TextViewer_WindowClosing(e);
        }
    }

 /**
         * Text viewer_ window closing.
         */
    void TextViewer_WindowClosing(WindowEvent e)
    {
        // Hiding the dialog releases the caller blocked in setVisible(true); the reader thread is
        // not stopped.
        setVisible(false);
    }

    /**
     * Forwards save button actions to the viewer.
     */
    private class EvtListener implements ActionListener
    {
        
        /* (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent e)
        {
            if (e.getSource() == saveButton)
                saveButton_ActionPerformed(e);
        }
    }

 /**
         * Save button_ action performed.
         */
    void saveButton_ActionPerformed(ActionEvent e)
    {
        FileDialog dlg = new FileDialog((Frame)getParent(), "Specify filename to save log", FileDialog.SAVE);
        // The file dialog is modal, so getFile is read only after the user chooses; it is null
        // when the user cancels.
        dlg.show();
        String fileName = dlg.getFile();
        if (fileName == null)
        {
            return;
        }
        File file = new File(new File(dlg.getDirectory()), fileName);
        try
        {
            // FileWriter replaces any existing file and writes one line per list item, the
            // placeholder included if it is still present.
            PrintWriter pw = new PrintWriter(new FileWriter(file));
            for (int i = 0; i < log.getItemCount(); i++)
            {
                pw.println(log.getItem(i));
            }
            pw.close();
        }
        catch (Exception ex)
        {
            // A failed save is reported; the displayed log is kept.
            new Message((Frame)getParent(), "Save failed", "I/O Error: " + ex.toString()).setVisible(true);
        }
    }
}
