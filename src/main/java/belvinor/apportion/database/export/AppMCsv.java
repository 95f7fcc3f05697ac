/*
 * Exports per-meter apportioned conversion data as a CSV. setParam decodes the fixed-layout
 * FtpCommand into a term type (30-minute, day or month) and a from/to range. preProcess reads the
 * matching data files for five groups into AppMDataTable and totals them into SummaryTable. The
 * write methods then emit a header, a period line, one summary row per unit key and one detail row
 * per unit and timestamp. Both tables are keyed by the string group-unit-type, and sorting these
 * keys fixes the row order; the header's error flag and the period line's first and last times are
 * only filled in by preProcess, so it has to run before those writers.
 */
package belvinor.apportion.database.export;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.FileIndex;
import belvinor.apportion.database.OdVersion;
import belvinor.apportion.database.StringUtil;
import belvinor.apportion.database.data.AppM30MiData;
import belvinor.apportion.database.data.AppMDData;
import belvinor.apportion.database.data.AppMData;
import belvinor.apportion.database.data.AppMDataRecord;
import belvinor.apportion.database.data.AppMMoData;
import belvinor.apportion.database.setting.MeasureRecord;

/**
 * 計量機毎の按分時換算のCSVファイル出力クラス
 */
public class AppMCsv extends AbstractCsv {
    //-----------------------------------------------------------------
    // 定数定義
    //-----------------------------------------------------------------
   private static final int   LANG   = (OdVersion.JAPANESE ? 0 : 1);
    
    // コマンド
    private static final String COMMAND_APP_MC_30MI   = "App_MC_30m";
    private static final String COMMAND_APP_MC_D   = "App_MC_D";
    private static final String COMMAND_APP_MC_MO   = "App_MC_M";
    // 制御コード
    private static final String CTRL_CODE = "611";
    /**
     * Every two-element text array in this class is indexed by LANG, 0 for Japanese and 1 for
     * English.
     */
    private static final String[] TITLE = new String[] {
        "按分計算結果(計量計)"
        ,"Apportioned calculation results (Metering device)"
    };

    private static final String[] TEXT_HAS_ERROR = new String[] {
        "異常データあり", "Error data exist."
    };

    private static final String[] TITLE_TERM ={
        "期間：", "Time period:",
    };

    private static final String[] TITLE_COUNT_NAME = new String[] {
        "計量計名称", "Metering device name"
    };

    private static final String[] TITLE_ADDRESS = new String[] {
        "ユニットアドレス", "Unit address"
    };

    private static final String[] TITLE_DATE = new String[] {
        "日付", "Date"
    };

    private static final String[] TITLE_COUNT = new String[] {
        "計量値", "Measurement value"
    };

    private static final String[] TITLE_UNIT = new String[] {
        "単位", "Measurement unit"
    };

    private static final String[] TITLE_STATUS = new String[] {
        "ステータス", "Status"
    };

    /**
     * The first index is LANG and the second is the unit price number minus one, so prices 1 to 5
     * use entries 0 to 4.
     */
    private static final String[][] TITLE_CORE_INDEX = new String[][] {
        {"(料金単価1)", "(料金単価2)", "(料金単価3)", "(料金単価4)", "(料金単価5)"},
        {"(Unit price 1)", "(Unit price 2)", "(Unit price 3)", "(Unit price 4)", "(Unit price 5)"}
    };

    private static final String[] UNIT_YEAR = new String[] {
        "[年]", "[Year]"
    };

    private static final String[] UNIT_MONTH = new String[] {
        "[月]", "[Month]"
    };

    private static final String[] UNIT_DAY = new String[] {
        "[日]", "[Day]"
    };

    private static final String[] UNIT_HOUR = new String[] {
        "[時]", "[Hour]"
    };

    private static final String[] UNIT_MINUTE = new String[] {
        "[分]", "[Minute]"
    };
   
    // 期間コード
    private static final int TERM_TYPE_30MI  = 1;
    /**
     * The term type chosen in setParam picks the file key in getFileNames, the reader class in
     * getAppMData and the timestamp key format in addAppMDataRecord.
     */
    private static final int TERM_TYPE_D = 2;
    private static final int TERM_TYPE_MO = 3;

