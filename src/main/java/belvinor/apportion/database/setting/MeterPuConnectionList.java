/*
 * Keeps the MC-to-PU connection table in memory as four per-node lists, answers get and set
 * requests against it and mirrors it to one binary file. setRequest converts each incoming record
 * and keeps the last one per node and PU address. It then rebuilds each node's list in ascending
 * address order and ends with backupMeterPuConnectionList, which writes or removes the file.
 * resume reads that file back at start-up, and getRequest and getMcKeys read the same lists.
 * Backup and the readers treat a null node slot as no connections, and backup places records by
 * their position in a list sorted by unit address.
 */
package belvinor.apportion.database.setting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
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
* 機能:ｍｃとｐｕ接続情報管理テーブルクラスです。<br>
*/
public class MeterPuConnectionList extends OpenDuet
{	
	/**
	* テーブル名<br>
	*/
	public static final String TABLE_NAME = "MeterPuConnectionList";

	/**
	* 物理ファイル名（キー）<br>
	*/
	private static final String SFN_KEY = "App_MC_PU";

	/**
	* MC-PU接続情報テーブルです。<br><br>
	* 添字: UnitAeSubNo[1～4]<br>
	* 要素: Vector<MeterPuConnectionRecord>
	*/
	private Vector[] MeterPuConnectionList;

	/**
	* コンストラクタ<b>（使用禁止）</b><br>
	*/
	private MeterPuConnectionList( ) 
	{
		TagName = TABLE_NAME;
		// Five slots so that nodes 1 to 4 index directly; every loop in this class runs over 1 to
		// 4, so slot 0 stays unused.
		MeterPuConnectionList = new Vector[5];
	}

	/**
	* コンストラクタ<br>
	* @param manager XML送受信管理
	*/
	public MeterPuConnectionList(XmlDeliverer manager)
	{
		this();
		Manager = manager;	
	}
				
	/***********************************************************************************/
	/*                               Get Request                                       */
	/***********************************************************************************/

	/**
	* getリクエストを処理します。<br>
	* @param manager XML送受信管理
	* @param table 操作対象を保持したテーブル（全MC-PU接続情報を格納する）
	* @return true: 正常終了、false: 異常終了
	*/
	public synchronized boolean getRequest(XmlManager manager, AttrTable table)
	{
		//取込みエラーを設定する
		for (int i = 0; i < table.getListAttr().size(); i++)
		{
			// Each list-level attribute in the request is reported with error code 0101 and
			// otherwise ignored; the messages pile up in table.msgStr, one per line.
			String errOccurred 
					= OpenDuetError.getErrXmlMsg(table.getListAttr().getAttrName(i), "0101");
			table.msgStr = table.msgStr.concat(errOccurred + "\r\n");
		}

		// The reply replaces whatever records the request carried: every stored connection is
		// emitted, node 1 first, each node in its stored address order.
		table.record.removeAllElements();
		table.recordName = MeterPuConnectionRecord.METER_PU_CONNECTION_RECORD;

		//全接続情報を作成する
		for (int subNo = 1; subNo <= 4; subNo++)
		{
			Vector aeRecord = MeterPuConnectionList[subNo];
			if (aeRecord != null)
			{
				Enumeration enumeration = aeRecord.elements();
				while (enumeration.hasMoreElements())
				{
					MeterPuConnectionRecord record
							= (MeterPuConnectionRecord)enumeration.nextElement();
					table.record.addElement(record.getAttrRecord());
				}
			}
		}	
		return true;
	}

	/***********************************************************************************/
	/*                               Set Request                                       */
	/***********************************************************************************/

