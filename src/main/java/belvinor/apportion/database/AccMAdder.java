/*
 * Keeps count totals for each controller and core for two kinds of aggregation, a 30-minute one
 * ("AccM30Mi") and a daily one ("AccMD"), and writes them to backup files. The totals live in two
 * grids indexed by MC address 0–50 and core 1–5. mainControl is the periodic driver: on scheduled
 * minutes it sets round flags, rebuilds records through createAccountMRecord from the
 * MnetManager's sample data, then saves them with backupAccMData. resume loads the newest backup
 * of each kind into the grids and starts a recovery mode. In that mode mainControl retries
 * building records after each minute of elapsed timer time until both kinds are rebuilt. The
 * round, init, resume and time-change flags carry this state between calls.
 */
package belvinor.apportion.database;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.data.AccM30MiData;
import belvinor.apportion.database.data.AccMDData;
import belvinor.apportion.database.data.AccMData;
import belvinor.apportion.database.data.AccMDataRecord;
import belvinor.apportion.database.data.FuncFLData;

/**
 * Manager and TagName, assigned in the public constructor, and init and endRestore, called by
 * resume, are not declared here and come from OpenDuet.
 */
public class AccMAdder extends OpenDuet {

	/** タグ名 */
	private static final String TAG_NAME = "AccMAdder";

	/** MC番号（最大・最小） */
	private static final int MC_ADDRESS_MAX = 50;
	/**
	 * Address 0 is a real controller slot, so loops run from 0 through 50 inclusive and each grid
	 * has 51 rows.
	 */
	private static final int MC_ADDRESS_MIN = 0;

	/** コア番号（最大・最小） */
	private static final int CORE_INDEX_MAX = 5;
	/**
	 * Cores are numbered from 1, so column 0 of each grid is allocated but never filled and stays
	 * null.
	 */
	private static final int CORE_INDEX_MIN = 1;

	/** カウント番号（最大・最小） */
	private static final int COUNT_NO_MAX = 4;
	/**
	 * Count numbers 1–4 index both the unit array returned by getUnit and the per-MC sample array,
	 * whose slot 0 is unused.
	 */
	private static final int COUNT_NO_MIN = 1;

	/** 利用しないときの設定配列の内容 */
	private static final int DISABLE_VALUE = -1;

	/** 空文字 */
	private static final String UNIT_NOP = "";

	/** 集計処理間隔[msec] */
	private static long MAIN_COUNTER_LIMIT = 60 * 1000;

	/** 30分集計値バックアップデータ配列 */
	private AccountMRecord[][] accM30MiValueData;

	/** 当日集計値データ配列 */
	private AccountMRecord[][] accMDValueData;

	/** メインカウンタ */
	private long mainCounter;

	/** 30分集計値処理開始フラグ */
	private boolean round30miFlag = false;

	/** 当日集計値処理開始フラグ */
	private boolean roundDFlag = false;

	/** 30分集計値処理中フラグ */
	private boolean init30miFlag = false;

	/** 当日集計値処理中フラグ */
	private boolean initDFlag = false;

	/** リカバリ処理中フラグ */
	private boolean ResumeFlag = false;

	/** 時刻変更検出フラグ */
	private boolean TimeChangFlag = false;

	/**
	 * Fills every core slot 1–5 of both grids with a record stamped with a fixed day, so
	 * createAccountMRecord can call isCount on any slot without a null check, and any sample
	 * stamped on another day yields a new record.
	 */
	private AccMAdder() {

		/** MC番号inMAX + 1個の配列の生成 */
		accM30MiValueData = new AccountMRecord[MC_ADDRESS_MAX + 1][CORE_INDEX_MAX + 1]; // [0～50][1～5]

		// MC1個につき、コア番号inCORE_INDEX_MAX + 1の配列の生成
		// コア番号の１原点化を兼ねて最大値 + 1コ分生成し、[0]番目の配列の不使用とする
		for (int i = MC_ADDRESS_MIN; i <= MC_ADDRESS_MAX; i++) {

			for (int j = CORE_INDEX_MIN; j <= CORE_INDEX_MAX; j++) {
				accM30MiValueData[i][j] = new AccountMRecord(1970, 1, 1);
			}

		}

		/** MC番号inMAX + 1個の配列の生成 */
		accMDValueData = new AccountMRecord[MC_ADDRESS_MAX + 1][CORE_INDEX_MAX + 1];

		// MC1個につき、コア番号inCORE_INDEX_MAX + 1の配列の生成
		// コア番号の１原点化を兼ねて最大値 + 1コ分生成し、[0]番目の配列の不使用とする
		for (int i = MC_ADDRESS_MIN; i <= MC_ADDRESS_MAX; i++) {

			for (int j = CORE_INDEX_MIN; j <= CORE_INDEX_MAX; j++) {
				accMDValueData[i][j] = new AccountMRecord(1970, 1, 1);
			}

		}

		/** メインカウンタ */
		mainCounter = 0;
	}

