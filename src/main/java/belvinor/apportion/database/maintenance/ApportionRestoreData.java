/*
 * Restores application log files for one AE or for every enabled AE, choosing the path from the
 * AeSubNo parameter: 0 takes the AE200 path, any other number takes the single-AE path. Each path
 * follows the same order: build the file lists and the progress total, delete the files already
 * present, copy the restore files, then call exchangeSerialNumber for that AE. Each copy phase
 * starts a daemon Timer whose task sets the shared TimeOut flag after 30 minutes, and the copy
 * loops check that flag after every file. checkParam validates the request before restoreData
 * runs.
 */
package belvinor.apportion.database.maintenance;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import belvinor.apportion.control.EecManager;
import belvinor.apportion.database.ApportionFile;
import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.FileIndex;
import belvinor.apportion.database.FileIndexRecord;
import belvinor.apportion.database.FileRecordInterface;
import belvinor.apportion.database.FileTypeTable;
import belvinor.apportion.system.FileManager;
import belvinor.apportion.system.FileRemoveAccess;
import belvinor.apportion.system.FileTb;
import belvinor.apportion.system.SystemInfo;

public class ApportionRestoreData
{
	public static final String MAINTENANCE_NAME = "RESTORE_DATA";

	// Insカラムの名前
	private static final String AE_SUB_NO = "AeSubNo";

	// 待ち時間(ms)
	private static final int WAIT_TIME = 1000 * 60 * 30;	//30分

	// リワイトターゲットID
	private static final int TARGET_AE200 = 0;
	/**
	 * These values serve as AE numbers, as the first index of the Vector[2][] file lists and as
	 * indexes into FileTb.FOLDER_APP_LOG_AE.
	 */
	private static final int TARGET_AE50 = 1;

	// Insアプリケーションデータマネージャ
	private ApportionMaintenance InsApportionMaintenance;

	// タイムアウトフラグ
	private boolean TimeOut;

	// コンストラクタ
	public ApportionRestoreData(ApportionMaintenance InsApportionMaintenance)
	{
		this.InsApportionMaintenance = InsApportionMaintenance;
		this.TimeOut = false;
	}

	// ファイル一括データレジューム
	public boolean restoreData(AttrRecord InsAttrRecord)
	{
		// 初期化
		TimeOut = false;

		// パラメータ分解
		Integer objAeSubNo = null;
		for (int i = 0; i < InsAttrRecord.size(); i++)
		{
			String strColmn = InsAttrRecord.getAttrName(i);
			String strVale = InsAttrRecord.getAttrValue(i);
			// The Maintenance column is skipped on purpose, and any other unknown column is
			// skipped silently.
			if ("Maintenance".equals(strColmn))
			{
			}
			else if (AE_SUB_NO.equals(strColmn))
			{
				// This relies on checkParam having passed. A missing AeSubNo leaves null, which
				// the log line dereferences.
				objAeSubNo = Integer.valueOf(strVale);
			}
		}
		System.out.println("[AppMainte] Restore: AE=" + objAeSubNo.intValue());

		// AE200(0)の場合と、AE50(1)以降の場合で処理を変える
		if (TARGET_AE200 == objAeSubNo.intValue())
		{
			return ae200DataResume();
		}
		else
		{
			return ae50DataResume(objAeSubNo);
		}
	}

