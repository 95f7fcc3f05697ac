package belvinor.apportion.database.maintenance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Scanner;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import belvinor.apportion.TestProgram;
import belvinor.apportion.database.FileIndex;
import belvinor.apportion.database.FileTypeTable;
import belvinor.apportion.database.data.AbstractData;
import belvinor.apportion.database.data.Acc30MiLastData;
import belvinor.apportion.database.data.AccDData;
import belvinor.apportion.database.data.AccDataRecord;
import belvinor.apportion.database.data.AccLastDataRecord;
import belvinor.apportion.database.data.AccMDData;
import belvinor.apportion.database.data.AccMDataRecord;
import belvinor.apportion.database.data.AccMLastDataRecord;
import belvinor.apportion.system.FileManager;
import belvinor.apportion.system.FileReadAccess;
import belvinor.apportion.system.FileTb;

/**
 * ApportionMaintenance on the central controller: progress, the Acc30Mi_Last resets, RESTORE_DATA with
 * expansion controller 1 answered by a responder on 127.0.0.2:80, REMEDIAL_APPORTION.
 */
public class ApportionMaintenanceTest {

	/**
	 * Root of every log path in these tests; setUp deletes it wholesale.
	 */
	private static final String LOG = FileTb.FOLDER_APP_LOG;

	@Before
	public void setUp() throws Exception {
		// USE is the setting every test assumes; withoutMeterConnectionEveryMeterOfTheAeGoes
		// switches to NOT_USE for a while.
		TestProgram.post("setRequest", "<Apportion MeterConnection=\"USE\"/>");
		// A read through the FileManager returns only after the writes already queued are done, so
		// no write left by the previous test can land after the delete.
		fm().getRequest(new FileReadAccess(LOG, "x"));
		delete(LOG);
		// The index is resumed after the folder is emptied, so later lookups start from the
		// emptied log.
		FileIndex.getInstance().resume();
	}

	@Test
	public void progressShowsTheRunningJobAndRefusesAnother() {
		// While this test holds the maintenance slot, a posted job is refused with
		// setErrorResponse but no ERROR element, and the status shows PROCESSING with both counts
		// 0.
		ApportionMaintenance m = TestProgram.get().InsApportionMaintenance;
		assertTrue(m.startMaintenance());
		try {
			String a = TestProgram.post("setRequest", "<ApportionMaintenance Maintenance=\"RESET_IC_LAST_DATA\" AeSubNo=\"1\"/>");
			assertTrue(a, a.contains("setErrorResponse") && !a.contains("<ERROR"));
			assertTrue(status().contains("MaintenanceStatus=\"PROCESSING\" ProgressCount=\"0\" MaxProgressCount=\"0\""));
		} finally {
			// Released in finally, so a failed assertion cannot leave the slot taken for the next
			// test; with false the status afterwards reads ERROR.
			m.endMaintenance(false);
		}
		assertTrue(status().contains("\"ERROR\""));
	}

	@Test
	public void resetLastDataClearsTheAesIcsOrOneMeter() {
		// seedLast leaves ICs {1,1} and {2,1} and meters {0,10} and {1,5}.
		seedLast();
		// AeSubNo 1 removes IC {1,1}, and Address 10 on AeSubNo 0 removes meter {0,10}, so one IC
		// and one meter remain; each job reports a ProgressCount of 1.
		assertEquals("1", run("Maintenance=\"RESET_IC_LAST_DATA\" AeSubNo=\"1\""));
		assertEquals("1", run("Maintenance=\"RESET_MCP_LAST_DATA\" AeSubNo=\"0\" Address=\"10\""));
		Acc30MiLastData d = last();
		assertArrayEquals(new int[][] { { 2, 1 } }, d.getIcAddress());
		assertArrayEquals(new int[][] { { 1, 5 } }, d.getMcAddress());
	}

	@Test
	public void resetCarryOverClearsOneCore() {
		seedLast();
		// Core 2 of IC 1/1 gets -1 in all four values (sum -4) while core 1 keeps its 100; meter
		// 1/5 on Ae 1 loses core 2 and gets a new time stamp, and meter 0/10 on Ae 0 keeps its 7.
		assertEquals("1", run("Maintenance=\"RESET_CARRY_OVER\" AeSubNo=\"1\" CoreIndex=\"2\""));
		Acc30MiLastData d = last();
		AccLastDataRecord ic = d.getIcRecord(1, 1);
		assertEquals(-4, ic.getSaveValue(2) + ic.getThermoTime(2) + ic.getFanTimeIc(2) + ic.getFanTimeOc(2));
		assertEquals(100, ic.getSaveValue(1));
		assertEquals(-1, d.getMcRecord(1, 5).getMeterValue(2, 4));
		assertTrue(d.getMcRecord(1, 5).getTimeStamp(2, 4).get(Calendar.YEAR) > 2024);
		assertEquals(7, d.getMcRecord(0, 10).getMeterValue(2, 4));
	}

