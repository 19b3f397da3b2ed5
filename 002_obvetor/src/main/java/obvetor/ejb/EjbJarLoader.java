package obvetor.ejb;

import obvetor.utils.XmlElement;
import obvetor.utils.XmlParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/** Class loader for EJB jar files.
  The EJB jar file is a zip file that contains java classes
  and the meta-info of the bean in <code>META-INF/ejb-jar.xml</code>.
*/
public class EjbJarLoader extends java.lang.ClassLoader
{

  Hashtable classCache = new Hashtable();

  Vector ejbNames = new Vector();
  Hashtable ejbHomeClasses = new Hashtable();

  String jarFile;

  Hashtable byteCache;

  static final Class[] noArgs = new Class[] {};
  static final Object[] noObjs = new Object[] {};

  Vector linkedLoaders = null;
  long lastModified = 0;

  /** Creates a new class loader.
    @param f A zip file object of the JAR file of the EJB
    @throws IOException Thrown if jar file does not exist or is corrupt
  */
  public EjbJarLoader(File f) throws IOException {
    this(f.getAbsolutePath());
    lastModified = f.lastModified();
  }

  /** Creates a new class loader.
      @param fn Full name of the zip file
      @throws IOException Thrown if jar file does not exist or is corrupt
  */
  public EjbJarLoader(String fn) throws IOException {
    jarFile = fn;
    ZipFile f;
    try {
      f = new ZipFile(jarFile);
    } catch (ZipException x) {
      throw new IOException("Unable to read JAR file \""+jarFile+"\"");
    }
    Enumeration en = f.entries();
    byteCache = new Hashtable();
    ZipEntry ze;
    String name;
    boolean foundMetaInf = false;
    try {
      while (en.hasMoreElements()) {
        ze = (ZipEntry)en.nextElement();
        name = ze.getName();
        if (name.endsWith(".class")) {
          loadClassBytes(f, ze);
        } else if (name.equalsIgnoreCase("META-INF/ejb-jar.xml") || name.equalsIgnoreCase("META-INF\\ejb-jar.xml")) {
          foundMetaInf = true;
          loadMetaInf(f, ze);
        }
      }
    } finally {
      f.close();
    }
    if (!foundMetaInf) throw new IOException("Deployment descriptor (META-INF/ejb-jar.xml) not found in EJB jar file");
  }

  /** Obtains date and time that this JAR file was last modified */
  public long getLastModified() { return lastModified; }

  /** Obtains the name of the JAR file */
  public String getJarfile() { return jarFile; }

  /** Adds another class loader that is to be used if the class
    is not found in this class loader.
    @param el The external class loader
  */
  public synchronized void addLinkedLoader(EjbJarLoader el) {
    if (linkedLoaders != null) {
      for (int i = 0; i < linkedLoaders.size(); i++) {
        if (el.equals(linkedLoaders.elementAt(i))) return;
      }
    } else {
      linkedLoaders = new Vector();
    }
    linkedLoaders.addElement(el);
  }

  /** Obtains the file name of the jar file being loaded by this
    class loader
  */
  public String getFilename() { return jarFile; }

  /** Returns list of enterprise java bean (EJB) names in the JAR file.
    EJB name is the name of the EJB defined in the Deployment Descriptor.
    @return list with EJB names
  */
  public Vector getEjbNames() { return ejbNames; }

  /** Returns the fully qualified name of the EJB home interface
    class for the named bean.
    @param name The name of the EJB
    @return The name of the home interface class, or <code>null</code> if the name is invalid
  */
  public String getEjbHomeClass(String name) { return (String)(ejbHomeClasses.get(name)); }

  // Loads META-INF info from ejb-jar.xml.
  void loadMetaInf(ZipFile f, ZipEntry ze) throws IOException {
  BufferedInputStream inp = new BufferedInputStream(f.getInputStream(ze));
  XmlParser x = new XmlParser(inp);
  XmlElement ee = x.parse();
    inp.close();
    if (x.errorInFile())
      throw new IOException("META-INF/ejb-jar.xml line "+x.getErrorLine()+": "+x.getError());
    if (ee.eltype != 1 || !ee.content.equalsIgnoreCase("ejb-jar"))
      throw new IOException("META-INF/ejb-jar.xml must have a root tag named \"ejb-jar\"");
    for (ee = ee.sub; ee != null; ee = ee.next) {
      if (ee.content.equalsIgnoreCase("enterprise-beans")) {
        processBean(ee);
      }
    }
  }

