package pica;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//-----------------------------------------------------------------------
// Main Canvas
//
// Screens are stored as ScrollList instances in a Vector and switched by
// swapping the active ScrollList instead of changing Displayables.
//
// Responsibilities:
//   1. Switching between tab screens
//   2. Painting the top status bar (icons, tab arrows, title/URL text)
//   3. Key and command dispatch to the active screen
//   4. Text truncation with ellipsis (truncateText)
//   5. Clearing the background (clearBackground)
//-----------------------------------------------------------------------
public final class MainCanvas extends Canvas implements CommandListener
{
    /**
     * This can drift from screens.indexOf(currentScreen), so moveUp and moveDown resync it before
     * using it.
     */
    public int currentIndex = 0; // index of the active screen in screens
    public static ScrollList currentScreen; // reference to active ScrollList (nullable)
    public Vector screens; // tab screens, switched by index
    
    public int savedSelection; // selection before an action, compared afterwards for onItemDrag
    /**
     * Evaluated once when the class loads, so Pica.font must already exist by then. A later
     * font change is not reflected here.
     */
    public static int ellipsisWidth = Pica.font.stringWidth("..."); // pre-computed width of "..." to reserve in truncateText()
    
    //---- Action codes for handleAction() ----
    //------------------------------
    private static int ACTION_LEFT = 0; // moveUp
    private static int ACTION_RIGHT = 1; // moveDown
    private static int ACTION_CONFIRM = 2; // pageUp
    private static int ACTION_CLOSE = 3; // pageDown
    
    //---- Width modes for truncateText() ----
    // Each mode selects a different text start offset.
    //------------------------------
    public static byte ALIGN_LEFT = 0;
    public static byte ALIGN_CENTER = 1;
    public static byte ALIGN_RIGHT = 2;
    
    private static int iconTop = 3; // top padding for icons (fixed 20px bar)
    /**
     * The shift binds looser than the minus, so this is (22 - fontHeight) / 2. For example,
     * fontHeight 14 gives a top of 4 inside the 20px bar. It is also fixed at class load.
     */
    private static int textBaseline = (20 + 2) - Pica.fontHeight >> 1; // vertical (top anchor) position for text within topbar
    public boolean pendingRepaint = false;
    
    //---- Content area start position ----
    public static int textOffset = ScrollList.rowHeight + Pica.rowHeight;
    
    //---- Constructor ----
    // Initializes the Vector for screen collection.
    //------------------------------
    public MainCanvas()
    {
        screens = new Vector(); // screen collection (no fixed capacity)
    }
    
    //---- Paint routine ----
    // Layers the canvas: background → active screen content → top status bar.
    // Triggers GC under 10KB free memory.
    //------------------------------
    public final void paint(Graphics g)
    {
        g.setFont(Pica.font);
        
        clearBackground(g); // fill viewport with white before all drawing
        // currentScreen must be set before the first paint. Layout runs on every frame, before the
        // screen paints.
        currentScreen.layoutItems();
        
        // Errors from the screen's own painting are swallowed, so the top bar is still drawn over
        // whatever was rendered.
        try
        {
            currentScreen.paint(g);
        }
        catch(Exception exception)
        {
        }
        
        //---- Draw top bar ----
        drawTopBar(g); // always paint last (layers above list)
        
        //---- Memory pressure relief ----
        if(Runtime.getRuntime().freeMemory() < 10000L)
        {
            System.gc(); // best-effort (MIDP has no guaranteed GC)
        }
    }
    
