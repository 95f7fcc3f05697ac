/*
 * Stores record lists in a grid indexed by season (1 or 2) and WIndex (1 to 7). Each get or set
 * request serves or replaces one cell, and each cell is mirrored in its own file in a fixed data
 * folder. Both request methods read the Season and WIndex attributes the same way, appending
 * messages to table.msgStr for unknown, missing or invalid values. A set writes the cell through
 * backupWCoreTimeMasterList, and resume reads all fourteen cells back through
 * resumeWCoreTimeMasterList. Unlike the PU list, these files carry no leading marker byte.
 */
package belvinor.apportion.database.setting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import belvinor.apportion.system.FileWriteAccess;

public class WCoreTimeMasterList extends OpenDuet{
	public static final String TABLE_NAME		= "WCoreTimeMasterList";
	private static final String SEASON			= "Season";
	private static final String W_INDEX			= "WIndex";
	private static final String SFN_NCTL		= "Acc_NCTL";
	private static final String SFN_SCTL		= "Acc_SCTL";

	public static final int SEASON_N			= 1;
	public static final int SEASON_S			= 2;
	public static final int W_INDEX_MAX			= 7;
	public static final int W_INDEX_MIN			= 1;

	/**
	 * Values are shifted to zero-based indexes, so Season 2 with WIndex 3 maps to [1][2]; a null
	 * cell holds no records.
	 */
	private Vector	WCoreTimeMasterList[][];

	private WCoreTimeMasterList() {
		TagName	= TABLE_NAME;
		WCoreTimeMasterList = new Vector [SEASON_S][W_INDEX_MAX];
	}
	public WCoreTimeMasterList(XmlDeliverer Manager){
		this();
		this.Manager = Manager;
	}

    /**
     * Checks run in a fixed order: Season missing, WIndex missing, Season invalid, WIndex invalid.
     * The first failure returns false, while unknown attributes only add a message. On success the
     * table's records are replaced by the cell's, and left empty for a null cell.
     */
    public synchronized boolean getRequest(XmlManager Manager, AttrTable table) {

		String strSeason = null;
		String strWIndex = null;
		
		for(int i = 0; i < table.getListAttr().size(); i++){
			String strAttrName = table.getListAttr().getAttrName(i); 
			String strAttrValue = table.getListAttr().getAttrValue(i);
			if (SEASON.equals(strAttrName)) {
				strSeason = strAttrValue;
			}else if (W_INDEX.equals(strAttrName)) {
				strWIndex = strAttrValue;
			}else{
				String msgStr =  OpenDuetError.getErrXmlMsg(strAttrName,
						"0101");
				table.msgStr = table.msgStr.concat(msgStr + "\r\n");
			}
		}

		if (strSeason == null) {
			String msgStr =  OpenDuetError.getErrXmlMsg(SEASON,
					"0102");
			table.msgStr = table.msgStr.concat(msgStr + "\r\n");
			return false;
		}

		if (strWIndex == null) {
			String msgStr =  OpenDuetError.getErrXmlMsg(W_INDEX,
					"0102");
			table.msgStr = table.msgStr.concat(msgStr + "\r\n");
			return false;
		}

		Integer season = parseSeason(strSeason);
		if (season == null) {
			String msgStr =  OpenDuetError.getErrXmlMsg(SEASON + "[" + strSeason + "]",
					"0201");
			table.msgStr = table.msgStr.concat(msgStr + "\r\n");
			return false;
		}

		Integer wIndex = parseWIndex(strWIndex);
		if (wIndex == null) {
			String msgStr =  OpenDuetError.getErrXmlMsg(W_INDEX + "[" + strWIndex + "]",
					"0201");
			table.msgStr = table.msgStr.concat(msgStr + "\r\n");
			return false;
		}

		table.record.removeAllElements();
		table.recordName	= "WCoreTimeMasterRecord";

		Vector vec		= WCoreTimeMasterList[season.intValue()-SEASON_N][wIndex.intValue()-W_INDEX_MIN];
		if (vec != null) {
			Enumeration list = vec.elements();
			while(list.hasMoreElements()){
				WCoreTimeMasterRecord rec = (WCoreTimeMasterRecord)list.nextElement();
				table.record.addElement(rec.getAttrRecord());
			}
		}
		return true;
	}

