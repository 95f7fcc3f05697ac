/*
 * Runs the scheduled apportionment work for the controller on its own thread. When the timer's
 * current and previous readings differ, mainControl applies any clock change through TimeChange
 * and, under the lock on this object, raises entries of PassFlag (and SkipApportionFlag) for the
 * 10/40-minute, 20/50-minute, 0:02, 0:10, 22:00 and closing-day jobs. The run loop wakes every 200
 * ms, copies and clears those flags under the same lock, checks communication resume for systems 1
 * to 4 and then runs each flagged job. The 10/40-minute job brackets Acc monitoring, the driver's
 * apportion calculation, daily and monthly totals and backups between startMaintenance and
 * endMaintenance, with file paths resolved through FileIndex. The remaining public methods query
 * the MNET driver for each system's setting, version, start state and ECL error state.
 */
package belvinor.apportion.control;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.AccMonitor;
import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.BackupProcess;
import belvinor.apportion.database.CommunicationResume;
import belvinor.apportion.database.ElectricEnergy;
import belvinor.apportion.database.FileIndex;
import belvinor.apportion.database.IPAddress;
import belvinor.apportion.database.OdVersion;
import belvinor.apportion.database.OpenDuet;
import belvinor.apportion.database.PastFileRemover;
import belvinor.apportion.database.StringUtil;
import belvinor.apportion.database.SyncClosingDay;
import belvinor.apportion.database.SyncCoreTime;
import belvinor.apportion.database.TimeChange;
import belvinor.apportion.database.check.DataCheck;
import belvinor.apportion.database.check.LicenseCheck;
import belvinor.apportion.database.check.MeterCheck;
import belvinor.apportion.database.check.VersionCheck;
import belvinor.apportion.database.data.AccTimeData;
import belvinor.apportion.database.data.App30MiData;
import belvinor.apportion.database.data.AppDataRecord;
import belvinor.apportion.system.ApportionDriver;
import belvinor.apportion.system.FileTb;
import belvinor.apportion.system.MnetDriver;
import belvinor.apportion.system.SystemInfo;

/**
 * 按分（按分処理と関連する処理）を管理するスレッド。
 */
public class ApportionManager extends OpenDuet implements Runnable
{
	/** タグ名。 */
	private static final String TAG_NAME = "ApportionManager";



	//============================================================

	/** MNET経由で按分に関する情報を要求するとき指定する最初の引数。(=62) */
	private static final int SYSTEM_INFO_APPORTION = 62;

	/** MNET経由で按分系統の設定情報を要求するとき指定する2番目の引数。(=1) */
	private static final int AE_SYSTEM_INFO_SETTING = 1;

	/** MNET経由で按分系統の起動状態を要求するとき指定する2番目の引数。(=2) */
	private static final int AE_SYSTEM_INFO_STARTING = 2;

	/** MNET経由で按分系統のバージョンを要求するとき指定する2番目の引数。(=4) */
	private static final int AE_SYSTEM_INFO_VERSION = 4;

	/** MNET経由で按分系統の応答状態を要求するとき指定する2番目の引数。(=5) */
	private static final int AE_SYSTEM_INFO_RESPONSE = 5;

	/** AE200系統それぞれに割り当てている番号の、有効な最大値。(=4) */
	private static final int AE_SUB_NO_MAX = 4;

	/** AE200系統それぞれに割り当てている番号の、有効な最小値。(=1) */
	private static final int AE_SUB_NO_MIN = 1;

	/** AE200系統の番号の値のうち、ゼロであることを意味する値。(=0) */
	private static final int AE_SUB_NO_ZERO = 0;

	/** 按分処理を行えるMCP数の最大値。(=20) */
	private static final int MCP_COUNT_MAX = 20;

	/** スレッドのメインループの1ループごとに挟みこむSleep時間。 (=200) */
	private static final int MAIN_INTERVAL = 200;



	//============================================================

	/** 30分ごとの按分処理を実行するタイミングかどうかを表す配列番号。(=0) */
	private static final int PASS_FLAG_30MI_1040 = 0;

	/** 過去ファイル削除処理を実行するタイミングかどうかを表す配列番号。(=1) */
	private static final int PASS_FLAG_30MI_2050 = 1;

	/** ライセンスチェック・バージョンチェック処理を実行するタイミングかどうかを表す配列番号。(=2) */
	private static final int PASS_FLAG_DAY_0002 = 2;

	/** 日積算の集計処理を実行するタイミングかどうかを表す配列番号。(=3) */
	private static final int PASS_FLAG_DAY_0010 = 3;

	/** アカウント同期・コアタイム同期・締日同期処理を実行するタイミングかどうかを表す配列番号。(=4) */
	private static final int PASS_FLAG_DAY_2200 = 4;

	/** 月積算の集計処理を実行するタイミング（締日の翌日）かどうかを表す配列番号。(=5) */
	private static final int PASS_FLAG_CLOSING_DAY = 5;

	/** 処理の実行タイミングを判断する配列の大きさ。(=6) */
	private static final int PASS_FLAG_LENGTH = 6;



	//============================================================

	/* 子処理。 */
	public TimeChange InsTimeChange;
	public LicenseCheck InsLicenseCheck;
	public VersionCheck InsVersionCheck;
	public AccMonitor InsAccMonitor;
	public DataCheck InsDataCheck;
	public MeterCheck InsMeterCheck;
	public BackupProcess InsBackupProcess;
	public SyncClosingDay InsSyncClosingDay;
	public SyncCoreTime InsSyncCoreTime;
	public CommunicationResume InsCommunicationResume;
	public PastFileRemover InsPastFileRemover;
	public ElectricEnergy InsElectricEnergy;



	//============================================================

	/** スレッド。 */
	private Thread Kick;

	/** 各処理の実行タイミングを表す配列。{@link #PASS_FLAG_LENGTH}の配列長を持つ。 */
	private boolean[] PassFlag;
	{
		// Indexed by the PASS_FLAG_* constants; mainControl only sets entries and run only reads
		// and clears them, both while holding the lock on this object.
		PassFlag = new boolean[PASS_FLAG_LENGTH];
		// 実行タイミングを初期化する。
		for(int i = 0; i < PASS_FLAG_LENGTH; i++)
		{
			// Java already fills a new boolean array with false; the loop only makes the starting
			// state explicit.
			PassFlag[i] = false;
		}
	}

	/** 按分の実行を行わないときtrueとなるフラグ。 */
	private boolean SkipApportionFlag;
	{
		// 按分の実行を行わないフラグを初期化する。
		SkipApportionFlag = false;
	}





	/**
	 * コンストラクタ。
	 */
	private ApportionManager()
	{
		// Used only through this() from the public constructor, so instances are always created
		// with a manager.
		super();
	}



	/**
	 * コンストラクタ。<br>
	 * @param manager このスレッドを管理するスレッドへの参照。{@link #Manager Manager}に渡される。
	 */
	public ApportionManager(XmlDeliverer manager)
	{
		this();
		// Manager is inherited from OpenDuet and is read by almost every method here, so it must
		// be set before start() is called.
		this.Manager = manager;

		// タグ名を設定する。
		this.TagName = TAG_NAME;

		// 子処理を生成する。
		this.InsTimeChange = new TimeChange(manager);
		// Every child except the past-file remover is handed the same manager reference and
		// reaches shared state through it.
		this.InsLicenseCheck = new LicenseCheck(manager);
		this.InsVersionCheck = new VersionCheck(manager);
		this.InsAccMonitor = new AccMonitor(manager);
		this.InsDataCheck = new DataCheck(manager);
		this.InsMeterCheck = new MeterCheck(manager);
		this.InsBackupProcess = new BackupProcess(manager);
		this.InsSyncClosingDay = new SyncClosingDay(manager);
		this.InsSyncCoreTime = new SyncCoreTime(manager);
		this.InsCommunicationResume = new CommunicationResume(manager);
		// Dereferences manager, so a null manager fails here with a NullPointerException, and
		// manager.InsFileManager must already exist when this constructor runs.
		this.InsPastFileRemover = new PastFileRemover(manager.InsFileManager);
		this.InsElectricEnergy = new ElectricEnergy(manager);
	}



