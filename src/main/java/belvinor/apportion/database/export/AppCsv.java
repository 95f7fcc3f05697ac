/*
 * Builds a CSV report of apportioned electric energy for a 30-minute, daily or monthly period,
 * grouped by energy management block, then by unit, then by timestamp. setParam decodes the
 * requested file name into a term type and a from/to range. preProcess then maps every unit (group
 * 1–4, address 1–50) to its block, loads the matching data files into the nested AppDataTable and
 * sums each block into SummaryTable, setting HasError on the way. The write methods read only
 * those shared tables and fields, so setParam must run before preProcess and preProcess before any
 * writer. A control code of "601" (WITH_MC) switches the titles to energy wording and adds standby
 * columns and standby values.
 */
package belvinor.apportion.database.export;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.FileIndex;
import belvinor.apportion.database.OdVersion;
import belvinor.apportion.database.StringUtil;
import belvinor.apportion.database.data.App30MiData;
import belvinor.apportion.database.data.AppDData;
import belvinor.apportion.database.data.AppData;
import belvinor.apportion.database.data.AppDataRecord;
import belvinor.apportion.database.data.AppMoData;
import belvinor.apportion.database.setting.EneBlockRecord;

// 【App_IC__m/d/m.csv】
public abstract class AppCsv extends AbstractCsv
{
	/**
	 * Index into every two-element text array below: 0 picks the Japanese text, 1 the English one.
	 */
	protected static final int LANG = OdVersion.JAPANESE ? 0 : 1;

	/** 呼び出しコマンド */
	private static final String COMMAND_APP_IC_30MI = "App_IC_30m";
	private static final String COMMAND_APP_IC_D = "App_IC_D";
	private static final String COMMAND_APP_IC_MO = "App_IC_M";

	/** 固定部 */
	private static final String TEXT_HAS_ERROR[] = { "異常データあり", "Error data exist." };
	private static final String TITLE_TERM[] = { "期間：", "Time period:" };
	private static final String TITLE_ENE_BLOCK[] = { "エネルギー管理ブロック", "Energy management block" };
	private static final String TITLE_ADDRESS[] = { "ユニットアドレス", "Unit address" };
	private static final String TITLE_DATE[] = { "日付", "Date" };
	private static final String TITLE_PARAM[] = { "按分パラメータ", "Apportionment parameter" };
	private static final String TITLE_PARAM_OC[] = { "室外機分按分パラメータ", "Apportionment parameter for outdoor units" };
	private static final String TITLE_PARAM_IC[] = { "室内機分按分パラメータ", "Apportionment parameter for indoor units" };
	private static final String TITLE_APP[] = { "按分電力量", "Apportioned electric energy" };
	private static final String TITLE_APP_OC[] = { "室外機分按分電力量", "Outdoor units - Apportioned electric energy" };
	private static final String TITLE_APP_IC[] = { "室内機分按分電力量", "Indoor units - Apportioned electric energy" };
	private static final String TITLE_USED[] = { "使用電力量", "Electric energy consumption" };
	private static final String TITLE_STANDBY[] = { "待機電力量", "Standby electric energy" };
	private static final String TITLE_STATUS[] = { "ステータス", "Status" };
	private static final String TITLE_CORE_INDEX[][] = {
			{ "(料金単価1)", "(料金単価2)", "(料金単価3)", "(料金単価4)", "(料金単価5)" },
			{ "(Unit price 1)", "(Unit price 2)", "(Unit price 3)", "(Unit price 4)", "(Unit price 5)" } };
	private static final String UNIT_YEAR[] = { "[年]", "[Year]" };
	private static final String UNIT_MONTH[] = { "[月]", "[Month]" };
	private static final String UNIT_DAY[] = { "[日]", "[Day]" };
	private static final String UNIT_HOUR[] = { "[時]", "[Hour]" };
	private static final String UNIT_MINUTE[] = { "[分]", "[Minute]" };
	private static final String UNIT_KWH[] = { "[kWh]", "[kWh]" };

	/** 処理パラメータ（タイプ） */
	private static final int TERM_TYPE_30MI = 1;
	private static final int TERM_TYPE_D = 2;
	private static final int TERM_TYPE_MO = 3;

	/**
	 * Evaluated once per instance during field initialisation; true only for control code "601".
	 */
	private final boolean WITH_MC = getCtrlCode().equals("601");

	/** エラー状態 */
	private static final byte STATUS_NORMAL = 0;
	private static final byte STATUS_ERROR = 1;
	private static final byte STATUS_MAINTAINED = 2;
	private static final byte STATUS_CARRYOVER = 3;
	private static final byte STATUS_NOT_SET = -1;

