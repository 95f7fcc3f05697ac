/*
 * Holds one energy block area entry: an energy block number, an AE sub number, a type (area or FU
 * address) and the floor area number or FU address that the type selects. Entries are built from a
 * stored byte stream by getEneBlockAreaRecord or from XML attributes by changeEneBlockAreaRecord,
 * which appends error text to the AttrTable's msgStr. They are written out as an AttrRecord or as
 * a two-byte storage form. The storage form holds only the AE sub number and number. The block
 * number and type come from the surrounding layout that getEneBlockAreaRecord reads: a leading
 * block byte, then an area section, then an address section.
 */
package belvinor.apportion.database.setting;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.OpenDuetError;

/**
 * エネルギー区画エリア情報
 * 
 */
public class EneBlockAreaRecord implements Cloneable {

	/** XMLタグ */
	public static final String ENE_BLOCK_AREA_RECORD   = "EneBlockAreaRecord";
	/** Attributes */
	public static final String ENE_BLOCK = "EneBlock";
	/**
	 * Attribute names used as keys by getAttrRecord and matched by changeEneBlockAreaRecord.
	 */
	public static final String AE_SUB_NO = "AeSubNo";
	public static final String TYPE      = "Type";
	public static final String NUMBER    = "Number";

	/** Attributes-Value(Integer) */
	public static final int TYPE_AREA = 1;
	/**
	 * Integer type codes; TYPE_AREA also decides which parser changeEneBlockAreaRecord applies to
	 * Number.
	 */
	public static final int TYPE_ADDRESS = 2;
	/**
	 * TYPE_ALL_I and TYPE_ALL_S are passed together to ApportionUtil, so entry i of one pairs with
	 * entry i of the other and both must keep the same order.
	 */
	public static final int[] TYPE_ALL_I = {
		TYPE_AREA, TYPE_ADDRESS
	};

	/** Attributes-Value(String) */
	public static final String TYPE_AREA_S = "AREA";
	public static final String TYPE_ADDRESS_S = "ADDRESS";
	public static final String[] TYPE_ALL_S = {
		TYPE_AREA_S, 
		TYPE_ADDRESS_S
	};
	
	/** エネルギー区画番号 */
	private int EneBlock;
	/** AE別番号 */
	private int AeSubNo;
	/** タイプ */
	private int Type;
	/** フロア・エリア番号 or ＦＵアドレス */
	private int Number;


	/**
	 * コンストラクタ
	 * 
	 * @param eneblock エネルギー区画番号
	 * @param aesubno  AE別番号
	 * @param type     タイプ
	 * @param number   フロア・エリア番号またはＦＵアドレス
	 */
	public EneBlockAreaRecord(int eneblock, int aesubno, int type, int number) {
		// Values are stored without checks; range validation happens only in
		// changeEneBlockAreaRecord.
		EneBlock = eneblock;
		AeSubNo  = aesubno;
		Type     = type;
		Number   = number;
	}


