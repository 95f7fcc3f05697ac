package belvinor.apportion.system;

import java.io.RandomAccessFile;

/**
 * ファイルアクセスクラス(レコードファイルの最終レコード読み込み)
 */
public class FileRandomReadLastAccess extends FileAccess {

	/**
	 * ファイル名
	 */
	private String FileName;

	/**
	 * レコードサイズ
	 */
	private int RecordSize;

	/**
	 * 読み込んだレコード
	 */
	private byte[] Data;

	/**
	 * コンストラクタ
	 * 
	 * @param dir        ベースフォルダ名
	 * @param file       ファイル名
	 * @param recordSize レコードサイズ
	 * @param maxRecords 最大レコード数 (ファイルの容量。最終レコードの位置はファイル長で決まる)
	 */
	public FileRandomReadLastAccess(String dir, String file, int recordSize, int maxRecords) {
		super(dir);
		FileName = file;
		RecordSize = recordSize;
	}

	/**
	 * ファイルアクセス処理
	 * 
	 * @return true・・・最終レコードを読み込んだ
	 */
	public boolean access() {
		Data = null;
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(createFileName(FileName), "r");
			long count = raf.length() / RecordSize;
			if (count <= 0) {
				return(false);
			}
			byte[] buf = new byte[RecordSize];
			raf.seek((count - 1) * RecordSize);
			raf.readFully(buf);
			Data = buf;
			return(true);
		} catch (Exception e) {
			return(false);
		} finally {
			try {
				raf.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 読み込んだレコード取得
	 * 
	 * @return 最終レコード (ない場合は null)
	 */
	public byte[] getData() {
		return(Data);
	}
}
