/*
 * Lists a folder into three parallel arrays of names, sizes and modification times, optionally
 * walking subfolders. access fills the arrays and the getters read them afterwards. The folder is
 * used exactly as given, without the default folder of createFileName.
 */
package belvinor.apportion.system;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

/**
 * ファイルアクセスクラス(ディレクトリ一覧)
 */
public class FileDirAccess extends FileAccess {

	/**
	 * フィルタ (null は全て)
	 */
	private FilenameFilter Filter;

	/**
	 * 下位ディレクトリも含むかどうか
	 */
	private boolean Recursive;

	/**
	 * ファイル名配列 (ディレクトリがない場合は null)
	 */
	private String[] FileNameA;

	/**
	 * ファイルサイズ配列
	 */
	private long[] LengthA;

	/**
	 * 更新日時配列
	 */
	private long[] ModifiedA;

	/**
	 * コンストラクタ
	 * 
	 * @param dir       ディレクトリ名
	 * @param filter    フィルタ
	 * @param recursive 下位ディレクトリも含む(ファイルのみ、dir からの相対パス名)
	 */
	public FileDirAccess(String dir, FilenameFilter filter, boolean recursive) {
		super(dir);
		Filter = filter;
		Recursive = recursive;
	}

	public FileDirAccess(String dir, FilenameFilter filter) {
		this(dir, filter, false);
	}

	public FileDirAccess(String dir) {
		this(dir, null, false);
	}

	/**
	 * ファイルアクセス処理
	 * 
	 * @return true・・・ディレクトリがある
	 */
	public boolean access() {
		// Only FileNameA is cleared, so when the folder is missing the names are null while the
		// size and time arrays keep their old contents.
		FileNameA = null;
		File dir = new File(getFolder());
		if (dir.isDirectory() == false) {
			return(false);
		}
		Vector files = new Vector();
		list(dir, "", files);
		FileNameA = new String[files.size()];
		LengthA = new long[files.size()];
		ModifiedA = new long[files.size()];
		for (int i = 0; i < FileNameA.length; i++) {
			FileNameA[i] = (String)files.elementAt(i);
			// Names are relative to dir, so a recursive entry such as "sub" + separator + "x.csv"
			// resolves into its subfolder.
			File f = new File(dir, FileNameA[i]);
			LengthA[i] = f.length();
			ModifiedA[i] = f.lastModified();
		}
		return(true);
	}

	/**
	 * 一覧作成 (再帰時はディレクトリをたどりファイルのみ)
	 */
	private void list(File dir, String prefix, Vector files) {
		// The filter is applied at every level, so a recursive walk only enters subfolders whose
		// names also pass it.
		String[] names = dir.list(Filter);
		if (names == null) {
			return;
		}
		for (int i = 0; i < names.length; i++) {
			File f = new File(dir, names[i]);
			// When recursive, only regular files are added. When not recursive, every name that
			// passes the filter is added, folders included.
			if (Recursive && f.isDirectory()) {
				list(f, prefix + names[i] + File.separator, files);
			} else if (Recursive == false || f.isFile()) {
				files.addElement(prefix + names[i]);
			}
		}
	}

	public String[] getFileNameA() {
		return(FileNameA);
	}

	public long[] getLengthA() {
		return(LengthA);
	}

	public long[] getModifiedA() {
		return(ModifiedA);
	}
}
