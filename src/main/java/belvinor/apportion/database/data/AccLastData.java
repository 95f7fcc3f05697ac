/*
 * Holds two tables of records and converts them to and from a byte stream. Each record is keyed by
 * a group number and a second number packed into one Integer, with the group in the high byte and
 * the number in the low byte: up to 200 IC entries hold AccLastDataRecord and up to 20 MC entries
 * hold AccMLastDataRecord. Each table is a Vector of keys that keeps insertion order, plus a
 * Hashtable from key to record, and every set or remove updates both together. Reading takes the
 * header, then the address areas, which create placeholder records, then the bodies, which replace
 * those placeholders in the same key order, so readAddress must run before readBody. Writing emits
 * addresses and bodies in that same Vector order, and subclasses supply the MC body writer and the
 * file name.
 */
package belvinor.apportion.database.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import belvinor.apportion.database.ByteArrayUtil;
import belvinor.apportion.system.FileManager;

public abstract class AccLastData extends AbstractData
{
    /**
     * Number of 2-byte slots in the IC address area: 200 slots, or 400 bytes, always written in
     * full whether filled or padded.
     */
    private static final int IC_ADDRESS_COUNT = 200;
    /**
     * Number of MC slots that are filled or padded; they cover bytes 0–39 of the 48-byte MC area,
     * and bytes 40–47 stay zero on write and are ignored on read.
     */
    private static final int MC_ADDRESS_COUNT = 20;
    
    /**
     * Packed keys in the order they were first added; this order decides both the order of address
     * slots and the order of body records in the stream.
     */
    private Vector IcAddress = new Vector();
    private Vector McAddress = new Vector();

    /**
     * Key-to-record maps, kept in step with IcAddress and McAddress by setIcRecord, setMcRecord
     * and clear.
     */
    private Hashtable IcRecord = new Hashtable();
    private Hashtable McRecord = new Hashtable();
    
    // getFileName()‚Íƒeƒ“ƒvƒŒ[ƒgƒƒ\ƒbƒh‚Åè‹ìŽ¯“Z‚Ä‚²‚Æ‚É•Ê‚ÌÀ‘•‚ð‹L‚·
    protected abstract String getFileName();
    /**
     * Subclasses write the MC records; writeBody calls this after all IC records and ignores its
     * return value.
     */
    protected abstract boolean writeMcBody(ByteArrayOutputStream out)
                                    throws IOException;

    // ƒRƒ“ƒXƒgƒ‰ƒNƒ^‚Íg—p•s‰Â
    protected AccLastData()
    {
        super();
    }

    protected boolean readHeader(ByteArrayInputStream in)
    {
        // The header is a fixed 16-byte block: version at byte 0, a 16-bit value and four single
        // bytes at 1–6 passed to setTimeStamp, and an int at byte 8 passed to setApportionNo;
        // bytes 7 and 12–15 are not read. A stream with fewer than 16 bytes left returns false
        // before any field is set.
        byte[] buffer = new byte[16];

        // “Ç‚Ý‚±‚Ý
        if(in.available() <= 0 || in.read(buffer, 0, buffer.length) != buffer.length)
            return false;

        setVersion(buffer[0]);
        setTimeStamp(ByteArrayUtil.getShort(buffer, 1), buffer[3],
                     buffer[4], buffer[5], buffer[6]);
        setApportionNo(ByteArrayUtil.getInt(buffer, 8));
        return true;
    }

    /**
     * Reads the 400-byte IC area, then the 48-byte MC area, and stops at the first failure; IC
     * records already created stay in place if the MC read fails.
     */
    protected boolean readAddress(ByteArrayInputStream in)
    {
        // 200‚ÂIC
        if(!readIcAddress(in))
            return false;

        // 20‚ÂMC
        if(!readMcAddress(in))
            return false;

        return true;
    }

    /**
     * Relies on readAddress having filled the key lists: it reads one 80-byte IC record per IC
     * key, then one 320-byte MC record per MC key. With no keys nothing is read and the result is
     * true.
     */
    protected boolean readBody(ByteArrayInputStream in)
    {
        // 200‚ÂIC
        if(!readIcBody(in))
            return false;

        // 20‚ÂMC
        if(!readMcBody(in))
            return false;

        return true;
    }

    /**
     * The return values of both writers are ignored; only an IOException from the stream stops the
     * write.
     */
    protected boolean writeAddress(ByteArrayOutputStream out)
                                    throws IOException
    {
        // 200‚ÂIC
        writeIcAddress(out);

        // 20‚ÂMC
        writeMcAddress(out);
        return true;
    }

    protected boolean writeBody(ByteArrayOutputStream out)
                                    throws IOException
    {
        // 200‚ÂIC
        writeIcBody(out);

        // 20‚ÂMC
        writeMcBody(out);

        return true;
    }

    /**
     * Empties the key lists as well, because reading adds keys through setIcRecord and
     * setMcRecord, so keys left from an earlier load would otherwise survive into the next one.
     */
    public void clear()
    {
        super.clear();

        IcAddress.removeAllElements();
        McAddress.removeAllElements();
        IcRecord.clear();
        McRecord.clear();
    }

