/*
 * Base for items listed on MainCanvas, holding the position, size and label used to find and
 * replace them.
 */
package ui;

import javax.microedition.lcdui.Graphics;

import app.messaging.MainScreen;

public abstract class Widget {
	
	protected MainScreen owner;
	protected MainCanvas canvas;
	public String label;

	public short x, y, width, height;

	public Widget(MainCanvas canvas, String label) {
		this.canvas = canvas;
		this.label = label;
	}

	public final void setOwner(MainScreen owner1) {
		this.owner = owner1;
	}	
	
	protected abstract void paint(Graphics g);

	/**
	 * Return true to keep the key from later widgets.
	 */
	protected abstract boolean handleKey(byte keyEvent, int key);

}
