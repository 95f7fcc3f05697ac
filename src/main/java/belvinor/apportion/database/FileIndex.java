/*
 * Keeps an in-memory index of apportion data files, one descending-sorted Vector per unit number
 * 0..4 and file type. The index is refreshed from the file manager's directory listing before each
 * lookup. File names have the form type/A|B/type_NNNNNN, and the six-digit suffix is the sort and
 * merge key throughout. The index serves name lookups, next-name generation and a set of merge
 * routines. These merges compare the local index with a remote file list to derive delete, modify
 * and backup lists. A single shared instance is created by createInstance; resume rebuilds every
 * list from disk.
 */
package belvinor.apportion.database;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.data.AbstractData;
import belvinor.apportion.database.data.Acc30MiData;
import belvinor.apportion.database.data.AccDData;
import belvinor.apportion.database.data.AccM30MiData;
import belvinor.apportion.database.data.AccMDData;
import belvinor.apportion.database.data.App30MiData;
import belvinor.apportion.database.data.AppB30MiData;
import belvinor.apportion.database.data.AppDData;
import belvinor.apportion.database.data.AppM30MiData;
import belvinor.apportion.database.data.AppMDData;
import belvinor.apportion.database.data.AppMMoData;
import belvinor.apportion.database.data.AppMoData;
import belvinor.apportion.system.FileDirAccess;
import belvinor.apportion.system.FileTb;

/** Applicationディレクトリ直下のファイルのインデックス */
public final class FileIndex extends OpenDuet implements FilenameFilter
{
    /** ローカル */
    public static final int TARGET_AE200 = 0;
    /** リモート */
    public static final int TARGET_AE50 = 1;

    /** ファイル名の日時文字列の長さ（byte） */
    public static final int DATE_TIME_LENGTH = 12;

    /** ファイル名の数値文字列の長さ（byte） */
    public static final int NUMBER_LENGTH = 6;

    /** ファイル名の区切り文字 */
    public static final String SEPARATOR = "_";

    /** 数値文字列の最大値 */
    private static final int NUMBER_MAX = 999999;

    /** 数値文字列の最小値 */
    private static final int NUMBER_MIN = 1;

    /** ＡＥ番号の最大値 */
    private static final int AE_SUB_NO_MAX = 4;

    /** ＡＥ番号の最小値 */
    private static final int AE_SUB_NO_MIN = 1;
    
    /** ＡＥ番号のオフセット値 */
    private static final int AE_SUB_NO_ZERO = 0;

    /** ファイルフィルタのリスト */
    private static final FileIndexFilter[] FILTER_LIST = initFilters();

    /** FileIndexオブジェクト */
    private static FileIndex InsFileIndex;

    /** ファイル一覧のベクター（[ＡＥ番号][ファイル種別]） */
    private Vector[][] FileList = new Vector[AE_SUB_NO_MAX + AE_SUB_NO_ZERO + 1][FileTypeTable.SIZE];
    
    /** コンストラクタ */
    private FileIndex(){
        // FileList has 5 rows, since AE_SUB_NO_MAX + AE_SUB_NO_ZERO + 1 = 5 (unit 0 plus 1..4),
        // and one column per FileTypeTable index. Each Vector is also used as the lock for its own
        // updates.
        for (int i = 0; i < FileList.length; i++)
            for (int j = 0; j < FileList[i].length; j++)
                FileList[i][j] = new Vector();
    }

    /** コンストラクタ */
    private FileIndex(XmlDeliverer manager){
        this();
        // Manager is inherited from OpenDuet and gives access to the file manager and apportion
        // managers used below.
        Manager = manager;
    }
    
    /** インスタンス生成 */
    public static FileIndex createInstance(XmlDeliverer manager)
    {
        // Only the first call creates the instance; later calls ignore their argument and return
        // the same object.
        if(InsFileIndex == null){
            InsFileIndex = new FileIndex(manager);
        }
        return InsFileIndex;
    }

    /** インスタンス取得 */
    public static FileIndex getInstance()
    {
        // Returns null until createInstance has been called once.
        return InsFileIndex;
    }

    // Getメソッドインターフェース ************************************************************************************

    /** ファイル一覧の取得
     * 作成日～更新日の降順にソートされたRecordインスタンスのリストを取得する
     * @param aeSubNo ＡＥ番号（０～４：０は505000）
     * @param target 取得先（TARGET_AE200=自分のファイル一覧／TARGET_AE50=相手のファイル一覧）
     * @param type ファイル種別
     * @return Recordインスタンスのリスト or Record[]でも可とする */
    public Vector getLocalFileList(int aeSubNo, int target, String type){
        // TARGET_AE50 uses the caller's unit number, TARGET_AE200 always reads row 0, and any
        // other target gives null.
        if(target == TARGET_AE50){
            return getFileList(aeSubNo, type);
        }else if(target == TARGET_AE200){
            return getFileList(AE_SUB_NO_ZERO, type); // 自分のファイル一覧は505000のみ
        }else{
            return null;
        }
    }
    
