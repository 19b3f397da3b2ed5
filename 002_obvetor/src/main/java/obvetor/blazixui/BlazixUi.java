/*
 * Builds the AWT administration window, finds the servers to manage and runs start, shutdown,
 * status, log, upload and configuration actions on the ones the user selects. main creates the
 * frame and calls initialize, which picks targets from a cluster ini file, from -w/-e/-j config
 * paths or from local config files. It collects passwords in a modal dialog, contacts every target
 * on its own thread and waits for all of them before filling serverList. The Choice filters
 * serverList through findServers, which sets each entry's displayed flag, and setButtons and
 * runServerActions act only on entries that are both displayed and selected. addMessage needs the
 * font metrics that paint records the first time the window is drawn.
 */
package obvetor.blazixui;

import obvetor.cluster.ClusterConfig;
import obvetor.ejb.config.EjbConfig;
import obvetor.ejbtools.Message;
import obvetor.jms.main.JmsConfig;
import obvetor.server.utils.DefaultConnect;
import obvetor.server.utils.Parameters;
import obvetor.server.utils.ServerConfig;
import obvetor.utils.Images;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Main window of the Blazix server administration tool.
 */
public class BlazixUi extends Frame implements UpdateStatus {
 
	/**
	 * Logo drawn across the top band by paint; it is also handed to the password dialog.
	 */
	Image blazix=null;
	Image iconImage=null;
	/**
	 * One entry per cluster server manager, in the order of the ini file's hosts and ports; stays
	 * null when the ini file yields none.
	 */
	ServerManagerData serverManagers[]=null;
	/**
	 * Servers named by config files, filled in the order web, EJB, JMS, so it holds at most three
	 * entries.
	 */
	ServerData servers[]=null;
	/**
	 * Contact threads from initialize: indexes below the manager count run serverManagers[k], and
	 * the rest run servers[k - nServerManagers].
	 */
	Thread threads[]=null;
	/**
	 * Every reachable ServerData: the servers reported by connected managers, plus config-file
	 * servers that answered. Entries are filtered for display but never removed.
	 */
	Vector serverList = new Vector();
	/**
	 * Y offset for the next message label inside the messages panel; returns to 0 whenever the
	 * messages are cleared.
	 */
	int msgy=0;
	/**
	 * Recorded on the first paint. addMessage dereferences it, so messages can only be added after
	 * the window has painted once.
	 */
	FontMetrics defaultLabelMetrics=null;
	/**
	 * Holds 18 until paint replaces it with the height of the real font.
	 */
	int defaultLabelHeight=18;
	/**
	 * Type shared by all displayed, selected servers, or null when they differ or nothing is
	 * selected; setButtons writes it and uploadFile_ActionPerformed reads it.
	 */
	String selectedServerType=null;
	/**
	 * Static images built in the constructor from the byte arrays at the end of the class.
	 */
	static Image onImage=null;
	static Image offImage=null;
	/**
	 * Set by the constructor to the most recently built frame.
	 */
	static BlazixUi instance=null;
	/**
	 * File name given to every selected server during a runType 6 pass; set back to null once that
	 * pass ends.
	 */
	String name=null;

	/**
	 * A helper class for an outputstream that does nothing
	 *
	 */
	private static class NullStream extends OutputStream
	{  
		/**
		 * Throws every byte away; wrapped in a PrintStream so the output of ini-file validation
		 * disappears.
		 */
		public void write(int i)
		{   
		}
	}

