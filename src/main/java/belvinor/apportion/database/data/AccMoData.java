package belvinor.apportion.database.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import belvinor.apportion.database.ByteArrayUtil;

/**
 * 集計アクセスデータ（ＡＣＭ）ルートクラスです。<br>
 * 以下の処理で必要となる抽象メソッドの処理を記載しています。<br>
 * 〇張表ファイルからヘッダデータを読み込みます。<br>
 * 〇張表ファイルにヘッダデータを書き込みます。<br>
 * <br>
 * <br>
 **/
public class AccMoData extends AccData {

  /**
   * 張表ファイルからヘッダデータを読み込みます。<br>
   * ヘッダデータの構造は以下の通りです。<br>
   * 01.バージョン情報<br>
   * 02-04.集計日時<br>
   * 05-16.空き<br>
   * <br>
   * @param in 入力IOStream
   * @return 読み込み結果ｔｒｕｅ：読み込み成功　ｆａｌｓｅ：読み込み失敗
   */
  protected boolean readHeader(ByteArrayInputStream in) {
    byte[] indata;
    int readLen;

    // Fixed 16-byte header: byte 0 is the version, bytes 1 to 3 are the timestamp, and bytes 4 to
    // 15 are skipped.
    indata = new byte[16];

    if (in.available() <= 0) {
      return false;
    }
    // A short read, or -1 at end of stream, returns false and leaves the version and timestamp as
    // they were.
    readLen = in.read(indata, 0, indata.length);
    if (readLen != indata.length) {
      return false;
    }

    super.setVersion(indata[0]);
    super.setTimeStamp(ByteArrayUtil.getCalendar(indata, 1,
                                                 3));
    return true;
  }


  /**
   * 張表ファイルにヘッダデータを書き込みます。<br>
   * ヘッダデータの構造は以下の通りです。<br>
   * 01.バージョン情報<br>
   * 02-04.集計日時<br>
   * 05-16.空き<br>
   * <br>
   * @param out 出力IOStream
   * @return 書き込み結果ｔｒｕｅ：書き込み成功　ｆａｌｓｅ：書き込み失敗
   * @throws IOException 入出力エラー
   */
  protected boolean writeHeader(ByteArrayOutputStream out) throws IOException {
    byte[] outdata;

    // A new array is zero-filled, so the unused bytes 4 to 15 are written as zeros.
    outdata = new byte[16];

    outdata[0] = super.getVersion();
    // Offset 1 and length 3 must match readHeader, or a saved header would not read back.
    ByteArrayUtil.setCalendar(outdata, 1, super.getTimeStamp(),
			      3);
    out.write(outdata, 0, outdata.length);
    return true;
  }

}
