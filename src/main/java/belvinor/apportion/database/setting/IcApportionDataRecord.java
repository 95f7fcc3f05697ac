/*
 * Holds one address with Cool, Fan and Standby integers and converts it between request attributes
 * and a 13-byte binary form. changeIcApportionDataRecord builds a record from request attributes
 * and checks each value. getAttrRecord writes the same attribute names back out for replies.
 * getStorageStyle and getIcApportionDataRecord are the matching writer and reader of the binary
 * form: one address byte followed by three 4-byte integers handled by ByteArrayUtil.
 */
package belvinor.apportion.database.setting;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.ByteArrayUtil;
import belvinor.apportion.database.OpenDuetError;

public class IcApportionDataRecord
{
    public static final String		IC_APPORTION_DATA_RECORD				= "IcApportionDataRecord";
    private static final String		ADDRESS					= "Address";
    private static final String		COOL					= "Cool";
    private static final String		FAN						= "Fan";
    private static final String		STANDBY					= "Standby";
    //
    public static final int			IC_COOL_MIN			= 0;
    /**
     * The min and max pairs are passed to ApportionUtil.parseInteger as the accepted range when
     * request text is parsed. Values read back from the binary form are not checked against them.
     */
    public static final int			IC_COOL_MAX			= 999999;
    public static final int			IC_FAN_MIN			= 0;
    public static final int			IC_FAN_MAX			= 999999;
    public static final int			IC_STANDBY_MIN		= 0;
    public static final int			IC_STANDBY_MAX		= 1000;
    public static final int			IC_STANDBY_DEFAULT		= 5;
    //
    private int						Address = IC_STANDBY_MIN;
    private int						Cool    = IC_COOL_MIN;
    private int						Fan     = IC_FAN_MIN;
    private int						Standby = IC_STANDBY_MIN;

    /**
     * Stores the values as given, without any range check; checking happens only in
     * changeIcApportionDataRecord.
     */
    public IcApportionDataRecord(int address, int cool, int fan, int standby)
    {
        Address = address;
        Cool    = cool;
        Fan     = fan;
        Standby = standby;
    }

    /**
     * Reads one record from the current stream position: one address byte, then Cool, Fan and
     * Standby as 4 bytes each. Returns null when fewer than 4 bytes remain for any of the
     * integers, which lets the caller detect a truncated file.
     */
    public static IcApportionDataRecord getIcApportionDataRecord(ByteArrayInputStream bais)
    {
        try
        {
            int addr = 0;
            // read() yields 0 to 255, or -1 at end of stream. In the -1 case the next 4-byte read
            // also returns -1, so the method ends in null.
            addr = (int)bais.read();
            byte[] bCool = new byte[4];
            if (bais.read(bCool, 0, bCool.length) != bCool.length)
                return (null);
            int cool = ByteArrayUtil.getInt(bCool, 0);
            byte[] bFan = new byte[4];
            if (bais.read(bFan, 0, bFan.length) != bFan.length)
                return (null);
            int fan = ByteArrayUtil.getInt(bFan, 0);
            byte[] bStandby = new byte[4];
            if (bais.read(bStandby, 0, bStandby.length) != bStandby.length)
                return (null);
            int standby = ByteArrayUtil.getInt(bStandby, 0);
            return (new IcApportionDataRecord(addr, cool, fan, standby));
        }
        catch (RuntimeException e)
        {
            return (null);
        }
    }

    /**
     * Builds a new attribute list in the order Address, Cool, Fan, Standby. The three values pass
     * through parseString with factor 0.001 and 3, which pairs with the factor 1000L used when
     * changeIcApportionDataRecord parses them.
     */
    public AttrRecord getAttrRecord()
    {
        AttrRecord attrRecord = new AttrRecord();
        attrRecord.addElement(new Attr(ADDRESS, Integer.toString(Address)));
        attrRecord.addElement(new Attr(COOL, ApportionUtil.parseString(Cool, 0.001, 3, true)));
        attrRecord.addElement(new Attr(FAN, ApportionUtil.parseString(Fan, 0.001, 3, true)));
        attrRecord.addElement(new Attr(STANDBY, ApportionUtil.parseString(Standby, 0.001, 3, true)));
        attrRecord.trimToSize();
        return (attrRecord);
    }

    /**
     * Writes the 13-byte file form. bin[0] holds the low eight bits of Address, and bytes 1 to 4,
     * 5 to 8 and 9 to 12 hold Cool, Fan and Standby. The final offset equals the array length of
     * 13. getIcApportionDataRecord must read the same sizes in the same order.
     */
    public byte[] getStorageStyle()
    {
        int offset = 0;
        byte[] bin = new byte[13];
        bin[offset++] = (byte)Address;
        ByteArrayUtil.setInt(bin, offset, Cool);
        offset += 4;
        ByteArrayUtil.setInt(bin, offset, Fan);
        offset += 4;
        ByteArrayUtil.setInt(bin, offset, Standby);
        offset += 4;
        return (bin);
    }

