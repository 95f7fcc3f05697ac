/*
 * Keeps current and previous clock readings, both as Calendars and as millisecond values, and
 * updates them on each mainControl call. mainControl reads a 15-byte status from InsMnetManager.
 * When the call returns 1 and the first byte is 1, it treats the tick as a clock change: now moves
 * to prev and both millisecond values are set equal. Otherwise it clears the change flag and
 * either advances normally or, if the system clock reads earlier than the stored time, sets the
 * adjust flag and keeps the stored current time. The Calendar getters and mainControl lock on the
 * instance; the millisecond and flag getters do not.
 */
package belvinor.apportion.database;

import java.util.Calendar;

import belvinor.apportion.communication.XmlDeliverer;

/**
 * タイマーマネージャ。
 */
public class TimerManager extends OpenDuet {
	private static final int MON_OFFSET = 1;

	/**
	 * [msec]単位の現在時刻
	 */
	private long timeNow = 0;

	/**
	 * [msec]単位の現在時刻のひとつ前の時刻
	 */
	private long timePrev = 0;

	/**
	 * Calender(年:月:日:時:分:秒)単位の時刻
	 */
	private Calendar calndrNow;

	/**
	 * Calender(年:月:日:時:分:秒)単位の１つ前の時刻
	 */
	private Calendar calndrPrev;

	/**
	 * 時刻変更状態フラグ
	 */
	private boolean clockChgSt = false;

	/**
	 * 時刻調整状態フラグ
	 */
	private boolean clockAdjSt = false;

	/**
	 * コンストラクタ。
	 */
	public TimerManager() {
		super();
		// Previous and current start out equal, so the first interval between them is zero.
		timeNow = System.currentTimeMillis();
		timePrev = timeNow;

		calndrNow = Calendar.getInstance();
		// A clone, so previous and current are separate objects from the start.
		calndrPrev = (Calendar) calndrNow.clone();
	}

	/**
	 * コンストラクタ。
	 *
	 * @param xmlDeliverer xmlDeliverer
	 */
	public TimerManager(XmlDeliverer xmlDeliverer) {
		this();
		// Manager is dereferenced in mainControl, and the no-argument constructor does not assign
		// it here.
		Manager = xmlDeliverer;
	}

	/**
	 * 現在の時刻データを単位【年:月:日:時:分:秒】で取り出す。
	 */
	public synchronized Calendar getCalendarNow() {
		// Returns a copy, so callers cannot alter the stored time.
		return (Calendar) calndrNow.clone();
	}

	/**
	 * １つ前の時刻データを単位【年:月:日:時:分:秒】で取り出す。
	 */
	public synchronized Calendar getCalendarPrev() {
		return (Calendar) calndrPrev.clone();
	}

	/**
	 * 現在の時刻データを単位【msec】で取り出す。
	 */
	public long getTimeNow() {
		// Read without the lock that guards the Calendar getters.
		return timeNow;
	}

	/**
	 * １つ前の時刻データを単位【msec】で取り出す。
	 */
	public long getTimePrev() {
		return timePrev;
	}

	/**
	 * 時刻変更状態フラグを取り出す。
	 */
	public boolean isTimeChange() {
		return clockChgSt;
	}

	/**
	 * 時刻調整状態フラグを取り出す。
	 */
	public boolean isTimeAdjust() {
		return clockAdjSt;
	}

