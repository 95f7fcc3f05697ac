/*
 * Runs an FTP listener on its own thread. After a 30-second delay it opens a server socket,
 * creates two shared DataConnection threads, and passes each accepted client socket to a new,
 * started ControlConnection together with those data connections and this server. On any failure
 * it closes the listener, kills both data threads, waits five seconds and rebuilds everything. A
 * synchronized counter limits concurrent CSV downloads to one.
 */
package belvinor.apportion.communication;

import java.net.ServerSocket;
import java.net.Socket;

import belvinor.apportion.database.OdVersion;
import belvinor.apportion.system.SystemInfo;

public class FtpServer implements Runnable {
	private XmlDeliverer manager;

	private ServerSocket serverSocket = null;
	private DataConnection[] dataConnection = null;

	private int csvdlCnt = 0;
	private static final int CSV_COMM_MAX = 1;

	public FtpServer(XmlDeliverer manager) {
		this.manager = manager;
	}

	public void start() {
		new Thread(this).start();
	}

	public void run() {
		try {
			SystemInfo.OutputThread(getClass().getName());
		} catch (Exception e) {
		}
		// Initial delay before listening.
		try {
			Thread.sleep(30000);
		} catch (InterruptedException ex) {
			//ignore
		}
		// Thread main routine
		int listenPort = 21;
		int controlPort = 20;
		int type = 0;
		type = OdVersion.TYPE;
		// Types 6, 7 and 8 move the listen port from 21 to 2123 and the control port from 20 to
		// 2122.
		if( (type == 6) || (type == 7) || (type == 8) ) {
			listenPort = 2123;
			controlPort = 2122;
		}

		try {
			for (;;) {
				try {
					// A null socket marks the first pass or a failed earlier pass, so the
					// listener, both data threads and the CSV counter are rebuilt together.
					if (this.serverSocket == null) {
						this.serverSocket = new ServerSocket(listenPort, 5);
						System.out.println("\nFTP Server: listening on port " +
							listenPort);
						this.dataConnection =
							new DataConnection[2];
						this.dataConnection[0] = new DataConnection(manager,0);
						this.dataConnection[1] = new DataConnection(manager,1);
						this.csvdlCnt = 0;
					}
					Socket socket = this.serverSocket.accept();
					ControlConnection connection = new ControlConnection(this,
						controlPort, socket, manager, dataConnection);
					connection.start();
				} catch (Exception ex) {
					ex.printStackTrace();
					try {
						this.serverSocket.close();
					} catch (Exception ex2) {}
					this.serverSocket = null;
					if (this.dataConnection != null) {
						this.dataConnection[0].kill();
						this.dataConnection[1].kill();
					}
					try {
						Thread.sleep(5000);
					} catch (InterruptedException ex2) {}
				}
			}
		} catch (java.lang.Error e) {
			// do nothing
		}
	}
	
	/**
	 * Grants a slot only while fewer than CSV_COMM_MAX (1) are held. Each true result is released
	 * by closeCsvDl, which never drops below zero.
	 */
	public synchronized boolean chkCsvDlComm() {
		boolean ret = false;
		if(csvdlCnt < CSV_COMM_MAX) {
			ret = true;
			csvdlCnt++;
		}
		return ret;
	}
	
	public synchronized void closeCsvDl() {
		if(csvdlCnt>0) {
			csvdlCnt--;
		}
	}
}
