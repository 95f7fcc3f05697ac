/*
 * Holds fixed folder paths: data and log roots, app folders under them, and five numbered
 * subfolders per app folder built once at class load.
 */
package belvinor.apportion.system;

import java.io.File;

/**
 * ファイル関係定数クラス
 */
public final class FileTb {

	/**
	 * ルートディレクトリ
	 */
	public static final String FOLDER_DATA = "/mnt/iffs/data/";
	public static final String FOLDER_LOG  = "/mnt/iffs/log/";
	public static final String FOLDER_SD_LOG  = "/mnt_sd/iffs/log/";
	
	public static final String FOLDER_APP_DATA = FOLDER_DATA + "Apportion/";	
	public static final String FOLDER_APP_LOG  = FOLDER_LOG  + "Apportion/";

	/**
	 * FOLDER_AE is a compile-time constant, so it is already set here even though declared below.
	 */
	public static final String[] FOLDER_APP_DATA_AE = initFolderAe(FOLDER_APP_DATA);
	public static final String[] FOLDER_APP_LOG_AE  = initFolderAe(FOLDER_APP_LOG);

	/**
	 * PC 連番保存フォルダ名
	 */
	public static final String FOLDER_AE		  = "Ae";

	/**
	 * デフォルトコンストラクタは拒否する
	 */
	private FileTb() {}

	/**
	 * PC 連番保存フォルダ名作成処理
	 */
	private static String[] initFolderAe(String folder) {

		String[] set = new String[5];

		for (int i = 0; i <= 5 - 1; i++) {
            // Indexes run 0 to 4, so entry 2 of FOLDER_APP_DATA_AE is
            // "/mnt/iffs/data/Apportion/Ae2/" when the separator is "/".
            set[i] = (folder + FOLDER_AE + i + File.separator);
		}
		return(set);
	}
}