    /** ファイル一覧の取得
     * 作成日～更新日の降順にソートされたRecordインスタンスのリストを取得する
     * @param aeSubNo ＡＥ番号（０～４：０は505000）
     * @param target 取得先（TARGET_AE200=自分のファイル一覧／TARGET_AE50=相手のファイル一覧）
     * @param type ファイル種別
     * @return Recordインスタンスのリスト（サイズはnullの場合、０の場合あり）or Record[]でも可とする */
    public Vector getRemoteFileList(int aeSubNo, int target, String type){
        // The remote list comes from the apportion file manager, not from this index, and may be
        // null or empty.
        return Manager.InsApportionFile.getRequestApportionFileList(aeSubNo, target, type);
    }

    /** 削除ファイルリストの取得
     * 指定したＡＥ番号とファイル種別のローカルファイル一覧とリモートファイル一覧を比較して
     * 相違点のうち先頭側から指定したファイル数を除いた削除ファイルリストを取得する
     * @param aeSubNo ＡＥ番号（０～４：０は505000）
     * @param target 取得先（TARGET_AE200=ローカルデータ／TARGET_AE50=リモートデータ）
     * @param type ファイル種別
     * @param skipCount ファイル数
     * @return Recordインスタンスのリスト or Record[]でも可とする */
    public Vector getDeleteFileList(int aeSubNo, int target, String type, int skipCount){
        Vector localFileList = getLocalFileList(aeSubNo, target, type);
        Vector remoteFileList = getRemoteFileList(aeSubNo, target, type);
        // Both lists are fetched fresh here, and then the merge overload below does the work.
        return getDeleteFileList(localFileList, remoteFileList, skipCount);
    }
    
    /** 削除ファイルリストの取得
     * 引数のローカル／リモートファイル一覧を比較して
     * 相違点のうち先頭側から指定したファイル数を除いた削除ファイルリストを取得する
     * どちらかの一覧がnullの場合は空のリストを返却
     * @param localFileList ローカルファイル一覧
     * @param remoteFileList リモートファイル一覧
     * @param skipCount ファイル数
     * @return Recordインスタンスのリスト or Record[]でも可とする */
    public Vector getDeleteFileList(Vector localFileList, Vector remoteFileList, int skipCount){
        // どちらかのファイル一覧がnullの場合は空の削除ファイルリストを返す
        if(localFileList == null || remoteFileList == null) return new Vector(0);
        // Both inputs are expected in descending number order; the merge walks them like a
        // sorted-list union.
        Vector allFileList = new Vector();
        // ０件も考慮して特殊ループ
        for(int indexLocal = 0, indexRemote = 0; !(indexLocal >= localFileList.size() && indexRemote >= remoteFileList.size());){
            // レコードの取得
            FileRecordInterface localRecord = null;
            FileRecordInterface remoteRecord = null;
            // The loop runs until both lists are exhausted, so at least one record here is
            // non-null and the final branch always has both.
            if(indexLocal < localFileList.size()) localRecord = (FileRecordInterface)localFileList.elementAt(indexLocal);
            if(indexRemote < remoteFileList.size()) remoteRecord = (FileRecordInterface)remoteFileList.elementAt(indexRemote);
            // レコードの比較
            if(localRecord != null && remoteRecord == null){
                // ローカルのみのレコード    
                allFileList.addElement(localRecord);
                indexLocal ++;
            }else if(localRecord == null && remoteRecord != null){
                // リモートのみのレコード   
                allFileList.addElement(remoteRecord);
                indexRemote ++;
            }else{
                // ローカルとリモート共通のレコード
                int compareNo = getNumber(localRecord.getFileName()).compareTo(getNumber(remoteRecord.getFileName()));
                // A file present on both sides is added once, taking the local record.
                if(compareNo == 0){
                    // 同一
                    allFileList.addElement(localRecord);
                    indexLocal ++;indexRemote ++;
                }else if(compareNo > 0){
                    // ローカル先
                    allFileList.addElement(localRecord);
                    // The larger number is taken first, which keeps the union in descending order.
                    indexLocal ++;
                }else {
                    // リモート先
                    allFileList.addElement(remoteRecord);
                    indexRemote ++;
                }
            }
        }
        // 指定数を除いた削除ファイルリスト作成
        Vector deleteFileList = new Vector();
        // The newest skipCount entries are kept and all older ones are listed for deletion. For
        // example, local 5,4,2 and remote 5,3 merge to 5,4,3,2; with skipCount 2, records 3 and 2
        // are returned. If skipCount is at least the union size, the result is empty.
        if(skipCount < allFileList.size()){
            sortListDescending(allFileList); // 降順ソート
            for (int iDel = skipCount; iDel < allFileList.size(); iDel++){
                deleteFileList.addElement(allFileList.elementAt(iDel));
            }
        }
        return deleteFileList;
    }

