package obvetor.tools.i18n;

import static obvetor.tools.GuiDriver.*;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.TextEvent;

/**
 * Runs Xltagext in a child JVM for XltagextTest and drives its window: args are the web ini,
 * then the previous file for "Updates Only" (optional). Types "fr", presses Build and OK on the
 * message; Xltagext then exits by itself.
 */
public class XltagextDriver
{
    public static void main(String[] args) throws Exception
    {
        Xltagext.main(new String[] {"-c", args[0]});
        Xltagext x = null;
        for (Frame f : Frame.getFrames())
            if (f instanceof Xltagext)
                x = (Xltagext)f;
        final Xltagext xt = x;
        // the default application; its one base file is then picked
        EventQueue.invokeAndWait(() -> xt.apps.select("default"));
        post(new ItemEvent(xt.apps, ItemEvent.ITEM_STATE_CHANGED, "default", ItemEvent.SELECTED));
        EventQueue.invokeAndWait(() -> {
            xt.langCode.setText("fr");
            if (args.length > 1) {
                xt.updatesOnly.setState(true);
                xt.previousFile.setText(args[1]);
            }
        });
        post(new TextEvent(xt.langCode, TextEvent.TEXT_VALUE_CHANGED));
        post(new ItemEvent(xt.updatesOnly, ItemEvent.ITEM_STATE_CHANGED, "Updates Only",
                           xt.updatesOnly.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
        click(xt.build);
        answer("Tags have been saved in", "OK");
        // Xltagext exits with 0 once the message is closed
        Thread.sleep(10000);
        System.exit(4);
    }
}
