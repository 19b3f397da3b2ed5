/*
 * Checks an entity bean's home interface against its remote, bean and primary-key generators, then
 * writes the Java source of a home implementation class and its wrapper. validateInterface must
 * run before generateInterface. It counts finders into nFinders and records their names in
 * declaration order in finderNames. With container-managed persistence it also fills the shared
 * finders map with query-element vectors derived from method names. generateInterface reads those
 * same structures to emit query tables and finder bodies. Query elements are flat type/value
 * pairs: "F" field, "L" literal SQL text, "P" argument number, "A" all rows.
 */
package obvetor.ejbtools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Vector;

//////////////////////////////////////////////////////////////////////

public class EntityHomeGenerator extends HomeGenerator
{
/**
 * Generators for the remote interface, bean class and primary key; their classObj and className
 * are checked during validation and written into the generated source.
 */
EjbGenerator remote;
EjbGenerator bean;
EjbGenerator primKey;

/**
 * True from the constructor onward; false selects bean-managed persistence, where finders delegate
 * to the bean's ejbFind methods and no SQL tables are emitted.
 */
boolean cmp;

	/** Container-managed fields (may be null) */
FieldGenerator[] cmpFields = null;
/**
 * When non-null and non-empty, generateInterface emits primaryKeyToString over these fields;
 * singleField is passed negated to each field's toStringString.
 */
FieldGenerator[] keyFields = null;
boolean singleField = false;


	/** Number of finder queries, including findByPrimaryKey */
int nFinders = 1;

	/** Map of finder-name --> Vector of query elements */
HashMap finders;

