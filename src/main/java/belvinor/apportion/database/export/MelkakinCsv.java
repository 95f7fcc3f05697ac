/*
 * Exports one day's apportionment data as CSV text, using a date taken from the FTP command.
 * setParam parses that date into TargetDate, and it must run before preProcess, because
 * readAppData looks up each group's daily file by TargetDate. preProcess loads one daily file per
 * group 1 to 4 into AppDataTable, keyed by group and timestamp. The write steps then append a
 * fixed control-code header, a 22-column title row and one row per group, unit and loaded file to
 * CsvStringBuffer. The constructor's withMc flag decides whether values go to the parameter
 * columns or to the usage columns, with standby amounts added in.
 */
package belvinor.apportion.database.export;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.FileIndex;
import belvinor.apportion.database.OdVersion;
import belvinor.apportion.database.StringUtil;
import belvinor.apportion.database.data.AppDData;
import belvinor.apportion.database.data.AppData;
import belvinor.apportion.database.data.AppDataRecord;

/**
 * 日次按分データ(AppD)のＣＳＶ出力クラス。<br>
 *
 */
public class MelkakinCsv extends AbstractCsv {
	
    /**
     * Index into every two-element title array: 0 picks the Japanese text and 1 the English.
     */
    private static final int LANG = (OdVersion.JAPANESE) ? 0 : 1;
    private static final String CTRL_CODE = "111";
    private static final String TITLE = null;
    private static final String[] TITLE_UNIT = { "ユニットID", "Unit ID" };
    private static final String[] TITLE_DATE = { "日付", "Date" };
    private static final String[] TITLE_PARAM_OC = { "室外機分按分パラメータ", "PD parameter (OC)" };
    private static final String[] TITLE_PARAM_IC = { "室内機分按分パラメータ", "PD parameter (IC)" };
    private static final String[] TITLE_APP_OC = { "室外機分使用量[kWh]", "Power consumption by the outdoor unit (OC) [kWh]" };
    private static final String[] TITLE_APP_IC = { "室内機分使用量[kWh]", "Power consumption by the indoor unit (IC) [kWh]" };
    /**
     * Price-index suffixes, looked up by LANG and then by price index minus one, so the loops'
     * coreIndex 1 to 5 map to elements 0 to 4.
     */
    private static final String[][] TITLE_CORE_INDEX = {
        {
            "(料金単価1)",
            "(料金単価2)",
            "(料金単価3)",
            "(料金単価4)",
            "(料金単価5)"
        },
        {
            "(Unit price 1)",
            "(Unit price 2)",
            "(Unit price 3)",
            "(Unit price 4)",
            "(Unit price 5)"
        }
    };
    
    /**
     * Status from getOcStatus or getIcStatus that makes writeBodyRecord skip a cell.
     */
    private static final byte STATUS_ERROR = 1;
    
    /**
     * Set by setParam; readAppData looks up file names by it, so setParam has to succeed first.
     */
    private Calendar TargetDate;
    private boolean WithMc;
    /**
     * Loaded daily files keyed "groupNo-date" as built by getAppDataKey; cleared and refilled on
     * each readAppData call.
     */
    private Hashtable AppDataTable = new Hashtable();
    
    public boolean isUseTemp() { return false; }
    public boolean isAscii() { return false; }
    protected String getCtrlCode() { return CTRL_CODE; }
    protected String getCsvTitle() { return TITLE; }
    
    protected MelkakinCsv(XmlDeliverer manager, boolean withMc) {
        super(manager);
        this.WithMc = withMc;
    }
    
    protected boolean setParam() {
        String param = FtpCommand;
        // Only a 15-character command is accepted; characters 3 to 6 are read as year, 7 to 8 as
        // month and 9 to 10 as day. Any other length, or a null from parseDate, makes setParam
        // return false.
        if (param.length() == 15) {
            TargetDate = ApportionUtil.parseDate(param.substring(3, 7), param.substring(7, 9), param.substring(9, 11));
            if (TargetDate != null) return true;
        }
        return false;
    }
    
    protected boolean preProcess() {
        if (readAppData() == false) return false;
        return true;
    }
    
    protected boolean writeHeader(BufferedWriter bufferedWriter) throws IOException {
        //■「111」固定 
        CsvStringBuffer.append(StringUtil.getDoubleQuoted(getCtrlCode()));
        CsvStringBuffer.append("\r\n");
        return true;
    }
    
    protected boolean writeCondition(BufferedWriter bufferedWriter) throws IOException {
        //■ブランク
        return true;
    }

    protected boolean writeSummaryTitle(BufferedWriter bufferedWriter) throws IOException {
        //■ブランク
        return true;
    }
    
