/*
 * Response adapts the servlet response calls onto an HttpStream: bytes written to it, and the
 * characters of its PrintWriter through WriterSink, go straight into that stream, while status and
 * headers become calls on the stream. The including counter makes status, header, cookie,
 * content-type, locale, error and redirect calls do nothing while an include runs. The character
 * encoding can change only until the writer exists or the stream is committed, so setContentType
 * or setCharacterEncoding must come before getWriter to affect the writer.
 */
package obvetor.server.servlets;

import obvetor.server.common.CommData;
import obvetor.server.common.FmtUtils;
import obvetor.server.common.HttpStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * An HttpServletResponse whose status, headers and body go to the HttpStream of the request;
 * it is its own output stream. While an include runs, status and header changes are ignored.
 */
public class Response extends ServletOutputStream implements HttpServletResponse {

    /**
     * Must be set through setStream before any other call, since every method uses it.
     */
    HttpStream stream;
    /**
     * Made lazily by getWriter; once it exists, setCharacterEncoding is ignored and setContentType
     * no longer changes encoding.
     */
    PrintWriter writer;
    String contentType;
    String encoding;
    Locale locale;
    /**
     * A counter rather than a flag, so nested includes stay in force until the outermost one ends.
     */
    int including;

    public HttpStream getStream() {
        return stream;
    }

    public void setStream(HttpStream stream) {
        this.stream = stream;
    }

    /** Carries the writer's bytes into the stream; flushing it does not commit the response. */
    class WriterSink extends OutputStream {
        public void write(int b) throws IOException {
            stream.write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            stream.write(b, off, len);
        }
    }

    /** An include's output follows what the page has written so far. */
    public void setIncluding(boolean starting) {
        // Without this flush, text still buffered in the PrintWriter would reach the stream after
        // the included output.
        if (starting) flushPw();
        including += starting ? 1 : -1;
    }

    public void flushPw() {
        if (writer != null) writer.flush();
    }

    /** Moves all the response holds into the stream, without committing it. */
    public void flushAll() {
        // Byte writes already go straight to the stream, so only the writer can hold anything
        // back.
        flushPw();
    }

    // ServletOutputStream

    public void write(int b) throws IOException {
        stream.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        stream.write(b, off, len);
    }

    public void flush() throws IOException {
        // The writer is flushed first so that its text is part of what the stream then flushes.
        flushPw();
        stream.flush();
    }

    // ServletResponse

    public ServletOutputStream getOutputStream() {
        return this;
    }

    public PrintWriter getWriter() throws UnsupportedEncodingException {
        // The encoding in force now is fixed into the writer; later changes do not reach it.
        if (writer == null) writer = new PrintWriter(new OutputStreamWriter(new WriterSink(), getCharacterEncoding()));
        return writer;
    }

    public String getCharacterEncoding() {
        // Used when neither setCharacterEncoding nor a charset in setContentType has given one.
        return encoding == null ? "ISO-8859-1" : encoding;
    }

    public void setCharacterEncoding(String charset) {
        // Otherwise both the local encoding and the stream's charset are updated.
        if (including > 0 || writer != null || stream.isCommitted()) return;
        encoding = charset;
        stream.setCharset(charset);
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String type) {
        if (including > 0) return;
        contentType = type;
        // The search is case-insensitive: for "text/html; Charset=UTF-8" it finds index 11, and
        // substring(19) gives "UTF-8".
        int cs = type.toLowerCase().indexOf("charset=");
        // Only the local encoding changes here; the stream's charset is left as it was.
        if (cs >= 0 && writer == null) encoding = type.substring(cs + 8).trim();
        stream.setHeader("Content-type", type);
    }

    public void setContentLength(int len) {
        if (including > 0) return;
        stream.setHeader("Content-length", String.valueOf(len));
    }

    public void setBufferSize(int size) {
        stream.setBufferSize(size);
    }

    public int getBufferSize() {
        return stream.getBufferSize();
    }

    public void flushBuffer() throws IOException {
        flush();
    }

    public void resetBuffer() {
        // Once the stream is committed nothing can be taken back, so this is a precondition for
        // reset, sendError and sendRedirect.
        if (stream.isCommitted()) throw new IllegalStateException("Response already committed");
        // Flushing the writer first sends its buffered text into the write buffer, so the discard
        // removes that text too instead of letting it appear later.
        flushPw();
        stream.discardWriteBuffer();
    }

    public boolean isCommitted() {
        return stream.isCommitted();
    }

    public void reset() {
        resetBuffer();
        // Clearing every header also drops cookies already added; the encoding, locale and writer
        // are kept.
        stream.getHeaders().clear();
        stream.setStatusCode(SC_OK, "OK");
        contentType = null;
    }

