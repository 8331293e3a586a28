/*
 * Fills its area as a waiting screen whose behaviour depends on mode. Mode 1 shows a flash image
 * and starts a thread. That thread waits up to three seconds or until a key press, reloads the
 * shared settings, then sends command 39. Any other mode picks a stage and starts a 200 ms timer.
 * Each tick advances the animation, checks timeouts and session state, and may send a controller
 * command and stop the timer. Painting shows rotating tips for stage 0 and a fixed label
 * otherwise. loadResources must run first because it fills the static images and tips.
 */
package ui;

import core.AppConstants;
import core.RequestSender;
import core.Strings;
import core.TextUtils;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.messaging.MainScreen;
import app.messaging.Msn;

public final class WaitingPanel extends Widget implements Runnable, TimerListener {

	/**
	 * Cycles 0 to 7 and picks the 42 x 36 cell of the sign image to draw.
	 */
	private byte frameIndex;

	private MainScreen controller;

	public byte mode;
	
	private boolean pending;
	
	private static Image flashImage;
	private static Image signImage;	
	
	private Timer timer;
	/**
	 * Stage 0 shows tips; stage n shows domainLabels[n - 1].
	 */
	private byte stage = 0;
	int iconX, iconY;
	/**
	 * Counts 200 ms ticks since startTimer, so 100 ticks is about 20 seconds.
	 */
	int ticks = 0;

	private static String[] tipKeys = {
		Strings.waitingTip1, Strings.waitingTip2, Strings.waitingTip3, Strings.waitingTip4,
		Strings.waitingTip5, Strings.waitingTip6, Strings.waitingTip7, Strings.waitingTip8
	};
	/**
	 * Holds the wrapped lines of every tip in one flat array, so a long tip shows as several
	 * entries in turn.
	 */
	private static String[] tips;
	
	private long startTime;
	int tipIndex = 0;
	public int backgroundColor = 0xeaf9ff;

