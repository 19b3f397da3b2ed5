package obvetor.cluster;

import obvetor.server.utils.AdminServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

//
//  The admin port of the session backup server: the admin tools log in
//  as at the other servers' admin port, then send close, shutdown or status
//
public class ClusterAdmin extends Thread
{
    SessionBackupServer server;
    String password;
    ServerSocket listener;
    Socket socket;
    Date started = new Date();

    public ClusterAdmin(SessionBackupServer server)
    {
	super("ClusterAdmin");
	this.server = server;
    }

    //
    //  Listens on the admin port for the admin tools, unless it is -1
    //
    public void init(String password, int port)
	throws IOException
    {
	if (port == -1)
	    return;
	this.password = password;
	listener = new ServerSocket(port);
	setDaemon(true);
	start();
    }

    //
    //  The listener accepts the admin connections, each served by a
    //  ClusterAdmin thread of its own
    //
    public void run()
    {
	if (socket != null) {
	    serve();
	    return;
	}
	for (;;) {
	    ClusterAdmin conn = new ClusterAdmin(server);
	    try
	    { conn.socket = listener.accept(); }
	    catch (IOException e)
	    { return; }
	    conn.password = password;
	    conn.started = started;
	    conn.setDaemon(true);
	    conn.start();
	}
    }

    //
    //  One admin connection: the login, then commands until close
    //
    void serve()
    {
	try
	{
	    DataInputStream in = new DataInputStream
		(new BufferedInputStream(socket.getInputStream()));
	    DataOutputStream out = new DataOutputStream
		(new BufferedOutputStream(socket.getOutputStream()));
	    if (!AdminServer.login(in, out, password))
		return;

	    String cmd;
	    while (!(cmd = in.readUTF()).equals("close")) {
		if (cmd.equals("shutdown")) {
		    out.writeBoolean(true);
		    out.flush();
		    System.out.println("Shutdown initiated by administrator at "
				       + new Date());
		    server.exitServer();
		}
		else if (cmd.equals("status")) {
		    out.writeBoolean(true);
		    int n = 0;
		    for (int i = 0; i < SessionBackupServer.NUM_SLOTS; i++)
			n += server.storage[i].size();
		    out.writeUTF("Started: " + started + "\nSessions stored: "
				 + n + "\n");
		    out.flush();
		}
		else
		    break;
	    }
	}
	catch (IOException e) { }
	finally
	{
	    try { socket.close(); }
	    catch (IOException e) { }
	}
    }
}
