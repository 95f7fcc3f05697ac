/*
 * Keeps a list of standby records for each AeSubNo in a five-element array. It answers XML get
 * requests from memory and replaces a slot's list on XML set requests, after which that slot is
 * written to its backup file under the App_OC key. Sub numbers are parsed by parseAeSubNo with
 * false, and resume restores slots 1 to 4 only. OcApportionDataRecord does the record conversions:
 * changeOcApportionDataRecord on set, getAttrRecord on get, and getStorageStyle and
 * getOcApportionDataRecord for the backup bytes.
 */
package belvinor.apportion.database.setting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.OpenDuet;
import belvinor.apportion.database.OpenDuetError;
import belvinor.apportion.database.XmlManager;
import belvinor.apportion.system.FileReadAccess;
import belvinor.apportion.system.FileRemoveAccess;
import belvinor.apportion.system.FileTb;
import belvinor.apportion.system.FileWriteAccess;

public class OcApportionDataList extends OpenDuet {
	
	final private static String TABLE_NAME = "OcApportionDataList";		//タグ名

	/** 属性              */	
	final private static String AE_SUB_NO = "AeSubNo";
	
	/** SFN                                                                       */
	final private static String SFN_KEY_OC = "App_OC"; //Key
	
	/** Ae用割当て調整待機リスト配列                                              */
	private Vector [] OcApportionDataList;
 
	/* コンストラクタ */
	private OcApportionDataList() {

		//タグ名
		TagName = TABLE_NAME;

		//先頭アドレスはAeSub-No
		OcApportionDataList = new Vector[5];
	}
	/**
	 * Runs the private constructor for the tag name and array, then keeps the deliverer, whose
	 * InsFileManager performs every backup file request in this class.
	 */
	public OcApportionDataList(XmlDeliverer mng) {

		this();

		//管理ポインタ退避
		Manager = mng;
	}

	/** データ収集の処理。                                                        */
	public synchronized boolean getRequest(XmlManager xm, AttrTable at) {

		String sAeSubNo  = null;
		String attr_name = null;

		//属性リスト情報の解析
		for(int i = 0; i < at.getListAttr().size(); i++) {
			
			// Every attribute other than AeSubNo appends a 0101 error line but does not stop the
			// scan; a repeated AeSubNo keeps its last value.
			attr_name		 = at.getListAttr().getAttrName(i);
			
			if (AE_SUB_NO.equals(attr_name)) {  //サブ番号(1～4)
				sAeSubNo = at.getListAttr().getAttrValue(i);				
			} else { //定義外の属性
				//定義外属性指摘
				String msg = OpenDuetError.getErrXmlMsg(attr_name, "0101");
				at.msgStr = at.msgStr.concat(msg + "\r\n");
			}
		}

		//必須属性の存在チェック
		if (sAeSubNo == null) {
			String msg = OpenDuetError.getErrXmlMsg(AE_SUB_NO, "0102");
			at.msgStr = at.msgStr.concat(msg + "\r\n");
			return false;
		}
		// Passing false here, unlike the true used for model names, changes which sub numbers
		// parseAeSubNo accepts; a null result is reported with the raw text, e.g. AeSubNo[x].
		Integer iAeSubNo = ApportionUtil.parseAeSubNo(sAeSubNo,false);					// 1～4

		//サブNoの範囲チェック
		if (iAeSubNo == null) {
			String msg = OpenDuetError.getErrXmlMsg(AE_SUB_NO + '[' + sAeSubNo +']', "0201");
			at.msgStr = at.msgStr.concat(msg + "\r\n");
			return false;
		}


		// The reply reuses the incoming AttrTable, so its records are cleared and the record tag
		// set before the stored list is copied in as AttrRecords.
		at.record.removeAllElements();
		at.recordName = OcApportionDataRecord.OC_APPORTION_DATA_RECORD;

		Vector vOcApportionDataList = OcApportionDataList[iAeSubNo.intValue()];

		if (vOcApportionDataList != null) {

			Enumeration enVec = vOcApportionDataList.elements();

			while(enVec.hasMoreElements()) {
				OcApportionDataRecord ocApporDataList = (OcApportionDataRecord)enVec.nextElement();
				at.record.addElement(ocApporDataList.getAttrRecord());
			}
		}

		return true;
	}

