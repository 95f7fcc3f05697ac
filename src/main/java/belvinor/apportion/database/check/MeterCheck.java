/*
 * Runs one meter-check cycle: it finds meters whose readings have not changed since the last saved
 * data, decides which of the units wired to those meters were still running, and turns the result
 * into per-meter error counts and per-address alert states. checkMeter drives the cycle. It loads
 * the last-data snapshot and the recent AccM30Mi and Acc30Mi files for AeSubNo 0 to 4, then builds
 * key-indexed tables with getNoMeter, getAocModeUnitTable and getRunnning. It hands these tables
 * to the MeterCheckErrorList field, which keeps counts across calls. Unit tables are keyed
 * "AeSubNo:address:IC|OC|PU" and error records "AeSubNo:address:meterNo", and alert changes are
 * stored in the AlertStatus field and forwarded only when a state flips.
 */
package belvinor.apportion.database.check;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.AlertStatus;
import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.FileIndex;
import belvinor.apportion.database.StringUtil;
import belvinor.apportion.database.data.Acc30MiData;
import belvinor.apportion.database.data.Acc30MiLastData;
import belvinor.apportion.database.data.AccDataRecord;
import belvinor.apportion.database.data.AccLastDataRecord;
import belvinor.apportion.database.data.AccM30MiData;
import belvinor.apportion.database.data.AccMDataRecord;
import belvinor.apportion.database.data.AccMLastDataRecord;
import belvinor.apportion.database.setting.ApportionRefSystemList;
import belvinor.apportion.database.setting.ApportionRefSystemRecord;
import belvinor.apportion.database.setting.IcApportionDataList;
import belvinor.apportion.database.setting.IcApportionDataRecord;
import belvinor.apportion.database.setting.MeterConnectionRecord;
import belvinor.apportion.database.setting.MeterIcConnectionList;
import belvinor.apportion.database.setting.MeterIcConnectionRecord;
import belvinor.apportion.database.setting.MeterOcConnectionList;
import belvinor.apportion.database.setting.MeterOcConnectionRecord;
import belvinor.apportion.database.setting.MeterPuConnectionList;
import belvinor.apportion.database.setting.MeterPuConnectionRecord;
import belvinor.apportion.database.setting.OcApportionDataList;
import belvinor.apportion.database.setting.OcApportionDataRecord;

/////////////////////////////////////////////////////////////////////////
// メータチェック
//
public class MeterCheck
{
	// アラートコード
	public static final int ALERT_CODE = 0x5F;

	// FUN状態のモード
	private static final int MODE_OFF      = 0;  // 停止
	/**
	 * Mode values choose which counter getRunDiffValue compares; they come from getIcMode,
	 * getOcMode and getAocMode, never straight from the settings.
	 */
	private static final int MODE_FUN_IC   = 1;  // IC FUN 起動状態
	private static final int MODE_FUN_OC   = 2;  // OC FUN 起動状態
	private static final int MODE_THERMO   = 3;  // サーモ ON 状態
	private static final int MODE_SAVE     = 4;  // 節電値 UP 状態

	// ハッシュキー文字列
	private static final String IC_KEY = "IC";
	/**
	 * These suffixes separate unit keys by kind; keys with PU_KEY end up only in the PU table
	 * passed to setErrorCount.
	 */
	private static final String OC_KEY = "OC";
	private static final String PU_KEY = "PU";

	// マネージャオブジェクト
	private XmlDeliverer Manager;

	// アラート状態オブジェクト
	private AlertStatus InsAlertStatus = new AlertStatus();

	// メータチェックエラーリスト
	private MeterCheckErrorList ErrorList = new MeterCheckErrorList();

	////////////////////////////////////////////////////////////////
	// デフォルトコンストラクタ
	//
	private MeterCheck()
	{
	}

	////////////////////////////////////////////////////////////////
	// コンストラクタ
	//
	public MeterCheck(XmlDeliverer wkManager)
	{
		// Manager supplies the settings, files, setting lists and alert forwarding used by every
		// check, so it must be set before checkMeter runs.
		this();
		Manager = wkManager;
	}

