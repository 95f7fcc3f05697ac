/*
 * Turns text fields of a date, a time, a device address or a numbered setting into checked
 * integers or Calendars, and formats scaled long values back to text. Each per-field parser
 * returns null instead of throwing when the text is not an integer or falls outside the inclusive
 * range given by the constants here, testing through checkRange. Dates and times are parsed field
 * by field. parseDate and parseTime then build Calendars through lenient Calendar.set and reject
 * any input whose fields change on the way, and parseDateTime adds the time onto the date. The
 * remaining helpers map values between parallel arrays and round Calendars to half hours or to the
 * previous midnight.
 */
package belvinor.apportion.database;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Calendar;

public class ApportionUtil {

    //計測日時最大・最小値
    public static final int YEAR_MAX = 2037;
    /**
     * Inclusive year limits used by parseYear and by both parseDate overloads.
     */
    public static final int YEAR_MIN = 1970;
    public static final int MONTH_MAX = 12;
    public static final int MONTH_MIN = 1;
    public static final int DAY_MAX = 31;
    public static final int DAY_MIN = 1;
    /**
     * Longest length of each month, January first. February is given 29, so parseDay(int, String)
     * accepts the 29th in any year and leaves the leap-year check to parseDate.
     */
    public static final int[] DAYS = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * 24 is a valid hour only with minute 0, and in that case parseTime yields midnight of the
     * following day.
     */
    public static final int HOUR_MAX = 24;
    public static final int HOUR_MIN = 0;
    public static final int MINUTE_MAX = 59;
    public static final int MINUTE_MIN = 0;
    public static final int MINUTE_THIRTY = 30;

    //サブ番号の最大・最小値
    public static final int AE_SUB_NO_MAX = 4;
    public static final int AE_SUB_NO_MIN = 1;
    public static final int AE_SUB_NO_ZERO = 0;

    //メインコントローラアドレスの最大・最小値
    public static final int MC_ADDRESS_MAX = 50;
    /**
     * The MC address range starts at 0, unlike the other address ranges here, which start at 1 or
     * 51.
     */
    public static final int MC_ADDRESS_MIN = 0;

    //カウント番号最大・最小値
    public static final int COUNT_NO_MAX = 4;
    public static final int COUNT_NO_MIN = 1;

    //IC アドレス最大値最小値
    public static final int IC_ADDRESS_MAX = 50;
    public static final int IC_ADDRESS_MIN = 1;

    // AIC アドレス最大値最小値
    public static final int AIC_ADDRESS_MAX = 50;
    public static final int AIC_ADDRESS_MIN = 1;

    //OC / PU アドレス最大値最小値
    public static final int OC_ADDRESS_MAX = 100;
    /**
     * OC and PU addresses take 51 to 100, which does not overlap the 1 to 50 used for IC, AIC and
     * FU addresses.
     */
    public static final int OC_ADDRESS_MIN = 51;
    public static final int PU_ADDRESS_MAX = 100;
    public static final int PU_ADDRESS_MIN = 51;

    //FU アドレス波最大値最小値
    public static final int FU_ADDRESS_MAX = 50;
    public static final int FU_ADDRESS_MIN = 1;

    //グループ番号/エリア番号 最大値最小値
    public static final int GROUP_NO_MAX = 50;
    public static final int GROUP_NO_MIN = 1;
    public static final int AREA_NO_MAX = 50;
    public static final int AREA_NO_MIN = 1;

    //マルチ主幹設定親ブロック番号最大値最小値
    public static final int ENE_BLOCK_NO_MAX = 200;
    public static final int ENE_BLOCK_NO_MIN = 1;

    //コアのインデクス 最大値最小値
    public static final int CORE_INDEX_MAX = 5;
    public static final int CORE_INDEX_MIN = 1;

    //無効値
    public static final long DISABLE_LONG_VALUE = -1;
    public static final int DISABLE_INT_VALUE = -1;
    public static final short DISABLE_SHORT_VALUE = -1;
    public static final byte DISABLE_BYTE_VALUE = -1;

    //接頭
    public static final long GIGA = 1000 * 1000 * 1000;
    public static final long KILO = 1000;
    public static final long HECTO = 100;
    public static final double CENTI = 0.01;
    public static final double MILI = 0.001;
    public static final double NANO = 0.000000001;

    //時間
    private static final int ZERO_MINUTES = 0;
    private static final int TWENTY_NINE_MINUTES = 29;
    private static final int THIRTY_MINUTES = 30;
    private static final int FIFTY_NINE_MINUTES = 59;
    private static final int ROUND_ZERO  = 0;
    private static final int ROUND_THIRTY  = 30;

