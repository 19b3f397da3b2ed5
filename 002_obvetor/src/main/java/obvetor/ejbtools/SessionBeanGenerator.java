/*
 * Validates a session bean class against its remote and home interfaces, then writes Java source
 * for a server-side class that implements the remote interface and forwards each call to a bean
 * instance. The constructor sets the remote generator, while setHome and setBeanManaged are set
 * afterwards; validateInterface reads home whenever the bean declares an ejbCreate method, so
 * setHome must come first. Validation reports through validationError and returns the shared valid
 * flag. generateInterface writes the implementation, including reentrance guards, transaction
 * modes and removal logic, and generateWrapper writes the wrapper class that the generated
 * _ds_getBeanCtx instantiates.
 */
package obvetor.ejbtools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

/**
 * EJB compiler class for session beans
 */
public class SessionBeanGenerator extends EjbGenerator
{

	/**
	 * Generator for the remote interface; its class name is the interface that the generated class
	 * implements, and its methods drive both validation and code generation.
	 */
	EjbGenerator remote;
	/**
	 * Stored as the negation of the constructor's stateful flag; it limits a bean to one ejbCreate
	 * method with no parameters.
	 */
	boolean stateless;
	/**
	 * Generator for the home interface, set by setHome; validateInterface reads its "create"
	 * methods.
	 */
	EjbGenerator home;
	/**
	 * Written into the generated EjbSessionContext constructor call as its final true/false
	 * argument.
	 */
	boolean beanManaged = false;
	/**
	 * When false, each generated remote method rejects a call that arrives while another call on
	 * the same object is still running.
	 */
	boolean reentrant = false;

	/**
	 * Constructor method for <code>SessionBeanGenerator</code> class
	 *
	 * @param c	class object for the bean
	 * @param outputDir		directory that the generated sources are written to
	 * @param remote_in			<code>EjbGenerator</code> object for remote interface (remote interface)
	 * @param stateful			<code>boolean</code> indicating whether or not the bean is stateful
	 * @param reentrant			<code>boolean</code> value indicating whether or not the bean is reentrant
	 *
	 */
	public SessionBeanGenerator( Class c, File outputDir, EjbGenerator remote_in, boolean stateful, boolean reentrant )
	{
		super(c, outputDir);
		remote = remote_in;
		// The constructor takes "stateful", but the field keeps the opposite sense.
		stateless = ! stateful;
		this.reentrant = reentrant;
	}

	String getInterface()
	{
		// The implemented interface is the remote one, not the bean class itself.
		return remote.getClassName();
	}

	void setBeanManaged( boolean bm )
	{
		beanManaged = bm;
	}

	void setHome( EjbGenerator home_in )
	{
		home = home_in;
	}

	/**
	 * This method tests if a method name of the Session bean implementation is one of the
	 * standard EJB lifecycle methods.
	 *
	 * @param name	method name
	 *
	 * @return	<code>true</code>, if method is a standard EJB lifecycle method
	 * <code>false</code> otherwise
	 */
	protected boolean isEjbMethod( String name )
	{
		// Exact, case-sensitive matches; a listed name is exempt from the "must not start with
		// ejb" rule and from the SessionSynchronization transaction check below.
		return (
				 name.equals("ejbCreate") ||
				 name.equals("ejbLoad") ||
				 name.equals("ejbActivate") ||
				 name.equals("ejbPassivate") ||
				 name.equals("ejbStore") ||
				 name.equals("ejbRemove") ||
				 name.equals("setSessionContext") );
	}

