package pica;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/** A special screen that displays text items on paging screen */
public final class PagedListScreen extends ScrollList 
{
	/**
	 * Computed once at class initialisation from Pica.fontHeight.
	 */
	public static int rowHeight2 = Pica.fontHeight+4;
	private int selectedIndex=0, scrollY=0, totalHeight=0, savedTotal=0;
	public Vector savedItems = null;
	public boolean loaded = false;
	public int footerHeight=0;
	public boolean showError = false;
	private Command restoreCommand;
	private Command copyUrlCommand;
	private Command copyPageCommand;
	public String currentUrl = "";
	public String title = "";
	public String previousUrl="";
	private Command okCommand;
	private Command cancelCommand;
	
	// Constructor
	public PagedListScreen() 
	{
		super(Pica.screenHeight);
	}
	
	/** Creates the commands of this screen and adds them to the canvas */
	public final void onItemTap(MainCanvas v, int x) 
	{
		// ok and cancel are not added to the canvas; showHelp hands them to its alert.
		okCommand = new Command(Pica.strings[0], Command.SCREEN, 1);
		cancelCommand = new Command(Pica.strings[1], Command.BACK, 0);
		restoreCommand = new Command(Pica.strings[202], Command.BACK, 0);
		copyUrlCommand = new Command(Pica.strings[203], Command.SCREEN, 0);
		copyPageCommand = new Command(Pica.strings[204], Command.SCREEN, 1);
		((Canvas)v).addCommand(restoreCommand);
		((Canvas)v).addCommand(copyUrlCommand);
		((Canvas)v).addCommand(copyPageCommand);
		((Canvas)v).setCommandListener(v);
	}

	/** Removes the commands added by onItemTap */
	public final void onItemPress(MainCanvas v, int x) 
	{
		okCommand = null;
		cancelCommand = null;
		if (restoreCommand != null) { ((Canvas)v).removeCommand(restoreCommand); }
		if (copyUrlCommand != null) { ((Canvas)v).removeCommand(copyUrlCommand); }
		if (copyPageCommand != null) { ((Canvas)v).removeCommand(copyPageCommand); }
		copyPageCommand = null;
		restoreCommand = null;
		copyUrlCommand = null;
	}

	/** Executes commands for this screen */
	public final void onCommand(Command c) 
	{
		System.gc();
		if (c == restoreCommand) { restoreState(); } 
		else if (c == copyUrlCommand) 
		{
			if (Settings.pageUrl != null && Settings.pageUrl.length() > 0) 
			{ Pica.openLink((byte) 0, Settings.pageUrl, (byte) -1, null); }
		} 
		else if (c == copyPageCommand) 
		{
			if (Pica.browser.caption != null && Pica.browser.caption.length() > 0)
			{ Pica.openLink((byte) 0, Pica.browser.caption, (byte) -1, null); }
		} 
		else if (c == okCommand) 
		{
			Pica.historyStack.current.checked = true;
			Pica.statusBar.switchTo(Pica.status);
			Pica.display.setCurrent(Pica.statusBar);
		}
		else if (c == cancelCommand) 
		{ Pica.display.setCurrent(Pica.statusBar); }
	}
	
	/** Draws a scrollbar and all the items on the current page */
	public final void paint(Graphics g) 
	{
		// Draw content of the page
		topIndex = -1;
		if (items == null) { return; }
		// topIndex ends as the first enabled item drawn, or -1 when none is visible.
		for (int index = 0; index < items.size(); index++) 
		{
			SendScreen e = (SendScreen)items.elementAt(index);
			if (index == selected) { e.sent = true; } 
			else { e.sent = false; }
			// selectedIndex holds an item's bottom y and offsetX its height; each extra depth line
			// adds offsetX+gap. An item is drawn when it overlaps scrollY to
			// scrollY+contentHeight+offsetX.
			if (e.selectedIndex+((e.depth-1)*(e.offsetX+ScrollList.gap)) > scrollY 
				&& e.selectedIndex < scrollY+ScrollList.contentHeight+e.offsetX) 
			{
				if( e.enabled ) { topIndex = (topIndex==-1 ? index : topIndex); }
				e.drawBody(g, selectedIndex, scrollY);
			}
		}
		// Draw the status bar
		fillStatusBar(g, 0, Pica.screenHeight-rowHeight2, Pica.screenWidth, footerHeight);
		if (totalHeight > ScrollList.contentHeight) 
		{
			int originStart = Pica.screenHeight-20-22; // scrollbar track height
			int scrollX  = (scrollY*originStart)/totalHeight;
			// With a track of 278 (viewHeight 320), totalHeight 1000, scrollY 300 and
			// contentHeight 250 give a thumb at 83 of length 69.
			int offsetX  = (ScrollList.contentHeight*originStart)/totalHeight;
			drawRow(g, Pica.screenWidth-11, 31, 10, 
			Pica.screenHeight-20-22, 
			totalHeight, 
			ScrollList.contentHeight,
			scrollX, 
			offsetX);
			// Draw arrow buttons
			g.setColor(0);
			drawArrows(g, Pica.screenWidth-11, 20, (Pica.screenHeight-11));
		}
	}
	
