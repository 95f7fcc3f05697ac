/*
 * Caches, for four sub-units, which groups belong to which area, filled by asking each enabled
 * sub-unit through XmlSender and saved per sub-unit in a log-folder file. refresh runs only when
 * OdVersion.CENCONTROLLER is set: it rebuilds each responding unit's table, backs it up, and
 * clears units that have no IP. getArea reads the cache, resume reloads one unit from its file,
 * and backup writes a unit only when its content hash differs from the last one written. Slots are
 * indexed by aeSubNo - 1, so aeSubNo runs from 1 to 4.
 */
package belvinor.apportion.database.setting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.communication.XmlSender;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.ByteArrayUtil;
import belvinor.apportion.database.OdVersion;
import belvinor.apportion.system.FileManager;
import belvinor.apportion.system.FileReadAccess;
import belvinor.apportion.system.FileRemoveAccess;
import belvinor.apportion.system.FileTb;
import belvinor.apportion.system.FileWriteAccess;

public class AreaGroupList {
	private static final String					TABLE_NAME				= "AreaGroupList";
	private static final String					SFN_KEY					= "App_AGL";
	private XmlDeliverer							Manager;
	private AttrTable								Request;
	/**
	 * The constructor fills every slot and resume replaces a slot only with a non-empty table, so
	 * slots are never null. Keys look like "2-7" for unit 2, area 7, each mapping to a Vector of
	 * AreaGroupRecord.
	 */
	private Hashtable[]							AreaGroupList			= new Hashtable[4];
	/**
	 * Hash of the last bytes written per slot; null means nothing has been written since startup
	 * or the file was removed, so the next non-empty backup always writes. resume does not set it.
	 */
	private String []								Hash;

	private AreaGroupList() {
		for(int i = 0; i < AreaGroupList.length; i++)
			AreaGroupList[i]			= new Hashtable();

		Hash							= new String[4];
	}

	public AreaGroupList(XmlDeliverer manager) {
		this();

		Manager						= manager;
		// One request object named after the table is reused as the get body for every unit.
		Request						= new AttrTable(TABLE_NAME);
	}

	public boolean refresh(FileManager fileAccessor) {
		boolean											result						= true;

		if(OdVersion.CENCONTROLLER) {
			XmlSender sender							= XmlSender.getInstance(0);
			int[] enableAeSubNo							= Manager.InsApportionManager.getEnableAeSubNo(false, true);

			AreaGroupRecord data;
			String key;
			Hashtable wAreaGroupList;
			Vector wList;

			for(int i = 0; i < enableAeSubNo.length; i++) {
				// A unit that does not answer makes the result false and keeps its previous cache,
				// because the clear below is skipped.
				AttrTable responce						= sender.sendGetRequest(enableAeSubNo[i], "ControlGroup", Request);
				if(responce == null) {
					result									= false;
					continue;
				}

				// The table is cleared before refilling, so the response replaces the cache; a
				// record that fails conversion makes the result false while the others are kept.
				wAreaGroupList							= AreaGroupList[enableAeSubNo[i] - 1];
				wAreaGroupList.clear();

				for(int j = 0; j < responce.record.size(); j++) {
					AttrRecord rec						= (AttrRecord)responce.record.elementAt(j);
					data								= AreaGroupRecord.changeAreaGroupRecord(enableAeSubNo[i], responce, rec);
					if(data != null) {
						key								= getKey(data.getAeSubNo(), data.getArea());

						if(wAreaGroupList.containsKey(key)) wList	= (Vector)wAreaGroupList.get(key);
						else {
							wList						= new Vector();
							wAreaGroupList.put(key, wList);
						}

						// a record with the same group replaces the earlier one
						boolean update					= false;
						for(int k = 0; k < wList.size(); k++) {
							AreaGroupRecord bufRec		= (AreaGroupRecord)wList.elementAt(k);
							if(data.getGroup() == bufRec.getGroup()) {
								wList.setElementAt(data, k);
								update					= true;
								break;
							}
						}

						if(!update)	wList.addElement(data);
					}
					else result						= false;
				}
				// backup always returns true, so the AND only keeps failures found earlier.
				result									&= backup(fileAccessor, enableAeSubNo[i]);
			}

			// drop the lists of units that no longer have an address
			for(int i = 1; i <= 4; i++) {
				wAreaGroupList							= AreaGroupList[i - 1];
				// A unit whose IP is null but still has cached areas is cleared and backed up,
				// which removes its file.
				if(Manager.InsApportionManager.getIP(i) == null && wAreaGroupList.size() > 0) {
					wAreaGroupList.clear();
					result								&= backup(fileAccessor, i);
				}
			}
		}

		return result;
	}

