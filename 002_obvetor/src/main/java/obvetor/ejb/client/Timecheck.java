package obvetor.ejb.client;

/**
 * An object checked by the server's idle-timeout scan; false means it was removed.
 */
public interface Timecheck {
  boolean _ds_timecheck();
}
