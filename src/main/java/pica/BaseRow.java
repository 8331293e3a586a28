package pica;

import javax.microedition.lcdui.Graphics;

/**
 * Generalized row. Supports painting.
 */
public class BaseRow
{
	/** Row height. */
	public static int baseline = Pica.rowHeight;
	
	/** Left margin */
	public static int margin = 5;

	/** Text left edge */
	public static int textX = 16 + margin + 5;

	/** Icon left edge */
	public static int iconX = 16 + margin;

	/** Indent for textual elements. */
	public static int textLeft = 16 + margin + 5 + 16 + 5;

	public int left = textLeft;
	
	public String text = "";
	public String hint = "";
	public String tag = null;
	public String subtitle = "";
	public String caption = "";	
	
	/** Draws the icon and caption centred on the given y. */
	public void drawRow(Graphics g, int baseline)
	{
		Pica.drawClippedImage(g, margin, baseline - 8, Pica.stateImage, 64, 0, 16, 16);
		g.drawString(caption, textX, baseline - Pica.fontHeight / 2, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, Pica.screenWidth, Pica.screenHeight);
	}
}
