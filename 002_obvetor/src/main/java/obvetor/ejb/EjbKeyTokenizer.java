package obvetor.ejb;

/**
 * Reads back the fields of a key string written by EjbUtils.addLenStr.
 */
public class EjbKeyTokenizer {
  String key;
  int pos = 0;

  public EjbKeyTokenizer(String key) {
    this.key = key;
  }

  /** The next field, null for one written as null; IllegalArgumentException for a bad key. */
  public String next() {
    if (pos > 0) {
      if (pos >= key.length() || key.charAt(pos) != ':') throw new IllegalArgumentException(key);
      pos++;
    }
    if (pos < key.length() && key.charAt(pos) == '-') {
      pos++;
      return null;
    }
    int dot = key.indexOf('.', pos);
    if (dot <= pos) throw new IllegalArgumentException(key);
    int end = dot + 1 + Integer.parseInt(key.substring(pos, dot));
    if (end > key.length()) throw new IllegalArgumentException(key);
    pos = end;
    return key.substring(dot + 1, end);
  }
}
