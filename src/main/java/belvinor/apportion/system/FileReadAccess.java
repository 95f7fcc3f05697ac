package belvinor.apportion.system;

import java.io.File;
import java.nio.file.Files;

/**
 * ファイルアクセスクラス(ファイル読み込み)
 */
public class FileReadAccess extends FileAccess {

	/**
	 * ファイル名
	 */
	private String FileName;

	/**
	 * 読み込んだデータ
	 */
	private byte[] Data;

	/**
	 * コンストラクタ
	 * 
	 * @param dir  ベースフォルダ名
	 * @param file ファイル名
	 */
	public FileReadAccess(String dir, String file) {
		super(dir);
		FileName = file;
	}

	/**
	 * コンストラクタ
	 * 
	 * @param file ファイル名
	 */
	public FileReadAccess(String file) {
		this(null, file);
	}

	/**
	 * ファイルアクセス処理
	 * 
	 * @return true・・・ファイル全体を読み込んだ
	 */
	public boolean access() {
		Data = null;
		File f = new File(createFileName(FileName));
		if (f.isFile() == false) {
			return(false);
		}
		try {
			Data = Files.readAllBytes(f.toPath());
			return(true);
		} catch (Exception e) {
			printException(e);
			return(false);
		}
	}

	/**
	 * 読み込んだデータ取得
	 * 
	 * @return ファイル全体 (ファイルがない・読めない場合は null)
	 */
	public byte[] getData() {
		return(Data);
	}
}
