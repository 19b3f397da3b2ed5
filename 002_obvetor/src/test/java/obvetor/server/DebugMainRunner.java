package obvetor.server;

/** Starts the web server the way a calling program does: ServerMain.debugInit, then debugMain. */
public class DebugMainRunner {
    public static void main(String[] args) {
        ServerMain.setSleepBeforeExit(false);
        ServerMain.debugInit(args);
        ServerMain.debugMain();
        System.out.println("debugMain returned");
    }
}
