/**
 * Time of day kept as hours, minutes and seconds, with arithmetic done by converting to seconds
 * since midnight and back. Values set through the constructors, the setters or leer pass through
 * valida, while siguiente and anterior wrap around midnight in either direction.
 */
public class Hora {
    int _horas;
    int _minutos;
    int _segundos;

    public Hora() {
        _horas = 0;
        _minutos = 0;
        _segundos = 0;
    }

    public Hora(int h, int m, int s) {
        _horas = h;
        _minutos = m;
        _segundos = s;
        valida();
    }

    public void leer() {
        System.out.print("Horas: ");
        _horas = MyInput.readInt();
        System.out.print("Minutos: ");
        _minutos = MyInput.readInt();
        System.out.print("Segundos: ");
        _segundos = MyInput.readInt();
        valida();
    }

    /**
     * Clamps negatives to 0 and wraps large values field by field with no carry: 25:75:10 becomes
     * 01:15:10, not 02:15:10.
     */
    private void valida() {
        if (_horas < 0)
            _horas = 0;
        else
            _horas %= 24;
        if (_minutos < 0)
            _minutos = 0;
        else
            _minutos %= 60;
        if (_segundos < 0)
            _segundos = 0;
        else
            _segundos %= 60;
    }

    public int horas() {
        return _horas;
    }

    public int minutos() {
        return _minutos;
    }

    public int segundos() {
        return _segundos;
    }

    public void horas(int horas) {
        _horas = horas;
        valida();
    }

    public void minutos(int minutos) {
        _minutos = minutos;
        valida();
    }

    public void segundos(int segundos) {
        _segundos = segundos;
        valida();
    }

    /**
     * Pads each field to two digits, so 9:5:3 prints as 09:05:03.
     */
    public void print() {
        if (_horas < 10)
            System.out.print("0");
        System.out.print(_horas + ":");
        if (_minutos < 10)
            System.out.print("0");
        System.out.print(_minutos + ":");
        if (_segundos < 10)
            System.out.print("0");
        System.out.print(_segundos);
    }

    private void deSegundos(long segundos) {
        long r;
        // normaliza a [0, 86400) para que las horas negativas vuelvan al dia anterior
        r = ((segundos % 86400) + 86400) % 86400;
        // r lies in [0, 86400) here, so the int cast loses nothing; 3725 gives 1 hour with 125
        // left, then 2 minutes and 5 seconds.
        _horas = (int) r / 3600;
        r = r % 3600;
        _minutos = (int) r / 60;
        _segundos = (int) r % 60;
    }

    private long aSegundos() {
        return _horas * 3600 + _minutos * 60 + _segundos;
    }

    /**
     * Signed difference in seconds, negative when h is later in the day: 08:00:00 since 09:00:00
     * is −3600.
     */
    public long segundosDesde(Hora h) {
        return aSegundos() - h.aSegundos();
    }

    public void siguiente() {
        deSegundos(aSegundos() + 1);
    }

    public void anterior() {
        // At 00:00:00 this passes −1, which deSegundos turns into 23:59:59.
        deSegundos(aSegundos() - 1);
    }

    public Hora copia() {
        return new Hora(_horas, _minutos, _segundos);
    }

    public boolean menorQue(Hora h) {
        return aSegundos() < h.aSegundos();
    }

    public boolean igualQue(Hora h) {
        return aSegundos() == h.aSegundos();
    }

    public boolean mayorQue(Hora h) {
        return aSegundos() > h.aSegundos();
    }
}
