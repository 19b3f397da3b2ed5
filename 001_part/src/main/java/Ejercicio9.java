/*
 * Runs a 15 sliding-tile puzzle: a 4x4 grid of buttons mirrors the int board array, where 0 marks
 * the blank cell. Every click goes to an Oyente listener, which quits, reshuffles, or moves the
 * clicked tile into the blank when the two touch. actualizar redraws all buttons from array and is
 * also what keeps blancaI and blancaJ current, so it must run after any change to array before
 * adyacente is used.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class Ejercicio9 extends JFrame {
    Container panel;
    JPanel botonera;
    JPanel sur;
    JButton[][] botones = new JButton[4][4];
    int[][] array = new int[4][4];
    int blancaI, blancaJ;
    JButton barajar = new JButton("Volver a empezar");
    JButton terminar = new JButton("Salir");

    public Ejercicio9() {
        super("Puzzle");
        panel = getContentPane();
        panel.setLayout(new BorderLayout());
        sur = new JPanel();
        sur.setLayout(new FlowLayout());
        sur.add(barajar);
        barajar.addActionListener(new Oyente());
        sur.add(terminar);
        terminar.addActionListener(new Oyente());
        panel.add("South", sur);
        botonera = new JPanel();
        botonera.setLayout(new GridLayout(4, 4));
        panel.add("Center", botonera);
        // Fills the board with 1..16 in row order; the bottom-right cell is then set to 0, so the
        // game starts solved.
        int x = 1;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                botones[i][j] = new JButton();
                botones[i][j].addActionListener(new Oyente());
                botonera.add(botones[i][j]);
                array[i][j] = x++;
            }
        }
        array[3][3] = 0;
        actualizar();
        setSize(400, 400);
        setVisible(true);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
    }

    public void actualizar() {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                if (array[i][j] == 0) {
                    botones[i][j].setIcon(null);
                    blancaI = i;
                    blancaJ = j;
                } else {
                    // Tile n shows the image file boton<n>.jpg, looked up by that relative name.
                    botones[i][j].setIcon(new ImageIcon("boton" + array[i][j] + ".jpg"));
                }
            }
        }
    }

    /**
     * 1000 swaps of two different tiles, never the blank: an even number of swaps keeps the board
     * solvable.
     */
    public void desordenar() {
        Random rand = new Random();
        for (int z = 0; z < 1000; z++) {
            int x1 = Math.abs(rand.nextInt()) % 4;
            int y1 = Math.abs(rand.nextInt()) % 4;
            int x2 = Math.abs(rand.nextInt()) % 4;
            int y2 = Math.abs(rand.nextInt()) % 4;
            // Picking the same cell twice or the blank is retried through z--, so exactly 1000
            // real swaps take place.
            if (x1 == x2 && y1 == y2 || array[x1][y1] == 0 || array[x2][y2] == 0) {
                z--;
                continue;
            }
            int t = array[x1][y1];
            array[x1][y1] = array[x2][y2];
            array[x2][y2] = t;
        }
    }

    public boolean adyacente(int x, int y) {
        // Adjacent means Manhattan distance 1 from the blank: a tile at (1,2) next to a blank at
        // (1,3) gives 0+1 = 1, while a diagonal neighbour gives 2.
        if (Math.abs(blancaI - x) + Math.abs(blancaJ - y) == 1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean resuelto() {
        boolean res = true;
        int x = 1;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                // Compares only the first 15 cells with 1..15; once x reaches 16 it stops growing,
                // so the bottom-right cell is never checked.
                if (x != 16) {
                    if (array[i][j] != x++) {
                        res = false;
                    }
                }
            }
        }
        return res;
    }

    public static void main(String arg[]) {
        new Ejercicio9();
    }

    class Oyente implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            int xx = 0, yy = 0;
            // The two control buttons return early, so only tile clicks reach the move and the
            // solved check below.
            if (e.getSource() == terminar) {
                System.exit(0);
                return;
            }
            if (e.getSource() == barajar) {
                desordenar();
                actualizar();
                return;
            }
            // Finds which grid button fired; xx and yy stay 0,0 if none matches.
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    if (e.getSource() == botones[i][j]) {
                        xx = i;
                        yy = j;
                    }
                }
            }
            // A move copies the tile into the blank cell and blanks its old cell; a click that is
            // not adjacent changes nothing but still redraws and runs the solved check.
            if (adyacente(xx, yy)) {
                array[blancaI][blancaJ] = array[xx][yy];
                array[xx][yy] = 0;
            }
            actualizar();
            if (resuelto()) {
                JOptionPane.showMessageDialog(null, "¡Enhorabuena! Lo conseguiste.", "Tu ganas",
                        JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }
}
