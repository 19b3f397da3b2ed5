/*
 * Starts and supervises a set of configured server child processes, and serves a socket control
 * protocol that lets clients list, start, watch and reconfigure them. main validates the
 * configuration, opens the listening socket, then builds one instance per configured server; each
 * instance's thread launches a JVM built by getCommand and watches its output for a startup line.
 * Each accepted connection gets its own instance holding the socket, whose run goes to doProtocol.
 * The static serverList (addressed by position, kept in each instance's index) and protocolList
 * (authenticated clients) are shared across threads. notifyProtocols pushes started, failed and
 * shutdown events to every live client, writing under each client's out monitor.
 */
package obvetor.tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
 * One class plays two roles: the constructor taking a server type manages a child process, while
 * the one taking a Socket serves a control client.
 */
public class ServerManager implements Runnable {
	/**
	 * Set once in main before any instance is built, since the server constructor reads paths from
	 * it.
	 */
	static ServerManagerConfig config;
	String serverType, serverTypeBase, server;
	Process proc = null;
	String homeDir, configFile, classPath, clusterFile;
	String logFilePath = null;
	/**
	 * Set by a StreamReaderThread when the child prints its startup line, and polled by run's wait
	 * loop.
	 */
	boolean success = false;
	/**
	 * Reader threads notify this monitor when their stream ends, so run's timed wait can wake
	 * before its 5 second timeout.
	 */
	Object lock = new Object();
	Object startLock = new Object();
	Socket sock = null;
	String serverHost = "";
	/**
	 * A port of -1 means the config file gave no usable value; index is this server's position in
	 * serverList and is sent in every event message.
	 */
	int serverPort = -1, adminPort = -1, index;
	String adminPwd;
	String error = "";
	/**
	 * Shared with other threads, which wrap their writes in synchronized(out) so each message
	 * reaches the client whole.
	 */
	DataOutputStream out = null;

	/**
	 * The start command replaces this with a fresh Thread, because a finished Thread cannot be
	 * restarted.
	 */
	Thread thread = new Thread(this);

	static ServerSocket serverSocket;
	static Vector serverList = new Vector();
	static Vector protocolList = new Vector();
	static boolean isService = false;

	private static class StdinReader extends Thread {
		public void run() {
			// EOF or 'x' on stdin shuts everything down
			while (true) {
				int c;
				try {
					c = System.in.read();
				} catch (Exception e) {
					c = -1;
				}
				if (c == -1) {
					System.out
							.println("Detected ServerManager service termination (EOF)");
					break;
				} else if (c == 'x') {
					System.out
							.println("Service initiated shutdown");
					break;
				}
			}
			// Connected clients are told first, before any server is stopped.
			for (int i = 0; i < protocolList.size(); i++) {
				try {
					ServerManager sm = (ServerManager) protocolList
							.elementAt(i);
					if (sm.thread.isAlive()) {
						synchronized(sm.out) {
						sm.out.writeUTF("mgrexit");
						}
						sm.out.flush();
					}
				} catch (Exception e) {
				}
			}
			System.out.println("ServerManager initiating shutdown on all servers");
			for (int i = 0; i < serverList.size(); i++) {
				ServerManager sm = (ServerManager) serverList.elementAt(i);
				String host = sm.serverHost;
				if (host.equals(""))
					host = "localhost";
				// A graceful shutdown needs both the admin port and the password; without them the
				// process is destroyed outright.
				if ((sm.adminPort != -1) && (sm.adminPwd != null)) {
					try {
						Socket sock = new Socket(host, sm.adminPort);
						DataOutputStream out = new DataOutputStream(
								new BufferedOutputStream(sock.getOutputStream()));
						// Sends a prefixed Base64 form of the admin password as a login line, then
						// the shutdown command, to the server's admin port.
						out.writeUTF("6E"
								+ Base64.getMimeEncoder().encodeToString(sm.adminPwd.getBytes())
								+ System.lineSeparator());
						out.writeUTF("shutdown");
						out.flush();
					} catch (Exception e) {
					}
				} else {
					if (sm.proc != null) {
						try {
							sm.proc.destroy();
						} catch (Exception e) {
						}
					}
				}
			}
			// Waits up to 60000 ms per server in turn, so the total wait grows with the number of
			// servers.
			for (int i = 0; i < serverList.size(); i++) {
				ServerManager sm = (ServerManager) serverList.elementAt(i);
				try {
					sm.thread.join(60000);
					if (sm.thread.isAlive())
						sm.proc.destroy();
				} catch (Exception e) {
				}
			}
			System.exit(0);
		}
	}