	/**
	 * Places every component at fixed pixel positions, wires the listeners and loads the images.
	 * Only the logo and icon are waited for; a load failure is printed, and the frame is still
	 * built. label2 and checkbox1 sit in serversPanel only until the first findServers call, whose
	 * removeAll drops them.
	 */
	public BlazixUi()
	{
		//{{INIT_CONTROLS
		setLayout(null);
		setBackground(java.awt.Color.lightGray);
		setSize(541,482);
		setVisible(false);
		add(serversScrollPane);
		serversScrollPane.setBounds(12,96,360,240);
		serversPanel.setLayout(null);
		serversScrollPane.add(serversPanel);
		serversPanel.setBounds(0,0,340,240);
		label2.setText("www.foobar.com:80  Web Server");
		serversPanel.add(label2);
		label2.setBounds(12,28,192,12);
		serversPanel.add(checkbox1);
		checkbox1.setBounds(240,28,23,16);
		serverTypes.addItem("Local Servers");
		serverTypes.addItem("Web-Server Cluster");
		serverTypes.addItem("EJB-Server Cluster");
		serverTypes.addItem("JMS-Server Cluster");
		serverTypes.addItem("Web-backup Servers");
		serverTypes.addItem("All Servers");
		// Choice.select(int) throws IllegalArgumentException for an index out of range; the
		// exception is ignored, which leaves the default selection.
		try
		{
			serverTypes.select(0);
		}
		catch (IllegalArgumentException e)
		{
		}
		add(serverTypes);
		serverTypes.setBounds(12,68,160,25);
		startServer.setLabel("Start Server(s)");
		add(startServer);
		startServer.setBounds(400,96,120,22);
		stopServer.setLabel("Shutdown Server(s)");
		add(stopServer);
		stopServer.setBounds(400,126,120,22);
		serverLog.setLabel("Server Log...");
		add(serverLog);
		serverLog.setBounds(400,156,120,22);
		uploadFile.setLabel("Upload...");
		add(uploadFile);
		uploadFile.setBounds(400,186,120,22);
		configFiles.setLabel("Configuration...");
		add(configFiles);
		configFiles.setBounds(400,216,120,22);
		getStatus.setLabel("Get Status");
		add(getStatus);
		getStatus.setBounds(400,246,120,22);
		selectAll.setLabel("Select All");
		add(selectAll);
		selectAll.setBounds(400,276,120,22);
		deselectAll.setLabel("Deselect All");
		add(deselectAll);
		deselectAll.setBounds(400,306,120,22);
		label1.setText("Messages");
		add(label1);
		label1.setFont(new Font("SansSerif", Font.BOLD | Font.ITALIC, 12));
		label1.setBounds(12,350,80,18);
		add(messageScrollPane);
		messageScrollPane.setBounds(12,374,508,96);
		messages.setLayout(null);
		messageScrollPane.add(messages);
		messages.setBounds(0,0,504,92);
		clearMessages.setLabel("Clear");
		clearMessages.setEnabled(false);
		add(clearMessages);
		clearMessages.setBounds(100,350,54,16);
		setTitle("Blazix Server Administration Tool");
		//}}
		
		//{{REGISTER_LISTENERS
		SymWindow aSymWindow = new SymWindow();
		// Window closing goes through SymWindow, which opens the quit dialog instead of closing
		// the frame.
		this.addWindowListener(aSymWindow);
		// One EvtListener serves all nine buttons and dispatches on the event source; one
		// ItemListener serves the Choice.
		EvtListener listener = new EvtListener();
		ItemListener itemListener = new ItemListener();
		serverTypes.addItemListener(itemListener);
		selectAll.addActionListener(listener);
		deselectAll.addActionListener(listener);
		stopServer.addActionListener(listener);
		startServer.addActionListener(listener);
		clearMessages.addActionListener(listener);
		serverLog.addActionListener(listener);
		uploadFile.addActionListener(listener);
		getStatus.addActionListener(listener);
		configFiles.addActionListener(listener);
		//}}
		instance=this;
    
		try
		{
			// The tracker is used only to block until the images are loaded, so paint and the
			// password dialog can read their sizes.
			MediaTracker t = new MediaTracker(this);
      
			blazix=Toolkit.getDefaultToolkit().createImage(
				  Images.blazixJavaServerImageBytes);
			iconImage=Toolkit.getDefaultToolkit().createImage(
				  Images.blazixIconImageBytes);
			// The on and off images are not registered with the tracker, so waitForAll does not
			// wait for them.
			onImage=Toolkit.getDefaultToolkit().createImage(onImageBytes);
			offImage=Toolkit.getDefaultToolkit().createImage(offImageBytes);
      
			t.addImage(blazix, 1);
			t.addImage(iconImage, 2);
			t.waitForAll();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the full default construction first, so the title given here replaces the default one.
	 */
	public BlazixUi(String title)
	{
		this();
		setTitle(title);
	}
  
	boolean isLocalAddress(InetAddress host, InetAddress hosts[])
	{
		for (int i=0;i<hosts.length;i++)
		{
			if (host.equals(hosts[i]))
			{
				return true;
			}
		}
		try
		{
			byte addr[]=host.getAddress();
			if (addr[0]==127 && addr[1]==0 && addr[2]==0 && addr[3]==1)
			{
				return true;
			}
		}
		catch (Exception e)
		{
		}
		return false;
	}

	/**
	 * With no server.address, the server counts as local. An address that cannot be resolved also
	 * counts as local, so the problem surfaces when the server itself is contacted.
	 */
	boolean checkLocalAddress(Parameters params, InetAddress hosts[])
	{
		String host=params.lookup("server.address");
		if (host==null)
		{
			return true;  // default host
		}
		try
		{
			InetAddress addr=InetAddress.getByName(host);
			return isLocalAddress(addr, hosts);
		}
		catch (Exception e)
		{
			// we'll allow it in this case
			return true;  // let the server complain
		}
	}
  
	/**
	 * Returns false when local addresses cannot be read, a manager host does not resolve, the
	 * password dialog is cancelled or every contact fails. When there is nothing to administer, it
	 * exits the process with status 1 after a 10-second pause.
	 */
	boolean initialize(String args[])
	{
		int i;
		int j;
		int k;
		int nServerManagers=0;
		String hosts[]=null;
		int ports[]=null;
		InetAddress ahosts[]=null;
		boolean isLocal[]=null;
		ServerConfig webConfig=null;
		EjbConfig ejbConfig=null;
		JmsConfig jmsConfig=null;
		ClusterConfig clusterConfig=new ClusterConfig(args);
		NullStream nullStream=new NullStream();
		PrintStream nullPrint=new PrintStream(nullStream);
		String arg;

		// first check for web-server administration and EJB-server
		// administration
		// (look for -w or -e or -j flag in commandline args)

		boolean initIniFile=true;
		// Any argument beginning with - or / whose first letter is w, e or j, in either case,
		// turns off the cluster ini file. Only that letter is checked, so "-Web" counts as well.
		for (i=0;i<args.length;i++)
		{
			if ((args[i].startsWith("-") || args[i].startsWith("/")) &&
				args[i].length()>1)
			{
				arg=args[i].substring(1);
				char ch = Character.toLowerCase(arg.charAt(0));
				if (ch=='w' || ch=='e' || ch=='j')
				{
					initIniFile=false;  // don't look at a cluster ini file
					break;
				}
			}
		}

		// Validation writes to nullPrint, so its messages are discarded; only the single "not
		// available" line reaches the console.
		if (initIniFile)
		{
			// check for Blazix Local Cluster administration
			if (clusterConfig.validateIniFile(nullPrint, false, true))
			{
				nServerManagers=clusterConfig.getNumServerManagers();
				hosts=clusterConfig.getServerManagerHosts();
				ports=clusterConfig.getServerManagerPorts();
			}
			else
			{
				System.out.println(
					"Cluster configuration file not available");
			}
		}

		// The arrays are allocated only when there are managers; otherwise the loop below does not
		// run and they stay null.
		if (nServerManagers>0)
		{
			ahosts=new InetAddress[nServerManagers];
			isLocal=new boolean[nServerManagers];
		}

		// now get local host addresses
		InetAddress localAddresses[];

		// get local addresses
		try
		{
			localAddresses=InetAddress.getAllByName(
				InetAddress.getLocalHost().getHostName());
		}
		catch (Exception e)
		{
			System.err.println("Could not obtain local Inet addresses");
			System.err.println(e.toString());
			return false;
		}


		// Becomes true when at least one manager is local, and is forced true later when
		// config-file servers exist. If it stays false, the Choice is switched to a cluster view.
		boolean allLocalHosts=false;
		for (i=0;i<nServerManagers;i++)
		{
			String h=hosts[i];
			int p=ports[i];
      
			isLocal[i]=false;
			try
			{
				ahosts[i]=InetAddress.getByName(h);
			}
			catch (Exception e)
			{
				System.err.println("Could not lookup Server Manager host \"" +
								   h + "\": " + e.toString());
				return false;
			}

			if (isLocalAddress(ahosts[i], localAddresses))
			{
				isLocal[i]=true;
				allLocalHosts=true;
			}
		}

		if (nServerManagers>0)
		{
			// check for 127.0.0.1
			for (i=0;i<nServerManagers;i++)
			{
				if (isLocal[i])
				{
					continue;
				}
				byte addr[]=ahosts[i].getAddress();
				if (addr[0]==127 && addr[1]==0 && addr[2]==0 &&
					addr[3]==1)
				{
					allLocalHosts=true;
					isLocal[i]=true;
				}
			}
		}

		// Check for Java Web server administration or Java EJB
		// Admini or Java JMS Admin


		String cmdline[]=new String[2];

		// Each flag takes the next argument as its config path and passes it as "-c path". The
		// loop stops one short of the end, so a trailing flag without a path is ignored, and a
		// repeated flag of the same kind replaces the earlier config.
		for (i=0;i<args.length-1;i++)
		{
			arg=args[i].toLowerCase();
			if (arg.equals("-w") || arg.equals("/w"))
			{
				cmdline[0]="-c";
				cmdline[1]=args[i+1];
				webConfig=new ServerConfig(null, cmdline, false);
				// A config that finds no file is dropped, as if the flag had not been given.
				if (webConfig.getParameters().noConfigFile())
				{
					webConfig=null;
				}
				i++;  // skip next arg
			}
			else if (arg.equals("-e") || arg.equals("/e"))
			{
				cmdline[0]="-c";
				cmdline[1]=args[i+1];
				ejbConfig=new EjbConfig();
				// The EJB config is dropped when initialize fails or when no config file was
				// found.
				if (!ejbConfig.initialize(System.err, cmdline, null, false) ||
					ejbConfig.getParameters().noConfigFile())
				{
					ejbConfig=null;
				}
				i++;  // skip next arg
			}
			else if (arg.equals("-j") || arg.equals("/j"))
			{
				cmdline[0]="-c";
				cmdline[1]=args[i+1];
				jmsConfig=new JmsConfig(null, cmdline, false);
				if (jmsConfig.getParameters().noConfigFile())
				{
					jmsConfig=null;
				}

				i++;  // skip next arg
			}
		}


		// if user hasn't specified anything on the commandline
		// try to find local server configuration files      
		if (nServerManagers==0 && webConfig==null && ejbConfig==null &&
			jmsConfig==null)
		{
			// Runs only when neither the ini file nor the flags produced a target; it looks for
			// default config files of all three kinds.
			System.out.println(
				"Attempting to find local server configuration files");

			// look for local web server configuration files
			webConfig=new ServerConfig(null, null, false);
			if (webConfig.getParameters().noConfigFile())
			{
				webConfig=null;
			}

			// look for local EJB server configuration files
			ejbConfig=new EjbConfig();
			if (!ejbConfig.initialize(System.err, null, null, false) ||
				ejbConfig.getParameters().noConfigFile())
			{
				ejbConfig=null;
			}

			jmsConfig=new JmsConfig(null, null, false);
			if (jmsConfig.getParameters().noConfigFile())
			{
				jmsConfig=null;
			}
		}


		// Still nothing to manage: prints a notice, pauses 10 seconds and exits with status 1.
		if (nServerManagers==0 && webConfig==null && ejbConfig==null &&
			jmsConfig==null)
		{
			System.out.println("No server specified to administer.");
			System.out.println("Please see documentation on how to " +
							   "configure servers.");

			try
			{
				Thread.sleep(10000);
			}
			catch (Exception e)
			{
			}
			System.exit(1);
		}


		// obtain userid and passwword for each Server Manager or Backup
		// server
		Passwords p=new Passwords();
		// Passwords are read by position: managers first, then web, EJB and JMS, counting only
		// those present. With 2 managers, web and JMS, idx 0 and 1 are the managers, 2 is web and
		// 3 is JMS; idx below follows the same order.
		p.blazix=blazix;
		p.icon=iconImage;
		p.nServerManagers=nServerManagers;
		p.hosts=hosts;
		p.ports=ports;
		p.webConfig=webConfig;
		p.ejbConfig=ejbConfig;
		p.jmsConfig=jmsConfig;
		p.initialize();
		// False means the dialog was dismissed without confirming; nothing has been contacted yet,
		// so the method just returns false.
		if (p.runModal()==false)
		{
			p.dispose();
			return false;
		}

		// at this point, we're going to contact the servers
		// so set up status window
		Status status=new Status("Contacting Servers");
		// The status window is shared by every ServerManagerData and ServerData created below, so
		// every contact thread reports into the same window.
		status.iconImage=iconImage;

		ServerManagerData smd;
		int idx=0;

		// Create ServerManager objects
		if (nServerManagers>0)
		{
			serverManagers=new ServerManagerData[nServerManagers];
			for (i=0;i<nServerManagers;i++)
			{
				smd=new ServerManagerData(hosts[i], ports[i],
										  p.getPassword(idx));
				smd.status=status;

				// see if locally running
				smd.isLocal=isLocal[i];
				serverManagers[i]=smd;
				idx++;
			}
		}
    
		// nRemote first counts the present configs, then is reset to 0 and reused as the fill
		// index; either way it ends up as the count.
		int nRemote=0;
    
		if (webConfig!= null)
		{
			nRemote++;
		}
		if (ejbConfig!= null)
		{
			nRemote++;
		}
		if (jmsConfig!= null)
		{
			nRemote++;
		}
    
    
		// create ConfigServer objects
		if (nRemote>0)
		{
			// Any config-file server forces this true, so the Choice stays on Local Servers.
			allLocalHosts=true;
      
			ServerData sd;
      
			servers=new ServerData[nRemote];
			nRemote=0;

			if (webConfig!= null)
			{
				sd=new ServerData("Web", webConfig.getParameters(),
								  p.getPassword(idx));
				sd.status=status;
				// runType 1 is what these servers run with on the contact threads started below.
				sd.runType=1;
				sd.isLocal=checkLocalAddress(webConfig.getParameters(),
											 localAddresses);
				servers[nRemote++]=sd;
				idx++;
			}
			if (ejbConfig!=null)
			{
				sd=new ServerData("EJB", ejbConfig.getParameters(),
								  p.getPassword(idx));
				sd.status=status;
				sd.runType=1;
				sd.isLocal=checkLocalAddress(ejbConfig.getParameters(),
											 localAddresses);
				servers[nRemote++]=sd;
				idx++;
			}
			if (jmsConfig!=null)
			{
				sd=new ServerData("JMS", jmsConfig.getParameters(),
								  p.getPassword(idx));
				sd.status=status;
				sd.runType=1;
				sd.isLocal=checkLocalAddress(jmsConfig.getParameters(),
											 localAddresses);
				servers[nRemote++]=sd;
				idx++;
			}

		}
       
		// now spawn threads to read info about each server
		int totalServers=nServerManagers + nRemote;
		// One thread per manager and per config-file server; the status window is shown only after
		// the password dialog is disposed.
		threads=new Thread[totalServers];

		// all set to contact servers, dispose of password dialog
		p.dispose();
      
		// display status window
		status.setVisible(true);
    
		// k runs alongside i: the first nServerManagers threads wrap managers, the rest wrap
		// config-file servers.
		k=0;

		// first the managers, then the remote servers
		for (i=0;i<totalServers;i++)
		{
			if (k<nServerManagers)
			{
				threads[k]=new Thread(serverManagers[k]);
			}
			else
			{
				threads[k]=new Thread(servers[k-nServerManagers]);
			}
			threads[k++].start();
		}

		// now wait for threads to complete
		for (i=0;i<totalServers;i++)
		{
			try
			{
				// Blocks until every contact has finished; an interrupt while joining is ignored
				// and the loop goes on to the next thread.
				threads[i].join();
			}
			catch (Exception e)
			{
			}
		}


		// for status window to be visible so user can read messages
		if (status.failed>0)
		{
			// With any failure, the status window stays open with its OK control enabled so its
			// messages remain visible. If the failures reach the total number of targets,
			// initialize gives up and returns false.
			status.enableOk();
			if (status.failed>=totalServers)
			{
				return false;  // nothing happened
			}
		}
		else
		{
			// With no failures, the status window is just hidden.
			status.setVisible(false);
		}


		// fill in serverList for things that exist
		for (i=0;i<nServerManagers;i++)
		{
			// Only managers that connected and reported server data add entries; their servers are
			// listed as the manager reported them.
			smd=serverManagers[i];
			if (smd.connected && smd.serverData!=null)
			{
				for (j=0;j<smd.serverData.length;j++)
				{
					ServerData sd=smd.serverData[j];
					serverList.addElement(sd);
				}
			}
		}
    
		// fill in serverList for things that exist
		for (i=0;i<nRemote;i++)
		{
			ServerData sd=servers[i];
			// Config-file servers that answered are marked running, since being reachable is how
			// they were found.
			if (sd.ok)
			{
				sd.running=true;
				serverList.addElement(sd);
			}
		}

		// if not managing any local servers,
		// set the menu appropriately
		boolean isWeb=false;
		boolean isEjb=false;
		boolean isJms=false;
		// With no local target, the Choice jumps to the first cluster type present, checking web,
		// then EJB, then JMS. For example, entries of types "ejb" and "jms" select index 2.
		if (allLocalHosts==false)
		{
			// look at table entries
			ServerData entry;
			for (i=0;i<serverList.size();i++)
			{
				entry=(ServerData)serverList.elementAt(i);
				if (entry.type==null)
				{
					continue;
				}
				if (entry.type.equalsIgnoreCase("web"))
				{
					isWeb=true;
				}
				if (entry.type.equalsIgnoreCase("ejb"))
				{
					isEjb=true;
				}
				if (entry.type.equalsIgnoreCase("jms"))
				{
					isJms=true;
				}
			}

			try
			{
				if (isWeb)
				{
					serverTypes.select(1);
				}
				else if (isEjb)
				{
					serverTypes.select(2);
				}
				else if (isJms)
				{
					serverTypes.select(3);
				}
			}
			catch (Exception e)
			{
			}
		}
		// Called with null to fill the server panel for whichever Choice item is now selected; the
		// handler never reads its argument.
		serverTypes_ItemStateChanged(null);

		return true;
	}

	/**
	 * Every time the frame is shown it moves to 50,50 and gets the icon before the AWT call.
	 */
	public void setVisible(boolean b)
	{
		if (b)
		{
			setLocation(50, 50);
			setIconImage(iconImage);
		}
		super.setVisible(b);
	}
  

	/**
	 * Any Throwable from construction or initialize is printed, followed by a 10-second pause and
	 * exit status 1. A false return from initialize disposes the frame and exits the same way.
	 */
	static public void main(String args[])
	{
		try
		{
			BlazixUi bui = new BlazixUi();
			DefaultConnect.defaultLoad=false;

			if (bui.initialize(args))
			{
				bui.setVisible(true);
			}
			else
			{
				bui.dispose();
				Thread.sleep(10000);
				System.exit(1);
			}
    
		}
		catch (Throwable t)
		{
			System.err.println(t);
			t.printStackTrace();   
			try
			{
				Thread.sleep(10000);
			}
			catch (Exception e)
			{
			}
			System.exit(1);
		}
	}
	
	/**
	 * The sizes and positions set in the constructor are for the client area. Once the peer exists
	 * and the insets are known, the window grows by the insets and each child shifts by the left
	 * and top insets. For example, with left 4 and top 23, startServer moves from 400,96 to
	 * 404,119.
	 */
	public void addNotify()
	{
		// Record the size of the window prior to calling
		// parents addNotify.
		Dimension size = getSize();

		// The size is read before super.addNotify, because the insets only become known after the
		// peer is created.
		super.addNotify();

		// Makes the adjustment happen once, so a later addNotify does not shift the components
		// again.
		if (fComponentsAdjusted)
			return;

		// Adjust components according to the insets
		setSize(getInsets().left + getInsets().right + size.width, getInsets().top + getInsets().bottom + size.height);
		Component components[] = getComponents();
		for (int i = 0; i < components.length; i++)
		{
			Point p = components[i].getLocation();
			p.translate(getInsets().left, getInsets().top);
			components[i].setLocation(p);
		}
		fComponentsAdjusted = true;
	}

	// Used for addNotify check.
	boolean fComponentsAdjusted = false;
	ScrollPane serversScrollPane = new ScrollPane(ScrollPane.SCROLLBARS_ALWAYS);
	Panel serversPanel = new Panel();
	Label label2 = new Label();
	Checkbox checkbox1 = new Checkbox();
	Choice serverTypes = new Choice();
	Button startServer = new Button();
	Button stopServer = new Button();
	Button serverLog = new Button();
	Button uploadFile = new Button();
	Button configFiles = new Button();
	Button getStatus = new Button();
	Button selectAll = new Button();
	Button deselectAll = new Button();
	Label label1 = new Label();
	ScrollPane messageScrollPane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
	Panel messages = new Panel();
	Button clearMessages = new Button();

	/**
	 * Fills a black band as tall as the logo across the client width and centers the logo in it.
	 * For example, a client width of 533 and a logo 400 wide give x = 66. On the first paint it
	 * also records the font metrics that addMessage needs.
	 */
	public void paint(Graphics g)
	{
		int x;

		if (blazix!=null)
		{
			Insets ins=getInsets();

			int h=blazix.getHeight(this);
			int w=blazix.getWidth(this);
			int width=getWidth()-(ins.left+ins.right);
  
			Color saved=g.getColor();
			g.setColor(Color.black);
			g.fillRect(ins.left, ins.top, width, h);
			g.setColor(saved);
  
			// now draw logo
			x=(width-w)/2;  // center it
			g.drawImage(blazix, x, ins.top, w, h, this);
		}
  
		if (defaultLabelMetrics==null)
		{
			defaultLabelMetrics=g.getFontMetrics();
			defaultLabelHeight=defaultLabelMetrics.getHeight();
		}
    
		super.paint(g);
	}
  
	private class SymWindow extends WindowAdapter
	{
		/**
		 * Only the frame's own closing event is forwarded; the frame does not close itself here,
		 * and the quit dialog decides.
		 */
		public void windowClosing(WindowEvent event)
		{
			Object object = event.getSource();
			if (object == BlazixUi.this)
			{
				BlazixUi_WindowClosing(event);
			}
		}
	}

	void BlazixUi_WindowClosing(WindowEvent event)
	{
		BlazixUi_WindowClosing_Interaction1(event);
	}

	void BlazixUi_WindowClosing_Interaction1(WindowEvent event)
	{
		// Any exception while building or showing the quit dialog is ignored, which leaves the
		// window open.
		try
		{
			QuitDialog d=new QuitDialog(this, true);
			d.setVisible(true);
		}
		catch (Exception e)
		{
		}
	}

	private class EvtListener implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
	    
			Object object = event.getSource();
			if (object == selectAll)
			{
				selectAll_ActionPerformed(event);
			}
			else if (object == deselectAll)
			{
				deselectAll_ActionPerformed(event);
			}
			else if (object == stopServer)
			{
				stopServer_ActionPerformed(event);
			}
			else if (object == startServer)
			{
				startServer_ActionPerformed(event);
			}
			else if (object == clearMessages)
			{
				clearMessages_ActionPerformed(event);
			}
			else if (object == serverLog)
			{
				serverLog_ActionPerformed(event);
			}
			else if (object == uploadFile)
			{
				uploadFile_ActionPerformed(event);
			}
			else if (object == getStatus)
			{
				getStatus_ActionPerformed(event);
			}
			else if (object == configFiles)
			{
				configFiles_ActionPerformed(event);
			}
		}
	}
  
