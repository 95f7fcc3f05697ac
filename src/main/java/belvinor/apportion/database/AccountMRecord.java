/*
 * Carries a date, an optional time of day and four meter counters, where COUNT_NOP (-1) marks a
 * counter with no value. Both public constructors start every counter at COUNT_NOP, so a new
 * record reports isCount false until setCount fills at least one counter.
 */
package belvinor.apportion.database;

public class AccountMRecord {
	public static final String ACCOUNT_M_RECORD = "AccountMRecord";
	public static final int COUNT_NO_MIN = 1;
	public static final int COUNT_NO_MAX = 4;
	public static final int COUNT_NOP = -1;

	private int Year;
	private int Month;
	private int Day;
	private int Hour;
	private int Minute;
	private int Count1;
	private int Count2;
	private int Count3;
	private int Count4;

	private AccountMRecord(int year, int month, int day, int hour, int minute, int count1, int count2, int count3, int count4) {
		Year   = year;
		Month  = month;
		Day    = day;
		Hour   = hour;
		Minute = minute;
		Count1 = count1;
		Count2 = count2;
		Count3 = count3;
		Count4 = count4;
	}

	// １日集計のコンストラクタ
	public AccountMRecord(int year, int month, int day) {
		this(
			year, month, day, 
			0, 0, AccountMRecord.COUNT_NOP,
			AccountMRecord.COUNT_NOP, AccountMRecord.COUNT_NOP,
			AccountMRecord.COUNT_NOP);

	}
	// ３０分の値のコンストラクタ
	public AccountMRecord(int year, int month, int day, int hour, int minute) {
		this(
			year, month, day, hour, minute,
			AccountMRecord.COUNT_NOP, AccountMRecord.COUNT_NOP,
			AccountMRecord.COUNT_NOP, AccountMRecord.COUNT_NOP);
	}

	public int getYear() {
		return Year;
	}
	public int getMonth() {
		return Month;
	}
	public int getDay() {
		return Day;
	}
	public int getHour() {
		return Hour;
	}
	public int getMinute() {
		return Minute;
	}

	public int getCount1() {
		return Count1;
	}

	public int getCount2() {
		return Count2;
	}

	public int getCount3() {
		return Count3;
	}

	public int getCount4() {
		return Count4;
	}
	
	/**
	 * Returns true as soon as any of the four counters differs from COUNT_NOP. A real reading of
	 * -1 cannot be told apart from no value.
	 */
	public boolean isCount(){
		if (Count1 != AccountMRecord.COUNT_NOP) {
			return true;
		} else if (Count2 != AccountMRecord.COUNT_NOP) {
			return true;
		} else if (Count3 != AccountMRecord.COUNT_NOP) {
			return true;
		} else if (Count4 != AccountMRecord.COUNT_NOP) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Copies all four counters, unset ones included, so a COUNT_NOP in rec clears the matching
	 * value here.
	 */
	protected void setCount(AccountMRecord rec) {
		Count1 = rec.Count1;
		Count2 = rec.Count2;
		Count3 = rec.Count3;
		Count4 = rec.Count4;
	}

	/**
	 * countNo runs from COUNT_NO_MIN to COUNT_NO_MAX. Any other number is ignored without error.
	 */
	protected void setCount(int countNo, int rec) {
		switch (countNo) {
			case 1:
				Count1 = rec;
				break;
			case 2:
				Count2 = rec;
				break;
			case 3:
				Count3 = rec;
				break;
			case 4:
				Count4 = rec;
				break;
		}
	}
}