    protected boolean writeSummaryRecord(BufferedWriter bufferedWriter) throws IOException {
        //■ブランク
        return true;
    }
    
    protected boolean writeBodyTitle(BufferedWriter bufferedWriter) throws IOException {
        //■明細タイトル（列順固定）
        String[] title = new String[22];
        int index;
        //・ユニットID 
        title[0] = StringUtil.getDoubleQuoted(TITLE_UNIT[LANG]);
        //・日付 
        title[1] = StringUtil.getDoubleQuoted(TITLE_DATE[LANG]);
        //・室外機分按分パラメータ（料金単価1）
        //・室外機分按分パラメータ（料金単価2） 
        //・室外機分按分パラメータ（料金単価3） 
        //・室外機分按分パラメータ（料金単価4） 
        //・室外機分按分パラメータ（料金単価5）
        index = 2;
        for (int coreIndex = 1; coreIndex <= 5; coreIndex++) {
            title[index++] = StringUtil.getDoubleQuoted(TITLE_PARAM_OC[LANG] + TITLE_CORE_INDEX[LANG][coreIndex - 1]);
        }
        //・室内機分按分パラメータ（料金単価1） 
        //・室内機分按分パラメータ（料金単価2） 
        //・室内機分按分パラメータ（料金単価3） 
        //・室内機分按分パラメータ（料金単価4） 
        //・室内機分按分パラメータ（料金単価5） 
        for (int coreIndex = 1; coreIndex <= 5; coreIndex++) {
            title[index++] = StringUtil.getDoubleQuoted(TITLE_PARAM_IC[LANG] + TITLE_CORE_INDEX[LANG][coreIndex - 1]);
        }
        //・室外機分使用量[kWh] （料金単価1）
        //・室外機分使用量[kWh] （料金単価2） 
        //・室外機分使用量[kWh] （料金単価3） 
        //・室外機分使用量[kWh] （料金単価4） 
        //・室外機分使用量[kWh] （料金単価5） 
        for (int coreIndex = 1; coreIndex <= 5; coreIndex++) {
            title[index++] = StringUtil.getDoubleQuoted(TITLE_APP_OC[LANG] + TITLE_CORE_INDEX[LANG][coreIndex - 1]);
        }
        //・室内機分使用量[kWh] （料金単価1）
        //・室内機分使用量[kWh] （料金単価2） 
        //・室内機分使用量[kWh] （料金単価3） 
        //・室内機分使用量[kWh] （料金単価4） 
        //・室内機分使用量[kWh] （料金単価5） 
        for (int coreIndex = 1; coreIndex <= 5; coreIndex++) {
            title[index++] = StringUtil.getDoubleQuoted(TITLE_APP_IC[LANG] + TITLE_CORE_INDEX[LANG][coreIndex - 1]);
        }
        // Cells are joined with commas and the row ends with CRLF, like the header and every data
        // row.
        CsvStringBuffer.append(StringUtil.join(title, ","));
        CsvStringBuffer.append("\r\n");
        return true;
    }
    
    protected boolean writeBodyRecord(BufferedWriter bufferedWriter) throws IOException {
        // Copies the keys into a Vector and sorts them as strings, because Hashtable key order is
        // unspecified and the output must come out the same on every run.
        Vector vec = new Vector();
        Enumeration enu = AppDataTable.keys();
        while (enu.hasMoreElements()) {
            vec.addElement(enu.nextElement());
        }
        Collections.sort(vec);
        //■明細レコード（ユニットIDでソート）
        for (int groupNo = 1; groupNo <= 4; groupNo++) {
            for (int unitNo = 1; unitNo <= 50; unitNo++) {
                enu = vec.elements();
                while (enu.hasMoreElements()) {
                    String appDataKey = (String)enu.nextElement();
                    if (!StringUtil.split(appDataKey, "-")[0].equals(Integer.toString(groupNo))) continue;
                    AppData appData = (AppData)AppDataTable.get(appDataKey);
                    AppDataRecord rec = appData.getRecord(unitNo);
                    if (rec != null) writeBodyRecord(bufferedWriter, groupNo, unitNo, appData.getTimeStamp(), rec);
                }
            }
        }
        return true;
    }
    
