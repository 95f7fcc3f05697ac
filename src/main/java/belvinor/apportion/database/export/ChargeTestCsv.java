/*
 * Builds a charge-test CSV report from per-unit apportionment records (AppD) and indoor-unit
 * operation records (AccD) read for up to four lines of 50 addresses each. setParam takes the
 * target date from the FTP command. preProcess then maps each unit to an energy management block
 * and loads both record kinds into nested tables. From the AppD tables it builds rounded per-block
 * totals and the error flag. The write methods then emit a header row, a period row, a per-block
 * summary and one body row per unit and timestamp, all sharing the same 15-column and 56-column
 * layouts. Whether standby energy and kWh unit rows are written depends on whether the control
 * code is "651".
 */
package belvinor.apportion.database.export;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.FileIndex;
import belvinor.apportion.database.FileIndexRecord;
import belvinor.apportion.database.OdVersion;
import belvinor.apportion.database.StringUtil;
import belvinor.apportion.database.data.AccDData;
import belvinor.apportion.database.data.AccData;
import belvinor.apportion.database.data.AccDataRecord;
import belvinor.apportion.database.data.AppDData;
import belvinor.apportion.database.data.AppData;
import belvinor.apportion.database.data.AppDataRecord;
import belvinor.apportion.database.setting.EneBlockRecord;

/**
 * 算定試験CSV帳票クラスです。
 */
public abstract class ChargeTestCsv extends AbstractCsv {
    
    /**
     *  出力言語種別を保持します。
     */
    protected static final int   LANG = OdVersion.JAPANESE? 0 : 1;

    /**
     *  エラーデータがある旨テキストを保持します。
     */
    private static final String[] TEXT_HAS_ERROR = {"異常データあり", "Error data exist."};

    /**
     *  タイトル「期間：」を保持します。
     */
    private static final String[] TITLE_TERM = {"期間：", "Time period:"};
    
    /**
     *  タイトル「エネルギー管理ブロック」を保持します。
     */
    private static final String[] TITLE_ENE_BLOCK = {"エネルギー管理ブロック", "Energy management block"};

    /**
     *  タイトル「ユニットアドレス」を保持します。
     */
    private static final String[] TITLE_ADDRESS = {"ユニットアドレス", "Unit address"};

    /**
     *  タイトル「日付」を保持します。
     */
    private static final String[] TITLE_DATE = {"日付", "Date"};

    /**
     *  タイトル「按分パラメータ」を保持します。
     */
    private static final String[] TITLE_PARAM = {"按分パラメータ", "Apportionment parameter"};

    /**
     *  タイトル「室外機分按分パラメータ」を保持します。
     */
    private static final String[] TITLE_PARAM_OC = {"室外機分按分パラメータ", "Apportionment parameter for outdoor units"};

    /**
     *  タイトル「室内機分按分パラメータ」を保持します。
     */
    private static final String[] TITLE_PARAM_IC = {"室内機分按分パラメータ", "Apportionment parameter for indoor units"};

    /**
     *  タイトル「按分電力量」を保持します。
     */
    private static final String[] TITLE_APP = {"按分電力量", "Apportioned electric energy"};

    /**
     *  タイトル「室外機分按分電力量」を保持します。
     */
    private static final String[] TITLE_APP_OC = {"室外機分按分電力量", "Outdoor units - Apportioned electric energy"};

    /**
     *  タイトル「室内機分按分電力量」を保持します。
     */
    private static final String[] TITLE_APP_IC = {"室内機分按分電力量", "Indoor units - Apportioned electric energy"};

    /**
     *  タイトル「使用電力量」を保持します。
     */
    private static final String[] TITLE_USED = {"使用電力量", "Electric energy consumption"};

    /**
     *  タイトル「待機電力量」を保持します。
     */
    private static final String[] TITLE_STANDBY = {"待機電力量", "Standby electric energy"};

    /**
     *  タイトル「ステータス」を保持します。
     */
    private static final String[] TITLE_STATUS = {"ステータス", "Status"};

    /**
     *  タイトル「室内機運転時間」を保持します。
     */
    private static final String[] TITLE_ACC = {"室内機運転時間", "Indoor unit operation time"};

    /**
     *  タイトル「能力セーブ量」を保持します。
     */
    private static final String[] TITLE_SAVE_VALUE = {"能力セーブ量", "Capacity save amount"};

    /**
     *  タイトル「サーモON時間」を保持します。
     */
    private static final String[] TITLE_THERMO_TIME = {"サーモON時間", "Thermo-ON time"};

    /**
     *  タイトル「FAN運転時間」を保持します。
     */
    private static final String[] TITLE_FAN_TIME = {"FAN運転時間", "FAN operation time"};

    /**
     *  タイトル「(料金単価X)」を保持します。
     */
    private static final String[][] TITLE_CORE_INDEX = {
        {
            "(料金単価1)",
            "(料金単価2)",
            "(料金単価3)",
            "(料金単価4)",
            "(料金単価5)"
        },{
            "(Unit price 1)",
            "(Unit price 2)",
            "(Unit price 3)",
            "(Unit price 4)",
            "(Unit price 5)"
        }
    };

    /**
     * 単位「[年]」を保持します。
     */
    private static final String[] UNIT_YEAR = {"[年]", "[Year]"};

    /**
     * 単位「[月]」を保持します。
     */
    private static final String[] UNIT_MONTH = {"[月]", "[Month]"};

    /**
     * 単位「[日]」を保持します。
     */
    private static final String[] UNIT_DAY = {"[日]", "[Day]"};

    /**
     * 単位「[時]」を保持します。
     */
    private static final String[] UNIT_HOUR = {"[時]", "[Hour]"};

    /**
     * 単位「[分]」を保持します。
     */
    private static final String[] UNIT_MINUTE = {"[分]", "[Minute]"};

