package obvetor.server.utils;

import java.util.Vector;

/**
 * An ordered list of names, each with one or more String values. Names compare ignoring case
 * and keep the spelling of their first add; the order is the order in which names first came.
 */
public class ValueList
{
    Vector names = new Vector();
    Vector values = new Vector();   // a Vector of values per name, same index as names

    int indexOf(String name)
    {
        for (int i = 0; i < names.size(); i++)
            if (((String)names.elementAt(i)).equalsIgnoreCase(name)) return i;
        return -1;
    }

    /** Adds a value to the name, after any it already has */
    public synchronized void add(String name, String value)
    {
        int i = indexOf(name);
        if (i < 0)
        {
            names.addElement(name);
            values.addElement(new Vector());
            i = names.size() - 1;
        }
        ((Vector)values.elementAt(i)).addElement(value);
    }

    /** Makes value the only value of the name */
    public synchronized void set(String name, String value)
    {
        int i = indexOf(name);
        if (i < 0)
        {
            add(name, value);
            return;
        }
        Vector v = (Vector)values.elementAt(i);
        v.removeAllElements();
        v.addElement(value);
    }

    /** The first value of the name, or null */
    public synchronized String get(String name)
    {
        int i = indexOf(name);
        return i < 0 ? null : (String)((Vector)values.elementAt(i)).elementAt(0);
    }

    /** All values of the name in order, or null when it has none */
    public synchronized String[] getValues(String name)
    {
        int i = indexOf(name);
        if (i < 0) return null;
        Vector v = (Vector)values.elementAt(i);
        String[] s = new String[v.size()];
        v.copyInto(s);
        return s;
    }

    public synchronized void clear()
    {
        names.removeAllElements();
        values.removeAllElements();
    }

    /** The distinct names in order */
    public synchronized String[] getKeyList()
    {
        String[] s = new String[names.size()];
        names.copyInto(s);
        return s;
    }

    /** The number of distinct names */
    public synchronized int getSize()
    {
        return names.size();
    }

    /** Walks the names as they are now, one step per name */
    public synchronized ValueListEnumeration keys()
    {
        String[] k = getKeyList();
        String[][] v = new String[k.length][];
        for (int i = 0; i < k.length; i++) v[i] = getValues(k[i]);
        return new ValueListEnumeration(k, v);
    }
}
