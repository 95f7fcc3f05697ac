/*
 * Exports 30-minute accumulation records for one outdoor-unit address and core of one detail
 * system number, as text in CsvStringBuffer. setParam takes the date, an optional detail system
 * number, the address and the core from fixed positions of the FTP command. preProcess loads each
 * file that FileIndex lists under "Acc30Mi" for that number into a table keyed by system number
 * and timestamp, tracking the earliest and latest stored timestamps. The writers then emit the
 * control code, the data range and address, a six-column title, and one row per stored timestamp
 * in ascending key order.
 */
package belvinor.apportion.database.export;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.FileIndex;
import belvinor.apportion.database.FileIndexRecord;
import belvinor.apportion.database.StringUtil;
import belvinor.apportion.database.data.Acc30MiData;
import belvinor.apportion.database.data.AccData;
import belvinor.apportion.database.data.AccDataRecord;

/**
 * 積算ファイルのCSVを作成するクラス
 */
public class AccCsv extends AbstractCsv {
	/** コントロールコード */
	private static final String CTRL_CODE = "621";
	/** タイトル */
	private static final String TITLE = null;
	/** タイトル「Address」 */
	private static final String TITLE_ADDRESS = "Address";
	/** タイトル「Date」 */
	private static final String TITLE_DATE = "Date";
	/** タイトル「Time」 */
	private static final String TITLE_TIME = "Time";
	/** タイトル「SaveValue」 */
	private static final String TITLE_SAVE_VALUE = "SaveValue";
	/** タイトル「ThermoTime」 */
	private static final String TITLE_THERMO_TIME = "ThermoTime";
	/** タイトル「FanTime」 */
	private static final String TITLE_FAN_TIME = "FanTime";
	/** タイトル「SubHeaterTime」 */
	private static final String TITLE_SUB_HEATER_TIME = "SubHeaterTime";
	
	/**	対象日 */
	private Calendar TargetDate;
	/**	ファイル中の取り込み対象の最小日時 */
	private Calendar FirstDateTime;
	/**	ファイル中の取り込み対象の最大日時 */
	private Calendar LastDateTime;
	/**	対象の詳細系統番号 */
	private int TargetAeSubNo;
	/**	対象の室外機アドレス */
	private int TargetAddress;
	/**	対象のコア番号 */
	private int TargetCoreIndex;
	
	/** 積算ファイルのレコードを格納するHTable */
	private Hashtable AccDataTable = new Hashtable();

	
	/**
	 * No temp file is used, so write passes null writers and every section here appends to
	 * CsvStringBuffer instead.
	 */
	@Override
	public boolean isUseTemp() {
		return false;
	}
	
	/**
	 * The output is ASCII, so writeBom adds nothing.
	 */
	@Override
	public boolean isAscii() {
		return true;
	}
	
	protected String getCtrlCode() {
		return CTRL_CODE;
	}

	/**
	 * TITLE is null and writeHeader never calls this method, so the header holds only the control
	 * code.
	 */
	protected String getCsvTitle() {
		return TITLE; 
	}
	

	/**
	 * コンストラクタ 
	 * @param	deliverer Xml送達クラスのインスタンス
	 */
	protected AccCsv(XmlDeliverer deliverer) {
		super(deliverer);
	}

	
	/**
	 * CSVファイル作成に必要なパラメータの設定を行う
	 * @return	true=正常、false=失敗
	 */
	protected boolean setParam() {
		// Stays false for any command length other than 38 or 40, and whenever a field fails to
		// parse.
		boolean result = false;
		String cmd = FtpCommand;

		// 詳細系統番号なし
		if( cmd.length() == 38 ) {
			// 出力期間1(対象日)を取得
			TargetDate = ApportionUtil.parseDate(
					cmd.substring(19, 23),	// 年
					cmd.substring(24, 26),	// 月
					cmd.substring(27, 29));	// 日
			// 室外機アドレスを取得
			Integer mcAddress = ApportionUtil.parseMcAddress(cmd.substring(30, 32));
			// コア番号を取得
			Integer coreIndex = ApportionUtil.parseCoreIndex(cmd.substring(33, 34));

			// A 38-character command has no detail system number: the date is at 19-28, the
			// address at 30-31 and the core at 33. A null from any parse helper rejects the
			// command.
			if( (TargetDate != null)
					&& (mcAddress != null)
					&& (coreIndex != null) ) {
				// 0 is used as the detail system number when the command carries none, so files
				// are looked up under 0.
				TargetAeSubNo = 0;
				TargetAddress = mcAddress;
				TargetCoreIndex = coreIndex;
				
				result = true;
			}
		}
		// 詳細系統番号あり
		else if( cmd.length() == 40 ) {
			// 出力期間1(対象日)を取得
			TargetDate = ApportionUtil.parseDate(
					cmd.substring(19, 23),	// 年
					cmd.substring(24, 26),	// 月
					cmd.substring(27, 29));	// 日
			// 詳細系統番号を取得
			Integer aeSubNo = ApportionUtil.parseAeSubNo(cmd.substring(30, 31), false);
			// 室外機アドレスを取得
			Integer mcAddress = ApportionUtil.parseMcAddress(cmd.substring(32, 34));
			// コア番号を取得
			Integer coreIndex = ApportionUtil.parseCoreIndex(cmd.substring(35, 36));

			// A 40-character command inserts a one-character detail system number at index 30.
			// This shifts the address to 32-33 and the core to 35.
			if( (TargetDate != null)
					&& (aeSubNo != null)
					&& (mcAddress != null)
					&& (coreIndex != null) ) {
				TargetAeSubNo = aeSubNo;
				TargetAddress = mcAddress;
				TargetCoreIndex = coreIndex;
				
				result = true;
			}
		}
		
		return result;
	}
	

