/*
 * Sends one HTTP/1.0 POST over a plain socket and parses the reply into a status code, status
 * text, a map of lower-cased header names and the body bytes, all held in fields of the instance.
 * post builds the whole request in memory and writes it. It then reads the status line and headers
 * through readLine, and reads the body up to Content-Length bytes, or up to 30720 when that header
 * is missing. sendXML wraps post for UTF-8 XML and returns text only on status 200. Each post
 * resets the response fields first, so the getters reflect only the latest call.
 */
package belvinor.apportion.communication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;

/**
 * HTTPクライアントクラス。
 */

public class HttpClient {

	/** 定数のセット **/
	private static final int    MAXBUF = 30720;
	/**
	 * Target path used by the two-argument constructor and posted by sendXML.
	 */
	private static final String DEFAULT_URL = "/servlet/MIMEReceiveServlet";
	private static final boolean DEBUG = false;
	
    /** 接続先設定 **/
	private String  Host;
	private int     Port;
	private String  Url;
	private int     Timeout;

	/** 受信関連 **/
	private int HttpStatus;
	private String HttpStatusMessage;
	/**
	 * Header values keyed by names that post trims and lower-cases, so getHeader needs lower-case
	 * keys; it is null before the first post and after clearResponse.
	 */
	private Hashtable headers;
	private byte[] body;

	/**
	 * Timeout is in milliseconds and is applied as the socket read timeout on each post.
	 */
	public HttpClient(String host, int port){
		Host = host;
		Port = port;
		Url  = DEFAULT_URL;
		Timeout = 30000; /* 30秒 */
		HttpStatus = 0;	
		HttpStatusMessage = "";
		headers = null;
		body = null;
	}

	public HttpClient(String host, int port, String url) {
		this(host, port);
		Url  = url;
	}


	////////////////////////
	/*                    */
	/*       public       */
	/*                    */
	////////////////////////

	/**
	 *  <POST>メッセージ送信。
	 *
	 *	@param url	URL
	 *	@param contentType	コンテントタイプ 例:"text/xml"
	 *	@param stuff	送信データ
	 *
	 *	@rturn	レスポンスのステータスコード。
	 *			1xx:	処理中(100-101)
	 *			2xx:	成功(200-206）
	 *			3xx:	リダイレクション(300-305）
	 *			4xx:	要求エラー(400-415）
	 *			5xx:	サーバエラー(500-505）
	 *			該当なし:	IOエラー
	 */
	public int post(String url, String contentType, byte[] stuff){

		Socket sock = null;
		OutputStream os = null;
		InputStream is = null;

		try	{
			/* ヘッダ初期化 */
			HttpStatus = 0;
			HttpStatusMessage = "";
			headers = new Hashtable();
			body = null;

			/* リクエスト作成 */
			int sendlen = 100+stuff.length;
			ByteArrayOutputStream buf = new ByteArrayOutputStream(sendlen);
			buf.write(("POST "+url+" HTTP/1.0\r\n").getBytes());
			buf.write(("content-type: "+contentType+"\r\n").getBytes());
			buf.write(("content-length: "+stuff.length+"\r\n").getBytes());
			buf.write(("\r\n").getBytes());
			buf.write(stuff);

			/* 送信 */
			sock = new Socket(Host, Port);
			// Every read below throws InterruptedIOException once a single read waits longer than
			// Timeout.
			sock.setSoTimeout(Timeout);

			os = sock.getOutputStream();
			buf.writeTo(os);
			os.flush();

			/* 受信 */
			is = sock.getInputStream();

			/* ステータスライン受信 */
			String statusLine = readLine(is);

			try
			{
				// For "HTTP/1.0 200 OK", i1=9 and i2=12, giving status 200 and message " OK" with
				// its leading space. With no space in the line, substring(0,-1) throws, which is
				// caught, and the status stays 0.
				int i1 = statusLine.indexOf(' ') + 1;
				int i2 = statusLine.indexOf(' ', i1);

				HttpStatus = Integer.parseInt(statusLine.substring(i1, i2));
				HttpStatusMessage = statusLine.substring(i2);
			} catch (IndexOutOfBoundsException e) {
			} catch (NumberFormatException e) {}


			/* ヘッダー解析 */
			String line;
			// readLine returns "" for the blank line after the headers and at end of stream, so
			// either one ends the loop.
			while ((line = readLine(is)).length() > 0){
				int i = line.indexOf(':');
				if ( i < 0) continue;

				// If a header name repeats, the later value replaces the earlier one.
				String n = line.substring(0, i).trim().toLowerCase();
				String v  = line.substring(i+1).trim();
				headers.put(n,v);
			}

			/* Bodyの受信 */
			int contentLength = MAXBUF;
			// A missing header makes parseInt(null) throw NumberFormatException, so the limit
			// stays at 30720.
			try	{ contentLength = Integer.parseInt((String)headers.get("content-length")); }
			catch (NumberFormatException e) { }
			if (contentLength < 0) contentLength = MAXBUF;
			// The initial capacity is capped at 30720, but the loop still reads the full
			// Content-Length; a 50000-byte body arrives in at least two reads.
			ByteArrayOutputStream recvbuf = new ByteArrayOutputStream(Math.min(contentLength, MAXBUF));
			byte[] chunk = new byte[MAXBUF];

			/* IFのバッファリングを考慮して複数回呼び出し */
			int recvlen = 0;
			int len;
			try	{
				while (recvlen < contentLength) {
					len = is.read(chunk, 0, Math.min(chunk.length, contentLength-recvlen));
					if (len < 0) break;
					recvbuf.write(chunk, 0, len);
					recvlen += len;
				}
			}catch (InterruptedIOException e) {
				// The status is marked rather than reset: 200 becomes 1200. The partial body is
				// kept, and sendXML then returns null.
				HttpStatus += 1000;
				System.out.println("HttpClient.post(): Timeout while receiving body");
			}

			/* 受信できた分だけをボディとする */
			body = recvbuf.toByteArray();

		}
		catch(InterruptedIOException e) {
			System.out.println("HttpClient.post(): Timeout");
		}
		catch(SocketException e) {
			System.out.println("HttpClient.post(): Disconnected");
		} catch(IOException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// Each close has its own try, so a null stream after a failed connect does not skip
			// the remaining closes.
			try { os.close(); } catch(Exception e) {}
			try { is.close(); } catch(Exception e) {}
			try { sock.close(); } catch(Exception e) {}
		}

		// The result is 0 when no status line was parsed, or the parsed code plus 1000 after a
		// body timeout.
		return HttpStatus;
	}

