/*
 * Reads device identity and settings once, at class load, into static final fields: region, device
 * type, model code, two sets of IPv4 address, mask and gateway, version strings, two MAC
 * addresses, a serial number string and derived flags. All values come from
 * SystemInfo.GetSystemInfo, except the apportion flag, which comes from MnetDriver. The fields are
 * initialised in declaration order, so an init method that reads another field depends on that
 * field being declared above it. TYPE and JAPANESE feed initModel, and MODEL_I feeds getModel,
 * NorthAmerica and dsp. checkType maps a model name back to a device type through the parallel
 * MODEL_ALL and MODEL_ALL_I tables.
 */
package belvinor.apportion.database;

import belvinor.apportion.system.MnetDriver;
import belvinor.apportion.system.SystemInfo;

public class OdVersion{

	/**
	 * Prints a banner with the model name, full version string and type number, with " JPN"
	 * appended in the Japanese region; for example TYPE 7 with JAPANESE true shows "Type    : 7
	 * JPN".
	 */
	public static void dsp(){
		String model = getModel();
		String type = Integer.toString(TYPE);
		if(JAPANESE){
			type += " JPN";
		}

		System.out.println("/*===========================================================*");
		System.out.println("/*==                <   Apportion   >                         ");
		System.out.println("/*==                              Model   : "+model);
		System.out.println("/*==                              Version : Ver"+VersionAll);
		System.out.println("/*==                              Type    : "+type);
		System.out.println("/*===========================================================*");
	}

        /**
         * Device type codes; initType accepts only these three values, so TYPE always holds one of
         * them.
         */
        public static final int TYPE_AE200   = 6;
	public static final int TYPE_AE50 = 7;
        public static final int TYPE_EW50 = 8;

	private static final String MODEL_AE_200J = "AE-200J";
	private static final String MODEL_AE_200E = "AE-200E";
	private static final String MODEL_AE_200A = "AE-200A";
	private static final String MODEL_AE_50J = "AE-50J";
	private static final String MODEL_AE_50E = "AE-50E";
	private static final String MODEL_AE_50A = "AE-50A";
        private static final String MODEL_EW_50J = "EW-50J";
	private static final String MODEL_EW_50E = "EW-50E";
	private static final String MODEL_EW_50A = "EW-50A";
        
	/**
	 * Numeric model codes; each sits at the same index in MODEL_ALL_I as its name does in
	 * MODEL_ALL.
	 */
	public static final int MODEL_AE_200J_I = 10;
	public static final int MODEL_AE_200E_I = 11;
	public static final int MODEL_AE_200A_I = 12;
	public static final int MODEL_AE_50J_I = 20;
	public static final int MODEL_AE_50E_I = 21;
	public static final int MODEL_AE_50A_I = 22;
        public static final int MODEL_EW_50J_I = 70;
	public static final int MODEL_EW_50E_I = 71;
	public static final int MODEL_EW_50A_I = 72;
        
	/**
	 * MODEL_ALL and MODEL_ALL_I are parallel arrays: getModel and checkModel_i translate between
	 * name and code by sharing the index, so both must keep the same order and length. They are
	 * declared above MODEL_I because initModel scans MODEL_ALL_I while the class loads; declared
	 * later, the array would still be null at that point.
	 */
	private static final String[] MODEL_ALL = {MODEL_AE_200J, MODEL_AE_200E, MODEL_AE_200A, MODEL_AE_50J, MODEL_AE_50E, MODEL_AE_50A, MODEL_EW_50J, MODEL_EW_50E, MODEL_EW_50A};
	private static final int[] MODEL_ALL_I = {MODEL_AE_200J_I, MODEL_AE_200E_I, MODEL_AE_200A_I, MODEL_AE_50J_I, MODEL_AE_50E_I, MODEL_AE_50A_I, MODEL_EW_50J_I, MODEL_EW_50E_I, MODEL_EW_50A_I};
        


	/**
	 * Order matters here: initModel reads TYPE and JAPANESE, initLCD reads TYPE, and NorthAmerica,
	 * CENCONTROLLER and EXPCONTROLLER read MODEL_I or TYPE. Moving one of these above a field it
	 * reads would make it see 0 or false instead of the real value.
	 */
	public static final boolean JAPANESE				= initJapanese();
	public static final int TYPE                 = initType();
   public static final boolean LCD                  = initLCD();        //lcdだとtrue
	private static final int  	MODEL_I				= initModel();
	
