/*
 * Manages up to 15 AccMDataRecord entries keyed by a one-byte address in the range 0–50, using the
 * Address list and Record map from AbstractData. They are encoded as a 16-byte address area
 * followed by one 80-byte body per address. readAddress creates empty records for the listed
 * addresses and readBody then replaces them in the order getAddress returns, so readBody must
 * follow readAddress; subclasses supply the header.
 */
package belvinor.apportion.database.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import belvinor.apportion.database.ApportionUtil;

public abstract class AccMData extends AbstractData
{
    // ç≈ëÂÉAÉhÉåÉXêî
    private static final int ADDRESS_COUNT = 15;
    /**
     * setRecord rejects addresses outside 0–50 and keeps at most ADDRESS_COUNT (15) distinct
     * addresses.
     */
    private static final int ADDRESS_MAX = 50;
    private static final int ADDRESS_MIN = 0;
    
    protected AccMData()
    {
        super();
    }

    public AccMDataRecord getRecord(int address)
    {
        Integer addr = new Integer(address);
        
        if(Record.containsKey(addr))
            return (AccMDataRecord)Record.get(addr);
        return null;
    }
    
    /**
     * Replacing the record of an existing address works even when 15 addresses are already held,
     * but a sixteenth new address is dropped without notice.
     */
    public void setRecord(int address, AccMDataRecord record)
    {
        if(!ApportionUtil.checkRange(address, ADDRESS_MIN, ADDRESS_MAX))
            return;

        Integer addr = new Integer(address);
        
        if(!Address.contains(addr)) {
            if(Address.size() >= ADDRESS_COUNT)
                return;
            Address.add(addr);
        }
        Record.put(addr, record);
    }

    protected boolean readAddress(ByteArrayInputStream in)
    {
        // the address area is 16 bytes; only ADDRESS_COUNT entries are used
        byte[] buffer = new byte[16];

        // ì«Ç›çûÇ›
        if(in.available() <= 0 || in.read(buffer, 0, buffer.length) != buffer.length)
            return false;

        // Bytes are sign-extended, so 0xFF becomes -1 and ends the scan, while a byte such as 0xC8
        // becomes -56 and is skipped by setRecord's range check without ending it. Only the first
        // 15 bytes are examined.
        for(int index = 0; index < ADDRESS_COUNT && buffer[index] != (byte)-1; index++) {
            setRecord((int)buffer[index],
                      new AccMDataRecord()
                      );
        }
        return true;
    }

    protected boolean readBody(ByteArrayInputStream in)
    {
        // Uses the same address order that writeBody writes in, so each 80-byte record pairs with
        // its address by position.
        int[] address = super.getAddress();
        for(int index = 0; index < address.length; index++) {
            AccMDataRecord record;
            if(null == (record = AccMDataRecord.getAccMDataRecord(in)))
                return false;
            setRecord(address[index], record);
        }
        return true;
    }

    protected boolean writeAddress(ByteArrayOutputStream out)
                            throws IOException
    {
        // the address area is 16 bytes; only ADDRESS_COUNT entries are used
        byte[] buffer = new byte[16];
        int[] address = super.getAddress();
        
        for(int index = 0; index < address.length; index++) {
            buffer[index] = (byte)address[index];
        }
        // Unused slots up to index 14 get 0xFF so that readAddress stops there, and byte 15 stays
        // zero; with 2 addresses, bytes 2–14 are 0xFF.
        for(int index = address.length; index < ADDRESS_COUNT; index++) {
            buffer[index] = (byte)-1;
        }
        out.write(buffer, 0, buffer.length);

        return true;
    }

    protected boolean writeBody(ByteArrayOutputStream out)
                                    throws IOException
    {
        int[] address = super.getAddress();
        
        for(int index = 0; index < address.length; index++) {
            byte[] buffer = getRecord(address[index]).getStorageStyle();
            out.write(buffer, 0, buffer.length);
        }
        return true;
    }
}
