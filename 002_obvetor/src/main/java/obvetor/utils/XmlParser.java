package obvetor.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * For parsing any XML stream.<p>
 *
 * <b>Limitations:</b> This XmlParser does not validate the input. <p><p>
 *
 * <b>The parser reads in only one high level tag per call to parse(). If there are more than one tags
 * (say &lt;x/&gt;&lt;y/&gt;), a call reads in only &lt;x/&gt;.<p><p>
 *
 * <b>How to use:</b> Create an XmlParser object by using the constructor. Start off by calling parse(). The top level tag will be returned. To
 * parse a file containing tags &lt;x/&gt;&lt;y/&gt;, call parse() twice. This works for any number of top level tags. 
 *
 */
public class XmlParser
{
	/**
	 * Contains the input stream that we read from.
	 */
	LineCounterStream input;


	/**
	 * One recorded error: the message and the line it was reported at.
	 */
	class Errors
	{
		String error;
		int lnum;

		Errors(String s, int i){ error = s; lnum = i; }
	}

	/**
	 * The errors found so far; null if there were none.
	 */
	Vector errors = null;

	/**
	 * The element whose content is currently being read.
	 */
	XmlElement topElement = null;

	/**
	 * Set to true if we have encountered an error.
	 */
	boolean haveError = false;

	/**
	 * When true, each text run is trimmed before it is stored in an element.
	 */
	boolean bTrim = true;
	
	/**
	 * Text of the last DOCTYPE declaration after its name, without the closing '>'; null if none
	 * was read.
	 */
	String xmlDocType = null;
	
	/**
	 * Reader that counts lines, allows one character of push-back and skips comments.
	 */
	static class LineCounterStream extends BufferedReader
	{
		/**
		 * The current line number, used in error messages.
		 */
		int lNum, savedLNum;
		private final XmlParser owner;
		LineCounterStream link;

		LineCounterStream(XmlParser owner, BufferedReader r)
		{
			super(r);
			this.owner = owner;
			lNum = 1;
			repeat = false;
			// Each new reader becomes owner.input and keeps the previous one in link, so readers
			// form a stack and a finished reader falls back to the one below it.
			link = owner.input;
			owner.input = this;
		}

		boolean repeat;
		int repeatChar;
		
		/**
		 * Only one character can be pushed back, and a second unread before a read replaces the
		 * first. The pushed-back character bypasses CR handling, line counting and comment
		 * detection.
		 */
		public void unread(int c)
		{
			repeat = true;
			repeatChar = c;
		}

		public int read() throws IOException
		{
			if(repeat)
			{
				repeat = false;
				return repeatChar;
			}
			
			int c = super.read();

			// A CR (13) is dropped by reading the character after it, so CRLF arrives as a single
			// '\n', and lines are counted by '\n' only.
			if(c == 13)
				c = super.read();

			if(c == -1 && link != null)
			{
				owner.input = link;
				return owner.input.read();
			}
			
			if(c == '\n')
				lNum++;
			
			// A "<!--" comment is removed here, so callers see the character after its closing
			// "-->". The three-character peek is rewound and then consumed.
			if(c == '<')
			{
				mark(4);
				if(super.read() == '!' && super.read() == '-' && super.read() == '-')
				{
					// Found a comment. Skip it.
					reset();
					owner.consume(3);
					// A '>' ends the comment only after two or more consecutive '-'; any other
					// character resets the count. End of input inside a comment returns -1.
					int count = 0;
					while((c = read()) != -1)
					{
						if(c == '-')
							count++;
						else
						if(c == '>' && count >= 2)
							return read();
						else
							count = 0;
					}
					return -1;
				}
				reset();
			}
			
			return c;
		}

		/**
		 * mark and reset also save and restore the line number, so rewinding does not count
		 * newlines twice.
		 */
		public void mark(int c) throws IOException
		{
			super.mark(c);
			savedLNum = lNum;
		}

		public void reset() throws IOException
		{
			super.reset();
			lNum = savedLNum;
			
		}

