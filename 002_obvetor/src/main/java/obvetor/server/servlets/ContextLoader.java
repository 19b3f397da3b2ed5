package obvetor.server.servlets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The class loader of an application. The parent is asked first; then an application with a
 * WEB-INF/web.xml finds its classes in WEB-INF/classes and in what ClassPathTokens walks over
 * WEB-INF/lib (the folder, its jars, the server's class path). It also loads the classFile of a
 * configured servlet: a class file is defined from its bytes, a jar, zip or class folder is
 * searched for className.
 */
public class ContextLoader extends ClassLoader {

    /** The server's own class path, the last part of ClassPathTokens. */
    static String[] origClassPath = System.getProperty("java.class.path").split(File.pathSeparator);

    File[] path = new File[0];
    Hashtable zips = new Hashtable();              // File -> its open ZipFile

    ContextLoader(ClassLoader parent) {
        super(parent);
    }

    /** The loader of the application with this WEB-INF folder. */
    ContextLoader(ClassLoader parent, File webInf) {
        super(parent);
        Vector v = new Vector();
        v.addElement(new File(webInf, "classes"));
        Context.classDir = new File(webInf, "lib");
        ClassPathTokens tokens = new ClassPathTokens();
        // hasMoreTokens() counts only the server's class path, so the walk ends on null
        for (File f = tokens.nextFile(); f != null; f = tokens.nextFile()) v.addElement(f);
        path = (File[])v.toArray(path);
    }

    protected Class findClass(String name) throws ClassNotFoundException {
        String entry = name.replace('.', '/') + ".class";
        for (int i = 0; i < path.length; i++) {
            try {
                byte[] b = readEntry(path[i], entry);
                if (b != null) return defineClass(name, b, 0, b.length);
            } catch (IOException e) {
                // not a readable folder or archive: go on with the next one
            }
        }
        throw new ClassNotFoundException(name);
    }

    /** The bytes of entry in the folder or archive f; null when it is not there. */
    byte[] readEntry(File f, String entry) throws IOException {
        if (f.isDirectory()) {
            File c = new File(f, entry);
            return c.isFile() ? Files.readAllBytes(c.toPath()) : null;
        }
        if (!f.isFile()) return null;
        ZipFile z = (ZipFile)zips.get(f);
        if (z == null) {
            z = new ZipFile(f);
            zips.put(f, z);
        }
        ZipEntry ze = z.getEntry(entry);
        if (ze == null) return null;
        InputStream in = z.getInputStream(ze);
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    /** Each call uses a new loader, so a servlet loaded again picks up a changed file. */
    static Class loadClassFile(String classFile, String className, Context ctx)
            throws IOException, ClassNotFoundException {
        File file = new File(classFile);
        if (file.isFile() && classFile.toLowerCase().endsWith(".class")) {
            byte[] b = Files.readAllBytes(file.toPath());
            return new ContextLoader(ctx.loader).defineClass(null, b, 0, b.length);
        }
        return new URLClassLoader(new URL[] { file.toURI().toURL() }, ctx.loader).loadClass(className);
    }
}
