/**
 * Line segment between two Punto objects, moved by shifting both ends by the same offset with
 * Punto.desplaza. The two-argument constructor keeps the given points, so moving the line also
 * moves those Punto objects for the caller.
 */
public class Linea {
    private Punto _p1;
    private Punto _p2;

    public Linea() {
        _p1 = new Punto(0, 0);
        _p2 = new Punto(0, 0);
    }

    public Linea(Punto p1, Punto p2) {
        _p1 = p1;
        _p2 = p2;
    }

    public void mueveDerecha(double unidades) {
        _p1.desplaza(unidades, 0);
        _p2.desplaza(unidades, 0);
    }

    public void mueveIzquierda(double unidades) {
        _p1.desplaza(-unidades, 0);
        _p2.desplaza(-unidades, 0);
    }

    public void mueveArriba(double unidades) {
        _p1.desplaza(0, unidades);
        _p2.desplaza(0, unidades);
    }

    public void mueveAbajo(double unidades) {
        _p1.desplaza(0, -unidades);
        _p2.desplaza(0, -unidades);
    }

    public String toString() {
        return "[" + _p1.toString() + "," + _p2.toString() + "]";
    }
}
