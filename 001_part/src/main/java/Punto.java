/**
 * A point in the plane with double coordinates. desplaza() moves this same point, so every
 * Linea or Rectangulo holding it moves with it.
 */
public class Punto {
    private double _x;
    private double _y;

    public Punto(double x, double y) {
        _x = x;
        _y = y;
    }

    public double x() {
        return _x;
    }

    public double y() {
        return _y;
    }

    public void desplaza(double dx, double dy) {
        _x += dx;
        _y += dy;
    }

    public double distancia(Punto p) {
        double dx = _x - p._x;
        double dy = _y - p._y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    public String toString() {
        return "(" + _x + "," + _y + ")";
    }
}
