/*
 * Shows bookmark rows (BaseRow) in a scrolling list on the main canvas and acts on the selected
 * row. onItemTap creates the list's commands and adds them to the canvas, and onItemPress removes
 * them and clears every command field, so it belongs after onItemTap. onCommand compares the
 * command it receives against these fields: delete actions first show a confirm alert built from
 * the yes/no commands, and the other actions hand the selected row to an AccountForm with a
 * per-action code. addItem and removeByUrl change the rows under the object's lock, and paint
 * draws the visible rows with a proportional scrollbar.
 */
package pica;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A list of bookmark rows with commands to open, edit, reload and delete them.
 */
public final class BookmarkList extends ScrollList
{
	private Command deleteCommand;
	private Command deleteAllCommand;
	private Command deleteYesCommand;
	private Command deleteNoCommand;
	private Command deleteAllYesCommand;
	private Command deleteAllNoCommand;
	private Command openCommand;
	private Command backCommand;
	private Command reloadCommand;
	private Command editCommand;
	
	public String title; // Title of this list
	
	/** Constructor */
	public BookmarkList(String title) 
	{
		super(Pica.screenHeight);
		this.title = title;
	}
	
	/**
	 * Adds the commands of this list to the canvas.
	 */
	public final void onItemTap(MainCanvas canvas, int x) 
	{
		// Commands available to all list items
		openCommand = new Command(Pica.strings[231], Command.SCREEN, 2);
		((Canvas)canvas).addCommand(openCommand);
		backCommand = new Command(Pica.strings[85], Command.BACK, 0);
		((Canvas)canvas).addCommand(backCommand);
		reloadCommand = new Command(Pica.strings[139], Command.SCREEN, 1);
		((Canvas)canvas).addCommand(reloadCommand);
		editCommand = new Command(Pica.strings[232], Command.SCREEN, 2);
		((Canvas)canvas).addCommand(editCommand);
		// The four delete and confirm commands exist only when Pica.smsDisabled is set; otherwise
		// they stay null and onItemPress skips removing them.
		if (Pica.smsDisabled) 
		{
			deleteCommand = new Command(Pica.strings[233], Command.SCREEN, 3);
			deleteAllCommand = new Command(Pica.strings[234], Command.SCREEN, 4);
			((Canvas)canvas).addCommand(deleteCommand);
			((Canvas)canvas).addCommand(deleteAllCommand);
			// Yes/Nos for user alerts
			deleteYesCommand = new Command(Pica.strings[0], Command.SCREEN, 1);
			deleteNoCommand = new Command(Pica.strings[1], Command.BACK, 0);
			deleteAllYesCommand = new Command(Pica.strings[0], Command.SCREEN, 1);
			deleteAllNoCommand = new Command(Pica.strings[1], Command.BACK, 0);
		}
		((Canvas)canvas).setCommandListener(canvas);
	}
	
	/**
	 * Removes the commands added by onItemTap.
	 */
	public final void onItemPress(MainCanvas canvas, int x) 
	{
		if (deleteCommand != null)
			((Canvas)canvas).removeCommand(deleteCommand);
		if (deleteAllCommand != null)
			((Canvas)canvas).removeCommand(deleteAllCommand);
		((Canvas)canvas).removeCommand(openCommand);
		((Canvas)canvas).removeCommand(backCommand);
		((Canvas)canvas).removeCommand(reloadCommand);
		((Canvas)canvas).removeCommand(editCommand);
		editCommand = null;
		reloadCommand = null;
		openCommand = null;
		backCommand = null;
		deleteCommand = null;
		deleteAllCommand = null;
		deleteYesCommand = null;
		deleteNoCommand = null;
		deleteAllYesCommand = null;
		deleteAllNoCommand = null;
	}
	
	/**
	 * Executes commands for the currently selected row.
	 */
	public final void onCommand(Command c) 
	{
		BaseRow item = (BaseRow)getSelected();
		if (item == null) { return; }
		
		// Only back and reload are handled when the hint's prefix matches the saved title
		String savedUrl = item.hint.substring(0, item.hint.indexOf('%'));
		// The hint must contain '%', or substring(0, -1) throws; for a hint "abc%xyz" the prefix
		// is "abc".
		if (savedUrl.equals(Pica.savedTitle) && 
			!(c == backCommand || c == reloadCommand))
		{ return; }
	
		String savedPage = item.tag;
		if (c == deleteCommand) 
		{
			String msg = Pica.strings[235] + savedPage + "?";
			ScrollList.showAlert(Pica.strings[35], msg, deleteYesCommand, 
									deleteNoCommand);
		} 
		else if (c == deleteAllCommand) 
		{
			// The confirm text is strings[236], then the row tag, then strings[234] and a question
			// mark.
			String msg = Pica.strings[236] + savedPage + 
					Pica.strings[234] + "?";
			ScrollList.showAlert(Pica.strings[35], msg, deleteAllYesCommand, 
								deleteAllNoCommand);
		} 
		else if (c == deleteYesCommand) 
		{
			// Each confirmed or chosen action passes the selected row to an AccountForm with its
			// own numeric code.
			new AccountForm(Pica.strings[233], item, 29);
		} 
		else if (c == deleteNoCommand) 
		{
			Pica.display.setCurrent(Pica.statusBar);
		} 
		else if (c == deleteAllYesCommand) 
		{
			new AccountForm(Pica.strings[234], item, 30);
		} 
		else if (c == deleteAllNoCommand) 
		{
			Pica.display.setCurrent(Pica.statusBar);
		} 
		else if (c == openCommand) 
		{
			new AccountForm(Pica.strings[57], item, 17);
		} 
		else if (c == backCommand) 
		{
			// back to the room's view, under the member list whatever tabs come before it
			Pica.statusBar.switchTo(Pica.statusBar.screens.indexOf(Pica.popupTwo));
			// The status bar is shown before the last entry of its screen stack is removed.
			Pica.display.setCurrent(Pica.statusBar);
			Pica.statusBar.screens.removeElementAt(
				Pica.statusBar.screens.size() - 1);
		} 
		else if (c == reloadCommand) 
		{
			// Reload reuses onShown, which does nothing when the prefix matches Pica.savedTitle.
			onShown();
		} 
		else if (c == editCommand) 
		{
			new AccountForm(Pica.strings[232], item, 32);
		}
	}
	
