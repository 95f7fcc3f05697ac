/*
 * Reads and writes this variant's 16-byte header: a version byte at offset 0, a six-byte timestamp
 * at 1 to 6, one reserved byte at 7, and the apportion number starting at 8. The address table and
 * record bodies come from AppMData; only the timestamp width and padding differ from the sibling
 * header formats.
 */
package belvinor.apportion.database.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import belvinor.apportion.database.ByteArrayUtil;

public class AppM30MiData extends AppMData {
	public AppM30MiData() {
		super();
	}

	@Override
	protected boolean readHeader(ByteArrayInputStream bais) {
		byte[] buff = new byte[1 + 6 + 1 + 8];

		// An empty stream reports failure before any byte is consumed.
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
		super.setTimeStamp(ByteArrayUtil.getCalendar(buff, index, 6));
		index += 6;
		// 予備
		index += 1;
		// 割当先選定案番号
		super.setApportionNo(ByteArrayUtil.getInt(buff, index));

		return true;
	}

	@Override
	protected boolean writeHeader(ByteArrayOutputStream baos) throws IOException {
		byte[] buff = new byte[1 + 6 + 1 + 8];

		int index = 0;

		// バージョン
		buff[index] = super.getVersion();
		index++;
		// 時刻
		ByteArrayUtil.setCalendar(buff, index, super.getTimeStamp(), 6);
		index += 6;
		// 予備
		index += 1;
		// 割当先選定案番号
		ByteArrayUtil.setInt(buff, index, super.getApportionNo());

		baos.write(buff, 0, buff.length);
		return true;
	}
}
