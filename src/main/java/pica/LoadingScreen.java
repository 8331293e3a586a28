/*
 * Shows a progress screen with a status message and an eight-frame spinner while background work
 * runs, and decides when to leave it. setScreenState picks the message and whether the back
 * command is offered. startThread launches run, which ticks every 200 ms, advances the spinner
 * frame, repaints, and polls shared Pica flags to finish, time out, cancel or quit the MIDlet.
 * paint reads frame and message written by that thread, and the loop stops once another screen
 * becomes current.
 */
package pica;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class LoadingScreen extends Canvas implements Runnable, CommandListener {

    public boolean refreshing;
    /**
     * Loop flag for run. run clears it on completion, on cancellation or when another screen is
     * shown, and only startThread sets it again.
     */
    public boolean running;
    
    /**
     * Spinner cell index, 0 to 7. paint uses frame * 42 as the x offset into Pica.signImage, whose
     * cells are 42 by 36 pixels.
     */
    private int frame;
    private String message = "";
    private Command backCommand;
    /**
     * Screen that timeout alerts return to in states other than 0. It is set by setScreenState and
     * is null until then.
     */
    private Displayable returnScreen;
    
    /**
     * Selects the message and back command in updateScreenText and the timeout handling in run. 0
     * is startup with cancel allowed, 8 quits after 200 ticks, and 11 also clears session data on
     * timeout.
     */
    public int screenState;

    static {
        String[] labels = {
            Pica.strings[22],
            Pica.strings[55],
            Pica.strings[56],
            Pica.strings[57],
            Pica.strings[58],
            Pica.strings[59],
            Pica.strings[60],
            "", 
            Pica.strings[31]
        };
    }

    /**
     * screenState starts at 0, and the canvas size is recorded in Pica.screenWidth/viewHeight, which
     * paint relies on.
     */
    public LoadingScreen() {
        // screenState is still 0 here, so updateScreenText adds the back command and registers the
        // listener. The canvas size goes into Pica.screenWidth and Pica.screenHeight. A failure
        // leaves the screen without the command.
        try {
            backCommand = new Command(Pica.strings[1], Command.BACK, 0);
            
            Pica.screenWidth = getWidth();
            Pica.screenHeight = getHeight();
            
            updateScreenText();
        } catch (Exception e) {
            // Silently ignore initialization failures
        }
    }

    /**
     * Each call starts a separate thread on run. The screen state is expected to be set first.
     */
    public final void startThread() {
        running = true;
        new Thread(this).start();
    }

    /**
     * Resets refreshing and the spinner to frame 0, then sets the message for screenState. Only
     * state 0 keeps the back command: it is removed first so the add never doubles it, while
     * states 1 to 13 remove it. A state outside 0 to 13 keeps the previous message and commands.
     */
    private void updateScreenText() throws Exception {
        refreshing = false;
        frame = 0;
        frame = 0;
        
        switch (screenState) {
            case 0:
                // With a logo, the startup message is left as it was, since paint shows the logo
                // in state 0.
                if (Pica.logoImage == null) {
                    message = Pica.strings[61];
                }
                // Re-add the back command
                if (backCommand != null) {
                    removeCommand(backCommand);
                }
                addCommand(backCommand);
                setCommandListener(this);
                break;
                
            case 1:
                message = Pica.strings[62];
                if (backCommand != null) {
                    removeCommand(backCommand);
                }
                break;
                
            case 2:
                message = Pica.strings[63];
                if (backCommand != null) {
                    removeCommand(backCommand);
                }
                break;
                
            case 3:
                message = Pica.strings[64];
                if (backCommand != null) {
                    removeCommand(backCommand);
                }
                break;
                
            case 4:
                message = Pica.strings[65];
                if (backCommand != null) {
                    removeCommand(backCommand);
                }
                break;
                
            case 5:
                message = Pica.strings[66];
                if (backCommand != null) {
                    removeCommand(backCommand);
                }
                break;
                
            case 6:
                message = Pica.strings[67];
                if (backCommand != null) {
                    removeCommand(backCommand);
                }
                break;
                
            case 7:
                message = Pica.strings[68];
                if (backCommand != null) {
                    removeCommand(backCommand);
                }
                break;
                
            case 8:
                message = Pica.strings[69];
                if (backCommand != null) {
                    removeCommand(backCommand);
                }
                break;
                
            case 9:
                message = Pica.strings[170];
                if (backCommand != null) {
                    removeCommand(backCommand);
                }
                break;
                
            case 10:
                message = Pica.strings[216];
                if (backCommand != null) {
                    removeCommand(backCommand);
                }
                break;
                
            case 11:
                message = Pica.strings[237];
                if (backCommand != null) {
                    removeCommand(backCommand);
                }
                break;
                
            case 12:
                message = Pica.strings[238];
                if (backCommand != null) {
                    removeCommand(backCommand);
                }
                break;
                
            case 13:
                message = Pica.strings[239];
                if (backCommand != null) {
                    removeCommand(backCommand);
                }
                break;
        }
    }

    /**
     * Stores the return screen before refreshing the text, so a later timeout in run alerts back
     * to the screen given here.
     */
    public final void setScreenState(int state, Displayable nextScreen) {
        screenState = state;
        returnScreen = nextScreen;
        
        try {
            updateScreenText();
        } catch (Exception e) {
            // Ignore
        }
    }

    
    /**
     * Each tick sleeps 200 ms, so 200 ticks is about 40 s and 400 about 80 s, plus the time spent
     * inside each tick.
     */
    public final void run() {
        int iterations = 0;
        
        while (running) {
            iterations++;
            
            // Exit the application after ~40 seconds in state 8
            if (iterations > 200 && screenState == 8) {
                ((MIDlet) Pica.instance).notifyDestroyed();
                return;
            }
            
            // Global timeout after ~80 seconds
            if (iterations > 400) {
                // The count is not reset here, so this branch runs again on every later tick for
                // as long as the loop continues.
                if (screenState == 0) {
                    // Startup timed out - cancel worker
                    try {
                        Pica.session.cancel();
                    } catch (Exception e) {
                        // Ignore
                    }
                    AccountForm.showAlert(Pica.strings[70], 3000, Pica.loginScreen);
                } else {
                    // Operation timeout - alert on the previous screen
                    if (Pica.isLocked) {
                        Pica.isLocked = false;
                    }
                    AccountForm.showAlert(Pica.strings[71], 3000, returnScreen);
                    
                    // Clear session state
                    if (screenState == 11) {
                        // Only state 11 clears these three shared fields on timeout; other states
                        // keep them.
                        Pica.lastError = null;
                        Pica.sessionPage = null;
                        Pica.contactList = null;
                    }
                }
            }
            
            // Animation delay
            try {
                Thread.sleep(200L);
            } catch (Exception e) {
                // Ignore
            }
            
            // Cycle animation frame (8 frames total)
            frame++;
            if (frame > 7) {
                frame = 0;
            }
            frame += 0;
            
            // Progress checks run only while this screen is current. Once anything else is shown,
            // the loop ends and the tick count resets.
            if (Pica.display.getCurrent() instanceof LoadingScreen) {
                // In view mode 16 the MIDlet quits only when work is busy, the worker queue is
                // empty and the worker reports finished. shutdown is set before notifyDestroyed so
                // the worker stops too.
                if (Pica.viewMode == 16) {
                    // Exit once ready and the worker queue is drained
                    if (Pica.isBusy && Pica.session.queue.isEmpty() && Pica.session.finished) {
                        try {
                            Pica.session.shutdown = true;
                            ((MIDlet) Pica.instance).notifyDestroyed();
                            return;
                        } catch (Exception e) {
                            // Ignore
                        }
                    }
                } else if (Pica.isBusy && Pica.isLoaded) {
                    // Flush the worker and report completion
                    try {
                        // In other modes the wait ends when isBusy and isLoaded are both set. The
                        // worker is flushed, the completion alert leads to the login screen, and
                        // both flags are cleared so a later load does not end at once.
                        Pica.session.flush();
                    } catch (Exception e) {
                        // Ignore
                    }
                    
                    AccountForm.showAlert(Pica.strings[72], 3000, Pica.loginScreen);
                    Pica.isBusy = false;
                    Pica.isLoaded = false;
                    running = false;
                }
                
                // Check for loader cancellation
                if (Pica.sender != null && Pica.sender.state == -1) {
                    // A sender state of -1 ends the wait in any view mode, stops the worker and
                    // returns to the login screen.
                    running = false;
                    Pica.session.shutdown = true;
                    Pica.display.setCurrent(Pica.loginScreen);
                }
            } else {
                running = false;
                iterations = 0;
            }
            
            repaint();
        }
    }

    
    /**
     * Clears to white and draws in black. A message that fits is centred on one baseline 20 px
     * above the bottom; a longer one is wrapped into lines drawn from x 5.
     */
    protected final void paint(Graphics g) {
        // Clear background to white
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, Pica.screenWidth, Pica.screenHeight);
        
        // Set text color and font
        g.setColor(0);
        g.setFont(Pica.font);
        
        // Draw logo if available (for startup loading)
        if (Pica.logoImage != null && screenState == 0) {
            // The logo is centred at y 52, below the spinner, which is drawn at y 6 with x
            // (screenWidth - 42) >> 1, for example 99 on a 240 px screen. Without a logo, the
            // spinner is centred vertically 10 px above the middle.
            g.drawImage(Pica.logoImage, Pica.screenWidth >> 1, 52, Graphics.HCENTER | Graphics.TOP);
        }
        
        // Draw loading message (with word wrapping if needed)
        if (Pica.font.stringWidth(message) <= Pica.screenWidth) {
            g.drawString(message, Pica.screenWidth / 2, Pica.screenHeight - 20, Graphics.HCENTER | Graphics.BASELINE);
        } else {
            char[] chars = message.toCharArray();
            g.setColor(0);
            // Wrapped lines end 20 px above the bottom and each following line is drawn
            // fontHeight + 1 lower.
            int y = Pica.screenHeight - 20;
            int lineSpacing = Pica.fontHeight + 1;
            
            // Each StringBuffer is one output line, and the last element is the line being filled.
            Vector lines = new Vector();
            StringBuffer currentLine = new StringBuffer("");
            lines.addElement(currentLine);
            
            for (int i = 0; i < message.length(); i++) {
                if (chars[i] == '\n') {
                    // Explicit newline
                    currentLine = new StringBuffer("");
                    lines.addElement(currentLine);
                } else {
                    lines.size();
                    
                    // Text is kept 5 px from both edges: a char wraps once 5 plus the line width
                    // plus its own width passes screenWidth - 5. Example: on a 240 px screen a 220
                    // px line and a 12 px char give 237 > 235, so it wraps.
                    int charWidth = Pica.font.charWidth(chars[i]);
                    currentLine = (StringBuffer) lines.lastElement();
                    int len = currentLine.length();
                    
                    // Check if adding this char would exceed margins
                    if (5 + Pica.font.stringWidth(currentLine.toString()) + charWidth > Pica.screenWidth - 5) {
                        if (Pica.isAsciiLetter(chars[i])) {
                            // Word wrap: find last non-letter
                            boolean foundSpace = false;
                            // Scans back to the last non-letter. The letters after it plus the new
                            // char go to a new line, and the old line is cut from that non-letter
                            // on, so a wrapping space is dropped. Example: "ab cd" plus "e" leaves
                            // "ab" and starts "cde".
                            for (int j = len - 1; j >= 0; j--) {
                                if (Pica.isAsciiLetter(currentLine.charAt(j))) {
                                    continue;
                                }
                                // Move the trailing letters to a new line
                                StringBuffer nextLine = new StringBuffer("");
                                lines.addElement(nextLine);
                                nextLine.append(currentLine.toString().substring(j + 1));
                                nextLine.append(chars[i]);
                                currentLine.delete(j, len);
                                foundSpace = true;
                                break;
                            }
                            // A run of letters with no break in the line is split at the current
                            // char.
                            if (!foundSpace) {
                                lines.size();
                                currentLine = new StringBuffer("");
                                lines.addElement(currentLine);
                                currentLine.append(chars[i]);
                            }
                        } else {
                            // Non-letter: just start new line
                            currentLine = new StringBuffer("");
                            lines.addElement(currentLine);
                            currentLine.append(chars[i]);
                        }
                    } else {
                        currentLine.append(chars[i]);
                    }
                }
            }
            
            // Draw all lines
            y -= (lines.size() - 1) * lineSpacing;
            // With 3 lines and fontHeight 12, lineSpacing is 13, so the first line starts 26 px
            // above the last.
            for (int i = 0; i < lines.size(); i++) {
                g.drawString(((StringBuffer) lines.elementAt(i)).toString(), 5, y, Graphics.LEFT | Graphics.BASELINE);
                y += lineSpacing;
            }
        }
        
        // Draw loading spinner animation
        if (Pica.logoImage != null) {
            // Position at the top
            Pica.drawClippedImage(g, Pica.screenWidth - 42 >> 1, 6, Pica.signImage, frame * 42, 0, 42, 36);
        } else {
            // Centered on screen
            Pica.drawClippedImage(g, Pica.screenWidth - 42 >> 1, (Pica.screenHeight - 36 >> 1) - 10, Pica.signImage, frame * 42, 0, 42, 36);
        }
    }
    
    /**
     * Back is offered only in state 0. It sets isSending, shows the login screen and then cancels
     * the worker.
     */
    public final void commandAction(Command cmd, Displayable scr) {
        if (cmd == backCommand) {
            // Return to main screen and cancel the worker
            Pica.isSending = true;
            Pica.display.setCurrent(Pica.loginScreen);
            Pica.session.cancel();
        }
    }

    
    /**
     * Any key, unless a connection is in progress, sets pageSize to the first retry delay and sets
     * isReady.
     */
    protected final void keyPressed(int keyCode) {
        if (!Pica.isConnecting) {
            Pica.pageSize = Pica.retryDelays[0];
            Pica.isReady = true;
        }
    }
}