	/***********************************************************************************************
	 * メインコントロール。<br>
	 * 現在の時刻と前回の時刻を参照し、時刻変更時の処理を行い、実行すべき処理の動作フラグを設定する。<br>
	 **********************************************************************************************/
	public void mainControl()
	{
		// Only CEN and EXP controller builds do anything; in any other build this method returns
		// without touching the flags.
		if (OdVersion.CENCONTROLLER || OdVersion.EXPCONTROLLER) {
	
			// TimerManagerから現在の時刻と前回の時刻を取得する
			Calendar now = Manager.InsTimerManager.getCalendarNow();
			// The formatted strings are compared rather than the Calendar objects, so flags are
			// set only when the formatted date-time of the two readings differs.
			Calendar prev = Manager.InsTimerManager.getCalendarPrev();
	
			// 両方の時刻が異なっている場合
			if (StringUtil.toDateTimeString(now).equals(StringUtil.toDateTimeString(prev)) == false)
			{
				// 刻時の取得
				int hour = now.get(Calendar.HOUR_OF_DAY);
				// Hour and minute of the current reading decide which schedule slots are flagged
				// below.
				int minute = now.get(Calendar.MINUTE);
	
				// 按分をスキップするか否かのデフォルトは実行(0:実行、1:スキップ)
				int isSkipFlg = 0;
	
				// 時刻変更を伴う時
				if (Manager.InsTimerManager.isTimeChange()) {
					// Clock-change handling runs before the flags are set, so any follow-up work
					// it does is finished before run can see flags for this reading.
					System.out.println("[AppMan] now: " + StringUtil.toDateTimeString(now));
					System.out.println("[AppMan] prev: " + StringUtil.toDateTimeString(prev));
	
					// CEN with apportionment handles both directions; CEN without apportionment
					// and EXP handle only forward changes, and equal times do nothing here.
					if (OdVersion.CENCONTROLLER) {
						//CENタイプの場合
						if (OdVersion.APPORTION_ENABLE) {
							//按分有りの場合
							if (now.before(prev)) {
								//時刻を戻す場合
								System.out.println("[AppMan] before backTimeChange");
								// prev is passed first, then now; a backward change is the only
								// path that can request skipping the next apportionment.
								InsTimeChange.backTimeChange(prev, now);
								System.out.println("[AppMan] after backTimeChange");
	
								// 時刻変更処理内で按分Skipと判定された場合は、按分Skipフラグを立てる
								if (InsTimeChange.isSkipApportion(now)) {
									// The request is kept in a local and copied into
									// SkipApportionFlag inside the lock below, so run reads it
									// consistently with the flags.
									isSkipFlg = 1;
								}
	
							} else if (now.after(prev)) {
								//時刻を進める場合
								System.out.println("[AppMan] before forwardTimeChangeAE200");
								InsTimeChange.forwardTimeChangeAE200(prev, now);
								System.out.println("[AppMan] after forwardTimeChangeAE200");
							}
						} else {
							//按分無しの場合
							if (now.after(prev)) {
								System.out.println("[AppMan] before forwardTimeChangeAE200Acc");
								InsTimeChange.forwardTimeChangeAE200Acc(prev, now);
								System.out.println("[AppMan] after forwardTimeChangeAE200Acc");
							}
						}
	
					} else if (OdVersion.EXPCONTROLLER) {
						//EXPタイプの場合
						if (now.after(prev)) {
							//時刻を進める場合
							System.out.println("[AppMan] before forwardTimeChangeAE50");
							InsTimeChange.forwardTimeChangeAE50(prev, now);
							System.out.println("[AppMan] after forwardTimeChangeAE50");
						}
					}
				}
	
				// Everything below writes state that run copies and clears, so it must stay inside
				// the lock on this.
				System.out.println("[AppMan] begin synchronized");
	
				// ApportionManagerスレッドとの排他制御を行う
				synchronized (this)
				{
					// 20分もしくは50分の場合
					if ((minute == 20) || (minute ==50)) {
						// Set for every controller type, so past-file deletion runs even when
						// apportionment is disabled.
						PassFlag[PASS_FLAG_30MI_2050] = true;
					}
	
					// 按分有りで起動しているとき、以下を実行するタイミングかどうかを知らせるフラグを
					// 立てる。
					if (OdVersion.CENCONTROLLER) {				// CENタイプ
	
						if (OdVersion.APPORTION_ENABLE) {		// 按分有り？
	
							if (isSkipFlg == 1) {	// 按分Skip要？
								// Stays true until run handles a 10/40 pass, so a skip requested
								// at, say, minute 25 suppresses the apportionment at minute 40.
								SkipApportionFlag = true;        // 按分Skip
							}
	
	
							// 10分もしくは40分の場合
							if ((minute == 10) || (minute ==40)) 
							{
								// At 0:10 this flag is also raised, and run30Mi is the only place
								// the daily and closing-day flags are read, so daily and monthly
								// totals only happen inside the 30-minute job.
								PassFlag[PASS_FLAG_30MI_1040] = true;
							}
							// 毎日の0:02の場合
							if ((hour == 0) && (minute == 2)) {
								// The license and version results produced at this pass are the
								// ones run30Mi later checks before apportioning.
								PassFlag[PASS_FLAG_DAY_0002] = true;
							}
	
							// 毎日の0:10の場合
							if ((hour == 0) && (minute ==10)) 
							{
								// Daily totals are flagged at 0:10, which also satisfies the
								// minute-10 test above, so both flags reach run together.
								PassFlag[PASS_FLAG_DAY_0010] = true;
	
								// 締日の翌日を求める
								Calendar lastClosingDay = (Calendar) now.clone();
								// Starting from yesterday makes the closing day be looked up in
								// the month that just ended; for closing day 20, a 0:10 run on the
								// 21st gives yesterday the 20th, set day 20, plus one is the 21st,
								// which matches.
								lastClosingDay.add(Calendar.DAY_OF_MONTH ,-1);
								int closingDay // 締日の取得
								= new AccTimeData(Manager.InsFileManager).getDay();
								// A closing day of 0 means month end; e.g. on the 1st, yesterday
								// is the previous month's last day, its maximum is used, and
								// adding one day lands on today, so the monthly flag is raised.
								if (closingDay == 0) {
									closingDay = lastClosingDay.getActualMaximum (Calendar.DAY_OF_MONTH);
								}
								// Setting the day and then adding one lets Calendar roll into the
								// next month, so closing day 28 in a 28-day month yields the 1st
								// of the following month.
								lastClosingDay.set (Calendar.DAY_OF_MONTH ,closingDay);
								lastClosingDay.add (Calendar.DAY_OF_MONTH, 1);
	
								// 今日の日付と締日の翌日の日付比較を行う。
								if (    (now.get(Calendar.MONTH)        ==  lastClosingDay.get(Calendar.MONTH))
										&& (now.get(Calendar.DAY_OF_MONTH) ==  lastClosingDay.get(Calendar.DAY_OF_MONTH))){
									// 一致している場合
									PassFlag[PASS_FLAG_CLOSING_DAY] = true;
								}
							}
	
	
							// 毎日の22:00の場合
							if ((hour == 22) && (minute == 0)) {
								// Sync jobs flagged here run in run in the order account, core
								// time, then closing day.
								PassFlag[PASS_FLAG_DAY_2200] = true;
							}
	
						}
					}
	
					// 設定したタイムフラグをDebug出力する
					System.out.println("[AppMan] PassFlag: "
							+ "{" + (PassFlag[PASS_FLAG_30MI_1040] ? "T" : "F")
							+ "," + (PassFlag[PASS_FLAG_30MI_2050] ? "T" : "F")
							+ "," + (PassFlag[PASS_FLAG_DAY_0002] ? "T" : "F")
							+ "," + (PassFlag[PASS_FLAG_DAY_0010] ? "T" : "F")
							+ "," + (PassFlag[PASS_FLAG_DAY_2200] ? "T" : "F")
							+ "," + (PassFlag[PASS_FLAG_CLOSING_DAY] ? "T" : "F")
							+ "}");
	
				}
			}
		}
	}

