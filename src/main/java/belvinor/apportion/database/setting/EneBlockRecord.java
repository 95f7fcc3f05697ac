/*
 * Holds one energy block number and its name. Records are built from the stored byte stream by
 * getEneBlockRecord, or from XML attributes by changeEneBlockRecord, which validates them and
 * appends error text to the AttrTable's msgStr. They are written back as an AttrRecord or in the
 * same byte layout: a block byte, a name length byte, then the UTF-8 name bytes.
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

/**
 * エネルギー区画情報
 * 
 */
public class EneBlockRecord implements Cloneable {

	/** XMLタグ */
	public static final String ENE_BLOCK_RECORD    = "EneBlockRecord";
	/** Attributes */
	public static final String ENE_BLOCK      = "EneBlock";
	/**
	 * Attribute names used by getAttrRecord and matched by changeEneBlockRecord.
	 */
	public static final String ENE_BLOCK_NAME = "EneBlockName";


	/** Special Define */
	public static final int ENE_BLOCK_NAME_MAX_LENGTH = 20;


	/** エネルギー区画番号 */
	private int EneBlock;
	/** エネルギー区画名称 */
	private String EneBlockName;


	/**
	 * コンストラクタ
	 * 
	 * @param neblk エネルギー区画番号
	 * @param name  エネルギー区画名称
	 */
	public EneBlockRecord(int neblk, String name) {
		// Stores the values unchecked; validation is done in changeEneBlockRecord.
		EneBlock = neblk;
		EneBlockName = name;
	}

	
	/**
	 * エネルギー区画情報格納バイト列からEneBlockRecordを取得する
	 * 
	 * @return　EneBlockRecord
	 * @param bais エネルギー区画情報格納バイト列
	 */
	public static EneBlockRecord getEneBlockRecord(ByteArrayInputStream bais) {

		/* 変数 */
		String eneBlockName = null;
		int  eneBlockNo, eneBlockNameLength;
		
		try {
			/* エネルギー区画No */
			eneBlockNo = bais.read();
			
			/* エネルギー区画名称 */
			eneBlockNameLength = bais.read();
			// A zero length, or -1 at the end of the stream, yields an empty name.
			if (eneBlockNameLength > 0) {
				byte[] buff = new byte[eneBlockNameLength];
				// If fewer bytes than the stated length remain, the name stays null.
				if (bais.read(buff, 0, buff.length) == buff.length) {
					try {
						// UTF-8 is a charset every Java platform must support, so the catch below
						// is not reached in practice.
						eneBlockName = new String(buff, "UTF8");
					} catch(UnsupportedEncodingException e1) {
					}
				}
			} else {
				eneBlockName = "";
			}
		} catch (RuntimeException e) {
			return null;
		}

		return new EneBlockRecord(eneBlockNo, eneBlockName);
	}

	
	/**
	 * AttrRecordにして取得する
	 * 
	 * @return AttrRecord
	 */
	public AttrRecord getAttrRecord() {

		AttrRecord attrRecord = new AttrRecord();

		attrRecord.addElement(new Attr(ENE_BLOCK, Integer.toString(EneBlock)));
		// The name goes into the AttrRecord unchanged.
		attrRecord.addElement(new Attr(ENE_BLOCK_NAME, EneBlockName));
	
		return attrRecord;
	}

	
	/**
	 * ファイル保存形式の byte[] 配列に整形して返す
	 * 
	 * @return byte[]
	 */
	public byte[] getStorageStyle() {
		
		int pos = 0;
		byte[] tmpData1 = null;
		try {
			// Uses the same charset that getEneBlockRecord decodes with, so names round-trip.
			tmpData1 = EneBlockName.getBytes("UTF8");
		} catch(UnsupportedEncodingException e1) {
		}
		// For example, block 5 named "AB" becomes 5, 2, 0x41, 0x42; the block number and length
		// keep only their low 8 bits.
		byte[] tmpData2 = new byte[2 + tmpData1.length];
		tmpData2[pos++] = (byte)EneBlock;
		tmpData2[pos++] = (byte)tmpData1.length;
		for (int i=0; i < tmpData1.length; i++, pos++) {
			tmpData2[pos] = tmpData1[i];
		}

		return tmpData2;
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
	 * エネルギー区画名称を取得する
	 * 
	 * @return String リクエストのエネルギー区画名称が返る
	 */
	public String getEneBlockName() {
		return EneBlockName;
	}


	/**
	 * EneBlockRecordに変換して取得する
	 * 
	 * @return　EneBlockRecord
	 * @param at    - weak tie-up する AttrTable
	 * @param recAT - element である AttrRecord
	 */
	public static EneBlockRecord changeEneBlockRecord(AttrTable at, AttrRecord recAT) {

		String eneHex, eneName;
		String attrName, attrVal, msgStr;
		Enumeration eAttr;
		Attr attr;
		
		eneHex = eneName = null;
		
		/* AttrRecordの要素の取得 */
		eAttr = recAT.elements();
		/* 属性情報エラーメッセージ表示 */
		while (eAttr.hasMoreElements() == true) {
			/* 属性情報の取得 */
			attr = ((Attr)eAttr.nextElement());
			// Unknown names add a 0101 message without stopping the conversion; a repeated name
			// keeps its last value.
			attrName = attr.getAttrName();
			attrVal = attr.getAttrVal();
			
			if (ENE_BLOCK.equals(attrName) == true) {
				eneHex = attrVal;
			} else if (ENE_BLOCK_NAME.equals(attrName) == true) {
				eneName = attrVal;
			} else {
				/* 未定義属性エラー */
				msgStr = OpenDuetError.getErrXmlMsg(attrName, "0101");
				at.msgStr = at.msgStr.concat(msgStr + "\r\n");
			}
		}

		/* 必須属性チェック */
		if (eneHex == null) {
			/* 必須エラー */
			msgStr = OpenDuetError.getErrXmlMsg(ENE_BLOCK, "0102");
			at.msgStr = at.msgStr.concat(msgStr + "\r\n");
			return null;
		} else if (eneName == null) {
			/* 必須エラー */
			msgStr = OpenDuetError.getErrXmlMsg(ENE_BLOCK_NAME, "0102");
			at.msgStr = at.msgStr.concat(msgStr + "\r\n");
			return null;					
		}

		/* 足りない属性のチェックが終わったら、属性値エラーをチェック */
		Integer eneBlk = ApportionUtil.parseEneBlockNo(eneHex);
		if (eneBlk == null) {
			/* 属性値エラー */
			msgStr = OpenDuetError.getErrXmlMsg(ENE_BLOCK + "[" + eneHex + "]", "0201");
			at.msgStr = at.msgStr.concat(msgStr + "\r\n");
			return null;
		}
		String name = eneName;
		// An empty name is accepted; only names longer than 20 characters are rejected.
		if (eneName.length() > ENE_BLOCK_NAME_MAX_LENGTH) {
			/* 属性値エラー */
			msgStr = OpenDuetError.getErrXmlMsg(ENE_BLOCK_NAME + "[" + eneName + "]", "0201");
			at.msgStr = at.msgStr.concat(msgStr + "\r\n");
			return null;
		}

		return new EneBlockRecord(eneBlk, name);
	}


	/*################# 拡張 ##################*/
	/**
	 * クローン
	 * 
	 */
	protected Object clone() {
		EneBlockRecord ret = null;
		try {
			// The class implements Cloneable, so no exception occurs; the shallow copy shares the
			// immutable name String.
			ret = (EneBlockRecord) super.clone();
		} catch( CloneNotSupportedException e ) {
		}
		return ret;
	}
			
}
