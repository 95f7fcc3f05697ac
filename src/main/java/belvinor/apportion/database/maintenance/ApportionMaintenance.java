/*
 * Serves get and set requests for apportionment maintenance and runs the chosen job on a
 * background thread. Every request entry point first requires OdVersion.CENCONTROLLER. A set
 * request is validated by the matching checkParam, then startMaintenance claims the single
 * PROCESSING state, stores the job type and its parameters and starts a thread whose run
 * dispatches to one result list or maintenance helper. endMaintenance then settles the status to
 * NO_PROCESSING or ERROR. Get requests either report the status and progress counters or hand
 * result-list tables to the eight result-list objects.
 */
package belvinor.apportion.database.maintenance;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.OdVersion;
import belvinor.apportion.database.OpenDuet;
import belvinor.apportion.database.OpenDuetError;
import belvinor.apportion.database.XmlManager;
import belvinor.apportion.system.FileManager;
import belvinor.apportion.system.SystemInfo;

/**
 * ApportionMaintenance
 *
 */
public class ApportionMaintenance extends OpenDuet implements Runnable {
	/** XMLタグ名 */
	public static final String TAG_NAME = "ApportionMaintenance";
	/** 属性名：操作 */
	public static final String MAINTENANCE = "Maintenance";
	/** 属性名：メンテナンス状態 */
	public static final String MAINTENANCE_STATUS = "MaintenanceStatus";
	/** 属性名：進捗度 */
	public static final String PROGRESS_COUNT = "ProgressCount";
	/** 属性名：最大進捗度 */
	public static final String MAX_PROGRESS_COUNT = "MaxProgressCount";
	/** 属性値：処理中 */
	public static final String MAINTENANCE_STATUS_PROCESSING = "PROCESSING";
	/** 属性値：未処理 */
	public static final String MAINTENANCE_STATUS_NO_PROCESSING = "NO_PROCESSING";
 	/** 属性値：エラー */
	public static final String MAINTENANCE_STATUS_ERROR = "ERROR";
	
	/** 上限値 */
	public static final int PROGRESS_COUNT_MAX = 99999;
	/** 下限値 */
	public static final int PROGRESS_COUNT_MIN = 0;

	/** FileManager */
	public FileManager InsFileManager;
	/** IcApportionDResultList */
	private IcApportionDResultList InsIcApportionDResultList;
	/** McpApportionDResultList */
	private McpApportionDResultList InsMcpApportionDResultList;
	/** IcApportionMoResultList */
	private IcApportionMoResultList InsIcApportionMoResultList;
	/** McpApportionMoResultList */
	private McpApportionMoResultList InsMcpApportionMoResultList;
	/** AcquireIcApportionDResultList */
	private AcquireIcApportionDResultList InsAcquireIcApportionDResultList;
	/** AcquireMcpApportionDResultList */
	private AcquireMcpApportionDResultList InsAcquireMcpApportionDResultList;
	/** AcquireIcApportionMoResultList */
	private AcquireIcApportionMoResultList InsAcquireIcApportionMoResultList;
	/** AcquireMcpApportionMoResultList */
	private AcquireMcpApportionMoResultList InsAcquireMcpApportionMoResultList;
	/** ApportionResetLastData */
	private ApportionResetLastData InsApportionResetLastData;
	/** ApportionResetCarryOver */
	private ApportionResetCarryOver InsApportionResetCarryOver;
	/** ApportionRestoreData */
	private ApportionRestoreData InsApportionRestoreData;
	/** ApportionRemedial */
	private ApportionRemedial InsApportionRemedial;
	/** Maintenance状態 */
	private String MaintenanceStatus = MAINTENANCE_STATUS_NO_PROCESSING;
	/** 進捗度 */
	private int ProgressCount = 0;
	/** 最大進捗度 */
	private int MaxProgressCount = 0;
	/** Maintenanceの種類 */
	private String MaintenanceType;
	/** AttrTable */
	private AttrTable AttrTable;
	/** AttrRecord */
	private AttrRecord AttrRec;
	/** Thread */
	private Thread Kick;

	/**
	 * コンストラクタ
	 */
	private ApportionMaintenance(){
		// The public constructor chains here through this(), so TagName is set before Manager and
		// before any helper is built.
		TagName = TAG_NAME;
	}

