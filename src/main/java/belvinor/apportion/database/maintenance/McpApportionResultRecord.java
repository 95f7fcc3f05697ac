package belvinor.apportion.database.maintenance;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.StringUtil;
import belvinor.apportion.database.data.AppMDataRecord;

/**
  * MC Protocol- Allocation collection/on -execution result high maintenance management class
  *
  */
public class McpApportionResultRecord extends ApportionResultRecord{
    //-----------------------------------------------------------------------
    //  Constant declaration
    //-----------------------------------------------------------------------
    public static final String RECORD_NAME_D = "McpApportionDResultRecord";
    public static final String RECORD_NAME_MO = "McpApportionMoResultRecord";
    public static final String RECORD_NAME_D_A = "AcquireMcpApportionDResultRecord";
    public static final String RECORD_NAME_MO_A = "AcquireMcpApportionMoResultRecord";
    private static final String ADDRESS = "Address";
    private static final String COUNT1 = "Count1";
    private static final String COUNT2 = "Count2";
    private static final String COUNT3 = "Count3";
    private static final String COUNT4 = "Count4";
    /**
     * Both name arrays are indexed by channel minus one, so their order must stay Count1 to
     * Count4.
     */
    private static final String[] COUNT_ALL = {
        COUNT1, COUNT2, COUNT3, COUNT4};
    private static final String COUNT1_STATUS = "Count1Status";
    private static final String COUNT2_STATUS = "Count2Status";
    private static final String COUNT3_STATUS = "Count3Status";
    private static final String COUNT4_STATUS = "Count4Status";
    private static final String[] COUNT_STATUS_ALL = {
        COUNT1_STATUS, COUNT2_STATUS, COUNT3_STATUS, COUNT4_STATUS};
    /**
     * Bounds handed to parseLongArray for every bank value of every count.
     */
    private static final long COUNT_MAX = 999999999990000000L;
    private static final long COUNT_MIN = 0L;

    //-----------------------------------------------------------------------
    //  Record data
    //-----------------------------------------------------------------------
    private int Address;
    /**
     * Indexed [bank-1][channel-1]: 5 banks by 4 channels.
     */
    private long Count[][];
    private byte CountStatus[][];

    //-----------------------------------------------------------------------
    //  Public method
    //-----------------------------------------------------------------------
    /**
      * Constructor
      * @pre   None
      * @post  Initialize the attributes held by the class
      */
    public McpApportionResultRecord(int address, long count[][], byte countStatus[][]){
        // The arrays are stored as passed, not copied.
        Address = address;
        Count = count;
        CountStatus = countStatus;
    }

