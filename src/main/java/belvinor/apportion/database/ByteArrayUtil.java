/*
 * Static helpers that read and write big-endian long, int and short values in byte arrays. They
 * also pack dates as a 2-byte year followed by single bytes for month, day, hour and minute, and
 * hash data with SHA-1 into Base64. Each calendar type constant equals the byte width of its
 * layout (3, 4 or 6), and the length checks use it directly. Getters return 0 or null when the
 * array is too short. Setters return false and write nothing.
 */
package belvinor.apportion.database;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import java.util.Base64;

/**
 * バイト配列編集ユーティリティ
 * <p>
 * バイト配列から、long、int、short型定数を取得・バイト配列にlong、int、short型定数を設定する。<br>
 * また、バイト配列からカレンダを取得・バイト配列にカレンダを設定する。<br>
 * カレンダを設定する際には、月報、日報、30分報のそれぞれに必要な情報を抜き取ってバイト配列に設定する。<br>
 * 2進数データのハッシュ値を計算し、文字列で返す。
 * </p>
 */
public class ByteArrayUtil
{
    /** カレンダ設定タイプ（月報） */
    public static final int             CALENDAR_TYPE_MO    = 3;
    /** カレンダ設定タイプ（日報） */
    public static final int             CALENDAR_TYPE_D     = 4;
    /** カレンダ設定タイプ（30分報） */
    public static final int             CALENDAR_TYPE_30MI  = 6;

    /** BASE64エンコーダ */
    private static final Base64.Encoder BASE64_ENCODER      = Base64.getEncoder();
    /** ハッシュ計算アルゴリズム */
    private static final String         ALGORITHM           = "SHA-1";  //$NON-NLS-1$
    /** 2進数データのハッシュ値を計算するクラス */
    private static final MessageDigest  MESSAGE_DIGEST      = initMessageDigest();

    /**
     * バイト配列からlong型を取得する
     * @param   array       バイト配列
     * @param   offset      取得開始位置
     * @return  long型定数（バイト配列が不足している場合は 0）
     */
    public static long getLong(byte array[], int offset)
    {
        // Only the end is checked. With a 10-byte array, offset 2 passes and offset 3 returns 0,
        // which looks the same as a stored zero.
        if (array.length >= offset + 8)
        {
            // Each byte is sign-extended when widened, so the mask keeps just its 8 bits in place.
            // A byte 0x80 at offset+7 widens to 0xFFFFFFFFFFFFFF80, and the mask reduces it to
            // 0x80.
            return
                ((((long)array[offset + 0] << 56) & 0xFF00000000000000L) |
                 (((long)array[offset + 1] << 48) & 0x00FF000000000000L) |
                 (((long)array[offset + 2] << 40) & 0x0000FF0000000000L) |
                 (((long)array[offset + 3] << 32) & 0x000000FF00000000L) |
                 (((long)array[offset + 4] << 24) & 0x00000000FF000000L) |
                 (((long)array[offset + 5] << 16) & 0x0000000000FF0000L) |
                 (((long)array[offset + 6] << 8)  & 0x000000000000FF00L) |
                 (((long)array[offset + 7] << 0)  & 0x00000000000000FFL));
        }
        else
        {
            return 0;
        }
    }

    /**
     * バイト配列からint型を取得する
     * @param   array       バイト配列
     * @param   offset      取得開始位置
     * @return  int型定数（バイト配列が不足している場合は 0）
     */
    public static int getInt(byte array[], int offset)
    {
        if (array.length >= offset + 4)
        {
            // The same masking as getLong applies. Bytes 0x00, 0x00, 0x01, 0x2C give 300.
            return
                (((array[offset + 0] << 24) & 0xFF000000) |
                 ((array[offset + 1] << 16) & 0x00FF0000) |
                 ((array[offset + 2] << 8)  & 0x0000FF00) |
                 ((array[offset + 3] << 0)  & 0x000000FF));
        }
        else
        {
            return 0;
        }
    }
    
    /**
     * バイト配列からshort型を取得する
     * @param   array       バイト配列
     * @param   offset      取得開始位置
     * @return  short型定数（バイト配列が不足している場合は 0）
     */
    public static short getShort(byte array[], int offset)
    {
        if (array.length >= offset + 2)
        {
            // The cast keeps the sign. Bytes 0xFF, 0xFE give -2, and 0x07, 0xB2 give 1970.
            return (short)
                (((array[offset + 0] << 8)  & 0xFF00) |
                 ((array[offset + 1] << 0)  & 0x00FF));
        }
        else
        {
            return (short)0;
        }
    }

