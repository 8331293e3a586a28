/*
 * Runs the MIDlet and plays short notification clips. The constructor stores itself in the static
 * instance and gets the Display. startApp shows a new MainScreen, except when resuming after
 * pauseApp. playSound and playerUpdate both lock on this and share the player and stream fields,
 * so at most one clip is held at a time.
 */
package app.messaging;

import core.MessengerStore;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Msn extends MIDlet implements PlayerListener
{
	public static Msn instance;	
	private Display display;
    public Player player = null;
    public InputStream stream = null;


    /**
     * Set by pauseApp and cleared by the next startApp, which then returns without building a new
     * screen.
     */
    private static boolean skipStart;	
	public Msn()
	{
		try
		{
			Msn.instance = this;
			display = Display.getDisplay(this);
			
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}


	protected final void startApp() throws MIDletStateChangeException
	{
        try
        {
            // resuming after pauseApp keeps the current screen
            if(skipStart)
            {
            	skipStart = false;
                return;
            }
            else
            {
            	MainScreen screen = new MainScreen(display);
            	display.setCurrent(screen);		
            }
        }catch(Exception ex)
        {

        }

	}
	protected final void pauseApp()
	{
		skipStart = true;
	}
	protected final void destroyApp(boolean unconditional)
	{

	}

    public final void exit() 
    {
        notifyDestroyed();
    }

    /**
     * Plays the clip for soundCode (1 type, 2 nudge, any other value online) only when more than
     * 2500 ms have passed since lastTime, then returns the time to pass as lastTime next call.
     * Example: lastTime 1000 and now 3000 differ by 2000, so nothing plays.
     */
    public final long playSound(long lastTime, byte soundCode)
    {
        String s;
        try
        {
            long l = System.currentTimeMillis();
            // sounds closer than 2.5 seconds to the last one are skipped
            if (l - lastTime > 2500)
            {
                synchronized (this)
                {

                    // Closes and drops any previous player and its stream before the next clip is
                    // opened; errors from closing the stream are ignored.
                    if (player != null)
                    {

                    	player.close();
                    	player = null;
                        System.gc();
                    }
                    if (stream != null)
                    {
                        try
                        {
                            stream.close();
                        }catch(Exception e)
                        {
                        }
                    }
                   	stream = null;

                    if (soundCode == 1)
                    {
                    	s = "/type.amr";
                    }
                    else
    	                if (soundCode == 2)
    	                {
    	                        s = "/nudge.amr";
    	                }
    	                else
    		                 s = "/online.amr";

                   	stream = this.getClass().getResourceAsStream(s);
                   	player = Manager.createPlayer (stream, "audio/amr");

              		// Resources are acquired before start, and volume is set to maximum when the
              		// device offers a VolumeControl.
              		player.realize();
              		player.prefetch();
                    VolumeControl control=(VolumeControl) player.getControl("VolumeControl");
                    if (control != null) {
                        control.setLevel(100);
                    }

                    // Registering this lets playerUpdate free the player at END_OF_MEDIA.
                    player.addPlayerListener(this);
                    player.start();

                }
            }


        }catch(Exception ex)
        {
            ex.printStackTrace();
        }

        // Only code 0 clears MessengerStore.wasUnavailable and returns the current time, and it
        // does so even when the clip was throttled or failed; codes 1 and 2 return the caller's
        // lastTime unchanged.
        if(soundCode == 0)
            MessengerStore.wasUnavailable = false;
        if(soundCode == 0)
            lastTime = System.currentTimeMillis();
        return lastTime;
    }
    public final void playerUpdate(Player p, String event, Object eventData) {
        if (event == PlayerListener.END_OF_MEDIA) {
            synchronized (this) {
            try {
                // The identity check ignores end events from a player that playSound has already
                // replaced and closed.
                if (player != null && p == player){
                	player.deallocate();
                	player.close();
                	player = null;
                    System.gc();
                    if(stream!=null)
                    {
                        stream.close();
                        stream = null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            }
        }
    }
}
