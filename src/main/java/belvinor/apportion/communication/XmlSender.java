package belvinor.apportion.communication;

import belvinor.apportion.control.ApportionManager;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.system.ApportionXmlParser;

/**
 * XMLメッセージ送信ユーティリティクラス。
 */
public final class XmlSender {

    //// Public Constants ////

    /**
     * データ送信タイプキー値。<br>
     * OpenDuetに対してXMLメッセージを送信する際に引数に指定する。
     */
    public static final int TYPE_OPENDUET = 0;

    /**
     * データ送信タイプキー値。<br>
     * ApportionServerに対してXMLメッセージを送信する際に引数に指定する。
     */
    public static final int TYPE_APPORTION = 1;

    //// Private Constants ////

    /**
     * デフォルトのポート番号。<br>
     * XMLメッセージを送信する際のポート番号。
     */
    private static final int DEFAULT_PORT = 80;

    /**
     * <p>MIMEReceiveServletへ接続するためのURL。<br>
     * OpenDuetに対してXMLメッセージを送信する際に使用する。
     */
    private static final String MIME_RECEIVE_URL = "/servlet/MIMEReceiveServlet";

    /**
     * <p>ApportionServletへ接続するためのURL。<br>
     * ApportionServerに対してXMLメッセージを送信する際に使用する。
     */
    private static final String APPORTION_URL = "/servlet/ApportionServlet";

    // XMLコマンド
    private static final String GET_REQUEST = "getRequest";
    private static final String SET_REQUEST = "setRequest";

    //// Private Fields ////

    private static XmlSender InsForOpenDuet; // OpenDuet送信用自身のインスタンス
    private static XmlSender InsForApportion;// ApportionServer送信用自身のインスタンス
    private static ApportionManager InsAppManager; // 配分データを一元管理するクラスのインスタンス

    private int SendPort; // 送信先ポート
    private String SendUrl; // 送信先URL

    //// Constructor ////

    /**
     * コンストラクタ。
     */
    private XmlSender() {
    }

    /**
     * コンストラクタ。<br>
     * オブジェクトの生成と共に送信先ポートとURLも指定する。
     *
     * @param port 送信先ポート
     * @param url  送信先URL
     */
    private XmlSender(int port, String url) {
        this();
        SendPort = port;
        SendUrl = url;
    }

    //// Public Methods ////

    /**
     * 送信用のインスタンスを生成する。
     *
     * @param apman 配分データを一元管理するクラスのインスタンス
     */
    public static synchronized void createInstance(ApportionManager apman) {
        // Only the first call has any effect: a later call with another manager is ignored. Until
        // it runs, getInstance returns null.
        if (InsAppManager == null)
            InsAppManager = apman;
        if (InsForOpenDuet == null)
            InsForOpenDuet = new XmlSender(DEFAULT_PORT, MIME_RECEIVE_URL);
        if (InsForApportion == null)
            InsForApportion = new XmlSender(DEFAULT_PORT, APPORTION_URL);
    }

    /**
     * 自身のインスタンスを返す。
     *
     * @param type     送信タイプ。例）TYPE_OPENDUET
     */
    public static XmlSender getInstance(int type) {
        // Any type other than TYPE_OPENDUET, including invalid values, selects the ApportionServer
        // sender.
        if (type == TYPE_OPENDUET)
            return InsForOpenDuet;
        else
            return InsForApportion;
    }

    /**
     * getRequestを送信し、XML応答を<code>AttrRecord</code>クラスにして返す。
     *
     * @param KeyNo
     *      送信先IPを一意に特定するためのキー値。
     * @param element
     *      リクエストするデータを格納するエレメント名。
     * @param record
     *      リクエスト時のデータ制限条件である属性。<br>
     *      リクエストしたい条件（属性＝値）をスキーマに則して設定し、
     *      この要求で応答するXMLに何を含めたいかをXMLの属性記述で定義する。<br>
     *      属性値を書かなかった属性のデータは、空文字列が格納されて応答される。
     * @return
     *      データを格納した<code>AttrRecord</code>クラス。<br>
     *      エラーだった場合はnullを返す。<br>
     * @see belvinor.apportion.database.AttrRecord
     */
    public AttrRecord sendGetRequest(int KeyNo, String element, AttrRecord record) {
        if (element == null || record == null)
            return null;

        // A single record is wrapped in a one-element array, so both forms build the same request.
        AttrRecord[] recs = sendGetRequest(KeyNo, element, new AttrRecord[] { record });

        // Only the first record of the reply is returned; any further records are dropped.
        return (recs == null) ? null : recs[0];
    }

