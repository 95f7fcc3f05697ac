/*
 * Holds five cores' worth of status bytes and four counter values each, and converts them to and
 * from a fixed 200-byte block. Every setter stores a value only for core indexes 1 to 5. It
 * replaces any value outside its allowed range with the disable marker, 0xff for statuses and -1
 * for counters. Every getter returns that marker for an out-of-range index. getStorageStyle writes
 * the block, and getAppDataRecord reads the same layout back through the same setters, so range
 * filtering also applies on load.
 */
package belvinor.apportion.database.data;

import java.io.ByteArrayInputStream;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.ByteArrayUtil;

public class AppDataRecord {

	/**
	 * Every array is indexed by core index minus one, so core 1 sits at slot 0 and core 5 at slot
	 * 4.
	 */
	private byte[] IcStatus = new byte[5];
	private byte[] OcStatus = new byte[5];
	private long[] Ic = new long[5];
	private long[] IcStandby = new long[5];
	private long[] Oc = new long[5];
	private long[] OcStandby = new long[5];

	private static final int CORE_INDEX_MIN = 1;
	private static final int CORE_INDEX_MAX = 5;

	private static final byte IC_STATUS_MIN = 0;
	private static final byte IC_STATUS_MAX = 3;
	private static final byte OC_STATUS_MIN = 0;
	private static final byte OC_STATUS_MAX = 3;
	/**
	 * Counters are limited to at most 18 decimal digits; a value the range check rejects is stored
	 * as DISABLE_LONG_VALUE instead.
	 */
	private static final long IC_MIN = 0L;
	private static final long IC_MAX = 999999999999999999L;
	private static final long IC_STANDBY_MIN = 0L;
	private static final long IC_STANDBY_MAX = 999999999999999999L;
	private static final long OC_MIN = 0L;
	private static final long OC_MAX = 999999999999999999L;
	private static final long OC_STANDBY_MIN = 0L;
	private static final long OC_STANDBY_MAX = 999999999999999999L;

	/**
	 * 0xff is -1 as a signed byte, so both markers lie below the zero minimum of every status and
	 * counter range.
	 */
	private static final byte DISABLE_BYTE_VALUE = (byte) 0xff;
	private static final long DISABLE_LONG_VALUE = -1;

	/**
	 * Starts every slot at the disable marker by passing it through the ordinary setters.
	 */
	public AppDataRecord() {
		for (int i = CORE_INDEX_MIN; i <= CORE_INDEX_MAX; i++) {
			setIcStatus(i, DISABLE_BYTE_VALUE);
			setOcStatus(i, DISABLE_BYTE_VALUE);
			setIc(i, DISABLE_LONG_VALUE);
			setIcStandby(i, DISABLE_LONG_VALUE);
			setOc(i, DISABLE_LONG_VALUE);
			setOcStandby(i, DISABLE_LONG_VALUE);
		}
	}

