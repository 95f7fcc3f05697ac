/*
 * Holds one PU's address and standby ratio and converts it between three forms. It builds the
 * attribute record for a reply and the five-byte stored form, which getPuApportionDataRecord reads
 * back. changePuApportionDataRecord turns the validated attributes of a set request into a new
 * record.
 */
package belvinor.apportion.database.setting;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.ByteArrayUtil;
import belvinor.apportion.database.OpenDuetError;

public class PuApportionDataRecord {
	public static final String PU_APPORTION_DATA_RECORD = "PuApportionDataRecord";
	private static final String ADDRESS		= "Address";
	private static final String STANDBY		= "Standby";	//1000=1.000

	public static final int PU_STANDBY_MAX 		= 1000;
	public static final int PU_STANDBY_MIN 		= 0;
	public static final int PU_STANDBY_DEFAULT 	= 7;
	
	private int Address;	//PUアドレス
	private int Standby;	//待機パワー配分比(0～1000)
	
	public PuApportionDataRecord(int address, int standby) {
		Address = address;
		Standby = standby;
	}

	/**
	 * Reads one unsigned address byte, then four bytes decoded by ByteArrayUtil.getInt. If fewer
	 * than four bytes remain it returns null, and the list loader stops there.
	 */
	public static PuApportionDataRecord getPuApportionDataRecord(ByteArrayInputStream bais) {
		try {
			int				address	= bais.read();

			int standby =PU_STANDBY_DEFAULT;
			byte[]	b	= new byte[4];
			int length = bais.read(b, 0, b.length);
			if(length != b.length){ return null;}
			standby = ByteArrayUtil.getInt(b, 0);
		
			return new PuApportionDataRecord(address, standby);
		}catch (RuntimeException e) {
			return null;
		}
	}

	public AttrRecord getAttrRecord() {
		AttrRecord record = new AttrRecord();

		record.addElement(new Attr(ADDRESS, Integer.toString(Address)));
		// The scale 0.001 matches the field note that a stored 1000 stands for 1.000.
		record.addElement(new Attr(STANDBY, ApportionUtil.parseString(Standby, 0.001, 3, true)));

		record.trimToSize();
		
		return record;
	}

	public byte[] getStorageStyle(){
		int pos = 0;
		byte cell[]		= new byte[5];
		
		// The cast keeps only the low 8 bits, and loading uses read(), which returns 0 to 255. An
		// address outside that range therefore comes back changed, for example 300 returns as 44.
		cell[pos++]		= (byte)Address;
		ByteArrayUtil.setInt(cell, pos, Standby); pos += 4;
		return	cell;
	}

	public int getAddress() {
		return Address;
	}

	public int getStandby() {
		return Standby;
	}

	/**
	 * Attribute order does not matter, and unknown names only add a message. It returns null with
	 * a message when Address or Standby is missing, Address being checked first, or when either
	 * fails parsing. Standby must lie between PU_STANDBY_MIN and PU_STANDBY_MAX.
	 */
	public static PuApportionDataRecord changePuApportionDataRecord(
		AttrTable table, AttrRecord record) {

		String		strAddress		= null;
		String		strStandby		= null;

		Enumeration list = record.elements();
		while(list.hasMoreElements()){
			Attr attr =  (Attr)list.nextElement();
			String strAttrName = attr.getAttrName();
			String strAttrVal = attr.getAttrVal();
			if (ADDRESS.equals(strAttrName)) {
				strAddress = strAttrVal;
			} else if (STANDBY.equals(strAttrName)) {
				strStandby = strAttrVal;
			} else {
				String msgStr =
					OpenDuetError.getErrXmlMsg(strAttrName,
					"0101");
				table.msgStr = table.msgStr.concat(msgStr + "\r\n");
			}
		}

		if (strAddress == null){
			String msgStr =
				OpenDuetError.getErrXmlMsg(ADDRESS,
				"0102");
			table.msgStr = table.msgStr.concat(msgStr + "\r\n");
			return null;
		}
		if (strStandby == null) {
			String msgStr =
				OpenDuetError.getErrXmlMsg(STANDBY,
				"0102");
			table.msgStr = table.msgStr.concat(msgStr + "\r\n");
			return null;
		}

		Integer	address	= ApportionUtil.parsePuAddress(strAddress);
		if (address == null) {
			String msgStr =
				OpenDuetError.getErrXmlMsg(ADDRESS + "[" + strAddress + "]",
				"0201");
			table.msgStr = table.msgStr.concat(msgStr + "\r\n");
			return null;
		}

		Integer standby = ApportionUtil.parseInteger(strStandby, (long)PU_STANDBY_MAX, PU_STANDBY_MIN, PU_STANDBY_MAX);
		if (standby == null) {
			String msgStr =
				OpenDuetError.getErrXmlMsg(STANDBY + "[" + strStandby + "]",
				"0201");
			table.msgStr = table.msgStr.concat(msgStr + "\r\n");
			return null;
		}

		return new PuApportionDataRecord(address.intValue(), standby.intValue());
	}
}
