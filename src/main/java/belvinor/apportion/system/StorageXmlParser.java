/*
 * Reads the attributes of a stored element into attrRecord through parser callbacks. The parser
 * reports each attribute before startElement, so attrs collects them and startElement hands them
 * over. Callers read the public fields after doParse and should check syntaxError first.
 */
package belvinor.apportion.system;

import java.io.ByteArrayInputStream;

import com.microstar.xml.XmlHandler;
import com.microstar.xml.XmlParser;

import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;

/**
 * 保存ファイル(属性列)の XML 解析クラス
 * <pre>
 * FileUtil がタグを付加した 1 要素 (&lt;T  a="1" .../&gt;) を解析し、属性を attrRecord に格納する。
 * </pre>
 */
public class StorageXmlParser implements XmlHandler {

	/**
	 * 構文エラー有無
	 */
	public boolean syntaxError = false;

	/**
	 * 属性テーブル(要素が 1 つだけなのでテーブル名は "")
	 */
	public AttrTable attrTable = new AttrTable();

	/**
	 * 要素の属性(要素が無ければ null)
	 */
	public AttrRecord attrRecord = null;

	/**
	 * Attributes collected for the element the parser is about to start.
	 */
	private AttrRecord attrs = new AttrRecord();

	/**
	 * 解析する
	 * 
	 * @param xml
	 *            入力バイト配列
	 */
	public void doParse(byte[] xml) {
		XmlParser parser = new XmlParser();
		parser.setHandler(this);
		try {
			// No encoding is given, so the parser detects it from the bytes themselves.
			parser.parse(null, null, new ByteArrayInputStream(xml), null);
		} catch (Exception e) {
			syntaxError = true;
		}
	}

	public void attribute(String aname, String value, boolean isSpecified) throws Exception {
		if (value != null)
			attrs.addElement(new Attr(aname, value));
	}

	public void startElement(String elname) throws Exception {
		// Each start tag replaces attrRecord, so with several elements the last one wins, and with
		// none it stays null.
		attrRecord = attrs;
		attrs = new AttrRecord();
	}

	/**
	 * attrRecord may already hold data when this runs, which is why syntaxError has to be checked
	 * first.
	 */
	public void error(String message, String systemId, int line, int column) throws Exception {
		syntaxError = true;
	}

	public void startDocument() throws Exception {}
	public void endDocument() throws Exception {}
	public Object resolveEntity(String publicId, String systemId) throws Exception { return null; }
	public void startExternalEntity(String systemId) throws Exception {}
	public void endExternalEntity(String systemId) throws Exception {}
	public void doctypeDecl(String name, String publicId, String systemId) throws Exception {}
	public void endElement(String elname) throws Exception {}
	public void charData(char[] ch, int start, int length) throws Exception {}
	public void ignorableWhitespace(char[] ch, int start, int length) throws Exception {}
	public void processingInstruction(String target, String data) throws Exception {}
}
