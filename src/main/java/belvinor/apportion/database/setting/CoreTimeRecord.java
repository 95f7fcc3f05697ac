/*
 * Abstract base for a time window record made of an index, a core index, and start and end hour
 * and minute, with subclasses building through the protected constructor. The values can be turned
 * into a seven-byte storage form or an attribute record keyed by the public name constants.
 * isStartEnd tests whether a clock time falls inside the window. The static check methods parse
 * strings and enforce the ranges below, giving null for any text that is bad or out of range, so
 * callers can validate before construction.
 */
package belvinor.apportion.database.setting;

import java.io.Serializable;

import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrRecord;

public abstract class CoreTimeRecord implements Serializable
{
    public static final String INDEX        = "Index";
    public static final String CORE_INDEX   = "CoreIndex";
    public static final String START_HOUR   = "StartHour";
    public static final String START_MINUTE = "StartMinute";
    public static final String END_HOUR     = "EndHour";
    public static final String END_MINUTE   = "EndMinute";


    /**
     * Index runs 1..20, start hour 0..23, end hour 0..24 so a window can end at midnight, and
     * minutes 0..59.
     */
    private static final int INDEX_MAX = 20;
    private static final int INDEX_MIN = 1;
    private static final int START_HOUR_MAX = 23;
    private static final int START_HOUR_MIN = 0;
    private static final int END_HOUR_MAX = 24;
    private static final int END_HOUR_MIN = 0;
    private static final int MINUTE_MAX = 59;
    private static final int MINUTE_MIN = 0;


    private int Index;
    private int CoreIndex;
    private int StartHour;
    private int StartMinute;
    private int EndHour;
    private int EndMinute;

    protected CoreTimeRecord(int index,
                             int core,
                             int start_hour,
                             int start_minute,
                             int end_hour,
                             int end_minute)
    {
        Index       = index;
        CoreIndex   = core;
        StartHour   = start_hour;
        StartMinute = start_minute;
        EndHour     = end_hour;
        EndMinute   = end_minute;
    }

    public byte[] getStorageStyle()
    {
        // Byte 0 is a fixed 0, then the six fields in declaration order, each narrowed to a byte;
        // every range the check methods allow fits in one byte.
        byte[] data = new byte[7];
        data[ 0] = 0;
        data[ 1] = (byte) Index;
        data[ 2] = (byte) CoreIndex;
        data[ 3] = (byte) StartHour;
        data[ 4] = (byte) StartMinute;
        data[ 5] = (byte) EndHour;
        data[ 6] = (byte) EndMinute;

        return data;
    }

    public int getIndex()
    {
	return Index;
    }

    public int getCoreIndex()
    {
	return CoreIndex;
    }

    public int getStartHour()
    {
	return StartHour;
    }

    public int getStartMinute()
    {
	return StartMinute;
    }

    public int getEndHour()
    {
	return EndHour;
    }

    public int getEndMinute()
    {
	return EndMinute;
    }

    public boolean isStartEnd( int hour, int minute)
    {
	// All three times become minutes since midnight and the window is half-open: start included,
	// end excluded. For 9:00 to 17:30, stt is 540 and end is 1050, so 17:29 (1049) matches and
	// 17:30 (1050) does not. When end is not after start, no time matches.
	int in  = hour * 60 + minute;
        int stt = StartHour * 60 + StartMinute;
	int end = EndHour * 60 + EndMinute;

        if(stt > in) {
            return false;
        }
        if(end <= in) {
            return false;
        }

	return true;
    }

    public AttrRecord getAttrRecord()
    {
        AttrRecord ar = new AttrRecord();

        // Attributes are added in the same order as the storage bytes, under the public name
        // constants.
        ar.addElement(new Attr(INDEX, Integer.toString(Index)));
        ar.addElement(new Attr(CORE_INDEX, Integer.toString(CoreIndex)));
        ar.addElement(new Attr(START_HOUR, Integer.toString(StartHour)));
        ar.addElement(new Attr(START_MINUTE, Integer.toString(StartMinute)));
        ar.addElement(new Attr(END_HOUR, Integer.toString(EndHour)));
        ar.addElement(new Attr(END_MINUTE, Integer.toString(EndMinute)));
        ar.trimToSize();

        return ar;
    }

    public static Integer checkIndex(String str_val)
    {
        try {
            // new Integer throws NumberFormatException for null or non-numeric text; being a
            // RuntimeException it is caught and null is returned, as for "0" or "21".
            Integer val = new Integer(str_val);

            if (val.intValue() < INDEX_MIN || val.intValue() > INDEX_MAX) {
                return null;
            }
            return val;
        } catch(RuntimeException e) {
            return null;
        }
    }

    public static Integer checkStartHour(String str_val)
    {
        try {
            Integer val = new Integer(str_val);

            if (val.intValue() < START_HOUR_MIN ||
                val.intValue() > START_HOUR_MAX)
            {
                return null;
            }
            return val;
        } catch(RuntimeException e) {
            return null;
        }
    }

    public static Integer checkEndHour(String str_val)
    {
        try {
            Integer val = new Integer(str_val);

            if (val.intValue() < END_HOUR_MIN ||
                val.intValue() > END_HOUR_MAX)
            {
                return null;
            }
            return val;
        } catch(RuntimeException e) {
            return null;
        }
    }

    public static Integer checkStartMinute(String str_val)
    {
        try {
            Integer val = new Integer(str_val);

            if (val.intValue() < MINUTE_MIN ||
                val.intValue() > MINUTE_MAX)
            {
                return null;
            }
            return val;
        } catch(RuntimeException e) {
            return null;
        }
    }

    public static Integer checkEndMinute(String str_val, Integer end_hour)
    {
        try {
            Integer val = new Integer(str_val);

            // An end hour of 24 only allows minute 0, so the latest end is 24:00, or 1440 minutes.
            // A null end_hour throws here and also yields null.
            if( end_hour.intValue() == END_HOUR_MAX &&
                val.intValue() != END_HOUR_MIN )
            {
                return null;
            }

            if (val.intValue() < MINUTE_MIN ||
                val.intValue() > MINUTE_MAX)
            {
                return null;
            }
            return val;
        } catch(RuntimeException e) {
            return null;
        }
    }

    public boolean same(CoreTimeRecord star)
    {
        try {
            // Compares every field directly; a null argument throws on the field access, and the
            // catch turns that into false.
            if (this == star)     return true;

            if (Index != star.Index)               return false;
            if (CoreIndex != star.CoreIndex)       return false;
            if (StartHour != star.StartHour) 	   return false;
            if (StartMinute != star.StartMinute)   return false;
            if (EndHour != star.EndHour)           return false;
            if (EndMinute != star.EndMinute)       return false;

            return true;
        } catch(RuntimeException e) {
            return false;
        }
    }
}
