package obvetor.server.servlets;

import obvetor.server.common.RequestHandler;
import obvetor.server.utils.Dispatcher;
import obvetor.utils.Utils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The built-in pages, chosen by the request's util type: 1 sends a folder asked for without its
 * trailing slash to the folder; 5 and 6 are the error pages of an exception in the dispatch of a
 * request or in its servlet, naming the exception from the javax.servlet.error attributes.
 */
public class UtilServlet implements Dispatcher {

    static UtilServlet instance = new UtilServlet();

    public static UtilServlet getInstance() {
        return instance;
    }

    public void doService(ServletRequest req, ServletResponse resp) throws IOException, ServletException {
        Request request = (Request)req;
        Response response = (Response)resp;
        if (request.getUtilType() == 1) {
            String query = request.getQueryString();
            response.sendRedirect(request.getRequestURI() + "/" + (query == null ? "" : "?" + query));
            return;
        }
        Throwable t = (Throwable)request.getAttribute("javax.servlet.error.exception");
        if (!response.isCommitted()) {
            response.resetBuffer();
            response.setContentType("text/html");
        }
        response.flushPw();
        StringBuffer sb = new StringBuffer();
        sb.append("<HTML><HEAD><TITLE>Servlet Error</TITLE></HEAD><BODY>\r\n<H1><FONT COLOR=\"#FF0000\">");
        sb.append(request.getUtilType() == 5 ? "Error in Request Dispatch" : "Error in Servlet Processing");
        sb.append("</FONT></H1>\r\n");
        if (request.getServletName() != null) sb.append("<P>Servlet: ").append(Utils.quoteForHtmlDisplay(request.getServletName())).append("\r\n");
        if (t != null) sb.append("<P>").append(Utils.quoteForHtmlDisplay(t.toString())).append("\r\n");
        sb.append("</BODY></HTML>\r\n");
        response.write(sb.toString().getBytes());
    }

    public void forward(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        RequestHandler.doForward(this, req, resp, "", "", "");
    }

    public void include(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        RequestHandler.doInclude(this, req, resp);
    }
}
