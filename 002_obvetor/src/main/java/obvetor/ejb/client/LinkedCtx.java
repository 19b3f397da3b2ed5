package obvetor.ejb.client;

/**
 * A bean context wrapper kept in a bean's linked list of contexts.
 */
public interface LinkedCtx extends Timecheck {
  Object _ds_getLink();

  void _ds_setLink(Object link);

  void _ds_onRemove();
}
