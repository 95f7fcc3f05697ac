/*
 * Keeps the in-memory list of EneBlockRecord entries and persists it through
 * Manager.InsFileManager. setRequest converts the request's records, merges entries with the same
 * block number, replaces the list and then writes the file. getRequest fills the request's record
 * vector back from the list, and resume rebuilds the list from the file. The list field is null
 * when a set request left no entries. Every replacement swaps in a whole new Vector, so the
 * unsynchronized getters copy the reference once and hand out clones.
 */
package belvinor.apportion.database.setting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.OpenDuet;
import belvinor.apportion.database.OpenDuetError;
import belvinor.apportion.database.XmlManager;
import belvinor.apportion.system.FileReadAccess;
import belvinor.apportion.system.FileRemoveAccess;
import belvinor.apportion.system.FileWriteAccess;

/**
 * エネルギー区画情報
 * 
 */
public class EneBlockList extends OpenDuet {
	/** 名前 */
	private static final String TABLE_NAME = "EneBlockList";
	/** データファイル名 */
	private static final String SFN_KEY = "App_ENE_BLK";

	/** エネルギー区画リスト */
	private Vector  EneBlockList;


	/**
	 * コンストラクタ
	 * 
	 */
	private EneBlockList() {

		/* 名前初期化 */
		TagName = TABLE_NAME;

		// Starts as an empty Vector; only setRequest with no valid records makes it null.
		EneBlockList = new Vector();
	}


	/**
	 * コンストラクタ
	 * 
	 * @param object Insファイル管理スレッドへの参照を取得
	 */
	public EneBlockList(XmlDeliverer object) {

		/* コンストラクタ */
		this();

		/* Insファイル管理スレッドへの参照を取得 */
		Manager = object;
	}


	/** 【取得】
	 * 全情報を取得する
	 * 
	 * @return true
	 * @param  xmlMgr
	 * @param  reqTS  XMLツリーリクエストクラス
	 */
	public synchronized boolean getRequest(XmlManager xmlMgr,   AttrTable reqTS) {

		/* 変数 */
		EneBlockRecord eneBlockRecord;
		Enumeration eRec;
		String attrName, msgStr;
		int pos;

		/* 属性情報エラーメッセージ表示 */
		for (pos=0; pos < reqTS.getListAttr().size(); pos++) {
			/* 属性情報の取得 */
			attrName = reqTS.getListAttr().getAttrName(pos);
			/* 属性情報エラー */
			msgStr = OpenDuetError.getErrXmlMsg(attrName, "0101");
			// This table takes no list-level attributes, so each one present gets a 0101 message
			// while processing continues.
			reqTS.msgStr = reqTS.msgStr.concat(msgStr + "\r\n");
		}

		/* 全て取得するなので recordName は EneBlockRecord 固定 */
		reqTS.record.removeAllElements();
		reqTS.recordName = EneBlockRecord.ENE_BLOCK_RECORD;

		/* reqTSに登録 */
		if (EneBlockList != null) {

			/* EneBlockRecordVector用要素の取得 */
			eRec = EneBlockList.elements();
			/* eRecから順に取得 */
			while (eRec.hasMoreElements() == true) {

				/* EneBlockRecordVector取得 */
				eneBlockRecord = (EneBlockRecord)eRec.nextElement();

				/* EneBlockRecordVectorをAttrRecordVectorに変換 */
				reqTS.record.addElement(eneBlockRecord.getAttrRecord());
			}
		}

        // Always returns true; problems are reported only through reqTS.msgStr.
        return true;
	}

	
	/** 【設定】
	 * 一括して情報を設定する。(Insファイルへの登録)
	 * 
	 * @return true
	 * @param  xmlMgr
	 * @param  reqTS  XMLツリーリクエストクラス
	 */
	public synchronized boolean setRequest(XmlManager xmlMgr, AttrTable reqTS) {

		/* 変数 */
		EneBlockRecord eneBlockRecord = null;
		Vector tmpEneBlockList;
		String attrName, msgStr;
		boolean flag;
		int pos, i;

		/* 属性情報エラーメッセージ表示 */
		for (pos=0; pos < reqTS.getListAttr().size(); pos++) {
			/* 属性情報の取得 */
			attrName = reqTS.getListAttr().getAttrName(pos);
			/* 属性情報エラー */
			msgStr = OpenDuetError.getErrXmlMsg(attrName, "0101");
			reqTS.msgStr = reqTS.msgStr.concat(msgStr + "\r\n");
		}

		/* AttrTable からローカル変数に情報取得 */
		tmpEneBlockList = new Vector();
		// Records that fail conversion come back null and are skipped; their error text is already
		// in reqTS.msgStr.
		for (i=0; i < reqTS.record.size(); i++) {
			/* エネルギー区画情報変換 */
			eneBlockRecord = EneBlockRecord.changeEneBlockRecord(reqTS, (AttrRecord)reqTS.record.elementAt(i));
			if (eneBlockRecord != null) {
				flag = false;
				// A repeated block number replaces the earlier record at its original position;
				// for example, input blocks 1, 2, 1 give the list [1 (from the third record), 2].
				for (pos=0; pos < tmpEneBlockList.size(); pos++) {
					EneBlockRecord tmpEneBlockRecord = (EneBlockRecord)tmpEneBlockList.elementAt(pos);
					/* エネルギー区画番号一致チェック */
					if (eneBlockRecord.getEneBlock() == 
							tmpEneBlockRecord.getEneBlock()) {
						/* エネルギー区画番号一致 - 上書き */
						tmpEneBlockList.setElementAt(eneBlockRecord, pos);
						flag = true;
						break;
					}
				}
				if (flag == false) {
					tmpEneBlockList.addElement(eneBlockRecord);
				}
			}
		}
		tmpEneBlockList.trimToSize();

		/* リクエスト返信をメンバ変数にセット */
		if (tmpEneBlockList.isEmpty() == false) {
			EneBlockList = tmpEneBlockList;
		} else {
			EneBlockList = null;
		}

		/* Insファイル	           */
		/* ファイルシステム情報の書き込み */
		backupEneBlockList();

        // Returns true even when every record was rejected.
        return true;
	}