	////////////////////////////////////////////////////////////////
	// メータチェック
	//
	public boolean checkMeter()
	{
		// メータ接続チェックをする場合は TRUE
		boolean isConnection      = (Manager.InsApportion.getMeterConnection() == 1) ? true : false;

		// メータチェックをする場合には TRUE
		boolean isFailMeterCheck  = (Manager.InsApportion.getWarnMeterCount() == 1) ? true : false;

		// 異常判定を行う日数
		int failMeterCountDayNum  = Manager.InsApportion.getWarnMeterCountDayNum();

		// 監視対象となる AeSubNo を取得
		int[] monitorAeSubNos     = Manager.InsApportionManager.getEnableAeSubNo(true, true);

		// 監視対象を AeSubNo でソート:二分検索のため必須
		Arrays.sort(monitorAeSubNos);

		// 前回データのロード
		Acc30MiLastData accLast = new Acc30MiLastData();

		// If the previous-data file cannot be opened, the cycle returns true before setErrorCount
		// runs, so stored error counts and alert states are left as they were.
		if ( ! accLast.open(Manager.InsFileManager)) {
			// Acc 30Min セットファイルがオープンできない場合は、以降の処理をスキップして終了
			return true; // アラート未検出として終了
		}

		// 入出力チェック
		Hashtable noMeterIcOc   = new Hashtable();

		// AOC モードを適用する OC ユニットテーブル
		Hashtable aocModeUnits   = new Hashtable();

		// PU メータテーブル
		Hashtable noMeterPu     = new Hashtable();

		// Both settings must equal 1. Otherwise these tables stay empty, and setErrorCount then
		// removes error records whose meter AeSubNo is monitored, while records for other AeSubNos
		// keep their counts and can still alert.
		if (isConnection && isFailMeterCheck) {
			// 現時点の ACCM30Min データを取得
			AccM30MiData[] accMNow = loadAccM30MiData(monitorAeSubNos);

			// メーター接続関係
			MeterIcConnectionRecord[] micr = getMeterIcConnectionRecords();
			MeterOcConnectionRecord[] mocr = getMeterOcConnectionRecords();
			MeterPuConnectionRecord[] mpucr = getMeterPuConnectionRecords();

			// 入出力チェック対象の取得
			noMeterIcOc.putAll(getNoMeter(accMNow, accLast, micr, IC_KEY));
			// IC and OC results share one table and the suffix keeps their keys apart, but two
			// connections with the same unit AeSubNo and address leave only the last one put.
			noMeterIcOc.putAll(getNoMeter(accMNow, accLast, mocr, OC_KEY));

			// The AOC table is built from the OC connections only; getRunnning uses it to switch
			// the listed OC units to the AOC mode.
			aocModeUnits.putAll(getAocModeUnitTable(mocr));

			// PU meters go to a separate table because setErrorCount counts them whenever their
			// reading is unchanged, without the running test.
			noMeterPu.putAll(getNoMeter(accMNow, accLast, mpucr, PU_KEY));
		}

		// メータチェック
		Hashtable runnning  = new Hashtable();

		// Only unchanged IC/OC meters whose unit shows activity in the Acc30Mi data reach
		// runnning; setErrorCount increments those and resets the other unchanged ones.
		if (isConnection && isFailMeterCheck) {
			// 現時点の ACC30Min データを取得
			Acc30MiData[] accNow = loadAcc30MiData(monitorAeSubNos);

			// メータが動作しているか判定
			runnning.putAll(getRunnning(accNow, accLast, noMeterIcOc, aocModeUnits));
		}

		// エラー設定
		ErrorList.setErrorCount(runnning, noMeterIcOc, monitorAeSubNos, failMeterCountDayNum, noMeterPu);

		// ErrorList keeps its records between calls, so this log also lists records for
		// unmonitored AeSubNos kept from earlier cycles.
		if ( ! ErrorList.isEmpty()) {
			// エラーカウントが存在する場合は出力
			Vector v = new Vector(ErrorList.size());

			for (Enumeration e = ErrorList.keys(); e.hasMoreElements();) v.addElement(e.nextElement());

			String[] keys = (String[])v.toArray(new String[0]);

			// Keys are sorted as strings, so "10:1:1" is printed before "2:1:1".
			Arrays.sort(keys);

			StringBuffer sb = new StringBuffer();

			sb.append("\n[App(MeterCheck)] error count.");

			for (int i=0; i<keys.length; i++) {
				MeterCheckErrorRecord mser = (MeterCheckErrorRecord)ErrorList.get(keys[i]);

				sb.append("\n ");
				sb.append(mser.getMeterAeSubNo()    );
				sb.append('-');
				// Each line reads AeSubNo-address-meterNo[count], with the address and count
				// padded to width 3 by padLeft.
				sb.append(StringUtil.padLeft(mser.getMeterAddress(), 3));
				sb.append('-');
				sb.append(mser.getMeterNo()         );
				sb.append('[');
				sb.append(StringUtil.padLeft(mser.getErrorCount(), 3));
				sb.append(']');

				// monitorAeSubNos is still the sorted list here, as binarySearch needs; records
				// outside it keep their count unchanged and are only reported.
				if (Arrays.binarySearch(monitorAeSubNos, mser.getMeterAeSubNo()) < 0) {
					// 監視対象でない場合は・・・
					sb.append(" fail monitor. stop count.");
				}
			}

			// エラー数出力
			System.out.println(sb.toString());
		}

		// アラート状態を設定する AeSubNo を取得
		monitorAeSubNos = Manager.InsApportionManager.getEnableAeSubNo(true, false);

		// Alerts are published for the AeSubNos from a second getEnableAeSubNo call with other
		// flags; this list is only iterated, so it is not sorted. Each address from 0 to 50 is
		// alerting when any meter number from 1 to 4 at it is in the alert table, so records with
		// other addresses or numbers never raise an alert state here.
		for (int i=0; i<monitorAeSubNos.length; i++) {
			for (int address=0; address<=50; address++) {
				boolean isAlert = false;

				for (int no=1; no<=4; no++) {
					String key = makeKey(monitorAeSubNos[i], address, no);

					if (ErrorList.containsAlertKey(key)) {
						isAlert = true;
						break;
					}
				}

				// アラート状態が変化した場合は通知
				if (InsAlertStatus.setAlertStatus(ALERT_CODE, monitorAeSubNos[i], address, isAlert)) {
					// setAlertStatus reports whether the stored state changed, so the manager is
					// told only on a transition, not on every cycle.
					Manager.InsMnetManager.setAlertStatus(ALERT_CODE, monitorAeSubNos[i], address, isAlert);
				}
			}
		}

		// アラートが無い場合は TRUE
		return ErrorList.isAlertEmpty();
	}

