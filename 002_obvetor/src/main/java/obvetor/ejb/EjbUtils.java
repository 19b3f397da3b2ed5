package obvetor.ejb;

/**
 * Helpers of the generated code. A key string is its fields, each written by addLenStr as
 * "length.text" ("-" for null), joined by ':' (read back by EjbKeyTokenizer).
 */
public class EjbUtils {
  public static void addLenStr(StringBuffer sb, String s) {
    if (s == null) sb.append('-');
    else sb.append(s.length()).append('.').append(s);
  }
}