	/**
	 * Validator method for the session bean class
	 *
	 * @param out	<code>PrintWriter</code> for validation error output
	 *
	 * @return	<code>true</code> if validation successful, <code>false</code> otherwise
	 *
	 * @exception IOException	any I/O exception
	 */
	public boolean validateInterface( PrintWriter out ) throws IOException
	{
		// valid is reset on each call, and err receives the messages, before any check runs, so an
		// earlier run leaves no trace.
		valid = true;
		err = out;
		// The check stops here, so no other errors are reported for a class that is not a
		// SessionBean.
		if ( ! javax.ejb.SessionBean.class.isAssignableFrom( classObj ) ) {
			validationError( "Class must implement the \"SessionBean\" interface." );
			return false;
		}
		try {
			// getConstructor finds public constructors only, so a private or protected no-argument
			// constructor also fails this check.
			classObj.getConstructor( emptyArgs );
		} catch (Exception e) {
			validationError( "Class must provide a no-argument constructor" );
		}
		// nCreate counts the "ejbCreate" overloads so they can be compared with the home's "create"
		// methods.
		int nCreate = 0;
		// One pass over the bean's methods counts ejbCreate overloads, checks each of them and
		// checks transaction attributes on business methods.
		for (int m = 0; m < classMethods.length; m++) {
			Method mt = classMethods[m];
			String mn = mt.getName();

			if ( mn.equals("ejbCreate") ) {
				nCreate++;
				if ( ! Modifier.isPublic( mt.getModifiers() ) )
					validationError( "All \"ejbCreate\" methods must be " +
									 "declared public" );
				if ( mt.getReturnType() != Void.TYPE )
					validationError( "\"ejbCreate\" returns " +
									 usableClassName(mt.getReturnType())
									 + ", must be of type \"void\"" );
				validateExceptions( "ejbCreate",
									mt.getExceptionTypes(),
									javax.ejb.CreateException.class,
									java.rmi.RemoteException.class );
				// A stateless bean may declare ejbCreate with no parameters only; any parameter is
				// an error.
				if ( stateless &&
					 mt.getParameterTypes().length > 0 )
					validationError( "The \"ejbCreate\" " +
									 "method in a stateless bean may not " +
									 "take any parameters" );
				// Looks for a "create" in the home interface that matches this ejbCreate; home is
				// dereferenced here, so it must not be null.
				findMatchingMethod( home, mt, "create",
							"No matching \"create\" in home-class for \"ejbCreate" );
			} else if ( isEjbMethod( mn ) )
				; // standard EJB-Method - no checks required
			else if ( mn.startsWith( "ejb" ) )
				validationError("Declared method name \""+mn+
								"\" must not start with \"ejb\"" );
			else if ( mt.getDeclaringClass() != javax.ejb.EJBObject.class &&
					  javax.ejb.SessionSynchronization.class.isAssignableFrom( classObj ) ) {
				// Only the business methods, those of the remote interface, need the attribute.
				try {
					// Bean methods that are absent from the remote interface are skipped by moving
					// on to the next bean method.
					remote.classObj.getMethod( mn, mt.getParameterTypes() );
				} catch (NoSuchMethodException e) {
					continue;
				}
				String s;
				Vector atr = AssemblyLocator.getAttributes(
										  "container-transaction",
										  ejbName,
										  "Remote",
										  mt );
				// A missing attribute counts as NotSupported and so fails the check; for example,
				// no container-transaction entry gives "unspecified (NotSupported)" and reports an
				// error.
				if ( atr == null || atr.size() <= 0 )
					s = "unspecified (NotSupported)";
				else
					s = (String)atr.elementAt(0);
				if ( ! (s.equalsIgnoreCase("Required") ||
						s.equalsIgnoreCase("RequiresNew") ||
						s.equalsIgnoreCase("Mandatory")) )
					validationError( "Bean implements SessionSynchronization interface, tx "+
									 "attr must be \"Required\", \"RequiresNew\" or " +
									 "\"Mandatory\", found \"" + s + "\" for method " +
									 mt.getName() );
			}
		}
		// Example: two ejbCreate methods against a home with three "create" methods report a count
		// mismatch, but only if no earlier error has already cleared valid.
		if ( nCreate != 0 ) {
			if ( nCreate > 1 && stateless )
				validationError( "Stateless beans must define only one \"ejbCreate\" method" );
			int n = 0;
			for ( int i = 0; i < home.classMethods.length; i++ )
				if ( home.classMethods[i].getName().equals( "create" ) )
					n++;
			if ( nCreate != n && valid )
				validationError( "the number of \"ejbCreate\" methods does not match " +
								 "\"create\" methods in home interface" );
		} else validationError( "Class \"" + className +
							  "\" must define at least one \"ejbCreate\" method" );

		// Each remote method not declared by EJBObject must allow RemoteException and must have a
		// matching public method in the bean class, looked up through this generator.
		for ( int i = 0; i < remote.classMethods.length; i++ ) {
			Method m = remote.classMethods[i];
			if ( m.getDeclaringClass() != javax.ejb.EJBObject.class ) {
				validateExceptions( m.getName(),
									m.getExceptionTypes(),
									java.rmi.RemoteException.class );
				findMatchingMethod( this, m, m.getName(),
									"No matching public method for " +
									"remote method \""+m.getName() );
			}
		}
		// The three lifecycle methods below are checked after all other validation, so their
		// errors are added to any found earlier.
		validateRequired( out, "ejbActivate" );
		validateRequired( out, "ejbPassivate" );
		validateRequired( out, "ejbRemove" );
		return valid;
	}