	/**
	 * ＭＳＮｅｔからのタイマトリガ毎の処理を行う。
	 */
	public void mainControl() {
		synchronized (this) {
			Calendar calndrTmp = Calendar.getInstance();
			long timeTmp = System.currentTimeMillis();
			// Set to 1 only when the status call returns 1 and the first status byte is 1.
			int tm_ok = 0;

			// -----------------------------------------------------
			// 時刻変更情報の読出し
			// -----------------------------------------------------
			byte[] tag_rtc = new byte[15];

			// The buffer is filled by this call; the bytes from offsets 1 and 8 are formatted
			// later only for the log lines.
			if (Manager.InsMnetManager.getTimeChangeStatus(tag_rtc) == 1) {
				if (tag_rtc[0] == 1) {
					System.out.println("\n[App_TimerManager: ClockChg_TAG true]");
					// The clock is read again after the status call, so the stored time is taken
					// after the change was reported.
					calndrTmp = Calendar.getInstance();
					timeTmp = System.currentTimeMillis();
					tm_ok = 1;
				}
			}

			// -----------------------------------------------------
			// 現在の時刻データの更新 & 時刻変更状態フラグ＆時刻調整状態フラグの設定
			// -----------------------------------------------------
			if (tm_ok == 1) {
				// RTC正常＝時刻変更
				clockChgSt = true;
				clockAdjSt = false;

				{
					// 情報表示
					System.out.println("[App_TimerManager: (ClockChg_TAG) calndrPrev="
							+ calndr2str(calndrPrev) + " calndrNow=" + calndr2str(calndrNow) + " calndrTmp="
							+ calndr2str(calndrTmp) + "]");
					System.out
							.println("[App_TimerManager: (ClockChg_TAG) OldRTC=" + tagTime2str(tag_rtc, 8)
									+ " NewRTC=" + tagTime2str(tag_rtc, 1) + "]");
				}

				// 時刻変更更新
				calndrPrev = (Calendar) calndrNow.clone();
				calndrNow = (Calendar) calndrTmp.clone();
				timePrev = timeTmp;
				// Equal values make the prev-to-now span zero on the tick that reports a change.
				timeNow = timePrev; // 時刻変更時は前回値と現在値を同じにする
			} else {
				// RTC異常＝時刻調整
				clockChgSt = false;

				// A mismatch only adds log output; the state updates below are the same either
				// way.
				if (StringUtil.toDateTimeString(calndrNow).equals(StringUtil.toDateTimeString(calndrTmp))) {
					// 時刻一致
				} else {
					// 時刻不一致
					{
						// 情報表示
						System.out.println("\n[App_TimerManager: (NOT_ClockChg_TAG) calndrPrev="
								+ calndr2str(calndrPrev) + " calndrNow=" + calndr2str(calndrNow) + " calndrTmp="
								+ calndr2str(calndrTmp) + "]");
						System.out.println("[App_TimerManager: (NOT_ClockChg_TAG) OldRTC="
								+ tagTime2str(tag_rtc, 8) + " NewRTC=" + tagTime2str(tag_rtc, 1) + "]");
					}
				}

				// If the system clock now reads earlier than the stored current time, the stored
				// current time is kept and prev is made equal to it. Example: timeNow 1000 and
				// timeTmp 900 set the adjust flag, and both timePrev and timeNow stay at 1000.
				if (timeNow > timeTmp) {
					// 時刻調整実行中
					clockAdjSt = true;
					calndrPrev = (Calendar) calndrNow.clone();
					timePrev = timeNow;
				} else {
					// 時刻調整OFF
					clockAdjSt = false;
					calndrPrev = (Calendar) calndrNow.clone();
					calndrNow = (Calendar) calndrTmp.clone();
					timePrev = timeNow;
					timeNow = timeTmp;
				}
			}
		}
	}

	// +--------------------+
	// | Calendar2文字列処理 |
	// +--------------------+
	/**
	 * 時刻データをＡＳＣＩＩ文字列に変換する。
	 * 
	 * @param calndr 時刻(省略可)
	 * @return 変換後の時刻文字列
	 */
	public static String calndr2str(Calendar calndr) {
		// A null calendar yields an empty string.
		String result = "";
		int i1, i2, i3, i4, i5, i6;

		if (calndr == null) {
			return result; // ""
		}

		// 処理開始
		i6 = calndr.get(Calendar.SECOND);
		i5 = calndr.get(Calendar.MINUTE);
		i4 = calndr.get(Calendar.HOUR_OF_DAY);
		i3 = calndr.get(Calendar.DATE);
		i2 = calndr.get(Calendar.MONTH) + MON_OFFSET;
		i1 = calndr.get(Calendar.YEAR);

		// No zero padding is added, so 9:05:07 prints as 9:5:7.
		result = String.valueOf(i1) + "/" + String.valueOf(i2) + "/" + String.valueOf(i3) + " ";
		result += String.valueOf(i4) + ":" + String.valueOf(i5) + ":" + String.valueOf(i6);

		return result;
	}

	// +------------+
	// | TAG時刻処理 |
	// +------------+
	/**
	 * ＴＡＧ時刻をＡＳＣＩＩ文字列に変換する。
	 * 
	 * @param buf TAG時刻
	 * @param index インデックス
	 * @return 変換後の時刻文字列
	 */
	private String tagTime2str(byte[] buf, int index) {
		String result = "";
		int i1, i2, i3, i4, i5, i6;

		// The while(true) loop with break runs exactly once; any exception, such as an index past
		// the buffer, yields an empty string.
		try {
			while (true) {
				// 処理開始
				i1 = (buf[index] & 0xff) * 256 + (buf[index + 1] & 0xff);
				i2 = (buf[index + 2] & 0xff);
				i3 = (buf[index + 3] & 0xff);
				i4 = (buf[index + 4] & 0xff);
				i5 = (buf[index + 5] & 0xff);
				i6 = (buf[index + 6] & 0xff);

				result = String.valueOf(i1) + "/" + String.valueOf(i2) + "/" + String.valueOf(i3) + " ";
				result += String.valueOf(i4) + ":" + String.valueOf(i5) + ":" + String.valueOf(i6);

				break;
			}
		} catch (Exception e) {
			result = "";
		}

		return result;
	}
}
