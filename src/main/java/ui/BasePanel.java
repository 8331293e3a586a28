/*
 * Abstract base for a drawable panel that keeps its owning screen, an optional MessengerScreen
 * handler, a title, a position and a size for subclasses to paint and react to input.
 */
package ui;

import javax.microedition.lcdui.Graphics;

import app.messenger.MessengerScreen;

public abstract class BasePanel
{

    protected BaseScreen screen;
    protected MessengerScreen handler;
    public short posX;
    public short posY;
    public String title;
    public short width;
    public short height;

    public BasePanel(BaseScreen screen, String title)
    {
        this.screen = screen;
        this.title = title;
    }

    public final void setHandler(MessengerScreen handler)
    {
        this.handler = handler;
    }

    protected abstract void paint(Graphics g);

    protected abstract boolean handleAction(byte b, int i);
}
