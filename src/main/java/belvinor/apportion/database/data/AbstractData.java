package belvinor.apportion.database.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import belvinor.apportion.database.ByteArrayUtil;
import belvinor.apportion.system.FileManager;
import belvinor.apportion.system.FileReadAccess;
import belvinor.apportion.system.FileRemoveAccess;
import belvinor.apportion.system.FileTb;
import belvinor.apportion.system.FileWriteAccess;

/**
 *  分電盤ファイル(ヘッダ＋アドレス+ボディ)
 */
public abstract class AbstractData {

    // データ部のバージョン番号
    protected byte Version;
    // タイムスタンプ(月1日0:00 など)
    protected Calendar TimeStamp;
    // 機器分電盤番号
    protected int ApportionNo;
    // アドレス
    protected Vector Address;
    // データ部(Integerはアドレスの部分)
    protected Hashtable Record;
    // ハッシュ値
    private String Hash;


    /**
     * コンストラクタ
     */
    protected AbstractData() {
        // Address and Record are never null, because clear() empties these same objects rather
        // than replacing them.
        this.Version = 0;
        this.TimeStamp = null;
        this.ApportionNo = 0;
        this.Address = new Vector();
        this.Record = new Hashtable();
        this.Hash = null;
    }

    /**
     * メンバをクリアします。
     */
    public void clear() {
        // 全メンバを0,Nullクリア
        this.Version = 0;
        this.TimeStamp = null;
        this.ApportionNo = 0;
        // Address and Record are emptied in place, so references handed out earlier see the empty
        // state.
        this.Address.removeAllElements();
        this.Record.clear();
        this.Hash = null;
    }

    /**
     * FileManagerと分電盤データの保存ファイル名を基に、分電盤データを取得します。
     * @param   manager     FileManager    IFFS保存データを扱う
     * @param   aeNo        int             どのAEのデータか(-1:分電盤ログフォルダ)
     * @param   fileName    String          ファイル名
     * @return  boolean 取得できた場合、True。
     */
    public boolean open(FileManager manager, int aeNo, String fileName) {
        return this.open(manager, aeNo, fileName, false);
    }

    /**
     * FileManagerと分電盤データの保存ファイル名を基に、分電盤データを取得します。
     * @param   manager     FileManager    IFFS保存データを扱う
     * @param   aeNo        int             どのAEのデータか(-1:分電盤ログフォルダ)
     * @param   fileName    String          ファイル名
     * @param   useHash     boolean         ハッシュ値を取得するか
     * @return  boolean 取得できた場合、True。
     */
    public boolean open(FileManager manager, int aeNo, String fileName, boolean useHash) {
        try {
            String dir;
            // aeNo -1 selects the fixed log folder. Any other value indexes FOLDER_APP_LOG_AE
            // directly, and a bad index throws, which the catch below turns into false.
            if(aeNo == -1) {
                // 分電盤ログフォルダ
                dir = "/mnt/iffs/log/Apportion/";
            } else {
                dir = FileTb.FOLDER_APP_LOG_AE[aeNo];
            }
            FileReadAccess read = new FileReadAccess(dir, fileName);
            manager.getRequest(read);

            // 読み出しに失敗した場合、null
            byte buf[]  = read.getData();
            // Returning here, before clear(), leaves the previously loaded contents untouched when
            // the file cannot be read.
            if(buf == null) {
                return false;
            }
            // メンバクリア
            this.clear();

            // From here on, a failure returns false with the members left cleared or partly
            // filled. The previous contents are not restored.
            ByteArrayInputStream stream = new ByteArrayInputStream(buf);

            // ヘッダー部の読み込み
            if(!this.readHeader(stream)) {
                // Header, address and body are read in turn from one stream. Each step consumes
                // its own bytes, so this order must match the write order in save.
                return false;
            }

            // アドレス部の読み込み
            if(!this.readAddress(stream)) {
                return false;
            }

            // データ部の読み込み
            if(!this.readBody(stream)) {
                return false;
            }

            // The hash covers the whole file buffer and is taken only after all three sections
            // parsed.
            if(useHash) {
                this.Hash = ByteArrayUtil.getHash(buf);
            }
            return true;
        } catch(RuntimeException e) {
            return false;
        }
    }

