/*
 * Keeps serial numbers for slot 0 and for sub units 1 to 4, answers XML get and set requests for
 * them, and checks each sub unit's reported serials against the stored ones. checkSerialNumber and
 * exchangeSerialNumber query a sub unit through sendGetRequestApportionSerial, may write this
 * unit's number back with sendSetRequestApportionSerial, store the adopted serial through
 * backupSerialNumber, and raise or clear alert 93 for that slot. backupSerialNumber mirrors each
 * slot into a per-slot file, and resume reloads those files into SerialNumber at power-on so later
 * checks compare against the saved values. All of these methods share the SerialNumber array.
 */
package belvinor.apportion.database.check;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.communication.XmlSender;
import belvinor.apportion.database.AlertStatus;
import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.OdVersion;
import belvinor.apportion.database.OpenDuet;
import belvinor.apportion.database.OpenDuetError;
import belvinor.apportion.database.XmlManager;
import belvinor.apportion.system.FileExistAccess;
import belvinor.apportion.system.FileReadAccess;
import belvinor.apportion.system.FileRemoveAccess;
import belvinor.apportion.system.FileTb;
import belvinor.apportion.system.FileWriteAccess;

public class ApportionSerial extends OpenDuet{

    /**
     *	<定数宣言>
     */
    public static final String	TAG_NAME						= "ApportionSerial";									/* XMLタグ名 */
	/**
	 * In getRequest and setRequest this attribute carries slot 0; in replies from a sub unit it
	 * carries the number that sub unit holds for this unit, which checkSerialNumber compares with
	 * OdVersion.Number.
	 */
	private static final String	AE_SERIAL_NUMBER				= "AeSerialNumber";									/* 付加配分シリアル番号 */
	private static final String	AE_SUB_SERIAL_NUMBER			= "AeSubSerialNumber";							/* 子機デバイスIDシリアル番号 */
    private static final String SFN_KEY							= "App_SERIAL";										/* 子機デバイスIDシリアル番号の退避ファイル名 */
    private static final String CHAR_ENCODE						= "ASCII";											/* 文字エンコード  */
    private static final String VERSION							= "0";												/* ファイルバージョン */
    /**
     * Written over a slot whose serial duplicates one just adopted by another slot; being
     * non-empty, it is saved to the file rather than removing it.
     */
    private static final String DISABLE_SERIAL_NO				= "FFFFF-FFF";										/* 無効化したシリアル番号 */
    private static final int	AE_SUB_NO_MAX					= 4;												/* AeSubNo(最大値) */
    private static final int	AE_SUB_NO_MIN					= 1;												/* AeSubNo(最小値) */
    private static final int	AE_SUB_NO_ZERO					= 0;												/* AeSubNo(0) */
    public static final int		ALERT_CODE						= 93;												/* アラームコード */
    
    /**
     *	<メンバ変数>
     */
	private AlertStatus			InsAlertStatus;																		/* アラームステータス */
	/**
	 * Indexed by AeSubNo (0 to AE_SUB_NO_MAX); an empty string means no serial is recorded for
	 * that slot.
	 */
	private	String[]			SerialNumber;																		/* 設定値(子機デバイスIDシリアル番号) */
	
	/**
	 * コンストラクタ	
	 */
	private ApportionSerial(){
		TagName			= TAG_NAME;
		InsAlertStatus	= new AlertStatus();
		// One element more than the maximum, so AeSubNo can be used directly as the index.
		SerialNumber	= new String[AE_SUB_NO_MAX+1];
		
		// Starting from "" lets the equals calls in checkSerialNumber run on unset slots, and an
		// unset slot then qualifies for the pairing branch.
		for(int count=0; count<SerialNumber.length; count++){
			SerialNumber[count] = "";
		}
	}
	
	public ApportionSerial(XmlDeliverer Manager){
		this();
		this.Manager = Manager;
	}
	
