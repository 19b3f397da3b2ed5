/*
 * Tests AssemblyLocator's store of method attributes, kept per kind (here container-transaction)
 * and per bean. A rule is a vector of interface, method name and optional parameter type names.
 * getAttributes returns that rule's list, to which the test appends an attribute. Looking up an
 * interface and a Method returns the list of the most specific matching rule, or null.
 */
package obvetor.ejbtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

public class AssemblyLocatorTest
{
	public interface Bean
	{
		String greet(String name);
		String greet(String name, int times);
		int count();
	}

	static final String TX = "container-transaction";

	/**
	 * A null interface makes the rule hold for any interface; the params array is added only when
	 * given.
	 */
	static void rule(String bean, String intf, String name, String[] params, String attribute)
	{
		Vector elements = new Vector();
		elements.addElement(intf);
		elements.addElement(name);
		if (params != null)
			elements.addElement(params);
		AssemblyLocator.getAttributes(TX, bean, elements).addElement(attribute);
	}

	static String attribute(String bean, String intf, Method m)
	{
		// Only the first attribute of the matched rule is read.
		Vector v = AssemblyLocator.getAttributes(TX, bean, intf, m);
		return v == null ? null : (String)v.elementAt(0);
	}

	@Test
	public void bestMatchWinsAndSameRuleGathersAttributes() throws Exception
	{
		Method greet1 = Bean.class.getMethod("greet", String.class);
		Method greet2 = Bean.class.getMethod("greet", String.class, int.class);
		Method count = Bean.class.getMethod("count");
		// Before any rule is added for this bean, the lookup gives null.
		assertNull(attribute("LocatorBean", "Remote", count));

		rule("LocatorBean", null, "*", null, "Supports");
		rule("LocatorBean", null, "greet", null, "NotSupported");
		rule("LocatorBean", null, "greet", new String[] { "java.lang.String" }, "Required");
		rule("LocatorBean", "Home", "count", null, "Never");
		// greet(String) matches the rule with that parameter list, giving Required. greet(String,
		// int) matches only the name rule, giving NotSupported. Remote count falls back to "*",
		// giving Supports; Home count has its own rule, giving Never. OtherBean has no rules.
		assertEquals("Required", attribute("LocatorBean", "Remote", greet1));
		assertEquals("NotSupported", attribute("LocatorBean", "Remote", greet2));
		assertEquals("Supports", attribute("LocatorBean", "Remote", count));
		assertEquals("Never", attribute("LocatorBean", "Home", count));
		assertNull(attribute("OtherBean", "Remote", count));

		// Naming the same methods again gives the same list, as roles of several permissions add up
		Vector elements = new Vector();
		elements.addElement(null);
		elements.addElement("greet");
		elements.addElement(new String[] { "java.lang.String" });
		assertSame(AssemblyLocator.getAttributes(TX, "LocatorBean", "Remote", greet1),
			AssemblyLocator.getAttributes(TX, "LocatorBean", elements));
	}
}
