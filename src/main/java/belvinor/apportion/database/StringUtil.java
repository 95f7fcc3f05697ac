package belvinor.apportion.database;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Vector;

/** 文字列の編集処理クラス */
public class StringUtil {
//	定数定義
	/** 区切り文字(カンマ) */
	public static final String COMMA = ",";
	/** 区切り文字(スペース) */
	public static final String SPACE = " ";
	/** 区切り文字(ハイフン) */
	public static final String HYPHEN = "-";
	/** 区切り文字(アンダースコア) */
	public static final String UNDERSCORE = "_";
	/** 区切り文字(スラッシュ) */
	public static final String SLASH = "/";
	/** 区切り文字(コロン) */
	public static final String COLON = ":";
	/** 区切り文字(タブ) */
	public static final String TAB = "\t";
	/** 改行コード(\r\n) */
	public static final String CRLF = "\r\n";
	/** Unicode BOM文字 */
	public static final String BOM = "\uFEFF";
	/** ダブルクォート */
	public static final String DOUBLE_QUOTE = "\"";

	/**
	 * 文字列配列を指定した区切り文字で結合した文字列を返す
	 * 
	 * @param values
	 *            　文字列配列
	 * @param separator
	 *            　区切り文字
	 * @return　結合済の文字列
	 */
	public static String join(String[] values, String separator) {
		StringBuffer tmp = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			// A null separator joins with nothing. A null element adds nothing but keeps its
			// separators, so {"a", null, "b"} with "," gives "a,,b". An empty array gives "".
			if ((i > 0) && (separator != null)) {
				tmp.append(separator);
			}
			if (values[i] != null) {
				tmp.append(values[i]);
			}
		}
		return tmp.toString();
	}

	/**
	 * 数値配列を指定した区切り文字で結合した文字列を返す
	 * 
	 * @param values
	 *            　数値配列
	 * @param separator
	 *            　区切り文字
	 * @return　結合済の文字列
	 */
	public static String join(int[] values, String separator) {
		String[] tmp = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			tmp[i] = Integer.toString(values[i]);
		}
		return join(tmp, separator);
	}

	/**
	 * 実数配列を指定した区切り文字で結合した文字列を返す
	 * 
	 * @param values
	 *            　実数配列
	 * @param separator
	 *            　区切り文字
	 * @param scale
	 *            　小数点以下の桁数
	 * @param ignoreZero
	 *            　0以下の桁を省略する場合はtrue
	 * @return　結合済の文字列
	 */
	public static String join(
		Double[] values,
		String separator,
		int scale,
		boolean ignoreZero) {

		// The fraction digit limits set below override the single "#" in the pattern. For example,
		// 2.5 with scale 2 prints "2.5" with ignoreZero and "2.50" without.
		DecimalFormat format = new DecimalFormat("#0.#");
		format.setMinimumIntegerDigits(1); // 整数部最小桁
		format.setMaximumFractionDigits(scale); // 小数部最大桁
		// 0以下の桁を省略するかどうかを判定
		if (ignoreZero) {
			format.setMinimumFractionDigits(0);
		} else {
			format.setMinimumFractionDigits(scale);
		}
		// 配列作成
		String[] tmp = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			if( values[i] != null ){
				// Each value is rounded half up at scale before formatting. new BigDecimal(double)
				// takes the exact binary value, so 1.005 with scale 2 becomes 1.00, printed as "1"
				// with ignoreZero and "1.00" without. NaN or infinity throws
				// NumberFormatException. A null element leaves an empty field.
				tmp[i] = format.format(
					new BigDecimal(values[i].doubleValue())
						.setScale(scale, BigDecimal.ROUND_HALF_UP)
						.doubleValue());	
			}
		}
		return join(tmp, separator);
	}

	/**
	 * 指定した文字列の右端から指定した文字を除いた文字列を返す
	 * 
	 * @param value
	 *            　対象となる文字列
	 * @param target
	 *            　右端からから削除する文字
	 * @return　処理済の文字列
	 */
	public static String trimRight(String value, char target) {
		// Null and empty strings are returned as they are.
		if ((value == null) || (value.length() == 0)) {
			return value;
		}
		// index counts down past trailing target chars. trimRight("1.200", '0') gives "1.2", and a
		// string made only of target gives "".
		int index = value.length();
		for ( ; ; ) {
			if (index == 0) {
				break;
			} else if (value.charAt(index - 1) != target) {
				break;
			}
			index--;
		}
		return value.substring(0, index);
	}

	/**
	 * 指定した桁数になるまで左ゼロ詰めをした文字列を返す
	 * 
	 * @param value
	 *            　対象となる数値
	 * @param len
	 *            　桁数
	 * @return　処理済の文字列
	 */
	public static String padLeft(int value, int len) {
		return StringUtil.padLeft(Integer.toString(value), len, '0');
	}

	/**
	 * 指定した桁数になるまで左文字指定文字列詰めをした文字列を返す
	 * 
	 * @param value
	 *            　対象となる数値
	 * @param len
	 *            　桁数
	 * @param padChar
	 *            　補完文字
	 * @return　処理済の文字列
	 */
	public static String padLeft(int value, int len, char padChar) {
		return StringUtil.padLeft(Integer.toString(value), len, padChar);
	}

	/**
	 * 指定した桁数になるまで左文字指定文字列詰めをした文字列を返す
	 * 
	 * @param value
	 *            　対象となる文字列
	 * @param len
	 *            　桁数
	 * @param padChar
	 *            　補完文字
	 * @return　処理済の文字列
	 */
	public static String padLeft(String value, int len, char padChar) {
		// A null value throws NullPointerException.
		int curLen = value.length();
		StringBuffer tmp = new StringBuffer();
		// Nothing is truncated, so a value already len or longer comes back unchanged. A minus
		// sign counts as a character, so padLeft(-5, 3) gives "0-5".
		for (; curLen < len; curLen++) {
			tmp.append(padChar);
		}
		tmp.append(value);
		return tmp.toString();
	}

	/**
	 * 指定した桁数になるまで右ゼロ詰めをした文字列を返す
	 * 
	 * @param value
	 *            　対象となる数値
	 * @param len
	 *            　桁数
	 * @return　処理済の文字列
	 */
	public static String padRight(int value, int len) {
		return StringUtil.padRight(Integer.toString(value), len, '0');
	}

	/**
	 * 指定した桁数になるまで右文字指定文字列詰めをした文字列を返す
	 * 
	 * @param value
	 *            　対象となる数値
	 * @param len
	 *            　桁数
	 * @param padChar
	 *            　補完文字
	 * @return　処理済の文字列
	 */
	public static String padRight(int value, int len, char padChar) {
		return StringUtil.padRight(Integer.toString(value), len, padChar);
	}

	/**
	 * 指定した桁数になるまで右文字指定文字列詰めをした文字列を返す
	 * 
	 * @param value
	 *            　対象となる文字列
	 * @param len
	 *            　桁数
	 * @param padChar
	 *            　補完文字
	 * @return　処理済の文字列
	 */
	public static String padRight(String value, int len, char padChar) {
		int curLen = value.length();
		StringBuffer tmp = new StringBuffer();
		tmp.append(value);
		// padRight(7, 3) gives "700", and longer values are not cut.
		for (; curLen < len; curLen++) {
			tmp.append(padChar);
		}
		return tmp.toString();
	}

	/**
	 * 文字列を指定した区切り文字で文字列配列に分割して返す
	 * 
	 * @param value
	 *            　対象となる文字列
	 * @param separator
	 *            　区切り文字
	 * @return　処理済の文字列
	 */
	public static String[] split(String value, String separator) {
		if ((value == null) || (separator == null)) {
			return null;
		}
		Vector list = new Vector();
		int index0 = 0;
		int index1 = 0;
		// The separator is matched as plain text, not as a pattern. Empty fields are kept: "a,,b"
		// gives {"a", "", "b"}, "a," gives {"a", ""}, and "" gives {""}.
		while (index1 >= 0) {
			index1 = value.indexOf(separator, index0);
			list.addElement(
				value.substring(
					index0,
					(index1 < 0) ? value.length() : index1));
			// After the last match index1 is -1, and index0 is never used again because the loop
			// ends.
			index0 = index1 + separator.length();
		}
		String[] tmp = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			tmp[i] = (String)list.get(i);
		}
		return tmp;
	}

	/**
	 * CalendarをYYYYMMDD形式の日付文字列で返す(区切り文字なし)
	 * 
	 * @param calendar
	 *            　Calendar
	 * @return 　日付文字列(nullの場合はnull)
	 */
	public static String toDateString(Calendar calendar) {
		return StringUtil.toDateString(calendar, "YYYYMMDD", null);
	}

	/**
	 * CalendarをYYYYMMDD形式の日付文字列で返す(区切り文字指定)
	 * 
	 * @param calendar
	 *            　Calendar
	 * @param separator
	 *            　区切り文字
	 * @return 　日付文字列（パラメータnullの場合はnull）
	 */
	public static String toDateString(Calendar calendar, String separator) {
		return StringUtil.toDateString(calendar, "YYYYMMDD", separator);
	}

	/**
	 * CalendarをYYYYMMDD形式の日付文字列で返す(区切り文字指定有り・区切り文字AE50用で使用する)
	 * 
	 * @param calendar
	 *            　Calendar
	 * @param dateFormat
	 *            　日付フォーマット(YYYYMMDD/MMDDYYYY以外はDDMMYYYY形式)
	 * @param separator
	 *            　区切り文字
	 * @return 　日付文字列（パラメータnullの場合はnull）
	 * @see "日時形式(YYYYMMDD/MMDDYYYY/DDMMYYYY))"
	 */
	public static String toDateString( //
		Calendar calendar,
		String dateFormat,
		String separator) {
		if ((calendar == null) || (dateFormat == null)) {
			return null;
		}
		// Years below 1000 are zero-padded to 4 digits.
		String year = StringUtil.padLeft(calendar.get(Calendar.YEAR), 4);
		// Calendar.MONTH is zero-based, hence the +1.
		String month =
			StringUtil.padLeft(calendar.get(Calendar.MONTH) + 1, 2);
		String day = StringUtil.padLeft(calendar.get(Calendar.DATE), 2);
		if ("YYYYMMDD".equals(dateFormat)) {
			return StringUtil.join(new String[] { year, month, day }, separator);
		}
		if ("MMDDYYYY".equals(dateFormat)) {
			return StringUtil.join(new String[] { month, day, year }, separator);
		}
		// Any format other than YYYYMMDD or MMDDYYYY gives day, month, year.
		return StringUtil.join(new String[] { day, month, year }, separator);
	}

	/**
	 * 該当する前日のCalendarをYYYYMMDD形式の日付文字列で返す(区切り文字なし)
	 * 
	 * @param calendar
	 *            　Calendar
	 * @return 　日付文字列(nullの場合はnull)
	 */
	public static String toDateString24(Calendar calendar) {
		return StringUtil.toDateString24(calendar, "YYYYMMDD", null);
	}

	/**
	 * 該当する前日のCalendarをYYYYMMDD形式の日付文字列で返す(区切り文字指定)
	 * 
	 * @param calendar
	 *            　Calendar
	 * @param separator
	 *            　区切り文字
	 * @return 　日付文字列（パラメータnullの場合はnull）
	 */
	public static String toDateString24(Calendar calendar, String separator) {
		return StringUtil.toDateString24(calendar, "YYYYMMDD", separator);
	}

	/**
	 * 該当する前日のCalendarをYYYYMMDD形式の日付文字列で返す(区切り文字指定有り・区切り文字AE50用で使用する)
	 * 
	 * @param calendar
	 *            　Calendar
	 * @param dateFormat
	 *            　日付フォーマット(YYYYMMDD/MMDDYYYY以外はDDMMYYYY形式)
	 * @param separator
	 *            　区切り文字
	 * @return 　日付文字列（パラメータnullの場合はnull）
	 * @see "日時形式(YYYYMMDD/MMDDYYYY/DDMMYYYY))"
	 */
	public static String toDateString24( //
		Calendar calendar,
		String dateFormat,
		String separator) {
		if ((calendar == null) || (dateFormat == null)) {
			return null;
		}
		// The clone keeps the caller's calendar unchanged. Only hour and minute are checked, so
		// 00:00:30 also counts as the previous day.
		Calendar tmpCal = (Calendar)calendar.clone();
		// 時間・分が0の場合(24:00の場合)は、前日分として扱う
		if ((calendar.get(Calendar.HOUR_OF_DAY) == 0)
			&& (calendar.get(Calendar.MINUTE) == 0)) {
			tmpCal.add(Calendar.DATE, -1);
		}
		return StringUtil.toDateString(tmpCal, dateFormat, separator);
	}

	/**
	 * CalendarをHHMM形式の時刻文字列で返す(区切り文字なし)
	 * 
	 * @param calendar
	 *            　Calendar
	 * @return 時刻文字列 (パラメータnullの場合はnull)
	 */
	public static String toTimeString(Calendar calendar) {
		if (calendar == null) {
			return null;
		}
		String hour = StringUtil.padLeft(calendar.get(Calendar.HOUR_OF_DAY), 2);
		String minute = StringUtil.padLeft(calendar.get(Calendar.MINUTE), 2);
		return StringUtil.join(new String[] { hour, minute }, null);
	}

	/**
	 * CalendarをHHMM形式の時刻文字列で返す(区切り文字なし、24:00基準)
	 * 
	 * @param calendar
	 *            　Calendar
	 * @return 時刻文字列 (パラメータnullの場合はnull)
	 */
	public static String toTimeString24(Calendar calendar) {
		if (calendar == null) {
			return null;
		}
		String hour = StringUtil.padLeft(calendar.get(Calendar.HOUR_OF_DAY), 2);
		String minute = StringUtil.padLeft(calendar.get(Calendar.MINUTE), 2);
		// 時間・分が0の場合は24:00として扱う
		if ("00".equals(hour) && "00".equals(minute)) {
			hour = "24";
		}
		return StringUtil.join(new String[] { hour, minute }, null);
	}

	/**
	 * CalendarをHHMM形式の時刻文字列で返す(区切り文字指定有り、AE50用)
	 * 
	 * @param calendar
	 *            　Calendar
	 * @param separator
	 *            　区切り文字
	 * @return 時刻文字列 (パラメータnullの場合はnull)
	 */
	public static String toTimeString(Calendar calendar, String separator) {
		if (calendar == null) {
			return null;
		}
		String hour = StringUtil.padLeft(calendar.get(Calendar.HOUR_OF_DAY), 2);
		String minute = StringUtil.padLeft(calendar.get(Calendar.MINUTE), 2);
		return StringUtil.join(new String[] { hour, minute }, separator);
	}

	/**
	 * CalendarをHH〜MM形式の時刻文字列で返す(区切り文字指定有り、24:00基準、AE50用)
	 * 
	 * @param calendar
	 *            　Calendar
	 * @param separator
	 *            　区切り文字
	 * @return 時刻文字列 (パラメータnullの場合はnull)
	 */
	public static String toTimeString24(Calendar calendar, String separator) {
		if (calendar == null) {
			return null;
		}
		String hour = StringUtil.padLeft(calendar.get(Calendar.HOUR_OF_DAY), 2);
		String minute = StringUtil.padLeft(calendar.get(Calendar.MINUTE), 2);
		// 時間・分が0の場合は24:00として扱う
		if ("00".equals(hour) && "00".equals(minute)) {
			hour = "24";
		}
		return StringUtil.join(new String[] { hour, minute }, separator);
	}

	/**
	 * CalendarをYYYYMMDDHHMM形式の日時文字列で返す
	 * 
	 * @param calendar
	 *            　Calendar
	 * @return 日時文字列 (パラメータnullの場合はnull)
	 */
	public static String toDateTimeString(Calendar calendar) {
		if (calendar == null) {
			return null;
		}
		StringBuffer tmp = new StringBuffer();
		// The result is 12 digits, date then time, with no separators.
		tmp.append(StringUtil.toDateString(calendar));
		tmp.append(StringUtil.toTimeString(calendar));
		return tmp.toString();
	}

	/**
	 * Calendarを該当する前日のYYYYMMDDHHMM形式の日時文字列で返す
	 * 
	 * @param calendar
	 *            　Calendar
	 * @return 日時文字列 (パラメータnullの場合はnull)
	 */
	public static String toDateTimeString24(Calendar calendar) {
		if (calendar == null) {
			return null;
		}
		StringBuffer tmp = new StringBuffer();
		// Date and time both follow the 24:00 rule, so a midnight time gives the previous day
		// followed by "2400" rather than the new day and "0000".
		tmp.append(StringUtil.toDateString24(calendar));
		tmp.append(StringUtil.toTimeString24(calendar));
		return tmp.toString();
	}

	// ------------------------- データ出力 -------------------------

	/**
	 * ダブルクォート付きの文字列を生成する
	 * 
	 * @param val
	 *            対象文字列
	 * @return ダブルクォート付きの文字列
	 */
	public static String getDoubleQuoted(String val) {
		if (val == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		// Quote characters inside val are added as they are.
		buf.append(StringUtil.DOUBLE_QUOTE);
		buf.append(val);
		buf.append(StringUtil.DOUBLE_QUOTE);
		return buf.toString();
	}
}
