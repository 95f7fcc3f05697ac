/*
 * Caches, for each of up to four nodes, which addresses belong to which group, and keeps one
 * backup file per node. refresh fetches ControlGroup data from each enabled node, rebuilds that
 * node's map and backs it up. resume reloads a node's map from its file, and getGroup answers
 * address-to-group lookups from the maps. Each node's map uses keys of node and group, e.g. "2-5",
 * each holding the records of that group. backup writes a node's file only when its content hash
 * differs from the last one written.
 */
package belvinor.apportion.database.setting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.communication.XmlSender;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.ByteArrayUtil;
import belvinor.apportion.database.OdVersion;
import belvinor.apportion.system.FileManager;
import belvinor.apportion.system.FileReadAccess;
import belvinor.apportion.system.FileRemoveAccess;
import belvinor.apportion.system.FileTb;
import belvinor.apportion.system.FileWriteAccess;

public class MnetGroupList
{
	private static final String TABLE_NAME = "MnetGroupList";
	
	private static final String SFN_KEY = "App_MGL";
	
	private XmlDeliverer Manager;
	
	/**
	 * Reused as the request table for every ControlGroup get sent by refresh.
	 */
	private AttrTable Request;

	// Hashtable<String, Vector<MnetGroupRecord>>	
	private Hashtable[] MnetGroupList = new Hashtable[4];
	
	/**
	 * Last hash written per node, indexed by node minus 1; null makes the next backup of that node
	 * write without comparing.
	 */
	private String[] Hash;
	
	private MnetGroupList()
	{
		for (int i = 0; i < MnetGroupList.length; i++)
		{
			MnetGroupList[i] = new Hashtable();
		}
		Hash = new String[4];
	}
	
	public MnetGroupList(XmlDeliverer manager)
	{
		this();
		Manager = manager;
		Request = new AttrTable(TABLE_NAME);
	}
	
	public boolean refresh(FileManager ifm)
	{
		boolean success = true;
		// Outside this build mode refresh does nothing and reports success.
		if (OdVersion.CENCONTROLLER)
		{
			XmlSender sender = XmlSender.getInstance(0);
			int[] aeSubNo = Manager.InsApportionManager.getEnableAeSubNo(false, true);
			for (int i = 0; i < aeSubNo.length; i++)
			{
				AttrTable tablUp
						= sender.sendGetRequest(aeSubNo[i], "ControlGroup", Request);
				// A node that does not answer keeps its previous map and file, and the overall
				// result becomes false.
				if (tablUp == null)
				{
					success = false;					
					continue;
				}

				Hashtable hashTable = MnetGroupList[aeSubNo[i]-1];
				hashTable.clear();
				for (int j = 0; j < tablUp.record.size(); j++)
				{
					AttrRecord record = (AttrRecord)tablUp.record.elementAt(j);
					MnetGroupRecord mnetGroupRecord
							= MnetGroupRecord.changeMnetGroupRecord(aeSubNo[i], tablUp, record);
					if (mnetGroupRecord != null)
					{
						Vector vector = null;
						String key = getKey(mnetGroupRecord.getAeSubNo(), mnetGroupRecord.getGroup());
						if (hashTable.containsKey(key))
						{
							vector = (Vector)hashTable.get(key);
						}
						else
						{
							vector = new Vector();
							hashTable.put(key, vector);
						}
						
						// 同一アドレスは上書き、なければ追加
						boolean isAdd = false;
						for (int k = 0; k < vector.size(); k++)
						{
							MnetGroupRecord registedRecord = (MnetGroupRecord)vector.elementAt(k);
							if (mnetGroupRecord.getAddress() == registedRecord.getAddress())
							{
								vector.setElementAt(mnetGroupRecord, k);
								isAdd = true;
								break;
							}
						}
						
						if (!isAdd)
						{
							vector.addElement(mnetGroupRecord);
						}
					}
					else
					{
						// A record that fails conversion is skipped and marks failure, but the
						// remaining records are still loaded.
						success = false;
					}
				}
				success &= backup(ifm, aeSubNo[i]);
			}
			
			for (int i = 1; i <= 4; i++)
			{
				Hashtable hashTable = MnetGroupList[i-1];
				// Nodes without an IP address lose their cached groups, and backup then removes
				// their file.
				if ((Manager.InsApportionManager.getIP(i) == null) && (hashTable.size() > 0))
				{
					hashTable.clear();
					success &= backup(ifm, i);
				}
			}
		}
		
		return success;
	}
	
