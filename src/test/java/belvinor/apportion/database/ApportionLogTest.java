/*
 * Exercises the log folder over XML. ApportionMaintenance result lists sent by setRequest become
 * AppD or AppMMo files, and files saved directly are read back by getRequest. Account30Mi and
 * AccountM30Mi list saved half-hour files, and ApportionFile answers with file names and hashes.
 * setUp empties the log folder and resumes FileIndex before each test. put and date build files at
 * fixed 2024 stamps, and set waits for maintenance to leave PROCESSING before returning the final
 * status.
 */
package belvinor.apportion.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Comparator;

import org.junit.Before;
import org.junit.Test;

import belvinor.apportion.TestProgram;
import belvinor.apportion.database.data.AbstractData;
import belvinor.apportion.database.data.Acc30MiData;
import belvinor.apportion.database.data.AccDData;
import belvinor.apportion.database.data.AccDataRecord;
import belvinor.apportion.database.data.AccM30MiData;
import belvinor.apportion.database.data.AccMDataRecord;
import belvinor.apportion.database.data.AppDData;
import belvinor.apportion.database.data.AppDataRecord;
import belvinor.apportion.database.data.AppMDataRecord;
import belvinor.apportion.database.data.AppMMoData;
import belvinor.apportion.system.FileManager;
import belvinor.apportion.system.FileReadAccess;
import belvinor.apportion.system.FileTb;

/**
 * The log files over XML on the central controller: day and month results written and read under
 * ApportionMaintenance, the 30-minute accumulation history, the ApportionFile index.
 */
public class ApportionLogTest {

	private static final String LOG = FileTb.FOLDER_APP_LOG;

