/*
 * Holds one function's limit settings, parsed from a 12-byte record, and decides whether the
 * function is enabled at a given time from a start date, a day limit and an hour count.
 * getFunctionRecord validates the raw bytes and builds the record through the constructor, which
 * computes the expiry date that isEnabled compares against.
 */
package belvinor.apportion.database.data;

import java.io.ByteArrayInputStream;
import java.util.Calendar;

public class FuncFLDataRecord {

	private static final int STATUS_MAX = 2;
	private static final int STATUS_MIN = 0;
	private static final int DISABLE = 0;
	private static final int TIME_LIMIT_MAX = 9999;

	/** Function ID */
	private int FunctionIndex;

	/** 制限処理状態 0 : 処理無効 , 1～2: 有効 */
	private int Status;

	/** 制限処理有効開始日 */
	private Calendar DateStart;

	/** 有効日数制限 9999 は制限なし */
	private int DaysLimited;

    /** 制限処理無効日 */
	private Calendar DateExpire;

	/** 利用可時間 (最大239976) */
	private int HoursAvailable;

	/**
	 * Functionの設定値を構成する。
	 * @param functionIndex 機能ID
	 * @param aStatus 有効/無効
	 * @param aDateOfStart 有効開始日
	 * @param aDaysLimited 有効日数
	 * @param aHoursAvailable 有効時間
	 */
	public FuncFLDataRecord(int functionIndex, int aStatus, Calendar aDateOfStart, int aDaysLimited, int aHoursAvailable) {

		this.FunctionIndex = functionIndex;

		this.Status = aStatus;

		if (this.Status == DISABLE) {
			//有効日数、有効開始日
			this.DateStart = null;
			this.DaysLimited = DISABLE;
			this.DateExpire = null;
			this.HoursAvailable = 0;
		} else {
			// The caller's calendar is reset to midnight of its own date and kept as DateStart, so
			// it is changed in place; DateExpire is that date plus DaysLimited days, so a 30-day
			// limit expires at midnight 30 days after the start.
			int sYYYY = aDateOfStart.get(Calendar.YEAR);
			int sMM = aDateOfStart.get(Calendar.MONTH);
			int sDD = aDateOfStart.get(Calendar.DAY_OF_MONTH);
			aDateOfStart.clear();
			aDateOfStart.set(sYYYY, sMM, sDD);
			this.DateStart = aDateOfStart;
			this.DaysLimited = aDaysLimited;
			this.DateExpire = Calendar.getInstance();
			this.DateExpire.clear();
			this.DateExpire.set(this.DateStart.get(Calendar.YEAR), this.DateStart.get(Calendar.MONTH), this.DateStart.get(Calendar.DATE));
			this.DateExpire.add(Calendar.DATE, aDaysLimited);
			this.HoursAvailable = aHoursAvailable;
		}
	}

	/**
	 * Functionの設定値が有効であるか返す。
	 * @param now 現在日時
	 * @return true: 有効 false: 無効
	 */
	public synchronized boolean isEnabled(Calendar now) {

		// A disabled record returns here before DateStart, which is null for it, is used; any time
		// before midnight of the start date counts as not enabled.
		if (this.Status == 0 || now.before(this.DateStart)) {
			return false;
		}

		// A day limit of 9999 skips both the expiry and hour checks; otherwise now must be
		// strictly before DateExpire and HoursAvailable must be above zero.
		if (this.DaysLimited != TIME_LIMIT_MAX) {
			//制限日数
			if (!now.before(this.DateExpire) || this.HoursAvailable <= 0) {
				//有効日数を満了、または使用可能な時間なし
				return false;
			}
		}
		return true;
	}

	/**
	 * ファイルの1グループを読込む。
	 * @param input ByteArrayInputStream
	 * @return FuncFLDataRecord、不正な場合は null
	 */
	public static FuncFLDataRecord getFunctionRecord(ByteArrayInputStream input) {
		try {
			byte[] buffer = new byte[12];
			int functionIndex;
			int status;
			int years;
			int months;
			int days;
			int timeLimit;
			int timeAvailable;
			Calendar dateOfStart;

			//先頭バイトは0であること
			if ((input.read()) != 0x00) {
				//ERROR
				return null;
			}

			// Layout: byte 0 must be 0, byte 1 function index, byte 2 status, bytes 3–5 year
			// offset from 2000, month and day, bytes 6–7 and 10–11 big-endian day limit and hours;
			// bytes 8–9 are read but unused.
			if (input.read(buffer, 1, buffer.length - 1) != (buffer.length - 1)) {
				//ERROR
				return null;
			}

			//Function ID
			functionIndex = buffer[1] & 0x00FF;

			//Status
			status = buffer[2] & 0x00FF;
			if (status < STATUS_MIN || status > STATUS_MAX) {
				//ERROR
				return null;
			}

			years = buffer[3] & 0x00FF;
			months = buffer[4] & 0x00FF;
			days = buffer[5] & 0x00FF;
			// A zero month or day leaves the start date null.
			if (months == 0x00 || days == 0x00) {
				dateOfStart = null;
			} else {
				dateOfStart = Calendar.getInstance();
				dateOfStart.clear();
				dateOfStart.set(2000 + years, months - 1, days);
			}

			//有効日数制限
			timeLimit = (buffer[6] & 0x00FF) << 8;
			timeLimit += (buffer[7] & 0x00FF);
			// With no day limit the hours are fixed at their maximum and the start moves back to
			// year 1900, so isEnabled's before-start check passes for any current time.
			if (timeLimit == TIME_LIMIT_MAX && dateOfStart != null) {
				//Time of Limit
				//有効日数制限なし
				timeAvailable = 239976;
				dateOfStart.set(1900, 0, 1);
			} else {
				//Time Available
				timeAvailable = (buffer[10] & 0x00FF) << 8;
				timeAvailable += (buffer[11] & 0x00FF);
			}
			
			//設定範囲外なら例外ではないが設定はしない。
			if (functionIndex < 1 || functionIndex > 99 || timeLimit > TIME_LIMIT_MAX || timeAvailable > 239976) {
				return null;
			}
			
			return new FuncFLDataRecord(functionIndex, status, dateOfStart, timeLimit, timeAvailable);

		} catch (RuntimeException e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * 機能IDを返す。
	 * @return 機能ID
	 */
	public int getFunctionIndex() {
		return this.FunctionIndex;
	}

}
