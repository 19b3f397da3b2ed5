/*
 * Hosts deployed EJB home objects and also serves as a naming registry for homes that other
 * servers announce. initialize reads the parameters, sets up the authenticator and server context,
 * and builds a jar loader for each configured jar and for each .jar or .ear file in ejbDir. Each
 * bean name a loader reports goes through deployEjb, which loads the home implementation,
 * configures it and records it. Local homes and server-reference strings share the homes table,
 * where a name maps to one entry or to a MultiHomes group that lookupHome hands out round-robin.
 * Client lookups are authorized before a home or bean context is returned, and the register and
 * unregister methods keep homes and registeredServers in step.
 */
package obvetor.ejb.server;

import obvetor.deploy.AuthCheck;
import obvetor.deploy.FileAuthenticator;
import obvetor.ejb.EjbJarLoader;
import obvetor.ejb.EjbObjectBase;
import obvetor.ejb.EjbTls;
import obvetor.ejb.EntityHomeObject;
import obvetor.ejb.HomeObject;
import obvetor.ejb.client.EjbHandle;
import obvetor.ejb.client.EjbJndiRemote;
import obvetor.ejb.client.Misc;
import obvetor.ejb.config.EjbConfig;
import obvetor.ejb.jndi.EjbContext;
import obvetor.ejb.utils.XmtEncode;
import obvetor.server.utils.AdminServer;
import obvetor.server.utils.Callbacks;
import obvetor.server.utils.Logger;
import obvetor.server.utils.Parameters;
import obvetor.tools.WindowsServiceHandler;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.sql.DataSource;

public class EjbServer {
    /**
     * Maps a JNDI name to a local HomeObject, to a server-reference String, or to a MultiHomes
     * grouping several of these.
     */
    Hashtable homes = new Hashtable();
    /**
     * Holds one loader per deployed archive; refreshEjbDir checks it to skip archives that are
     * already loaded and unchanged.
     */
    Vector ejbLoaders = new Vector();
    /**
     * Keyed by home class name rather than JNDI name; initEjbEnvs, onShutdown and
     * getEjbHomeByClassName read it.
     */
    Hashtable homeObjects = new Hashtable();
    /**
     * JNDI names in first-added order without duplicates; getEjbList and getHomeNames return this
     * same Vector.
     */
    Vector homeNames = new Vector();
    /**
     * Created on the first remote registration; maps each server reference to the names it
     * registered, so unregisterAll can undo them.
     */
    Hashtable registeredServers = null;

    /**
     * Assigned in initialize; authorizeEjbHome and the four-argument locateEJBObject call it, so
     * they need initialize to have run first.
     */
    AuthCheck authcheck = null;
    EjbConfig config;
    XmtEncode encoder = new XmtEncode();
    Hashtable beanRefs = new Hashtable();
    /**
     * Each deployed home gets its index in this Vector as its refnum, so entries must not be
     * reordered or removed.
     */
    Vector homeRefs = new Vector();
    Vector timechecks = new Vector();
    ServerRemoteRef remoteRef;
    /**
     * Passed as the fallback when initialize fetches the context manager for "ejb.ini", and then
     * replaced by the returned object.
     */
    ServerContext ctxmgr= new DefaultServerContext();

    /**
     * The three host fields stay unset until the end of initialize.
     */
    String hostName;
    String hostNameAndPort;
    int hostPort;
    /**
     * Server-wide caching codes that initialize overwrites from ejb.loadCache and ejb.storeCache;
     * per-bean settings fall back to them.
     */
    int defaultLoadCaching=0;
    int defaultStoreCaching=2;

