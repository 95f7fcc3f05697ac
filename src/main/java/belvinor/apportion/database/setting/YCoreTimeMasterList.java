/*
 * Keeps five lists of YCoreTimeMasterRecord, selected by a YPIndex of 1 to 5, serves them to and
 * from request tables, and mirrors each list in its own file. getRequest copies the list chosen by
 * the table's YPIndex attribute into the table's records. setRequest rebuilds that list from the
 * table's records and then calls backupYCoreTimeMasterList to write or remove its file. resume
 * reloads all five lists from those files between init(true) and endRestore. Validation problems
 * are reported by appending lines to the table's msgStr.
 */
package belvinor.apportion.database.setting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.OpenDuet;
import belvinor.apportion.database.OpenDuetError;
import belvinor.apportion.database.XmlManager;
import belvinor.apportion.system.FileReadAccess;
import belvinor.apportion.system.FileRemoveAccess;
import belvinor.apportion.system.FileWriteAccess;

public class YCoreTimeMasterList extends OpenDuet {
	public static final String TABLE_NAME 			= "YCoreTimeMasterList"	;
	private static final String Y_P_INDEX			= "YPIndex"				;
	private static final String SFN_PCTL			= "Acc_PCTL"	;
	private static final int Y_P_INDEX_MAX = 5;
	private static final int Y_P_INDEX_MIN = 1;
	/**
	 * Slot n-1 holds the list for YPIndex n, and a null slot means there are no records for that
	 * index. setRequest and resume store only non-empty vectors.
	 */
	private Vector YCoreTimeMasterList[];

	/**
	 * Sets the tag name and creates five null slots. The public constructor chains here and then
	 * stores the deliverer, whose InsFileManager the file methods use.
	 */
	private YCoreTimeMasterList() {
		TagName = TABLE_NAME;
		YCoreTimeMasterList = new Vector[5];
	}

	public YCoreTimeMasterList( XmlDeliverer aManager ) {		
		this();
		Manager = aManager;
	}

	/**
	 * Attributes other than YPIndex are reported with code 0101 but do not stop the request. A
	 * missing YPIndex (0102) or one that parseYPIndex rejects (0201) returns false before the
	 * table's records are touched.
	 */
	public synchronized boolean getRequest( XmlManager aTrx, AttrTable a15SideTable ) {
		String w_a15SideYPIndex = null;
		for (int i = 0; i < a15SideTable.getListAttr().size(); i++) {
			String w_AttrName	= a15SideTable.getListAttr().getAttrName(i);
			String w_AttrVal	= a15SideTable.getListAttr().getAttrValue(i);
			if ( Y_P_INDEX.equals(w_AttrName) ){
				w_a15SideYPIndex	= w_AttrVal;
			} else {
				String msgTmp = OpenDuetError.getErrXmlMsg( w_AttrName,
						"0101" );
				a15SideTable.msgStr = a15SideTable.msgStr.concat(msgTmp+"\r\n");
			}
		}
		if( w_a15SideYPIndex == null ){
			String msgTmp = OpenDuetError.getErrXmlMsg( Y_P_INDEX,
					"0102" );
			a15SideTable.msgStr = a15SideTable.msgStr.concat(msgTmp+"\r\n");
			return false;
		}
		Integer w_YPIndexInt = parseYPIndex( w_a15SideYPIndex ); 
		if( w_YPIndexInt == null ){
			String msgTmp = OpenDuetError.getErrXmlMsg( Y_P_INDEX + "[" + w_a15SideYPIndex	+ "]" , 
					"0201" );
			a15SideTable.msgStr = a15SideTable.msgStr.concat(msgTmp+"\r\n");
			return false;
		}
		// The table's existing records are cleared and replaced with one attribute record per
		// stored entry. An empty slot leaves the table with no records and still returns true.
		a15SideTable.record.removeAllElements();
		a15SideTable.recordName = YCoreTimeMasterRecord.Y_CORE_TIME_MASTER_RECORD;
		Vector w_ycoreTimeMasVector = YCoreTimeMasterList[ w_YPIndexInt.intValue() - 1 ];
		if( w_ycoreTimeMasVector != null ){
			Enumeration en = w_ycoreTimeMasVector.elements();
			while( en.hasMoreElements() ) {
				YCoreTimeMasterRecord w_ycoreTimeMasRec = 
					(YCoreTimeMasterRecord)en.nextElement();					
				a15SideTable.record.addElement( w_ycoreTimeMasRec.getAttrRecord() );
			}
		}
		return true;		
	}