	private class ItemListener implements java.awt.event.ItemListener
	{
		public void itemStateChanged(ItemEvent event)
		{
	    
			Object object = event.getSource();
			if (object == serverTypes)
			{
				serverTypes_ItemStateChanged(event);
			}
		}
	}

	// displays all the servers of a certain type
	// if type is null, will display all of that host type
	void findServers(boolean localOnly, String type)
	{
		int i;

		// Rebuilds the panel from scratch and clears displayed on every entry. Entries that pass
		// the local and type filters (type compared ignoring case, so "web" matches "Web") get
		// rows, and setComponents returns each row's height, which moves y down.
		serversPanel.removeAll();
		int y=0;
		int width=serversPanel.getWidth();

		for (i=0;i<serverList.size();i++)
		{
			ServerData entry=(ServerData)serverList.elementAt(i);
			entry.displayed=false;
      
			if (localOnly)
			{
				if (!entry.isLocal)
				{
					continue;
				}
			}
      
			if (type!=null)
			{
				if (entry.type==null ||
					!type.equalsIgnoreCase(entry.type))
				{
					continue;
				}
			}
      
			// we've done the check, should be visible

			entry.displayed=true;
			y+=entry.setComponents(y, width, serversPanel);
		}
		// The panel height becomes the total row height plus 10, so the scroll pane can reach the
		// last row; the buttons then follow the new visible set.
		serversPanel.setSize(serversPanel.getWidth(), y+10);
		setButtons();
	}
  