    /** 変更ファイルリストの取得
     * 引数のローカル／リモートファイル一覧を比較して
     * 同一番号でハッシュが異なり、かつ
     * 消去対象ファイルとなっていないファイルの変更ファイルリストを取得する
     * @param localFileList ローカルファイル一覧
     * @param remoteFileList リモートファイル一覧
     * @param deleteFileList 消去対象ファイルリスト
     * @return Recordインスタンスのリスト or Record[]でも可とする */
    public Vector getModifyFileList(Vector localFileList, Vector remoteFileList, Vector deleteFileList){
        // 変数のnullチェック
        if(localFileList == null || remoteFileList == null || deleteFileList == null) return new Vector(0);
        // The loop stops as soon as either list runs out, so an empty side yields an empty result.
        Vector modifyFileList = new Vector();
        // リモートファイル一覧かローカルファイル一覧が０件の時は空のリストのまま返して抜ける
        for(int indexLocal = 0, indexRemote = 0; !(indexLocal >= localFileList.size() || indexRemote >= remoteFileList.size());){
            FileRecordInterface localRecord = (FileRecordInterface)localFileList.elementAt(indexLocal);
            FileRecordInterface remoteRecord = (FileRecordInterface)remoteFileList.elementAt(indexRemote);
            // ローカルとリモート共通のレコード
            int compareNo = getNumber(localRecord.getFileName()).compareTo(getNumber(remoteRecord.getFileName()));
            // Only numbers present on both sides are compared; when their hashes differ, the local
            // record is kept as modified.
            if(compareNo == 0){
                // 同一
                if (!localRecord.getHash().equals(remoteRecord.getHash())){
                    modifyFileList.addElement(localRecord);
                }
                indexLocal ++;indexRemote ++;
            }else if(compareNo > 0){
                // ローカル先（変更ファイルじゃないのでファイルリストには追加されない）
                indexLocal ++;
            }else {
                // リモート先（ファイルリストには追加されない）
                indexRemote ++;
            }
        }
        
        // 対象ファイルリストに消去対象ファイルが存在したら対象ファイルリストから削除
        removeDupFileRecord(modifyFileList, deleteFileList);
        // Any modified entry that is also scheduled for deletion has already been removed by
        // removeDupFileRecord.
        return modifyFileList;
    }
    
    /** バックアップファイルリストの取得
     * 引数のローカル／リモートファイル一覧を比較して
     * 相違点のうちリモートに存在しないファイルでかつ
     * 消去対象ファイルとなっていないファイルのみのバックアップファイルリストを取得する
     * @param localFileList ローカルファイル一覧
     * @param remoteFileList リモートファイル一覧
     * @param deleteFileList 消去対象ファイルリスト
     * @return Recordインスタンスのリスト or Record[]でも可とする */
    public Vector getBackupFileList(Vector localFileList, Vector remoteFileList, Vector deleteFileList){
        // 変数のnullチェック
        if(localFileList == null || remoteFileList == null || deleteFileList == null) return new Vector(0);
        // The loop runs over the local list only; remote-only numbers just advance the remote
        // index.
        Vector backupFileList = new Vector();
        // リモートファイル一覧の残りが無い場合はローカルのレコードをすべて追加する
        for(int indexLocal = 0, indexRemote = 0; indexLocal < localFileList.size();){
            FileRecordInterface localRecord = (FileRecordInterface)localFileList.elementAt(indexLocal);
            FileRecordInterface remoteRecord = null;
            if(indexRemote < remoteFileList.size()) remoteRecord = (FileRecordInterface)remoteFileList.elementAt(indexRemote);
            // Once the remote list is used up, every remaining local record counts as a backup
            // file.
            if(remoteRecord == null){
                // ローカルのみのレコード（バックアップファイル）
                backupFileList.addElement(localRecord);
                indexLocal ++;
            }
            else {
                // ローカルとリモート共通のレコード
                int compareNo = getNumber(localRecord.getFileName()).compareTo(getNumber(remoteRecord.getFileName()));
                // A number present on both sides needs no backup, so both indexes advance.
                if(compareNo == 0){
                    // 同一
                    indexLocal ++;indexRemote ++;
                }else if(compareNo > 0){
                    // ローカル先（バックアップファイル）
                    backupFileList.addElement(localRecord);
                    indexLocal ++;
                }else {
                    // リモート先（バックアップファイルじゃないのでファイルリストには追加されない）
                    indexRemote ++;
                }
            }
        }
        // 対象ファイルリストに消去対象ファイルが存在したら対象ファイルリストから削除
        removeDupFileRecord(backupFileList, deleteFileList);
        // For example, local 6,5,3 and remote 5 give 6 and 3, minus any of these that appear in
        // the delete list.
        return backupFileList;
    }
    
    // Getメソッドインターフェース ************************************************************************************
    
    /** ファイル一覧の取得
     * 引数のファイル種別の作成日～更新日の降順にソートされたRecordインスタンスのリストを取得する
     * @param aeSubNo ＡＥ番号（０～４）０は505000
     * @param type ファイル種別
     * @return Recordインスタンスのリスト */
    public Vector getFileList(int aeSubNo, String type){
        // Unknown unit numbers or types give null rather than an empty list.
        if(!isAeNo(aeSubNo)) return null;
        int typeNo = FileTypeTable.getIndex(type);
        if(typeNo == -1) return null;
        update(aeSubNo, typeNo);    // ファイルリストの更新
        // The index is refreshed first. A shallow clone of the Vector is returned, so callers can
        // reorder or trim it without touching the index, though the records are shared.
        return (Vector)FileList[aeSubNo][typeNo].clone();
    }

