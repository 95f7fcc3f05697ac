/*
 * Holds one MeterCheckErrorRecord per meter, keyed "AeSubNo:address:meterNo", and keeps these
 * records across check cycles. setErrorCount marks each record for the cycle from the
 * unchanged-meter, running and PU tables. finishSetting then turns the marks into incremented,
 * reset or removed counts and rebuilds the alert table of records at or over their threshold.
 * containsAlertKey and isAlertEmpty read that alert table, so they reflect the last setErrorCount
 * call.
 */
package belvinor.apportion.database.check;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import belvinor.apportion.database.StringUtil;
import belvinor.apportion.database.setting.MeterConnectionRecord;

/////////////////////////////////////////////////////////////////////////
// メータチェックエラーリスト
//
public class MeterCheckErrorList extends Hashtable
{
	// アラートテーブル
	private Hashtable AlertTable = new Hashtable();

	////////////////////////////////////////////////////////////////
	// エラーカウント設定
	//
	public void setErrorCount(Hashtable setTargets, Hashtable meters, int[] monitorAeSubNos, int warnMeterCountDayNum, Hashtable puMeters)
	{
		// meters maps unit keys to connection records; several unit keys on one meter share a
		// single error record.
		for (Enumeration e = meters.keys(); e.hasMoreElements();) {
			String key    = (String)e.nextElement();
			MeterConnectionRecord mcr = (MeterConnectionRecord)meters.get(key);

			// エラーレコードを取得
			String wkKey  = makeKey(mcr.getMeterAeSubNo(), mcr.getMeterAddress(), mcr.getMeterNo());
			MeterCheckErrorRecord mcer = (MeterCheckErrorRecord)get(wkKey);

			if (mcer == null) {
				// エラーレコードが存在しない場合は新規生成
				mcer = new MeterCheckErrorRecord(
					mcr.getMeterAeSubNo(),
					mcr.getMeterAddress(),
					mcr.getMeterNo()
				);

				put(wkKey, mcer);
			}

			// 異常判定回数
			mcer.setWarnMeterCountNum(warnMeterCountDayNum * 24 * 2); // 24時間 * 2回(30分毎)

			// The threshold set just above is the day count times 48 half-hour cycles, so 3 days
			// give 144. Only monitored AeSubNos get flags, and an unflagged record is handled as
			// unmonitored by finishSetting.
			if (Arrays.binarySearch(monitorAeSubNos, mcer.getMeterAeSubNo()) >= 0) {
				// 監視対象
				mcer.setMonitor(true);

				// setTargets holds the unit keys that ran; their meters are incremented and the
				// rest are reset. If one meter serves both a running and an idle unit, both flags
				// are set and finishSetting lets the increment win.
				if (setTargets.containsKey(key)) {
					// インクリメント対象
					mcer.setSetTarget(true);
				}
				else {
					// リセット対象
					mcer.setResetTarget(true);
				}
			}

		}

		// PU を加算:動作状態に関わらず集計対象にします
		for (Enumeration e = puMeters.keys(); e.hasMoreElements();) {
			String key    = (String)e.nextElement();
			MeterConnectionRecord mcr = (MeterConnectionRecord)puMeters.get(key);

			// エラーレコードを取得
			String wkKey  = makeKey(mcr.getMeterAeSubNo(), mcr.getMeterAddress(), mcr.getMeterNo());
			MeterCheckErrorRecord mcer = (MeterCheckErrorRecord)get(wkKey);

			if (mcer == null) {
				// エラーレコードが存在しない場合は新規生成
				mcer = new MeterCheckErrorRecord(
					mcr.getMeterAeSubNo(),
					mcr.getMeterAddress(),
					mcr.getMeterNo()
				);

				put(wkKey, mcer);
			}

			// PU のエラー判定回数は固定
			mcer.setWarnMeterCountNum(MeterCheckErrorRecord.WARN_METER_COUNT_NUM_PU);

			// 監視対象を判定
			if (Arrays.binarySearch(monitorAeSubNos, mcer.getMeterAeSubNo()) >= 0) {
				// 監視対象(常にインクリメント対象とする)
				mcer.setMonitor(true);
				// PU meters are always incremented when monitored, and the fixed threshold of 480
				// replaces any IC/OC threshold set above for the same meter.
				mcer.setSetTarget(true);
			}
		}

		// 設定完了処理
		finishSetting(monitorAeSubNos);
	}