    /**
     * getRequestを送信し、XML応答を<code>AttrRecord</code>配列にして返す。
     *
     * @param KeyNo
     *      送信先IPを一意に特定するためのキー値。
     * @param element
     *      リクエストするデータを格納するエレメント名。
     * @param records
     *      リクエスト時のデータ制限条件である属性。<br>
     *      リクエストしたい条件（属性＝値）をスキーマに則して設定し、
     *      この要求で応答するXMLに何を含めたいかをXMLの属性記述で定義する。<br>
     *      属性値を書かなかった属性のデータは、空文字列が格納されて応答される。
     * @return
     *      データを格納した<code>AttrRecord</code>クラス配列。<br>
     *      エラーだった場合はnullを返す。<br>
     * @see belvinor.apportion.database.AttrRecord
     */
    public AttrRecord[] sendGetRequest(int KeyNo, String element, AttrRecord[] records) {
        if (element == null || records == null)
            return null;

        // The arguments were checked above, so XmlBuilder returns a packet and never null here.
        String xml = send(KeyNo, XmlBuilder.toRequestXml(GET_REQUEST, element, records));
        if (xml != null) {
            ApportionXmlParser parser = new ApportionXmlParser();
            // xml is non-null only after a 200 reply with a body; a timeout or any other status
            // yields null before parsing.
            parser.doParse(xml);
            return parser.getAttrRecords();
        } else {
            return null;
        }
    }

    /**
     * getRequestを送信し、XML応答を<code>AttrTable</code>クラスにして返す。
     *
     * @param KeyNo
     *      送信先IPを一意に特定するためのキー値。
     * @param element
     *      リクエストするデータを格納するエレメント名。<br>
     *      OpenDuetのサービスに対してリクエストする時は
     *      必ず"ApplicationData"を指定すること。
     * @param table
     *      リクエスト時のデータ制限条件である属性。<br>
     *      リクエストしたい条件（属性＝値）をスキーマに則して設定し、
     *      この要求で応答するXMLに何を含めたいかをXMLの属性記述で定義する。<br>
     *      属性値を書かなかった属性のデータは、空文字列が格納されて応答される。
     * @return
     *      データを格納した<code>AttrTable</code>クラス。
     *      エラーだった場合はnullを返す。<br>
     * @see AttrTable
     */
    public AttrTable sendGetRequest(int KeyNo, String element, AttrTable table) {
        if (element == null || table == null)
            return null;

        AttrTable[] tables = sendGetRequest(KeyNo, element, new AttrTable[] { table });
        // Only the first table of the reply is returned.
        return (tables == null) ? null : tables[0];
    }

    /**
     * getRequestを送信し、XML応答を<code>AttrTable</code>配列にして返す。
     *
     * @param KeyNo
     *      送信先IPを一意に特定するためのキー値。
     * @param element
     *      リクエストするデータを格納するエレメント名。<br>
     *      OpenDuetのサービスに対してリクエストする時は
     *      必ず"ApplicationData"を指定すること。
     * @param tables
     *      リクエスト時のデータ制限条件である属性。<br>
     *      リクエストしたい条件（属性＝値）をスキーマに則して設定し、
     *      この要求で応答するXMLに何を含めたいかをXMLの属性記述で定義する。<br>
     *      属性値を書かなかった属性のデータは、空文字列が格納されて応答される。
     * @return
     *      データを格納した<code>AttrTable</code>クラス配列。
     *      エラーだった場合はnullを返す。<br>
     * @see AttrTable
     */
    public AttrTable[] sendGetRequest(int KeyNo, String element, AttrTable[] tables) {
        if (element == null || tables == null)
            return null;

        String xml = send(KeyNo, XmlBuilder.toRequestXml(GET_REQUEST, element, tables));
        if (xml != null) {
            ApportionXmlParser parser = new ApportionXmlParser();
            parser.doParse(xml);
            return parser.getAttrTables();
        } else {
            return null;
        }
    }

