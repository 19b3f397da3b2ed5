package obvetor.server.servlets;

import obvetor.server.common.RequestHandler;
import obvetor.server.utils.Dispatcher;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.UnavailableException;

/**
 * The dispatcher of a request that filters match, one per request: the FilterChain that runs the
 * filters in turn, each made once by Filter.loadInstance, and ends in the request's servlet or
 * file.
 */
public class FilterHandler implements Dispatcher, FilterChain {

    Vector filters;
    Dispatcher target;
    int next = 0;

    FilterHandler(Vector filters, Dispatcher target) {
        this.filters = filters;
        this.target = target;
    }

    public void doService(ServletRequest req, ServletResponse resp) throws IOException, ServletException {
        next = 0;
        doFilter(req, resp);
    }

    public void doFilter(ServletRequest req, ServletResponse resp) throws IOException, ServletException {
        if (next < filters.size()) {
            Filter f = (Filter)filters.elementAt(next++);
            synchronized (f) {
                try {
                    f.loadInstance();
                } catch (ServletException e) {
                    throw e;
                } catch (Exception e) {
                    throw new ServletException("Cannot load filter " + f.filterName + ": " + e, e);
                }
            }
            f.getInstance().doFilter(req, resp, this);
            return;
        }
        if (!(target instanceof ServletHandler)) {
            // the file and built-in handlers take the server's own request and response
            while (req instanceof ServletRequestWrapper) req = ((ServletRequestWrapper)req).getRequest();
            while (resp instanceof ServletResponseWrapper) resp = ((ServletResponseWrapper)resp).getResponse();
        }
        try {
            target.doService(req, resp);
        } catch (UnavailableException e) {
            // HttpStream discards the dispatcher it called, which is this chain, not the servlet
            RequestHandler.discardServlet(target);
            throw e;
        }
    }

    public void forward(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        target.forward(req, resp);
    }

    public void include(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        target.include(req, resp);
    }
}
