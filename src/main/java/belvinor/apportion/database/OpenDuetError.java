package belvinor.apportion.database;

/***********************************************************************
 *<PRE>
 *ファイル名　：	OpenDuetError.java
 *機能　　　　：	エラーコードとエラー文の対応
 *</PRE>
 ***********************************************************************/
public class OpenDuetError{
  
  public static String[][] errorMsg = {
  		{"0001",		"Unknown Object"},
  		{"0002", 		"Object number exceeds"},
  		{"0003",		"Setting object is impossible"},
  		{"0101",	"Unknown Attribute"},
  		{"0102",			"Insufficiency Attribute"},
  		{"0201",			"Invalid Value"},
  		{"0202",			"Mistake of Selection"},
  		{"0301",			"Packet not found"},
  		{"0302",		"Delivery not found"},
  		{"0303",		"Command not found"},
      {"0999",		"XML Syntax Error"},
      {"1001",	"Service Pin Time Out"},
      {"1002",		"Setting isn't permitted"},
      {"1004",	"Storage Buffer Full"},
	};

	/**
	 * Returns null for a null or unlisted code. The search is linear, and the first match wins.
	 */
	public static String getErrMsg(String code){
		int ii;
		String rtnString=null;
		for(ii=0; ii<errorMsg.length; ii++){
			if(errorMsg[ii][0].equals(code)){
				rtnString = new String(errorMsg[ii][1]);
				break;
			}
		}
		return rtnString;
	}

	/**
	 * Never returns null. A null attrName gives an empty Point, and an unknown code gives an empty
	 * Message. The Point is escaped, as it can hold a value from the request. For example,
	 * ("Temp", "0101") gives
	 * <ERROR Point="Temp" Code="0101" Message="Unknown Attribute" />.
	 */
	public static String getErrXmlMsg(String attrName, String code){
		String attr = "";
		String error = "";
		String rtnString = "";
		error = getErrMsg(code);
		if(error == null) error = "";
		if(attrName != null) attr = new String(attrName);

		rtnString += "<ERROR Point=\"";
		rtnString += XmlManager.escapeAttr(attr);
		rtnString += "\" Code=\"";
		rtnString += code;
		rtnString += "\" Message=\"";
		rtnString += error;
		rtnString += "\" />";

		return rtnString.toString();
	}
}
