/*
 * Restores file and meter state after power returns. execProc branches on OdVersion.CENCONTROLLER:
 * it queues folder creation first, then, when it is true, runs meter checks and syncs, removes
 * apportion files whose number is beyond the one in the last Acc 30-minute record, and fills
 * skipped day and month totals through TimeChange, then writes Acc backups for missed periods;
 * otherwise it creates fewer folders and writes Acc backups for sub number 1 only. The
 * XmlDeliverer's FileManager, timer manager and AccAdder are shared by all steps.
 */
package belvinor.apportion.database;

import java.util.Calendar;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.data.Acc30MiLastData;
import belvinor.apportion.database.data.App30MiData;
import belvinor.apportion.database.data.AppB30MiData;
import belvinor.apportion.database.data.AppM30MiData;
import belvinor.apportion.system.FileMkDirAccess;
import belvinor.apportion.system.FileRemoveAccess;
import belvinor.apportion.system.FileTb;

/** 停電復電処理クラス */
public class PowercutResume {
	/**XmlDelivererインスタンス*/
	private XmlDeliverer Manager;
	/**AccAdderインスタンス*/
	private AccAdder InsAccAdder;

	/**コンストラクタ*/
	private PowercutResume() {
		//		処理なし
	}
	/**コンストラクタ
	 * @param	rManager	マネージャインスタンス
	 */
	public PowercutResume(XmlDeliverer rManager) {
		// The private constructor does nothing; the manager and its AccAdder are taken here and
		// used by every later step.
		this();

		Manager = rManager;
		InsAccAdder = rManager.InsAccAdder;
	}

	/**
	 *停電復電処理処理を実行する 
	 */
	public void execProc() {
		if (OdVersion.CENCONTROLLER == true) {
//			フォルダ作成
			createAe200Folders();
//			Ae200復電処理
			execAe200Proc();
//			ACC復電処理
			execAe200ProcAcc();
		} else {
//			フォルダ作成
			createAe50Folders();
//			Ae50復電処理
			execAe50Proc();
		}
	}

	/**
	 * Ae200 フォルダ作成する
	 */
	private void createAe200Folders() {
//		フォルダ存在チェック
		mkdir("/mnt/iffs/data/Apportion/");
		// Base folders are queued before the per-sub folders inside them, so the parents come
		// first in the request order.
		mkdir("/mnt/iffs/log/Apportion/");
		// Data and log folders are created for sub numbers 0 to 4 inclusive.
		for (int i = 0; i <= 4; i++) {
			mkdir(FileTb.FOLDER_APP_DATA_AE[i]);
			mkdir(FileTb.FOLDER_APP_LOG_AE[i]);
		}
	}

	/**
	 * Ae50 フォルダ作成する
	 */
	private void createAe50Folders() {
//		フォルダ存在チェック
		mkdir("/mnt/iffs/log/Apportion/");
		// Only log folders for sub numbers 0 and 1 are needed in this variant.
		mkdir(FileTb.FOLDER_APP_LOG_AE[0]);
		mkdir(FileTb.FOLDER_APP_LOG_AE[1]);
	}

	/**
	 * ディレクトリ作成
	 * @param folderName
	 */
	private void mkdir(String folderName) {
		FileMkDirAccess request = new FileMkDirAccess(folderName);
		// The folder creation is queued with setRequest rather than awaited with getRequest.
		Manager.InsFileManager.setRequest(request);
	}

