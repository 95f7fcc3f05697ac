/*
 * Keeps the records of one file keyed by address 1 to 50; the Address vector fixes their order and
 * Record holds each AccDataRecord. On disk the address part is 64 bytes, one byte per address with
 * -1 padding up to entry 50, and the body has one 80-byte record per address in that same order.
 * readAddress must run before readBody, because readBody reads exactly one record for each address
 * that readAddress left in place.
 */
package belvinor.apportion.database.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import belvinor.apportion.database.ApportionUtil;

/**
 *  分電盤ファイル(ヘッダ＋アドレス+ボディ)
 */
public abstract class AccData extends AbstractData {
    // アドレスの数(定数)
    private static final int ADDRESS_COUNT  = 50;
    // アドレスの最大値(定数)
    private static final int ADDRESS_MAX    = 50;
    // アドレスの最小値(定数)
    private static final int ADDRESS_MIN    = 1;


    /**
     * インスタンスを作成します。
     */
    protected AccData() {
        super();
    }

    /**
     * Addressに対応したレコードを取得します。
     * @param   address     アドレス
     * @return  AccDataRecord 対象のレコード(Null:該当なし)
     */
    public AccDataRecord getRecord(int address) {
        Integer key = new Integer(address);
        if(super.Record.containsKey(key)) {
            return (AccDataRecord) super.Record.get(key);
        } else {
            return null;
        }
    }

    /**
     * 指定したアドレスに対応してレコードを設定します。
     * @param   address     アドレス
     * @param   record      セットするレコード
     */
    public void setRecord(int address, AccDataRecord record) {
        // 値が範囲内なら格納
        if(ApportionUtil.checkRange(address, ADDRESS_MIN, ADDRESS_MAX)) {
            // Addresses outside 1 to 50 are dropped silently. Replacing the record of a known
            // address keeps its original position, so the write order does not change.
            Integer key = new Integer(address);
            if(!super.Address.contains(key)) {
                // アドレスが設定されていなければ、新しく加える
                super.Address.add(key);
            }
            // レコードをセット
            super.Record.put(key, record);
        }
    }

    /**
     * アドレス部を読み込みます。
     * ・アドレス部は64バイト固定で、未使用部分は-1で終端される。
     * @param   stream    取り出す入力ストリーム
     */
    protected boolean readAddress(ByteArrayInputStream stream) {
        byte[] buf = new byte[64];
        if((stream.available() <= 0) ||
                (stream.read(buf, 0, buf.length) != buf.length)) {
            return false;
        }

        // メンバにセット
        for(int ii = 0; (ii < ADDRESS_COUNT) && (buf[ii] != -1); ii++) {
            // Reading stops at the first -1 or after 50 entries, so bytes 50 to 63 are never
            // examined. Each address gets an all-invalid placeholder record until readBody fills
            // it.
            this.setRecord(buf[ii], new AccDataRecord());
        }
        return true;
    }

    /**
     * ボディ部を読み込みます。
     * @param   stream    取り出す入力ストリーム
     */
    protected boolean readBody(ByteArrayInputStream stream) {
        int[] addr = super.getAddress();
        // 読み込んだ順にレコードを格納する。
        for(int ii = 0; ii < addr.length; ii++) {
            // If fewer than 80 bytes remain, the record is null and the whole open fails.
            AccDataRecord record = AccDataRecord.getAccDataRecord(stream);
            if(record == null) {
                return false;
            } else {
                this.setRecord(addr[ii], record);
            }
        }
        return true;
    }

    /**
     * アドレス部を書きこみます。
     * ・アドレス部は64バイト固定で、未使用アドレスには-1を設定する。
     * @param   stream    書き込む出力ストリーム
     */
    protected boolean writeAddress(ByteArrayOutputStream stream) throws IOException {
        byte[] buf = new byte[64];
        int[] addr = super.getAddress();
        for(int ii = 0; ii < addr.length; ii++) {
            buf[ii] = (byte) addr[ii];
        }
        // Slots after the last address up to index 49 become -1, and bytes 50 to 63 stay 0. With
        // addresses 3 and 7 the part is 3, 7, forty-eight -1 bytes and fourteen zeros; with all 50
        // addresses used there is no -1 at all.
        for(int ii = addr.length; ii < ADDRESS_COUNT; ii++) {
            buf[ii] = -1;
        }
        stream.write(buf, 0, buf.length);
        return true;
    }

    /**
     * ボディ部を書きこみます。
     * @param   stream    書き込む出力ストリーム
     */
    protected boolean writeBody(ByteArrayOutputStream stream) throws IOException {
        int[] addr = super.getAddress();
        // 格納したアドレス順にレコードを書き込む。
        for(int ii = 0; ii < addr.length; ii++) {
            byte[] buf = this.getRecord(addr[ii]).getStorageStyle();
            stream.write(buf, 0, buf.length);
        }
        return true;
    }
}
