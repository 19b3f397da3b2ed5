package obvetor.tools.blxpack;

import java.awt.Frame;

/**
 * The tools' about box (obvetor.tools.AboutDialog) for the application packager.
 */
public class AboutDialog extends obvetor.tools.AboutDialog
{
    public AboutDialog(Frame parent, boolean modal)
    {
        super(parent, modal);
    }
}