	/**
	 * スレッドを開始するメソッド。
	 */
	public void start()
	{
		// A second call finds Kick already set and starts nothing, so the thread is created at
		// most once per instance through this method.
		if(Kick == null)
		{
			// スレッドを生成する。
			Kick = new Thread(this);
			// The new thread executes run on this object, sharing PassFlag and SkipApportionFlag
			// with whichever thread calls mainControl.
			Kick.start(); //Thread generated
		}
	}

	/**
	 * スレッドの実行コアとなるメソッド。<br>
	 */
	public void run()
	{
		// スレッド動作中を出力
		try { SystemInfo.OutputThread(this.getClass().getName()); } catch(Exception ignore) { }

		// The loop has no exit; an interrupt during the sleep is swallowed and the next pass
		// starts.
		for (;;)
		{
			try
			{
				// A fresh copy per pass keeps the jobs below working on a snapshot while
				// mainControl may set new flags.
				boolean[] runFlag = new boolean[PASS_FLAG_LENGTH];
				boolean isSkipApportion = false;

				// 各処理実行フラグ配列を排他実行
				synchronized (this)
				{
					// Copying and clearing in one locked step means each raised flag runs exactly
					// one pass, and a flag raised while jobs run waits for the next pass instead
					// of being lost.
					for(int i = 0; i < PASS_FLAG_LENGTH; i++)
					{
						runFlag[i] = PassFlag[i];
						PassFlag[i] = false;
					}
					
					// 按分を実行しないフラグの取得
					if((runFlag[PASS_FLAG_30MI_1040]) && (SkipApportionFlag)) {
						isSkipApportion = true;
						SkipApportionFlag = false;
					}
				}


				{
					// 通信再開チェック処理を行う
					InsCommunicationResume.updateStatus();
					// Both arrays are read at indexes 1 to 4, so they must hold at least five
					// entries; true in the previous status and false in the current one is treated
					// as a switch from failure to success.
					boolean[] preStatus = InsCommunicationResume.getPrevStatus();
					boolean[] curStatus = InsCommunicationResume.getCurrentStatus();
					// Several systems can recover in the same pass, but the closing-day sync is
					// resumed only once, while execProc still runs for each recovered system.
					boolean isSyncClosingDayResumed = false;
					for (int i=AE_SUB_NO_MIN; i<=AE_SUB_NO_MAX; i++) {
						// 失敗から成功に切り替わったケースのみ
						if ((preStatus[i] == true) && (curStatus[i] == false)) {
							// Resume動作を一回のみ行うように制御
							if (isSyncClosingDayResumed == false) {
								// 締日同期処理を再開する。
								InsSyncClosingDay.resume();
								isSyncClosingDayResumed = true;
							}
							
							// 通信再開対象系統番号の出力
							System.out.println("[AppMan(run)] comm_resume: " + i);

							// 通信再開時の処理を実施する
							InsCommunicationResume.execProc(i);
						}
					}
				// Apportionment runs only at 10 and 40 minutes on a CEN controller with
				// apportionment enabled, because only that branch of mainControl raises this flag.
				if (runFlag[PASS_FLAG_30MI_1040]) {
					System.out.println("[AppMan(run)] pass_30mi(10/40)");

					// When skipped, run30Mi is not entered at all, so neither maintenance nor the
					// daily totals and backups of that pass take place.
					if (isSkipApportion == false) {
						// 按分30分処理
						run30Mi(runFlag);
					} else {
						System.out.println("[AppMan(run)] pass_30mi(10/40)(skipped)");
					}
				}



				// Past-file deletion is independent of the 10/40 job and runs even if
				// apportionment was skipped.
				if (runFlag[PASS_FLAG_30MI_2050]) {
					System.out.println("[AppMan(run)] pass_30mi(20/50)");

					// 過去ファイル削除処理
					InsPastFileRemover.deletePastFile();
				}

				// Refreshes the license and version state that run30Mi gates on at its next pass.
				if (runFlag[PASS_FLAG_DAY_0002]) {
					System.out.println("[AppMan(run)] pass_day(0:02)");

					// ライセンス有効チェック処理・バージョンチェック処理
					InsLicenseCheck.checkLicenseAll();
					InsVersionCheck.checkVersionAll();
				}

				// Each sync is resumed before syncAll is called, so a sync paused earlier still
				// runs at 22:00.
				if (runFlag[PASS_FLAG_DAY_2200]) {
					System.out.println("[AppMan(run)] pass_day(22:00)");

					// アカウント同期・コアタイム同期・締日同期処理
					Manager.InsAccountSync.resume();
					InsSyncCoreTime.syncAll();
					InsSyncClosingDay.resume();
					InsSyncClosingDay.syncAll();
				}
				}
			}
			catch(RuntimeException o)
			{
				// Failures are only logged; the finally block still sleeps, so a repeating failure
				// retries at most every 200 ms instead of spinning.
				o.printStackTrace();
			}
			catch(Exception p)
			{
				p.printStackTrace();
			}
			finally
			{
				// タイミングを合わせる
				try { Thread.sleep(MAIN_INTERVAL); }
				catch(InterruptedException ignore) { }
			}
		}
	}



	//============================================================

