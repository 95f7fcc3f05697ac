/*
 * Polls GUIDriver for pending update records once enough timer time has built up, and resumes
 * energy block lists on the shared XmlDeliverer. mainControl adds elapsed time from the
 * XmlDeliverer's timer manager to MainCounter. Once MainCounter reaches MAIN_COUNTER_LIMIT, it
 * drains event types 0 to 4 through update. update reads an 8-byte record and dispatches on its
 * first byte; updateApportion then picks the list from the second byte.
 */
package belvinor.apportion.control;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.system.GUIDriver;

/**	The GUIManager Class */
public class GUIManager implements GUITable {


	/** Constructor */
	private GUIManager(){}

	/**
	 *	Constructor
	 */
	public GUIManager(XmlDeliverer xdm) {

		this() ;

		Manager = xdm ;
	}


	/**	Main Counter */
	private long MainCounter ;
	
	/** Main Counter Max */
	private static long MAIN_COUNTER_LIMIT = 15000 ;

	/**	the Manager Instance*/
	public XmlDeliverer Manager ;

	/**
	 *	the main controller
	 */
	public void mainControl() {

		long time_now  = Manager.InsTimerManager.getTimeNow() ;
		long time_prev = Manager.InsTimerManager.getTimePrev() ;

		if (time_now > time_prev) {
			long time_count = time_now - time_prev ;
			// Only forward steps count, so a timer that stalls or goes back adds nothing.
			MainCounter += time_count ;
		}

		if (MainCounter >= MAIN_COUNTER_LIMIT) {
			boolean complete = true ;
			// event types 0 to 4
			for (int i = 0; i <= 4; i++) {
				int err_count = 0 ;
				// update returns true for every record it handles, so each type is read until
				// ST_NOP. After five records in one pass, complete is cleared and MainCounter is
				// not reset, so the next mainControl call drains again right away.
				while (update(i)) {
					if (++err_count >= 5) {
						complete = false ;
						break;
					}
				}
			}
			if (complete == true) {
				MainCounter = 0 ;
			}
		}

	}

	/**
	 *	Update Process
	 */
	private boolean update(int event_type) {

		try {
			byte st0 ;
			byte data[] = new byte[8];

			GUIDriver.getUpdateInfo(event_type, data);
			st0 = data[0] ;
			if (st0 == GUITable.ST_NOP) {
				return false  ;
			}
			System.out.print("GUIManager(app) st0=" + st0 + " ");
			switch(st0) {
				case GUITable.ST_APPORTION:		updateApportion(data);	break ;
				default:	System.out.println("default(app)");	break ;
			}
		}
		catch(RuntimeException e){ e.printStackTrace(); }

		return true ;
	}


	/**
	 *	Apportion Update
	 */
	private void updateApportion(byte[] data) {

		byte st1 = data[1];
		System.out.println(" st1=" + st1) ;
		switch (st1) {
			case GUITable.ST_APPORTION_ENEBLK:
				Manager.InsEneBlock.InsEneBlockList.resume();
				break;
			case GUITable.ST_APPORTION_ENEBLKAREA:
				Manager.InsEneBlock.InsEneBlockAreaList.resume();
				break;
			default:	System.out.println("default(app)"); break;
		}

	}


}
