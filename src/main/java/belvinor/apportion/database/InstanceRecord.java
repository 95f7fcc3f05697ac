/*
 * Bundles an instance object with its model ID, instance ID, manager name, XML path and a numeric
 * ID, for storage in InstanceList.
 */
package belvinor.apportion.database;

public class InstanceRecord
{
	public OpenDuet ins = null;
	public String modelID = "";
	public String instanceID = "";
	public int	ResInstanceID = 0;
	public String ManagerName = "";
	public String XmlPath = "";

	//**********************************************
	//	コンストラクタ
	//**********************************************
	public InstanceRecord()
	{
	}

	/**
	 * All four strings must be non-null because toString is called on each; ins may be null, and
	 * ResInstanceID stays 0.
	 */
	public InstanceRecord(OpenDuet ins, String modelID, String insID, String mName
	, String xp)
	{
		this.ins = ins;
		this.modelID = modelID.toString();
		this.instanceID = insID.toString();
		this.ManagerName = mName.toString();
		this.XmlPath = xp.toString();
	}

	public InstanceRecord(OpenDuet ins, String modelID, String insID, String mName
	, String xp, int resID)
	{
		this.ins = ins;
		this.modelID = modelID.toString();
		this.instanceID = insID.toString();
		this.ManagerName = mName.toString();
		this.XmlPath = xp.toString();
		this.ResInstanceID = resID;
	}
}
