/*
 * HttpContext supplied with the servlet registration. It admits every request, resolves resources
 * relative to this class, and returns null for MIME types so the HTTP service chooses them.
 */
package belvinor.apportion;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

/**
 * ServletContextImpl
 *
 */
public class ServletContextImpl implements HttpContext {

	/**
	 * コンストラクター
	 */
	public ServletContextImpl(){

	}
	
	/*
	 (non-Javadoc)
	 * @see org.osgi.service.http.HttpContext#handleSecurity(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public boolean handleSecurity(HttpServletRequest req, HttpServletResponse res)
		throws IOException
	{
		// 常に許可する。
		return true;
	}
	
	/*
	 (non-Javadoc)
	 * @see org.osgi.service.http.HttpContext#getResource(java.lang.String)
	 */
	public URL getResource(String name)
	{
		// A relative name resolves inside the belvinor/apportion package; a leading "/" resolves
		// from the classpath root.
		return getClass().getResource(name);
	}
	/*
	 (non-Javadoc)
	 * @see org.osgi.service.http.HttpContext#getMimeType(java.lang.String)
	 */
	public String getMimeType(String Url)
	{
		return null;
	}

}
