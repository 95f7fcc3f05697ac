package belvinor.apportion.system;

import java.io.File;

/**
 * ファイルアクセスクラス(ファイル存在確認)
 */
public class FileExistAccess extends FileAccess {

	/**
	 * ファイル名
	 */
	private String FileName;

	/**
	 * 更新日時も取得するかどうか
	 */
	private boolean ModeModified;

	/**
	 * 存在するかどうか (未確認は null)
	 */
	private Boolean Exist;

	/**
	 * 更新日時 (ミリ秒、未取得は null)
	 */
	private Long Modified;

	/**
	 * コンストラクタ
	 * 
	 * @param dir  ベースフォルダ名
	 * @param file ファイル名
	 */
	public FileExistAccess(String dir, String file) {
		super(dir);
		FileName = file;
	}

	/**
	 * 更新日時も取得する
	 */
	public void setModeModified() {
		ModeModified = true;
	}

	/**
	 * ファイルアクセス処理
	 * 
	 * @return true・・・ファイルが存在する
	 */
	public boolean access() {
		File f = new File(createFileName(FileName));
		boolean exist = f.exists();
		Exist = Boolean.valueOf(exist);
		if (exist && ModeModified) {
			Modified = new Long(f.lastModified());
		}
		return(exist);
	}

	/**
	 * 存在するかどうか取得
	 * 
	 * @return TRUE/FALSE (未確認は null)
	 */
	public Boolean getExist() {
		return(Exist);
	}

	/**
	 * 更新日時取得
	 * 
	 * @return 更新日時 (ミリ秒、未取得は null)
	 */
	public Long getModified() {
		return(Modified);
	}
}
