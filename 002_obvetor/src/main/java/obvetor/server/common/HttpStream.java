package obvetor.server.common;

import obvetor.dsap.Server;
import obvetor.server.conn.ServerThread;
import obvetor.server.servlets.Context;
import obvetor.server.servlets.HttpRequest;
import obvetor.server.servlets.HttpResponse;
import obvetor.server.servlets.ResourceMaintenance;
import obvetor.server.servlets.Session;
import obvetor.server.servlets.UtilServlet;
import obvetor.server.utils.AccessLog;
import obvetor.server.utils.AdminServer;
import obvetor.server.utils.Dispatcher;
import obvetor.server.utils.Logger;
import obvetor.server.utils.ServerConfig;
import obvetor.server.utils.ValueList;
import obvetor.server.utils.ValueListEnumeration;
import obvetor.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.UnavailableException;

/** Represent a request connection, provide the HTTP/DSAP parsing and buffered response output. */
public class HttpStream extends SockStream
{
    String protocol;
    String file;
    String method;
    boolean isDsap;
    boolean http1_1;
    boolean chunked;     /* chunked encoding */
    String keepalive;    /* keep-alive value, null or Keep-alive or Persistent */
    ValueList headers;
    int contentLength;
    int remainingInput;
    int remainingLen;
    int remainingIndex;
    int chunkedSize;
    boolean dataRead;
    boolean trailersRead;
    byte[] outputBuffer;
    int writeIndex;
    int writeBufsize;
    ValueList outHeaders;
    boolean outChunked;
    boolean outChunkLast;
    boolean bCommitted;
    int statusCode = 200;             // connection status code
    String statusLine = "Document follows";  // connection status line
    int outgoingLength = -1;   // content length for output, -1 if unspecified

    boolean bFinishup=false;

    String sessionId = null;
    Session session = null;
    boolean disabled = false;

    String serverInfo = null;   // BLAZIX-SERVER-INFO header, if the request came from a Blazix client
    String secureConn = null;   // BLAZIX-SECURE-CONNECTION header, if the request came from a Blazix client
    String clientInfo = null;   // BLAZIX-CLIENT-INFO header, if the request came from a Blazix client
    String currentHost = null;  // The virtual server requested (from the Host: header)
    String charset = null;      // If predetermined

    DateFormat dfmtTime = DateFormat.getTimeInstance(DateFormat.SHORT);

    static boolean printAllAccess = true;
    static HashMap virtualAccessLogs = null;
    static AccessLog accessLog = null;
    byte[] serverIdent = "Server: Blazix Java Server 1.2\r\n".getBytes();

    HttpResponse httpResponse;//response sent to the client
    HttpRequest httpRequest;//request received from the client

    /** Constructor, initializes */
    public HttpStream(int idx,int bufSize)
    {
        super(idx, 0);
        httpResponse=new HttpResponse();
        httpRequest=new HttpRequest("Get",this);
        outputBuffer = new byte[ bufSize ];
        writeBufsize = bufSize;
        writeIndex = 10;
        headers = new ValueList();
        outHeaders = new ValueList();   // response headers
    }

    /** Request headers */
    public ValueList getRequestHeaders()
    {
        return headers;
    }

    /** Check if the connection will be persistent */
    public boolean getPersistent()
    {
        return keepalive!=null;
    }

    /** Disable output, for special purposes */
    public void disable()
    {
        disabled = true;
    }

    /** Enables output */
    public void enable()
    {
        disabled = false;
    }

    /** Process a request header line
        @return True if there was a correct header, otherwise return False */
    public boolean onHeader(String hline)
    {
        String hname;
        String hval;
        int pos = hline.indexOf(':');
        if(pos<=0) return false;   // invalid header
        hname = hline.substring(0,pos);
        pos++;
        while(pos<hline.length() && Character.isWhitespace(hline.charAt(pos))) pos++;
        hval = hline.substring(pos);

        if(hname.equalsIgnoreCase("content-length"))
        {
            try
            {
                contentLength = Integer.parseInt(hval);
                remainingInput = contentLength;
            }
            catch(NumberFormatException e) {}
        }
        else if(hname.equalsIgnoreCase("transfer-encoding"))
        {
            chunked = hval.equalsIgnoreCase("chunked");
            chunkedSize = -1;
        }
        else if(hname.equalsIgnoreCase("connection"))
        {
            if(hval.equalsIgnoreCase("keep-alive")) keepalive = hval;
            else if(hval.equalsIgnoreCase("persistent")) keepalive = hval;
        }
        else if(hname.equalsIgnoreCase("cookie"))
        {
            StringTokenizer st = new StringTokenizer(hval, ";");
            while(st.hasMoreTokens())
            {
                String token=st.nextToken().trim();
                if(token.startsWith("JSESSIONID="))
                {
                    sessionId = token.substring("JSESSIONID=".length()).trim();
                    if(!sessionId.equals(""))
                    {
                        session = Session.lookupSession(sessionId);
                        if(session!=null) session.updateTime();
                    }
                    break;
                }
            }
        }
        else if(hname.equalsIgnoreCase("blazix-server-info"))
        {
            serverInfo = hval;
            return true;
        }
        else if(hname.equalsIgnoreCase("blazix-secure-connection"))
        {
            secureConn = hval;
            return true;
        }
        else if(hname.equalsIgnoreCase("blazix-client-info"))
        {
            clientInfo = hval;
            return true;
        }
        else if(hname.equalsIgnoreCase("host"))
        {
            currentHost = hval;
        }
        headers.add(hname.toUpperCase(),hval);
        return true;
    }

