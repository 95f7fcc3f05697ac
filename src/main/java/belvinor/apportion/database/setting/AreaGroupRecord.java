/*
 * Holds one AE sub number, area number and group number, and builds such records either from a
 * named-attribute record or from a byte stream. changeAreaGroupRecord scans the attributes for
 * "Area" and "Group", parses each through ApportionUtil, and gives null when either is missing or
 * rejected. getAreaGroupRecord reads one area byte, a count byte, then that many group bytes, and
 * makes one record per group, all sharing the area. The fields are set only by the constructor,
 * and clone gives a field copy.
 */
package belvinor.apportion.database.setting;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;

public class AreaGroupRecord implements Cloneable
{
    private static final String AREA = "Area";
    private static final String GROUP = "Group";

    private int AeSubNo;
    private int Area;
    private int Group;

    private AreaGroupRecord()
    {
    }

    public AreaGroupRecord(int ae_sub, int area, int group)
    {
        this();
        AeSubNo = ae_sub;
        Area    = area;
        Group   = group;
    }

    public int getAeSubNo()
    {
        return AeSubNo;
    }

    public int getArea()
    {
        return Area;
    }

    public int getGroup()
    {
        return Group;
    }

    public static AreaGroupRecord changeAreaGroupRecord(int ae_sub,
                                                           AttrTable table,
                                                           AttrRecord rec)
    {
        Attr tmp_attr;
        String attr_name;
        String attr_val;
        String area_str = null;
        String group_str = null;

        // Attributes other than Area and Group are ignored, and if a name repeats, the last value
        // wins because each match overwrites the held string.
        for (Enumeration e = rec.elements(); e.hasMoreElements();) {
            tmp_attr = (Attr) e.nextElement();
            attr_name = tmp_attr.getAttrName();
            attr_val = tmp_attr.getAttrVal();
            if (AREA.equals(attr_name)) {
                area_str = attr_val;
            } else if (GROUP.equals(attr_name)) {
                group_str = attr_val;
            }
        }

        if ( area_str == null ) {
            return null;
        }
        if ( group_str == null) {
            return null;
        }

        // A null from either parser means the text was not an accepted number, and the whole
        // record is dropped rather than built with a default.
        Integer area = ApportionUtil.parseAreaNo(area_str);
        if ( area == null ) {
            return null;
        }
        Integer group =  ApportionUtil.parseGroupNo(group_str);
        if ( group == null ) {
            return null;
        }

        AreaGroupRecord tmp_record = new AreaGroupRecord(ae_sub,
                                                     area.intValue(),
                                                     group.intValue());

        return tmp_record;
    }

    public static AreaGroupRecord[] getAreaGroupRecord(ByteArrayInputStream bis,
                                                       int ae_sub)
    {
        try {
            int area_no;
            int size;
            // Layout is area byte, count byte, then count group bytes; for example 3, 2, 5, 7
            // gives (ae_sub,3,5) and (ae_sub,3,7). On an exhausted stream read gives -1, so the
            // array size is negative and the resulting runtime exception makes the method return
            // null.
            area_no = bis.read();
            size    = bis.read();
            AreaGroupRecord[] list = new AreaGroupRecord[size];
            for(int i = 0; i < size; i++) {
                int group_no;
                group_no = bis.read();
                list[i] = new AreaGroupRecord(ae_sub, area_no, group_no);
            }
            return list;
        } catch(RuntimeException e) {
            return null;
        }
    }

    protected Object clone()
    {
        AreaGroupRecord obj = null;
        try {
            // The class implements Cloneable, so super.clone copies the three int fields; obj
            // stays null only if that call throws.
            obj = (AreaGroupRecord) super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return obj;
    }
}
