/*
 * Keeps the current weekly and dated core-time tables in memory and answers which core index
 * applies at a given minute. setRequest checks the request attributes and runs run on a worker
 * thread. On the CEN controller, when APPORTION_ENABLE is set, run builds the tables from the
 * account master's seasonal weekly patterns and dated patterns and then forces a full sync. On
 * other controllers it reloads them from the Acc_WCTL_n and Acc_YCTL_n files. resume does the same
 * build or reload between init(true) and endRestore, and the searchCoreIndex methods only read the
 * finished tables.
 */
package belvinor.apportion.database.setting;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.OdVersion;
import belvinor.apportion.database.OpenDuet;
import belvinor.apportion.database.OpenDuetError;
import belvinor.apportion.database.SyncCoreTime;
import belvinor.apportion.database.TimerManager;
import belvinor.apportion.database.XmlManager;
import belvinor.apportion.system.FileReadAccess;
import belvinor.apportion.system.SystemInfo;

public class AccountSync extends OpenDuet implements Runnable{

	// タグの名称
	public static final String TAG_NAME = "AccountSync";
	// 属性の名称
	public static final String CREATE_CORE_TIME = "CreateCoreTime";
	public static final String SYNC_CORE_TIME = "SyncCoreTime";
	// 属性値の名称
	public static final String CREATE_CORE_TIME_VALUE = "CORETIME";
	public static final String SYNC_CORE_TIME_VALUE = "CORETIME";

	/**
	 * Prefixes of the stored table files; an underscore and the slot index are appended, giving
	 * Acc_WCTL_1 to Acc_WCTL_7 and Acc_YCTL_1 to Acc_YCTL_100.
	 */
	private static final String SFN_KEY_WCTL = "Acc_WCTL";
	private static final String SFN_KEY_YCTL = "Acc_YCTL";

	/**
	 * Season keys passed to getWCoreTimeMasterList: the S table is used for days inside the
	 * start-to-end range of the account master, the N table outside it or when no range is set.
	 */
	private static final int SEASON_N = 1;
	private static final int SEASON_S = 2;

	// 週コアインデックス番号の最小値
	private static final int W_INDEX_MIN = 1;
	// 週コアインデックス番号の最大値
	private static final int W_INDEX_MAX = 7;

	// 年月日コアインデックス番号の最小値
	private static final int Y_INDEX_MIN = 1;
	// 年月日コアインデックス番号の最大値
	private static final int Y_INDEX_MAX = 100;

	// 年月日コアタイムインデックス番号の最小値
	private static final int Y_P_INDEX_MIN = 1;
	// 年月日コアタイムインデックス番号の最大値
	private static final int Y_P_INDEX_MAX = 5;

	// バイト型の無効値
	private static final int DISABLED_BYTE_VALUE = -1;

	// タイマ管理
	private TimerManager InsTimerManager;

	// 年間コアバージョンデータ
	private AccountMaster InsAccountMaster;
	// 標準週コア管理
	private WCoreTimeMasterList InsWCoreTimeMasterList;
	// 特別コア管理
	private YCoreTimeMasterList InsYCoreTimeMasterList;
	// 年月日コア設定管理
	private YCoreDateList InsYCoreDateList;

	// 現在の週コアタイムテーブル
	private Vector[] WCoreTimeList;
	// 現在の年月日コアタイムテーブル
	private YCoreTimeGroup[] YCoreTimeList;

	// スレッド
	private Thread Kick;
	// Set when a request arrives while the thread is running; the thread then starts again.
	private boolean Pending;

	// コンストラクタ
	// インスタンス変数の初期化
	private AccountSync() {
		TagName = TAG_NAME;
		// Both arrays are indexed by slot number minus its minimum, so weekday 1..7 lands in 0..6
		// and dated index 1..100 in 0..99.
		WCoreTimeList = new Vector[W_INDEX_MAX];
		YCoreTimeList = new YCoreTimeGroup[Y_INDEX_MAX];
	}

