/*
 * Sends apportion settings and time-stamped apportion values to the measuring units through
 * XmlSender instance 0 as "ElectricEnergy" set requests. Every public method first checks the
 * OdVersion.CENCONTROLLER flag and returns false when it is off. Device numbers must lie within
 * 1..4. The ON/OFF setting is read from the apportion manager on each call, and the same
 * single-attribute record is built for the one-unit and the all-units send.
 */
package belvinor.apportion.database;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.communication.XmlSender;

/** 電気積算値データ操作クラス */
public class ElectricEnergy {
    // TAGネーム
    private static final String TAG_NAME       = "ElectricEnergy";
    
    // テーブル名
    private static final String TABLE_NAME     = "ElectricEnergyList";
    
    // 属性Key名
    private static final String APPORTION      = "Apportion";
    private static final String MONTH          = "Month";
    private static final String DAY            = "Day";
    private static final String HOUR           = "Hour";
    private static final String MINUTE         = "Minute";
    private static final String YEAR           = "Year";
    
    // 属性値範囲
    private static final int AE_SUB_NO_MAX      = 4;
    private static final int AE_SUB_NO_MIN      = 1;
    public static final String APPORTION_OFF_S  = "OFF";
    public static final String APPORTION_ON_S   = "ON";
    
    private XmlDeliverer Manager;

    // コンストラクタ
    public ElectricEnergy(XmlDeliverer manager){
        Manager = manager;
    }
    
    /** 配賦設定をすべての電気積算値計測制御ユニットに送信する(コントローラー用)
     * @return 送信したらTRUE */
    public boolean sendRecordAll(){
        if(!OdVersion.CENCONTROLLER) return false;   // 非対応の場合抜ける
        boolean ret = true;
        AttrRecord record = getRequestRecord();
        XmlSender sender = XmlSender.getInstance(0);
        // Device numbers come from the apportion manager's enabled-unit list; if that list is
        // empty the loop does not run and true is returned.
        int[] arrayDeviceNo = Manager.InsApportionManager.getEnableAeSubNo(false, true);
        
        // 配賦有効であれば有効なすべての電気積算値計測制御ユニットを配賦有効に
        // 配賦無効であれば有効なすべての電気積算値計測制御ユニットを配賦無効に
        for (int i = 0; i < arrayDeviceNo.length; i++) {
            // The send is the right operand of &=, so it runs for every unit even after an earlier
            // failure; ret ends false if any single send failed.
            ret &= sender.sendSetRequest(arrayDeviceNo[i], TAG_NAME, record);
        }
        return ret;
    }
    
    /** 配賦設定を電気積算値計測制御ユニットに送信する(コントローラー用)
     * @param deviceNo 対象電気積算値計測制御ユニット番号
     * @return 送信したらTRUE */
    public boolean sendRecord(int deviceNo){
        if(!OdVersion.CENCONTROLLER) return false;   // 非対応の場合抜ける
        // Numbers outside 1..4 are rejected before any request is built.
        if (!ApportionUtil.checkRange(deviceNo, AE_SUB_NO_MIN, AE_SUB_NO_MAX))
            return false;
        AttrRecord record = getRequestRecord();
        XmlSender sender = XmlSender.getInstance(0);
        return sender.sendSetRequest(deviceNo, TAG_NAME, record);
    }
    
    /** 配賦時間指定の電気積算データリクエスト(コントローラー用)
     * @param deviceNo 対象電気積算値計測制御ユニット番号 1<=deviceNo<=4 
     * @param cal 配賦時間カレンダー cal!=null
     * @param portions 配賦先と配賦按分値の関係 ex) Hashtable{(0)=200 (1)=300 ...} 
     *    key=Integer(配賦先) value=Long(按分値)
     * @return 送信したらTRUE */
    public boolean sendElectricEnergyList(int deviceNo, Calendar cal, Hashtable portions){
        if(!OdVersion.CENCONTROLLER) return false;   // 非対応の場合抜ける
        if (!ApportionUtil.checkRange(deviceNo, AE_SUB_NO_MIN, AE_SUB_NO_MAX)) return false;
        // Both arguments are dereferenced below, so nulls are refused here.
        if (cal == null || portions == null) return false;
        AttrTable attrTable = new AttrTable(TABLE_NAME);
        attrTable.listAttr.addElement(new Attr(YEAR,   Integer.toString(cal.get(Calendar.YEAR))));
        // Calendar.MONTH counts from 0, so one is added: March gives 2 and is sent as "3".
        attrTable.listAttr.addElement(new Attr(MONTH,  Integer.toString(cal.get(Calendar.MONTH)+1)));
        attrTable.listAttr.addElement(new Attr(DAY,    Integer.toString(cal.get(Calendar.DAY_OF_MONTH))));
        // HOUR_OF_DAY is the 24-hour value, so 3 pm is sent as "15".
        attrTable.listAttr.addElement(new Attr(HOUR,   Integer.toString(cal.get(Calendar.HOUR_OF_DAY))));
        attrTable.listAttr.addElement(new Attr(MINUTE, Integer.toString(cal.get(Calendar.MINUTE))));
        // The record vector is emptied before one entry per portion is added, so the table carries
        // only this call's entries under the ElectricEnergyRecord record name.
        attrTable.record.clear();
        attrTable.recordName = ElectricEnergyRecord.RECORD_NAME;
        
        // Hashtable key order is not defined, so records may go out in any order. Keys must be
        // Integer and values Long, or the casts below throw ClassCastException. For example,
        // {0=200, 1=300} yields two records: Address 0 with value 200 and Address 1 with value
        // 300.
        Enumeration enumKey = portions.keys();
        while(enumKey.hasMoreElements()){
            Integer address = (Integer)enumKey.nextElement();
            Long value = (Long)portions.get(address);
            ElectricEnergyRecord eeRecord = new ElectricEnergyRecord(address.intValue(), value.longValue());
            attrTable.record.addElement(eeRecord.getAttrRecord());
        }
        XmlSender sender = XmlSender.getInstance(0);
        return sender.sendSetRequest(deviceNo, TAG_NAME, attrTable);
    }

    /** 配賦設定リクエストレコード作成
     * @return 配賦設定リクエストレコード */
    private AttrRecord getRequestRecord(){
        AttrRecord record = new AttrRecord();
        // Shared by sendRecord and sendRecordAll, so each call reflects the manager's current
        // enable state.
        record.addElement(new Attr(APPORTION, Manager.InsApportionManager.isApportionEnable() ? APPORTION_ON_S : APPORTION_OFF_S));
        return record;
    }
}