	/** Lays out the items in lines and computes the total height */
	public final void layoutItems2() 
	{
		// Layout items
		int rowNum = 0, maxH = 0;
		// rowOfs is the next x on the current line and y the bottom of that line.
		int rowOfs = ScrollList.margin, y = ScrollList.gap;
		for (int index = 0; index < items.size(); index++) 
		{
			SendScreen e = (SendScreen)items.elementAt(index);
			if (e.action == 5) 
			{
		        // Start a new line
				rowNum++; rowOfs = ScrollList.margin; 
				y += ScrollList.gap;
				maxH = 0; e.rowHeight = rowOfs; e.selectedIndex = y;
			} 
			else if (rowOfs != ScrollList.margin && rowOfs+e.offsetY > ScrollList.listHeight) 
			{
		        // Wrap to a new line when the item doesn't fit
				rowNum++; e.rowHeight = ScrollList.margin; 
				// Only a line that already holds an item wraps, so an item wider than listHeight
				// still gets a line of its own.
				maxH = e.offsetX; y = y + maxH + ScrollList.gap;
				e.selectedIndex = y; e.position = rowNum;
				if (e.enabled) { rowOfs = e.rowHeight + e.offsetY + ScrollList.margin; } 
				else 
				{ 
					// A disabled item fills the rest of the line so the next item wraps, and its
					// extra depth lines push y down.
					rowOfs = ScrollList.listHeight;
					y += (e.depth-1)*(e.offsetX + ScrollList.gap );
				}
			} 
			else 
			{
				if (e.offsetX > maxH) 
				{
		            // Move the earlier items of this line to the taller item's position
					y = y - maxH + e.offsetX; maxH = e.offsetX;
					for (int nj = index-1; nj >= 0; nj--)
					{
						SendScreen sd = (SendScreen)items.elementAt(nj);
						if (sd.position != rowNum) { break; }
						sd.selectedIndex = y;
					}
				}
				// Set the next position
				e.rowHeight = rowOfs; e.selectedIndex = y; e.position = rowNum;
				if (e.enabled) { rowOfs = rowOfs + e.offsetY + ScrollList.margin; }
				else 
				{
					rowOfs = ScrollList.listHeight;
					y += (e.depth-1)*(e.offsetX + ScrollList.gap);
		        }
			}
		}
		// The bottom of the last line, used for paging and the scrollbar.
		totalHeight = y;
		if (selected >= 0 && selected < getItemCount()) 
		{
			SendScreen e = (SendScreen)items.elementAt(selected);
			// A selection left on an item that cannot take focus is cleared.
			if (e != null) { if (!isSelectable(e)) { selected = -1; } }
		}
	}
	