	@Before
	public void setUp() throws Exception {
		// A read request goes through the program's FileManager, as in hash(), before the folder
		// is touched directly.
		fm().getRequest(new FileReadAccess(LOG, "x"));
		if (new File(LOG).exists()) {
			// Reverse path order deletes children before their folders, since a folder must be
			// empty before it can be deleted.
			Files.walk(Paths.get(LOG)).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		// Runs after the deletion, so FileIndex lookups start from the emptied folder.
		FileIndex.getInstance().resume();
	}

	@Test
	public void resultListsWriteDayAndMonthFiles() {
		// Ic 1.5 must arrive in the ae 1 AppD file for 2024-05-01 as 1500000000, with CARRYOVER
		// read back as status 3.
		assertTrue(set("IcApportionDResultList AeSubNo=\"1\" Year=\"2024\" Month=\"5\" Day=\"1\"", "IcApportionDResultRecord " + ic("1"))
				.contains("NO_PROCESSING"));
		AppDData d = new AppDData();
		assertTrue(d.open(fm(), 1, FileIndex.getInstance().getFileName(1, "AppD", date(5, 1, 0))));
		assertEquals(1500000000L, d.getRecord(1).getIc(1));
		assertEquals(3, d.getRecord(1).getIcStatus(1));

		// The April meter list on ae 0: count 2's value 12.5 must be stored as 12500000000 in
		// record 10.
		assertTrue(set("McpApportionMoResultList AeSubNo=\"0\" Year=\"2024\" Month=\"4\"", "McpApportionMoResultRecord " + mcp())
				.contains("NO_PROCESSING"));
		AppMMoData m = new AppMMoData();
		assertTrue(m.open(fm(), 0, FileIndex.getInstance().getFileName(0, "AppMMo", date(4, 1, 0))));
		assertEquals(12500000000L, m.getRecord(10).getCount(1, 2));
	}

	@Test
	public void resultListsReadTheDaysAndMonthsFile() {
		// The reverse of the previous test: the same values are saved directly, and each list,
		// including the Acquire forms, must answer with the record text the set used.
		AppDData d = new AppDData();
		d.setRecord(1, new AppDataRecord());
		d.getRecord(1).setIc(1, 1500000000L);
		d.getRecord(1).setIcStatus(1, (byte) 3);
		put(d, 1, "AppD", 1, 5, 1, 0);
		AppMMoData m = new AppMMoData();
		m.setRecord(10, new AppMDataRecord());
		m.getRecord(10).setCount(1, 2, 12500000000L);
		m.getRecord(10).setCountStatus(1, 2, (byte) 0);
		put(m, 0, "AppMMo", 1, 4, 1, 0);
		String day = "AeSubNo=\"1\" Year=\"2024\" Month=\"5\" Day=\"1\"";
		assertTrue(get("IcApportionDResultList " + day).contains("<IcApportionDResultRecord " + ic("1")));
		assertTrue(get("AcquireIcApportionDResultList " + day).contains("<AcquireIcApportionDResultRecord " + ic("1")));
		assertTrue(get("AcquireMcpApportionMoResultList AeSubNo=\"0\" Year=\"2024\" Month=\"4\"")
				.contains("<AcquireMcpApportionMoResultRecord " + mcp()));
	}

	@Test
	public void resultListRules() {
		String list = "IcApportionDResultList AeSubNo=\"1\" Year=\"2024\" Month=\"5\" Day=\"1\"";
		// A set without any record ends in status ERROR.
		assertTrue(set(list, null).contains("\"ERROR\""));
		// Address 51 is rejected with code 0201 naming Address[51].
		String a = TestProgram.post("setRequest", "<ApportionMaintenance><" + list + "><IcApportionDResultRecord " + ic("51")
				+ "/></IcApportionDResultList></ApportionMaintenance>");
		assertTrue(a, a.contains("Address[51]\" Code=\"0201"));
		// The Acquire list answers 0001 to a setRequest, while a get on the plain list still
		// answers getResponse.
		a = TestProgram.post("setRequest", "<ApportionMaintenance><Acquire" + list + "/></ApportionMaintenance>");
		assertTrue(a, a.contains("Point=\"AcquireIcApportionDResultList\" Code=\"0001"));
		assertTrue(get(list).contains("<Command>getResponse</Command>"));
		// No Ae1/AppD folder exists afterwards, so none of these requests wrote a day file.
		assertFalse(new File(LOG + "Ae1/AppD").exists());
	}

	@Test
	public void accountHistoryListsEveryHalfHourFile() {
		Acc30MiData a = new Acc30MiData();
		a.setRecord(3, new AccDataRecord());
		a.getRecord(3).setSaveValue(1, 12345);
		a.getRecord(3).setThermoTime(1, 7);
		a.getRecord(3).setFanTime(1, 8);
		put(a, 0, "Acc30Mi", 1, 5, 2, 0);
		AccM30MiData m = new AccM30MiData();
		m.setRecord(10, new AccMDataRecord());
		m.getRecord(10).setMeterValue(1, 1, 12345);
		put(m, 0, "AccM30Mi", 1, 5, 2, 1030);
		// The Acc30Mi stamped 2024-05-02 0:00 is listed as day 1, hour 24, with SaveValue 12345
		// given as 123; the AccM30Mi count 12345 is given as 123.45.
		assertTrue(TestProgram.post("getRequest", "<Account30Mi><Account30MiList Address=\"3\" CoreIndex=\"1\"/></Account30Mi>")
				.contains("<Account30MiRecord Year=\"2024\" Month=\"5\" Day=\"1\" Hour=\"24\" Minute=\"0\" SaveValue=\"123\" ThermoTime=\"7\" FanTime=\"8\" SubHeater=\"0\" />"));
		assertTrue(TestProgram.post("getRequest", "<AccountM30Mi><AccountM30MiList Address=\"10\" CoreIndex=\"1\"/></AccountM30Mi>")
				.contains("<AccountM30MiRecord Year=\"2024\" Month=\"5\" Day=\"2\" Hour=\"10\" Minute=\"30\" Count1=\"123.45\" Count2=\"0\" Count3=\"0\" Count4=\"0\" />"));
	}

	@Test
	public void apportionFileAnswersFromTheIndex() throws Exception {
		put(new Acc30MiData(), 1, "Acc30Mi", 1, 5, 2, 0);
		// File number 1 of ACC30MI on ae 1, with the hash of its bytes on disk; the request leaves
		// FileName and Hash empty and expects both to be filled in.
		String f = "FileName=\"Acc30Mi/A/Acc30Mi_000001\" Hash=\"" + hash("Acc30Mi", 1) + "\"";
		assertTrue(TestProgram.post("getRequest", "<ApportionFile AeSubNo=\"1\" FileType=\"ACC30MI\" Year=\"2024\" Month=\"5\" Day=\"1\" Hour=\"24\""
				+ " Minute=\"0\" FileName=\"\" Hash=\"\"/>").contains(f));
		assertTrue(files("ACC30MI").contains("<ApportionFileRecord " + f));
		// On ae 0 the ACC30MI file type answers 0201.
		String a = TestProgram.post("getRequest", "<ApportionFile><ApportionFileList AeSubNo=\"0\" FileType=\"ACC30MI\"/></ApportionFile>");
		assertTrue(a, a.contains("FileType[ACC30MI]\" Code=\"0201"));
	}

	@Test
	public void apportionFileListSetDropsChangedEntries() throws Exception {
		AccDData d = new AccDData();
		put(d, 1, "AccD", 1, 5, 1, 0);
		// The hash of the first save. The second save rewrites the same name with a new stamp, yet
		// the list still shows this hash.
		String old = hash("AccD", 1);
		assertTrue(files("ACCD").contains(old));
		put(d, 1, "AccD", 1, 5, 2, 0);
		assertTrue(files("ACCD").contains(old));
		String[] hashes = { old, "other" };
		// A set whose record carries the listed hash keeps the entry, while one carrying "other"
		// removes it; a later list then shows the file's current hash.
		for (String h : hashes) {
			assertTrue(TestProgram.post("setRequest", "<ApportionFile><ApportionFileList AeSubNo=\"1\" FileType=\"ACCD\"><ApportionFileRecord"
					+ " FileName=\"AccD/A/AccD_000001\" Hash=\"" + h + "\"/></ApportionFileList></ApportionFile>").contains("<Command>setResponse<"));
			assertEquals(h.equals(old), files("ACCD").contains(old));
		}
		assertTrue(files("ACCD").contains(hash("AccD", 1)));
	}

	/** An IC result record: core 1 Ic 1.5 kWh CARRYOVER, the rest not set. */
	private static String ic(String address) {
		// Each attribute holds five comma-separated slots, core 1 first; only the first slot of Ic
		// and IcStatus is filled.
		return "Address=\"" + address + "\" Ic=\"1.5,,,,\" IcStandby=\",,,,\" IcStatus=\"CARRYOVER,,,,\" Oc=\",,,,\" OcStandby=\",,,,\""
				+ " OcStatus=\",,,,\"";
	}

	/** A meter result record of address 10: core 1 count 2 12.5 NORMAL, the rest not set. */
	private static String mcp() {
		String r = "Address=\"10\"";
		// Builds Count1 to Count4 with their Status attributes, filling only count 2, e.g.
		// Count2="12.5,,,," Count2Status="NORMAL,,,,".
		for (int c = 1; c <= 4; c++) {
			r += " Count" + c + "=\"" + ((c == 2) ? "12.5" : "") + ",,,,\" Count" + c + "Status=\"" + ((c == 2) ? "NORMAL" : "") + ",,,,\"";
		}
		return r;
	}

	private static FileManager fm() {
		return TestProgram.get().InsFileManager;
	}

	private static Calendar date(int month, int day, int hhmm) {
		Calendar c = Calendar.getInstance();
		// clear() drops the current seconds and milliseconds, so equal arguments always give equal
		// Calendars; the month is 1-based, and hhmm 1030 gives 10:30.
		c.clear();
		c.set(2024, month - 1, day, hhmm / 100, hhmm % 100);
		return c;
	}

	private static void put(AbstractData d, int ae, String type, int no, int month, int day, int hhmm) {
		d.setTimeStamp(date(month, day, hhmm));
		// Names follow type/A/type_number, e.g. AccD and 1 give AccD/A/AccD_000001.
		d.save(fm(), ae, String.format("%s/A/%s_%06d", type, type, no));
	}

	private static String hash(String type, int no) throws Exception {
		fm().getRequest(new FileReadAccess(LOG, "x"));
		// Reads the file straight from Ae1 on disk, so the hash only fits files put on ae 1.
		return ByteArrayUtil.getHash(Files.readAllBytes(Paths.get(String.format("%sAe1/%s/A/%s_%06d", LOG, type, type, no))));
	}

	private static String files(String type) {
		return TestProgram.post("getRequest", "<ApportionFile><ApportionFileList AeSubNo=\"1\" FileType=\"" + type + "\"/></ApportionFile>");
	}

	private static String get(String list) {
		return TestProgram.post("getRequest", "<ApportionMaintenance><" + list + "/></ApportionMaintenance>");
	}

	/** Sets the list with the record (none if null), waits for the end; the maintenance status. */
	private static String set(String list, String record) {
		// The closing tag is the list's first word, its element name without attributes.
		String a = TestProgram.post("setRequest", "<ApportionMaintenance><" + list + ">" + ((record == null) ? "" : "<" + record + "/>") + "</"
				+ list.split(" ")[0] + "></ApportionMaintenance>");
		assertTrue(a, a.contains("<Command>setResponse<"));
		String s;
		// Polls while the status contains "PROCESSING" in quotes, which NO_PROCESSING does not
		// match; there is no time limit.
		while ((s = TestProgram.post("getRequest", "<ApportionMaintenance MaintenanceStatus=\"\"/>")).contains("\"PROCESSING\"")) {
			Thread.yield();
		}
		return s;
	}
}