	public static final boolean NorthAmerica = initNorthAmerica();
	
	public static final String	IP					= initIP();
	public static final String	NETMASK				= initNETMASK();
	public static final String	GATEWAY				= initGATEWAY();
	public static final String	IP2					= initIP2();
	public static final String	NETMASK2				= initNETMASK2();
	public static final String	GATEWAY2				= initGATEWAY2();
	public static final String	Version				= initVersion();
	public static final String	VersionAll				= initVersionAll();
	public static final String	VersionDb				= initVersionDb();
	public static final String	VersionDbAll				= initVersionDbAll();
	public static final String	MacAddress				= initMacAddress();
	public static final String	MacAddress2				= initMacAddress2();
	public static final String	Number				= initNumber();
	/**
	 * Raw first byte of the buffer from GetSystemInfo(9); getSW2 exposes its upper four bits.
	 */
	private static final byte SW				= initSW();
	public static final boolean CENCONTROLLER 				= initCenController();
	public static final boolean EXPCONTROLLER 				= initExpController();
	public static final boolean APPORTION_ENABLE       = initApportionEnable();


	/**
	 * True when the query returns zero or yields a zero byte; any other byte means a non-Japanese
	 * region.
	 */
	private static boolean initJapanese(){
		byte[] data = new byte[1];
		if(0 != SystemInfo.GetSystemInfo(4, data)){
			return (data[0] == 0x00);	//0以外なら日本以外
		}
		return true;
	}
   /**
    * The byte is masked to 0..255 before the switch. A value outside the three known types,
    * including a zero as a new buffer holds, is logged and replaced with TYPE_AE200.
    */
   private static int initType(){
		byte[] data = new byte[1];
		if(		   0 != SystemInfo.GetSystemInfo(5, data)){
      }		   
      int type = data[0] & 0x000000ff;
      switch(type){
         case TYPE_AE200:
         case TYPE_AE50:
         case TYPE_EW50:
				break;
         default:
			   System.out.println("initType() NG");
			   type = TYPE_AE200;
				break;
      }
		return type;
   }
   
	/**
	 * True for TYPE_AE200 and TYPE_AE50, false for TYPE_EW50.
	 */
	private static boolean initLCD(){
		int type = TYPE;
      if(type == TYPE_AE200){
		   return true;
      }else if(type == TYPE_AE50){
		   return true;
      }else {
		   return false;
      }
   }

	/**
	 * Formats the first four of the eight buffer bytes as a dotted quad; masking with 0xff keeps
	 * bytes above 127 positive, so byte 0xC0 prints as 192 rather than -64.
	 */
	private static String initIP(){
		byte[] data = new byte[8];
		if(0 == SystemInfo.GetSystemInfo(6, data)){
		}
		int ip1 = (int)(data[0] & 0xff);
		int ip2 = (int)(data[1] & 0xff);
		int ip3 = (int)(data[2] & 0xff);
		int ip4 = (int)(data[3] & 0xff);
		return ip1 + "." + ip2 + "." + ip3 + "." + ip4;
	}

	private static String initNETMASK(){
		byte[] data = new byte[8];
		if(0 == SystemInfo.GetSystemInfo(7, data)){
		}
		int ip1 = (int)(data[0] & 0xff);
		int ip2 = (int)(data[1] & 0xff);
		int ip3 = (int)(data[2] & 0xff);
		int ip4 = (int)(data[3] & 0xff);
		return ip1 + "." + ip2 + "." + ip3 + "." + ip4;
	}

	private static String initGATEWAY(){
		byte[] data = new byte[8];
		if(0 == SystemInfo.GetSystemInfo(8, data)){
		}
		int ip1 = (int)(data[0] & 0xff);
		int ip2 = (int)(data[1] & 0xff);
		int ip3 = (int)(data[2] & 0xff);
		int ip4 = (int)(data[3] & 0xff);
		if((ip1 == 0x00) && (ip2 == 0x00) && (ip3 == 0x00) && (ip4 == 0x00)){
			return "";
		}
		return ip1 + "." + ip2 + "." + ip3 + "." + ip4;
	}

