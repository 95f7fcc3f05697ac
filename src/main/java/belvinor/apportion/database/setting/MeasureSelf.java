/*
 * Fetches the self-measurement record of one device through XmlSender and caches it in a table
 * keyed by the device number as a decimal string. The constructor prepares a request for Unit1 to
 * Unit4 and Name1 to Name4 with "*" values. refresh sends that request and replaces the cache, and
 * getMeasureSelfRecord reads the cache, giving null until a refresh has stored a record.
 */
package belvinor.apportion.database.setting;

import java.util.Hashtable;

import belvinor.apportion.communication.XmlSender;
import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.OdVersion;

public class MeasureSelf {
	public static final String TAG_NAME = "MeasureSelf";
	private AttrRecord Request;
	private Hashtable MeasureSelfList = new Hashtable();
	
	public MeasureSelf() {
		int index;
		Request = new AttrRecord();
		for(index = MeasureSelfRecord.COUNT_NO_MIN; index <= MeasureSelfRecord.COUNT_NO_MAX; index++) {
			Request.addElement(new Attr(MeasureSelfRecord.UNIT_ALL[index - 1], "*"));
			Request.addElement(new Attr(MeasureSelfRecord.NAME_ALL[index - 1], "*"));
		}
	}
	
	public boolean refresh(int aOdmAeSubNo) {
		boolean ret = true;
		AttrRecord response = null;
		MeasureSelfRecord record = null;
		
		// When OdVersion.CENCONTROLLER is false nothing is sent, and true is returned with the
		// cache untouched.
		if(OdVersion.CENCONTROLLER) {
			response = XmlSender.getInstance(0).sendGetRequest(aOdmAeSubNo, TAG_NAME, Request);
			if(response != null) {
				// The cache is cleared before parsing, so a response that fails to convert leaves
				// it empty and returns false; a null response keeps the old contents.
				MeasureSelfList.clear();
				record = MeasureSelfRecord.changeMeasureSelfRecord(aOdmAeSubNo, response);
				if(record != null) {
					MeasureSelfList.put(getKey(record.getAeSubNo()), record);
				} else {
					ret = false;
				}
			} else {
				ret = false;
			}
		}
		return ret;
	}
	
	public MeasureSelfRecord getMeasureSelfRecord(int aOdmAeSubNo) {
		MeasureSelfRecord ret = null;
		String key;
		
		key = getKey(aOdmAeSubNo);
		if(MeasureSelfList.containsKey(key)) {
			ret = (MeasureSelfRecord)MeasureSelfList.get(key);
		}
		return ret;
	}
	
	private String getKey(int aOdmAeSubNo) {
		return Integer.toString(aOdmAeSubNo);
	}
}