    public void setLocale(Locale loc) {
        if (including > 0) return;
        locale = loc;
        // Locale("en", "US") prints as "en_US" and becomes the header value "en-US".
        stream.setHeader("Content-Language", loc.toString().replace('_', '-'));
    }

    public Locale getLocale() {
        return locale == null ? Locale.getDefault() : locale;
    }

    // HttpServletResponse

    public void addCookie(Cookie cookie) {
        if (including > 0) return;
        StringBuffer sb = new StringBuffer();
        sb.append(cookie.getName()).append('=').append(cookie.getValue());
        // A negative max age leaves out Max-Age, so the client keeps the cookie only for its
        // session.
        if (cookie.getMaxAge() >= 0) sb.append("; Max-Age=").append(cookie.getMaxAge());
        if (cookie.getPath() != null) sb.append("; Path=").append(cookie.getPath());
        if (cookie.getDomain() != null) sb.append("; Domain=").append(cookie.getDomain());
        if (cookie.getSecure()) sb.append("; Secure");
        stream.addHeader("Set-Cookie", sb.toString());
    }

    public boolean containsHeader(String name) {
        return stream.getHeaders().get(name) != null;
    }

    // Sessions go by cookie, so URLs stay as they are
    public String encodeURL(String url) {
        return url;
    }

    public String encodeRedirectURL(String url) {
        return url;
    }

    public String encodeUrl(String url) {
        return url;
    }

    public String encodeRedirectUrl(String url) {
        return url;
    }

    /** A small HTML page with the status and the message. */
    public void sendError(int sc, String msg) throws IOException {
        if (including > 0) return;
        // Throws IllegalStateException when the response is already committed, before the status
        // is touched.
        resetBuffer();
        setStatus(sc);
        setContentType("text/html");
        // A code missing from reason gives an empty phrase, so 418 produces the title "418 ".
        String title = sc + " " + reason(sc);
        String page = "<HTML><HEAD><TITLE>" + title + "</TITLE></HEAD><BODY><H1>" + title + "</H1>"
                + (msg == null ? "" : "<P>" + obvetor.utils.Utils.quoteForHtmlDisplay(msg)) + "</BODY></HTML>\r\n";
        // getBytes uses the platform's default charset, not the response's encoding.
        write(page.getBytes());
    }

    public void sendError(int sc) throws IOException {
        sendError(sc, null);
    }

    /** A relative location is made absolute from the current request. */
    public void sendRedirect(String location) throws IOException {
        if (including > 0) return;
        resetBuffer();
        if (location.indexOf("://") < 0) {
            // The request comes from CommData, since this response holds no reference to its
            // request.
            Request req = CommData.getCurrentRequest();
            if (!location.startsWith("/")) {
                String uri = req.getRequestURI();
                location = uri.substring(0, uri.lastIndexOf('/') + 1) + location;
            }
            location = req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + location;
        }
        // 302, with the target also given as a link in the body.
        setStatus(SC_MOVED_TEMPORARILY);
        setHeader("Location", location);
        setContentType("text/html");
        write(("<HTML><BODY><A HREF=\"" + location + "\">" + location + "</A></BODY></HTML>\r\n").getBytes());
    }

    public void setDateHeader(String name, long date) {
        setHeader(name, FmtUtils.dateFormat(date));
    }

    public void addDateHeader(String name, long date) {
        addHeader(name, FmtUtils.dateFormat(date));
    }

    public void setHeader(String name, String value) {
        if (including > 0) return;
        stream.setHeader(name, value);
    }

    public void addHeader(String name, String value) {
        if (including > 0) return;
        stream.addHeader(name, value);
    }

    public void setIntHeader(String name, int value) {
        setHeader(name, String.valueOf(value));
    }

    public void addIntHeader(String name, int value) {
        addHeader(name, String.valueOf(value));
    }

    public void setStatus(int sc) {
        // The reason phrase comes from the table in reason.
        setStatus(sc, reason(sc));
    }

    public void setStatus(int sc, String sm) {
        if (including > 0) return;
        stream.setStatusCode(sc, sm);
    }

    /**
     * Codes outside this list get an empty reason phrase.
     */
    static String reason(int sc) {
        switch (sc) {
        case SC_OK: return "OK";
        case SC_MOVED_PERMANENTLY: return "Moved Permanently";
        case SC_MOVED_TEMPORARILY: return "Moved Temporarily";
        case SC_NOT_MODIFIED: return "Not Modified";
        case SC_BAD_REQUEST: return "Bad Request";
        case SC_UNAUTHORIZED: return "Unauthorized";
        case SC_FORBIDDEN: return "Forbidden";
        case SC_NOT_FOUND: return "Not Found";
        case SC_INTERNAL_SERVER_ERROR: return "Internal Server Error";
        case SC_SERVICE_UNAVAILABLE: return "Service Unavailable";
        default: return "";
        }
    }
}
