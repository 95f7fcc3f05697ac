package belvinor.apportion.system;

/**
 * ファイルアクセスコールバックインターフェース(ファイル消去)
 */
public interface FileRemoveCallback {

	/**
	 * 終了通知
	 *
	 * @param dir   ベースフォルダ名(サブフォルダ用)
	 * @param files ファイル名配列
	 * @param ret   true:成功
	 */
	public void finished(String dir, String[] files, boolean ret);

}