	/** データ設定の処理                                                          */
	public synchronized boolean setRequest(XmlManager xm, AttrTable at) {

		String sAeSubNo  = null;
		String attr_name = null;

		//属性リスト情報の解析
		for(int i = 0; i < at.getListAttr().size(); i++) {
			attr_name = at.getListAttr().getAttrName(i);
			
			if (AE_SUB_NO.equals(attr_name)) {  //サブ番号(1～4)
				sAeSubNo = at.getListAttr().getAttrValue(i);				
			} else { //定義外の属性
				//定義外属性指摘
				String msg = OpenDuetError.getErrXmlMsg(attr_name, "0101");
				at.msgStr = at.msgStr.concat(msg + "\r\n");
			}
		}


		//必須属性の存在チェック
		if (sAeSubNo == null) {
			String msg = OpenDuetError.getErrXmlMsg(AE_SUB_NO, "0102");
			at.msgStr = at.msgStr.concat(msg + "\r\n");
			return false;
		}
		Integer iAeSubNo = ApportionUtil.parseAeSubNo(sAeSubNo,false);	// 1～4

		//サブNoの範囲チェック
		if (iAeSubNo == null) {
			String msg = OpenDuetError.getErrXmlMsg(AE_SUB_NO + '[' + sAeSubNo +']', "0201");
			at.msgStr = at.msgStr.concat(msg + "\r\n");
			return false;
		}

		//レコード情報の解析
		Vector vOcApportionDataList = new Vector();
		for(int i = 0; i < at.record.size(); i++) {

			AttrRecord rec = (AttrRecord)at.record.elementAt(i);
			// Records that fail validation return null with their errors already in at.msgStr and
			// are dropped, while valid ones are still stored.
			OcApportionDataRecord ocApportionDataList = OcApportionDataRecord.changeOcApportionDataRecord(at,rec);
			if (ocApportionDataList != null) {
				// 同じキーを検索
				int active = 0;
				for(int j=0;j<vOcApportionDataList.size();j++) {
					OcApportionDataRecord temp = (OcApportionDataRecord)vOcApportionDataList.elementAt(j);
					// A later record with an address already in the list replaces the earlier one
					// in place, so the list order follows first appearance, e.g. 7, 2, 7 gives 7
					// (second value), 2.
					if (ocApportionDataList.getAddress() ==  temp.getAddress()) {
						vOcApportionDataList.setElementAt(ocApportionDataList,j);
						active = 1;
						break;
					}						
				}
				if (active == 0) {
					vOcApportionDataList.addElement(ocApportionDataList);		
				}
			}
		}

		vOcApportionDataList.trimToSize();
		// An empty list is stored as null, which makes the backup remove the file and makes
		// getRequest answer with no records.
		if (!vOcApportionDataList.isEmpty()) {
			// データを格納			
			OcApportionDataList[iAeSubNo.intValue()] = vOcApportionDataList;
		} else {
			// 空の場合は何も登録されていないものとする
			OcApportionDataList[iAeSubNo.intValue()] = null;
		}

		//バックアップ作成
		backupOcApportionDataList(iAeSubNo);

		return true;
	}

	/** バックアップから復元                                                      */
	public boolean resume() {

		boolean ret = true;

		//初期状態に戻す
		init(true);

		// Slot 0 is not read here; each of slots 1 to 4 is attempted even after an earlier slot
		// fails.
		for (int no = 1; no <= 4; no++) {

			// データの存在チェック
			if (!resumeOcApportionDataList(no)) {
				ret = false;
		    }
		}

		//復元終了
		endRestore();

		return ret;
	}

	/** ファイルのデータを内部へ反映                                              */
	private boolean resumeOcApportionDataList(int no) {

		boolean ret = true;

		//ファイルサイズが0の場合は、無し扱い
		try {
			Vector vOcApportionDataList = new Vector();

			//ファイルを読み込む //ファイルの存在、ポジションチェック
			String folder = FileTb.FOLDER_APP_DATA_AE[no];
			FileReadAccess f = new FileReadAccess(folder, SFN_KEY_OC);
			Manager.InsFileManager.getRequest(f);
			byte [] data = f.getData();

			//データ種類に関係なく、データの存在ある
			if (data != null) {
				//データがある場合、内容チェックする
				ByteArrayInputStream in = new ByteArrayInputStream (data);
				// Only marker byte 0 starts record parsing; a file with any other first byte
				// contributes nothing and does not set a failure.
				int style = in.read();
				//データの種類の範囲チェック
				if(style == 0) {
					while (in.available() > 0) {
						OcApportionDataRecord ocApportionDataList = OcApportionDataRecord.getOcApportionDataRecord(in);
		    			// Each record takes five bytes, so a file whose tail is shorter than that
		    			// ends parsing with a failure, keeping the records read so far.
		    			if (ocApportionDataList == null) {
		    				ret = false;
		    				break;
		    			}
						vOcApportionDataList.addElement(ocApportionDataList);
					}
				}
			}
			// An empty result leaves the slot untouched instead of clearing it.
			if(vOcApportionDataList.isEmpty()) {
				//データないの場合
			} else {
				vOcApportionDataList.trimToSize();
				OcApportionDataList [no] = vOcApportionDataList;
			}
		}  catch (RuntimeException e) {
 			//ファイル読み込み・書き込み例外なし
			ret = false;
		}
		return ret;
	}

    /** Ae用の割当て調整待機リストのバックアップを作成                                  */
	private void backupOcApportionDataList(int no) {
		try {
			//バックアップ対象値が存在しない場合は空のバックアップ
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Vector vOcApportionDataList  = OcApportionDataList[no];
			if (vOcApportionDataList != null) {
				// The marker byte precedes the five-byte records, e.g. two records give 1 + 2 × 5
				// = 11 bytes; a null slot writes nothing and the file is removed below.
				out.write(new byte[] {0});
				Enumeration enVec = vOcApportionDataList.elements();

				while(enVec.hasMoreElements()) {
					OcApportionDataRecord rec = (OcApportionDataRecord)enVec.nextElement();
					byte [] recData = rec.getStorageStyle();
					out.write(recData,0, recData.length);
				} 
			}
			//バックアップファイルに書き込む
			String folder = FileTb.FOLDER_APP_DATA_AE[no];
			byte [] value = out.toByteArray();
			// An empty byte array marks a cleared slot, so a remove request replaces the write.
			if (value == null || value.length == 0) {
				// データが空の場合
				Manager.InsFileManager.setRequest(new FileRemoveAccess(folder, SFN_KEY_OC));
	
			} else {
				//バックアップファイルに書き込む
				FileWriteAccess e = new FileWriteAccess(folder, SFN_KEY_OC, value);
				Manager.InsFileManager.setRequest(e);
			}
		} catch (RuntimeException e) { 
			//ファイル読み込み・書き込み例外なし
		}  catch (IOException ioe) { }
	}
}
