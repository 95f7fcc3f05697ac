package firmware;

import java.io.File;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.http.HttpService;

/**
 * Start of the bundle of the controller firmware XML service stand-in (see MIMEReceiveServlet): registers
 * the servlet at /servlet/MIMEReceiveServlet with the HttpService, as the firmware serves it beside the
 * apportion bundle. Its data is firmware.xml in the folder the framework was started in.
 */
public class Activator implements BundleActivator {

	private static final String PATH = "/servlet/MIMEReceiveServlet";

	private HttpService Http;

	public void start(BundleContext context) throws Exception {
		Http = (HttpService) context.getService(context.getServiceReference(HttpService.class.getName()));
		Http.registerServlet(PATH, new MIMEReceiveServlet(new File(System.getProperty("user.dir"))), null, null);
	}

	public void stop(BundleContext context) {
		Http.unregister(PATH);
	}
}
