/*
 * Byte output stream that exposes its internal buffer and count without copying; only the first
 * getCount() bytes of getBuffer() hold written data.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class ExposedByteStream extends ByteArrayOutputStream
{
    public ExposedByteStream(int size)
    {
        super(size);
    }
    
    public final byte[] getBuffer()
    {
        return buf;
    }
    
    public final int getCount()
    {
        return count;
    }
}