	/**
	 * Moves the selection up to the previous selectable item. When the
	 * selected or the scanned item starts above the visible area, the
	 * page scrolls up by 20 instead.
	 */
	public final void moveUp() 
	{
		SendScreen e, d;
		if (items == null) { return; }
		// Nothing can be selected in an empty list
		if (items.size() == 0) 
		{ selected = -1; return; }
		// Scroll up if the selected item starts above the visible area
		int ndx = 0;
		if (selected != -1) 
		{
			e = (SendScreen)items.elementAt(selected);
			ndx = e.selectedIndex-e.offsetX;
			// While the selected item's top is above the view, up only scrolls by 20 and keeps the
			// selection.
			if (ndx < scrollY) { scrollY -= 20; return; }
		}
		// Already at the first item
		if (selected == 0) { return; }
		// Start from the item before the selection
		if (selected == -1) { ndx = 0; }
		else { selected = ndx = selected-1; }
		// Scan backwards for an item that can take the selection
		for (int j = ndx; j >= 0; j--) 
		{
			// selected was already decreased; the increments here and below undo that when
			// scrolling or when nothing selectable is found.
			d = (SendScreen)items.elementAt(j);
			if (d.selectedIndex-d.offsetX < scrollY) 
			{
			// Don't try to select invisible items
			// Scroll up.
			scrollY -= 20;
		    if (selected != -1) { selected++; }
			return;
			}
			if (isSelectable(d)) 
			{
				// Yes it could GET the focus.
				selected = j;
				return;
			}
		}
    	if (selected != -1) { selected++; }
    }
	
	/** Moves the selection down to the next selectable item. When the
     *  selected or the scanned item reaches below the visible area, the
     *  page scrolls down by 20 instead. */
 	public final void moveDown() 
	{
		SendScreen e, d;
		if (items == null) { return; }
		// Nothing can be selected in an empty list
		if (items.size() == 0) { selected = -1; return; }
		// Scroll down if the selected item reaches below the visible area
		int ndx = 0;
		if (selected != -1) 
		{
			e = (SendScreen)items.elementAt(selected);
			ndx = e.selectedIndex+((e.depth-1)*(e.offsetX+ScrollList.gap));
			if (ndx > scrollY+ScrollList.contentHeight) 
			{
				scrollY += 20;
				return; 
			}
		}
		// Already at the last item
		if (selected == items.size()-1) { return; } // hit end
		// As in moveUp, the early increment is undone when scrolling or at the end, so a selection
		// of -1 comes back as -1.
		ndx = ++selected;
		for (int j = ndx; j < items.size(); j++)
		{
			d = (SendScreen)items.elementAt(j);
			ndx = d.selectedIndex+((d.depth-1)*(d.offsetX+ScrollList.gap));
			if (ndx > scrollY+ScrollList.contentHeight) 
			{
				// Scroll down
				scrollY += 20;
				selected--;
				return;
			}
			if (isSelectable(d)) { selected = j; return; }
		}
		selected--; // hit end
	}

	/** Executes the selected row's action */
	public final void onShown() 
	{
		SendScreen e = (SendScreen)getSelected();
		if (e == null) { return; }
		// While the error bar is shown, selecting does nothing.
		if (showError) { return; }
		// Form fields are activated, other items dispatched
		if (e instanceof FormField) { ((FormField)e).activate(); }
		else { e.dispatch(); }
	}

	/** Lays the page out again after items were added, and repaints it when shown */
	public final void refresh() 
	{
		layoutItems2();
		Pica.statusBar.refreshIfCurrent(this);
	}

	/** Starts an empty page, keeping the old items when the browser caches pages */
	public final void reset() 
	{
		if (items != null && items.size() > 0) 
		{
			// Only one earlier page is kept: older saved items are emptied, and the current ones
			// are saved only when the browser caches pages.
			if (savedItems != null) 
			{ savedItems.removeAllElements(); savedItems = null; savedTotal = 0; }
			if (Pica.browser.enabled) { savedItems = items; }
			items = null; savedTotal = totalHeight; totalHeight = 0;
		}
		// restoreState goes back to this address.
		previousUrl = currentUrl;
		items = new Vector();
		selectedIndex = 0; scrollY = 0; selected = -1;
		System.gc();
	}

	/** Moves the current page up by the size of the screen */
	public final void pageUp() 
	{
		// scrollY 500 and contentHeight 250 give 270, leaving 20 units of overlap; anything up to
		// contentHeight goes to 0.
		if (scrollY-ScrollList.contentHeight > 0) 
		{ scrollY = scrollY-ScrollList.contentHeight+20; } 
		else { scrollY = 0; }
		int c = findFirstSelectable();
		// With no selectable item below the top (-1), the selection is cleared.
		if (selected > c) { selected = c; }
	}

