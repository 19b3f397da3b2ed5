/*
 * Checks an entity bean class against its home, remote and primary-key generators, then writes
 * Java source for the object class that wraps the bean and serves remote calls. The constructor
 * stores the remote and key generators, and setHome and setPersistence supply the home generator
 * and field lists that validateInterface and generateInterface read, so both must be set first.
 * validateInterface reports each problem through validationError and returns the shared valid
 * flag. generateInterface writes one synchronized delegate per remote method plus lifecycle, key
 * and SQL binding methods, and generateWrapper writes the wrapper class that the generated
 * _ds_getBeanCtx instantiates.
 */
package obvetor.ejbtools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

public class EntityBeanGenerator extends EjbGenerator {
  /**
   * remote gives the methods that get delegates and the interface the generated class implements;
   * home is checked for create counterparts; primKey gives the key class for return-type checks
   * and casts.
   */
  EjbGenerator remote, home, primKey;
  /**
   * When true, the generated code loads, updates and deletes through the home (_ds_load,
   * _ds_update, deleteBean) and gets the SQL binding methods.
   */
  boolean cmp = true;
  /**
   * Both arrays stay null until setPersistence; generation guards against null where it loops over
   * them.
   */
  FieldGenerator[] cmpFields = null;
  FieldGenerator[] keyFields = null;
  /**
   * True when the key is one bean field rather than a key class whose public fields mirror bean
   * fields; this switches the key-constructor check, getPrimaryKey and _ds_setFromkey.
   */
  boolean singleField = false;
  HashMap finders;
  /**
   * When false, every generated delegate carries a flag that rejects a nested call on the same
   * instance.
   */
  boolean reentrant = false;