	/**
	 * 30分まとめ処理
	 * @param runFlag 各処理の実行フラグを集めた配列
	 */
	private void run30Mi(boolean[] runFlag)
	{
		// バージョン・ライセンス・シリアル番号のチェックが通らない場合、
		// 按分カードのメンテナンスを開始せず、抜ける。
		if (!InsVersionCheck.isEnableResult() || !InsLicenseCheck.isEnableLicense() || !Manager.InsApportionSerial.checkSerialNumberAll())
		{
			// Returns before maintenance starts, so no endMaintenance call is needed on this path.
			return;
		}

		// 按分カードのメンテナンスを開始できない場合、
		// 按分カードのメンテナンスを開始せず、抜ける。
		if(!Manager.InsApportionMaintenance.startMaintenance())
		{
			// Returning before the try block keeps endMaintenance paired with a successful
			// startMaintenance only.
			return;
		}

		// From here on the finally block ends maintenance on every exit, including the early
		// return for too many MCPs.
		try
		{
			// 現在時刻を取得する
			Calendar now = Manager.InsTimerManager.getCalendarNow();
			
			// 制御グループ設定・MCP管理情報を読み込みに行く
			Manager.InsControlGroup.refresh();

			// Refreshes the control-group data first because getMcCount reads InsControlGroup;
			// more than 20 distinct MCP keys aborts the whole pass.
			int mcCount = this.getMcCount();
			if(mcCount > MCP_COUNT_MAX)
			{
				System.out.println("[AppMan(run30Mi)] MCP is too much. (" + mcCount + ")");
				return;
			}

			// Accファイルの監視
			if(InsAccMonitor.watchAcc30Mi(now))
			{
				// The meter check runs only after the Acc files are confirmed; either result is
				// only logged.
				System.out.println("[AppMan(run30Mi)] watchAcc30Mi:T");

				// 按分用Accファイルが正常に生成されたら、メータデータの取得チェックを行う
				if(InsMeterCheck.checkMeter()) {
					System.out.println("[AppMan(run30Mi)] checkMeter:T");
				} else {
					System.out.println("[AppMan(run30Mi)] checkMeter:F");
				}
			}
			else
			{
				System.out.println("[AppMan(run30Mi)] watchAcc30Mi:F");
			}

			// 按分計算処理
			System.out.println("[AppMan(run30Mi)] begin apportionCalc");
			// The calculation runs whether or not the Acc watch succeeded.
			this.apportionCalc(now);

			// 日積算処理のタイミングの場合
			if (runFlag[PASS_FLAG_DAY_0010])
			{
				// 日Accファイルの監視
				System.out.println("[AppMan(run30Mi)] begin watchAccD");
				// Daily Acc files are watched before the daily totals are computed from them.
				InsAccMonitor.watchAccD(now);

				// 集計処理(日集計)
				System.out.println("[AppMan(run30Mi)] begin calSumDateD");
				// Totals are computed for the day before now, since this pass runs just after
				// midnight.
				this.calSumDateD(now);

				// 集計処理(月集計)
				// 締日の翌日の場合、月集計を行う。
				if (runFlag[PASS_FLAG_CLOSING_DAY])
				{
					System.out.println("[AppMan(run30Mi)] begin calSumDateMo");
					// Monthly totals run only at 0:10 on the day after the closing day, as decided
					// in mainControl.
					this.calSumDateMo(now);
				}
			}
			// 30分バックアップ
			System.out.println("[AppMan(run30Mi)] begin backup: BACKUP_30MI");
			// The three backup calls pass 0, 1 and 2, which the log lines label as 30-minute, day
			// and month backups; the 30-minute one runs every pass.
			InsBackupProcess.backup(0);
			if (runFlag[PASS_FLAG_DAY_0010])
			{
				// 日、月バックアップ
				System.out.println("[AppMan(run30Mi)] begin backup: BACKUP_D");
				// Day and month backups run together on the 0:10 pass, even when no monthly total
				// was computed.
				InsBackupProcess.backup(1);
				System.out.println("[AppMan(run30Mi)] begin backup: BACKUP_MO");
				InsBackupProcess.backup(2);
			}
		}
		catch(RuntimeException o)
		{
			// Runtime failures are logged here so that the finally block still ends maintenance.
			o.printStackTrace();
		}
		finally
		{
			// Always called with true after a successful start, whatever happened inside the try
			// block.
			Manager.InsApportionMaintenance.endMaintenance(true);
		}
	}



	/**
	 * 有効な按分系統番号群を取得する。
	 * @param containsMcp 按分系統番号の0を含める場合true。含めない場合false。
	 * @param isEliminatedEclError ECLエラーが発生している按分系統を除く場合true。除かない場合false。
	 * @return 有効な按分系統番号群。
	 */
	public int[] getEnableAeSubNo(boolean containsMcp, boolean isEliminatedEclError)
	{
		// Capacity 5 covers system 0 plus systems 1 to 4.
		Vector<Integer> tmpVector = new Vector<Integer>(AE_SUB_NO_MAX + 1);

		if(containsMcp)
		{
			// System 0 is added without any check whenever requested.
			tmpVector.addElement(new Integer(AE_SUB_NO_ZERO));
		}
		// For example, with IPs set for systems 1 and 3 and an ECL error on 3, (false, true)
		// returns {1} and (true, false) returns {0, 1, 3}.
		for(int i = AE_SUB_NO_MIN; i <= AE_SUB_NO_MAX; i++)
		{
			if (isEliminatedEclError == true)
			{
				// [通信エラーが発生している場合は除去する] が有効
				if (Manager.InsApportionManager.isEclErrorResponse(i) == true)
				{
					// ECLエラーが発生している場合は、対象機器から取り除く
					continue;
				}
			}
			// getIP returns null for an all-zero address, a failed query or an out-of-range
			// number, so such systems are left out.
			if(Manager.InsApportionManager.getIP(i) == null)
			{
				continue;
			}
			tmpVector.addElement(new Integer(i));
		}

		// The result is in ascending system order and can be empty.
		int[] aeSubNo = new int[tmpVector.size()];
		for(int i = 0; i < tmpVector.size(); i++)
		{
			aeSubNo[i] = tmpVector.get(i).intValue();
		}
		return aeSubNo;
	}

	/**
	 * 按分が有効であるかどうかを取得する。
	 * @return 按分が有効な場合true。
	 */
	public boolean isApportionEnable()
	{
		// A return value of 1 marks a successful query; the first byte equal to 1 means enabled,
		// and any failure reports disabled.
		byte[] info = new byte[2];
		if(MnetDriver.GetSystemInfo(SYSTEM_INFO_APPORTION, info) == 1)
		{
			return info[0] == (byte)1;
		}
		return false;
	}

	/**
	 * 按分系統のIPアドレスを取得する。
	 * @param aeSubNo 按分系統番号。
	 * @return aeSubNo = 0:本体IPアドレス、1～4:按分系統IPアドレス、aeSubNo=1～4が無効なとき:null
	 */
	public String getIP(int aeSubNo)
	{
		// 本体IPを返す
		if(aeSubNo == AE_SUB_NO_ZERO)
		{
			// System 0 is answered from OdVersion.IP without querying the driver.
			return OdVersion.IP;
		}
		// IPが0.0.0.0の場合はnullが返るようになっている。
		else if(ApportionUtil.checkRange(aeSubNo, AE_SUB_NO_MIN, AE_SUB_NO_MAX))
		{
			// The address octets are read from bytes 2 to 5 of the setting reply.
			byte[] info = new byte[11];
			if(MnetDriver.GetAESystemInfo(aeSubNo, AE_SYSTEM_INFO_SETTING, info) == 1)
			{
				// An address of all zero octets is reported as null, meaning no system is
				// configured.
				if (((info[2] == (byte)0) &&
						(info[3] == (byte)0) &&
						(info[4] == (byte)0) &&
						(info[5] == (byte)0)
				)) {
					return null;
				} else {
					short[] addresses = new short[4];
					// Masking with 0xff turns the signed byte into 0 to 255, so a byte of -64
					// becomes 192.
					addresses[0] = (short) (info[2] & 0xff);
					addresses[1] = (short) (info[3] & 0xff);
					addresses[2] = (short) (info[4] & 0xff);
					addresses[3] = (short) (info[5] & 0xff);
					return IPAddress.parseIpAdrs(addresses);
				}
			}
		}
		// Reached for numbers outside 0 to 4 and for failed driver queries.
		return null;
	}

