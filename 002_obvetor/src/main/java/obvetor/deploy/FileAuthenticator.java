/*
 * Decides bean access from a comma-separated file whose lines hold bean, user, optional password
 * and optional roles. initialize reads the file named by the "file" key into authList, a table
 * from bean name to a table from lowercased user to an array whose slot 0 is the password (or
 * null) and whose later slots are roles. Before each check, refresh re-reads the file whenever its
 * modification time changes. Checks fall back to the "*" bean, and addAuthorization appends a line
 * through the last constructed instance, which the next refresh picks up.
 */
package obvetor.deploy;

import obvetor.server.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.servlet.ServletRequest;

/** Default user authenticator based on a comma-separated file.
*/
public class FileAuthenticator implements AuthCheck {
/**
 * Set by the constructor, so addAuthorization works only after some FileAuthenticator has been
 * constructed.
 */
static FileAuthenticator instance = null;

  Hashtable authList = null;
  File authFile = null;
  /**
   * Modification time of authFile when it was last read; refresh compares against it.
   */
  long authTime = 0;

  public FileAuthenticator() {
    instance = this;
  }

  public boolean authorize(String beanName, String user, String password, ServletRequest request) {
    refresh();
    // With no table loaded, or no entry for the bean or for "*", the request is allowed; a known
    // bean refuses a null, empty or unlisted user.
    if (authList == null) return true;
    Hashtable bean = (Hashtable)authList.get(beanName);
    if (bean == null) bean = (Hashtable)authList.get("*");
    if (bean == null) return true;
    if (user == null || user.equals("")) return false;
    // Users and passwords were lowercased when read, so user lookup and the equalsIgnoreCase
    // password test are case-insensitive; a null entry[0] means no password is required.
    String[] entry = (String[])bean.get(user.toLowerCase());
    if (entry == null) return false;
    if (entry[0] == null) return true;
    if (password == null) return false;
    return (password.equalsIgnoreCase(entry[0]));
  }

  public boolean isUserInRole(String beanName, String user, String role) {
    refresh();
    if (authList == null) return true;
    Hashtable bean = (Hashtable)authList.get(beanName);
    if (bean == null) bean = (Hashtable)authList.get("*");
    if (bean == null) return true;
    if (user == null || user.equals("")) return false;
    String[] entry = (String[])bean.get(user.toLowerCase());
    if (entry == null) return false;
    // An entry without roles counts as holding every role; for "*,bob,pw,admin" the entry is
    // {"pw","admin"}, so role "Admin" matches and "guest" does not.
    if (entry.length == 1) return true;
    for (int i = 1; i < entry.length; i++)
      if (role.equalsIgnoreCase(entry[i])) return true;
    return false;
  }

  public boolean isUserInAnyRole(String beanName, String user, String[] roles) {
    refresh();
    if (authList == null) return true;
    Hashtable bean = (Hashtable)authList.get(beanName);
    if (bean == null) bean = (Hashtable)authList.get("*");
    if (bean == null) return true;
    if (user == null || user.equals("")) return false;
    String[] entry = (String[])bean.get(user.toLowerCase());
    if (entry == null) return false;
    if (entry.length == 1) return true;
    for (int i = 1; i < entry.length; i++)
      for (int j = 0; j < roles.length; j++)
        if (roles[j].equalsIgnoreCase(entry[i])) return true;
    return false;
  }

  /**
   * Creates the table lazily, rechecking under the lock so concurrent callers end up sharing one
   * table.
   */
  Hashtable getAuthTable() {
    if (authList != null) return authList;
    synchronized (this) {
      if (authList == null) authList = new Hashtable();
    }
    return authList;
  }

  /**
   * Same double check as getAuthTable, so a bean table is created and stored once per name.
   */
  Hashtable getBeanTable(String name) {
    Hashtable bean;
    bean = (Hashtable)getAuthTable().get(name);
    if (bean == null) {
      synchronized (this) {
        bean = (Hashtable)getAuthTable().get(name);
        if (bean == null) {
          bean = new Hashtable();
          getAuthTable().put(name, bean);
        }
      }
    }
    return bean;
  }

