package obvetor.testutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs a main class in a child JVM with the test's class path, collects its output
 * (stdout and stderr together) and waits for a text in it. Call stop() in @After.
 */
public class ChildProcess {

    public final Process process;
    final StringBuffer output = new StringBuffer();

    /** Starts mainClass with args in dir (null: the current folder) */
    public ChildProcess(File dir, String mainClass, String... args) throws IOException {
        this(dir, new String[0], mainClass, args);
    }

    /** The same, with JVM options (e.g. "-Dname=value") before the class path */
    public ChildProcess(File dir, String[] jvmOptions, String mainClass, String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.addAll(Arrays.asList(jvmOptions));
        cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) {
                    synchronized (this) {
                        output.append(line).append('\n');
                        notifyAll();
                    }
                }
            } catch (IOException e) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Waits up to millis for text in the output; true when it came */
    public synchronized boolean waitFor(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (output.indexOf(text) < 0) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            wait(left);
        }
        return true;
    }

    public synchronized String output() {
        return output.toString();
    }

    /** Waits up to millis for the process to end; its exit code, or null while it runs */
    public Integer waitForExit(long millis) throws InterruptedException {
        return process.waitFor(millis, TimeUnit.MILLISECONDS) ? process.exitValue() : null;
    }

    public void stop() {
        process.destroyForcibly();
    }

    /** A port that is free on this machine now */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Deletes a file, or a folder with all it holds */
    public static void delete(File f) {
        File[] fs = f == null ? null : f.listFiles();
        if (fs != null) for (File c : fs) delete(c);
        if (f != null) f.delete();
    }
}
