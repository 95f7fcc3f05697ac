/*
 * Holds the OC meter connection records for unit AE sub numbers 1 to 4, serves get and set
 * requests for them, and keeps a backup file in step. setRequest converts each request record with
 * MeterOcConnectionRecord.changeMeterOcConnectionRecord, groups them by unit AE sub number, sorts
 * them by unit address, replaces the stored lists and then writes the backup. resume reads that
 * file back through MeterOcConnectionRecord.getMeterOcConnectionRecord into the same lists.
 * getRequest and getMcKeys only read the lists. File access goes through Manager, so objects must
 * come from the public constructor.
 */
package belvinor.apportion.database.setting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.OpenDuet;
import belvinor.apportion.database.OpenDuetError;
import belvinor.apportion.database.XmlManager;
import belvinor.apportion.system.FileReadAccess;
import belvinor.apportion.system.FileRemoveAccess;
import belvinor.apportion.system.FileWriteAccess;

public class MeterOcConnectionList extends OpenDuet {
    public static final String TABLE_NAME = "MeterOcConnectionList";
    /**
     * Name of the backup file in /mnt/iffs/data/Apportion/, shared by the backup and resume paths.
     */
    private static final String SFN_KEY = "App_MC_OC";
    /**
     * Index 0 is unused. Each entry 1 to 4 is either null or a non-empty Vector of records in
     * ascending unit address, as setRequest and resume build them.
     */
    private Vector MeterOcConnectionList[];
    
    private MeterOcConnectionList() {
        super();
        
        // TagName identifies this table to the OpenDuet base.
        TagName = TABLE_NAME;
        
        // Indexed by the unit AE sub number 1 to 4.
        MeterOcConnectionList = new Vector[5];
    }
    
    public MeterOcConnectionList(XmlDeliverer xmlManager) {
        this();
        
        // Manager supplies InsFileManager, which the backup and resume paths need for file access.
        Manager = xmlManager;
    }
    
    
    
    
    /**
     * Get_Request function for this table(MeterOcConnectionList).
     */
    public synchronized boolean getRequest(XmlManager manager, AttrTable attrTable) {
        // Check whether unnecessary attributes exist in the XML request.
        for (int i = 0; i < attrTable.getListAttr().size(); i++) {
            // Every list-level attribute is reported as unnecessary, yet the request still
            // succeeds.
            String unnecessary = attrTable.getListAttr().getAttrName(i);
            // Set the unnecessary attribute message.
            String errXmlMsg = OpenDuetError.getErrXmlMsg(unnecessary,
                "0101");
            attrTable.msgStr = attrTable.msgStr.concat(errXmlMsg + "\r\n");
        }
        
        // Set the configurations of OC meter units.
        attrTable.record.removeAllElements();
        // The request's own records were cleared just above, so the response carries only stored
        // records. They come out in AE sub number order 1 to 4 and, within each, in ascending unit
        // address.
        attrTable.recordName = MeterOcConnectionRecord.METER_OC_CONNECTION_RECORD;
        for (int i = 1; i <= 4; i++) {
            Vector vRecords = MeterOcConnectionList[i];
            if (vRecords != null) {
                Enumeration enumer = vRecords.elements();
                while (enumer.hasMoreElements()) {
                    MeterOcConnectionRecord record =
                        (MeterOcConnectionRecord) enumer.nextElement();
                    attrTable.record.addElement(record.getAttrRecord());
                }
            }
        }
        
        return true;
    }
    
