package belvinor.apportion.database.maintenance;

import java.util.Calendar;

import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.data.AppMDData;
import belvinor.apportion.database.data.AppMData;
import belvinor.apportion.database.data.AppMDataRecord;
import belvinor.apportion.database.data.AppMMoData;

/**
  * MC-Protocol- Allocation collection/aggregation result high maintenance management class
  *
  */
public abstract class McpApportionResultList extends ApportionResultList{
    //-----------------------------------------------------------------------
    //  Private method (override)
    //-----------------------------------------------------------------------
    /**
     * Check AttrTable objects
     * @param table AttrTable object
     * @return Confirmation result
     */
    protected boolean checkRecord(AttrTable table){
        //check data
        for(int i = 0; i < table.record.size(); i++){
            // Stops at the first row that cannot be converted; the conversion has already written
            // the error message into the table. An empty table passes.
            AttrRecord AR = (AttrRecord) table.record.elementAt(i);
            McpApportionResultRecord PR = McpApportionResultRecord.getMcpApportionResultRecord(table, AR);
            if(PR == null){
                return false;
            }
        }
        return true;
    }

    /**
     * Data restoration process
     * @param superTable Super folder number
     * @param subTable Super folder file name
     * @param table AttrTable object
     * @return Process result
     */
    protected boolean resume(int superTable, String subTable, AttrTable table){
        // Load data
        int address[];
        AppMDataRecord record;
        AppMData data = null;
        // IS_DAILY picks the data class. backup makes the same choice, so a restore reads the
        // format that was saved.
        if(IS_DAILY){
            data = new AppMDData();
        }else{
            data = new AppMMoData();
        }

        // If the open fails, the table is left unchanged and the method still returns true.
        if(data.open(Manager.InsFileManager, superTable, subTable)){
            address = data.getAddress();
            for(int i = 0; i < address.length; i++){
                record = data.getRecord(address[i]);
                table.record.addElement(McpApportionResultRecord.getAttrRecord(record, address[i]));
            }
        }
        return true;
    }

    /**
     * Data backup processing
     * @param superTable Super folder number
     * @param subTable Super folder file name
     * @param update Time stamp to store
     * @param table AttrTable object
     * @return Process result
     */
    protected boolean backup(int superTable, String subTable, Calendar update,
                             AttrTable table){
        // Writes data to file
        McpApportionResultRecord PR;
        AppMData data = null;
        if(IS_DAILY){
            data = new AppMDData();
        }else{
            data = new AppMMoData();
        }

        data.clear();
        data.setTimeStamp(update);
        for(int i = 0; i < table.record.size(); i++){
            // Rows are expected to have passed checkRecord, because the conversion result is used
            // here without a null check.
            PR = McpApportionResultRecord.getMcpApportionResultRecord(table, (AttrRecord) table.record.elementAt(i));
            data.setRecord(PR.getAddress(), PR.getAppMDataRecord());
        }
        // A table that produced no addresses writes no file and reports failure.
        if(data.getAddress().length == 0){
            return false;
        }
        if(!data.save(Manager.InsFileManager, superTable, subTable)){
            return false;
        }
        return true;
    }

}