    /**
     * バイト配列からカレンダを取得する
     * @param   array       バイト配列
     * @param   offset      取得開始位置
     * @param   type        取得するカレンダのタイプ（CALENDAR_TYPE_MO,CALENDAR_TYPE_D,CALENDAR_TYPE_30MI）
     * @return  カレンダ（バイト配列が不足している場合は null）
     */
    public static Calendar getCalendar(byte array[], int offset, int type)
    {
        // The type doubles as the required length, so MO needs 3 bytes from offset, D needs 4 and
        // 30MI needs 6.
        if (array.length >= offset + type)
        {
            int year    = 1;
            int month   = 1;
            int day     = 1;
            int hour    = 0;
            int minute  = 0;

            // Cases fall through. 30MI reads hour and minute, then continues into day, year and
            // month; D starts at day. An unknown type reads nothing and yields year 1, month 1,
            // day 1 at 00:00. Month, day, hour and minute are read as signed bytes.
            switch (type)
            {
            case CALENDAR_TYPE_30MI:    // 西暦年, 月, 日, 時, 分
                hour    = array[offset + 4];
                minute  = array[offset + 5];
            case CALENDAR_TYPE_D:       // 西暦年, 月, 日
                day     = array[offset + 3];
            case CALENDAR_TYPE_MO:      // 西暦年, 月
                year    = getShort(array, offset + 0);
                month   = array[offset + 2];
                break;
            default:
                break;
            }

            Calendar calendar = Calendar.getInstance();
            // clear() resets every field, so seconds and milliseconds are 0. set takes a
            // zero-based month, hence month - 1. The default calendar is lenient, so an hour of 24
            // written by setCalendar rolls to 00:00 of the next day.
            calendar.clear();
            calendar.set(year, month - 1, day, hour, minute);

            return calendar;
        }
        else
        {
            return null;
        }
    }

    /**
     * 2進数データのハッシュ値を計算
     * @param   array       2進数データ
     * @return  2進数データのハッシュ値（Base64でエンコードされた文字列）
     */
    public static synchronized String getHash(byte array[])
    {
        // The method is synchronized because every caller shares one MessageDigest. digest also
        // resets it for the next call. null means SHA-1 was unavailable when the class loaded.
        if(MESSAGE_DIGEST != null)
        {
            return BASE64_ENCODER.encodeToString(MESSAGE_DIGEST.digest(array));
        }
        else
        {
            return null;
        }
    }