    /**
     * 単位「[kWh]」を保持します。
     */
    private static final String[] UNIT_KWH = {"[kWh]", "[kWh]"};

    /**
     * ステータス種別【通常】を保持します。
     */
    private static final byte STATUS_NORMAL = 0;

    /**
     * ステータス種別【異常】を保持します。
     */
    private static final byte STATUS_ERROR = 1;

    /**
     * ステータス種別【保守】を保持します。
     */
    private static final byte STATUS_MAINTAINED = 2;

    /**
     * ステータス種別【繰り越し】を保持します。
     */
    private static final byte STATUS_CARRYOVER = 3;

    /**
     * ステータス種別【未設定】を保持します。
     */
    private static final byte STATUS_NOT_SET = -1;

    /**
     * ステータス種別【全て】(int型)を保持します。
     * 配列の順序は上記のSTATUS_NORMAL等のステータス値と一致するものとします。
     */
    private static final int[] STATUS_ALL_I
        = {STATUS_NORMAL, STATUS_ERROR, STATUS_MAINTAINED, STATUS_CARRYOVER, STATUS_NOT_SET};

    /**
     * ステータス種別【通常】(String型)を保持します。
     */
    private static final String STATUS_NORMAL_S = "";

    /**
     * ステータス種別【異常】(String型)を保持します。
     */
    private static final String STATUS_ERROR_S = "-1";

    /**
     * ステータス種別【保守】(String型)を保持します。
     */
    private static final String STATUS_MAINTAINED_S = "-3";

    /**
     * ステータス種別【繰り越し】(String型)を保持します。
     */
    private static final String STATUS_CARRYOVER_S = "-2";

    /**
     * ステータス種別【未設定】(String型)を保持します。
     */
    private static final String STATUS_NOT_SET_S = "";

    /**
     * ステータス種別【全て】(String型)を保持します。
     * 配列の順序は上記のSTATUS_NORMAL_S等の文字列値と一致するものとします。
     */
    private static final String[] STATUS_ALL_S
        = {STATUS_NORMAL_S, STATUS_ERROR_S, STATUS_MAINTAINED_S, STATUS_CARRYOVER_S, STATUS_NOT_SET_S};


    /**
     *  制御コードが"651"か否か（待機電力量等を出力するか否か）のフラグを保持します。
     */
    private final boolean WITH_MC = this.getCtrlCode().equals("651");

    /**
     *  対象日を保持します。
     */
    private Calendar TargetDate;

    /**
     *  起算日時を保持します。
     */
    private Calendar FirstDateTime;

    /**
     *  終算日時を保持します。
     */
    private Calendar LastDateTime;

    /**
     *  異常データの有無確認フラグを保持します。
     */
    private boolean HasError = false;

    /**
     *  st_MCAccDTableです。KEYは一意のユニットキーです。
     */
    private Hashtable AccDataTable;

    /**
     *  st_MCAppDTableです。KEYはエネルギー管理ブロックキーです。
     */
    private Hashtable AppDataTable;

    /**
     *  集計表です。KEYはエネルギー管理ブロックです。
     */
    private Hashtable SummaryTable;

    /**
     *  ユニットごとのエネルギー管理ブロックリストです。
     */
    private int[][] UnitEneBlockList = new int[4][50];

    /**
     *  エネルギー管理ブロック名のリストです。
     */
    private String[] EneBlockNameList = new String[200];




    /**
     *  一時ファイルを使用するか否かを返します。
     *  （親クラスの抽象メソッドを実装します。）
     *
     *  @return  一時ファイルを使用する場合true
     */
    public boolean isUseTemp() {
        // Always true, so output goes through a temporary file.
        return true;
    }

    
    /**
     *  アスキーコードモードか否かを返します。
     *  真の場合、親クラスのメソッドを用いて文字列を出力する場合にアスキーコードに変換されます。
     *
     *  @return  アスキーコードモードの場合true、そうでない場合false
     */
    public boolean isAscii() {
        // Always false, so strings written through the parent's helpers are not converted to
        // ASCII.
        return false;
    }


    /**
     * CSV帳票オブジェクトを構築します。
     */
    protected ChargeTestCsv(XmlDeliverer deliverer) {
        // The WITH_MC initializer, which calls getCtrlCode, runs after this super call returns and
        // before the three tables below are created.
        super(deliverer);
        AccDataTable = new Hashtable();
        AppDataTable = new Hashtable();
        SummaryTable = new Hashtable();
    }


    /**
     * 帳票固有の設定の読み込みや計算を行います。
     * （親クラスの抽象メソッドを実装します。）
     * 
     * @return 処理の成功/失敗
     */
    protected boolean setParam() {

        /*
         * Mnet FTPコマンドから対象日
         */
        String mnetCommand = this.FtpCommand;
        // The command must be exactly 31 characters long. Characters 17–20 are read as the year,
        // 22–23 as the month and 25–26 as the day, so the characters at 21 and 24 are skipped as
        // separators. Any other length fails at once.
        if (mnetCommand.length() == 31) {

            // TargetDate is kept for writeCondition, which prints it when no AppD record has set
            // the period.
            TargetDate = ApportionUtil.parseDate(
                    mnetCommand.substring(17, 21),
                    mnetCommand.substring(22, 24),
                    mnetCommand.substring(25, 27));

            // A null result from parseDate also makes setParam fail.
            if (TargetDate != null) {

                return true;
            }
        }

        return false;
    }