	// コンストラクタ
	// インスタンス変数の初期化
	// 引数：
	//   XmlDeliverer：XMLコントローラ
	public AccountSync(XmlDeliverer aXmlManager) {
		this();

		Manager = aXmlManager;

		// タイマ管理
		InsTimerManager = aXmlManager.InsTimerManager;

		// 年間コアバージョンデータ
		InsAccountMaster = aXmlManager.InsAccountMaster;

		// 標準週コア管理
		InsWCoreTimeMasterList = aXmlManager.InsAccountMaster.InsWCoreTimeMasterList;
		// 特別コア管理
		InsYCoreTimeMasterList = aXmlManager.InsAccountMaster.InsYCoreTimeMasterList;

		// 年月日コア設定登録
		InsYCoreDateList = aXmlManager.InsAccountMaster.InsYCoreDateList;

		// スレッド
		Kick = null;
	}

	// Request出力メソッド
	// 引数：
	//   aMessageManager(XmlManager)：インタフェース
	//   aAttrRecord(AttrRecord)：属性値
	// 戻り値：
	//	 boolean：
	//     Request出力に成功したかどうか
	public synchronized boolean setRequest(
			XmlManager aMessageManager,
			AttrRecord aAttrRecord){

		String attributeValue;

		String createCoreTime = null;
		String syncCoreTime = null;

		// 属性判定
		for(int i=0; i < aAttrRecord.size(); i++){

			String attributeName = aAttrRecord.getAttrName(i);
			attributeValue = aAttrRecord.getAttrValue(i);

			if(CREATE_CORE_TIME.equals(attributeName)){

				createCoreTime = attributeValue;

			}else if(SYNC_CORE_TIME.equals(attributeName)){

				syncCoreTime = attributeValue;

			}else{

				// 属性不正
				String errorMsg =
					OpenDuetError.getErrXmlMsg(
							attributeName,
							"0101");

				// An unknown attribute only adds a message and parsing goes on, so the thread may
				// still start while setRequest returns false.
				aAttrRecord.msgStr = aAttrRecord.msgStr.concat(errorMsg + "\r\n");
			}
		}

		// CEN requires CreateCoreTime, other controllers require SyncCoreTime, and in each case
		// the other attribute is accepted and ignored; the value must be exactly CORETIME or the
		// request is refused before any thread starts.
		if(OdVersion.CENCONTROLLER){
			//【CEN】
			// 属性「CreateCoreTime」値判定
			if(createCoreTime == null){

				String errorMsg =
					OpenDuetError.getErrXmlMsg(
							CREATE_CORE_TIME,
							"0102");

				aAttrRecord.msgStr = aAttrRecord.msgStr.concat(errorMsg + "\r\n");

				return false;

			}else{

				if(!CREATE_CORE_TIME_VALUE.equals(createCoreTime)){

					String errorMsg =
						OpenDuetError.getErrXmlMsg(
								CREATE_CORE_TIME + "[" + createCoreTime + "]",
								"0201");

					aAttrRecord.msgStr = aAttrRecord.msgStr.concat(errorMsg + "\r\n");

					return false;
				}
			}
		}else{
			//【RE/PR2】
			// 属性「SyncCoreTime」値判定
			if(syncCoreTime == null){

				String errorMsg =
					OpenDuetError.getErrXmlMsg(
							SYNC_CORE_TIME,
							"0102");

				aAttrRecord.msgStr = aAttrRecord.msgStr.concat(errorMsg + "\r\n");

				return false;

			}else{

				if(!SYNC_CORE_TIME_VALUE.equals(syncCoreTime)){

					String errorMsg =
						OpenDuetError.getErrXmlMsg(
								SYNC_CORE_TIME + "[" + syncCoreTime + "]",
								"0201");

					aAttrRecord.msgStr = aAttrRecord.msgStr.concat(errorMsg + "\r\n");

					return false;
				}
			}

		}

		// 処理スレッド起動
		if(Kick == null){
			// setRequest is synchronized and run's finally block locks the same monitor, so a
			// request that comes while a run is active is not lost; several such requests collapse
			// into one rerun.
			Kick = new Thread(this);
			Kick.start();
		}else{
			Pending = true;
		}

		// True only when no message at all was added, including those from unknown attributes
		// earlier in the loop.
		return (aAttrRecord.msgStr.equals(""))? true:false;
	}

