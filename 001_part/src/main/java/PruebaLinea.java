/**
 * Console demo that builds a line from (0, 0) to (3, 0), moves it up, left, right and down, and
 * prints it after each move.
 */
public class PruebaLinea {
    public static void main(String args[]) {
        Punto p1 = new Punto(0, 0), p2 = new Punto(3, 0);
        Linea l = new Linea(p1, p2);
        System.out.println(l);
        l.mueveArriba(3);
        System.out.println(l);
        l.mueveIzquierda(1);
        System.out.println(l);
        l.mueveDerecha(1);
        System.out.println(l);
        l.mueveAbajo(1);
        System.out.println(l);
    }
}
