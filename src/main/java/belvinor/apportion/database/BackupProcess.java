/*
 * Keeps backup copies of the 30-minute, daily and monthly report files on each enabled controller
 * unit. backupAll calls backup for the three sets in turn. backup picks the folder names and
 * generation limit for a set. Then, for each enabled slave and folder, it asks FileIndex for a
 * local and a remote list and derives delete, modify and backup lists from them. deleteFile and
 * backupFile turn those lists into EecManager delete and copy requests. Deletes and index copies
 * pass this object as callback, and their IDs wait in RequestTable until completed removes them.
 */
package belvinor.apportion.database;

import java.util.Hashtable;
import java.util.Vector;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.control.EecManager;
import belvinor.apportion.system.FileTb;
import belvinor.eec.EecFileAccess;

/**
 * 月報(AppMo)、日報(AppD)、30分報(App30Mi)とそのメータ・コアデータのバックアップを行う
 */
public class BackupProcess implements EecFileAccess.Completed
{
    /** 30分報のバックアップ識別値 */
    public static final int         BACKUP_30MI = 0;
    /** 日報のバックアップ識別値 */
    public static final int         BACKUP_D = 1;
    /** 月報のバックアップ識別値 */
    public static final int         BACKUP_MO = 2;

    /** リクエスト先(MpAE200) */
    private static final int        TARGET_AE_200 = 0;
    /** リクエスト先(MpAE50) */
    private static final int        TARGET_AE_50 = 1;

    /** 世代管理数(要求系) */
    private static final int        FILE_LIMIT_30MI = 192;
    /**
     * Daily and monthly counterparts of the 30-minute limit. backup picks one of the three by the
     * set identifier and passes it to getDeleteFileList for the app, meter and core folders alike.
     */
    private static final int        FILE_LIMIT_D    = 62;
    private static final int        FILE_LIMIT_MO   = 25;

    /** 削除要求出力時の識別子 */
    private static final String     DELETE_HEAD = "delete:";
    /** バックアップ要求出力時の識別子 */
    private static final String     BACKUP_HEAD = "backup:";

    /** 要求中の場合にバックアップをスキップする上限回数 */
    private static final int        SKIP_LIMIT = 1;

    /**
     *  要求テーブル<br>
     *  (要求に応じて得られたRequestIdとコントローラーのファイルパスを保管)
     */
    private Hashtable<Object,Object>  RequestTable = new Hashtable<Object,Object>();
    /** ファイル要求中である際のSkipCount */
    private int                SkipCount = 0;

    /** MPControllerにファイル要求をだすために必要なインスタンス */
    private XmlDeliverer       Manager = null;

    /** コンストラクタ(メンバの初期化) */
    private BackupProcess()
    {
    }

    /**
     *  コンストラクタ<br>
     *  @param  deliverer   XmlDeliverクラスのインスタンス
     */
    public BackupProcess(XmlDeliverer deliverer)
    {
        this();
        // Manager must be non-null before backup runs, because backup reads the enabled-slave list
        // and the meter connection through it.
        Manager = deliverer;
    }

    /**
     *  月報、日報、30分報をバックアップする<br>
     *    前回の要求が残っている場合、上限待ち回数(SKIP_LIMIT)まで待つ
     */
    public void backupAll()
    {

        // Requests still in the table are deletes or index copies that have not completed. With
        // SKIP_LIMIT at 1, the first such call only counts and returns. The next one drops the
        // pending IDs and backs up anyway. SkipCount is reset whenever a backup goes ahead.
        if (!RequestTable.isEmpty())
        {
            if (SkipCount < SKIP_LIMIT)
            {
                SkipCount ++;
                return;
            }
            else
            {
                synchronized (RequestTable)
                {
                    // Clearing only forgets the pending IDs. Their callbacks may still arrive
                    // later, and their remove calls then find nothing.
                    RequestTable.clear();
                }
            }
        }

        SkipCount = 0;

        // Runs in fixed order: 30-minute, daily, monthly. No call waits for callbacks, so
        // RequestTable can hold IDs from all three sets when the next backupAll arrives.
        backup(BACKUP_30MI);
        backup(BACKUP_D);
        backup(BACKUP_MO);
    }