	/**
	 * GETRequest No 2(子機デバイスIDシリアル番号)
	 */
	public synchronized boolean getRequest(XmlManager Parent, AttrRecord Record){
		boolean result  = true;

		// When OdVersion.CENCONTROLLER is true these attributes are not served: error "0001" is
		// appended under the tag name and the request fails.
		if(OdVersion.CENCONTROLLER == true){
			String message = OpenDuetError.getErrXmlMsg(TAG_NAME, "0001");
			Record.msgStr  = Record.msgStr.concat(message + "\r\n");
			result		   = false;
		}else{
			// Each known attribute is filled in place; an unknown name appends error "0101" but
			// the loop goes on with the rest.
			for(int count = 0;count < Record.size();count++){
				String attrName			= Record.getAttrName(count);
				
				if(AE_SERIAL_NUMBER.equals(attrName)) {
					Record.setAttrValue(count, SerialNumber[AE_SUB_NO_ZERO]);
				}else if(AE_SUB_SERIAL_NUMBER.equals(attrName)){
					// This unit reports its own OdVersion.Number as the sub-unit serial, which is
					// what a checker stores into its slot.
					Record.setAttrValue(count, OdVersion.Number);
				}else  {
					String message = OpenDuetError.getErrXmlMsg(attrName, "0101");
					Record.msgStr  = Record.msgStr.concat(message + "\r\n");
				}
			}
			// msgStr is tested as a whole, so a message already present in the record on entry
			// also makes the result false.
			result  = ((Record.msgStr.equals("")) ? (true) : (false));
		}
		
		return result;
	}
	
	/**
	 * SETRequest No 2(子機デバイスIDシリアル番号)
	 */
	public synchronized boolean setRequest(XmlManager Parent, AttrRecord Record){
		boolean result  = true;

		if(OdVersion.CENCONTROLLER == true){
			String message = OpenDuetError.getErrXmlMsg(TAG_NAME, "0001");
			Record.msgStr  = Record.msgStr.concat(message + "\r\n");
			result		   = false;
		}else{
			for(int count = 0;count < Record.size();count++){
				String attrName			= Record.getAttrName(count);
				String attrValue		= Record.getAttrValue(count);
				
				if(AE_SERIAL_NUMBER.equals(attrName)) {
					// The value goes into slot 0 and its backup file; an empty value removes the
					// file instead.
					backupSerialNumber(0, attrValue);
				}else  {
					String message = OpenDuetError.getErrXmlMsg(attrName, "0101");
					Record.msgStr  = Record.msgStr.concat(message + "\r\n");
				}
			}
			result  = ((Record.msgStr.equals("")) ? (true) : (false));
		}
		
		return result;
	}
	
	/**
	 * 再起動(電源ON)時に呼び出されます.<br>
	 * 本オブジェクトのアプリ動作前の初期化を行ないます。<br> 
	 * @return 復旧結果(true/false)
	 */
	public boolean resume(){
		// resumeSerialNumber runs between init(true) and endRestore() of OpenDuet, and its result
		// is returned unchanged.
		init(true);
		
		boolean result = resumeSerialNumber();
		
		endRestore();
		
		return result;
	}
	
	/**
	 * 全子機（AeSubNo 1～4）のシリアル番号のチェックを行います.<br>
	 * @return 確認結果
	 */
	public boolean checkSerialNumberAll(){
		boolean result = true;
		
		// Every listed AeSubNo is checked even after a failure; the result is false if any check
		// fails, and true for an empty list.
		int[] aeSubNo = Manager.InsApportionManager.getEnableAeSubNo(false, true);
		
		for(int count=0; count<aeSubNo.length; count++){
			if(!checkSerialNumber(aeSubNo[count])){
				System.out.println("checkSerialNumber:F(" + aeSubNo[count] +")");
				result = false;
			}
		}
		
		if(result){
			System.out.println("checkSerialNumber:T");
		}
		
		return result;
	}
	
