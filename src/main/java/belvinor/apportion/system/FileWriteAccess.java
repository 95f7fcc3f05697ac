package belvinor.apportion.system;

import java.io.File;
import java.io.FileOutputStream;

/**
 * ファイルアクセスクラス(ファイル書き込み)
 */
public class FileWriteAccess extends FileAccess {


	/**
	 * ファイル名
	 */
	private String FileName;
	
	/**
	 * ファイルデータ
	 */
	private byte[] Data;

	/**
	 * 追記モード
	 */
	private boolean Append;

	/**
	 * コンストラクタ
	 * 	
	 * @param dir    ベースフォルダ名
	 * @param file   ファイル名
	 * @param data   書き込むバイト配列
	 * @param append 追記するモードかどうか
	 */
	public FileWriteAccess(String dir, String file, byte[] data, boolean append) {
		super(dir);
		FileName = file;
		Data = data;
		Append = append;
	}

	/**
	 * コンストラクタ
	 * 	
	 * @param file   ファイル名
	 * @param data   書き込むバイト配列
	 * @param append 追記するモードかどうか
	 */
	public FileWriteAccess(String file, byte[] data, boolean append) {
		this(null, file, data, append);
	}

	/**
	 * コンストラクタ
	 * 	
	 * @param dir    ベースフォルダ名
	 * @param file   ファイル名
	 * @param data   書き込むバイト配列
	 */
	public FileWriteAccess(String dir, String file, byte[] data) {
		this(dir, file, data, false);
	}

	/**
	 * コンストラクタ
	 * 	
	 * @param file   ファイル名
	 * @param data   書き込むバイト配列
	 */
	public FileWriteAccess(String file, byte[] data) {
		this(null, file, data, false);
	}

	/**
	 * ファイルアクセス処理
	 * 
	 * @return true・・・ファイル書き込み
	 */
	public boolean access() {

		// パラメータが null の場合は何もしない 
		if (Data == null || Data.length == 0) {
			// Null or empty data writes nothing, leaves any existing file as it is, and returns
			// false.
			printParamWarning();
			return(false);
		}

		// ファイル名
		String fn = createFileName(FileName);

		// ディレクトリを作成する
		File mk_dir = new File(fn);
		// Given the full file path rather than its folder. The stream is opened only after this.
		mkdir(mk_dir);
	
		FileOutputStream fout = null;
		try {
			// ファイルを開く
			fout = new FileOutputStream(fn, Append);
			// データを書き込む
			fout.write(Data);
			// Returns true only after both write and flush have succeeded.
			fout.flush();
			// 実行したらレポートを出力
			printResult("write:", fn);

			// 終了
			return(true);
		} catch (Exception e) {
			// ファイル書き込みでエラーが発生した場合は終了
			printException(e);
			// Any exception, including failure to open, gives false.
			return(false);
		} finally {
			// とりあえずくろーずする
			try {
				// If opening failed, fout is null, and the resulting exception is swallowed here
				// along with any close error.
				fout.close();
			} catch (Exception e) {
				// 今は何もしない
			}
		}
	}

}
