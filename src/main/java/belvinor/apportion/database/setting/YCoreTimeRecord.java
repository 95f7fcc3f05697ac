/*
 * Core-time record kept inside a YCoreTimeGroup. It is read from the same seven-byte form as
 * YCoreTimeMasterRecord: a 0x00 marker followed by six unsigned bytes for index, core index, start
 * hour and minute, and end hour and minute.
 */
package belvinor.apportion.database.setting;

import java.io.ByteArrayInputStream;
import java.io.Serializable;

public class YCoreTimeRecord extends CoreTimeRecord implements Serializable {

	public static final String Y_CORE_TIME_RECORD = "YCoreTimeRecord";

	public YCoreTimeRecord( int anIndex, int aCoreIndex, 
			int aStartHour, int aStartMinute, int aEndHour, int aEndMinute ) {
		super( anIndex, aCoreIndex, aStartHour, aStartMinute, aEndHour, aEndMinute );
	}

	/**
	 * Returns null on a wrong marker, end of stream or fewer than six remaining bytes, which ends
	 * YCoreTimeGroup's record loop.
	 */
	public static YCoreTimeRecord getYCoreTimeRecord( ByteArrayInputStream aIStream ) {
		try {
			int data;
			if( ( data = aIStream.read() ) != 0x00 )
				return null;

			byte[ ] head = new byte[ 6 ];
			if( aIStream.read( head, 0x00, head.length ) != head.length )
				return null;

			int Index = head[0] & 0xff;
			int CoreIndex = head[1] & 0xff;
			int StartHour = head[2] & 0xff;
			int StartMinute = head[3] & 0xff;
			int EndHour = head[4] & 0xff;
			int EndMinute = head[5] & 0xff;

			YCoreTimeRecord YCoreTimeRecord = 
				new YCoreTimeRecord( Index, CoreIndex, StartHour, StartMinute, EndHour, EndMinute );
			return YCoreTimeRecord;
		} catch ( RuntimeException aError ) {
			return null;
		}
	}

	/**
	 * Delegates to CoreTimeRecord. YCoreTimeGroup appends this output after its five-byte header.
	 */
	public byte[] getStorageStyle() {
		return super.getStorageStyle();
	}
}
