/*
 * Supplies control code 651 and the air-conditioner detail title to the ChargeTestCsv export and
 * otherwise inherits all of its behaviour.
 */
package belvinor.apportion.database.export;

import belvinor.apportion.communication.XmlDeliverer;

public class ChargeTestCsvWithMc extends ChargeTestCsv {
    //  制御コード
    protected static final String CTRL_CODE = "651";

    private static final String[] TITLE = new String[] {
        "按分計算結果詳細(空調機)"
        ,"Apportioned calculation result details (Air-conditioner)"
    };

    /**
     * Overrides the parent's code so output built through getCtrlCode carries 651.
     */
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
    public ChargeTestCsvWithMc(XmlDeliverer deliverer)
    {
    	super(deliverer);
    }
}
