package belvinor.apportion.system;

import java.io.File;
import java.io.FileInputStream;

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
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(f);
			byte[] buf = new byte[(int)f.length()];
			int len = 0;
			int size;
			while (len < buf.length && (size = fin.read(buf, len, buf.length - len)) > 0) {
				len += size;
			}
			// 読み込み中に短くなった場合は読めた分だけ
			if (len < buf.length) {
				byte[] tmp = new byte[len];
				System.arraycopy(buf, 0, tmp, 0, len);
				buf = tmp;
			}
			Data = buf;
			return(true);
		} catch (Exception e) {
			printException(e);
			return(false);
		} finally {
			try {
				fin.close();
			} catch (Exception e) {
			}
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