    /**
     * 抽出処理の前処理を行います。
     * （親クラスの抽象メソッドを実装します。）
     * 
     * @return 処理の成功/失敗
     */
    protected boolean preProcess() {

        /*
         * グループリストを読み込む
         */
        this.InsControlGroup.refreshGroup();

        /*
         * ユニットごとのエネルギー管理ブロックリストを作成する
         */
        this.initEneBlockList();

        /*
         * 中間データを読み込む
         */
        if (this.readAccData() && this.readAppData()) {

            /*
             * 集計データを作成する
             */
            this.initSummaryTable();

            // Order matters here. initEneBlockList must run before readAppData, because
            // readAppData drops units whose UnitEneBlockList entry is 0. initSummaryTable must run
            // after both reads, because it sums AppDataTable and sets HasError for writeHeader.
            // Because of the && short-circuit, AppD files are not read at all when readAccData
            // reports a failure.
            return true;
        }

        // Reached when either reader could not open one of its files. The files that did open have
        // still been loaded into the tables.
        return false;
    }


    /**
     * 抽出処理でCSVのヘッダ行を出力します。
     * （親クラスの抽象メソッドを実装します。）
     * 
     * @param bfw CSVを書き込むためのBufferedWriterオブジェクト
     * @return 処理の成功/失敗
     * @throws IOException 入出力エラーが発生した場合
     */
    protected boolean writeHeader(BufferedWriter bfw) throws IOException {

        // The third cell carries the error text only when initSummaryTable found an error status.
        // Otherwise null is passed to getDoubleQuoted.
        String[] header = new String[] {
            StringUtil.getDoubleQuoted(this.getCtrlCode()),
            StringUtil.getDoubleQuoted(this.getCsvTitle()),
            StringUtil.getDoubleQuoted(this.HasError? TEXT_HAS_ERROR[LANG]: null)
        };

        // The three cells are joined with the configured separator and ended with CRLF, as is
        // every row in this report.
        bfw.write(StringUtil.join(header, String.valueOf(this.CsvSeparator)));
        bfw.write("\r\n");
        
        return true;
    }


    /**
     * 抽出処理でCSVの条件部分を出力します。
     * （親クラスの抽象メソッドを実装します。）
     * 
     * @param bfw CSVを書き込むためのBufferedWriterオブジェクト
     * @return 処理の成功/失敗
     * @throws IOException 入出力エラーが発生した場合
     */
    protected boolean writeCondition(BufferedWriter bfw) throws IOException {

        // buf1 and buf2 hold the start and end of the period, each as a date with "/" separators,
        // a space, and a time with ":" separators.
        StringBuffer buf1 = new StringBuffer();
        StringBuffer buf2 = new StringBuffer();

        // FirstDateTime and LastDateTime are set only through setTerm while AppD records are
        // added. With no AppD data, both ends of the period show the target date.
        Calendar first = (this.FirstDateTime != null)? this.FirstDateTime: this.TargetDate;
        buf1.append(StringUtil.toDateString(first, "/"));
        buf1.append(" ");
        buf1.append(StringUtil.toTimeString(first, ":"));

        Calendar last = (this.LastDateTime != null)? this.LastDateTime: this.TargetDate;
        buf2.append(StringUtil.toDateString(last, "/"));
        buf2.append(" ");
        buf2.append(StringUtil.toTimeString(last, ":"));

        String[] srcArray = new String[] {
            TITLE_TERM[LANG],
            buf1.toString(), " ",
            "-", " ",
            buf2.toString(),
        };

        // Joining with a null separator gives a single quoted cell: the term title, the start, " -
        // ", and the end.
        bfw.write(StringUtil.getDoubleQuoted(StringUtil.join(srcArray, null)));
        bfw.write("\r\n");

        return true;
    }


    /**
     * 抽出処理でCSVのサマリタイトルを出力します。
     * （親クラスの抽象メソッドを実装します。）
     * 
     * @param bfw CSVを書き込むためのBufferedWriterオブジェクト
     * @return 処理の成功/失敗
     * @throws IOException 入出力エラーが発生した場合
     */
    protected boolean writeSummaryTitle(BufferedWriter bfw) throws IOException {

        // The 15 columns match writeSummaryRecord. Column 0 is the block number and column 1 the
        // block name, whose title is left empty. Column 2 is the grand total. Columns 3–8 are the
        // outdoor total followed by unit prices 1–5, and columns 9–14 are the same for indoor.
        String[] title1 = new String[15];

        title1[0] = StringUtil.getDoubleQuoted(TITLE_ENE_BLOCK[LANG]);
        title1[2] = StringUtil.getDoubleQuoted(this.WITH_MC? TITLE_APP[LANG]: TITLE_PARAM[LANG]);
        title1[3] = StringUtil.getDoubleQuoted(this.WITH_MC? TITLE_APP_OC[LANG]: TITLE_PARAM_OC[LANG]);
        title1[4] = StringUtil.getDoubleQuoted(TITLE_CORE_INDEX[LANG][0]);
        title1[5] = StringUtil.getDoubleQuoted(TITLE_CORE_INDEX[LANG][1]);
        title1[6] = StringUtil.getDoubleQuoted(TITLE_CORE_INDEX[LANG][2]);
        title1[7] = StringUtil.getDoubleQuoted(TITLE_CORE_INDEX[LANG][3]);
        title1[8] = StringUtil.getDoubleQuoted(TITLE_CORE_INDEX[LANG][4]);
        title1[9] = StringUtil.getDoubleQuoted(this.WITH_MC? TITLE_APP_IC[LANG]: TITLE_PARAM_IC[LANG]);
        title1[10] = StringUtil.getDoubleQuoted(TITLE_CORE_INDEX[LANG][0]);
        title1[11] = StringUtil.getDoubleQuoted(TITLE_CORE_INDEX[LANG][1]);
        title1[12] = StringUtil.getDoubleQuoted(TITLE_CORE_INDEX[LANG][2]);
        title1[13] = StringUtil.getDoubleQuoted(TITLE_CORE_INDEX[LANG][3]);
        title1[14] = StringUtil.getDoubleQuoted(TITLE_CORE_INDEX[LANG][4]);

        // The first title row is always written.
        bfw.write(StringUtil.join(title1, String.valueOf(this.CsvSeparator)));
        bfw.write("\r\n");

        if (this.WITH_MC) {

            // The unit row marks columns 2–14 as kWh. Columns 0 and 1 are left empty.
            String[] title2 = new String[15];

            /* セルはすべて単位[kWh]となります。 */
            for (int i = 2; i < 15; i++) {
                title2[i] = StringUtil.getDoubleQuoted(UNIT_KWH[LANG]);
            }

            bfw.write(StringUtil.join(title2, String.valueOf(this.CsvSeparator)));
        }

        // This CRLF ends the unit row when WITH_MC is set. Otherwise it writes an empty line, so
        // the summary always starts after two title lines.
        bfw.write("\r\n");

        return true;
    }