    /**
     * setRequestを送信する。
     *
     * @param KeyNo
     *      送信先IPを一意に特定するためのキー値。
     * @param element
     *      データを格納するエレメント名。
     * @param record
     *      リクエスト時のデータ制限条件である属性。<br>

     * @return
     *      エラーが無ければtrue、エラーが有るとfalse。
     * @see belvinor.apportion.database.AttrRecord
     */
    public boolean sendSetRequest(int KeyNo, String element, AttrRecord record) {
        if (element == null || record == null)
            return false;

        return sendSetRequest(KeyNo, element, new AttrRecord[] { record });
    }

    /**
     * setRequestを送信する。
     *
     * @param KeyNo
     *      送信先IPを一意に特定するためのキー値。
     * @param element
     *      データを格納するエレメント名。
     * @param records
     *      リクエスト時のデータ制限条件である属性。
     * @return
     *      エラーが無ければtrue、エラーが有るとfalse。
     * @see belvinor.apportion.database.AttrRecord
     */
    public boolean sendSetRequest(int KeyNo, String element, AttrRecord[] records) {
        if (element == null || records == null)
            return false;

        // Success means only that a 200 reply with a body arrived; the reply's content is not
        // examined.
        return (send(KeyNo, XmlBuilder.toRequestXml(SET_REQUEST, element, records)) != null);
    }

    /**
     * setRequestを送信する。
     *
     * @param KeyNo
     *      送信先IPを一意に特定するためのキー値。
     * @param element
     *      データを格納するエレメント名。
     * @param table
     *      リクエスト時のデータ制限条件である属性。<br>
     * @return
     *      エラーが無ければtrue、エラーが有るとfalse。
     * @see AttrTable
     */
    public boolean sendSetRequest(int KeyNo, String element, AttrTable table) {
        if (element == null || table == null)
            return false;

        return sendSetRequest(KeyNo, element, new AttrTable[] { table });
    }

    /**
     * setRequestを送信する。
     *
     * @param KeyNo
     *      送信先IPを一意に特定するためのキー値。
     * @param element
     *      データを格納するエレメント名。
     * @param tables
     *      リクエスト時のデータ制限条件である属性。
     * @return
     *      エラーが無ければtrue、エラーが有るとfalse。
     * @see AttrTable
     */
    public boolean sendSetRequest(int KeyNo, String element, AttrTable[] tables) {
        if (element == null || tables == null)
            return false;

        // Same rule as the record form: any 200 reply counts as success.
        return (send(KeyNo, XmlBuilder.toRequestXml(SET_REQUEST, element, tables)) != null);
    }

    //// Private Methods ////

    /**
     * XML文字列を送信する。<br>
     * 送信先IPが取得できない場合やエラー応答状態の場合は送信しない。
     *
     * @param KeyNo 送信先IPを一意に特定するためのキー値
     * @param xml 送信するXML文字列
     * @return 正常終了ならレスポンスメッセージ、異常終了ならnull
     */
    private synchronized String send(int KeyNo, String xml) {
        // InsAppManager is static and set by createInstance, which must run before any send.
        // Synchronized on the sender, so each of the two senders handles one request at a time
        // while the two can run in parallel.
        String targetIp = InsAppManager.getIP(KeyNo); // 送信先IPアドレス取得
        // No connection is attempted when the IP is unknown or the target is flagged as giving
        // error responses; the caller sees null or false.
        if (targetIp != null && !InsAppManager.isEclErrorResponse(KeyNo)) {
            // A fresh client per call, with port 80, this sender's servlet path and HttpClient's
            // default 30-second read timeout.
            HttpClient client = new HttpClient(targetIp, SendPort, SendUrl);
            return client.sendXML(xml);
        }
        return null;
    }
}
