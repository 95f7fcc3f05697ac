package belvinor.apportion.system;

import java.io.File;

/**
 * ファイルアクセスクラス(ファイル消去)
 */
public class FileRemoveAccess extends FileAccess {

	/**
	 * ファイル名配列
	 */
	private String[] FileNameA;

	/**
	 * コンストラクタ
	 * 	
	 * @param dir   ベースフォルダ名    (サブフォルダ用)
	 * @param file  ファイル名1つ
	 */
	public FileRemoveAccess(String dir, String file) {
		// Wraps the single name in a one-element array so access() handles one or many names the
		// same way.
		this(dir, new String[]{file});
	}

	/**
	 * コンストラクタ
	 * 	
	 * @param file  ファイル名1つ
	 */
	public FileRemoveAccess(String file) {
		this(null, new String[]{file});
	}

	/**
	 * コンストラクタ
	 * 	
	 * @param dir   ベースフォルダ名    (サブフォルダ用)
	 * @param files ファイル名配列
	 */
	public FileRemoveAccess(String dir, String[] files) {
		super(dir);
		FileNameA = files;
	}

	/**
	 * コンストラクタ
	 * 	
	 * @param files ファイル名配列
	 */
	public FileRemoveAccess(String[] files) {
		this(null, files);
	}

	/**
	 * ファイルアクセス処理
	 * 
	 * @return true・・・ファイル削除
	 */
	public boolean access() {

		// パラメータの確認
		if (FileNameA == null) {
			// A null name array deletes nothing and returns false.
			printParamWarning();
			return(false);
		}

		// 各ファイル毎の処理
		boolean ret = true;
		for (int i = 0; i < FileNameA.length; ++i) {

			// ファイル名
			if (FileNameA[i] == null) {
				// Null entries are skipped and do not change the result.
				continue;
			}
			String fn = createFileName(FileNameA[i]);

			// ファイルが存在するか
			File remove = new File(fn);
			// A missing path or a directory counts as success, because only existing regular files
			// are deleted.
			if (remove.isFile() == false) {
				continue;
			}

			// ファイルを消去する
			boolean del = remove.delete();
			if (del == false) {
				printFailure(fn + " del " + del);
				// One failed delete makes the result false, but the remaining names are still
				// tried.
				ret = false;
				continue;
			}

			// 実行したらレポートを出力
			printResult("Remove:", fn);
		}

		// 呼び出し元に返す
		return(ret);
	}

}
