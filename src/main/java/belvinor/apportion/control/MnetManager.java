/*
 * Reads energy counter records, unit labels, model codes and status from MnetDriver, and sends
 * alert records back through it. Each unit query passes EC_ZERO and a fixed request code. The
 * record getters validate every field and return null instead of a partial AccountMSmpData.
 * calcCount is the shared decoder that turns four bytes into a counter. setAlertStatus reads
 * Manager's apportion manager, so it needs the XmlDeliverer constructor; start and mainControl do
 * nothing.
 */
package belvinor.apportion.control;

import java.util.Vector;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.AccountMSmpData;
import belvinor.apportion.system.MnetDriver;

/**	The MnetManager Class */
public class MnetManager {

	/**	MCP model */
	public static final int MODEL_MCP				= 52 ;

	/** COUNT NO MAX */
	private static final int COUNT_NO_MAX			= 4 ;
	
	/** COUNT NO MIN */
	private static final int COUNT_NO_MIN			= 1 ;
	
	/** UNIT LIT KWH */
	private static final String UNIT_KWH				= "KWH" ;

	/** UNIT LIT M3 */
	private static final String UNIT_M3				= "M3" ;

	/** UNIT LIT MJ */
	private static final String UNIT_MJ				= "MJ" ;

	/** UNIT LIT BAR */
	private static final String UNIT_BAR				= "--" ;

	/** UNIT LIT NOP */
	private static final String UNIT_NOP				= "" ;
	
	/** ECMODEL NONE */
	public static final int MODEL_NONE				= 99 ;

	/** EC ZERO */	
	private static final int EC_ZERO				= 0x00 ;

	/** MNET CMD */	
	private static final int CMD_MODEL				= 0x04 ;

	/**	the Manager Instance*/
	public XmlDeliverer Manager ;
	
	/**
	 *	Constructor
	 */
	private MnetManager() {
		Manager = null ;
	}
	public MnetManager(XmlDeliverer xdm) {

		this() ;

		Manager = xdm ;
	}

	/**
	 *	start Process
	 */
	public void start() {
		//none
	}

	/**
	 *	the main controller
	 */
	public void mainControl() {
		// none
	}
	
	/**
	 *	キ?ミ計??ー??
	 */
	private static Integer calcCount(byte b1, byte b2, byte b3, byte b4) {

		// Assembles a big-endian 32-bit value, and masking each shifted byte drops sign extension;
		// for example, bytes 0x00 0x01 0x86 0xA0 give 100000.
		int count = EC_ZERO ;
		count |= (b1 << 24) & 0xff000000 ;
		count |= (b2 << 16) & 0x00ff0000 ;
		count |= (b3 << 8 ) & 0x0000ff00 ;
		count |= (b4 << 0 ) & 0x000000ff ;
		// A set top bit makes count negative, so that case and anything over eight decimal digits
		// both give null.
		if (count < 0 || count > 99999999) {
			return null ;
		}

		return new Integer(count) ;
	}


	// EC file data obtained functions -------------------------------------------------

	/**
	 *	キ?ミ情???得
	 */
	public AccountMSmpData getAccountMSmpData(int ec_no, int count_no) {

		// Layout is year, month and day, then five 4-byte counters at offsets 3, 7, 11, 15 and 19.
		byte data[] = new byte[23] ;

		// Only counter numbers 1 to 4 are accepted, each with its own request code; any other
		// number returns null before the driver is queried.
		if (count_no == 1) {
			MnetDriver.GetUnitInfo(EC_ZERO, ec_no, 36, data) ;
		} else if (count_no == 2) {
			MnetDriver.GetUnitInfo(EC_ZERO, ec_no, 37, data) ;
		} else if (count_no == 3) {
			MnetDriver.GetUnitInfo(EC_ZERO, ec_no, 38, data) ;
		} else if (count_no == 4) {
			MnetDriver.GetUnitInfo(EC_ZERO, ec_no, 39, data) ;
		} else {
			return null ;
		}
		
		// 年チェ?ク
		int year = data[0] ;
		if (year < 0 || year > 99) {
			return null ;
		}
		// The stored two-digit year is 2000-based, so a byte of 5 gives 2005.
		year = 2000 + year ;
		
		// 月チェ?ク
		int month = data[1] ;
		if (month < 1 || month > 12) {
			return null ;
		}
		
		// 日チェ?ク
		int day = data[2] ;
		if (day < 1 || day > 31) {
			return null ;
		}

		// キ?ミー1 ーマチェ?ク
		Integer count_1 = calcCount(data[3], data[4], data[5], data[6]) ;
		if (count_1 == null) {
			return null ;
		}

		// キ?ミー2 ーマチェ?ク
		Integer count_2 = calcCount(data[7], data[8], data[9], data[10]) ;
		if (count_2 == null) {
			return null ;
		}

		// キ?ミー3 ーマチェ?ク
		Integer count_3 = calcCount(data[11], data[12], data[13], data[14]) ;
		if (count_3 == null) {
			return null ;
		}

		// キ?ミー4 ーマチェ?ク
		Integer count_4 = calcCount(data[15], data[16], data[17], data[18]) ;
		if (count_4 == null) {
			return null ;
		}

		// キ?ミー5 ーマチェ?ク
		Integer count_5 = calcCount(data[19], data[20], data[21], data[22]) ;
		if (count_5 == null) {
			return null ;
		}

		// The object is built only after all five counters decode, and it takes them in byte
		// order.
		AccountMSmpData Amsd ;
		// キチ??チェ?ク
		Amsd = new AccountMSmpData(year, month, day,
								   count_1.intValue(),
								   count_2.intValue(),
								   count_3.intValue(),
								   count_4.intValue(),
								   count_5.intValue()
								   );

		return Amsd ;

	}

