/*
 * Routes get, set and resume calls for the Unit tag to its only child table, ModelNameList, and
 * reports any other table name with error 0001.
 */
package belvinor.apportion.database.setting;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.OpenDuet;
import belvinor.apportion.database.OpenDuetError;
import belvinor.apportion.database.XmlManager;

public class Unit extends OpenDuet{

	public static final String TAG_NAME = "Unit";

	public ModelNameList InsModelNameList;

	private Unit() {
		TagName = TAG_NAME;
	}

	public Unit(XmlDeliverer Manager){
		this();
		this.Manager = Manager;
		InsModelNameList = new ModelNameList(Manager);
	}

    /**
     * Success is judged from table.msgStr rather than the child's return value. Any message,
     * whether already present on entry or added during the call, makes the result false.
     */
    public synchronized boolean getRequest(XmlManager Manager, AttrTable table) {

		String tableName = table.tableName;

		if (InsModelNameList.TagName.equals(tableName)) {
			InsModelNameList.getRequest(Manager, table);
		} else {
			String msgStr =	OpenDuetError.getErrXmlMsg(tableName,
					"0001");
			table.msgStr = table.msgStr.concat(msgStr + "\r\n");
		}

		return table.msgStr.equals("");
	}

	public synchronized boolean setRequest(XmlManager Manager, AttrTable table) {

		String tableName = table.tableName;

		if (InsModelNameList.TagName.equals(tableName)) {
			InsModelNameList.setRequest(Manager, table);
		} else {
			String msgStr =	OpenDuetError.getErrXmlMsg(tableName,
					"0001");
			table.msgStr = table.msgStr.concat(msgStr + "\r\n");
		}

		return table.msgStr.equals("");
	}

	/**
	 * The result is false when the child's restore fails, and the restore runs between init(true)
	 * and endRestore().
	 */
	public boolean resume(){
		boolean ret = true;

		init(true);

		ret &= InsModelNameList.resume();

		endRestore();

		return ret;
	}
}
