/*
 * Builds OC connection records from two sources: three bytes of one stored slot, or the attributes
 * of one XML request record. Each result passes its five numbers to the MeterConnectionRecord
 * constructor. MeterOcConnectionList uses the byte path when resuming from its backup file and the
 * XML path in setRequest. The XML path collects the five named attributes and then parses each
 * one, stopping at the first failure. Every problem is reported by appending a message line to
 * attrTable.msgStr.
 */
package belvinor.apportion.database.setting;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.OpenDuetError;

/**
 * Adds only the two static factories below. All five numbers go straight to the
 * MeterConnectionRecord constructor.
 */
public class MeterOcConnectionRecord extends MeterConnectionRecord {
    /**
     * Record name that MeterOcConnectionList.getRequest stores in attrTable.recordName for its
     * response records.
     */
    public static final String METER_OC_CONNECTION_RECORD = "MeterOcConnectionRecord";
    
    public MeterOcConnectionRecord(int unitAeSubNo, int unitAddress,
    int meterAeSubNo, int meterAddress, int meterNo) {
        super(unitAeSubNo, unitAddress, meterAeSubNo, meterAddress, meterNo);
    }
    
    
    
    
    /**
     * Create the connection record of OC.
     */
    public static MeterOcConnectionRecord getMeterOcConnectionRecord(
        ByteArrayInputStream baiptStream, int aeSubNo, int ocAddress) {
        
        try {
            // Meter AE sub number, meter address and count number, one byte each.
            byte buffer[] = new byte[3];
            // ByteArrayInputStream.read returns fewer than three bytes, or -1, once the data runs
            // out. A short read gives null, which makes resumeMeterOcConnectionList report
            // failure.
            if (baiptStream.read(buffer, 0, buffer.length) != buffer.length) {
                return null;
            }
            
            // Each byte is masked to the range 0 to 255, so a stored 0xFF (-1 as a Java byte)
            // becomes 255, the value resume checks to skip unused slots. The unit fields come from
            // the caller's loop position, not from the stream.
            MeterOcConnectionRecord record = new MeterOcConnectionRecord(
                aeSubNo, ocAddress,
                (int) (0x000000FFL & ((long) buffer[0])),
                (int) (0x000000FFL & ((long) buffer[1])),
                (int) (0x000000FFL & ((long) buffer[2])));
            
            return record;
        } catch (RuntimeException e) {
            // Any runtime failure while reading, such as a null stream, gives null like a short
            // read does.
            return null;
        }
    }
    
