package belvinor.apportion.communication;

import java.util.Enumeration;

import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.XmlManager;

/**
 * XML文字列生成ユーティリティクラス。
 */
public final class XmlBuilder {

    private static final String CRLF = "\r\n";      // 改行文字

    // XML文字列生成用定数
    private static final String INDENT = "  ";      // 字下げ用の空文字列(半角スペース２個)
    

    //// Constructor ////

    /**
     * コンストラクタ。
     */
    private XmlBuilder() {
    }

    //// Public Methods ////

    /**
     * <code>AttrRecord</code>配列表現からXML文字列表現を取得する。
     *
     * @param command
     *      リクエストするコマンド名。ここで指定された名前が
     *      DatabaseManagerへのリクエスト要求タグのツリー構造の
     *      根の役割をなす名前として扱われる。<br>
     *      nullを指定した場合はnullを返す。
     * @param element
     *      データを格納するXML文のエレメント名。<br>
     *      nullを指定した場合はnullを返す。
     * @param records
     *      XML文字列に変換するデータ格納テーブル。<br>
     *      nullを指定した場合はnullを返す。
     * @return
     *      以下の例の様なXML文字列を返す。<br>
     *      <br>
     *      [XML文字列の生成例]<br>
     *      <code>
     *      <?xml version="1.0" encoding="UTF-8"?><br>
     *      <Packet><br>
     *      &nbsp;&nbsp;<Command>(コマンド名)</Command><br>
     *      &nbsp;&nbsp;<DatabaseManager><br>
     *      &nbsp;&nbsp;&nbsp;&nbsp;&lt;(エレメント名) 属性1="値１" 属性2="値２" ... />&nbsp;&nbsp;&nbsp;&nbsp;&lt;-- エレメント単位１<br>
     *      &nbsp;&nbsp;&nbsp;&nbsp;&lt;(エレメント名) 属性1="値１" 属性2="値２" ... />&nbsp;&nbsp;&nbsp;&nbsp;&lt;-- エレメント単位２<br>
     *      &nbsp;&nbsp;&nbsp;&nbsp;&lt;(エレメント名) 属性1="値１" 属性2="値２" ... />&nbsp;&nbsp;&nbsp;&nbsp;&lt;-- エレメント単位３<br>
     *      &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;. . .<br>
     *      &nbsp;&nbsp;</DatabaseManager><br>
     *      </Packet>
     *      </code>
     */
    public static String toRequestXml(String command, String element, AttrRecord[] records) {
        // Any null argument gives null. An empty array still gives the full packet with no data
        // elements.
        if (command == null || (element == null || records == null))
            return null;

        StringBuffer buf = new StringBuffer();

        makeXmlTop(command, buf);
        makeXml(element, records, buf);
        makeXmlBottom(buf);
        
        return buf.toString();
    }

    /**
     * <code>AttrTable</code>配列表現からXML文字列表現を取得する。
     *
     * @param command
     *      リクエストするコマンド名。ここで指定された名前が
     *      DatabaseManagerへのリクエスト要求タグのツリー構造の
     *      根の役割をなす名前として扱われる。<br>
     *      nullを指定した場合はnullを返す。
     * @param element
     *      データを格納するXML文のエレメント名。<br>
     *      nullを指定した場合はnullを返す。
     * @param tables
     *      XML文字列に変換するデータ格納テーブル。<br>
     *      nullを指定した場合はnullを返す。
     * @return
     *      以下の例の様なXML文字列を返す。<br>
     *      <br>
     *      [XML文字列の生成例]<br>
     *      <code>
     *      <?xml version="1.0" encoding="UTF-8"?><br>
     *      <Packet><br>
     *      &nbsp;&nbsp;<Command>(コマンド名)</Command><br>
     *      &nbsp;&nbsp;<DatabaseManager>&nbsp;&nbsp;&nbsp;&nbsp;-- ルート要素の抽出<br>
     *      &nbsp;&nbsp;&nbsp;&nbsp;<(エレメント名)><br>
     *      &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;(AttrTable名)>-- AttrTableの受け皿。この名前は<br>
     *      &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;. . .　　　　AttrTableのAttr値から取得するので無くても良い。<br>
     *      &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;. . .　　　　このメソッドで作成されたXML文を受信したモジュールは<br>
     *      &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;. . .　　　　データの格納方法を調べるためにAttrTable名を使う。<br>
     *      &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;. . .<br>
     *      &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;. . .<br>
     *      &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</(AttrTable名)><br>
     *      &nbsp;&nbsp;&nbsp;&nbsp;</(エレメント名)><br>
     *      &nbsp;&nbsp;</DatabaseManager><br>
     *      </Packet>
     *      </code>
     */
    public static String toRequestXml(String command, String element, AttrTable[] tables) {
        if (command == null || (element == null || tables == null))
            return null;

        StringBuffer buf = new StringBuffer();

        makeXmlTop(command, buf);
        makeXml(element, tables, buf);
        makeXmlBottom(buf);
        
        return buf.toString();
    }

