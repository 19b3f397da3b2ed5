package obvetor.server.utils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;

/**
 * A daily access log file, prefix + yyyyMMdd + extension, that turns over at midnight; and the
 * time stamps that start each access line.
 */
public class AccessLog {

    static long dayStart = 0;     // the current day's midnight
    static long turnover = 0;     // the next midnight
    static String dayString;      // "yyyy-MM-dd " of the current day
    static String fileDay;        // "yyyyMMdd" of the current day

    String prefix;
    String ext;
    String fileName = null;
    PrintWriter out = null;

    /** Opens today's file of the log whose names start with prefix and end with ext */
    public void init(String prefix, String ext) throws IOException {
        this.prefix = prefix;
        this.ext = ext;
        getLogOutput(System.currentTimeMillis(), new StringBuffer());
    }

    /** Appends the time stamp to sb and returns the writer of the day's file */
    public synchronized PrintWriter getLogOutput(long time, StringBuffer sb) throws IOException {
        printTime(time, sb);
        String name = prefix + fileDay + ext;
        if (!name.equals(fileName)) {
            PrintWriter w = new PrintWriter(new FileWriter(name, true), true);
            if (out != null) out.close();
            out = w;
            fileName = name;
        }
        return out;
    }

    /** Appends "yyyy-MM-dd HH:mm:ss" of time to sb */
    public static synchronized void printTime(long time, StringBuffer sb) {
        if (time >= turnover || time < dayStart) computeTurnover(null, new Date(time));
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        sb.append(dayString);
        two(sb, c.get(Calendar.HOUR_OF_DAY));
        sb.append(':');
        two(sb, c.get(Calendar.MINUTE));
        sb.append(':');
        two(sb, c.get(Calendar.SECOND));
    }

    static void two(StringBuffer sb, int n) {
        if (n < 10) sb.append('0');
        sb.append(n);
    }

    /** Sets the day that now (null: the current time) falls in, and the time of its end. */
    public static synchronized void computeTurnover(AccessLog al, Date now) {
        Calendar c = Calendar.getInstance();
        if (now != null) c.setTime(now);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        dayStart = c.getTimeInMillis();
        StringBuffer sb = new StringBuffer();
        sb.append(c.get(Calendar.YEAR));
        two(sb, c.get(Calendar.MONTH) + 1);
        two(sb, c.get(Calendar.DAY_OF_MONTH));
        fileDay = sb.toString();
        dayString = fileDay.substring(0, 4) + "-" + fileDay.substring(4, 6) + "-" + fileDay.substring(6) + " ";
        c.add(Calendar.DAY_OF_MONTH, 1);
        turnover = c.getTimeInMillis();
    }
}