    // ステータス
    private static final byte STATUS_NORMAL = 0;
    /**
     * Only this status sets HasError in initSummaryTable.
     */
    private static final byte STATUS_ERROR = 1;
    private static final byte STATUS_MAINTAINED = 2;
    private static final byte STATUS_CARRYOVER = 3;
    private static final byte STATUS_NOT_SET = -1;
    
    /**
     * Paired position by position with STATUS_ALL_S, and both arrays are handed to
     * ApportionUtil.getString with a record's status, so they must keep the same length and order;
     * normal and not-set both print as empty, error as -1, carry-over as -2 and maintained as -3.
     */
    private static final int[] STATUS_ALL_I = new int[] {
        STATUS_NORMAL, STATUS_ERROR, STATUS_MAINTAINED, STATUS_CARRYOVER 
            ,STATUS_NOT_SET
    };
    private static final String STATUS_NORMAL_S = "";
    private static final String STATUS_ERROR_S = "-1";
    private static final String STATUS_MAINTAINED_S = "-3";
    private static final String STATUS_CARRYOVER_S = "-2";
    private static final String STATUS_NOT_SET_S = "";
    private static final String[] STATUS_ALL_S = new String[] {
        STATUS_NORMAL_S, STATUS_ERROR_S, STATUS_MAINTAINED_S, STATUS_CARRYOVER_S
            ,STATUS_NOT_SET_S
    };

    // 単位
    private static final String UNIT_KWH_S = "kWh";
    private static final String UNIT_M3_S   = "m3";
    private static final String UNIT_MJ_S = "MJ";
    private static final String UNIT_OTHER_S = "--";
    private static final String UNIT_NONE_S = "";
    /**
     * Passed to ApportionUtil.getString alongside MeasureRecord.UNIT_ALL_I and a unit code from
     * InsAppMcpData, so its order has to match that array's order.
     */
    private static final String[] UNIT_ALL_S = new String[] {
        UNIT_KWH_S, UNIT_M3_S, UNIT_MJ_S, UNIT_OTHER_S, UNIT_NONE_S
    };

    //-----------------------------------------------------------------
    // メンバ変数定義
    //-----------------------------------------------------------------
    // 期間
    private int          TargetTermType;
    /**
     * Requested range as parsed by setParam; for the month command both ends are pinned to day 1
     * of their months.
     */
    private Calendar    TargetTermFrom;
    private Calendar    TargetTermTo;

    // 期間
    private Calendar    FirstDateTime;
    /**
     * Earliest and latest timestamps actually read, kept by setTerm; writeCondition falls back to
     * the requested range while these are null.
     */
    private Calendar    LastDateTime;

    // エラーデータの有無
    private boolean      HasError = false;

    // 計量計按分時換算データ
    private Hashtable   AppMDataTable = new Hashtable();

    // 集計テーブル
    //  KEY         ：グループNo-ユニットNo-種別
    //  VALUE   ：料金単価毎の合計値
    private Hashtable   SummaryTable = new Hashtable();

    @Override
	public boolean isUseTemp() {
		return true;
	}

	@Override
	public boolean isAscii() {
		return false;
	}

	@Override
	protected String getCtrlCode() {
		return CTRL_CODE;
	}

	@Override
	protected String getCsvTitle() {
		return TITLE[LANG];
	}

	//-----------------------------------------------------------------
    // コンストラクタ
    //-----------------------------------------------------------------
    protected AppMCsv(XmlDeliverer deliverer) {
		super(deliverer);
	}

