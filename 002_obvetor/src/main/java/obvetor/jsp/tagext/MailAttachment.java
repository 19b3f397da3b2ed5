/*
 * Handles the emailAttach tag. Setters fill the attachment settings from the tag's attributes, and
 * doStartTag registers the tag with the enclosing email tag. doAfterBody then saves the evaluated
 * body so that tag can read it through getBodyString. Registration happens before the body is
 * read, so bodyString stays null until doAfterBody runs.
 */
package obvetor.jsp.tagext;

import obvetor.server.JspBaseClass;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class MailAttachment extends BodyTagSupport {
	String file = null;
	String name = null;
	String charset = "us-ascii";
	boolean plainText = false;
	String contentType = "text/html";
	String dispositionType = "attachment";
	String dispositionFilename = null;

	public MailAttachment()
	{
	}

	public void setFile( String val )
	{
		file = val;
	}
	public void setName( String val )
	{
		name = val;
	}
	public void setCharset( String val )
	{
		charset = val;
	}
	/**
	 * Accepts yes, true, y, t or 1 in any letter case as true and anything else as false. A null
	 * value throws NullPointerException at toLowerCase.
	 */
	boolean isTrue( String val )
	{
		val = val.toLowerCase();

		return val.equals( "yes" ) ||
			val.equals( "true" ) ||
			val.equals( "y" ) ||
			val.equals( "t" ) ||
			val.equals( "1" );
	}
	public void setPlainText( String val )
	{
		plainText = isTrue( val );
	}
	public void setContentType( String val )
	{
		contentType = val;
	}
	public void setTargetFilename( String val )
	{
		dispositionFilename = val;
	}
	public void setInline( String val )
	{
		if( isTrue( val ) )
			dispositionType = "inline";
		else
			dispositionType = "attachment";
	}

	String bodyString = null;

	String getBodyString()
	{
		return bodyString;
	}

	public int doStartTag() throws JspTagException
	{
		SendMail mailtag;

		// Outside a JspBaseClass page, the tag skips its body and registers no attachment.
		if( ! (pageContext.getPage() instanceof JspBaseClass) )
			return SKIP_BODY;

		if( (mailtag = (SendMail)findAncestorWithClass( this, SendMail.class )) == null )
			throw new JspTagException( "emailAttach must be specified within a \"email\" tag" );

		mailtag.addAttach( this );

		return EVAL_BODY_TAG;
	}

	public int doAfterBody() throws JspTagException
	{
		bodyString = bodyContent.getString();

		return SKIP_BODY;
	}

	public int doEndTag()
	{
		return EVAL_PAGE;
	}
}
