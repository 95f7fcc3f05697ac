/*
 * Holds the apportion settings as nine integer-coded options plus seven child lists, and answers
 * XML get and set requests for them. Attribute-level requests read or write the nine options,
 * translating between the stored ints and their word forms through paired int and string arrays.
 * Table-level requests are routed by table name to the child list whose tag matches. A set that
 * changes anything is written at once to a small byte file, and resume reads that file back before
 * the child lists restore their own state. The get and set entry points are synchronized on the
 * instance, so two such requests never interleave.
 */
package belvinor.apportion.database.setting;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.OpenDuet;
import belvinor.apportion.database.OpenDuetError;
import belvinor.apportion.database.XmlManager;
import belvinor.apportion.system.FileReadAccess;
import belvinor.apportion.system.FileWriteAccess;

public class Apportion extends OpenDuet {
	public static final String TAG_NAME = "Apportion";
	public IcApportionDataList InsIcApportionDataList;
	public OcApportionDataList InsOcApportionDataList;
	public PuApportionDataList InsPuApportionDataList;
	public ApportionRefSystemList InsApportionRefSystemList;
	public MeterIcConnectionList InsMeterIcConnectionList;
	public MeterOcConnectionList InsMeterOcConnectionList;
	public MeterPuConnectionList InsMeterPuConnectionList;

	private static final String METER_CONNECTION = "MeterConnection";
	private static final String A_CTRL_POWER_TYPE = "ACtrlPowerType";
	private static final String OC_MODE = "OcMode";
	private static final String AOC_MODE = "AocMode";
	private static final String OC_STANDBY_MODE = "OcStandbyMode";
	private static final String IC_MODE = "IcMode";
	private static final String IC_STANDBY_MODE = "IcStandbyMode";
	private static final String WARN_METER_COUNT = "WarnMeterCount";
	private static final String WARN_METER_COUNT_DAY_NUM = "WarnMeterCountDayNum";

	public static final int METER_CONNECTION_NOT_USE = 0;
	public static final int METER_CONNECTION_USE = 1;
	/**
	 * Each ALL_I array runs parallel to the ALL_S array of the same option: index i of one pairs
	 * with index i of the other, so METER_CONNECTION_USE (1) pairs with "USE". Both arrays are
	 * always passed together to ApportionUtil, so their order must stay in step.
	 */
	public static final int METER_CONNECTION_ALL_I[] = { METER_CONNECTION_NOT_USE, METER_CONNECTION_USE };

	public static final String METER_CONNECTION_NOT_USE_S = "NOT_USE";
	public static final String METER_CONNECTION_USE_S = "USE";
	public static final String METER_CONNECTION_ALL_S[] = { METER_CONNECTION_NOT_USE_S, METER_CONNECTION_USE_S };

	public static final int A_CTRL_POWER_TYPE_SAME = 0;
	public static final int A_CTRL_POWER_TYPE_SEPARATE = 1;
	public static final int A_CTRL_POWER_TYPE_ALL_I[] = { A_CTRL_POWER_TYPE_SAME, A_CTRL_POWER_TYPE_SEPARATE };

	public static final String A_CTRL_POWER_TYPE_SAME_S = "SAME";
	public static final String A_CTRL_POWER_TYPE_SEPARATE_S = "SEPARATE";
	public static final String A_CTRL_POWER_TYPE_ALL_S[] = { A_CTRL_POWER_TYPE_SAME_S, A_CTRL_POWER_TYPE_SEPARATE_S };

	public static final int OC_MODE_SAVE_VALUE = 0;
	public static final int OC_MODE_THERMO_ON = 1;
	public static final int OC_MODE_FAN_ON = 2;
	public static final int OC_MODE_ALL_I[] = { OC_MODE_SAVE_VALUE, OC_MODE_THERMO_ON, OC_MODE_FAN_ON };

	public static final String OC_MODE_SAVE_VALUE_S = "SAVE_VALUE";
	public static final String OC_MODE_THERMO_ON_S = "THERMO_ON";
	public static final String OC_MODE_FAN_ON_S = "FAN_ON";
	public static final String OC_MODE_ALL_S[] = { OC_MODE_SAVE_VALUE_S, OC_MODE_THERMO_ON_S,  OC_MODE_FAN_ON_S };

