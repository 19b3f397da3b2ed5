package obvetor.tools.i18n;

import java.awt.Frame;

/**
 * The tools' about box (obvetor.tools.AboutDialog) for the translation tool.
 */
public class AboutDialog extends obvetor.tools.AboutDialog
{
    public AboutDialog(Frame parent, boolean modal)
    {
        super(parent, modal);
    }
}