    /**
     * 抽出処理でCSVのサマリを出力します。
     * （親クラスの抽象メソッドを実装します。）
     * 
     * @param bfw CSVを書き込むためのBufferedWriterオブジェクト
     * @return 処理の成功/失敗
     * @throws IOException 入出力エラーが発生した場合
     */
    protected boolean writeSummaryRecord(BufferedWriter bfw) throws IOException {

        // The block keys come from getEneBlockKey, which pads each number to width 3 with
        // StringUtil.padLeft. This string sort is meant to give ascending block order.
        Vector list = new Vector();
        Enumeration ite = this.SummaryTable.keys();
        while (ite.hasMoreElements()) list.addElement(ite.nextElement());
        Collections.sort(list);
        ite = list.elements();
        while (ite.hasMoreElements()) {

            String block = (String)ite.nextElement();
            // Indexing is sum[side][kind][price-1]. side 0 is outdoor (Oc) and 1 is indoor (Ic).
            // kind 0 is the used value and 1 the standby value. initSummaryTable has already
            // rounded each value.
            long[][][] sum = (long[][][])this.SummaryTable.get(block);

            // total[side][kind] sums the five prices. For example, outdoor used values of 100,
            // 200, 0, 0 and 0 give total[0][0] = 300.
            long[][] total = {{0, 0}, {0, 0}};
            for (int k = 1; k <= 5; k++) {
                total[0][0] += sum[0][0][k - 1];
                total[0][1] += sum[0][1][k - 1];
                total[1][0] += sum[1][0][k - 1];
                total[1][1] += sum[1][1][k - 1];
            }

            // parseInt turns a key such as "007" back into 7 for the number cell. The block name
            // then comes from index 6, so block numbers must lie in 1..200.
            int eBlock = Integer.parseInt(block);
            String[] srcArray = new String[15];
            srcArray[0] = Integer.toString(eBlock);
            srcArray[1] = StringUtil.getDoubleQuoted(this.EneBlockNameList[eBlock - 1]);
            // The grand total in column 2 is outdoor plus indoor, with used plus standby for each.
            // Every amount in this row is formatted by getNanoString with arguments 1 and false.
            srcArray[2] = super.getNanoString(total[0][0] + total[0][1] + total[1][0] + total[1][1], 1, false);

            // When side is 0 this fills column 3 with the outdoor total and columns 4–8 with
            // prices 1–5. When side is 1 it fills columns 9–14 in the same way. Each cell is used
            // plus standby for that side and price.
            int i = 3;
            for (int lt = 0; lt < 2; lt++) {

                srcArray[i++] = super.getNanoString(total[lt][0] + total[lt][1], 1, false);
                for (int j = 1; j <= 5; j++) {
                    srcArray[i++] = super.getNanoString(sum[lt][0][j - 1] + sum[lt][1][j - 1], 1, false);
                }
            }

            bfw.write(StringUtil.join(srcArray, String.valueOf(this.CsvSeparator)));
            bfw.write("\r\n");
        }

        // An empty line separates the summary from the body titles.
        bfw.write("\r\n");

        return true;
    }


