package belvinor.apportion;

import java.nio.charset.StandardCharsets;

import belvinor.apportion.communication.XmlDeliverer;

/**
 * The program as the tests share it: one XmlDeliverer per test JVM (the program keeps static
 * instances), asked as HttpConnection and ApportionServlet ask it.
 */
public final class TestProgram {

	private static XmlDeliverer Deliverer;

	private TestProgram() {
	}

	public static synchronized XmlDeliverer get() {
		if (Deliverer == null) {
			Deliverer = new XmlDeliverer();
		}
		return Deliverer;
	}

	/** Posts a packet with the given command and DatabaseManager body; returns the answer. */
	public static String post(String command, String body) {
		String xml = "<Packet><Command>" + command + "</Command><DatabaseManager>" + body
				+ "</DatabaseManager></Packet>";
		return get().sendXML(null, null, xml.getBytes(StandardCharsets.UTF_8));
	}
}
