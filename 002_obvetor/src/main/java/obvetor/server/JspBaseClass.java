package obvetor.server;

import org.apache.jasper.runtime.HttpJspBase;

/**
 * The base class of every page the JSP engine generates (set for Jasper as its servlet base).
 * The SQL and mail tags do their work only on such pages.
 */
public abstract class JspBaseClass extends HttpJspBase {
}
