package belvinor.apportion.database.data;

import java.io.ByteArrayInputStream;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.ByteArrayUtil;

/**
 * 集計（ＩＣ数変更）カウントデータＢクラスです。<br>
 * １レコードがＩＣカウントデータＢに対応しています。<br>
 * 固有部／共用部装着有無の情報は格納していません。<br>
 * 集計（ＩＣ数変更）カウントデータＢは、第１～第５コアの各コアについて<br>
 * 以下の順で並んだ構成となります。<br>
 * <br> 　　　ＩＣカウント値 [Ｕ６４]
 * <br> 　　　ＩＣ待機カウント値 [Ｕ６４]
 * <br> 　　　ＯＣカウント値 [Ｕ６４]
 * <br> 　　　ＯＣ待機カウント値 [Ｕ６４]
 * <br>
 * <br>
**/
public class AppBDataRecord {

  // ＩＣカウントデータ配列
  private long[] Ic = new long[5];
  /**
   * All four arrays hold one value per core. The public core index is 1 to 5 and maps to element
   * index minus 1.
   */
  private long[] IcStandby = new long[5];
  private long[] Oc = new long[5];
  private long[] OcStandby = new long[5];

  /**
   * Valid counts run from 0 up to 18 nines, which is below Long.MAX_VALUE. Setters store anything
   * outside the range as DISABLE_LONG_VALUE.
   */
  private final static long IC_MAX = 999999999999999999L;

  private final static long IC_MIN = 0L;

  private final static long IC_STANDBY_MAX = 999999999999999999L;

  private final static long IC_STANDBY_MIN = 0L;

  private final static long OC_MAX = 999999999999999999L;

  private final static long OC_MIN = 0L;

  private final static long OC_STANDBY_MAX = 999999999999999999L;

  private final static long OC_STANDBY_MIN = 0L;

  // 有効なコア番号インデックス
  private final static int CORE_INDEX_MIN = 1;
  private final static int CORE_INDEX_MAX = 5;

  /**
   * -1 marks a value as unset. Getters also return it for a bad core index, so the caller cannot
   * tell the two cases apart.
   */
  private final static long DISABLE_LONG_VALUE = -1L;

/****************************************************
* #ID       AppBDataRecord
* #処理概要 コンストラクタ
* #パラメータ なし
* #戻り値
* #備考
****************************************************/
  public AppBDataRecord() {
    // Without this loop the arrays would start at 0, which is a valid count; -1 makes a fresh
    // record read as unset.
    for (int ix = CORE_INDEX_MIN; ix <= CORE_INDEX_MAX; ix++) {
      setIc(ix, DISABLE_LONG_VALUE);
      setIcStandby(ix, DISABLE_LONG_VALUE);
      setOc(ix, DISABLE_LONG_VALUE);
      setOcStandby(ix, DISABLE_LONG_VALUE);
    }
  }

/****************************************************
* #ID       getIc
* #処理概要 　単コアＩＣカウントデータを取得します。
* #パラメータ coreIndex コアインデックス
* #戻り値　　単コアＩＣカウントデータ
* #戻り値　　範囲外の場合は、DISABLE_LONG_VALUE
* #備考
****************************************************/
  public long getIc(int coreIndex) {

    if (ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)) {
      return Ic[coreIndex - 1];
    }
    return DISABLE_LONG_VALUE;
  }

/****************************************************
* #ID       getIcStandby
* #処理概要 単コアＩＣカウント待機データを取得します。<br>
* #パラメータ coreIndex コアインデックス
* #戻り値　　単コアＩＣカウント待機データ
* #戻り値　　範囲外の場合は、DISABLE_LONG_VALUE
* #備考
****************************************************/
  public long getIcStandby(int coreIndex) {
    if (ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)) {
      return IcStandby[coreIndex - 1];
    }
    return DISABLE_LONG_VALUE;
  }

/****************************************************
* #ID       getOc
* #処理概要 単コアＯＣカウントデータを取得します。<br>
* #パラメータ coreIndex コアインデックス
* #戻り値　　単コアＯＣカウントデータ
* #戻り値　　範囲外の場合は、DISABLE_LONG_VALUE
* #備考
****************************************************/
  public long getOc(int coreIndex) {
    if (ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)) {
      return Oc[coreIndex - 1];
    }
    return DISABLE_LONG_VALUE;
  }

/****************************************************
* #ID       getOcStandby
* #処理概要 単コアＯＣカウント待機データを取得します。<br>
* #パラメータ coreIndex コアインデックス
* #戻り値　　単コアＯＣカウント待機データ
* #戻り値　　範囲外の場合は、DISABLE_LONG_VALUE
* #備考
****************************************************/
  public long getOcStandby(int coreIndex) {
    if (ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)) {
      return OcStandby[coreIndex - 1];
    }
    return DISABLE_LONG_VALUE;
  }

/****************************************************
* #ID       setIc
* #処理概要 単コアＩＣカウントデータを設定します。<br>
* #パラメータ coreIndex コアインデックス
* #パラメータ value 単コアＩＣカウントデータ
* #戻り値　　なし
* #備考　　　値が範囲外の場合は、DISABLE_LONG_VALUEを設定
****************************************************/
  public void setIc(int coreIndex, long value) {
    // A core index outside 1 to 5 leaves the record unchanged, with no error.
    if (!ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)) {
      return;
    }
    // An out-of-range value, such as any negative number, is stored as -1 rather than clamped.
    if (ApportionUtil.checkRange(value, IC_MIN, IC_MAX)) {
      Ic[coreIndex - 1] = value;
    }
    else {
      Ic[coreIndex - 1] = DISABLE_LONG_VALUE;
    }
  }

