/*
 * Loads the EJB server configuration into a Parameters object and answers typed questions about
 * it. initialize must run first. It uses the file named after a -c or /c argument, or else lets
 * Parameters search using a key and three default paths, and then optionally maps data sources.
 * validate then checks that a file was found, that its keys match validIniStrings, and that the
 * protocol and cache settings hold allowed values. The getters each read one key with a fixed
 * default.
 */
package obvetor.ejb.config;

import obvetor.jdbc.DataSourceMapper;
import obvetor.server.utils.Parameters;

import java.io.File;
import java.io.PrintStream;
import java.util.Hashtable;

public class EjbConfig {

  Parameters parameters;

  /**
   * Allowed keys in three rows, passed as they are to Parameters.validate: general server keys, a
   * row headed by "ejb" and a row headed by "dataSource".
   */
  static final String[][] validIniStrings = {
    {"ejbJar", "ejbDir", "authClass", "authParam.*", "tempDir",
     "unuse.timeout", "unuse.interval", "server.address",
     "admin.port", "admin.password", "server.port", "license.file",
     "ejb.protocol", "startup.synchronous", "startup.asynchronous",
     "ejb.startRegistry", "ejb.nameServer", "ejb.loadCache",
     "ejb.storeCache", "defaultDataSource", "isNameServer",
     "jms.nameServer1", "jms.nameServer2", "jms.nameServer3",
     "jms.nameServer4", "jms.nameServer5", "jms.nameServer6",
     "jms.nameServer7", "jms.nameServer8", "jms.nameServer9",
     "iiop.iorFile"},
    {"ejb", "jndiName", "dataSource", "homeClass", "table", "upcaseColumnNames", 
     "loadCache", "storeCache", "field.*"},
    {"dataSource", "jndiName", "driverClass", "url", "providerClass",
     "odbc", "username", "password", "param.*"},
  };

  public Parameters getParameters ()  {
    return (parameters);
  }

  public boolean initialize (PrintStream errOut, String[] args,
                             Hashtable dataSourceList, boolean msgOnly) {
    String configFile = null;
    if (args != null) {
      // The loop stops one short of the end so args[i+1] always exists; a trailing -c with no
      // value is ignored, and the first -c wins.
      for (int i = 0; i < (args.length - 1); i++) {
        if (args[i].equalsIgnoreCase("-c") ||
            args[i].equalsIgnoreCase("/c")) {
          configFile = args[i+1];
          break;
        }
      }
    }
    parameters = new Parameters();
    if (configFile != null)
      parameters.initialize(configFile, null, null);
    else {
      String[] defaultFiles = new String[] {
        "C:\\BlazixEjbServer.ini",
        "/usr/blazix/EjbServer.ini",
        "ejb.ini"
      };
      parameters.initialize(null, "obvetor.ejb.server.config", defaultFiles);
    }

    if (dataSourceList != null) {
      // A negative result from the data source mapper makes initialize fail; the mapper is skipped
      // entirely when no list is supplied.
      if (DataSourceMapper.mapper(parameters, dataSourceList, errOut, msgOnly) < 0)
        return (false);
    }
    if (!parameters.noConfigFile()) {
      String configFileName = new File(parameters.getFileName()).getAbsolutePath();
      System.out.println("Configuration file: " + configFileName);
    }
    return (true);
  }

  public boolean validate (PrintStream errOut) {
    if (parameters.noConfigFile()) {
      errOut.println("EJB configuration file not found");
      return (false);
    }
    if (!parameters.validate(validIniStrings, errOut)) {
      errOut.println("Initialization file errors!!");
      return (false);
    }
    // ejb.protocol may be absent; if it is set, it must be jrmp or iiop in any letter case.
    String protStr = parameters.lookup("ejb.protocol");
    if ((protStr != null) && !protStr.equalsIgnoreCase("jrmp") &&
        !protStr.equalsIgnoreCase("iiop")) {
      errOut.println("Unknown ejb.protocol: " + protStr + ", must be IIOP or JRMP");
      errOut.println("Initialization file invalid!!");
      return (false);
    }

    if (!validateCachingTypes(errOut, "ejb"))
      return (false);

    // Cache settings are checked once under the plain "ejb" prefix and then under "ejb." plus each
    // value of ejb.name, stopping at the first bad one.
    String[] ejbNames = parameters.lookupAll("ejb.name");
    if (ejbNames != null) {
      for (int i = 0; i < ejbNames.length; i++) {
        if (!validateCachingTypes(errOut, "ejb." + ejbNames[i])) {
          return (false);
        }
      }
    }
    return (true);
  }

  /**
   * Checks prefix + ".loadCache" against on or off, and prefix + ".storeCache" against on, off or
   * nochange, ignoring case. Absent or empty values pass, so for prefix "ejb.Foo" only non-empty
   * values of ejb.Foo.loadCache and ejb.Foo.storeCache are tested.
   */
  boolean validateCachingTypes (PrintStream errOut, String prefix) {
    String temp = parameters.lookup(prefix + ".loadCache");
    if ((temp != null) && !temp.equals("") &&
        !temp.equalsIgnoreCase("on") && !temp.equalsIgnoreCase("off")) {
      errOut.println(prefix + ".loadCache: must have value of \"on\" or \"off\"");
      return (false);
    }
    temp = parameters.lookup(prefix + ".storeCache");
    if ((temp != null) && !temp.equals("") &&
        !temp.equalsIgnoreCase("on") && !temp.equalsIgnoreCase("off")
        && !temp.equalsIgnoreCase("nochange")) {
      errOut.println(prefix +
                     ".storeCache: must have value of \"on\", \"off\" or \"nochange\"");
      return (false);
    }
    return (true);
  }

  public int getUnuseTimeout () {
    return (parameters.lookupInt("unuse.timeout", 720));
  }

  public int getUnuseInterval () {
    return (parameters.lookupInt("unuse.interval", 120));
  }

  public int getPort (int defaultPort) {
    return (parameters.lookupInt("server.port", defaultPort));
  }

  public boolean haveNaming () {
    return (parameters.lookupBoolean("naming.enabled", false));
  }
  
  /**
   * Returns false when ejb.protocol is unset, so IIOP is chosen only when it is named explicitly.
   */
  public boolean useIiop () {
    String ejbProtocol = parameters.lookup("ejb.protocol");
    return ((ejbProtocol != null) && ejbProtocol.equalsIgnoreCase("iiop"));
  }
  
}
