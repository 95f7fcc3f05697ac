/*
 * Acts as the application root. Its constructor loads platform settings, creates every manager
 * with this object as their shared owner, and registers the database objects in an instance
 * registry under two path prefixes. It then runs the resume steps and finally starts the timer,
 * FTP, power-cut recovery and apportion services in a fixed order. Incoming XML, as bytes or as a
 * string, is parsed by a new XmlManager on each call. While a call runs, its thread is listed in
 * busyThread, and each call records the lowest free memory seen.
 */
package belvinor.apportion.communication;

import java.util.Enumeration;
import java.util.Vector;

import belvinor.apportion.PlatformInfo;
import belvinor.apportion.control.ApportionManager;
import belvinor.apportion.control.GUIManager;
import belvinor.apportion.control.MnetManager;
import belvinor.apportion.database.AccAdder;
import belvinor.apportion.database.AccMAdder;
import belvinor.apportion.database.Account30Mi;
import belvinor.apportion.database.AccountM30Mi;
import belvinor.apportion.database.ApportionFile;
import belvinor.apportion.database.FileIndex;
import belvinor.apportion.database.InstanceList;
import belvinor.apportion.database.InstanceRecord;
import belvinor.apportion.database.OdMain;
import belvinor.apportion.database.OdVersion;
import belvinor.apportion.database.OpenDuet;
import belvinor.apportion.database.PowercutResume;
import belvinor.apportion.database.TimerManager;
import belvinor.apportion.database.XmlManager;
import belvinor.apportion.database.check.ApportionSerial;
import belvinor.apportion.database.maintenance.ApportionMaintenance;
import belvinor.apportion.database.maintenance.IcApportionDResultList;
import belvinor.apportion.database.maintenance.McpApportionDResultList;
import belvinor.apportion.database.setting.AE50SystemData;
import belvinor.apportion.database.setting.AccountMaster;
import belvinor.apportion.database.setting.AccountSync;
import belvinor.apportion.database.setting.Apportion;
import belvinor.apportion.database.setting.ControlGroup;
import belvinor.apportion.database.setting.EneBlock;
import belvinor.apportion.database.setting.Unit;
import belvinor.apportion.system.FileManager;

/**
 * XML送受信処理クラス。
 */
public class XmlDeliverer {
	/*** XML Path ***/
	public static String XMLPATH = "DatabaseManager$LonDevice$";
	/*** APPEND XML Path ***/
	private static String[] XMLPATH_APPEND = {
		"DatabaseManager$"
	};
	/*** TIMER ***/
	public TimerManager InsTimerManager;
	public OdMain InsOdMain;
	/*** FTP ***/
	public FtpServer InsFtpServer;
	/*** GUI ***/
	public GUIManager InsGUIManager;
	/*** FILE *****/
	public FileManager InsFileManager;
	/*** APPORTION ***/
	/* 配分張SERIALの自動採番元となるテーブル */
	public ApportionSerial InsApportionSerial;
	/* 配分メイン処理クラス */
	public ApportionManager InsApportionManager;
	/* 配分判定用マスタ */
	public Apportion InsApportion;
	/*** ご利用者毎の契約コマ数累計 ***/
	public Account30Mi InsAccount30Mi;
	/*** AccountMaster ***/
	public AccountMaster InsAccountMaster;
	/*** AccountSync ***/
	public AccountSync InsAccountSync;
	/*** AE50SystemData ***/
	public AE50SystemData InsAE50SystemData;
	/*** Unit ***/
	public Unit InsUnit;
	/*** Block Manager ***/
	public ApportionMaintenance InsApportionMaintenance;
	/*** Control Group ***/
	public ControlGroup InsControlGroup;
	/* 配分全Block情報テーブル */
	public EneBlock InsEneBlock;
	/*** アドバンス契約区分の一時的累計 ***/
	public AccAdder InsAccAdder;
	/*** 問合せ用実時間(待機電力除外)の一時的累計 ***/
	public AccMAdder InsAccMAdder;
	/* ご利用者毎の契約コマ数累計(電力測定装置用)*/
	public AccountM30Mi InsAccountM30Mi;
	/*** ApportionFile ***/
	public ApportionFile InsApportionFile;
	/*** IcResific ***/
	public IcApportionDResultList InsIcApportionDResultList;
	/*** McpResific ***/
	public McpApportionDResultList InsMcpApportionDResultList;
	/*** Mnet ***/
	public MnetManager InsMnetManager;
	/*** PowercutResume ***/
	public PowercutResume InsPowercutResume;

	/*** 実行中スレッド、インスタンス一覧、最小空きメモリ量 ***/
	public Vector busyThread;
	/**
	 * Each database object is registered twice, once under XMLPATH and once under every
	 * XMLPATH_APPEND prefix, so requests using either path reach the same instance.
	 */
	public InstanceList ListInstanceList;
	/**
	 * Free heap bytes after the leanest completed request; 0 means no sample has been taken yet.
	 */
	public long minimumFreeMem = 0;


