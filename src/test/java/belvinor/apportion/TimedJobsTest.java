package belvinor.apportion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.control.ApportionManager;
import belvinor.apportion.database.AccMAdder;
import belvinor.apportion.database.FileIndex;
import belvinor.apportion.database.TimerManager;
import belvinor.apportion.database.data.Acc30MiData;
import belvinor.apportion.database.data.AccDData;
import belvinor.apportion.database.data.AccDataRecord;
import belvinor.apportion.database.data.AccM30MiData;
import belvinor.apportion.database.data.App30MiData;
import belvinor.apportion.database.data.AppDData;
import belvinor.apportion.database.data.AppData;
import belvinor.apportion.database.data.AppDataRecord;
import belvinor.apportion.database.data.AppMoData;
import belvinor.apportion.system.FileTb;
import firmware.MIMEReceiveServlet;

/**
 * The program's own timed jobs (notes/jobs-background.md §3), run by the test JVM's program: its
 * clock set through TimerManager, input under /mnt/iffs and in the device settings. Expansion
 * controller 1 on 127.0.0.2 is the firmware XML service stand-in with the Version set here (it
 * refuses every licence); its bundle's XML is answered by this program; its files are under
 * /mnt/iffs/ec1.
 */
public class TimedJobsTest {

	static final XmlDeliverer P = TestProgram.get();
	static final String ALARMS = "/usr/pub/alarm.log";
	static final File FIRMWARE = new File("target/firmware");
	/**
	 * A StringBuffer rather than a StringBuilder, because the server's pooled handler threads
	 * append to it while test threads read it inside await.
	 */
	static StringBuffer sent = new StringBuffer();
	static HttpServer peer;
	/**
	 * The device settings as they were before setUp changed the EC1 entries, handed back to
	 * TestProgram.device in tearDown.
	 */
	static byte[] settings;

