package obvetor.utils;

import java.awt.Frame;
import java.awt.Toolkit;

/**
 * Images of the tools. The art is missing, so the logo and the icon are blank placeholders:
 * a transparent 1x1 GIF.
 */
public class Images
{
    static final byte blankGif[] =
    {
        71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, 0, 0, 0, -1, -1, -1, 33, -7, 4, 1, 0, 0, 0,
        0, 44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59
    };

    public static byte blazixJavaServerImageBytes[] = blankGif;

    public static byte blazixIconImageBytes[] = blankGif;

    public static void setFrameIconImage(Frame frame)
    {
        frame.setIconImage(Toolkit.getDefaultToolkit().createImage(blazixIconImageBytes));
    }
}
