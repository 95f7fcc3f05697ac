package belvinor.apportion.database.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import belvinor.apportion.database.ByteArrayUtil;
import belvinor.apportion.system.FileManager;

/**
 * 集計（実利用）コアＢＭカウント張表データクラスです。<br>
 * 集計（実利用）コアＢＭカウント張表データから、<br>
 * デバイスのカウント値を読み込み張表ファイルに<br>
 * 書き込みするクラスです。<br>
 * ヘッダデータを固有部／共用部の装着状況を記録します。<br>
 * 集計（実利用）コアＢＭカウント張表フォーマットの構造は以下の通りです。<br>
 *
 *  |---|------------------|
 *  |   |16バイト          |   ヘッダ（バージョン／日時／集計番号／コネクション）
 *  | 0 |64バイト          |   ＩＣアドレス(最大50個、未使用部分はバイナリのＦＦ)
 *  | 1 |16バイト          |   ＭＣアドレス(最大15個、未使用部分はバイナリのＦＦ)
 *  | 2 |ＩＣ数* 160バイト |   集計カウントデータＢ
 *  | 3 |ＭＣ数* 160バイト |   共用部ＢＭカウントデータＢ
 *  |---|------------------|
 * <br>
 * <br>
 * 使用方法は以下の通りです<br>
 * 1.ゼロコンストラクター<br>
 * 2.ファイルを読み込むためにopen呼び出し<br>
 * 3.ファイルを書き込むためにsave呼び出し<br>
 * <br>
 **/
public class AppB30MiData extends AbstractData {

  /**
   * ファイル名
   **/
  private static final String FILE_NAME      = "AppB30Mi";
  /**
   * open and save choose between this name and the base name by their temp flag, so both files
   * share one layout.
   */
  private static final String FILE_NAME_TEMP = FILE_NAME + "_Temp";

  /**
   * ＩＣ／ＭＣアドレス数
   **/
  private static final int IC_ADDRESS_COUNT = 50;
  /**
   * The address areas are 64 and 16 bytes on file, but only the first 50 and 15 bytes are scanned
   * or padded.
   */
  private static final int MC_ADDRESS_COUNT = 15;

  /**
   * ＩＣ/ＭＣ／コネクションデータ
   **/
  private byte   MeterConnection = 1;

  /**
   * アドレス情報
   **/
  private Vector IcAddress = new Vector();
  /**
   * The order of the address lists sets the order of the body records on file. An address is in a
   * list exactly when its record is in the matching table, and the setIcRecord and setMcRecord
   * methods keep the two in step.
   */
  private Vector McAddress = new Vector();

  /**
   * ＩＣ／ＭＣデータ情報
   **/
  private Hashtable IcRecord = new Hashtable();
  private Hashtable McRecord = new Hashtable();

  /*++++++++++++++++++++ 読み処理 ++++++++++++++++++++*/
  /**
   * ヘッダデータ読み込み処理を行います。<br>
   * @param in 入力IOStream
   * @return  読み込み結果true:読み込み成功　false:読み込み失敗
   **/
  protected boolean readHeader(ByteArrayInputStream in) {
    byte[] indata;
    int readLen;

    indata = new byte[16];
    if (in.available() <= 0) {
      return false;
    }
    readLen = in.read(indata, 0, indata.length);
    if (readLen != indata.length) {
      return false;
    }

    setVersion(indata[0]);
    // The year is a short at bytes 1 to 2, then month, day, hour and minute at bytes 3 to 6.
    // writeHeader encodes the same bytes 1 to 6 through setCalendar, so the two must stay in step.
    setTimeStamp(ByteArrayUtil.getShort(indata, 1),    // YY
                 indata[3],                            // MM
                 indata[4],                            // DD
                 indata[5],                            // hh
                 indata[6]);                           // mm
    setApportionNo(ByteArrayUtil.getInt(indata, 8));
    // Bytes 7 and 13 to 15 are not read.
    setMeterConnection(indata[12]);

    return true;
  }

  /**
   * ＩＣ数／ＭＣ数ヘッダデータを読み込みます。<br>
   * @param in 入力IOStream
   * @return 読み込み結果<br>
   * true:読み込み成功 false:読み込み失敗
   **/
  protected boolean readAddress(ByteArrayInputStream in) {

    /* 各アドレスチェック */
    if(!readIcAddress(in)) {
      return false;
    }
    if(!readMcAddress(in)) {
      return false;
    }

    return true;
  }

