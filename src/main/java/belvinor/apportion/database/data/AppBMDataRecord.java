package belvinor.apportion.database.data;

import java.io.ByteArrayInputStream;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.ByteArrayUtil;

/**
 * 集計（ＩＣ数変更）共用部ＢＭカウントデータＢクラスです。<br>
 * １レコードが集計（ＩＣ数変更）共用部ＢＭカウントデータＢに対応しています。<br>
 * 集計共用部ＢＭカウントデータＢは以下の構成となります。<br>
 * <br> 第１コア第１共用部タイプＢＭの使用カウント値 [Ｕ６４]
 * <br> 　　　第１コア第２共用部タイプＢＭの使用カウント値 [Ｕ６４]
 * <br> 　　　第１コア第３共用部タイプＢＭの使用カウント値 [Ｕ６４]
 * <br> 　　　第１コア第４共用部タイプＢＭの使用カウント値 [Ｕ６４]
 * <br> 　　　第２コア第１共用部タイプＢＭの使用カウント値 [Ｕ６４]
 * <br> 　　　第２コア第２共用部タイプＢＭの使用カウント値 [Ｕ６４]
 * <br> 　　　第２コア第３共用部タイプＢＭの使用カウント値 [Ｕ６４]
 * <br> 　　　第２コア第４共用部タイプＢＭの使用カウント値 [Ｕ６４]
 * <br> 　　　第３コア第１共用部タイプＢＭの使用カウント値 [Ｕ６４]
 * <br> 　　　第３コア第２共用部タイプＢＭの使用カウント値 [Ｕ６４]
 * <br> 　　　第３コア第３共用部タイプＢＭの使用カウント値 [Ｕ６４]
 * <br> 　　　第３コア第４共用部タイプＢＭの使用カウント値 [Ｕ６４]
 * <br> 　　　第４コア第１共用部タイプＢＭの使用カウント値 [Ｕ６４]
 * <br> 　　　第４コア第２共用部タイプＢＭの使用カウント値 [Ｕ６４]
 * <br> 　　　第４コア第３共用部タイプＢＭの使用カウント値 [Ｕ６４]
 * <br> 　　　第４コア第４共用部タイプＢＭの使用カウント値 [Ｕ６４]
 * <br> 　　　第５コア第１共用部タイプＢＭの使用カウント値 [Ｕ６４]
 * <br> 　　　第５コア第２共用部タイプＢＭの使用カウント値 [Ｕ６４]
 * <br> 　　　第５コア第３共用部タイプＢＭの使用カウント値 [Ｕ６４]
 * <br> 　　　第５コア第４共用部タイプＢＭの使用カウント値 [Ｕ６４]
 * <br>
 * <br>
**/
public class AppBMDataRecord {

  // 共用部ＢＭカウントデータ配列
  private long[][] Count = new long[5][4];

  /**
   * Counts from 0 up to 18 nines are kept; anything else is stored as -1.
   */
  private final static long COUNT_MAX = 999999999999999999L;

  private final static long COUNT_MIN = 0L;

  // 有効なコア番号インデックス
  private final static int CORE_INDEX_MIN = 1;
  private final static int CORE_INDEX_MAX = 5;

  // 有効な共用部ＢＭ番号インデックス
  private final static int COUNT_NO_MIN = 1;
  private final static int COUNT_NO_MAX = 4;

  private final static long DISABLE_LONG_VALUE = -1L;

/****************************************************
* #ID       AppBMDataRecord
* #処理概要 コンストラクタ
* #パラメータ なし
* #戻り値
* #備考
****************************************************/
  public AppBMDataRecord() {
    // Every slot starts as -1 (unset), because the Java default of 0 would look like a real count.
    for (int ix = CORE_INDEX_MIN; ix <= CORE_INDEX_MAX; ix++) {
      for (int jk = COUNT_NO_MIN; jk <= COUNT_NO_MAX; jk++) {
        setCount(ix, jk, DISABLE_LONG_VALUE);
      }
    }
  }

/****************************************************
* #ID       getCount
* #処理概要 単コア共用部ＢＭ使用カウントを取得します。
* #パラメータ coreIndex コアインデックス
* #パラメータ countIndex　カウント共用部ＢＭ番号
* #戻り値　　単コア共用部ＢＭ使用カウント
* #戻り値　　範囲外の場合は、DISABLE_LONG_VALUE
* #備考
****************************************************/
  public long getCount(int coreIndex, int countIndex) {

    if (ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX) &&
        ApportionUtil.checkRange(countIndex, COUNT_NO_MIN, COUNT_NO_MAX)) {
      // Both indexes are 1-based: core 1 to 5 and shared-part number 1 to 4.
      return Count[coreIndex - 1][countIndex - 1];
    }
    return DISABLE_LONG_VALUE;
  }

/****************************************************
* #ID       setCount
* #処理概要 単コア共用部ＢＭ使用カウントを設定します。
* #パラメータ coreIndex コアインデックス
* #パラメータ countIndex　カウント共用部ＢＭ番号
* #パラメータ value 単コア共用部ＢＭ使用カウント
* #戻り値　　なし
* #備考　　　値が範囲外の場合は、DISABLE_LONG_VALUEを設定
****************************************************/
  public void setCount(int coreIndex, int countIndex, long value) {
    // If either index is out of range, the record is left unchanged.
    if (!ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX) ||
        !ApportionUtil.checkRange(countIndex, COUNT_NO_MIN, COUNT_NO_MAX)) {
      return;
    }

    if (ApportionUtil.checkRange(value, COUNT_MIN, COUNT_MAX)) {
      Count[coreIndex - 1][countIndex - 1] = value;
    }
    else {
      Count[coreIndex - 1][countIndex - 1] = DISABLE_LONG_VALUE;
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
    // The record is 5 cores times 4 counts times 8 bytes, which is 160 bytes. The offset is
    // ((core-1)*4 + (number-1))*8; for example, core 2, number 3 is at (4+2)*8 = 48.
    byte[] indata = new byte[160];

    for (int ix = CORE_INDEX_MIN; ix <= CORE_INDEX_MAX; ix++) {
      for (int jk = COUNT_NO_MIN; jk <= COUNT_NO_MAX; jk++) {
        ByteArrayUtil.setLong(indata, pos, getCount(ix, jk)); // 単コア共用部ＢＭカウント
        pos += 8;
      }
    }
    return indata;
  }

/****************************************************
* #ID       getAppBMDataRecord
* #処理概要 与えられたデータからデバイスデータを取得します。<br>
* #パラメータ in IOStream
* #戻り値　　読み込んだレコード　読み込み失敗時はnull
* #備考
****************************************************/
  public static AppBMDataRecord getAppBMDataRecord(ByteArrayInputStream in) {
    try {

      byte[] indata = new byte[160];

      // A short read or end of stream gives null, and the bytes read are not pushed back.
      if (in.read(indata, 0, indata.length) != indata.length) {
        return null;
      }

      AppBMDataRecord rec = new AppBMDataRecord();
      int pos = 0;

      for (int ix = CORE_INDEX_MIN; ix <= CORE_INDEX_MAX; ix++) {
        for (int jk = COUNT_NO_MIN; jk <= COUNT_NO_MAX; jk++) {
          // The order must match getStorageStyle. Out-of-range values from the file become -1.
          rec.setCount(ix, jk, ByteArrayUtil.getLong(indata, pos)); // 単コア共用部ＢＭカウント
          pos += 8;
        }
      }
      return rec;
    }
    catch (RuntimeException re) {
      return null;
    }
  }
}