	public static final int AOC_MODE_SAVE_VALUE = 0;
	public static final int AOC_MODE_THERMO_ON = 1;
	public static final int AOC_MODE_FAN_ON = 2;
	public static final int AOC_MODE_ALL_I[] = { AOC_MODE_SAVE_VALUE, AOC_MODE_THERMO_ON, AOC_MODE_FAN_ON };

	public static final String AOC_MODE_SAVE_VALUE_S = "SAVE_VALUE";
	public static final String AOC_MODE_THERMO_ON_S = "THERMO_ON";
	public static final String AOC_MODE_FAN_ON_S = "FAN_ON";
	public static final String AOC_MODE_ALL_S[] = { AOC_MODE_SAVE_VALUE_S, AOC_MODE_THERMO_ON_S, AOC_MODE_FAN_ON_S };

	public static final int OC_STANDBY_MODE_OFF = 0;
	public static final int OC_STANDBY_MODE_ON = 1;
	public static final int OC_STANDBY_MODE_ALL_I[] = { OC_STANDBY_MODE_OFF, OC_STANDBY_MODE_ON };

	public static final String OC_STANDBY_MODE_OFF_S = "OFF";
	public static final String OC_STANDBY_MODE_ON_S = "ON";
	public static final String OC_STANDBY_MODE_ALL_S[] = { OC_STANDBY_MODE_OFF_S, OC_STANDBY_MODE_ON_S };

	public static final int IC_MODE_OFF = 0;
	public static final int IC_MODE_FAN_ON = 1;
	public static final int IC_MODE_ALL_I[] = { IC_MODE_OFF, IC_MODE_FAN_ON };

	public static final String IC_MODE_OFF_S = "OFF";
	public static final String IC_MODE_FAN_ON_S = "FAN_ON";
	public static final String IC_MODE_ALL_S[] = { IC_MODE_OFF_S, IC_MODE_FAN_ON_S };

	public static final int IC_STANDBY_MODE_OFF = 0;
	public static final int IC_STANDBY_MODE_ON = 1;
	public static final int IC_STANDBY_MODE_ALL_I[] = { IC_STANDBY_MODE_OFF, IC_STANDBY_MODE_ON };

	public static final String IC_STANDBY_MODE_OFF_S = "OFF";
	public static final String IC_STANDBY_MODE_ON_S = "ON";
	public static final String IC_STANDBY_MODE_ALL_S[] = { IC_STANDBY_MODE_OFF_S, IC_STANDBY_MODE_ON_S };

	public static final int WARN_METER_COUNT_OFF = 0;
	public static final int WARN_METER_COUNT_ON = 1;
	public static final int WARN_METER_COUNT_ALL_I[] = { WARN_METER_COUNT_OFF, WARN_METER_COUNT_ON };

	public static final String WARN_METER_COUNT_OFF_S = "OFF";
	public static final String WARN_METER_COUNT_ON_S = "ON";
	public static final String WARN_METER_COUNT_ALL_S[] = { WARN_METER_COUNT_OFF_S, WARN_METER_COUNT_ON_S };

	/**
	 * Bounds handed to parseInteger when a day count is set; the lower bound is also the default
	 * day count.
	 */
	public static final int WARN_METER_COUNT_DAY_NUM_MIN = 3;
	public static final int WARN_METER_COUNT_DAY_NUM_MAX = 7;

	/**
	 * File name shared by backupApportion and resumeApportion, so both read and write the same
	 * backup.
	 */
	public static final String SFN_KEY = "App_SET";

	/**
	 * Each option holds one of the int codes from its ALL_I array, except WarnMeterCountDayNum,
	 * which holds a plain day count.
	 */
	private int MeterConnection;
	private int ACtrlPowerType;
	private int OcMode;
	private int AocMode;
	private int OcStandbyMode;
	private int IcMode;
	private int IcStandbyMode;
	private int WarnMeterCount;
	private int WarnMeterCountDayNum;

