package obvetor.server.servlets;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

/**
 * The class loader of an application. It also loads the classFile of a configured servlet: a
 * class file is defined from its bytes, a jar, zip or class folder is searched for className.
 */
public class ContextLoader extends ClassLoader {

    /** The server's own class path, the last part of ClassPathTokens. */
    static String[] origClassPath = System.getProperty("java.class.path").split(File.pathSeparator);

    ContextLoader(ClassLoader parent) {
        super(parent);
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
