/*
 * Keeps, for each of units 1 to 4, the list of meter connection records ordered by address. It
 * serves that list to get requests, replaces it on set requests, and saves it to a file through
 * Manager.InsFileManager. setRequest rebuilds every unit's list and then calls
 * backupMeterIcConnectionList, and resume reloads the lists from that file between init and
 * endRestore. The file holds one version byte of 0 followed by 50 slots per unit, with unused
 * slots filled by records whose three meter fields are 255.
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

public class MeterIcConnectionList extends OpenDuet {
	public static final String TABLE_NAME = "MeterIcConnectionList";
	private static final String SFN_KEY = "App_MC_IC";
	// 유닛 번호(1~4)를 인덱스로 하는 레코드 목록
	private Vector[] MeterIcConnectionList;
	
	private MeterIcConnectionList() {
		TagName = TABLE_NAME;
		// Five slots let unit numbers 1 to 4 index directly; slot 0 stays unused, and a unit with
		// no records holds null.
		MeterIcConnectionList = new Vector[5];
	}
	
	public MeterIcConnectionList(XmlDeliverer aManager) {
		this();
		Manager = aManager;
	}
	
	public synchronized boolean getRequest(XmlManager aXml, AttrTable aResponse) {
		int index;
		int unitaddress;
		Vector vector;
		Enumeration e;
		MeterIcConnectionRecord mIcConnectionRecord;
		
		String error;
		
		// Each list attribute gets an error message built from its name and the code "0101",
		// appended with CRLF to msgStr.
		for(index = 0; index < aResponse.getListAttr().size(); index++) {
			error = OpenDuetError.getErrXmlMsg(aResponse.getListAttr().getAttrName(index), "0101");
			aResponse.msgStr = aResponse.msgStr.concat(error + "\r\n");
		}
		
		aResponse.record.removeAllElements();
		aResponse.recordName = "MeterIcConnectionRecord";
		// Records are emitted unit 1 to 4, each unit in its stored address order.
		for(unitaddress = 1; unitaddress <= 4; unitaddress ++) {
			vector = MeterIcConnectionList[unitaddress];
			if(vector != null) {
				e = vector.elements();
				while(e.hasMoreElements()) {
					mIcConnectionRecord = (MeterIcConnectionRecord)e.nextElement();
					aResponse.record.addElement(mIcConnectionRecord.getAttrRecord());
				}
			}
		}
		return true;
	}
	
	public synchronized boolean setRequest(XmlManager aXml, AttrTable aRequest) {
		MeterIcConnectionRecord mIcConnectionRecord;
		Hashtable[] uList;
		Hashtable uhTable;
		int index;
		int unitIndex;
		int touterAddress;
		
		String error;
		
		for(index = 0; index < aRequest.getListAttr().size(); index++) {
			error = OpenDuetError.getErrXmlMsg(aRequest.getListAttr().getAttrName(index), "0101");
			aRequest.msgStr = aRequest.msgStr.concat(error + "\r\n");
		}
		
		uList = new Hashtable[5];
		for(unitIndex = 1; unitIndex <= 4; unitIndex ++) {
			uList[unitIndex] = new Hashtable();
		}

		// Records that fail conversion are skipped; within a unit, a later record with the same
		// unit address replaces the earlier one.
		for(index = 0; index < aRequest.record.size(); index++) {
			mIcConnectionRecord = MeterIcConnectionRecord.changeMeterIcConnectionRecord(aRequest, (AttrRecord)aRequest.record.elementAt(index));
			if(mIcConnectionRecord != null) {
				uhTable = uList[mIcConnectionRecord.getUnitAeSubNo()];
				uhTable.put(new Integer(mIcConnectionRecord.getUnitAddress()),mIcConnectionRecord);
			}
		}

		for(unitIndex = 1; unitIndex <= 4; unitIndex ++) {
			Vector mcKList = new Vector();
			Hashtable mcK = uList[unitIndex];
			// Walking addresses 1 to 50 sorts each unit's records by address and drops any address
			// outside that range, which the backup slot layout relies on.
			for(touterAddress = 1; touterAddress <= 50; touterAddress++) {
				Integer uOuterAddress = new Integer(touterAddress);
				if(mcK.containsKey(uOuterAddress)) {
					mcKList.add(mcK.get(uOuterAddress));
				}
			}
			if(mcKList.isEmpty() != true) {
				mcKList.trimToSize();
				MeterIcConnectionList[unitIndex] = mcKList;
			} else {
				MeterIcConnectionList[unitIndex] = null;
			}
		}
		
		backupMeterIcConnectionList();
		return true;
	}
	
	public boolean resume() {
		boolean ret = true;
		init(true);
		if(resumeMeterIcConnectionList() != true) {
			ret = false;
		}
		endRestore();
		return ret;
	}
	
	public String[] getMcKeys() {
		Vector mcKeyTemp = new Vector();
		Vector mcK;
		Enumeration e;
		MeterIcConnectionRecord mcKR;
		int unitIndex;
		String mcK_IC_String;
		String[] mcKKeys;
		for(unitIndex = 1; unitIndex <= 4; unitIndex ++) {
			mcK = MeterIcConnectionList[unitIndex];
			if(mcK != null) {
				e = mcK.elements();
				while(e.hasMoreElements()) {
					mcKR = (MeterIcConnectionRecord)e.nextElement();
					// Keys are distinct "MeterAeSubNo,MeterAddress" pairs in first-seen order; a
					// meter with sub number 2 at address 7 gives "2,7" once, however many units
					// use it.
					mcK_IC_String = mcKR.getMeterAeSubNo() + "," + mcKR.getMeterAddress();
					if(mcKeyTemp.contains(mcK_IC_String) != true) {
						mcKeyTemp.add(mcK_IC_String);
					}
				}
			}
		}
		mcKKeys = (String[])mcKeyTemp.toArray(new String[0]);
		return mcKKeys;
	}

	protected boolean resumeMeterIcConnectionList() {
		byte[] data;
		ByteArrayInputStream stream;

		FileReadAccess fileReadAccess = new FileReadAccess("/mnt/iffs/data/Apportion/", SFN_KEY);
		Manager.InsFileManager.getRequest(fileReadAccess);
		data = fileReadAccess.getData();
		// No file or an empty one counts as success and leaves the lists as they are.
		if (data == null || data.length == 0) {
			return true;
		}

		stream = new ByteArrayInputStream(data);
		// Only version byte 0 is accepted.
		if (stream.read() != 0) {
			return false;
		}

		for (int unitAddr = 1; unitAddr <= 4; unitAddr ++) {
			Vector mcKList = new Vector();
			for (int mcAddr = 1; mcAddr <= 50; mcAddr++) {
				MeterIcConnectionRecord mcK = MeterIcConnectionRecord.getMeterIcConnectionRecord(stream, unitAddr, mcAddr);
				// A null record ends the restore with false, leaving units already restored in
				// place.
				if (mcK == null) {
					return false;
				}
				// A slot with 255 in any of its three meter fields counts as empty.
				if ((mcK.getMeterAeSubNo() != 255)
						&& (mcK.getMeterAddress() != 255)
						&& (mcK.getMeterNo() != 255)) {
					mcKList.addElement(mcK);
				}
			}
			if (mcKList.isEmpty() != true) {
				mcKList.trimToSize();
				MeterIcConnectionList[unitAddr] = mcKList;
			} else {
				MeterIcConnectionList[unitAddr] = null;
			}
		}
		return true;
	}
	
	protected void backupMeterIcConnectionList() {
		try {
			boolean existFlag = false;
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			byte versionInfo[] = new byte[]{0};
			stream.write(versionInfo);
			for (int unitAddr = 1; unitAddr <= 4; unitAddr ++) {
				Vector vector2 = MeterIcConnectionList[unitAddr];
				// A unit with no records still writes 50 filler slots, so every unit keeps its
				// fixed position in the file.
				if (vector2 == null) {
					vector2 = new Vector();
				} else {
					existFlag = true;
				}
				int count = 1;
				Enumeration eror = vector2.elements();
				while (eror.hasMoreElements()) {
					MeterIcConnectionRecord mIcConnectionRecord = (MeterIcConnectionRecord)eror.nextElement();
					// count is the next slot address, and gaps are filled before each record.
					// Records at addresses 2 and 5 give filler at 1, the record, filler at 3 and
					// 4, the record, then filler for 6 to 50.
					while (count < mIcConnectionRecord.getUnitAddress()) {
						MeterIcConnectionRecord temp = new MeterIcConnectionRecord(unitAddr, count, 255 ,255 ,255);
						byte temp2[] = temp.getStorageStyle();
						stream.write(temp2, 0, temp2.length);
						count ++;
					}
					byte temp[] = mIcConnectionRecord.getStorageStyle();
					stream.write(temp, 0, temp.length);
					count ++;
				}
				while (count <= 50) {
					MeterIcConnectionRecord temp = new MeterIcConnectionRecord(unitAddr, count, 255 ,255 ,255);
					byte temp2[] = temp.getStorageStyle();
					stream.write(temp2, 0, temp2.length);
					count++;
				}
			}
			String temp = "/mnt/iffs/data/Apportion/";
			byte data[] = stream.toByteArray();
			// If no unit has any record, the file is removed rather than written.
			if (existFlag == true) {
				Manager.InsFileManager.setRequest(new FileWriteAccess(temp, SFN_KEY, data));
			} else {
				Manager.InsFileManager.setRequest(new FileRemoveAccess(temp, SFN_KEY));
			}
		} catch (IOException | RuntimeException e) {
			
		}
	}
}
