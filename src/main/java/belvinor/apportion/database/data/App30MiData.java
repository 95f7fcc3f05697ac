/*
 * Reads and writes the 16-byte header of an AppData count table. Byte 0 is the version, a six-byte
 * calendar value starts at offset 1, and the apportion number is an int at offset 8. Bytes that
 * writeHeader does not set stay zero from the freshly allocated array.
 */
package belvinor.apportion.database.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import belvinor.apportion.database.ByteArrayUtil;

/**
 * 集計（実利用）ＩＣカウントデータクラスです。<br>
 * ＩＣカウントデータクラスを継承し、<br>
 * ヘッダ情報のみを記載しています。<br>
 * <br>
 * <br>
 **/
public class App30MiData extends AppData {

  /**
   * ヘッダデータを読み込みを実行します。
   * @param in IOStreamを指定してください。
   * @return true:読み込み成功<br>
   * false:読み込み失敗
   */
  protected boolean readHeader(ByteArrayInputStream in){
    byte[] indata;
    int readLen;

    indata = new byte[16];

    // An exhausted stream fails the header before any read is attempted.
    if (in.available() <= 0) {
      return false;
    }
    readLen = in.read(indata, 0, indata.length);
    // Fewer than 16 bytes left means a truncated header, which is rejected rather than parsed.
    if (readLen != indata.length) {
      return false;
    }

    super.setVersion(indata[0]);
    // 日時は2バイト目から6バイト分、集計番号は9バイト目から
    super.setTimeStamp(ByteArrayUtil.getCalendar(indata, 1,
                                                 6));
    super.setApportionNo(ByteArrayUtil.getInt(indata, 8));
    return true;
  }

  /**
   * ヘッダデータを書き込みを実行します。
   * @param out IOStreamを指定してください。
   * @return true:書き込み成功<br>
   * false:書き込み失敗
   * @throws IOException 入出力エラー
   */
  protected boolean writeHeader(ByteArrayOutputStream out) throws IOException {
    byte[] outdata;

    outdata = new byte[16];

    outdata[0] = super.getVersion();
    // The width of 6 must match readHeader's, or a saved file would not read back the same
    // timestamp.
    ByteArrayUtil.setCalendar(outdata, 1, super.getTimeStamp(),
                              6);
    ByteArrayUtil.setInt(outdata, 8, super.getApportionNo());
    out.write(outdata, 0, outdata.length);
    return true;
  }

}
