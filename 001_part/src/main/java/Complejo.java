/**
 * Mutable single-precision complex number whose arithmetic either updates this value (acumula) or
 * returns a new Complejo (mas, menos, por, entre), leaving both operands unchanged.
 */
public class Complejo {
    private float _real;
    private float _imag;

    /**
     * The no-argument value is 1 + 1i, not zero.
     */
    public Complejo() {
        this(1, 1);
    }

    public Complejo(float r, float i) {
        _real = r;
        _imag = i;
    }

    public float real() {
        return _real;
    }

    public float imag() {
        return _imag;
    }

    public void real(float r) {
        _real = r;
    }

    public void imag(float i) {
        _imag = i;
    }

    public void acumula(Complejo c) {
        _real += c._real;
        _imag += c._imag;
    }

    public Complejo mas(Complejo c) {
        float r = _real + c._real;
        float i = _imag + c._imag;
        return new Complejo(r, i);
    }

    public Complejo menos(Complejo c) {
        float r = _real - c._real;
        float i = _imag - c._imag;
        return new Complejo(r, i);
    }

    public Complejo por(Complejo c) {
        Complejo r = new Complejo();
        r._real = _real * c._real - _imag * c._imag;
        r._imag = _real * c._imag + _imag * c._real;
        return r;
    }

    /**
     * Divides by multiplying by the conjugate of c and then dividing by |c|²: (3+4i)/(1+2i) gives
     * (11−2i)/5 = 2.2 − 0.4i. If c is zero, d is 0 and float division yields infinities or NaN
     * rather than an exception.
     */
    public Complejo entre(Complejo c) {
        Complejo cc = new Complejo();
        cc._real = c._real;
        cc._imag = -c._imag;
        Complejo r = por(cc);
        float d = c._real * c._real + c._imag * c._imag;
        r._real /= d;
        r._imag /= d;
        return r;
    }

    public void print() {
        System.out.print("{ " + (_real) + " , " + (_imag) + "i }");
    }
}
