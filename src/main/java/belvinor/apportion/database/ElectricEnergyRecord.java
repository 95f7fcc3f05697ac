/*
 * Holds one address and raw long value pair and turns it into an attribute record. The address is
 * written as a decimal integer. The value is formatted by ApportionUtil.parseString with a scale
 * of 0.00001.
 */
package belvinor.apportion.database;

/** 電気積算値計測制御ユニット電気積算値記録情報 */
public class ElectricEnergyRecord {
    // レコード名
    public static final String RECORD_NAME = "ElectricEnergyRecord";
    
    // 属性Key名
    private static final String ADDRESS = "Address";
    private static final String VALUE   = "Value";
    
    // 属性値範囲
    private static final double SCALE = 0.00001;
    
    // 属性値
    private int Address;
    private long Value;
    
    /** コンストラクタ */
    public ElectricEnergyRecord(int address, long value){
        Address = address;
        Value = value;
    }
    
    /**
     * Builds a new AttrRecord on each call, with Address first and Value second.
     */
    public AttrRecord getAttrRecord(){
        AttrRecord record = new AttrRecord();
        record.addElement(new Attr(ADDRESS, Integer.toString(Address)));
        record.addElement(new Attr(VALUE, ApportionUtil.parseString(Value, SCALE, 0, true)));
        return record;
    }
}
