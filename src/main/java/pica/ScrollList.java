package pica;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Base class for all custom list showed in app. It implements basic user's
 * input navigation and rendering.
 */
public abstract class ScrollList {
    /**
     * Draws items on canvas.
     *
     * @param g Canvas graphics
     */
    public void paint(Graphics g) {
    }

    /**
     * Row height in pixels;
     */
    public static int rowHeight = 22;
    /**
     * Margin in pixels.
     */
    public static int margin = 5;
    /**
     * List width in pixels
     */
    public static int listHeight = Pica.screenWidth - ScrollList.margin - 11 - 1;
    /**
     * Gap in pixels.
     */
    public static int gap = 3;
    /**
     * Number of visible rows.
     */
    public static int visibleRows;
    /**
     * Content height in pixels
     */
    public static int contentHeight = Pica.screenHeight - ScrollList.rowHeight;
    /**
     * Row under the cursor.
     */
    public Object focused;
    /**
     * Row index for drawing.
     */
    public int topIndex;
    /**
     * Total row count.
     */
    public int rowCount;
    /**
     * Selected row index.
     */
    public int selected;
    public int scrollX;
    public int offsetX;
    /**
     * List of row items.
     */
    protected Vector items;
    AdvertLink owner;

    /**
     * Constructs ScrollList instance.
     *
     * @param h Height of list.
     */
    public ScrollList(int h) {
        // visibleRows is static, so constructing any list resets it for every list. For example, h
        // = 200 and a Pica.rowHeight of 20 give (200 - 22 + 4) / 20 = 9 rows.
        visibleRows = (h - rowHeight + 4) / Pica.rowHeight;
        topIndex = 0; //index of first row shown on screen
        selected = -1; //selected row
        items = new Vector();
    }

    /**
     * Adds item to end of list.
     *
     * @param item Item to add.
     */
    public final void addItem(Object item) {
        // The first item added to a list with no selection becomes the selected row.
        items.addElement(item);
        if (selected < 0) {
            selected = 0;
        }
    }

    /**
     * Appends a row to end of list.
     *
     * @param item Row to append
     */
    public final void appendItem(Object item) {
        items.addElement(item);
        if (selected < 0) {
            selected = 0;
        }
    }

    /**
     * Removes item by index.
     *
     * @param i Item index to remove.
     */
    public final void removeItemAt(int i) {
        // Out-of-range indexes are ignored. selected and topIndex are left unchanged even if they
        // now point past the end.
        if (i < items.size() && i >= 0) {
            items.removeElementAt(i);
        }
    }

    /**
     * Removes item by its instance.
     *
     * @param item Item instance to remove.
     */
    public final void removeItem(Object item) {
        // Vector.removeElement removes only the first element that equals item.
        if (items.contains(item)) {
            items.removeElement(item);
        }
    }

    /**
     * Removes all rows from list.
     */
    public final void clearItems() {
        items.removeAllElements();
        // This puts the list back in its empty state: no selection and scrolled to the top.
        topIndex = 0;
        selected = -1;
    }

    /**
     * Moves the selection one row up, wrapping to the last row.
     */
    public void moveUp() {
        // moveUp and moveDown check the item count but wrap using rowCount, so layoutItems must
        // have run since the last change.
        if (getItems().size() == 0) {
            selected = -1;
            return;
        }
        --selected;

        // When the cursor moves above the first visible row, scroll by one row to keep it on
        // screen.
        if (selected < topIndex) {
            topIndex--;
        }
        if (selected < 0) {
            // Wrap to the last row and show the final page. With rowCount 12 and visibleRows 5,
            // topIndex becomes 7 and rows 7 to 11 are visible.
            selected = rowCount - 1;
            topIndex = rowCount - visibleRows;

            // There are fewer rows than fit on screen, so keep the top at row 0.
            if (topIndex < 0) {
                topIndex = 0;
            }

        }
    }

    /**
     * Moves the selection one row down, wrapping to the first row.
     */
    public void moveDown() {
        if (getItems().size() == 0) {
            selected = -1;
            return;
        }

        ++selected;

        // When the cursor moves past the last visible row, scroll by one row.
        if (selected >= topIndex + visibleRows) {
            ++topIndex;
        }
        // Wrapping past the last row returns to the first row and to the top of the list.
        if (selected >= rowCount) {
            selected = 0;
            topIndex = 0;
        }
    }

