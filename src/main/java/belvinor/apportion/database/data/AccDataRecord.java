/*
 * Holds four counters for each of five cores, addressed by index 1 to 5 and stored in arrays at
 * that index minus one. Every setter checks the value against that field's own range and stores -1
 * as the invalid marker when it falls outside. Every getter returns -1 for an index outside 1 to
 * 5, so callers cannot tell a bad index from an invalid value. getStorageStyle and
 * getAccDataRecord convert to and from the 80-byte form. Loading goes through the same setters, so
 * out-of-range numbers read from a file become -1.
 */
package belvinor.apportion.database.data;

import java.io.ByteArrayInputStream;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.ByteArrayUtil;

/**
 *  分電盤ファイル内、コア毎のレコードを扱う。
 *      SaveValue   積算値
 *      ThermoTime  TH稼働時間
 *      FanTime     熱交ファン動作時間
 *      SubHeater   副熱源動作時間
 */
public class AccDataRecord {
    // コアインデックス最大値(定数)
    private static final int CORE_INDEX_MAX = 5;
    // コアインデックス最小値(定数)
    private static final int CORE_INDEX_MIN = 1;

    // 無効データを表す値(定数：整数)
    private static final int DISABLE_INT_VALUE = -1;

    // 積算値最大値(定数)
    private static final int SAVE_VALUE_MAX = 99999999;
    // 積算値最小値(定数)
    private static final int SAVE_VALUE_MIN = 0;

    // TH稼働時間最大値(定数)
    private static final int THERMO_TIME_MAX = 999999;
    // TH稼働時間最小値(定数)
    private static final int THERMO_TIME_MIN = 0;

    // 熱交ファン動作時間最大値(定数)
    private static final int FAN_TIME_MAX = 999999;
    // 熱交ファン動作時間最小値(定数)
    private static final int FAN_TIME_MIN = 0;

    // 副熱源動作時間最大値(定数)
    private static final int SUB_HEATER_MAX = 999999;
    // 副熱源動作時間最小値(定数)
    private static final int SUB_HEATER_MIN = 0;

    // 積算値
    private int SaveValue[] = new int[CORE_INDEX_MAX];
    // TH稼働時間
    private int ThermoTime[] = new int[CORE_INDEX_MAX];
    // 熱交ファン動作時間
    private int FanTime[] = new int[CORE_INDEX_MAX];
    // 副熱源動作時間
    private int SubHeater[] = new int[CORE_INDEX_MAX];


    /**
     * デフォルトコンストラクタ
     * ・全て無効データとして、クリアする。
     */
    public AccDataRecord() {
        // Passing -1 through the setters stores -1 because it lies outside every range, so a new
        // record is entirely invalid.
        for(int ii = CORE_INDEX_MIN; ii <= CORE_INDEX_MAX; ii++) {
            this.setSaveValue(ii, DISABLE_INT_VALUE);
            this.setThermoTime(ii, DISABLE_INT_VALUE);
            this.setFanTime(ii, DISABLE_INT_VALUE);
            this.setSubHeater(ii, DISABLE_INT_VALUE);
        }
    }

