/*
 * WCoreTimeMasterRecord is a CoreTimeRecord built by one of two static factories: from a stored
 * byte stream or from a parsed attribute record. The stream reader expects a zero marker byte and
 * then six unsigned bytes in constructor order. It returns null on a wrong marker, a short read or
 * a RuntimeException. The attribute builder collects six named attributes and appends one line to
 * the table's msgStr for each unknown name. It stops with null at the first missing or invalid
 * value, after logging that value.
 */
package belvinor.apportion.database.setting;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.OpenDuetError;

/** Core time master record */
public class WCoreTimeMasterRecord extends CoreTimeRecord
{
	/** Record name 'WCoreTimeMasterRecord' */
	public static final String W_CORE_TIME_MASTER_RECORD = "WCoreTimeMasterRecord";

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
	public WCoreTimeMasterRecord(int index, int coreIndex, int startHour, int startMinute, int endHour, int endMinute)
	{
		super(index, coreIndex, startHour, startMinute, endHour, endMinute);
	}

/// public
    /**
     * Reads one WCoreTimeMasterRecord from the stream
     * @param inputStream			stored data
     * @return
     *   the record | null
     */
	public static WCoreTimeMasterRecord getWCoreTimeMasterRecord(ByteArrayInputStream inputStream)
	{
		// Any RuntimeException raised while reading becomes a null result instead of reaching the
		// caller.
		try
		{
			// leading marker byte must be 0
			if ( inputStream.read() != 0 )
			{
				return null;
			}
			
			// six one-byte fields
			byte[] recordData = new byte[6];
			// ByteArrayInputStream.read returns fewer than six bytes, or -1, when the stream holds
			// less, so a truncated record yields null even though the stream has already advanced.
			if ( inputStream.read( recordData, 0, recordData.length ) != recordData.length )
			{
				return null;
			}
			
			// Masking with 0xFF reads each byte as unsigned 0..255, so a stored byte of -1 becomes
			// 255 rather than -1.
			int index = recordData[0] & 0xFF;

			int coreIndex = recordData[1] & 0xFF;

			int startingHour = recordData[2] & 0xFF;

			int startingMinute = recordData[3] & 0xFF;

			int endingHour = recordData[4] & 0xFF;

			int endingMinute = recordData[5] & 0xFF;
			
			return new WCoreTimeMasterRecord(index, coreIndex,
				startingHour, startingMinute, endingHour, endingMinute);
		}
		catch (RuntimeException re)
		{
			return null;
		}
	}

