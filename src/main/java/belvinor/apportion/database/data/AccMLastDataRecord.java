/*
 * Holds, for each core 1–5 and count 1–4, a meter value and an optional Calendar timestamp, and
 * converts them to and from a 320-byte block. Values outside 0–99999999 become -1, and a new
 * record starts with every value at -1 and every timestamp null. Each core takes 64 bytes, 16 per
 * count: an 8-byte slot for the timestamp followed by an 8-byte slot for the int value. The two
 * writers differ only in the calendar length passed to ByteArrayUtil, 6 or 4, while the reader
 * always decodes with length 6.
 */
package belvinor.apportion.database.data;

import java.io.ByteArrayInputStream;
import java.util.Calendar;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.ByteArrayUtil;

public class AccMLastDataRecord
{
    // 拡張されることが考えられるコア番号の最大値,最小値, 項目数
    private static final int CORE_INDEX_MAX = 5;
    private static final int CORE_INDEX_MIN = 1;
    private static final int COUNT_NO_MAX = 4;
    private static final int COUNT_NO_MIN = 1;

    // 以下の範囲内でなければ-1に
    private static final int METER_VALUE_MAX = 99999999;
    private static final int METER_VALUE_MIN = 0;
    private static final int DISABLE_INT_VALUE = -1;

    /**
     * A null entry means the slot has no timestamp.
     */
    private Calendar[][] TimeStamp = new Calendar[CORE_INDEX_MAX][COUNT_NO_MAX];
    private int[][] MeterValue = new int[CORE_INDEX_MAX][COUNT_NO_MAX];


    public AccMLastDataRecord()
    {
        for(int coreIndex = CORE_INDEX_MIN;
            coreIndex <= CORE_INDEX_MAX;
            coreIndex++) {
            for(int countNo = COUNT_NO_MIN;
                countNo <= COUNT_NO_MAX;
                countNo++) {
                setTimeStamp(coreIndex, countNo, (Calendar)null);
                setMeterValue(coreIndex, countNo, DISABLE_INT_VALUE);
            }
        }
    }

