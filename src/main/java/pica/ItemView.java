package pica;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A row that shows either a centred image or a name with the number of
 * items in its sorted child list.
 */
public final class ItemView extends BaseRow 
{
	public Image icon = null;
	public String label, detail, info, note;
	boolean selected = false;

	/**
	 * These read Pica.strings when the class is initialised, so the strings must be loaded before
	 * ItemView is first used.
	 */
	public static final String labelSelected = Pica.strings[15];
	public static final String labelUnselected = Pica.strings[16];
	public static final String labelHint = Pica.strings[18];
	public SortedList children = null;
	public String name = ""; // Name of element
	public byte kind; // Type of element

	/** Constructor for views with images */
	public ItemView(Image pic, byte kind, String index, String label,
		String detail, String url, String date, String users) 
	{
		// This constructor leaves name as "", so equals treats any two image views of the same
		// kind as equal.
		this.icon = pic; this.kind = kind;
		this.label = label; this.detail = detail;
		this.info = date; this.note = users;
		children = new SortedList();
	}

	/** Constructor for named views */
	public ItemView(String name, byte kind) 
	{
		this.name = name;
		this.kind = kind;
		children = new SortedList();
	}

	/* Paints the row: the image for kinds 18, 9, 16 and 17, else the name */
	public final void drawRow(Graphics g, int y) 
	{
		ScrollList addressBook = children;
		// Kinds 18, 9, 16 and 17 draw icon, which only the image constructor sets.
		if (kind != 18 && kind != 9
			&& kind != 16 && kind != 17) 
		{
			// Draw the name and the number of child items
			String caption = name+"("+addressBook.getItemCount()+")";
			if( selected )
			{ Pica.drawClippedImage(g, margin, y-8, Pica.stateImage, 32, 0, 16, 16); }
			else
			{ Pica.drawClippedImage(g, margin, y-8, Pica.stateImage, 48, 0, 16, 16); }
			g.drawString(caption, textX, y-Pica.fontHeight/2, Graphics.TOP|Graphics.LEFT);
		} 
		else 
		{
			// Draw the image centred
			int px = (Pica.screenWidth-margin-icon.getWidth())/2;
			Pica.drawClippedImage(g, px, y-8, icon, 0, 0, 
						icon.getWidth(), icon.getHeight());
		}
	}
	
	/**
	 * Returns 'true' if the other object is a String and whose value is equal
	 * to the value of the 'name' field of this object OR if the other object
	 * is an ItemView with an equal 'name' and the same 'kind'.
	 */
	public final boolean equals(Object other) 
	{
		if (other == null) { return false; }

		// A String matches on name alone, ignoring kind.
		if( other instanceof String )
		{ return name.equals((String)other); }
		else if( other instanceof ItemView )
		{ if((name.equals(((ItemView)other).name)) && kind == ((ItemView)other).kind) { return true; } else { return false; } }
		else { return false; }
	}
}
