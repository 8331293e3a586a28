/*
 * Shows a progress screen with a status message chosen by state and an eight-frame spinner. start2
 * launches run on its own thread. run wakes every 200 ms to move the spinner, enforce timeouts and
 * watch the shared Pica session flags. It stops once another screen becomes current or the sender
 * status is -1. setState stores the screen that timeout alerts return to and applies the state's
 * message. Only state 0 shows Cancel, and Cancel moves the shared worker to state 9.
 */
package pica;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

//
// MessageCanvas class
//

public final class MessageCanvas extends Canvas implements Runnable,
		CommandListener {

	private int state;

	private Displayable returnScreen;

	public boolean running;

	public boolean ready;

	private String message = "";

	private Command cancelCommand;

	private int frame;

	static {
		String statusMessages[] = new String[] { Pica.strings[22],
				Pica.strings[55], Pica.strings[56], Pica.strings[57],
				Pica.strings[58], Pica.strings[59], Pica.strings[60], "",
				Pica.strings[31] };
	}

	// -------------------------------------------------------------------------
	public MessageCanvas() {
		try {

			cancelCommand = new Command(Pica.strings[1], Command.BACK,
					0);
			// Copies the canvas size into the shared Pica fields that paint and other screens use.
			Pica.screenWidth = getWidth();
			Pica.screenHeight = getHeight();
			// state starts at 0, so a new canvas shows the first message with Cancel.
			applyState();
		} catch (final Exception e) {
		}
	}

	// -------------------------------------------------------------------------
	public final void start2() {
		running = true;
		final Thread thread;
		thread = new Thread(this);
		thread.start();
	}

	// -------------------------------------------------------------------------
	private void applyState() throws Exception {
		ready = false;
		frame = 0;

		frame = 0;
		switch (state) {
		case 0:
			message = Pica.strings[61];
			// Removing the command before adding it again keeps Cancel from appearing twice when
			// state 0 is applied more than once.
			if (cancelCommand != null)
				this.removeCommand(cancelCommand);
			this.addCommand(cancelCommand);
			this.setCommandListener(this);
			break;

		case 1:
			message = Pica.strings[62];
			if (cancelCommand != null)
				this.removeCommand(cancelCommand);
			break;

		case 2:
			message = Pica.strings[63];
			if (cancelCommand != null)
				this.removeCommand(cancelCommand);
			break;

		case 3:
			message = Pica.strings[64];
			if (cancelCommand != null)
				this.removeCommand(cancelCommand);
			break;

		case 4:
			message = Pica.strings[65];
			if (cancelCommand != null)
				this.removeCommand(cancelCommand);
			break;

		case 5:
			message = Pica.strings[66];
			if (cancelCommand != null)
				this.removeCommand(cancelCommand);
			break;

		case 6:
			message = Pica.strings[67];
			if (cancelCommand != null)
				this.removeCommand(cancelCommand);
			break;

		case 7:
			message = Pica.strings[68];
			if (cancelCommand != null)
				this.removeCommand(cancelCommand);
			break;

		case 8:
			message = Pica.strings[69];
			if (cancelCommand != null)
				this.removeCommand(cancelCommand);
			break;

		case 9:
			message = Pica.strings[170];
			if (cancelCommand != null)
				this.removeCommand(cancelCommand);
			break;

		}
	}

	public final void setState(int _state, Displayable currentScreen) {

		final Displayable _currentScreen = Pica.display.getCurrent();
		state = _state;
		// This screen is the target of the timeout alert for every state except 0.
		returnScreen = currentScreen;
		try {
			applyState();
		} catch (final Exception e) {
		}

	}

	// -------------------------------------------------------------------------
	public final void run() {
		int count = 0;
		while (running) {
			count++;
			// In state 8 the application closes after 200 ticks, which is at least 40 seconds of
			// 200 ms sleeps.
			if (count > 200 && state == 8) {
				((MIDlet) Pica.instance).notifyDestroyed();
				return;
			}
			// After 400 ticks (at least 80 seconds), state 0 disconnects and alerts back to the
			// login screen. Any other state clears the lock and alerts back to returnScreen.
			if (count > 400) {
				if (state == 0) {
					try {
						Pica.session.disconnect(true);
					} catch (Exception e) {
					}
					Pica.showErrorAlert(Pica.strings[70],
							Pica.loginScreen);
				} else {
					if (Pica.isLocked)
						Pica.isLocked = false;
					Pica.showErrorAlert(Pica.strings[71],
							returnScreen);
				}
			}
			try {
				Thread.sleep(200);
			} catch (final Exception f) {
			}
			// frame runs from 0 to 7 and picks the spinner image from Pica.icons.
			frame++;
			if (frame > 7)
				frame = 0;
			frame = frame;

			if (Pica.display.getCurrent() instanceof MessageCanvas) {
				// In view mode 16, a busy app whose session queue is empty and was cancelled marks
				// the session stopped and exits.
				if (Pica.viewMode == 16) {
					if (!Pica.isBusy)
						;
					else if (Pica.session.queue.isEmpty() && Pica.session.cancelled)
						try {
							Pica.session.stopped = true;
							((MIDlet) Pica.instance).notifyDestroyed();
							return;
						} catch (Exception ea) {
						}
				} else {
					if (Pica.isBusy)
						if (Pica.isLoaded) {
							try {
								Pica.session.disconnect(true);
							} catch (Exception e) {
								// do nothing
							}
							Pica.showInfoAlert(Pica.strings[72],
									3 * 1000, Pica.loginScreen);
						}
				}
				// A sender status of -1 ends the loop and returns to the login screen.
				if (Pica.sender.status == -1) {
					running = false;
					Pica.session.stopped = true;
					Pica.display.setCurrent(Pica.loginScreen);
				}
			} else {
				running = false;
				count = 0;
			}
			repaint();
		}

	}

	// -------------------------------------------------------------------------
	protected final void paint(Graphics g) {

		// draws background screen
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, Pica.screenWidth, Pica.screenHeight);

		// draws message text
		g.setColor(0);
		g.setFont(Pica.font);

		// A message that fits the screen width is centred on one line. A longer one is wrapped
		// into lines held as StringBuffers.
		if (Pica.font.stringWidth(message) <= Pica.screenWidth) {

			g.drawString(message, Pica.screenWidth / 2, 10,
					Graphics.HCENTER | Graphics.TOP);
		} else {
			int start = 10;
			final char[] chars = message.toCharArray();
			g.setColor(0);

			final int gap = 1;
			final int charHeight = Pica.font.getHeight() + gap;
			Vector v;
			(v = new Vector()).addElement(new StringBuffer(""));
			for (int i = 0; i < message.length(); i++) {
				if (chars[i] == '\n') {
					v.addElement(new StringBuffer(""));
					continue;
				}
				final int size = v.size() > 1 ? 0 : 0;
				final int charWidth = Pica.font.charWidth(chars[i]);
				// The line breaks when a 5-pixel left margin, the line's width and the next
				// character pass screenWidth - 5. For example, with a width of 176, a 160-pixel
				// line plus an 8-pixel character gives 173 > 171, so it breaks.
				if ((5 + size + Pica.font
						.stringWidth(((StringBuffer) v.lastElement())
								.toString())) + charWidth > Pica.screenWidth
						- 5) {
					// For a letter, the code scans back to the last non-letter and moves the
					// word's earlier letters onto a new line. Because delete starts at that
					// non-letter, the separator is dropped: "hello wor" plus 'l' gives "hello" and
					// "worl".
					if (Pica.isAsciiLetter(chars[i])) {
						// moves the unfinished word to a new line
						boolean wrapped = false;
						StringBuffer tmp = ((StringBuffer) v.lastElement());
						int n = tmp.length();
						int i1 = n - 1;
						while (i1 >= 0)
							if (Pica.isAsciiLetter(tmp.charAt(i1)))
								i1--;
							else {
								wrapped = true;
								v.addElement(new StringBuffer(""));
								((StringBuffer) v.lastElement()).append(tmp
										.toString().substring(i1 + 1));
								((StringBuffer) v.lastElement())
										.append(chars[i]);
								tmp.delete(i1, n);
								break;
							}
						// If the line has no non-letter, the word cannot be split, so only the
						// current letter starts the new line.
						if (wrapped)
							continue;
						if (v.size() > 4);
						v.addElement(new StringBuffer(""));
						((StringBuffer) v.lastElement())
								.append(chars[i]);
					} else {
						v.addElement(new StringBuffer(""));
						((StringBuffer) v.lastElement()).append(chars[i]);
					}
				} else
					((StringBuffer) v.lastElement()).append(chars[i]);
			}

			// Lines are drawn from y = 10, each one font height plus 1 pixel apart.
			for (int i = 0; i < v.size(); i++) {
				g.drawString(((StringBuffer) v.elementAt(i)).toString(), 5,
						start, Graphics.LEFT | Graphics.TOP);
				start += charHeight;
			}

		}

		// draws spinner image
		final Image f = Pica.icons[frame];
		// The shift applies after the subtraction, which centres the spinner image.
		g.drawImage(f, Pica.screenWidth - f.getWidth() >> 1,
				Pica.screenHeight - f.getHeight() >> 1, 0);
	}

	// -------------------------------------------------------------------------
	public final void commandAction(Command c, Displayable d) {
		if (c == cancelCommand) {
			// Cancel sends the shared worker to state 9, returning to the login screen. Outside
			// view mode 16 it also marks the session cancelled and resets it.
			Pica.isSending = true;
			Pica.worker.setState(9, Pica.loginScreen);
			if (Pica.viewMode != 16) {
				Pica.session.cancelled = true;
				Pica.resetSession(true);

			}
		}
	}

	// -------------------------------------------------------------------------
	protected final void keyPressed(int keyCode) {
		// While no connection is in progress, any key sets pageSize from the first retry delay and
		// marks the app ready.
		if (!Pica.isConnecting) {
			Pica.pageSize = Pica.retryDelays[0];

			Pica.isReady = true;
		}
	}
}