	/**
	 * コンストラクタ
	 * 
	 * @param deliverer
	 */
	public AccMAdder(XmlDeliverer deliverer) {
		// The private constructor runs first, so both grids exist before the deliverer is stored.
		this();
		Manager = deliverer;
		TagName = TAG_NAME;
	}

	/**
	 * メイン処理
	 */
	public void mainControl() {

		// ＣＥＮ，ＥＸＰ以外は処理しない
		if (!(OdVersion.CENCONTROLLER || OdVersion.EXPCONTROLLER)) {
			return;
		}

		// Current and previous timer readings; the minute comparison further down starts the
		// schedule only on the call where the minute changes.
		Calendar calNow = Manager.InsTimerManager.getCalendarNow();
		Calendar calPrev = Manager.InsTimerManager.getCalendarPrev();

		// 時刻変更検出
		if (!(StringUtil.toDateTimeString(calNow).equals(StringUtil.toDateTimeString(calPrev)))) {

			// 時刻変更の場合
			if (Manager.InsTimerManager.isTimeChange()) {

				// Only a forward jump starts recovery mode, and a backward change is ignored here;
				// clearing the init flags makes the recovery branch rebuild both kinds from
				// samples again.
				if (calNow.after(calPrev)) {

					// 時刻変更検出
					TimeChangFlag = true;

					// 処理フラグを全落とし
					init30miFlag = false;
					initDFlag = false;

				}
			}
		}

		// リカバリ/時刻変更時に動作
		if (ResumeFlag || TimeChangFlag) {

			long timeNow = Manager.InsTimerManager.getTimeNow();
			long timePrev = Manager.InsTimerManager.getTimePrev();

			// Elapsed time accumulates only while the clock moves forward. For example, two calls
			// whose readings are 30 000 ms apart bring mainCounter to 60 000, which reaches
			// MAIN_COUNTER_LIMIT.
			if (timeNow > timePrev) {
				mainCounter += timeNow - timePrev;
			}

			// 集計処理間隔の経過後に集計値を作成する
			if (mainCounter >= MAIN_COUNTER_LIMIT) {

				// The counter is reset before the monitor check, so when monitoring is disabled
				// the next attempt still waits another full minute.
				mainCounter = 0;
				FuncFLData checkFromFuncFLData = new FuncFLData();
				checkFromFuncFLData.open(Manager.InsFileManager);

				// モニタフラグチェック
				// 処理の実行有無を判断、いずれかが有効な場合に処理を実行するものとする
				boolean check = checkFromFuncFLData.isEnable(Manager.InsTimerManager, 3)
						|| checkFromFuncFLData.isEnable(Manager.InsTimerManager, 16);

				// いずれも無効な場合は処理しない
				if (!check) {
					// This return also skips the scheduled part below for this call.
					return;
				}

				// 30分集計値バックアップファイル作成処理
				if (!init30miFlag) {
					// Success means at least one core record got a newer time stamp and counts; on
					// failure init stays false and the build is retried after the next minute.
					if (createAccountMRecord("AccM30Mi")) {
						init30miFlag = true;
						// Setting the round flag makes this same call write a backup below. The
						// second createAccountMRecord there finds the time stamps unchanged and
						// leaves the records as built.
						round30miFlag = true; // 丸め処理起動フラグ設定
					}
				}

				// 当日・当月集計値バックアップファイル作成処理
				if (!initDFlag) {

					if (createAccountMRecord("AccMD")) {
						initDFlag = true;
						roundDFlag = true; // 丸め処理起動フラグ設定
					}
				}

			}
		}

		int hour = calNow.get(Calendar.HOUR_OF_DAY);
		int minute = calNow.get(Calendar.MINUTE);

		// 定周期
		if (minute != calPrev.get(Calendar.MINUTE)) {

			// Minutes 5 and 35 start the 30-minute round, while the daily round starts only at
			// 00:05, so at 00:05 both flags are set in the same call.
			if (minute == 5 || minute == 35) {
				// 30分集計値処理
				round30miFlag = true; // 丸め処理起動フラグ設定
			}

			if ((hour == 0 && minute == 5)) {
				// 当日・当月集計値処理
				roundDFlag = true; // 丸め処理起動フラグ設定
			}

			//
			// 以下、処理フラグ設定時（処理前）の処理
			//
			if (round30miFlag || roundDFlag) {

				// モニタフラグチェック

				FuncFLData monitorFuncFLData = new FuncFLData();
				monitorFuncFLData.open(Manager.InsFileManager);

				// 処理の実行有無を判断、いずれかが有効な場合に処理を実行するものとする
				boolean monitor = monitorFuncFLData.isEnable(Manager.InsTimerManager, 3)
						|| monitorFuncFLData.isEnable(Manager.InsTimerManager, 16);

				// When monitoring is disabled, both pending rounds are dropped, not deferred, and
				// the end-of-recovery check below is skipped.
				if (!monitor) {
					// モニタ実行でない場合は処理しない
					round30miFlag = false;
					roundDFlag = false;

					return;
				}
			}

		}

		//
		// 以下、処理フラグ設定済み（処理準備完了）の処理
		//
		if (round30miFlag) {

			// 30分集計値バックアップファイル作成処理
			createAccountMRecord("AccM30Mi");

			// 集計値をバックアップファイルに出力
			backupAccMData("AccM30Mi", calNow);

			round30miFlag = false;
			// Setting init lets the recovery-complete test below treat this kind as done; outside
			// recovery the flag stays set until the other kind also completes.
			init30miFlag = true;
		}

		if (roundDFlag) {

			// 当日・当月集計値バックアップファイル作成処理
			createAccountMRecord("AccMD");

			// 集計値をバックアップファイルに出力
			backupAccMData("AccMD", calNow);

			roundDFlag = false;
			initDFlag = true;
		}

		// リカバリ/時刻変更処理の終了
		if (init30miFlag && initDFlag) {
			// Both kinds are rebuilt, so recovery mode ends and both init flags reset. In normal
			// running this happens at 00:05, when both rounds run in one call.
			ResumeFlag = false;
			TimeChangFlag = false;
			init30miFlag = false;
			initDFlag = false;
		}

	}

