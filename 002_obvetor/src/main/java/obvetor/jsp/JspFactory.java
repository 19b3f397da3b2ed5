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
		return new JspFactory$1(this);
	} // end getEngineInfo

} // end class
