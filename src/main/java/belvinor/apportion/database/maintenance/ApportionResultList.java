/*
 * Builds, checks and saves a list of collected monitoring data for one AE sub number and one month
 * or day, and leaves the file format work to subclasses. checkParam validates the request
 * attributes and then each record through checkRecord. getRequest reads an existing file into
 * TmpList through resume. backup writes TmpList's records through the subclass backup and then
 * calls removeRecord on FileIndex. All three find the file through getFileName, keyed by sub
 * number, file type and date text, and they report problems by adding message codes to TmpList.
 */
package belvinor.apportion.database.maintenance;

import java.util.Calendar;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.FileIndex;
import belvinor.apportion.database.StringUtil;

/**
 * 採取済み監視データ一覧を構築するためのクラスです。
 * このクラスをもとに以下のクラスが派生します。
 * 
 * IcApportionDResultList
 * IcApportionMoResultList
 */
public abstract class ApportionResultList extends belvinor.apportion.database.OpenDuet {

  /**
   * Attribute names read from a request; Day is required only for daily lists.
   */
  protected static final String AE_SUB_NO     = "AeSubNo";
  protected static final String YEAR          = "Year";
  protected static final String MONTH         = "Month";
  protected static final String DAY           = "Day";
  /**
   * Day used for monthly lists, so any month is looked up under the date of its first day, for
   * example Year 2020 and Month 3 give parseDate("2020", "3", "1").
   */
  protected static final int    MIN_DAY        = 1;

  /**
   * These are set once per instance from the subclass's answers while the base object is built,
   * before any subclass constructor body runs. getFileType must therefore not depend on subclass
   * fields set in a constructor, and FILE_TYPE must stay declared before the flags that read it.
   */
  protected final String  RECORD_NAME = this.getRecordName();
  protected final String  FILE_TYPE   = this.getFileType();
  /**
   * IS_DAILY holds for AppD and AppMD, and IS_MCP holds for AppMD and AppMMo. IS_DAILY decides
   * whether Day is required and which data class is used, and IS_MCP changes how AeSubNo is
   * parsed.
   */
  protected final boolean IS_DAILY    = this.isDaily();
  protected final boolean IS_MONTHLY  = this.isMonthly();
  protected final boolean IS_IC       = this.isIc();
  protected final boolean IS_MCP      = this.isMcp();

