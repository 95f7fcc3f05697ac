/*
 * Accepts XML posted over HTTP, hands the raw bytes to the XmlDeliverer given at construction, and
 * returns the deliverer's string reply as UTF-8 XML. doPost reads the body through readBody,
 * passes it to sendXML, and picks the status with checkError. A reply counts as successful only
 * when its Command element holds non-empty text without "error". An exception before the response
 * is committed becomes a 500, and both streams are closed in the finally block.
 */
package belvinor.apportion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import belvinor.apportion.communication.XmlDeliverer;

public class ApportionServlet extends HttpServlet {
	// -------------------------------------------------------------------------
	// private
	// -------------------------------------------------------------------------
	/** 配信制御 */
	private XmlDeliverer				AppMain			= null;

	// -------------------------------------------------------------------------
	// public
	// -------------------------------------------------------------------------
	/**
	 * コンストラクター
	 * @param deliverer XmlDeliverer
	 */
	public ApportionServlet(XmlDeliverer deliverer)
	{
		super();
		// The servlet does not build a deliverer itself; every request goes to the instance passed
		// in here.
		AppMain = deliverer;
	}

	/**
	 * サーブレット初期化メソッド
	 * @param config ServletConfig
	 * @throws ServletException
	 */
	public void init(ServletConfig config) throws ServletException{
		super.init(config);
	}

	/**
	 * サーブレット解放メソッド
	 */
	public void destroy() {
		super.destroy();
	}

	/**
	 * ServletInfo取得
	 */
	public String getServletInfo() {
		return "ApportionServlet";
	}

	/**
	 * doPost()メソッドオーバーライド<br>
	 * text/xml のPOSTを受け、配信制御へ渡した結果のXMLを返す。<br>
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doPost(HttpServletRequest req,
					   HttpServletResponse res) throws ServletException, IOException {

		InputStream		in		= null;
		OutputStream	out		= null;

		try{
			String		ctype	= req.getHeader("content-type");
			// Parameters after the media type are dropped and case is folded, so "Text/XML;
			// charset=UTF-8" becomes "text/xml". A missing header leaves ctype null, which falls
			// to the 415 branch.
			if(null!=ctype){ctype = ctype.split(";")[0].trim().toLowerCase();}

			if("text/xml".equals(ctype)){

				// getContentLength returns -1 when the length is unknown; readBody then reads
				// until end of stream instead of a fixed count.
				int					length	= req.getContentLength();
				in = req.getInputStream();
				byte[]				xml		= readBody(in,length);

				String				result	= AppMain.sendXML(null,null,xml);
				boolean				noError	= checkError(result);

				// Only the status differs here; the reply body is sent in both cases.
				if(noError){
					res.setStatus(HttpServletResponse.SC_OK);
				}else{
					res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}

				// Content-Length is taken from the encoded byte count, not the character count, so
				// multibyte characters are counted correctly.
				xml		= result.getBytes("UTF8");
				res.setContentType("text/xml");
				res.setContentLength(xml.length);
				res.setHeader("connection","close");

				out	= res.getOutputStream();
				out.write(xml);out.flush();
			}else{
				res.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
			}
		}catch(Exception e){
			e.printStackTrace();
			// sendError cannot run once the response is committed, so the error status is only
			// attempted while it is still possible.
			if(!res.isCommitted()){
				try{res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);}catch(IOException ioe){}
			}
		}catch(Error e){
			e.printStackTrace();
		}finally{
			if(null!=out){try{out.close();}catch(IOException e){}}
			if(null!=in){try{in.close();}catch(IOException e){}}
		}
	}

	private static byte[] readBody(InputStream in, int length) throws IOException
	{
		// The initial capacity is capped at 8192, so a large declared length does not preallocate
		// the whole body.
		ByteArrayOutputStream	buf		= new ByteArrayOutputStream((length<0) ? 8192 : Math.min(length, 8192));
		byte[]					chunk	= new byte[8192];
		int						size	= 0;
		int						total	= 0;
		// For example, with length 20000 the reads ask for 8192, 8192 and then 3616 bytes. With a
		// negative length it keeps asking for full chunks until read returns -1. If the stream
		// ends early, fewer bytes are returned.
		while(((length<0)||(total<length))&&(0<=(size=in.read(chunk,0,(length<0) ? chunk.length : Math.min(chunk.length,length-total))))){
			buf.write(chunk,0,size);
			total	+= size;
		}
		return buf.toByteArray();
	}

	/**
	 * エラーチェック
	 * @param xml 結果文字列
	 * @return 正常:true/異常:false<br>
	 */
	private static boolean checkError(String xml)
	{
		boolean	checkResult		= false;
		if(null == xml){
			return checkResult;
		}

		String	commandStart	= new String("<Command>");
		String	commandEnd		= new String("</Command>");
		// Only the first occurrence of each tag is used. "<Command>OK</Command>" yields "OK" and
		// true, "<Command>Error01</Command>" yields false, and "<Command></Command>" yields false.
		int		temp1			= xml.indexOf(commandStart);
		int		temp2			= xml.indexOf(commandEnd);

		if((-1 == temp1) || (-1 == temp2)){
			return checkResult;
		}

		String	comman			= null;
		try {
			comman = xml.substring(temp1 + commandStart.length(), temp2);
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
			return checkResult;
		}

		if(null == comman){
			return checkResult;
		}
		if(!comman.equals("") && comman.toLowerCase().indexOf("error") == -1){
			checkResult = true;
		}

		return checkResult;
	}

}