		/**
		 * For getting the current line number.
		 */
		int getLineNumber(){ return lNum; }
	}

	/**
	 * The Constructor which creates an XmlParser object reading from r.
	 */
	public XmlParser(BufferedReader r)
	{
		new LineCounterStream(this, r);
	}

	/**
	 * Creates an XmlParser object reading from is.
	 */
	public XmlParser(InputStream is)
	{
		new LineCounterStream(this, new BufferedReader(new InputStreamReader(is)));
	}

	void setTrim(boolean bTrim)
	{
		this.bTrim = bTrim;
	}

	/**
	 * Adds an error message to the errors vector. i is the line number.
	 */
	void addError(String s, int i)
	{
		haveError = true;
		
		if(errors == null)
			errors = new Vector();
		errors.addElement(new Errors(s, i));
	}

	/**
	 * The same as above - extracts the line number by itself and calls the above method.
	 */
	void addError(String s)
	{
		addError(s, input.getLineNumber());
	}

	/**
	 * Reads a single top-level tag, together with everything nested in it. If the input holds two or more
	 * top-level tags, say &lt;xyz&gt;blah&lt;/xyz&gt;&lt;pqr&gt;another_blah&lt;/pqr&gt;, this call
	 * only returns &lt;xyz&gt;. A further call to parse() returns &lt;pqr&gt;.
	 * @return
	 * the toplevel tag as an XmlElement object with subparts in element.sub.
	 * errors are returned as null but the XmlParser has the last error info intact
	 */
	public XmlElement parse() throws IOException
	{
		// haveError is cleared on each call, but earlier errors stay in errors, so getError still
		// reports the first error ever recorded.
		haveError = false;
		boolean bFirst = true;
		
		// XML declarations and "<!" declarations are read and discarded. The first other tag is
		// returned with everything nested in it. The result is null at end of input or after an
		// error.
		while(!haveError)
		{
			skipSpaces();
			int c = input.read();
		
			if(c == -1)
				break;
			// Error messages use &lt; and &gt; so they can be shown as HTML.
			if(c != '<'){ addError("Expecting \"&lt;\""); return null; }
			c = input.read();
			if(bFirst && c == '?')
				readXmlDecl();
			else
			if(c != '!')
			{
				input.unread(c);
				return readTag(true);
			}
			else
				readDecl();
		}

		return null;
	}

	void readXmlDecl() throws IOException
	{
		// The declaration's attributes are parsed into a throwaway element and dropped.
		XmlElement elem = new XmlElement();

		int c;
		while((c = input.read()) != -1 && !Character.isWhitespace((char)c))
			;
			
		if(c == -1)
			{ addError("Bad syntax in &lt;?xml tag"); return; }

		readAttributes(elem);
		
		if(!((c = input.read()) == '?' && (c = input.read()) == '>'))
			{ addError("Expecting \"?&gt;\""); return; }
	}

	/**
	 * Reads and discards a declaration or comment that follows '&lt;!'. For a DOCTYPE declaration
	 * the text is kept in xmlDocType. A comment runs until '--&gt;'.
	 */
	void readDecl() throws IOException
	{
		int c = input.read();
		
		if(c == '-')
		{
			if(input.read() != '-')
				{ addError("Bad syntax, expecting start of comment &lt;!--", input.getLineNumber()); return; }
				
			// A comment that runs to end of input returns with no error.
			for(int count = 0; (c = input.read()) != -1;)
				if(c == '-')
					count++;
				else
				if(c == '>' && count >= 2)
					return;
				else
					count = 0;
				
			if(c == -1) return;
		}
		else
			input.unread(c);

		String name = readName();

		int ln = input.getLineNumber();
		StringBuffer sb = null;
		
		// Only a DOCTYPE keeps its text; other declarations are skipped up to '>'.
		if(name.equalsIgnoreCase("DOCTYPE"))
			sb = new StringBuffer();
			
		while(true)
		{
			c = input.read();
		
			if(c == -1)
				break;
				
			if(c == '>')
			{
				if(sb != null)
					xmlDocType = sb.toString();
				return;
			}

			if(sb != null)
				sb.append((char)c);
				
			// Inside double quotes a '>' does not end the declaration; the quotes themselves are
			// kept in the stored text.
			if(c == '\"')
			{
				int l = input.getLineNumber();
				
				while((c = input.read()) != '\"')
					if(c == -1)
					{
						addError("Unterminated string", l);
						break;
					}
					else
					if(sb != null)
						sb.append((char)c);
					
				if(sb != null)
					sb.append((char)c);
			}
		}

		addError("Unterminated tag", ln);
	}

