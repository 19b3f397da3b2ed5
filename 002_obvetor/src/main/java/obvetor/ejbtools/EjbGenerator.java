/*
 * Generates Java source for EJB wrapper classes by reflecting over a bean's interface class, and
 * reports validation errors and the file paths of the generated and compiled classes. The
 * constructor splits the class name into a simple name, a package and a slash path, and every path
 * and name getter builds on those. The validate methods route each failure through
 * validationError, which clears the shared valid flag and writes to err. The startBeanWrapper and
 * startHomeWrapper methods open the output file through getOutputStream, write delegating methods
 * with genParams and genExceptions, and return the writer with the class body still open.
 */
package obvetor.ejbtools;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

public class EjbGenerator {

  /**
   * Builds source-style names for arrays by recursion on the component type, because Class.getName
   * gives the internal form for arrays; for example int[][] becomes "int" + "[]" + "[]" =
   * "int[][]".
   */
  static public String usableClassName(java.lang.Class c) {
    if (c.isArray())
      return usableClassName(c.getComponentType()) + "[]";
    else
      return c.getName();
  }

  /**
   * Filled lazily by getImplName; startBeanWrapper and startHomeWrapper read the field directly
   * only after calling the getter.
   */
  String implName = null;
  /**
   * The name last passed to getOutputStream; getBaseImplClassName and getBaseWrapperClassName
   * return it for classes without a package.
   */
  String baseName = null;
  String wrapperName = null;
  protected File output = null;
  protected File tmpDir;

  /**
   * Never set back to true, so one error leaves the generator invalid for good.
   */
  protected boolean valid = true;              // Set false when a validation error is reported
  protected java.io.PrintWriter err = null;    // Stream to receive error messages
  /**
   * Makes sure the class header line is printed only before the first reported error.
   */
  boolean firsterror = true;
  /**
   * An empty parameter list, so getMethod looks up only the no-argument overload.
   */
  protected Class[] emptyArgs = new Class[0];

  protected Class classObj;

  protected String className;
  protected String lastPart;
  protected String packageName;
  protected String qPath;
  /**
   * From getMethods, so this holds only public methods, inherited ones included, in no guaranteed
   * order.
   */
  protected java.lang.reflect.Method[] classMethods;

  String ejbName;

  public EjbGenerator(Class classObj, File tmpDir)
  {
    this.tmpDir = tmpDir;
    this.classObj = classObj;

    className = usableClassName(classObj);

    classMethods = this.classObj.getMethods();

    packageName = null;
    // For "a.b.Foo", dot is 3, lastPart becomes "Foo" and packageName becomes "a.b"; with no dot
    // the package stays null.
    int dot = className.lastIndexOf('.');
    if ( dot == -1 )
      lastPart = className;
    else {
      lastPart = className.substring(dot+1);
      packageName = className.substring( 0, dot );
    }

    // Turns the package into a directory prefix with a trailing slash, so "a.b" gives "a/b/" and
    // the default package gives "", letting the path getters just concatenate.
    StringBuffer sb = new StringBuffer( (packageName == null) ? "" : packageName );
    for ( int i = 0; i < sb.length(); i++ ) {
      if ( sb.charAt(i) == '.' ) sb.setCharAt(i,'/');
    }
    if ( sb.length() > 0 ) sb.append('/');
    qPath = sb.toString();
  }

  String getImplName()
  {
    // Computed once from lastPart, so "a.b.Foo" gives "FooImpl".
    if ( implName == null )
      implName = lastPart+"Impl";
    return implName;
  }

  String getWrapperName()
  {
    // Computed once from lastPart, so "a.b.Foo" gives "FooCtx".
    if ( wrapperName == null )
      wrapperName = lastPart+"Ctx";
    return wrapperName;
  }

  String getClassName()
  {
    return className;
  }

  public void setEjbName( String ejbName )
  { this.ejbName = ejbName;
  }