	////////////////////////////////////////////////////////////////
	// 部品に必要な ACCM30MiData を取得するメソッド
	//
	private AccM30MiData[] loadAccM30MiData(int[] monitorAeSubNos)
	{
		// Slot i holds the data for AeSubNo i. Every slot gets an object, but open is called only
		// when a recent file exists and i is monitored. Callers index this array with meter
		// AeSubNos, which must lie in 0 to 4.
		AccM30MiData[] retObj = new AccM30MiData[5];

		// 各レベルの ACCM30Min データをファイルから取得
		for (int aeSubNo=0; aeSubNo<=4; aeSubNo++) {
			String latest = FileIndex.getInstance().getRecentFileName(aeSubNo, "AccM30Mi");
			retObj[aeSubNo] = new AccM30MiData();

			// binarySearch relies on the caller having sorted monitorAeSubNos.
			if ((latest != null) && (Arrays.binarySearch(monitorAeSubNos, aeSubNo) >= 0)) {
				// latest が null でない かつ 監視対象の aeSubNo である場合は open する
				retObj[aeSubNo].open(Manager.InsFileManager, aeSubNo, latest);
			}
		}

		return retObj;
	}

	////////////////////////////////////////////////////////////////
	// ACC30MinData を取得するメソッド
	//
	private Acc30MiData[] loadAcc30MiData(int[] monitorAeSubNos)
	{
		// Same layout as loadAccM30MiData: five slots by AeSubNo, opened only for monitored
		// AeSubNos that have a recent Acc30Mi file.
		Acc30MiData[] retObj = new Acc30MiData[5];

		// 各レベルの ACC30Min データをファイルから取得
		for (int aeSubNo=0; aeSubNo<=4; aeSubNo++) {
			String latest = FileIndex.getInstance().getRecentFileName(aeSubNo, "Acc30Mi");
			retObj[aeSubNo] = new Acc30MiData();

			if ((latest != null) && (Arrays.binarySearch(monitorAeSubNos, aeSubNo) >= 0)) {
				// latest が null でない かつ 監視対象の aeSubNo である場合は open する
				retObj[aeSubNo].open(Manager.InsFileManager, aeSubNo, latest);
			}
		}

		return retObj;
	}