    /**
     * 抽出処理でCSVのボディタイトルを出力します。
     * （親クラスの抽象メソッドを実装します。）
     * 
     * @param bfw CSVを書き込むためのBufferedWriterオブジェクト
     * @return 処理の成功/失敗
     * @throws IOException 入出力エラーが発生した場合
     */
    protected boolean writeBodyTitle(BufferedWriter bfw) throws IOException {

        // The body uses 56 columns. Columns 0–7 hold the block number, the name (no title), the
        // unit key, and the year, month, day, hour and minute. Columns 8–23 are outdoor and 24–39
        // are indoor: a total, then used, standby and status for each of prices 1–5. Column 40 is
        // the operation-time title. Columns 41–55 hold save amount, thermo-ON time and fan time
        // for each price.
        String[] title1 = new String[56];

        title1[0]  = StringUtil.getDoubleQuoted(TITLE_ENE_BLOCK[LANG]);
        title1[2]  = StringUtil.getDoubleQuoted(TITLE_ADDRESS[LANG]);
        title1[3]  = StringUtil.getDoubleQuoted(TITLE_DATE[LANG]);

        // Each price title goes in the first of its three columns, and i += 2 skips the other two.
        // Outdoor thus covers 8 to 23, indoor 24 to 39, and i ends at 40.
        int i = 8;// PRQA S 4400
        for (int lt = 0; lt < 2; lt++) {

            title1[i++] = (lt == 1)?
                (StringUtil.getDoubleQuoted(this.WITH_MC? TITLE_APP_IC[LANG]: TITLE_PARAM_IC[LANG])):
                (StringUtil.getDoubleQuoted(this.WITH_MC? TITLE_APP_OC[LANG]: TITLE_PARAM_OC[LANG]));

            for (int j = 1; j <= 5; j++) {

                title1[i++] = StringUtil.getDoubleQuoted(TITLE_CORE_INDEX[LANG][j - 1]);
                i += 2;// PRQA S 4400
            }
        }

        // This is column 40. The operation-time values start at 41, and each price title lands at
        // 41, 44, 47, 50 and 53.
        title1[i++] = StringUtil.getDoubleQuoted(TITLE_ACC[LANG]);

        for (int j = 1; j <= 5; j++) {

            title1[i++] =StringUtil.getDoubleQuoted(TITLE_CORE_INDEX[LANG][j - 1]);
            i += 2;// PRQA S 4400
        }

        bfw.write(StringUtil.join(title1, String.valueOf(this.CsvSeparator)));
        bfw.write("\r\n");

        if (this.WITH_MC) {

            // The second title row exists only when WITH_MC is set.
            String[] title2 = new String[56];
            i = 8;

            for (int lt = 0; lt < 2; lt++) {

                // This skips the total column for the side. Used and standby are named under each
                // price, and the status column is left empty.
                i++;
                for (int j = 1; j <= 5; j++) {

                    title2[i++] = StringUtil.getDoubleQuoted(TITLE_USED[LANG]);
                    title2[i++] = StringUtil.getDoubleQuoted(TITLE_STANDBY[LANG]);
                    i++;
                }
            }

            // The reset skips column 40, which body rows never fill.
            i = 41;// PRQA S 4400
            for (int j = 1; j <= 5; j++) {

                title2[i++] = StringUtil.getDoubleQuoted(TITLE_SAVE_VALUE[LANG]);
                title2[i++] = StringUtil.getDoubleQuoted(TITLE_THERMO_TIME[LANG]);
                title2[i++] = StringUtil.getDoubleQuoted(TITLE_FAN_TIME[LANG]);
            }

            bfw.write(StringUtil.join(title2, String.valueOf(this.CsvSeparator)));
        }

        // As in the summary, this ends title2 or else writes an empty line, so the body titles
        // always take three lines.
        bfw.write("\r\n");

        /* 電力量のセルの単位です。WITH_MCの場合のみ[kWh]となります。 */
        String unitKwhStr = StringUtil.getDoubleQuoted(this.WITH_MC? UNIT_KWH[LANG]: null);

        // The third row gives units for the date parts in columns 3–7. Amount columns get
        // unitKwhStr, which is null unless WITH_MC. The status columns show the status title, and
        // columns 41–55 are all minutes.
        String[] title3 = new String[56];
        title3[3]  = StringUtil.getDoubleQuoted(UNIT_YEAR[LANG]);
        title3[4]  = StringUtil.getDoubleQuoted(UNIT_MONTH[LANG]);
        title3[5]  = StringUtil.getDoubleQuoted(UNIT_DAY[LANG]);
        title3[6]  = StringUtil.getDoubleQuoted(UNIT_HOUR[LANG]);
        title3[7]  = StringUtil.getDoubleQuoted(UNIT_MINUTE[LANG]);

        i = 8;
        for (int lt = 0; lt < 2; lt++) {

            title3[i++] = unitKwhStr;
            for (int j = 1; j <= 5; j++) {

                title3[i++] = unitKwhStr;
                title3[i++] = unitKwhStr;
                title3[i++] = StringUtil.getDoubleQuoted(TITLE_STATUS[LANG]);
            }
        }

        i = 41;// PRQA S 4400
        for (int j = 1; j <= 5; j++) {

            title3[i++] = StringUtil.getDoubleQuoted(UNIT_MINUTE[LANG]);
            title3[i++] = StringUtil.getDoubleQuoted(UNIT_MINUTE[LANG]);
            title3[i++] = StringUtil.getDoubleQuoted(UNIT_MINUTE[LANG]);
        }

        bfw.write(StringUtil.join(title3, String.valueOf(this.CsvSeparator)));
        bfw.write("\r\n");

        return true;
    }


    /**
     * 抽出処理でCSVのボディを出力します。
     * （親クラスの抽象メソッドを実装します。）
     * 
     * @param bfw CSVを書き込むためのBufferedWriterオブジェクト
     * @return 処理の成功/失敗
     * @throws IOException 入出力エラーが発生した場合
     */
    protected boolean writeBodyRecord(BufferedWriter bfw) throws IOException {

        // Blocks are visited in sorted key order. Within each block, unit keys of the form
        // line-"-"-padded address are sorted, and dates come from the TreeMap in key order. A row
        // is written for each AppD record.
        Vector list = new Vector();
        Enumeration ite = AppDataTable.keys();
        while (ite.hasMoreElements()) list.addElement(ite.nextElement());
        Collections.sort(list);
        ite = list.elements();
        while (ite.hasMoreElements()) {

            String block = (String)ite.nextElement();
            Hashtable appTable = (Hashtable)this.AppDataTable.get(block);
            int eBlock = Integer.parseInt(block);

            Vector ulist = new Vector();
            Enumeration uite = appTable.keys();
            while (uite.hasMoreElements()) ulist.addElement(uite.nextElement());
            Collections.sort(ulist);
            uite = ulist.elements();
            while (uite.hasMoreElements()) {

                String unit = (String)uite.nextElement();
                TreeMap dTable = (TreeMap)appTable.get(unit);
                
                // The AccD lookup uses the same unit key and the same timestamp string as AppD.
                // When the unit or that timestamp has no AccD record, aRecord is null and columns
                // 41–55 stay empty. AccD records with no matching AppD record are never written.
                TreeMap aTable = (TreeMap)this.AccDataTable.get(unit);
                if (aTable == null) aTable = new TreeMap();
                AccDataRecord aRecord;

                Set keys = dTable.keySet();
                Iterator kite =  keys.iterator();
                while (kite.hasNext()) {

                    String date = (String)kite.next();
                    aRecord = (AccDataRecord)aTable.get(date);
                    this.writeBodyRecord(
                            bfw, eBlock, unit, date, (AppDataRecord)dTable.get(date), aRecord);
                }
            }
        }

        return true;
    }


