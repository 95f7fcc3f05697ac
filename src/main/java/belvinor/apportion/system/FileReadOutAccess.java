package belvinor.apportion.system;

import java.io.FileInputStream;
import java.io.OutputStream;

/**
 * ファイルアクセスクラス(ファイルを分割して出力ストリームへ読み出す)
 */
public class FileReadOutAccess extends FileAccess {

	/**
	 * ファイル名
	 */
	private String FileName;

	/**
	 * 出力先
	 */
	private OutputStream Out;

	/**
	 * 1回に読み出すサイズ
	 */
	private int Chunk;

	/**
	 * コンストラクタ
	 * 
	 * @param dir   ベースフォルダ名
	 * @param file  ファイル名
	 * @param out   出力先
	 * @param chunk 1回に読み出すサイズ
	 */
	public FileReadOutAccess(String dir, String file, OutputStream out, int chunk) {
		super(dir);
		FileName = file;
		Out = out;
		Chunk = chunk;
	}

	/**
	 * ファイルアクセス処理
	 * 
	 * @return true・・・ファイル全体を出力した
	 */
	public boolean access() {
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(createFileName(FileName));
			byte[] buf = new byte[Chunk];
			int size;
			while ((size = fin.read(buf)) > 0) {
				Out.write(buf, 0, size);
			}
			Out.flush();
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
}
