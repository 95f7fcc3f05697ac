/*
 * Polls the link to RCU 1 to 4 and keeps a previous and a current flag per unit. A flag is true
 * while the unit has no IP, is starting, or failed the last XML check. updateStatus refreshes the
 * flags on each call and asks the controller through isXmlErrorResponse at most once every
 * WAIT_COUNT calls per unit. getPrevStatus and getCurrentStatus return copies of both arrays.
 * execProc runs the resynchronisation steps for one unit in a fixed order. The arrays have 5
 * slots, so a unit number indexes them directly, and slot 0 is not touched after construction.
 */
package belvinor.apportion.database;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.communication.XmlSender;

/**
 *  <p> 通信状態の定期監視を行う
 *        RCU1 - 4の接続状態の変化を検知する
 *        通信が再開した場合、コントローラーとの各種同期処理を実行する
 */
public class CommunicationResume
{
    /** 通信状態チェック時のSKIP上限 */
    private static final int        WAIT_COUNT = 50;

    /** リクエストの通信対象 */
    private static final String     SYSTEM_DATA = "SystemData";     //$NON-NLS-1$
    /** コントローラーのバージョン(通信対象リクエストのDataAttr) */
    private static final String     VERSION     = "Version";        //$NON-NLS-1$
    /** 通信対応電力振分機能を持つコントローラーのバージョン */
    private static final String     ENABLE_VER  = "7.30";           //$NON-NLS-1$

    /** RCUの接続状態(前回状態) */
    private boolean                 PrevStatus[] = new boolean[5];
    /** RCUの接続状態(現時点) */
    private boolean                 CurrentStatus[] = new boolean[5];
    /** 上限カウント */
    private int                     WaitStatus[] = new int[5];

    /** 電気アップリケーションの各種手動操作を実行するクラスのインスタンス */
    private XmlDeliverer       Manager;

    /** デフォルトコンストラクタ(各メンバを初期化) */
    private CommunicationResume()
    {
        int count;

        for (count = 0 ; count <= 4 ; count ++)
        {
            PrevStatus[count] = false;
            CurrentStatus[count] = false;
            WaitStatus[count] = 0;
        }
    }

    /**
     * コンストラクタ
     *   @param  manager 電気アップリケーションの各種手動操作を実行するクラスのインスタンス
     */
    public CommunicationResume(XmlDeliverer manager)
    {
        this();
        this.Manager = manager;
    }

    /**
     *  RCUの接続状態の更新<br>
     *        IPアドレスが取得できない場合、CurrentStatusを有効にする<br>
     *        現在有効な状態で起動中でない場合、上限カウントに達するごとにコントローラーへの問い合わせ結果で更新する<br>
     *        上記以外の場合、起動中かどうかでCurrentStatusを更新する
     */
    public void updateStatus()
    {
        // コントローラーと連携する場合
        if (!OdVersion.CENCONTROLLER)
        {
            // Returns when OdVersion.CENCONTROLLER is false, so neither array changes.
            return;
        }

        int         count;

        for (count = 1 ; count <= 4 ; count ++)
        {   // 有効なRCUに対して、接続状態のチェック
            // The countdown runs on every call, whatever branch follows. With WAIT_COUNT at 50, a
            // flagged unit is queried again on the 50th call after its last query.
            if (0 < WaitStatus[count])
            {
                WaitStatus[count] --;
            }
            // Without an IP both flags are forced true, so previous and current agree and no
            // change shows.
            if (null == Manager.InsApportionManager.getIP(count))
            {
                // IPアドレスが取得できない場合
                PrevStatus[count] = true;
                CurrentStatus[count] = true;
            }
            else if (CurrentStatus[count])
            {
                // A flagged unit that is starting stays flagged without a query. Otherwise it is
                // queried once its wait has run out, and the result becomes the new flag.
                if (Manager.InsApportionManager.isAe50Starting(count))
                {
                    // 起動中の場合は、CurrentStatusを有効にする
                    PrevStatus[count] = CurrentStatus[count];
                    CurrentStatus[count] = true;
                }
                else if (0 >= WaitStatus[count])
                {   // コントローラーへ問い合わせて状態を確認
                    PrevStatus[count] = CurrentStatus[count];
                    CurrentStatus[count] = isXmlErrorResponse(count);
                    // 再確認までの待ち時間を設定
                    WaitStatus[count] = WAIT_COUNT;
                }
            }
            else
            {
                // An unflagged unit is not queried. It becomes flagged only when isAe50Starting
                // reports it starting.
                PrevStatus[count] = CurrentStatus[count];
                // 起動中の場合に有効
                CurrentStatus[count] = Manager.InsApportionManager.isAe50Starting(count);
            }
        }
    }