	XmlElement readTag(boolean bFromDom) throws IOException
	{
		// bFromDom true means the caller has already consumed the '<'.
		if(!bFromDom)
		{
			skipSpaces();
			int c = input.read();

			if(c == -1)
				return null;
			else
			if(c != '<')
				{ addError("Invalid character outside tags"); return null; }
		}

		XmlElement elem = new XmlElement();
		elem.content = readName();
		// eltype 1 marks a tag; the text elements built in readContent do not set it.
		elem.eltype = 1;
		if(elem.content == null && !haveError)
			{ addError("Spurious \"&lt;\" character"); return null; }
		readAttributes(elem);
		int c = input.read();
		if(c == '/')
			if(input.read() != '>') 
			{
				addError("Expected \"&gt;\"");
				return null;
			}
			else
			{
				// A self-closing tag such as <x/> has no children.
				elem.sub = null;
				return elem;
			}
		else
		if(c != '>')
			{ addError("Expected \"&gt;\""); return null; }

		// topElement is saved and restored around readContent, so a closing tag is matched against
		// the innermost open element.
		XmlElement parent = topElement;
		topElement = elem;
		elem.sub = readContent();
		topElement = parent;
		if(haveError)
			return null;
	
		return elem;
	}

	int nextNonSpaceChar() throws IOException
	{
		int c; 
		while((c = input.read()) != -1 && Character.isWhitespace((char)c))
			;
		return c;
	}

	void readCdata(StringBuffer sb) throws IOException
	{
		int c;
		
		while((c = input.read()) != -1)
		{
			if(c == ']')
				if((c = input.read()) == ']')
					if((c = input.read()) == '>')
						return;
					else
						sb.append("]]");
				else
					sb.append(']');
			
			sb.append((char)c);
		}
	}

	/**
	 * -1 passes through unchanged, so end of input is never mistaken for a character.
	 */
	int upcaseInt(int i)
	{
		if(i == -1) return -1;
		if(Character.isLowerCase((char)i))
			return Character.toUpperCase((char)i);
		return i;
	}

	void consume(int i) throws IOException
	{
		for(int j = 0; j < i; j++)
			input.read();
	}