    /**
     * 指定したインデックスの積算値を取得します。
     * @param   coreIndex    コア内部インデックス
     * @return  int     積算値
     */
    public int getSaveValue(int coreIndex) {
        if(ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)) {
            return this.SaveValue[coreIndex - 1];
        } else {
            return DISABLE_INT_VALUE;
        }
    }

    /**
     * 指定したインデックスのTH稼働時間を取得します。
     * @param   coreIndex    コア内部インデックス
     * @return  int     ThermoTime積算値
     */
    public int getThermoTime(int coreIndex) {
        if(ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)) {
            return this.ThermoTime[coreIndex - 1];
        } else {
            return DISABLE_INT_VALUE;
        }
    }

    /**
     * 指定したインデックスの熱交ファン動作時間を取得します。
     * @param   coreIndex    コア内部インデックス
     * @return  int     FanTime積算値
     */
    public int getFanTime(int coreIndex) {
        if(ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)) {
            return this.FanTime[coreIndex - 1];
        } else {
            return DISABLE_INT_VALUE;
        }
    }

    /**
     * 指定したインデックスの副熱源動作時間を取得します。
     * @param   coreIndex    コア内部インデックス
     * @return  int     SubHeater積算値
     */
    public int getSubHeater(int coreIndex) {
        if(ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)) {
            return this.SubHeater[coreIndex - 1];
        } else {
            return DISABLE_INT_VALUE;
        }
    }

    /**
     * 指定したインデックスに積算値を設定します。
     * 範囲外数値は全て無効値をセットします。
     * @param   coreIndex    コア内部インデックス
     * @param   value   セットする値
     */
    public void setSaveValue(int coreIndex, int value) {
        // An out-of-range index leaves the arrays untouched rather than writing -1 anywhere.
        if(!ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)) {
            // インデックスの範囲外の場合、何もしない。
            return;
        }
        // A value such as 100000000 or -5 is stored as -1, while 12345 is kept as given.
        if(ApportionUtil.checkRange(value, SAVE_VALUE_MIN, SAVE_VALUE_MAX)) {
            this.SaveValue[coreIndex - 1] = value;
        } else {
            this.SaveValue[coreIndex - 1] = DISABLE_INT_VALUE;
        }
    }

    /**
     * 指定したインデックスにTH稼働時間を設定します。
     * 範囲外数値は全て無効値をセットします。
     * @param   coreIndex    コア内部インデックス
     * @param   value   セットする値
     */
    public void setThermoTime(int coreIndex, int value) {
        if(!ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)) {
            // インデックスの範囲外の場合、何もしない。
            return;
        }
        // Likewise, 1000000 or any negative number is stored as -1; FanTime and SubHeater below
        // use the same 999999 limit.
        if(ApportionUtil.checkRange(value, THERMO_TIME_MIN, THERMO_TIME_MAX)) {
            this.ThermoTime[coreIndex - 1] = value;
        } else {
            this.ThermoTime[coreIndex - 1] = DISABLE_INT_VALUE;
        }
    }

    /**
     * 指定したインデックスに熱交ファン動作時間を設定します。
     * 範囲外数値は全て無効値をセットします。
     * @param   coreIndex    コア内部インデックス
     * @param   value   セットする値
     */
    public void setFanTime(int coreIndex, int value) {
        if(!ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)) {
            // インデックスの範囲外の場合、何もしない。
            return;
        }
        if(ApportionUtil.checkRange(value, FAN_TIME_MIN, FAN_TIME_MAX)) {
            this.FanTime[coreIndex - 1] = value;
        } else {
            this.FanTime[coreIndex - 1] = DISABLE_INT_VALUE;
        }
    }

    /**
     * 指定したインデックスに副熱源動作時間を設定します。
     * 範囲外数値は全て無効値をセットします。
     * @param   coreIndex    コア内部インデックス
     * @param   value   セットする値
     */
    public void setSubHeater(int coreIndex, int value) {
        if(!ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)) {
            // インデックスの範囲外の場合、何もしない。
            return;
        }
        if(ApportionUtil.checkRange(value, SUB_HEATER_MIN, SUB_HEATER_MAX)) {
            this.SubHeater[coreIndex - 1] = value;
        } else {
            this.SubHeater[coreIndex - 1] = DISABLE_INT_VALUE;
        }
    }

    /**
     * 保存用のバイト配列を作成します。
     * ・1コアにつき 積算値、TH稼働時間、熱交ファン動作時間、副熱源動作時間 を
     *   各4バイトで並べ、5コア分(80バイト)とする。
     * @return  byte[]  保存用型
     */
    public byte[] getStorageStyle() {
        int offset = 0;
        // The size comes from CORE_INDEX_MAX, so changing the core count changes the record size
        // and with it the body layout of every file.
        byte[] buf = new byte[CORE_INDEX_MAX * 4 * 4];

        for(int ii = CORE_INDEX_MIN; ii <= CORE_INDEX_MAX; ii++) {
            // 積算値を設定
            ByteArrayUtil.setInt(buf, offset, this.getSaveValue(ii));
            // Offsets advance by 4 per field, so core 1 occupies bytes 0 to 15, core 2 bytes 16 to
            // 31 and core 5 bytes 64 to 79.
            offset += 4;

            // TH稼働時間を設定
            ByteArrayUtil.setInt(buf, offset, this.getThermoTime(ii));
            offset += 4;

            // 熱交ファン動作時間を設定
            ByteArrayUtil.setInt(buf, offset, this.getFanTime(ii));
            offset += 4;

            // 副熱源動作時間を設定
            ByteArrayUtil.setInt(buf, offset, this.getSubHeater(ii));
            offset += 4;
        }
        return buf;
    }

    /**
     * 入力ストリームからデータを生成します。
     * ・ストリームから取得できない場合、或いは途中終了の場合、Null
     * @param   stream      ストリーム
     * @return  AccDataRecord   生成したデータレコード
     */
    public static AccDataRecord getAccDataRecord(ByteArrayInputStream stream) {
        try {
            byte[] buf = new byte[CORE_INDEX_MAX * 4 * 4];
            // A single read must return all 80 bytes. At end of stream ByteArrayInputStream
            // returns -1, and a short tail returns fewer bytes; both give null.
            if(stream.read(buf, 0, buf.length) != buf.length) {
                return null;
            }

            AccDataRecord result = new AccDataRecord();
            int offset = 0;
            for(int ii = CORE_INDEX_MIN; ii <= CORE_INDEX_MAX; ii++) {
                // Values go through the setters, so a stored -1 or any out-of-range number comes
                // back as -1.
                result.setSaveValue(ii, ByteArrayUtil.getInt(buf, offset));
                offset += 4;
                result.setThermoTime(ii, ByteArrayUtil.getInt(buf, offset));
                offset += 4;
                result.setFanTime(ii, ByteArrayUtil.getInt(buf, offset));
                offset += 4;
                result.setSubHeater(ii, ByteArrayUtil.getInt(buf, offset));
                offset += 4;
            }
            return result;
        } catch(RuntimeException e) {
            return null;
        }
    }
}
