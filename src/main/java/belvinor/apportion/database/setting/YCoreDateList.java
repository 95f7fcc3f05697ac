package belvinor.apportion.database.setting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.OpenDuet;
import belvinor.apportion.database.OpenDuetError;
import belvinor.apportion.database.XmlManager;
import belvinor.apportion.system.FileReadAccess;
import belvinor.apportion.system.FileRemoveAccess;
import belvinor.apportion.system.FileWriteAccess;

/** List of YCoreDateRecord entries */
public class YCoreDateList extends OpenDuet
{
	/** Table name */
	private static final String TABLE_NAME = "YCoreDateList";

	/** Backup file name */
	private static final String SFN_DCTL = "Acc_DCTL";
	/** YCoreDate list */
	private Vector YCoreDateList;
	
/// Constructor
    /**
     * Constructor
     * @param deliverer				XmlDeliverer
     */
    public YCoreDateList(XmlDeliverer deliverer)
	{
		this();
		Manager = deliverer;
	}

    /**
     * Constructor
     */
	private YCoreDateList()
	{
		super();
		TagName = TABLE_NAME;
		YCoreDateList = new Vector();
	}

/// public synchronized
    /**
     * Fills the attribute table with the stored records
     * @param manager				XmlManager
     * @param requestTable			attribute table
     * @return 
     *   true
     */
	public synchronized boolean getRequest(XmlManager manager, AttrTable requestTable)
	{
		// list attributes are not accepted
		for ( int i = 0; i < requestTable.getListAttr().size(); i++ )
		{
			String errMsg = OpenDuetError.getErrXmlMsg( requestTable.getListAttr().getAttrName(i), "0101" );

			requestTable.msgStr = requestTable.msgStr.concat( errMsg + "\r\n" );
		}

		// Earlier records are cleared, so the reply holds only the stored list, in stored order.
		// Messages added above are kept.
		requestTable.record.removeAllElements();
		requestTable.recordName = YCoreDateRecord.Y_CORE_DATE_RECORD;

		if ( YCoreDateList != null )
		{
			Enumeration enumList = YCoreDateList.elements();
			
			while ( enumList.hasMoreElements() )
			{
				YCoreDateRecord attrRecord = (YCoreDateRecord)enumList.nextElement();

				requestTable.record.addElement( attrRecord.getAttrRecord() );
				
			}	// end of while (enumList) 
		}
		
		return true;
	}

    /**
     * Validates the records of the attribute table and stores them
     * @param manager				XmlManager
     * @param requestTable			attribute table
     * @return 
     *  true
     */
	public synchronized boolean setRequest(XmlManager manager, AttrTable requestTable)
	{
		// list attributes are not accepted
		for ( int i = 0; i < requestTable.getListAttr().size(); i++ )
		{
			String errMsg = OpenDuetError.getErrXmlMsg( requestTable.getListAttr().getAttrName(i), "0101" );

			requestTable.msgStr = requestTable.msgStr.concat( errMsg + "\r\n" );
		}

		
		Vector yearList = new Vector();
		for ( int i = 0; i < requestTable.record.size(); i++ )
		{
			YCoreDateRecord yearRecord
				= YCoreDateRecord.changeYCoreDateRecord( requestTable, (AttrRecord)requestTable.record.elementAt(i) );
			
			// Invalid records are dropped with their messages already in requestTable.msgStr. The
			// rest are still stored, and the call still returns true.
			if ( yearRecord == null )
			{
				continue;
			}
			
			boolean isCrossed = false;
			// a record with the same YIndex is replaced
			for ( int j = 0; j < yearList.size(); j++ )
			{		
				YCoreDateRecord yearOrderTemp = (YCoreDateRecord)yearList.elementAt(j);
				
				// Records are matched on YIndex alone. A later duplicate replaces the earlier one
				// in its original position, e.g. YIndex 3, 5, 3 keeps two entries, with the second
				// 3 first.
				if ( yearRecord.getYIndex() == yearOrderTemp.getYIndex())
				{
					yearList.setElementAt( yearRecord, j );
					isCrossed = true;
					break;
				}
			}

			if ( isCrossed)
			{
				continue;
			}

			yearList.addElement( yearRecord );
		}

		yearList.trimToSize();
		
		// An empty or wholly invalid request clears the list. The backup then removes the file
		// rather than writing one.
		if ( !yearList.isEmpty() )
		{
			YCoreDateList = yearList;
		}
		else
		{
			YCoreDateList = new Vector();
		}
		
		
		backupYCoreDateList();
		
		return true;
	}

//// public
    /**
     * Restores the list from the backup file
     * @return
     *  true | false
     */
	public boolean resume()
	{
		boolean isSucceeded = true;

		init( true );

		isSucceeded &= resumeYCoreDateList();

		// Called even when reading failed.
		super.endRestore();

		return isSucceeded;
	}

