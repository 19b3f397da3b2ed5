package obvetor.ejb.server;

/**
 * Stand-in: the EJB server over RMI-IIOP. RMI-IIOP left the JDK in version 11, so an EJB server
 * with "ejb.protocol: iiop" only says that IIOP is not available and stops; use JRMP.
 */
public class EjbServerIIOP {
  public static void serverMain(String[] args, Object config) {
    System.out.println("IIOP is not available in this Java version; set ejb.protocol to JRMP");
    System.exit(1);
  }
}