    /** ファイル名の取得
     * 引数のファイル種別の作成日時と更新日時の範囲内のファイルを取得する
     * @param aeSubNo ＡＥ番号（０～４：０は505000）
     * @param type ファイル種別
     * @return ファイル名 */
    public String[] getFileNames(int aeSubNo, String type, Calendar startCalendar, Calendar endCalendar){
        String stimeStamp = StringUtil.toDateTimeString(startCalendar);
        String etimeStamp = StringUtil.toDateTimeString(endCalendar);
        // The time stamps are converted before validation; invalid unit numbers or types give an
        // empty array.
        if(!isAeNo(aeSubNo)) return new String[0];
        int typeNo = FileTypeTable.getIndex(type);
        if(typeNo == -1) return new String[0];
        update(aeSubNo, typeNo);    // ファイルリストの更新
        Vector fileList = new Vector(); // リストを作成
        Enumeration e
            = FileList[aeSubNo][typeNo].elements();
        while(e.hasMoreElements()){
            FileIndexRecord record = (FileIndexRecord)e.nextElement();
            // Time stamps are compared as 12-character strings, so lexical order follows date
            // order.
            int ss = record.getTimestamp().compareTo(stimeStamp);   // マイナス値だと範囲より前
            int ee = record.getTimestamp().compareTo(etimeStamp);   // プラス値だと範囲より後ろ
            // Both ends of the range are inclusive, and names are returned in the index's
            // descending number order.
            if( ss >= 0&&ee <= 0)fileList.addElement(record.getFileName()); // 含まれるので追加
        }
        return (String[])fileList.toArray(new String[0]);
    }
    
    /** ファイル名の取得
     * 引数のファイル種別のタイムスタンプに一致するファイル名を取得する
     * @param aeSubNo ＡＥ番号（０～４：０は505000）
     * @param type ファイル種別
     * @param cal タイムスタンプ
     * @return ファイル名 */
    public String getFileName(int aeSubNo, String type, Calendar cal){
        String timeStamp = StringUtil.toDateTimeString(cal);
        // The Calendar is turned into the 12-character time stamp string and matched exactly by
        // the string overload.
        return getFileName(aeSubNo, type, timeStamp);   
    }

    /** ファイル名の取得
     * 引数のファイル種別のタイムスタンプに一致するファイル名を取得する
     * @param aeSubNo ＡＥ番号（０～４：０は505000）
     * @param type ファイル種別
     * @param timeStamp タイムスタンプ
     * @return ファイル名 */
    public String getFileName(int aeSubNo, String type, String timeStamp){
        if(!isAeNo(aeSubNo)) return null;
        try{
            // The time stamp must parse as a long and, as checked below, be exactly 12 characters
            // long.
            Long.parseLong(timeStamp);  // 12文字の数字かをチェック
        }catch(NumberFormatException e){
            return null;
        }
        if(timeStamp.length() != 12) return null; // 12文字の数字かをチェック
        int typeNo = FileTypeTable.getIndex(type);
        if(typeNo == -1) return null;
        update(aeSubNo, typeNo);    // ファイルリストの更新
        Enumeration e
            = FileList[aeSubNo][typeNo].elements();
        while(e.hasMoreElements()){
            FileIndexRecord record = (FileIndexRecord)e.nextElement();
            // The first record in descending number order with an equal time stamp wins.
            if(timeStamp.equals(record.getTimestamp())) return record.getFileName();
        }
        return null;    // 無い場合
    }

    /** 次のファイル名の取得
     * 引数のファイル種別の最新のファイル名の番号を進めたファイル名を取得する
     * @param aeSubNo ＡＥ番号
     * @param type ファイル種別
     * @return ファイル名(種別/A|B/種別_999999)（但し、ＡＥ番号は含まない） */
    public String getNextFileName(int aeSubNo, String type){
        String fileName = getRecentFileName(aeSubNo, type);   // 現在の最新のファイル名取得
        // When no file of this type exists yet, numbering starts at 000001 in folder A.
        if(fileName == null) return createNewFileName(type);   // 存在しなければ新規ファイル名
        // For example, newest "AppD/A/AppD_000041" yields "AppD/X/AppD_000042", where X is A or B
        // as chosen by ApportionUtil.GetSubFolderNo(42).
        return createNextFileName(fileName);   // 現在の最新のファイル名をベースに次のファイル名をつくる
    }
    
    /** ファイルインデックスレコードの取得
     * 引数のファイル種別のタイムスタンプに一致するレコードを取得する
     * @param aeSubNo ＡＥ番号（０～４：０は505000）
     * @param type ファイル種別
     * @param timeStamp タイムスタンプ
     * @return FileIndexデータ */
    public FileIndexRecord getRecord(int aeSubNo, String type, String timeStamp){
        if(!isAeNo(aeSubNo)) return null;
        try{
            Long.parseLong(timeStamp);  // 12文字の数字かをチェック
        }catch(NumberFormatException e){
            return null;
        }
        if(timeStamp.length() != 12) return null; // 12文字の数字かをチェック
        int typeNo = FileTypeTable.getIndex(type);
        if(typeNo == -1) return null;
        update(aeSubNo, typeNo);    // ファイルリストの更新
        Enumeration e
            = FileList[aeSubNo][typeNo].elements();
        while(e.hasMoreElements()){
            FileIndexRecord record = (FileIndexRecord)e.nextElement();
            // A clone is returned, so the caller cannot alter the indexed record.
            if(timeStamp.equals(record.getTimestamp())) return (FileIndexRecord)record.clone();
        }
        return null;    // 無い場合
    }
    
