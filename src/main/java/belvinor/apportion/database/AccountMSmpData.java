package belvinor.apportion.database;

/**
 * Immutable holder of a date, a time of day and five per-core counts, read back only through
 * getters.
 */
public class AccountMSmpData {

	private int Year;
	private int Month;
	private int Day;
	private int Hour;
	private int Minute;
	private int	Core1Count;
	private int	Core2Count;
	private int	Core3Count;
	private int	Core4Count;
	private int	Core5Count;

	public AccountMSmpData(int year, int month, int day, int hour, int minute,
						   int core1Count, int core2Count, int core3Count, int core4Count,
						   int core5Count ) {
		Year   = year;
		Month  = month;
		Day    = day;
		Hour   = hour;
		Minute = minute;
		Core1Count = core1Count;
		Core2Count = core2Count;
		Core3Count = core3Count;
		Core4Count = core4Count;
		Core5Count = core5Count;
	}

	/**
	 * Meant for daily values: hour and minute are set to 0, so such a record looks the same as a
	 * midnight time slot.
	 */
	public AccountMSmpData(int year, int month, int day, int core1Count, int core2Count, int core3Count, int core4Count, int core5Count ) {
		this(year, month, day, 0, 0, core1Count, core2Count, core3Count, core4Count, core5Count);
	}

	public int getYear(){
		return Year;
	}

	public int getMonth(){
		return Month;
	}

	public int getDay(){
		return Day;
	}

	public int getHour(){
		return Hour;
	}

	public int getMinute(){
		return Minute;
	}

	/**
	 * Core numbers 1 to 5 select a count. Any other number returns 0, the same as a stored zero,
	 * so callers cannot tell an invalid core from an empty one.
	 */
	public int getCoreCount( int core ) {
		int retValue = 0;

		switch ( core ){
		case 1:
			retValue = Core1Count;
			break;
		case 2:
			retValue = Core2Count;
			break;
		case 3:
			retValue = Core3Count;
			break;
		case 4:
			retValue = Core4Count;
			break;
		case 5:
			retValue = Core5Count;
			break;
		default:
			break;
		}

		return retValue;
	}
}