    /**
     * Converts one XML request record into a connection record. It returns null if an essential
     * attribute is missing or invalid, and it leaves the reason in attrTable.msgStr.
     */
    public static MeterOcConnectionRecord changeMeterOcConnectionRecord(AttrTable attrTable, AttrRecord attrRecord) {
        String tmpUnitAeSubNo = null;
        String tmpUnitAddress = null;
        String tmpMeterAeSubNo = null;
        String tmpMeterAddress = null;
        String tmpMeterNo = null;
        
        Enumeration enumer = attrRecord.elements();
        
        // If an attribute name repeats, its last value wins. An unknown name adds a 0101 message
        // but does not stop the conversion.
        while (enumer.hasMoreElements()) {
            Attr attribute = (Attr) enumer.nextElement();
            String attrNameStr = attribute.getAttrName();
            String attrValueStr = attribute.getAttrVal();
            
            if ("UnitAeSubNo".equals(attrNameStr)) {
                tmpUnitAeSubNo = attrValueStr;
            } else if ("UnitAddress".equals(attrNameStr)) {
                tmpUnitAddress = attrValueStr;
            } else if ("MeterAeSubNo".equals(attrNameStr)) {
                tmpMeterAeSubNo = attrValueStr;
            } else if ("MeterAddress".equals(attrNameStr)) {
                tmpMeterAddress = attrValueStr;
            } else if ("MeterNo".equals(attrNameStr)) {
                tmpMeterNo = attrValueStr;
            } else {
                String unnecessary = attrNameStr;
                // Set the unnecessary attribute message.
                String errXmlMsg = OpenDuetError.getErrXmlMsg(
                    unnecessary, "0101");
                attrTable.msgStr = attrTable.msgStr.concat(errXmlMsg + "\r\n");
            }
        }
        
        // Check whether the essential attributes are included in the XML request.
        if (tmpUnitAeSubNo == null) {
            // The checks run in a fixed order and stop at the first gap, so only one missing
            // attribute is reported. For example, a record lacking both MeterAeSubNo and MeterNo
            // yields a single 0102 message naming MeterAeSubNo.
            String insufficiency = "UnitAeSubNo";
            // Set the insufficiency attribute message.
            String errXmlMsg = OpenDuetError.getErrXmlMsg(
                insufficiency, "0102");
            attrTable.msgStr = attrTable.msgStr.concat(errXmlMsg + "\r\n");
            return null;
        } else if (tmpUnitAddress == null) {
            String insufficiency = "UnitAddress";
            // Set the insufficiency attribute message.
            String errXmlMsg = OpenDuetError.getErrXmlMsg(
                insufficiency, "0102");
            attrTable.msgStr = attrTable.msgStr.concat(errXmlMsg + "\r\n");
            return null;
        } else if (tmpMeterAeSubNo == null) {
            String insufficiency = "MeterAeSubNo";
            // Set the insufficiency attribute message.
            String errXmlMsg = OpenDuetError.getErrXmlMsg(
                insufficiency, "0102");
            attrTable.msgStr = attrTable.msgStr.concat(errXmlMsg + "\r\n");
            return null;
        } else if (tmpMeterAddress == null) {
            String insufficiency = "MeterAddress";
            // Set the insufficiency attribute message.
            String errXmlMsg = OpenDuetError.getErrXmlMsg(
                insufficiency, "0102");
            attrTable.msgStr = attrTable.msgStr.concat(errXmlMsg + "\r\n");
            return null;
        } else if (tmpMeterNo == null) {
            String insufficiency = "MeterNo";
            // Set the insufficiency attribute message.
            String errXmlMsg = OpenDuetError.getErrXmlMsg(
                insufficiency, "0102");
            attrTable.msgStr = attrTable.msgStr.concat(errXmlMsg + "\r\n");
            return null;
        }
        
        // Parse the string to the integer, and check its range.
        Integer unitAeSubNo = ApportionUtil.parseAeSubNo(tmpUnitAeSubNo, false);
        // The parsers signal a bad value by returning null. The unit side passes false here, while
        // MeterAeSubNo below passes true.
        if (unitAeSubNo == null) {
            String invalidValue = ("UnitAeSubNo"
                + "[" + tmpUnitAeSubNo
                + "]");
            // Set the invalid value message.
            String errXmlMsg = OpenDuetError.getErrXmlMsg(
                invalidValue, "0201");
            attrTable.msgStr = attrTable.msgStr.concat(errXmlMsg + "\r\n");
            
            return null;
        }
        // The unit address is first tried as an OC address, then as an AIC address. It is rejected
        // only when both parsers return null. The IC record has no such fallback.
        Integer unitAddress = ApportionUtil.parseOcAddress(tmpUnitAddress);
        if (unitAddress == null) {
            unitAddress = ApportionUtil.parseAicAddress(tmpUnitAddress);
            if (unitAddress == null) {
                // The message quotes the raw text in brackets, e.g. UnitAddress[0x], so the caller
                // sees exactly what failed.
                String invalidValue = ("UnitAddress"
                    + "[" + tmpUnitAddress
                    + "]");
                // Set the invalid value message.
                String errXmlMsg = OpenDuetError.getErrXmlMsg(
                    invalidValue, "0201");
                attrTable.msgStr = attrTable.msgStr.concat(errXmlMsg + "\r\n");
                
                return null;
            }
        }
        Integer meterAeSubNo = ApportionUtil.parseAeSubNo(tmpMeterAeSubNo, true);
        if (meterAeSubNo == null) {
            String invalidValue = ("MeterAeSubNo"
                + "[" + tmpMeterAeSubNo
                + "]");
            // Set the invalid value message.
            String errXmlMsg = OpenDuetError.getErrXmlMsg(
                invalidValue, "0201");
            attrTable.msgStr = attrTable.msgStr.concat(errXmlMsg + "\r\n");
            
            return null;
        }
        // The meter address is parsed as an MC address. Failing here leaves the earlier parsed
        // values unused.
        Integer meterAddress = ApportionUtil.parseMcAddress(tmpMeterAddress);
        if (meterAddress == null) {
            String invalidValue = ("MeterAddress"
                + "[" + tmpMeterAddress
                + "]");
            // Set the invalid value message.
            String errXmlMsg = OpenDuetError.getErrXmlMsg(
                invalidValue, "0201");
            attrTable.msgStr = attrTable.msgStr.concat(errXmlMsg + "\r\n");
            
            return null;
        }
        // MeterNo is parsed as a count number. It is the last check, so a record reaching here has
        // passed every earlier one.
        Integer meterNo = ApportionUtil.parseCountNo(tmpMeterNo);
        if (meterNo == null) {
            String invalidValue = ("MeterNo"
                + "[" + tmpMeterNo
                + "]");
            // Set the invalid value message.
            String errXmlMsg = OpenDuetError.getErrXmlMsg(
                invalidValue, "0201");
            attrTable.msgStr = attrTable.msgStr.concat(errXmlMsg + "\r\n");
            
            return null;
        }
        
        // Reached only when all five values parsed. setRequest then keys the record by its unit AE
        // sub number and unit address.
        return new MeterOcConnectionRecord(unitAeSubNo.intValue(),
            unitAddress.intValue(), meterAeSubNo.intValue(),
            meterAddress.intValue(), meterNo.intValue());
    }
}