    //---- Switch to screen by index ----
    // Notifies the previous screen, rebuilds the history group when
    // tab 0 becomes active, then lays out and activates the new screen.
    //------------------------------
    public final void switchTo(int index)
    {
        // index must lie within 0..screens.size()-1, because elementAt below throws otherwise.
        currentIndex = index;
        
        // Notify the screen being left
        if(currentScreen != null) // only when a screen is already active
        {
            // Runs on the screen being left, before currentScreen is reassigned.
            currentScreen.onItemPress(this, currentScreen.getExtraHeight());
        }
        
        ScrollList screen = (ScrollList) screens.elementAt(index); // retrieve target ScrollList
        
        //---- Rebuild history group when tab 0 is selected ----
        // Copies all items into a temporary ItemView, clears the group,
        // then adds the items back in the same order.
        //-----------------------
        if(index == 0)
        {
            // Any failure is ignored so the switch still completes. count is read once, so the
            // second loop re-adds exactly the items copied by the first.
            try
            {
                int count = Pica.historyStack.defaultGroup.children.getItemCount();
                ItemView tempView = new ItemView(ItemView.labelSelected, (byte) 1);
                
                // Copy current items into temporary aggregator
                for(int i = 0; i < count; i++)
                {
                    ListItem item = (ListItem) Pica.historyStack.defaultGroup.children.getItem(i);
                    tempView.children.addItem((Object) item);
                }
                
                // The group is emptied only after every item has been copied, and it is refilled
                // in index order, so the original order is kept.
                Pica.historyStack.defaultGroup.children.clearItems();
                
                // Restore the items to the history group
                for(int i = 0; i < count; i++)
                {
                    ListItem item = (ListItem) tempView.children.getItem(i);
                    Pica.historyStack.defaultGroup.children.addItem(item);
                }
            }
            catch(Exception exception)
            {
            }
        }
        
        // layoutItems and onItemTap run on the new screen while currentScreen still points at the
        // previous one. The pointer is reassigned only afterwards.
        screen.layoutItems();
        screen.onItemTap(this, screen.getExtraHeight());
        
        currentScreen = screen; // assign it to active screen pointer
        currentScreen.startMarquee();
    }
    
    //---- Physical key handler ----
    // Two-layer dispatch:
    //   1. Game-action codes (UP/DOWN/LEFT/RIGHT/FIRE).
    //   2. Raw key codes for direct shortcuts ('#', '*', '0', '1', '3', '7', '9').
    //------------------------------
    protected final void keyPressed(int keyCode)
    {
        // While autoScroll is off, every key press restores fontSize from padding[0] and
        // re-enables alerts. These are the same values cycleMode sets for mode 4.
        if(!Pica.isConnecting)
        {
            Pica.pageSize = Pica.retryDelays[0];
            Pica.isReady = true;
        }
        
        //---- Game-action dispatch ----
        // Contacts screen goes through handleAction(); all other screens
        // call moveUp/moveDown directly.
        //-------------------------------------------------------------
        switch(getGameAction(keyCode))
        {
        case UP:
            // The contact list goes through handleAction, so onItemDrag fires when
            // getExtraHeight() changes.
            if(currentScreen instanceof ContactListScreen)
            {
                handleAction(ACTION_LEFT);
                break;
            }
            
            currentScreen.moveUp();
            break;
            
        case LEFT:
            if(Pica.loginDone || Pica.groupList != null) // tab switching only after login, or to the channel list
            {
                moveUp();
            }
            
            break;
            
        case RIGHT:
            if(Pica.loginDone || Pica.groupList != null) // tab switching only after login, or to the channel list
            {
                moveDown();
            }
            break;
            
        case DOWN:
            if(currentScreen instanceof ContactListScreen)
            {
                handleAction(ACTION_RIGHT);
                break;
            }
            currentScreen.moveDown();
            break;
            
        case FIRE:
            currentScreen.onShown();
            break;
        }
        
        // Raw key-code shortcuts
        //----------------------------------
        switch(keyCode)
        {
        // Both switches run for the same key code, so a key that maps to a game action and is also
        // listed here triggers both handlers.
        case KEY_POUND: // '#'
            toggleFlag();
            break;

        case KEY_STAR: // '*'
            new AccountForm(Pica.strings[113], 19);
            break;
            
        case KEY_NUM0: // '0' — cycle mode 1→2→3→4→1
            cycleMode();
            break;
        
        case KEY_NUM1: // '1'
            if(currentScreen instanceof ContactListScreen)
            {
                handleAction(ACTION_CONFIRM);
                break;
            }
            
            currentScreen.pageUp();
            break;
            
        case KEY_NUM7: // '7'
            if(currentScreen instanceof ContactListScreen)
            {
                handleAction(ACTION_CLOSE);
                break;
            }
            
            currentScreen.pageDown();
            break;
            
        case KEY_NUM9: // '9'
            if(currentScreen instanceof ContactListScreen)
            {
                // '9' and '3' act only on the contact list. Other screens ignore them.
                savedSelection = currentScreen.getExtraHeight();
                
                currentScreen.checkAll();
                currentScreen.layoutItems();
                currentScreen.startMarquee();
                
                // Fire onItemDrag if selection moved
                int current = currentScreen.getExtraHeight();
                
                if(savedSelection != current)
                {
                    currentScreen.onItemDrag(this, savedSelection, current);
                }
            }
            
            break;

        case KEY_NUM3: // '3'
            if(currentScreen instanceof ContactListScreen)
            {
                savedSelection = currentScreen.getExtraHeight();
                
                currentScreen.uncheckAll();
                currentScreen.layoutItems();
                currentScreen.startMarquee();
                
                // Fire onItemDrag if selection moved
                int current = currentScreen.getExtraHeight();
                
                if(savedSelection != current)
                {
                    currentScreen.onItemDrag(this, savedSelection, current);
                }
            }
            
            break;
        }
        
        // Repaints after every key, whether or not it was handled.
        repaint();
    }
    
