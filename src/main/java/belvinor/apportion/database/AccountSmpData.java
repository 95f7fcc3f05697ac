/*
 * Immutable holder for one sample of save value, thermo time, fan time and sub heater, set once in
 * the constructor and exposed only through getters.
 */
package belvinor.apportion.database;

public class AccountSmpData {
	private int SaveValue;
	private int ThermoTime;
	private int FanTime;
	private int SubHeater;

	
	public AccountSmpData(int saveValue, int thermoTime, int fanTime, int subHeater) {
		SaveValue  = saveValue;
		ThermoTime = thermoTime;
		FanTime    = fanTime;
		SubHeater  = subHeater;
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

}
