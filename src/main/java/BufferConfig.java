/**
 * Derives a power-of-two block size and a matching index mask from a bit count. The default of 12
 * bits gives size 4096 and mask 4095, and newBlock allocates a Block of that size.
 */
public class BufferConfig
{
    public final int bits;
    public final int size;
    public final int mask;

    public static final BufferConfig DEFAULT = new BufferConfig();

    private BufferConfig()
    {
        this(12);
    }

    public BufferConfig(int bits)
    {
        this.bits = bits;
        size = 1 << this.bits;
        mask = ~(-1 << this.bits);
    }

    public Block newBlock()
    {
        return new Block(size);
    }
}
