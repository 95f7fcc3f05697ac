package belvinor.apportion.database.setting;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.OpenDuet;
import belvinor.apportion.database.OpenDuetError;
import belvinor.apportion.database.XmlManager;
import belvinor.apportion.system.FileReadAccess;
import belvinor.apportion.system.FileRemoveAccess;
import belvinor.apportion.system.FileWriteAccess;

/**
 * Holds the weekly season start and end month/day and keeps them in a 5-byte file. Table requests
 * are passed on to the three list objects.
 */
public class AccountMaster extends OpenDuet{
    //-----------------------------------------------------------------------
    //  Constant declaration
    //-----------------------------------------------------------------------
    public static final String TAG_NAME = "AccountMaster";

    // Weekly aggregation base management table
    public WCoreTimeMasterList InsWCoreTimeMasterList;

    // Year aggregation base management table
    public YCoreTimeMasterList InsYCoreTimeMasterList;

    // Year aggregation start day management table
    public YCoreDateList InsYCoreDateList;

    // Attribute name
    private static final String W_CORE_SEASON_START_MONTH =
        "WCoreSeasonStartMonth";
    private static final String W_CORE_SEASON_START_DAY =
        "WCoreSeasonStartDay";
    private static final String W_CORE_SEASON_END_MONTH =
        "WCoreSeasonEndMonth";
    private static final String W_CORE_SEASON_END_DAY =
        "WCoreSeasonEndDay";

    // Season data file name
    private String SFN_SEASON = "Acc_SEASON";

    // Invalid byte value
    private static final int DISABLED_BYTE_VALUE = -1;
    // Season setting values
    private int StartMonth;
    private int StartDay;
    private int EndMonth;
    private int EndDay;

    //----------------------------------------------------------------------
    // Private methods
    //----------------------------------------------------------------------
    /**
      * Default constructor.
      */
    private AccountMaster(){
        super();
        TagName = TAG_NAME;
        // All four stay disabled until a set request or a resume supplies values.
        StartMonth = DISABLED_BYTE_VALUE;
        StartDay = DISABLED_BYTE_VALUE;
        EndMonth = DISABLED_BYTE_VALUE;
        EndDay = DISABLED_BYTE_VALUE;
    }

    //-----------------------------------------------------------------------
    //  Public methods
    //-----------------------------------------------------------------------
    /**
      * The constructor for setting the Deliverer.
      */
    public AccountMaster(XmlDeliverer deliverer){
        this();
        Manager = deliverer;
        InsWCoreTimeMasterList = new WCoreTimeMasterList(deliverer);
        InsYCoreTimeMasterList = new YCoreTimeMasterList(deliverer);
        InsYCoreDateList = new YCoreDateList(deliverer);
    }

    /**
     * Fills each known attribute in place, and disabled values come back as "". An unknown name
     * adds a message, but the other attributes are still filled.
     */
    public synchronized boolean getRequest(XmlManager manager, AttrRecord AR){
        for(int i = 0; i < AR.size(); i++){
            String name = AR.getAttrName(i);
            if(W_CORE_SEASON_START_MONTH.equals(name)){
                AR.setAttrValue(i, getSeasonString(getStartMonth()));
            }else if(W_CORE_SEASON_START_DAY.equals(name)){
                AR.setAttrValue(i, getSeasonString(getStartDay()));
            }else if(W_CORE_SEASON_END_MONTH.equals(name)){
                AR.setAttrValue(i, getSeasonString(getEndMonth()));
            }else if(W_CORE_SEASON_END_DAY.equals(name)){
                AR.setAttrValue(i, getSeasonString(getEndDay()));
            }else{
                // Unknown attribute error
                String msgStr = OpenDuetError.getErrXmlMsg(name, "0101");
                AR.msgStr += msgStr + "\r\n";
            }
        }

        return AR.msgStr.equals("");
    }

