package obvetor.jsp.tagext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * The translations of the xlt tags inside it. For file "base.ext" and the request's languages in
 * order, the first of base_ll_CC.ext and base_ll.ext that exists is read: "key=value" lines as
 * Xltagext writes them ("#" and ";" start a comment, a "-" line continues the value).
 */
public class TranslationFile extends TagSupport {
    protected String file = null;
    Hashtable table = null;
    static final String nl = System.getProperty("line.separator");

    public void setFile(String name) {
	file = name;
    }

    /** The translation of ref, or null */
    public String map(String ref) {
	return table == null ? null : (String)table.get(ref);
    }

    public int doStartTag() throws JspTagException {
	table = null;
	int p = file.lastIndexOf('.');
	// the extension is the part after the last dot of the file name, not of a folder
	if (p < file.lastIndexOf('/') || p < file.lastIndexOf(File.separatorChar))
	    p = -1;
	String base = p < 0 ? file : file.substring(0, p);
	String ext = p < 0 ? "" : file.substring(p);
	Enumeration locales = pageContext.getRequest().getLocales();
	while (table == null && locales.hasMoreElements()) {
	    Locale l = (Locale)locales.nextElement();
	    if (l.getLanguage().equals(""))
		continue;
	    if (!l.getCountry().equals(""))
		table = read(new File(base + "_" + l.getLanguage() + "_" + l.getCountry() + ext));
	    if (table == null)
		table = read(new File(base + "_" + l.getLanguage() + ext));
	}
	return EVAL_BODY_INCLUDE;
    }

    /** The pairs of a translation file, null when there is no such file */
    Hashtable read(File f) throws JspTagException {
	if (!f.isFile())
	    return null;
	Hashtable t = new Hashtable();
	try {
	    BufferedReader in = new BufferedReader(new FileReader(f));
	    String k = null, v = null;
	    String line;
	    while ((line = in.readLine()) != null) {
		if (line.startsWith("#") || line.startsWith(";"))
		    continue;
		line = line.trim();
		if (line.equals(""))
		    continue;
		if (line.startsWith("-")) {
		    if (v != null)
			v += nl + line.substring(1);
		    continue;
		}
		if (k != null && v != null) {
		    t.put(k, v);
		    k = v = null;
		}
		int p = line.indexOf('=');
		if (p > 0) {
		    k = line.substring(0, p).trim();
		    v = line.substring(p + 1);
		}
	    }
	    if (k != null && v != null)
		t.put(k, v);
	    in.close();
	} catch (IOException e) {
	    throw new JspTagException("Error reading " + f + ": " + e.toString());
	}
	return t;
    }
}
