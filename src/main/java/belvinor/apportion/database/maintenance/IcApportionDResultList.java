/*
 * Daily list of collected IC monitoring data, using record name RECORD_NAME_D and file type AppD.
 */
package belvinor.apportion.database.maintenance;

import belvinor.apportion.communication.XmlDeliverer;

/**
 * IC日毎監視採取済み監視データ一覧を構築するためのクラスです。
 */
public class IcApportionDResultList extends IcApportionResultList {

  public static final String TABLE_NAME = "IcApportionDResultList";
  private IcApportionDResultList() {
    super();
    TagName = TABLE_NAME;
  }
  public IcApportionDResultList(XmlDeliverer Manager) {
    this();
    this.Manager = Manager;
  }

  protected String getRecordName() {
    return IcApportionResultRecord.RECORD_NAME_D;
  }
  protected String getFileType() {
    // AppD makes the base class treat this list as daily and not MCP, so Day is required.
    return "AppD";
  }

}