	/**
	* setリクエストを処理します。<br><br>
	* @param manager XML送受信管理
	* @param table 操作対象を保持したテーブル 
	* @return true: 正常終了、false: 異常終了
	*/
	public synchronized boolean setRequest(XmlManager manager, AttrTable table)
	{
		//取込みエラーを設定する
		for (int i = 0; i < table.getListAttr().size(); i++)
		{
			String errOccurred 
					= OpenDuetError.getErrXmlMsg(table.getListAttr().getAttrName(i), "0101");
			table.msgStr = table.msgStr.concat(errOccurred + "\r\n");
		}

		//ハッシュテーブル生成
		Hashtable[] hashTables = new Hashtable[5];
		// One map per node, keyed by PU address; put replaces, so when a request names the same
		// node and address twice the later record wins.
		for (int aeSubNo = 1; aeSubNo <= 4; aeSubNo++)
		{
			hashTables[aeSubNo] = new Hashtable();
		}

		//XMLデータの取込み
		for (int i = 0; i < table.record.size(); i++)
		{
			//XMLからMC-PU接続情報をレコード単位で抽出
			MeterPuConnectionRecord meterPuConnectionRecord 
					= MeterPuConnectionRecord.changeMeterPuConnectionRecord(table, (AttrRecord)table.record.elementAt(i));
			// A record that fails conversion comes back null and is skipped; its error text is
			// already in table.msgStr, so the rest of the request still applies.
			if (meterPuConnectionRecord != null)
			{
				Integer puAddress 
						= new Integer(meterPuConnectionRecord.getUnitAddress());
				
				//設定上書き
				hashTables[meterPuConnectionRecord.getUnitAeSubNo()]
							.put(puAddress, meterPuConnectionRecord);
			}
		}

		//ルートノード別MC-PU接続情報テーブル更新
		for (int aeSubNo = 1; aeSubNo <= 4; aeSubNo++)
		{
			// Every node is rebuilt, so a node absent from the request ends up with no
			// connections: a set replaces the whole table rather than merging into it.
			Vector aeRecord = new Vector();

			//キーのユニアドレス順番でレコード追加
			Hashtable hashTable = hashTables[aeSubNo];
			// Walking keys 51 to 100 in order gives a list sorted by unit address, which
			// backupMeterPuConnectionList uses to put each record in its slot; keys outside that
			// range are not carried over.
			for (int i = 51; i <= 100; i++)
			{
				Integer key = new Integer(i);
				if (hashTable.containsKey(key))
				{
					MeterPuConnectionRecord record 
							= (MeterPuConnectionRecord)hashTable.get(key);	
					aeRecord.add(record);
				}
			}

			if (!aeRecord.isEmpty())
			{
				//登録件数の最適化
				aeRecord.trimToSize();

				//テーブル更新
				MeterPuConnectionList[aeSubNo] = aeRecord;
			}
			else
			{
				//からの表を生成しない
				MeterPuConnectionList[aeSubNo] = null;
			}
		}
		
		//ＭＣ－ＰＵ接続情報バックアップ
		backupMeterPuConnectionList();	

		// True even when records were rejected; rejections show up only in table.msgStr.
		return true;
    }
     
	/***********************************************************************************/
	/*                                  Resume                                         */
	/***********************************************************************************/
		
	/**
	* 起動時にファイルから管理情報を復旧します。<br>
	*/
	public boolean resume() 
	{
		boolean success = true;

		//復旧開始
		init(true);

		//MC-PU接続情報を復旧
		if (!resumeMeterPuConnectionList()) { success = false; }

		//復旧終了
		endRestore();

		// A failed file read is reported here, but endRestore has already run, so the restore is
		// closed either way.
		return success;
	}

	/**
	* 現在保持している管理情報から、接続されているMCのキー（"MeterAeSubNo,MeterAddress"）の一覧を重複なしで取得します。<br>
	*/
	public String[] getMcKeys() 
	{
		// Each key joins node and address with a comma, e.g. node 2, address 7 gives "2,7"; only
		// the first occurrence is kept, so the order follows node, then unit address.
		Vector mcList = new Vector();

		//各ＭＣの接続PUに対して
		for (int subNo = 1; subNo <= 4; subNo++)
		{
			//指定ノードに対して
			Vector aeRecord = MeterPuConnectionList[subNo];
			if (aeRecord != null)
			{
				Enumeration enumeration = aeRecord.elements();
				while (enumeration.hasMoreElements())
				{
					MeterPuConnectionRecord record
							= (MeterPuConnectionRecord)enumeration.nextElement();
					String mc = "" + record.getMeterAeSubNo() + "," + record.getMeterAddress();
					if (!mcList.contains(mc))
					{
						mcList.add(mc);
					}
				}
			}
		}
		return (String[])mcList.toArray(new String[0]);
	}
				
	/***********************************************************************************/
	/*                               サブ関数                                          */
	/**********************************************************************************/

