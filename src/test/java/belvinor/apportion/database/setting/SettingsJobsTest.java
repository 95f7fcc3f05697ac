/*
 * Tests of the settings jobs, posted as XML set and get requests through TestProgram. Each set is
 * read back by a get and, where a file is written, checked by its bytes or its length through
 * file(), which reads through the program's FileManager. has() and file() are also used by the
 * other tests in this package. Bad values must give the error Point and Code and leave the stored
 * settings unchanged.
 */
package belvinor.apportion.database.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import belvinor.apportion.TestProgram;
import belvinor.apportion.system.FileReadAccess;
import belvinor.apportion.system.FileTb;

/**
 * XML jobs 1-6 (Apportion, EneBlock, Unit settings) and 10 (AE50SystemData), posted as the servlet
 * posts them. A set is read back by get and from the file the program writes.
 */
public class SettingsJobsTest {

	private static final String D = FileTb.FOLDER_APP_DATA;

	/** The answer holds the parts in this order. */
	public static void has(String answer, String... parts) {
		int at = 0;
		for (String p : parts) {
			at = answer.indexOf(p, at);
			assertTrue(answer, at >= 0);
		}
	}

	/** The file as the program reads it, once its queued writes are done. */
	public static byte[] file(String dir, String name) {
		FileReadAccess r = new FileReadAccess(dir, name);
		TestProgram.get().InsFileManager.getRequest(r);
		return r.getData();
	}

	@Test
	public void apportionSetIsReadBackAndSaved() {
		String v = "MeterConnection=\"NOT_USE\" ACtrlPowerType=\"SEPARATE\" OcMode=\"FAN_ON\" AocMode=\"THERMO_ON\""
				+ " OcStandbyMode=\"OFF\" IcMode=\"OFF\" IcStandbyMode=\"OFF\" WarnMeterCount=\"OFF\" WarnMeterCountDayNum=\"5\"";
		has(TestProgram.post("setRequest", "<Apportion " + v + "/>"), "<Command>setResponse<");
		// Each quoted value is emptied, so the get asks for exactly the attributes that were set.
		has(TestProgram.post("getRequest", "<Apportion " + v.replaceAll("\"[^\"]*\"", "\"\"") + "/>"), "<Command>getResponse<", v);
		assertArrayEquals(new byte[] { 1, 0, 1, 2, 1, 0, 0, 0, 0, 5 }, file(D, "App_SET"));
	}

	@Test
	public void badValueAnswers0201AndChangesNothing() {
		// One bad value refuses the whole request: the valid OcMode=SAVE_VALUE beside it is not
		// stored, so OcMode stays FAN_ON and byte 3 of App_SET stays 2.
		TestProgram.post("setRequest", "<Apportion OcMode=\"FAN_ON\"/>");
		has(TestProgram.post("setRequest", "<Apportion OcMode=\"SAVE_VALUE\" WarnMeterCountDayNum=\"8\"/>"),
				"<Command>setErrorResponse<", "Point=\"WarnMeterCountDayNum[8]\" Code=\"0201\"");
		has(TestProgram.post("getRequest", "<Apportion OcMode=\"\"/>"), "OcMode=\"FAN_ON\"");
		assertEquals(2, file(D, "App_SET")[3]);
	}

	@Test
	public void unitCoefficientListsPerAe() {
		// Each row is the unit prefix, the record's attributes and the expected file length: a
		// version byte plus one record, so 1 + 13 = 14 for Ic and 1 + 5 = 6 for Oc and Pu.
		String[][] lists = { { "Ic", "Address=\"1\" Cool=\"1.5\" Fan=\"0.25\" Standby=\"0.005\"", "14" },
				{ "Oc", "Address=\"51\" Standby=\"0.07\"", "6" }, { "Pu", "Address=\"52\" Standby=\"0.5\"", "6" } };
		for (String[] l : lists) {
			String t = l[0] + "ApportionData";
			has(TestProgram.post("setRequest", "<Apportion><" + t + "List AeSubNo=\"2\"><" + t + "Record " + l[1] + "/></" + t
					+ "List></Apportion>"), "<Command>setResponse<");
			has(TestProgram.post("getRequest", "<Apportion><" + t + "List AeSubNo=\"2\"/></Apportion>"), "<" + t + "Record " + l[1]);
			assertEquals(Integer.parseInt(l[2]), file(FileTb.FOLDER_APP_DATA_AE[2], "App_" + l[0].toUpperCase()).length);
		}
	}

	@Test
	public void invalidRecordIsSkippedWith0201() {
		// Standby 1.001 is refused with 0201 and only address 2 is skipped; address 1 of the same
		// list is kept.
		has(TestProgram.post("setRequest", "<Apportion><IcApportionDataList AeSubNo=\"1\">"
				+ "<IcApportionDataRecord Address=\"1\" Cool=\"1\" Fan=\"1\" Standby=\"1\"/>"
				+ "<IcApportionDataRecord Address=\"2\" Cool=\"1\" Fan=\"1\" Standby=\"1.001\"/></IcApportionDataList></Apportion>"),
				"<Command>setErrorResponse<", "Point=\"Standby[1.001]\" Code=\"0201\"");
		String got = TestProgram.post("getRequest", "<Apportion><IcApportionDataList AeSubNo=\"1\"/></Apportion>");
		has(got, "Address=\"1\"");
		assertTrue(got, !got.contains("Address=\"2\""));
	}

	@Test
	public void missingAeSubNoAnswers0102() {
		has(TestProgram.post("getRequest", "<Apportion><PuApportionDataList/></Apportion>"), "<Command>getErrorResponse<",
				"Point=\"AeSubNo\" Code=\"0102\"");
	}

