package obvetor.dsap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;

import sun.misc.BASE64Encoder;

/**
 *  The DSAP client.
 */
public class Client {

  protected void initialize() {}

  String username = null;
  String pwd = null;
  Socket sock = null;
  InputStream in = null;
  OutputStream out = null;

  public Client() { initialize(); }

  public Client(String user, String password) { this.username = user; this.pwd = password; initialize(); }

  void setAuthorization(String username, String pwd) { this.username = username; this.pwd = pwd; }

  protected int getDefaultPort() { return 80; }

  public void connect(String server, String bean) throws IOException {
  int pos = server.lastIndexOf(':');
    if (pos >= 0) {
      try {
      int port = Integer.parseInt(server.substring(pos+1));
        connect(server.substring(0, pos), port, bean);
        return;
      } catch (Exception x) {}
    }
    connect(server, getDefaultPort(), bean);
  }

  public void connect(String server, int port, String bean) throws IOException {
    try {
      protocol(new Socket(server, port), bean);
    } catch (ConnectException x) {
      throw new IOException("Could not connect to "+server+":"+port);
    }
  }

  public void connect(InetAddress server, int port, String bean) throws IOException {
    try {
      protocol(new Socket(server, port), bean);
    } catch (ConnectException x) {
      throw new IOException("Could not connect to "+server.getAddress()+":"+port);
    }
  }

  public InputStream getInputStream() { return in; }

  public OutputStream getOutputStream() { return out; }

  public Socket getSocket() { return sock; }

  public void close() {
    if (in != null) {
      try { in.close(); } catch (Throwable x) {}
      in = null;
    }
    if (out != null) {
      try { out.close(); } catch (Throwable x) {}
      out = null;
    }
    if (sock != null) {
      try { sock.close(); } catch (Throwable x) {}
      sock = null;
    }
  }

  protected void finalize() throws Throwable { close(); }

  void protocol(Socket sock, String bean) throws IOException {
    this.sock = sock;
    in = sock.getInputStream();
    out = sock.getOutputStream();
  StringBuffer r = new StringBuffer("CONNECT ");
    if (bean.indexOf(' ') >= 0 || bean.indexOf('\t') >= 0) {
    int q = bean.indexOf('?');
      if (q >= 0) {
        r.append(URLEncoder.encode(bean.substring(0, q)));
        r.append('?');
        r.append(URLEncoder.encode(bean.substring(q+1)));
      } else r.append(URLEncoder.encode(bean));
    } else r.append(bean);
    r.append(" DSAP/1.0\r\n");
    if (username != null && !username.equals("")) {
      r.append("Authorization: Basic ");
    String pass = username;
      if (pwd != null && !pwd.equals("")) { pass += ":"; pass += pwd; }
      r.append(new BASE64Encoder().encode(pass.getBytes()));
      r.append("\r\n");
    }
    r.append("\r\n");
    out.write(r.toString().getBytes());
    out.flush();
    int x0 = in.read();
    int x1 = in.read();
    int x2 = in.read();
    int x3 = in.read();
    if (x0 != '_' || x2 != '\r' || x3 != '\n') throw new IOException("Server does not support DSAP protocol");
    if (x1 != '1') {
      r.setLength(0); r.append("Connection failed, reason is: ");
      while ((x0 = in.read()) > 0 && x0 != '\r' && x0 != '\n')
        r.append((char)x0);
      throw new IOException(r.toString());
    }
  }

}