	/**
	 *	キ?ミ情???得(30?木ミ情?)
	 */
	public AccountMSmpData getAccountM30MiSmpData(int ec_no, int count_no) {
		
		// Same layout as the daily record, but hour and minute follow the day, which moves the
		// five counters to offsets 5, 9, 13, 17 and 21.
		byte data[] = new byte[25] ;

		if (count_no == 1) {
			MnetDriver.GetUnitInfo(EC_ZERO, ec_no, 72, data) ;
		} else if (count_no == 2) {
			MnetDriver.GetUnitInfo(EC_ZERO, ec_no, 73, data) ;
		} else if (count_no == 3) {
			MnetDriver.GetUnitInfo(EC_ZERO, ec_no, 74, data) ;
		} else if (count_no == 4) {
			MnetDriver.GetUnitInfo(EC_ZERO, ec_no, 75, data) ;
		} else {
			return null ;
		}

		// 年チェ?ク
		int year = data[0] ;
		if (year < 0 || year > 99) {
			return null ;
		}
		year = 2000 + year ;
		
		// 月チェ?ク
		int month = data[1] ;
		if (month < 1 || month > 12) {
			return null ;
		}
		
		// 日チェ?ク
		int day = data[2] ;
		if (day < 1 || day > 31) {
			return null ;
		}
		
		// チェ?ク
		int hour = data[3] ;
		// Hour 0 to 23 and minute 0 to 59 are checked like the date, and one bad field discards
		// the whole record.
		if (hour < 0 || hour > 23) {
			return null ;
		}
		
		// 分チェ?ク
		int minute = data[4] ;
		if (minute < 0 || minute > 59) {
			return null ;
		}
		

		// キ?ミー1 ーマチェ?ク
		Integer count_1 = calcCount(data[5], data[6], data[7], data[8]) ;
		if (count_1 == null) {
			return null ;
		}

		// キ?ミー2 ーマチェ?ク
		Integer count_2 = calcCount(data[9], data[10], data[11], data[12]) ;
		if (count_2 == null) {
			return null ;
		}

		// キ?ミー3 ーマチェ?ク
		Integer count_3 = calcCount(data[13], data[14], data[15], data[16]) ;
		if (count_3 == null) {
			return null ;
		}

		// キ?ミー4 ーマチェ?ク
		Integer count_4 = calcCount(data[17], data[18], data[19], data[20]) ;
		if (count_4 == null) {
			return null ;
		}

		// キ?ミー5 ーマチェ?ク
		Integer count_5 = calcCount(data[21], data[22], data[23], data[24]) ;
		if (count_5 == null) {
			return null ;
		}

		AccountMSmpData Amsd ;
		// キチ??チェ?ク
		Amsd = new AccountMSmpData(year, month, day,
								   hour, minute,
								   count_1.intValue(),
								   count_2.intValue(),
								   count_3.intValue(),
								   count_4.intValue(),
								   count_5.intValue()
								   );

		return Amsd ;

	}
	
	/** キ?ミー??をW列型?で返すAPI */
	public String[] getUnit(int ec_no) {
		
		// Four 3-byte entries, one per counter; only the first byte of each is examined.
		byte data[] = new byte[12] ;

		MnetDriver.GetUnitInfo(EC_ZERO, ec_no, 30, data) ;
		
		// Sized COUNT_NO_MAX+1 so counter numbers index it directly; slot 0 stays null.
		String unit_buf[] = new String[COUNT_NO_MAX+1] ;
		for (int i = COUNT_NO_MIN; i <= COUNT_NO_MAX; i++) {
			// one 3-byte entry per counter
			int pos = (i-1) * 3 ; 
			// The first byte selects the label. -3 and any unlisted code give "--", while -16 and
			// 0 give "". For example, 87 at offset 3 makes counter 2 read KWH.
			if (data[pos] == 87) {
				unit_buf[i] = UNIT_KWH ;
			} else if (data[pos] == 101) {
				unit_buf[i] = UNIT_M3 ;
			} else if (data[pos] == 114) {
				unit_buf[i] = UNIT_MJ ;
			} else if (data[pos] == -3) {
				unit_buf[i] = UNIT_BAR ;
			} else if (data[pos] == -16) {
				unit_buf[i] = UNIT_NOP ;
			} else if (data[pos] == 0) {
				unit_buf[i] = UNIT_NOP ;
			} else {
				unit_buf[i] = UNIT_BAR ;
			}
		}
		
		return unit_buf ;
		
	}
	
