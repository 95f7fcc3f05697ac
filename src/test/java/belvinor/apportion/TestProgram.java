package belvinor.apportion;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpServer;

import belvinor.apportion.communication.XmlDeliverer;
import firmware.MIMEReceiveServlet;

/**
 * The program as the tests share it: one XmlDeliverer per test JVM (the program keeps static
 * instances), asked as HttpConnection and ApportionServlet ask it.
 */
public final class TestProgram {

	private static XmlDeliverer Deliverer;

	/** The device stand-in's settings file */
	private static final Path DEVICE = Paths.get(System.getenv("APPORTION_DEVICE") != null
			? System.getenv("APPORTION_DEVICE") : "/usr/pub/device.conf");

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

	/** Fails unless the answer is well-formed XML. */
	public static void wellFormed(String answer) {
		try {
			DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new AssertionError(e.getMessage() + "\n" + answer);
		}
	}

	/** Sets keys of the device settings (key, value, key, value, ...); returns the settings as they were. */
	public static byte[] device(String... keyValues) throws IOException {
		byte[] old = Files.readAllBytes(DEVICE);
		String s = new String(old, StandardCharsets.UTF_8);
		for (int i = 0; i < keyValues.length; i += 2) {
			s = s.replaceAll("(?m)^" + keyValues[i] + "=.*$", keyValues[i] + "=" + keyValues[i + 1]);
		}
		Files.write(DEVICE, s.getBytes(StandardCharsets.UTF_8));
		return old;
	}

	/** Puts back the device settings that device(...) returned. */
	public static void device(byte[] settings) throws IOException {
		Files.write(DEVICE, settings);
	}

	/** Serves the firmware XML service stand-in with its shipped data on port 80 of ip, as that controller. */
	public static HttpServer firmware(String ip) throws IOException {
		File dir = Files.createTempDirectory("firmware").toFile();
		Files.copy(Paths.get("stubs/firmware/firmware.xml"), dir.toPath().resolve("firmware.xml"));
		MIMEReceiveServlet firmware = new MIMEReceiveServlet(dir);
		HttpServer server = HttpServer.create(new InetSocketAddress(ip, 80), 0);
		server.createContext("/servlet/MIMEReceiveServlet", x -> {
			try {
				byte[] answer = firmware.answer(x.getRequestBody());
				x.sendResponseHeaders(200, answer.length);
				x.getResponseBody().write(answer);
			} catch (Exception e) {
				throw new IOException(e);
			}
			x.close();
		});
		server.start();
		return server;
	}
}
