/*
 * Builds the application's screen and bridges device input, display and audio to a
 * MediaController. The constructor reads configuration flags, creates one of three canvas types
 * and registers background, foreground, caption, overlay and optional softkey widgets in
 * ComponentRegistry, where paint later finds them. Key presses and selected commands are turned
 * into messages and key codes for the controller. Softkey and menu commands are rebuilt from
 * configuration keys under the "sys.in" prefix, either as Canvas commands or drawn by a SoftKeyBar
 * widget. Audio plays through the Sound API for AMR and through MMAPI players for other formats,
 * and timed titles are restored by TitleTask.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MainScreen implements CommandListener {

 	/**
 	 * Shared by all instances; allocated on the first copying playback and then reused, so each
 	 * later copy reads at most its length.
 	 */
 	private static byte audiobuf[] = null; 
 	
	public static String volumelabel = "Volume ";

	public static int defaultVolume = 50;

	public MediaController controller = null;

	private ImageWidget bgImage; 
    
   	private ImageWidget fgImage; 

   	private TextWidget captionWidget; 

   	private TextWidget overlayWidget; 

	public String appName = null;
	
	public TimerTask titleTimer = null;
	
	/**
	 * Default left-side label, loaded from OPTIONS_LABEL and passed to buildCommandList as the
	 * fallback section label.
	 */
	private String optionsLabel; // *O*
	
	private String menuLabel;    // *M*

	/** Softkey commands: [0] current, [1] previous */
	public Vector softkeyCommands[] = { new Vector(), new Vector() };

	/** Menu commands: [0] current, [1] previous */
	public Vector menuCommands[] = { new Vector(), new Vector() };

   	/**
   	 * Labels shown on the softkey bar; buildCommands changes them only when the matching command
   	 * list changed.
   	 */
   	public String softkeyLabel,
   	              menuKeyLabel;

   	public final Canvas canvas;

  	private final Dimensioned dimensioned;

	/** Screen dimensions */    
	public int width, height;

   	public boolean fullScreenMode = false;
   
	public boolean ignoreKeyRepeats = false;
	
   	public boolean customSoftKeys = false;

	/** The last key pressed */
	private String lastKey = null;

	/** Circular log of strings */
    private int logSize = 15;
    /**
     * Circular log buffer; logStart is the slot read first by getLogText.
     */
    private String[]logLines = new String[logSize];
    private int logStart = 0;

	/**
	 * Replaced on every playQueued call, so each queued player gets a fresh data source.
	 */
	private CustomDataSource queuedSource = null;

    /** Sound object. Used for AMR playback */
    public Sound sound;
    
    /** Player for other audio formats */
    public Player player;  

	/**
	 * Lets showTimedTitle skip showing the label on its first call.
	 */
	public boolean firstTitle = true;

    static
    {
    	String[] softkeyNames = new String[] {
    	    "dev13anq", "dev13trq", "dev13okq", "dev13ngq",     
    	};
    }

    public MainScreen(MediaController c)
    {
    	// These flags must be read before canvasCreate, which uses fullScreenMode and
    	// customSoftKeys.
    	fullScreenMode = Config.getBoolean("fullScreenMode", true);
    	customSoftKeys = Config.getBoolean("customSoftKeys", true);
    	
    	ignoreKeyRepeats = Config.getBoolean("ignoreKeyRepeats", false);
    	
    	appName= Config.getSetting("appname", " ");

        canvas = canvasCreate();
        
        // set controller
        controller = c;
        // The cast requires the created canvas to implement Dimensioned; updateScreenSize measures
        // through it.
        dimensioned = (Dimensioned)canvas;
        // Runs after the canvas exists, because setListener falls back to
        // canvas.setCommandListener when custom softkeys are off.
        layersInit();
    } // MainScreen()
   	
    public final Canvas canvasCreate()
    {
    	
        // which canvas should we use
        String canvasType = Config.getSetting("canvasType", "plain");

        Canvas canvas;
        // The canvasType setting picks the canvas: "full", "game", or anything else for the plain
        // canvas.
        if ("full".equals(canvasType) )
        {
        	canvas = new ControllerCanvas(this); 
        }
        else if("game".equals(canvasType))
        {
        	canvas = new GameView(this);
        }
        else	// default
        {
            canvas = new PlainCanvas(this);
        }
        if (fullScreenMode)				
            canvas.setFullScreenMode(true);
        
        canvas.setCommandListener(this);
        // With Canvas commands, the current and previous lists are swapped onto the canvas; when
        // called from the constructor both lists are still empty, so nothing is added until
        // refreshSoftkeys builds commands.
        if (!customSoftKeys ) {
        	installCommands(canvas);
        }
        
        return canvas;
    } // canvasCreate()
      	
    public final void layersInit()
    {
        bgImage = new ImageWidget();
        fgImage = new ImageWidget();
        captionWidget = new TextWidget();
        overlayWidget = new TextWidget();
        
        ComponentRegistry.assign("sys.background", this.bgImage);
        ComponentRegistry.assign("sys.foreground", this.fgImage);
        ComponentRegistry.assign("sys.caption", this.captionWidget);
        ComponentRegistry.assign("sys.overlay", this.overlayWidget);
        
        // "root" is the widget paint draws first, so the foreground image is the main drawn layer.
        ComponentRegistry.assign("root", this.fgImage);

        optionsLabel = Config.getSetting("OPTIONS_LABEL", "*O*");
        menuLabel = Config.getSetting("MENU_LABEL", "*M*");
        
        // custom softkeys are drawn by a widget instead of Canvas commands
        if (customSoftKeys)
        {
        	// The bar and its two menus are registered under separate names; applyCommands,
        	// keyAction and paint look the bar up by "sys.softkeys".
        	ListElement.SoftKeyBar sk = new ListElement.SoftKeyBar();
            ComponentRegistry.assign("sys.softkeys", sk);
            ComponentRegistry.assign("sys.softkeys.softkeys", sk.leftMenu);
            ComponentRegistry.assign("sys.softkeys.menus", sk.rightMenu); 
       }
         // init sounds
    	try
    	{
    		// Any failure is ignored, leaving sound null; playAmrStream checks for null before
    		// releasing it.
    		sound = new Sound (0, 1L);
    		player = null;
    	}
    	catch (Exception ignore)
    	{       
    	}
        
        setListener(this);
    } // layersInit()
    
    public void updateScreenSize()
    {
    	// A stored size of 0 means unknown: the canvas is measured and the result stored, so later
    	// calls reuse the configured size.
    	width = Config.getInt("sys.screen.width", 0);
    	height = Config.getInt("sys.screen.height", 0);
    		
    	if (width == 0)
    	{
    		width = dimensioned.getWidth();
    		Config.setInt("sys.screen.width", width);
    	}
    	if (height == 0)
    	{
    		height = dimensioned.getHeight();
    		Config.setInt("sys.screen.height", height);
    	}
    	
    	Widget.setScreenSize(width, height);
    }

    public final void setListener(CommandListener listener)
    {
       if (customSoftKeys) {
    	   // Needs the bar registered by layersInit; in this mode command selections reach the
    	   // listener through the bar, not the canvas.
    	   ListElement.SoftKeyBar bar = (ListElement.SoftKeyBar) ComponentRegistry.getElement("sys.softkeys");
    	   bar.listener = listener;
       }
       else
       {
    	   canvas.setCommandListener(listener);
       }
    }

    /** Sets the textual caption. */    
    public final void setCaption(String caption)
    {
        this.overlayWidget.setText(caption);
    } // setCaption()
    
    public static String getDefaultLabel() { return Config.getString("WAIT::LABEL"); }
    
    public final void showStatus(String status)
    {
    	Config.getInt("TIMEOUT::STATUS", 5000);
    	this.setCaption(status);
    }

   public static void showImageData(byte[] bytes, String name, String category, int width, int height)
   {
	   // Only the "image" category is forwarded; data of any other category is dropped.
	   if ( category.equals("image") ){
           ComponentRegistry.setImageData( name, bytes, width, height );
	   }
   }

   public void shutdown()
   {
	   // One try covers all steps, so an exception in an earlier step skips the later ones.
	   try
	   {
		   StreamStitcher.reset();
		   sound.release();
	   	   stopPlayer();
	   }
	   catch (Exception ex)
	   {	   
	   }
   }

    public final void paint(Graphics g)
    {
    	// if set in configuration file, fill screen w/ color
    	if (Config.getBoolean("eraseBackground", false))
    	{
       		g.setColor(0x80, 0x80, 0x80);	// gray
       		g.fillRect(0, 0, this.width, this.height);
    	}
        // Drawn in order: optional gray fill, then the root widget, then the softkey bar on top.
        ResponseProcessor r = ComponentRegistry.getElement("root");

        if (r != null && r instanceof Widget) {
        	 ((Widget)r).paintAt(g);
       }

       if (customSoftKeys) {
           Widget w = (ListElement.SoftKeyBar) ComponentRegistry.getElement( "sys.softkeys" );
           if (w != null)
           {
        	   w.paintAt( g );
           }
       }
    } // paint()
		
    public final void keyAction(int keyCode) {
    	
    	   // Records the key time in whole seconds, the same way commandAction does.
    	   Config.setVariable("sys.in.keyTime", Integer.toString((int)(currentTime() / 1000)) );
    	   
		// The last key name stored by setLastKey goes to the controller before the key code itself
		// is handled.
		controller.sendMessage( lastKey );
	    	
    	if (customSoftKeys)
    	{
       		ListElement.SoftKeyBar softkeys = (ListElement.SoftKeyBar) ComponentRegistry.getElement("sys.softkeys");
       		// Softkey codes are always consumed here; repaint happens only when the bar reports it
       		// handled the key.
       		if (softkeys.isSoftKeyCode(keyCode)) {
       			
       			if (softkeys.handleSoftKey(keyCode)) {
       				/*- The key was handled */
       				
       				repaint();
       			}
       			return;
       		}
       		else if (softkeys.isMenuOpen()) {
       			
       			// Keypad characters are checked on the low 16 bits, so '5' (53) or '#' (35) skip
       			// this block and reach the application even while a menu is open.
       			if ("0123456789*#".indexOf(keyCode & 0xffff) == -1)
       			{
       	        // The number keys are exceptions that go to
       		    // the app when any menu is open.
       				switch (canvas.getGameAction(keyCode)) {
       				// Navigation keys become letters the menu understands, for example FIRE
       				// becomes '+'; unmapped keys pass to the menu unchanged.
       				case Canvas.UP:
       					keyCode = 'U';
       					break;
       				case Canvas.DOWN:
       					keyCode = 'D';
       					break;
       				case Canvas.LEFT:
       					keyCode = 'L';
       					break;
       				case Canvas.RIGHT:
       					keyCode = 'R';
       					break;
       				case Canvas.FIRE:
       					keyCode = '+';		// substitute for fire button
       				}

       				if (softkeys.handleKey(keyCode))
       				{
       					repaint();
       				}

       				return;
       			}
       		}
    	}
    	
		try
		{
			
			if (controller != null)
			{
				// Keypad keys keep their raw code; with sys.useGetGameAction on (default true)
				// other keys that map to a game action become 65531 to 65535, for example UP
				// becomes 65535 and FIRE 65531, and keys with no game action keep their code.
				int mappedCode = keyCode;
				// If it's not a keypad key then remap using
				// getGameAction() if configured that way
				if ("0123456789*#".indexOf(keyCode & 0xffff) == -1)
				if (Config.getBoolean("sys.useGetGameAction", true)) 
				{
					switch (canvas.getGameAction(keyCode)) {
					case Canvas.UP:
						mappedCode = 65535;
						break;
					case Canvas.DOWN:
						mappedCode = 65534;
						break;
					case Canvas.LEFT:
						mappedCode = 65533;
						break;
					case Canvas.RIGHT:
						mappedCode = 65532;
						break;
					case Canvas.FIRE:
						mappedCode = 65531;
						break;
					}
					
				}
				
				// Exceptions from the controller are swallowed, so a failing handler does not stop
				// key processing.
				controller.handleKey( mappedCode );
			}
		}
		catch (Exception ignore)
		{
		}
    	
    } // keyAction()
    
    public static long currentTime()
    {
        return System.currentTimeMillis();
   } // currentTime()

	/** Sets the background image. */
    public final void setMainImage(InputStream stream)
    {
        try
        {
            // An empty stream clears the background image instead of decoding.
            if (stream.available() > 0)
            {
                bgImage.setImage(readImage(stream));
            }
            else 
            {
            	bgImage.setImage(null);
            }
        }
        catch (Exception ex)
        {
        }
   } // setMainImage()
    
   	/** Closes this application */
    public void close()
    {
        shutdown();
    }
    
    /** Sets the caption text. */   
    public final void setCaptionText(String caption)
    {
        captionWidget.setText(caption);
    }
    
    private static Image readImage(InputStream in) throws IOException
    {
        return Image.createImage( in );
    }
    
    /** Sets the foreground image. */
    public final void setOverlayImage(InputStream stream)
    {
        try
        {       
            if ( stream.available() > 0 )
            {
                // Besides the image, the isMainImageVisible variable is set to "T" or "F" so
                // configuration can tell whether an overlay image is shown.
                fgImage.setImage(readImage(stream));
                Config.setVariable( "isMainImageVisible", "T" );
            }
            else 
            {
            	fgImage.setImage(null);
                Config.setVariable( "isMainImageVisible", "F" );
            }
        }
        catch (Exception ex)
        {
        }
    } // setOverlayImage()

    public void playStream(InputStream stream) throws Exception
    {
    }
    
    public void playAlternate(InputStream stream) throws Exception
    {
    }
    
    public void playUrl(String url) throws Exception
    {
    }

	/** Plays an audio file */
	public void playAudio(InputStream stream) throws Exception
	{
		// playAudioFromDataSource selects the MMAPI data-source path; otherwise playAmrStream
		// decides by MIME type.
		if ( Config.getBoolean("playAudioFromDataSource", false) )
		{
			playQueued(stream);
		}
		else
		{
			playAmrStream(stream);
		}
	}
    
	/** Plays AMR audio using com.nokia.mid.sound.Sound, other types using MMAPI */
	public final void playAmrStream(InputStream stream) throws Exception
	{
		// Volume is applied only when sys.volume.control is on, which defaults to true here.
		boolean musicControl = Config.getBoolean("sys.volume.control", true);
		// if set in config, copy audio buffer to avoid direct connection to an audio buffer
		if ( Config.getBoolean("copyAudioInputStream", false) )
		{
			try
			{
				// Copying happens only when the next stitch depth is non-zero; any exception
				// leaves the original stream in use.
				if ( StreamStitcher.nextStitchDepth() != 0  )
				{
					int read = 0;
					if (audiobuf == null)
					{
						int available = stream.available();
						
						// Sized from the first stream: with QUEUE::MAX 1, 6000 bytes available and
						// depth 3 this is (1 + 1) * (6000 / 3) = 4000 bytes.
						audiobuf = new byte[( Config.getInt ( "QUEUE::MAX", 1 ) + 1) * ( available / StreamStitcher.nextStitchDepth() )];
					}
					read = stream.read(audiobuf, 0, audiobuf.length );
					stream = new ByteArrayInputStream(audiobuf, 0, read );
					
				}
			}
			catch (Exception ex) {}			
		}
		boolean continuePlayingOnHide = Config.getBoolean("continuePlayingOnHide", true);
		String defaultMime = "audio/amr";
		int volume;
		
		try
		{
			// The device default MIME is used when AUDIO::MIME is not set.
			defaultMime = Config.getVariable("DEVICE::AUDIO::MIME", "audio/amr");
			String audioType = Config.getVariable("AUDIO::MIME", defaultMime);
			if ( audioType.equals("audio/amr") )
			{
	        	byte[] buf = readAllBytes( stream );
	        	if ( sound != null )
	        		sound.release();
	        	// The previous Sound is released before a new one is built from the whole clip.
	        	sound = new Sound( buf, 5 );
	 				
	 			if ( musicControl )
	 			{
	 				volume = Config.getInt("sys.sound.volume", 40); 
	 				// configured to 10% should be 20%, not 5%
	        		if ( volume == 10 )
	        		{
	        			// Worked values: 40 gives 40 * 255 / 100 = 102; 10 is raised to 20, giving
	        			// 51.
	        			volume = 20;
	        		}
	        		
	        		// sound gain range is 0 - 255, we have 0 - 100
					sound.setGain(volume * 255/100);
	 			}

	        	// Playback starts only while the canvas is shown, unless continuePlayingOnHide
	        	// (default true) allows playing while hidden.
	        	if ( canvas.isShown() || continuePlayingOnHide )
	        	{
	             	sound.play(1);
    	    	}

	 		}
			else 
			{
                // if it's not amr, stop what is playing and use another player
				stopPlayer(); 
                // Realize, prefetch and start run only when playback is allowed; otherwise the
                // created player stays unstarted in the player field.
                player = Manager.createPlayer(stream, audioType );                   
				if ( canvas.isShown() || continuePlayingOnHide )
				{
					player.realize();
					player.prefetch();
					VolumeControl vc;
					if ( musicControl && ( vc = (VolumeControl) player.getControl("VolumeControl") ) != null )
		                vc.setLevel(Config.getInt("sys.sound.volume", 25) );
				    player.start();
				}
			}
			
		} finally {
			// Resets AUDIO::MIME to the device default even on failure, so a MIME set for one clip
			// applies to a single call only.
			Config.setVariable("AUDIO::MIME", defaultMime );
		}
	} // playAmrStream()

	public final void playQueued(InputStream stream) throws Exception
	{
        // The previous player is stopped, deallocated and closed before the new source is built.
        if (player != null)
        {
	        player.stop();
            player.deallocate();
            player.close();
            player = null;
        }

		// a source of its own: closing the old player disconnected the old one
		queuedSource = new CustomDataSource(Config.getString("AUDIO::MIME"), this);
		queuedSource.setSource(stream);

		player = Manager.createPlayer( queuedSource ); 
		player.realize();
		player.start();
		
		VolumeControl vc;
		// Here sys.volume.control defaults to false, and the level comes from AUDIO::VOLUME, the
		// value setVolumeLevel stores, falling back to defaultVolume.
		if ( Config.getBoolean("sys.volume.control", false) && ( vc = (VolumeControl) player.getControl("VolumeControl") ) != null )
        {
			vc.setLevel( Config.getInt( "AUDIO::VOLUME", defaultVolume) );
        }
	}    
 
    private static byte[] readAllBytes( InputStream aStream ) throws IOException
    {
    	ByteArrayOutputStream byteWriter = new ByteArrayOutputStream();
    	
		byte buf[] = new byte[2048];
		int count;
		
		// Reads in 2048-byte chunks until read returns 0 or less.
		while ( (count = aStream.read( buf )) > 0)
		{
			byteWriter.write( buf, 0, count );
		}
		
		return byteWriter.toByteArray();
    }

	/** Stops the player */
	private void stopPlayer()
	{
		Player toClose = this.player;
		
	    if (toClose != null)
		{
	    	// The field is cleared first, so the closing player is no longer reachable through
	    	// player.
	    	player = null;
	    		
			try
			{
				// Setting MMAPI::PLAYER::CLOSENOSTOP skips stop; stop and close have separate try
				// blocks so close still runs when stop throws.
				if (!Config.getBoolean("MMAPI::PLAYER::CLOSENOSTOP", false))
				{
		            toClose.stop();
				}
			}
			catch ( Exception ignore )
			{
			}
			
			try
			{
				toClose.close();
			}
			catch (Exception ignore )
			{
			}
			
		}
	} // stopPlayer()
        
	/**
	 * repaint, requestRepaint and redraw all end in canvas.repaint.
	 */
	public void repaint()
	{
		canvas.repaint();
	}
	public void requestRepaint()
	{
		this.repaint();
	}    
	public void redraw()
	{
		this.requestRepaint();
	}    

	public final void setLastKey(String key)
	{
		lastKey = key;
		// The key is also stored as a configuration variable whose name and value are both the key
		// string.
		Config.setVariable( key, key );
	}

	public final void showTimedTitle(String label, String newTitle, long delay)
	{
		// Outside full-canvas mode the label is shown on every call except the first.
		if (!Config.getBoolean("FULL::CANVAS::MODE", false))
		{
			if (!firstTitle)
				this.setTitleText(label);
			firstTitle = false;
		}
		
		// Only one title timer runs at a time; a pending restore is cancelled before the new one
		// is scheduled.
		if (titleTimer != null)
		{
			titleTimer.cancel();
		}
		
		// After delay milliseconds the task sets the title to newTitle.
		titleTimer = new TitleTask(this, canvas, delay, newTitle);
	}
	
    public void setVolume( int level )
    {
    	if ( sound != null )
    	{
    		// configured to 10% should be 20%, not 5%
    		if ( level == 10 )
    		{
    			level = 20;
    		}
    		
    		// sound gain range is 0 - 255, we have 0 - 100
    		sound.setGain(level * 255/100);
    	}
    	
    	VolumeControl vc;
    	if ( player != null && ( vc = (VolumeControl) player.getControl("VolumeControl") ) != null )
    	{
    		vc.setLevel(level);
    	}
    }
	
	public final int setVolumeLevel(int level)
	{
    	// Clamps to 0–100, so 130 becomes 100 and -5 becomes 0.
    	if (level < 0)
    		level = 0;

    	if (level > 100)
    		level = 100;

    	Config.setVariable("AUDIO::VOLUME", String.valueOf(level));
    	
    	StringBuffer sb = new StringBuffer();
    	
    	// Rounds to the nearest ten for display: 47 gives 52 / 10 * 10 = 50, 44 gives 40.
    	int rounded = (level + 5) / 10 * 10; 
		sb.append(volumelabel).append(rounded).append("%");
	
		// Shows "Volume 50%" or similar, then restores appName after 5000 ms.
		this.showTimedTitle(sb.toString(), appName, 5000);
		
		this.setVolume(level);
		return level;
	}	
	
	public final void showTitle(String newTitle)
	{
	
		// set default title.		
		if (Config.getBoolean("FULL::CANVAS::MODE", false))
		{
	        // In full-canvas mode the title becomes the new appName and no restore timer is
	        // scheduled.
	        appName = newTitle;
			this.setTitleText(appName);
			return;
	    }
		this.setTitleText(newTitle); 
		
		if (titleTimer != null)
		{
			titleTimer.cancel();
		}
		
		// Restores appName after 5,000,000 ms, about 83 minutes.
		titleTimer = new TitleTask(this, canvas, 5000000, appName);
	}

	public final void setTitleText(final String title)
	{
		// No canvas title is set when USE::CANVAS::TITLE is false or custom softkeys are on.
		if (!Config.getBoolean("USE::CANVAS::TITLE", true) 
			|| this.customSoftKeys
				)	{
			return;
		}
		String canvasTitle = canvas.getTitle();
		
		// Compares with the current title, null-safe, so setTitle is only called on a real change.
		if (title == null)
		{
			if (title == canvasTitle)
				return;
		}
		else if (title.equals(canvasTitle))
			return;
		
		canvas.setTitle(title);
	}
	
    public final void reloadLabels()
    {
        optionsLabel = Config.getSetting("OPTIONS_LABEL", "*O*");
        
        menuLabel = Config.getSetting("MENU_LABEL", "*M*");
    }
	
	/** Builds the softkey and menu commands using sys.in[softkey] and sys.in[menu] */
	public final void refreshSoftkeys()
	{
		// Building and applying under one lock keeps the current and previous lists consistent
		// when refreshes overlap; repaint runs outside it.
		synchronized (this) {
			
			if (this.buildCommands())
				this.applyCommands();
		}
		
		repaint();
	}

	private static int commandTypeFor(String value, int defaultValue)
	{
		// A null or unrecognized name returns the default, for example "Ok" gives Command.OK and
		// "next" the default.
		if (value == null)
			return defaultValue;
		
		int result = defaultValue;
		if (value != null)
		{
			if (value.equalsIgnoreCase("back"))
				result = Command.BACK;
			else if (value.equalsIgnoreCase("cancel"))
				result = Command.CANCEL;
			else if (value.equalsIgnoreCase("exit"))
				result = Command.EXIT;
			else if (value.equalsIgnoreCase("help"))
				result = Command.HELP;			
			else if (value.equalsIgnoreCase("item"))
				result = Command.ITEM;
			else if (value.equalsIgnoreCase("ok"))
				result = Command.OK;
			else if (value.equalsIgnoreCase("screen"))
				result = Command.SCREEN;
			else if (value.equalsIgnoreCase("stop"))
				result = Command.STOP;
		}
		
		return result;
	}
	
	/** Gets the left softkey type from the configuration settings. */
	private static int leftSoftkeyType(int defaultValue) {
		return commandTypeFor(Config.getSetting("sys.softkey.commandType.left", null), defaultValue);
	}

	/** Gets the right softkey type from the configuration settings. */
	private static int rightSoftkeyType(int defaultValue) {
		return commandTypeFor(Config.getSetting("sys.softkey.commandType.right", null), defaultValue);
	}
		
	/** Returns the command type for the softkey label or the default value. */
	private static int typeFromLabel( String label, int defaultValue ) 
	{
		if ( label == null ) 
		{
			return defaultValue;
		}

		String labels;

		// Matching is by substring: a label found in a configured list gets that type, and the
		// lists are checked in a fixed order, so a label in both the back and ok lists becomes
		// BACK.
		labels = Config.getString( "sys.softkey.commandtype.back" );
		if ( labels != null && labels.indexOf( label ) >= 0 ) 
		{
			return Command.BACK;
		}
		
		labels = Config.getString( "sys.softkey.commandtype.cancel" );
		if ( labels != null && labels.indexOf( label ) >= 0 ) 
		{
			return Command.CANCEL;
		}

		labels = Config.getString( "sys.softkey.commandtype.exit" );
		if ( labels != null && labels.indexOf( label ) >= 0 ) 
		{
			return Command.EXIT;
		}

		labels = Config.getString( "sys.softkey.commandtype.help" );
		if ( labels != null && labels.indexOf( label ) >= 0 ) 
		{
			return Command.HELP;
		}
		
		labels = Config.getString( "sys.softkey.commandtype.item" );
		if ( labels != null && labels.indexOf( label ) >= 0 ) 
		{
			return Command.ITEM;
		}
		
		labels = Config.getString( "sys.softkey.commandtype.ok" );
		if ( labels != null && labels.indexOf( label ) >= 0 ) 
		{
			return Command.OK;
		}
		
		labels = Config.getString( "sys.softkey.commandtype.screen" );
		if ( labels != null && labels.indexOf( label ) >= 0 ) 
		{
			return Command.SCREEN;
		}
		
		labels = Config.getString( "sys.softkey.commandtype.stop" );
		if ( labels != null && labels.indexOf( label ) >= 0 ) 
		{
			return Command.STOP;
		}
		
		return defaultValue;
	}

    /** Builds the new commands.
     * @return True if there were any changes.
     */
	private boolean buildCommands() {
		// The left list defaults to SCREEN commands, the menu list to BACK.
		String newOptionsLabel = buildCommandList("[softkey]", optionsLabel, softkeyCommands
				,
				MainScreen.leftSoftkeyType(Command.SCREEN)
				);
		
		String newMenuLabel = buildCommandList("[menu]", menuLabel, menuCommands,
				MainScreen.rightSoftkeyType(Command.BACK)
				);
		
		// If the labels should be changed ...
		if (newOptionsLabel != null)
			softkeyLabel = newOptionsLabel;
		
		if (newMenuLabel != null)
			menuKeyLabel = newMenuLabel;
			
		// Returns true when either list changed, which is the signal for refreshSoftkeys to apply
		// them.
		if (newOptionsLabel == null && newMenuLabel == null)
			return false;
		
		return true;
	}

    /** Updates either the Softkey or the Menu commands. 
     * @return the new label, or null if not changed.
     */
	private static String buildCommandList(String section, String defaultLabel, Vector commands[]
			,
			int defaultCommandType
			) {
       // The current list becomes the previous one first, so swapCommands can later remove what
       // was installed.
       commands[1] = commands[0];
      
        String prefix = Config.getSetting("sys.in", "sys.in");
        
    	final String sizeKey = prefix + section + ".size";
        // The value found under the size key is itself used as the key for the command count; a
        // missing count gives 0 commands.
        final String sizeValue = Config.lookup(sizeKey);

        final int commandCount = Config.getInt ( sizeValue, 0);
       
        Vector newCommands = new Vector();
        
        for (int i = 1; i <= commandCount; ++i )
        {
        	StringBuffer itemLabelKey = new StringBuffer();
            itemLabelKey.append( prefix );
            itemLabelKey.append( section );
            itemLabelKey.append( "[" );
            itemLabelKey.append( i );
            itemLabelKey.append( "].label" );
            String label = Config.getText( itemLabelKey.toString() );
            // Commands are numbered from 1, and the number is also the priority; commandAction
            // maps them back with indexOf + 1.
            Command command = new Command( label, typeFromLabel( label, defaultCommandType), i );
            newCommands.addElement( command );
        }
        // Get label
        StringBuffer sectionLabelKey = new StringBuffer();
        sectionLabelKey.append(prefix);
        sectionLabelKey.append(section);
        sectionLabelKey.append(".label");
        String newLabel = Config.getVariable( sectionLabelKey.toString(), defaultLabel );

       	// if the new command are identical to the old ones then keep the old ones
       	if ( sameCommands(newCommands, commands[1]))
       	{       
       		// Unchanged commands keep the old vector as current, and null tells buildCommands to
       		// leave the label as it is.
       		newLabel = null;
       	} else {
       		// otherwise switch the softkeys from the old to the new ones
       		commands[0] = newCommands;    	    
       	}
       	
    	return newLabel;
		
	}
	
	private void applyCommands()
	{
		if (customSoftKeys )
		{
		    // Custom softkeys receive the current lists and labels; otherwise they are installed
		    // as Canvas commands.
		    ListElement.SoftKeyBar softkeys = (ListElement.SoftKeyBar) ComponentRegistry.getElement("sys.softkeys");
		    softkeys.setLeftCommands(softkeyCommands[0], softkeyLabel);         
		    softkeys.setRightCommands(menuCommands[0], menuKeyLabel);
		    return;
		}
		this.refreshDisplayable();		
	}
	
	public final void refreshDisplayable()
	{
		this.installCommands(
				canvas
				);
	}
	
	public final void installCommands(
			Displayable d
			) {
		 // Replaces the previous commands with the current ones for both lists.
		 swapCommands(d, softkeyCommands[1], softkeyCommands[0]); 
		 swapCommands(d, menuCommands[1], menuCommands[0]);
	}
	
	public static void swapCommands(Displayable d, Vector removables, Vector addables) {
		int count;
		Command cmd;
		// remove the old commands first
           count = removables.size();
           // Removal happens before adding, so when both vectors are the same the commands end up
           // re-added.
           for (int i = 0; i < count; ++i)
           {
          	 cmd = (Command)removables.elementAt(i);
             d.removeCommand(cmd);
           }
           
           // later add new commands
           count = addables.size();
           for ( int i = 0; i < count; ++i )
           {
          	 cmd = (Command)addables.elementAt( i );
               d.addCommand(cmd); 
           }
	}

	/** 
	 * Compares two command lists by label, priority and type.
	 */
	public static boolean sameCommands(Vector commands1, Vector commands2)
	{	
		boolean retval = true;
	
		// Order matters: lists with the same commands in a different order count as different.
		if (commands1.size() != commands2.size())
			retval = false;
		else
		{
		 for ( int i = 0; i < commands1.size(); ++i)
         {
			 Command c = (Command)commands1.elementAt( i );
             Command cOld = (Command)commands2.elementAt( i );
             if ( !c.getLabel().equals( cOld.getLabel() ) 
			  || c.getPriority() != cOld.getPriority() 
			  || c.getCommandType() != cOld.getCommandType() ) {
            	 	retval = false;
            	 	break;
             }
         }
		}
		
		return retval;
	}
	
    /** Called when a command is selected; forwards the configured action to the controller. */
    public final void commandAction(Command c, Displayable s)
    {    	
        int itemNumber;

        String prefix = Config.getSetting("sys.in", "sys.in");
		String video = null;
	 	Config.setVariable("sys.in.keyTime", Integer.toString((int)(currentTime() / 1000)) );

		// The selected command is looked up in the current lists; a command found in neither sends
		// null as the message.
		if ((itemNumber = softkeyCommands[0].indexOf(c)) >= 0)
		{
			video = Config.lookup( prefix + "[softkey][" + (itemNumber+1) + "].video");
		}
		else if ((itemNumber = menuCommands[0].indexOf(c)) >= 0)
		{
			video = Config.lookup( prefix + "[menu][" + (itemNumber+1) + "].video");
		}

		if ( controller!= null) {
			controller.sendMessage( video );
		}    	
    } // commandAction()

    public void paintCanvas(Canvas c, Graphics graphics)
    {
    	paint(graphics);
    }

	/** Returns the log text */
	public final String getLogText()
	{
		String text = "";

		for (int currLine = 0; currLine < logSize; currLine++) {
			// Reads from logStart onward and wraps: with logStart 3, slots 3 to 14 come first,
			// then 0 to 2; null and empty slots are skipped.
			int index = (currLine + logStart) % logSize;
			if ( logLines[index] != null && logLines[index].length() > 0 ) {
				text += logLines[index];
				text += '\n';
			}
		}

		return text;
	} // getLogText()
	
    /**
     * Hook method for user key events.
     * @param keyCode
     */
    public final void onKeyPress( int keyCode ) 
    {
    	keyAction( keyCode );
    }
	
	/**
     * Hook method for user key repeats
     */
	public final void onKeyRepeat(int keyCode) {
		// Repeats are dropped when ignoreKeyRepeats is set; otherwise they act like presses.
		if (!this.ignoreKeyRepeats)
			this.keyAction(keyCode);
	}
	
    public final void onCanvasShown(Canvas c) {
        // Only notifications for this screen's own canvas reach the controller.
        if (canvas == c) {
		    this.controller.showNotify();
        } // if
    } // onCanvasShown()

    public final void onCanvasHidden(Canvas c) {
        if (canvas == c) {
		    this.controller.hideNotify();
        }
    }

    public long getMediaTime() { return 0; }

    public boolean isPaused() { return false; }
    
    /**
     * Hook method for canvas size change
     */
    public final void onResize(int w, int h) {
    	this.controller.onFlip(w, h);
    }    
} // MainScreen