    /** Process the request line.
        Returns true if it is successful, otherwise returns False if there was a protocol error */
    public boolean onRequestLine(String rline)
    {
        boolean bPresent=false;
        int pc,curpos,last,cpos;
        StringTokenizer st;

        // initialize for reusing the object
        contentLength = -1;
        remainingInput = 0;
        http1_1 = false;
        dataRead = false;
        charset = null;
        chunked = false;
        isDsap = false;
        trailersRead = false;
        bCommitted = false;
        headers.clear();
        outHeaders.clear();
        sessionId = null;
        session = null;
        outgoingLength=-1;
        outChunked = false;
        outChunkLast = false;
        writeIndex = 10;
        bFinishup = false;
        statusCode = 200;
        serverInfo = null;
        secureConn = null;
        clientInfo = null;
        currentHost = null;
        disabled=false;
        keepalive=null;
        statusLine="OK";

        // parse request line
        // The parts should be separated by single spaces; if that fails,
        // fall back to a more lenient whitespace-based parse
        pc = 0;
        /* Parse request line */
        st = new StringTokenizer(rline, " ");
        try
        {
            method = st.nextToken();
            file = st.nextToken();
            protocol = st.nextToken().toLowerCase();
            if(protocol.startsWith("http") || protocol.startsWith("dsap"))
                bPresent=true;
        }
        catch(Exception e)
        {
            bPresent=false;
        }/* try */
        if(!bPresent)
        {
            curpos=0;
            last=rline.length();
            while(curpos<last && Character.isWhitespace(rline.charAt(curpos))) curpos++;
            cpos=curpos;
            while(curpos<last && !Character.isWhitespace(rline.charAt(curpos))) curpos++;
            if(cpos==curpos)
                return false;

            method=rline.substring(cpos,curpos);
            cpos=curpos;
            while(cpos<last && Character.isWhitespace(rline.charAt(cpos))) cpos++;
            curpos=last-1;
            while(curpos>cpos && Character.isWhitespace(rline.charAt(curpos))) curpos--;
            last=curpos;
            while(curpos>cpos && !Character.isWhitespace(rline.charAt(curpos))) curpos--;
            if(curpos>=last)
                return false;

            protocol=rline.substring(curpos+1,last+1).toLowerCase();
            file=rline.substring(cpos,curpos).trim();
        }
        if(protocol.startsWith("dsap"))
        {
            isDsap = true;
            return true;
        }
        if(!protocol.startsWith("http/"))
            return false;
        http1_1 = !protocol.endsWith("1.0");
        if(http1_1) keepalive = "persistent";
        if(file.length()>5 && Character.toUpperCase(file.charAt(4))==':')
        {
            // an HTTP proxy request, change the file to just the file name
            if(Character.toUpperCase(file.charAt(3))=='P'
                    && Character.toUpperCase(file.charAt(2))=='T'
                    && Character.toUpperCase(file.charAt(1))=='T'
                    && Character.toUpperCase(file.charAt(0))=='H')
            {
                pc = file.indexOf('/',7);
                if(pc==-1) file = "/";
                else file = file.substring(pc);
            }
        }
        return true;
    }

    /** Returns the content length */
    public int getContentLength()
    {
        return contentLength;
    }

    /** Returns the BLAZIX-CLIENT-INFO header value, or null */
    public String getClientInfo()
    {
        return clientInfo;
    }

    /** Returns the BLAZIX-SECURE-CONNECTION header value, or null */
    public String getSecureConn()
    {
        return secureConn;
    }

    /** Returns the BLAZIX-SERVER-INFO header value, or null */
    public String getServerInfo()
    {
        return serverInfo;
    }

    /** Read and parse header data.  Returns True if successful, False if error in protocol
        or if the input ends before the headers are complete. */
    public final boolean readHeaders()
    {
        String rline;
        String hline;

        rline = readLine();
        if(rline==null || rline.equals("")) return false;
        if(!onRequestLine(rline)) return false;
        while(true)
        {
            hline = readLine();
            if(hline==null) return false;
            if(hline.equals("")) break;
            onHeader(hline);
        }
        if(protocol.startsWith("dsap"))
            keepalive=null;
        else
        if(method!=null && method.equalsIgnoreCase("HEAD"))
            keepalive = null;
        return true;
    }

