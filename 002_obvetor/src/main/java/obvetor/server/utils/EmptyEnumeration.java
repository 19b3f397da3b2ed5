/*
 * Hands out one shared, stateless Enumeration that has no elements, so callers can return it
 * without allocating a new empty one.
 */
package obvetor.server.utils;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/** An Enumeration with no elements, shared. */
public class EmptyEnumeration implements Enumeration
{
    static final EmptyEnumeration instance = new EmptyEnumeration();

    public static EmptyEnumeration getInstance()
    {
        return instance;
    }

    public boolean hasMoreElements()
    {
        return false;
    }

    public Object nextElement()
    {
        // Callers must check hasMoreElements, which is always false, because any call here fails.
        throw new NoSuchElementException();
    }
}
