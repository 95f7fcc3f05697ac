/*
 * Serves and issues requests for the ApportionFile tag, whose records pair a file name with a hash
 * kept in FileIndex per AeSubNo, file type and time. On the serving side, the single-record
 * getRequest looks up one entry, the table getRequest lists every entry, and setRequest removes
 * the listed entries. Each of these validates attributes and appends coded errors to the request's
 * msgStr, and success means msgStr stayed empty. On the requesting side, the public
 * getRequestApportionFile, getRequestApportionFileList and setRequestApportionFileList methods
 * build the same attributes. They send them to an instance through XmlSender and turn the response
 * into ApportionFileRecord objects.
 */
package belvinor.apportion.database;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.communication.XmlSender;

public class ApportionFile extends OpenDuet
{
	private static final String TAG_NAME     = "ApportionFile";
	private static final String LIST_NAME    = "ApportionFileList";
	private static final String AE_SUB_NO    = "AeSubNo";
	private static final String FILE_TYPE    = "FileType";
	private static final String YEAR         = "Year";
	private static final String MONTH        = "Month";
	private static final String DAY          = "Day";
	private static final String HOUR         = "Hour";
	private static final String MINUTE       = "Minute";
	private static final String FILE_NAME    = "FileName";
	private static final String HASH         = "Hash";

	private ApportionFile()
	{
		super();
		// Sets the inherited TagName; the public constructor chains here first and then sets
		// Manager, which the requesting methods read.
		TagName = TAG_NAME;
	}

	//--------------------------------------------------------------
	// コンストラクタ
	//--------------------------------------------------------------
	public ApportionFile(XmlDeliverer xmlDeliverer)
	{
		this();
		this.Manager = xmlDeliverer;		
	}

