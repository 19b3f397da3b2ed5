package obvetor.cluster;

import obvetor.server.utils.Callbacks;
import obvetor.server.utils.Logger;
import obvetor.server.utils.Parameters;
import obvetor.tools.WindowsServiceHandler;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.rmi.ConnectException;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

//
//  The cluster server backup storage class
//
public class SessionBackupServer extends UnicastRemoteObject
    implements SessionStorage, Runnable
{
    static final int MAX_REGISTRY_STARTUP = 5;

    static final int NUM_SLOTS = 64;
    static final int SLOT_MASK = NUM_SLOTS - 1;

    Hashtable storage[] = new Hashtable[NUM_SLOTS];
    boolean startup = true;
    static Process registryProcess = null;
    static ClusterConfig cfg = null;

    //
    //  Stream gobbler
    //
    class RegistryWatcher implements Runnable
    {
	public void run()
	{
	    InputStream is = registryProcess.getErrorStream();

	    //
	    //  Skip the first character of the registry's error output
	    //
	    try
	    {
		is.read();

		StringBuffer sb = new StringBuffer();
		int ret;
		while ((ret = is.read()) != -1)
		    sb.append((char)ret);
		registryProcess.waitFor();
		registryProcess = null;
		if (!startup) {
		    System.out.println
			("RMI Registry startup has failed!");
		    System.out.println(sb.toString());
		}
	    }
	    catch (Exception e)
	    { if (!startup) { e.printStackTrace(); } }

	    if (!startup)
		exit(1);
	    registryProcess = null;
	}
    }

    //
    //  Constructor
    //
    public SessionBackupServer()
	throws RemoteException
    {
        for (int i = 0; i < NUM_SLOTS; i++)
            storage[i] = new Hashtable();
    }

    //
    // Delete the specified key from the backup server
    //
    public void delete(String name) throws RemoteException
    { storage[name.hashCode() & SLOT_MASK].remove(name); }

    //
    // Get the specified key from the backup server
    //
    public SessionBytes get(String name, int oldGeneration)
        throws RemoteException
    {
	SessionData sd
	    = (SessionData)storage[name.hashCode() & SLOT_MASK].get(name);

	if (sd == null)
	    return null;

	if (oldGeneration > 0 && sd.generation <= oldGeneration)
	    return null;

	return sd.data;
    }

    //
    // Put the specified key into the backup server
    //
    public synchronized void put(String name, int generation, SessionBytes buf,
                    long timeout)
        throws RemoteException
    { 
	Hashtable slot = storage[name.hashCode() & SLOT_MASK];
	SessionData sd = (SessionData)slot.get(name);
	if (sd == null) {
	    sd = new SessionData();
	    slot.put(name, sd);
	}
	else if (generation > 0 && sd.generation >= generation)
	    return;

	sd.data = buf;
	sd.timeout = System.currentTimeMillis() + timeout;
	sd.generation = generation;
    }

    //
    //  Exit the server
    //
    public void exitServer()
        throws RemoteException
    {
	if (registryProcess != null)
	{
	    try { registryProcess.destroy(); }
	    catch (Exception e) { }
	}
        exit(1);
    }

    //
    //  Run to delete stale sessions
    //
    public void run()
    {
	try
	{
	    for (;;) {
		Thread.sleep(10 * 60 * 1000);
		purge(System.currentTimeMillis());
	    }
	}
	catch (InterruptedException ex) { }
    }

    //
    //  Delete the sessions timed out by now
    //
    synchronized void purge(long now)
    {
	for (int i = 0; i < NUM_SLOTS; i++) {
	    Hashtable slot = storage[i];

	    for (Enumeration e = slot.keys(); e.hasMoreElements(); ) {
		String s = (String)e.nextElement();
		SessionData sd = (SessionData)slot.get(s);
		if (sd != null && now > sd.timeout)
		    slot.remove(s);
	    }
	}
    }

    //
    //  Start the thread watching the RMI registry process
    //
    void startRegistryWatcher()
    { new Thread(new RegistryWatcher()).start(); }

    //
    //  Exit terminating the ServerLogger
    //
    public static void exit(int code)
    {
	Logger.closeLogger();
	System.exit(code);
    }

    //
    //  RMI entry to the RMI server
    //
    public static void main(String args[])
    {
	WindowsServiceHandler.checkForService(args);

	try { Logger.startLogging(args, "Clusterlog"); }
	catch (Exception e)
	{ e.printStackTrace(); System.exit(0); }

	System.out.println("Blazix Cluster Session Storage Server 1.2");
	System.out.println
	    ("Copyright (C) Acme Corp, 2001-2002");
	System.out.println("All rights reserved");
	System.out.println();

	cfg = new ClusterConfig(args);
        Parameters cfgfile = cfg.getParameters();
        if (cfgfile.noConfigFile()) {
            System.err.println
                ("Could not find cluster initialization file, exiting");
            System.exit(1);
        }
        System.out.println
            ("Configuration file: " +
             (new File(cfgfile.getFileName())).getAbsolutePath());

        //
        //  Validate the ini file
        //
        if (!cfg.validateIniFile(System.err)) {
            System.out.println("Errors in initialization file "
                               + cfg.getParameters().getFileName());
            System.out.println
                ("Cluster server terminating.");
            exit(0);
        }
        if (!cfg.getLiveSessionManager()) {
            System.out.println
                ("Cluster is file-backed: " + cfg.getParameters().getFileName());
            System.out.println
                ("Cluster server terminating.");
            exit(0);
        }

	//
	//  Figure out the index of the server in the cluster
	//
	int index = cfg.getLocalServerIndex(args);
	String server = null;
	if (index != -1)
	    server = cfg.getServer(index);
	if (server == null) {
	    System.out.print("Cannot locate host ");
	    try
	    { System.out.print(InetAddress.getLocalHost().getHostName()); }
	    catch (Exception e) { }
	    System.out.println
		(" in cluster initialization file (as a cluster server)");
	    exit(0);
	}

        //
        //  Start up the server
        //
        try
        {
	    System.out.println("Starting server on " + server);
	    SessionBackupServer obj = new SessionBackupServer();
            int port = cfg.getPort(index);

            //
            //  Start cleaning up slots
            //
            new Thread(obj).start();

	    //
	    //  Start the cluster administration listener
	    //
	    new ClusterAdmin(obj).init(cfg.getAdminPassword(index),
				       cfg.getAdminPort(index));

	    //
	    //  Configure the JConnect callback context
	    //
            Callbacks.getJConnect().backup(server, port, obj);

	    //
	    //  Start the RMI registry, retrying several times
	    //
            String url = "//" + server + "/BlazixSessionClusterBackup";
	    if (System.getSecurityManager() == null)
		System.setSecurityManager(new RMISecurityManager());

	    for (int i = 0; i < MAX_REGISTRY_STARTUP; i++) {
		if (i == MAX_REGISTRY_STARTUP - 1)
		    obj.startup = false;
		Thread.sleep(5000);
		try
		{
		    // the registry loads SessionStorage from CLASSPATH
		    ProcessBuilder pb = new ProcessBuilder
			("rmiregistry", "" + port);
		    pb.environment().put("CLASSPATH",
					 System.getProperty("java.class.path"));
		    registryProcess = pb.start();
		}
		catch (Exception e)
		{
		    System.out.println("** Failed to start rmiregistry at port "
				       + port);
		    e.printStackTrace();
		    exit(0);
		}

		//
		//  Start a stream gobbler for the rmiregistry process
		//
		obj.startRegistryWatcher();
		Thread.yield();

		//
		//  Wait for registry to start
		//
		Thread.sleep(5000);

		if (registryProcess != null) {
		    try
		    {
			//
			//  Bind the server in the RMI registry
			//
			Naming.rebind(url, obj);
			break;
		    }
		    catch (ConnectException e)
		    {
			if (i == MAX_REGISTRY_STARTUP - 1) {
			    e.printStackTrace();
			    exit(0);
			}
			try
			{
			    // Kill the registry so we can retry
			    registryProcess.destroy();
			    Thread.sleep(5000);
			}
			catch (Exception ex) { }
		    }
		}
	    }
	    obj.startup = false;

	    System.out.println();
	    System.out.println("Server operational at "
			       + new Date());

	    //
	    //  Dump out any log results
	    //
	    Logger.flushLogger();

	    //
	    //  Tell the logger that startup is complete
	    //
	    Logger.started();
        }
        catch (Exception e)
        {
	    if (registryProcess != null)
		registryProcess.destroy();
            e.printStackTrace();
            System.exit(1);
        }
    }
}
