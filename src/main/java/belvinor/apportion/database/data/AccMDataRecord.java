/*
 * Holds a 5-by-4 grid of meter values, indexed by core 1–5 and count 1–4, and converts it to and
 * from an 80-byte block. Values outside 0–99999999 are stored as -1, and -1 also fills every entry
 * of a new record. The layout goes core by core and, within a core, from count 1 to 4, each as a
 * 4-byte int, giving 5 × 4 × 4 = 80 bytes.
 */
package belvinor.apportion.database.data;

import java.io.ByteArrayInputStream;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.ByteArrayUtil;

public class AccMDataRecord
{
    // 拡張されることが考えられるコア番号の最大値,最小値, 項目数
    private static final int CORE_INDEX_MAX = 5;
    private static final int CORE_INDEX_MIN = 1;
    /**
     * Both indexes are 1-based; accessors subtract 1 and reject anything outside these ranges.
     */
    private static final int COUNT_NO_MAX = 4;
    private static final int COUNT_NO_MIN = 1;

    // 以下の範囲内でなければ-1に
    private static final int METER_VALUE_MAX = 99999999;
    private static final int METER_VALUE_MIN = 0;

    private static final int DISABLE_INT_VALUE = -1;

    private int[][] MeterValue = new int[CORE_INDEX_MAX][COUNT_NO_MAX];

    public AccMDataRecord()
    {
        for(int coreIndex = CORE_INDEX_MIN;
            coreIndex <= CORE_INDEX_MAX;
            coreIndex++) {
            for(int countNo = COUNT_NO_MIN;
                countNo <= COUNT_NO_MAX;
                countNo++) {
                setMeterValue(coreIndex, countNo, DISABLE_INT_VALUE);
            }
        }
    }

    /**
     * Returns -1 for invalid indexes, the same value a missing entry has.
     */
    public int getMeterValue(int coreIndex, int countNo)
    {
        if(    ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)
            && ApportionUtil.checkRange(countNo, COUNT_NO_MIN, COUNT_NO_MAX))
            return MeterValue[coreIndex - 1][countNo - 1];
        return -1;
    }
    
    /**
     * Invalid indexes leave the grid unchanged; 100000000 or any negative value is stored as -1.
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

    public byte[] getStorageStyle()
    {
        int coreIndex;
        int countNo;
        int dataPos;
        // 16 bytes per core, made of 4 counts of 4 bytes each; core 2 count 3 lands at ((2-1)*4 +
        // (3-1))*4 = 24.
        byte[] buffer = new byte[16*(CORE_INDEX_MAX - CORE_INDEX_MIN + 1)];

        dataPos = 0;
        for(coreIndex = CORE_INDEX_MIN;
            coreIndex <= CORE_INDEX_MAX;
            coreIndex++) {
            for(countNo = COUNT_NO_MIN;
                countNo <= COUNT_NO_MAX;
                countNo++) {
                ByteArrayUtil.setInt(buffer, dataPos, getMeterValue(coreIndex, countNo));
                dataPos += 4;
            }
        }
        return buffer;
    }

    /**
     * Needs all 80 bytes; a short read or a RuntimeException while decoding returns null, and
     * out-of-range decoded values become -1 through setMeterValue.
     */
    public static AccMDataRecord getAccMDataRecord(ByteArrayInputStream in)
    {
        try {
            byte[] buffer = new byte[16*(CORE_INDEX_MAX - CORE_INDEX_MIN + 1)];

            if(in.read(buffer, 0, buffer.length) != buffer.length)
                return null;

            AccMDataRecord record = new AccMDataRecord();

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
                    record.setMeterValue(coreIndex,
                                        countNo,
                                        ByteArrayUtil.getInt(buffer, dataPos));
                    dataPos += 4;
                }
            }
            return record;
        }
        catch(RuntimeException e) {
            return null;
        }
    }
}