	// 復帰処理メソッド
	// 戻り値：
	//   boolean：
	//     復帰に成功したかどうか
	public boolean resume(){
		boolean result = true;

		// 初期化
		init(true);

		// CEN rebuilds the tables from the master data, while other controllers read the tables
		// saved in files; both paths run after init(true) and before endRestore.
		if(OdVersion.CENCONTROLLER){
			//【CEN】
			// 現状ファイルから必要な情報へデータを作成する
			createWCoreTimeList();
			createYCoreTimeList();

		}else{
			//【RE/PR2】
			// 週コアタイムテーブル（現状ファイル）の読込処理
			result = resumeWCoreTimeList();

			// 年月日タイムテーブル（現状ファイル）の読込処理
			result = resumeYCoreTimeList() && result;
		}

		// 復帰完了
		endRestore();

		return result;
	}

	// 週コアタイムテーブル記録取得メソッド
	// 引数：
	//   aIndex(int)：週テーブルインデックス値
	// 戻り値：
	//   Vector：週コアタイムテーブル
	public Vector getWCoreTimeList(
			int aIndex){
		Vector result = null;

		// An index outside 1..7 returns null instead of throwing; a slot never filled also returns
		// null.
		if(ApportionUtil.checkRange(
				aIndex,
				W_INDEX_MIN,
				W_INDEX_MAX)){
			result = WCoreTimeList[aIndex - W_INDEX_MIN];
		}

		return result;
	}

	// 年月日コアタイムテーブル記録取得メソッド
	// 引数：
	//   aIndex(int)：年月日コアインデックス値
	// 戻り値：
	//   YCoreTimeGroup：年月日コアタイムテーブル
	public YCoreTimeGroup getYCoreTimeGroup(
			int aIndex){

		YCoreTimeGroup result = null;

		// An index outside 1..100 returns null; after a CEN build every slot holds a group, after
		// a file reload slots without data keep what they held before.
		if(ApportionUtil.checkRange(
				aIndex,
				Y_INDEX_MIN,
				Y_INDEX_MAX)){
			result = YCoreTimeList[aIndex - Y_INDEX_MIN];
		}

		return result;
	}

	// コアインデックス検索メソッド
	// 同期時のコアインデックス検索用
	// 引数：
	//   aStartCoreTime(Calendar)：開始日時
	//   aFinishCoreTime(Calendar)：終了日時
	// 戻り値：
	//   Vector：コアインデックスのベクタ型配列
	public Vector searchCoreIndex(
			Calendar aStartCoreTime,
			Calendar aFinishCoreTime){

		// Result holds each distinct core index once, in the order first met while stepping minute
		// by minute.
		Vector result = new Vector();

		// Cloned so stepping forward does not move the caller's start time.
		Calendar columnTime = (Calendar)aStartCoreTime.clone();

		// End is exclusive: from 10:00 to 10:03 the minutes 10:00, 10:01 and 10:02 are checked,
		// and an end not after the start gives an empty Vector.
		while(columnTime.before(aFinishCoreTime)){

			int coreIndex = searchCoreIndex(columnTime);

			// 次の分
			columnTime.add(Calendar.MINUTE, 1);

			if(result.contains(new Integer(coreIndex))){
				continue;
			}

			result.add(new Integer(coreIndex));

		}

		return result;
	}