	/**
	 * 按分系統のVersionを取得する。
	 * @param aeSubNo 按分系統番号。
	 * @return aeSubNo=0:本体Version、1～4:按分系統Version、取得できないとき:null
	 */
	public String getVersion(int aeSubNo)
	{
		// Unlike getIP, system 0 is queried through the driver like systems 1 to 4.
		if(ApportionUtil.checkRange(aeSubNo, AE_SUB_NO_ZERO, AE_SUB_NO_MAX))
		{
			byte[] info = new byte[11];
			if(MnetDriver.GetAESystemInfo(aeSubNo, AE_SYSTEM_INFO_VERSION, info) == 1)
			{
				StringBuffer tmpSB = new StringBuffer();
				// The first three bytes are treated as characters with a dot after the first, so
				// bytes for '1', '2' and '3' give "1.23".
				tmpSB.append((char) (info[0] & 0xff));
				tmpSB.append('.');
				tmpSB.append((char) (info[1] & 0xff));
				tmpSB.append((char) (info[2] & 0xff));
				return tmpSB.toString();
			}
		}
		// Null for numbers outside 0 to 4 or a failed query.
		return null;
	}

	/**
	 * 按分系統でAE50が起動しているかどうかを取得する。
	 * @param aeSubNo 按分系統番号。
	 * @return AE50が起動している場合true。
	 */
	public boolean isAe50Starting(int aeSubNo)
	{
		if(ApportionUtil.checkRange(aeSubNo, AE_SUB_NO_ZERO, AE_SUB_NO_MAX))
		{
			byte[] info = new byte[2];
			if(MnetDriver.GetAESystemInfo(aeSubNo, AE_SYSTEM_INFO_STARTING, info) == 1)
			{
				// byte値0がAE50起動中を表している。
				return info[0] == (byte)0;
			}
		}
		// A failed query also returns false, so it cannot be told apart from a system that is not
		// starting.
		return false;
	}

	/**
	 * 按分系統でECLエラーが発生しているかを取得する。
	 * @param aeSubNo 按分系統番号。
	 * @return ECLエラーが発生している場合true、それ以外はfalse。
	 */
	public boolean isEclErrorResponse(int aeSubNo)
	{
		// カードにECLエラーの有無を返してもらう。
		if(ApportionUtil.checkRange(aeSubNo, AE_SUB_NO_ZERO, AE_SUB_NO_MAX))
		{
			byte[] info = new byte[2];
			if(MnetDriver.GetAESystemInfo(aeSubNo, AE_SYSTEM_INFO_RESPONSE, info) == 1)
			{
				// byte値1がECLエラーを表す。
				return info[0] == (byte)1;
			}
		}
		// A failed query returns false, so getEnableAeSubNo keeps a system whose state could not
		// be read.
		return false;
	}



	//============================================================

	/**
	 * 日積データの集計処理。
	 * @param now 30分データの按分時刻。
	 */
	private void calSumDateD(Calendar now)
	{
		// Cloning keeps the caller's Calendar unchanged; on the 1st of a month prevDay becomes the
		// last day of the previous month.
		Calendar prevDay = (Calendar) now.clone();
		prevDay.add(Calendar.DAY_OF_MONTH, -1);
		String[] prevDayStrings = new String[3];
		prevDayStrings[0] = StringUtil.padLeft(prevDay.get(Calendar.YEAR), 4);
		// Calendar months start at 0, so one is added to get the calendar month as two digits.
		prevDayStrings[1] = StringUtil.padLeft(prevDay.get(Calendar.MONTH) + 1, 2);
		prevDayStrings[2] = StringUtil.padLeft(prevDay.get(Calendar.DAY_OF_MONTH), 2);

		// The three strings are year, month and day of the day being totalled.
		this.apportionTotalD(prevDayStrings);
	}

	/**
	 * 月積データの集計処理。
	 * @param now 30分データの按分時刻。
	 */
	private void calSumDateMo(Calendar now)
	{
		// 現在時刻を元に集計期間を求める
		Calendar prevLeadMonth = (Calendar) now.clone();
		Calendar prevLagMonth = (Calendar) now.clone();

		// Same closing-day value that mainControl used to raise the monthly flag; 0 means month
		// end.
		int closingDay = new AccTimeData(Manager.InsFileManager).getDay();
		String[] prevLead = new String[3];
		String[] prevLag = new String[3];

		// Month-end close: run on the 1st, so the period is the whole previous month, from its 1st
		// to its last day.
		if (closingDay == 0) {
			// 本体の月締日が月末の場合
			//
			// prevLeadMonth を1ヶ月前の1日とする
			prevLeadMonth.add(Calendar.MONTH, -1);
			prevLeadMonth.set(Calendar.DAY_OF_MONTH, 1);
			prevLead[0] = StringUtil.padLeft(prevLeadMonth.get(Calendar.YEAR), 4);
			prevLead[1] = StringUtil.padLeft(prevLeadMonth.get(Calendar.MONTH) + 1, 2);
			prevLead[2] = StringUtil.padLeft(prevLeadMonth.get(Calendar.DAY_OF_MONTH), 2);
			// prevLagMonth を1ヶ月前の月末日とする
			prevLagMonth.add(Calendar.MONTH, -1);
			prevLag[0] = StringUtil.padLeft(prevLagMonth.get(Calendar.YEAR), 4);
			prevLag[1] = StringUtil.padLeft(prevLagMonth.get(Calendar.MONTH) + 1, 2);
			prevLag[2] = StringUtil.padLeft(prevLagMonth.getActualMaximum(Calendar.DAY_OF_MONTH), 2);

		} else if ((closingDay == 28)
				&& (now.get(Calendar.DAY_OF_MONTH) == 1)) {
			// 本体の月締日が28日かつ、日積処理が1日に動作した場合
			//
			// prevLeadMonth を前々月の月締日翌日とする
			prevLeadMonth.add(Calendar.MONTH, -2);
			// The day is set after moving back two months, so the period starts the day after the
			// older closing day.
			prevLeadMonth.set(Calendar.DAY_OF_MONTH, closingDay + 1);
			prevLead[0] = StringUtil.padLeft(prevLeadMonth.get(Calendar.YEAR), 4);
			prevLead[1] = StringUtil.padLeft(prevLeadMonth.get(Calendar.MONTH) + 1, 2);
			prevLead[2] = StringUtil.padLeft(prevLeadMonth.get(Calendar.DAY_OF_MONTH), 2);
			// prevLagMonth を前月の28日とする
			prevLagMonth.add(Calendar.MONTH, -1);
			prevLagMonth.set(Calendar.DAY_OF_MONTH, closingDay);
			prevLag[0] = StringUtil.padLeft(prevLagMonth.get(Calendar.YEAR), 4);
			prevLag[1] = StringUtil.padLeft(prevLagMonth.get(Calendar.MONTH) + 1, 2);
			prevLag[2] = StringUtil.padLeft(prevLagMonth.get(Calendar.DAY_OF_MONTH), 2);
		} else {
			//
			// prevLeadMonth を1ヶ月前の月締日翌日とする
			prevLeadMonth.add(Calendar.MONTH, -1);
			prevLeadMonth.set(Calendar.DAY_OF_MONTH, closingDay + 1);
			prevLead[0] = StringUtil.padLeft(prevLeadMonth.get(Calendar.YEAR), 4);
			prevLead[1] = StringUtil.padLeft(prevLeadMonth.get(Calendar.MONTH) + 1, 2);
			prevLead[2] = StringUtil.padLeft(prevLeadMonth.get(Calendar.DAY_OF_MONTH), 2);
			// prevLagMonth を今月の月締日とする
			prevLagMonth.set(Calendar.DAY_OF_MONTH, closingDay);
			prevLag[0] = StringUtil.padLeft(prevLagMonth.get(Calendar.YEAR), 4);
			prevLag[1] = StringUtil.padLeft(prevLagMonth.get(Calendar.MONTH) + 1, 2);
			prevLag[2] = StringUtil.padLeft(prevLagMonth.get(Calendar.DAY_OF_MONTH), 2);
		}
		// The start date goes first and the end date second.
		this.apportionTotalMo(prevLead, prevLag);
	}

