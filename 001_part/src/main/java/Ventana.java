/**
 * Abstracción del concepto <b>ventana</b>.
 */
public class Ventana {
    /**
     * Only prints a message, because the window keeps no open or closed state.
     */
    public void abrir() {
        System.out.println("Ventana abierta...");
    }

    public void cerrar() {
        System.out.println("Ventana cerrada...");
    }
}
