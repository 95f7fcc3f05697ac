/*
 * Sets the table tag, record tag and file type "AppMMo" for a result list whose behaviour comes
 * from McpApportionResultList. The public constructor chains to the private one, so TagName is set
 * before Manager. ApportionMaintenance answers get requests for this table name but refuses set
 * requests for it.
 */
package belvinor.apportion.database.maintenance;

import belvinor.apportion.communication.XmlDeliverer;

/**<!-- AcquireMcpApportionMoResultList --><br>
 * MCP月次按分結果取得クラス<br>
 *
 */
public class AcquireMcpApportionMoResultList extends McpApportionResultList {
	/** テーブル名 */
	public static final String TABLE_NAME = "AcquireMcpApportionMoResultList";

	/**
	 * コンストラクタ
	 */
	private AcquireMcpApportionMoResultList(){
		TagName = TABLE_NAME;
	}
	
	/**
	 * コンストラクタ
	 * @param manager		XmlManagerの派生クラス
	 */
	public AcquireMcpApportionMoResultList(XmlDeliverer manager){
		this();
		Manager = manager;
	}
	
	/**
	 * レコードタグ名の一意名を応答する。
	 * @return レコードタグ名
	 */
	protected String getRecordName() {
		return "AcquireMcpApportionMoResultRecord";
	}
	
	/**
	 * ファイル名のタイプを応答する。
	 * @return ファイル名のタイプ
	 */
	protected String getFileType() {
		return "AppMMo";
	}
	
	
}
