package obvetor.ejb.utils;

import java.security.SecureRandom;
import java.util.Hashtable;

/**
 * Turns user ids into tokens that stand for them inside the server. A token expires when it has
 * not been used for the unuse timeout; the same user keeps the same live token.
 */
public class XmtEncode {
  Hashtable tokens = new Hashtable();   // token -> Entry
  Hashtable byUser = new Hashtable();   // user id -> token
  SecureRandom random = new SecureRandom();
  long timeoutMillis = 720000L;

  static class Entry {
    Object obj;
    long lastUsed = System.currentTimeMillis();
    Entry(Object obj) { this.obj = obj; }
  }

  /** Timeout and scan interval in seconds; a token lives at least one interval past the timeout. */
  public void setTimeout(int timeout, int interval) {
    timeoutMillis = 1000L * (Math.max(timeout, 0) + Math.max(interval, 0));
  }

  public synchronized String encodeObject(Object obj) {
    if (obj == null) return null;
    String token = (String) byUser.get(obj);
    if (token != null && getObject(token) != null) return token;
    token = Long.toHexString(random.nextLong()) + Long.toHexString(System.nanoTime());
    tokens.put(token, new Entry(obj));
    byUser.put(obj, token);
    return token;
  }

  /** The user id of token, null for none or an expired one. */
  public synchronized Object getObject(String token) {
    if (token == null) return null;
    Entry e = (Entry) tokens.get(token);
    if (e == null) return null;
    long now = System.currentTimeMillis();
    if (now - e.lastUsed > timeoutMillis) {
      tokens.remove(token);
      byUser.remove(e.obj);
      return null;
    }
    e.lastUsed = now;
    return e.obj;
  }
}