/****************************************************
* #ID       setIcStandby
* #処理概要 単コアＩＣカウント待機データを設定します。<br>
* #パラメータ coreIndex コアインデックス
* #パラメータ value 単コアＩＣカウント待機データ
* #戻り値　　なし
* #備考　　　値が範囲外の場合は、DISABLE_LONG_VALUEを設定
****************************************************/
  public void setIcStandby(int coreIndex, long value) {
    if (!ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)) {
      return;
    }
    if (ApportionUtil.checkRange(value, IC_STANDBY_MIN, IC_STANDBY_MAX)) {
      IcStandby[coreIndex - 1] = value;
    }
    else {
      IcStandby[coreIndex - 1] = DISABLE_LONG_VALUE;
    }
  }

/****************************************************
* #ID       setOc
* #処理概要 単コアＯＣカウントデータを設定します。<br>
* #パラメータ coreIndex コアインデックス
* #パラメータ value 単コアＯＣカウントデータ
* #戻り値　　なし
* #備考　　　値が範囲外の場合は、DISABLE_LONG_VALUEを設定
****************************************************/
  public void setOc(int coreIndex, long value) {
    if (!ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)) {
      return;
    }
    if (ApportionUtil.checkRange(value, OC_MIN, OC_MAX)) {
      Oc[coreIndex - 1] = value;
    }
    else {
      Oc[coreIndex - 1] = DISABLE_LONG_VALUE;
    }
  }

/****************************************************
* #ID       setOcStandby
* #処理概要 単コアＯＣカウント待機データを設定します。<br>
* #パラメータ coreIndex コアインデックス
* #パラメータ value 単コアＯＣカウント待機データ
* #戻り値　　　なし
* #備考　　　値が範囲外の場合は、DISABLE_LONG_VALUEを設定
****************************************************/
  public void setOcStandby(int coreIndex, long value) {
    if (!ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)) {
      return;
    }
    if (ApportionUtil.checkRange(value, OC_STANDBY_MIN, OC_STANDBY_MAX)) {
      OcStandby[coreIndex - 1] = value;
    }
    else {
      OcStandby[coreIndex - 1] = DISABLE_LONG_VALUE;
    }
  }

/****************************************************
* #ID       getStorageStyle
* #処理概要 デバイスへの書き込み形式データを取得します。<br>
* #パラメータ なし
* #戻り値　　デバイスに合う形式のバイト数列(160バイト)
* #備考
****************************************************/
  public byte[] getStorageStyle() {
    int pos = 0;
    // The record is 5 cores times 4 counters times 8 bytes, which is 160 bytes. Core n starts at
    // (n-1)*32; for example, core 3 has IC at 64, IC standby at 72, OC at 80 and OC standby at 88.
    byte[] indata = new byte[160];

    for (int ix = CORE_INDEX_MIN; ix <= CORE_INDEX_MAX; ix++) {
      ByteArrayUtil.setLong(indata, pos, getIc(ix));      // 単コアＩＣカウント
      pos += 8;
      ByteArrayUtil.setLong(indata, pos, getIcStandby(ix));// 単コアＩＣ待機カウント
      pos += 8;
      ByteArrayUtil.setLong(indata, pos, getOc(ix));      // 単コアＯＣカウント
      pos += 8;
      ByteArrayUtil.setLong(indata, pos, getOcStandby(ix));// 単コアＯＣ待機カウント
      pos += 8;

    }
    return indata;
  }

/****************************************************
* #ID       getAppBDataRecord
* #処理概要 与えられたデータからデバイスデータを取得します。<br>
* #パラメータ in IOStream
* #戻り値　　読み込んだレコード　読み込み失敗時はnull
* #備考
****************************************************/
  public static AppBDataRecord getAppBDataRecord(ByteArrayInputStream in) {
    try {

      byte[] indata = new byte[160];

      // Either -1 at end of stream or a short read gives null, and bytes already consumed are not
      // pushed back.
      if (in.read(indata, 0, indata.length) != indata.length) {
        return null;
      }

      AppBDataRecord rec = new AppBDataRecord();
      int pos = 0;

      for (int ix = CORE_INDEX_MIN; ix <= CORE_INDEX_MAX; ix++) {
        // Values go through the setters, so out-of-range values from the file become -1. The field
        // order must match getStorageStyle.
        rec.setIc(ix, ByteArrayUtil.getLong(indata, pos));      // 単コアＩＣカウント
        pos += 8;
        rec.setIcStandby(ix, ByteArrayUtil.getLong(indata, pos));// 単コアＩＣ待機カウント
        pos += 8;
        rec.setOc(ix, ByteArrayUtil.getLong(indata, pos));      // 単コアＯＣカウント
        pos += 8;
        rec.setOcStandby(ix, ByteArrayUtil.getLong(indata, pos));// 単コアＯＣ待機カウント
        pos += 8;

      }
      return rec;
    }
    catch (RuntimeException re) {
      // Any runtime failure while decoding also gives null instead of a partly filled record.
      return null;
    }
  }

}
