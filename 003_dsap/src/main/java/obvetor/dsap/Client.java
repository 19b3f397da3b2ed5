package obvetor.dsap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;

import java.util.Base64;

/**
 * This class implements the client that access streams on
 * a remote server.
 */
public class Client
{

  /**
   * Creates a DSAP client.
   */
  public Client()
  {
    // Subclasses override initialize(); it runs from this constructor, before any subclass
    // instance field initializers.
    initialize();
  }

  /**
   * Creates a DSAP client with authentication credentials.
   * @param username username for DSAP connection
   * @param pwd password for DSAP connection
   */
  public Client(String username, String pwd)
  {
    this.username = username;
    this.pwd = pwd;

    initialize();
  }

  /**
   * Initializes the client.
   * This method is called by the constructors.
   */
  protected void initialize()
  {
  }

  /**
   * Sets authentication credentials. Authentication credentials
   * can be changed any time between connections.
   * @param username username for DSAP connection
   * @param pwd password for DSAP connection
   */
  void setAuthorization(String username, String pwd)
  {
    this.username = username;
    this.pwd = pwd;
  }

  /**
   * Used by connect(String, String) when the host string has no parsable port; ClientSsl returns
   * 443 instead.
   */
  protected int getDefaultPort()
  {
    return 80;
  }

  /**
   * Establish connection with remote DSAP server.
   * This method updates input and output stream that
   * can be used to communicate with server.
   * @param host Hostname and optionally port for DSAP connection
   * @param target Stream name
   */
  public void connect(String host, String target) throws IOException
  {
    // The last ':' separates the port, e.g. "example.org:8080" connects to port 8080. If the text
    // after it is not an integer, the whole string becomes the host and the default port is used.
    int pos = host.lastIndexOf(':');
    if (pos >= 0)
    {
      int port = -1;
      try
      {
        port = Integer.parseInt(host.substring(pos + 1));
      }
      catch (NumberFormatException ex)
      {
        // conversion of port number failed
        // fallback to use default port; a failure to connect is not caught here
      }
      if (port >= 0)
      {
        connect(host.substring(0, pos), port, target);
        return;
      }
    }

    connect(host, getDefaultPort(), target);
  }

  /**
   * Establish connection with remote DSAP server.
   * This method updates input and output stream that
   * can be used to communicate with server.
   * @param host Hostname for DSAP connection
   * @param port port for DSAP connection
   * @param target Stream name
   */
  public void connect(String host, int port, String target) throws IOException
  {
    try
    {
      protocol(new Socket(host, port), target);
    }
    catch (ConnectException e)
    {
      // Only a refused connection is rewrapped to name the host and port; other IOExceptions reach
      // the caller unchanged.
      throw new IOException("Could not connect to " + host + ":" + port);
    }
  }

  /**
   * Establish connection with remote DSAP server.
   * This method updates input and output stream that
   * can be used to communicate with server.
   * @param host Host for DSAP connection
   * @param port port for DSAP connection
   * @param target Stream name
   */
  public void connect(InetAddress host, int port, String target) throws IOException
  {
    try
    {
      protocol(new Socket(host, port), target);
    }
    catch (ConnectException e)
    {
      throw new IOException("Could not connect to " + host.getHostAddress() + ":" + port);
    }
  }

  /**
   * Return InputStream to use when reading.
   * Avaliable after calling #connect.
   * @return InputStream to use when reading
   */
  public InputStream getInputStream()
  {
    return in;
  }

  /**
   * Return OutputStream to use when writing.
   * Avaliable after calling #connect.
   * @return OutputStream to use when writing
   */
  public OutputStream getOutputStream()
  {
    return out;
  }

  /**
   * Return the socket backing the connection.
   * @return socket
   */
  public Socket getSocket()
  {
    return sock;
  }

