/*
 * Writes ini text to a temporary file and loads it through EjbConfig.initialize with "-c" and the
 * file's path. It then checks the result with validate, whose messages go to err. Known keys with
 * allowed values must pass; misspelled keys, wrong values and a missing file must fail.
 */
package obvetor.ejb.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EjbConfigTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  /**
   * Collects validation messages from every valid call in a test, so later assertions can search
   * them for the bad key's name.
   */
  ByteArrayOutputStream err = new ByteArrayOutputStream();

  boolean valid(String ini) throws Exception {
    File f = folder.newFile();
    try (FileWriter w = new FileWriter(f)) {
      w.write(ini);
    }
    EjbConfig config = new EjbConfig();
    // Loading must succeed even for invalid content; only validate is expected to reject it.
    assertTrue(config.initialize(System.out, new String[] { "-c", f.getPath() }, null, true));
    return config.validate(new PrintStream(err, true));
  }

  @Test
  public void acceptsTheKeysTheServerReads() throws Exception {
    assertTrue(err.toString(), valid("ejbJar: out.jar\nejb.loadCache: off\nejb.storeCache: nochange\n"
        + "ejb.name: Item\nejb.Item.table: items\nejb.Item.field.qty: quantity\nejb.Item.loadCache: on\n"
        + "ejb.protocol: JRMP\nunuse.timeout: 30\n"));
  }

  @Test
  public void rejectsUnknownKeysAndBadValues() throws Exception {
    assertFalse(valid("ejb.loadCaching: on\n"));
    assertTrue(err.toString().contains("ejb.loadCaching"));
    assertFalse(valid("ejb.storeCache: sometimes\n"));
    assertFalse(valid("ejb.name: Item\nejb.Item.loadCache: nochange\n"));
    assertFalse(valid("ejb.protocol: corba\n"));
    // With a missing file, initialize's result is ignored and validate alone must report failure.
    assertFalse(new EjbConfig() {{ initialize(System.out, new String[] { "-c", "missing.ini" }, null, true); }}
        .validate(new PrintStream(err, true)));
  }
}
