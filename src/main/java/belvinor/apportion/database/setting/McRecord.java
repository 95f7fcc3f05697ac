/*
 * Holds the address and model code of one unit for an AeSubNo. changeMcRecord decodes the model
 * from its reply text into a byte code.
 */
package belvinor.apportion.database.setting;

import java.util.Enumeration;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;

public class McRecord
{
    private static final String ADDRESS = "Address";
    private static final String MODEL = "Model";
    public static final byte MODEL_MCT = 1;
    public static final byte MODEL_MCP = 2;
    /**
     * MODEL_ALL_I and MODEL_ALL_S are parallel arrays: the text at a position maps to the code at
     * the same position, so MCt gives 1 and MCp gives 2. Both arrays must keep the same order and
     * length.
     */
    private static final int[] MODEL_ALL_I = {MODEL_MCT, MODEL_MCP};
    private static final String MODEL_MCT_S = "MCt";
    private static final String MODEL_MCP_S = "MCp";
    private static final String[] MODEL_ALL_S = {MODEL_MCT_S, MODEL_MCP_S};

    private int		AeSubNo;
    private int		Address;
    /**
     * -1 is the initial value before a model is set; the public constructor always overwrites it.
     */
    private byte	Model = -1;

    private McRecord()
    {
    }

    public McRecord(int aeSubNo, int address, byte model)
    {
        this();
        AeSubNo = aeSubNo;
        Address = address;
        Model = model;
    }

    public int getAeSubNo()
    {
        return (AeSubNo);
    }

    public int getAddress()
    {
        return (Address);
    }

    public byte getModel()
    {
        return (Model);
    }

    /**
     * Address and Model must both be present and must both parse. Any failure returns null without
     * adding a message, and other attribute names are ignored.
     */
    public static McRecord changeMcRecord(int AeSubNo, AttrTable attrTable, AttrRecord attrRecord)
    {
        String strAddress = null;
        String strModel = null;
        // AttrRecordの取込
        Enumeration e = attrRecord.elements();
        while (e.hasMoreElements())
        {
            Attr attr = (Attr)e.nextElement();
            String attrName = attr.getAttrName();
            String attrVal = attr.getAttrVal();
            if (ADDRESS.equals(attrName))
                strAddress = attrVal;
            else if (MODEL.equals(attrName))
                strModel = attrVal;
        }
        if (strAddress == null)
            return (null);
        if (strModel == null)
            return (null);
        // DATAのパース
        Integer address = ApportionUtil.parseMcAddress(strAddress);
        if (address == null)
            return (null);
        Integer model = ApportionUtil.getInteger(MODEL_ALL_I, MODEL_ALL_S, strModel);
        if (model == null)
            return (null);
        return (new McRecord(AeSubNo, address.intValue(), (byte)model.intValue()));
    }
}