	// データレジューム本体(AE200)
	private boolean ae200DataResume()
	{
		// 有効になっているAEを得る
		int[] intEnableAE = InsApportionMaintenance.Manager.InsApportionManager.getEnableAeSubNo(false, false);
		// With no enabled AE, nothing is listed or deleted and the method returns false.
		if (intEnableAE.length == 0)
		{
			return false;
		}

		boolean boolResult = true;
		// Every AE's file list is collected before anything is deleted, so one failed listing
		// leaves all files untouched.
		Hashtable hashFileList = new Hashtable();
		// 前準備(ファイルリスト+ファイル数)
		boolean boolMainCPU = true;	//メインCPUからの取得かどうか
		// The total is reset to 0 here, and each get200ResumeFileList call then adds its own file
		// count.
		InsApportionMaintenance.setMaxProgressCount(0);
		for (int i=0; i<intEnableAE.length; i++)
		{
			// 指定されたAE上のレジュームファイルを取得
			int intCurrentAE = intEnableAE[i];
			Vector[][] objVecFileList = get200ResumeFileList(intCurrentAE, boolMainCPU);
			if (objVecFileList == null)
			{
				boolResult = false;
				break;
			}
			hashFileList.put(Integer.valueOf(intCurrentAE), objVecFileList);

			boolMainCPU = false;
		}

		// 上のファイルリスト取得が成功したかどうかで処理を分ける
		if (boolResult)
		{
			// 実処理
			boolean boolMainCPUWrite = true;
			for (int i=0; i<intEnableAE.length; i++)
			{
				// 対象AEID
				int intCurrentAE = intEnableAE[i];
				Vector[][] objVecFileList = (Vector[][]) hashFileList.get(Integer.valueOf(intCurrentAE));

				// 今存在する不要ファイルをコピー前に消去
				if (!removeAe200File(intCurrentAE, boolMainCPUWrite))
				{
					return false;
				}

				// 各ファイルをコピー＝レジューム
				if (!get200ResumeFile(objVecFileList, intCurrentAE, boolMainCPUWrite))
				{
					return false;
				}

				// コピーしたタイミングで通番を戻す
				if (!InsApportionMaintenance.Manager.InsApportionSerial.exchangeSerialNumber(intCurrentAE))
				{
					return false;
				}

				boolMainCPUWrite = false;
			}
		}

		return boolResult;
	}

	// 全ファイルリスト取得(AE200)
	private Vector[][] get200ResumeFileList(int intCurrentAE, boolean boolMainCPU)
	{
		int intRestoreCount = 0;
		// Row 0 holds the local log folder lists, which are filled only for meter types on the
		// main CPU. Row 1 holds the restore folder lists. Each cell is a Vector, possibly empty,
		// never null on return.
		Vector[][] objVecFileList = new Vector[2][FileTypeTable.SIZE];
		ApportionFile InsApportionFile = InsApportionMaintenance.Manager.InsApportionFile;

		//local log folder
		for (int j = 0; j < FileTypeTable.SIZE; j++)
		{
			Vector objVecFileList2 = new Vector(0);
			// Other file types, or any AE after the first, keep the empty vector so that the copy
			// loop can iterate row 0 without null checks.
			if(boolMainCPU && FileTypeTable.isTypeMeter(FileTypeTable.getType(j)))
			{
				objVecFileList2 = InsApportionFile.getRequestApportionFileList(intCurrentAE, 0, FileTypeTable.getType(j));
			}
			if(objVecFileList2 == null)
			{
				return null;
			}
			else
			{
				// For example, 3 local meter files and 5 restore files add 8 to the progress
				// maximum.
				intRestoreCount += objVecFileList2.size();
				objVecFileList[0][j] = objVecFileList2;
			}
		}

		//restore folder
		for (int j=0; j<FileTypeTable.SIZE; j++)
		{
			Vector objVecFileList2 = InsApportionFile.getRequestApportionFileList(intCurrentAE, 1, FileTypeTable.getType(j));
			if(objVecFileList2 == null)
			{
				return null;
			}
			else
			{
				intRestoreCount += objVecFileList2.size();
				objVecFileList[1][j] = objVecFileList2;
			}
		}

		// ファイル数設定
		InsApportionMaintenance.addMaxProgressCount(intRestoreCount);

		return objVecFileList;
	}

