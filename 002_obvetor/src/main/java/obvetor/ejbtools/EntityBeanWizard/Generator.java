/*
 * Turns the columns of a TableFrame into the source files and descriptors of an entity bean with
 * container-managed persistence, writing each file under a given folder and returning them in the
 * order written. generate drives the whole run: it splits the columns into all columns and key
 * columns, then calls head, accessors and parameters to build each class body. Each output file
 * goes through open, which creates the folders, records the file and writes the package line for
 * sources. The key column checkboxes must be set before generate is called, since they decide the
 * key class and which setters exist.
 */
package obvetor.ejbtools.EntityBeanWizard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Writes an EJB 1.1 entity bean with container-managed persistence for the table that the wizard
 * walked: the bean class, whose public fields are the persistent fields, one per column, its
 * remote and home interfaces, a primary key class when the key has several columns, the
 * META-INF/ejb-jar.xml that describes it and the ejb.ini lines that name its table.
 */
public class Generator
{
    /**
     * Read only in generate, which takes its columns array and nColumns and ignores any slots past
     * nColumns.
     */
    TableFrame tableFrame;

    public Generator( TableFrame tableFrame )
    {
        this.tableFrame = tableFrame;
    }

    /**
     * Writes the bean named bean, in package pkg ("" for none), for table into folder dir, the
     * sources under the package's folders; returns the files written.
     */
    public Vector generate( String table, String bean, String pkg, File dir ) throws IOException
    {
        // cols keeps the table's column order, so fields, accessors and cmp-field entries come out
        // in that order; keys keeps the checked key columns in the same order.
        Vector cols = new Vector();
        Vector keys = new Vector();
        for ( int i = 0; i < tableFrame.nColumns; i++ )
        {
            cols.addElement( tableFrame.columns[ i ] );
            if ( tableFrame.columns[ i ].isPrimaryKey() )
                keys.addElement( tableFrame.columns[ i ] );
        }
        // Qualifies the class names written into ejb-jar.xml, e.g. pkg "shop.db" and bean "Order"
        // give "shop.db.OrderHome".
        String prefix = pkg.equals( "" ) ? "" : pkg + ".";
        boolean compound = keys.size() > 1;
        // A single key uses objectType, the wrapper even for a non-null primitive column, so an
        // int key gives "Integer". With no key column checked, elementAt(0) throws
        // ArrayIndexOutOfBoundsException before any file is written.
        String keyClass = compound ? bean + "PK" : ((TableColumn)keys.elementAt( 0 )).objectType;
        // Used by ejbCreate, ejbPostCreate, create and the key constructor, e.g. keys id and code
        // give "int id, String code"; the types are javaType, so a non-null int key stays
        // primitive here.
        String keyParams = parameters( keys );
        // Package "shop.db" puts the sources in dir/shop/db; open creates those folders.
        File srcDir = pkg.equals( "" ) ? dir : new File( dir, pkg.replace( '.', File.separatorChar ) );
        Vector files = new Vector();

        PrintWriter pw = open( files, new File( srcDir, bean + "Bean.java" ), pkg );
        pw.println( "import java.rmi.RemoteException;" );
        pw.println( "import javax.ejb.*;" );
        pw.println();
        head( pw, "Entity bean for table " + table + ", whose public fields the container persists",
              "public class " + bean + "Bean implements EntityBean", cols );
        pw.println( "    public " + keyClass + " ejbCreate( " + keyParams + " ) throws CreateException, RemoteException" );
        pw.println( "    {" );
        for ( int i = 0; i < keys.size(); i++ )
        {
            TableColumn c = (TableColumn)keys.elementAt( i );
            // Only the key fields are set at creation; the other persistent fields keep their Java
            // defaults until a setter is called.
            pw.println( "        this." + c.fieldName + " = " + c.fieldName + ";" );
        }
        pw.println( "        return null;" );
        pw.println( "    }" );
        pw.println();
        pw.println( "    public void ejbPostCreate( " + keyParams + " ) throws CreateException, RemoteException {}" );
        pw.println();
        // '#' is replaced by the field name, so field "price" yields "getPrice() ... { return
        // price; }" and "setPrice( ... price ) ... { this.price = price; }".
        accessors( pw, cols, "public ", " throws RemoteException { return #; }",
                   " throws RemoteException { this.# = #; }" );
        pw.println();
        pw.println( "    public void setEntityContext( EntityContext context ) {}" );
        pw.println( "    public void unsetEntityContext() {}" );
        pw.println( "    public void ejbActivate() {}" );
        pw.println( "    public void ejbPassivate() {}" );
        pw.println( "    public void ejbLoad() {}" );
        pw.println( "    public void ejbStore() {}" );
        pw.println( "    public void ejbRemove() {}" );
        pw.println( "}" );
        pw.close();

        pw = open( files, new File( srcDir, bean + ".java" ), pkg );
        pw.println( "import java.rmi.RemoteException;" );
        pw.println( "import javax.ejb.EJBObject;" );
        pw.println();
        head( pw, "Remote interface of the entity bean for table " + table,
              "public interface " + bean + " extends EJBObject", null );
        // Empty modifiers and tails ending in ';' turn the same getters and setters into interface
        // declarations, so the remote interface always matches the bean's accessors.
        accessors( pw, cols, "", " throws RemoteException;", " throws RemoteException;" );
        pw.println( "}" );
        pw.close();

        pw = open( files, new File( srcDir, bean + "Home.java" ), pkg );
        pw.println( "import java.rmi.RemoteException;" );
        pw.println( "import javax.ejb.*;" );
        pw.println();
        head( pw, "Home interface of the entity bean for table " + table,
              "public interface " + bean + "Home extends EJBHome", null );
        pw.println( "    " + bean + " create( " + keyParams + " ) throws CreateException, RemoteException;" );
        // With a single key the finder takes the wrapper type even when create takes the
        // primitive, e.g. create( int id ) against findByPrimaryKey( Integer key ).
        pw.println( "    " + bean + " findByPrimaryKey( " + keyClass + " key ) throws FinderException, RemoteException;" );
        pw.println( "}" );
        pw.close();

        if ( compound )
        {
            pw = open( files, new File( srcDir, keyClass + ".java" ), pkg );
            head( pw, "Primary key of the entity bean for table " + table,
                  "public class " + keyClass + " implements java.io.Serializable", keys );
            pw.println( "    public " + keyClass + "() {}" );
            pw.println();
            pw.println( "    public " + keyClass + "( " + keyParams + " )" );
            pw.println( "    {" );
            // For keys a and b in OrderPK, equal becomes " && java.util.Objects.equals( this.a,
            // ((OrderPK)obj).a ) && ..." and hash " this.a, this.b". The instanceof test comes
            // first, so the casts run only on an OrderPK.
            String equal = "";
            String hash = "";
            for ( int i = 0; i < keys.size(); i++ )
            {
                String f = ((TableColumn)keys.elementAt( i )).fieldName;
                pw.println( "        this." + f + " = " + f + ";" );
                equal += " && java.util.Objects.equals( this." + f + ", ((" + keyClass + ")obj)." + f + " )";
                hash += (i == 0 ? " " : ", ") + "this." + f;
            }
            pw.println( "    }" );
            pw.println();
            pw.println( "    public boolean equals( Object obj )" );
            pw.println( "    {" );
            pw.println( "        return obj instanceof " + keyClass + equal + ";" );
            pw.println( "    }" );
            pw.println();
            pw.println( "    public int hashCode()" );
            pw.println( "    {" );
            pw.println( "        return java.util.Objects.hash(" + hash + " );" );
            pw.println( "    }" );
            pw.println( "}" );
            pw.close();
        }

        // A null pkg keeps the package line out of the descriptor; open also creates the META-INF
        // folder.
        pw = open( files, new File( dir, "META-INF" + File.separator + "ejb-jar.xml" ), null );
        pw.println( "<?xml version=\"1.0\"?>" );
        pw.println( "<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 1.1//EN\" \"http://java.sun.com/j2ee/dtds/ejb-jar_1_1.dtd\">" );
        pw.println( "<ejb-jar>" );
        pw.println( "  <enterprise-beans>" );
        pw.println( "    <entity>" );
        pw.println( "      <description>Table " + table + "</description>" );
        pw.println( "      <ejb-name>" + bean + "</ejb-name>" );
        pw.println( "      <home>" + prefix + bean + "Home</home>" );
        pw.println( "      <remote>" + prefix + bean + "</remote>" );
        pw.println( "      <ejb-class>" + prefix + bean + "Bean</ejb-class>" );
        pw.println( "      <persistence-type>Container</persistence-type>" );
        // A compound key is qualified with the bean's package. A single key named without a dot is
        // a java.lang wrapper or String, so "Integer" becomes "java.lang.Integer", while
        // "java.math.BigDecimal" stays as it is.
        pw.println( "      <prim-key-class>" + (compound ? prefix + keyClass
                    : keyClass.indexOf( '.' ) < 0 ? "java.lang." + keyClass : keyClass) + "</prim-key-class>" );
        pw.println( "      <reentrant>False</reentrant>" );
        for ( int i = 0; i < cols.size(); i++ )
            pw.println( "      <cmp-field><field-name>" + ((TableColumn)cols.elementAt( i )).fieldName + "</field-name></cmp-field>" );
        // Only a single-column key names its field; a compound key is described by the key class
        // alone.
        if ( !compound )
            pw.println( "      <primkey-field>" + ((TableColumn)keys.elementAt( 0 )).fieldName + "</primkey-field>" );
        pw.println( "    </entity>" );
        pw.println( "  </enterprise-beans>" );
        pw.println( "</ejb-jar>" );
        pw.close();

        // A field whose name differs from its column's is mapped to the column
        pw = open( files, new File( dir, bean + ".ini" ), null );
        pw.println( "# ejb.ini lines of the entity bean " + bean );
        pw.println( "ejb." + bean + ".table: " + table );
        for ( int i = 0; i < cols.size(); i++ )
        {
            TableColumn c = (TableColumn)cols.elementAt( i );
            if ( !c.fieldName.equals( c.columnName ) )
                pw.println( "ejb." + bean + ".field." + c.fieldName + ": " + c.columnName );
        }
        pw.close();
        return files;
    }

