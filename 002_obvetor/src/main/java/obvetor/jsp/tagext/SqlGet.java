package obvetor.jsp.tagext;

import obvetor.server.JspBaseClass;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;
import javax.sql.DataSource;

/**
 * Runs a SQL query and writes the first column of the first row
 * to the page. The connection may be given directly or taken from
 * an enclosing {@code SqlConnection} tag.
 */
public class SqlGet extends TagSupport {

    // Tag attributes
    protected String connection= null;
    protected String queryRef = null;
    protected String query = null;
   
    // Internal to the class
    protected Connection con = null;
    protected Statement stmt = null;
    protected ResultSet result = null;
    /**
     * Created on first use and shared by every instance of this tag.
     */
    static Context ctx = null;

    public String getConnection() {
	return connection;
    }

    public void setConnection(String name) {
	connection = name;
    }

    public String getQueryRef() {
	return queryRef;
    }

    public void setQueryRef(String pointer) {
	queryRef = pointer;
    }

    public String getQuery() {
	return query;
    }

    /*
     * Clean up/release all resources - safe to call multiple times
     * or when they are already released.
     */
    void cleanup() {
	if (result != null) {
	    try {
		result.close();
	    } catch (Exception e) {
	    }
	}
	if (stmt != null) {
	    try {
		stmt.close();
	    } catch (Exception e) {
	    }
	}
	if (con != null) {
	    try {
		con.close();
	    } catch (Exception e) {
	    }
	}
	stmt = null;
	result = null;
	con = null;
    }

    public void setQuery(String arg) {
	query = arg;
    }

   /*
     * Skip the body if we are outside a JspBaseClass.
     */
    public int doStartTag() throws JspTagException {
	// Must be nested within a JspBaseClass
	if (!(pageContext.getPage() instanceof JspBaseClass)) {
	    return SKIP_BODY;
	}

	String jndi = connection;
	String sql = query;

	// If connection or query weren't explicitly set, look
	// to see if they exist as attributes on itself or higher.
	if (jndi == null) {
	    // The explicit "connection" attribute wins; the enclosing SqlConnection is only a
	    // fallback.
	    SqlConnection parent = (SqlConnection)
		    TagSupport.findAncestorWithClass(this, SqlConnection.class);
	    if (parent != null) {
		jndi = parent.getJndiName();
	    } else {
		throw new JspTagException("SqlGet must specify a JNDI connection name via \"connection\" attribute or by nesting inside a SqlConnection tag");
	    }
	}

	if (sql == null) {
	    if (queryRef != null) {
		// The referenced page attribute must hold non-empty SQL text.
		sql = (String)pageContext.getAttribute(queryRef);
		if (sql == null || sql.equals(""))
		    throw new JspTagException("SqlGet: No query");
	    } else {
		throw new JspTagException("SqlGet must specify a query, directly via \"query\" or via a \"queryRef\" reference to a SqlQuery tag");
	    }
	}

	// Prefix the JNDI name with "java:comp/env/jdbc/" unless
	// it is already present.
	if (!jndi.startsWith("java:comp/env/jdbc/")) {
	    // For example "mydb" becomes "java:comp/env/jdbc/mydb".
	    jndi = "java:comp/env/jdbc/" + jndi;
	}

	// Locate the connection and get the connection
	try {
	    if (ctx == null)
		ctx = new InitialContext();
	    DataSource source = (DataSource) ctx.lookup(jndi);

	    // A null lookup result makes this call throw, which the catch below reports as a
	    // connection error.
	    con = source.getConnection();
	} catch (Exception e) {
	    throw new JspTagException("Error getting connection \"" +
				      jndi + "\": " + e.toString());
	}

	// Attempt to execute the query
	try {
	  stmt = con.createStatement();
          result = stmt.executeQuery(sql);

	  // See if we have any records - if not, stop!
	  if (!result.next()) {
	    // An empty result writes nothing and skips the body; resources are closed here because
	    // doEndTag does no cleanup in this tag.
	    cleanup();
	    return SKIP_BODY;
	  }
          // Only column 1 of the first row is written; any further rows and columns are ignored.
          String value = result.getString(1);
          if (value != null)
            pageContext.getOut().write(value);
	  cleanup();

	  // The body is included after the value, with the connection already closed.
	  return EVAL_BODY_INCLUDE;
	} catch (SQLException e) {
	    cleanup();
	    throw new JspTagException("Error executing \"" + sql +
				      "\": " + e.toString());
	} catch (IOException e) {
	    // Output failures release resources just as SQL failures do.
	    cleanup();
	    throw new JspTagException("I/O Error: " + e.toString()) ;
	}
    }

    public int doEndTag() throws JspTagException {
	return EVAL_PAGE;
    }
}
