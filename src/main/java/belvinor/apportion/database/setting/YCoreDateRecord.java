package belvinor.apportion.database.setting;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.ByteArrayUtil;
import belvinor.apportion.database.OpenDuetError;

/** Core date record */
public class YCoreDateRecord
{
	/** Record name */
	public static final String Y_CORE_DATE_RECORD = "YCoreDateRecord";

	/** Attribute names */
	public static final String Y_INDEX = "YIndex";
	public static final String Y_P_INDEX = "YPIndex";
	public static final String YEAR = "Year";
	public static final String MONTH = "Month";
	public static final String DAY = "Day";
	
	// allowed index ranges
	public static final int Y_INDEX_MAX = 50;
	/**
	 * These bounds are enforced only when building from attributes. Records read from storage are
	 * not range-checked.
	 */
	public static final int Y_INDEX_MIN = 1;
	public static final int Y_P_INDEX_MAX = 5;
	public static final int Y_P_INDEX_MIN = 1;

	/**
	 * YIndex is the key YCoreDateList uses to replace duplicates. YPIndex is not part of it.
	 */
	private int YIndex;
	private int YPIndex;
	private int Year;
	private int Month;
	private int Day;
	
/// Constructor
    /**
     * Constructor
     * @param yindex				index
     * @param ypindex				sub index
     * @param year				    year
     * @param month					month
     * @param day				    day
     */
	public YCoreDateRecord(int yindex, int ypindex, int year, int month, int day)
	{
		super();
		YIndex = yindex;
		YPIndex = ypindex;
		Year = year;
		Month = month;
		Day = day;
	}


    /**
     * Reads one record from the stream
     * @param inputStream				stored data
     * @return
     *  the record | null
     */
	public static YCoreDateRecord getYCoreDateRecord(ByteArrayInputStream inputStream)
	{
		try
		{
			// index, sub index, year (2 bytes), month, day
			byte[] recordData = new byte[6];
			// Unlike the core time records, there is no per-record marker here. The list writes
			// one 0 byte before all records.
			if ( inputStream.available() <= 0 )
			{
				return null;
			}
			// A short read means a truncated record. The bytes it took remain consumed, and null
			// is returned.
			if ( inputStream.read( recordData, 0, recordData.length ) != recordData.length )
			{
				return null;
			}

			// Masking gives 0 to 255. No range check happens on this path, so stored indexes are
			// taken as they are.
			int yIndex = recordData[0] & 0xFF;

			int yPIndex = recordData[1] & 0xFF;

			// The year is read as a signed short from offsets 2 and 3, matching setShort in
			// getStorageStyle.
			short year = ByteArrayUtil.getShort(recordData, 2);
			
			int month = recordData[4] & 0xFF;
			
			int day = recordData[5] & 0xFF;

			return new YCoreDateRecord(yIndex, yPIndex, year, month, day);

		}
		catch (RuntimeException re)
		{
			return null;
		}
	} // end of getYCoreDateRecord

	
/// public
    /**
     * Builds the attribute record of this record
     * @return
     *   AttrRecord
     */
	public AttrRecord getAttrRecord()
	{
		AttrRecord attrRecord = new AttrRecord();

		// Values are written as decimal text under the names changeYCoreDateRecord reads.
		attrRecord.addElement( new Attr( Y_INDEX, Integer.toString(YIndex) ) );
		attrRecord.addElement( new Attr( Y_P_INDEX, Integer.toString(YPIndex) ) );
		attrRecord.addElement( new Attr( YEAR, Integer.toString(Year) ) );
		attrRecord.addElement( new Attr( MONTH, Integer.toString(Month) ) );
		attrRecord.addElement( new Attr( DAY, Integer.toString(Day) ) );

		attrRecord.trimToSize();
		
		return attrRecord;

	}

    /**
     * Builds the stored form of this record
     * @return
     *  byte[] storageStyle
     */
	public byte[] getStorageStyle()
	{
		// Byte offsets must match getYCoreDateRecord. The casts keep the low 8 and 16 bits, so
		// month, day and indexes round-trip for 0 to 255 and the year only within the short range.
		// YIndex up to 50 and YPIndex up to 5 fit.
		byte[] storageStyle = new byte[6];

		// 1 YIndex - 1byte
		storageStyle[0] = (byte)YIndex;

		// 2 YPIndex - 1byte
		storageStyle[1] = (byte)YPIndex;	

		// 3 Year - 2byte
		ByteArrayUtil.setShort( storageStyle, 2, (short)Year );

		// 4 Month - 1byte
		storageStyle[4] = (byte)Month;

		// 5 Day - 1byte
		storageStyle[5] = (byte)Day;

		return storageStyle;
		
	} // end of getStorageStyle()
	
	
	public int getYIndex(){ return YIndex; }
	public int getYPIndex(){ return YPIndex; }
    /**
     * @return
     * Year
     */
	public int getYear(){ return Year; }

    /**
     * @return
     * Month
     */
	public int getMonth(){ return Month; }

