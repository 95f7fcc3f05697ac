/*
 * Converts between dotted IPv4 text and a four-element short array holding values 0 to 255; any
 * malformed input ends in an IllegalArgumentException with an empty message.
 */
package belvinor.apportion.database;

import java.util.StringTokenizer;

public class IPAddress
{

	public static short[] parseIpAdrs(String ip)
		throws IllegalArgumentException
	{
		StringTokenizer	st;		//	IP文字列をトークンにばらす
		short[]			res;	//	返り値格納用

		//	IP文字列をトークンにばらす
		st = new StringTokenizer(ip, ".", false);
		try
		{
			//	IPは４バイト
			res = new short[4];
			for (short i = 0; i < res.length; i++)
			{
				res[i] = 0;
			}

			//	トークンを解析してIPアドレスに
			String	token;		//IPの各バイトに相当する文字列
			short	sm;			//バイト切り出し用
			
			int i = 0;
			while (st.hasMoreTokens())
			{
				token = st.nextToken().trim();	// トークン切り出し
				sm = Short.parseShort(token);	//(バイト文字列 --> 変換値)
				// Short.parseShort already rejects 70000; this check rejects 256 to 32767 and
				// negative values.
				if (sm > 255 || sm < 0)
				{
					throw new IllegalArgumentException("");
				}
				res[i++] = sm;
			}
			// Fewer than four parts fail here; a fifth part overruns res and fails through the
			// IndexOutOfBoundsException catch.
			if (i != 4)
			{
				throw new IllegalArgumentException("");
			}
			return res;
		}
		catch(NumberFormatException nfe) {
			throw new IllegalArgumentException("");
		}
		catch(IllegalArgumentException iae) {
			throw new IllegalArgumentException("");
		}
		catch(IndexOutOfBoundsException ioobe) {
			throw new IllegalArgumentException("");
		}
		catch(Exception e) {
			throw new IllegalArgumentException("");
		}
	}

	/**
	 * Needs at least four elements; the values are written as they are, with no range check.
	 */
	public static String parseIpAdrs(short[] ipa)
	{
		StringBuffer ip;
		ip = new StringBuffer();
		ip.append(Short.toString(ipa[0])).append(".");
		ip.append(Short.toString(ipa[1])).append(".");
		ip.append(Short.toString(ipa[2])).append(".");
		ip.append(Short.toString(ipa[3]));
		return ip.toString();
	}

}
