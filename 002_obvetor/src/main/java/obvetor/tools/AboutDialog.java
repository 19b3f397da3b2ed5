package obvetor.tools;

import java.awt.Frame;

/**
 * Shows the name of the tool, as its frame's title gives it, with an OK button.
 */
public class AboutDialog extends Message
{
    public AboutDialog(Frame parent, boolean modal)
    {
        super(parent, "About", parent.getTitle());
        setModal(modal);
    }
}