	/****************************************************************************/
	/*
	 *	Main Code Generation Part
	 *
	 */

	/**
	 * Session bean implementation generator method. Prints the session bean implementation header
	 * and body for the invocation and return of each generated EJB method based on the remote interface
	 * of the <code>EjbGenerator</code> object associated with the file generated.
	 *
	 *
	 * @exception IOException	any I/O exception
	 */
	/* generate code for session-interface */
	public void generateInterface() throws IOException
	{
		String implName = getImplName();
		// The generated class and its output file both take the implementation name.
		PrintWriter out = getOutputStream( implName );
		out.println("/* Automatically generated file by Desiderata Software EJB compiler */");
		out.println();
		if ( packageName != null ) {
			out.println("package "+packageName+";");
			out.println();
		}
		out.println("import java.rmi.server.*;");
		out.println("import java.rmi.*;");
		out.println("import javax.ejb.*;");
		out.println();
		out.println("public class " + implName + " extends obvetor.ejb.EjbSessionObject implements "
					+ remote.className);
		out.println("{");
		out.println("\t"+className + " _ds_bean = null;");
		out.println("\tobvetor.ejb.HomeObject _ds_ejbHome = null;");
		out.println("\tobvetor.ejb.client.EjbHandle _ds_ejbHandle = null;");
		out.println("\tboolean _ds_removed = false;");
		// The guard field is declared only for non-reentrant beans, which matches the guard code
		// that is emitted into each method further down.
		if ( ! reentrant )
			out.println("\tboolean _ds_reentrance_check = false;");
		out.println();
		out.println("\tpublic "+ className +" _ds_getBean() { return _ds_bean; }");
		out.println();
		out.println("\tpublic " + implName + "(obvetor.ejb.HomeObject home) throws CreateException, RemoteException");
		out.println("\t{");
		out.println("\t\tsuper(home);");
		out.println("\t\t_ds_ejbHome = home;");
		out.println("\t\t_ds_bean = new "+className+"();");
		// The bean is handed to the context only when it implements SessionSynchronization;
		// otherwise null goes in its place.
		if ( javax.ejb.SessionSynchronization.class.isAssignableFrom( classObj ) )
			out.print("\t\t_ds_context = new obvetor.ejb.EjbSessionContext( home, this, _ds_bean, ");
		else
			out.print("\t\t_ds_context = new obvetor.ejb.EjbSessionContext( home, this, null, ");
		out.println( beanManaged ? "true );" : "false );" );
		// If setSessionContext throws, the new instance removes itself, then rethrows a
		// RemoteException unchanged or wraps any other throwable in one.
		out.println("\t\ttry {");
		out.println("\t\t\t_ds_bean.setSessionContext( _ds_context );");
		out.println("\t\t} catch (Throwable _ds_exception) {");

		out.println("\t\t\t_ds_exception.printStackTrace();");
		out.println("\t\t\t_ds_remove( true );");
		out.println("\t\t\tif ( _ds_exception instanceof java.rmi.RemoteException ) throw (java.rmi.RemoteException) _ds_exception;");
		out.println("\t\t\tthrow new java.rmi.RemoteException( \"Exception in setSessionContext\", _ds_exception );");
		out.println("\t\t}");
		out.println("\t}");
		out.println();
		for ( int i = 0; i < remote.classMethods.length; i++ ) {
			Method meth = remote.classMethods[i];
			// Methods inherited from EJBObject are skipped because this class writes its own
			// versions of them further down.
			if ( meth.getDeclaringClass() != javax.ejb.EJBObject.class &&
				 Modifier.isPublic(meth.getModifiers())) {
				// only remote methods of the bean
				String name = meth.getName();
				Class returnType = meth.getReturnType();
				Class args[] = meth.getParameterTypes();
				Class exceptions[] = meth.getExceptionTypes();
				out.println();
				// Parameters are named by position; for example, two arguments become "_ds_arg_0,"
				// and "_ds_arg_1", and the body forwards the same names to the bean.
				out.print("\tpublic " + usableClassName(returnType) + " " + name + "(");
				if ( args.length > 0 ) {
					out.println();
					for ( int n = 0; n < args.length; n++ ) {
						out.print("\t\t"+usableClassName(args[n])+" _ds_arg_"+n);
						if ( n < args.length - 1 ) out.print(",");
						out.println();
					}
					out.print("\t\t");
				}
				out.println(") throws");
				// Each declared exception except RemoteException is listed with a trailing comma,
				// and RemoteException is always appended last, so the throws clause is never empty
				// and ends without a stray comma.
				for ( int n = 0; n < exceptions.length; n++ )
					if ( !exceptions[n].equals(
							java.rmi.RemoteException.class ) )
						out.println("\t\t\t"+exceptions[n].getName()+",");
				out.println("\t\t\tjava.rmi.RemoteException");
				out.println("\t{");
				// The permission check is emitted first, ahead of the reentrance guard and the try
				// block.
				permissionCheck( out, ejbName, meth );

				// The flag is set before the try block, so a call rejected here never reaches the
				// finally block and leaves the flag of the call in progress untouched.
				if ( ! reentrant ) {
					out.println("\t\tif ( _ds_reentrance_check )");
					out.println("\t\t\tthrow new java.rmi.RemoteException( \"Method call already in progress on session bean\" );");
					out.println("\t\t_ds_reentrance_check = true;");
				}

				out.println("\t\ttry {");
				// The naming map from the home's environment is installed for the current thread
				// before the bean runs.
				out.println("\t\t\tobvetor.ejb.EjbTls.setNamingMap( _ds_ejbHome._ds_env );");

				out.print("\t\t\t_ds_context.attachInstance( this, ");

				Vector txm = AssemblyLocator.getAttributes(
										 "container-transaction",
										 ejbName,
										 "Remote",
										 meth );
				// Attribute names compare case-insensitively; for example, "requiresnew" emits
				// TX_REQUIRES_NEW, while a missing or unknown value emits TX_NOT_SUPPORTED.
				if ( txm == null || txm.size() == 0 ) out.print("TX_NOT_SUPPORTED");
				else {
					String txmattr = (String)txm.elementAt(0);
					if ( txmattr.equalsIgnoreCase("NotSupported")) out.print("TX_NOT_SUPPORTED");
					else if ( txmattr.equalsIgnoreCase("Required")) out.print("TX_REQUIRED");
					else if ( txmattr.equalsIgnoreCase("Supports")) out.print("TX_SUPPORTS");
					else if ( txmattr.equalsIgnoreCase("RequiresNew")) out.print("TX_REQUIRES_NEW");
					else if ( txmattr.equalsIgnoreCase("Mandatory")) out.print("TX_MANDATORY");
					else if ( txmattr.equalsIgnoreCase("Never")) out.print("TX_NEVER");
					else out.print("TX_NOT_SUPPORTED");
				}
				out.println(" );");

				// A result is stored in _ds_ret and returned inside the try block, so the finally
				// clause still detaches the instance.
				if ( returnType == Void.TYPE )
					out.print("\t\t\t_ds_bean." + name + "(");
				else
					out.print("\t\t\t"+usableClassName(returnType) + " _ds_ret = _ds_bean." + name + "(");
				if ( args.length > 0 ) {
					out.println();
					for ( int n = 0; n < args.length; n++ ) {
						out.print("\t\t\t\t_ds_arg_"+n);
						if ( n < args.length - 1 ) out.print(",");
						out.println();
					}
					out.print("\t\t\t\t");
				}
				out.println(");");
				if ( returnType != Void.TYPE ) {
					out.println("\t\t\treturn _ds_ret;");
				}
				// Each declared exception that is not a RemoteException gets its own catch,
				// written ahead of the Throwable catch; it goes through the application handler
				// and is rethrown, so the bean is not removed.
				for ( int n = 0; n < exceptions.length; n++ )
					if ( ! java.rmi.RemoteException.class.isAssignableFrom( exceptions[n] ) ) {
						out.println("\t\t} catch ("+exceptions[n].getName()+" _ds_exception) {");
						out.println("\t\t\t_ds_context._ds_appExceptionHandler( _ds_exception );");
						out.println("\t\t\tthrow _ds_exception;");
					}
				// Any other failure is passed to the context's handler, after which the bean is
				// removed; if the handler reports a rollback, a TransactionRolledbackException is
				// thrown, otherwise a RemoteException is rethrown unchanged or the failure is
				// wrapped with the method name.
				out.println("\t\t} catch (Throwable _ds_exception) {");
				out.println("\t\t\tboolean _ds_rolledback = _ds_context._ds_exceptionHandler( _ds_exception );");
				out.println("\t\t\t_ds_remove( true );");
				out.println("\t\t\tif ( _ds_rolledback ) throw new javax.transaction.TransactionRolledbackException( _ds_exception.toString());");
				out.println("\t\t\tif ( _ds_exception instanceof java.rmi.RemoteException ) throw (java.rmi.RemoteException) _ds_exception;");
				out.println("\t\t\tthrow new java.rmi.RemoteException( \"Exception in "+name+"\", _ds_exception );");
				out.println("\t\t} finally {");
				if ( ! reentrant ) out.println("\t\t\t_ds_reentrance_check = false;");
				// The instance is detached from the context on every exit path, whether the call
				// succeeds or fails.
				out.println("\t\t\t_ds_context.detachInstance();");
				out.println("\t\t}");
				out.println("\t}");
				out.println();
			}
		}

		out.println("\tpublic Object _ds_getBeanCtx( String auth, String ctx ) throws java.rmi.RemoteException");
		out.println("\t{");
		// Builds the wrapper class that generateWrapper writes, passing the caller's auth and ctx
		// strings.
		out.println("\t\treturn new " + getWrapperName() +"( auth, ctx, _ds_getRefstr(), _ds_tmax );");
		out.println("\t}");
		out.println();
		out.println("\tpublic synchronized EJBHome getEJBHome() throws java.rmi.RemoteException");
		out.println("\t{");
		out.println("\t\treturn (EJBHome) _ds_ejbHome;");
		out.println("\t}");
		out.println();

		// The generated reset clears the handle, the context and the removed flag, then resets
		// bean fields.
		out.println("\tpublic void _ds_reset()");
		out.println("\t{");
		out.println("\t\t_ds_ejbHandle = null;");
		out.println("\t\t _ds_context = null;");
		out.println("\t\t_ds_removed = false;");

		// getFields returns public fields only, including inherited ones; static fields and fields
		// whose names start with "_ds_" are left as they are.
		Field fields[] = classObj.getFields();
		for ( int i = 0; i < fields.length; i++ ) {
			String n = fields[i].getName();
			if ( ! (n.startsWith("_ds_") || Modifier.isStatic(fields[i].getModifiers())) ) {
				out.print("\t\t_ds_bean.");
				out.print(n);
				out.print(" = ");
				// The default literal for each field's type comes from FieldGenerator.
				out.print(FieldGenerator.getClassDefaultValue(fields[i].getType()));
				out.println(";");
			}
		}
		out.println("\t}");

		// Internal removal runs once, guarded by _ds_removed, and swallows any exception; if a
		// step throws, the flag stays false and a later call may try again.
		out.println("\tprotected void _ds_remove( boolean unreg )");
		out.println("\t{");
		out.println("\t\tif ( _ds_removed ) return;");
		out.println("\t\t_ds_removeRefs( unreg );");
		out.println("\t\ttry {");
		out.println("\t\t\tif ( _ds_ejbHandle != null ) _ds_ejbHome.removeBeanHandle( _ds_ejbHandle );");
		// ejbPassivate runs before ejbRemove here, and in remove() below as well.
		out.println("\t\t_ds_bean.ejbPassivate();");
		out.println("\t\t_ds_bean.ejbRemove();");
		out.println("\t\t\t_ds_context.remove();");
		out.println("\t\t\t_ds_removed = true;");
		out.println("\t\t} catch (Exception ex) {}");
		out.println("\t}");
		out.println();

		// The public remove follows the same order as _ds_remove but always unregisters references
		// and lets exceptions reach the caller.
		out.println("\tpublic synchronized void remove() throws java.rmi.RemoteException, RemoveException");
		out.println("\t{");
		out.println("\t\tif ( _ds_removed ) return;");
		out.println("\t\t_ds_removeRefs( true );");
		out.println("\t\tif ( _ds_ejbHandle != null ) _ds_ejbHome.removeBeanHandle( _ds_ejbHandle );");
		out.println("\t\t_ds_bean.ejbPassivate();");
		out.println("\t\t_ds_bean.ejbRemove();");
		out.println("\t\t_ds_context.remove();");
		out.println("\t\t_ds_removed = true;");
		out.println("\t}");
		out.println();

		// The handle is created from the home on first request and cached, and _ds_remove and
		// finalize later unregister it.
		out.println("\tpublic synchronized Handle getHandle() throws java.rmi.RemoteException");
		out.println("\t{");
		out.println("\t\tif ( _ds_ejbHandle == null ) synchronized (this) {");
		out.println("\t\t\tif ( _ds_ejbHandle == null )");
		out.println("\t\t\t\t_ds_ejbHandle = _ds_ejbHome.makeHandle( this );");
		out.println("\t\t}");
		out.println("\t\treturn _ds_ejbHandle;");
		out.println("\t}");
		out.println();

		out.println("\tpublic boolean isIdentical(EJBObject obj) throws java.rmi.RemoteException");
		out.println("\t{");
		// Two objects are identical only if they are the same reference.
		out.println("\t\treturn ((EJBObject) this) == obj;");
		out.println("\t}");
		out.println();

		// If the object was never removed, finalization unregisters its handle and calls
		// ejbRemove, without calling ejbPassivate first.
		out.println("\tprotected void finalize() throws Throwable");
		out.println("\t{");
		out.println("\t\tif ( ! _ds_removed ) {");
		out.println("\t\t\tif ( _ds_ejbHandle != null ) _ds_ejbHome.removeBeanHandle( _ds_ejbHandle );");
		out.println("\t\t\t_ds_bean.ejbRemove();");
		out.println("\t\t}");
		out.println("\t}");
		out.println();

		out.println("}");
		out.close();
	}

	/**
	 * Session bean wrapper code generation method based on remote interface
	 * Generates code for wrapper over deployed session bean (EjbGenerator associated to this <code>SessionBeanGenerator</code>).
	 *
	 * @exception IOException	any I/O exception
	 */
	public void generateWrapper() throws IOException
	{
		// startBeanWrapper writes the wrapper for the remote interface and leaves the class open,
		// so only the closing brace is added here before the stream is closed.
		PrintWriter out = startBeanWrapper( remote );
		out.println("}");
		out.close();
	}
}
