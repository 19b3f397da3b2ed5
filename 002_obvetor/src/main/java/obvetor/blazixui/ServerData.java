/*
 * Represents one server's admin endpoint: it holds the host, ports and admin password, draws the
 * server's row in a panel, and runs admin commands over a socket using DataInput/DataOutput UTF
 * strings and primitives. Each command begins with connect, which sends the encoded password and
 * reads a boolean acceptance, then writes a command string, reads the reply and ends with
 * disconnect. Background tasks are picked by runType, using the arg, filename, fx and status
 * fields that the start methods set before they start a Thread on this object. Two concurrent
 * commands on one instance would share the socket and stream fields.
 */
package obvetor.blazixui;

import obvetor.ejbtools.Message;
import obvetor.server.utils.Parameters;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;

public class ServerData implements Runnable {

	String type;
	String host;
	int port;
	boolean running;
	int index;
	long last;
	String adminPwd;
	int adminPort;
	/**
	 * ok holds the result of the last runConnect check, and checked becomes true once that check
	 * has run.
	 */
	boolean ok = false;
	boolean checked = false;
	/**
	 * Holds the last failure text set by connect, which callers read after it returns false.
	 */
	String error = null;
	boolean displayed = false;
	boolean selected = false;
	boolean isLocal = false;

	DataInputStream input = null;
	DataOutputStream output = null;
	Socket socket = null;

	ServerManagerData manager = null;

	UpdateStatus status = null;
	Label label = null;
	ServerCheckBox checkBox = null;

	ImageDisplay image = null;

	String fxtype;
	String filename;
	FileTransmit fx;

	/**
	 * Holds the Hashtable of session IDs to Long values used by the get and set session tasks.
	 */
	Object arg;

	/**
	 * Selects what run does: 1 connect check, 2 shutdown, 3 file transfer, 4 rescan, 5 status, 6
	 * get sessions, 7 set sessions.
	 */
	int runType = 1;

	ServerData() {
	}

	/**
	 * Falls back from server.address to the local host name, then to "localhost". A missing port
	 * becomes -1, and connect refuses to proceed when adminPort is -1.
	 */
	ServerData(String type, Parameters infoFile, String adminPwd) {
		this.type = type;

		host = infoFile.lookup("server.address");
		if (host == null) {
			try {
				host = InetAddress.getLocalHost().getHostName();
			}
			catch (Exception ex) {
				host = "localhost";
			}
		}
		port = infoFile.lookupInt("server.port", -1);
		adminPort = infoFile.lookupInt("admin.port", -1);
		this.adminPwd = adminPwd;
	}

	/**
	 * Creates the label, checkbox and image only once, so later layouts reuse them. It places them
	 * in an 18-pixel row and returns that height. For example, with maxWidth 300 and a checkbox
	 * width of 22, the label is 234 wide, the image sits at x 242 and the checkbox at x 266.
	 */
	int setComponents(int startY, int maxWidth, Container panel) {
		if (label == null) {
			String s = host;
			if (port >= 0) {
				s += ":" + port;
			}
			if (type != null && !type.equals("")) {
				s += " (" + type + " Server)";
			}
			label = new Label(s);
		}
		if (checkBox == null) {
			checkBox = new ServerCheckBox(this);
		}
		if (image == null) {
			image = new ImageDisplay(this);
		}
		// The static preferred size is taken from the first checkbox and clamped to at least 22 by
		// 16, and then every row shares it.
		if (ServerCheckBox.prefSize == null) {
			ServerCheckBox.prefSize = checkBox.getPreferredSize();
			if (ServerCheckBox.prefSize.width < 22) {
				ServerCheckBox.prefSize.width = 22;
			}
			if (ServerCheckBox.prefSize.height < 16) {
				ServerCheckBox.prefSize.height = 16;
			}
		}
		maxWidth -= ServerCheckBox.prefSize.width;
		maxWidth -= 44;
		label.setBounds(0, startY, maxWidth, 18);
		image.setBounds(maxWidth + 8, startY, 18, 18);
		checkBox.setBounds(
			maxWidth + 32,
			startY,
			ServerCheckBox.prefSize.width,
			ServerCheckBox.prefSize.height);
		panel.add(label);
		panel.add(image);
		panel.add(checkBox);
		checkBox.setVisible(true);
		return 18;
	}

