/*
 * Holds one index entry (file name, hash and timestamp string) and can turn the timestamp into a
 * Calendar.
 */
package belvinor.apportion.database;

import java.util.Calendar;

public class FileIndexRecord implements FileRecordInterface, Cloneable
{
	private String FileName = null;
	private String Hash = null;
	private String Timestamp = null;

	private FileIndexRecord()
	{
	}

	public FileIndexRecord(String FileName, String Hash, String Timestamp)
	{
		this();
		this.FileName = FileName;
		this.Hash = Hash;
		this.Timestamp = Timestamp;
	}

	public String getFileName()
	{
		return FileName;
	}

	public String getHash()
	{
		return Hash;
	}

	public String getTimestamp()
	{
		return Timestamp;
	}

	/**
	 * Cuts Timestamp at offsets 0, 4, 6, 8, 10 and 12 into year, month, day, hour and minute; a
	 * null Timestamp or one shorter than twelve characters throws before parsing.
	 */
	public Calendar getCalendar()
	{
		// （例）	"200405190010"
		return ApportionUtil.parseDateTime(
				Timestamp.substring( 0,  4),
				Timestamp.substring( 4,  6),
				Timestamp.substring( 6,  8),
				Timestamp.substring( 8, 10),
				Timestamp.substring(10, 12) );
	}

	/**
	 * The copy shares the three immutable Strings, and super.clone cannot fail because the class
	 * is Cloneable.
	 */
	public Object clone()
	{
		FileIndexRecord obj = null;
		try {
			obj = (FileIndexRecord) super.clone();
		} catch (CloneNotSupportedException e) {
			// 呼ばれるはずがない
		}
		return obj;
	}
}