	/**
	 * Scans areas 1 to 50 in ascending order and returns the first area whose list holds the
	 * group, so a group present in areas 3 and 8 gives 3. Returns null if none matches; areas
	 * outside 1 to 50 are never found.
	 */
	public Integer getArea(int aeSubNo, int group) {
		Hashtable wAreaGroupList				= AreaGroupList[aeSubNo - 1];
		String key								= null;
		Vector wList;

		for(int i = 1; i <= 50; i++) {
			key									= getKey(aeSubNo, i);
			if(wAreaGroupList.containsKey(key)) {
				wList								= (Vector)wAreaGroupList.get(key);
				for(Enumeration elems = wList.elements(); elems.hasMoreElements();) {
					AreaGroupRecord data			= (AreaGroupRecord)elems.nextElement();
					if(data.getGroup() == group) {
						return new Integer(i);
					}
				}
			}
		}

		return null;
	}

	/**
	 * Uses the same file as backup for this aeSubNo. Only version byte 0 is read, and the slot is
	 * replaced only when at least one area was loaded. A failure keeps any areas already read in a
	 * discarded table and returns false.
	 */
	public boolean resume(FileManager fileAccessor, int aeSubNo) {
		boolean											result					= true;

		try {
			Hashtable wAreaGroupList					= new Hashtable();

			String sfn									= FileTb.FOLDER_APP_LOG_AE[aeSubNo];
			String objName								= SFN_KEY;
			FileReadAccess fileAccess					= new FileReadAccess(sfn, objName);
			fileAccessor.getRequest(fileAccess);

			byte[] wBuffer								= fileAccess.getData();
			if(wBuffer != null) {
				ByteArrayInputStream inStream			= new ByteArrayInputStream(wBuffer);
				int verNo								= inStream.read();
				if(verNo == 0) {
					while(inStream.available() > 0) {
						AreaGroupRecord[] objs			= AreaGroupRecord.getAreaGroupRecord(inStream, aeSubNo);
						if(objs == null) {
							result						= false;
							break;
						}

						Vector wList						= new Vector();
						for(int i = 0; i < objs.length; i++)
							wList.addElement(objs[i]);

						wAreaGroupList.put(getKey(objs[0].getAeSubNo(), objs[0].getArea()), wList);
					}
				}
			}

			if(!wAreaGroupList.isEmpty()) AreaGroupList[aeSubNo - 1] = wAreaGroupList;
		}
		catch (RuntimeException e) { result					= false; }

		return result;
	}

	/**
	 * Layout example: unit 1, area 5 with groups 2 and 9 is written as 0, 5, 2, 2, 9. Area, count
	 * and group are cast to one byte each. Exceptions are swallowed and true is always returned.
	 */
	public boolean backup(FileManager fileAccessor, int aeSubNo) {
		try {
			boolean update							= false;
			Hashtable wAreaGroupList				= AreaGroupList[aeSubNo - 1];
			ByteArrayOutputStream headerStream		= new ByteArrayOutputStream();

			Vector wList;
			int size;
			AreaGroupRecord data;

			// layout: version byte, then per area: area, group count, groups
			headerStream.write(new byte[] { 0 });
			// Only areas 1 to 50 are written, the same range getArea searches.
			for(int i = 1; i <= 50; i++) {
				wList								= (Vector)wAreaGroupList.get(getKey(aeSubNo, i));
				if(wList == null) continue;

				update								= true;
				size								= wList.size();
				byte[] wBuffer						= new byte[size + 2];
				wBuffer[0]							= (byte)i;
				wBuffer[1]							= (byte)size;
				for(int j = 0; j < size; j++) {
					data							= (AreaGroupRecord)wList.get(j);
					wBuffer[j + 2]					= (byte)data.getGroup();
				}
				headerStream.write(wBuffer, 0, wBuffer.length);
			}

			String sfn								= FileTb.FOLDER_APP_LOG_AE[aeSubNo];
			String objName							= SFN_KEY;
			byte[] bytes								= headerStream.toByteArray();

			// With no area present the file is removed and the hash reset, so a later non-empty
			// table is written again.
			if(!update) {
				fileAccessor.setRequest(new FileRemoveAccess(sfn, objName));
				Hash[aeSubNo-1] = null;
			}
			else {
				// write only when the content changed since the last backup
				String wHash						= ByteArrayUtil.getHash(bytes);
				if(!wHash.equals(Hash[aeSubNo-1])) {
					fileAccessor.setRequest(new FileWriteAccess(sfn, objName, bytes));
					Hash[aeSubNo-1]					= wHash;
				}
			}
		}
		catch(RuntimeException rex) { }
		catch(IOException ioex) { }
		return true;
	}

	/**
	 * Key format "aeSubNo-area", for example unit 3, area 12 gives "3-12"; refresh, resume, backup
	 * and getArea must all build keys this way.
	 */
	private String getKey(int aeSubNo, int area) { return new StringBuffer().append(aeSubNo).append("-").append(area).toString(); }
}