    /**
     * Builds a WCoreTimeMasterRecord from an attribute record
     * @param attrTable				attribute table receiving error messages
     * @param attrRecord			attribute record
     * @return
     *  the record | null
     */
	public static WCoreTimeMasterRecord changeWCoreTimeMasterRecord(AttrTable attrTable,
		AttrRecord attrRecord)
	{
		String index = null;
		String coreIndex = null;
		String startingHour = null;
		String startingMinute = null;
		String endingHour = null;
		String endingMinute = null;

		// Each branch only assigns, so if an attribute name appears twice the later value wins.
		Enumeration attrEnum = attrRecord.elements();
		// collect the attributes
		while ( attrEnum.hasMoreElements() )
		{
			Attr attr = (Attr)attrEnum.nextElement();
			String attrName = attr.getAttrName();
			String attrValue = attr.getAttrVal();

			if ( "Index".equals( attrName ) )
			{
				index = attrValue;
				continue;
			}

			if ( "CoreIndex".equals( attrName ) )
			{
				coreIndex = attrValue;
				continue;
			}

			if ( "StartHour".equals( attrName ) )
			{
				startingHour = attrValue;
				continue;
			}

			if ( "StartMinute".equals( attrName ) )
			{
				startingMinute = attrValue;
				continue;
			}

			if ( "EndHour".equals( attrName ) )
			{
				endingHour = attrValue;
				continue;
			}

			if ( "EndMinute".equals( attrName ) )
			{
				endingMinute = attrValue;
				continue;
			}

			// unknown attribute
			String errMsg = OpenDuetError.getErrXmlMsg( attrName, "0101" );
			// An unknown name does not stop the loop or reject the record. Each one adds its own
			// CRLF-terminated message, and the record can still be built if all six known names
			// are present.
			attrTable.msgStr = attrTable.msgStr.concat( errMsg + "\r\n" );
		}

		// missing attributes
		if ( index == null )
		{
			// Missing attributes are checked in a fixed order (Index, CoreIndex, StartHour,
			// StartMinute, EndHour, EndMinute), so only the first absent one is reported before
			// returning.
			String errMsg = OpenDuetError.getErrXmlMsg( "Index", "0102" );
			attrTable.msgStr = attrTable.msgStr.concat( errMsg + "\r\n" );
			return null;
		}
		if ( coreIndex == null )
		{
			String errMsg = OpenDuetError.getErrXmlMsg( "CoreIndex", "0102" );
			attrTable.msgStr = attrTable.msgStr.concat( errMsg + "\r\n" );
			return null;
		}
		if ( startingHour == null )
		{
			String errMsg = OpenDuetError.getErrXmlMsg( "StartHour", "0102" );
			attrTable.msgStr = attrTable.msgStr.concat( errMsg + "\r\n" );
			return null;
		}
		if ( startingMinute == null )
		{
			String errMsg = OpenDuetError.getErrXmlMsg( "StartMinute", "0102" );
			attrTable.msgStr = attrTable.msgStr.concat( errMsg + "\r\n" );
			return null;
		}
		if ( endingHour == null )
		{
			String errMsg = OpenDuetError.getErrXmlMsg( "EndHour", "0102" );
			attrTable.msgStr = attrTable.msgStr.concat( errMsg + "\r\n" );
			return null;
		}
		if ( endingMinute == null )
		{
			String errMsg = OpenDuetError.getErrXmlMsg( "EndMinute", "0102" );
			attrTable.msgStr = attrTable.msgStr.concat( errMsg + "\r\n" );
			return null;
		}
		
		// invalid values
		Integer indexValue = CoreTimeRecord.checkIndex( index );
		// Value checks also stop at the first failure. The message wraps the raw text in brackets,
		// so an Index of "x" is reported as Index[x].
		if ( indexValue == null )
		{
			String errMsg = OpenDuetError.getErrXmlMsg( "Index" + "[" + index + "]", "0201" );
			attrTable.msgStr = attrTable.msgStr.concat( errMsg + "\r\n" );
			return null;
		}
		
		Integer coreIndexValue = ApportionUtil.parseCoreIndex( coreIndex );
		if ( coreIndexValue == null )
		{
			String errMsg = OpenDuetError.getErrXmlMsg( "CoreIndex" + "[" + coreIndex + "]", "0201" );
			attrTable.msgStr = attrTable.msgStr.concat( errMsg + "\r\n" );
			return null;
		}
		
		Integer startingHourValue = CoreTimeRecord.checkStartHour( startingHour );
		if ( startingHourValue == null )
		{
			String errMsg = OpenDuetError.getErrXmlMsg( "StartHour" + "[" + startingHour + "]", "0201" );
			attrTable.msgStr = attrTable.msgStr.concat( errMsg + "\r\n" );
			return null;
		}
		
		Integer startingMinuteValue = CoreTimeRecord.checkStartMinute( startingMinute );
		if ( startingMinuteValue == null )
		{
			String errMsg = OpenDuetError.getErrXmlMsg( "StartMinute" + "[" + startingMinute + "]", "0201" );
			attrTable.msgStr = attrTable.msgStr.concat( errMsg + "\r\n" );
			return null;
		}
		
		Integer endingHourValue = CoreTimeRecord.checkEndHour( endingHour );
		if ( endingHourValue == null )
		{
			String errMsg = OpenDuetError.getErrXmlMsg( "EndHour" + "[" + endingHour + "]", "0201" );
			attrTable.msgStr = attrTable.msgStr.concat( errMsg + "\r\n" );
			return null;
		}
		
		// end minute is checked against the end hour
		Integer endingMinuteValue = CoreTimeRecord.checkEndMinute( endingMinute, endingHourValue );
		// checkEndMinute receives the already parsed end hour, so the end hour must be validated
		// before this step, and the order of these checks cannot be swapped.
		if ( endingMinuteValue == null )
		{
			String errMsg = OpenDuetError.getErrXmlMsg( "EndMinute" + "[" + endingMinute + "]", "0201" );
			attrTable.msgStr = attrTable.msgStr.concat( errMsg + "\r\n" );
			return null;
		}

		// All six Integer values are non-null at this point, so unboxing them for the constructor
		// cannot throw.
		return new WCoreTimeMasterRecord(indexValue, coreIndexValue, startingHourValue, startingMinuteValue,
				endingHourValue, endingMinuteValue);
	}

}
