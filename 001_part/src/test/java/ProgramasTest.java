/*
 * Runs each console program's main with standard input fed from a string and standard output
 * captured, then checks the text. run swaps the two System streams, calls main by reflection and
 * restores them, so each test gives only a class name and the typed input. Input follows MyInput's
 * rules: one number a line, with an empty line reading as 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Runs each console program through its main, with standard input and output redirected.
 */
public class ProgramasTest {

    static String run(String clase, String entrada) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        // MyInput reads System.in directly, so the programs read these bytes as they ask for
        // input.
        System.setIn(new ByteArrayInputStream(entrada.getBytes()));
        System.setOut(new PrintStream(salida, true));
        try {
            // The cast to Object passes the empty array as main's single argument instead of
            // spreading it as varargs. An exception from main comes back wrapped by invoke and
            // fails the test.
            Class.forName(clase).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        } finally {
            // Restored in finally, so a failing program does not leave later tests on the
            // redirected streams.
            System.setIn(in);
            System.setOut(out);
        }
        // Line ends become "\n" so the expected strings also match where println writes "\r\n".
        return salida.toString().replace("\r\n", "\n");
    }

    @Test
    public void coche() throws Exception {
        String s = run("PruebaCoche", "");
        assertTrue(s, s.contains("(3 formas) ...\nVentana abierta...\nVentana abierta...\nVentana abierta...\n"));
        assertTrue(s, s.contains("(forma unica) ...\ninflando...\nApago"));
    }

    @Test
    public void complejo() throws Exception {
        String s = run("PruebaComplejo", "");
        assertTrue(s, s.contains("c1 = { 13.0 , -1.0i }"));
        assertTrue(s, s.contains("cp = { 125.0 , -75.0i }"));
        assertTrue(s, s.endsWith("cd = { 1.08 , 0.44i }\n"));
    }

    @Test
    public void cuenta() throws Exception {
        String s = run("PruebaCuenta", "");
        assertTrue(s, s.contains("retirar 2000 euros...\nNo hay saldo suficiente\n"));
        assertTrue(s, s.contains("suficiente\nNumero de la cuenta: 100002\nD.N.I. del cliente: 5260276\nSaldo: 1450.0 euros"));
        assertTrue(s, s.contains("Saldo: 1650.0678"));
    }

    @Test
    public void lineaYRectangulo() throws Exception {
        String s = run("PruebaLinea", "");
        assertTrue(s, s.startsWith("[(0.0,0.0),(3.0,0.0)]\n[(0.0,3.0),(3.0,3.0)]\n[(-1.0,3.0),(2.0,3.0)]\n"));
        assertTrue(s, s.endsWith("[(0.0,2.0),(3.0,2.0)]\n"));
        s = run("PruebaRectangulo", "");
        assertTrue(s, s.startsWith("(0.0,0.0) - (3.0,0.0) - (0.0,8.0) - (3.0,8.0)\n24.0\n(1.0,1.0) - (4.0,1.0)"));
        assertTrue(s, s.endsWith("Base = 8.0  Altura = 2.0\n16.0\n"));
    }

    @Test
    public void nif() throws Exception {
        String s = run("PruebaNif", "12345678\n");
        // 5260276 mod 23 is 15, giving S; 12345678 mod 23 is 14, giving Z.
        assertEquals("5260276-S\nD.N.I.: 12345678-Z\n", s);
        s = run("PruebaNif", "\n");
        // The empty line reads as D.N.I. 0, and 0 mod 23 picks the first letter, T.
        assertTrue(s, s.endsWith("D.N.I.: 0-T\n"));
    }

    @Test
    public void racional() throws Exception {
        // MyInput trims the leading space. The prompts print without a newline, so they run
        // together ahead of r5.
        String s = run("PruebaRacional", " 6\n4\n");
        assertTrue(s, s.contains("r3 = 1 / 2\n"));
        assertTrue(s, s.contains("Numerador: Denominador: r5 = 3 / 2\n"));
        assertTrue(s, s.contains("r2 + r3 = 9 / 10\n"));
        assertTrue(s, s.endsWith("r2 / r3 = 4 / 5\nr2 es menor que r3\n"));
    }

    @Test
    public void cafetera() throws Exception {
        String s = run("PruebaCafetera", "");
        assertTrue(s, s.startsWith("Capacidad maxima: 1000 c.c.  Cantidad actual: 0 c.c.\n"));
        assertTrue(s, s.contains("20 c.c. de cafe...\nCapacidad maxima: 1000 c.c.  Cantidad actual: 20 c.c.\n"));
        assertTrue(s, s.contains("500 c.c....\nCapacidad maxima: 1000 c.c.  Cantidad actual: 500 c.c.\n"));
        // Ending at 0 c.c. matches servirTaza, which serves at most what is left.
        assertTrue(s, s.endsWith("600 c.c....\nCapacidad maxima: 1000 c.c.  Cantidad actual: 0 c.c.\n"));
    }

    @Test
    public void fecha() throws Exception {
        // This is an exact match with no trailing newline, because Fecha.larga prints with print.
        assertEquals("16 de noviembre de 2001", run("pruebafecha", ""));
    }
}