	/**
	 * Default values for every option; the catch block in resumeApportion repeats the same set, so
	 * the two must be changed together.
	 */
	private Apportion() {
		TagName = TAG_NAME;
		MeterConnection = METER_CONNECTION_USE;
		ACtrlPowerType = A_CTRL_POWER_TYPE_SAME;
		OcMode = OC_MODE_SAVE_VALUE;
		AocMode = AOC_MODE_SAVE_VALUE;
		OcStandbyMode = OC_STANDBY_MODE_ON;
		IcMode = IC_MODE_FAN_ON;
		IcStandbyMode = IC_STANDBY_MODE_ON;
		WarnMeterCount = WARN_METER_COUNT_ON;
		WarnMeterCountDayNum = WARN_METER_COUNT_DAY_NUM_MIN;
	}

	public Apportion(XmlDeliverer p_Manager) {
		// Runs the private constructor first so the defaults and tag name are set before the
		// manager and child lists.
		this();

		Manager = p_Manager;

		InsIcApportionDataList = new IcApportionDataList(p_Manager);
		InsOcApportionDataList = new OcApportionDataList(p_Manager);
		InsPuApportionDataList = new PuApportionDataList(p_Manager);
		InsApportionRefSystemList = new ApportionRefSystemList(p_Manager);
		InsMeterIcConnectionList = new MeterIcConnectionList(p_Manager);
		InsMeterOcConnectionList = new MeterOcConnectionList(p_Manager);
		InsMeterPuConnectionList = new MeterPuConnectionList(p_Manager);
	}

	public synchronized boolean getRequest(XmlManager mgr, AttrRecord rec) {

		// Fills every attribute the record names, in the record's order, with duplicates filled
		// again. An unknown name appends a "0101" message and the loop continues, so the known
		// attributes are still answered.
		for (int i = 0; i < rec.size(); i++) {
			String name = rec.getAttrName(i);
			if (METER_CONNECTION.equals(name)) {
				rec.setAttrValue(i, ApportionUtil.getString(METER_CONNECTION_ALL_I, METER_CONNECTION_ALL_S, MeterConnection));
			} else if (A_CTRL_POWER_TYPE.equals(name)) {
				rec.setAttrValue(i, ApportionUtil.getString(A_CTRL_POWER_TYPE_ALL_I, A_CTRL_POWER_TYPE_ALL_S, ACtrlPowerType));
			} else if (OC_MODE.equals(name)) {
				rec.setAttrValue(i, ApportionUtil.getString(OC_MODE_ALL_I, OC_MODE_ALL_S, OcMode));
			} else if (AOC_MODE.equals(name)) {
				rec.setAttrValue(i, ApportionUtil.getString(AOC_MODE_ALL_I, AOC_MODE_ALL_S, AocMode));
			} else if (OC_STANDBY_MODE.equals(name)) {
				rec.setAttrValue(i, ApportionUtil.getString(OC_STANDBY_MODE_ALL_I, OC_STANDBY_MODE_ALL_S, OcStandbyMode));
			} else if (IC_MODE.equals(name)) {
				rec.setAttrValue(i, ApportionUtil.getString(IC_MODE_ALL_I, IC_MODE_ALL_S, IcMode));
			} else if (IC_STANDBY_MODE.equals(name)) {
				rec.setAttrValue(i, ApportionUtil.getString(IC_STANDBY_MODE_ALL_I, IC_STANDBY_MODE_ALL_S, IcStandbyMode));
			} else if (WARN_METER_COUNT.equals(name)) {
				rec.setAttrValue(i, ApportionUtil.getString(WARN_METER_COUNT_ALL_I, WARN_METER_COUNT_ALL_S, WarnMeterCount));
			} else if (WARN_METER_COUNT_DAY_NUM.equals(name)) {
				// The day count is reported as a plain decimal, so 5 becomes "5" rather than a
				// word form.
				rec.setAttrValue(i, Integer.toString(WarnMeterCountDayNum));
			} else {
				String errMsg = OpenDuetError.getErrXmlMsg(name, "0101");
				rec.msgStr = rec.msgStr.concat(errMsg + "\r\n");
			}
		}

		// True only when msgStr is empty after the loop, so a record that already carried a
		// message also yields false.
		return rec.msgStr.equals("");
	}