    // Switch to the previous tab (no wrap); a chat or room view and the member list do not switch
    private void moveUp()
    {
        // indexOf gives -1 when currentScreen is not in screens, and then nothing switches here.
        currentIndex = screens.indexOf(currentScreen); // sync currentIndex with active screen
        
        if(currentScreen instanceof ChatListScreen || currentScreen instanceof BookmarkList)
        {
            return;
        }
        
        if(currentIndex > 0)
        {
            currentIndex--;
            switchTo(currentIndex);
        }
    }
    
    // Switch to the next tab (no wrap); a chat or room view and the member list do not switch
    private void moveDown()
    {
        // A result of -1, when currentScreen is not in screens, passes the bound check below and
        // switches to tab 0.
        currentIndex = screens.indexOf(currentScreen); // sync currentIndex with active screen
        
        if(currentScreen instanceof ChatListScreen || currentScreen instanceof BookmarkList)
        {
            return;
        }
        
        if(currentIndex < screens.size() - 1)
        {
            currentIndex++;
            switchTo(currentIndex);
        }
    }
    
    // Forward LCDUI command event to active screen,
    // then force repaint to reflect any state changes.
    //------------------------------
    public final void commandAction(Command command, Displayable displayable)
    {
        if(currentScreen != null) // guard: no screen assigned yet
        {
            currentScreen.onCommand(command); // delegate to active screen's command handler
        }
        
        // Same reset as in keyPressed, applied after every command.
        if(!Pica.isConnecting)
        {
            Pica.pageSize = Pica.retryDelays[0];
            Pica.isReady = true;
        }
        
        repaint(); // always refresh after command handling
    }
    
