/*
 * Draws and drives a scrollable form inside a fixed view rectangle, with every form element held
 * as a positional Object[] in the items Vector. The add methods build those arrays, layoutItems
 * assigns rows, bottom-aligned positions and the content height, and paint draws only the items
 * that meet the view, refreshes their selected flags and animates pending scrolling through the
 * inherited posY. Keys arrive through handleAction and handleKey, which step or page the
 * selection, scroll, or activate an item; pointer mode instead moves a virtual cursor from a
 * background thread in run. Text fields and drop-downs open a TextBox or List, and commandAction
 * writes the result back into the item.
 */
package ui;

import core.AccountCache;
import core.AppConfig;
import core.TextUtil;

import app.messenger.MessengerScreen;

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

// Each item is an Object[]: [0] type, [1] row, [2] height, [3] width, [4] x, [5] y,
// [6] single line, [7] line count, [8] selected, [9] focusable, [10] color, [11] content.
public final class FormScreen extends FormUtils implements CommandListener, Callback, Runnable
{
    /**
     * When true, selection follows the virtual cursor at pointerX/pointerY: paint hit-tests it on
     * every frame, stepUp and stepDown start auto-scroll threads instead of moving the selection,
     * and activateItem goes through activateAtY.
     */
    public boolean pointerActive = false;
    public short pointerX;
    public short pointerY;
    /**
     * Thread running run(); a new one is created for every drag or auto-scroll start. It ends only
     * when scrolling turns false and its loop next checks the flag, so clearing this reference
     * alone does not stop it.
     */
    Thread scrollThread = null;
    private boolean scrolling = false;
    /**
     * Direction flags read by run(); on each tick only the first one set, in the order left,
     * right, up, down, takes effect. stopScrolling and setPointerActive(false) clear them all.
     */
    private boolean dragLeft = false;
    private boolean dragRight = false;
    private boolean autoScrollUp = false;
    private boolean autoScrollDown = false;
    /**
     * Set by selectAtPointer during paint when the cursor lies on a selectable item; it picks the
     * cursor frame drawn by drawCursor and gates activateAtY.
     */
    private boolean hitFound = false;
    /**
     * Cleared by activateAtY around its own call to activateItem, so that call dispatches on the
     * item type instead of routing back to activateAtY.
     */
    private boolean autoActivate = true;
    /**
     * Item found by findSelectableItem; setPointerActive places the cursor on it.
     */
    private Object[] hitItem = null;
    /**
     * Width of the cursor image; run keeps the cursor at least half of it away from the right and
     * bottom edges of the view.
     */
    private static int mouseWidth;
    public static Image mouseImage;
    /**
     * Vertical gap between rows and between the lines of a multi-line item; layoutItems, the
     * wrapped-line drawers and the visibility tests all step by the item height plus this gap.
     */
    public static byte itemGap = 4;
    /**
     * Left margin of each row and horizontal gap after each single-line item; text wraps to the
     * form width minus twice this value.
     */
    public static byte padding = 4;
    /**
     * viewX, viewY, viewWidth and viewHeight are the fixed screen rectangle the form is clipped
     * to; items scroll inside it through posY, so viewY - posY is the content y shown at the top
     * of the view.
     */
    public short viewHeight;
    public short viewWidth;
    private short viewX;
    public short viewY;
    public Vector items;
    /**
     * Index into items of the current selection, or -1 for none. layoutItems drops it when the
     * item at that index is not focusable (slot 9).
     */
    private short selectedIndex;
    /**
     * Index of the first visible single-line item found by the last paint, -1 if none; reset at
     * the start of each paint.
     */
    private short focusIndex;
    /**
     * Pending scroll distance that paint consumes by at most scrollStep pixels per frame; a
     * negative value moves the content up, a positive one down.
     */
    private short scrollDelta = 0;
    private static short scrollStep = 10;
    private Displayable previousDisplay;
    /**
     * 0xFFFFFF, white, filled over the whole view before any item is drawn.
     */
    private int backgroundColor = 16777215;
    private String label;
    /**
     * Width in pixels of the filled part of the banner progress bar.
     */
    private short scrollX;
    public boolean bannerVisible;
    private boolean enabled = true;
    public static Image arrowImage;
    /**
     * Timer running a DelayedCall that carries the key tabItemTimer, the key invoke reacts to;
     * startBlink and invoke cancel it.
     */
    private Timer blinkTimer;
    /**
     * Row of blinkTarget.tabs whose slot 0 alternates between blinkOnValue and blinkOffValue.
     */
    private byte blinkRow;
    private boolean blinking;
    private byte blinkOnValue;
    private byte blinkOffValue;
    /**
     * Value written back to the tab when blinking stops; startBlink sets it to the on value.
     */
    private byte savedValue;
    private MenuView blinkTarget;

    /**
     * Content starts unscrolled: posX and posY equal the view origin, so an item at content y is
     * drawn at y + posY. The form's width is the view width, while the content height is left to
     * the add methods and layoutItems.
     */
    public FormScreen(final BaseScreen screen, final String title, final short x, final short y, final short width, final short height) {
        super(screen, title);
        posX = x;
        posY = y;
        this.viewX = x;
        this.viewY = y;
        this.width = width;
        this.viewHeight = height;
        this.viewWidth = width;
        this.focusIndex = 0;
        this.selectedIndex = -1;
        this.items = new Vector();
        this.scrollDelta = 0;
    }
    
    /**
     * Must run before the first paint that shows the cursor or a drop-down: mouseImage, mouseWidth
     * and arrowImage are static, shared by all forms, and stay unset until then.
     */
    public static void loadImages() {
        FormScreen.mouseImage = MessengerScreen.loadImage("mouse");
        FormScreen.mouseWidth = FormScreen.mouseImage.getWidth();
        FormScreen.arrowImage = MessengerScreen.loadImage("arrow");
    }
    
