/*
 * Keeps alert raised/cleared states and decides which changes are reported. Each instance maps a
 * key built from list code, instance id and number to the last stored Boolean. The static list is
 * shared by all instances and holds the keys currently raised, so resendAlertStatus can send them
 * again for one instance. The static flag, set by beginDetectChanged and stopDetectChanged,
 * decides whether new raisings are reported.
 */
package belvinor.apportion.database;

import java.util.Hashtable;
import java.util.Vector;

import belvinor.apportion.control.MnetManager;

public class AlertStatus extends Hashtable
{
	private static Vector AlertStatusList = null;
	private static boolean IsDetectChanged = false;

	public static final int ALERT_CODE = 8000;

	// コンストラクター
	public AlertStatus()
	{
		// The shared list is created once, by the first constructor call, and kept for later
		// instances.
		if (AlertStatusList == null) AlertStatusList = new Vector();
	}

	//--------------------------------------------------------------------------------------------------------------------------
	// CheckAlertStatus関数(設定しない状態を最初に設定した場合は、ステータスを変更しない)
	//--------------------------------------------------------------------------------------------------------------------------
	public boolean setAlertStatus(int listCode, int insId, int num, boolean isCurStatus)
	{
		// Returns true for a clearing that changes a stored raised state, and for a raising only
		// while detect mode is on; e.g. a first call with false stores nothing and returns false,
		// then a call with true and detect mode off stores true and still returns false.
		String key = StringUtil.join(new int[]{listCode, insId, num}, ":");

		// 解除コード送信のために状態リストにアラートを登録/削除
		if (isCurStatus)
		{
			// The shared list follows every call, even when no change is reported.
			if (!AlertStatusList.contains(key)) AlertStatusList.addElement(key);
		}
		else
		{
			if (AlertStatusList.contains(key)) AlertStatusList.removeElement(key);
		}

		Boolean preStatus = (Boolean)get(key);
		if (preStatus == null)
		{
			// 初回設定時は発生状態の場合のみ登録する
			if (isCurStatus) put(key, new Boolean(isCurStatus));
			return (isCurStatus && IsDetectChanged);
		}

		if (preStatus.booleanValue() != isCurStatus)
		{
			put(key, new Boolean(isCurStatus));
			return ((!isCurStatus) || IsDetectChanged);
		}

		return false;
	}

	//--------------------------------------------------------------------------------------------------------------------------
	// 比較モードの設定を行う関数
	//--------------------------------------------------------------------------------------------------------------------------
	public static void beginDetectChanged()
	{
		IsDetectChanged = true;
	}

	public static void stopDetectChanged()
	{
		IsDetectChanged = false;
	}

	//--------------------------------------------------------------------------------------------------------------------------
	// 再送コード送信
	//--------------------------------------------------------------------------------------------------------------------------
	public static void resendAlertStatus(MnetManager MnetMan, int insId)
	{
		System.out.println("AlertStatus.resendAlertStatus("+insId+")");

		int[] listCode = {94, 92, 93, 97, 95};
		for(int i=0; i<listCode.length; i++)
		{
			// Code 95 is resent for numbers 0 to 50, the other codes for number 0 only.
			if (listCode[i] == 95)
			{
				// IC内アラーム発報(番号0～50)
				for(int alarmno=0; alarmno<=50; alarmno++)
					resendAlertStatus(MnetMan, listCode[i], insId, alarmno);
			}
			else
			{
				resendAlertStatus(MnetMan, listCode[i], insId, 0);
			}
		}
	}

	private static void resendAlertStatus(MnetManager MnetMan, int listCode, int insId, int num)
	{
		String key = StringUtil.join(new int[]{listCode, insId, num}, ":");

		// Only keys still raised in the shared list are sent, always as raised.
		if (AlertStatusList.contains(key))
		{
			MnetMan.setAlertStatus(listCode, insId, num, true);
		}
	}

	//--------------------------------------------------------------------------------------------------------------------------
	// 解除コードの送信
	//--------------------------------------------------------------------------------------------------------------------------
	public static void setRecoverCode(MnetManager MnetMan, int insId)
	{
		MnetMan.setAlertStatus(ALERT_CODE, insId, 0, false);
	}
}
