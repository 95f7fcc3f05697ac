/*
 * Keeps one list of records per AeSubNo slot, each record holding an address with Cool, Fan and
 * Standby values, and serves those lists to XML get and set requests. getRequest and setRequest
 * both read AeSubNo from the request's list attributes. getRequest then copies the slot's records
 * into the reply, and setRequest replaces the slot with the parsed request records. After each
 * set, backupIcApportionDataList writes the slot to the file App_IC in
 * FileTb.FOLDER_APP_DATA_AE[AeSubNo], or removes that file when the slot is empty. resume reads
 * those files back for slots 1 to 4, so the byte layout written by the backup and the one read by
 * the restore must stay in step.
 */
package belvinor.apportion.database.setting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.OpenDuet;
import belvinor.apportion.database.OpenDuetError;
import belvinor.apportion.database.XmlManager;
import belvinor.apportion.system.FileReadAccess;
import belvinor.apportion.system.FileRemoveAccess;
import belvinor.apportion.system.FileTb;
import belvinor.apportion.system.FileWriteAccess;

public class IcApportionDataList extends OpenDuet
{
    private static final String		TABLE_NAME			= "IcApportionDataList";
    private static final String		AE_SUB_NO			= "AeSubNo";
    /**
     * File name used in every slot's folder; resume and backup must use the same name or restored
     * slots stay empty.
     */
    private static final String		SFN_KEY_IC			= "App_IC";
    /**
     * Indexed directly by the parsed AeSubNo; a null entry means the slot has no records.
     */
    private Vector[]				IcApportionDataList	= null;

    private IcApportionDataList()
    {
        TagName = TABLE_NAME;
        // Five entries so that AeSubNo values 1 to 4 can index the array without subtracting one;
        // resume never loads index 0.
        IcApportionDataList = new Vector[5];
    }

    public IcApportionDataList(XmlDeliverer Manager)
    {
        this();
        this.Manager = Manager;
    }

    /**
     * Unknown attribute names add a 0101 message to msgStr but do not fail the call. A missing
     * AeSubNo (0102) or one that parseAeSubNo rejects (0201) returns false before the reply
     * records are touched.
     */
    public synchronized boolean getRequest(XmlManager xmlBase, AttrTable attrTable)
    {
        Integer AeSubNo = null;
        // AttrListの取込
        String strAeSubNo = null;
        for (int i = 0; i < attrTable.getListAttr().size(); i++)
        {
            String attrName = attrTable.getListAttr().getAttrName(i);
            if (AE_SUB_NO.equals(attrName))
                strAeSubNo = attrTable.getListAttr().getAttrValue(i);
            else
            {
                String msg = OpenDuetError.getErrXmlMsg(attrName, "0101");
                attrTable.msgStr = attrTable.msgStr.concat(msg + "\r\n");
            }
        }
        if (strAeSubNo == null)
        {
            String msg = OpenDuetError.getErrXmlMsg(AE_SUB_NO, "0102");
            attrTable.msgStr = attrTable.msgStr.concat(msg + "\r\n");
            return (false);
        }
        AeSubNo = ApportionUtil.parseAeSubNo(strAeSubNo, false);
        if (AeSubNo == null)
        {
            String msg = OpenDuetError.getErrXmlMsg(AE_SUB_NO + "[" + strAeSubNo + "]", "0201");
            attrTable.msgStr = attrTable.msgStr.concat(msg + "\r\n");
            return (false);
        }
        // Recordの作成
        attrTable.record.removeAllElements();
        // The reply is cleared and named even when the slot is null, so an empty slot answers true
        // with zero records.
        attrTable.recordName = IcApportionDataRecord.IC_APPORTION_DATA_RECORD;
        Vector recordList = IcApportionDataList[AeSubNo.intValue()];
        if (recordList != null)
        {
            Enumeration e = recordList.elements();
            while (e.hasMoreElements())
            {
                IcApportionDataRecord record = (IcApportionDataRecord)e.nextElement();
                // getAttrRecord builds a new AttrRecord each time, so the reply holds copies as
                // attributes, not the stored record objects.
                attrTable.record.addElement(record.getAttrRecord());
            }
        }
        return (true);
    }