    /**
     * Paints one frame under the same lock as layoutItems and the add methods, so item positions
     * cannot change mid-frame. Everything but the cursor is clipped to the view, and any exception
     * ends the frame silently.
     */
    protected final synchronized void paint(final Graphics g) {
        try {
            g.setFont(AppConfig.defaultFont);
            final int clipX = g.getClipX();
            final int clipY = g.getClipY();
            final int clipWidth = g.getClipWidth();
            final int clipHeight = g.getClipHeight();
            // Clip to the view so items partly scrolled out are cut at its edges; the caller's
            // clip saved above is restored before the cursor is drawn.
            g.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
            this.drawBackground(g);
            // Recomputed below as the first visible single-line item.
            this.focusIndex = -1;
            if (this.items == null) {
                return;
            }
            // Hit-test before the flag loop so the selected flags written below match the cursor's
            // current position.
            if (this.pointerActive) {
                this.hitFound = false;
                this.selectAtPointer(this.pointerX, this.pointerY);
            }
            // Selected flags (slot 8) are rewritten every frame: without a pointer, or with a
            // pointer that hit something, only selectedIndex is flagged; a pointer that hit
            // nothing leaves every item unflagged.
            for (int i = 0; i < this.items.size(); ++i) {
                final Object[] item = (Object[]) this.items.elementAt(i);
                if (!this.pointerActive) {
                    if (i == this.selectedIndex) {
                        item[8] = new Boolean(true);
                    }
                    else {
                        item[8] = new Boolean(false);
                    }
                }
                else if (this.pointerActive && this.hitFound) {
                    if (i == this.selectedIndex) {
                        item[8] = new Boolean(true);
                    }
                    else {
                        item[8] = new Boolean(false);
                    }
                }
                else if (this.pointerActive && !this.hitFound) {
                    item[8] = new Boolean(false);
                }
                // Draw only items overlapping the view, compared in content coordinates. The first
                // test uses the bottom of the last line: y 100 with 3 lines, height 12 and gap 4
                // gives 100 + 2*16 = 132, which must lie below the view top viewY - posY; the
                // second passes an item whose top is still above the view bottom.
                if ((int) item[5] + ((int) item[7] - 1) * ((int) item[2] + FormScreen.itemGap) > this.viewY - posY
                        && (int) item[5] < this.viewY - posY + this.viewHeight + (int) item[2]) {
                    if ((boolean) item[6]) {
                        this.focusIndex = ((this.focusIndex == -1) ? ((short) i) : this.focusIndex);
                    }
                    this.drawItem(g, item);
                }
            }
            // animated scrolling by the pending delta
            if (this.scrollDelta < 0) {
                // Steps toward a negative delta by at most scrollStep per frame: a delta of -25
                // with step 10 moves posY by 10, 10 and 5 over three frames, and the delta is 0
                // after the third.
                posY -= Math.abs(this.scrollDelta) > FormScreen.scrollStep ? (int) FormScreen.scrollStep : Math.abs(this.scrollDelta);
                this.scrollDelta += FormScreen.scrollStep;
                if (this.scrollDelta > 0) {
                    this.scrollDelta = 0;
                }
                // Never scroll past the end: posY stops at viewY + viewHeight - height, where the
                // content bottom meets the view bottom, and the rest of the delta is dropped.
                if (posY < -(super.height - this.viewHeight - this.viewY)) {
                    posY = (short) -(super.height - this.viewHeight - this.viewY);
                    this.scrollDelta = 0;
                }
            }
            else if (this.scrollDelta > 0) {
                // Same stepping for a positive delta, toward the start of the content.
                posY += this.scrollDelta > FormScreen.scrollStep ? FormScreen.scrollStep : this.scrollDelta;
                this.scrollDelta -= FormScreen.scrollStep;
                if (this.scrollDelta < 0) {
                    this.scrollDelta = 0;
                }
                // posY never exceeds viewY, where the content top meets the view top.
                if (posY > this.viewY) {
                    posY = this.viewY;
                    this.scrollDelta = 0;
                }
            }
            // Drawn after the items so the banner overlays them along the bottom of the view.
            this.drawBanner(g, this.scrollX);
            // Restore the caller's clip before the cursor; drawCursor sets its own 12-by-12 clip.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            if (this.pointerActive) {
                drawCursor(g, this.pointerX, this.pointerY, this.hitFound);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * The cursor image holds two 12-pixel-wide frames side by side: clipping to a 12x12 square at
     * the pointer and drawing the image 12 pixels to the left shows the second frame when nothing
     * is hit, and the unshifted draw shows the first frame over a hit item. Anchor 20 is TOP |
     * LEFT.
     */
    private static void drawCursor(final Graphics graphics, final int x, final int y, final boolean hit) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, 12, 12);
        if (!hit) {
            graphics.drawImage(FormScreen.mouseImage, x - 12, y, 20);
        }
        else {
            graphics.drawImage(FormScreen.mouseImage, x, y, 20);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Returns the submitted value of a text field or drop-down: slot 17 when set, else slot 13 if
     * it holds a String. For a drop-down slot 13 is an Integer index, so it yields null while slot
     * 17 is unset; every other type yields null.
     */
    public final String getItemText(final int index) {
        final Object[] element = (Object[]) this.items.elementAt(index);
        final byte type;
        if ((type = ((Byte) element[0]).byteValue()) == 6 || type == 7) {
            if ((String) element[17] != null) {
                return (String) element[17];
            }
            if (element[13] instanceof String) {
                return (String) element[13];
            }
        }
        return null;
    }
    
    /**
     * Reads the live selection of the drop-down's List in slot 19, which commandAction resets on
     * Back; any other type throws IllegalArgumentException.
     */
    public final int getListSelection(final int index) {
        final Object[] element = (Object[]) this.items.elementAt(index);
        final byte type;
        if ((type = ((Byte) element[0]).byteValue()) == 7) {
            return ((List) element[19]).getSelectedIndex();
        }
        throw new IllegalArgumentException("所指定的元素不是下拉列表框！");
    }
    
    /**
     * Checkbox state lives in slot 14 as a Boolean, which activateItem toggles and
     * setCheckboxChecked overwrites; other types throw IllegalArgumentException.
     */
    public final boolean isCheckboxChecked(final int index) {
        final Object[] element = (Object[]) this.items.elementAt(index);
        final byte type;
        if ((type = ((Byte) element[0]).byteValue()) == 8) {
            return (boolean) element[14];
        }
        throw new IllegalArgumentException("所指定的元素不是复选框！");
    }
    
    /**
     * Returns slot 13, the value object given to addCheckbox, not the value submitted while
     * checked, which is slot 17.
     */
    public final Object getCheckboxValue(final int index) {
        final Object[] element = (Object[]) this.items.elementAt(index);
        final byte type;
        if ((type = ((Byte) element[0]).byteValue()) == 8) {
            return element[13];
        }
        throw new IllegalArgumentException("所指定的元素不是复选框！");
    }
    
    /**
     * Changes only the stored flag; the new state shows on the next repaint.
     */
    public final void setCheckboxChecked(final int index, final boolean checked) {
        final Object[] element = (Object[]) this.items.elementAt(index);
        final byte type;
        if ((type = ((Byte) element[0]).byteValue()) == 8) {
            element[14] = new Boolean(checked);
            return;
        }
        throw new IllegalArgumentException("所指定的元素不是复选框！");
    }
    
    private void drawBackground(final Graphics graphics) {
        graphics.setColor(this.backgroundColor);
        graphics.fillRect(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
    }
    
    /**
     * Dispatches on slot 0. Type 5, the row break, draws nothing, and types without a case, such
     * as the type-32 markers from addMarker, are never drawn.
     */
    private void drawItem(final Graphics graphics, final Object[] item) {
        switch ((byte) item[0]) {
            case 1:
                this.drawText(graphics, item);
                return;
            case 2:
            case 18:
            case 19:
            case 20:
            case 21:
                this.drawSelectableText(graphics, item);
                return;
            case 3:
            case 22:
            case 23:
            case 24:
            case 25:
                this.drawImageItem(graphics, item);
                return;
            case 4:
                this.drawSeparator(graphics, item);
                return;
            case 5:
                return;
            case 6:
                this.drawTextField(graphics, item);
                return;
            case 7:
                this.drawDropdown(graphics, item);
                return;
            case 8:
                this.drawCheckboxItem(graphics, item);
                return;
            case 9:
                this.drawNestedList(graphics, item);
                return;
            case 16:
                this.drawButton(graphics, item);
                break;
            case 33:
                this.drawScrollText(graphics, item);
                return;
            default:
                break;
        }
    }
    
    /**
     * A single-line item keeps its text as a String in slot 11; addItem replaces it with wrapped
     * String[] lines and clears slot 6 when the text is too wide. Anchor 36 is BOTTOM | LEFT, so
     * slot 5 is the text's bottom edge.
     */
    private void drawText(final Graphics graphics, final Object[] item) {
        graphics.setColor((int) item[10]);
        if ((boolean) item[6]) {
            graphics.drawString((String) item[11], (int) item[4] + posX, (int) item[5] + posY, 36);
            return;
        }
        this.drawWrappedText(graphics, item);
    }
    
    /**
     * Selectable text is drawn in blue (0,0,205) with the small font; when selected, a blue box of
     * the item's width and height is filled behind it and the text turns white. The default font
     * is restored because the other drawers rely on it.
     */
    private void drawSelectableText(final Graphics graphics, final Object[] item) {
        final int x = (int) item[4];
        final int y = (int) item[5];
        final int width = (int) item[3];
        final int height = (int) item[2];
        graphics.setFont(AppConfig.smallFont);
        graphics.setColor(0, 0, 205);
        if ((boolean) item[6]) {
            if ((boolean) item[8]) {
                graphics.fillRect(x + posX, y + posY - height, width, height);
                graphics.setColor(255, 255, 255);
            }
            graphics.drawString((String) item[11], x + posX, y + posY, 36);
        }
        else {
            this.drawWrappedText(graphics, item);
        }
        graphics.setFont(AppConfig.defaultFont);
    }
    
    /**
     * Draws each wrapped line on its own row, stepping y by height plus itemGap even for lines
     * that are skipped, so each line sits where layoutItems and the visibility tests expect it.
     * For selectable types the highlight is only as wide as that line's own text.
     */
    private void drawWrappedText(final Graphics graphics, final Object[] item) {
        final int x = (int) item[4];
        int y = (int) item[5];
        final int height = (int) item[2];
        final String[] lines = (String[]) item[11];
        for (int i = 0; i < lines.length; ++i) {
            if (y > this.viewY - posY && y - height < this.viewY - posY + this.viewHeight) {
                final byte type = (byte) item[0];
                if ((boolean) item[8] && (type == 2 || type == 21 || type == 20 || type == 19 || type == 18)) {
                    graphics.setColor(0, 0, 205);
                    graphics.fillRect(x + posX, y + posY - height, AppConfig.defaultFont.stringWidth(lines[i]), height);
                    graphics.setColor(255, 255, 255);
                }
                graphics.drawString(lines[i], x + posX, y + posY, 36);
            }
            y = y + height + FormScreen.itemGap;
        }
    }
    
    /**
     * Horizontal rule at the vertical middle of the item box, its right end pulled in by twice the
     * padding plus half the height. With x 4, width 240, height 12 and padding 4 it runs from 4 to
     * 230, both plus posX.
     */
    private void drawSeparator(final Graphics graphics, final Object[] item) {
        final int x = (int) item[4];
        final int y = (int) item[5];
        final int height = (int) item[2];
        final int width = (int) item[3];
        graphics.setColor((int) item[10]);
        graphics.drawLine(x + posX, y + posY - height / 2, x + posX + width - 2 * FormScreen.padding - height / 2, y + posY - height / 2);
    }
    
    /**
     * A null image draws nothing, which lets addImageItem reserve space before setItemImage
     * supplies the picture. When selected, a rectangle 2 pixels larger on every side is filled
     * behind the image.
     */
    private void drawImageItem(final Graphics graphics, final Object[] item) {
        final int x = (int) item[4];
        final int y = (int) item[5];
        final Image image;
        if ((image = (Image) item[11]) == null) {
            return;
        }
        if ((boolean) item[8]) {
            graphics.setColor(32960);
            graphics.fillRect(x + posX - 2, y + posY - image.getHeight() - 2, image.getWidth() + 4, image.getHeight() + 4);
        }
        graphics.drawImage(image, x + posX, y + posY, 36);
    }
    
    /**
     * Draws the wrapped label (slot 12), then a light input box of width slot 14 and height slot
     * 2. With a one-line label the box goes to its right when label width + 5 + box width fits the
     * form width minus padding, else one row lower; a longer label pushes the box down a row per
     * line. Example: label 50, box 100, form 240, padding 4 gives 155 <= 232, so the box starts 55
     * pixels right.
     */
    private void drawTextField(final Graphics graphics, final Object[] item) {
        final int x = (int) item[4];
        final int y = (int) item[5];
        final int height = (int) item[2];
        final int width = (int) item[14];
        final boolean selected = (boolean) item[8];
        final String text = (String) item[11];
        final String value = (String) item[13] == null ? "" : (String) item[13];
        int left = x + posX;
        int bottom = y + posY;
        graphics.setColor((int) item[10]);
        final String[] lines;
        if ((lines = (String[]) item[12]) != null) {
            for (int i = 0; i < lines.length; ++i) {
                graphics.drawString(lines[i], left, bottom - 2, 36);
                if (lines.length == 1) {
                    int offset;
                    if ((offset = AppConfig.defaultFont.stringWidth(text) + 5) + width > super.width - 2 * FormScreen.padding) {
                        offset = 0;
                        bottom += height;
                    }
                    left += offset;
                }
                else {
                    bottom += height;
                }
            }
        }
        graphics.setColor(250, 250, 250);
        graphics.fillRect(left, bottom - height, width, height);
        graphics.setColor(0, 0, 0);
        // Clip to the box so a long value is cut at its edge; the view clip is set again right
        // after.
        graphics.setClip(left, bottom - height, width, height);
        // masked input: show one '*' per character
        if (((int) item[19] & 0x10000) > 0) {
            final StringBuffer sb = new StringBuffer();
            for (int j = 0; j < value.length(); ++j) {
                sb.append('*');
            }
            graphics.drawString(sb.toString(), left + 2, bottom - 2, 36);
        }
        else {
            graphics.drawString(value, left + 2, bottom - 2, 36);
        }
        graphics.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        // Drawn after the value so the frame lines and the selection outline sit on top of it.
        drawFrame(graphics, left, bottom - height, width, height, (byte) item[0], selected);
    }
    
    /**
     * Places the label and box the same way as drawTextField, then shows the trimmed text and
     * image of the List's selected entry, a frame with the drop-down button, and the arrow image
     * centred in the rightmost height-wide square (anchor 3 is HCENTER | VCENTER).
     */
    private void drawDropdown(final Graphics graphics, final Object[] item) {
        final int x = (int) item[4];
        final int y = (int) item[5];
        final int height = (int) item[2];
        final int width = (int) item[14];
        final boolean selected = (boolean) item[8];
        final String text = (String) item[11];
        final List list = (List) item[19];
        int left = x + posX;
        int bottom = y + posY;
        graphics.setColor((int) item[10]);
        final String[] lines;
        if ((lines = (String[]) item[12]) != null) {
            for (int i = 0; i < lines.length; ++i) {
                graphics.drawString(lines[i], left, bottom - 2, 36);
                if (lines.length == 1) {
                    int offset;
                    if ((offset = AppConfig.defaultFont.stringWidth(text) + 5) + width > super.width - 2 * FormScreen.padding) {
                        offset = 0;
                        bottom += height;
                    }
                    left += offset;
                }
                else {
                    bottom += height;
                }
            }
        }
        graphics.setColor(250, 250, 250);
        graphics.fillRect(left, bottom - height, width, height);
        graphics.setColor(0, 0, 0);
        graphics.drawString(list.getString(list.getSelectedIndex()).trim(), left + 2, bottom - 2, 36);
        drawFrame(graphics, left, bottom - height, width, height, (byte) item[0], selected);
        graphics.drawImage(FormScreen.arrowImage, left + width - height / 2, bottom - height / 2, 3);
        if (list.getImage(list.getSelectedIndex()) != null) {
            graphics.drawImage(list.getImage(list.getSelectedIndex()), left + 2, bottom - height + 2, 20);
        }
    }
    
    /**
     * The box is a square of the font height, centred vertically in the item height: with font
     * height 14 and item height 19, boxTop is bottom - 19 + 2. Label lines start 2 pixels right of
     * the box, and bottom advances per line only when there are several.
     */
    private void drawCheckboxItem(final Graphics graphics, final Object[] item) {
        final int x = (int) item[4];
        final int y = (int) item[5];
        final int height = (int) item[2];
        final boolean selected = (boolean) item[8];
        final int left = x + posX;
        int bottom = y + posY;
        final int boxTop = bottom - height + (height - AppConfig.defaultFontHeight) / 2;
        drawFrame(graphics, left, boxTop, AppConfig.defaultFontHeight, AppConfig.defaultFontHeight, (byte) item[0], selected);
        if ((boolean) item[14]) {
            // check mark with a grey shadow
            graphics.setColor(105, 105, 105);
            graphics.drawLine(left + 3, boxTop + 5, left + AppConfig.defaultFontHeight / 2 - 2, boxTop + AppConfig.defaultFontHeight / 2 + 3);
            graphics.drawLine(left + AppConfig.defaultFontHeight / 2 - 2, boxTop + AppConfig.defaultFontHeight / 2 + 3, left + AppConfig.defaultFontHeight, boxTop + 1);
            // The red strokes repeat the grey ones one pixel to the left, so the grey shows as a
            // shadow along their right side.
            graphics.setColor(255, 0, 0);
            graphics.drawLine(left + 2, boxTop + 5, left + AppConfig.defaultFontHeight / 2 - 3, boxTop + AppConfig.defaultFontHeight / 2 + 3);
            graphics.drawLine(left + AppConfig.defaultFontHeight / 2 - 3, boxTop + AppConfig.defaultFontHeight / 2 + 3, left + AppConfig.defaultFontHeight - 1, boxTop + 1);
        }
        graphics.setColor((int) item[10]);
        final String[] lines;
        if ((lines = (String[]) item[12]) != null) {
            for (int i = 0; i < lines.length; ++i) {
                graphics.drawString(lines[i], left + 2 + AppConfig.defaultFontHeight, bottom - 2, 36);
                if (lines.length > 1) {
                    bottom += height;
                }
            }
        }
    }
    
    /**
     * Type-9 text from addItem: slot 11 holds one Vector of drawable elements per line, drawn by
     * EmotionPicker.drawElements with the same per-line visibility test and height-plus-gap stride
     * as drawWrappedText. An exception ends drawing of this item only, since paint then moves on
     * to the next item.
     */
    private void drawNestedList(final Graphics graphics, final Object[] item) {
        try {
            final int x = (int) item[4];
            int y = (int) item[5];
            final Vector vector = (Vector) item[11];
            final int height = (int) item[2];
            for (int j = 0; j < vector.size(); ++j) {
                if (y > this.viewY - posY && y - height < this.viewY - posY + this.viewHeight) {
                    graphics.setColor((int) item[10]);
                    EmotionPicker.drawElements(graphics, (Vector) vector.elementAt(j), x + posX, y + posY, 36);
                }
                y = y + height + FormScreen.itemGap;
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Type-33 text from addLabeledItem: slot 11 holds one line of elements from
     * TextUtil.wrapWithSmileys. The clip is narrowed to run from the item's stored x to viewWidth,
     * then restored.
     */
    private void drawScrollText(final Graphics graphics, final Object[] item) {
        try {
            final Vector vector = (Vector) item[11];
            final int x = (int) item[4];
            final int y = (int) item[5];
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            graphics.setClip(x, clipY, this.viewWidth - x, clipHeight);
            graphics.setColor((int) item[10]);
            EmotionPicker.drawElements(graphics, vector, x + posX, y + posY, 36);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Draws a raised button: dark outline and left edge, light fill, and doubled light lines along
     * the bottom and right edges; the label sits 2 pixels in from the left and bottom. Selection
     * adds a dark-red outline and a red one offset 1 pixel up and left.
     */
    private void drawButton(final Graphics graphics, final Object[] item) {
        final int x = (int) item[4];
        final int y = (int) item[5];
        final int height = (int) item[2];
        final int width = (int) item[3];
        final int left = x + posX;
        final int bottom = y + posY;
        final boolean selected = (boolean) item[8];
        graphics.setColor(105, 105, 105);
        graphics.drawRect(left, bottom - height, width, height);
        graphics.setColor(250, 250, 250);
        graphics.fillRect(left, bottom - height + 1, width - 1, height - 1);
        graphics.setColor(105, 105, 105);
        graphics.drawLine(left, bottom - height + 1, left, bottom - 1);
        graphics.setColor(220, 220, 220);
        graphics.drawLine(left + 1, bottom - 1, left + width - 1, bottom - 1);
        graphics.drawLine(left + 2, bottom - 2, left + width - 1, bottom - 2);
        graphics.drawLine(left + width - 1, bottom - 1, left + width - 1, bottom - height + 1);
        graphics.drawLine(left + width - 2, bottom - 1, left + width - 2, bottom - height + 2);
        graphics.setColor(0, 0, 0);
        graphics.drawString((String) item[11], left + 2, bottom - 2, 36);
        if (selected) {
            graphics.setColor(128, 0, 0);
            graphics.drawRect(left, bottom - height, width, height);
            graphics.setColor(255, 0, 0);
            graphics.drawRect(left - 1, bottom - height - 1, width, height);
        }
    }
    
    /**
     * Shared frame for text fields, drop-downs and checkboxes: dark outline with a light inner top
     * and left edge. Type 7 also gets a button square, its side equal to the frame height, at the
     * right end where drawDropdown centres the arrow.
     */
    private static void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height, final byte type, final boolean selected) {
        graphics.setColor(105, 105, 105);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(220, 220, 220);
        graphics.drawLine(x + 1, y + 1, x + width - 2, y + 1);
        graphics.drawLine(x + 1, y + 1, x + 1, y + height - 2);
        if (type == 7) {
            // drop-down button on the right side
            final int buttonX = x + width - height;
            graphics.setColor(250, 250, 250);
            graphics.fillRect(buttonX, y + 1, height - 1, height - 1);
            graphics.setColor(105, 105, 105);
            graphics.drawLine(buttonX, y + 1, buttonX, y + height - 1);
            graphics.setColor(220, 220, 220);
            graphics.drawLine(buttonX + 1, y + height - 1, x + width - 1, y + height - 1);
            graphics.drawLine(buttonX + 2, y + height - 2, x + width - 1, y + height - 2);
            graphics.drawLine(x + width - 1, y + height - 1, x + width - 1, y + 1);
            graphics.drawLine(x + width - 2, y + height - 1, x + width - 2, y + 2);
        }
        if (selected) {
            graphics.setColor(128, 0, 0);
            graphics.drawRect(x, y, width, height);
            graphics.setColor(255, 0, 0);
            graphics.drawRect(x - 1, y - 1, width, height);
        }
    }
    
    /**
     * Reassigns row (slot 1) and position (slots 4, 5) of every item, left to right with wrapping,
     * keeping slot 5 as the shared bottom of the row so items of different heights line up; then
     * stores the content height and sends event 29 with it and viewHeight. An exception leaves the
     * remaining items where they were.
     */
    public final synchronized void layoutItems() {
        try {
            int row = 0;
            int rowHeight = 0;
            short x = (short) FormScreen.padding;
            short y = (short) FormScreen.itemGap;
            // Example with width 240, padding and gap 4: A (100 by 12) starts at x 4 and lifts y
            // from 4 to 16; B (100 by 20) fits at x 108, lifts y to 24 and moves A down to 24; C
            // (100 by 12) would end at 312 > 240, so it opens row 1 at x 4 with y = 24 + 12 + 4 =
            // 40, and the height becomes 40.
            for (int i = 0; i < this.items.size(); ++i) {
                final Object[] item = (Object[]) this.items.elementAt(i);
                // A type-5 break ends the row even when there is room and adds only itemGap; the
                // next item then lifts y by its full height, since the row height is back to 0.
                if ((byte) item[0] == 5) {
                    ++row;
                    x = (short) FormScreen.padding;
                    y += FormScreen.itemGap;
                    item[4] = new Integer(x);
                    item[5] = new Integer(y);
                    rowHeight = 0;
                }
                else if (x != FormScreen.padding && x + (int) item[3] > super.width) {
                    ++row;
                    final short startX = (short) FormScreen.padding;
                    item[4] = new Integer(startX);
                    rowHeight = (int) item[2];
                    y = (short) (y + rowHeight + FormScreen.itemGap);
                    item[5] = new Integer(y);
                    item[1] = new Integer(row);
                    if ((boolean) item[6]) {
                        x = (short) (startX + (int) item[3] + FormScreen.padding);
                    }
                    else {
                        x = super.width;
                        y += ((int) item[7] - 1) * ((int) item[2] + FormScreen.itemGap);
                    }
                }
                else {
                    // A taller item lowers the row's shared bottom by the height difference.
                    if ((int) item[2] > rowHeight) {
                        y = (short) (y - rowHeight + (int) item[2]);
                        rowHeight = (int) item[2];
                        // move the earlier items of this row down to the new baseline
                        Object[] previous;
                        // Earlier items of the same row move to the new baseline so they stay
                        // bottom-aligned; the walk stops at the first item of another row and does
                        // not go below index 0.
                        for (int j = i - 1; j >= 0 && (int) (previous = (Object[]) this.items.elementAt(j))[1] == row; --j) {
                            previous[5] = new Integer(y);
                        }
                    }
                    item[4] = new Integer(x);
                    item[5] = new Integer(y);
                    item[1] = new Integer(row);
                    if ((boolean) item[6]) {
                        x = (short) (x + (int) item[3] + FormScreen.padding);
                    }
                    else {
                        // A multi-line item takes the rest of its row (x becomes the form width,
                        // so the next item of non-zero width wraps) and pushes y down by its extra
                        // lines: 3 lines of height 12 add 2 * 16 = 32.
                        x = super.width;
                        y += ((int) item[7] - 1) * ((int) item[2] + FormScreen.itemGap);
                    }
                }
            }
            // Content height is the bottom of the last row; the scroll limits in paint, stepDown,
            // pageUp, scrollToEnd and run all derive from it.
            super.height = y;
            if (handler != null) {
                handler.dispatchEvent((byte) 29, new Integer[] { new Integer(super.height), new Integer(this.viewHeight) });
            }
            // A selection on an item that is not focusable (slot 9) is dropped; an index out of
            // range is left as it is.
            if (this.selectedIndex < 0 || this.selectedIndex >= this.items.size()) {
                return;
            }
            final Object[] selected;
            if ((selected = (Object[]) this.items.elementAt(this.selectedIndex)) == null) {
                return;
            }
            if (!(boolean) selected[9]) {
                this.selectedIndex = -1;
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Adds an invisible, unfocusable type-32 entry that only carries a name and value (slots 16,
     * 17) under a group (slot 15); a mode-0 button of the same group submits it along with its
     * fields. Like the other add methods, it grows the content height to y + itemGap when y
     * reaches it.
     */
    public final synchronized void addMarker(final byte group, final String name, final String value, final int color, final int x, final int y) {
        final Object[] array = new Object[18];
        array[0] = new Byte((byte) 32);
        array[1] = new Integer(0);
        array[2] = new Integer(0);
        array[3] = new Integer(0);
        array[4] = new Integer(x);
        array[5] = new Integer(y);
        array[6] = new Boolean(true);
        array[7] = new Integer(1);
        array[8] = new Boolean(false);
        array[9] = new Boolean(false);
        array[10] = new Integer(color);
        array[15] = new Integer(group);
        array[16] = name;
        array[17] = value;
        this.items.addElement(array);
        if (y >= super.height) {
            super.height = (short) (y + FormScreen.itemGap);
        }
    }
    
    /**
     * Adds a one-line item of the given type with its width measured in the default font; slot 12
     * holds the target that activateItem sends for selectable types, slot 13 the mode and slot 14
     * the value. Type 33 instead stores a line of elements from TextUtil.wrapWithSmileys for the
     * view width right of x less room for "...", at a fixed height of 24.
     */
    public final synchronized void addLabeledItem(final String text, final String target, final int color, final byte mode, final byte type, final Object value, final int x, final int y) {
        final Object[] array = new Object[15];
        array[0] = new Byte(type);
        array[1] = new Integer(0);
        array[2] = new Integer(AppConfig.defaultFontHeight);
        array[3] = new Integer(AppConfig.defaultFont.stringWidth(text));
        array[4] = new Integer(x);
        array[5] = new Integer(y);
        array[6] = new Boolean(true);
        array[7] = new Integer(1);
        array[8] = new Boolean(false);
        array[9] = new Boolean(false);
        array[10] = new Integer(color);
        array[11] = text;
        array[12] = target;
        array[13] = new Byte(mode);
        array[14] = value;
        if (type == 33) {
            final int stringWidth = AppConfig.defaultFont.stringWidth(text);
            array[3] = new Integer(stringWidth);
            array[11] = TextUtil.wrapWithSmileys(this.viewWidth - x - AppConfig.defaultFont.stringWidth("..."), AppConfig.defaultFont, text);
            ((Vector) array[11]).size();
            array[6] = new Boolean(true);
            array[7] = new Integer(1);
            array[2] = new Integer(24);
        }
        this.items.addElement(array);
        if (y >= super.height) {
            super.height = (short) (y + FormScreen.itemGap);
        }
        // The first type-2 item added becomes the selection while none exists.
        if (type == 2 && this.selectedIndex == -1) {
            this.selectedIndex = (short) (this.items.size() - 1);
        }
    }
    
    /**
     * Adds a text-bearing item and returns its line count (slot 7). Separators (4) and breaks (5)
     * span the form width, a break with no height; type 9 becomes element lines and is multi-line
     * when there is more than one; other non-empty text wider than the usable width is
     * word-wrapped; empty text gets width 1.
     */
    public final synchronized int addItem(final String text, final String target, final int color, final byte mode, final byte type, final Object value, final int x, final int y, final byte index) {
        final Object[] array = new Object[15];
        array[0] = new Byte(type);
        array[1] = new Integer(0);
        array[2] = new Integer(AppConfig.defaultFontHeight);
        array[4] = new Integer(x);
        array[5] = new Integer(y);
        array[6] = new Boolean(true);
        array[7] = new Integer(1);
        array[8] = new Boolean(false);
        array[9] = new Boolean(false);
        array[10] = new Integer(color);
        array[11] = text;
        array[12] = target;
        array[13] = new Byte(mode);
        array[14] = value;
        if (type == 4) {
            array[3] = new Integer(super.width);
        }
        else if (type == 5) {
            array[3] = new Integer(super.width);
            array[2] = new Integer(0);
        }
        else if (type == 9) {
            final int stringWidth = AppConfig.defaultFont.stringWidth(text);
            array[3] = new Integer(stringWidth);
            array[11] = TextUtil.layoutWithSmileys(text, super.width - 2 * FormScreen.padding, AppConfig.defaultFont, false)[0];
            final int size;
            if ((size = ((Vector) array[11]).size()) > 1) {
                array[6] = new Boolean(false);
            }
            else {
                array[6] = new Boolean(true);
            }
            array[7] = new Integer(size);
            array[2] = new Integer(24);
        }
        else if (!text.equals("") && text.length() != 0) {
            final int stringWidth;
            if ((stringWidth = AppConfig.defaultFont.stringWidth(text)) > super.width - 2 * FormScreen.padding) {
                array[3] = new Integer(stringWidth);
                array[6] = new Boolean(false);
                array[11] = TextUtil.wrapWords(text, super.width - 2 * FormScreen.padding, AppConfig.defaultFont);
                array[7] = new Integer(((String[]) array[11]).length);
            }
            else {
                array[3] = new Integer(stringWidth);
                array[7] = new Integer(1);
            }
            // Only type-2 items with text are focusable.
            if (type == 2) {
                array[9] = new Boolean(true);
            }
        }
        else {
            array[3] = new Integer(1);
        }
        // index -1 appends; any other value inserts the item there, moving later items up by one.
        if (index != -1) {
            this.items.insertElementAt(array, index);
        }
        else {
            this.items.addElement(array);
        }
        if (y >= super.height) {
            super.height = (short) (y + FormScreen.itemGap);
        }
        if (type == 2 && this.selectedIndex == -1) {
            this.selectedIndex = (short) (this.items.size() - 1);
        }
        return (int) array[7];
    }
    
    /**
     * Like addItem for plain text, but wraps with TextUtil.wrapText only once the text exceeds the
     * full form width, makes any non-empty text focusable, keeps params in slot 18 for
     * activateItem's event, and takes the selection, whatever the type, while none exists.
     */
    public final synchronized void addTitledItem(final String text, final String target, final int color, final byte mode, final byte type, final Object value, final int x, final int y, final String params) {
        final Object[] array = new Object[19];
        array[0] = new Byte(type);
        array[1] = new Integer(0);
        array[2] = new Integer(AppConfig.defaultFontHeight);
        array[4] = new Integer(x);
        array[5] = new Integer(y);
        array[6] = new Boolean(true);
        array[7] = new Integer(1);
        array[8] = new Boolean(false);
        array[9] = new Boolean(false);
        array[10] = new Integer(color);
        array[11] = text;
        array[12] = target;
        array[13] = new Byte(mode);
        array[14] = value;
        array[18] = params;
        if (!text.equals("") && text.length() != 0) {
            final int stringWidth;
            if ((stringWidth = AppConfig.defaultFont.stringWidth(text)) > super.width) {
                array[3] = new Integer(stringWidth);
                array[6] = new Boolean(false);
                array[11] = TextUtil.wrapText(text, super.width - 2 * FormScreen.padding, AppConfig.defaultFont);
                array[7] = new Integer(((String[]) array[11]).length);
            }
            else {
                array[3] = new Integer(stringWidth);
                array[7] = new Integer(1);
            }
            array[9] = new Boolean(true);
        }
        else {
            array[3] = new Integer(1);
        }
        this.items.addElement(array);
        if (y >= super.height) {
            super.height = (short) (y + FormScreen.itemGap);
        }
        if (this.selectedIndex == -1) {
            this.selectedIndex = (short) (this.items.size() - 1);
        }
    }
    
    /**
     * Reserves a box of the given size so layout holds before the image arrives; imageId in slot
     * 15 lets setItemImage find the item. Unlike text items, slot 13 holds the value and slot 16
     * the mode. A type-3 image is focusable only with a non-empty target or params; the other
     * image types always are.
     */
    public final synchronized void addImageItem(final int width, final int height, final int imageId, final Image image, final String target, final byte mode, final Object value, final int x, final int y, final byte type, final String params) {
        final Object[] array = new Object[19];
        array[0] = new Byte(type);
        array[1] = new Integer(0);
        array[2] = new Integer(height);
        array[3] = new Integer(width);
        array[4] = new Integer(x);
        array[5] = new Integer(y);
        array[6] = new Boolean(true);
        array[7] = new Integer(1);
        array[8] = new Boolean(false);
        if (type == 3) {
            if (target != null && target.length() > 0) {
                array[9] = new Boolean(true);
            }
            else if (params != null && params.length() > 0) {
                array[9] = new Boolean(true);
            }
            else {
                array[9] = new Boolean(false);
            }
        }
        else {
            array[9] = new Boolean(true);
        }
        array[11] = image;
        array[12] = target;
        array[13] = value;
        array[18] = params;
        array[15] = new Integer(imageId);
        array[16] = new Byte(mode);
        this.items.addElement(array);
        if (y > super.height) {
            super.height = (short) (y + FormScreen.itemGap);
        }
    }
    
    /**
     * Puts the image into every image-type item with this id, takes the item's size from the
     * image, and lays the form out again after each match so rows reflect the new size.
     */
    public final synchronized void setItemImage(final int imageId, final Image image) {
        for (int i = 0; i < this.items.size(); ++i) {
            final Object[] item = (Object[]) this.items.elementAt(i);
            final byte type = ((Byte) item[0]).byteValue();
            if ((type == 3 || type == 22 || type == 23 || type == 24 || type == 25) && ((Integer) item[15]).intValue() == imageId) {
                item[11] = image;
                item[3] = new Integer(image.getWidth());
                item[2] = new Integer(image.getHeight());
                this.layoutItems();
            }
        }
    }
    
    /**
     * Adds a type-6 input field. Slots: 12 wrapped label, 13 current text cut to maxSize, 17 the
     * submitted value, 18 maxSize, 19 TextBox constraints, 14 box width, 15 group, 16 name;
     * activateItem later stores the open TextBox in slot 20.
     */
    public final synchronized void addTextField(final String label, final String name, final String text, final int maxSize, final int constraints, final int fieldWidth, final int group, final int color, final int x, final int y) {
        final Object[] array = new Object[21];
        array[0] = new Byte((byte) 6);
        array[1] = new Integer(0);
        array[2] = new Integer(AppConfig.defaultFontHeight + 5);
        array[3] = new Integer(super.width);
        array[4] = new Integer(x);
        array[5] = new Integer(y);
        array[6] = new Boolean(true);
        array[7] = new Integer(1);
        array[8] = new Boolean(false);
        array[9] = new Boolean(true);
        array[10] = new Integer(color);
        array[11] = label;
        array[12] = TextUtil.wrapWords(label, super.width - 2 * FormScreen.padding, AppConfig.defaultFont);
        array[16] = name;
        if (text != null && text.length() > maxSize) {
            array[13] = text.substring(0, maxSize);
        }
        else {
            array[13] = text;
        }
        array[17] = array[13];
        array[18] = new Integer(maxSize);
        array[19] = new Integer(constraints);
        array[14] = new Integer(fieldWidth);
        array[15] = new Integer(group);
        final int stringWidth;
        // When label + 5 + box width exceed the usable width the box takes its own row, so the
        // line count is the label lines plus one: a 150-pixel label and a 100-pixel box need 255 >
        // 232 on a 240-wide form.
        if ((stringWidth = AppConfig.defaultFont.stringWidth(label) + 5) + fieldWidth > super.width - 2 * FormScreen.padding) {
            array[6] = new Boolean(false);
            array[7] = new Integer(((String[]) array[12]).length + 1);
        }
        this.items.addElement(array);
        if (y > super.height) {
            super.height = (short) (y + FormScreen.itemGap);
        }
        if (this.selectedIndex == -1) {
            this.selectedIndex = (short) (this.items.size() - 1);
        }
    }
    
    /**
     * Adds a type-8 checkbox; slot 14 holds the checked state, slot 16 the name and slot 17 the
     * value that a mode-0 button of the same group (slot 15) submits while it is checked. The
     * label wraps to the usable width minus the box side, and the item turns multi-line when label
     * + 2 + box side is too wide.
     */
    public final synchronized void addCheckbox(final String label, final boolean checked, final int color, final int x, final int y, final Object value, final String name, final String checkedValue, final byte group) {
        final Object[] array = new Object[18];
        array[0] = new Byte((byte) 8);
        array[1] = new Integer(0);
        array[2] = new Integer(AppConfig.defaultFontHeight + 5);
        array[3] = new Integer(super.width);
        array[4] = new Integer(x);
        array[5] = new Integer(y);
        array[6] = new Boolean(true);
        array[7] = new Integer(1);
        array[8] = new Boolean(false);
        array[9] = new Boolean(true);
        array[10] = new Integer(color);
        array[11] = label;
        array[12] = TextUtil.wrapWords(label, super.width - 2 * FormScreen.padding - AppConfig.defaultFontHeight, AppConfig.defaultFont);
        array[13] = value;
        array[14] = new Boolean(checked);
        array[15] = new Integer(group);
        array[16] = name;
        array[17] = checkedValue;
        this.items.addElement(array);
        if (y > super.height) {
            super.height = (short) (y + FormScreen.itemGap);
        }
        if (this.selectedIndex == -1) {
            this.selectedIndex = (short) (this.items.size() - 1);
        }
        final int stringWidth;
        if ((stringWidth = AppConfig.defaultFont.stringWidth(label) + 2) + AppConfig.defaultFontHeight > super.width - 2 * FormScreen.padding) {
            array[6] = new Boolean(false);
            array[7] = new Integer(((String[]) array[12]).length);
        }
        if (y > super.height) {
            super.height = (short) (y + FormScreen.itemGap);
        }
        if (this.selectedIndex == -1) {
            this.selectedIndex = (short) (this.items.size() - 1);
        }
    }
    
    /**
     * Adds a type-7 drop-down backed by an exclusive List (Choice type 1) whose OK and Back
     * commands reach commandAction. The height is the first image's height when images are given,
     * else the font height plus 5. Slot 17 is the submitted value, slot 18 the values array, and
     * slot 13 the starting index that Back restores.
     */
    public final synchronized void addDropdown(final String label, final String name, final String selectedValue, final String[] choices, final Image[] images, final String[] values, final byte group, final int color, final int x, final int y) {
        final Object[] array = new Object[20];
        array[0] = new Byte((byte) 7);
        array[1] = new Integer(0);
        array[4] = new Integer(x);
        array[5] = new Integer(y);
        array[6] = new Boolean(true);
        array[7] = new Integer(1);
        array[8] = new Boolean(false);
        array[9] = new Boolean(true);
        array[10] = new Integer(color);
        array[11] = label;
        array[12] = TextUtil.wrapWords(label, super.width - 2 * FormScreen.padding, AppConfig.defaultFont);
        array[15] = new Integer(group);
        array[16] = name;
        array[17] = selectedValue;
        array[18] = values;
        array[19] = new List(label, 1, choices, images);
        ((List) array[19]).addCommand(new Command(AccountCache.resources.okLabel, 4, 1));
        ((List) array[19]).addCommand(new Command(AccountCache.resources.backLabel, 2, 0));
        ((List) array[19]).setCommandListener(this);
        if (images != null) {
            array[2] = new Integer(images[0].getHeight());
        }
        else {
            array[2] = new Integer(AppConfig.defaultFontHeight + 5);
        }
        final int itemHeight = (int) array[2];
        int selected = 0;
        int boxWidth = 0;
        // The starting index is the last entry of values equal to selectedValue, else 0. The box
        // is as wide as the widest choice plus the height (the button square) plus 5: choices of
        // 40 and 60 pixels at height 19 give 84. Without a selectedValue the box spans the form
        // width.
        if (selectedValue != null) {
            for (int i = 0; i < values.length; ++i) {
                if (selectedValue.equals(values[i])) {
                    selected = i;
                }
                if (AppConfig.defaultFont.stringWidth(choices[i]) + itemHeight + 5 > boxWidth) {
                    boxWidth = AppConfig.defaultFont.stringWidth(choices[i]) + itemHeight + 5;
                }
            }
        }
        else {
            boxWidth = super.width;
        }
        array[13] = new Integer(selected);
        ((List) array[19]).setSelectedIndex(selected, true);
        array[14] = new Integer(boxWidth);
        array[3] = new Integer(super.width);
        if (images != null) {
            array[2] = new Integer(images[0].getHeight());
        }
        else {
            array[2] = new Integer(AppConfig.defaultFontHeight + 5);
        }
        final int stringWidth;
        // Same own-row rule as addTextField: a box that does not fit beside the label adds one
        // line below it.
        if ((stringWidth = AppConfig.defaultFont.stringWidth(label) + 5) + boxWidth > super.width - 2 * FormScreen.padding) {
            array[6] = new Boolean(false);
            array[7] = new Integer(((String[]) array[12]).length + 1);
        }
        this.items.addElement(array);
        if (y > super.height) {
            super.height = (short) (y + FormScreen.itemGap);
        }
        if (this.selectedIndex == -1) {
            this.selectedIndex = (short) (this.items.size() - 1);
        }
    }
    
    /**
     * Adds a type-16 button sized to its label plus 5. Slot 12 is the group it submits, 13 the
     * action, 14 the kind, 15 the mode (0 selects group submission in activateItem), 16 and 17 its
     * own name and value, and 18 the parameter template used otherwise.
     */
    public final synchronized void addButton(final String label, final byte group, final String action, final int color, final int x, final int y, final byte kind, final String name, final String value, final byte mode, final String params) {
        final Object[] array = new Object[19];
        array[0] = new Byte((byte) 16);
        array[1] = new Integer(0);
        array[2] = new Integer(AppConfig.defaultFontHeight + 5);
        array[3] = new Integer(AppConfig.defaultFont.stringWidth(label) + 5);
        array[4] = new Integer(x);
        array[5] = new Integer(y);
        array[6] = new Boolean(true);
        array[7] = new Integer(1);
        array[8] = new Boolean(false);
        array[9] = new Boolean(true);
        array[10] = new Integer(color);
        array[11] = label;
        array[12] = new Integer(group);
        array[13] = action;
        array[14] = new Byte(kind);
        array[15] = new Byte(mode);
        array[16] = name;
        array[17] = value;
        array[18] = params;
        this.items.addElement(array);
        if (y > super.height) {
            super.height = (short) (y + FormScreen.itemGap);
        }
        if (this.selectedIndex == -1) {
            this.selectedIndex = (short) (this.items.size() - 1);
        }
    }
    
    /**
     * Action 2 stops any drag or auto-scroll; action 0 passes the key on only while the form is
     * enabled. Every action reports true.
     */
    protected final boolean handleAction(final byte action, final int keyCode) {
        switch (action) {
            case 2: {
                this.stopScrolling();
                break;
            }
            case 0: {
                if (this.enabled) {
                    this.handleKey(keyCode);
                    break;
                }
                break;
            }
        }
        return true;
    }
    
    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * Moves the content one view height toward its start (posY up, capped at viewY), then walks
     * the selection back from the current item, taking each focusable item it passes, until one
     * whose bottom is above the view's bottom edge.
     */
    private void pageDown() {
        this.notifyMyProfile(false);
        // At the start already, the chatwindow form is notified; the move below then changes
        // nothing.
        if (posY == this.viewY) {
            this.notifyChatWindow(true);
        }
        posY += this.viewHeight;
        if (this.viewY - posY < 0) {
            posY = this.viewY;
        }
        if (this.selectedIndex > 0) {
            for (int i = this.selectedIndex; i > 0; --i) {
                final Object[] element = (Object[]) this.items.elementAt(i);
                if ((boolean) element[9]) {
                    this.selectedIndex = (short) i;
                }
                if ((int) element[5] + posY < this.viewY + this.viewHeight) {
                    return;
                }
            }
        }
    }
    
    /**
     * Moves the content one view height toward its end, to at most viewY + viewHeight - height
     * (viewY 20, viewHeight 200 and height 500 give -280). Content that fits only notifies
     * myprofile; at the end the walk is skipped when that notice went out. The selection then
     * walks forward, taking each focusable item, until one whose top is below the view top.
     */
    private void pageUp() {
        this.notifyChatWindow(false);
        if (super.height <= this.viewHeight) {
            this.notifyMyProfile(true);
            return;
        }
        if (posY == this.viewY + this.viewHeight - super.height) {
            if (this.notifyMyProfile(true)) {
                return;
            }
        }
        else {
            posY -= this.viewHeight;
            if (this.viewY - posY > super.height - this.viewHeight) {
                posY = (short) (this.viewY + this.viewHeight - super.height);
            }
        }
        for (int i = (this.selectedIndex == -1) ? 0 : this.selectedIndex; i < this.items.size(); ++i) {
            final Object[] element = (Object[]) this.items.elementAt(i);
            if ((boolean) element[9]) {
                this.selectedIndex = (short) i;
            }
            if ((int) element[5] + posY - (int) element[2] > this.viewY) {
                return;
            }
        }
    }
    
    /**
     * Codes 48 to 57 are the keypad digits 0 to 9; each negative code shares a case with one of
     * them. 5 activates, 4 and 6 drag the cursor, 2 and 8 step, 1 and 7 page, 3 and 9 jump to the
     * start and end, and 0 does nothing. After stepping or paging the handler gets event 18 with
     * viewY - posY, the content y now at the view top.
     */
    private void handleKey(final int keyCode) {
        switch (keyCode) {
            case -5:
            case 53:
                this.activateItem();
                return;
            case -4:
            case 54:
                this.startDragRight();
                break;
            case -3:
            case 52:
                this.startDragLeft();
                return;
            case -2:
            case 56:
                this.stepDown();
                if (handler != null) {
                    handler.dispatchEvent((byte) 18, new Integer(this.viewY - posY));
                    return;
                }
                break;
            case -1:
            case 50:
                this.stepUp();
                if (handler != null) {
                    handler.dispatchEvent((byte) 18, new Integer(this.viewY - posY));
                    return;
                }
                break;
            case 48:
                return;
            case 49:
                this.pageDown();
                if (handler != null) {
                    handler.dispatchEvent((byte) 18, new Integer(this.viewY - posY));
                    return;
                }
                break;
            case 51:
                this.scrollToStart();
                return;
            case 55:
                this.pageUp();
                if (handler != null) {
                    handler.dispatchEvent((byte) 18, new Integer(this.viewY - posY));
                    return;
                }
                break;
            case 57:
                this.scrollToEnd();
                return;
            default:
                break;
        }
    }
    
    /**
     * Starts a new run() thread moving the cursor left; it keeps going until stopScrolling or
     * setPointerActive(false) clears the flags.
     */
    private void startDragLeft() {
        this.dragLeft = true;
        this.scrollThread = null;
        this.scrollThread = new Thread(this);
        this.scrolling = true;
        this.scrollThread.start();
    }
    
    private void startDragRight() {
        this.dragRight = true;
        this.scrollThread = null;
        this.scrollThread = new Thread(this);
        this.scrolling = true;
        this.scrollThread.start();
    }
    
    /**
     * Clearing scrolling ends run()'s loop after its current sleep.
     */
    private void stopScrolling() {
        this.dragLeft = false;
        this.dragRight = false;
        this.autoScrollUp = false;
        this.autoScrollDown = false;
        this.scrolling = false;
        this.scrollThread = null;
    }
    
    /**
     * Acts on the selected item; nothing happens without a valid selection. Links and images send
     * event 13 with target, type and params; fields and drop-downs open their input screen, saving
     * the current one for commandAction; checkboxes toggle and send event 24; buttons send event
     * 14 with their action, the collected name/value pairs and their kind.
     */
    private void activateItem() {
        if (this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) {
            // In pointer mode activation goes through activateAtY, which calls back here with
            // autoActivate cleared.
            if (this.pointerActive && this.autoActivate) {
                this.activateAtY(this.pointerY);
                return;
            }
            final Object[] item = (Object[]) this.items.elementAt(this.selectedIndex);
            switch ((byte) item[0]) {
                case 2:
                case 3:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25: {
                    handler.dispatchEvent((byte) 13, new Object[] { item[12], item[0], item[18] });
                    break;
                }
                case 6: {
                    final TextBox textBox = new TextBox((String) item[11], (String) item[13], (int) item[18], (int) item[19]);
                    textBox.addCommand(new Command(AccountCache.resources.okLabel, 4, 1));
                    textBox.addCommand(new Command(AccountCache.resources.backLabel, 2, 0));
                    textBox.setCommandListener(this);
                    // Kept in slot 20 so commandAction can read the typed text.
                    item[20] = textBox;
                    this.previousDisplay = BaseScreen.getDisplay().getCurrent();
                    BaseScreen.getDisplay().setCurrent(textBox);
                    return;
                }
                case 7: {
                    this.previousDisplay = BaseScreen.getDisplay().getCurrent();
                    BaseScreen.getDisplay().setCurrent((List) item[19]);
                    return;
                }
                case 8: {
                    item[14] = new Boolean(!(boolean) item[14]);
                    if (handler != null) {
                        handler.dispatchEvent((byte) 24, item);
                        return;
                    }
                    break;
                }
                case 16: {
                    // collect the name/value pairs submitted by this button
                    final Vector vector = new Vector();
                    // Mode 0 submits the button's group in item order: fields, drop-downs and
                    // markers whose group matches, checkboxes of that group that are checked, and
                    // this button itself. Example: a field user=abc, a checked box remember=1 and
                    // the button go=Go in group 1 give [user, abc], [remember, 1], [go, Go].
                    if (((Byte) item[15]).byteValue() == 0) {
                        for (int i = 0; i < this.items.size(); ++i) {
                            final Object[] other = (Object[]) this.items.elementAt(i);
                            if ((byte) other[0] != 7 && (byte) other[0] != 6 && (byte) other[0] != 32) {
                                if ((byte) other[0] == 8) {
                                    if ((int) item[12] == (int) other[15] && (boolean) other[14]) {
                                        vector.addElement(new String[] { (String) other[16], (String) other[17] });
                                    }
                                }
                                else if ((byte) other[0] == 16 && item == other) {
                                    vector.addElement(new String[] { (String) other[16], (String) other[17] });
                                }
                            }
                            else if ((int) item[12] == (int) other[15]) {
                                vector.addElement(new String[] { (String) other[16], (String) other[17] });
                            }
                        }
                    }
                    else {
                        // "name=value&name=$(field)" template, $(field) takes the value of the named item
                        final String params;
                        // Otherwise params is a template such as id=7&u=$(user): literal pairs
                        // split at the first '=', and $(name) takes slot 17 of the first field,
                        // drop-down, checkbox or button with that name, cached in the hashtable
                        // for repeats; with no match the name itself stays as the value. That
                        // example yields [id, 7] and [u, abc].
                        if ((params = (String) item[18]) != null && params.length() != 0) {
                            final Hashtable hashtable = new Hashtable();
                            final String[] pairs = TextUtil.splitTrimmed(params, '&');
                            final String[] names = new String[pairs.length];
                            final String[] values = new String[pairs.length];
                            for (int j = 0; j < pairs.length; ++j) {
                                if (pairs[j].indexOf("$(") != -1) {
                                    names[j] = pairs[j].substring(0, pairs[j].indexOf("="));
                                    values[j] = pairs[j].substring(pairs[j].indexOf("=$(") + 3, pairs[j].length() - 1);
                                    if (!hashtable.containsKey(values[j])) {
                                        for (int k = 0; k < this.items.size(); ++k) {
                                            final Object[] other = (Object[]) this.items.elementAt(k);
                                            if ((((Byte) other[0]).byteValue() == 8 || ((Byte) other[0]).byteValue() == 7 || ((Byte) other[0]).byteValue() == 6 || ((Byte) other[0]).byteValue() == 16)
                                                    && ((String) other[16]).equals(values[j])) {
                                                hashtable.put(values[j], (String) other[17]);
                                                values[j] = (String) other[17];
                                                break;
                                            }
                                        }
                                    }
                                    else {
                                        values[j] = (String) hashtable.get(values[j]);
                                    }
                                }
                                else {
                                    names[j] = pairs[j].substring(0, pairs[j].indexOf("="));
                                    values[j] = pairs[j].substring(pairs[j].indexOf("=") + 1);
                                }
                                vector.addElement(new String[] { names[j], values[j] });
                            }
                        }
                    }
                    handler.dispatchEvent((byte) 14, new Object[] { item[13], vector, item[14] });
                    return;
                }
                default:
                    break;
            }
        }
    }
    
    /**
     * Only the form titled myprofile, with an active chat and a handler, sends event 26 with the
     * flag; the result tells callers whether it went out so they can stop moving.
     */
    private boolean notifyMyProfile(final boolean atEnd) {
        boolean notified = false;
        if (title.equals("myprofile") && MessengerScreen.prefs.activeChat != null && handler != null) {
            handler.dispatchEvent((byte) 26, new Boolean(atEnd));
            notified = true;
        }
        return notified;
    }
    
    /**
     * Only the form titled chatwindow, with queued events and a handler, sends event 28 with the
     * flag.
     */
    private void notifyChatWindow(final boolean atStart) {
        if (title.equals("chatwindow") && MessengerScreen.prefs.eventQueue.size() > 0 && handler != null) {
            handler.dispatchEvent((byte) 28, new Boolean(atStart));
        }
    }
    
    /**
     * Moves the selection to the previous focusable item, or scrolls 20 pixels toward the start
     * and keeps the selection when the selected item or the candidate begins above the view top.
     * In pointer mode it starts an upward auto-scroll thread instead.
     */
    private void stepUp() {
        if (this.items == null) {
            return;
        }
        if (this.pointerActive) {
            this.autoScrollUp = true;
            this.scrollThread = null;
            this.scrollThread = new Thread(this);
            this.scrolling = true;
            this.scrollThread.start();
            return;
        }
        if (this.items.size() == 0) {
            this.selectedIndex = -1;
            this.notifyMyProfile(false);
            this.notifyChatWindow(true);
            return;
        }
        if (posY == this.viewY) {
            this.notifyChatWindow(true);
        }
        Object[] item;
        // Example: viewY 20 and posY -100 put content y 120 at the view top; a selected item with
        // bottom 130 and height 12 starts at 118 < 120, so posY becomes -80 and the selection
        // stays.
        if (this.selectedIndex != -1 && (int) (item = (Object[]) this.items.elementAt(this.selectedIndex))[5] - (int) item[2] < this.viewY - posY) {
            posY += 20;
            if (posY >= this.viewY) {
                posY = this.viewY;
            }
            return;
        }
        if (this.selectedIndex == 0) {
            return;
        }
        short start;
        // With no selection only item 0 is examined.
        if (this.selectedIndex == -1) {
            start = 0;
        }
        else {
            // The index moves back first; the increments below undo this when the scan scrolls
            // instead or finds nothing focusable.
            this.selectedIndex = start = (short) (this.selectedIndex - 1);
        }
        for (int i = start; i >= 0; --i) {
            final Object[] other = (Object[]) this.items.elementAt(i);
            if ((int) other[5] - (int) other[2] <= this.viewY - posY) {
                posY += 20;
                if (posY >= this.viewY) {
                    posY = this.viewY;
                }
                if (this.selectedIndex != -1) {
                    ++this.selectedIndex;
                }
                return;
            }
            if ((boolean) other[9]) {
                this.selectedIndex = (short) i;
                return;
            }
        }
        if (this.selectedIndex != -1) {
            ++this.selectedIndex;
        }
    }
    
    /**
     * Mirror of stepUp toward the end: the selected item's last-line bottom is compared with the
     * view bottom viewY - posY + viewHeight, and while it lies below, the content scrolls 20
     * pixels, capped at viewY + viewHeight - height. At the end, the myprofile form may take over
     * through notifyMyProfile(true).
     */
    private void stepDown() {
        if (this.items == null) {
            return;
        }
        if (this.pointerActive) {
            this.autoScrollDown = true;
            this.scrollThread = null;
            this.scrollThread = new Thread(this);
            this.scrolling = true;
            this.scrollThread.start();
            return;
        }
        this.notifyChatWindow(false);
        if (this.items.size() == 0) {
            this.selectedIndex = -1;
            this.notifyMyProfile(true);
            return;
        }
        if (posY == this.viewY + this.viewHeight - super.height && this.notifyMyProfile(true)) {
            return;
        }
        Object[] item;
        if (this.selectedIndex != -1 && (int) (item = (Object[]) this.items.elementAt(this.selectedIndex))[5] + ((int) item[7] - 1) * ((int) item[2] + FormScreen.itemGap) > this.viewY - posY + this.viewHeight) {
            posY -= 20;
            if (posY <= this.viewY + this.viewHeight - super.height) {
                posY = (short) (this.viewY + this.viewHeight - super.height);
            }
            return;
        }
        if (this.selectedIndex == this.items.size() - 1) {
            return;
        }
        // Pre-incrementing also turns -1 into 0, so with no selection the scan starts at the first
        // item; the decrements restore the old index whenever the scan scrolls or runs out.
        for (int i = ++this.selectedIndex; i < this.items.size(); ++i) {
            final Object[] other = (Object[]) this.items.elementAt(i);
            if ((int) other[5] + ((int) other[7] - 1) * ((int) other[2] + FormScreen.itemGap) > this.viewY - posY + this.viewHeight) {
                posY -= 20;
                if (posY <= this.viewY + this.viewHeight - super.height) {
                    posY = (short) (this.viewY + this.viewHeight - super.height);
                }
                --this.selectedIndex;
                return;
            }
            if ((boolean) other[9]) {
                this.selectedIndex = (short) i;
                return;
            }
        }
        --this.selectedIndex;
        this.notifyMyProfile(true);
    }
    
    /**
     * Jumps to the end offset, or notifies myprofile when already there or when the content fits,
     * reports the new top with event 18, and selects the last focusable item; the backward scan
     * stops before index 0.
     */
    public final void scrollToEnd() {
        this.notifyChatWindow(false);
        if (super.height <= this.viewHeight) {
            this.notifyMyProfile(true);
            return;
        }
        if (posY == this.viewY + this.viewHeight - super.height) {
            this.notifyMyProfile(true);
        }
        else {
            posY = (short) (this.viewY + this.viewHeight - super.height);
        }
        if (handler != null) {
            handler.dispatchEvent((byte) 18, new Integer(this.viewY - posY));
        }
        for (int i = this.items.size() - 1; i > 0; --i) {
            final Object[] element = (Object[]) this.items.elementAt(i);
            if ((boolean) element[9]) {
                this.selectedIndex = (short) i;
                return;
            }
        }
    }
    
    /**
     * Jumps to the top, or notifies chatwindow when already there, reports event 18, and selects
     * the first focusable item.
     */
    private void scrollToStart() {
        this.notifyMyProfile(false);
        if (posY == this.viewY) {
            this.notifyChatWindow(true);
        }
        else {
            posY = this.viewY;
        }
        if (handler != null) {
            handler.dispatchEvent((byte) 18, new Integer(this.viewY - posY));
        }
        for (int i = 0; i < this.items.size(); ++i) {
            final Object[] element = (Object[]) this.items.elementAt(i);
            if ((boolean) element[9]) {
                this.selectedIndex = (short) i;
                return;
            }
        }
    }
    
    /**
     * Receives OK and Back from the TextBox or List that activateItem showed and applies them to
     * the item at selectedIndex; both return to the displayable saved in previousDisplay.
     * Exceptions, such as there being no valid selection, are swallowed.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        try {
            final Object[] item = (Object[]) this.items.elementAt(this.selectedIndex);
            if (command.getLabel().equals(AccountCache.resources.okLabel)) {
                if ((byte) item[0] == 6) {
                    // OK on a field stores the trimmed text, cut to maxSize (slot 18), as both
                    // shown and submitted value, and drops the TextBox.
                    item[13] = ((TextBox) item[20]).getString().trim();
                    if (((TextBox) item[20]).getString().length() > (int) item[18]) {
                        item[13] = ((String) item[13]).substring(0, (int) item[18]);
                    }
                    item[17] = item[13];
                    item[20] = null;
                }
                else if ((byte) item[0] == 7) {
                    // OK on a drop-down copies the chosen entry of the values array into slot 17
                    // and sends event 11 with the item.
                    final int selected = ((List) item[19]).getSelectedIndex();
                    if (item[18] != null) {
                        item[17] = ((String[]) item[18])[selected];
                    }
                    if (handler != null) {
                        handler.dispatchEvent((byte) 11, item);
                    }
                }
                BaseScreen.getDisplay().setCurrent(this.previousDisplay);
            }
            else if (command.getLabel() == AccountCache.resources.backLabel) {
                BaseScreen.getDisplay().setCurrent(this.previousDisplay);
                // Back resets the List to the index kept in slot 13, so the choice made on the
                // List screen is not kept.
                if ((byte) item[0] == 7) {
                    ((List) item[19]).setSelectedIndex((int) item[13], true);
                }
            }
        }
        catch (Exception ex) {}
    }
    
    public final void setLabel(final String label) {
        this.label = label;
    }
    
    public final String getLabel() {
        return this.label;
    }
    
    public final short getViewX() {
        return this.viewX;
    }
    
    public final int getItemCount() {
        return this.items.size();
    }
    
    /**
     * Shows the bottom banner with an empty progress bar; setScrollX sets the filled width, seen
     * on the next repaint.
     */
    public final void showBanner() {
        this.bannerVisible = true;
        this.scrollX = 0;
    }
    
    public final void hideBanner() {
        this.bannerVisible = false;
    }
    
    public final void setScrollX(final short scrollX) {
        this.scrollX = scrollX;
    }
    
    // progress bar along the bottom edge of the view
    private void drawBanner(final Graphics graphics, final int progress) {
        // The strip is one font height tall at the bottom of the view: a pale background, a dark
        // bar of width progress from the left edge, and the banner text in red over both.
        if (this.bannerVisible) {
            final int defaultFontHeight = AppConfig.defaultFontHeight;
            graphics.setColor(250, 250, 210);
            graphics.fillRect(this.viewX, this.viewY + this.viewHeight - defaultFontHeight, this.viewWidth, defaultFontHeight);
            graphics.setColor(0, 0, 128);
            graphics.fillRect(this.viewX, this.viewY + this.viewHeight - defaultFontHeight, progress, defaultFontHeight);
            graphics.setColor(255, 0, 0);
            // Anchor 17 is TOP | HCENTER, centered on the view.
            graphics.drawString(AccountCache.resources.bannerText, this.viewX + this.viewWidth / 2, this.viewY + this.viewHeight - defaultFontHeight, 17);
        }
    }
    
    /**
     * Removes every item and returns to the unscrolled, unselected state; the content height stays
     * as it was until layoutItems or an add method sets it.
     */
    public final synchronized void clear() {
        this.items.removeAllElements();
        posX = this.viewX;
        posY = this.viewY;
        this.selectedIndex = -1;
        this.focusIndex = 0;
    }
    
    /**
     * Turning the pointer on puts the cursor just inside the top-left of the item flagged selected
     * by the last paint, or 5 pixels inside the view corner when none is visible; turning it off
     * clears every direction flag, ending any cursor thread's loop.
     */
    public final void setPointerActive(final boolean pointerActive) {
        this.pointerActive = pointerActive;
        if (this.pointerActive) {
            if (!this.findSelectableItem()) {
                this.pointerX = (short) (this.viewX + 5);
                this.pointerY = (short) (this.viewY + 5);
                return;
            }
            this.pointerX = (short) (this.viewX + (int) this.hitItem[4] - posX + 1);
            this.pointerY = (short) (this.viewY + (int) this.hitItem[5] - (this.viewY - posY) - (int) this.hitItem[2] + 1);
            return;
        }
        this.dragLeft = false;
        this.dragRight = false;
        this.autoScrollUp = false;
        this.autoScrollDown = false;
        this.scrolling = false;
        this.scrollThread = null;
    }
    
    /**
     * Scans the items that pass paint's visibility test for the first one whose selected flag
     * (slot 8) is set and stores it in hitItem; like paint, it also records the first visible
     * single-line item in focusIndex.
     */
    private boolean findSelectableItem() {
        if (this.items != null && this.items.size() != 0) {
            for (int i = 0; i < this.items.size(); ++i) {
                final Object[] element = (Object[]) this.items.elementAt(i);
                if ((int) element[5] + ((int) element[7] - 1) * ((int) element[2] + FormScreen.itemGap) > this.viewY - posY
                        && (int) element[5] < this.viewY - posY + this.viewHeight + (int) element[2]) {
                    if ((boolean) element[6]) {
                        this.focusIndex = (short) (this.focusIndex == -1 ? i : (int) this.focusIndex);
                    }
                    if ((boolean) element[8]) {
                        this.hitItem = element;
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }
    
    /**
     * Cursor loop shared by all four directions: every 150 ms it moves the pointer by
     * AppConfig.digitWidth, keeps it inside the view, and repaints. Within 40 pixels of the top or
     * bottom edge the content also scrolls 15 pixels, and while it can, the pointer step is taken
     * back so the cursor holds still and the content moves under it.
     */
    public final void run() {
        while (this.scrolling) {
            if (this.dragLeft) {
                this.pointerX -= (short) AppConfig.digitWidth;
                if (this.pointerX <= this.viewX) {
                    this.pointerX = this.viewX;
                }
            }
            else if (this.dragRight) {
                this.pointerX += (short) AppConfig.digitWidth;
                if (this.pointerX >= this.viewX + this.viewWidth - FormScreen.mouseWidth / 2) {
                    this.pointerX = (short) (this.viewX + this.viewWidth - FormScreen.mouseWidth / 2);
                }
            }
            else if (this.autoScrollUp) {
                // Example with a step of 6 and viewY 20: a pointer at 64 moves to 58, inside the
                // 60-pixel band, so posY rises by 15 and, unless the content top is reached, the
                // pointer returns to 64.
                this.pointerY -= (short) AppConfig.digitWidth;
                if (this.pointerY <= this.viewY + 40) {
                    posY += 15;
                    if (posY >= this.viewY) {
                        posY = this.viewY;
                    }
                    else {
                        this.pointerY += (short) AppConfig.digitWidth;
                    }
                }
                if (this.pointerY <= this.viewY) {
                    this.pointerY = this.viewY;
                }
            }
            else if (this.autoScrollDown) {
                this.pointerY += (short) AppConfig.digitWidth;
                if (this.pointerY >= this.viewY + this.viewHeight - 40) {
                    posY -= 15;
                    // When the content fits in the view, the 15-pixel step is undone once viewY -
                    // posY exceeds height - viewHeight; otherwise posY is clamped at viewY +
                    // viewHeight - height.
                    if (super.height <= this.viewHeight) {
                        if (this.viewY - posY > super.height - this.viewHeight) {
                            posY += 15;
                        }
                        else {
                            this.pointerY -= (short) AppConfig.digitWidth;
                        }
                    }
                    else if (this.viewY - posY > super.height - this.viewHeight) {
                        posY = (short) (this.viewY + this.viewHeight - super.height);
                    }
                    else {
                        this.pointerY -= (short) AppConfig.digitWidth;
                    }
                }
                if (this.pointerY >= this.viewY + this.viewHeight - FormScreen.mouseWidth / 2) {
                    this.pointerY = (short) (this.viewY + this.viewHeight - FormScreen.mouseWidth / 2);
                }
            }
            screen.repaint();
            try {
                Thread.sleep(150L);
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Hit-tests the pointer against selectable items in screen coordinates, updating selectedIndex
     * and hitFound. Fields and drop-downs use their input box, shifted right past a same-line
     * label or down one row when multi-line; checkboxes a 22-pixel square around the box; buttons
     * and images their item box. Those return on the first hit, while text links keep scanning, so
     * a later matching link wins.
     */
    private void selectAtPointer(final int pointerX, final int pointerY) {
        try {
            final int size;
            if ((size = this.items.size()) == 0) {
                this.selectedIndex = -1;
                return;
            }
            for (int i = 0; i < size; ++i) {
                final Object[] item = (Object[]) this.items.elementAt(i);
                if (((Byte) item[0]).byteValue() == 8 || ((Byte) item[0]).byteValue() == 6 || ((Byte) item[0]).byteValue() == 7 || ((Byte) item[0]).byteValue() == 16 || ((Byte) item[0]).byteValue() == 22 || ((Byte) item[0]).byteValue() == 23 || ((Byte) item[0]).byteValue() == 24 || ((Byte) item[0]).byteValue() == 25 || (((Byte) item[0]).byteValue() == 3 && (boolean) item[9])) {
                    int x;
                    int height;
                    int y;
                    int width;
                    if (((Byte) item[0]).byteValue() == 6 || ((Byte) item[0]).byteValue() == 7) {
                        x = (int) item[4] - posX + this.viewX;
                        y = (int) item[5] + posY - (int) item[2];
                        width = (int) item[14];
                        height = (int) item[2];
                        if (!(boolean) item[6]) {
                            y += (int) item[2];
                        }
                        else if (((String) item[11]).length() != 0) {
                            x += AppConfig.defaultFont.stringWidth((String) item[11]) + 5;
                        }
                    }
                    else if (((Byte) item[0]).byteValue() == 8) {
                        x = (int) item[4] + this.viewX - posX - 6;
                        y = (int) item[5] + this.viewY - (this.viewY - posY) - (int) item[2] / 2 - 4 - 6;
                        width = 22;
                        height = 22;
                    }
                    else {
                        x = (int) item[4] - posX + this.viewX;
                        y = (int) item[5] + this.viewY - (this.viewY - posY) - (int) item[2];
                        width = (int) item[3];
                        height = (int) item[2];
                    }
                    if (TextUtil.isInsideRect(pointerX, pointerY, x, y, width, height)) {
                        this.selectedIndex = (short) i;
                        this.hitFound = true;
                        return;
                    }
                }
                else if ((((Byte) item[0]).byteValue() == 2 || ((Byte) item[0]).byteValue() == 18 || ((Byte) item[0]).byteValue() == 19 || ((Byte) item[0]).byteValue() == 20 || ((Byte) item[0]).byteValue() == 21) && TextUtil.isInsideRect(pointerX, pointerY, (int) item[4] - posX + this.viewX, (int) item[5] + this.viewY - (this.viewY - posY) - (int) item[2], (int) item[3], (int) item[2])) {
                    this.selectedIndex = (short) i;
                    this.hitFound = true;
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Activates only when the pointer y lies more than 5 pixels below the view top and more than
     * 20 above its bottom, and only when the last paint's hit test found an item.
     */
    private void activateAtY(final int y) {
        if (y > this.viewY + 5 && y < this.viewY + this.viewHeight - 20) {
            final int size;
            if ((size = this.items.size()) == 0) {
                this.selectedIndex = -1;
                return;
            }
            if (!this.hitFound) {
                return;
            }
            this.autoActivate = false;
            this.activateItem();
            this.autoActivate = true;
        }
    }
    
    /**
     * Does nothing when the target has no tabs. With blinking true, it replaces any running timer
     * with one that runs a DelayedCall keyed tabItemTimer at once and then every delay
     * milliseconds, and invoke does the toggling; with false it cancels the timer and writes
     * savedValue back to the row recorded by the earlier blinking call.
     */
    public final void startBlink(final MenuView blinkTarget, final byte blinkRow, final byte blinkOnValue, final byte blinkOffValue, final int delay, final boolean blinking) {
        if (blinkTarget.tabs == null) {
            return;
        }
        this.blinkTarget = blinkTarget;
        this.blinking = blinking;
        if (this.blinking) {
            this.blinkOnValue = blinkOnValue;
            this.blinkOffValue = blinkOffValue;
            this.blinkRow = blinkRow;
            if (this.blinkTimer != null) {
                this.blinkTimer.cancel();
                this.blinkTimer = null;
            }
            this.blinkTimer = new Timer();
            this.blinkTimer.schedule(new DelayedCall(this, "tabItemTimer"), 0L, delay);
            this.savedValue = blinkOnValue;
            return;
        }
        if (this.blinkTimer != null) {
            this.blinkTimer.cancel();
            this.blinkTimer = null;
        }
        blinkTarget.tabs[this.blinkRow][0] = new Byte(this.savedValue);
        screen.repaint();
    }
    
    /**
     * Timer callback for tabItemTimer: while blinking, it flips slot 0 of the tab row between the
     * on and off values and repaints; once blinking is off but a timer remains, it cancels the
     * timer and restores savedValue.
     */
    public final void invoke(final Object o) {
        if (o.equals("tabItemTimer")) {
            if (this.blinking) {
                if (this.blinkTimer != null && this.blinkTarget.tabs != null) {
                    if (((Byte) this.blinkTarget.tabs[this.blinkRow][0]).byteValue() == this.blinkOnValue) {
                        this.blinkTarget.tabs[this.blinkRow][0] = new Byte(this.blinkOffValue);
                    }
                    else {
                        this.blinkTarget.tabs[this.blinkRow][0] = new Byte(this.blinkOnValue);
                    }
                    screen.repaint();
                }
            }
            else if (this.blinkTimer != null) {
                this.blinkTimer.cancel();
                this.blinkTimer = null;
                this.blinkTarget.tabs[this.blinkRow][0] = new Byte(this.savedValue);
                screen.repaint();
            }
        }
    }
}
