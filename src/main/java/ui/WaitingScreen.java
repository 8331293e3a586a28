/*
 * Shows a waiting panel in one of two ways. In mode 1, a background thread waits up to three
 * seconds while a splash image with loading text is shown, then reports event 42 to the listener;
 * action 0 ends that wait early. In every other mode, a Timer ticks every 200 ms into invoke. Each
 * tick advances an eight-cell sign animation, checks the shared session chat room and preferences,
 * and sends a timeout event to the listener once the tick limit passes. paintContent starts the
 * timer again whenever it is not running.
 */
package ui;

import core.AccountCache;
import core.AppConfig;
import core.ChatRoom;
import core.TextUtil;

import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.messenger.MessengerScreen;
import app.messenger.Msn;

public final class WaitingScreen extends BasePanel implements Runnable, Callback
{

    /**
     * Selects the status line: 0 draws none, and any other value draws
     * loginDomainList[messageIndex - 1].
     */
    private byte messageIndex = 0;
    int centerX;
    int centerY;
    /**
     * True only while the mode 1 thread has not yet fired its event.
     */
    private boolean startPending;
    private MessengerScreen listener;
    private byte frame;
    /**
     * Ticks since the timer last started; at 200 ms a tick, 100 ticks is 20 seconds and 600 is 120
     * seconds.
     */
    int ticks = 0;
    public byte mode;
    /**
     * Shared by all instances, so loadImages must run before paint uses them.
     */
    private static Image flashImage;
    private static Image signImage;
    private Timer timer;

    public WaitingScreen(BaseScreen screen, String title, short x, short y, short width, short height, byte mode)
    {
        super(screen, title);
        try
        {
            posX = x;
            posY = y;
            this.width = width;
            this.height = height;
            // Centres the 42 by 36 sign cell; with posX 0 and width 176, centerX is (176 - 42) >>
            // 1 = 67.
            centerX = ((posX + width) - 42) >> 1;
            centerY = ((posY + this.height) - 36) >> 1;
            this.mode = mode;
            if(mode == 1)
            {
                startPending = true;
                (new Thread(this)).start();
            } else
            {
                // Mode 3 shows no text, modes 18 and 42 use the first list entry, mode 19 the
                // second, and any other mode the third.
                if(mode == 3)
                    messageIndex = 0;
                else
                if(mode == 18 || mode == 42)
                    messageIndex = 1;
                else
                if(mode == 19)
                    messageIndex = 2;
                else
                    messageIndex = 3;
                startTimer();
            }
        }
        catch(Exception exception) { }
    }

    public static void loadImages()
    {
        flashImage = MessengerScreen.loadImage("msnflash");
        signImage = MessengerScreen.loadImage("sign");
    }

    private void startTimer()
    {
        ticks = 0;
        timer = new Timer();
        timer.schedule(new DelayedCall(this, "progressTimer"), 0L, 200L);
    }

    public final void setListener(MessengerScreen listener)
    {
        this.listener = listener;
    }

    public final void run()
    {
        // The wait ends after 3000 ms, or earlier when wakeWaiter notifies on this object; the
        // listener is called unconditionally, so setListener must have run by then.
        if(startPending)
        {
            try
            {
                synchronized(this)
                {
                    wait(3000L);
                }
            }
            catch(InterruptedException interruptedexception) { }
            listener.handleEvent((byte)42, null);
            startPending = false;
        }
    }