	@BeforeClass
	public static void setUp() throws Exception {
		// Written first, so the firmware folder already holds firmware.xml with Version 7.31 when
		// MIMEReceiveServlet is built on it.
		version("7.31");
		MIMEReceiveServlet firmware = new MIMEReceiveServlet(FIRMWARE);
		peer = HttpServer.create(new InetSocketAddress("127.0.0.2", 80), 0);
		peer.createContext("/", x -> {
			// The "\A" delimiter makes next() return the whole body as a single token.
			String q = new Scanner(x.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			sent.append(q);
			try {
				// Posts to a path ending in ApportionServlet go back into this same program;
				// anything else is answered by the firmware servlet from the body's bytes.
				byte[] a = x.getRequestURI().getPath().endsWith("ApportionServlet") ? P.receiveXML(q).getBytes("UTF-8")
						: firmware.answer(new ByteArrayInputStream(q.getBytes("UTF-8")));
				x.sendResponseHeaders(200, a.length);
				x.getResponseBody().write(a);
			} catch (Exception e) {
				// A handler may only throw IOException, so failures from receiveXML or answer are
				// wrapped to leave the handler.
				throw new IOException(e);
			}
			x.close();
		});
		peer.setExecutor(Executors.newCachedThreadPool());
		peer.start();
		// device returns the previous settings, which are kept for tearDown.
		settings = TestProgram.device("EC1_IP", "127.0.0.2", "EC1_ROOT", "/mnt/iffs/ec1");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// peer is null only when setUp failed before the server was created, leaving nothing to
		// stop or restore.
		if (peer == null) {
			return;
		}
		TestProgram.device(settings);
		peer.stop(0);
		set("timeNow", 0L);
	}

	/** The firmware's data as shipped, with its Version v. */
	static void version(String v) throws Exception {
		FIRMWARE.mkdirs();
		// Only the exact text Version="7.31" is replaced; if the shipped file spells it otherwise,
		// it is written unchanged.
		write(FIRMWARE + "/firmware.xml", new String(Files.readAllBytes(Paths.get("stubs/firmware/firmware.xml")), "UTF-8")
				.replace("Version=\"7.31\"", "Version=\"" + v + "\"").getBytes("UTF-8"));
	}

	@Test
	public void settingsRestoredAtStart() throws Exception {
		// resume() reads this App_SET back; of its bytes the test only checks the warn meter count
		// day number.
		write(FileTb.FOLDER_APP_DATA + "App_SET", new byte[] { 1, 1, 0, 0, 0, 1, 1, 1, 1, 7 });
		P.InsFileManager.resume();
		assertEquals(7, P.InsApportion.getWarnMeterCountDayNum());
	}

	@Test
	public void unitsAndMetersAccumulateBehindLicence() throws Exception {
		// The 42 set here is expected to come out as record 1's fan time for core 1 once
		// resumeTimeChange and backupAccData have run.
		byte[] al = new byte[18];
		al[10] = 42;
		write(FileTb.FOLDER_LOG + "Acc_AL_1_1", al);
		P.InsAccAdder.resumeTimeChange();
		P.InsAccAdder.backupAccData("Acc30Mi", Calendar.getInstance());
		Acc30MiData acc = new Acc30MiData();
		assertTrue(acc.open(P.InsFileManager, 0, FileIndex.getInstance().getRecentFileName(0, "Acc30Mi")));
		assertEquals(42, acc.getRecord(1).getFanTime(1));
		// meter 10 count 1 core 1 of the device settings
		Method m = AccMAdder.class.getDeclaredMethod("createAccountMRecord", String.class);
		m.setAccessible(true);
		m.invoke(P.InsAccMAdder, "AccM30Mi");
		P.InsAccMAdder.backupAccMData("AccM30Mi", Calendar.getInstance());
		AccM30MiData accM = new AccM30MiData();
		assertTrue(accM.open(P.InsFileManager, 0, FileIndex.getInstance().getRecentFileName(0, "AccM30Mi")));
		assertEquals(1000, accM.getRecord(10).getMeterValue(1, 1));
	}

	@Test
	public void run30MiStopsAtGateAndCalculatesBehindIt() throws Exception {
		// The timed pass runs at 3:10 today; c is then moved back to 3:00 to stamp the saved
		// Acc30Mi and to look up App30Mi.
		Calendar c = at(0, 3, 10);
		c.set(Calendar.MINUTE, 0);
		Acc30MiData acc = new Acc30MiData();
		acc.setTimeStamp(c);
		acc.setRecord(1, new AccDataRecord());
		acc.getRecord(1).setFanTime(1, 30);
		acc.save(P.InsFileManager, 1, FileIndex.getInstance().getNextFileName(1, "Acc30Mi"));
		// Three seconds later there is still no App30Mi for 3:00, so the 3:10 pass did not
		// calculate from this file; the direct apportionCalc call below then does.
		Thread.sleep(3000);
		assertNull(FileIndex.getInstance().getFileName(1, "App30Mi", c));
		// apportionCalc is private and is reached by reflection.
		Method m = ApportionManager.class.getDeclaredMethod("apportionCalc", Calendar.class);
		m.setAccessible(true);
		m.invoke(P.InsApportionManager, c);
		assertTrue(FileIndex.getInstance().getFileName(1, "App30Mi", c) != null);
	}

	@Test
	public void daySumAndMonthSum() throws Exception {
		// One App30Mi on ae 1 at 2023-03-01 10:30 with core 1 Ic 100; the day total for 03-01 and
		// the month total over 03-01 to 03-31 are each expected to carry the same 100.
		AppData d = new App30MiData();
		d.setTimeStamp(2023, 3, 1, 10, 30);
		d.setRecord(1, new AppDataRecord());
		d.getRecord(1).setIc(1, 100);
		d.save(P.InsFileManager, 1, FileIndex.getInstance().getNextFileName(1, "App30Mi"));
		P.InsApportionManager.apportionTotalD(new String[] { "2023", "03", "01" });
		assertEquals(100, ic(new AppDData(), "AppD"));
		P.InsApportionManager.apportionTotalMo(new String[] { "2023", "03", "01" }, new String[] { "2023", "03", "31" });
		assertEquals(100, ic(new AppMoData(), "AppMo"));
	}

	@Test
	public void pastFilesRemovedAt20() throws Exception {
		// Creates 63 AccD files on ae 2, all stamped 2023-01-01; after the 4:20 pass exactly one
		// of them must be gone, leaving 62.
		for (int i = 0; i < 63; i++) {
			AccDData d = new AccDData();
			d.setTimeStamp(2023, 1, 1, 0, 0);
			d.setRecord(1, new AccDataRecord());
			d.save(P.InsFileManager, 2, FileIndex.getInstance().getNextFileName(2, "AccD"));
		}
		at(0, 4, 20);
		await(() -> FileIndex.getInstance().getFileList(2, "AccD").size() == 62);
	}

	@Test
	public void licenceAndVersionChecksAt0002() throws Exception {
		version("7.20");
		// With Version 7.20 the 0:02 pass raises alarms 0094 and 0092 for controller 1; once 7.31
		// is restored, the next 0:02 pass must report 0092 recovered.
		at(0, 0, 2);
		await(() -> read(ALARMS).contains("alarm 0094 ae=1 unit=0 occurred")
				&& read(ALARMS).contains("alarm 0092 ae=1 unit=0 occurred"));
		version("7.31");
		at(0, 0, 2);
		await(() -> read(ALARMS).contains("alarm 0092 ae=1 unit=0 recovered"));
	}

	@Test
	public void communicationResumeAndSyncsAt2200() throws Exception {
		// The alarm log is emptied so that the pattern below only matches lines written from here
		// on.
		write(ALARMS, new byte[0]);
		TestProgram.device("EC1_STARTING", "1");
		// await ends once element 1 of the resume status turns true after EC1_STARTING is set.
		await(() -> P.InsApportionManager.InsCommunicationResume.getCurrentStatus()[1]);
		TestProgram.device("EC1_STARTING", "0");
		// alarms raised before are sent again after the recovery code
		await(() -> read(ALARMS).matches("(?s).*alarm 8000 ae=1 unit=0 recovered\n.*alarm 0094 ae=1 unit=0 occurred.*"));
		// Acc_TIME gives day 13 at 1:00; the 22:00 pass must then send an Account element with
		// exactly these attributes, plus a WCoreTimeList, which the handler records in sent.
		write(FileTb.FOLDER_DATA + "Acc_TIME", " Day=\"13\" Hour=\"1\" Minute=\"0\"".getBytes());
		// sent is cleared so that only bodies posted after this point count.
		sent.setLength(0);
		at(0, 22, 0);
		await(() -> sent.indexOf("<Account Day=\"13\" Hour=\"1\" Minute=\"0\"") >= 0 && sent.indexOf("WCoreTimeList") >= 0);
	}

	@Test
	public void clockChangeAndPowercutResume() throws Exception {
		at(-1, 5, 0);
		// Prefixing "" turns a null name into "null", so the equals check below also works when no
		// Acc30Mi exists yet.
		String f = "" + FileIndex.getInstance().getRecentFileName(0, "Acc30Mi");
		TestProgram.device("CLOCK_CHANGE", "1");
		await(() -> !f.equals(FileIndex.getInstance().getRecentFileName(0, "Acc30Mi")));
		TestProgram.device("CLOCK_CHANGE", "0");
		// After the clock change, the newest Acc30Mi must be stamped within 1800000 ms (30
		// minutes) of the real current time.
		assertTrue(Math.abs(System.currentTimeMillis() - recentAcc30Mi()) < 1800000);
		// c is tomorrow at 5:00 moved back to 4:00. After execProc the newest Acc30Mi must be
		// stamped 30 minutes after the saved one, so 4:00 gives 4:30, compared in whole minutes.
		Calendar c = at(1, 5, 0);
		c.add(Calendar.HOUR_OF_DAY, -1);
		Acc30MiData acc = new Acc30MiData();
		acc.setTimeStamp(c);
		acc.save(P.InsFileManager, 0, FileIndex.getInstance().getNextFileName(0, "Acc30Mi"));
		P.InsPowercutResume.execProc();
		assertEquals(c.getTimeInMillis() / 60000 + 30, recentAcc30Mi() / 60000);
	}

	@Test
	public void eneBlocksReReadOnGuiUpdate() throws Exception {
		set("timeNow", 0L);
		// After ENE_BLK_UPDATE the program rereads App_ENE_BLK; the test only expects block 3 to
		// appear with the name Z.
		write(FileTb.FOLDER_APP_DATA + "App_ENE_BLK", new byte[] { 0, 3, 1, 'Z' });
		TestProgram.device("ENE_BLK_UPDATE", "1");
		await(() -> P.InsEneBlock.InsEneBlockList.getEneBlockRecord(3) != null);
		TestProgram.device("ENE_BLK_UPDATE", "0");
		assertEquals("Z", P.InsEneBlock.InsEneBlockList.getEneBlockRecord(3).getEneBlockName());
	}

	@Test
	public void alarmRaisedAndClearedOnDevice() throws Exception {
		// Raising and then clearing alert 95 for ae 2 unit 50 must write both lines to the alarm
		// log in that order; (?s) lets .* span the lines between them.
		P.InsMnetManager.setAlertStatus(95, 2, 50, true);
		P.InsMnetManager.setAlertStatus(95, 2, 50, false);
		assertTrue(read(ALARMS).matches("(?s).*alarm 0095 ae=2 unit=50 occurred\n.*alarm 0095 ae=2 unit=50 recovered\n.*"));
	}

	/** Sets the program's clock to h:m d days from today, a minute after its previous time, and raises that minute's passes. */
	static Calendar at(int d, int h, int m) throws Exception {
		// Seconds and milliseconds stay those of the real time; only the date, hour and minute are
		// set.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, d);
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, m);
		// Holding the TimerManager's monitor keeps any code synchronized on that object from
		// running between the field writes and mainControl.
		synchronized (P.InsTimerManager) {
			Calendar p = (Calendar) c.clone();
			// For example, a clock set to 0:02 gets a previous time of 0:01.
			p.add(Calendar.MINUTE, -1);
			set("calndrPrev", p);
			set("calndrNow", c);
			set("timeNow", Long.MAX_VALUE);
			// timeNow was just written as Long.MAX_VALUE; tearDown and eneBlocksReReadOnGuiUpdate
			// set it back to 0.
			P.InsApportionManager.mainControl();
		}
		// A clone is returned because c itself is now stored in calndrNow, and changes made by the
		// caller, as in run30MiStopsAtGateAndCalculatesBehindIt, would otherwise alter the
		// program's clock.
		return (Calendar) c.clone();
	}

