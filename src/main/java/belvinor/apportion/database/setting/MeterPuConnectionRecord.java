/*
 * Describes one connection from a PU slot to an MC and builds it from one of two sources: a
 * three-byte slot of the backup file, or an XML record whose attributes are checked one by one.
 * Both factories return null on failure, and the XML path first writes one error line to
 * table.msgStr, so callers only need to skip nulls. Field storage is handed to the
 * MeterConnectionRecord superclass.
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
* 機能:MC-PU接続情報のレコードクラスです。<br>
*/
public class MeterPuConnectionRecord extends MeterConnectionRecord
{
	/**
	* レコード名<br>
	*/
	public static final String METER_PU_CONNECTION_RECORD = "MeterPuConnectionRecord";

	/**
	* コンストラクタ<br>
	* @param unitAeSubNo 単位装置番号<br>
	* @param unitAddress 単位装置アドレス[51～100]<br>
	* @param meterAeSubNo ＭＣルートノード番号<br>
	* @param meterAddress ＭＣアドレス<br>
	* @param meterNo ＭＣ番号<br>
	*/
	public MeterPuConnectionRecord(int unitAeSubNo, int unitAddress, int meterAeSubNo, int meterAddress, int meterNo)
	{
		super(unitAeSubNo, unitAddress, meterAeSubNo, meterAddress, meterNo);		
	}

	/**
	* stream からＭＣ－ＰＵ接続情報レコードを生成します。<br>
	* @param stream ストリーム
	* @param puSubNo AEサブＮｏ（ＰＵノード番号） 
	* @param puAddress ＰＵアドレス
	* @return MC-PU接続情報
	*/
	public static MeterPuConnectionRecord getMeterPuConnectionRecord(ByteArrayInputStream stream, int puSubNo, int puAddress)
	{
		// The PU node and PU address come from the caller, which takes them from the slot
		// position; only the MC node, MC address and MC number are in the stream.
		try
		{
			byte[] buffer = new byte[3];
			if (stream.read(buffer, 0, buffer.length) != buffer.length)
			{
				// Fewer than three bytes left means a truncated file; null makes the caller stop
				// the restore and report failure.
				return null;
			}

			// Masking gives unsigned values 0 to 255, so a stored 0xFF byte reads as 255 rather
			// than -1 and matches the placeholder check in resumeMeterPuConnectionList.
			int mcSubNo = buffer[0] & 0x000000ff;
			int mcAddress = buffer[1] & 0x000000ff;
			int mcNo = buffer[2] & 0x000000ff;

			return new MeterPuConnectionRecord(puSubNo, puAddress, mcSubNo, mcAddress, mcNo);
		}
		catch (RuntimeException tmpException)
		{
			return null;
		}
	}
	