	public WaitingPanel(MainCanvas canvas, String label, short x, short y, short width, short height, byte mode) {
		super(canvas, label);
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		
		// the animation cell is 42 x 36 pixels
		this.iconX = (this.x + this.width - 42) >> 1;
		// For y = 0 and height = 200 this gives (200 - 36) >> 1 = 82.
		this.iconY = (this.y + this.height - 36) >> 1;
		this.mode = mode;
		
		try {
			if (mode == 1){
				pending = true;
				// The thread runs run(), which blocks until wakeUp notifies it or three seconds
				// pass.
				new Thread(this).start();
			} else {
				// stage 0 shows the rotating tips, any other stage a fixed label
				if (mode == 3) stage = 0;		
				else if (mode == 17)		stage = 1;
				else if (mode == 18) 		stage = 2;
				else if (mode == 19) stage = 3;
				else if (mode == 74) stage = 5;				
				else stage = 4;
			
				startTimer();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps text to MainCanvas.screenWidth, so the canvas must be built before this runs.
	 */
	public static void loadResources(){
		flashImage = TextUtils.loadBigImage("msnflash");
		signImage = TextUtils.loadBigImage("sign");		
		
		Vector buffer = new Vector();
		for (int i=0;i<tipKeys.length;i++){
			String[] lines = TextUtils.wrapText(tipKeys[i], MainCanvas.screenWidth, AppConstants.smallFont);
			for (int k=0;k<lines.length;k++){
				buffer.addElement(lines[k]);
			}
		}		
		
		tips = new String[buffer.size()];
		buffer.copyInto(tips);
	}
	
	private void startTimer(){
		ticks = 0;
		timer = new Timer();
		startTime = System.currentTimeMillis();
		tipIndex = 0;
		// Fires at once and then every 200 ms; the "progressTimer" tag is the ref that onTimer
		// checks.
		timer.schedule(new CallbackTask(this, "progressTimer"), 0, 200);
	}
	
	public final void setController(MainScreen controller) {
		this.controller = controller;
	}	
	
	public final void run() {
		if (pending) {
			// wait for a key press or three seconds, then reload the settings
			try {
				synchronized(this) {
					wait(3000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Settings are cleared, reset and flushed before the grid image and the settings load
			// again, and command 39 is sent only after that.
			MainScreen.settings.clear();
			MainScreen.settings.reset();

			MainScreen.settings.flush();
			MainScreen.loadGridImage();
			
			MainScreen.settings.load();
	
			controller.handleCommand((byte) 39, null);
			pending = false;
		}
	}	
	
	protected final void paint(Graphics g) {
		try {
			g.setFont(AppConstants.smallFont);
			g.setColor(backgroundColor);
			g.fillRect(this.x, this.y, this.width, this.height);
			
			if (mode == 1){
				// The image is centred by width and height alone, so x and y do not shift it.
				g.drawImage(flashImage, (this.width - flashImage.getWidth()) >> 1, (this.height - flashImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
				g.setColor(0, 0, 0);
				g.drawString(Strings.flashCaption, (this.width - AppConstants.smallFont.stringWidth(Strings.flashCaption)) >> 1, ((this.height + flashImage.getHeight()) >> 1) + 15, Graphics.TOP | Graphics.LEFT);
			} else {		
				drawContent(g);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every press is claimed, even outside mode 1, so later widgets never see presses while this
	 * panel is listed.
	 */
	protected final boolean handleKey(byte keyEvent, int key) {
		boolean processed = false;
		switch (keyEvent) {
			case 0: {
				this.wakeUp();
				processed = true;
				break;
			}
		}
		return processed;
	}

	private boolean wakeUp(){
		if (mode == 1){
			synchronized(this) {
				notify();
			}
			return true;
		}
		return false;
	}
	
	private void drawContent(Graphics g){
		// A panel whose timer was stopped restarts it, with ticks back at zero, the next time it
		// is painted.
		if (timer == null) startTimer();
		
		g.setColor(backgroundColor);
		g.fillRect(this.x, this.y, this.width, this.height);

		g.setColor(0);
		g.setColor(0);
		g.setFont(AppConstants.smallFont);		
		
		if (MainScreen.settings.portrait != null && mode == 3) {
			// Here + binds tighter than >>, so x = 0 and width = 240 give 120. The portrait sits
			// 10 pixels below the 36-pixel icon cell at y + 5.
			g.drawImage(MainScreen.settings.portrait, this.x + this.width >> 1, this.y + 5 + 36 + 10, Graphics.TOP | Graphics.HCENTER);
		}
		
		if(stage != 0) {
			if (AppConstants.smallFont.stringWidth(AppConstants.domainLabels[stage-1]) <= this.x + this.width) { 					
				g.drawString(AppConstants.domainLabels[stage-1], this.x + this.width >> 1, this.y + this.height - 20, Graphics.BASELINE | Graphics.HCENTER);
			} else {
				drawWrapped(AppConstants.smallFont, g, AppConstants.domainLabels[stage-1], this.x + 5, this.y + this.height - 120, Graphics.BASELINE | Graphics.LEFT, this.width, AppConstants.smallFontHeight + 1, 0);
			}
		} else{
		
		int mx = this.x + this.width >> 1;
		int my;
			if (MainScreen.settings.portrait != null) {
				my = this.y + 5 + 36 + 10 + MainScreen.settings.portrait.getHeight() + 10;
			} else {
				my = this.y + this.height - (AppConstants.smallFontHeight << 1);
			}
			g.drawString(tips[tipIndex], mx, my, Graphics.TOP | Graphics.HCENTER);
		
			// show the next tip every three seconds
			if (System.currentTimeMillis() - startTime > 3000){
				// The tip advances only during a paint, so the change shows on the first timer
				// repaint after three seconds.
				tipIndex++;
				if (tipIndex >= tips.length){
					tipIndex = 0;
				}

				startTime = System.currentTimeMillis();
			}

		}

			if (MainScreen.settings.portrait != null && mode == 3) {
				// When the portrait is shown in mode 3, the icon moves to the top; otherwise it
				// sits 10 pixels above centre.
				TextUtils.drawImageCell(signImage, this.iconX, this.y + 5, 42, 36, this.frameIndex, g);
			} else {
				TextUtils.drawImageCell(signImage, this.iconX, this.iconY - 10, 42, 36, this.frameIndex, g);
			}
		}

	private static void drawWrapped(Font font, Graphics g, String str, int x, int y, int anchor, int maxWidth, int gap, int color){
		g.setColor(color);

		String[] lines = TextUtils.wrapText(str, maxWidth, font);
		for (int i=0;i<lines.length;i++){
			g.drawString(lines[i], x, y, anchor);
			y += gap;
		}
	}	
	
	
	private void stopTimer() throws Exception{
		if (timer != null) {
			ticks = 0;
			// Nulling the timer lets drawContent start a fresh one later.
			timer.cancel();
			timer = null;
		}
	}

	public final void onTimer(Object ref){
		try {
			try {
				// When no widget labelled "waiting" remains, the timer is stopped, yet the rest of
				// this tick still runs.
				WaitingPanel form = (WaitingPanel)MainScreen.findWidget("waiting");
				if (form == null){
					stopTimer();
				}
			} catch (Exception e){
				e.printStackTrace();
				stopTimer();
			}

			if (ref.equals("progressTimer")) {
				ticks++;

				// give up after a number of 200 ms ticks that depends on the mode
				if (ticks > 100 && (this.mode == 19 || this.mode == 18)) {
					Msn.instance.exit();
					return;
				} else if (ticks > 150 && this.mode == 76) {
					controller.handleCommand((byte) 49, null);
					stopTimer();
					return;
				} else if (ticks > 200 && this.mode == 74) {
					MainScreen.settings.pushEnabled = true;
					controller.handleCommand((byte) 56, null);
					stopTimer();
					return;
				} else if (ticks > 600) {
					if (this.mode == 3) { 
						this.controller.handleCommand((byte) 48, null);
					} else { 
						this.controller.handleCommand((byte) 49, null);
					}
					stopTimer();
					return;
				} else if (MainScreen.settings.authFailed) {
					RequestSender sender = MainScreen.session.sender;
					if (sender.queue.isEmpty() && sender.idle){						
						this.controller.handleCommand((byte) 10, null);
					}
				} else if (MainScreen.settings.relogin) { 
					RequestSender sender = MainScreen.session.sender;
					if (sender == null){
						stopTimer();
						return;
					} else if (sender.finished){
						this.controller.handleCommand((byte) 9, null);
						stopTimer();
						return;
					}
				} else if (MainScreen.settings.fetching && ! MainScreen.settings.pushEnabled) {
					RequestSender sender = MainScreen.session.sender;
					if (sender == null){
						stopTimer();
						return;
					} else if (sender.hasPending && MainScreen.settings.gridData != null && MainScreen.settings.gridData.items.size() > 0) {
						this.controller.handleCommand((byte) 57, null);
						stopTimer();
						return;
					}
				}

				// Ticks that ended in a command return above, so the animation stops there.
				frameIndex++;
				if (frameIndex > 7) frameIndex = 0;

				canvas.repaint();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
