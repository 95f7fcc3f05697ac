/*
 * Holds one group membership, an address in a group on a node, and builds it either from a
 * ControlGroup XML record or from one block of the backup file. Instances have no setters and are
 * not changed after construction.
 */
package belvinor.apportion.database.setting;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;

public class MnetGroupRecord implements Cloneable
{
	private static final String GROUP = "Group";
	
	private static final String ADDRESS = "Address";
	
	private int AeSubNo;
	
	private int Group;
	
	private int Address;
	
	private MnetGroupRecord()
	{
	}
	
	public MnetGroupRecord(int aeSubNo, int group, int address)
	{
		this();
		AeSubNo = aeSubNo;
		Group = group;
		Address = address;
	}

	public int getAeSubNo()
	{
		return AeSubNo;
	}

	public int getGroup()
	{
		return Group;
	}

	public int getAddress()
	{
		return Address;
	}
	
	/**
	 * Only the Group and Address attributes are read; a repeat keeps its last value and other
	 * names are ignored. Null comes back when either is missing or fails to parse; the node number
	 * comes from the caller, and tablUp is not used.
	 */
	public static MnetGroupRecord changeMnetGroupRecord(int aeSubNo, AttrTable tablUp, AttrRecord record)
	{
		String sGroup = null;
		String sAddress = null;
		
		for (Enumeration enumer = record.elements(); enumer.hasMoreElements();)
		{
			Attr attr = (Attr)enumer.nextElement();
			String attrName = attr.getAttrName();
			String attrVal = attr.getAttrVal();
			
			if (GROUP.equals(attrName))
			{
				sGroup = attrVal;
			}
			else if (ADDRESS.equals(attrName))
			{
				sAddress = attrVal;
			}
		}
		
		if (sGroup == null)
		{
			return null;
		}
		else if (sAddress == null)
		{
			return null;
		}
		
		Integer iGroup = ApportionUtil.parseGroupNo(sGroup);
		if (iGroup == null)
		{
			return null;
		}
		Integer iAddress = ApportionUtil.parseIcAddress(sAddress);
		if (iAddress == null)
		{
			return null;
		}
		
		return new MnetGroupRecord(aeSubNo, iGroup.intValue(), iAddress.intValue());
	}
	
	public static MnetGroupRecord[] getMnetGroupRecord(ByteArrayInputStream in, int aeSubNo)
	{
		try
		{
			// Reads one whole block; reading past the end gives -1, so a missing count makes the
			// array size negative, which throws and returns null.
			int group = in.read();
			int count = in.read();
			MnetGroupRecord[] records = new MnetGroupRecord[count];
			for (int i = 0; i < count; i++)
			{
				int address = in.read();
				records[i] = new MnetGroupRecord(aeSubNo, group, address);
			}
			return records;
		}
		catch (RuntimeException tmpException)
		{
			return null;
		}
	}
	
	protected Object clone()
	{
		MnetGroupRecord clone = null;
		try
		{
			// Cloneable is implemented, so this shallow copy of the three ints succeeds.
			clone = (MnetGroupRecord)super.clone();
		}
		catch (CloneNotSupportedException e) {}
		return clone;
	}
}
