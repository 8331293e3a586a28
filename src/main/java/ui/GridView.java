/*
 * Lays out Contact entries in a scrolling grid of at most three columns, paints each cell as an
 * icon over a centred title, and moves a cursor with the keypad. loadImages must run before
 * construction, because the constructor sizes cells from iconImage. layout derives columns, rows
 * and gaps from the current items, so it has to run after they change and before paint. In the
 * shared ItemEntry, padding is the index of the highlighted item and index is the first visible
 * row. Key handling updates both, recomputes y and reports scroll offsets or edge hits to the
 * owner through handleEvent.
 */
package ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import core.AppConstants;
import core.TextUtils;
import app.messaging.MainScreen;

public final class GridView extends Widget
{
	public static Image iconImage;
	private static Image borderImage;
    /**
     * Original y of the grid; y moves with scrolling while top stays as the reference.
     */
    public short top;
    private short left;
    private int cellWidth;
    private int rowHeight;
    private Vector items;
    public core.ItemEntry scroll;
    /**
     * Viewport size fixed at construction; layout and paint use these because getContentHeight
     * overwrites the inherited height.
     */
    public short width2;
    public short height2;
    private int pageRows;
    private int columnGap;
    private int rows;
    private Image highlightImage[];
    private static Image cornerImages[];
    private int offsetX;
    private int offsetY;
    private int padTop = 0;
    private int gridWidth;
    private int columns;
    public int color = 0xEAF9FF;
    private int rowGap;
    private int iconHeight;
    private int lineHeight;


	public GridView(core.ItemEntry scrollState, MainCanvas owner, String name, short x, short y, short gridWidth, short gridHeight)
	{
		super(owner, name);
        scroll = scrollState;


		this.x = left = x;
		this.y = top = y;
		this.width = width2 = gridWidth;
		this.height = height2 = gridHeight;
		iconHeight = iconImage.getHeight();
		lineHeight = iconImage.getHeight();
		items = new Vector();
		cellWidth = lineHeight + padTop;
		rowGap = 0;
		columns = gridWidth / cellWidth;
		// Row height is the icon, 2 px, one small-font line and 6 px above and below; a 40 px icon
		// with a 14 px font gives 68.
		rowHeight = iconHeight + 2 + AppConstants.smallFontHeight + rowGap + 6*2;
		pageRows = gridHeight / rowHeight;
		offsetY = y + 2;
	}

	/**
	 * Takes only the item vector; cursor and scroll position still come from the ItemEntry given
	 * to the constructor.
	 */
	public final void setSource(core.ItemEntry scrollState)
	{
        items = scrollState.items;
	}


	public final void layout()
	{
		int watermarkY = 0;
	    for (int i=0; i < items.size(); i++)
	    {
	    	Contact ce = (Contact)items.elementAt(i);
	    	String title = ce.displayName;
	    	int tw = AppConstants.smallFont.stringWidth(title);
	    	if (tw > watermarkY)
	    	{
	    		watermarkY = tw;
	    	}
	    }

	    // Fits icon-height cells across the width, caps them at 3 columns, then widens each cell
	    // to share the width; 176 px with 40 px cells gives 4, capped to 3, so cellWidth becomes
	    // 58.
	    columns = width2 / cellWidth;
	    if (columns > 3)
	    {
	    	columns = 3;
	    }

	    cellWidth = width2 / columns;
	    if (items.size() % columns == 0)
	    {
	    	rows = items.size() / columns;
	    }
	    else
	    {
		    rows = items.size() / columns + 1;
	    }
	    // Leftover width becomes the gap between columns and offsetX centres the grid; with 176
	    // and 58 the gap is 0, gridWidth 174 and offsetX 1.
	    columnGap = width2 % cellWidth / columns;
	    gridWidth = columns * (cellWidth + columnGap);
	    offsetX = (width2 - gridWidth) >> 1;
	    // When all rows fit in the height less 6 px, the spare space becomes rowGap; a height of
	    // 250 with 3 rows of 68 gives 244/3 - 68 = 13.
	    if (rows * rowHeight < height2 - 6)
	    {
	    	rowGap = (height2 - 6) / rows - rowHeight;
	    }
	}


	/**
	 * Counts all rows plus two rowGaps and stores the result in the inherited height; with the
	 * numbers above, 13 + 204 + 13 = 230.
	 */
	public final int getContentHeight()
	{
	    height = (short)(rowGap + (rows * rowHeight + rowGap));
		return height;
	}

