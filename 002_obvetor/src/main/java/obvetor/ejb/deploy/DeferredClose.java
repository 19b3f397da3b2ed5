package obvetor.ejb.deploy;

/**
 * A holder of resources whose close is put off to the end of the current EJB transaction
 * (see EjbTls.deferClose).
 */
public interface DeferredClose {
  void closeResource(Object o);
}