    /**
     * Set_Request function for this table(MeterOcConnectionList).
     */
    public synchronized boolean setRequest(XmlManager manager, AttrTable attrTable) {
        // Check whether unnecessary attributes exist in the XML request.
        for (int i = 0; i < attrTable.getListAttr().size(); i++) {
            String unnecessary = attrTable.getListAttr().getAttrName(i);
            // Set the unnecessary attribute message.
            String errXmlMsg = OpenDuetError.getErrXmlMsg(unnecessary,
                "0101");
            attrTable.msgStr = attrTable.msgStr.concat(errXmlMsg + "\r\n");
        }
        
        // Create the configurations of OC meter units,
        // and change them to the data structure.
        Hashtable hTemps[] = new Hashtable[5];
        // Index 0 stays empty to match the list array. Each unit AE sub number gets its own table
        // keyed by unit address, so a repeated address in one request replaces the earlier record.
        for (int i = 1; i <= 4; i++) {
            hTemps[i] = new Hashtable();
        }
        for (int i = 0; i < attrTable.record.size(); i++) {
           MeterOcConnectionRecord tmpRecord =
                MeterOcConnectionRecord.changeMeterOcConnectionRecord(
                attrTable, (AttrRecord) attrTable.record.elementAt(i));
            
            // Put the MeterOcConnectionRecord class to the Hashtable class.
            if (tmpRecord != null) {
                // A rejected record is null and is skipped here; its error is already in
                // attrTable.msgStr.
                hTemps[tmpRecord.getUnitAeSubNo()].put(
                    new Integer(tmpRecord.getUnitAddress()), tmpRecord);
            }
        }
        
        // Sort the connection information by the address order.
        for (int i = 1; i <= 4; i++) {
            Vector vTempRecords = new Vector();
            Hashtable hTemp = hTemps[i];
            // Only addresses 1 to 100 are collected, in ascending order, which gives the sorted
            // order that backupMeterOcConnectionList relies on. For example, records at addresses
            // 7, 2 and 5 are stored as 2, 5, 7.
            for (int j = 1; j <= 100; j++) {
                Integer address = new Integer(j);
                
                if (hTemp.containsKey(address)) {
                    vTempRecords.add((MeterOcConnectionRecord) hTemp.get(address));
                }
            }
            
            // An empty group is stored as null, so every reader treats that AE sub number as
            // having no records.
            if (!vTempRecords.isEmpty()) {
                vTempRecords.trimToSize();
                MeterOcConnectionList[i] = vTempRecords;
            } else {
                MeterOcConnectionList[i] = null;
            }
        }
        
        // Back up the configurations.
        backupMeterOcConnectionList();
        
        // Returns true even when records were rejected; rejections show only in attrTable.msgStr.
        return true;
    }
    
    /**
     * Calls init(true) before reading the backup and endRestore afterwards, whether or not the
     * read succeeded.
     */
    public boolean resume() {
        boolean isSuccess = true;
        
        // Initialize this class for restore from backup file.
        init(true);
        
        // Resume the configuration.
        if (!resumeMeterOcConnectionList()) {
            isSuccess = false;
        }
        
        endRestore();
        
        return isSuccess;
    }
    
    /**
     * Returns one "aeSubNo,address" key per distinct meter referenced by any record. For example,
     * records at units (1,5) and (2,3) both pointing to meter 2,10 give the single key "2,10".
     */
    public String[] getMcKeys() {
        Vector vMcKeys = new Vector();
        
        for (int i = 1; i <= 4; i++) {
            // Get OC meter units connection list.
            Vector vMcConnects = MeterOcConnectionList[i];
            
            if (vMcConnects != null) {
                // Get Meter units connection list.
                Enumeration enumeration = vMcConnects.elements();
                while (enumeration.hasMoreElements()) {
                    
                    MeterOcConnectionRecord ocRecord =
                        (MeterOcConnectionRecord) enumeration.nextElement();
                    
                    String mcKey = ocRecord.getMeterAeSubNo()
                        + ","
                        + ocRecord.getMeterAddress();
                    
                    // Vector.contains compares with equals, so identical key strings are kept
                    // once, in first-seen order.
                    if (!vMcKeys.contains(mcKey)) {
                        vMcKeys.add(mcKey);
                    }
                }
            }
        }
        
        return (String[]) vMcKeys.toArray(new String[0]);
    }
    
    
    
    
    /**
     * Expects the layout backupMeterOcConnectionList writes: a 0 header byte, then 100 slots for
     * each AE sub number 1 to 4, in address order.
     */
    protected boolean resumeMeterOcConnectionList() {
        FileReadAccess fileReadAccess =
            new FileReadAccess("/mnt/iffs/data/Apportion/", SFN_KEY);
        Manager.InsFileManager.getRequest(fileReadAccess);
        byte buffer[] = fileReadAccess.getData();
        
        // A missing or empty file means nothing was saved. The method returns true and leaves the
        // lists as they are, which matches backup removing the file when no list is used.
        if (buffer == null || buffer.length == 0) {
            return true;
        }
        
        ByteArrayInputStream baiptStream = new ByteArrayInputStream(buffer);
        
        // The header byte must be 0, as backup writes it. Any other value, or -1, rejects the
        // file.
        if (baiptStream.read() != 0) {
            return false;
        }
        
        for (int unitAeSubNo = 1; unitAeSubNo <= 4; unitAeSubNo++) {
            Vector vTempRecords = new Vector();
            
            for (int unitAddress = 1; unitAddress <= 100; unitAddress++) {
                MeterOcConnectionRecord tmpRecord =
                    MeterOcConnectionRecord.getMeterOcConnectionRecord(
                    baiptStream, unitAeSubNo, unitAddress);
                
                // Truncated data returns false. Lists for AE sub numbers already processed in this
                // loop keep the values just loaded.
                if (tmpRecord == null) {
                    return false;
                }
                
                // 255 marks an unused slot.
                if (tmpRecord.getMeterAeSubNo() == 255
                    || tmpRecord.getMeterAddress() == 255
                    || tmpRecord.getMeterNo() == 255) {
                    continue;
                }
                
                vTempRecords.addElement(tmpRecord);
            }
            
            // Empty groups become null, the same rule setRequest applies.
            if (!vTempRecords.isEmpty()) {
                vTempRecords.trimToSize();
                MeterOcConnectionList[unitAeSubNo] = vTempRecords;
            } else {
                MeterOcConnectionList[unitAeSubNo] = null;
            }
        }
        
        return true;
    }
    
