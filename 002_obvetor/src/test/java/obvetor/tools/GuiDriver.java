package obvetor.tools;

import static org.junit.Assert.*;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.List;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

/**
 * Test helper: drives AWT windows the way a user does, by posting events to the event queue,
 * and waits for windows to show up and go away.
 */
public class GuiDriver
{
    public static void post(AWTEvent e)
    {
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
    }

    public static void click(Button b)
    {
        post(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
    }

    /** Clicks the button with that label in window w */
    public static void click(Container w, String label)
    {
        Button b = button(w, label);
        assertNotNull("no button " + label, b);
        click(b);
    }

    public static void select(List l, int i)
    {
        l.select(i);
        post(new ItemEvent(l, ItemEvent.ITEM_STATE_CHANGED, Integer.valueOf(i), ItemEvent.SELECTED));
    }

    /** The first showing window of class c, waited for up to 10 s */
    public static <T extends Window> T waitFor(Class<T> c) throws Exception
    {
        for (int n = 0; n < 200; n++) {
            for (Window w : Window.getWindows())
                if (c.isInstance(w) && w.isShowing())
                    return c.cast(w);
            Thread.sleep(50);
        }
        fail("no " + c.getSimpleName() + " shown");
        return null;
    }

    public static void waitGone(Window w) throws Exception
    {
        for (int n = 0; n < 200 && w.isShowing(); n++)
            Thread.sleep(50);
        assertFalse(w.isShowing());
        EventQueue.invokeAndWait(() -> { });
    }

    public static Button button(Container c, String label)
    {
        for (Component k : c.getComponents()) {
            if (k instanceof Button && label.equals(((Button)k).getLabel()))
                return (Button)k;
            Button b = k instanceof Container ? button((Container)k, label) : null;
            if (b != null)
                return b;
        }
        return null;
    }

    /** The texts of all labels in c, a line each */
    public static String text(Container c)
    {
        StringBuilder sb = new StringBuilder();
        for (Component k : c.getComponents()) {
            if (k instanceof Label)
                sb.append(((Label)k).getText()).append('\n');
            if (k instanceof Container)
                sb.append(text((Container)k));
        }
        return sb.toString();
    }

    /** Waits for a message box, checks its text and presses the button */
    public static void answer(String text, String label) throws Exception
    {
        Message m = waitFor(Message.class);
        assertTrue(text(m), text(m).contains(text));
        click(m, label);
        waitGone(m);
    }
}