	private static String initIP2(){
		byte[] data = new byte[8];
		if(0 == SystemInfo.GetSystemInfo(13, data)){
		}
		int ip1 = (int)(data[0] & 0xff);
		int ip2 = (int)(data[1] & 0xff);
		int ip3 = (int)(data[2] & 0xff);
		int ip4 = (int)(data[3] & 0xff);
		return ip1 + "." + ip2 + "." + ip3 + "." + ip4;
	}

	private static String initNETMASK2(){
		byte[] data = new byte[8];
		if(0 == SystemInfo.GetSystemInfo(14, data)){
		}
		int ip1 = (int)(data[0] & 0xff);
		int ip2 = (int)(data[1] & 0xff);
		int ip3 = (int)(data[2] & 0xff);
		int ip4 = (int)(data[3] & 0xff);
		return ip1 + "." + ip2 + "." + ip3 + "." + ip4;
	}

	/**
	 * Like initGATEWAY but from query 15: all zeros give an empty string.
	 */
	private static String initGATEWAY2(){
		byte[] data = new byte[8];
		if(0 == SystemInfo.GetSystemInfo(15, data)){
		}
		int ip1 = (int)(data[0] & 0xff);
		int ip2 = (int)(data[1] & 0xff);
		int ip3 = (int)(data[2] & 0xff);
		int ip4 = (int)(data[3] & 0xff);
		if((ip1 == 0x00) && (ip2 == 0x00) && (ip3 == 0x00) && (ip4 == 0x00)){
			return "";
		}
		return ip1 + "." + ip2 + "." + ip3 + "." + ip4;
	}
	/**
	 * Uses the first byte of query 16 only when the query returns non-zero and the byte is one of
	 * the listed model codes. Otherwise it logs and picks the J model of TYPE when JAPANESE, else
	 * the E model; the A models are never chosen here, so NorthAmerica can become true only
	 * through a reported code. Example: TYPE 7 with JAPANESE false gives MODEL_AE_50E_I (21).
	 */
	private static int initModel(){
		byte[] data = new byte[16];
		
		if( 0 != SystemInfo.GetSystemInfo(16, data) ){
			int model = (int)(data[0] & 0xff);
			boolean agreement = false;
			for(int ii=0; ii<MODEL_ALL_I.length; ii++){
				if(model == MODEL_ALL_I[ii]){
					agreement = true;
					break;
				}
			}
			if(agreement){
				return model;
			}
		}

		//取得できなければタイプと地域から決める
		System.out.println("<<< initModel() GetSystemInfo(16) NG >>>");
      int type = TYPE;
		boolean jpn = JAPANESE;
      if(type == TYPE_AE200){
			if(jpn){
				return MODEL_AE_200J_I;
			}else{
				return MODEL_AE_200E_I;
			}
      }else if(type == TYPE_AE50){
			if(jpn){
				return MODEL_AE_50J_I;
			}else{
				return MODEL_AE_50E_I;
			}
      }else if(type == TYPE_EW50){
			if(jpn){
				return MODEL_EW_50J_I;
			}else{
				return MODEL_EW_50E_I;
			}
      }
		System.out.println("type ng");
		if(jpn){
			return MODEL_AE_200J_I;
		}else{
			return MODEL_AE_200E_I;
		}
	}

	/**
	 * Reverse lookup from MODEL_I to its name through the parallel arrays; returns an empty string
	 * when no code matches.
	 */
	public static String getModel(){
		for(int ii=0; ii<MODEL_ALL_I.length; ii++){
			if(MODEL_I == MODEL_ALL_I[ii]){
				return MODEL_ALL[ii];
			}
		}
		return "";
	}

	public static int getModel_i(){
		return MODEL_I;
	}

