/*
 * Sends the closing-day time (day, hour, minute) from AccTimeData to AE sub units as an "Account"
 * set request. The constructor calls resume, so the request exists before any sync; calling resume
 * again rebuilds it from current data. sync sends only when CENCONTROLLER and APPORTION_ENABLE are
 * both true and the sub number passes the range check; syncAll repeats it for each enabled unit.
 */
package belvinor.apportion.database;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.communication.XmlSender;
import belvinor.apportion.database.data.AccTimeData;

/** 締め日同期処理クラス */
public class SyncClosingDay {
//	定数定義
	/** タグ名 */
	private static final String TAG_NAME = "Account";
	/** Dayタグ */
	private static final String DAY = "Day";
	/** Hourタグ */
	private static final String HOUR = "Hour";
	/** Minuteタグ */
	private static final String MINUTE = "Minute";
	/** AE箇所の最大値(SubNo) */
	private static final int AE_SUB_NO_MAX = 4;
	/** AE箇所の最小値(SubNo) */
	private static final int AE_SUB_NO_MIN = 1;
//	インスタンス
	/** XmlDelivererインスタンス */
	private XmlDeliverer Manager;
	/** リクエスト */
	private AttrRecord Request;

	/** コンストラクタ */
	private SyncClosingDay() {
//		処理なし
	}
	/** コンストラクタ
	 * @param rManager XmlDelivererインスタンス
	 */
	public SyncClosingDay(XmlDeliverer rManager) {
		this();
		this.Manager = rManager;
//		復電処理
		resume();
	}
//-------------------------- 復電処理 --------------------------
	/** 復電処理 */
	public void resume() {
//		Accデータ取得
		AccTimeData tmpData = new AccTimeData(Manager.InsFileManager);
//		リクエスト作成
		Request = new AttrRecord();
		// Values are written with Integer.toString, so they carry no zero padding (for example,
		// day 5 is sent as "5").
		Attr dayAttr = new Attr(DAY, Integer.toString(tmpData.getDay()));
		Request.addElement(dayAttr);
		Attr hourAttr = new Attr(HOUR, Integer.toString(tmpData.getHour()));
		Request.addElement(hourAttr);
		Attr minuteAttr = new Attr(MINUTE, Integer.toString(tmpData.getMinute()));
		Request.addElement(minuteAttr);
	}
	
//-------------------------- 同期処理 --------------------------
	/** 締め日同期(AE-sub＆オートサーチ対応機器全て)
	 * @return 結果(true:全同期成功、false:同期失敗機器存在)
	 */
	public boolean syncAll() {
		boolean ret = true;
		// When either flag is false nothing is sent and the result stays true.
		if (OdVersion.CENCONTROLLER == true && OdVersion.APPORTION_ENABLE == true) {
//			同期対象配列取得(AE-sub＆オートサーチ対応機器)
			int[] subNoArray = Manager.InsApportionManager.getEnableAeSubNo(false, true);
			// A failure does not stop the loop; every listed unit is tried and any failure makes
			// the result false.
			for (int i = 0; i < subNoArray.length; i ++) {
//				同期処理呼び出し
				if (sync(subNoArray[i]) == false) {
					ret = false;
				}
			}
		}
		return ret;
	}

	/** 締め日同期
	 * @param aeSubNo AE箇所
	 * @return 結果(true:同期成功、false:同期失敗or引数Error)
	 */
	public boolean sync(int aeSubNo) {
		// The sub number is checked against AE_SUB_NO_MIN (1) and AE_SUB_NO_MAX (4) by
		// ApportionUtil.checkRange.
		if (OdVersion.CENCONTROLLER == false
			|| OdVersion.APPORTION_ENABLE == false
			|| ApportionUtil.checkRange(aeSubNo, AE_SUB_NO_MIN, AE_SUB_NO_MAX) == false ) {
			return false;
		}
//		同期要求
		XmlSender sender = XmlSender.getInstance(0);
		// The same Request object built by resume is sent to every unit.
		boolean ret = sender.sendSetRequest(aeSubNo, TAG_NAME, Request);
		return ret;
	}
	

}
