/*
 * Lays out, draws and navigates a scrolling form of text, links, images, text boxes, check boxes,
 * drop-down lists and buttons on a MIDP canvas. Each item is a positional Object[] record: the add
 * methods create it, layoutItems positions it in a left-to-right flow that wraps rows, and paint
 * draws it through type-specific draw methods that read the same slots. Two input modes share the
 * records. Key navigation moves selectedIndex and scrolls this.y, while cursor mode runs a
 * background thread that moves a marker, which paint hit-tests. Activating an item opens a TextBox
 * or List, toggles a check box, or sends an event to the owning MainScreen; for buttons that event
 * carries name/value pairs gathered from items of the same group.
 */
package ui;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import app.messaging.MainScreen;
import core.AppConstants;
import core.ContactTree;
import core.Strings;
import core.TextUtils;

/**
 * Records share these slots: 0 type byte, 1 row number, 2 line height, 3 width, 4 x, 5 y of the
 * bottom edge of the first line, 6 true when the item fits on one line, 7 line count, 8 highlight
 * flag set by paint, 9 selectable flag, 10 colour, 11 text, wrapped lines or image. Higher slots
 * vary by type; for form controls 15 is a group, 16 a name and 17 a submitted value.
 */
public final class FormCanvas extends Widget implements CommandListener, Runnable
{

    /**
     * True while a free-moving cursor drives selection instead of item-to-item navigation. While
     * set, paint hit-tests cursorX/cursorY and the directional keys start the run thread instead
     * of moving focus.
     */
    public boolean selecting = false;
    /**
     * Cursor position in screen coordinates; run keeps it inside the view and drawMarker draws it.
     */
    public short cursorX, cursorY;
    /**
     * Thread executing run. It is replaced on each start, and resetState and setSelecting(false)
     * drop it.
     */
    Thread scrollThread = null;
    /**
     * Loop flag for run. It is set before the thread starts, so a second direction key only sets
     * its moving flag instead of starting another thread.
     */
    private boolean running = false;
    /**
     * run reads the direction flags in the order left, right, up, down, so only the first set flag
     * moves the cursor on a tick. itemHit records whether the last handleTouch found an item under
     * the cursor. routeFireToCursor makes activateItem go through handleFireTap; handleFireTap
     * clears it for its nested call so that call acts on the item.
     */
    private boolean movingLeft = false, movingRight = false, movingUp = false, movingDown = false, itemHit = false, routeFireToCursor = true;
    /**
     * Item found by hasSelectable; setSelecting uses it to place the cursor on that item.
     */
    private Object[] hitItem = null;
    /**
     * Width of mouseImage, set by loadImages. run keeps the cursor half this width away from the
     * right and bottom edges of the view.
     */
    private static int mouseImageWidth;
    public static Image mouseImage;
    /**
     * Static, so every form shares them. itemGap is the vertical space between rows and between
     * wrapped lines; margin is the left indent and the space after each item on a row.
     */
    public static byte itemGap = 4, margin = 4;
    /**
     * Visible window on screen. Content is drawn at item position plus this.x/this.y, so y equal
     * to viewY shows the top and y equal to viewY + viewHeight - height shows the bottom. viewY -
     * y is the scroll offset sent to the owner.
     */
    public short viewHeight, viewWidth, viewX, viewY;
    // Each item is an Object[] whose slot 0 holds the item type.
    public Vector items;
    /**
     * selectedIndex is the item with keyboard focus, -1 for none. hoverIndex is the first visible
     * single-line item found during paint, -1 when there is none.
     */
    public short selectedIndex, hoverIndex;
    // Remaining distance of a smooth scroll, consumed scrollStep pixels per paint.
    private short scrollDelta = 0;
    private static short scrollStep = 10;
    /**
     * Displayable shown before a TextBox or List was opened; commandAction restores it.
     */
    private Displayable previousScreen;
    /**
     * Key code that paint replays while keyRepeat is set.
     */
    private int lastKeyCode;
    private boolean keyRepeat = false;
    /**
     * Paints still to pass before a held key starts repeating; resetState puts it back to 5.
     */
    private byte repeatCounter = 5;
    /**
     * Width in pixels of the dark progress fill in the hint bar.
     */
    private short hintOffset;
    public boolean hintVisible;
    /**
     * handleKey passes key presses on only while this is true.
     */
    private boolean keysEnabled = true;
    public static Image arrowImage;
    public Timer timer;
    public byte kind;
    public Vector extras = null;
    public String title;
    public String label2;
    public String caption;
    public String defaultText = "";
    public Hashtable itemMap;
    private ContactTree animator;
    public boolean visible;
    public boolean modified;
    public boolean ready;
    /**
     * Fill colour for the view and for the inside of text boxes, buttons and drop-downs.
     * Highlighted text buttons also use it as their text colour.
     */
    public int backColor = 0xEAF9FF;

    /**
     * Starts with the content origin at the view origin, so the form shows its top, with nothing
     * focused and no items. In this constructor extras stays null and kind stays 0.
     */
    public FormCanvas(final MainScreen owner, final String s, final short x, final short y, final short w, final short viewHeight)
    {
        super(owner, s);
        this.x = x;
        this.y = y;
        this.viewX = x;
        this.viewY = y;
        this.width = w;
        this.viewHeight = viewHeight;
        this.viewWidth = w;
        this.hoverIndex = 0;
        this.selectedIndex = -1;
        this.items = new Vector();
        this.scrollDelta = 0;
    }

    /**
     * Same as the six-argument constructor, but it also stores kind and creates the extras vector.
     */
    public FormCanvas(final MainScreen owner, final String s, final short x, final short y, final short w, final short viewHeight, final byte b)
    {
        super(owner, s);
        this.x = x;
        this.y = y;
        this.viewX = x;
        this.viewY = y;
        this.width = w;
        this.viewHeight = viewHeight;
        this.viewWidth = w;
        this.hoverIndex = 0;
        this.selectedIndex = -1;
        this.items = new Vector();
        this.kind = b;
        this.scrollDelta = 0;
        this.extras = new Vector();
    }

    /**
     * Marks the form ready and creates a fresh itemMap and the animator that getAnimator returns.
     * Before this call getAnimator returns null.
     */
    public final void initialize()
    {
        this.ready = true;
        this.itemMap = new Hashtable();
        this.animator = new ContactTree((byte)5, (byte)(-1));
    }

    /**
     * Stores this form in MainScreen.entryMap under AppConstants.defaultPageSize, as a pair of the
     * form and that same key.
     */
    public final void register()
    {
        MainScreen.entryMap.put(AppConstants.defaultPageSize, new Object[]
                {
                    this, AppConstants.defaultPageSize
                });
    }

    /**
     * Loads the shared cursor and arrow images. It must run before cursor mode or any drop-down is
     * drawn, because run reads mouseImageWidth and drawChoice draws arrowImage.
     */
    public static void loadImages()
    {
        FormCanvas.mouseImage = TextUtils.loadBigImage("mouse");
        FormCanvas.mouseImageWidth = FormCanvas.mouseImage.getWidth();
        FormCanvas.arrowImage = TextUtils.loadBigImage("arrow");
    }

