/**
 * Un número racional es aquel que se puede expresar como un cociente
 * de números enteros.
 *
 * Observe que la parte interna de la clase está dividida en 3
 * secciones bien diferenciadas.
 * 
 * La <b>primera sección</b> contiene las <b>declaraciones de
 * variables</b>.
 *
 * La <b>segunda sección</b> contiene los <b>constructores</b>.
 *
 * La <b>tercera sección</b> contiene el <b>código del resto de
 * métodos</b> clasificados en <b>métodos &quot;get&quot;</b> (aquellos
 * que nos permiten obtener valores), <b>métodos &quot;set&quot;</b>
 * (aquellos que permiten cambiar valores) y todos los demás tipos de
 * métodos.
 */
public class Racional {

    // DECLARACION DE VARIABLES
    private long _numerador;
    private long _denominador;

    /**
     * La clase debe tener al menos un <b>constructor sin
     * argumentos</b>, es decir, un constructor "por defecto". (El
     * compilador lo pone automáticamente si no hay otros constructores).
     *
     * Cuando un objeto es construido, de manera automática se
     * construyen los campos de tipo primitivo con el valor nulo (0 para
     * los números o false para los booleanos). Los objetos de tipo
     * referencia no son creados automáticamente; tendremos que crearlos
     * de forma explícita antes de usarlos.
     */
    public Racional() {
	this(0,1);		// inicializa las dos variables sin
				// tener que poner el código.
    }

    private void simplifica() {
	if ( (_numerador==0) || (_denominador==0) )
	    return;
	long a,b;
	
	if (_numerador>_denominador) {
	    a = _numerador;
	    b = _denominador;
	}
	else {
	    a = _denominador;
	    b = _numerador;
	}
	
	long t,r = a % b;
	
	// algoritmo de Euclides: al terminar, b es el máximo común divisor
	while (r!=0) {
	    t = b;
	    b = r;
	    r = t % b;
	}
	
	_numerador = _numerador / b;
	_denominador = _denominador / b;
    }

    /**
     * Constructor con 2 parámetros: numerador y denominador (ambos del
     * tipo primitivo long) como argumentos. (Observe que el propio
     * constructor calcula internamente (en el mismo lugar donde
     * inicializa las variables), la fracción en su forma reducida y
     * simplificada.
     */
    public Racional(long numerador, long denominador) {
	_numerador = numerador;
	_denominador = denominador;
	simplifica();
    }


    /*
     * La tercera sección contiene el código del resto de métodos
     * clasificados en <b>métodos &quot;get&quot;</b> (aquellos que nos
     * permiten obtener valores), <b>métodos &quot;set&quot;</b>
     * (aquellos que permiten cambiar valores) y todos los demás tipos de
     * métodos.
     */

    public long numerador() {
	return _numerador;
    }

    public long denominador() {
	return _denominador;
    }

    public void leer() {
	System.out.print("Numerador: ");
	_numerador = MyInput.readLong();
	System.out.print("Denominador: ");
	_denominador = MyInput.readLong();
	simplifica();
    }

    public Racional mas(Racional r2) {
	long n = _numerador*r2._denominador + _denominador*r2._numerador;
	long d = _denominador*r2._denominador;
	Racional resultado = new Racional(n,d);
	resultado.simplifica();
	return resultado;
    }

    public Racional menos(Racional r2) {
	long n = _numerador*r2._denominador - _denominador*r2._numerador;
	long d = _denominador*r2._denominador;
	Racional resultado = new Racional(n,d);
	resultado.simplifica();
	return resultado;
    }

    public Racional por(Racional r2) {
	long n = _numerador*r2._numerador;
	long d = _denominador*r2._denominador;
	Racional resultado = new Racional(n,d);
	resultado.simplifica();
	return resultado;
    }

    public Racional entre(Racional r2) {
	long n = _numerador*r2._denominador;
	long d = _denominador*r2._numerador;
	Racional resultado = new Racional(n,d);
	resultado.simplifica();
	return resultado;
    }

    public boolean igualQue(Racional r2) {
	return (_numerador*r2._denominador == _denominador*r2._numerador); 
    }

    public boolean menorQue(Racional r2) {
	return ((float)_numerador/_denominador<(float)r2._numerador/r2._denominador);
    }

    public boolean mayorQue(Racional r2) {
	return ((float)_numerador/_denominador>(float)r2._numerador/r2._denominador);
    }


    /**
     * Devuelve un nuevo racional con el mismo numerador y denominador.
     */
    public Racional copia() {
	return new Racional(_numerador,_denominador);
    }
    

    public void print() {
	System.out.print(_numerador+" / "+_denominador);
    }
}