    /** Process a blazix admin command protocol */
    void processBlazixProtocol()
    {
        InputStream logReader;
        String rline;
        String adminPassword;
        byte[] buffer;
        int count;

        adminPassword=ServerConfig.getServerParameters().lookup("admin.password");
        if(adminPassword==null || adminPassword.equals(""))
        {
            writeLine("0 Server is not configured for remote administration");
            return;
        }
        if(!method.equals("admin") || !file.equals(adminPassword))
        {
            writeLine("0 Authentication error");
            return;
        }
        if((rline=readLine())==null) return;
        if(rline.equalsIgnoreCase("shutdown"))
        {
            ServerThread.initiateShutdown();
            {
                Validation value=Validation.getInstance();
                if(value!=null)
                {
                    Thread vthread=value.getct();
                    if(vthread!=null) vthread.interrupt();
                }
            }
            writeLine("1 Shutdown Initiated");
            System.out.println("Shutdown initiated by administrator at " + new Date());
            System.out.println("New connections disabled");
            new ResourceMaintenance(1,false,false,true).start();
            return;
        }
        if(rline.equalsIgnoreCase("connect"))
        {
            writeLine("1 ok");
            return;
        }
        if(rline.equalsIgnoreCase("viewlog"))
        {
            logReader=null;
            try
            {
                logReader=Logger.getLogReader();
                if(logReader==null)
                {
                    writeLine("0 Log file not found");
                    return;
                }
            }
            catch(Exception e)
            {
                writeLine("0 Cannot access log file: " + e.toString());
                return;
            }
            writeLine("1 Starting log");
            buffer=CommData.getByteBuffer();
            try
            {
                while((count=logReader.read(buffer, 0, buffer.length))>0)
                    directWrite(buffer,0,count);
            }
            catch(Exception e)
            {
                try
                {
                    buffer=e.toString().getBytes();  // cannot read log;
                    directWrite(buffer, 0, buffer.length);
                }
                catch(Exception e2)
                {
                }
            }
            try
            {
                logReader.close();
            }
            catch(Exception e)
            {
            }
            return;
        }
        writeLine("0 Not implemented in this version of software");
    }

    /** Read the request body data. */
    public final boolean readData()
    {
        byte[] buffer;
        int count,toread;

        if(dataRead || isDsap) return true;
        dataRead = true;
        if(!chunked && contentLength>0 && remainingInput>0)
        {
            buffer = CommData.getByteBuffer();
            while(remainingInput>0)
            {
                toread = remainingInput;
                if(toread>buffer.length)
                    toread = buffer.length;
                count = readBytes(buffer, 0, toread);
                if(count<=0) return true;
                remainingInput -= count;
            }
        }
        return true;
    }

    /** Read all the request body data.
        @return The request body data. */
    public final String readAllData()
    {
        byte[] buffer;
        int count,toread;
        int index;

        if(dataRead) return "";
        dataRead = true;
        if(method.equalsIgnoreCase("GET")) return "";   // GET cannot send data
        if(chunked)
        {
            // TBD: not implemented
        }
        if(contentLength<=0 || remainingInput<=0) return "";
        buffer=CommData.getByteBuffer();
        index=0;
        while(remainingInput>0)
        {
            if(index>=buffer.length)
            {
                // grow the buffer as the data arrives, up to the declared length
                long grow = Math.max(2L*buffer.length, 4096L);
                byte[] nbuf = new byte[(int)Math.min(grow, contentLength)];
                System.arraycopy(buffer, 0, nbuf, 0, index);
                buffer = nbuf;
                CommData.setByteBuffer(buffer);
            }
            toread = remainingInput;
            if(toread>buffer.length-index)
                toread = buffer.length-index;
            count = readBytes(buffer, index, toread);
            if(count<=0) break;
            remainingInput -= count;
            index += count;
        }
        return new String(buffer, 0, index);
    }

    /** Reads any chunked-encoding trailer headers. */
    public final boolean readTrailers()
    {
        String hline;

        if(trailersRead || isDsap) return true;
        trailersRead = true;
        if(chunked)
        {
            while(true)
            {
                hline = readLine();
                if(hline==null || hline.equals("")) break;
            }
        }
        return true;
    }

    /** Add a header to the response
        @param name Header name
        @param value header value */
    public final void addHeader(String name,String value)
    {
        outHeaders.add(name,value);
    }

    /** Set the value of a header to be sent to the client
        @param name Header name
        @param value Header value */
    public final void setHeader(String name,String value)
    {
        outHeaders.set(name,value);
    }

    /** Get headers being sent to the client */
    public final ValueList getHeaders()
    {
        return outHeaders;
    }

    /** Write a line to the client followed by CRLF. */
    public final boolean writeLine(String line)
    {
        byte[] b;
        line = line + "\r\n";
        b = line.getBytes();
        try
        {
            directWrite(b,0,b.length);
        }
        catch(IOException e)
        {
        }
        return true;
    }

