/*
 * Holds an ordered list of AttrRecord rows plus one listAttr record of table-level attributes, and
 * renders them as XML text. Rows are added whole with addRecord or setAttrRecord, or built with
 * newRecord followed by addAttr, which always appends to the last row. The index-based accessors
 * swallow bad indices and return null, 0 or false. constructXML writes a caller-named element
 * carrying listAttr as its attributes, with one empty element per row named recordName, and then
 * appends msgStr line by line; the public fields availableFlag and msgStr decide what gets
 * written.
 */
package belvinor.apportion.database;

import java.util.Vector;

/**
 * <p>属性テーブル(レコードリスト)</p>
 */

public class AttrTable{

    /**
     * One indentation step of two spaces; constructXML repeats it once per depth level.
     */
    private static String JISAGE = "  ";

    public Vector			record;
    public AttrRecord			listAttr;
    public String	tableName;
    public String	recordName;
    public String	msgStr;
    public boolean		availableFlag;


    //constructors
    public AttrTable(){
        initialize();
    }

    /**
      * コンストラクタ
      * @param inTableName 属性レコード名
      */
    public AttrTable(String inTableName){
        this();
        this.tableName		= inTableName.toString();
    }

    public void setTableName(String inTableName) {
        this.tableName		= inTableName.toString();
    }

    public void setRecordName(String inRecordName) {
        this.recordName	= inRecordName.toString();
    }

    /**
     * 新しいレコードの生成
     */
    public void newRecord(){
        AttrRecord	newRecord = new AttrRecord();
        // Starts an empty row, which later addAttr calls fill.
        this.record.addElement(newRecord);
    }

	/**
     * 新しいレコードの追加
    */
    public void addRecord(AttrRecord inRecord){
        this.record.addElement(inRecord);
    }

	/**
     * 属性追加
     * <pre>
     * レコードに属性を追加します。
     *
     * 追加する属性は、最新の属性レコードに対して追加されます。
    */
    public int addAttr(Attr inAttr){
	// getLastRecord returns null for an empty table, so newRecord or addRecord must come first, or
	// the next line throws NullPointerException.
	AttrRecord	lastRecord = getLastRecord();

	lastRecord.addElement(inAttr);

	// Returns the row's attribute count after the append, for example 3 after adding a third
	// attribute.
	return lastRecord.size();
    }

    /**
     * レコードの数の取得
     * @return int レコードの数
     */
    public int getRecordCount(){
        return this.record.size();
    }

    /**
     * 属性の数の取得
     * @param int inRecordIndex レコード番号
     * @return int 属性の数
     */
    public int getAttrCount(int inRecordIndex){
	int	nSize = 0;
        try{
            // An index outside the rows is caught and reported as 0 attributes.
            nSize = ((AttrRecord)this.record.elementAt(inRecordIndex)).size();

        } catch (Exception e) {
        }

	    return nSize;
    }

	/**
	* 属性名の設定
    * @param int inRecordIndex レコード番号
    * @param int inAttrIndex 属性番号
    * @param String inName 属性名
    * @return boolean 設定の良否
	*/
	public boolean setAttrName(int inRecordIndex, int inAttrIndex, String inName){
        boolean	success = false;
        try{
            // getAttr gives null for a bad index, and the resulting NullPointerException is caught
            // so the method returns false.
            getAttr(inRecordIndex, inAttrIndex).setAttrName(inName);
            success = true;
        } catch (Exception e){
        }
        return success;
    }


    /**
     * 属性値の設定
     * @param inRecordIndex int レコード番号
     * @param inAttrIndex int 属性番号
     * @param inVal String 属性値
     * @return boolean 設定の良否
     */
    public boolean setAttrValue(int inRecordIndex, int inAttrIndex, String inVal){
        boolean success = false;
        try{
            getAttr(inRecordIndex, inAttrIndex).setAttrVal(inVal);
            success = true;
        } catch (Exception e){
        }
        return success;
    }

