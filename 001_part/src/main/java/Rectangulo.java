/**
 * Keeps a rectangle as four corner points. Base and height are coordinate differences measured
 * from the lower-left corner. The area multiplies that corner's distances to its two neighbours.
 * Moving shifts every corner by the same offset.
 */
public class Rectangulo {
    private Punto _esquinaInferiorIzquierda;
    private Punto _esquinaInferiorDerecha;
    private Punto _esquinaSuperiorIzquierda;
    private Punto _esquinaSuperiorDerecha;

    /**
     * Stores the given points as they are, in the order lower-left, lower-right, upper-left,
     * upper-right.
     */
    public Rectangulo(Punto a1, Punto a2, Punto b1, Punto b2) {
	_esquinaInferiorIzquierda = a1;
	_esquinaInferiorDerecha = a2;
	_esquinaSuperiorIzquierda = b1;
	_esquinaSuperiorDerecha = b2;
    }

    /**
     * Puts the lower-left corner at the origin, so (3, 8) gives the corners (0,0), (3,0), (0,8)
     * and (3,8).
     */
    public Rectangulo(double base, double altura) {
	_esquinaInferiorIzquierda = new Punto(0,0);
	_esquinaInferiorDerecha = new Punto(base,0);
	_esquinaSuperiorIzquierda = new Punto(0,altura);
	_esquinaSuperiorDerecha = new Punto(base,altura);
    }

    public double base() {
	// Uses only the x values of the two lower corners.
	return _esquinaInferiorDerecha.x() - _esquinaInferiorIzquierda.x();
    }

    public double altura() {
	return _esquinaSuperiorIzquierda.y() - _esquinaInferiorIzquierda.y();
    }

    public double superficie() {
	// Uses Punto.distancia between corners rather than base() and altura().
	return _esquinaInferiorIzquierda.distancia(_esquinaInferiorDerecha) * _esquinaInferiorIzquierda.distancia(_esquinaSuperiorIzquierda);
    }

    /**
     * Each corner gets the same offset, so the rectangle moves without changing shape.
     */
    public void desplaza(double x, double y) {
	_esquinaInferiorIzquierda.desplaza(x,y);
	_esquinaInferiorDerecha.desplaza(x,y);
	_esquinaSuperiorIzquierda.desplaza(x,y);
	_esquinaSuperiorDerecha.desplaza(x,y);
    }

    public String toString() {
	return _esquinaInferiorIzquierda.toString() + " - " +
	    _esquinaInferiorDerecha.toString() + " - " +
	    _esquinaSuperiorIzquierda.toString() + " - " +
	    _esquinaSuperiorDerecha.toString() ;
    }
}
