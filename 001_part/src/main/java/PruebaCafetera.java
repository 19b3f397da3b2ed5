/**
 * Console demo of Cafetera: prints it at the start and after adding 20 c.c., filling it, then
 * serving cups of 500 and 600 c.c., each print going through its toString.
 */
public class PruebaCafetera {
    public static void main(String args[]) {
        Cafetera cafetera = new Cafetera();
        System.out.println(cafetera);
        System.out.println("Agregamos 20 c.c. de cafe...");
        cafetera.agregarCafe(20);
        System.out.println(cafetera);
        System.out.println("Llenamos la cafetera...");
        cafetera.llenarCafetera();
        System.out.println(cafetera);
        System.out.println("Servimos una taza de 500 c.c....");
        cafetera.servirTaza(500);
        System.out.println(cafetera);
        System.out.println("Servimos una taza de 600 c.c....");
        cafetera.servirTaza(600);
        System.out.println(cafetera);
    }
}
