/*
 * Runs EjbCompiler in a child JVM through BeanJars on the test beans, under three descriptors: a
 * valid one, one breaking a bean rule, and one with a synchronized-method problem. It then
 * inspects the output jar, the log and the sources kept in dir/tmp. Two tests drive the generators
 * directly on the nested App types and read what they write into the same tmp folder. generated
 * reads those sources back.
 */
package obvetor.ejbtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.zip.ZipFile;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.FinderException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EjbCompilerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void compilesBeanJarIntoGeneratedClasses() throws Exception
	{
		File dir = folder.getRoot();
		File out = new File(dir, "out.jar");
		// -keepgenerated keeps the generated .java files in dir/tmp, where generated reads them.
		String log = BeanJars.compile(dir, BeanJars.inJar(dir, "ejb-jar.xml"), out, "-keepgenerated");
		assertTrue(log, log.contains("EJB compilation successful"));

		Set<String> names = new HashSet<String>();
		try (ZipFile zip = new ZipFile(out)) {
			zip.stream().forEach(e -> names.add(e.getName()));
		}
		assertTrue(names.contains("META-INF/ejb-jar.xml"));
		for (String c : new String[] { "CounterBean", "CounterHome", "GreeterBean", "GreeterHome", "ItemBean", "ItemHome" }) {
			// Every bean and home class gets both an Impl and a Ctx class.
			assertTrue(c, names.contains("testbeans/" + c + "Impl.class"));
			assertTrue(c, names.contains("testbeans/" + c + "Ctx.class"));
		}

		// A transaction rule with method-params holds for that overload only
		String greeter = generated(dir, "GreeterBeanImpl");
		// The two greet overloads split the source into three parts, the first being the text
		// before the first overload.
		String[] overloads = greeter.split("public java.lang.String greet\\(");
		assertEquals(3, overloads.length);
		for (int i = 1; i < 3; i++) {
			// The parameter list up to ')' names the overload: only greet(String, int) has
			// _ds_arg_1. That overload must attach with NotSupported, the other with Required.
			boolean withTimes = overloads[i].substring(0, overloads[i].indexOf(')')).contains("int _ds_arg_1");
			assertTrue(overloads[i].contains(withTimes ? "attachInstance( this, TX_NOT_SUPPORTED )" : "attachInstance( this, TX_REQUIRED )"));
		}
		// Home metadata tells session from entity and stateless from stateful
		assertTrue(generated(dir, "GreeterHomeCtx").contains("null, true, true );"));
		assertTrue(generated(dir, "CounterHomeCtx").contains("null, true, false );"));
		assertTrue(generated(dir, "ItemHomeCtx").contains("null, false, false );"));
	}

	@Test
	public void reportsBeanThatBreaksTheRules() throws Exception
	{
		File dir = folder.getRoot();
		File out = new File(dir, "out.jar");
		// The compiler must name CounterBean and the rule it breaks, and must write no out.jar.
		String log = BeanJars.compile(dir, BeanJars.inJar(dir, "bad-ejb-jar.xml"), out);
		assertTrue(log, log.contains("testbeans.CounterBean Validation Error"));
		assertTrue(log, log.contains("stateless bean may not take any parameters"));
		assertFalse(log.contains("EJB compilation successful"));
		assertFalse(out.exists());
	}

	@Test
	public void reportsSynchronizedBeanMethodOutsideRequiredTransaction() throws Exception
	{
		File dir = folder.getRoot();
		String log = BeanJars.compile(dir, BeanJars.inJar(dir, "sync-ejb-jar.xml"), new File(dir, "out.jar"));
		// Only total is reported; add and afterBegin must not be.
		assertTrue(log, log.contains("found \"unspecified (NotSupported)\" for method total"));
		assertFalse(log, log.contains("for method add") || log.contains("for method afterBegin"));
	}

	/**
	 * A minimal entity whose create and finder declare IOException as an application exception;
	 * the bean class has only the finder.
	 */
	public interface App extends EJBObject {}

	public interface AppHome extends EJBHome
	{
		App create() throws CreateException, RemoteException, IOException;
		App findByPrimaryKey(Integer key) throws FinderException, RemoteException, IOException;
	}

	public static class AppBean
	{
		public Integer ejbFindByPrimaryKey(Integer key) { return key; }
	}

	@Test
	public void generatesEntityWithoutKeyFieldsThatReturnsInstancesToPool() throws Exception
	{
		File dir = folder.getRoot();
		File tmp = folder.newFolder("tmp");
		// The folder must be dir/tmp, because generated reads from there.
		EjbGenerator remote = new EjbGenerator(App.class, tmp), key = new EjbGenerator(Integer.class, tmp);
		EntityBeanGenerator bean = new EntityBeanGenerator(AppBean.class, tmp, remote, key, new HashMap(), false);
		// setPersistence is never called, so there are no key fields
		bean.generateInterface();
		EntityHomeGenerator home = new EntityHomeGenerator(AppHome.class, tmp, remote, bean, key, new HashMap());
		home.setPersistence(false, null, null, false);
		home.generateInterface();

		// An application exception of ejbCreate or of a finder gives the instance back
		String s = generated(dir, "EjbCompilerTest$AppHomeImpl");
		// Three parts mean two matches: the IOException handlers of create and of findByPrimaryKey
		// both give _ds_obj back through returnToPool.
		assertEquals(3, s.split("IOException _ds_exception\\) \\{\\s+returnToPool\\( _ds_obj \\);").length);
		// An object collected without remove leaves the entity's data alone
		s = generated(dir, "EjbCompilerTest$AppBeanImpl");
		// The generated finalize method, up to ejbLoad, must not call ejbRemove.
		assertFalse(s.substring(s.indexOf("void finalize()"), s.indexOf("void ejbLoad()")).contains("ejbRemove"));
	}

	@Test
	public void writesInListsAndEnvEntriesAsValidSource() throws Exception
	{
		File dir = folder.getRoot();
		// For field qty and 2 values, the result has the field, " IN (", one placeholder per value
		// separated by ",", then ")".
		assertEquals(Arrays.asList("F", "qty", "L", " IN (", "P", "1", "L", ",", "P", "2", "L", ")"),
			new EntityHomeGenerator(AppHome.class, dir, null, null, null, null).makeInVector("qty", 2));

		HomeGenerator home = new HomeGenerator(AppHome.class, dir);
		Hashtable types = new Hashtable(), values = new Hashtable();
		// The name holds a quote and the value a backslash, so the generated literals must escape
		// both: "a\"b" and "c:\\d".
		types.put("a\"b", "String");
		values.put("a\"b", "c:\\d");
		home.setEnvVars(types, values, null, null);
		StringWriter out = new StringWriter();
		home.genEnv(new PrintWriter(out));
		assertTrue(out.toString(), out.toString().contains("_ds_env.put( \"a\\\"b\", new String( \"c:\\\\d\" ));"));
	}

	static String generated(File dir, String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(dir, "tmp/" + name + ".java").toPath()));
	}
}
