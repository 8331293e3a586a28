/*
 * Runs the messenger as a MIDlet: the constructor publishes the instance and display, startApp
 * shows a MessengerScreen on first start only, and playSound plays a bundled AMR clip. The current
 * player and its stream are shared state, replaced in playSound and released in playerUpdate when
 * the clip ends, both under a lock on this object, so only one clip is held at a time.
 */
package app.messenger;

import core.AccountCache;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Msn extends MIDlet implements PlayerListener {
	
	private Display m_oDisplay;

    /**
     * Set by the constructor; null until the MIDlet has been created.
     */
    public static Msn instance = null;
    
    public Player player = null;
	public InputStream audioStream = null;  

    public Msn() {
        try {
            instance = this;
            m_oDisplay = Display.getDisplay(this);
        } catch (Exception eObject) {
        }
    }

    /**
     * Static flag set by pauseApp, so the next startApp resumes without building a new screen.
     */
    private static boolean m_bIsPaused;

    protected final void startApp() throws MIDletStateChangeException {
        if (m_bIsPaused) {
            m_bIsPaused = false;
        } else {
        	try{
				MessengerScreen oScreen = new MessengerScreen(this.m_oDisplay);
				this.m_oDisplay.setCurrent(oScreen);
        	}catch (Exception eObject) { }
        }
    }

    protected final void pauseApp() { m_bIsPaused = true; }
    protected final void destroyApp(boolean bUnconditional) throws MIDletStateChangeException { }

    public final void quit() { this.notifyDestroyed(); }
        
	/**
	 * Returns the time to pass in on the next call. With lastPlaySound 1000 and now 4000, the gap
	 * of 3000 exceeds 2500, so a clip plays. Type 0 then returns 4000 and any other type returns
	 * 1000, so only type 0 restarts the throttle, even when no clip plays.
	 */
	public final long playSound (long lastPlaySound, byte type) {
		
		try {

			// Sounds are throttled to at most one every 2.5 seconds
			if ((System.currentTimeMillis()-lastPlaySound )> 2500) {
				synchronized (this) {
					if (this.player != null) {
						this.player.close();
						this.player = null;
						System.gc();
					}
					if (audioStream != null) {
						try { audioStream.close(); } catch (Exception e) {}
					}
					audioStream = null;

					String fileName = null;
					// Types 1 and 2 pick their own clips; every other value plays the online clip.
					if(type == 1) fileName = "/type.amr";
					else if(type == 2) fileName = "/nudge.amr";
					else fileName = "/online.amr";
					
					audioStream = this.getClass().getResourceAsStream(fileName);
					this.player = Manager.createPlayer(audioStream, "audio/amr");
					this.player.realize();
	                this.player.prefetch();

	                VolumeControl vc = (VolumeControl) this.player.getControl("VolumeControl");
	                if (vc != null) vc.setLevel(100);
					
					// Registered so that playerUpdate can free this player once it reaches the
					// end.
					this.player.addPlayerListener(this);
					this.player.start();
				}

			}
			
		}catch(Exception e) {}
		
		if (type == 0) AccountCache.statusChanged = false;
		
		return (type == 0) ? System.currentTimeMillis() : lastPlaySound;
	}

	public final void playerUpdate(final Player p, final String event, final Object eventData) {

		if (event == PlayerListener.END_OF_MEDIA) {
			synchronized (this) {
				try {
					// The identity check skips events from a player that playSound has already
					// replaced.
					if (this.player != null && this.player == p) {
						this.player.deallocate();
						this.player.close();
						this.player = null;
						System.gc();

						if (this.audioStream != null) this.audioStream.close();
						this.audioStream = null;
					}
				} catch (Exception e) {}
			}
		}
	}
    
}
