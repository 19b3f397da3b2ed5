package obvetor.ejbtools;

import java.awt.Frame;

/**
 * The tools' quit question (obvetor.tools.QuitDialog) for the EJB tools.
 */
public class QuitDialog extends obvetor.tools.QuitDialog
{
    public QuitDialog(Frame parent, boolean modal)
    {
        super(parent, modal);
    }
}
