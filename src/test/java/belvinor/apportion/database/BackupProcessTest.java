package belvinor.apportion.database;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import belvinor.apportion.TestProgram;
import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.data.App30MiData;
import belvinor.apportion.database.data.AppDataRecord;
import belvinor.apportion.system.FileReadAccess;
import belvinor.apportion.system.FileTb;

/**
 * A 30-minute backup pass to expansion controller 1 (EC1_IP 127.0.0.2, its files under EC1_ROOT),
 * which reports an empty file list: the new App30Mi is copied there and every copy completes.
 */
public class BackupProcessTest {

	@Test
	public void backupCopiesNewFilesAndItsRequestsComplete() throws Exception {
		XmlDeliverer program = TestProgram.get();
		String root = Files.createTempDirectory("ec1").toString();
		App30MiData d = new App30MiData();
		d.setTimeStamp(2023, 3, 1, 10, 30);
		d.setRecord(1, new AppDataRecord());
		// The next free App30Mi name on ae 1, which is also the relative path expected under the
		// root.
		String name = FileIndex.getInstance().getNextFileName(1, "App30Mi");
		d.save(program.InsFileManager, 1, name);
		program.InsFileManager.getRequest(new FileReadAccess(FileTb.FOLDER_APP_LOG, "x"));
		HttpServer ec1 = HttpServer.create(new InetSocketAddress("127.0.0.2", 80), 0);
		ec1.createContext("/servlet/ApportionServlet", x -> {
			// Every request, whatever it asks, gets this same getResponse.
			byte[] b = ("<Packet><Command>getResponse</Command><DatabaseManager><ApportionFile><ApportionFileList/>"
					+ "</ApportionFile></DatabaseManager></Packet>").getBytes("UTF-8");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		ec1.start();
		byte[] settings = TestProgram.device("EC1_IP", "127.0.0.2", "EC1_ROOT", root);
		try {
			BackupProcess backup = program.InsApportionManager.InsBackupProcess;
			backup.backup(0);
			// The copy must land at the root, plus the ae 1 log folder, plus the name.
			assertTrue(new File(root + FileTb.FOLDER_APP_LOG_AE[1] + name).isFile());
			Field requests = BackupProcess.class.getDeclaredField("RequestTable");
			requests.setAccessible(true);
			Map<?, ?> table = (Map<?, ?>) requests.get(backup);
			// Polls up to 50 times at 100 ms, about five seconds, for the pending requests to be
			// gone.
			for (int i = 0; i < 50 && !table.isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertTrue(table.isEmpty());
		} finally {
			TestProgram.device(settings);
			ec1.stop(0);
		}
	}
}