	static void set(String name, Object v) throws Exception {
		// Looks up the private TimerManager field by name; a wrong name fails with
		// NoSuchFieldException.
		Field f = TimerManager.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(P.InsTimerManager, v);
	}

	static long recentAcc30Mi() {
		FileIndex fi = FileIndex.getInstance();
		// The stamp FileIndex records for the newest Acc30Mi on ae 0, in milliseconds.
		return fi.getCalendar(0, fi.getRecentFileName(0, "Acc30Mi")).getTimeInMillis();
	}

	static long ic(AppData d, String type) {
		FileIndex fi = FileIndex.getInstance();
		// Both AppD and AppMo are looked up by the stamp string 202303010000, the start of
		// 2023-03-01; open must succeed before record 1's core 1 Ic is read.
		assertTrue(d.open(P.InsFileManager, 1, fi.getFileName(1, type, "202303010000")));
		return d.getRecord(1).getIc(1);
	}

	static void await(BooleanSupplier done) throws Exception {
		// Polls up to 300 times, 200 ms apart (about 60 seconds), before the assertion fails; a
		// condition that is already true returns without sleeping.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue(i < 300);
			Thread.sleep(200);
		}
	}

	static String read(String path) {
		try {
			return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	static void write(String path, byte[] b) throws Exception {
		// Parent folders are created first, so paths under /mnt/iffs or target need not exist yet.
		new File(path).getParentFile().mkdirs();
		Files.write(Paths.get(path), b);
	}
}