  // Processes <enterprise-beans> of ejb-jar.xml
  void processBean(XmlElement ebeans) throws IOException {
  XmlElement bean;
  String name;
  String home;
    for (bean = ebeans.sub; bean != null; bean = bean.next) {
      if (bean.content.equalsIgnoreCase("session") || bean.content.equalsIgnoreCase("entity")) {
        name = home = null;
        for (XmlElement el = bean.sub; el != null; el = el.next) {
          if (el.content.equalsIgnoreCase("ejb-name")) {
            name = el.getIncludedContent();
          } else if (el.content.equalsIgnoreCase("home")) {
            home = el.getIncludedContent();
          }
        }
        if (name == null) throw new IOException("ejb-name not found in META-INF");
        if (home == null) throw new IOException("home not found for ejb-name "+name+" in META-INF");
        ejbNames.addElement(name);
        ejbHomeClasses.put(name, home);
      }
    }
  }

  // Loads class bytes from the ZIP archive
  void loadClassBytes(ZipFile f, ZipEntry ze) throws IOException {
  InputStream inp = f.getInputStream(ze);
  int sz = (int)ze.getSize();
  byte[] b = null;
    if (sz == -1) {
      ByteArrayOutputStream z = new ByteArrayOutputStream();
      int c;
      while((c = inp.read()) != -1) z.write(c);
      b = z.toByteArray();
    } else {
    int offset = 0;
    int count;
      b = new byte[sz];
      while (sz > 0) {
        count = inp.read(b, offset, sz);
        if (count < 0) throw new IOException("Truncated entry "+ze.getName()+" in \""+jarFile+"\"");
        offset += count;
        sz -= count;
      }
    }
    inp.close();
  String s = ze.getName();
    s = s.substring(0, s.length()-6).replace('/','.');
    byteCache.put(s, b);
  }

  void loadClasses() {
  Class c;
    for (Enumeration en = byteCache.elements(); en.hasMoreElements(); ) {
    byte[] b = (byte[])en.nextElement();
      c = defineClass(null, b, 0, b.length);
      if (c == null) throw new ClassFormatError();
      String n = c.getName();
      if (classCache.get(n) == null) {
        classCache.put(n, c);
      }
    }
    byteCache = null;
    for (Enumeration en = classCache.elements(); en.hasMoreElements(); ) {
      this.resolveClass((Class)en.nextElement());
    }
  }

  Class loadJarClass(ZipFile f, ZipEntry ze) throws IOException {
  InputStream inp = f.getInputStream(ze);
  int sz = (int)ze.getSize();
  byte[] b = null;
    if (sz == -1) {
      java.io.ByteArrayOutputStream z = new java.io.ByteArrayOutputStream();
      int c;
      while((c = inp.read()) != -1) z.write(c);
      b = z.toByteArray();
    } else {
    int offset = 0;
    int count;
      b = new byte[sz];
      while (sz > 0) {
        count = inp.read(b, offset, sz);
        if (count < 0) throw new IOException("Truncated entry "+ze.getName()+" in \""+jarFile+"\"");
        offset += count;
        sz -= count;
      }
    }
    inp.close();
    Class c = defineClass(null, b, 0, b.length);
    if (c == null) throw new ClassFormatError();
    String n = c.getName();
    Class ret = (Class)classCache.get(n);
    if (ret != null) return ret;
    classCache.put(n, c);
    resolveClass(c);
    return c;
  }

  /** Returns <code>true</code> if a class is available to be loaded
    from the JAR file. Does not include the other classes loaded from
    external loaders; use loadClass to find out if an external class
    loader has a class defined.
    @param name The name of the class to find (fully qualified with package name)
  */
  public boolean hasClass(String name) {
    return (classCache.get(name) != null ||
            (byteCache != null && byteCache.get(name) != null));
  }

  /** Loads a class from the JAR file.
    @param name The name of the class to load (fully qualified with package name)
    @param resolve <code>true</code> if the class is to be resolved right away
    @return The class loaded
    @throws ClassNotFoundException Thrown when the class was not found
  */
  public Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
  Class c = (Class)classCache.get(name);
    if (c == null && byteCache != null) {
    byte[] b = (byte[])byteCache.get(name);
      if (b != null) {
        c = defineClass(null, b, 0, b.length);
        if (!name.equals(c.getName())) {
          c = null;
        } else {
          classCache.put(name, c);
          byteCache.remove(name);
          if (byteCache.isEmpty()) byteCache = null;
        }
      }
    }
    if (c == null && linkedLoaders != null) {
      for (int i = 0; i < linkedLoaders.size(); i++) {
      EjbJarLoader el = (EjbJarLoader)linkedLoaders.elementAt(i);
        if (el.hasClass(name)) {
          c = el.loadClass(name, resolve);
          break;
        }
      }
    }
    if (c == null) c = findSystemClass(name);
    if (c != null) {
      classCache.put(name, c);
    }
    if (resolve) {
      resolveClass(c);
    }
    return c;
  }

}
