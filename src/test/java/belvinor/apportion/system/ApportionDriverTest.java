package belvinor.apportion.system;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Comparator;

import org.junit.Before;
import org.junit.Test;

import belvinor.apportion.database.ByteArrayUtil;
import belvinor.apportion.database.data.AbstractData;
import belvinor.apportion.database.data.Acc30MiData;
import belvinor.apportion.database.data.AccDataRecord;
import belvinor.apportion.database.data.AccM30MiData;
import belvinor.apportion.database.data.AccMDataRecord;
import belvinor.apportion.database.data.App30MiData;
import belvinor.apportion.database.data.AppDData;
import belvinor.apportion.database.data.AppData;
import belvinor.apportion.database.data.AppDataRecord;
import belvinor.apportion.database.data.AppM30MiData;
import belvinor.apportion.database.data.AppMoData;

/**
 * ApportionDriver on files the test writes under the program's own paths (/mnt/iffs).
 * Expansion controller 1: IC 1 and IC 2 (Fan 1.000 kW, standby 5 W) on meter Ae1/10 count 1.
 */
public class ApportionDriverTest {

	@Before
	public void setUp() throws Exception {
		for (String d : new String[] { FileTb.FOLDER_APP_LOG, FileTb.FOLDER_APP_DATA }) {
			if (new File(d).exists()) {
				Files.walk(new File(d).toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile()).forEach(File::delete);
			}
		}
		byte[] mc = new byte[601];
		java.util.Arrays.fill(mc, 1, 601, (byte) -1);
		byte[] ic = new byte[27];
		for (int a = 1; a <= 2; a++) {
			System.arraycopy(new byte[] { 1, 10, 1 }, 0, mc, 1 + (a - 1) * 3, 3);
			ic[1 + (a - 1) * 13] = (byte) a;
			ByteArrayUtil.setInt(ic, 6 + (a - 1) * 13, 1000);
			ByteArrayUtil.setInt(ic, 10 + (a - 1) * 13, 5);
		}
		file(FileTb.FOLDER_APP_DATA + "App_MC_IC", mc);
		file(FileTb.FOLDER_APP_DATA_AE[1] + "App_IC", ic);
	}

	@Test
	public void calcSharesMeterEnergyByFanTime() throws Exception {
		slot(1, 10, 0, 100, 200, 1000);
		AppDataRecord[] r = slot(2, 10, 30, 110, 230, 1400);
		// 4.00 kWh less 5 Wh standby (2 x 5 W x 0.5 h), the rest 10:30 by fan minutes
		assertShares(r, 4000000000L, 0);
		assertEquals(998750000L, r[0].getIc(1));
	}

	@Test
	public void carriesOverSlotWithoutMeterFile() throws Exception {
		slot(1, 10, 0, 100, 200, 1000);
		assertEquals(1, slot(2, 10, 30, 110, 230, -1)[0].getIcStatus(1));
		assertShares(slot(3, 11, 0, 120, 260, 1800), 8000000000L, 3);
	}

	@Test
	public void sumDayAddsTheDaysSlots() throws Exception {
		app(new App30MiData(), "App30Mi", 1, 1, 10, 30, 100, 0);
		app(new App30MiData(), "App30Mi", 2, 1, 24, 0, 50, 3);
		app(new App30MiData(), "App30Mi", 3, 2, 0, 30, 7, 0);
		ApportionDriver.ApportionSumDay(new int[] { 2024, 5, 1 }, paths("AppD", 1, 1), paths("AppMD", 1, 0));
		assertSum(new AppDData(), "AppD", 150, 3);
	}

	@Test
	public void sumMonthAddsTheClosingPeriodsDays() throws Exception {
		app(new AppDData(), "AppD", 1, 1, 0, 0, 100, 0);
		app(new AppDData(), "AppD", 2, 20, 0, 0, 20, 0);
		app(new AppDData(), "AppD", 3, 21, 0, 0, 7, 0);
		ApportionDriver.ApportionSumMonth(new int[] { 2024, 4, 21 }, new int[] { 2024, 5, 20 }, paths("AppMo", 1, 1),
				paths("AppMMo", 1, 0));
		assertSum(new AppMoData(), "AppMo", 120, 0);
	}

	/** Writes Acc30Mi (and AccM30Mi unless meter is -1) of slot no, calculates it, returns the App30Mi records of IC 1, 2. */
	private static AppDataRecord[] slot(int no, int h, int mi, int fan1, int fan2, int meter) throws Exception {
		Acc30MiData acc = new Acc30MiData();
		acc.setTimeStamp(2024, 5, 1, h, mi);
		for (int a = 1; a <= 2; a++) {
			acc.setRecord(a, new AccDataRecord());
			acc.getRecord(a).setFanTime(1, (a == 1) ? fan1 : fan2);
		}
		ApportionDriver.save(acc, path(1, "Acc30Mi", no));
		String[] accM = new String[5];
		if (meter >= 0) {
			AccM30MiData m = new AccM30MiData();
			m.setTimeStamp(2024, 5, 1, h, mi);
			m.setRecord(10, new AccMDataRecord());
			m.getRecord(10).setMeterValue(1, 1, meter);
			ApportionDriver.save(m, accM[1] = path(1, "AccM30Mi", no));
		}
		ApportionDriver.ApportionCalc(new int[] { 2024, 5, 1, h, mi }, new String[] { path(1, "Acc30Mi", no), null, null, null },
				accM, paths("App30Mi", no, 1), paths("AppM30Mi", no, 0), FileTb.FOLDER_APP_LOG + "Acc30Mi_Last",
				new String[] { null, FileTb.FOLDER_APP_LOG_AE[1] + "AppB30Mi", null, null, null });
		App30MiData app = new App30MiData();
		ApportionDriver.load(app, path(1, "App30Mi", no));
		return new AppDataRecord[] { app.getRecord(1), app.getRecord(2) };
	}

	/** IC shares and standby add up to e, operation shares 1 : 3 as the fan minutes, with status st. */
	private static void assertShares(AppDataRecord[] r, long e, int st) {
		assertEquals(e, r[0].getIc(1) + r[0].getIcStandby(1) + r[1].getIc(1) + r[1].getIcStandby(1));
		assertEquals(3 * r[0].getIc(1), r[1].getIc(1));
		assertEquals(st, r[1].getIcStatus(1));
	}

	/** Writes an App file of Ae1, IC 1, core 1 Ic = ic with status st. */
	private static void app(AppData d, String type, int no, int day, int h, int mi, long ic, int st) throws Exception {
		d.setTimeStamp(2024, 5, day, h, mi);
		d.setRecord(1, new AppDataRecord());
		d.getRecord(1).setIc(1, ic);
		d.getRecord(1).setIcStatus(1, (byte) st);
		ApportionDriver.save(d, path(1, type, no));
	}

	private static void assertSum(AppData d, String type, long ic, int st) throws Exception {
		ApportionDriver.load(d, path(1, type, 1));
		assertEquals(ic, d.getRecord(1).getIc(1));
		assertEquals(st, d.getRecord(1).getIcStatus(1));
	}

	private static String path(int k, String type, int no) {
		return FileTb.FOLDER_APP_LOG_AE[k] + type + "/A/" + type + String.format("_%06d", no);
	}

	/** The file no of type for Ae from to 4. */
	private static String[] paths(String type, int no, int from) {
		String[] p = new String[5 - from];
		for (int k = from; k <= 4; k++) p[k - from] = path(k, type, no);
		return p;
	}

	private static void file(String path, byte[] b) throws Exception {
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(path)) {
			o.write(b);
		}
	}
}