	/** Ae200 復電処理する */
	private void execAe200Proc() {
		// License and version checks run with alarm change detection paused; the syncs and energy
		// send that follow run with it active again.
		System.out.println("PowercutResume.execAe200Proc()");
//		アラーム状態変化検出しない
		AlertStatus.stopDetectChanged();
//		ライセンスチェック(全メータ)
		Manager.InsApportionManager.InsLicenseCheck.checkLicenseAll();
//		バージョンチェック(全メータ)
		Manager.InsApportionManager.InsVersionCheck.checkVersionAll();
//		アラーム状態変化検出する
		AlertStatus.beginDetectChanged();
//		日付同期(全メータ)
		Manager.InsApportionManager.InsSyncCoreTime.syncAll();
//		締め日同期(全メータ)
		Manager.InsApportionManager.InsSyncClosingDay.syncAll();
//		電気エネルギー累積送信(全メータ)
		Manager.InsApportionManager.InsElectricEnergy.sendRecordAll();
		
		Acc30MiLastData tmpData = new Acc30MiLastData();
		// If the last Acc 30-minute record cannot be opened, the file removal and day/month fill
		// are skipped; the checks and syncs above have already run.
		if (!tmpData.open(Manager.InsFileManager)) {
			return;
		}
		//		現在時刻取得
		Calendar nowTime = Manager.InsTimerManager.getCalendarNow();
//		ACC最終時刻取得
		Calendar lastTime = tmpData.getTimeStamp();
//		按分Noより後の按分ファイル削除
		deleteApportionFile(tmpData.getApportionNo());
//		時間補完件数計算
		TimeChange timeChange = new TimeChange(Manager);
//		日指定ダミー分集計
		if (timeChange.pass1Day(lastTime, nowTime)) {
			// Totals are built from the last Acc time, not from the current time.
			timeChange.totalDay(lastTime);
		}
//		月指定ダミー分集計
		if (timeChange.pass1MoForward(lastTime, nowTime)) {
			// Month totals use pass1MoForward, while the day case uses pass1Day.
			timeChange.totalMo(lastTime);
		}
	}

	/** Ae200 復電処理する(Acc) */
	private void execAe200ProcAcc() {
		// 現在時刻取得
		Calendar presentTime = Manager.InsTimerManager.getCalendarNow();
		// 前回積算時刻取得(FileIndex経由)
		Calendar lastTime = getLastDate(0);
		// Null means neither an Acc30Mi nor an AccM30Mi file was found for sub number 0, so no
		// backup is written.
		if (lastTime != null) {
			// 時間補完件数計算
			TimeChange timeChange = new TimeChange(Manager);
			// 30分指定ダミー分集計
			if (timeChange.pass30Mi(lastTime, presentTime)) {
				// 旧積算時刻 + 30分
				Calendar operate = (Calendar) lastTime.clone();
				// Example: last time 10:00 and now 10:45 gives 10:30, which is before now, so an
				// Acc30Mi backup is written for 10:30; if the +30 minutes is not before now, no
				// 30-minute backup is written.
				operate.add(Calendar.MINUTE, 30);
				// 旧30分経過
				if (operate.before(presentTime)) {
					// 旧積算時刻 + 30分を渡し、旧累積ファイルを生成
					InsAccAdder.backupAccData("Acc30Mi", operate);
				}
			}
			// 日指定ダミー分集計
			if (timeChange.pass1Day(lastTime, presentTime)) {
				// 旧積算時刻 + 1日
				Calendar operate = (Calendar) lastTime.clone();
				// Unlike the 30-minute case, the day backup has no before-now check; pass1Day
				// alone decides.
				operate.add(Calendar.DAY_OF_MONTH, 1);
				// 旧日経過
				// 旧積算時刻 + 1日を渡し、旧累積ファイルを生成
				InsAccAdder.backupAccData("AccD", operate);
			}
		}
	}
	
	/**
	 * Ae50 復電処理する
	 * 
	 */
	private void execAe50Proc() {
		// 現在時刻取得
		Calendar presentTime = Manager.InsTimerManager.getCalendarNow();
		// 前回積算時刻取得(FileIndex経由)
		Calendar lastTime = getLastDate(1);
		// Same steps as the Acc resume above, but reading sub number 1.
		if (lastTime != null) {
			// 時間補完件数計算
			TimeChange timeChange = new TimeChange(Manager);
			// 30分指定ダミー分集計
			if (timeChange.pass30Mi(lastTime, presentTime)) {
				// 旧積算時刻 + 30分
				Calendar operate = (Calendar) lastTime.clone();
				operate.add(Calendar.MINUTE, 30);
				// 旧30分経過
				if (operate.before(presentTime)) {
					// 旧積算時刻 + 30分を渡し、旧累積ファイルを生成
					InsAccAdder.backupAccData("Acc30Mi", operate);
				}
			}
			// 日指定ダミー分集計
			if (timeChange.pass1Day(lastTime, presentTime)) {
				// 旧積算時刻 + 1日
				Calendar operate = (Calendar) lastTime.clone();
				operate.add(Calendar.DAY_OF_MONTH, 1);
				// 旧日経過
				// 旧積算時刻 + 1日を渡し、旧累積ファイルを生成
				InsAccAdder.backupAccData("AccD", operate);
			}
		}
	}
	
