/*
 * On a CEN controller, copies result files from each enabled AE into this unit's own log folders.
 * A file is copied when the apportion-file manager has a request for it and the local FileIndex
 * does not already list it under that name. watchAcc30Mi handles "Acc30Mi" and "AccM30Mi" for the
 * time rounded to 30 minutes and then runs DataCheck, while watchAccD handles "AccD" and "AccMD"
 * for the time rounded to the day. Both end by pruning old files of their kind, and each copy goes
 * from one fixed folder on the source AE to that AE's own folder on address 0. On other
 * controllers both methods do nothing, and watchAcc30Mi returns true.
 */
package belvinor.apportion.database;

import java.util.Calendar;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.control.EecManager;
import belvinor.apportion.database.check.DataCheck;
import belvinor.apportion.system.FileTb;

public class AccMonitor {

	/**
	 * Index into FOLDER_APP_LOG_AE that names the folder read on the source AE.
	 */
	protected static final int MON_OFFSET = 1;

	private XmlDeliverer Manager;

	/** データチェッククラス */
	private DataCheck InsDataCheck;

	/**
	 * コンストラクタ
	 */
	private AccMonitor() {
	}

	/**
	 * コンストラクタ
	 * 
	 * @param deliverer
	 */
	public AccMonitor(XmlDeliverer deliverer) {
		this();
		Manager = deliverer;
		InsDataCheck = new DataCheck(deliverer);
	}

	/**
	 * 30分集計ファイルの取込有無をチェック
	 * 
	 * @return フラグ
	 */
	public boolean watchAcc30Mi(Calendar currentTime) {

		// Stays true unless the CEN branch runs DataCheck, whose result is then returned.
		boolean status = true;

		// 30分丸め
		Calendar cal30miRoundTime = ApportionUtil.getRound30Mi(currentTime);

		//
		//
		// ＣＥＮ１コン１系
		//
		//

		if (OdVersion.CENCONTROLLER) {

			int[] aeIdAry;
			ApportionFileRecord afr;

			// 有効なAE一覧の取得
			aeIdAry = Manager.InsApportionManager.getEnableAeSubNo(false, true);

			for (int loop = 0; loop < aeIdAry.length; loop++) {

				// 30分実績ファイルの取込有無をチェック
				afr = Manager.InsApportionFile.getRequestApportionFile(aeIdAry[loop],
						1, "Acc30Mi", cal30miRoundTime);

				// AE200内に同一ファイルが存在しないかチェック
				if (afr != null && existAe200File(aeIdAry[loop], "Acc30Mi", cal30miRoundTime, afr.getFileName()) == false) {

					// 存在しない場合は取込み
					getAccFile(aeIdAry[loop], afr.getFileName());

				}

				// 30分集計値ファイルの取込有無をチェック
				ApportionFileRecord accmafr = Manager.InsApportionFile.getRequestApportionFile(aeIdAry[loop],
						1, "AccM30Mi", cal30miRoundTime);

				// A missing AccM30Mi request skips only that kind, because the Acc30Mi check above
				// has already run for this AE.
				if (accmafr == null) {
					continue;
				}

				// AE200内に同一ファイルが存在しないかチェック
				if (existAe200File(aeIdAry[loop], "AccM30Mi", cal30miRoundTime, accmafr.getFileName()) == false) {

					// 存在しない場合は取込み
					getAccFile(aeIdAry[loop], accmafr.getFileName());

				}
			}

			// 30分集計値※ファイルの削除（終了処理）
			PastFileRemover insPastFileRemover = new PastFileRemover(Manager.InsFileManager);
			// Pruning and the data check run even when nothing was copied.
			insPastFileRemover.delete30MiAe200();

			// 30分実績取得時の自動チェック
			status = InsDataCheck.checkData(cal30miRoundTime);

		}

		return status;

	}

	/**
	 * 当日・当月集計ファイルの取込有無をチェック
	 */
	public void watchAccD(Calendar currentTime) {

		ApportionFileRecord afr;
		ApportionFileRecord accmafr;

		// 丸め処理
		Calendar calcuTime = ApportionUtil.getRoundD(currentTime);

		//
		//
		// ＣＥＮ１コン１系
		//
		//
		if (OdVersion.CENCONTROLLER) {

			int[] aeIdAry;

			// 有効なAE一覧の取得
			aeIdAry = Manager.InsApportionManager.getEnableAeSubNo(false, true);

			for (int loop = 0; loop < aeIdAry.length; loop++) {

				// 当日実績ファイルの取込有無をチェック
				afr = Manager.InsApportionFile.getRequestApportionFile(aeIdAry[loop],
						1, "AccD", calcuTime);

				// ファイル存在の有無を確認する
				if (afr != null && existAe200File(aeIdAry[loop], "AccD", calcuTime, afr.getFileName()) == false) {

					// 存在しない場合は取込み
					getAccFile(aeIdAry[loop], afr.getFileName());

				}

				// 当日集計値ファイルの取込有無をチェック
				accmafr = Manager.InsApportionFile.getRequestApportionFile(aeIdAry[loop],
						1, "AccMD", calcuTime);

				if (accmafr == null) {
					continue;
				}

				// AE200内に同一ファイルが存在しないかチェック
				if (existAe200File(aeIdAry[loop], "AccMD", calcuTime, accmafr.getFileName()) == false) {

					// 存在しない場合は取込み
					getAccFile(aeIdAry[loop], accmafr.getFileName());

				}
			}

			// 当日集計値ファイルの（終了処理）
			PastFileRemover insPastFileRemover = new PastFileRemover(Manager.InsFileManager);
			// Unlike the 30-minute path, the daily path runs no data check after pruning.
			insPastFileRemover.deleteDAe200();

		}
	}

	/**
	 * 指定したファイルがAE200内に存在するかチェック
	 * 
	 * @param sourceAeId
	 *            送信元AE番号
	 * @param acckind
	 *            ファイル種別
	 * @param calchkMinute
	 *            対象時刻
	 * @param filename
	 *            ファイル名
	 * @return boolean true：存在する false：存在しない
	 */
	private boolean existAe200File(int sourceAeId, String acckind, Calendar calchkMinute, String filename) {

		FileIndexRecord fileIndexRecord = null;
		FileIndex inst = FileIndex.getInstance();

		// The lookup key is the AE number, the kind and the target time as a date-time string. The
		// method returns true only when a record exists and names the same file, so a different
		// file name for the same slot is copied again.
		fileIndexRecord = inst.getRecord(sourceAeId, acckind, StringUtil.toDateTimeString(calchkMinute));

		// 実績ファイルはない場合
		if (fileIndexRecord == null) {
			return false;
		}

		// 設定したファイルが取り込まれていなければfalseを返す
		if (fileIndexRecord.getFileName().equals(filename) == false) {
			return false;
		}

		// 指定したファイル存在
		return true;

	}

	/**
	 * AE200へ実績ファイルの取り込み
	 * 
	 * @param sourceAeId
	 *            送信元AE番号
	 * @param filename
	 *            ファイル名
	 */
	private void getAccFile(int sourceAeId, String filename) {

		// コピー元ファイルパス
		String sourceFilePath = EecManager.getFilePath(sourceAeId, FileTb.FOLDER_APP_LOG_AE[MON_OFFSET] + filename);

		// コピー先ファイルパス作成
		String distFilePath = EecManager.getFilePath(0, FileTb.FOLDER_APP_LOG_AE[sourceAeId] + filename);

		// ファイルコピー
		EecManager.copy(sourceFilePath, distFilePath, null);

		return;

	}

}