    public boolean open(FileManager fm)
    {
        // The file name comes from the subclass's getFileName, and save uses the same name and the
        // same -1 argument, so open and save address the same file.
        return super.open(fm, -1, getFileName());
    }

    public boolean save(FileManager fm)
    {

        return super.save(fm, -1, getFileName());
    }

    // –ß‚è’l‚Ì“‡•”İ‚ÍæŽZ–@•”–å–‘Âó‚É‚·‚éI
    public int[][] getIcAddress()
    {
        // Unpacks each key in Vector order into {group, number}; for example, key 0x0312 gives {3,
        // 18}. Each call builds a new array, so changing it does not touch the table.
        int[][] address = new int[IcAddress.size()][2];
        for(int i = 0; i < IcAddress.size(); i++) {
            int data = ((Integer)(IcAddress.elementAt(i))).intValue();
            address[i][0] = (data & 0xFF00) >> 8; // ƒOƒ‹[ƒv”Ô†
            address[i][1] = (data & 0xFF) >> 0; // IC”Ô†
        }

        return address;
    }
    // –ß‚è’l‚Ì“‡•”İ‚ÍæŽZ–@•”–å–‘Âó‚É‚·‚éI
    public int[][] getMcAddress()
    {
        // Same unpacking for MC keys, with the low byte as the second element.
        int[][] address = new int[McAddress.size()][2];
        for(int i = 0; i < McAddress.size(); i++) {
            int data = ((Integer)(McAddress.elementAt(i))).intValue();
            address[i][0] = (data & 0xFF00) >> 8; // ƒOƒ‹[ƒv”Ô†
            address[i][1] = (data & 0xFF) >> 0; // 1b”Ô†
        }

        return address;
    }

    public AccLastDataRecord getIcRecord(int uGroupNo, int uCurrentNo)
    {
        // Masking keeps each part to one byte, so sign-extended bytes wrap back: group -128 (byte
        // 0x80) with number 5 gives key 0x8005. Integer compares by value, so a freshly built key
        // finds the stored entry.
        Integer address = new Integer(((uGroupNo << 8) & 0xff00)
                                    | ((uCurrentNo) & 0x00ff)
                                    );
        
        if(IcRecord.containsKey(address))
            return (AccLastDataRecord)IcRecord.get(address);
        return null;
    }

    public AccMLastDataRecord getMcRecord(int uGroupNo, int uSub1bNo)
    {
        Integer address = new Integer(((uGroupNo << 8) & 0xff00)
                                    | ((uSub1bNo) & 0x00ff)
                                    );
        
        if(McRecord.containsKey(address))
            return (AccMLastDataRecord)McRecord.get(address);
        return null;
    }

    public void setIcRecord(int uGroupNo, int uCurrentNo,
                            AccLastDataRecord icRecord)
    {
        // Keys use the same packing as getIcRecord.
        Integer address = new Integer(((uGroupNo << 8) & 0xff00)
                                    | ((uCurrentNo) & 0x00ff)
                                    );

        // A new key goes to the end of the order; an existing key keeps its position and only its
        // record is replaced. readIcBody depends on this when it swaps placeholders for decoded
        // records.
        if(null != icRecord) {
            if(!IcAddress.contains(address))
                IcAddress.add(address);
            IcRecord.put(address, icRecord);
        }
        else {
            if(IcAddress.contains(address)) {
                // The argument is an Integer, so this calls Vector.remove(Object) and not
                // remove(int index); later keys shift up one slot in the written order. A null
                // record for an unknown key does nothing.
                IcAddress.remove(address);
                IcRecord.remove(address);
            }
        }
    }

    public void setMcRecord(int uGroupNo, int uSub1bNo,
                            AccMLastDataRecord mcRecord)
    {
        // Same add, replace and remove rules as setIcRecord, applied to the MC table.
        Integer address = new Integer(((uGroupNo << 8) & 0xff00)
                                    | ((uSub1bNo) & 0x00ff));
        if(null != mcRecord) {
            if(!McAddress.contains(address))
                McAddress.add(address);
            McRecord.put(address, mcRecord);
        }
        else {
            if(McAddress.contains(address)) {
                McAddress.remove(address);
                McRecord.remove(address);
            }
        }
    }

    private boolean readIcAddress(ByteArrayInputStream in)
    {
        final int ADDRESS_LENGTH = 2;
        // Reads all 200 two-byte slots at once; fewer than 400 bytes available fails the read.
        byte[] buffer = new byte[IC_ADDRESS_COUNT * ADDRESS_LENGTH];

        // “Ç‚Ý‚±‚Ý
        if(in.available() <= 0 || in.read(buffer, 0, buffer.length) != buffer.length)
            return false;

        // Scans slots in order and stops at the first slot where either byte is 0xFF, which is how
        // writeIcAddress pads. Bytes are sign-extended when passed, so 0x80 arrives as -128 and
        // the packing masks restore 0x80. A repeated key is added only once, and each key gets an
        // empty record for readIcBody to replace.
        for(int index = 0; index < IC_ADDRESS_COUNT
                           && (buffer[index * ADDRESS_LENGTH + 0] != (byte)0xFF)
                           && (buffer[index * ADDRESS_LENGTH + 1] != (byte)0xFF);
            index++) {
            setIcRecord(buffer[index * ADDRESS_LENGTH + 0],
                        buffer[index * ADDRESS_LENGTH + 1],
                        new AccLastDataRecord()
                        );
        }
        return true;
    }