    /**
     *  コンストラクタ
     *
     * */
	public XmlDeliverer() {
		
		// 動作環境の設定
		PlatformInfo.load();
		
		// OpenDuetバージョン情報
		OdVersion.dsp();

		busyThread = new Vector();
		// The registry and the timer manager are built before the other managers, which all
		// receive this object while it is still being constructed.
		ListInstanceList = new InstanceList(this, XMLPATH);
		InsTimerManager = new TimerManager(this);

		/*** GUI ***/
		InsGUIManager = new GUIManager(this);
		/*** TIMER ***/
		InsOdMain = new OdMain(this);
		/*** DatabaseManager Initialize  ***/
		InsFileManager = new FileManager(this);
		/*** FTP ***/
		InsFtpServer = new FtpServer(this);
		/* 配分判定用マスタ */
		InsApportion = new Apportion(this);
		/*** アドバンス契約区分の一時的累計 ***/
		InsAccAdder = new AccAdder(this);
		/*** 問合せ用実時間(待機電力除外)の一時的累計 ***/
		InsAccMAdder = new AccMAdder(this);
		/* 配分メイン処理クラス */
		InsApportionManager = new ApportionManager(this);
		/* ControlGroup */
		InsControlGroup = new ControlGroup(this);
		/* AccountMaster */
		InsAccountMaster = new AccountMaster(this);
		/* AccountSync */
		InsAccountSync = new AccountSync(this);
		/* AE50SystemData */
		InsAE50SystemData = new AE50SystemData(this);
		/* ApportionFile */
		InsApportionFile = new ApportionFile(this);
		/* Block Manager */
		InsApportionMaintenance = new ApportionMaintenance(this);
		/* Mnet */
		InsMnetManager = new MnetManager(this);
		/* IcResific */
		InsIcApportionDResultList = new IcApportionDResultList(this);
		/* 配分結果服量税集計量テーブル */
		InsMcpApportionDResultList = new McpApportionDResultList(this);
		/*** Block情報 ***/
		InsEneBlock = new EneBlock(this);
		/*** Unit情報 ***/
		InsUnit = new Unit(this);
		/* 配分張SERIALの自動採番元となるテーブル */
		InsApportionSerial = new ApportionSerial(this);
		/* ご利用者毎の契約コマ数累計 */
		InsAccount30Mi = new Account30Mi(this);
		/* ご利用者毎の契約コマ数累計 */
		InsAccountM30Mi = new AccountM30Mi(this);
		/* プロセス再開クラス */
		InsPowercutResume = new PowercutResume(this);

		//*****//
		//1タグに対して1タグ下のINSTANCEを保持
		ListInstanceList.putStaticInstance(new InstanceRecord(InsApportion, InsApportion.TagName, "", "DatabaseManager", XMLPATH));
		ListInstanceList.putStaticInstance(new InstanceRecord(InsAE50SystemData, InsAE50SystemData.TagName, "", "DatabaseManager", XMLPATH));
		ListInstanceList.putStaticInstance(new InstanceRecord(InsEneBlock, InsEneBlock.TagName, "", "DatabaseManager", XMLPATH));
		ListInstanceList.putStaticInstance(new InstanceRecord(InsUnit, InsUnit.TagName, "", "DatabaseManager", XMLPATH));
		ListInstanceList.putStaticInstance(new InstanceRecord(InsAccountMaster, InsAccountMaster.TagName, "", "DatabaseManager", XMLPATH));
		ListInstanceList.putStaticInstance(new InstanceRecord(InsAccountSync, InsAccountSync.TagName, "", "DatabaseManager", XMLPATH));
		ListInstanceList.putStaticInstance(new InstanceRecord(InsApportionMaintenance, InsApportionMaintenance.TagName, "", "DatabaseManager", XMLPATH));
		ListInstanceList.putStaticInstance(new InstanceRecord(InsApportionFile, InsApportionFile.TagName, "", "DatabaseManager", XMLPATH));
		ListInstanceList.putStaticInstance(new InstanceRecord(InsApportionSerial, InsApportionSerial.TagName, "", "DatabaseManager", XMLPATH));
		ListInstanceList.putStaticInstance(new InstanceRecord(InsAccount30Mi, InsAccount30Mi.TagName, "", "DatabaseManager", XMLPATH));
		ListInstanceList.putStaticInstance(new InstanceRecord(InsAccountM30Mi, InsAccountM30Mi.TagName, "", "DatabaseManager", XMLPATH));
		ListInstanceList.putStaticInstance(new InstanceRecord(InsAccAdder, InsAccAdder.TagName, "", "DatabaseManager", XMLPATH));
		ListInstanceList.putStaticInstance(new InstanceRecord(InsAccMAdder, InsAccMAdder.TagName, "", "DatabaseManager", XMLPATH));
		ListInstanceList.putStaticInstance(new InstanceRecord(InsApportionManager, InsApportionManager.TagName, "", "DatabaseManager", XMLPATH));

		// A snapshot of the registered instances is taken first, so the loop below adds to the
		// registry without enumerating it at the same time.
		Vector ltemp = new Vector();
		Enumeration e = ListInstanceList.StaticInstanceElements();
		while (e.hasMoreElements()) {
			InstanceRecord insRcd = (InstanceRecord) e.nextElement();
			ltemp.addElement((Object) insRcd.ins);
		}
		for (int k = 0; k < XmlDeliverer.XMLPATH_APPEND.length; k++) {
			Enumeration e1 = ltemp.elements();
			while (e1.hasMoreElements()) {
				// Every registered instance must be an OpenDuet subtype, or this cast throws
				// ClassCastException and construction fails.
				OpenDuet tempins = (OpenDuet) e1.nextElement();
				ListInstanceList.putStaticInstance(new InstanceRecord(tempins, tempins.TagName, "", "DatabaseManager", XMLPATH_APPEND[k]));
			}
		}
		//*****//
		/*** FileIndex ***/
		FileIndex fi = FileIndex.createInstance(this);
		/*** XmlSender ***/
		XmlSender.createInstance(InsApportionManager);

		// Option File処理
		InsFileManager.resume();
		// 実行途中状態のDB操作を続行
		InsControlGroup.resume();
		// The resume steps run in order (option files, control group, then file index) before any
		// service is started.
		fi.resume();
		// 起動開始時の実行ファイル保存処理
		InsOdMain.start();
		// The FTP server starts after OdMain.start and before power-cut recovery and automatic
		// apportionment.
		InsFtpServer.start();                       // 内部FTP Server起動
		// 突発瞬断復帰処理
		InsPowercutResume.execProc();
		// 自動配分電力開始
		InsApportionManager.start();
	}