	////////////////////////////////////////////////////////////////
	// 入出力の監視ができていないことを調べるメソッド
	//
	// 戻り値はハッシュテーブルの中にユニットキーとして makeKey で生成した
	// ユニット情報文字列をキーとし、値にセットされた MeterConnectionRecord
	// クラスを格納する
	//
	private Hashtable getNoMeter(AccM30MiData[] accMNow, Acc30MiLastData accLast, MeterConnectionRecord[] mcList, String notKey)
	{
		// A connection qualifies when both the current and previous records exist for its meter,
		// at least one of modes 1 to 5 has a value on both sides, and every such value is equal.
		// The entry is keyed by the unit's AeSubNo and address plus notKey, so later checks look
		// up the unit while the value still carries the meter identity.
		Hashtable monitorTable = new Hashtable();

		for (int i=0; i<mcList.length; i++) {
			// Records are found by meter AeSubNo and address; the meter number then selects the
			// value inside each record.
			AccMDataRecord  mdr = accMNow[mcList[i].getMeterAeSubNo()].getRecord(mcList[i].getMeterAddress());
			AccMLastDataRecord ld = accLast.getMcRecord(mcList[i].getMeterAeSubNo(), mcList[i].getMeterAddress());

			if (mdr != null && ld != null) {
				// データが取得できている場合に・・・
				boolean isNoData  = true;  // 現時点ですべてのモードのデータが未取得である場合には TRUE
				boolean isNoDiff  = true;  // 前回とすべてのモードのデータが同じである場合には TRUE

				for (int m=1; m<=5; m++) {
					int present = mdr.getMeterValue(m, mcList[i].getMeterNo());
					int preStop = ld.getMeterValue(m, mcList[i].getMeterNo());

					// A mode where either side is -1 is not compared and does not count as data.
					if (present == -1 || preStop == -1) {
						// モードは N/A の場合は nop
						continue;
					}

					// 現時点のいずれかのモードでデータが存在
					isNoData = false;

					if (present == preStop) {
						// 現在と前回のデータが同じ場合は比較を継続
						continue;
					}
					else {
						// 現在と前回のデータは異なる
						isNoDiff = false;
						// One differing mode is enough to show that the meter moved, so the
						// remaining modes are not read.
						break;
					}
				}

				// Example: current {120, -1, 80, -1, -1} and previous {120, 50, 80, -1, -1}
				// compare only modes 1 and 3, which are equal, so the connection is recorded. If
				// every mode were -1 on one side, it would be skipped as having no data.
				if (isNoData || ! isNoDiff) {
					// データが無い、または値の変化がある場合は対象外
					continue;
				}

				// 現時点のデータが取得できているが、前回とすべてのモードのデータが同じである
				monitorTable.put(
					makeKey(
						mcList[i].getUnitAeSubNo(),
						mcList[i].getUnitAddress(),
						notKey
					),
					mcList[i]
				);

			}
		}

		return monitorTable;
	}