	// ----------------
	// 個別取得
	// ----------------
	public synchronized boolean getRequest(XmlManager xm, AttrRecord attrRecord)
	{
		// 属性値初期化
		String aeSubNoStr       = null;
		String fileTypeStr      = null;
		String yearStr          = null;
		String monthStr         = null;
		String dayStr           = null;
		String hourStr          = null;
		String minuteStr        = null;
		// Only the positions of FileName and Hash are kept: their incoming values are ignored and
		// replaced with the looked-up ones before returning.
		int fileNameIndex = -1;
		int hashIndex     = -1;

		// リクエスト属性値の抽出
		int i;
		for (i = 0; i < attrRecord.size(); i++)
		{
			String attrName  = attrRecord.getAttrName(i);
			String attrValue = attrRecord.getAttrValue(i);

			if (AE_SUB_NO.equals(attrName))
				aeSubNoStr  = attrValue;
			else if (FILE_TYPE.equals(attrName))
				fileTypeStr = attrValue;
			else if (YEAR.equals(attrName))
				yearStr     = attrValue;
			else if (MONTH.equals(attrName))
				monthStr    = attrValue;
			else if (DAY.equals(attrName))
				dayStr      = attrValue;
			else if (HOUR.equals(attrName))
				hourStr     = attrValue;
			else if (MINUTE.equals(attrName))
				minuteStr   = attrValue;
			else if (FILE_NAME.equals(attrName))
				fileNameIndex = i;
			else if (HASH.equals(attrName))
				hashIndex = i;
			else
			{
				// 未サポートエラー
				String errMsg = OpenDuetError.getErrXmlMsg(attrName ,"0101");
				// Unknown attributes are reported but do not stop parsing, so the record is still
				// filled in and only the return value shows the error.
				attrRecord.msgStr += errMsg + "\r\n";
			}
		}

		// 属性有無のチェック
		if (aeSubNoStr == null)
		{
			String errMsg = OpenDuetError.getErrXmlMsg(AE_SUB_NO ,"0102");
			attrRecord.msgStr += errMsg + "\r\n";
			return false;
		}
		if (fileTypeStr == null)
		{
			String errMsg = OpenDuetError.getErrXmlMsg(FILE_TYPE ,"0102");
			attrRecord.msgStr += errMsg + "\r\n";
			return false;
		}
		if (yearStr == null)
		{
			String errMsg = OpenDuetError.getErrXmlMsg(YEAR ,"0102");
			attrRecord.msgStr += errMsg + "\r\n";
			return false;
		}
		if (monthStr == null)
		{
			String errMsg = OpenDuetError.getErrXmlMsg(MONTH ,"0102");
			attrRecord.msgStr += errMsg + "\r\n";
			return false;
		}
		
		// Required attributes depend on the type: a monthly type needs only AeSubNo, FileType,
		// Year and Month, a daily type adds Day, and any other type also needs Hour and Minute. An
		// unknown type skips these presence checks and is rejected further down.
		String fileType = FileTypeTable.getType(fileTypeStr);
		if ((fileType != null) && (!FileTypeTable.isTypeMo(fileType)))
		{
			if (dayStr == null)
			{
				String errMsg = OpenDuetError.getErrXmlMsg(DAY ,"0102");
				attrRecord.msgStr += errMsg + "\r\n";
				return false;
			}
			if (!FileTypeTable.isTypeD(fileType))
			{
				if (hourStr == null)
				{
					String errMsg = OpenDuetError.getErrXmlMsg(HOUR ,"0102");
					attrRecord.msgStr += errMsg + "\r\n";
					return false;
				}
				if (minuteStr == null)
				{
					String errMsg = OpenDuetError.getErrXmlMsg(MINUTE ,"0102");
					attrRecord.msgStr += errMsg + "\r\n";
					return false;
				}
			}
		}

		// 属性範囲のチェック
		Integer aeSubNo = ApportionUtil.parseAeSubNo(aeSubNoStr, true);
		// A value parseAeSubNo cannot accept is reported as out of range; AeSubNo 0 is accepted
		// only together with a meter file type.
		if (aeSubNo == null)
		{
			String errMsg = OpenDuetError.getErrXmlMsg(AE_SUB_NO + "[" + aeSubNoStr + "]", "0201");
			attrRecord.msgStr += errMsg + "\r\n";
			return false;
		}
		else if (aeSubNo.intValue() == 0)
		{
			if (!FileTypeTable.isTypeMeter(fileType))
			{
				String errMsg = OpenDuetError.getErrXmlMsg(FILE_TYPE + "[" + fileTypeStr + "]", "0201");
				attrRecord.msgStr += errMsg + "\r\n";
				return false;
			}
		}

		if (fileType == null) {
			String errMsg = OpenDuetError.getErrXmlMsg(FILE_TYPE + "[" + fileTypeStr + "]", "0201");
			attrRecord.msgStr += errMsg + "\r\n";
			return false;
		}

		Integer year = ApportionUtil.parseYear(yearStr);
		if (year == null)
		{
			String errMsg = OpenDuetError.getErrXmlMsg(YEAR + "[" + yearStr + "]", "0201");
			attrRecord.msgStr += errMsg + "\r\n";
			return false;
		}
		Integer month = ApportionUtil.parseMonth(monthStr);
		if (month == null)
		{
			String errMsg = OpenDuetError.getErrXmlMsg(MONTH + "[" + monthStr + "]", "0201");
			attrRecord.msgStr += errMsg + "\r\n";
			return false;
		}
		// A monthly type keeps day 1 of the given month as its key date; other types replace it
		// below, and a null from parseDate is reported against Day.
		Calendar date = ApportionUtil.parseDate(year, month, new Integer(1));
		if (!FileTypeTable.isTypeMo(fileType))
		{
			Integer day = ApportionUtil.parseDay(dayStr);
			if (day == null)
			{
				String errMsg = OpenDuetError.getErrXmlMsg(DAY + "[" + dayStr + "]", "0201");
				attrRecord.msgStr += errMsg + "\r\n";
				return false;
			}
			date = ApportionUtil.parseDate(year, month, day);
			if (date == null)
			{
				String errMsg = OpenDuetError.getErrXmlMsg(DAY + "[" + dayStr + "]", "0201");
				attrRecord.msgStr += errMsg + "\r\n";
				return false;
			}
			if (!FileTypeTable.isTypeD(fileType))
			{
				Integer hour = ApportionUtil.parseHour(hourStr);
				if (hour == null)
				{
					String errMsg = OpenDuetError.getErrXmlMsg(HOUR + "[" + hourStr + "]", "0201");
					attrRecord.msgStr += errMsg + "\r\n";
					return false;
				}

				Integer minute = ApportionUtil.parseMinute(minuteStr);
				if (minute == null)
				{
					String errMsg = OpenDuetError.getErrXmlMsg(MINUTE + "[" + minuteStr + "]", "0201");
					attrRecord.msgStr += errMsg + "\r\n";
					return false;
				}

				// Types that are neither monthly nor daily use a date-time from parseDateTime30; a
				// null from it is reported against Minute.
				date = ApportionUtil.parseDateTime30(year, month, day, hour, minute);
				if (date == null)
				{
					String errMsg = OpenDuetError.getErrXmlMsg(MINUTE + "[" + minuteStr + "]", "0201");
					attrRecord.msgStr += errMsg + "\r\n";
					return false;
				}
			}
		}

		// ファイル情報の取得
		FileIndex fileIndex = FileIndex.getInstance();
		String dateStr = StringUtil.toDateTimeString(date);
		FileIndexRecord fileIndexRecord = fileIndex.getRecord(aeSubNo, fileType, dateStr);

		// A missing index entry is not an error: FileName and Hash then come back as empty
		// strings.
		if (fileIndexRecord == null)
		{
			fileIndexRecord = new FileIndexRecord("", "", "");
		}

		if (fileNameIndex > -1) attrRecord.setAttrValue(fileNameIndex, fileIndexRecord.getFileName());
		if (hashIndex > -1) attrRecord.setAttrValue(hashIndex, fileIndexRecord.getHash());

		// The result is false if any error, including an unknown attribute, was appended earlier,
		// even though the values were written.
		return attrRecord.msgStr.equals("");
	}

