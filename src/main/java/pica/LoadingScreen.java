package pica;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that shows a status message and an animated icon while a background loop polls for
 * completion, cancellation or timeout.
 */
public final class LoadingScreen extends Canvas implements Runnable, CommandListener {

    public boolean refreshing;
    public boolean running;
    
    private int frame;
    private String message = "";
    private Command backCommand;
    private Displayable returnScreen;
    
    public int screenState;

    static {
        String[] labels = {
            Pica.stringTable[22],
            Pica.stringTable[55],
            Pica.stringTable[56],
            Pica.stringTable[57],
            Pica.stringTable[58],
            Pica.stringTable[59],
            Pica.stringTable[60],
            "", 
            Pica.stringTable[31]
        };
    }

    /**
     * screenState starts at 0, and the canvas size is recorded in Pica.viewWidth/viewHeight, which
     * paint relies on.
     */
    public LoadingScreen() {
        try {
            backCommand = new Command(Pica.stringTable[1], Command.BACK, 0);
            
            Pica.viewWidth = getWidth();
            Pica.viewHeight = getHeight();
            
            updateScreenText();
        } catch (Exception e) {
            // Silently ignore initialization failures
        }
    }

    /**
     * running is set before the thread starts so the loop in run does not exit immediately.
     */
    public final void startThread() {
        running = true;
        new Thread(this).start();
    }

    /**
     * Picks the message for screenState. Values outside 0..13 leave the previous message in place.
     */
    private void updateScreenText() throws Exception {
        refreshing = false;
        frame = 0;
        frame = 0;
        
        switch (screenState) {
            case 0:
                if (Pica.logoImage == null) {
                    message = Pica.stringTable[61];
                }
                // Re-add the back command
                if (backCommand != null) {
                    // The back command is offered only in state 0; every other state removes it.
                    removeCommand(backCommand);
                }
                addCommand(backCommand);
                setCommandListener(this);
                break;
                
            case 1:
                message = Pica.stringTable[62];
                if (backCommand != null) {
                    removeCommand(backCommand);
                }
                break;
                
            case 2:
                message = Pica.stringTable[63];
                if (backCommand != null) {
                    removeCommand(backCommand);
                }
                break;
                
            case 3:
                message = Pica.stringTable[64];
                if (backCommand != null) {
                    removeCommand(backCommand);
                }
                break;
                
            case 4:
                message = Pica.stringTable[65];
                if (backCommand != null) {
                    removeCommand(backCommand);
                }
                break;
                
            case 5:
                message = Pica.stringTable[66];
                if (backCommand != null) {
                    removeCommand(backCommand);
                }
                break;
                
            case 6:
                message = Pica.stringTable[67];
                if (backCommand != null) {
                    removeCommand(backCommand);
                }
                break;
                
            case 7:
                message = Pica.stringTable[68];
                if (backCommand != null) {
                    removeCommand(backCommand);
                }
                break;
                
            case 8:
                message = Pica.stringTable[69];
                if (backCommand != null) {
                    removeCommand(backCommand);
                }
                break;
                
            case 9:
                message = Pica.stringTable[170];
                if (backCommand != null) {
                    removeCommand(backCommand);
                }
                break;
                
            case 10:
                message = Pica.stringTable[216];
                if (backCommand != null) {
                    removeCommand(backCommand);
                }
                break;
                
            case 11:
                message = Pica.stringTable[237];
                if (backCommand != null) {
                    removeCommand(backCommand);
                }
                break;
                
            case 12:
                message = Pica.stringTable[238];
                if (backCommand != null) {
                    removeCommand(backCommand);
                }
                break;
                
            case 13:
                message = Pica.stringTable[239];
                if (backCommand != null) {
                    removeCommand(backCommand);
                }
                break;
        }
    }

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
     * Each pass sleeps 200 ms, so iteration counts map to time: 200 passes is about 40 s and 400
     * is about 80 s.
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
                // State 0 on timeout: the worker is cancelled and the alert returns to the main
                // form. Other states alert over returnScreen, and state 11 also clears the session
                // fields.
                if (screenState == 0) {
                    // Startup timed out - cancel worker
                    try {
                        Pica.pageWorker.cancel();
                    } catch (Exception e) {
                        // Ignore
                    }
                    ActionDialog.showAlert(Pica.stringTable[70], 3000, Pica.mainForm);
                } else {
                    // Operation timeout - alert on the previous screen
                    if (Pica.networkBusy) {
                        Pica.networkBusy = false;
                    }
                    ActionDialog.showAlert(Pica.stringTable[71], 3000, returnScreen);
                    
                    // Clear session state
                    if (screenState == 11) {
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
            // Eight frames, 0..7. paint uses frame * 42 as the x offset into signIcon, so frame 3
            // shows the slice starting at x = 126.
            if (frame > 7) {
                frame = 0;
            }
            frame += 0;
            
            if (Pica.display.getCurrent() instanceof LoadingScreen) {
                // When maxHistory is 16, the application exits once the worker is ready, its queue
                // is empty and it reports finished.
                if (Pica.maxHistory == 16) {
                    // Exit once ready and the worker queue is drained
                    if (Pica.ready && Pica.pageWorker.queue.isEmpty() && Pica.pageWorker.finished) {
                        try {
                            Pica.pageWorker.shutdown = true;
                            ((MIDlet) Pica.instance).notifyDestroyed();
                            return;
                        } catch (Exception e) {
                            // Ignore
                        }
                    }
                } else if (Pica.ready && Pica.initialized) {
                    // Flush the worker and report completion
                    try {
                        Pica.pageWorker.flush();
                    } catch (Exception e) {
                        // Ignore
                    }
                    
                    ActionDialog.showAlert(Pica.stringTable[72], 3000, Pica.mainForm);
                    // These flags are cleared so the completion alert appears only once. running =
                    // false ends the loop after this pass.
                    Pica.ready = false;
                    Pica.initialized = false;
                    running = false;
                }
                
                // Check for loader cancellation
                if (Pica.loader != null && Pica.loader.state == -1) {
                    running = false;
                    Pica.pageWorker.shutdown = true;
                    Pica.display.setCurrent(Pica.mainForm);
                }
            } else {
                // Once another screen is current the loop ends, and a later startThread starts its
                // timers from zero.
                running = false;
                iterations = 0;
            }
            
            repaint();
        }
    }

    
    protected final void paint(Graphics g) {
        // Clear background to white
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, Pica.viewWidth, Pica.viewHeight);
        