	/**
	 * On success the socket and both streams stay open for the caller's command. Each failure path
	 * sets error, closes what was opened and returns false.
	 */
	boolean connect() {
		if (adminPort == -1) {
			error = "Admin port not found in configuration file";
			return false;
		}

		try {
			socket = new Socket(host, adminPort);
		}
		catch (Exception ex) {
			error = "Could not connect, make sure server is running";
			return false;
		}

		try {
			input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		}
		catch (Exception ex) {
			error = "IO Error: " + ex.toString();
			try {
				socket.close();
			}
			catch (Exception ex2) {
			}
			return false;
		}

		String msg;
		boolean ok;
		try {
			output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			msg = "";
		}
		catch (Exception ex) {
			error = "IO Error: " + ex.toString();
			try {
				socket.close();
			}
			catch (Exception ex2) {
			}
			return false;
		}

		try {
			// Sends the password bytes in the platform charset, MIME Base64-encoded behind a fixed
			// prefix and a line separator, as one UTF string. The server answers with a boolean
			// and, on refusal, a reason string.
			output.writeUTF("6E" + Base64.getMimeEncoder().encodeToString(adminPwd.getBytes())
				+ System.lineSeparator());
			output.flush();
			ok = input.readBoolean();
			if (!ok) {
				msg = input.readUTF();
			}
		}
		catch (Exception ex) {
			error = "IO Error: " + ex.toString();
			disconnect();
			return false;
		}

		if (!ok) {
			// The "mismatch" reply is shown as a readable wrong-password message, and any other
			// reason is shown as sent.
			if (msg.equalsIgnoreCase("mismatch")) {
				error = "Wrong password";
			}
			else {
				error = msg;
			}
			disconnect();
			return false;
		}
		return true;
	}

	/**
	 * Closes each open stream and the socket, ignoring errors, and nulls them, so a repeated call
	 * does nothing.
	 */
	public void disconnect() {
		if (input != null) {
			try {
				input.close();
			}
			catch (Exception ex) {
			}
			input = null;
		}
		if (output != null) {
			try {
				output.close();
			}
			catch (Exception ex) {
			}
			output = null;
		}
		if (socket != null) {
			try {
				socket.close();
			}
			catch (Exception ex) {
			}
			socket = null;
		}
	}

	/**
	 * Opens a connection only to test the password, then sends "close". A failed close write is
	 * ignored because authentication already succeeded.
	 */
	public boolean checkPassword() {
		if (!connect()) {
			return false;
		}
		try {
			output.writeUTF("close");
			output.flush();
		}
		catch (Exception ex) {
		}
		disconnect();
		return true;
	}

	public void run() {
		// Any runType outside 1 to 7 makes run do nothing.
		switch (runType) {
			case 1 :
				runConnect();
				break;
			case 2 :
				runShutdown();
				break;
			case 3 :
				runFileTransfer();
				break;
			case 4 :
				runEjbRescan();
				break;
			case 5 :
				runGetStatus();
				break;
			case 6 :
				runGetSessions();
				break;
			case 7 :
				runSetSessions();
				break;
		}
	}

	/**
	 * Repaints and refreshes the buttons only when the value actually changes. BlazixUi.instance
	 * must already be set.
	 */
	void setRunning(boolean running) {
		if (this.running != running) {
			this.running = running;
			if (image != null) {
				image.invalidate();
				image.repaint();
			}
			BlazixUi.instance.setButtons();
		}
	}

