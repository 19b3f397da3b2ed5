/*
 * Holds one attribute's name and two flags; link chains to the next.
 */
package obvetor.jsp;

class TagAttrInfo
{
	String attrName = null;
	boolean required = false;
	boolean rtexprvalue = false;
	TagAttrInfo link = null;
} // end class
