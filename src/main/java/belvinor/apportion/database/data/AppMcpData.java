/*
 * Keeps a small per-folder table of up to 15 addresses, each with four byte units and four names,
 * and stores it as one binary file chosen by folder number. open parses the file's sections in a
 * fixed order: header, address table, unit table, name table. save writes them in the same order,
 * so the order from getAddress ties each unit and name slot to its address on both sides. Hash
 * holds the digest of the bytes last read or written, and save skips writing when the caller
 * passes that same digest.
 */
package belvinor.apportion.database.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.ByteArrayUtil;
import belvinor.apportion.system.FileManager;
import belvinor.apportion.system.FileReadAccess;
import belvinor.apportion.system.FileRemoveAccess;
import belvinor.apportion.system.FileTb;
import belvinor.apportion.system.FileWriteAccess;

public class AppMcpData {
	private static final String SFN_KEY = "App_MCP";

	/**
	 * setUnit and setName check addresses against ADDRESS_MIN and ADDRESS_MAX; every accepted
	 * value fits in one signed byte, which is how writeAddress stores it.
	 */
	private static final int ADDRESS_MAX = 50;
	private static final int ADDRESS_MIN = 0;
	private static final int COUNT_NO_MAX = 4;
	private static final int COUNT_NO_MIN = 1;

	/**
	 * At most this many addresses are kept. The file's address block is 16 bytes but only the
	 * first 15 carry addresses or -1 padding, while the unit block reserves room for 16 addresses.
	 */
	private static final int ADDRESS_COUNT = 15;

	private byte Version = 0;

	/**
	 * Integer keys in insertion order; UnitList and NameList map the same keys to 4-element arrays
	 * indexed by count number minus one, and an address may have an entry in only one of them.
	 */
	private Vector Address = new Vector();

	private Hashtable UnitList = new Hashtable();

	private Hashtable NameList = new Hashtable();

	private String Hash = null;

	/**
	 * 変数の初期化を行う。
	 */
	public void clear() {
		this.Version = 0;
		this.Address.removeAllElements();
		this.UnitList.clear();
		this.NameList.clear();
		this.Hash = null;
	}

	/**
	 * ファイルを読み込む。
	 * @param id :フォルダの番号
	 */
	public boolean open(FileManager fm, int id) {
		boolean result = false;

		try {
			// id indexes FileTb.FOLDER_APP_LOG_AE directly, so an id outside that array throws and
			// the catch below makes open return false.
			String fileNo = FileTb.FOLDER_APP_LOG_AE[id];
			FileReadAccess request = new FileReadAccess(fileNo, SFN_KEY);
			fm.getRequest(request);
			byte[] readData = request.getData();
			if (readData == null) {
				return result;
			}

			// Existing contents are dropped only once data was actually read; a missing file
			// leaves the object untouched. If a later section fails, the fields keep what was
			// parsed so far, Hash stays null and false is returned.
			clear();
			this.Hash = null;

			ByteArrayInputStream readBuff = new ByteArrayInputStream(readData);
			do {
				if (!readHeader(readBuff)) {
					break;
				}
				if (!readAddress(readBuff)) {
					break;
				}
				if (!readUnitList(readBuff)) {
					break;
				}
				if (!readNameList(readBuff)) {
					break;
				}

				// The digest covers the raw file bytes, the same input save hashes before writing,
				// so passing getHash() back to save avoids rewriting unchanged data.
				this.Hash = ByteArrayUtil.getHash(readData);

				result = true;
			} while (false);
		} catch (RuntimeException e) {
			// 何もしない。
		}

		return result;
	}

