/**
 * Console demo of Cuenta: creates four accounts, then takes c1 through a withdrawal, a refused
 * withdrawal, a deposit and one day of interest, printing it after each step.
 */
public class PruebaCuenta {
    public static void main(String args[]) {
        Cuenta c0 = new Cuenta();
        Cuenta c1 = new Cuenta(5260276, 1500, 1.5);
        Cuenta c2 = new Cuenta(2342343, 250, 1);
        Cuenta c3 = new Cuenta();

        System.out.println(c0);
        System.out.println(c1);
        System.out.println(c2);
        System.out.println(c3);

        System.out.println("Retiramos 50 euros...");
        // c1 goes from 1500 to 1450; the 2000 withdrawal then fails and leaves 1450, and the
        // deposit makes 1650 before interest is added.
        c1.retirar(50);
        System.out.println(c1);

        System.out.println("Intentamos retirar 2000 euros...");
        if (c1.retirar(2000)) {
            System.out.println("Reintegro efectuado");
        } else {
            System.out.println("No hay saldo suficiente");
        }
        System.out.println(c1);

        System.out.println("Ingresamos 200 euros...");
        c1.ingresar(200);
        System.out.println(c1);

        System.out.println("Abonamos los intereses del dia...");
        c1.actualizarSaldo();
        System.out.println(c1);
    }
}
