/*
 * Converts one IC result record between the attribute form exchanged in maintenance requests and
 * the AppDataRecord form stored in data files. getIcApportionResultRecord checks an AttrRecord and
 * parses it into an instance, from which getAppDataRecord and getAddress give what a file save
 * needs. getAttrRecord goes the other way when a file is read. Each of the six value attributes
 * holds five comma-separated items, one per index 1 to 5.
 */
package belvinor.apportion.database.maintenance;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;

/**
 * IC監視採取済み監視データを構築するためのクラスです。<br>
 * フィールドの説明などは、以下に記述するクラスを参照して下さい。<br>
 * 
 * <br>
 * ApportionMaintenance
 */
public class IcApportionResultRecord extends ApportionResultRecord {

  /**
   * The daily and monthly lists set these as the record name on TmpList.
   */
  public static final String RECORD_NAME_D   = "IcApportionDResultRecord";
  public static final String RECORD_NAME_MO  = "IcApportionMoResultRecord";

  public static final String RECORD_NAME_D_A  = "AcquireIcApportionDResultRecord";
  public static final String RECORD_NAME_MO_A = "AcquireIcApportionMoResultRecord";

  /**
   * Attribute names, which getAttrRecord writes in this order.
   */
  private static final String ADDRESS     = "Address";
  private static final String IC          = "Ic";
  private static final String IC_STANDBY  = "IcStandby";
  private static final String IC_STATUS   = "IcStatus";
  private static final String OC          = "Oc";
  private static final String OC_STANDBY  = "OcStandby";
  private static final String OC_STATUS   = "OcStatus";

  /**
   * Ranges are in nano units: 999999999999999999 is the largest value that nine integer digits and
   * nine fraction digits can give in parseGiga2, namely 999999999.999999999.
   */
  private static final long   IC_MIN = 0;
  private static final long   IC_MAX = 999999999999999999L;

  private static final long   IC_STANDBY_MIN = 0;
  private static final long   IC_STANDBY_MAX = 999999999999999999L;

  private static final long   OC_MIN = 0;
  private static final long   OC_MAX = 999999999999999999L;

  private static final long   OC_STANDBY_MIN = 0;
  private static final long   OC_STANDBY_MAX = 999999999999999999L;

  /**
   * Positions 0 to 4 of each array hold indexes 1 to 5; the parse helpers always give five
   * entries.
   */
  private int    Address;
  private long[] Ic;
  private long[] IcStandby;
  private byte[] IcStatus;
  private long[] Oc;
  private long[] OcStandby;
  private byte[] OcStatus;

  /**
   * The arrays are stored as given, without copying, and getAppDataRecord needs each of them to
   * hold at least five entries.
   */
  public IcApportionResultRecord(int    Address,
                                 long[] Ic,
                                 long[] IcStandby,
                                 byte[] IcStatus,
                                 long[] Oc,
                                 long[] OcStandby,
                                 byte[] OcStatus) {
    this.Address  = Address;
    this.Ic       = Ic;
    this.IcStandby= IcStandby;
    this.IcStatus = IcStatus;
    this.Oc       = Oc;
    this.OcStandby= OcStandby;
    this.OcStatus = OcStatus;
  }