	// ----------------
	// 一括取得
	// ----------------
	public synchronized boolean getRequest(XmlManager xm, AttrTable attrTable)
	{
		String listName = attrTable.tableName;
		// Only the ApportionFileList table is supported; any other table name gets error 0001 and
		// nothing else is done.
		if (LIST_NAME.equals(listName))
		{
			getApportionFileList(attrTable);
		}
		else
		{
			// 未サポートエラー
			String errMsg = OpenDuetError.getErrXmlMsg(listName ,"0001");
			attrTable.msgStr += errMsg + "\r\n";
		}

		return attrTable.msgStr.equals("");
	}

	// ----------------
	// 一括設定
	// ----------------
	public synchronized boolean setRequest(XmlManager xm, AttrTable attrTable)
	{
		String listName = attrTable.tableName;
		if (LIST_NAME.equals(listName))
		{
			setApportionFileList(attrTable);
		}
		else
		{
			// 未サポートエラー
			String errMsg = OpenDuetError.getErrXmlMsg(listName ,"0001");
			attrTable.msgStr += errMsg + "\r\n";
		}

		return attrTable.msgStr.equals("");
	}

	//--------------------------------------------------------------------------------------------------------------------------
	// 占有更新ファイル情報リスト取得
	//--------------------------------------------------------------------------------------------------------------------------
	public Vector getRequestApportionFileList(int insId, int aeSubNo, String fileType)
	{
		// サービス対象ファイルのチェック
		if ((fileType == null) || (FileTypeTable.getIndex(fileType) == -1))
		{
			// A null result means failure: an unknown type, an instance failing checkRange or
			// flagged by isEclErrorResponse, or no response. An empty Vector, returned for
			// AppB30Mi when the instance is not a BACnet version, means there is nothing to list.
			return null;
		}
		// 30分データ対応確認
		if ("AppB30Mi".equals(fileType) && !Manager.InsApportionManager.InsVersionCheck.isBACnetVersion(insId) )
		{
			// 非対応の場合は空のリストを応答する
			return new Vector();
		}
		// 状態チェック
		if (!ApportionUtil.checkRange(insId, 0, 4) || Manager.InsApportionManager.isEclErrorResponse(insId))
		{
			return null;
		}

		AttrTable requestAttrTable = new AttrTable(LIST_NAME);
		requestAttrTable.listAttr.addElement(new Attr(AE_SUB_NO, Integer.toString(aeSubNo)));
		// The type is upper-cased with Locale.ENGLISH so the sent text does not depend on the
		// default locale.
		requestAttrTable.listAttr.addElement(new Attr(FILE_TYPE, fileType.toUpperCase(Locale.ENGLISH)));

		XmlSender xmlSender = XmlSender.getInstance(1);
		AttrTable responseAttrTable = xmlSender.sendGetRequest(insId, TAG_NAME, requestAttrTable);
		if (responseAttrTable == null)
		{
			return null;
		}

		Vector responseRecordList = new Vector();
		for (int i = 0; i < responseAttrTable.record.size(); i++)
		{
			ApportionFileRecord responseRecord = ApportionFileRecord.getApportionFileRecord(responseAttrTable.getAttrRecord(i));
			// Records that ApportionFileRecord cannot convert come back as null and are skipped,
			// so the list may be shorter than the response.
			if (responseRecord == null)
			{
				continue;
			}

			responseRecordList.addElement(responseRecord);
		}

		return responseRecordList;
	}