  public EntityBeanGenerator( Class cls, File dir, EjbGenerator remote, EjbGenerator pk,
                              HashMap finders, boolean reentrant ) {
    super( cls, dir );
    this.remote = remote;
    primKey = pk;
    this.finders = finders;
    this.reentrant = reentrant;
  }
  /**
   * Returns the remote interface name, which is what the generated class implements.
   */
  String getInterface() {
    return remote.getClassName();
  }
  /**
   * Must run before generation when the field lists matter; passing null arrays leaves the SQL
   * methods and key methods with empty bodies.
   */
  public void setPersistence( boolean is_cmp, FieldGenerator[] cmpFields,
                              FieldGenerator[] keyFields, boolean singleField ) {
    cmp = is_cmp;
    this.cmpFields = cmpFields;
    this.keyFields = keyFields;
    this.singleField = singleField;
  }
  public boolean getCmp() {
    return cmp;
  }
  public FieldGenerator[] getCmpFields() {
    return cmpFields;
  }
  public FieldGenerator[] getKeyFields() {
    return keyFields;
  }
  void setHome( EjbGenerator h ) {
    home = h;
  }
  /**
   * Names that validateInterface lets through without the rule that bean methods must not start
   * with "ejb"; ejbCreate and ejbPostCreate are caught by earlier branches there.
   */
  protected boolean isEjbMethod( String name ) {
    return ( name.equals( "ejbCreate" ) || name.equals( "ejbLoad" ) ||
             name.equals( "ejbActivate" ) || name.equals( "ejbPassivate" ) ||
             name.equals( "ejbStore" ) || name.equals( "ejbRemove" ) ||
             name.equals( "ejbPostCreate" ) ||
             name.equals( "setSessionContext" ) ||
             name.equals( "unsetSessionContext" ) ); 
  }
  public boolean validateInterface( PrintWriter pw ) throws IOException {
    Method m;
    int i, nCreate, nPostCreate, nHomeCreate;
    // valid and err are reset on each call, so one generator can be validated again with a fresh
    // result.
    valid = true;
    err = pw;
    // The EntityBean check returns at once because every later check assumes an entity bean.
    if ( ! javax.ejb.EntityBean.class.isAssignableFrom( classObj )) {
      validationError( "Class must implement the \"EntityBean\" interface." );
      return false;
    }
    try {
      // A missing constructor is recorded but checking goes on, so one run lists every problem
      // found.
      classObj.getConstructor( emptyArgs );
    } catch (Exception ex) {
      validationError( "Class must provide a no-argument constructor" );
    }
    try {
      // With a single-field key no key instance is built in generated code, so the key class needs
      // no no-argument constructor.
      if ( ! singleField ) {
        primKey.classObj.getConstructor( emptyArgs );
      }
    } catch (Exception ex) {
        validationError( "Primary key class must provide a no-argument constructor for \"getPrimaryKey\"" );
    }
    // Each ejbCreate needs a create with the same parameters in the home and an ejbPostCreate with
    // the same parameters in the bean; for example ejbCreate(String) and ejbCreate(String,int)
    // need create(String), create(String,int), ejbPostCreate(String) and
    // ejbPostCreate(String,int).
    for ( i = nCreate = nPostCreate = 0; i < classMethods.length; i++ ) {
      m = classMethods[i];
      String name = m.getName();
      if ( name.equals( "ejbCreate" )) {
        ++nCreate;
        if ( ! Modifier.isPublic( m.getModifiers() ))
          validationError( "All \"ejbCreate\" methods must be declared public" );
        // The comparison is by identity, so returning a subclass of the key class fails here,
        // while the finder check below accepts subclasses.
        if ( m.getReturnType() != primKey.classObj )
          validationError( "\"ejbCreate\" returns " + m.getReturnType().getName() + ", must return primary key class \"" + primKey.className + "\"" );
        validateExceptions( "ejbCreate", m.getExceptionTypes(),
		            javax.ejb.CreateException.class,
                            java.rmi.RemoteException.class );
        /* each ejbCreate method of the bean must have a corresponding
         * create method in the Home interface
         */
        findMatchingMethod( home, m, "create", "No matching \"create\" found in home-class " + home.className + " for \"ejbCreate" );
        findMatchingMethod( this, m, "ejbPostCreate", "No matching \"ejbPostCreate\" found for \"ejbCreate" );
      } else if ( name.equals( "ejbPostCreate" )) {
        ++nPostCreate;
        if ( ! Modifier.isPublic( m.getModifiers() ))
          validationError( "All \"ejbPostCreate\" methods must be declared public" );
        if ( m.getReturnType() != void.class )
          validationError( "\"ejbPostCreate\" returns " + usableClassName( m.getReturnType() ) + ", must be of type \"void\"" );
      } else if ( isEjbMethod( name ))
        continue;
      else if ( name.startsWith( "ejb" )) {
        if ( name.startsWith( "ejbFind" )) {
          Class rettype = m.getReturnType();
          // A finder may return Collection, Enumeration, or the key class or a subclass of it.
          if ( rettype != java.util.Collection.class &&
               rettype != java.util.Enumeration.class &&
               ! primKey.classObj.isAssignableFrom( rettype)) 
            validationError( "\"" + name + "\" returns " + usableClassName( rettype ) + ", must return primary key type or collection" );

        } else
          validationError( "Declared method name \"" + name + "\" must not start with \"ejb\"" );
      }
    }
    // Count mismatches are only reported when no earlier error occurred, so they don't pile onto
    // the errors already listed; two ejbCreate and one ejbPostCreate give this error.
    if ( nCreate != nPostCreate && valid )
      validationError( "Number of ejbCreate and ejbPostCreate methods must be the same" );
    // Counts create methods in the home, including any it inherits through classMethods, for
    // comparison with nCreate.
    for ( i = nHomeCreate = 0; i < home.classMethods.length; i++ )
      if ( home.classMethods[i].getName().equals( "create" ))
        ++nHomeCreate;
    if ( nCreate != nHomeCreate && valid )
      validationError( "the number of \"ejbCreate\" methods does not match \"create\" methods in home interface" );
    /* all remote methods in the remote interface have a matching -method in this class, or it is
     * one of the standard EJBObject-methods
     */
    for ( i = 0; i < remote.classMethods.length; i++ ) {
      m = remote.classMethods[i];
      // Methods declared by EJBObject are written directly by generateInterface, so the bean needs
      // no counterpart.
      if ( m.getDeclaringClass() != javax.ejb.EJBObject.class ) {
        validateExceptions( m.getName(), m.getExceptionTypes(),
			    java.rmi.RemoteException.class );
        // A null result means no matching bean method was found and the error is already reported,
        // so the bean-side exception check is skipped.
        Method m2 = findMatchingMethod( this, m, m.getName(), "No matching method for remote method \"" + m.getName() );
        if ( m2 != null ) {
	  validateExceptions( m2.getName(), m2.getExceptionTypes(),
			      java.rmi.RemoteException.class );
        }
      }
    }
    // The bean must provide each of these lifecycle methods.
    validateRequired( pw, "ejbLoad" );
    validateRequired( pw, "ejbStore" );
    validateRequired( pw, "ejbActivate" );
    validateRequired( pw, "ejbPassivate" );
    validateRequired( pw, "ejbRemove" );
    return valid;
  }
  /* guts of it all */
  public void generateInterface() throws IOException {
    PrintWriter pw;
    Method m;
    Field f;
    int i, j;
    // Recomputed for each remote method, though it depends only on cmp and cmpFields.
    boolean cmpSaving = false;

    String implName = getImplName();
    pw = getOutputStream( implName );
    pw.println( "/* Automatically generated file by Desiderata Software EJB compiler */" );
    pw.println();
    if ( packageName != null ) {
      pw.println( "package " + packageName + ";" );
      pw.println();
    }
    pw.println( "import java.rmi.server.*;" );
    pw.println( "import java.rmi.*;" );
    pw.println( "import java.sql.*;" );
    pw.println( "import javax.ejb.*;" );

    pw.println();
    pw.println( "public class " + implName + " extends obvetor.ejb.EntityObject implements " + remote.className );
    pw.println( "{" );
    // State of the generated object: the wrapped bean, its home, a lazily made handle, the entity
    // context and the removal flag that makes removal run once.
    pw.println( "\t" +  className + " _ds_bean = null;" );
    pw.println( "\tobvetor.ejb.EntityHomeObject _ds_ejbHome = null;" );
    pw.println( "\tobvetor.ejb.client.EjbHandle _ds_ejbHandle = null;" );
    pw.println( "\tobvetor.ejb.EjbEntityContext _ds_context = null;" );
    pw.println( "\tboolean _ds_removed = false;" );
    if ( ! reentrant ) {
	pw.println( "\tboolean _ds_reentrance_check = false;" );
    }

    pw.println();
    pw.println( "\tpublic " + className + " _ds_getBean() { return _ds_bean; }" );
    pw.println();
    // The generated constructor builds the bean and gives it its context; if setEntityContext
    // throws, the object removes itself and the failure is rethrown as a RemoteException.
    pw.println( "\tpublic " + implName + "(obvetor.ejb.EntityHomeObject home) throws CreateException, RemoteException" );
    pw.println( "\t{" );
    pw.println( "\t\tsuper(home);" );
    pw.println( "\t\t_ds_bean = new "+ className + "();" );
    pw.println( "\t\t_ds_ejbHome = home;" );
    pw.println( "\t\t_ds_context = new obvetor.ejb.EjbEntityContext( home, this, null );" );
    pw.println( "\t\ttry{" );
    pw.println( "\t\t\t_ds_bean.setEntityContext( _ds_context );" );
    pw.println( "\t\t} catch (Throwable _ds_exception) {" );
    pw.println( "\t\t\t_ds_exception.printStackTrace();" );
    pw.println( "\t\t\t_ds_remove( true );" );
    pw.println( "\t\t\tif ( _ds_exception instanceof java.rmi.RemoteException ) throw (java.rmi.RemoteException) _ds_exception;" );
    pw.println( "\t\t\tthrow new java.rmi.RemoteException( \"Exception in setEntityContext\", _ds_exception );" );
    pw.println( "\t\t}" );
    pw.println( "\t}" );
    pw.println();

    // Only public remote methods not declared by EJBObject get a delegate.
    for ( i = 0; i < remote.classMethods.length; i++ ) {
      m = remote.classMethods[i];
      if ( m.getDeclaringClass() != javax.ejb.EJBObject.class &&
           Modifier.isPublic( m.getModifiers() )) {
        String name = m.getName();
        Class returnCls = m.getReturnType();
        Class params[] = m.getParameterTypes();
        Class exceptions[] = m.getExceptionTypes();
        pw.println();
        // synchronized stops other threads, but Java monitors are reentrant, so the
        // _ds_reentrance_check flag is what catches a call re-entering on the same thread.
        pw.print( "\tpublic synchronized " + usableClassName( returnCls ) + " " + name + "(" );
        genParams( pw, params, "\t\t", "_ds_arg", true );
        pw.println( ") throws" );
        // Declared exceptions other than RemoteException are listed with a trailing comma, and
        // RemoteException always closes the list, so the clause is valid even when none are
        // declared.
        for ( j = 0; j < exceptions.length; j++ ) {
	  if ( ! exceptions[j].equals( java.rmi.RemoteException.class ))
            pw.println( "\t\t\t" + exceptions[j].getName() + "," );
        }
        pw.println( "\t\t\tjava.rmi.RemoteException" );
        pw.println( "\t{" );
	// The permission check is emitted before the reentrance guard sets its flag.
	permissionCheck( pw, ejbName, m );
	if ( ! reentrant ) {
          pw.println( "\t\tif ( _ds_reentrance_check )" );
	  pw.println( "\t\t\tthrow new java.rmi.RemoteException( \"Method call already in progress on non-reentrant bean\" );" );
	  pw.println( "\t\t_ds_reentrance_check = true;" );
	}
        pw.println( "\t\ttry {" );
	pw.println( "\t\t\tobvetor.ejb.EjbTls.setNamingMap( _ds_ejbHome._ds_env );" );
	// With loadCachingType 1 the bean is reloaded before every remote call.
	pw.println( "\t\t\tif ( _ds_ejbHome.loadCachingType == 1 ) ejbLoad();" );

	cmpSaving = false;
	// Change detection needs every persistent field to be simple; one field that is not simple
	// turns it off for the whole method.
	if ( cmp && cmpFields != null ) {
  	  cmpSaving = true;
	  for( j = 0; j < cmpFields.length; j++ ) {
	    if ( ! cmpFields[j].isSimpleField() ) {
	      cmpSaving = false;
	    }
	  }
        }
	// With storeCachingType 2 the delegate snapshots each field, calls the bean and stores only if
	// a field changed; for fields name (String) and count (int) it tests "( ! _ds_unchanged(
	// _ds_save_1, _ds_bean.name )) || ( _ds_save_2 != _ds_bean.count )".
	if ( cmpSaving ) {
	  pw.println( "\t\t\tif ( _ds_ejbHome.storeCachingType == 2 ) {" );
	  for( j = 0; j < cmpFields.length; j++ ) {
            pw.println( "\t\t\t\t" + usableClassName( cmpFields[j].fieldClass ) + " _ds_save_" + (j+1) + " = _ds_bean." + cmpFields[j].fieldname + ";" );
	  }
	  if ( returnCls == void.class )
            pw.print( "\t\t\t\t_ds_bean." + name + "(" );
          else
            pw.print( "\t\t\t\t" + usableClassName( returnCls ) + " _ds_ret = _ds_bean." + name +  "(" );
          genParams( pw, params, "\t\t\t\t\t", "_ds_arg", false );
          pw.println( ");" );
          pw.print( "\t\t\t\tif (" );
	  for ( j = 0; j < cmpFields.length; j++ ) {
	    FieldGenerator fg = cmpFields[j];
	    if ( j > 0 ) {
	      pw.println( " ||" );
	      pw.print( "\t\t\t\t    " );
	    }
	    // Object is not assignable from primitive classes, so primitives compare with != and
	    // references go through _ds_unchanged.
	    if ( Object.class.isAssignableFrom( fg.fieldClass )) {
	      pw.print( "( ! _ds_unchanged( _ds_save_" + (j+1) + ", _ds_bean." + fg.fieldname + " ))" );
	    } else {
	      pw.print( "( _ds_save_" + (j+1) + " != _ds_bean." + fg.fieldname + " )" );
	    }
	  }
	  pw.println( ") ejbStore();" );
	  if ( returnCls != void.class )
	    pw.println( "\t\t\t\treturn _ds_ret;" );
	  // The else branch holds the plain call for the other store modes and is closed after the
	  // return below.
	  pw.println( "\t\t\t} else {" );
        }
        if ( returnCls == void.class )
          pw.print( "\t\t\t\t_ds_bean." + name + "(" );
        else
          pw.print( "\t\t\t\t" + usableClassName( returnCls ) + " _ds_ret = _ds_bean." + name +  "(" );
        genParams( pw, params, "\t\t\t\t\t", "_ds_arg", false );
        pw.println( ");" );
        // Inside the change-detection else branch mode 2 is already handled, so only mode 1
        // stores; without change detection any nonzero mode stores after every call.
        if ( cmpSaving )
	  pw.println( "\t\t\t\tif ( _ds_ejbHome.storeCachingType == 1 ) ejbStore();" );
	else
          pw.println( "\t\t\t\tif ( _ds_ejbHome.storeCachingType != 0 ) ejbStore();" );
        if ( returnCls != void.class )
          pw.println( "\t\t\t\treturn _ds_ret;" );
	if ( cmpSaving )
	  pw.println( "\t\t\t}" );

        // Declared checked exceptions are rethrown untouched so they skip the Throwable handler;
        // these clauses must come before it, and RemoteException types are left to that handler,
        // which rethrows them as they are.
        for ( j = 0; j < exceptions.length; j++ ) {
	  if ( ! java.rmi.RemoteException.class.isAssignableFrom( exceptions[j] )) {
            pw.println( "\t\t} catch (" + exceptions[j].getName() + " _ds_exception) {" );
	    pw.println( "\t\t\tthrow _ds_exception;" );
          }
        }
        // Any other failure discards this object through _ds_remove(true) and reaches the client
        // as a RemoteException.
        pw.println( "\t\t} catch (Throwable _ds_exception) {" );
        pw.println( "\t\t\t_ds_exception.printStackTrace();" );
        pw.println( "\t\t\t_ds_remove( true );" );
        pw.println( "\t\t\tif ( _ds_exception instanceof java.rmi.RemoteException ) throw (java.rmi.RemoteException) _ds_exception;" );
        pw.println( "\t\t\tthrow new java.rmi.RemoteException( \"Exception in " + name + "\", _ds_exception );" );
	// The finally clears the flag even when the call throws, so a failed call does not block later
	// ones.
	if ( ! reentrant ) {
          pw.println( "\t\t} finally {" );
	  pw.println( "\t\t\t_ds_reentrance_check = false;" );
	}
        pw.println( "\t\t}" );
        pw.println( "\t}" );
        pw.println();
      }
    }

    // Builds the wrapper class whose name getWrapperName gives, the same class generateWrapper
    // writes.
    pw.println( "\tpublic Object _ds_getBeanCtx( String auth, String ctx ) throws java.rmi.RemoteException" );
    pw.println( "\t{" );
    pw.println( "\t\treturn new " + getWrapperName() + "( auth, ctx, _ds_getRefstr(), _ds_tmax );" );
    pw.println( "\t}" );
    pw.println();

    pw.println( "\tpublic synchronized EJBHome getEJBHome() throws java.rmi.RemoteException" );
    pw.println( "\t{" );
    pw.println( "\t\treturn (EJBHome) _ds_ejbHome;" );
    pw.println( "\t}" );
    pw.println();
    // A single-field key is read from the bean field named first by the home; otherwise a key
    // instance is made with its no-argument constructor and every named key field is copied across
    // by reflection, so those fields must be public in both classes.
    pw.println( "\tpublic synchronized java.lang.Object getPrimaryKey() throws java.rmi.RemoteException" );
    pw.println( "\t{" );
    pw.println( "\t\ttry {" );
    pw.println( "\t\t\tString keyFields[] = _ds_ejbHome.getKeyFields();" );
    if ( singleField ) {
      pw.println( "\t\t\treturn " + className + ".class.getField( keyFields[0]).get( _ds_bean );" );
    } else {
      pw.println( "\t\t\t" + primKey.className + " pkey = (" +
                  primKey.className + ") " + primKey.className + ".class.newInstance();" );
      pw.println( "\t\t\tfor ( int i = 0; i < keyFields.length; i++ ) {" );
      pw.println( "\t\t\t\t" + primKey.className + ".class.getField( keyFields[i] ).set( pkey, " +
                  className + ".class.getField( keyFields[i] ).get( _ds_bean )); " );
      pw.println( "\t\t\t}" );
      pw.println( "\t\t\treturn pkey;" );
    }
    pw.println( "\t\t} catch (Exception ex) {" );
    pw.println( "\t\t\tthrow new java.rmi.RemoteException( ex.toString());" );
    pw.println( "\t\t}" );
    pw.println( "\t}" );
    pw.println();
    // Runs once thanks to _ds_removed; it unregisters references, passivates and drops the object
    // from the home, and any exception there is swallowed.
    pw.println( "\tprotected void _ds_remove( boolean reg )" );
    pw.println( "\t{" );
    pw.println( "\t\tif ( _ds_removed ) return;" );
    pw.println( "\t\t_ds_removeRefs( reg );" );
    pw.println( "\t\ttry {" );
    pw.println( "\t\tejbPassivate();" );
    pw.println( "\t\t\t_ds_ejbHome.removeBean( (obvetor.ejb.EntityObject) this );" );
    pw.println( "\t\tif ( _ds_context != null ) _ds_context.remove();" );
    pw.println( "\t\t\t_ds_removed = true;" );
    pw.println( "\t\t} catch (Exception ex) {}" );
    pw.println( "\t}" );
    pw.println();
    // For container persistence the home's deleteBean runs before the bean's own ejbPassivate and
    // ejbRemove.
    pw.println( "\tpublic synchronized void remove() throws java.rmi.RemoteException, RemoveException" );
    pw.println( "\t{" );
    pw.println( "\t\tif ( _ds_removed ) return;" );
    pw.println( "\t\t_ds_removeRefs( true );" );
    if ( cmp ) {
      pw.println( "\t\t\t_ds_ejbHome.deleteBean( (obvetor.ejb.EntityObject) this );" );
    }
    pw.println( "\t\t_ds_bean.ejbPassivate();" );
    pw.println( "\t\t_ds_bean.ejbRemove();" );
    pw.println( "\t\tif ( _ds_context != null ) _ds_context.remove();" );
    pw.println( "\t\t_ds_removed = true;" );
    pw.println( "\t}" );
    pw.println();
    // The handle is made by the home on first request and reused afterwards.
    pw.println( "\tpublic synchronized Handle getHandle() throws java.rmi.RemoteException" );
    pw.println( "\t{" );
    pw.println( "\t\tif ( _ds_ejbHandle == null ) synchronized (this) {" );
    pw.println( "\t\t\tif ( _ds_ejbHandle == null )" );
    pw.println( "\t\t\t\t_ds_ejbHandle = _ds_ejbHome.makeHandle( this );" );
    pw.println( "\t\t}" );
    pw.println( "\t\treturn _ds_ejbHandle;" );
    pw.println( "\t}" );
    pw.println();
    pw.println( "\tpublic boolean isIdentical(EJBObject obj) throws java.rmi.RemoteException" );
    pw.println( "\t{" );
    pw.println( "\t\treturn ((EJBObject) this) == obj;" );
    pw.println( "\t}" );
    pw.println();
    // An object collected without removal drops its handle from the home and passivates the bean.
    pw.println( "\tprotected void finalize() throws Throwable" );
    pw.println( "\t{" );
    pw.println( "\t\tif ( ! _ds_removed ) {" );
    pw.println( "\t\t\tif ( _ds_ejbHandle != null ) _ds_ejbHome.removeBeanHandle( _ds_ejbHandle );" );
    pw.println( "\t\t\t_ds_bean.ejbPassivate();" );
    pw.println( "\t\t}" );
    pw.println( "\t}" );
    pw.println();
    // The load step runs before the bean's ejbLoad, so the bean sees the fields as read.
    pw.println( "\tpublic void ejbLoad() throws java.rmi.RemoteException" );
    pw.println( "\t{" );
    if ( cmp ) {
      pw.println( "\t\t_ds_load();" );
    }
    pw.println( "\t\t_ds_bean.ejbLoad();" );
    pw.println( "\t}" );
    pw.println();
    pw.println( "\tpublic void ejbStore() throws java.rmi.RemoteException" );
    pw.println( "\t{" );
    // The update is written before the bean's own ejbStore runs.
    if ( cmp ) {
      pw.println( "\t\t_ds_update();" );
    }
    pw.println( "\t\t_ds_bean.ejbStore();" );
    pw.println( "\t}" );
    pw.println();
    pw.println( "\tpublic void ejbPassivate() throws java.rmi.RemoteException" );
    pw.println( "\t{" );
    // In storeCachingType 0 no delegate stores after calls, so passivation is when state is
    // written.
    if ( cmp ) {
      pw.println( "\t\tif ( _ds_ejbHome.storeCachingType == 0 ) _ds_update();" );
    }
    pw.println( "\t\t_ds_bean.ejbPassivate();" );
    pw.println( "\t}" );
    pw.println();
    // The flags choose parameter layout; with fields id (key), name, count and key id, update
    // binds name 1, count 2, id 3; create binds id 1, name 2, count 3; find binds only id 1.
    if ( cmp ) {
      generateSetData( pw, "_ds_setUpdateData", false, true, false );
      generateSetData( pw, "_ds_setCreateData", true, false, false );
      generateSetData( pw, "_ds_setFindData", true, true, true );
      pw.println( "\tpublic void _ds_getData( ResultSet rs ) throws java.sql.SQLException" );
      pw.println( "\t{" );
      // Columns are read from 1 in cmpFields order, so the query's column list must follow the
      // same order.
      int numField = 1;
      for ( j = 0; cmpFields != null && j < cmpFields.length; j++ ) {
        pw.print( "\t\t" );
	pw.println( cmpFields[j].getSqlRetrieveString( "_ds_bean", "rs", numField++ ));
      }
      pw.println( "\t}" );
      pw.println();
    }
    // The key string joins each key field as a length-prefixed value from addLenStr, with ":"
    // between fields.
    if ( keyFields != null ) {
      pw.println( "\tpublic String _ds_getKeyString()" );
      pw.println( "\t{" );
      pw.println( "\t\tStringBuffer sb = new StringBuffer();" );
      for ( j = 0; j < keyFields.length; j++ ) {
	pw.print( "\t\tobvetor.ejb.EjbUtils.addLenStr(sb," );
	pw.print( keyFields[j].toStringString( "_ds_bean", true ));
	pw.println( ");" );
	if ( j < keyFields.length - 1 )
	  pw.println( "sb.append(\":\");" );
      }
      pw.println( "\t\treturn sb.toString();" );
      pw.println( "\t}" );
      pw.println();
      // Reads key fields back in the order _ds_getKeyString wrote them; any parse failure becomes
      // an EJBException saying the handle is invalid.
      pw.println( "\tpublic void _ds_setKeyString( String _ds_key ) throws java.rmi.RemoteException" );
      pw.println( "\t{" );
      pw.println( "\t\ttry {" );
      pw.println( "\t\t\tobvetor.ejb.EjbKeyTokenizer _ds_tk = new obvetor.ejb.EjbKeyTokenizer( _ds_key );" );
      for( j = 0; j < keyFields.length; j++ ) {
	  pw.print( "\t\t\t_ds_bean." );
          pw.print( keyFields[j].getName() );
          pw.print( " = " );
	  pw.print( "(" );
	  pw.print( usableClassName( keyFields[j].getClassObject() ));
          pw.print( ") " );
          pw.print( keyFields[j].getParser( "_ds_tk.next()" ));
          pw.println( ";" );
      }
      pw.println( "\t\t} catch (Exception _ds_ex) {" );
      pw.println( "\t\t\tthrow new javax.ejb.EJBException( \"Invalid handle\" );" );
      pw.println( "\t\t}" );
      pw.println( "\t}" );
      pw.println();
    }
    // For a single-field key the key object goes straight into the field, with the extractor from
    // getSingleFieldExtractor appended when the field type differs from the key class and one
    // exists; otherwise each key field copies the same-named field of the key.
    pw.println( "\tpublic void _ds_setFromkey( Object _ds_keyObj )" );
    pw.println( "\t{" );
    pw.println( "\t\t" + primKey.className + " _ds_key = (" +
                primKey.className + ") _ds_keyObj;" );
    for( j = 0; keyFields != null && j < keyFields.length; j++ ) {
	pw.print( "\t\t_ds_bean." );
        pw.print( keyFields[j].getName() );
        if ( singleField ) {
	  pw.print( " = _ds_key" );
	  if ( keyFields[j].fieldClass != primKey.classObj ) {
	    String pexp = FieldGenerator.getSingleFieldExtractor( primKey.classObj );
	    if ( pexp != null )
              pw.print( pexp );
	  }
        } else {
          pw.print( " = _ds_key" );
          pw.print( "." );
          pw.print( keyFields[j].getName() );
        }
        pw.println( ";" );
    }
      
    pw.println( "\t}" );
    pw.println();

    // Clears handle, context and removal flag and sets every public non-static bean field not
    // prefixed _ds_ to its type's default value.
    pw.println( "\tpublic void _ds_reset()" );
    pw.println( "\t{" );
    pw.println( "\t\t_ds_ejbHandle = null;" );
    pw.println( "\t\t _ds_context = null;" );
    pw.println( "\t\t_ds_removed = false;" );
    Field fields[] = classObj.getFields();
    for ( j = 0; j < fields.length; j++ ) {
      f = fields[j];
      String fname = f.getName();
      if ( fname.startsWith( "_ds_" ) ||
         Modifier.isStatic( fields[j].getModifiers() ))
         continue;
      pw.print( "\t\t_ds_bean." );
      pw.print( fname );
      pw.print( " = " );
      pw.print( FieldGenerator.getClassDefaultValue( f.getType() ));
      pw.println( ";" );
    }
    pw.println( "\t}" );
    pw.println( "}" );
    pw.close();
  }

