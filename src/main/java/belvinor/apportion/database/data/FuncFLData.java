/*
 * Loads the Func_FL file into a table of per-function records keyed by function index. It answers
 * whether a function is enabled by checking that record against the timer's current time.
 */
package belvinor.apportion.database.data;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import belvinor.apportion.database.TimerManager;
import belvinor.apportion.system.FileManager;
import belvinor.apportion.system.FileReadAccess;

public class FuncFLData {
	public static final int ACCOUNT = 3;
	public static final int ENERGYLP = 16;

	private static final String FUNC_FL = "Func_FL";

	private Hashtable FuncFLDataTable = new Hashtable();

	/**
	 * ファイルを読み込む。
	 * @param file :FileManager
	 */
	public boolean open(FileManager file) {
		FuncFLDataRecord fdr = null;
		byte[] funcFLBuf;
		boolean result = true;

		FuncFLDataTable.clear();
		try {
			FileReadAccess rr = new FileReadAccess(FUNC_FL);
			file.getRequest(rr);
			funcFLBuf = rr.getData();
			// A missing file counts as success and leaves the table empty, so every isEnable call
			// then returns false.
			if (funcFLBuf == null) {
				return result;//true
	        }
			ByteArrayInputStream funcFLBaip = new ByteArrayInputStream(funcFLBuf);
			
			// Records are read back to back until the stream is exhausted. A record that fails to
			// parse stops the loop and makes open return false, but records already stored stay in
			// the table; a repeated function index replaces the earlier record.
			while (funcFLBaip.available() > 0) {			
				fdr = FuncFLDataRecord.getFunctionRecord(funcFLBaip);
				if (fdr == null) {
					result = false;
					break;
				} else {
	    			FuncFLDataTable.put(new Integer(fdr.getFunctionIndex()), fdr);
				}
			}
		} catch (RuntimeException e) {
			result = false;
		}

		return result;
	}
		
	/**
	 * FuncFLData を返す。
	 * @param functionIndex 機能ID
	 * @return FuncFLDataRecord
	 */
	private FuncFLDataRecord getFunctionRecord(int functionIndex) {
		FuncFLDataRecord result = null;

		try {
			result = (FuncFLDataRecord)FuncFLDataTable.get(new Integer(functionIndex));
		} catch (RuntimeException e) {
			// 何もしない。
		}

		return result;
	}

    /**
     * 制限対象機能の有効／無効を取得する。
     * @param functionIndex 機能ID
     * @return true: 有効 false:無効
     */
	public boolean isEnable(TimerManager timerManager, int functionIndex) {
		FuncFLDataRecord fncFLDataRecord = getFunctionRecord(functionIndex);
		if (fncFLDataRecord != null) {
			return fncFLDataRecord.isEnabled(timerManager.getCalendarNow());
		}

		// Unknown function indexes are treated as disabled.
		return false;
	}

}