	//--------------------------------------------------------------------------------------------------------------------------
	// 占有更新ファイル情報取得
	//--------------------------------------------------------------------------------------------------------------------------
	public ApportionFileRecord getRequestApportionFile(int insId, int aeSubNo, String fileType, Calendar date)
	{
		// サービス対象ファイルのチェック
		if ((fileType == null) || (date == null) || (FileTypeTable.getIndex(fileType) == -1))
		{
			// Returns null on an unknown type, a null date, an instance failing checkRange or
			// flagged by isEclErrorResponse, or no response.
			return null;
		}

		// 状態チェック
		if (!ApportionUtil.checkRange(insId, 0, 4) || Manager.InsApportionManager.isEclErrorResponse(insId))
		{
			return null;
		}

		// The date is cloned because the 30-minute case below may move it back a day, which must
		// not alter the caller's Calendar.
		Calendar checkDate = (Calendar) date.clone();
		int hour   = checkDate.get(Calendar.HOUR_OF_DAY);
		int minute = checkDate.get(Calendar.MINUTE);
		// For 30-minute types midnight is sent as hour 24 of the previous day: 00:00 on the first
		// of a month becomes the last day of the prior month, hour 24, minute 0.
		if (FileTypeTable.isType30Mi(fileType))
		{
			if ((hour == 0) && (minute == 0))
			{
				hour = 24;
				checkDate.add(Calendar.DAY_OF_MONTH, -1);
			}
		}
		int year   = checkDate.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so one is added to send months 1 to 12.
		int month  = checkDate.get(Calendar.MONTH) + 1;
		int day    = checkDate.get(Calendar.DAY_OF_MONTH);

		AttrRecord requestAttrRecord = new AttrRecord();
		requestAttrRecord.addElement(new Attr(AE_SUB_NO,  Integer.toString(aeSubNo)));
		requestAttrRecord.addElement(new Attr(FILE_TYPE,  fileType.toUpperCase(Locale.ENGLISH)));
		requestAttrRecord.addElement(new Attr(YEAR,       Integer.toString(year)));
		requestAttrRecord.addElement(new Attr(MONTH,      Integer.toString(month)));
		requestAttrRecord.addElement(new Attr(DAY,        Integer.toString(day)));
		requestAttrRecord.addElement(new Attr(HOUR,       Integer.toString(hour)));
		requestAttrRecord.addElement(new Attr(MINUTE,     Integer.toString(minute)));
		// FileName and Hash are sent as "*"; getRequest(AttrRecord) above records only their
		// positions and overwrites their values with the indexed ones.
		requestAttrRecord.addElement(new Attr(FILE_NAME,  "*"));
		requestAttrRecord.addElement(new Attr(HASH,       "*"));

		XmlSender xmlSender = XmlSender.getInstance(1);
		AttrRecord responseAttrRecord = xmlSender.sendGetRequest(insId, TAG_NAME, requestAttrRecord);
		if (responseAttrRecord == null)
		{
			return null;
		}

		return ApportionFileRecord.getApportionFileRecord(responseAttrRecord);
	}