    /**
     * Scrolls one page up.
     */
    public void pageUp() {
        if (items.size() == 0) {
            return;
        }
        // Pages overlap by one row. With topIndex 10 and visibleRows 5, the new top is 6 and the
        // selection moves to row 10, the old top.
        topIndex = topIndex - visibleRows + 1;
        if (topIndex < 0) {
            topIndex = 0;
            selected = topIndex;
        } else {
            selected = topIndex + visibleRows - 1;
        }
    }

    /**
     * Scrolls one page down.
     */
    public void pageDown() {
        // The empty check uses rowCount here, while pageUp uses the item count.
        if (rowCount == 0) {
            return;
        }
        if (topIndex + visibleRows < rowCount) {
            // Scroll by one row less than a page so the old bottom row becomes the new top. With
            // topIndex 0, visibleRows 5 and rowCount 12, both topIndex and selected become 4.
            topIndex = topIndex + visibleRows - 1;
            selected = topIndex;
        } else {
            // The last page is already showing, so only the cursor moves to the last row.
            selected = rowCount - 1;
        }
    }

    /**
     * Returns item by its index.
     *
     * @param i Index of row in list.
     * @return Row instance.
     */
    public final Object getItem(int i) {
        // Returns null for any index outside the list instead of throwing.
        return ((i >= 0) && (i < items.size())) ? items.elementAt(i) : null;
    }

    /**
     * Returns whole list content.
     *
     * @return Vector of rows.
     */
    public final Vector getItems() {
        // This is the list's own Vector, so changes made through it change the list directly.
        return items;
    }

    /**
     * Returns number of rows in list
     *
     * @return Int
     */
    public final int getItemCount() {
        return items.size();
    }

    /**
     * Shows alert as separate form notification
     *
     * @param title   Alert title
     * @param text    Alert text
     * @param acceptC Accept command for alert
     * @param cancelC Cancel command for alert
     */
    public static void showAlert(final String title, final String text, Command acceptC, final Command cancelC) {
        // Any exception while building the form is ignored and the caller gets no signal.
        try {
            AccountForm form = new AccountForm(title, text);

            form.addCommand(acceptC);
            form.addCommand(cancelC);
            form.setCommandListener(Pica.statusBar);
        } catch (Exception e) {
        }
    }

    /**
     * Prepares dialog with credentials and its submitting.
     *
     * @param title         Dialog title.
     * @param message       Dialog message.
     * @param usernameText  Username label text.
     * @param passwordText  Password label text.
     * @param forwardAction Accept command.
     * @param rewindAction  Decline command.
     */
    public static void showDialog(final String title, final String message, final String usernameText,
            final String passwordText, Command forwardAction, final Command rewindAction) {
        try {
            AccountForm form = new AccountForm(title, message, usernameText, passwordText);

            form.addCommand(forwardAction);
            form.addCommand(rewindAction);
            form.setCommandListener(Pica.statusBar);

        } catch (Exception e) {
        }
    }

    /**
     * Unselect all selected rows in current list.
     */
    public final void uncheckAll() {
        for (int i = 0; i < getItems().size(); i++) {
            if (getItem(i) instanceof ItemView) {
                ItemView v = (ItemView) getItem(i);
                v.selected = false;
            }
        }
        // The cursor and scroll reset even on an empty list, which leaves selected at 0 with no
        // items.
        selected = 0;
        topIndex = 0;
    }

    /**
     * Select all rows in current list.
     */
    public final void checkAll() {
        for (int i = 0; i < getItems().size(); i++) {
            if (getItem(i) instanceof ItemView) {
                ItemView v = (ItemView) getItem(i);
                v.selected = true;
            }
        }
    }

    /**
     * Called when the screen is shown.
     */
    public void onShown() {
    }

    /**
     * This method handles item pressing begin
     *
     * @param parent Canvas which called method.
     * @param n      Item index.
     */
    public void onItemPress(MainCanvas parent, int n) {
    }

    /**
     * This method handles item pressing end
     *
     * @param parent Canvas which called method.
     * @param n      Item index.
     */
    public void onItemTap(MainCanvas parent, int n) {
    }