    /**
     *  バックアップ  <br>
     *  バックアップリストと世代管理リストの取得<br>
     *  リモートにある世代管理リストをバックアップ<br>
     *  世代管理リストをコントローラーに設定
     *  @param  folder  処理対象のフォルダー(BACKUP_30MI,BACKUP_D,BACKUP_MO)
     */
    public void backup(int folder)
    {
        int         enableSlave[];
        // The empty defaults stay for folders a set does not use. Monthly has no core folder, and
        // only 30-minute sets a temp folder. The reads of these are guarded by BACKUP_MO != folder
        // and BACKUP_30MI == folder.
        String      appFolder = "";
        String      meterFolder = "";
        String      coreFolder = "";
        String      tempFolder = "";
        int         fileIndexLimit;

        // 識別値に対するプロパティを選択
        switch (folder)
        {
        case BACKUP_30MI:
            appFolder       = "App30Mi";
            meterFolder     = "AppM30Mi";
            coreFolder      = "AccM30Mi";
            tempFolder      = "AppB30Mi";
            fileIndexLimit  = FILE_LIMIT_30MI;
            break;
        case BACKUP_D:
            appFolder       = "AppD";
            meterFolder     = "AppMD";
            coreFolder      = "AccMD";
            fileIndexLimit  = FILE_LIMIT_D;
            break;
        case BACKUP_MO:
            appFolder       = "AppMo";
            meterFolder     = "AppMMo";
            fileIndexLimit  = FILE_LIMIT_MO;
            break;
        // An unknown identifier returns before any list is fetched, so no request is issued.
        default:
            return;
        }

        /* 通信可能な接続AE50を抽出 */
        FileIndex   fileIndex = FileIndex.getInstance();
        Vector      local = null;
        Vector      remote = null;
        Vector      delete = null;
        Vector      backup = null;
        Vector      modify = null;
        // Each value becomes aeSub in deleteFile and backupFile, where it selects the destination
        // unit. An empty array means this set issues no requests at all.
        enableSlave = Manager.InsApportionManager.getEnableAeSubNo(false, true);
        for (int slaveSub = 0 ; slaveSub < enableSlave.length ; slaveSub ++)
        {
            /* AppX */
            // ローカルのファイルリストを取得
            // コントローラー(MpAE50)上のファイルリスト(世代管理リスト)を取得
            local = fileIndex.getLocalFileList(enableSlave[slaveSub], TARGET_AE_50, appFolder);
            remote = fileIndex.getRemoteFileList(enableSlave[slaveSub], TARGET_AE_50, appFolder);
            // 削除リストを取得、削除を実行
            delete = fileIndex.getDeleteFileList(local, remote, fileIndexLimit);
            // Deletes for a folder go out before any copy to it. The same delete list is then
            // passed to both getModifyFileList and getBackupFileList.
            deleteFile(enableSlave[slaveSub], TARGET_AE_50, delete);
            // 世代管理リストとバックアップリストから,バックアップ用のリスト(再バックアップリストとバックアップリスト)を取得
            modify = fileIndex.getModifyFileList(local, remote, delete);
            // 再バックアップリストのファイルをバックアップ
            backupFile(enableSlave[slaveSub], TARGET_AE_50, modify, false);
            // Modify copies go out with indexUpdate false, so nothing tracks them. Backup copies
            // go out with true, so each is registered in RequestTable and can make the next
            // backupAll skip.
            backup = fileIndex.getBackupFileList(local, remote, delete);
            // リモートの世代管理リストを設定
            backupFile(enableSlave[slaveSub], TARGET_AE_50, backup, true);
            // Only a non-empty modify list is reported to the controller for this folder.
            if (modify.size() > 0)
            {
                // 要求通信は失敗しても正常処理
                Manager.InsApportionFile.setRequestApportionFileList(enableSlave[slaveSub], TARGET_AE_50, appFolder, modify);
            }

            // Meter and core folders are handled only when the meter connection equals
            // TARGET_AE_50. The meter folder is then synced against AE50 and AE200, and the core
            // folder against AE200 only.
            if (TARGET_AE_50 == Manager.InsApportion.getMeterConnection())
            {
                /* ＡＥ５０： AppMMo,D,30Mi */
                // ローカルのファイルリストを取得
                // コントローラー(MpAE50)上のファイルリスト(世代管理リスト)を取得
                local = fileIndex.getLocalFileList(enableSlave[slaveSub], TARGET_AE_50, meterFolder);
                remote = fileIndex.getRemoteFileList(enableSlave[slaveSub], TARGET_AE_50, meterFolder);
                // 削除リストを取得、削除を実行
                delete = fileIndex.getDeleteFileList(local, remote, fileIndexLimit);
                deleteFile(enableSlave[slaveSub], TARGET_AE_50, delete);
                // 世代管理リストとバックアップリストから,バックアップ用のリスト(再バックアップリストとバックアップリスト)を取得
                modify = fileIndex.getModifyFileList(local, remote, delete);
                // 再バックアップリストのファイルをバックアップ
                backupFile(enableSlave[slaveSub], TARGET_AE_50, modify, false);
                backup = fileIndex.getBackupFileList(local, remote, delete);
                // リモートの世代管理リストを設定
                backupFile(enableSlave[slaveSub], TARGET_AE_50, backup, true);
                if (modify.size() > 0)
                {
                    // 要求通信は失敗しても正常処理
                    Manager.InsApportionFile.setRequestApportionFileList(enableSlave[slaveSub], TARGET_AE_50, meterFolder, modify);
                }

                /* ＡＥ２００： AppMMo,D,30Mi */
                // ローカルのファイルリストを取得
                // コントローラー(MpAE200)上のファイルリスト(世代管理リスト)を取得
                local = fileIndex.getLocalFileList(enableSlave[slaveSub], TARGET_AE_200, meterFolder);
                // The AE200 pass builds its own local and remote lists for the same meter folder,
                // so its delete, modify and backup lists are independent of the AE50 pass above.
                remote = fileIndex.getRemoteFileList(enableSlave[slaveSub], TARGET_AE_200, meterFolder);
                // 削除リストを取得、削除を実行
                delete = fileIndex.getDeleteFileList(local, remote, fileIndexLimit);
                deleteFile(enableSlave[slaveSub], TARGET_AE_200, delete);
                // 世代管理リストとバックアップリストから,バックアップ用のリスト(再バックアップリストとバックアップリスト)を取得
                modify = fileIndex.getModifyFileList(local, remote, delete);
                // 再バックアップリストのファイルをバックアップ
                backupFile(enableSlave[slaveSub], TARGET_AE_200, modify, false);
                backup = fileIndex.getBackupFileList(local, remote, delete);
                // リモートの世代管理リストを設定
                backupFile(enableSlave[slaveSub], TARGET_AE_200, backup, true);
                if (modify.size() > 0)
                {
                    // 要求通信は失敗しても正常処理
                    Manager.InsApportionFile.setRequestApportionFileList(enableSlave[slaveSub], TARGET_AE_200, meterFolder, modify);
                }

                if (BACKUP_MO != folder)
                {
                    // ローカルのファイルリストを取得
                    // コントローラー(MpAE200)上のファイルリスト(世代管理リスト)を取得
                    local = fileIndex.getLocalFileList(enableSlave[slaveSub], TARGET_AE_200, coreFolder);
                    remote = fileIndex.getRemoteFileList(enableSlave[slaveSub], TARGET_AE_200, coreFolder);
                    // 削除リストを取得、削除を実行
                    delete = fileIndex.getDeleteFileList(local, remote, fileIndexLimit);
                    deleteFile(enableSlave[slaveSub], TARGET_AE_200, delete);
                    // 世代管理リストとバックアップリストから,バックアップ用のリスト(再バックアップリストとバックアップリスト)を取得
                    modify = fileIndex.getModifyFileList(local, remote, delete);
                    // 再バックアップリストのファイルをバックアップ
                    backupFile(enableSlave[slaveSub], TARGET_AE_200, modify, false);
                    backup = fileIndex.getBackupFileList(local, remote, delete);
                    // リモートの世代管理リストを設定
                    backupFile(enableSlave[slaveSub], TARGET_AE_200, backup, true);
                    if (modify.size() > 0)
                    {
                        // 要求通信は失敗しても正常処理
                        Manager.InsApportionFile.setRequestApportionFileList(enableSlave[slaveSub], TARGET_AE_200, coreFolder, modify);
                    }
                }
            }

            /* AppB30Mi */
            // 30分報の場合のみAppB30Miのバックアップを行う
            if (BACKUP_30MI == folder)
            {
                // 保存期間以外のデータ削除を実施
                fileIndex.removeRecord(enableSlave[slaveSub], tempFolder, "AppB30Mi", null);
                // ローカルのファイルリストを取得
                // コントローラー(MpAE50)上のファイルリスト(世代管理リスト)を取得
                local = fileIndex.getLocalFileList(enableSlave[slaveSub], TARGET_AE_50, tempFolder);
                remote = fileIndex.getRemoteFileList(enableSlave[slaveSub], TARGET_AE_50, tempFolder);
                // 削除リストを取得、削除を実行
                delete = fileIndex.getDeleteFileList(local, remote, 1);
                // The delete list for the temp folder uses a limit of 1 instead of FILE_LIMIT_30MI
                // (192). It is computed after removeRecord has pruned the index for this slave.
                deleteFile(enableSlave[slaveSub], TARGET_AE_50, delete);
                // 世代管理リストとバックアップリストから,バックアップ用のリスト(再バックアップリストとバックアップリスト)を取得
                modify = fileIndex.getModifyFileList(local, remote, delete);
                // 再バックアップリストのファイルをバックアップ
                backupFile(enableSlave[slaveSub], TARGET_AE_50, modify, false);
                backup = fileIndex.getBackupFileList(local, remote, delete);
                // リモートの世代管理リストを設定
                backupFile(enableSlave[slaveSub], TARGET_AE_50, backup, true);
                if (modify.size() > 0)
                {
                    // 要求通信は失敗しても正常処理
                    Manager.InsApportionFile.setRequestApportionFileList(enableSlave[slaveSub], TARGET_AE_50, tempFolder, modify);
                }
            }
        }
    }

