/*
 * Tests of the core-time settings on the central controller: the season and the week and year
 * core-time masters are set and read back by XML posts, then checked against the files the program
 * writes, read through SettingsJobsTest.file. The last test changes the week master of today's
 * weekday, posts CreateCoreTime and polls AccountSync until its week table shows the new core.
 */
package belvinor.apportion.database.setting;

import static belvinor.apportion.database.setting.SettingsJobsTest.file;
import static belvinor.apportion.database.setting.SettingsJobsTest.has;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;

import org.junit.Test;

import belvinor.apportion.TestProgram;
import belvinor.apportion.system.FileTb;

/**
 * XML jobs 7-9 on the central controller: the core-time season, the core-time masters and the
 * AccountSync rebuild of the week table from them.
 */
public class CoreTimeJobsTest {

	private static final String D = FileTb.FOLDER_APP_DATA;
	/**
	 * One template serves both ways: filled with numbers it sets the season, filled with empty
	 * strings it asks for it.
	 */
	private static final String SEASON = "<AccountMaster WCoreSeasonStartMonth=\"%s\" WCoreSeasonStartDay=\"%s\""
			+ " WCoreSeasonEndMonth=\"%s\" WCoreSeasonEndDay=\"%s\"/>";

	@Test
	public void seasonSetIsReadBackAndSaved() {
		has(TestProgram.post("setRequest", String.format(SEASON, 6, 1, 9, 30)), "<Command>setResponse<");
		// The answer must hold the four attributes with their values, so the trailing "/>" is cut
		// from the expected text.
		has(TestProgram.post("getRequest", String.format(SEASON, "", "", "", "")), String.format(SEASON, 6, 1, 9, 30).replace("/>", ""));
		// The file is a 0 byte followed by start month, start day, end month and end day.
		assertArrayEquals(new byte[] { 0, 6, 1, 9, 30 }, file(D, "Acc_SEASON"));
	}

	@Test
	public void emptySeasonClearsAndRemovesFile() {
		TestProgram.post("setRequest", String.format(SEASON, 6, 1, 9, 30));
		// Setting all four values empty clears the season; the get shows it empty and file returns
		// null because Acc_SEASON is gone.
		has(TestProgram.post("setRequest", String.format(SEASON, "", "", "", "")), "<Command>setResponse<");
		has(TestProgram.post("getRequest", "<AccountMaster WCoreSeasonStartMonth=\"1\"/>"), "WCoreSeasonStartMonth=\"\"");
		assertNull(file(D, "Acc_SEASON"));
	}

	@Test
	public void coreTimeMastersSetAndReadBack() {
		String r = "Index=\"1\" CoreIndex=\"2\" StartHour=\"8\" StartMinute=\"30\" EndHour=\"17\" EndMinute=\"0\"";
		String[] lists = { "WCoreTimeMasterList Season=\"2\" WIndex=\"3\"", "YCoreTimeMasterList YPIndex=\"2\"" };
		for (String l : lists) {
			// The record name is cut from the list name, for example WCoreTimeMasterList gives
			// WCoreTimeMasterRecord.
			String t = l.substring(0, l.indexOf("List"));
			has(TestProgram.post("setRequest", "<AccountMaster><" + l + "><" + t + "Record " + r + "/></" + t + "List></AccountMaster>"),
					"<Command>setResponse<");
			has(TestProgram.post("getRequest", "<AccountMaster><" + l + "/></AccountMaster>"), "<" + t + "Record " + r);
		}
		// WIndex 3 and YPIndex 2 name the files; each holds a 0 byte, then index 1, core 2 and
		// 8:30 to 17:00.
		assertArrayEquals(new byte[] { 0, 1, 2, 8, 30, 17, 0 }, file(D, "Acc_SCTL_3"));
		assertArrayEquals(new byte[] { 0, 1, 2, 8, 30, 17, 0 }, file(D, "Acc_PCTL_2"));
	}

	@Test
	public void coreDateWithInvalidDayIsSkipped() {
		// The record with 30 February is refused with 0201 while the valid one in the same request
		// is still stored.
		String got = TestProgram.post("setRequest", "<AccountMaster><YCoreDateList>"
				+ "<YCoreDateRecord YIndex=\"4\" YPIndex=\"2\" Year=\"2025\" Month=\"2\" Day=\"30\"/>"
				+ "<YCoreDateRecord YIndex=\"5\" YPIndex=\"2\" Year=\"2025\" Month=\"2\" Day=\"28\"/></YCoreDateList></AccountMaster>");
		has(got, "<Command>setErrorResponse<", "Point=\"Day[30]\" Code=\"0201\"");
		got = TestProgram.post("getRequest", "<AccountMaster><YCoreDateList/></AccountMaster>");
		has(got, "<YCoreDateRecord YIndex=\"5\" YPIndex=\"2\" Year=\"2025\" Month=\"2\" Day=\"28\"");
		assertEquals(-1, got.indexOf("YIndex=\"4\""));
	}

	@Test
	public void createCoreTimeRebuildsTheWeekTable() throws Exception {
		int week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		AccountSync sync = TestProgram.get().InsAccountSync;
		// The new core differs from the current one: current 5 gives 5 % 5 + 1 = 1, current 2
		// gives 3.
		int core = ((CoreTimeRecord) sync.getWCoreTimeList(week).elementAt(0)).getCoreIndex() % 5 + 1;
		// The season is cleared first, so the master of season 1 is the one the rebuild uses.
		TestProgram.post("setRequest", String.format(SEASON, "", "", "", ""));
		TestProgram.post("setRequest", "<AccountMaster><WCoreTimeMasterList Season=\"1\" WIndex=\"" + week + "\"><WCoreTimeMasterRecord Index=\"1\""
				+ " CoreIndex=\"" + core + "\" StartHour=\"0\" StartMinute=\"0\" EndHour=\"24\" EndMinute=\"0\"/></WCoreTimeMasterList></AccountMaster>");
		has(TestProgram.post("setRequest", "<AccountSync CreateCoreTime=\"CORETIME\"/>"), "<Command>setResponse<");
		// CreateCoreTime runs asynchronously; this waits at most 100 x 100 ms until today's first
		// record shows the new core.
		for (int i = 0; i < 100 && ((CoreTimeRecord) sync.getWCoreTimeList(week).elementAt(0)).getCoreIndex() != core; i++) {
			Thread.sleep(100);
		}
		assertEquals(core, ((CoreTimeRecord) sync.getWCoreTimeList(week).elementAt(0)).getCoreIndex());
	}
}