	// ファイル消去(AE200)
	private boolean removeAe200File(int intCurrentAE, boolean boolMainCPUWrite)
	{
		FileIndex InsFileIndex = FileIndex.getInstance();
		FileManager InsFileManager = InsApportionMaintenance.InsFileManager;

		// On the first AE, files indexed under TARGET_AE200 are also removed, because the main
		// copy step will rewrite them.
		if(boolMainCPUWrite == true)	//AE200 = main CPU 
		{
			for (int j = 0; j < FileTypeTable.SIZE; j++)
			{
				String strFolderName = FileTb.FOLDER_APP_LOG_AE[TARGET_AE200];
				Vector objVecFiles = InsFileIndex.getFileList(TARGET_AE200, FileTypeTable.getType(j));
				for (Enumeration obRecords = objVecFiles.elements(); obRecords.hasMoreElements();)
				{
					FileIndexRecord objFileRecord = (FileIndexRecord)obRecords.nextElement();
					FileRemoveAccess objRemoveAccess = new FileRemoveAccess(strFolderName, objFileRecord.getFileName());
					// Each removal is handed to the FileManager as a FileRemoveAccess request, one
					// per FileIndex record.
					InsFileManager.getRequest(objRemoveAccess);
				}
			}
		}

		//remove the target AE's log files
		for (int j = 0; j < FileTypeTable.SIZE; j++)
		{
			String strFolderName = FileTb.FOLDER_APP_LOG_AE[intCurrentAE];
			Vector objVecFiles = InsFileIndex.getFileList(intCurrentAE, FileTypeTable.getType(j));
			for (Enumeration obRecords = objVecFiles.elements(); obRecords.hasMoreElements();)
			{
				FileIndexRecord objFileRecord = (FileIndexRecord)obRecords.nextElement();
				FileRemoveAccess objRemoveAccess = new FileRemoveAccess(strFolderName, objFileRecord.getFileName());
				InsFileManager.getRequest(objRemoveAccess);
			}
		}

		//check that all are deleted (no waiting for FileManager thread)
		if(boolMainCPUWrite)	//AE200 = main CPU 
		{
			for (int j = 0; j < FileTypeTable.SIZE; j++)
			{
				Vector objVecFiles = InsFileIndex.getFileList(TARGET_AE200, FileTypeTable.getType(j));
				// The check passes only when FileIndex lists no file of any type. A single
				// remaining entry makes the whole step fail.
				if (objVecFiles.size() > 0)
				{
					return false;
				}
			}
		}
		for (int j = 0; j < FileTypeTable.SIZE; j++)
		{
			Vector objVecFiles = InsFileIndex.getFileList(intCurrentAE, FileTypeTable.getType(j));
			if (objVecFiles.size() > 0)
			{
				return false;
			}
		}
		return true;
	}