	/**
	 * Validation matches getRequest, and then the cell is replaced outright by the valid incoming
	 * records. Records that fail conversion are skipped with a message, and the call still returns
	 * true.
	 */
	public synchronized boolean setRequest(XmlManager Manager, AttrTable table) {
		String strSeason = null;
		String strWIndex = null;
		
		for(int i = 0; i < table.getListAttr().size(); i++){
			String strAttrName = table.getListAttr().getAttrName(i); 
			String strAttrValue = table.getListAttr().getAttrValue(i);
			if (SEASON.equals(strAttrName)) {
				strSeason = strAttrValue;
			}else if (W_INDEX.equals(strAttrName)) {
				strWIndex = strAttrValue;
			}else{
				String msgStr =  OpenDuetError.getErrXmlMsg(strAttrName,
						"0101");
				table.msgStr = table.msgStr.concat(msgStr + "\r\n");
			}
		}

		if (strSeason == null) {
			String msgStr =  OpenDuetError.getErrXmlMsg(SEASON,
					"0102");
			table.msgStr = table.msgStr.concat(msgStr + "\r\n");
			return false;
		}

		if (strWIndex == null) {
			String msgStr =  OpenDuetError.getErrXmlMsg(W_INDEX,
					"0102");
			table.msgStr = table.msgStr.concat(msgStr + "\r\n");
			return false;
		}

		Integer season = parseSeason(strSeason);
		if (season == null) {
			String msgStr =  OpenDuetError.getErrXmlMsg(SEASON + "[" + strSeason + "]",
					"0201");
			table.msgStr = table.msgStr.concat(msgStr + "\r\n");
			return false;
		}

		Integer wIndex = parseWIndex(strWIndex);
		if (wIndex == null) {
			String msgStr =  OpenDuetError.getErrXmlMsg(W_INDEX + "[" + strWIndex + "]",
					"0201");
			table.msgStr = table.msgStr.concat(msgStr + "\r\n");
			return false;
		}

		// A repeated index overwrites the earlier entry in place: indexes 2, 4, 2 yield the later
		// 2 followed by 4.
		Vector vec = new Vector();
		for (int i = 0; i < table.record.size(); i++) {
			WCoreTimeMasterRecord rec =
				WCoreTimeMasterRecord.changeWCoreTimeMasterRecord(table,
					(AttrRecord)table.record.elementAt(i));
			if (rec != null) {
				boolean updated	= false;
				for (int j = 0; j < vec.size(); j++) {
					WCoreTimeMasterRecord r =
						(WCoreTimeMasterRecord)vec.elementAt(j);
					if (rec.getIndex() == r.getIndex()) {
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
		// An empty result clears the cell, and the backup then removes its file.
		if(!vec.isEmpty()){
			WCoreTimeMasterList[season.intValue()-SEASON_N][wIndex.intValue()-W_INDEX_MIN] = vec;
		}else{
			WCoreTimeMasterList[season.intValue()-SEASON_N][wIndex.intValue()-W_INDEX_MIN] = null;
		}

		backupWCoreTimeMasterList(season, wIndex);

		return true;
	}

	/**
	 * Every season and WIndex pair is attempted even after a failure, and the result is false if
	 * any cell failed.
	 */
	public boolean resume() {
		boolean ret = true;

		init(true);
		for(int season = SEASON_N; season <= SEASON_S; season++){
			for(int wIndex = W_INDEX_MIN; wIndex <= W_INDEX_MAX; wIndex++){
				ret &= resumeWCoreTimeMasterList(season,wIndex);
			}
		}
		endRestore();
		return ret;
	}

	/**
	 * Returns the live row of seven cells for a season, not a copy, so changes made through it
	 * reach the stored data. A season other than 1 or 2 throws ArrayIndexOutOfBoundsException.
	 */
	public Vector[] getWCoreTimeMasterList(int season) {
		return WCoreTimeMasterList[season-SEASON_N];
	}

	/**
	 * Records are read until the stream is empty. A null record stops reading and returns false,
	 * but records already read are still installed. A missing file or an empty result leaves the
	 * cell unchanged.
	 */
	private boolean resumeWCoreTimeMasterList(int season, int wIndex) {
		boolean ret = true;
		try{
			Vector	newVec	= new Vector();

			String path		 = "/mnt/iffs/data/Apportion/";
			// The name is Acc_NCTL or Acc_SCTL, chosen by season, followed by the WIndex, so
			// Season 2 with WIndex 3 gives Acc_SCTL_3. The backup builds the name the same way,
			// and the two must stay in step.
			String filename  = season == SEASON_N?SFN_NCTL:SFN_SCTL;
			filename = filename + "_" + wIndex;

			FileReadAccess accessFile = new FileReadAccess(path, filename);
			Manager.InsFileManager.getRequest(accessFile);
			byte[] recData = accessFile.getData();
			if (recData != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(recData);
				while(bais.available() > 0){
					WCoreTimeMasterRecord rec = 
						WCoreTimeMasterRecord.getWCoreTimeMasterRecord(bais);
					if(rec == null){
						ret = false;
						break;
					}
					newVec.addElement(rec);
				}

				if(!newVec.isEmpty()){
					newVec.trimToSize();
					WCoreTimeMasterList[season-SEASON_N][wIndex-W_INDEX_MIN] = newVec;
				}
			}
		} catch (RuntimeException e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Concatenates the stored form of each record in the cell. A null cell produces no bytes, and
	 * the file is then removed instead of written.
	 */
	private void backupWCoreTimeMasterList(int season, int wIndex) {
		try{
			ByteArrayOutputStream	baos 
								= new ByteArrayOutputStream();
			Vector					vec	
								= WCoreTimeMasterList[season-SEASON_N][wIndex-W_INDEX_MIN];

			if (vec != null) {
				Enumeration list = vec.elements();
				while (list.hasMoreElements()) {
					WCoreTimeMasterRecord	rec = (WCoreTimeMasterRecord)list.nextElement();
					byte[]					b = rec.getStorageStyle();
					baos.write(b, 0, b.length);
				}
			}

			String path		 = "/mnt/iffs/data/Apportion/";
			String filename  = season==SEASON_N?SFN_NCTL:SFN_SCTL;
			filename = filename + "_" + wIndex;
			byte[] buf = baos.toByteArray();
			
			if(buf == null || buf.length == 0){
				Manager.InsFileManager.setRequest(
					new FileRemoveAccess(path, filename));
			}else{
				Manager.InsFileManager.setRequest(
					new FileWriteAccess(path, filename ,buf));
			}
		} catch (RuntimeException e){
		}
	}
	
	/**
	 * Accepts only 1 or 2; any other number, or text that is not a number, gives null, so "3" and
	 * "x" both do.
	 */
	private static Integer parseSeason(String strSeason){
		try {
			Integer season = Integer.valueOf(strSeason);

			if (season.intValue() != SEASON_N &&
				season.intValue() != SEASON_S) {
				return null;
			}
			return season;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Returns null when the text is not a number or when ApportionUtil.checkRange rejects it
	 * against W_INDEX_MIN and W_INDEX_MAX.
	 */
	private static Integer parseWIndex(String strWIndex){
		try {
			Integer wIndex = new Integer(strWIndex);

			if (!ApportionUtil.checkRange(
					wIndex.intValue(), W_INDEX_MIN, W_INDEX_MAX)) {
				return null;
			}
			return wIndex;
		} catch (RuntimeException e) {
			return null;
		}
	}
}