	/**
	 * Validates YPIndex the same way as getRequest, then replaces the whole slot with the table's
	 * records rather than merging them with what was stored.
	 */
	public synchronized boolean setRequest( XmlManager aTrx, AttrTable a15SideTable ) {
		String w_a15SideYPIndex = null;
		for (int i = 0; i < a15SideTable.getListAttr().size(); i++) {
			String w_AttrName	= a15SideTable.getListAttr().getAttrName(i);
			String w_AttrVal	= a15SideTable.getListAttr().getAttrValue(i);
			if ( Y_P_INDEX.equals(w_AttrName) ){
				w_a15SideYPIndex	= w_AttrVal;
			} else {
				String msgTmp = OpenDuetError.getErrXmlMsg( w_AttrName,
						"0101" );
				a15SideTable.msgStr = a15SideTable.msgStr.concat(msgTmp+"\r\n");
			}
		}
		if( w_a15SideYPIndex == null ){
			String msgTmp = OpenDuetError.getErrXmlMsg( Y_P_INDEX,
					"0102" );
			a15SideTable.msgStr = a15SideTable.msgStr.concat(msgTmp+"\r\n");
			return false;
		}
		Integer w_YPIndexInt = parseYPIndex( w_a15SideYPIndex ); 
		if( w_YPIndexInt == null ){
			String msgTmp = OpenDuetError.getErrXmlMsg( Y_P_INDEX + "[" + w_a15SideYPIndex	+ "]" , 
					"0201" );
			a15SideTable.msgStr = a15SideTable.msgStr.concat(msgTmp+"\r\n");
			return false;
		}
		Vector w_ycoreTimeMasVector = new Vector();
		// Records that changeYCoreTimeMasterRecord rejects are skipped, and it has already added
		// their messages. A record whose getIndex matches one already collected replaces it in
		// place, so incoming Index values 1, 2, 1 give two entries: the second 1 at position 0,
		// then 2.
		for( int i = 0; i < a15SideTable.record.size(); i++ ) {
			YCoreTimeMasterRecord w_ycoreTimeMasRec = 
				YCoreTimeMasterRecord.changeYCoreTimeMasterRecord( a15SideTable, (AttrRecord)a15SideTable.record.elementAt(i) );
			if( w_ycoreTimeMasRec != null ){
				boolean w_flag = false;
				for( int j = 0; j < w_ycoreTimeMasVector.size(); j++ ){
					YCoreTimeMasterRecord w_ycoreTimeMasTmpRec = (YCoreTimeMasterRecord)w_ycoreTimeMasVector.elementAt(j);
					if( w_ycoreTimeMasRec.getIndex() == w_ycoreTimeMasTmpRec.getIndex() ){
						w_ycoreTimeMasVector.setElementAt( w_ycoreTimeMasRec, j );
						w_flag = true;
						break;
					}
				}
				if( w_flag == false ){
					w_ycoreTimeMasVector.addElement( w_ycoreTimeMasRec );
				}
			}
		}
		w_ycoreTimeMasVector.trimToSize();
		// An empty result sets the slot to null, which makes backupYCoreTimeMasterList remove the
		// file instead of writing it.
		if( !w_ycoreTimeMasVector.isEmpty() ){
			YCoreTimeMasterList[ w_YPIndexInt.intValue() - 1 ] = w_ycoreTimeMasVector;
		} else {
			YCoreTimeMasterList[ w_YPIndexInt.intValue() - 1 ] = null;
		}
		// The file is updated after the in-memory slot changes. setRequest returns true
		// regardless, because the backup catches its own RuntimeExceptions and reports nothing.
		backupYCoreTimeMasterList( w_YPIndexInt );		
		return true;
	}

	public boolean resume(){
		boolean result = true;
		init( true );

		// Uses &= rather than &&, so every slot 1..5 is restored even after an earlier one fails,
		// and the result is false if any of them failed.
		for( int i=1; i <= 5; i++ ) {
			result &= resumeYCoreTimeMasterList( i ); 
		}

		endRestore();
		return result;
	}