	public synchronized boolean setRequest(XmlManager mgr, AttrRecord rec) {

		// The first pass only collects raw strings. If a name repeats, its last value wins. A
		// string left null means the attribute was absent, and that option is not changed.
		String strMeterConnection = null;
		String strACtrlPowerType = null;
		String strOcMode = null;
		String strAocMode = null;
		String strOcStandbyMode = null;
		String strIcMode = null;
		String strIcStandbyMode = null;
		String strWarnMeterCount = null;
		String strWarnMeterCountDayNum = null;

		for (int i = 0; i < rec.size(); i++) {
			final String name = rec.getAttrName(i);
			final String value = rec.getAttrValue(i);
			try {
				if (METER_CONNECTION.equals(name)) {
					strMeterConnection = value;
				} else if (A_CTRL_POWER_TYPE.equals(name)) {
					strACtrlPowerType = value;
				} else if (OC_MODE.equals(name)) {
					strOcMode = value;
				} else if (AOC_MODE.equals(name)) {
					strAocMode = value;
				} else if (OC_STANDBY_MODE.equals(name)) {
					strOcStandbyMode = value;
				} else if (IC_MODE.equals(name)) {
					strIcMode = value;
				} else if (IC_STANDBY_MODE.equals(name)) {
					strIcStandbyMode = value;
				} else if (WARN_METER_COUNT.equals(name)) {
					strWarnMeterCount = value;
				} else if (WARN_METER_COUNT_DAY_NUM.equals(name)) {
					strWarnMeterCountDayNum = value;
				} else {
					String errMsg = OpenDuetError.getErrXmlMsg(name, "0101");
					rec.msgStr = rec.msgStr.concat(errMsg + "\r\n");
				}
			} catch (RuntimeException e) {
			}
		}

		// check parameter
		Integer tmpMeterConnection = null;
		// The second pass validates each present value and returns at the first failure, before
		// any field is assigned, so a rejected request changes nothing. For example, OcMode
		// "FAN_ON" with IcMode "BAD" converts OcMode to 2, then fails on IcMode, and OcMode keeps
		// its old value.
		if (strMeterConnection != null) {
			tmpMeterConnection = ApportionUtil.getInteger(METER_CONNECTION_ALL_I, METER_CONNECTION_ALL_S,
					strMeterConnection);
			if (tmpMeterConnection == null) {
				String errMsg = OpenDuetError.getErrXmlMsg(METER_CONNECTION + "[" + strMeterConnection + "]", "0201");
				rec.msgStr = rec.msgStr.concat(errMsg + "\r\n");
				return false;
			}
		}
		Integer tmpACtrlPowerType = null;
		if (strACtrlPowerType != null) {
			tmpACtrlPowerType = ApportionUtil.getInteger(A_CTRL_POWER_TYPE_ALL_I, A_CTRL_POWER_TYPE_ALL_S,
					strACtrlPowerType);
			if (tmpACtrlPowerType == null) {
				String errMsg = OpenDuetError.getErrXmlMsg(A_CTRL_POWER_TYPE + "[" + strACtrlPowerType + "]", "0201");
				rec.msgStr = rec.msgStr.concat(errMsg + "\r\n");
				return false;
			}
		}
		Integer tmpOcMode = null;
		if (strOcMode != null) {
			tmpOcMode = ApportionUtil.getInteger(OC_MODE_ALL_I, OC_MODE_ALL_S, strOcMode);
			if (tmpOcMode == null) {
				String errMsg = OpenDuetError.getErrXmlMsg(OC_MODE + "[" + strOcMode + "]", "0201");
				rec.msgStr = rec.msgStr.concat(errMsg + "\r\n");
				return false;
			}
		}
		Integer tmpAocMode = null;
		if (strAocMode != null) {
			tmpAocMode = ApportionUtil.getInteger(AOC_MODE_ALL_I, AOC_MODE_ALL_S, strAocMode);
			if (tmpAocMode == null) {
				String errMsg = OpenDuetError.getErrXmlMsg(AOC_MODE + "[" + strAocMode + "]", "0201");
				rec.msgStr = rec.msgStr.concat(errMsg + "\r\n");
				return false;
			}
		}
		Integer tmpOcStandbyMode = null;
		if (strOcStandbyMode != null) {
			tmpOcStandbyMode = ApportionUtil.getInteger(OC_STANDBY_MODE_ALL_I, OC_STANDBY_MODE_ALL_S, strOcStandbyMode);
			if (tmpOcStandbyMode == null) {
				String errMsg = OpenDuetError.getErrXmlMsg(OC_STANDBY_MODE + "[" + strOcStandbyMode + "]", "0201");
				rec.msgStr = rec.msgStr.concat(errMsg + "\r\n");
				return false;
			}
		}
		Integer tmpIcMode = null;
		if (strIcMode != null) {
			tmpIcMode = ApportionUtil.getInteger(IC_MODE_ALL_I, IC_MODE_ALL_S, strIcMode);
			if (tmpIcMode == null) {
				String errMsg = OpenDuetError.getErrXmlMsg(IC_MODE + "[" + strIcMode + "]", "0201");
				rec.msgStr = rec.msgStr.concat(errMsg + "\r\n");
				return false;
			}
		}
		Integer tmpIcStandbyMode = null;
		if (strIcStandbyMode != null) {
			tmpIcStandbyMode = ApportionUtil.getInteger(IC_STANDBY_MODE_ALL_I, IC_STANDBY_MODE_ALL_S, strIcStandbyMode);
			if (tmpIcStandbyMode == null) {
				String errMsg = OpenDuetError.getErrXmlMsg(IC_STANDBY_MODE + "[" + strIcStandbyMode + "]", "0201");
				rec.msgStr = rec.msgStr.concat(errMsg + "\r\n");
				return false;
			}
		}
		Integer tmpWarnMeterCount = null;
		if (strWarnMeterCount != null) {
			tmpWarnMeterCount = ApportionUtil.getInteger(WARN_METER_COUNT_ALL_I, WARN_METER_COUNT_ALL_S,
					strWarnMeterCount);
			if (tmpWarnMeterCount == null) {
				String errMsg = OpenDuetError.getErrXmlMsg(WARN_METER_COUNT + "[" + strWarnMeterCount + "]", "0201");
				rec.msgStr = rec.msgStr.concat(errMsg + "\r\n");
				return false;
			}
		}
		Integer tmpWarnMeterCountDayNum = null;
		if (strWarnMeterCountDayNum != null) {
			// The day count is parsed as a number against the 3 and 7 bounds rather than looked up
			// in a word table. A value such as "9" gives null and is reported with "0201".
			tmpWarnMeterCountDayNum = ApportionUtil.parseInteger(strWarnMeterCountDayNum,
					WARN_METER_COUNT_DAY_NUM_MIN, WARN_METER_COUNT_DAY_NUM_MAX);
			if (tmpWarnMeterCountDayNum == null) {
				String errMsg = OpenDuetError.getErrXmlMsg(WARN_METER_COUNT_DAY_NUM + "[" + strWarnMeterCountDayNum + "]", "0201");
				rec.msgStr = rec.msgStr.concat(errMsg + "\r\n");
				return false;
			}
		}

		// The third pass commits the converted values. changeFlag turns true for any present
		// attribute, even when the new value equals the current one, so such a request still
		// rewrites the file.
		boolean changeFlag = false;
		if (tmpMeterConnection != null) {
			MeterConnection = tmpMeterConnection.intValue();
			changeFlag = true;
		}
		if (tmpACtrlPowerType != null) {
			ACtrlPowerType = tmpACtrlPowerType.intValue();
			changeFlag = true;
		}
		if (tmpOcMode != null) {
			OcMode = tmpOcMode.intValue();
			changeFlag = true;
		}
		if (tmpAocMode != null) {
			AocMode = tmpAocMode.intValue();
			changeFlag = true;
		}
		if (tmpOcStandbyMode != null) {
			OcStandbyMode = tmpOcStandbyMode.intValue();
			changeFlag = true;
		}
		if (tmpIcMode != null) {
			IcMode = tmpIcMode.intValue();
			changeFlag = true;
		}
		if (tmpIcStandbyMode != null) {
			IcStandbyMode = tmpIcStandbyMode.intValue();
			changeFlag = true;
		}
		if (tmpWarnMeterCount != null) {
			WarnMeterCount = tmpWarnMeterCount.intValue();
			changeFlag = true;
		}
		if (tmpWarnMeterCountDayNum != null) {
			WarnMeterCountDayNum = tmpWarnMeterCountDayNum.intValue();
			changeFlag = true;
		}

		// The backup is written only after every assignment, so the file holds the complete new
		// set. Unknown attribute names do not block this: the known values are still applied and
		// saved, but the method returns false because of the appended message.
		if (changeFlag) {
			// save to file
			backupApportion();
		}
		return rec.msgStr.equals("");
	}