	// コアインデックス検索メソッド
	// 検索対象となる日時からコアインデックス番号を検索する
	// 引数：
	//   aCalendar(Calendar)：コアインデックス検索対象日時
	// 戻り値：
	//   int：コアインデックス
	private int searchCoreIndex(
			Calendar aCalendar){

		int result = 1;

		int year = aCalendar.get(Calendar.YEAR);
		int month = aCalendar.get(Calendar.MONTH) + 1;
		int day = aCalendar.get(Calendar.DAY_OF_MONTH);
		int hour = aCalendar.get(Calendar.HOUR_OF_DAY);
		int minute = aCalendar.get(Calendar.MINUTE);

		// 特別コアタイム設定から取得
		boolean coreTimeFlag = false;
		YCoreTimeGroup sYCoreTimeGroup = null;
		// Slots are scanned from index 1 upward and the first group with the same year, month and
		// day wins; default groups built by getDefaultYCoreTime carry 1970 dates, so they match
		// only 1970 days.
		for(int i=1; i<=Y_INDEX_MAX; i++){

			sYCoreTimeGroup = YCoreTimeList[i - 1];

			if(sYCoreTimeGroup != null
					&& sYCoreTimeGroup.getDay() == day
					&& sYCoreTimeGroup.getMonth() == month
					&& sYCoreTimeGroup.getYear() == year){

				coreTimeFlag = true;
				break;
			}
		}

		if(coreTimeFlag){
			result = searchCoreIndex(
					sYCoreTimeGroup,
					hour,
					minute);

		}else{
			// 標準コアタイム設定から取得
			int week = aCalendar.get(Calendar.DAY_OF_WEEK);

			// DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday, the same key createWCoreTimeList
			// uses to fill the slots.
			Vector sYCoreTime = WCoreTimeList[week - 1];

			if(sYCoreTime != null){

				result = searchCoreIndex(
						sYCoreTime,
						hour,
						minute);

			}else{
				// 通常コア
				result = 1;
			}
		}

		return result;
	}

	// コアタイム検索メソッド
	// 検索対象となる時刻からコアインデックス番号を検索する
	// 引数：
	//   aCoreTime(Vector)：コアタイムグループ
	//   aHour(int)：時
	//   aMinute(int)：分
	// 戻り値：
	//   int：コアインデックス
	private int searchCoreIndex(
			Vector aCoreTime,
			int aHour,
			int aMinute){

		int result = 1;

		Enumeration storeEnum = aCoreTime.elements();

		while(storeEnum.hasMoreElements()){

			CoreTimeRecord sCoreTimeRecord = (CoreTimeRecord)storeEnum.nextElement();

			// The first record, in Vector order, whose isStartEnd accepts the time decides; when
			// none does, the default index 1 stays.
			if(sCoreTimeRecord.isStartEnd(aHour, aMinute)){

				result = sCoreTimeRecord.getCoreIndex();
				break;
			}
		}

		return result;
	}

	// スレッド処理メソッド
	// 標準週コア設定情報から通常週コアタイムテーブルを作成する。
	// 年月日コア設定情報から年月日コアタイムテーブルを作成する。
	public void run() {

		// Failures while reporting the thread are ignored so the table work still runs.
		try{
			// スレッド通知情報出力
			SystemInfo.OutputThread(this.getClass().getName());
		}catch(Exception e){
            // 例外処理（スレッド通知情報出力処理時に受けた例外は、処理せず捨てる）
		}

		try{

			if(OdVersion.CENCONTROLLER){
				//【CEN】
				// 按分機能が有効か判定
				if(OdVersion.APPORTION_ENABLE){
					// 週コアタイムテーブル（現状ファイル）の作成処理
					createWCoreTimeList();

					// 年月日タイムテーブル（現状ファイル）の作成処理
					createYCoreTimeList();

					// 強制同期処理
					new SyncCoreTime(
							Manager).syncAll();
				}
			}else{
				//【RE/PR2】
				// 週コアタイムテーブル（現状ファイル）の読込処理
				resumeWCoreTimeList();

				// 年月日タイムテーブル（現状ファイル）の読込処理
				resumeYCoreTimeList();
			}

		}catch(RuntimeException e){
			// Runtime errors are printed and swallowed; the finally block still clears or restarts Kick.
			System.out.print(e.getMessage());

		}finally{
			// Under the monitor, Pending is read and cleared together with the Kick update, so a
			// setRequest cannot see a finishing thread as busy and then be dropped: it either sets
			// Pending before this block or finds Kick null after it.
			synchronized(this){
				if(Pending){
					Pending = false;
					Kick = new Thread(this);
					Kick.start();
				}else{
					Kick = null;
				}
			}
		}

	}

