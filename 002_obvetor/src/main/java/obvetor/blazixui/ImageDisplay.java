package obvetor.blazixui;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;

/**
 * The 18x18 lamp of one server: on while it runs, off otherwise.
 */
public class ImageDisplay extends Canvas
{
    ServerData data;

    ImageDisplay(ServerData data)
    {
        this.data = data;
        setSize(18, 18);
    }

    public void paint(Graphics g)
    {
        Image img = data.running ? BlazixUi.onImage : BlazixUi.offImage;
        if (img != null)
            g.drawImage(img, 2, 2, this);
    }
}
