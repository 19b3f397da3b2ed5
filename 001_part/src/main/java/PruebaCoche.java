/**
 * Console demo that drives each Coche action through the car's forwarding methods and again
 * through the part accessors. Both routes reach the same part objects, so each action is applied
 * twice, and the window three times.
 */
public class PruebaCoche {
    public static void main(String[] args) {
        Coche miCoche = new Coche();

        System.out.println("Enciendo el motor (2 formas) ...");
        miCoche.encender();
        miCoche.motor().encender();

        System.out.println("Abro la puerta izquierda (2 formas) ...");
        miCoche.abrirPuerta('i');
        miCoche.puertaIzquierda().abrir();

        System.out.println("Cierro la puerta derecha (2 formas) ...");
        miCoche.cerrarPuerta('d');
        miCoche.puertaDerecha().cerrar();

        System.out.println("Abro la ventana de la puerta izquierda (3 formas) ...");
        miCoche.abrirVentana('i');
        miCoche.puertaIzquierda().abrirVentana();
        miCoche.puertaIzquierda().ventana().abrir();

        System.out.println("Inflo la rueda delantera izquierda (forma unica) ...");
        // Wheel 1 is the front left one in Coche's numbering.
        miCoche.inflar(1);

        System.out.println("Apago el motor (2 formas) ...");
        miCoche.apagar();
        miCoche.motor().apagar();
    }
}
