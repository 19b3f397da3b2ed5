package obvetor.jdbc;

import obvetor.server.utils.Parameters;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.XADataSource;

/**
 * Makes a DsConnectionPool for each "dataSource.name" of an ini file and puts it in a table under
 * its JNDI name. The keys of data source N:
 *   dataSource.N.jndiName      name in the table (default: N)
 *   dataSource.N.driverClass   JDBC driver class, with dataSource.N.url the connection URL
 *   dataSource.N.providerClass an XADataSource, ConnectionPoolDataSource or DataSource class;
 *                              each dataSource.N.param.P calls its setter setP
 *   dataSource.N.odbc          ODBC data source name (the JDBC-ODBC bridge driver)
 *   dataSource.N.username, dataSource.N.password   default login
 *
 */
public class DataSourceMapper {
    static final String ODBC_DRIVER = "sun.jdbc.odbc.JdbcOdbcDriver";
    /**
     * Every pool made, for closeAll.
     */
    static Vector pools = new Vector();

    /**
     * Maps the data sources of p into target.
     * @param msgOnly Print only the message of an error, not its stack trace
     * @return Number of data sources mapped, or -1 after an error
     */
    public static int mapper(Parameters p,Hashtable target,PrintStream errOut,boolean msgOnly){
        String[] names = p.lookupAll("dataSource.name");
        if (names == null)
            return 0;
        for (int i=0;i<names.length;i++){
            String pre = "dataSource." + names[i] + ".";
            try{
                DsConnectionPool pool = makePool(p,pre);
                pool.setLogin(p.lookup(pre + "username"),p.lookup(pre + "password"));
                String jndiName = p.lookup(pre + "jndiName");
                target.put(jndiName == null ? names[i] : jndiName,pool);
                pools.addElement(pool);
            }catch(Exception e){
                errOut.println("Data source \"" + names[i] + "\": " + e);
                if (!msgOnly)
                    e.printStackTrace(errOut);
                return -1;
            }
        }
        return names.length;
    }

    static DsConnectionPool makePool(Parameters p,String pre)throws Exception{
        String driver = p.lookup(pre + "driverClass");
        String provider = p.lookup(pre + "providerClass");
        String odbc = p.lookup(pre + "odbc");
        if (driver != null){
            String url = p.lookup(pre + "url");
            if (url == null)
                throw new Exception(pre + "driverClass needs " + pre + "url");
            return new DsConnectionPool(driver,url);
        }
        if (provider != null){
            Object ds = Class.forName(provider).getDeclaredConstructor().newInstance();
            String[] keys = p.getProps().getKeyList();
            String param = pre + "param.";
            for (int i=0;i<keys.length;i++){
                if (keys[i].regionMatches(true,0,param,0,param.length()))
                    setProperty(ds,keys[i].substring(param.length()),p.lookup(keys[i]));
            }
            if (ds instanceof XADataSource)
                return new DsConnectionPool((XADataSource)ds);
            if (ds instanceof ConnectionPoolDataSource)
                return new DsConnectionPool((ConnectionPoolDataSource)ds);
            if (ds instanceof DataSource)
                return new DsConnectionPool((DataSource)ds);
            throw new Exception(provider + " is not a DataSource, ConnectionPoolDataSource or XADataSource");
        }
        if (odbc != null)
            return new DsConnectionPool(ODBC_DRIVER,"jdbc:odbc:" + odbc);
        throw new Exception("needs " + pre + "driverClass, " + pre + "providerClass or " + pre + "odbc");
    }

    /**
     * Calls the bean setter of property name with value, converted to a String, int, long or
     * boolean parameter.
     */
    static void setProperty(Object o,String name,String value)throws Exception{
        Method[] m = o.getClass().getMethods();
        for (int i=0;i<m.length;i++){
            Class[] t = m[i].getParameterTypes();
            if (t.length != 1 || !m[i].getName().equalsIgnoreCase("set" + name))
                continue;
            Object v;
            if (t[0] == String.class)
                v = value;
            else if (t[0] == int.class || t[0] == Integer.class)
                v = Integer.valueOf(value.trim());
            else if (t[0] == long.class || t[0] == Long.class)
                v = Long.valueOf(value.trim());
            else if (t[0] == boolean.class || t[0] == Boolean.class)
                v = Boolean.valueOf(value.trim());
            else
                continue;
            m[i].invoke(o,new Object[]{v});
            return;
        }
        throw new Exception("no setter for param." + name + " in " + o.getClass().getName());
    }

    /**
     * Closes the idle connections of every pool made.
     */
    public static void closeAll(){
        for (int i=0;i<pools.size();i++)
            ((DsConnectionPool)pools.elementAt(i)).closeAll();
    }
}