	/**
	 * 按分の日積算データ集計を行う。
	 * @param date 集計日付。
	 */
	public void apportionTotalD(String[] date)
	{
		// The index both resolves file names and is updated after the driver call.
		FileIndex FI = FileIndex.getInstance();

		// 按分日積算ファイルのパスを取得する
		String fileWild = new StringBuffer()
		.append(date[0]).append(date[1]).append(date[2]).append("0000").toString();
		// Each system's existing daily file is used; a missing one is replaced by the next name
		// the index would give.
		String[] appDFileName = this.getAppDFilePath(fileWild, FI);
		String[] appMdFileName = this.getAppMDFilePath(fileWild, FI);
		// The date strings must be numeric; a non-numeric one throws NumberFormatException before
		// the driver is called.
		int[] dateInt = new int[3];
		dateInt[0] = Integer.parseInt(date[0]);
		dateInt[1] = Integer.parseInt(date[1]);
		dateInt[2] = Integer.parseInt(date[2]);

		// 按分日積算集計処理を呼び出す
		ApportionDriver.ApportionSumDay(
				dateInt,
				appDFileName,
				appMdFileName
		);

		// ファイルインデックスのレコードを削除
		for(int i = 0; i < appDFileName.length; i++) {
			// Every path passed to the driver is removed from the index afterwards, including
			// names that were only reserved as next names.
			FI.removeRecord(appDFileName[i]);
		}
		for(int i = 0; i < appMdFileName.length; i++) {
			FI.removeRecord(appMdFileName[i]);
		}
		
		// 按分日積ファイルの過去ファイル削除処理(AE200対象)
		InsPastFileRemover.deleteDAe200();
	}

	/**
	 * 按分の月積算データ集計を行う。
	 * @param date1 集計開始日付。
	 * @param date2 集計終了日付。
	 */
	public void apportionTotalMo(String[] date1, String[] date2)
	{
		FileIndex FI = FileIndex.getInstance();

		// 按分月積算ファイルのパスを取得する
		String fileWild = new StringBuffer()
		.append(date2[0]).append(date2[1]).append("010000").toString();
		String[] appMoFileName = this.getAppMoFilePath(fileWild, FI);
		String[] appMmoFileName = this.getAppMMoFilePath(fileWild, FI);
		int[] date1Int = new int[3];
		date1Int[0] = Integer.parseInt(date1[0]);
		date1Int[1] = Integer.parseInt(date1[1]);
		date1Int[2] = Integer.parseInt(date1[2]);
		int[] date2Int = new int[3];
		date2Int[0] = Integer.parseInt(date2[0]);
		date2Int[1] = Integer.parseInt(date2[1]);
		date2Int[2] = Integer.parseInt(date2[2]);

		// 按分月積算集計処理を呼び出す
		ApportionDriver.ApportionSumMonth(
				date1Int,
				date2Int,
				appMoFileName,
				appMmoFileName
		);

		// ファイルインデックスのレコードを削除
		for(int i = 0 ; i < appMoFileName.length; i++) {
			// As in the daily total, every path handed to the driver is removed from the index
			// after the call.
			FI.removeRecord(appMoFileName[i]);
		}
		for(int i = 0 ; i < appMmoFileName.length; i++) {
			FI.removeRecord(appMmoFileName[i]);
		}

		// 按分月積ファイルの過去ファイル削除処理(AE200対象)
		InsPastFileRemover.deleteMoAe200();
	}



	/**
	 * 按分計算処理。
	 * @param now 按分を行う時刻。
	 */
	private void apportionCalc(Calendar now)
	{
		// 30分単位の時刻に丸める
		Calendar apportionTime = ApportionUtil.getRound30Mi(now);

		// System 0 is excluded and systems reporting an ECL error are dropped, so their Acc and
		// B30 paths stay null.
		int[] enableAeSubNo = this.getEnableAeSubNo(false, true);

		FileIndex FI = FileIndex.getInstance();

		String[] acc30MiPath = this.getAcc30miFilePath(apportionTime, enableAeSubNo, FI);
		String[] accM30MiPath = this.getAccM30miFilePath(apportionTime, enableAeSubNo, FI);
		String[] app30MiPath = this.getApp30miFilePath(apportionTime, FI);
		String[] appM30MiPath = this.getAppM30miFilePath(apportionTime, FI);
		// B30 paths are fixed names per enabled system; other slots are null.
		String[] appB30MiPath = this.getAppB30miFilePath(enableAeSubNo);

		// ドライバに渡す按分時刻(年,月,日,時,分)を生成する
		Calendar tmpPrevCal = (Calendar) apportionTime.clone();
		// Layout is year, month starting at 1, day, hour and minute, as the driver expects.
		int[] CALENDER = new int[5];
		CALENDER[3] = tmpPrevCal.get(Calendar.HOUR_OF_DAY);
		// For example, a rounded time of 0:00 on the 1st becomes the last day of the previous
		// month with hour 24 and minute 0.
		if ((tmpPrevCal.get(Calendar.HOUR_OF_DAY) == 0)
				&& (tmpPrevCal.get(Calendar.MINUTE) == 0))
		{
			// 刻時が0:00であった場合は前日の24:00として処理する
			tmpPrevCal.add(Calendar.DAY_OF_MONTH, -1);
			CALENDER[3] = 24;
		}
		CALENDER[0] = tmpPrevCal.get(Calendar.YEAR);
		CALENDER[1] = tmpPrevCal.get(Calendar.MONTH) + 1;	// ドライバに合わせ、Monthを月とする
		CALENDER[2] = tmpPrevCal.get(Calendar.DAY_OF_MONTH);
		CALENDER[4] = tmpPrevCal.get(Calendar.MINUTE);

		// With a meter connected, the per-system App30Mi data is read before and after the
		// calculation so the energy difference can be sent.
		if (Manager.InsApportionMaintenance.isMeterConnection() == true)
		{
			// 按分計算前の按分30分データの取得
			String[] lastApp30MiPath = this.getPrevApp30miFilePath(apportionTime, FI);
			App30MiData[] appLastMiData = new App30MiData[lastApp30MiPath.length];
			for (int i=0; i < lastApp30MiPath.length; i++) {
				if (lastApp30MiPath[i] != null) {
					// Stripping the system's folder prefix leaves the bare file name that
					// App30MiData.open expects together with the system number i + 1.
					String lastFixListFileName = lastApp30MiPath[i].substring(FileTb.FOLDER_APP_LOG_AE[i+1].length());
					App30MiData tmpAppMiData = new App30MiData();
					if (tmpAppMiData.open(Manager.InsFileManager, (i + 1), lastFixListFileName)) {
						// A file that fails to open leaves its slot null, which later counts as no
						// data for that system.
						appLastMiData[i] = tmpAppMiData;
					}
				}
			}

			// 計算処理を呼び出す
			ApportionDriver.ApportionCalc(
					CALENDER,
					acc30MiPath,
					accM30MiPath,
					app30MiPath,
					appM30MiPath,
					"/mnt/iffs/log/Apportion/Acc30Mi_Last",
					appB30MiPath
			);

			// 按分計算後の按分30分データの取得
			String[] nowApp30MiPath = app30MiPath;
			// These are the next-name paths chosen before the call, which now hold the freshly
			// calculated data.
			App30MiData[] appNowMiData = new App30MiData[nowApp30MiPath.length];
			for (int i=0; i < nowApp30MiPath.length; i++) {
				if (nowApp30MiPath[i] != null) {
					String nowFixListFileName = nowApp30MiPath[i].substring(FileTb.FOLDER_APP_LOG_AE[i+1].length());
					App30MiData tmpAppMiData = new App30MiData();
					if (tmpAppMiData.open(Manager.InsFileManager, (i + 1), nowFixListFileName)) {
						appNowMiData[i] = tmpAppMiData;
					}
				}
			}

			// 按分系統毎に電力量集計処理を行う
			for (int dcgNo = 1; dcgNo <= AE_SUB_NO_MAX; dcgNo++)
			{
				// 該当系統の電力量リストを生成する
				Hashtable<Integer, Long> electricEnergyCdList = new Hashtable<Integer, Long>();
				// Card ids 1 to 50 are summed for each of systems 1 to 4, whether or not the
				// system was enabled.
				for (int cdId = 1; cdId <= 50; cdId++)
				{
					long summaryEnergy = this.summaryElectricEnergy(
							((appNowMiData[dcgNo-1] == null) ? null : appNowMiData[dcgNo-1].getRecord(cdId)),
							((appLastMiData[dcgNo-1] == null) ? null : appLastMiData[dcgNo-1].getRecord(cdId)));
					// Only positive totals are kept, so zero or negative differences are never
					// sent.
					if (summaryEnergy > 0) {
						electricEnergyCdList.put(new Integer(cdId), new Long(summaryEnergy));
					}
				}
				// 電力量リストの送信を行う
				if (electricEnergyCdList.size() > 0) {
					// Nothing is sent for a system whose list ended up empty.
					InsElectricEnergy.sendElectricEnergyList(dcgNo, apportionTime, electricEnergyCdList);
				}
			}
		} else {
			// 計算処理を呼び出す
			ApportionDriver.ApportionCalc(
					CALENDER,
					acc30MiPath,
					null,
					app30MiPath,
					appM30MiPath,
					"/mnt/iffs/log/Apportion/Acc30Mi_Last",
					appB30MiPath
			);
		}
	}