	/**
	 * STATUS_ALL_I and STATUS_ALL_S are index-aligned and are passed together to
	 * ApportionUtil.getString, so the status code at each position pairs with the CSV text at the
	 * same position, e.g. STATUS_CARRYOVER with "-2".
	 */
	private static final int STATUS_ALL_I[] = {
			STATUS_NORMAL, STATUS_ERROR, STATUS_MAINTAINED, STATUS_CARRYOVER,
			STATUS_NOT_SET };
	private static final String STATUS_NORMAL_S = "";
	private static final String STATUS_ERROR_S = "-1";
	private static final String STATUS_MAINTAINED_S = "-3";
	private static final String STATUS_CARRYOVER_S = "-2";
	private static final String STATUS_NOT_SET_S = "";
	private static final String STATUS_ALL_S[] = {
			STATUS_NORMAL_S, STATUS_ERROR_S, STATUS_MAINTAINED_S,
			STATUS_CARRYOVER_S, STATUS_NOT_SET_S };

	/** フレームワークの制御項目（必須） */
	public boolean isUseTemp()
	{
		return true;
	}

	public boolean isAscii()
	{
		return false;
	}

	/** 処理パラメータ */
	private int TargetTermType;
	private Calendar TargetTermFrom;
	private Calendar TargetTermTo;
	/**
	 * Earliest and latest record timestamps actually loaded, kept by setTerm; null until a record
	 * is added.
	 */
	private Calendar FirstDateTime;
	private Calendar LastDateTime;
	/**
	 * Set in initSummaryTable when any loaded slot has STATUS_ERROR; read by writeHeader.
	 */
	private boolean HasError = false;

	/** 按分電力量データ保持用テーブル（サマリデータ） */
	private Hashtable AppDataTable;

	/** 集計用テーブル */
	private Hashtable SummaryTable;

	/** ユニットグループ、ユニットアドレス毎のエネルギー管理ブロックリスト */
	private int UnitEneBlockList[][] = new int[4][50];

	/** エネルギー管理ブロック名のリスト */
	private String EneBlockNameList[] = new String[200];

	/**
	 * Both tables are created once here and filled later by preProcess.
	 */
	protected AppCsv(final XmlDeliverer deliverer)
	{
		super(deliverer);

		/** 按分電力量データ保持用テーブル（サマリデータ） */
		AppDataTable = new Hashtable();

		/** 集計用テーブル */
		SummaryTable = new Hashtable();
	}

	/** コマンドから処理パラメータを取得する */
	protected boolean setParam()
	{
		// FtpCommand is the requested file name; each branch accepts it only on an exact length
		// and prefix match, then cuts the date fields at fixed offsets.
		String cmdParam = FtpCommand;

		// App_IC_30m_yyyy_MM_dd_HH_mm_yyyy_MM_dd_HH_mm.csv is 48 characters: offsets 11–14 hold
		// the start year, 16–17 month, 19–20 day, 22–23 hour, 25–26 minute, and the end fields
		// follow from offset 28.
		if (cmdParam.length() == (COMMAND_APP_IC_30MI + "_yyyy_MM_dd_HH_mm_yyyy_MM_dd_HH_mm.csv").length()
				&& cmdParam.startsWith(COMMAND_APP_IC_30MI))
		{
			TargetTermFrom = ApportionUtil.parseDateTime(
					cmdParam.substring(11, 15),
					cmdParam.substring(16, 18),
					cmdParam.substring(19, 21),
					cmdParam.substring(22, 24),
					cmdParam.substring(25, 27));
			TargetTermTo = ApportionUtil.parseDateTime(
					cmdParam.substring(28, 32),
					cmdParam.substring(33, 35),
					cmdParam.substring(36, 38),
					cmdParam.substring(39, 41),
					cmdParam.substring(42, 44));

			if (TargetTermFrom != null && TargetTermTo != null)
			{
				TargetTermType = TERM_TYPE_30MI;
				return true;
			}
		}
		else if (cmdParam.length() == (COMMAND_APP_IC_D + "_yyyy_MM_dd_yyyy_MM_dd.csv").length()
				&& cmdParam.startsWith(COMMAND_APP_IC_D))
		{
			// App_IC_D_yyyy_MM_dd_yyyy_MM_dd.csv is 34 characters, start year at offsets 9–12 and
			// end year at 20–23.
			TargetTermFrom = ApportionUtil.parseDate(
					cmdParam.substring(9, 13),
					cmdParam.substring(14, 16),
					cmdParam.substring(17, 19));
			TargetTermTo = ApportionUtil.parseDate(
					cmdParam.substring(20, 24),
					cmdParam.substring(25, 27),
					cmdParam.substring(28, 30));

			if (TargetTermFrom != null && TargetTermTo != null)
			{
				TargetTermType = TERM_TYPE_D;
				return true;
			}
		}
		else if (cmdParam.length() == (COMMAND_APP_IC_MO + "_yyyy_MM_yyyy_MM.csv").length()
				&& cmdParam.startsWith(COMMAND_APP_IC_MO))
		{
			// Monthly names carry no day, so both ends are pinned to day 1 of their month.
			TargetTermFrom = ApportionUtil.parseDate(
					cmdParam.substring(9, 13),
					cmdParam.substring(14, 16),
					Integer.toString(1));
			TargetTermTo = ApportionUtil.parseDate(
					cmdParam.substring(17, 21),
					cmdParam.substring(22, 24),
					Integer.toString(1));

			if (TargetTermFrom != null && TargetTermTo != null)
			{
				TargetTermType = TERM_TYPE_MO;
				return true;
			}
		}
		// Reached when no pattern matches or either parsed date came back null; TargetTermType
		// then stays unset.
		return false;
	}