    DateFormat dtf = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.LONG);
    public static boolean isProtoJrmp = true;
    /**
     * When true, getEjbHome rejects every lookup with a RemoteException.
     */
    public static boolean evaluationExpired = false;

    /**
     * Shared empty arrays for the reflective lookup and call of the static getInstance method in
     * deployEjb.
     */
    final static Class[] noArgs = new Class[0];
    final static Object[] noObjs = new Object[0];

   /**
    * Checks by string prefix, so "1.2.2" passes while "1.2", "1.2.0_x" and "1.1.8" fail; on
    * failure it pauses five seconds and exits with status 1.
    */
   static void checkVersion() {
      String ver = System.getProperty("java.version");
      if (ver.startsWith("1.0") || ver.startsWith("1.1") || ver.equals("1.2") ||
          ver.startsWith("1.2.0") || ver.startsWith("1.2.1")) {
         System.err.println("Blazix EJB requires at least Java version 1.2.2");
         System.err.println("Please update your Java installation and restart Blazix EJB server");
         try { Thread.sleep(5000); } catch (Exception e) {}
         System.exit(1);
      }
   }

   public EjbServer(EjbConfig config,ServerRemoteRef remoteRef) {
      // Runs before any resources are set up, so an unsupported runtime exits without starting the
      // stats keeper.
      checkVersion();
      this.config = config;
      this.remoteRef = remoteRef;

      EjbTls.initializeEjbResources(); 
      AdminServer.startStatsKeeper("EJB-Home access");
   }

   void initializeHomeObject(HomeObject ctx, String name) {
      ctx.setServer(this, name);
   }

   /**
    * These three getters ignore their argument and return the values cached at the end of
    * initialize.
    */
   String getHostNameAndPort(EjbConfig config) {
      return hostNameAndPort;
   }

   int getHostPort(EjbConfig config) {
      return hostPort;
   }

   String getHostName(EjbConfig config) {
      return hostName;
   }

   /**
    * A linear scan keeps homeNames free of duplicates when a name is registered both locally and
    * remotely.
    */
   void addJndiName(String jname) {
      for (int i = 0; i < homeNames.size(); i++) {
         if (((String)homeNames.elementAt(i)).equals(jname)) return;
      }
      this.homeNames.addElement(jname);
   }
   /**
    * The first entry for a name is stored directly, the second wraps both in a MultiHomes, and
    * later ones are appended; for example servers "A" then "B" for "Foo" leave homes mapping "Foo"
    * to a group of [A, B].
    */
   synchronized void addHome(String jname,Object ctx) {
      Object homeobj = homes.get(jname);
      if (homeobj == null) {
         homes.put(jname,ctx);
      } else {
         if (homeobj instanceof MultiHomes) {
            ((MultiHomes)homeobj).addHome(ctx);
         } else {
            homes.put(jname,new MultiHomes(homeobj,ctx));
         }
      }
      addJndiName(jname);
   }

   /**
    * A local home replaces an existing plain HomeObject under the same name instead of grouping
    * with it, while a server-reference entry is grouped with the new home.
    */
   synchronized void addLocalHome(String jname,Object ctx) {
      Object homeobj = homes.get(jname);
      if (homeobj != null) {
         if (homeobj instanceof MultiHomes) {
            ((MultiHomes)homeobj).addLocalHome(ctx);
         } else if (homeobj instanceof HomeObject) {
            homes.put(jname,ctx);
         } else {
            homes.put(jname,new MultiHomes(homeobj,ctx));
         }
      } else {
         homes.put(jname,ctx);
      }
      addJndiName(jname);
   }

   /**
    * Holds several homes for one JNDI name; getNextHome and removeHome are synchronized on the
    * group itself.
    */
   private class MultiHomes {
      int index = 0;
      Vector mhomes = new Vector();
      MultiHomes() { }
      MultiHomes(Object obj) {
         mhomes.addElement(obj);
      }
      MultiHomes(Object first,Object second) {
         mhomes.addElement(first);
         mhomes.addElement(second);
      }
      void addHome(Object obj) {
         mhomes.addElement(obj);
      }
      /**
       * Overwrites the first HomeObject in the group in place, so a redeploy keeps the group's
       * size and order.
       */
      void addLocalHome(Object obj) {  //Should be only one local home
         for (int i = 0; i < mhomes.size(); i++) {
            if (mhomes.elementAt(i) instanceof HomeObject) {
               mhomes.setElementAt(obj,i);
               return;
            }
         }
         mhomes.addElement(obj);
      }

      /**
       * Returns the first local HomeObject, or null when the group holds only server references.
       */
      HomeObject lookupHomeObject() {
         for (int i = 0; i < mhomes.size(); i++) {
            Object obj = mhomes.elementAt(i);
            if (obj instanceof HomeObject) return (HomeObject) obj;
         }
         return null;
      }
      /**
       * Rotates through the entries, wrapping index to 0 once it reaches the size, for example 0,
       * 1, 2, 0 for three entries. The modulo covers an index left past the end after a removal:
       * with index 2 and size 2, element 0 is returned and index resets to 0.
       */
      synchronized Object getNextHome() {
         if (mhomes.isEmpty()) return null;
         int j = index++;
         if (index >= mhomes.size()) index = 0;
         return mhomes.elementAt(j % mhomes.size());
      }
      /**
       * Vector.remove drops the first entry equal to obj, so an equal server-reference string
       * matches.
       */
      synchronized void removeHome(Object obj) {
         mhomes.remove(obj);
      }
      int size() {
         return mhomes.size();
      }
      Object elementAt(int i) {
         return mhomes.elementAt(i);
      }
   }

   /**
    * Deploys one bean from its loader and returns false after printing the reason to out; nothing
    * is registered until every check has passed.
    */
   boolean deployEjb(PrintStream out,Parameters params,
                     String ejbname,String homeName,EjbJarLoader ejbLoader) {
      // The JNDI name defaults to the bean name, and the data source defaults to the server-wide
      // defaultDataSource.
      String ejbJndiName = params.lookup("ejb." + ejbname + ".jndiName");
      if (ejbJndiName == null) ejbJndiName = ejbname;
      String dataSource = params.lookup("ejb." + ejbname + ".dataSource");
      if (dataSource == null) dataSource = params.lookup("defaultDataSource");

      String table = params.lookup("ejb." + ejbname + ".table");
      // The table defaults to the bean name only when a data source is known; for example bean
      // "Order" with a default data source gets table "Order".
      if (table == null && dataSource != null) table = ejbname;

      // Collects the ejb.<name>.field.* entries with the prefix stripped; for example
      // "ejb.Order.field.total" = "TOTAL_AMT" becomes total -> TOTAL_AMT. The map stays null when
      // there are none, and setMap is then skipped.
      HashMap map = null;
      String[] keys = params.getProps().getKeyList();
      String prefix = "ejb." + ejbname + ".field.";
      int numtoks = params.getProps().getSize();
      for (int i = 0; i < numtoks; i++) {
         if (keys[i].startsWith(prefix)) {
            String value = params.lookup(keys[i]);
            if (map == null) map = new HashMap();
            map.put(keys[i].substring(prefix.length()),value);
         }
      }
      // The implementation class is the home name plus "Impl", loaded through the bean's own
      // archive loader; for example "x.OrderHome" becomes "x.OrderHomeImpl".
      String ejbHomeImplName = homeName + "Impl";
      Class ejbHomeImplClass = null;
      try {
         ejbHomeImplClass = ejbLoader.loadClass(ejbHomeImplName,true);
      } catch (Exception e) {
         out.println("Did not find EJB Home implementation class \"" + ejbHomeImplName 
                                                                    + "\" for \"" + ejbname + "\"");
         return false;
      }
      try {
         // The home is obtained by calling the class's public static no-argument getInstance, with
         // a null target.
         Method getInstance = ejbHomeImplClass.getMethod("getInstance",noArgs);

         HomeObject newObj = null;
         try {
            newObj = (HomeObject) getInstance.invoke(null,noObjs);
         } catch (Exception exc) {
            out.println("Instantiation error for EJB Home class implementation \"" + ejbHomeImplName + "\": " + exc.getMessage());
            return false;
         }

         // The authorization calls later check against this bean name, not the JNDI name.
         newObj._ds_ejbName = ejbname;
         // loadCache and storeCache fall back to the server-wide defaults set in initialize.
         if (newObj instanceof EntityHomeObject) {
            if (map != null) ((EntityHomeObject)newObj).setMap(map);
            ((EntityHomeObject)newObj).loadCachingType = lookupCaching(params,"ejb." + ejbname + ".loadCache",defaultLoadCaching);
            ((EntityHomeObject)newObj).storeCachingType = lookupCaching(params,"ejb." + ejbname + ".storeCache",defaultStoreCaching);

            // Container-managed entity beans need both a table and a data source; bean-managed
            // ones skip this whole block.
            if (((EntityHomeObject) newObj).isCmp()) {
               if (table == null || dataSource == null) {
                  out.println("DataSource/Table not specified for entity bean \"" + ejbname + "\"");
                  return false;
               }

               try {
                  // Tries the name as given and then under "jdbc/"; for example "OrdersDB" and
                  // then "jdbc/OrdersDB".
                  DataSource dsobj = (DataSource) EjbContext.globalMap.get(dataSource);
                  if (dsobj == null) dsobj = (DataSource) EjbContext.globalMap.get("jdbc/" + dataSource);
                  if (dsobj == null) {
                     out.println("DataSource \"" + dataSource + "\" not found for entity bean \"" + ejbJndiName + "\"");
                     return false;
                  }
                  ((EntityHomeObject) newObj).setDataSource(dsobj);
               } catch (ClassCastException ce) {
                  out.println("JNDI object \"" + dataSource + "\" is not a valid " +
                                     "DataSource for entity bean \"" + ejbJndiName + "\"");
                  return false;
               }
        
               ((EntityHomeObject) newObj).setUpcaseColumnNames(
                           params.lookupBoolean("ejb." + ejbname + ".upcaseColumnNames",true));
               ((EntityHomeObject) newObj).setTable(table);
               ((EntityHomeObject) newObj).initialize();
            }
         }

         // The registration order sets refnum to the current size of homeRefs so that it equals
         // the home's index there, and then publishes the home under its JNDI name.
         homeObjects.put(homeName,newObj);
         initializeHomeObject(newObj,ejbJndiName);

         newObj.setRefnum(homeRefs.size());
         homeRefs.addElement(newObj);
         addLocalHome(ejbJndiName,newObj);
         System.out.println(
            "Deploying EJB-Home class \"" + homeName + "\" at JNDI name \"" + ejbJndiName + "\"");
         return true;
      } catch (Exception e) {
         out.println("Failed to deploy EJB-Home class \"" + homeName + "\": " + e.toString());
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Matches case-insensitively, mapping "on" to 0, "off" to 1 and "nochange" to 2; a missing,
    * empty or unrecognized value such as "maybe" returns localDefault.
    */
   int lookupCaching(Parameters params,String param,int localDefault) {
      String ret = params.lookup(param);
      if (ret == null || ret.equals("")) return localDefault;
          if (ret.equalsIgnoreCase("off")) return 1;
          else if (ret.equalsIgnoreCase("on")) return 0;
          else if (ret.equalsIgnoreCase("nochange")) return 2;
          else return localDefault;
   }

   /**
    * Returns false on the first deployment or validation failure; beans deployed before that point
    * stay registered.
    */
   public boolean initialize(String[] args,PrintStream out) throws IOException,ClassNotFoundException,
                                                                        IllegalAccessException,InstantiationException {
      WindowsServiceHandler.checkForService(args);

      String ejbname;
      int i;

      Parameters parms = config.getParameters();
      // A missing configuration file ends the process instead of returning false.
      if (parms.noConfigFile()) {
         System.err.println("Could not find initialization file, exiting");
         System.exit(1);
      }

      String[] defstr = new String[1];
      String authClassName = parms.lookup("authClass");
      // The authenticator class needs a public no-argument constructor, and a class that is not an
      // AuthCheck fails the cast.
      Class authClass = FileAuthenticator.class;
      if (authClassName != null) authClass = Class.forName(authClassName);
      authcheck = (AuthCheck) authClass.newInstance();
      // Sets static state on EjbObjectBase that every bean object shares.
      EjbObjectBase._ds_setAuthCheck(authcheck);
      EjbObjectBase._ds_setEncoder(encoder);

      String[] keys = parms.getProps().getKeyList();
      int numtoks = parms.getProps().getSize();
      Hashtable authParams = new Hashtable();
      String prefix = "authParam.";
      // authParam.* entries are passed with the prefix stripped; for example "authParam.file"
      // arrives as "file".
      for (i = 0; i < numtoks; i++) {
         if (keys[i].startsWith(prefix)) {
            authParams.put(keys[i].substring(prefix.length()),parms.lookup(keys[i]));
         }
      }
      authcheck.initialize(authParams);

      ctxmgr = (ServerContext) Callbacks.getJConnect().getObject("ejb.ini",ctxmgr);
      EjbObjectBase._ds_setCtx(ctxmgr);
      Misc.setContext(ctxmgr);

      // Read before any deployment because deployEjb uses them as fallbacks.
      defaultLoadCaching = lookupCaching(parms,"ejb.loadCache",0);
      defaultStoreCaching = lookupCaching(parms,"ejb.storeCache",2);
      String[] jars = parms.lookup("ejbJar",defstr);
      if (jars != null) {
         for (i = 0; i < jars.length; i++) {
            ejbLoaders.addElement(new EjbJarLoader(jars[i]));
         }
      }
      String ejbdir = parms.lookup("ejbDir");
      // A missing or non-directory ejbDir stops startup; only names ending in .jar or .ear in any
      // case, such as "Beans.JAR", are loaded.
      if (!(ejbdir == null || ejbdir.equals(""))) {
         File fld = new File(ejbdir);
         if (!fld.exists()) {
            out.println("ejbDir " + fld.getAbsolutePath() + ": Does not exist");
            return false;
         }
         if (!fld.isDirectory()) {
            out.println("ejbDir " + fld.getAbsolutePath() + ": Is not a directory");
            return false;
         }
         String[] files = fld.list();
         for (i = 0; i < files.length; i++) {
            if (files[i].toLowerCase().endsWith(".jar") ||
                files[i].toLowerCase().endsWith(".ear")) { 
               File file = new File(fld,files[i]);
               ejbLoaders.addElement(new EjbJarLoader(file));
            }
         }
      }

      int deployCount = 0;
      for (int k = 0; k < ejbLoaders.size(); k++) {
         EjbJarLoader ejbLoader = (EjbJarLoader) ejbLoaders.elementAt(k);
         Vector v = ejbLoader.getEjbNames();
         for (i = 0; i < v.size(); i++) {
            ejbname = (String)v.elementAt(i);
            // Records the current bean name under "ejb.name" in the parameter properties before
            // deploying it.
            parms.getProps().add("ejb.name",ejbname);
            String homeName = ejbLoader.getEjbHomeClass(ejbname);
            boolean res = deployEjb(out,parms,ejbname,homeName,ejbLoader);
            // The first failed bean aborts the whole startup.
            if (!res) {
               out.println("Pre-configured EJB Deployment failed!!");
               return false;
            }
            deployCount++;
         }
      }

      // Having no beans is only reported, not treated as an error.
      if (deployCount == 0) out.println("*** No EJBs deployed ***");
      if (!config.validate(out)) {
         return false;
      }

      // Runs only after validation succeeds, then applies the configured unuse timeout and
      // interval to the encoder.
      config.getParameters().processStartups();
      encoder.setTimeout(config.getUnuseTimeout(),config.getUnuseInterval());

      // The context manager receives the shared collections, and its initEjbServer supplies the
      // host name; the port falls back to 2050, giving for example "host:2050".
      ctxmgr.setParams(homeRefs,beanRefs,timechecks,config);
      hostName = ctxmgr.initEjbServer();
      hostPort = config.getPort(2050);
      hostNameAndPort = hostName + ":" + hostPort;
      return true;
   }

   /**
    * Returns the number of newly deployed beans, 0 when ejbDir is unset, missing or not a
    * directory, and -1 on the first failed deployment.
    */
   public int refreshEjbDir(PrintStream out) throws IOException {
      Parameters parms = config.getParameters();
      String ejbdir = parms.lookup("ejbDir");
      if (!(ejbdir == null || ejbdir.equals(""))) {
         File fld = new File(ejbdir);
         if (!fld.exists()) {
            return 0;
         }
         if (!fld.isDirectory()) {
            return 0;
         }
         String[] files = fld.list();
         int deployCount = 0;
         for (int i = 0; i < files.length; i++) {
            if (files[i].toLowerCase().endsWith(".jar") ||
                files[i].toLowerCase().endsWith(".ear")) { 
               File file = new File(fld,files[i]);
               String jarf = file.getAbsolutePath();
               long modTime = file.lastModified();
   
               boolean found = false;
               for (int k = 0; k < ejbLoaders.size(); k++) {
                  EjbJarLoader ejbLoader = (EjbJarLoader) ejbLoaders.elementAt(k);
                  // Matches on the absolute path ignoring case; a loader whose recorded time is 0
                  // or equals the file's time counts as current, and otherwise it is dropped so
                  // the archive is loaded again.
                  if (ejbLoader.getJarfile().equalsIgnoreCase(jarf)) {
                     if (ejbLoader.getLastModified() == 0 || ejbLoader.getLastModified() == modTime) found = true;
                     else {
                        ejbLoaders.removeElementAt(k);
                     }
                     break;
                  }
               }
               if (found) continue;
               EjbJarLoader ejbLoader = new EjbJarLoader(file);
               Vector v = ejbLoader.getEjbNames();
               for (int k = 0; k < v.size(); k++) {
                  String ejbname = (String)v.elementAt(k);
                  parms.getProps().add("ejb.name",ejbname);
                  String homeName = ejbLoader.getEjbHomeClass(ejbname);
                  boolean res = deployEjb(out,parms,ejbname,homeName,ejbLoader);
                  if (!res) {
                     out.println("Remote EJB Deployment failed!!");
                     return -1;
                  }
                  deployCount++;
               }
               // The loader is kept only after all its beans deploy, so an archive that failed is
               // retried on the next refresh.
               ejbLoaders.addElement(ejbLoader);
            }
         }
         return deployCount;
      }
      return 0;
   }

   /**
    * Continues through every home after a failure, printing each one, and returns false if any
    * failed.
    */
   public boolean initEjbEnvs(PrintStream out) {
      boolean res = true;
      for (Enumeration e = homeObjects.keys(); e.hasMoreElements(); ) {
         String key = (String)e.nextElement();
         HomeObject obj = (HomeObject) homeObjects.get(key);
         if (!obj.setEnvironment(homeObjects,EjbContext.globalMap,out)) {
            out.println("Error in setting up environment for EJB home-class \"" + key + "\"");
            res = false;
         }
      }
      return res;
   }

   /**
    * Null and server-reference strings are returned unchanged without authorization; a local home
    * is authorized against its bean name, and the user id is encoded before the context is
    * created.
    */
   Object authorizeEjbHome(Object obj,String userid,String ps,String ctx) throws RemoteException {
     if (obj == null) return null;
     if (obj instanceof String) return obj;
     HomeObject homeObject = (HomeObject)obj;
     if (!authcheck.authorize(homeObject._ds_ejbName,userid,ps,null)) {
       throw new RemoteException("Not authorized");
     }
     return homeObject.getHomeCtx(encoder.encodeObject(userid),ctx);
   }

   /**
    * Creates a home context without authorization or encoding of the user id.
    */
   EJBHome addCtxRef(HomeObject homeObject,String userId,String context) throws RemoteException {
     return homeObject.getHomeCtx(userId,context);
   }

   /**
    * Counts an access only when the name exists, and advances the group's rotation on every
    * lookup.
    */
   Object lookupHome(String ejbname) {
      Object v = this.homes.get(ejbname);
      if (v == null) return null;
      AdminServer.countAccess();
      if (v instanceof MultiHomes) {
         return ((MultiHomes)v).getNextHome();
      } else {
         return v;
      }
   }

   /**
    * Never returns a server reference: a name held only remotely throws, while an unknown name
    * returns null.
    */
   HomeObject lookupLocalHome(String ejbname) throws RemoteException {
      Object v = this.homes.get(ejbname);
      if (v == null) return null;
      AdminServer.countAccess();
      if (v instanceof MultiHomes) {
         HomeObject hobj = ((MultiHomes)v).lookupHomeObject();
         if (hobj != null) return hobj;
         else throw new RemoteException(ejbname + ": not found on this server");
      } else {
         if (v instanceof String) throw new RemoteException(ejbname + ": not found on this server");
         else return (HomeObject)v;
      }
   }

   /**
    * Applies the expiry flag, the round-robin lookup and then authorization.
    */
   public Object getEjbHome(String ejbname,String userid,String ps) throws RemoteException {
      if (evaluationExpired) throw new RemoteException(
        "*** This EJB server evaluation trial run has now expired. EJB server must be stopped and restarted to continue evaluation. ***");

      Object v = lookupHome(ejbname);
      return authorizeEjbHome(v,userid,ps,null);
   }

   /**
    * Prefers a local home within a group and strips a "Ctx" or "Impl" suffix, so "x.OrderHomeImpl"
    * gives "Class:x.OrderHome"; a remote entry gives "Server:" plus its reference. Falling back to
    * getNextHome advances the group's rotation.
    */
   public String getEjbClass(String ejbName) {
      Object oo = homes.get(ejbName);
      if (oo instanceof MultiHomes) {
         MultiHomes mh = (MultiHomes)oo;
         oo = mh.lookupHomeObject();
         if (oo == null) oo = mh.getNextHome();
      }
      if (oo == null) return null;
      if (oo instanceof String) return "Server:" + oo;
      String cls = oo.getClass().getName();
      if (cls.endsWith("Ctx")) cls = cls.substring(0,cls.length()-3);
      else if (cls.endsWith("Impl")) cls = cls.substring(0,cls.length()-4);
      return "Class:" + cls; 
   }

   /**
    * Only entity homes are passivated; other home types are left as they are.
    */
   public void onShutdown() {
      for (Enumeration e = homeObjects.elements(); e.hasMoreElements(); ) {
         Object oo = e.nextElement();
         if (oo instanceof EntityHomeObject) ((EntityHomeObject)oo).passivateAll();
      }
   }

   /**
    * Looks up by home class name and returns a context without checking authorization.
    */
   public EJBHome getEjbHomeByClassName(String homeClassName,String userId, String credential) throws RemoteException {
       HomeObject ctx = (HomeObject) homeObjects.get(homeClassName);
       if (ctx == null) throw new RemoteException(homeClassName + ": not found on this server");
       return addCtxRef(ctx, userId,credential);
   }

   /**
    * Returns the live Vector, so later registrations show up in it.
    */
   public Vector getEjbList() throws RemoteException {
       return homeNames;
   }

   public String getEjbServer(String objId) throws RemoteException {
       return null;
   }

   public boolean isNamingServer() throws RemoteException {
       return false;
   }

   /**
    * Authorizes against the home's bean name and encodes the user id; failures throw EJBException
    * rather than RemoteException.
    */
   public EJBObject locateEJBObject(EjbHandle handle, String userId,
                                     String credential,String ctxRef) throws RemoteException {
      HomeObject ctx = lookupLocalHome(handle.getHomeName());
      if (ctx == null) throw new EJBException("Home instance not found");
      if (!authcheck.authorize(ctx._ds_ejbName,userId,credential,null)) throw new EJBException("Not authorized");

      String encodedUserId = encoder.encodeObject(userId);
      return (EJBObject) ((EjbObjectBase)ctx.locateObject(handle))._ds_getBeanCtx(encodedUserId,ctxRef);
   }

   /**
    * Returns an EJBHome for an EjbHandle
    */
   public EJBHome locateEJBHome(EjbHandle handle, String userId,
                                           String credential,String ctxRef) throws RemoteException {

      // lookupLocalHome throws for remote-only names, and authorizeEjbHome returns null for an
      // unknown one.
      HomeObject ref = lookupLocalHome(handle.getHomeName());
      return (EJBHome) authorizeEjbHome(ref,userId,credential,ctxRef);
   }

   /**
    * Unlike the four-argument overload, this one does no authorization and passes the user id
    * unencoded.
    */
   public EJBObject locateEJBObject(EjbHandle handle, String userId,
                                     String credential) throws RemoteException {
      HomeObject ctx = lookupLocalHome(handle.getHomeName());
      if (ctx == null) throw new RemoteException("Home instance not found");
      return (EJBObject) ((EjbObjectBase)ctx.locateObject(handle))._ds_getBeanCtx(userId,credential);
   }

   /**
    * Returns a home context without authorization.
    */
   public EJBHome locateEJBHome(EjbHandle handle, String userId,
                                           String credential) throws RemoteException {
      HomeObject ref = lookupLocalHome(handle.getHomeName());
      if (ref == null) throw new RemoteException("Home instance not found");
      return ref.getHomeCtx(userId,credential);
   }
   
    /**
     * These three methods delegate to the remote reference supplied to the constructor.
     */
    public String getHostString() {
	return remoteRef.getHostString();
    }
      
    public EjbJndiRemote getRemoteJndiRef() throws RemoteException  {
    	return remoteRef.getRemoteJndiRef();
    }
    
    public LocalServerRef getLocalServerRef() throws RemoteException {
        return remoteRef.getLocalServerRef();
    }
  
   /**
    * Each name becomes a remote entry for sref; on first registration the caller's Vector itself
    * is stored, and later calls append to the stored one.
    */
   public void registerHomes(String sref,Vector vec) throws RemoteException {
      System.out.println(dtf.format(new Date())+": " + sref + " registered for naming service");
      for (int i = 0; i < vec.size(); i++) {
         addHome((String)vec.elementAt(i),sref);
      }
      if (registeredServers == null) registeredServers = new Hashtable();
      Vector vec2 = (Vector) registeredServers.get(sref);
      if (vec2 == null) registeredServers.put(sref,vec);
      else vec2.addAll(vec);
   }

   /**
    * Same bookkeeping as registerHomes for a single name.
    */
   public void registerHome(String sref,String classLoc) throws RemoteException {
      addHome(classLoc,sref);
      if (registeredServers == null) registeredServers = new Hashtable();
      Vector vec = (Vector) registeredServers.get(sref);
      if (vec == null) {
         vec = new Vector();
         registeredServers.put(sref,vec);
      }
      vec.addElement(classLoc);
   }

   /**
    * A group left with one entry is collapsed back to that entry, so [local, "B"] minus "B" maps
    * the name straight to the local home; a non-group entry is removed whatever it holds.
    */
   public void unregisterHome(String sref,String classLoc) throws RemoteException {
      synchronized (homes) {
         Object oo = homes.get(classLoc);
         if (oo instanceof MultiHomes) {
            MultiHomes multi = (MultiHomes)oo;
            multi.removeHome(sref);
            if (multi.size() == 0) {
               homes.remove(classLoc);
            } else if (multi.size() == 1) {
               homes.put(classLoc,multi.elementAt(0));
            }
         } else {
            homes.remove(classLoc);
         }
      }
      Vector vec = registeredServers == null ? null : (Vector) registeredServers.get(sref);
      if (vec != null) vec.remove(classLoc);
   }
   
   /**
    * Removes sref from every name it registered, collapsing groups as unregisterHome does, and
    * then forgets sref.
    */
   public void unregisterAll(String sref) throws RemoteException {
      Vector vec = registeredServers == null ? null : (Vector) registeredServers.get(sref);
      if (vec == null) {
         return;
      }
      synchronized (homes) {
         for (int i = 0; i < vec.size(); i++) {
            String classLoc = (String) vec.elementAt(i);
            Object oo = homes.get(classLoc);
            if (oo instanceof MultiHomes) {
               MultiHomes multi = (MultiHomes)oo;
               multi.removeHome(sref);
               if (multi.size() == 0) {
                  homes.remove(classLoc);
               } else if (multi.size() == 1) {
                  homes.put(classLoc,multi.elementAt(0));
               }
            } else {
               homes.remove(classLoc);
            }
         }
      }
      registeredServers.remove(sref);
   }

   /**
    * Lets callers check that this server still responds.
    */
   public boolean ping() throws RemoteException {
      return true;
   }
   
   /**
    * Removes every entry that the unresponsive server registered.
    */
   public void serverFailed(String threadName,String sref) throws RemoteException {
      System.out.println(dtf.format(new Date()) +
         ":*** EJB Server " + sref + " has stopped responding, removing from naming list ***");
      unregisterAll(sref);
   }

   public Vector getHomeNames() {return homeNames;}

    /**
     * Builds the codebase from class-path entries without spaces, each prefixed "file:" and joined
     * by spaces; for example "a.jar:lib" becomes "file:a.jar file:lib".
     */
    static void initProps(EjbServer srv) {
        Properties props = System.getProperties();
        props.put("java.naming.factory.initial", "obvetor.ejb.jndi.EjbContextFactory");

        StringBuffer sbuf = new StringBuffer();
        StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path"),
                System.getProperty("path.separator"));
        for ( ; st.hasMoreTokens(); ) {
            String tok = st.nextToken();
            if (tok.indexOf(' ') != -1) continue;
            if (sbuf.length() > 0) sbuf.append(" ");
            sbuf.append("file:");
            sbuf.append(tok);
        }
        props.put("java.rmi.server.codebase", sbuf.toString());
        System.setProperties(props);
    }

    /**
     * Logging starts first; failures in logging or configuration exit with status 0, and the
     * protocol setting picks the IIOP or JRMP startup path.
     */
    public static void main(String[] args) {
        try {
            Logger.startLogging(args,"Ejblog");
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(0);
        }

        System.out.println("Blazix EJB Server 1.2");
        System.out.println("Copyright (C) Acme Corp, 2001-2002");
        System.out.println("All rights reserved");
                                                                             
        EjbConfig ejbConfig = new EjbConfig();
        if (!ejbConfig.initialize(System.out,args,EjbContext.globalMap,true)) {
           Logger.closeLogger();
           System.exit(0);
        }

       if (ejbConfig.useIiop())    //Set up for IIOP
          EjbServerIIOP.serverMain(args,ejbConfig);
       else {               //Set up for JRMP
          EjbServerJRMP.serverMain(args,ejbConfig);
       }
    }
}
