/*
 * Supplies the MCP variant of AppCsv: control code 601 and a title picked by LANG from a two-entry
 * array.
 */
package belvinor.apportion.database.export;

import belvinor.apportion.communication.XmlDeliverer;

/**
 * 按分計算結果CSVエクスポートクラス<br>
 * ＭＣＰパターン
 */
public class AppCsvWithMc extends AppCsv {

    protected static final String CTRL_CODE = "601";

    private static final String[] TITLE = {
        "按分計算結果(空調機)",
        "Apportioned calculation results (Air-conditioner)"
    };

    protected String getCtrlCode() {
        return CTRL_CODE;
    }

    protected String getCsvTitle() {
        // LANG indexes TITLE, so it must be 0 or 1.
        return TITLE[LANG];
    }

    /**
     * コンストラクタ
     */
    public AppCsvWithMc(XmlDeliverer caller) {
        super(caller);
    }

}