	/** 事前処理を行う */
	protected boolean preProcess()
	{
		// 管理マスタ等の読み込み
		InsControlGroup.refreshGroup();
		// Must precede readAppData, which drops every unit whose UnitEneBlockList entry is still
		// 0.
		initEneBlockList();

		// ステータス集計を実施
		if (!readAppData())
		{
			// Any file that failed to open aborts the export, even though records from the other
			// files are already in AppDataTable.
			return false;
		}
		// Totals are built only once all files have been read.
		initSummaryTable();

		return true;
	}

	/** ヘッダを出力する */
	protected boolean writeHeader(BufferedWriter writer)
			throws IOException
	{
		// Three fields: control code, report title, and the error notice only when HasError is
		// set, otherwise null is passed.
		writer.write(StringUtil.join(new String[] {
				StringUtil.getDoubleQuoted(getCtrlCode()),
				StringUtil.getDoubleQuoted(getCsvTitle()),
				StringUtil.getDoubleQuoted(HasError ? TEXT_HAS_ERROR[LANG] : null) },
				String.valueOf(CsvSeparator)));
		writer.write("\r\n");

		return true;
	}

	/** 検索条件を出力する */
	protected boolean writeCondition(BufferedWriter writer)
			throws IOException
	{
		// Both ends prefer the timestamps actually read and fall back to the requested range when
		// no record was loaded; the 30-minute type uses the ...24 formatters, the other types the
		// plain ones.
		StringBuffer termFrom = new StringBuffer();
		StringBuffer termTo = new StringBuffer();
		if (TargetTermType == TERM_TYPE_30MI)
		{
			Calendar termFromCal = (FirstDateTime != null) ? FirstDateTime : TargetTermFrom;
			termFrom.append(StringUtil.toDateString24(termFromCal, "/"));
			termFrom.append(" ");
			termFrom.append(StringUtil.toTimeString24(termFromCal, ":"));
		}
		else
		{
			Calendar termFromCal = (FirstDateTime != null) ? FirstDateTime : TargetTermFrom;
			termFrom.append(StringUtil.toDateString(termFromCal, "/"));
			termFrom.append(" ");
			termFrom.append(StringUtil.toTimeString(termFromCal, ":"));
		}
		if (TargetTermType == TERM_TYPE_30MI)
		{
			Calendar termToCal = (LastDateTime != null) ? LastDateTime : TargetTermTo;
			termTo.append(StringUtil.toDateString24(termToCal, "/"));
			termTo.append(" ");
			termTo.append(StringUtil.toTimeString24(termToCal, ":"));
		}
		else
		{
			Calendar termToCal = (LastDateTime != null) ? LastDateTime : TargetTermTo;
			termTo.append(StringUtil.toDateString(termToCal, "/"));
			termTo.append(" ");
			termTo.append(StringUtil.toTimeString(termToCal, ":"));
		}

		// Joined with no separator into one quoted cell, label then "from - to".
		writer.write(StringUtil.getDoubleQuoted(StringUtil.join(new String[] {
				TITLE_TERM[LANG],
				termFrom.toString(), " ", "-", " ", termTo.toString() }, null)));
		writer.write("\r\n");

		return true;
	}