	/**
	 * Acc30分ファイルのパスを返す。
	 * @param calendar 対象時刻。
	 * @param enableAeSubNo 有効な按分系統番号群。
	 * @param FI ファイルインデックス。
	 * @return 按分系統1～4を配列の0～3に格納したパス。ファイルが無い場合はnull。
	 */
	private String[] getAcc30miFilePath(Calendar calendar, int[] enableAeSubNo, FileIndex FI) {
		// Four slots indexed by system number minus one; systems missing from enableAeSubNo or
		// without a file stay null.
		String[] tmpFName = new String[4];

		for(int i = 0 ; i < enableAeSubNo.length ; i++) {
			String fileName = FI.getFileName(enableAeSubNo[i], "Acc30Mi", calendar);
			tmpFName[enableAeSubNo[i] - 1] = (fileName == null) ? null : FileTb.FOLDER_APP_LOG_AE[enableAeSubNo[i]] + fileName;
		}
		return tmpFName;
	}

	/**
	 * AccM30分ファイルのパスを返す。
	 * @param calendar 対象時刻。
	 * @param enableAeSubNo 有効な按分系統番号群。
	 * @param FI ファイルインデックス。
	 * @return 系統番号0～4を配列の0～4に格納したパス。ファイルが無い場合はnull。
	 * メーター接続が無い場合は配列自体がnull。
	 */
	private String[] getAccM30miFilePath(Calendar calendar, int[] enableAeSubNo, FileIndex FI) {
		// メーター接続が無い場合はnull返し
		if (Manager.InsApportionMaintenance.isMeterConnection() == false) {
			// A null array tells the caller there is no meter data to pass to the driver.
			return null;
		}
		// Five slots indexed by the system number itself; slot 0 is always looked up, unlike in
		// the Acc30Mi helper.
		String[] tmpFName = new String[5];
		
		// 系統番号0用処理
		String fileName = FI.getFileName(0, "AccM30Mi", calendar);
		tmpFName[0] = (fileName == null) ? null : FileTb.FOLDER_APP_LOG_AE[0] + fileName;

		for(int i = 0 ; i < enableAeSubNo.length ; i++) {
			String fileName1 = FI.getFileName(enableAeSubNo[i], "AccM30Mi", calendar);
			tmpFName[enableAeSubNo[i]] = (fileName1 == null) ? null : FileTb.FOLDER_APP_LOG_AE[enableAeSubNo[i]] + fileName1;
		}
		return tmpFName;
	}
	
	/**
	 * 次に作成する按分30分ファイルのパスを返す。
	 * @param calendar 対象時刻。
	 * @param FI ファイルインデックス。
	 * @return 按分系統1～4を配列の0～3に格納したパス。
	 */
	private String[] getApp30miFilePath(Calendar calendar, FileIndex FI) {
		// Next names are reserved for all four systems, regardless of which are enabled.
		String[] tmpFName = new String[4];

		for(int i = 1 ; i <= 4 ; i++) {
			String fileName = FI.getNextFileName(i, "App30Mi");
			tmpFName[i - 1] = FileTb.FOLDER_APP_LOG_AE[i] + fileName;
		}
		return tmpFName;
	}

	/**
	 * 次に作成するAppM30分ファイルのパスを返す。
	 * @param calendar 対象時刻。
	 * @param FI ファイルインデックス。
	 * @return 系統番号0～4を配列の0～4に格納したパス。
	 */
	private String[] getAppM30miFilePath(Calendar calendar, FileIndex FI) {
		// Next names are taken for systems 0 to 4; the calendar argument is not used.
		String[] tmpFName = new String[5];

		for(int i = 0 ; i <= 4 ; i++) {
			String fileName = FI.getNextFileName(i, "AppM30Mi");
			tmpFName[i] = FileTb.FOLDER_APP_LOG_AE[i] + fileName;
		}
		return tmpFName;
	}

	/**
	 * 既存の按分30分ファイルのパスを返す。
	 * @param calendar 対象時刻。
	 * @param FI ファイルインデックス。
	 * @return 按分系統1～4を配列の0～3に格納したパス。
	 */
	private String[] getPrevApp30miFilePath(Calendar calendar, FileIndex FI) {
		// Looks up the files already indexed for the given time for systems 1 to 4.
		String[] tmpFName = new String[4];
		for(int i = 1 ; i <= 4 ; i++) {
			String fileName = FI.getFileName(i, "App30Mi", calendar);
			tmpFName[i - 1] = FileTb.FOLDER_APP_LOG_AE[i] + fileName;
		}
		return tmpFName;
	}

	/**
	 * 按分日積ファイルのパスを返す。<br>
	 * 該当ファイルが無い場合は次に作成するファイル名を用いる。
	 * @param date 日付文字列。
	 * @param FI ファイルインデックス。
	 * @return 按分系統1～4を配列の0～3に格納したパス。
	 */
	private String[] getAppDFilePath(String date, FileIndex FI) {
		// The date argument is the twelve-character key from apportionTotalD; a day with no file
		// falls back to the next name so the driver can create it.
		String[] tmpFName = new String[4];

		for(int i = 1 ; i <= 4 ; i++) {
			String fileName
			= FI.getFileName(i,"AppD",date);
			if (fileName == null) {
				fileName = FI.getNextFileName(i ,"AppD");
			}
			tmpFName[i - 1] = FileTb.FOLDER_APP_LOG_AE[i] + fileName;
		}
		return tmpFName;
	}