	/** List of finder names (by number ) */
Vector finderNames = new Vector();


/////////////////////////////////////////////////////

public EntityHomeGenerator( 
	Class classObj, 
	File outputDir,
	EjbGenerator remote,
	EjbGenerator bean,
	EjbGenerator primKey,
	HashMap finders )
{
	// Persistence starts as container-managed until setPersistence says otherwise.
	super( classObj, outputDir );
	cmp = true;
	
	this.remote = remote;
	this.bean = bean;
	this.primKey = primKey;
	// The map is kept by reference, so entries that validateInterface derives with put are visible
	// to the caller's map as well.
	this.finders = finders;
}

//////////////////////////////////////

public void setPersistence( 
		boolean cmp,
		FieldGenerator[] cmpFields,
		FieldGenerator[] keyFields,
		boolean	singleField  )
{
	// Call before validateInterface, since validation reads cmp and cmpFields to choose bean-side
	// checks and derived finders; either array may be null.
	this.cmp = cmp;
	this.cmpFields = cmpFields;
	this.keyFields = keyFields;
	this.singleField = singleField;
}

public boolean getCmp() { return cmp; }
public FieldGenerator[] getCmpFields() { return cmpFields; }
public FieldGenerator[] getKeyFields() { return keyFields; }


//////////////////////////////////////

/**
	Create a default Vector for a find() method 
*/
Vector makeVector( String name, String compare )
{
	// For example, makeVector("age", " > ") yields F,age,L," > ",P,1, meaning age compared with
	// the first method argument.
	Vector v = new Vector();
		// Field name
	v.addElement("F");
	v.addElement( name );

		// Comparison predicate
	v.addElement("L");
	v.addElement( compare );

		// Argument position
	v.addElement("P");
	v.addElement("1");

	return v;
}

/**
	Make a "SELECT WHERE name IS NULL" Vector
*/
Vector makeIsNullVector( String name)
{
	// No P pair is added, so an IsNull finder expects zero arguments (validation sets nArgs to 0).
	Vector v = new Vector();
		// Field name
	v.addElement("F");
	v.addElement( name );

		// Comparison predicate
	v.addElement("L");
	v.addElement(" IS NULL");

	return v;
}



/**
	Make a "SELECT WHERE name BETWEEN" Vector
*/
Vector makeBetweenVector( String name)
{
	// Two P pairs numbered 1 and 2, so a Between finder takes exactly two arguments, used in that
	// order.
	Vector v = new Vector();
		// Field name
	v.addElement("F");
	v.addElement( name );

		// Between predicate
	v.addElement("L");
	v.addElement(" BETWEEN ");

		// Argument position
	v.addElement("P");
	v.addElement("1");

	v.addElement("L");
	v.addElement(" AND ");

	v.addElement("P");
	v.addElement("2");

	return v;
}

/**
	Make an "ALL" Vector for a find() method
*/
Vector makeAllVector()
{
	// This exact two-element A/A form is what generateInterface tests for to skip clearParameters
	// on a statement without parameters.
	Vector v = new Vector();
	v.addElement("A");
	v.addElement("A");

	return v;
}

/**
	Make an "IN" Vector for a find() method
*/
Vector makeInVector( String name, int nArgs )
{
	Vector v = new Vector();
	v.addElement("F");
	v.addElement( name );

	v.addElement("L");
	v.addElement(" IN (");

	// One P per argument, numbered from 1, with a "," literal between them. With nArgs 0 only the
	// opening and closing literals are added.
	for ( int i=1; i<=nArgs; ++i ) {
		v.addElement("P");
		v.addElement(String.valueOf( i ));
		// The break comes before the separator, so no comma follows the last argument; nArgs 3
		// gives F,name,L," IN (",P,1,L,",",P,2,L,",",P,3,L,")".
		if ( i == nArgs ) break;
		v.addElement("L");
		v.addElement(",");
	}
	v.addElement("L");
	v.addElement(")");

	return v;
}


/**
	Validate :
	1-	The class extends the EJBHome interface
	2.	Argument and return types in terms of remote, primary-key,
		and bean objects
*/
public boolean validateInterface( PrintWriter err ) throws IOException
{
	// valid is reset on each call, and the writer is kept for validationError to report into.
	valid = true;
	this.err = err;
	
	// Tracks findByPrimaryKey so a second declaration and a missing one can both be reported.
	boolean foundPrimKey = false;

	if ( ! javax.ejb.EJBHome.class.isAssignableFrom( classObj )) {
		validationError(
			"Class must extend the \"EJBHome\" interface." );
	}

	// Only create, findByPrimaryKey and other names starting with find are examined; every other
	// method in the interface is ignored.
	for ( int i=0; i<classMethods.length; ++i ) {
		Method method = classMethods[i];
		String methodName = method.getName();
		
		if ( methodName.equals("create") ) {
			// Each create needs an ejbCreate in the bean, and its exceptions are checked against
			// CreateException and RemoteException.
			findMatchingMethod( bean, method, "ejbCreate",
					"No matching \"ejbCreate\" in bean-class for \"create" ) ;
			validateExceptions( "create",
				method.getExceptionTypes(),
				javax.ejb.CreateException.class,
				java.rmi.RemoteException.class );

			// This is an identity test, so create must return exactly the remote class, whereas
			// the finders below also accept subtypes.
			if ( method.getReturnType() != remote.classObj ) {
				validationError(
					"\"create\" returns " +
						EjbGenerator.usableClassName( method.getReturnType() ) + 
						", must return " + remote.className );
			}
		}

		else if ( methodName.equals("findByPrimaryKey") ) {
			if ( foundPrimKey ) {
				validationError( "\"findByPrimaryKey\" is already defined" );
			}

			// Only bean-managed persistence needs a bean-side ejbFindByPrimaryKey; for
			// container-managed persistence the lookup is generated.
			if ( ! cmp ) {
					// Must have ejbFindByPrimaryKey
				findMatchingMethod( bean, method, "ejbFindByPrimaryKey",
						"No matching \"ejbFindByPrimaryKey\" in " +
							"Bean-managed persistence for \"findByPrimaryKey" );
			}

			foundPrimKey = true;
			
			validateExceptions( "findByPrimaryKey",
				method.getExceptionTypes(),
				javax.ejb.FinderException.class,
				java.rmi.RemoteException.class );

			Class[] args = method.getParameterTypes();
			
			Class returnClass = method.getReturnType();
			
			// The return type may be the remote interface or any subtype of it.
			if ( ! remote.classObj.isAssignableFrom( returnClass )) {
				validationError(
					"\"findByPrimaryKey\" returns " +
						EjbGenerator.usableClassName( method.getReturnType() ) +
						", cannot be assigned to " + remote.className );
			}

				// Argument type is only checked when there is exactly one argument
			if ( args.length != 1 ) {
				validationError(
					"\"findByPrimaryKey\" must have exactly one argument" );
			}
			else if ( args[0] != primKey.classObj ) {
				validationError(
					"Argument to \"findByPrimaryKey\" must be of type " +
						primKey.className );
			}
		}

		else if ( methodName.startsWith("find")) {
			// Every other find method is counted, even one that fails validation later; this count
			// sizes the generated query and statement arrays.
			++nFinders;

			if ( ! cmp ) {
					// Must have corresponding ejbF method
				String correspondingMethod = "ejbF" + methodName.substring(1);
				findMatchingMethod( bean, method, correspondingMethod,
						"No matching \"" + correspondingMethod +
							"\" in Bean-managed persistence for \"" +
								methodName );
			}
			
			// The position in this list becomes the finder's index through getFinderIndex.
			finderNames.addElement( methodName );
			
			validateExceptions(
				method.getName(), method.getExceptionTypes(),
				javax.ejb.FinderException.class,
				java.rmi.RemoteException.class );

			Class returnClass = method.getReturnType();

			// Collection and Enumeration are matched exactly; any other return type must be
			// assignable to the remote interface.
			if ( ! ( 
					returnClass == java.util.Collection.class) 

				&& ! ( 
						returnClass == java.util.Enumeration.class) 

				&& ! remote.classObj.isAssignableFrom( returnClass )) {

				validationError(
					"\"" + methodName + "\" returns " +
						EjbGenerator.usableClassName( returnClass ) +
						", cannot be assigned to " + remote.className );
			}
	
			Vector finder;
	
			if ( cmp ) {
				Class[] args = method.getParameterTypes();
		
				// An entry already in the map takes precedence; a query is derived from the method
				// name only when none exists.
				finder = (Vector) finders.get( methodName );
				if ( finder == null ) {
		
					boolean gotMethod = false;
		
					// findAll is matched ignoring case, and its argument count is not checked.
					if ( methodName.equalsIgnoreCase( "findAll") ) {
						gotMethod = true;
						finders.put( methodName, makeAllVector() );
					}
		
					else if ( cmpFields != null && ! gotMethod ) {
						// One argument is the default, covering every single-comparison suffix.
						int nArgs = 1;
		
						for ( int f=0; f<cmpFields.length; ++f ) {
							String field = cmpFields[f].getName();
							// Names are read as "find" + field + suffix, and the length test
							// guarantees a non-empty suffix; with field "age", findAgeGreaterThan
							// gives "Age" at 4..7, which matches ignoring case, and suffix
							// "GreaterThan" gives " > ".
							if ( methodName.length() > 4 + field.length() &&
									field.equalsIgnoreCase(
										methodName.substring( 4, 4 + field.length() ))) {
	
								String suffix = methodName.substring( 4 + field.length() );
								gotMethod = true;
	
								if ( suffix.equalsIgnoreCase( "Equals" )) {
									finder = makeVector( field, " = " );
									finders.put( methodName, finder );
								}
	
								else if ( suffix.equalsIgnoreCase( "LessThan" )) {
									finder = makeVector( field, " < " );
									finders.put( methodName, finder );
								}
	
								else if ( suffix.equalsIgnoreCase( "GreaterThan" )) {
									finder = makeVector( field, " > " );
									finders.put( methodName, finder );
								}
		
								else if ( suffix.equalsIgnoreCase( "LessEquals" )) {
									finder = makeVector( field, " <= " );
									finders.put( methodName, finder );
								}
	
								else if ( suffix.equalsIgnoreCase( "GreaterEquals" )) {
									finder = makeVector( field, " >= " );
									finders.put( methodName, finder );
								}
	
								else if ( suffix.equalsIgnoreCase( "NotEquals" )) {
									finder = makeVector( field, " <> " );
									finders.put( methodName, finder );
								}
       
								else if ( suffix.equalsIgnoreCase( "Like" )) {
									finder = makeVector( field, " LIKE " );
									finders.put( methodName, finder );
								}

								else if ( suffix.equalsIgnoreCase( "IsNull" )) {
									finder = makeIsNullVector( field );
									finders.put( methodName, finder );
									nArgs = 0;
								}
	
								else if ( suffix.equalsIgnoreCase( "Between" )) {
									finder = makeBetweenVector( field );
									finders.put( methodName, finder );
									nArgs = 2;
								}
	
								else if ( suffix.equalsIgnoreCase( "In" )) {
									// An In finder uses all of the method's arguments, so its
									// argument count always agrees with nArgs.
									finder = makeInVector( field, args.length );
									finders.put( methodName, finder );
									nArgs = args.length;
								}
	
								else {
									// An unknown suffix does not end the search; a later field may
									// still match, for example a field "nameFirst" after "name"
									// for findNameFirstEquals.
									gotMethod = false;
								}
	
								if ( gotMethod ) {
									// A wrong argument count is reported, but the derived vector
									// stays in the map.
									if ( nArgs != args.length ) {
										validationError(
											"\"" + methodName + "\" should have " +
												nArgs + " parameters (has " +
												args.length + 
												")" );
									}
	
									// The first field, in cmpFields order, that has a recognised
									// suffix decides the query.
									break;
								}
							}
		
						}
		
					}
		
					// Nothing matched; the message differs only by whether any container-managed
					// fields were supplied.
					if ( ! gotMethod ) {
						if ( cmpFields == null ) {
							validationError(
								"\"" + methodName + "\": No " + 
									"EjbFinders.ini" +
									" file entry" );
						}
						else {
							validationError(
								"\"" + methodName + "\": No " + 
									"EjbFinders.ini" +
									" file entry; method not named for default behavior" );
						}
					}
	
				}
			}
		}
	}

	// Checked after the loop, so a home interface without findByPrimaryKey is always reported.
	if ( ! foundPrimKey ) {
		validationError( "Home interface must define \"findByPrimaryKey\"" );
	}

	return valid;
}

/**
 * Linear scan of finderNames returning the position or -1; callers add 1 to get a statement index
 * above slot 0.
 */
int getFinderIndex( String name )
{
	for ( int i=0; i<finderNames.size(); ++i ) {
		if ( name.equals( finderNames.elementAt(i))) return i;
	}
	return -1;
}

/**
 * Writes the body of a bean-managed finder, including findByPrimaryKey, which maps to
 * ejbFindByPrimaryKey. It takes a pooled instance, calls the bean's ejbFind method, maps
 * exceptions, and then loads the result through loadByMultipleKey or loadBySingleKey.
 */
void genBmpFinder( PrintWriter ds, Method method ) throws IOException
{
	String methodName = method.getName();
	Class[] args = method.getParameterTypes();
	Class returnType = method.getReturnType();
	Class[] exceptions = method.getExceptionTypes();

	String correspondingMethod = "ejbF" + methodName.substring(1);
	Method beanMethod =
		findMatchingMethod( bean, method, correspondingMethod,
			"No matching \"" + correspondingMethod +
				"\" in Bean-managed persistence for \"" +
					methodName );

	// The bean method's own return type declares _ds_ret, which holds the key or keys handed to
	// the load call.
	Class beanReturnClass =
		beanMethod.getReturnType();

	// The naming map is set before any bean code runs, as in the generated create.
	ds.println("\t\tobvetor.ejb.EjbTls.setNamingMap( _ds_env );");
	ds.println("\t\t" + bean.getImplName() + " _ds_obj;");
	ds.println("\t\ttry{");
	// A CreateException from the pool is rethrown as a RemoteException inside the generated
	// finder.
	ds.println("\t\t\t_ds_obj = (" + 
			bean.getImplName() + ") getFromPool();");
	ds.println("\t\t} catch (javax.ejb.CreateException _ds_ex) {");
	ds.println("\t\t\tthrow new RemoteException( \"CreateException: \" + _ds_ex.getMessage());");
	ds.println("\t\t}");


	ds.println("\t\t" +
			EjbGenerator.usableClassName( beanReturnClass ) +	
			" _ds_ret;" );

	ds.println("\t\ttry {");
	ds.print("\t\t\t_ds_ret = _ds_obj._ds_getBean()." + 
		correspondingMethod + "(");
	// Arguments are numbered from 1, matching the _ds_arg1… names written in the finder
	// signatures.
	genParams( ds, args, "\t\t\t\t", "_ds_arg", false, 1 );
	ds.println(");");

	// Each declared exception that is neither a RemoteException nor a FinderException subtype gets
	// its own catch, which returns the instance to the pool and rethrows; these catches are
	// written before the Throwable catch.
	for ( int i=0; i<exceptions.length; ++i ) {
		if ( ! java.rmi.RemoteException.class.isAssignableFrom(
							exceptions[i] ) &&
				! javax.ejb.FinderException.class.isAssignableFrom(
							exceptions[i] ) ) {

			ds.println("\t\t} catch (" +
				exceptions[i].getName() + " _ds_exception) {");
			ds.println("\t\t\treturnToPool( _ds_obj );");
			ds.println("\t\t\tthrow _ds_exception;");
		}
	}

	// The catch-all returns the instance to the pool, rethrows Finder and Remote exceptions
	// unchanged, and wraps anything else in a RemoteException.
	ds.println("\t\t} catch (Throwable _ds_ex) {" );
	ds.println("\t\t\treturnToPool( _ds_obj );");
	ds.println("\t\t\tif ( _ds_ex instanceof javax.ejb.FinderException )");
	ds.println("\t\t\t\tthrow (javax.ejb.FinderException) _ds_ex;");
	ds.println("\t\t\tif ( _ds_ex instanceof java.rmi.RemoteException )");
	ds.println("\t\t\t\tthrow (java.rmi.RemoteException) _ds_ex;");
	ds.println("\t\t\t_ds_ex.printStackTrace();");
	ds.println("\t\t\tthrow new java.rmi.RemoteException( \"Exception in " +
		methodName + "\", _ds_ex);");
	ds.println("\t\t}");

	// Collection and Enumeration return types, including subtypes, load several beans; any other
	// type loads one bean and returns its context.
	if ( java.util.Collection.class.isAssignableFrom( returnType ) ||
		
		java.util.Enumeration.class.isAssignableFrom( returnType )) {

			ds.println("\t\treturn (" + 
				EjbGenerator.usableClassName( returnType ) +
				") loadByMultipleKey( _ds_obj, _ds_ret );" );
	}
	else {
		ds.println("\t\treturn (" +
			EjbGenerator.usableClassName( returnType ) +
			") loadBySingleKey( _ds_obj, _ds_ret )._ds_getBeanCtx();" );
	}
}


//////////////////////////////////////

public void generateInterface() throws IOException 
{
	// Writes the home implementation class: header and imports, a constructor that fills field and
	// query tables, one method per create or finder, then fixed helper methods.
	String homeImplClass = getImplName() ;
	String remoteClass = remote.className;
	String beanClass = bean.className;

	PrintWriter ds = getOutputStream( homeImplClass );
	
	ds.println("/* Automatically generated file by Desiderata Software EJB compiler */" );
	ds.println();

	if ( packageName != null ) {
		ds.println("package " + packageName + ";");
		ds.println();
	}

	ds.println("import java.rmi.server.*;" );
	ds.println("import java.rmi.*;" );
	ds.println("import javax.ejb.*;" );
	ds.println("import java.sql.*;" );
	ds.println();

	ds.println( "public class " + homeImplClass + 
				" extends obvetor.ejb.EntityHomeObject" +
				" implements " + className );
	ds.println("{");
	ds.println();
	
	// The generated constructor assigns homeInstance, so it refers to the most recently
	// constructed home.
	ds.println("\tstatic " + homeImplClass + " homeInstance = null;");
	ds.println();

	ds.println("\tpublic Class getRemoteClass()" );
	ds.println("\t{" );
	ds.print("\t\treturn ");
	ds.print( remoteClass );
	ds.println(".class;" );
	ds.println("\t}" );
	ds.println();

	// Statics are written before the constructor, while the environment and required references
	// are written inside its body.
	genStatics( ds );

	ds.println("\tpublic " + homeImplClass + 
			"() throws java.rmi.RemoteException" );

	ds.println("\t{" );
	ds.println( "\t\tsuper();");
	ds.println("\t\thomeInstance = this;");

	genEnv( ds );
	genRequiredRefs( ds );

	// Field, key and query tables are written only for container-managed persistence.
	if ( cmp ) {
		if ( cmpFields != null ) {
			ds.println("\t\tfields = new String[]{" );
	
			for ( int i=0; i<cmpFields.length; ++i ) {
				ds.print( "\t\t\t\"" + cmpFields[i].getName() + "\"");
				// A comma follows every element except the last.
				if ( i<cmpFields.length - 1 ) ds.print(",");
				ds.println();
			}
			ds.println("\t\t};" );
		}

		if ( keyFields != null ) {
			ds.println("\t\tkeyFields = new String[]{" );
	
			for ( int i=0; i<keyFields.length; ++i ) {
				ds.print( "\t\t\t\"" + keyFields[i].getName() + "\"");
				if ( i<keyFields.length - 1 ) ds.print(",");
				ds.println();
			}
			ds.println("\t\t};" );
		}
	
		// Both arrays are sized by nFinders, which stays 1 unless validateInterface has counted
		// the finders first.
		ds.println("\t\tfindQueries = new String[" + nFinders + "];" );
		ds.println("\t\tfindStmts = new java.sql.PreparedStatement[" + nFinders + "];" );
		
		if ( finderNames != null && finderNames.size() > 0 ) {
			ds.println("\t\tfindQueryElements = new String[][] {" );

			// Rows follow finderNames order, the same order getFinderIndex uses to number finders.
			for ( int i=0; i<finderNames.size(); ++i ) {
				String methodName = (String) finderNames.elementAt(i);
				ds.print("\t\t\tnew String[]{" );
	
				ds.print("  /* ");
				ds.print( methodName );
				ds.println(" */" );

				Vector v = (Vector) finders.get( methodName );
	
				// Each vector is written as flat string pairs, so makeVector("age"," > ") becomes
				// "F","age","L"," > ","P","1".
				for ( int j=0; j<v.size(); j += 2 ) {
					String type = (String) v.elementAt(j);
					String eleValue = (String) v.elementAt(j+1);

					ds.print("\t\t\t  \"" );
					ds.print( type );
					ds.print("\", \"" );
					ds.print( eleValue );
					ds.print("\"" );
					if ( j < v.size() - 1 ) ds.print(",");
					ds.println();
				}
		
				ds.print("\t\t\t}" );
	
				if ( i < finderNames.size() - 1 ) ds.print(",");
				ds.println();
			}
			ds.println("\t\t};" );
		}
	}

	ds.println("\t}" );
	ds.println();

	// A second pass over the interface methods writes one synchronized implementation per create
	// and find method.
	for ( int i = 0; i < classMethods.length; ++i ) {
		Method method = classMethods[i];
		String methodName = method.getName();
		
		if ( methodName.equals("create") ) {
			Class[] args = method.getParameterTypes();

			ds.print("\tpublic synchronized " + remoteClass + 
				" create(");
			genParams( ds, args, "\t\t", "_ds_arg", true );
			ds.print(") throws ");

			Class[] exceptions = method.getExceptionTypes();
			genExceptions( ds, exceptions );
			ds.println();

			ds.println( "\t{" );
			ds.println("\t\tobvetor.ejb.EjbTls.setNamingMap( _ds_env );");
			ds.println( "\t\t" + bean.getImplName() + " _ds_obj = (" +
				bean.getImplName() + ") getFromPool();");

			ds.println("\t\ttry {" );			
			ds.print( "\t\t\t_ds_obj._ds_getBean().ejbCreate(" );
			genParams( ds, args, "\t\t\t\t", "_ds_arg", false );
			ds.println(");" );

			// The same catch ordering as in genBmpFinder, with CreateException taking the place of
			// FinderException.
			for ( int j=0; j<exceptions.length; ++j ) {
				if ( ! java.rmi.RemoteException.class.isAssignableFrom(
									exceptions[j] ) &&
						! javax.ejb.CreateException.class.isAssignableFrom(
									exceptions[j] ) ) {
					
					ds.println("\t\t} catch (" +
						exceptions[j].getName() + " _ds_exception) {");
					ds.println("\t\t\treturnToPool( _ds_obj );" );
					ds.println("\t\t\tthrow _ds_exception;" );
				}
			}

			ds.println( "\t\t} catch (Throwable _ds_ex) {" );
			ds.println( "\t\t\treturnToPool( _ds_obj );" );
			ds.println( "\t\t\tif ( _ds_ex instanceof javax.ejb.CreateException )" );
			ds.println( "\t\t\t\tthrow (javax.ejb.CreateException) _ds_ex;" );
			ds.println( "\t\t\tif ( _ds_ex instanceof java.rmi.RemoteException )" );
			ds.println( "\t\t\t\tthrow (java.rmi.RemoteException) _ds_ex;" );
			ds.println( "\t\t\t_ds_ex.printStackTrace();" );
			ds.println( "\t\t\tthrow new java.rmi.RemoteException( \"Exception in " +
				methodName + "\", _ds_ex);" );
			ds.println( "\t\t}" );

			// After ejbCreate, the generated code checks for a null key, builds the key string,
			// rejects duplicates, persists the bean (container-managed only), runs ejbPostCreate,
			// activates the bean and caches it.
			ds.println("\t\tcheckNullPrimaryKey( _ds_obj._ds_getBean());" );

			ds.println("\t\tString keyString = getFullKey( _ds_obj._ds_getKeyString());" );

			if ( cmp ) {
				// Container-managed beans are also checked against the store through findBean with
				// slot 0, not only against the in-memory beans cache.
				ds.println("\t\tif ( beans.get( keyString ) != null || findBean( 0, _ds_obj )) {" );
			}
			else {
				ds.println("\t\tif ( beans.get( keyString ) != null ) {" );
			}
			ds.println("\t\t\treturnToPool( _ds_obj );" );
			ds.println("\t\t\tthrow new DuplicateKeyException();" );
			ds.println("\t\t}" );

			if ( cmp) {
				ds.println("\t\tcreateBean( _ds_obj );" );
			}

			ds.println("\t\ttry {" );
			ds.print("\t\t\t_ds_obj._ds_getBean().ejbPostCreate(" );
			genParams( ds, args, "\t\t\t\t", "_ds_arg", false );
			ds.println(");" );
			ds.println( "\t\t} catch (Exception _ds_ex) {" );
			ds.println( "\t\t\treturnToPool( _ds_obj );" );
			ds.println( "\t\t\tif ( _ds_ex instanceof javax.ejb.CreateException )" );
			ds.println( "\t\t\t\tthrow (javax.ejb.CreateException) _ds_ex;" );
			ds.println( "\t\t\tif ( _ds_ex instanceof java.rmi.RemoteException )" );
			ds.println( "\t\t\t\tthrow (java.rmi.RemoteException) _ds_ex;" );
			ds.println( "\t\t\t_ds_ex.printStackTrace();" );
			ds.println( "\t\t\tthrow new java.rmi.RemoteException( \"Exception in " +
				methodName + "(ejbPostCreate)\", _ds_ex);" );
			ds.println( "\t\t}" );

			// The bean is activated and cached under its key string before its context is returned
			// as the remote type.
			ds.println( "\t\t_ds_obj._ds_getBean().ejbActivate();" );
			ds.println( "\t\tbeans.put( keyString, _ds_obj);" );
			ds.println( "\t\treturn (" + remoteClass + ") _ds_obj._ds_getBeanCtx();" );
			ds.println( "\t}");

			ds.println();
		}

		else if ( methodName.equals("findByPrimaryKey")) {
			Class[] args = method.getParameterTypes();
			Class returnType = method.getReturnType();
			ds.print("\tpublic synchronized " + 
				EjbGenerator.usableClassName( returnType ) +
				" findByPrimaryKey( ");
			ds.print( EjbGenerator.usableClassName( args[0] ));
			ds.print(" ");
			// The parameter is named key for container-managed persistence, used by the generated
			// lookup, and _ds_arg1 for bean-managed persistence, matching genBmpFinder.
			if ( cmp ) {
				ds.print("key ) throws ");
			}
			else {
				ds.print("_ds_arg1 ) throws ");
			}

			Class[] exceptions = method.getExceptionTypes();
			genExceptions( ds, exceptions );
			ds.println();
			ds.println( "\t{" );

			if ( cmp ) {
				// The generated lookup checks the beans cache first. On a miss it takes a pooled
				// instance, sets its key and queries slot 0 through findBean; if nothing is found
				// it returns the instance to the pool and throws FinderException, otherwise it
				// caches the bean.
				ds.println( "\t\tString keyString = getFullKey( primaryKeyToString(key));" );
				ds.print( "\t\t" );
				ds.print( bean.className );
				ds.println("Impl bean = null;");

				ds.println( "\t\tsynchronized (this) {" );
	
				ds.print( "\t\t\tbean = (" );
				ds.print( bean.className );
			ds.println("Impl) beans.get( keyString );" );
	
				ds.println( "\t\t\tif ( bean != null ) return (" + 
					remoteClass + ") bean._ds_getBeanCtx();" );
	
				ds.println("\t\t\ttry {" );
				ds.println( "\t\t\t\tbean = (" +	bean.getImplName() + ") getFromPool();" );
				ds.println("\t\t\t\tbean._ds_setFromkey( key );" );
				ds.println("\t\t\t\tif ( ! findBean( 0, bean )) { " );
				ds.println("\t\t\t\t\treturnToPool( bean );" );
				ds.println("\t\t\t\t\tthrow new FinderException( \"Bean not found \" );" );
				ds.println("\t\t\t\t}" );
				ds.println("\t\t\t\tbeans.put( keyString, bean );" );
				ds.println("\t\t\t} catch (Exception ex) {" );
				// FinderException passes through unchanged; any other exception returns the bean
				// to the pool and is wrapped in a new FinderException.
				ds.println("\t\t\t\tif ( ex instanceof FinderException ) throw (FinderException) ex;" );
				ds.println("\t\t\t\tex.printStackTrace();" );
				ds.println("\t\t\t\tif ( bean != null ) returnToPool( bean );" );
				ds.println("\t\t\t\tthrow new FinderException( ex.toString());" );
				ds.println("\t\t\t}" );
				ds.println("\t\t}" );
	
				ds.println( "\t\treturn (" + remoteClass + ") bean._ds_getBeanCtx();" );
			}
			else {
				genBmpFinder( ds, method );
			}

			ds.println("\t}" );

			ds.println();
		}

		else if ( methodName.startsWith("find")) {
			// Index 0 is left to the primary-key slot, so the first other finder uses statement 1.
			int index = getFinderIndex( methodName ) + 1;
		
			Class[] args = method.getParameterTypes();
			Vector finder = (Vector) finders.get( methodName );
			Class returnType = method.getReturnType();
	
			ds.print("\tpublic synchronized " + 
						EjbGenerator.usableClassName( returnType ) + " " +
						methodName + "( ");
			genParams( ds, args, "\t\t", "_ds_arg", true, 1 );
			ds.print(") throws ");

			Class[] exceptions = method.getExceptionTypes();
			genExceptions( ds, exceptions );
			ds.println();

			ds.println("\t{" );
			if ( cmp ) {
				ds.println("\t\ttry {" );
				ds.println("\t\t\tPreparedStatement stmt = getFindStmt( " + index + " );" );
	
				// clearParameters is omitted only for the exact A/A vector, which binds no
				// parameters.
				if ( finder.size() != 2 ||
						! ( ( (String) finder.elementAt(0) ).equalsIgnoreCase("A")) ) {
	
					ds.println("\t\t\tstmt.clearParameters();");
				}
	
				// j visits value positions 1, 3, 5…, with each type at j-1. k numbers the P
				// elements for JDBC, while argStr selects the Java argument; Between gives
				// stmt.setX(1, _ds_arg1) and stmt.setX(2, _ds_arg2).
				for ( int j=1, k=0; j<=finder.size(); j += 2 ) {
					if ( ( (String) finder.elementAt(j-1) ).equals("P")) {
						String argStr = (String) finder.elementAt(j);
	
						ds.print("\t\t\tstmt.set");
						int argNo = Integer.parseInt( argStr );
						// The setter name and value expression come from the argument's Java type
						// through FieldGenerator.
						ds.print( FieldGenerator.getSqlMethodName( args[argNo-1] ));

						ds.print("(");
						ds.print( ++k );
						ds.print(",");
		
						ds.print( FieldGenerator.getSqlInsertString(
								"_ds_arg" + argStr, args[ argNo-1 ] ));
						ds.println(");");
					}
				}
	
	
				ds.print("\t\t\treturn (");
				ds.print( EjbGenerator.usableClassName( returnType ));
				ds.print(") ");
	
				// Enumeration or Collection results use findMultipleBeans; anything else uses
				// findSingleBean and returns the bean context.
				if ( java.util.Enumeration.class.isAssignableFrom( returnType ) ||
	
					 java.util.Collection.class.isAssignableFrom( returnType )) {
	
					ds.print("findMultipleBeans( ");
					ds.print( index );
					ds.println(", stmt );");
		
				}
				else {
					ds.print("findSingleBean( ");
					ds.print( index );
					ds.println(", stmt )._ds_getBeanCtx();");
				}
	
				// SQL failures surface to the client as a RemoteException carrying the SQL
				// message.
				ds.println( "\t\t} catch (java.sql.SQLException ex) {");
				ds.println( "\t\t\tthrow new RemoteException( \"SQL Error: \" + ex.getMessage());");
				ds.println( "\t\t}");
			}
			else {
				genBmpFinder( ds, method );
			}

			ds.println( "\t}");
			ds.println();
		}
	}
	
	ds.println("\tpublic javax.ejb.EJBHome getHomeCtx( String auth, String ctx )" +
					" throws java.rmi.RemoteException");
	ds.println("\t{");
	// With no auth and no ctx, the generated method returns the wrapper's shared null instance
	// instead of creating a new wrapper.
	ds.println("\t\tif ( auth == null && ctx == null )");
	ds.println("\t\t\treturn " + getWrapperName() + 
						".getNullInstance( getRefnum());");
	
	ds.println("\t\treturn new " + getWrapperName() + 
						"( auth, ctx, getRefnum());");
	ds.println("\t}");
	ds.println();
	
	ds.println("\tpublic EJBMetaData getEJBMetaData()" +
					" throws java.rmi.RemoteException");
	ds.println("\t{");
	ds.println("\t\treturn null; // Provided by context");
	ds.println("\t}");
	ds.println();

	ds.println("\tprotected obvetor.ejb.EntityObject newObject()" +
			" throws CreateException, RemoteException");
	
	ds.println("\t{");
	// Pooled instances are bean implementations built with this home as their argument.
	ds.println( "\t\treturn new " + bean.getImplName() + "(this);");
	ds.println("\t}");
	ds.println();

	// isCmp is written only for bean-managed persistence, where it returns false.
	if ( ! cmp ) {
		ds.println( "\tpublic boolean isCmp()");
		ds.println( "\t{");
		ds.println( "\t\treturn false;");
		ds.println( "\t}");
		ds.println();
	}
	
	if ( keyFields != null &&
			keyFields.length > 0 ) {

		ds.println( "\tpublic String primaryKeyToString( Object keyObj )");
		ds.println( "\t{");
		ds.println( "\t\t" + primKey.className + " key = (" +
				primKey.className + ") keyObj;" );

		ds.println("\t\tStringBuffer sb = new StringBuffer();");

		// Each key field goes through addLenStr, with ":" between fields; keys a and b give
		// addLenStr(a), ":", addLenStr(b).
		for ( int i=0; i<keyFields.length; ++i ) {
			ds.print("\t\tobvetor.ejb.EjbUtils.addLenStr(sb,");
			ds.print( keyFields[i].toStringString( "key", ! singleField ));
			ds.println(");");
			if ( i < keyFields.length - 1 ) {
				ds.println("sb.append(\":\");");
			}
		}
		ds.println("\t\treturn sb.toString();");
		ds.println( "\t}");
	}

	ds.println("}");
	ds.close();
}


//////////////////////////////////////

public void generateWrapper() throws IOException 
{
	getWrapperName();
	getImplName();

	// The wrapper body comes entirely from startHomeWrapper; this method adds only the closing
	// brace and closes the writer.
	PrintWriter ds = startHomeWrapper( true, remote );

	ds.println();
	ds.println("}" );
	ds.close();
}

}

//////////////////////////////////////////////////////////////////////
