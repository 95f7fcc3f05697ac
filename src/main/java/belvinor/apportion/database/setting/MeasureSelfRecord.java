/*
 * Holds the unit code and name for each of four counts of one device, and builds such a record
 * from an attribute list. changeMeasureSelfRecord gathers Unit1 to Unit4 and Name1 to Name4 and
 * requires all eight. It converts each unit string to a code through the parallel arrays
 * UNIT_ALL_I and UNIT_ALL_S, and returns null on any gap or failed conversion. The getters take
 * 1-based count numbers.
 */
package belvinor.apportion.database.setting;

import java.util.Enumeration;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrRecord;

public class MeasureSelfRecord {
	public static final String UNIT1			= "Unit1";
	public static final String UNIT2			= "Unit2";
	public static final String UNIT3			= "Unit3";
	public static final String UNIT4			= "Unit4";
	public static final String[] UNIT_ALL		= { UNIT1, UNIT2, UNIT3, UNIT4 };
	public static final String NAME1			= "Name1";
	public static final String NAME2			= "Name2";
	public static final String NAME3			= "Name3";
	public static final String NAME4			= "Name4";
	public static final String[] NAME_ALL		= { NAME1, NAME2, NAME3, NAME4 };
	protected static final int COUNT_NO_MIN = 1;
	protected static final int COUNT_NO_MAX = 4;
	public static final byte UNIT_KWH			= 1;
	public static final byte UNIT_M3			= 2;
	public static final byte UNIT_MJ			= 3;
	public static final byte UNIT_OTHER			= 4;
	public static final byte UNIT_NONE			= -1;
	public static final int[] UNIT_ALL_I		= { UNIT_KWH, UNIT_M3, UNIT_MJ, UNIT_OTHER, UNIT_NONE };
	public static final String UNIT_KWH_S 		= "KWH";
	public static final String UNIT_M3_S		= "M3";
	public static final String UNIT_MJ_S		= "MJ";
	public static final String UNIT_OTHER_S 	= "--";
	public static final String UNIT_NONE_S		= "";
	public static final String[] UNIT_ALL_S		= { UNIT_KWH_S, UNIT_M3_S, UNIT_MJ_S, UNIT_OTHER_S, UNIT_NONE_S };
	private int AeSubNo;
	private byte[] Unit		= new byte[COUNT_NO_MAX];
	private String[] Name	= new String[COUNT_NO_MAX];
	
	// 클래스 내부에서만 생성 가능하다.
	private MeasureSelfRecord() {
		;
	}
	
	public MeasureSelfRecord(int aAeSubNo, byte[] aUnit, String[] aName) {
		this();
		AeSubNo = aAeSubNo;
		Unit	= aUnit;
		// The given arrays are kept as references, not copied, so later changes by the caller show
		// through the getters.
		Name	= aName;
	}
	
	public int getAeSubNo() {
		return AeSubNo;
	}
	
	public byte getUnit(int aCountNo) {
		if(ApportionUtil.checkRange(aCountNo, COUNT_NO_MIN, COUNT_NO_MAX)) {
			return Unit[aCountNo - 1];
		} else {
			return UNIT_NONE;
		}
	}
	
	public String getUnitName(int aCountNo) {
		String UnitName;
		UnitName = ApportionUtil.getString(UNIT_ALL_I, UNIT_ALL_S, getUnit(aCountNo));
		return UnitName;
	}
	
	public String getName(int aCountNo) {
		// Count numbers 1 to 4 map to Name[aCountNo - 1]; a rejected number gives null here, while
		// getUnit gives UNIT_NONE in the same case.
		if(ApportionUtil.checkRange(aCountNo, COUNT_NO_MIN, COUNT_NO_MAX)) {
			return Name[aCountNo - 1];
		} else {
			return null;
		}
	}
	
	public static MeasureSelfRecord changeMeasureSelfRecord(int aAeSubNo , AttrRecord aRecord) {
		int index;
		Enumeration enu;
		Attr attr;
		
		String tAttrName;
		String tAttrVal;
		
		String[] unitstr = new String[COUNT_NO_MAX];	
		String[] name	 = new String[COUNT_NO_MAX];
		
		enu = aRecord.elements();
		while(enu.hasMoreElements()) {
			attr = (Attr)enu.nextElement();
			tAttrName = attr.getAttrName();
			tAttrVal = attr.getAttrVal();
				
			// For each index, Unit is tested before Name, and the loop stops at the first match.
			// An attribute matching neither, such as Address, is skipped, and a repeated name
			// overwrites the earlier value.
			for(index = COUNT_NO_MIN; index <= COUNT_NO_MAX; index++) {
				if(UNIT_ALL[index - 1].equals(tAttrName)) {
					unitstr[index - 1] = tAttrVal;
					break;
				} else if (NAME_ALL[index - 1].equals(tAttrName)) {
					name[index - 1]	= tAttrVal;
					break;
				}
			}
		}
		
		// Both arrays must be full: a missing Name3 alone makes the result null even when all four
		// units are present.
		for(index = 1; index <= COUNT_NO_MAX; index++) {
			if(unitstr[index - 1]== null) {
				return null;
			}
			if(name[index - 1] == null) {
				return null;
			}
		}
		
		byte tUnit [] = new byte[COUNT_NO_MAX];
		Integer temp1;
		for(index = 1; index <= COUNT_NO_MAX; index++) {
			// For example "MJ" sits at position 2 of UNIT_ALL_S, beside UNIT_MJ (3) in UNIT_ALL_I;
			// a string getInteger cannot match gives null and so no record.
			temp1 = ApportionUtil.getInteger(UNIT_ALL_I, UNIT_ALL_S, unitstr[index - 1]);
			if(temp1 == null) {
				return null;
			} else {
				tUnit[index - 1] = temp1.byteValue();
			}
		}
		return (new MeasureSelfRecord(aAeSubNo, tUnit, name));
	}
}
