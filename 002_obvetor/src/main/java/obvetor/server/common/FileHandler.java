/*
 * Serves a static file from its Context as a servlet Dispatcher. doService first swaps the path
 * for a language-specific variant picked from Accept-Language. It then answers If-Modified-Since
 * with 304 when the date, and the length if one is given, both match. Otherwise it sets the
 * length, Last-Modified and content type, and streams the bytes, from the context's cache when it
 * has them. setFile readies an instance for the next request. setReusable(false) turns off
 * conditional handling for one call, and doService sets reusable back to true before it returns.
 */
package obvetor.server.common;

import obvetor.server.servlets.Context;
import obvetor.server.servlets.Request;
import obvetor.server.servlets.Response;
import obvetor.server.utils.Dispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class FileHandler implements Dispatcher {

    Context ctx;
    String path;
    boolean reusable = true;

    /**
     * JVM default language, shared by all instances; getNewPath compares each requested language
     * against it.
     */
    static String localLocale = null;

    public FileHandler() {
        // The null test runs outside the lock, so several threads may each assign it, always with
        // the same value.
        if (localLocale == null) {
            synchronized(getClass()) {
              localLocale = Locale.getDefault().getLanguage();
            }
        }
    }

    /**
     * Resets reusable so the next doService honours If-Modified-Since again; also replaces any
     * language variant left in path by an earlier call.
     */
    public void setFile(Context ctx, String path) {
        this.ctx = ctx;
        this.path = path;
        reusable = true;
    }

    public void setReq(ServletRequest req) {
        // no-op
    }

    /**
     * Passing false makes the next doService ignore If-Modified-Since and leave out Last-Modified.
     */
    public void setReusable(boolean reusable) {
        this.reusable = reusable;
    }

    /**
     * The request argument is not kept.
     */
    public FileHandler(Context ctx, String path, ServletRequest req) {
        this.ctx = ctx;
        this.path = path;
    }

    // Convert from path.html -> path__de.html to return the language specific version
    String getNewPath(int indx, StringBuffer buf, String path, String lang) {
        // If the language starts with the server's default language,
        // return the default path
        if (lang.length() >= localLocale.length()) {
          // Case-insensitive prefix test: with default "en", a request for "en-US" or "EN" returns
          // the original path at once, without checking the file.
          boolean startsWith = true;
          for (int i = 0; i < localLocale.length(); ++i) {
            if (Character.toLowerCase(lang.charAt(i)) != Character.toLowerCase(localLocale.charAt(i))) {
              startsWith = false;
              break;
            }
          }
          if (startsWith) return path;
        }
        // Builds the variant name, e.g. "/doc/index.html" with indx 10 and lang "de-CH" becomes
        // "/doc/index__de_CH.html".
        buf.setLength(0);
        buf.append(path);
        // Truncating at the last dot drops the extension, which is appended again after the
        // language.
        buf.setLength(indx);
        buf.append("__");
        for (int i = 0; i < lang.length(); ++i) {
            char ch = lang.charAt(i);
            if (ch == '-') {
                buf.append('_');
            } else {
                buf.append(ch);
            }
        }
        // Add extension
        for (int i = indx; i < path.length(); ++i) {
            buf.append(path.charAt(i));
        }
        String newPath = buf.toString();
        // Null tells doService to try the next language; a variant that is missing or unreadable
        // is never served.
        if (!ctx.fileExistsReadable(newPath)) return null;
        return newPath;
    }

    public void doService(ServletRequest req, ServletResponse response) throws IOException, ServletException {
        Request request = (Request)req;
        Response resp = (Response)response;

        String acceptLang = request.getHeader("ACCEPT-LANGUAGE");

        // One shared buffer is reused by getNewPath for every candidate language.
        StringBuffer buf = CommData.getStringBuffer();
        int lastDot = path.lastIndexOf('.');

        // Without an extension or a non-empty header, the path stays unchanged.
        if (lastDot != -1 && acceptLang != null && !acceptLang.equals("")) {
            if (acceptLang.indexOf(',') != -1) {
                // Languages are tried in header order and the first existing variant wins; q
                // values are stripped, not ranked, so "fr;q=0.5, de" still tries fr first.
                StringTokenizer tok = new StringTokenizer(acceptLang, ",");
                while (tok.hasMoreTokens()) {
                    String lang = tok.nextToken().trim();
                    int i = lang.indexOf(';'); // Strip off q=?, if any, we just take first
                    if (i != -1) {
                        lang = lang.substring(0, i).trim();
                    }
                    String newPath = getNewPath(lastDot, buf, path, lang);
                    if (newPath != null) {
                        path = newPath;
                        break;
                    }
                }
            } else {
                // No ',' means only one, easier parsing
                int indx = acceptLang.indexOf(';');
                if (indx != -1) acceptLang = acceptLang.substring(0, indx).trim();
                String newPath = getNewPath(lastDot, buf, path, acceptLang);
                if (newPath != null) path = newPath;
            }
        }

        // Read before the conditional check because it serves both the length= comparison and
        // Content-Length.
        int length = ctx.getFileLength(path);

        String lastModHeader = request.getHeader("If-Modified-Since");
        if (!reusable) lastModHeader = null;
        long lastMod = ctx.getLastModified(path);
        if (lastModHeader != null) {
            // The header may carry a suffix such as "; length=1234"; len becomes 1234 and only the
            // part before ';' is parsed as a date. A bad number leaves len at -1, so only the date
            // is compared.
            int semiPos = lastModHeader.indexOf(';');
            int len = -1;
            if (semiPos != -1) {
                int lenIndx = lastModHeader.indexOf("length=", semiPos);
                if (lenIndx != -1) {
                    try {
                        lenIndx += 7;
                        len = Integer.parseInt(lastModHeader.substring(lenIndx).trim());
                    } catch (Exception e) { }
                }
                lastModHeader = lastModHeader.substring(0, semiPos).trim();
            }
            try {
                long ims = FmtUtils.parseDate(lastModHeader);
                // Sends 304 only when the parsed time equals the file's last-modified time
                // exactly; a date that fails to parse falls through to a full response.
                if (ims == lastMod && (len == -1 || len == length)) {
                    resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                    reusable = true;
                    return;
                }
            } catch (Exception e) { }
        }

        // An empty file gets no Content-Length header.
        if (length > 0) resp.setContentLength(length);

        if (reusable) resp.setDateHeader("Last-Modified", lastMod);

        reusable = true;

        // Ensure we have a valid mime-type
        String mimeType = "text/plain";
        int lastPeriod = path.lastIndexOf('.');
        if (lastPeriod >= 0) {
            // Look up the mime type for the extension
            String tmpType = ctx.getMimeType(path);
            if (tmpType != null) mimeType = tmpType;
        }
        resp.setContentType(mimeType);

        // Taken before the HEAD check, so HEAD requests also fetch a buffer.
        byte[] b = CommData.getByteBuffer();
        // HEAD requests get the headers only
        if (request.getMethod().equalsIgnoreCase("HEAD")) return;

        InputStream stream = null;
        try {
            HttpStream httpStream = resp.getStream();
            int bytesRead;
            byte[] cachedData = ctx.getCachedData(path);
            // A cached copy is written in one call; otherwise the file is copied through the
            // shared buffer until read returns 0 or less.
            if (cachedData == null) {
                stream = ctx.getFileInputStream(path);
                while ((bytesRead = stream.read(b)) > 0) {
                    httpStream.write(b, 0, bytesRead);
                }
                stream.close();
                // Cleared so the finally block does not close the stream a second time.
                stream = null;
            } else {
                // Full data already cached
                httpStream.write(cachedData, 0, cachedData.length);
            }
        } catch (ClassCastException ce) {
            // Fall back to the standard servlet output stream
            OutputStream stdStream = resp.getOutputStream();
            // Fallback for a ClassCastException in the try block: reads the file again through the
            // plain servlet output stream and never uses the cache.
            stream = ctx.getFileInputStream(path);
            int bytesRead;
            while ((bytesRead = stream.read(b)) > 0) {
                stdStream.write(b, 0, bytesRead);
            }
            stream.close();
            stream = null;
        } finally {
            // Closes a stream left open when either copy loop throws.
            if (stream != null) try { stream.close(); } catch (Throwable t) { }
        }
    }

    public void forward(ServletRequest req, ServletResponse resp)
        throws ServletException, IOException {
        // The handler's own path is the forward target; the other path parts are empty.
        RequestHandler.doForward(this, req, resp, "", path, "");
    }

    public void include(ServletRequest req, ServletResponse resp)
            throws ServletException, IOException {
        RequestHandler.doInclude(this, req, resp);
    }
}
