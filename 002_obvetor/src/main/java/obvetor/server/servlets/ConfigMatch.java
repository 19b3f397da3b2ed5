package obvetor.server.servlets;

import java.util.HashMap;
import java.util.Vector;

/**
 * Used for service matching
 *
 *
 */
class ConfigMatch {
    /**
     * Case-insensitive lookup of servlet URL patterns. It tries an exact match first, then the
     * longest path prefix, then the extension, then the linked matcher.
     */
    String name = null;
    Vector methods = null;
    boolean needsSecure = false;
    HashMap fullMatch = new HashMap();
    HashMap extMatch = new HashMap();
    /**
     * Holds alternating prefix and value entries.
     */
    Vector pathMatch = new Vector();
    ConfigMatch link = null; // consulted when nothing matches here

    void addFullMatch(String pattern, Object o) {
        pattern = pattern.toLowerCase();
        fullMatch.put(pattern, o);
    }

    void addMethod(String m) {
        if (methods == null) methods = new Vector();
        methods.add(m);
    }

    void addExtMatch(String pattern, Object o) {
        pattern = pattern.toLowerCase();
        extMatch.put(pattern, o);
    }

    // Path entries are kept longest first, so the longest match wins
    void addPathMatch(String pattern, Object o) {
        pattern = pattern.toLowerCase();
        int len = pattern.length();
        int indx = -1;
        // Inserts before the first stored prefix that is no longer than the new one. With "/ab/"
        // and "/x/" stored, adding "/a/" (length 3) goes in front of "/x/", so among equal lengths
        // the newest comes first.
        for (int i = 0; i < pathMatch.size() - 1; i += 2) {
            String p = (String)pathMatch.elementAt(i);
            if (p.length() <= len) {
                indx = i;
                break;
            }
        }
        if (indx == -1) {
            pathMatch.addElement(pattern);
            pathMatch.addElement(o);
        } else {
            pathMatch.insertElementAt(pattern, indx);
            pathMatch.insertElementAt(o, indx+1);
        }
    }

    void addMatch(String pattern, Object o) {
        pattern = pattern.toLowerCase();
        if (pattern.startsWith("*.")) {
            // Only need the extension
            addExtMatch(pattern.substring(2), o);
        } else if (pattern.startsWith("/") && pattern.endsWith("/*")) {
            // Path matching, this INCLUDES the "/" part
            addPathMatch(pattern.substring(0, pattern.length()-1), o);
        } else {
            // Default to full path
            addFullMatch(pattern, o);
        }
    }

    void addInVector(String pattern, Object o) {
        // Collects several values under one pattern: the list filed under pattern itself, as
        // addMatch files it, not the list of a broader pattern that would match it.
        pattern = pattern.toLowerCase();
        Vector v;
        if (pattern.startsWith("*.")) {
            v = (Vector)extMatch.get(pattern.substring(2));
        } else if (pattern.startsWith("/") && pattern.endsWith("/*")) {
            int i = pathMatch.indexOf(pattern.substring(0, pattern.length()-1));
            v = i < 0 ? null : (Vector)pathMatch.elementAt(i+1);
        } else {
            v = (Vector)fullMatch.get(pattern);
        }
        if (v == null) {
            v = new Vector();
            addMatch(pattern, v);
        }
        v.addElement(o);
    }

    /**
     * The stored "/x/" prefix through which path matches here, or null when path matches
     * exactly, by extension or not at all.
     */
    String pathPrefix(String path) {
        path = path.toLowerCase();
        if (fullMatch.get(path) != null) return null;
        for (int i = 0; i < pathMatch.size() - 1; i += 2) {
            String p = (String)pathMatch.elementAt(i);
            if (path.startsWith(p)) return p;
        }
        return null;
    }

    Object match(String path) {
        return match(path, true);
    }

    Object match(String path, boolean followLink) {
        path = path.toLowerCase();
        // Full match
        Object o = fullMatch.get(path);
        if (o != null) return o;

        // Path match
        for (int i = 0; i < pathMatch.size() - 1; i += 2) {
            String p = (String)pathMatch.elementAt(i);
            if (path.startsWith(p)) {
                return pathMatch.elementAt(i+1);
            }
        }

        // Extension match
        int indx = path.lastIndexOf('.');
        o = indx == -1 ? null : extMatch.get(path.substring(indx + 1));
        if (o != null) return o;

        if (link != null && followLink) return link.match(path);
        return null;
    }
}