	//-----------------------------------------------------------------
    // 抽象メソッド実装
    //-----------------------------------------------------------------
    //---------------------------------------------------
    // 入力パラメータ設定
    //---------------------------------------------------
    protected boolean setParam() {
        // A command is recognised only by its exact length plus its prefix; any other length, or a
        // date part that the parser rejects, makes this return false without setting
        // TargetTermType.
        String command = FtpCommand;

        // 30-minute layout, 48 characters: after the 10-character prefix, the start year, month,
        // day, hour and minute sit at 11-14, 16-17, 19-20, 22-23 and 25-26, and the end fields at
        // 28-31, 33-34, 36-37, 39-40 and 42-43; the single characters between fields are not
        // checked.
        if (command.length() == 48 && command.startsWith(COMMAND_APP_MC_30MI) == true) {
            // 30分値期間
            TargetTermFrom = ApportionUtil.parseDateTime(command.substring(11, 15),
                                                           command.substring(16, 18),
                                                           command.substring(19, 21),
                                                           command.substring(22, 24),
                                                           command.substring(25, 27));
            TargetTermTo = ApportionUtil.parseDateTime(command.substring(28, 32),
                                                         command.substring(33, 35),
                                                         command.substring(36, 38),
                                                         command.substring(39, 41),
                                                         command.substring(42, 44));

            if (TargetTermFrom != null && TargetTermTo != null) {
                TargetTermType = TERM_TYPE_30MI;
                return true;
            }

        } else if (command.length() == 34 && command.startsWith(COMMAND_APP_MC_D) == true) {
            // 日指定
            TargetTermFrom = ApportionUtil.parseDate(command.substring(9, 13),
                                                       command.substring(14, 16),
                                                       command.substring(17, 19));
            // Day layout, 34 characters: after the 8-character prefix, the start year, month and
            // day sit at 9-12, 14-15 and 17-18, and the end fields at 20-23, 25-26 and 28-29; the
            // last four characters are not read.
            TargetTermTo = ApportionUtil.parseDate(command.substring(20, 24),
                                                     command.substring(25, 27),
                                                     command.substring(28, 30));

            if (TargetTermFrom != null && TargetTermTo != null) {
                TargetTermType = TERM_TYPE_D;
                return true;
            }

        } else if (command.length() == 28 && command.startsWith(COMMAND_APP_MC_MO) == true) {
            // 月指定
            TargetTermFrom = ApportionUtil.parseDate(command.substring(9, 13),
                                                       command.substring(14, 16),
                                                       Integer.toString(1));
            // Month layout, 28 characters: the start year and month sit at 9-12 and 14-15 and the
            // end at 17-20 and 22-23, and both ends use day 1, so the range runs between the first
            // days of the two months.
            TargetTermTo = ApportionUtil.parseDate(command.substring(17, 21),
                                                     command.substring(22, 24),
                                                     Integer.toString(1));

            if (TargetTermFrom != null && TargetTermTo != null) {
                TargetTermType = TERM_TYPE_MO;
                return true;
            }
        }

        return false;
    }

    //---------------------------------------------------
    // 前処理
    //---------------------------------------------------
    protected boolean preProcess() {
        // ＣＭＤで認識された計量計を設定
        InsControlGroup.refreshMcp();

        // 計量計按分時換算データを読み込み
        if (readAppMData() == false) {
            // A failure to open any data file stops here, before the summary is built, although
            // AppMDataTable still holds the records from the files that did open.
            return false;
        }

        // 集計テーブルを生成
        initSummaryTable();

        return true;
    }


    //---------------------------------------------------
    // ヘッダ部出力
    //---------------------------------------------------
    protected boolean writeHeader(BufferedWriter writer) throws IOException {
        // Header row: control code, title, and the error notice only when initSummaryTable found
        // an error status; otherwise the third column receives getDoubleQuoted(null).
        String[] strArray = new String[] {
            StringUtil.getDoubleQuoted(getCtrlCode()),
			StringUtil.getDoubleQuoted(getCsvTitle()),
            StringUtil.getDoubleQuoted(HasError ? TEXT_HAS_ERROR[LANG] : null),
        };

        writer.write(StringUtil.join(strArray, String.valueOf(CsvSeparator)));
        // Every row written by this class ends with CR LF.
        writer.write("\r\n");

        return true;
    }


