package belvinor.apportion.database.maintenance;

import belvinor.apportion.communication.XmlDeliverer;

/**
  * MC-Protocol - Daily collection table resultlist management class
  *
  */
public class McpApportionDResultList extends McpApportionResultList{
    //-----------------------------------------------------------------------
    //  Constant declaration
    //-----------------------------------------------------------------------
    public static final String TABLE_NAME = "McpApportionDResultList";

    //-----------------------------------------------------------------------
    //  Private method
    //-----------------------------------------------------------------------
    /**
      * constructor
      * @pre   None
      * @post  Initialize the attributes held by the class
      */
    private McpApportionDResultList(){
        // Sets the tag before the public constructor assigns Manager, so every instance carries
        // this table's name.
        TagName = TABLE_NAME;
    }

    //-----------------------------------------------------------------------
    //  Public method
    //-----------------------------------------------------------------------
    /**
      * constructor
      * @pre   None
      * @post  Initialize the attributes held by the class
      */
    public McpApportionDResultList(XmlDeliverer deliverer){
        this();
        Manager = deliverer;
    }


    /**
     * Get row tag name
     * @param None
     * @return Row tag name
     */
    protected String getRecordName(){
        // Rows of this list are read and written under the daily record name.
        return McpApportionResultRecord.RECORD_NAME_D;
    }

    /**
     * Get file type
     * @param None
     * @return File type
     */
    protected String getFileType(){
        // File type reported for the daily list. The monthly list returns its own value.
        return "AppMD";
    }
}
