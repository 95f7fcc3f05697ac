package belvinor.apportion.database.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import belvinor.apportion.TestProgram;
import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.AlertStatus;
import firmware.MIMEReceiveServlet;

/**
 * The central's version and licence checks of expansion controller 1 (EC1_IP of the device settings),
 * asked through XmlSender from the firmware XML service stand-in on 127.0.0.2.
 */
public class PeerCheckTest {

	@Test
	public void versionPassesAndLicenceStaysRefused() throws Exception {
		XmlDeliverer program = TestProgram.get();
		Path conf = Paths.get("/usr/pub/device.conf");
		Path alarms = Paths.get("/usr/pub/alarm.log");
		byte[] settings = Files.readAllBytes(conf);
		Path dir = Files.createTempDirectory("firmware");
		Files.copy(Paths.get("stubs/firmware/firmware.xml"), dir.resolve("firmware.xml"));
		MIMEReceiveServlet firmware = new MIMEReceiveServlet(dir.toFile());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.2", 80), 0);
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
		try {
			Files.write(conf, new String(settings, "UTF-8").replaceAll("(?m)^EC1_IP=.*$", "EC1_IP=127.0.0.2")
					.getBytes("UTF-8"));
			program.InsApportionManager.InsVersionCheck.checkVersionAll();
			assertEquals("7.31", program.InsApportionManager.InsVersionCheck.getVersion(1));

			long seen = Files.exists(alarms) ? Files.size(alarms) : 0;
			program.InsApportionManager.InsLicenseCheck.checkLicenseAll();
			// the alarms raised for controller 1 are sent again, so 94 shows whether or not it was raised before
			AlertStatus.resendAlertStatus(program.InsMnetManager, 1);
			assertTrue(new String(Files.readAllBytes(alarms), "UTF-8").substring((int) seen)
					.contains("alarm 0094 ae=1 unit=0 occurred"));
		} finally {
			Files.write(conf, settings);
			server.stop(0);
		}
	}
}