  public void generateInterface()
    throws java.io.IOException
  {
    // replace in subclasses
  }

  public void generateWrapper()
    throws java.io.IOException
  {
    // replace in subclasses
  }

  public boolean validateInterface( java.io.PrintWriter err )
    throws java.io.IOException
  {
    // The base class accepts every interface; subclasses that need checks override this.
    return true;
  }

  protected boolean validateRequired( java.io.PrintWriter err, String reqName )
    throws java.io.IOException
  {
    // Any lookup failure, whether a missing method or a reflection error, counts as a missing
    // no-argument method.
    try {
      classObj.getMethod( reqName, emptyArgs );
    }
    catch ( Exception e ) {
      // The message goes to the err field, not to the err parameter, through validationError.
      validationError( "Class must provide a method named \""+reqName+"\"" );
      return false;
    }
    return true;
  }

  protected void validationError( String msg )
    throws java.io.IOException
  {
    // Cleared even when err is null, so an error is still recorded when no stream is set.
    valid = false;
    if ( err != null ) {
      if ( firsterror ) {
        firsterror = false;
        err.println( className+" Validation Error: " );
      }
      err.print("  ");
      err.println( msg );
    }
  }

  protected boolean validateExceptions( String method, Class[] exc, Class reqExc )
    throws java.io.IOException
  {
    for (int i = 0; i < exc.length; i++) {
      // Compares by identity, so a subclass of the required exception does not satisfy the check.
      if ( exc[i] == reqExc ) return true;
    }
    validationError( "Method \""+method+"\" must throw the exception \""+usableClassName(reqExc)+"\"" );
    return false;
  }

  protected boolean validateExceptions( String method, Class[] exc, Class reqExc1, Class reqExc2 )
    throws java.io.IOException
  {
    boolean ret = true;
    // Both checks always run, with no short-circuit, so a method missing both exceptions reports
    // two errors.
    if ( !validateExceptions( method, exc, reqExc1 ) ) ret = false;
    if ( !validateExceptions( method, exc, reqExc2 ) ) ret = false;
    return ret;
  }

  protected java.lang.reflect.Method findMatchingMethod( EjbGenerator other, java.lang.reflect.Method method, String name, String msg )
    throws java.io.IOException
  {
    // The other generator's class must declare a public method with this name and exactly these
    // parameter types.
    Class[] args = method.getParameterTypes();
    try {
      return (other.classObj.getMethod( name, args ) );
    }
    catch ( Exception e ) {
      // The suffix appended below ends with a closing quote, so msg is expected to open one; for
      // (int, String[]) the text ends with (int,java.lang.String[])".
      StringBuffer sb = new StringBuffer( msg );
      sb.append( '(' );
      for ( int i = 0; i < args.length; i++ ) {
        sb.append( usableClassName( args[i] ) );
        if ( i < args.length - 1 ) sb.append( ',' );
      }
      sb.append(")\"");
      validationError( sb.toString() );
      return null;
    }
  }

  protected String getQualifiedPath()
  { return qPath;
  }

  protected java.io.PrintWriter getOutputStream( String name )
    throws java.io.IOException
  {
    // Overwrites the previous name, so getBaseImplClassName and getBaseWrapperClassName see only
    // the most recent file.
    baseName = name;
    // FileWriter truncates any existing file; the caller owns the returned writer and must close
    // it so the buffer is flushed.
    output = new File( tmpDir, name+".java" );
    return new java.io.PrintWriter( new java.io.BufferedWriter( new java.io.FileWriter(output) ) );
  }

  protected void genParams( java.io.PrintWriter out, Class[] params, String pfx, String paramBase, boolean withTypes )
  {
    // Numbering starts at zero, so parameters become _ds_arg0, _ds_arg1 and so on.
    genParams( out, params, pfx, paramBase, withTypes, 0 );
  }