	/** Moves the current page down by the size of the screen */
	public final void pageDown() 
	{
		// scrollY 0, contentHeight 250 and totalHeight 1000 give 230; near the end it stops at
		// totalHeight-contentHeight.
		if (scrollY+ScrollList.contentHeight < totalHeight-ScrollList.contentHeight) 
		{ scrollY = scrollY+ScrollList.contentHeight-20; } 
		else { scrollY = Math.max(0, totalHeight-ScrollList.contentHeight); }
		int c = findFirstSelectable();
		// A result of -1 never raises the selection, so it stays as it was.
		if (selected < c) { selected = c; }
	}

	/** Finds the first selectable item below the scroll position */
	private int findFirstSelectable() 
	{
		int count = items.size();
		for (int index = 0; index < count; index++) 
		{
			SendScreen item = (SendScreen)items.elementAt(index);
			// Only items whose top lies strictly below scrollY count.
			if (item.selectedIndex-item.offsetX > scrollY && isSelectable(item))
			{ return index; }
		}
		return -1;
	}

	/** Shows an alert with the ok and cancel commands */
	public final void showHelp() 
	{
		// The commands are non-null only between onItemTap and onItemPress.
		ScrollList.showAlert(Pica.strings[35],
			Pica.statusText+Pica.strings[230], okCommand, cancelCommand);
	}

	/**
	 * Tells whether the item can take the selection. Items with action
	 * 32, 1, 4 or 5 cannot; items with action 3 only when one of their
	 * two texts is not empty.
	 */
	private static boolean isSelectable(SendScreen item) 
	{
		if (item.action == 32 || item.action == 1
			|| item.action == 4 ||  item.action == 5) 
		{ return false; }
		
		if (item.action == 3) 
		{
			// Action 3 items are linked images (ImageItem2): their target and visit texts.
			if (item.target.length() > 0) { return true; }
			if (item.advisitParams.length() > 0) { return true; }
			return false;
		}
		return true;
	}

	/**
	 * Goes back one page. When the browser caches pages, the saved items
	 * are restored and the page address is rebuilt; otherwise the first
	 * history entry is opened again.
	 */
	private void restoreState() 
	{
		// Needs at least two history entries; entry 1 is the one dropped.
		if (Pica.browser.items.size() <= 1 ) { return; }
		
		if (Pica.browser.enabled) 
		{
			// Nothing saved to restore
			if (savedItems == null) { return; }
			Pica.browser.items.removeElementAt(1);
			Pica.contentView.showError = false;
			// Pop current page; revert to previous page
			currentUrl = previousUrl;
			clearItems(); selectedIndex = 0; scrollY = 0;
			items = savedItems; savedItems = null; 
			totalHeight = savedTotal; savedTotal = 0;
			// Restore the caption and the base address of the previous page
			Pica.browser.caption  = Pica.browser.name;
			boolean https = false; String lbl;
			if (https = Pica.browser.name.startsWith("https://") ) 
			{ lbl = Pica.browser.name.substring(8); } 
			else 
			{ lbl = Pica.browser.name.substring(7); }
			// The description keeps everything up to the last slash after the host, or the name
			// plus "/" when there is none.
			if (lbl.indexOf("/") > 0) 
			{ 
				lbl = lbl.substring(0, lbl.lastIndexOf('/')+1);
				if( https )
				{ Pica.browser.description = "https://"+lbl; }
				else
				{ Pica.browser.description = "http://"+lbl; }
			} 
			else { Pica.browser.description = Pica.browser.name+"/"; }
			Pica.browser.name = null;
		} 
		else 
		{
			// Open the first history entry
			String link = (String)Pica.browser.items.elementAt(0);
			// Without cached pages, history entry 0 is reopened after dropping entry 1.
			Pica.browser.ready = false;
			Pica.browser.items.removeElementAt(1);
			Pica.openLink((byte) 0, link, (byte) -1, null);
		}
		System.gc();
	}

	/** Draws the error status bar when 'showError' is set */
	private void fillStatusBar(Graphics g, int x, int y, int width, int h) 
	{
		if (showError) 
		{
			g.setColor(250, 250, 210);
			g.fillRect(x, y, width, PagedListScreen.rowHeight2);
			g.setColor(0, 0, 128);
			// The bar is always rowHeight2 tall; h only sets the width of the second fill at the
			// left.
			g.fillRect(x, y, h, PagedListScreen.rowHeight2);
			g.setColor(255, 0, 0); // set text to red
			g.drawString(Pica.strings[205], Pica.screenWidth/2, y+2, Graphics.TOP|Graphics.HCENTER);
		}
	}
}