    /**
     * 年を文字列から数値に変換します。変換によってエラーが発生した場合においても、例外は返しません。
     * @param strYear 変換する文字列
     * @return 変換できなかった場合はnull、そうでない場合は変換した年
     */
    public static Integer parseYear(String strYear) {
        // Integer.valueOf throws NumberFormatException for null, empty or non-numeric text and for
        // surrounding spaces, so each of those ends in the catch and returns null.
        try {
            Integer year = Integer.valueOf(strYear);

            // Example: "1969" parses but falls below YEAR_MIN and gives null; "2037" is the last
            // year accepted.
            if (!checkRange(year.intValue(), YEAR_MIN, YEAR_MAX))
                return null;

            return year;
        } catch (NumberFormatException nfe) {
        }

        return null;
    }

    /**
     * 月を文字列から数値に変換します。変換によってエラーが発生した場合においても、例外は返しません。
     * @param strMonth 変換する文字列
     * @return 変換できなかった場合はnull、そうでない場合は変換した月
     */
    public static Integer parseMonth(String strMonth) {
        try {
            Integer month = Integer.valueOf(strMonth);

            // Example: "12" is accepted, while "0" and "13" give null.
            if (!checkRange(month.intValue(), MONTH_MIN, MONTH_MAX))
                return null;

            return month;
        } catch (NumberFormatException nfe) {
        }

        return null;
    }

    /**
     * 日を文字列から数値に変換します。変換によってエラーが発生した場合においても、例外は返しません。
     * @param strDay 変換する文字列
     * @return 変換できなかった場合はnull、そうでない場合は変換した日
     */
    public static Integer parseDay(String strDay) {
        try {
            // Checks only 1 to 31. A day that does not exist in its month, such as 31 for April,
            // passes here and is caught later by parseDate.
            Integer day = Integer.valueOf(strDay);

            if (!checkRange(day.intValue(), DAY_MIN, DAY_MAX))
                return null;

            return day;
        } catch (NumberFormatException nfe) {
        }

        return null;
    }

    /**
     * 日を文字列から数値に変換します。変換によってエラーが発生した場合においても、例外は返しません。
     * @param month 存在する日付かどうかの判定に使用する月
     * @param strDay 変換する文字列
     * @return 変換できなかった場合はnull、そうでない場合は変換した日
     */
    public static Integer parseDay(int month, String strDay) {
        try {
            // The month is checked first because it indexes DAYS below. A month of 0 or 13 would
            // otherwise throw ArrayIndexOutOfBoundsException, which the catch does not handle.
            if (!checkRange(month, MONTH_MIN, MONTH_MAX))
                return null;

            Integer day = Integer.valueOf(strDay);

            // Example: month 2 with "30" exceeds DAYS[1] = 29 and gives null, while "29" is
            // accepted whatever the year.
            if (!checkRange(day.intValue(), DAY_MIN, DAYS[month-1]))
                return null;

            return day;
        } catch (NumberFormatException nfe) {
        }

        return null;
    }

    /**
     * 年月日が設定された文字列パラメータから、Calendarを作成します。
     * @param strYear 作成するCalendarの年
     * @param strMonth 作成するCalendarの月
     * @param strDay 作成するCalendarの日
     * @return パラメータの解析のエラーが発生した場合におてはnull、そうでない場合は、その年月日が設定されたCalendar
     */
    public static Calendar parseDate(String strYear, String strMonth, String strDay) {
        // Each field is parsed on its own, and a failure passes null on, which the Integer
        // overload turns into a null result. The day is checked against 31 only, so month lengths
        // are left to the round-trip check.
        return ApportionUtil.parseDate(
                ApportionUtil.parseYear(strYear),
                ApportionUtil.parseMonth(strMonth),
                ApportionUtil.parseDay(strDay));
    }

    /**
     * 年月日が設定された数値パラメータから、Calendarを作成します。
     * @param year 作成するCalendarの年
     * @param month 作成するCalendarの月
     * @param day 作成するCalendarの日
     * @return パラメータの解析のエラーが発生した場合においてはnull、そうでない場合は、その年月日が設定されたCalendar
     */
    public static Calendar parseDate(Integer year, Integer month, Integer day) {
        // Month and day get no range test of their own; the comparison after Calendar.set rejects
        // bad values instead.
        if (year == null || month == null || day == null)
            return null;
        if (!checkRange(year.intValue(), YEAR_MIN, YEAR_MAX))
            return null;

        // Calendar.getInstance uses the default time zone and locale, and clear() wipes the
        // current time, so hour, minute, second and millisecond start at zero.
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.clear();
            // Calendar months count from 0, hence month-1. A lenient Calendar rolls overflowing
            // fields forward instead of failing, so 2023-02-30 becomes 2023-03-02, and month 13
            // moves into the next year.
            calendar.set(year.intValue(), month.intValue()-1, day.intValue());
        } catch (RuntimeException re) {
        }