    /**
     * ボディデータを一件出力します。
     * 
     * @param bfw CSVを書き込むためのBufferedWriterオブジェクト
     * @param eBlock エネルギー管理ブロック
     * @param unit ユニットアドレス（種別込み）
     * @param date 日付
     * @param appRec st_MCAppDのレコード
     * @param accRec st_MCAccDのレコード
     * @throws IOException 入出力エラーが発生した場合
     */
    private void writeBodyRecord(
            BufferedWriter bfw, int eBlock, String unit, String date,
            AppDataRecord appRec, AccDataRecord accRec) throws IOException {

        // total[0] sums outdoor and total[1] indoor over the five prices. Standby is added only
        // with WITH_MC, and -1 entries count as 0. For example, Ic values 10, -1, 5, 0 and 0 with
        // no standby give total[1] = 15.
        long[] total = new long[]{0, 0};
        long value;

        for (int i = 1; i <= 5; i++) {

            value = appRec.getIc(i);
            total[1] += (value != -1L)?
                value:
                0;

            if (this.WITH_MC) {

                value = appRec.getIcStandby(i);
                total[1] += (value != -1L)?
                    value:
                    0;
            }

            value = appRec.getOc(i);
            total[0] += (value != -1L)?
                value:
                0;

            if (this.WITH_MC) {

                value = appRec.getOcStandby(i);
                total[0] += (value != -1L)?
                    value:
                    0;
            }
        }

        // The cells follow the 56-column layout set by writeBodyTitle.
        String[] srcArray = new String[56];
        srcArray[0] = Integer.toString(eBlock);
        srcArray[1] = StringUtil.getDoubleQuoted(this.EneBlockNameList[eBlock - 1]);
        srcArray[2] = StringUtil.getDoubleQuoted(unit);
        // The date key from StringUtil.toDateTimeString is sliced by position: 0–4 year, 4–6
        // month, 6–8 day, 8–10 hour and 10–12 minute. The key must therefore be at least 12
        // characters long.
        srcArray[3] = StringUtil.getDoubleQuoted(date.substring(0, 4));
        srcArray[4] = StringUtil.getDoubleQuoted(date.substring(4, 6));
        srcArray[5] = StringUtil.getDoubleQuoted(date.substring(6, 8));
        srcArray[6] = StringUtil.getDoubleQuoted(date.substring(8, 10));
        srcArray[7] = StringUtil.getDoubleQuoted(date.substring(10, 12));

        // Unlike the summary row, these amounts are raw record values passed to getNanoString with
        // arguments 9 and true, not rounded sums.
        int i = 8;// PRQA S 4400
        for (int lt = 0; lt < 2; lt++) {

            srcArray[i++] = super.getNanoString(total[lt], 9, true);
            for (int j = 1; j <= 5; j++) {

                if (lt == 1) {

                    srcArray[i++] = super.getNanoString(appRec.getIc(j), 9, true);
                    // Without WITH_MC the standby cell is null, which matches the missing standby
                    // title.
                    srcArray[i++] = this.WITH_MC?
                        super.getNanoString(appRec.getIcStandby(j), 9, true):
                        null;
                    // The status byte is passed with the two parallel arrays STATUS_ALL_I and
                    // STATUS_ALL_S to get its text. The order of those arrays must match the
                    // status constants.
                    srcArray[i++] = ApportionUtil.getString(
                            STATUS_ALL_I, STATUS_ALL_S, appRec.getIcStatus(j));

                } else {

                    srcArray[i++] = super.getNanoString(appRec.getOc(j), 9, true);
                    srcArray[i++] = this.WITH_MC?
                        super.getNanoString(appRec.getOcStandby(j), 9, true):
                        null;
                    srcArray[i++] = ApportionUtil.getString(
                            STATUS_ALL_I, STATUS_ALL_S, appRec.getOcStatus(j));
                }
            }
        }

        // Column 40 is always left empty. The five triples start at 41.
        i = 41;// PRQA S 4400
        if (accRec != null) {

            int value2;
            for (int j = 1; j <= 5; j++) {

                value2 = accRec.getSaveValue(j);
                // The save value is scaled by 0.01 and cast to int, which drops the fraction
                // toward zero. For example, 1234 gives 12.34 and prints 12. A value of -1 marks no
                // data and leaves the cell empty.
                srcArray[i++] = (value2 != -1)?
                    Integer.toString((int)(value2 * 0.01)): // 0.01倍して整数部を出力する
                    null;

                value2 = accRec.getThermoTime(j);
                srcArray[i++] = (value2 != -1)?
                    Integer.toString(value2):
                    null;

                value2 = accRec.getFanTime(j);
                srcArray[i++] = (value2 != -1)?
                    Integer.toString(value2):
                    null;
            }
        }

        // Null cells are passed to StringUtil.join along with the others.
        bfw.write(StringUtil.join(srcArray, String.valueOf(this.CsvSeparator)));
        bfw.write("\r\n");
    }


