package obvetor.deploy;

import java.util.Hashtable;

import javax.servlet.ServletRequest;

/**
 * Decides who may call an EJB. The EJB server names the class in its "authClass" setting
 * (default FileAuthenticator) and hands it the "authParam.*" settings.
 */
public interface AuthCheck {

  /** info holds the authParam.* settings, keyed by the part after "authParam." */
  void initialize(Hashtable info);

  /** Whether user, with password, may use bean; req is null for EJB calls */
  boolean authorize(String bean, String user, String password, ServletRequest req);

  boolean isUserInRole(String bean, String user, String role);
}
