/*
 * Holds a list of model-name records for each AeSubNo in five slots. It answers XML get requests
 * from memory, replaces a slot's list on XML set requests, and mirrors each slot to a backup file
 * so resume can rebuild the lists. setRequest validates AeSubNo, converts each incoming record
 * through ModelNameRecord.changeModelNameRecord, stores the list and then backs up only that slot.
 * resume resets through init(true), reads slots 0 to 4 through resumeModelNameList and ends with
 * endRestore. getRequest and setRequest are synchronized on the instance; resume and the backup
 * helpers are not.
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

public class ModelNameList extends OpenDuet {
	
	final private static String TABLE_NAME = "ModelNameList";		//タグ名

	/** 属性              */	
	final private static String AE_SUB_NO = "AeSubNo";
	
	/** SFN                                                                       */
	final private static String SFN_KEY = "App_MNL"; //Key
	
	/** Ae毎の機種名リスト配列                                                    */
	private Vector [] ModelNameList;
 
	/* コンストラクタ */
	private ModelNameList() {

		//タグ名
		TagName = TABLE_NAME;

		//先頭アドレスはAeSub-No
		ModelNameList = new Vector[5];
	}
	/**
	 * Delegates to the private constructor for the tag name and the five-slot array, then keeps
	 * the deliverer, whose InsFileManager handles every backup read, write and removal below.
	 */
	public ModelNameList(XmlDeliverer mng) {

		this();

		//管理ポインタ退避
		Manager = mng;
	}

	/** データ収集の処理。                                                        */
	public synchronized boolean getRequest(XmlManager xm, AttrTable at) {

		String sAeSubNo  = null;
		String attr_name = null;
		String attr_val = null;

		//属性リスト情報の解析
		for(int i = 0; i < at.getListAttr().size(); i++) {
			
			attr_name		 = at.getListAttr().getAttrName(i);
			attr_val		 = at.getListAttr().getAttrValue(i);
			// Attributes are scanned in order, so a repeated AeSubNo keeps the last value; unknown
			// names only append an error line and do not fail the request.
			if (AE_SUB_NO.equals(attr_name)) {  //サブ番号
				sAeSubNo = attr_val;				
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
		// Which sub numbers are accepted is decided by parseAeSubNo with true; a null result is
		// reported with the raw text in brackets, e.g. "x" gives AeSubNo[x], and returns before
		// at.record is touched.
		Integer iAeSubNo = ApportionUtil.parseAeSubNo(sAeSubNo,true);

		//サブNoの範囲チェック
		if (iAeSubNo == null) {
			String msg = OpenDuetError.getErrXmlMsg(AE_SUB_NO + '[' + sAeSubNo +']', "0201");
			at.msgStr = at.msgStr.concat(msg + "\r\n");
			return false;
		}


		// The reply is built in the caller's AttrTable: old records are cleared and the record tag
		// is switched, so an empty slot answers with zero records rather than an error.
		at.record.removeAllElements();
		at.recordName = ModelNameRecord.MODEL_NAME_RECORD;

		Vector vModelNameList = ModelNameList[iAeSubNo.intValue()];

		if (vModelNameList != null) {

			Enumeration enVec = vModelNameList.elements();

			while(enVec.hasMoreElements()) {
				ModelNameRecord modelNameLst = (ModelNameRecord)enVec.nextElement();
				at.record.addElement(modelNameLst.getAttrRecord());
			}
		}

		return true;
	}

	/** データ設定の処理                                                          */
	public synchronized boolean setRequest(XmlManager xm, AttrTable at) {

		String sAeSubNo  = null;

		//属性リスト情報の解析
		for(int i = 0; i < at.getListAttr().size(); i++) {
			String attr_name = at.getListAttr().getAttrName(i);
			
			if (AE_SUB_NO.equals(attr_name)) {  //サブ番号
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
		Integer iAeSubNo = ApportionUtil.parseAeSubNo(sAeSubNo,true);

		//サブNoの範囲チェック
		if (iAeSubNo == null) {
			String msg = OpenDuetError.getErrXmlMsg(AE_SUB_NO + '[' + sAeSubNo +']', "0201");
			at.msgStr = at.msgStr.concat(msg + "\r\n");
			return false;
		}

		//レコード情報の解析
		Vector vModelNameList = new Vector();
		for(int i = 0; i < at.record.size(); i++) {

			AttrRecord rec = (AttrRecord)at.record.elementAt(i);
			// An invalid record comes back null with its error already appended to at.msgStr and
			// is skipped, so the set still succeeds with the remaining records.
			ModelNameRecord modelNameLst = ModelNameRecord.changeModelNameRecord(at,rec);
			if (modelNameLst != null) {
				// 同じキーを検索
				int active = 0;
				for(int j=0;j<vModelNameList.size();j++) {
					ModelNameRecord temp = (ModelNameRecord)vModelNameList.elementAt(j);
					// Records with the same address are merged: a later one overwrites the earlier
					// one in its original position, e.g. addresses 3, 5, 3 give two entries, 3
					// (second value) then 5.
					if (modelNameLst.getAddress() ==  temp.getAddress()) {
						vModelNameList.setElementAt(modelNameLst,j);
						active = 1;
						break;
					}						
				}
				if (active == 0) {
					vModelNameList.addElement(modelNameLst);		
				}
			}
		}

		vModelNameList.trimToSize();
		// An empty result clears the slot to null rather than storing an empty Vector, because
		// getRequest and backupModelNameList test for null.
		if (!vModelNameList.isEmpty()) {
			// データを格納			
			ModelNameList[iAeSubNo.intValue()] = vModelNameList;
		} else {
			// 空の場合は何も登録されていないものとする
			ModelNameList[iAeSubNo.intValue()] = null;
		}

		//バックアップ作成
	    backupModelNameList(iAeSubNo);

		return true;
	}

	/** バックアップから復元                                                      */
	public boolean resume() {

		boolean ret = true;

		//初期状態に戻す
		init(true);

		// Slots 0 to 4 cover the whole array; one failing slot makes the result false, but the
		// other slots are still restored.
		for (int no = 0; no <= 4; no++) {

			// データの存在チェック
			if (!resumeModelNameList(no)) {
				ret = false;
		    }
		}

		//復元終了
		endRestore();

		return ret;
	}

	/** ファイルのデータを内部へ反映                                              */
	private boolean resumeModelNameList(int no) {

		boolean ret = true;

		//ファイルサイズが0の場合は、無し扱い
		try {
			Vector vModelNameList = new Vector();

			//ファイルを読み込む //ファイルの存在、ポジションチェック
			String folder = FileTb.FOLDER_APP_DATA_AE[no];
			FileReadAccess f = new FileReadAccess(folder, SFN_KEY);
			Manager.InsFileManager.getRequest(f);
			byte [] data = f.getData();

			//データ種類に関係なく、データの存在ある
			if (data != null) {
				//データがある場合、内容チェックする
				ByteArrayInputStream in = new ByteArrayInputStream (data);
				// The first byte is the format marker written by backupModelNameList; only marker
				// 0 is parsed, and any other value yields no records while still returning true.
				int style = in.read();
				//データの種類の範囲チェック
				if(style == 0) {
					while (in.available() > 0) {
						//ファイルレコードリストに設定値を読み込む
						ModelNameRecord modelNameLst = ModelNameRecord.getModelNameRecord(in);
		    			// A truncated record stops parsing and reports failure, yet the records
		    			// read before it are still installed below.
		    			if (modelNameLst == null) {
		    				ret = false;
		    				break;
		    			}
		    			vModelNameList.addElement(modelNameLst);
					}
				}
			}
			// Only a non-empty result replaces the slot, so a missing file or an unknown marker
			// leaves the slot as it was.
			if(vModelNameList.isEmpty()) {
				//データないの場合
			} else {
				vModelNameList.trimToSize();
				ModelNameList[no] = vModelNameList;
			}
		}  catch (RuntimeException e) {
 			//ファイル読み込み・書き込み例外なし
			ret = false;
		}
		return ret;
	}

    /** 機種名リストのバックアップを作成                                          */

	private void backupModelNameList(int no) {
		try {
			//バックアップ対象値が存在しない場合は空のバックアップ
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Vector vModelNameList  = ModelNameList[no];
			if (vModelNameList != null) {
				// The 0 marker is written only for a non-null slot, so a cleared slot gives zero
				// bytes and the backup file is removed instead of written.
				out.write(new byte[] {0});
				Enumeration enVec = vModelNameList.elements();

				while(enVec.hasMoreElements()) {
					ModelNameRecord rec = (ModelNameRecord)enVec.nextElement();
					byte [] recData = rec.getStorageStyle();
					out.write(recData,0, recData.length);
				} 
			}
			//バックアップファイルに書き込む
			String folder = FileTb.FOLDER_APP_DATA_AE[no];
			byte [] value = out.toByteArray();
			if (value == null || value.length == 0) {
				// データが空の場合
				Manager.InsFileManager.setRequest(new FileRemoveAccess(folder, SFN_KEY));
	
			} else {
				//バックアップファイルに書き込む
				FileWriteAccess e = new FileWriteAccess(folder, SFN_KEY, value);
				Manager.InsFileManager.setRequest(e);
			}
		} catch (RuntimeException e) { 
			//ファイル読み込み・書き込み例外なし
		}  catch (IOException ioe) { }
	}
}