	/**
	 * ファイルを書き出す。
	 * @param id :フォルダの番号
	 * @param hash :比較するハッシュ値。一致する場合は書き出さない。
	 */
	public boolean save(FileManager fm, int id, String hash) {
		boolean result = false;

		try {
			String fileNo = FileTb.FOLDER_APP_LOG_AE[id];
			byte[] writeData;
			// With no addresses the file is removed rather than written as an empty table, and
			// true is returned.
			if (getAddress().length == 0) {
				FileRemoveAccess request = new FileRemoveAccess(fileNo, SFN_KEY);
				fm.setRequest(request);
				this.Hash = null;
				result = true;
			} else {
				ByteArrayOutputStream writeBuff = new ByteArrayOutputStream();
				do {
					if (!writeHeader(writeBuff)) {
						break;
					}
					if (!writeAddress(writeBuff)) {
						break;
					}
					if (!writeUnitList(writeBuff)) {
						break;
					}
					if (!writeNameList(writeBuff)) {
						break;
					}

					// Example size: with 3 addresses the buffer is 16 + 16 + 64 + 3 × 4 × 64 = 864
					// bytes.
					writeData = writeBuff.toByteArray();
					String newHash = ByteArrayUtil.getHash(writeData);
					// When the new digest equals the caller's, nothing is written, Hash keeps its
					// old value and save returns false.
					if (newHash.equals(hash)) {
						break;
					}
					FileWriteAccess request = new FileWriteAccess(fileNo, SFN_KEY, writeData);
					fm.setRequest(request);
					this.Hash = newHash;

					result = true;
				} while (false);
			}
		} catch (RuntimeException e) {
			// 何もしない。
		} catch (IOException e) {
			// 何もしない。
		}

		return result;
	}

	/**
	 * Version プロパティを返す。
	 * @return byte プロパティ Version。
	 */
	public byte getVersion() {
		return this.Version;
	}

	/**
	 * Version プロパティを設定する。
	 * @param version :設定する値。
	 */
	public void setVersion(byte version) {
		this.Version = version;
	}

	/**
	 * Address プロパティを返す。
	 * @return int[] プロパティ Address の配列。
	 */
	public int[] getAddress() {
		// Builds a fresh int array in insertion order; the read and write helpers rely on this
		// order to lay out unit and name slots.
		int[] address = new int[this.Address.size()];
		for (int i = 0; i < this.Address.size(); ++i) {
			address[i] = ((Integer)this.Address.get(i)).intValue();
		}

		return address;
	}

