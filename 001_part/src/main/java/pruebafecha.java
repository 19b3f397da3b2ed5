/**
 * Builds one Fecha from day, month and year values and calls its larga method.
 */
class pruebafecha {
  public static void main(String params[]){
    Fecha f=new Fecha(16,11,2001);
    f.larga();
  }
}
