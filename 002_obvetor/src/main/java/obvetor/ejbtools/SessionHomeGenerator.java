/*
 * Checks a session bean's home interface and writes Java source for its implementation class and
 * its wrapper. validateInterface requires that the interface extends EJBHome. Each create method
 * must have a matching ejbCreate in the bean, declare the expected exceptions and return the
 * remote interface. Problems are recorded through validationError and the shared valid flag.
 * generateInterface writes a class extending obvetor.ejb.HomeObject with getRemoteClass, a
 * constructor, one create per create method, getHomeCtx and a lazily built getEJBMetaData. The
 * stateless flag, the inverse of the constructor's stateful argument, chooses between one shared
 * bean instance and a new instance for each create call.
 */
package obvetor.ejbtools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;

public class SessionHomeGenerator
	extends HomeGenerator
{
	/**
	 * Supplies the class object and name used for return-type checks and the casts in the
	 * generated code.
	 */
	EjbGenerator remote;
	/**
	 * Supplies the implementation class name and the ejbCreate methods that create methods are
	 * matched against.
	 */
	EjbGenerator bean;

	boolean stateless;

	public SessionHomeGenerator( Class<?> clsObj, File destRoot, EjbGenerator remote, EjbGenerator bean, boolean stateful )
	{
		super( clsObj, destRoot );
		this.remote = remote;
		this.bean = bean;
		// Stored inverted and later written literally into the generated super call and metadata.
		this.stateless = !stateful;
	}

	public boolean validateInterface( PrintWriter err )
		throws IOException
	{

        // Reset on each call, so an earlier result does not carry over.
        valid = true;
		this.err = err;

		// The error is recorded but checking goes on, so every problem is reported in one pass.
		if ( !javax.ejb.EJBHome.class.isAssignableFrom( classObj ) )
			validationError( "Class must extend the \"EJBHome\" interface." );

		Method meth;
		String methName;

		// go through methods, validate each
		for( int i=0; i < classMethods.length; i++ )
		{
			meth = classMethods[i];
			methName = meth.getName();

            // validate "create" method
			if( methName.equals( "create" ) )
			{
				// find corresponding bean method
                findMatchingMethod( bean, meth, "ejbCreate", "No matching \"ejbCreate\" in bean-class for \"create" );
                // Passed with CreateException and RemoteException as the expected types.
                Class exceptions[] = meth.getExceptionTypes();
                // compare exceptions
                validateExceptions( "create", exceptions, javax.ejb.CreateException.class,
                                                  java.rmi.RemoteException.class );
                                                    
                                                       
                // return type should be remote
                if ( meth.getReturnType() != remote.classObj )
                	validationError( "\"create\" returns " + EjbGenerator.usableClassName( meth.getReturnType()) + ", must return " + remote.className );
            }

		}

        return valid;
	}

	public void generateInterface()
		throws IOException
	{
		String implName = getImplName();
		PrintWriter dest = getOutputStream( implName );

		dest.println( "/* Automatically generated file by Desiderata Software EJB compiler */" );
		dest.println();

		// Output package
		if( packageName != null )
		{
			// Without a package name, no package line is written.
			dest.println( "package " + packageName + ";" );
			dest.println();
		}

		// output imports
		dest.println( "import java.rmi.server.*;" );
		dest.println( "import java.rmi.*;" );
		dest.println( "import javax.ejb.*;" );
		dest.println();

		// class declaration
		dest.println( "public class " + implName + " extends obvetor.ejb.HomeObject implements " + className );
		dest.println( "{" );
		dest.println();
		// Generated static field that the generated constructor sets to the newest home instance.
		dest.println( "\tstatic " + implName + " homeInstance = null;" );
		dest.println( "\tobvetor.ejb.EjbMetaDataImpl _ds_metaData = null;" );
		dest.println();

		// in case bean is stateless, usual place for obj
		if ( stateless )
		{
			// Shared bean field, emitted only for stateless beans.
			dest.println( "\t\t" + bean.getImplName() + " _ds_obj = null;" );
			dest.println();
		}

		// getRemoteClass method
		dest.println( "\tpublic Class getRemoteClass()" );
		dest.println( "\t{" );
		dest.print( "\t\treturn " );
		dest.print( remote.className );
		dest.println( ".class;" );
		dest.println( "\t}" );
		dest.println();

		// any static thingy
		genStatics( dest );

		//constructor
		dest.println( "\tpublic " + implName + "() throws java.rmi.RemoteException" );
		dest.println( "\t{" );
		// Example: stateful=false writes "super(true,true);".
		dest.println( "\t\tsuper(true,"+ stateless + ");" );
		dest.println( "\t\thomeInstance = this;" );

        // environment
        genEnv( dest );
        // required refs
        genRequiredRefs( dest );

		dest.println( "\t}" );
		dest.println();

		Method meth;
		String methName;
		Class[] parms;

		// go through methods, generate create methods
		for( int i=0; i < classMethods.length; i++ )
		{
			meth = classMethods[i];
			methName = meth.getName();

            // create method
			if( methName.equals( "create" ) )
			{
				parms = meth.getParameterTypes();
				// Example: create(String, int) becomes parameters _ds_arg_0 and _ds_arg_1, each on
				// its own line with a comma after all but the last; without parameters it is
				// "create() throws ...".
				dest.print( "\tpublic " + remote.className + " create(" );
				if ( parms.length > 0 )
				{
					dest.println();
					for( int j=0; j < parms.length; j++ )
					{
						dest.print( "\t\t" + EjbGenerator.usableClassName( parms[j]) + " _ds_arg_" + j );
						if( j < parms.length-1 )
							dest.print( "," );
						dest.println();
					}
					dest.print( "\t\t" );
				}
				dest.print( ") throws " );
				genExceptions( dest, meth.getExceptionTypes() );
				dest.println();
				dest.println( "\t{" );

                //set thread's naming  map
                dest.println( "\t\tobvetor.ejb.EjbTls.setNamingMap( _ds_env );" );

				if ( stateless )
				{
					// Double-checked creation of the shared bean, made anew once the bean was removed
					// (idle timeout or exception). The stateless ejbCreate call takes no arguments,
					// so any create arguments are never passed to the bean.
					dest.println( "\t\tif ( _ds_obj == null || _ds_obj._ds_removed ) synchronized (this) {" );
					dest.println( "\t\t\tif ( _ds_obj == null || _ds_obj._ds_removed ) {" );
                    dest.println( "\t\t\t\t_ds_obj =  new " + bean.getImplName() + "(this);" );
					dest.println( "\t\t\t\t_ds_obj._ds_getBean().ejbCreate();" );
					dest.println( "\t\t\t}" );
					dest.println( "\t\t}" );
				}
				else
				{
					// Stateful beans get a fresh instance on every create, receive the same
					// arguments in order through ejbCreate, and are then activated.
					dest.println( "\t\t" + bean.getImplName() + " _ds_obj = new " + bean.getImplName() + "(this);" );
                    dest.print( "\t\t_ds_obj._ds_getBean().ejbCreate(" );
    				if ( parms.length > 0 )
    				{
    					dest.println();
    					for( int j=0; j < parms.length; j++ )
    					{
    						dest.print( "\t\t_ds_arg_" + j );
    						if( j < parms.length-1 ) dest.print( "," );
    						dest.println();
    					}
    					dest.print( "\t\t" );
    				}
                    dest.println( ");" );
					dest.println( "\t\t_ds_obj._ds_getBean().ejbActivate();" );
				}

				// Both branches return the bean's context cast to the remote interface.
				dest.println( "\t\treturn (" + remote.className + ") _ds_obj._ds_getBeanCtx();" );
				dest.println( "\t}" );
				dest.println();
			}
		}

		// getHomeCtx
		dest.println( "\tpublic javax.ejb.EJBHome getHomeCtx( String auth, String ctx ) throws java.rmi.RemoteException" );
		dest.println( "\t{" );
        // A null auth and ctx reuse the wrapper's shared null instance; any other pair gets a new
        // wrapper.
        dest.println( "\t\tif ( auth == null && ctx == null )" );
		dest.println( "\t\t\treturn " + getWrapperName() + ".getNullInstance( getRefnum());" );
        dest.println( "\t\treturn new " + getWrapperName() + "( auth, ctx, getRefnum());" );
		dest.println( "\t}" );
		dest.println();

		// getEJBMetaData
		dest.println( "\tpublic EJBMetaData getEJBMetaData() throws java.rmi.RemoteException" );
		dest.println( "\t{" );
        // Metadata is built once, under a double check, with a null argument, then true, then the
        // stateless flag.
        dest.println( "\t\tif ( _ds_metaData == null ) synchronized (this) {" );
        dest.println( "\t\t\tif ( _ds_metaData == null )" );
        dest.println( "\t\t\t\t_ds_metaData = new obvetor.ejb.EjbMetaDataImpl(" );
        dest.println( "\t\t\t\t\tthis," );
        dest.println( "\t\t\t\t\t" + className + ".class," );
        dest.println( "\t\t\t\t\t" + remote.className + ".class," );
        dest.println( "\t\t\t\t\tnull, true, "+stateless+" );" );
        dest.println( "\t\t}" );
        dest.println( "\t\treturn _ds_metaData;" );
		dest.println( "\t}" );
		dest.println();
        

		// Finish up
		dest.println( "}" );

		dest.close();
	}

	public void generateWrapper()
		throws IOException
	{
		// The wrapper body comes entirely from startHomeWrapper; only the closing brace is added
		// here.
		PrintWriter dest = startHomeWrapper( false, remote );

		// Finish up
		dest.println();
		dest.println( "}" );

		dest.close();
	}

}
