/*
 * Builds a count-value CSV for one core index on a requested date. setParam parses the date, an
 * optional sub number, an optional address and the core index out of FtpCommand. preProcess then
 * loads every indexed AccM30Mi file for that sub number into AccMDataTable and records the
 * earliest and latest timestamps kept. The write methods append the control code, the period and
 * MCP condition lines, a title row and one row per stored record, sorted by key, to
 * CsvStringBuffer. They read state that preProcess fills, so it must run first; without it the
 * period falls back to TargetDate and the body is empty.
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
import belvinor.apportion.database.data.AccM30MiData;
import belvinor.apportion.database.data.AccMData;
import belvinor.apportion.database.data.AccMDataRecord;

/**
 * 積算値データCSV作成クラス
 */
public class AccMCsv extends AbstractCsv {

	private static final String CTRL_CODE = "622";

	/**
	 * getCsvTitle returns this, so this export supplies no title text.
	 */
	private static final String TITLE = null;

	private static final String TITLE_NUMBER = "No.";
	private static final String TITLE_ADDRESS = "MCP";
	private static final String TITLE_DATE = "Date";
	private static final String TITLE_TIME = "Time";
	private static final String[] TITLE_COUNT = {
		"Count value(Ch1)", "Count value(Ch2)", "Count value(Ch3)", "Count value(Ch4)"
	};

	/**
	 * Set by setParam; writeCondition uses it for both period ends when no valid record was read.
	 */
	private Calendar TargetDate;
	/**
	 * Earliest and latest timestamps among stored records, widened by setTerm; both stay null
	 * until a valid record is seen.
	 */
	private Calendar FirstDateTime;
	private Calendar LastDateTime;
	/**
	 * Sub number and address are 0 when the command omits them; a zero address is still passed to
	 * getRecord and is left out of the printed output.
	 */
	private int TargetAeSubNo;
	private int TargetAddress;
	private int TargetCoreIndex;

	/**
	 * Maps keys built by getAccMDataKey to the AccMDataRecord for TargetAddress.
	 */
	private Hashtable AccMDataTable = new Hashtable();

	/**
	 * 一時ファイルを使用するかどうかを取得する
	 */
	public boolean isUseTemp() {
		return false;
	}

	/**
	 * Ascii形式のファイルかどうかを判断する
	 */
	public boolean isAscii() {
		return true;
	}

	protected String getCtrlCode() {
		return CTRL_CODE;
	}

	protected String getCsvTitle() {
		return TITLE;
	}

	protected AccMCsv(XmlDeliverer caller) {
		super(caller);
	}

	/**
	 * ＣＳＶ作成パラメータを設定する
	 * @return true:正常
	 *         false:パラメータ異常
	 */
	protected boolean setParam() {
		String s = FtpCommand;
		// The command length alone picks the layout: 38 is date and core, 40 adds the sub number,
		// 41 adds the address, and 43 adds both. Later fields shift with each layout, while the
		// date always sits at 19–22, 24–25 and 27–28.
		if (s.length() == 38) {
			// 日付＋コア番号
			TargetDate = ApportionUtil.parseDate(
				s.substring(19, 23), s.substring(24, 26), s.substring(27, 29));
			Integer wCoreIndex = ApportionUtil.parseCoreIndex(s.substring(33, 34));
			if (TargetDate != null && wCoreIndex != null) {
				TargetAeSubNo = 0;
				TargetAddress = 0;
				TargetCoreIndex = wCoreIndex.intValue();
				return true;
			}
		} else if (s.length() == 40) {
			// 日付＋ＡＥサブＮＯ＋コア番号
			TargetDate = ApportionUtil.parseDate(
				s.substring(19, 23), s.substring(24, 26), s.substring(27, 29));
			Integer wAeSubNo = ApportionUtil.parseAeSubNo(s.substring(33, 34), true);
			Integer wCoreIndex = ApportionUtil.parseCoreIndex(s.substring(35, 36));
			if (TargetDate != null && wAeSubNo != null && wCoreIndex != null) {
				TargetAeSubNo = wAeSubNo.intValue();
				TargetAddress = 0;
				TargetCoreIndex = wCoreIndex.intValue();
				return true;
			}
		} else if (s.length() == 41) {
			// 日付＋アドレス＋コア番号
			TargetDate = ApportionUtil.parseDate(
				s.substring(19, 23), s.substring(24, 26), s.substring(27, 29));
			Integer wAddress = ApportionUtil.parseMcAddress(s.substring(33, 35));
			Integer wCoreIndex = ApportionUtil.parseCoreIndex(s.substring(36, 37));
			if (TargetDate != null && wAddress != null && wCoreIndex != null) {
				TargetAeSubNo = 0;
				TargetAddress = wAddress.intValue();
				TargetCoreIndex = wCoreIndex.intValue();
				return true;
			}
		} else if (s.length() == 43) {
			// 日付＋ＡＥサブＮＯ＋アドレス＋コア番号
			TargetDate = ApportionUtil.parseDate(
				s.substring(19, 23), s.substring(24, 26), s.substring(27, 29));
			Integer wAeSubNo = ApportionUtil.parseAeSubNo(s.substring(33, 34), true);
			Integer wAddress = ApportionUtil.parseMcAddress(s.substring(35, 37));
			Integer wCoreIndex = ApportionUtil.parseCoreIndex(s.substring(38, 39));
			if (TargetDate != null && wAeSubNo != null && wAddress != null && wCoreIndex != null) {
				TargetAeSubNo = wAeSubNo.intValue();
				TargetAddress = wAddress.intValue();
				TargetCoreIndex = wCoreIndex.intValue();
				return true;
			}
		}
		// Reached for any other length or when a field fails to parse; TargetDate may already have
		// been overwritten by then.
		return false;
	}

