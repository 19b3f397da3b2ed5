/*
 * Holds an ordered list of objects in a Vector, duplicates allowed, and exposes it both as a
 * Collection and as a one-pass Enumeration. Each iterator created by iterator() keeps its own
 * position. The Enumeration methods share the single index field, which is never reset, so the set
 * can be enumerated through that interface only once. Membership tests, removal and equality all
 * rely on the members' equals, and both equality and hashCode depend on element order.
 */
package obvetor.ejb.client;

import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

public class EjbFinderSet implements Collection, Enumeration, Serializable {

  // Collection interface methods
  // addAll(Collection)
  // clear()
  // contains(Object)
  // containsAll(Collection)
  // equals(Object)
  // hashCode()
  // isEmpty()
  // iterator()
  // remove(Object)
  // removeAll(Collection)
  // retainAll(Collection)
  // size()
  // toArray(Object[])
  // toArray()

  // Enumeration interface methods
  // hasMoreElements()
  // nextElement()


  Vector members = new Vector();
  /**
   * Position of the next element handed out by nextElement; it only grows, and hasMoreElements
   * compares it with the current size.
   */
  int index = 0;

  class EjbFinderSetIterator implements Iterator {
    int iterIndex = 0;

    public boolean hasNext () {
      if (iterIndex < members.size())
        return true;
      return false;
    }

    public Object next () {
      if (iterIndex >= members.size())
        throw (new NoSuchElementException());
      return (members.elementAt(iterIndex++));
    }
  
    /**
     * Removes the element most recently returned by next, which sits at iterIndex - 1, and steps
     * back so the element that shifts into that slot is returned next; before any call to next it
     * does nothing.
     */
    public void remove () {
      if (iterIndex > 0) {
        iterIndex--;
        members.remove(iterIndex);
      }
    }
  
  }

  public void addBean(Object bean) {
    members.addElement(bean);
  }

  public boolean add (Object o) {
    members.addElement(o);
    return (true);
  }

  /**
   * Accepts only another EjbFinderSet and returns false without change otherwise, then appends
   * each of its members not already present; for example, adding [b, c] to [a, b] gives [a, b, c].
   * The add method itself does not check for duplicates.
   */
  public boolean addAll (Collection coll) {
    if (!(coll instanceof EjbFinderSet))
      return (false);

    Iterator e = coll.iterator();
    while (e.hasNext()) {
      Object obj = e.next();
      if (!this.contains(obj))
          this.add(obj);
    }
    return (true);
  }

  public void clear () {
    members.removeAllElements();
  }

  public boolean contains (Object o) {
    for (int i = 0; i < members.size(); i++) {
      if (o.equals(members.elementAt(i)))
        return (true);
    }
      return (false);
  }

  public boolean containsAll (Collection coll) {
    Iterator e = coll.iterator();
    while (e.hasNext()) {
      Object obj = e.next();
      if (!this.contains(obj))
        return (false);
    }
    return (true);
  }

  /**
   * Equal only to another EjbFinderSet with the same members in the same order, so [a, b] and [b,
   * a] are not equal.
   */
  public boolean equals (Object o) {
    if (!(o instanceof EjbFinderSet))
      return (false);

    EjbFinderSet otherSet = (EjbFinderSet) o;
    if (members.size() != otherSet.members.size())
      return (false);

    for (int i = 0; i < members.size(); i++) {
      if (!members.elementAt(i).equals(otherSet.members.elementAt(i)))
        return false;
    }
    return (true);
  }

  public boolean hasMoreElements () {
    return (index < members.size());
  }

  /**
   * Joins the member hash codes, each with a leading colon, and hashes that string, so hash codes
   * 7 and 42 give ":7:42"; order matters, which matches equals.
   */
  public int hashCode () {
    StringBuffer temp = new StringBuffer();
    for (int i = 0; i < members.size(); i++) {
      temp.append(":");
      temp.append(members.elementAt(i).hashCode());
    }
    return (temp.toString().hashCode());
  }

  public boolean isEmpty () {
    return (members.size() == 0);
  }

  public Iterator iterator () {
    return (new EjbFinderSetIterator());
  }

  /**
   * Returns null instead of throwing once the members are used up.
   */
  public Object nextElement () {
    if (index >= members.size())
      return (null);
    return (members.elementAt(index++));
  }

  public boolean remove (Object o) {
    // Assume there is only one!
    return (members.remove(o));
  }

  public boolean removeAll (Collection coll) {
    Iterator e = coll.iterator();
    while (e.hasNext()) {
      Object obj = e.next();
        remove(obj);
    }
    return (true);
  }

  /**
   * i advances only when the member is kept, because removing at i shifts the next member into
   * slot i; with [a, b, c] and coll holding only b, a and c are dropped, leaving [b].
   */
  public boolean retainAll (Collection coll) {
    for (int i = 0; i < members.size(); ) {
      if (!coll.contains(members.elementAt(i)))
        members.remove(i);
      else
        i++;
    }
    return (true);
  }

  public int size () {
    return (members.size());
  }

  public Object[] toArray (Object[] array) {
    // The element type is taken from array[0]'s class (the array's own element type when that
    // slot is null), so an empty array returns null. Only members assignable to that class are
    // copied. A larger Object[] is allocated when they do not fit, and unused trailing slots are
    // set to null.
    if (array.length == 0)
      return (null);
    Class cls = (array[0] != null) ? array[0].getClass() : array.getClass().getComponentType();
    int numSuitable = 0;
    for (int i = 0; i < members.size(); i++) {
      if (cls.isAssignableFrom(members.elementAt(i).getClass()))
        numSuitable++;
    }
    if (numSuitable > array.length)
      array = new Object[numSuitable];
    else if (numSuitable < array.length) {
      for (int i = numSuitable; i < array.length; i++)
        array[i] = null;
    }

    int arrayInd = 0;
    for (int i = 0; (i < members.size()) && (arrayInd < numSuitable); i++) {
      Object obj = members.elementAt(i);
      if (cls.isAssignableFrom(obj.getClass()))
        array[arrayInd++] = obj;
    }
    return (array);
  }

  public Object[] toArray() {
    Object[] array = new Object[members.size()];

    for (int i = 0; i < members.size(); i++)
      array[i] = members.elementAt(i);
    return (array);
  }

}