  /**
   * Closes the connection.
   */
  public void close()
  {
    // Each resource is closed on its own with errors ignored and then nulled, so close() can be
    // called repeatedly.
    if (in != null)
    {
      try
      {
        in.close();
      }
      catch (Throwable ignore)
      {
      }
      in = null;
    }

    if (out != null)
    {
      try
      {
        out.close();
      }
      catch (Throwable ignore)
      {
      }
      out = null;
    }

    if (sock != null)
    {
      try
      {
        sock.close();
      }
      catch (Throwable e)
      {
      }
      sock = null;
    }
  }

  protected void finalize() throws Throwable
  {
    close();
  }

  // Implementation specific stuff
  String username = null;
  String pwd = null;
  Socket sock = null;
  InputStream in = null;
  OutputStream out = null;

  /**
   * Initiate the DSAP protocol. This initiation is transparent to
   * the client, after this protocol is complete the streams are
   * ready to be used as they where regular Java streams to that
   * endpoint. Supports optional authentication as well.
   * @param sock Connected socket on which the DSAP negotiation is done.
   * @param target DSAP target name
   * @throws java.io.IOException Whatever exception thrown during process
   */
  void protocol(Socket sock, String target) throws IOException
  {
    // Socket open, but not ready for communication.
    // Do negotiation first!
    this.sock = sock;
    in = sock.getInputStream();
    // The fields are assigned before negotiation so close() can still release the socket if
    // negotiation throws.
    out = sock.getOutputStream();

    // write out connect request to server
    // get reply code
    StringBuffer bufReq = new StringBuffer("CONNECT ");

    // url encode target if it contains whitespace
    if (target.indexOf(' ') >= 0 || target.indexOf('\t') >= 0)
    {
      // Only the first '?' splits the target, e.g. "my feed?a b" becomes "my+feed?a+b".
      int pos = target.indexOf('?');
      if (pos >= 0)
      {
        // encode the part before and after '?' separately,
        // keeping the '?' separator itself unencoded
        bufReq.append(URLEncoder.encode(target.substring(0, pos)));
        bufReq.append('?');
        bufReq.append(URLEncoder.encode(target.substring(pos + 1)));
      }
      else
      {
        bufReq.append(URLEncoder.encode(target));
      }
    }
    else
    {
      bufReq.append(target);
    }
    bufReq.append(" DSAP/1.0\r\n");

    // The header is sent only for a non-empty username. The password is joined with ':' only when
    // non-empty, e.g. "u" and "p" give "u:p", encoded as "dTpw".
    if (username != null && !username.equals(""))
    {
      // encode user credentials and add to request
      bufReq.append("Authorization: Basic ");
      Base64.Encoder enc = Base64.getEncoder();
      String cred = username;
      if (pwd != null && !pwd.equals(""))
        cred += ":" + pwd;
      bufReq.append(enc.encodeToString(cred.getBytes()));
      bufReq.append("\r\n");
    }

    // no additional headers are sent
    bufReq.append("\r\n");

    out.write(bufReq.toString().getBytes());
    out.flush();

    // protocol signature
    int signature;
    int status;
    int cr;
    int lf;

    // receive the server response
    signature = in.read();
    status = in.read();
    cr = in.read();
    lf = in.read();

    // The reply must be '_', one status byte, CR, LF. End of stream (-1) in any position also
    // fails this check.
    if (signature != '_' || cr != 13 || lf != 10)
    {
      // does not support DSAP
      throw new IOException("Server does not support DSAP protocol");
    }

    // Status '1' means success; any other status byte is a refusal whose reason is the rest of the
    // line.
    if (status != '1')
    {
      // failure
      bufReq.setLength(0);
      bufReq.append("Connection failed, reason is: ");
      int ch;
      // Reading stops at end of stream, a zero byte, CR or LF.
      while ((ch = in.read()) > 0 && ch != '\n' && ch != '\r')
      {
        bufReq.append((char) ch);
      }
      throw new IOException(bufReq.toString());
    }

    // if reach here it all worked
  }
}