	XmlElement readContent() throws IOException
	{
		// bottom is the first child and is what gets returned. list is the last child, to which
		// the next one is linked through next.
		XmlElement list = null, bottom = null;
		StringBuffer tag = new StringBuffer();
		int c;

		tag.setLength(0);
		
		while ((c = input.read()) != -1)
		{
			if(c == '<')
			{
				// Peeks ahead for "<![CDATA[", case-insensitive, allowing whitespace between '!',
				// '[' and 'C' and before the second '['. mark(200) allows rewinding when the text
				// is not CDATA.
				input.mark(200);
				if(nextNonSpaceChar() == '!' && nextNonSpaceChar() == '[' && upcaseInt(nextNonSpaceChar()) == 'C')
				{
					if(!(upcaseInt(input.read()) == 'D' &&
						 	upcaseInt(input.read()) == 'A' &&
						 	upcaseInt(input.read()) == 'T' &&
						 	upcaseInt(input.read()) == 'A' &&
						 	nextNonSpaceChar() == '['	))
					{
						input.reset();
					}
					else
					{
						// On a match, the same characters are read again to move past them: three
						// non-space characters for "![C", four for "DATA", then the '['.
						input.reset();
						for(int i = 0; i < 3; i++)
							nextNonSpaceChar();

						for(int i = 0; i < 4; i++)
							input.read();
						nextNonSpaceChar();
						// CDATA text joins the current text run with no entity replacement.
						readCdata(tag);
						continue;
					}
				}
				else
					input.reset();

				// Pending text becomes its own element before any tag is handled. Length is
				// checked before trimming, so whitespace-only text still yields an element, with
				// empty content when bTrim is set.
				if(tag.length() > 0)
				{
					if(list == null)
						list = new XmlElement();
					else
					{
						list.next = new XmlElement();
						list = list.next;
					}

					if(bottom == null)
						bottom = list;
					
					if(bTrim)
						list.content = tag.toString().trim();
					else
						list.content = tag.toString();
					tag.setLength(0);
				}
				
				// A closing tag name may be followed by spaces before '>', and it must match the
				// open tag's name exactly, including case.
				if((c = input.read()) == '/')
				{
					// it was a </
					skipSpaces();
					while((c = input.read()) != -1)
						if(c == '>' || Character.isWhitespace((char)c))
							break;
						else
							tag.append((char)c);
					if(c == -1)
						{ addError("Missing \"&gt;\""); return null; }
					else
					if(c != '>')
					{
						// skip some spaces
						skipSpaces();
						c = input.read();
					}
					
					if(c != '>'){ addError("Missing \"&gt;\""); return null; }
					
					if(topElement == null)
						{ addError("Unmatched closing tag /&gt;"); return null; }
					
					String sTag = tag.toString().trim();

					if(!sTag.equals(topElement.content))
						{ addError("Tag name mismatch, expecting &lt;/" + topElement.content + "&gt; instead of &lt;/" + sTag + "&gt;"); return null; }
					// Returns the head of the child list, or null for an element with no content.
					return bottom;
				}
				else
				if(c == '!')
				{
					input.unread(c);
					readDecl();
				}
				else
				{
					input.unread(c);
					XmlElement elem = readTag(true);
					if(elem == null)
						return null;
					if(list != null)
					{
						list.next = elem;
						list = elem;
					}
					else
						bottom = list = elem;
				}
			}
			else
			if(c == '&')
			{
				// Scans at most 20 characters for a reference ending in ';': an optional leading '#',
				// then letters and digits. For "&lt;", the name is "lt" and '<' is added. For "&#x3C;",
				// the name is "#x3c" and hex 3C gives '<'.
				int sLen;
				boolean semi = false;
				StringBuffer sb = new StringBuffer();

				for(sLen = 0; sLen < 20; sLen++)
				{
					c = input.read();
					if(c == -1)
						break;
					
					if(sLen > 0 && c == ';')
					{
						semi = true;
						break;
					}
					else
					if(!Character.isLetterOrDigit((char)c) && !(sLen == 0 && c == '#'))
					{
						// The character that ends the scan is read again as text.
						input.unread(c);
						break;
					}

					sb.append((char)c);
				}

				int r = -1;
				if(semi)
				{
					String str = sb.toString().toLowerCase();
					if(str.startsWith("#x"))
					{
						try
						{
							r = (char)Integer.parseInt(str.substring(2), 16);
						}
						catch(Exception e){}
					}
					else
					if(str.startsWith("#"))
					{
						try
						{
							r = (char)Integer.parseInt(str.substring(1));
						}
						catch(Exception e){}
					}
					else
					if(str.equals("lt"))
						r = '<';
					else
					if(str.equals("gt"))
						r = '>';
					else
					if(str.equals("amp"))
						r = '&';
					else
					if(str.equals("apos"))
						r = '\'';
					else
					if(str.equals("quot"))
						r = '\"';
				}

				// Only a recognised reference terminated by ';' is replaced; otherwise the '&' and
				// the text after it are kept as they are.
				if(r != -1)
					tag.append((char)r);
				else
				{
					tag.append('&').append(sb);
					if(semi)
						tag.append(';');
				}
			}
			else
				tag.append((char)c);
		}

		if(topElement != null)
			addError("Missing end tag &lt;/" + topElement.content + "&gt;");
		return null;
	}