	/**
	 * Deletes the items whose hint equals the given string
	 */
	public final synchronized void removeByUrl(String hint) 
	{
		// An empty list returns here without a repaint.
		if (getItemCount() == 0) { return; }
		for (int i = 0; i < getItemCount(); i++) 
		{
			BaseRow row = (BaseRow)getItem(i);
			// The hint must not be null, because equals is called on it.
			if (!hint.equals(row.hint)) { continue; }
			removeItemAt(i);
			// Stepping back re-checks index i, which now holds the row that followed the removed
			// one.
			i--;
			// Keeps the selection in range: with 3 rows and row 2 selected, removing row 2 leaves
			// 2 rows and moves the selection to 1.
			if (selected >= getItemCount()) { selected--; }
		}
		((Canvas)Pica.statusBar).repaint();
	}
	
	/**
	 * Adds a row built from the given strings; 'savedUrl' is not used.
	 */
	public synchronized final void addItem(String name, String savedUrl, String savedSite, String savedPage) 
	{
		BaseRow row = new BaseRow();
		row.tag = savedSite;
		row.hint = name;
		row.subtitle = savedPage;
		// When the site text is null or empty, the page text becomes both the tag and the source
		// of the caption.
		if (row.tag == null || row.tag.length() == 0) { row.tag = savedPage; }
		row.caption = MainCanvas.truncateText(row.tag, MainCanvas.ALIGN_RIGHT);
		addItem(row);
		// The status bar is repainted only when a BookmarkList is the current screen.
		if (MainCanvas.currentScreen instanceof BookmarkList) 
		{ ((Canvas)Pica.statusBar).repaint(); }
	}

	/**
	 * Draws the rows, the focus frame and a scrollbar.
	 */
	public final void paint(Graphics g)
	{
		boolean scrollbar = false; int y = rowHeight;
		int rowsLeft = visibleRows;
		// The scrollbar appears when there are more rows than fit, or when the list is scrolled.
		if (rowCount > visibleRows || topIndex > 0) { scrollbar = true; }
		if (getItems().size() == 0) { return; }

		// Rows from topIndex onward are walked so that the selected row is recorded as focused,
		// but only visibleRows of them are drawn.
		for (int i = topIndex; i < getItems().size(); i++) 
		{
			BaseRow item = (BaseRow)getItems().elementAt(i);
			if (selected == i) 
			{ 
				focused = item;
				drawFrame(g, y, Pica.rowHeight, scrollbar); 
			}
			if (rowsLeft > 0) 
			{
				item.drawRow(g, y+Pica.rowHeight/2);
				rowsLeft--; 
			}
			y += BaseRow.baseline;
		}
		// Draw a scrollbar only if there's more than one screen's worth of items
		int rows = visibleRows;
		if( scrollbar )
		{
			// Thumb position and length scale to a track of screenHeight-42; with screenHeight
			// 200, rowHeight 20, rowCount 10 and topIndex 2, scrollX is 40*158/200=31 and offsetX
			// is 180*158/200=142.
			scrollX  = (topIndex*Pica.rowHeight)*(Pica.screenHeight-20-22)/(rowCount*Pica.rowHeight);
			offsetX  = (Pica.screenHeight-20)*(Pica.screenHeight-20-22)/(rowCount*Pica.rowHeight);
			// The thumb is clamped to the track end: in the example 31+142+31=204 reaches 189, so
			// offsetX becomes 189-51-11=127.
			if (31+offsetX+scrollX >= Pica.screenHeight-11)
			{ offsetX = (Pica.screenHeight-11)-(scrollX+20)-11; }
			// On the first page the visible extent passed is contentHeight; otherwise it is the
			// height of the rows from topIndex down.
			if (rowCount > rows && topIndex == 0)
			{
				drawRow(g, Pica.screenWidth-11, 31, 10, 
				Pica.screenHeight-20-22,
				(rowCount+(rows-2))*Pica.rowHeight,
				contentHeight,
				scrollX, offsetX);
			}
			else
			{
				drawRow(g, Pica.screenWidth-11, 31, 10, 
				Pica.screenHeight-20-22,
				(rowCount+(rows-2))*Pica.rowHeight,
				(rowCount+(rows-2)-topIndex)*Pica.rowHeight,
				scrollX, offsetX);
			}
			// Draw arrow buttons
			g.setColor(0);
			drawArrows(g, Pica.screenWidth-11, 20, (Pica.screenHeight-11));
		}
		else
		{ scrollX = 0; offsetX = 0; }
	}
	
	/** Executes the action associated with the currently selected item */
	public final void onShown() 
	{
		// Any exception, such as a missing selection or a hint without '%', returns the display to
		// the status bar.
		try 
		{
			BaseRow item = (BaseRow)getSelected();
			String savedUrl = item.hint.substring(0, item.hint.indexOf('%'));
			if (savedUrl.equals(Pica.savedTitle)) { return; }
			new AccountForm(Pica.strings[139], item, 31);
		} 
		catch (Exception e) 
		{ Pica.display.setCurrent(Pica.statusBar); }
	}
}
