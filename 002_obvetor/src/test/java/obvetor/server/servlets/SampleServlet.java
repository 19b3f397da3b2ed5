/*
 * Runs in the server's JVM under several names and URL mappings. It prints its name, servlet path,
 * path info, query, the "greeting" init parameter, the parameters a and b, and the init/destroy
 * counters, so a test can tell which mapping handled a request. Request parameters switch it to
 * throwing, forwarding, including or counting requests in a session.
 */
package obvetor.server.servlets;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** Test servlet: echoes what it is given; parameters make it use a session, throw, forward or include. */
public class SampleServlet extends HttpServlet {

    /**
     * Static, so the counts are shared by every instance created from this class object, whatever
     * servlet name it serves under.
     */
    static int inits;
    static int destroys;

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        inits++;
    }

    public void destroy() {
        destroys++;
    }

    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (req.getParameter("throw") != null) throw new ServletException("boom");
        // Thrown before any output is written; ServletsTest expects an instance that throws this
        // to be destroyed and a new one initialized.
        if (req.getParameter("unavailable") != null) throw new UnavailableException("down");
        resp.setContentType("text/plain");
        PrintWriter out = resp.getWriter();
        out.println("before");
        // "before" is already written when forwarding, and ServletsTest expects the forwarded
        // response to hold only the target's text.
        if (req.getParameter("forward") != null) {
            req.getRequestDispatcher(req.getParameter("forward")).forward(req, resp);
            return;
        }
        if (req.getParameter("include") != null) {
            req.getRequestDispatcher(req.getParameter("include")).include(req, resp);
            out.println("after");
            return;
        }
        out.println("name=" + getServletName() + " path=" + req.getServletPath() + " info=" + req.getPathInfo()
                + " query=" + req.getQueryString() + " init=" + getInitParameter("greeting"));
        out.println("a=" + req.getParameter("a") + " b=" + req.getParameter("b"));
        out.println("inits=" + inits + " destroys=" + destroys);
        if (req.getParameter("session") != null) {
            HttpSession s = req.getSession();
            Integer n = (Integer)s.getAttribute("count");
            // A new session starts at 1, and each later request in that session adds one.
            n = Integer.valueOf(n == null ? 1 : n.intValue() + 1);
            s.setAttribute("count", n);
            out.println("count=" + n);
        }
    }
}
