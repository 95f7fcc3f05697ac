/*
 * Holds count records keyed by address and serializes them as a 64-byte address block followed by
 * one record per address. readAddress registers a blank AppDataRecord for each address byte until
 * the first 0xFF. readBody then reads one stored record per address in getAddress order and
 * replaces the blanks, so it relies on readAddress having run first. Writing mirrors this: the
 * addresses padded with 0xFF up to slot 50, then each record's storage bytes in the same order.
 */
package belvinor.apportion.database.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import belvinor.apportion.database.ApportionUtil;

/**
 * ＩＣカウントデータルートクラスです。<br>
 * 以下の処理で必要となる抽象メソッドの処理を記載しています。<br>
 * 〇張表ファイルからアドレスデータを読み込みます。<br>
 * 〇張表ファイルから記録データを読み込みます。<br>
 * 〇張表ファイルにアドレスデータを書き込みます。<br>
 * 〇張表ファイルに記録データを書き込みます。<br>
 * <br>
 * <br>
 **/
public abstract class AppData extends AbstractData {

  /**
   * アドレス数定数
   **/
  private static final int ADDRESS_COUNT = 50;
  /**
   * アドレスの最大／最小定数
   */
  private static final int ADDRESS_MAX   = 50;
  /**
   * setRecord drops any address outside ADDRESS_MIN to ADDRESS_MAX.
   */
  private static final int ADDRESS_MIN   = 1;

  /**
   * デフォルトコンストラクタです。
   */
  protected AppData() {
  }

  /**
   * 指定アドレスのレコードデータを取得します。<br>
   * @param ad アドレス
   * @return 該当するレコードデータ<br>
   * 該当アドレスが無い場合は、nullを返します。
   **/
  public AppDataRecord getRecord(int ad){
    Integer key = new Integer(ad);

    // An unknown address returns null rather than a blank record.
    if (Record.containsKey(key)) {
      return (AppDataRecord)Record.get(key);
    }
    return null;
  }

  /**
   * 指定アドレスを設定します。<br>
   * 新たに「該当アドレス」と「対応レコード」の設定情報を登録します。<br>
   * 該当アドレスが範囲外の場合は、無視されます。<br>
   * @param ad アドレスデータ
   * @param rec シングルデータ
   **/
  public void setRecord(int ad, AppDataRecord rec) {
    // Out-of-range addresses leave both Address and Record untouched.
    if(!ApportionUtil.checkRange(ad, ADDRESS_MIN, ADDRESS_MAX)) return;

    Integer key = new Integer(ad);
    // The address list keeps first-insertion order without duplicates, so replacing an existing
    // address's record does not move it.
    if (!Address.contains(key)) {
      Address.add(key);
    }
    Record.put(key, rec);
    return;
  }

  /**
   * 張表ファイルからアドレスデータの読み込みを行います。<br>
   * @param in IOStream
   * @return 読み込み結果
   * true:読み込み成功 false:読み込み失敗
   **/
  protected boolean readAddress(ByteArrayInputStream in){
    int readLen;
    byte[] indata;

    /* アドレス領域は64バイト（先頭50バイトを使用） */
    indata = new byte[64];

    /* ＩＣアドレス領域チェック */
    if (in.available() <= 0) {
      return false;
    }
    readLen = in.read(indata, 0, indata.length);
    if (readLen != indata.length) {
      return false;
    }

    /* 各アドレスのデータ属性を確認して、記録レコードを設定 */
    for (int ix = 0; ix < ADDRESS_COUNT; ix++) {
      // The first 0xFF ends the scan; later bytes, including bytes 50 to 63, are never examined.
      if (indata[ix] != (byte)0xFF) {
        // The byte is sign-extended to int: 0x90 becomes -112, which falls below ADDRESS_MIN and
        // is ignored by setRecord.
        setRecord(indata[ix], new AppDataRecord());
      }
      else {
        break;
      }
    }
    return true;
  }

  /**
   * 張表ファイルから記録データを読み込みを実行します。<br>
   * @param in IOStream
   * @return 読み込み結果
   * true:読み込み成功<br>
   * false:読み込み失敗<br>
   ***/
  protected boolean readBody(ByteArrayInputStream in){

    /* 読み込みレコードを走査 */
    int[] address = getAddress();
    for (int ix = 0; ix < address.length; ix++) {
      AppDataRecord rec = AppDataRecord.getAppDataRecord(in);
      // On a failed record, entries already replaced keep their new data and the rest keep their
      // blank placeholders.
      if (rec == null) return false;
      // The address already exists from readAddress, so only its record is replaced.
      setRecord(address[ix], rec);
    }

    return true;
  }

  /**
  * アドレス部の書き込み処理を行います。<br>
  * @param out IOStream
  * @return 書き込み結果<br>
  * true:書き込み成功　false:書き込み失敗
  **/
  protected boolean writeAddress(ByteArrayOutputStream out) throws IOException {
    byte[] outdata;
    int[] address;

    outdata = new byte[64];
    address = getAddress();

    for (int ix = 0; ix < address.length; ix++) {
      // The cast keeps the low 8 bits; setRecord admits only addresses up to ADDRESS_MAX, which
      // fit in one byte.
      outdata[ix] = (byte)address[ix];
    }
    for (int ix = address.length; ix < ADDRESS_COUNT; ix++) {
      // The 0xFF after the last address is what stops readAddress; bytes 50 to 63 stay zero.
      outdata[ix] = (byte)0xFF;
    }
    out.write(outdata, 0, outdata.length);
    return true;
  }

  /**
  * ボディ部の書き込み処理を行います。<br>
  * @param out IOStream
  * @return 書き込み結果<br>
  * true:書き込み成功　false:書き込み失敗
  **/
  protected boolean writeBody(ByteArrayOutputStream out) throws IOException {

    int[] address = getAddress();
    for (int ix = 0; ix < address.length; ix++) {
      // Records go out back to back in address-list order, the order readBody assigns them back.
      byte[] outdata = getRecord(address[ix]).getStorageStyle();
      out.write(outdata, 0, outdata.length);
    }
    return true;
  }

}
