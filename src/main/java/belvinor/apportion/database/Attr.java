/*
 * Holds one attribute name and value as strings. The two-argument constructor, the setters and the
 * getters all call toString(), so a null argument, or reading a field left null by the no-argument
 * constructor, throws NullPointerException.
 */
package belvinor.apportion.database;

/**
 * <p>属性</p>
 */
public class Attr {
    public String name = null;
    public String val  = null;

    public Attr() {
    }

    public Attr(String inName, String inVal){
        this.name = inName.toString(); 
        this.val  = inVal.toString(); 
    }

    public void set(String inName, String inVal){
        this.name = inName.toString(); 
        this.val  = inVal.toString(); 
    }

    public void setAttrName(String inName){
        this.name = inName.toString(); 
    }

    public void setAttrVal(String inVal){
        this.val = inVal.toString(); 
    }

    public String getAttrName(){
        return this.name.toString(); 
    }

    public String getAttrVal(){
        return this.val.toString(); 
    }
}
