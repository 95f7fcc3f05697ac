/*
 * Dispatches XML get and set requests to its two child tables by matching the AttrTable's
 * tableName against each child's TagName. An unknown table name adds an error line with code
 * "0001" to msgStr. Both request methods report success only when msgStr is empty afterwards, so
 * messages already present, or added by the child, also make them return false. resume restores
 * both children between init(true) and endRestore.
 */
package belvinor.apportion.database.setting;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.OpenDuet;
import belvinor.apportion.database.OpenDuetError;
import belvinor.apportion.database.XmlManager;

public class EneBlock extends OpenDuet
{
    public static final String TAG_NAME="EneBlock";

    public EneBlockList InsEneBlockList;
    public EneBlockAreaList InsEneBlockAreaList;

    private EneBlock()
    {
        TagName="EneBlock";
    }

    public EneBlock(XmlDeliverer ins_xml_deli)
    {
        this();
        Manager = ins_xml_deli;
        InsEneBlockList = new EneBlockList(ins_xml_deli);
        InsEneBlockAreaList = new EneBlockAreaList(ins_xml_deli);
    }

    public synchronized boolean getRequest(XmlManager from, AttrTable to)
    {
        String table_name=to.tableName;

        if(InsEneBlockList.TagName.equals(table_name)){
            InsEneBlockList.getRequest(from, to);
        }else if(InsEneBlockAreaList.TagName.equals(table_name)){
            InsEneBlockAreaList.getRequest(from, to);
        }else{
            String err_msg = OpenDuetError.getErrXmlMsg(table_name,
                                                    "0001");
            to.msgStr = to.msgStr.concat(err_msg + "\r\n");
        }
        return to.msgStr.equals("");
    }
    public synchronized boolean setRequest(XmlManager from, AttrTable to)
    {
        String table_name=to.tableName;
        if(InsEneBlockList.TagName.equals(table_name)){
            InsEneBlockList.setRequest(from, to);
        }else if(InsEneBlockAreaList.TagName.equals(table_name)){
            InsEneBlockAreaList.setRequest(from, to);
        }else{
            String err_msg = OpenDuetError.getErrXmlMsg(table_name,
                                                    "0001");
            to.msgStr = to.msgStr.concat(err_msg + "\r\n");
        }
        return to.msgStr.equals("");
    }

    public boolean resume()
    {
        boolean ret = true;
        init(true);
        // Using &= rather than && lets the second child resume even when the first fails, while
        // the result still records that failure.
        ret &= InsEneBlockList.resume();
        ret &= InsEneBlockAreaList.resume();
        endRestore();
        return ret;
    }
}