	////////////////////////////////////////////////////////////////
	// 動作していることを調べるメソッド
	//
	// 戻り値は動作実績のある MeterConnectionRecord クラスをハッシュテーブルに格納して返す
	//
	private Hashtable getRunnning(Acc30MiData[] accNow, Acc30MiLastData accLast, Hashtable monitorMeters, Hashtable modeCheck)
	{
		// For each unchanged meter, the unit behind its key is tested for activity. IC units use
		// the IC mode on their own address, and OC units sum over the reference systems of that OC
		// address. Keys found in neither unit table are skipped.
		Hashtable monitorRunning = new Hashtable();

		// IC/OC ユニット Table
		Hashtable  icUnitTable = getIcUnitTable();
		Hashtable  ocUnitTable = getOcUnitTable();

		// mode 取得
		int icMode = getIcMode();
		int ocMode = getOcMode();
		int aocMode = getAocMode();

		for (Enumeration e = monitorMeters.keys(); e.hasMoreElements();) {
			String key = (String)e.nextElement(); // 監視キー

			MeterConnectionRecord mcr = (MeterConnectionRecord)monitorMeters.get(key);

			// メーター差分値
			int meterDiff = 0;

			// The key suffix decides the branch: an "IC" key can only match the IC table and an
			// "OC" key only the OC table.
			if (icUnitTable.containsKey(key)) {
				// IC アドレス
				meterDiff = getRunDiffValue(icMode, accNow[mcr.getUnitAeSubNo()].getRecord(mcr.getUnitAddress()), accLast.getIcRecord(mcr.getUnitAeSubNo(), mcr.getUnitAddress()));
			}

			else if (ocUnitTable.containsKey(key)) {
				// OC アドレス
				ApportionRefSystemRecord[] arsrAry = getApportionRefSystemRecords(mcr.getUnitAeSubNo(), mcr.getUnitAddress());

				// OC FC のモード
				int ocFcMode = ocMode;

				// Units that share a meter with an OC connection whose unit address is in 1 to 50
				// use the AOC mode setting instead of the OC one.
				if (modeCheck.containsKey(key)) {
					// AOC モードを適用する
					ocFcMode = aocMode;
				}

				for (int i=0; i<arsrAry.length; i++) {
					// Only reference systems with model 0 or 1 contribute. Their current and last
					// records are both read at the reference system's own address, the last one
					// through getIcRecord.
					if (arsrAry[i].getModel() == 0 || arsrAry[i].getModel() == 1) {
						meterDiff += getRunDiffValue(ocFcMode, accNow[mcr.getUnitAeSubNo()].getRecord(arsrAry[i].getAddress()), accLast.getIcRecord(mcr.getUnitAeSubNo(), arsrAry[i].getAddress()));
					}
				}
			}

			else {
				// ユニットリストの中に存在しない場合は nop
				continue;
			}

			// Any positive difference, from the IC unit or the OC sum, marks the unit as having
			// run while its meter stood still.
			if (meterDiff > 0) {
				// 動作実績あり
				monitorRunning.put(key, mcr);
			}
		}

		return monitorRunning;
	}

	////////////////////////////////////////////////////////////////
	// 差分値を計算するメソッド
	//
	private int getRunDiffValue(int mode, AccDataRecord acc, AccLastDataRecord accS)
	{
		// Only getIcMode can yield MODE_OFF, so an IC unit is never counted as running when the IC
		// mode setting is 0.
		if (mode == MeterCheck.MODE_OFF) {
			return 0;
		}

		int nowData = -1;
		int preData = -1;

		// Sums the five per-mode values of the chosen counter for the current and previous
		// records; a null record leaves its total at -1. MODE_FUN_IC and MODE_FUN_OC read the same
		// current counter but different previous ones, and any unmatched mode falls to the thermo
		// counter.
		for (int j=1; j<=5; j++) {
			if (acc != null) {
				int data = -1;

				if (mode == MeterCheck.MODE_FUN_IC) {
					// IC モード
					data = acc.getFanTime(j);
				}

				else if (mode == MeterCheck.MODE_FUN_OC) {
					// OC モード
					data = acc.getFanTime(j);
				}

				else if (mode == MeterCheck.MODE_SAVE) {
					// 節電値UPモード
					data = acc.getSaveValue(j);
				}

				else {
					// サーモモード
					data = acc.getThermoTime(j);
				}

				// The first valid value replaces the -1 start instead of adding to it: values 10,
				// -1, 5 give -1, then 10, then 15.
				if (data != -1) {
					// -1 は N/A
					nowData = nowData - ((nowData == -1) ? -1 : 0) + data;
				}
			}

			if (accS != null) {
				int data = -1;

				if (mode == MeterCheck.MODE_FUN_IC) {
					// IC モード
					data = accS.getFanTimeIc(j);
				}

				else if (mode == MeterCheck.MODE_FUN_OC) {
					// OC モード
					data = accS.getFanTimeOc(j);
				}

				else if (mode == MeterCheck.MODE_SAVE) {
					// 節電値 UP
					data = accS.getSaveValue(j);
				}

				else {
					// サーモモード
					data = accS.getThermoTime(j);
				}

				// Same accumulation for the previous record, read through the IC- or OC-specific
				// fan getter.
				if (data != -1) {
					// -1 は N/A
					preData = preData - ((preData == -1) ? -1 : 0) + data;
				}
			}
		}

		// No current value gives 0. No previous value gives the current total, because preData is
		// only reset and never subtracted. Otherwise the result is the absolute change, so now 15
		// and before 12 give 3, as do 12 and 15.
		if (nowData == -1) {
			// 全て N/A
			nowData = 0;
		}
		else if (preData == -1) {
			// 前回は全て N/A
			preData = 0;
		}
		else {
			// 差分を計算
			nowData = Math.abs(nowData  - preData);
		}

		// 差分値
		return nowData;
	}

