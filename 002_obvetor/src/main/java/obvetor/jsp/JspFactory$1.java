package obvetor.jsp;

import javax.servlet.jsp.JspEngineInfo;

/**
 * Engine info created with a factory. The reported specification version is always 1.2.
 */
class JspFactory$1 extends JspEngineInfo
{
	private final JspFactory factory;

	JspFactory$1(JspFactory factory)
	{
		this.factory = factory;
	} // end constructor

    /**
     * Returns the version number of the JSP specification that this JSP engine complies 
     * with.
     *
     * @return A String containing the version number in a form
     * <I>Major version number</I>.<I>Minor version number</I>, 
     * for example, 1.2. 
     */
    public String getSpecificationVersion() // abstract
	{
        return "1.2";
    }  // end getSpecificationVersion

} // end class