	void runShutdown() {
		if (!connect()) {
			if (status != null) {
				status.addMessage(
					"Error: " + type + " server at " + host + ":" + port + ": " + error);
			}
			return;
		}

		try {
			output.writeUTF("shutdown");
			output.flush();
			// The acknowledgement boolean is read but its value is not checked.
			input.readBoolean();
		}
		catch (Exception ex) {
			if (status != null) {
				status.addMessage(
					"Error: " + type + " server at " + host + ":" + port + ": " + ex.toString());
			}
			disconnect();
			return;
		}

		disconnect();
		// Without a manager the server is marked stopped at once. With one, running is left
		// unchanged here.
		if (manager == null) {
			status.addMessage(
				type + " server at " + host + ":" + port + ": Shutdown initiated");
			running = false;
			if (image != null) {
				image.invalidate();
				image.repaint();
			}
		}
		else {
			status.addMessage(
				type
					+ " server at "
					+ host
					+ ":"
					+ port
					+ ": Shutdown initiated, waiting for response");
		}
	}

	void runGetStatus() {
		if (!connect()) {
			if (status != null) {
				status.addMessage(
					"Error: " + type + " server at " + host + ":" + port + ": " + error);
			}
			return;
		}

		try {
			output.writeUTF("status");
			output.flush();
			boolean ok = input.readBoolean();
			String msg = input.readUTF();
			if (status != null) {
				// Locking status keeps this server's status lines together when several server
				// threads report at the same time.
				synchronized (status) {
					if (ok) {
						status.addMessage(
							type + " server at " + host + ":" + port + ": Status");
						// The status reply may span several lines, and each is added as its own
						// indented message.
						BufferedReader reader = new BufferedReader(new StringReader(msg));
						String line;
						while ((line = reader.readLine()) != null) {
							status.addMessage("    " + line);
						}
					}
					else {
						status.addMessage(
							type
								+ " server at "
								+ host
								+ ":"
								+ port
								+ ": Failed to retrieve status");
						status.addMessage("    " + msg);
					}
				}
			}
		}
		catch (Exception ex) {
			if (status != null) {
				status.addMessage(
					"Error: " + type + " server at " + host + ":" + port + ": " + ex.toString());
			}
			disconnect();
			return;
		}

		disconnect();
	}

	void runEjbRescan() {
		if (!connect()) {
			if (status != null) {
				status.addMessage(
					"Error: " + type + " server at " + host + ":" + port + ": " + error);
			}
			return;
		}

		try {
			output.writeUTF("refresh");
			output.flush();
			boolean ok = input.readBoolean();
			String summary = input.readUTF();
			String detail = null;
			// The server sends a detail string only when the rescan fails.
			if (!ok) {
				detail = input.readUTF();
			}
			if (status != null) {
				synchronized (status) {
					if (!ok) {
						status.addMessage(
							type + " server at " + host + ":" + port + ": Rescan failed");
						status.addMessage("    " + summary);
						BufferedReader reader = new BufferedReader(new StringReader(detail));
						String line;
						while ((line = reader.readLine()) != null) {
							status.addMessage("    " + line);
						}
					}
					else {
						status.addMessage(
							type
								+ " server at "
								+ host
								+ ":"
								+ port
								+ ": Rescan succeeded");
						status.addMessage("    " + summary);
					}
				}
			}
		}
		catch (Exception ex) {
			if (status != null) {
				status.addMessage(
					"Error: " + type + " server at " + host + ":" + port + ": " + ex.toString());
			}
			disconnect();
			return;
		}

		disconnect();
	}

	void runGetSessions() {
		Hashtable table = (Hashtable) arg;
		// A connection failure here returns without any status message.
		if (!connect()) {
			return;
		}
		try {
			if (status != null) {
				status.addMessage(
					"Checking existing sessions IDs: "
						+ type
						+ " server at "
						+ host
						+ ":"
						+ port);
			}
			output.writeUTF("getSessions");
			output.writeUTF(filename);
			output.flush();
			// Reads ID and time pairs until an empty ID ends the list. The time is turned into
			// milliseconds left: an expiry of 1,000,060,000 read when the clock is 1,000,000,000
			// is stored as 60,000.
			while (true) {
				String sessionId = input.readUTF();
				if (sessionId.equals("")) {
					break;
				}
				long remaining = input.readLong();
				remaining -= System.currentTimeMillis();
				table.put(sessionId, new Long(remaining));
			}
		}
		catch (Exception ex) {
			if (status != null) {
				status.addMessage(
					"Error: " + type + " server at " + host + ":" + port + ": " + ex.toString());
			}
			return;
		}
		finally {
			disconnect();
		}
	}