	//--------------------------------------------------------------------------------------------------------------------------
	// 占有更新ファイル情報リスト設定
	//--------------------------------------------------------------------------------------------------------------------------
	public boolean setRequestApportionFileList(int insId, int aeSubNo, String fileType, Vector recordList)
	{
		// サービス対象ファイルのチェック
		if ((fileType == null) || (recordList == null) || (FileTypeTable.getIndex(fileType) == -1))
		{
			// Fails only for a null type or list, or a type unknown to FileTypeTable.
			return false;
		}
		// 30分データ対応確認
		if ("AppB30Mi".equals(fileType) && !Manager.InsApportionManager.InsVersionCheck.isBACnetVersion(insId) )
		{
			// 非対応の場合は成功として扱う
			return true;
		}

		// 空の場合はエラーとせずにスルーする
		if (recordList.isEmpty())
		{
			// An empty list sends nothing and counts as success, like the unsupported AppB30Mi
			// case above.
			return true;
		}

		// 状態チェック
		if (!ApportionUtil.checkRange(insId, 0, 4))
		{
			// Only checkRange is tested here; unlike the get methods, isEclErrorResponse is not
			// consulted.
			return false;
		}

		AttrTable requestAttrTable = new AttrTable(LIST_NAME);
		// The record name must be ApportionFileRecord, since setApportionFileList refuses a table
		// under any other record name.
		requestAttrTable.recordName = "ApportionFileRecord";
		requestAttrTable.listAttr.addElement(new Attr(AE_SUB_NO, Integer.toString(aeSubNo)));
		requestAttrTable.listAttr.addElement(new Attr(FILE_TYPE, fileType.toUpperCase(Locale.ENGLISH)));
		for (Enumeration e = recordList.elements(); e.hasMoreElements();)
		{
			// Each element must be a FileRecordInterface; any other element type throws
			// ClassCastException.
			FileRecordInterface fileRecord = (FileRecordInterface)e.nextElement();
			requestAttrTable.record.addElement(ApportionFileRecord.getApportionFileRecord(fileRecord).getAttrRecord());
		}

		XmlSender xmlSender = XmlSender.getInstance(1);
		boolean isSuccess = xmlSender.sendSetRequest(insId, TAG_NAME, requestAttrTable);

		return isSuccess;
	}
	
	// ------------------------------------------------------
	// 占有更新ファイルリストの取得要求(テーブル取得情報取得)
	// ------------------------------------------------------
	private boolean getApportionFileList(AttrTable attrTable)
	{
		// リクエストからAeSubNoと、ファイルタイプを取得する
		String aeSubNoStr    = null;
		String fileTypeStr   = null;

		int i;
		// Only AeSubNo and FileType are read from the list attributes; any other name adds 0101
		// but parsing goes on.
		for (i = 0; i < attrTable.getListAttr().size(); i++)
		{
			String attrName  = attrTable.getListAttr().getAttrName(i);
			String attrValue = attrTable.getListAttr().getAttrValue(i);

			if (AE_SUB_NO.equals(attrName))
				aeSubNoStr = attrValue;
			else if (FILE_TYPE.equals(attrName))
				fileTypeStr = attrValue;
			else
			{
				// 未サポートエラー
				String errMsg = OpenDuetError.getErrXmlMsg(attrName ,"0101");
				attrTable.msgStr += errMsg + "\r\n";
			}
		}

		// 属性有無のチェック
		if (aeSubNoStr == null)
		{
			String errMsg = OpenDuetError.getErrXmlMsg(AE_SUB_NO ,"0102");
			attrTable.msgStr += errMsg + "\r\n";
			return false;
		}
		if (fileTypeStr == null)
		{
			String errMsg = OpenDuetError.getErrXmlMsg(FILE_TYPE ,"0102");
			attrTable.msgStr += errMsg + "\r\n";
			return false;
		}
		
		// 属性範囲のチェック
		Integer aeSubNo = ApportionUtil.parseAeSubNo(aeSubNoStr, true);
		// AeSubNoが範囲外
		if (aeSubNo == null)
		{
			String errMsg = OpenDuetError.getErrXmlMsg(AE_SUB_NO + "[" + aeSubNoStr + "]", "0201");
			attrTable.msgStr += errMsg + "\r\n";
			return false;
		}

		// ファイルタイプ
		String fileType = FileTypeTable.getType(fileTypeStr);
		if (fileType == null)
		{
			String errMsg = OpenDuetError.getErrXmlMsg(FILE_TYPE + "[" + fileTypeStr + "]", "0201");
			attrTable.msgStr += errMsg + "\r\n";
			return false;
		}
		// AeSubNo 0 is allowed only with meter file types, as in the single-record request.
		if (aeSubNo.intValue() == 0)
		{
			if (!FileTypeTable.isTypeMeter(fileType))
			{
				String errMsg = OpenDuetError.getErrXmlMsg(FILE_TYPE + "[" + fileTypeStr + "]", "0201");
				attrTable.msgStr += errMsg + "\r\n";
				return false;
			}
		}

		// ファイル一覧をTableのレコードに変換する
		attrTable.record.removeAllElements();
		// Any records sent in the request are discarded and replaced with one record per FileIndex
		// entry for this AeSubNo and type.
		attrTable.recordName = "ApportionFileRecord";

		// This path obtains the index through createInstance with Manager, while the other methods
		// use getInstance.
		FileIndex   fileIndex  = FileIndex.createInstance(this.Manager);
		Vector      fileList   = fileIndex.getFileList(aeSubNo, fileType);
		
		for ( i = 0 ; i < fileList.size() ; i++){
			ApportionFileRecord   fileRecord  = ApportionFileRecord.getApportionFileRecord((FileIndexRecord)fileList.elementAt(i));
			attrTable.record.addElement(fileRecord.getAttrRecord());			
		}
		

		// Records are filled even when an unknown list attribute was reported, but the result is
		// then false.
		return attrTable.msgStr.equals("");
	}


