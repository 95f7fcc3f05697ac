/*
 * Turns a getResponse XML reply into attribute records and tables through parser callbacks. The
 * callbacks share state between calls: the parser reports an element's attributes before
 * startElement, so attrs gathers them, and startElement then files them as a record or table and
 * starts a fresh one. Text inside Command is collected in command, and the getters give null
 * unless it reads exactly getResponse.
 */
package belvinor.apportion.system;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import com.microstar.xml.XmlHandler;
import com.microstar.xml.XmlParser;

import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;

/**
 * 他コントローラからの getResponse 応答 XML の解析クラス
 * <pre>
 * DatabaseManager 直下の要素を 1 つずつ属性レコードに、"～List" 要素を属性テーブルに
 * ("～Record" 子要素がレコード)、XmlManager と同じ規則で格納する。
 * 構文エラーやエラー応答の場合、取得結果は null となる。
 * </pre>
 */
public class ApportionXmlParser implements XmlHandler {

	/**
	 * Set by a thrown exception or by the error callback; either one makes both getters return
	 * null.
	 */
	private boolean syntaxError = false;
	/**
	 * Text is added whenever the last start tag was Command. The trim keeps whitespace between
	 * tags out, so "getResponse" still compares equal.
	 */
	private String command = "";
	private String tag = "";
	/**
	 * Depth after the increment in startElement: Packet is 1, DatabaseManager is 2, and its
	 * children are 3.
	 */
	private int xmlLevel = 0;
	private AttrRecord attrs = new AttrRecord();
	/**
	 * Non-null while inside a List element; elements met meanwhile can only become records of it.
	 */
	private AttrTable attrTable = null;
	private Vector attrRecords = new Vector();
	private Vector attrTables = new Vector();

	/**
	 * 応答 XML を解析する
	 * 
	 * @param xml 応答 XML 文字列
	 */
	public void doParse(String xml) {
		XmlParser parser = new XmlParser();
		parser.setHandler(this);
		try {
			// No encoding is passed, so the parser detects it from the UTF-8 bytes.
			parser.parse(null, null, new ByteArrayInputStream(xml.getBytes("UTF8")), null);
		} catch (Exception e) {
			syntaxError = true;
		}
	}

	/**
	 * @return 要素順の属性レコード配列。エラー又は要素が無い場合は null
	 */
	public AttrRecord[] getAttrRecords() {
		// Example: a reply whose Command is getResponse but whose only element is ERROR gives null
		// here, because attrRecords is empty.
		if (isFailed(attrRecords))
			return null;
		AttrRecord[] ret = new AttrRecord[attrRecords.size()];
		attrRecords.copyInto(ret);
		return ret;
	}

	/**
	 * @return 出現順の属性テーブル配列。エラー又はテーブルが無い場合は null
	 */
	public AttrTable[] getAttrTables() {
		if (isFailed(attrTables))
			return null;
		AttrTable[] ret = new AttrTable[attrTables.size()];
		attrTables.copyInto(ret);
		return ret;
	}

	private boolean isFailed(Vector v) {
		return syntaxError || !command.equals("getResponse") || v.isEmpty();
	}

	public void attribute(String aname, String value, boolean isSpecified) throws Exception {
		if (value != null)
			attrs.addElement(new Attr(aname, value));
	}

	public void startElement(String elname) throws Exception {
		xmlLevel++;
		// Inside a table, attributes of elements not ending in Record are dropped. Each record
		// resets the record name, so the last one's name is kept.
		if (attrTable != null) {
			// テーブル内はレコードのみ
			if (elname.endsWith("Record")) {
				attrTable.addRecord(attrs);
				attrTable.setRecordName(elname);
			}
		} else if (elname.endsWith("List")) {
			attrTable = new AttrTable(elname);
			attrTable.setListAttr(attrs);
			attrTables.addElement(attrTable);
		} else if (xmlLevel == 3 && !elname.equals("ERROR")) {
			// Packet/DatabaseManager 直下の要素
			attrRecords.addElement(attrs);
		}
		// A fresh record on every start tag, so attributes never carry over to the next element.
		attrs = new AttrRecord();
		tag = elname;
	}

	public void endElement(String elname) throws Exception {
		xmlLevel--;
		// The table stays open until the end tag with its own name.
		if (attrTable != null && elname.equals(attrTable.tableName))
			attrTable = null;
	}

	public void charData(char[] ch, int start, int length) throws Exception {
		if (tag.equals("Command"))
			command += new String(ch, start, length).trim();
	}

	public void error(String message, String systemId, int line, int column) throws Exception {
		syntaxError = true;
	}

	public void startDocument() throws Exception {}
	public void endDocument() throws Exception {}
	public Object resolveEntity(String publicId, String systemId) throws Exception { return null; }
	public void startExternalEntity(String systemId) throws Exception {}
	public void endExternalEntity(String systemId) throws Exception {}
	public void doctypeDecl(String name, String publicId, String systemId) throws Exception {}
	public void ignorableWhitespace(char[] ch, int start, int length) throws Exception {}
	public void processingInstruction(String target, String data) throws Exception {}
}
