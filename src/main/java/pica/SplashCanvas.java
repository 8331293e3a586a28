/*
 * Full-screen splash that shows a centred logo with a text line below it. start2 runs a thread
 * that waits on this canvas's monitor for up to 3 seconds, and a key press notifies it to end
 * early. The thread then calls Pica.showLoginScreen. The constructor stores the screen height in
 * Pica.spacing, which paint uses as the fill height.
 */
package pica;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class SplashCanvas extends Canvas implements Runnable {
    int screenWidth;
    
    /**
     * Full-screen mode is set before reading the size, so getHeight covers the whole screen.
     */
    SplashCanvas()
    {
        setFullScreenMode(true);

        // Get screen height/width from the system
        //----------
        screenWidth = this.getWidth();
        Pica.spacing = this.getHeight();
        
    }
    
    public final void run()
    {
        
        try
        {
            // wait and notify both need this monitor held, and keyPressed uses the same object.
            synchronized(this)
            {
                // Wait up to 3 seconds or until a key press notifies
                //---------------
                this.wait(3000);
            }
        }
        catch(InterruptedException interruptedException)
        {
        }
        
        // Reached after a timeout, a notify or an interrupt alike.
        Pica.showLoginScreen();
    }
    
    public final void start2()
    {
        new Thread(this).start();
    }
    
    protected final void paint(Graphics g)
    {
        // Clear screen
        //-------------
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, Pica.spacing);
        
        // Center logo
        g.drawImage(Pica.logoImage,
                (screenWidth - Pica.logoImage.getWidth()) >> 1,
            (Pica.spacing - Pica.logoImage.getHeight()) >> 1,
                Graphics.TOP | Graphics.LEFT);
                                  
                                  g.setColor(0, 0, 0);
            // Centred horizontally, placed 15px below the logo's bottom edge.
            g.drawString(Pica.strings[169], (screenWidth / 2) - (Pica.font.stringWidth(Pica.strings[169]) / 2), ((Pica.spacing / 2) + (Pica.logoImage.getHeight() / 2)) + 15, Graphics.TOP | Graphics.LEFT);
    }
    
    protected final void keyPressed(int keyCode)
    {
        // Wake the waiting splash thread
        synchronized(this)
        {
            // When no thread is waiting, this has no effect.
            this.notify();
        }
    }
    
}