    /**
     * バックアップ要求<br>
     * バックアップ要求を行う(EecManager.copyメソッドの呼び出し)<br>
     *   世代管理リストを設定する場合、要求テーブルに要求情報を登録する(コールバック処理)
     * @param   aeSub   接続対応シリアルαE200の添字
     * @param   target  要求先(TARGET_AE_200,TARGET_AE_50)
     * @param   fileIndex   対象ファイルのリスト
     * @param   indexUpdate ファイルリストに対するインデックスの処理要求内容
     */
    private void backupFile(int aeSub, int target, Vector fileIndex, boolean indexUpdate)
    {
        String      sourcePath;
        String      destPath;

        /*
         * リソース準備
         */
        sourcePath      = EecManager.getFilePath(
                                0,
                                FileTb.FOLDER_APP_LOG_AE[target == TARGET_AE_200 ? 0 : aeSub]);
        // The source is always built with unit 0, from table entry 0 for AE200 or entry aeSub for
        // AE50. The destination uses entry target under unit aeSub. Example: target TARGET_AE_50
        // (1) and aeSub 3 give source getFilePath(0, entry 3) and destination getFilePath(3, entry
        // 1).
        destPath    = EecManager.getFilePath(
                                aeSub,
                                FileTb.FOLDER_APP_LOG_AE[target]);

        /*
         * ファイルのバックアップ
         */
        if (indexUpdate)
        {
            // 世代管理リストを設定する場合のリクエスト
            for (int index = 0 ; index < fileIndex.size() ; index++)
            {
                String fileName;
                int requestId = 0;

                // Each element must be a FileRecordInterface. Otherwise the cast throws
                // ClassCastException, and the rest of the list is never requested.
                fileName = ((FileRecordInterface)fileIndex.elementAt(index)).getFileName();

                // Only these copies get this object as callback. Their IDs stay in RequestTable
                // until completed() or backupAll removes them. The table is held from the request
                // on, so that a callback from the library's thread finds the ID already there.
                synchronized (RequestTable)
                {
                    // The key is the returned request ID. A repeated ID replaces the earlier
                    // entry, so one completion removes both.
                    requestId = EecManager.copy(sourcePath + fileName,
                            destPath + fileName, this);

                    // 要求完了時のコールバックで要求テーブルから削除する
                    // 配列に要求を保守
                    RequestTable.put(new Integer(requestId), BACKUP_HEAD + destPath + fileName);
                }
            }
        }
        else
        {
            // These copies pass null as callback. They never enter RequestTable, so backupAll
            // never waits on them.
            for (int index = 0 ; index < fileIndex.size() ; index++)
            {
                String fileName;

                fileName = ((FileRecordInterface)fileIndex.elementAt(index)).getFileName();

                //　ファイルのバックアップ
                EecManager.copy(sourcePath + fileName,
                                destPath + fileName,
                                null);
            }
        }
    }


