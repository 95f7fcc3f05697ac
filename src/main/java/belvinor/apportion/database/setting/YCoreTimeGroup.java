/*
 * Holds one dated group of core-time records as a Vector of YCoreTimeRecord elements, together
 * with an index, year, month and day, and converts it to and from bytes. getYCoreTimeGroup reads a
 * zero marker byte, a two-byte big-endian year, a month byte and a day byte, then parses records
 * until the stream is empty. getStorageStyle writes the same header followed by each record's
 * bytes. The static check methods turn text into range-checked Integers.
 */
package belvinor.apportion.database.setting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Vector;

public class YCoreTimeGroup extends Vector implements Serializable {
	public static final String Y_INDEX				= "YIndex"				;
	public static final String YEAR					= "Year"				;
	public static final String MONTH				= "Month"				;
	public static final String DAY					= "Day"					;

	/**
	 * Bounds used by checkYear, checkMonth and checkDay, inclusive at both ends.
	 */
	private static final int YEAR_MAX = 2068;

	private static final int YEAR_MIN = 1970;
	private static final int MONTH_MAX = 12;

	private static final int MONTH_MIN = 1;
	private static final int DAY_MAX = 31;

	private static final int DAY_MIN = 1;

	private int YIndex;
	private int Year;
	private int Month;
	private int Day;

	public YCoreTimeGroup(int index, int year, int month, int day) {		
		YIndex = index;
		Year = year;
		Month = month;
		Day = day;		
	}

	/**
	 * Returns null when the first byte is not 0x00 (this includes -1 at end of stream) or when
	 * fewer than four header bytes remain. The index comes from the caller, not from the bytes.
	 */
	public static YCoreTimeGroup getYCoreTimeGroup(ByteArrayInputStream aIStream, int YIndex) {		
		try{
			int data;
			if( ( data = aIStream.read() ) != 0x00 )
				return null;

			byte[] head = new byte[4];
			if( aIStream.read( head, 0x00, head.length ) != head.length )
				return null;

			int Year = (int)0x00;
			// The year is big-endian, so bytes 0x07 and 0xE8 give 0x0700 | 0x00E8 = 2024. The
			// masks remove Java's sign extension, since the byte 0xE8 reads as -24.
			Year |= (int)((int)head[0] << 8) & 0xff00;
			Year |= (int)((int)head[1] << 0) & 0x00ff;

			int Month = head[2] & 0xff;

			int Day = head[3] & 0xff;

			YCoreTimeGroup yCoreTimeGroup = new YCoreTimeGroup( YIndex, Year, Month, Day );

			// Records are read until the stream is exhausted. A record that fails to parse ends
			// the loop, but the group is still returned with the records read so far, and bytes
			// already read by the failed attempt are not put back.
			while( aIStream.available() > 0 ) {
				YCoreTimeRecord yCoreTimeRecord = YCoreTimeRecord.getYCoreTimeRecord( aIStream );
				if ( yCoreTimeRecord == null ) {
					break;
				}
				yCoreTimeGroup.addElement( yCoreTimeRecord );
			}
			return yCoreTimeGroup;
		} catch ( RuntimeException aError ) {
			return null;
		}
	}

	public byte[] getStorageStyle() {
		ByteArrayOutputStream anOStream = new ByteArrayOutputStream();

		// Five header bytes: marker 0x00, year high byte, year low byte, month, day. Only the low
		// 16 bits of the year are written, and month or day values above 255 keep only their low
		// eight bits.
		byte[] head = new byte[5];
		int off = 0x00;
		head[off++] = (byte)0x00;
		head[off++] = (byte)(
				(int)(Year & 0xff00) >>> 8);
		head[off++] = (byte)(
				(int)(Year & 0x00ff) >>> 0);
		head[off++] = (byte)Month;
		head[off++] = (byte)Day;
		anOStream.write( head, 0x00, head.length );

		// Every element is cast to YCoreTimeRecord, so an element of any other type makes this
		// throw ClassCastException.
		for( int i=0; i < size(); i++ ) {
			YCoreTimeRecord yCoreTimeRecord = (YCoreTimeRecord)elementAt( i );
			byte[] b = yCoreTimeRecord.getStorageStyle();
			anOStream.write( b, 0x00, b.length );
		}
		return anOStream.toByteArray();
	}

	public int getYIndex(){
		return YIndex;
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

	/**
	 * A null or non-numeric string raises NumberFormatException, a RuntimeException, and yields
	 * null, as does a year outside 1970..2068: "1969" and "2069" give null, while "2024" gives
	 * 2024.
	 */
	public static Integer checkYear(String year) {
		try {
			Integer yearInt = new Integer( year );
			if( yearInt.intValue() < YEAR_MIN 
					|| yearInt.intValue() > YEAR_MAX ) {
				return null;
			}
			return yearInt;			
		} catch ( RuntimeException aError ) {
			return null;
		}
	}

	public static Integer checkMonth(String month) {
		try {
			Integer monthInt = new Integer( month );
			if( monthInt.intValue() < MONTH_MIN 
					|| monthInt.intValue() > MONTH_MAX ) {
				return null;
			}
			return monthInt;			
		} catch ( RuntimeException aError ) {
			return null;
		}
	}

	/**
	 * The day is checked only against 1..31, without regard to month, so "31" passes for any
	 * month.
	 */
	public static Integer checkDay(String day) {
		try {
			Integer dayInt = new Integer( day );
			if( dayInt.intValue() < DAY_MIN 
					|| dayInt.intValue() > DAY_MAX ) {
				return null;
			}
			return dayInt;			
		} catch ( RuntimeException aError ) {
			return null;
		}
	}
}