	public Integer getGroup(int aeSubNo, int address)
	{
		Hashtable aeGroup = MnetGroupList[aeSubNo-1];
		// Groups are searched from 1 upward, so an address in more than one group gives the lowest
		// group number; null means none of groups 1 to 50 holds it.
		for (int i = 1; i <= 50; i++)
		{
			String key = getKey(aeSubNo, i);
			if (aeGroup.containsKey(key))
			{
				Vector vector = (Vector)aeGroup.get(key);
				Enumeration enumer = vector.elements();
				while (enumer.hasMoreElements())
				{
					MnetGroupRecord mnetGroupRecord = (MnetGroupRecord)enumer.nextElement();
					if (mnetGroupRecord.getAddress() == address)
					{
						return new Integer(i);
					}
				}
			}
		}
		return null;		
	}
	
	public boolean resume(FileManager ifm, int aeSubNo)
	{
		boolean success = true;
		try
		{
			Hashtable mnetGroupHash = new Hashtable();
			String photoPath = FileTb.FOLDER_APP_LOG_AE[aeSubNo];
			FileReadAccess reader = new FileReadAccess(photoPath, SFN_KEY);
			ifm.getRequest(reader);
			byte[] buffer = reader.getData();
			if (buffer != null)
			{
				ByteArrayInputStream in = new ByteArrayInputStream(buffer);
				// Only version 0 files are read; another first byte loads nothing and still
				// returns true.
				if(in.read() == 0x00){
					//終了までループ
					while (in.available() > 0)
					{
						// Each block is a group byte, a count byte and that many address bytes.
						MnetGroupRecord[] records = MnetGroupRecord.getMnetGroupRecord(in, aeSubNo);
						if (records != null)
						{
							Vector vector = new Vector();
							for (int j = 0; j < records.length; j++)
							{
								vector.addElement(records[j]);
							}
							// A block with count 0 has no records[0], so the read ends in the
							// catch with success false.
							mnetGroupHash.put(getKey(records[0].getAeSubNo(), records[0].getGroup()), vector);
						}
						else
						{
							success = false;
							break;
						}
					}
				}
			}
			// The map is replaced only if something was loaded, so a missing file keeps the
			// current map, while blocks read before a failed block still replace it. Hash is not
			// updated here, so the next backup writes the file.
			if (!mnetGroupHash.isEmpty())
			{
				MnetGroupList[aeSubNo-1] = mnetGroupHash;
			}
		}
		catch (RuntimeException tmpException)
		{
			success = false;
		}
		return success;
	}
	
	public boolean backup(FileManager ifm, int aeSubNo)
	{
		try
		{
			boolean exist = false;
			Hashtable hashTable = MnetGroupList[aeSubNo-1];
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			//バージョン番号(現在の内部バージョン番号)
			byte[] version = new byte[]{(byte)0x0};
			out.write(version);
			
			for (int i = 1; i <= 50; i++)
			{
				// データ有効判断
				String key = getKey(aeSubNo, i);
				Vector vector = (Vector)hashTable.get(key);
				if (vector != null)
				{
					exist = true;
					// The layout matches resume: group 3 holding addresses 10 and 12 gives the
					// bytes 3, 2, 10, 12, each value cast to one byte.
					byte[] buffer = new byte[2+vector.size()];
					buffer[0] = (byte)i;
					buffer[1] = (byte)vector.size();
					for (int j = 0; j < vector.size(); j++)
					{
						MnetGroupRecord mnetGroupRecord = (MnetGroupRecord)vector.get(j);
						buffer[j+2] = (byte)mnetGroupRecord.getAddress();								
					}
					out.write(buffer, 0, buffer.length);
				}
			}
			String photoPath = FileTb.FOLDER_APP_LOG_AE[aeSubNo];
			String fileName = SFN_KEY;
			byte[] buffer = out.toByteArray();
			// With no groups the file is removed; otherwise the write is skipped when the bytes
			// hash the same as the last write for this node.
			if (!exist)
			{
				ifm.setRequest(new FileRemoveAccess(photoPath, fileName));
				Hash[aeSubNo-1] = null;
			}
			else
			{
				String hash = ByteArrayUtil.getHash(buffer);
				if (!hash.equals(Hash[aeSubNo-1]))
				{
					ifm.setRequest(new FileWriteAccess(photoPath, fileName, buffer));
					Hash[aeSubNo-1] = hash;
				}
			}	
		}
		catch (RuntimeException tmpException) {}
		catch (IOException tmpException) {}
		// Always true; IO and runtime failures are swallowed.
		return true;
	}
			
	/**
	 * Make Key
	 */
	private String getKey(int aeSubNo, int group)
	{
		return aeSubNo + "-" + group;
	}
}
