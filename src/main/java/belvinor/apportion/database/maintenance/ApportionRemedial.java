/*
 * Rebuilds apportionment results for a past range of days from stored accumulation files.
 * checkParam validates the six date attributes of a maintenance record. remedial then checks
 * device state and, for each sub number returned by getEnableAeSubNo, deletes and backs up AccD
 * and AccMD files. It confirms that files exist for the day before the start and for the end day,
 * then calls ApportionDriver.ApportionCalc once per day from the day before the start through the
 * end day. The FileIndex from getInstance is shared by all these steps, and records are removed
 * from it as files are backed up or recomputed.
 */
package belvinor.apportion.database.maintenance;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.control.ApportionManager;
import belvinor.apportion.control.EecManager;
import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.FileIndex;
import belvinor.apportion.database.FileRecordInterface;
import belvinor.apportion.database.StringUtil;
import belvinor.apportion.system.ApportionDriver;
import belvinor.apportion.system.FileRemoveAccess;
import belvinor.apportion.system.FileTb;

public class ApportionRemedial {
	private static final String START_YEAR		= "StartYear";
	private static final String START_MONTH		= "StartMonth";
	private static final String START_DAY		= "StartDay";
	private static final String END_YEAR		= "EndYear";
	private static final String END_MONTH		= "EndMonth";
	private static final String END_DAY			= "EndDay";
	
	/**
	 * Day window for remedial work: checkParam rejects a start earlier than today minus 61 days
	 * (62 days counting today), and getRemedialFiles passes the same value to getDeleteFileList.
	 */
	private static final int FILE_LIMIT_D		= 62;
	
	/**
	 * remedial refuses to run when getMcCount exceeds this, so a count of 20 passes and 21 fails.
	 */
	private static final int MCP_COUNT_MAX		= 20;
	
	/**
	 * Supplies the progress counters, the file manager, the meter-connection flag and the
	 * XmlDeliverer reached through Manager.
	 */
	private ApportionMaintenance InsApportionMaintenance;
	
	public ApportionRemedial(ApportionMaintenance pApportionMaintenance){
		InsApportionMaintenance = pApportionMaintenance;
	}
	
