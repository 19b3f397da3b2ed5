/**
 * Builds four fractions and prints them, reads a fifth one from input, then prints the sum,
 * difference, product and quotient of r2 and r3 and reports how they compare. Each constructor
 * reduces its fraction, so r3 prints as 1 / 2.
 */
public class PruebaRacional {
    public static void main(String[] argv) {

        Racional r1 = new Racional();
        Racional r2 = new Racional(2, 5);
        Racional r3 = new Racional(2, 4);
        Racional r4 = new Racional(6, 1);
	
        System.out.print("r1 = ");
        r1.print(); System.out.println();
        System.out.print("r2 = ");
        r2.print(); System.out.println();
        System.out.print("r3 = ");
        r3.print(); System.out.println();
        System.out.print("r4 = ");
        r4.print(); System.out.println();

        Racional r5 = new Racional();
        r5.leer();
        System.out.print("r5 = ");
        r5.print(); System.out.println();

        System.out.print("r2 + r3 = ");
        // With r2 = 2/5 and r3 = 1/2, the sum is (2*2 + 5*1)/(5*2) = 9/10 and the quotient is
        // (2*2)/(5*1) = 4/5.
        r2.mas(r3).print(); System.out.println();
        System.out.print("r2 - r3 = ");
        r2.menos(r3).print(); System.out.println();
        System.out.print("r2 * r3 = ");
        r2.por(r3).print(); System.out.println();
        System.out.print("r2 / r3 = ");
        r2.entre(r3).print(); System.out.println();
	
	// The comparisons divide as float values, so 0.4 < 0.5 and only the first message prints.
	if (r2.menorQue(r3)) 
	    System.out.println("r2 es menor que r3");
	if (r2.igualQue(r3)) 
	    System.out.println("r2 es igual que r3");
	if (r2.mayorQue(r3)) 
	    System.out.println("r2 es mayor que r3");
    }
}