    /**
     * st_MCAccDファイルを読み込みます。
     * 
     * @return 読み込みの成功/失敗
     */
    private boolean readAccData() {

        // Any file that cannot be opened turns the result false, but the loop goes on. The other
        // files, on this line and on later lines, are still loaded.
        boolean success = true;

        /*
         * 中間データテーブルをクリアする
         */
        this.AccDataTable.clear();

        // Lines are numbered 1–4, and FileIndex lists the AccD files for each line.
        for (int lt = 1; lt <= 4; lt++) {

            Vector list = FileIndex.getInstance().getFileList(lt, "AccD");
            Enumeration ite = list.elements();
            while (ite.hasMoreElements()) {

                FileIndexRecord record = (FileIndexRecord)ite.nextElement();
                AccData recordAccess = new AccDData();

                if (recordAccess.open(this.InsFileManager, lt, record.getFileName())) {

                    /*
                     * st_MCAccDTableにデータを追記する
                     */
                    Calendar datetime = recordAccess.getTimeStamp();

                    int[] address = recordAccess.getAddress();
                    // Each address in the file adds its record under that file's timestamp. Unlike
                    // AppD data, there is no block filter and the period is not updated.
                    for (int i = 0; i < recordAccess.getAddress().length; i++) {

                        this.addAccDataRecord(lt, address[i], datetime, recordAccess.getRecord(address[i]));
                    }

                } else {

                    success = false;// ファイルを開けない

                    continue;
                }
            }
        }

        return success;
    }


    /**
     * st_MCAppDファイルを読み込みます。
     * 
     * @return 読み込みの成功/失敗
     */
    private boolean readAppData() {

        // This follows the same failure rule as readAccData. An unopened file makes the result
        // false, but reading continues.
        boolean success = true;

        /*
         * 中間データテーブルをクリアする
         */
        this.AppDataTable.clear();

        for (int lt = 1; lt <= 4; lt++) {

            Vector list = FileIndex.getInstance().getFileList(lt, "AppD");
            Enumeration ite = list.elements();
            while (ite.hasMoreElements()) {

                FileIndexRecord record = (FileIndexRecord)ite.nextElement();
                AppData recordAccess = new AppDData();

                if (recordAccess.open(this.InsFileManager, lt, record.getFileName())) {

                    /*
                     * st_MCAppDTableにデータを追記する
                     */
                    Calendar datetime = recordAccess.getTimeStamp();

                    int[] address = recordAccess.getAddress();
                    for (int i = 0; i < recordAccess.getAddress().length; i++) {

                        // Addresses must be 1..50 to index UnitEneBlockList. A 0 entry, the array
                        // default, means initEneBlockList found no block, and that unit's record
                        // is dropped.
                        int eBlock = this.UnitEneBlockList[lt - 1][address[i] - 1];
                        if (eBlock > 0) {

                            /*
                             * エネルギー管理ブロックに属するユニットのみ追記する
                             */
                            this.addAppDataRecord(eBlock, lt, address[i], datetime, recordAccess.getRecord(address[i]));// PRQA S 3401
                        }
                    }

                } else {

                    success = false;// ファイルを開けない

                    continue;
                }
            }
        }

        return success;
    }


    /**
     * st_MCAppDTableにデータを追記します。
     * 
     * @param eBlock エネルギー管理ブロック
     * @param lt ライン種別
     * @param address アドレス
     * @param date timestamp
     * @param record st_MCAppDのレコード
     */
    private void addAppDataRecord(int eBlock, int lt, int address, Calendar date, AppDataRecord record) {

        // The nesting is block key → unit key → TreeMap of timestamp string → record. A second
        // record for the same unit and timestamp replaces the first.
        String block = this.getEneBlockKey(eBlock);
        Hashtable table;
        if (this.AppDataTable.containsKey(block)) {

            table = (Hashtable)this.AppDataTable.get(block);

        } else {

            table = new Hashtable();
            this.AppDataTable.put(block, table);
        }

        String unit = this.getUnitKey(lt, address);
        TreeMap dTable;
        if (table.containsKey(unit)) {

            dTable = (TreeMap)table.get(unit);

        } else {

            dTable = new TreeMap();
            table.put(unit, dTable);
        }

        dTable.put(StringUtil.toDateTimeString(date), record);

        /*
         * 起終点
         */
        this.setTerm(date);// PRQA S 3401
    }


    /**
     * st_MCAccDTableにデータを追記します。
     * 
     * @param lt ライン種別
     * @param address アドレス
     * @param date timestamp
     * @param record st_MCAccDのレコード
     */
    private void addAccDataRecord(int lt, int address, Calendar date, AccDataRecord record) {

        // The key is the same one addAppDataRecord builds, so writeBodyRecord can join the two
        // kinds of record by unit. A repeated timestamp replaces the earlier record.
        String unit = this.getUnitKey(lt, address);
        TreeMap dTable;
        if (this.AccDataTable.containsKey(unit)) {

            dTable = (TreeMap)this.AccDataTable.get(unit);

        } else {

            dTable = new TreeMap();
            this.AccDataTable.put(unit, dTable);
        }

        dTable.put(StringUtil.toDateTimeString(date), record);
    }


    /**
     * ユニットごとのエネルギー管理ブロックリストを生成します。
     * テーブルにはグループに属するエネルギー管理ブロックが格納されます。
     */
    private void initEneBlockList() {

        // All 4 × 50 unit slots are probed. A slot whose lookup returns null keeps its current
        // value, which is 0 on a new instance.
        for (int lt = 1; lt <= 4; lt++) {

            for (int address = 1; address <= 50; address++) {

                EneBlockRecord record = this.getEneBlockRecord(lt, address);
                if (record != null) {

                    this.UnitEneBlockList[lt - 1][address - 1] = record.getEneBlock();
                    // Names are indexed by block number minus one, so block numbers outside 1..200
                    // would fall outside this 200-entry array.
                    this.EneBlockNameList[record.getEneBlock() - 1] = record.getEneBlockName();
                }
            }
        }
    }


