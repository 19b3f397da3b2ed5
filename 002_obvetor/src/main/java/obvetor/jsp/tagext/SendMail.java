package obvetor.jsp.tagext;

import obvetor.server.JspBaseClass;

import java.io.File;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * The email tag: sends one message through the SMTP server "host" (port 25, or the system
 * property mail.smtp.port) from "from" to "to", with the cc, bcc and subject of the nested tags
 * and the tag's body as its text (none with noText), plus the nested emailAttach parts.
 */
public class SendMail extends BodyTagSupport {
	String host = null;
	String from = null;
	String to = null;
	String cc = null;
	String bcc = null;
	String subject = null;
	boolean noText = false;
	String text = null;
	Vector attachments = new Vector();
	boolean active = false;	// on a JspBaseClass page

	public void setHost( String val )
	{
		host = val;
	}
	public void setFrom( String val )
	{
		from = val;
	}
	public void setTo( String val )
	{
		to = val;
	}
	public void setCc( String val )
	{
		cc = val;
	}
	public void setBcc( String val )
	{
		bcc = val;
	}
	public void setSubject( String val )
	{
		subject = val;
	}
	public void setNoText( String val )
	{
		val = val.toLowerCase();
		noText = val.equals( "yes" ) || val.equals( "true" ) || val.equals( "y" ) ||
			val.equals( "t" ) || val.equals( "1" );
	}

	void addAttach( MailAttachment a )
	{
		attachments.addElement( a );
	}

	public int doStartTag()
	{
		active = pageContext.getPage() instanceof JspBaseClass;
		if( !active )
			return SKIP_BODY;
		cc = bcc = text = null;
		attachments = new Vector();
		return EVAL_BODY_TAG;
	}

	public int doAfterBody()
	{
		text = bodyContent.getString();
		return SKIP_BODY;
	}

	public int doEndTag() throws JspTagException
	{
		if( !active )
			return EVAL_PAGE;
		try{
			Properties props = new Properties( System.getProperties() );
			props.put( "mail.smtp.host", host );
			MimeMessage msg = new MimeMessage( Session.getInstance( props ) );
			msg.setFrom( new InternetAddress( from ) );
			if( to != null )
				msg.setRecipients( Message.RecipientType.TO, InternetAddress.parse( to.trim() ) );
			if( cc != null )
				msg.setRecipients( Message.RecipientType.CC, InternetAddress.parse( cc.trim() ) );
			if( bcc != null )
				msg.setRecipients( Message.RecipientType.BCC, InternetAddress.parse( bcc.trim() ) );
			if( subject != null )
				msg.setSubject( subject.trim() );
			msg.setSentDate( new Date() );
			String body = noText || text == null ? "" : text;
			if( attachments.size() == 0 )
				msg.setText( body );
			else{
				MimeMultipart mp = new MimeMultipart();
				if( !noText ){
					MimeBodyPart part = new MimeBodyPart();
					part.setText( body );
					mp.addBodyPart( part );
				}
				for( int i = 0; i < attachments.size(); i++ )
					mp.addBodyPart( attachPart( (MailAttachment)attachments.elementAt( i ) ) );
				msg.setContent( mp );
			}
			Transport.send( msg );
		}
		catch( Exception e ){
			throw new JspTagException( "Error sending mail through \"" + host + "\": " + e.toString() );
		}
		return EVAL_PAGE;
	}

	/**
	 * An attachment: the file, else the tag's body as text of its content type (text/plain with
	 * plainText) and charset, under targetFilename, else name, else the file's name.
	 */
	MimeBodyPart attachPart( MailAttachment a ) throws Exception
	{
		MimeBodyPart part = new MimeBodyPart();
		String fileName = a.dispositionFilename != null ? a.dispositionFilename : a.name;
		if( a.file != null ){
			part.setDataHandler( new DataHandler( new FileDataSource( a.file ) ) );
			if( fileName == null )
				fileName = new File( a.file ).getName();
		}
		else{
			String body = a.getBodyString();
			part.setContent( body == null ? "" : body,
				( a.plainText ? "text/plain" : a.contentType ) + "; charset=" + a.charset );
		}
		part.setDisposition( a.dispositionType );
		if( fileName != null )
			part.setFileName( fileName );
		return part;
	}
}
