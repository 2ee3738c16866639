/*
 * Draws a game screen through a controller. paint clears the off-screen buffer to black, lets the
 * controller draw into it, then flushes it to the screen. Key presses, key repeats and visibility
 * changes are forwarded to the same controller.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final public class GameView extends GameCanvas implements Dimensioned
{
	private MainScreen controller;

	private Graphics buffer;

	public GameView( MainScreen controller )
	{
		// Passing false leaves standard key events unsuppressed, so keyPressed and keyRepeated
		// still receive them.
		super( false );
		this.controller = controller;
		buffer = getGraphics();
   	}

	// Redraw the off-screen buffer before flushing it to the screen.
	final public void paint( Graphics g )
	{
		synchronized( this )
		{
			g.setClip( 0, 0, getWidth(), getHeight() );
			redraw( 0, 0 );
			super.paint( g );
		}
	}

	final synchronized public void redraw( int x, int y )
	{
		buffer = getGraphics(); // full-screen mode may have replaced the off-screen buffer
  		// Undoing any earlier translation first makes the later translate by x and y absolute
  		// rather than cumulative.
  		buffer.translate( -buffer.getTranslateX(), -buffer.getTranslateY() );
  		buffer.setClip( 0, 0, getWidth(), getHeight() );
  		buffer.setColor( 0, 0, 0 );
  		buffer.fillRect( 0, 0, getWidth(), getHeight() );

  		buffer.setColor( 0, 0, 0 );
  		buffer.translate( x, y );

  		controller.paintCanvas( this, buffer );
	}

	final public void keyPressed( int key )
	{
		controller.onKeyPress( key );
	}

	final public void keyRepeated( int key )
	{
		controller.onKeyRepeat( key );
	}

	final public void hideNotify()
	{
		controller.onCanvasHidden( this );
	}

	final public void showNotify()
	{
		controller.onCanvasShown( this );
	}
}
