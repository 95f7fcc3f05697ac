/*
 * Keeps, for each of five sub-unit slots, a table from OC address to a list of reference-system
 * records, served by getRequest and replaced by setRequest. getRequest checks the AeSubNo and
 * optional OcAddress attributes, then fills the request with the slot's records in ascending OC
 * address order. setRequest rebuilds one slot from the request records and persists it at once
 * through backupApportionRefSystemList. resume reloads all five slots from their files between
 * init(true) and endRestore(). The two request methods are synchronized on the instance because
 * they share the slot array; resume is not.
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
import belvinor.apportion.system.FileTb;
import belvinor.apportion.system.FileWriteAccess;

public class ApportionRefSystemList extends OpenDuet {
	public  static final String				TABLE_NAME			= "ApportionRefSystemList";
	private static final String				AE_SUB_NO			= "AeSubNo";
	private static final String				OC_ADDRESS			= "OcAddress";
	private static final String				SFN_KEY				= "App_OC_IC";
	/**
	 * Indexed directly by the AeSubNo value from ApportionUtil.parseAeSubNo, and resume walks
	 * slots 0 to 4; each slot maps an Integer OC address to a Vector of ApportionRefSystemRecord,
	 * and null means the sub-unit has no records.
	 */
	private Hashtable[]					ApportionRefSystemList;

	private ApportionRefSystemList() {
		TagName						= TABLE_NAME;
		ApportionRefSystemList		= new Hashtable[5];
	}

	public ApportionRefSystemList(XmlDeliverer manager) {
		this();
		//
		Manager						= manager;
	}

	/**
	 * An unknown attribute only adds a 0101 message to msgStr and does not fail the call; a
	 * missing AeSubNo (0102) or an unparsable value (0201) returns false before the record list is
	 * touched.
	 */
	public synchronized boolean getRequest(XmlManager caller, AttrTable request) {
		String						aeSubNo					= null;
		String						ocAddress				= null;

		int							i;

		String						attrName;
		String						attrValue;

		for(i = 0; i < request.getListAttr().size(); i++) {
			attrName			= request.getListAttr().getAttrName(i);
			attrValue			= request.getListAttr().getAttrValue(i);

			if(AE_SUB_NO.equals(attrName)) aeSubNo				= attrValue;
			else if(OC_ADDRESS.equals(attrName)) ocAddress		= attrValue;
			else {
				String errMsg	= OpenDuetError.getErrXmlMsg(attrName, "0101");
				request.msgStr	= request.msgStr.concat(errMsg + "\r\n");
			}
		}

		if(aeSubNo == null) {
			String errMsg		= OpenDuetError.getErrXmlMsg(AE_SUB_NO, "0102");
			request.msgStr		= request.msgStr.concat(errMsg + "\r\n");
			return false;
		}

		Integer useAeSubNo		= ApportionUtil.parseAeSubNo(aeSubNo, true);
		if(useAeSubNo == null) {
			String errMsg		= OpenDuetError.getErrXmlMsg(AE_SUB_NO + "[" + aeSubNo + "]", "0201");
			request.msgStr		= request.msgStr.concat(errMsg + "\r\n");
			return false;
		}

		// OcAddress is accepted if it parses as either an OC or an AIC address; when both parsers
		// succeed the OC result wins, and a null useOcAddr means no filtering.
		Integer useOcAddr		= null;
		if(ocAddress != null) {
			Integer wDigit1		= ApportionUtil.parseOcAddress(ocAddress);
			Integer wDigit2		= ApportionUtil.parseAicAddress(ocAddress);

			if(wDigit1 == null && wDigit2 == null) {
				String errMsg	= OpenDuetError.getErrXmlMsg(OC_ADDRESS + "[" + ocAddress + "]", "0201");
				request.msgStr	= request.msgStr.concat(errMsg + "\r\n");
				return false;
			}
			else useOcAddr		= (wDigit1 != null) ? wDigit1 : wDigit2;
		}

		// The output is cleared only after every check has passed, so a rejected request keeps its
		// previous records.
		request.record.removeAllElements();
		request.recordName							= ApportionRefSystemRecord.APPORTION_REF_SYSTEM_RECORD;

		Hashtable wARS									= ApportionRefSystemList[useAeSubNo.intValue()];
		if(wARS != null) {
			Vector wList;
			Vector keyVector															= new Vector();
			for(Enumeration keyEnum = wARS.keys(); keyEnum.hasMoreElements();)
				keyVector.addElement(keyEnum.nextElement());
			// Hashtable enumeration order is unspecified, so the Integer keys are sorted to return
			// records in ascending OC address order; records within one address keep the order in
			// which setRequest stored them.
			Collections.sort(keyVector);

			for(Enumeration keyEnum = keyVector.elements(); keyEnum.hasMoreElements();) {
				Integer wKey														= (Integer)keyEnum.nextElement();
				if(useOcAddr != null && useOcAddr.intValue() != wKey.intValue()) continue;
				wList																= (Vector)wARS.get(wKey);

				for(Enumeration elems = wList.elements(); elems.hasMoreElements();) {
					ApportionRefSystemRecord record									= (ApportionRefSystemRecord)elems.nextElement();
					request.record.addElement(record.getAttrRecord());
				}
			}
		}

		return true;
	}

	/**
	 * Replaces the whole slot with the request's records. A record that fails conversion is
	 * skipped after changeApportionRefSystemRecord has appended its message, but the call still
	 * returns true.
	 */
	public synchronized boolean setRequest(XmlManager caller, AttrTable request) {
		String							aeSubNo				= null;

		for(int i = 0; i < request.getListAttr().size(); i++) {
			String					attrName			= request.getListAttr().getAttrName(i);

			if(AE_SUB_NO.equals(attrName)) aeSubNo		= request.getListAttr().getAttrValue(i);
			else {
				String errMsg							= OpenDuetError.getErrXmlMsg(attrName, "0101");
				request.msgStr							= request.msgStr.concat(errMsg + "\r\n");
			}
		}

		if(aeSubNo == null) {
			String errMsg								= OpenDuetError.getErrXmlMsg(AE_SUB_NO, "0102");
			request.msgStr								= request.msgStr.concat(errMsg + "\r\n");
			return false;
		}

		Integer wAeSubNo								= ApportionUtil.parseAeSubNo(aeSubNo, true);
		if(wAeSubNo == null) {
			String errMsg								= OpenDuetError.getErrXmlMsg(AE_SUB_NO + "[" + aeSubNo + "]", "0201");
			request.msgStr								= request.msgStr.concat(errMsg + "\r\n");
			return false;
		}

		// The new table is built aside and stored only when complete, so the old slot stays in
		// place until the swap at the end.
		Hashtable newARS								= new Hashtable();
		for(int i = 0; i < request.record.size(); i++) {
			ApportionRefSystemRecord data				= ApportionRefSystemRecord.changeApportionRefSystemRecord(request, (AttrRecord)request.record.elementAt(i));
			if(data == null) continue;

			Vector wList;
			Integer wOcAddress							= new Integer(data.getOcAddress());
			if(newARS.containsKey(wOcAddress)) wList		= (Vector)newARS.get(wOcAddress);
			else {
				wList										= new Vector();
				newARS.put(wOcAddress, wList);
			}

			// a record with the same address replaces the earlier one
			boolean				useRecord				= false;
			for(int j = 0; j < wList.size(); j++) {
				ApportionRefSystemRecord wData			= (ApportionRefSystemRecord)wList.elementAt(j);
				if(data.getAddress() == wData.getAddress()) {
					wList.setElementAt(data, j);
					useRecord							= true;
					break;
				}
			}

			if(!useRecord) wList.addElement(data);
		}

		for(Enumeration elems = newARS.keys(); elems.hasMoreElements();)
			((Vector)newARS.get(elems.nextElement())).trimToSize();

		// An empty result stores null, so getRequest then returns no records and the backup
		// produces zero bytes, which removes the file.
		if(!newARS.isEmpty()) ApportionRefSystemList[wAeSubNo.intValue()]		= newARS;
		else ApportionRefSystemList[wAeSubNo.intValue()]						= null;

		// Persisted after every set; backup swallows its exceptions, so a write failure does not
		// change the returned true.
		backupApportionRefSystemList(wAeSubNo.intValue());

		return true;
	}

	/**
	 * Every slot is attempted even after one fails; the result is false if any slot failed to
	 * load.
	 */
	public boolean resume() {
		boolean								result					= true;

		init(true);

		for(int i = 0; i <= 4; i++)
			if(!resumeApportionRefSystemList(i)) result	= false;

		endRestore();

		return result;
	}

	/**
	 * Only version byte 0 is understood: any other version, or an empty buffer where read()
	 * returns -1, leaves the slot untouched. The slot is assigned only when at least one group was
	 * read. Each group is keyed by the OC address of its first record, so a stored group with a
	 * count of zero ends in the catch because objs[0] does not exist.
	 */
	private boolean resumeApportionRefSystemList(int useAeSubNo) {
		boolean				result					= true;

		try {
			Hashtable wAplOcIcList					= new Hashtable();

			String sfn								= FileTb.FOLDER_APP_DATA_AE[useAeSubNo];
			String objName							= SFN_KEY;
			FileReadAccess fileAccess				= new FileReadAccess(sfn, objName);
			Manager.InsFileManager.getRequest(fileAccess);

			byte[] wBuffer							= fileAccess.getData();
			if(wBuffer != null) {
				ByteArrayInputStream inStream		= new ByteArrayInputStream(wBuffer);
				int verNo							= inStream.read();
				if(verNo == 0) {
					while(inStream.available() > 0) {
						ApportionRefSystemRecord[]	objs		= ApportionRefSystemRecord.getApportionRefSystemRecord(inStream);
						if(objs == null) {
							result															= false;
							break;
						}

						Vector wList																= new Vector();
						for(int j = 0; j < objs.length; j++)
							wList.addElement(objs[j]);

						wAplOcIcList.put(new Integer(objs[0].getOcAddress()), wList);
					}
				}
			}

			if(!wAplOcIcList.isEmpty()) ApportionRefSystemList[useAeSubNo]		= wAplOcIcList;
		}
		catch(RuntimeException e) {
			result							= false;
		}

		return result;
	}

	/**
	 * Layout example: OC address 3 holding (address 10, IC) and (address 11, OS) is written as 0,
	 * 3, 2, 10, 0, 11, 2. Address and count are cast to one byte each, so only their low 8 bits
	 * are kept.
	 */
	private void backupApportionRefSystemList(int useAeSubNo) {
		try {
			// layout: version byte, then per OC address: address, record count, records
			ByteArrayOutputStream headerStream					= new ByteArrayOutputStream();
			Hashtable wAplOcIcList								= ApportionRefSystemList[useAeSubNo];
			if(wAplOcIcList != null) {
				Vector wKeyVector								= new Vector();
				for(Enumeration elems = wAplOcIcList.keys(); elems.hasMoreElements();)
					wKeyVector.addElement(elems.nextElement());
				Collections.sort(wKeyVector);

				// The version byte is written only for a non-null slot, so a cleared slot yields
				// zero bytes.
				headerStream.write(new byte[] { 0 });

				for(Enumeration elems = wKeyVector.elements(); elems.hasMoreElements();) {
					Integer ocAddressObj						= (Integer)elems.nextElement();
					Vector wList								= (Vector)wAplOcIcList.get(ocAddressObj);

					headerStream.write(new byte[] { (byte)ocAddressObj.intValue(), (byte)wList.size() });

					for(Enumeration elems2 = wList.elements(); elems2.hasMoreElements();) {
						ApportionRefSystemRecord objs			= (ApportionRefSystemRecord)elems2.nextElement();
						byte[] wBuffer							= objs.getStorageStyle();
						headerStream.write(wBuffer, 0, wBuffer.length);
					}
				}
			}

			String sfn								= FileTb.FOLDER_APP_DATA_AE[useAeSubNo];
			String objName							= SFN_KEY;
			byte[] data								= headerStream.toByteArray();

			// Zero-length data removes the stored object instead of writing an empty file, which
			// resume would otherwise read as an empty buffer.
			if(data.length == 0) Manager.InsFileManager.setRequest(new FileRemoveAccess(sfn, objName));
			else Manager.InsFileManager.setRequest(new FileWriteAccess(sfn, objName, data));
		}
		catch(RuntimeException rex) { }
		catch(IOException ioex) { }
	}
}
