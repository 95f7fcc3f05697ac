/*
 * Holds a 5 by 4 grid of status bytes and counters, indexed by core 1 to 5 and count number 1 to
 * 4, and converts it to and from a 200-byte block. Setters ignore an out-of-range index pair and
 * store the disable marker, 0xff or -1, for values outside the allowed range. Getters return that
 * marker for a bad pair. getAppMDataRecord parses the layout that getStorageStyle writes and
 * passes each field back through the setters.
 */
package belvinor.apportion.database.data;

import java.io.ByteArrayInputStream;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.ByteArrayUtil;

public class AppMDataRecord {

	/**
	 * The row is core index minus one and the column is count number minus one.
	 */
	private byte[][] CountStatus = new byte[5][4];
	private long[][] Count = new long[5][4];

	private static final int CORE_INDEX_MIN = 1;
	private static final int CORE_INDEX_MAX = 5;
	private static final int COUNT_NO_MIN = 1;
	private static final int COUNT_NO_MAX = 4;

	private static final byte COUNT_STATUS_MIN = 0;
	private static final byte COUNT_STATUS_MAX = 3;
	private static final long COUNT_MIN = 0L;
	private static final long COUNT_MAX = 999999999999999999L;

	private static final byte DISABLE_BYTE_VALUE = (byte) 0xff;
	private static final long DISABLE_LONG_VALUE = -1;

	public AppMDataRecord() {
		for (int i = CORE_INDEX_MIN; i <= CORE_INDEX_MAX; i++) {
			for (int j = COUNT_NO_MIN; j <= COUNT_NO_MAX; j++) {
				setCountStatus(i, j, DISABLE_BYTE_VALUE);
				setCount(i, j, DISABLE_LONG_VALUE);
			}
		}
	}

	/**
	 * Both indexes must pass their range checks; otherwise the disable marker comes back.
	 */
	public byte getCountStatus(int coreIndex, int countNo) {
		if (ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)
				&& ApportionUtil.checkRange(countNo, COUNT_NO_MIN, COUNT_NO_MAX)) {
			return CountStatus[coreIndex - 1][countNo - 1];
		} else {
			return DISABLE_BYTE_VALUE;
		}
	}

	public long getCount(int coreIndex, int countNo) {
		if (ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)
				&& ApportionUtil.checkRange(countNo, COUNT_NO_MIN, COUNT_NO_MAX)) {
			return Count[coreIndex - 1][countNo - 1];
		} else {
			return DISABLE_LONG_VALUE;
		}
	}

	/**
	 * One bad index leaves the grid untouched, whereas a bad status is stored as the disable
	 * marker.
	 */
	public void setCountStatus(int coreIndex, int countNo, byte countStatus) {
		if (!ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)
				|| !ApportionUtil.checkRange(countNo, COUNT_NO_MIN, COUNT_NO_MAX)) {
			return;
		}

		if (ApportionUtil.checkRange(countStatus, COUNT_STATUS_MIN, COUNT_STATUS_MAX)) {
			CountStatus[coreIndex - 1][countNo - 1] = countStatus;
		} else {
			CountStatus[coreIndex - 1][countNo - 1] = DISABLE_BYTE_VALUE;
		}
	}

	public void setCount(int coreIndex, int countNo, long count) {
		if (!ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)
				|| !ApportionUtil.checkRange(countNo, COUNT_NO_MIN, COUNT_NO_MAX)) {
			return;
		}

		if (ApportionUtil.checkRange(count, COUNT_MIN, COUNT_MAX)) {
			Count[coreIndex - 1][countNo - 1] = count;
		} else {
			Count[coreIndex - 1][countNo - 1] = DISABLE_LONG_VALUE;
		}
	}

	/**
	 * Each core takes 40 bytes: four status bytes, four reserved bytes left zero, then four 8-byte
	 * counters. For core 2, count 3, the status sits at 40 + 2 = 42 and the counter at 40 + 8 + 16
	 * = 64.
	 */
	public byte[] getStorageStyle() {
		int index = 0;
		// 20 + 20 + 160 = 200 bytes, which is five blocks of 40.
		byte[] buff = new byte[1 * 4 * 5 + 4 * 5 + 8 * 4 * 5];

		for (int i = CORE_INDEX_MIN; i <= CORE_INDEX_MAX; i++) {
			for (int j = COUNT_NO_MIN; j <= COUNT_NO_MAX; j++) {
				buff[index] = getCountStatus(i, j);
				index++;
			}
			// 予備
			index += 4;
			for (int j = COUNT_NO_MIN; j <= COUNT_NO_MAX; j++) {
				ByteArrayUtil.setLong(buff, index, getCount(i, j));
				index += 8;
			}
		}

		return buff;
	}

	/**
	 * Returns null on a short read or on any RuntimeException; otherwise it returns a record built
	 * from exactly 200 consumed bytes.
	 */
	public static AppMDataRecord getAppMDataRecord(ByteArrayInputStream bais) {
		try {
			int index = 0;
			byte[] buff = new byte[1 * 4 * 5 + 4 * 5 + 8 * 4 * 5];

			int count = bais.read(buff, 0, buff.length);
			if (count != buff.length) {
				return null;
			}

			AppMDataRecord appDataRecord = new AppMDataRecord();

			for (int i = CORE_INDEX_MIN; i <= CORE_INDEX_MAX; i++) {
				for (int j = COUNT_NO_MIN; j <= COUNT_NO_MAX; j++) {
					// Loaded values pass through the setters, so out-of-range data becomes the
					// disable marker.
					appDataRecord.setCountStatus(i, j, buff[index]);
					index++;
				}
				// 予備
				index += 4;
				for (int j = COUNT_NO_MIN; j <= COUNT_NO_MAX; j++) {
					appDataRecord.setCount(i, j, ByteArrayUtil.getLong(buff, index));
					index += 8;
				}
			}

			return appDataRecord;
		} catch (RuntimeException e) {
			return null;
		}
	}
}