	/**
	 * 指定された Address プロパティを持つか返す。
	 * @param address :問い合わせ時に指定する値。
	 * @return true=持つ
	 */
	public boolean hasAddress(int address) {
		boolean result = false;

		for (int i = 0; i < this.Address.size(); ++i) {
			if (((Integer)Address.get(i)).intValue() == address) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * UnitList プロパティを返す。
	 * @param address :アドレス
	 * @param countNo :カウント番号 (1～4)
	 * @return byte プロパティ UnitList の値。該当なしは -1。
	 */
	public byte getUnit(int address, int countNo) {
		// -1 comes back for an unknown address or a count number outside 1..4, and also for a slot
		// that setUnit preset to -1, so callers cannot tell these cases apart.
		byte unit = -1;

		Integer addr = new Integer(address);

		if (!this.UnitList.containsKey(addr) || !ApportionUtil.checkRange(countNo, COUNT_NO_MIN, COUNT_NO_MAX)) {
			return unit;
		}

		byte[] units = (byte[])this.UnitList.get(addr);
		unit = units[countNo - 1];

		return unit;
	}

	/**
	 * UnitList プロパティを設定する。
	 * @param address :アドレス
	 * @param countNo :カウント番号 (1～4)
	 * @param unit :設定する値
	 */
	public void setUnit(int address, int countNo, byte unit) {
		// An out-of-range address or count number, or a new address once 15 are held, is silently
		// ignored; otherwise the address is registered in Address, so a later save writes it out.
		if (!ApportionUtil.checkRange(address, ADDRESS_MIN, ADDRESS_MAX) ||
			!ApportionUtil.checkRange(countNo, COUNT_NO_MIN, COUNT_NO_MAX)) {
			return;
		}

		Integer addr = new Integer(address);
		if (!this.Address.contains(addr)) {
			if (this.Address.size() >= ADDRESS_COUNT) {
				return;
			}
			this.Address.add(addr);
		}

		byte[] units = null;
		if (this.UnitList.containsKey(addr)) {
			units = (byte[])this.UnitList.get(addr); 
		} else {
			// A new address gets four slots preset to -1, so slots never set read back as -1.
			units = new byte[COUNT_NO_MAX];
			Arrays.fill(units, (byte) -1);
			this.UnitList.put(addr, units);
		}
		
		units[countNo - 1] = unit;
	}

	/**
	 * NameList プロパティを返す。
	 * @param address :アドレス
	 * @param countNo :カウント番号 (1～4)
	 * @return String プロパティ NameList の値。該当なしは null。
	 */
	public String getName(int address, int countNo) {
		String name = null;

		Integer addr = new Integer(address);

		// null comes back for an unknown address, an out-of-range count number, or a slot never
		// named.
		if (!this.NameList.containsKey(addr) || !ApportionUtil.checkRange(countNo, COUNT_NO_MIN, COUNT_NO_MAX)) {
			return name;
		}

		String[] names = (String[])this.NameList.get(addr);
		name = names[countNo - 1];

		return name;
	}

	/**
	 * NameList プロパティを設定する。
	 * @param address :アドレス
	 * @param countNo :カウント番号 (1～4)
	 * @param name :設定する名称
	 */
	public void setName(int address, int countNo, String name) {
		// Uses the same checks and address registration as setUnit; name slots start as null, and
		// a null name can be stored.
		if (!ApportionUtil.checkRange(address, ADDRESS_MIN, ADDRESS_MAX) ||
			!ApportionUtil.checkRange(countNo, COUNT_NO_MIN, COUNT_NO_MAX)) {
			return;
		}

		Integer addr = new Integer(address);
		if (!this.Address.contains(addr)) {
			if (this.Address.size() >= ADDRESS_COUNT) {
				return;
			}
			this.Address.add(addr);
		}

		String[] names = null;
		if (this.NameList.containsKey(addr)) {
			names = (String[])this.NameList.get(addr); 
		} else {
			names = new String[COUNT_NO_MAX];
			this.NameList.put(addr, names);
		}

		names[countNo - 1] = name;
	}

	/**
	 * Hash プロパティを返す。
	 * @return String プロパティ Hash。
	 */
	public String getHash() {
		return this.Hash;
	}

	private boolean readHeader(ByteArrayInputStream readBuff) {
		boolean result = false;

		// The header is a fixed 16-byte block of which only byte 0, the version, is used; an empty
		// stream or a short read fails the load.
		byte[] buff = new byte[16];
		if (readBuff.available() > 0) {
			if (readBuff.read(buff, 0, buff.length) == buff.length) {
				setVersion(buff[0]);
				result = true;
			}
		}

		return result;
	}

	private boolean readAddress(ByteArrayInputStream readBuff) {
		boolean result = false;

		byte[] buff = new byte[16];
		if (readBuff.available() > 0) {
			if (readBuff.read(buff, 0, buff.length) == buff.length) {
				// Entries are taken until the first -1 byte or 15 entries; each byte is widened as
				// a signed value.
				for (int i = 0; i < ADDRESS_COUNT; ++i) {
					if (buff[i] == -1) {
						break;
					}
					Address.addElement(new Integer(buff[i]));
				}
				result = true;
			}
		}

		return result;
	}

	private boolean readUnitList(ByteArrayInputStream readBuff) {
		int[] address = getAddress();

		for (int i = 0; i < address.length; ++i) {
			for (int j = 1; j <= COUNT_NO_MAX; ++j) {
				// Four bytes per address in getAddress order. read() returns -1 at end of stream,
				// which casts to the same -1 used for an empty slot, so a truncated block shows up
				// only in the skip read below.
				byte buff = (byte)readBuff.read();
				setUnit(address[i], j, buff);
			}
		}

		// 未使用分の領域を読み飛ばす。
		byte[] buff = new byte[4 * (16 - address.length)];
		// The block always spans 16 × 4 = 64 bytes; with 3 addresses, 4 × 13 = 52 bytes are
		// skipped.
		return (readBuff.read(buff, 0, buff.length) == buff.length);
	}

	private boolean readNameList(ByteArrayInputStream readBuff) {
		int[] address = getAddress();

		for (int i = 0; i < address.length; ++i) {
			for (int j = 1; j <= COUNT_NO_MAX; ++j) {
				// Each name slot is 64 bytes: byte 0 is the UTF-8 length, accepted only in 1..60,
				// followed by the text. Other lengths or a short read skip the slot, leaving that
				// name null, and the method always returns true.
				byte[] buff = new byte[64];
				if (readBuff.available() > 0) {
					if (readBuff.read(buff, 0, buff.length) == buff.length) {
						byte size = buff[0];
						if (ApportionUtil.checkRange(size, 1, 60)) {
							try {
								byte[] nameBuff = new byte[size];
								System.arraycopy(buff, 1, nameBuff, 0, size); 
								String val = new String(nameBuff, "UTF8");
								setName(address[i], j, val);
							} catch (UnsupportedEncodingException e) {
								// 何もしない。
							}
						}
					}
				}
			}
		}

		return true;
	}

	private boolean writeHeader(ByteArrayOutputStream writeBuff) throws IOException {
		boolean result = false;

		byte[] buff = new byte[16];
		buff[0] = getVersion();
		writeBuff.write(buff, 0, buff.length);

		result = true;
		return result;
	}

	private boolean writeAddress(ByteArrayOutputStream writeBuff) throws IOException {
		boolean result = false;

		byte[] buff = new byte[16];
		int[] address = getAddress();
		for (int i = 0; i < address.length; ++i) {
			// Addresses go in insertion order, the rest of the 15 slots get -1, and byte 15 stays
			// 0.
			buff[i] = (byte)address[i];
		}
		for (int i = address.length; i < ADDRESS_COUNT; ++i) {
			buff[i] = -1;
		}
		writeBuff.write(buff, 0, buff.length);

		result = true;
		return result;
	}

	private boolean writeUnitList(ByteArrayOutputStream writeBuff) throws IOException {
		boolean result = false;

		byte[] buff = new byte[4 * 16];
		int[] address = getAddress();
		// Each address's four units are then copied to offset i × 4; with 2 addresses, bytes 0–7
		// hold units and bytes 8–63 stay 0.
		Arrays.fill(buff, 0, address.length * COUNT_NO_MAX - 1, (byte) -1);

		for (int i = 0; i < address.length; ++i) {
			byte[] unitBuff = {
				getUnit(address[i], 1),
				getUnit(address[i], 2),
				getUnit(address[i], 3),
				getUnit(address[i], 4)
			};
			System.arraycopy(unitBuff, 0, buff, i * unitBuff.length, unitBuff.length); 
		}
		writeBuff.write(buff, 0, buff.length);

		result = true;
		return result;
	}

	private boolean writeNameList(ByteArrayOutputStream writeBuff) throws IOException {
		boolean result = false;

		int[] address = getAddress();

		for (int i = 0; i < address.length; ++i) {
			for (int j = 1; j <= COUNT_NO_MAX; ++j) {
				byte[] buff = new byte[64];
				String name = getName(address[i], j);
				if (name != null) {
					try {
						byte[] nameBuff = name.getBytes("UTF8");
						// A null name, or one whose UTF-8 form is empty or over 60 bytes, is
						// written as an all-zero slot that readNameList skips, so it reads back as
						// null. Every address gets four slots, so this block is always address
						// count × 256 bytes.
						if (ApportionUtil.checkRange(nameBuff.length, 1, 60)) {
							buff[0] = (byte)nameBuff.length;
							System.arraycopy(nameBuff, 0, buff, 1, nameBuff.length); 
						}
					} catch (UnsupportedEncodingException e) {
						// 何もしない。
					}
				}
				writeBuff.write(buff, 0, buff.length);
			}
		}

		result = true;
		return result;
	}


}
