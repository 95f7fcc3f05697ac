/*
 * Fixed filesystem paths for the target device: internal flash and SD-card roots, with data and
 * log folders for this application built by concatenation. It also holds a loader for two native
 * libraries. The class has only static members and a private constructor.
 */
package belvinor.apportion;

/**
 * プラットフォーム依存情報<br>
 */
public final class PlatformInfo {
	
	/** iffs ディレクトリ */
	public static final String			URI_IFFS		= "/mnt/iffs";
	public static final String			URI_SD			= "/mnt_sd/iffs";
	/** data フォルダ */
	public static final String			URI_IFFS_DATA	= URI_IFFS+"/data/";
	/** log フォルダ */
	public static final String			URI_IFFS_LOG	= URI_IFFS +"/log/";
	public static final String			URI_SD_LOG		= URI_SD +"/log/";
	/** apportion data フォルダ */
	public static final String			URI_APP_DATA	= URI_IFFS_DATA +"Apportion/";
	/**
	 * Resolves to "/mnt/iffs/log/Apportion/".
	 */
	public static final String			URI_APP_LOG		= URI_IFFS_LOG +"Apportion/";
	
	public static final boolean			FOLDER_PC		= false;
	
	/** ネイティブライブラリのロードメソッド<br>Native処理の前には呼んでおく<br>
	 */
	public static void load() {
		try
		{
			final String	FOLDER		= "/usr/pub/";
			String			filename	= FOLDER+"libjni.so";
			System.out.println("load start "+filename);
			// System.load needs an absolute path. If the first library fails, the second is not
			// attempted, and the error is printed rather than rethrown.
			System.load(filename);
			System.out.println("load end "+filename);
			filename	= FOLDER+"libjnieec.so";
			System.out.println("load start "+filename);
			System.load(filename);
			System.out.println("load end "+filename);
		} catch (RuntimeException e) {			
			e.printStackTrace();
		} catch (Error error) {			
			error.printStackTrace();
		}
	}
	
	private PlatformInfo() {}
}
