/**
 * Models a car as a fixed set of parts created with each instance: four wheels, two doors and one
 * engine. The action methods only forward to the matching part, picking it by a side character or
 * a wheel number. The accessors hand out those same part objects, so callers can also act on the
 * parts directly.
 */
public class Coche {
    private Rueda ruedaDelanteraIzquierda = new Rueda();
    private Rueda ruedaDelanteraDerecha = new Rueda();
    private Rueda ruedaTraseraIzquierda = new Rueda();
    private Rueda ruedaTraseraDerecha = new Rueda();

    private Puerta puertaIzquierda = new Puerta();
    private Puerta puertaDerecha = new Puerta();

    private Motor motor = new Motor();

    /**
     * Returns the car's own engine, not a new one, so calls made through it act on the same part
     * that encender and apagar use.
     */
    public Motor motor() {
        return motor;
    }

    public Puerta puertaIzquierda() {
        return puertaIzquierda;
    }

    public Puerta puertaDerecha() {
        return puertaDerecha;
    }

    public void encender() {
        motor.encender();
    }

    public void apagar() {
        motor.apagar();
    }

    /**
     * Only 'i' selects the left door; any other character, uppercase 'I' included, goes to the
     * right door, and the three methods below follow the same rule.
     */
    public void abrirPuerta(char lado) {
        if (lado == 'i') {
            puertaIzquierda.abrir();
        } else {
            puertaDerecha.abrir();
        }
    }

    public void cerrarPuerta(char lado) {
        if (lado == 'i') {
            puertaIzquierda.cerrar();
        } else {
            puertaDerecha.cerrar();
        }
    }

    public void abrirVentana(char lado) {
        if (lado == 'i') {
            puertaIzquierda.abrirVentana();
        } else {
            puertaDerecha.abrirVentana();
        }
    }

    public void cerrarVentana(char lado) {
        if (lado == 'i') {
            puertaIzquierda.cerrarVentana();
        } else {
            puertaDerecha.cerrarVentana();
        }
    }

    /**
     * Wheels are numbered 1 front left, 2 front right, 3 rear left and 4 rear right; any other
     * number is ignored without error.
     */
    public void inflar(int rueda) {
        switch (rueda) {
        case 1:
            ruedaDelanteraIzquierda.inflar();
            break;
        case 2:
            ruedaDelanteraDerecha.inflar();
            break;
        case 3:
            ruedaTraseraIzquierda.inflar();
            break;
        case 4:
            ruedaTraseraDerecha.inflar();
            break;
        default:
        }
    }

    public void desinflar(int rueda) {
        switch (rueda) {
        case 1:
            ruedaDelanteraIzquierda.desinflar();
            break;
        case 2:
            ruedaDelanteraDerecha.desinflar();
            break;
        case 3:
            ruedaTraseraIzquierda.desinflar();
            break;
        case 4:
            ruedaTraseraDerecha.desinflar();
            break;
        default:
        }
    }
}
