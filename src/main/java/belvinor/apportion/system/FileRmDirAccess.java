/*
 * Deletes the FileAccess base folder if it exists as a directory; a missing folder counts as
 * success, while a failed delete is logged and returns false.
 */
package belvinor.apportion.system;

import java.io.File;

/**
 * ファイルアクセスクラス(ディレクトリ削除)
 */
public class FileRmDirAccess extends FileAccess {

	public FileRmDirAccess(String dir) {
		super(dir);
	}

	/**
	 * ファイルアクセス
	 * 
	 * @return true・・・ディレクトリ削除
	 */
	public boolean access() {

		// 戻り値
		boolean ret = true;

		// ディレクトリが存在するかどうかを判断する
		File tmp = new File(super.getFolder());
		if (tmp.isDirectory()) {
			// ディレクトリを削除する
			boolean del = tmp.delete();
			// File.delete refuses a directory that still holds entries, so callers must empty it
			// first.
			if (del == false) {
				printFailure(super.getFolder() + " del " + del);
				ret = false;
			} else {
				// 実行したらレポートを出力
				printResult("RmDir:", super.getFolder());
			}
		}

		// 呼び出し元に返す
		return(ret);
	}

}