    protected final void paint(Graphics g)
    {
        try
        {
            g.setFont(AppConfig.defaultFont);
            g.setColor(0xffffff);
            g.fillRect(posX, posY, width, height);
            if(mode == 1)
            {
                // Anchor 20 is TOP | LEFT; the image is centred within width and height, not
                // offset by posX or posY, and the text sits 15 pixels below it.
                g.drawImage(flashImage, (width - flashImage.getWidth()) >> 1, (height - flashImage.getHeight()) >> 1, 20);
                g.setColor(0, 0, 0);
                g.drawString(AccountCache.resources.loadingText, (width - AppConfig.defaultFont.stringWidth(AccountCache.resources.loadingText)) >> 1, ((height + flashImage.getHeight()) >> 1) + 15, 20);
            } else
            {
                paintContent(g);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Only action 0 is handled, and it returns true even when wakeWaiter did nothing because the
     * mode is not 1.
     */
    protected final boolean handleAction(byte action, int param)
    {
        boolean status = false;
        switch(action)
        {
        case 0:
            wakeWaiter();
            status = true;
            break;
        }
        return status;
    }

    private boolean wakeWaiter()
    {
        if(mode == 1)
        {
            // Notifying needs this object's monitor, the same one run waits on.
            synchronized(this)
            {
                notify();
            }
            return true;
        } else
        {
            return false;
        }
    }

    private void paintContent(Graphics g)
    {
        // Starting the timer lazily means a repaint after stopTimer begins ticking again from
        // zero.
        if(timer == null)
            startTimer();
        g.setColor(255, 255, 255);
        g.fillRect(posX, posY, width, height);
        g.setColor(0);
        g.setColor(0);
        g.setFont(AppConfig.defaultFont);
        // Anchor 17 is TOP | HCENTER; in mode 3 with an avatar, the avatar goes under the sign,
        // which moves to the top of the panel.
        if(MessengerScreen.prefs.avatarImage != null && mode == 3)
            g.drawImage(MessengerScreen.prefs.avatarImage, (posX + width) >> 1, (posY + 5 + 36) + 10, 17);
        if(messageIndex != 0)
            if(AppConfig.defaultFont.stringWidth(AppConfig.loginDomainList[messageIndex - 1]) <= posX + width)
                g.drawString(AppConfig.loginDomainList[messageIndex - 1], (posX + width) >> 1, (posY + height) - 20, 65);
            else
                drawWrappedText(AppConfig.defaultFont, g, AppConfig.loginDomainList[messageIndex - 1], posX + 5, (posY + height) - 120, 68, width, AppConfig.defaultFontHeight + 1, 0);
        if(MessengerScreen.prefs.avatarImage != null && mode == 3)
            TextUtil.drawImageCell(signImage, centerX, posY + 5, 42, 36, frame, g);
        else
            TextUtil.drawImageCell(signImage, centerX, centerY - 10, 42, 36, frame, g);
    }

    /**
     * Draws each wrapped line at the same x, moving down by lineHeight per line;
     * horizontalAlignment is passed as the anchor.
     */
    private static void drawWrappedText(Font font, Graphics g, String modelId, int x, int y, int horizontalAlignment, int width, int lineHeight, int clr)
    {
        g.setColor(clr);
        String lines[] = TextUtil.wrapText(modelId, width, font);
        for(int i = 0; i < lines.length; i++)
        {
            g.drawString(lines[i], x, y, horizontalAlignment);
            y += lineHeight;
        }

    }

    /**
     * Resets ticks and drops the timer so the next start creates a fresh one; does nothing when no
     * timer exists.
     */
    private void stopTimer()
        throws Exception
    {
        if(timer != null)
        {
            ticks = 0;
            timer.cancel();
            timer = null;
        }
    }

    public final void invoke(Object event)
    {
        try
        {
            WaitingScreen wsPanel = null;
            try
            {
                // If no screen named waiting is found, or the lookup throws, the timer is stopped
                // but the current tick is still processed.
                wsPanel = (WaitingScreen)MessengerScreen.findScreen("waiting");
                if(wsPanel == null)
                    stopTimer();
            }
            catch(Exception ex)
            {
                stopTimer();
            }
            // Called every 200 ms by the progress timer; gives up after 600 ticks
            if(event.equals("progressTimer"))
            {
                ticks++;
                // Modes 18 and 19 quit the application after 100 ticks, before the general 600
                // tick limit applies.
                if(ticks > 100 && (mode == 19 || mode == 18))
                {
                    Msn.instance.quit();
                    return;
                }
                if(ticks > 600)
                {
                    // The timeout event depends on the mode: mode 3 sends 52, modes 57 and 62 send
                    // 2, and any other mode sends 53.
                    if(mode == 3)
                    {
                        listener.handleEvent((byte)52, null);
                        stopTimer();
                        return;
                    }
                    if(mode == 57 || mode == 62)
                    {
                        listener.handleEvent((byte)2, null);
                        stopTimer();
                        return;
                    } else
                    {
                        listener.handleEvent((byte)53, null);
                        stopTimer();
                        return;
                    }
                }
                // dirtyGroups is checked first, so dirtyContacts is only examined when it is
                // false. An empty, ended room sends event 10 on every tick without stopping the
                // timer.
                if(MessengerScreen.prefs.dirtyGroups)
                {
                    ChatRoom chroom = MessengerScreen.session.room;
                    if(chroom.members.isEmpty() && chroom.ended)
                    {
                        listener.handleEvent((byte)10, null);
                    }
                } else
                if(MessengerScreen.prefs.dirtyContacts)
                {
                    ChatRoom chroom = MessengerScreen.session.room;
                    if(chroom == null)
                    {
                        stopTimer();
                        return;
                    }
                    // A room that was left sends event 9 once and ends the polling.
                    if(chroom.left)
                    {
                        listener.handleEvent((byte)9, null);
                        stopTimer();
                        return;
                    }
                }
                // The frame wraps after 7, giving an eight-cell cycle that the repaint then draws.
                frame++;
                if(frame > 7)
                    frame = 0;
                screen.repaint();
            }
        }
        catch(Exception exception)
        {
            // Any failure during a tick stops the timer, and errors raised while stopping it are
            // ignored.
            exception.printStackTrace();
            try
            {
                stopTimer();
            }
            catch(Exception ex) { }
        }
    }
}