	@Test
	public void refSystemListFilteredByOcAddress() {
		// Both records are stored but the get is filtered by OcAddress 51. App_OC_IC's 9 bytes are
		// a version byte plus two blocks of OC address, count and one address-model pair (1 + 4 +
		// 4).
		has(TestProgram.post("setRequest", "<Apportion><ApportionRefSystemList AeSubNo=\"0\">"
				+ "<ApportionRefSystemRecord OcAddress=\"51\" Address=\"1\" Model=\"IC\"/>"
				+ "<ApportionRefSystemRecord OcAddress=\"3\" Address=\"4\" Model=\"AIC\"/></ApportionRefSystemList></Apportion>"),
				"<Command>setResponse<");
		String got = TestProgram.post("getRequest", "<Apportion><ApportionRefSystemList AeSubNo=\"0\" OcAddress=\"51\"/></Apportion>");
		has(got, "<ApportionRefSystemRecord OcAddress=\"51\" Address=\"1\" Model=\"IC\"");
		assertTrue(got, !got.contains("AIC"));
		assertEquals(9, file(FileTb.FOLDER_APP_DATA_AE[0], "App_OC_IC").length);
	}

	@Test
	public void meterConnectionLists() {
		// Rows are the prefix, a unit address and the file length: a version byte plus 3-byte
		// slots, 50 per Ae for Ic and Pu (1 + 200 x 3 = 601) and 100 per Ae for Oc (1 + 400 x 3 =
		// 1201).
		String[][] lists = { { "Ic", "5", "601" }, { "Oc", "60", "1201" }, { "Pu", "51", "601" } };
		for (String[] l : lists) {
			String t = "Meter" + l[0] + "Connection";
			String r = "UnitAeSubNo=\"2\" UnitAddress=\"" + l[1] + "\" MeterAeSubNo=\"0\" MeterAddress=\"10\" MeterNo=\"2\"";
			has(TestProgram.post("setRequest", "<Apportion><" + t + "List><" + t + "Record " + r + "/></" + t + "List></Apportion>"),
					"<Command>setResponse<");
			has(TestProgram.post("getRequest", "<Apportion><" + t + "List/></Apportion>"), "<" + t + "Record " + r);
			assertEquals(Integer.parseInt(l[2]), file(D, "App_MC_" + l[0].toUpperCase()).length);
		}
	}

	@Test
	public void eneBlockNamesAndAreas() {
		// The escaped ampersand must come back escaped in the get.
		TestProgram.post("setRequest", "<EneBlock><EneBlockList><EneBlockRecord EneBlock=\"200\" EneBlockName=\"B200\"/>"
				+ "<EneBlockRecord EneBlock=\"199\" EneBlockName=\"Shop &amp; Cafe\"/></EneBlockList></EneBlock>");
		has(TestProgram.post("getRequest", "<EneBlock><EneBlockList/></EneBlock>"), "<EneBlockRecord EneBlock=\"200\" EneBlockName=\"B200\"",
				"<EneBlockRecord EneBlock=\"199\" EneBlockName=\"Shop &amp; Cafe\"");
		TestProgram.post("setRequest", "<EneBlock><EneBlockAreaList><EneBlockAreaRecord EneBlock=\"1\" AeSubNo=\"0\" Type=\"AREA\" Number=\"3\"/>"
				+ "<EneBlockAreaRecord EneBlock=\"2\" AeSubNo=\"1\" Type=\"ADDRESS\" Number=\"7\"/></EneBlockAreaList></EneBlock>");
		// The get is filtered by EneBlock, so the AREA record of block 1 must be absent.
		String got = TestProgram.post("getRequest", "<EneBlock><EneBlockAreaList EneBlock=\"2\"/></EneBlock>");
		has(got, "<Command>getResponse<", "<EneBlockAreaRecord EneBlock=\"2\" AeSubNo=\"1\" Type=\"ADDRESS\" Number=\"7\"");
		assertTrue(got, !got.contains("AREA\""));
		assertTrue(file(D, "App_ENE_BLK") != null && file(D, "App_ENE_BLK_AREA") != null);
	}

	@Test
	public void modelNamesSetAndEmptySetRemovesFile() {
		String list = "<Unit><ModelNameList AeSubNo=\"1\">";
		TestProgram.post("setRequest", list + "<ModelNameRecord Address=\"3\" ModelName=\"PLFY-P56\"/></ModelNameList></Unit>");
		has(TestProgram.post("getRequest", list + "</ModelNameList></Unit>"), "<ModelNameRecord Address=\"3\" ModelName=\"PLFY-P56\"");
		assertTrue(file(FileTb.FOLDER_APP_DATA_AE[1], "App_MNL") != null);
		// An empty list clears the model names and removes the App_MNL file, so file returns null.
		has(TestProgram.post("setRequest", list + "</ModelNameList></Unit>"), "<Command>setResponse<");
		assertTrue(!TestProgram.post("getRequest", list + "</ModelNameList></Unit>").contains("ModelNameRecord"));
		assertNull(file(FileTb.FOLDER_APP_DATA_AE[1], "App_MNL"));
	}

	@Test
	public void ae50ConnectionIpFromDeviceSettings() throws Exception {
		// The ConnectionIP for AeSubNo 3 comes from the EC3_IP device setting; the old settings
		// are put back in finally.
		byte[] settings = TestProgram.device("EC3_IP", "127.0.0.4");
		try {
			has(TestProgram.post("getRequest", "<AE50SystemData AeSubNo=\"3\" ConnectionIP=\"\"/>"), "<Command>getResponse<",
					"ConnectionIP=\"127.0.0.4\"");
		} finally {
			TestProgram.device(settings);
		}
	}
}
