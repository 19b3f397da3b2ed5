/*
 * Connects to a server manager over one socket, sends the password, and reads a list of managed
 * servers into ServerData records that point back to this object. After a successful connect, the
 * same object runs again on a second thread as a read loop. That loop turns incoming event
 * messages into running-state changes, status messages, log viewers or error dialogs. The command
 * methods (start, view log, view config, send config) write to the shared output stream under a
 * lock on this object. close also takes that lock and tears down all three stream and socket
 * fields.
 */
package obvetor.blazixui;

import obvetor.ejbtools.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Vector;

public class ServerManagerData implements Runnable 
{
    /**
     * Set by initialConnect and reset to null by close; the read loop and the command methods all
     * use these shared streams.
     */
    Socket sock = null;
    DataInputStream in = null;
    DataOutputStream out = null;
    /**
     * Filled by position from the index each server reports; stays null when the manager reports
     * no servers.
     */
    ServerData [] serverData;
    int nServers;
    /**
     * 1 makes run perform the initial connect; initialConnect sets it to 2 before starting a
     * second thread on this object, so that run becomes the read loop.
     */
    int runType = 1;
    boolean connected = false;
    /**
     * Set to true after a connect attempt whether it succeeded or not; connected and error hold
     * the outcome.
     */
    boolean startupFinished = false;
    boolean isLocal = false;
    /**
     * Text reported by setStatus when the connect attempt failed.
     */
    String error = null;
    String host;
    String pwd;
    int    port;
    UpdateStatus status = null;
        
    /**
     * Returns null for an out-of-range index, so the event handlers below skip the update for an
     * unknown server.
     */
    ServerData lookupServerData (int ndx)
    {
        if (ndx >= 0 && ndx < serverData.length)
            return serverData [ndx];

        return (null);
    }

    public void run ()
    {
        if (runType == 1)
        {
            initialConnect ();
            return;
        }
     
        String str;
        int    ndx;
        ServerData data;

        try
        {
            // Each message is a UTF command name followed by fields specific to that command;
            // every field must be read, even if unused, or the next command name is read from the
            // middle of a message.
            while (true)
            {
                str = in.readUTF ();
                // Marks every known server stopped and leaves the loop; the finally block then
                // closes the connection.
                if (str.equals ("mgrexit"))
                {
                    for (ndx = 0; ndx < serverData.length; ++ndx)
                    {
                        serverData [ndx].setRunning (false);
                    }
                    break;
                }
                if (str.equals ("shutdown"))
                {
                    data = lookupServerData (in.readInt ());
                    // The trailing string is read only to keep the stream aligned; this message
                    // does not display it.
                    str  = in.readUTF ();
                    if (data != null)
                    {
                        data.setRunning (false);
                        if (data.status != null)
                        {
                            data.status.addMessage (data.type + " server at " + 
                                          data.host + ":" + data.port + " has stopped");
                        }
                    }
                    continue;
                }
                if (str.equals ("started"))
                {
                    data = lookupServerData (in.readInt ());
                    str  = in.readUTF ();
                    if (data != null)
                    {
                        data.setRunning (true);
                        if (data.status != null)
                        {
                            data.status.addMessage (data.type + " server at " + 
                                          data.host + ":" + data.port + " has been started");
                        }
                    }
                    continue;
                }
                if (str.equals ("failed"))
                {
                    data = lookupServerData (in.readInt ());
                    // Unlike shutdown and started, a failure shows the trailing string as the
                    // error text.
                    str  = in.readUTF ();
                    if (data != null)
                    {
                        data.setRunning (false);
                        if (data.status != null)
                        {
                            data.status.addMessage ("Error: " + data.type + " server at " + 
                                          data.host + ":" + data.port + ": " + str);
                        }
                    }
                    continue;
                }
                if (str.equals ("alreadyrunning"))
                {
                    // This message carries only the index, with no trailing string.
                    data = lookupServerData (in.readInt ());
                    if (data != null)
                    {
                        data.setRunning (true);
                        if (data.status != null)
                        {
                            data.status.addMessage (data.type + " server at " + 
                                          data.host + ":" + data.port + " is already running");
                        }
                    }
                    continue;
                }
                if (str.equals ("logfile"))
                {
                    data = lookupServerData (in.readInt ());
                    BlazixUi frm = BlazixUi.instance;
                    // True means the file content follows on this same stream. TextViewer's reader
                    // thread consumes it, and the modal dialog's setVisible(true) blocks this loop
                    // until the viewer is hidden.
                    if (in.readBoolean ())
                    {
                        TextViewer viewer = new TextViewer (frm, in, "Log File for " + 
                                 data.type + " server at " + 
                                 data.host + ":" + data.port);
                        viewer.setVisible (true);
                    }
                    else
                    {
                        // When the flag is false, a single error string follows in place of the
                        // content.
                        Message msg = new Message (frm, "Connection error", "Error: " + in.readUTF ());
                        msg.setVisible (true);
                    }
                    continue;
                }
                if (str.equals ("configfile"))
                {
                    data = lookupServerData (in.readInt ());
                    BlazixUi frm = BlazixUi.instance;
                    if (in.readBoolean ())
                    {
                        TextViewer viewer = new TextViewer (frm, in, "Configuration File for " + 
                               data.type + " server at " + 
                               data.host + ":" + data.port);
                        viewer.setVisible (true);
                    }
                    else
                    {
                        Message msg = new Message (frm, "Connection error", "Error: " + in.readUTF ());
                        msg.setVisible (true);
                    }
                    continue;
                }
                if (str.equals ("configload"))
                {
                    data = lookupServerData (in.readInt ());
                    // The result goes to the main window's message list rather than to the
                    // per-server status.
                    boolean  fStatus = in.readBoolean ();
                    String   msg     = in.readUTF ();
                    BlazixUi frm = BlazixUi.instance;
                    if (fStatus)
                    {
                        frm.addMessage (data.type + " server at " + 
                                     data.host + ":" + data.port + ": Uploaded " + msg);
                    }
                    else
                    {
                        frm.addMessage (data.type + " server at " + 
                                     data.host + ":" + data.port + ": Upload failed: " + msg);
                    }
                    continue;
                }
            }
        }
        catch (Exception ex)
        {
        }
        finally 
        {
            // Runs whether the loop ended through mgrexit or through any exception, such as a read
            // failing when the peer closes the socket.
            close ();
        }    
    }