  protected abstract String getRecordName();
  protected abstract String getFileType();
  /**
   * resume fills TmpList.record from the named file and backup writes TmpList.record to it with
   * the given timestamp; each returns the overall result.
   */
  protected abstract boolean resume(int AeSubNo, String FileName, AttrTable TmpList);
  protected abstract boolean backup(int AeSubNo, String FileName, Calendar TimeStamp,
  	                                AttrTable TmpList);
  protected abstract boolean checkRecord(AttrTable TmpList);

/**
 * AE装置の採取済み監視データ一覧データを取得してTmpListに格納します。
 * エラーとなった場合のメッセージはTmpListに設定されます。
 *
 * @param  Conf            コンフィグ情報を持ったXmlManagerオブジェクトです。
 * @param  TmpList         保守用のAttrTableオブジェクトです。
 * @return true            成功。
 * @return false           失敗。
 */
  public synchronized boolean getRequest(belvinor.apportion.database.XmlManager Conf,
                                         belvinor.apportion.database.AttrTable TmpList) {
    String aeSubNo = null;
    String year    = null;
    String month   = null;
    String day     = null;

    // An unknown attribute name adds message 0101 but neither stops the loop nor fails the
    // request, and a repeated name keeps its last value.
    for(int i=0; i<TmpList.getListAttr().size(); i++) {
      String attrName  = TmpList.getListAttr().getAttrName(i);
      String attrValue = TmpList.getListAttr().getAttrValue(i);

      if(AE_SUB_NO.equals(attrName)) {
        aeSubNo = attrValue;
      } else if(YEAR.equals(attrName)) {
        year = attrValue;
      } else if(MONTH.equals(attrName)) {
        month = attrValue;
      } else if(IS_DAILY && DAY.equals(attrName)) {
        day = attrValue;
      } else {
        ApportionMaintenance.addMessage(TmpList, attrName, "0101");
      }
    }

    // Presence is checked in a fixed order, AeSubNo, Year, Month, then Day for daily lists, and
    // only the first missing one is reported with 0102.
    if(aeSubNo == null) {
      ApportionMaintenance.addMessage(TmpList, AE_SUB_NO, "0102");
      return false;
    }
    if(year == null) {
      ApportionMaintenance.addMessage(TmpList, YEAR,  "0102");
      return false;
    }
    if(month == null) {
      ApportionMaintenance.addMessage(TmpList, MONTH, "0102");
      return false;
    }
    if(IS_DAILY && day == null) {
      ApportionMaintenance.addMessage(TmpList, DAY, "0102");
      return false;
    }

    // Format checks report the rejected value in brackets with 0201, for example AeSubNo[abc], and
    // stop at the first failure.
    Integer kiki = ApportionUtil.parseAeSubNo(aeSubNo, IS_MCP);
    if(kiki == null) {
      ApportionMaintenance.addMessage(TmpList, AE_SUB_NO + "[" + aeSubNo + "]", "0201");
      return false;
    }
    if(ApportionUtil.parseYear(year) == null) {
      ApportionMaintenance.addMessage(TmpList, YEAR + "[" + year +"]", "0201");
      return false;
    }
    if(ApportionUtil.parseMonth(month) == null) {
      ApportionMaintenance.addMessage(TmpList, MONTH + "[" + month +"]", "0201");
      return false;
    }
    Calendar deze;
    // Only the daily branch checks the parseDate result; the monthly branch builds the first of
    // the month from a year and month that have already passed their checks.
    if(IS_DAILY) {
      if((deze = ApportionUtil.parseDate(year, month, day)) == null) {
        ApportionMaintenance.addMessage(TmpList, DAY + "[" + day +"]", "0201");
        return false;
      }
    } else {
      deze = ApportionUtil.parseDate(year, month, Integer.toString(MIN_DAY));
    }

    // The old records are cleared and the record name is set before the lookup, so a date with no
    // indexed file ends with an empty list and a true result.
    TmpList.record.removeAllElements();
    TmpList.recordName = RECORD_NAME;
    String fileName = this.getFileName(kiki.intValue(), belvinor.apportion.database.StringUtil.toDateTimeString(deze), false);
    // With New false no file name is allocated, so a missing file is treated as success rather
    // than as an error.
    if(fileName == null) return true;

    return this.resume(kiki.intValue(), fileName, TmpList);
  }

/**
 * AE装置の採取済み監視データ一覧データが存在するかのチェックを行います。<br>
 * 以下の項目に異常が有った場合、エラーとします。<br>
 * 1. 必須項目が有るか。(AeSubNo、Year、Month。日毎はDay)
 * 2. AeSubNoが正しい値か。
 * 3. Year,Month,Dayが正しい値か。<br>
 * エラーとなった場合のステータス及びメッセージはTmpListに設定されます。
 *
 * @param  TmpList          保守用のAttrTableオブジェクトです。
 * @return true             正常。
 * @return false            異常。
 */
  public boolean checkParam(AttrTable TmpList) {
    String aeSubNo = null;
    String year    = null;
    String month   = null;
    String day     = null;

    // The attributes are collected as in getRequest, except that a Maintenance attribute is
    // skipped without a message.
    for(int i=0; i<TmpList.getListAttr().size(); i++) {
      String attrName  = TmpList.getListAttr().getAttrName(i);
      String attrValue = TmpList.getListAttr().getAttrValue(i);

      if(AE_SUB_NO.equals(attrName)) {
        aeSubNo = attrValue;
      } else if(YEAR.equals(attrName)) {
        year = attrValue;
      } else if(MONTH.equals(attrName)) {
        month = attrValue;
      } else if(IS_DAILY && DAY.equals(attrName)) {
        day = attrValue;
      } else if("Maintenance".equals(attrName)) {
        // 保守指定の属性は対象外です。
      } else {
        ApportionMaintenance.addMessage(TmpList, attrName, "0101");
      }
    }

    if(aeSubNo == null) {
      ApportionMaintenance.addMessage(TmpList, AE_SUB_NO, "0102");
      return false;
    }
    if(year == null) {
      ApportionMaintenance.addMessage(TmpList, YEAR,  "0102");
      return false;
    }
    if(month == null) {
      ApportionMaintenance.addMessage(TmpList, MONTH, "0102");
      return false;
    }
    if(IS_DAILY && day == null) {
      ApportionMaintenance.addMessage(TmpList, DAY, "0102");
      return false;
    }

    if(ApportionUtil.parseAeSubNo(aeSubNo, IS_MCP) == null) {
      ApportionMaintenance.addMessage(TmpList, AE_SUB_NO + "[" + aeSubNo + "]", "0201");
      return false;
    }
    if(ApportionUtil.parseYear(year) == null) {
      ApportionMaintenance.addMessage(TmpList, YEAR + "[" + year +"]", "0201");
      return false;
    }
    if(ApportionUtil.parseMonth(month) == null) {
      ApportionMaintenance.addMessage(TmpList, MONTH + "[" + month +"]", "0201");
      return false;
    }
    if(IS_DAILY && ApportionUtil.parseDate(year, month, day) == null) {
      ApportionMaintenance.addMessage(TmpList, DAY + "[" + day +"]", "0201");
      return false;
    }

    // The records are checked by the subclass's checkRecord only after every request attribute has
    // passed.
    return this.checkRecord(TmpList);
  }

/**
 * AE装置の採取済み監視データ一覧データのバックアップを行います。
 *
 * @param  TmpList         保守用のAttrTableオブジェクトです。
 * @return true            バックアップに成功した。
 * @return false           バックアップに失敗した。
 */
  public boolean backup(AttrTable TmpList) {
    // Progress for this operation is reported as a single step.
    Manager.InsApportionMaintenance.setMaxProgressCount(1);

    String aeSubNo = null;
    String year    = null;
    String month   = null;
    String day     = null;

    // The values are collected without presence or format checks, Day is read for any list type,
    // and other names are ignored without a message.
    for(int i=0; i<TmpList.getListAttr().size(); i++) {
      String attrName  = TmpList.getListAttr().getAttrName(i);
      String attrValue = TmpList.getListAttr().getAttrValue(i);

      if(AE_SUB_NO.equals(attrName)) {
        aeSubNo = attrValue;
      } else if(YEAR.equals(attrName)) {
        year = attrValue;
      } else if(MONTH.equals(attrName)) {
        month = attrValue;
      } else if(DAY.equals(attrName)) {
        day = attrValue;
      }
    }
    // The result is unboxed directly, so AeSubNo must already be valid, as checkParam ensures.
    int kiki = ApportionUtil.parseAeSubNo(aeSubNo, IS_MCP);
    Calendar deze;
    if(IS_DAILY) {
      deze = ApportionUtil.parseDate(year, month, day);
    } else {
      deze = ApportionUtil.parseDate(year, month, Integer.toString(MIN_DAY));
    }
    // With New true, getNextFileName supplies a name when none is indexed for the date, so a
    // backup normally has a file to write; a null name still counts as success.
    String fileName = this.getFileName(kiki, belvinor.apportion.database.StringUtil.toDateTimeString(deze), true);
    if(fileName == null) return true;

    boolean ok = this.backup(kiki, fileName, deze, TmpList);
    // removeRecord is called only after a successful save.
    if(ok) FileIndex.getInstance().removeRecord(kiki, FILE_TYPE, fileName, null);

    return ok;
  }

  /**
   * Looks up the file indexed for this sub number, file type and date text. With New false a
   * missing entry gives null, and with New true it gives the next file name from the index
   * instead.
   */
  private String getFileName(int AeSubNo, String DataTime, boolean New) {
    FileIndex index = FileIndex.getInstance();
    String    fileName = index.getFileName(AeSubNo, FILE_TYPE, DataTime);

    if(New && fileName == null) fileName = index.getNextFileName(AeSubNo, FILE_TYPE);

    return fileName;
  }

  /**
   * These compare FILE_TYPE with the four known types; any other type makes all four flags false,
   * which the base class then handles as monthly and not MCP.
   */
  private boolean isDaily() {
    return (FILE_TYPE == "AppD" || FILE_TYPE == "AppMD");
  }
  private boolean isMonthly() {
    return (FILE_TYPE == "AppMo" || FILE_TYPE == "AppMMo");
  }

  private boolean isIc() {
    return (FILE_TYPE == "AppD" || FILE_TYPE == "AppMo");
  }

  private boolean isMcp() {
    return (FILE_TYPE == "AppMD" || FILE_TYPE == "AppMMo");
  }
}
