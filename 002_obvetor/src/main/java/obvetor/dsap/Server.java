package obvetor.dsap;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A DSAP service of the web server. Once authCheck has accepted the user, onConnect exchanges
 * data with the client through the connection's streams.
 */
public interface Server
{
  /**
   * @param user the user name from the Authorization header, or null
   * @param password the password, "" when only a user name was sent
   * @return true to accept the connection
   */
  boolean authCheck(String user, String password) throws Exception;

  /**
   * @param params the part of the connection string after '?', or null
   * @param in data from the client
   * @param out data to the client
   */
  void onConnect(String params, InputStream in, OutputStream out) throws Exception;
}