	//----------------------------------------------
	// 占有更新ファイルリストの設定要求(テーブル取得情報取出)
	//----------------------------------------------
	private boolean setApportionFileList( AttrTable attrTable){

		// テーブル属性のチェック
		if (! "ApportionFileRecord".equals(attrTable.recordName))
		{
			// A table whose recordName is not ApportionFileRecord is refused with 0001, reported
			// under that record name, before any attribute is read.
			String errMsg = OpenDuetError.getErrXmlMsg(attrTable.recordName,"0001");
			attrTable.msgStr += errMsg + "\r\n";
			return false;
		}
		// リクエストからAeSubNoと、ファイルタイプを取得する
		String aeSubNoStr   = null;
		String fileTypeStr  = null;
		
		int i;
		for (i = 0; i < attrTable.getListAttr().size(); i++)
		{
			// 属性値の例外チェック
			String attrName  = attrTable.getListAttr().getAttrName(i);
			String attrValue = attrTable.getListAttr().getAttrValue(i);

			if (AE_SUB_NO.equals(attrName))
				aeSubNoStr    = attrValue;
			else if (FILE_TYPE.equals(attrName))
				fileTypeStr   = attrValue;
			else
			{
				// 未サポートプロパティエラー
				String errMsg = OpenDuetError.getErrXmlMsg( attrName, "0101");
				attrTable.msgStr += errMsg + "\r\n";
			}
		}

		// 属性値ないエラーチェック
		// AeSubNoがない場合
		if (aeSubNoStr == null)
		{
			String errMsg = OpenDuetError.getErrXmlMsg( AE_SUB_NO, "0102");
			attrTable.msgStr += errMsg + "\r\n";
			return false;
		}
		// ファイルタイプがない場合
		if (fileTypeStr == null)
		{
			String errMsg = OpenDuetError.getErrXmlMsg( FILE_TYPE, "0102");
			attrTable.msgStr += errMsg + "\r\n";
			return false;
		}
		
		// AttrTableのRecordに対して判定を行うので、この位置での属性値範囲のチェックを行う。
		Integer aeSubNo = ApportionUtil.parseAeSubNo(aeSubNoStr, true);
		// AeSubNoが範囲外
		if (aeSubNo == null)
		{
			String errMsg = OpenDuetError.getErrXmlMsg( AE_SUB_NO + "[" + aeSubNoStr + "]","0201");
			attrTable.msgStr += errMsg + "\r\n";
			return false;
		}

		// ファイルタイプ
		String fileType = FileTypeTable.getType(fileTypeStr);
		if (fileType == null)
		{
			String errMsg = OpenDuetError.getErrXmlMsg( FILE_TYPE + "[" + fileTypeStr + "]","0201");
			attrTable.msgStr += errMsg + "\r\n";
			return false;
		}
		if (aeSubNo.intValue() == 0){
			
			if(!FileTypeTable.isTypeMeter(fileType)){
				
				String errMsg = OpenDuetError.getErrXmlMsg( FILE_TYPE + "[" + fileTypeStr + "]","0201");
				attrTable.msgStr += errMsg + "\r\n";
				return false;
			}
		}

		// Tableのレコードごとにファイル情報を削除する
		FileIndex   fileIndex  = FileIndex.getInstance();

		// Errors for a bad record go into that record's own msgStr, not the table's, so procOk
		// carries the failure into the result.
		boolean procOk = true;
		for (Enumeration e = attrTable.record.elements(); e.hasMoreElements();){

			// A record that fails parsing is skipped and the rest are still removed, so a request
			// that partly fails can still change the index.
			ApportionFileRecord   fileRecord  = parseTableRecord((AttrRecord)e.nextElement());

			if( fileRecord == null){

				// エラー状態なので次へ
				procOk = false;
				continue;
			}
			// The entry to remove is matched by AeSubNo, type, file name and hash together.
			fileIndex.removeRecord(aeSubNo.intValue(), fileType, fileRecord.getFileName(),  fileRecord.getHash());
		}

		return attrTable.msgStr.equals("") && procOk;
	}