    /**
     * Only sends the request and reads nothing back; any reply is left to the read loop in run.
     */
    void startServer (int ndx)
    {
        // Locking on this object, as close does, keeps commands from different callers from
        // interleaving their fields. After close, out is null and the write fails like any other;
        // write errors are ignored.
        synchronized (this)
        {
            try
            {
                out.writeUTF ("start");
                out.writeInt (ndx);
                out.flush ();  
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Sends the index and the requested line count; the reply, if any, arrives through run.
     */
    void getLog (int ndx, int nLines)
    {
        synchronized (this)
        {
            try
            {
                out.writeUTF ("viewlog");
                out.writeInt (ndx);
                out.writeInt (nLines);
                out.flush ();
            }
            catch (Exception ex)
            {
            }
        }
    }

    void getConfig (int ndx)
    {
        synchronized (this)
        {
            try
            {
                out.writeUTF ("viewconfig");
                out.writeInt (ndx);
                out.flush ();
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Writes the index of each server in vec owned by this manager, removes it from vec, ends the
     * list with -1, then sends len bytes of dat. For example, if vec holds A (this, index 0), B
     * (another manager) and C (this, index 2), the list sent is 0, 2, -1 and only B is left in
     * vec. len must not exceed dat.length.
     */
    boolean sendConfig (Vector vec, int len, byte [] dat) 
    {
        synchronized (this)
        {
            try
            {
                out.writeUTF ("newconfig");
                // ndx advances only when nothing was removed, because removeElementAt shifts the
                // next element into the current slot.
                for (int ndx = 0; ndx < vec.size (); )
                {
                    ServerData data =  (ServerData) vec.elementAt (ndx);
                    if (data.manager == this)
                    {
                        out.writeInt (data.index);
                        vec.removeElementAt (ndx);
                    }
                    else
                    {
                        ++ndx;
                    }
                }
                out.writeInt (-1);
                out.writeInt (len);
                out.write (dat, 0, len);
                out.flush ();
                return (true);
            }
            catch (Exception ex)
            {
               // Any failure returns false, including the NullPointerException raised when close
               // has already cleared out; by then part of the message may have been sent.
               return (false);
            }
        }
    }

    /**
     * Runs on the thread started for runType 1 and blocks on the socket until the handshake and
     * the server list are read.
     */
    void initialConnect ()
    {
        try
        {
            sock = new Socket (host, port);
            in  = new DataInputStream (new BufferedInputStream (sock.getInputStream ()));
            out = new DataOutputStream (new BufferedOutputStream (sock.getOutputStream ()));
            // The password is the first field sent; the manager answers with a single boolean
            // before any command is accepted.
            out.writeUTF (pwd);
            out.flush ();
            if (!in.readBoolean ())
            {
                error = "Invalid password";
                connected = false;
            }
            else 
            {
                out.writeUTF ("list");
                out.flush ();

                nServers = in.readInt ();
                // With no servers, the method reports success and returns here. No read-loop
                // thread is started, so the status work at the end is done inline.
                if (nServers <= 0)
                {
                    serverData = null;
                    connected = true;
                    startupFinished = true;
                    setStatus ();
                    return;
                }
                
                serverData = new ServerData [nServers];
                for (int ndx = 0; ndx < nServers; ++ndx)
                {
                    ServerData data = new ServerData ();
                    data.index = in.readInt ();
                    // Each record is stored at the index the server reports, not at the loop
                    // position.
                    serverData [data.index] = data;
                    // The type name is matched by lowercase prefix, so "WebServer" becomes "Web";
                    // an unmatched name leaves data.type unchanged.
                    String type = in.readUTF ().toLowerCase ();
                    if (type.startsWith ("web"))
                       data.type = "Web";
                    else if (type.startsWith ("ejb"))
                       data.type = "EJB";
                    else if (type.startsWith ("jms"))
                       data.type = "JMS";
                    else if (type.startsWith ("cluster"))
                        data.type = "Cluster";

                    data.host = in.readUTF ();
                    // An empty host means the server runs on the manager's own host.
                    if (data.host.equals (""))
                       data.host = host;

                    data.port      = in.readInt ();
                    data.adminPwd  = in.readUTF ();
                    data.adminPort = in.readInt ();
                    data.running   = in.readBoolean ();
                    data.last      = in.readLong ();
                    data.manager   = this;
                    data.isLocal   = isLocal;
                }
                connected = true;
            }
        }
        catch (IOException ex)
        {
            // A refused or unreachable connection gets a hint to start the manager; any other I/O
            // failure shows the exception text.
            if (ex instanceof ConnectException)
            {
               error = "Could not connect, make sure server-manager is running";
            }
            else 
            {
               error = "IO Error: " + ex.toString ();
            }
            connected = false;           
        }
        startupFinished = true;
        setStatus ();
        // On success, runType switches before the thread starts so that run enters the read loop.
        // On failure, the partly opened streams are released.
        if (connected)
        {
            runType = 2;
            new Thread (this).start ();
        }
        else
            close ();
    }

    /**
     * Reports the outcome of the connect attempt to the status listener, if one is set.
     */
    void setStatus ()
    {
        if (status != null)
        {
            if (connected)
            {
               status.addMessage ("ServerManager " + host +" contacted successfully");
               status.setStatus (true);
            }
            else
            {
               status.addMessage ("Error:  ServerManager " + host + ": " + error);
               status.setStatus (false);
            }
        }
    }
        
    /**
     * Only stores the connection details; nothing connects until run is called with runType still
     * 1.
     */
    ServerManagerData (String host, int port, String pwd)
    {
        this.host = host;
        this.port = port;
        this.pwd  = pwd;
    }

    /**
     * Each resource is closed on its own, with errors ignored, and set to null, so a second call
     * does nothing.
     */
    synchronized void close ()
    {
        if (in != null)
        {
            try  { in.close (); } catch (Throwable th) {} 
            in = null;
        }
        if (out !=  null)
        {
            try  { out.close (); } catch (Throwable th) {} 
            out = null;
        }
        if (sock != null)
        {
            try  { sock.close (); } catch (Throwable th) {} 
            sock = null;
        }
    }
}
