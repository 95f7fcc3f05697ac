/*
 * Checks each AE's software version and keeps a pass or fail result per AE, raising alert 92 for a
 * failing one. getVersionResult asks the AE for the SystemData Version attribute, keeps the
 * returned string and compares it with ENABLE_VER. checkVersionAll and updateVersionResult store
 * that result and pass its negation to AlertStatus, and also to the Mnet manager when AlertStatus
 * returns true. The three arrays are indexed directly by AE number 1 to 4, leaving slot 0 unused.
 * A failed request keeps the previous result and may set Retry, which isEnableResult uses to query
 * that AE again.
 */
package belvinor.apportion.database.check;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.communication.XmlSender;
import belvinor.apportion.database.AlertStatus;
import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.CommunicationResume;
import belvinor.apportion.database.OdVersion;

/**
 *   AE側のバージョンチェック
 */
public class VersionCheck {

    // アラート番号
    public static final int ALERT_CODE = 92;

    // SystemDataクラス名
    private static final String SYSTEM_DATA = "SystemData";
    // SystemDataクラスのパラメータ名
    private static final String VERSION     = "Version";

    // 機器分電が可能なAEバージョン
    private static final String ENABLE_VER  = "7.30";

    // BACnet側へアラート送信が可能なAEバージョン
    private static final String BACNET_VER  = "7.30";

    // アラートステータス
    private AlertStatus InsAlertStatus = new AlertStatus();

    // Manager
    private XmlDeliverer Manager;

    // バージョン情報
    //   第一添字(記録するのはAE1～4)：AE No.
    private String[]    Version = new String[5];

    // AEのバージョンチェック結果
    //   第一添字(記録するのはAE1～4)：AE No.
    // 　一つでもfalseだったら機器分電の使用は不可。
    private boolean[]   VersionResult = new boolean[5];

    // リトライフラグ リトライ対象はtrue.
    // 添字：AE No.
    private boolean[]   Retry = new boolean[5];


    /**
     * コンストラクタ
     */
    private VersionCheck() {
        // メンバーを初期化する。各AEのバージョン、および結果を初期化する。
        for(int ii = 0; ii < VersionResult.length; ii++) {
            this.Version[ii]        = null;
            // Starting as true means an AE that has never answered counts as passing. Its first
            // failed request also marks it for retry, because Retry copies this value.
            this.VersionResult[ii]  = true;
            this.Retry[ii]          = false;
        }
    }

    /**
     * コンストラクタ
     * @param manager 
     */
    public VersionCheck(XmlDeliverer manager) {
        this();
        this.Manager = manager;
    }

    /**
     * 全AEのバージョンをチェックし、更新する
     */
    public void checkVersionAll() {
        // Both checks come before any request, so when either fails no AE is queried and the
        // stored results and alerts stay as they were.
        if(!OdVersion.CENCONTROLLER) {
            return;
        }
        if(!this.Manager.InsApportionManager.isApportionEnable()) {
            // 機器分電が有効化されていなければ、バージョンチェックは無視。
            return;
        }
        // Each returned number is used unchecked as an index into the five-slot arrays, unlike
        // updateVersionResult, which accepts only 1 to 4.
        int subno[] = Manager.InsApportionManager.getEnableAeSubNo(false, true);
        // 全ての有効化されたAEのバージョンチェックを行う
        for(int ii = 0; ii < subno.length; ii++) {
            this.VersionResult[subno[ii]] = this.getVersionResult(subno[ii]);
            if(this.InsAlertStatus.setAlertStatus(ALERT_CODE, subno[ii], 0, !this.VersionResult[subno[ii]])) {
                this.Manager.InsMnetManager.setAlertStatus(ALERT_CODE, subno[ii], 0, !this.VersionResult[subno[ii]]);
            }
        }
    }

    /**
     * 指定AEの機器分電適用状態をチェックし、更新する
     * @param aeSubNo   AE番号(1～4)
     */
    public void updateVersionResult(int aeSubNo) {
        if(!OdVersion.CENCONTROLLER) {
            return;
        }
        if(!this.Manager.InsApportionManager.isApportionEnable()) {
            // 機器分電が有効化されていなければ、バージョンチェックは無視。
            return;
        }
        if((1 <= aeSubNo) && (aeSubNo <= 4)) {
            this.VersionResult[aeSubNo] = this.getVersionResult(aeSubNo);
            if(this.InsAlertStatus.setAlertStatus(
                    ALERT_CODE, aeSubNo, 0, !this.VersionResult[aeSubNo])) {
                this.Manager.InsMnetManager.setAlertStatus(
                        ALERT_CODE, aeSubNo, 0, !this.VersionResult[aeSubNo]);
            }
        }
    }

