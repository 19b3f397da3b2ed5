/*
 * Replaces standard input with a canned text, sends both standard output and standard error into
 * one buffer, runs Utils.main, and puts all three streams back in finally. The assertions then
 * read the merged buffer.
 */
package obvetor.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.*;

/** java obvetor.utils.Utils: date lines from standard input until an empty line. */
public class UtilsTest {

    @Test
    public void mainPrintsEachParsedDateOrTheError() throws Exception {
        Date d = new Date(1700000000000L);
        // The input is a valid medium date, a line that cannot be parsed, an empty line that ends
        // reading, and a last line that must never be read.
        String in = DateFormat.getDateInstance(DateFormat.MEDIUM).format(d) + "\nno date\n\nnot read\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out, oldErr = System.err;
        try {
            System.setIn(new ByteArrayInputStream(in.getBytes()));
            System.setOut(new PrintStream(out, true));
            System.setErr(new PrintStream(out, true));
            Utils.main(new String[0]);
        } finally {
            System.setIn(oldIn);
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        String s = out.toString();
        // Formatting and then parsing drops the time of day, giving the same Date main prints
        // after parsing the medium text.
        Date day = DateFormat.getDateInstance(DateFormat.MEDIUM).parse(DateFormat.getDateInstance(DateFormat.MEDIUM).format(d));
        assertTrue(s, s.contains("You entered: " + day));
        assertTrue(s, s.contains("ParseException: Non-standard date format"));
        // Splitting with limit -1 keeps trailing parts, so the count is exactly the number of
        // occurrences; one means "not read" was never parsed.
        assertEquals(s, 1, s.split("ParseException", -1).length - 1);   // stops at the empty line
    }
}