	/**
	 * コンストラタ
	 * @param manager		XmlManagerの派生クラス
	 */
	public ApportionMaintenance(XmlDeliverer manager){
		this();
		Manager = manager;
	
		// Shares the deliverer's file manager. The eight result lists below receive the manager,
		// while the four maintenance helpers receive this instance.
		InsFileManager = manager.InsFileManager;
		
		//IcApportionDResultList生成
		InsIcApportionDResultList = new IcApportionDResultList(manager);
		//McpApportionDResultList生成
		InsMcpApportionDResultList = new McpApportionDResultList(manager);
		//IcApportionMoResultList生成
		InsIcApportionMoResultList = new IcApportionMoResultList(manager);
		//McpApportionMoResultList生成
		InsMcpApportionMoResultList = new McpApportionMoResultList(manager);	
		//AcquireIcApportionDResultList生成
		InsAcquireIcApportionDResultList = new AcquireIcApportionDResultList(manager);
		//AcquireMcpApportionDResultList生成
		InsAcquireMcpApportionDResultList = new AcquireMcpApportionDResultList(manager);
		//AcquireIcApportionMoResultList生成
		InsAcquireIcApportionMoResultList = new AcquireIcApportionMoResultList(manager);
		//AcquireMcpApportionMoResultList生成
		InsAcquireMcpApportionMoResultList = new AcquireMcpApportionMoResultList(manager);		
		//ApportionResetLastData生成
		InsApportionResetLastData = new ApportionResetLastData(this);		
		//ApportionResetCarryOver生成
		InsApportionResetCarryOver = new ApportionResetCarryOver(this);		
		//ApportionRestoreData生成
		InsApportionRestoreData = new ApportionRestoreData(this);		
		//ApportionRemedial生成
		InsApportionRemedial = new ApportionRemedial(this);	
		
		
		// Starts idle with no job; Kick stays null until startMaintenance creates the worker
		// thread.
		MaintenanceStatus = MAINTENANCE_STATUS_NO_PROCESSING;
		ProgressCount = 0;
		MaxProgressCount = 0;
		MaintenanceType = null;
		AttrTable = null;
		AttrRec = null;
		Kick = null;
	}
	
	/**
	 * 保守状態の取得を行う。
	 * @param pManager			メッセージ送受信クラス
	 * @param pAttrRecord		保守情報
	 * @return リターンステータス	true:成功,false:異常
	 */
	public synchronized boolean getRequest(
							XmlManager pManager, AttrRecord pAttrRecord) {
		// Handled only on a central controller build; otherwise error 0001 is recorded against the
		// tag and false is returned.
		if (!OdVersion.CENCONTROLLER) {
			//0001：サポートしない要求。
			addMessage(pAttrRecord, TAG_NAME, "0001");
			return false;
		}
		
		// Each requested attribute is filled in place: MaintenanceStatus gets the status text, and
		// ProgressCount and MaxProgressCount get their decimal values. Any other name adds error
		// 0101, and the loop goes on.
		for(int index = 0; index < pAttrRecord.size(); index++){
			String name = pAttrRecord.getAttrName(index);
		
			if(MAINTENANCE_STATUS.equals(name)){
			    //メンテナンス状態を返却
				pAttrRecord.setAttrValue(index, MaintenanceStatus);
			}else if(PROGRESS_COUNT.equals(name)){
			    //進捗率を返却
				pAttrRecord.setAttrValue(index, Integer.toString(ProgressCount));
			}else if(MAX_PROGRESS_COUNT.equals(name)){
				pAttrRecord.setAttrValue(index, Integer.toString(MaxProgressCount));
			}else{
				//サポートしない属性名指定。
	            addMessage(pAttrRecord, name, "0101");
			}
		}
		
		// Succeeds only when no message was added, so one unknown attribute makes the request
		// false even though the known ones were filled.
		return pAttrRecord.msgStr.equals("");
	}
	
	
	/**
	 * ApportionMaintenanceのタグの処理を行う。
	 * @param pManager 			メッセージ送受信クラス
	 * @param pAttrRecord 		パラーター情報
	 * @return 保守指示要求の結果　true:正常、false:保守指示要求の状態が取得できない 
	 */
	public synchronized boolean setRequest(XmlManager pManager, AttrRecord pAttrRecord) {
		if (!OdVersion.CENCONTROLLER) {
			//0001：サポートしない要求。
			addMessage(pAttrRecord, TAG_NAME, "0001");
			return false;
		}
		
		// Also refused with 0001 when the apportion manager reports apportionment as not enabled.
		if(!Manager.InsApportionManager.isApportionEnable()){
			//0001：サポートしない要求。
			addMessage(pAttrRecord, TAG_NAME, "0001");
			return false;
		}
		
		//属性名:Maintenanceが無ければエラー
		String str = null;
		
		// Takes the value of the first Maintenance attribute; later ones are ignored.
		for(int indexRecord = 0; indexRecord < pAttrRecord.size(); indexRecord++){
			if(MAINTENANCE.equals(pAttrRecord.getAttrName(indexRecord))){
				str = pAttrRecord.getAttrValue(indexRecord);
				break;
			}
		}
		
		//メンテナンス種別が取得できない
		if(str == null){
			//0102:必須属性名未指定。
			addMessage(pAttrRecord, MAINTENANCE, "0102");
			return false;		
		}
		
		//メンテナンス種別による属性名のチェック
		if( "RESET_IC_LAST_DATA".equals(str) ) {
			//IC按分最終値リセット IC最終ファイルのリセット
			if(!ApportionResetLastData.checkParamIc(pAttrRecord)) return false;
		}else if( "RESET_MCP_LAST_DATA".equals(str) ){
			//MC最終ミリ秒リセット
			if(!ApportionResetLastData.checkParamMcp(pAttrRecord)) return false;
		}else if( "RESET_CARRY_OVER".equals(str) ) {
			//繰越ミリ秒リセット 
			if(!ApportionResetCarryOver.checkParam(pAttrRecord)) return false;
		}else if( "RESTORE_DATA".equals(str) ) {
			//データのリストア
			if(!ApportionRestoreData.checkParam(pAttrRecord)) return false;
		}else if( "REMEDIAL_APPORTION".equals(str) ) {
			//按分値の補正
			if(!ApportionRemedial.checkParam(pAttrRecord) ) return false;
		}else{
			//サポートしない属性値指定。
			String mes = MAINTENANCE + "[" + str + "]";
            // Any other Maintenance value is reported as 0201 against the name with the value in
            // brackets, for example Maintenance[X].
            addMessage(pAttrRecord, mes, "0201");
            return false;
		}
		
		// All validation happens before anything starts. After that the only failure is a job
		// already in PROCESSING, and that case adds no message to the record.
		if(!startMaintenance(str, null, pAttrRecord)) return false;
		
		return true;
	}
	
