/*
 * Keeps the EneBlock-to-area assignments in a Hashtable keyed by EneBlock number (Integer), each
 * value a Vector of EneBlockAreaRecord. XML get requests read it, filtered and sorted, while set
 * requests build a complete new table, swap it in and write it to a file through
 * Manager.InsFileManager. resume loads that file back. getEneBlockAreaList and getEneBlock are
 * lookups for other code, and the first returns clones so callers cannot alter stored records.
 */
package belvinor.apportion.database.setting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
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
import belvinor.apportion.system.FileWriteAccess;

public class EneBlockAreaList extends OpenDuet 
{
    private final static String TABLE_NAME = "EneBlockAreaList";
    private final static String ENE_BLOCK = "EneBlock";
    private final static String SFN_KEY = "App_ENE_BLK_AREA";

    /**
     * Becomes null when a set request leaves no valid records; readers copy the reference to a
     * local first, so each call sees one table even if a set request replaces it.
     */
    private Hashtable EneBlockAreaList;
    
    public EneBlockAreaList()
    {
        TagName=TABLE_NAME;
        EneBlockAreaList = new Hashtable();
    }
    public EneBlockAreaList(XmlDeliverer ins_xml_deli)
    {
        this();
        Manager = ins_xml_deli;    
    }
    
    public synchronized boolean getRequest(XmlManager from, AttrTable to)
    {
	String get_eneblk_str = null; 
	// Only an EneBlock filter attribute is accepted, and the last one wins if repeated; any other
	// name adds a "0101" error but processing continues.
	for(int i=0; i < to.getListAttr().size(); i++){
	    String attr_name = to.getListAttr().getAttrName(i);
            if(ENE_BLOCK.equals(attr_name)) {
                get_eneblk_str = to.getListAttr().getAttrValue(i);
            }else{                          
                String err_msg = OpenDuetError.getErrXmlMsg
                    (attr_name, "0101");
                to.msgStr = to.msgStr.concat(err_msg + "\r\n");
            }
        }
        
        Integer eneblk_no = null;
        // An unparsable block number adds a "0201" error and returns false before the existing
        // records in the table are cleared.
        if (get_eneblk_str != null) {
            eneblk_no = ApportionUtil.parseEneBlockNo(get_eneblk_str);
            if (eneblk_no == null) {
                String tmp = ENE_BLOCK + '[' + get_eneblk_str + ']';
                String err_msg = OpenDuetError.getErrXmlMsg
                    (tmp, "0201");
                to.msgStr = to.msgStr.concat(err_msg + "\r\n");
                return false;
            }
        }   

	to.record.removeAllElements();
	to.recordName = "EneBlockAreaRecord";

	Hashtable tmp_eneblkarea_ht = EneBlockAreaList;

	if(tmp_eneblkarea_ht==null)return true;

	// Keys are sorted ascending so output follows block order; within a block, records keep their
	// stored Vector order.
	Vector eneblk_key = new Vector();
	for(Enumeration enu_eneblk = tmp_eneblkarea_ht.keys();
	    enu_eneblk.hasMoreElements();) 
	{
	    eneblk_key.addElement(enu_eneblk.nextElement());
	}
	Collections.sort(eneblk_key);


        for(Enumeration enu_eneblk_key = eneblk_key.elements();
	    enu_eneblk_key.hasMoreElements();) 
	{
            Integer tmp_eneblk_key = (Integer)(enu_eneblk_key.nextElement());

            // With a filter, only that block's records are emitted; a number not in the table
            // gives an empty record list and still true.
            if(eneblk_no != null && eneblk_no.intValue() != tmp_eneblk_key.intValue())continue;

            Vector tmp_eneblkarea = (Vector)tmp_eneblkarea_ht.get(tmp_eneblk_key);
            if(tmp_eneblkarea != null){
                for(Enumeration enu_vector = tmp_eneblkarea.elements();
                    enu_vector.hasMoreElements();) 
                {
                    EneBlockAreaRecord element = (EneBlockAreaRecord)(enu_vector.nextElement());
                    to.record.addElement(element.getAttrRecord());
                }
            }
        }
	return true;
    }