    //// Private Methods ////

    /**
     * XML文字列の先頭部に挿入すべき文字列をバッファに追加する。
     *
     * @param command コマンド名
     * @param bf      挿入先バッファ
     */
    private static void makeXmlTop(String command, StringBuffer bf) {
        // The declaration promises UTF-8, so the caller must encode the string that way;
        // HttpClient.sendXML does.
        bf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + CRLF);
        bf.append("<Packet>" + CRLF);
        bf.append(INDENT + "<Command>" + command + "</Command>" + CRLF);
        bf.append(INDENT + "<DatabaseManager>" + CRLF);
    }

    /**
     * XML文字列の末尾部に挿入すべき文字列をバッファに追加する。
     *
     * @param bf      挿入先バッファ
     */
    private static void makeXmlBottom(StringBuffer bf) {
        bf.append(INDENT + "</DatabaseManager>" + CRLF);
        // Unlike every other line, the closing tag gets no trailing CRLF.
        bf.append("</Packet>");
    }

    /**
     * 運用パラメータデータ格納のXML文字列をバッファに追加する。
     *
     * @param element リクエストするエレメント名
     * @param records データ格納先
     * @param bf      挿入先バッファ
     */
    private static void makeXml(String element, AttrRecord[] records, StringBuffer bf) {
        for (int i = 0; i < records.length; ++i) {
            // Null slots are skipped, so the array may contain gaps.
            if (records[i] == null)
                continue;
            // Two indents put data elements one level inside <DatabaseManager>.
            bf.append(INDENT + INDENT + "<" + element + " ");
            Enumeration elements = records[i].elements();
            while (elements.hasMoreElements()) {
                Attr attr = (Attr)elements.nextElement();
                // Attributes follow the record's enumeration order, each followed by a space, e.g.
                // <Unit a="1" b="2" />.
                bf.append(attr.name + "=\"" + XmlManager.escapeAttr(attr.val) + "\" ");
            }
            bf.append("/>" + CRLF);
        }
    }

    /**
     * データベーステーブルデータ格納のXML文字列をバッファに追加する。
     *
     * @param element リクエストするエレメント名
     * @param tables  データ格納先
     * @param bf      挿入先バッファ
     */
    private static void makeXml(String element, AttrTable[] tables, StringBuffer bf) {
        // The wrapper element is written even when every table is null, giving an empty
        // <element></element>.
        bf.append(INDENT + INDENT + "<" + element + ">" + CRLF);
        for (int i = 0; i < tables.length; ++i) {
            if (tables[i] == null)
                continue;
            // Each table's XML is produced by the table itself from 3 and its tableName, then
            // terminated with CRLF.
            bf.append(tables[i].constructXML(3, tables[i].tableName) + CRLF);
        }
        bf.append(INDENT + INDENT + "</" + element + ">" + CRLF);
    }
}
