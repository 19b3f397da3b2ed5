package obvetor.ejbtools;

import obvetor.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * EJB compiler class for home interfaces
 */
public class HomeGenerator extends EjbGenerator
{

	/**
	 * Container for environment variable types
	 */
  protected Hashtable envTypes = null;

	/**
	 * Container for environment variable values
	 */
  protected Hashtable envValues = null;

	/**
	 * Container for EJB reference arrays
	 */
  protected Hashtable ejbRefs = null;

	/**
	 * Container for resource references
	 */
  protected Hashtable resRefs = null;

	/**
	 * Constructor method for <code>HomeGenerator</code> class
	 *
	 * @param c	class object associated with home interface
	 * @param outputDir	directory that the generated sources are written to
	 *
	 */
  public HomeGenerator(Class c, File outputDir)
  {
    super (c, outputDir);
  }

	/**
	 * Apply the validator for the home interface of session bean
	 *
	 * @param out	<code>PrintWriter</code> for generator output stream
	 *
	 * @return	<code>true</code> if validation successful, <code>false</code> otherwise
	 *
	 * @exception	IOException	any I/O exception
	 */
  public boolean validateInterface( PrintWriter out ) throws IOException
  {
    return true;
  }

	/**
	 * Nothing to do here...
	 *
	 * @exception IOException	any I/O exception
	 */
  public void generateInterface() throws IOException
  {
    // nothing
  }

	/**
	 * <code>envTypes</code>, <code>envValues</code>, <code>ejbRefs</code> and <code>resRefs</code>
	 * containers mutator method.
	 *
	 * @param envTypes_in	<code>Hashtable</code> containing environment variable types
	 * @param envValues_in	<code>Hashtable</code> containing environment variable values
	 * @param ejbRefs_in	<code>Hashtable</code> containing EJB references
	 * @param resRefs_in	<code>Hashtable</code> containing resource references
	 */
  public void setEnvVars( Hashtable envTypes_in, Hashtable envValues_in, Hashtable ejbRefs_in, Hashtable resRefs_in )
  {
    envTypes = envTypes_in;
    envValues = envValues_in;
    ejbRefs = ejbRefs_in;
    resRefs = resRefs_in;
  }

	/**
	 * Generates environment-variable initializer code for context
	 *
	 * @param out - <code>PrintWriter</code> for generator output stream
	 */
  protected void genEnv( PrintWriter out )
  {
    // Nothing is emitted unless both tables are set. Keys come from envValues, and each key's type
    // is looked up in envTypes. For example, key "max" with type java.lang.Integer and value "10"
    // emits _ds_env.put( "max", new java.lang.Integer( "10" )).
    if ( envValues == null || envTypes == null ) return;
    String key;
    Enumeration k = envValues.keys();
    while ( k.hasMoreElements() ) {
      key = (String)k.nextElement();
      // Each entry gets its own try, so a failing constructor is reported with that entry's key.
      out.println("\t\ttry {");
      out.print("\t\t\t_ds_env.put( \"");
      out.print(Utils.quoteString(key));
      out.print("\", new ");
      out.print(envTypes.get(key));
      out.print("( \"");
      out.print(Utils.quoteString((String)envValues.get(key)));
      out.println("\" ));");
      out.println("\t\t} catch (Exception ex) {");
      out.println("\t\t\tex.printStackTrace();");
      out.println( "\t\t\tthrow new java.rmi.RemoteException( "+
                   "\"Error initializing \\\""+Utils.quoteString(key)+"\\\": \" + ex.toString());");
      out.println("\t\t}");
    }
  }

	/**
	 * Generates initializers for the required EJB and resource reference arrays
	 *
	 * @param out - <code>PrintWriter</code> for generator output stream
	 */
  public void genRequiredRefs( PrintWriter out )
  {
    // A null or empty table emits no assignment at all. Each ejbRefs value must hold at least 3
    // strings, and each resRefs value at least 2.
    if ( ejbRefs != null && ! ejbRefs.isEmpty() ) {
      out.println("\t\trequiredEjbRefs = new String[][] {");
      String key;
      String[] ref;
      boolean first = true;
      Enumeration k = ejbRefs.keys();
      // Hashtable enumeration order is unspecified, so row order in the generated array can differ
      // between runs.
      while ( k.hasMoreElements() ) {
        key = (String)k.nextElement();
        ref = (String[])ejbRefs.get(key);
        // The first flag puts commas only between rows, never after the last one.
        if ( first ) first = false;
        else out.println(",");
        out.print( "\t\t\t{ \"" );
        out.print( Utils.quoteString( key ) );
        out.print( "\", \"" );
        out.print( Utils.quoteString( ref[0] ) );
        out.print( "\", \"" );
        out.print( Utils.quoteString( ref[1] ) );
        out.print( "\", \"" );
        out.print( Utils.quoteString( ref[2] ) );
        out.print( "\" }" );
      }
      out.println();
      out.println("\t\t};");
    }
    if ( resRefs != null && ! resRefs.isEmpty() ) {
      out.println("\t\trequiredResRefs = new String[][] {");
      String key;
      String[] ref;
      boolean first = true;
      Enumeration k = resRefs.keys();
      while ( k.hasMoreElements() ) {
        key = (String)k.nextElement();
        ref = (String[])resRefs.get(key);
        if ( first ) first = false;
        else out.println(",");
        out.print( "\t\t\t{ \"" );
        out.print( Utils.quoteString( key ) );
        out.print( "\", \"" );
        out.print( Utils.quoteString( ref[0] ) );
        out.print( "\", \"" );
        out.print( Utils.quoteString( ref[1] ) );
        out.print( "\" }" );
      }
      out.println();
      out.println("\t\t};");
    }
  }

	/**
	 * Generates static methods for the context
	 *
	 * @param out - <code>PrintWriter</code> for generator output stream
	 */
  public void genStatics( PrintWriter out )
  {
    // The emitted getInstance creates the home instance on first call and returns the same one
    // after that.
    out.println("\tpublic static "+getImplName()+" getInstance() throws java.rmi.RemoteException");
    out.println("\t{");
    out.print("\t\tif ( homeInstance == null ) homeInstance = new ");
    out.print(getImplName());
    out.println("();");
    out.println("\t\treturn homeInstance;");
    out.println("\t}");
    out.println();
    out.println("\tpublic static String getHomeClassName()");
    out.println("\t{");
    out.print("\t\treturn \"");
    out.print(className);
    out.println("\";");
    out.println("\t}");
    out.println();
  }

	/**
	 * <code>HomeGenerator</code> class name accessor method
	 *
	 * @return EJB home class name
	 */
  String getInterface()
  {
    return className;
  }
}
