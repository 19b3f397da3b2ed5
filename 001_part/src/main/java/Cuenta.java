/**
 * Bank account holding a client ID, a balance and an annual interest rate in percent; each new
 * instance takes the next number from a class-wide counter.
 */
public class Cuenta {
    private static long _numero = 100000;
    /**
     * The initializer runs for every constructor, so the first account created gets 100001, the
     * next 100002, and so on.
     */
    private long _num = ++_numero;
    private long _dni;
    private double _saldo;
    private double _interes;

    public Cuenta() {
        _dni = 0;
        _saldo = 0;
        _interes = 0;
    }

    public Cuenta(long dni, double saldo, double interes) {
        _dni = dni;
        _saldo = saldo;
        _interes = interes;
    }

    public long numero() {
        return _num;
    }

    public long dni() {
        return _dni;
    }

    public double saldo() {
        return _saldo;
    }

    public double interes() {
        return _interes;
    }

    public void dni(long dni) {
        _dni = dni;
    }

    public void saldo(double saldo) {
        _saldo = saldo;
    }

    public void interes(double interes) {
        _interes = interes;
    }

    public void actualizarSaldo() {
        // Adds one day of interest: the rate is divided by 365 days and by 100 for percent, so
        // 1650 at 1.5 grows by about 0.068.
        _saldo += _saldo * (_interes / 365) / 100;
    }

    public void ingresar(double cantidad) {
        _saldo += cantidad;
    }

    /**
     * Returns false and leaves the balance unchanged when it is below the amount; withdrawing
     * exactly the whole balance is allowed.
     */
    public boolean retirar(double cantidad) {
        if (_saldo < cantidad) {
            return false;
        } else {
            _saldo -= cantidad;
            return true;
        }
    }

    public String toString() {
        return "Numero de la cuenta: " + _num + "\nD.N.I. del cliente: " + _dni + "\nSaldo: " + _saldo
                + " euros\nInteres anual: " + _interes + " %";
    }
}
