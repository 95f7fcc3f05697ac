package belvinor.apportion.system;

/**
 * ファイルアクセスクラス(ファイル書き込み)(コールバック有り)
 */
public class FileWriteAccessCb extends FileWriteAccess {


	/**
	 * ファイル名
	 */
	private String FileName;
	
	/**
	 * コールバック
	 */
	private FileWriteCallback CallbackObj;

	/**
	 * コンストラクタ
	 * 	
	 * @param dir    ベースフォルダ名
	 * @param file   ファイル名
	 * @param data   書き込むバイト配列
	 * @param append 追記するモードかどうか
	 * @param cb     コールバックオブジェクト
	 */
	public FileWriteAccessCb(String dir, String file, byte[] data,
			boolean append, FileWriteCallback cb) {
		super(dir, file, data, append);
		// The parent's file name is private, so the name as given, without the folder, is kept
		// here for the callback.
		FileName = file;
		CallbackObj = cb;
	}

	/**
	 * コンストラクタ
	 * 	
	 * @param file   ファイル名
	 * @param data   書き込むバイト配列
	 * @param append 追記するモードかどうか
	 * @param cb     コールバックオブジェクト
	 */
	public FileWriteAccessCb(String file, byte[] data, boolean append, FileWriteCallback cb) {
		// Without a folder, null is passed as the base folder.
		this(null, file, data, append, cb);
	}

	/**
	 * コンストラクタ
	 * 	
	 * @param dir    ベースフォルダ名
	 * @param file   ファイル名
	 * @param data   書き込むバイト配列
	 * @param cb     コールバックオブジェクト
	 */
	public FileWriteAccessCb(String dir, String file, byte[] data, FileWriteCallback cb) {
		this(dir, file, data, false,  cb);
	}

	/**
	 * コンストラクタ
	 * 	
	 * @param file   ファイル名
	 * @param data   書き込むバイト配列
	 * @param cb     コールバックオブジェクト
	 */
	public FileWriteAccessCb(String file, byte[] data, FileWriteCallback cb) {
		this(null, file, data, false, cb);
	}

	/**
	 * ファイルアクセス処理
	 * 
	 * @return true・・・ファイル書き込み
	 */
	public boolean access() {

		// 処理
		boolean ret = super.access();

		// コールバック呼び出し
		if (CallbackObj != null) {
			// Runs after every attempt, including data rejected as empty. It receives the same
			// result returned to the caller.
			CallbackObj.finished(super.getFolder(), FileName, ret);
		}

		// 終了
		return(ret);
	}

}