	public synchronized boolean getRequest(XmlManager mgr, AttrTable tbl) {
		// Routes the table to the child list whose TagName equals tableName. The child's own
		// return value is ignored, so success rests on the child reporting errors through
		// tbl.msgStr. An unmatched name appends a "0001" message.
		boolean ret = true;

		String name = tbl.tableName;
		if (InsIcApportionDataList.TagName.equals(name)) {
			InsIcApportionDataList.getRequest(mgr, tbl);
		} else if (InsOcApportionDataList.TagName.equals(name)) {
			InsOcApportionDataList.getRequest(mgr, tbl);
		} else if (InsPuApportionDataList.TagName.equals(name)) {
			InsPuApportionDataList.getRequest(mgr, tbl);
		} else if (InsApportionRefSystemList.TagName.equals(name)) {
			InsApportionRefSystemList.getRequest(mgr, tbl);
		} else if (InsMeterIcConnectionList.TagName.equals(name)) {
			InsMeterIcConnectionList.getRequest(mgr, tbl);
		} else if (InsMeterOcConnectionList.TagName.equals(name)) {
			InsMeterOcConnectionList.getRequest(mgr, tbl);
		} else if (InsMeterPuConnectionList.TagName.equals(name)) {
			InsMeterPuConnectionList.getRequest(mgr, tbl);
		} else {
			String errMsg = OpenDuetError.getErrXmlMsg(name, "0001");
			tbl.msgStr = tbl.msgStr.concat(errMsg + "\r\n");
		}

		ret = tbl.msgStr.equals("");
		return ret;
	}

