package belvinor.apportion.communication;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import belvinor.apportion.database.export.AbstractCsv;
import belvinor.apportion.system.FileDirAccess;
import belvinor.apportion.system.FileReadAccess;
import belvinor.apportion.system.FileReadOutAccess;
import belvinor.apportion.system.FileRemoveAccess;
import belvinor.apportion.system.SystemInfo;

/**
 * Worker thread that owns one data socket; control connections set "function" and "param", then
 * interrupt() it to run the next transfer.
 */
class DataConnection extends Thread {

	private static final boolean DEBUG = false;

	/**
	 * Timeout for data socket (milliseconds)
	 */
	private static final int TIMEOUT = 60000; // 60 sec.

	/**
	 * Status codes held in "function"; IDLE, CONNECTING and CONNECTED are set by the control side,
	 * and the others make run() send data.
	 */
	private static final char IDLE = '0';
	private static final char CONNECTING = 'P';
	private static final char CONNECTED = 'C';
	private static final char SEND_FILE = 'F';
	private static final char SEND_FILE_BIN = 'B';
	private static final char SEND_FILE_U = 'U';
	private static final char SEND_FILE_D = 'D';
	private static final char SEND_LIST = 'L';
	private static final char KILL = 'K';

	/**
	 * Passive ports are handed out in turn over 30000..65535 inclusive.
	 */
	private static final int PASSIVE_PORT_MAX = 65535;
	private static final int PASSIVE_PORT_MIN = 30000;

	// Variables for Thread sequence(these are set only static method "nextPassivePort()").
	private static int passivePort = PASSIVE_PORT_MIN;

	// Variables for current data connection(these are set only non-static methods).

	/** XmlDeliverer object. */
	private XmlDeliverer manager;

	/** Passive flag */
	private boolean passive;

	/** Data socket */
	private Socket socket = null;

	/** Control connection */
	private ControlConnection controlConnection;

	/** Current status */
	private char function = IDLE;

	// Variables for transfer file or listing.

	/** Parameter of current processing */
	private Object param;

	/**
	 * Largest single write for binary sends (1 MiB).
	 */
	private static final int SEND_CACHE_SIZE = 1024 * 1024;

	private int runMode = 0;

	/**
	 *
	 * @param manager
	 * @param runMode
	 */
	public DataConnection(XmlDeliverer manager, int runMode) {
		this.manager = manager;
		this.runMode = runMode;
		// Fields are assigned before start() so the thread sees them on its first pass.
		start();
	}

	/**
	 * Open a data port with active connection to client(PORT APPLIED).
	 * @param address
	 * @param port
	 * @return Whether connection is established.
	 */
	public boolean open(String address, int port,
		ControlConnection controlConnection) {
		this.controlConnection = controlConnection;
		this.passive = false;
		this.function = CONNECTING;
		try {
			// Reply 150 is sent only after the socket to the client's address has connected; any
			// failure leaves function not CONNECTED and leads to 425 below.
			this.socket = new Socket(address, port);
			this.socket.setSoTimeout(TIMEOUT);
			controlConnection.printMessage("150");
			this.function = CONNECTED;
		} catch (InterruptedIOException e) {
			// do nothing
		} catch (SocketException e) {
			System.out.println("FTP Data["+runMode+"]: SocketExcept" );
		} catch (IOException e) {
			System.out.println("FTP Data["+runMode+"]: IOExcept" );
		} catch (SecurityException e) {
			System.out.println("FTP Data["+runMode+"]: SecurityExcept" );
		}
		if (this.function != CONNECTED) {
			// If connection has not established, close socket.
			controlConnection.printMessage("425");
			this.socket = null;
			this.function = IDLE;
		}
		return this.function == CONNECTED;
	}