	@Test
	public void withoutMeterConnectionEveryMeterOfTheAeGoes() {
		seedLast();
		// With NOT_USE the Address is not used to pick a meter: Address 0 on Ae 1 and the
		// carry-over reset on Ae 0 together leave no meter at all.
		TestProgram.post("setRequest", "<Apportion MeterConnection=\"NOT_USE\"/>");
		assertEquals("1", run("Maintenance=\"RESET_MCP_LAST_DATA\" AeSubNo=\"1\" Address=\"0\""));
		assertEquals("1", run("Maintenance=\"RESET_CARRY_OVER\" AeSubNo=\"0\" CoreIndex=\"1\""));
		assertEquals(0, last().getMcAddress().length);
		// Reached only when the assertions pass; setUp sets USE again in any case.
		TestProgram.post("setRequest", "<Apportion MeterConnection=\"USE\"/>");
	}

	@Test
	public void badParametersStartNothing() {
		// Each pair is the job's attributes and the Point and Code the error must name: no ICs on
		// Ae 0, no Address, core 6 outside 1-5, an unknown job, a start 62 days back and an end of
		// today.
		String[][] bad = { { "Maintenance=\"RESET_IC_LAST_DATA\" AeSubNo=\"0\"", "AeSubNo[0]\" Code=\"0201" },
				{ "Maintenance=\"RESET_MCP_LAST_DATA\" AeSubNo=\"0\"", "Address\" Code=\"0102" },
				{ "Maintenance=\"RESET_CARRY_OVER\" AeSubNo=\"0\" CoreIndex=\"6\"", "CoreIndex[6]\" Code=\"0201" },
				{ "Maintenance=\"RESTORE\" AeSubNo=\"0\"", "Maintenance[RESTORE]\" Code=\"0201" },
				{ "Maintenance=\"REMEDIAL_APPORTION\" " + dates(-62, -1), "(StartYear, StartMonth, StartDay)" },
				{ "Maintenance=\"REMEDIAL_APPORTION\" " + dates(-1, 0), "(EndYear, EndMonth, EndDay)" } };
		String before = status();
		for (String[] b : bad) {
			String a = TestProgram.post("setRequest", "<ApportionMaintenance " + b[0] + "/>");
			assertTrue(a, a.contains("setErrorResponse") && a.contains(b[1]));
		}
		// An unchanged status shows that none of the refused jobs was started.
		assertEquals(before, status());
	}