	/**
	 * CSVファイル作成の前処理を行う
	 * @return	true=正常、false=失敗
	 */
	protected boolean preProcess() {
		// 積算ファイルを読み込む
		if( readAccData() == false ) return false;
		return true;
	}
	

	/**
	 * ヘッダ部(コントロールコードとタイトル)を出力する
	 * @return	true=正常、false=失敗
	 */
	protected boolean writeHeader(BufferedWriter writer) throws IOException {
		// コントロールコードを書き込む
		CsvStringBuffer.append(getCtrlCode());
		// Every row of this export ends with CRLF.
		CsvStringBuffer.append("\r\n");
		
		return true;
	}
	

	/**
	 * 処理条件部を出力する
	 * @return	true=正常、false=失敗
	 */
	protected boolean writeCondition(BufferedWriter writer) throws IOException {
		Calendar calendar;
		
		// データ取得期間1
		calendar = (FirstDateTime != null) ? FirstDateTime : TargetDate;
		// The range comes from the timestamps that readAccData stored. When no record passed
		// isEnabledData, both ends fall back to TargetDate.
		CsvStringBuffer.append(StringUtil.toDateString24(calendar, DateFormat, "/"));
		CsvStringBuffer.append(" ");
		CsvStringBuffer.append(StringUtil.toTimeString24(calendar, ":"));
		CsvStringBuffer.append("-");
		calendar = (LastDateTime != null) ? LastDateTime : TargetDate;
		CsvStringBuffer.append(StringUtil.toDateString24(calendar, DateFormat, "/"));
		CsvStringBuffer.append(" ");
		CsvStringBuffer.append(StringUtil.toTimeString24(calendar, ":"));
		CsvStringBuffer.append("\r\n");
		// 出力する室外機アドレス
		CsvStringBuffer.append(TITLE_ADDRESS);
		CsvStringBuffer.append(" ");
		// The address is padded to two characters by StringUtil.padLeft.
		CsvStringBuffer.append(StringUtil.padLeft(TargetAddress, 2));
		CsvStringBuffer.append("\r\n");
		
		return true;
	}
	

	/**
	 *  サマリタイトルを出力する
	 *  @return	true=正常、false=失敗
	 */
	protected boolean writeSummaryTitle(BufferedWriter writer) throws IOException {
		return true;
	}
	

	/**
	 * サマリデータを出力する
	 * @return	true=正常、false=失敗
	 */
	protected boolean writeSummaryRecord(BufferedWriter writer) throws IOException {
		return true;
	}
	

	/**
	 * 本体(Body)のタイトルを出力する
	 * @return	true=正常、false=失敗
	 */
	protected boolean writeBodyTitle(BufferedWriter writer) throws IOException {
		// These six titles follow the same order as the six values built by the single-record
		// writeBodyRecord, so adding a column means changing both.
		String[] titles = {
				TITLE_DATE,
				TITLE_TIME,
				TITLE_SAVE_VALUE,
				TITLE_THERMO_TIME,
				TITLE_FAN_TIME,
				TITLE_SUB_HEATER_TIME
				};
		CsvStringBuffer.append(StringUtil.join(titles, String.valueOf(CsvSeparator)));
		CsvStringBuffer.append("\r\n");
		
		return true;
	}


	/**
	 * 本体(Body)のデータを出力する
	 * @return	true=正常、false=失敗
	 */
	protected boolean writeBodyRecord(BufferedWriter writer) throws IOException {
		// key(TimeStamp)をVectorに格納
		Vector keys = new Vector();
		// Hashtable keys come out in no fixed order, so they are copied and sorted. Every key
		// starts with the same TargetAeSubNo, so the order follows the timestamp text after the
		// dash.
		for( Enumeration e = AccDataTable.keys(); e.hasMoreElements(); ) {
			keys.addElement(e.nextElement());
		}
		Collections.sort(keys);
		
		Enumeration e = keys.elements();
		while( e.hasMoreElements() ) {
			String s = (String)e.nextElement();
			AccDataRecord record = (AccDataRecord)AccDataTable.get(s);
			// The key text is parsed back into a Calendar to produce the date and time columns.
			writeBodyRecord(writer, getTimeStamp(s), record);
		}
		
		return true;
	}
	

