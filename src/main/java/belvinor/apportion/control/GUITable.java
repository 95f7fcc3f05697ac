package belvinor.apportion.control;

/** The GUI Table Class */
public interface GUITable {

	// update table
	public static final int ST_NOP					=(byte)0x00 ;	//  0
	/**
	 * Matched against data[0]; the st1 codes below match data[1].
	 */
	public static final int ST_APPORTION			=(byte)0x1D ;	// 29

	// st1
	public static final int ST_APPORTION_ENEBLK 	=(byte)0x01 ;	//  1
	public static final int ST_APPORTION_ENEBLKAREA=(byte)0x02 ;	//  2

}