	/**
	 * 子機（AeSubNo 1～4）のシリアル番号のチェックを行います.<br>
	 * 業務コンとのシリアル番号のチェックを行い、一致するかを調べます.<br>
	 * AeSubNo 1～4の設定値は共通なため、異なる子機に同時刻にチェックしても問題ないことを前提とします.<br>
	 * (子機間で同じ通信構成を持たないとき)<br>
	 * @param	AeSubNo		子機のAeSubNo
	 * @return 確認結果
	 */
	public boolean checkSerialNumber(int AeSubNo){
		boolean result = true;

		// AeSubNo範囲確認
		if(!ApportionUtil.checkRange(AeSubNo, AE_SUB_NO_MIN, AE_SUB_NO_MAX)){
			// An AeSubNo outside 1 to 4 returns false at once, with no request sent and no alert
			// change.
			return false;
		}

		// シリアル番号取得
		String[] receiveSerial = sendGetRequestApportionSerial(AeSubNo);
		if(receiveSerial == null){
			// No reply, or a reply missing either attribute, returns false and leaves the alert as
			// it was.
			return false;
		}

		// Three outcomes: a reply matching this unit's number and the stored slot serial clears
		// the alert; a reply with an empty AeSerialNumber while the slot is also empty pairs the
		// unit (its serial is adopted, this unit's number is written to it, and the alert is
		// cleared even if that write fails); anything else raises the alert. Example: number "A",
		// slot 2 holding "X", reply {"A","X"} gives a match and returns true.
		if(OdVersion.Number.equals(receiveSerial[0]) && SerialNumber[AeSubNo].equals(receiveSerial[1])){
			// 正常

			// アラーム情報を通知
			if(InsAlertStatus.setAlertStatus(ALERT_CODE, AeSubNo, AE_SUB_NO_ZERO, false)){
				// MNet警報管理テーブルを更新
				Manager.InsMnetManager.setAlertStatus(ALERT_CODE, AeSubNo, AE_SUB_NO_ZERO, false);
			}
		}else if(receiveSerial[0].equals("") && SerialNumber[AeSubNo].equals("")){
			// シリアル番号をAE本体の子機デバイスIDシリアル番号に上書きします

			// 取得結果送信(AeSerialNumber)
			if(sendSetRequestApportionSerial(AeSubNo, OdVersion.Number)){
				// シリアル番号を保存
				backupSerialNumber(AeSubNo, receiveSerial[1]);

				// 他の子機のシリアル番号が取得したシリアル番号と同じ場合、シリアル番号を無効化に変更します
				for(int count=1; count<=AE_SUB_NO_MAX; count++){
					// After the slot adopts serial S, every other slot 1 to 4 still holding S is
					// set to DISABLE_SERIAL_NO; that slot is no longer empty, so its next check
					// cannot take the pairing branch.
					if(count != AeSubNo && SerialNumber[count].equals(receiveSerial[1])){
						backupSerialNumber(count, DISABLE_SERIAL_NO);
					}
				}
				
			}

			// アラーム情報を通知
			if(InsAlertStatus.setAlertStatus(ALERT_CODE, AeSubNo, AE_SUB_NO_ZERO, false)){
				// MNet警報管理テーブルを更新
				Manager.InsMnetManager.setAlertStatus(ALERT_CODE, AeSubNo, AE_SUB_NO_ZERO, false);
			}
		}else{
			// アラーム情報を通知
			if(InsAlertStatus.setAlertStatus(ALERT_CODE, AeSubNo, AE_SUB_NO_ZERO, true)){
				// MNet警報管理テーブルを更新
				Manager.InsMnetManager.setAlertStatus(ALERT_CODE, AeSubNo, AE_SUB_NO_ZERO, true);
			}

			// Example: slot 2 holds "X" and the reply is {"A","Y"}; the serials differ, so the
			// alert for slot 2 is raised and false is returned.
			result = false;
		}

		return result;
	}
	
