/*
 * Answers XML requests for the "Account30MiList" table with one record per stored 30-minute data
 * file, for a given unit address and core index. getRequest checks the table name and passes the
 * request to getAccount30MiList. That method validates the Address and CoreIndex attributes, picks
 * the storage bank and walks the file index, and getAttrRecord turns each file's timestamp and
 * matching data record into an AttrRecord. Every problem is reported by appending an error line to
 * attr.msgStr, and success means that string is still empty.
 */
package belvinor.apportion.database;

import java.util.Calendar;
import java.util.Enumeration;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.data.Acc30MiData;
import belvinor.apportion.database.data.AccDataRecord;

public class Account30Mi extends OpenDuet {
	private final static String TAG_NAME = "Account30Mi";
	private final static String TABLE_NAME = "Account30MiList";
	private final static String RECORD_NAME = "Account30MiRecord";
	private final static String ADDRESS = "Address";
	private final static String CORE_INDEX = "CoreIndex";
	private final static String YEAR = "Year";
	private final static String MONTH = "Month";
	private final static String DAY = "Day";
	private final static String HOUR = "Hour";
	private final static String MINUTE = "Minute";
	private final static String SAVE_VALUE		= "SaveValue";
	private final static String THERMO_TIME		= "ThermoTime";
	private final static String FAN_TIME		= "FanTime";
	private final static String SUB_HEATER		= "SubHeater";

    public static final int SAVE_VALUE_BAIRITSU = 100;

	private Account30Mi() {
		TagName = TAG_NAME;
	}

	public Account30Mi(XmlDeliverer xd) {this(); Manager = xd;}

	/**
	 * Synchronized on this instance, so concurrent requests to the same object run one at a time.
	 * Returns true only when attr.msgStr is empty afterwards, so a message already present before
	 * the call also yields false.
	 */
	public synchronized boolean getRequest(XmlManager xml, AttrTable attr) {
		String name = attr.tableName;
		if (TABLE_NAME.equals(name)) {
			getAccount30MiList(attr);
		}
		else {
			attr.msgStr = attr.msgStr.concat(OpenDuetError.getErrXmlMsg(name, "0001")    + "\r\n");
		}
		return attr.msgStr.equals("");
	}

	private boolean getAccount30MiList(AttrTable attr) {
		String address = null;
		String coreIndex = null;

		// An unknown attribute name adds a "0101" line but does not stop the loop, so records are
		// still built while the request as a whole reports failure. A repeated name keeps its last
		// value.
		int size = attr.getListAttr().size();
		for (int i = 0; i < size; i++) {
			String targetName  = attr.getListAttr().getAttrName(i);
			String targetValue = attr.getListAttr().getAttrValue(i);
			if (ADDRESS.equals(targetName)) {
				address = targetValue;
			}
			else if (CORE_INDEX.equals(targetName)) {
				coreIndex = targetValue;
			}
			else {
				attr.msgStr = attr.msgStr.concat(OpenDuetError.getErrXmlMsg(targetName, "0101")    + "\r\n");
			}
		}

		// A missing or unparsable attribute returns here before attr.record is cleared, so any
		// earlier records stay in place.
		if (address == null) {
			attr.msgStr = attr.msgStr.concat(OpenDuetError.getErrXmlMsg(ADDRESS, "0102") + "\r\n");
			return false;
		}
		if (coreIndex == null) {
			attr.msgStr = attr.msgStr.concat(OpenDuetError.getErrXmlMsg(CORE_INDEX, "0102") + "\r\n");
			return false;
		}

		Integer addressInt = ApportionUtil.parseIcAddress(address);
		if (addressInt == null) {
			attr.msgStr = attr.msgStr.concat(OpenDuetError.getErrXmlMsg(ADDRESS + "[" + address + "]", "0201") + "\r\n");
			return false;
		}
		Integer coreIndexInt = ApportionUtil.parseCoreIndex(coreIndex);
		if (coreIndexInt == null) {
			attr.msgStr = attr.msgStr.concat(OpenDuetError.getErrXmlMsg(CORE_INDEX + "[" + coreIndex + "]", "0201") + "\r\n");
			return false;
		}

		attr.record.removeAllElements();
		attr.recordName = RECORD_NAME;
		
		// Bank 0 is read when OdVersion.CENCONTROLLER is set, otherwise bank 1. The same number is
		// used for both the index lookup and each file open.
		int bankNo = OdVersion.CENCONTROLLER ? 0 : 1;

		Enumeration<FileIndexRecord> it = FileIndex.getInstance().getFileList(bankNo, "Acc30Mi").elements();
		while (it.hasMoreElements()) {
			FileIndexRecord fi = it.nextElement();

			Acc30MiData file = new Acc30MiData();
			file.open(Manager.InsFileManager, bankNo, fi.getFileName());

			// A file with no timestamp, or with no record for this address, makes getAttrRecord
			// return null; it is skipped without any message.
			AttrRecord ar = getAttrRecord(file.getTimeStamp(), file.getRecord(addressInt.intValue()), coreIndexInt.intValue());
			if (ar != null) {attr.record.addElement(ar);}
		}

		return attr.msgStr.equals("");
	}

