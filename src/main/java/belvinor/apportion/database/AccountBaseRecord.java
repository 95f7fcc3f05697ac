/*
 * Holds the four accumulated values shared by account records, packs them into a fixed 14-byte
 * storage form, and adds increments with wrap-around at fixed limits. Subclasses supply the
 * starting values through the constructor and append their own fields after the base bytes.
 */
package belvinor.apportion.database;

import java.io.Serializable;

public abstract class AccountBaseRecord implements Serializable{

	public static final String SAVE_VALUE = "SaveValue";
	public static final String THERMO_TIME = "ThermoTime";
	public static final String FAN_TIME = "FanTime";
	public static final String SUB_HEATER = "SubHeater";
	public static final int SAVE_VALUE_BAIRITSU = 100;

    public static final int VALUE_MAX_OVER = 1000000;        /* 積算値の上限 */

	/**
	 * Kept scaled by SAVE_VALUE_BAIRITSU, which is why addSaveValue uses a limit one hundred times
	 * larger.
	 */
	private int SaveValue;
	private int ThermoTime;
	private int FanTime;
	private int SubHeater;

	protected AccountBaseRecord(int saveValue, int thermoTime, int fanTime, int subHeater) {
		SaveValue  = saveValue;
		ThermoTime = thermoTime;
		FanTime    = fanTime;
		SubHeater  = subHeater;
	}

	/**
	 * Byte 0 is always 0, and AccountRecord checks for it when reading back. SaveValue takes four
	 * big-endian bytes with the sign bit masked off. The other three values take three bytes each,
	 * so only their low 24 bits survive.
	 */
	public byte[] getStorageStyle() {
		byte b[] = new byte[14];

		b[0] = 0;
		b[1] = (byte)((SaveValue & 0x7F000000) >>> 24);
		b[2] = (byte)((SaveValue & 0x00FF0000) >>> 16);
		b[3] = (byte)((SaveValue & 0x0000FF00) >>>  8);
		b[4] = (byte)((SaveValue & 0x000000FF) >>>  0);
		b[5] = (byte)((ThermoTime & 0x00FF0000) >>> 16);
		b[6] = (byte)((ThermoTime & 0x0000FF00) >>>  8);
		b[7] = (byte)((ThermoTime & 0x000000FF) >>>  0);
		b[8] = (byte)((FanTime & 0x00FF0000) >>> 16);
		b[9] = (byte)((FanTime & 0x0000FF00) >>>  8);
		b[10] = (byte)((FanTime & 0x000000FF) >>>  0);
		b[11] = (byte)((SubHeater & 0x00FF0000) >>> 16);
		b[12] = (byte)((SubHeater & 0x0000FF00) >>>  8);
		b[13] = (byte)((SubHeater & 0x000000FF) >>>  0);

		return b;
	}

	public int getSaveValue() {
		return SaveValue;
	}
	public int getThermoTime() {
		return ThermoTime;
	}
	public int getFanTime() {
		return FanTime;
	}
	public int getSubHeater() {
		return SubHeater;
	}

	public void addSaveValue(int saveValue) {
		int sumValue = SaveValue + saveValue;
		// Wraps at 100,000,000. Only one limit is subtracted, so a sum of two limits or more stays
		// above it.
		if( sumValue >= VALUE_MAX_OVER * 100 ){
			sumValue -= VALUE_MAX_OVER * 100;
		}
		SaveValue = sumValue;
	}
	
	public void addThermoTime(int thermoTime){
		int sumValue = ThermoTime + thermoTime;
		// Example: 999,990 plus 20 gives 1,000,010, which is stored as 10.
		if( sumValue >= VALUE_MAX_OVER ){
			sumValue -= VALUE_MAX_OVER;
		}
		ThermoTime = sumValue;
	}
	
	public void addFanTime(int fanTime){
		int sumValue = FanTime + fanTime;
		if( sumValue >= VALUE_MAX_OVER ){
			sumValue -= VALUE_MAX_OVER;
		}
		FanTime = sumValue;
	}

	public void addSubHeater(int subHeater){
		int sumValue = SubHeater + subHeater;
		if( sumValue >= VALUE_MAX_OVER ){
			sumValue -= VALUE_MAX_OVER;
		}
		SubHeater = sumValue;
	}

}
