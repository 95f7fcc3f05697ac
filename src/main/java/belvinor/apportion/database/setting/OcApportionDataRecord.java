/*
 * Represents one standby entry, an address and an integer standby value, and converts it between
 * the XML attribute form and a five-byte backup form. changeOcApportionDataRecord validates an
 * incoming AttrRecord, getAttrRecord renders a record for replies, and getStorageStyle and
 * getOcApportionDataRecord write and read one address byte followed by a four-byte int through
 * ByteArrayUtil.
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

public class OcApportionDataRecord {
	
	/** タグ名                                                                   */
	final public static String OC_APPORTION_DATA_RECORD = "OcApportionDataRecord";		//タグ名

	/** 属性一覧                                                                 */
	final private static String ADDRESS  = "Address";
	final private static String STANDBY = "Standby";

	/** 値範囲                                                                   */
	final public static int OC_STANDBY_MAX = 1000;
	final public static int OC_STANDBY_MIN = 0;
	final public static int OC_STANDBY_DEFAULT = 70;

	/** Ae用割当て調整待機レコード                                                */
	private int       Address;          //住所
	private int       Standby;          //待機W

	public OcApportionDataRecord(int address, int standby) {
	  this.Address = address;
	  this.Standby = standby;
	}

	/** 負荷側情報のバイトデータ(Inputストリーム)からデータを読み出す(byte配列)    */
	public static OcApportionDataRecord getOcApportionDataRecord(ByteArrayInputStream in) {
		try {

			//住所
			int iAddress = in.read();
			
			//待機W
 			int iStandby = OC_STANDBY_DEFAULT;
 			
			byte [] standbyData = new byte[4];
			// Fewer than four remaining bytes return null at once, which resumeOcApportionDataList
			// treats as a failed restore.
			if(in.read(standbyData, 0, standbyData.length) != standbyData.length) {
	    		return null;
	    	}
			// The value overwrites the default before use, and its byte order is whatever
			// ByteArrayUtil.getInt shares with setInt in getStorageStyle.
			iStandby = ByteArrayUtil.getInt(standbyData, 0);
		
			
			return new OcApportionDataRecord(iAddress,iStandby);

		} catch (RuntimeException e) {
   		}
		return null;
	}
	/** レコード情報の表示                                                    */
	public AttrRecord getAttrRecord() {

		AttrRecord rec = new AttrRecord();
		
		//Address
		rec.addElement(new Attr(ADDRESS, Integer.toString(Address)));
		
		//Standby	
		String sStandby = ApportionUtil.parseString(Standby, 0.001, 3, true);		//atof(b ＊0.001)を行う
 		rec.addElement(new Attr(STANDBY, sStandby));
 		
 		rec.trimToSize();

		return rec;
	}

	/** レコード情報を格納保存形式で取得する                                      */
	public byte [] getStorageStyle() {

		int pos = 0;
		
		// Layout is fixed at five bytes: the address as its low 8 bits, then the four bytes
		// written by setInt at offset 1.
		byte [] data = new byte[5];
  		
		//Address		
		data[pos++] = (byte)Address;

		//Standby		
		ByteArrayUtil.setInt(data,pos,Standby);
		pos += 4;

		return data;
	}

	/**  アドレス取得                                      */
	public int getAddress() {
		return Address;
	}

	/**  待機W取得                                      */
	public int getStandby() {
		return Standby;
	}

	/** レコードから各属性を取得・範囲チェックし新規オブジェクトを生成もしくはnullを返却する。   */
	public static OcApportionDataRecord changeOcApportionDataRecord(AttrTable at, AttrRecord rec) {

		String attr_val = null;
		String attr_name = null;
		
		String sAddress  = null;
		String sStandby = null;
		
		//属性リスト情報の解析
		Enumeration en = rec.elements();
		
		while(en.hasMoreElements()) {

			Attr attr = (Attr)en.nextElement();

			attr_name = attr.getAttrName();
			attr_val = attr.getAttrVal();

			if (ADDRESS.equals(attr_name)) {
				sAddress = attr_val;
			} else if (STANDBY.equals(attr_name)) {
				sStandby  = attr_val;					
			} else {
				//定義外属性指摘
				String msg = OpenDuetError.getErrXmlMsg(attr_name, "0101");
				at.msgStr = at.msgStr.concat(msg + "\r\n");
			}
		}

		//必須属性の存在チェック
		if (sAddress == null) {
			String msg = OpenDuetError.getErrXmlMsg(ADDRESS, "0102");
			at.msgStr = at.msgStr.concat(msg + "\r\n");
			return null;
		}
		
		if (sStandby == null) {
			String msg = OpenDuetError.getErrXmlMsg(STANDBY, "0102");
			at.msgStr = at.msgStr.concat(msg + "\r\n");
			return null;
		}

		//住所の範囲チェック
		Integer iAddress = ApportionUtil.parseOcAddress(sAddress);
		Integer iAicAddress = ApportionUtil.parseAicAddress(sAddress);
		// An address passes if either the OC parser or the AIC parser accepts it; only when both
		// return null is it a 0201 range error.
		if (iAddress == null && iAicAddress == null) {
			String msg = OpenDuetError.getErrXmlMsg(ADDRESS+'['+ sAddress +']', "0201");
			at.msgStr = at.msgStr.concat(msg + "\r\n");
			return null;
		}
		
		//待機ｗの範囲チェック	
		Integer iStandby = ApportionUtil.parseInteger(sStandby,1000L,OC_STANDBY_MIN, OC_STANDBY_MAX);
		if (iStandby == null) {
			String msg = OpenDuetError.getErrXmlMsg(STANDBY+'['+ sStandby +']', "0201");
			at.msgStr = at.msgStr.concat(msg + "\r\n");
			return null;
		}
		// When both parsers accept the text, the OC address wins; the AIC value is used only when
		// the OC parse failed.
		int oc_addr  	= (iAddress == null) ? iAicAddress.intValue() : iAddress.intValue();
		return new OcApportionDataRecord(oc_addr, iStandby.intValue());
	}
}
//EOF
