package belvinor.eec;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Stand-in for the controller's inter-controller file library (libjnieec.so).<br>
 * A path "Ec&lt;n&gt;/&lt;absolute path&gt;" names a file on expansion controller n; here it maps to
 * the folder EC&lt;n&gt;_ROOT of the device settings file (env APPORTION_DEVICE, else
 * /usr/pub/device.conf) followed by the absolute path. A plain path is a local file.<br>
 * The copy or delete is done before the call returns. Without a callback the result is returned:
 * 0 done, -1 failed. With a callback a request id is returned and completed(id, result) follows
 * on another thread, as the device library calls back from its own thread.
 */
public class EecFileAccess {

	/**
	 * Called when a request with a callback has been done.
	 */
	public interface Completed {
		void completed(int requestId, int result);
	}

	private static int RequestId = 0;

	private EecFileAccess() {
	}

	public static int copy(String src, String dst, Completed cb) {
		int result;
		try {
			File to = map(dst);
			to.getParentFile().mkdirs();
			Files.copy(map(src).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			result = 0;
		} catch (Exception e) {
			System.out.println("EecFileAccess copy " + src + " " + dst + ": " + e);
			result = -1;
		}
		return done(result, cb);
	}

	public static int delete(String path, Completed cb) {
		int result;
		try {
			File f = map(path);
			result = (f.exists() && f.delete() == false) ? -1 : 0;
		} catch (Exception e) {
			System.out.println("EecFileAccess delete " + path + ": " + e);
			result = -1;
		}
		return done(result, cb);
	}

	private static int done(final int result, final Completed cb) {
		if (cb == null) {
			return result;
		}
		final int id;
		synchronized (EecFileAccess.class) {
			id = ++RequestId;
		}
		new Thread("EecFileAccess") {
			public void run() {
				cb.completed(id, result);
			}
		}.start();
		return id;
	}

	private static File map(String path) {
		if (path.startsWith("Ec") == false) {
			return new File(path);
		}
		int slash = path.indexOf('/');
		Properties settings = new Properties();
		String file = System.getenv("APPORTION_DEVICE");
		try {
			FileInputStream in = new FileInputStream(file != null ? file : "/usr/pub/device.conf");
			try {
				settings.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
		}
		String root = settings.getProperty("EC" + path.substring(2, slash) + "_ROOT");
		if (root == null) {
			throw new IllegalArgumentException("no EC" + path.substring(2, slash) + "_ROOT for " + path);
		}
		return new File(root + path.substring(slash));
	}
}