	// 週コアタイムテーブル作成メソッド
	// 週コアタイムテーブルを作成する
	private void createWCoreTimeList(){

		int definedStartDate = 0;
		int definedFinishDate = 0;

		// コア開始日時・終了日時設定有効判定
		int startMonth = InsAccountMaster.getStartMonth();
		int startDay = InsAccountMaster.getStartDay();
		// A month or day of -1 on either side leaves the date at 0, and a 0 on either side makes
		// every day use the N table.
		if(startMonth != DISABLED_BYTE_VALUE
				&& startDay != DISABLED_BYTE_VALUE){
			// 基準コアタイム設定有効時
			definedStartDate = (startMonth * 100) + startDay;
		}

		int finishMonth = InsAccountMaster.getEndMonth();
		int finishDay = InsAccountMaster.getEndDay();
		if(finishMonth != DISABLED_BYTE_VALUE
				&& finishDay != DISABLED_BYTE_VALUE){
			// 基準コアタイム設定有効時
			definedFinishDate = (finishMonth * 100) + finishDay;
		}

		Vector[] sWCoreTimeList = new Vector[W_INDEX_MAX];

		// デフォルト週コアタイムテーブルの取得
		// 夏季の判定
		Vector[] sWCoreTimeMasterList_S =
			getDefaultWCoreTimeMaster(SEASON_S);

		// デフォルト週コアタイムテーブルの取得
		// 冬季の判定
		Vector[] sWCoreTimeMasterList_N =
			getDefaultWCoreTimeMaster(SEASON_N);

		// 現在日時の取得
		Calendar columnTime = InsTimerManager.getCalendarNow();
		int week;
		// Starting from today, seven consecutive days cover each weekday once, so each slot gets
		// the seasonal table valid on the next date that weekday falls on.
		for(int i=0; i < W_INDEX_MAX; i++){

			week = columnTime.get(Calendar.DAY_OF_WEEK);

			if(definedStartDate != 0
					&& definedFinishDate != 0){

				int columnDate =
					((columnTime.get(Calendar.MONTH) + 1) * 100)
					+ columnTime.get(Calendar.DAY_OF_MONTH);

				// Dates are compared as month*100+day; with start 7/1 (701) and end 9/30 (930),
				// 8/15 (815) falls inside and gets the S table, 10/5 (1005) gets the N table.
				if(definedStartDate <= definedFinishDate){


					// 対象日が開始日・終了日の範囲内か判定
					if(definedStartDate <= columnDate
							&& columnDate <= definedFinishDate){
						// 基準時刻内のため
						// 夏季標準コア設定を取得
						sWCoreTimeList[week - 1] = sWCoreTimeMasterList_S[week - 1];
					}else{
						// 基準時刻外のため
						// 冬季標準コア設定を取得
						sWCoreTimeList[week - 1] = sWCoreTimeMasterList_N[week - 1];
					}
				}else{

					// When start is after end, the range wraps the year end: with start 1101 and
					// end 228, 1215 and 0110 get the S table, while 0500 lies between and gets the
					// N table.
					if(definedStartDate > columnDate
							&& columnDate > definedFinishDate){
						sWCoreTimeList[week - 1] = sWCoreTimeMasterList_N[week - 1];
					}else{
						sWCoreTimeList[week - 1] = sWCoreTimeMasterList_S[week - 1];
					}
				}
			}else{
				// 基準時刻設定がない場合は冬季標準コア設定を取得する
				sWCoreTimeList[week - 1] = sWCoreTimeMasterList_N[week - 1];
			}

			// 次の曜日
			columnTime.add(Calendar.DATE, 1);
		}

		// The table is built in a local array and published in one assignment, so readers see
		// either the old or the full new array.
		WCoreTimeList = sWCoreTimeList;
	}

