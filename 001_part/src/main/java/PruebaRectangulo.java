/**
 * Builds a 3 by 8 rectangle, prints its corners and area before and after moving it by (1,1), then
 * builds a rectangle from four explicit corners.
 */
public class PruebaRectangulo {

    public static void main (String argv[]) {
	Rectangulo rect1 = new Rectangulo(3, 8);
	System.out.println(rect1);
	System.out.println(rect1.superficie());

	rect1.desplaza(1,1);
	System.out.println(rect1);
	System.out.println(rect1.superficie());

	Punto a1 = new Punto(3, 5);
	Punto a2 = new Punto(11,5);
	Punto b1 = new Punto(3, 7);
	Punto b2 = new Punto(11,7);

	// Corners go lower-left, lower-right, upper-left, upper-right, so this rectangle's base is 8
	// and its height is 2.
	Rectangulo rect2 = new Rectangulo(a1, a2, b1, b2);
	System.out.println(rect2);
	System.out.println("Base = "+rect2.base()+"  Altura = "+rect2.altura());
	System.out.println(rect2.superficie());
    }

}
