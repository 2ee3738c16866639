/**
 * Exposes part of a byte array as a Buffer. Indexes are relative to offset and writePos holds the
 * view length. Slices share the same array, so xorRange writes show up in every view over it.
 */
public final class ByteArraySource extends Buffer
{
    private byte[] data;
    private int offset;

    public ByteArraySource(byte[] data)
    {
        this.data = data;
        offset = 0;
        writePos = data.length;
    }

    public ByteArraySource(byte[] data, int offset, int size)
    {
        this.data = data;
        this.offset = offset;
        this.writePos = size;
    }

    public final Buffer slice(int start, int len)
    {
        return new ByteArraySource(data, offset + start, len);
    }

    public final int byteAt(int idx)
    {
        // Masking with 0xff gives 0..255 instead of a sign-extended negative value.
        return 0xff & data[offset + idx];
    }

    public final void copyTo(int from, byte[] dest, int destOff, int len)
    {
        System.arraycopy(data, offset + from, dest, destOff, len);
    }

    public final void xorRange(int key, int start, int len)
    {
        for (int idx = offset + start; idx < offset + start + len; idx++)
        {
            data[idx] ^= key;
        }
    }
}
