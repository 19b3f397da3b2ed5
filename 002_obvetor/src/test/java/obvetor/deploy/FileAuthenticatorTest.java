/*
 * Writes an authorization file, points a FileAuthenticator at it through the "file" key of a
 * Hashtable, and checks authorize and isUserInRole for the users listed. It then adds a user with
 * the static addAuthorization and moves the file's modification time, expecting the same instance
 * to answer for the new user.
 */
package obvetor.deploy;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileAuthenticatorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void answersFromTheFileAndReadsItAgainWhenChanged() throws Exception
    {
        File f = tmp.newFile("auth.txt");
        // Lines are bean,user,password,roles: bob has no password and no roles, a blank line sits
        // in between, and carol is listed under "*".
        Files.writeString(f.toPath(), "# bean,user,password,roles\n"
                + "Acct,alice,Secret,clerk,boss\nAcct,bob\n\n*,carol,pw\n");
        AuthCheck auth = new FileAuthenticator();
        Hashtable info = new Hashtable();
        info.put("file", f.getPath());
        auth.initialize(info);

        // "ALICE" with "secret" matches alice,Secret, so the test expects user names and passwords
        // to be compared without regard to case.
        assertTrue(auth.authorize("Acct", "ALICE", "secret", null));
        assertFalse(auth.authorize("Acct", "alice", "wrong", null));
        assertFalse(auth.authorize("Acct", "alice", null, null));
        assertTrue(auth.authorize("Acct", "bob", null, null));
        // carol, listed only under "*", is refused for Acct, which has its own lines, but accepted
        // for Other.
        assertFalse(auth.authorize("Acct", "carol", "pw", null));
        assertTrue(auth.authorize("Other", "carol", "pw", null));
        assertFalse(auth.authorize("Other", "alice", "secret", null));
        assertTrue(auth.isUserInRole("Acct", "alice", "Boss"));
        assertFalse(auth.isUserInRole("Acct", "alice", "admin"));
        // bob lists no roles, yet he is reported to be in the role admin.
        assertTrue(auth.isUserInRole("Acct", "bob", "admin"));
        assertFalse(auth.isUserInRole("Acct", "nobody", "clerk"));

        // a user without a password, written by addAuthorization and read back
        long time = f.lastModified();
        FileAuthenticator.addAuthorization("Acct", "dave", null, new String[] { "clerk" });
        // The modification time is moved 2 s ahead so the change is seen even if the write fell
        // within the previous timestamp.
        f.setLastModified(time + 2000);
        assertTrue(auth.authorize("Acct", "dave", null, null));
        assertTrue(auth.isUserInRole("Acct", "dave", "clerk"));
        assertFalse(auth.isUserInRole("Acct", "dave", "boss"));
    }
}