	/** サマリデータタイトルを出力する */
	protected boolean writeSummaryTitle(BufferedWriter writer)
			throws IOException
	{
		// Fifteen columns matching writeSummaryRecord: block number, an empty name column, the
		// grand total, then outdoor subtotal plus five price columns, then indoor subtotal plus
		// five price columns.
		String[] title = new String[] {
				StringUtil.getDoubleQuoted(TITLE_ENE_BLOCK[LANG]),
				null,
				StringUtil.getDoubleQuoted((WITH_MC ? TITLE_APP : TITLE_PARAM)[LANG]),
				StringUtil.getDoubleQuoted((WITH_MC ? TITLE_APP_OC : TITLE_PARAM_OC)[LANG]),
				StringUtil.getDoubleQuoted(TITLE_CORE_INDEX[LANG][0]),
				StringUtil.getDoubleQuoted(TITLE_CORE_INDEX[LANG][1]),
				StringUtil.getDoubleQuoted(TITLE_CORE_INDEX[LANG][2]),
				StringUtil.getDoubleQuoted(TITLE_CORE_INDEX[LANG][3]),
				StringUtil.getDoubleQuoted(TITLE_CORE_INDEX[LANG][4]),
				StringUtil.getDoubleQuoted((WITH_MC ? TITLE_APP_IC : TITLE_PARAM_IC)[LANG]),
				StringUtil.getDoubleQuoted(TITLE_CORE_INDEX[LANG][0]),
				StringUtil.getDoubleQuoted(TITLE_CORE_INDEX[LANG][1]),
				StringUtil.getDoubleQuoted(TITLE_CORE_INDEX[LANG][2]),
				StringUtil.getDoubleQuoted(TITLE_CORE_INDEX[LANG][3]),
				StringUtil.getDoubleQuoted(TITLE_CORE_INDEX[LANG][4])
		};
		writer.write(StringUtil.join(title, String.valueOf(CsvSeparator)));
		writer.write("\r\n");

		// The unit row is filled only with standby data; otherwise the line break below leaves a
		// blank row.
		if (WITH_MC)
		{
			title = new String[15];
			for (int i = 2; i < 15; i++)
			{
				title[i] = StringUtil.getDoubleQuoted(UNIT_KWH[LANG]);
			}
			writer.write(StringUtil.join(title, String.valueOf(CsvSeparator)));
		}
		writer.write("\r\n");
		return true;
	}

	/** サマリデータ出力 */
	protected boolean writeSummaryRecord(BufferedWriter writer)
			throws IOException
	{
		// 集計用テーブルの各キーを配列に格納
		Vector keyHolder1 = new Vector();
		// Hashtable enumeration order is unspecified, so the keys are copied out and sorted as
		// strings.
		for (final Enumeration enum1 = SummaryTable.keys(); enum1.hasMoreElements();)
		{
			keyHolder1.addElement(enum1.nextElement());
		}
		Collections.sort(keyHolder1);

		// エネルギー管理ブロック毎にデータ出力
		for (final Enumeration enum1 = keyHolder1.elements(); enum1.hasMoreElements();)
		{
			// エネルギー管理ブロック
			String eneBlockKey = (String) enum1.nextElement();
			// Indexed [side][kind][slot]: side 0 outdoor and 1 indoor, kind 0 used energy and 1
			// standby, slot price 1–5, already rounded by initSummaryTable.
			long sum[][][] = (long[][][]) SummaryTable.get(eneBlockKey);

			// 各エネルギー管理ブロックのデータを集計
			long total[][] = { { 0, 0 }, { 0, 0 } };
			for (int col2 = 1; col2 <= 5; col2++)
			{
				total[0][0] += sum[0][0][col2 - 1];
				total[0][1] += sum[0][1][col2 - 1];
				total[1][0] += sum[1][0][col2 - 1];
				total[1][1] += sum[1][1][col2 - 1];
			}

			int col1 = Integer.parseInt(eneBlockKey);

			// CSVデータ出力

			String[] record = new String[15];
			record[0] = Integer.toString(col1);
			// Names are stored at block number minus one, as filled by initEneBlockList.
			record[1] = StringUtil.getDoubleQuoted(EneBlockNameList[col1 - 1]);

			record[2] = super.getNanoString(total[0][0] + total[0][1] + total[1][0] + total[1][1], 1, false);

			// Columns 3 and 9 get the outdoor and indoor subtotals, columns 4–8 and 10–14 the used
			// plus standby sum of each price slot.
			int i = 3;
			for (int col0 = 0; col0 < 2; col0++)
			{
				record[i++] = super.getNanoString(total[col0][0] + total[col0][1], 1, false);

				// コア用設定
				for (int col2 = 1; col2 <= 5; col2++)
				{
					record[i++] = super.getNanoString(sum[col0][0][col2 - 1] + sum[col0][1][col2 - 1], 1, false);
				}
			}

			writer.write(StringUtil.join(record, String.valueOf(CsvSeparator)));
			writer.write("\r\n");
		}
		// A blank line separates the summary from the body section.
		writer.write("\r\n");

		return true;
	}