	////////////////////////////////////////////////////////////////
	// MeterIcConnectionRecord を取得するメソッド
	//
	private MeterIcConnectionRecord[] getMeterIcConnectionRecords()
	{
		// 検索条件は全取得
		MeterIcConnectionList insList = Manager.InsApportion.InsMeterIcConnectionList;
		// No filter attributes are added, so the request asks for every IC connection record.
		AttrTable attrTable = new AttrTable("MeterIcConnectionList");

		insList.getRequest(null, attrTable);

		Vector vector = new Vector(attrTable.record.size());

		for (int i=0; i<attrTable.record.size(); i++) {
			// record変換
			MeterIcConnectionRecord record = MeterIcConnectionRecord.changeMeterIcConnectionRecord(
				attrTable,
				(AttrRecord)attrTable.record.elementAt(i)
			);

			// Rows that changeMeterIcConnectionRecord turns into null are dropped, so the array
			// can be shorter than the table.
			if (record != null) {
				vector.addElement(record);
			}
		}

		MeterIcConnectionRecord[] retObj = new MeterIcConnectionRecord[vector.size()];
		vector.copyInto(retObj);

		return retObj;
	}

	////////////////////////////////////////////////////////////////
	// MeterOcConnectionRecord を取得するメソッド
	//
	private MeterOcConnectionRecord[] getMeterOcConnectionRecords()
	{
		// 検索条件は全取得
		MeterOcConnectionList insList = Manager.InsApportion.InsMeterOcConnectionList;
		// Same pattern as getMeterIcConnectionRecords, for OC connections.
		AttrTable attrTable = new AttrTable("MeterOcConnectionList");

		insList.getRequest(null, attrTable);

		Vector vector = new Vector(attrTable.record.size());

		for (int i=0; i<attrTable.record.size(); i++) {
			// record変換
			MeterOcConnectionRecord record = MeterOcConnectionRecord.changeMeterOcConnectionRecord(
				attrTable,
				(AttrRecord)attrTable.record.elementAt(i)
			);

			if (record != null) {
				vector.addElement(record);
			}
		}

		MeterOcConnectionRecord[] retObj = new MeterOcConnectionRecord[vector.size()];
		vector.copyInto(retObj);

		return retObj;
	}

	////////////////////////////////////////////////////////////////
	// MeterPuConnectionRecord を取得するメソッド
	//
	private MeterPuConnectionRecord[] getMeterPuConnectionRecords()
	{
		// 検索条件は全取得
		MeterPuConnectionList insList = Manager.InsApportion.InsMeterPuConnectionList;
		// Same pattern again, for PU connections.
		AttrTable attrTable = new AttrTable("MeterPuConnectionList");

		insList.getRequest(null, attrTable);

		Vector vector = new Vector(attrTable.record.size());

		for (int i=0; i<attrTable.record.size(); i++) {
			// record変換
			MeterPuConnectionRecord record = MeterPuConnectionRecord.changeMeterPuConnectionRecord(
				attrTable,
				(AttrRecord)attrTable.record.elementAt(i)
			);

			if (record != null) {
				vector.addElement(record);
			}
		}

		MeterPuConnectionRecord[] retObj = new MeterPuConnectionRecord[vector.size()];
		vector.copyInto(retObj);

		return retObj;
	}

