package obvetor.tools.i18n;

import java.awt.Frame;

/**
 * The tools' quit question (obvetor.tools.QuitDialog) for the translation tool.
 */
public class QuitDialog extends obvetor.tools.QuitDialog
{
    public QuitDialog(Frame parent, boolean modal)
    {
        super(parent, modal);
    }
}
