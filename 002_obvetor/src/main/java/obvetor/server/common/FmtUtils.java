package obvetor.server.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * HTTP dates: RFC 1123 out; RFC 1123, RFC 850 and asctime in.
 */
public class FmtUtils
{
    static final String[] formats = {
        "EEE, dd MMM yyyy HH:mm:ss zzz",
        "EEEE, dd-MMM-yy HH:mm:ss zzz",
        "EEE MMM d HH:mm:ss yyyy"
    };

    static SimpleDateFormat getFormat(String pattern)
    {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    /** Formats a time in milliseconds as an HTTP date */
    public static String dateFormat(long time)
    {
        return getFormat(formats[0]).format(new java.util.Date(time));
    }

    /** Parses an HTTP date; the result is in milliseconds, a whole number of seconds */
    public static long parseDate(String s)
            throws ParseException
    {
        for(int i=0;i<formats.length;i++)
        {
            try
            {
                return getFormat(formats[i]).parse(s.trim()).getTime();
            }
            catch(ParseException e)
            {
            }
        }
        throw new ParseException("Invalid HTTP date: " + s, 0);
    }
}
