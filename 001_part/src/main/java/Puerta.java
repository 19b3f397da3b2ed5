/**
 * A door that creates and owns one window, prints a message when it opens or closes, and passes
 * the window actions on to that window.
 */
public class Puerta {
    private Ventana _ventana;

    public Puerta() {
        _ventana = new Ventana();
    }

    /**
     * Returns the door's own window object, not a new one.
     */
    public Ventana ventana() {
        return _ventana;
    }

    public void abrir() {
        System.out.println("Puerta abierta...");
    }

    public void cerrar() {
        System.out.println("Puerta cerrada...");
    }

    public void abrirVentana() {
        _ventana.abrir();
    }

    public void cerrarVentana() {
        _ventana.cerrar();
    }
}
