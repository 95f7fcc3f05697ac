/*
 * Starts an embedded Felix framework and installs the servlet API bundle, the Jetty HTTP bundle
 * and the built bundle from target. It then posts a getRequest packet to the servlet, once with
 * each of two content types. Each reply must have status 200 and contain a getResponse command.
 */
package belvinor.apportion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * The built bundle started by an OSGi framework with the Felix HTTP bundles, as felix.sh starts it.
 */
public class FelixIT {

	@Test
	public void bundleServesApportionServlet() throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		// The cache is cleaned on the framework's first init, so bundles left from an earlier run
		// are not reused.
		config.put(Constants.FRAMEWORK_STORAGE, "target/felix/it-cache");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// These properties are read by the HTTP bundle, and the URL below must use the same host
		// and port.
		config.put("org.osgi.service.http.port", "8080");
		config.put("org.apache.felix.http.host", "127.0.0.1");
		Framework felix = new FrameworkFactory().newFramework(config);
		felix.start();
		try {
			// Installed and started in this order, so each bundle's imports can be resolved when
			// it starts.
			for (String jar : new String[] { "felix/bundle/org.apache.felix.http.servlet-api-1.2.0.jar",
					"felix/bundle/org.apache.felix.http.jetty-4.1.14.jar", "apportion-1.0.0.jar" }) {
				felix.getBundleContext().installBundle(new File("target", jar).toURI().toString()).start();
			}
			// Both content types, one without a charset and one with it, must be accepted.
			for (String type : new String[] { "text/xml", "text/xml; charset=UTF-8" }) {
				HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:8080/servlet/ApportionServlet")
						.openConnection();
				post.setDoOutput(true);
				post.setRequestProperty("content-type", type);
				post.getOutputStream().write(("<Packet><Command>getRequest</Command><DatabaseManager>"
						+ "<Apportion MeterConnection=\"*\"/></DatabaseManager></Packet>").getBytes("UTF-8"));
				assertEquals(type, 200, post.getResponseCode());
				// The \A delimiter makes next() return the whole response body as a single token.
				assertTrue(type, new Scanner(post.getInputStream(), "UTF-8").useDelimiter("\\A").next()
						.contains("<Command>getResponse</Command>"));
			}
		} finally {
			// Runs in finally, so the framework and its port are released even after a failed
			// assertion; waits up to 10 seconds.
			felix.stop();
			felix.waitForStop(10000);
		}
	}
}
