package belvinor.apportion.system;

/**
 * ファイルアクセスクラス(ファイル消去)(コールバック有り)
 */
public final class FileRemoveAccessCb extends FileRemoveAccess {

	/**
	 * ファイル名配列
	 */
	private String[] FileNameA;

	/**
	 * コールバック
	 */
	private FileRemoveCallback CallbackObj;

	/**
	 * コンストラクタ
	 * 	
	 * @param dir   ベースフォルダ名    (サブフォルダ用)
	 * @param file  ファイル名1つ
	 * @param cb    コールバックオブジェクト
	 */
	public FileRemoveAccessCb(String dir, String file, FileRemoveCallback cb) {
		super(dir, file);
		// The parent's name array is private, so the names passed to the callback are held here as
		// well.
		FileNameA = new String[]{file};
		CallbackObj = cb;
	}

	/**
	 * コンストラクタ
	 * 	
	 * @param dir   ベースフォルダ名    (サブフォルダ用)
	 * @param files ファイル名配列
	 * @param cb    コールバックオブジェクト
	 */
	public FileRemoveAccessCb(String dir, String[] files, FileRemoveCallback cb) {
		super(dir, files);
		FileNameA = files;
		CallbackObj = cb;
	}

	/**
	 * コンストラクタ
	 * 	
	 * @param file  ファイル名1つ
	 * @param cb    コールバックオブジェクト
	 */
	public FileRemoveAccessCb(String file, FileRemoveCallback cb) {
		super(file);
		FileNameA = new String[]{file};
		CallbackObj = cb;
	}

	/**
	 * コンストラクタ
	 * 	
	 * @param files ファイル名配列
	 * @param cb    コールバックオブジェクト
	 */
	public FileRemoveAccessCb(String[] files, FileRemoveCallback cb) {
		super(files);
		FileNameA = files;
		CallbackObj = cb;
	}

	/**
	 * ファイルアクセス処理
	 * 
	 * @return true・・・ファイル削除
	 */
	public boolean access() {

		// 処理
		boolean ret = super.access();

		// コールバック呼び出し
		if (CallbackObj != null) {
			// Runs after every attempt, whether it succeeded or failed. It receives the same
			// result the caller gets. With a null name array the callback gets null names and
			// false.
			CallbackObj.finished(super.getFolder(), FileNameA, ret);
		}

		// 呼び出し元に戻る
		return(ret);
	}

}