	@Test
	public void restoreDataBothWays() throws Exception {
		// This temporary folder plays expansion controller 1's file system; the program is pointed
		// to it by EC1_ROOT.
		final String root = Files.createTempDirectory("ec1").toString();
		// Vector, since the server's handler threads add to it while the test reads it.
		final Vector<String> sets = new Vector<String>();
		HttpServer ec1 = HttpServer.create(new InetSocketAddress("127.0.0.2", 80), 0);
		ec1.createContext("/servlet/ApportionServlet", x -> {
			// The \A delimiter makes next() return the whole request body.
			String q = new Scanner(x.getRequestBody(), "UTF-8").useDelimiter("\\A").next(), r = "";
			Matcher m = Pattern.compile("AeSubNo=\"(\\d)\" FileType=\"(\\w+)\"").matcher(q);
			if (q.contains("setRequest")) {
				sets.add(q);
			} else if (m.find()) {
				String t = FileTypeTable.getType(m.group(2));
				String[] fs = new File(root + FileTb.FOLDER_APP_LOG_AE[Integer.parseInt(m.group(1))] + t + "/A").list();
				for (int i = 0; fs != null && i < fs.length; i++) {
					r += "<ApportionFileRecord FileName=\"" + t + "/A/" + fs[i] + "\" Hash=\"h\"/>";
				}
				r = "<ApportionFile><ApportionFileList>" + r + "</ApportionFileList></ApportionFile>";
			} else {
				// Any other getRequest is answered with this serial record.
				r = "<ApportionSerial AeSerialNumber=\"\" AeSubSerialNumber=\"12345-002\"/>";
			}
			byte[] b = ("<Packet><Command>getResponse</Command><DatabaseManager>" + r + "</DatabaseManager></Packet>").getBytes("UTF-8");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		ec1.start();
		// device returns the settings it replaces; they are put back in finally.
		byte[] old = TestProgram.device("EC1_IP", "127.0.0.2", "EC1_ROOT", root);
		try {
			// expansion controller 1 keeps an AccMD in its bank 0 (Ae0) and an AccD in bank 1 (Ae1)
			put(accMD(), 0, "AccMD", 1, 1);
			put(accD(), 1, "AccD", 1, 1);
			// Waits for the queued saves, so the files exist before they are moved.
			fm().getRequest(new FileReadAccess(LOG, "x"));
			for (String f : new String[] { "Ae0/AccMD/A/AccMD_000001", "Ae1/AccD/A/AccD_000001" }) {
				new File(root + LOG + f).getParentFile().mkdirs();
				Files.move(Paths.get(LOG + f), Paths.get(root + LOG + f));
			}
			// here a stale AccD of controller 1, to be replaced by its
			put(accD(), 1, "AccD", 2, 2);
			// Pulling from controller 1 copies its two files (ProgressCount 2) and drops the local
			// AccD_000002, which controller 1 does not have.
			assertEquals("2", run("Maintenance=\"RESTORE_DATA\" AeSubNo=\"0\""));
			assertTrue(new File(LOG + "Ae0/AccMD/A/AccMD_000001").exists() && new File(LOG + "Ae1/AccD/A/AccD_000001").exists());
			assertFalse(new File(LOG + "Ae1/AccD/A/AccD_000002").exists());
			FileReadAccess serial = new FileReadAccess(LOG + "Ae1/", "App_SERIAL");
			fm().getRequest(serial);
			// The serial answered by the responder is stored in Ae1's App_SERIAL, and the first
			// setRequest sent to controller 1 carries serial 12345-001.
			assertEquals("0\n12345-002\n", new String(serial.getData(), "UTF-8"));
			assertTrue(sets.get(0).contains("<ApportionSerial AeSerialNumber=\"12345-001\""));

			// the other way: controller 1 gets this controller's files in place of its own
			Files.write(Paths.get(root + LOG + "Ae1/AccD/A/AccD_000009"), new byte[1]);
			put(accD(), 1, "AccD", 3, 3);
			// Pushing sends the three local files AccMD_000001, AccD_000001 and the new
			// AccD_000003, giving a ProgressCount of 3.
			assertEquals("3", run("Maintenance=\"RESTORE_DATA\" AeSubNo=\"1\""));
			assertFalse(new File(root + LOG + "Ae1/AccD/A/AccD_000009").exists());
			assertTrue(new File(root + LOG + "Ae1/AccD/A/AccD_000003").exists() && new File(root + LOG + "Ae0/AccMD/A/AccMD_000001").exists());
			assertEquals(2, sets.size());
		} finally {
			TestProgram.device(old);
			ec1.stop(0);
			delete(root);
		}
	}

	@Test
	public void remedialStopsAtTheLicenceAndRecalculatesBehindIt() throws Exception {
		// This job ends in ERROR, so run returns the status and not a count.
		assertEquals("ERROR", run("Maintenance=\"REMEDIAL_APPORTION\" " + dates(-1, -1)));
		// behind the licence gate: the recalculation of 2 and 3 May from the AccD of 1-3 May
		for (int day = 1; day <= 3; day++) {
			put(accD(), 1, "AccD", day, day);
		}
		// remedialCalc is private; reflection reaches the recalculation that the posted job did
		// not get to.
		Method calc = ApportionRemedial.class.getDeclaredMethod("remedialCalc", Calendar.class, Calendar.class, int[].class,
				FileIndex.class);
		calc.setAccessible(true);
		FileIndex fi = FileIndex.getInstance();
		assertEquals(true, calc.invoke(new ApportionRemedial(TestProgram.get().InsApportionMaintenance), may(2), may(3),
				new int[] { 1 }, fi));
		// Only the days in the range get an AppD: 2 and 3 May but not 1 May, although AccD exists
		// for all three days.
		assertNull(fi.getFileName(1, "AppD", may(1)));
		assertNotNull(fi.getFileName(1, "AppD", may(2)));
		assertNotNull(fi.getFileName(1, "AppD", may(3)));
		assertFalse(new File(LOG + "AccD_Last").exists());
	}

	private static void delete(String dir) throws Exception {
		if (new File(dir).exists()) {
			// Reverse order visits the files before their folders, so each folder is already empty
			// when it is deleted.
			Files.walk(Paths.get(dir)).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	private static FileManager fm() {
		return TestProgram.get().InsFileManager;
	}

	private static String status() {
		return TestProgram.post("getRequest", "<ApportionMaintenance MaintenanceStatus=\"\" ProgressCount=\"\" MaxProgressCount=\"\"/>");
	}

	/** Posts the maintenance, waits for its end; the progress count when done, else the status. */
	private static String run(String attrs) {
		String a = TestProgram.post("setRequest", "<ApportionMaintenance " + attrs + "/>");
		assertTrue(a, a.contains("<Command>setResponse<"));
		String s;
		while ((s = status()).contains("\"PROCESSING\"")) {
			Thread.yield();
		}
		// The pattern matches MaintenanceStatus by its Status suffix; NO_PROCESSING gives the
		// ProgressCount, any other status is returned itself.
		Matcher m = Pattern.compile("Status=\"(\\w+)\" ProgressCount=\"(\\d+)\"").matcher(s);
		m.find();
		return m.group(1).equals("NO_PROCESSING") ? m.group(2) : m.group(1);
	}

	/** Start and end days, relative to today. */
	private static String dates(int start, int end) {
		String r = "";
		for (int i = 0; i < 2; i++) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DATE, (i == 0) ? start : end);
			String p = (i == 0) ? "Start" : "End";
			r += p + "Year=\"" + c.get(Calendar.YEAR) + "\" " + p + "Month=\"" + (c.get(Calendar.MONTH) + 1) + "\" " + p
					+ "Day=\"" + c.get(Calendar.DATE) + "\" ";
		}
		return r;
	}

	/**
	 * clear() zeroes the time fields, so equal days give equal calendars; month 4 is May.
	 */
	private static Calendar may(int day) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2024, 4, day);
		return c;
	}