    /**
     * バイト配列にlong型を設定する
     * @param   array       バイト配列
     * @param   offset      設定開始位置
     * @param   data        設定するlong型定数
     * @return  true (設定に成功), false (バイト配列が不足)
     */
    public static boolean setLong(byte array[], int offset, long data)
    {
        if (array.length >= offset + 8)
        {
            // Each mask isolates one byte, and >>> moves it to the low 8 bits before the cast. So
            // 1970 written with setShort becomes 0x07, 0xB2.
            array[offset + 0] = (byte)((data & 0xFF00000000000000L) >>> 56);
            array[offset + 1] = (byte)((data & 0x00FF000000000000L) >>> 48);
            array[offset + 2] = (byte)((data & 0x0000FF0000000000L) >>> 40);
            array[offset + 3] = (byte)((data & 0x000000FF00000000L) >>> 32);
            array[offset + 4] = (byte)((data & 0x00000000FF000000L) >>> 24);
            array[offset + 5] = (byte)((data & 0x0000000000FF0000L) >>> 16);
            array[offset + 6] = (byte)((data & 0x000000000000FF00L) >>> 8);
            array[offset + 7] = (byte)((data & 0x00000000000000FFL) >>> 0);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * バイト配列にint型を設定する
     * @param   array       バイト配列
     * @param   offset      設定開始位置
     * @param   data        設定するint型定数
     * @return  true (設定に成功), false (バイト配列が不足)
     */
    public static boolean setInt(byte array[], int offset, int data)
    {
        if (array.length >= offset + 4)
        {
            array[offset + 0] = (byte)((data & 0xFF000000) >>> 24);
            array[offset + 1] = (byte)((data & 0x00FF0000) >>> 16);
            array[offset + 2] = (byte)((data & 0x0000FF00) >>> 8);
            array[offset + 3] = (byte)((data & 0x000000FF) >>> 0);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * バイト配列にshort型を設定する
     * @param   array       バイト配列
     * @param   offset      設定開始位置
     * @param   data        設定するshort型定数
     * @return  true (設定に成功), false (バイト配列が不足)
     */
    public static boolean setShort(byte array[], int offset, short data)
    {
        if (array.length >= offset + 2)
        {
            array[offset + 0] = (byte)((data & 0xFF00) >>> 8);
            array[offset + 1] = (byte)((data & 0x00FF) >>> 0);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * バイト配列にカレンダを設定する
     * @param   array       バイト配列
     * @param   offset      設定開始位置
     * @param   calendar    設定するカレンダ（null の場合は 1970/1/1 00:00が設定される）
     * @param   type        設定するカレンダのタイプ（CALENDAR_TYPE_MO,CALENDAR_TYPE_D,CALENDAR_TYPE_30MI）
     * @return  true (設定に成功), false (バイト配列が不足)
     */
    public static boolean setCalendar(byte array[], int offset, Calendar calendar, int type)
    {
        if (calendar == null)
        {
            // Cases fall through, writing hour and minute 0, then day 1, then year 1970 and month
            // 1. An unknown type writes nothing and still returns true.
            switch (type)
            {
            case CALENDAR_TYPE_30MI:    // 西暦年, 月, 日, 時, 分
                array[offset + 4] = 0;
                array[offset + 5] = 0;
            case CALENDAR_TYPE_D:       // 西暦年, 月, 日
                array[offset + 3] = 1;
            case CALENDAR_TYPE_MO:      // 西暦年, 月
                // 1970/1/1
                setShort(array, offset, (short)1970);
                array[offset + 2] = 1;
            default:                    // 未設定
                break;
            }

            return true;
        }
        else if (array.length >= offset + type)
        {
            int         minute;
            int         hour;
            // Works on a clone, so the rounding and the day shift below never alter the caller's
            // calendar.
            Calendar    r_calendar = (Calendar) calendar.clone();

            switch (type)
            {
            case CALENDAR_TYPE_30MI:    // 西暦年, 月, 日, 時, 分
                // 分を30分単位に切り捨てる
                r_calendar.set(Calendar.MINUTE,
                              (r_calendar.get(Calendar.MINUTE) >= 30) ? 30 : 0);

                // 00:00の場合は前日の24:00に変換
                if (
                    (r_calendar.get(Calendar.HOUR_OF_DAY) == 0) &&
                    (r_calendar.get(Calendar.MINUTE) == 0))
                {
                    // A time such as 00:10 rounds to 00:00 and moves back one day. It is then
                    // written as hour 24, minute 0 with the previous day's date. 00:40 instead
                    // rounds to 00:30 and keeps its own day.
                    r_calendar.add(Calendar.DATE, -1);
                }

                minute  = r_calendar.get(Calendar.MINUTE);
                hour    = r_calendar.get(Calendar.HOUR_OF_DAY);

                // 0:00は24:00として設定
                if (hour == 0 && minute == 0)
                {
                    hour = 24;
                }

                // 時、分を設定
                array[offset + 4] = (byte)hour;
                array[offset + 5] = (byte)minute;

            case CALENDAR_TYPE_D:       // 西暦年, 月, 日
                // Falls through from 30MI, so the day comes from the shifted clone and matches the
                // hour-24 encoding.
                array[offset + 3] = (byte)r_calendar.get(Calendar.DAY_OF_MONTH);

            case CALENDAR_TYPE_MO:      // 西暦年, 月
                setShort(array, offset, (short)r_calendar.get(Calendar.YEAR));
                // MONTH is zero-based, so +1 gives 1 to 12. An unknown type matches no case and
                // returns true without writing.
                array[offset + 2] = (byte)(r_calendar.get(Calendar.MONTH) + 1);
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * 2進数データのハッシュ値を計算するクラスのインスタンスを生成して取得する
     * @return  2進数データのハッシュ値を計算するクラスのインスタンス（null の場合は生成に失敗）
     */
    private static MessageDigest initMessageDigest()
    {
        MessageDigest messageDigest = null;
        try
        {
            // A missing SHA-1 provider is swallowed. MESSAGE_DIGEST then stays null, and getHash
            // reports that by returning null.
            messageDigest = MessageDigest.getInstance(ALGORITHM);
        }
        catch (NoSuchAlgorithmException e)
        {
        }
        return messageDigest;
    }
}