    /**
     * Replaces the whole slot with the request's records; stored records that the request does not
     * name are dropped. AeSubNo is checked as in getRequest. Records rejected by
     * changeIcApportionDataRecord are skipped after adding their messages, yet the call still
     * returns true.
     */
    public synchronized boolean setRequest(XmlManager xmlBase, AttrTable attrTable)
    {
        Integer AeSubNo = null;
        // AttrListの取込
        String strAeSubNo = null;
        for (int i = 0; i < attrTable.getListAttr().size(); i++)
        {
            String attrName = attrTable.getListAttr().getAttrName(i);
            if (AE_SUB_NO.equals(attrName))
                strAeSubNo = attrTable.getListAttr().getAttrValue(i);
            else
            {
                String msg = OpenDuetError.getErrXmlMsg(attrName, "0101");
                attrTable.msgStr = attrTable.msgStr.concat(msg + "\r\n");
            }
        }
        if (strAeSubNo == null)
        {
            String msg = OpenDuetError.getErrXmlMsg(AE_SUB_NO, "0102");
            attrTable.msgStr = attrTable.msgStr.concat(msg + "\r\n");
            return (false);
        }
        AeSubNo = ApportionUtil.parseAeSubNo(strAeSubNo, false);
        if (AeSubNo == null)
        {
            String msg = OpenDuetError.getErrXmlMsg(AE_SUB_NO + "[" + strAeSubNo + "]", "0201");
            attrTable.msgStr = attrTable.msgStr.concat(msg + "\r\n");
            return (false);
        }
        // Recordの取込
        Vector recordList = new Vector();
        for (int i = 0; i < attrTable.record.size(); i++)
        {
            IcApportionDataRecord record = IcApportionDataRecord.changeIcApportionDataRecord(attrTable, (AttrRecord)attrTable.record.elementAt(i));
            if (record != null)
            {
                // 該当するアドレスがあるか調べる
                boolean flag = false;
                // Linear search keeps one record per address, with a later record taking the
                // earlier one's position: addresses 3, 5, 3 give the list [second 3, 5].
                for (int j = 0; j < recordList.size(); j++)
                {
                    IcApportionDataRecord tmpRecord = (IcApportionDataRecord)recordList.elementAt(j);
                    if (record.getAddress() == tmpRecord.getAddress())
                    {
                        flag = true;
                        recordList.setElementAt(record, j);
                        break;
                    }
                }
                if (flag == false)
                    recordList.addElement(record);
            }
        }
        // リストの更新
        recordList.trimToSize();
        // An empty result stores null rather than an empty Vector, so getRequest sees no records
        // and the backup below removes the file.
        if (recordList.isEmpty() == false)
            IcApportionDataList[AeSubNo.intValue()] = recordList;
        else
            IcApportionDataList[AeSubNo.intValue()] = null;
        // Runs inside the synchronized method, so the file always reflects the slot just stored.
        // Failures while writing are caught inside the backup and do not change the true result.
        backupIcApportionDataList(AeSubNo.intValue());
        return (true);
    }

    /**
     * Restores slots 1 to 4 between init(true) and endRestore(). Every slot is tried even after
     * one fails, and the result is false if any slot failed.
     */
    public boolean resume()
    {
        boolean ret = true;
        init(true);
        for (int i = 1; i <= 4; i++)
        {
            if (resumeIcApportionDataList(i) == false)
                ret = false;
        }
        endRestore();
        return (ret);
    }

    /**
     * Reads one slot's file through Manager.InsFileManager. The layout is one version byte
     * followed by 13-byte records as written by getStorageStyle. Only version 0x00 is parsed;
     * missing data or another version byte leaves the list empty and still returns true.
     */
    private boolean resumeIcApportionDataList(int AeSubNo)
    {
        boolean ret = true;
        try
        {
            Vector recordList = new Vector();
            String path = FileTb.FOLDER_APP_DATA_AE[AeSubNo];
            FileReadAccess in = new FileReadAccess(path, SFN_KEY_IC);
            Manager.InsFileManager.getRequest(in);
            byte[] data = in.getData();
            if (data != null)
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                int backVer = bais.read();
                if (backVer == 0x00)
                {
                    for (;;)
                    {
                        if (bais.available() <= 0)
                            break;
                        // A truncated trailing record yields null, which stops loading and returns
                        // false, but the records decoded before it are still stored below.
                        IcApportionDataRecord record = IcApportionDataRecord.getIcApportionDataRecord(bais);
                        if (record != null)
                            recordList.addElement(record);
                        else
                        {
                            ret = false;
                            break;
                        }
                    }
                }
            }
            // An empty list leaves the slot unchanged instead of setting it to null.
            if (recordList.isEmpty() == false)
            {
                recordList.trimToSize();
                IcApportionDataList[AeSubNo] = recordList;
            }
        }
        catch (RuntimeException re)
        {
            // A runtime error skips the assignment above, so none of this slot's records are
            // stored.
            ret = false;
        }
        return (ret);
    }

    /**
     * Serialises the slot as version byte 0x00 followed by each record's 13 bytes in list order. A
     * null slot produces no bytes, which turns the write into a file removal.
     */
    private void backupIcApportionDataList(int AeSubNo)
    {
        try
        {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          Vector recordList = IcApportionDataList[AeSubNo];
          if (recordList != null)
          {
              // Version
              baos.write(new byte[]{(byte)0x00});
              // Data
              Enumeration e = recordList.elements();
              while (e.hasMoreElements())
              {
                IcApportionDataRecord record = (IcApportionDataRecord)e.nextElement();
                byte[] bin = record.getStorageStyle();
                baos.write(bin, 0, bin.length);
              }
          }
          String path = FileTb.FOLDER_APP_DATA_AE[AeSubNo];
          String fname = SFN_KEY_IC;
          byte[] data = baos.toByteArray();
          // Zero bytes occur only for a null slot, because a non-null slot always starts with the
          // version byte.
          if (data == null || data.length == 0)
              Manager.InsFileManager.setRequest(new FileRemoveAccess(path, fname));
          else
              Manager.InsFileManager.setRequest(new FileWriteAccess(path, fname, data));
        }
        catch (RuntimeException e)
        {
        }
        catch (IOException e)
        {
        }
    }
}
