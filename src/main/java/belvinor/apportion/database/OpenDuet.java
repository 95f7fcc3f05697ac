/*
 * Base object for XML-addressed instances, holding a tag name, an instance id and an XmlDeliverer
 * manager. Its set and get request handlers accept nothing: each writes "Unknown Attribute" (0101)
 * error elements into the record's or table's msgStr and returns false. restoreWaitFlag is set
 * through init and cleared by endRestore, and resume runs both in turn.
 */
package belvinor.apportion.database;

import belvinor.apportion.communication.XmlDeliverer;

public class OpenDuet {
	public static String DomDATABASE =		"Database";
	public static String DomDISPLAY	=		"Display";
	public static String DomCOMMUNICATION =	"Communicaiton";
	public static String DomSTORAGE =		"Storage";

	public static String ManDATABASE =		"DatabaseManager";
	public static String ManVIEW =			"ViewManager";
	public static String ManLONTALK =		"LontalkManager";
	public static String ManSTORAGE =		"StorageManager";

	public static String XmlLONDEVICE =		"LonDevice";

    public String TagName;				//インスタンスのXmlタグ名[1]
    public String InstanceID;			//インスタンス識別子[2]
    public String NeuronID;
    public XmlDeliverer Manager;
    
    /**
     * Property and PropertyJ are index-aligned: the same index names the same property in English
     * and Japanese.
     */
    public static String[] Property	= {
        "TagName",
        "InstanceID"
    };
    public static String[] PropertyJ	= {
        "XMLタグ名",					//[1]
        "インスタンス識別子"			//[2]
    };

    protected boolean restoreWaitFlag;				//ﾊﾞｯｸｱｯﾌﾟ中ﾌﾗｸﾞ

	/**
	 * init is an ordinary overridable method, so an override runs here before the subclass's own
	 * field initialisers.
	 */
	public OpenDuet(){
		TagName			= new String();
		InstanceID		= new String();
		NeuronID		= new String();
		Manager = null;
		restoreWaitFlag = false;
		init(false);
	}
	/**
	 * this() runs first, including init(false), and only then is the manager stored.
	 */
	public OpenDuet(XmlDeliverer manager){
		this();
		Manager = manager;
	}
	
	/**
	 * Adds one 0101 error line, ended by CRLF, for each attribute with a non-null name; an empty
	 * record leaves msgStr empty.
	 */
	public synchronized boolean setRequest(XmlManager manager, AttrRecord record){
		String errorMsg = "";
		String errorCode = "";
		String tagName;
		int recSize = record.size();
		int ii;

		for(ii=0;ii<recSize;ii++){
			tagName = record.getAttrName(ii);
			if(tagName != null){
				errorMsg += OpenDuetError.getErrXmlMsg(tagName, "0101") + "\r\n";
			}

		}


		record.msgStr = errorMsg.toString();
		return false;
    }
  
    /**
     * Always returns false with a single 0101 error naming the table.
     */
    public synchronized boolean setRequest(XmlManager manager, AttrTable table){
		String errorMsg = "";

		errorMsg += OpenDuetError.getErrXmlMsg(table.tableName, "0101") + "\r\n";
		table.msgStr = errorMsg.toString();
		return false;
    }
    
    
    
	public synchronized boolean getRequest(XmlManager manager, AttrRecord record){
		String errorMsg = "";
		String errorCode = "";
		String tagName;
		int recSize = record.size();
		int ii;

		for(ii=0;ii<recSize;ii++){
			tagName = record.getAttrName(ii);
			if(tagName != null){
				errorMsg += OpenDuetError.getErrXmlMsg(tagName, "0101") + "\r\n";
			}

		}


		record.msgStr = errorMsg.toString();
		return false;
    }

	public synchronized boolean getRequest(XmlManager manager, AttrTable table){
		String errorMsg = "";

		errorMsg += OpenDuetError.getErrXmlMsg(table.tableName, "0101") + "\r\n";
		table.msgStr = errorMsg.toString();
		return false;
	}
	public synchronized void setError(XmlManager manager, AttrRecord record){
	}


    /**
     * Returns the index of attrName, stopping at the first null entry, so names after a null are
     * never found; -1 when either argument is null or nothing matches. For example ("InstanceID",
     * Property) gives 1.
     */
    public int getMyPropertyNo(String attrName, String[] attrList){
		if(attrName == null)							return -1;
		if(attrList == null)							return -1;

		int ii,max= attrList.length, rtnInt=-1;
		for(ii=0; ii<max && null != attrList[ii]; ii++){
			if(attrList[ii].equals(attrName)){
				rtnInt = ii;
				break;
			}
		}
		return rtnInt;
  }

	public void mainControl(){
  }
	public void subControl(){
  }

    public void init(boolean restoreWaitFlag){
		this.restoreWaitFlag = restoreWaitFlag;
    }

    public void endRestore(){
		restoreWaitFlag = false;
    }

	public void setManager(XmlDeliverer manager){
		Manager = manager;
	}

	/**
	 * new String(instanceID) throws NullPointerException on null, so callers must pass a value;
	 * insStop resets it to empty.
	 */
	public void insStart(String instanceID){
		InstanceID = new String(instanceID);
    }
	public void insStop(){
		InstanceID = "";
    }
	
	/**
	 * init(true) then endRestore() leaves restoreWaitFlag false while still letting overrides of
	 * init run; always returns true.
	 */
	public boolean resume(){
		init(true);
        endRestore();
        return true;
	}
}