	/**
	 * エネルギー区画エリア情報格納バイト列からEneBlockAreaRecordの配列を取得する
	 * 
	 * @return EneBlockAreaRecordの配列
	 * @param bais エネルギー区画エリア情報格納バイト列
	 */
	public static EneBlockAreaRecord[] getEneBlockAreaRecord(ByteArrayInputStream bais) {

		EneBlockAreaRecord[] eneBlockAreaRecordArea, eneBlockAreaRecordAddress, eneBlockAreaRecordAll;
		EneBlockAreaRecord eneBlockAreaRecord;
		int areaNo, addressNo, eneBlockNo;
		int aeSubNo, type, number;
		int pos;
		
		try {
			// Expected layout: one block byte, one area count byte, that many (AE sub number,
			// number) byte pairs, then one address count byte and its pairs. For example, bytes
			// 3,1,5,7,0 give one AREA record (block 3, AE sub 5, number 7) and no address records.
			eneBlockNo = bais.read();
			
			areaNo = bais.read();
			// If the stream is already exhausted, read() returns -1, the array size is negative
			// and the resulting NegativeArraySizeException leads to the null return below.
			eneBlockAreaRecordArea = new EneBlockAreaRecord[areaNo];
			for (pos=0; pos < areaNo; pos++) {
				// A pair cut short by the end of the stream reads as -1 values rather than
				// throwing.
				aeSubNo = bais.read();
				number = bais.read();
				// The type is not stored per entry; every record in this section is an AREA
				// record.
				eneBlockAreaRecord = new EneBlockAreaRecord(eneBlockNo, aeSubNo, TYPE_AREA, number);
				eneBlockAreaRecordArea[pos] = eneBlockAreaRecord;
			}
			
			addressNo = bais.read();
			eneBlockAreaRecordAddress = new EneBlockAreaRecord[addressNo];
			for (pos=0; pos < addressNo; pos++) {
				aeSubNo = bais.read();
				number = bais.read();
				// Every record in this second section is an ADDRESS record.
				eneBlockAreaRecord = new EneBlockAreaRecord(eneBlockNo, aeSubNo, TYPE_ADDRESS, number);
				eneBlockAreaRecordAddress[pos] = eneBlockAreaRecord;
			}
			
			pos = 0;
			// Areas first, then addresses, each in stream order; for example, 2 areas and 1
			// address fill indices 0 and 1 with areas and index 2 with the address.
			eneBlockAreaRecordAll = new EneBlockAreaRecord[areaNo + addressNo];
			for (int i=0; i < areaNo; i++) {
				eneBlockAreaRecordAll[pos++] = eneBlockAreaRecordArea[i];
			}
			for (int i=0; i < addressNo; i++) {
				eneBlockAreaRecordAll[pos++] = eneBlockAreaRecordAddress[i];
			}
		} catch (RuntimeException e) {
			// Any runtime failure while reading discards the partial result.
			return null;
		}

		return eneBlockAreaRecordAll;
	}


	/**
	 * AttrRecordにして取得する
	 * 
	 * @return AttrRecord
	 */
	public AttrRecord getAttrRecord() {

		AttrRecord attrRecord = new AttrRecord();
		attrRecord.addElement(new Attr(ENE_BLOCK, Integer.toString(EneBlock)));
		attrRecord.addElement(new Attr(AE_SUB_NO, Integer.toString(AeSubNo)));
		// The int type code is converted to its string name through the paired arrays.
		attrRecord.addElement(new Attr(TYPE, ApportionUtil.getString(TYPE_ALL_I, TYPE_ALL_S, Type)));
		attrRecord.addElement(new Attr(NUMBER, Integer.toString(Number)));
		attrRecord.trimToSize();
		
		return attrRecord;
	}


	/**
	 * ファイル保存形式の byte[] 配列に整形して返す
	 * 
	 * @return byte[]
	 */
	public byte[] getStorageStyle() {
		
		int pos = 0;
		// Each int is cast to a byte, keeping only its low 8 bits; for example, 300 is stored as
		// 44, and read() returns it as 44, so values above 255 do not round-trip.
		byte[] tmpData = new byte[2];
		tmpData[pos++] = (byte)AeSubNo;
		tmpData[pos++] = (byte)Number;

		return tmpData;
	}


