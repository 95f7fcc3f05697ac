/*
 * Keeps a list of PU apportion records for each AE sub number. A get request copies the selected
 * list into the request table. A set request replaces that list and writes it to a file in that
 * sub number's folder. Both request methods check the single AeSubNo attribute the same way and
 * report problems by appending messages to table.msgStr. resume rebuilds the lists from the files
 * written by backupPuApportionDataList: one leading zero byte, then five bytes per record.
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

public class PuApportionDataList extends OpenDuet{
	private static final String TABLE_NAME		= "PuApportionDataList";
	private static final String AE_SUB_NO		= "AeSubNo";
	private static final String SFN_KEY_PU		= "App_PU";

	/**
	 * Indexed directly by the parsed AE sub number, and resume fills only slots 1 to 4; a null
	 * slot means no records are stored.
	 */
	private Vector	PuApportionDataList[];
	
	private PuApportionDataList() {
		TagName		= TABLE_NAME;
		PuApportionDataList	= new Vector[5];
	}
	public PuApportionDataList(XmlDeliverer Manager){
		this();
		this.Manager = Manager;
	}
	
    /**
     * Unknown attributes only add a message and do not stop the lookup. The call fails only when
     * AeSubNo is missing or cannot be parsed. On success the table's records are cleared and
     * refilled, and left empty when the slot is null.
     */
    public synchronized boolean getRequest(XmlManager Manager, AttrTable table) {
		
		String strAeSubNo = null;

		for(int i = 0; i < table.getListAttr().size(); i++){
			String strAttrName = table.getListAttr().getAttrName(i); 
			if (AE_SUB_NO.equals(strAttrName)) {
				strAeSubNo = table.getListAttr().getAttrValue(i);
			}else{
				String msgStr =  OpenDuetError.getErrXmlMsg(strAttrName,
						"0101");
				table.msgStr = table.msgStr.concat(msgStr + "\r\n");
			}
		}

		if (strAeSubNo == null) {
			String msgStr =  OpenDuetError.getErrXmlMsg(AE_SUB_NO,
					"0102");
			table.msgStr = table.msgStr.concat(msgStr + "\r\n");
			return false;
		}

		Integer aeSubNo = ApportionUtil.parseAeSubNo(strAeSubNo, false);
		if (aeSubNo == null) {
			String msgStr =  OpenDuetError.getErrXmlMsg(AE_SUB_NO + "[" + strAeSubNo + "]",
					"0201");
			table.msgStr = table.msgStr.concat(msgStr + "\r\n");
			return false;
		}

		table.record.removeAllElements();
		table.recordName	= PuApportionDataRecord.PU_APPORTION_DATA_RECORD;

		Vector vec	= PuApportionDataList[aeSubNo.intValue()];
		if (vec != null) {
			Enumeration list = vec.elements();
			while(list.hasMoreElements()){
				PuApportionDataRecord rec = (PuApportionDataRecord)list.nextElement();
				table.record.addElement(rec.getAttrRecord());
			}
		}
		return true;
	}
	
	/**
	 * The incoming records replace the stored list for the sub number outright rather than merging
	 * with it. Records that fail conversion are skipped with a message, yet the call still returns
	 * true.
	 */
	public synchronized boolean setRequest(XmlManager Manager, AttrTable table) {
		
		String strAeSubNo = null;

		for(int i = 0; i < table.getListAttr().size(); i++){
			String strAttrName = table.getListAttr().getAttrName(i); 
			if (AE_SUB_NO.equals(strAttrName)) {
				strAeSubNo = table.getListAttr().getAttrValue(i);
			} else {
				String msgStr =	OpenDuetError.getErrXmlMsg(strAttrName,
						"0101");
				table.msgStr = table.msgStr.concat(msgStr + "\r\n");
			}
		}

		if (strAeSubNo == null) {
			String msgStr =	OpenDuetError.getErrXmlMsg(AE_SUB_NO,
					"0102");
			table.msgStr = table.msgStr.concat(msgStr + "\r\n");
			return false;
		}

		Integer aeSubNo = ApportionUtil.parseAeSubNo(strAeSubNo, false);
		if (aeSubNo == null) {
			String msgStr =	OpenDuetError.getErrXmlMsg(AE_SUB_NO + "[" + strAeSubNo + "]",
					"0201");
			table.msgStr = table.msgStr.concat(msgStr + "\r\n");
			return false;
		}

		// A later record with a repeated address overwrites the earlier one in place: addresses 3,
		// 5, 3 leave the second 3 in the first position, then 5.
		Vector vec = new Vector();
		for (int i = 0; i < table.record.size(); i++) {
			PuApportionDataRecord rec =
				PuApportionDataRecord.changePuApportionDataRecord(table,
					(AttrRecord)table.record.elementAt(i));
			if (rec != null) {
				boolean updated	= false;
				for (int j = 0; j < vec.size(); j++) {
					PuApportionDataRecord r =
						(PuApportionDataRecord)vec.elementAt(j);
					if (rec.getAddress() == r.getAddress()) {
						vec.setElementAt(rec, j); //上書きで追加
						updated	= true;
						break;
					}
				}
				if (!updated) {
					vec.addElement(rec);	//追加
				}
			}
		}
		vec.trimToSize();

		if (!vec.isEmpty()) {
			PuApportionDataList[aeSubNo.intValue()] = vec;
		} else {	//受信値が空の場合
			PuApportionDataList[aeSubNo.intValue()] = null;
		}

		// The slot is updated before the backup runs, and exceptions inside the backup are caught
		// there, so this call still returns true.
		backupPuApportionDataList(aeSubNo);

		return true;
	}

    /**
     * Restores sub numbers 1 to 4 between the base class's init(true) and endRestore(). It carries
     * on past a failed slot and returns false if any slot failed.
     */
    public boolean resume() {
		boolean	ret = true;

		init(true);

		for (int aeSubNo = 1; aeSubNo <= 4; aeSubNo++) {
			if (!resumePuApportionDataList(aeSubNo)) {
				ret = false;
			}
		}

		endRestore();

		return ret;
	}

    /**
     * Returns false when a record is cut short or a runtime exception occurs, but records decoded
     * before that point are still installed. A missing file, a first byte other than 0, or no
     * records at all leave the slot unchanged and return true.
     */
    private boolean resumePuApportionDataList(int aeSubNo) {
		boolean	ret = true;
		try {
			Vector	newVec	= new Vector();
	
			String path							=	FileTb.FOLDER_APP_DATA_AE[aeSubNo];
			String filename						=	SFN_KEY_PU;
	
	
			FileReadAccess accessFile = new FileReadAccess(path, filename);
			Manager.InsFileManager.getRequest(accessFile);
			byte[]	buffer	= accessFile.getData();
			if (buffer != null) {
				ByteArrayInputStream	bais = new ByteArrayInputStream(buffer);
				//先頭バイトが0の場合のみレコードを読み込む
				if (bais.read() == 0) {
					while (bais.available() > 0) {
						PuApportionDataRecord	rec = PuApportionDataRecord.getPuApportionDataRecord(bais);
						if (rec == null) {
							ret	= false;
							break;
						} else {
							newVec.addElement(rec);
						}
					}
				}
			}
			if(!newVec.isEmpty()){
				newVec.trimToSize();
				PuApportionDataList[aeSubNo] = newVec;
			}
		} catch (RuntimeException e) {
			ret	= false;
		}
		return	ret;
	}

	/**
	 * Writes the marker byte and then each record's five-byte form, so two records give 1 + 2×5 =
	 * 11 bytes. With a null slot the buffer stays empty and the file is removed instead.
	 */
	private void backupPuApportionDataList(int aeSubNo) {

		try {
			ByteArrayOutputStream	baos 		= new ByteArrayOutputStream();
			Vector					vec			= PuApportionDataList[aeSubNo];

			if (vec != null) {
				baos.write(new byte[]{0});		//先頭バイト(0)を格納
				Enumeration list = vec.elements();
				while (list.hasMoreElements()) {
					PuApportionDataRecord	rec = (PuApportionDataRecord)list.nextElement();
					byte[]		b = rec.getStorageStyle();
					baos.write(b, 0, b.length);
				}
			}

			String path					= FileTb.FOLDER_APP_DATA_AE[aeSubNo];
			String filename				= SFN_KEY_PU;
			byte[] buf = baos.toByteArray();

			if (buf == null || buf.length == 0) {
				Manager.InsFileManager.setRequest(
					new FileRemoveAccess(path, filename));
			}else{
				Manager.InsFileManager.setRequest(
					new FileWriteAccess(path, filename, buf));
			}
		} catch (RuntimeException e){
		} catch (IOException e) {
		}
	}
}