    /**
     * This method handles item dragging
     *
     * @param parent Canvas which called method.
     * @param n      Item index.
     * @param x      x coordinate
     */
    public void onItemDrag(MainCanvas parent, int n, int x) {
    }

    /**
     * Returns additional height for row in pixels.
     *
     * @return Int
     */
    public int getExtraHeight() {
        return 0;
    }

    /**
     * Handles a command.
     */
    public void onCommand(Command c) {
    }

    /**
     * Selects item for marquee effect when its text may take more
     * than screen width.
     */
    public final void startMarquee() {
        // These screens never run a marquee.
        if ((this instanceof PagedListScreen) || (this instanceof ChatListScreen) || (this instanceof BookmarkList)) {
            return;
        }

        // j counts top-level items from index 0, not from topIndex, and children are not counted.
        // Scanning stops once j passes topIndex + visibleRows.
        int j = 0;
        for (int i = 0; i < getItems().size(); i++) {

            // Every item must be a BaseRow, or the cast throws ClassCastException.
            BaseRow r = (BaseRow) getItems().elementAt(i);
            j++;

            if ((r instanceof ListItem) || (r instanceof NamedItem)) {
                //remove old marquee task

                Pica.networkTask = null;
                if (Pica.refreshTimer != null) {
                    Pica.refreshTimer.cancel();
                    Pica.refreshTimer = null;
                }

                if ((focused == r)) {
                    // A marquee is needed only when the text plus its left inset reaches the space
                    // left after the scroll bar and the ellipsis.
                    if (Pica.font.stringWidth(r.text) + BaseRow.textLeft >= Pica.screenWidth - 12 - MainCanvas.ellipsisWidth) {
                        Pica.networkTask = r;
                        Pica.networkTask.left = BaseRow.textLeft;
                        Pica.refreshTimer = new Timer();
                        MarqueeTask mtask = new MarqueeTask();
                        // The first step comes after 1000 ms, then one every 200 ms. Returning
                        // stops the scan so the new timer is kept.
                        Pica.refreshTimer.schedule(mtask, 1000, 200);
                        return;
                    } else {
                        Pica.networkTask = null;
                    }
                }

            } else if (r instanceof ItemView) {
                ItemView v = (ItemView) r;
                //means we need to check child with marquee

                for (int k = 0; k < v.children.getItemCount(); k++) {

                    BaseRow child = (BaseRow) v.children.getItem(k);
                    Pica.networkTask = null;

                    if (Pica.refreshTimer != null) {
                        Pica.refreshTimer.cancel();
                        Pica.refreshTimer = null;
                    }

                    if (focused == child) {
                        if (Pica.font.stringWidth(child.text) + BaseRow.textLeft
                                >= Pica.screenWidth - 12 - MainCanvas.ellipsisWidth) {
                            Pica.networkTask = child;
                            Pica.networkTask.left = BaseRow.textLeft;
                            Pica.refreshTimer = new Timer();
                            MarqueeTask mtask = new MarqueeTask();
                            Pica.refreshTimer.schedule(mtask, 1000, 200);
                            return;
                        } else {
                            Pica.networkTask = null;
                        }
                    }
                }
            }

            if (j > topIndex + visibleRows) {
                break;
            }
        }
    }

    /**
     * Counts rows, including children of expanded items, and updates the
     * focused row.
     */
    public final void layoutItems() {

        // These screens list only flat items, so rowCount is just the item count.
        if ((this instanceof PagedListScreen) || (this instanceof ChatListScreen) || (this instanceof BookmarkList)) {
            rowCount = getItems().size();
            return;
        }
        // max is the number of screen rows left. focused is set only while the selected row is
        // inside the visible window.
        int max = visibleRows;
        int t = 0;
        ItemView v;

        // An empty list has no rows, so rowCount is reset to 0.
        if (getItems().size() == 0) {
            rowCount = 0;
            return;
        }
        for (int j = 0; j < getItems().size(); j++) {
            // Every item must be an ItemView here, or the cast throws ClassCastException.
            v = (ItemView) getItems().elementAt(j);

            // t is the flattened row index of item j. A collapsed item above the window only
            // advances t.
            if (!v.selected && (t < topIndex)) {
                t++;
                continue;
            }

            if (max > 0 && t >= topIndex) {
                if (selected == t) {
                    focused = (ItemView) getItems().elementAt(j);
                }
                max--;
            }
            // An item whose selected flag is set shows its children as the rows t + 1 to t + diff.
            if (v.selected) {
                int diff = v.children.getItemCount();
                for (int u = 0; u < diff; u++) {
                    if ((t + (u + 1)) >= topIndex && max > 0) //if children are visible
                    {
                        if (selected == (t + (u + 1))) {
                            //set focus on selected item
                            focused = (BaseRow) (v.children.getItems()).elementAt(u);
                        }
                        max--;
                    }
                }
                // Skip past the child rows. An expanded A with 2 children followed by B gives A =
                // 0, its children 1 and 2, B = 3, so rowCount = 4.
                t += diff;
            }
            t++;
        }
        rowCount = t; //total row count
    }

