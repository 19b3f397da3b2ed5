import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * FechaHora as a library, with the Fecha and Hora it is made of.
 */
public class FechaHoraTest {

    static FechaHora fh(int d, int m, int a, int h, int mi, int s) {
        return new FechaHora(new Fecha(d, m, a), new Hora(h, mi, s));
    }

    static void assertIgual(FechaHora esperada, FechaHora f) {
        assertTrue(esperada.igualQue(f));
    }

    @Test
    public void menos() {
        // one day later but one hour earlier, across the end of a leap February
        assertEquals(82800, fh(1, 3, 2000, 9, 0, 0).menos(fh(29, 2, 2000, 10, 0, 0)));
        assertEquals(-82800, fh(29, 2, 2000, 10, 0, 0).menos(fh(1, 3, 2000, 9, 0, 0)));
        // a second across midnight and the year's end
        assertEquals(1, fh(1, 1, 2002, 0, 0, 0).menos(fh(31, 12, 2001, 23, 59, 59)));
        // month lengths and leap years: 2000 is one, 1900 is not
        assertEquals(29, fh(1, 3, 2000, 0, 0, 0).menos(new Fecha(1, 2, 2000)));
        assertEquals(28, fh(1, 3, 1900, 0, 0, 0).menos(new Fecha(1, 2, 1900)));
        assertEquals(-366, fh(1, 1, 2000, 0, 0, 0).menos(new Fecha(1, 1, 2001)));
    }

    @Test
    public void siguienteYAnterior() {
        FechaHora f = fh(31, 12, 2001, 23, 59, 59);
        f.siguiente();
        assertIgual(fh(1, 1, 2002, 0, 0, 0), f);
        f.anterior();
        assertIgual(fh(31, 12, 2001, 23, 59, 59), f);
        f = fh(28, 2, 2004, 23, 59, 59);
        f.siguiente();
        assertIgual(fh(29, 2, 2004, 0, 0, 0), f);
        f = fh(1, 3, 1900, 0, 0, 0);
        f.anterior();
        assertIgual(fh(28, 2, 1900, 23, 59, 59), f);
        f.anterior();
        assertIgual(fh(28, 2, 1900, 23, 59, 58), f);
        FechaHora c = f.copia();
        c.siguiente();
        assertIgual(fh(28, 2, 1900, 23, 59, 58), f);
    }

    @Test
    public void comparaciones() {
        FechaHora a = fh(16, 11, 2001, 23, 0, 0), b = fh(17, 11, 2001, 1, 0, 0);
        assertTrue(a.menorQue(b));
        assertFalse(a.mayorQue(b));
        assertTrue(b.mayorQue(a));
        assertFalse(a.igualQue(b));
        b = fh(16, 11, 2001, 22, 59, 59);
        assertTrue(a.mayorQue(b));
        assertTrue(b.menorQue(a));
        assertFalse(b.mayorQue(a));
        assertTrue(fh(1, 1, 2002, 0, 0, 0).mayorQue(fh(31, 12, 2001, 23, 59, 59)));
    }
}
