package obvetor.utils;

import obvetor.server.ServerMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * This class contains various utilities useful for all kinds of things.
 */
public class Utils extends ClassLoader
{
	static int[] dateFormatTypes = { DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL };
	static int isLocal = 0;
	
	/**
	 * Returns the index of the first character that quoteString must escape, or -1 if there is
	 * none; an empty string gives -1.
	 */
	static int needsQuoting(String str)
	{
		int len = str.length();

		for(int i = 0; i < len; i++)
		{
			switch(str.charAt(i))
			{
			case '\'': 
			case '"': 
			case '\\': 
			case '\b': case '\n': case '\t': case '\f': case '\r':
				return i;
			}
		}
		return -1;
	}
	
	public static String quoteString(String s)
	{
		int i;
		if ((i = needsQuoting(s)) == -1)
			return s;

		int len = s.length(), ch;
		StringBuffer ret = new StringBuffer(len + 10);

		// The text before the first escapable character is copied unchanged, and setLength(i) cuts
		// the copy back to it. For a\tb, i is 1, the kept prefix is "a" and the tab becomes a
		// backslash followed by t.
		ret.append(s);
		ret.setLength(i);

		for(; i < len; i++)
		{
			switch(ch = s.charAt(i))
			{
			case '\b'  : ret.append("\\b"); break;
			case '\t'  : ret.append("\\t"); break;
			case '\n'  : ret.append("\\n"); break;
			case '\f'  : ret.append("\\f"); break;
			case '\r'  : ret.append("\\r"); break;
			case '\"' : ret.append("\\\""); break;
			case '\'' : ret.append("\\\'"); break;
			case '\\'  : ret.append("\\\\"); break;
			default: ret.append((char)ch);
			}
		}

		return ret.toString();
	}
	

	/**
	 * Checks whether a JSP file has been modified.
	 * 
	 * @param request - Request object
	 * @param sJsp - A String identifying the Jsp file
	 * @param mod - Last modification time of the jsp/sjsp file of type long.
	 * @return - Boolean identifying if the Jsp was modified
	 */
	public static boolean getJspModified(Object request, String sJsp, long mod)
	{
		return ServerMain.jConnect.checkFileModified(request, sJsp, mod);
	}

	/**
	 * Compile the file into a class file.
	 * 
	 * @param file = The source file
	 * @param ext = The source file extension
	 * @param dir = The directory in which this file should be created
	 * @param name = The name of the class file
	 * @param opts = Compiler options
	 * @return - File object pointing to Java Class file for this JSP/SJSP file
	 * @throws IOException - used to denote error in compilation
	 */
	public static File getCompFile(File file, String ext, File dir, String name, Vector opts) throws IOException
	{
		return ServerMain.jConnect.jcomp(file, ext, dir, name, opts);
	}
	

	/**
	 * Quote a string for HTML display
	 * @param s The string to be quoted
	 * @return - the quoted string
	 */
	public static String quoteForHtmlDisplay(String s)
	{
		// Only '<' and '>' are replaced; '&' and quotes pass through unchanged. Input with neither
		// angle bracket is returned as the same object.
		if (s.indexOf('<') == -1 && s.indexOf('>') == -1)
			return s;

		StringBuffer sb = new StringBuffer();

		for(int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);

			if (ch == '<')
				sb.append("&lt;");
			else
			if (ch == '>')
				sb.append("&gt;");
			else
				sb.append(ch);
		}

		return sb.toString();
	}
	
	public static void printStackTrace(Throwable e, PrintStream out)
	{
		printStackTrace(e, out, true);
	}
	
	public static void printStackTrace(Throwable e, PrintStream out, boolean bSrvr)
	{
		// isLocal caches the marker-file check on first use: 0 means not yet checked, 1 means the
		// file exists, 2 means it does not.
		if(isLocal == 0)
			isLocal = (new File("C:\\BlazixServer\\_islocal_.islocal")).exists()? 1 : 2;
		try
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);

			e.printStackTrace(pw);
			pw.flush();
			sw.flush();

			BufferedReader br = new BufferedReader(new StringReader(sw.toString()));
			String line;
			
			// Lines are printed up to the first one that mentions "obvetor.". That line is
			// printed only when bSrvr is true, and the rest of the trace is dropped. When isLocal
			// is 1 the whole trace is printed.
			while((line = br.readLine()) != null)
				if(isLocal == 1 || line.indexOf("obvetor.") < 0)
					out.println(line);
				else
				{
					if(bSrvr)
						out.println(line);
					break;
				}
		}
		catch(Exception ee)
		{
			// If copying the trace fails, the full unfiltered trace is written instead.
			e.printStackTrace(out);
		}
	}
	/**
	 * Insert a parameter into a url
	 * @param url The url
	 * @param name The parameter name
	 * @param value The parameter value
	 * @return - the appended url
	 */
	public static String insertParameter(String url, String name, String value)
	{
		// The marker is added only once, so repeated calls append further pairs after it and the
		// result always ends with '&'. For example, insertParameter("a", "x", "1") gives "a", the
		// marker, then "x=1&".
		if(url.indexOf("??_desisoft_param??") < 0)
			url += "??_desisoft_param??";

		// The one-argument URLEncoder.encode uses the platform default encoding.
		return url + URLEncoder.encode(name) + "=" + URLEncoder.encode(value) + "&";
	}

	public static Date parseDate(String sDate, Locale loc) throws ParseException
	{
		// Formats are tried in a fixed order and the first that parses wins, so ambiguous input
		// takes the reading of the earlier format. DateFormat.parse(String) needs only a leading
		// part of the text to match.
		try { return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, loc).parse(sDate); } catch(Exception e) {}
		try { return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, loc).parse(sDate); } catch(Exception e) {}
		try { return DateFormat.getDateInstance(DateFormat.MEDIUM, loc).parse(sDate); } catch(Exception e) {}
		try { return DateFormat.getTimeInstance(DateFormat.MEDIUM, loc).parse(sDate); } catch(Exception e) {}
		try { return DateFormat.getDateInstance(DateFormat.SHORT, loc).parse(sDate); } catch(Exception e) {}
		try { return DateFormat.getTimeInstance(DateFormat.SHORT, loc).parse(sDate); } catch(Exception e) {}

		// The bound includes the array length. Index 4 means no date part for i and no time part
		// for j. With 4 styles that gives 25 pairs; the pair with neither part is skipped, leaving
		// 24 formats.
		for(int i = 0; i <= dateFormatTypes.length; i++)
			for(int j = 0; j <= dateFormatTypes.length; j++)
			{
				DateFormat df = null;

				if(i < dateFormatTypes.length)
					if(j < dateFormatTypes.length)
						df = DateFormat.getDateTimeInstance(dateFormatTypes[i], dateFormatTypes[j], loc);
					else
						df = DateFormat.getDateInstance(dateFormatTypes[i], loc);
				else
					if(j < dateFormatTypes.length)
						df = DateFormat.getTimeInstance(dateFormatTypes[j], loc);
					else
						continue;

				try
				{
					// A null result is treated like a failed parse; try the next format.
					Date date = df.parse(sDate);

					if(date != null)
						return date;
				}
				catch(ParseException e) { }
			}

		throw new ParseException("Non-standard date format for locale " + loc.toString(), 0);
	}

	public static void main(String[] args)
	{
		try
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			String line;

			System.out.print("Date: ");
			// Reads until end of input or an empty line. The prompt is printed only once.
			while((line = br.readLine()) != null && !line.equals(""))
			{
				try
				{
					System.out.println("You entered: " + parseDate(line, Locale.getDefault()));
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
}
