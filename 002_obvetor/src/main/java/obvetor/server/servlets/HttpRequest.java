/*
 * Answers a servlet's questions about an HTTP request by reading the connection's HttpStream:
 * headers, body, protocol, secure flag, content length and the session id the client sent. Request
 * keeps the paths, parameters, attributes and session. initialize() must run before each request
 * served on the object, because it calls reset() to clear the inherited state and drops any
 * encoding the previous servlet set. Server name and port come from the Host header when it has
 * them, else from the server.address and server.port parameters.
 */
package obvetor.server.servlets;

import obvetor.server.common.FmtUtils;
import obvetor.server.common.HttpStream;
import obvetor.server.utils.EmptyEnumeration;
import obvetor.server.utils.ServerConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletInputStream;

/**
 * An HttpServletRequest over the HttpStream of a connection: method, headers, body, client and
 * server. One object serves the requests of a connection in turn, through initialize().
 */
public class HttpRequest extends Request {

    HttpStream stream;
    String method;
    String encoding;

    public HttpRequest(String method, HttpStream stream) {
        initialize(method, stream);
    }

    /**
     * Order matters: reset() first clears the Request fields, then the new method and stream
     * replace the old ones. Clearing encoding makes getCharacterEncoding fall back to the
     * Content-Type again.
     */
    public void initialize(String method, HttpStream stream) {
        reset();
        this.method = method;
        this.stream = stream;
        encoding = null;
    }

    String readBody() {
        return stream.readAllData();
    }

    void addSessionCookie(String id) {
        // The cookie travels in the response headers, so it cannot be added once they are
        // committed; a servlet that first asks for a session after the response is committed gets
        // this exception.
        if (stream.isCommitted()) throw new IllegalStateException("Response already committed");
        stream.addHeader("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
    }

    /** The body as a servlet input stream; reading it counts down the Content-Length. */
    class BodyStream extends ServletInputStream {
        public int read() throws IOException {
            return stream.read();
        }

        public int read(byte[] b, int off, int len) throws IOException {
            return stream.read(b, off, len);
        }
    }

    /**
     * Each call returns a new wrapper, but every wrapper reads the same stream, so bytes read
     * through one are not seen again through another.
     */
    public ServletInputStream getInputStream() {
        return new BodyStream();
    }

    public BufferedReader getReader() throws UnsupportedEncodingException {
        return new BufferedReader(new InputStreamReader(getInputStream(), getCharacterEncoding()));
    }

    public String getHeader(String name) {
        return stream.getRequestHeaders().get(name);
    }

    public Enumeration getHeaders(String name) {
        String[] v = stream.getRequestHeaders().getValues(name);
        // An absent header gives an empty enumeration, not null; the values are copied into a
        // Vector only to get an Enumeration.
        return v == null ? EmptyEnumeration.getInstance() : new Vector(Arrays.asList(v)).elements();
    }

    public Enumeration getHeaderNames() {
        return stream.getRequestHeaders().keys();
    }

    public long getDateHeader(String name) {
        String h = getHeader(name);
        // -1 marks an absent header; a value FmtUtils cannot parse is rethrown as
        // IllegalArgumentException.
        if (h == null) return -1;
        try {
            return FmtUtils.parseDate(h);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public int getIntHeader(String name) {
        String h = getHeader(name);
        // Surrounding blanks are trimmed first; a value that is still not a number throws
        // NumberFormatException.
        return h == null ? -1 : Integer.parseInt(h.trim());
    }

    public String getMethod() {
        return method;
    }

    public String getProtocol() {
        return stream.getProtocol().toUpperCase();
    }

    public String getScheme() {
        return isSecure() ? "https" : "http";
    }

    public boolean isSecure() {
        // The request counts as secure, and the scheme as https, exactly when the stream holds a
        // secure connection object.
        return stream.getSecureConn() != null;
    }

    public int getContentLength() {
        return stream.getContentLength();
    }

    public String getContentType() {
        return getHeader("Content-Type");
    }

    /** Set by the servlet, else the charset of the Content-Type, else ISO-8859-1. */
    public String getCharacterEncoding() {
        if (encoding != null) return encoding;
        String type = getContentType();
        int cs = type == null ? -1 : type.toLowerCase().indexOf("charset=");
        // The charset is everything after the first "charset=", matched case-insensitively; e.g.
        // "text/html; Charset=UTF-8" gives "UTF-8".
        return cs < 0 ? "ISO-8859-1" : type.substring(cs + 8).trim();
    }

    public void setCharacterEncoding(String env) {
        encoding = env;
    }

    public String getRemoteAddr() {
        return stream.remoteAddress.getHostAddress();
    }

    public String getRemoteHost() {
        // No name lookup is done, so the host is reported as the numeric address.
        return stream.remoteAddress.getHostAddress();
    }

    public int getRemotePort() {
        return -1;
    }

    /** From the Host header, else server.address. */
    public String getServerName() {
        String host = getHeader("Host");
        if (host == null || host.length() == 0) return getLocalName();
        int colon = host.lastIndexOf(':');
        // The last colon splits off a port only when no ']' follows it, so "myhost:8080" gives
        // "myhost" while "[::1]" keeps its colons; a colon at index 0 is not taken as a separator.
        return colon > 0 && host.indexOf(']', colon) < 0 ? host.substring(0, colon) : host;
    }

    public int getServerPort() {
        String host = getHeader("Host");
        int colon = host == null ? -1 : host.lastIndexOf(':');
        // Same test as getServerName: "[::1]:8443" gives 8443, while no port or a port that is not
        // a number falls back to server.port, which defaults to 80.
        if (colon > 0 && host.indexOf(']', colon) < 0) {
            try {
                return Integer.parseInt(host.substring(colon + 1).trim());
            } catch (NumberFormatException e) {
            }
        }
        return getLocalPort();
    }

    public String getLocalName() {
        String addr = ServerConfig.getServerParameters().lookup("server.address");
        return addr == null ? "localhost" : addr;
    }

    public String getLocalAddr() {
        return getLocalName();
    }

    public int getLocalPort() {
        return ServerConfig.getServerParameters().lookupInt("server.port", 80);
    }

    public String getRequestedSessionId() {
        // Whatever id the stream found for this request; Request treats any non-null value as
        // having come from a cookie.
        return stream.getSessionId();
    }
}