	// sets buttons based on what's there
	// this parses the serverList and sets buttons appropriately
	// Undisplayed elements do not factor into the decision
	void setButtons()
	{
		// Reduces the displayed, selected entries to flags. canStart needs every one to have a
		// manager and not be running; canStop needs all to be running; type survives only if all
		// share one type, ignoring case. For example, two running web servers with managers give
		// canStop true, canStart false, and enable Web Uploads and Get Status, but not
		// Configuration.
		int i;

		boolean canStart=false;
		boolean canStop=false;
		boolean anyUnselected=false;
		boolean anySelected=false;
		String type=null;
		int selected=0;
		int running=0;
		int manageable=0;
		boolean first=true;
		boolean manager=true;

		for (i=0;i<serverList.size();i++)
		{
			ServerData sd=(ServerData)serverList.elementAt(i);
      
			if (!sd.displayed)
			{
				continue;  // undisplayed, don't care
			}
      
			if (!sd.selected)
			{
				anyUnselected=true;
			}
			else
			{
				anySelected=true;
				selected++;
				if (sd.running)
				{
					running++;
					manageable++;
				}
				else if (sd.manager!=null)
				{
					manageable++;
				}
				if (first)
				{
					// no previous selection, so this is the one
					first=false;
					canStart=(sd.manager != null && !sd.running);
					canStop=sd.running;
					manager=(sd.manager != null);
					type=sd.type;
				}
				else
				{
					if (sd.manager==null || sd.running)
					{
						canStart=false;
					}
					if (sd.manager==null)
					{
						manager=false;
					}
					if (!sd.running)
					{
						canStop=false;
					}
					if (type!=null)
					{
						if (sd.type==null ||
							!sd.type.equalsIgnoreCase(type))
						{
							type=null;  // doesn't match
						}
					}
				}
			}
		}
    
		startServer.setEnabled(canStart);
		stopServer.setEnabled(canStop);
		// Log is available only for exactly one selected server that is running or has a manager.
		serverLog.setEnabled((selected==1 && manageable==1));
		if (selected==running && type!=null &&
			type.equalsIgnoreCase("web"))
		{
			uploadFile.setLabel("Web Uploads...");
			uploadFile.setEnabled(true);
		}
		else if (selected==running && type!=null &&
				 type.equalsIgnoreCase("ejb"))
		{
			uploadFile.setLabel("EJB Uploads...");
			uploadFile.setEnabled(true);
		}
		else
		{
			uploadFile.setLabel("Upload...");
			uploadFile.setEnabled(false);
		}
		// Configuration needs every selected server to have a manager, and either a single
		// selection or several stopped servers of one type.
		configFiles.setEnabled(manager &&
							   (selected==1 ||
								(selected>0 && running==0 && type!=null)));
		getStatus.setEnabled((selected>=1 && running==selected));
		selectAll.setEnabled(anyUnselected);
		deselectAll.setEnabled(anySelected);
    
		selectedServerType=type;
	}
  
