import javax.microedition.lcdui.Graphics;

abstract public class Widget implements ResponseProcessor
{
	public int x;
	public int y;

	// cached absolute coordinates ( only valid after layout() is called )
	public int absX;
	public int absY;

	public Widget focus;
	public boolean selected;

	public int width;
	public int height;

	public int anchor = 0;

	// static screen bounds used when painting the root element from the top level,
	// adjustable through setScreenSize.
	static public int screenWidth = 176;
	static public int screenHeight = 200;
	static public ContainerWidget defaultBounds = null;

	// set when the element needs repainting
	public volatile boolean dirty = true;

	public Widget()
	{
	}

	public Widget( int x, int y )
	{
		this.x = x;
		this.y = y;
	}

	final public void setX( int newX )
	{
		x = newX;
		markDirty();
	}

	final public void setY( int newY )
	{
		y = newY;
		markDirty();
	}

	final public void incrementX( int offset )
	{
		x += offset;
		markDirty();
	}

	final public void incrementY( int offset )
	{
		y += offset;
		markDirty();
	}

	// allow the user to set the screen bounds in case they change
	static public void setScreenSize( int width, int height )
	{
		screenWidth = width;
		screenHeight = height;
	   	// Forces paintAt to rebuild the bounds at the new size.
	   	defaultBounds = null;
	}

	// sets the element that receives this element's key presses
	final public void setFocus( Widget target )
	{
		focus = target;
		markDirty();
	}

	public void setWidth( int width )
	{
		this.width = width;
		markDirty();
	}

	public void setHeight( int height )
	{
		this.height = height;
		markDirty();
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public final void markDirty()
	{
		dirty = true;
	}

	public final void markClean()
	{
		dirty = false;
	}

	public boolean isDirty()
	{
		return dirty;
	}

	// paints within the screen bounds via paintClipped
	final public void paintAt( Graphics g )
	{
		// create screen bounds based on current screen size
		if ( defaultBounds == null )
			defaultBounds = new ContainerWidget( 0, 0, screenWidth, screenHeight, null );

		paintClipped( g, defaultBounds );
	}

	// handles layout and clipping and calls this.paintContent(Graphics)
	final public void paintClipped( Graphics g, ContainerWidget bounds )
	{
		// Must run first, because the clip test below reads the new absX and absY.
		layout( bounds );

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		if ( ( absX >= clipX + clipWidth ) ||
			 ( absY >= clipY + clipHeight ) ||
			 ( absX + width <= clipX ) ||
			 ( absY + height <= clipY ) )
		{
			return; // clipped
		}

		// Intersects with the current clip, so drawing stays inside both the old clip and this
		// element.
		g.clipRect( absX, absY, width, height );

		paintContent( g );

		// restore the original screen clip
		g.setClip( clipX, clipY, clipWidth, clipHeight );
	}

	// updates cached absX/absY from the container bounds and the anchor;
	// called before each paint.
	public void layout( ContainerWidget bounds )
	{
		// Cleared here, so an element that is laid out but clipped away still counts as painted.
		markClean();

		absX = bounds.absX + x;
		absY = bounds.absY + y;

		if ( anchor != 0 )
		{
			// Bits 0-1 place the element horizontally and bits 2-3 vertically, each as 0 start, 1
			// center, 2 end. With bounds width 176, width 40 and anchor&3 == 1, this adds 136/2 =
			// 68.
			absX += ( ( bounds.width - width ) * ( anchor & 3 ) ) / 2;
			absY += ( ( bounds.height - height ) * ( anchor & 0xc ) ) / 8;
		}
	}

	// draws the content of this element; the clip is set by paintClipped
	abstract public void paintContent( Graphics g );

	final public boolean dispatchKey( int keyCode )
	{
		// forward the key to the focused element if one is set
		if ( focus != null )
			return focus.handleKey( keyCode );

		return handleKey( keyCode );
	}

	public boolean handleKey( int keyCode )
	{
		return false;
	}

	public void handle( AttributeReader reader )
	{
		// The first two numbers after a "new" type name are the position.
		x = reader.readInt();
		y = reader.readInt();
	}

	public Object handleKeyed( String opcode, AttributeReader reader )
	{
		// Setters and unknown opcodes return this; only the getters and isSameObj return other
		// values.
		if ( "setX".equals( opcode ) )
			setX( reader.readInt() );
		else if ( "setY".equals( opcode ) )
			setY( reader.readInt() );
		else if ( "incrementX".equals( opcode ) )
			incrementX( reader.readInt() );
		else if ( "incrementY".equals( opcode ) )
			incrementY( reader.readInt() );
		else if ( "setXY".equals( opcode ) )
		{
			setX( reader.readInt() );
			setY( reader.readInt() );
		}
		else if ( "setFocus".equals( opcode ) )
		{
			ResponseProcessor element = reader.readElement();
			// A non-widget or missing element leaves the current focus unchanged.
			if ( element instanceof Widget )
				setFocus( ( Widget )element );
		}
		else if ( "setW".equals( opcode ) )
			setWidth( reader.readInt() );
		else if ( "setH".equals( opcode ) )
			setHeight( reader.readInt() );
		else if ( "getX".equals( opcode ) )
			return new Integer( x );
		else if ( "getY".equals( opcode ) )
			return new Integer( y );
		else if ( "getW".equals( opcode ) )
			return new Integer( getWidth() );
		else if ( "getH".equals( opcode ) )
			return new Integer( getHeight() );
		else if ( "setAnchor".equals( opcode ) )
		{
			anchor = reader.readAlignment();
			markDirty();
		}
		else if ( "isSameObj".equals( opcode ) )
		{
			ResponseProcessor element = reader.readElement();
			// Answers with the strings "true" or "false", not a Boolean.
			return ( this == element ) ? "true" : "false";
		}
		else return this;

		return this;
	}

	public void select()
	{
		selected = true;
	}

	public void deselect()
	{
		selected = false;
	}

	/**
	 * Returns a new instance of the same concrete widget type. Used by
	 * {@link ComponentRegistry} to produce fresh elements on
	 * {@code "new"} commands.
	 */
	abstract public ResponseProcessor createNext();
}
