/*
 * Represents one model-name entry, an address and a name, and converts it between three forms. An
 * incoming AttrRecord from a set request is validated into a record, a record becomes an
 * AttrRecord for replies, and a record maps to a compact byte layout for backup files. The byte
 * layout is one address byte, one length byte, then the UTF-8 name bytes. getStorageStyle writes
 * these fields and getModelNameRecord reads them back in the same order.
 */
package belvinor.apportion.database.setting;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.OpenDuetError;

public class ModelNameRecord {
	
	/** タグ名                                                                   */
	final public static String MODEL_NAME_RECORD = "ModelNameRecord";		//タグ名

	/** 属性一覧                                                                 */
	final private static String ADDRESS = "Address";
	final private static String MODEL_NAME = "ModelName";

	/** 値範囲                                                                   */
	final private static int MODEL_NAME_MAX_LENGTH = 50;
	/**
	 * Addresses from 0 to 250 fit the single byte written by getStorageStyle, which
	 * getModelNameRecord reads back as an unsigned value.
	 */
	final private static int ADDRESS_MAX = 250;
	final private static int ADDRESS_MIN = 0;

	/** 機種名レコード                                                            */
	private int       Address;             //住所
	private String    ModelName;           //機種名

	public ModelNameRecord(int address, String modelName) {
	  this.Address = address;
	  this.ModelName = modelName;
	}

	/** 機種名リストのバイトデータ(Inputストリーム)からデータを読み出す(byte配列)    */
	public static ModelNameRecord getModelNameRecord(ByteArrayInputStream in) {

		try {

			String modelName = null;

			//住所
			int iAddress = in.read();
			// 名称長さ
			int modelNameLength = in.read();
			// 名称（読み出し不足時はnullのまま）
 			if (modelNameLength > 0) {
				byte [] lan = new byte[modelNameLength];
				// If fewer bytes remain than the length asks for, modelName stays null and a
				// record is still returned, carrying a null name.
				if(in.read(lan, 0, lan.length) == lan.length) {
					try {
						modelName  = new String(lan, "UTF8");
					} catch (UnsupportedEncodingException ue) {
					}
		    	}
			} else {
				// A length of 0, or -1 when no byte is left in the stream, takes this branch and
				// gives an empty name.
				modelName = "";
			}
			return new ModelNameRecord(iAddress,modelName);

		} catch (RuntimeException e) {
   		}
		return null;
	}
	/** レコード情報の表示                                                    */
	public AttrRecord getAttrRecord() {

		AttrRecord rec = new AttrRecord();

		rec.addElement(new Attr(ADDRESS, Integer.toString(Address)));
		rec.addElement(new Attr(MODEL_NAME, ModelName));

		return rec;
	}

	/** レコード情報を格納保存形式で取得する                                      */
	public byte [] getStorageStyle() {


		byte [] modelNameData = null;
  		try {
  			modelNameData  = ModelName.getBytes("UTF8");
  		} catch (UnsupportedEncodingException ue) {
  		}

  		// Worked example: address 12 with name "AB" gives {12, 2, 'A', 'B'}. A name of at most 50
  		// chars encodes to at most 150 UTF-8 bytes, so its length fits one byte.
  		byte [] data = new byte[2 + modelNameData.length];

		int pos = 0;

		//住所
		data[pos++] = (byte)Address;
		// 機種名称長さ
		data[pos++] = (byte)modelNameData.length;
		// 名称
		for(int j = 0;j<modelNameData.length;j++) {
			data[pos++] = modelNameData[j];
		}

		return data;
	}

	/**  アドレス取得                                      */
	public int getAddress() {
		return Address;
	}

	/**  機種名取得                                        */
	public String getModelName() {
		return ModelName;
	}

	/** レコードから各属性を取得・範囲チェックし新規オブジェクトを生成もしくはnullを返却。   */
	public static ModelNameRecord changeModelNameRecord(AttrTable at, AttrRecord rec) {

		String attr_val = null;
		String sAddress  = null;
		String sModelName = null;

		//属性リスト情報の解析
		Enumeration en = rec.elements();

		while(en.hasMoreElements()) {

			Attr attr = (Attr)en.nextElement();

			String attr_name = attr.getAttrName();
			attr_val = attr.getAttrVal();

			// Attributes may come in any order; unknown names add an error line but do not reject
			// the record on their own.
			if (ADDRESS.equals(attr_name)) {
				sAddress = attr_val;
			} else if (MODEL_NAME.equals(attr_name)) {
				sModelName  = attr_val;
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
		if (sModelName == null) {
			String msg = OpenDuetError.getErrXmlMsg(MODEL_NAME, "0102");
			at.msgStr = at.msgStr.concat(msg + "\r\n");
			return null;
		}

		//住所の範囲チェック
		Integer iAddress = ApportionUtil.parseInteger(sAddress,ADDRESS_MIN,ADDRESS_MAX);
		if (iAddress == null) {
			String msg = OpenDuetError.getErrXmlMsg(ADDRESS+'['+ sAddress +']', "0201");
			at.msgStr = at.msgStr.concat(msg + "\r\n");
			return null;
		}

		// 機種名の範囲チェック
		String iModelName = sModelName;
		// The limit counts Java chars, not bytes, which keeps the encoded name within the one-byte
		// length used in the backup layout.
		if(sModelName.length() > MODEL_NAME_MAX_LENGTH) {
			String msg = OpenDuetError.getErrXmlMsg(MODEL_NAME+'['+ sModelName +']', "0201");
			at.msgStr = at.msgStr.concat(msg + "\r\n");
			return null;
		}
		return new ModelNameRecord(iAddress.intValue(), iModelName);
	}

}
//EOF
