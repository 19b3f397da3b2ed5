package obvetor.jsp.tagext;

import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Holds its body, SQL text, as the page attribute named by "id", for the "queryRef" of the
 * other SQL tags. The body is not written to the page.
 */
public class SqlQuery extends BodyTagSupport {

    public int doAfterBody() {
	pageContext.setAttribute(getId(), bodyContent.getString());
	return SKIP_BODY;
    }
}