  protected void genParams( java.io.PrintWriter out, Class[] params, String pfx, String paramBase, boolean withTypes, int offs )
  {
    // With no parameters nothing is printed, so the call stays on one line as "()"; otherwise each
    // argument gets its own line and the prefix is printed again before the caller's closing
    // parenthesis.
    if ( params.length > 0 ) out.println();
    for ( int i = 0; i < params.length; i++ ) {
      out.print( pfx );
      if ( withTypes ) { out.print(usableClassName(params[i])); out.print(" "); }
      out.print( paramBase );
      // offs shifts the numbers, so offs 2 with two parameters gives _ds_arg2 and _ds_arg3.
      out.print( offs+i );
      if ( i < params.length - 1 ) out.print(",");
      out.println();
    }
    if ( params.length > 0 ) out.print( pfx );
  }

  protected void genExceptions( java.io.PrintWriter out, Class[] exceptions )
  {
    for ( int i = 0; i < exceptions.length; i++ ) {
      // getName is used here, not usableClassName, since exception types are never arrays.
      out.print( exceptions[i].getName() );
      if ( i < exceptions.length - 1 ) out.print(", ");
    }
  }

  public String getImplFilePath()
  {
    // An absolute path into tmpDir, matching the file that getOutputStream creates for the impl
    // name.
    return new File( tmpDir, getImplName()+".java" ).getAbsolutePath();
  }

  public String getWrapperFilePath()
  {
    return new File( tmpDir, getWrapperName()+".java" ).getAbsolutePath();
  }

  public String getRelativeImplClassFilePath()
  {
    // A path relative to the package root, for example "a/b/FooImpl.class".
    return qPath+getImplName()+".class";
  }

  public String getRelativeWrapperClassFilePath()
  {
    return qPath+getWrapperName()+".class";
  }

  public String getRelativeImplSkelFilePath()
  {
    // IIOP output uses the tie naming "a/b/_FooImpl_Tie.class"; otherwise it is the RMI skeleton
    // "a/b/FooImpl_Skel.class".
    if ( EjbCompiler.useIiop )
      return qPath+"_"+getImplName()+"_Tie.class";
    else
      return qPath+getImplName()+"_Skel.class";
  }

  public String getRelativeWrapperSkelFilePath()
  {
    return qPath+getWrapperName()+"_Skel.class";
  }

  public String getRelativeWrapperTieFilePath()
  {
    return qPath+"_"+getWrapperName()+"_Tie.class";
  }

  public String getIiopStubFilePath()
  {
    String s = getInterface();
    // The base getInterface returns null, so the base class has no stub path.
    if ( s == null ) return null;
    int dot = s.lastIndexOf('.');
    // Keeps only the simple name, so "x.y.Bar" gives "a/b/_Bar_Stub.class"; a leading dot at index
    // 0 is not stripped.
    if ( dot > 0 ) s = s.substring(dot+1);
    return qPath+"_"+s+"_Stub.class";
  }

  String getInterface() { return null; }

  public String getRelativeImplStubFilePath()
  {
    return qPath+getImplName()+"_Stub.class";
  }

  public String getRelativeWrapperStubFilePath()
  {
    return qPath+getWrapperName()+"_Stub.class";
  }

  public String getBaseImplClassName()
  {
    // Without a package this returns baseName, which depends on which file getOutputStream opened
    // last, not on the impl name.
    if ( packageName == null )
      return baseName;
    else
      return packageName+"."+getImplName();
  }

  public String getBaseWrapperClassName()
  {
    if ( packageName == null )
      return baseName;
    else
      return packageName+"."+getWrapperName();
  }