    /** 引数のファイル種別の最新のファイル名を取得する
     * @param aeSubNo ＡＥ番号
     * @param type ファイル種別
     * @return ファイル名（無ければnullを返す） */
    public String getRecentFileName(int aeSubNo, String type){
        // The first element is the newest file, because each list is kept in descending number
        // order.
        int typeNo = FileTypeTable.getIndex(type);
        if(typeNo == -1) return null;
        update(aeSubNo, typeNo);    // ファイルリストの更新
        if(!FileList[aeSubNo][typeNo].isEmpty()){
            // ファイルがある場合（一番先頭が最新のファイル）
            return ((FileIndexRecord)FileList[aeSubNo][typeNo].firstElement()).getFileName();
        }else{
            return null;
        }
    }
    
    /**
     * リストア後処理 
     * @return 常にtrue
     */    
    public boolean resume(){
        // The OpenDuet init and endRestore hooks bracket a full rebuild of every unit's lists. The
        // method always reports true.
        init(true);
        // ファイルインデックスデータ再作成
        initializeAll();
        endRestore();
        return true;
    }
    
    /** 引数のＡＥ番号、ファイル種別のFileIndexデータを初期化する
     * @param aeSubNo ＡＥ番号
     * @param typeNo ファイル種別のindex */
    public void initialize(int aeSubNo, int typeNo){
        if(!isAeNo(aeSubNo)) return;
        // Types without a FileTypeTable entry are ignored. The list is locked while it is cleared
        // and rebuilt, so readers that synchronize on it do not see a half-filled list.
        if(FileTypeTable.getType(typeNo) != null){
            synchronized(FileList[aeSubNo][typeNo]){
                FileList[aeSubNo][typeNo].clear();    // クリア
                String removeDir = FileTb.FOLDER_APP_LOG_AE[aeSubNo];
                FileIndexFilter filter = FILTER_LIST[typeNo];
                FileDirAccess dir = new FileDirAccess(removeDir,filter,true);   // 下位ディレクトリも含む
                // The file manager fills the FileDirAccess with matching relative names,
                // subfolders included; a null result leaves the list empty.
                Manager.InsFileManager.getRequest(dir);
                String[] fileNames = dir.getFileNameA();
                if(fileNames == null){
                    return;
                }
                // ファイル数分のレコードを作成して相対パス名（標準セパレータ）をFileIndexRecordクラスに入れる
                for(int i = 0; i < fileNames.length; i++){
                    FileIndexRecord record = createRecord(aeSubNo, typeNo, removeDir, fileNames[i]);
                    // Files that cannot be opened, or that have a version other than 0, are left
                    // out of the index.
                    if(record != null) FileList[aeSubNo][typeNo].addElement(record);
                }
                // ベクターをソート
                sortListDescending(FileList[aeSubNo][typeNo]);
            }
        }
    }
    
    /**
     * ファイルを削除された時にFileIndexデータからファイルレコードを削除する
     * @param executeFilePath 絶対パス名
     */
    public void removeRecord(String executeFilePath){
        if(executeFilePath == null)return;
        int aeSubNo = -1;
        // Scans unit folders 0..4 and takes the first whose path is a prefix of the given path;
        // paths under none of them are ignored.
        for (int i = 0; i <= AE_SUB_NO_MAX + AE_SUB_NO_ZERO; i++) {
            String aeDirName = FileTb.FOLDER_APP_LOG_AE[i];
            if (!executeFilePath.startsWith(aeDirName)) continue;
            aeSubNo = i;
            break;
        }
        if(aeSubNo == -1) return;
        // The folder prefix is stripped, leaving type/A|B/type_NNNNNN, whose first segment gives
        // the type.
        String fileName = executeFilePath.substring(FileTb.FOLDER_APP_LOG_AE[aeSubNo].length());
        String type = getType(fileName);
        // A null hash is passed, so the hash check below does not exclude the matching record.
        removeRecord(aeSubNo, type, fileName, null);
    }
    
    /**
     * ファイルを削除された時にFileIndexデータからファイルレコードを削除する
     * @param aeSubNo ＡＥ番号
     * @param type ファイル種別
     * @param fileName ファイル名
     * @param hash このハッシュと一致するレコードは削除しない
     */
    public void removeRecord(int aeSubNo, String type, String fileName, String hash){
        if(!isAeNo(aeSubNo))return;
        if(fileName == null) return;
        int typeNo = FileTypeTable.getIndex(type);   // ファイル種別の検索
        if(typeNo == -1) return;
        synchronized(FileList[aeSubNo][typeNo]){
            for(int i = 0; i < FileList[aeSubNo][typeNo].size(); i++){
                FileIndexRecord fileRecord = (FileIndexRecord)FileList[aeSubNo][typeNo].elementAt(i);
                // Only an exact name match is considered, and a record whose stored hash equals
                // the given hash is kept.
                if(!fileRecord.getFileName().equals(fileName)) continue;
                if(fileRecord.getHash().equals(hash)) continue;
                // 同一のファイルレコードが見つかった場合は削除して抜ける
                FileList[aeSubNo][typeNo].removeElementAt(i);
                return;
            }
        }
    }
    
