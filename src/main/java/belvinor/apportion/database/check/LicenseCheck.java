/*
 * On the central controller, decides whether a license is valid for slot 0 and for sub units 1 to
 * 4, keeps the outcome in LicenseStatus and raises or clears alert 94 per slot. Slot 0 is decided
 * from the local FuncFLData by isEnable with ACCOUNT or with 16; sub units are asked with a
 * FunctionControl get request, where Status "ENABLE" or "TRIAL" means valid. checkLicenseAll
 * refreshes every slot, updateLicenseStatus refreshes one, and isEnableLicense ANDs the stored
 * statuses. Before ANDing, isEnableLicense queries again each unit whose Retry flag is set, but
 * only if its last response was not an error. getApportionLicense sets the Retry flag on each
 * query and clears it only on a valid status.
 */
package belvinor.apportion.database.check;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.communication.XmlSender;
import belvinor.apportion.database.AlertStatus;
import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.OdVersion;
import belvinor.apportion.database.data.FuncFLData;

public class LicenseCheck {
    
    /**
     * <定数宣言>
     */
    public static final int ALERT_CODE               = 94;                             // アラームコード
    
    private static final String FUNCTION_CONTROL     = "FunctionControl";              // FunctionControl
    private static final String INDEX                = "Index";                        // Index
    private static final String STATUS               = "Status";                       // Status
    /**
     * Sent as the Index value and also parsed with Integer.parseInt for the local check, so it
     * must stay a decimal number.
     */
    private static final String ACCOUNT              = "3";                            // アカウント管理機能コード
    private static final String STATUS_ENABLE        = "ENABLE";                       // ライセンス判定
    private static final String STATUS_TRIAL         = "TRIAL";                        // ライセンス判定
    
    /**
     * <メンバ変数>
     */
    private XmlDeliverer        Manager;                                               // 各種管理オブジェクト
    private AlertStatus         InsAlertStatus;                                        // アラームステータス
    /**
     * Starts true, so a slot never queried counts as licensed in isEnableLicense.
     */
    private boolean[]           LicenseStatus;                                         // ライセンス状態（AeSubNo0～4）
    /**
     * Set for a slot after any query that did not return a valid status; it makes isEnableLicense
     * query that slot again.
     */
    private boolean[]           Retry;                                                 // GETリクエスト リトライフラグ
        
    /**
     * コンストラクタ  
     */
    private LicenseCheck(){
        InsAlertStatus = new AlertStatus();
        LicenseStatus = new boolean[5];
        Retry = new boolean[5];
        
        for(int count = 0; count < 5; count++){
            LicenseStatus[count] = true;
            Retry[count] = false;
        }
    }
    
    public LicenseCheck(XmlDeliverer Manager){
        this();
        this.Manager = Manager;
    }
    
    /**
     * ライセンス状態を確認します.<br>
     * 業務コンで実行されます.<br>
     * AeSubNo 0～4のライセンス状態を確認し、ライセンス異常の場合はアラーム情報を通知します.<br>
     */
    public void checkLicenseAll(){
        // Off the central controller nothing is checked and the stored statuses stay unchanged.
        if(OdVersion.CENCONTROLLER == false){
            return;
        }
        
        if(Manager.InsApportionManager.isApportionEnable() == false){
            return;
        }
        
        FuncFLData FuncFLData = new FuncFLData();
        FuncFLData.open(Manager.InsFileManager);
        
        // AeSubNo 0のライセンス状態を確認
        LicenseStatus[0] = (FuncFLData.isEnable(Manager.InsTimerManager, 
                Integer.parseInt(ACCOUNT)) == true) || FuncFLData.isEnable(Manager.InsTimerManager, 16);
        // The alert is raised when the license is invalid; the MNet table is updated only when
        // setAlertStatus returns true.
        if(InsAlertStatus.setAlertStatus(ALERT_CODE, 0, 0, !LicenseStatus[0])){
            // Mnet警報管理テーブルを更新
            Manager.InsMnetManager.setAlertStatus(ALERT_CODE, 0, 0, !LicenseStatus[0]);
        }
        
        // AeSubNo 1～4のライセンス状態を確認
        int[] enableAeNumber = Manager.InsApportionManager.getEnableAeSubNo(false, true);
        // Only the returned units are queried; other slots keep their previous status.
        for(int count=0; count < enableAeNumber.length; count++){
            LicenseStatus[enableAeNumber[count]] = getApportionLicense(enableAeNumber[count]);
            
            if(InsAlertStatus.setAlertStatus(ALERT_CODE, enableAeNumber[count], 0, !LicenseStatus[enableAeNumber[count]])){
                // Mnet警報管理テーブルを更新
                Manager.InsMnetManager.setAlertStatus(ALERT_CODE, enableAeNumber[count], 0, !LicenseStatus[enableAeNumber[count]]);
            }
        }
    }
    