	////////////////////////////////////////////////////////////////
	// アラートテーブルが含むキー文字列を判定する
	//
	public boolean containsAlertKey(Object key)
	{
		return AlertTable.containsKey(key);
	}

	////////////////////////////////////////////////////////////////
	// アラートテーブルが空であるかを判定する
	//
	public boolean isAlertEmpty()
	{
		return AlertTable.isEmpty();
	}

	////////////////////////////////////////////////////////////////
	// 設定完了処理
	//
	// 監視対象となる AeSubNo 情報より、不要になったエラーレコードを削除し、
	// エラーカウントを更新して、回数がしきい値以上となったものをアラート
	// テーブルに追加します。
	//
	// 監視対象とならない AeSubNo に関わるエラーレコードはカウントを更新せず、
	// 回数がしきい値以上であればアラートテーブルに追加します。
	//
	private void finishSetting(int[] monitorAeSubNos)
	{
		// The alert table is rebuilt from scratch, so an alert clears as soon as its record drops
		// below the threshold or is removed.
		AlertTable.clear();

		// 全キーを取得
		for (Enumeration e = keys(); e.hasMoreElements();) {
			String key  = (String)e.nextElement();
			MeterCheckErrorRecord mcer = (MeterCheckErrorRecord)get(key);

			// Flags are only set together with isMonitor, so an unmonitored record never has a
			// target flag. In the else branch, it is removed if its AeSubNo is monitored, meaning
			// its meter was not unchanged this cycle, and is otherwise kept with a frozen count.
			if (mcer.isMonitor()) {
				// 今回の監視対象
				if (mcer.isSetTarget()) {
					// インクリメント対象
					mcer.setErrorCount(mcer.getErrorCount() + 1);

					// With a 1-day setting the threshold is 48, so a meter unchanged for 48 cycles
					// in a row while its unit ran raises an alert. A cycle where the unit did not
					// run resets the count to 0, and a cycle where the meter changed removes the
					// record.
					if (mcer.getErrorCount() >= mcer.getWarnMeterCountNum()) {
						// しきい値を超えている場合はアラートに追加
						AlertTable.put(key, mcer);
					}
				}
				else if (mcer.isResetTarget()) {
					// リセット対象
					mcer.setErrorCount(0);
				}
				else {
					// 本来ここには到達しない
					remove(key);
				}
			}
			else {
				// 今回の監視対象外
				if ((Arrays.binarySearch(monitorAeSubNos, mcer.getMeterAeSubNo()) >= 0) && ! (mcer.isResetTarget() || mcer.isSetTarget())) {
					// 監視対象の AeSubNo に関わるもので上記のターゲットとならない場合は削除
					remove(key);
				}
				else {
					// Kept records of unmonitored AeSubNos stay alerting if their frozen count had
					// reached the threshold.
					if (mcer.getErrorCount() >= mcer.getWarnMeterCountNum()) {
						// しきい値を超えている場合はアラートに追加
						AlertTable.put(key, mcer);
					}
				}
			}

			// フラグを初期化
			mcer.setSetTarget(false);
			// All flags are cleared so the next setErrorCount starts from unmarked records.
			mcer.setResetTarget(false);
			mcer.setMonitor(false);
		}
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
		// Must match MeterCheck.makeKey(int, int, int), which builds the keys used to query the
		// alert table.
		return StringUtil.join(new int[]{aeSubNo, address, no}, ":");
	}
}
