package obvetor.server.common;

import obvetor.server.conn.ServerThread;
import obvetor.server.servlets.Request;
import obvetor.server.servlets.Response;
import obvetor.server.servlets.ServletHandler;
import obvetor.server.utils.Dispatcher;

import java.io.IOException;
import java.net.Socket;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;

/**
 * Serves one client connection: reads each request's headers, runs the request (or the admin
 * command, or a DSAP connection), drains the unread body, and goes on while the connection is
 * kept alive.
 */
public class RequestHandler extends Thread
{
    HttpStream stream;
    Socket socket;
    volatile long idleSince;   // time the connection began to wait for a request, 0 while one runs

    public RequestHandler(Socket socket,int idx)
    {
        super("RequestHandler-" + idx);
        this.socket = socket;
        stream = new HttpStream(idx, 8192);
    }

    public void run()
    {
        try
        {
            stream.setSocket(socket);
            while(true)
            {
                idleSince = System.currentTimeMillis();
                if(!stream.readHeaders()) break;
                idleSince = 0;
                if(stream.method.equalsIgnoreCase("admin"))
                {
                    stream.processBlazixProtocol();
                    break;
                }
                try
                {
                    stream.processRequest();
                }
                catch(Throwable t)
                {
                    stream.errorException(t);
                }
                if(stream.isDsapConnection()) break;
                stream.readData();
                stream.readTrailers();
                stream.directFlush();
                if(!stream.getPersistent()) break;
            }
        }
        catch(IOException e)
        {
        }
        finally
        {
            idleSince = 0;
            try
            {
                stream.realClose();
            }
            catch(Exception e)
            {
                stream.discardClose();
            }
            ServerThread.removeHandler(this);
        }
    }

    /** True while the connection waits for its next request */
    public boolean isIdle()
    {
        return idleSince!=0;
    }

    /** How long the connection has waited for its next request, 0 while a request runs */
    public long idleTime(long now)
    {
        long t = idleSince;
        return t==0 ? 0 : now-t;
    }

    /** Closes the connection; a read that waits on it ends */
    public void closeConnection()
    {
        stream.discardClose();
    }

    /** Runs target in place of the current request's target, with the given paths */
    public static void doForward(Dispatcher target,ServletRequest req,ServletResponse resp,
                                 String servletPath,String pathInfo,String query)
            throws ServletException, IOException
    {
        if(resp.isCommitted())
            throw new IllegalStateException("Cannot forward after the response is committed");
        resp.resetBuffer();
        ServletRequest inner = req;
        while(inner instanceof ServletRequestWrapper) inner = ((ServletRequestWrapper)inner).getRequest();
        ((Request)inner).setPaths(servletPath, pathInfo, query);
        target.doService(req, resp);
    }

    /** Runs target into the current page; its status and header changes are ignored */
    public static void doInclude(Dispatcher target,ServletRequest req,ServletResponse resp)
            throws ServletException, IOException
    {
        if(target instanceof FileHandler) ((FileHandler)target).setReusable(false);
        ServletResponse inner = resp;   // a page may hand in a wrapper of the server's response
        while(inner instanceof ServletResponseWrapper) inner = ((ServletResponseWrapper)inner).getResponse();
        Response r = (Response)inner;
        r.setIncluding(true);
        try
        {
            target.doService(req, resp);
        }
        finally
        {
            r.setIncluding(false);
        }
    }

    /** Drops a servlet that has become unavailable, so that the next request loads it again */
    public static void discardServlet(Dispatcher d)
    {
        if(d instanceof ServletHandler) ((ServletHandler)d).discard();
    }
}