    /**
     * FileManagerと分電盤の保存ファイル名を基に、分電盤の情報を保存します。
     *  書き込むデータが空の場合、ファイルを削除する。
     * @param   manager     FileManager     IFFS保存データを扱う
     * @param   aeNo        int             どのAEのデータか(-1:分電盤ログフォルダ)
     * @param   fileName    String          ファイル名
     * @return  boolean 保存要求できた場合、True。
     */
    public boolean save(FileManager manager, int aeNo, String fileName) {
        try {
            // Sections are written in the same order open reads them back.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // ヘッダー部の書き込み
            this.writeHeader(stream);
            // アドレス部の書き込み
            this.writeAddress(stream);
            // ボディ部の書き込み
            this.writeBody(stream);

            String dir;
            if(aeNo == -1) {
                // 分電盤ログフォルダ
                dir = "/mnt/iffs/log/Apportion/";
            } else {
                dir = FileTb.FOLDER_APP_LOG_AE[aeNo];
            }

            // データ作成(ファイル)
            byte[] buf = stream.toByteArray();
            // Header and address sections are always written by Acc30MiData and AccDData, so those
            // classes never reach this delete path.
            if((buf == null) || (buf.length == 0)) {
                // 空のStream指定の場合、ファイルを削除し、正常終了とする
                manager.setRequest(new FileRemoveAccess(dir, fileName));
                return true;
            }

            FileWriteAccess write = new FileWriteAccess(dir, fileName, buf);
            manager.setRequest(write);

            // True means the write request was handed to the manager, not that the file is already
            // written.
            return true;
        } catch(RuntimeException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * ヘッダ部を読み込みます。
     * @param   stream    取り出す入力ストリーム
     */
    protected abstract boolean readHeader(ByteArrayInputStream stream);

    /**
     * アドレス部を読み込みます。
     * @param   stream    取り出す入力ストリーム
     */
    protected abstract boolean readAddress(ByteArrayInputStream stream);

    /**
     * ボディ部を読み込みます。
     * @param   stream    取り出す入力ストリーム
     */
    protected abstract boolean readBody(ByteArrayInputStream stream);

    /**
     * ヘッダ部を書きこみます。
     * @param   stream    書き込む出力ストリーム
     */
    protected abstract boolean writeHeader(ByteArrayOutputStream stream) throws IOException;

    /**
     * アドレス部を書きこみます。
     * @param   stream    書き込む出力ストリーム
     */
    protected abstract boolean writeAddress(ByteArrayOutputStream stream) throws IOException;

    /**
     * ボディ部を書きこみます。
     * @param   stream    書き込む出力ストリーム
     */
    protected abstract boolean writeBody(ByteArrayOutputStream stream) throws IOException;

    /**
     * バージョン番号を取得します。
     * @return  byte    Version番号（0,1,...)
     */
    public byte getVersion() {
        return this.Version;
    }

    /**
     * バージョン番号を設定します。
     * @param   version     対象Version
     */
    public void setVersion(byte version) {
        this.Version = version;
    }

    /**
     * タイムスタンプを取得します。
     * @return  Calendar タイムスタンプ。Null:オブジェクトなし
     */
    public Calendar getTimeStamp() {
        // A copy is returned so callers cannot alter the stored time. setTimeStamp, however, keeps
        // the caller's object itself.
        return (this.TimeStamp == null)? null: (Calendar)this.TimeStamp.clone();
    }

    /**
     * タイムスタンプを設定します。(Calendarを数字にてセットするバージョン)
     * @param   year    西暦
     * @param   month   月  1～12
     * @param   day     日  1～31
     * @param   hour    時  0～23
     * @param   minute  分  0～59
     */
    public void setTimeStamp(int year, int month, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so two stamps for the same minute compare
        // equal.
        cal.clear();
        // Calendar months start at 0, so month 4 (April) is stored as 3.
        cal.set(year, month - 1, day, hour, minute);
        this.setTimeStamp(cal);
    }

    /**
     * タイムスタンプを設定します。
     * @param   cal Calendar タイムスタンプ
     */
    public void setTimeStamp(Calendar cal) {
        this.TimeStamp = cal;
    }

    /**
     * ApportionNo を取得します。
     * @return  int   当該ApportionNo
     */
    public int getApportionNo() {
        return this.ApportionNo;
    }

    /**
     * ApportionNo を設定します。
     * @param   apportionNo     分電盤番号
     */
    public void setApportionNo(int apportionNo) {
        this.ApportionNo = apportionNo;
    }

    /**
     * 記録されているアドレス群を取得します。
     * @return  int[]   アドレスの配列
     */
    public int[] getAddress() {
        // Addresses come back in insertion order, which is the order body records are written and
        // read.
        int[] ret = new int[this.Address.size()];
        for(int ii = 0; ii < this.Address.size(); ii++) {
            ret[ii] = ((Integer)this.Address.get(ii)).intValue();
        }
        return ret;
    }

    /**
     * IFFSから読み込んだ際のハッシュ値を取得します。
     * @return  String  ハッシュ値。nullは未取得。
     */
    public String getHash() {
        // Null after clear(), so also after any open that got past the file read without useHash.
        return this.Hash;
    }
}