	/**
	 * AppMD日積ファイルのパスを返す。<br>
	 * 該当ファイルが無い場合は次に作成するファイル名を用いる。
	 * @param date 日付文字列。
	 * @param FI ファイルインデックス。
	 * @return 系統番号0～4を配列の0～4に格納したパス。
	 */
	private String[] getAppMDFilePath(String date ,FileIndex FI) {
		// Same lookup with fallback as the daily helper, but for systems 0 to 4 in five slots.
		String[] tmpFName = new String[5];

		for (int i = 0 ; i <= 4 ; i++) {
			String fileName
			= FI.getFileName(i ,"AppMD" ,date);
			if (fileName == null) {
				fileName = FI.getNextFileName(i ,"AppMD");
			}
			tmpFName[i] = FileTb.FOLDER_APP_LOG_AE[i] + fileName;
		}
		return tmpFName;
	}

	/**
	 * 按分月積ファイルのパスを返す。<br>
	 * 該当ファイルが無い場合は次に作成するファイル名を用いる。
	 * @param date 日付文字列。
	 * @param FI ファイルインデックス。
	 * @return 按分系統1～4を配列の0～3に格納したパス。
	 */
	private String[] getAppMoFilePath(String date, FileIndex FI) {
		// Keyed by the first of the end month, with the same next-name fallback.
		String[] tmpFName = new String[4];

		for(int i = 1 ; i <= 4 ; i++) {
			String fileName
			= FI.getFileName(i,"AppMo",date);
			if (fileName == null) {
				fileName = FI.getNextFileName(i ,"AppMo");
			}
			tmpFName[i - 1] = FileTb.FOLDER_APP_LOG_AE[i] + fileName;
		}
		return tmpFName;
	}

	/**
	 * AppMMo月積ファイルのパスを返す。<br>
	 * 該当ファイルが無い場合は次に作成するファイル名を用いる。
	 * @param date 日付文字列。
	 * @param FI ファイルインデックス。
	 * @return 系統番号0～4を配列の0～4に格納したパス。
	 */
	private String[] getAppMMoFilePath(String date ,FileIndex FI) {
		// Covers systems 0 to 4, with the same fallback as the other monthly helper.
		String[] tmpFName = new String[5];

		for (int i = 0 ; i <= 4 ; i++) {
			String fileName
			= FI.getFileName(i ,"AppMMo" ,date);
			if (fileName == null) {
				fileName = FI.getNextFileName(i ,"AppMMo");
			}
			tmpFName[i] = FileTb.FOLDER_APP_LOG_AE[i] + fileName;
		}
		return tmpFName;
	}

	/**
	 * 按分B30分ファイルのパスを返す。
	 * @param enableAeSubNo 有効な按分系統番号群。
	 * @return 系統番号を配列の位置に格納したパス。無効な系統はnull。
	 */
	private String[] getAppB30miFilePath(int[] enableAeSubNo) {
		// Index equals system number, so slot 0 stays null unless enableAeSubNo contains 0.
		String[] tmpFName = new String[5];

		for(int i = 0 ; i < enableAeSubNo.length ; i++) {
			tmpFName[enableAeSubNo[i]] = FileTb.FOLDER_APP_LOG_AE[enableAeSubNo[i]] + "AppB30Mi";
		}
		return tmpFName;
	}



	/**
	 * AppDataRecordクラスの電力量の差分の総和を求める。
	 * @param rec 現在の電力量の一覧。
	 * @param lastRec 前回の電力量の一覧。
	 * @return long 電力量差分の総和。
	 */
	private long summaryElectricEnergy(AppDataRecord rec, AppDataRecord lastRec)
	{
		if(rec == null)
		{
			// No current record means nothing to report for this card id.
			return 0;
		}
		if(lastRec == null)
		{
			// A missing previous record is replaced by a freshly constructed one so every value
			// below still has something to be compared against.
			lastRec = new AppDataRecord();
		}

		long total = 0;
		boolean useMeter = Manager.InsApportionMaintenance.isMeterConnection();
		// Card numbers 1 to 5 each contribute IC and OC differences, and standby differences too
		// when a meter is connected.
		for(int cdNo = 1; cdNo <= 5; cdNo++)
		{
			total += getDiffValue(rec.getIc(cdNo), lastRec.getIc(cdNo))
					+ getDiffValue(rec.getOc(cdNo), lastRec.getOc(cdNo));
			// メーター接続の場合
			if(useMeter)
			{
				// 待機電力を合計する
				total += getDiffValue(rec.getIcStandby(cdNo), lastRec.getIcStandby(cdNo))
						+ getDiffValue(rec.getOcStandby(cdNo), lastRec.getOcStandby(cdNo));
			}
		}
		return total;
	}

	/**
	 * 2つの積算データの差分を取得する。<br>
	 * lastRecが-1の場合は、recの値をそのまま返す。recが-1の場合は、0を返す。
	 * @param rec 現在の値。
	 * @param lastRec 前回の値。
	 * @return 現在の値と前回の値の差分。
	 */
	private long getDiffValue(long rec, long lastRec)
	{
		if(rec == -1L)
		{
			// -1 marks a missing current value, which contributes nothing.
			return 0L;
		}
		if(lastRec == -1L)
		{
			// With no previous value the whole current value counts, e.g. 150 and -1 give 150.
			return rec;
		}
		// Otherwise the plain difference, e.g. 150 and 100 give 50; a current value below the
		// previous one gives a negative result.
		return rec - lastRec;
	}

	/**
	 * 按分系統、制御グループ、各メーター接続系統に接続しているMCP数を返す。
	 * @return 接続MCP数。
	 */
	public int getMcCount()
	{
		// 各系統の制御グループ設定とMCP接続設定
		// 同じアドレスでも系統番号が違う場合は、異なるMCPとしてカウントする。
		Vector<String> tmpVector = new Vector<String>();
		// Each control-group address is keyed as "system,address", so the same address on systems
		// 1 and 2 gives "1,5" and "2,5" and is counted twice.
		for(int dcgNo = 0; dcgNo <= 4; dcgNo++)
		{
			// Reads the MCP data that run30Mi refreshed just before calling this method.
			int[] mcg = Manager.InsControlGroup.InsAppMcpData[dcgNo].getAddress();
			for(int cmNo = 0; cmNo < mcg.length; cmNo++)
			{
				String tempStr = new StringBuffer().append(dcgNo).append(",").append(mcg[cmNo]).toString();
				if(!tmpVector.contains(tempStr))
				{
					tmpVector.add(tempStr);
				}
			}
		}
		// IC・OC・Puのメーター接続設定
		// 重複しないキーのみカウントする。
		String[] condensedTable = Manager.InsApportion.InsMeterIcConnectionList.getMcKeys();
		// Meter keys are added only when the same string is not already present, so one key shared
		// by lists or with a control-group entry is counted once.
		for(int i = 0; i < condensedTable.length; i++)
		{
			String tempStr = condensedTable[i];
			if(!tmpVector.contains(tempStr))
			{
				tmpVector.add(tempStr);
			}
		}
		condensedTable = Manager.InsApportion.InsMeterOcConnectionList.getMcKeys();
		for(int i = 0; i < condensedTable.length; i++)
		{
			String tempStr = condensedTable[i];
			if(!tmpVector.contains(tempStr))
			{
				tmpVector.add(tempStr);
			}
		}
		condensedTable = Manager.InsApportion.InsMeterPuConnectionList.getMcKeys();
		for(int i = 0; i < condensedTable.length; i++)
		{
			String tempStr = condensedTable[i];
			if(!tmpVector.contains(tempStr))
			{
				tmpVector.add(tempStr);
			}
		}
		// The count of distinct strings collected; run30Mi aborts when it exceeds 20.
		return tmpVector.size();
	}
}