        // 設定後の年月日が入力と異なる場合は、入力された年月日が不正な日付と判定する。
        if (calendar.get(Calendar.YEAR) != year.intValue() ||
                calendar.get(Calendar.MONTH)+1 != month.intValue() ||
                calendar.get(Calendar.DAY_OF_MONTH) != day.intValue())
            return null;

        // Example of the check above: 2023, 2, 29 rolls to March 1, so MONTH+1 is 3 rather than 2
        // and null was returned. 2024, 2, 29 keeps all three fields and reaches this line.
        return calendar;
    }

    /**
     * 時を文字列から数値に変換します。変換によってエラーが発生した場合においても、例外は返しません。
     * @param strHour 変換する文字列
     * @return 変換できなかった場合はnull、そうでない場合は変換した時
     */
    public static Integer parseHour(String strHour) {
        try {
            // Accepts 0 to 24; whether 24 is usable depends on the minute, which parseTime checks.
            Integer hour = Integer.valueOf(strHour);

            if (!checkRange(hour.intValue(), HOUR_MIN, HOUR_MAX))
                return null;

            return hour;
        } catch (NumberFormatException nfe) {
        }

        return null;
    }

    /**
     * 分を文字列から数値に変換します。変換によってエラーが発生した場合においても、例外は返しません。
     * @param strMinute 変換する文字列
     * @return 変換できなかった場合はnull、そうでない場合は変換した分
     */
    public static Integer parseMinute(String strMinute) {
        try {
            Integer minute = Integer.valueOf(strMinute);

            if (!checkRange(minute.intValue(), MINUTE_MIN, MINUTE_MAX))
                return null;

            return minute;
        } catch (NumberFormatException nfe) {
        }

        return null;
    }

    /**
     * 時分が設定された文字列パラメータから、Calendarを作成します。
     * @param strHour 作成するCalendarの時
     * @param strMinute 作成するCalendarの分
     * @return パラメータの解析のエラーが発生した場合においてはnull、そうでない場合は、その時分が設定されたCalendar
     */
    public static Calendar parseTime(String strHour, String strMinute) {
        // Both strings are parsed before the Integer overload runs, so a null from either one
        // makes the whole result null.
        Integer hour = ApportionUtil.parseHour(strHour);
        Integer minute = ApportionUtil.parseMinute(strMinute);

        return ApportionUtil.parseTime(hour, minute);
    }
    
    /**
     * Accepts only times on the hour or the half hour and refuses 00:00 itself, so the valid slots
     * run from 00:30 to 24:00, 48 in all.
     */
    public static Calendar parseTime30(Integer hour, Integer minute) {
        Calendar calendar = parseTime(hour, minute);
        if (calendar == null) {
            return null;
        }
        // parseTime has already placed the time on 1970-01-01, or on the 2nd for 24:00. Day 1 with
        // hour 0 can therefore only come from an input of 00:00 or 00:30.
        int min = calendar.get(Calendar.MINUTE);
        if (min == 0 || min == 30) {
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour2 = calendar.get(Calendar.HOUR_OF_DAY);
            // Example: 0:00 reads as day 1, hour 0, minute 0 and gives null. 0:30 passes, and
            // 24:00 passes because it reads as day 2, hour 0.
            if (day == 1 && hour2 == 0 && min != 30) {
                return null;
            }
        } else {
            return null;
        }

        return calendar;
    }

    /**
     * 時分が設定された数値パラメータから、Calendarを作成します。
     * @param hour 作成するCalendarの時
     * @param minute 作成するCalendarの分
     * @return パラメータの解析のエラーが発生した場合においてはnull、そうでない場合は、その時分が設定されたCalendar
     */
    public static Calendar parseTime(Integer hour, Integer minute) {
        if (hour == null || minute == null)
            return null;
        // Hour 24 is taken only as 24:00, so 24:30 gives null here before the range test.
        if (hour.intValue() == HOUR_MAX && minute.intValue() != 0)
            return null;
        if (!checkRange(hour.intValue(), HOUR_MIN, HOUR_MAX))
            return null;

        Calendar calendar = Calendar.getInstance();
        try {
            calendar.clear();
            // The time is set on 1970-01-01 so that 24:00 rolls to 00:00 on January 2, which
            // parseDateTime reads back as one extra day. An out-of-range minute also rolls over:
            // 60 becomes the next hour with minute 0, and -1 becomes 59, so the minute comparison
            // below rejects both.
            calendar.set(YEAR_MIN, MONTH_MIN-1, DAY_MIN, hour.intValue(), minute.intValue());
        } catch (RuntimeException re) {
        }

        // １９７０年１月１日を基準に計算して、分が入力と異なる場合は、入力された時分が不正な時分と判定する。
        if (calendar.get(Calendar.MINUTE) != minute.intValue())
            return null;

        return calendar;
    }

    /**
     * 年月日時分が設定された文字列パラメータから、Calendarを作成します。
     * @param strYear 作成するCalendarの年
     * @param strMonth 作成するCalendarの月
     * @param strDay 作成するCalendarの日
     * @param strHour 作成するCalendarの時
     * @param strMinute 作成するCalendarの分
     * @return パラメータの解析のエラーが発生した場合においてはnull、そうでない場合は、その年月日時分が設定されたCalendar
     */
    public static Calendar parseDateTime(String strYear, String strMonth, String strDay, String strHour, String strMinute) {
        Integer year = ApportionUtil.parseYear(strYear);
        Integer month = ApportionUtil.parseMonth(strMonth);
        Integer day = ApportionUtil.parseDay(strDay);
        Integer hour = ApportionUtil.parseHour(strHour);
        Integer minute = ApportionUtil.parseMinute(strMinute);

        // A null from any field parser makes the merged result null.
        return ApportionUtil.parseDateTime(year, month, day, hour, minute);
    }

    /**
     * 年月日時分が設定された数値パラメータから、Calendarを作成します。
     * @param year 作成するCalendarの年
     * @param month 作成するCalendarの月
     * @param day 作成するCalendarの日
     * @param hour 作成するCalendarの時
     * @param minute 作成するCalendarの分
     * @return パラメータの解析のエラーが発生した場合においてはnull、そうでない場合は、その年月日時分が設定されたCalendar
     */
    public static Calendar parseDateTime(Integer year, Integer month, Integer day, Integer hour, Integer minute) {
        Calendar dateCal = ApportionUtil.parseDate(year, month, day);
        // Date and time are checked separately. The time Calendar lies on 1970-01-01, or on
        // January 2 for 24:00.
        Calendar timeCal = ApportionUtil.parseTime(hour, minute);

        if (dateCal == null || timeCal == null)
            return null;

        // 日時をCalendarにマージします。
        // 年月日時分の項目ごとに加法を使います。
        dateCal.add(Calendar.DAY_OF_MONTH, timeCal.get(Calendar.DAY_OF_MONTH)-1);
        dateCal.add(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
        dateCal.add(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));

        // Example: 2023, 3, 31 at 24:00 gets one day from the DAY_OF_MONTH-1 step and no hours or
        // minutes, giving 2023-04-01 00:00.
        return dateCal;
    }
    
    /**
     * 年月日時分(内部30分)が設定された文字列パラメータから、Calendarを作成します。
     * @param strYear 作成するCalendarの年
     * @param strMonth 作成するCalendarの月
     * @param strDay 作成するCalendarの日
     * @param strHour 作成するCalendarの時
     * @param strMinute 作成するCalendarの分
     * @return パラメータの解析のエラーが発生した場合においてはnull、そうでない場合は、その年月日時分が設定されたCalendar
     */
    public static Calendar parseDateTime30(String strYear, String strMonth, String strDay, String strHour, String strMinute) {
        Integer year = ApportionUtil.parseYear(strYear);
        Integer month = ApportionUtil.parseMonth(strMonth);
        Integer day = ApportionUtil.parseDay(strDay);
        Integer hour = ApportionUtil.parseHour(strHour);
        Integer minute = ApportionUtil.parseMinute(strMinute);

        // The day is parsed without its month, as in parseDateTime; parseDate's round-trip check
        // rejects dates such as April 31.
        return ApportionUtil.parseDateTime30(year, month, day, hour, minute);
    }
    
    /**
     * 年月日時分(内部30分)が設定された数値パラメータから、Calendarを作成します。
     * @param year 作成するCalendarの年
     * @param month 作成するCalendarの月
     * @param day 作成するCalendarの日
     * @param hour 作成するCalendarの時
     * @param minute 作成するCalendarの分
     * @return パラメータの解析のエラーが発生した場合においてはnull、そうでない場合は、その年月日時分が設定されたCalendar
     */
    public static Calendar parseDateTime30(Integer year, Integer month, Integer day, Integer hour, Integer minute) {
        Calendar dateCal = ApportionUtil.parseDate(year, month, day);
        // The only difference from parseDateTime is this line: the time must fall on :00 or :30
        // and cannot be 00:00. So 2023, 3, 31, 0, 0 gives null, while 2023, 3, 30, 24, 0 gives
        // 2023-03-31 00:00.
        Calendar timeCal = ApportionUtil.parseTime30(hour, minute);

        if (dateCal == null || timeCal == null)
            return null;

        // 日時をCalendarにマージします。
        // 年月日時分の項目ごとに加法を使います。
        dateCal.add(Calendar.DAY_OF_MONTH, timeCal.get(Calendar.DAY_OF_MONTH)-1);
        dateCal.add(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
        dateCal.add(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));

        return dateCal;
    }
    
    /**
     * サブ番号を文字列から数値に変換します。変換によってエラーが発生した場合においても、例外は返しません。
     * @param strAeSubNo 変換する文字列
     * @return 変換できなかった場合はnull、そうでない場合は変換したサブ番号
     */
    public static Integer parseAeSubNo(String strAeSubNo, boolean is0Allowed) {
        try {
            Integer aeSubNo = Integer.valueOf(strAeSubNo);

            // When is0Allowed is true, a 0 skips the range test and is returned; every other value
            // must lie in 1 to 4. Example: "0" gives 0 with true and null with false, and "5"
            // gives null either way.
            if (!is0Allowed || aeSubNo.intValue() != 0){
                if (!checkRange(aeSubNo.intValue(), AE_SUB_NO_MIN, AE_SUB_NO_MAX))
                    return null;
            }

            return aeSubNo;
        } catch (NumberFormatException nfe) {
        }

        return null;
    }

    /**
     * メインコントローラアドレスを文字列から数値に変換します。変換によってエラーが発生した場合においても、例外は返しません。
     * @param strMcAddress 変換する文字列
     * @return 変換できなかった場合はnull、そうでない場合は変換したメインコントローラアドレス
     */
    public static Integer parseMcAddress(String strMcAddress) {
        try {
            Integer McAddress = Integer.valueOf(strMcAddress);

            if (!checkRange(McAddress.intValue(), MC_ADDRESS_MIN, MC_ADDRESS_MAX))
                return null;

            return McAddress;
        } catch (NumberFormatException nfe) {
        }

        return null;
    }
    
    /**
     * カウント番号を文字列から数値に変換します。変換によってエラーが発生した場合においても、例外は返しません。
     * @param strCountNo 変換する文字列
     * @return 変換できなかった場合はnull、そうでない場合は変換したカウント番号
     */
    public static Integer parseCountNo(String strCountNo) {
        try {
            Integer countNo = Integer.valueOf(strCountNo);

            if (!checkRange(countNo.intValue(), COUNT_NO_MIN, COUNT_NO_MAX))
                return null;

            return countNo;
        } catch (NumberFormatException nfe) {
        }

        return null;
    }

    /**
     * IC アドレスを文字列から数値に変換します。変換によってエラーが発生した場合においても、例外は返しません。
     * @param strICAddress 変換する文字列
     * @return 変換できなかった場合はnull、そうでない場合は変換したIC アドレス
     */
    public static Integer parseIcAddress(String strICAddress) {
        try {
            Integer ICAddress = Integer.valueOf(strICAddress);

            if (!checkRange(ICAddress.intValue(), IC_ADDRESS_MIN, IC_ADDRESS_MAX))
                return null;

            return ICAddress;
        } catch (NumberFormatException nfe) {
        }

        return null;
    }

    /**
     * AICアドレスを文字列から数値に変換します。変換によってエラーが発生した場合においても、例外は返しません。
     * @param strAICAddress 変換する文字列
     * @return 変換できなかった場合はnull、そうでない場合は変換したAICアドレス
     */
    public static Integer parseAicAddress(String strAICAddress) {
        try {
            Integer AICAddress = Integer.valueOf(strAICAddress);

            if (!checkRange(AICAddress.intValue(), AIC_ADDRESS_MIN, AIC_ADDRESS_MAX))
                return null;

            return AICAddress;
        } catch (NumberFormatException nfe) {
        }

        return null;
    }

    /**
     * OC アドレスを文字列から数値に変換します。変換によってエラーが発生した場合においても、例外は返しません。
     * @param strOCAddress 変換する文字列
     * @return 変換できなかった場合はnull、そうでない場合は変換したOC アドレス
     */
    public static Integer parseOcAddress(String strOCAddress) {
        try {
            Integer OCAddress = Integer.valueOf(strOCAddress);

            if (!checkRange(OCAddress.intValue(), OC_ADDRESS_MIN, OC_ADDRESS_MAX))
                return null;

            return OCAddress;
        } catch (NumberFormatException nfe) {
        }

        return null;
    }

    /**
     * 磁気式PCUアドレスを文字列から数値に変換します。変換によってエラーが発生した場合においても、例外は返しません。
     * @param strPUAddress 変換する文字列
     * @return 変換できなかった場合はnull、そうでない場合は変換したPU アドレス
     */
    public static Integer parsePuAddress(String strPUAddress) {
        try {
            Integer PUAddress = Integer.valueOf(strPUAddress);

            if (!checkRange(PUAddress.intValue(), PU_ADDRESS_MIN, PU_ADDRESS_MAX))
                return null;

            return PUAddress;
        } catch (NumberFormatException nfe) {
        }

        return null;
    }

    /**
     * FU アドレスを文字列から数値に変換します。変換によってエラーが発生した場合においても、例外は返しません。
     * @param strFUAddress 変換する文字列
     * @return 変換できなかった場合はnull、そうでない場合は変換したFU アドレス
     */
    public static Integer parseFuAddress(String strFUAddress) {
        try {
            Integer FUAddress = Integer.valueOf(strFUAddress);

            if (!checkRange(FUAddress.intValue(), FU_ADDRESS_MIN, FU_ADDRESS_MAX))
                return null;

            return FUAddress;
        } catch (NumberFormatException nfe) {
        }

        return null;
    }
    
    /**
     * グループ番号を文字列から数値に変換します。変換によってエラーが発生した場合においても、例外は返しません。
     * @param strGroupNo 変換する文字列
     * @return 変換できなかった場合はnull、そうでない場合は変換したグループ番号
     */
    public static Integer parseGroupNo(String strGroupNo) {
        try {
            Integer GroupNo = Integer.valueOf(strGroupNo);

            if (!checkRange(GroupNo.intValue(), GROUP_NO_MIN, GROUP_NO_MAX))
                return null;

            return GroupNo;
        } catch (NumberFormatException nfe) {
        }

        return null;
    }

    /**
     * エリア番号を文字列から数値に変換します。変換によってエラーが発生した場合においても、例外は返しません。
     * @param strAreaNo 変換する文字列
     * @return 変換できなかった場合はnull、そうでない場合は変換したエリア番号
     */
    public static Integer parseAreaNo(String strAreaNo) {
        try {
            Integer AreaNo = Integer.valueOf(strAreaNo);

            if (!checkRange(AreaNo.intValue(), AREA_NO_MIN, AREA_NO_MAX))
                return null;

            return AreaNo;
        } catch (NumberFormatException nfe) {
        }

        return null;
    }

    /**
     * マルチ主幹設定親ブロック番号を文字列から数値に変換します。変換によってエラーが発生した場合においても、例外は返しません。
     * @param strEneBlockNo 変換する文字列
     * @return 変換できなかった場合はnull、そうでない場合は変換したブロック番号
     */
    public static Integer parseEneBlockNo(String strEneBlockNo) {
        try {
            Integer EneBlockNo = Integer.valueOf(strEneBlockNo);

            if (!checkRange(EneBlockNo.intValue(), ENE_BLOCK_NO_MIN, ENE_BLOCK_NO_MAX))
                return null;

            return EneBlockNo;
        } catch (NumberFormatException nfe) {
        }

        return null;
    }
    
    /**
     * コアのインデクスを文字列から数値に変換します。変換によってエラーが発生した場合においても、例外は返しません。
     * @param strCoreIndex 変換する文字列
     * @return 変換できなかった場合はnull、そうでない場合は変換したインデクス
     */
    public static Integer parseCoreIndex(String strCoreIndex) {
        try {
            Integer coreIndex = Integer.valueOf(strCoreIndex);

            if (!checkRange(coreIndex.intValue(), CORE_INDEX_MIN, CORE_INDEX_MAX))
                return null;

            return coreIndex;
        } catch (NumberFormatException nfe) {
        }

        return null;
    }
    
    /**
     * 整数を文字列から数値に変換します。変換によってエラーが発生した場合においても、例外は返しません。
     * @param strValue 変換する文字列
     * @param min 許容する最小値
     * @param max 許容する最大値
     * @return 変換できなかった場合はnull、そうでない場合は変換した数値
     */
    public static Integer parseInteger(String strValue, int min, int max) {
        // Same pattern as the field parsers above, but with bounds supplied by the caller.
        try {
            Integer numValue = Integer.valueOf(strValue);

            if (!checkRange(numValue.intValue(), min, max))
                return null;

            return numValue;
        } catch (NumberFormatException nfe) {
        }

        return null;
    }

    /**
     * 文字列に対応する整数値を取得します。選択一覧の設定などに利用してください。
     * @return 変換できなかった場合はnull、そうでない場合は文字列に対応する数値
     */
    public static Integer getInteger(int[] fomatedValues, String[] strings, String value) {
        // fomatedValues and strings are parallel arrays: the string at index i names the value at
        // index i. Mismatched lengths therefore give null rather than a wrong pairing.
        if (fomatedValues == null || strings == null)
            return null;
        if (fomatedValues.length != strings.length)
            return null;

        // If a label repeats, the first match wins, and a null value never matches, so it gives
        // null. Example: {10, 20} with {"A", "B"} maps "B" to 20.
        for (int i = 0; i < strings.length; i++) {
            if (strings[i].equals(value)) {
                return new Integer(fomatedValues[i]);
            }
        }

        return null;
    }

    /**
     * 整数値に対応する文字列を取得します。
     * @return 変換できなかった場合はnull、そうでない場合は数値に対応する文字列
     */
    public static String getString(int[] fomatedValues, String[] strings, int value) {
        if (fomatedValues == null || strings == null)
            return null;
        if (fomatedValues.length != strings.length)
            return null;

        // Reverse of getInteger, and the first index holding value decides. Example: {10, 20} with
        // {"A", "B"} maps 20 to "B", and 30 gives null.
        for (int i = 0; i < fomatedValues.length; i++) {
            if (fomatedValues[i] == value) {
                return strings[i];
            }
        }

        return null;
    }

    /**
     * パラメータが最大・最小の範囲内かチェックします。
     * @param value 判断する値
     * @param max 許容する最大値
     * @param min 許容する最小値
     * @return 指定した値が範囲内にある場合はtrue、そうでない場合は、falseを返します。
     */
    public static boolean checkRange(byte value, byte min, byte max) {
        // Both bounds are inclusive, and the arguments come as value, min, max, whatever order the
        // @param tags list. Bytes are compared after promotion to int.
        if (min <= value && value <= max)
            return true;
        return false;
    }

    /**
     * パラメータが最大・最小の範囲内かチェックします。
     * @param value 判断する値
     * @param max 許容する最大値
     * @param min 許容する最小値
     * @return 指定した値が範囲内にある場合はtrue、そうでない場合は、falseを返します。
     */
    public static boolean checkRange(int value, int min, int max) {
        // Example: checkRange(24, 0, 24) is true and checkRange(25, 0, 24) is false. When min is
        // above max, no value passes.
        if (min <= value && value <= max)
            return true;
        return false;
    }

    /**
     * パラメータが最大・最小の範囲内かチェックします。
     * @param value 判断する値
     * @param max 許容する最大値
     * @param min 許容する最小値
     * @return 指定した値が範囲内にある場合はtrue、そうでない場合は、falseを返します。
     */
    public static boolean checkRange(long value, long min, long max) {
        if (min <= value && value <= max)
            return true;
        return false;
    }

    /**
     * パラメータが最大・最小の範囲内かチェックします。
     * @param value 判断する値
     * @param max 許容する最大値
     * @param min 許容する最小値
     * @return 指定した値が範囲内にある場合はtrue、そうでない場合は、falseを返します。
     */
    public static boolean checkRange(double value, double min, double max) {
        // A NaN value or bound makes both comparisons false, so NaN is never in range.
        if (min <= value && value <= max)
            return true;
        return false;
    }

    /**
     * 整数を文字列から数値に変換します。変換によってエラーが発生した場合においても、例外は返しません。
     * @param strValue 変換する文字列
     * @param mag 変換に利用する倍率
     * @param min 許容する最小値
     * @param max 許容する最大値
     * @return 変換できなかった場合はnull、そうでない場合は変換した数値
     */
    public static Integer parseInteger(String strValue, long mag, int min, int max) {
        // This check is needed because new BigDecimal(null) throws NullPointerException, which the
        // catch below does not handle.
        if (strValue == null) {
            return null;
        }

        try {
            // BigDecimal keeps the decimal text exact, so "1.15" times 100 is exactly 115 with no
            // binary rounding error.
            BigDecimal bigDecimalValue = (new BigDecimal(strValue)).multiply(BigDecimal.valueOf(mag));
            // Rounds half-up to a whole number: "1.255" with mag 100 is 125.5 and becomes 126, and
            // "-1.255" becomes -126 because ROUND_HALF_UP rounds halves away from zero.
            Integer numValue = new Integer(bigDecimalValue.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());

            // The bounds apply to the scaled value. For mag 100 and max 1000, "10.004" gives 1000
            // and is accepted, while "10.005" gives 1001 and is refused.
            if (!checkRange(numValue.intValue(), min, max)) {
                return null;
            }

            return numValue;
        } catch (NumberFormatException nfe) {
        }

        return null;
    }

    /**
     * 数値を文字列に変換します。
     * @param value 変換する数値
     * @param mul 変換に利用する倍率
     * @param fractionDigits 小数点以下のフォーマット桁数
     * @param isMinimumFractionDigits 小数点以下の最小のフォーマット桁数
     * @return 変換した文字列
     */
    public static String parseString(long value, double mul, int fractionDigits, boolean isMinimumFractionDigits) {
        return parseString(value, mul, fractionDigits, isMinimumFractionDigits,'.');
    }

    public static String parseString(long value, double mul, int fractionDigits, boolean isMinimumFractionDigits, char decimalSeparator) {
        // -1 is the not-set marker, so a real value of -1 cannot be formatted and always gives
        // null.
        if (value == DISABLE_LONG_VALUE) {
            return null;
        }

        // The pattern has no grouping, so no thousands separators appear, and
        // setMinimumIntegerDigits(1) keeps a leading 0, as in "0.5".
        DecimalFormat nf = new DecimalFormat("#0.#");
        nf.setMinimumIntegerDigits(1);
        nf.setMaximumFractionDigits(fractionDigits);
        // When the flag is true, trailing zeros are dropped; when false, the output is padded to
        // exactly fractionDigits places. Example: 1200 with mul 0.01 and 2 digits gives "12" for
        // true and "12.00" for false.
        if (isMinimumFractionDigits) {
            nf.setMinimumFractionDigits(0);
        } else {
            nf.setMinimumFractionDigits(fractionDigits);
        }
        // The value is scaled and rounded half-up to fractionDigits with BigDecimal before
        // DecimalFormat sees it, because DecimalFormat rounds half-even by default. new
        // BigDecimal(mul) takes the exact binary value of the double. Example: 1234 with mul 0.01
        // and 2 digits gives "12.34".
        String str = nf.format((BigDecimal.valueOf(value)).multiply(new BigDecimal(mul)).setScale(fractionDigits, BigDecimal.ROUND_HALF_UP).doubleValue());
        // Only when another separator is requested is the text split at '.' and joined again with
        // decimalSeparator through StringUtil.
        if (decimalSeparator != '.') {
            String arrStr [] = StringUtil.split(str, String.valueOf('.'));
            str = StringUtil.join(arrStr, String.valueOf(decimalSeparator));

        }
        return (str);

    }

    /**
     * サブフォルダ番号取得
     * @param dataNo データ番号
     * @return サブフォルダ番号 0,1
     */
    public static int GetSubFolderNo(int dataNo){
        // Integer division groups data numbers in blocks of 200, and &1 alternates between blocks:
        // 0 to 199 give 0, 200 to 399 give 1, and 400 to 599 give 0 again. For example, 450 / 200
        // = 2 and 2 & 1 = 0.
        return ((dataNo/200)&1);
    }

    /**
     * 指定時刻をラウンド30分に丸めます。
     * 0～29分→00分、30～59分→30分。
     */
    public static Calendar getRound30Mi(Calendar cal) {
        // Works on a clone, so the caller's Calendar is left unchanged. Only the minute field
        // changes; hour, seconds and milliseconds keep their input values. Example: 10:47 becomes
        // 10:30 and 10:29 becomes 10:00.
        Calendar roundCal = (Calendar)cal.clone();
        if (cal.get(Calendar.MINUTE) >= ZERO_MINUTES && cal.get(Calendar.MINUTE) <= TWENTY_NINE_MINUTES) {
            roundCal.set(Calendar.MINUTE, ROUND_ZERO);
        } else if (cal.get(Calendar.MINUTE) >= THIRTY_MINUTES && cal.get(Calendar.MINUTE) <= FIFTY_NINE_MINUTES) {
            roundCal.set(Calendar.MINUTE, ROUND_THIRTY);            
        }
        return roundCal;
    }
    
    /**
     * 指定時刻を前日の00時00分に丸めます。
     */
    public static Calendar getRoundD(Calendar cal) {
        Calendar roundCal = (Calendar)cal.clone();
        // Works on a clone, and Calendar.add crosses month and year ends, so 2023-03-01 10:15
        // becomes 2023-02-28 00:00. Only hour and minute are reset; seconds and milliseconds carry
        // over from the input.
        roundCal.add(Calendar.DAY_OF_MONTH, -1);
        roundCal.set(Calendar.HOUR_OF_DAY, 0);
        roundCal.set(Calendar.MINUTE, 0);
        return roundCal;
    }
    
}
