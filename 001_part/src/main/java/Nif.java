/**
 * A Spanish NIF: the D.N.I. number and its check letter, the one at dni mod 23 in LETRAS.
 */
public class Nif {
    private static final String LETRAS = "TRWAGMYFPDXBNJZSQVHLCKE";
    private long _dni;

    public Nif(long dni) {
        _dni = dni;
    }

    private char letra() {
        return LETRAS.charAt((int) (_dni % 23));
    }

    public void leer() {
        System.out.print("D.N.I.: ");
        _dni = MyInput.readLong();
    }

    /**
     * For example 5260276-S.
     */
    public void println() {
        System.out.println(_dni + "-" + letra());
    }
}