    /**
     * Draws the view in a fixed order: background, items, one smooth-scroll step, the hint bar,
     * then the cursor marker after the caller's clip is restored. It also advances key repeat, so
     * a held key acts once per repaint after five repaints of delay. The method is synchronized,
     * so it cannot interleave with the synchronized add and layout methods of this form.
     */
    @Override
    protected final synchronized void paint(final Graphics g)
    {
        try
        {
            g.setFont(AppConstants.smallFont);
            final int clipX = g.getClipX();
            final int clipY = g.getClipY();
            final int clipWidth = g.getClipWidth();
            final int clipHeight = g.getClipHeight();
            // Everything up to drawHint is limited to the view rectangle. The caller's clip saved
            // above is restored before the marker is drawn.
            g.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
            this.drawBackground(g);
            // Reset so that the loop below records the first visible single-line item.
            this.hoverIndex = -1;
            if (this.items == null)
            {
                return;
            }
            // In cursor mode the hit test runs first, so selectedIndex and itemHit reflect the
            // current cursor before highlights are assigned.
            if (this.selecting)
            {
                this.itemHit = false;
                this.handleTouch(this.cursorX, this.cursorY);
            }
            for (int i = 0; i < this.items.size(); ++i)
            {
                final Object[] item = (Object[])this.items.elementAt(i);
                // Slot 8 decides the highlight. In key mode it marks selectedIndex; in cursor mode
                // it marks selectedIndex only when the cursor is over an item, and otherwise
                // nothing.
                if (!this.selecting)
                {
                    if (i == this.selectedIndex)
                    {
                        item[8] = new Boolean(true);
                    }
                    else
                    {
                        item[8] = new Boolean(false);
                    }
                }
                else if (this.selecting && this.itemHit)
                {
                    if (i == this.selectedIndex)
                    {
                        item[8] = new Boolean(true);
                    }
                    else
                    {
                        item[8] = new Boolean(false);
                    }
                }
                else if (this.selecting && !this.itemHit)
                {
                    item[8] = new Boolean(false);
                }
                // Draws only items that overlap the view. The left side is the bottom of the
                // item's last line, item y plus (lines - 1) times (height + itemGap), which must
                // lie below the scroll offset viewY - y. With viewY 20 and y -80 the offset is
                // 100. A one-line item at y 90 is skipped; one at y 110 is drawn if 110 is less
                // than 100 + viewHeight + its height.
                if (((Integer)item[5]).intValue() + (((Integer)item[7]).intValue() - 1) * (((Integer)item[2]).intValue() + FormCanvas.itemGap) > this.viewY - this.y && ((Integer)item[5]).intValue() < this.viewY - this.y + this.viewHeight + ((Integer)item[2]).intValue())
                {
                    if ((boolean)item[6])
                    {
                        // Keeps the earliest index, so later visible items do not overwrite it.
                        this.hoverIndex = ((this.hoverIndex == -1) ? ((short)i) : this.hoverIndex);
                    }
                    this.drawItem(g, item);
                }
            }
            // scrollDelta is spent scrollStep pixels per paint. With -25 and a step of 10, y drops
            // by 10, 10 and 5 over three paints and the delta ends at 0. A negative delta moves
            // content up and stops at the bottom limit viewY + viewHeight - height.
            if (this.scrollDelta < 0)
            {
                this.y -= (short)((Math.abs(this.scrollDelta) > FormCanvas.scrollStep) ? FormCanvas.scrollStep : Math.abs(this.scrollDelta));
                this.scrollDelta += FormCanvas.scrollStep;
                if (this.scrollDelta > 0)
                {
                    this.scrollDelta = 0;
                }
                if (this.y < -(this.height - this.viewHeight - this.viewY))
                {
                    this.y = (short)(-(this.height - this.viewHeight - this.viewY));
                    this.scrollDelta = 0;
                }
            }
            else if (this.scrollDelta > 0)
            {
                this.y += (short)((this.scrollDelta > FormCanvas.scrollStep) ? FormCanvas.scrollStep : this.scrollDelta);
                this.scrollDelta -= FormCanvas.scrollStep;
                if (this.scrollDelta < 0)
                {
                    this.scrollDelta = 0;
                }
                // A positive delta moves content down and stops once the top of the content
                // reaches viewY.
                if (this.y > this.viewY)
                {
                    this.y = this.viewY;
                    this.scrollDelta = 0;
                }
            }
            this.drawHint(g, this.hintOffset);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            // After five paints of countdown, every paint replays lastKeyCode until resetState
            // clears keyRepeat and restores the counter.
            if (this.keyRepeat)
            {
                if (this.repeatCounter == 0)
                {
                    // Goes through handleKey, so the keysEnabled check applies to repeats too.
                    this.handleKey((byte)0, this.lastKeyCode);
                }
                else
                {
                    --this.repeatCounter;
                }
            }
            if (this.selecting)
            {
                // Drawn after the clip is restored, so the marker can sit over the edge of the
                // view.
                drawMarker(g, this.cursorX, this.cursorY, this.itemHit);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Shows a 12 by 12 window of mouseImage at the cursor. By shifting the image left under a
     * fixed clip, it shows the strip starting at image x 0 when an item is under the cursor and
     * the strip starting at image x 12 otherwise. The caller's clip is restored afterwards.
     */
    private static void drawMarker(final Graphics graphics, final int n, final int n2, final boolean b)
    {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(n, n2, 12, 12);
        if (!b)
        {
            graphics.drawImage(FormCanvas.mouseImage, n - 12, n2, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            graphics.drawImage(FormCanvas.mouseImage, n, n2, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Returns the value of a text box or drop-down: slot 17 when set, otherwise slot 13 if it is a
     * String. For a drop-down, slot 13 holds an Integer index, so without slot 17 the result is
     * null; every other type also gives null.
     */
    public final String getItemText(final int index)
    {
        final Object[] item = (Object[])this.items.elementAt(index);
        final byte b = (byte)item[0];
        if (b == 6 || b == 7)
        {
            if (item[17] != null)
            {
                return (String)item[17];
            }
            if (item[13] instanceof String)
            {
                return (String)item[13];
            }
        }
        return null;
    }

    /**
     * Returns the index currently chosen in a drop-down's List. After Back, commandAction resets
     * it to the last confirmed index. Other types raise IllegalArgumentException.
     */
    public final int getListSelection(final int index)
    {
        final Object[] item = (Object[])this.items.elementAt(index);
        final byte type = (byte)item[0];
        if (type == 7)
        {
            return ((List)item[19]).getSelectedIndex();
        }
        throw new IllegalArgumentException("\u6240\u6307\u5b9a\u7684\u5143\u7d20\u4e0d\u662f\u4e0b\u62c9\u5217\u8868\u6846\uff01");
    }

    /**
     * Returns the checked state of a check box from slot 14; other types raise
     * IllegalArgumentException.
     */
    public final boolean isChecked(final int index)
    {
        final Object[] item = (Object[])this.items.elementAt(index);
        final byte b = (byte)item[0];
        if (b == 8)
        {
            return (boolean)item[14];
        }
        throw new IllegalArgumentException("\u6240\u6307\u5b9a\u7684\u5143\u7d20\u4e0d\u662f\u590d\u9009\u6846\uff01");
    }

    /**
     * Returns the object given to addCheckBox for a check box; other types raise
     * IllegalArgumentException.
     */
    public final Object getItemValue(final int index)
    {
        final Object[] item = (Object[])this.items.elementAt(index);
        final byte type = (byte)item[0];
        if (type == 8)
        {
            return item[13];
        }
        throw new IllegalArgumentException("\u6240\u6307\u5b9a\u7684\u5143\u7d20\u4e0d\u662f\u590d\u9009\u6846\uff01");
    }

    /**
     * Replaces the text of a label or the value of a text box; s must not be null. Item positions
     * are not recomputed here, so callers need layoutItems afterwards when a label's width or line
     * count changes.
     */
    public final void setItemText(final int n, final String s)
    {
        final Object[] item = (Object[])this.items.elementAt(n);
        final byte type = (byte)item[0];
        // A label is re-measured. Empty text gets width 1 and stays single-line. Text wider than
        // the form is wrapped to width - margin, which turns slot 11 into a String array and slot
        // 7 into its line count. Otherwise slot 11 keeps the String and slot 3 its pixel width.
        if (type == 1)
        {
            item[6] = new Boolean(true);
            item[7] = new Integer(1);
            item[11] = s;
            if (s.equals("") || s.length() == 0)
            {
                item[3] = new Integer(1);
                return;
            }
            final int stringWidth = AppConstants.smallFont.stringWidth(s);
            if (stringWidth > this.width)
            {
                item[3] = new Integer(stringWidth);
                item[6] = new Boolean(false);
                item[11] = TextUtils.wrapText(s, this.width - FormCanvas.margin, AppConstants.smallFont);
                item[7] = new Integer(((String[])item[11]).length);
                return;
            }
            item[3] = new Integer(stringWidth);
        }
        else if (type == 6)
        {
            // For a text box, both the shown text (slot 13) and the submitted value (slot 17)
            // change; no cut to the slot 18 size limit happens here.
            item[13] = s;
            item[17] = s;
        }
        else
        {
            throw new IllegalArgumentException("\u6240\u6307\u5b9a\u7684\u5143\u7d20\u4e0d\u80fd\u8bbe\u7f6e\u6587\u672c\u5185\u5bb9\uff01");
        }
    }

    public final void setItemChecked(final int n, final boolean b)
    {
        final Object[] item = (Object[])this.items.elementAt(n);
        final byte type = (byte)item[0];
        if (type == 8)
        {
            item[14] = new Boolean(b);
            return;
        }
        throw new IllegalArgumentException("\u6240\u6307\u5b9a\u7684\u5143\u7d20\u4e0d\u662f\u590d\u9009\u6846\uff01");
    }

    private void drawBackground(final Graphics graphics)
    {
        graphics.setColor(this.backColor);
        graphics.fillRect(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
    }

    /**
     * Dispatches on the type byte. Type 5 is the row break and draws nothing. Types missing from
     * the switch, such as the hidden type 32 records from addEntry, are not drawn either.
     */
    private void drawItem(final Graphics graphics, final Object[] item)
    {
        switch ((byte)item[0])
        {
            case 1:
            {
                this.drawLabel(graphics, item);
                break;
            }
            case 18:
            case 19:
            case 20:
            case 21:
            case 35:
            case 36:
            case 2:
            {
                this.drawTextButton(graphics, item);
                break;
            }
            case 3:
            case 22:
            case 23:
            case 24:
            case 25:
            {
                this.drawImageItem(graphics, item);
                break;
            }
            case 5:
            {
                break;
            }
            case 4:
            {
                this.drawSeparator(graphics, item);
                break;
            }
            case 6:
            {
                this.drawTextField(graphics, item);
                break;
            }
            case 7:
            {
                this.drawChoice(graphics, item);
                break;
            }
            case 8:
            {
                this.drawCheckBox(graphics, item);
                break;
            }
            case 9:
            {
                this.drawVectorItem(graphics, item);
                break;
            }
            case 16:
            {
                this.drawButtonFrame(graphics, item);
                break;
            }
            case 33:
            case 34:
            {
                this.drawClipped(graphics, item);
                break;
            }
        }
    }

    /**
     * A single-line label draws slot 11 as one String with its bottom-left corner at the item
     * position. A multi-line label hands its String array to drawWrappedText.
     */
    private void drawLabel(final Graphics graphics, final Object[] item)
    {
        graphics.setColor((int)item[10]);
        if ((boolean)item[6])
        {
            graphics.drawString((String)item[11], (int)item[4] + this.x, (int)item[5] + this.y, Graphics.BOTTOM | Graphics.LEFT);
        }
        else
        {
            this.drawWrappedText(graphics, item);
        }
    }

    /**
     * Text buttons use the bold font in blue. When a single-line button is highlighted, a blue box
     * of the item's width and height is filled first and the text is drawn over it in backColor.
     * The small font is restored at the end because paint set it for the other draw methods.
     */
    private void drawTextButton(final Graphics graphics, final Object[] item)
    {
        final int itemX = (int)item[4];
        final int itemY = (int)item[5];
        final int itemWidth = (int)item[3];
        final int itemHeight = (int)item[2];
        graphics.setFont(AppConstants.boldSmallFont);
        graphics.setColor(0, 0, 205);
        if ((boolean)item[6])
        {
            if ((boolean)item[8])
            {
                graphics.fillRect(itemX + this.x, itemY + this.y - itemHeight, itemWidth, itemHeight);
                graphics.setColor(this.backColor);
            }
            graphics.drawString((String)item[11], itemX + this.x, itemY + this.y, Graphics.BOTTOM | Graphics.LEFT);
        }
        else
        {
            this.drawWrappedText(graphics, item);
        }
        graphics.setFont(AppConstants.smallFont);
    }

    /**
     * Draws each line of a String array one step of height + itemGap below the previous one,
     * skipping lines outside the view. Highlighted link types get a blue box behind each line,
     * sized to that line's small-font width.
     */
    private void drawWrappedText(final Graphics graphics, final Object[] item)
    {
        final int itemX = (int)item[4];
        int i = (int)item[5];
        final int itemHeight = (int)item[2];
        final String[] array2 = (String[])item[11];
        for (int j = 0; j < array2.length; ++j)
        {
            if (i > this.viewY - this.y && i - itemHeight < this.viewY - this.y + this.viewHeight)
            {
                final byte type = (byte)item[0];
                if ((boolean)item[8] && (type == 2 || type == 21 || type == 20 || type == 19 || type == 18 || type == 36))
                {
                    graphics.setColor(0, 0, 205);
                    graphics.fillRect(itemX + this.x, i + this.y - itemHeight, AppConstants.smallFont.stringWidth(array2[j]), itemHeight);
                    graphics.setColor(this.backColor);
                }
                graphics.drawString(array2[j], itemX + this.x, i + this.y, Graphics.BOTTOM | Graphics.LEFT);
            }
            i += itemHeight + FormCanvas.itemGap;
        }
    }

    /**
     * Draws a horizontal line at half the item height above its bottom edge. It runs from the item
     * x for the item width less 2 * margin and half the height.
     */
    private void drawSeparator(final Graphics graphics, final Object[] item)
    {
        final int itemX = (int)item[4];
        final int itemY = (int)item[5];
        final int itemHeight = (int)item[2];
        final int itemWidth = (int)item[3];
        graphics.setColor((int)item[10]);
        graphics.drawLine(itemX + this.x, itemY + this.y - itemHeight / 2, itemX + this.x + itemWidth - 2 * FormCanvas.margin - itemHeight / 2, itemY + this.y - itemHeight / 2);
    }

    /**
     * Draws an image item by its bottom-left corner and draws nothing while the image is still
     * null. A highlighted image gets a filled box, 2 pixels larger on each side, behind it.
     */
    private void drawImageItem(final Graphics graphics, final Object[] item)
    {
        final int itemX = (int)item[4];
        final int itemY = (int)item[5];
        final Image image = (Image)item[11];
        if (image == null)
        {
            return;
        }
        if ((boolean)item[8])
        {
            graphics.setColor(32960);
            graphics.fillRect(itemX + this.x - 2, itemY + this.y - image.getHeight() - 2, image.getWidth() + 4, image.getHeight() + 4);
        }
        graphics.drawImage(image, itemX + this.x, itemY + this.y, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Draws the label lines from slot 12, then the input box with width from slot 14 and the item
     * height at the place left after the label. The text is then drawn clipped to the box,
     * followed by the sunken frame.
     */
    private void drawTextField(final Graphics graphics, final Object[] item)
    {
        final int itemX = (int)item[4];
        final int itemY = (int)item[5];
        final int itemHeight = (int)item[2];
        final int intValue4 = (int)item[14];
        final boolean b = (boolean)item[8];
        final String s = (String)item[11];
        String s2;
        if (item[13] == null)
        {
            s2 = "";
        }
        else
        {
            s2 = (String)item[13];
        }
        int n = itemX + this.x;
        int n2 = itemY + this.y;
        graphics.setColor((int)item[10]);
        final String[] array2;
        if ((array2 = (String[])item[12]) != null)
        {
            for (int i = 0; i < array2.length; ++i)
            {
                graphics.drawString(array2[i], n, n2 - 2, Graphics.BOTTOM | Graphics.LEFT);
                // With one label line the box goes right of the label plus 5 pixels, unless label
                // and box together exceed width - 2 * margin; then it starts a row lower at the
                // item x. For width 176 and margin 4 the limit is 168, so a 60-pixel label (offset
                // 65) with a 120-pixel box moves the box down, since 185 > 168.
                if (array2.length == 1)
                {
                    int n3 = AppConstants.smallFont.stringWidth(s) + 5;
                    if (n3 + intValue4 > this.width - 2 * FormCanvas.margin)
                    {
                        n3 = 0;
                        n2 += itemHeight;
                    }
                    n += n3;
                }
                else
                {
                    // With several label lines, each line moves the box one item height lower, so
                    // the box ends up below the last line.
                    n2 += itemHeight;
                    n += 0;
                }
            }
        }
        else
        {
            n += 0;
        }
        graphics.setColor(this.backColor);
        graphics.fillRect(n, n2 - itemHeight, intValue4, itemHeight);
        graphics.setColor(0, 0, 0);
        // The clip keeps long text inside the box. It is then reset to the view rectangle, which
        // is the clip paint set.
        graphics.setClip(n, n2 - itemHeight, intValue4, itemHeight);
        // 0x10000 is the password constraint flag: mask the text
        if ((((Integer)item[19]).intValue() & 0x10000) > 0)
        {
            final StringBuffer sb = new StringBuffer();
            for (int j = 0; j < s2.length(); ++j)
            {
                sb.append('*');
            }
            graphics.drawString(sb.toString(), n + 2, n2 - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        else
        {
            graphics.drawString(s2, n + 2, n2 - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        graphics.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        this.drawFrame(graphics, n, n2 - itemHeight, intValue4, itemHeight, (byte)item[0], b);
    }

    /**
     * Lays out the label and box like drawTextField. It then shows the List's selected string
     * trimmed, the arrow image centred in the square at the box's right end, and the selected
     * entry's image if it has one. The List must have a selection, which addChoice sets.
     */
    private void drawChoice(final Graphics graphics, final Object[] item)
    {
        final int itemX = (int)item[4];
        final int itemY = (int)item[5];
        final int itemHeight = (int)item[2];
        final int intValue4 = (int)item[14];
        final boolean b = (boolean)item[8];
        final String s = (String)item[11];
        final List list = (List)item[19];
        int n = itemX + this.x;
        int n2 = itemY + this.y;
        graphics.setColor((int)item[10]);
        final String[] array2;
        if ((array2 = (String[])item[12]) != null)
        {
            for (int i = 0; i < array2.length; ++i)
            {
                graphics.drawString(array2[i], n, n2 - 2, Graphics.BOTTOM | Graphics.LEFT);
                if (array2.length == 1)
                {
                    int n3 = AppConstants.smallFont.stringWidth(s) + 5;
                    if (n3 + intValue4 > this.width - 2 * FormCanvas.margin)
                    {
                        n3 = 0;
                        n2 += itemHeight;
                    }
                    n += n3;
                }
                else
                {
                    n2 += itemHeight;
                    n += 0;
                }
            }
        }
        else
        {
            n += 0;
        }
        graphics.setColor(this.backColor);
        graphics.fillRect(n, n2 - itemHeight, intValue4, itemHeight);
        graphics.setColor(0, 0, 0);
        graphics.drawString(list.getString(list.getSelectedIndex()).trim(), n + 2, n2 - 2, Graphics.BOTTOM | Graphics.LEFT);
        this.drawFrame(graphics, n, n2 - itemHeight, intValue4, itemHeight, (byte)item[0], b);
        graphics.drawImage(FormCanvas.arrowImage, n + intValue4 - itemHeight / 2 - 1, n2 - itemHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        if (list.getImage(list.getSelectedIndex()) != null)
        {
            graphics.drawImage(list.getImage(list.getSelectedIndex()), n + 2, n2 - itemHeight + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a square box one small font height wide, centred vertically in the item height. With
     * item height smallFontHeight + 5 the box sits 2 pixels below the item top. When slot 14 is
     * true, a tick is drawn as a grey stroke and a red stroke one pixel to its left. The label
     * lines go to the right of the box, and only multi-line labels move later lines down.
     */
    private void drawCheckBox(final Graphics graphics, final Object[] item)
    {
        final int itemX = (int)item[4];
        final int itemY = (int)item[5];
        final int itemHeight = (int)item[2];
        final boolean b = (boolean)item[8];
        final int n = itemX + this.x;
        int n2 = itemY + this.y;
        final int n3 = n2 - itemHeight + (itemHeight - AppConstants.smallFontHeight) / 2;
        this.drawFrame(graphics, n, n3, AppConstants.smallFontHeight, AppConstants.smallFontHeight, (byte)item[0], b);
        if ((boolean)item[14])
        {
            graphics.setColor(105, 105, 105);
            graphics.drawLine(n + 3, n3 + 5, n + AppConstants.smallFontHeight / 2 - 2, n3 + AppConstants.smallFontHeight / 2 + 3);
            graphics.drawLine(n + AppConstants.smallFontHeight / 2 - 2, n3 + AppConstants.smallFontHeight / 2 + 3, n + AppConstants.smallFontHeight, n3 + 1);
            graphics.setColor(255, 0, 0);
            graphics.drawLine(n + 2, n3 + 5, n + AppConstants.smallFontHeight / 2 - 3, n3 + AppConstants.smallFontHeight / 2 + 3);
            graphics.drawLine(n + AppConstants.smallFontHeight / 2 - 3, n3 + AppConstants.smallFontHeight / 2 + 3, n + AppConstants.smallFontHeight - 1, n3 + 1);
        }
        graphics.setColor((int)item[10]);
        final String[] array2;
        if ((array2 = (String[])item[12]) != null)
        {
            for (int i = 0; i < array2.length; ++i)
            {
                graphics.drawString(array2[i], n + 2 + AppConstants.smallFontHeight, n2 - 2, Graphics.BOTTOM | Graphics.LEFT);
                if (array2.length > 1)
                {
                    n2 += itemHeight;
                }
            }
        }
    }

    /**
     * Draws a multi-line rich-text item. Slot 11 is a Vector of lines, each a Vector passed to
     * Emoticons.drawRichLine; each line steps height + itemGap and lines outside the view are
     * skipped. Exceptions are caught and printed here, so paint goes on with the next item.
     */
    private void drawVectorItem(final Graphics graphics, final Object[] item)
    {
        try
        {
            int n = (int)item[4];
            int i = (int)item[5];
            final Vector vector = (Vector)item[11];
            final int itemHeight = (int)item[2];
            for (int j = 0; j < vector.size(); ++j)
            {
                if (i > this.viewY - this.y && i - itemHeight < this.viewY - this.y + this.viewHeight)
                {
                    graphics.setColor((int)item[10]);
                    Emoticons.drawRichLine(graphics, (Vector)vector.elementAt(j), n + this.x, i + this.y, 36);
                }
                i += itemHeight + FormCanvas.itemGap;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Draws one rich-text line with the horizontal clip narrowed to start at the item x and span
     * viewWidth minus that x. The current vertical clip is kept, and the full clip is restored
     * afterwards.
     */
    private void drawClipped(final Graphics graphics, final Object[] item)
    {
        try
        {
            final Vector vector = (Vector)item[11];
            final int itemX = (int)item[4];
            final int itemY = (int)item[5];
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            graphics.setClip(itemX, clipY, this.viewWidth - itemX, clipHeight);
            graphics.setColor((int)item[10]);
            Emoticons.drawRichLine(graphics, vector, itemX + this.x, itemY + this.y, 36);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Draws a raised button: a dark outer rectangle, a background fill, a dark left edge and two
     * light lines along the bottom and right, then the caption in black. A highlighted button also
     * gets a dark red rectangle and a red one shifted up and left by one pixel.
     */
    private void drawButtonFrame(final Graphics graphics, final Object[] item)
    {
        final int itemX = (int)item[4];
        final int itemY = (int)item[5];
        final int itemHeight = (int)item[2];
        final int itemWidth = (int)item[3];
        final int n = itemX + this.x;
        final int n2 = itemY + this.y;
        final boolean b = (boolean)item[8];
        graphics.setColor(105, 105, 105);
        graphics.drawRect(n, n2 - itemHeight, itemWidth, itemHeight);
        graphics.setColor(this.backColor);
        graphics.fillRect(n, n2 - itemHeight + 1, itemWidth - 1, itemHeight - 1);
        graphics.setColor(105, 105, 105);
        graphics.drawLine(n, n2 - itemHeight + 1, n, n2 - 1);
        graphics.setColor(220, 220, 220);
        graphics.drawLine(n + 1, n2 - 1, n + itemWidth - 1, n2 - 1);
        graphics.drawLine(n + 2, n2 - 2, n + itemWidth - 1, n2 - 2);
        graphics.drawLine(n + itemWidth - 1, n2 - 1, n + itemWidth - 1, n2 - itemHeight + 1);
        graphics.drawLine(n + itemWidth - 2, n2 - 1, n + itemWidth - 2, n2 - itemHeight + 2);
        graphics.setColor(0, 0, 0);
        graphics.drawString((String)item[11], n + 2, n2 - 2, Graphics.BOTTOM | Graphics.LEFT);
        if (b)
        {
            graphics.setColor(128, 0, 0);
            graphics.drawRect(n, n2 - itemHeight, itemWidth, itemHeight);
            graphics.setColor(255, 0, 0);
            graphics.drawRect(n - 1, n2 - itemHeight - 1, itemWidth, itemHeight);
        }
    }

    /**
     * Draws a sunken frame: a dark rectangle with light inner lines along the top and left. For
     * type 7 it also draws a raised square at the right end, as wide as the frame is tall, to hold
     * the drop-down arrow. A highlighted frame gets the same two red rectangles as
     * drawButtonFrame.
     */
    private void drawFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final byte b, final boolean b2)
    {
        graphics.setColor(105, 105, 105);
        graphics.drawRect(n, n2, n3, n4);
        graphics.setColor(220, 220, 220);
        graphics.drawLine(n + 1, n2 + 1, n + n3 - 2, n2 + 1);
        graphics.drawLine(n + 1, n2 + 1, n + 1, n2 + n4 - 2);
        if (b == 7)
        {
            final int n5 = n + n3 - n4;
            graphics.setColor(this.backColor);
            graphics.fillRect(n5, n2 + 1, n4 - 1, n4 - 1);
            graphics.setColor(105, 105, 105);
            graphics.drawLine(n5, n2 + 1, n5, n2 + n4 - 1);
            graphics.setColor(220, 220, 220);
            graphics.drawLine(n5 + 1, n2 + n4 - 1, n + n3 - 1, n2 + n4 - 1);
            graphics.drawLine(n5 + 2, n2 + n4 - 2, n + n3 - 1, n2 + n4 - 2);
            graphics.drawLine(n + n3 - 1, n2 + n4 - 1, n + n3 - 1, n2 + 1);
            graphics.drawLine(n + n3 - 2, n2 + n4 - 1, n + n3 - 2, n2 + 2);
        }
        if (b2)
        {
            graphics.setColor(128, 0, 0);
            graphics.drawRect(n, n2, n3, n4);
            graphics.setColor(255, 0, 0);
            graphics.drawRect(n - 1, n2 - 1, n3, n4);
        }
    }

    /**
     * Positions every item in a left-to-right flow. lineX is the next free x on the current row,
     * lineY is the bottom of the current row and rowHeight the tallest item on it. At the end,
     * lineY becomes height, the owner gets event 29 with height, viewHeight and label, and a focus
     * on an unselectable item is cleared. Must run after items are added or resized, because the
     * add methods only store the positions they are given.
     */
    public final synchronized void layoutItems()
    {
        try
        {
            int row = 0;
            int rowHeight = 0;
            // The first row starts one margin from the left and one itemGap from the top.
            short lineX = FormCanvas.margin;
            short lineY = FormCanvas.itemGap;
            for (int i = 0; i < this.items.size(); ++i)
            {
                final Object[] item = (Object[])this.items.elementAt(i);
                // Type 5 starts a new row by itself. Its bottom sits only itemGap lower, and with
                // rowHeight 0 the next item pushes lineY down by its own height.
                if ((byte)item[0] == 5)
                {
                    ++row;
                    lineX = FormCanvas.margin;
                    lineY += FormCanvas.itemGap;
                    item[4] = new Integer(lineX);
                    item[5] = new Integer(lineY);
                    rowHeight = 0;
                }
                else if (lineX != FormCanvas.margin && lineX + (int)item[3] > this.width)
                {
                    // An item that does not fit after other items on the row wraps to a new row.
                    // An item already at the start of a row never wraps, so one wider than the
                    // form keeps its row.
                    lineX = FormCanvas.margin;
                    ++row;
                    item[4] = new Integer(lineX);
                    // The new row's bottom is one itemGap plus this item's height below the old
                    // one.
                    rowHeight = (int)item[2];
                    lineY += rowHeight + FormCanvas.itemGap;
                    item[5] = new Integer(lineY);
                    item[1] = new Integer(row);
                    // A single-line item leaves room for the next item after its width and a
                    // margin. A multi-line item takes the rest of the row so the next item wraps,
                    // and lineY moves to the bottom of its last line, (lines - 1) * (height +
                    // itemGap) lower.
                    if ((boolean)item[6])
                    {
                        lineX += (int)item[3] + FormCanvas.margin;
                    }
                    else
                    {
                        lineX = this.width;
                        lineY += ((int)item[7] - 1) * ((int)item[2] + FormCanvas.itemGap);
                    }
                }
                else if (MainScreen.loginImage != null && item[11] == MainScreen.loginImage)
                {
                    // The login image keeps its preset y and lineY follows it, one itemGap below;
                    // its x and row number are not changed.
                    lineY = (short)((int)item[5] + FormCanvas.itemGap);
                }
                else
                {
                    // A taller item lowers the whole row: lineY grows by the height difference and
                    // earlier items with the same row number get the new bottom. With a 12-pixel
                    // label at lineY 16 followed by a 30-pixel image, lineY becomes 16 - 12 + 30 =
                    // 34 and the label moves to 34 as well, so both share one bottom edge.
                    if ((int)item[2] > rowHeight)
                    {
                        lineY = (short)(lineY - rowHeight + (int)item[2]);
                        rowHeight = (int)item[2];
                        // align the earlier items of this row to the taller item
                        for (int j = i - 1; j >= 0; --j)
                        {
                            final Object[] array2 = (Object[])this.items.elementAt(j);
                            if (((Integer)array2[1]).intValue() != row)
                            {
                                break;
                            }
                            array2[5] = new Integer(lineY);
                        }
                    }
                    item[4] = new Integer(lineX);
                    item[5] = new Integer(lineY);
                    item[1] = new Integer(row);
                    if ((boolean)item[6])
                    {
                        lineX += (int)item[3] + FormCanvas.margin;
                    }
                    else
                    {
                        lineX = this.width;
                        lineY += ((int)item[7] - 1) * ((int)item[2] + FormCanvas.itemGap);
                    }
                }
            }
            // height is the bottom of the last row with no trailing gap; the scroll limits in the
            // navigation methods are computed from it.
            this.height = lineY;
            if (this.owner != null)
            {
                this.owner.handleEvent((byte)29, new Object[]
                        {
                            new Integer(this.height), new Integer(this.viewHeight), this.label
                        });
            }
            // Clears a focus that points at an item whose selectable flag (slot 9) is false.
            if (this.selectedIndex >= 0 && this.selectedIndex < this.items.size())
            {
                final Object[] array3;
                if ((array3 = (Object[])this.items.elementAt(this.selectedIndex)) == null)
                {
                    return;
                }
                if (!(boolean)array3[9])
                {
                    this.selectedIndex = -1;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Adds a hidden type 32 record with name s (slot 16), value s2 (slot 17) and group b (slot
     * 15). drawItem skips it and it is never selectable, but buttons of group b collect its pair
     * in activateItem. A y at or below the current height extends height to y + itemGap.
     */
    public final synchronized void addEntry(final byte b, final String s, final String s2, final int n, final int n2, final int n3)
    {
        final Object[] item = new Object[18];
        item[0] = new Byte((byte)32);
        item[1] = new Integer(0);
        item[2] = new Integer(0);
        item[3] = new Integer(0);
        item[4] = new Integer(n2);
        item[5] = new Integer(n3);
        item[6] = new Boolean(true);
        item[7] = new Integer(1);
        item[8] = new Boolean(false);
        item[9] = new Boolean(false);
        item[10] = new Integer(n);
        item[15] = new Integer(b);
        item[16] = s;
        item[17] = s2;
        this.items.addElement(item);
        if (n3 >= this.height)
        {
            this.height = (short)(n3 + FormCanvas.itemGap);
        }
    }

    /**
     * Adds a non-selectable static item of type b2 and returns the record for later changes. Text
     * types are measured and wrapped against the width left of x = n2, and a positive n4 caps the
     * number of lines. b3 is an insert position, or -1 to append. Slot 13 holds b and slot 14
     * holds o.
     */
    public final synchronized Object[] addComponent(final String s, final String s2, final int n, final byte b, final byte b2, final Object o, int n2, final int n3, final int n4, final byte b3, final String s3)
    {
        final Object[] item = new Object[15];
        item[0] = new Byte(b2);
        item[1] = new Integer(0);
        item[2] = new Integer(AppConstants.smallFontHeight);
        item[6] = new Boolean(true);
        item[7] = new Integer(1);
        item[8] = new Boolean(false);
        item[9] = new Boolean(false);
        item[11] = s;
        item[12] = s2;
        item[13] = new Byte(b);
        item[10] = new Integer(n);
        item[4] = new Integer(n2);
        item[5] = new Integer(n3);
        item[14] = o;
        // Type 4 is a one-pixel full-width separator; type 5 is a zero-height full-width row
        // break.
        if (b2 == 4)
        {
            item[3] = new Integer(this.width);
            item[2] = new Integer(1);
        }
        else if (b2 == 5)
        {
            item[3] = new Integer(this.width);
            item[2] = new Integer(0);
        }
        else if (b2 == 33)
        {
            // Type 33 is one rich-text line fitted to the width right of x and measured with
            // Emoticons.richLineWidth. Types 33, 34 and 9 take the taller of Emoticons.lineHeight
            // and the small font height as their line height.
            item[11] = Emoticons.parseRichLine(s, this.width - n2 - 2 * FormCanvas.margin, AppConstants.smallFont, true, true, null);
            item[3] = new Integer(Emoticons.richLineWidth((Vector)item[11]));
            item[6] = new Boolean(true);
            item[7] = new Integer(1);
            item[2] = new Integer(Math.max(Emoticons.lineHeight, AppConstants.smallFontHeight));
        }
        else if (b2 == 34)
        {
            // Type 34 reserves the pixel width of s3 when fitting the line, passes s3 to the
            // parser, and spans the whole form width.
            item[11] = Emoticons.parseRichLine(s, this.width - 2 * FormCanvas.margin - AppConstants.smallFont.stringWidth(s3), AppConstants.smallFont, true, true, s3);
            item[3] = new Integer(this.width);
            item[6] = new Boolean(true);
            item[7] = new Integer(1);
            item[2] = new Integer(Math.max(Emoticons.lineHeight, AppConstants.smallFontHeight));
        }
        else if (b2 == 9)
        {
            // Type 9 parses several rich lines. More than one line makes the item full width and
            // multi-line; an empty parse gives width 0.
            item[11] = Emoticons.parseRichLines(s, this.width - 2 * FormCanvas.margin, AppConstants.smallFont, false, false);
            final Vector vector = (Vector)item[11];
            int size;
            if ((size = ((Vector)item[11]).size()) > 1)
            {
                item[3] = new Integer(this.width);
                item[6] = new Boolean(false);
                // Cutting to n4 lines applies only when 0 < n4 < line count: later lines are
                // dropped, and the last String segment of the last kept line gets the dots.
                if (n4 > 0 && n4 < size)
                {
                    // keep only n4 lines and end the last text segment with "..."
                    for (int i = vector.size() - 1; i >= n4; --i)
                    {
                        vector.removeElementAt(i);
                    }
                    final Vector vector2 = (Vector)vector.elementAt(n4 - 1);
                    for (int n5 = vector2.size() - 1; n5 >= 0; --n5)
                    {
                        if (vector2.elementAt(n5) instanceof String)
                        {
                            final String s4;
                            // The last text segment of the last kept line loses up to three
                            // characters to make room for "...".
                            vector2.setElementAt((s4 = (String)vector2.elementAt(n5)).substring(0, Math.max(0, s4.length() - 3)) + "...", n5);
                            size = vector.size();
                            break;
                        }
                    }
                }
            }
            else
            {
                item[3] = ((size == 0) ? new Integer(0) : new Integer(Emoticons.richLineWidth((Vector)vector.elementAt(0))));
                item[6] = new Boolean(true);
            }
            item[7] = new Integer(size);
            item[2] = new Integer(Math.max(Emoticons.lineHeight, AppConstants.smallFontHeight));
        }
        else if (s.equals("") || s.length() == 0)
        {
            // An empty text keeps the empty String in slot 11, with width 1 and one line.
            item[3] = new Integer(1);
        }
        else
        {
            item[11] = TextUtils.wrapText(s, this.width - n2 - 2 * FormCanvas.margin, AppConstants.smallFont);
            final int length;
            // Several wrapped lines make the item as wide as the available space. A type 1 label
            // longer than n4 lines keeps n4 of them, and the last kept line loses its last three
            // characters to "...". With n4 2 and a second line "hello world", that line becomes
            // "hello wo...".
            if ((length = ((String[])item[11]).length) > 1)
            {
                item[3] = new Integer(this.width - n2 - 2 * FormCanvas.margin);
                item[6] = new Boolean(false);
                item[7] = new Integer(length);
                if (b2 == 1 && n4 > 0 && (int)item[7] > n4)
                {
                    final String[] array2 = new String[n4];
                    final String[] array3 = (String[])item[11];
                    for (int j = 0; j < n4; ++j)
                    {
                        if (j == n4 - 1)
                        {
                            array2[j] = array3[j].substring(0, array3[j].length() - 3) + "...";
                        }
                        else
                        {
                            array2[j] = array3[j];
                        }
                    }
                    item[11] = array2;
                    item[7] = new Integer(n4);
                }
            }
            else
            {
                // One line stores the original String rather than an array, which is what
                // drawLabel and drawTextButton read when slot 6 is true.
                item[11] = s;
                item[3] = new Integer(AppConstants.smallFont.stringWidth(s));
                item[7] = new Integer(1);
            }
        }
        // A b3 other than -1 inserts at that index and shifts every later item up one index,
        // including the item selectedIndex points at.
        if (b3 != -1)
        {
            this.items.insertElementAt(item, b3);
        }
        else
        {
            this.items.addElement(item);
        }
        // height only grows here to cover the given y; layoutItems later recomputes it from the
        // flow.
        if (n3 >= this.height)
        {
            this.height = (short)(n3 + FormCanvas.itemGap);
        }
        return item;
    }

    /**
     * Adds a bold link or text button of type b2 at (n2, n3) with colour n. Slot 12 (s2) and slot
     * 18 (s3) are sent together with the type when it is activated. A non-empty text makes the
     * item selectable, and if nothing is focused yet it takes the focus.
     */
    public final synchronized Object[] addTextItem(final String s, final String s2, final int n, final byte b, final byte b2, final Object o, final int n2, final int n3, final String s3)
    {
        final Object[] item = new Object[19];
        item[0] = new Byte(b2);
        item[1] = new Integer(0);
        item[2] = new Integer(AppConstants.boldSmallFontHeight);
        item[4] = new Integer(n2);
        item[5] = new Integer(n3);
        item[6] = new Boolean(true);
        item[7] = new Integer(1);
        item[8] = new Boolean(false);
        item[9] = new Boolean(false);
        item[10] = new Integer(n);
        item[11] = s;
        item[12] = s2;
        item[13] = new Byte(b);
        item[14] = o;
        item[18] = s3;
        if (s.equals("") || s.length() == 0)
        {
            item[3] = new Integer(1);
        }
        else
        {
            // Type 35 stays on one line. Text wider than the space right of x, less the width of
            // "...", keeps only its first wrapped line plus "...". With width 176, x 4 and margin
            // 4 that space is 164 pixels minus the width of the dots.
            if (b2 == 35)
            {
                final int stringWidth = AppConstants.boldSmallFont.stringWidth(s);
                final int n4 = this.width - n2 - 2 * FormCanvas.margin - AppConstants.smallFont.stringWidth("...");
                if (stringWidth > n4)
                {
                    final String[] wrapText = TextUtils.wrapText(s, n4, AppConstants.boldSmallFont);
                    item[11] = wrapText[0] + "...";
                }
                item[3] = new Integer(AppConstants.boldSmallFont.stringWidth((String)item[11]));
                item[6] = new Boolean(true);
                item[7] = new Integer(1);
            }
            else
            {
                final int stringWidth2;
                // Other types wrap at width - 2 * margin only when the bold text is wider than the
                // whole form; slot 3 then keeps the unwrapped width.
                if ((stringWidth2 = AppConstants.boldSmallFont.stringWidth(s)) > this.width)
                {
                    item[3] = new Integer(stringWidth2);
                    item[6] = new Boolean(false);
                    item[11] = TextUtils.wrapText(s, this.width - 2 * FormCanvas.margin, AppConstants.boldSmallFont);
                    item[7] = new Integer(((String[])item[11]).length);
                }
                else
                {
                    item[3] = new Integer(stringWidth2);
                    item[7] = new Integer(1);
                }
            }
            item[9] = new Boolean(true);
        }
        this.items.addElement(item);
        if (n3 >= this.height)
        {
            this.height = (short)(n3 + FormCanvas.itemGap);
        }
        // The first selectable item added becomes the focus.
        if (this.selectedIndex == -1)
        {
            this.selectedIndex = (short)(this.items.size() - 1);
        }
        return item;
    }

    /**
     * Adds an image item of type b2, sized n by n2, at (n4, n5). n3 goes in slot 15 as the id that
     * updateImage matches, and slots 12, 13, 16 and 18 hold s, o, b and s2. The image may be null
     * until updateImage supplies it, and drawImageItem skips it until then.
     */
    public final synchronized void addImage(final int n, final int n2, final int n3, final Image image, final String s, final byte b, final Object o, final int n4, final int n5, final byte b2, final String s2)
    {
        final Object[] item = new Object[19];
        item[0] = new Byte(b2);
        item[1] = new Integer(0);
        item[2] = new Integer(n2);
        item[3] = new Integer(n);
        item[4] = new Integer(n4);
        item[5] = new Integer(n5);
        item[6] = new Boolean(true);
        item[7] = new Integer(1);
        item[8] = new Boolean(false);
        // A type 3 image is selectable only with a non-empty s or s2; every other image type is
        // selectable. Unlike the text add methods, this one does not change selectedIndex.
        if (b2 == 3)
        {
            if (s != null && s.length() > 0)
            {
                item[9] = new Boolean(true);
            }
            else if (s2 != null && s2.length() > 0)
            {
                item[9] = new Boolean(true);
            }
            else
            {
                item[9] = new Boolean(false);
            }
        }
        else
        {
            item[9] = new Boolean(true);
        }
        item[11] = image;
        item[12] = s;
        item[13] = o;
        item[18] = s2;
        item[15] = new Integer(n3);
        item[16] = new Byte(b);
        this.items.addElement(item);
        if (n5 > this.height)
        {
            this.height = (short)(n5 + FormCanvas.itemGap);
        }
    }

    /**
     * Gives every image item whose id in slot 15 equals n the new image and its size. It reruns
     * layoutItems after each match so positions reflect the new size. image must not be null.
     */
    public final synchronized void updateImage(final int n, final Image image)
    {
        for (int i = 0; i < this.items.size(); ++i)
        {
            final Object[] item = (Object[])this.items.elementAt(i);
            if (((byte)item[0] == 3 || (byte)item[0] == 22 || (byte)item[0] == 23 || (byte)item[0] == 24 || (byte)item[0] == 25) && ((Integer)item[15]).intValue() == n)
            {
                item[11] = image;
                item[3] = new Integer(image.getWidth());
                item[2] = new Integer(image.getHeight());
                this.layoutItems();
            }
        }
    }

    /**
     * Adds a selectable text box. s is the label, s2 the field name, s3 the starting text cut to
     * maxSize characters, n the TextBox constraints, n2 the box width, n3 the group, n4 the colour
     * and (n5, n6) the position. Slot 13 is the shown text and slot 17 the submitted value, and
     * both start equal.
     */
    public final synchronized void addTextBox(final String s, final String s2, final String s3, final int maxSize, final int n, final int n2, final int n3, final int n4, final int n5, final int n6)
    {
        final Object[] item = new Object[21];
        item[0] = new Byte((byte)6);
        item[1] = new Integer(0);
        item[2] = new Integer(AppConstants.smallFontHeight + 5);
        item[3] = new Integer(this.width);
        item[4] = new Integer(n5);
        item[5] = new Integer(n6);
        item[6] = new Boolean(true);
        item[7] = new Integer(1);
        item[8] = new Boolean(false);
        item[9] = new Boolean(true);
        item[10] = new Integer(n4);
        item[11] = s;
        // Label lines wrapped to the inner width, which drawTextField draws.
        item[12] = TextUtils.wrapTextLines(s, this.width - 2 * FormCanvas.margin, AppConstants.smallFont);
        item[16] = s2;
        if (s3 != null && s3.length() > maxSize)
        {
            item[13] = s3.substring(0, maxSize);
        }
        else
        {
            item[13] = s3;
        }
        item[17] = item[13];
        item[18] = new Integer(maxSize);
        item[19] = new Integer(n);
        item[14] = new Integer(n2);
        item[15] = new Integer(n3);
        int stringWidth;
        // When label plus 5 pixels plus box width exceed width - 2 * margin, the box goes on its
        // own line, so the line count is the label lines plus one. With a 168-pixel limit, a
        // 70-pixel label and a 100-pixel box give 175, so a one-line label makes two lines.
        if ((stringWidth = AppConstants.smallFont.stringWidth(s) + 5) + n2 > this.width - 2 * FormCanvas.margin)
        {
            item[6] = new Boolean(false);
            item[7] = new Integer(((String[])item[12]).length + 1);
        }
        this.items.addElement(item);
        if (n6 > this.height)
        {
            this.height = (short)(n6 + FormCanvas.itemGap);
        }
        if (this.selectedIndex == -1)
        {
            this.selectedIndex = (short)(this.items.size() - 1);
        }
    }

    /**
     * Adds a selectable check box. s is the label, b the initial state (slot 14), n the colour,
     * (n2, n3) the position and o the value returned by getItemValue (slot 13). s2 and s3 are the
     * name and value a group button submits while the box is checked, and b2 is the group.
     */
    public final synchronized void addCheckBox(final String s, final boolean b, final int n, final int n2, final int n3, final Object o, final String s2, final String s3, final byte b2)
    {
        final Object[] item = new Object[18];
        item[0] = new Byte((byte)8);
        item[1] = new Integer(0);
        item[2] = new Integer(AppConstants.smallFontHeight + 5);
        item[3] = new Integer(this.width);
        item[4] = new Integer(n2);
        item[5] = new Integer(n3);
        item[6] = new Boolean(true);
        item[7] = new Integer(1);
        item[8] = new Boolean(false);
        item[9] = new Boolean(true);
        item[10] = new Integer(n);
        item[11] = s;
        // The label wraps in the width left after the square box, which is one small font height
        // wide.
        item[12] = TextUtils.wrapTextLines(s, this.width - 2 * FormCanvas.margin - AppConstants.smallFontHeight, AppConstants.smallFont);
        item[13] = o;
        item[14] = new Boolean(b);
        item[15] = new Integer(b2);
        item[16] = s2;
        item[17] = s3;
        this.items.addElement(item);
        if (n3 > this.height)
        {
            this.height = (short)(n3 + FormCanvas.itemGap);
        }
        if (this.selectedIndex == -1)
        {
            this.selectedIndex = (short)(this.items.size() - 1);
        }
        int stringWidth;
        // A label that does not fit beside the box makes the item multi-line, with the wrapped
        // line count.
        if ((stringWidth = AppConstants.smallFont.stringWidth(s) + 2) + AppConstants.smallFontHeight > this.width - 2 * FormCanvas.margin)
        {
            item[6] = new Boolean(false);
            item[7] = new Integer(((String[])item[12]).length);
        }
        if (n3 > this.height)
        {
            this.height = (short)(n3 + FormCanvas.itemGap);
        }
        if (this.selectedIndex == -1)
        {
            this.selectedIndex = (short)(this.items.size() - 1);
        }
    }

    /**
     * Adds a selectable drop-down. s is the label, s2 the field name, s3 the current value, array
     * the shown strings, array2 optional images, array3 the submitted values, b the group, n the
     * colour and (n2, n3) the position. activateItem shows its List, and commandAction handles
     * that List's OK and Back commands.
     */
    public final synchronized void addChoice(final String s, final String s2, final String s3, final String[] array, final Image[] array2, final String[] array3, final byte b, final int n, final int n2, final int n3)
    {
        final Object[] array4 = new Object[20];
        array4[0] = new Byte((byte)7);
        array4[1] = new Integer(0);
        array4[4] = new Integer(n2);
        array4[5] = new Integer(n3);
        array4[6] = new Boolean(true);
        array4[7] = new Integer(1);
        array4[8] = new Boolean(false);
        array4[9] = new Boolean(true);
        array4[10] = new Integer(n);
        array4[11] = s;
        array4[12] = TextUtils.wrapTextLines(s, this.width - 2 * FormCanvas.margin, AppConstants.smallFont);
        array4[15] = new Integer(b);
        array4[16] = s2;
        array4[17] = s3;
        array4[18] = array3;
        // List type 1 is Choice.EXCLUSIVE, so the List holds a single selection; command types 4
        // and 2 are OK and BACK.
        array4[19] = new List(s, 1, array, array2);
        ((List)array4[19]).addCommand(new Command(Strings.ok, 4, 1));
        ((List)array4[19]).addCommand(new Command(Strings.back, 2, 0));
        ((List)array4[19]).setCommandListener(this);
        // With images, the row height is the first image's height; without them it is the small
        // font height plus 5, as for text boxes.
        if (array2 != null)
        {
            array4[2] = new Integer(array2[0].getHeight());
        }
        else
        {
            array4[2] = new Integer(AppConstants.smallFontHeight + 5);
        }
        final int intValue = (int)array4[2];
        int selected = 0;
        int boxWidth = 0;
        // With a current value, the selected index is the last value equal to s3 (0 if none
        // matches). The box is then as wide as the widest string plus the arrow square (the item
        // height) plus 5 pixels, and array3 must be non-null with array at least as long. Without
        // a value, the box fills the form width and index 0 is selected.
        if (s3 != null)
        {
            for (int i = 0; i < array3.length; ++i)
            {
                if (s3.equals(array3[i]))
                {
                    selected = i;
                }
                if (AppConstants.smallFont.stringWidth(array[i]) + intValue + 5 > boxWidth)
                {
                    boxWidth = AppConstants.smallFont.stringWidth(array[i]) + intValue + 5;
                }
            }
        }
        else
        {
            boxWidth = this.width;
        }
        // Slot 13 holds the confirmed index, which Back uses to reset the List.
        array4[13] = new Integer(selected);
        ((List)array4[19]).setSelectedIndex(selected, true);
        array4[14] = new Integer(boxWidth);
        array4[3] = new Integer(this.width);
        if (array2 != null)
        {
            array4[2] = new Integer(array2[0].getHeight());
        }
        else
        {
            array4[2] = new Integer(AppConstants.smallFontHeight + 5);
        }
        int stringWidth;
        // As for text boxes, a box that does not fit beside the label moves to its own line.
        if ((stringWidth = AppConstants.smallFont.stringWidth(s) + 5) + boxWidth > this.width - 2 * FormCanvas.margin)
        {
            array4[6] = new Boolean(false);
            array4[7] = new Integer(((String[])array4[12]).length + 1);
        }
        this.items.addElement(array4);
        if (n3 > this.height)
        {
            this.height = (short)(n3 + FormCanvas.itemGap);
        }
        if (this.selectedIndex == -1)
        {
            this.selectedIndex = (short)(this.items.size() - 1);
        }
    }

    /**
     * Adds a selectable button of type 16, as wide as its caption plus 5. b (slot 12) is the group
     * whose fields it collects, s2 and b2 (slots 13 and 14) are sent with its event, and b3 (slot
     * 15) chooses between collecting the group (0) and using the template s5 (slot 18). s3 and s4
     * are the button's own name and value.
     */
    public final synchronized void addLink(final String s, final byte b, final String s2, final int n, final int n2, final int n3, final byte b2, final String s3, final String s4, final byte b3, final String s5)
    {
        final Object[] item = new Object[19];
        item[0] = new Byte((byte)16);
        item[1] = new Integer(0);
        item[2] = new Integer(AppConstants.smallFontHeight + 5);
        item[3] = new Integer(AppConstants.smallFont.stringWidth(s) + 5);
        item[4] = new Integer(n2);
        item[5] = new Integer(n3);
        item[6] = new Boolean(true);
        item[7] = new Integer(1);
        item[8] = new Boolean(false);
        item[9] = new Boolean(true);
        item[10] = new Integer(n);
        item[11] = s;
        item[12] = new Integer(b);
        item[13] = s2;
        item[14] = new Byte(b2);
        item[15] = new Byte(b3);
        item[16] = s3;
        item[17] = s4;
        item[18] = s5;
        this.items.addElement(item);
        if (n3 > this.height)
        {
            this.height = (short)(n3 + FormCanvas.itemGap);
        }
        if (this.selectedIndex == -1)
        {
            this.selectedIndex = (short)(this.items.size() - 1);
        }
    }

    /**
     * Event entry from the base class. Code 0 dispatches a key press unless keysEnabled is false,
     * and code 2 clears key repeat and cursor motion. Every event is reported as handled.
     */
    @Override
    protected final boolean handleKey(final byte b, final int n)
    {
        switch (b)
        {
            case 0:
            {
                if (this.keysEnabled)
                {
                    this.handleKeyCode(n);
                    break;
                }
                break;
            }
            case 2:
            {
                this.resetState();
                break;
            }
        }
        return true;
    }

    /**
     * Moves the content down one view height to show earlier content, stopping at the top; when
     * already at the top it only notifies the chat window with true. Focus then walks back from
     * selectedIndex, taking each selectable item, until it reaches one whose bottom lies above the
     * view's bottom edge. Index 0 is not visited.
     */
    private void pageDown()
    {
        if (this.y == this.viewY)
        {
            this.notifyChatWindow(true);
            return;
        }
        this.y += this.viewHeight;
        if (this.viewY - this.y < 0)
        {
            this.y = this.viewY;
        }
        if (this.selectedIndex > 0)
        {
            for (int i = this.selectedIndex; i > 0; --i)
            {
                final Object[] item;
                if ((boolean)(item = (Object[])this.items.elementAt(i))[9])
                {
                    this.selectedIndex = (short)i;
                }
                if (((Integer)item[5]).intValue() + this.y < this.viewY + this.viewHeight)
                {
                    break;
                }
            }
        }
    }

    /**
     * Moves the content up one view height toward the end, clamping at the bottom. When everything
     * fits in the view it only focuses the first type 36 item, and only if nothing is focused.
     * Focus then walks forward from selectedIndex (or 0), taking selectable items, until it
     * reaches one whose top is below the view top.
     */
    private void pageUp()
    {
        this.notifyChatWindow(false);
        if (this.height <= this.viewHeight)
        {
            if (this.selectedIndex == -1)
            {
                this.selectedIndex = this.findFirstLinkIndex();
            }
            return;
        }
        if (this.y == this.viewY + this.viewHeight - this.height)
        {
            if (isScrollLocked())
            {
                return;
            }
        }
        else
        {
            this.y -= this.viewHeight;
            if (this.viewY - this.y > this.height - this.viewHeight)
            {
                this.y = (short)(this.viewY + this.viewHeight - this.height);
            }
        }
        for (int i = (this.selectedIndex == -1) ? 0 : this.selectedIndex; i < this.items.size(); ++i)
        {
            final Object[] item;
            if ((boolean)(item = (Object[])this.items.elementAt(i))[9])
            {
                this.selectedIndex = (short)i;
            }
            if (((Integer)item[5]).intValue() + this.y - ((Integer)item[2]).intValue() > this.viewY)
            {
                break;
            }
        }
    }

    /**
     * Maps key codes to actions; number keys arrive as their character codes, so 53 is the 5 key.
     * Fire and 5 activate the item. -4/6 and -3/4 move one item at a time, or move the cursor
     * right and left. -2/8 and -1/2 move a row at a time, or move the cursor down and up. 1 and 7
     * page toward the start and the end, and 3 and 9 jump there. Directional keys store the code
     * and turn on repeat, and the moves report the new offset viewY - y to the owner as event 21.
     */
    private void handleKeyCode(final int lastKeyCode)
    {
        switch (lastKeyCode)
        {
            case -5:
            case 53:
            {
                this.activateItem();
                return;
            }
            case -4:
            case 54:
            {
                this.scrollDown();
                this.lastKeyCode = lastKeyCode;
                this.keyRepeat = true;
                if (this.owner != null)
                {
                    this.owner.handleEvent((byte)21, new Integer(this.viewY - this.y));
                }
                break;
            }
            case -3:
            case 52:
            {
                this.scrollUp();
                this.lastKeyCode = lastKeyCode;
                this.keyRepeat = true;
                if (this.owner != null)
                {
                    this.owner.handleEvent((byte)21, new Integer(this.viewY - this.y));
                    return;
                }
                break;
            }
            case -2:
            case 56:
            {
                this.selectNext();
                this.lastKeyCode = lastKeyCode;
                this.keyRepeat = true;
                if (this.owner != null)
                {
                    this.owner.handleEvent((byte)21, new Integer(this.viewY - this.y));
                    return;
                }
                break;
            }
            case -1:
            case 50:
            {
                this.selectPrevious();
                this.lastKeyCode = lastKeyCode;
                this.keyRepeat = true;
                if (this.owner != null)
                {
                    this.owner.handleEvent((byte)21, new Integer(this.viewY - this.y));
                    return;
                }
                break;
            }
            // The 0 key does nothing.
            case 48:
            {
                return;
            }
            case 49:
            {
                this.pageDown();
                if (this.owner != null)
                {
                    this.owner.handleEvent((byte)21, new Integer(this.viewY - this.y));
                    return;
                }
                break;
            }
            // scrollToStart and scrollToEnd report the offset themselves when they move.
            case 51:
            {
                this.scrollToStart();
                return;
            }
            case 55:
            {
                this.pageUp();
                if (this.owner != null)
                {
                    this.owner.handleEvent((byte)21, new Integer(this.viewY - this.y));
                    return;
                }
                break;
            }
            case 57:
            {
                this.scrollToEnd();
                return;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Moves focus to the previous selectable item without skipping items on the same row, or in
     * cursor mode starts moving the cursor left. When the focused item's top is above the view, or
     * the scan reaches an item whose top is at or above it, the content moves down 20 pixels (no
     * further than the top) and focus stays. At the top with focus on the first type 36 item,
     * focus is dropped and the chat window is told true.
     */
    private void scrollUp()
    {
        if (this.items == null)
        {
            return;
        }
        final short firstLinkIndex = this.findFirstLinkIndex();
        if (this.selecting)
        {
            this.movingLeft = true;
            if (this.running)
            {
                return;
            }
            // A thread is started only when none is running; otherwise setting the flag is enough
            // for the loop already running.
            this.scrollThread = null;
            this.scrollThread = new Thread(this);
            this.running = true;
            this.scrollThread.start();
            return;
        }
        Object[] item = null;
        if (this.items.size() == 0)
        {
            this.selectedIndex = -1;
            this.notifyChatWindow(true);
            return;
        }
        if (this.y == this.viewY && this.selectedIndex == firstLinkIndex)
        {
            this.notifyChatWindow(true);
            this.selectedIndex = -1;
        }
        if (this.selectedIndex != -1 && ((Integer)(item = (Object[])this.items.elementAt(this.selectedIndex))[5]).intValue() - ((Integer)item[2]).intValue() < this.viewY - this.y)
        {
            this.y += 20;
            if (this.y >= this.viewY)
            {
                this.y = this.viewY;
                return;
            }
            return;
        }
        else
        {
            if (this.selectedIndex == 0)
            {
                return;
            }
            short selectedIndex;
            if (this.selectedIndex == -1)
            {
                selectedIndex = 0;
            }
            else
            {
                // selectedIndex is decremented before the scan and incremented back when the scan
                // scrolls or finds nothing, so focus changes only when a selectable item is found.
                // With focus on 5, an unselectable item 4 and a selectable item 3, both visible,
                // focus moves to 3.
                selectedIndex = (short)(--this.selectedIndex);
            }
            for (int i = selectedIndex; i >= 0; --i)
            {
                final Object[] array2;
                if (((Integer)(array2 = (Object[])this.items.elementAt(i))[5]).intValue() - ((Integer)array2[2]).intValue() <= this.viewY - this.y)
                {
                    this.y += 20;
                    if (this.y >= this.viewY)
                    {
                        this.y = this.viewY;
                    }
                    if (this.selectedIndex != -1)
                    {
                        ++this.selectedIndex;
                        return;
                    }
                    return;
                }
                else if ((boolean)array2[9])
                {
                    this.selectedIndex = (short)i;
                    return;
                }
            }
            if (this.selectedIndex != -1)
            {
                ++this.selectedIndex;
            }
        }
    }

    /**
     * Moves focus to the next selectable item, or in cursor mode starts moving the cursor right.
     * When the focused item's or the scanned item's last line reaches below the view bottom, the
     * content moves up 20 pixels, clamped so y does not go below viewY + viewHeight - height, and
     * focus stays.
     */
    private void scrollDown()
    {
        if (this.items == null)
        {
            return;
        }
        if (this.selecting)
        {
            this.movingRight = true;
            if (this.running)
            {
                return;
            }
            this.scrollThread = null;
            this.scrollThread = new Thread(this);
            this.running = true;
            this.scrollThread.start();
            return;
        }
        this.notifyChatWindow(false);
        Object[] item = null;
        if (this.items.size() == 0)
        {
            this.selectedIndex = -1;
            return;
        }
        if (this.y == this.viewY + this.viewHeight - this.height && isScrollLocked())
        {
            return;
        }
        if (this.selectedIndex != -1 && ((Integer)(item = (Object[])this.items.elementAt(this.selectedIndex))[5]).intValue() + (((Integer)item[7]).intValue() - 1) * (((Integer)item[2]).intValue() + FormCanvas.itemGap) > this.viewY - this.y + this.viewHeight)
        {
            this.y -= 20;
            if (this.y <= this.viewY + this.viewHeight - this.height)
            {
                this.y = (short)(this.viewY + this.viewHeight - this.height);
                return;
            }
            return;
        }
        else if (this.selectedIndex != this.items.size() - 1)
        {
            // The pre-increment is undone by the decrement on a scroll or a miss, so focus changes
            // only when a selectable item is found. Starting from -1, the scan begins at 0.
            for (int i = ++this.selectedIndex; i < this.items.size(); ++i)
            {
                final Object[] array2;
                if (((Integer)(array2 = (Object[])this.items.elementAt(i))[5]).intValue() + (((Integer)array2[7]).intValue() - 1) * (((Integer)array2[2]).intValue() + FormCanvas.itemGap) > this.viewY - this.y + this.viewHeight)
                {
                    this.y -= 20;
                    if (this.y <= this.viewY + this.viewHeight - this.height)
                    {
                        this.y = (short)(this.viewY + this.viewHeight - this.height);
                    }
                    --this.selectedIndex;
                    return;
                }
                else if ((boolean)array2[9])
                {
                    this.selectedIndex = (short)i;
                    return;
                }
            }
            --this.selectedIndex;
        }
    }

    /**
     * Stops key repeat and cursor movement. Clearing running ends the run loop at its next check,
     * within one 150 ms tick.
     */
    private void resetState()
    {
        this.keyRepeat = false;
        this.repeatCounter = 5;
        this.movingLeft = false;
        this.movingRight = false;
        this.movingUp = false;
        this.movingDown = false;
        this.running = false;
        this.scrollThread = null;
    }

    /**
     * Acts on the focused item and does nothing without a valid focus. In cursor mode the first
     * call goes through handleFireTap, which calls back here with routeFireToCursor off so the
     * second call reaches the switch.
     */
    private void activateItem()
    {
        if (this.selectedIndex < 0 || this.selectedIndex >= this.items.size())
        {
            return;
        }
        if (this.selecting && this.routeFireToCursor)
        {
            this.handleFireTap(this.cursorY);
            return;
        }
        final Object[] item;
        switch ((byte)(item = (Object[])this.items.elementAt(this.selectedIndex))[0])
        {
            // Links and image items send event 16 with slot 12, the type and slot 18.
            case 2:
            case 3:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 35:
            {
                this.owner.handleEvent((byte)16, new Object[]
                        {
                            item[12], item[0], item[18]
                        });
                return;
            }
            // A check box flips slot 14 and sends event 25 with the record.
            case 8:
            {
                item[14] = new Boolean(!((Boolean)item[14]).booleanValue());
                if (this.owner != null)
                {
                    this.owner.handleEvent((byte)25, item);
                    return;
                }
                break;
            }
            // A text box opens a TextBox on the label, the current text, the size limit (slot 18)
            // and the constraints (slot 19). The TextBox is kept in slot 20 for commandAction,
            // which reads the focused item when OK is pressed.
            case 6:
            {
                final TextBox textBox = new TextBox((String)item[11], (String)item[13], (int)item[18], (int)item[19]);
                textBox.addCommand(new Command(Strings.ok, 4, 1));
                textBox.addCommand(new Command(Strings.back, 2, 0));
                textBox.setCommandListener(this);
                item[20] = textBox;
                this.previousScreen = MainScreen.getDisplay().getCurrent();
                MainScreen.getDisplay().setCurrent(textBox);
                return;
            }
            // A drop-down shows its List, and commandAction handles the choice.
            case 7:
            {
                this.previousScreen = MainScreen.getDisplay().getCurrent();
                MainScreen.getDisplay().setCurrent((List)item[19]);
                return;
            }
            // Type 36 sends event 16 with slot 12 alone.
            case 36:
            {
                this.owner.handleEvent((byte)16, new Object[]
                        {
                            item[12]
                        });
                break;
            }
            // A button sends event 17 with slot 13, a Vector of {name, value} String pairs, and
            // slot 14. Mode 0 in slot 15 gathers the group; any other mode builds the pairs from
            // the template in slot 18.
            case 16:
            {
                final Vector vector = new Vector();
                if (((Byte)item[15]).byteValue() == 0)
                {
                    // collect name/value pairs of the items in this button's group
                    for (int i = 0; i < this.items.size(); ++i)
                    {
                        final Object[] array2;
                        if (((Byte)(array2 = (Object[])this.items.elementAt(i))[0]).byteValue() == 7 || ((Byte)array2[0]).byteValue() == 6 || ((Byte)array2[0]).byteValue() == 32)
                        {
                            // Text boxes, drop-downs and hidden entries join when their group
                            // (slot 15) equals the button's group (slot 12); check boxes join only
                            // while checked; the pressed button adds its own name and value.
                            if (((Integer)item[12]).intValue() == ((Integer)array2[15]).intValue())
                            {
                                vector.addElement(new String[]
                                        {
                                            (String)array2[16], (String)array2[17]
                                        });
                            }
                        }
                        else if (((Byte)array2[0]).byteValue() == 8)
                        {
                            if (((Integer)item[12]).intValue() == ((Integer)array2[15]).intValue() && (boolean)array2[14])
                            {
                                vector.addElement(new String[]
                                        {
                                            (String)array2[16], (String)array2[17]
                                        });
                            }
                        }
                        else if (((Byte)array2[0]).byteValue() == 16 && item == array2)
                        {
                            vector.addElement(new String[]
                                    {
                                        (String)array2[16], (String)array2[17]
                                    });
                        }
                    }
                }
                else
                {
                    String[] parts = null;
                    String[] keys = null;
                    String s3;
                    // A null or empty template sends an empty Vector.
                    if ((s3 = (String)item[18]) != null && s3.length() != 0)
                    {
                        // "key=value&..." pairs; a value "$(name)" takes the value of the item named name
                        final Hashtable hashtable = new Hashtable();
                        parts = TextUtils.splitTrimmed(s3, '&');
                        keys = new String[parts.length];
                        for (int j = 0; j < parts.length; ++j)
                        {
                            // For "a=1&b=$(user)" the pairs are (a, 1) and (b, value of the item
                            // named user). A reference takes slot 17 of the first text box,
                            // drop-down, check box or button whose name in slot 16 matches, and
                            // the table caches it for repeats. When no item matches, the name
                            // itself is sent as the value.
                            if (parts[j].indexOf("$(") != -1)
                            {
                                keys[j] = parts[j].substring(0, parts[j].indexOf("="));
                                // Keeps the text between "=$(" and the last character, which is
                                // taken to be the closing parenthesis.
                                parts[j] = parts[j].substring(parts[j].indexOf("=$(") + 3, parts[j].length() - 1);
                                if (!hashtable.containsKey(parts[j]))
                                {
                                    for (int k = 0; k < this.items.size(); ++k)
                                    {
                                        final Object[] array3;
                                        if (((Byte)(array3 = (Object[])this.items.elementAt(k))[0]).byteValue() == 8 || ((Byte)array3[0]).byteValue() == 7 || ((Byte)array3[0]).byteValue() == 6 || ((Byte)array3[0]).byteValue() == 16)
                                        {
                                            if (((String)array3[16]).equals(parts[j]))
                                            {
                                                // An item with no value yet sends an empty one.
                                                final String value = array3[17] == null ? "" : (String)array3[17];
                                                hashtable.put(parts[j], value);
                                                parts[j] = value;
                                                break;
                                            }
                                            continue;
                                        }
                                    }
                                }
                                else
                                {
                                    parts[j] = (String)hashtable.get(parts[j]);
                                }
                            }
                            else
                            {
                                // A plain pair splits at its first '='.
                                keys[j] = parts[j].substring(0, parts[j].indexOf("="));
                                parts[j] = parts[j].substring(parts[j].indexOf("=") + 1);
                            }
                            vector.addElement(new String[]
                                    {
                                        keys[j], parts[j]
                                    });
                        }
                    }
                }
                this.owner.handleEvent((byte)17, new Object[]
                        {
                            item[13], vector, item[14]
                        });
                break;
            }
        }
    }

    private static boolean isScrollLocked()
    {
        return false;
    }

    /**
     * Sends event 28 with b only for the form labelled chatwindow while
     * MainScreen.settings.pendingQueue is non-empty. Callers pass true when movement goes past the
     * top and false when moving toward the end.
     */
    private void notifyChatWindow(final boolean b)
    {
        if (this.label.equals("chatwindow") && MainScreen.settings.pendingQueue.size() > 0 && this.owner != null)
        {
            this.owner.handleEvent((byte)28, new Boolean(b));
        }
    }

    /**
     * Index of the first type 36 item, or -1. The navigation methods treat it as the first stop at
     * the top.
     */
    private short findFirstLinkIndex()
    {
        if (this.items == null)
        {
            return -1;
        }
        for (short n = 0; n < this.items.size(); ++n)
        {
            final Object[] item;
            if (((Byte)(item = (Object[])this.items.elementAt(n))[0]).byteValue() == 36)
            {
                return n;
            }
        }
        return -1;
    }

    /**
     * Like scrollUp, but skips items whose bottom y (slot 5) equals the focused item's, so focus
     * moves a row at a time. In cursor mode it starts moving the cursor up instead.
     */
    private void selectPrevious()
    {
        if (this.items == null)
        {
            return;
        }
        final short firstLinkIndex = this.findFirstLinkIndex();
        if (this.selecting)
        {
            this.movingUp = true;
            if (this.running)
            {
                return;
            }
            this.scrollThread = null;
            this.scrollThread = new Thread(this);
            this.running = true;
            this.scrollThread.start();
            return;
        }
        Object[] item = null;
        Object[] array2 = null;
        if (this.items.size() == 0)
        {
            this.selectedIndex = -1;
            this.notifyChatWindow(true);
            return;
        }
        if (this.y == this.viewY && this.selectedIndex == firstLinkIndex)
        {
            this.notifyChatWindow(true);
            this.selectedIndex = -1;
        }
        // item stays null when nothing is selected, which the row check below relies on.
        if (this.selectedIndex != -1)
        {
            item = (Object[])this.items.elementAt(this.selectedIndex);
            if (((Integer)(array2 = (Object[])this.items.elementAt(this.selectedIndex))[5]).intValue() - ((Integer)array2[2]).intValue() < this.viewY - this.y)
            {
                this.y += 20;
                if (this.y >= this.viewY)
                {
                    this.y = this.viewY;
                    return;
                }
                return;
            }
        }
        if (this.selectedIndex == 0)
        {
            return;
        }
        short selectedIndex;
        if (this.selectedIndex == -1)
        {
            selectedIndex = 0;
        }
        else
        {
            selectedIndex = (short)(--this.selectedIndex);
        }
        // With links 2, 3 and 4 on one row at y 40 and focus on 4, items 3 and 2 are skipped. Item
        // 1 at y 20 gets focus if it is selectable and its top is inside the view.
        for (int i = selectedIndex; i >= 0; --i)
        {
            final Object[] array3 = (Object[])this.items.elementAt(i);
            // skip items on the same line as the current selection
            if (this.selectedIndex == -1 || ((Integer)array3[5]).intValue() != ((Integer)item[5]).intValue())
            {
                if (((Integer)array3[5]).intValue() - ((Integer)array3[2]).intValue() <= this.viewY - this.y)
                {
                    this.y += 20;
                    if (this.y >= this.viewY)
                    {
                        this.y = this.viewY;
                    }
                    if (this.selectedIndex != -1)
                    {
                        ++this.selectedIndex;
                        return;
                    }
                    return;
                }
                else if ((boolean)array3[9])
                {
                    this.selectedIndex = (short)i;
                    return;
                }
            }
        }
        if (this.selectedIndex != -1)
        {
            ++this.selectedIndex;
        }
    }

    /**
     * Mirror of selectPrevious toward the end, moving focus a row at a time, or moving the cursor
     * down in cursor mode.
     */
    private void selectNext()
    {
        if (this.items == null)
        {
            return;
        }
        if (this.selecting)
        {
            this.movingDown = true;
            if (this.running)
            {
                return;
            }
            this.scrollThread = null;
            this.scrollThread = new Thread(this);
            this.running = true;
            this.scrollThread.start();
            return;
        }
        this.notifyChatWindow(false);
        Object[] item = null;
        Object[] array2 = null;
        if (this.items.size() == 0)
        {
            this.selectedIndex = -1;
            return;
        }
        if (this.y == this.viewY + this.viewHeight - this.height && isScrollLocked())
        {
            return;
        }
        if (this.selectedIndex != -1)
        {
            item = (Object[])this.items.elementAt(this.selectedIndex);
            if (((Integer)(array2 = (Object[])this.items.elementAt(this.selectedIndex))[5]).intValue() + (((Integer)array2[7]).intValue() - 1) * (((Integer)array2[2]).intValue() + FormCanvas.itemGap) > this.viewY - this.y + this.viewHeight)
            {
                this.y -= 20;
                if (this.y <= this.viewY + this.viewHeight - this.height)
                {
                    this.y = (short)(this.viewY + this.viewHeight - this.height);
                    return;
                }
                return;
            }
        }
        if (this.selectedIndex != this.items.size() - 1)
        {
            // After the increment, an index of 0 means it was -1 and item is null, which the row
            // check below tests for.
            for (int i = ++this.selectedIndex; i < this.items.size(); ++i)
            {
                final Object[] array3 = (Object[])this.items.elementAt(i);
                // skip items on the same line as the current selection
                if (this.selectedIndex == 0 || ((Integer)array3[5]).intValue() != ((Integer)item[5]).intValue())
                {
                    if (((Integer)array3[5]).intValue() + (((Integer)array3[7]).intValue() - 1) * (((Integer)array3[2]).intValue() + FormCanvas.itemGap) > this.viewY - this.y + this.viewHeight)
                    {
                        this.y -= 20;
                        if (this.y <= this.viewY + this.viewHeight - this.height)
                        {
                            this.y = (short)(this.viewY + this.viewHeight - this.height);
                        }
                        --this.selectedIndex;
                        return;
                    }
                    else if ((boolean)array3[9])
                    {
                        this.selectedIndex = (short)i;
                        return;
                    }
                }
            }
            --this.selectedIndex;
        }
    }

    /**
     * Jumps to the bottom, reports the offset as event 21 and focuses the last selectable item,
     * searching down to index 1. When the content fits the view it only focuses the first type 36
     * item, and only if nothing is focused.
     */
    public final void scrollToEnd()
    {
        this.notifyChatWindow(false);
        if (this.height <= this.viewHeight)
        {
            if (this.selectedIndex == -1)
            {
                this.selectedIndex = this.findFirstLinkIndex();
            }
            return;
        }
        if (this.y != this.viewY + this.viewHeight - this.height)
        {
            this.y = (short)(this.viewY + this.viewHeight - this.height);
        }
        if (this.owner != null)
        {
            this.owner.handleEvent((byte)21, new Integer(this.viewY - this.y));
        }
        for (int i = this.items.size() - 1; i > 0; --i)
        {
            final Object[] item;
            if ((boolean)(item = (Object[])this.items.elementAt(i))[9])
            {
                this.selectedIndex = (short)i;
                return;
            }
        }
    }

    /**
     * Jumps to the top, reports the offset and focuses the first selectable item. When already at
     * the top it only notifies the chat window with true.
     */
    private void scrollToStart()
    {
        if (this.y == this.viewY)
        {
            this.notifyChatWindow(true);
            return;
        }
        this.y = this.viewY;
        if (this.owner != null)
        {
            this.owner.handleEvent((byte)21, new Integer(this.viewY - this.y));
        }
        for (int i = 0; i < this.items.size(); ++i)
        {
            final Object[] item;
            if ((boolean)(item = (Object[])this.items.elementAt(i))[9])
            {
                this.selectedIndex = (short)i;
                return;
            }
        }
    }

    /**
     * Handles OK and Back from the TextBox and List opened by activateItem. It applies the result
     * to the focused item, returns to previousScreen, and prints any exception.
     */
    @Override
    public final void commandAction(final Command command, final Displayable displayable)
    {
        try
        {
            final Object[] item = (Object[])this.items.elementAt(this.selectedIndex);
            if (command.getLabel().equals(Strings.ok))
            {
                // A text box stores the trimmed text, cut to the size limit in slot 18 when the
                // untrimmed text is longer, as both shown text and value, and drops the TextBox.
                if ((byte)item[0] == 6)
                {
                    item[13] = ((TextBox)item[20]).getString().trim();
                    if (((TextBox)item[20]).getString().length() > (int)item[18])
                    {
                        item[13] = ((String)item[13]).substring(0, (int)item[18]);
                    }
                    item[17] = item[13];
                    item[20] = null;
                }
                else if ((byte)item[0] == 7)
                {
                    // Slot 17 takes the value at the chosen index from the values item in slot
                    // 18. Event 14 then receives the whole record.
                    final int selected = ((List)item[19]).getSelectedIndex();
                    item[13] = new Integer(selected);
                    if (item[18] != null)
                    {
                        item[17] = ((String[])item[18])[selected];
                    }
                    if (this.owner != null)
                    {
                        this.owner.handleEvent((byte)14, item);
                    }
                }
                MainScreen.getDisplay().setCurrent(this.previousScreen);
            }
            else if (command.getLabel() == Strings.back)
            {
                MainScreen.getDisplay().setCurrent(this.previousScreen);
                // Back makes the List show the index held in slot 13 again; addChoice sets that
                // slot and OK updates it.
                if ((byte)item[0] == 7)
                {
                    ((List)item[19]).setSelectedIndex((int)item[13], true);
                }
            }
            canvas.setFullScreenMode(false);
            canvas.setFullScreenMode(true);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public final int getItemCount()
    {
        return this.items.size();
    }

    /**
     * Shows the hint bar with an empty progress fill.
     */
    public final void show()
    {
        this.hintVisible = true;
        this.hintOffset = 0;
    }

    public final void hide()
    {
        this.hintVisible = false;
    }

    public final void setHintOffset(final short hintOffset)
    {
        this.hintOffset = hintOffset;
    }

    /**
     * While hintVisible, draws a one-line bar at the bottom of the view: a light fill, a dark fill
     * n pixels wide from the left, and Strings.progressLabel centred.
     */
    private void drawHint(final Graphics graphics, final int n)
    {
        if (this.hintVisible)
        {
            final int smallFontHeight = AppConstants.smallFontHeight;
            graphics.setColor(250, 250, 210);
            graphics.fillRect(this.viewX, this.viewY + this.viewHeight - smallFontHeight, this.viewWidth, smallFontHeight);
            graphics.setColor(0, 0, 128);
            graphics.fillRect(this.viewX, this.viewY + this.viewHeight - smallFontHeight, n, smallFontHeight);
            graphics.setColor(255, 0, 0);
            graphics.drawString(Strings.progressLabel, this.viewX + this.viewWidth / 2, this.viewY + this.viewHeight - smallFontHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Removes all items and returns to the top with no focus. height is not changed here; the next
     * add or layoutItems sets it.
     */
    public final synchronized void clearItems()
    {
        this.items.removeAllElements();
        this.x = this.viewX;
        this.y = this.viewY;
        this.selectedIndex = -1;
        this.hoverIndex = 0;
    }

    /**
     * Turning cursor mode on places the cursor one pixel inside the top-left corner of the first
     * visible highlighted item, or 5 pixels inside the view corner when none is highlighted.
     * Highlights come from the last paint, which in key mode marks the focused item. Turning
     * cursor mode off stops the movement thread.
     */
    public final void setSelecting(final boolean selecting)
    {
        if ((this.selecting = selecting))
        {
            if (!this.hasSelectable())
            {
                this.cursorX = (short)(this.viewX + 5);
                this.cursorY = (short)(this.viewY + 5);
                return;
            }
            this.cursorX = (short)(this.viewX + (int)this.hitItem[4] - this.x + 1);
            // cursorY is the item's top on screen: viewY plus its bottom y, minus the scroll
            // offset viewY - y, minus its height.
            this.cursorY = (short)(this.viewY + (int)this.hitItem[5] - (this.viewY - this.y) - (int)this.hitItem[2] + 1);
        }
        else
        {
            this.movingLeft = false;
            this.movingRight = false;
            this.movingUp = false;
            this.movingDown = false;
            this.running = false;
            this.scrollThread = null;
        }
    }

    /**
     * Finds the first visible item whose highlight flag (slot 8) is set and stores it in hitItem,
     * using the same visibility test as paint. Like paint, it also updates hoverIndex.
     */
    private boolean hasSelectable()
    {
        if (this.items == null || this.items.size() == 0)
        {
            return false;
        }
        for (int i = 0; i < this.items.size(); ++i)
        {
            final Object[] item;
            if (((Integer)(item = (Object[])this.items.elementAt(i))[5]).intValue() + (((Integer)item[7]).intValue() - 1) * (((Integer)item[2]).intValue() + FormCanvas.itemGap) > this.viewY - this.y && ((Integer)item[5]).intValue() < this.viewY - this.y + this.viewHeight + ((Integer)item[2]).intValue())
            {
                if ((boolean)item[6])
                {
                    this.hoverIndex = (short)((this.hoverIndex == -1) ? i : this.hoverIndex);
                }
                if (!(boolean)item[8])
                {
                    continue;
                }
                this.hitItem = item;
                return true;
            }
        }
        return false;
    }

    /**
     * On each 150 ms tick, moves the cursor by AppConstants.charWidthOne in the first set
     * direction and repaints the canvas.
     */
    @Override
    public final void run()
    {
        // moves the cursor while a direction is held, scrolling near the edges
        while (this.running)
        {
            if (this.movingLeft)
            {
                this.cursorX -= (short)AppConstants.charWidthOne;
                if (this.cursorX <= this.viewX)
                {
                    this.cursorX = this.viewX;
                }
            }
            else if (this.movingRight)
            {
                this.cursorX += (short)AppConstants.charWidthOne;
                if (this.cursorX >= this.viewX + this.viewWidth - FormCanvas.mouseImageWidth / 2)
                {
                    this.cursorX = (short)(this.viewX + this.viewWidth - FormCanvas.mouseImageWidth / 2);
                }
            }
            else if (this.movingUp)
            {
                this.cursorY -= (short)AppConstants.charWidthOne;
                // Within 40 pixels of the view top, the content scrolls 15 pixels down. Unless
                // that reached the top, the cursor's step is undone, so the content moves under a
                // still cursor.
                if (this.cursorY <= this.viewY + 40)
                {
                    this.y += 15;
                    if (this.y >= this.viewY)
                    {
                        this.y = this.viewY;
                    }
                    else
                    {
                        this.cursorY += (short)AppConstants.charWidthOne;
                    }
                }
                if (this.cursorY <= this.viewY)
                {
                    this.cursorY = this.viewY;
                }
            }
            else if (this.movingDown)
            {
                this.cursorY += (short)AppConstants.charWidthOne;
                // Within 40 pixels of the bottom, the content scrolls 15 pixels up. If the content
                // fits the view, the scroll is taken back when it passed the limit. If it does not
                // fit, y is clamped at the bottom. Otherwise the cursor step is undone.
                if (this.cursorY >= this.viewY + this.viewHeight - 40)
                {
                    this.y -= 15;
                    if (this.height <= this.viewHeight)
                    {
                        if (this.viewY - this.y > this.height - this.viewHeight)
                        {
                            this.y += 15;
                        }
                        else
                        {
                            this.cursorY -= (short)AppConstants.charWidthOne;
                        }
                    }
                    else if (this.viewY - this.y > this.height - this.viewHeight)
                    {
                        this.y = (short)(this.viewY + this.viewHeight - this.height);
                    }
                    else
                    {
                        this.cursorY -= (short)AppConstants.charWidthOne;
                    }
                }
                // The cursor stops half a marker width above the view bottom.
                if (this.cursorY >= this.viewY + this.viewHeight - FormCanvas.mouseImageWidth / 2)
                {
                    this.cursorY = (short)(this.viewY + this.viewHeight - FormCanvas.mouseImageWidth / 2);
                }
            }
            canvas.repaint();
            try
            {
                Thread.sleep(150L);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Hit-tests the cursor at (n, n2) against the items on screen and sets selectedIndex and
     * itemHit on a match. Text links (types 2, 18 to 21 and 36) match on their whole rectangle and
     * the scan goes on, so a later match wins. Form controls and selectable type 3 images stop the
     * scan at their first match. An empty form clears focus.
     */
    private void handleTouch(final int n, final int n2)
    {
        try
        {
            final int size;
            if ((size = this.items.size()) == 0)
            {
                this.selectedIndex = -1;
                return;
            }
            for (int i = 0; i < size; ++i)
            {
                final Object[] item;
                if (((Byte)(item = (Object[])this.items.elementAt(i))[0]).byteValue() != 8 && (byte)item[0] != 6 && (byte)item[0] != 7 && (byte)item[0] != 16 && (byte)item[0] != 22 && (byte)item[0] != 23 && (byte)item[0] != 24 && (byte)item[0] != 25 && ((byte)item[0] != 3 || !(boolean)item[9]))
                {
                    if (((byte)item[0] == 2 || (byte)item[0] == 18 || (byte)item[0] == 19 || (byte)item[0] == 20 || (byte)item[0] == 21 || (byte)item[0] == 36) && TextUtils.isInsideRect(n, n2, (int)item[4] - this.x + this.viewX, (int)item[5] + this.viewY - (this.viewY - this.y) - (int)item[2], (int)item[3], (int)item[2]))
                    {
                        this.selectedIndex = (short)i;
                        this.itemHit = true;
                    }
                    continue;
                }
                int n3;
                int n4;
                int n5;
                int n6;
                // For text boxes and drop-downs the target is the input box. It is shifted right
                // past the label plus 5 when label and box share a line, and one row lower when
                // they do not.
                if ((byte)item[0] == 6 || (byte)item[0] == 7)
                {
                    n3 = (int)item[4] - this.x + this.viewX;
                    n4 = (int)item[5] + this.y - (int)item[2];
                    n5 = (int)item[14];
                    n6 = (int)item[2];
                    if (!(boolean)item[6])
                    {
                        n4 += (int)item[2];
                    }
                    else if (((String)item[11]).length() != 0)
                    {
                        n3 += AppConstants.smallFont.stringWidth((String)item[11]) + 5;
                    }
                }
                else if ((byte)item[0] == 8)
                {
                    // A check box gets a fixed 22 by 22 target around its square that reaches 6
                    // pixels left of the item.
                    n3 = (int)item[4] + this.viewX - this.x - 6;
                    n4 = (int)item[5] + this.viewY - (this.viewY - this.y) - (int)item[2] / 2 - 4 - 6;
                    n5 = 22;
                    n6 = 22;
                }
                else
                {
                    // Buttons and image items use their full rectangle.
                    n3 = (int)item[4] - this.x + this.viewX;
                    n4 = (int)item[5] + this.viewY - (this.viewY - this.y) - (int)item[2];
                    n5 = (int)item[3];
                    n6 = (int)item[2];
                }
                if (TextUtils.isInsideRect(n, n2, n3, n4, n5, n6))
                {
                    this.selectedIndex = (short)i;
                    this.itemHit = true;
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Activates the item under the cursor when the last hit test found one and the cursor's y is
     * inside the view, at least 5 pixels below its top and 20 above its bottom. routeFireToCursor
     * is off during the nested activateItem, so that call acts on the item instead of coming back
     * here.
     */
    private void handleFireTap(final int n)
    {
        if (n >= this.viewY + 5 && n <= this.viewY + this.viewHeight - 20)
        {
            final int size;
            if ((size = this.items.size()) == 0)
            {
                this.selectedIndex = -1;
                return;
            }
            if (!this.itemHit)
            {
                return;
            }
            this.routeFireToCursor = false;
            this.activateItem();
            this.routeFireToCursor = true;
        }
    }

    public final ContactTree getAnimator()
    {
        return this.animator;
    }
}
