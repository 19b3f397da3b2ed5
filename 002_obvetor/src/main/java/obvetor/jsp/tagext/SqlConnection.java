package obvetor.jsp.tagext;

import javax.servlet.jsp.tagext.TagSupport;

/**
 * Names the data source (its JNDI name) of the SQL tags nested inside it that give no
 * "connection" of their own.
 */
public class SqlConnection extends TagSupport {
    protected String jndiName = null;

    public String getJndiName() {
	return jndiName;
    }

    public void setJndiName(String name) {
	jndiName = name;
    }

    public int doStartTag() {
	return EVAL_BODY_INCLUDE;
    }
}
