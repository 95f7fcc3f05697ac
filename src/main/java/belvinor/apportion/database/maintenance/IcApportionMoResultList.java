/*
 * Monthly list of collected IC monitoring data, using record name RECORD_NAME_MO and file type
 * AppMo.
 */
package belvinor.apportion.database.maintenance;

import belvinor.apportion.communication.XmlDeliverer;

/**
 * IC月毎監視採取済み監視データ一覧を構築するためのクラスです。
 */
public class IcApportionMoResultList extends IcApportionResultList {

  public static final String TABLE_NAME = "IcApportionMoResultList";
  private IcApportionMoResultList() {
    super();
    TagName = TABLE_NAME;
  }
  public IcApportionMoResultList(XmlDeliverer Manager) {
    this();
    this.Manager   = Manager;
  }

  protected String getRecordName() {
    return IcApportionResultRecord.RECORD_NAME_MO;
  }
  protected String getFileType() {
    // AppMo makes the base class treat this list as monthly, so Day is not required and the first
    // of the month keys the file.
    return "AppMo";
  }

}
