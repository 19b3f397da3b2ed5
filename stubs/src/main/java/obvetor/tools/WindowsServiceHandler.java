package obvetor.tools;

/**
 * Stand-in for the hand-over of a server process to the Windows service manager, a host that
 * these machines lack. With "-service" (or "/service") among the arguments it only says that
 * the process runs as a plain process; without, it does nothing. Calling it again is harmless.
 */
public class WindowsServiceHandler
{
    static boolean installed = false;

    public static void checkForService(String[] args)
    {
        for (int i = 0; args != null && i < args.length; i++)
            if (args[i].equalsIgnoreCase("-service") || args[i].equalsIgnoreCase("/service"))
            {
                InstallHandler();
                return;
            }
    }

    public static synchronized void InstallHandler()
    {
        if (installed) return;
        installed = true;
        System.out.println("No Windows service manager here: running as a plain process");
    }
}