    /**
     * ファイル名からタイムスタンプを取得
     * @param aeSubNo ＡＥ番号（０～４：０は505000）
     * @param fileName ファイル名(Record型のまま引数にすると見通しが悪いのでファイル名のみ）
     * @return：Calender＞タイムスタンプ（指定したタイプのFileIndexListにファイルが無い場合および見つからない場合はnull）
     */
    public Calendar getCalendar(int aeSubNo, String fileName){
        if(!isAeNo(aeSubNo)) return null;
        // Names shorter than seven characters (one separator plus six digits) are rejected before
        // parsing.
        if(fileName == null || fileName.length() < SEPARATOR.length() + NUMBER_LENGTH) return null;
        String type = getType(fileName);
        int typeNo = FileTypeTable.getIndex(type);
        if(typeNo == -1) return null;
        update(aeSubNo, typeNo);    // ファイルリストの更新
        Enumeration e = FileList[aeSubNo][typeNo].elements();
        while(e.hasMoreElements()){
            FileIndexRecord fileRecord = (FileIndexRecord)e.nextElement();
            if(fileName.equals(fileRecord.getFileName())){
                // Returns the Calendar held by the matching record, or null when the refreshed
                // index has no such name.
                return fileRecord.getCalendar();
            }
        }
        return null;
    }
    
    // private メソッド ***********************************************************
    
    private FileIndexRecord createRecord(int aeSubNo, int typeNo, String removeDir, String name){
        // ファイルの中身を読み込みオブジェクト作成
        AbstractData data = null;
        String typeName = FileTypeTable.getType(typeNo);
        // Each known type name maps to its data class; any other name leaves data null and
        // produces no record.
        if("Acc30Mi".equals(typeName)){
            data = new Acc30MiData();
        }else if("AccD".equals(typeName)){
            data = new AccDData();
        }else if("AccM30Mi".equals(typeName)){
            data = new AccM30MiData();
        }else if("AccMD".equals(typeName)){
            data = new AccMDData();
        }else if("App30Mi".equals(typeName)){
            data = new App30MiData();
        }else if("AppD".equals(typeName)){
            data = new AppDData();
        }else if("AppMo".equals(typeName)){
            data = new AppMoData();
        }else if("AppM30Mi".equals(typeName)){
            data = new AppM30MiData();
        }else if("AppMD".equals(typeName)){
            data = new AppMDData();
        }else if("AppMMo".equals(typeName)){
            data = new AppMMoData();
        }else if("AppB30Mi".equals(typeName)){
            data = new AppB30MiData();
        }
        if(data != null 
                && data.open(Manager.InsFileManager, aeSubNo, name, true)  // fileName は相対パスであること
                && data.getVersion() == 0){ // バージョンはとりあえず0のみOK 
            // レコードを取得して保存
            String timeStamp = StringUtil.toDateTimeString(data.getTimeStamp());
            // The record stores the relative name, the data's hash and its time stamp as a
            // 12-character string.
            return new FileIndexRecord(name,data.getHash(),timeStamp);
        }else{
            return null;    // 種別またはデータが不正の場合はnull
        }
    }
    
    /** リスト間で重複しているレコードを削除する
     * @param checkList ベースにするファイルリスト
     * @param removeList 削除するファイルリスト */
    private void removeDupFileRecord(Vector checkList, Vector removeList){
        // ファイル一覧の中に重複するFileIndexRecordが無いかを確認する
        for(int i = 0, j = 0; !(i >= checkList.size() || j >= removeList.size());){
            // Both lists are expected in descending number order, the same merge order used above.
            FileRecordInterface record1 = (FileRecordInterface)checkList.elementAt(i);
            FileRecordInterface record2 = (FileRecordInterface)removeList.elementAt(j);
            int compareNo = getNumber(record1.getFileName()).compareTo(getNumber(record2.getFileName()));
            if(compareNo == 0){
                // 同一
                checkList.removeElementAt(i);   // 重複レコードを削除
                j ++;
            }else if(compareNo > 0){
                // record1先
                i ++;
            }else {
                // reocord2先
                j ++;
            }
        }
        // Frees spare capacity after removals; checkList is changed in place.
        checkList.trimToSize();
    }
    
    /** 新規ファイル名の作成
     * ファイル名は引数のファイル種別と"_000001"
     * @param type ファイル種別
     * @return ファイル名(種別/A/種別_000001)（但し、ＡＥ番号は含まない）
     */
    private String createNewFileName(String type){
        String newName;
        // Uses File.separator, so the name matches what the directory listing returns on this
        // platform.
        newName = type+File.separator
            + "A" + File.separator 
            + type + SEPARATOR + StringUtil.padLeft(NUMBER_MIN, NUMBER_LENGTH);
        return newName;
    }
    
