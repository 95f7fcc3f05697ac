/*
 * Creates the given folder along with any missing parents. Returns true if it exists afterward,
 * and logs the failure if it does not.
 */
package belvinor.apportion.system;

import java.io.File;

/**
 * ファイルアクセスクラス(ディレクトリ作成)
 */
public class FileMkDirAccess extends FileAccess {

	public FileMkDirAccess(String dir) {
		super(dir);
	}

	/**
	 * ファイルアクセス
	 * 
	 * @return true・・・ディレクトリがある
	 */
	public boolean access() {
		File tmp = new File(getFolder());
		if (tmp.isDirectory() == false && tmp.mkdirs() == false) {
			printFailure(getFolder() + " mkdir false");
			return(false);
		}
		return(true);
	}

}
