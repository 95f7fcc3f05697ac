/*
 * Holds four int values for each of five cores, indexed 1 to 5, and converts them to and from an
 * 80-byte block. Setters accept a value only within that field's range and store -1 for anything
 * else, so -1 marks a missing value, and a new record starts with every field at -1.
 * getStorageStyle and getAccLastDataRecord share one layout: per core, 16 bytes holding SaveValue,
 * ThermoTime, FanTimeIc and FanTimeOc as 4-byte ints in that order.
 */
package belvinor.apportion.database.data;

import java.io.ByteArrayInputStream;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.ByteArrayUtil;

public class AccLastDataRecord
{
    // 拡張されることが考えられるコア番号の最大値,最小値, 項目数
    private static final int CORE_INDEX_MAX = 5;
    /**
     * Core indexes are 1-based, and every accessor subtracts 1 to reach the 5-element arrays, so
     * an index of 0 or 6 is rejected rather than mapped.
     */
    private static final int CORE_INDEX_MIN = 1;

    // 以下の範囲内でなければ-1に
    private static final int SAVE_VALUE_MAX = 99999999;
    private static final int SAVE_VALUE_MIN = 0;

    private static final int THERMO_TIME_MAX = 999999;
    private static final int THERMO_TIME_MIN = 0;

    private static final int FAN_TIME_IC_MAX = 999999;
    private static final int FAN_TIME_IC_MIN = 0;

    private static final int FAN_TIME_OC_MAX = 999999;
    private static final int FAN_TIME_OC_MIN = 0;

    /**
     * The marker stored for any out-of-range value; it lies outside every field's range, so
     * passing it back through a setter keeps it at -1.
     */
    private static final int DISABLE_INT_VALUE = -1;

    /**
     * Element i holds core i+1.
     */
    private int[] SaveValue = new int[CORE_INDEX_MAX];
    private int[] ThermoTime = new int[CORE_INDEX_MAX];
    private int[] FanTimeIc = new int[CORE_INDEX_MAX];
    private int[] FanTimeOc = new int[CORE_INDEX_MAX];

    public AccLastDataRecord()
    {
        for(int coreIndex = CORE_INDEX_MIN;
            coreIndex <= CORE_INDEX_MAX;
            coreIndex++) {
            setSaveValue(coreIndex, DISABLE_INT_VALUE);
            setThermoTime(coreIndex, DISABLE_INT_VALUE);
            setFanTimeIc(coreIndex, DISABLE_INT_VALUE);
            setFanTimeOc(coreIndex, DISABLE_INT_VALUE);
        }
    }

    /**
     * Returns -1 for a core index outside 1–5, the same value a missing entry has.
     */
    public int getSaveValue(int coreIndex)
    {
        if(ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX))
            return SaveValue[coreIndex - 1];
        return -1;
    }
    
    public int getThermoTime(int coreIndex)
    {
        if(ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX))
            return ThermoTime[coreIndex - 1];
        return -1;
    }
    
    public int getFanTimeIc(int coreIndex)
    {
        if(ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX))
            return FanTimeIc[coreIndex - 1];
        return -1;
    }

    public int getFanTimeOc(int coreIndex)
    {
        if(ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX))
            return FanTimeOc[coreIndex - 1];
        return -1;
    }

    /**
     * An invalid core index leaves the record unchanged; a value outside 0–99999999 is stored as
     * -1, so 100000000 becomes -1 while 99999999 is kept.
     */
    public void setSaveValue(int coreIndex, int value)
    {
        if(!ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX))
            return;

        if(ApportionUtil.checkRange(value, SAVE_VALUE_MIN, SAVE_VALUE_MAX))
            SaveValue[coreIndex-1] = value;
        else
            SaveValue[coreIndex-1] = DISABLE_INT_VALUE;
    }
    
    /**
     * Same rules with the range 0–999999, which both fan-time setters also use.
     */
    public void setThermoTime(int coreIndex, int value)
    {
        if(!ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX))
            return;

        if(ApportionUtil.checkRange(value, THERMO_TIME_MIN, THERMO_TIME_MAX))
            ThermoTime[coreIndex-1] = value;
        else
            ThermoTime[coreIndex-1] = DISABLE_INT_VALUE;
    }
    
    public void setFanTimeIc(int coreIndex, int value)
    {
        if(!ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX))
            return;

        if(ApportionUtil.checkRange(value, FAN_TIME_IC_MIN, FAN_TIME_IC_MAX))
            FanTimeIc[coreIndex-1] = value;
        else
            FanTimeIc[coreIndex-1] = DISABLE_INT_VALUE;
    }

    public void setFanTimeOc(int coreIndex, int value)
    {
        if(!ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX))
            return;

        if(ApportionUtil.checkRange(value, FAN_TIME_OC_MIN, FAN_TIME_OC_MAX))
            FanTimeOc[coreIndex-1] = value;
        else
            FanTimeOc[coreIndex-1] = DISABLE_INT_VALUE;
    }
    
    public byte[] getStorageStyle()
    {
        int coreIndex;
        int dataPos;
        // 16 bytes per core for 5 cores gives 80 bytes; core c starts at (c-1)*16, so core 3's
        // FanTimeIc sits at 32+8 = 40.
        byte[] buffer = new byte[16*(CORE_INDEX_MAX - CORE_INDEX_MIN + 1)];

        dataPos = 0;
        for(coreIndex = CORE_INDEX_MIN;
            coreIndex <= CORE_INDEX_MAX;
            coreIndex++) {
            ByteArrayUtil.setInt(buffer, dataPos, getSaveValue(coreIndex));
            dataPos += 4;
            ByteArrayUtil.setInt(buffer, dataPos, getThermoTime(coreIndex));
            dataPos += 4;
            ByteArrayUtil.setInt(buffer, dataPos, getFanTimeIc(coreIndex));
            dataPos += 4;
            ByteArrayUtil.setInt(buffer, dataPos, getFanTimeOc(coreIndex));
            dataPos += 4;
        }
        return buffer;
    }

    /**
     * Needs exactly 80 bytes; a shorter read, including an exhausted stream where read returns -1,
     * yields null. Each decoded int passes through the setters, so out-of-range stored values come
     * back as -1, and any RuntimeException while decoding also yields null.
     */
    public static AccLastDataRecord getAccLastDataRecord(ByteArrayInputStream in)
    {
        try {
            byte[] buffer = new byte[16*(CORE_INDEX_MAX - CORE_INDEX_MIN + 1)];

            if(in.read(buffer, 0, buffer.length) != buffer.length)
                return null;

            AccLastDataRecord record = new AccLastDataRecord();

            int coreIndex;
            int dataPos;

            dataPos = 0;
            for(coreIndex = CORE_INDEX_MIN;
                coreIndex <= CORE_INDEX_MAX;
                coreIndex++) {
                record.setSaveValue(coreIndex,
                                    ByteArrayUtil.getInt(buffer, dataPos)
                                   );
                dataPos += 4;
                record.setThermoTime(coreIndex,
                                    ByteArrayUtil.getInt(buffer, dataPos)
                                   );
                dataPos += 4;
                record.setFanTimeIc(coreIndex,
                                    ByteArrayUtil.getInt(buffer, dataPos)
                                   );
                dataPos += 4;
                record.setFanTimeOc(coreIndex,
                                    ByteArrayUtil.getInt(buffer, dataPos)
                                   );
                dataPos += 4;
            }
            return record;
        }
        catch(RuntimeException e) {
            return null;
        }
    }
}
