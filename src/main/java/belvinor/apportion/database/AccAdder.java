/*
 * Keeps a grid of accumulated values per address and core, rebuilt from the Acc_CD file plus the
 * last Acc_AL_<addr>_<core> record of each slot, and at each half-hour and midnight boundary saves
 * the grid as a 30-minute or daily accumulation file. mainControl is the periodic entry: it
 * detects the boundary, checks that Acc_CD (half-hour) or Acc_DATE with no Acc_MID (midnight)
 * shows a fresh update, rebuilds the grid through resumeCurrentDataList, then calls backupAccData.
 * When a check or rebuild fails, retry flags keep the boundary open for minutes 1 to 3 after it;
 * after that a forced rebuild and save run anyway. resume and resumeTimeChange rebuild the grid at
 * restart and after a clock change.
 */
package belvinor.apportion.database;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.data.Acc30MiData;
import belvinor.apportion.database.data.AccDData;
import belvinor.apportion.database.data.AccData;
import belvinor.apportion.database.data.AccDataRecord;
import belvinor.apportion.database.data.FuncFLData;
import belvinor.apportion.system.FileExistAccess;
import belvinor.apportion.system.FileRandomReadLastAccess;
import belvinor.apportion.system.FileReadAccess;

// *********************************************************
//                [AccAdder]
// *********************************************************
public class AccAdder
	extends OpenDuet
{
//---------------------------------------------------------
// CONSTANT
//---------------------------------------------------------
	private static final String TAG_NAME = "AccAdder";

	private static final String SFN_TAG = "Acc";
	
	private static final String SFN_AL = "AL";
	private static final String SFN_CD = "CD";

	private static final String SFN_MID = "MID";
	private static final String SFN_DATE = "DATE";


	/**
	 * Rows are indexed directly by address 1 to 50; row 0 is allocated but never filled by the
	 * shown code.
	 */
	private static final int ADDRESS_MAX = 50; // コンテナサイズ  addressを 1〜50で使う[51]
	private static final int ADDRESS_MIN = 1;
	
	private static final int CORE_INDEX_MAX = 5; // コンテナサイズ coreIndexを 1〜5で使う[6]
	private static final int CORE_INDEX_MIN = 1;
   
	// ALファイルのリストサイズ
	private static final int ACCOUNT_LIST_MAX = 62;
	
	// MIDファイル待ち時間(ms)
	private static long COUNTER_LIMIT_60 = 60 * 1000L;
	

	// ICアドレス
	private static final int[] IC_MODEL = {1, 2, 31, 35, 40, 53, 54};

//---------------------------------------------------------
// RAM-DATA
//---------------------------------------------------------
	
	// 蓄積データリスト
	private CurrentDataRecord[][] currentDataList;
	
	/**
	 * Set only when a minute change lands on :00 or :30 or falls in a retry window, and cleared
	 * before mainControl returns, so it lasts for one call.
	 */
	private boolean round30miFlag = false;
	private boolean roundDFlag = false;
	/**
	 * While set, minute changes 1 to 3 minutes after oldminute re-arm the 30-minute save; the
	 * first minute change past that window gives up and forces a rebuild and save.
	 */
	private boolean retry30miFlag = false;   // ＣＤファイルタイムスタンプ異常時に”１”
	private boolean retryDFlag = false;
	/**
	 * Minute (0 or 30) of the last half-hour boundary; both the retry window and is30miIC measure
	 * from it.
	 */
	private int oldminute = 0;

//%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
//                  [AccAdder]::AccAdder():
private AccAdder()
{
	// 参照データ
	currentDataList =
			new CurrentDataRecord[ADDRESS_MAX + 1][CORE_INDEX_MAX + 1];
	
	// 全コア蓄積データ初期化
	for (int i = ADDRESS_MIN; i <= ADDRESS_MAX; ++i) {
		// Only cores 1 to 5 are filled; a slot with address or core 0 stays null.
		for (int j = CORE_INDEX_MIN; j <= CORE_INDEX_MAX; ++j) {
			currentDataList[i][j] = new CurrentDataRecord(i, j);

		} // for
	} // for
} // AccAdder()

//%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
//                  [AccAdder]::AccAdder():
public AccAdder(XmlDeliverer deliverer)
{
	// Runs the private constructor first so the grid exists before Manager is set.
	this();
	
	Manager = deliverer;
	TagName = TAG_NAME;
} // AccAdder()



//%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
//            [AccAdder]::mainControl():
public void mainControl()
{
	if (OdVersion.CENCONTROLLER == false && OdVersion.EXPCONTROLLER == false)
		return;
	
	int hour, minute;
	boolean isIc = false;
	
	// After a clock change, pending retries belong to the old time base and are dropped.
	if (Manager.InsTimerManager.isTimeChange()) {
		retry30miFlag = false;
		retryDFlag = false;
	}
	
	Calendar cdrNow = Manager.InsTimerManager.getCalendarNow();
	hour = cdrNow.get(Calendar.HOUR_OF_DAY);
	minute = cdrNow.get(Calendar.MINUTE);
	
	// Boundary work runs only on a minute change; within the same minute the round flags are
	// already false from the end of the previous call.
	if(minute != Manager.InsTimerManager.getCalendarPrev().get(Calendar.MINUTE)){
		if (minute == 0 || minute == 30) {
			round30miFlag = true;
			oldminute = minute;
		}
	
		if (hour == 0 && minute == 0) {
			roundDFlag = true;
		}
		
		// Example: oldminute 30 and now minute 32 re-arms the save; at minute 34 the window has
		// passed, so a forced rebuild (no size comparison in resumeCD) and save run without the
		// freshness check.
		if ( retry30miFlag == true ) {
			if ( oldminute == 0 && minute >= 1 && minute <= 3 ) {
				round30miFlag = true;
				System.out.println("[Apportion][AccAdder] retry0 ");
			}
			else if ( oldminute == 30 && minute >= 31 && minute <= 33 ) {
				round30miFlag = true;
				System.out.println("[Apportion][AccAdder] retry30 ");
			}
			else {
				retry30miFlag = false;
				resumeCurrentDataList(true);
				backupAccData("Acc30Mi", cdrNow);
				System.out.println("[Apportion][AccAdder]  retry out ");
			}
		}
		// The daily retry window is minutes 1 to 3 of any hour; the hour is not tested here.
		if ( retryDFlag == true ) {
			if ( minute >= 1 && minute <= 3 ) {
				roundDFlag = true;
			}
			else {
				retryDFlag = false;
				resumeCurrentDataList(true);
				backupAccData("AccD", cdrNow);
			}
		}
		
		// 機能無効時は早期離脱
		if(round30miFlag || roundDFlag) {
			// Function flags 3 and 16 come from FuncFL; unless at least one is enabled, both round
			// flags are cleared and the call returns before any check or save.
			FuncFLData funcFlData = new FuncFLData();
			funcFlData.open(Manager.InsFileManager); // ファイルリード(FuncFL)
			if(!(funcFlData.isEnable(Manager.InsTimerManager, 3) ||
					funcFlData.isEnable(Manager.InsTimerManager, 16))){
				round30miFlag = false;
				roundDFlag = false;
				return;
			}
		}
	}


	
	//--------------------------------------
	// タイムスタンプチェック
	//--------------------------------------
	
	// 30分周期 0:00:00 or 0:30 or 1:00 ･･･
	if ( round30miFlag == true && roundDFlag == false) {
	
		// At midnight both flags are set, so this half-hour check is skipped and isDIC decides for
		// both saves.
		isIc = is30miIC(cdrNow);
		
		System.out.println("[Apportion][AccAdder] Acc_CD Timestamp Check = " + isIc);
	}
	
	// 日周期 0:00:00
	if (roundDFlag == true) {
		
		isIc = isDIC(cdrNow);
	}

	
	//--------------------------------------
	// 蓄積データの保存
	//--------------------------------------
	if (isIc == true) {
		// Non-forced rebuild: it fails when the first read of Acc_CD is missing or differs in size
		// from the second, and that failure turns into a retry.
		if (resumeCurrentDataList(false) == true) {
			if (round30miFlag == true) {
				backupAccData("Acc30Mi", cdrNow);
				retry30miFlag = false;
			}
				
			if (roundDFlag == true) {
				backupAccData("AccD", cdrNow);
				retryDFlag = false;
			}				
		}
		else {
			System.out.println("[Apportion][AccAdder] resumeCurrentDataList error");
			
			if (round30miFlag == true )	{
				retry30miFlag = true;
			}
			
			if (roundDFlag == true )	{
				retryDFlag = true;
			}
		}
	}
	
	// Only the retry flags carry state into later calls.
	round30miFlag = false;
	roundDFlag = false;
	
} // mainControl()

//%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
//            [AccAdder]::is30miIC():
/**
***********************************************************
* <p> 概要：30分ICチェック </p>
* <p> 　　　CDファイルのタイムスタンプをチェックする </p>
*
*		param   Calendar      calendar       システム現在時刻
*
**/
private boolean is30miIC(Calendar calendar)
{
	boolean result = false;
	int[] timeOrigin;    // システム現在時刻
	int[] timeCd;
	
	// CD更新時刻.
	Long cdTimestamp = getCurrentDataListTimestamp();

	// A missing Acc_CD leaves result false, which opens a retry.
	if (cdTimestamp == null) {
	}
	else {
		
	Calendar timeAdjust = Calendar.getInstance(); // CD更新日時
	timeAdjust.clear();
	timeAdjust.setTimeInMillis(cdTimestamp);
	
		timeOrigin = new int[5];
		timeCd = new int[5];

		timeCd[0] = timeAdjust.get(Calendar.YEAR);
		timeCd[1] = timeAdjust.get(Calendar.MONTH) + 1;        // +1しないと１月→０で格納される
		timeCd[2] = timeAdjust.get(Calendar.DATE);
		timeCd[3] = timeAdjust.get(Calendar.HOUR_OF_DAY);
		timeCd[4] = timeAdjust.get(Calendar.MINUTE);

		timeOrigin[0] = calendar.get(Calendar.YEAR);
		timeOrigin[1] = calendar.get(Calendar.MONTH) + 1;
		timeOrigin[2] = calendar.get(Calendar.DATE);
		timeOrigin[3] = calendar.get(Calendar.HOUR_OF_DAY);
		timeOrigin[4] = calendar.get(Calendar.MINUTE);

		// 年月日時 チェック
		if (timeCd[0] == timeOrigin[0]
		 && timeCd[1] == timeOrigin[1]
		 && timeCd[2] == timeOrigin[2]
		 && timeCd[3] == timeOrigin[3] ) {
			// 分チェック
			if (oldminute == 0 && timeCd[4] >= 0 && timeCd[4] <= 3) {
				// Example: oldminute 30, now 10:31, Acc_CD modified at 10:31 gives the same date
				// and hour and minute 31 within 30..33, so true; modified at 10:29 the hour
				// matches but the minute is outside 30..33, so false.
				result = true;
			}
			else if (oldminute == 30 && timeCd[4] >= 30 && timeCd[4] <= 33) {
				result = true;
			}
		}
	}
	
	// Any failure, including a missing file, opens the 30-minute retry window.
	if (result != true) {
		retry30miFlag = true;
	}

	return result;
} // is30miIC()

//%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
//            [AccAdder]::isDIC():
/**
***********************************************************
* <p> 概要：日ICチェック </p>
* <p> 　　　DATEファイルのデータをチェックする </p>
*
*		param   Calendar      calendar       システム現在時刻
*
**/
private boolean isDIC(Calendar calendar)
{
	boolean result = false;
	
	int[] timeDate;
	int[] timeOrigin;
	
	// midファイル が存在するなら異常
	if (exitMid() == false) {
		
		// The date is only read when no Acc_MID file exists; its presence counts as a failed
		// check.
		timeDate = resumeDate();
		
		// resumeDate gives null or exactly three values: year, 1-based month, day.
		if ( timeDate != null && timeDate.length == 3) {
			timeOrigin = new int[3];
			
			timeOrigin[0] = calendar.get(Calendar.YEAR);
			timeOrigin[1] = calendar.get(Calendar.MONTH) + 1;
			timeOrigin[2] = calendar.get(Calendar.DATE);
			
			// 年月日チェック
			if ( timeDate[0] == timeOrigin[0]
					 && timeDate[1] == timeOrigin[1]
					 && timeDate[2] == timeOrigin[2]) {
				result = true;
			}
		}
	}
	
	if (result != true) {
		// Both retries are set because at midnight the half-hour save also depends only on this
		// check.
		retry30miFlag = true;
		retryDFlag = true;
	}
	
	return result;
} // isDIC()


//%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
//            [AccAdder]::resume():
public boolean resume()
{
	boolean result = true;
	
	init(true);
	
	// midファイル が存在するなら待つ
	while (exitMid() == true) {
		try {
			// Polls once a minute with no upper bound while Acc_MID exists; an interrupt is
			// printed and polling continues.
			Thread.sleep(COUNTER_LIMIT_60);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
		
	// 再起動時の蓄積データ復元
	if (resumeCurrentDataList(true) == false) {
		result = false;
	}
	
	// サービスを再開
	endRestore();

	return result;
} // resume()

//%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
//            [AccAdder]::resumeTimeChange():
/**
***********************************************************
* <p> 概要：時刻変更時の処理 </p>
*
**/
public boolean resumeTimeChange()
{
	
	// Up to 10 non-forced attempts 100 ms apart (about one second) wait for two reads of Acc_CD to
	// agree in size; after that a forced rebuild accepts whatever the second read returns.
	for(int i = 0; i < 10; i++) {
		if (resumeCurrentDataList(false) == true) {
			System.out.println("[Apportion][AccAdder]resumTimeChange exist : "+ i);
			return true;
		}
	
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	System.out.println("[Apportion][AccAdder]resumTimeChange forced");
	return resumeCurrentDataList(true);
} // resumeTimeChange()


//%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
//          [AccAdder]::resumeAccountListLast():
/**
***********************************************************
* <p> 概要 :復元処理用の蓄積データリスト(AccountList)復元 </p>
*
*		param   int        address       収集マスタアドレス
*				int        coreIndex     盤内番号
*
**/
private AccountRecord resumeAccountListLast(int address, int coreIndex)
{
	// Returns the last record of Acc_AL_<address>_<coreIndex>, e.g. address 7 and core 2 read
	// Acc_AL_7_2, or null when there is no data or reading throws a RuntimeException.
	try {
		String tagName = "";
		// ファイルアクセス
		String name = "Acc_AL_" + Integer.toString(address)
			+ "_" + Integer.toString(coreIndex);
		
		// ACCOUNT_LIST_MAX is passed as the list size of the AL file.
		FileRandomReadLastAccess access =
			new FileRandomReadLastAccess(
						"/mnt/iffs/log/",
					tagName + name,
						18,
						ACCOUNT_LIST_MAX );
	
		// データ要求
		Manager.InsFileManager.getRequest(access);

		// 1データ読み出し
		byte[] inData = access.getData();
		if (inData == null) { return null; }

		ByteArrayInputStream in =
			new ByteArrayInputStream(inData);
		
		AccountRecord rec = AccountRecord.getAccountRecord(in);

		return rec;

	} catch (RuntimeException e) { return null; }

} // resumeAccountListLast()

//%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
//            [AccAdder]::resumeCurrentDataList():
/**
***********************************************************
* <p> 概要：再起動時の蓄積データリスト(AL/CD)復元 </p>
*
**/
private boolean resumeCurrentDataList(boolean isTime)
{
	boolean result = true;

	try {

		// 全コア蓄積データ
		for(int i = 1; i <= ADDRESS_MAX; ++i) {
			for(int j = 1; j <= CORE_INDEX_MAX; ++j) {
				// The grid is reset before reading, so if resumeCD returns null the method returns
				// false with every slot emptied and the AL step skipped.
				currentDataList[i][j] = new CurrentDataRecord(i, j);				
			} // for
		} // for

		// 全マスタ・コア定周期データを復元
		Enumeration enumCd;
		Vector vecCd = resumeCD(isTime);
		if (vecCd == null) { return false; }
		
		for (enumCd = vecCd.elements();
			 enumCd.hasMoreElements();
			 ) {
			
			CurrentDataRecord rec;
			rec = (CurrentDataRecord)enumCd.nextElement();
			
			// A record whose address or core is outside 1..50 or 1..5 indexes past the array or
			// hits a null slot; the exception skips only that record.
			try {
				int addr = rec.getAddress();
				int core = rec.getCoreIndex();
				CurrentDataRecord dst =
				currentDataList[addr][core];
				// Values are added, so several CD records for the same slot accumulate into one
				// total.
				dst.addSaveValue(rec.getSaveValueSmp());
				dst.addThermoTime(rec.getThermoTimeSmp());
				dst.addFanTime(rec.getFanTimeSmp());
				dst.addSubHeater(rec.getSubHeaterSmp());

			} catch (RuntimeException e) { continue; }
			
		} // for
			
	} catch (RuntimeException e) {}

	// 全マスタ・コアのALデータを復元
	Object tmpObj = null;
	AccountRecord accountRec = null;
	// The last AL record of each slot is added on top of the CD totals; slots without AL data keep
	// only their CD values.
	for(int addr = 1; addr <= ADDRESS_MAX; ++addr) {
		for(int core = 1; core <= CORE_INDEX_MAX; ++core) {
			tmpObj = null;

			// 即時更新データ/格納された過渡期データの復元
			accountRec =
					resumeAccountListLast(addr, core);
		
			if (accountRec != null) {

				// 蓄積値復元
				CurrentDataRecord cdRec;
				cdRec = currentDataList[addr][core];
	
				// 蓄積値更新
				cdRec.addSaveValue(
					accountRec.getSaveValue());
				cdRec.addThermoTime(
					accountRec.getThermoTime());
				cdRec.addFanTime(
					accountRec.getFanTime());
				cdRec.addSubHeater(
					accountRec.getSubHeater());

			} // if
		 
		} // for
	} // for
	
	// True whenever resumeCD did not return null, including when a RuntimeException cut the CD
	// step short.
	return result;
} // resumeCurrentDataList()

//%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
//              [AccAdder]::resumeCD():
/**
***********************************************************
* <p> 概要：蓄積データリスト(CD)復元 </p>
*
*		return  Vector     蓄積データ格納用リスト
*
**/
private Vector resumeCD(boolean isTime)
{
	String tagName = "";
	String name = "Acc_CD";
	
	byte[] buff1;
	byte[] buff2;
	
	// ファイルアクセス
	FileReadAccess access =
		new FileReadAccess(
			"/mnt/iffs/log/",
			tagName + name);
	
	// データ要求
	Manager.InsFileManager.getRequest(access);
	// 1データ読み出し
	buff1 = access.getData();


	// Second read of the same file; in non-forced mode its length must equal the first, which
	// rejects a file whose size changed between reads.
	access =
		new FileReadAccess(
			"/mnt/iffs/log/",
		tagName + name);
	
	// データ要求
	Manager.InsFileManager.getRequest(access);
	// 1データ読み出し
	buff2 = access.getData();

	// No Acc_CD yields an empty list rather than a failure, so the grid is rebuilt from AL records
	// alone.
	if (buff2 == null) {
		System.out.println("[Apportion][AccAdder]Acc_CD no exist");
		return new Vector();
	}
	
	// Forced mode uses the second read without comparing sizes.
	if(isTime) {
		System.out.println("[Apportion][AccAdder]Acc_CD forced size ["+ buff2.length+"]");
	}
	else if (buff1 == null) {
		System.out.println("[Apportion][AccAdder]size1 null error");
		return null;
	}
	else if (buff1.length != buff2.length) {
		System.out.println("[Apportion][AccAdder]Acc_CD size error size1[" + buff1.length + "]"
				+ "size2[" + buff2.length + "]");
		
		return null;
	}
	else {
		System.out.println("[Apportion][AccAdder]Acc_CD size OK [" + buff2.length + "]");
	}
	
	byte[] inData;
	
	inData = buff2;
		
	// 格納用リスト
	Vector vec = new Vector();
		
	// Data is a series of blocks, each a 2-byte big-endian length followed by that many bytes of
	// CurrentDataRecords; prefix bytes 0x01 0x2C give len 300.
	int rt = 1;
	int len = 0;
	ByteArrayInputStream in =
		new ByteArrayInputStream(inData);
		
	while(true) {
		// レコードサイズ復元
		rt = in.read();
		// Running out of data at a block boundary is the normal exit.
		if (rt < 0) { return vec; }
		len = (rt << 8) & 0xFF00;
		rt = in.read();
		if (rt < 0) { return vec; }
		len |= (rt << 0) & 0x00FF;

		// レコードサイズデータ復元
		if (len <= 0){ return vec; }
		byte[] buff = new byte[len];
		// A short block stops parsing; records already collected are still returned after the log
		// line.
		if (in.read(buff, 0, len) != len) { break; }
			
		
		// 1レコードデータ復元
		ByteArrayInputStream rin =
			new ByteArrayInputStream(buff);
		// A null record abandons the rest of this block only; the next length prefix is read after
		// it because the whole block was already consumed.
		while(rin.available() > 0) {
			CurrentDataRecord rec =
				CurrentDataRecord.getCurrentDataRecord(rin);
				
			// NG時処理中止
			if (rec == null) { break; }
			// リストに格納
			vec.add(rec);		
		} // while
	} // while
	
	// レコードデータ不足
	System.out.println("[Apportion][AccAdder]Acc_CD record size error");
		
	return vec;
	
} // resumeCD()



//%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
//            [AccAdder]::getCurrentDataListTimestamp():
/**
***********************************************************
* <p> 概要：    ＣＤファイルのモディファイ取得 </p>
*
**/
private Long getCurrentDataListTimestamp()
{
	
	// ファイルアクセス
	FileExistAccess access = new FileExistAccess(
		"/mnt/iffs/log/",
		"Acc_CD");
	
	// Asks the access to report the modification time as well as existence.
	access.setModeModified();
	
	// データ要求
	Manager.InsFileManager.getRequest(access);
	// 1データ読み出し
	if (Boolean.FALSE.equals(access.getExist())) {
		// Only an explicit FALSE from getExist counts as absent.
		return null;
	}
	
	return access.getModified();

} // getCurrentDataListTimestamp()

//%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
//       [AccAdder]::exitMid():
/**
***********************************************************
* <p> 概要：    MID存在判定 </p>
*
*		return  boolean     存在の場合:true
*
**/
private boolean exitMid()
{
	// Starts as true, so anything but an explicit FALSE from getExist counts as Acc_MID existing.
	boolean result = true;
	
	// ファイルアクセス
	FileExistAccess access = new FileExistAccess(
			"/mnt/iffs/log/",
		"Acc_MID");

	Manager.InsFileManager.getRequest(access);

	if (Boolean.FALSE.equals(access.getExist())) {
		result = false;
	}
	
	return result;
} // exitMid()

//%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
//           [AccAdder]::resumeDate():
/**
***********************************************************
* <p> 概要：    DATE復元処理 </p>
*
**/
private int[] resumeDate()
{
	try {
		// ファイルアクセス
		FileReadAccess access =
			new FileReadAccess(
				"/mnt/iffs/log/",
				"Acc_DATE");
	
		// データ要求
		Manager.InsFileManager.getRequest(access);
		// 1データ読み出し
		byte[] inData = access.getData();
		if (inData == null) { return null; }
		// Exactly four bytes: big-endian year in bytes 0 and 1, month in byte 2, day in byte 3.
		if (inData.length != 4) { return null; }
		
		int[] argResult = new int[3];
		
		argResult[0] = 0;
		argResult[0] |= (inData[0] << 8) & 0xFF00;
		// The masks undo byte sign extension: byte 0xE8 is -24, and without & 0x00FF it would set
		// every high bit of the year.
		argResult[0] |= (inData[1] << 0) & 0x00FF;

		argResult[1] = inData[2] & 0x00FF;
		argResult[2] = inData[3] & 0x00FF;
	
		return argResult;

	} catch (RuntimeException e) { return null; }
	
} // resumeDate()


//%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
//            [AccAdder]::backupAccData():
/**
***********************************************************
* <p> 概要：蓄積データバックアップ処理 </p>
*
*		param   String     kind          バックアップ周期
*               Calendar   calendar      システム現在時刻
*
**/
public void backupAccData(String kind, Calendar calendar)
{
	AccData accData = null;
	
	// Any other kind returns without writing anything.
	if (kind.equals("Acc30Mi")) {
		accData = new Acc30MiData();
	}
	else if (kind.equals("AccD")){
		accData = new AccDData();
	}
	else { return; }
	
	int recordCount = 0;
	
	// 全マスタ
	for (int addr = 1; addr <= ADDRESS_MAX; ++addr) {
		
		// Only addresses whose model index is listed in IC_MODEL get a record in accData.
		if (isIcAddress(addr) == true) {
			// Sized CORE_INDEX_MAX + 1 so core numbers 1 to 5 index directly; slot 0 is not passed
			// on.
			int[] saveValueList = new int[CORE_INDEX_MAX + 1];
			int[] thermoTimeList = new int[CORE_INDEX_MAX + 1];
			int[] fanTimeList = new int[CORE_INDEX_MAX + 1];
			int[] subHeaterList = new int[CORE_INDEX_MAX + 1];

			// 全コア
			for (int core = 1; core <= CORE_INDEX_MAX; ++core) {

				// 蓄積データ参照
				CurrentDataRecord rec =
					currentDataList[addr][core];
				
				saveValueList[core] = rec.getSaveValue();
				thermoTimeList[core] = rec.getThermoTime();
				fanTimeList[core] = rec.getFanTime();
				subHeaterList[core] = rec.getSubHeater();
			
			} // for
			
			AccDataRecord accRec = new AccDataRecord();
			
			// 全コア
			for (int core = 1; core <= CORE_INDEX_MAX; ++core) {
				
				accRec.setSaveValue(core, saveValueList[core]);
				accRec.setThermoTime(core, thermoTimeList[core]);
				accRec.setFanTime(core, fanTimeList[core]);
				accRec.setSubHeater(core, subHeaterList[core]);

			} // for
			
			// accRecセット
			accData.setRecord(addr, accRec);

			++recordCount;

		} // if

	} // for
	
	// 使用するマスタの存在チェック
	if (recordCount == 0) { return; }
	
	// 世代ファイル名生成
	int master = 0;
	
	// 使用するフォルダ位置を決める.
	if (OdVersion.CENCONTROLLER == true)
		master = 0;
	else
		master = 1;
	
	// Folder index is 0 on the central controller and 1 otherwise; FileIndex supplies the next
	// generation name for that folder and kind.
	String tag = FileIndex.getInstance().getNextFileName(master, kind);
	
	// Cloned so the day shift below does not change the caller's calendar, which mainControl
	// passes to both saves at midnight.
	Calendar backDate = (Calendar)calendar.clone();
	// A daily save run just after midnight is stamped with the day that just ended.
	if(kind.equals("AccD")) {
		// 日データは前日の日付で保存する
		backDate.add(Calendar.DAY_OF_MONTH, -1);
	}
	accData.setTimeStamp(backDate);
	// 保存
	accData.save(Manager.InsFileManager, master, tag); 
	
	// 世代数超過削除
	if(OdVersion.CENCONTROLLER == true) {
		// Old generations are pruned after each save, by controller type and kind.
		if (kind.equals("Acc30Mi")) {
			// 30minAE200 を使う.
			new PastFileRemover(Manager.InsFileManager).delete30MiAe200();
		}
		else if (kind.equals("AccD")){
			// DAE200 を使う.
			new PastFileRemover(Manager.InsFileManager).deleteDAe200();
		}
		else { 
			return; 
		}
	}
	else {
		if (kind.equals("Acc30Mi")) {
			// 30minAE50 を使う.
			new PastFileRemover(Manager.InsFileManager).delete30MiAe50();
		}
		else if(kind.equals("AccD")) {
			// DAE50 を使う.
			new PastFileRemover(Manager.InsFileManager).deleteDAe50();
		}
		else { 
			return;
		}
	}

} // backupAccData()

//%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
//            [AccAdder]::isIcAddress():
/**
***********************************************************
* <p> 概要：IC判定処理 </p>
*
*		param   int        address       収集マスタアドレス
*
*		return  boolean    結果 IC判定の場合:true
*
**/
private boolean isIcAddress(int address)
{
	boolean result = false;

	// Linear scan of IC_MODEL; a model index not listed gives false.
	int kind = Manager.InsMnetManager.getModelIndex(address);
	
	for (int i = 0; i < IC_MODEL.length; ++i) {
		if (kind == IC_MODEL[i]) {
			result = true;
			break;
		} // if
	} // for

	return result;
} // isIcAddress()

} // AccAdder