  /**
   * Writes a method that binds bean fields to a PreparedStatement; withKeyFields keeps key fields
   * in the data part, includeKey appends the key fields, and cmpSkipped drops the data part.
   */
  void generateSetData( PrintWriter pw, String func, boolean withKeyFields,
                        boolean includeKey, boolean cmpSkipped ) {
    int i, numField;

    pw.print( "\tpublic void " );
    pw.print( func );
    pw.println( "( java.sql.PreparedStatement stmt ) throws java.sql.SQLException" );
    pw.println( "\t{" );
    numField = 1;
    // numField carries on from the data loop into the key loop, so key parameters always follow
    // the data parameters.
    if ( cmp && ! cmpSkipped ) {
      for ( i = 0; cmpFields != null && i < cmpFields.length; i++ ) {
        if ( withKeyFields || ! cmpFields[i].isKeyField() ) {
	  pw.print( "\t\tstmt.set" );
          pw.print( cmpFields[i].getSqlMethodName() );
          pw.print( "(" );
          pw.print( numField++ );
          pw.print( "," );
	  pw.print( cmpFields[i].getSqlInsertString( "_ds_bean" ));
	  pw.println( ");" );
        }
      }
    }
    if ( includeKey ) {
      if ( keyFields != null ) {
        for ( i = 0; i < keyFields.length; i++ ) {
	  pw.print( "\t\tstmt.set" );
          pw.print( keyFields[i].getSqlMethodName() );
          pw.print( "(" );
          pw.print( numField++ );
          pw.print( "," );
	  pw.print( keyFields[i].getSqlInsertString( "_ds_bean" ));
	  pw.println( ");" );
        }
      }
    }
    pw.println( "\t}" );
    pw.println();
  }

  /**
   * The wrapper body comes from startBeanWrapper driven by the remote generator; only the closing
   * brace is added here.
   */
  public void generateWrapper() throws IOException {
    getWrapperName();
    getImplName();
    PrintWriter pw = startBeanWrapper( remote );
    
    pw.println( "}" );
    pw.close();
  }
}