    /**
     * 指定されたAeSubNoのライセンス状態を確認します.<br>
     * @param   aeSubNo     AeSubNo（0～4）
     */
    public void updateLicenseStatus(int aeSubNo){
        if(OdVersion.CENCONTROLLER == false){
            return;
        }
        
        if(Manager.InsApportionManager.isApportionEnable() == false){
            return;
        }

        // 0 is decided locally and 1 to 4 by a request to the sub unit; any other value changes
        // nothing.
        if(aeSubNo == 0){
            // AeSubNo 0のライセンス状態を更新
            FuncFLData FuncFLData = new FuncFLData();
            FuncFLData.open(Manager.InsFileManager);
            
            LicenseStatus[0] = (FuncFLData.isEnable(Manager.InsTimerManager, 
                    Integer.parseInt(ACCOUNT)) == true) || FuncFLData.isEnable(Manager.InsTimerManager, 16);
            if(InsAlertStatus.setAlertStatus(ALERT_CODE, aeSubNo, 0, !LicenseStatus[0])){
                // Mnet警報管理テーブルを更新
                Manager.InsMnetManager.setAlertStatus(ALERT_CODE, 0, 0, !LicenseStatus[0]);
            }
            
        }else if(1 <= aeSubNo && aeSubNo <= 4){
            // AeSubNo 1～4のライセンス状態を更新
            LicenseStatus[aeSubNo] = getApportionLicense(aeSubNo);
            if(InsAlertStatus.setAlertStatus(ALERT_CODE, aeSubNo, 0, !LicenseStatus[aeSubNo])){
                // Mnet警報管理テーブルを更新
                Manager.InsMnetManager.setAlertStatus(ALERT_CODE, aeSubNo, 0, !LicenseStatus[aeSubNo]);
            }
        }
    }
    
    /**
     * 全AeSubNo（0～4）のライセンス状態をAND判定します.<br>
     * @return  true:全AeSubNoのライセンスが”有効”    false:いずれかのAeSubNoのライセンスが”無効”
     */
    public boolean isEnableLicense(){
        boolean enable = true;
        
        int[] enableAeSubNo = Manager.InsApportionManager.getEnableAeSubNo(true, false);
        for(int count=0; count<enableAeSubNo.length; count++){
            // A slot whose last query gave a valid status is not queried again, and its stored
            // value is used.
            if(Retry[enableAeSubNo[count]]){
                // リトライ時、子機から返信があった場合のみライセンスを更新します
                if(Manager.InsApportionManager.isEclErrorResponse(enableAeSubNo[count]) == false){
                   updateLicenseStatus(enableAeSubNo[count]);
                }
            }
            
            // The result is the AND over the listed slots, so an empty list gives true.
            enable &= LicenseStatus[enableAeSubNo[count]];
        }
        
        System.out.println("isEnableLicense:" + ((enable == true) ? ("T") :("F")));
        
        return enable;
    }
    
    /**
     * 子機ライセンスを取得します.<br>
     * ライセンスが”有効”かを判定（ENABLE or TRIAL）します.<br>
     * @param   aeSubNo     AeSubNo（0～4）
     * @return  true:"ENABLE" or "TRIAL"     false:それ以外
     */
    private boolean getApportionLicense(int aeSubNo){
        // Defaults to the stored status, so a missing reply or a reply without Status keeps the
        // previous value.
        boolean     enable      = LicenseStatus[aeSubNo];
        AttrRecord  sendData    = null;
        AttrRecord  receiveData = null;
        String      attrName;
        String      attrValue;
        
        // 子機に対してGETリクエスト
        sendData = getAttrRecord();
        XmlSender sender = XmlSender.getInstance(0);
        // Retry is set right after sending, so it stays set for a missing reply or an invalid
        // status.
        receiveData = sender.sendGetRequest(aeSubNo, FUNCTION_CONTROL, sendData);
        
        // リトライフラグを設定（有効なライセンスを受信した場合のみ解除）
        Retry[aeSubNo] = true;
                
        // 子機からの応答がない場合、前回のテーブル値を用います
        if(receiveData == null){
            return enable;
        }
        
        // Statusの値を取り出します
        for(int attrCount=0; attrCount<receiveData.size(); attrCount++){
            attrName  = receiveData.getAttrName(attrCount);
            attrValue = receiveData.getAttrValue(attrCount);
            
            if(STATUS.equals(attrName)){
                // Example: Status "TRIAL" gives true and clears Retry; Status "DISABLE" gives
                // false and Retry stays set.
                if(STATUS_ENABLE.equals(attrValue) || STATUS_TRIAL.equals(attrValue)){
                    enable = true;
                    Retry[aeSubNo] = false;
                }else{
                    enable = false;
                }
            }
        }

        return enable;
    }
    
    /**
     * AttrRecordクラスを生成します.<br>
     * @return  設定データ
     */
    private AttrRecord getAttrRecord(){
        AttrRecord  record = new AttrRecord();
        // Asks the sub unit for the Status of Index ACCOUNT, with "*" letting it fill in the
        // value.
        record.addElement(new Attr(INDEX, ACCOUNT));
        record.addElement(new Attr(STATUS, "*"));
        
        return record;
    }
}