	/**
	 * 前回停止以降の復旧処理
	 * 
	 * @return 復旧処理の終了ステータス
	 */
	public boolean resume() {

		// リストア開始
		boolean status = true;

		// 初期化処理
		init(true);

		// リカバリデータ復元処理 実行

		// 30分集計値バックアップファイル読み込み処理
		resumeAccMData("AccM30Mi");
		// 当日・当月集計値バックアップファイル読み込み処理
		resumeAccMData("AccMD");
		// Recovery mode is started even if neither backup could be read, because the results of
		// resumeAccMData are ignored.
		ResumeFlag = true;

		// リストア終了
		endRestore();

		// status is never changed, so resume always returns true.
		return status;
	}

	/**
	 * 30分集計時:対象処理コアインデックスの取得 当日・当月集計時:全コアインデクスの取得(1～5)
	 * 
	 * @return 対象のコア番号
	 */
	private Vector getCoreIndexes(String acckindM) {

		// Holds Integer core numbers; for an unrecognised kind it is returned empty, so every core
		// counts as outside the target set.
		Vector indexes = new Vector();

		// 30分集計値の場合は直前の30分コアタイマからコアNoを取得
		if ("AccM30Mi".equals(acckindM)) {

			Calendar calNow = Manager.InsTimerManager.getCalendarNow();

			// 集計時刻の30丸め
			Calendar cal30Mi = ApportionUtil.getRound30Mi(calNow);

			// 集計時刻算定（終了時刻）
			Calendar cal = (Calendar) cal30Mi.clone();

			// 集計時刻算定（開始時刻）
			cal30Mi.add(Calendar.MINUTE, -30);
			// Asks the sync manager which cores fall in the half hour that ends at the rounded
			// time; for example, a rounded 10:30 gives the window from 10:00 to 10:30.
			Vector v = Manager.InsAccountSync.searchCoreIndex(cal30Mi, cal);
			indexes.addAll(v);
		}
		// 当日・当月集計値の場合は全コア配列とする
		else if ("AccMD".equals(acckindM)) {

			for (int i = CORE_INDEX_MIN; i <= CORE_INDEX_MAX; i++) {
				indexes.add(new Integer(i));

			}

		}

		return indexes;
	}

