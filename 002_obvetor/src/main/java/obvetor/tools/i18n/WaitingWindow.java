package obvetor.tools.i18n;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;

/**
 * Shown while the JSP files are scanned; action tells what is being scanned.
 */
public class WaitingWindow extends Frame
{
    Label action = new Label("Starting...");

    public WaitingWindow()
    {
        super("Please wait");
        setBackground(Color.lightGray);
        setLayout(new GridLayout(0, 1));
        add(new Label("Scanning the applications for translation tags"));
        add(action);
        setSize(560, 100);
        setLocation(50, 50);
    }

    /**
     * The scan is over.
     */
    public void setDone()
    {
        action.setText("Done");
    }
}