    /**
     * Writes the class comment, the declaration and, where fields is given, a public field for
     * each of those columns.
     */
    static void head( PrintWriter pw, String comment, String declaration, Vector fields )
    {
        pw.println( "/**" );
        pw.println( " * " + comment );
        pw.println( " */" );
        pw.println( declaration );
        pw.println( "{" );
        // Interfaces pass null and get only the opening brace; the caller writes the members and
        // the closing brace.
        if ( fields == null )
            return;
        for ( int i = 0; i < fields.size(); i++ )
        {
            TableColumn c = (TableColumn)fields.elementAt( i );
            pw.println( "    public " + c.javaType + " " + c.fieldName + ";" );
        }
        pw.println();
    }

    /** "type name, type name" of the columns */
    static String parameters( Vector cols )
    {
        // An empty vector gives "", which yields a no-argument parameter list.
        String s = "";
        for ( int i = 0; i < cols.size(); i++ )
        {
            TableColumn c = (TableColumn)cols.elementAt( i );
            s += (i == 0 ? "" : ", ") + c.javaType + " " + c.fieldName;
        }
        return s;
    }

    /**
     * Writes a getter for each column and a setter for each one outside the key, each declared
     * with modifiers and followed by getTail or setTail, in which '#' stands for the field.
     */
    static void accessors( PrintWriter pw, Vector cols, String modifiers, String getTail, String setTail )
    {
        for ( int i = 0; i < cols.size(); i++ )
        {
            TableColumn c = (TableColumn)cols.elementAt( i );
            String f = c.fieldName;
            // Only the first character is upper-cased, so "_id" gives get_id and "orderDate" gives
            // getOrderDate.
            String name = Character.toUpperCase( f.charAt( 0 ) ) + f.substring( 1 );
            pw.println( "    " + modifiers + c.javaType + " get" + name + "()" + getTail.replace( "#", f ) );
            // Key columns get a getter only, both in the bean and in the remote interface.
            if ( !c.isPrimaryKey() )
                pw.println( "    " + modifiers + "void set" + name + "( " + c.javaType + " " + f + " )"
                            + setTail.replace( "#", f ) );
        }
    }

    /** Opens file for writing, adds it to files and, for a source, writes its package line */
    static PrintWriter open( Vector files, File file, String pkg ) throws IOException
    {
        // mkdirs creates missing package or META-INF folders. An existing file is overwritten, and
        // a failure to open it throws IOException before the file is added to files.
        file.getParentFile().mkdirs();
        PrintWriter pw = new PrintWriter( new FileOutputStream( file ) );
        files.addElement( file );
        if ( pkg != null && !pkg.equals( "" ) )
        {
            pw.println( "package " + pkg + ";" );
            pw.println();
        }
        return pw;
    }
}
