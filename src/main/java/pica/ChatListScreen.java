/*
 * Shows a scrollable list of SlotRow rows for one contact's chat or for a group room, depending on
 * which constructor ran, and binds the soft commands that act on it to a MainCanvas. onItemTap
 * creates and attaches the commands and stores the canvas. onItemDrag swaps the per-state command,
 * and onItemPress detaches and drops the commands, so the same y must flow through these calls.
 * layoutItems3 stacks the rows vertically and sets the total height. paint, the step and page
 * movers and scrollToEnd use that height with scrollOffset to choose what is drawn and selected.
 * The canvas's pendingRepaint flag is shared between the movers and onShown, and it sends a fire
 * press to the owner instead of the chat.
 */
package pica;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ChatListScreen extends ScrollList {
    /**
     * Static height of the row area below the header. paint recomputes it and topOffset from
     * MainCanvas.textOffset on every call, so these initial values only hold until the first
     * paint.
     */
    public static int viewHeight = Pica.screenHeight - MainCanvas.textOffset;
    public static int topOffset = MainCanvas.textOffset;
    private int reserved = 0;

    /**
     * Pixel distance the list is scrolled down. The page and end movers keep it between 0 and
     * contentHeight2 - viewHeight, while the step movers change it by 20.
     */
    public int scrollOffset = 0;
    /**
     * Total height of all rows plus the leading gap, as summed by layoutItems3. The scrollbar and
     * the page movers scale and clamp by it.
     */
    public int contentHeight2 = 0;

    Command backCommand;
    Command openCommand;
    Command actionsCommand;
    Command refreshCommand;
    Command confirmBlockCommand;
    Command cancelBlockCommand;
    Command confirmUnblockCommand;
    Command cancelUnblockCommand;
    Command groupBackCommand;
    Command addMemberCommand;
    Command infoCommand;
    Command openGroupCommand;
    public ListItem contact;

    public NamedItem group;
    /**
     * Set by onItemTap. The movers, scrollToEnd and onShown all read its pendingRepaint flag, so
     * onItemTap must have run before them.
     */
    private MainCanvas form;
    public boolean groupMode = false;

    public ChatListScreen(ListItem contact) {
        super(Pica.screenHeight);
        this.contact = contact;
    }

    /**
     * contact stays null here, which is why every contact-only path first tests groupMode.
     */
    public ChatListScreen(NamedItem group) {
	super(Pica.screenHeight);
        groupMode = true; this.group = group;
    }

    /**
     * In contact mode, y picks the extra command: 1 attaches the refresh command (unblock prompt),
     * 2 the actions command (block prompt), and any other value neither. The confirm and cancel
     * commands are created here but are attached later to the dialogs.
     */
    public final void onItemTap(MainCanvas form, int y) {
        this.form = form;

	if (!groupMode)
        {
	   backCommand = new Command(Pica.strings[85], Command.BACK, 0);
	   openCommand = new Command(Pica.strings[91], Command.SCREEN, 1);
	   actionsCommand = new Command(Pica.strings[55], Command.SCREEN, 2);
	   refreshCommand = new Command(Pica.strings[56], Command.SCREEN, 2);
	   confirmBlockCommand = new Command(Pica.strings[0], Command.SCREEN, 1);
	   cancelBlockCommand = new Command(Pica.strings[1], Command.BACK, 0);
	   confirmUnblockCommand = new Command(Pica.strings[0], Command.SCREEN, 1);
	   cancelUnblockCommand = new Command(Pica.strings[1], Command.BACK, 0);

	   // Attached commands
    	   form.addCommand(backCommand);
	   form.addCommand(openCommand);
	   if (y == 1)
		 form.addCommand(refreshCommand);
           else if (y == 2)
		 form.addCommand(actionsCommand);
        }
        else // group
        {
            groupBackCommand = new Command(Pica.strings[85], Command.BACK, 0);
	    // The add-member command needs network, and the open command also needs a logged-in
	    // session. The back and info commands are always attached.
	    if (Pica.hasNetwork)
	    {
		addMemberCommand = new Command(Pica.strings[243], Command.SCREEN, 2);
	        form.addCommand(addMemberCommand);
	        if (Pica.session.loggedIn) {
		    openGroupCommand = new Command(Pica.strings[91], Command.SCREEN, 1);
		    form.addCommand(openGroupCommand);
		}
	    }
	    infoCommand = new Command(Pica.strings[244], Command.SCREEN, 3);

	    // Attached commands
            form.addCommand(groupBackCommand);
	    form.addCommand(infoCommand);
        }

	// The canvas listens for its own commands
	form.setCommandListener(form);
    }

    /**
     * Must get the same y as the last onItemTap or onItemDrag, because only the command chosen by
     * that y is removed. Nulling the fields afterwards stops onCommand from matching them.
     */
    public final void onItemPress(MainCanvas form, int y) {
        if (!groupMode) {
            // Removing commands
    	    form.removeCommand(backCommand);
	    form.removeCommand(openCommand);

	    if (y == 1)
		form.removeCommand(refreshCommand);
	    else if (y == 2)
		form.removeCommand(actionsCommand);

	    // Deleting instances
    	    backCommand = null;
	    openCommand = null;
	    actionsCommand = null;
	    refreshCommand = null;
	    confirmBlockCommand = null;
	    cancelBlockCommand = null;
	    confirmUnblockCommand = null;
	    cancelUnblockCommand = null;
        }
        else // group
        {
            // Removing commands
	    if (groupBackCommand != null)
    	    	form.removeCommand(groupBackCommand);
	    
	    // Group commands are optional, so each one is removed only if it was created.
	    if (openGroupCommand != null)
	        form.removeCommand(openGroupCommand);
	    
	    if (infoCommand != null)
	    	form.removeCommand(infoCommand);
	    
	    if (addMemberCommand != null)
	        form.removeCommand(addMemberCommand);

	    // Deleting instances
            groupBackCommand = null;
	    openGroupCommand = null;
	    infoCommand = null;
	    addMemberCommand = null;
        }
    }
    
    /**
     * Moves the contact view from state y1 to y2. For example, y1 = 1 and y2 = 2 removes refresh
     * and adds actions. Group mode has no per-state command, so nothing changes there.
     */
    public final void onItemDrag(MainCanvas form, int y1, int y2) {
        if (!groupMode)
        {
            if (y1 == 1) 
        	form.removeCommand(refreshCommand);
            else if (y1 == 2)
        	form.removeCommand(actionsCommand);
        	
            if (y2 == 1)
        	form.addCommand(refreshCommand);
            else if (y2 == 2)
        	form.addCommand(actionsCommand);
        }
    }

    /**
     * Trace: a contact at level 0 with iconKind 8 gives 1, any other level 0 contact gives 2, and
     * any nonzero level gives 3. Group views always give 0.
     */
    public final int getExtraHeight() {
        if (!groupMode) {
            if (contact.level == 0)
            {
                if (contact.iconKind == 8)
                    return 1;
                else
                    return 2;
            }
            return 3;
        }
        return 0;
    }

    // Command Handler
    public final void onCommand(Command command) {
        // Main command listener implementation
        if (command == backCommand)
        {
            // goBack swallows its own exceptions, so the chat view reference is cleared even if
            // goBack fails partway.
            goBack();
	    Pica.chatView = null;
        }
        else if (command == openCommand)
        	openChat();
        else if (command == actionsCommand) // ask before blocking
            promptBlock();
        else if (command == refreshCommand) // ask before unblocking
            promptUnblock(this.form);
        else if (command == confirmBlockCommand)
    	{
	    // An exception at any step silently skips the remaining ones, so the worker screen may not
	    // be shown.
	    try {
                Pica.session.setBlockState(contact.name, "block");
                Pica.display.setCurrent(Pica.worker);
                Pica.worker.startThread();
            } catch (Exception ex) {
	    }
        }
        else if (command == cancelBlockCommand || command == cancelUnblockCommand)
    	    Pica.display.setCurrent(Pica.statusBar);
        else if (command == confirmUnblockCommand)
    	{
	    try {
		Pica.session.setBlockState(contact.name, "unblock");
                Pica.display.setCurrent(Pica.worker);
                Pica.worker.startThread();
            } catch (Exception ex) {
	    }
        }
        else if (command == groupBackCommand) 
        {
    	    goBack();
    	    Pica.popupTwo = null;
    	    // closing the room's view leaves the room; the own unavailable presence ends it
    	    Pica.worker.setScreenState(12, Pica.statusBar);
    	    // The worker screen is shown and its thread started before leaveRoom is called with
    	    // Pica.lastError, the same value openChat passes for group chats.
    	    Pica.display.setCurrent(Pica.worker);
    	    Pica.worker.startThread();
    	    Pica.session.leaveRoom(Pica.lastError);
        }
        else if (command == infoCommand)
    	    Pica.historyStack.showAbout();
        else if (command == addMemberCommand)
        {
    	    // The contact list is appended and switched to only when it is not already among the
    	    // status bar's screens. If it is already there, this command does nothing.
    	    if (!Pica.statusBar.screens.contains(Pica.contactList)) {
		Pica.statusBar.screens.addElement(Pica.contactList);
                Pica.statusBar.switchTo(Pica.statusBar.screens.size() - 1);
	    }
        }
        else if (command == openGroupCommand)
        	    openChat(); // open chat
    }

    public final void paint(Graphics g) {
        // The header takes one list row, plus Pica.rowHeight more when an owner exists. viewHeight
        // and topOffset are derived from it here, so every later method sees the current layout.
        if (owner != null)
            MainCanvas.textOffset = ScrollList.rowHeight + Pica.rowHeight;
        else
            MainCanvas.textOffset = ScrollList.rowHeight;

        viewHeight = Pica.screenHeight - MainCanvas.textOffset;
        topOffset = MainCanvas.textOffset;

        // topIndex ends as the index of the first visible slot drawn in this pass, or stays -1
        // when none is drawn.
        topIndex = -1; 

	if (items == null || items.size() == 0) {
            paintEmptyText(g); return;
        }

        int sc = items.size();
        SlotRow slot;

        for (int i = 0; i < sc; ++i)
        {
            slot = (SlotRow) items.elementAt(i);
            // A slot's height is its scrollOffset times rowY, as in layoutItems3. This test skips
            // slots whose bottom is at or above the view top; the next skips slots starting at
            // least one rowY below the view bottom. Example: focusIndex 100 with height 48 at
            // scrollOffset 150 gives 148 <= 150, so the slot is skipped.
            if (slot.focusIndex + slot.scrollOffset * slot.rowY <= scrollOffset)
            	    continue;
            if (slot.focusIndex  >= scrollOffset + viewHeight + slot.rowY)
        	    continue;
            if (slot.visible)
        	    topIndex = topIndex == -1 ? i: topIndex;
            slot.drawSlot(g, scrollOffset);
        }

        // draw scrollbar
        if (contentHeight2 > viewHeight) {
            // The bar is 10 pixels wide at the right edge, and its track leaves 11 pixels each for
            // the top and bottom arrows.
            int sx = Pica.screenWidth - 11;
            int sy = 11;
            int sw = 10;
            int sh = Pica.screenHeight
        	    - topOffset
        	    - 11            // top arrow
        	    - 11;           // bottom arrow
            // Thumb position and length are scaled from content height to track height. Example:
            // screenHeight 320 and topOffset 40 give sh = 258. With contentHeight2 600, viewHeight
            // 280 and scrollOffset 100, integer division gives tx = 25800 / 600 = 43 and th =
            // 72240 / 600 = 120.
            int tx = scrollOffset * sh / contentHeight2;
            int th = viewHeight * sh / contentHeight2;
            ScrollList.drawRow(g, sx, sy + topOffset, sw, sh, contentHeight2, viewHeight, tx, th);
            g.setColor(0x000000);
            ScrollList.drawArrows(g, sx, topOffset, Pica.screenHeight - 11);
        }
    }
    
    private void paintEmptyText(Graphics g)
    {
        if (groupMode) return;
        String text = Pica.strings[93];
        
        // Text that fits the screen width is centred on one line; otherwise it is wrapped by hand
        // below.
        if (Pica.font.stringWidth(text) <= Pica.screenWidth)
            g.drawString(text, Pica.screenWidth / 2, topOffset + 10, Graphics.TOP | Graphics.HCENTER);
        else 
        {  // Process multi-lines text
    	    // x is the left start of the line being filled, limit its right bound, and c the x
    	    // where the first line is drawn. Lines start at 2, and wrapped lines at
    	    // ScrollList.margin.
    	    int width = 0; int height = topOffset + 10; int x = 2; int limit = Pica.screenWidth - 5;
    	    char[] chars = text.toCharArray();
    	    g.setColor(0x000000);
    	    // Line spacing is the font height plus one, but never below 16 pixels.
    	    int lineSpace = Pica.fontHeight >= 16 ?
        	    Pica.fontHeight + 1 : 16;
    	    Vector lines = new Vector(); int c = 2;
    	    lines.addElement(new StringBuffer(""));
    	    
    	    for(int i = 0; i < text.length(); i++)
    	    {
                if (chars[i] == '\n')
                {
                    lines.addElement(new StringBuffer(""));
                } 
                else
                {
                    // Only the first line can keep an x other than ScrollList.margin.
                    x = lines.size() == 1 ? x : ScrollList.margin;
                    width = Pica.font.charWidth(chars[i]);
                    StringBuffer buf = 
                	(StringBuffer)lines.lastElement();
                    int len = buf.length();
                    // A character that would push the line past limit forces a wrap, and a
                    // non-letter simply starts the next line.
                    if (x + Pica.font.stringWidth(buf.toString()) + width > limit)
                    {
                	if (!Pica.isAsciiLetter(chars[i])) {
                            lines.addElement(new StringBuffer(""));
                            ((StringBuffer) lines.lastElement()).append(chars[i]);
                        }
                	else 
                	{
                            // For a letter, the buffer is searched backwards for its last
                            // non-letter. The letters after it and the new character move to a new
                            // line, and delete(j, len) also drops that break character. Example:
                            // buffer "see yo" plus 'u' leaves "see" and starts "you".
                            boolean flag = false;
                            // word wrapping
                            for (int j = len - 1; j >= 0; j--) {
                        	if (Pica.isAsciiLetter(buf.charAt(j))) continue;
                        	lines.addElement(new StringBuffer(""));
                        	((StringBuffer) lines.lastElement()).append(buf.toString().substring(j + 1));
                        	((StringBuffer) lines.lastElement()).append(chars[i]);
                        	buf.delete(j, len);
                        	flag = true; break;
                            }
                            // With no break point, a first line not yet shifted is moved down one
                            // lineSpace, re-indented to ScrollList.margin and keeps the character.
                            // Otherwise the character starts a new line. Raising height here moves
                            // every drawn line down.
                            if (!flag) {
                        	// no break point in the line
                                if (lines.size() == 1 && c != ScrollList.margin) {
                            	    height += lineSpace;
                            	    c = x = ScrollList.margin;
                            	    ((StringBuffer) lines.lastElement()).append(chars[i]);
                        	}
                                else {
                                    lines.addElement(new StringBuffer(""));
                            	    ((StringBuffer) lines.lastElement()).append(chars[i]);
                                }
                            }
                        }
                    } else {
                        ((StringBuffer) lines.lastElement()).append(chars[i]);
                    }
                }
            }

    	    for (int i = 0; i < lines.size(); i++)
            {
                // The first line is drawn at c and the others at ScrollList.margin, each one
                // lineSpace below the last.
                g.drawString(((StringBuffer) lines.elementAt(i)).toString(), i == 0 ? c : ScrollList.margin, height, Graphics.TOP|Graphics.LEFT);
		height += lineSpace;
	    }
	}
    }

    // Layouts
    public final void layoutItems3() {

        // Rows are stacked from ScrollList.gap downward. Each slot's focusIndex becomes its top y,
        // and the total grows by its height, scrollOffset times rowY. Example: gap 4 and heights
        // 32 and 48 give tops 4 and 36 and contentHeight2 84.
        int vh = ScrollList.gap;
        int sc = items.size();
        SlotRow slot;

        for (int i = 0; i < sc; ++i) {
            slot = (SlotRow) items.elementAt(i);
            slot.minHeight = ScrollList.margin;
            slot.focusIndex = vh;
            vh += slot.scrollOffset * slot.rowY;
        }

        contentHeight2 = vh;
    }

    public final void moveUp() {
        if (items == null) return;

        SlotRow slot = null;

        if (items.size() == 0) {
            form.pendingRepaint = true;
            selected = -1; return;
        }

        // If the selected slot's top is above the view, the press only scrolls up 20 pixels to
        // reveal it.
        if (selected != -1) {
            slot = (SlotRow) items.elementAt(selected);
            if (slot.focusIndex < scrollOffset) {
                scrollOffset -= 20; return;
            }
        }

        // On the first row, the press sets pendingRepaint, and onShown then activates the owner
        // instead of opening the chat.
        if (selected == 0) {
            form.pendingRepaint = true;
            return;
        }

        // selected is decremented in place, and each exit that keeps the old selection adds the
        // one back. With no selection, the search starts at row 0 and selected stays -1.
        int pos = selected == -1 ? 0 : --selected;

        // Walking upward, a row above the view causes a 20-pixel scroll instead of a jump, and
        // rows at level 1 or 3 are passed over.
        for (int i = pos; i >= 0; --i) {
            slot = (SlotRow) items.elementAt(i);
            if (slot.focusIndex < scrollOffset) {
                scrollOffset -= 20;
                if (selected != -1) ++selected;
                return;
            }
            if (isSelectable(slot)) {
                selected = i; return;
            }
        }

        if (selected != -1) ++selected;
    }

    public final void moveDown () {
        if (items == null) return;

        SlotRow slot = null;

        if (items.size() == 0) {
            selected = -1;
            form.pendingRepaint = false;
            return;
        }

        // If the last press left the top flag set on row 0, this press only clears it and does not
        // move.
        if (selected == 0 && form.pendingRepaint) {
            form.pendingRepaint = false;
            return;
        }

        if (selected != -1) {
            slot = (SlotRow) items.elementAt(selected);

            // A selected slot whose bottom is below the view is scrolled 20 pixels before the
            // selection moves on.
            if (slot.focusIndex + slot.scrollOffset * slot.rowY
        	       > scrollOffset + viewHeight) {
                scrollOffset += 20;
                return;
            }
        }

        if (selected == items.size() - 1)
        {
            return;
        }

        // As in moveUp, selected is stepped in place and stepped back on each exit that finds no
        // new row.
        int pos = ++selected;

        for (int i = pos; i < items.size(); ++i) {
            slot = (SlotRow) items.elementAt(i);
            if (slot.focusIndex + slot.scrollOffset * slot.rowY
        	     > scrollOffset + viewHeight) {
                scrollOffset += 20;
                --selected; return;
            }
            if (isSelectable(slot)) {
                selected = i; return;
            }
        }

        --selected;
    }

    public final void pageUp() {
        // Pages up by viewHeight less 20, so 20 pixels of the old page stay visible. At offset 0
        // the top flag is set instead, and any smaller offset snaps to 0.
        if (scrollOffset - viewHeight > 0)
            scrollOffset = scrollOffset - viewHeight + 20;
        else if (scrollOffset == 0)
            form.pendingRepaint = true;
        else
            scrollOffset = 0;

        // The selection is pulled up to the first selectable visible row. firstVisibleIndex
        // returns -1 when there is none, which clears the selection; with the top flag set, row 0
        // is then selected.
        int firstVisibleIdx = firstVisibleIndex();
        if (selected > firstVisibleIdx)
            selected = firstVisibleIdx;

        if (form.pendingRepaint)
            selected = 0;
    }

    public final void pageDown() {
        if (form.pendingRepaint)
            form.pendingRepaint = false;

        // Steps by viewHeight less 20 while more than a page would remain; otherwise it goes to
        // the last page, clamped at 0. Example: contentHeight2 600 and viewHeight 280 go from 0 to
        // 260, then 540 < 320 fails and the offset becomes 320.
        if (scrollOffset + viewHeight < contentHeight2 - viewHeight)
            scrollOffset = scrollOffset + viewHeight - 20;
        else
            scrollOffset = contentHeight2 - viewHeight;

        if (scrollOffset <= 0)
            scrollOffset = 0;

        int firstVisibleIdx = firstVisibleIndex();
        if (selected < firstVisibleIdx)
            selected = firstVisibleIdx;
    }

    // Lays the rows out again and shows the newest.
    public final void refresh() {
        // The layout must come first, because scrollToEnd reads contentHeight2.
        layoutItems3();
        scrollToEnd();
    }

    public final void scrollToEnd() {
        if (form.pendingRepaint)
            form.pendingRepaint = false;

        scrollOffset = contentHeight2 - viewHeight;
        if (scrollOffset <= 0)
            scrollOffset = 0;
        int firstVisibleIdx = firstVisibleIndex();
        if (selected < firstVisibleIdx)
            selected = firstVisibleIdx;
    }

    public final void onShown()
    {
      SlotRow slot;

      // With the top flag set, fire goes to the owner, and a failing activate is ignored.
      if (form.pendingRepaint) {
        try {
            owner.activate();
        } catch (Exception e) {
        }
        return;
      }

      if (items == null || items.size() == 0) 
      {
    	  openChat(); return;
      }

      // With no selection nothing opens; only a slot at level 1 opens the chat.
      if (selected < 0) return;
      slot = (SlotRow)items.elementAt(selected);
      if (slot.level == 1)
        openChat();
    }

    // go to chat form
    private void openChat()
    {
        if (!groupMode){
            // iconKind 7, iconKind 8 and viewMode 9 each show a different alert for 3000 ms, which
            // returns to the status bar, instead of opening the chat box.
            if (contact.iconKind == 7)
            	    AccountForm.showAlert(Pica.strings[8], 3000, Pica.statusBar);
            else if (contact.iconKind == 8)
        	    AccountForm.showAlert(Pica.strings[9], 3000, Pica.statusBar);
            else {
                if (Pica.viewMode == 9)
                    AccountForm.showAlert(Pica.strings[94],3000, Pica.statusBar);
                else {
                    String prefix = Pica.strings[95];
                    // The title is a fixed prefix string followed by the contact's dbid.
                    String strTitle = new StringBuffer().append(prefix).append(contact.dbid).toString();
                    Pica.display.setCurrent(new ChatTextBox(strTitle, contact.name, null, Pica.statusBar, contact));
                }
            }
        }
        else
        {
            String strText = Pica.lastError;
            Pica.display.setCurrent(new ChatTextBox(Pica.strings[245], strText, "groupchat", Pica.statusBar));
        }
    }

    // prompt user the confirmation for actions
    // with 'block'
    private void promptBlock()
    {
    	// The screen state is recorded with the currently shown displayable before the alert
    	// replaces it: 1 here, and 2 in promptUnblock.
    	Pica.worker.setScreenState(1, Pica.display.getCurrent());
	String strMessage = Pica.strings[96];
    	// These are the same command instances that onCommand compares against.
    	ScrollList.showAlert(
                Pica.strings[35], 
                strMessage,
                confirmBlockCommand,
                cancelBlockCommand
    	);
    }

    private void promptUnblock(MainCanvas canvas)
    {
    	Pica.worker.setScreenState(2, Pica.display.getCurrent());
	String strMessage = Pica.strings[97];
    	showDialog(
    		Pica.strings[35], 
    		strMessage,
    		confirmUnblockCommand,
    		cancelUnblockCommand
    	);
    }
    
    private static void showDialog(String strTitle, String strText, Command confirm, Command cancel)
    {
        try {
            Displayable dialog = new AccountForm(strTitle, strText);

	    dialog.addCommand(confirm);
	    dialog.addCommand(cancel);

	    dialog.setCommandListener(Pica.statusBar);
	} catch (Exception ex) {
	}
    }

    private static boolean isSelectable(SlotRow slot)
    {
        // The movers and firstVisibleIndex skip rows at level 1 or 3; every other level can be
        // selected.
        if (slot.level == 3 || slot.level == 1)
            return false;
        return true;
    }

    private int firstVisibleIndex() {
        int sc = items.size(); SlotRow obj;

        for (int i = 0; i < sc; ++i) {
            obj = (SlotRow) items.elementAt(i);
            // Returns the first selectable row whose focusIndex minus rowY lies below the scroll
            // offset, or -1 when none qualifies.
            if (obj.focusIndex - obj.rowY > scrollOffset
                && isSelectable(obj))
                return i;
        }

        return -1;
    }

    private void goBack()
    {
    	try {
		if ( Pica.idleTimer != null ) {
		    Pica.idleTimer.cancel();
		    Pica.idleTimer = null;
		    Pica.statusBar.pendingRepaint = false;
		}

                // The last screen in the status bar's list is removed after switching to the
                // status screen. An exception skips the remaining steps, including clearing the
                // items and the contact's active flag.
                Pica.statusBar.switchTo(Pica.status);
                Pica.display.setCurrent(Pica.statusBar);
                Pica.statusBar.screens.removeElementAt(Pica.statusBar.screens.size() - 1);
                clearItems();
                if (!groupMode)
                    if (contact.active)
            		contact.active = false;
    	} catch (Exception ex) {
    	}
    }
}
