/*
 * Requests Measure values for addresses 1 to 50 of one AeSubNo and caches the decoded
 * MeasureRecord objects, keyed by AeSubNo and address.
 */
package belvinor.apportion.database.setting;

import java.util.Hashtable;

import belvinor.apportion.communication.XmlSender;
import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.OdVersion;

public class Measure
{
    public static final  String TAG_NAME = "Measure";
    private AttrRecord[] Request   = null;
    private Hashtable MeasureList  = new Hashtable();

    public Measure()
    {
        // Built once in the constructor: one request record per address from 1 to 50, each holding
        // Address and the four unit attributes named in MeasureRecord.UNIT_ALL, all set to *.
        Request = new AttrRecord[50];
        for (int i = 1; i <= 50; i++)
        {
            AttrRecord rec = new AttrRecord();
            rec.addElement(new Attr("Address", Integer.toString(i)));
            for (int j = 1; j <= 4; j++)
                rec.addElement(new Attr(MeasureRecord.UNIT_ALL[j-1], "*"));
            Request[i-1] = rec;
        }
    }

    /**********************************************************************************************
     * MEASURE
     **********************************************************************************************
     */
    public boolean refresh(int AeSubNo)
    {
        boolean ret = true;
        // When OdVersion.CENCONTROLLER is false, nothing is sent and the cache is left unchanged.
        if (OdVersion.CENCONTROLLER)
        {
            AttrRecord[] recv = XmlSender.getInstance(0).sendGetRequest(AeSubNo, TAG_NAME, Request);
            if (recv == null)
                return (false);
            // リストのクリア
            MeasureList.clear();
            // Replies are read by their request's index, so recv needs one entry per request in
            // the same order; null entries are skipped. The clear above runs only after a reply
            // and drops the entries of all AeSubNo values.
            for (int i = 0; i < Request.length; i++)
            {
                if (recv[i] != null)
                {
                    MeasureRecord record = MeasureRecord.changeMeasureRecord(AeSubNo, recv[i]);
                    if (record != null)
                        MeasureList.put(getKey(record.getAeSubNo(), record.getAddress()), record);
                }
            }
        }
        return (ret);
    }

    public MeasureRecord getMeasureRecord(int AeSubNo, int Address)
    {
        String key = getKey(AeSubNo, Address);
        if (MeasureList.containsKey(key))
            return ((MeasureRecord)MeasureList.get(key));
        return (null);
    }

    /**
     * The key is AeSubNo, a hyphen, then Address: 3 and 50 give 3-50.
     */
    private String getKey(int AeSubNo, int Address)
    {
        return(new StringBuffer().append(String.valueOf(AeSubNo)).append("-").append(String.valueOf(Address)).toString());
    }
}