	/** ボディタイトルを作成する */
	protected boolean writeBodyTitle(BufferedWriter writer)
			throws IOException
	{
		// Forty columns: 0 block, 1 name, 2 address, 3–7 date parts, then per side one subtotal
		// column and five triples of used, standby and status (8 + 2 × 16 = 40).
		String buffer[] = new String[40];
		buffer[0] = StringUtil.getDoubleQuoted(TITLE_ENE_BLOCK[LANG]);
		buffer[2] = StringUtil.getDoubleQuoted(TITLE_ADDRESS[LANG]);
		buffer[3] = StringUtil.getDoubleQuoted(TITLE_DATE[LANG]);

		// The extra i += 2 skips the standby and status columns, so outdoor price labels land on
		// 9, 12, 15, 18 and 21, the indoor title on 24 and its labels on 25 to 37.
		for (int col0 = 0, i = 8; col0 < 2; col0++)
		{
			buffer[i++] = (col0 == 1) ? StringUtil.getDoubleQuoted((WITH_MC ? TITLE_APP_IC : TITLE_PARAM_IC)[LANG])
					: StringUtil.getDoubleQuoted((WITH_MC ? TITLE_APP_OC : TITLE_PARAM_OC)[LANG]);

			for (int col2 = 1; col2 <= 5; col2++)
			{
				buffer[i++] = StringUtil.getDoubleQuoted(TITLE_CORE_INDEX[LANG][col2 - 1]);
				i += 2;
			}
		}

		writer.write(StringUtil.join(buffer, String.valueOf(CsvSeparator)));
		writer.write("\r\n");

		// 使用電力量・待機電力量の見出し行
		if (WITH_MC)
		{
			buffer = new String[40];

			// Skips each side's subtotal column, then labels used and standby and skips the status
			// column of every triple.
			for (int col0 = 0, i = 8; col0 < 2; col0++)
			{
				i++;
				for (int col2 = 1; col2 <= 5; col2++)
				{
					buffer[i++] = StringUtil.getDoubleQuoted(TITLE_USED[LANG]);
					buffer[i++] = StringUtil.getDoubleQuoted(TITLE_STANDBY[LANG]);
					i++;
				}
			}

			writer.write(StringUtil.join(buffer, String.valueOf(CsvSeparator)));
		}
		// Without standby data this line break gives an empty second title row.
		writer.write("\r\n");

		// Without standby data the energy unit cells are left empty while the status labels are
		// still written.
		String unitText = StringUtil.getDoubleQuoted(WITH_MC ? UNIT_KWH[LANG] : null);
		buffer = new String[40];
		buffer[3] = StringUtil.getDoubleQuoted(UNIT_YEAR[LANG]);
		buffer[4] = StringUtil.getDoubleQuoted(UNIT_MONTH[LANG]);
		buffer[5] = StringUtil.getDoubleQuoted(UNIT_DAY[LANG]);
		buffer[6] = StringUtil.getDoubleQuoted(UNIT_HOUR[LANG]);
		buffer[7] = StringUtil.getDoubleQuoted(UNIT_MINUTE[LANG]);

		for (int col0 = 0, i = 8; col0 < 2; col0++)
		{
			buffer[i++] = unitText;

			for (int col2 = 1; col2 <= 5; col2++)
			{
				buffer[i++] = unitText;
				buffer[i++] = unitText;
				buffer[i++] = StringUtil.getDoubleQuoted(TITLE_STATUS[LANG]);
			}
		}

		writer.write(StringUtil.join(buffer, String.valueOf(CsvSeparator)));
		writer.write("\r\n");

		return true;
	}

	/** ボディデータを出力する */
	protected boolean writeBodyRecord(BufferedWriter writer)
			throws IOException
	{
		// 按分電力量データ保持用テーブル（サマリデータ）の各キーを配列に格納
		Vector keyHolder1 = new Vector();
		// Three nested levels are walked: block keys and unit keys are sorted as strings, dates
		// come from TreeMap order.
		for (final Enumeration enum1 = AppDataTable.keys(); enum1.hasMoreElements();)
		{
			keyHolder1.addElement(enum1.nextElement());
		}
		Collections.sort(keyHolder1);

		// エネルギー管理ブロック毎にデータ出力
		for (final Enumeration enum1 = keyHolder1.elements(); enum1.hasMoreElements();)
		{
			// エネルギー管理ブロック
			String eneBlockKey = (String) enum1.nextElement();
			Hashtable appDataTable2 = (Hashtable) AppDataTable.get(eneBlockKey);
			// The block key is parsed back to its number for the first column and the name lookup.
			int col1 = Integer.parseInt(eneBlockKey);

			// 按分電力量データ保持用テーブル（個別データ）の各キーを配列に格納
			Vector keyHolder2 = new Vector();
			for (Enumeration enum2 = appDataTable2.keys(); enum2.hasMoreElements();)
			{
				keyHolder2.addElement(enum2.nextElement());
			}
			Collections.sort(keyHolder2);

			// ユニットのグループ、アドレス毎にデータ出力
			for (Enumeration enum2 = keyHolder2.elements(); enum2.hasMoreElements();)
			{
				// ユニットのグループ、アドレス
				String unitKey = (String) enum2.nextElement();
				TreeMap appDataTable3 = (TreeMap) appDataTable2.get(unitKey);

				// 日付毎にデータ出力（TreeMapのキー順）
				for (String dateKey : (Set<String>) appDataTable3.keySet())
				{
					writeBodyRecord(writer, col1, unitKey, dateKey,
							(AppDataRecord) appDataTable3.get(dateKey));
				}
			}
		}

		return true;
	}

