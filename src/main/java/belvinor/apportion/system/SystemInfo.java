package belvinor.apportion.system;

/**
*	システム情報デバイスドライバへアクセスするクラス(JNIを呼ぶための箱)
*/
public class SystemInfo {

	/**
	 * Private constructor, so only the static methods are used.
	 */
	private SystemInfo() {
	}

	/**
	* システム情報を取得する
	* @param nInfo 取得する情報の種別
	* @param buf 取得した情報の格納先
	* @return 取得できた場合は0以外
	*/
	public static synchronized native int GetSystemInfo(int nInfo, byte[] buf);

	/**
	* スレッド名を出力する(各スレッドのrun()の先頭で呼ばれる)
	* Plain Java, not native: callers catch only Exception, and an unloaded native would throw an Error.
	* @param name スレッド名
	*/
	public static void OutputThread(String name) {
		System.out.println("OutputThread " + name);
	}

}
