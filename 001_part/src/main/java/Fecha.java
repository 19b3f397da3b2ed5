/**
 * A date: day, month and year of the Gregorian calendar, with the length of each month and leap
 * years. The values are stored as given.
 */
public class Fecha {
    private int _dia;
    private int _mes;
    private int _anio;

    private static final String[] MESES = { "enero", "febrero", "marzo", "abril", "mayo", "junio",
            "julio", "agosto", "septiembre", "octubre", "noviembre", "diciembre" };
    private static final int[] DIAS_MES = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

    /**
     * The first day of the calendar, 1/1/1, as Hora() is 00:00:00.
     */
    public Fecha() {
        this(1, 1, 1);
    }

    public Fecha(int d, int m, int a) {
        _dia = d;
        _mes = m;
        _anio = a;
    }

    private static boolean bisiesto(int a) {
        return (a % 4 == 0 && a % 100 != 0) || a % 400 == 0;
    }

    private static int diasMes(int m, int a) {
        if (m == 2 && bisiesto(a))
            return 29;
        return DIAS_MES[m - 1];
    }

    /**
     * Days from 1/1/1, which is day 1.
     */
    private long aDias() {
        long a = _anio - 1;
        long dias = a * 365 + a / 4 - a / 100 + a / 400;
        for (int m = 1; m < _mes; m++)
            dias += diasMes(m, _anio);
        return dias + _dia;
    }

    /**
     * Negative when f is later, as Hora.segundosDesde.
     */
    public long diasEntre(Fecha f) {
        return aDias() - f.aDias();
    }

    public void siguiente() {
        _dia++;
        if (_dia > diasMes(_mes, _anio)) {
            _dia = 1;
            _mes++;
            if (_mes > 12) {
                _mes = 1;
                _anio++;
            }
        }
    }

    public void anterior() {
        _dia--;
        if (_dia < 1) {
            _mes--;
            if (_mes < 1) {
                _mes = 12;
                _anio--;
            }
            _dia = diasMes(_mes, _anio);
        }
    }

    public Fecha copia() {
        return new Fecha(_dia, _mes, _anio);
    }

    public boolean igualQue(Fecha f) {
        return aDias() == f.aDias();
    }

    public boolean menorQue(Fecha f) {
        return aDias() < f.aDias();
    }

    public boolean mayorQue(Fecha f) {
        return aDias() > f.aDias();
    }

    /**
     * For example 16/11/2001.
     */
    public void corta() {
        System.out.print(_dia + "/" + _mes + "/" + _anio);
    }

    /**
     * For example 16 de noviembre de 2001.
     */
    public void larga() {
        System.out.print(_dia + " de " + MESES[_mes - 1] + " de " + _anio);
    }
}
