/*
 * Tests Parameters, which reads a text file of "name: value" lines, looks names up regardless of
 * case and keeps repeated names as several values. It also checks names against allowed patterns,
 * finds its file from an explicit path, a system property or a list of defaults, and runs startup
 * classes. The helper ini writes a file into the temporary folder, and read builds a Parameters
 * over that file. Startup records each call in the static runs vector, so the startup test clears
 * it before running.
 */
package obvetor.server.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParametersTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by all tests and filled by Startup.main, including from the asynchronous startup's
     * own thread; Vector's synchronized methods let that thread and the test touch it together.
     */
    static Vector runs = new Vector();

    /** A startup class: records its arguments */
    public static class Startup
    {
        public static void main(String[] args)
        {
            // Joining with spaces makes a startup with no arguments record an empty string, which
            // the test checks as the second entry.
            runs.addElement(String.join(" ", args));
        }
    }

    @After
    public void tearDown()
    {
        // The property is set by the file-search test; without clearing it, a later initialize
        // given that property name would read that file.
        System.clearProperty("test.params.config");
    }

    String ini(String name, String text) throws IOException
    {
        File f = new File(tmp.getRoot(), name);
        Files.writeString(f.toPath(), text);
        return f.getPath();
    }

    Parameters read(String text) throws IOException
    {
        Parameters p = new Parameters();
        // With no property name and no default list, only the given path is read.
        p.initialize(ini("t.ini", text), null, null);
        return p;
    }

    @Test
    public void readsNamesValuesCommentsAndRepeats() throws IOException
    {
        // Lines starting with # or ; and blank lines are comments, the "not a setting" line has no
        // colon, and the url value keeps the colons after the first one; the key list asserted
        // below holds four names, so none of the skipped lines became a setting.
        Parameters p = read("# comment\n; also a comment\n\n  server.port : 8080 \n"
                + "Servlet.Name: one\nnot a setting\nservlet.name: two\nurl: http://x:1/\n"
                + "flag: TRUE\n");
        assertFalse(p.noConfigFile());
        // The name matches in another case and the padded " 8080 " comes back trimmed.
        assertEquals("8080", p.lookup("SERVER.PORT"));
        assertEquals(8080, p.lookupInt("server.port", -1));
        // A value that is not a number gives the fallback.
        assertEquals(-1, p.lookupInt("url", -1));
        assertEquals("http://x:1/", p.lookup("url"));
        assertArrayEquals(new String[] { "one", "two" }, p.lookupAll("servlet.name"));
        // The passed array has length 1, yet both values come back.
        assertArrayEquals(new String[] { "one", "two" }, p.lookup("servlet.name", new String[1]));
        assertNull(p.lookupAll("missing"));
        assertNull(p.lookup("missing", new String[1]));
        assertEquals(0, p.getParameters("missing").length);
        assertTrue(p.lookupBoolean("flag", false));
        assertTrue(p.lookupBoolean("missing", true));
        // Each name is listed once, in first-seen order and first spelling, so the repeated
        // servlet.name counts once and the size is 4.
        assertArrayEquals(new String[] { "server.port", "Servlet.Name", "url", "flag" },
                p.getProps().getKeyList());
        assertEquals(4, p.getProps().getSize());
        ValueListEnumeration e = p.getProps().keys();
        // A fresh enumeration stands on the first name, server.port, so one advance reaches the
        // second.
        e.advance();
        assertEquals("Servlet.Name", e.getKey());
        assertFalse(e.isSingleValue());
        assertArrayEquals(new String[] { "one", "two" }, e.getValues());
    }

    @Test
    public void validateChecksPlainNamesWildcardsAndSections() throws IOException
    {
        // The first row lists plain names; the second starts with a section name, then names
        // allowed under "ejb.<instance>.". A ".*" entry covers "field.id" but not a bare "field".
        String[][] valid = {
            { "ejbJar", "authParam.*" },
            { "ejb", "jndiName", "field.*" } };
        Parameters p = read("ejbjar: a.jar\nauthParam.file: f\nejb.name: Acct\n"
                + "ejb.Acct.jndiName: x\nEJB.acct.field.id: ID\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(p.validate(valid, new PrintStream(out, true)));
        assertEquals("", out.toString());

        p = read("authParam: f\nejb.jndiName: x\nejb.Acct.table: t\nejb.Acct.field: f\nother: 1\n"
                + "ejb.name: Acct\n");
        // The same stream is reused, but the valid run wrote nothing, so s holds only this run's
        // report.
        assertFalse(p.validate(valid, new PrintStream(out, true)));
        String s = out.toString();
        for (String bad : new String[] { "authParam", "ejb.jndiName", "ejb.Acct.table",
                "ejb.Acct.field", "other" })
            assertTrue(s, s.contains(": " + bad + System.lineSeparator()));
        // The section's own name list is accepted without being in the table.
        assertFalse(s, s.contains("ejb.name"));
    }

    @Test
    public void findsFileBySystemPropertyThenDefaults() throws IOException
    {
        String a = ini("a.ini", "v: a\n"), b = ini("b.ini", "v: b\n");
        String none = new File(tmp.getRoot(), "none.ini").getPath();
        Parameters p = new Parameters();
        // With the property unset the defaults are tried in order; none.ini does not exist, so b
        // is read even though a also exists.
        p.initialize(null, "test.params.config", new String[] { none, b, a });
        assertEquals(b, p.getFileName());
        assertEquals("b", p.lookup("v"));

        // A set property wins over the default list.
        System.setProperty("test.params.config", a);
        p.initialize(null, "test.params.config", new String[] { b });
        assertEquals("a", p.lookup("v"));

        // An explicit path wins over the property; since it does not exist, the values read before
        // are gone too.
        p.initialize(none, "test.params.config", new String[] { b });
        assertTrue(p.noConfigFile());
        assertNull(p.lookup("v"));
    }

    @Test
    public void startupsRunSynchronousInOrderAndAsynchronousInThreads() throws Exception
    {
        String cls = Startup.class.getName();
        // Two synchronous startups, the second without arguments, and one asynchronous one.
        Parameters p = read("startup.synchronous: " + cls + " one 1\n"
                + "startup.synchronous: " + cls + "\nstartup.asynchronous: " + cls + " three\n");
        runs.clear();
        p.processStartups();
        // Synchronous startups have finished, in file order, when processStartups returns.
        assertEquals("one 1", runs.elementAt(0));
        assertEquals("", runs.elementAt(1));
        // Polls up to 100 × 20 ms = 2 s for the asynchronous thread.
        for (int i = 0; i < 100 && runs.size() < 3; i++) Thread.sleep(20);
        assertEquals("three", runs.elementAt(2));
    }
}
