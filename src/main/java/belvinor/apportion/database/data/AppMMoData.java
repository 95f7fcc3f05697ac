/*
 * Reads and writes this variant's 16-byte header: a version byte at offset 0, a three-byte
 * timestamp at 1 to 3, four reserved bytes at 4 to 7, and the apportion number starting at 8. The
 * address table and record bodies come from AppMData, so only the timestamp width and padding set
 * this format apart.
 */
package belvinor.apportion.database.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import belvinor.apportion.database.ByteArrayUtil;

public class AppMMoData extends AppMData {
	public AppMMoData() {
		super();
	}

	@Override
	protected boolean readHeader(ByteArrayInputStream bais) {
		byte[] buff = new byte[1 + 3 + 4 + 8];

		if (bais.available() <= 0) {
			return false;
		}

		int count = bais.read(buff, 0, buff.length);
		if (count != buff.length) {
			return false;
		}

		int index = 0;

		// バージョン
		super.setVersion(buff[index]);
		index++;
		// 時刻
		super.setTimeStamp(ByteArrayUtil.getCalendar(buff, index, 3));
		index += 3;
		// 予備
		index += 4;
		// 割当先選定案番号
		super.setApportionNo(ByteArrayUtil.getInt(buff, index));

		return true;
	}

	@Override
	protected boolean writeHeader(ByteArrayOutputStream baos) throws IOException {
		// Reserved bytes 4 to 7 are never assigned, so they are written as zero from the fresh
		// array.
		byte[] buff = new byte[1 + 3 + 4 + 8];

		int index = 0;

		// バージョン
		buff[index] = getVersion();
		index++;
		// 時刻
		ByteArrayUtil.setCalendar(buff, index, super.getTimeStamp(), 3);
		index += 3;
		// 予備
		index += 4;
		// 割当先選定案番号
		ByteArrayUtil.setInt(buff, index, super.getApportionNo());

		baos.write(buff, 0, buff.length);
		return true;
	}
}