    /** アドレスを取得する */
    public int getAddress()
    {
        return(Address);
    }
    /** COOLを取得する */
    public int getCool()
    {
        return(Cool);
    }
    /** FANを取得する */
    public int getFan()
    {
        return(Fan);
    }
    /** STANDBYを取得する */
    public int getStandby()
    {
        return(Standby);
    }

    /**
     * Collects the four attributes by name; any other name adds a 0101 message without failing.
     * Missing names are checked in the order Address, Cool, Fan, Standby, and the first missing
     * one adds a 0102 message and returns null, so at most one missing name is reported per
     * record.
     */
    public static IcApportionDataRecord changeIcApportionDataRecord(AttrTable attrTable, AttrRecord attrRecord)
    {
        String strAddress = null;
        String strCool = null;
        String strFan = null;
        String strStandby = null;
        // AttrRecordの取込
        Enumeration e = attrRecord.elements();
        while (e.hasMoreElements())
        {
            Attr attr = (Attr)e.nextElement();
            String attrName = attr.getAttrName();
            String attrVal = attr.getAttrVal();
            if (ADDRESS.equals(attrName))
                strAddress = attrVal;
            else if (COOL.equals(attrName))
                strCool = attrVal;
            else if (FAN.equals(attrName))
                strFan = attrVal;
            else if (STANDBY.equals(attrName))
                strStandby = attrVal;
            else
            {
                String msg = OpenDuetError.getErrXmlMsg(attrName, "0101");
                attrTable.msgStr = attrTable.msgStr.concat(msg + "\r\n");
            }
        }
        if (strAddress == null)
        {
            String msg = OpenDuetError.getErrXmlMsg(ADDRESS, "0102");
            attrTable.msgStr = attrTable.msgStr.concat(msg + "\r\n");
            return (null);
        }
        else if (strCool == null)
        {
            String msg = OpenDuetError.getErrXmlMsg(COOL, "0102");
            attrTable.msgStr = attrTable.msgStr.concat(msg + "\r\n");
            return (null);
        }
        else if (strFan == null)
        {
            String msg = OpenDuetError.getErrXmlMsg(FAN, "0102");
            attrTable.msgStr = attrTable.msgStr.concat(msg + "\r\n");
            return (null);
        }
        else if (strStandby == null)
        {
            String msg = OpenDuetError.getErrXmlMsg(STANDBY, "0102");
            attrTable.msgStr = attrTable.msgStr.concat(msg + "\r\n");
            return (null);
        }
        // DATAのパース
        Integer address = ApportionUtil.parseIcAddress(strAddress);
        // Values are parsed in turn. The first failure adds a 0201 message carrying the name and
        // raw text, for example Cool[abc], and returns null; later values are not checked.
        if (address == null)
        {
            String msg = OpenDuetError.getErrXmlMsg(ADDRESS + "[" + strAddress + "]", "0201");
            attrTable.msgStr = attrTable.msgStr.concat(msg + "\r\n");
            return (null);
        }
        // Cool, Fan and Standby text is parsed with factor 1000L and the class's own min and max
        // bounds.
        Integer cool = ApportionUtil.parseInteger(strCool, 1000L, IC_COOL_MIN, IC_COOL_MAX);
        if (cool == null)
        {
            String msg = OpenDuetError.getErrXmlMsg(COOL + "[" + strCool + "]", "0201");
            attrTable.msgStr = attrTable.msgStr.concat(msg + "\r\n");
            return (null);
        }
        Integer fan = ApportionUtil.parseInteger(strFan, 1000L, IC_FAN_MIN, IC_FAN_MAX);
        if (fan == null)
        {
            String msg = OpenDuetError.getErrXmlMsg(FAN + "[" + strFan + "]", "0201");
            attrTable.msgStr = attrTable.msgStr.concat(msg + "\r\n");
            return (null);
        }
        Integer standby = ApportionUtil.parseInteger(strStandby, 1000L, IC_STANDBY_MIN, IC_STANDBY_MAX);
        if (standby == null)
        {
            String msg = OpenDuetError.getErrXmlMsg(STANDBY + "[" + strStandby + "]", "0201");
            attrTable.msgStr = attrTable.msgStr.concat(msg + "\r\n");
            return (null);
        }
        return (new IcApportionDataRecord(address.intValue(), cool.intValue(), fan.intValue(), standby.intValue()));
    }
}