	/**
	 * 按分結果リストの取得を行う。
	 * @param pManager			メッセージ送受信クラス
	 * @param pAttrTable		保守情報
	 * @return リターンステータス	true:成功,false:異常
	 */
	public synchronized boolean getRequest(
							XmlManager pManager, AttrTable pAttrTable) {
		if (!OdVersion.CENCONTROLLER) {
			//0001：サポートしない要求。
			addMessage(pAttrTable, TAG_NAME, "0001");
			return false;
		}
	
		// The table name picks which of the eight result lists answers. Each fills pAttrTable
		// itself, and success again means no message was added.
		String tableName = pAttrTable.tableName;

		if ( InsIcApportionDResultList.TagName.equals(tableName) ) {	
			//IcApportionDResultList
			InsIcApportionDResultList.getRequest(pManager, pAttrTable);
		}else if ( InsMcpApportionDResultList.TagName.equals(tableName) ) {
			//McpApportionDResultList
			InsMcpApportionDResultList.getRequest(pManager, pAttrTable);
		}else if ( InsIcApportionMoResultList.TagName.equals(tableName) ) {			
			//IcApportionMoResultList
			InsIcApportionMoResultList.getRequest(pManager, pAttrTable);
		}else if ( InsMcpApportionMoResultList.TagName.equals(tableName) ) {
			//McpApportionMoResultList
			InsMcpApportionMoResultList.getRequest(pManager, pAttrTable);
		}else if ( InsAcquireIcApportionDResultList.TagName.equals(tableName) ) {		
			//AcquireIcApportionDResultList
			InsAcquireIcApportionDResultList.getRequest(pManager, pAttrTable);
		}else if ( InsAcquireMcpApportionDResultList.TagName.equals(tableName) ) {
			//AcquireMcpApportionDResultList
			InsAcquireMcpApportionDResultList.getRequest(pManager, pAttrTable);
		}else if ( InsAcquireIcApportionMoResultList.TagName.equals(tableName) ) {		
			//AcquireIcApportionMoResultList
			InsAcquireIcApportionMoResultList.getRequest(pManager, pAttrTable);		
		}else if ( InsAcquireMcpApportionMoResultList.TagName.equals(tableName) ) {	
			//AcquireMcpApportionMoResultList
			InsAcquireMcpApportionMoResultList.getRequest(pManager, pAttrTable);
		}else{
			//サポートしないテーブル名指定。
			addMessage(pAttrTable, tableName, "0001");
		}
		
		return pAttrTable.msgStr.equals("");
	}
	
