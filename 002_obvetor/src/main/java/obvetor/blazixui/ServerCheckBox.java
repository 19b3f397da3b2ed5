package obvetor.blazixui;

import java.awt.Checkbox;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * The selection box of one server in the server list.
 */
public class ServerCheckBox extends Checkbox
{
    /**
     * Size of every box, taken from the first one made.
     */
    static Dimension prefSize = null;

    ServerData data;

    ServerCheckBox(ServerData data)
    {
        this.data = data;
        setState(data.selected);
        addItemListener(new SelectListener());
    }

    private class SelectListener implements ItemListener
    {
        public void itemStateChanged(ItemEvent e)
        {
            data.selected = getState();
            BlazixUi.instance.setButtons();
        }
    }
}
