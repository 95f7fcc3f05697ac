/*
 * Compares OdVersion's static fields with the keys of stubs/device/device.conf once
 * TestProgram.get() has started the program.
 */
package belvinor.apportion.database;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;

import belvinor.apportion.TestProgram;

public class OdVersionTest {

	/** The program's start loads the device libraries; OdVersion then holds the shipped device settings. */
	@Test
	public void readsTheDeviceSettings() throws Exception {
		TestProgram.get();
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream("stubs/device/device.conf")) {
			p.load(in);
		}
		assertEquals(Integer.parseInt(p.getProperty("TYPE")), OdVersion.TYPE);
		assertEquals(p.getProperty("SERIAL"), OdVersion.Number);
		assertEquals(p.getProperty("VERSION"), OdVersion.VersionAll);
		assertEquals(p.getProperty("IP"), OdVersion.IP);
		// APPORTION_ENABLE is expected to be true only for the value 1; a missing key or any other
		// value means false.
		assertEquals("1".equals(p.getProperty("APPORTION")), OdVersion.APPORTION_ENABLE);
	}
}
