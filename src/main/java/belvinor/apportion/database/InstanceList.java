/*
 * Keeps the registry of instances, each wrapped in an InstanceRecord: active ones by a
 * path-model-instance key, static ones, a reserve queue, and a lookup by instance ID. Searches
 * answer only for the ManDATABASE database and return the record's ins field or null. OdMain walks
 * InstanceElements and StaticInstanceElements on each pass.
 */
package belvinor.apportion.database;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvinor.apportion.communication.XmlDeliverer;

public class InstanceList extends OpenDuet
{
	//	Object管理クラス
	public Hashtable	activeInsList  = null;	//活動中インスタンスリスト
												//key = XmlPath + ModelId + "$" + InstanceId --> value = InstanceRecord
	public Hashtable	activeInsIdList  = null;//活動中インスタンスIDリスト
												//key = InstanceId --> value = Ins(OpenDuet)
	public Hashtable	staticInsList  = null;	//静的インスタンスリスト
												//key = XmlPath + ModelId + "$" --> value = InstanceRecord
	public Vector		reserveInsList = null;	//予約インスタンスリスト
	public String		XmlPath = "";

	public static String[] Property	= {"InstanceList"};	//	利用できるプロパティ名
	public static String[] PropertyJ= {"インスタンスリスト"};			//	利用できるプロパティ名

	//**********************************************
	//	コンストラクタ
	//**********************************************
	public InstanceList()
	{
		TagName		= "InstanceList";
		activeInsList  = new Hashtable();
		activeInsIdList  = new Hashtable();
		staticInsList  = new Hashtable();
		reserveInsList = new Vector();
		XmlPath = "";
	}
	/**
	 * xp must be non-null, since toString is called on it.
	 */
	public InstanceList(XmlDeliverer tp, String xp)
	{
		this();
		Manager = tp;
		XmlPath = xp.toString();
	}

	public synchronized OpenDuet searchInstance	(String db, String xp, String modelID, String insID)
	{
		OpenDuet			ret;
		InstanceRecord		ins;
		ret = null;
		// The key is path, model ID, '$' and instance ID run together, e.g. X, M and 7 give XM$7.
		String key = xp + modelID + "$" + insID;
		if (db.equals(ManDATABASE))
		{
			ins = (InstanceRecord)activeInsList.get(key);
			if (ins == null) return null;
			return ins.ins;
		}
		else
		{
			return null;
		}
	}

	public synchronized OpenDuet searchInstanceFromInstanceID(String insID)
	{
		OpenDuet	ins;
		ins = (OpenDuet)activeInsIdList.get(insID);
		return ins;
	}

	/**
	 * insID is not part of this key, so there is one entry per path and model, e.g. XM$.
	 */
	public synchronized OpenDuet searchStaticInstance	(String db, String xp, String modelID, String insID)
	{
		OpenDuet			ret;
		InstanceRecord		ins;
		ret = null;
		String key = xp + modelID + "$";
		if (db.equals(ManDATABASE))
		{
			ins = (InstanceRecord)staticInsList.get(key);
			if (ins == null) return null;
			return ins.ins;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Enumerates the live table of InstanceRecord values in Hashtable order.
	 */
	public Enumeration InstanceElements()
	{
		return activeInsList.elements();
	}

	public Enumeration StaticInstanceElements()
	{
		return staticInsList.elements();
	}

	public boolean putStaticInstance(InstanceRecord ins)
	{
		if (ins == null) return false;
		if (ins.XmlPath == null) return false;
		if (ins.modelID == null) return false;
		if (ins.instanceID == null) return false;
		// This key includes instanceID; a record with an equal key replaces the earlier one.
		String key = ins.XmlPath + ins.modelID + "$" + ins.instanceID;
		staticInsList.put(key, ins);
		return true;
	}

	/**
	 * Appends even when an equal record is already queued; instanceID is not checked and may be
	 * null.
	 */
	public synchronized boolean putReserveInstance(InstanceRecord ri)
	{
		if (ri == null) return false;
		if (ri.XmlPath == null) return false;
		if (ri.modelID == null) return false;

		reserveInsList.addElement(ri);
		return true;
	}

}
