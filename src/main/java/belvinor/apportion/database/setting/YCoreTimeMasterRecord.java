/*
 * Adds to CoreTimeRecord two ways of building a master core-time record: from a seven-byte stored
 * form, and from an attribute record received in a request table. getYCoreTimeMasterRecord is used
 * when YCoreTimeMasterList reloads its per-index files. changeYCoreTimeMasterRecord collects six
 * named attributes and checks that each is present and valid. When one is not, it appends an error
 * line to the table's msgStr and returns null.
 */
package belvinor.apportion.database.setting;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.OpenDuetError;

public class YCoreTimeMasterRecord extends CoreTimeRecord {
	public static final String Y_CORE_TIME_MASTER_RECORD = "YCoreTimeMasterRecord";

	public YCoreTimeMasterRecord ( int anIndex, int aCoreIndex, 
			int aStartHour, int aStartMinute, int aEndHour, int aEndMinute ) {
		super( anIndex, aCoreIndex, aStartHour, aStartMinute, aEndHour, aEndMinute );
	}

	/**
	 * Expects a 0x00 marker, then six bytes read as unsigned values 0..255 in the order index,
	 * core index, start hour, start minute, end hour, end minute. A wrong marker, end of stream or
	 * a short read returns null. No range check is done on these values.
	 */
	public static YCoreTimeMasterRecord getYCoreTimeMasterRecord( ByteArrayInputStream aIStream ) {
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

			YCoreTimeMasterRecord YCoreTimeMasterRecord = 
				new YCoreTimeMasterRecord( Index, CoreIndex, StartHour, StartMinute, EndHour, EndMinute );

			return YCoreTimeMasterRecord;
		} catch ( RuntimeException aError ) {
			return null;
		}
	}

	public static YCoreTimeMasterRecord changeYCoreTimeMasterRecord(AttrTable table, AttrRecord record) {
		String w_a15SideStr_Index	= null;
		String w_a15SideStr_CoreIndex	= null;
		String w_a15SideStr_StartHour	= null;
		String w_a15SideStr_StartMinute	= null;
		String w_a15SideStr_EndHour	= null;
		String w_a15SideStr_EndMinute	= null;

		// If the same attribute name appears twice, the later value wins. Unknown names are
		// reported with code 0101 and otherwise ignored, so they do not by themselves cause a null
		// result.
		Enumeration e = record.elements();
		while( e.hasMoreElements() ) {
			Attr w_Attr	= (Attr)e.nextElement();
			String Wname = w_Attr.getAttrName();
			String Wval = w_Attr.getAttrVal();
			if ("Index".equals(Wname)) {
				w_a15SideStr_Index	= Wval;
			} else if ("CoreIndex".equals(Wname)){
				w_a15SideStr_CoreIndex	= Wval;
			} else if ("StartHour".equals(Wname)) {
				w_a15SideStr_StartHour	= Wval;
			} else if ("StartMinute".equals(Wname)) {
				w_a15SideStr_StartMinute	= Wval;
			} else if ("EndHour".equals(Wname)) {
				w_a15SideStr_EndHour	= Wval;
			} else if ("EndMinute".equals(Wname)) {
				w_a15SideStr_EndMinute = Wval;
			} else {
				String msgTmp = OpenDuetError.getErrXmlMsg( Wname,
						"0101" );
				table.msgStr = table.msgStr.concat(msgTmp+"\r\n");
			}
		}
		// Presence is checked in a fixed order and only the first missing attribute is reported
		// (0102). A record lacking both StartHour and EndMinute therefore yields a message for
		// StartHour alone.
		if( w_a15SideStr_Index == null ){
			String msgTmp = OpenDuetError.getErrXmlMsg( "Index",
					"0102" );
			table.msgStr = table.msgStr.concat(msgTmp+"\r\n");
			return null;
		}
		if( w_a15SideStr_CoreIndex == null ){
			String msgTmp = OpenDuetError.getErrXmlMsg( "CoreIndex",
					"0102" );
			table.msgStr = table.msgStr.concat(msgTmp+"\r\n");
			return null;
		}
		if( w_a15SideStr_StartHour == null ){
			String msgTmp = OpenDuetError.getErrXmlMsg( "StartHour",
					"0102" );
			table.msgStr = table.msgStr.concat(msgTmp+"\r\n");
			return null;
		}
		if( w_a15SideStr_StartMinute == null ){
			String msgTmp = OpenDuetError.getErrXmlMsg( "StartMinute",
					"0102" );
			table.msgStr = table.msgStr.concat(msgTmp+"\r\n");
			return null;
		}
		if( w_a15SideStr_EndHour == null ){
			String msgTmp = OpenDuetError.getErrXmlMsg( "EndHour",
					"0102" );
			table.msgStr = table.msgStr.concat(msgTmp+"\r\n");
			return null;
		}
		if( w_a15SideStr_EndMinute == null ){
			String msgTmp = OpenDuetError.getErrXmlMsg( "EndMinute",
					"0102" );
			table.msgStr = table.msgStr.concat(msgTmp+"\r\n");
			return null;
		}
		// Values are then parsed and checked in the same order. Each failure reports the name with
		// the offending text in brackets under code 0201, so a rejected Index of "abc" is reported
		// as Index[abc], and later fields are not examined.
		Integer w_a15SideInt_Index = checkIndex( w_a15SideStr_Index ); 
		if( w_a15SideInt_Index == null ){
			String msgTmp = OpenDuetError.getErrXmlMsg( "Index" + "[" + w_a15SideStr_Index	+ "]" , 
					"0201" );
			table.msgStr = table.msgStr.concat(msgTmp+"\r\n");
			return null;
		}
		// Unlike the other fields, CoreIndex is checked through ApportionUtil rather than an
		// inherited check method.
		Integer w_a15SideInt_CoreIndex = ApportionUtil.parseCoreIndex( w_a15SideStr_CoreIndex );
		if( w_a15SideInt_CoreIndex == null ){
			String msgTmp = OpenDuetError.getErrXmlMsg( "CoreIndex" + "[" + w_a15SideStr_CoreIndex	+ "]" ,
					"0201" );
			table.msgStr = table.msgStr.concat(msgTmp+"\r\n");
			return null;
		}
		Integer w_a15SideInt_StartHour = checkStartHour( w_a15SideStr_StartHour ); 
		if( w_a15SideInt_StartHour == null ){
			String msgTmp = OpenDuetError.getErrXmlMsg( "StartHour" + "[" + w_a15SideStr_StartHour	+ "]" , 
					"0201" );
			table.msgStr = table.msgStr.concat(msgTmp+"\r\n"); 
			return null;
		}
		Integer w_a15SideInt_StartMinute = checkStartMinute( w_a15SideStr_StartMinute ); 
		if( w_a15SideInt_StartMinute == null ){
			String msgTmp = OpenDuetError.getErrXmlMsg( "StartMinute" + "[" + w_a15SideStr_StartMinute	+ "]" , 
					"0201" );
			table.msgStr = table.msgStr.concat(msgTmp+"\r\n");
			return null;
		}
		Integer w_a15SideInt_EndHour = checkEndHour( w_a15SideStr_EndHour ); 
		if( w_a15SideInt_EndHour == null ){
			String msgTmp = OpenDuetError.getErrXmlMsg( "EndHour" + "[" + w_a15SideStr_EndHour	+ "]" , 
					"0201" );
			table.msgStr = table.msgStr.concat(msgTmp+"\r\n");
			return null;
		}
		// The end minute is validated together with the already parsed end hour, so the values it
		// accepts can depend on that hour.
		Integer w_a15SideInt_EndMinute = checkEndMinute( w_a15SideStr_EndMinute, w_a15SideInt_EndHour ); 
		if( w_a15SideInt_EndMinute == null ){
			String msgTmp = OpenDuetError.getErrXmlMsg( "EndMinute" + "[" + w_a15SideStr_EndMinute	+ "]" , 
					"0201" );
			table.msgStr = table.msgStr.concat(msgTmp+"\r\n");
			return null;
		}

		// Reached only when all six values have passed their checks.
		YCoreTimeMasterRecord YCoreTimeMasterRecord = 
			new YCoreTimeMasterRecord( w_a15SideInt_Index.intValue(), w_a15SideInt_CoreIndex.intValue(),
					w_a15SideInt_StartHour.intValue(), w_a15SideInt_StartMinute.intValue(),
					w_a15SideInt_EndHour.intValue(), w_a15SideInt_EndMinute.intValue()
			);
		return YCoreTimeMasterRecord;
	}	
}
