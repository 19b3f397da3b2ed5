package obvetor.ejbtools;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Test helper: builds a bean jar from the test beans in src/test/resources/ejb (a stateful and a
 * stateless session bean and a CMP entity bean, with ejb-jar.xml and EjbFinders.ini) and runs
 * the EJB compiler on it in a child JVM, as "java obvetor.ejbtools.EjbCompiler -t tmp in.jar
 * out.jar" does.
 */
public class BeanJars
{
	static final File SOURCES = new File("src/test/resources/ejb");

	/** Builds dir/in.jar and compiles it to dir/out.jar; fails if the compiler did not succeed */
	public static File outJar(File dir) throws Exception
	{
		File out = new File(dir, "out.jar");
		String log = compile(dir, inJar(dir, "ejb-jar.xml"), out);
		if (!out.exists() || log.indexOf("EJB compilation successful") < 0)
			throw new IllegalStateException("EJB compiler failed:\n" + log);
		return out;
	}

	/** Compiles the test bean sources and jars them with the descriptor named as META-INF/ejb-jar.xml */
	public static File inJar(File dir, String descriptor) throws Exception
	{
		File classes = new File(dir, "classes");
		classes.mkdirs();
		List<String> args = new ArrayList<String>();
		args.add("-d");
		args.add(classes.getPath());
		args.add("-cp");
		args.add(System.getProperty("java.class.path"));
		File[] sources = new File(SOURCES, "testbeans").listFiles();
		for (File f : sources)
			args.add(f.getPath());
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		if (javac.run(null, null, null, args.toArray(new String[0])) != 0)
			throw new IllegalStateException("test beans do not compile");
		File jar = new File(dir, "in.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			add(out, "META-INF/ejb-jar.xml", new File(SOURCES, descriptor));
			add(out, "EjbFinders.ini", new File(SOURCES, "EjbFinders.ini"));
			for (File f : new File(classes, "testbeans").listFiles())
				add(out, "testbeans/" + f.getName(), f);
		}
		return jar;
	}

	static void add(JarOutputStream out, String name, File f) throws Exception
	{
		out.putNextEntry(new ZipEntry(name));
		out.write(Files.readAllBytes(f.toPath()));
		out.closeEntry();
	}

	/**
	 * Runs the EJB compiler on in, writing out, with dir/tmp as its temporary directory and dir as
	 * working directory; returns what it printed
	 */
	public static String compile(File dir, File in, File out, String... options) throws Exception
	{
		File tmp = new File(dir, "tmp");
		tmp.mkdirs();
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("obvetor.ejbtools.EjbCompiler");
		for (String o : options)
			cmd.add(o);
		cmd.add("-t");
		cmd.add(tmp.getAbsolutePath());
		cmd.add(in.getAbsolutePath());
		cmd.add(out.getAbsolutePath());
		File log = new File(dir, "compiler.log");
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
			.redirectOutput(log).start();
		try {
			if (!p.waitFor(120, TimeUnit.SECONDS))
				throw new IllegalStateException("EJB compiler did not finish");
		} finally {
			p.destroyForcibly();
		}
		return new String(Files.readAllBytes(log.toPath()));
	}
}
