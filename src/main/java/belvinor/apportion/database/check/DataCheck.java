/*
 * Tracks, for each enabled sub unit, how many calls to checkData in a row found stale data: either
 * the "Acc30Mi" file for checkTime is not the most recent one while IC card data exists for the
 * unit, or, with a meter connected, the "AccM30Mi" file is not the most recent one while the unit
 * has MCP addresses. When the count reaches 144, alert 97 is raised for that unit, and it is
 * cleared once the count is below 144. A passing check resets the count.
 */
package belvinor.apportion.database.check;

import java.util.Calendar;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.AlertStatus;
import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.FileIndex;
import belvinor.apportion.database.data.AppMcpData;
import belvinor.apportion.database.setting.IcApportionDataList;

public class DataCheck {

	/**
	 *	<定数宣言>
	 */
	public static final int		ALERT_CODE						= 97;												// アラームコード(ICカードデータ・最新のログデータ未検出)
	/**
	 * The counter stops at this value, and the alert needs this many failing calls in a row.
	 */
	private static final int	ERROR_COUNT_MAX					= 144;												// 異常状態回数(最大値)
	private static final int	ERROR_COUNT_MIN					= 0;												// 異常状態回数(最小値)
	
	/**
	 *	<メンバ変数>
	 */
	private AlertStatus			InsAlertStatus;																		// アラームステータス
	private XmlDeliverer		Manager;																			// 各種管理オブジェクト
	private int[]				ErrorCount;																			// 異常カウント
	
	/**
	 * コンストラクタ	
	 */
	private DataCheck(){
		InsAlertStatus	= new AlertStatus();
		// Five counters, indexed directly by AeSubNo.
		ErrorCount		= new int[5];
	}
	
	public DataCheck(XmlDeliverer Manager){
		this();
		this.Manager = Manager;
	}

	/*
	 *	ICカードデータ及び最新のログデータの存在を確認します.<br>
	 * 	@param	checkTime		チェックする時刻
	 * 	@return					true:正常終了 false:異常終了
	 */
	public boolean checkData(Calendar checkTime){
		FileIndex	   fileIndex			= FileIndex.getInstance();
		boolean		   result				= true;
		// A meter connection value of 1 enables the log check; any other value disables it for
		// every unit.
		int			   mcpConnect			= (Manager.InsApportion.getMeterConnection() == 1) ? (1) : (0);

		int[] aeSubNo = Manager.InsApportionManager.getEnableAeSubNo(false, false);
		for(int count=0; count<aeSubNo.length; count++){
			boolean icFlag   = false;
			boolean dataflag = false;
			int     mcpFlag  = mcpConnect;
			boolean mdFlag   = false;
			
			// ICカードデータ　検出チェック
			String filename		   = fileIndex.getFileName(aeSubNo[count], "Acc30Mi", checkTime);
			String recentFilename  = fileIndex.getRecentFileName(aeSubNo[count], "Acc30Mi");
			// The data counts as current only when both names exist and match; otherwise staleness
			// only matters if the unit has IC card data.
			if(filename != null && recentFilename != null && filename.equals(recentFilename)){
				dataflag = true;
			}else{
				icFlag = isExistIc(aeSubNo[count]);
			}
			
			// 最新のログデータのチェック
			if(mcpFlag == 1){
				filename	   	= fileIndex.getFileName(aeSubNo[count], "AccM30Mi", checkTime);
				recentFilename  = fileIndex.getRecentFileName(aeSubNo[count], "AccM30Mi");
				if(filename != null && recentFilename != null && filename.equals(recentFilename)){
					mdFlag = true;
				}else{
					// When the log is not current, the unit is checked only if its MCP data opens
					// and lists at least one address; otherwise it is not counted as failing.
					AppMcpData appMcpData = new AppMcpData();
					
					if(appMcpData.open(Manager.InsFileManager, aeSubNo[count])){
						mcpFlag = (appMcpData.getAddress().length > 0) ? (1) : (0);
					}else{
						mcpFlag = 0;
					}
				}
			}
			
			// Example: meter connected, "AccM30Mi" not current, two addresses listed; mcpFlag
			// stays 1 and mdFlag false, so the count rises by one.
			if((icFlag == true && dataflag == false) || (mcpFlag == 1 && mdFlag == false)){
				// カウントアップ(最大値を超えないようにする)
				if(ErrorCount[aeSubNo[count]] < ERROR_COUNT_MAX){
					ErrorCount[aeSubNo[count]]++;
				}
				
				// Any failing unit makes the overall result false.
				result &= false;
			}else{
				// カウント初期化
				ErrorCount[aeSubNo[count]] = ERROR_COUNT_MIN;
			}

			// 異常状態が最大回数に達した場合に警報を発報
			if(ErrorCount[aeSubNo[count]] >= ERROR_COUNT_MAX){
				// アラーム情報を通知
				if(InsAlertStatus.setAlertStatus(ALERT_CODE, aeSubNo[count], 0, true)){
				// MNet警報管理テーブルを更新
					Manager.InsMnetManager.setAlertStatus(ALERT_CODE, aeSubNo[count], 0, true);
				}
			}else{
				// アラーム情報を通知
				if(InsAlertStatus.setAlertStatus(ALERT_CODE, aeSubNo[count], 0, false)){
				// MNet警報管理テーブルを更新
					Manager.InsMnetManager.setAlertStatus(ALERT_CODE, aeSubNo[count], 0, false);
				}
			}
		}

		return result;
	}

	/*
	 *	ICカードデータの存在を確認します.<br>
	 * 	@param	aeSubNo			チェックする子機
	 * 	@return					true:有り false:無し
	 */
	private boolean isExistIc(int aeSubNo){
		IcApportionDataList Instance = Manager.InsApportion.InsIcApportionDataList;
		AttrTable attrTable = new AttrTable("IcApportionDataList");
		Attr     attr	   = null;

		attr = new Attr("AeSubNo", Integer.toString(aeSubNo));
		attrTable.listAttr.addElement(attr);

		// The table is filtered by AeSubNo, so a non-empty record list means IC card data exists
		// for that unit.
		Instance.getRequest(null, attrTable);

		return (attrTable.record.size() > 0);
	}
}
