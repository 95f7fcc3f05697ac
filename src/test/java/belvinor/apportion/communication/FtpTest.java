package belvinor.apportion.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Socket;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import belvinor.apportion.TestProgram;
import belvinor.apportion.database.data.AppDData;
import belvinor.apportion.database.data.AppDataRecord;

/**
 * FTP sessions (passive) with the FtpServer the program starts on port 2123.
 */
public class FtpTest {

	private Socket Control;
	private BufferedReader In;

	@Before
	public void logIn() throws Exception {
		TestProgram.get();
		// Connections are refused while the server starts, so it retries every second; after 62
		// refused attempts, about a minute, the last ConnectException is thrown.
		for (int i = 0; Control == null; i++) {
			try {
				Control = new Socket("127.0.0.1", 2123);
			} catch (ConnectException e) {
				if (i > 60) throw e;
				Thread.sleep(1000);
			}
		}
		In = new BufferedReader(new InputStreamReader(Control.getInputStream(), "UTF-8"));
		// The greeting must arrive before USER; for USER a and PASS b only the 331 and 230 codes
		// are checked.
		assertEquals("220", In.readLine().substring(0, 3));
		cmd("USER a", "331");
		cmd("PASS b", "230");
	}

	@After
	public void quit() throws Exception {
		cmd("QUIT", "221");
		Control.close();
	}

	@Test
	public void retrMakesMelReportFromDayFile() throws Exception {
		TestProgram.post("setRequest", "<Apportion MeterConnection=\"USE\"/>");
		AppDData d = new AppDData();
		AppDataRecord r = new AppDataRecord();
		// Record 1 core 1's Oc 3000000000 and OcStandby 200000000 together show as 3.20 in the
		// report; record 2's core 2 Oc 4000000000 shows as 4.00.
		r.setOc(1, 3000000000L);
		r.setOcStandby(1, 200000000L);
		d.setRecord(1, r);
		r = new AppDataRecord();
		r.setOcStatus(1, (byte) 1);
		r.setOc(1, 1400000000L);
		r.setOc(2, 4000000000L);
		d.setRecord(2, r);
		d.setTimeStamp(2019, 3, 15, 0, 0);
		// Saved on ae 1 under a fixed AppD name stamped 2019-03-15, the day the report name
		// Mel20190315 selects.
		d.save(TestProgram.get().InsFileManager, 1, "AppD/A/AppD_000177");
		String csv = retr("/Apportion/Mel20190315.csv", "226");
		// with a meter: the usage columns; a core in error stays an empty cell
		assertTrue(csv, csv.endsWith("\n\"1-001\",\"2019/03/15\",,,,,,,,,,,3.20,0.00,0.00,0.00,0.00,0.00,0.00,0.00,0.00,0.00"
			+ "\n\"1-002\",\"2019/03/15\",,,,,,,,,,,,4.00,0.00,0.00,0.00,0.00,0.00,0.00,0.00,0.00"));
	}

	@Test
	public void retrMakesIcDayReportThroughTemporaryFile() throws Exception {
		// Address 9 of ae 1 is put in block 5 named B5, so the report row for unit 1-009 carries
		// that block and name.
		TestProgram.post("setRequest", "<EneBlock><EneBlockList><EneBlockRecord EneBlock=\"5\" EneBlockName=\"B5\"/></EneBlockList>"
				+ "<EneBlockAreaList><EneBlockAreaRecord EneBlock=\"5\" AeSubNo=\"1\" Type=\"ADDRESS\" Number=\"9\"/></EneBlockAreaList></EneBlock>");
		AppDData d = new AppDData();
		AppDataRecord r = new AppDataRecord();
		r.setOc(1, 2500000000L);
		r.setIc(2, 750000000L);
		d.setRecord(9, r);
		d.setTimeStamp(2019, 4, 2, 0, 0);
		d.save(TestProgram.get().InsFileManager, 1, "AppD/A/AppD_000178");
		// The name gives a start and an end date, here the same day, 2019-04-02.
		String csv = retr("/Apportion/App_IC_D_2019_04_02_2019_04_02.csv", "226");
		// block, name, unit, date, outdoor total and price 1, then indoor total and price 2 (kWh)
		assertTrue(csv, csv.endsWith("\n5,\"B5\",\"1-009\",\"2019\",\"04\",\"02\",\"00\",\"00\",2.5,2.5,,,,,,,,,,,,,,,"
			+ "0.75,,,,0.75,,,,,,,,,,,"));
	}

	@Test
	public void malformedReportNameAnswers550AndSessionGoesOn() throws Exception {
		// RETR still has to answer 150 before the closing 550; the next RETR on the same control
		// connection must then succeed.
		retr("/Apportion/ChargeParameter30m_2019.csv", "550");
		retr("/Apportion/Mel20190316.csv", "226");
	}

	private String cmd(String line, String code) throws IOException {
		// Each command ends with CRLF, and exactly one reply line is read for it.
		Control.getOutputStream().write((line + "\r\n").getBytes("UTF-8"));
		String reply = In.readLine();
		// The full reply is the assertion message, so a failure shows its text.
		assertEquals(reply, code, reply.substring(0, 3));
		return reply;
	}

	/** RETR over PASV: the data, after checking the closing reply */
	private String retr(String path, String code) throws IOException {
		// The address in parentheses is split on commas and the port is taken from the last two
		// numbers, e.g. (127,0,0,1,7,209) gives 7 * 256 + 209 = 2001; the host part is ignored.
		String[] p = cmd("PASV", "227").replaceAll(".*\\((.*)\\).*", "$1").split(",");
		// The data socket is opened before RETR is sent, and try-with-resources closes it even
		// when an assertion fails.
		try (Socket data = new Socket("127.0.0.1", Integer.parseInt(p[4]) * 256 + Integer.parseInt(p[5]))) {
			cmd("RETR " + path, "150");
			// Lines are read until the server closes the data connection and are joined with "\n",
			// which drops a final newline; only then is the closing reply read.
			String s = new BufferedReader(new InputStreamReader(data.getInputStream(), "UTF-8")).lines()
				.collect(Collectors.joining("\n"));
			assertEquals(code, In.readLine().substring(0, 3));
			return s;
		}
	}
}