	/** ボディレコードを出力する */
	private void writeBodyRecord(BufferedWriter writer, int eneBlockKey, String unitKey, String dateKey, AppDataRecord record)
			throws IOException
	{
		// 集計
		long total[] = { 0, 0 };
		// Per-side totals treat -1 as no value and count it as zero; standby is added only with
		// standby data, e.g. outdoor values 10, -1, 20, 0, 0 without it give total[0] = 30.
		for (int col2 = 1; col2 <= 5; col2++)
		{
			long tmp = record.getIc(col2);
			total[1] += tmp != -1L ? tmp : 0;
			if (WITH_MC)
			{
				tmp = record.getIcStandby(col2);
				total[1] += tmp != -1L ? tmp : 0;
			}
			tmp = record.getOc(col2);
			total[0] += tmp != -1L ? tmp : 0;
			if (WITH_MC)
			{
				tmp = record.getOcStandby(col2);
				total[0] += tmp != -1L ? tmp : 0;
			}
		}

		// CSVデータ出力
		String buffer[] = new String[40];
		buffer[0] = Integer.toString(eneBlockKey);
		buffer[1] = StringUtil.getDoubleQuoted(EneBlockNameList[eneBlockKey - 1]);
		buffer[2] = StringUtil.getDoubleQuoted(unitKey);
		// The date key is split at fixed positions: year 0–3, month 4–5, day 6–7, hour 8–9, minute
		// 10–11, so it must be at least 12 characters long.
		buffer[3] = StringUtil.getDoubleQuoted(dateKey.substring(0, 4));
		buffer[4] = StringUtil.getDoubleQuoted(dateKey.substring(4, 6));
		buffer[5] = StringUtil.getDoubleQuoted(dateKey.substring(6, 8));
		buffer[6] = StringUtil.getDoubleQuoted(dateKey.substring(8, 10));
		buffer[7] = StringUtil.getDoubleQuoted(dateKey.substring(10, 12));

		// Same layout as writeBodyTitle: subtotal, then used, standby and status for each of the
		// five price slots, outdoor first.
		for (int col0 = 0, i = 8; col0 < 2; col0++)
		{
			buffer[i++] = super.getNanoString(total[col0], 9, true);
			for (int col2 = 1; col2 <= 5; col2++)
			{
				if (col0 == 1)
				{
					buffer[i++] = super.getNanoString(record.getIc(col2), 9, true);
					// Without standby data the standby cell is null, which keeps the column
					// positions aligned with the title rows.
					buffer[i++] = WITH_MC ? super.getNanoString(record.getIcStandby(col2), 9, true) : null;
					buffer[i++] = ApportionUtil.getString(STATUS_ALL_I, STATUS_ALL_S, record.getIcStatus(col2));
				}
				else
				{
					buffer[i++] = super.getNanoString(record.getOc(col2), 9, true);
					buffer[i++] = WITH_MC ? super.getNanoString(record.getOcStandby(col2), 9, true) : null;
					buffer[i++] = ApportionUtil.getString(STATUS_ALL_I, STATUS_ALL_S, record.getOcStatus(col2));
				}
			}
		}

		writer.write(StringUtil.join(buffer, String.valueOf(CsvSeparator)));
		writer.write("\r\n");
	}