  public static IcApportionResultRecord getIcApportionResultRecord(AttrTable TmpList,
                                                                   AttrRecord re) {
    String address    = null;
    String ic         = null;
    String icStandby  = null;
    String icStatus   = null;
    String oc         = null;
    String ocStandby  = null;
    String ocStatus   = null;

    // An unknown name adds 0101 but does not reject the record, and a repeated name keeps its last
    // value.
    for(int i=0; i<re.size(); i++) {
      String attrName  = re.getAttrName(i);
      String attrValue = re.getAttrValue(i);

      if(ADDRESS.equals(attrName)) {
        address = attrValue;
      } else if(IC.equals(attrName)) {
        ic = attrValue;
      } else if(IC_STANDBY.equals(attrName)) {
        icStandby = attrValue;
      } else if(IC_STATUS.equals(attrName)) {
        icStatus = attrValue;
      } else if(OC.equals(attrName)) {
        oc = attrValue;
      } else if(OC_STANDBY.equals(attrName)) {
        ocStandby = attrValue;
      } else if(OC_STATUS.equals(attrName)) {
        ocStatus = attrValue;
      } else {
        ApportionMaintenance.addMessage(TmpList, attrName, "0101");
      }
    }

    // Missing attributes are checked in the order Address, Ic, IcStandby, IcStatus, Oc, OcStandby,
    // OcStatus, and only the first missing one is reported with 0102.
    if(address == null) {
      ApportionMaintenance.addMessage(TmpList, ADDRESS, "0102");
      return null;
    }

    if(ic == null) {
      ApportionMaintenance.addMessage(TmpList, IC,  "0102");
      return null;
    }
    if(icStandby == null) {
      ApportionMaintenance.addMessage(TmpList, IC_STANDBY,  "0102");
      return null;
    }
    if(icStatus == null) {
      ApportionMaintenance.addMessage(TmpList, IC_STATUS,  "0102");
      return null;
    }

    if(oc == null) {
      ApportionMaintenance.addMessage(TmpList, OC,  "0102");
      return null;
    }
    if(ocStandby == null) {
      ApportionMaintenance.addMessage(TmpList, OC_STANDBY,  "0102");
      return null;
    }
    if(ocStatus == null) {
      ApportionMaintenance.addMessage(TmpList, OC_STATUS,  "0102");
      return null;
    }

    // Values are then parsed in the same order, and the first bad one is reported with 0201 and
    // its text in brackets.
    Integer address_i = ApportionUtil.parseIcAddress(address);
    if(address_i == null) {
      ApportionMaintenance.addMessage(TmpList, ADDRESS + "[" + address + "]", "0201");
      return null;
    }

    // Each value needs five comma-separated decimals with at most nine integer and nine fraction
    // digits; an empty item becomes -1 and skips the range check.
    long[]  ic_i        = parseLongArray2(ic,
                                          IC_MIN,
                                          IC_MAX);
    if(ic_i == null) {
      ApportionMaintenance.addMessage(TmpList, IC + "[" + ic + "]",         "0201");
      return null;
    }
    long[] icStandby_i  = parseLongArray2(icStandby,
                                          IC_STANDBY_MIN,
                                          IC_STANDBY_MAX);
    if(icStandby_i == null) {
      ApportionMaintenance.addMessage(TmpList, IC_STANDBY + "[" + icStandby + "]","0201");
      return null;
    }
    // A status needs five known names, such as NORMAL or CARRYOVER.
    byte[] icStatus_i   = parseStatusArray(icStatus);
    if(icStatus_i == null) {
      ApportionMaintenance.addMessage(TmpList, IC_STATUS + "[" + icStatus + "]",  "0201");
      return null;
    }
    long[] oc_i         = parseLongArray2(oc,
                                          OC_MIN,
                                          OC_MAX);
    if(oc_i == null) {
      ApportionMaintenance.addMessage(TmpList, OC + "[" + oc + "]",         "0201");
      return null;
    }
    long[] ocStandby_i  = parseLongArray2(ocStandby,
                                          OC_STANDBY_MIN,
                                          OC_STANDBY_MAX);
    if(ocStandby_i == null) {
      ApportionMaintenance.addMessage(TmpList, OC_STANDBY + "[" + ocStandby + "]","0201");
      return null;
    }
    byte[]      ocStatus_i    = parseStatusArray(ocStatus);
    if(ocStatus_i == null) {
      ApportionMaintenance.addMessage(TmpList, OC_STATUS + "[" + ocStatus + "]",  "0201");
      return null;
    }

    return new IcApportionResultRecord(address_i.intValue(),
                                       ic_i,
                                       icStandby_i,
                                       icStatus_i,
                                       oc_i,
                                       ocStandby_i,
                                       ocStatus_i
                                       );
  }

/**
 * AppDataRecordからAttrRecordをつくります。
 */
  public static AttrRecord getAttrRecord(belvinor.apportion.database.data.AppDataRecord re,
                                                   int Adr) {
    // The text of each attribute is built from indexes 1 to 5 of the stored record, using the same
    // names and format that getIcApportionResultRecord accepts.
    String[] ic         = new String[CORE_INDEX_MAX];
    String[] icStandby  = new String[CORE_INDEX_MAX];
    String[] icStatus   = new String[CORE_INDEX_MAX];
    String[] oc         = new String[CORE_INDEX_MAX];
    String[] ocStandby  = new String[CORE_INDEX_MAX];
    String[] ocStatus   = new String[CORE_INDEX_MAX];

    for(int idx=CORE_INDEX_MIN; idx<=CORE_INDEX_MAX; idx++) {
      // Nine digits are kept and trailing zeros removed, so 1500000000 becomes 1.5, which
      // parseGiga2 reads back as 1500000000.
      ic[idx-1]         = getNanoString(re.getIc(idx), 9, true, '.');
      icStandby[idx-1]  = getNanoString(re.getIcStandby(idx), 9, true, '.');
      // Status codes map back to names through the same parallel tables that parseStatusArray
      // uses.
      icStatus[idx-1]   = ApportionUtil.getString(STATUS_ALL_I,
                                                  STATUS_ALL_S,
                                                  re.getIcStatus(idx));
      oc[idx-1]         = getNanoString(re.getOc(idx), 9, true, '.');
      ocStandby[idx-1]  = getNanoString(re.getOcStandby(idx), 9, true, '.');
      ocStatus[idx-1]   = ApportionUtil.getString(STATUS_ALL_I,
                                                  STATUS_ALL_S,
                                                  re.getOcStatus(idx));
    }

    AttrRecord record = new AttrRecord();
    // Address is written as the decimal text of Adr, which resume takes from the file's address
    // list.
    record.addElement(new Attr(ADDRESS,    String.valueOf(Adr)));
    record.addElement(new Attr(IC,         belvinor.apportion.database.StringUtil.join(ic, ",")));
    record.addElement(new Attr(IC_STANDBY, belvinor.apportion.database.StringUtil.join(icStandby, ",")));
    record.addElement(new Attr(IC_STATUS,  belvinor.apportion.database.StringUtil.join(icStatus, ",")));
    record.addElement(new Attr(OC,         belvinor.apportion.database.StringUtil.join(oc, ",")));
    record.addElement(new Attr(OC_STANDBY, belvinor.apportion.database.StringUtil.join(ocStandby, ",")));
    record.addElement(new Attr(OC_STATUS,  belvinor.apportion.database.StringUtil.join(ocStatus, ",")));
    record.trimToSize();

    return record;
  }

/**
 * AppDataRecordをつくります。
 */
  public belvinor.apportion.database.data.AppDataRecord getAppDataRecord() {
    belvinor.apportion.database.data.AppDataRecord re =
    new belvinor.apportion.database.data.AppDataRecord();

    // Array position idx-1 goes to index idx of the stored record.
    for(int idx=CORE_INDEX_MIN; idx<=CORE_INDEX_MAX; idx++) {
      re.setIc(        idx, this.Ic[idx-1]);
      re.setIcStandby( idx, this.IcStandby[idx-1]);
      re.setIcStatus(  idx, this.IcStatus[idx-1]);
      re.setOc(        idx, this.Oc[idx-1]);
      re.setOcStandby( idx, this.OcStandby[idx-1]);
      re.setOcStatus(  idx, this.OcStatus[idx-1]);
    }

    return re;
  }

  /**
   * backup uses this as the key under which the record is stored in the data file.
   */
  public int getAddress() {
    return Address;
  }
}