	/**
	 * Stops at the first missing or invalid value, adds a message to the record and returns false.
	 * Checks run in this order: presence, year, month, full date, then the range rules.
	 */
	public static boolean checkParam(AttrRecord pRecord) {
		String sStartYear	= null;
		String sStartMonth	= null;
		String sStartDay	= null;
		String sEndYear		= null;
		String sEndMonth	= null;
		String sEndDay		= null;
		
		// When an attribute repeats, the last occurrence wins. A name other than the six dates and
		// Maintenance gets a message but does not make the check fail.
		for(int i = 0; i < pRecord.size(); i++){
			String sAttrName	= pRecord.getAttrName(i);
			String sAttrValue	= pRecord.getAttrValue(i);
			
			if(START_YEAR.equals(sAttrName)){
				sStartYear = sAttrValue;
			}else if(START_MONTH.equals(sAttrName)){
				sStartMonth = sAttrValue;
			}else if(START_DAY.equals(sAttrName)){
				sStartDay = sAttrValue;
			}else if(END_YEAR.equals(sAttrName)){
				sEndYear = sAttrValue;
			}else if(END_MONTH.equals(sAttrName)){
				sEndMonth = sAttrValue;
			}else if(END_DAY.equals(sAttrName)){
				sEndDay = sAttrValue;
			}else if("Maintenance".equals(sAttrName)){
				continue;
				
			}else{
				ApportionMaintenance.addMessage(pRecord, sAttrName, "0101");
			}
		}
		
		if(sStartYear == null){
			ApportionMaintenance.addMessage(pRecord, START_YEAR, "0102");
			return false;
		}
		
		if(sStartMonth == null){
			ApportionMaintenance.addMessage(pRecord, START_MONTH, "0102");
			return false;
		}
		
		if(sStartDay == null){
			ApportionMaintenance.addMessage(pRecord, START_DAY, "0102");
			return false;
		}
		
		if(sEndYear == null){
			ApportionMaintenance.addMessage(pRecord, END_YEAR, "0102");
			return false;
		}
		
		if(sEndMonth == null){
			ApportionMaintenance.addMessage(pRecord, END_MONTH, "0102");
			return false;
		}
		
		if(sEndDay == null){
			ApportionMaintenance.addMessage(pRecord, END_DAY, "0102");
			return false;
		}
		
		// Year and month are checked on their own before parseDate, so the message names the wrong
		// field; a null from parseDate is then reported against the day.
		if(ApportionUtil.parseYear(sStartYear) == null){
			ApportionMaintenance.addMessage(pRecord, START_YEAR  + "[" + sStartYear  + "]", "0201");
			return false;
		}
		
		if(ApportionUtil.parseMonth(sStartMonth) == null){
			ApportionMaintenance.addMessage(pRecord, START_MONTH  + "[" + sStartMonth  + "]", "0201");
			return false;
		}
		
		Calendar iStartDate = ApportionUtil.parseDate(sStartYear, sStartMonth, sStartDay);
		if(iStartDate == null){
			ApportionMaintenance.addMessage(pRecord, START_DAY  + "[" + sStartDay  + "]", "0201");
			return false;
		}
		
		if(ApportionUtil.parseYear(sEndYear) == null){
			ApportionMaintenance.addMessage(pRecord, END_YEAR  + "[" + sEndYear  + "]", "0201");
			return false;
		}
		
		if(ApportionUtil.parseMonth(sEndMonth) == null){
			ApportionMaintenance.addMessage(pRecord, END_MONTH  + "[" + sEndMonth  + "]", "0201");
			return false;
		}
		
		Calendar iEndDate = ApportionUtil.parseDate(sEndYear, sEndMonth, sEndDay);
		if(iEndDate == null){
			ApportionMaintenance.addMessage(pRecord, END_DAY  + "[" + sEndDay  + "]", "0201");
			return false;
		}
		
		Calendar iNowDateTime = Calendar.getInstance();
		
		// The limit is today minus (FILE_LIMIT_D - 1) = 61 days, so a start 61 days back passes
		// and one 62 days back fails.
		Calendar iLimitDate = (Calendar)iNowDateTime.clone();
		iLimitDate.add(Calendar.DAY_OF_MONTH, - FILE_LIMIT_D + 1);
		// Each date is reduced to the integer value of its toDateString text, and dates are
		// compared numerically.
		int dLimitDate = Integer.parseInt(StringUtil.toDateString(iLimitDate));
		
		int dStartDate = Integer.parseInt(StringUtil.toDateString(iStartDate));
		if(dStartDate < dLimitDate){
			ApportionMaintenance.addMessage(pRecord, "(" + START_YEAR + ", " + START_MONTH + ", " + START_DAY + ")[("
											+ sStartYear + ", " + sStartMonth + ", " + sStartDay + ")]", "0201");
			return false;
		}
		
		Calendar iYesterdayDate = (Calendar)iNowDateTime.clone();
		iYesterdayDate.add(Calendar.DAY_OF_MONTH, -1);
		int dYesterdayDate = Integer.parseInt(StringUtil.toDateString(iYesterdayDate));
		
		int dEndDate = Integer.parseInt(StringUtil.toDateString(iEndDate));
		// The end must be no later than yesterday and no earlier than the start, so a start equal
		// to the end is accepted. Both failures are reported against the end fields.
		if(dEndDate > dYesterdayDate || dStartDate > dEndDate){
			ApportionMaintenance.addMessage(pRecord, "(" + END_YEAR + ", " + END_MONTH + ", " + END_DAY + ")[("
											+ sEndYear + ", " + sEndMonth + ", " + sEndDay + ")]", "0201");
			return false;
		}
		
		return true;
	}
	
	public static final String		MAINTENANCE_NAME	= "REMEDIAL_APPORTION";
	
	/**
	 * TARGET_AE_200 is both the sub number of the AE-200 files and the base path of backup copies.
	 * TARGET_AE_50 is the second argument of the FileIndex list calls and the source folder index
	 * in backupFile.
	 */
	private static final int TARGET_AE_200	= 0;
	private static final int TARGET_AE_50	= 1;
	
