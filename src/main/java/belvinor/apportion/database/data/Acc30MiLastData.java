/*
 * Writes the latest 30-minute data file, named Acc30Mi_Last. Its 16-byte header holds the version
 * at byte 0, the timestamp from offset 1 with count 6, and ApportionNo as an int at offset 8.
 * After that, each Mc record is written in its 30-minute storage form, in the order in which
 * getMcAddress lists the key pairs.
 */
package belvinor.apportion.database.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import belvinor.apportion.database.ByteArrayUtil;

/** 最終分電盤30分データを扱う */
public class Acc30MiLastData extends AccLastData {

    // ファイル名
    private static final String FILE_NAME = "Acc30Mi_Last";


    /**
     * 保存ファイル名を取得します。
     * @return  String ファイル名
     */
    protected String getFileName() {
        return FILE_NAME;
    }

    /**
     * ヘッダ部を書きこみます。
     * @param   stream    書き込む出力ストリーム
     */
    protected boolean writeHeader(ByteArrayOutputStream stream) throws IOException {
        byte[] buf = new byte[16];
        buf[0] = super.getVersion();
        ByteArrayUtil.setCalendar(buf, 1, super.getTimeStamp(), 6);
        ByteArrayUtil.setInt(buf, 8, super.getApportionNo());
        stream.write(buf, 0, buf.length);
        return true;
    }

    /**
     * Mcn-Md部を書きこみます。
     * @param   stream    書き込む出力ストリーム
     */
    protected boolean writeMcBody(ByteArrayOutputStream stream) throws IOException {
        // キーのAddress→ MCnNo,MCnSubNo 二次元配列
        int mcAdder[][] = super.getMcAddress();

        // 対キーのレコード書き込み
        for(int ii = 0; ii < mcAdder.length; ii++) {
            // getMcRecord must return a record for every pair listed, and records follow one
            // another with no count or separator between them.
            byte[] buf = super.getMcRecord(mcAdder[ii][0], mcAdder[ii][1]).getStorageStyle30Mi();
            stream.write(buf, 0, buf.length);
        }
        return true;
    }
}
