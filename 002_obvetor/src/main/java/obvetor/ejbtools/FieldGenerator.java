package obvetor.ejbtools;

import java.lang.reflect.Modifier;

/**
 * One persistent field of an EJB 1.1 CMP bean, a public field of the bean class: its JDBC get/set
 * names, the insert and retrieve expressions, its key string form and the parser back from it.
 */
public class FieldGenerator
{
	/** Field name, as given in cmp-field or by the primary key class */
	String fieldname;
	/** Field type, null if the bean class has no such public field */
	Class fieldClass;
	Class beanClass;
	boolean keyField = false;

	/**
	 * The supported field types: class, JDBC get/set name ("Object" goes through
	 * getObject(n, class)), key parser with %s for the string, and whether a saved copy of the value
	 * shows a change (false for the mutable date types)
	 */
	static final Object[][] types = {
		{ Boolean.TYPE, "Boolean", "Boolean.valueOf(%s).booleanValue()", Boolean.TRUE },
		{ Byte.TYPE, "Byte", "Byte.parseByte(%s)", Boolean.TRUE },
		{ Short.TYPE, "Short", "Short.parseShort(%s)", Boolean.TRUE },
		{ Integer.TYPE, "Int", "Integer.parseInt(%s)", Boolean.TRUE },
		{ Long.TYPE, "Long", "Long.parseLong(%s)", Boolean.TRUE },
		{ Float.TYPE, "Float", "Float.parseFloat(%s)", Boolean.TRUE },
		{ Double.TYPE, "Double", "Double.parseDouble(%s)", Boolean.TRUE },
		{ Character.TYPE, "String", "(%s).charAt(0)", Boolean.TRUE },
		{ Boolean.class, "Object", "Boolean.valueOf(%s)", Boolean.TRUE },
		{ Byte.class, "Object", "Byte.valueOf(%s)", Boolean.TRUE },
		{ Short.class, "Object", "Short.valueOf(%s)", Boolean.TRUE },
		{ Integer.class, "Object", "Integer.valueOf(%s)", Boolean.TRUE },
		{ Long.class, "Object", "Long.valueOf(%s)", Boolean.TRUE },
		{ Float.class, "Object", "Float.valueOf(%s)", Boolean.TRUE },
		{ Double.class, "Object", "Double.valueOf(%s)", Boolean.TRUE },
		{ Character.class, "String", "Character.valueOf((%s).charAt(0))", Boolean.TRUE },
		{ String.class, "String", "%s", Boolean.TRUE },
		{ java.math.BigDecimal.class, "BigDecimal", "new java.math.BigDecimal(%s)", Boolean.TRUE },
		{ java.sql.Date.class, "Date", "java.sql.Date.valueOf(%s)", Boolean.FALSE },
		{ java.sql.Time.class, "Time", "java.sql.Time.valueOf(%s)", Boolean.FALSE },
		{ java.sql.Timestamp.class, "Timestamp", "java.sql.Timestamp.valueOf(%s)", Boolean.FALSE },
	};

	public FieldGenerator( String fieldname, Class beanClass )
	{
		this.fieldname = fieldname;
		this.beanClass = beanClass;
		try {
			fieldClass = beanClass.getField( fieldname ).getType();
		} catch (Exception e) {
			// Reported by validateField
		}
	}

	static Object[] typeOf( Class c )
	{
		for ( int i = 0; i < types.length; i++ )
			if ( types[i][0] == c )
				return types[i];
		return null;
	}

	/**
	 * Returns an error message, or null if the field can be persisted
	 */
	public String validateField()
	{
		if ( fieldClass == null )
			return "Error: Field \"" + fieldname + "\" is not a public field of bean class \""
				+ beanClass.getName() + "\"";
		int mod = 0;
		try {
			mod = beanClass.getField( fieldname ).getModifiers();
		} catch (Exception e) {
		}
		if ( Modifier.isStatic( mod ) || Modifier.isFinal( mod ) )
			return "Error: Field \"" + fieldname + "\" may not be static or final";
		if ( typeOf( fieldClass ) == null )
			return "Error: Field \"" + fieldname + "\" has type \"" + EjbGenerator.usableClassName( fieldClass )
				+ "\", which container-managed persistence does not support";
		return null;
	}

	public String getName()
	{
		return fieldname;
	}

	public Class getClassObject()
	{
		return fieldClass;
	}

	public void setKeyField( boolean key )
	{
		keyField = key;
	}

	public boolean isKeyField()
	{
		return keyField;
	}

	/** Whether a saved copy of the field tells whether a call changed it */
	public boolean isSimpleField()
	{
		Object[] t = typeOf( fieldClass );
		return t != null && t[3] == Boolean.TRUE;
	}

	public String getSqlMethodName()
	{
		return getSqlMethodName( fieldClass );
	}

	/** Name of the PreparedStatement set and ResultSet get method for a value of class c */
	public static String getSqlMethodName( Class c )
	{
		Object[] t = typeOf( c );
		return t == null ? "Object" : (String)t[1];
	}

	public String getSqlInsertString( String beanName )
	{
		return getSqlInsertString( beanName + "." + fieldname, fieldClass );
	}

	/** Expression that passes the value expr of class c to the set method */
	public static String getSqlInsertString( String expr, Class c )
	{
		if ( c == Character.TYPE )
			return "String.valueOf(" + expr + ")";
		if ( c == Character.class )
			return "(" + expr + " == null ? null : " + expr + ".toString())";
		return expr;
	}

	/** Statement that reads column n of the result set rs into the field of beanName */
	public String getSqlRetrieveString( String beanName, String rs, int n )
	{
		String target = beanName + "." + fieldname;
		if ( fieldClass == Character.TYPE || fieldClass == Character.class ) {
			return "{ String _ds_s = " + rs + ".getString(" + n + "); " + target
				+ " = (_ds_s == null || _ds_s.length() == 0) ? " + getClassDefaultValue( fieldClass )
				+ " : " + (fieldClass == Character.TYPE ? "_ds_s.charAt(0)" : "Character.valueOf(_ds_s.charAt(0))") + "; }";
		}
		String method = getSqlMethodName();
		if ( method.equals( "Object" ) )
			return target + " = " + rs + ".getObject(" + n + ", " + fieldClass.getName() + ".class);";
		return target + " = " + rs + ".get" + method + "(" + n + ");";
	}

	/**
	 * Expression giving the key string form of the field of objName, or of objName itself when
	 * qualify is false (a single-field primary key object)
	 */
	public String toStringString( String objName, boolean qualify )
	{
		String value = qualify ? objName + "." + fieldname : objName;
		return fieldClass == String.class ? value : "String.valueOf(" + value + ")";
	}

	/** Expression that turns the key string form expr back into a field value */
	public String getParser( String expr )
	{
		return String.format( (String)typeOf( fieldClass )[2], expr );
	}

	/**
	 * Suffix that takes the primitive value out of a wrapper primary key class, or null
	 */
	public static String getSingleFieldExtractor( Class keyClass )
	{
		// The eight primitive types head the table, each followed eight rows later by its wrapper
		for ( int i = 0; i < 8; i++ )
			if ( types[i + 8][0] == keyClass )
				return "." + ((Class)types[i][0]).getName() + "Value()";
		return null;
	}

	/** Source text of the default value of a field of class c */
	public static String getClassDefaultValue( Class c )
	{
		if ( c == Boolean.TYPE )
			return "false";
		if ( c.isPrimitive() )
			return "0";
		return "null";
	}
}