  public void permissionCheck( java.io.PrintWriter out, String className, Method meth )
  {
    // Looks up the role names allowed for this remote method; a null or empty list emits no check,
    // which leaves the method open to every caller.
    Vector perm = AssemblyLocator.getAttributes( "method-permission", className, "Remote", meth );
    if ( perm != null && perm.size() > 0 ) {
      out.print( "\t\tif ( _ds_notInRole( " );
      // Joins the roles with &&, giving for example if ( _ds_notInRole( "A" ) && _ds_notInRole(
      // "B" ) ), so access is denied only when the caller is in none of the listed roles.
      for ( int i = 0; i < perm.size(); i++ ) {
        if ( i > 0 ) {
          out.println(" &&");
          out.print( "\t\t     _ds_notInRole( " );
        }
        out.print( "\""+perm.elementAt(i)+"\" )" );
      }
      out.println( ") {" );
      // The backslash escapes make the generated string literal contain the method name in quotes.
      out.println( "\t\t\tthrow new javax.ejb.EJBException( \"Permission denied for method \\\""+meth.getName()+"\\\"\" );" );
      out.println( "\t\t}" );
    }
  }

  /**
   * Writes the bean wrapper for the remote interface iface and returns the writer with the class
   * still open, so the caller must add its members, the closing brace and close().
   */
  protected java.io.PrintWriter startBeanWrapper( EjbGenerator iface )
    throws java.io.IOException
  {
    String wrapperName = getWrapperName();
    String implName = getImplName();
    java.io.PrintWriter out = getOutputStream( wrapperName );
    out.println( "/* Automatically generated file by Sample Works EJB compiler */" );
    out.println();
    // Output Package Name, if applicable
    if ( packageName != null ) {
      // Uses the field that getImplName filled in above, so the generated casts name the impl
      // class by its full name.
      implName = packageName+"."+this.implName;
      out.println( "package "+packageName+";" );
      out.println();
    }
    out.println( "import java.rmi.server.*;" );
    out.println( "import java.rmi.*;" );
    out.println( "import java.sql.*;" );
    out.println( "import javax.ejb.*;" );
    out.println();
    // The base class name is taken from EjbCompiler.rmiBaseClass, so it can differ between IIOP
    // and plain RMI builds.
    out.println( "public class "+wrapperName+" extends "+EjbCompiler.rmiBaseClass+" implements "+iface.className+", obvetor.ejb.client.LinkedCtx" );
    out.println( "{" );
    out.println();
    out.println( "\tString _ds_auth;" );
    out.println( "\tString _ds_ctx;" );
    out.println( "\tString _ds_ref;" );
    out.println( "\tObject _ds_link = null;" );
    out.println( "\tint _ds_tick = 0;" );
    out.println( "\tint _ds_maxticks;" );
    out.println( "\tstatic "+wrapperName+" _ds_nullInstance = null;" );
    out.println();

    out.println( "\tpublic static "+wrapperName+" _ds_getNullInstance( String ref, int maxticks ) throws java.rmi.RemoteException" );
    out.println( "\t{" );
    // The generated code uses double-checked locking, so concurrent first calls share one instance
    // built with a null auth and a null ctx.
    out.println( "\t\tif ( _ds_nullInstance == null ) synchronized ( "+wrapperName+".class ) {" );
    out.println( "\t\t\tif ( _ds_nullInstance == null )" );
    out.println( "\t\t\t\t_ds_nullInstance = new "+wrapperName+"( null, null, ref, maxticks );" );
    out.println( "\t\t}" );
    out.println( "\t\treturn _ds_nullInstance;" );

    out.println( "\t}" );
    out.println();
    out.println( "\tpublic "+wrapperName+"(String auth, String ctx, String ref, int maxticks ) throws java.rmi.RemoteException" );
    out.println( "\t{" );
    out.println( "\t\t_ds_auth = auth;" );
    out.println( "\t\t_ds_ctx = ctx;" );
    out.println( "\t\t_ds_ref = ref;" );
    out.println( "\t\t_ds_maxticks = maxticks;" );
    out.println( "\t}" );
    out.println();

    // Output each of the individual methods
    for ( int i = 0; i < iface.classMethods.length; i++ ) {
      java.lang.reflect.Method meth = iface.classMethods[i];

      // Methods that EJBObject declares are skipped
      // here because getMethods also returns inherited ones, and the wrapper writes its own
      // getEJBHome, remove, getHandle, isIdentical and getPrimaryKey below.
      if ( meth.getDeclaringClass() != javax.ejb.EJBObject.class &&
           java.lang.reflect.Modifier.isPublic(meth.getModifiers()) ) {

        String methName = meth.getName();
        Class ret = meth.getReturnType();
        Class[] args = meth.getParameterTypes();
        Class[] exc = meth.getExceptionTypes();
        out.println();
        out.print( "\tpublic "+usableClassName(ret)+" "+methName+"(" );
        genParams( out, args, "\t\t", "_ds_arg", true );
        if ( exc.length > 0 ) out.print( ") throws " ); else out.print(")");
        genExceptions( out, exc );
        out.println();
        out.println( "\t{" );
        // Each delegated call resets the idle counter that _ds_timecheck increments.
        out.println( "\t\t_ds_tick = 0;" );
        out.println( "\t\ttry{" );
        // The thread context is set before the bean lookup and cleared in finally, so it is
        // cleared even when the call throws.
        out.println( "\t\t\tobvetor.ejb.client.Misc.initThreadCtx( _ds_auth, _ds_ctx );" );
        out.println( "\t\t\t"+implName+" _ds_obj = ("+implName+") obvetor.ejb.client.Misc.lookupBean( _ds_ref );" );
        // Void methods get no return keyword, because "return expr" would not compile for a void
        // call.
        if ( ret == void.class ) {
          out.print( "\t\t\t_ds_obj."+methName+"(" );
        } else {
          out.print( "\t\t\treturn _ds_obj."+methName+"(" );
        }
        genParams( out, args, "\t\t\t\t", "_ds_arg", false );
        out.println( ");" );
        out.println( "\t\t} finally {" );
        out.println( "\t\t\tobvetor.ejb.client.Misc.resetThreadCtx();" );
        out.println( "\t\t}" );
        out.println( "\t}" );
        out.println();
      }
    }

    // LinkedCtx methods
    out.println( "\tpublic Object _ds_getLink() { return _ds_link; }" );
    out.println( "\tpublic void _ds_setLink( Object link ) { _ds_link = link; }" );
    out.println();
    // timecheck
    out.println( "\tpublic boolean _ds_timecheck()" );
    out.println( "\t{" );
    // With maxticks 3, the fourth _ds_timecheck call without an intervening business call
    // unexports the wrapper and returns false.
    out.println( "\t\tif ( ++_ds_tick > _ds_maxticks ) {" );
    out.println( "\t\t\t_ds_onRemove();" );
    out.println( "\t\t\treturn false;" );
    out.println( "\t\t}" );
    out.println( "\t\treturn true;" );
    out.println( "\t}" );
    out.println();
    out.println( "\tpublic void _ds_onRemove()" );
    out.println( "\t{" );
    out.println( "\t\ttry {" );
    // The unexport call has to match how the object was exported: PortableRemoteObject for IIOP,
    // or UnicastRemoteObject with force set to true.
    if ( EjbCompiler.useIiop )
      out.println( "\t\t\tjavax.rmi.PortableRemoteObject.unexportObject( this );" );
    else
      out.println( "\t\t\tjava.rmi.server.UnicastRemoteObject.unexportObject( this, true );" );
    // An object that is already unexported is ignored, so _ds_onRemove can run more than once.
    out.println( "\t\t} catch (java.rmi.NoSuchObjectException _ds_ex) {}" );
    out.println( "\t}" );

    // Generate standard EJBObject methods
    out.println( "\tpublic EJBHome getEJBHome() throws java.rmi.RemoteException" );
    out.println( "\t{" );
    out.println( "\t\t_ds_tick = 0;" );
    out.println( "\t\ttry{" );
    out.println( "\t\t\tobvetor.ejb.client.Misc.initThreadCtx( _ds_auth, _ds_ctx );" );
    out.println( "\t\t\t"+implName+" _ds_obj = ("+implName+") obvetor.ejb.client.Misc.lookupBean( _ds_ref );" );
    out.println( "\t\t\treturn _ds_obj.getEJBHome();" );
    out.println( "\t\t} finally {" );
    out.println( "\t\t\tobvetor.ejb.client.Misc.resetThreadCtx();" );
    out.println( "\t\t}" );
    out.println( "\t}" );
    out.println();
    // Unlike the other delegating methods, remove does not reset the idle counter.
    out.println( "\tpublic void remove() throws java.rmi.RemoteException, RemoveException" );
    out.println( "\t{" );
    out.println( "\t\ttry{" );
    out.println( "\t\t\tobvetor.ejb.client.Misc.initThreadCtx( _ds_auth, _ds_ctx );" );
    out.println( "\t\t\t"+implName+" _ds_obj = ("+implName+") obvetor.ejb.client.Misc.lookupBean( _ds_ref );" );
    out.println( "\t\t\t_ds_obj.remove();" );
    out.println( "\t\t} finally {" );
    out.println( "\t\t\tobvetor.ejb.client.Misc.resetThreadCtx();" );
    out.println( "\t\t}" );
    out.println( "\t}" );
    out.println();
    out.println( "\tpublic Handle getHandle() throws java.rmi.RemoteException" );
    out.println( "\t{" );
    out.println( "\t\t_ds_tick = 0;" );
    out.println( "\t\ttry{" );
    out.println( "\t\t\tobvetor.ejb.client.Misc.initThreadCtx( _ds_auth, _ds_ctx );" );
    out.println( "\t\t\t"+implName+" _ds_obj = ("+implName+") obvetor.ejb.client.Misc.lookupBean( _ds_ref );" );
    out.println( "\t\t\treturn _ds_obj.getHandle();" );
    out.println( "\t\t} finally {" );
    out.println( "\t\t\tobvetor.ejb.client.Misc.resetThreadCtx();" );
    out.println( "\t\t}" );
    out.println( "\t}" );
    out.println();
    out.println( "\tpublic boolean isIdentical(EJBObject obj) throws java.rmi.RemoteException" );
    out.println( "\t{" );
    out.println( "\t\t_ds_tick = 0;" );
    out.println( "\t\ttry{" );
    out.println( "\t\t\tobvetor.ejb.client.Misc.initThreadCtx( _ds_auth, _ds_ctx );" );
    out.println( "\t\t\t"+implName+" _ds_obj = ("+implName+") obvetor.ejb.client.Misc.lookupBean( _ds_ref );" );
    out.println( "\t\t\treturn _ds_obj.isIdentical(obj);" );
    out.println( "\t\t} finally {" );
    out.println( "\t\t\tobvetor.ejb.client.Misc.resetThreadCtx();" );
    out.println( "\t\t}" );
    out.println( "\t}" );
    out.println();
    out.println( "\tpublic java.lang.Object getPrimaryKey() throws java.rmi.RemoteException" );
    out.println( "\t{" );
    out.println( "\t\t_ds_tick = 0;" );
    out.println( "\t\ttry{" );
    out.println( "\t\t\tobvetor.ejb.client.Misc.initThreadCtx( _ds_auth, _ds_ctx );" );
    out.println( "\t\t\t"+implName+" _ds_obj = ("+implName+") obvetor.ejb.client.Misc.lookupBean( _ds_ref );" );
    out.println( "\t\t\treturn _ds_obj.getPrimaryKey();" );
    out.println( "\t\t} finally {" );
    out.println( "\t\t\tobvetor.ejb.client.Misc.resetThreadCtx();" );
    out.println( "\t\t}" );
    out.println( "\t}" );
    out.println();

    return out;
  }