	// used with choice scroll box
	void serverTypes_ItemStateChanged(ItemEvent item)
	{
		// Indexes follow the order of the addItem calls in the constructor, so reordering those
		// items breaks this mapping. Index 4 filters on type "cluster", and any index of 5 or more
		// shows every server.
		int i=serverTypes.getSelectedIndex();
		if (i<0)
		{
			return;
		}
    
		if (i==0)
		{
			// local Servers
			findServers(true, null);
		}
		else if (i==1)
		{
			// Web-Server cluster
			findServers(false, "web");
		}
		else if (i==2)
		{
			// EJB-Server cluster
			findServers(false, "ejb");
		}
		else if (i==3)
		{
			// JMS-Server cluster
			findServers(false, "jms");
		}
		else if (i==4)
		{
			// backup servers
			findServers(false, "cluster");
		}
		else
		{
			// everything
			findServers(false, null);
		}
	}

	// runs through the selected servers and selects or deselects
	// assumes servers are fully up to date
	void doSelection(boolean b)
	{
		int i;
		// Only displayed entries change, and their checkboxes are updated to match. Hidden entries
		// keep their selection, but actions ignore them because they require displayed.
		for (i=0;i<serverList.size();i++)
		{
			ServerData sd=(ServerData)serverList.elementAt(i);
			if (sd.displayed && sd.selected!=b)
			{
				sd.selected=b;
				sd.checkBox.setState(b);
			}
		}
		setButtons();
	}
	
