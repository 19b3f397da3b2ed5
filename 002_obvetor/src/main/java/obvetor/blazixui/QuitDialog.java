package obvetor.blazixui;

import java.awt.Frame;

/**
 * The tools' quit question (obvetor.tools.QuitDialog) for the admin UI.
 */
public class QuitDialog extends obvetor.tools.QuitDialog
{
    public QuitDialog(Frame parent, boolean modal)
    {
        super(parent, modal);
    }
}
