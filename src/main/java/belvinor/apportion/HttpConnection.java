/*
 * Serves one accepted socket as a minimal HTTP/1.1 responder on its own thread. It reads the
 * request line and headers, accepts only a POST to the servlet path, reads the body, passes it to
 * the XmlDeliverer and writes the reply as text/xml. Other requests get a bare 400, 404 or 501
 * header. Each connection answers one request and is closed; the finally block then notifies the
 * HttpClosed owner so it can drop this connection. An Error escaping the handler exits the JVM.
 */
package belvinor.apportion;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.system.SystemInfo;

/**
 * HttpConnection <br>HTTP ヘッダ処理およびXMLのI/Oを行う<br>
 */
public class HttpConnection implements Runnable
{

	/**
	 * When true, the request and response are echoed to standard output.
	 */
	private static boolean				DEBUG			= false;
	private static final String			SERVLET_URI		= "/servlet/ApportionServlet"; /* 配信制御サーブレットのURI */
	/**
	 * A read stalled for 60 s throws SocketTimeoutException, an InterruptedIOException, which is
	 * logged before the socket is closed.
	 */
	private static final int			SOCKET_TIMEOUT	= 60000; /* ソケットタイムアウト時間 */
	private static final String[]		MONTHS			= { "Jan", "Feb", "Mar",
															"Apr", "May", "Jun",
															"Jul", "Aug", "Sep",
															"Oct", "Nov", "Dec" }; /* 月文字列 */
	private static final String[]		DAYS_OF_WEEK	= { "Sun", "Mon", "Tue",
															"Wed", "Thu", "Fri",
															"Sat" }; /* 曜日文字列 */

	private XmlDeliverer Manager;					/* 配信制御 */
	private Socket Soc;								/* ソケット */
	private Thread Kick;							/* スレッド */
	private HttpClosed Server;						/* HTTPサーバ制御インスタンス */

	/**
	 * コンストラクター
	 * @param mng XmlDeliverer
	 * @param soc Socket
	 * @param serv HttpClosed 
	 */
	public HttpConnection(XmlDeliverer mng, Socket soc, HttpClosed serv)
	{
		Manager = mng;
		Server = serv;
		Soc = soc;
	}
	/**
	 * HTTPコネクション制御開始メソッド <br>
	 * HTTPコネクション制御は、新規にスレッドを開始して行う<br>
	 */
	public void start()
	{
		// The null check means a second call to start does not launch another thread.
		if (Kick == null)
		{
			Kick = new Thread(this, getClass().getName() + "#" + new Date());
			Kick.start();
		}
	}
	/**
	 * スレッド主制御メソッド <br>
	 * ここで引数のスレッドで動かされるHTTPコネクションの制御を動かす。<br>
	 */
	public void run()
	{
		try
		{
			SystemInfo.OutputThread(this.getClass().getName());
		} catch (Exception e1)
		{
		}
		try
		{
			connect();
		} catch (Error error)
		{
			try
			{
				error.printStackTrace();
			} finally
			{
				System.out.println("!! --- " + this.getClass().getName()
						+ " System.exit(-1) --- !!");
				System.exit(-1);
			}
		}
	}

	private void connect()
	{
		Socket					s			= Soc;
		InputStream				sis			= null;
		OutputStream			sos			= null;

		try
		{
			Calendar	now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			s.setSoTimeout(SOCKET_TIMEOUT);
			/* Http header (通信1行目)の全項目取得 */
			sis				= new BufferedInputStream(s.getInputStream());
			String		get	= readLine(sis);
			if(DEBUG)System.out.println(get);
			// A valid request line such as "POST /servlet/ApportionServlet HTTP/1.1" has three
			// tokens. Fewer tokens, including an empty line at end of stream, get a 400.
			StringTokenizer	st	= new StringTokenizer(get.trim());
			if(st.countTokens() < 3)
			{
				sos	= s.getOutputStream();
				get	= createHeader("400 ERROR",now,null,null,0);
				byte[]		bs	= get.getBytes();
				sos.write(bs);
				sos.flush();
				if (DEBUG)System.out.write(bs);
				return;
			}
			/* header項目の取得 */
			Hashtable	headers	= new Hashtable(35);
			while (true)
			{
				get				= readLine(sis);
				if(DEBUG)System.out.println(get);
				// readLine also returns "" at end of stream, so a truncated header block ends this
				// loop instead of spinning.
				if(get.length()== 0)break;
				
				int				n	= get.indexOf(':');
				// Keys are lowercased so the later "content-length" lookup matches any case; a
				// repeated header keeps its last value.
				if (n != -1) headers.put(get.substring(0, n).trim().toLowerCase(),
											get.substring(n + 1).trim());
			}
			/* 1行目の最初のトークンで処理を分ける(POST以外はエラー). */
			String				method	= st.nextToken().toUpperCase();
			String				uri		= st.nextToken();
			// A method other than POST, or a missing deliverer, falls through to the 501 reply.
			if(method.equals("POST")&&(null != Manager))
			{
				System.out.print('.');
				if(!uri.equals(SERVLET_URI))
				{
					sos	= s.getOutputStream();
					get	= createHeader("404 ERROR",now,null,null,0);
					byte[]		bs	= get.getBytes();
					sos.write(bs);
					sos.flush();
					if (DEBUG)System.out.write(bs);
					return;
				}
				// get content-length
				int				content_length	= 1024*32;
				try	{
					content_length	= Integer.parseInt(headers.get("content-length").toString());
				}catch(RuntimeException e){}
				// get content
				byte[]				xml				= readBody(sis,content_length);
				// A short body is only logged, and processing continues with the bytes actually
				// read.
				if(xml.length<content_length){
					System.out.println("content_length="+content_length+"?");
				}
				String				result	= null;
				try{
					if(DEBUG)System.out.println(new String(xml,"UTF8"));
					result	= Manager.sendXML(null,null,xml);
					xml		= result.getBytes("UTF8");
				}catch(UnsupportedEncodingException e){
					if(DEBUG)System.out.println(new String(xml));
					result	= Manager.sendXML(null,null,xml);
					xml		= result.getBytes();
				}
				// send header
				result	= createHeader("200 NO ERROR",now,"text/xml",null,xml.length);
				byte[]		header	= result.getBytes();
				sos	= s.getOutputStream();
				sos.write(header);
				sos.flush();
				if (DEBUG)System.out.write(header);
				// send body
				sos.write(xml);
				sos.flush();
				if (DEBUG)try{System.out.print(new String(xml,"UTF8"));}catch(UnsupportedEncodingException e){System.out.print(new String(xml));}
				return;
			}
			sos	= s.getOutputStream();
			get	= createHeader("501 ERROR",now,null,null,0);
			byte[]		bs	= get.getBytes();
			sos.write(bs);
			sos.flush();
			if (DEBUG)System.out.write(bs);
		} catch (MalformedURLException e)
		{	e.printStackTrace();
		} catch (FileNotFoundException e)
		{	e.printStackTrace();
		} catch (InterruptedIOException e)
		{	e.printStackTrace();
		} catch (IOException e)
		{
		} catch (RuntimeException e)
		{	e.printStackTrace();
		}
		finally
		{
			// sos or sis may still be null here; each catch absorbs that failure so the remaining
			// closes and the closed callback still run.
			try
			{
				sos.close();
			} catch (Exception e){}
			try
			{
				sis.close();
			} catch (Exception e){}
			try
			{
				s.close();
			} catch (Exception e){}
			if (Server != null)
			{
				Server.closed(this);
			}
		}
	}

