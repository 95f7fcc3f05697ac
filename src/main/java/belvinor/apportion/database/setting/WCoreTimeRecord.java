package belvinor.apportion.database.setting;

import java.io.ByteArrayInputStream;
import java.io.Serializable;

/** Core time record */
public class WCoreTimeRecord extends CoreTimeRecord implements Serializable
{
	/** Record name 'WCoreTimeRecord' */
	public static final String W_CORE_TIME_RECORD = "WCoreTimeRecord";

/// Constructor
    /**
     * Constructor
     * @param index					index
     * @param coreIndex				core index
     * @param startHour				start hour
     * @param startMinute			start minute
     * @param endHour				end hour
     * @param endMinute				end minute
     */
	public WCoreTimeRecord(int index, int coreIndex, int startHour, int startMinute, int endHour, int endMinute)
	{
		super(index, coreIndex, startHour, startMinute, endHour, endMinute);
	}

/// public
    /**
     * Reads one WCoreTimeRecord from the stream
     * @param inputStream			stored data
     * @return
     *   the record | null
     */
	public static WCoreTimeRecord getWCoreTimeRecord(ByteArrayInputStream inputStream)
	{
		// Same layout as the master record: a 0 marker, then six unsigned bytes, seven in all. A
		// wrong marker, short data or a runtime failure gives null.
		try
		{
			// leading marker byte must be 0
			if ( inputStream.read() != 0 )
			{
				return null;
			}
			
			// six one-byte fields
			byte[] recordData = new byte[6];
			if ( inputStream.read( recordData, 0, recordData.length ) != recordData.length )
			{
				return null;
			}
			
			int index = recordData[0] & 0xFF;

			int coreIndex = recordData[1] & 0xFF;

			int startingHour = recordData[2] & 0xFF;

			int startingMinute = recordData[3] & 0xFF;

			int endingHour = recordData[4] & 0xFF;

			int endingMinute = recordData[5] & 0xFF;

			return new WCoreTimeRecord(index, coreIndex,
					startingHour, startingMinute, endingHour, endingMinute);
		}
		catch (RuntimeException re)
		{
			return null;
		}
	}

	/**
	 * getWCoreTimeRecord reads back a 0 marker and six bytes, so the stored form must stay in step
	 * with that.
	 */
	public byte[] getStorageStyle()
	{
		return super.getStorageStyle();
	}
} // end of class WCoreTimeRecord
