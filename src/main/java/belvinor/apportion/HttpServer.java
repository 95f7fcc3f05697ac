/*
 * Standalone accept loop that waits an initial delay, binds a TCP port (80 by default), and gives
 * each accepted socket to a new HttpConnection thread. That thread calls closed when it finishes,
 * which removes it from the Connections vector. The vector's size caps concurrent connections at
 * ten, and sockets beyond that are closed at once. After any exception the loop pauses 50 ms and
 * retries, including the bind. main creates its own XmlDeliverer and shortens the start delay to 3
 * s.
 */
package belvinor.apportion;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.system.SystemInfo;

/**
 * 名称	: HttpServer<br>
 * 機能	: TCPポートを監視し、HTTPのクライアントからのコネクションを受け付けます<br>
 * 特記事項: なし <br> 
 * 
 */
public class HttpServer implements Runnable, HttpClosed
{
	/** HttpServer */
	private static HttpServer			InsHttpServer;
	/** コネクションの最大数 */
	private static final int			CONNECTIONS_MAX	= 10; 
	/** ソケットのバックログ */
	private static final int			SERVER_BACKLOG	= 4;
	
	/** 配信制御 */
	private XmlDeliverer Manager;
	/** スレッド */
	private Thread Kick;
	/** ポート */
	private int Port;
	/** コネクション */
	private Vector Connections;
	
	/**
	 * メインメソッド <br>
	 * javaコマンドから起動される時は、このメソッドが動く<br>
	 * argsは使用しない
	 */
	public static void main(String[] args)
	{
		XmlDeliverer mng = new XmlDeliverer();
		InsHttpServer = new HttpServer(mng);
		InsHttpServer.WaitTime = 3000;
		InsHttpServer.start();
	}
	
	/**
	 * 停止処理
	 */
    public static void stop(){

        // This ends the whole JVM, not just the accept thread.
        System.exit(0);
    }

	/** ウェイト時間 */
	private int WaitTime	= 30000; 

	/**
	 * コンストラクター<br>
	 * HTTPポートはデフォルトの80でコネクションを開く。
	 */
	public HttpServer()
	{
		Connections = new Vector();
		Port = 80;
	}

	/**
	 * コンストラクター<br>
	 * @param mng 配信制御
	 */
	public HttpServer(XmlDeliverer mng)
	{
		this();
		Manager = mng;
	}

	/**
	 * ポートセットメソッド<br>
	 * @param port ポート番号
	 */
	public void setPort(int port)
	{
		Port				= port;
	}

	/**
	 * HTTPサーバ開始メソッド<br>
	 * HTTPサーバは、新規にスレッドを開始して行う
	 */
	public void start()
	{
		Kick				= new Thread(this,getClass().getName());
		Kick.start();
	}

	/**
	 * スレッド制御メソッド<br>
	 * ここで引数のスレッドにより動かされるHTTPサーバの制御を動かす。
	 */
	public void run()
	{
		try{
			SystemInfo.OutputThread(this.getClass().getName());
		}catch(Exception e){}

		try
		{
			try{Thread.sleep(WaitTime);}catch(InterruptedException e){}
			ServerSocket		ss	= null;
			for (;;)
			{
				/* ServerSocketの作成 */
				try
				{
					// ss stays null while binding fails, so each pass retries the bind; once
					// bound, the same socket is reused.
					if (ss == null)
					{
						ss	= new ServerSocket(Port,SERVER_BACKLOG);
						System.out.println("ServerSocket" + ":" + Port + " <init>");
					}
					Thread.yield();
					/* ソケットをacceptする。ここで待つ */
					Socket				s	= ss.accept();
					/* 最大数を超えたならば、接続しない */
					if (Connections.size() >= CONNECTIONS_MAX)
					{
						try
						{
               	            System.out.println("Connections Max Over");
							s.close();
						} catch (Exception e1)
						{
						}
						continue;
					}
					/* コネクションスレッドの作成 */
					HttpConnection		con	= new HttpConnection(Manager,s,this);
					Connections.addElement(con);
					con.start();
				/* Exception処理 */
				} catch (Exception e)
				{
					System.out.println(e);
					try
					{
						Thread.sleep(50);
					} catch (InterruptedException e1)
					{
					}
				}
			}
		} catch (Error error)
		{
			error.printStackTrace();
		}
		finally
		{
			// Every Exception is caught inside the endless loop, so this point is reached only
			// after an Error, and the process then exits.
			System.out.println("!! --- "+this.getClass().getName()+" System.exit(-1) --- !!");
			System.exit(-1);
		}
	}

	/**
	 * コネクション終了処理メソッド<br>
	 * コネクション終了時には、このメソッドを呼ぶ<br>
	 * @param soc HttpConnection
	 */
	public void closed(final HttpConnection soc)
	{
		// HttpConnection does not override equals, so removal matches this exact instance. A
		// connection that is not found only prints a marker.
		if (!Connections.removeElement(soc))
		{
			System.out.println(this.getClass().getName() + "#closed ?");
		}
	}
}
