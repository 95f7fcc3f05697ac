/*
 * Builds one CSV export as a template. getInstance picks a concrete subclass from the
 * meter-connection state and the prefix of an FTP command, and stores that command. createCsv then
 * runs the subclass's setParam, its preProcess and the fixed section order in write. The
 * constructor takes the shared setting lists, the per-group data array and the date, separator and
 * decimal-point formats from the deliverer, so subclasses read them as fields. Sections either
 * append to CsvStringBuffer, which getString returns, or write to a UTF-8 temp file when the
 * subclass asks for one; two helpers render scaled integers as decimal text.
 */
package belvinor.apportion.database.export;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.StringUtil;
import belvinor.apportion.database.data.AppMcpData;
import belvinor.apportion.database.data.SystemData;
import belvinor.apportion.database.setting.AreaGroupList;
import belvinor.apportion.database.setting.ControlGroup;
import belvinor.apportion.database.setting.EneBlockAreaList;
import belvinor.apportion.database.setting.EneBlockList;
import belvinor.apportion.database.setting.MnetGroupList;
import belvinor.apportion.system.FileManager;

/**
 * CSVファイルを作成するための抽象クラス
 */
public abstract class AbstractCsv {
	/** 一時ファイル名 */
	public static final String TEMP_FILE_NAME = "ApportionCsv.tmp";
	
	/**
	 * getInstance matches these prefixes with startsWith. COMMAND_ACC and COMMAND_ACC_M are
	 * instead compared with the text that starts at index 29 of a ChargeParameter30m command.
	 */
	private static final String COMMAND_APP = "App_IC";
	private static final String COMMAND_APP_M = "App_MC";
	private static final String COMMAND_CHARGE_PARAM = "ChargeParameter30m";
	private static final String COMMAND_ACC = "A";
	private static final String COMMAND_ACC_M = "MCPA";
	private static final String COMMAND_CHARGE_TEST = "ChargeTestResult";
	private static final String COMMAND_MELKAKIN = "Mel";

	
	/** コントロールグループクラス */
	protected ControlGroup	InsControlGroup;
	/** ファイル管理クラス */
	protected FileManager	InsFileManager;
	/** Mnet系統尺リストクラス */
	protected MnetGroupList InsMnetGroupList;
	/** 空調機系統尺リストクラス */
	protected AreaGroupList InsAreaGroupList;
	/** エネルギーブロック系統尺リストクラス */
	protected EneBlockAreaList InsEneBlockAreaList;
	/** エネルギーブロックリストクラス */
	protected EneBlockList InsEneBlockList;
	/** コントロールグループが管理するアポ・受信データクラスの実体 */
	protected AppMcpData[]	InsAppMcpData;

	/** 日付文字列のフォーマット */
	protected String DateFormat;
	/** CSVの区切り文字 */
	protected char CsvSeparator;
	/** 小数点記号 */
	protected char DecimalPoint;
	/** FTPコマンド文字列 */
	protected String FtpCommand;
	/** CSV文字列バッファ */
	protected StringBuffer CsvStringBuffer;

	
	/**
	 * tempファイルを使用しているか？
	 * @return	true=使用している、false=使用していない
	 */
	abstract public boolean isUseTemp();
	
	/**
	 * Unicode or ASCIIか？
	 * @return	true=ASCII、false=Unicode
	 */
	abstract public boolean isAscii();

	/**
	 * CSV形式のコントロールコードを取得する 
	 * @return	CSV形式のコントロールコード文字列
	 */
	abstract protected String getCtrlCode();
	
	/**
	 * CSV形式のタイトル文字列を取得する 
	 * @return	CSV形式のタイトル文字列
	 */
	abstract protected String getCsvTitle();
	
	/**
	 * CSVファイル作成に必要なパラメータの設定を行う 
	 * @return	true=正常、false=失敗
	 */
	abstract protected boolean setParam();
	
	/**
	 * CSVファイル作成の前処理を行う 
	 * @return	true=正常、false=失敗
	 */
	abstract protected boolean preProcess();
	
	/**
	 * ヘッダ部(コントロールコードとタイトル)を出力する
	 * @return	true=正常、false=失敗
	 */
	abstract protected boolean writeHeader(BufferedWriter writer) throws IOException;
	