    /** CurrentStatus変化時に実行する処理<br>
     *   1.AlertStatus.setRecoverCodeメソッドの呼び出し(アラーム初期化)<br>
     *   2.ライセンス・バージョン状態の更新、アラーム状態の再送<br>
     *   3.コアタイム・締め日の同期、電力量データの転送
     *   @param  aeIndex 通信できるようになったRMデバイス指定子(0:ALLのパターンは考えられないものとする)
     */
    public void execProc(int aeIndex)
    {
        System.out.println("CommunicationResume.execProc(" + aeIndex + ")");
        // アラームリセットのタイミング
        AlertStatus.setRecoverCode(Manager.InsMnetManager, aeIndex);

        // 変化検出を停止してライセンス・バージョン状態を更新
        AlertStatus.stopDetectChanged();
        // ライセンス状態の更新
        Manager.InsApportionManager.InsLicenseCheck.updateLicenseStatus(aeIndex);
        // バージョン結果の更新
        Manager.InsApportionManager.InsVersionCheck.updateVersionResult(aeIndex);
        // The license and version updates run while change detection is stopped. The alert state
        // is resent only after detection is back on.
        AlertStatus.beginDetectChanged();
        // アラーム状態の再送
        AlertStatus.resendAlertStatus(Manager.InsMnetManager, aeIndex);

        // コアタイム情報同期
        Manager.InsApportionManager.InsSyncCoreTime.sync(aeIndex);
        // XML対応電気料金締め日同期処理
        Manager.InsApportionManager.InsSyncClosingDay.sync(aeIndex);

        // 電力量データ転送
        Manager.InsApportionManager.InsElectricEnergy.sendRecord(aeIndex);
    }

    /** RCUの接続状態(前回状態)を取得する
     *  @return RCUの接続状態(前回状態)
     */
    public boolean[] getPrevStatus()
    {
        // Returns a copy, so callers cannot change the stored flags.
        return (boolean[])PrevStatus.clone();
    }

    /** RCUの接続状態取得
     *  @return RCUの接続状態(現時点)
     */
    public boolean[] getCurrentStatus()
    {
        return (boolean[])CurrentStatus.clone();
    }

    /** XML会話の接続可否を行う
     *    バージョンのチェックを行う
     *    バージョンが7.30以上で電力振分機能が有効な場合、Apportionの問い合わせも行う
     *
     *    @param  aeIndex 確認対象のRMデバイス指定子(0:ALLのパターンは考えられない)
     *    @return エラーを含む処理結果(TRUE:エラーあり、FALSE:エラーなし)
     */
    private boolean isXmlErrorResponse(int aeIndex)
    {
        XmlSender   xmlSender = XmlSender.getInstance(0);
        AttrRecord  attrRecord = new AttrRecord();
        boolean     subVersion = false;
        String      attrName;
        String      attrValue;
        AttrRecord  responseData;

        // バージョンのチェック
        attrRecord.addElement(new Attr(VERSION, "*")); //$NON-NLS-1$
        responseData = xmlSender.sendGetRequest(aeIndex, SYSTEM_DATA, attrRecord);
        if (null == responseData)
        {
            // No reply to the version request counts as an error.
            return true;
        }
        
        for (int count = 0 ; count < responseData.size() ; count ++)
        {
            attrName = responseData.getAttrName(count);
            attrValue = responseData.getAttrValue(count);
            if (VERSION.equals(attrName))
            {   // 電力振分機能に対応したバージョンかを判定
                // A longer major number passes. Otherwise this is a String comparison, character
                // by character. For example, "7.30", "8.00" and "10.00" pass, but "7.2" does not.
                if (isVersionAtLeast(attrValue, ENABLE_VER))
                {
                    subVersion = true;
                }
                // Every VERSION entry in the reply is stored, so the last one wins in setVersion.
                // subVersion stays true once any entry passes.
                Manager.InsApportionManager.InsVersionCheck.setVersion(aeIndex, attrValue);
            }
        }
        // The second query, through sender instance 1, runs only when the version passes and
        // APPORTION_ENABLE is set. Otherwise any reply to the first query means no error.
        if ((true == subVersion) && (OdVersion.APPORTION_ENABLE))
        {   // Apportionの問い合わせに応答がない場合はエラー
            xmlSender = XmlSender.getInstance(1);
            attrRecord.removeAllElements();
            attrRecord.addElement(new Attr("MeterConnection", "*")); //$NON-NLS-1$ //$NON-NLS-2$
            if (null == xmlSender.sendGetRequest(aeIndex, "Apportion", attrRecord)) //$NON-NLS-1$
            {
                return true;
            }
        }
        
        return false;
    }

    /** バージョン文字列が基準以上かを返す（先頭の数字の桁数が多い方が新しい） */
    public static boolean isVersionAtLeast(String version, String least)
    {
        // Example: "12.1" against "7.30" gives lengths 2 and 1, so it passes without a string
        // compare. "7.30" against itself gives compareTo 0, which also passes.
        int majorDiff = majorLength(version) - majorLength(least);
        return (0 < majorDiff) || ((0 == majorDiff) && (0 <= version.compareTo(least)));
    }

    /** バージョン文字列の先頭の数字の桁数を返す */
    private static int majorLength(String version)
    {
        int length = 0;
        // Counts leading digits only. An empty string or one starting with a letter gives 0, so it
        // loses against "7.30", whose count is 1.
        while ((length < version.length()) && Character.isDigit(version.charAt(length)))
        {
            length ++;
        }
        return length;
    }
}