	void selectAll_ActionPerformed(ActionEvent event)
	{
		doSelection(true);
	}
  
	void deselectAll_ActionPerformed(ActionEvent event)
	{
		doSelection(false);
	}
  
	/**
	 * Unlike the Clear button handler, this leaves the panel bounds and the Clear button's state
	 * untouched.
	 */
	void resetMessages()
	{
		messages.removeAll();
		msgy=0;
	}

	/**
	 * Text containing a newline is split, and each line is added by recursion, so each label holds
	 * one line. A label is as wide as its text plus 12 and as tall as defaultLabelHeight plus 2.
	 * For example, with height 15 each line takes 17 pixels and the third lands at y = 34. The
	 * panel widens to its widest label and grows to msgy.
	 */
	public void addMessage(String msg)
	{
		int i=msg.indexOf('\n');
		if (i!=-1)
		{
			BufferedReader r=new BufferedReader(new StringReader(msg));
			String line;
			try
			{
				while ((line=r.readLine())!=null)
				{
					addMessage(line);
				}
			}
			catch (IOException e)
			{
			}
			return;
		}
    
		Label l=new Label(msg);
		int tw=defaultLabelMetrics.stringWidth(msg);
		tw+=12;  // for padding
		int th=defaultLabelHeight+2;
		l.setBounds(0, msgy, tw, th);
		int pos=msgy;
		msgy+=th;
		int pw=messages.getWidth();
		if (pw<tw)
		{
			pw=tw;
		}
    
		messages.add(l);
		Rectangle r=messages.getBounds();
		r.width=pw;
		r.height=msgy;
		messages.setBounds(r);
		messages.validate();
		messageScrollPane.doLayout();
		try
		{
			// Scrolls so the new line's top is in view; an exception from the scroll pane is
			// ignored.
			messageScrollPane.setScrollPosition(0, pos);
		}
		catch (Exception e)
		{
		}
		messageScrollPane.repaint();
		clearMessages.setEnabled(true);
	}