	/**
	 * Reads a name from the first non-space character up to whitespace, '?', '/' or '>'; the
	 * delimiter is pushed back. Returns null only at end of input.
	 */
	String readName() throws IOException
	{
		int c;
		StringBuffer ret = new StringBuffer();
		skipSpaces();

		if((c = input.read()) == -1)
			return null;

		ret.setLength(0);
		ret.append((char)c);
		while((c = input.read()) != -1)
			if(Character.isWhitespace((char)c))
			{
				skipSpaces();
				break;
			}
			else
			if(c == '?' || c == '/' || c == '>')
			{
				input.unread(c);
				break;
			}
			else
				ret.append((char)c);

		return ret.toString().trim();
	}

	/**
	 * Leaves the first non-space character pushed back for the next read.
	 */
	void skipSpaces() throws IOException
	{
		int c;

		while(true)
		{
			if((c = input.read()) == -1)
				return;
			if(!Character.isWhitespace((char)c))
				break;
		}
		input.unread(c);
	}

	/**
	 * Reads name="value" pairs. Only double quotes are accepted and values are trimmed. The
	 * closing '?', '/' or '>' is pushed back for the caller.
	 */
	void readAttributes(XmlElement elem) throws IOException
	{
		skipSpaces();

		int c = input.read();
		
		if(c == -1)
			return;

		StringBuffer s = new StringBuffer();
		s.setLength(0);

		while(c != '?' && c != '/' && c != '>' && c != '=')
		{
			s.setLength(0);
			s.append((char)c);

			while((c = input.read()) != -1)
				if(Character.isWhitespace((char)c) || c == '=')
					break;
				else
					s.append((char)c);
			
			while(c != '=' && c != -1)
				if((c = input.read()) != '=' && !Character.isWhitespace((char)c))
					{ addError("Invalid syntax"); return; }
			
			if(c == -1)
				{ addError("Invalid syntax"); return; }

			String name = s.toString().trim();

			s.setLength(0);

			skipSpaces();
			if((c = input.read()) != '\"')
				{ addError("Expected \""); return; }

			while((c = input.read()) != '\"')
				if(c == -1)
					break;
				else
					s.append((char)c);

			if(c == -1)
				{ addError("Missing terminating \""); return; }

			elem.putAttribute(name, s.toString().trim());

			skipSpaces();
			c = input.read();
		}

		input.unread(c);
	}

	/**
	 * This is used to find out the status of the XmlParser.
	 * @return
	 * true if there are errors for this Xml document, false otherwise.
	 */
	public boolean errorInFile()
	{
		return haveError;
	}

	/**
	 * This returns the first error message, or an empty string if there was no error.
	 */
	public String getError()
	{
		if(errors == null)
			return "";
		return ((Errors)errors.elementAt(0)).error;
	}

/**
 * Line of the first recorded error, or 0 if there is none.
 */
public int getErrorLine()
{
	if(errors == null)
		return 0;
	return ((Errors)errors.elementAt(0)).lnum;
}

public String getXmlDoctype()
{
	return xmlDocType;
}

	public static void printElement(XmlElement tag, String indent)
	{
		System.out.print(indent);
		if(tag.eltype == 1)
			System.out.print("Tag: ");
		else
			System.out.print("Content: ");
		System.out.println(tag.content);
		
		// Children are printed two spaces further in, followed by ">>" at this element's level.
		for(XmlElement e = tag.sub; e != null; e = e.next)
			printElement(e, indent + "  ");
		System.out.print(indent);
		System.out.println(">>");
	}

	/**
	 * This may be used for testing the XmlParser.
	 */
	public static void main(String[] args)
	{
		String filename = "c:\\BlazixServer\\webfiles\\Jspdoc1.jsp";

		if(args.length > 0)
			filename = args[0];
			
		System.out.println("File = " + filename);
		try
		{
			XmlParser parser = new XmlParser(new BufferedReader(new FileReader(filename)));

			XmlElement elem = parser.parse();

			if(elem != null)
				printElement(elem, "  ");
		}catch(Exception e){e.printStackTrace();}
	}
}