    public synchronized boolean setRequest(XmlManager from, AttrTable to)
    {
    	// Set requests take no list attributes; each one is reported as "0101", yet the records
    	// are still applied.
    	for(int i=0;i<to.getListAttr().size();i++){
	    String err_msg = OpenDuetError.getErrXmlMsg
		(to.getListAttr().getAttrName(i), "0101");
	    to.msgStr = to.msgStr.concat(err_msg + "\r\n");
	}		

	Hashtable newEneBlockAreaList = new Hashtable();
        for(int i = 0;i < to.record.size(); i++){
            EneBlockAreaRecord tmp_record = EneBlockAreaRecord.changeEneBlockAreaRecord
                (to, (AttrRecord)to.record.elementAt(i));
            // Records that changeEneBlockAreaRecord rejects are skipped silently, so a request can
            // succeed while dropping some of them.
            if(tmp_record != null){
                Vector tmp_vector = null;
                Integer tmp_key = new Integer(tmp_record.getEneBlock());
                if(newEneBlockAreaList.containsKey(tmp_key)){
                    tmp_vector = (Vector)(newEneBlockAreaList.get(tmp_key));
                }else{
                    tmp_vector = new Vector();
                    newEneBlockAreaList.put(tmp_key, tmp_vector);
                }
                boolean same_flg = false;
                for(int j = 0;j <tmp_vector.size();j++){
                    EneBlockAreaRecord chk_record =
                        (EneBlockAreaRecord)(tmp_vector.elementAt(j));
                    // Within one block, a record with the same AE sub number, type and number as
                    // an earlier one replaces it in its original position. Two such records for
                    // block 2 leave one entry holding the later values, while the same triple
                    // under different blocks is kept twice.
                    if(tmp_record.getAeSubNo() == chk_record.getAeSubNo() &&
                       tmp_record.getType() == chk_record.getType() &&
                       tmp_record.getNumber() == chk_record.getNumber())
                    {
                        tmp_vector.setElementAt(tmp_record, j);
                        same_flg = true;
                        break;
                    }
                }
                if(same_flg == false){
                    tmp_vector.addElement(tmp_record);
                }
            }
        }

	for(Enumeration enu = newEneBlockAreaList.keys();
	    enu.hasMoreElements();) 
	{
	    Vector tmp_vector = (Vector)(newEneBlockAreaList.get(enu.nextElement()));
            if (tmp_vector != null) {
                tmp_vector.trimToSize();
            }
	}

        // An empty result sets the field to null, which makes the backup below remove the file
        // instead of writing it.
        if (!newEneBlockAreaList.isEmpty()) {
            EneBlockAreaList = newEneBlockAreaList;
	}
        else {
            EneBlockAreaList = null;
        }

	// The backup runs after the swap because it serialises whatever the field holds.
	backupEneBlockAreaList();
	
	return true;
    }


    public boolean resume()
    {
        boolean result = true;

        init(true);

        if (!resumeEneBlkAreaList()) {
            result = false;
        }        

        endRestore();

        return result;
    }

    /**
     * A missing file (null data) returns true and leaves the current table untouched.
     */
    private boolean resumeEneBlkAreaList() {

        boolean result = true;
        try {
            Hashtable newEneBlockAreaList = new Hashtable();
            FileReadAccess fra =
                new FileReadAccess( "/mnt/iffs/data/Apportion/", SFN_KEY );
            Manager.InsFileManager.getRequest(fra);

            byte[] rawdata = fra.getData();
            if ( rawdata == null ) {
                return true;
            }

            ByteArrayInputStream st_stream = new ByteArrayInputStream(rawdata);
            int tmp_data;
            // leading byte 0 marks the storage format
            tmp_data = st_stream.read();
            // Data whose first byte is not 0, or that is empty, loads nothing and still reports
            // success.
            if(tmp_data == 0){
                while(st_stream.available() > 0){
                    // Each pass reads one block's records; a null stops the loop and returns
                    // false, but the blocks read before it are still installed.
                    EneBlockAreaRecord[] record 
                        = EneBlockAreaRecord.getEneBlockAreaRecord(st_stream);
                    if(record == null){
                        result = false;
                        break;
                    }
                    Vector tmp_vector = new Vector();
                    for(int i = 0;i < record.length; i++){
                        tmp_vector.addElement(record[i]);
                    }
                    // The key comes from the first record, so a block that decodes to an empty
                    // array throws and makes the method return false without installing anything.
                    newEneBlockAreaList.put
                        (new Integer((record[0]).getEneBlock()), tmp_vector);
                }
            }
            // Nothing loaded means the existing table is kept rather than cleared.
            if (!newEneBlockAreaList.isEmpty()) {
                EneBlockAreaList = newEneBlockAreaList;
            }
        } catch  ( RuntimeException rte ) {
            return false;
        }
        
        return result;
    }