	/**
	 * 4カウントの速度データよりコアのカウント値を算定処理
	 * 
	 * @param acckindM
	 *            集計間隔区分
	 * @return true:カウント値を更新した false:更新なし
	 */
	private boolean createAccountMRecord(String acckindM) {

		//
		// カウント値計算処理
		//

		boolean status = false;

		//
		// MC接続最大(0～50)分実施
		//
		for (int mcAddress = MC_ADDRESS_MIN; mcAddress <= MC_ADDRESS_MAX; mcAddress++) {

			// MCの4カウント速度データの保持用配列
			// 1～4カウント迄（いずれかのカウントが接続されている場合のみ生成）
			AccountMSmpData mcSmpData[] = null;

			// 速度データの取得失敗の有無
			boolean failed = false;

			// Entries 1–4 are read, so the array needs at least five elements; an empty string
			// marks a count with no unit, and no sample is fetched for it.
			String[] recordUnitArray = Manager.InsMnetManager.getUnit(mcAddress);
			// サンプリングデータの呼び出し
			for (int countNo = COUNT_NO_MIN; countNo <= COUNT_NO_MAX; countNo++) {

				// 単位が存在しない場合、速度データの読み込みは行わない
				if (!UNIT_NOP.equals(recordUnitArray[countNo])) {

					AccountMSmpData smpData;

					// 30分平均値記録ファイル
					if ("AccM30Mi".equals(acckindM)) {

						// 指定MC毎のカウント速度の呼び出し
						smpData = Manager.InsMnetManager.getAccountM30MiSmpData(mcAddress, countNo);

					}
					// 当日・当月実績管理ファイル
					else if ("AccMD".equals(acckindM)) {

						// 指定MC毎のカウント速度の呼び出し
						smpData = Manager.InsMnetManager.getAccountMSmpData(mcAddress, countNo);

					}
					// 分集計区分の異常(想定外)
					else {
						// Returns false here, because any MC that could have been updated earlier
						// would also have had a unit and reached this branch.
						return status;
					}

					// MCデータの取得に失敗した場合は当該MCの処理を行わない
					if (smpData == null) {
						// One missing sample drops the whole MC, so its stored records stay
						// unchanged for this call.
						failed = true;
						break;
					}

					if (mcSmpData == null) {
						// The array is created only once a count has a unit, so a null array means
						// the MC has no units at all.
						mcSmpData = new AccountMSmpData[COUNT_NO_MAX + 1];
					}
					mcSmpData[countNo] = smpData;

				}

			}

			// いずれかのカウントにMCが繋がっていれば次の処理へ進む
			if (!failed && mcSmpData != null) {

				Vector coreIdxV = getCoreIndexes(acckindM);

				AccountMRecord accMRc;
				for (int defCoreIndex = CORE_INDEX_MIN; defCoreIndex <= CORE_INDEX_MAX; defCoreIndex++) {

					// 30分集計値の場合
					if ("AccM30Mi".equals(acckindM)) {

						// Null means the samples are no newer than the stored record or disagree
						// on their time, and the slot is then left as it is.
						accMRc = createAccountM30MiRecord(mcSmpData, accM30MiValueData[mcAddress][defCoreIndex]);

						// 集計対象の時刻が新しい場合のみ処理する
						if (accMRc != null) {

							// 集計値取得済みで対象コアでない場合
							if (accM30MiValueData[mcAddress][defCoreIndex].isCount()
									&& !coreIdxV.contains(new Integer(defCoreIndex))) {
								// 新しい積算値は前回の積算値をコピーするのみ
								accMRc.setCount(accM30MiValueData[mcAddress][defCoreIndex]);

							} else {

								// Target cores, and cores with no counts yet, take fresh per-core
								// values from each connected count; unconnected counts stay unset.
								for (int i = 1; i <= 4; i++) {
									AccountMSmpData smp = mcSmpData[i];
									if (smp == null) {
										continue;
									}
									accMRc.setCount(i, smp.getCoreCount(defCoreIndex));

								}

							}

							// Only a record that ended up with counts replaces the stored one, and
							// each replacement makes the method return true.
							if (accMRc.isCount()) {
								accM30MiValueData[mcAddress][defCoreIndex] = accMRc;
								status = true;
							}

						}

					}
					// 当日・当月集計値の場合
					else if ("AccMD".equals(acckindM)) {

						accMRc = createAccountMDRecord(mcSmpData, accMDValueData[mcAddress][defCoreIndex]);

						if (accMRc != null) {

							// 集計値取得済みで対象コアでない場合
							if (accMDValueData[mcAddress][defCoreIndex].isCount()
									&& !coreIdxV.contains(new Integer(defCoreIndex))) {
								// 新しい積算値は当日積算値を元にコピーするのみ
								accMRc.setCount(accMDValueData[mcAddress][defCoreIndex]);
							} else {

								for (int i = 1; i <= 4; i++) {
									AccountMSmpData smpData = mcSmpData[i];
									if (smpData == null) {
										continue;
									}
									accMRc.setCount(i, smpData.getCoreCount(defCoreIndex));
								}

							}

							if (accMRc.isCount()) {
								accMDValueData[mcAddress][defCoreIndex] = accMRc;
								status = true;
							}

						}

					}
					// その他
					else {
						return false;
					}

				}

			}

		}

		return status;
	}