    /**
      * Set operation
      * @pre   The AttrTablelist object is a user request that is set according to the user request
      * @post  None
      */
    public synchronized boolean setRequest(XmlManager manager, AttrRecord AR){
        // Read data
        String SM = null;
        String SD = null;
        String EM = null;
        String ED = null;
        for(int i = 0; i < AR.size(); i++){
            String name = AR.getAttrName(i);
            String value = AR.getAttrValue(i);
            if(W_CORE_SEASON_START_MONTH.equals(name)){
                SM = value;
            }else if(W_CORE_SEASON_START_DAY.equals(name)){
                SD = value;
            }else if(W_CORE_SEASON_END_MONTH.equals(name)){
                EM = value;
            }else if(W_CORE_SEASON_END_DAY.equals(name)){
                ED = value;
            }else{
                // Unknown attribute error
                String msgStr = OpenDuetError.getErrXmlMsg(name, "0101");
                AR.msgStr += msgStr + "\r\n";
            }
        }

        // If none of the four attributes is present, nothing changes and no file is written. If
        // any one is present, all four are required.
        if((SM != null) || (SD != null) || (EM != null) || (ED != null)){
            // Existence
            if(SM == null){
                String msgStr = OpenDuetError.getErrXmlMsg(W_CORE_SEASON_START_MONTH, "0102");
                AR.msgStr += msgStr + "\r\n";
                return false;
            }else if(SD == null){
                String msgStr = OpenDuetError.getErrXmlMsg(W_CORE_SEASON_START_DAY, "0102");
                AR.msgStr += msgStr + "\r\n";
                return false;
            }else if(EM == null){
                String msgStr = OpenDuetError.getErrXmlMsg(W_CORE_SEASON_END_MONTH, "0102");
                AR.msgStr += msgStr + "\r\n";
                return false;
            }else if(ED == null){
                String msgStr = OpenDuetError.getErrXmlMsg(W_CORE_SEASON_END_DAY, "0102");
                AR.msgStr += msgStr + "\r\n";
                return false;
            }

            // Check value
            Integer startMonth = null;
            Integer startDay = null;
            Integer endMonth = null;
            Integer endDay = null;
            // Four empty strings clear the season. That leads backupAccSeasonData to remove the
            // file.
            if(SM.equals("") && SD.equals("") && EM.equals("") && ED.equals("")){
                startMonth = new Integer(DISABLED_BYTE_VALUE);
                startDay = new Integer(DISABLED_BYTE_VALUE);
                endMonth = new Integer(DISABLED_BYTE_VALUE);
                endDay = new Integer(DISABLED_BYTE_VALUE);
            }else{
                // Check the start month
                startMonth = ApportionUtil.parseMonth(SM);
                if(startMonth == null){
                    String msgStr = OpenDuetError.getErrXmlMsg(
                        W_CORE_SEASON_START_MONTH + "[" + SM + "]", "0201");
                    AR.msgStr += msgStr + "\r\n";
                    return false;
                }
                // Check the start date
                startDay = ApportionUtil.parseDay(SD);
                if(startDay == null){
                    String msgStr = OpenDuetError.getErrXmlMsg(
                        W_CORE_SEASON_START_DAY + "[" + SD + "]", "0201");
                    AR.msgStr += msgStr + "\r\n";
                    return false;
                }
                // Check the end month
                endMonth = ApportionUtil.parseMonth(EM);
                if(endMonth == null){
                    String msgStr = OpenDuetError.getErrXmlMsg(W_CORE_SEASON_END_MONTH + "[" + EM + "]",
                        "0201");
                    AR.msgStr += msgStr + "\r\n";
                    return false;
                }
                // End date check
                endDay = ApportionUtil.parseDay(ED);
                if(endDay == null){
                    String msgStr = OpenDuetError.getErrXmlMsg(W_CORE_SEASON_END_DAY + "[" + ED + "]",
                        "0201");
                    AR.msgStr += msgStr + "\r\n";
                    return false;
                }
            }

            // Set the data
            StartMonth = startMonth.intValue();
            StartDay = startDay.intValue();
            EndMonth = endMonth.intValue();
            EndDay = endDay.intValue();

            // Runs on every accepted set. A write failure is swallowed, so it does not affect the
            // result.
            backupAccSeasonData();
        }

        // This can be false because of unknown attributes even though the season was applied and
        // saved.
        return AR.msgStr.equals("");
    }

    /**
      * Get operation
      * @pre   The AttrTablelist object is the user request that was set according to the user request
      * @post  None
      */
    public synchronized boolean getRequest(XmlManager manager, AttrTable table){
        // Dispatch is by table name. A name that matches none of the three lists gets a 0001
        // message.
        String name = table.tableName;
        if(InsWCoreTimeMasterList.TagName.equals(name)){
            // Weekly aggregation base management table
            InsWCoreTimeMasterList.getRequest(manager, table);
        }else if(InsYCoreTimeMasterList.TagName.equals(name)){
            // Year aggregation base management table
            InsYCoreTimeMasterList.getRequest(manager, table);
        }else if(InsYCoreDateList.TagName.equals(name)){
            // Year aggregation start day management table
            InsYCoreDateList.getRequest(manager, table);
        }else{
            String msgStr = OpenDuetError.getErrXmlMsg(name, "0001");
            table.msgStr += msgStr + "\r\n";
        }
        return table.msgStr.equals("");
    }

