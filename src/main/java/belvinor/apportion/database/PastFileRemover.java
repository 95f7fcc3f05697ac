/*
 * Prunes old measurement log files and keeps their A/B subfolders present. deletePastFile first
 * picks a set of pruning calls by OdVersion.CENCONTROLLER: when it is true, 30Mi, D and Mo types
 * across AE sub numbers 0 to 4; otherwise only the Acc types of sub number 1. Each prune reads one
 * sub number's file list for one type from FileIndex and queues a FileRemoveAccess on the shared
 * FileManager for every entry past the keep count. It then walks the subfolder table built by the
 * constructor, creating missing folders and recreating an empty folder once until it holds files
 * again.
 */
package belvinor.apportion.database;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvinor.apportion.system.FileDirAccess;
import belvinor.apportion.system.FileManager;
import belvinor.apportion.system.FileMkDirAccess;
import belvinor.apportion.system.FileRemoveAccess;
import belvinor.apportion.system.FileRmDirAccess;
import belvinor.apportion.system.FileTb;

/** 過去のファイルを削除する */
public class PastFileRemover {
	/** Ae200_30MI（測定）ファイル種別 */
	private static final String[] F_TYPE_30MI_AE200 = {
		"Acc30Mi", "AccM30Mi", "App30Mi", "AppM30Mi" };
	/** Ae50_30MI（測定）ファイル種別 */
	private static final String[] F_TYPE_30MI_AE50 = { 
		"Acc30Mi", "AccM30Mi" };
	/** D（測定）ファイル種別 */
	private static final String[] F_TYPE_D_AE200 = { 
		"AccD", "AccMD", "AppD", "AppMD" };
	/** D（測定）ファイル種別 */
	private static final String[] F_TYPE_D_AE50 = { "AccD", "AccMD" };
	/** Mo（測定）ファイル種別 */
	private static final String[] F_TYPE_MO_AE200 = { "AppMo", "AppMMo" };
	/** 残す30Miファイル数 */
	private static final int KEEP_CNT_30MI = 8 * 24;
	/** 残すDファイル数 */
	private static final int KEEP_CNT_D = 62;
	/** 残すMoファイル数 */
	private static final int KEEP_CNT_MO = 25;
	/** FileManagerインスタンス */
	private FileManager InsFileManager;
	/**サブフォルダ名削除ステータステーブル*/
	private Hashtable SubFolderRefreshStatusTable = new Hashtable();

	/** コンストラクタ */
	private PastFileRemover() {
		// Upper bound is inclusive, so the table covers sub numbers 0 to 4 when CENCONTROLLER is
		// true and 0 to 1 otherwise; the AE200 type lists are used in both cases.
		int endFolderNo = OdVersion.CENCONTROLLER ? 4 : 1;
		String tmpT30miFolder;
		for (int i = 0; i <= endFolderNo; i++) {
			for (int j = 0; j < F_TYPE_30MI_AE200.length; j++) {
				tmpT30miFolder = FileTb.FOLDER_APP_LOG_AE[i] + F_TYPE_30MI_AE200[j] + File.separator;
				// Each type folder gets an A and a B key, all starting false (not yet recreated
				// while empty); with CENCONTROLLER true that is 5 folders × 10 types × 2 = 100
				// keys, otherwise 40.
				SubFolderRefreshStatusTable.put(tmpT30miFolder+"A"+File.separator, new Boolean(false));
				SubFolderRefreshStatusTable.put(tmpT30miFolder+"B"+File.separator, new Boolean(false));
			}
			for (int j = 0; j < F_TYPE_D_AE200.length; j++) {
				tmpT30miFolder = FileTb.FOLDER_APP_LOG_AE[i] + F_TYPE_D_AE200[j] + File.separator;
				SubFolderRefreshStatusTable.put(tmpT30miFolder+"A"+File.separator, new Boolean(false));
				SubFolderRefreshStatusTable.put(tmpT30miFolder+"B"+File.separator, new Boolean(false));
			}
			for (int j = 0; j < F_TYPE_MO_AE200.length; j++) {
				tmpT30miFolder = FileTb.FOLDER_APP_LOG_AE[i] + F_TYPE_MO_AE200[j] + File.separator;
				SubFolderRefreshStatusTable.put(tmpT30miFolder+"A"+File.separator, new Boolean(false));
				SubFolderRefreshStatusTable.put(tmpT30miFolder+"B"+File.separator, new Boolean(false));
			}
		}
	}
	/** コンストラクタ
	 * @param rIo FileManagerインスタンス
	 */
	public PastFileRemover(FileManager rIo) {
		// The private constructor runs first to fill the subfolder table; deletePastFile needs
		// both the table and the FileManager.
		this();
		this.InsFileManager = rIo;
	}
	