	/**
     * 属性名の取得
     * @param inRecordIndex int レコード番号
     * @param inAttrIndex int 属性番号
     * @return String 属性名
     */
    public String getAttrName(int inRecordIndex, int inAttrIndex){
        String success = null;
        try{
            // A missing attribute and a null name both end in the catch and give null.
            success = this.getAttr(inRecordIndex, inAttrIndex).name.toString();
        } catch (Exception e){
        }
        return success;
    }


	/**
     * 属性値の取得
     * @param inRecordIndex int レコード番号
     * @param inAttrIndex int 属性番号
     * @return String 属性値
     */
	public String getAttrValue(int inRecordIndex, int inAttrIndex){
	    String success	= null;
            try{
            success = this.getAttr(inRecordIndex, inAttrIndex).val.toString();
            } catch (Exception e) {
            }
	    return success;
	}


    public boolean setAttrRecord(int inIndex, AttrRecord inRecord){
        boolean success = false;
        try{
	    // The row is copied into a new list, so adding or removing elements in the caller's list
	    // later does not alter the table, though the Attr objects are shared. A null inRecord
	    // throws in the copy and gives false.
	    AttrRecord copyRecord = new AttrRecord(inRecord);
		
	    // An index inside the list replaces that row, an index equal to the size appends, and any
	    // larger or negative index returns false. With 2 rows, index 2 appends and index 3 is
	    // refused.
	    if ( inIndex < this.record.size() ){
                this.record.setElementAt(copyRecord, inIndex);
		success = true;
    	    } else if ( inIndex == this.record.size() ){
		this.record.addElement(copyRecord);
		success = true;
	    }
        } catch (Exception e) {
        }
        return success;
    }

    public AttrRecord getAttrRecord(int inIndex){
	AttrRecord	success = null;
	try{
	    Vector vTmp = (Vector)this.record.elementAt(inIndex);
	    // Returns a copy of the row list whose msgStr and availableFlag start fresh from the
	    // AttrRecord constructor; a bad index gives null.
	    success = new AttrRecord(vTmp);
	} catch (Exception e){
	}
        return success;
    }

	public AttrRecord getAttrs(int inIndex){
		return getAttrRecord(inIndex);
	}

	/**
     * リスト属性の設定
     * @param inRecord AttrRecord リスト属性
     */
	public void setListAttr(AttrRecord inRecord){
	// Stored as a copy, but getListAttr hands out the stored list itself, so edits to that result
	// do change the table.
	this.listAttr = new AttrRecord(inRecord);
	}

	/**
     * リスト属性の取得
     * @return AttrRecord リスト属性
     */
    public AttrRecord getListAttr(){
	return this.listAttr;
    }

    //some internal methods
    protected	Attr	getAttr(int inRecordIndex, int inAttrIndex){
		Attr	success	= null;
	try{
		AttrRecord rec = (AttrRecord)this.record.elementAt(inRecordIndex);
		success = (Attr)rec.elementAt(inAttrIndex);
	} catch (Exception e) {
	}
		return success;
    }

	protected	AttrRecord	getLastRecord(){
		AttrRecord success = null;
	try{
		// lastElement throws NoSuchElementException on an empty list, which is caught here so null
		// is returned.
		success = (AttrRecord)this.record.lastElement();
	} catch (Exception e) {
	}
		return success;
    }