	/**
	 * A load failure is only printed, which leaves the images null for the constructor and paint.
	 */
	public static void loadImages()
	{
		try
		{
            iconImage = TextUtils.loadBigImage("main");
			borderImage = TextUtils.loadBigImage("main_border");
			cornerImages = new Image[] {
					TextUtils.loadBigImage("main_leftup"),
					TextUtils.loadBigImage("main_leftdown"),
					TextUtils.loadBigImage("main_rightup"),
					TextUtils.loadBigImage("main_rightdown")};
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}


    private void paintBackground(Graphics g)
    {
        g.setColor(color);
        g.fillRect(left, top, width2, height2);
    }

	protected final void paint(Graphics g)
	{
		g.setFont(AppConstants.smallFont);
		int old_cx = g.getClipX();
		int old_cy = g.getClipY();
		int old_cw = g.getClipWidth();
		int old_ch = g.getClipHeight();

		// Drawing is confined to the grid, and the caller's clip saved above is restored at the
		// end.
		g.setClip(left, top, width2, height2);
		paintBackground(g);
		highlightImage = MenuPanel.createFrame
				(borderImage, cornerImages[0].getWidth(), cornerImages[0].getHeight(), cellWidth, rowHeight, 0x16B9EF, (byte)1);


	    // Starts at the first item of the first visible row; items below the viewport are still
	    // drawn but fall outside the clip.
	    for (int i=scroll.index*columns; i < items.size(); i++)
	    {
			Object contact = items.elementAt(i);

			int item_y = i / columns;
			int item_x = i % columns;


	        Contact ce = (Contact)contact;
	    	String title = ce.displayName;
	    	// Titles get 20 px less than the cell; an over-wide displayName gives way to altText
	    	// when one is present.
	    	if (AppConstants.smallFont.stringWidth(title) > cellWidth - 20)
	    	{
	    		if (ce.altText == null || ce.altText.length() == 0)
	    		{
		    		title = TextUtils.ellipsize(cellWidth - 20, g.getFont(), ce.displayName);
	    		}
	    		else
	    		{
	    			title = ce.altText;
	    			if (AppConstants.smallFont.stringWidth(title) > cellWidth - 20)
	    			{
			    		title = TextUtils.ellipsize(cellWidth - 20, g.getFont(), ce.altText);
	    			}
	    		}
	    	}



	    	// The cursor cell gets a rounded fill, a frame and white text, except while
	    	// settings.fetching is set.
	    	if (!MainScreen.settings.fetching && scroll.padding == i)
	    	{
	    		g.setColor(color);
                int lx = offsetX + item_x * (cellWidth + columnGap) + (columnGap >> 1);
                int ly = offsetY + item_y * (rowHeight + rowGap) - scroll.index * rowHeight;
	    		g.fillRoundRect(
	    				lx,
	    				ly,
	    				cellWidth, rowHeight, 10, 10);
	    		g.setColor(color);
	    		MenuPanel.drawFrame(
					g,
					cornerImages,
					highlightImage,
			    	lx,
		    		ly,
		    		(byte)1);
	    		g.setColor(0xFFFFFF);
	    	}
	    	else
    			g.setColor(0x98DB);

	        // Because + binds tighter than >>, the centre offset is (columnGap + cellWidth) / 2,
	        // which is 29 for a 58 px cell; the title sits just under the icon.
	        g.drawString(title,	offsetX + item_x * (cellWidth + columnGap) + (columnGap + cellWidth >> 1),
	    					offsetY + item_y * (rowHeight + rowGap) -
	        				scroll.index * rowHeight + 6 + iconHeight,
	                  Graphics.HCENTER | Graphics.TOP);

     	    // A shared icon from settings replaces the per-item icons and is given the item index,
     	    // where the other branches pass a fixed 0, 1 or 2.
     	    if(MainScreen.settings.gridData.icon != null)
                {
            	TextUtils.drawAligned(
            			g,
            			MainScreen.settings.gridData.icon,
            			offsetX + item_x * (cellWidth + columnGap) +
            				(columnGap + cellWidth >> 1),
            			offsetY + item_y * (rowHeight + rowGap) -
            				scroll.index * rowHeight + 6,
            			i,
            			MainScreen.settings.gridData.icon.getHeight(),
            			MainScreen.settings.gridData.icon.getHeight(),
            			1);
        	}
     	    else
     	    {
         	    if(ce.iconKey.equals(AppConstants.countOne))
         	    {
         	    	TextUtils.drawAligned(
         	    			g,
         	    			iconImage,
         	    			offsetX + item_x * (cellWidth + columnGap) +
         	    				(columnGap + cellWidth >> 1),
         	    			offsetY + item_y * (rowHeight + rowGap) -
         	    				scroll.index * rowHeight + 6,
         	    			1,
         	    			iconImage.getHeight(),
         	    			iconImage.getHeight(),
         	    			1);
         	    }
         	    else
         	    {
            	if(ce.statusCode.equals("0"))
            	{
                	TextUtils.drawAligned(
                			g,
                			iconImage,
                			offsetX + item_x * (cellWidth + columnGap) +
                				(columnGap + cellWidth >> 1),
                			offsetY + item_y * (rowHeight + rowGap) -
                				scroll.index * rowHeight + 6,
                			0,
                			iconImage.getHeight(),
                			iconImage.getHeight(),
                			1);            		
            	}
            	else
            	{
                	TextUtils.drawAligned(
                			g,
                			iconImage,
                			offsetX + item_x * (cellWidth + columnGap) +
                				(columnGap + cellWidth >> 1),
                			offsetY + item_y * (rowHeight + rowGap) -
                				scroll.index * rowHeight + 6,
                			2,
                			iconImage.getHeight(),
                			iconImage.getHeight(),
                			1);            		
            	}
         	    }
     	    }
	    }

		g.setClip(old_cx, old_cy, old_cw, old_ch);
	}


	/**
	 * Handles only state 0 and returns true for every key; the codes -1 to -5 act like digits 2,
	 * 8, 4, 6 and 5.
	 */
	protected final boolean handleKey(byte state, int keyCode)
    {
		if (state == 0)
		{
			switch (keyCode)
			{
				case Canvas.KEY_NUM2:
				case -1:
					moveUp();
					break;
				case Canvas.KEY_NUM8:
				case -2:
					moveDown();
					break;
				case Canvas.KEY_NUM4:
				case -3:
					moveLeft();
					break;
				case Canvas.KEY_NUM6:
				case -4:
					moveRight();
					break;
				case Canvas.KEY_NUM5:
				case -5:
					selectCurrent();
					break;
				case Canvas.KEY_NUM7:
					pageDown();
					break;
				case Canvas.KEY_NUM1:
					pageUp();
					break;
				case Canvas.KEY_NUM3:
					moveHome();
					break;
				case Canvas.KEY_NUM9:
					moveEnd();
					break;

			}

			// Scrolls by whole rows; the owner then gets event 21 with top - y, which is index *
			// rowHeight (136 at index 2 with 68 px rows), but select keys send no such event.
			y = (short)(top + (short)(-1 * (short)(scroll.index * rowHeight)));
			
			if (owner != null && keyCode != Canvas.KEY_NUM5 && keyCode != -5)
			{
				owner.handleEvent((byte) 21, new Integer(top - y));
			}
		}
		return true;
    }

	private void selectCurrent()
	{
		if (owner != null)
		{
			Contact ri = (Contact)items.elementAt(scroll.padding);
			owner.handleEvent((byte) 9, ri);
		}
	}

	/**
	 * From item 0 the cursor wraps to the last item and the view jumps to the last page; otherwise
	 * it steps back one item and scrolls up when the cursor leaves the first visible row.
	 */
	private void moveLeft()
	{
		if (scroll.padding > 0)
		{
			scroll.padding--;
			if (scroll.padding / columns < scroll.index && scroll.index > 0)
			{
				scroll.index--;
			}
		}
		else
		{
			scroll.padding = items.size() - 1;
			if (pageRows < rows)
			{
				scroll.index = rows - pageRows;
			}
		}
	}

	/**
	 * From the last item the cursor wraps to item 0 and the view goes to the top.
	 */
	private void moveRight()
	{
		if (scroll.padding < items.size() - 1)
		{
			scroll.padding++;
			if (scroll.padding / columns >= scroll.index + pageRows)
			{
				scroll.index++;
			}
		}
		else
		{
			scroll.padding = 0;
			scroll.index = 0;
		}
	}

	/**
	 * In the first row nothing moves and only an edge event may be sent.
	 */
	private void moveUp()
	{
		if (scroll.padding / columns == 0)
		{
			sendEdgeEvent(true);
			return;
		}

		scroll.padding -= columns;
		if (scroll.padding > items.size() - 1)
		{
			scroll.padding = items.size() - 1;
		}
		if (scroll.padding / columns < scroll.index && scroll.index > 0)
		{
			scroll.index--;
		}
	}

	/**
	 * Reports the top (true) or bottom (false) edge as event 28, only when an owner is set and
	 * settings.historyList is not empty.
	 */
	private void sendEdgeEvent(boolean top)
	{
		if (owner != null && MainScreen.settings.historyList.size() > 0)
		{
			owner.handleEvent((byte) 28, new Boolean(top));
		}
	}

	/**
	 * With no item directly below, the cursor wraps to its column in the first row; with 7 items
	 * in 3 columns, cursor 5 gives 8 >= 7, so it becomes 2.
	 */
	private void moveDown()
	{
		if (scroll.padding + columns >= items.size())
		{
			scroll.padding %= columns;
			scroll.index = 0;
			return;
		}

		scroll.padding += columns;
		if (scroll.padding / columns + 1 > rows)
		{
			scroll.padding %= columns;
		}
		if (scroll.padding > items.size() - 1)
		{
			scroll.padding = items.size() - 1;
		}
		if (scroll.padding / columns >= scroll.index + pageRows)
		{
			scroll.index++;
		}
	}

	private void moveHome()
	{
		if (scroll.padding / columns == 0)
		{
			sendEdgeEvent(true);
			return;
		}
		scroll.padding %= columns;
		scroll.index = 0;
	}

	/**
	 * Always reports the bottom edge first, then shows the last page, with index floored at 0 when
	 * every row fits on one page.
	 */
	private void moveEnd()
	{
		sendEdgeEvent(false);
		scroll.padding = items.size() - 1;
		scroll.index = rows - pageRows;
		if (scroll.index < 0)
		{
			scroll.index = 0;
		}
	}

	/**
	 * At index 0 this only reports the top edge; otherwise the view and the cursor move up one
	 * page, each floored at 0.
	 */
	private void pageUp()
	{
		if (scroll.index == 0)
		{
			sendEdgeEvent(true);
			return;
		}
		scroll.index -= pageRows;
		if (scroll.index < 0)
		{
			scroll.index = 0;
		}
		scroll.padding -= pageRows * columns;
		if (scroll.padding < 0)
		{
			scroll.padding = 0;
		}
	}

	/**
	 * With 10 rows and 3 per page, index 6 becomes 9 and is clamped to 7; the cursor moves 9 items
	 * and is clamped to the last one.
	 */
	private void pageDown()
	{
		if (scroll.index == rows - pageRows)
		{
			sendEdgeEvent(false);
			return;
		}
		// While fetching, the cursor is reset to 0 and the bottom edge is reported, and the page
		// advance below still runs from there.
		if (MainScreen.settings.fetching)
		{
			scroll.padding = 0;
			sendEdgeEvent(false);
		}
		scroll.index += pageRows;
		scroll.padding += pageRows * columns;
		if (scroll.padding > items.size() - 1)
		{
			scroll.padding = items.size() - 1;
		}
		if (scroll.index > rows - pageRows)
		{
			scroll.index = rows - pageRows;
		}
		if (scroll.index < 0)
		{
			scroll.index = 0;
		}
	}

	/**
	 * Delegates to the constructor's ItemEntry rather than to items.
	 */
	public final Contact getItem(int index)
	{
		return scroll.itemAt(index);
	}

	public final int getCursor()
	{
		return scroll.padding;
	}

	/**
	 * Scrolls down until the cursor row is visible, then back up so the view never passes the last
	 * page, and recomputes y without notifying the owner. With cursor 10, 3 columns and 3 rows per
	 * page, the cursor is on row 3, so index 0 becomes 1.
	 */
	public final void clampScroll()
	{
		while (scroll.padding / columns + 1 > pageRows + scroll.index)
		{
			scroll.index++;
		}

		while (scroll.index > rows - pageRows)
		{
			scroll.index--;
		}

		if (scroll.index < 0) scroll.index = 0;
		
		y = (short)(top + (short)(-1 * (short)(scroll.index * rowHeight)));

	}
}