    private void writeBodyRecord(BufferedWriter bufferedWriter, int groupNo, int unitNo, Calendar date, AppDataRecord rec)
            throws IOException {
        //・室外機分按分パラメータ（料金単価1）
        //・室外機分按分パラメータ（料金単価2） 
        //・室外機分按分パラメータ（料金単価3） 
        //・室外機分按分パラメータ（料金単価4） 
        //・室外機分按分パラメータ（料金単価5） 
        //・室内機分按分パラメータ（料金単価1） 
        //・室内機分按分パラメータ（料金単価2） 
        //・室内機分按分パラメータ（料金単価3） 
        //・室内機分按分パラメータ（料金単価4） 
        //・室内機分按分パラメータ（料金単価5）
        //・室外機分使用量[kWh] （料金単価1）
        //・室外機分使用量[kWh] （料金単価2） 
        //・室外機分使用量[kWh] （料金単価3） 
        //・室外機分使用量[kWh] （料金単価4） 
        //・室外機分使用量[kWh] （料金単価5） 
        //・室内機分使用量[kWh] （料金単価1）
        //・室内機分使用量[kWh] （料金単価2） 
        //・室内機分使用量[kWh] （料金単価3） 
        //・室内機分使用量[kWh] （料金単価4） 
        //・室内機分使用量[kWh] （料金単価5） 
        String[] data = new String[22];
        // The unit ID is the group, '-', then the unit number passed through StringUtil.padLeft
        // with width 3; the date is the file timestamp formatted with '/' separators.
        int index;
        //・ユニットID 
        data[0] = StringUtil.getDoubleQuoted(
                new StringBuffer().append(groupNo)
                                  .append("-")
                                  .append(StringUtil.padLeft(unitNo, 3))
                                  .toString());
        //・日付 
        data[1] = StringUtil.getDoubleQuoted(StringUtil.toDateString(date, "/"));
        //・室外機分（WithMc時は使用量列、それ以外は按分パラメータ列）
        index = 2;
        // With WithMc, index jumps past the ten parameter cells to 12, so the OC loop fills 12 to
        // 16 and the IC loop 17 to 21; otherwise they fill 2 to 6 and 7 to 11.
        if (WithMc) index += 5 * 2;
        for (int coreIndex = 1; coreIndex <= 5; coreIndex++) {
            // An error status leaves the cell unset but still advances index, so the following
            // cells keep their column positions.
            if (rec.getOcStatus(coreIndex) == STATUS_ERROR) { index++; continue; }
            long cnt = 0;
            long val01 = rec.getOc(coreIndex);
            // A value of -1 counts as no value and adds zero. Under WithMc, Oc 120 with standby 30
            // gives 150, and Oc 120 with standby -1 gives 120.
            cnt += (val01 != -1L) ? val01 : 0;
            if (WithMc) {
                long val02 = rec.getOcStandby(coreIndex);
                cnt += (val02 != -1L) ? val02 : 0;
            }
            data[index++] = getNanoString(cnt, 2, false, '.');
        }
        //・室内機分（WithMc時は使用量列、それ以外は按分パラメータ列）
        for (int coreIndex = 1; coreIndex <= 5; coreIndex++) {
            if (rec.getIcStatus(coreIndex) == STATUS_ERROR) { index++; continue; }
            long cnt = 0;
            long val01 = rec.getIc(coreIndex);
            cnt += (val01 != -1L) ? val01 : 0;
            if (WithMc) {
                long val02 = rec.getIcStandby(coreIndex);
                cnt += (val02 != -1L) ? val02 : 0;
            }
            data[index++] = getNanoString(cnt, 2, false, '.');
        }
        CsvStringBuffer.append(StringUtil.join(data, ","));
        CsvStringBuffer.append("\r\n");
    }
    
    /**
     * 日次按分ファイルを読み込んでAppDataTableに格納する。<br>
     * 
     * @return 全ファイルの読み込みに成功した場合true
     */
    private boolean readAppData() {
        boolean ret = true;
        // Cleared first so files loaded for an earlier date never mix into this export.
        AppDataTable.clear();
        for (int groupNo = 1; groupNo <= 4; groupNo++) {
            String fileName = FileIndex.getInstance().getFileName(groupNo, "AppD", TargetDate);
            // A group with no file name for the date is skipped and does not count as a failure. A
            // file that fails to open makes the result false, but the remaining groups are still
            // read.
            if (fileName != null) {
                AppData appData = new AppDData();
                if (appData.open(InsFileManager, groupNo, fileName)) {
                    // Keyed by the file's own timestamp rather than TargetDate, and that timestamp
                    // is also what the date column shows.
                    String key = getAppDataKey(groupNo, appData.getTimeStamp());
                    AppDataTable.put(key, appData);
                } else {
                    ret = false;
                }
            }
        }
        return ret;
    }
    
    /**
     * Builds "group-date" using StringUtil.toDateString's default format; writeBodyRecord relies
     * on the group being the text before the first '-'.
     */
    private String getAppDataKey(int groupNo, Calendar targetDate) {
        StringBuffer sb = new StringBuffer();
        sb.append(groupNo).append("-").append(StringUtil.toDateString(targetDate));
        return sb.toString();
    }
    
}