	/**
	 * 前回積算時刻取得
	 * @param aeSubNo AE-sub番号
	 * @return Acc30Mi/AccM30Miファイルの新しい方の時刻(両方なしの場合はnull)
	 */
	private Calendar getLastDate(int aeSubNo) {
//		FileIndex取得
		FileIndex fileIndex = FileIndex.createInstance(Manager);
//		・AccMiフォルダ更新確認
		Calendar lastTimeAcc = fileIndex.getCalendar( //
			aeSubNo, fileIndex.getRecentFileName(aeSubNo, "Acc30Mi"));
//		・AccMMiフォルダ更新確認
		Calendar lastTimeAccM = fileIndex.getCalendar( //
			aeSubNo, fileIndex.getRecentFileName(aeSubNo, "AccM30Mi"));
//		時刻チェック
		if (lastTimeAcc == null) {
			// If either time is missing the other is returned, so null comes back only when both
			// are missing.
			return lastTimeAccM;
		}
		if (lastTimeAccM == null) {
			return lastTimeAcc;
		}
		// On equal times the AccM30Mi time is returned.
		return lastTimeAcc.after(lastTimeAccM) ? lastTimeAcc : lastTimeAccM;
	}

	/** 按分Noより後のApp30Mi,AppM30Miファイルを削除する
	 * @param apportionNo 按分No
	 */
	private void deleteApportionFile(int apportionNo) {
		FileIndex fileIndex = FileIndex.createInstance(Manager);
//		Ae200のApp30Miファイル削除
		App30MiData lastData = new App30MiData();
		// App30Mi is checked for sub numbers 1 to 4 only, while AppM30Mi below covers 0 to 4.
		for (int i = 1; i <= 4; i++) {
			String folder = FileTb.FOLDER_APP_LOG_AE[i];
//			直近ファイル名取得
			String fileName = fileIndex.getRecentFileName(i, "App30Mi");
//			直近ファイルオープン
			if (lastData.open(Manager.InsFileManager, i, fileName)) {
				// Only files with a strictly greater apportion number are removed; an equal number
				// is kept.
				if (lastData.getApportionNo() > apportionNo) {
//					按分No > 渡された按分Noの場合、直近ファイル削除
					FileRemoveAccess request =
						new FileRemoveAccess(folder, fileName);
					Manager.InsFileManager.setRequest(request);
				}
			}
		}
//		Ae200のAppM30Miファイル削除
		if (Manager.InsApportion.getMeterConnection() == 1) {
			// One data object is reused for every sub number; each open reloads it.
			AppM30MiData lastDataM = new AppM30MiData();
			for (int i = 0; i <= 4; i++) {
				String folder = FileTb.FOLDER_APP_LOG_AE[i];
//				直近ファイル名取得
				String fileName = fileIndex.getRecentFileName(i, "AppM30Mi");
//				直近ファイルオープン
				if (lastDataM.open(Manager.InsFileManager, i, fileName)) {
					if (lastDataM.getApportionNo() > apportionNo) {
//						按分No > 渡された按分Noの場合、直近ファイル削除
						FileRemoveAccess request =
							new FileRemoveAccess(folder, fileName);
						Manager.InsFileManager.setRequest(request);
					}
				}
			}
		}
//		AppB30Mi_Tempファイル削除
		AppB30MiData lastDataB = new AppB30MiData();
		for (int i = 0; i <= 4; i ++) {
			// Sub numbers whose temp file cannot be opened are skipped and nothing is removed
			// there.
			if (lastDataB.open(Manager.InsFileManager, i, true) != true) {
//				業務ファイル開閉失敗の場合、次のフォルダへ
				continue;
			}
//			按分No一致する場合、保存
			if (lastDataB.getApportionNo() == apportionNo) {
				// A temp record with the same apportion number is saved before removal; any other
				// number is discarded with the temp file.
				lastDataB.save(Manager.InsFileManager, i, false);
			}
//			AppB30Mi_Temp削除
			FileRemoveAccess removeReq = new FileRemoveAccess(FileTb.FOLDER_APP_LOG_AE[i], "AppB30Mi_Temp");
			// The temp file is removed for every sub number that opened, whether or not it was
			// saved.
			Manager.InsFileManager.setRequest(removeReq);
		}
	}

}