	void runSetSessions() {
		Hashtable table = (Hashtable) arg;
		if (!connect()) {
			return;
		}
		try {
			if (status != null) {
				status.addMessage(
					"Uploading existing peer sessions IDs: "
						+ type
						+ " server at "
						+ host
						+ ":"
						+ port);
			}
			output.writeUTF("setSessions");
			output.writeUTF(filename);
			// Each key must be a String and each value a Long, otherwise the cast throws and the
			// catch reports it. Values are sent exactly as stored, and an empty string ends the
			// list.
			Enumeration keys = table.keys();
			while (keys.hasMoreElements()) {
				String sessionId = (String) keys.nextElement();
				Long remaining = (Long) table.get(sessionId);
				output.writeUTF(sessionId);
				output.writeLong(remaining.longValue());
			}
			output.writeUTF("");
			output.flush();
			input.readBoolean();
		}
		catch (Exception ex) {
			if (status != null) {
				status.addMessage(
					"Error: " + type + " server at " + host + ":" + port + ": " + ex.toString());
			}
		}
		finally {
			disconnect();
		}

		// always do a rescan afterwards
		runEjbRescan();
		this.arg = null;
		this.filename = null;
	}

	void runFileTransfer() {
		if (!connect()) {
			fx.addMessage("Error: " + type + " server at " + host + ":" + port + ": " + error);
			return;
		}

		FileInputStream fis = null;
		try {
			// The header is the command, the transfer type, the file's base name, its length as an
			// int and a false flag. The server then answers with a boolean before any data is
			// sent.
			output.writeUTF("file");
			output.writeUTF(fxtype);
			File file = new File(filename);
			output.writeUTF(file.getName());
			int size = (int) file.length();
			output.writeInt(size);
			output.writeBoolean(false);
			output.flush();

			if (!input.readBoolean()) {
				fx.addMessage(
					"Error: "
						+ type
						+ " server at "
						+ host
						+ ":"
						+ port
						+ ": "
						+ input.readUTF());
				return;
			}
			fis = new FileInputStream(file);
			// The buffer is the smaller of the file size and 4096. A 10,000-byte file goes out as
			// 4096, 4096 and 1808 bytes.
			int sz = size;
			if (sz > 4096) {
				sz = 4096;
			}
			byte[] buf = new byte[sz];

			while (size > 0) {
				// read block
				int sz2 = size;
				if (sz2 > buf.length) {
					sz2 = buf.length;
				}
				sz2 = fis.read(buf, 0, sz2);
				// If the file ends early the loop stops, but the flush and the server's final
				// boolean are still processed.
				if (sz2 <= 0) {
					fx.addMessage(
						"Error: "
							+ type
							+ " server at "
							+ host
							+ ":"
							+ port
							+ ": connection failed");
					break;
				}
				output.write(buf, 0, sz2);
				size -= sz2;
				fx.sentData(sz2);
			}
			output.flush();
			// The server confirms the whole transfer with a final boolean, followed by a message
			// if it failed.
			if (!input.readBoolean()) {
				fx.addMessage(
					"Error: "
						+ type
						+ " server at "
						+ host
						+ ":"
						+ port
						+ ": "
						+ input.readUTF());
				return;
			}
			fx.done(
				type + " server at " + host + ":" + port + ": file transmission successful");
		}
		catch (Exception ex) {
			fx.addMessage("Error: " + type + " server at " + host + ":" + port + ": " + ex.toString());
		}
		finally {
			if (fis != null) {
				try {
					fis.close();
				}
				catch (Exception ex) {
				}
			}
			disconnect();
		}
	}