    /**
     * Get a high -maintenance data object from the AttrTable objects from the AttrTable object
     * @param table AttrTable class objects on the original user request
     * @param AR AttrRecord class objects that make up AttrTable objects on the original user request
     * @return High maintenance data objects
     */
    public static McpApportionResultRecord getMcpApportionResultRecord(AttrTable table, AttrRecord AR){
        // Later duplicates of an attribute overwrite earlier ones. A missing or unparsable item
        // returns null after adding one message, and only the first problem found is reported.
        String address = null;
        String countArray[] = new String[4];
        String countStatusArray[] = new String[4];
        // Get data
        for(int i = 0; i < AR.size(); i++){
            String name = AR.getAttrName(i);
            String value = AR.getAttrValue(i);
            if(!ADDRESS.equals(name)){
                //Was it in the meter -item high maintenance format?
                boolean find = false;
                for(int j = 1; j <= 4; j++){
                    // Was it in the spreading -high maintenance format?
                    if(COUNT_ALL[j - 1].equals(name)){
                        countArray[j - 1] = value;
                        find = true;
                        break;
                    // Was it a monitor status high -maintenance format?
                    }else if(COUNT_STATUS_ALL[j - 1].equals(name)){
                        countStatusArray[j - 1] = value;
                        find = true;
                        break;
                    }
                }
                // An unknown name is reported, but parsing goes on, so the row can still convert.
                if(!find){
                    // Write an error message
                    ApportionMaintenance.addMessage(table, name, "0101");
                }
            }else{
                address = value;
            }
        }

        // Check the existence of high maintenance items
        // Address
        if(address == null){
            ApportionMaintenance.addMessage(table, ADDRESS, "0102");
            return null;
        }
        // Count
        // Count status
        for(int i = 1; i <= 4; i++){
            // Checks channels in order, each count before its status.
            if(countArray[i - 1] == null){
                ApportionMaintenance.addMessage(table, COUNT_ALL[i - 1], "0102");
                return null;
            }
            if(countStatusArray[i - 1] == null){
                ApportionMaintenance.addMessage(table, COUNT_STATUS_ALL[i - 1], "0102");
                return null;
            }
        }

        // Check value
        // Check data
        Integer DA = ApportionUtil.parseMcAddress(address);
        // The address is validated before any count, so a bad address hides count errors.
        if(DA == null){
            ApportionMaintenance.addMessage(table, ADDRESS + "[" + address + "]", "0201");
            return null;
        }

        // Create high -maintenance records that can be preserved into files
        long[] countData;
        long[][] count = new long[5][4];
        byte[] countStatusData;
        byte[][] countStatus = new byte[5][4];
        // Channel separation
        for(int i = 1; i <= 4; i++){
            // The bank loop below reads five entries from each parsed array.
            countData = parseLongArray(countArray[i - 1], COUNT_MIN, COUNT_MAX);
            if(countData == null){
                ApportionMaintenance.addMessage(table, COUNT_ALL[i - 1] + "[" + countArray[i - 1] + "]",
                    "0201");
                return null;
            }
            countStatusData = parseStatusArray(countStatusArray[i - 1]);
            if(countStatusData == null){
                ApportionMaintenance.addMessage(table,
                    COUNT_STATUS_ALL[i - 1] + "[" + countStatusArray[i - 1] + "]", "0201");
                return null;
            }
            // Bank-separated
            for(int j = 1; j <= 5; j++){
                // Transposes the per-channel input into bank-major storage. For example, Count2
                // "10,20,30,40,50" fills count[0][1] through count[4][1].
                count[j - 1][i - 1] = countData[j - 1];
                countStatus[j - 1][i - 1] = countStatusData[j - 1];
            }
        }
        return new McpApportionResultRecord(DA.intValue(), count, countStatus);
    }

    /**
     * Get the AttrRecord class object from the high -maintenance data object from the high -maintenance data object
     *   Attrrecord class objects of high maintenance data objects for final response to users in the case of observed value and observation status on the target channel
     * @param record High maintenance data
     * @param address Address
     * @return AttrRecord class objects that return to the original user
     */
    public static AttrRecord getAttrRecord(AppMDataRecord record, int address){
        // Output order is Address, then Count1, Count1Status, Count2, and so on up to
        // Count4Status.
        AttrRecord AR = new AttrRecord();

        // Address
        AR.addElement(new Attr(ADDRESS, String.valueOf(address)));

        // Parameter name, set value split by comma-separated format
        for(int i = 1; i <= 4; i++){
            Double countData[] = new Double[5];
            String countStatusData[] = new String[5];
            // Convert each bank's values
            for(int j = 1; j <= 5; j++){
                // Values go out in bank order 1 to 5 and are joined by commas.
                countData[j - 1] = parseNano(record.getCount(j, i));
                // The status byte is mapped to text through the STATUS_ALL_I/STATUS_ALL_S pair.
                countStatusData[j - 1] = ApportionUtil.getString(STATUS_ALL_I, STATUS_ALL_S, record.getCountStatus(
                    j, i));
            }
            // Make a set of observed values to return to the original user
            AR.addElement(new Attr(COUNT_ALL[i - 1], StringUtil.join(countData, ",", 1, false)));
            // Count status
            AR.addElement(new Attr(COUNT_STATUS_ALL[i - 1], StringUtil.join(countStatusData, ",")));
        }

        AR.trimToSize();
        return AR;
    }

    /**
     * Get high -maintenance data object (AppMDataRecord object) from high -maintenance data objects (McpApportionResultRecord class) of high -maintenance data objects
     * @param None
     * @return High maintenance data objects (AppMDataRecord objects)
     */
    public AppMDataRecord getAppMDataRecord(){
        AppMDataRecord record = new AppMDataRecord();

        // AppMDataRecord takes 1-based bank and channel numbers, hence the minus-one offsets into
        // the arrays.
        for(int i = 1; i <= 5; i++){
            for(int j = 1; j <= 4; j++){
                record.setCount(i, j, Count[i - 1][j - 1]);
                record.setCountStatus(i, j, CountStatus[i - 1][j - 1]);
            }
        }

        return record;
    }

    /**
     * Get address object from high maintenance data object
     * @param None
     * @return address object
     */
    public int getAddress(){
        return Address;
    }
}
