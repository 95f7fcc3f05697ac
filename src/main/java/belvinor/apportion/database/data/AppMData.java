/*
 * Base for the header variants that adds a 64-byte address table and one AppMDataRecord body per
 * address. Addresses and records live in the inherited Address and Record collections under the
 * same Integer key. setRecord keeps them in step by adding the key to Address once and replacing
 * the record on repeats. readBody reads records in the order getAddress returns them, so the
 * address table must be read before the body; writeBody emits them in that same order.
 */
package belvinor.apportion.database.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import belvinor.apportion.database.ApportionUtil;

public abstract class AppMData extends AbstractData {

	/**
	 * Accepted addresses are 0 to 50, one for each of the 51 table slots.
	 */
	private static final int ADDRESS_MIN = 0;
	private static final int ADDRESS_MAX = 50;
	private static final int ADDRESS_COUNT = 51;

	protected AppMData() {

	}

	public AppMDataRecord getRecord(int coreIndex) {
		Integer key = new Integer(coreIndex);
		if (Record.containsKey(key)) {
			return (AppMDataRecord) Record.get(key);
		} else {
			return null;
		}
	}

	public void setRecord(int coreIndex, AppMDataRecord record) {
		if (ApportionUtil.checkRange(coreIndex, ADDRESS_MIN, ADDRESS_MAX)) {
			Integer key = new Integer(coreIndex);
			if (!Address.contains(key)) {
				Address.add(key);
			}
			Record.put(key, record);
		}
	}

	@Override
	protected boolean readAddress(ByteArrayInputStream bais) {
		// 51 address slots plus 13 trailing bytes make 64; the trailing bytes are consumed but
		// ignored.
		byte[] buff = new byte[ADDRESS_COUNT + 13];

		if (bais.available() <= 0) {
			return false;
		}

		int count = bais.read(buff, 0, buff.length);
		if (count != buff.length) {
			return false;
		}

		for (int i = 0; i < ADDRESS_COUNT; i++) {
			// 0xff ends the list early. Otherwise a byte such as 0x05 registers address 5 with an
			// empty record, while bytes 0x80 to 0xfe widen to negative ints that setRecord drops.
			if (buff[i] == (byte) 0xff) {
				break;
			}

			setRecord(buff[i], new AppMDataRecord());
		}

		return true;
	}

	@Override
	protected boolean readBody(ByteArrayInputStream bais) {
		int[] address = super.getAddress();
		for (int i = 0; i < address.length; i++) {
			AppMDataRecord record;

			record = AppMDataRecord.getAppMDataRecord(bais);
			if (record == null) {
				return false;
			}

			setRecord(address[i], record);
		}

		return true;
	}

	@Override
	protected boolean writeAddress(ByteArrayOutputStream baos) throws IOException {
		byte[] buff = new byte[ADDRESS_COUNT + 13];

		int[] address = super.getAddress();

		for (int i = 0; i < address.length; i++) {
			buff[i] = (byte) address[i];
		}

		// Unused slots are padded with the 0xff terminator that readAddress stops at; the last 13
		// bytes stay zero.
		for (int i = address.length; i < ADDRESS_COUNT; i++) {
			buff[i] = (byte) 0xff;
		}

		baos.write(buff, 0, buff.length);
		return true;
	}

	@Override
	protected boolean writeBody(ByteArrayOutputStream baos) throws IOException {
		int[] address = super.getAddress();
		for (int i = 0; i < address.length; i++) {
			AppMDataRecord record;
			byte[] buff;

			record = getRecord(address[i]);
			buff = record.getStorageStyle();
			baos.write(buff, 0, buff.length);
		}

		return true;
	}
}