    private AttrRecord getAttrRecord(Calendar ts, AccDataRecord record, int coreIndexInt) {
		AttrRecord ar;

		if (ts == null || record == null) {return null;}
        // Cloned so that shifting the date below leaves the file's own timestamp unchanged.
        Calendar c = (Calendar)ts.clone();

		// 00:00 is reported as 24:00 of the previous day
		if (c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0) {c.add(Calendar.DATE, -1);}
		int year   = c.get(Calendar.YEAR);
		int month  = c.get(Calendar.MONTH) + 1;
		int day    = c.get(Calendar.DAY_OF_MONTH);
		int hour   = c.get(Calendar.HOUR_OF_DAY);
		// Minutes are floored to the half hour: 14:45 gives hour 14, minute 30, and 14:10 gives
		// minute 0.
		int minute = c.get(Calendar.MINUTE) < 30 ? 0 : 30;
		// With the shift above, exactly 00:00 is reported as hour 24 of the previous day. A time
		// such as 00:15 also gets hour 24 and minute 0 but keeps its own date.
		if (hour == 0 && minute == 0) {hour = 24;}
        
		// A -1 from the data record is written out as 0, and the same holds for the three values
		// below.
		int saveValue = record.getSaveValue(coreIndexInt);
        if (saveValue == -1) {saveValue = 0;}
		int thermoTime = record.getThermoTime(coreIndexInt);
        if (thermoTime == -1) {thermoTime = 0;}
		int fanTime = record.getFanTime(coreIndexInt);
        if (fanTime == -1) {fanTime = 0;}
		int subHeater = record.getSubHeater(coreIndexInt);
        if (subHeater == -1) {subHeater = 0;}
    
		ar = new AttrRecord();
		ar.addElement(new Attr(YEAR,         Integer.toString(year)));
		ar.addElement(new Attr(MONTH,        Integer.toString(month)));
		ar.addElement(new Attr(DAY,          Integer.toString(day)));
		ar.addElement(new Attr(HOUR,         Integer.toString(hour)));
		ar.addElement(new Attr(MINUTE,       Integer.toString(minute)));
		// Multiplying by 0.01 and truncating drops the two scaled decimal places, so 12345 becomes
		// 123.
		ar.addElement(new Attr(SAVE_VALUE,   Integer.toString((int)((double)saveValue * 0.01))));
		ar.addElement(new Attr(THERMO_TIME,  Integer.toString(thermoTime)));
		ar.addElement(new Attr(FAN_TIME,     Integer.toString(fanTime)));
		ar.addElement(new Attr(SUB_HEATER,   Integer.toString(subHeater)));

		return ar;
    }

}