    /**
     * バックアップファイルの削除<br>
     *   バックアップファイルの削除要求を行う<br>
     *   削除要求に対して要求テーブルに要求情報を登録する(コールバック)
     *   @param  aeSub   接続対応シリアルαE200の添字
     *   @param  target  要求先(TARGET_AE_200,TARGET_AE_50)
     *   @param  fileIndex   対象ファイルのリスト
     */
    private void deleteFile(int aeSub, int target, Vector fileIndex)
    {
        String      targetPath;

        /*
         * リソース準備
         */
        targetPath = EecManager.getFilePath(
                                aeSub,
                                FileTb.FOLDER_APP_LOG_AE[target]);

        /*
         * ファイルの削除要求
         */
        for (int index = 0 ; index < fileIndex.size() ; index++)
        {
            // An empty list issues no delete. Each name is appended directly to targetPath, so the
            // path returned by getFilePath must already end in a separator.
            String fileName = "";   //$NON-NLS-1$
            int requestId = 0;

            // ファイル名を取得
            fileName = ((FileRecordInterface)fileIndex.elementAt(index)).getFileName();

            // The delete is issued and registered under the same lock as the index copies. The
            // value carries DELETE_HEAD, so it is kept apart from BACKUP_HEAD entries.
            synchronized (RequestTable)
            {
                // ファイル削除を行う
                requestId = EecManager.delete(
                            targetPath + fileName, this);

                // 配列に要求を登録
                RequestTable.put(new Integer(requestId), DELETE_HEAD + targetPath + fileName);
            }
        }
    }

    /**
     *   同期要求完了イベント発生時の通知先<br>
     *    対応する要求を要求テーブルから削除する
     *   @param  requestId   同期要求ID
     *   @param  result  要求結果
     */
    public void completed(int requestId, int result)
    {
        // The result code is not examined, so a failed request is removed just like a successful
        // one. Removing an ID that is absent, for example one already dropped by backupAll, does
        // nothing.
        synchronized (RequestTable)
        {
            // Idを削除
            RequestTable.remove(new Integer(requestId));
        }
    }
}
