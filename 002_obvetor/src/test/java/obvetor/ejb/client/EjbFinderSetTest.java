/*
 * Tests EjbFinderSet as an ordered collection that also works as an Enumeration. It covers
 * merging, order-sensitive equality, a cursor kept apart from its iterators, and typed toArray.
 * The set helper adds members one at a time through addBean, in argument order.
 */
package obvetor.ejb.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

public class EjbFinderSetTest {
  static EjbFinderSet set(Object... members) {
    EjbFinderSet s = new EjbFinderSet();
    for (Object o : members) s.addBean(o);
    return s;
  }

  @Test
  public void mergesOnlyFinderSetsWithoutDuplicates() {
    EjbFinderSet s = set("a", "b");
    // A plain list is not merged and addAll returns false. Another finder set is merged, and its
    // "b" is not added a second time.
    assertFalse(s.addAll(Arrays.asList("c")));
    assertTrue(s.addAll(set("b", "c")));
    assertArrayEquals(new Object[] { "a", "b", "c" }, s.toArray());
    s.retainAll(Arrays.asList("a", "c"));
    assertArrayEquals(new Object[] { "a", "c" }, s.toArray());
  }

  @Test
  public void equalityAndHashFollowOrder() {
    assertEquals(set("a", "b"), set("a", "b"));
    assertEquals(set("a", "b").hashCode(), set("a", "b").hashCode());
    // The same members in another order make an unequal set.
    assertFalse(set("a", "b").equals(set("b", "a")));
  }

  @Test
  public void enumerationAndIteratorKeepTheirOwnPlace() {
    EjbFinderSet s = set("a", "b", "c");
    // The enumeration's cursor moves to "a" without affecting the new iterator. After the iterator
    // removes "a", the set holds b and c; the enumeration then gives "c" and then null.
    assertEquals("a", s.nextElement());
    Iterator it = s.iterator();
    assertEquals("a", it.next());
    it.remove();
    assertEquals("b", it.next());
    assertEquals("c", s.nextElement());
    assertNull(s.nextElement());
    assertFalse(s.hasMoreElements());
  }

  @Test
  public void typedArrayTakesMatchingMembersOnly() {
    EjbFinderSet s = set("a", 1, "b");
    // The Integer member is skipped, and the slot after the last match in the larger given array
    // is set to null.
    Object[] a = s.toArray(new String[] { "x", "y", "z" });
    assertArrayEquals(new Object[] { "a", "b", null }, a);
    // A new array's null slots: its element type chooses the members
    assertArrayEquals(new Object[] { "a", "b" }, s.toArray(new String[2]));
    // With no slots given, the result is null rather than an empty array.
    assertNull(s.toArray(new String[0]));
  }
}