	////////////////////////////////////////////////////////////////
	// ユニットアドレスが 1-50 の範囲内であるユニットと同じメータに
	// 接続された OC ユニットのテーブルを作成するメソッド
	//
	// OC アドレス情報でキーを作成し値に MeterConnectionRecord を設定してリターンする
	//
	private Hashtable getAocModeUnitTable(MeterConnectionRecord[] mcList)
	{
		// Uses two passes. The first collects the meter keys of connections whose unit address
		// passes checkRange for 1 to 50. The second adds every connection on one of those meters,
		// so all OC units wired to the same meter as such a unit are marked. Each indexOf is a
		// linear scan of aocList.
		Hashtable retTable = new Hashtable();

		// 該当するメータリストを作成
		Vector aocList = new Vector();

		for (int i=0; i<mcList.length; i++) {
			// ユニットアドレスが 1-50 の範囲内
			if (ApportionUtil.checkRange(mcList[i].getUnitAddress(), 1, 50) == true) {
				aocList.addElement(
					makeKey(
						mcList[i].getMeterAeSubNo(),
						mcList[i].getMeterAddress(),
						mcList[i].getMeterNo()
					)
				);
			}
		}

		for (int i=0; i<mcList.length; i++) {
			// リストに含まれるメーター
			if (aocList.indexOf(
					makeKey(
						mcList[i].getMeterAeSubNo(),
						mcList[i].getMeterAddress(),
						mcList[i].getMeterNo()
					)
				) > -1) {
				// Keyed by unit AeSubNo, unit address and "OC", the same form getNoMeter uses, so
				// getRunnning can match it against the unchanged-meter keys.
				retTable.put(
					makeKey(
						mcList[i].getUnitAeSubNo(),
						mcList[i].getUnitAddress(),
						OC_KEY
					),
					mcList[i]
				);
			}
		}

		return retTable;
	}

	////////////////////////////////////////////////////////////////
	// 指定の ApportionRefSystemRecord を取得する
	//
	private ApportionRefSystemRecord[] getApportionRefSystemRecords(int aeSubNo, int ocAddress)
	{
		// Only reference systems for this AeSubNo and OC address are requested, through the two
		// filter attributes added below.
		ApportionRefSystemList insList = Manager.InsApportion.InsApportionRefSystemList;
		AttrTable attrTable = new AttrTable("ApportionRefSystemList");

		attrTable.listAttr.addElement(new Attr("AeSubNo","" + aeSubNo));
		attrTable.listAttr.addElement(new Attr("OcAddress","" + ocAddress));

		insList.getRequest(null, attrTable);

		Vector vector = new Vector(attrTable.record.size());

		for (int i=0; i<attrTable.record.size(); i++) {
			// record変換
			ApportionRefSystemRecord record = ApportionRefSystemRecord.changeApportionRefSystemRecord(
				attrTable,
				(AttrRecord)attrTable.record.elementAt(i)
			);

			if (record != null) {
				vector.addElement(record);
			}
		}

		ApportionRefSystemRecord[] retObj = new ApportionRefSystemRecord[vector.size()];
		vector.copyInto(retObj);

		return retObj;
	}

	////////////////////////////////////////////////////////////////
	// IC ユニット Table を取得する
	//
	// Table には IC アドレスの情報からキーを作成し値に "" を設定してリターンする
	//
	private Hashtable getIcUnitTable()
	{
		// Collects the IC unit addresses registered for each AeSubNo from 0 to 4 as
		// "AeSubNo:address:IC" keys. The value is an empty string because a Hashtable rejects null
		// values and only the keys are used.
		IcApportionDataList insList = Manager.InsApportion.InsIcApportionDataList;
		Hashtable retTable = new Hashtable();

		// レベル分のデータロード
		for (int aeSubNo=0; aeSubNo<=4; aeSubNo++) {
			AttrTable attrTable = new AttrTable("IcApportionDataList");
			attrTable.listAttr.addElement(new Attr("AeSubNo","" + aeSubNo));

			insList.getRequest(null, attrTable);

			for (int i=0; i<attrTable.record.size(); i++) {
				// record変換
				IcApportionDataRecord record = IcApportionDataRecord.changeIcApportionDataRecord(
					attrTable,
					(AttrRecord)attrTable.record.elementAt(i)
				);

				if (record != null) {
					retTable.put(makeKey(aeSubNo, record.getAddress(), IC_KEY), "");
				}
			}
		}

		return retTable;
	}

