package obvetor.server.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Copies System.out and System.err of a server process to one log file, and to the console
 * until started() when the program was given -delayedNoConsole.
 */
public class Logger
{
    static File logFile = null;
    static OutputStream file = null;
    static boolean delayedNoConsole = false;
    static boolean console = true;

    /** Writes to a console stream while the console copy lasts, and to the log file */
    static class Tee extends OutputStream
    {
        OutputStream out;

        Tee(OutputStream out)
        {
            this.out = out;
        }

        public void write(int b) throws IOException
        {
            write(new byte[] { (byte)b }, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException
        {
            synchronized (Logger.class)
            {
                if (console) out.write(b, off, len);
                if (file != null) file.write(b, off, len);
            }
        }

        public void flush() throws IOException
        {
            synchronized (Logger.class)
            {
                out.flush();
                if (file != null) file.flush();
            }
        }
    }

    /**
     * Starts the log file "base.log", where base follows "-log" in args, else is name. Only the
     * first call in a process does anything.
     */
    public static synchronized void startLogging(String[] args, String name) throws IOException
    {
        if (logFile != null) return;
        String base = name;
        for (int i = 0; args != null && i < args.length; i++)
        {
            if (args[i].equalsIgnoreCase("-log") && i + 1 < args.length) base = args[++i];
            else if (args[i].equalsIgnoreCase("-delayedNoConsole")) delayedNoConsole = true;
        }
        File f = new File(base + ".log").getAbsoluteFile();
        file = new FileOutputStream(f);
        logFile = f;
        System.setOut(new PrintStream(new Tee(System.out), true));
        System.setErr(new PrintStream(new Tee(System.err), true));
        System.out.println("Log file: " + f.getPath());
    }

    /** The server is up: with -delayedNoConsole, the console copy stops here */
    public static void started()
    {
        flushLogger();
        synchronized (Logger.class)
        {
            if (delayedNoConsole) console = false;
        }
    }

    public static void flushLogger()
    {
        System.out.flush();
        System.err.flush();
    }

    /** Closes the log file; output goes on to the console only */
    public static void closeLogger()
    {
        flushLogger();
        synchronized (Logger.class)
        {
            try
            {
                if (file != null) file.close();
            }
            catch (IOException e)
            {
            }
            file = null;
            console = true;
        }
    }

    /** Starts the log file again, empty */
    public static void restartLog() throws IOException
    {
        flushLogger();
        synchronized (Logger.class)
        {
            if (logFile == null) throw new IOException("there is no log file");
            if (file != null) file.close();
            file = new FileOutputStream(logFile);
        }
    }

    /** The log written so far, or null when there is no log file */
    public static InputStream getLogReader() throws IOException
    {
        File f = logFile;
        if (f == null || !f.exists()) return null;
        flushLogger();
        return new FileInputStream(f);
    }
}