    private boolean readMcAddress(ByteArrayInputStream in)
    {
        final int ADDRESS_LENGTH = 2;
        // the MC address area is 48 bytes; only MC_ADDRESS_COUNT entries are used
        byte[] buffer = new byte[48];

        // “Ç‚Ý‚±‚Ý
        if(in.available() <= 0 || in.read(buffer, 0, buffer.length) != buffer.length)
            return false;

        // Only the first 20 slots (bytes 0–39) are examined, with the same 0xFF stop rule and sign
        // handling as the IC scan.
        for(int index = 0; index < MC_ADDRESS_COUNT
                           && (buffer[index * ADDRESS_LENGTH + 0] != (byte)0xFF)
                           && (buffer[index * ADDRESS_LENGTH + 1] != (byte)0xFF);
            index++) {
            setMcRecord(buffer[index * ADDRESS_LENGTH + 0],
                        buffer[index * ADDRESS_LENGTH + 1],
                        new AccMLastDataRecord()
                        );
        }
        return true;
    }

    private boolean readIcBody(ByteArrayInputStream in)
    {
        // Takes the key snapshot first; setIcRecord only replaces records for existing keys here,
        // so the order does not change during the loop.
        int[][] address = getIcAddress();
        for(int index = 0; index < address.length; index++) {
            AccLastDataRecord record;
            // A short or failed record read stops the load: records already decoded stay, and
            // later keys keep their empty placeholders.
            if(null == (record = AccLastDataRecord.getAccLastDataRecord(in)))
                return false;
            setIcRecord(address[index][0], address[index][1], record);
        }
        return true;
    }
    
    private boolean readMcBody(ByteArrayInputStream in)
    {
        // Same as readIcBody, but with 320-byte MC records.
        int[][] address = getMcAddress();
        for(int index = 0; index < address.length; index++) {
            AccMLastDataRecord record;
            if(null == (record = AccMLastDataRecord.getAccMLastDataRecord(in)))
                return false;
            setMcRecord(address[index][0], address[index][1], record);
        }
        return true;
    }

    private boolean writeIcAddress(ByteArrayOutputStream out)
                            throws IOException
    {
        final int ADDRESS_LENGTH = 2;
        // A zero-filled 400-byte area in which each key is written as the 16-bit value
        // group<<8|number in its slot; for example, the third key goes at bytes 4–5.
        byte[] buffer = new byte[IC_ADDRESS_COUNT * ADDRESS_LENGTH];
        int[][] address = getIcAddress();

        for(int index = 0; index < address.length; index++) {
            ByteArrayUtil.setShort(buffer,
                                   index * ADDRESS_LENGTH,
                                   (short)(((address[index][0] << 8) & 0xFF00)
                                         | (address[index][1] & 0x00FF)
                                         )
                                   );
        }
        // Remaining slots get -1, which makes both bytes 0xFF and ends the scan in readIcAddress;
        // with 3 keys, slots 3 to 199 are padded.
        for(int index = address.length; index < IC_ADDRESS_COUNT; index++) {
            ByteArrayUtil.setShort(buffer,
                                   index * ADDRESS_LENGTH,
                                   (short)-1
                                   );
        }
        out.write(buffer, 0, buffer.length);

        return true;
    }

    private boolean writeMcAddress(ByteArrayOutputStream out)
                            throws IOException
    {
        final int ADDRESS_LENGTH = 2;
        // the MC address area is 48 bytes; only MC_ADDRESS_COUNT entries are used
        byte[] buffer = new byte[48];
        int[][] address = getMcAddress();

        for(int index = 0; index < address.length; index++) {
            ByteArrayUtil.setShort(buffer,
                                   index * ADDRESS_LENGTH,
                                   (short)(((address[index][0] << 8) & 0xFF00)
                                         | (address[index][1] & 0x00FF)
                                         )
                                   );
        }
        // Padding stops at slot 19, so bytes 40–47 of the 48-byte MC area keep their zero value.
        for(int index = address.length; index < MC_ADDRESS_COUNT; index++) {
            ByteArrayUtil.setShort(buffer,
                                   index * ADDRESS_LENGTH,
                                   (short)-1
                                   );
        }
        out.write(buffer, 0, buffer.length);

        return true;
    }

    private boolean writeIcBody(ByteArrayOutputStream out)
                            throws IOException
    {
        // Writes records in the same key order as writeIcAddress, so readIcBody can pair them by
        // position; each record is the 80 bytes from getStorageStyle.
        int[][] address = getIcAddress();
        
        for(int index = 0; index < address.length; index++) {
            AccLastDataRecord record = getIcRecord(address[index][0],address[index][1]);
            byte[] buffer = record.getStorageStyle();
            out.write(buffer, 0, buffer.length);
        }
        return true;
    }
}