	/**
	 * An out-of-range index yields the disable marker rather than throwing, so a caller cannot
	 * tell a bad index from a disabled slot.
	 */
	public byte getIcStatus(int coreIndex) {
		if (ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)) {
			return IcStatus[coreIndex - 1];
		} else {
			return DISABLE_BYTE_VALUE;
		}
	}

	public byte getOcStatus(int coreIndex) {
		if (ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)) {
			return OcStatus[coreIndex - 1];
		} else {
			return DISABLE_BYTE_VALUE;
		}
	}

	public long getIc(int coreIndex) {
		if (ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)) {
			return Ic[coreIndex - 1];
		} else {
			return DISABLE_LONG_VALUE;
		}
	}

	public long getIcStandby(int coreIndex) {
		if (ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)) {
			return IcStandby[coreIndex - 1];
		} else {
			return DISABLE_LONG_VALUE;
		}
	}

	public long getOc(int coreIndex) {
		if (ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)) {
			return Oc[coreIndex - 1];
		} else {
			return DISABLE_LONG_VALUE;
		}
	}

	public long getOcStandby(int coreIndex) {
		if (ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)) {
			return OcStandby[coreIndex - 1];
		} else {
			return DISABLE_LONG_VALUE;
		}
	}

	/**
	 * An out-of-range core index leaves the record unchanged, but an out-of-range status is not
	 * rejected: it is recorded as disabled.
	 */
	public void setIcStatus(int coreIndex, byte status) {
		if (!ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)) {
			return;
		}

		if (ApportionUtil.checkRange(status, IC_STATUS_MIN, IC_STATUS_MAX)) {
			IcStatus[coreIndex - 1] = status;
		} else {
			IcStatus[coreIndex - 1] = DISABLE_BYTE_VALUE;
		}
	}

	public void setOcStatus(int coreIndex, byte status) {
		if (!ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)) {
			return;
		}

		if (ApportionUtil.checkRange(status, OC_STATUS_MIN, OC_STATUS_MAX)) {
			OcStatus[coreIndex - 1] = status;
		} else {
			OcStatus[coreIndex - 1] = DISABLE_BYTE_VALUE;
		}
	}

	public void setIc(int coreIndex, long ic) {
		if (!ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)) {
			return;
		}

		if (ApportionUtil.checkRange(ic, IC_MIN, IC_MAX)) {
			Ic[coreIndex - 1] = ic;
		} else {
			Ic[coreIndex - 1] = DISABLE_LONG_VALUE;
		}
	}

	public void setIcStandby(int coreIndex, long icStandby) {
		if (!ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)) {
			return;
		}

		if (ApportionUtil.checkRange(icStandby, IC_STANDBY_MIN, IC_STANDBY_MAX)) {
			IcStandby[coreIndex - 1] = icStandby;
		} else {
			IcStandby[coreIndex - 1] = DISABLE_LONG_VALUE;
		}
	}

	public void setOc(int coreIndex, long oc) {
		if (!ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)) {
			return;
		}

		if (ApportionUtil.checkRange(oc, OC_MIN, OC_MAX)) {
			Oc[coreIndex - 1] = oc;
		} else {
			Oc[coreIndex - 1] = DISABLE_LONG_VALUE;
		}
	}

	public void setOcStandby(int coreIndex, long ocStandby) {
		if (!ApportionUtil.checkRange(coreIndex, CORE_INDEX_MIN, CORE_INDEX_MAX)) {
			return;
		}

		if (ApportionUtil.checkRange(ocStandby, OC_STANDBY_MIN, OC_STANDBY_MAX)) {
			OcStandby[coreIndex - 1] = ocStandby;
		} else {
			OcStandby[coreIndex - 1] = DISABLE_LONG_VALUE;
		}
	}

	/**
	 * Each core takes 40 bytes: IC status at offset 0, OC status at 1, six reserved bytes, then
	 * the four counters at offsets 8, 16, 24 and 32. Core 3, for example, starts at 80, and its Oc
	 * counter starts at 80 + 24 = 104.
	 */
	public byte[] getStorageStyle() {
		int index = 0;
		// 5 + 5 + 30 + 40 * 4 = 200 bytes, which is five blocks of 40.
		byte[] buff = new byte[1 * 5 + 1 * 5 + 6 * 5 + 8 * 5 + 8 * 5 + 8 * 5 + 8 * 5];

		for (int i = CORE_INDEX_MIN; i <= CORE_INDEX_MAX; i++) {
			buff[index] = getIcStatus(i);
			index++;
			buff[index] = getOcStatus(i);
			index++;
			// 予備
			index += 6;
			ByteArrayUtil.setLong(buff, index, getIc(i));
			index += 8;
			ByteArrayUtil.setLong(buff, index, getIcStandby(i));
			index += 8;
			ByteArrayUtil.setLong(buff, index, getOc(i));
			index += 8;
			ByteArrayUtil.setLong(buff, index, getOcStandby(i));
			index += 8;
		}

		return buff;
	}

	/**
	 * Consumes 200 bytes from the stream and rebuilds the record. It returns null when the read
	 * comes up short (read returns -1 at end of stream, which also mismatches) or when a
	 * RuntimeException escapes the parsing, so callers must check for null.
	 */
	public static AppDataRecord getAppDataRecord(ByteArrayInputStream bais) {
		try {
			int index = 0;
			byte[] buff = new byte[1 * 5 + 1 * 5 + 6 * 5 + 8 * 5 + 8 * 5 + 8 * 5 + 8 * 5];

			int count = bais.read(buff, 0, buff.length);
			if (count != buff.length) {
				return null;
			}

			AppDataRecord appDataRecord = new AppDataRecord();

			for (int i = CORE_INDEX_MIN; i <= CORE_INDEX_MAX; i++) {
				// Loaded bytes go through the setters, so a status or counter the range check
				// rejects comes back as the disable marker rather than as the stored value.
				appDataRecord.setIcStatus(i, buff[index]);
				index++;
				appDataRecord.setOcStatus(i, buff[index]);
				index++;
				// 予備
				index += 6;
				appDataRecord.setIc(i, ByteArrayUtil.getLong(buff, index));
				index += 8;
				appDataRecord.setIcStandby(i, ByteArrayUtil.getLong(buff, index));
				index += 8;
				appDataRecord.setOc(i, ByteArrayUtil.getLong(buff, index));
				index += 8;
				appDataRecord.setOcStandby(i, ByteArrayUtil.getLong(buff, index));
				index += 8;
			}

			return appDataRecord;
		} catch (RuntimeException e) {
			return null;
		}
	}
}