	/**
	 * 永続情報復帰を行う
	 */
	public boolean resume() {
		// Runs init, the file restore and then endRestore in that order; returns false only when
		// the list file could not be fully read.
		boolean retFlag = true;

		/*
		 * データ初期化
		 */
		init(true);
		/*
		 * エネルギー区画リスト
		 */
		if(resumeEneBlkList() == false){
			/*
			 * 復帰失敗（リストの生成）
			 */
			retFlag = false;
		}

		/*
		 * データ復帰後の後処理
		 */
		endRestore();

		return retFlag;
	}


	/**
	 * エネルギー区画リストを復帰する
	 * 
	 */
	private boolean resumeEneBlkList() {
		boolean retFlag = true;

		try{
			/*
			 * ローカル変数の初期化
			 */
			Vector tempVector = new Vector();

			/*
			 * 永続情報エネルギー区画リストの取得
			 */
			FileReadAccess fReadAccess = new FileReadAccess("/mnt/iffs/data/Apportion/",SFN_KEY);
			// The file contents are taken from fReadAccess right after this request.
			Manager.InsFileManager.getRequest(fReadAccess);
			byte[] buff = fReadAccess.getData();
			if (buff != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(buff);
				// The first byte must be 0, the flag written by backupEneBlockList; with any other
				// value the rest is ignored and the list is left as it was.
				int pos = bais.read();
				if (pos == 0) {
					while (bais.available() > 0) {
						/*
						 * ファイルから読み込んだ情報をクラスに格納
						 */
						EneBlockRecord eneBlockRecord = EneBlockRecord.getEneBlockRecord(bais);
						if (eneBlockRecord != null) {
							/*
							 * 復帰情報を追加
							 */
							tempVector.addElement(eneBlockRecord);
						} else {
							// A record that cannot be read stops the restore; records read before
							// it are still kept below.
							retFlag = false;
							break;
						}
					}
				}
			}
			// An empty result leaves the current list in place instead of replacing it.
			if (tempVector.isEmpty() == false) {
				/*
				 * メンバ変数へ移送
				 */
				tempVector.trimToSize();
				EneBlockList = tempVector;
			}

		} catch (RuntimeException e) {
			// A runtime failure leaves an empty, non-null list.
			EneBlockList = new Vector();
			retFlag = false;
		}
		
		return retFlag;
	}

	
	/**
	 * Insファイルへの登録
	 * 
	 */
	private void backupEneBlockList(){

		byte[] tmpData;
		
		try {
			/*
			 * バイナリファイル初期化
			 */
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
			// Layout: a 0 flag byte followed by each record's storage form; for example, block 2
			// named "AB" gives 0, 2, 2, 'A', 'B'.
			if (EneBlockList != null) {
				/*
				 * バイナリファイル生成			 
				 * 復帰フラグ
				 */
				tmpData = new byte[1];
				tmpData[0] = 0;
				baos.write(tmpData);
				/*
				 * エネルギー区画リスト
				 */
				Enumeration e = EneBlockList.elements();
				while(e.hasMoreElements()){
					EneBlockRecord eneBlockRecord = (EneBlockRecord)e.nextElement();
					/*
					 * バイナリファイル生成
					 */
					tmpData = eneBlockRecord.getStorageStyle();
					/*
					 * バイナリファイルへ格納
					 */
					baos.write(tmpData,0,tmpData.length);
				}
			}
			/*
			 * ファイル名生成
			 */
			String dirName = "/mnt/iffs/data/Apportion/";
			String fileName = SFN_KEY;
			/*
			 * データの有無確認
			 */
			tmpData = baos.toByteArray();
			// toByteArray returns an array, never null; the length is 0 only when the list is
			// null, and then the file is removed instead of written.
			if(tmpData == null || tmpData.length == 0) {
				/*
				 * エネルギー区画情報が無いのでファイル削除を依頼
				 */
				FileRemoveAccess fileRemoveAccess = new FileRemoveAccess(dirName, fileName);
				Manager.InsFileManager.setRequest(fileRemoveAccess);
			}
			else {
				/*
				 * ファイル書き込みを依頼
				 */
				FileWriteAccess fWriteAccess = new FileWriteAccess(dirName, fileName,tmpData);			
				Manager.InsFileManager.setRequest(fWriteAccess);
			}
		} catch (RuntimeException e) {
		} catch (IOException ioe) {
		}
	}

	
	/**
	 * エネルギー区画情報を取得する
	 * 
	 * @return  EneBlockRecord エネルギー区画情報
	 */
	public EneBlockRecord[] getEneBlockList() {

		/* 変数 */
		EneBlockRecord[] eneBlockRecordAll;
		Enumeration eRec;
		int pos;

		// Reading the field once keeps this loop on a single Vector even if setRequest or resume
		// swaps the field meanwhile.
		Vector list = EneBlockList;

		if (list == null) {
			return null;
		}
		
		pos = 0;
		eneBlockRecordAll = new EneBlockRecord[list.size()];
		eRec = list.elements();
		while (eRec.hasMoreElements() == true) {
			EneBlockRecord eneBlockRecord = (EneBlockRecord)eRec.nextElement();
			// Clones are returned so callers cannot change the stored records; the shared name
			// String is immutable.
			eneBlockRecordAll[pos++] = (EneBlockRecord)eneBlockRecord.clone();
		}

		return eneBlockRecordAll;
	}
	

	/**
	 * エネルギー区画情報を取得する（引数＝エネルギー区画番号）
	 * 
	 * @param   eneBlockNo エネルギー区画番号
	 * @return  EneBlockRecord エネルギー区画情報
	 */
	public EneBlockRecord getEneBlockRecord(int eneBlockNo) {

		/* 変数 */
		Enumeration e;
		Vector list = EneBlockList;

		if (list == null) {
			return null;
		}

		/* EneBlockListの最後まで */
		for (e = list.elements(); e.hasMoreElements();) {

			/* EneBlockRecord取得 */
			EneBlockRecord eneBlockRecord = ((EneBlockRecord)(e.nextElement()));
			
			/* エネルギー区画番号チェック */
			if (eneBlockRecord.getEneBlock() == eneBlockNo) {
				// Returns the first match; setRequest never stores two records with the same block
				// number.
				return (EneBlockRecord)eneBlockRecord.clone();
			}
		}

		return null;
	}
}