	/**
	 * 複数カウントの集計間隔区分が30分の場合に使用するデータを取得
	 * 
	 * @param smpDatas
	 *            速度データの配列
	 * @param accMRecord
	 *            積算値バックアップデータ
	 * @return 算出された積算値データ
	 */
	private static AccountMRecord createAccountM30MiRecord(AccountMSmpData[] smpDatas, AccountMRecord accMRecord) {

		AccountMSmpData dstData = null;

		for (int i = 1; i <= 4; i++) {

			// (1～)4数のいずれか接続なしの場合、データなし
			if (smpDatas[i] == null) {
				continue;
			}

			// 速度データが書き込まれたかのチェック
			if (dstData == null) {

				// The first connected count's sample is the reference. For example, a stored
				// record stamped 10:30 with samples at 11:00 on counts 1 and 3 yields a new 11:00
				// record, while samples at 10:30 yield null.
				dstData = smpDatas[i];

				// 30分集計値バックアップデータの初期化確認(NEWかのチェック)
				if ((accMRecord != null) && // データが存在する
						(dstData.getMinute() == accMRecord.getMinute()) && // 分
						(dstData.getHour() == accMRecord.getHour()) && // 時
						(dstData.getDay() == accMRecord.getDay()) && // 日
						(dstData.getMonth() == accMRecord.getMonth()) && // 月
						(dstData.getYear() == accMRecord.getYear())) {

					// AccMDataに書き込まれるのを待つ（同一時刻でまだ書き込まれていないため）
					return null;

				}

			} else {

				// (1～)4数のいずれかの速度データの時刻が一致しない場合
				// 取得失敗とする
				if ((smpDatas[i].getMinute() != dstData.getMinute()) || (smpDatas[i].getHour() != dstData.getHour())
						|| (smpDatas[i].getDay() != dstData.getDay()) || (smpDatas[i].getMonth() != dstData.getMonth())
						|| (smpDatas[i].getYear() != dstData.getYear())) {

					// Another count stamped at a different time, such as 11:00 against 10:30,
					// makes the set inconsistent, so nothing is built.
					return null;

				}

			}

		}

		// 速度データなし
		if (dstData == null) {
			return null;
		}

		// Only the time stamp is set here; the caller fills in the counts.
		AccountMRecord dstRc = new AccountMRecord(dstData.getYear(), dstData.getMonth(), dstData.getDay(), dstData.getHour(),
				dstData.getMinute());

		return dstRc;

	}