    private void backupEneBlockAreaList()
    {

	try{
            ByteArrayOutputStream st_stream = new ByteArrayOutputStream();

            Hashtable tmp_ht = EneBlockAreaList;
            if(tmp_ht != null){

                Vector key_vector = new Vector();
                for(Enumeration enu = tmp_ht.keys();
                    enu.hasMoreElements();) 
                {
                    key_vector.addElement(enu.nextElement());
                }
                Collections.sort(key_vector);

		// Layout is a 0x00 header, then for each block in ascending key order: a block byte, the
		// count of type 1 records and their storage bytes, then the count of type 2 records and
		// theirs. Block 3 with two type 1 records and none of type 2 writes 03, 02, the two
		// entries, 00. Records of any other type are not saved.
		st_stream.write(new byte[]{(byte)0x00}); 
		for (Enumeration enu = key_vector.elements();
		     enu.hasMoreElements();) 
                {
                    Integer key_eneblk = (Integer)(enu.nextElement());
                    
                    Vector tmp_vector = (Vector)tmp_ht.get(key_eneblk);
                    if(tmp_vector == null)continue;                    
                    st_stream.write(new byte[]{(byte)key_eneblk.intValue()});

                    // The key exists, so this returns an array, empty when no record has the type,
                    // and its length fits the count byte.
                    EneBlockAreaRecord[] area_record = getEneBlockAreaList(key_eneblk.intValue(), 1);
                    st_stream.write(new byte[]{(byte)area_record.length});
                    for(int i = 0; i < area_record.length; i++){
                        byte[] tmp_data = area_record[i].getStorageStyle();
                        st_stream.write(tmp_data, 0, tmp_data.length);
                    }
                    
                    EneBlockAreaRecord[] group_record = getEneBlockAreaList(key_eneblk.intValue(), 2);
                    st_stream.write(new byte[]{(byte)group_record.length});
                    for(int i = 0; i < group_record.length; i++){
                            byte[] tmp_data = group_record[i].getStorageStyle();
                            st_stream.write(tmp_data, 0, tmp_data.length);
                    }                    
                }
            }

            String sfn_dir  = "/mnt/iffs/data/Apportion/";
            String sfn_name = SFN_KEY;
            byte[] writeobj = st_stream.toByteArray();
            // The output is empty only when the table is null, since a table always gets the
            // header byte.
            if ( writeobj == null || writeobj.length == 0 ) {
                FileRemoveAccess fr =
                    new FileRemoveAccess( sfn_dir, sfn_name );
                Manager.InsFileManager.setRequest(fr);
            } else {
                FileWriteAccess fw =
                    new FileWriteAccess( sfn_dir,
                                         sfn_name,
                                         writeobj );
                Manager.InsFileManager.setRequest(fw);
            }
        }catch(RuntimeException rte){
	}catch(IOException e){
	}
     }


    /**
     * Returns clones of the block's records of the given type, in stored order. It gives null when
     * there is no table or no such block, and an empty array when the block has no record of that
     * type.
     */
    public EneBlockAreaRecord[] getEneBlockAreaList(int eneblk_no, int type)
    {
        Integer tmp_key = new Integer(eneblk_no);
        Hashtable tmp_ht = EneBlockAreaList;
        if(tmp_ht != null && tmp_ht.containsKey(tmp_key)){
            Vector bind_vector = (Vector)tmp_ht.get(tmp_key);
            Vector tmp_vector = new Vector();
            for(Enumeration enu = bind_vector.elements();
                enu.hasMoreElements();) {
                EneBlockAreaRecord tmp_record = (EneBlockAreaRecord)(enu.nextElement());
                if(tmp_record.getType() == type){
                    tmp_vector.add(tmp_record);
                }
            }
            int cnt = 0;
            EneBlockAreaRecord[] eneblkarea_array = new EneBlockAreaRecord[tmp_vector.size()];
            for(Enumeration enu = tmp_vector.elements();
                enu.hasMoreElements();){ 
                EneBlockAreaRecord tmp_record = (EneBlockAreaRecord)(enu.nextElement());
                eneblkarea_array[cnt++] = (EneBlockAreaRecord)(tmp_record.clone());
            }
            return eneblkarea_array;
        }
        return null;
    }

    /**
     * Reverse lookup giving the block that holds the first record matching all three values.
     * Blocks are scanned in Hashtable enumeration order, so if the same triple sits in two blocks,
     * which one is returned is not fixed. It gives null when nothing matches or there is no table.
     */
    public Integer getEneBlock(int ae_sub, int number, int type)
    {
        Hashtable tmp_ht = EneBlockAreaList;
        if(tmp_ht == null)return null;

        for(Enumeration keys_enu = tmp_ht.keys();
            keys_enu.hasMoreElements();) {
            Integer tmp_key = (Integer)(keys_enu.nextElement());
            Vector bind_vector = (Vector)tmp_ht.get(tmp_key);
            for(Enumeration bind_enu = bind_vector.elements();
                bind_enu.hasMoreElements();) {
                EneBlockAreaRecord tmp_record = (EneBlockAreaRecord)(bind_enu.nextElement());
                if(tmp_record.getAeSubNo() == ae_sub &&
                   tmp_record.getNumber() == number &&
                   tmp_record.getType() == type){
                    return new Integer(tmp_record.getEneBlock());
                }
            }
        }
        return null;
    }            
}