	private boolean readAppData()
	{
		// Walks unit groups 1–4 and every file FileIndex lists for the term, opening each with a
		// fresh reader; a failed open marks the result false but the loop goes on.
		boolean result = true;

		AppDataTable.clear();

		for (int unitGroup = 1; unitGroup <= 4; unitGroup++)
		{
			// ファイル名一覧を取得
			String fileList[] = getFileNames(unitGroup);

			// ファイルループ
			for (int fileNo = 0; fileNo < fileList.length; fileNo++)
			{
				// ファイルからレコードを取得
				AppData appData = getAppData();

				if (appData.open(InsFileManager, unitGroup, fileList[fileNo]))
				{
					Calendar timeStamp = appData.getTimeStamp();
					int address[] = appData.getAddress();

					// レコードループ
					for (int j = 0; j < appData.getAddress().length; j++)
					{
						// Addresses index a 50-entry row, so they must be 1–50; 0 means the unit
						// has no block and its record is skipped.
						int eneBlockNo = UnitEneBlockList[unitGroup - 1][address[j] - 1];
						if (eneBlockNo > 0)
						{
							// データ保持用テーブルにレコード追加
							addAppDataRecord(eneBlockNo, unitGroup, address[j], timeStamp, appData.getRecord(address[j]));
						}
					}
				}
				else
				{
					result = false;
				}
			}
		}

		return result;
	}

	private void addAppDataRecord(int eneBlockNo, int unitGroup, int unitAddress, Calendar timeStamp, AppDataRecord record)
	{
		// 按分電力量データ保持用テーブル（個別データ）を取得
		Hashtable appDataTable2;
		// The block-level and unit-level tables are created on first use.
		String eneBlockKey = getEneBlockKey(eneBlockNo);
		if (AppDataTable.containsKey(eneBlockKey))
		{
			appDataTable2 = (Hashtable) AppDataTable.get(eneBlockKey);
		}
		else
		{
			appDataTable2 = new Hashtable();
			AppDataTable.put(eneBlockKey, appDataTable2);
		}

		// 按分電力量データ保持用テーブル（サマリデータ）を取得
		TreeMap appDataTable3;
		String unitKey = getUnitKey(unitGroup, unitAddress);
		if (appDataTable2.containsKey(unitKey))
		{
			appDataTable3 = (TreeMap) appDataTable2.get(unitKey);
		}
		else
		{
			appDataTable3 = new TreeMap();
			appDataTable2.put(unitKey, appDataTable3);
		}

		// データ保持テーブルにレコードを追加

		if (TargetTermType == TERM_TYPE_30MI)
		{
			// One entry per timestamp key, so a second record for the same unit and key replaces
			// the first.
			appDataTable3.put(StringUtil.toDateTimeString24(timeStamp), record);
		}
		else
		{
			appDataTable3.put(StringUtil.toDateTimeString(timeStamp), record);
		}

		// 対象期間を更新
		setTerm(timeStamp);
	}

	/**
	 * Fills the unit-to-block lookup and the block names; units without a block record keep 0.
	 */
	private void initEneBlockList()
	{
		for (int unitGroup = 1; unitGroup <= 4; unitGroup++)
		{
			for (int unitAddress = 1; unitAddress <= 50; unitAddress++)
			{
				EneBlockRecord eneBlockRecord = getEneBlockRecord(unitGroup, unitAddress);
				if (eneBlockRecord != null)
				{
					UnitEneBlockList[unitGroup - 1][unitAddress - 1] = eneBlockRecord.getEneBlock();
					// Block numbers index a 200-entry array, so they must be 1–200.
					EneBlockNameList[eneBlockRecord.getEneBlock() - 1] = eneBlockRecord.getEneBlockName();
				}
			}
		}
	}

	/**
	 * Sums every record of a block into its [side][kind][slot] array and sets HasError when any
	 * slot status is STATUS_ERROR.
	 */
	private void initSummaryTable()
	{
		HasError = false;
		for (final Enumeration enum1 = AppDataTable.keys(); enum1.hasMoreElements();)
		{
			// エネルギー管理ブロックのテーブルを取得
			String eneBlockKey = (String) enum1.nextElement();
			Hashtable appDataTable2 = (Hashtable) AppDataTable.get(eneBlockKey);
			long sum[][][] = null;
			// An array already in SummaryTable for this key is reused and added to.
			if (SummaryTable.containsKey(eneBlockKey))
			{
				sum = (long[][][]) SummaryTable.get(eneBlockKey);
			}
			else
			{
				sum = new long[2][2][5];
				SummaryTable.put(eneBlockKey, sum);
			}

			// 各エネルギー管理ブロックのデータを集計
			// （各エネルギー管理ブロック毎にtotalを持つ）
			for (final Enumeration enum2 = appDataTable2.keys(); enum2.hasMoreElements();)
			{
				// 個別データテーブルを取得
				String unitKey = (String) enum2.nextElement();
				TreeMap appDataTable3 = (TreeMap) appDataTable2.get(unitKey);

				// 個別データを走査
				for (Object dateKey : appDataTable3.keySet())
				{
					AppDataRecord record = (AppDataRecord) appDataTable3.get(dateKey);
					for (int col2 = 1; col2 <= 5; col2++)
					{
						byte statusIc = record.getIcStatus(col2);
						byte statusOc = record.getOcStatus(col2);

						if (!HasError && (statusIc == STATUS_ERROR || statusOc == STATUS_ERROR))
						{
							HasError = true;
						}

						{
							long tmp = record.getIc(col2);
							// -1 marks a missing value and adds nothing.
							sum[1][0][col2 - 1] += tmp != -1L ? tmp : 0;
						}
						if (WITH_MC)
						{
							long tmp = record.getIcStandby(col2);
							sum[1][1][col2 - 1] += tmp != -1L ? tmp : 0;
						}
						{
							long tmp = record.getOc(col2);
							sum[0][0][col2 - 1] += tmp != -1L ? tmp : 0;
						}
						if (WITH_MC)
						{
							long tmp = record.getOcStandby(col2);
							sum[0][1][col2 - 1] += tmp != -1L ? tmp : 0;
						}
					}

				}
			}

			// 各エネルギー管理ブロックの集計後に四捨五入
			for (int i = 0; i < 5; i++)
			{
				for (int j = 0; j < 2; j++)
				{
					for (int k = 0; k < 2; k++)
					{
						// 四捨五入
						long d = sum[j][k][i];
						// Rounds half up to a multiple of 100,000,000: 149,999,999 becomes
						// 199,999,999 minus a remainder of 99,999,999, giving 100,000,000, while
						// 150,000,000 gives 200,000,000; only these summary sums are rounded, body
						// rows are not.
						d += 50000000L;
						d -= d % 100000000L;
						sum[j][k][i] = d;
					}
				}
			}
		}
	}

