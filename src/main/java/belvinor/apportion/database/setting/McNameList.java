/*
 * Caches name records from a ControlGroup get request, one per AeSubNo and address. refresh fills
 * the cache and getMcNameRecord reads from it.
 */
package belvinor.apportion.database.setting;

import java.util.Hashtable;

import belvinor.apportion.communication.XmlSender;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.OdVersion;

public class McNameList
{
    private static final String TABLE_NAME = "McNameList";
    private AttrTable Request    = null;
    private Hashtable McNameList = new Hashtable();

    public McNameList()
    {
        Request = new AttrTable(TABLE_NAME);
    }

    /**********************************************************************************************
     * MC名リスト
     **********************************************************************************************
     */
    public boolean refresh(int AeSubNo)
    {
        boolean ret = true;
        // When OdVersion.CENCONTROLLER is false, nothing is sent and the cache stays as it was.
        if(OdVersion.CENCONTROLLER)
        {
            AttrTable recv = XmlSender.getInstance(0).sendGetRequest(AeSubNo, "ControlGroup", Request);
            if (recv == null)
                return (false);
            // The cache is cleared only after a reply arrives, and the clear drops the entries of
            // all AeSubNo values.
            McNameList.clear();
            for (int i = 0; i < recv.record.size(); i++)
            {
                McNameRecord record = McNameRecord.changeMcNameRecord(AeSubNo, recv, (AttrRecord)recv.record.elementAt(i));
                // Records that changeMcNameRecord rejects are skipped; a later record with the
                // same address replaces an earlier one.
                if (record != null)
                    McNameList.put(getKey(record.getAeSubNo(), record.getAddress()), record);
            }
        }
        return (ret);
    }

    public McNameRecord getMcNameRecord(int AeSubNo, int Address)
    {
        String key = getKey(AeSubNo, Address);
        if (McNameList.containsKey(key))
            return ((McNameRecord)McNameList.get(key));
        return (null);
    }

    /**
     * The key is AeSubNo, a hyphen, then Address: 1 and 7 give 1-7.
     */
    private String getKey(int AeSubNo, int Address)
    {
        return(new StringBuffer().append(String.valueOf(AeSubNo)).append("-").append(String.valueOf(Address)).toString());
    }
}