  /**
   * ＩＣ／ＭＣボディデータ読み込みを行います。<br>
   * @param in 入力IOStream
   * @return 読み込み結果<br>
   * true:読み込み成功 false:読み込み失敗
   **/
  protected boolean readBody(ByteArrayInputStream in) {

    /* 読み込みレコードを走査 */
    if (!readIcBody(in)) {
      return false;
    }

    if (!readMcBody(in)) {
      return false;
    }

    return true;
  }

  /*++++++++++++++++++++ ヘッダ書き処理 ++++++++++++++++++++*/
  /**
   * ヘッダデータ部の書き込み処理を行います。<br>
   * @param out 出力IOStream
   * @return 書き込み結果<br>
   * true:書き込み成功 false:書き込み失敗
   **/
  protected boolean writeHeader(ByteArrayOutputStream out) throws IOException {
    byte[] outdata;

    outdata = new byte[16];

    outdata[0] = getVersion();
    ByteArrayUtil.setCalendar(outdata, 1,
			      getTimeStamp(), 6);
    ByteArrayUtil.setInt(outdata, 8, getApportionNo());
    outdata[12] = getMeterConnection();
    out.write(outdata, 0, outdata.length);

    return true;
  }

  /**
   * ＩＣ数／ＭＣ数ヘッダデータの書き込み処理を行います。<br>
   * @param out 出力IOStream
   * @return 書き込み結果<br>
   * true:書き込み成功 false:書き込み失敗
   **/
  protected boolean writeAddress(ByteArrayOutputStream out) throws IOException {

    /* 各アドレス書き込み */
    writeIcAddress(out);
    // This order must match readAddress.
    writeMcAddress(out);
    return true;
  }

  /**
   * ＩＣ／ＭＣボディデータ書き込み処理を行います。<br>
   * @param out 出力IOStream
   * @return 書き込み結果<br>
   * true:書き込み成功 false:書き込み失敗
   **/
  protected boolean writeBody(ByteArrayOutputStream out) throws IOException {

    // IC records before MC records, matching readBody.
    writeIcBody(out);
    writeMcBody(out);
    return true;
  }

  /*++++++++++++++++++++ データ書き処理 ++++++++++++++++++++*/
  /**
   * 読み込んだテーブルを、未使用にします。<br>
   ***/
  public void clear(){
    // Reading adds to the current address lists, so they must be empty before a new read, or old
    // addresses would make the body read extra records.
    super.clear();
    MeterConnection = 1;
    IcAddress.removeAllElements();
    McAddress.removeAllElements();
    IcRecord.clear();
    McRecord.clear();
    return;
  }

  /**
   * 問い合わせた表ファイルの読み込み／書き込み先のTEMP指定を可能にします。<br>
   * @param fm ファイルマネージャクラスを指定してください。
   * @param ic 読み込み対象の番号
   * @param temp true:一時的な（_TEMP）データを読み込む<br>
   * false:本データを読み込む<br>
   * @return true:読み込み成功<br>
   * false:読み込み失敗
   ***/
  public boolean open(FileManager fm, int ic, boolean temp){
    return super.open(fm, ic, temp ? FILE_NAME_TEMP : FILE_NAME);
  }

  /**
   * 問い合わせた表ファイルの読み込み／書き込み先のTEMP指定を可能にします。<br>
   * @param fm ファイルマネージャクラスを指定してください。
   * @param ic 書き込み対象の番号
   * @param temp true:一時的な（_TEMP）データを書き込む<br>
   * false:本データを書き込む
   * @return true:書き込み成功<br>
   * false:書き込み失敗<br>
   ***/
  public boolean save(FileManager fm, int ic, boolean temp){
    return super.save(fm, ic, temp ? FILE_NAME_TEMP : FILE_NAME);
  }


  /**
   * ＩＣ／ＭＣコネクションデータを取得します。<br>
   * @return ＩＣ／ＭＣコネクションデータ
   */
  public byte getMeterConnection () {
    return MeterConnection;
  }

  /**
   * ＩＣアドレスデータを取得します。<br>
   * @return ＩＣアドレスデータ(Ｎ＊int配列)
   **/
  public int[] getIcAddress(){
    int[] address = new int[IcAddress.size()];

    for (int ix = 0; ix < IcAddress.size(); ix++) {
      // Returns a new array in insertion order, so changing it does not alter the list.
      address[ix] = ((Integer)IcAddress.get(ix)).intValue();
    }
    return address;
  }