    /**
     * Draws row background
     *
     * @param g              Grapchis for drawing.
     * @param ofsX           X row offset.
     * @param ofsY           Y row offset.
     * @param canvasW        Canvas width.
     * @param visibleRows    Background height.
     * @param rowCount       Specific row number.
     * @param topRow         Top row.
     * @param selRowTop      Selected row top offset.
     * @param selHeightLarge Selected row height.
     */
    public static void drawRow(Graphics g, int ofsX, int ofsY, int canvasW, int visibleRows, int rowCount, int topRow,
            int selRowTop, int selHeightLarge) {

        // The background is a canvasW by visibleRows pixel rectangle. The highlight is drawn only
        // when topRow < rowCount.
        g.setColor(237, 240, 249);
        g.fillRect(ofsX, ofsY, canvasW, visibleRows);

        if (topRow < rowCount) {
            g.setColor(226, 233, 246);
            g.fillRect(ofsX, ofsY + selRowTop, canvasW, selHeightLarge);
            g.setColor(91, 104, 177);
            // MIDP drawRect covers width + 1 by height + 1 pixels, so the outline reaches one
            // pixel past the fill on the right and bottom.
            g.drawRect(ofsX, ofsY + selRowTop, canvasW, selHeightLarge);
        }
    }

    /**
     * Draw up, down arrows
     *
     * @param g       Graphics to Canvas of this form
     * @param x       arrow X pos
     * @param topRow1 first row
     * @param topRow2 last row
     */
    public static void drawArrows(Graphics g, int x, int topRow1, int topRow2) {

        //draw up arrow
        Pica.drawClippedImage(g, x, topRow1, Pica.numberIcon1, 0, 0, 11, 11);
        //draw down arrow
        Pica.drawClippedImage(g, x, topRow2, Pica.numberIcon1, 11, 0, 11, 11);

        //activate the whole clip window 
        g.setClip(0, 0, Pica.screenWidth, Pica.screenHeight);
    }

    /*locate selected item in the list*/
    /**
     * Returns item selected by cursor.
     *
     * @return Selected row.
     */
    public final Object getSelected() {
        // selected is used here as an index into the top-level items, while layoutItems treats it
        // as a flattened index that includes children. focused holds the row under the cursor.
        return ((selected >= 0) && (selected < items.size())) ? items.elementAt(selected) : null;
    }

    /**
     * Draws border around list.
     *
     * @param g             Graphics
     * @param borderWidth   Border width
     * @param contentHeight Content height.
     * @param hasScroll     Does list has scroller bar.
     */
    public static void drawFrame(Graphics g, int borderWidth, int contentHeight, boolean hasScroll) {
        // With a scroll bar, the frame is 11 pixels narrower, the width of the arrow icons drawn
        // by drawArrows.
        if (!hasScroll) {
            g.setColor(242, 245, 255);
            //Fill the list background.
            g.fillRect(4, borderWidth + 3, Pica.screenWidth - 8, contentHeight - 6);
            g.setColor(132, 149, 202);
            g.drawRect(2, borderWidth, Pica.screenWidth - 4, contentHeight - 1);
            // The colour is reset to black for the text drawn afterwards.
            g.setColor(0, 0, 0);
        } else {
            g.setColor(242, 245, 255);
            //Fill the list background.
            g.fillRect(4, borderWidth + 3, Pica.screenWidth - 8 - 11, contentHeight - 6);
            g.setColor(132, 149, 202);
            g.drawRect(2, borderWidth, Pica.screenWidth - 4 - 11, contentHeight - 1);
            g.setColor(0, 0, 0);
        }
    }
}
