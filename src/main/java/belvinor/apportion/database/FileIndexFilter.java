/*
 * Accepts the entries of one file type's index: folders named after the type, A or B, and files
 * named type_ plus six digits whose number ApportionUtil.GetSubFolderNo maps to the A (0) or B (1)
 * folder they sit in. For AppB30Mi only the entry named exactly like the type passes.
 */
package belvinor.apportion.database;

import java.io.File;
import java.io.FilenameFilter;

public class FileIndexFilter implements FilenameFilter
{
	private static final String 	SEPARATOR = "_";
	private static final int		NUMBER_LENGTH = 6;

	private String FileType;	// ファイルタイプ

	private FileIndexFilter()
	{
	}

	public FileIndexFilter(String FileType)
	{
		this();
		this.FileType = FileType;
	}

	public boolean accept(File dir, String name)
	{
		// AppB30Miの場合
		if (FileTypeTable.APP_B_30MI.equals(FileType))
		{
			// ファイルタイプと同名のもののみ返す
			return name.equals(FileType);
		}
		// ファイルタイプのフォルダ、またはサブフォルダA/Bの場合
		if (name.equals(FileType) ||
			name.equals("A") ||
			name.equals("B"))
		{
			// ディレクトリのみ返す
			File f = new File(dir, name);
			return f.isDirectory();
		}

		int fileSub;

		String filedir = dir.getAbsolutePath();
		String pathA = FileType + File.separator + "A";
		String pathB = FileType + File.separator + "B";

		// Any other folder rejects every file; only the end of the path is compared, so any parent
		// folder is allowed.
		if (filedir.endsWith(pathA))
		{
			fileSub = 0;
		}
		else if (filedir.endsWith(pathB))
		{
			fileSub = 1;
		}
		else
		{
			return false;
		}
		String name2 = FileType + SEPARATOR;
		if (name.startsWith(name2) == false)
		{
			return false;
		}
		// E.g. for type AccD, AccD_000123 has 5+6 characters and passes, and 000123 then parses to
		// 123.
		if (name.length() != name2.length() + NUMBER_LENGTH)
		{
			return false;
		}
		String noString = name.substring(name.length() - NUMBER_LENGTH);
		try
		{
			int no = Integer.parseInt(noString);
			if (ApportionUtil.GetSubFolderNo(no) == fileSub)
			{
				return true;
			}
		}
		catch (NumberFormatException e)
		{
		}
		return false;
	}
}
