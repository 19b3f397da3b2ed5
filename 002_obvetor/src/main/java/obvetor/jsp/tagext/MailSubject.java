/*
 * Handles the emailSubject tag. doStartTag finds the enclosing email tag and keeps it in mailtag,
 * and doAfterBody passes the evaluated body text to that tag's setSubject.
 */
package obvetor.jsp.tagext;

import obvetor.server.JspBaseClass;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class MailSubject extends BodyTagSupport {
	SendMail mailtag = null;


	public int doStartTag() throws JspTagException
	{
		if( ! (pageContext.getPage() instanceof JspBaseClass) )
			return SKIP_BODY;

		if( (mailtag = (SendMail)findAncestorWithClass( this, SendMail.class )) == null )
			throw new JspTagException( "emailAttach must be specified within a \"email\" tag" );

		// the body must be buffered so doAfterBody can read it
		return EVAL_BODY_TAG;
	}

	public int doAfterBody() throws JspTagException
	{
		mailtag.setSubject( bodyContent.getString() );
		// Returning SKIP_BODY stops after one pass, so setSubject is called once per tag.
		return SKIP_BODY;
	}

	public int doEndTag()
	{
		return EVAL_PAGE;
	}
}