	/**
	 * Expects a record that checkParam has accepted, since the parsed dates are used without null
	 * checks. Returns false before any file work if the version, license or serial check fails or
	 * if there are too many MCPs. Otherwise it runs getRemedialFiles, isRemadial and remedialCalc
	 * in that order and stops at the first one that fails.
	 */
	public boolean remedial(AttrRecord pRecord) {
		XmlDeliverer iManager				= InsApportionMaintenance.Manager;
		ApportionManager iApportionManager	= iManager.InsApportionManager;
		
		if(iApportionManager.InsVersionCheck.isEnableResult() == false){
			return false;
		}
		
		if(iApportionManager.InsLicenseCheck.isEnableLicense() == false){
			return false;
		}
		
		if(iManager.InsApportionSerial.checkSerialNumberAll() == false){
			return false;
		}
		
		iManager.InsControlGroup.refresh();
		
		int dMcCount = iApportionManager.getMcCount();
		if(dMcCount > MCP_COUNT_MAX){
			System.out.println("[AppRemedial] MCP is too much. ("+ dMcCount + ")");
			return false;
		}
		
		String sStartYear	= null;
		String sStartMonth	= null;
		String sStartDay	= null;
		String sEndYear		= null;
		String sEndMonth	= null;
		String sEndDay		= null;
		
		for(int i = 0; i < pRecord.size(); i++){
			String sAttrName	= pRecord.getAttrName(i);
			String sAttrValue	= pRecord.getAttrValue(i);
			
			if(START_YEAR.equals(sAttrName)){
				sStartYear = sAttrValue;
			}else if(START_MONTH.equals(sAttrName)){
				sStartMonth = sAttrValue;
			}else if(START_DAY.equals(sAttrName)){
				sStartDay = sAttrValue;
			}else if(END_YEAR.equals(sAttrName)){
				sEndYear = sAttrValue;
			}else if(END_MONTH.equals(sAttrName)){
				sEndMonth = sAttrValue;
			}else if(END_DAY.equals(sAttrName)){
				sEndDay = sAttrValue;
			}
		}
		
		Calendar iStartDate = ApportionUtil.parseDate(sStartYear, sStartMonth, sStartDay);
		Calendar iEndDate	= ApportionUtil.parseDate(sEndYear, sEndMonth, sEndDay);
		
		// getProgressCnt counts the start through the end inclusive, and the extra 1 covers the
		// day before the start, which remedialCalc also processes. With start equal to end, the
		// total is 0 + 1 + 1 = 2 steps.
		int dTotal = getProgressCnt(iStartDate, iEndDate) + 1;
		
		InsApportionMaintenance.setMaxProgressCount(dTotal);
		InsApportionMaintenance.setProgressCount(0);
		
		System.out.println("[AppRemedial] Begin: " + StringUtil.toDateString(iStartDate, "/") + " - " + StringUtil.toDateString(iEndDate, "/"));
		
		FileIndex iIndex = FileIndex.getInstance();
		
		// Only these sub numbers are synced, checked and recomputed; the same array goes to every
		// later step.
		int[] dAeSubNo = iApportionManager.getEnableAeSubNo(false, true);
		
		// Files must be synced before isRemadial, because isRemadial looks up file names in the
		// same index.
		if(getRemedialFiles(dAeSubNo, iIndex) == false){
			System.out.println("[AppRemedial] getRemedialFiles: Failure");
			return false;
		}
		
		if(isRemadial(iStartDate, iEndDate, dAeSubNo, iIndex) == false){
			System.out.println("[AppRemedial] isRemadial: Failure");
			return false;
		}
		
		if(remedialCalc(iStartDate, iEndDate, dAeSubNo, iIndex) == false){
			System.out.println("[AppRemedial] remedialCalc: Failure");
			return false;
		}
		
		System.out.println("[AppRemedial] Success");
		
		return true;
	}
	
	/**
	 * Inclusive day count. For a start and end three days apart, this gives 3 + 1 = 4. The
	 * millisecond difference is rounded to whole days.
	 */
	private int getProgressCnt(Calendar pStartDate, Calendar pEndDate) {
		int dRet = (int)Math.round( (pEndDate.getTimeInMillis() - pStartDate.getTimeInMillis()) / 86400000.0);
		
		return ++dRet;
	}
	