    //---------------------------------------------------
    // 条件部出力
    //---------------------------------------------------
    protected boolean writeCondition(BufferedWriter writer) throws IOException {
        // 期間は開始日時、終了日時を xxxx/xx/xx hh:mm の形式とする
        StringBuffer buffer1 = new StringBuffer();
        StringBuffer buffer2 = new StringBuffer();

        if(TargetTermType == TERM_TYPE_30MI){        
	        // Prefers the earliest timestamp read over the requested start, so the period shows
	        // the data actually found; the 30-minute term uses the 24 variants of the formatters,
	        // the same family addAppMDataRecord uses for its keys.
	        Calendar xx = (FirstDateTime != null ? FirstDateTime : TargetTermFrom);
	        buffer1.append(StringUtil.toDateString24(xx,"/"));
	        buffer1.append(" ");
	        buffer1.append(StringUtil.toTimeString24(xx,":"));
        }else{
        	Calendar xx = (FirstDateTime != null ? FirstDateTime : TargetTermFrom);
	        buffer1.append(StringUtil.toDateString(xx, "/"));
	        buffer1.append(" ");
	        buffer1.append(StringUtil.toTimeString(xx, ":"));
        }
        
        if(TargetTermType == TERM_TYPE_30MI){
	        // The end of the period follows the same rule, using the latest timestamp read when
	        // there is one.
	        Calendar yy = (LastDateTime != null ? LastDateTime : TargetTermTo);
	        buffer2.append(StringUtil.toDateString24(yy,"/"));
	        buffer2.append(" ");
	        buffer2.append(StringUtil.toTimeString24(yy,":"));        	
        }else{              	
        	Calendar yy = (LastDateTime != null ? LastDateTime : TargetTermTo);
        	buffer2.append(StringUtil.toDateString(yy, "/"));
	        buffer2.append(" ");
	        buffer2.append(StringUtil.toTimeString(yy, ":"));
        }

        // 期間：xxxx/xx/xx 09:00 - xxxx/xx/xx 17:00
        String[] strArray = new String[] {
            TITLE_TERM[LANG], buffer1.toString(), " ", "-", " ", buffer2.toString()
        };

        // The label, both times and the spaced dash form one quoted field rather than separate
        // columns.
        writer.write(StringUtil.getDoubleQuoted(StringUtil.join(strArray, null)));
        writer.write("\r\n");

        return true;
    }


    //---------------------------------------------------
    // 集計タイトル出力
    //---------------------------------------------------
    protected boolean writeSummaryTitle(BufferedWriter writer) throws IOException {
        // Nine columns: name, unit key, total, the five unit price columns and unit;
        // writeSummaryRecord fills the same positions.
        String[] strArray = new String[9];
        strArray[0] = StringUtil.getDoubleQuoted(TITLE_COUNT_NAME[LANG]);
        strArray[1] = StringUtil.getDoubleQuoted(TITLE_ADDRESS[LANG]);
        strArray[2] = StringUtil.getDoubleQuoted(TITLE_COUNT[LANG]);
        
        int index = 3;
        for (int i = 1; i <= 5; i++) {
            strArray[index++] = StringUtil.getDoubleQuoted(TITLE_CORE_INDEX[LANG][i - 1]);
        }

        strArray[8] = StringUtil.getDoubleQuoted(TITLE_UNIT[LANG]);

        writer.write(StringUtil.join(strArray, String.valueOf(CsvSeparator)));
        writer.write("\r\n");

        // An empty line separates the title from the summary rows.
        writer.write("\r\n");

        return true;
    }


    //---------------------------------------------------
    // 集計データ出力
    //---------------------------------------------------
    protected boolean writeSummaryRecord(BufferedWriter writer) throws IOException {
        // キーの並び替え、出力
        Vector keys = new Vector();
        // Hashtable enumeration order is unspecified, so the keys are copied and sorted; with a
        // single-digit group, a fixed-width unit part and a single-digit type, the string order
        // runs by group, then unit number, then type.
        for (Enumeration enume = SummaryTable.keys(); enume.hasMoreElements();) {
            String key = (String)enume.nextElement();
            keys.addElement(key);
        }
        Collections.sort(keys);

        for (Enumeration enume = keys.elements(); enume.hasMoreElements();) {
            String key = (String)enume.nextElement();
            long[] counts = (long[])SummaryTable.get(key);

            // 合計
            long sum = 0;
            // The total column is the sum of the five per-price totals, for example 100, 0, 50, 0
            // and 0 give 150.
            for (int i = 1; i <= 5; i++) {
                sum += counts[i - 1];
            }

            // The key is split back into its parts to look up the name and unit; the group indexes
            // InsAppMcpData, as it does in readAppMData.
            String[] unitArray = StringUtil.split(key, "-");
            int group = Integer.parseInt(unitArray[0]);
            int unitNo = Integer.parseInt(unitArray[1]);
            int type = Integer.parseInt(unitArray[2]);

            // １ユニット分のデータ
            String[] strArray = new String[9];
            strArray[0]  = StringUtil.getDoubleQuoted(InsAppMcpData[group].getName(unitNo, type));

            // The address column shows the table key itself, that is, group, padded unit number
            // and type joined by dashes.
            strArray[1] = StringUtil.getDoubleQuoted(key); 
            
            // Summary values pass 1 and false to getNanoString, whereas the detail values pass 9
            // and true.
            strArray[2] = super.getNanoString(sum, 1, false);

            int index = 3;
            for (int i = 1; i <= 5; i++) {
                strArray[index++] = super.getNanoString(counts[i - 1], 1, false);
            }

            strArray[8] = StringUtil.getDoubleQuoted(ApportionUtil.getString(MeasureRecord.UNIT_ALL_I,
                                                                      UNIT_ALL_S,
                                                                      InsAppMcpData[group].getUnit(unitNo, type)));

            writer.write(StringUtil.join(strArray, String.valueOf(CsvSeparator)));
            writer.write("\r\n");
        }

        // An empty line closes the summary block.
        writer.write("\r\n");

        return true;
    }


