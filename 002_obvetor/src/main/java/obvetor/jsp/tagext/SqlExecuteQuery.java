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
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TagSupport;
import javax.sql.DataSource;

/**
 * Executes a SQL query and evaluates the body once per result row.
 * The connection may be given directly or taken from an enclosing
 * {@code SqlConnection} tag.
 */
public class SqlExecuteQuery extends BodyTagSupport {

    // Tag attributes
    protected String connection= null;
    protected String queryRef = null;
    protected String query = null;
    protected String resultSet = null;
   
    // Internal to the class
    protected Connection con = null;
    protected Statement stmt = null;
    protected ResultSet result = null;
    /**
     * The naming context is static, so the first instance to run creates it and every later
     * instance of this tag reuses it.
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

    public void setQuery(String arg) {
	query = arg;
    }

   public String getResultSet() {
	return resultSet;
    }

    public void setResultSet(String name) {
	resultSet = name;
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

    /*
     * Skip the body if we are outside a JspBaseClass.
     */
    public int doStartTag() throws JspTagException {
	// Must be nested within a JspBaseClass
	if (!(pageContext.getPage() instanceof JspBaseClass)) {
	    // Outside a JspBaseClass page nothing is checked and no connection is opened.
	    return SKIP_BODY;
	}

	String jndi = connection;
	String sql = query;

	// If connection or query weren't explicitly set, look
	// to see if they exist as attributes on itself or higher.
	if (jndi == null) {
	    // An explicit "connection" attribute wins; the nearest enclosing SqlConnection tag is
	    // consulted only when it is absent.
	    SqlConnection parent = (SqlConnection)
		    TagSupport.findAncestorWithClass(this, SqlConnection.class);
	    if (parent != null) {
		jndi = parent.getJndiName();
	    } else {
		throw new JspTagException("SqlExecuteQuery must specify a JNDI connection name via \"connection\" attribute or by nesting inside a SqlConnection tag");
	    }
	}

	if (sql == null) {
	    if (queryRef != null) {
		// queryRef names a page-scope attribute holding the SQL text; an explicit "query"
		// attribute takes precedence, and an empty string is rejected like a missing one.
		sql = (String)pageContext.getAttribute(queryRef);
		if (sql == null || sql.equals(""))
		    throw new JspTagException("SqlExecuteQuery: No query");
	    } else {
		throw new JspTagException("SqlExecuteQuery must specify a query, directly via \"query\" or via a \"queryRef\" reference to a SqlQuery tag");
	    }
	}

	// Prefix the JNDI name with "java:comp/env/jdbc/" unless
	// it is already present.
	if (!jndi.startsWith("java:comp/env/jdbc/")) {
	    // For example "mydb" becomes "java:comp/env/jdbc/mydb", while "java:comp/env/jdbc/mydb" is
	    // left unchanged.
	    jndi = "java:comp/env/jdbc/" + jndi;
	}

	// Locate the connection and get the connection
	try {
	    if (ctx == null)
		ctx = new InitialContext();
	    DataSource source = (DataSource) ctx.lookup(jndi);
	    if (source == null)
		throw new JspTagException("Datasource \"" + jndi + "\" not found");

	    con = source.getConnection();
	} catch (Exception e) {
	    // Any lookup or connection failure, including the not-found exception above, is reported
	    // here with the full JNDI name.
	    throw new JspTagException("Error getting connection \"" +
				      jndi + "\": " + e.toString());
	}

	// Attempt to execute the query
	try {
	  stmt = con.createStatement();
          result = stmt.executeQuery(sql);

	  // See if we have any records - if not, stop!
	  if (!result.next())
	    return SKIP_BODY;
	  // Expose the result set as a page attribute.
	  pageContext.setAttribute(resultSet, result);
	  // The cursor is already on the first row when the body first runs, so the body reads the
	  // current row before doAfterBody advances it.
	  return EVAL_BODY_TAG;
	} catch (SQLException e) {
	    // An exception from doStartTag means doEndTag will not run, so resources are released
	    // before rethrowing.
	    cleanup();
	    throw new JspTagException("Error executing \"" + sql +
				      "\": " + e.toString());
	}
    }

    /**
     * Output the results of any body content and then loop to
     * next instance of body if any more records exist.
     */
    public int doAfterBody() throws JspTagException {
	try {
	    // Body output is buffered per row; it must reach the enclosing writer before clearBody, or
	    // that row's output is lost.
	    bodyContent.writeOut(getPreviousOut());
	} catch (IOException e) {
	    cleanup();
	    throw new JspTagException("I/O Error: " + e.toString()) ;
	}

	// Clear it out for the next iteration, if any
	bodyContent.clearBody();

	// See if we have any more records to process
	try {
	    // Each further row runs the body again; the result set stays open until doEndTag or an
	    // error.
	    if (!result.next())
	        return SKIP_BODY;
	} catch (SQLException e) {
	    cleanup();
	    throw new JspTagException("SQL Error: " + e.toString()) ;
	}

	return EVAL_BODY_TAG;
    }

    public int doEndTag() {
	// Don't forget to clean up after yourself!
	cleanup();

	// Reached after the body loop and also when the query returned no rows, so the connection is
	// closed on both paths.
	return EVAL_PAGE;
    }
}