	// 年月日コアタイムテーブル作成メソッド
	// 年月日コアタイムテーブルを作成する
	private void createYCoreTimeList(){

		YCoreTimeGroup[] sYCoreTimeList = new YCoreTimeGroup[Y_INDEX_MAX];

		// デフォルト年月日コアタイムテーブルの取得
		Vector[] sYCoreTimeMasterList = getDefaultYCoreTimeMaster();

		// 年月日コアデータの設定
		Vector storeList = InsYCoreDateList.getYCoreDateList();

		// Later date records with the same yIndex replace earlier ones; getYPIndex must be 1..5
		// and getYIndex 1..100, since both are used directly as array offsets.
		for(int i=0; i < storeList.size(); i++){

			YCoreDateRecord sYCoreDate = (YCoreDateRecord)storeList.elementAt(i);

			int yIndex = sYCoreDate.getYIndex();

			Vector sYCoreTimeMaster = sYCoreTimeMasterList[sYCoreDate.getYPIndex() - Y_P_INDEX_MIN];

			// 変換元Vectorから変換先Vectorへデータをコピー
			sYCoreTimeList[yIndex - Y_INDEX_MIN] =
				new YCoreTimeGroup(
						yIndex,
						sYCoreDate.getYear(),
						sYCoreDate.getMonth(),
						sYCoreDate.getDay());

			// The group receives the same record objects held in the pattern Vector, not copies.
			for(int j=0; j < sYCoreTimeMaster.size(); j++){

				sYCoreTimeList[yIndex - Y_INDEX_MIN].addElement(
						sYCoreTimeMaster.elementAt(j));
			}
		}

		// 未設定日コアタイムテーブルの作成
		for(int i=Y_INDEX_MIN; i <= Y_INDEX_MAX; i++) {

			// Every index left without a date record gets a fallback group, so after this loop no
			// slot is null.
			if(sYCoreTimeList[i - Y_INDEX_MIN] == null){

				sYCoreTimeList[i - Y_INDEX_MIN] = getDefaultYCoreTime(i);
			}
		}

		YCoreTimeList = sYCoreTimeList;
	}

	// 週コアタイムテーブル（現状ファイル）の読込処理
	private boolean resumeWCoreTimeList(){

		boolean result = true;

		for(int i=W_INDEX_MIN;i <= W_INDEX_MAX;i++){

			try{
				// A fresh Vector per weekday, so records from one file never mix with another
				// slot.
				Vector aWCoreTimeList = new Vector();

				String sWFileName = new StringBuffer()
						.append(SFN_KEY_WCTL).append("_")
						.append(Integer.toString(i))
						.toString();

				FileReadAccess sRecord =
					new FileReadAccess(sWFileName);

				// ファイルの読込
				Manager.InsFileManager.getRequest(sRecord);

				byte [] dataByte = sRecord.getData();

				if(dataByte != null){

					ByteArrayInputStream byteStream =
						new ByteArrayInputStream(dataByte);

					// 読み込むデータがなくなるまで繰り返す
					while(byteStream.available() > 0){
						// 週コアタイムテーブル記録の取得
						WCoreTimeRecord aWCoreTime =
							WCoreTimeRecord.getWCoreTimeRecord(byteStream);

						// エラー判定
						if(aWCoreTime == null){

							// エラー発生時の処理
							result = false;
							// Parsing stops at the first unreadable record, but records read
							// before it are still stored below and the method reports false.
							break;
						}

						// データの追加
						aWCoreTimeList.addElement(aWCoreTime);
					}
				}

				// An empty result, such as a missing file, leaves the slot's previous contents in
				// place instead of clearing it.
				if(!aWCoreTimeList.isEmpty()){
					aWCoreTimeList.trimToSize();

					WCoreTimeList[i - W_INDEX_MIN] = aWCoreTimeList;
				}
			}catch(RuntimeException reEx){
				// A runtime failure in one slot marks the result false and the loop moves on to
				// the next weekday.
				result = false;
			}
		}

		return result;
	}

