package obvetor.server.common;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The raw client connection under HttpStream: buffered reads of lines and bytes straight from the
 * socket, and buffered writes that directFlush sends.
 */
public class SockStream extends InputStream
{
    int idx;             // number of the connection
    int handle;          // native socket handle, 0 for a Java socket
    public InetAddress remoteAddress;   // the client's address
    Socket socket;
    InputStream in;
    OutputStream out;
    byte[] inBuf = new byte[4096];
    int inPos;
    int inLen;

    public SockStream(int idx,int handle)
    {
        this.idx = idx;
        this.handle = handle;
    }

    /** Attaches a connected socket */
    public void setSocket(Socket s)
            throws IOException
    {
        socket = s;
        in = s.getInputStream();
        out = new BufferedOutputStream(s.getOutputStream(), 8192);
        remoteAddress = s.getInetAddress();
        inPos = inLen = 0;
    }

    // next byte from the socket, -1 at its end
    int rawRead()
            throws IOException
    {
        if(inPos>=inLen)
        {
            inPos = 0;
            inLen = in.read(inBuf, 0, inBuf.length);
            if(inLen<=0)
            {
                inLen = 0;
                return -1;
            }
        }
        return inBuf[inPos++] & 0xff;
    }

    /** Reads a byte from the socket */
    public int read()
            throws IOException
    {
        return rawRead();
    }

    /** Reads a line ended by LF or CRLF, without the ending; null at the end of input or on an error */
    public String readLine()
    {
        StringBuffer sb = new StringBuffer();
        int c;
        try
        {
            while((c=rawRead())!=-1)
            {
                if(c=='\n')
                {
                    int len = sb.length();
                    if(len>0 && sb.charAt(len-1)=='\r') sb.setLength(len-1);
                    return sb.toString();
                }
                sb.append((char)c);
            }
        }
        catch(IOException e)
        {
        }
        return null;
    }

    /** Reads up to len bytes from the socket; -1 at the end of input or on an error */
    public int readBytes(byte[] b,int off,int len)
    {
        try
        {
            if(len<=0) return 0;
            if(inPos<inLen)
            {
                if(len>inLen-inPos) len = inLen-inPos;
                System.arraycopy(inBuf, inPos, b, off, len);
                inPos += len;
                return len;
            }
            return in.read(b, off, len);
        }
        catch(IOException e)
        {
            return -1;
        }
    }

    public void directWrite(byte[] b,int off,int len)
            throws IOException
    {
        out.write(b, off, len);
    }

    public void directWrite(int ch)
            throws IOException
    {
        out.write(ch);
    }

    public void directFlush()
            throws IOException
    {
        out.flush();
    }

    /** Closes the connection */
    public void closeStream()
            throws IOException
    {
        socket.close();
    }
}
