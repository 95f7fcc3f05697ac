/*
 * Supplies the 16-byte header codec for an AccMData table and inherits the address and body
 * handling. It matches AccM30MiData except that the timestamp from byte 1 uses the calendar length
 * 4, on both read and write.
 */
package belvinor.apportion.database.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import belvinor.apportion.database.ByteArrayUtil;

// ê¬âªí èÌDÉfÅ[É^ÉNÉâÉX
public class AccMDData extends AccMData
{
    public AccMDData()
    {
        super();
    }

    protected boolean readHeader(ByteArrayInputStream in)
    {
        byte[] buffer = new byte[16];

        // ì«Ç›çûÇ›
        if(in.available() <= 0 || in.read(buffer, 0, buffer.length) != buffer.length)
            return false;

        super.setVersion(buffer[0]);
        super.setTimeStamp(ByteArrayUtil.getCalendar(buffer, 1, 4));
        return true;
    }

    protected boolean writeHeader(ByteArrayOutputStream out)
                                    throws IOException
    {
        byte[] buffer = new byte[16];
        
        buffer[0] = super.getVersion();
        ByteArrayUtil.setCalendar(buffer, 1, super.getTimeStamp(), 4);
        out.write(buffer, 0, buffer.length);

        return true;
    }
}
