/*
 * Mutable state for one meter in the error list: its identity, the threshold and count that decide
 * its alert, and three per-cycle flags set by MeterCheckErrorList.setErrorCount and cleared by its
 * finishSetting. setErrorCount here keeps the count within 0 to 480.
 */
package belvinor.apportion.database.check;

/////////////////////////////////////////////////////////////////////////
// メータチェックエラーレコード
//
public class MeterCheckErrorRecord
{
	// PU のエラー判定回数
	public static final int WARN_METER_COUNT_NUM_PU = 24 * 60 / 3;

	// エラーカウント値の範囲
	private static final int ERROR_COUNT_MAX = WARN_METER_COUNT_NUM_PU;
	/**
	 * WARN_METER_COUNT_NUM_PU is 24 * 60 / 3 = 480, which also caps the error count.
	 */
	private static final int ERROR_COUNT_MIN = 0;

	// レコード値
	private int MeterAeSubNo;  // AE サブレベル番号
	private int MeterAddress;  // メーターアドレス
	private int MeterNo;       // メーター接点番号
	/**
	 * Reassigned on every cycle the record is seen: the day count times 48 for IC/OC meters, or
	 * 480 for PU meters.
	 */
	private int WarnMeterCountNum; // 異常判定回数
	private int ErrorCount;    // エラーカウント値
	private boolean SetTarget;    // インクリメント対象
	private boolean ResetTarget;  // リセット対象
	private boolean IsMonitor;    // 監視対象

	////////////////////////////////////////////////////////////////
	// コンストラクタ
	//
	public MeterCheckErrorRecord(int aeSubNo, int address, int no)
	{
		// 要素を設定
		MeterAeSubNo = aeSubNo;
		MeterAddress = address;
		MeterNo      = no;
		WarnMeterCountNum  = 0;
		ErrorCount   = 0;
		SetTarget    = false;
		ResetTarget  = false;
		IsMonitor    = false;
	}

	////////////////////////////////////////////////////////////////
	// メーター AE サブレベル番号を返す
	//
	public int getMeterAeSubNo()
	{
		return MeterAeSubNo;
	}

	////////////////////////////////////////////////////////////////
	// メーターアドレスを返す
	//
	public int getMeterAddress()
	{
		return MeterAddress;
	}

	////////////////////////////////////////////////////////////////
	// メーター接点番号を返す
	//
	public int getMeterNo()
	{
		return MeterNo;
	}

	////////////////////////////////////////////////////////////////
	// 異常判定回数を返す
	//
	public int getWarnMeterCountNum()
	{
		return WarnMeterCountNum;
	}

	////////////////////////////////////////////////////////////////
	// エラーカウント値を返す
	//
	public int getErrorCount()
	{
		return ErrorCount;
	}

	////////////////////////////////////////////////////////////////
	// インクリメント対象の判定フラグを返す
	//
	public boolean isSetTarget()
	{
		return SetTarget;
	}

	////////////////////////////////////////////////////////////////
	// リセット対象の判定フラグを返す
	//
	public boolean isResetTarget()
	{
		return ResetTarget;
	}

	////////////////////////////////////////////////////////////////
	// 監視対象の判定フラグを返す
	//
	public boolean isMonitor()
	{
		return IsMonitor;
	}

	////////////////////////////////////////////////////////////////
	// 異常判定回数を設定する
	//
	public void setWarnMeterCountNum(int num)
	{
		WarnMeterCountNum = num;
	}

	////////////////////////////////////////////////////////////////
	// エラーカウント値を設定する
	//
	// 範囲外の値は ERROR_COUNT_MIN から ERROR_COUNT_MAX の範囲に補正されます。
	public void setErrorCount(int errorCount)
	{
		// Clamps out-of-range values: 481 is stored as 480 and -2 as 0, so repeated increments
		// stop at 480.
		if (errorCount > ERROR_COUNT_MAX) {
			ErrorCount = ERROR_COUNT_MAX;
		}
		else if (errorCount < ERROR_COUNT_MIN) {
			ErrorCount = ERROR_COUNT_MIN;
		}
		else {
			ErrorCount = errorCount;
		}
	}

	////////////////////////////////////////////////////////////////
	// インクリメント対象の判定フラグを設定する
	//
	public void setSetTarget(boolean isTarget)
	{
		SetTarget = isTarget;
	}

	////////////////////////////////////////////////////////////////
	// リセット対象の判定フラグを設定する
	//
	public void setResetTarget(boolean isTarget)
	{
		ResetTarget = isTarget;
	}

	////////////////////////////////////////////////////////////////
	// 監視対象の判定フラグを設定する
	//
	public void setMonitor(boolean isMonitor)
	{
		IsMonitor = isMonitor;
	}
}
