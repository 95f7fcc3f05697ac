package belvinor.apportion.database.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import belvinor.apportion.TestProgram;
import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.AlertStatus;

/**
 * The central's version and licence checks of expansion controller 1 (EC1_IP of the device settings),
 * asked through XmlSender from the firmware XML service stand-in on 127.0.0.2.
 */
public class PeerCheckTest {

	@Test
	public void versionPassesAndLicenceStaysRefused() throws Exception {
		XmlDeliverer program = TestProgram.get();
		Path alarms = Paths.get("/usr/pub/alarm.log");
		HttpServer server = TestProgram.firmware("127.0.0.2");
		byte[] settings = TestProgram.device("EC1_IP", "127.0.0.2");
		try {
			program.InsApportionManager.InsVersionCheck.checkVersionAll();
			assertEquals("7.31", program.InsApportionManager.InsVersionCheck.getVersion(1));

			long seen = Files.exists(alarms) ? Files.size(alarms) : 0;
			program.InsApportionManager.InsLicenseCheck.checkLicenseAll();
			// the alarms raised for controller 1 are sent again, so 94 shows whether or not it was raised before
			AlertStatus.resendAlertStatus(program.InsMnetManager, 1);
			assertTrue(new String(Files.readAllBytes(alarms), "UTF-8").substring((int) seen)
					.contains("alarm 0094 ae=1 unit=0 occurred"));
		} finally {
			TestProgram.device(settings);
			server.stop(0);
		}
	}
}
