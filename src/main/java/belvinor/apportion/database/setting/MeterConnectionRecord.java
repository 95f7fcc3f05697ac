/*
 * Links a unit, given by its sub number and address, to a meter, given by its sub number, address
 * and meter number. getMeterConnectionRecord reads the meter half as three bytes from a stream,
 * and getStorageStyle writes the same three fields back as three bytes. getAttrRecord exposes all
 * five fields as named decimal attributes.
 */
package belvinor.apportion.database.setting;

import java.io.ByteArrayInputStream;

import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrRecord;

public class MeterConnectionRecord implements Cloneable {
	protected static final String UNIT_AE_SUB_NO	= "UnitAeSubNo";
	protected static final String UNIT_ADDRESS		= "UnitAddress";
	protected static final String METER_AE_SUB_NO	= "MeterAeSubNo";
	protected static final String METER_ADDRESS		= "MeterAddress";
	protected static final String METER_NO			= "MeterNo";
	private int UnitAeSubNo;
	private int UnitAddress;
	private int MeterAeSubNo;
	private int MeterAddress;
	private int MeterNo;	
	
	public MeterConnectionRecord(int aUnitAeSubNo, int aUnitAddress,int aMeterAeSubNo, int aMeterAddress, int aMeterNo) {
		UnitAeSubNo 	= aUnitAeSubNo;
		UnitAddress 	= aUnitAddress;
		MeterAeSubNo 	= aMeterAeSubNo;
		MeterAddress 	= aMeterAddress;
		MeterNo 		= aMeterNo;
	}
	
	public static MeterConnectionRecord getMeterConnectionRecord(ByteArrayInputStream aStream , int aUnitAeSubNo, int aUnitAddress) {
		MeterConnectionRecord mIcConnectionRecord;
		int tMeterAeSubNo;
		int tMeterAddress;
		int tMeterNo;

		try {
			// The three reads take bytes in the order getStorageStyle writes them.
			// ByteArrayInputStream.read returns 0 to 255, or -1 once the stream is exhausted, so a
			// short stream gives -1 fields rather than null.
			tMeterAeSubNo = aStream.read();
			tMeterAddress = aStream.read();
			tMeterNo = aStream.read();
		} catch (RuntimeException e) {
			return null;
		}
		mIcConnectionRecord = new MeterConnectionRecord(aUnitAeSubNo, aUnitAddress, tMeterAeSubNo, tMeterAddress, tMeterNo);
		return mIcConnectionRecord;
	}
	
	public AttrRecord getAttrRecord() {
		AttrRecord record = new AttrRecord();
		record.addElement(new Attr(UNIT_AE_SUB_NO, Integer.toString(UnitAeSubNo)));
		record.addElement(new Attr(UNIT_ADDRESS, Integer.toString(UnitAddress)));
		record.addElement(new Attr(METER_AE_SUB_NO, Integer.toString(MeterAeSubNo)));
		record.addElement(new Attr(METER_ADDRESS, Integer.toString(MeterAddress)));
		record.addElement(new Attr(METER_NO, Integer.toString(MeterNo)));
		record.trimToSize();
		return record;
	}

	public byte[] getStorageStyle() {
		byte[] mcIc = new byte[3];
		// The casts keep the low eight bits, so 255 becomes the byte 0xFF and reads back as 255.
		mcIc[0] = (byte)MeterAeSubNo;
		mcIc[1] = (byte)MeterAddress;
		mcIc[2] = (byte)MeterNo;
		return mcIc;
	}

	public int getUnitAeSubNo() {
		return UnitAeSubNo;
	}
	
	public int getUnitAddress() {
		return UnitAddress;
	}
	
	public int getMeterAeSubNo() {
		return MeterAeSubNo;	
	}
	
	public int getMeterAddress() {
		return MeterAddress;
	}
	
	public int getMeterNo() {
		return MeterNo;
	}
	
	/**
	 * super.clone copies the five int fields directly; because the class implements Cloneable the
	 * catch is not reached, and ret is the copy.
	 */
	protected Object clone() {
		MeterConnectionRecord ret = null;
		try	{
			ret = (MeterConnectionRecord)super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return ret;
	}
}
