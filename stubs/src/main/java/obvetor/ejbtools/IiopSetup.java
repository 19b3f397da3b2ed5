package obvetor.ejbtools;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the IIOP set-up of the EJB compiler. RMI-IIOP left the JDK in version 11 and rmic
 * in 15, so IIOP is not available: the compiler's IIOP mode says so and stops; JRMP works.
 */
public class IiopSetup
{
    static final String NOT_AVAILABLE = "IIOP is not available: RMI-IIOP and rmic are no longer part of Java";

    /** Says that IIOP is not available and returns null, as for a missing library */
    public static File getLoadPath()
    {
        System.out.println(NOT_AVAILABLE);
        return null;
    }

    public static void extractFiles(File from, File tmpdir) throws IOException
    {
        throw new IOException(NOT_AVAILABLE);
    }

    public static void cleanup(File tmpdir)
    {
    }
}