	/**
	 * Open a data port with passive connection from client(PASV APPLIED).
	 * @param serverAddress
	 * @return Whether connection is established.
	 */
	public boolean open(String serverAddress,
		ControlConnection controlConnection) {
		this.controlConnection = controlConnection;
		// A port is used up even if binding it fails; the next PASV gets the following one.
		int port = nextPassivePort();
		this.passive = true;
		this.function = CONNECTING;
		ServerSocket server = null;
		try {
			server =
				new ServerSocket(port, 1);
			server.setSoTimeout(TIMEOUT);
			// FTP 227 form h1,h2,h3,h4,p1,p2 with port = p1*256 + p2, e.g. port 30000 gives p1 117
			// and p2 48.
			controlConnection.printMessage("227",
				serverAddress.replace('.', ',')
				+ "," + Integer.toString(port / 256)
				+ "," + Integer.toString(port % 256));
			// Blocks up to TIMEOUT; a timeout arrives as an InterruptedIOException and ends in 425
			// without logging.
			this.socket = server.accept();
			this.socket.setSoTimeout(TIMEOUT);
			this.function = CONNECTED;
		} catch (InterruptedIOException e) {
			// do nothing!
		} catch (IOException e) {
			System.out.println("FTP Data["+runMode+"]:IOExcept" );
		} catch (SecurityException e) {
			System.out.println("FTP Data["+runMode+"]: SecurityExcept" );
		} finally {
			if (server != null) {
				try {
					server.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		if (this.function != CONNECTED) {
			controlConnection.printMessage("425");
			// If connection has not established, close socket.
			this.socket = null;
			this.function = IDLE;
		}
		return this.function == CONNECTED;
	}

	/**
	 * Get next Passive Port number(reenterant)<br>
	 * @return Next passive port
	 */
	private static synchronized int nextPassivePort() {
		int ret = DataConnection.passivePort;
		DataConnection.passivePort++;
		if (DataConnection.passivePort > PASSIVE_PORT_MAX) {
			// Return to PASSIVE_PORT_MIN, because PASSIVE_PORT_MAX has reached.
			DataConnection.passivePort = PASSIVE_PORT_MIN;
		}
		return ret;
	}

	/**
	 * Close Data connection
	 */
	public void close() {
		if (this.socket != null) {
			try {
				this.socket.close();
			} catch (IOException e) {
				//ignore
			}
		}
		this.socket = null;
		this.function = IDLE;
		return;
	}

	/**
	 * Return whether data connection closed or not.
	 * @return true if closed.
	 */
	public boolean isClosed() {
		return this.function == IDLE;
	}

	/**
	 * Return whether data connection is in progress or not.
	 * @return true if in progress.
	 */
	public boolean inProgress() {
		return (function==SEND_FILE_U)||
			(function==SEND_FILE)||
			(function==SEND_FILE_BIN)||
			(function==SEND_LIST)||
			(function==SEND_FILE_D);
	}

	/**
	 * Polls every 100 ms and returns true if a transfer is still running after about wtime ms,
	 * e.g. wtime 1000 checks up to 11 times. It returns false at once when idle or if the sleep is
	 * interrupted.
	 */
	public boolean inProgressWait(long wtime) {
		long limit = 0;
		while (limit*100 <= wtime) {
			if( (inProgress() == false) ) {
				return false;					// no wait
			} else {
				limit++;
				try {
					Thread.sleep(100);
				} catch (Exception e) {				// abnormal
					return false;
				}
			}
		}
		return true;								// timeout
	}

	/**
	 * Return whether data connection is connected or not.
	 * @return true if connected.
	 */
	public boolean isConnected() {
		return this.function == CONNECTED;
	}

	/**
	 * Set send-file instruction to Thread.
	 * @param file
	 */
	public boolean sendFile(String file) {
		String filepath = null;
		String filename = null;
		// The chosen mode selects the function code below and the type of param that run()
		// expects.
		int sendMode = 1; // 1-ASCII, 2-BIN, 3-UTF8, 4-divided

		try {
			// "/log/Acc_AL1" splits into filepath "/log" and filename "Acc_AL1". A path without a
			// leading '/' or a second '/', an empty string or null leaves filepath null and ends
			// in 550.
			boolean isAbsPath = (file.charAt(0) == '/');
			int index = file.indexOf('/', 1);
			if ((isAbsPath) && (index > 0)){
				filepath = file.substring(0, index);
				filename = file.substring(index+1);
			}
		} catch (Exception e) {
			// for abnormal path.
		}

		boolean result = false;
		String filepathWk = checkFolderWk(filepath);
		if( ((filepath!= null) && (file != null) ) ) {
			if( (filepathWk!=null) ) {
				if (checkFile(filepathWk, filename)) {
					param = new String[] { filepathWk, filename };
					sendMode = 2;
					result = true;
				}
			} else
			if(
				(filepath.equals("/Apportion")) &&
				(filename != null)
			) {
				try {
					AbstractCsv abcsv = AbstractCsv.getInstance(manager, filename);
					if(abcsv != null) {
						boolean create = abcsv.createCsv();
						if(create) {
							boolean useTmp = abcsv.isUseTemp();
							if(useTmp) {
								// Sent from a temporary file
								param = new String[] { "/mnt_sd/iffs/log/", "ApportionCsv.tmp", filename };
								result = true;
								sendMode = 4;
							} else {
								// Sent from memory
								sendMode = abcsv.isAscii() ? 1 : 3;
								param = abcsv.getString();
								result = true;
							}
						}
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}

		if (!result) {
			this.controlConnection.printMessage("550");
			close();
		} else {
			// function must be set before interrupt() so the woken thread dispatches on the new
			// value.
			this.function = SEND_FILE;
			if (sendMode == 1) {
				this.function = SEND_FILE;
			} else if (sendMode == 2) {
				this.function = SEND_FILE_BIN;
			} else if (sendMode == 3) {
				this.function = SEND_FILE_U;
			} else if (sendMode == 4) {
				this.function = SEND_FILE_D;
			}
			interrupt();
		}
		return result;
	}

	public boolean sendList(String file) {
		this.param = file;
		this.function = SEND_LIST;
		interrupt();
		return true;
	}

	public void kill() {
		this.function = KILL;
		interrupt();
	}

	/**
	 * Main routine of Thread
	 */
	public void run() {
		try {
			SystemInfo.OutputThread(getClass().getName());
		} catch (Exception e) {
			// ignore
		}
		System.out.println("\nFTP Data["+runMode+"] Connection thread started.");
		try {
			for (;;) {
				try {
					switch (this.function) {
						case CONNECTING :
						case CONNECTED :
						case IDLE :
							try {
								// Sleeps until interrupt() announces a new instruction.
								sleep(Long.MAX_VALUE);
							} catch (InterruptedException ex) {
								// woken up by a new instruction
							}
							break;
						case SEND_FILE :
							sendFileThread(this.socket, (String) param);
							param = null;
							break;
						case SEND_FILE_U :
							sendFileThreadUTF8(this.socket, (String) param);
							param = null;
							break;
						case SEND_FILE_BIN :
							sendFileThreadBin(this.socket, ((String[]) param)[0],
							((String[]) param)[1]);
							param = null;
							break;
						case SEND_LIST :
							sendListThread(this.socket, (String) param);
							param = null;
							break;
						case SEND_FILE_D :
							String[] wk = ((String[]) param);
							sendFileThreadDiv(this.socket, wk[0], wk[1], wk[2]);
							break;
						case KILL :
							return ;
					}
				} catch (Exception e) {
					e.printStackTrace();
					this.function = IDLE;
				} catch (java.lang.Error e) {
					e.printStackTrace();
					close();
					this.controlConnection.printMessage("426");
				}
			}
		} catch (java.lang.Error e) {
			// do nothing
		}
	}

	/**
	 * Send file thread
	 */
	private void sendFileThread(Socket socket, String data) {
		boolean result = false;
		try {
			OutputStream out = socket.getOutputStream();
			byte[] buf = stringToBytes(data);
			out.write(buf);
			out.flush();
			result = true;
		} catch (IOException ex) {
			// do nothing
		}
		try {
			socket.close();
		} catch (IOException ex) {
			// do nothing
		}
		socket = null;

		// Wait for distribute all messages.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ex) {
			// do nothing
		}
		String message = (result ? "226"
			: "426");
		this.function = IDLE;
		this.controlConnection.printMessage(message);
	}

	/**
	 * Convert from string data to byte[] data.
	 * @param data string data
	 * @return byte[] data (null if data is null.)
	 */
	private static byte[] stringToBytes(String data) {
		byte[] buf = null;
		try {
			// Worst case is two bytes per char, and the buffer is trimmed afterwards. "A" followed
			// by U+3042 gives 0x41, 0x30, 0x42. Chars below 0x100 take one byte, others are
			// written high byte first. Null data returns null.
			buf = new byte[2 * data.length()];
			int pos = 0;
			for (int i = 0; i < data.length(); i++) {
				char c = data.charAt(i);
				if (c < 0x100) {
					buf[pos++] = (byte) c; // single byte
				} else {
					buf[pos++] = (byte) ((c >> 8) & 0xFF); // double byte
					buf[pos++] = (byte) (c & 0xFF);
				}
			}
			if (pos < buf.length) {
				byte[] trim = new byte[pos];
				System.arraycopy(buf, 0, trim, 0, pos);
				buf = trim;
			}
		} catch (Exception e) {
			// do nothing.
		}
		return buf;
	}

	/**
	 * Send file(UTF8) thread
	 */
	private void sendFileThreadUTF8(Socket socket, String data) {
		boolean result = false;
		try {
			OutputStream out = socket.getOutputStream();
			// UTF-8 byte order mark written ahead of the text.
			out.write(0xEF);
			out.write(0xBB);
			out.write(0xBF);
			out.write(data.getBytes("UTF8"));
			out.flush();
			result = true;
		} catch (IOException ex) {
			// do nothing
		}
		try {
			socket.close();
		} catch (IOException ex) {
			// do nothing
		}
		socket = null;

		// Wait for distribute all messages.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ex) {
			// do nothing
		}
		String message = (result ? "226"
			: "426");
		this.function = IDLE;
		this.controlConnection.printMessage(message);
	}

	/**
	 * Send file thread
	 */
	private void sendFileThreadBin(Socket socket, String wkDir,
		String filename) {
		boolean result = false;

		try {
			OutputStream out = socket.getOutputStream();

			// binary
			FileReadAccess acc = new FileReadAccess(wkDir, filename);
			manager.InsFileManager.getRequest(acc);

			byte[] buf = acc.getData();
			if (buf != null) {
				// Write divided
				int wrSize;
				// Sent in chunks of at most SEND_CACHE_SIZE, e.g. 2.5 MiB goes out as 1 MiB, 1
				// MiB, 0.5 MiB. A null buffer sends nothing but still reports 226.
				for (int start = 0; start < buf.length; start += wrSize) {
					wrSize = ( ( (buf.length-start) > SEND_CACHE_SIZE)
								? SEND_CACHE_SIZE : (buf.length-start) );
					out.write(buf, start, wrSize);
					out.flush();
				}
			}
			out.flush();
			result = true;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		try {
			socket.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		socket = null;

		// Wait for distribute all messages.
		try {
			Thread.sleep(100);
		} catch (InterruptedException ex) {
			// do nothing
		}
		String message = (result ? "226"
			: "426");
		this.function = IDLE;
		this.controlConnection.printMessage(message);
	}

	/**
	 * Send list thread
	 * @param currentDirectory
	 */
	private void sendListThread(Socket socket, String currentDirectory) {
		boolean result = false;
		try {
			PrintWriter out = new PrintWriter(socket.getOutputStream());
			// A directory not found in DIRS yields an empty listing that still reports 226.
			for(int i=0; i<ControlConnection.DIRS.length; i++) {
				if(currentDirectory.equals(ControlConnection.DIRS[i])){
					switch(i) {
						case 0: {
							// Root
							out.print("01-01-12 00:00 <DIR> Apportion\r\n");
							break;
						}
						default: {
							// /log
							String filepath = checkFolderWk(currentDirectory);
							if(filepath!=null) {
								try {
									// If getDir returns null, the RuntimeException is swallowed
									// and the listing stays empty.
									Enumeration files = getDir(filepath);
									while (files.hasMoreElements()) {
										out.print((String) files.nextElement());
									}
								} catch (RuntimeException e) {}
							} else {
								// abnormal cases
								out.print("01-01-12 00:00 <DIR> ..\r\n");
							}
							break;
						}
					}
					break;
				}
			}
			out.flush();
			result = true;
		} catch (Exception ex) {
			// do nothing!
		}
		try {
			socket.close();
		} catch (IOException ex) {
			// do nothing!
		}
		socket = null;

		// Wait for distribute all messages.
		try {
			Thread.sleep(500);
		} catch (InterruptedException ex) {
			// do nothing
		}
		String message = (result ? "226"
			: "426");
		this.function = IDLE;
		this.controlConnection.printMessage(message);
	}

	private void sendFileThreadDiv(Socket socket, String wkDir,
		String filename, String dat) {

		boolean result = false;
		// The file is streamed to the socket in 512 KiB pieces rather than loaded whole.
		int size = 512 * 1024;
		try {
			OutputStream out = socket.getOutputStream();

			FileReadOutAccess acc = new FileReadOutAccess(wkDir, filename, out, size);
			manager.InsFileManager.getRequest(acc);

			result = true;
		} catch (IOException ex) {
			// do nothing
		}

		try {
			socket.close();
			// The temporary file is removed even after a failed transfer, but only if the socket
			// closed without error.
			FileRemoveAccess remacc = new FileRemoveAccess(wkDir, filename);
			manager.InsFileManager.getRequest(remacc);
		} catch (IOException ex) {
			// do nothing
		}
		socket = null;

		// Wait for distribute all messages.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ex) {
			// do nothing
		}
		String message = (result ? "226"
			: "426");
		this.function = IDLE;
		this.controlConnection.printMessage(message);

	}

	private Enumeration getDir(final String filepath) {
		if (filepath != null) {

			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					// Listings show only files that sendFile would also accept.
					return checkFile(filepath, name);
				}
			};

			FileDirAccess acc = new FileDirAccess(filepath, filter);
			manager.InsFileManager.getRequest(acc);
			String[] fileA = acc.getFileNameA();
			long[] lengthA = acc.getLengthA();
			long[] lastA = acc.getModifiedA();

			if (fileA != null) {
				Vector v = new Vector();
				for (int i = 0; i < fileA.length; i++) {
					String name = fileA[i];
					if(name!=null) {
						long length = lengthA[i];
						long last = lastA[i];
						v.addElement(makeDateTime(last) + " " +
							Long.toString(length) + " " +
							name + "\r\n");
					}
				}
				return v.elements();
			}
		}
		return null;
	}

	/**
	 * Allow-list of file names per real folder; names holding '/' or '\' are refused so requests
	 * cannot leave the folder.
	 */
	private static boolean checkFile(String folder, String file) {

		if (file == null) {
			return false;
		}

		// Only plain file names inside the folder are allowed.
		if (file.indexOf('/') >= 0 || file.indexOf('\\') >= 0) {
			return false;
		}

		if("/mnt/iffs/log/".equals(folder)) {
			if ((file.startsWith("Acc_AL")) || (file.startsWith("AccM_AML"))) {
				return true;
			}
		} else
		if("/mnt_sd/iffs/log/".equals(folder)) {
			if( (file.equals("ENE1MON.dat")) || (file.equals("ENE1YEAR.dat")) ) {
				return true;
			}
			if ( (file.startsWith("ENE5MIN")) || (file.startsWith("ENE30MIN")) || (file.startsWith("ENE1DAY")) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps the virtual FTP folders to real directories; any other path gives null.
	 */
	private static String checkFolderWk(String filepath) {
		if("/log".equals(filepath)) {
			return "/mnt/iffs/log/";
		} else
		if("/sd_log".equals(filepath)) {
			return "/mnt_sd/iffs/log/";
		}
		return null;
	}

	/**
	 * Constructs MS-DOS dual format date time.
	 * @param time
	 * @return
	 */
	private static String makeDateTime(long time) {
		// Uses the default time zone, e.g. "03-15-24 09:05".
		return new SimpleDateFormat("MM-dd-yy HH:mm").format(new Date(time));
	}
}
