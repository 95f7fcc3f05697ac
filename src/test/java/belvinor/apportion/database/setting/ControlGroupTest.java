package belvinor.apportion.database.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import belvinor.apportion.TestProgram;
import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.system.FileRemoveAccess;
import belvinor.apportion.system.FileTb;

/**
 * Expansion controller 1's control groups, areas and meters, asked through XmlSender from the
 * firmware XML service stand-in (its shipped data), saved and read back as at the next start.
 */
public class ControlGroupTest {

	@Test
	public void refreshFillsAndSavesTheTables() throws Exception {
		XmlDeliverer program = TestProgram.get();
		program.InsFileManager.getRequest(new FileRemoveAccess(FileTb.FOLDER_APP_LOG_AE[1],
				new String[] { "App_MGL", "App_AGL", "App_MCP" }));
		HttpServer ec1 = TestProgram.firmware("127.0.0.2");
		byte[] settings = TestProgram.device("EC1_IP", "127.0.0.2");
		try {
			program.InsControlGroup.refresh();
		} finally {
			TestProgram.device(settings);
			ec1.stop(0);
		}
		ControlGroup restarted = new ControlGroup(program);
		restarted.resume();
		for (ControlGroup g : new ControlGroup[] { program.InsControlGroup, restarted }) {
			assertEquals(Integer.valueOf(2), g.InsMnetGroupList.getGroup(1, 2));
			assertEquals(Integer.valueOf(1), g.InsAreaGroupList.getArea(1, 2));
			// the controller's own input (address 0) and the meter unit at 10
			assertArrayEquals(new int[] { 0, 10 }, g.InsAppMcpData[1].getAddress());
			assertEquals("Building", g.InsAppMcpData[1].getName(0, 1));
			assertEquals(MeasureRecord.UNIT_KWH, g.InsAppMcpData[1].getUnit(10, 1));
			assertEquals("Electricity", g.InsAppMcpData[1].getName(10, 1));
		}
	}
}
