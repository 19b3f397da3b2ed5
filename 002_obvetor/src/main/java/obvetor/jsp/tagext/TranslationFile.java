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
	Enumeration locales = pageContext.getRequest().getLocales();
	while (table == null && locales.hasMoreElements()) {
	    Locale l = (Locale)locales.nextElement();
	    if (l.getLanguage().equals(""))
		continue;
	    if (!l.getCountry().equals(""))
		table = read("_" + l.getLanguage() + "_" + l.getCountry());
	    if (table == null)
		table = read("_" + l.getLanguage());
	}
	return EVAL_BODY_INCLUDE;
    }

    /**
     * The pairs of the file with suffix before its extension, else of that name made from the file
     * lower-cased as JspFile reads it, which Xltagext writes; null when neither exists
     */
    Hashtable read(String suffix) throws JspTagException {
	Hashtable t = read(new File(name(file, suffix)));
	return t != null ? t : read(new File(name(file.toLowerCase().trim(), suffix)));
    }

    static String name(String f, String suffix) {
	int p = f.lastIndexOf('.');
	// the extension is the part after the last dot of the file name, not of a folder
	if (p < f.lastIndexOf('/') || p < f.lastIndexOf(File.separatorChar))
	    p = -1;
	return p < 0 ? f + suffix : f.substring(0, p) + suffix + f.substring(p);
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
