/*
 * Caches, keyed by AeSubNo and address, the MCp model records taken from a ControlGroup get
 * request. refresh fills the cache from one AeSubNo's reply, getMcRecord looks entries up, and
 * setMcRecord adds an MCp entry directly.
 */
package belvinor.apportion.database.setting;

import java.util.Hashtable;

import belvinor.apportion.communication.XmlSender;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.OdVersion;

public class McList
{
    private static final String TABLE_NAME = "McList";
    private AttrTable Request    = null;
    private Hashtable McpList = new Hashtable();

    public McList()
    {
        Request = new AttrTable(TABLE_NAME);
    }

    /**********************************************************************************************
     * メイン親機リスト
     **********************************************************************************************
     */
    public boolean refresh(int AeSubNo)
    {
        boolean ret = true;
        // When OdVersion.CENCONTROLLER is false, nothing is sent and true is returned with the
        // cache unchanged.
        if(OdVersion.CENCONTROLLER)
        {
            AttrTable recv = XmlSender.getInstance(0).sendGetRequest(AeSubNo, "ControlGroup", Request);
            if (recv == null)
                return (false);
            // The cache is cleared only after a reply arrives, so a failed request keeps the old
            // entries. The clear also drops entries of every other AeSubNo.
            McpList.clear();
            for (int i = 0; i < recv.record.size(); i++)
            {
                McRecord record = McRecord.changeMcRecord(AeSubNo, recv, (AttrRecord)recv.record.elementAt(i));
                if (record != null)
                {
                    // Records of other models, such as MCt, are parsed but not kept.
                    if(record.getModel() == McRecord.MODEL_MCP)
                        McpList.put(getKey(record.getAeSubNo(), record.getAddress()), record);
                }
            }
        }
        return (ret);
    }

    public McRecord getMcRecord(int AeSubNo, int Address)
    {
        String key = getKey(AeSubNo, Address);
        if (McpList.containsKey(key))
            return ((McRecord)McpList.get(key));
        return (null);
    }

    /**
     * Puts an MCp record for the pair, overwriting any entry already held under that key.
     */
    public void setMcRecord(int AeSubNo, int Address)
    {
        String key = getKey(AeSubNo, Address);
        McRecord record = new McRecord(AeSubNo, Address, McRecord.MODEL_MCP);
        McpList.put(key, record);
    }

    /**
     * The key is AeSubNo, a hyphen, then Address: 2 and 15 give 2-15.
     */
    private String getKey(int AeSubNo, int Address)
    {
        return(new StringBuffer().append(String.valueOf(AeSubNo)).append("-").append(String.valueOf(Address)).toString());
    }
}
