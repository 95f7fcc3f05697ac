/*
 * Sets and reads ApportionSerial on a program whose own serial is 12345-002, and checks the file
 * App_SERIAL under Ae0 through FileManager read and exist requests.
 */
package belvinor.apportion.database.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import belvinor.apportion.TestProgram;
import belvinor.apportion.system.FileExistAccess;
import belvinor.apportion.system.FileReadAccess;
import belvinor.apportion.system.FileTb;

/**
 * ApportionSerial on an expansion controller (serial 12345-002): the central's serial is kept in
 * Ae0/App_SERIAL and answered with this controller's own.
 */
public class ExpansionSerialTest {

	private static final String GET = "<ApportionSerial AeSerialNumber=\"\" AeSubSerialNumber=\"\"/>";

	@Test
	public void serialIsKeptAndAnswered() throws Exception {
		TestProgram.post("setRequest", "<ApportionSerial AeSerialNumber=\"12345-001\"/>");
		FileReadAccess read = new FileReadAccess(FileTb.FOLDER_APP_LOG_AE[0], "App_SERIAL");
		TestProgram.get().InsFileManager.getRequest(read);
		// The file holds a line with 0 followed by the serial, each line ended by a newline.
		assertEquals("0\n12345-001\n", new String(read.getData(), "US-ASCII"));
		assertTrue(TestProgram.post("getRequest", GET).contains("<ApportionSerial AeSerialNumber=\"12345-001\" AeSubSerialNumber=\"12345-002\" />"));

		// An empty serial removes the file, after which a get answers an empty AeSerialNumber
		// beside the controller's own.
		assertTrue(TestProgram.post("setRequest", "<ApportionSerial AeSerialNumber=\"\"/>").contains("<Command>setResponse<"));
		FileExistAccess exist = new FileExistAccess(FileTb.FOLDER_APP_LOG_AE[0], "App_SERIAL");
		TestProgram.get().InsFileManager.getRequest(exist);
		assertEquals(Boolean.FALSE, exist.getExist());
		assertTrue(TestProgram.post("getRequest", GET).contains("AeSerialNumber=\"\" AeSubSerialNumber=\"12345-002\""));
		// maintenance is the central controller's only
		assertTrue(TestProgram.post("getRequest", "<ApportionMaintenance MaintenanceStatus=\"\"/>").contains("Point=\"ApportionMaintenance\" Code=\"0001"));
	}
}
