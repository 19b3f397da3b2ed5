/*
 * Tests ServerConfig, built from command-line arguments ending in "-c" and a temporary ini file.
 * The tests cover a leading "JMS <port>" pair that overrides server.port, a missing file, misspelt
 * keys, a port that is not a number, and MIME types looked up by extension.
 */
package obvetor.server.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules of ServerConfig: the JMS port pair, a missing file, unknown keys, MIME types. */
public class ServerConfigTest {

    File ini;

    @After
    public void delete() {
        // Each test's config call makes a new temporary file; only the last one is deleted here.
        if (ini != null) ini.delete();
    }

    ServerConfig config(String text, String... args) throws Exception {
        ini = File.createTempFile("web", ".ini");
        Files.write(ini.toPath(), text.getBytes());
        // The given arguments come first, then "-c" and the path; config(text, "JMS", "7001")
        // passes {"JMS", "7001", "-c", path}.
        String[] a = new String[args.length + 2];
        System.arraycopy(args, 0, a, 0, args.length);
        a[args.length] = "-c";
        a[args.length + 1] = ini.getPath();
        return new ServerConfig(null, a, false);
    }

    @Test
    public void leadingJmsPairSetsThePort() throws Exception {
        assertEquals(7001, config("server.port: 80\n", "JMS", "7001").getParameters().lookupInt("server.port", 0));
        // "JMS" counts only as the first argument; after "-x" the file's port 80 stays.
        assertEquals(80, config("server.port: 80\n", "-x", "JMS").getParameters().lookupInt("server.port", 0));
    }

    @Test
    public void missingFileIsAllowedAndUnknownKeysAreNot() throws Exception {
        PrintStream err = new PrintStream(new ByteArrayOutputStream());
        ServerConfig c = new ServerConfig(null, new String[] {"-c", "no/such/web.ini"}, false);
        assertTrue(c.getParameters().noConfigFile());
        assertTrue(c.validateIniFile(err) && c.validate());
        // Section names with their instance keys are accepted.
        assertTrue(config("servlet.name: a\nservlet.a.url: /a\ndsap.name: e\ndsap.e.className: X\n").validateIniFile(err));
        assertFalse(config("server.prot: 1\n").validateIniFile(err));
        // A non-numeric port passes the name check but fails validate.
        assertFalse(config("server.port: x\n").validate());
    }

    @Test
    public void mimeTypesFromKeysThenDefaults() throws Exception {
        ServerConfig c = config("mime.foo: x/foo\nmime.html: text/x-html\n");
        assertEquals("x/foo", c.getMimeType("foo"));
        assertEquals("text/x-html", c.getMimeType("html"));
        // Without a mime.png key the built-in type is used, and the extension matches in any case.
        assertEquals("image/png", c.getMimeType("PNG"));
        assertNull(c.getMimeType("nothing"));
    }
}