    //---------------------------------------------------
    // 個別タイトル出力
    //---------------------------------------------------
    protected boolean writeBodyTitle(BufferedWriter writer) throws IOException {
        // Two title rows over 18 columns: the first names the name, key and date columns (the date
        // spans columns 2-6) and puts each unit price title in columns 7, 9, 11, 13 and 15; the
        // second labels year to minute in 2-6 and puts a status heading in 8, 10, 12, 14 and 16,
        // so each price has a value column followed by its status column.
        String[] strArray = new String[18];
        strArray[0]  = StringUtil.getDoubleQuoted(TITLE_COUNT_NAME[LANG]);
        strArray[1]  = StringUtil.getDoubleQuoted(TITLE_ADDRESS[LANG]);
        strArray[2]  = StringUtil.getDoubleQuoted(TITLE_DATE[LANG]);
        
        // The extra increment after each title skips the status column that belongs to that price.
        int index = 7;
        for (int i = 1; i <= 5; i++) {
            strArray[index++] = StringUtil.getDoubleQuoted(TITLE_CORE_INDEX[LANG][i - 1]);
            index++;
        }

        strArray[17] = StringUtil.getDoubleQuoted(TITLE_UNIT[LANG]);

        writer.write(StringUtil.join(strArray, String.valueOf(CsvSeparator)));
        writer.write("\r\n");

        // A fresh array, so the name, key and unit columns stay null in the second row.
        strArray = new String[18];
        strArray[2] = StringUtil.getDoubleQuoted(UNIT_YEAR[LANG]);
        strArray[3] = StringUtil.getDoubleQuoted(UNIT_MONTH[LANG]);
        strArray[4] = StringUtil.getDoubleQuoted(UNIT_DAY[LANG]);
        strArray[5] = StringUtil.getDoubleQuoted(UNIT_HOUR[LANG]);
        strArray[6] = StringUtil.getDoubleQuoted(UNIT_MINUTE[LANG]);

        index = 7;
        for (int i = 1; i <= 5; i++) {
            // Here the increment before the assignment skips the value column, so the status
            // titles land in the even columns 8 to 16.
            index++;
            strArray[index++] = StringUtil.getDoubleQuoted(TITLE_STATUS[LANG]);
        }

        writer.write(StringUtil.join(strArray, String.valueOf(CsvSeparator)));
        writer.write("\r\n");

        return true;
    }


    //---------------------------------------------------
    // 個別データ出力
    //---------------------------------------------------
    protected boolean writeBodyRecord(BufferedWriter writer) throws IOException {
        // キーの並び替え、出力
        Vector keys = new Vector();
        // Rows come out sorted by unit key, then by ascending string order of the timestamp keys
        // held in each TreeMap.
        for (Enumeration enume = AppMDataTable.keys(); enume.hasMoreElements();) {
            String key = (String)enume.nextElement();
            keys.addElement(key);
        }
        Collections.sort(keys);

        for (Enumeration enume = keys.elements(); enume.hasMoreElements();) {
            String key = (String)enume.nextElement();
            TreeMap map = (TreeMap)AppMDataTable.get(key);

            // 日時順に出力
            for (Iterator it = map.keySet().iterator(); it.hasNext();) {
                // １ユニット分のデータ
                String dateKey = (String)it.next();
                AppMDataRecord record = (AppMDataRecord)map.get(dateKey);
                writeBodyRecord(writer,key, dateKey, record);
            }
        }
        return true;
    }