	/**
	 * One IC at address 1 with 60 fan minutes on core 1.
	 */
	private static AbstractData accD() {
		AccDData d = new AccDData();
		d.setRecord(1, new AccDataRecord());
		d.getRecord(1).setFanTime(1, 60);
		return d;
	}

	private static AbstractData accMD() {
		AccMDData d = new AccMDData();
		d.setRecord(10, new AccMDataRecord());
		return d;
	}

	/**
	 * The file goes to Ae folder ae as type/A/type_ followed by a six-digit number, for example
	 * put(accD(), 1, "AccD", 2, 2) gives Ae1's AccD/A/AccD_000002 stamped 2024-05-02 00:00.
	 */
	private static void put(AbstractData d, int ae, String type, int no, int day) {
		d.setTimeStamp(2024, 5, day, 0, 0);
		d.save(fm(), ae, String.format("%s/A/%s_%06d", type, type, no));
	}

	/** Acc30Mi_Last with IC 1/1 and 2/1 (save value 100 per core) and meters 0/10 and 1/5 (7 per count). */
	private static void seedLast() {
		Acc30MiLastData d = new Acc30MiLastData();
		d.setTimeStamp(2024, 5, 1, 10, 0);
		for (int n = 1; n <= 2; n++) {
			AccLastDataRecord r = new AccLastDataRecord();
			AccMLastDataRecord m = new AccMLastDataRecord();
			for (int c = 1; c <= 5; c++) {
				r.setSaveValue(c, 100);
				r.setThermoTime(c, 1);
				r.setFanTimeIc(c, 1);
				r.setFanTimeOc(c, 1);
				for (int j = 1; j <= 4; j++) {
					m.setMeterValue(c, j, 7);
					m.setTimeStamp(c, j, 2024, 5, 1, 10, 0);
				}
			}
			d.setIcRecord(n, 1, r);
			d.setMcRecord(n - 1, (n == 1) ? 10 : 5, m);
		}
		d.save(fm());
	}

	/**
	 * Fails the test when Acc30Mi_Last cannot be opened.
	 */
	private static Acc30MiLastData last() {
		Acc30MiLastData d = new Acc30MiLastData();
		assertTrue(d.open(fm()));
		return d;
	}
}
