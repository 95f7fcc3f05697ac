/*
 * Loads a day, hour and minute setting at construction from the table file keyed Acc_TIME, fetched
 * through a FileManager request, and exposes them through getters only. The fetched bytes become
 * an attribute record whose entries are matched by name. Values that are missing or fail to parse
 * leave their fields at zero.
 */
package belvinor.apportion.database.data;

import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.system.FileManager;
import belvinor.apportion.system.FileReadAccess;
import belvinor.apportion.system.FileUtil;

/**
 * 時刻塗替データクラスです。<br>
 * <br>
 * <br>
 **/
public class AccTimeData {

  /**
   * 表ファイル名文字列
   **/
  private final static String SFN_KEY = "Acc_TIME";
  /**
   * Attribute names are compared with equals, so matching is exact and case-sensitive.
   */
  private final static String DAY = "Day";
  private final static String HOUR = "Hour";
  private final static String MINUTE = "Minute";

  /**
   * タイムデータ
   **/
  private int Day = 0;
  private int Hour = 0;
  private int Minute = 0;

  /**
   * コンストラクタ
   **/
  private AccTimeData() {
  }

  /**
   * コンストラクタ
   * @param fm ファイルマネージャクラスを指定してください。
   **/
  public AccTimeData(FileManager fm) {

    this();
    // The load's true/false result is not kept; callers see only the field values.
    resumeAccTimeData(fm);
  }

  /**
   * 指定日(月)付けを取得します。
   * @return 指定日
   **/
  public int getDay() {
    return Day;
  }

  /**
   * 指定時を取得します。
   * @return 指定時
   **/
  public int getHour() {
    return Hour;
  }

  /**
   * 指定分を取得します。
   * @return 指定分
   **/
  public int getMinute() {
    return Minute;
  }

  /**
   * 時刻塗替設定を表ファイルから読み込みます。<br>
   * @param fm ファイルマネージャクラスを指定してください。
   * @return 読み込み結果<br>
   * true:読み込み成功<br>
   * false:読み込み失敗<br>
   **/
  private boolean resumeAccTimeData(FileManager fm) {

    boolean ret = true;

    try {

      FileReadAccess rf = new FileReadAccess(SFN_KEY);

      // The request must complete here before getData is asked for the bytes it received.
      fm.getRequest(rf);
      byte[] temp = rf.getData();

      // A null array skips parsing entirely, leaving all three fields at zero and the result true.
      if (temp != null) {
        AttrRecord file = FileUtil.changeAttrRecord(temp);
        if (file != null) {

          // Entries are scanned in order; other keys are ignored and a repeated key overwrites the
          // earlier value.
          for (int ix = 0; ix < file.size(); ix++) {
            String key = file.getAttrName(ix);
            String value = file.getAttrValue(ix);

            if (DAY.equals(key)) {
              // parseInt throws NumberFormatException on non-numeric text; the catch below ends
              // the scan, so fields set before the bad entry keep their values.
              Day = Integer.parseInt(value);
            }
            else if (HOUR.equals(key)) {
              Hour = Integer.parseInt(value);
            }
            else if (MINUTE.equals(key)) {
              Minute = Integer.parseInt(value);
            }
          }
        }
        else {
          ret = false;
        }
      }
    }
    catch (RuntimeException re) {
      ret = false;
    }
    return ret;
  }
}