	/**
	 *  改行区切りで1行読み込み。
	 *
	 *	@param	is	受信ストリーム	 
	 *	@return	受信した1行の文字列。
	 */	
	private String readLine(InputStream is) throws IOException, InterruptedIOException {
		int b;
		// Bit 1 marks a CR and bit 2 an LF; the line ends once both have been seen. CR and LF
		// bytes are dropped from the text.
		int flag = 0;	/* 0(FLAG_CLEAR):初期, 1(FLAG_CR):<CR>検出, 2(FLAG_LF):<LF>検出, 3(FLAG_CR|FLAG_LF): */
		StringBuffer buf = new StringBuffer(50);

		while ((flag!=3) && (b=is.read())>=0){
			switch(b) {
			case 0x0D:	flag |= 1; break;
			case 0x0A:  flag |= 2; break;
			// Each byte becomes one char, so header text is read as ISO-8859-1-style single bytes.
			default:	buf.append((char)b);
			}
		}
		return buf.toString();
	}

	/**
	 *  XMLによるHTTP取引。<POST>メッセージを送信するメソッドを使う。<br>
	 *	@param	xml	XML文字列表現。	 
	 *	@return	取引結果のXML文字列表現。
	 */	
	public String sendXML(String xml){
		/* ボディ(XML文字列)からバイト配列を生成 */
		byte[] stuff;
		// The platform encoding is the fallback if the UTF8 charset name is rejected.
		try { stuff = xml.getBytes("UTF8"); }
		catch (UnsupportedEncodingException e) { stuff = xml.getBytes(); }

		/* POST送信 */
		post(Url, "text/xml", stuff);

		/* ボディ(バイト配列)からXML文字列を生成 */
		if (body!=null && HttpStatus==200) {
			String s;
			try { s = new String(body, "UTF8"); }
			catch (UnsupportedEncodingException e) { s = new String(body); }
			// The body is released after decoding, so getBody returns null after a successful
			// sendXML.
			body = null;
			return s;
		} else {
			return null;
		}
	}

	public void clearResponse(){
		HttpStatus = 0;
		HttpStatusMessage = "";
		headers = null;
		body = null;
	}


	///////////////////////
	/*                   */
	/*       get set     */
	/*                   */
	///////////////////////

	public void setTimeout(int timeout){
		this.Timeout = timeout;
	}

	public String getHost(){
		return Host;
	}

	public int getPort(){
		return Port;
	}

	public int getTimeout(){
		return Timeout;
	}

	public String getUrl(){
		return Url;
	}

	public String getHeader(String key) {
		return (String)headers.get(key);
	}

	public byte[] getBody() {
		return body;
	}

	public int getHttpStatus() {
		return HttpStatus;
	}

	public String getHttpStatusMessage() {
		return HttpStatusMessage;
	}

}
