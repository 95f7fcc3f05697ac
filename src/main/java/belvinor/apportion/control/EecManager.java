/*
 * Builds EC-specific file paths and hands copy and delete requests to EecFileAccess, returning its
 * result code unchanged.
 */
package belvinor.apportion.control;

import belvinor.eec.EecFileAccess;

public class EecManager {

	private static final String EC = "Ec" ;

	public static String getFilePath(int ec_no, String file_name) {
		String path ;
		if (ec_no == 0) {
			path = file_name ;
		} else {
			// The prefix is joined straight onto file_name, so ec_no 3 with "/log.dat" gives
			// "Ec3/log.dat", while ec_no 0 keeps "/log.dat".
			path = new StringBuffer().append(EC).append(ec_no).append(file_name).toString() ;
		}
		return path ;
	}
	
	public static int copy(String copy_path, String save_path, EecFileAccess.Completed comp) {
		return EecFileAccess.copy(copy_path, save_path, comp) ;
	}
	
	public static int delete(String delete_path, EecFileAccess.Completed comp) {
		return EecFileAccess.delete(delete_path, comp) ;
	}

}