	/**
	 * Returns the internal array itself, so writes through it change the stored lists.
	 */
	public Vector[] getYCoreTimeMasterList() {
		return YCoreTimeMasterList;
	}

	/**
	 * Reads the file Acc_PCTL_<YPIndex>. If no data comes back, the slot is left unchanged.
	 */
	private boolean resumeYCoreTimeMasterList( int YPIndex ) {
		boolean result = true;
		try {
			Vector ycoreTimeMasVector;
			ycoreTimeMasVector = new Vector();
			String w_DirName	= "/mnt/iffs/data/Apportion/";
			String w_FileName	= SFN_PCTL + "_" + YPIndex;
			FileReadAccess aFIO = new FileReadAccess( w_DirName, w_FileName );
			Manager.InsFileManager.getRequest( aFIO );
			byte[] b = aFIO.getData();

			if( b != null ) {
				ByteArrayInputStream aIStream = new ByteArrayInputStream( b );

				// Parsing stops at the first record that fails, which makes the result false, but
				// records parsed before it are still stored. An empty result leaves the slot as it
				// was rather than setting it to null.
				while( aIStream.available() > 0 ) {
					YCoreTimeMasterRecord yCoreTimeMasterRecord = 
						YCoreTimeMasterRecord.getYCoreTimeMasterRecord( aIStream );
					if ( yCoreTimeMasterRecord == null ) {
						result = false;		// Failed.
						break;
					}
					ycoreTimeMasVector.addElement( yCoreTimeMasterRecord );
				}
				if( !ycoreTimeMasVector.isEmpty() ){
					ycoreTimeMasVector.trimToSize();
					YCoreTimeMasterList[ YPIndex - 1 ] = ycoreTimeMasVector;
				}
			}
		}catch ( RuntimeException aError ) {
			result = false; 		// Failed.
		}
		return result;
	}

	/**
	 * Serializes the slot by concatenating each record's storage bytes. An absent or empty list
	 * gives zero bytes, so the file is removed; otherwise the file is written with the new bytes.
	 * RuntimeExceptions are caught and ignored.
	 */
	private void backupYCoreTimeMasterList( int YPIndex ) {
		try {			
			ByteArrayOutputStream aOStream 	= new ByteArrayOutputStream();
			Vector ycoreTimeMasVector		= YCoreTimeMasterList[ YPIndex  - 1 ];

			if( ycoreTimeMasVector != null ) {
				Enumeration e = ycoreTimeMasVector.elements();
				while( e.hasMoreElements() ) {
					YCoreTimeMasterRecord yCoreTimeMasterRecord = 
						(YCoreTimeMasterRecord)e.nextElement();
					byte[ ] b = yCoreTimeMasterRecord.getStorageStyle();
					aOStream.write( b, 0x00, b.length );
				}
			}

			String w_DirName	= "/mnt/iffs/data/Apportion/";
			String w_FileName	= SFN_PCTL + "_" + YPIndex;
			byte[] b = aOStream.toByteArray();
			if( b != null && b.length != 0 ) {
				FileWriteAccess aFIO = new FileWriteAccess( w_DirName, w_FileName, b );
				Manager.InsFileManager.setRequest(aFIO);
			} else {
				FileRemoveAccess aFIO = new FileRemoveAccess( w_DirName, w_FileName );
				Manager.InsFileManager.setRequest(aFIO);
			}
		} catch ( RuntimeException aError ) { 
		}
	}

	/**
	 * Non-numeric text gives null through NumberFormatException, as does any value that
	 * ApportionUtil.checkRange rejects for bounds 1 and 5. Callers index the slot array with the
	 * result minus one.
	 */
	private static Integer parseYPIndex( String YPIndex ) {
		try {
			Integer YPIndexInt = Integer.valueOf( YPIndex );
			if( ApportionUtil.checkRange( YPIndexInt.intValue(), 
					Y_P_INDEX_MIN, Y_P_INDEX_MAX ) == false ){
				return null;
			}
			return YPIndexInt;
		}catch( NumberFormatException err ) {
			return null;
		}
	}
}