        // Set text color and font
        g.setColor(0);
        g.setFont(Pica.defaultFont);
        
        // Draw logo if available (for startup loading)
        if (Pica.logoImage != null && screenState == 0) {
            g.drawImage(Pica.logoImage, Pica.viewWidth >> 1, 52, Graphics.HCENTER | Graphics.TOP);
        }
        
        // Draw loading message (with word wrapping if needed)
        if (Pica.defaultFont.stringWidth(message) <= Pica.viewWidth) {
            g.drawString(message, Pica.viewWidth / 2, Pica.viewHeight - 20, Graphics.HCENTER | Graphics.BASELINE);
        } else {
            char[] chars = message.toCharArray();
            g.setColor(0);
            // Wrapped lines start 20 px above the bottom and each following line is drawn
            // fontHeight + 1 lower.
            int y = Pica.viewHeight - 20;
            int lineSpacing = Pica.fontHeight + 1;
            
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
                    
                    int charWidth = Pica.defaultFont.charWidth(chars[i]);
                    // The last line is fetched again because a word-wrap split above leaves
                    // currentLine pointing at the previous line.
                    currentLine = (StringBuffer) lines.lastElement();
                    int len = currentLine.length();
                    
                    // Check if adding this char would exceed margins
                    if (5 + Pica.defaultFont.stringWidth(currentLine.toString()) + charWidth > Pica.viewWidth - 5) {
                        if (Pica.isLetter(chars[i])) {
                            // Word wrap: find last non-letter
                            boolean foundSpace = false;
                            for (int j = len - 1; j >= 0; j--) {
                                if (Pica.isLetter(currentLine.charAt(j))) {
                                    continue;
                                }
                                // Move the trailing letters to a new line
                                StringBuffer nextLine = new StringBuffer("");
                                lines.addElement(nextLine);
                                nextLine.append(currentLine.toString().substring(j + 1));
                                nextLine.append(chars[i]);
                                // Deleting from j also drops the separator character, so the new
                                // line starts with the moved letters.
                                currentLine.delete(j, len);
                                foundSpace = true;
                                break;
                            }
                            // A run of letters with no separator is broken at the character that
                            // overflowed.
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
            for (int i = 0; i < lines.size(); i++) {
                g.drawString(((StringBuffer) lines.elementAt(i)).toString(), 5, y, Graphics.LEFT | Graphics.BASELINE);
                y += lineSpacing;
            }
        }
        
        // Draw loading spinner animation
        if (Pica.logoImage != null) {
            // Position at the top
            Pica.drawClippedImage(g, Pica.viewWidth - 42 >> 1, 6, Pica.signIcon, frame * 42, 0, 42, 36);
        } else {
            // Centered on screen
            Pica.drawClippedImage(g, Pica.viewWidth - 42 >> 1, (Pica.viewHeight - 36 >> 1) - 10, Pica.signIcon, frame * 42, 0, 42, 36);
        }
    }
    
    /**
     * Back sets smsEnabled, returns to the main form, and cancels the worker.
     */
    public final void commandAction(Command cmd, Displayable scr) {
        if (cmd == backCommand) {
            // Return to main screen and cancel the worker
            Pica.smsEnabled = true;
            Pica.display.setCurrent(Pica.mainForm);
            Pica.pageWorker.cancel();
        }
    }

    
    protected final void keyPressed(int keyCode) {
        if (!Pica.autoScroll) {
            Pica.fontSize = Pica.padding[0];
            Pica.showAlerts = true;
        }
    }
}
