/**
 * Console demo of Complejo arithmetic; c2 takes the default value 1 + 1i.
 */
public class PruebaComplejo {
	public static void main(String args[]) {
		Complejo c1 = new Complejo(3, 4);
		Complejo c2 = new Complejo();
		Complejo c3 = new Complejo(10, -5);
		System.out.print("c1 = ");
		c1.print();
		System.out.println();
		System.out.print("c2 = ");
		c2.print();
		System.out.println();
		System.out.print("c3 = ");
		c3.print();
		System.out.println();
		System.out.print("c1 = c1 + c3  -->  c1 = ");
		// acumula changes c1 to 13 − 1i, and every later result uses it: sum 23 − 6i, difference 3
		// + 4i, product 125 − 75i, quotient 1.08 + 0.44i.
		c1.acumula(c3);
		c1.print();
		System.out.println();
		System.out.print("cs = c1 + c3  -->  cs = ");
		c1.mas(c3).print();
		System.out.println();
		System.out.print("cr = c1 - c3  -->  cr = ");
		c1.menos(c3).print();
		System.out.println();
		System.out.print("cp = c1 * c3  -->  cp = ");
		c1.por(c3).print();
		System.out.println();
		System.out.print("cd = c1 / c3  -->  cd = ");
		c1.entre(c3).print();
		System.out.println();
	}
}