	/**
	 * Maps a model name such as "EW-50A" to its code (72) and then to its type (TYPE_EW50);
	 * returns null for a null or unlisted name. The match is case-sensitive because it uses
	 * String.equals.
	 */
	public static Integer checkType(String model){
		Integer model_i = checkModel_i(model);
		if(model_i == null){ return null;	}

		int type;
		switch(model_i.intValue()){
			case MODEL_AE_200J_I:
         case MODEL_AE_200E_I:
			case MODEL_AE_200A_I:
			{
				type = TYPE_AE200;
				break;
			}
			case MODEL_AE_50J_I:
         case MODEL_AE_50E_I:
			case MODEL_AE_50A_I:
			{
				type = TYPE_AE50;
				break;
			}
			case MODEL_EW_50J_I:
         case MODEL_EW_50E_I:
			case MODEL_EW_50A_I:
			{
				type = TYPE_EW50;
				break;
			}
			default:
			{
				return null;
			}
		}

		return new Integer(type);
	}

	/**
	 * Calls equals on the table entry, so a null model finds no match and yields null.
	 */
	private static Integer checkModel_i(String model){
		int ii;
		int retInt;
		for(ii=0; ii<MODEL_ALL.length; ii++){
			if(MODEL_ALL[ii].equals(model)){
				retInt = MODEL_ALL_I[ii];
				return new Integer(retInt);
			}
		}
		return null;
	}
   /**
    * True only for the three A model codes.
    */
   private static boolean initNorthAmerica(){
		int model = MODEL_I;
		if(	   model == MODEL_AE_200A_I
				|| model == MODEL_AE_50A_I
            || model == MODEL_EW_50A_I){
			return true;
      }
		return false;
	}

	/**
	 * Each byte becomes one char by a plain cast with no charset decoding, so only ASCII bytes
	 * keep their character; a null from the query leaves the result empty.
	 */
	private static String initVersion(){
		String rtnVersion = "";
		byte[] version = OdVersion.getNativeVersion();
		if(null != version){
			byte bArray[] = version;
			char cArray[] = new char[bArray.length];
			for(int ii=0; bArray.length>ii; ii++){
				cArray[ii] = (char)bArray[ii];
			}
			rtnVersion = new String(cArray);
		}
		return rtnVersion;
	}

	private static String initVersionAll(){
		String rtnVersion = "";
		byte[] version = OdVersion.getNativeVersionAll();
		if(null != version){
			byte bArray[] = version;
			char cArray[] = new char[bArray.length];
			for(int ii=0; bArray.length>ii; ii++){
				cArray[ii] = (char)bArray[ii];
			}
			rtnVersion = new String(cArray);
		}
		return rtnVersion;
	}

	/**
	 * Keeps the first four of the seven bytes from getNativeVersionAll, or gives null when that
	 * returned null.
	 */
	private static byte[] getNativeVersion(){
		byte[] version;
		byte[] rtnVersion = null;

		version = OdVersion.getNativeVersionAll();
		if(null != version && version.length == 7){
			rtnVersion = new byte[4];
			System.arraycopy(version, 0, rtnVersion, 0, rtnVersion.length);
		}

		return rtnVersion;
	}

	/**
	 * Returns the 7-byte buffer only when query 3 returns non-zero; callers treat null as no
	 * version.
	 */
	private static byte[] getNativeVersionAll(){
		byte[] version = new byte[7];

		if(0 != SystemInfo.GetSystemInfo(3, version)){
			return version;
		}

		return null;
	}

	private static String initVersionDb(){
		String rtnVersion = "";
		byte[] version = OdVersion.getNativeVersionDb();
		if(null != version){
			byte bArray[] = version;
			char cArray[] = new char[bArray.length];
			for(int ii=0; bArray.length>ii; ii++){
				cArray[ii] = (char)bArray[ii];
			}
			rtnVersion = new String(cArray);
		}
		return rtnVersion;
	}

	private static String initVersionDbAll(){
		String rtnVersion = "";
		byte[] version = OdVersion.getNativeVersionDbAll();
		if(null != version){
			byte bArray[] = version;
			char cArray[] = new char[bArray.length];
			for(int ii=0; bArray.length>ii; ii++){
				cArray[ii] = (char)bArray[ii];
			}
			rtnVersion = new String(cArray);
		}
		return rtnVersion;
	}

	/**
	 * Keeps the first four bytes of the database version, or null when getNativeVersionDbAll gave
	 * null.
	 */
	private static byte[] getNativeVersionDb(){
		byte[] version;
		byte[] rtnVersion = null;

		version = OdVersion.getNativeVersionDbAll();
		if(null != version && version.length == 7){
			rtnVersion = new byte[4];
			System.arraycopy(version, 0, rtnVersion, 0, rtnVersion.length);
		}

		return rtnVersion;
	}