	/**
	 * ＣＳＶ作成前処理
	 */
	protected boolean preProcess() {
		// Fails if any data file could not be opened, even though the files that did open are
		// already in the table.
		if (!readAccMData())
			return false;
		return true;
	}

	/**
	 * ＣＳＶヘッダ部を出力する
	 */
	protected boolean writeHeader(BufferedWriter writer) throws IOException {
		// All output collects in CsvStringBuffer; the writer argument is not used here.
		CsvStringBuffer.append(getCtrlCode());
		CsvStringBuffer.append("\r\n");
		return true;
	}

	/**
	 * ＣＳＶ抽出条件部を出力する
	 */
	protected boolean writeCondition(BufferedWriter writer) throws IOException {
		// 期間
		Calendar wDate = (FirstDateTime != null) ? FirstDateTime : TargetDate;
		// The period line reads "first date time-last date time". A single valid record gives
		// identical ends, and with no valid data both ends use TargetDate.
		CsvStringBuffer.append(StringUtil.toDateString24(wDate, DateFormat, "/"));
		CsvStringBuffer.append(" ");
		CsvStringBuffer.append(StringUtil.toTimeString24(wDate, ":"));
		CsvStringBuffer.append("-");
		wDate = (LastDateTime != null) ? LastDateTime : TargetDate;
		CsvStringBuffer.append(StringUtil.toDateString24(wDate, DateFormat, "/"));
		CsvStringBuffer.append(" ");
		CsvStringBuffer.append(StringUtil.toTimeString24(wDate, ":"));
		CsvStringBuffer.append("\r\n");
		// 計測部
		CsvStringBuffer.append(TITLE_ADDRESS);
		CsvStringBuffer.append(" ");
		// The address is printed only when nonzero: address 5 with core 2 gives "MCP ", then 5
		// padded to two characters by padLeft, "-" and "2"; address 0 gives just "MCP 2".
		if (TargetAddress > 0) {
			CsvStringBuffer.append(StringUtil.padLeft(TargetAddress, 2));
			CsvStringBuffer.append("-");
		}
		CsvStringBuffer.append(TargetCoreIndex);
		CsvStringBuffer.append("\r\n");
		return true;
	}

	/**
	 * ＣＳＶサマリタイトル部を出力する
	 */
	protected boolean writeSummaryTitle(BufferedWriter writer) throws IOException {
		// No summary title or summary rows are emitted for this export.
		return true;
	}

	/**
	 * ＣＳＶサマリデータ部を出力する
	 */
	protected boolean writeSummaryRecord(BufferedWriter writer) throws IOException {
		return true;
	}

	/**
	 * ＣＳＶタイトル部を出力する
	 */
	protected boolean writeBodyTitle(BufferedWriter writer) throws IOException {
		// Seven columns, matching the seven values written for each body row.
		String[] vTitle = new String[7];
		int index = 0;
		vTitle[index++] = TITLE_NUMBER;
		vTitle[index++] = TITLE_DATE;
		vTitle[index++] = TITLE_TIME;
		vTitle[index++] = TITLE_COUNT[0];
		vTitle[index++] = TITLE_COUNT[1];
		vTitle[index++] = TITLE_COUNT[2];
		vTitle[index++] = TITLE_COUNT[3];
		CsvStringBuffer.append(StringUtil.join(vTitle, String.valueOf(CsvSeparator)));
		CsvStringBuffer.append("\r\n");
		return true;
	}

	/**
	 * ＣＳＶデータ部を出力する
	 */
	protected boolean writeBodyRecord(BufferedWriter writer) throws IOException {
		// 配列にコピーし、配列をソート
		Vector vTemp = new Vector();
		// Hashtable order is unspecified, so the keys are copied and sorted. Every key shares the
		// TargetAeSubNo prefix, so string order follows the date-time text.
		for (Enumeration e = AccMDataTable.keys(); e.hasMoreElements();)
			vTemp.addElement(e.nextElement());
		Collections.sort(vTemp);
		// ＣＳＶデータ出力
		for (Enumeration e = vTemp.elements(); e.hasMoreElements();) {
			String vKey = (String)e.nextElement();
			AccMDataRecord vData = (AccMDataRecord)AccMDataTable.get(vKey);
			// The timestamp is rebuilt from the key rather than kept alongside the record.
			writeBodyRecord(writer, getTimeStamp(vKey), vData);
		}
		return true;
	}