	/*
	 *	子機のシリアル番号を取得して保存し、子機本体のシリアル番号を上書きします
	 *	(同じシリアル番号を持つ他の子機のシリアル番号は無効化に変更します)
	 * 	@param	AeSubNo		対象子機のAeSubNo
	 * 	return	処理結果(true/false)
	 */
	public boolean exchangeSerialNumber(int AeSubNo){
		// AeSubNo範囲確認
		if(!ApportionUtil.checkRange(AeSubNo, AE_SUB_NO_MIN, AE_SUB_NO_MAX)){
			// Unlike checkSerialNumber, the reported serial is adopted without comparing it to
			// what is stored.
			return false;
		}

		// シリアル番号取得
		String[] receiveSerial = sendGetRequestApportionSerial(AeSubNo);
		if(receiveSerial == null){
			// Without a complete reply nothing is stored and the alert is left unchanged.
			return false;
		}

		// シリアル番号をAE本体の子機デバイスIDシリアル番号に上書きします
		if(sendSetRequestApportionSerial(AeSubNo, OdVersion.Number)){
			// シリアル番号を保存
			backupSerialNumber(AeSubNo, receiveSerial[1]);

			// 他の子機のシリアル番号が取得したシリアル番号と同じ場合、シリアル番号を無効化に変更します
			for(int count=1; count<=AE_SUB_NO_MAX; count++){
				// Same deduplication as in checkSerialNumber, so a serial stays in one slot only.
				if(count != AeSubNo && SerialNumber[count].equals(receiveSerial[1])){
					backupSerialNumber(count, DISABLE_SERIAL_NO);
				}
			}

		}else{
			// If writing this unit's number to the sub unit fails, the slot and the alert both
			// stay as they were.
			return false;
		}
		
		// アラーム情報を通知
		if(InsAlertStatus.setAlertStatus(ALERT_CODE, AeSubNo, AE_SUB_NO_ZERO, false)){
			// MNet警報管理テーブルを更新
			Manager.InsMnetManager.setAlertStatus(ALERT_CODE, AeSubNo, AE_SUB_NO_ZERO, false);
		}

		// Reaching here means the write succeeded, the serial was stored and the alert was
		// cleared.
		return true;
	}
	
	/**
	 * 子機シリアル番号のGetRequestを行います.<br>
	 * @param	AeSubNo			対象子機
	 * @return	シリアル番号(レスポンスが無い場合、またはいずれかの値が無い場合はnull)
	 */
	public String[] sendGetRequestApportionSerial(int AeSubNo){

		// シリアル番号取得
		AttrRecord sendObject = new AttrRecord();
		// Both attributes are sent with "*" as the value, asking the sub unit to fill them in its
		// reply.
		sendObject.addElement(new Attr(AE_SERIAL_NUMBER,		"*"));
		sendObject.addElement(new Attr(AE_SUB_SERIAL_NUMBER,	"*"));
		XmlSender sender = XmlSender.getInstance(1);
		AttrRecord receiveObject = sender.sendGetRequest(AeSubNo, TAG_NAME, sendObject);
		if(receiveObject == null){
			// No response from the sub unit is reported as null.
			return null;
		}
		
		// 取得した値を取り出します
		String[] serial = new String[]{null, null};
		// Attributes are matched by name, in any order; a repeated name overwrites the earlier
		// value.
		for(int attrCount=0; attrCount<receiveObject.size(); attrCount++){
			String attrName	 = receiveObject.getAttrName(attrCount);
			String attrValue = receiveObject.getAttrValue(attrCount);
			if(AE_SERIAL_NUMBER.equals(attrName)){
				serial[0] = attrValue;
			}else if(AE_SUB_SERIAL_NUMBER.equals(attrName)){
				serial[1] = attrValue;
			}
			
		}

		// Both values must be present. Example: a reply with only AeSubSerialNumber="X" gives
		// {null,"X"}, so null is returned.
		return ((serial[0] != null && serial[1] != null) ? serial : null );
	}

	/**
	 * 子機本体のシリアル番号を上書きするためSetRequestを行います.<br>
	 * @param	AeSubNo			対象子機
	 * @param	AeSerialNumber	上書きするシリアル番号
	 * @return	true:成功		false:失敗
	 */
	public boolean sendSetRequestApportionSerial(int AeSubNo, String AeSerialNumber){
		if(AeSerialNumber == null){
			// A null serial returns false before any request is built.
			return false;
		}

		AttrRecord sendObject = new AttrRecord();
		sendObject.addElement(new Attr(AE_SERIAL_NUMBER, AeSerialNumber));
		XmlSender sender = XmlSender.getInstance(1);

		// The result is the sender's own success flag for the set request.
		return sender.sendSetRequest(AeSubNo, TAG_NAME, sendObject);
	}
	
