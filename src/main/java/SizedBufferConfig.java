/**
 * A {@link BufferConfig} whose block is the smallest power of two that holds a page.
 */
public final class SizedBufferConfig extends BufferConfig
{
    public SizedBufferConfig(int pageSize)
    {
        super(bitsFor(pageSize));
    }

    private static int bitsFor(int pageSize)
    {
        int bits = 0;
        while ((1 << bits) < pageSize)
        {
            bits++;
        }
        return bits;
    }
}