  /**
   * ＭＣアドレスデータを取得します。<br>
   * @return ＭＣアドレスデータ(Ｎ＊int配列)
   **/
  public int[] getMcAddress(){
    int[] address = new int[McAddress.size()];

    for (int ix = 0; ix < McAddress.size(); ix++) {
      address[ix] = ((Integer)McAddress.get(ix)).intValue();
    }
    return address;
  }

  /**
   * ＩＣレコードデータを取得します。<br>
   * @param ad アドレスデータ
   * @return ＩＣアドレスデータ（該当アドレスのＩＣデータ）<br>
   * 該当アドレスが無い場合は、nullを返します。
   **/
  public AppBDataRecord getIcRecord(int ad) {

    Integer key = new Integer(ad);
    if (IcRecord.containsKey(key)) {
      return (AppBDataRecord)IcRecord.get(key);
    }
    return null;
  }

  /**
   * ＭＣレコードデータを取得します。<br>
   * @param ad アドレスデータ
   * @return ＭＣアドレスデータ（該当アドレスのＭＣデータ）<br>
   * 該当アドレスが無い場合は、nullを返します。
   **/
  public AppBMDataRecord getMcRecord(int ad) {
    Integer key = new Integer(ad);

    if (McRecord.containsKey(key)) {
      return (AppBMDataRecord)McRecord.get(key);
    }
    return null;
  }



  /**
   * ＩＣ／ＭＣコネクション装着データを設定します。<br>
   * @param con ＩＣ／ＭＣコネクション装着データ
   */
  public void setMeterConnection (byte con) {
    MeterConnection = con;
  }

  /**
   * ＩＣレコードデータを設定します。<br>
   * ＩＣレコードデータがnullならば、該当アドレスを削除します。<br>
   * @param ad ＩＣアドレスデータ
   * @param rec ＩＣレコードデータ
   **/
  public void setIcRecord(int ad, AppBDataRecord rec) {
    Integer key = new Integer(ad);
    if (rec != null) {
      // A new address is appended at the end. Replacing the record of an existing address keeps
      // its position, so the body order is unchanged.
      if (!IcAddress.contains(key)) IcAddress.add(key);
      IcRecord.put(key, rec);
    }
    else {
      // A null record removes both the address and its record; an unknown address is a no-op.
      if (IcAddress.contains(key)) {
        IcAddress.remove(key);
        IcRecord.remove(key);
      }
    }
    return;
  }

  /**
   * ＭＣレコードデータを設定します。<br>
   * ＭＣレコードデータがnullならば、該当アドレスを削除します。<br>
   * @param ad ＭＣアドレスデータ
   * @param rec ＭＣレコードデータ
   **/
  public void setMcRecord(int ad, AppBMDataRecord rec) {
    Integer key = new Integer(ad);
    if (rec != null) {
      if (!McAddress.contains(key)) McAddress.add(key);
      McRecord.put(key, rec);
    }
    else {
      if (McAddress.contains(key)) {
        McAddress.remove(key);
        McRecord.remove(key);
      }
    }
    return;
  }

  /*+++++++++++++++++ private method ++++++++++++++++++++ */
  /**
   * ＩＣアドレスデータ読み込み
   * @param in 入力IOStream
   * @return 読み込み結果<br>
   * true:読み込み成功 false:読み込み失敗<br>
   **/
  private boolean readIcAddress(ByteArrayInputStream in) {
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
    for (int ix = 0; ix < IC_ADDRESS_COUNT; ix++) {
      // The first 0xFF ends the list, and later bytes are ignored. A repeated byte collapses into
      // one address, so fewer body records are read.
      if (indata[ix] != (byte)0xFF) {
        // The byte is sign-extended, so for example 0x80 becomes address -128. writeIcAddress
        // masks it back to 0x80.
        setIcRecord((int)indata[ix], new AppBDataRecord());
      }
      else {
        break;
      }
    }
    return true;
  }

  /**
   * ＭＣアドレスデータ読み込み
   * @param in 入力IOStream
   * @return 読み込み結果<br>
   * true:読み込み成功 false:読み込み失敗<br>
   **/
  private boolean readMcAddress(ByteArrayInputStream in) {
    int readLen;
    byte[] indata;

    /* アドレス領域は16バイト（先頭15バイトを使用） */
    indata = new byte[16];

    /* ＭＣアドレス領域チェック */
    if (in.available() <= 0) {
      return false;
    }
    readLen = in.read(indata, 0, indata.length);
    if (readLen != indata.length) {
      return false;
    }

    /* 各アドレスのデータ属性を確認して、記録レコードを設定 */
    for (int ix = 0; ix < MC_ADDRESS_COUNT; ix++) {
      // The first 0xFF ends the list; repeated bytes collapse into one address.
      if (indata[ix] != (byte)0xFF) {
        setMcRecord((int)indata[ix], new AppBMDataRecord());
      }
      else {
        break;
      }
    }
    return true;
  }

