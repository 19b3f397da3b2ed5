package obvetor.ejbtools.blizzard;

import java.awt.Frame;

/**
 * The tools' about box (obvetor.tools.AboutDialog) for the entity bean wizard.
 */
public class AboutDialog extends obvetor.tools.AboutDialog
{
    public AboutDialog(Frame parent, boolean modal)
    {
        super(parent, modal);
    }
}
