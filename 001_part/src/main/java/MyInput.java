import java.io.IOException;

/**
 * Reads numbers typed on standard input, one a line. An empty line, or the end of the input,
 * reads as 0.
 */
public class MyInput {
    /**
     * Reads byte by byte with no buffer of its own, so nothing typed after the line is lost.
     */
    private static String readLine() {
        StringBuffer s = new StringBuffer();
        try {
            int c;
            while ((c = System.in.read()) != -1 && c != '\n')
                s.append((char) c);
        } catch (IOException e) {
        }
        return s.toString().trim();
    }

    public static int readInt() {
        String s = readLine();
        return s.length() == 0 ? 0 : Integer.parseInt(s);
    }

    public static long readLong() {
        String s = readLine();
        return s.length() == 0 ? 0 : Long.parseLong(s);
    }
}
