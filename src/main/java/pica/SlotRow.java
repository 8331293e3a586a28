package pica;

import javax.microedition.lcdui.Graphics;

/**
 * Row with layout and focus state.
 */
public class SlotRow extends BaseRow
{
	public int minHeight = ScrollList.margin;
	
	public int rowY;
	
	public int focusIndex = -1;
	
	public boolean visible = true;
	
	public int scrollOffset = 0;
	
	public byte level;
	
	/** At least 16, otherwise the font height plus one. */
	int iconOffset = Pica.fontHeight < 16 ? 16 : Pica.fontHeight + 1;
		
	public void drawSlot(Graphics g, int y) { }
}