    /**
     * Builds one 18-column detail row; the timestamp key is cut at offsets 0-4, 4-6, 6-8, 8-10 and
     * 10-12 into year, month, day, hour and minute, so keys from addAppMDataRecord must hold at
     * least 12 characters in that order.
     */
    private void writeBodyRecord(BufferedWriter writer, String key, String dateKey, AppMDataRecord record) throws IOException {
        String[] unitArray = StringUtil.split(key, "-");
        int group = Integer.parseInt(unitArray[0]);
        int unitNo = Integer.parseInt(unitArray[1]);
        int type = Integer.parseInt(unitArray[2]);

        String[] strArray = new String[18];
        strArray[0]  = StringUtil.getDoubleQuoted(InsAppMcpData[group].getName(unitNo, type));
        strArray[1] = StringUtil.getDoubleQuoted(key);
        strArray[2]  = StringUtil.getDoubleQuoted(dateKey.substring(0, 4));
        strArray[3]  = StringUtil.getDoubleQuoted(dateKey.substring(4, 6));
        strArray[4]  = StringUtil.getDoubleQuoted(dateKey.substring(6, 8));
        strArray[5]  = StringUtil.getDoubleQuoted(dateKey.substring(8, 10));
        strArray[6]  = StringUtil.getDoubleQuoted(dateKey.substring(10, 12));
    
        // Price i fills a value column at 7+2(i-1) and its status at 8+2(i-1), for example price 3
        // uses columns 11 and 12, which matches writeBodyTitle.
        int index = 7;
        for (int i = 1; i <= 5; i++) {
            strArray[index++] = super.getNanoString(record.getCount(i, type), 9, true);
            // The status text is mapped through the paired status arrays and, unlike the other
            // text columns, is written without quotes.
            strArray[index++] = ApportionUtil.getString(STATUS_ALL_I, STATUS_ALL_S, record.getCountStatus(i, type));
        }

        strArray[17] = StringUtil.getDoubleQuoted(ApportionUtil.getString(MeasureRecord.UNIT_ALL_I,
                                                                   UNIT_ALL_S,
                                                                   InsAppMcpData[group].getUnit(unitNo, type)));

        writer.write(StringUtil.join(strArray, String.valueOf(CsvSeparator)));
        writer.write("\r\n");
    }

    /**
     * 計量機按分時換算データを読み込む
     */
    private boolean readAppMData() {
        // Files for groups 0 to 4 are all read even after a failure; ret only records that some
        // file could not be opened.
        boolean ret = true;
        AppMDataTable.clear();

        // ＣＭＤ毎に計量機データを読み込み
        for (int i = 0; i <= 4; i++) {
            // ファイル名取得
            String[] fileNames = getFileNames(i);

            // ファイルを読み込み
            for (int j = 0; j < fileNames.length; j++) {
                // Each file gets a fresh reader object whose class matches the term type.
                AppMData data = getAppMData();

                // A file that fails to open contributes no records and makes the method return
                // false.
                if (data.open(InsFileManager, i, fileNames[j]) == true) {
                    // タイムスタンプを取得
                    Calendar timeStamp = data.getTimeStamp();
                    // アドレスリストを取得
                    int[] addressList = data.getAddress();
                    
                    // Each listed address is tried for types 1 to 4; the same record from
                    // getRecord is added once for each type whose unit is set, and the type goes
                    // into the key so that later reads pick that type's values.
                    for(int k=0;k<data.getAddress().length;k++){
                        for (int m = 1; m <= 4; m++) {
                            // ユニットチェック(-1は単位未設定)
                            if (InsAppMcpData[i].getUnit(addressList[k], m) != -1) {
                                // テーブルにデータを追加
                                addAppMDataRecord(i, addressList[k], m, timeStamp, data.getRecord(addressList[k]));
                            }
                        }
                    }
                } else {
                    ret = false;
                }
            }
        }

        return ret;
    }

