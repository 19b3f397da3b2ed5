/*
 * Walks a class path in order: first Context.classDir itself, then each .jar or .zip directly in
 * it (case-insensitive), then each ContextLoader.origClassPath entry. nextFile returns null once
 * all of them are used.
 */
package obvetor.server.servlets;

import java.io.File;

class ClassPathTokens {
    File classDirFile = null;
    File[] jars = null;
    int jindex = 0;
    int cindex = 0;

    ClassPathTokens() {
        classDirFile = Context.classDir;
        // listFiles gives null when classDir is not a readable directory; the archive step is then
        // skipped.
        if (classDirFile != null) jars = classDirFile.listFiles();
    }

    /**
     * Only the origClassPath position is checked; the directory and its archives don't affect the
     * result.
     */
    boolean hasMoreTokens() {
        return cindex < ContextLoader.origClassPath.length;
    }

    public File nextFile() {
        if (classDirFile != null) {
            File tmp = classDirFile;
            classDirFile = null;
            return tmp;
        }
        if (jars != null) {
            while (jindex < jars.length) {
                File file = jars[jindex++];
                String fileName = file.getName().toLowerCase();
                if (fileName.endsWith(".jar") || fileName.endsWith(".zip")) {
                    return file;
                }
            }
        }
        if (cindex >= ContextLoader.origClassPath.length) return null;
        return new File(ContextLoader.origClassPath[cindex++]);
    }
}