	/**
	 * EneBlockAreaRecordに変換して取得する
	 * 
	 * @return　EneBlockAreaRecord
	 * @param at    - weak tie-up する AttrTable
	 * @param recAT - element である AttrRecord
	 */
	public static EneBlockAreaRecord changeEneBlockAreaRecord(AttrTable at, AttrRecord recAT) {

		// All four attributes are required; unknown attribute names are reported but do not stop
		// the conversion.
		String eneBlockStr, aeSubNoStr, typeStr, numberStr;
		String attrName, attrVal, msgStr;
		Enumeration eAttr;
		Attr attr;
		
		eneBlockStr = aeSubNoStr = typeStr = numberStr = null;
		
		/* AttrRecordの要素の取得 */
		eAttr = recAT.elements();
		/* 属性情報エラーメッセージ表示 */
		while (eAttr.hasMoreElements() == true) {
			/* 属性情報の取得 */
			attr = ((Attr)eAttr.nextElement());
			attrName = attr.getAttrName();
			attrVal = attr.getAttrVal();
			
			// If an attribute name repeats, the last value wins.
			if (ENE_BLOCK.equals(attrName) == true) {
				eneBlockStr = attrVal;
			} else if (AE_SUB_NO.equals(attrName) == true) {
				aeSubNoStr = attrVal;
			} else if (TYPE.equals(attrName) == true) {
				typeStr = attrVal;
			} else if (NUMBER.equals(attrName) == true) {
				numberStr = attrVal;
			} else {
				/* 未定義属性エラー */
				msgStr = OpenDuetError.getErrXmlMsg(attrName, "0101");
				// Messages accumulate in the table, separated by CRLF, so one request can collect
				// errors from many records.
				at.msgStr = at.msgStr.concat(msgStr + "\r\n");
			}
		}

		/* 必須属性チェック */
		if (eneBlockStr == null) {
			/* 必須エラー */
			msgStr = OpenDuetError.getErrXmlMsg(ENE_BLOCK, "0102");
			at.msgStr = at.msgStr.concat(msgStr + "\r\n");
			return null;
		} else if (aeSubNoStr == null) {
			/* 必須エラー */
			msgStr = OpenDuetError.getErrXmlMsg(AE_SUB_NO, "0102");
			at.msgStr = at.msgStr.concat(msgStr + "\r\n");
			return null;
		} else if (typeStr == null) {
			/* 必須エラー */
			msgStr = OpenDuetError.getErrXmlMsg(TYPE, "0102");
			at.msgStr = at.msgStr.concat(msgStr + "\r\n");
			return null;
		} else if (numberStr == null) {
			/* 必須エラー */
			msgStr = OpenDuetError.getErrXmlMsg(NUMBER, "0102");
			at.msgStr = at.msgStr.concat(msgStr + "\r\n");
			return null;
		}

		/* 足りない属性のチェックが終わったら、属性値エラーをチェック */
		Integer eneBlk = ApportionUtil.parseEneBlockNo(eneBlockStr);
		if (eneBlk == null) {
			/* 属性値エラー */
			msgStr = OpenDuetError.getErrXmlMsg(ENE_BLOCK + "[" + eneBlockStr + "]", "0201");
			at.msgStr = at.msgStr.concat(msgStr + "\r\n");
			return null;
		}
		Integer aeSub = ApportionUtil.parseAeSubNo(aeSubNoStr, true);
		if (aeSub == null) {
			/* 属性値エラー */
			msgStr = OpenDuetError.getErrXmlMsg(AE_SUB_NO + "[" + aeSubNoStr + "]", "0201");
			at.msgStr = at.msgStr.concat(msgStr + "\r\n");
			return null;
		}
		Integer type = ApportionUtil.getInteger(TYPE_ALL_I, TYPE_ALL_S, typeStr);
		if (type == null) {
			/* 属性値エラー */
			msgStr = OpenDuetError.getErrXmlMsg(TYPE + "[" + typeStr + "]", "0201");
			at.msgStr = at.msgStr.concat(msgStr + "\r\n");
			return null;
		}
		Integer number = null;
		// The meaning of Number depends on the type: AREA uses the area number parser, and any
		// other type uses the FU address parser.
		if (type.intValue() == TYPE_AREA) {
			number = ApportionUtil.parseAreaNo(numberStr);
		} else {
			number = ApportionUtil.parseFuAddress(numberStr);
		}
		if (number == null) {
			/* 属性値エラー */
			msgStr = OpenDuetError.getErrXmlMsg(NUMBER + "[" + numberStr + "]", "0201");
			at.msgStr = at.msgStr.concat(msgStr + "\r\n");
			return null;
		}

		// The Integer results are unboxed into the int constructor parameters.
		return new EneBlockAreaRecord(eneBlk, aeSub, type, number);
	}


	/**
	 * エネルギー区画番号を取得する
	 * 
	 * @return int リクエストのエネルギー区画番号が返る
	 */
	public int getEneBlock() {
		return EneBlock;
	}
	/**
	 * AE別番号を取得する
	 * 
	 * @return int リクエストのAE別番号が返る
	 */
	public int getAeSubNo() {
		return AeSubNo;
	}
	/**
	 * タイプを取得する
	 * 
	 * @return int リクエストのタイプが返る
	 */
	public int getType() {
		return Type;
	}
	/**
	 * フロア・エリア番号またはＦＵアドレスを取得する
	 * 
	 * @return int リクエストのフロア・エリア番号またはＦＵアドレスが返る
	 */
	public int getNumber() {
		return Number;
	}


	/*################# 拡張 ##################*/
	/**
	 * クローン
	 * 
	 */
	protected Object clone() {
		EneBlockAreaRecord ret = null;
		try {
			// The class implements Cloneable, so Object.clone does not throw here; the copy is
			// independent because every field is a primitive.
			ret = (EneBlockAreaRecord) super.clone();
		} catch( CloneNotSupportedException e ) {
		}
		return ret;
	}
}