	/**
	 * Does nothing; this frame only uses addMessage from UpdateStatus.
	 */
	public void setStatus(boolean state)
	{
		// nothing to do for now
	}
  
	/**
	 * Runs the action with this frame receiving the status updates.
	 */
	void runServerActions(int runType)
	{
		runServerActions(runType, this);
	}
  
	/**
	 * Gives each displayed, selected entry the status target and runType, runs each on its own
	 * thread and blocks until all finish. For runType 6 every entry shares one Hashtable and the
	 * current name, and a follow-up pass with runType 7 runs over the same selection. That inner
	 * pass skips both disabling and setButtons, so the buttons are restored once, by the outer
	 * call.
	 */
	void runServerActions(int runType, UpdateStatus status)
	{
		int i;
    
		if (runType!=7)
		{
			startServer.setEnabled(false);
			stopServer.setEnabled(false);
			serverLog.setEnabled(false);
			uploadFile.setEnabled(false);
			configFiles.setEnabled(false);
			getStatus.setEnabled(false);
			selectAll.setEnabled(false);
			deselectAll.setEnabled(false);
		}
		Thread t;
		ServerData entry;
		Vector threads=new Vector();

		Hashtable map=null;
		if (runType==6)
		{
			// A single map shared by all runType 6 threads, so each server's thread works with the
			// same table.
			map=new Hashtable();
		}

		for (i=0;i<serverList.size();i++)
		{
			entry=(ServerData)serverList.elementAt(i);
			if (entry.displayed && entry.selected)
			{
				entry.status=status;
				entry.runType=runType;
        
				if (runType==6)
				{
					entry.arg=map;
					entry.filename=name;
				}

				t=new Thread(entry);
				threads.addElement(t);
				t.start();
			}
		}

		// now wait for threads to complete
		for (i=0;i<threads.size();i++)
		{
			try
			{
				t=(Thread)threads.elementAt(i);
				t.join();
			}
			catch (Exception e)
			{
			}
		}

		// The runType 7 pass runs before name is cleared, so the file name is still set during
		// that pass.
		if (runType==6)
		{
			// follow-up pass over the same servers
			runServerActions(7, this);
			name=null;
		}

		if (runType!=7)
		{
			setButtons();
		}
	}
  
	void stopServer_ActionPerformed(ActionEvent event)
	{
		// Nothing happens unless the user answers yes; the shutdown then runs as runType 2.
		Message m=new Message(this, "Confirmation",
							  "Are you sure you want to " +
							  "shut down\nthe selected server(s)?");
		m.setYesNo();
		m.show();
		if (!m.getOk()) // not yes
		{
			return;
		}
    
		runServerActions(2);
		// Start stays disabled after the shutdown even when setButtons has just re-enabled it.
		stopServer.setEnabled(false);
	}
  
	/**
	 * Does not go through runServerActions: each selected entry with a manager asks that manager
	 * to start the server at the entry's index, and entries without a manager are skipped. The
	 * Start button is disabled once any request is made.
	 */
	void startServer_ActionPerformed(ActionEvent event)
	{
		int i;
		boolean remove=false;
		for (i=0;i<serverList.size();i++)
		{
			ServerData sd=(ServerData)serverList.elementAt(i);
			if (sd.displayed && sd.selected)
			{
				ServerManagerData smd=sd.manager;
				if (smd!=null)
				{
					// the manager's started/failed events report here
					sd.status=this;
					smd.startServer(sd.index);
					remove=true;
					addMessage("Starting " + sd.type +
							   " server at " + sd.host + ":" + sd.port);
				}
			}
		}
    
		if (remove)
		{
			startServer.setEnabled(false);
		}
	}
  
	/**
	 * Besides removing the labels, the panel is set back to 488 by 76 at 2,2 (504-16 by 92-16),
	 * and Clear is disabled until the next message.
	 */
	void clearMessages_ActionPerformed(ActionEvent event)
	{
		messages.removeAll();
		msgy=0;
		messages.setBounds(2, 2, 504-16, 92-16);
		messages.validate();
		messageScrollPane.doLayout();
		clearMessages.setEnabled(false);
	}
  