    /**
     * 集計テーブルを作成します。
     */
    private void initSummaryTable() {

        // HasError is cleared and then set only when some AppD record has an Ic or Oc status equal
        // to STATUS_ERROR. writeHeader reads this flag.
        this.HasError = false;

        Enumeration ite = this.AppDataTable.keys();
        while (ite.hasMoreElements()) {

            String block = (String)ite.nextElement();
            Hashtable appTable = (Hashtable)this.AppDataTable.get(block);

            long[][][] sum = null;
            // SummaryTable is not cleared here. If a block array already exists, it is reused and
            // added to.
            if (this.SummaryTable.containsKey(block)) {

                sum = (long[][][])(this.SummaryTable.get(block));

            } else {

                sum = new long[2][2][5];
                this.SummaryTable.put(block, sum);
            }

            Enumeration uite = appTable.keys();
            while (uite.hasMoreElements()) {

                TreeMap dTable = (TreeMap)appTable.get((String)uite.nextElement());
                long value;

                Set keys = dTable.keySet();
                Iterator kite =  keys.iterator();
                while (kite.hasNext()) {

                    AppDataRecord record = (AppDataRecord)dTable.get(kite.next());

                    for (int i = 1; i <= 5; i++) {

                        byte st1 = record.getIcStatus(i);
                        byte st2 = record.getOcStatus(i);

                        if (!this.HasError && (st1 == STATUS_ERROR || st2 == STATUS_ERROR)) {

                            this.HasError = true;
                        }

                        value = record.getIc(i);
                        // Each sum collects one value per price across all units and timestamps of
                        // the block, with -1 entries counted as 0. Standby sums grow only with
                        // WITH_MC.
                        sum[1][0][i - 1] += (value != -1L)?
                            value:
                            0;

                        if (this.WITH_MC) {

                            value = record.getIcStandby(i);
                            sum[1][1][i - 1] += (value != -1L)?
                                value:
                                0;
                        }

                        value = record.getOc(i);
                        sum[0][0][i - 1] += (value != -1L)?
                            value:
                            0;

                        if (this.WITH_MC) {

                            value = record.getOcStandby(i);
                            sum[0][1][i - 1] += (value != -1L)?
                                value:
                                0;
                        }
                    }
                }
            }

            for (int i = 1; i <= 5; i++) {

                for (int lt = 0; lt < 2; lt++) {

                    for (int st = 0; st < 2; st++) {

                        // Adding 50,000,000 and then removing the remainder modulo 100,000,000
                        // rounds a non-negative sum to the nearest multiple of 100,000,000, with
                        // halves rounding up. For example, 149,999,999 becomes 100,000,000 and
                        // 150,000,000 becomes 200,000,000.
                        long temp = sum[lt][st][i - 1] + 50000000;// PRQA S 4400
                        temp -= temp % 100000000;// 100000000単位で四捨五入

                        sum[lt][st][i - 1] = temp;
                    }
                }
            }
        }
    }
    

    /**
     * エネルギー管理ブロックを求めます。
     * 
     * @param lt ライン種別
     * @param address アドレス
     * @return エネルギー管理ブロックのレコード
     */
    private EneBlockRecord getEneBlockRecord(int lt, int address) {

        // The first lookup passes the unit address with kind 2. When that finds nothing, the
        // unit's group and then that group's area are looked up, and the area is tried with kind
        // 1. A null at any step means the unit has no block.
        Integer eBlock = this.InsEneBlockAreaList.getEneBlock(lt, address, 2);
        if (eBlock == null) {

            /*
             * ユニットで見つからなければグループ・エリアから参照する
             */
            Integer group = this.InsMnetGroupList.getGroup(lt, address);
            if (group == null) return null;

            Integer area = this.InsAreaGroupList.getArea(lt, group);
            if (area == null) return null;

            eBlock = this.InsEneBlockAreaList.getEneBlock(lt, area, 1);
            if (eBlock == null) return null;
        }

        EneBlockRecord eBlockRec =null;

        // A linear search returns the first record whose block number matches. When the number is
        // not in the block list, the result is null and the unit stays unassigned.
        EneBlockRecord[] records = this.InsEneBlockList.getEneBlockList();
        for (int i = 0; i < records.length; i++) {

            if (records[i].getEneBlock() == eBlock.intValue()) {

                eBlockRec = records[i];
                break;
            }
        }

        return eBlockRec;
    }


    /**
     * 起終点を設定します。
     * 
     * @param calendar データの日時
     */
    private void setTerm(Calendar calendar) {

        // This keeps the earliest and latest timestamps seen. It stores the Calendar reference it
        // is given, not a copy, so any later change to that object would also show in the period.
        if (this.FirstDateTime == null || this.FirstDateTime.after(calendar)) {

            this.FirstDateTime = calendar;
        }

        if (this.LastDateTime == null || this.LastDateTime.before(calendar)) {

            this.LastDateTime = calendar;
        }
    }


    /**
     * ユニットキーを生成します。
     * 
     * @param lt ライン種別
     * @param address アドレス
     * @return ユニットキー
     */
    private String getUnitKey(int lt, int address) {

        // The key is the line number, "-", and the address padded by StringUtil.padLeft to width
        // 3. It is used both in the AppD and AccD tables and as the text of the unit-address cell.
        StringBuffer buf = new StringBuffer();
        buf.append(lt);
        buf.append("-");
        buf.append(StringUtil.padLeft(address, 3));// PRQA S 4400

        return buf.toString();
    }


    /**
     * エネルギー管理ブロックキーを生成します。
     * 
     * @param eBlock エネルギー管理ブロック
     * @return エネルギー管理ブロックキー
     */
    private String getEneBlockKey(int eBlock) {

        // Padding to width 3 keeps the keys a fixed width for the string sorts in the write
        // methods, and Integer.parseInt turns them back into numbers.
        return StringUtil.padLeft(eBlock, 3);// PRQA S 4400
    }

}