	/**
	 * ＣＳＶデータ部１レコード出力
	 */
	private void writeBodyRecord(BufferedWriter writer, Calendar timeStamp, AccMDataRecord data) throws IOException {
		// ＣＳＶデータ出力
		String[] vData;
		int index = 0;
		vData = new String[7];
		// Unlike the condition line, the padded address and the core index are joined with no
		// dash; address 0 leaves only the core index.
		vData[index++] = ((TargetAddress == 0) ? "" : StringUtil.padLeft(TargetAddress, 2))
				+ String.valueOf(TargetCoreIndex);
		vData[index++] = StringUtil.toDateString24(timeStamp, DateFormat, "/");
		vData[index++] = StringUtil.toTimeString24(timeStamp, ":");
		// Channels 1 to 4 of TargetCoreIndex, each formatted by getCentiString with 2 and false.
		vData[index++] = super.getCentiString(data.getMeterValue(TargetCoreIndex, 1), 2, false);
		vData[index++] = super.getCentiString(data.getMeterValue(TargetCoreIndex, 2), 2, false);
		vData[index++] = super.getCentiString(data.getMeterValue(TargetCoreIndex, 3), 2, false);
		vData[index++] = super.getCentiString(data.getMeterValue(TargetCoreIndex, 4), 2, false);
		CsvStringBuffer.append(StringUtil.join(vData, String.valueOf(CsvSeparator)));
		CsvStringBuffer.append("\r\n");
	}

	/**
	 * 積算値データファイルから全データを読み込む
	 * @return true:エラー無し false:エラー有り（読み込めたファイルだけメモリテーブルに格納）
	 */
	private boolean readAccMData() {
		// Stays true only if every listed file opens.
		boolean result = true;
		// データテーブル初期化
		AccMDataTable.clear();
		// ＡＥサブＮＯの積算値データファイル一覧を取得
		Vector vList = FileIndex.getInstance().getFileList(TargetAeSubNo, "AccM30Mi");

		// Files come from FileIndex for TargetAeSubNo under the AccM30Mi kind, and each one is
		// opened as AccM30MiData.
		for (int i = 0; i < vList.size(); i++) {
			FileIndexRecord vRecord = (FileIndexRecord)vList.get(i);
			AccMData vAccMData = new AccM30MiData();
			// A file that fails to open is skipped and marks the result false; the loop keeps
			// reading the rest.
			if (vAccMData.open(InsFileManager, TargetAeSubNo, vRecord.getFileName())) {
				// 有効なデータのみ登録
				String vKey = getAccMDataKey(TargetAeSubNo, vAccMData.getTimeStamp());
				if (isEnabledData(vAccMData)) {
					// Two files with the same timestamp produce the same key, so the later one in
					// the list replaces the earlier.
					AccMDataTable.put(vKey, vAccMData.getRecord(TargetAddress));
					setTerm(vAccMData.getTimeStamp());
				}
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * 積算値データ有効性を判断（全チャンネル無効かそうでないか）
	 * @return true:有効 false:無効
	 */
	private boolean isEnabledData(AccMData data) {
		AccMDataRecord record = data.getRecord(TargetAddress);
		if (record == null) return false;
		// A value of -1 on all four channels counts as no data; any channel with another value
		// keeps the record.
		if (record.getMeterValue(TargetCoreIndex, 1) == -1 && record.getMeterValue(TargetCoreIndex, 2) == -1
				&& record.getMeterValue(TargetCoreIndex, 3) == -1 && record.getMeterValue(TargetCoreIndex, 4) == -1)
			return false;
		return true;
	}

	/**
	 * データ存在期間（＝抽出有効期間）をセットする
	 */
	private void setTerm(Calendar date) {
		// Only a strictly earlier or later timestamp replaces a bound.
		if (FirstDateTime == null || FirstDateTime.after(date))
			FirstDateTime = date;
		if (LastDateTime == null || LastDateTime.before(date))
			LastDateTime = date;
	}

	/**
	 * 積算値データを登録するハッシュテーブルキーを作成する
	 */
	private String getAccMDataKey(int aeSubNo, Calendar date) {
		// The key is the sub number, a dash, then the toDateTimeString24 text; sub number 0 gives
		// "0-" followed by the date-time.
		StringBuffer buffer = new StringBuffer();
		buffer.append(aeSubNo);
		buffer.append("-");
		buffer.append(StringUtil.toDateTimeString24(date));
		return buffer.toString();
	}

	/**
	 * テーブルキーからタイムスタンプを取得する
	 */
	private Calendar getTimeStamp(String key) {
		// Fields are cut at fixed offsets 2–5, 6–7, 8–9, 10–11 and 12–13, which line up only when
		// the sub number before the dash is a single character.
		return ApportionUtil.parseDateTime(
			key.substring(2, 6), key.substring(6, 8), key.substring(8, 10), key.substring(10, 12), key.substring(12, 14));
	}

}
