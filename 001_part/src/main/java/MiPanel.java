/*
 * Panel with a 400x400 preferred size that draws a demo scene: an image, overlapping filled
 * shapes, a diagonal line, ten numbered text lines and a polygon.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.JPanel;

class MiPanel extends JPanel {
    private Image img;

    MiPanel() {
        // Toolkit loads the image lazily; passing this as the observer to drawImage makes the
        // panel repaint once the pixels arrive.
        img = Toolkit.getDefaultToolkit().getImage("logo.gif");
        this.setPreferredSize(new Dimension(400, 400));
        this.setBackground(Color.blue);
    }

    public void paintComponent(Graphics g) {
        g.drawImage(img, 200, 200, this);
        this.setBackground(Color.yellow);
        g.setColor(new Color(180, 10, 120));
        g.fillOval(60, 60, 100, 100);
        g.setColor(Color.red);
        g.fillOval(30, 30, 90, 90);
        g.setColor(Color.yellow);
        g.fillRect(10, 10, 50, 50);
        g.drawLine(10, 10, 350, 350);
        g.setFont(new Font("Helvetica", Font.BOLD, 16));
        g.setColor(Color.black);
        // Ten lines stacked 15 pixels apart, from y = 200 down to y = 335.
        for (int i = 0; i < 10; i++) {
            g.drawString("CURSO JAVA ACME " + i, 90, 200 + i * 15);
        }
        g.setColor(Color.blue);
        g.drawRoundRect(303, 300, 90, 90, 20, 20);
        int[] x = {27, 47, 54, 90, 124};
        int[] y = {57, 30, 34, 96, 36};
        g.fillPolygon(x, y, 5);
    }
}
