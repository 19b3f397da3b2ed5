package obvetor.server.servlets;

import obvetor.server.common.RequestHandler;
import obvetor.server.utils.Dispatcher;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The dispatcher of a configured servlet: loads the servlet of its Config once, initializes it
 * with the Config and runs service(). It also carries the servlet path, path info and query
 * that a forward to it sets.
 */
public class ServletHandler implements Dispatcher {

    Config config;
    String servletPath;
    String pathInfo;
    String query;

    ServletHandler(Config config, String servletPath, String pathInfo, String query) {
        this.config = config;
        this.servletPath = servletPath;
        this.pathInfo = pathInfo;
        this.query = query;
    }

    /** The servlet, loaded from classFile (a class file, jar or folder) or by className. */
    Servlet getServlet() throws ServletException {
        synchronized (config) {
            if (config.instance == null) {
                Servlet servlet;
                try {
                    Class c;
                    if (config.classFile != null) {
                        c = ContextLoader.loadClassFile(config.classFile, config.className, config.servletCtx);
                    } else {
                        c = config.servletCtx.loadClass(config.className);
                    }
                    servlet = (Servlet)c.newInstance();
                } catch (Exception e) {
                    throw new ServletException("Cannot load servlet " + config.servletName + ": " + e, e);
                }
                servlet.init(config);
                config.instance = servlet;
            }
            return config.instance;
        }
    }

    public void doService(ServletRequest req, ServletResponse resp) throws IOException, ServletException {
        getServlet().service(req, resp);
    }

    public void forward(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        RequestHandler.doForward(this, req, resp, servletPath, pathInfo, query);
    }

    /** The target sees its own servlet path in javax.servlet.include.servlet_path while it runs. */
    public void include(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        Object old = req.getAttribute("javax.servlet.include.servlet_path");
        req.setAttribute("javax.servlet.include.servlet_path", servletPath);
        try {
            RequestHandler.doInclude(this, req, resp);
        } finally {
            req.setAttribute("javax.servlet.include.servlet_path", old);
        }
    }

    /** Destroys the servlet and drops it, so that the next request loads it again. */
    public void discard() {
        Servlet servlet;
        synchronized (config) {
            servlet = config.instance;
            config.instance = null;
        }
        if (servlet != null) servlet.destroy();
    }
}