    /** Process a DSAP request by invoking the appropriate module */
    void processDsapRequest()
            throws IOException
    {
        String[] params;
        Server dispatchObject;
        String cstring;
        String passwd;
        String authcode;
        int qpos, apos;
        boolean authOk;

        httpResponse.init(this);

        // DSAP request
        bCommitted = true;
        params = null;
        qpos = file.indexOf('?');
        if(qpos > 0)
        {
            params = new String[ 1 ];
            params[ 0 ] = file.substring(qpos + 1);
            file = file.substring(0, qpos);
        }
        // decode %xx and '+' encoding
        StringBuffer sb = null;
        if(file.indexOf('%') >= 0 || file.indexOf('+') >= 0)
        {
            sb = new StringBuffer();
            Context.decodeUri(sb, file, file.length());
            file = sb.toString();
        }
        if(params != null && (params[ 0 ].indexOf('%') >= 0 || params[ 0 ].indexOf('+') >= 0))
        {
            if(sb == null)
                sb = new StringBuffer();
            else
                sb.setLength(0);
            Context.decodeUri(sb, params[ 0 ], params[ 0 ].length());
            params[ 0 ] = sb.toString();
        }
        cstring = file;
        dispatchObject = null;
        if(cstring.equalsIgnoreCase("blazix:ion"))
        {
            dispatchObject = IonSupport.getInstance();
            if(dispatchObject == null)
            {
                httpResponse.write("_0\r\n1005 ION is not configured\r\n".getBytes());
                httpResponse.flush();
                return;
            }
        }
        
        if(dispatchObject==null)
            dispatchObject=ServerConfig.getInstance().getDsapServer(cstring);
        if(dispatchObject == null)
        {
            httpResponse.write(( "_0\r\n1002 DSAP connection string \"" + cstring + "\" is not configured\r\n" ).getBytes());
            httpResponse.flush();
            return;
        }
        passwd = null;
        cstring = null;
        authcode = headers.get("Authorization");
        if(authcode != null)
        {
            apos = authcode.indexOf("Basic");
            if(apos >= 0)
            {
                authcode = new String (Context.authDecoder.decodeBuffer(authcode.substring(apos + 5).trim()));
                apos = authcode.indexOf(':');
                if(apos >= 0)
                {
                    cstring = authcode.substring(0, apos);
                    passwd = authcode.substring(apos + 1);
                }
                else
                    cstring = authcode;
                if(passwd == null)    // if no password (":" was not present)
                {
                    passwd = "";// set password to zero length string
                }
            }
        }

        try
        {
            authOk = dispatchObject.authCheck(cstring,passwd);
        }
        catch(Exception e)
        {
            httpResponse.write(( "_0\r\n1011 Exception in DSAP authorization checking: " + e.toString() + "\r\n" ).getBytes());
            httpResponse.flush();
            return;
        }
        if(!authOk)
        {
            httpResponse.write("_0\r\n1003 Not authorized\r\n".getBytes());
            httpResponse.flush();
            return;
        }
        httpResponse.write("_1\r\n".getBytes());
        httpResponse.flush();
        
        try
        {
            dispatchObject.onConnect(params != null ? params[ 0 ] : null,this,httpResponse);
        }
        catch(Throwable t)
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            pw.flush();
            sw.flush();
            BufferedReader br = new BufferedReader(new StringReader(sw.toString()));
            String s;
            while((s = br.readLine()) != null)
            {
                if(s.indexOf("obvetor.server.common") >= 0) break;
                System.out.println(s);
            }
        } 
    }

    /** Set request attributes on exception */
    void setExceptionAttributes(Throwable e, String uri)
    {
        httpRequest.setAttribute("obvetor.servlet.exception", e);
        httpRequest.setAttribute("javax.servlet.error.exception", e);
        httpRequest.setAttribute("javax.servlet.error.message", e.getMessage());
        httpRequest.setAttribute("javax.servlet.error.exception_type", e.getClass());
        httpRequest.setAttribute("javax.servlet.error.request_uri", uri);
        httpRequest.setAttribute("javax.servlet.error.status_code", new Integer(200));
        if(httpRequest.getServletName() != null)
            httpRequest.setAttribute("javax.servlet.error.servlet_name", httpRequest.getServletName());
    }

    /** Process a servlet request */
    public void processRequest()
            throws IOException
    {
        PrintWriter pw;
        String remoteAddr="Unknown";
        String prefix;
        StringBuffer sb;
        Dispatcher dispatcher;
        String refer;
        long stime;
        long etime;
        Dispatcher exceptionHandler;

        try
        {
            remoteAddr = remoteAddress.getHostAddress();
        }
        catch(Exception e)
        {
        }
        stime = System.currentTimeMillis();
        AdminServer.countAccess();
        sb = CommData.getStringBuffer();
        pw = getAccessLog(stime, sb, currentHost);
        prefix = sb.toString();
        sb.append("  ");
        sb.append(remoteAddr);
        sb.append("  ");
        if(isDsap)
            sb.append("DSAP Connection");
        else
        {
            sb.append(method);
            sb.append("  ");
            sb.append(file);
        }
        if(printAllAccess)
            System.out.println(sb.toString());
        if(isDsap)
        {
            processDsapRequest();
            return;
        }
        httpRequest.initialize(method, this);
        httpRequest.setSession(session);
        CommData.setCurrentRequest(httpRequest);
        CommData.setCurrentUri(file);
        httpResponse.init(this);
        try
        {
            dispatcher = Context.getDispatcher(file, httpRequest, currentHost);
        }
        catch(Throwable t)
        {
            // if we are here, then something seriously wrong happened
            // let's try to be nice
            setExceptionAttributes(t, file);
            if(httpRequest.getCtx() != null)
            {
                try
                {
                    dispatcher = httpRequest.getCtx().getExceptionHandler(httpRequest, t);
                }
                catch(Throwable e)
                {  // This should NEVER happen
                    httpRequest.setUtilType(5);
                    dispatcher = UtilServlet.getInstance();
                }
            }
            else
            {
                httpRequest.setUtilType(5);
                dispatcher = UtilServlet.getInstance();
            }
        }
        bFinishup = false;   // it should not be set to true before this

        //at this moment or before we should give http headers to the response object
        if(httpRequest.getNocache())//prevent the browser to cache the page
        {
            httpResponse.setHeader("Cache-Control", "no-store");
            httpResponse.setHeader("Pragma", "no-cache");
            httpResponse.setDateHeader("Expires", 0L);
        }

        try
        {
            dispatcher.doService(httpRequest, httpResponse);
        }
        catch(Throwable t)
        {
            if(t instanceof UnavailableException && dispatcher != null)
                RequestHandler.discardServlet(dispatcher);// try to prevent the problem
            setExceptionAttributes(t, file);
            // let's process the exception
            if(httpRequest.getCtx() != null)
            {
                try
                {
                    exceptionHandler = httpRequest.getCtx().getExceptionHandler(httpRequest, t);
                }
                catch(Throwable e)
                {  // This should NEVER happen
                    httpRequest.setUtilType(6);
                    exceptionHandler = UtilServlet.getInstance();
                }
            }
            else
            {
                httpRequest.setUtilType(6);
                exceptionHandler = UtilServlet.getInstance();
            }
            try
            {
                exceptionHandler.doService(httpRequest, httpResponse);
            }
            catch(Throwable e)
            {
            }
        }

        // real work is done
        if(httpRequest.getSessionInternal() != null) httpRequest.getSessionInternal().saveSession();

        bFinishup = true;   // keep flush() from writing while the response is drained
        if(this ==httpResponse.getStream())
        {
            httpResponse.flushAll();
        }
        else
        {
            httpResponse.flushPw();
            flush();
            httpResponse.setStream(this);
        } 

        bFinishup = false;
        finishup();   // ensure everything is written
        directFlush();
        disabled = false;
        if(pw != null)
        {
            etime = System.currentTimeMillis() - stime;
            sb.setLength(0);
            sb.append(prefix);
            sb.append(' ');
            sb.append(remoteAddr);
            sb.append(' ');
            sb.append(method);
            sb.append(' ');
            sb.append(file);
            sb.append(' ');
            sb.append(statusCode);
            sb.append(' ');
            sb.append(etime);
            refer = headers.get("REFERER");
            sb.append(' ');
            if(refer == null || refer.equals(""))
                sb.append('-');
            else
                sb.append(refer);
            pw.println(sb.toString());
        }
    }

    /** Returns the access log output for the host, or null after printing the time into sb if there is no log */
    PrintWriter getAccessLog(long time, StringBuffer sb, String host)
            throws IOException
    {
        AccessLog al;

        if(host != null && virtualAccessLogs != null && !host.equals(""))
        {
            al = (AccessLog) virtualAccessLogs.get(host.toLowerCase());
            if(al != null)
                return al.getLogOutput(time, sb);   // if host is specified, there is an entry and a virtual 
                                                    // log file is specified, use virtual log file
        }
        if(accessLog == null)
        {
            AccessLog.printTime(time, sb);
            return null;
        }
        return accessLog.getLogOutput(time, sb);
    }

    /* If there was an exception while processing the request, send a HTTP error */
    void errorReply(String msg)
    {
        readData();   // make sure client completes sending
        readTrailers();   // if it is chunked
        discardWriteBuffer();
        writeLine("HTTP/1.1 200 Document follows");
        writeLine("Content-type: text/html");
        writeLine("");
        writeLine("<HTML><HEAD><TITLE>Servlet Error</TITLE></HEAD><BODY>");
        writeLine("<H1><FONT COLOR=\"#FF0000\">Error in Servlet Processing</FONT></H1>");
        writeLine("<P>");
        writeLine(msg);
        writeLine("</BODY></HTML>");
        keepalive = null;
    }

    /** Marks this connection as not persistent. */
    public void resetPersistent()
    {
        keepalive = null;// do not parse remaining requests
    }

    /** Write a character to the connection. */
    public void write(int ch)
            throws IOException
    {
        if(isDsap)
        {
            directWrite(ch);
            return;
        }
        if(disabled) return;
        if(writeIndex>=(writeBufsize-8))
        {
            bFinishup = false;
            flush();// buffer is full

        }
        outputBuffer[writeIndex++] = (byte)ch;
    }

    /** Discard data in the write buffer. */
    public void discardWriteBuffer()
    {
        writeIndex = 10;// after 10 bytes reserved for chunk header
    }

    // Add a header line to the provided buffer, flush to the wire if necessary
    int addHeaderLine(byte[] buffer,int boff,byte[] b)
            throws IOException
    {
        int blen;
        int bstart;
        int copy;

        blen = b.length;
        bstart = 0;
        while((boff+blen)>buffer.length)
        {
            copy = buffer.length-boff;
            System.arraycopy(b,bstart,buffer,boff,copy);
            directWrite(buffer,0,boff+copy);
            boff=0;
            bstart+=copy;
            blen-=copy;
        }
        System.arraycopy(b,bstart,buffer,boff,blen);
        return boff+blen;
    }

    // Add a single valued header to the provided buffer, flush to wire if necessary
    int addHeaderLine(byte[] buffer,int boff,String hname,String val)
            throws IOException
    {
        return addHeaderLine(buffer,boff,(hname+": "+val+"\r\n").getBytes());
    }

    // Add a header with multiple values to the provided buffer, flush to wire if necessary
    int addHeaderLine(byte[] buffer,int boff,String hname,String[] val)
            throws IOException
    {
        int i;
        for(i=0;i<val.length;i++)
            boff=addHeaderLine(buffer,boff,(hname+": "+val[i]+"\r\n").getBytes());
        return boff;
    }

    /** Set status code and associated reason string for the response status line. */
    public void setStatusCode(int code,String line)
    {
        statusCode = code;
        statusLine = line;
    }

    /** Get the request protocol, e.g. "http/1.1" or a "dsap" protocol */
    public String getProtocol()
    {
        return protocol;
    }

    /** Set output character set */
    public void setCharset(String cs)
    {
        charset = cs;
    }

    /** Commit response, write all headers to the wire */
    public void commit()
            throws IOException
    {
        String temp;
        ValueListEnumeration e;
        byte[] buffer;
        int boff,bstart;
        String key;

        if(bCommitted) return;
        bCommitted = true;
        try
        {
            temp = outHeaders.get("Content-length");
            if(temp!=null && !temp.equals(""))
                outgoingLength = Integer.parseInt(temp);
        }
        catch(Exception ie) {}
        temp = outHeaders.get("Connection");
        if(temp==null || temp.equals(""))
        {
            if(keepalive!=null) outHeaders.set("Connection",keepalive);
        }
        else if(temp.equalsIgnoreCase("keep-alive") || temp.equalsIgnoreCase("persistent"))
        {
            keepalive = temp;
        }
        else keepalive = null;
        if(keepalive!=null && outgoingLength==-1)
        {
            if(!http1_1)
            {
                keepalive = null;
                outHeaders.set("Connection","close");
            }
            else
            {
                outHeaders.set("Transfer-Encoding","chunked");
                outChunked = true;
                outChunkLast = false;
            }
        }
        if(keepalive!=null && outgoingLength==0 && statusCode/100==2)
        {
            if(!http1_1)
            {
                keepalive = null;
                outHeaders.set("Connection","close");
            }
        }
        if(charset!=null)
        {
            temp=outHeaders.get("Content-type");
            if(temp!=null && !temp.equals("") && temp.indexOf("charset=")<0)
                outHeaders.set("Content-type",temp+"; charset="+charset);
        }
        buffer=CommData.getByteBuffer();
        bstart=0;
        boff=addHeaderLine(buffer,bstart,("HTTP/1.1 "+statusCode+" "+statusLine+"\r\n").getBytes());
        boff=addHeaderLine(buffer,boff,serverIdent);
        boff=addHeaderLine(buffer,boff,"Date",FmtUtils.dateFormat(System.currentTimeMillis()));
        e = outHeaders.keys();
        while(e.hasMoreElements())
        {
            key=e.getKey();
            if(e.isSingleValue())   // a single valued entry
                boff=addHeaderLine(buffer,boff,key,e.getValue());
            else
                boff=addHeaderLine(buffer,boff,key,e.getValues());
            e.advance();
        }
        boff = addHeaderLine(buffer,boff,"\r\n".getBytes());

        if(boff>0)
            directWrite(buffer,bstart,boff-bstart);
        if(method.equalsIgnoreCase("HEAD")) // do not write data for HEAD requests
        {
            discardWriteBuffer();
            disable();
        }
    }

    /** Used by the server to determine whether this server interface is configured for DSAP */
    public boolean isDsapConnection()
    {
        return isDsap;
    }

    /** Checks if the headers were sent */
    public boolean isCommitted()
    {
        return bCommitted;
    }

    /** Returns the JSESSIONID cookie value sent by the client, or null. */
    public String getSessionId()
    {
        return sessionId;
    }

    /** Returns the session found for the JSESSIONID cookie, or null */
    public Session getSession()
    {
        return session;
    }

    /** Flush already written data, useful for servlets and JSPs. */
    public void flush()
            throws IOException
    {
        int outbytes;
        byte[] buffer;
        int digit;
        int i;

        if(isDsap)
        {
            directFlush();
            return;
        }
        if(disabled) return;
        if(bFinishup) return;// ensure we do not enter two threads, useful for keep-alive
        if(!bCommitted) commit();

        if(outChunked)
        {
            if(writeIndex<=10)   // no data in the buffer
            {
                if(outChunkLast)
                    writeIndex = 10;// write the last encoding
                else return;
            }
            outbytes = 0;   // here, we use extra bytes at the begining instead of buffer copying
            i = writeIndex - 10;
            buffer = CommData.getByteBuffer();
            while(i>=16)
            {
                digit = i%16;
                i /= 16;
                buffer[ outbytes++ ] = (byte)Character.forDigit(digit,16);
            }
            buffer[ outbytes++ ] = (byte)Character.forDigit(i,16);
            for(i=1;i<=outbytes;i++)
                outputBuffer[ outbytes-i ] = buffer[ i-1 ];
            while(outbytes<8) outputBuffer[ outbytes++ ] = ' ';
            outputBuffer[outbytes++ ] = '\r';
            outputBuffer[outbytes++ ] = '\n';
            outputBuffer[writeIndex] = '\r';
            outputBuffer[writeIndex+1] = '\n';
            if(outChunkLast)      // need final chunk
            {
                outputBuffer[writeIndex+2] = '0';
                outputBuffer[writeIndex+3] = '\r';
                outputBuffer[writeIndex+4] = '\n';
                outputBuffer[writeIndex+5] = '\r';
                outputBuffer[writeIndex+6] = '\n';
                directWrite(outputBuffer,0,writeIndex+7);
                outChunkLast = false;   // already sent
            }
            else directWrite(outputBuffer,0,writeIndex+2);
            writeIndex = 10;// buffer is now empty
        }
        else
        {
            if(outgoingLength!=-1)   // write limited bytes only
            {
                if(writeIndex-10>=outgoingLength)
                {
                    writeIndex = 10+outgoingLength;
                }
                outgoingLength -= (writeIndex-10);
            }
            if(writeIndex<=10) return;
            directWrite(outputBuffer,10,writeIndex-10);
            writeIndex = 10;
        }
    }

    /** Write bytes to the output buffer, flushing to the client when the buffer fills */
    public void write(byte[] b,int offset,int len)
            throws IOException
    {
        int copy;

        if(isDsap)
        {
            directWrite(b,offset,len);
            return;
        }
        if(disabled) return;
        while((  len +writeIndex)  >=(writeBufsize-8))
        {
            copy = (writeBufsize-8)   -writeIndex;
            if(copy>0)
            {
                System.arraycopy(b,offset,  outputBuffer,  writeIndex,copy);
                writeIndex  +=copy;offset  +=copy;  len  -=copy;
            }

            bFinishup = false;
            flush();
            if(disabled) return;
        }
        System.arraycopy(b,offset,  outputBuffer,  writeIndex,len);
        writeIndex  +=len;
    }

    /** Write a byte array to the client */
    public void write(byte[] b)
            throws IOException
    {
        write(b,0,b.length);
    }

    /** Returns the write position relative to the point at which the buffer is flushed;
        negative while there is room left in the buffer. */
    public int getRemaining()
    {
        return writeIndex-(writeBufsize-8);
    }

    /** Flush anything remaining in the output queue, and do related finishing up. */
    public void finishup()
            throws IOException
    {
        byte[] b;
        int nb;
        String sv;

        bFinishup = false;
        if(!bCommitted) // if user doesn't want to set this length, this routine will do it
        {
            try
            {
                sv = outHeaders.get("Content-length");
                if(sv!=null && !sv.equals("")) this.outgoingLength = Integer.parseInt(sv);
            }
            catch(Exception e) {}
        }
        if(!bCommitted && !outChunked && outgoingLength==-1)
        {
            outgoingLength = writeIndex-10;
            outHeaders.set("Content-length",String.valueOf(outgoingLength));
        }
        else if(outChunked)
            outChunkLast = true;
        flush();
        if(!outChunked && outgoingLength>0)
        {
            b = CommData.getByteBuffer();
            while(outgoingLength>0)
            {
                nb = outgoingLength;
                if(nb>b.length) nb = b.length;
                write(b,0,nb);// very wasteful
                outgoingLength -= nb;
            }
            flush();
        }
        directFlush();
    }

    /** Close the client connection */
    public void close()
            throws IOException
    {
        if(disabled) return;
        directFlush();
    }

    /** Closes the connection */
    public void realClose()
            throws IOException
    {
        directFlush();
        closeStream();
    }

    /** Discards errors if something goes wrong while closing connection */
    public void discardClose()
    {
        try
        {
            closeStream();
        }
        catch(Exception e)
        {
        }
    }

    /** Really flush data */
    public void realFlush()
            throws IOException
    {
        flush();
        directFlush();
    }

    /** Returns how much data output can be buffered before it is flushed implicitly */
    public int getBufferSize()
    {
        return writeBufsize-18;
    }

    /** Sets the high-watermark for the output buffers after which they will be flushed out to the client */
    public void setBufferSize(int n)
    {
        byte[] buf2;

        n=n+18;
        if(n>writeBufsize)
        {
            buf2 = new byte[ n ];
            System.arraycopy(outputBuffer,0,buf2,0,writeIndex);
            outputBuffer = buf2;
            writeBufsize = n;
        }
    }

    // whenever it fails, it processes the exception and sends some useful information
    void errorException(Throwable e)
    {
        String s;
        BufferedReader br;
        StringWriter sw;
        PrintWriter pw;

        try
        {
            readData();   // make sure client completes sending
            readTrailers();
            writeLine("HTTP/1.1 200 Document follows");
            writeLine("Content-type: text/html");
            writeLine("");
            writeLine("<HTML><HEAD><TITLE>Servlet Error</TITLE></HEAD><BODY>");
            writeLine("<H1><FONT COLOR=\"#FF0000\">Error in Servlet Processing</FONT></H1>");
            writeLine("<P><PRE>");
            flush();
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            pw.flush();
            br = new BufferedReader(new StringReader(sw.toString()));
            while((s=br.readLine())!=null)
            {
                writeLine(s);
                if(s.indexOf("obvetor.")>=0) break;   // exclude library code
            }
            writeLine("</PRE>");
            writeLine("</BODY></HTML>");
        }
        catch(Exception ie)
        {
        }
        keepalive = null;
    }

    /** Returns request URI */
    public String getURI()
    {
        int qpos;

        qpos = file.indexOf('?');
        if(qpos!=-1) file = file.substring(0,qpos);
        return file;
    }

    /** Sets the response content length to be zero */
    public void setNullContentLength()
    {
        if(bCommitted) return;
        discardWriteBuffer();
        this.outHeaders.set("Content-length","0");
        outgoingLength = 0;
    }

    // return false if chunked data ends
    boolean haveChunkedData()
    {
        String line;
        int llen;
        int curpos;
        int digit;

        if(chunkedSize>0) return true;
        if((line=readLine())==null) return false;
        // after a finished chunk, the first line read is the CRLF ending it
        if(chunkedSize==0)
        {
            if((line=readLine())==null) return false;
        }

        curpos=0;
        llen=line.length();
        while(curpos<llen && Character.isWhitespace(line.charAt(curpos))) curpos++;
        chunkedSize=0;
        while(curpos<llen && (digit=Character.digit(line.charAt(curpos),16))>=0)
        {
            curpos++;
            chunkedSize= chunkedSize*16 +digit;
        }
        if(chunkedSize==0) return false;
        return true;
    }

    /** Reads a byte of request data, handling chunked encoding. */
    public int read()
            throws IOException
    {
        int c;
        if(chunked)
        {
            if(!haveChunkedData()) return -1;
            c = super.read();
            if(c!=-1) chunkedSize--;
            return c;
        }
        else if(contentLength>0)
        {
            if(remainingInput<=0) return -1;
            c = super.read();
            if(c!=-1) remainingInput--;
            return c;
        }
        else
        {
            return super.read();
        }
    }

    /** Reads request body data, handling chunked encoding. */
    public int read(byte[] buffer,int offset,int len)
            throws IOException
    {
        int count;
        int total=-1;

        if(chunked)
        {
            while(len>0)
            {
                if(!haveChunkedData()) return total;   // the chunked data ended
                count = len;
                if(count>chunkedSize) count=chunkedSize;
                count = readBytes(buffer, offset, count);
                if(count<0) return total;
                chunkedSize -= count;
                if(total==-1) total=count;
                else total += count;
                len -= count;
                offset += count;
            }
        }
        else if(contentLength>0)
        {
            if(remainingInput<=0) return -1;   // return the same as read();
            if(len>remainingInput) len = remainingInput;

            count = readBytes(buffer, offset, len);
            if(count>0) remainingInput-=count;
            return count;
        }
        else
        {
            return readBytes(buffer, offset, len);
        }
        return total;
    }

    /** Sends a plain-text test reply listing the parsed request */
    public void testReply()
    {
        Enumeration e;
        String key;

        readData();
        readTrailers();
        writeLine("HTTP/1.1 200 Document follows");
        writeLine("Content-type: text/plain");
        writeLine("");
        writeLine("Here is the data");
        writeLine("Protocol = " + protocol);
        writeLine("Method = " + method);
        writeLine("http1_1 = " + http1_1);
        writeLine("file = " + file);
        writeLine("length = " + contentLength);
        e = headers.keys();
        while(e.hasMoreElements())
        {
            key = (String)e.nextElement();
            writeLine(key + ": " + headers.get(key));
        }
    }

    /** Initializes logging */
    public static void initLogging(ServerConfig config)
    {
        int i;
        String log;
        String[] hostArray;
        AccessLog al;
        String[] addrArray;
        boolean bLogging=false;
        String vlog;

        printAllAccess = config.getParameters().lookupBoolean("printAllAccess",true);
        log = config.getParameters().lookup("access.logDir");
        if(log!=null)
        {
            bLogging=true;
            accessLog = getAccessLog(log, null);
        }
        hostArray = config.getParameters().lookupAll("virtualHost.name");
        if(hostArray!=null)
        {
            for(i=0;i<hostArray.length;i++)
            {
                vlog = config.getParameters().lookup("virtualHost."+hostArray[i]+".accessLogDir");
                if(vlog!=null)
                {
                    bLogging=true;
                    al = getAccessLog(vlog, hostArray[i]);
                    if(al==null) continue;  // cannot access virtual file for some reason
                    addrArray = config.getParameters().lookupAll("virtualHost."+hostArray[i]+".addr");
                    if(addrArray==null) continue;
                    for(int x=0;x<addrArray.length;x++)
                    {
                        if(virtualAccessLogs==null) virtualAccessLogs=new HashMap();
                        virtualAccessLogs.put(addrArray[x].toLowerCase(), al);
                        try
                        {
                            al.getLogOutput(System.currentTimeMillis(), new StringBuffer()).println("#Virtual Host: "+addrArray[x]);
                        }
                        catch(Exception e)   // ignore everything
                        {
                        }
                    }
                }
            }
        }
        if(!bLogging) AccessLog.computeTurnover(null, null);
    }

    static AccessLog getAccessLog(String dir,String host)
    {
        File alog;
        String alogFile;
        String logPrefix;
        AccessLog al;

        alog=new File(dir);
        if(!alog.exists())
        {
            System.out.println(alog.getAbsolutePath() + " does not exist, access logging not enabled");
            return null;
        }
        try
        {
            if(!alog.isDirectory())
            {
                System.out.println(alog.getAbsolutePath() + " is not a directory, access logging not enabled");
                return null;
            }
            alogFile = new File(alog,"ac.log").getAbsolutePath();
            logPrefix = alogFile.substring(0,alogFile.length()-4);  // remove the extension
            al = new AccessLog();
            al.init(logPrefix,".log");
            return al;
        }
        catch(IOException e)
        {
            Utils.printStackTrace(e,System.err);
            if(host==null)
                System.out.println("Access logging disabled");
            else
                System.out.println("Access logging disabled for host "+host);
            return null;
        }
    }
}
