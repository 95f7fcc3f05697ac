/*
 * Pushes the core-time settings held by the account sync component to one or all enabled AE
 * sub-numbers as XML set requests. sync and syncAll both return at once unless
 * OdVersion.CENCONTROLLER and OdVersion.APPORTION_ENABLE are both true; otherwise they hand each
 * sub-number to sendXml. sendXml sends the WCoreTimeList tables first and the YCoreTimeList tables
 * only if that succeeded. It then sends an AccountSync trigger, which sub-number 0 never receives.
 * A failed send stops the rest of the chain for that sub-number, and nothing is retried.
 */
package belvinor.apportion.database;

import java.util.Vector;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.communication.XmlSender;
import belvinor.apportion.database.setting.CoreTimeRecord;
import belvinor.apportion.database.setting.YCoreTimeGroup;

/**
 * コアタイムを同期する。
 */
public class SyncCoreTime {

    /**
     * Instance。
     */
    private XmlDeliverer Manager;

    /**
     * Accountの通知名。
     */
    private final static String ACCOUNT_NAME = "Account";

    /**
     * WCoreTimeList要素。
     */
    private final static String W_CORE_TIME_LIST = "WCoreTimeList";

    /**
     * YCoreTimeList要素。
     */
    private final static String Y_CORE_TIME_LIST = "YCoreTimeList";

    /**
     * WIndex属性。
     */
    private final static String W_INDEX = "WIndex";

    /**
     * YIndex属性。
     */
    private final static String Y_INDEX = "YIndex";

    /**
     * Year属性。
     */
    private final static String YEAR = "Year";

    /**
     * Month属性。
     */
    private final static String MONTH = "Month";

    /**
     * Day属性。
     */
    private final static String DAY = "Day";

    /**
     * Upper bound passed with AE_SUB_NO_ZERO to ApportionUtil.checkRange in sync; sub-numbers
     * outside that range are not sent.
     */
    private final static int AE_SUB_NO_MAX = 4;
    private final static int AE_SUB_NO_ZERO = 0;
    /**
     * Number of YCoreTimeList tables packed into one set request in sendXmlYCoreTimeList.
     */
    private final static int SEND_MAX = 10;

    /**
     * コンストラクタ。
     */
    private SyncCoreTime() {
        super();
    }

    /**
     * コンストラクタ。
     */
    public SyncCoreTime(XmlDeliverer xmlDeliverer) {
        this();
        // InsApportionManager and InsAccountSync are read through this deliverer on every sync, so
        // it must be set before syncAll or sync is called; the private constructor leaves it
        // unset.
        Manager = xmlDeliverer;
    }

    /**
     * 有効なAEのサブ番号すべてのコアタイムを同期する。
     */
    public void syncAll() {
        if (!(OdVersion.CENCONTROLLER && OdVersion.APPORTION_ENABLE)) {
            return;
        }

        // Sub-numbers are sent one after another in array order; sendXml returns nothing, so a
        // failure for one sub-number does not stop the loop for the rest.
        int[] syncAe = Manager.InsApportionManager.getEnableAeSubNo(true, true);
        for (int i = 0; i < syncAe.length; i++) {
            sendXml(syncAe[i]);
        }
    }

    /**
     * 引数で指定されたサブ番号のコアタイムを同期する。
     * @param ae ae
     */
    public void sync(int ae) {
        if (!(OdVersion.CENCONTROLLER && OdVersion.APPORTION_ENABLE)) {
            return;
        }
        // An out-of-range sub-number is dropped silently, with no send and no log.
        if (!ApportionUtil.checkRange(ae, AE_SUB_NO_ZERO, AE_SUB_NO_MAX)) {
            return;
        }
        sendXml(ae);
    }

    /**
     * 引数で指定されたサブ番号にWCoreTime, YCoreTime, AccountSyncを送る。
     * @param aeSubNo AEのサブ番号
     */
    private void sendXml(int aeSubNo) {
        // The initial true is always overwritten by the WCoreTimeList result on the next step.
        boolean send = true;

        // WCoreTime送信
        send = sendXmlWCoreTimeList(aeSubNo);

        // YCoreTime送信
        if (send) {
            send = sendXmlYCoreTimeList(aeSubNo);
        }

        // Sub-number 0 gets both core-time lists but never the AccountSync trigger; a failed list
        // send also skips the trigger.
        if (send == false || aeSubNo == AE_SUB_NO_ZERO) {
            return;
        }

        // AccountSync送信
        sendXmlAccountSync(aeSubNo);
    }