	public synchronized boolean setRequest(XmlManager mgr, AttrTable tbl) {
		// Same routing as the table get. The result again depends only on whether tbl.msgStr ended
		// up empty.
		boolean ret = true;

		String name = tbl.tableName;
		if (InsIcApportionDataList.TagName.equals(name)) {
			InsIcApportionDataList.setRequest(mgr, tbl);
		} else if (InsOcApportionDataList.TagName.equals(name)) {
			InsOcApportionDataList.setRequest(mgr, tbl);
		} else if (InsPuApportionDataList.TagName.equals(name)) {
			InsPuApportionDataList.setRequest(mgr, tbl);
		} else if (InsApportionRefSystemList.TagName.equals(name)) {
			InsApportionRefSystemList.setRequest(mgr, tbl);
		} else if (InsMeterIcConnectionList.TagName.equals(name)) {
			InsMeterIcConnectionList.setRequest(mgr, tbl);
		} else if (InsMeterOcConnectionList.TagName.equals(name)) {
			InsMeterOcConnectionList.setRequest(mgr, tbl);
		} else if (InsMeterPuConnectionList.TagName.equals(name)) {
			InsMeterPuConnectionList.setRequest(mgr, tbl);
		} else {
			String errMsg = OpenDuetError.getErrXmlMsg(name, "0001");
			tbl.msgStr = tbl.msgStr.concat(errMsg + "\r\n");
		}

		ret = tbl.msgStr.equals("");
		return ret;
	}

	public boolean resume() {
		// Because &= on booleans does not short-circuit, every resume call runs even after an
		// earlier one fails. The result is true only if all succeed. The options are restored
		// before the child lists, between init(true) and endRestore().
		boolean ret = true;
		init(true);
		ret &= resumeApportion();
		ret &= InsIcApportionDataList.resume();
		ret &= InsOcApportionDataList.resume();
		ret &= InsPuApportionDataList.resume();
		ret &= InsApportionRefSystemList.resume();
		ret &= InsMeterOcConnectionList.resume();
		ret &= InsMeterIcConnectionList.resume();
		ret &= InsMeterPuConnectionList.resume();
		endRestore();
		return ret;
	}

	/**
	 * The getters return the raw int codes, so callers compare them with the constants above
	 * rather than with strings.
	 */
	public int getMeterConnection() {
		return MeterConnection;
	}

	public int getACtrlPowerType() {
		return ACtrlPowerType;
	}