	/**
	 * 処理条件部を出力する
	 * @return	true=正常、false=失敗
	 */
	abstract protected boolean writeCondition(BufferedWriter writer) throws IOException;
	
	/**
	 * サマリタイトルを出力する
	 * @return	true=正常、false=失敗
	 */
	abstract protected boolean writeSummaryTitle(BufferedWriter writer) throws IOException;
	
	/**
	 * サマリデータを出力する
	 * @return	true=正常、false=失敗
	 */
	abstract protected boolean writeSummaryRecord(BufferedWriter writer) throws IOException;
	
	/**
	 * 本体(Body)のタイトルを出力する
	 * @return	true=正常、false=失敗
	 */
	abstract protected boolean writeBodyTitle(BufferedWriter writer) throws IOException;

	/**
	 * 本体(Body)のデータを出力する
	 * @return	true=正常、false=失敗
	 */
	abstract protected boolean writeBodyRecord(BufferedWriter writer) throws IOException;


	/**
	 * コンストラクタ
	 * @param	deliverer	Xml送達クラスのインスタンス
	 */
	protected AbstractCsv(XmlDeliverer deliverer) {
		// Every reference comes from the deliverer, so the lists and the InsAppMcpData array are
		// shared with it rather than owned by this object.
		InsFileManager = deliverer.InsFileManager;
		InsControlGroup = deliverer.InsControlGroup;
		InsMnetGroupList = deliverer.InsControlGroup.InsMnetGroupList;
		InsAreaGroupList = deliverer.InsControlGroup.InsAreaGroupList;
		InsEneBlockAreaList = deliverer.InsEneBlock.InsEneBlockAreaList;
		InsEneBlockList = deliverer.InsEneBlock.InsEneBlockList;
		InsAppMcpData = deliverer.InsControlGroup.InsAppMcpData;

		// Format settings are read once here, so a subclass sees the values that were current when
		// it was constructed.
		SystemData systemData = new SystemData(InsFileManager);
		DateFormat = systemData.getDateFormat();
		CsvSeparator = systemData.getCsvSeparator();
		DecimalPoint = systemData.getDecimalPoint();
		// There is one buffer per instance and nothing in this class clears it, so running
		// createCsv twice on one object appends a second output after the first.
		CsvStringBuffer = new StringBuffer();
	}

	
	/**
	 * CSVファイル作成クラスの実体を生成するメソッド
	 * @param	deliverer	Xml送達クラスのインスタンス
	 * @param	cmd			FTPコマンド文字列
	 * @return	CSVファイル作成クラスの実体
	 */
	static public AbstractCsv getInstance(XmlDeliverer deliverer, String cmd) {
		// Stays null when no branch matches, and the caller then receives null.
		AbstractCsv csv = null;

		// Only a meter-connection value of exactly 1 counts as connected. The multi-area classes
		// AppMCsv and AccMCsv can be reached only on this branch.
		if( deliverer.InsApportion.getMeterConnection() == 1 ) {
			// MC接続済み
			if( cmd.startsWith(COMMAND_APP) ) {
				// アポ・IC料金
				csv = new AppCsvWithMc(deliverer);
			} else if( cmd.startsWith(COMMAND_APP_M) ) {
				// アポ・IC料金 マルチエリア
				csv = new AppMCsv(deliverer);
			} else if( cmd.startsWith(COMMAND_CHARGE_PARAM) ) {
				// パラメータ
				if( COMMAND_ACC.equals(cmd.substring(29, 30)) ) {
					// 積算
					csv = new AccCsv(deliverer);
				} else if( COMMAND_ACC_M.equals(cmd.substring(29, 33)) ) {
					// 積算マルチエリア
					csv = new AccMCsv(deliverer);
				}
			} else if( cmd.startsWith(COMMAND_CHARGE_TEST) ) {
				// 試験
				csv = new ChargeTestCsvWithMc(deliverer);
			} else if( cmd.startsWith(COMMAND_MELKAKIN) ) {
				// Melkakin
				csv = new MelkakinCsv(deliverer, true);
			}
		} else {
			// MC未接続
			if( cmd.startsWith(COMMAND_APP) ) {
				// アポ・IC料金
				csv = new AppCsvWithoutMc(deliverer);
			} else if( cmd.startsWith(COMMAND_CHARGE_PARAM) ) {
				// パラメータ
				if( COMMAND_ACC.equals(cmd.substring(29, 30)) ) {
					// 積算
					csv = new AccCsv(deliverer);
				}
			} else if( cmd.startsWith(COMMAND_CHARGE_TEST) ) {
				// 試験
				csv = new ChargeTestCsvWithoutMc(deliverer);
			} else if( cmd.startsWith(COMMAND_MELKAKIN) ) {
				// Melkakin
				csv = new MelkakinCsv(deliverer, false);
			}
		}
		
		// The command is stored so that the subclass's setParam can parse its fields. It must be
		// set before createCsv runs.
		if( csv != null ) {
			csv.FtpCommand = cmd;
		}
		return csv;
	}

	
	/**
	 * CSVファイルを作成する
	 * @return	true=正常、false=失敗
	 */
	public boolean createCsv() {
		// The steps stop at the first failure, so write never runs when parameter parsing or data
		// loading failed.
		if( setParam() == false ) return false;
		if( preProcess() == false ) return false;
		if( write() == false ) return false;
		return true;
	}

