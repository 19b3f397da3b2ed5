/*
 * Dispatcher that answers every request with a 404 through sendError. forward and include hand the
 * request to RequestHandler, forward with empty path strings.
 */
package obvetor.server.common;

import obvetor.server.utils.Dispatcher;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Dispatcher for Error 404 responses.
 *
 */
public class NotFoundHandler implements Dispatcher {

    String uri;

    public void setUri(String u) {
      uri = u;
    }

    /**
     * The response must be an HttpServletResponse, or the cast throws ClassCastException.
     */
    public void doService(ServletRequest req, ServletResponse response)
            throws IOException, ServletException{
      ((HttpServletResponse)response).sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    public void forward(ServletRequest req, ServletResponse resp)
        throws ServletException, IOException {
      RequestHandler.doForward(this, req, resp, "", "", "");
    }

    public void include(ServletRequest req, ServletResponse resp)
            throws ServletException, IOException {
      RequestHandler.doInclude(this, req, resp);
    }
}
