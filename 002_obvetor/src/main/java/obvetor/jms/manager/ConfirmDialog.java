package obvetor.jms.manager;

import java.awt.Frame;

/**
 * Yes/No question of the JMS manager; confirm is true after Yes.
 */
public class ConfirmDialog extends obvetor.tools.Message
{
    boolean confirm = false;

    public ConfirmDialog(Frame parent, String question)
    {
        super(parent, "Confirm", question);
        setYesNo();
    }

    public void setVisible(boolean b)
    {
        // Modal: this returns once Yes or No has closed the dialog.
        super.setVisible(b);
        if (b)
            confirm = getOk();
    }
}