	// ファイルコピー(AE200)
	private boolean get200ResumeFile(Vector[][] objVecFileList, int intCurrentAE, boolean boolMainCPU)
	{
		// A daemon timer does not keep the JVM alive. It is cancelled on every return path below.
		Timer objTimer = new Timer(true);
		objTimer.schedule(new SetTimerTask(), WAIT_TIME);

		if(boolMainCPU == true)	//localCPU = main CPU (AE200)
		{
			// ApRW=>AE200 Restore
			for (int j=0; j<FileTypeTable.SIZE; j++)
			{
				Vector objVecFileList2 = objVecFileList[0][j];
				for (int i=0; i<objVecFileList2.size(); ++i)
				{
					String strFullPath = ((FileRecordInterface) objVecFileList2.elementAt(i)).getFileName();
					// The source path is on the current AE's side and the destination is on the
					// TARGET_AE200 side, both under the TARGET_AE200 folder.
					String strRwFolder = EecManager.getFilePath(intCurrentAE, FileTb.FOLDER_APP_LOG_AE[TARGET_AE200] + strFullPath);
					String strSdFolder = EecManager.getFilePath(TARGET_AE200, FileTb.FOLDER_APP_LOG_AE[TARGET_AE200] + strFullPath);
					int intResult = EecManager.copy(strRwFolder, strSdFolder, null);
					// Both 0 and -1 count as a successful copy and advance progress by one. Any
					// other result stops the copy.
					if ((intResult == 0) || (intResult == -1))
					{
						InsApportionMaintenance.addProgressCount(1);
					}
					else
					{
						objTimer.cancel();
						return false;
					}

					// The timeout is checked only between files, so a single long copy is not
					// interrupted.
					if (TimeOut)
					{
						objTimer.cancel();
						return false;
					}
				}
			}
		}

		//target AE's log files
		for (int j=0; j<FileTypeTable.SIZE; j++)
		{
			Vector objVecFileList2 = objVecFileList[1][j];
			for (int i=0; i<objVecFileList2.size(); ++i)
			{
				String strFullPath = ((FileRecordInterface) objVecFileList2.elementAt(i)).getFileName();
				// Restore folder files are read from the AE's FOLDER_APP_LOG_AE[1] and written on
				// the AE200 side into that AE's own folder.
				String strRwFolder = EecManager.getFilePath(intCurrentAE, FileTb.FOLDER_APP_LOG_AE[TARGET_AE50] + strFullPath);
				String strSdFolder = EecManager.getFilePath(TARGET_AE200, FileTb.FOLDER_APP_LOG_AE[intCurrentAE] + strFullPath);
				int intResult = EecManager.copy(strRwFolder, strSdFolder, null);
				if ((intResult == 0) || (intResult == -1))
				{
					InsApportionMaintenance.addProgressCount(1);
				}
				else
				{
					objTimer.cancel();
					return false;
				}

				if (TimeOut)
				{
					objTimer.cancel();
					return false;
				}
			}
		}

		objTimer.cancel();
		return true;
	}

	// タイムアウト用タイマータスク
	class SetTimerTask extends TimerTask
	{
		public void run()
		{
			try
			{
				// スレッド情報出力
				SystemInfo.OutputThread( getClass().getName() );
			}
			catch(Exception e)
			{
			}
			TimeOut = true;
		}
	}

	// データレジューム本体(AE50以降)
	private boolean ae50DataResume(int intCurrentAE)
	{
		// 指定されたAE上のレジュームファイルを取得
		Vector[][] objVecFileList = get50ResumeFileList(intCurrentAE);

		// 前準備(指定されたAE上のファイルを消去)
		if (!removeAe50File(intCurrentAE))
		{
			return false;
		}

		// 実処理(AE200からのレジュームファイルをAE50へコピー)
		if (!get50ResumeFile(objVecFileList, intCurrentAE))
		{
			return false;
		}

		// AE50へコピーしたタイミングで通番を戻す
		if (!InsApportionMaintenance.Manager.InsApportionSerial.exchangeSerialNumber(intCurrentAE))
		{
			return false;
		}

		return true;
	}

	// 全ファイルリスト取得(AE50)
	private Vector[][] get50ResumeFileList(int intCurrentAE)
	{
		FileIndex InsFileIndex = FileIndex.getInstance();
		String strFileType = null;

		// ファイルリスト
		// AE200
		Vector objVecFileAE200 = null;
		// AE
		Vector objVecFileAE = null;
		// 配信対象リスト
		Vector[][] objVecFileList = new Vector[2][FileTypeTable.SIZE];

		int intRestoreCount = 0;
		for (int j = 0; j < FileTypeTable.SIZE; j++)
		{
			strFileType = FileTypeTable.getType(j);
			objVecFileAE200 = InsFileIndex.getFileList(TARGET_AE200, strFileType);
			objVecFileAE = InsFileIndex.getFileList(intCurrentAE, strFileType);
			// Both rows count toward the total. Because setMaxProgressCount is used, this replaces
			// any earlier maximum.
			intRestoreCount += (objVecFileAE200.size() + objVecFileAE.size());
			objVecFileList[TARGET_AE200][j] = objVecFileAE200;
			objVecFileList[TARGET_AE50][j] = objVecFileAE;
		}

		// ファイル数設定
		InsApportionMaintenance.setMaxProgressCount(intRestoreCount);

		return objVecFileList;
	}

