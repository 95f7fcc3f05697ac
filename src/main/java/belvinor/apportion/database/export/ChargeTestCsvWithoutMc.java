/*
 * Supplies control code 652 and the air-conditioner detail title to the ChargeTestCsv export and
 * otherwise inherits all of its behaviour.
 */
package belvinor.apportion.database.export;

import belvinor.apportion.communication.XmlDeliverer;

/** 
 * 試験入力時CSVファイル出力クラス(計量機なし) 
 * 制御コードが652の場合はこのクラスを使用
 */
public class ChargeTestCsvWithoutMc extends ChargeTestCsv {
    //  制御コード
    protected static final String CTRL_CODE = "652";

    /**
     * The title text is the same as the 651 variant's, so the control code is the only field that
     * tells the two outputs apart.
     */
    private static final String[] TITLE = new String[] {
        "按分計算結果詳細(空調機)"
        ,"Apportioned calculation result details (Air-conditioner)"
    };

    protected String getCtrlCode()
    {
        return CTRL_CODE;
    }

    protected String getCsvTitle()
    {
        return TITLE[LANG];
    }

    //-----------------------------------------------------------------
    // コンストラクタ
    //-----------------------------------------------------------------
    public ChargeTestCsvWithoutMc(XmlDeliverer deliverer)
    {
        super(deliverer);
    }
}
