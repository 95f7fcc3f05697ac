/*
 * Holds the date format, decimal point and CSV separator. Defaults come from the OdVersion region
 * flags, then the Sys_SET attribute file overrides them. For each key only the listed string
 * values are accepted; unknown keys or values leave the current setting. The char getters map the
 * stored strings to characters.
 */
package belvinor.apportion.database.data;

import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.OdVersion;
import belvinor.apportion.system.FileManager;
import belvinor.apportion.system.FileReadAccess;
import belvinor.apportion.system.FileUtil;

public class SystemData {
	private static final String SFN_KEY = "Sys_SET";

	private static final String DATE_FORMAT = "DateFormat";
	private static final String DECIMAL_POINT = "DecimalPoint";
	private static final String CSV_SEPARATOR = "CSVSeparator";

	public static final String DATE_FORMAT_DDMMYYYY = "DDMMYYYY";
	public static final String DATE_FORMAT_MMDDYYYY = "MMDDYYYY";
	public static final String DATE_FORMAT_YYYYMMDD = "YYYYMMDD";

	public static final String DECIMAL_POINT_DOT = "DOT";
	public static final String DECIMAL_POINT_COMMA = "COMMA";

	public static final String CSV_SEPARATOR_COMMA = "COMMA";
	public static final String CSV_SEPARATOR_SEMICOLON = "SEMICOLON";

	public static final char CHAR_DOT = '.';
	public static final char CHAR_COMMA = ',';
	public static final char CHAR_SEMICOLON = ';';

	private String DateFormat;

	private String DecimalPoint;

	private String CsvSeparator;

	/**
	 * コンストラクタ
	 */
	private SystemData() {
		if (OdVersion.JAPANESE) {
			this.DateFormat = DATE_FORMAT_YYYYMMDD;
		} else if (OdVersion.NorthAmerica) {
			this.DateFormat = DATE_FORMAT_MMDDYYYY;
		} else {
			this.DateFormat = DATE_FORMAT_DDMMYYYY;
		}
		this.DecimalPoint = DECIMAL_POINT_DOT;
		this.CsvSeparator = CSV_SEPARATOR_COMMA;
	}

	/**
	 * コンストラクタ
	 */
	public SystemData(FileManager fm) {
		this();
		// resumeSystemData's result is discarded, so a failed load leaves the defaults, or any
		// values applied before the failure, in place.
		resumeSystemData(fm);
	}

	/**
	 * DateFormat プロパティを返す。
	 * @return String プロパティ DateFormat。
	 */
	public String getDateFormat() {
		return this.DateFormat;
	}

	/**
	 * DecimalPoint プロパティを返す。
	 * @return char プロパティ DecimalPoint。
	 */
	public char getDecimalPoint() {
		// Any stored value other than COMMA yields a dot.
		char result = CHAR_DOT;

		if (DECIMAL_POINT_COMMA.equals(this.DecimalPoint)) {
			result = CHAR_COMMA;
		}

		return result;
	}

	/**
	 * CsvSeparator プロパティを返す。
	 * @return char プロパティ CsvSeparator。
	 */
	public char getCsvSeparator() {
		char result = CHAR_COMMA;

		if (CSV_SEPARATOR_SEMICOLON.equals(this.CsvSeparator)) {
			result = CHAR_SEMICOLON;
		}

		return result;
	}

	/**
	 * SystemData レコードを配置する。
	 */
	private boolean resumeSystemData(FileManager file) {

		boolean result = true;

		try {
			String sysfn = SFN_KEY;
			FileReadAccess sysrr = new FileReadAccess(sysfn);
			file.getRequest(sysrr);
			byte[] sysBuff = sysrr.getData();
			if (sysBuff == null) {
				// ファイルが生成されていない場合は何もしない。
				return result;
			}

			// A null conversion result marks the load as failed but keeps the defaults.
			AttrRecord atrArray = FileUtil.changeAttrRecord(sysBuff);
			if (atrArray == null) {
				result = false;
			} else {
				for (int i = 0; i < atrArray.size(); ++i) {
					String key = atrArray.getAttrName(i);
					String value = atrArray.getAttrValue(i);

					// Entries are applied in order, so the last valid value for a key wins. A null
					// name or value throws here; the catch below absorbs it, keeping settings
					// already applied.
					if (key.equals(DATE_FORMAT)) {
						if (value.equals(DATE_FORMAT_DDMMYYYY) || 
								value.equals(DATE_FORMAT_MMDDYYYY) || 
								value.equals(DATE_FORMAT_YYYYMMDD)) {
							this.DateFormat = value;
						}
					} else if (key.equals(DECIMAL_POINT)) {
						if (value.equals(DECIMAL_POINT_DOT) ||
								value.equals(DECIMAL_POINT_COMMA)) {
							this.DecimalPoint = value;
						}
					} else if (key.equals(CSV_SEPARATOR)) {
						if (value.equals(CSV_SEPARATOR_COMMA) || 
								value.equals(CSV_SEPARATOR_SEMICOLON)) {
							this.CsvSeparator = value;
						}
					}
				}
			}
		} catch (Exception e) {
			// 何もしない。
		}

		return result;
	}
}
