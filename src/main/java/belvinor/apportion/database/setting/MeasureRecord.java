/*
 * Holds the measurement units set for four counts of one addressed device, and builds such a
 * record from an attribute list. changeMeasureRecord collects the Address and Unit1 to Unit4
 * attributes and converts them through ApportionUtil. It returns null unless every piece is
 * present and converts. The getters then read the unit codes by a 1-based count number.
 */
package belvinor.apportion.database.setting;

import java.util.Enumeration;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrRecord;

public class MeasureRecord {
	public static final String ADDRESS 		= "Address";
	public static final String UNIT1		= "Unit1";
	public static final String UNIT2		= "Unit2";
	public static final String UNIT3		= "Unit3";
	public static final String UNIT4		= "Unit4";
	public static final String[] UNIT_ALL	= { UNIT1, UNIT2, UNIT3, UNIT4 };
	protected static final int COUNT_NO_MIN = 1;
	protected static final int COUNT_NO_MAX = 4;
	public static final byte UNIT_KWH		= 1;
	public static final byte UNIT_M3		= 2;
	public static final byte UNIT_MJ		= 3;
	public static final byte UNIT_OTHER		= 4;
	public static final byte UNIT_NONE		= -1;
	/**
	 * Parallel to UNIT_ALL_S: the code at each position pairs with the string at the same
	 * position, so UNIT_M3 (2) pairs with "M3" and UNIT_NONE (-1) pairs with the empty string.
	 */
	public static final int[] UNIT_ALL_I	= { UNIT_KWH, UNIT_M3, UNIT_MJ, UNIT_OTHER, UNIT_NONE };
	public static final String UNIT_KWH_S 	= "KWH";
	public static final String UNIT_M3_S	= "M3";
	public static final String UNIT_MJ_S	= "MJ";
	public static final String UNIT_OTHER_S = "--";
	public static final String UNIT_NONE_S	= "";
	public static final String[] UNIT_ALL_S	= { UNIT_KWH_S, UNIT_M3_S, UNIT_MJ_S, UNIT_OTHER_S, UNIT_NONE_S };
	private int AeSubNo;
	private int Address;
	private byte[] Unit				= new byte[COUNT_NO_MAX];
	
	// 클래스 내부에서만 생성 가능하다.
	private MeasureRecord() {
		;
	}
	
	public MeasureRecord(int aAeSubNo, int aAddress, byte[] aUnit) {
		this();
		AeSubNo = aAeSubNo;
		Address = aAddress;
		Unit = aUnit;
	}
	
	public int getAeSubNo() {
		return AeSubNo;
	}
	
	public int getAddress() {
		return Address;
	}
	
	public byte getUnit ( int aCountNo ) {
		// Count numbers 1 to 4 map to Unit[aCountNo - 1]; a number the range check rejects yields
		// UNIT_NONE instead of indexing the array.
		if(ApportionUtil.checkRange(aCountNo, COUNT_NO_MIN, COUNT_NO_MAX)) {
			return Unit[aCountNo - 1];
		} else {
			return UNIT_NONE;
		}
	}
	
	public String getUnitName ( int aCountNo ) {
		String UnitName;
		UnitName = ApportionUtil.getString(UNIT_ALL_I, UNIT_ALL_S, getUnit(aCountNo));
		return UnitName;
	}
	
	public static MeasureRecord changeMeasureRecord(int aAeSubNo , AttrRecord aRecord) {
		int index;
		Enumeration e;
		Attr attr;
		
		String tAttrName;
		String tAttrVal;
		
		String address = null;
		String [] unitstr = new String[COUNT_NO_MAX];
		
		e = aRecord.elements();
		while(e.hasMoreElements()) {
			attr = (Attr)e.nextElement();
			tAttrName = attr.getAttrName();
			tAttrVal = attr.getAttrVal();
			if(ADDRESS.equals(tAttrName)) {
				address = tAttrVal;
			} else {
				// Names matching neither Address nor Unit1 to Unit4 are ignored, and a repeated
				// name overwrites the earlier value.
				for(index = 1; index <= COUNT_NO_MAX; index++) {
					if(UNIT_ALL[index - 1].equals(tAttrName)) {
						unitstr[index - 1] = tAttrVal;
						break;
					}
				}
			}
		}
		if(address == null) {
			return null;
		}
		for(index = 1; index <= COUNT_NO_MAX; index++) {
			if(unitstr[index - 1]== null) {
				return null;
			}
		}
		
		Integer tAeSubNo;
		// The parsed address, held in tAeSubNo, becomes the record's Address, while the record's
		// AeSubNo is the caller's aAeSubNo.
		tAeSubNo = ApportionUtil.parseMcAddress(address);
		if(tAeSubNo == null) {
			return null;
		}
		byte tUnit [] = new byte[COUNT_NO_MAX];
		Integer temp1;
		for(index = 1; index <= COUNT_NO_MAX; index++) {
			temp1 = ApportionUtil.getInteger(UNIT_ALL_I, UNIT_ALL_S, unitstr[index - 1]);
			if(temp1 == null) {
				return null;
			} else {
				// Every code in UNIT_ALL_I lies between -1 and 4, so narrowing to byte keeps the
				// value.
				tUnit[index - 1] = temp1.byteValue();
			}
		}
		return (new MeasureRecord(aAeSubNo, tAeSubNo.intValue(), tUnit));
	}
}