	// ファイル消去(AE50)
	private boolean removeAe50File(int intCurrentAE)
	{
		ApportionFile InsApportionFile = InsApportionMaintenance.Manager.InsApportionFile;
		String strFileType = null;
		// 削除対象リスト
		Vector[][] objVecFileDeleteList = new Vector[2][FileTypeTable.SIZE];
		Vector objVecFileTemp = null;
		FileRecordInterface InsFileRecord = null;
		for (int j = 0; j < FileTypeTable.SIZE; j++)
		{
			strFileType = FileTypeTable.getType(j);
			objVecFileTemp = new Vector(0);
			// Only meter types have local-folder files to remove, matching how the AE200 path
			// lists them.
			if (FileTypeTable.isTypeMeter(strFileType))
			{
				objVecFileTemp = InsApportionFile.getRequestApportionFileList(intCurrentAE, 0, strFileType);
				if (objVecFileTemp == null)
				{
					return false;
				}
			}
			objVecFileDeleteList[0][j] = objVecFileTemp;

			objVecFileTemp = InsApportionFile.getRequestApportionFileList(intCurrentAE, 1, strFileType);
			if (objVecFileTemp == null)
			{
				return false;
			}
			objVecFileDeleteList[1][j] = objVecFileTemp;
		}

		// 指定されたAE上のファイルを消去
		String strFolderName = null;
		String strFullPath = null;
		for (int i = 0; i < objVecFileDeleteList.length; i++)
		{
			// The row index doubles as the folder index: row 0 uses FOLDER_APP_LOG_AE[0] and row 1
			// uses FOLDER_APP_LOG_AE[1], both on the target AE.
			strFolderName = FileTb.FOLDER_APP_LOG_AE[i];
			for (int j = 0; j < objVecFileDeleteList[i].length; j++)
			{
				for (Enumeration obRecords = objVecFileDeleteList[i][j].elements(); obRecords.hasMoreElements();)
				{
					InsFileRecord = (FileRecordInterface)obRecords.nextElement();
					strFullPath = EecManager.getFilePath(intCurrentAE, strFolderName + InsFileRecord.getFileName());
					int intResult = EecManager.delete(strFullPath, null);
					// As with copies, 0 and -1 are accepted. Any other delete result aborts before
					// the listing is checked again.
					if ((intResult != 0) && (intResult != -1))
					{
						return false;
					}
				}
			}
		}

		// 消去確認
		for (int j = 0; j < FileTypeTable.SIZE; j++)
		{
			strFileType = FileTypeTable.getType(j);
			objVecFileTemp = new Vector(0);
			if (FileTypeTable.isTypeMeter(strFileType))
			{
				objVecFileTemp = InsApportionFile.getRequestApportionFileList(intCurrentAE, 0, strFileType);
				if ((objVecFileTemp == null) || (objVecFileTemp.isEmpty() == false))
				{
					return false;
				}
			}

			objVecFileTemp = InsApportionFile.getRequestApportionFileList(intCurrentAE, 1, strFileType);
			if ((objVecFileTemp == null) || (objVecFileTemp.isEmpty() == false))
			{
				return false;
			}
		}

		return true;
	}

