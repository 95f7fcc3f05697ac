/*
 * Names the index file types and maps between a type name, its position in TYPE_LIST and its
 * upper-case key. It also sorts types into the 30Mi, D, Mo, meter and unit groups. Lookups are
 * linear scans over the eleven listed types; the _Last and _Temp names are constants only, and no
 * lookup finds them.
 */
package belvinor.apportion.database;

import java.util.Locale;

public final class FileTypeTable
{
	public  static final String	ACC_30MI	 = "Acc30Mi";
	public  static final String	ACC_D		 = "AccD";
	public  static final String	ACC_M_30MI	 = "AccM30Mi";
	public  static final String	ACC_M_D		 = "AccMD";
	public  static final String	APP_30MI	 = "App30Mi";
	public  static final String	APP_D		 = "AppD";
	public  static final String	APP_MO		 = "AppMo";
	public  static final String	APP_M_30MI	 = "AppM30Mi";
	public  static final String	APP_M_D		 = "AppMD";
	public  static final String	APP_M_MO	 = "AppMMo";
	public  static final String	ACC_30MI_LAST= "Acc30Mi_Last";
	public  static final String	ACC_D_LAST	 = "AccD_Last";
	public  static final String	APP_B_30MI	 = "AppB30Mi";
	public  static final String	APP_B_30MI_TEMP	 = "AppB30Mi_Temp";
	/**
	 * This order fixes each type's index for getIndex and getType(int), and KEY_LIST mirrors it
	 * position for position.
	 */
	private static final String[] TYPE_LIST = {
		ACC_30MI,
		ACC_D,
		ACC_M_30MI,
		ACC_M_D,
		APP_30MI,
		APP_D,
		APP_MO,
		APP_M_30MI,
		APP_M_D,
		APP_M_MO,
		APP_B_30MI
	};
	public  static final int	 SIZE	  = TYPE_LIST.length;
	public  static final int     INVALID_VALUE = -1;
	/**
	 * Must stay after TYPE_LIST and SIZE, because static fields initialize in text order and
	 * initKeyList reads both.
	 */
	private static final String[]KEY_LIST = initKeyList();

	private FileTypeTable()
	{
	}

	/**
	 * Matches the upper-case key exactly, so ACCD gives AccD, while AccD or accd gives null.
	 */
	public static String getType(String key)
	{
		for (int i = 0; i < SIZE; ++i)
		{
			if (KEY_LIST[i].equals(key))
			{
				return TYPE_LIST[i];
			}
		}
		return null;
	}

	public static String getType(int index)
	{
		if (ApportionUtil.checkRange(index, 0, SIZE - 1))
		{
			return TYPE_LIST[index];
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns -1 for any name outside TYPE_LIST, including null and Acc30Mi_Last.
	 */
	public static int getIndex(String Type)
	{
		for (int i = 0; i < SIZE; ++i)
		{
			if (TYPE_LIST[i].equals(Type))
			{
				return i;
			}
		}
		return INVALID_VALUE;
	}

	public static boolean isType30Mi(String Type)
	{
		if (ACC_30MI.equals(Type))
		{
			return true;
		}
		if (ACC_M_30MI.equals(Type))
		{
			return true;
		}
		if (APP_30MI.equals(Type))
		{
			return true;
		}
		if (APP_M_30MI.equals(Type))
		{
			return true;
		}
		return false;
	}

	public static boolean isTypeD(String Type)
	{
		if (ACC_D.equals(Type))
		{
			return true;
		}
		if (ACC_M_D.equals(Type))
		{
			return true;
		}
		if (APP_D.equals(Type))
		{
			return true;
		}
		if (APP_M_D.equals(Type))
		{
			return true;
		}
		return false;
	}

	public static boolean isTypeMo(String Type)
	{
		if (APP_MO.equals(Type))
		{
			return true;
		}
		if (APP_M_MO.equals(Type))
		{
			return true;
		}
		return false;
	}

	/**
	 * The meter and unit types split TYPE_LIST five and five; AppB30Mi falls in neither of them,
	 * nor in 30Mi, D or Mo. A null Type gives false in every predicate.
	 */
	public static boolean isTypeMeter(String Type)
	{
		if (ACC_M_30MI.equals(Type))
		{
			return true;
		}
		if (ACC_M_D.equals(Type))
		{
			return true;
		}
		if (APP_M_30MI.equals(Type))
		{
			return true;
		}
		if (APP_M_D.equals(Type))
		{
			return true;
		}
		if (APP_M_MO.equals(Type))
		{
			return true;
		}
		return false;
	}

	public static boolean isTypeUnit(String Type)
	{
		if (ACC_30MI.equals(Type))
		{
			return true;
		}
		if (ACC_D.equals(Type))
		{
			return true;
		}
		if (APP_30MI.equals(Type))
		{
			return true;
		}
		if (APP_D.equals(Type))
		{
			return true;
		}
		if (APP_MO.equals(Type))
		{
			return true;
		}
		return false;
	}

	private static String[] initKeyList()
	{
		String[] key = new String[SIZE];
		for (int i = 0; i < SIZE; ++i)
		{
			key[i] = TYPE_LIST[i].toUpperCase(Locale.ENGLISH);
		}
		return key;
	}
}
