package obvetor.server.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.StringTokenizer;

/**
 * A server's initialization (.ini) file: one "name: value" per line, lines starting with '#'
 * or ';' are comments, blank lines are skipped. A repeated name adds a value, names compare
 * ignoring case, and the order of the file is kept.
 */
public class Parameters
{
    ValueList props = new ValueList();
    String fileName = null;
    boolean noFile = true;

    /**
     * Reads file; when it is null, the file named by the system property sysProp; when that is
     * not set, the first of defaults that exists. With none found, noConfigFile() is true.
     */
    public void initialize(String file, String sysProp, String[] defaults)
    {
        props.clear();
        noFile = true;
        fileName = file;
        if (fileName == null && sysProp != null)
            fileName = System.getProperty(sysProp);
        if (fileName == null && defaults != null)
        {
            for (int i = 0; i < defaults.length; i++)
                if (new File(defaults[i]).isFile())
                {
                    fileName = defaults[i];
                    break;
                }
        }
        if (fileName == null || !new File(fileName).isFile()) return;
        try
        {
            BufferedReader r = new BufferedReader(new FileReader(fileName));
            try
            {
                String s;
                while ((s = r.readLine()) != null) parseLine(s.trim());
            }
            finally
            {
                r.close();
            }
            noFile = false;
        }
        catch (IOException e)
        {
            System.err.println("Cannot read " + fileName + ": " + e);
        }
    }

    void parseLine(String s)
    {
        int n;
        if (s.equals("") || s.startsWith("#") || s.startsWith(";")) return;
        if ((n = s.indexOf(':')) <= 0) return;
        props.add(s.substring(0, n).trim(), s.substring(n + 1).trim());
    }

    public boolean noConfigFile()
    {
        return noFile;
    }

    public String getFileName()
    {
        return fileName;
    }

    public ValueList getProps()
    {
        return props;
    }

    /** The first value of name, or null */
    public String lookup(String name)
    {
        return props.get(name);
    }

    /** All values of name, or null when there are none; a is not used */
    public String[] lookup(String name, String[] a)
    {
        return props.getValues(name);
    }

    /** All values of name, or null when there are none */
    public String[] lookupAll(String name)
    {
        return props.getValues(name);
    }

    /** All values of name, an empty array when there are none */
    public String[] getParameters(String name)
    {
        String[] v = props.getValues(name);
        return v == null ? new String[0] : v;
    }

    public int lookupInt(String name, int def)
    {
        String s = lookup(name);
        if (s == null) return def;
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    /** "true" or "false" in any case; def when absent or else */
    public boolean lookupBoolean(String name, boolean def)
    {
        String s = lookup(name);
        if (s == null) return def;
        if (s.equalsIgnoreCase("true")) return true;
        if (s.equalsIgnoreCase("false")) return false;
        return def;
    }

    /**
     * Checks every name against validKeys. Row 0 holds plain names; a trailing ".*" there allows
     * any name that starts with what comes before the '*'. Each other row is {section, subkey...}
     * and allows "section.name" and "section.NAME.subkey", where subkey may end in ".*" too.
     * Every other name is printed to out, and the result is then false.
     */
    public boolean validate(String[][] validKeys, PrintStream out)
    {
        boolean ok = true;
        String[] keys = props.getKeyList();
        for (int i = 0; i < keys.length; i++)
        {
            if (!isValidKey(keys[i], validKeys))
            {
                out.println("Unknown key in initialization file " + fileName + ": " + keys[i]);
                ok = false;
            }
        }
        return ok;
    }

    static boolean isValidKey(String key, String[][] validKeys)
    {
        for (int j = 0; j < validKeys[0].length; j++)
            if (matches(key, validKeys[0][j])) return true;
        for (int i = 1; i < validKeys.length; i++)
        {
            String section = validKeys[i][0] + ".";
            if (key.length() <= section.length()
                    || !key.regionMatches(true, 0, section, 0, section.length()))
                continue;
            String rest = key.substring(section.length());
            if (rest.equalsIgnoreCase("name")) return true;
            int dot = rest.indexOf('.');
            if (dot <= 0) continue;
            rest = rest.substring(dot + 1);
            for (int j = 1; j < validKeys[i].length; j++)
                if (matches(rest, validKeys[i][j])) return true;
        }
        return false;
    }

    static boolean matches(String key, String pattern)
    {
        if (pattern.endsWith(".*"))
        {
            int n = pattern.length() - 1;
            return key.length() > n && key.regionMatches(true, 0, pattern, 0, n);
        }
        return key.equalsIgnoreCase(pattern);
    }

    /**
     * Runs the classes named by startup.synchronous, in order and each to its end, then those
     * named by startup.asynchronous, each in a thread of its own. A value is a class name
     * followed by optional arguments separated by blanks, e.g. "com.acme.Init -v 3"; the class
     * is run through its static main(String[]).
     */
    public void processStartups()
    {
        String[] v = getParameters("startup.synchronous");
        for (int i = 0; i < v.length; i++) runStartup(v[i]);
        v = getParameters("startup.asynchronous");
        for (int i = 0; i < v.length; i++)
        {
            final String value = v[i];
            Thread t = new Thread(new Runnable() {
                public void run() { runStartup(value); }
            }, "startup " + value);
            t.start();
        }
    }

    static void runStartup(String value)
    {
        StringTokenizer st = new StringTokenizer(value);
        if (!st.hasMoreTokens()) return;
        String cls = st.nextToken();
        String[] args = new String[st.countTokens()];
        for (int i = 0; i < args.length; i++) args[i] = st.nextToken();
        try
        {
            Class c = Class.forName(cls, true, Thread.currentThread().getContextClassLoader());
            c.getMethod("main", new Class[] { String[].class }).invoke(null, new Object[] { args });
        }
        catch (Throwable e)
        {
            System.err.println("Startup class " + cls + " failed: " + e);
            e.printStackTrace();
        }
    }
}