	private static byte[] readBody(InputStream in, int length)
		throws IOException
	{
		// The buffer capacity is capped at 8192 bytes. Reading stops after length bytes or at end
		// of stream, whichever comes first.
		ByteArrayOutputStream	buf		= new ByteArrayOutputStream(Math.min(length, 8192));
		byte[]					chunk	= new byte[8192];
		int						size	= 0;
		int						total	= 0;
		while((total<length)&&(0<=(size=in.read(chunk,0,Math.min(chunk.length,length-total))))){
			buf.write(chunk,0,size);
			total	+= size;
		}
		return buf.toByteArray();
	}

	/**
	 * Reads one byte at a time, so no body bytes past the line are pulled from the stream. CR is
	 * dropped, so both CRLF and LF endings work. Each byte becomes one char without charset
	 * decoding.
	 */
	private static String readLine(InputStream in)
		throws IOException
	{
		StringBuffer		sb	= new StringBuffer();
		for (;;)
		{
			int			c	= in.read();
			if (c < 0 || (char) c == '\n') break;
			if ((char) c != '\r') sb.append((char) c);
		}
		return sb.toString();
	}

	/**
	 * Optional fields are emitted only when supplied; a negative len omits Content-Length. Error
	 * replies pass 0, so they send "content-length: 0". The trailing empty line ends the header
	 * block.
	 */
	private static String createHeader(String code,
			Calendar now,
			String mime,
			Calendar lastModified,
			int len)
	{
		StringBuffer		sb	= new StringBuffer();
		sb.append("HTTP/1.1 " + code);
		sb.append("\r\n");
		if (now != null)
		{
			sb.append("date: " + changeDateTime(now));
			sb.append("\r\n");
		}
		if (mime != null)
		{
			sb.append("content-type: " + mime);
			sb.append("\r\n");
		}
		sb.append("connection: "+"close");
		sb.append("\r\n");
		if (lastModified != null)
		{
			sb.append("last-modified: " + changeDateTime(lastModified));
			sb.append("\r\n");
		}
		if (len >= 0)
		{
			sb.append("content-length: " + len);
			sb.append("\r\n");
		}
		sb.append("\r\n");
		return sb.toString();
	}

	/**
	 * Builds the HTTP date form "EEE, dd MMM yyyy HH:mm:ss GMT". The caller's calendar is in GMT,
	 * so the fields need no conversion. Month 0 to 11 indexes MONTHS, day of week 1 to 7 indexes
	 * DAYS_OF_WEEK, and anything else prints "---".
	 */
	private static String changeDateTime(final Calendar cal)
	{
		String	yyyy	= intToString(cal.get(Calendar.YEAR), 4);
		int		m		= cal.get(Calendar.MONTH);
		String	MMM		= (0 <= m) && (m < 12) ? MONTHS[m] : "---";
		String	dd		= intToString(cal.get(Calendar.DAY_OF_MONTH), 2);
		String	HH		= intToString(cal.get(Calendar.HOUR_OF_DAY), 2);
		String	mm		= intToString(cal.get(Calendar.MINUTE), 2);
		String	ss		= intToString(cal.get(Calendar.SECOND), 2);
		int		w		= cal.get(Calendar.DAY_OF_WEEK);
		String	EEE		= ((Calendar.SUNDAY <= w) && (w <= Calendar.SATURDAY))
							? DAYS_OF_WEEK[w - Calendar.SUNDAY]
							: "---";
		return EEE + ", " + dd + " " + MMM + " " + yyyy
				+ " " + HH + ":" + mm + ":" + ss + " GMT";
	}

	/**
	 * Left-pads with zeros: 7 with count 2 gives "07". Longer values are unchanged, so 12345 with
	 * count 4 stays "12345".
	 */
	private static String intToString(final int value, final int count)
	{
		String	s	= Integer.toString(value);
		while (s.length() < count)
		{
			s = "0" + s;
		}
		return s;
	}

}