	/**
	 * Reads one child output stream byte by byte, collecting finished lines in lines and the
	 * unfinished line in buf, both guarded by this object's monitor.
	 */
	private static class StreamReaderThread extends Thread {
		InputStream in;
		StringBuffer buf;
		Vector lines;
		boolean running;
		private final ServerManager owner;

		StreamReaderThread(ServerManager serverManager, InputStream in) {
			this.owner = serverManager;
			buf = new StringBuffer();
			lines = new Vector();
			running = false;
			this.in = in;
		}

		synchronized void print(PrintStream out) {
			if (lines != null) {
				for (int i = 0; i < lines.size(); i++)
					out.println((String) lines.elementAt(i));
			}
			if (buf != null)
				out.println(buf.toString());
		}

		/**
		 * Joins the captured lines with CRLF and appends the unfinished line, for use as a failure
		 * report.
		 */
		synchronized String getError() {
			StringBuffer errors = new StringBuffer();
			if (lines != null) {
				for (int i = 0; i < lines.size(); i++) {
					errors.append((String) lines.elementAt(i));
					errors.append("\r\n");
				}
			}
			if (buf != null) {
				errors.append(buf.toString());
			}
			return errors.toString();
		}

		/**
		 * CR, LF and CRLF each end one line: after a CR, crOnly makes the following LF be skipped,
		 * so "ab\r\ncd\n" yields "ab" and "cd".
		 */
		public void run() {
			int c;
			boolean crOnly = false;
			running = true;
			try {
				while ((c = in.read()) >= 0) {
					// After resetInput the stream is still read to its end, so the child's output
					// keeps being consumed, but nothing is stored.
					if (buf == null)
						continue;
					synchronized (this) {
						if ((c == '\n') && (crOnly == true)) {
							crOnly = false;
							continue;
						}
						crOnly = false;
						if ((c == '\r') || (c == '\n')) {
							if (c == '\r')
								crOnly = true;
							String s = buf.toString();
							// Reading stops at the startup line, which is not added to lines; the
							// loop exits and the owner is notified below.
							if (s.indexOf("operational at") >= 0) {
								owner.success = true;
								break;
							}
							// The path after "Log file:" is what the viewlog command later sends.
							if (s.startsWith("Log file: ")) {
								owner.logFilePath = s.substring("Log file:"
										.length()).trim();
							}
							lines.addElement(s);
							buf.setLength(0);
							continue;
						}
						buf.append((char) c);
					}
				}
			} catch (Exception e) {
			}
			running = false;
			synchronized (owner.lock) {
				owner.lock.notify();
			}
		}

		synchronized void resetInput() {
			buf = null;
			lines = null;
		}

		synchronized Vector getOutputStrings() {
			return lines;
		}

		synchronized String getOutput() {
			if (buf == null)
				return "";
			return buf.toString();
		}
	}

	/**
	 * serverTypeBase drops a trailing "Server", so "webServer" becomes "web"; if no config file is
	 * found, run later returns without starting anything.
	 */
	ServerManager(String srvType, String serverName)
			throws IOException {
		sock = null;
		serverType = srvType;
		if (serverType.endsWith("Server"))
			serverTypeBase = serverType.substring(0, serverType.length() - 6);
		else
			serverTypeBase = serverType;
		server = serverName;
		clusterFile = config.getClusterFile(serverType, server);
		homeDir = config.getHomeDir(serverType, server);
		classPath = config.getClasspath(serverType, server);
		configFile = config.getConfigFile(serverType, server);
		if (configFile == null) {
			System.out.println("No configuration file found for "
					+ serverType + " " + serverName);
		} else
			parseConfigFile(configFile);
	}

