package belvinor.apportion.system;

import java.io.File;

/**
 * ファイルアクセス基底クラス
 */
public abstract class FileAccess {

	/**
	 * ベースフォルダ名 (null の場合は既定フォルダ)
	 */
	private String Folder;

	/**
	 * コンストラクタ
	 * 
	 * @param dir ベースフォルダ名
	 */
	public FileAccess(String dir) {
		Folder = dir;
	}

	/**
	 * ファイルアクセス処理
	 * 
	 * @return 処理結果
	 */
	public abstract boolean access();

	/**
	 * ベースフォルダ名取得 (指定されたまま)
	 * 
	 * @return ベースフォルダ名
	 */
	public String getFolder() {
		return(Folder);
	}

	/**
	 * フルパス名作成 (フォルダ指定なしは FileTb.FOLDER_DATA)
	 * 
	 * @param file ファイル名 (サブフォルダを含んでもよい)
	 * @return フルパス名
	 */
	protected String createFileName(String file) {
		return(((Folder == null) ? FileTb.FOLDER_DATA : Folder) + file);
	}

	/**
	 * ファイルの親ディレクトリを作成する
	 * 
	 * @param f ファイル
	 */
	protected void mkdir(File f) {
		File parent = f.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
	}

	/**
	 * 実行結果の出力
	 */
	protected void printResult(String op, String path) {
		System.out.println(op + path);
	}

	/**
	 * パラメータ不正の出力
	 */
	protected void printParamWarning() {
		System.out.println(getClass().getName() + ": parameter warning");
	}

	/**
	 * 失敗の出力
	 */
	protected void printFailure(String msg) {
		System.out.println(getClass().getName() + ": " + msg);
	}

	/**
	 * 例外の出力
	 */
	protected void printException(Exception e) {
		System.out.println(getClass().getName() + ": " + e);
	}
}
