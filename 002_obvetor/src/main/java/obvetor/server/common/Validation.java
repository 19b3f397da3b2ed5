package obvetor.server.common;

/**
 * Holder of a checking thread that an administrator's shutdown interrupts. Nothing here creates
 * one, so the instance stays null.
 */
public class Validation
{
    static Validation instance = null;
    Thread ct = null;

    public static Validation getInstance()
    {
        return instance;
    }

    /** The checking thread, or null */
    public Thread getct()
    {
        return ct;
    }
}