    /**
     * 計量機按分時換算データをテーブルに追加
     */
    private void addAppMDataRecord(int group, int unitNo, int type, Calendar timeStamp, AppMDataRecord data) {
        // One TreeMap per unit key, created on first use, holds records by timestamp string; a
        // second record with the same key and timestamp string, for example from another file,
        // replaces the first.
        String key = getUnitKey(group, unitNo, type);

        TreeMap table = null;
        if (AppMDataTable.containsKey(key)) {
            table = (TreeMap)AppMDataTable.get(key);
        } else {
            table = new TreeMap();
            AppMDataTable.put(key, table);
        }

        // The 30-minute term uses the 24 variant and the other terms use the plain date-time
        // string, which is the same choice writeCondition makes.
        if(TargetTermType == TERM_TYPE_30MI){
        	table.put(StringUtil.toDateTimeString24(timeStamp), data);
        }else{
        	table.put(StringUtil.toDateTimeString(timeStamp), data);
        }
        
        // Every added record can widen the first and last times shown by writeCondition.
        setTerm(timeStamp);
    }

    /**
     * 集計テーブルを生成
     */
    private void initSummaryTable() {
        // HasError is recomputed from all records; once it is set, the remaining status checks are
        // skipped.
        HasError = false;

        for (Enumeration enume = AppMDataTable.keys(); enume.hasMoreElements();) {
            String key = (String)enume.nextElement();
            TreeMap map = (TreeMap)AppMDataTable.get(key);

            // 料金単価毎の合計値
            long[] counts = null;
            // A key already in SummaryTable has its totals added to, not replaced.
            if (SummaryTable.containsKey(key)) {
                counts = (long[])SummaryTable.get(key);
            } else {
                counts = new long[5];
                SummaryTable.put(key, counts);
            }

            String[] unitArray = StringUtil.split(key, "-");
            // Only the type part is needed here, to read that type's counts and statuses from the
            // shared record.
            int type = Integer.parseInt(unitArray[2]);

            for (Iterator it = map.keySet().iterator(); it.hasNext();) {
                AppMDataRecord record = (AppMDataRecord)map.get(it.next());

                for (int i = 1; i <= 5; i++) {
                    // エラーチェック
                    if(HasError == false){
                        if(record.getCountStatus(i, type) ==
                                STATUS_ERROR)
                            HasError = true;
                    }
                    // カウントを集計(-1は無効値)
                    long count = record.getCount(i, type);
                    // A count of -1 marks an invalid value and adds nothing; for example, counts
                    // of 10, -1 and 5 for price 1 over three timestamps total 15.
                    counts[i - 1] += (count != -1L ? count : 0);
                }
            }
        }
    }

    /**
     * データファイル名を取得
     * @param group グループNo
     * @return ファイル名の配列
     */
    private String[] getFileNames(int group) {
        // The file key depends on the term type, and FileIndex is asked for that group's file
        // names within the requested from/to range.
        String fileKey = null;
        switch (TargetTermType) {
            case TERM_TYPE_30MI: {
                fileKey = "AppM30Mi";
                break;
            }
            case TERM_TYPE_D: {
                fileKey = "AppMD";
                break;
            }
            case TERM_TYPE_MO: {
                fileKey = "AppMMo";
                break;
            }
        }

        return FileIndex.getInstance().getFileNames(group, fileKey, TargetTermFrom, TargetTermTo);
    }

    /**
     * 計量機按分時換算データを取得
     *
     */
    private AppMData getAppMData() {
        // The reader class follows the term type, and setParam only returns true after it has set
        // one of the three types.
        switch (TargetTermType) {
            case TERM_TYPE_30MI: {
                return new AppM30MiData();
            }
            case TERM_TYPE_D: {
                return new AppMDData();
            }
            case TERM_TYPE_MO: {
                return new AppMMoData();
            }
        }

        return null;
    }

    /**
     * タイムスタンプから最初と最後のタイムスタンプを設定
     * @param timeStamp タイムスタンプ
     */
    private void setTerm(Calendar timeStamp)
    {
        // Keeps the earliest and latest timestamps seen; because after and before are strict, an
        // equal timestamp leaves the stored Calendar in place.
        if (FirstDateTime == null || FirstDateTime.after(timeStamp)) {
            FirstDateTime = timeStamp;
        }

        if (LastDateTime == null || LastDateTime.before(timeStamp)) {
            LastDateTime = timeStamp;
        }        
    }

    /**
     * Keys take the form group-unit-type with the unit number padded to three characters; other
     * methods split on the dash and parse all three parts with Integer.parseInt.
     */
    private String getUnitKey(int group, int unitNo, int type) {
        return new StringBuffer().append(group).append("-")
                                 .append(StringUtil.padLeft(unitNo, 3)).append("-")
                                 .append(type)
                                 .toString();
    }
}