	/**
	 * Opens a log viewer for the first displayed, selected entry only; setButtons enables this
	 * button only when exactly one server is selected.
	 */
	void serverLog_ActionPerformed(ActionEvent event)
	{
		int i;
		for (i=0;i<serverList.size();i++)
		{
			ServerData sd=(ServerData)serverList.elementAt(i);
			if (sd.displayed && sd.selected)
			{
				ServerLog l=new ServerLog(this, sd);
				l.setVisible(true);
				break;  // only do one
			}
		}
	}
  
	void uploadFile_ActionPerformed(ActionEvent event)
	{
		// selectedServerType is not null here, because setButtons enables Upload only when the
		// selection shares a web or EJB type. The dialog's non-zero action is used as the runType,
		// after its message is logged.
		if (selectedServerType.equalsIgnoreCase("Web") ||
			selectedServerType.equalsIgnoreCase("EJB"))
		{
			UploadEJB f = new UploadEJB(this);
			if (selectedServerType.equalsIgnoreCase("Web"))
			{
				f.setWeb();
			}
			f.setVisible(true);
			if (f.action!=0)
			{
				if (f.message!=null)
				{
					addMessage(f.message);
				}
				runServerActions(f.action);
			}
		}
	}
  
	/**
	 * Status output goes to the viewer instead of this frame; the viewer is shown only after all
	 * status threads have finished.
	 */
	void getStatus_ActionPerformed(ActionEvent event)
	{
		TextViewer v=new TextViewer(this, null, "Status Information");
		v.setTitle("Status Viewer");
		runServerActions(5, v);
		v.setVisible(true);
	}
  
	void configFiles_ActionPerformed(ActionEvent event)
	{
		// Opens the configuration dialog with this frame as its owner; the dialog is not passed
		// the selection.
		ConfigOptions c = new ConfigOptions(this);
		c.setVisible(true);
	}

	/**
	 * Image data passed to Toolkit.createImage in the constructor to build onImage.
	 */
	static byte onImageBytes[]=
	{
			71, 73, 70, 56, 57, 97, 14, 0, 14, 0, -91, 0, 0, 0, 74, 9, 0, 74, 14, 0, 90, 9, 0, 90,
			13, 0, 99, 16, 0, 107, 14, 0, 115, 15, 0, -124, 18, 0, -108, 22, 0, -100, 23, 0, -83, 26, 0, -75, 27, 0,
			-67, 25, 0, -67, 28, 0, -58, 26, 0, -50, 31, 0, -42, 29, 0, -34, 30, 0, -25, 31, 0, -17, 36, 0, -1, 30, 0,
			-1, 34, 8, -42, 39, 8, -1, 41, 16, 115, 28, 16, -124, 31, 16, -50, 41, 16, -1, 48, 16, -1, 52, 33, -1, 63,
			49, -116, 63, 49, -1, 70, 66, -50, 85, 74, -100, 85, 99, -50, 113, 99, -50, 117, 123, -58, -124, 123, -58,
			-121, -112, -1, -116, -79, -1, -91, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 33, -7, 4, 1, 0, 0, 40, 0, 44, 0, 0, 0, 0, 14, 0, 14, 0, 0, 6, 99,
			64, -108, 112, 72, 44, 26, -113, -60, 18, 72, -93, 1, -107, -114, 35, 8, -123, 82, -103, 56, 70, 69, -46,
			-125, -78, -7, 92, 36, -114, 4, -119, 8, -94, 92, 76, 39, 14, -124, -127, -56, 16, 53, -107, -53, -89, 99,
			97, 36, 14, -125, 119, 68, 18, 121, 44, -18, 4, 121, 67, 32, 12, 12, 13, 10, 119, 2, 0, 24, 68, 36, 8, 9, 8,
			7, 6, 4, 1, 0, 33, 69, 34, 5, 5, 3, 0, -99, 30, 71, 36, 24, 3, 3, 24, -105, 72, -89, -88, 68, 65, 0, 59
	};

	/**
	 * Image data passed to Toolkit.createImage in the constructor to build offImage.
	 */
	static byte offImageBytes[]=
	{
			71, 73, 70, 56, 57, 97, 14, 0, 14, 0, -91, 0, 0, 74, 0, 16, 74, 0, 24, 90, 0, 24, 90,
			0, 33, 99, 0, 24, 107, 0, 33, 115, 0, 33, 115, 16, 49, -124, 0, 41, -124, 16, 49, -116, 49, 74, -108, 0, 41,
			-100, 0, 41, -100, 74, 99, -83, 0, 49, -75, 0, 49, -67, 0, 49, -67, 0, 57, -58, 0, 57, -58, 123, -116, -58,
			123, -108, -50, 0, 57, -50, 16, 74, -50, 66, 107, -50, 99, 123, -50, 99, -124, -42, 0, 66, -42, 8, 66, -34,
			0, 66, -25, 0, 66, -17, 0, 66, -1, 0, 74, -1, 0, 82, -1, 8, 82, -1, 16, 82, -1, 16, 90, -1, 33, 99, -1, 49,
			123, -1, -116, -42, -1, -91, -17, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 33, -7, 4, 1, 0, 0, 40, 0, 44, 0, 0, 0, 0, 14, 0, 14, 0, 0, 6, 99, 64,
			-108, 112, 72, 44, 26, -113, -60, -55, -59, 98, -71, 76, -114, 24, 13, 8, -12, -15, 72, 48, 69, 74, 5, 52,
			42, -123, 58, 18, 6, -123, 120, 1, -123, 76, 39, -111, 38, -78, 72, 16, 45, -97, 80, -119, -76, -119, 48,
			16, -126, 55, -89, -61, -87, 60, -18, 4, 121, 67, 23, 17, 17, 16, 14, 119, 3, 1, 7, 68, 20, 11, 12, 11, 8,
			6, 4, 0, 1, 13, 69, 25, 5, 5, 2, 1, -99, 10, 71, 20, 7, 2, 2, 7, -105, 72, -89, -88, 68, 65, 0, 59
	};

}