	/**
	 * CSV文字列を取得する
	 * @return	作成したCSV文字列
	 */
	public String getString() {
		// Returns only what the section writers appended to CsvStringBuffer. Output sent to the
		// temp file does not appear here.
		return CsvStringBuffer.toString();
	}

	
	/**
	 * CSVを一時ファイルに書き込む
	 * @return	true=正常、false=失敗
	 */
	private boolean write() {
		// These stay null unless isUseTemp is true, so subclasses that keep their output in
		// CsvStringBuffer receive a null writer in every section call.
		FileOutputStream	tempFileOutputStream = null;
		OutputStreamWriter	tempOutputStreamWriter = null;
		BufferedWriter		tempBufferedWriter = null;
		
		try {
			// Results are combined with &= so that every section runs even after one returns
			// false. The method reports false if any section did.
			boolean result = true;
			
			// tempファイルを使用する設定の場合は，ここで初期化
			if( isUseTemp() ) {
				// The path under /mnt_sd/iffs/log is fixed and the file is overwritten on each
				// run. UTF-8 matches the U+FEFF mark that writeBom puts first.
				tempFileOutputStream = new FileOutputStream("/mnt_sd/iffs/log/" + TEMP_FILE_NAME);
				tempOutputStreamWriter = new OutputStreamWriter(tempFileOutputStream, "UTF-8");
				tempBufferedWriter = new BufferedWriter(tempOutputStreamWriter);
			}
			
			// BOM書き込み
			result &= writeBom(tempBufferedWriter);
			// ヘッダ部
			result &= writeHeader(tempBufferedWriter);
			// 処理条件部
			result &= writeCondition(tempBufferedWriter);
			// サマリーデータのタイトル
			result &= writeSummaryTitle(tempBufferedWriter);
			// サマリーデータ
			result &= writeSummaryRecord(tempBufferedWriter);
			// 本体部のタイトル
			result &= writeBodyTitle(tempBufferedWriter);
			// 本体部のデータ
			result &= writeBodyRecord(tempBufferedWriter);

			// The finally block runs before this return, so the temp file is flushed and closed
			// first.
			return result;
			
		} catch (UnsupportedEncodingException e) {
			// UnsupportedEncodingException and FileNotFoundException are subclasses of
			// IOException, so they must be caught before it. Every exception path ends at the
			// return false below.
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Flush and close sit in their own try, so a failure there still lets the file stream
			// be closed in the next block.
			try {
				// バッファフラッシュ，クローズ
				if( tempBufferedWriter != null ) {
					tempBufferedWriter.flush();
					tempBufferedWriter.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				// ファイルクローズ
				if( tempFileOutputStream != null ) {
					tempFileOutputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	
		// Reached only after one of the caught exceptions.
		return false;
	}

	
	/**
	 * BOMを出力するメソッド
	 * @param	tempBufferedWriter	BOMを出力するstreamWriterインスタンス
	 * @return	true=正常、false=失敗
	 * @throws IOException 
	 */
	private boolean writeBom(BufferedWriter tempBufferedWriter) throws IOException {
		// tempファイルを使用する設定の場合，BOM書き込み
		if( (isAscii() == false) && isUseTemp() ) {
			// U+FEFF is written only for a non-ASCII subclass that uses the temp file. ASCII
			// output and the string buffer never get it.
			tempBufferedWriter.write("\uFEFF");
		}
		
		return true;
	}
	

	/**
	 * CSV形式の1/100単位の数値を文字型にする
	 * @param	value	数値
	 * @param	div		1の単位を1とした場合の桁数
	 * @param	trim	右に余分な0があれば削除するか？(false:しない、true:する)
	 * @return	作成した文字列
	 */
	protected String getCentiString(int value, int div, boolean trim) {
		// -1 is the no-value marker and becomes null, which callers must handle.
		if( value == -1 ) return null;
		String s = null;
		// When fewer than two fraction digits are kept, an offset built by StringUtil.padRight
		// from 5 and 2 - div is added before the substring below drops those digits.
		if( div < 2 ) value = value + Integer.parseInt(StringUtil.padRight(5, 2 - div));
		// Zero-padding to three characters guarantees one integer digit before the two hundredths
		// digits: 7 becomes "007", which prints as 0.07.
		s = StringUtil.padLeft(Integer.toString(value), 3, '0');
		s = StringUtil.padLeft(s, 11, ' ');
		// The 11-wide field holds the integer part in characters 0-8 and the hundredths in
		// characters 9-10. For 12345 with div 2, "      12345" splits into "123" and "45", giving
		// 123.45 with the configured DecimalPoint.
		s = s.substring(0, 9).trim() + DecimalPoint + s.substring(9, 9 + div);
		if( trim == true ) {
			// Trailing zeros go first, then a bare decimal point, so 120.00 becomes 120 and 1.50
			// becomes 1.5. Zeros before the point are kept because trimming stops at the point.
			s = StringUtil.trimRight(s, '0');
			s = StringUtil.trimRight(s, DecimalPoint);
		}
		return s;
	}

	/**
	 * CSV形式の1/1,000,000,000(Nano)単位の数値を文字型にする
	 * @param	value	数値
	 * @param	div		1の単位を1とした場合の桁数
	 * @param	trim	右に余分な0があれば削除するか？(false:しない、true:する)
	 * @return	作成した文字列
	 */
	protected String getNanoString(long value, int div, boolean trim) {
		// Uses the decimal point read from SystemData. The four-argument overload lets a caller
		// supply another symbol.
		return getNanoString(value, div, trim, DecimalPoint);
	}
	
	/**
	 * CSV形式の1/1,000,000,000(Nano)単位の数値を文字型にする
	 * @param	value	数値
	 * @param	div		1の単位を1とした場合の桁数
	 * @param	trim	右に余分な0があれば削除するか？(false:しない、true:する)
	 * @param	decimalPoint	小数点記号
	 * @return	作成した文字列
	 */
	protected String getNanoString(long value, int div, boolean trim, char decimalPoint) {
		// The same -1 no-value marker as in getCentiString, returned as null.
		if( value == -1 ) return null;
		String s = null;
		// When fewer than nine fraction digits are kept, an offset built by StringUtil.padRight
		// from 5 and 9 - div is added before the cut below.
		if( div < 9 ) value = value + Long.parseLong(StringUtil.padRight(5, 9 - div));
		// Ten-digit zero padding keeps one integer digit ahead of nine fraction digits: 5 becomes
		// "0000000005", which prints as 0.000000005.
		s = StringUtil.padLeft(Long.toString(value), 10, '0');
		s = StringUtil.padLeft(s, 20, ' ');
		// The 20-wide field holds the integer part in characters 0-10 and the billionths in
		// characters 11-19. With div 9, 1234567890 splits into "1" and "234567890", giving
		// 1.234567890.
		s = s.substring(0, 11).trim() + decimalPoint + s.substring(11, 11 + div);
		if( trim == true ) {
			// Trimming uses the decimalPoint passed in, not the DecimalPoint field, so it removes
			// the same symbol that was inserted above.
			s = StringUtil.trimRight(s, '0');
			s = StringUtil.trimRight(s, decimalPoint);
		}
		return s;
	}

}
