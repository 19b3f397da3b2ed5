package obvetor.ejbtools;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The method permissions and transaction attributes of the assembly descriptor, kept per tag
 * ("method-permission" or "container-transaction") and bean, and the best matching rule for a
 * method of a bean.
 */
public class AssemblyLocator
{
	/**
	 * Rules keyed by tag and ejb-name. Each rule is an Object[] of method interface (null for
	 * any), method name ("*" for all), parameter types (null for any overload) and the attribute
	 * Vector.
	 */
	static Hashtable rules = new Hashtable();

	/**
	 * Returns the attribute Vector of the rule that elements describe: the method-intf or null,
	 * the method-name and, if method-params was given, a String[] of the parameter types. The
	 * caller adds role names or the transaction attribute to it; naming the same methods again
	 * gives the same Vector, so the roles of several permissions add up.
	 */
	public static synchronized Vector getAttributes( String rootName, String bean, Vector elements )
	{
		if ( elements.size() < 2 || !(elements.elementAt( 1 ) instanceof String) )
			return null;
		String intf = (String)elements.elementAt( 0 );
		String name = (String)elements.elementAt( 1 );
		String[] params = elements.size() > 2 ? (String[])elements.elementAt( 2 ) : null;
		String key = rootName + "/" + bean;
		Vector beanRules = (Vector)rules.get( key );
		if ( beanRules == null )
			rules.put( key, beanRules = new Vector() );
		for ( int i = 0; i < beanRules.size(); i++ ) {
			Object[] rule = (Object[])beanRules.elementAt( i );
			if ( name.equals( rule[1] ) && java.util.Arrays.equals( params, (String[])rule[2] )
				&& (intf == null ? rule[0] == null : intf.equalsIgnoreCase( (String)rule[0] )) )
				return (Vector)rule[3];
		}
		Vector attributes = new Vector();
		beanRules.addElement( new Object[] { intf, name, params, attributes } );
		return attributes;
	}

	/**
	 * Returns the attributes of the rule that best matches method meth of interface intf: one
	 * naming its parameter types before one naming the method, before "*", and at the same level
	 * one naming the interface before one that does not. Null if no rule matches.
	 */
	public static synchronized Vector getAttributes( String rootName, String bean, String intf, Method meth )
	{
		Vector beanRules = (Vector)rules.get( rootName + "/" + bean );
		Vector best = null;
		int bestScore = 0;
		for ( int i = 0; beanRules != null && i < beanRules.size(); i++ ) {
			Object[] rule = (Object[])beanRules.elementAt( i );
			if ( rule[0] != null && !((String)rule[0]).equalsIgnoreCase( intf ) )
				continue;
			int score;
			if ( rule[1].equals( "*" ) )
				score = 2;
			else if ( !rule[1].equals( meth.getName() ) )
				continue;
			else if ( rule[2] == null )
				score = 4;
			else if ( paramsMatch( (String[])rule[2], meth.getParameterTypes() ) )
				score = 6;
			else
				continue;
			if ( rule[0] != null )
				score++;
			if ( score > bestScore ) {
				bestScore = score;
				best = (Vector)rule[3];
			}
		}
		return best;
	}

	static boolean paramsMatch( String[] names, Class[] types )
	{
		if ( names.length != types.length )
			return false;
		for ( int i = 0; i < names.length; i++ )
			if ( names[i] == null || !names[i].trim().equals( EjbGenerator.usableClassName( types[i] ) ) )
				return false;
		return true;
	}
}
