/**
 * A wheel whose inflate and deflate actions only print a message.
 */
public class Rueda {
    public void inflar() {
        System.out.println("inflando...");
    }

    public void desinflar() {
        System.out.println("desinflando...");
    }
}
