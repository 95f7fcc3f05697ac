/*
 * Supplies the no-MCP variant of AppCsv: control code 602, with the same two title strings as the
 * MCP variant, picked by LANG.
 */
package belvinor.apportion.database.export;

import belvinor.apportion.communication.XmlDeliverer;

/**
 * 按分計算結果CSVエクスポートクラス<br>
 * ＭＣＰなしパターン
 */
public class AppCsvWithoutMc extends AppCsv {

    protected static final String CTRL_CODE = "602";

    private static final String[] TITLE = {
        "按分計算結果(空調機)",
        "Apportioned calculation results (Air-conditioner)"
    };

    protected String getCtrlCode() {
        return CTRL_CODE;
    }

    protected String getCsvTitle() {
        // TITLE has only indexes 0 and 1, so any other LANG throws ArrayIndexOutOfBoundsException.
        return TITLE[LANG];
    }

    /**
     * コンストラクタ
     */
    public AppCsvWithoutMc(XmlDeliverer caller) {
        super(caller);
    }

}