	/**
	 * A port of -1 means server.port was absent, so the message shows "<unknown port>" instead.
	 */
	void runConnect() {
		ok = checkPassword();
		checked = true;
		if (status != null) {
			if (ok) {
				status.addMessage(
					type + " server at " + host + ":" + port + " contacted successfully");
			}
			else if (port == -1) {
				status.addMessage(
					"Error: " + type + " server at " + host + " <unknown port>: " + error);
			}
			else {
				status.addMessage(
					"Error: " + type + " server at " + host + ":" + port + ": " + error);
			}
			status.setStatus(ok);
		}
	}

	/**
	 * fx also becomes the status sink, so connect errors and progress go to the transfer display.
	 * The started thread is returned so the caller can wait on it.
	 */
	Thread startFileTransfer(
		FileTransmit fx,
		String fxtype,
		String filename) {
		this.fx = fx;
		this.status = fx;
		this.fxtype = fxtype;
		this.filename = filename;
		this.runType = 3;
		Thread th = new Thread(this);
		th.start();
		return th;
	}

	public Thread getSessions(
		Hashtable table,
		UpdateStatus status,
		String filename) {
		this.status = status;
		this.filename = filename;
		this.runType = 6;
		this.arg = table;
		Thread th = new Thread(this);
		th.start();
		return th;
	}

	Thread sendSessions(
		Hashtable table,
		UpdateStatus status,
		String filename) {
		this.status = status;
		this.filename = filename;
		this.runType = 7;
		this.arg = table;
		Thread th = new Thread(this);
		th.start();
		return th;
	}

	/**
	 * Runs on the calling thread. The TextViewer gets the live input stream to read the log from,
	 * and "close" is sent only after it has been shown.
	 */
	void viewLog(Frame frame, int nlines) {
		if (!connect()) {
			new Message(frame, "Connection failed", "Could not connect to server: " + error)
				.setVisible(true);
			return;
		}
		try {
			output.writeUTF("viewlog");
			output.writeInt(nlines);
			output.flush();
			if (!input.readBoolean()) {
				new Message(frame, "Connection error", "Error: " + input.readUTF())
					.setVisible(true);
				disconnect();
				return;
			}
			TextViewer tv =
				new TextViewer(
					frame,
					input,
					"Log File for " + type + " server at " + host + ":" + port);
			tv.setVisible(true);
			output.writeUTF("close");
			output.flush();
			disconnect();
		}
		catch (Exception ex) {
			new Message(frame, "Connection error", "I/O Error: " + ex.toString()).setVisible(true);
			disconnect();
		}
	}

	void restartLog(Frame frame) {
		if (!connect()) {
			new Message(frame, "Connection failed", "Could not connect to server: " + error)
				.setVisible(true);
			return;
		}
		try {
			output.writeUTF("newlog");
			output.flush();
			if (!input.readBoolean()) {
				new Message(frame, "Connection error", "Error: " + input.readUTF())
					.setVisible(true);
				disconnect();
				return;
			}
			new Message(
				frame,
				"Logfile Restarted",
				"The current logfile has been closed\nand a new logfile has been started")
				.setVisible(true);
			output.writeUTF("close");
			output.flush();
			disconnect();
		}
		catch (Exception ex) {
			new Message(frame, "Connection error", "I/O Error: " + ex.toString()).setVisible(true);
			disconnect();
		}
	}

	/**
	 * Expects connect to have succeeded already and uses the open streams. On success the
	 * connection stays open for the caller, and on a refusal or an error it is closed and false is
	 * returned.
	 */
	boolean checkDir(Frame frame, String dir) {
		try {
			output.writeUTF("checkdir");
			output.writeUTF(dir);
			output.flush();
			if (input.readBoolean()) {
				return true;
			}

			new Message(
				frame,
				"Server Configuration error",
				"Server configuration error:\n  " + input.readUTF())
				.setVisible(true);
			disconnect();
		}
		catch (Exception ex) {
			new Message(frame, "Connection error", "I/O Error: " + ex.toString()).setVisible(true);
			disconnect();
		}
		return false;
	}

}