	/**
	 * ApportionMaintenanceのタグの処理を行う。
	 * @param pManager 			メッセージ送受信クラス
	 * @param pAttrTable 		パラーター情報
	 * @return 保守指示要求の結果　true:正常、false:保守指示要求の状態が取得できない 
	 */
	public synchronized boolean setRequest(XmlManager pManager, AttrTable pAttrTable) {
		if (!OdVersion.CENCONTROLLER) {
			//0001：サポートしない要求。
			addMessage(pAttrTable, TAG_NAME, "0001");
			return false;
		}
		
		String tableName = pAttrTable.tableName;
		
		// Only the four non-Acquire result lists can be started. Their table name doubles as the
		// job type that run matches on.
		if ( InsIcApportionDResultList.TagName.equals(tableName) ) {
			//IcApportionDResultList
			if(!InsIcApportionDResultList.checkParam(pAttrTable)) return false;
		}else if ( InsMcpApportionDResultList.TagName.equals(tableName) ) {
			//McpApportionDResultList
			if(!InsMcpApportionDResultList.checkParam(pAttrTable)) return false;
		}else if ( InsIcApportionMoResultList.TagName.equals(tableName) ) {	
			//IcApportionMoResultList
			if(!InsIcApportionMoResultList.checkParam(pAttrTable)) return false;
		}else if ( InsMcpApportionMoResultList.TagName.equals(tableName) ) {
			//McpApportionMoResultList
			if(!InsMcpApportionMoResultList.checkParam(pAttrTable)) return false;
		}else{
			//サポートしないテーブル名指定。
			addMessage(pAttrTable, tableName, "0001");
			return false;
		}
		
		// The table goes to the thread and the record argument is null, which matches the table
		// branches in run.
		if(!startMaintenance(tableName, pAttrTable, null)) return false;
		
		return true;
	}
	
	/**
	 * スレッドによる保守処理の開始
	 * @param maintenanceType	Maintenanceの種類
	 * @param attrTable			AttrTable
	 * @param attrRec			AttrRecord
	 */
	public boolean startMaintenance(String maintenanceType,
												AttrTable attrTable,
												AttrRecord attrRec){

		// The synchronized overload claims the job first; if another job is PROCESSING, nothing is
		// stored and no thread starts.
		if(!startMaintenance()) return false;
		
		// These fields are set before start() so the new thread's run reads this job's type and
		// parameters.
		MaintenanceType = maintenanceType;
		AttrTable = attrTable;
		AttrRec = attrRec;
		Kick = new Thread(this);
		Kick.start();
		
		return true;
	}
	
	/**
	 * 保守処理の開始
	 */
	public synchronized boolean startMaintenance(){
		// Allows one job at a time: PROCESSING refuses the call, while NO_PROCESSING or ERROR both
		// allow a new start, which resets both counters to 0.
		if(MaintenanceStatus.equals(MAINTENANCE_STATUS_PROCESSING)){
			System.out.println("startMaintenance:Processing");
			return false;
		}else{
			System.out.println("startMaintenance");
			MaintenanceStatus = MAINTENANCE_STATUS_PROCESSING;
			ProgressCount = 0;
			MaxProgressCount = 0;
		}
		
		return true;
	}
	
	/**
	 * 保守処理の終了
	 */
	public synchronized void endMaintenance(boolean success){
		// A successful job shows full progress. A failed one keeps its last count and leaves
		// status ERROR, which get requests report until the next start.
		if(success) ProgressCount = MaxProgressCount;
		MaintenanceStatus = success ? MAINTENANCE_STATUS_NO_PROCESSING : MAINTENANCE_STATUS_ERROR;
		Kick = null;
		
		System.out.println("endMaintenance");
	}
	
	/**
	 * 進捗の設定
	 * @param count	進捗度
	 */
	public void setProgressCount(int count){
		// Keeps progress below the maximum while the job runs: with MaxProgressCount 100, a count
		// of 100 or 150 is stored as 99. Only endMaintenance(true) makes progress equal the
		// maximum.
		ProgressCount = ( count < MaxProgressCount ) ? count : ( MaxProgressCount - 1 ) ;
	}

	/**
	 * 最大進捗の設定
	 * @param count	最大進捗度
	 */
	public void setMaxProgressCount(int count){
		// Caps the maximum at PROGRESS_COUNT_MAX: adding 50 to 99990 through addMaxProgressCount
		// stores 99999.
		MaxProgressCount = ( count < PROGRESS_COUNT_MAX ) ? count : PROGRESS_COUNT_MAX;
	}
	
