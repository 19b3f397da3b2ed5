package obvetor.tools.i18n;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * JspFile over the sample pages: the translation bodies per translation file.
 */
public class JspFileTest
{
    static final File APP = new File("src/test/resources/i18n/app");

    @Test
    public void collectsKeysAndTextsPerFile()
    {
        Hashtable all = new Hashtable();
        JspFile a = new JspFile(new File(APP, "a.jsp"), "default", all);
        JspFile b = new JspFile(new File(APP, "sub/b.jsp"), "default", all);

        // taglib prefix "t"; the commented tag and the other prefix are left out; markup inside
        // a body and its line break are kept as written
        Vector v = a.getFileData("MSGS.properties ");
        assertEquals(4, v.size());
        assertEquals("title", v.get(0));
        assertEquals("Welcome", v.get(1));
        assertEquals("greeting", v.get(2));
        assertEquals("Hello <b>big</b>" + "\n" + "world", ((String)v.get(3)).replace("\r", ""));

        // default prefix "blx"; the file name compares ignoring case
        assertEquals("[bye, Good bye]", b.getFileData("msgs.properties").toString());
        Vector pages = (Vector)all.get("msgs.properties");
        assertEquals(2, pages.size());
        assertSame(a, pages.get(0));
        assertSame(b, pages.get(1));
        assertNull(a.getFileData("other.properties"));
    }
}