    /**
     * XMLの構成
     * @param inDeep int 深さ
     * @param inTagName
     * @return String XMLデータ
     */
    public String constructXML(int inDeep, String inTagName){
	StringBuffer xmlString = new StringBuffer();

	// When availableFlag is false, the element is skipped, but msgStr below is still written.
	if (this.availableFlag){
		int i, j, k;
	    for (i = 0; i < inDeep; i++) xmlString.append(JISAGE);
	    xmlString.append("<");
	    xmlString.append(inTagName);

	    if (this.listAttr != null){
		String	attrName;
		String	attrVal;
		int nSize = listAttr.size();
		for (i = 0; i < nSize; i++){
		    Attr attr = (Attr)listAttr.elementAt(i);
		    if (attr == null) continue;
		    xmlString.append(" ");
		    attrName = attr.name;
		    xmlString.append(attrName);
		    xmlString.append("=\"");
		    attrVal  = attr.val;
		    // Names are written as stored; values go through XmlManager.escapeAttr.
		    xmlString.append(XmlManager.escapeAttr(attrVal));
		    xmlString.append("\"");
		}
	    }
	    xmlString.append(">");
	    xmlString.append("\r\n");

	    StringBuffer	recString = new StringBuffer();
	    // Row elements get one extra JISAGE on top of the depth indent, placing them one level
	    // inside the outer tag.
	    StringBuffer	elmtTag = new StringBuffer(JISAGE + "<");
	    elmtTag.append(recordName);
		    
	    int recCount = this.record.size();
	   
	    for (i = 0; i < recCount; i++){
			for (k = 0; k < inDeep; k++) recString.append(JISAGE);
			recString.append(elmtTag);
			int attrCount = this.getAttrCount(i);
			// Each attribute ends with its own space, so a row renders like <row a="1" b="2" />,
			// and a row with no attributes as <row/>.
			if (attrCount > 0) recString.append(" ");
	    	for (j = 0; j < attrCount; j++){
				Attr	attr = this.getAttr(i, j);
				if (attr == null) continue;
				recString.append(attr.name);
				recString.append("=\"");
				recString.append(XmlManager.escapeAttr(attr.val));
				recString.append("\" ");
	    	}
	    	recString.append("/>\r\n");
	    }
	    xmlString.append(recString.toString());

	    // The closing tag gets no trailing line break; the message part supplies its own leading
	    // one.
	    for (j = 0; j < inDeep; j++) xmlString.append(JISAGE);
	    xmlString.append("</");
	    xmlString.append(inTagName);
	    xmlString.append(">");
	}

	//エラーメッセージ部分の追加
	if (this.msgStr.length() > 0){
    	int newStartIdx = 0;
    	int newEndIdx = 0;

        // 末尾の改行を除く
        newEndIdx = this.msgStr.length();
        // Trailing CR and LF characters are trimmed so the message does not end in a blank line; a
        // message made only of line breaks writes nothing.
        while ( newEndIdx > 0 &&
        		( this.msgStr.charAt(newEndIdx-1) == '\r' ||
        		this.msgStr.charAt(newEndIdx-1) == '\n' ) ) {
        	newEndIdx--;
        }

    	if (newEndIdx > 0){
        	xmlString.append("\r\n");

        	newStartIdx = 0;
        	int lineEndIdx = this.msgStr.indexOf("\n", newStartIdx);
        	// Each complete line is copied with its \n and the depth indent, and the text after
        	// the last \n before newEndIdx goes out below. Example: "A\nB\n" at depth 1 writes "
        	// A\n" and then "  B".
        	while ( lineEndIdx < newEndIdx && lineEndIdx >= 0 ){
        	    int i;
        	    for (i = 0; i < inDeep; i++) xmlString.append(JISAGE);
        	    xmlString.append(this.msgStr.substring(newStartIdx, ++lineEndIdx));
        	    newStartIdx = lineEndIdx;
        	    lineEndIdx = this.msgStr.indexOf("\n", newStartIdx);
        	}
        	int k;
        	for (k = 0; k < inDeep; k++) xmlString.append(JISAGE);
        	xmlString.append(this.msgStr.substring(newStartIdx, newEndIdx));
    	}
	}

	return xmlString.toString();
    }

    public String constructXML(String inTagName){

        // Depth 0 writes the outer tag unindented and each row with one JISAGE.
        return constructXML(0, inTagName);
    }

     private void initialize(){
        // The table starts with no rows and an empty msgStr, so no message is written until msgStr
        // is set. recordName must be set before constructXML, or the row tags have no name.
        this.record			= new Vector<AttrRecord>();
        this.listAttr		= new AttrRecord();
        this.tableName		= "";
        this.recordName		= "";
        this.msgStr			= "";
        this.availableFlag	= true;
    }
}