	/**
	 * 複数カウントの集計間隔区分が当日・当月の場合に使用するデータを取得
	 * 
	 * @param smpDatas
	 *            読み取り書き込みを行う速度データの配列
	 * @param accMRecord
	 *            積算値バックアップデータ
	 * @return 算出された積算値データ
	 */
	private static AccountMRecord createAccountMDRecord(AccountMSmpData[] smpDatas, AccountMRecord accMRecord) {

		AccountMSmpData dstData = null;

		for (int i = 1; i <= 4; i++) {

			if (smpDatas[i] == null) {
				continue;
			}

			if (dstData == null) {
				dstData = smpDatas[i];

				// Only year, month and day are compared, so a second call on the same day returns
				// null whatever the hour.
				if ((accMRecord != null) && (dstData.getDay() == accMRecord.getDay()) && // 日
						(dstData.getMonth() == accMRecord.getMonth()) && // 月
						(dstData.getYear() == accMRecord.getYear())) {

					// AccMDataに書き込まれるのを待つ（同一時刻でまだ書き込まれていないため）
					return null;
				}

			} else {

				if ((smpDatas[i].getDay() != dstData.getDay()) || (smpDatas[i].getMonth() != dstData.getMonth())
						|| (smpDatas[i].getYear() != dstData.getYear())) {

					return null;
				}

			}

		}

		// 速度なし
		if (dstData == null) {
			return null;
		}

		AccountMRecord dstRc = new AccountMRecord(dstData.getYear(), dstData.getMonth(), dstData.getDay());

		return dstRc;

	}

