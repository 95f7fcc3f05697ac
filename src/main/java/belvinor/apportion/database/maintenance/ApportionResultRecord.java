/*
 * Shared helpers for collected monitoring data records convert between comma-separated text of
 * five items and arrays of longs or status bytes. Decimal values are held as integers scaled by
 * one billion (nano units), with -1 meaning not set. parseGiga and parseGiga2 turn text into that
 * form, and getNanoString and parseNano turn it back. Statuses map between byte codes and names
 * through two parallel tables.
 */
package belvinor.apportion.database.maintenance;

import java.math.BigDecimal;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.StringUtil;

/**
 * 採取済み監視データを構築するためのクラスです。<br>
 * このクラスをもとに以下のクラスが派生します。<br>
 * 
 * <br>
 * IcApportionResultRecord
 *
 */
public abstract class ApportionResultRecord {

  /**
   * Values are indexed 1 to 5, so every parsed array has exactly CORE_INDEX_MAX entries at
   * positions 0 to 4.
   */
  protected static final int     CORE_INDEX_MIN = 1;
  protected static final int     CORE_INDEX_MAX = 5;

  protected static final int     COUNT_NO_MIN = 1;
  protected static final int     COUNT_NO_MAX = 4;

  private static final byte STATUS_NORMAL     = 0;
  private static final byte STATUS_ERROR      = 1;
  private static final byte STATUS_MAINTAINED = 2;
  private static final byte STATUS_CARRYOVER  = 3;
  private static final byte STATUS_NOT_SET    = -1;

  /**
   * STATUS_ALL_I and STATUS_ALL_S are parallel, so entry i of one pairs with entry i of the other,
   * giving NORMAL as 0 and CARRYOVER as 3; a new status must be added at the same position in
   * both.
   */
  protected static final int[]   STATUS_ALL_I = {
    STATUS_NORMAL,
    STATUS_ERROR,
    STATUS_MAINTAINED,
    STATUS_CARRYOVER,
    STATUS_NOT_SET
  };

  private static final String  STATUS_NORMAL_S     = "NORMAL";
  private static final String  STATUS_ERROR_S      = "ERROR";
  private static final String  STATUS_MAINTAINED_S = "MAINTAINED";
  private static final String  STATUS_CARRYOVER_S  = "CARRYOVER";
  private static final String  STATUS_NOT_SET_S    = "";

  protected static final String[] STATUS_ALL_S = {
    STATUS_NORMAL_S,
    STATUS_ERROR_S,
    STATUS_MAINTAINED_S,
    STATUS_CARRYOVER_S,
    STATUS_NOT_SET_S
  };

/**
 * ステータスのカンマ区切りの文字列表現を配列に変換します。
 */
  protected static byte[] parseStatusArray(String ic) {
    byte[]   status_i = new byte[CORE_INDEX_MAX];

    String[] ic_a = belvinor.apportion.database.StringUtil.split(ic, ",");
    // A list with any count other than five items, or with any unrecognised name, makes the whole
    // result null.
    if(ic_a.length != status_i.length) return null;

    for(int i=0; i<status_i.length; i++) {
      Integer ret = ApportionUtil.getInteger(STATUS_ALL_I, STATUS_ALL_S, ic_a[i]);
      if(ret == null) return null;
      status_i[i] = (byte) ret.intValue();
    }

    return status_i;
  }

/**
 * カンマ区切りの値の文字列表現をナノ単位の配列に変換します。
 */
  protected static long[] parseLongArray(String value, long min, long max) {
    long[] val_i = new long[CORE_INDEX_MAX];

    String[] value_a = belvinor.apportion.database.StringUtil.split(value, ",");
    if(value_a.length != val_i.length) return null;

    for(int i=0; i<val_i.length; i++) {
      Long ret = parseGiga(value_a[i], min, max);
      if(ret == null) return null;
      val_i[i] = ret.longValue();
    }

    return val_i;
  }

  protected static Long parseGiga(String value, long min, long max) {
    // A null or empty item returns -1 before the range check, so a value that is not set passes
    // whatever min is given.
    if(value == null || value.equals("")) return new Long(-1);
    try {
      // The decimal is scaled by 1e9 and longValue drops any remaining fraction, so 1.5 becomes
      // 1500000000 and 0.0000000019 becomes 1.
      BigDecimal val = new BigDecimal(value).multiply(
      BigDecimal.valueOf(1000000000L));
      Long       ret = new Long(val.longValue());
      if(!ApportionUtil.checkRange(ret.longValue(), min, max)) return null;
      return ret;
    } catch(NumberFormatException ex) {
      return null;
    }
  }

/**
 * ナノ単位の値を実数に変換します。未設定(-1)の場合はnullを返します。
 */
  protected static Double parseNano(long nano) {
    // For example 1500000000 becomes 1.5.
    if(nano == -1) return null;
    BigDecimal dnano = BigDecimal.valueOf(nano).multiply(
    new BigDecimal(1e-09));

    return new Double(dnano.doubleValue());
  }

/**
 * ナノ単位の値を小数点付きの文字列表現に変換します。
 */
  protected static String getNanoString(long value, int digits, boolean trim, char zeroChar) {
    if(value == -1) return null;
    // Every shown caller passes 9 digits, so this adjustment does not run for them.
    if(digits < 9)  value += Long.parseLong(StringUtil.padRight(5, 9-digits));
    // The value is zero-padded to at least 10 digits and space-padded to 20, so the first 11
    // characters hold the integer part and the last 9 the fraction. For example 1500000000 gives
    // "1" and "500000000", which is "1.500000000" and, when trimmed, "1.5"; 0 trims to "0".
    String  nano  = StringUtil.padLeft(StringUtil.padLeft(Long.toString(value), 10, '0'), 20, ' ');
    String  ret   = nano.substring(0, 11).trim() + zeroChar + nano.substring(11, 11+digits);
    if(trim) ret = StringUtil.trimRight(StringUtil.trimRight(ret, '0'), zeroChar);

    return ret;
  }

  protected static long[] parseLongArray2(String value, long min, long max) {
    long[] val_i = new long[CORE_INDEX_MAX];

    String[] value_a = belvinor.apportion.database.StringUtil.split(value, ",");
    if(value_a.length != val_i.length) return null;

    for(int i=0; i<val_i.length; i++) {
      Long ret = parseGiga2(value_a[i], min, max);
      if(ret == null) return null;
      val_i[i] = ret.longValue();
    }

    return val_i;
  }

  protected static Long parseGiga2(String value, long min, long max) {
    // This variant works on the text rather than on BigDecimal: the integer and fraction parts may
    // have at most nine digits each, and a longer fraction is rejected instead of cut.
    if(value == null || value.equals("")) return new Long(-1);
    String[] val_a;
    if(value.indexOf(".") == -1) {
      val_a = new String[] {value, ""};
    } else {
      val_a = belvinor.apportion.database.StringUtil.split(value, ".");
      if(val_a[0].length() > 9 || val_a[1].length() > 9) return null;
    }

    // The fraction is right-padded to nine digits and joined to the integer part, so 12.5 gives 12
    // and 500000000, parsed as 12500000000, and 3 gives 3000000000.
    val_a[1] = StringUtil.padRight(val_a[1], 9, '0');

    try {
      Long ret = new Long(Long.parseLong(StringUtil.join(val_a, null)));
      // With min 0 a signed entry such as -1 becomes -1000000000 and is rejected here, unlike an
      // empty item.
      if(!ApportionUtil.checkRange(ret.longValue(), min, max)) return null;
      return ret;
    } catch(NumberFormatException e) {
      return null;
    }
  }

}
