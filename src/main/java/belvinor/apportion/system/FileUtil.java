/*
 * Converts between file bytes and in-memory lists. A Vector is saved as UTF-8 text where each
 * element is a quote, a space and its toString, and changeVector(byte[]) splits it back. An
 * AttrRecord is saved as a bare XML attribute list; reading wraps it in a temporary T element and
 * parses it with StorageXmlParser.
 */
package belvinor.apportion.system;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;
import java.util.Vector;

import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.XmlManager;

/**
 * ファイルユーティリティクラス
 */
public class FileUtil {

	/**
	 * タグ名
	 */
	private final static String TAG = "T";

	/**
	 * ファイル内容を Vector に変換する(「"」区切り想定)
	 * 
	 * @param data
	 *            入力バイト配列
	 * @return Vector に変換したオブジェクト
	 */
	public static Vector changeVector(byte[] data) {

		try {
			String str = null;

			try {
				// Falls back to the platform charset if UTF8 is unsupported.
				str = new String(data, "UTF8");
			} catch (UnsupportedEncodingException e) {
				str = new String(data);
			}
			Vector v = new Vector();
			// Quotes act as delimiters and are dropped; StringTokenizer skips empty runs, so the
			// text " a" bc yields tokens " a" and " bc".
			StringTokenizer s1 = new StringTokenizer(str, "\"",
					false);
			int index = 0;
			while (s1.hasMoreTokens()) {
				String work = s1.nextToken();
				// 先頭の区切り用空白を除く
				if (work.length() <= 1) {
					// A one-character token is normally just the separator space, so it becomes an
					// empty element.
					v.addElement("");
				} else {
					// Strips the leading space the saver wrote, turning " bc" into "bc".
					v.addElement(work.substring(1));
				}
				index++;
			}
			return(v);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return(null);
		}

	}

	/**
	 * Vector をファイル内容 に変換する(「"」区切り)
	 * 
	 * @param data
	 *            入力 Vector オブジェクト
	 * @return バイト配列に変換したオブジェクト
	 */
	public static byte[] changeVector(Vector data) {

		StringBuffer save = new StringBuffer();

		try {
			// 各要素をバイト配列として連結する
			for (int i = 0; i < data.size(); i++) { // 各アトリビュートは「"」で区切る
				// Element a becomes the text " a" with no closing quote; the next element's quote
				// ends it.
				save.append("\"" + " " + data.elementAt(i).toString());
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		// An empty Vector writes one space, which reads back as a single empty element.
		if (save.length() == 0)
			save.append(" ");

		byte[] ret = null;

		try {
			// UTF8 に変換
			ret = save.toString().getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			ret = save.toString().getBytes();
		}
		return(ret);

	}

	/**
	 * ファイル内容を AttrRecord に変換する(タグなし属性列想定)
	 * 
	 * @param data
	 *            入力バイト配列
	 * @return AttrRecord に変換したオブジェクト
	 */
	public static AttrRecord changeAttrRecord(byte[] data) {

		// 仮にタグを付加する
		byte[] tagged = pulseTag(data);

		// 解析する
		StorageXmlParser parser = new StorageXmlParser();
		parser.doParse(tagged);
		if (parser.syntaxError) {
			return(null);
		}
		// Any syntax error, a non-empty table name or a missing record gives null.
		if (parser.attrTable.tableName.equals("") == false) {
			return(null);
		}
		if (parser.attrRecord == null) {
			return(null);
		}

		// 構造体に退避する
		AttrRecord result = new AttrRecord();
		// Copies into a new AttrRecord instead of returning the parser's own record.
		for (int i = 0; i < parser.attrRecord.size(); ++i) {
			result.addElement(parser.attrRecord.elementAt(i));
		}
		return(result);

	}

	/**
	 * バイト配列にタグを付加する
	 * 
	 * @param data
	 * @return タグを付加したバイト配列
	 */
	private static byte[] pulseTag(byte[] data) {

		byte[] tag1 = null;
		byte[] tag2 = null;

		try {
			tag1 = new String("<" + TAG + " ").getBytes("UTF8");
			tag2 = new String("/>\n").getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			tag1 = new String("<" + TAG + " ").getBytes();
			tag2 = new String("/>\n").getBytes();
		}

		// Result is "<T " + data + "/>\n", so  a="1" becomes <T  a="1"/> plus a newline.
		byte[] ret = new byte[tag1.length + data.length + tag2.length];
		System.arraycopy(tag1, 0, ret, 0, tag1.length);
		System.arraycopy(data, 0, ret, tag1.length, data.length);
		System.arraycopy(tag2, 0, ret, tag1.length + data.length, tag2.length);

		return(ret);

	}

	/**
	 * AttrRecord をファイル内容 に変換する(属性列)
	 * 
	 * @param data
	 *            入力 AttrRecord オブジェクト
	 * @return バイト配列に変換したオブジェクト
	 */
	public static byte[] changeAttrRecord(AttrRecord data) {

		StringBuffer save = new StringBuffer();
		try {

			// 各要素をバイト配列として連結する
			for (int i = 0; i < data.size(); i++) {
				StringBuffer work = new StringBuffer();
				work.append(" ");
				work.append(data.getAttrName(i));
				work.append("=");
				work.append("\"");
				// Values are escaped for use inside the double quotes, names are written as given;
				// name a with value 1 yields  a="1".
				work.append(XmlManager.escapeAttr(data.getAttrValue(i)));
				work.append("\"");
				save.append(work);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		// An empty record writes one space, which wraps to an empty T element when read.
		if (save.length() == 0)
			save.append(" ");

		byte[] ret = null;

		try {
			// UTF8 に変換
			ret = save.toString().getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			ret = save.toString().getBytes();
		}

		// 返す
		return(ret);

	}

}