    /**
     * @return
     * Day
     */
	public int getDay(){ return Day; }
	
/// static public
    /**
     * Builds a YCoreDateRecord from an attribute record
     * @param requestTable			attribute table receiving error messages
     * @param attrRecord			attribute record
     * @return 
     * YCoreDateRecord | null
     */
	public static YCoreDateRecord changeYCoreDateRecord(AttrTable requestTable, AttrRecord attrRecord)
	{
		String yIndex = null;
		String yPIndex = null;
		String year = null;
		String month = null;
		String day = null;

		// A repeated attribute keeps its last value. Unknown ones are reported with 0101 but do
		// not reject the record.
		Enumeration attrEnum = attrRecord.elements();
		// collect the attributes
		while ( attrEnum.hasMoreElements() )
		{
			Attr attr = (Attr)attrEnum.nextElement();
			String attrName = attr.getAttrName();
			String attrValue = attr.getAttrVal();

			if ( Y_INDEX.equals( attrName ) )
			{
				yIndex = attrValue;
				continue;
			}
			if ( Y_P_INDEX.equals( attrName ) )
			{
				yPIndex = attrValue;
				continue;
			}
			if ( YEAR.equals( attrName ) )
			{
				year = attrValue;
				continue;
			}
			if ( MONTH.equals( attrName ) )
			{
				month = attrValue;
				continue;
			}
			if ( DAY.equals( attrName ) )
			{
				day = attrValue;
				continue;
			}

			// unknown attribute
			String errMsg = OpenDuetError.getErrXmlMsg( attrName, "0101" );
			requestTable.msgStr = requestTable.msgStr.concat( errMsg + "\r\n" );
		}

		// missing attributes
		if ( yIndex == null )
		{
			String errMsg = OpenDuetError.getErrXmlMsg( Y_INDEX, "0102" );
			requestTable.msgStr = requestTable.msgStr.concat( errMsg + "\r\n" );
			return null;
		}
		if ( yPIndex == null )
		{
			String errMsg = OpenDuetError.getErrXmlMsg( Y_P_INDEX, "0102" );
			requestTable.msgStr = requestTable.msgStr.concat( errMsg + "\r\n" );
			return null;
		}
		if ( year == null )
		{
			String errMsg = OpenDuetError.getErrXmlMsg( YEAR, "0102" );

			requestTable.msgStr = requestTable.msgStr.concat( errMsg + "\r\n" );

			return null;
		}
		if ( month == null )
		{
			String errMsg = OpenDuetError.getErrXmlMsg( MONTH, "0102" );

			requestTable.msgStr = requestTable.msgStr.concat( errMsg + "\r\n" );

			return null;
		}
		if ( day == null )
		{
			String errMsg = OpenDuetError.getErrXmlMsg( DAY, "0102" );

			requestTable.msgStr = requestTable.msgStr.concat( errMsg + "\r\n" );

			return null;
		}

		
		// invalid values
		Integer rYIndex = parseYIndex(yIndex);
		if( rYIndex == null)
		{
			String errMsg = OpenDuetError.getErrXmlMsg( Y_INDEX + "[" + yIndex + "]", "0201" );
			requestTable.msgStr = requestTable.msgStr.concat( errMsg + "\r\n" );
			return null;				
		}
		
		Integer rYPIndex = parseYPIndex(yPIndex);
		if( rYPIndex == null)
		{
			String errMsg = OpenDuetError.getErrXmlMsg( Y_P_INDEX + "[" + yPIndex + "]", "0201" );
			requestTable.msgStr = requestTable.msgStr.concat( errMsg + "\r\n" );
			return null;				
		}

		Integer rYear = ApportionUtil.parseYear( year );
		if ( rYear == null )
		{
			String errMsg = OpenDuetError.getErrXmlMsg( YEAR + "[" + year + "]", "0201" );

			requestTable.msgStr = requestTable.msgStr.concat( errMsg + "\r\n" );

			return null;
		}

		Integer rMonth = ApportionUtil.parseMonth( month );
		if ( rMonth == null )
		{
			String errMsg = OpenDuetError.getErrXmlMsg( MONTH + "[" + month + "]", "0201" );

			requestTable.msgStr = requestTable.msgStr.concat( errMsg + "\r\n" );

			return null;
		}

		Integer rDay = ApportionUtil.parseDay( day );
		if ( rDay == null )
		{
			String errMsg = OpenDuetError.getErrXmlMsg( DAY + "[" + day + "]", "0201" );

			requestTable.msgStr = requestTable.msgStr.concat( errMsg + "\r\n" );

			return null;
		}

		// the year, month and day must form a valid date
		if ( ApportionUtil.parseDate( rYear, rMonth, rDay ) == null )
		{
			String errMsg = OpenDuetError.getErrXmlMsg( DAY + "[" + day + "]", "0201" );

			requestTable.msgStr = requestTable.msgStr.concat( errMsg + "\r\n" );
			return null;
		}

		return new YCoreDateRecord( rYIndex.intValue(),rYPIndex.intValue(), rYear.intValue(), rMonth.intValue(), rDay.intValue() );
	}


/// static private
    /**
     * Parses and range-checks the index
     * @param yIndex				index text
     * @return
     *  the index | null
     */
	private static Integer parseYIndex(String yIndex)
	{
		try
		{
			// Null or non-numeric text throws NumberFormatException, which is caught below and
			// turned into null, like an out-of-range value.
			Integer yindexValue = new Integer( yIndex );
			
			if ( !ApportionUtil.checkRange( yindexValue.intValue(), Y_INDEX_MIN, Y_INDEX_MAX ) )
			{
				return null;
			}

			return yindexValue;

		}
		catch (RuntimeException re)
		{
			return null;
		}
		
	} // end of parseYIndex()
	
    /**
     * Parses and range-checks the sub index
     * @param ypIndex				sub index text
     * @return
     *  the sub index | null
     */
	private static Integer parseYPIndex(String ypIndex)
	{
		try
		{

			// Same handling as parseYIndex: bad text or a value outside
			// Y_P_INDEX_MIN..Y_P_INDEX_MAX gives null.
			Integer yPindexValue = new Integer( ypIndex );
			
			if ( !ApportionUtil.checkRange( yPindexValue.intValue(), Y_P_INDEX_MIN, Y_P_INDEX_MAX ) )
			{
				return null;
			}

			return yPindexValue;

		}
		catch (RuntimeException re)
		{
			return null;
		}
		
	} // end of parseYPIndex()
	
} // end of class YCoreDateRecord
