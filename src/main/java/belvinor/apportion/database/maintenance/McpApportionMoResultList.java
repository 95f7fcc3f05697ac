package belvinor.apportion.database.maintenance;

import belvinor.apportion.communication.XmlDeliverer;

/**
  * MC-Protocol - Monthly collection table resultlist management class
  *
  */
public class McpApportionMoResultList extends McpApportionResultList{
    //-----------------------------------------------------------------------
    //  Constant declaration
    //-----------------------------------------------------------------------
    public static final String TABLE_NAME = "McpApportionMoResultList";

    //-----------------------------------------------------------------------
    //  Private method
    //-----------------------------------------------------------------------
    /**
      * Constructor
      * @pre   None
      * @post  Initialize the attributes held by the class
      */
    private McpApportionMoResultList(){
        // Sets the tag before the public constructor assigns Manager, so every instance carries
        // this table's name.
        TagName = TABLE_NAME;
    }

    //-----------------------------------------------------------------------
    //  Public method
    //-----------------------------------------------------------------------
    /**
      * Constructor
      * @pre   None
      * @post  Initialize the attributes held by the class
      */
    public McpApportionMoResultList(XmlDeliverer deliverer){
        this();
        Manager = deliverer;
    }

    /**
     * Get row tag name
     * @param None
     * @return Row tag name
     */
    protected String getRecordName(){
        // Rows of this list are read and written under the monthly record name.
        return McpApportionResultRecord.RECORD_NAME_MO;
    }

    /**
     * Get file type
     * @param None
     * @return File type
     */
    protected String getFileType(){
        // File type reported for the monthly list. The daily list returns its own value.
        return "AppMMo";
    }
}
