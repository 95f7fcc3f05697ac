/*
 * Clears the carry-over values stored for one AE sub number and core index in the last-data file.
 * checkParam validates the AeSubNo and CoreIndex attributes. resetCarryOver then opens
 * Acc30MiLastData and resets the IC records. It resets or removes the MC records depending on the
 * meter connection, and returns the save result.
 */
package belvinor.apportion.database.maintenance;

import java.util.Calendar;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.data.Acc30MiLastData;
import belvinor.apportion.database.data.AccLastDataRecord;
import belvinor.apportion.database.data.AccMLastDataRecord;

public class ApportionResetCarryOver {
	private static final String AE_SUB_NO	= "AeSubNo";
	private static final String CORE_INDEX	= "CoreIndex";
	
	/**
	 * Requires both attributes and returns false at the first missing or unparsable one after
	 * adding a message to the record. Unknown attribute names get a message but do not fail the
	 * check.
	 */
	public static boolean checkParam(AttrRecord pRecord) {
		String sAeSubNo		= null;
		String sCoreIndex	= null;
		
		for(int i = 0; i < pRecord.size(); i++){
			String sAttrName	= pRecord.getAttrName(i);
			String sAttrValue	= pRecord.getAttrValue(i);
			
			if(AE_SUB_NO.equals(sAttrName)){
				sAeSubNo = sAttrValue;
			}else if(CORE_INDEX.equals(sAttrName)){
				sCoreIndex = sAttrValue;
			}else if("Maintenance".equals(sAttrName)){
				continue;
				
			}else{
				ApportionMaintenance.addMessage(pRecord, sAttrName, "0101");
			}
		}
		
		if(sAeSubNo == null){
			ApportionMaintenance.addMessage(pRecord, AE_SUB_NO, "0102");
			return false;
		}
		
		if(sCoreIndex == null){
			ApportionMaintenance.addMessage(pRecord, CORE_INDEX, "0102");
			return false;
		}
		
		if(ApportionUtil.parseAeSubNo(sAeSubNo, true) == null){
			ApportionMaintenance.addMessage(pRecord, AE_SUB_NO  + "[" + sAeSubNo  + "]", "0201");
			return false;
		}
		
		if(ApportionUtil.parseCoreIndex(sCoreIndex) == null){
			ApportionMaintenance.addMessage(pRecord, CORE_INDEX  + "[" + sCoreIndex  + "]", "0201");
			return false;
		}
		
		return true;
	}
	
	public static final String		MAINTENANCE_NAME	= "RESET_CARRY_OVER";
	
	private ApportionMaintenance InsApportionMaintenance;
	
	public ApportionResetCarryOver(ApportionMaintenance pApportionMaintenance){
		InsApportionMaintenance = pApportionMaintenance;
	}
	
	/**
	 * Expects a record that checkParam has accepted. Integer.valueOf throws on non-numeric text,
	 * and a missing attribute leaves a null that is unboxed below.
	 */
	public boolean resetCarryOver(AttrRecord pRecord) {
		InsApportionMaintenance.setMaxProgressCount(1);
		
		Integer iAeSubNo	= null;
		Integer iCoreIndex	= null;
		
		for(int i = 0; i < pRecord.size(); i++){
			String sAttrName	= pRecord.getAttrName(i);
			String sAttrValue	= pRecord.getAttrValue(i);
			
			if(AE_SUB_NO.equals(sAttrName)){
				iAeSubNo = Integer.valueOf(sAttrValue);
			}else if(CORE_INDEX.equals(sAttrName)){
				iCoreIndex = Integer.valueOf(sAttrValue);
			}
		}
		
		System.out.println("[AppMainte] ResetCarryOver: AE=" + iAeSubNo.intValue() + ", CI=" + iCoreIndex.intValue());
		
		Acc30MiLastData iLastData = new Acc30MiLastData();
		
		if(iLastData.open(InsApportionMaintenance.InsFileManager) == false){
			return false;
		}
		
		// Sub number 0 skips the IC records. Each existing IC record with id 1 to 50 has its four
		// values for this core set to -1.
		if(iAeSubNo.intValue() != 0){
			for(int i = 1; i <= 50; i++){
				AccLastDataRecord iIcRecord = iLastData.getIcRecord(iAeSubNo, i);
				if(iIcRecord != null){
					iIcRecord.setSaveValue(iCoreIndex, -1);
					iIcRecord.setThermoTime(iCoreIndex, -1);
					iIcRecord.setFanTimeIc(iCoreIndex, -1);
					iIcRecord.setFanTimeOc(iCoreIndex, -1);
				}
			}
		}
		
		// With a meter, MC ids 0 to 50 keep their records, and indices 1 to 4 at this core get the
		// current time and a value of -1. Without a meter, each whole MC record for the sub number
		// is set to null, not just this core's values.
		if(InsApportionMaintenance.isMeterConnection() == true){
			Calendar iNowDate = InsApportionMaintenance.Manager.InsTimerManager.getCalendarNow();
			
			for(int iMcIdNo = 0; iMcIdNo <= 50; iMcIdNo++){
				AccMLastDataRecord iMcpRecord = iLastData.getMcRecord(iAeSubNo, iMcIdNo);
				if(iMcpRecord != null){
					for(int j = 1; j <= 4;j++){
						iMcpRecord.setTimeStamp(iCoreIndex.intValue(), j, iNowDate);
						iMcpRecord.setMeterValue(iCoreIndex, j, -1);
					}
				}
			}
		}else{
			for(int iMcIdNo = 0; iMcIdNo <= 50; iMcIdNo++){
				iLastData.setMcRecord(iAeSubNo, iMcIdNo, null);
			}
		}
		
		// Nothing is saved if open failed; otherwise the save result is returned.
		return iLastData.save(InsApportionMaintenance.InsFileManager);
	}
	
}