	/**
	 * <POST>要求を受け付ける。
	 *
	 *	@param	method	"POST"/"GET"
	 *	@param	args	引数(未使用)
	 *	@param	stuff	受信データ
	 *
	 *	@return         処理結果のXML文字列
	 */

	public String sendXML(String method, String args, byte[] stuff){
		// If parsing throws, the exception propagates after the finally block, and this empty
		// string is never returned.
		String xmlStr = "";
		Thread myThread = null;
		long    free = 0;

		try{
			// The thread is added under the busyThread lock, so any other code holding that lock
			// sees a consistent list of running requests.
			synchronized(busyThread){
				// busyThread にこのスレッドを登録
				myThread = Thread.currentThread();
				busyThread.addElement(myThread);
			}

			// Each call builds its own XmlManager, so concurrent requests do not share parse
			// state.
			XmlManager xmlmngr = new XmlManager(this,XMLPATH);
			xmlmngr.doParse(stuff);

			xmlStr = xmlmngr.getReturnXML();

			// 最小空きメモリ量の記録
			stuff = null;
			// The sample is taken after the reference to the request bytes has been dropped, so
			// those bytes can be reclaimed.
			free = Runtime.getRuntime().freeMemory();
			// With samples of 5000000, then 4000000, then 6000000 bytes, the minimum becomes
			// 5000000, then 4000000, and stays at 4000000.
			if (minimumFreeMem == 0 || free < minimumFreeMem) minimumFreeMem = free;

		}finally{
			// busyThread からこのスレッドを削除
			synchronized(busyThread){
				// The finally block removes the thread even when parsing fails, so busyThread
				// lists only calls still in progress.
				busyThread.removeElement(myThread);
			}
		}
		return xmlStr.toString();
	}

	/**
	 * Both url and args are ignored; the string body goes straight to receiveXML.
	 */
	public String sendXML(String url, String args, String stuff){
		return receiveXML(stuff);
	}

	/**
	 * Follows the same steps as the byte-array sendXML, but parses from a String.
	 */
	public String receiveXML(String xml){
		String xmlStr = "";
		Thread myThread = null;
		long    free = 0;

		try{
			synchronized(busyThread) {
				// busyThread にこのスレッドを登録
				myThread = Thread.currentThread();
				busyThread.addElement(myThread);
			}

			XmlManager xmlmngr = new XmlManager(this,XMLPATH);
			xmlmngr.doParse(xml);
			xmlStr = xmlmngr.getReturnXML();

			// 最小空きメモリ量の記録
			xml = null;
			free = Runtime.getRuntime().freeMemory();
			if (minimumFreeMem == 0 || free < minimumFreeMem) minimumFreeMem = free;

		}finally{
			// busyThread からこのスレッドを削除
			synchronized(busyThread){
				busyThread.removeElement(myThread);
			}
		}
		return xmlStr.toString();
	}

	/**
	 * The body is empty, so none of the services started in the constructor are stopped here.
	 */
	public void stop() {
	}
}