    /**
     * 全てのAEのバージョンチェックが正常かどうかを取得します。
     * @return boolean
     */
    public boolean isEnableResult() {
        // With no enabled AEs the loop does not run and the result is true.
        boolean ret = true;
        // 全てのAEのバージョンチェックが正常かどうかをチェック
        // AEバージョンチェック有無は関係無いので第2引数にはfalseを設定
        int subno[] = Manager.InsApportionManager.getEnableAeSubNo(false, false);
        for(int ii = 0; ii < subno.length; ii++) {
            // Only AEs whose last request failed while their result was OK are queried again, and
            // only while isEclErrorResponse does not report an error for them. updateVersionResult
            // can still return early, leaving the stored result in use.
            if(this.Retry[subno[ii]]) {
                //  検索に失敗したAE(通信失敗)は検索しなおす
                if(!Manager.InsApportionManager.isEclErrorResponse(subno[ii])) {
                    this.updateVersionResult(subno[ii]);
                }
            }
            // Any single failing AE makes the whole result false, using the value refreshed just
            // above when a retry ran.
            ret &= this.VersionResult[subno[ii]];
        }
        System.out.println("isEnableVersion:" + ((ret)?"T":"F"));
        return ret;
    }

    /**
     * バージョン情報を取得します。
     * @param   aeSubNo 取得先のAE
     * @return  String  バージョン情報
     */
    public String getVersion(int aeSubNo) {
        // Returns null both for numbers outside 1 to 4 and for an AE whose version has not been
        // read yet.
        if(ApportionUtil.checkRange(aeSubNo, 1, 4)) {
            return this.Version[aeSubNo];
        }
        return null;
    }

    /**
     * バージョン情報を設定します。
     * @param   aeSubNo 設定先のAE
     * @param   version 設定値
     */
    public void setVersion(int aeSubNo, String version) {
        if(ApportionUtil.checkRange(aeSubNo, 1, 4)) {
            this.Version[aeSubNo] = version;
        }
    }

    /**
     * BACnet側へアラートを送信するためのバージョンかどうか。
     * @param  aeSubNo  AE
     * @return boolean  true:ok false:ng
     */
    public boolean isBACnetVersion(int aeSubNo) {
        if(!ApportionUtil.checkRange(aeSubNo, 1, 4)) {
            return false;
        }
        // A missing version fails here, whereas VersionResult starts as true for an AE that was
        // never read.
        if(this.Version[aeSubNo] == null) {
            return false;
        } else {
            // A longer major number passes; otherwise the comparison is by characters, not
            // numbers: "7.30", "7.31" and "10.00" pass, while "7.3" and "7.29" fail.
            return CommunicationResume.isVersionAtLeast(Version[aeSubNo], BACNET_VER);
        }
    }

    /**
     * AEのバージョンチェックを行い、適用可否を取得します。
     * 適用可否は、各ＡＥのバージョン番号が7.30以上の事です。
     * @param   aeSubNo   AE番号
     * @return  boolean   true:ok false:ng
     */
    private boolean getVersionResult(int aeSubNo) {
        AttrRecord receive = null;
        // バージョンが取得できなかった場合は前回の結果を返す
        boolean ret = this.VersionResult[aeSubNo];

        // Since ret starts from the previous result, it is returned unchanged when the request
        // fails or the reply has no Version attribute.
        AttrRecord send = this.getAttrRecord();
        // 取得先：aeSubNo
        receive = XmlSender.getInstance(0).sendGetRequest(
                aeSubNo, SYSTEM_DATA, send);

        // 通信失敗時、前回のチェック結果がOKであればリトライ対象とする
        this.Retry[aeSubNo] = false;

        // Retry was cleared just above; on failure it is set only if the previous result was true,
        // so an AE already failing is not queried again by isEnableResult.
        if (receive == null) {
            // 通信が失敗した
            this.Retry[aeSubNo] = this.VersionResult[aeSubNo];
            // チェック結果は前回の値のまま返す
            return ret;
        }

        // Every attribute is scanned, so if several Version attributes arrive the last one decides
        // both the result and the stored string.
        for(int ii = 0; ii < receive.size(); ii++) {
            String name = receive.getAttrName(ii);
            String value = receive.getAttrValue(ii);

            if(VERSION.equals(name)) {
                // バージョンが届いてきたら、バージョンチェック
                if(CommunicationResume.isVersionAtLeast(value, ENABLE_VER)) {
                    // 7.30以上は機器分電OK
                    ret = true;
                } else {
                    ret = false;
                }
                // The raw string is kept even when it fails the check, so getVersion and
                // isBACnetVersion still see it.
                Version[aeSubNo] = value;
            }
        }

        return ret;
    }

    /**
     * 属性値を取得します。
     * @return  AttrRecord オブジェクト
     */
    private AttrRecord getAttrRecord() {
        AttrRecord ret = new AttrRecord();
        ret.addElement(new Attr(VERSION, "*"));
        return ret;
    }
}