	/**
	 * A zero return gives null. Otherwise the buffer is kept unless bytes 0, 2, 3, 5 and 6 are all
	 * the character '0'; bytes 1 and 4 are not checked, so they do not affect the unset test.
	 */
	private static byte[] getNativeVersionDbAll(){
		byte[] version_db = new byte[7];

		if(0 == SystemInfo.GetSystemInfo(11, version_db)){
			return null;
		}

		//数字の桁がすべて'0'なら未設定とみなす
		if(		(version_db[0] != '0')
				|| (version_db[2] != '0')
				|| (version_db[3] != '0')
				|| (version_db[5] != '0')
				|| (version_db[6] != '0')){
			return version_db;
		}

		return null;
	}

	/**
	 * Builds a 12-character upper-case hex string with no separators, or an empty string when the
	 * query returns zero.
	 */
	private static String initMacAddress(){
		String rtnAddress="";
		byte[] mac = new byte[6];

		if(0 != SystemInfo.GetSystemInfo(1, mac)){
			for(int ii=0; ii<mac.length; ii++){
				rtnAddress += byteToHexString(mac[ii]);
			}
		}
		return rtnAddress;
	}

	private static String initMacAddress2(){
		String rtnAddress="";
		byte[] mac = new byte[6];

		if(0 != SystemInfo.GetSystemInfo(12, mac)){
			for(int ii=0; ii<mac.length; ii++){
				rtnAddress += byteToHexString(mac[ii]);
			}
		}
		return rtnAddress;
	}

	/**
	 * Returns "00000-000" when the query returns zero or all nine bytes are 0xff; otherwise casts
	 * the nine bytes to chars as they stand.
	 */
	private static String initNumber(){
		String ret_str = "00000-000";

		byte[] number = new byte[9];
		boolean temp;

		if(0 != SystemInfo.GetSystemInfo(2, number)){

			temp = true;
			for(int ii=0; ii<number.length; ii++){
				if(number[ii] != (byte)0xff){
					temp = false;
					break;
				}
			}

			if(!temp){
				char cArray[] = new char[number.length];
				for(int ii=0; ii<number.length; ii++){
					cArray[ii] = (char)number[ii];
				}
				ret_str = new String(cArray);
			}
		}
		return ret_str;
	}

	private static byte initSW(){
		byte[] buff = new byte[8];
		if(0 == SystemInfo.GetSystemInfo(9, buff)){
		}
		return buff[0];
	}

	/**
	 * The byte is sign-extended before the shift, so the 0x0f mask is what limits the result to
	 * 0..15; SW 0x5A gives 5 and SW 0xA3 gives 10.
	 */
	public static int getSW2(){
		return (SW >>> 4) & 0x0f;
	}

	/**
	 * True only for TYPE_AE200; initExpController covers the other two types, so for any TYPE
	 * exactly one of the two flags is set.
	 */
	private static boolean initCenController(){
		if(OdVersion.TYPE == OdVersion.TYPE_AE200){
			return true;
		}
		return false;
	}
   private static boolean initExpController(){
		int type = TYPE;
		if(type == OdVersion.TYPE_AE50){
			return true;
		}else if(type == OdVersion.TYPE_EW50){
         return true;
      }
		return false;
	}

   /**
    * True only when MnetDriver query 62 returns non-zero and its byte equals 1.
    */
   private static boolean initApportionEnable(){
		byte[] buf = new byte[1];
		if(0 != MnetDriver.GetSystemInfo(62, buf)){
			return buf[0] == 1 ? true : false;
		}
		return false;
	}

	/**
	 * Integer.toHexString sign-extends a negative byte, so (byte)0xAB gives "ffffffab"; keeping
	 * the last two characters yields "AB". A short result such as "5" is left-padded to "05".
	 */
	private static String byteToHexString(byte data){
		String retVal = Integer.toHexString(data);
		String byteStr="";
		for(int ii=0; (2-retVal.length())>ii; ii++){
			byteStr += "0";
		}
		byteStr += retVal;

		byteStr = byteStr.substring(byteStr.length()-2, byteStr.length());
		return byteStr.toUpperCase();
	}
}