    /**
     * Writes one header byte, then a fixed 100 slots for each AE sub number. Gaps are filled with
     * placeholder records whose three meter values are 255. For records at addresses 2 and 5, the
     * slots are placeholder 1, record 2, placeholders 3 and 4, record 5, then placeholders 6 to
     * 100.
     */
    protected void backupMeterOcConnectionList() {
        try {
            // Becomes true once any AE sub number has a list, which decides between writing and
            // removing the file.
            boolean isUsed = false;
            
            ByteArrayOutputStream baoptStream = new ByteArrayOutputStream();
            byte buffer[] = new byte[1];
            buffer[0] = 0;
            baoptStream.write(buffer);
            
            for (int unitAeSubNo = 1; unitAeSubNo <= 4; unitAeSubNo++) {
                
                Vector vTempRecords = MeterOcConnectionList[unitAeSubNo];
                if (vTempRecords == null) {
                    vTempRecords = new Vector();
                } else {
                    isUsed = true;
                }
                
                // idx is the next slot number to write. Filling up to each record's address
                // depends on the list being in ascending address order.
                int idx = 1;
                Enumeration enumer = vTempRecords.elements();
                while (enumer.hasMoreElements()) {
                    MeterOcConnectionRecord tmpRecord =
                        (MeterOcConnectionRecord) enumer.nextElement();
                    
                    while (idx < tmpRecord.getUnitAddress()) {
                        MeterOcConnectionRecord unusedRecord =
                            new MeterOcConnectionRecord(
                            unitAeSubNo, idx,
                            255, 255,
                            255);
                        
                        buffer = unusedRecord.getStorageStyle();
                        baoptStream.write(buffer, 0, buffer.length);
                        
                        idx++;
                    }
                    
                    buffer = tmpRecord.getStorageStyle();
                    baoptStream.write(buffer, 0, buffer.length);
                    
                    idx++;
                }
                // Pads the remaining slots so every AE sub number always occupies exactly 100
                // slots, the count resume reads.
                while (idx <= 100) {
                    MeterOcConnectionRecord unusedRecord =
                        new MeterOcConnectionRecord(
                        unitAeSubNo, idx,
                        255, 255,
                        255);
                    
                    buffer = unusedRecord.getStorageStyle();
                    baoptStream.write(buffer, 0, buffer.length);
                    
                    idx++;
                }
            }
            
            byte cfg[] = baoptStream.toByteArray();
            // When every list is null the file is removed, so a later resume sees no data and
            // returns true.
            if (isUsed) {
                FileWriteAccess fileWriteAccess =
                    new FileWriteAccess("/mnt/iffs/data/Apportion/", SFN_KEY, cfg);
                Manager.InsFileManager.setRequest(fileWriteAccess);
            } else {
                FileRemoveAccess fileRemoveAccess =
                    new FileRemoveAccess("/mnt/iffs/data/Apportion/", SFN_KEY);
                Manager.InsFileManager.setRequest(fileRemoveAccess);
            }
        } catch (IOException e) {
        } catch (RuntimeException e) {
        }
    }
}