	/**
	 * シリアル番号を保存します.<br>
	 * @param	AeSubNo			AeSubNo
	 * @param	AeSerialNumber	保存するシリアル番号
	 */
	private void backupSerialNumber(int AeSubNo, String AeSerialNumber){
		// The in-memory slot changes first, so it holds the new value even if the file step below
		// returns early.
		SerialNumber[AeSubNo] = AeSerialNumber;
		
		// The folder is chosen per slot from FileTb.FOLDER_APP_LOG_AE, so AeSubNo must also be a
		// valid index there.
		String     fileFolder = FileTb.FOLDER_APP_LOG_AE[AeSubNo];
		byte[]     fileByte	  = null;
		
		if(AeSerialNumber != null && !AeSerialNumber.equals("")){
			try{
				// File layout is the version line then the serial line, each ending with "\n"; for
				// "X" the bytes are "0\nX\n", the form resumeSerialNumber expects.
				fileByte = (VERSION + "\n" + 
							AeSerialNumber + "\n"
							).getBytes(CHAR_ENCODE);
			}catch(UnsupportedEncodingException e){
				// If the encoding is unavailable, no file request is made and only memory holds
				// the new value.
				return;
			}

			FileWriteAccess file = null;
			file = new FileWriteAccess(fileFolder, SFN_KEY, fileByte);
			// The write is handed to the file manager as a request.
			Manager.InsFileManager.setRequest(file);
		}else{
			// A null or empty serial deletes the file, so after a restart that slot stays "".
			FileRemoveAccess file = new FileRemoveAccess(fileFolder, SFN_KEY);
			Manager.InsFileManager.setRequest(file);
		}
	}
	
	/**
	 * シリアル番号を復元します.<br>
	 */
	private boolean resumeSerialNumber(){
		boolean	result			= true;
		byte[]	fileByte		= null;
		String  backupString	= null;
		
		// Slot 0 is restored as well as slots 1 to 4.
		for(int AeSubNo=0; AeSubNo<=AE_SUB_NO_MAX; AeSubNo++){
			String folder  = FileTb.FOLDER_APP_LOG_AE[AeSubNo];
			
			// 退避ファイルの存在確認
			FileExistAccess existAccess = new FileExistAccess(folder, SFN_KEY);
			Manager.InsFileManager.getRequest(existAccess);
			// A missing file is not a failure and leaves the slot at its current value; a null
			// from getExist does not match FALSE, so reading is still attempted.
			if(Boolean.FALSE.equals(existAccess.getExist())){
				continue;
			}else{
				// ファイルの読込
				fileByte = null;
				FileReadAccess read = new FileReadAccess(folder, SFN_KEY);
				Manager.InsFileManager.getRequest(read);
				fileByte = read.getData();
				// Empty or unread data marks the result as failed but the remaining slots are
				// still restored.
				if(fileByte == null || fileByte.length == 0){
					result = false;
					continue;
				}

				// 復元
				try{
					backupString = new String(fileByte, CHAR_ENCODE);
				}catch(UnsupportedEncodingException e){
					// An encoding failure ends restoration at once, leaving later slots
					// unrestored.
					return false;
				}

				try{
					BufferedReader reader = new BufferedReader(new StringReader(backupString));
					// The first line must equal VERSION and a second line must exist; only then is
					// the slot set and result left untouched.
					if(VERSION.equals(reader.readLine())){
						String serialNumber = reader.readLine();
						if(serialNumber != null){
							SerialNumber[AeSubNo] = serialNumber;
							continue;
						}
					}
				}catch(IOException e){
				}

				// Reached on a version mismatch, a missing serial line or a read error; the slot
				// keeps its previous value.
				result = false;
			}
		}
		
		return result;
	}
}