	void parseConfigFile(String fname) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(fname));
		String s;
		while ((s = br.readLine()) != null)
			parseConfigLine(s.trim());
		br.close();
	}

	/**
	 * Accepts "label: value" lines; blank lines, lines starting with # or ;, and lines with no
	 * colon after the first character are skipped.
	 */
	void parseConfigLine(String s) {
		int n;
		if (s.equals(""))
			return;
		if (s.startsWith("#") || s.startsWith(";"))
			return;
		if ((n = s.indexOf(':')) <= 0)
			return;
		String label = s.substring(0, n).trim();
		String label_val = s.substring(n + 1).trim();
		// A cluster server reads the shared cluster file, keeping only keys prefixed
		// "clusterServer.<name>." and mapping port, adminPort and adminPassword to the general
		// labels; e.g. "clusterServer.b1.adminPort: 9001" for name b1 sets adminPort to 9001. Any
		// other suffix maps to "" and is ignored.
		if (serverType.equalsIgnoreCase("clusterServer")) {
			// the backup server's entries in the cluster file
			String p = "clusterServer." + config.getClusterServerName(server) + ".";
			if (!label.regionMatches(true, 0, p, 0, p.length()))
				return;
			label = label.substring(p.length());
			label = label.equalsIgnoreCase("port") ? "server.port"
					: label.equalsIgnoreCase("adminPort") ? "admin.port"
					: label.equalsIgnoreCase("adminPassword") ? "admin.password" : "";
		}
		if (label.equalsIgnoreCase("server.port")) {
			// A value that does not parse leaves the port at -1.
			try {
				serverPort = Integer.parseInt(label_val);
			} catch (Exception e) {
			}
		} else if (label.equalsIgnoreCase("server.address"))
			serverHost = label_val;
		else if (label.equalsIgnoreCase("admin.port")) {
			try {
				adminPort = Integer.parseInt(label_val);
			} catch (Exception e) {
			}
		} else if (label.equalsIgnoreCase("admin.password")) {
			adminPwd = label_val;
		}
	}

	/**
	 * Only sock is set; run sees it and goes straight to doProtocol.
	 */
	ServerManager(Socket srvSocket) {
		sock = srvSocket;
	}

	/**
	 * Builds the exec argument array: the java executable and classpath, optional system
	 * properties, the main class and its options for the server type, then the shared flags.
	 */
	String[] getCommand() {
		Vector parms = new Vector();
		parms.addElement(config.getJavaexe());
		parms.addElement("-classpath");
		parms.addElement(this.classPath);
		if (isService) {
			parms.addElement("-Djava.library.path=\""
					+ System.getProperty("java.library.path") + "\"");
		}
		// the backup server's RMI security manager needs the policy
		if (System.getProperty("java.security.policy") != null)
			parms.addElement("-Djava.security.policy="
					+ System.getProperty("java.security.policy"));
		if (serverType.equalsIgnoreCase("webServer")) {
			parms.addElement("obvetor.server.ServerMain");
			parms.addElement("-c");
			parms.addElement(configFile);
			if ((clusterFile != null) && (!clusterFile.equals(""))) {
				parms.addElement("-t");
				parms.addElement(clusterFile);
			}
		} else if (serverType.equalsIgnoreCase("ejbServer")) {
			parms.addElement("obvetor.ejb.server.EjbServer");
			parms.addElement("-c");
			parms.addElement(configFile);
		} else if (serverType.equalsIgnoreCase("jmsServer")) {
			parms.addElement("obvetor.jms.main.JmsMain");
			parms.addElement("-c");
			parms.addElement(configFile);
		} else if (serverType.equalsIgnoreCase("clusterServer")) {
			parms.addElement("obvetor.cluster.SessionBackupServer");
			parms.addElement(config.getClusterServerName(server));
			parms.addElement("-t");
			parms.addElement(configFile);
		}
		parms.addElement("-delayedNoConsole");
		if (isService) {
			parms.addElement("-service");
		}
		String logBase = config.getLogBase(this.serverType, this.server);
		if ((logBase != null) && (!logBase.equals(""))) {
			parms.addElement("-log");
			parms.addElement(logBase);
		}
		String[] s = new String[parms.size()];
		for (int i = 0; i < parms.size(); i++)
			s[i] = (String) parms.elementAt(i);
		return s;
	}

	/**
	 * Writes the "logfile" header and index, then reads the client's line limit before replying
	 * with a status boolean and either an error text or the file.
	 */
	boolean sendLog(DataInputStream in, DataOutputStream out, int idx,
			String path) throws IOException {
		out.writeUTF("logfile");
		out.writeInt(idx);
		int maxLines = in.readInt();
		if (path == null) {
			out.writeBoolean(false);
			out.writeUTF("Log file is not available");
			return false;
		}
		return sendFile(in, out, path, maxLines);
	}

	boolean sendConfig(DataInputStream in, DataOutputStream out, int idx,
			String path) throws IOException {
		out.writeUTF("configfile");
		out.writeInt(idx);
		if (path == null) {
			out.writeBoolean(false);
			out.writeUTF("Log file is not available");
			return false;
		}
		return sendFile(in, out, path, -1);
	}

	/**
	 * After a true status, sends either a line count and that many trailing lines, or -1 followed
	 * by every line and an "EOF" line with true. A file line that is literally "EOF" is followed
	 * by false, so the client can tell it from the end: lines a, EOF, b go out as a, EOF, false,
	 * b, EOF, true.
	 */
	boolean sendFile(DataInputStream in, DataOutputStream out, String path,
			int maxLines) throws IOException {
		FileInputStream is = null;
		String s;
		BufferedReader br;
		try {
			is = new FileInputStream(path);
			if (is == null) {
				out.writeBoolean(false);
				out.writeUTF("Log file not found");
				return false;
			}
		} catch (Exception e) {
			out.writeBoolean(false);
			out.writeUTF("Cannot read log file: " + e.toString());
			return false;
		}
		out.writeBoolean(true);
		out.flush();
		br = new BufferedReader(new InputStreamReader(is));
		try {
			if (maxLines > 0) {
				// keep only the last maxLines lines
				LinkedList lines = new LinkedList();
				while ((s = br.readLine()) != null) {
					lines.addLast(s);
					if (lines.size() > maxLines)
						lines.removeFirst();
				}
				out.writeInt(lines.size());
				for (Iterator it = lines.iterator(); it.hasNext();)
					out.writeUTF((String) it.next());
			} else {
				out.writeInt(-1);
				while ((s = br.readLine()) != null) {
					out.writeUTF(s);
					if (s.equals("EOF"))
						out.writeBoolean(false);
				}
				out.writeUTF("EOF");
				out.writeBoolean(true);
			}
			out.flush();
		} catch (IOException e) {
			try {
				is.close();
			} catch (Exception closeError) {
			}
			return false;
		} catch (Throwable t) {
			try {
				is.close();
			} catch (Exception closeError) {
			}
			throw t;
		}
		try {
			is.close();
		} catch (Exception closeError) {
		}
		return true;
	}

	/**
	 * Reads server indexes until -1, then a byte count and that many bytes, all before any file is
	 * touched. Each target's config file is renamed to its name with the extension replaced by
	 * .bak (web.cfg becomes web.bak), rewritten with the bytes, and answered with a configload
	 * message; running servers are not restarted.
	 */
	boolean loadConfig(DataInputStream in, DataOutputStream out)
			throws IOException {
		Vector v = new Vector();
		int serverIndex;
		while ((serverIndex = in.readInt()) != -1)
			v.addElement(serverList.elementAt(serverIndex));
		int configSize = in.readInt();
		if (configSize < 0)
			throw new IOException("Invalid configuration size: " + configSize);
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int remaining = configSize;
		// A single read may return fewer bytes than asked, so the loop runs until the whole count
		// has arrived.
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0)
				throw new EOFException();
			received.write(chunk, 0, n);
			remaining -= n;
		}
		byte[] b = received.toByteArray();
		FileOutputStream fos;
		for (int i = 0; i < v.size(); i++) {
			ServerManager sm = (ServerManager) v.elementAt(i);
			try {
				File fileOld = new File(sm.configFile);
				String renBase = sm.configFile;
				int idx = renBase.lastIndexOf('.');
				if (idx >= 0)
					renBase = renBase.substring(0, idx);
				File fileNew = new File(renBase + ".bak");
				fileNew.delete();
				fileOld.renameTo(fileNew);
				fos = new FileOutputStream(sm.configFile);
				try {
					fos.write(b);
				} finally {
					fos.close();
				}
				synchronized (out) {
					out.writeUTF("configload");
					out.writeInt(sm.index);
					out.writeBoolean(true);
					out.writeUTF(sm.configFile);
				}
			} catch (IOException e) {
				synchronized (out) {
					out.writeUTF("configload");
					out.writeInt(sm.index);
					out.writeBoolean(false);
					out.writeUTF(e.toString());
				}
			}
		}
		return true;
	}

	void doProtocol() {
		DataInputStream in = null;
		this.out = null;
		try {
			in = new DataInputStream(new BufferedInputStream(
					sock.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(
					sock.getOutputStream()));
			// When a manager password is set, the client's first string must match it ignoring
			// case; the boolean reply tells the client whether it may continue.
			if ((config.pwd != null)
					&& (!config.pwd.equalsIgnoreCase(in.readUTF()))) {
				out.writeBoolean(false);
				out.flush();
				return;
			}
			out.writeBoolean(true);
			out.flush();

			// Only clients that pass the check join protocolList and so receive event broadcasts.
			protocolList.addElement(this);

			while (true) {
				String req = in.readUTF();
				if (req.equals("close")) {
					break;
				}
				// Each record carries the index, type, host, port, admin password, admin port and
				// whether its thread is alive, followed by a long that is always 0.
				if (req.equals("list")) {
					synchronized(out) {
					out.writeInt(serverList.size());
					for (int i = 0; i < serverList.size(); i++) {
						ServerManager sm = (ServerManager) serverList
								.elementAt(i);
						out.writeInt(i);
						out.writeUTF(sm.serverTypeBase);
						out.writeUTF(sm.serverHost);
						out.writeInt(sm.serverPort);
						out.writeUTF(sm.adminPwd == null ? "" : sm.adminPwd);
						out.writeInt(sm.adminPort);
						out.writeBoolean(sm.thread.isAlive());
						out.writeLong(0L);
					}
					out.flush();
					}
				} else if (req.equals("waitfor")) {
					// Blocks this client's command loop until that server's thread ends, then
					// replies true.
					ServerManager sm = (ServerManager) serverList
							.elementAt(in.readInt());
					sm.thread.join();
					synchronized(out) {
					out.writeBoolean(true);
					}
					out.flush();
				} else if (req.equals("start")) {
					int idx = in.readInt();
					ServerManager sm = (ServerManager) serverList
							.elementAt(idx);
					synchronized(out) {
					// There is no direct reply on success; the outcome arrives later as a started
					// or failed event from notifyProtocols.
					if (sm.thread.isAlive()) {
						out.writeUTF("alreadyrunning");
						out.writeInt(idx);
						out.flush();
					} else {
						sm.thread = new Thread(sm);
						sm.thread.start();
					}
					}
				} else if (req.equalsIgnoreCase("viewlog")) {
					int idx = in.readInt();
					ServerManager sm = (ServerManager) serverList
							.elementAt(idx);
					// The whole reply is written while holding out, so event broadcasts cannot
					// interleave with it.
					synchronized(out) {
					sendLog(in, out, idx, sm.logFilePath);
					out.flush();
					}
				} else if (req.equalsIgnoreCase("viewconfig")) {
					int idx = in.readInt();
					ServerManager sm = (ServerManager) serverList
							.elementAt(idx);
					synchronized(out) {
					sendConfig(in, out, idx, sm.configFile);
					out.flush();
					}
				} else if (req.equalsIgnoreCase("newconfig")) {
					loadConfig(in, out);
					out.flush();
				}
			}
		} catch (IOException e) {
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The socket and streams are closed and the client is removed from protocolList
			// however the loop ends.
			try {
				if (in != null)
					in.close();
			} catch (Throwable e) {
			}
			try {
				if (out != null)
					out.close();
			} catch (Throwable t) {
			}
			try {
				sock.close();
			} catch (Throwable t) {
			}
			protocolList.remove(this);
		}
	}

	/**
	 * Each message is the command, the server index and a string; clients whose thread has ended
	 * are skipped, and a failed write to one client does not stop the rest.
	 */
	void notifyProtocols(String command, int idx, String s) {
		for (int i = 0; i < protocolList.size(); i++) {
			try {
				ServerManager sm = (ServerManager) protocolList.elementAt(i);
				if (sm.thread.isAlive()) {
					synchronized(sm.out) {
					sm.out.writeUTF(command);
					sm.out.writeInt(idx);
					sm.out.writeUTF(s);
					}
					sm.out.flush();
				}
			} catch (Exception e) {
			}
		}
	}

	public void run() {
		if (sock != null) {
			doProtocol();
			return;
		}
		if (configFile == null)
			return;
		try {
			// The child runs in homeDir when one is configured, otherwise in this process's
			// working directory.
			proc = Runtime.getRuntime().exec(getCommand(), null,
					homeDir == null ? null : new File(homeDir));
			StreamReaderThread ostdout = new StreamReaderThread(this,
					proc.getInputStream());
			StreamReaderThread ostderr = new StreamReaderThread(this,
					proc.getErrorStream());
			success = false;
			// Marked running before start, so the loop below cannot see both readers as finished
			// before they have begun.
			ostdout.running = true;
			ostderr.running = true;
			ostdout.start();
			ostderr.start();
			// Waits up to 180000 ms, checking every 5 s; the loop ends early on success or once
			// both streams have closed.
			long deadline = System.currentTimeMillis() + 180000L;
			while ((!success) && ((ostdout.running) || (ostderr.running))
					&& (System.currentTimeMillis() < deadline)) {
				synchronized (lock) {
					try {
						lock.wait(5000L);
					} catch (InterruptedException e) {
					}
				}
			}
			if (success) {
				System.out.println("Server \"" + serverType + "." + server
						+ "\" started successfully!");
			} else {
				error = ostdout.getError();
				if ((!error.equals("")) && (!error.endsWith("\n")))
					error += "\n";
				error += ostderr.getError();
				System.out.println("Errors in starting up \"" + server
						+ "\" server.");
				ostdout.print(System.out);
				ostderr.print(System.out);
			}
			// Captured text is dropped after the startup phase, while the readers keep draining
			// the streams.
			ostdout.resetInput();
			ostderr.resetInput();
			if (success) {
				notifyProtocols("started", index, "");
			} else {
				notifyProtocols("failed", index, error);
			}
			// Blocks until the child exits, then broadcasts shutdown with this server's index.
			proc.waitFor();
			notifyProtocols("shutdown", index, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void errorExit(String msg) {
		System.err.println(msg);
		System.exit(1);
	}

	public static void main(String[] argv) {
		for (int i = 0; i < argv.length; i++) {
			// Either /service or -service, in any case, turns on service mode, which adds service
			// flags to every child command.
			if ((argv[i].equalsIgnoreCase("/service"))
					|| (argv[i].equalsIgnoreCase("-service"))) {
				isService = true;
				break;
			}
		}
		if (isService) {
			WindowsServiceHandler.InstallHandler();
		}
		System.out.println("Blazix Server Manager 1.2");
		System.out.println("Copyright (C) Example Software, 2001-2002");
		System.out.println("All rights reserved");
		System.out.println();
		config = new ServerManagerConfig(argv);
		if (!config.validateIniFile(System.err))
			errorExit("Initialization file errors, ServerManager exiting");
		if (!config.validate())
			errorExit("Configuration errors, ServerManager exiting");
		if (config.readStdin) {
			StdinReader stdin = new StdinReader();
			stdin.start();
		}
		try {
			// Listens on the configured host and port with a backlog of 5.
			serverSocket = new ServerSocket(config.serverPort, 5,
					config.serverHost);
		} catch (Exception e) {
			if ((e instanceof BindException))
				errorExit("Port " + config.serverPort + " appears in use.");
			else
				errorExit(e.toString());
		}
		String[] serverTypes = ServerManagerConfig.getServerTypes();
		for (int i = 0; i < serverTypes.length; i++) {
			String[] servers = config.getServers(serverTypes[i]);
			if (servers != null)
				for (int j = 0; j < servers.length; j++)
					try {
						ServerManager sm = new ServerManager(serverTypes[i],
								servers[j]);
						// The index equals the position in serverList, which clients use to
						// address this server.
						sm.index = serverList.size();
						serverList.addElement(sm);
						sm.thread.start();
					} catch (IOException e) {
						errorExit(e.toString());
					}
		}
		Socket sock;
		try {
			// Each accepted client gets its own instance and thread, so one blocking command such
			// as waitfor does not stall the others.
			while ((sock = serverSocket.accept()) != null) {
				ServerManager sm = new ServerManager(sock);
				sm.thread.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