	/**
	 * 積算値データのバックアップ
	 * 
	 * @param acckindM
	 *            集計間隔区分
	 * @param calNow
	 *            現在時刻
	 */
	public void backupAccMData(String acckindM, Calendar calNow) {

		AccMDataRecord accMDRc = null;
		AccountMRecord[][] accMValueData = null;
		int count = 0;
		AccMData accMData = null;

		//
		// バックアップファイルの書き込み
		//
		// 分集計値ファイルの指定
		if (acckindM.equals("AccM30Mi")) {

			accMData = new AccM30MiData();
			// The grid itself is referenced, not copied, so values are read as they currently
			// stand.
			accMValueData = accM30MiValueData; // 配列読み込み先の指定

		} else if (acckindM.equals("AccMD")) {

			accMData = new AccMDData();
			accMValueData = accMDValueData;

		} else {
			return;
		}

		// 接続しているMC番号の取得
		Vector v = existMCp();

		if (v == null) {
			return;
		}
		Enumeration enu = v.elements();

		// 制御機器（MC本体）個別配列ループ
		while (enu.hasMoreElements()) {

			// MC 0 can appear several times, once for each of its counts with a unit, and is
			// handled once per occurrence.
			int mcNo = ((Integer) enu.nextElement()).intValue();

			// ロジックMaxコア数+1のカウント値保持配列の初期化
			int[] coreCount1 = new int[CORE_INDEX_MAX + 1];
			int[] coreCount2 = new int[CORE_INDEX_MAX + 1];
			int[] coreCount3 = new int[CORE_INDEX_MAX + 1];
			int[] coreCount4 = new int[CORE_INDEX_MAX + 1];

			// Counts the cores that have no counts for this MC.
			int coreCnt = 0;

			// コア数配列ループ
			for (int coreArrayIndex = CORE_INDEX_MIN; coreArrayIndex <= CORE_INDEX_MAX; coreArrayIndex++) {

				// カウント値の取得
				coreCount1[coreArrayIndex] = accMValueData[mcNo][coreArrayIndex].getCount1();
				coreCount2[coreArrayIndex] = accMValueData[mcNo][coreArrayIndex].getCount2();
				coreCount3[coreArrayIndex] = accMValueData[mcNo][coreArrayIndex].getCount3();
				coreCount4[coreArrayIndex] = accMValueData[mcNo][coreArrayIndex].getCount4();

				// NAの場合
				if (!accMValueData[mcNo][coreArrayIndex].isCount()) {

					// -1 marks a core without counts in the saved record.
					coreCount1[coreArrayIndex] = DISABLE_VALUE;
					coreCount2[coreArrayIndex] = DISABLE_VALUE;
					coreCount3[coreArrayIndex] = DISABLE_VALUE;
					coreCount4[coreArrayIndex] = DISABLE_VALUE;

					coreCnt++;
				}

			}

			// いずれかのコアに値がある場合のみ記録する
			if (coreCnt < CORE_INDEX_MAX) {

				// Written only when at least one of the five cores has counts; when all five are
				// empty, coreCnt equals 5 and the MC is skipped.
				accMDRc = new AccMDataRecord();

				// MC1台でのコア毎4カウントの値を設定
				for (int defCoreIndex = CORE_INDEX_MIN; defCoreIndex <= CORE_INDEX_MAX; defCoreIndex++) {

					accMDRc.setMeterValue(defCoreIndex, 1, coreCount1[defCoreIndex]);
					accMDRc.setMeterValue(defCoreIndex, 2, coreCount2[defCoreIndex]);
					accMDRc.setMeterValue(defCoreIndex, 3, coreCount3[defCoreIndex]);
					accMDRc.setMeterValue(defCoreIndex, 4, coreCount4[defCoreIndex]);

				}

				// バックアップ
				accMData.setRecord(mcNo, accMDRc);
				count++;
			}

		}

		// If no MC was written, no file is created and no old files are pruned.
		if (count == 0) {
			return;
		}

		int type = 1;

		// CEN機能
		if (OdVersion.CENCONTROLLER) {
			// Type 0 on a CEN controller and 1 otherwise; it selects the file set for both
			// FileIndex and save.
			type = 0;
		}

		FileIndex inst = FileIndex.getInstance();
		String nextFileName = inst.getNextFileName(type, acckindM);

		// 索引に記載する時刻をセットする
		Calendar calNext = (Calendar) calNow.clone();

		// 当日集計値では前日の日付とする
		if (acckindM.equals("AccMD")) {
			// The daily round runs at 00:05, so the file is stamped with the day that just ended;
			// resumeAccMData adds that day back.
			calNext.add(Calendar.DAY_OF_MONTH, -1);
		}

		accMData.setTimeStamp(calNext);

		// データ保存
		accMData.save(Manager.InsFileManager, type, nextFileName);

		// CEN
		if (OdVersion.CENCONTROLLER) {

			// 30分集計値ファイルの場合
			if (acckindM.equals("AccM30Mi")) {
				// After saving, older files of the same kind are pruned, with the pruning call
				// chosen by controller type and kind.
				PastFileRemover insPastFileRemover = new PastFileRemover(Manager.InsFileManager);
				insPastFileRemover.delete30MiAe200();
			}
			// 当日集計値ファイルの場合
			else if (acckindM.equals("AccMD")) {
				PastFileRemover insPastFileRemover = new PastFileRemover(Manager.InsFileManager);
				insPastFileRemover.deleteDAe200();
			} else {
				return;
			}

		} else {

			// 30分集計値ファイルの場合
			if (acckindM.equals("AccM30Mi")) {
				PastFileRemover insPastFileRemover = new PastFileRemover(Manager.InsFileManager);
				insPastFileRemover.delete30MiAe50();
			}
			// 当日集計値ファイルの場合
			else if (acckindM.equals("AccMD")) {
				PastFileRemover insPastFileRemover = new PastFileRemover(Manager.InsFileManager);
				insPastFileRemover.deleteDAe50();
			} else {
				return;
			}

		}

	}

	/**
	 * リカバリ用AccountMファイル読み込み処理
	 * 
	 * @param acckindM
	 *            集計間隔区分
	 * @return true:復元成功
	 */
	private boolean resumeAccMData(String acckindM) {

		AccMDataRecord accMRc = null;
		AccMData accMData = null;
		boolean status = true;

		// 分集計値ファイルタイプの指定
		if (acckindM.equals("AccM30Mi")) {
			accMData = new AccM30MiData();
		} else if (acckindM.equals("AccMD")) {
			accMData = new AccMDData();
		} else {
			return false;
		}

		int type = 1;

		// CEN機能
		if (OdVersion.CENCONTROLLER) {
			type = 0;
		}

		// 最新の総括データのファイル名称を取得
		FileIndex inst = FileIndex.getInstance();
		String recentFileName = inst.getRecentFileName(type, acckindM);

		// データ読み出し
		if (!accMData.open(Manager.InsFileManager, type, recentFileName)) {
			// If the file cannot be opened, both grids keep their current contents.
			return false;
		}

		Calendar cal = Calendar.getInstance();
		cal = accMData.getTimeStamp();

		// 当日集計値の場合は1日加算する
		if (acckindM.equals("AccMD")) {
			// Undoes the one-day shift from backupAccMData, so restored daily records carry the
			// day the backup was written, and createAccountMDRecord ignores samples from that same
			// day.
			cal.add(Calendar.DATE, 1);
		}

		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so January (0) is stored as 1.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);