	/** MCPの存在を確認する			*/
	public Vector existMCp(){
		
		// Stays null when no match is found, so callers get null rather than an empty Vector.
		Vector veMsdrct_use = null ;
		// Probes numbers 0 through 50 inclusive, one model query each, and keeps those whose code
		// is MODEL_MCP.
		for( int i = 0; i <= 50; i++ ){
			int model = getModelIndex(i) ;
			if( model == MODEL_MCP ){
				if( veMsdrct_use == null ){
					veMsdrct_use = new Vector() ;
				}
				veMsdrct_use.addElement( new Integer( i ) ) ;
			}
		}
		return veMsdrct_use ;
	}
	
	/**	EC model type API */
	public int getModelIndex(int ec_no) {
		
		byte model[] = new byte[15] ;
		
		// A driver result of 0 is treated as no reply and maps to MODEL_NONE.
		if (MnetDriver.GetUnitInfo( EC_ZERO, ec_no, CMD_MODEL, model) == 0) {
			return MODEL_NONE ;
		}

		// The mask reads the byte as unsigned, so 0xC8 gives 200 instead of -56.
		int model_code = model[0] & 0x000000ff ;

		return model_code ;
	}

	/** 時刻変更状態 を取得API */
	public synchronized int getTimeChangeStatus(byte sys_inf[]){
		// sys_inf must hold at least 15 bytes, and the driver status is returned whether or not
		// bytes were copied.
		byte sys15[] = new byte[15] ;
		int  sts ;
		
		sts = MnetDriver.GetSystemInfo( 10008, sys15 ) ;
		// copy the 15 bytes only on success
		if( sts == 1 ){
			sys_inf[0]  = sys15[0] ;
			sys_inf[1]  = sys15[1] ;
			sys_inf[2]  = sys15[2] ;
			sys_inf[3]  = sys15[3] ;
			sys_inf[4]  = sys15[4] ;
			sys_inf[5]  = sys15[5] ;
			sys_inf[6]  = sys15[6] ;
			sys_inf[7]  = sys15[7] ;
			sys_inf[8]  = sys15[8] ;
			sys_inf[9]  = sys15[9] ;
			sys_inf[10] = sys15[10] ;
			sys_inf[11] = sys15[11] ;
			sys_inf[12] = sys15[12] ;
			sys_inf[13] = sys15[13] ;
			sys_inf[14] = sys15[14] ;
		}
		
		return	sts ;
	}
	
	/** アラ??? 設定API**/
	public synchronized int setAlertStatus( int code,		// ／??コー??
										   int ae_no, 		// AE?/型
										   int unit_no,		// ーャット?
										   boolean status	// true : occurred,false : recoverd
										 )
	{
		int sys ;
		byte alrt_data[] = new byte[7] ;
		
		// Only the lowest four decimal digits of code are kept, one per byte, so 6607 becomes 6,
		// 6, 0, 7; ae_no and unit_no are cut to one byte.
		alrt_data[0]	= (byte)( code % 10000 / 1000 ) ;
		alrt_data[1]	= (byte)( code % 1000 / 100 ) ;
		alrt_data[2]	= (byte)( code % 100 / 10 ) ;
		alrt_data[3]	= (byte)( code % 10 ) ;
		alrt_data[4]	= (byte)ae_no ;
		alrt_data[5]	= (byte)unit_no ;
		alrt_data[6]	= (byte)( status ? 0x01: 0x00 ) ;
		
		// The starting state is used only in the log line and does not change what is sent.
		boolean ae50_starting = Manager.InsApportionManager.isAe50Starting(ae_no) ;
		
		System.out.println("[AppAlert] AE-50_Starting = " + (ae50_starting?"true(Starting)":"false(Normal)")) ;
		System.out.println("[AppAlert] " + (status?"Occurred":"Recoverd") + " " + alrt_data[0] + alrt_data[1] + alrt_data[2] + alrt_data[3] + " (Ae:" + alrt_data[4] + ", Unit:" + alrt_data[5] + ")");

		sys = MnetDriver.SetSystemInfo( 10064, 
										alrt_data
										) ;
		return sys ;
	}
}
