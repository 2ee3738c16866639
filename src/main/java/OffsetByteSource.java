/**
 * Views another Buffer through an added offset and forwards reads and copies to it. A slice adds
 * its start to the current offset but wraps the same source, so views never nest.
 */
public final class OffsetByteSource extends Buffer
{
    private Buffer source;
    private int offset;

    public OffsetByteSource(Buffer source, int offset, int size)
    {
        this.source = source;
        this.offset = offset;
        this.writePos = size;
    }

    public final Buffer slice(int start, int len)
    {
        return new OffsetByteSource(source, offset + start, len);
    }

    public final int byteAt(int idx)
    {
        return source.byteAt(offset + idx);
    }

    public final void copyTo(int srcOff, byte[] dest, int destOff, int len)
    {
        source.copyTo(offset + srcOff, dest, destOff, len);
    }
}
