package obvetor.jsp;

import obvetor.server.ServerMain;

import java.io.File;

/**
 * Test helper, an embedding program: precompiles page /dbg.jsp of the folder args[2] with the
 * engine and hands its class to the server of "-c" args[1] through ServerMain.setJspDebugClasses.
 */
public class JspDebugMain {
    public static void main(String[] args) throws Exception {
        ServerMain.setSleepBeforeExit(false);
        ServerMain.debugInit(args);
        JspGen gen = new JspGen(new File(args[2]), new File(args[2], "classes"));
        JspGen.Translation t = new JspGen.Translation("/dbg.jsp", gen);
        gen.compile(gen.translate(t));
        ServerMain.setJspDebugClasses(new Object[] {gen.loadClass(t.getServletPackageName() + "." + t.getServletClassName())});
        ServerMain.debugMain();
    }
}