    // Paint top bar: background tiled in 10px strips, then the
    // header of the active screen type.
    //------------------------------
    private void drawTopBar(Graphics graphics)
    {
        int iconWidth;
        
        try
        {
            //---- Tile bar background across screen width ----
            iconWidth = (Pica.screenWidth - 20) / 10; // number of 10px strips needed
            if(iconWidth * 10 != Pica.screenWidth - 20) // round up if remainder exists
            {
                iconWidth++;
            }
            
            // Left edge
            Pica.drawClippedImage(graphics, 0, 0, Pica.numberIcon2, 0, 0, 10, 20);
        
            // Middle strips
            for(int i = 0; i < iconWidth; i++)
            {
                // Each strip copies source columns 10–19 of the image. The left cap uses columns
                // 0–9.
                Pica.drawClippedImage(graphics, (i + 1) * 10, 0, Pica.numberIcon2, 10, 0, 10, 20);
            }
            
            // Right edge: clip to the right-most 10px
            graphics.setClip(Pica.screenWidth - 10, 0, 10, 20);
            // The image is right-anchored at viewWidth, so the clip shows only its right-most 10
            // columns.
            graphics.drawImage(Pica.numberIcon2, Pica.screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
            // Needed so the header drawn below is not confined to the right cap.
            graphics.setClip(0, 0, Pica.screenWidth, Pica.screenHeight); // reset clip
            
            //---- Draw active screen's header ----
            
            if(currentScreen instanceof ContactListScreen)
            {
                drawStatusIcon(graphics, true);
                graphics.setColor(0, 0, 0); // black
                
                graphics.drawString(Pica.lastSender, BaseRow.textX, textBaseline, Graphics.TOP | Graphics.LEFT);
                
                if(Pica.loginDone) // only show tab arrow when logged in
                {
                    graphics.drawImage(Pica.tabRightIcon, Pica.screenWidth, 0, Graphics.RIGHT | Graphics.TOP); // right tab arrow indicator
                }
            }
            else if(currentScreen instanceof PagedListScreen)
            {
                // Only the page view (whatever tab it stands at) shows the left arrow and the URL.
                // Other pages show a centred fixed title.
                if(currentScreen == Pica.contentView)
                {
                    graphics.drawImage(Pica.tabLeftIcon, 0, 0, Graphics.TOP | Graphics.LEFT); // left tab arrow icon
                    drawStatusIcon(graphics, false);
                    
                    // Store old color value for restoration after drawing
                    int previousColor = graphics.getColor();
                    graphics.setColor(0, 0, 0); // set black
                    
                    // URL text: clipped to fit between tab arrow and right edge
                    if(Pica.contentView != null)
                    {
                        int placeSpace = Pica.tabLeftIcon.getWidth(); // left tab icon width
                        int spaceLeft = Pica.screenWidth - placeSpace - 5; // available pixels for URL text
                        int widthUsed = 0; // accumulated width as we add characters
                        StringBuffer buffer = new StringBuffer();
                        
                        if(Pica.contentView.currentUrl != null && Pica.contentView.currentUrl.length() > 0)
                        {
                            // Each width is added before the comparison, so the first character
                            // whose running width reaches spaceLeft is left out. Widths come from
                            // Font.getDefaultFont().
                            char[] chars = Pica.contentView.currentUrl.toCharArray();
                            
                            // Walk characters until exceeding available width
                            for(int i = 0; i < Pica.contentView.currentUrl.length() && (widthUsed += Font.getDefaultFont().charWidth(chars[i])) < spaceLeft; i++)
                            {
                                buffer.append(chars[i]);
                            }
                            
                            graphics.drawString(buffer.toString(), 77, textBaseline, Graphics.TOP | Graphics.LEFT); // draw clipped URL
                        }
                    }
                    
                    graphics.setColor(previousColor); // restore previous draw color
                }
                else
                {
                    int previousColor = graphics.getColor();
                    graphics.setColor(0, 0, 0); // set color black
                    
                    graphics.drawString(Pica.strings[139], Pica.screenWidth / 2, textBaseline, Graphics.HCENTER | Graphics.TOP); // centered title text
                    graphics.setColor(previousColor); // restore previous draw color
                }
            }
            else if(currentScreen instanceof ChatListScreen)
            {
                drawStatusText(graphics);
            }
            else if(currentScreen instanceof BookmarkList)
            {
                int previousColor = graphics.getColor();
                graphics.setColor(0, 0, 0); // set color black
                
                graphics.drawString(Pica.contactList.title, BaseRow.margin, textBaseline, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(previousColor); // restore previous draw color
            }
        }
        catch(Exception exception)
        {
            // Any failure leaves the rest of the bar undrawn. paint still goes on to its memory
            // check.
            return;
        }
    }

    //---- Draw state icon on top bar ----
    // Selects a 16px cell from the stateIcon strip by Pica.viewMode
    // (4, 5, 6, 9). Drawn at BaseRow.margin, or at x=22 when 'left' is false.
    //------------------------------
    private static void drawStatusIcon(Graphics g, boolean left)
    {
        // When left is false, the icon moves to x 22, after the left tab arrow drawn in the page
        // view.
        int iconX = BaseRow.margin;
        
        if(left == false)
        {
            iconX = 22;
        }
        
        // Each value picks a 16px cell of stateIcon: 4 gives cell 4 (x 64), 5 gives cell 5, 6
        // gives cell 6, and 9 gives cell 7 (x 112). Any other value draws no icon.
        if(Pica.viewMode == 4)
        {
            Pica.drawClippedImage(g, iconX, iconTop, Pica.stateImage, 64, 0, 16, 16);
        }
        else if(Pica.viewMode == 5)
        {
            Pica.drawClippedImage(g, iconX, iconTop, Pica.stateImage, 80, 0, 16, 16);
        }
        else if(Pica.viewMode == 6)
        {
            Pica.drawClippedImage(g, iconX, iconTop, Pica.stateImage, 96, 0, 16, 16);
        }
        else if(Pica.viewMode == 9)
        {
            Pica.drawClippedImage(g, iconX, iconTop, Pica.stateImage, 112, 0, 16, 16);
        }
    }
    
    // Paint the chat screen's top-bar header:
    //   - Single mode: contact icon + contact text + popupOne list
    //   - Group mode: group icon + group text + popupTwo list
    //------------------------------
    private static void drawStatusText(Graphics graphics)
    {
        graphics.setColor(0, 0, 0);
        
        graphics.setFont(Pica.font);
        
        if(!((ChatListScreen) currentScreen).groupMode)
        {
            // Level 1 always uses cell 1. Otherwise the cell is iconKind, at x = 16 * iconKind.
            if(Pica.chatView.contact.level == 1)
            {
                Pica.drawClippedImage(graphics, BaseRow.margin, iconTop, Pica.stateImage, 16, 0, 16, 16);
            }
            else
            {
                Pica.drawClippedImage(graphics, BaseRow.margin, iconTop, Pica.stateImage, 16 * Pica.chatView.contact.iconKind, 0, 16, 16);
            }
            
            graphics.drawString(truncateText(Pica.chatView.contact.dbid, ALIGN_LEFT), BaseRow.textX, textBaseline, Graphics.TOP | Graphics.LEFT);
            
            // The popup list is painted only while history is non-empty.
            if(Pica.history.size() > 0)
            {
                Pica.chatView.owner.paint(graphics);
            }
        }
        else
        {
            // A contentHeight2 of 0 selects numberIcon3 cell 0. Anything else selects cell 1.
            if(Pica.popupTwo.group.iconType == 0)
            {
                Pica.drawClippedImage(graphics, BaseRow.margin, iconTop, Pica.numberIcon3, 0, 0, 16, 16);
            }
            else
            {
                Pica.drawClippedImage(graphics, BaseRow.margin, iconTop, Pica.numberIcon3, 16, 0, 16, 16);
            }
            
            graphics.drawString(truncateText(Pica.popupTwo.group.subtitle2, ALIGN_LEFT), BaseRow.textX, textBaseline, Graphics.TOP | Graphics.LEFT);
            
            if(Pica.history.size() > 0)
            {
                Pica.popupTwo.owner.paint(graphics);
            }
        }
    }
    
    //---- Truncate text to fit available width ----
    // Three modes by width constant:
    //   LEFT   — text from textX, reserve space for ellipsisWidth ("...")
    //   CENTER — text from textLeft, reserve same ellipsis space
    //   RIGHT  — text from ScrollList.margin after a "(88:88):" timestamp
    //------------------------------
    public static String truncateText(String originalText, int align)
    {
        // Empty/null guard: return empty string
        if(originalText == null || originalText.length() == 0)
        {
            return "";
        }
        
        // An align value other than the three modes leaves limit at 0. The first character then
        // already overflows, and the result is that character plus "...".
        int limit = 0; // max pixel width threshold for this mode
        
        // Compute usable width based on mode:
        // each branch accounts for text start offset + right margin + ellipsis space
        //--------------------------------------
        if(align == ALIGN_LEFT)
        {
            // 12px right margin. The ellipsis width is reserved up front, so the appended "..."
            // still fits.
            limit = Pica.screenWidth - BaseRow.textX - 12 - ellipsisWidth;
        }
        else if(align == ALIGN_CENTER)
        {
            limit = Pica.screenWidth - BaseRow.textLeft - 12 - ellipsisWidth;
        }
        else if(align == ALIGN_RIGHT)
        {
            // Account for timestamp prefix "(88:88):" width in the limit
            limit = Pica.screenWidth - ScrollList.margin - Pica.font.stringWidth("(88:88):") - 12 - ellipsisWidth;
        }
        
        // Walk characters until cumulative width reaches limit.
        // Track the last character index that fits, then slice at that point.
        //--------------------------------------
        int widthSoFar = 0;
        char[] chars = originalText.toCharArray();
        int cutIndex = 0; // index of last fitting character
        boolean truncated = false; // set on first overflow
        
        for(int i = 0; i < originalText.length(); i++)
        {
            widthSoFar += Pica.font.charWidth(chars[i]); // accumulate character pixel width
            
            // Because the test is >=, text whose total width equals limit exactly is still cut.
            if(widthSoFar >= limit) // overflow → truncate
            {
                truncated = true;
                break;
            }
            
            // cutIndex stays 0 when the first character overflows, so a truncated result always
            // keeps at least one character. For example, with limit 30 and 6px characters, indices
            // 0..3 fit (up to 24) and index 4 reaches 30, giving the first four characters plus
            // "...".
            cutIndex = i;
        }
        
        // Entire string fits → return unchanged
        if(truncated == false)
        {
            return originalText;
        }
        
        //---- Return truncated string with ellipsis ----
        // Substring from index 0 to cutIndex (last fitting char), append "..."
        //--------------------------------------
        return new StringBuffer().append(originalText.substring(0, cutIndex + 1)).append("...").toString();
    }
    
    //---- Clear viewport to solid white ----
    // Called at start of every paint cycle to erase the previous frame.
    //------------------------------
    private static void clearBackground(Graphics graphics)
    {
        graphics.setColor(255, 255, 255);
        // The clip is reset first so a clip left by earlier drawing cannot restrict the fill.
        graphics.setClip(0, 0, Pica.screenWidth, Pica.screenHeight);
        graphics.fillRect(0, 0, Pica.screenWidth, Pica.screenHeight);
        graphics.setColor(0, 0, 0); // reset color to black
    }
    
    //---- Cycle mode ----
    // Cycles Pica.pageType through 1→2→3→4→1. Modes 1–3 enable autoScroll
    // with a value of 10, 20 or 60; mode 4 disables it.
    // Shows an AccountForm dialog describing the new mode.
    //------------------------------
    private void cycleMode()
    {
        // A starting value of 0 steps to 1. Going past 4 wraps to 1.
        Pica.pageType++;
        
        if(Pica.pageType > 4) // wrap past maximum
        {
            Pica.pageType = 1;
        }
        
        String modeDescription = ""; // mode label shown in dialog
        
        switch(Pica.pageType)
        {
        case 1:
            Pica.isConnecting = true;
            Pica.pageSize = 10;
            modeDescription = Pica.strings[47];
            break;
            
        case 2:
            Pica.isConnecting = true;
            Pica.pageSize = 20;
            modeDescription = Pica.strings[48];
            break;
            
        case 3:
            Pica.isConnecting = true;
            Pica.pageSize = 60;
            modeDescription = Pica.strings[49];
            break;
            
        case 4:
            Pica.isConnecting = false;
            Pica.isReady = true;
            // Restores the same values that keyPressed and commandAction reapply while autoScroll
            // is off.
            Pica.pageSize = Pica.retryDelays[0];
            modeDescription = Pica.strings[198]; 
            break;
        }
        
        // Show dialog (text varies by mode)
        //-----------------------------------
        if(Pica.pageType < 4)
        {
            // Modes 1–3 report the new fontSize value. Mode 4 shows a fixed message instead.
            new AccountForm(Pica.strings[35], new StringBuffer().append(Pica.strings[50]).append(" ").append(modeDescription).append("\n").append(Pica.strings[51]).append(" ").append(Pica.pageSize).append(" ").append(Pica.strings[52]).toString(), this);
        }
        else
        {
            new AccountForm(Pica.strings[35], Pica.strings[199], this);
        }
    }
    
    //---- Toggle flag ----
    // Flips mainForm.focused, calls mainForm.moveDown(), and shows a
    // 2-second alert. Used by the '#' key.
    //------------------------------
    private void toggleFlag()
    {
        // Flipped before moveDown so it sees the new state. The alert text follows the new value
        // and shows for 2000 ms.
        Pica.loginScreen.savePassword = !Pica.loginScreen.savePassword;
        Pica.loginScreen.saveAccountRecord();
        
        if(Pica.loginScreen.savePassword)
        {
            AccountForm.showAlert(Pica.strings[53], 2000, this);
        }
        else
        {
            AccountForm.showAlert(Pica.strings[54], 2000, this);
        }
    }
    
    //---- Show a screen ----
    // Adds the screen as the last tab when it is not one yet, then switches to it.
    //------------------------------
    public final void show(ScrollList screen)
    {
        if(!screens.contains(screen))
        {
            screens.addElement(screen);
        }
        switchTo(screens.indexOf(screen));
        repaint();
    }
    
    //---- Conditional repaint ----
    // Repaints only if the given screen is the currently active one.
    //------------------------------
    public final void refreshIfCurrent(ScrollList screen)
    {
        if(screen == currentScreen) // only repaint if this screen is active
        {
            repaint();
        }
    }
    
    //---- Handle screen-specific key actions ----
    // Called on ContactListScreen for up/down/'1'/'7' key presses.
    // Saves current selection, dispatches to the scroll action,
    // re-layouts items, and fires onItemDrag if the selection moved.
    //------------------------------
    private void handleAction(int actionCode)
    {
        savedSelection = currentScreen.getExtraHeight(); // capture pre-action selection
        
        // An unknown code moves nothing but still re-lays out and restarts the marquee.
        if(actionCode == ACTION_LEFT)
        {
            currentScreen.moveUp();
        }
        else if(actionCode == ACTION_RIGHT)
        {
            currentScreen.moveDown();
        }
        else if(actionCode == ACTION_CONFIRM)
        {
            currentScreen.pageUp();
        }
        else if(actionCode == ACTION_CLOSE)
        {
            currentScreen.pageDown();
        }
        
        // Recompute layout positions after scroll changes
        currentScreen.layoutItems();
        currentScreen.startMarquee();
        
        // Fire onItemDrag if selection moved
        int current = currentScreen.getExtraHeight(); // post-action selection for comparison
        
        if(savedSelection != current)
        {
            currentScreen.onItemDrag(this, savedSelection, current);
        }
    }
}