	/**
	 * 進捗の加算
	 * @param n		加算値
	 */
	public void addProgressCount(int n){
		// Goes through setProgressCount, so the cap below the maximum also applies to the sum.
		setProgressCount(ProgressCount + n);
	}

	/**
	 * 最大進捗の加算
	 * @param n		加算値
	 */
	public void addMaxProgressCount(int n){
		// Goes through setMaxProgressCount, so the PROGRESS_COUNT_MAX cap also applies to the sum.
		setMaxProgressCount(MaxProgressCount + n);
	}
	
	/**
	 * 処理量計測器の通信の状態を取得する。
	 * @return 処理量計測器の通信の状態
	 */	
	public boolean isMeterConnection(){
		// True only when the apportion object's getMeterConnection returns 1.
		return (Manager.InsApportion.getMeterConnection() == 1);
	}
	
	/**
	 * 保守処理
	 */
	public void run(){
		// Failures of the thread logging are ignored so they cannot stop the job.
		try {
			SystemInfo.OutputThread(getClass().getName());
		} catch (Exception e) {}
		// success stays false unless a branch returns true, so an unmatched type or a
		// RuntimeException ends in ERROR status.
		boolean success = false;
		try {
			// Table names are tried first, then the Maintenance values accepted by
			// setRequest(AttrRecord). The table branches read AttrTable, and the others read
			// AttrRec.
			if(InsIcApportionDResultList.TagName.equals(MaintenanceType)){
				//IcApportionDResultList
				success = InsIcApportionDResultList.backup(AttrTable);
			}else if(InsMcpApportionDResultList.TagName.equals(MaintenanceType)){
				//McpApportionDResultList
				success = InsMcpApportionDResultList.backup(AttrTable);
			}else if(InsIcApportionMoResultList.TagName.equals(MaintenanceType)){
				//IcApportionMoResultList
				success = InsIcApportionMoResultList.backup(AttrTable);
			}else if(InsMcpApportionMoResultList.TagName.equals(MaintenanceType)){
				//McpApportionMoResultList
				success = InsMcpApportionMoResultList.backup(AttrTable);
			}else if( "RESET_IC_LAST_DATA".equals(MaintenanceType) ) {
				//IC按分最終値リセット IC最終ファイルのリセット
				success = InsApportionResetLastData.resetIcLastData(AttrRec);
			}else if( "RESET_MCP_LAST_DATA".equals(MaintenanceType) ){
				//MC最終ミリ秒リセット
				success = InsApportionResetLastData.resetMcpLastData(AttrRec);
			}else if( "RESET_CARRY_OVER".equals(MaintenanceType) ) {
				//繰越ミリ秒リセット 
				success = InsApportionResetCarryOver.resetCarryOver(AttrRec);
			}else if( "RESTORE_DATA".equals(MaintenanceType) ) {
				//データのリストア
				success = InsApportionRestoreData.restoreData(AttrRec);
			}else if( "REMEDIAL_APPORTION".equals(MaintenanceType) ) {
				//按分値の補正
				success = InsApportionRemedial.remedial(AttrRec);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}finally {
			// Always runs, releasing the PROCESSING state so that a later request can start.
			endMaintenance(success);
		}
		
	}
	
	/**
	 * pAttrRecordにエラーメッセージを追加する。
	 * @param pAttrRecord	AttrRecord
	 * @param atrName		属性名
	 * @param errNo			エラーコード
	 */
	public static void addMessage(AttrRecord pAttrRecord, String atrName, String errNo){
		// Appends the error XML text from OpenDuetError plus CRLF, so several errors accumulate
		// and msgStr becomes non-empty, which the get and set methods check.
		String msg = OpenDuetError.getErrXmlMsg(atrName, errNo); 
		pAttrRecord.msgStr = pAttrRecord.msgStr.concat(msg + "\r\n");
	}

	/**
	 * pAttrTableにエラーメッセージを追加する。
	 * @param pAttrTable	AttrTable
	 * @param atrName		属性名
	 * @param errNo			エラーコード
	 */
	public static void addMessage(AttrTable pAttrTable, String atrName, String errNo){
		// Same as the record version, but for table-level requests, whose result is also judged by
		// msgStr being empty.
		String msg = OpenDuetError.getErrXmlMsg(atrName, errNo); 
		pAttrTable.msgStr = pAttrTable.msgStr.concat(msg + "\r\n");
	}
}