	// 年月日コアタイムテーブル（現状ファイル）の読込処理
	private boolean resumeYCoreTimeList(){

		boolean result = true;

		for(int i=Y_INDEX_MIN;i <= Y_INDEX_MAX;i++){
			try{
				String sYFileName = new StringBuffer()
						.append(SFN_KEY_YCTL).append("_")
						.append(Integer.toString(i))
						.toString();

				FileReadAccess sRecord =
					new FileReadAccess(sYFileName);

				// ファイルの読込
				Manager.InsFileManager.getRequest(sRecord);

				byte [] dataByte = sRecord.getData();

				if(dataByte != null){

					ByteArrayInputStream byteStream =
						new ByteArrayInputStream(dataByte);

					// 年月日コアの全てのパターン情報の取得
					YCoreTimeGroup aCoreTimeList =
							YCoreTimeGroup.getYCoreTimeGroup(byteStream, i);

					// エラーチェック
					if(aCoreTimeList != null){

						// An empty group, like a missing file, leaves the slot unchanged; only a
						// null parse result counts as an error.
						if(!aCoreTimeList.isEmpty()){

							aCoreTimeList.trimToSize();
							YCoreTimeList[i - Y_INDEX_MIN] = aCoreTimeList;
						}
					}else{
						// エラー発生時の処理
						result = false;
					}
				}
			}catch(RuntimeException reEx){
				// Errors in one dated slot do not stop the reload of the remaining slots.
				result = false;
			}
		}

		return result;
	}

	// デフォルト週コアタイムテーブルの情報を作成するメソッド
	private Vector[] getDefaultWCoreTimeMaster(
			int aSeason){

		Vector[] result = new Vector[W_INDEX_MAX];

		// 結果取得
		Vector[] defaultWCoreTimeList = InsWCoreTimeMasterList.getWCoreTimeMasterList(aSeason);

		// 年間週コアタイムテーブルの作成
		// 未設定コア情報の設定（週単位）
		for(int i=W_INDEX_MIN; i <= W_INDEX_MAX; i++){

			// A weekday with no master pattern gets a one-record list built from the same fixed
			// values as the other fallback builders, so the result has no null slot.
			if(defaultWCoreTimeList[i - W_INDEX_MIN] == null){

				// デフォルトの標準コアタイムを設定
				Vector store = new Vector();
				store.addElement(
						new WCoreTimeMasterRecord(1, 1, (byte)0, (byte)0, (byte)24, (byte)0));
				result[i - W_INDEX_MIN] = store;
			}else{
				result[i - W_INDEX_MIN] = defaultWCoreTimeList[i - W_INDEX_MIN];
			}
		}

		return result;
	}

	// デフォルト年月日コアタイムテーブルの情報を作成するメソッド
	private Vector[] getDefaultYCoreTimeMaster(){

		Vector[] result = new Vector[Y_P_INDEX_MAX];

		// 結果取得
		Vector[] defaultYCoreTimeList = InsYCoreTimeMasterList.getYCoreTimeMasterList();

		// 年間コアタイムテーブルの作成
		// 未設定コア情報の設定（年月日コアタイムパターン単位）
		for(int i=Y_P_INDEX_MIN; i <= Y_P_INDEX_MAX; i++){

			// Any of the five dated patterns missing from the master is replaced the same way, so
			// createYCoreTimeList can read every pattern slot.
			if(defaultYCoreTimeList[i - Y_P_INDEX_MIN] == null){

				// デフォルトの標準コアタイムを設定
				Vector store = new Vector();
				store.addElement(
						new YCoreTimeMasterRecord(1, 1, (byte)0, (byte)0, (byte)24, (byte)0));
				result[i - Y_P_INDEX_MIN] = store;
			}else{
				result[i - Y_P_INDEX_MIN] = defaultYCoreTimeList[i - Y_P_INDEX_MIN];
			}
		}

		return result;
	}

	// デフォルト年月日コアタイムテーブルの情報を作成するメソッド
	private YCoreTimeGroup getDefaultYCoreTime(
			int aYIndex){

		YCoreTimeGroup result = null;

		Calendar base = Calendar.getInstance();

		base.clear();
		// With the lenient default Calendar, day aYIndex of January 1970 rolls over: index 32
		// gives 1970-02-01 and index 100 gives 1970-04-10.
		base.set(1970, 0, aYIndex);

		// 年・月・日の取得
		int year = base.get(Calendar.YEAR);
		int month = base.get(Calendar.MONTH) + 1;
		int day = base.get(Calendar.DAY_OF_MONTH);

		result = new YCoreTimeGroup(aYIndex, year, month, day);

		// 通常コアタイムとして設定する
		result.addElement(new YCoreTimeRecord(1, 1, (byte)0, (byte)0, (byte)24, (byte)0));

		return result;
	}
}
