package obvetor.jsp;

import javax.servlet.jsp.JspEngineInfo;

import org.apache.jasper.runtime.JspFactoryImpl;

/**
 * The server's JSP factory: Jasper's page contexts, with this engine's info.
 */
public class JspFactory extends JspFactoryImpl
{
	public JspEngineInfo getEngineInfo()
	{
		return new EngineInfo(this);
	} // end getEngineInfo

	/**
	 * Engine info created with a factory. The reported specification version is always 1.2.
	 */
	static class EngineInfo extends JspEngineInfo
	{
		private final JspFactory factory;

		EngineInfo(JspFactory factory)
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

} // end class