    /**
     * WCoreTimeList送信。
     * @param aeSubNo AEのサブ番号
     * @return 送信の成否
     */
    private boolean sendXmlWCoreTimeList(int aeSubNo) {

        // 送信XMLの作成処理
        AttrTable[] setTable = new AttrTable[7];
        // One table per WIndex 1 through 7, so setTable[0] holds WIndex 1 and setTable[6] holds
        // WIndex 7; all seven go out in a single request.
        for (int i = 1; i <= 7; i++) {

            setTable[i - 1] = new AttrTable(W_CORE_TIME_LIST);
            setTable[i - 1].recordName = "WCoreTimeRecord";
            setTable[i - 1].listAttr.addElement(new Attr(W_INDEX, Integer.toString(i)));

            // WCoreTimeRecordを取得
            Vector wCoreTimeRecordList = Manager.InsAccountSync.getWCoreTimeList(i);
            // An empty record list still produces a table that carries only its WIndex attribute.
            for (int j = 0; j < wCoreTimeRecordList.size(); j++) {

                // AttrRecordの追加
                CoreTimeRecord coreTimeRecord
                        = (CoreTimeRecord) wCoreTimeRecordList.elementAt(j);
                setTable[i - 1].record.addElement(coreTimeRecord.getAttrRecord());
            }
        }

        // 送信処理
        XmlSender xmlSender = XmlSender.getInstance(0);
        // This result decides whether sendXml goes on to the YCoreTimeList send.
        return xmlSender.sendSetRequest(aeSubNo, ACCOUNT_NAME, setTable);
    }

    /**
     * YCoreTimeList送信。
     * @param aeSubNo AEのサブ番号
     * @return 送信の成否
     */
    private boolean sendXmlYCoreTimeList(int aeSubNo) {
        boolean send = true;
        AttrTable[] setTable = new AttrTable[SEND_MAX];
        XmlSender xmlSender = XmlSender.getInstance(0);

        // 送信XMLの作成処理
        int index = 0;
        // YIndex runs from 1 to 100 and is sent in batches of SEND_MAX: tables 1-10 go in the
        // first request, 11-20 in the second, and so on, ten requests in all. Because 100 is a
        // multiple of SEND_MAX, no partial batch is left over after the loop.
        for (int i = 1; i <= 100; i++) {

            // AttrTableを作成
            AttrTable attrTable = new AttrTable(Y_CORE_TIME_LIST);
            attrTable.recordName = "YCoreTimeRecord";

            // YCoreTimeGroupを取得
            YCoreTimeGroup yCoreTimeGroup
                    = Manager.InsAccountSync.getYCoreTimeGroup(i);

            // YCoreTimeGroupプロパティの設定
            attrTable.listAttr.addElement(new Attr(Y_INDEX, Integer.toString(i)));
            attrTable.listAttr.addElement(new Attr(YEAR, Integer.toString(yCoreTimeGroup.getYear())));
            attrTable.listAttr.addElement(new Attr(MONTH, Integer.toString(yCoreTimeGroup.getMonth())));
            attrTable.listAttr.addElement(new Attr(DAY, Integer.toString(yCoreTimeGroup.getDay())));

            // AttrRecordの追加
            for (int j = 0; j < yCoreTimeGroup.size(); j++) {
                CoreTimeRecord yCoreTimeRecord = (CoreTimeRecord) yCoreTimeGroup.elementAt(j);
                attrTable.record.addElement(yCoreTimeRecord.getAttrRecord());
            }

            // 送信リストに追加
            setTable[index++] = attrTable;
            // After a full batch the array is replaced rather than cleared, so the next batch
            // fills a fresh array from index 0.
            if (index == SEND_MAX) {

                // 10まとめ送信
                send = xmlSender.sendSetRequest(aeSubNo, ACCOUNT_NAME, setTable);
                // A failed batch ends the loop, so later YIndex groups are never sent and false is
                // returned.
                if (send == false) {
                    break;
                }

                index = 0;
                setTable = new AttrTable[SEND_MAX];
            }
        }

        // True only when every batch succeeded, because any failure breaks out with send set to
        // false.
        return send;
    }

    /**
     * AccountSyncのSyncCoreTimeを送信。
     * @param aeSubNo AEサブ番号
     * @return 送信の成否
     */
    private boolean sendXmlAccountSync(int aeSubNo) {
        AttrRecord attrRecord = new AttrRecord();
        // A single record that names CORETIME. It is sent through XmlSender.getInstance(1), while
        // the list sends use instance 0, and sendXml ignores the result.
        attrRecord.addElement(new Attr("SyncCoreTime", "CORETIME"));
        XmlSender xmlSender = XmlSender.getInstance(1);
        return xmlSender.sendSetRequest(aeSubNo, "AccountSync", attrRecord);
    }
}