	// ファイルコピー(AE50)
	private boolean get50ResumeFile(Vector[][] objVecFileList, int intCurrentAE)
	{
		Vector objVecFileList2 = null; // 対象リスト
		String strFileName = null;
		String strRwFolder = null;
		String strSdFolder = null;
		int intResult = 0;
		// The progress count is absolute and continues across both loops, so it ends at the total
		// set in get50ResumeFileList.
		int intProgress = 0;
		Timer objTimer = new Timer(true);
		objTimer.schedule(new SetTimerTask(), WAIT_TIME);

		// ApRW=>AE(AP) Restore
		for (int j=0; j<FileTypeTable.SIZE; j++)
		{
			objVecFileList2 = objVecFileList[TARGET_AE200][j];
			for (int i=0; i<objVecFileList2.size(); ++i)
			{
				strFileName = ((FileRecordInterface)objVecFileList2.elementAt(i)).getFileName();
				strSdFolder = EecManager.getFilePath(TARGET_AE200, FileTb.FOLDER_APP_LOG_AE[TARGET_AE200] + strFileName);
				strRwFolder = EecManager.getFilePath(intCurrentAE, FileTb.FOLDER_APP_LOG_AE[TARGET_AE200] + strFileName);
				// This copies in the opposite direction to the AE200 path: from the TARGET_AE200
				// side to the target AE.
				intResult = EecManager.copy(strSdFolder, strRwFolder, null);
				if ((intResult == 0) || (intResult == -1))
				{
					intProgress++;
					InsApportionMaintenance.setProgressCount(intProgress);
				}
				else
				{
					objTimer.cancel();
					return false;
				}

				if (TimeOut)
				{
					objTimer.cancel();
					return false;
				}
			}
		}

		// AP=>AE(RW) Restore
		for (int j=0; j<FileTypeTable.SIZE; j++)
		{
			objVecFileList2 = objVecFileList[TARGET_AE50][j];
			for (int i=0; i<objVecFileList2.size(); ++i)
			{
				strFileName = ((FileRecordInterface)objVecFileList2.elementAt(i)).getFileName();
				// The AE's own folder on the AE200 side is copied into FOLDER_APP_LOG_AE[1] on the
				// target AE.
				strSdFolder = EecManager.getFilePath(TARGET_AE200, FileTb.FOLDER_APP_LOG_AE[intCurrentAE] + strFileName);
				strRwFolder = EecManager.getFilePath(intCurrentAE, FileTb.FOLDER_APP_LOG_AE[TARGET_AE50] + strFileName);
				intResult = EecManager.copy(strSdFolder, strRwFolder, null);
				if ((intResult == 0) || (intResult == -1))
				{
					intProgress++;
					InsApportionMaintenance.setProgressCount(intProgress);
				}
				else
				{
					objTimer.cancel();
					return false;
				}

				if (TimeOut)
				{
					objTimer.cancel();
					return false;
				}
			}
		}

		objTimer.cancel();
		return true;
	}

	// パラメータチェック
	public static boolean checkParam(AttrRecord InsAttrRecord)
	{
		// パラメータ分解
		String strAeSubNo = null;
		for (int i = 0; i < InsAttrRecord.size(); i++)
		{
			String strColmn = InsAttrRecord.getAttrName(i);
			String strVale = InsAttrRecord.getAttrValue(i);
			if (AE_SUB_NO.equals(strColmn))
			{
				strAeSubNo = strVale;
			}
			else if (!"Maintenance".equals(strColmn))
			{
				// エラーメッセージセット
				ApportionMaintenance.addMessage(InsAttrRecord, strColmn, "0101");
			}
		}

		if (strAeSubNo == null)
		{
			// エラーメッセージセット
			ApportionMaintenance.addMessage(InsAttrRecord, AE_SUB_NO, "0102");
			return false;
		}
		// Unknown columns only add messages. The result depends solely on AeSubNo being present
		// and parsable with the flag set to true.
		if (ApportionUtil.parseAeSubNo(strAeSubNo, true) == null)
		{
			// エラーメッセージセット
			ApportionMaintenance.addMessage(InsAttrRecord, "AeSubNo["+ strAeSubNo + "]", "0201");
			return false;
		}
		return true;
	}


}
