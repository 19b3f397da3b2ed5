/**
 * Engine whose start and stop only print a message to standard output.
 */
public class Motor
{
  public void encender() { System.out.println("brrrrrrrrrrrouuummmmmmmm... encendido"); }
  public void apagar() { System.out.println("zzzzzzzzzzzzzzzzzzzzzzzz... apagado"); }
}