	public int getOcMode() {
		return OcMode;
	}

	public int getAocMode() {
		return AocMode;
	}

	public int getOcStandbyMode() {
		return OcStandbyMode;
	}

	public int getIcMode() {
		return IcMode;
	}

	public int getIcStandbyMode() {
		return IcStandbyMode;
	}

	public int getWarnMeterCount() {
		return WarnMeterCount;
	}

	public int getWarnMeterCountDayNum() {
		return WarnMeterCountDayNum;
	}

	/**
	 * Restores the options from the backup file. Two layouts are accepted, marked by the first
	 * byte, and any read failure falls back to the defaults.
	 */
	private boolean resumeApportion() {
		boolean ret = true;
		try {
			String dir = "/mnt/iffs/data/Apportion/";
			String name = SFN_KEY;
			FileReadAccess req = new FileReadAccess(dir, name);
			Manager.InsFileManager.getRequest(req);
			byte[] read_data = req.getData();
			// A missing or empty file leaves the current values in place and still counts as
			// success.
			if (read_data == null || read_data.length <= 0) {
				// no backup
			} else if (read_data[0] == 1 && read_data.length == 10) {
				MeterConnection = (int) read_data[1];
				ACtrlPowerType = (int) read_data[2];
				OcMode = (int) read_data[3];
				AocMode = (int) read_data[4];
				OcStandbyMode = (int) read_data[5];
				IcMode = (int) read_data[6];
				IcStandbyMode = (int) read_data[7];
				WarnMeterCount = (int) read_data[8];
				WarnMeterCountDayNum = (int) read_data[9];
			} else if (read_data[0] == 0 && read_data.length == 8) {
				MeterConnection = (int) read_data[1];
				ACtrlPowerType = (int) read_data[2];
				OcMode = (int) read_data[3];
				AocMode = (int) read_data[4];
				OcStandbyMode = (int) read_data[5];
				IcMode = (int) read_data[6];
				IcStandbyMode = (int) read_data[7];
			} else {
				ret = false;
			}
		} catch (RuntimeException e) {
			MeterConnection = METER_CONNECTION_USE;
			ACtrlPowerType = A_CTRL_POWER_TYPE_SAME;
			OcMode = OC_MODE_SAVE_VALUE;
			AocMode = AOC_MODE_SAVE_VALUE;
			OcStandbyMode = OC_STANDBY_MODE_ON;
			IcMode = IC_MODE_FAN_ON;
			IcStandbyMode = IC_STANDBY_MODE_ON;
			WarnMeterCount = WARN_METER_COUNT_ON;
			WarnMeterCountDayNum = WARN_METER_COUNT_DAY_NUM_MIN;
			ret = false;
		}
		return ret;
	}

	private void backupApportion() {
		try {
			String dir = "/mnt/iffs/data/Apportion/";
			String name = SFN_KEY;
			// Layout: byte 0 is the format marker 1, and bytes 1 to 9 hold the options in the
			// order resumeApportion reads them. The & 0xff keeps the low eight bits. Every code
			// and the day count fit in 0 to 7, so the signed byte read back gives the same value;
			// a day count of 7 is written as 7 and read as 7.
			byte[] write_data = new byte[10];
			write_data[0] = 1;
			write_data[1] = (byte) ((MeterConnection) & 0xff);
			write_data[2] = (byte) ((ACtrlPowerType) & 0xff);
			write_data[3] = (byte) ((OcMode) & 0xff);
			write_data[4] = (byte) ((AocMode) & 0xff);
			write_data[5] = (byte) ((OcStandbyMode) & 0xff);
			write_data[6] = (byte) ((IcMode) & 0xff);
			write_data[7] = (byte) ((IcStandbyMode) & 0xff);
			write_data[8] = (byte) ((WarnMeterCount) & 0xff);
			write_data[9] = (byte) ((WarnMeterCountDayNum) & 0xff);

			// The write goes through the manager's file manager, the same path resumeApportion
			// uses for reading.
			FileWriteAccess ff = new FileWriteAccess(dir, name, write_data);
			// Exceptions from the write are swallowed. The in-memory values keep the new settings,
			// and the caller's result is not affected.
			Manager.InsFileManager.setRequest(ff);
		} catch (RuntimeException e) {
		}
	}
}
