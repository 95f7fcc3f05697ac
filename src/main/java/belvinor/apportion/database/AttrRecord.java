package belvinor.apportion.database;

import java.util.Vector;

/**
 * <p>属性レコード</p>
 * <pre>
 * 属性名及び属性値の組がまとまったものを表わすクラス。
 * </pre>
 */
public class AttrRecord extends Vector {
    public String	msgStr;
    public boolean		availableFlag;

    public AttrRecord() {
		super();
		msgStr = "";
		availableFlag = true;
    }

    /**
     * Copies element references only, so the Attr objects are shared with vTmp. msgStr and
     * availableFlag take their defaults rather than any values held by vTmp.
     */
    public AttrRecord(Vector vTmp) {
    	this();
		int nSize = vTmp.size();
		for (int i = 0; i < nSize; i++)
			this.addElement(vTmp.elementAt(i));
    }

	/**
	* 属性名の設定
	* @param inIndex					(int)属性番号
	* @param inName					(String)属性名
	* @return success					(boolean)実行結果
	*/
    public boolean setAttrName(int inIndex, String inName){
        // Any failure, such as an index out of range or an element that is not an Attr, yields
        // false instead of an exception.
        boolean success = false;
        try{
            Attr attr;
            attr = (Attr)this.elementAt(inIndex);
            attr.setAttrName(inName);
            this.setElementAt(attr,inIndex);
            success = true;
        } catch (Exception e) {
        }

        return success;
    }

	/**
	* 属性値の設定
	* @param inIndex					(int) 属性番号
	* @param inVal					(String) 属性値
	* @return success					(boolean) 実行結果
	*/
	public boolean setAttrValue(int inIndex, String inVal){

	    boolean success = false;

	    try{
	    	Attr attr = (Attr)elementAt(inIndex);
			attr.setAttrVal(inVal);
			setElementAt(attr, inIndex);
			success = true;
	    } catch (Exception e){
	    }

	    return success;
	}

	/**
	* 属性名の取得
	* @param inIndex					(int)属性番号
	* @return success					(String)属性名
	*/
    public String getAttrName(int inIndex){
	// Returns null for a bad index, for a non-Attr element, or for an Attr whose name is null.
	String success = null;
        try{
            success = ((Attr)this.elementAt(inIndex)).getAttrName().toString();
        } catch (Exception e) {
        }
        return success;
    }

	/**
	* 属性値の取得
	* @param inIndex					(int) 属性番号
	* @return success					(String) 属性値
	*/
    public String getAttrValue(int inIndex){
        String success = null;
        try{
            success = ((Attr)this.elementAt(inIndex)).getAttrVal().toString();
        } catch (Exception e){
        }
        return success;
    }

}
