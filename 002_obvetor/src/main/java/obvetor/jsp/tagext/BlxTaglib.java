/*
 * Builds an InputStream over an in-memory copy of a JSP tag library descriptor. The descriptor
 * text is a single string constant, turned once into a static byte array that all instances share.
 * Each instance keeps only its own read position, so streams are independent and each starts from
 * the first byte. Both read methods walk that array and return -1 once it is used up. main prints
 * the whole descriptor through the same stream.
 */
package obvetor.jsp.tagext;

import java.io.IOException;
import java.io.InputStream;

// Serves the built-in tag library descriptor for the blx tags as a stream.
public class BlxTaglib extends InputStream {
	/**
	 * This is the per-instance read position in the shared bytes array. Nothing in this class
	 * moves it back, so a stream cannot be rewound and a fresh instance is needed to read again.
	 */
	int index = 0;

	public BlxTaglib(){
	}

	public int read() throws IOException
	{
		// Once index reaches the array length, the stream is exhausted and every further call
		// returns -1.
		if( index >= bytes.length )
			return -1;
		// Masking with 0xFF turns the signed byte into 0 to 255. Without it, a byte above 0x7F
		// would come back negative, and 0xFF would read as -1, the end-of-stream marker.
		return bytes[ index++ ] & 0xFF;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		// An exhausted stream answers -1 here too, not 0, which matches the single-byte read.
		if( index >= bytes.length )
			return -1;
		// This clamps len to the bytes left. For example, with 1000 bytes and index 995, a request
		// for 64 becomes 5, copies bytes 995 to 999, and the next call returns -1. A len of 0 with
		// bytes left copies nothing and returns 0.
		if( index + len > bytes.length )
			len = bytes.length - index;
		// System.arraycopy throws IndexOutOfBoundsException if off and len reach outside b, and it
		// does so before index moves, so the position stays unchanged.
		System.arraycopy( bytes, index, b, off, len );
		index += len;

		return len;
	}

