/*
 * Daily account record that adds a year, month and day to the four accumulated values of
 * AccountBaseRecord. getStorageStyle appends four date bytes to the 14 base bytes, and
 * getAccountRecord reads that same 18-byte layout back, so the two must change together.
 * getAttrRecord renders the record for XML replies with the save value scaled back down.
 */
package belvinor.apportion.database;

import java.io.ByteArrayInputStream;
import java.io.Serializable;

public class AccountRecord extends AccountBaseRecord implements Serializable {
	public static final String ACCOUNT_RECORD = "AccountRecord";
	public static final String YEAR = "Year";
	public static final String MONTH = "Month";
	public static final String DAY = "Day";
	public static final int YEAR_MAX = 2068;
	public static final int YEAR_MIN = 1970;
	public static final int MONTH_MAX = 12;
	public static final int MONTH_MIN = 1;
	public static final int DAY_MAX = 31;
	public static final int DAY_MIN = 1;
    /**
     * Total bytes written by getStorageStyle, including the leading zero marker byte.
     */
    public static final int STORAGE_LEN = 18;

	private int Year;
	private int Month;
	private int Day;

    private AccountRecord(int year, int month, int day,
			int saveValue, int thermoTime, int fanTime, int subHeater) {
		super(saveValue, thermoTime, fanTime, subHeater);
		Year   = year;
		Month  = month;
		Day    = day;
	}

    /**
     * Copies the current totals out of data, so later changes to data do not affect this record.
     */
    public AccountRecord(int year, int month, int day, AccountBaseRecord data) {
		this(year, month, day,
			data.getSaveValue(), data.getThermoTime(), data.getFanTime(), data.getSubHeater());
	}

    /**
     * Returns null when the marker byte is not 0 (including -1 at the end of the stream), when
     * fewer than 17 further bytes are available, or on any runtime exception.
     */
    public static AccountRecord getAccountRecord(ByteArrayInputStream is) {
		try {
	        if (is.read() != 0) {return null;}
			
			byte[] storage = new byte[AccountRecord.STORAGE_LEN - 1];
			if (is.read(storage, 0, storage.length) != storage.length) {return null;}

	        // Each byte is masked after shifting to undo sign extension. A stored 0xC8 reads as
	        // -56, and shifting it by 8 would set every high bit; masking with 0x0000FF00 keeps
	        // just 0xC800.
	        int saveValue = 0 | ((storage[0] << 24) & 0x7F000000) | ((storage[1] << 16) & 0x00FF0000) | ((storage[2] << 8) & 0x0000FF00) | ((storage[3] << 0) & 0x000000FF);
	        int thermoTime = 0 | ((storage[4] << 16) & 0x00FF0000) | ((storage[5] << 8) & 0x0000FF00) | ((storage[6] << 0) & 0x000000FF);
	        int fanTime = 0 | ((storage[7] << 16) & 0x00FF0000) | ((storage[8] << 8) & 0x0000FF00) | ((storage[9] << 0) & 0x000000FF);
	        int subHeater = 0 | ((storage[10] << 16) & 0x00FF0000) | ((storage[11] << 8) & 0x0000FF00) | ((storage[12] << 0) & 0x000000FF);
	        // Year, month and day are not checked here against YEAR_MIN, YEAR_MAX or the other
	        // bounds.
	        int year = 0 | ((storage[13] << 8) & 0x0000FF00) | ((storage[14] << 0) & 0x000000FF);
	        int month = storage[15] & 0x000000FF;
	        int day = storage[16] & 0x000000FF;

			return new AccountRecord(year, month, day, saveValue, thermoTime, fanTime, subHeater);
		}
		catch (RuntimeException e) {return null;}
	}

    public byte[] getStorageStyle() {
		byte[] base = super.getStorageStyle();
		byte[] storage = new byte[base.length + 4];
		
		System.arraycopy(base, 0, storage, 0, base.length);
		storage[base.length + 0] = (byte)((Year & 0x0000FF00) >>> 8);
		storage[base.length + 1] = (byte)((Year & 0x000000FF) >>> 0);
		// Month and Day each fit a single byte, while Year is written big-endian in two bytes.
		storage[base.length + 2] = (byte)Month;
		storage[base.length + 3] = (byte)Day;
		
		return storage;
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

	public boolean sameYearMonthDay(int year, int month, int day) {
		if (Day == day && Month == month && Year == year) {return true;}
		return false;
	}

	public AttrRecord getAttrRecord() {
		AttrRecord ar = new AttrRecord();
		ar.addElement(new Attr(YEAR, Integer.toString(Year)));
		ar.addElement(new Attr(MONTH, Integer.toString(Month)));
		ar.addElement(new Attr(DAY, Integer.toString(Day)));
		// Integer division by SAVE_VALUE_BAIRITSU truncates, so a stored 12345 is shown as 123.
		ar.addElement(new Attr(SAVE_VALUE, Integer.toString(getSaveValue() / SAVE_VALUE_BAIRITSU)));
		ar.addElement(new Attr(THERMO_TIME, Integer.toString(getThermoTime())));
		ar.addElement(new Attr(FAN_TIME, Integer.toString(getFanTime())));
		ar.addElement(new Attr(SUB_HEATER, Integer.toString(getSubHeater())));
		ar.trimToSize();
		
		return ar;
	}
}