    /**
      * Set operation
      * @pre   The AttrTablelist object is a user request that is set according to the user request
      * @post  None
      */
    public synchronized boolean setRequest(XmlManager manager, AttrTable table){
        String name = table.tableName;
        if(InsWCoreTimeMasterList.TagName.equals(name)){
            // Weekly aggregation base management table
            InsWCoreTimeMasterList.setRequest(manager, table);
        }else if(InsYCoreTimeMasterList.TagName.equals(name)){
            // Year aggregation base management table
            InsYCoreTimeMasterList.setRequest(manager, table);
        }else if(InsYCoreDateList.TagName.equals(name)){
            // Year aggregation start day management table
            InsYCoreDateList.setRequest(manager, table);
        }else{
            String msgStr = OpenDuetError.getErrXmlMsg(name, "0001");
            table.msgStr += msgStr + "\r\n";
        }
        return table.msgStr.equals("");
    }

    /**
      * Restoration of saved data
      * @pre   None
      * @post  None
      */
    public boolean resume(){
        // The &= forms do not short-circuit, so every restore runs even after an earlier one
        // fails.
        boolean result = true;

        // Initialization process
        init(true);

        // data monitoring restoration
        result &= resumeAccSeasonData();
        result &= InsWCoreTimeMasterList.resume();
        result &= InsYCoreTimeMasterList.resume();
        result &= InsYCoreDateList.resume();

        // Recovery completed (base)
        endRestore();

        return result;
    }

    /**
     * Get the start month for external use
     * @param None
     * @return Start month
     */
    public int getStartMonth(){
        return StartMonth;
    }

    /**
     * Get the start day for external use
     * @param None
     * @return Start day
     */
    public int getStartDay(){
        return StartDay;
    }

    /**
     * Get the end month for external use
     * @param None
     * @return End month
     */
    public int getEndMonth(){
        return EndMonth;
    }

    /**
     * Get the end day for external use
     * @param None
     * @return End day
     */
    public int getEndDay(){
        return EndDay;
    }

    /**
     * Restoration of saved data
     * @param None
     * @return Restoration result judgment
     */
    private boolean resumeAccSeasonData(){
        boolean result = true;

        try{
            // Load the data
            FileReadAccess FReadA = new FileReadAccess("/mnt/iffs/data/Apportion/", SFN_SEASON);
            Manager.InsFileManager.getRequest(FReadA);
            byte[] resumeData = FReadA.getData();
            // A missing or empty file leaves the fields as they are and counts as success.
            if((resumeData != null) && (resumeData.length > 0)){
                // Accepted only when the data is exactly 5 bytes with a leading 0. Otherwise the
                // fields are untouched and the result is false.
                if((resumeData[0] != 0) || (resumeData.length != 5)){
                    result = false;
                }else{
                    // The mask reads each byte as unsigned, so a stored (byte)-56 comes back as
                    // 200.
                    StartMonth = 0xFF & resumeData[1];
                    StartDay = 0xFF & resumeData[2];
                    EndMonth = 0xFF & resumeData[3];
                    EndDay = 0xFF & resumeData[4];
                }
            }
        }catch(RuntimeException e){
            // Exit process
            StartMonth = DISABLED_BYTE_VALUE;
            StartDay = DISABLED_BYTE_VALUE;
            EndMonth = DISABLED_BYTE_VALUE;
            EndDay = DISABLED_BYTE_VALUE;
            result = false;
        }

        return result;
    }

    /**
     * Back up saved data
     * @param None
     * @return None
     */
    private void backupAccSeasonData(){
        // Any RuntimeException while saving is swallowed, and the in-memory values remain set.
        try{
            // Prepare storage data
            byte[] saveData = new byte[5];
            saveData[0] = 0;
            // The mask keeps the low byte; month 12 is stored as 12.
            saveData[1] = (byte) (0xFF & StartMonth);
            saveData[2] = (byte) (0xFF & StartDay);
            saveData[3] = (byte) (0xFF & EndMonth);
            saveData[4] = (byte) (0xFF & EndDay);

            // If any field is disabled, the file is removed instead of written, so on resume a
            // missing file leaves the season unset.
            if((StartMonth != DISABLED_BYTE_VALUE) && (StartDay != DISABLED_BYTE_VALUE) &&
                (EndMonth != DISABLED_BYTE_VALUE) && (EndDay != DISABLED_BYTE_VALUE)){
                FileWriteAccess FWriteA = new FileWriteAccess("/mnt/iffs/data/Apportion/", SFN_SEASON, saveData);
                Manager.InsFileManager.setRequest(FWriteA);
            }else{
                FileRemoveAccess FRemoveA = new FileRemoveAccess("/mnt/iffs/data/Apportion/", SFN_SEASON);
                Manager.InsFileManager.setRequest(FRemoveA);
            }
        }catch(RuntimeException e){
            // Save errors are ignored
        }
    }

    // Output of aggregation period setting value
    private String getSeasonString(int value){
        // A disabled value is reported as an empty string.
        if(value != DISABLED_BYTE_VALUE){
            return Integer.toString(value);
        }
        return "";
    }
}
