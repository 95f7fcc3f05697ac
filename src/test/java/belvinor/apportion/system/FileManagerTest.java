/*
 * Tests of the FileManager rules the program relies on: a missing file or folder gives null or
 * FALSE, writes queued by setRequest are all done before a later getRequest read, and a recursive
 * listing gives paths relative to the listed folder. The tests share Ae3's log folder and the
 * program's FileManager.
 */
package belvinor.apportion.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import belvinor.apportion.TestProgram;
import belvinor.apportion.database.FileIndexFilter;

/**
 * The rules the program's file access rests on, through the program's FileManager.
 */
public class FileManagerTest {

	private static final String DIR = FileTb.FOLDER_APP_LOG_AE[3];

	private final FileManager fm = TestProgram.get().InsFileManager;

	@Test
	public void missingFileReadsNullAndExistsFalse() {
		// A missing file reads as null data and exists as Boolean.FALSE, and a missing folder
		// lists as null, not as an empty array.
		FileReadAccess read = new FileReadAccess(DIR, "NoSuchFile");
		FileExistAccess exist = new FileExistAccess(DIR, "NoSuchFile");
		fm.getRequest(read);
		fm.getRequest(exist);
		assertNull(read.getData());
		assertEquals(Boolean.FALSE, exist.getExist());
		FileDirAccess dir = new FileDirAccess(DIR + "NoSuchFolder/");
		fm.getRequest(dir);
		assertNull(dir.getFileNameA());
	}

	@Test
	public void queuedWritesAreSeenByTheNextRead() {
		// setRequest only queues; the read is served after all 50 writes, so it sees the last one,
		// 49.
		for (int i = 0; i < 50; i++) {
			fm.setRequest(new FileWriteAccess(DIR, "Queued", new byte[] { (byte)i }));
		}
		FileReadAccess read = new FileReadAccess(DIR, "Queued");
		fm.getRequest(read);
		assertArrayEquals(new byte[] { 49 }, read.getData());
	}

	@Test
	public void recursiveListingGivesPathsRelativeToTheFolder() {
		// Through getRequest each write is done before the call returns.
		fm.getRequest(new FileWriteAccess(DIR, "AccD/A/AccD_000001", new byte[] { 0 }));
		fm.getRequest(new FileWriteAccess(DIR, "AccD/B/AccD_000200", new byte[] { 0 }));
		fm.getRequest(new FileWriteAccess(DIR, "AccD/A/Other", new byte[] { 0 }));
		// With the recursive flag the AccD filter takes files from both A and B and leaves out
		// Other; the names use the platform separator and are sorted because the listing order is
		// not fixed.
		FileDirAccess dir = new FileDirAccess(DIR, new FileIndexFilter("AccD"), true);
		fm.getRequest(dir);
		String[] names = dir.getFileNameA();
		Arrays.sort(names);
		String s = File.separator;
		assertArrayEquals(new String[] { "AccD" + s + "A" + s + "AccD_000001", "AccD" + s + "B" + s + "AccD_000200" }, names);
	}
}
