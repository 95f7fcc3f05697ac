/*
 * Tests that SyncCoreTime, on an expansion controller, reads a week table file into AccountSync's
 * in-memory list. The test writes Acc_WCTL_2 itself, checks that CreateCoreTime is refused on this
 * controller, then polls until the list object for day 2 is replaced.
 */
package belvinor.apportion.database.setting;

import static belvinor.apportion.database.setting.SettingsJobsTest.has;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

import belvinor.apportion.TestProgram;
import belvinor.apportion.system.FileTb;

/**
 * XML job 9 on an expansion controller: SyncCoreTime reads the week tables Acc_WCTL_1..7 (written
 * there by the firmware's Account object) into memory.
 */
public class ExpansionAccountSyncTest {

	@Test
	public void syncCoreTimeReadsTheWeekTables() throws Exception {
		AccountSync sync = TestProgram.get().InsAccountSync;
		Vector old = sync.getWCoreTimeList(2);
		// The core written differs from the current one; with no list yet it is 4.
		int core = old == null ? 4 : ((CoreTimeRecord) old.elementAt(0)).getCoreIndex() % 5 + 1;
		new File(FileTb.FOLDER_DATA).mkdirs();
		// A 0 byte, then index 1, the core and 8:00 to 17:00.
		Files.write(new File(FileTb.FOLDER_DATA + "Acc_WCTL_2").toPath(), new byte[] { 0, 1, (byte) core, 8, 0, 17, 0 });
		has(TestProgram.post("setRequest", "<AccountSync CreateCoreTime=\"CORETIME\"/>"), "<Command>setErrorResponse<",
				"Point=\"SyncCoreTime\" Code=\"0102\"");
		has(TestProgram.post("setRequest", "<AccountSync SyncCoreTime=\"CORETIME\"/>"), "<Command>setResponse<");
		// The list is compared by identity, so the loop ends once a new list is in place, after at
		// most 10 seconds.
		for (int i = 0; i < 100 && sync.getWCoreTimeList(2) == old; i++) {
			Thread.sleep(100);
		}
		assertEquals(core, ((CoreTimeRecord) sync.getWCoreTimeList(2).elementAt(0)).getCoreIndex());
	}
}
