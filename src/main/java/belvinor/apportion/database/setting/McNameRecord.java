/*
 * Holds an address and up to four name lines for one AeSubNo, built from a reply record by
 * changeMcNameRecord. Only Address is required; each name line stays null when the source record
 * lacks it.
 */
package belvinor.apportion.database.setting;

import java.util.Enumeration;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;

public class McNameRecord
{
    private static final String		ADDRESS   = "Address";
    private static final String		NAME1     = "Name1";
    private static final String		NAME2     = "Name2";
    private static final String		NAME3     = "Name3";
    private static final String		NAME4     = "Name4";
    private int						AeSubNo;
    private int						Address;
    private String[]				Name      = new String[4];

    private McNameRecord()
    {
    }

    public McNameRecord(int aeSubNo, int address, String name1, String name2, String name3, String name4)
    {
        this();
        AeSubNo = aeSubNo;
        Address = address;
        Name[0] = name1;
        Name[1] = name2;
        Name[2] = name3;
        Name[3] = name4;
    }

    public int getAeSubNo()
    {
        return (AeSubNo);
    }

    public int getAddress()
    {
        return (Address);
    }

    public String getName(int nameLine)
    {
        if (ApportionUtil.checkRange(nameLine, 1, 4))
            return (Name[nameLine - 1]);
        return (null);
    }

    /**
     * Unknown attribute names are ignored silently, and no message is added to attrTable.msgStr. A
     * missing or unparsable Address returns null. AeSubNo comes from the caller, not from the
     * record.
     */
    public static McNameRecord changeMcNameRecord(int AeSubNo, AttrTable attrTable, AttrRecord attrRecord)
    {
        String strAddress = null;
        String strName1 = null;
        String strName2 = null;
        String strName3 = null;
        String strName4 = null;
        // AttrRecordの取込
        Enumeration e = attrRecord.elements();
        while (e.hasMoreElements())
        {
            Attr attr = (Attr)e.nextElement();
            String attrName = attr.getAttrName();
            String attrVal = attr.getAttrVal();
            if (ADDRESS.equals(attrName))
                strAddress = attrVal;
            else if (NAME1.equals(attrName))
                strName1 = attrVal;
            else if (NAME2.equals(attrName))
                strName2 = attrVal;
            else if (NAME3.equals(attrName))
                strName3 = attrVal;
            else if (NAME4.equals(attrName))
                strName4 = attrVal;
        }
        if (strAddress == null)
            return (null);
        // DATAのパース
        Integer address = ApportionUtil.parseMcAddress(strAddress);
        if (address == null)
            return (null);
        return (new McNameRecord(AeSubNo, address.intValue(), strName1, strName2, strName3, strName4));
    }
}