		// 指定分集計値バックアップデータへ書き込み（30分集計値）
		if (acckindM.equals("AccM30Mi")) {

			// 全MC，全コアに値を設定
			for (int mcNo = MC_ADDRESS_MIN; mcNo <= MC_ADDRESS_MAX; mcNo++) {

				for (int coreNo = CORE_INDEX_MIN; coreNo <= CORE_INDEX_MAX; coreNo++) {

					// Every slot of this kind is replaced, so MCs missing from the file end up
					// with a time stamp but no counts.
					accM30MiValueData[mcNo][coreNo] = new AccountMRecord(year, month, day, hour, minute);

				}

			}

		}
		// 当日・当月集計データの場合
		else if (acckindM.equals("AccMD")) {

			for (int mcNo = MC_ADDRESS_MIN; mcNo <= MC_ADDRESS_MAX; mcNo++) {

				for (int coreNo = CORE_INDEX_MIN; coreNo <= CORE_INDEX_MAX; coreNo++) {

					accMDValueData[mcNo][coreNo] = new AccountMRecord(year, month, day);

				}

			}

		}

		// 分集計値ファイルの場合
		if (acckindM.equals("AccM30Mi")) {

			for (int mcNo = MC_ADDRESS_MIN; mcNo <= MC_ADDRESS_MAX; mcNo++) {

				accMRc = accMData.getRecord(mcNo);

				// An MC with no record in the file keeps the blank record created above.
				if (accMRc == null) {
					continue;
				}

				for (int coreNo = CORE_INDEX_MIN; coreNo <= CORE_INDEX_MAX; coreNo++) {

					for (int countNo = COUNT_NO_MIN; countNo <= COUNT_NO_MAX; countNo++) {

						int value;

						value = accMRc.getMeterValue(coreNo, countNo);

						// 記録値を積算値バックアップデータにコアNo - カウントNoで代入
						accM30MiValueData[mcNo][coreNo].setCount(countNo, value);

					}

				}

			}

		}
		// 当日・当月集計ファイルの場合
		else if (acckindM.equals("AccMD")) {

			for (int mcNo = MC_ADDRESS_MIN; mcNo <= MC_ADDRESS_MAX; mcNo++) {

				accMRc = accMData.getRecord(mcNo);

				if (accMRc == null) {
					continue;
				}

				for (int coreNo = CORE_INDEX_MIN; coreNo <= CORE_INDEX_MAX; coreNo++) {

					for (int countNo = COUNT_NO_MIN; countNo <= COUNT_NO_MAX; countNo++) {

						int value;

						value = accMRc.getMeterValue(coreNo, countNo);
						accMDValueData[mcNo][coreNo].setCount(countNo, value);

					}

				}

			}

		} else {
			return false;
		}

		return status;

	}

	/**
	 * 接続しているMCの番号一覧を取得する。 MC0のいずれかのカウントに単位が設定されている場合、その数だけ先頭に0を追加する
	 * 
	 * @return useMC 接続しているMC番号の一覧
	 */
	private Vector existMCp() {

		// Every caller gets a non-null vector, because a null list is replaced by an empty one.
		Vector useMC = Manager.InsMnetManager.existMCp();

		// 制御機器台数が１台もない場合
		if (useMC == null) {
			useMC = new Vector();
		}

		String[] recordUnitArray = Manager.InsMnetManager.getUnit(0);

		for (int i = 1; i <= 4; i++) {

			// N数データ存在判定
			if (!UNIT_NOP.equals(recordUnitArray[i])) {
				// Each of MC 0's counts with a unit puts another 0 at the front; for example,
				// units on counts 2 and 4 give two leading zeros.
				useMC.insertElementAt(new Integer(0), 0);
			}

		}

		return useMC;
	}

}
