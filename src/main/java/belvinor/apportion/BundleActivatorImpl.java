/*
 * OSGi entry point that creates one XmlDeliverer, looks up the HTTP service and registers an
 * ApportionServlet wrapping that deliverer at /servlet/ApportionServlet with a ServletContextImpl.
 * stop unregisters the same path before stopping the deliverer, so the servlet is removed before
 * the object it calls is shut down.
 */
package belvinor.apportion;

import belvinor.apportion.communication.XmlDeliverer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;

/**
 * エントリポイント<br>
 */
public class BundleActivatorImpl implements BundleActivator
{
	// -------------------------------------------------------------------------
	// private
	// -------------------------------------------------------------------------
	private static final String			SERVICE_REFERENCE_KEY_HTTP	= "org.osgi.service.http.HttpService";
	private static final String			PATH_APPORTION_SERVLET		= "/servlet/ApportionServlet";

	private HttpService					httpService = null;
	private XmlDeliverer				AppMain = null;

	// -------------------------------------------------------------------------
	// public
	// -------------------------------------------------------------------------
	/**
	 * コンストラクター
	 */
	public BundleActivatorImpl() {
	}
	/**
	 * OSGiフレームワークから起動されるエントリポイント<br>
	 * 配信制御クラスの起動など各種初期化処理を行う<br>
	 * @param bundleContext
	 * @throws Exception
	 */
	public void start(BundleContext bundleContext) throws Exception {
		System.out.println("apportion bundle start.");

		/* AppMain起動 */
		AppMain = new XmlDeliverer();

		// HttpServiceがあるかどうか
		ServiceReference		reference 	= bundleContext.getServiceReference(SERVICE_REFERENCE_KEY_HTTP);
		httpService = (HttpService) bundleContext.getService(reference);
		// Without an HTTP service the exception makes start fail, so the framework does not mark
		// the bundle active.
		if(null == httpService){
			throw new Exception("BundleActivatorImpl.start: HttpService not exist");// 例外
		}

		// Servlet生成
		ApportionServlet		appServlet = new ApportionServlet(AppMain);

		try {
			// Context
			HttpContext			context = null;
			context = new ServletContextImpl();
			// registerServlet can throw ServletException or NamespaceException, for example when
			// the path is already taken. Either is rethrown as a plain Exception carrying only its
			// text.
			httpService.registerServlet(PATH_APPORTION_SERVLET, appServlet, null, context);

		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.toString());
		}
	}

	/**
	 * bundle停止処理メソッド
	 * @param bundleContext
	 * @throws Exception
	 */
	public void stop(BundleContext bundleContext) throws Exception{

		// httpService is still null when start failed before the lookup, so there is nothing to
		// unregister.
		if(null != httpService){
			try{
				httpService.unregister(PATH_APPORTION_SERVLET);
			}catch(IllegalArgumentException e){
				e.printStackTrace();
				throw new Exception(e.toString());
			}
		}

		AppMain.stop();
		System.out.println("apportion bundle stop.");
	}

}