  /**
   * ＩＣボディデータ読み込み
   * @param in 入力IOStream
   * @return 読み込み結果<br>
   * true:読み込み成功 false:読み込み失敗<br>
   ***/
  private boolean readIcBody(ByteArrayInputStream in){

    int[] address = getIcAddress();

    /* 読み込みレコードを走査 */
    for (int ix = 0; ix < address.length; ix++) {
      // Each IC record takes 160 bytes. On a short stream the read stops with false, and records
      // already replaced stay in the table.
      AppBDataRecord rec = AppBDataRecord.getAppBDataRecord(in);
      if (rec == null) {
        return false;
      }
      // The address already exists, so this only replaces the placeholder record and keeps its
      // position.
      setIcRecord(address[ix], rec);
    }
    return true;
  }

  /**
   * ＭＣボディデータ読み込み
   * @param in 入力IOStream
   * @return 読み込み結果<br>
   * true:読み込み成功 false:読み込み失敗<br>
   **/
  private boolean readMcBody(ByteArrayInputStream in){

    int[] address = getMcAddress();

    /* 読み込みレコードを走査 */
    for (int ix = 0; ix < address.length; ix++) {
      // Each MC record also takes 160 bytes, read in MC address list order.
      AppBMDataRecord rec = AppBMDataRecord.getAppBMDataRecord(in);
      if (rec == null) {
        return false;
      }
      setMcRecord(address[ix], rec);
    }
    return true;
  }

  /**
   * ＩＣアドレスデータ書き込み
   * @param out 出力IOStream
   * @return 書き込み結果<br>
   * true:書き込み成功 false:書き込み失敗<br>
   **/
  private boolean writeIcAddress(ByteArrayOutputStream out) throws IOException {
    byte[] outdata;
    int[] address;

    outdata = new byte[64];
    address = getIcAddress();

    for (int ix = 0; ix < address.length; ix++) {
      // Keeps the low byte, for example -128 becomes 0x80. Because 0xFF marks the end of the list,
      // an address must fit in a byte other than 0xFF.
      outdata[ix] = (byte)(address[ix] & 0xFF);
    }
    // Unused slots up to 50 get the 0xFF terminator; bytes 50 to 63 stay zero.
    for (int ix = address.length; ix < IC_ADDRESS_COUNT; ix++) {
      outdata[ix] = (byte)0xFF;
    }
    out.write(outdata, 0, outdata.length);
    return true;
  }

  /**
   * ＭＣアドレスデータ書き込み
   * @param out 出力IOStream
   * @return 書き込み結果<br>
   * true:書き込み成功 false:書き込み失敗<br>
   **/
  private boolean writeMcAddress(ByteArrayOutputStream out) throws IOException{
    byte[] outdata;
    int[] address;

    outdata = new byte[16];
    address = getMcAddress();

    for (int ix = 0; ix < address.length; ix++) {
      outdata[ix] = (byte)(address[ix] & 0xFF);
    }
    // Slots up to 15 are padded with 0xFF; byte 15 stays zero.
    for (int ix = address.length; ix < MC_ADDRESS_COUNT; ix++) {
      outdata[ix] = (byte)0xFF;
    }
    out.write(outdata, 0, outdata.length);
    return true;
  }

  /**
   * ＩＣボディデータ書き込み
   * @param out 出力IOStream
   * @return 書き込み結果<br>
   * true:書き込み成功 false:書き込み失敗<br>
   **/
  private boolean writeIcBody(ByteArrayOutputStream out) throws IOException {

    int[] address = getIcAddress();

    for (int ix = 0; ix < address.length; ix++) {
      // Every listed address has a record, because the address and record are always added
      // together.
      byte[] outdata = getIcRecord(address[ix]).getStorageStyle();
      out.write(outdata, 0, outdata.length);
    }
    return true;
  }

  /**
   * ＭＣボディデータ書き込み
   * @param out 出力IOStream
   * @return 書き込み結果<br>
   * true:書き込み成功 false:書き込み失敗<br>
   **/
  private boolean writeMcBody(ByteArrayOutputStream out) throws IOException {

    int[] address = getMcAddress();

    for (int ix = 0; ix < address.length; ix++) {
      byte[] outdata = getMcRecord(address[ix]).getStorageStyle();
      out.write(outdata, 0, outdata.length);
    }
    return true;
  }
}
