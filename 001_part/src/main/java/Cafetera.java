/**
 * A coffee maker holding up to its capacity, in c.c. What is added past the capacity spills, and
 * a cup larger than what is left serves what is left.
 */
public class Cafetera {
    private int _capacidadMaxima;
    private int _cantidadActual;

    /**
     * Empty, with room for 1000 c.c.
     */
    public Cafetera() {
        _capacidadMaxima = 1000;
        _cantidadActual = 0;
    }

    public void agregarCafe(int cantidad) {
        _cantidadActual = Math.min(_cantidadActual + cantidad, _capacidadMaxima);
    }

    public void llenarCafetera() {
        _cantidadActual = _capacidadMaxima;
    }

    public void servirTaza(int cantidad) {
        _cantidadActual -= Math.min(cantidad, _cantidadActual);
    }

    public String toString() {
        return "Capacidad maxima: " + _capacidadMaxima + " c.c.  Cantidad actual: " + _cantidadActual + " c.c.";
    }
}
