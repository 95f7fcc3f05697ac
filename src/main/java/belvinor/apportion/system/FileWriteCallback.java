package belvinor.apportion.system;

/**
 * ファイルアクセスコールバックインターフェース(ファイル書き込み)
 */
public interface FileWriteCallback {

	/**
	 * 終了通知
	 *
	 * @param dir    ベースフォルダ名(サブフォルダ用)
	 * @param file   ファイル名
	 * @param ret    true:成功
	 */
	public void finished(String dir, String file, boolean ret);

}