 	/**
 	* XMLからMC-PU接続情報を抽出する
 	* @param table XML取込みテーブル
 	* @param record XML取込みレコード
 	* @return MC-PU接続情報
 	*/
 	public static MeterPuConnectionRecord changeMeterPuConnectionRecord(AttrTable table, AttrRecord record)
 	{
	 	//一時保持データ
		String unitAeSubNoStr = null, unitAddressStr = null;
	 	String meterAeSubNoStr = null, meterAddressStr = null, meterNoStr = null;
	 	
	 	//Attr走査
	 	for (Enumeration enumeration = record.elements(); enumeration.hasMoreElements();)
	 	{
		 	Attr attr = (Attr)enumeration.nextElement();
		 	String attrName = attr.getAttrName();
		 	String attrValue = attr.getAttrVal();

			if ("UnitAeSubNo".equals(attrName))
			{
				unitAeSubNoStr = attrValue;
			}
			else if ("UnitAddress".equals(attrName))
			{
				unitAddressStr = attrValue;
			}
		 	else if ("MeterAeSubNo".equals(attrName))
		 	{
			 	meterAeSubNoStr = attrValue;
		 	}
        	else if ("MeterAddress".equals(attrName))
        	{
	        	meterAddressStr = attrValue;
			}
        	else if ("MeterNo".equals(attrName))
        	{
	        	meterNoStr = attrValue;  
			}
			else
			{
				//取込みエラーを設定する
				String errOccurred = OpenDuetError.getErrXmlMsg(attrName, "0101");
				table.msgStr = table.msgStr.concat(errOccurred + "\r\n");
			}
	 	}

		//項目不足チェック
        if (unitAeSubNoStr == null)
	 	{
		 	//単位装置Ｎｏ．
		 	String errOccurred = OpenDuetError.getErrXmlMsg("UnitAeSubNo", "0102");
		 	// Presence is checked in a fixed order and only the first missing attribute is
		 	// reported, with code 0102, before the record is dropped.
		 	table.msgStr = table.msgStr.concat(errOccurred + "\r\n");
            return null;			
        }
        if (unitAddressStr == null)
	 	{
		 	//単位装置アドレス
		 	String errOccurred = OpenDuetError.getErrXmlMsg("UnitAddress", "0102");
		 	table.msgStr = table.msgStr.concat(errOccurred + "\r\n");
            return null;			
        }
	 	if (meterAeSubNoStr == null)
	 	{
		 	//ＭＣルートノード番号
		 	String errOccurred = OpenDuetError.getErrXmlMsg("MeterAeSubNo", "0102");
		 	table.msgStr = table.msgStr.concat(errOccurred + "\r\n");
            return null;			
	 	}
	 	if (meterAddressStr == null)
	 	{
		 	//ＭＣアドレス
		 	String errOccurred = OpenDuetError.getErrXmlMsg("MeterAddress", "0102");
		 	table.msgStr = table.msgStr.concat(errOccurred + "\r\n");
            return null;
	 	}
	 	if (meterNoStr == null)
	 	{
		 	//ＭＣ番号
		 	String errOccurred = OpenDuetError.getErrXmlMsg("MeterNo", "0102");
		 	table.msgStr = table.msgStr.concat(errOccurred + "\r\n");
            return null;
		}

		//変換チェック
		Integer unitAeSubNo = ApportionUtil.parseAeSubNo(unitAeSubNoStr, false);
		if (unitAeSubNo == null)
		{
			//単位装置Ｎｏ．
		 	String errOccurred = OpenDuetError.getErrXmlMsg("UnitAeSubNo" + "[" + unitAeSubNoStr + "]", "0201");
		 	table.msgStr = table.msgStr.concat(errOccurred + "\r\n");
            return null;
		}
		Integer unitAddress = ApportionUtil.parsePuAddress(unitAddressStr);
		if (unitAddress == null)
		{
		 	//単位装置アドレス
		 	String errOccurred = OpenDuetError.getErrXmlMsg("UnitAddress" + "[" + unitAddressStr + "]", "0201");
		 	table.msgStr = table.msgStr.concat(errOccurred + "\r\n");
            return null;
		}
	 	Integer meterAeSubNo = ApportionUtil.parseAeSubNo(meterAeSubNoStr, true);
		if (meterAeSubNo == null)
		{
			//ＭＣルートノード番号
		 	String errOccurred = OpenDuetError.getErrXmlMsg("MeterAeSubNo" + "[" + meterAeSubNoStr + "]", "0201");
		 	table.msgStr = table.msgStr.concat(errOccurred + "\r\n");
			return null;
		}
	 	Integer meterAddress = ApportionUtil.parseMcAddress(meterAddressStr);
		if (meterAddress == null)
		{
		 	//ＭＣアドレス
		 	String errOccurred = OpenDuetError.getErrXmlMsg("MeterAddress" + "[" + meterAddressStr + "]", "0201");
		 	table.msgStr = table.msgStr.concat(errOccurred + "\r\n");
			return null;
		}
	 	Integer meterNo = ApportionUtil.parseCountNo(meterNoStr);
		if (meterNo == null)
		{
		 	//ＭＣ番号
		 	String errOccurred = OpenDuetError.getErrXmlMsg("MeterNo" + "[" + meterNoStr + "]", "0201");
		 	table.msgStr = table.msgStr.concat(errOccurred + "\r\n");
			return null;
		}
	 				
		//設定有効
		return new MeterPuConnectionRecord(unitAeSubNo.intValue(), unitAddress.intValue(), meterAeSubNo.intValue(), meterAddress.intValue(), meterNo.intValue());
	}
}