  Hashtable readFile(File f) throws IOException {
    BufferedReader r = new BufferedReader(new FileReader(f));
    String line = null;
    Hashtable tab = new Hashtable();
    try {
      while ((line = r.readLine()) != null) {
        line = line.trim();
        if (line.equals("") || line.startsWith("#") || line.startsWith(";"))
          continue;
     // The -1 limit keeps trailing empty fields, so "b,u,," gives four; a line with fewer than two
     // fields reaches the catch and becomes an IOException naming the line.
     String[] fields = line.split(",", -1);
     if (fields.length < 2) throw new NoSuchElementException();
     String bean = fields[0];
        String user = fields[1].toLowerCase();
        String password = null;
        Vector roles = null;
        if (fields.length > 2) {
          // An empty password field, as addEntry writes it for a user without one, means none.
          if (!fields[2].equals("")) password = fields[2].toLowerCase();
          if (fields.length > 3) {
            roles = new Vector();
            for (int k = 3; k < fields.length; k++) roles.addElement(fields[k].toLowerCase());
          }
        }
        String[] entry;
        // For "*,ann,,r1,r2" the entry becomes {null,"r1","r2"}.
        if (roles == null || roles.size() == 0) entry = new String[1];
        else {
          entry = new String[1+roles.size()];
          for (int k = 0; k < roles.size(); k++) entry[1+k] = (String)roles.elementAt(k);
        }
        entry[0] = password;
        Hashtable beanTable = (Hashtable)tab.get(bean);
        if (beanTable == null) {
          beanTable = new Hashtable();
          tab.put(bean,beanTable);
        }
        // A later line for the same bean and user replaces the earlier entry.
        beanTable.put(user, entry);
      }
      r.close();
      // Clearing r keeps the finally block from closing the reader a second time.
      r = null;
      return tab;
    } catch (NoSuchElementException x) {
      throw new IOException("Incorrect Line: "+line);
    } finally {
      if (r != null) {
        try { r.close(); } catch (Throwable x) {}
      }
    }
  }

  void refresh() {
    if (authFile == null) return;
    // Checked once without the lock and again inside it, so only one thread reloads; authTime is
    // updated before reading, so a file that fails to parse keeps the old table and is not retried
    // until it changes again.
    if (authFile.lastModified() == authTime) return;
    if (!authFile.exists()) return;
    synchronized (authFile) {
      if (authFile.lastModified() == authTime) return;
      authTime = authFile.lastModified();
      try {
        authList = readFile(authFile);
      } catch (Exception x) {
        x.printStackTrace();
      }
    }
  }

  public static void addAuthorization(String bean, String user, String passwd, String[] roles) throws IOException { instance.addEntry(bean, user, passwd, roles); }

  /**
   * Writes the password field, empty when passwd is null, only if a password or roles exist, then
   * appends the line to authFile; it takes effect once refresh sees the new modification time.
   */
  synchronized void addEntry(String bean, String user, String passwd, String[] roles) throws IOException {
  StringBuffer r = new StringBuffer();
    if (bean == null) bean = "*";
    r.append(bean).append(',');
    r.append(user);
    if (passwd != null || (roles != null && roles.length > 0)) {
      r.append(',');
      if (passwd != null) r.append(passwd);
      if (roles != null && roles.length > 0) {
        for (int k = 0; k < roles.length; k++) r.append(',').append(roles[k]);
      }
    }
    PrintWriter w = new PrintWriter(new FileWriter(authFile.getAbsolutePath(), true));
    w.println(r.toString());
    w.close();
  }

/**
 *  For comments on the initialize method, see obvetor.deploy.AuthCheck
 *  @see obvetor.deploy.AuthCheck#initialize(Hashtable)
 */
  public void initialize(Hashtable info) {
  String fn;
    Enumeration en = info.keys();
    while (en.hasMoreElements()) {
      String k = (String)en.nextElement();
      // Any key other than "file", in any case, closes the logger and ends the process.
      if (!k.equalsIgnoreCase("file")) {
        System.out.println("Configuration error:  \"authParam."+k+"\" is invalid for default file authenticator");
        Logger.closeLogger();
        System.exit(1);
      }
    }
    fn = (String)info.get("file");
    // Without a file, authFile stays null, refresh does nothing and every check allows.
    if (fn == null) return;
    authFile = new File(fn);
    try {
      // A read failure at startup ends the process, unlike in refresh, which keeps the previous
      // table.
      authList = readFile(authFile);
      authTime = authFile.lastModified();
    } catch (Exception x) {
      System.err.println("Error reading authorization file "+authFile.getAbsolutePath());
      x.printStackTrace();
      Logger.closeLogger();
      System.exit(1);
    }
  }

}
