import javax.microedition.lcdui.Image;

/**
 * Lazily decoded {@link Image} kept in a global LRU list.
 *
 * <p>A doubly-linked list with a sentinel node tracks all live instances.
 * {@link #trimCache()} walks the list from most-recently to least-recently
 * used and unloads decoded images once the total pixel count would reach
 * {@link #maxBytes}. {@link #release()} removes an instance from the list.</p>
 *
 * <p>Images are created from a resource name or from raw bytes and decoded
 * the first time they are needed; the size is recorded after decoding unless
 * it was set with {@link #setSize(int, int)}.</p>
 */
public final class CachedImage
{
	static public int maxBytes = 150 * 1024;

	private Image image;

	private String sourceUrl;
	public byte[] data;
	private int width;
	private int height;

	// a doubly-linked list is used for LRU tracking
	private CachedImage next;
	private CachedImage prev;

	/**
	 * Built with the no-argument constructor, which never touches the list, because sentinel is
	 * still null while it runs.
	 */
	static
	{
		sentinel = new CachedImage();
	}

	static public CachedImage fromUrl( String url )
	{
		return new CachedImage( url, null );
	}

	static public CachedImage fromBytes( byte[] data )
	{
		return new CachedImage( null, data );
	}

	// no parameter constructor to generate the static sentinel
	private CachedImage()
	{
		this.next = this;
		this.prev = this;
	}

	private CachedImage( String url, byte[] data )
	{
		this.sourceUrl = url;
		this.data = data;

		// insert self into the MRU list
		synchronized( sentinel )
		{
			link();
		}
	}

	// removes this item from the LRU list
	final public void release()
	{
		synchronized( sentinel )
		{
			unlink();
		}
	}

	private void unload()
	{
		this.image = null;
	}

	private void decode()
	{
		if ( image != null )
			return;

		try
		{
			if ( sourceUrl != null )
				image = Image.createImage( sourceUrl );
			else if ( data != null )
				image = Image.createImage( data, 0, data.length );
		}
		catch ( Exception ignored )
		{
		}

		// re-measure the decoded image
		if ( image != null )
		{
			// A decoded size overrides any size given to setSize.
			width = image.getWidth();
			height = image.getHeight();
		}
	}

	final public void setSize( int width, int height )
	{
		this.width = width;
		this.height = height;
	}

	final public Image getImage()
	{
		synchronized( sentinel )
		{
			relink();

			decode();
			return image;
		}
	}

	final public int getHeight()
	{
		synchronized( sentinel )
		{
			// Zero means unknown, so a failed decode is retried on every call.
			if ( height == 0 )
				decode();

			return height;
		}
	}

	final public int getWidth()
	{
		synchronized( sentinel )
		{
			if ( width == 0 )
				decode();

			return width;
		}
	}

	final public String toString()
	{
		return super.toString();
	}

	// add self to the end of the MRU list 
	private void link()
	{
		synchronized( sentinel )
		{
			// Inserts just before the sentinel, so sentinel.prev is always the most recently used
			// node.
			prev = sentinel.prev;

			next = prev.next;
			prev.next = this;

			next.prev = this;
		}
	}

	private void unlink()
	{
		// Safe on an unlinked node: its self-links make both writes no-ops, so relink works after
		// release.
		next.prev = prev;
		prev.next = next;

		// a released image still in use is linked again by relink()
		next = prev = this;
	}

	private void relink()
	{
		unlink();
		link();
	}

	// sentinel node of the LRU list
	final static private CachedImage sentinel;

	static public void trimCache()
	{
		synchronized( sentinel )
		{
			// loop through MRU list from back to front
			int imagesSoFar = 0;
			for ( CachedImage image = sentinel; ( image = image.prev ) != sentinel; )
			{
				if ( image.image != null )
				{
					// unload images that would go over the limit
					int imageBytes = image.width * image.height;

					// Sizes are width*height pixels. With the 150*1024 limit, four 176x200 images
					// (35200 each, 140800 in all) stay and a fifth is unloaded, yet a smaller
					// later image can still fit.
					if ( ( imagesSoFar + imageBytes ) < maxBytes )
						imagesSoFar += imageBytes;
					else
						image.unload();
				}
			}
		}
	}
}
