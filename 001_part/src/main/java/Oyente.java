/*
 * Action listener that ignores every event it is given.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Oyente implements ActionListener {
    public void actionPerformed(ActionEvent e) {
    }
}