    /** 次のファイル名作成
     * 999999のカウントまでのファイル名から新しいファイル名作成
     * @param fileName ファイル名 (種別/A|B/種別_999999)（但し、ＡＥ番号は含まない）
     * @return 次のファイル名 (種別/A|B/種別_999999)（但し、ＡＥ番号は含まない） */
    private String createNextFileName(String fileName){
        String newName;
        String type = getType(fileName);
        // ベースとなる現在のインデックスを取得して新しい名前を作成
        int baseIndex = Integer.parseInt(getNumber(fileName));
        int nextIndex;
        if(baseIndex < NUMBER_MAX){
            nextIndex = baseIndex + 1;
        }else{
            nextIndex = NUMBER_MAX;
        }
        newName = type+File.separator
            + ((ApportionUtil.GetSubFolderNo(nextIndex) == 0) ? "A" : "B") + File.separator 
            + type + SEPARATOR + StringUtil.padLeft(nextIndex, NUMBER_LENGTH);
        return newName;
    }

    /** ファイル名の文字列配列取得
     * Arraylistで取得する
     * @param aeSubNo ＡＥ番号（０～４）
     * @param typeNo ファイル種別のindex
     * @return ファイル名による文字列配列
     */
    @SuppressWarnings("unchecked")
    private ArrayList getFileNameArrayList(int aeSubNo, int typeNo){
        // Collects the indexed names so that update can tick off each name found on disk.
        ArrayList fileNameA = new ArrayList();
        Enumeration e
            = FileList[aeSubNo][typeNo].elements();
        while(e.hasMoreElements()){
            FileIndexRecord record = (FileIndexRecord)e.nextElement();
            fileNameA.add(record.getFileName());
        }
        return fileNameA;
    }
    
    /** ファイル名からソートするための数値の部分を取得する 
     * @param fileName ファイル名
     * @return ファイル名からソートするための数値の部分 */
    private String getNumber(String fileName){
        // Assumes the name ends in the six-digit counter; shorter names would throw
        // StringIndexOutOfBoundsException.
        return fileName.substring(fileName.length() - NUMBER_LENGTH);
    }
    
    /** ファイル名からファイル種別の部分を取得する 
     * @param fileName ファイル名
     * @return ファイル種別の部分 */
    private String getType(String fileName){
        // The type is the text before the first File.separator, so a name without a separator
        // would throw.
        return fileName.substring(0,fileName.indexOf(File.separator));
    }
        
    /**
     * Runs during static initialization and builds one type-specific filter per FileTypeTable
     * index, in the same order as FileList columns.
     */
    private static FileIndexFilter[] initFilters(){
        FileIndexFilter[] filterList = new FileIndexFilter[FileTypeTable.SIZE];
        for (int i = 0; i < FileTypeTable.SIZE; i++){
            filterList[i] = new FileIndexFilter(FileTypeTable.getType(i));
        }
        return filterList;
    }
    
    /**
     * A full rebuild over rows 0..4 that uses this class itself as the filter, so one directory
     * scan per unit covers all types.
     */
    private void initializeAll(){
        for (int aeSubNo = 0; aeSubNo < FileList.length; aeSubNo++){
            for (int typeNo = 0; typeNo < FileList[aeSubNo].length; typeNo++){
                FileList[aeSubNo][typeNo].clear();    // クリア
            }
            String removeDir = FileTb.FOLDER_APP_LOG_AE[aeSubNo];
            FileDirAccess dir = new FileDirAccess(removeDir,this,true);   // 下位ディレクトリも含む
            Manager.InsFileManager.getRequest(dir);
            String[] fileNames = dir.getFileNameA();
            if(fileNames == null){
                continue;
            }
            for(int i = 0; i < fileNames.length; i++){
                // ファイル数分のレコードを作成して相対パス名（標準セパレータ）をFileIndexRecordクラスに入れる
                int typeNo = FileTypeTable.getIndex(getType(fileNames[i]));
                FileIndexRecord record = createRecord(aeSubNo, typeNo, removeDir, fileNames[i]);
                if(record != null) FileList[aeSubNo][typeNo].addElement(record);
            }
            // ベクターをソート
            for (int typeNo = 0; typeNo < FileTypeTable.SIZE; typeNo++){
                sortListDescending(FileList[aeSubNo][typeNo]);
            }
            // AppB30Mi種別は種別ごとのフィルタで作り直す
            initialize(aeSubNo, FileTypeTable.getIndex("AppB30Mi"));
        }
    }
    
    /** ＡＥ番号のチェック
     * true＝０～４である　／　false＝０～４でない
     * @return booleanデータ */
    private boolean isAeNo(int aeSubNo){
        // Accepts 0 (AE_SUB_NO_MIN - 1) and 1..4; everything else, including negatives, is
        // rejected.
        if (aeSubNo == AE_SUB_NO_MIN - 1 || AE_SUB_NO_MIN <= aeSubNo && aeSubNo <= AE_SUB_NO_MAX)
            return true;
        else 
            return false;
    }
    