    /**
     * @return
     *  the YCoreDateRecord list
     */
	public Vector getYCoreDateList()
	{
		return YCoreDateList;
	}

//// private
    /**
     * Reads the backup file into the list
     * @return
     *  true | false
     */
	private boolean resumeYCoreDateList()
	{
		boolean isSucceeded = true;

		try
		{
			Vector tmpYCoreDateList = new Vector();	

			// Directory and file name must match those used in backupYCoreDateList.
			FileReadAccess FRA = new FileReadAccess("/mnt/iffs/data/Apportion/", SFN_DCTL);

			Manager.InsFileManager.getRequest( FRA );

			byte[] buffer = FRA.getData();

			// No stored data is not an error; the list stays as it was.
			if (buffer == null)
			{
				return isSucceeded;
			}

			ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);

			// leading marker byte must be 0
			if ( inputStream.read() == 0 )
			{
				// Records follow the single marker back to back, with no marker of their own. A
				// truncated trailing record stops the loop and reports failure, but the records
				// read before it are still kept below.
				while ( inputStream.available() > 0 )
				{
					YCoreDateRecord yCoreDateRecord = YCoreDateRecord.getYCoreDateRecord(inputStream);

					if ( yCoreDateRecord == null )
					{
						isSucceeded = false;
						break;
					}

					tmpYCoreDateList.addElement(yCoreDateRecord);
				}
			}
			
			// If nothing was read, the current list is kept rather than emptied.
			if ( !tmpYCoreDateList.isEmpty() )
			{
				YCoreDateList = tmpYCoreDateList;
				YCoreDateList.trimToSize();
			}
			
		}
		catch (RuntimeException re)
		{
			isSucceeded = false;
		}
		
		return isSucceeded;
	}

    /**
     * Writes the list to the backup file, or removes the file when the list is empty
     */
	private void backupYCoreDateList()
	{
		// Write failures are swallowed, so setRequest reports true even when the backup is not
		// saved.
		try
		{
			ByteArrayOutputStream DCTL_Record = new ByteArrayOutputStream();

			// Layout is one 0 byte, then six bytes per record, e.g. three records give 19 bytes.
			// An empty list writes nothing and the file is removed.
			if ( !YCoreDateList.isEmpty() )
			{
				// leading marker byte
				DCTL_Record.write( new byte[] {0} );

				Enumeration enumList = YCoreDateList.elements();

				while ( enumList.hasMoreElements() )
				{

					YCoreDateRecord dateRecord = (YCoreDateRecord)enumList.nextElement();

					byte[] recordData = dateRecord.getStorageStyle();

					DCTL_Record.write( recordData, 0, recordData.length );
					
				}	// end of while (enumList.hasMoreElements())
			}	// end of if (YCoreDateList)
			
			String path = "/mnt/iffs/data/Apportion/";
			byte[] data = DCTL_Record.toByteArray();
			if ( data != null && data.length != 0 )
			{
				Manager.InsFileManager.setRequest( new FileWriteAccess( path, SFN_DCTL, data ) );
			}
			else
			{
				Manager.InsFileManager.setRequest( new FileRemoveAccess( path, SFN_DCTL ) );
			}

		} // end of try
		catch (RuntimeException | IOException ex)
		{
		}

	} //end of backupYCoreDateList

} // end of class YCoreDateList
