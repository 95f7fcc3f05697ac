package belvinor.apportion.communication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

import belvinor.apportion.system.SystemInfo;

/**
 * FTP control connection of one client: reads its commands, answers them, and hands each transfer
 * to one of the data connections that all clients share. Files are only read; there is no upload.
 */
class ControlConnection extends Thread {

	/**
	 * Virtual directories: the root, the two folders DataConnection maps to real ones, and
	 * /Apportion, whose CSV files are made on RETR and so are not listed.
	 */
	public static final String[] DIRS = { "/", "/log", "/sd_log", "/Apportion" };

	/**
	 * Reply lines; printMessage(code) sends the one starting with the code.
	 */
	private static final String[] REPLIES = {
		"150 Opening data connection.",
		"200 Command okay.",
		"215 Windows_NT",
		"220 FTP server ready.",
		"221 Goodbye.",
		"226 Transfer complete.",
		"230 User logged in.",
		"250 Directory changed.",
		"331 Password required.",
		"425 Can't open data connection.",
		"426 Transfer aborted.",
		"450 Busy, try again later.",
		"500 Command not understood.",
		"501 Syntax error in parameters.",
		"550 Requested action not taken.",
	};

	private FtpServer server;
	private Socket socket;
	private OutputStream out;

	/** Data connections shared by all clients */
	private DataConnection[] dataConnections;

	/** Data connection opened by PASV for the next transfer, or null */
	private DataConnection data = null;

	/** Client's address and port given by PORT for the next transfer, or null */
	private String portAddress = null;
	private int port;

	/** Current directory, one of DIRS */
	private String dir = DIRS[0];

	/**
	 * @param controlPort not used: active data connections go out from any local port
	 * @param manager not used: the data connections hold their own
	 */
	public ControlConnection(FtpServer server, int controlPort, Socket socket,
		XmlDeliverer manager, DataConnection[] dataConnections) {
		this.server = server;
		this.socket = socket;
		this.dataConnections = dataConnections;
	}

	public void run() {
		try {
			SystemInfo.OutputThread(getClass().getName());
		} catch (Exception e) {
		}
		try {
			BufferedReader in = new BufferedReader(
				new InputStreamReader(socket.getInputStream(), "UTF8"));
			this.out = socket.getOutputStream();
			printMessage("220");
			String line;
			while (((line = in.readLine()) != null) && command(line)) {
			}
		} catch (IOException e) {
			// client gone
		}
		release();
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Answers one command line.
	 * @return false after QUIT
	 */
	private boolean command(String line) {
		int sp = line.indexOf(' ');
		String cmd = ((sp < 0) ? line : line.substring(0, sp)).toUpperCase();
		String arg = (sp < 0) ? null : line.substring(sp + 1).trim();

		if (cmd.equals("USER")) {
			printMessage("331");
		} else if (cmd.equals("PASS")) {
			printMessage("230");
		} else if (cmd.equals("SYST")) {
			printMessage("215");
		} else if (cmd.equals("TYPE") || cmd.equals("NOOP")) {
			printMessage("200");
		} else if (cmd.equals("PWD")) {
			printMessage("257", "\"" + dir + "\" is current directory.");
		} else if (cmd.equals("CWD") || cmd.equals("CDUP")) {
			String path = (cmd.equals("CDUP") || "..".equals(arg)) ? DIRS[0] : path(arg);
			String reply = "550";
			for (int i = 0; i < DIRS.length; i++) {
				if (DIRS[i].equals(path)) {
					dir = path;
					reply = "250";
				}
			}
			printMessage(reply);
		} else if (cmd.equals("PASV")) {
			release();
			data = open(null);
		} else if (cmd.equals("PORT")) {
			release();
			try {
				StringTokenizer st = new StringTokenizer(arg, ",");
				String address = st.nextToken() + "." + st.nextToken() + "."
					+ st.nextToken() + "." + st.nextToken();
				port = Integer.parseInt(st.nextToken()) * 256 + Integer.parseInt(st.nextToken());
				portAddress = address;
				printMessage("200");
			} catch (RuntimeException e) {
				printMessage("501");
			}
		} else if (cmd.equals("LIST") || cmd.equals("NLST")) {
			DataConnection dc = connect();
			if (dc != null) {
				dc.sendList(((arg == null) || arg.startsWith("-")) ? dir : path(arg));
			}
		} else if (cmd.equals("RETR")) {
			retr(path(arg));
		} else if (cmd.equals("QUIT")) {
			printMessage("221");
			return false;
		} else {
			printMessage("500");
		}
		return true;
	}

	/**
	 * Absolute path of a name given relative to the current directory.
	 */
	private String path(String name) {
		if (name == null) {
			return dir;
		}
		return name.startsWith("/") ? name : (dir.equals(DIRS[0]) ? "" : dir) + "/" + name;
	}

	/**
	 * Sends a file. A CSV report is made on the way and uses one temporary file, so only one is
	 * made at a time; its permit is kept until the data connection has sent it.
	 */
	private void retr(String path) {
		boolean csv = path.startsWith(DIRS[3] + "/");
		if (csv && !server.chkCsvDlComm()) {
			release();
			printMessage("450");
			return;
		}
		DataConnection dc = connect();
		if ((dc != null) && dc.sendFile(path)) {
			dc.inProgressWait(Long.MAX_VALUE);
		}
		if (csv) {
			server.closeCsvDl();
		}
	}

	/**
	 * Hands over the data connection for the next transfer: passive ones get 150 here, active ones
	 * connect now and print 150 or 425 themselves.
	 * @return null after 425
	 */
	private DataConnection connect() {
		DataConnection dc = data;
		data = null;
		if (portAddress != null) {
			dc = open(portAddress);
			portAddress = null;
		} else if (dc == null) {
			printMessage("425");
		} else {
			printMessage("150");
		}
		return dc;
	}

	/**
	 * Opens a free shared data connection: passive if address is null (227, then waits for the
	 * client), else active to address and port. The choice and the open go under one lock so that
	 * two clients do not take the same one.
	 * @return null after 425
	 */
	private DataConnection open(String address) {
		synchronized (dataConnections) {
			for (int i = 0; i < dataConnections.length; i++) {
				DataConnection dc = dataConnections[i];
				if (dc.isClosed()) {
					boolean ok = (address == null)
						? dc.open(socket.getLocalAddress().getHostAddress(), this)
						: dc.open(address, port, this);
					return ok ? dc : null;
				}
			}
		}
		printMessage("425");
		return null;
	}

	/**
	 * Closes a passive data connection that no transfer used, and forgets PORT.
	 */
	private void release() {
		if ((data != null) && data.isConnected()) {
			data.close();
		}
		data = null;
		portAddress = null;
	}

	/**
	 * Sends the reply line for a code (also called by the data connection threads).
	 */
	public synchronized void printMessage(String code) {
		for (int i = 0; i < REPLIES.length; i++) {
			if (REPLIES[i].startsWith(code)) {
				printMessage(code, REPLIES[i].substring(4));
				return;
			}
		}
	}

	/**
	 * Sends a reply line; for 227 the text is "h1,h2,h3,h4,p1,p2".
	 */
	public synchronized void printMessage(String code, String text) {
		if (code.equals("227")) {
			text = "Entering Passive Mode (" + text + ")";
		}
		try {
			out.write((code + " " + text + "\r\n").getBytes("UTF8"));
			out.flush();
		} catch (IOException e) {
			// client gone; the command loop ends
		}
	}
}
