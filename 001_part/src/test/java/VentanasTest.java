import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The two windows, shown on the display through their main and started from run/, where their
 * images lie. The frames close with EXIT_ON_CLOSE, so the test only disposes of them.
 */
public class VentanasTest {

    @After
    public void cerrar() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    /**
     * Looks for a showing window of the class, retrying every 100 ms up to the given times.
     */
    static <T extends Window> T esperar(Class<T> clase, int veces) throws Exception {
        for (int i = 0;; i++) {
            for (Window w : Window.getWindows())
                if (clase.isInstance(w) && w.isShowing())
                    return clase.cast(w);
            if (i == veces)
                return null;
            Thread.sleep(100);
        }
    }

    /**
     * Clicks later on the event thread and waits for the click to end, or for the modal dialog
     * that it opens to run its own event loop.
     */
    static void clic(final JButton b) throws Exception {
        SwingUtilities.invokeLater(b::doClick);
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    public void dibujo() throws Exception {
        Ejercicio1.main(new String[0]);
        Ejercicio1 f = esperar(Ejercicio1.class, 100);
        assertNotNull(f);
        Image logo = Toolkit.getDefaultToolkit().getImage("logo.gif");
        MediaTracker mt = new MediaTracker(f);
        mt.addImage(logo, 0);
        mt.waitForID(0, 5000);
        assertEquals(100, logo.getWidth(null));
        Robot robot = new Robot();
        robot.waitForIdle();
        robot.delay(300);
        Point p = f.getContentPane().getLocationOnScreen();
        // the red circle, then the white placeholder logo drawn at 200,200
        assertEquals(Color.red, robot.getPixelColor(p.x + 90, p.y + 100));
        assertEquals(Color.white, robot.getPixelColor(p.x + 295, p.y + 210));
    }

    @Test
    public void puzzle() throws Exception {
        Ejercicio9.main(new String[0]);
        Ejercicio9 e = esperar(Ejercicio9.class, 100);
        assertNotNull(e);
        assertEquals(80, ((ImageIcon) e.botones[0][0].getIcon()).getIconWidth());
        clic(e.botones[3][2]); // 15 moves into the blank
        clic(e.botones[0][0]); // far from the blank: nothing moves
        assertEquals(15, e.array[3][3]);
        assertEquals(0, e.array[3][2]);
        assertNull(e.botones[3][2].getIcon());
        assertNotNull(e.botones[3][3].getIcon());
        assertEquals(1, e.array[0][0]);
        assertNull(esperar(JDialog.class, 0));
        // moving it back solves the puzzle, which says so in a modal dialog
        clic(e.botones[3][3]);
        JDialog d = esperar(JDialog.class, 100);
        assertNotNull(d);
        assertEquals("Tu ganas", d.getTitle());
        assertEquals(0, e.array[3][3]);
        d.dispose();
        // a shuffled board stays solvable: the inversions among the tiles plus the blank's row,
        // counted from the bottom, are odd
        for (int k = 0; k < 20; k++) {
            clic(e.barajar);
            int n = 0;
            for (int a = 0; a < 16; a++)
                for (int b = a + 1; b < 16; b++)
                    if (e.array[b / 4][b % 4] > 0 && e.array[a / 4][a % 4] > e.array[b / 4][b % 4])
                        n++;
            assertEquals(1, (n + 4 - e.blancaI) % 2);
        }
    }
}
