package obvetor.tools;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Asks whether to quit the tool; Yes closes the frame and ends the program, No keeps it running.
 */
public class QuitDialog extends Message
{
    public QuitDialog(Frame parent, boolean modal)
    {
        super(parent, "Quit", "Do you really want to quit?");
        setModal(modal);
        setYesNo();
        okButton.addActionListener(new YesListener());
    }

    private class YesListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            getParent().setVisible(false);
            ((Frame)getParent()).dispose();
            System.exit(0);
        }
    }
}