	//---------------------------------------
	// 占有更新ファイルリスト情報(テーブル属性取得)の取出
	//---------------------------------------
	private ApportionFileRecord parseTableRecord(AttrRecord attrRecord)
	{
		// Returns null for a null record, a missing FileName or Hash, or an empty one; errors are
		// written to the record's msgStr.
		if (attrRecord == null)
		{
			return null;
		}

		// 属性値初期化
		String fileNameStr       = null;
		String hashStr           = null;

		// リクエスト属性値の抽出
		for (int i = 0; i < attrRecord.size(); i++)
		{
			String attrName  = attrRecord.getAttrName(i);
			String attrValue = attrRecord.getAttrValue(i);

			// Any attribute other than FileName and Hash adds 0101 but does not invalidate the
			// record, so it is still returned when both are present and non-empty.
			if (attrName.equals( FILE_NAME ) )
				fileNameStr = attrValue;
			else if (attrName.equals( HASH ) )
				hashStr = attrValue;
			else
			{
				// 未サポートエラー
				String errMsg = OpenDuetError.getErrXmlMsg( attrName, "0101");
				attrRecord.msgStr += errMsg + "\r\n";
			}
		}

		// 属性有無のチェック
		if ( fileNameStr == null)
		{
			// 属性値なしエラー
			String errMsg = OpenDuetError.getErrXmlMsg( FILE_NAME, "0102");
			attrRecord.msgStr += errMsg + "\r\n";
			return null;
		}
		if ( hashStr == null)
		{
			// 属性値なしエラー
			String errMsg = OpenDuetError.getErrXmlMsg( HASH, "0102");
			attrRecord.msgStr += errMsg + "\r\n";
			return null;
		}

		// 属性範囲のチェック
		if ( fileNameStr.length() == 0)
		{
			// 属性値範囲外(無)エラー
			String errMsg = OpenDuetError.getErrXmlMsg( FILE_NAME + "[]", "0201");
			attrRecord.msgStr += errMsg + "\r\n";
			return null;
		}

		if ( hashStr.length() == 0)
		{
			// 属性値範囲外(無)エラー
			String errMsg = OpenDuetError.getErrXmlMsg( HASH + "[]", "0201");
			attrRecord.msgStr += errMsg + "\r\n";
			return null;
		}

		ApportionFileRecord apportionFile = new ApportionFileRecord(fileNameStr, hashStr);
		return apportionFile;
	}
}