	/**
	* ＭＣ－ＰＵ接続情報ファイルから復旧情報を読み込みます。<br>
	* @return true: 正常終了、false: 異常終了
	*/
	protected boolean resumeMeterPuConnectionList()
	{
		//ＭＣ－ＰＵ接続情報ファイルを開く
		FileReadAccess access = new FileReadAccess("/mnt/iffs/data/Apportion/", SFN_KEY);
		Manager.InsFileManager.getRequest(access);
		byte[] buffer = access.getData();

		//ファイルがない場合
		if ((buffer == null) || (buffer.length == 0))
		{
			// A missing or empty file is not an error: the lists keep their current contents.
			return true;
		}

		ByteArrayInputStream in = new ByteArrayInputStream(buffer);

		//バージョン番号チェック(１Byte)
		int version = in.read();
		// Only format version 0 is accepted; any other first byte leaves the lists unchanged and
		// reports failure.
		if (version != 0x0) { return false; }

		//単位装置ノード別に対して
		for (int subNo = 1; subNo <= 4; subNo++)
		{
			Vector aeRecord = new Vector();

			//全ＰＵアドレスに対して
			for(int i = 51; i <= 100; i++)
			{
				// The file holds no PU addresses: slot position gives them, 50 slots per node in
				// node order, three bytes each, so a complete file is 1 + 4 × 50 × 3 = 601 bytes.
				MeterPuConnectionRecord record
						= MeterPuConnectionRecord.getMeterPuConnectionRecord(in, subNo, i);
				if (record == null)
				{
					// A short file stops here; nodes read before this point have already been
					// replaced, while later nodes keep their previous lists.
					return false;
				}

				//接続情報ありのみ有効データを認知
				if ((record.getMeterAeSubNo() != 0xFF) && (record.getMeterAddress() != 0xFF) && (record.getMeterNo() != 0xFF))
				{
					// A slot is kept only when none of its three MC fields is 0xFF, so the
					// placeholders written by backup are dropped.
					aeRecord.addElement(record);
				}
			}

			if (!aeRecord.isEmpty())
			{
				//登録件数の最適化
				aeRecord.trimToSize();

				//テーブル更新
				MeterPuConnectionList[subNo] = aeRecord;
			}
			else
			{
				//からの表を生成しない
				MeterPuConnectionList[subNo] = null;
			}
		}
	
		return true;
	}

	/**
	* 現在保持している管理情報からファイスを生成します。<br>
	*/
	protected void backupMeterPuConnectionList()
	{
		// IO and runtime failures are swallowed, so the caller gets no sign that the backup
		// failed, and the in-memory table stays as set.
		try
		{
			// Set when any node has connections; if none has, the file is removed instead of being
			// written with placeholders only.
			boolean modify = false;
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			//バージョン番号(現在の内部バージョン番号)
			byte[] version = new byte[]{(byte)0x0};
			out.write(version);
			
			//単位装置ノード別に対して
			for (int subNo = 1; subNo <= 4; subNo++)
			{
				Vector aeRecord = MeterPuConnectionList[subNo];
				if (aeRecord != null) 
				{
					//書き込み対象あり
					modify = true;
				}
				else
				{
					//空として扱う
					aeRecord = new Vector();
				}

				//MC-PU接続情報を全ＰＵアドレス分ファイスに書き込み（接続なしは0xFFで補う）
				int index = 51;
				// Placeholders fill every address below the next record's unit address before it
				// is written. Example: records at 51 and 54 write 51, placeholders for 52 and 53,
				// then 54, and the loop below fills 55 to 100.
				for (Enumeration enumeration = aeRecord.elements(); enumeration.hasMoreElements();)
				{
					MeterPuConnectionRecord record
							= (MeterPuConnectionRecord)enumeration.nextElement();

					//無しのＰＵアドレッス情報を補う
					while (index < record.getUnitAddress())
					{
						MeterPuConnectionRecord tmpRecord
								= new MeterPuConnectionRecord(subNo, index, 0xFF, 0xFF, 0xFF);
						byte[] buffer = tmpRecord.getStorageStyle();
						out.write(buffer, 0, buffer.length);
						index++;
					}
					
					//存在するＰＵアドレッス情報
					byte[] buffer = record.getStorageStyle();
					out.write(buffer, 0, buffer.length);
					index++;
				}

				//無しのＰＵアドレッス情報を補う
				while (index <= 100)
				{
					MeterPuConnectionRecord tmpRecord
							= new MeterPuConnectionRecord(subNo, index, 0xFF, 0xFF, 0xFF);
					byte[] buffer = tmpRecord.getStorageStyle();
					out.write(buffer, 0, buffer.length);
					index++;
				}
			}
		
			String photoPath = "/mnt/iffs/data/Apportion/";
			byte[] buffer = out.toByteArray();
			
			if (modify)
			{
				Manager.InsFileManager.setRequest(new FileWriteAccess(photoPath, SFN_KEY, buffer));
			}
			else
			{
				Manager.InsFileManager.setRequest(new FileRemoveAccess(photoPath, SFN_KEY));
			}
		}
		catch (IOException ioException)
		{}
		catch (RuntimeException tmpException)
		{}
	}
}
