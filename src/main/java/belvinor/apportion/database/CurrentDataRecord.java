/*
 * Decodes one 7-byte record from a stream and holds it. The record is an address byte, a core
 * index byte, a 16-bit big-endian value and three single bytes, all read as unsigned. The public
 * constructor fills only address and core index and leaves the other four at 0.
 * getCurrentDataRecord fills all six through the private constructor. Both pass four zeros to
 * AccountBaseRecord.
 */
package belvinor.apportion.database;

import java.io.ByteArrayInputStream;
import java.io.Serializable;

/**
 *  CurrentTemperature,CurrentPower,CurrentMeterの電力振分機能に対応したバイナリテキストを取得する<br>
 *  AccountBaseRecordを継承
 */
public class CurrentDataRecord extends AccountBaseRecord implements Serializable
{
    /** 機械(RCU)アドレス */
    private int Address;
    /** コアインデックス */
    private int CoreIndex;
    /** ミニ積算値 */
    private int SaveValueSmp;
    /** サーモonタイム */
    private int ThermoTimeSmp;
    /** ファンonタイム */
    private int FanTimeSmp;
    /** サブヒータのonタイム */
    private int SubHeaterSmp;

    /**
     *  コンストラクタ
     *  @param  address 機械アドレス
     *  @param  coreIndex   コアインデックス
     */
    public CurrentDataRecord(int address, int coreIndex)
    {
        super(0, 0, 0, 0);
        this.Address = address;
        this.CoreIndex = coreIndex;
    }

    /**
     *  コンストラクタ
     *  @param  address 機械アドレス
     *  @param  coreIndex   コアインデックス
     *  @param  saveValueSmp    ミニ積算値
     *  @param  thermoTimeSmp   サーモonタイム
     *  @param  fanTimeSmp  ファンonタイム
     *  @param  subHeaterSmp    サブヒータonタイム
     */
    private CurrentDataRecord(int address, int coreIndex, int saveValueSmp,
            int thermoTimeSmp, int fanTimeSmp, int subHeaterSmp)
    {
        super(0, 0, 0, 0);
        this.Address = address;
        this.CoreIndex = coreIndex;
        this.SaveValueSmp = saveValueSmp;
        this.ThermoTimeSmp = thermoTimeSmp;
        this.FanTimeSmp = fanTimeSmp;
        this.SubHeaterSmp = subHeaterSmp;
    }

    /** 内部メンバ取得(機械アドレス(Address)) */
    public int getAddress()
    {
        return Address;
    }
    /** 内部メンバ取得(コアインデックス(CoreIndex)) */
    public int getCoreIndex()
    {
        return CoreIndex;
    }
    /** 内部メンバ取得(ミニ積算値(SaveValueSmp)) */
    public int getSaveValueSmp()
    {
        return SaveValueSmp;
    }
    /** 内部メンバ取得(サーモonタイム(ThermoTimeSmp)) */
    public int getThermoTimeSmp()
    {
        return ThermoTimeSmp;
    }
    /** 内部メンバ取得(ファンonタイム(FanTimeSmp)) */
    public int getFanTimeSmp()
    {
        return FanTimeSmp;
    }
    /** 内部メンバ取得(サブヒーターonタイム(SubHeaterSmp)) */
    public int getSubHeaterSmp()
    {
        return SubHeaterSmp;
    }

    /**
     *  内部メンバの設定<br>
     *    バイナリデータを取り出し,AccountBaseRecordに応じた格納を行う
     *  @param  inputStream CurrentTemperature,CurrentPower,CurrentMeterに応じたバイナリテキスト
     */
    public static CurrentDataRecord getCurrentDataRecord(ByteArrayInputStream inputStream)
    {
        int     address;
        int     coreIndex;
        int     saveValueSmp;
        int     thermoTimeSmp;
        int     fanTimeSmp;
        int     subHeaterSmp;
        byte    buf[] = new byte[7];

        try
        {
            // A short read yields null, never a partial record. This includes an empty stream,
            // where read returns -1. ByteArrayInputStream returns all 7 bytes at once when that
            // many remain.
            if (inputStream.read(buf, 0, buf.length) != buf.length)
            {
                return null;
            }
            address = buf[0] & 0xff;
            coreIndex = buf[1] & 0xff;
            // Masking after the shift stops a high byte from sign-extending, so the range is 0 to
            // 65535. For example, bytes 0x01, 0x2C give 300.
            saveValueSmp = 0
                | ((buf[2] << 8) & 0xff00)
                | ((buf[3] << 0) & 0x00ff);
            thermoTimeSmp = buf[4] & 0xff;
            fanTimeSmp = buf[5] & 0xff;
            subHeaterSmp = buf[6] & 0xff;

            return new CurrentDataRecord(address, coreIndex, saveValueSmp,
                    thermoTimeSmp, fanTimeSmp, subHeaterSmp);
        }
        catch (RuntimeException e)
        {
            // A null stream throws NullPointerException inside the try and also ends here,
            // returning null.
            return null;
        }
    }
}
