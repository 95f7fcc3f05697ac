/*
 * Answers XML requests for the "AccountM30MiList" table with one record per stored 30-minute meter
 * file, giving the time slot and four meter counts for one address and core index. getRequest
 * checks the table name and calls getAccountM30MiList. That method validates Address and
 * CoreIndex, chooses the storage bank and iterates the "AccM30Mi" file index, converting each file
 * through getAttrRecord. Errors are appended to attr.msgStr, and an empty string afterwards means
 * success.
 */
package belvinor.apportion.database;

import java.util.Calendar;
import java.util.Enumeration;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.data.AccM30MiData;
import belvinor.apportion.database.data.AccMDataRecord;

public class AccountM30Mi extends OpenDuet {
	private final static String TAG_NAME = "AccountM30Mi";
	private final static String TABLE_NAME = "AccountM30MiList";
	private final static String RECORD_NAME = "AccountM30MiRecord";
	private final static String ADDRESS = "Address";
	private final static String CORE_INDEX = "CoreIndex";
	private final static String YEAR = "Year";
	private final static String MONTH = "Month";
	private final static String DAY = "Day";
	private final static String HOUR = "Hour";
	private final static String MINUTE = "Minute";
	private final static String[] COUNT		= {
		"Count1", "Count2", "Count3", "Count4"
	};

	private AccountM30Mi() {
		TagName = TAG_NAME;
	}

	public AccountM30Mi(XmlDeliverer xd) {this(); Manager = xd;}

	/**
	 * Synchronized per instance. The boolean from getAccountM30MiList is ignored; the result
	 * depends only on whether attr.msgStr is empty, including any messages present before the
	 * call.
	 */
	public synchronized boolean getRequest(XmlManager xml, AttrTable attr) {
		String name = attr.tableName;
		if (TABLE_NAME.equals(name)) {
			getAccountM30MiList(attr);
		}
		else {
			attr.msgStr = attr.msgStr.concat(OpenDuetError.getErrXmlMsg(name, "0001")    + "\r\n");
		}
		return attr.msgStr.equals("");
	}

	private boolean getAccountM30MiList(AttrTable attr) {
		String address = null;
		String coreIndex = null;

		int size = attr.getListAttr().size();
		// An unrecognised attribute adds a "0101" line but processing continues, so records can
		// come back alongside a false result. A duplicate name keeps its last value.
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

		if (address == null) {
			attr.msgStr = attr.msgStr.concat(OpenDuetError.getErrXmlMsg(ADDRESS, "0102") + "\r\n");
			return false;
		}
		if (coreIndex == null) {
			attr.msgStr = attr.msgStr.concat(OpenDuetError.getErrXmlMsg(CORE_INDEX, "0102") + "\r\n");
			return false;
		}

		Integer addressInt = ApportionUtil.parseMcAddress(address);
		if (addressInt == null) {
			attr.msgStr = attr.msgStr.concat(OpenDuetError.getErrXmlMsg(ADDRESS + "[" + address + "]", "0201") + "\r\n");
			return false;
		}
		Integer coreIndexInt = ApportionUtil.parseCoreIndex(coreIndex);
		if (coreIndexInt == null) {
			attr.msgStr = attr.msgStr.concat(OpenDuetError.getErrXmlMsg(CORE_INDEX + "[" + coreIndex + "]", "0201") + "\r\n");
			return false;
		}

		// Clearing happens only after both attributes are valid, so earlier failures leave
		// attr.record untouched.
		attr.record.removeAllElements();
		attr.recordName = RECORD_NAME;
		
		// Bank 0 when OdVersion.CENCONTROLLER is set, else bank 1. The same number is used for the
		// index query and for opening each file.
		int bankNo = OdVersion.CENCONTROLLER ? 0 : 1;

		Enumeration<FileIndexRecord> it = FileIndex.getInstance().getFileList(bankNo, "AccM30Mi").elements();
		while (it.hasMoreElements()) {
			FileIndexRecord fi = it.nextElement();

			AccM30MiData file = new AccM30MiData();
			file.open(Manager.InsFileManager, bankNo, fi.getFileName());

			// A null result, from a missing timestamp or a missing address record, is skipped
			// without a message.
			AttrRecord ar = getAttrRecord(file.getTimeStamp(), file.getRecord(addressInt.intValue()), coreIndexInt.intValue());
			if (ar != null) {attr.record.addElement(ar);}
		}

		return attr.msgStr.equals("");
	}

    private AttrRecord getAttrRecord(Calendar ts, AccMDataRecord record, int coreIndexInt) {
		AttrRecord ar;

		if (ts == null || record == null) {return null;}
        Calendar c = (Calendar)ts.clone();

		// 00:00 is reported as 24:00 of the previous day
		if (c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0) {c.add(Calendar.DATE, -1);}
		int year   = c.get(Calendar.YEAR);
		int month  = c.get(Calendar.MONTH) + 1;
		int day    = c.get(Calendar.DAY_OF_MONTH);
		int hour   = c.get(Calendar.HOUR_OF_DAY);
		// Minutes are floored to 0 or 30, so 09:44 yields minute 30. Exactly 00:00 becomes hour 24
		// of the previous day, while 00:01 to 00:29 also yield hour 24 but keep their own date.
		int minute = c.get(Calendar.MINUTE) < 30 ? 0 : 30;
		if (hour == 0 && minute == 0) {hour = 24;}
        
		int[] count = new int[4];
		// Meters are numbered 1 to 4 in the data record but stored at array index 0 to 3. A -1
		// reading is replaced by 0.
		for (int i = 1; i <= 4; i++) {
			count[i - 1] = record.getMeterValue(coreIndexInt, i);
			if (count[i - 1] == -1) {count[i - 1] = 0;}
		}

		ar = new AttrRecord();
		ar.addElement(new Attr(YEAR,  Integer.toString(year)));
		ar.addElement(new Attr(MONTH, Integer.toString(month)));
		ar.addElement(new Attr(DAY,   Integer.toString(day)));
		ar.addElement(new Attr(HOUR,  Integer.toString(hour)));
		ar.addElement(new Attr(MINUTE,Integer.toString(minute)));
		// Each count is turned into text by ApportionUtil.parseString with the arguments 0.01, 2
		// and true, and is named Count1 to Count4 in order.
		for (int i = 1; i <= 4; i++) {ar.addElement(new Attr(COUNT[i - 1], ApportionUtil.parseString(count[i - 1], 0.01, 2, true)));}

		return ar;
    }

}
