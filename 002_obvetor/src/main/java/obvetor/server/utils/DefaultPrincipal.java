package obvetor.server.utils;

import java.io.Serializable;
import java.security.Principal;

/**
 * A Principal that is just a user name; getInstance is the one for a caller with no name.
 */
public class DefaultPrincipal implements Principal, Serializable {
  static final DefaultPrincipal instance = new DefaultPrincipal("guest");
  String name;

  public DefaultPrincipal(String name) {
    this.name = name;
  }

  public static DefaultPrincipal getInstance() {
    return instance;
  }

  public String getName() {
    return name;
  }

  public String toString() {
    return name;
  }
}
