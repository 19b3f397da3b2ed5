package obvetor.tools.i18n;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class JspFile {
    String application;
    Hashtable data = new Hashtable();
    Vector xltVec = null;       // [Xlt Tag Key, Text]
    String xltFile = null;      // Key into data, from the xltFile tag
    String xltRef = null;       // Value for @xlt, ref
    StringBuffer tdata = new StringBuffer();
    StringBuffer tagname = new StringBuffer();
    StringBuffer xldata = new StringBuffer();
    BufferedInputStream input;
    String content;
    Hashtable props = new Hashtable();
    String prefix = "blx";
    boolean capture = false;
    Hashtable allFiles;
    String path;

    public JspFile(File f, String application, Hashtable allFiles) {
        this.application = application;
        path = f.getAbsolutePath();
        this.allFiles = allFiles;

        try {
            BufferedInputStream instr = new BufferedInputStream(
                new FileInputStream(f));
            parseFile(instr);
        } catch (Exception e) {
            // A read error is only printed, and the object keeps whatever was parsed before it.
            e.printStackTrace();
        }
    }

    public Vector getFileData(String xltfile) {
        // The key is normalised the same way it is stored. Returns null for a file never named by
        // an xltFile tag.
        return((Vector)data.get(xltfile.toLowerCase().trim()));
    }

    public void parseFile(BufferedInputStream input) throws IOException
	// Parse a jsp File and populate Vector;
    {
        int i;
        tdata.setLength(0);
        tagname.setLength(0);
        this.input = input;
        try {
            while ((i = input.read()) != -1) {
                if (i == '<') {
                    checkForTags();
                } else {
                    if (capture) {
                        xldata.append((char)i);
                    }
                }
            }
        } finally {
            input.close();
        }
    }

    void checkForTags() throws IOException {
        int i = input.read();
        if (i == -1) {
            return;
        }
        if (i == '%') {
            readJspTag();
        } else {
            if (i == '/') {
                i = input.read();
                if (i == -1) {
                    return;
                }
                checkForNamedTag(i, false);
            } else {
                checkForNamedTag(i, true);
            }
        }
    }

    void appendChar(int ch) {
        tdata.append((char)ch);
    }

    void readJspTag() throws IOException {
        boolean directive = false;
        int i = input.read();
        switch (i) {
            case '@': {
                directive = true;
                // fall through
            }
            case '=':
            case '!': {
                // Skip the '@', '=' or '!' marker so tdata starts at the body text.
                i = input.read();
                break;
            }
            case '-': {
                // If "<%-" is not followed by a second '-', the stream is rewound and control
                // falls into default. The '-' then becomes the first character of the tag body.
                input.mark(2);
                if (input.read() != '-') {
                    input.reset();
                } else {
                    readToEndOfComment();
                    return;
                }
            }
            default: {
                break;
            }
        }
        while (i != -1) {
            // A '%' not followed by '>' is kept, and the character after it is appended as well.
            if (i == '%') {
                i = input.read();
                if (i == '>') {
                    break;
                }
                tdata.append('%');
            }
            appendChar(i);
            i = input.read();
        }
        if (directive) {
            parseNameProps();
            if (content.equalsIgnoreCase("taglib") && props != null) {
                String tagPrefix = (String)props.get("prefix");
                String uri = (String)props.get("uri");
                // Only a taglib whose uri ends in "/blx.tld" changes which prefix flushNamedTag
                // accepts. The default prefix is "blx".
                if (tagPrefix != null && uri != null &&
                        uri.toLowerCase().endsWith("/blx.tld")) {
                    prefix = tagPrefix;
                }
            }
        }
        tdata.setLength(0);
    }

    /**
     * Splits tdata into a first word (content) and name=value pairs with lower-cased names. For
     * example, taglib prefix="b" uri='/t/blx.tld' gives content "taglib" and props prefix=b and
     * uri=/t/blx.tld. A backslash inside quotes skips the next character, but the backslash stays
     * in the value. Trailing text without '=', or a name with no value after its '=', is dropped.
     */
    void parseNameProps() {
        int i = 0;
        int len = tdata.length();
        while (i < len && Character.isWhitespace(tdata.charAt(i))) {
            i++;
        }
        if (i >= len) {
            content = "";
            return;
        }
        int start = i++;
        while (i < len && !Character.isWhitespace(tdata.charAt(i))) {
            i++;
        }
        content = tdata.substring(start, i);
        props.clear();
        while (i < len) {
            start = i;
            char ch;
            while (i < len && tdata.charAt(i) != '=') {
                i++;
            }
            if (i >= len) {
                break;
            }
            String name = tdata.substring(start, i).trim();
            i++;        // just past end of name
            while (i < len && Character.isWhitespace(tdata.charAt(i))) {
                i++;
            }
            if (i >= len) {
                break;
            }
            ch = tdata.charAt(i);
            if (ch == '\"' || ch == '\'') {
                i++;    // Just past quote
                start = i;
                while (i < len) {
                    if (tdata.charAt(i) == '\\' && (i < len - 1)) {
                        i += 2;
                    } else if (tdata.charAt(i) == ch) {
                        break;
                    } else {
                        i++;
                    }
                }
            } else {
                start = i;
                while (i < len && !Character.isWhitespace(tdata.charAt(i))) {
                    i++;
                }
            }
            // i == position of end
            String val = tdata.substring(start, i);
            props.put(name.toLowerCase(), val);
            i++;        // past closing quote or separator
        }
    }

    /**
     * Ends only at "--%>". prev counts state: 1 after one '-', 2 after two or more, 3 after "--%".
     * Extra dashes keep the state at 2, so "---%>" also ends the comment.
     */
    void readToEndOfComment() throws IOException {
        int i;
        int prev = 0;
        while ((i = input.read()) != -1) {
            if (i != '-') {
                if (prev != 0) {
                    if ((prev == 2) && (i == '%')) {
                        prev = 3;       // '-', '-', '%'
                    } else if ((prev == 3) && (i == '>')) {
                        return;
                    } else {
                        prev = 0;
                    }
                }
            } else if (prev == 0) {
                prev = 1;
            } else {
                prev = 2;       // '-', '-'
            }
        }
    }

    /**
     * isStartTag is true after '<' and false after "</". A name of JSP passes a null prefix, so the
     * tag is later ignored.
     */
    boolean checkForNamedTag(int i, boolean isStartTag) throws IOException {
        // The mark lets a tag without a prefix, such as a plain HTML tag, be rewound so the main
        // loop reads its characters again. The '<' (or "</") and the first name character were
        // read before the mark, so inside a translation body they are put back here and the
        // markup stays as written.
        input.mark(256); // Read at most this many until which we can backup
        int first = i;
        tagname.setLength(0);
        while (i != -1 && i != ':' && i != '>') {
            tagname.append((char)i);
            i = input.read();
        }
        if (i == ':') {
            String s = tagname.toString().trim();
            if (s.equalsIgnoreCase("JSP")) {
                readNamedTag(null, isStartTag);
            } else {
                readNamedTag(s, isStartTag);
            }
            return(true);
        } else {
            input.reset();
            if (capture) {
                xldata.append(isStartTag ? "<" : "</").append((char)first);
            }
            return(false);
        }
    }

    boolean readNamedTag(String tagpref, boolean isStartTag) throws IOException
	            	// Read from beginning of props.
	            	// Return TRUE if the tag ended with '>',
	            	// else false ('/>' or end of file).
    {
        int i;
        while ((i = input.read()) != -1) {
            // A "%>" inside the tag, as in an attribute expression, is kept as text and does not
            // end the tag.
            if (i == '%') {
                appendChar('%');
                i = input.read();
                if (i == -1) {
                    break;
                } else if (i == '>') {
                    appendChar(i);
                    i = input.read();
                    if (i == -1) {
                        break;
                    }
                }
            }

            if (i == '>') {
                flushNamedTag(tagpref, isStartTag, true);
                return(true);
            } else {
                if (i == '/') {
                    i = input.read();
                    if (i == '>') {
                        flushNamedTag(tagpref, isStartTag, false);
                        return(false);
                    } else {
                        tdata.append('/');
                    }
                    if (i == -1) {
                        break;
                    }
                }
            }
            appendChar(i);
        }
        flushNamedTag(tagpref, isStartTag, false);
        return(false);
    }

    void flushNamedTag(String tagpref, boolean isStartTag,
            boolean hasContent) {
        // Only tags carrying the active prefix count. An opening tag that ends in "/>" is ignored.
        if (tagpref == null || (isStartTag && !hasContent) ||
                !tagpref.equalsIgnoreCase(prefix)) {
            tdata.setLength(0);
            return;
        }
        parseNameProps();
        tdata.setLength(0);
        if (content.equalsIgnoreCase("xltFile")) {
            // An opening tag without a file ends the current file as a closing one does.
            if (isStartTag && props.get("file") != null) {
                xltFile = (String)props.get("file");
                xltFile = xltFile.toLowerCase().trim();
                xltVec = new Vector();
                // xltVec is a flat list that alternates ref and captured text. allFiles is shared
                // across instances, so each xlt file lists every JspFile that names it.
                data.put(xltFile, xltVec);
                Vector fvec = (Vector)allFiles.get(xltFile);
                if (fvec == null) {
                    fvec = new Vector();
                    allFiles.put(xltFile, fvec);
                }
                fvec.addElement(this);
            } else {
                xltFile = null;
                xltVec = null;
            }
        } else if (content.equalsIgnoreCase("xlt")) {
            if (isStartTag) {
                xltRef = (String)props.get("ref");
                // From here, parseFile appends characters outside tags to xldata until the closing
                // xlt tag.
                capture = true;
            } else {
                capture = false;
                if (xltVec != null && xltRef != null &&
                        !xltRef.equals("")) {
                    xltVec.addElement(xltRef);
                    xltVec.addElement(xldata.toString());
                    xltRef = null;
                }
                // Cleared even when no pair was stored, so text never carries into the next xlt
                // tag.
                xldata.setLength(0);
            }
        }
    }
}
