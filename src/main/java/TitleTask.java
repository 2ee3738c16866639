/*
 * Restores a screen title after a delay, with each task running on its own Timer scheduled by its
 * constructor. When it fires it sets the title unless custom softkeys are on, then clears the
 * owner's titleTimer; cancel also stops its Timer.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;

public final class TitleTask extends TimerTask {
	
	public Displayable display = null;
	public String title = null;
	public Timer timer = null;
	
	private final MainScreen owner;
	
	public TitleTask (MainScreen owner, Displayable display, long delay, String title) {
		this.owner = owner;
		this.display = display;  
		this.title = title;
		this.timer = new Timer();
		
		this.timer.schedule(this, delay);
	}
	
	public final void run() {
		
		if (!owner.customSoftKeys)
			if (display != null
				&& this.title != null
				)
				owner.setTitleText(this.title);
		owner.titleTimer = null;
	}
	public final boolean cancel() {
		boolean result = super.cancel();
		
		if (this.timer != null)
			this.timer.cancel();
		
		this.timer = null;
		
		return result;
	}
}
