/*
 * Holds the home, its home, remote and key classes and the two session flags set at construction,
 * and returns each unchanged from the matching EJBMetaData getter.
 */
package obvetor.ejb;

import java.io.Serializable;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;

/**
 * The EJBMetaData of a home, as the generated homes fill it.
 */
public class EjbMetaDataImpl implements EJBMetaData, Serializable {
  /**
   * Serialization writes home along with the classes, so serializing the metadata succeeds only
   * when the home object can itself be serialized.
   */
  EJBHome home;
  Class homeClass, remoteClass, keyClass;
  boolean session, stateless;

  public EjbMetaDataImpl(EJBHome home, Class homeClass, Class remoteClass, Class keyClass,
                         boolean session, boolean stateless) {
    this.home = home;
    this.homeClass = homeClass;
    this.remoteClass = remoteClass;
    this.keyClass = keyClass;
    this.session = session;
    this.stateless = stateless;
  }

  public EJBHome getEJBHome() { return home; }

  public Class getHomeInterfaceClass() { return homeClass; }

  public Class getRemoteInterfaceClass() { return remoteClass; }

  public Class getPrimaryKeyClass() { return keyClass; }

  public boolean isSession() { return session; }

  public boolean isStatelessSession() { return stateless; }
}
