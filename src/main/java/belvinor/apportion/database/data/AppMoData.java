/*
 * Overrides AppData's header handling: byte 0 holds the version, ByteArrayUtil encodes a calendar
 * value starting at byte 1, and byte 8 holds the apportion number as an int. readHeader fails on
 * an empty stream or a short read, and writeHeader leaves unused header bytes zero.
 */
package belvinor.apportion.database.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import belvinor.apportion.database.ByteArrayUtil;

public class AppMoData extends AppData {

	protected boolean readHeader(ByteArrayInputStream readBuff) {
		boolean result = false;

		byte[] buff = new byte[16];
		if (readBuff.available() > 0) {
			if (readBuff.read(buff, 0, buff.length) == buff.length) {
				super.setVersion(buff[0]);
				super.setTimeStamp(ByteArrayUtil.getCalendar(buff, 1, 3));
				super.setApportionNo(ByteArrayUtil.getInt(buff, 8));
				result = true;
			}
		}

		return result;
	}

	protected boolean writeHeader(ByteArrayOutputStream writeBuff) throws IOException {
		boolean result = false;

		byte[] buff = new byte[16];
		buff[0] = super.getVersion();
		ByteArrayUtil.setCalendar(buff, 1, super.getTimeStamp(), 3);
		ByteArrayUtil.setInt(buff, 8, super.getApportionNo());
		writeBuff.write(buff, 0, buff.length);
		result = true;

		return result;
	}

}
