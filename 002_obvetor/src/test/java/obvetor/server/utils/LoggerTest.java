/*
 * Checks that Logger.startLogging copies both System.out and System.err into the file named by
 * -log plus ".log", and that a second start writes no file of its own. The copied log opens with
 * its absolute file name. The finally block restores the standard streams because the logger
 * replaces them. After closeLogger the file on disk still holds the last line.
 */
package obvetor.server.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copiesOutputToLogFileAndIgnoresSecondStart() throws Exception
    {
        PrintStream out = System.out, err = System.err;
        File base = new File(tmp.getRoot(), "Web");
        try
        {
            Logger.startLogging(new String[] { "-c", "web.ini", "-log", base.getPath() }, "Weblog");
            System.out.println("to out");
            System.err.println("to err");
            // The second call names Jmslog, and the assertions show its output still goes to the
            // first file.
            Logger.startLogging(new String[0], new File(tmp.getRoot(), "Jmslog").getPath());
            System.out.println("after second start");
            // getLogReader returns the text logged so far, which the assertions check.
            InputStream in = Logger.getLogReader();
            String log = new String(in.readAllBytes());
            in.close();
            assertTrue(log, log.startsWith("Log file: " + base.getAbsolutePath() + ".log"));
            assertTrue(log, log.contains("to out") && log.contains("to err"));
            assertTrue(log, log.contains("after second start"));
            assertFalse(new File(tmp.getRoot(), "Jmslog.log").exists());
        }
        finally
        {
            Logger.closeLogger();
            System.setOut(out);
            System.setErr(err);
        }
        // Read after closeLogger, so the last line has reached the file itself.
        String log = Files.readString(new File(base.getPath() + ".log").toPath());
        assertTrue(log, log.contains("after second start"));
    }
}
