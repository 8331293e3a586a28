/*
 * Holds one list entry's data and paints it as a state icon plus a clipped label. It provides
 * name-based equality and two orderings for sorting. `setFields` turns every null string argument
 * into an empty string, so drawing and comparisons work on non-null fields.
 */
package pica;

import javax.microedition.lcdui.Graphics;

/**
 * List entry. Contains data, methods to draw label and icon, and
 * comparison helpers.
 */
public final class ListItem extends BaseRow
{
	public boolean visible = false;
	public boolean active = false;
	public boolean marked = false;
	
	public String name = "";
	public String url = "";
	public String title = "";
	public String dbid = "", note = "";
	public String sortKey = "";
	
	public byte iconKind, level;
	public boolean selected = false;
	
	public String label = "";
	public int priority = 999;
	
	public ListItem(String name, String url, String title, String sortTitle, 
		String dbid, String note, byte itemType, byte groupLevel)
	{
		setFields(name, url, title, sortTitle, dbid, note, itemType, groupLevel);
		this.text = dbid;
	}
	
	public final void setFields(String name, String url, String title, String sortTitle, String dbid,
		String note, byte iconKind, byte level)
	{
		try
		{
			this.name = (name == null ? "" : name);
			this.url = (url == null ? "" : url);					
			this.title = (title == null ? "" : title);	
			this.dbid = (dbid == null ? "" : dbid);
			
			this.sortKey = (sortTitle == null ? "" : sortTitle);
			
			this.iconKind = iconKind;
			this.level = level;
			
			this.note = (note == null ? "" : note);
			
			this.text = this.dbid;
		}
		catch (Exception ex)
		{
		}
	}
	
	public final void drawRow(Graphics g, int rowCenterY)
	{
		drawIcon(rowCenterY, iconKind, g, this);
	    // The full width is used only when every row fits and the list is not scrolled; otherwise
	    // the width is 11 pixels less. With textLeft 47 and a 176-pixel screen, that gives 128
	    // versus 117.
	    int availWidth = MainCanvas.currentScreen.rowCount <= 
	    	ScrollList.visibleRows && MainCanvas.currentScreen.topIndex <= 0 ?
		    	Pica.screenWidth - 1 - BaseRow.textLeft : Pica.screenWidth - 12 
		    	- BaseRow.textLeft;		
			
		g.setClip(BaseRow.textLeft, rowCenterY - Pica.fontHeight / 2, 
				availWidth - 1, BaseRow.baseline);
			
		// The item that is `Pica.networkTask` draws text at its own left offset instead of label
		// at textLeft.
		if (this != Pica.networkTask) g.drawString(label, BaseRow.textLeft,
			rowCenterY - Pica.fontHeight / 2,
		    Graphics.LEFT | Graphics.TOP);
		else g.drawString(text, left,
			    rowCenterY - Pica.fontHeight / 2, Graphics.LEFT
			    | Graphics.TOP);
			     
		g.setClip(0, 0, Pica.screenWidth, Pica.screenHeight);
	}
	
	private static void drawIcon(int rowCenterY, byte icnKind, Graphics g,
	    ListItem item)
	{
		int iY = rowCenterY - 8;
		int iX = BaseRow.iconX;
		// Marked items override iconKind: active ones use strip offset 16, inactive ones use
		// offset 0.
		if (item.marked && item.active)
		{
			Pica.drawClippedImage(g, iX, iY, Pica.stateImage, 16, 0, 16, 16);
			return;
		}
			
		if (item.marked && (!item.active))
		{
			Pica.drawClippedImage(g, iX, iY, Pica.stateImage, 0, 0, 16, 16);
			return;
		}
	
		// Kinds 4 to 9 map to strip offsets 64, 80, 96, 112, 128 and 112. Any other kind draws no
		// icon.
		switch (icnKind)
		{
			case 4 :
			Pica.drawClippedImage(g, iX, iY, Pica.stateImage, 64, 0, 16, 16);
			break;
		
			case 5 :
			Pica.drawClippedImage(g, iX, iY, Pica.stateImage, 80, 0, 16, 16);
			break;
	
			case 6 :
			Pica.drawClippedImage(g, iX, iY, Pica.stateImage, 96, 0, 16, 16);

			break;

			case 7 :
			Pica.drawClippedImage(g, iX, iY, Pica.stateImage, 112, 0, 16, 16);
			break;

			case 8 :
			Pica.drawClippedImage(g, iX, iY, Pica.stateImage, 128, 0, 16, 16);
			break;
	
			case 9 :
			Pica.drawClippedImage(g, iX, iY, Pica.stateImage, 112, 0, 16, 16);
			break;
		}
	}
		
	/**
	 * An item equals a String matching its name, or a `ListItem` with the same name; all other
	 * fields are ignored.
	 */
	public final boolean equals(Object obj)
	{
		if (obj == null) return false;
		
		if (obj instanceof String) return (name.equals((String) obj));
		else if (obj instanceof ListItem) return (name.equals(((ListItem) obj).name));
	    else return (false);
	}
	
	public final int compareBySortKey(ListItem b)
	{
		int icmp = 0;
		// Returns 0 if either key is null, though `setFields` keeps them non-null.
		if ((sortKey != null) && (b.sortKey != null))
		    icmp = sortKey.compareTo(b.sortKey);
		return (icmp);
	}
	
	public final int compareByPriority(ListItem b)
	{
		int ipr = 0;
		// Two items both left at the default priority 999 return 1 rather than 0. Otherwise the
		// result is the difference, so 5 against 10 gives -5 and the first item sorts first.
		if (priority == 999 && b.priority == 999) ipr = 1;
		else ipr = (priority - b.priority);
		
		return (ipr);
	}
}
