package obvetor.jsp.tagext;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Translate a token using a TranslationFile tag which is
 * expected to be an ancestor.
 */
public class Translate extends BodyTagSupport {
    protected String ref = "";

    public String getRef() {
	return ref;
    }

   public void setRef(String name) {
	ref = name;
    }

    /*
     * Find an appropriate TranslationFile and output the translated
     * value; without a translation the body is evaluated instead.
     */
    public int doStartTag() throws JspTagException {
	String resultStr = null;

	// Locate an enclosing TranslationFile
	TranslationFile parent = (TranslationFile)
		TagSupport.findAncestorWithClass(this, TranslationFile.class);
	// Without an enclosing TranslationFile the tag fails rather than falling back to its body.
	if (parent == null) {
	    throw new JspTagException("The \"xlt\" tag must be nested within a \"xltFile\" tag.");
	}

	// Translate the token
	resultStr = parent.map(ref);
	// A null from map() means no translation, so the body is evaluated as fallback text.
	if (resultStr == null)
	    return EVAL_BODY_TAG;

	try {
	    pageContext.getOut().print(resultStr);
	} catch (IOException ioe) {
	    throw new JspTagException("I/O Error: " + ioe.toString());
	}

	// When a translation was printed the body is skipped, so the fallback never appears alongside
	// it.
	return SKIP_BODY;
    }

    /**
     * Output the results of any body content
     */
    public int doAfterBody() throws JspTagException {
	try {
	    bodyContent.writeOut(getPreviousOut());
	} catch (IOException e) {
	    throw new JspTagException("I/O Error: " + e.toString()) ;
	}

	// Clear it out for the next iteration, if any
	bodyContent.clearBody();

	// The body is emitted once; SKIP_BODY ends the loop after the first pass.
	return SKIP_BODY;
    }

    public int doEndTag() throws JspTagException {
        return EVAL_PAGE;
    }
}
