import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Global registry of widget types, named widget instances and shared images.
 *
 * <p>{@link #createElement(String, AttributeReader)} instantiates a named
 * widget type (e.g. {@code "text"}, {@code "container"}, {@code "image"}) and
 * feeds it the remaining tokens. Named instances are kept in a hashtable and
 * receive "call" operations. Images are stored as resource names or raw bytes
 * and decoded on demand.</p>
 *
 * <p>The static {@link #evaluate(String)} and
 * {@link #evaluateIfCommand(String)} methods implement a small command
 * language ("new", "call", "exists", "assign") over these registries.</p>
 */
public final class ComponentRegistry
{
	final static private class Entry
	{
		Image image;
		byte[] data;
		String url;

		// cached image wrapper (lazy decode + LRU tracking) and its stored size
		CachedImage cached;
		int width;
		int height;
	}

	static private Hashtable components;
	static private Hashtable instances;
	static private Hashtable images;

	static
	{
		components = new Hashtable();
		instances = new Hashtable();
		images = new Hashtable();
	}

	static private void register( String tag, ResponseProcessor factory )
	{
		// Ensure the default element types are present before adding custom ones
		registerDefaults();
		components.put( tag, factory );
	}

	static private boolean initialized = false;

	static private void registerDefaults()
	{
		if ( initialized )
			return;

		// Set before the calls below, so their register() calls return at once instead of
		// recursing.
		initialized = true;

		register( "font", new BitmapFont() );
		register( "text", new TextWidget() );

		register( "container", new ContainerWidget() );
		register( "image", new ImageWidget() );
		register( "bevel", new BevelFrame() );

		register( "gridview", new GridViewElement() );
		register( "gridmodel", new DataTable() );

		register( "list", new ListElement() );
		register( "selection", new KeySelector() );
		register( "SelectionModel", new KeySelector() );
	}

	static private ResponseProcessor createElement( String name, AttributeReader reader )
	{
		if ( !initialized )
			registerDefaults();

		ResponseProcessor type = ( ResponseProcessor )components.get( name );
		if ( type != null )
		{
			// fresh instance of the registered type
			ResponseProcessor element = type.createNext();
			// Leading positional values go to handle(). Every later token is taken as an operation
			// name, and its result is discarded.
			element.handle( reader );

			// handle the rest of the tokens
			while ( reader.hasMore() )
				element.handleKeyed( reader.readToken(), reader );

			return element;
		}

		// Unknown type names yield null, which "assign" turns into a removal.
		return null;
	}

	static private Object callElement( String name, String operation, AttributeReader reader )
	{
		ResponseProcessor element = getElement( name );
		if ( element == null )
			return null;

		return element.handleKeyed( operation, reader );
	}

	static synchronized private boolean exists( String name )
	{
		return instances.get( name ) != null ;
	}

	synchronized static public void assign( String name, ResponseProcessor instance )
	{
		if ( instance == null )
		{
			instances.remove( name );
			return;
		}

		ResponseProcessor previous = ( ResponseProcessor )instances.put( name, instance );

		// only a newly assigned root widget is flagged for repainting
		if ( !name.equals( "root" ) )
			return;

		if ( !( instance instanceof Widget ) )
			return;

		// the same reference assigned again is not re-flagged
		if ( previous == instance )
			return;

		( ( Widget ) instance ).markDirty();
	}

	synchronized static public ResponseProcessor getElement( String name )
	{
		return ( ResponseProcessor )instances.get( name );
	}

	synchronized static public void setImageUrl( String name, String url )
	{
		if ( url == null )
		{
			removeImage( name );
			return;
		}

		Entry entry = new Entry();
		entry.url = url;

		// Releasing the old cached wrapper drops it from the LRU list before the name is reused.
		removeImage( name );
		images.put( name, entry );
	}

	synchronized static public void setImageData( String name, byte[] data, int width, int height )
	{
		if ( data == null )
		{
			removeImage( name );
			return;
		}

		Entry entry = new Entry();
		entry.data = data;
		entry.width = width;
		entry.height = height;

		removeImage( name );
		images.put( name, entry );
	}

	/**
	 * Not synchronized itself; it is only called from the synchronized setters, which hold the
	 * class lock.
	 */
	static private void removeImage( String name )
	{
		Entry entry = ( Entry )images.remove( name );
		if ( entry == null )
			return;

		if ( entry.cached != null )
			entry.cached.release();
	}

	synchronized static public Image getImage( String name )
	{
		Entry entry = ( Entry )images.get( name );
		if ( entry == null )
			return null;

		// an image already cached for this name is shared
		if ( entry.cached != null )
			return entry.cached.getImage();

		// the url and data stay for getCachedImage
		if ( ( entry.url != null ) && ( entry.image == null ) )
		{
			try
			{
				entry.image = Image.createImage( entry.url );
			}
			catch ( IOException e )
			{
			}

			// A failed load leaves image null, so the next call tries again.
			return entry.image;
		}

		if ( entry.image == null )
			entry.image = Image.createImage( entry.data, 0, entry.data.length );

		return entry.image;
	}

	synchronized static public CachedImage getCachedImage( String name )
	{
		Entry entry = ( Entry )images.get( name );
		if ( entry == null )
			return null;

		// prefer URL-based loading if possible
		if ( entry.url != null )
		{
			// Clearing url makes later calls skip both branches and return this same wrapper.
			entry.cached = CachedImage.fromUrl( entry.url );
			entry.url = null;
		}

		if ( entry.cached == null )
		{
			entry.cached = CachedImage.fromBytes( entry.data );
			// With a stored nonzero size, getWidth and getHeight need not decode the bytes.
			entry.cached.setSize( entry.width, entry.height );
			entry.data = null;
		}

		return entry.cached;
	}

	static public void trimCache()
	{
		CachedImage.trimCache();
	}

	static public Object evaluate( String code )
	{
		if ( code == null )
			return null;

		code = code.trim();
		if ( code.length() <= 0 )
			return null;

		return evaluateCommand( new AttributeReader( code ) );
	}

	static private Object evaluateCommand( AttributeReader reader )
	{
		// The first token picks the command; "assign,root,new,..." evaluates the nested command
		// and stores its result under root.
		String command = reader.readToken();

		if ( command.equals( "new" ) )
			return createElement( reader.readToken(), reader );
		if ( command.equals( "call" ) )
			return callElement( reader.readToken(), reader.readToken(), reader );
		if ( command.equals( "exists" ) )
		{
			String name = reader.readToken();
			return new Boolean( exists( name ) );
		}
		if ( command.equals( "assign" ) )
		{
			String name = reader.readToken();
			Object result = evaluateCommand( reader );

			// Results that are not elements, such as the Boolean from "exists", are discarded;
			// null removes the name.
			if ( ( result == null ) || ( result instanceof ResponseProcessor ) )
				assign( name, ( ResponseProcessor )result );

			return null;
		}

		// Any other first token is looked up as an instance name.
		return getElement( command );
	}

	static public Object evaluateIfCommand( String text )
	{
		if ( ( text == null ) ||
		     ( !text.startsWith( "new," ) &&
			   !text.startsWith( "call," ) &&
			   !text.startsWith( "exists," ) &&
			   !text.startsWith( "assign," ) ) )
			return null;

		Object result = evaluate( text );
		// An empty string tells a command with no result apart from text that is no command, which
		// gives null.
		return ( result == null ) ? "" : result;
	}

	static public void clearAll()
	{
		components.clear();
		instances.clear();
		images.clear();
		// The next register or createElement call installs the default types again.
		initialized = false;
	}
}