    /**
     * Returns the stored Calendar instance itself, or null for invalid indexes or an unset entry.
     */
    public Calendar getTimeStamp(int coreIndex, int countNo)
    {
        if(    ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)
            && ApportionUtil.checkRange(countNo, COUNT_NO_MIN, COUNT_NO_MAX))
            return TimeStamp[coreIndex - 1][countNo - 1];
        return null;
    }
    
    public int getMeterValue(int coreIndex, int countNo)
    {
        if(    ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)
            && ApportionUtil.checkRange(countNo, COUNT_NO_MIN, COUNT_NO_MAX))
            return MeterValue[coreIndex - 1][countNo - 1];
        return -1;
    }

    /**
     * Builds a Calendar in the default time zone from a 1-based month, so month 3 becomes
     * Calendar.MARCH (2); clear() runs first so seconds and milliseconds are zero instead of the
     * current time.
     */
    public void setTimeStamp(int coreIndex, int countNo,
                             int year, int month, int day, int hour, int minute)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);

        setTimeStamp(coreIndex, countNo, calendar);
    }
    
    /**
     * Stores a clone, so later changes to the caller's Calendar do not alter the record; null
     * clears the entry, and invalid indexes do nothing.
     */
    public void setTimeStamp(int coreIndex, int countNo, Calendar timestamp)
    {
        if(    !ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)
            || !ApportionUtil.checkRange(countNo, COUNT_NO_MIN, COUNT_NO_MAX))
            return;

        if(null == timestamp)
            TimeStamp[coreIndex-1][countNo-1] = null;
        else
            TimeStamp[coreIndex-1][countNo-1] = (Calendar)timestamp.clone();
    }

    /**
     * Same range rule as the other records: anything outside 0–99999999, such as -5, is stored as
     * -1.
     */
    public void setMeterValue(int coreIndex, int countNo, int value)
    {
        if(    !ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)
            || !ApportionUtil.checkRange(countNo, COUNT_NO_MIN, COUNT_NO_MAX))
            return;

        if(ApportionUtil.checkRange(value, METER_VALUE_MIN, METER_VALUE_MAX))
            MeterValue[coreIndex-1][countNo-1] = value;
        else
            MeterValue[coreIndex-1][countNo-1] = DISABLE_INT_VALUE;
    }

    public byte[] getStorageStyle30Mi()
    {
        int coreIndex;
        int countNo;
        int dataPos;
        // 64 bytes per core gives 320 in all; core c count n starts at (c-1)*64 + (n-1)*16, so
        // core 2 count 3 has its timestamp at 96 and its value at 104.
        byte[] buffer = new byte[64*(CORE_INDEX_MAX - CORE_INDEX_MIN + 1)];

        dataPos = 0;
        for(coreIndex = CORE_INDEX_MIN;
            coreIndex <= CORE_INDEX_MAX;
            coreIndex++) {
            for(countNo = COUNT_NO_MIN;
                countNo <= COUNT_NO_MAX;
                countNo++) {
                ByteArrayUtil.setCalendar(buffer,
                                          dataPos,
                                          getTimeStamp(coreIndex, countNo),
                                          6 // yymmddhhmm固定
                                         );
                dataPos += 8;
                ByteArrayUtil.setInt(buffer, dataPos, getMeterValue(coreIndex, countNo));
                // The value slot is 8 bytes wide, which keeps each count at 16 bytes and each core
                // at 64.
                dataPos += 8;
            }
        }
        return buffer;
    }

    public byte[] getStorageStyleD()
    {
        int coreIndex;
        int countNo;
        int dataPos;
        // Same layout as getStorageStyle30Mi; only the calendar length of 4 differs.
        byte[] buffer = new byte[64*(CORE_INDEX_MAX - CORE_INDEX_MIN + 1)];

        dataPos = 0;
        for(coreIndex = CORE_INDEX_MIN;
            coreIndex <= CORE_INDEX_MAX;
            coreIndex++) {
            for(countNo = COUNT_NO_MIN;
                countNo <= COUNT_NO_MAX;
                countNo++) {
                ByteArrayUtil.setCalendar(buffer,
                                          dataPos,
                                          getTimeStamp(coreIndex, countNo),
                                          4 // yymmdd固定
                                         );
                dataPos += 8;
                ByteArrayUtil.setInt(buffer, dataPos, getMeterValue(coreIndex, countNo));
                dataPos += 8;
            }
        }
        return buffer;
    }

    /**
     * Reads all 320 bytes; a short read or a RuntimeException returns null. Every timestamp is
     * decoded with length 6, matching getStorageStyle30Mi, and values pass through setMeterValue,
     * so out-of-range ones come back as -1.
     */
    public static AccMLastDataRecord getAccMLastDataRecord(ByteArrayInputStream in)
    {
        try {
            byte[] buffer = new byte[64*(CORE_INDEX_MAX - CORE_INDEX_MIN + 1)];

            if(in.read(buffer, 0, buffer.length) != buffer.length)
                return null;

            AccMLastDataRecord record = new AccMLastDataRecord();

            int coreIndex;
            int countNo;
            int dataPos;

            dataPos = 0;
            for(coreIndex = CORE_INDEX_MIN;
                coreIndex <= CORE_INDEX_MAX;
                coreIndex++) {
                for(countNo = COUNT_NO_MIN;
                    countNo <= COUNT_NO_MAX;
                    countNo++) {
                    record.setTimeStamp(coreIndex,
                                        countNo,
                                        ByteArrayUtil.getCalendar(buffer, dataPos, 6));
                    dataPos += 8;
                    record.setMeterValue(coreIndex,
                                        countNo,
                                        ByteArrayUtil.getInt(buffer, dataPos));
                    dataPos += 8;
                }
            }
            return record;
        }
        catch(RuntimeException e) {
            return null;
        }
    }
}