	////////////////////////////////////////////////////////////////
	// OC ユニット Table を取得する
	//
	// Table には OC アドレスの情報からキーを作成し値に "" を設定してリターンする
	//
	private Hashtable getOcUnitTable()
	{
		// Same as getIcUnitTable for OC units, keyed with the "OC" suffix.
		OcApportionDataList insList = Manager.InsApportion.InsOcApportionDataList;
		Hashtable retTable = new Hashtable();

		// レベル分のデータロード
		for (int aeSubNo=0; aeSubNo<=4; aeSubNo++) {
			AttrTable attrTable = new AttrTable("OcApportionDataList");
			attrTable.listAttr.addElement(new Attr("AeSubNo","" + aeSubNo));

			insList.getRequest(null, attrTable);

			for (int i=0; i<attrTable.record.size(); i++) {
				// record変換
				OcApportionDataRecord record = OcApportionDataRecord.changeOcApportionDataRecord(
					attrTable,
					(AttrRecord)attrTable.record.elementAt(i)
				);

				if (record != null) {
					retTable.put(makeKey(aeSubNo, record.getAddress(), OC_KEY), "");
				}
			}
		}

		return retTable;
	}

	////////////////////////////////////////////////////////////////
	// 登録されている IC モードを取得する
	//
	private int getIcMode()
	{
		// Setting 0 turns the IC check off; any other value compares fan time.
		switch (Manager.InsApportion.getIcMode()) {
			case 0:
				return MODE_OFF;
			default:
				return MODE_FUN_IC;
		}
	}

	////////////////////////////////////////////////////////////////
	// 登録されている OC FC モードを取得する(AOC モード以外)
	//
	private int getOcMode()
	{
		// 1 selects thermo time, 2 selects fan time, and every other value, 0 included, selects
		// the save value, so the OC check is never switched off here.
		switch (Manager.InsApportion.getOcMode()) {
			case 1:
				return MODE_THERMO;
			case 2:
				return MODE_FUN_OC;
			default:
				return MODE_SAVE;
		}
	}

	////////////////////////////////////////////////////////////////
	// 登録されている AOC モードを取得する
	//
	private int getAocMode()
	{
		// Same mapping as getOcMode, applied to the AOC setting.
		switch (Manager.InsApportion.getAocMode()) {
			case 1:
				return MODE_THERMO;
			case 2:
				return MODE_FUN_OC;
			default:
				return MODE_SAVE;
		}
	}

	////////////////////////////////////////////////////////////////
	// キー文字列を生成
	//
	// 例:
	//   AeSubNo アドレス IC/OC
	//     1         2       IC
	// からキーを "1:2:IC" で生成する
	//
	private String makeKey(int aeSubNo, int address, String param)
	{
		// Unit keys end in IC, OC or PU, so they never equal a meter key from the int overload,
		// whose last part is a number.
		String[] key = new String[3];

		key[0] = "" + aeSubNo;
		key[1] = "" + address;
		key[2] = param;

		return StringUtil.join(key, ":");
	}

	////////////////////////////////////////////////////////////////
	// キー文字列を生成
	//
	// 例:
	//   AeSubNo アドレス 部品No
	//     1         2       4
	// からキーを "1:2:4" で生成する
	//
	private String makeKey(int aeSubNo, int address, int no)
	{
		// Must produce the same text as MeterCheckErrorList.makeKey, because checkMeter looks up
		// keys built here in that list's alert table.
		return StringUtil.join(new int[]{aeSubNo, address, no}, ":");
	}
}
