/**
 * Creates {@code PagedBuffer} instances that share a {@link BufferConfig}.
 */
public final class ActionFactory
{
    public BufferConfig layout = BufferConfig.DEFAULT;

    public ActionFactory()
    {
    }

    public ActionFactory( int pageSize )
    {
        // Every buffer created afterwards shares this one sized layout instance.
        this.layout = new SizedBufferConfig( pageSize );
    }

    public final Object createBuffer()
    {
        return new PagedBuffer( layout );
    }
}