	/**
	 * 本体データ(1レコード)を出力する
	 * @param	writer		書き出し用のライター
	 * @param	timestamp	タイムスタンプ
	 * @param	record		出力する積算データ
	 * @throws IOException 
	 */
	private void writeBodyRecord(BufferedWriter writer, Calendar timestamp, AccDataRecord record) throws IOException {
		String[] value = new String[6];
		value[0] = StringUtil.toDateString24(timestamp, DateFormat, "/");
		value[1] = StringUtil.toTimeString24(timestamp, ":");
		// The save value is scaled by 0.01 and truncated toward zero by the int cast, so 12345
		// gives 123.
		value[2] = Integer.toString((int)(record.getSaveValue(TargetCoreIndex) * 0.01));
		value[3] = Integer.toString(record.getThermoTime(TargetCoreIndex));
		value[4] = Integer.toString(record.getFanTime(TargetCoreIndex));
		value[5] = Integer.toString(record.getSubHeater(TargetCoreIndex));
		
		CsvStringBuffer.append(StringUtil.join(value, String.valueOf(CsvSeparator)));
		CsvStringBuffer.append("\r\n");
	}
	

	/**
	 * 積算データを読み込む
	 * @return	true=正常、false=失敗
	 */
	private boolean readAccData() {
		// 全データをクリア
		AccDataTable.clear();
		
		/* 戻り値 */
		boolean result = true;

		// 積算(30分)ファイルのファイル名取得
		Vector fileNameList = FileIndex.getInstance().getFileList(TargetAeSubNo, "Acc30Mi");

		// ファイル間でループ
		for( int i = 0; i < fileNameList.size(); i++ ) {
			FileIndexRecord record = (FileIndexRecord)fileNameList.get(i);
			
			// 積算データを読み込む
			AccData accData = new Acc30MiData();

			// A file that fails to open marks the whole read as failed, but the loop continues and
			// later files are still loaded. preProcess then stops the export.
			if( accData.open(InsFileManager, TargetAeSubNo, record.getFileName()) ) {
				// Files with the same timestamp produce the same key, so a later file replaces an
				// earlier one in the table.
				String key = getAccDataKey(TargetAeSubNo, accData.getTimeStamp());
				
				// 有効なデータかどうかチェック
				if( isEnabledData(accData) ) {
					// データをHTableに入れる
					AccDataTable.put(key, accData.getRecord(TargetAddress));
					// ファイル中の取り込み対象の最小日時，最大日時を設定
					setTerm(accData.getTimeStamp());
				}
			} else {
				// ファイルアクセス失敗
				result = false;
			}
		}

		return result;
	}
	

	/**
	 * 積算データに有効なデータがあるかチェック
	 * @param	accData	積算データ全体
	 * @return 	true=有効また一つでもデータがある、false=無効または一つもデータがない
	 */
	private boolean isEnabledData(AccData accData) {
		// 積算データを取得
		AccDataRecord record = accData.getRecord(TargetAddress);
				
		// 積算データが取得できなかった場合
		if( record == null ) return false;
		
		// 積算データの有効性チェック
		if( (record.getSaveValue(TargetCoreIndex) == -1) &&
				(record.getThermoTime(TargetCoreIndex) == -1) &&
				(record.getFanTime(TargetCoreIndex) == -1) &&
				(record.getSubHeater(TargetCoreIndex) == -1) ) return false;
		else return true;
	}
	
	/**
	 * 有効なデータがあった場合、ファイル中の取り込み対象の最小日時，最大日時を設定
	 * @param	timeStamp	設定対象の日付
	 */
	private void setTerm(Calendar timeStamp) {
		// Keeps the earliest and latest timestamps seen. An equal timestamp leaves the stored one
		// in place.
		if( (FirstDateTime == null) || FirstDateTime.after(timeStamp) ) FirstDateTime = timeStamp;	
		if( (LastDateTime == null) || LastDateTime.before(timeStamp) ) LastDateTime = timeStamp;
	}
	
	/**
	 * 積算データ(タイムスタンプ)のKey文字列を取得する関数
	 * @param	aeSubNo		詳細系統番号
	 * @param	timestamp	タイムスタンプ
	 * @return	作成した文字列
	 */
	private String getAccDataKey(int aeSubNo, Calendar timestamp) {
		StringBuffer sb = new StringBuffer();
		// The key is aeSubNo, a dash, then StringUtil.toDateTimeString24. getTimeStamp depends on
		// this layout.
		sb.append(aeSubNo);
		sb.append("-");
		sb.append(StringUtil.toDateTimeString24(timestamp));
		
		return sb.toString();
	}
	

	/**
	 * 積算データ(タイムスタンプ)のKey文字列からタイムスタンプを作成する関数
	 * @param	str	Key文字列
	 * @return	タイムスタンプ
	 */
	private Calendar getTimeStamp(String str) {
		// Reads the year at 2-5, month at 6-7, day at 8-9, hour at 10-11 and minute at 12-13. This
		// assumes a single-character system number before the dash, as in keys shaped like
		// 0-YYYYMMDDhhmm.
		return ApportionUtil.parseDateTime(
				str.substring(2, 6),
				str.substring(6, 8),
				str.substring(8, 10),
				str.substring(10, 12),
				str.substring(12, 14));
	}
}
