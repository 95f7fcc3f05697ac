package belvinor.apportion.system;

/**
*	GUI関連更新情報デバイスドライバへアクセスするクラス
*/
public class GUIDriver {

	/**
	 * Private constructor, so only the static native method is used.
	 */
	private GUIDriver() {
	}

	/**
	* 更新情報を取得する
	* @param ptr 取得する情報の種別
	* @param info 更新情報の格納先
	*/
	public static synchronized native int getUpdateInfo(int ptr, byte[] info);

}
