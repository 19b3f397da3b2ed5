package obvetor.ejbtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipFile;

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
		String log = BeanJars.compile(dir, BeanJars.inJar(dir, "ejb-jar.xml"), out, "-keepgenerated");
		assertTrue(log, log.contains("EJB compilation successful"));

		Set<String> names = new HashSet<String>();
		try (ZipFile zip = new ZipFile(out)) {
			zip.stream().forEach(e -> names.add(e.getName()));
		}
		assertTrue(names.contains("META-INF/ejb-jar.xml"));
		for (String c : new String[] { "CounterBean", "CounterHome", "GreeterBean", "GreeterHome", "ItemBean", "ItemHome" }) {
			assertTrue(c, names.contains("testbeans/" + c + "Impl.class"));
			assertTrue(c, names.contains("testbeans/" + c + "Ctx.class"));
		}

		// A transaction rule with method-params holds for that overload only
		String greeter = generated(dir, "GreeterBeanImpl");
		String[] overloads = greeter.split("public java.lang.String greet\\(");
		assertEquals(3, overloads.length);
		for (int i = 1; i < 3; i++) {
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
		String log = BeanJars.compile(dir, BeanJars.inJar(dir, "bad-ejb-jar.xml"), out);
		assertTrue(log, log.contains("testbeans.CounterBean Validation Error"));
		assertTrue(log, log.contains("stateless bean may not take any parameters"));
		assertFalse(log.contains("EJB compilation successful"));
		assertFalse(out.exists());
	}

	static String generated(File dir, String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(dir, "tmp/" + name + ".java").toPath()));
	}
}