    /** ファイルリストを降順にソートする
     * @pre vectorに入っているオブジェクトはFileRecordInterfaceであること */
    private void sortListDescending( Vector vector ){
        // selection
        int size = vector.size();
        // 下位(0)->上位(numElements-1)までソート
        for ( int i=0; i<size; i++ ){
            // 一番上位を保存
            int max = i;
            // A selection sort on the six-digit suffix, with O(n²) comparisons. For example,
            // [2,5,3] becomes [5,2,3] and then [5,3,2].
            for( int j=i+1; j<size; j++ ){
                FileRecordInterface oRec1 = (FileRecordInterface)vector.elementAt(max);
                FileRecordInterface oRec2 = (FileRecordInterface)vector.elementAt(j);
                if(getNumber(oRec1.getFileName()).compareTo(getNumber(oRec2.getFileName())) < 0 ){
                    max = j;
                }
            }
            // max が上位のまま
            FileRecordInterface oRec1 = (FileRecordInterface)vector.elementAt(max);
            FileRecordInterface oRec2 = (FileRecordInterface)vector.elementAt(i);
            // The largest remaining entry is swapped into position i; when max equals i, the swap
            // is a no-op.
            vector.setElementAt( oRec1, i );
            vector.setElementAt( oRec2, max );
        }
    }
    
    /** ファイルリストの更新 
     * ファイル種別に該当するファイルリストに変更があれば更新を行う
     * @param aeSubNo ＡＥ番号
     * @param typeNo ファイル種別のindex */
    private void update(int aeSubNo, int typeNo){
        String removeDir = FileTb.FOLDER_APP_LOG_AE[aeSubNo];
        FileIndexFilter filter = FILTER_LIST[typeNo];
        // The directory is listed before the lock is taken, so file manager I/O does not hold the
        // list's monitor.
        FileDirAccess dir = new FileDirAccess(removeDir,filter,true);   // 下位ディレクトリも含む
        Manager.InsFileManager.getRequest(dir);
        String[] fileNames = dir.getFileNameA();
        synchronized(FileList[aeSubNo][typeNo]){    // 更新中に他から変更されない様に
            if(fileNames == null){
                // ファイルなし
                FileList[aeSubNo][typeNo].clear();
                return; // 次の処理はなし
            }
            boolean changeFlag = false;
            // 現在のファイルインデックスと抽出ファイルがあっていない場合
            ArrayList fileNameA = getFileNameArrayList(aeSubNo, typeNo);
            for(int i = 0; i < fileNames.length; i++){
                // Each name found on disk is ticked off the indexed-name list; names not already
                // indexed get a new record. Files that fail createRecord stay out and are retried
                // on each later update.
                if(!fileNameA.remove(fileNames[i])){
                    // 含まれないファイル名はFileListに'無い'ので追加
                    FileIndexRecord record = createRecord(aeSubNo, typeNo, removeDir, fileNames[i]);
                    if(record != null){
                        FileList[aeSubNo][typeNo].addElement(record);
                        changeFlag = true;
                    }
                }
            }
            // ディレクトリに無いファイルはFileListから削除
            List fileNameList = Arrays.asList(fileNames);
            for(int i = 0; i < FileList[aeSubNo][typeNo].size();){
                // Any indexed record whose name no longer appears on disk is removed; i advances
                // only when nothing was removed.
                if(!fileNameList.contains(((FileIndexRecord)FileList[aeSubNo][typeNo].elementAt(i)).getFileName())){
                    FileList[aeSubNo][typeNo].remove(i);
                    changeFlag = true;
                }else{
                    i ++;
                }
            }
            // 変更がある場合だけ再度ソートする
            if(changeFlag){
                sortListDescending(FileList[aeSubNo][typeNo]);
            }
        }
    }
    
    public boolean accept(File dir, String name){
        // ファイル種別またはAかBディレクトリの場合はそのまま
        if(FileTypeTable.getIndex(name) != -1 
        || name.equals("A") 
        || name.equals("B")){
            // Type folders and A/B folders are accepted only if they are real directories, so the
            // recursive scan can descend into them.
            return (new File(dir,name)).isDirectory();
        }
        // ファイル種別_999999以外の時は排除
        String[] fileNameA = StringUtil.split(name,SEPARATOR);
        // A file name must split into exactly two parts on "_", with a known type and a
        // six-character suffix. For example, "AppD_000042" passes, while "AppD_42" does not.
        if(fileNameA.length != 2
        || FileTypeTable.getIndex(fileNameA[0]) == -1  // fileNameA[0]はファイル種別の部分
        || fileNameA[1].length() != NUMBER_LENGTH){  // 999999の部分の確認
            return false;
        }
        // 999999に合わせて親ディレクトリが異なる場合は排除
        
        int baseDirNo;
        String basePath = dir.getAbsolutePath();
        // The parent directory must end in type/A or type/B for the same type named in the file.
        if(basePath.endsWith(fileNameA[0] + File.separator + "A")){
            baseDirNo = 0;
        }else if(basePath.endsWith(fileNameA[0] + File.separator + "B")){
            baseDirNo = 1;
        }else{
            return false;
        }
        try{
            int fileNo = Integer.parseInt(fileNameA[1]);
            int newDirNo = ApportionUtil.GetSubFolderNo(fileNo);
            // A file is accepted only if GetSubFolderNo of its number matches its folder (0 for A,
            // 1 for B); a non-numeric suffix is rejected.
            return baseDirNo == newDirNo;
        }catch(NumberFormatException e){
            return false;
        }
    }

}
