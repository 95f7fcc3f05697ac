/*
 * Reads and writes the 16-byte header of a 30-minute data file. Byte 0 is the version and the
 * timestamp is stored from offset 1 with the count 6 passed to ByteArrayUtil. The remaining bytes
 * are written as zero and ignored on read.
 */
package belvinor.apportion.database.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import belvinor.apportion.database.ByteArrayUtil;

/** 分電盤30分データを扱う */
public class Acc30MiData extends AccData {

    /**
     * ヘッダ部を読み込みます。
     * @param   stream    取り出す入力ストリーム
     */
    protected boolean readHeader(ByteArrayInputStream stream) {
        byte[] buf = new byte[16];
        // A header shorter than 16 bytes returns false, which makes open fail before any address
        // is read.
        if((stream.available() <= 0) ||
                (stream.read(buf, 0, buf.length) != buf.length)) {
            return false;
        }

        // メンバにセット
        super.setVersion(buf[0]);
        super.setTimeStamp(ByteArrayUtil.getCalendar(buf, 1, 6));
        return true;
    }


    /**
     * ヘッダ部を書きこみます。
     * @param   stream    書き込む出力ストリーム
     */
    protected boolean writeHeader(ByteArrayOutputStream stream) throws IOException {
        byte[] buf = new byte[16];
        buf[0] = super.getVersion();
        ByteArrayUtil.setCalendar(buf, 1, super.getTimeStamp(), 6);
        stream.write(buf, 0, buf.length);
        return true;
    }
}
