/**
 * Prints a Nif built from 5260276, calls leer on it, then prints it again.
 */
public class PruebaNif
{
  public static void main(String args[])
  {
    Nif n = new Nif(5260276);
    n.println();
    n.leer();
    n.println();
  }
}
