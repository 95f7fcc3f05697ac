package belvinor.apportion.database;

/**
 * Common view of a file record, giving its name and hash.
 */
public interface FileRecordInterface
{
	/**
	 * ファイル名を返す
	 * @return ファイル名
	 */
	String getFileName();

	/**
	 * ハッシュ値を返す
	 * @return ハッシュ値
	 */
	String getHash();
}
