package obvetor.server.utils;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Walks a ValueList one name at a time. getKey, getValue and getValues read the current name
 * and advance moves on; nextElement returns the current name and moves on.
 */
public class ValueListEnumeration implements Enumeration
{
    String[] keys;
    String[][] values;
    int pos = 0;

    ValueListEnumeration(String[] keys, String[][] values)
    {
        this.keys = keys;
        this.values = values;
    }

    public boolean hasMoreElements()
    {
        return pos < keys.length;
    }

    public Object nextElement()
    {
        if (pos >= keys.length) throw new NoSuchElementException();
        return keys[pos++];
    }

    public String getKey()
    {
        return keys[pos];
    }

    /** The first value of the current name */
    public String getValue()
    {
        return values[pos][0];
    }

    public String[] getValues()
    {
        return values[pos];
    }

    public boolean isSingleValue()
    {
        return values[pos].length == 1;
    }

    public void advance()
    {
        pos++;
    }
}