	/**
	 * Picks the file id for the term type; FileIndex then lists that group's files within the
	 * from/to range.
	 */
	private String[] getFileNames(int unitGroup)
	{
		String fileId = null;
		switch (TargetTermType)
		{
		case TERM_TYPE_30MI:
			fileId = "App30Mi";
			break;
		case TERM_TYPE_D:
			fileId = "AppD";
			break;
		case TERM_TYPE_MO:
			fileId = "AppMo";
			break;
		}
		return FileIndex.getInstance().getFileNames(unitGroup, fileId, TargetTermFrom, TargetTermTo);
	}

	/**
	 * A new reader for each file, matching the term type; null if the type is none of the three.
	 */
	private AppData getAppData()
	{
		switch (TargetTermType)
		{
		case TERM_TYPE_30MI:
			return new App30MiData();
		case TERM_TYPE_D:
			return new AppDData();
		case TERM_TYPE_MO:
			return new AppMoData();
		}
		return null;
	}

	/**
	 * Tries a direct unit lookup (last argument 2) first; failing that it goes unit to group to
	 * area and looks up the area's block (last argument 1), returning null when any step finds
	 * nothing.
	 */
	private EneBlockRecord getEneBlockRecord(int unitGroup, int unitAddress)
	{
		Integer eneBlockNo = InsEneBlockAreaList.getEneBlock(unitGroup, unitAddress, 2);
		if (eneBlockNo == null)
		{
			Integer mnetNo = InsMnetGroupList.getGroup(unitGroup, unitAddress);
			if (mnetNo == null)
			{
				return null;
			}
			Integer areaNo = InsAreaGroupList.getArea(unitGroup, mnetNo);
			if (areaNo == null)
			{
				return null;
			}
			eneBlockNo = InsEneBlockAreaList.getEneBlock(unitGroup, areaNo, 1);
			if (eneBlockNo == null)
			{
				return null;
			}
		}
		EneBlockRecord eneBlockList[] = InsEneBlockList.getEneBlockList();
		// Linear scan for the record whose block number matches; null if none does.
		for (int i = 0; i < eneBlockList.length; i++)
		{
			if (eneBlockList[i].getEneBlock() == eneBlockNo.intValue())
			{
				return eneBlockList[i];
			}
		}
		return null;
	}

	/**
	 * Keeps the earliest and latest timestamps seen, storing the Calendar references passed in.
	 */
	private void setTerm(Calendar timeStamp)
	{
		if (FirstDateTime == null || FirstDateTime.after(timeStamp))
		{
			FirstDateTime = timeStamp;
		}
		if (LastDateTime == null || LastDateTime.before(timeStamp))
		{
			LastDateTime = timeStamp;
		}
	}

	/**
	 * Key of the form group, "-", then the address padded by padLeft to width 3.
	 */
	private String getUnitKey(int unitGroup, int unitAddress)
	{
		return new StringBuffer().append(unitGroup).append("-").append(StringUtil.padLeft(unitAddress, 3)).toString();
	}

	private String getEneBlockKey(int eneBlockNo)
	{
		return StringUtil.padLeft(eneBlockNo, 3);
	}
}