	/**
	 * 过去文件删除
	 * */
	public void deletePastFile(){
			if (OdVersion.CENCONTROLLER == true) {
				delete30MiAe200();
				deleteDAe200();
				deleteMoAe200();
			} else {
				delete30MiAe50();
				deleteDAe50();
			}
			
			//子文件夹存在否的检查，不存在就建立一个；空文件夹只重建一次
			String tmpSubFolder;
			FileDirAccess req;
			FileMkDirAccess mkdirReq;
			FileRmDirAccess rmdirReq;
			Boolean refreshFlag;
			Enumeration enu;
			// The puts below only replace values of keys already present, so the set of keys being
			// enumerated does not change during the walk.
			enu = SubFolderRefreshStatusTable.keys();
			while (enu.hasMoreElements()) {
				tmpSubFolder = (String)enu.nextElement();
				req = new FileDirAccess(tmpSubFolder);
				InsFileManager.getRequest(req);
				// A null name array from the directory request is taken as the folder being
				// absent, so it is created and its flag is left unchanged.
				if(req.getFileNameA() == null) {
					mkdirReq = new FileMkDirAccess(tmpSubFolder);
					InsFileManager.getRequest(mkdirReq);
				} else if (req.getFileNameA().length > 0) {
					// Files are present, so the flag is reset; a later empty state will trigger
					// one more recreate.
					SubFolderRefreshStatusTable.put(tmpSubFolder, new Boolean(false));
				} else {
					refreshFlag =(Boolean)SubFolderRefreshStatusTable.get(tmpSubFolder);
					// Example: a folder found empty on two calls in a row is removed and recreated
					// only on the first, which sets the flag to true; it is recreated again only
					// after a call that finds files in it.
					if(!refreshFlag.booleanValue()){
						rmdirReq = new FileRmDirAccess(tmpSubFolder);
						InsFileManager.getRequest(rmdirReq);
						mkdirReq = new FileMkDirAccess(tmpSubFolder);
						InsFileManager.getRequest(mkdirReq);
						SubFolderRefreshStatusTable.put(tmpSubFolder, new Boolean(true));
					}
				}
			}
	}

	/**
	 * Ae200 30Miファイルを削除する
	 */
	public void delete30MiAe200() {
		// Four 30Mi types for each of sub numbers 0 to 4; each keeps KEEP_CNT_30MI = 8 × 24 = 192
		// entries.
		for (int i = 0; i <= 4; i++) {
			for (int j = 0; j < F_TYPE_30MI_AE200.length; j++) {
				deleteFile(i, F_TYPE_30MI_AE200[j], KEEP_CNT_30MI);
			}
		}
	}

	/**
	 * Ae200 Dファイルを削除する
	 */
	public void deleteDAe200() {
		for (int i = 0; i <= 4; i++) {
			for (int j = 0; j < F_TYPE_D_AE200.length; j++) {
				deleteFile(i, F_TYPE_D_AE200[j], KEEP_CNT_D);
			}
		}
	}

	/**
	 * Ae200 Moファイルを削除する
	 */
	public void deleteMoAe200() {
		for (int i = 0; i <= 4; i++) {
			for (int j = 0; j < F_TYPE_MO_AE200.length; j++) {
				deleteFile(i, F_TYPE_MO_AE200[j], KEEP_CNT_MO);
			}
		}
	}

	/**
	 * Ae50 30Miファイルを削除する
	 */
	public void delete30MiAe50() {
		// Only sub number 1 is pruned here.
		for (int i = 0; i < F_TYPE_30MI_AE50.length; i++) {
			deleteFile(1, F_TYPE_30MI_AE50[i], KEEP_CNT_30MI);
		}
	}

	/**
	 * Ae50 Dファイルを削除する
	 */
	public void deleteDAe50() {
		for (int i = 0; i < F_TYPE_D_AE50.length; i++) {
			deleteFile(1, F_TYPE_D_AE50[i], KEEP_CNT_D);
		}
	}

	/**
	 * Fileを削除する
	 * 
	 * @param aeSubNo
	 *            サブ番号
	 * @param fileType
	 *            ファイル種別
	 * @param keepCnt
	 *            残すファイル数
	 */
	private void deleteFile(int aeSubNo, String fileType, int keepCnt) {
		// A null list means FileIndex has nothing for this sub number and type, so nothing is
		// removed.
		Vector fileList = FileIndex.getInstance().getFileList(aeSubNo,
				fileType);
		if (fileList == null) {
			return;
		}
		// The first keepCnt entries of the list are kept; with 200 entries and keepCnt 192,
		// entries 192 to 199 are queued for removal, and a list no longer than keepCnt removes
		// nothing.
		for (int i = keepCnt; i < fileList.size(); i++) {
			// 一覧データからファイル名を退避
			FileIndexRecord rcd = (FileIndexRecord) fileList.elementAt(i);
			// ファイル削除リクエスト
			FileRemoveAccess request = new FileRemoveAccess(
					FileTb.FOLDER_APP_LOG_AE[aeSubNo], rcd.getFileName());
			// The file is addressed by the log folder for aeSubNo plus the indexed file name.
			InsFileManager.setRequest(request);
		}
	}
}