	/**
	 * This is descriptor text in the JSP 1.1 taglib format. Each tag entry binds a tag name to a
	 * handler class in this package, with an optional teiclass, a bodycontent kind and its
	 * attributes. The container calls the handler's matching setter for each attribute, as inline
	 * maps to MailAttachment.setInline, so adding or renaming an attribute needs the setter as
	 * well. Attributes with rtexprvalue true accept runtime expressions, and the others take
	 * literal strings only. emailTo, emailSubject, emailCc and emailBcc declare no attributes and
	 * get their value from the body.
	 */
	static final String blxtld =
"<taglib>\n"+
  "  <tlibversion>1.0</tlibversion>\n"+
  "  <jspversion>1.1</jspversion>\n"+
  "  <shortname>blx</shortname>\n"+
  "  <tag>\n"+
    "    <name>setProperty</name>\n"+
    "    <tagclass>obvetor.jsp.tagext.SetProp</tagclass>\n"+
    "    <bodycontent>empty</bodycontent>\n"+
    "    <attribute>\n"+
    "    <name>name</name>\n"+
    "    <required>true</required>\n"+
    "    </attribute>\n"+
    "    <attribute>\n"+
    "    <name>property</name>\n"+
    "    <required>true</required>\n"+
    "    </attribute>\n"+
    "    <attribute>\n"+
    "    <name>onError</name>\n"+
    "    <required>false</required>\n"+
    "    </attribute>\n"+
    "    <attribute>\n"+
    "    <name>stringNull</name>\n"+
    "    <required>false</required>\n"+
    "    </attribute>\n"+
    "    <attribute>\n"+
    "    <name>checkbox</name>\n"+
    "    <required>false</required>\n"+
    "    </attribute>\n"+
    "    <attribute>\n"+
    "    <name>emptyInt</name>\n"+
    "    <required>false</required>\n"+
    "    </attribute>\n"+
  "  </tag>\n"+
  "  <tag>\n"+
    "    <name>getProperty</name>\n"+
    "    <tagclass>obvetor.jsp.tagext.GetProp</tagclass>\n"+
    "    <bodycontent>JSP</bodycontent>\n"+
    "    <attribute>\n"+
    "    <name>name</name>\n"+
    "    <required>true</required>\n"+
    "    </attribute>\n"+
    "    <attribute>\n"+
    "    <name>property</name>\n"+
    "    <required>false</required>\n"+
    "    </attribute>\n"+
    "    <attribute>\n"+
    "    <name>dateFormat</name>\n"+
    "    <required>false</required>\n"+
    "    </attribute>\n"+
    "    <attribute>\n"+
    "    <name>timeFormat</name>\n"+
    "    <required>false</required>\n"+
    "    </attribute>\n"+
    "    <attribute>\n"+
    "    <name>emptyInt</name>\n"+
    "    <required>false</required>\n"+
    "    </attribute>\n"+
  "  </tag>\n"+
  "  \n"+
  "  <tag>\n"+
    "    <name>xlt</name>\n"+
    "    <tagclass>obvetor.jsp.tagext.Translate</tagclass>\n"+
    "    <bodycontent>JSP</bodycontent>\n"+
    "    <attribute>\n"+
    "    <name>ref</name>\n"+
    "    <required>true</required>\n"+
    "    </attribute>\n"+
  "  </tag>\n"+
"\n"+
  "  <tag>\n"+
    "    <name>xltFile</name>\n"+
    "    <tagclass>obvetor.jsp.tagext.TranslationFile</tagclass>\n"+
    "    <bodycontent>JSP</bodycontent>\n"+
    "    <attribute>\n"+
    "    <name>file</name>\n"+
    "    <required>true</required>\n"+
	"\t<rtexprvalue>true</rtexprvalue>\n"+
    "    </attribute>\n"+
  "  </tag>\n"+
"\n"+
  "  <tag>\n"+
    "    <name>sqlConnection</name>\n"+
    "    <tagclass>obvetor.jsp.tagext.SqlConnection</tagclass>\n"+
    "    <attribute>\n"+
	"\t<name>jndiName</name>\n"+
	"\t<required>true</required>\n"+
	"\t<rtexprvalue>true</rtexprvalue>\n"+
    "    </attribute>\n"+
  "  </tag>\n"+
"\n"+
  "  <tag>\n"+
    "    <name>sqlQuery</name>\n"+
    "    <tagclass>obvetor.jsp.tagext.SqlQuery</tagclass>\n"+
	"    <bodycontent>tagdependent</bodycontent>\n"+
"\n"+
    "    <attribute>\n"+
	"\t<name>id</name>\n"+
	"\t<required>true</required>\n"+
    "    </attribute>\n"+
  "  </tag>\n"+
  "  <tag>\n"+
    "    <name>sqlExecuteQuery</name>\n"+
    "    <tagclass>obvetor.jsp.tagext.SqlExecuteQuery</tagclass>\n"+
    "    <teiclass>obvetor.jsp.tagext.SqlExecuteQueryTei</teiclass>\n"+
    "    <bodycontent>JSP</bodycontent>\n"+
    "    <attribute>\n"+
	"\t<name>resultSet</name>\n"+
	"\t<required>true</required>\n"+
    "    </attribute>\n"+
    "    <attribute>\n"+
	"\t<name>query</name>\n"+
	"\t<required>false</required>\n"+
	"\t<rtexprvalue>true</rtexprvalue>\n"+
    "    </attribute>\n"+
    "    <attribute>\n"+
	"\t<name>queryRef</name>\n"+
	"\t<required>false</required>\n"+
    "    </attribute>\n"+
    "    <attribute>\n"+
	"\t<name>connection</name>\n"+
	"\t<required>false</required>\n"+
    "    </attribute>\n"+
  "  </tag>\n"+
  "  <tag>\n"+
    "    <name>sqlGet</name>\n"+
    "    <tagclass>obvetor.jsp.tagext.SqlGet</tagclass>\n"+
    "    <bodycontent>JSP</bodycontent>\n"+
    "    <attribute>\n"+
    "    <name>query</name>\n"+
    "    <required>false</required>\n"+
	"\t<rtexprvalue>true</rtexprvalue>\n"+
    "    </attribute>\n"+
    "    <attribute>\n"+
    "    <name>queryRef</name>\n"+
    "    <required>false</required>\n"+
    "    </attribute>\n"+
    "    <attribute>\n"+
	"\t<name>connection</name>\n"+
	"\t<required>false</required>\n"+
    "    </attribute>\n"+
  "  </tag>\n"+
"\n"+
  "  <tag>\n"+
    "    <name>sqlExecuteUpdate</name>\n"+
    "    <tagclass>obvetor.jsp.tagext.SqlExecuteUpdate</tagclass>\n"+
    "    <bodycontent>JSP</bodycontent>\n"+
    "    <attribute>\n"+
    "    <name>query</name>\n"+
    "    <required>false</required>\n"+
	"\t<rtexprvalue>true</rtexprvalue>\n"+
    "    </attribute>\n"+
    "    <attribute>\n"+
    "    <name>queryRef</name>\n"+
    "    <required>false</required>\n"+
    "    </attribute>\n"+
    "    <attribute>\n"+
	"\t<name>connection</name>\n"+
	"\t<required>false</required>\n"+
    "    </attribute>\n"+
    "    </tag>\n"+
  "  <tag>\n"+
    "    <name>email</name>\n"+
    "    <tagclass>obvetor.jsp.tagext.SendMail</tagclass>\n"+
    "    <bodycontent>JSP</bodycontent>\n"+
    "    <attribute>\n"+
    "    <name>host</name>\n"+
    "    <required>true</required>\n"+
	"\t<rtexprvalue>true</rtexprvalue>\n"+
    "    </attribute>\n"+
    "    <attribute>\n"+
    "    <name>from</name>\n"+
    "    <required>true</required>\n"+
	"\t<rtexprvalue>true</rtexprvalue>\n"+
    "    </attribute>\n"+
    "    <attribute>\n"+
    "    <name>to</name>\n"+
    "    <required>false</required>\n"+
	"\t<rtexprvalue>true</rtexprvalue>\n"+
    "    </attribute>\n"+
    "    <attribute>\n"+
    "    <name>subject</name>\n"+
    "    <required>false</required>\n"+
	"\t<rtexprvalue>true</rtexprvalue>\n"+
    "    </attribute>\n"+
    "    <attribute>\n"+
    "    <name>noText</name>\n"+
    "    <required>false</required>\n"+
 	"\t<rtexprvalue>true</rtexprvalue>\n"+
	"    </attribute>\n"+
  "  </tag>\n"+
	 "   <tag>\n"+
    "    <name>emailTo</name>\n"+
    "    <tagclass>obvetor.jsp.tagext.MailTo</tagclass>\n"+
    "    <bodycontent>JSP</bodycontent>\n"+
  "  </tag>\n"+
  "  <tag>\n"+
    "    <name>emailSubject</name>\n"+
    "    <tagclass>obvetor.jsp.tagext.MailSubject</tagclass>\n"+
    "    <bodycontent>JSP</bodycontent>\n"+
  "  </tag>\n"+
  "  <tag>\n"+
    "    <name>emailCc</name>\n"+
    "    <tagclass>obvetor.jsp.tagext.MailCc</tagclass>\n"+
    "    <bodycontent>JSP</bodycontent>\n"+
  "  </tag>\n"+
  "  <tag>\n"+
    "    <name>emailBcc</name>\n"+
    "    <tagclass>obvetor.jsp.tagext.MailBcc</tagclass>\n"+
    "    <bodycontent>JSP</bodycontent>\n"+
  "  </tag>\n"+
  "  <tag>\n"+
    "    <name>emailAttach</name>\n"+
    "    <tagclass>obvetor.jsp.tagext.MailAttachment</tagclass>\n"+
    "    <bodycontent>JSP</bodycontent>\n"+
    "    <attribute>\n"+
    "    <name>file</name>\n"+
    "    <required>false</required>\n"+
	"\t<rtexprvalue>true</rtexprvalue>\n"+
    "    </attribute>\n"+
    "    <attribute>\n"+
    "    <name>name</name>\n"+
    "    <required>false</required>\n"+
	"\t<rtexprvalue>true</rtexprvalue>\n"+
    "    </attribute>\n"+
    "    <attribute>\n"+
    "    <name>charset</name>\n"+
    "    <required>false</required>\n"+
	"\t<rtexprvalue>true</rtexprvalue>\n"+
    "    </attribute>\n"+
    "    <attribute>\n"+
    "    <name>plainText</name>\n"+
    "    <required>false</required>\n"+
	"\t<rtexprvalue>true</rtexprvalue>\n"+
    "    </attribute>\n"+
    "    <attribute>\n"+
    "    <name>contentType</name>\n"+
    "    <required>false</required>\n"+
	"\t<rtexprvalue>true</rtexprvalue>\n"+
    "    </attribute>\n"+
    "    <attribute>\n"+
    "    <name>inline</name>\n"+
    "    <required>false</required>\n"+
	"\t<rtexprvalue>true</rtexprvalue>\n"+
    "    </attribute>\n"+
    "    <attribute>\n"+
    "    <name>targetFilename</name>\n"+
    "    <required>false</required>\n"+
	"\t<rtexprvalue>true</rtexprvalue>\n"+
    "    </attribute>\n"+
  "  </tag>\n"+
"</taglib>\n";

/**
 * This is encoded once at class load with the platform default charset. The descriptor is plain
 * ASCII, so in any ASCII-compatible charset each character becomes one byte.
 */
static byte[] bytes = blxtld.getBytes();


	/**
	 * Reads the stream one byte at a time and prints each one. Casting a byte to char gives back
	 * the text only because every character is a single ASCII byte.
	 */
	public static void main( String [] args )
	{
		// read never throws here, but it declares IOException, so the loop must sit in a try to
		// compile.
		try{
			InputStream is = new BlxTaglib();
			int i;
			while( (i=is.read()) != -1 )
				System.out.print( (char)i );
		}
		catch( IOException ioe ){
		}
	}
}