  /**
   * Writes the home wrapper for this home class; iface is the remote interface, used only for the
   * metadata, and like startBeanWrapper it returns the writer with the class still open.
   */
  public java.io.PrintWriter startHomeWrapper( boolean hasfinders, EjbGenerator iface )
    throws java.io.IOException
  {
    String wrapperName = getWrapperName();
    String implName = getImplName();
    java.io.PrintWriter out = getOutputStream( wrapperName );
    out.println( "/* Automatically generated file by Sample Works EJB compiler */" );
    out.println();
    // Output Package Name, if applicable
    if ( packageName != null ) {
      implName = packageName+"."+this.implName;
      out.println( "package "+packageName+";" );
      out.println();
    }
    out.println( "import java.rmi.server.*;" );
    out.println( "import java.rmi.*;" );
    out.println( "import javax.ejb.*;" );
    out.println( "import java.sql.*;" );
    out.println();
    out.println( "public class "+wrapperName+" extends "+EjbCompiler.rmiBaseClass+" implements "+this.className );
    out.println( "{" );
    out.println();
    out.println( "\tString _ds_auth;" );
    out.println( "\tString _ds_ctx;" );
    // The home reference is an int passed to lookupHome, while the bean wrapper uses a String
    // passed to lookupBean.
    out.println( "\tint _ds_ref;" );
    out.println( "\tobvetor.ejb.EjbMetaDataImpl _ds_metaData = null;" );
    out.println( "\tstatic "+wrapperName+" _ds_nullInstance = null;" );
    out.println();

    out.println( "\tpublic static "+wrapperName+" getNullInstance( int ref ) throws java.rmi.RemoteException" );
    out.println( "\t{" );
    out.println( "\t\tif ( _ds_nullInstance == null ) synchronized ( "+wrapperName+".class ) {" );
    out.println( "\t\t\tif ( _ds_nullInstance == null )" );
    out.println( "\t\t\t\t_ds_nullInstance = new "+wrapperName+"( null, null, ref );" );
    out.println( "\t\t}" );
    out.println( "\t\treturn _ds_nullInstance;" );
    out.println( "\t}" );
    out.println();

    out.println( "\tpublic "+wrapperName+"(String auth, String ctx, int ref) throws java.rmi.RemoteException" );
    out.println( "\t{" );
    out.println( "\t\t_ds_auth = auth;" );
    out.println( "\t\t_ds_ctx = ctx;" );
    out.println( "\t\t_ds_ref = ref;" );
    out.println( "\t}" );
    out.println();

    // Output each of the individual methods
    for ( int i = 0; i < this.classMethods.length; i++ ) {
      Method meth = this.classMethods[i];
      String methName = meth.getName();
      // Only create methods are wrapped, plus find methods when hasfinders is true; the
      // getEJBMetaData, remove and getHomeHandle methods are written separately below.
      if ( methName.equals( "create" ) || (hasfinders && methName.startsWith("find")) ) {
        Class[] args = meth.getParameterTypes();
        Class ret = meth.getReturnType();
        out.print( "\tpublic "+usableClassName(ret)+" "+methName+"(" );
        genParams( out, args, "\t\t", "_ds_arg", true );
        if ( meth.getExceptionTypes().length > 0 ) out.print( ") throws " ); else out.print( ") " );
        genExceptions( out, meth.getExceptionTypes() );
        out.println();
        out.println( "\t{" );
        out.println( "\t\ttry{" );
        out.println( "\t\t\tobvetor.ejb.client.Misc.initThreadCtx( _ds_auth, _ds_ctx );" );
        out.println( "\t\t\t"+implName+" _ds_obj = ("+implName+") obvetor.ejb.client.Misc.lookupHome( _ds_ref );" );
        // Every wrapped home method returns a value, so no void case is handled here.
        out.print( "\t\t\treturn _ds_obj."+methName+"(" );
        genParams( out, args, "\t\t\t\t", "_ds_arg", false );
        out.println( ");" );
        out.println( "\t\t} finally {" );
        out.println( "\t\t\tobvetor.ejb.client.Misc.resetThreadCtx();" );
        out.println( "\t\t}" );
        out.println( "\t}" );
        out.println();
      }
    }

    out.println( "\tpublic EJBMetaData getEJBMetaData() throws java.rmi.RemoteException" );
    out.println( "\t{" );
    // The generated code builds the metadata lazily under the wrapper's own lock and then reuses
    // it.
    out.println( "\t\tif ( _ds_metaData == null ) synchronized (this) {" );
    out.println( "\t\t\tif ( _ds_metaData == null )" );
    out.println( "\t\t\t\t_ds_metaData = new obvetor.ejb.EjbMetaDataImpl(" );
    out.println( "\t\t\t\t\tthis," );
    out.println( "\t\t\t\t\t"+this.className+".class," );
    out.println( "\t\t\t\t\t"+iface.className+".class," );
    // A session home emits its stateless flag; for any other home the second flag is always false,
    // so an entity home gives "null, false, false".
    boolean session = this instanceof SessionHomeGenerator;
    out.println( "\t\t\t\t\tnull, "+session+", "+(session && ((SessionHomeGenerator)this).stateless)+" );" );
    out.println( "\t\t}" );
    out.println( "\t\treturn _ds_metaData;" );
    out.println( "\t}" );
    out.println();
    out.println( "\tpublic void remove(Handle handle) throws java.rmi.RemoteException, RemoveException" );
    out.println( "\t{" );
    out.println( "\t\ttry{" );
    out.println( "\t\t\tobvetor.ejb.client.Misc.initThreadCtx( _ds_auth, _ds_ctx );" );
    out.println( "\t\t\t"+implName+" _ds_obj = ("+implName+") obvetor.ejb.client.Misc.lookupHome( _ds_ref );" );
    out.println( "\t\t\t_ds_obj.remove( handle );" );
    out.println( "\t\t} finally {" );
    out.println( "\t\t\tobvetor.ejb.client.Misc.resetThreadCtx();" );
    out.println( "\t\t}" );
    out.println( "\t}" );
    out.println();
    out.println( "\tpublic void remove(java.lang.Object key) throws java.rmi.RemoteException, RemoveException" );
    out.println( "\t{" );
    out.println( "\t\ttry{" );
    out.println( "\t\t\tobvetor.ejb.client.Misc.initThreadCtx( _ds_auth, _ds_ctx );" );
    out.println( "\t\t\t"+implName+" _ds_obj = ("+implName+") obvetor.ejb.client.Misc.lookupHome( _ds_ref );" );
    out.println( "\t\t\t_ds_obj.remove( key );" );
    out.println( "\t\t} finally {" );
    out.println( "\t\t\tobvetor.ejb.client.Misc.resetThreadCtx();" );
    out.println( "\t\t}" );
    out.println( "\t}" );
    out.println();
    out.println( "\tpublic HomeHandle getHomeHandle() throws RemoteException" );
    out.println( "\t{" );
    out.println( "\t\ttry{" );
    out.println( "\t\t\tobvetor.ejb.client.Misc.initThreadCtx( _ds_auth, _ds_ctx );" );
    out.println( "\t\t\t"+implName+" _ds_obj = ("+implName+") obvetor.ejb.client.Misc.lookupHome( _ds_ref );" );
    out.println( "\t\t\treturn _ds_obj.getHomeHandle();" );
    out.println( "\t\t} finally {" );
    out.println( "\t\t\tobvetor.ejb.client.Misc.resetThreadCtx();" );
    out.println( "\t\t}" );
    out.println( "\t}" );
    out.println();

    return out;
  }

}
