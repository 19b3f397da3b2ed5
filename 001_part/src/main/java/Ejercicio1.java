/*
 * Opens a window holding one MiPanel and exits when it closes; pack() after setSize resizes the
 * frame to fit the panel's 400x400 preferred size, so 700x700 is not what is shown.
 */
import java.awt.Container;

import javax.swing.JFrame;

public class Ejercicio1 extends JFrame {
    private Container panel;

    public Ejercicio1() {
        super("Ejemplo de dibujo");
        panel = getContentPane();
        panel.add(new MiPanel());
        setSize(700, 700);
        pack();
        setVisible(true);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
    }

    public static void main(String argv[]) {
        new Ejercicio1();
    }
}
