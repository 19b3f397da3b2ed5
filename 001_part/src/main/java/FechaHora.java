/**
 * Pairs a Fecha with a Hora to form one timestamp. Stepping by one second carries across midnight
 * into the date, comparisons order by date first and time second, and differences combine a day
 * count with a seconds count. The constructors store the given objects themselves, so siguiente
 * and anterior also change the caller's Fecha and Hora.
 */
public class FechaHora {
    private Fecha _fecha;
    private Hora _hora;
    private static final long SEGUNDOS_POR_DIA = 24*60*60;

    public FechaHora() {
        _fecha = new Fecha();
        _hora = new Hora();
    }

    public FechaHora(Fecha f) {
        _fecha = f;
        _hora = new Hora();
    }

    public FechaHora(Hora h) {
        _fecha = new Fecha();
        _hora = h;
    }

    public FechaHora(Fecha f, Hora h) {
        _fecha = f;
        _hora = h;
    }

    public Fecha fecha() {
        return _fecha;
    }

    public Hora hora() {
        return _hora;
    }

    public void fecha(Fecha f) {
        _fecha = f;
    }

    public void hora(Hora h) {
        _hora = h;
    }

    /**
     * Combines whole days from Fecha.diasEntre with the time-of-day difference; for example 1 day
     * and −3600 seconds give 86400 − 3600 = 82800.
     */
    public long menos(FechaHora fh) {
        long dias = _fecha.diasEntre(fh.fecha());
        long segundos = _hora.segundosDesde(fh._hora);
        return dias * SEGUNDOS_POR_DIA + segundos;
    }

    public long menos(Hora h) {
        return _hora.segundosDesde(h);
    }

    public long menos(Fecha f) {
        return _fecha.diasEntre(f);
    }

    /**
     * The time wraps on its own from 23:59:59 to 00:00:00, so landing on midnight is the sign that
     * the date must move forward.
     */
    public void siguiente() {
        _hora.siguiente();
        if (_hora.igualQue(new Hora(0, 0, 0))) {
            _fecha.siguiente();
        }
    }

    /**
     * Mirror of siguiente: landing on 23:59:59 means the time wrapped back past midnight.
     */
    public void anterior() {
        _hora.anterior();
        if (_hora.igualQue(new Hora(23, 59, 59))) {
            _fecha.anterior();
        }
    }

    public boolean igualQue(FechaHora f) {
        return _fecha.igualQue(f._fecha) && _hora.igualQue(f._hora);
    }

    public boolean menorQue(FechaHora f) {
        return _fecha.menorQue(f._fecha) || (_fecha.igualQue(f._fecha) && _hora.menorQue(f._hora));
    }

    public boolean mayorQue(FechaHora f) {
        return _fecha.mayorQue(f._fecha) || (_fecha.igualQue(f._fecha) && _hora.mayorQue(f._hora));
    }

    public FechaHora copia() {
        return new FechaHora(_fecha.copia(), _hora.copia());
    }

    public void corta() {
        _fecha.corta();
        System.out.print(" ");
        _hora.print();
    }

    public void larga() {
        _fecha.larga();
        System.out.print(" ");
        _hora.print();
    }
}