	/**
	 * For each sub number, handles AccD, and also AccMD when a meter is connected. It deletes
	 * listed files, backs up the modified and backup lists, then drops the index records of the
	 * modified files. Backup results are combined with &=, so every backup for one sub number is
	 * attempted; a failure stops the loop before the next sub number.
	 */
	private boolean getRemedialFiles(int[]		pBefAeSubNo,
									 FileIndex	pIndex) {
		
		boolean dRet = true;
		
		for(int i = 0; i < pBefAeSubNo.length; i++){
			Vector iLocalAccD_Before = pIndex.getLocalFileList(pBefAeSubNo[i], TARGET_AE_50, "AccD");
			Vector iRemoteAccD_After = pIndex.getRemoteFileList(pBefAeSubNo[i], TARGET_AE_50, "AccD");
			Vector iDeleteAccD = pIndex.getDeleteFileList(iRemoteAccD_After, iLocalAccD_Before, FILE_LIMIT_D);
			deleteFile(pBefAeSubNo[i], iDeleteAccD);
			Vector iModifyAccD = pIndex.getModifyFileList(iRemoteAccD_After, iLocalAccD_Before, iDeleteAccD);
			dRet &= backupFile(pBefAeSubNo[i], TARGET_AE_50, iModifyAccD);
			Vector iBackupAccD = pIndex.getBackupFileList(iRemoteAccD_After, iLocalAccD_Before, iDeleteAccD);
			dRet &= backupFile(pBefAeSubNo[i], TARGET_AE_50, iBackupAccD);
			// Modified files lose their index records once their backup has been attempted, even
			// when that copy failed.
			if(iModifyAccD.size() > 0){
				for(Enumeration e = iModifyAccD.elements(); e.hasMoreElements();){
					FileRecordInterface iFileRecord = (FileRecordInterface)e.nextElement();
					pIndex.removeRecord(pBefAeSubNo[i], "AccD", iFileRecord.getFileName(), iFileRecord.getHash());
				}
			}
			
			if(InsApportionMaintenance.isMeterConnection() == true){
				Vector iLocalAccMD_Before = pIndex.getLocalFileList(pBefAeSubNo[i], TARGET_AE_50, "AccMD");
				Vector iRemoteAccMD_After = pIndex.getRemoteFileList(pBefAeSubNo[i], TARGET_AE_50, "AccMD");
				Vector iDeleteAccMD = pIndex.getDeleteFileList(iRemoteAccMD_After, iLocalAccMD_Before, FILE_LIMIT_D);
				deleteFile(pBefAeSubNo[i], iDeleteAccMD);
				Vector iModifyAccMD = pIndex.getModifyFileList(iRemoteAccMD_After, iLocalAccMD_Before, iDeleteAccMD);
				dRet &= backupFile(pBefAeSubNo[i], TARGET_AE_50, iModifyAccMD);
				Vector iBackupAccMD = pIndex.getBackupFileList(iRemoteAccMD_After, iLocalAccMD_Before, iDeleteAccMD);
				dRet &= backupFile(pBefAeSubNo[i], TARGET_AE_50, iBackupAccMD);
				if(iModifyAccMD.size() > 0){
					for(Enumeration e = iModifyAccMD.elements(); e.hasMoreElements();){
						FileRecordInterface iFileRecord = (FileRecordInterface)e.nextElement();
						pIndex.removeRecord(pBefAeSubNo[i], "AccMD", iFileRecord.getFileName(), iFileRecord.getHash());
					}
				}
			}
			
			if(dRet == false){
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Copies each listed file from the pType folder under pAeSubNo's path to pAeSubNo's folder
	 * under the AE-200 path. Copy results 0 and -1 both count as success. Any other value returns
	 * false at once and leaves the remaining files uncopied. An empty list returns true.
	 */
	private boolean backupFile(int		pAeSubNo,
							   int		pType,
							   Vector	pList) {
		String sLocalDir	= EecManager.getFilePath(pAeSubNo, FileTb.FOLDER_APP_LOG_AE[pType]);
		String sBackupDir	= EecManager.getFilePath(TARGET_AE_200, FileTb.FOLDER_APP_LOG_AE[pAeSubNo]);
		
		for(int i = 0; i < pList.size(); i++){
			FileRecordInterface iRecord = (FileRecordInterface)pList.elementAt(i);
			String sFileName = iRecord.getFileName();
			
			int dRet = EecManager.copy(sLocalDir + sFileName, sBackupDir + sFileName, null);
			if(dRet != 0 && dRet != -1){
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Sends one removal request per file through getRequest on the shared file manager; no result
	 * is checked.
	 */
	private void deleteFile(int		pAeSubNo,
							Vector	pList) {
		for(int i = 0; i < pList.size(); i++){
			FileRecordInterface iRecord = (FileRecordInterface)pList.elementAt(i);
			String sFileName = iRecord.getFileName();
			
			FileRemoveAccess insFileRemoveAccess = new FileRemoveAccess(FileTb.FOLDER_APP_LOG_AE[pAeSubNo], sFileName);
			InsApportionMaintenance.InsFileManager.getRequest(insFileRemoveAccess);
		}
	}
	
	/**
	 * Requires AccD files for the day before the start, which is remedialCalc's first day, and for
	 * the end day; the two may come from different sub numbers. With a meter connected, AccMD
	 * files for the same two days are also required. That search covers AE-200 (0) plus the given
	 * sub numbers from 1 to 4.
	 */
	private boolean isRemadial(Calendar pStartDate,
							   Calendar	pEndDate,
							   int[]	pAeSubNo,
							   FileIndex	pIndex) {
		Calendar iYesterdayDate = (Calendar)pStartDate.clone();
		iYesterdayDate.add(Calendar.DAY_OF_MONTH, -1);
		
		boolean[] dCheck = new boolean[2];
		
		for(int i = 0; i < pAeSubNo.length; i++){
			// Once a day is found, later sub numbers are not queried for that day.
			if(dCheck[0] == false){
				dCheck[0] = existRemedialDay(pAeSubNo[i], "AccD", iYesterdayDate, pIndex);
			}
			
			if(dCheck[1] == false){
				dCheck[1] = existRemedialDay(pAeSubNo[i], "AccD", pEndDate, pIndex);
			}
		}
		
		for(int i = 0; i < dCheck.length; i++){
			if(dCheck[i] == false){
				return false;
			}
		}
		
		if(InsApportionMaintenance.isMeterConnection() == true){
			// Resets the flags so the AccMD check does not inherit the AccD results.
			Arrays.fill(dCheck, false);
			// Sub numbers above 4 are not searched for AccMD.
			for(int i = 0; i <= 4; i++){
				if(i != TARGET_AE_200 && isContainAeNo(i, pAeSubNo) == false){
					continue;
				}
				
				if(dCheck[0] == false){
					dCheck[0] = existRemedialDay(i, "AccMD", iYesterdayDate, pIndex);
				}
				
				if(dCheck[1] == false){
					dCheck[1] = existRemedialDay(i, "AccMD", pEndDate, pIndex);
				}
			}
			
			for(int i = 0; i < dCheck.length; i++){
				if(dCheck[i] == false){
					return false;
				}
			}
		}
		
		return true;
	}
	
	private boolean isContainAeNo(int	pAeSubNo,
							 	  int[]	pList) {
		for(int i = 0; i < pList.length; i++){
			if(pAeSubNo == pList[i]){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * True when the index returns a file name for that sub number, type and date.
	 */
	private boolean existRemedialDay(int		pAeSubNo,
									 String		pType,
									 Calendar	pDate,
									 FileIndex	pIndex) {
		String sFileName = pIndex.getFileName(pAeSubNo, pType, pDate);
		
		if(sFileName == null){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Removes AccD_Last first. It then moves pStartDate back one day and advances it in place
	 * through pEndDate inclusive, so the caller's Calendar ends one day after pEndDate. Always
	 * returns true.
	 */
	private boolean remedialCalc(Calendar	pStartDate,
								 Calendar	pEndDate,
								 int[]		pAeSubNo,
								 FileIndex	pIndex) {
		
		FileRemoveAccess InsFileRemoveAccess = new FileRemoveAccess("/mnt/iffs/log/Apportion/", "AccD_Last");
		InsApportionMaintenance.InsFileManager.getRequest(InsFileRemoveAccess);
		
		// Only the first day, the day before the start, gets all-null App arrays from
		// getAppdFilePath and getAppMdFilePath.
		boolean isFirst = true;
		
		pStartDate.add(Calendar.DAY_OF_MONTH, -1);
		while(pStartDate.after(pEndDate) == false){
			
			apportionCalc(pStartDate, pAeSubNo, pIndex, isFirst);
			
			pStartDate.add(Calendar.DAY_OF_MONTH, 1);
			// One progress step per day, matching the dTotal that remedial sets.
			InsApportionMaintenance.addProgressCount(1);
			
			isFirst = false;
		}
		
		InsFileRemoveAccess = new FileRemoveAccess("/mnt/iffs/log/Apportion/", "AccD_Last");
		InsApportionMaintenance.InsFileManager.setRequest(InsFileRemoveAccess);
		
		return true;
	}
	
	/**
	 * Handles one day. It builds the Acc and App path arrays indexed by sub number, passes them
	 * with AccD_Last to ApportionDriver.ApportionCalc, drops the App files' index records, then
	 * calls deleteDAe200.
	 */
	private void apportionCalc(Calendar pDate, int[] pAeSubNo, FileIndex pIndex, boolean pIsFirst){
		// Zeroes hour and minute on the Calendar that remedialCalc keeps advancing.
		pDate.set(Calendar.HOUR_OF_DAY, 0);
		pDate.set(Calendar.MINUTE, 0);
		
		// Only year, month and day are filled, so slots 3 and 4 stay 0. Calendar.MONTH is
		// zero-based, hence the +1.
		int[] iDate = new int[5];
		iDate[0]	= pDate.get(Calendar.YEAR);
		iDate[1]	= pDate.get(Calendar.MONTH) + 1;
		iDate[2]	= pDate.get(Calendar.DAY_OF_MONTH);
		
		// Without a meter connection, no AccMD paths are gathered and null is passed in their
		// place; the App arrays are built in both cases.
		if(InsApportionMaintenance.isMeterConnection() == true) {
			String[] iAccD_FileName		= getAccdFilePath(pDate, pAeSubNo, pIndex);
			String[] iAccMD_FileName	= getAccMdFilePath(pDate, pAeSubNo, pIndex);
			String[] iAppD_FileName		= getAppdFilePath(pDate, pAeSubNo, pIndex, pIsFirst);
			String[] iAppMD_FileName	= getAppMdFilePath(pDate, pAeSubNo, pIndex, pIsFirst);
			String	sAccD_Last			= "/mnt/iffs/log/Apportion/AccD_Last";
			
			System.out.println("[ApportionCalc] Acc");
			System.out.println(StringUtil.join(iAccD_FileName, "\n"));
			System.out.println("[ApportionCalc] AccM");
			System.out.println(StringUtil.join(iAccMD_FileName, "\n"));
			System.out.println("[ApportionCalc] App");
			System.out.println(StringUtil.join(iAppD_FileName, "\n"));
			System.out.println("[ApportionCalc] AppM");
			System.out.println(StringUtil.join(iAppMD_FileName, "\n"));
			
			ApportionDriver.ApportionCalc(iDate, iAccD_FileName, iAccMD_FileName, iAppD_FileName, iAppMD_FileName, sAccD_Last, null);
			
			// Index records of this day's App files are removed after the call; on the first day
			// and in unused slots the entries are null.
			for(int i = 0; i < iAppD_FileName.length; i++){
				pIndex.removeRecord(iAppD_FileName[i]);
			}
			
			for(int i = 0; i < iAppMD_FileName.length; i++){
				pIndex.removeRecord(iAppMD_FileName[i]);
			}
		}else{
			String[] iAccD_FileName		= getAccdFilePath(pDate, pAeSubNo, pIndex);
			String[] iAppD_FileName		= getAppdFilePath(pDate, pAeSubNo, pIndex, pIsFirst);
			String[] iAppMD_FileName	= getAppMdFilePath(pDate, pAeSubNo, pIndex, pIsFirst);
			String	sAccD_Last			= "/mnt/iffs/log/Apportion/AccD_Last";
			
			System.out.println("[ApportionCalc] Acc");
			System.out.println(StringUtil.join(iAccD_FileName, "\n"));
			System.out.println("[ApportionCalc] App");
			System.out.println(StringUtil.join(iAppD_FileName, "\n"));
			System.out.println("[ApportionCalc] AppM");
			System.out.println(StringUtil.join(iAppMD_FileName, "\n"));
			
			ApportionDriver.ApportionCalc(iDate, iAccD_FileName, null, iAppD_FileName, iAppMD_FileName, sAccD_Last, null);
			
			for(int i = 0; i < iAppD_FileName.length; i++){
				pIndex.removeRecord(iAppD_FileName[i]);
			}
			
			for(int i = 0; i < iAppMD_FileName.length; i++){
				pIndex.removeRecord(iAppMD_FileName[i]);
			}
		}
		
		InsApportionMaintenance.Manager.InsApportionManager.InsPastFileRemover.deleteDAe200();
	}
	
	/**
	 * Four slots, with sub number n in slot n - 1, so sub numbers 1 to 4 fill slots 0 to 3. A sub
	 * number with no AccD file for the day leaves its slot null.
	 */
	private String[] getAccdFilePath(Calendar pDate, int[] pAeSubNo, FileIndex pIndex) {
		String[] iAccD_FileName = new String[4];
		
		for(int i = 0; i < pAeSubNo.length; i++){
			String sFileName = pIndex.getFileName(pAeSubNo[i], "AccD", pDate);
			if(sFileName != null){
				iAccD_FileName[pAeSubNo[i] - 1] = FileTb.FOLDER_APP_LOG_AE[pAeSubNo[i]] + sFileName;
			}
		}
		
		return iAccD_FileName;
	}
	
	/**
	 * Five slots, with slot n holding sub number n, so sub numbers 1 to 4 use slots 1 to 4; a
	 * missing file leaves its slot null.
	 */
	private String[] getAccMdFilePath(Calendar pDate, int[] pAeSubNo, FileIndex pIndex) {
		String[] iAccMD_FileName = new String[5];
		
		// AE-200 file goes to index 0
		String sFileName = pIndex.getFileName(TARGET_AE_200, "AccMD", pDate);
		if(sFileName != null){
			iAccMD_FileName[0] = FileTb.FOLDER_APP_LOG_AE[TARGET_AE_200] + sFileName;
		}
		
		for(int i = 0; i < pAeSubNo.length; i++){
			String sMAccFileName = pIndex.getFileName(pAeSubNo[i], "AccMD", pDate);
			if(sMAccFileName != null){
				iAccMD_FileName[pAeSubNo[i]] = FileTb.FOLDER_APP_LOG_AE[pAeSubNo[i]] + sMAccFileName;
			}
		}
		
		return iAccMD_FileName;
	}
	
	/**
	 * Returns four nulls on the first day. Otherwise each listed sub number gets a path: the AppD
	 * file indexed for the date, or the index's next file name when there is none. Uses the same n
	 * - 1 slot layout as getAccdFilePath.
	 */
	private String[] getAppdFilePath(Calendar pDate, int[] pAeSubNo, FileIndex	pIndex, boolean pIsFirst) {
		String[] iAppD_FileName = new String[4];
		
		if(pIsFirst == true){
			return iAppD_FileName;
			
		}else{
			for(int i = 0; i < pAeSubNo.length; i++){
				String sFileName = pIndex.getFileName(pAeSubNo[i], "AppD", pDate);
				
				if(sFileName == null){
					sFileName = pIndex.getNextFileName(pAeSubNo[i], "AppD");
				}
				
				iAppD_FileName[pAeSubNo[i] - 1] = FileTb.FOLDER_APP_LOG_AE[pAeSubNo[i]] + sFileName;
			}
			
			return iAppD_FileName;
		}
	}
	
	/**
	 * Works like getAppdFilePath but with five slots: slot 0 is always filled for AE-200 and slot
	 * n holds sub number n.
	 */
	private String[] getAppMdFilePath(Calendar pDate, int[] pAeSubNo, FileIndex	pIndex, boolean pIsFirst) {
		String[] iAppMD_FileName = new String[5];
		
		if(pIsFirst == true){
			return iAppMD_FileName;
			
		}else{
			// AE-200 file goes to index 0
			String sFileName = pIndex.getFileName(TARGET_AE_200, "AppMD", pDate);
			
			if(sFileName == null){
				sFileName = pIndex.getNextFileName(TARGET_AE_200, "AppMD");
			}
			
			iAppMD_FileName[0] = FileTb.FOLDER_APP_LOG_AE[TARGET_AE_200] + sFileName;
			
			for(int i = 0; i < pAeSubNo.length; i++){
				String sMAppFileName = pIndex.getFileName(pAeSubNo[i], "AppMD", pDate);
				
				if(sMAppFileName == null){
					sMAppFileName = pIndex.getNextFileName(pAeSubNo[i], "AppMD");
				}
				
				iAppMD_FileName[pAeSubNo[i]] = FileTb.FOLDER_APP_LOG_AE[pAeSubNo[i]] + sMAppFileName;
			}
			
			return iAppMD_FileName;
		}
	}
}
