/*
 * Exercises XmlParser on strings through a BufferedReader over a StringReader, and on a temp file
 * through main with System.out captured. parse returns the root element. Children are reached
 * through sub and then the next chain. text and child are the helpers that walk this tree for the
 * assertions.
 */
package obvetor.utils;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlParserTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The sample holds a DOCTYPE, a comment, a CDATA section and an empty-element tag, so one
     * parse covers each of these paths.
     */
    static final String EJB_JAR = "<?xml version=\"1.0\"?>\n"
        + "<!DOCTYPE ejb-jar PUBLIC \"-//X//DTD Enterprise JavaBeans 1.1//EN\" \"ejb-jar.dtd\">\n"
        + "<ejb-jar>\n  <!-- one bean -->\n  <enterprise-beans>\n    <session id=\"s1\">\n"
        + "      <ejb-name>Hello</ejb-name>\n      <home>demo.HelloHome</home>\n"
        + "      <description><![CDATA[a <b> c]]></description>\n      <local/>\n"
        + "    </session>\n  </enterprise-beans>\n</ejb-jar>\n";

    static XmlParser parser(String xml)
    {
        return new XmlParser(new BufferedReader(new StringReader(xml)));
    }

    /**
     * Wrapping the fragment in <a> makes it the root's content; the result is the content of the
     * root's first sub node.
     */
    static String text(String xml) throws IOException
    {
        return parser("<a>" + xml + "</a>").parse().sub.content;
    }

    /** The first child tag of e named name */
    static XmlElement child(XmlElement e, String name)
    {
        // Walks the sibling chain from the first child; only nodes of eltype 1 whose content
        // equals name match, and null comes back when none does.
        for (XmlElement x = e.sub; x != null; x = x.next)
            if (x.eltype == 1 && x.content.equals(name)) return x;
        return null;
    }

    @Test
    public void parsesTheTreeAndMainPrintsIt() throws IOException
    {
        XmlElement root = parser(EJB_JAR).parse();
        assertEquals("ejb-jar", root.content);
        XmlElement session = child(child(root, "enterprise-beans"), "session");
        // A tag's text is held in its first sub node, not in the tag itself.
        assertEquals("Hello", child(session, "ejb-name").sub.content);
        assertEquals("demo.HelloHome", child(session, "home").sub.content);
        // CDATA content is kept literally: its <b> is not parsed as a tag.
        assertEquals("a <b> c", child(session, "description").sub.content);
        // An empty-element tag has no children.
        assertNull(child(session, "local").sub);

        File f = tmp.newFile("ejb-jar.xml");
        Files.writeString(f.toPath(), EJB_JAR);
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try
        {
            XmlParser.main(new String[] { f.getPath() });
        }
        finally
        {
            System.setOut(out);
        }
        String n = System.lineSeparator();
        // The expected block is the tag line, then its content indented two more spaces, then one
        // ">>" line closing each of the two open levels.
        assertTrue(buf.toString(), buf.toString().contains(n + "        Tag: ejb-name" + n
                + "          Content: Hello" + n + "          >>" + n + "        >>" + n));
    }

    @Test
    public void entitiesAreReplacedAndAStrayAmpersandIsKept() throws IOException
    {
        // An ampersand followed by a blank, or by letters that end with no semicolon, is kept as
        // written.
        assertEquals("Tom & Jerry", text("Tom & Jerry"));
        assertEquals("R&D", text("R&D"));
        // Named entities match in any case, as &GT; shows; &#65; is decimal for A and &#x42; is
        // hex for B.
        assertEquals("<&>'\"AB", text("&lt;&amp;&GT;&apos;&quot;&#65;&#x42;"));
        // An unknown name such as &nbsp; and a bare &x are both left untouched.
        assertEquals("&nbsp; &x", text("&nbsp; &x"));
        // A numeric reference with no semicolon is not replaced.
        assertEquals("Item &#1 of 3", text("Item &#1 of 3"));
    }

    @Test
    public void errorsGiveMessageAndLine() throws IOException
    {
        XmlParser p = parser("<a>\n  <b>x</c>\n</a>");
        assertNull(p.parse());
        assertTrue(p.errorInFile());
        assertEquals("Tag name mismatch, expecting &lt;/b&gt; instead of &lt;/c&gt;", p.getError());
        assertEquals(2, p.getErrorLine());

        // Input ends with <b> still open; the error line is 3, the empty line after the last
        // newline.
        p = parser("<a>\n<b>\n");
        assertNull(p.parse());
        assertTrue(p.errorInFile());
        assertEquals("Missing end tag &lt;/b&gt;", p.getError());
        assertEquals(3, p.getErrorLine());
    }
}
