package obvetor.server.utils;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A request target: a servlet, a file or an error page that a request, a forward or an include
 * runs.
 */
public interface Dispatcher extends RequestDispatcher {

    void doService(ServletRequest req, ServletResponse resp) throws IOException, ServletException;
}
