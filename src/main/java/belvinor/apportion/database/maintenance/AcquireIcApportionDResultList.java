/*
 * Sets the table tag, record tag and file type "AppD" for a result list whose behaviour comes from
 * IcApportionResultList. The public constructor chains to the private one, so TagName is set
 * before Manager. ApportionMaintenance answers get requests for this table name but refuses set
 * requests for it.
 */
package belvinor.apportion.database.maintenance;

import belvinor.apportion.communication.XmlDeliverer;

/** <!-- AcquireIcApportionDResultList --><br>
 *  IC日次按分結果取得クラス<br>
 *
 */
public class AcquireIcApportionDResultList extends IcApportionResultList {
	/** テーブル名 */
	public static final String TABLE_NAME = "AcquireIcApportionDResultList";

	/**
	 * コンストラクタ
	 */
	private AcquireIcApportionDResultList(){
		TagName = TABLE_NAME;
	}
	
	/**
	 * コンストラクタ
	 * @param manager		XmlManagerの派生クラス
	 */
	public AcquireIcApportionDResultList(XmlDeliverer manager){
		this();
		Manager = manager;
	}
	

	/**
	 * レコードタグ名の一意名を応答する。
	 * @return レコードタグ名
	 */
	protected String getRecordName() {
		return "AcquireIcApportionDResultRecord";
	}
	
	/**
	 * ファイル名のタイプを応答する。
	 * @return ファイル名のタイプ
	 */
	protected String getFileType() {
		return "AppD";
	}
}
