package ui;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import app.messaging.MainScreen;
import core.AppConstants;
import core.TextUtils;

/**
 * Smiley picker for the chat TextBox, and the static helpers that draw text with smiley codes as
 * icons. A rich line is a Vector of String runs and Integer icon indexes; the icons are square
 * cells of one strip image, cell i at x = i * iconHeight.
 */
public final class Emoticons extends Widget
{
    /**
     * One code per icon, in strip order. The picker offers these and inserts them as written.
     */
    private static final String[] iconCodes = {
        ":)", ":D", ";)", ":O", ":P", "(H)", ":@", ":S", ":$", ":(", ":'(", ":|",
        "(A)", "(L)", "(U)", "(K)", "(Z)", "(X)", "8o|", "<:o)"
    };
    /**
     * Other spellings read in received text, with the icon each one stands for.
     */
    private static final String[] otherCodes = {
        ":-)", ":d", ":-D", ":-d", ";-)", ":o", ":-O", ":-o", ":p", ":-P", ":-p", "(h)",
        ":-@", ":s", ":-S", ":-s", ":-$", ":-(", ":-|", "(a)", "(l)", "(u)", "(k)", "(z)", "(x)"
    };
    private static final byte[] otherIcons = {
        0, 1, 1, 1, 2, 3, 3, 3, 4, 4, 4, 5, 6, 7, 7, 7, 8, 9, 11, 12, 13, 14, 15, 16, 17
    };

    /**
     * Code string to Integer icon index; TextUtils.matchEmoticon looks codes up here.
     */
    public static Hashtable codes = new Hashtable();
    private static Image icons;
    public static int iconHeight;
    public static int lineHeight;
    /**
     * Pixels the scrolling line of drawText is shifted left; ItemListPanel advances it by timer.
     */
    public static int scrollOffset = 0;

    static
    {
        for (int i = 0; i < iconCodes.length; i++)
        {
            codes.put(iconCodes[i], new Integer(i));
        }
        for (int i = 0; i < otherCodes.length; i++)
        {
            codes.put(otherCodes[i], new Integer(otherIcons[i]));
        }
    }

    private TextBox textBox;
    private int selected = 0;
    private int firstRow = 0;
    private int columns;
    private int cell;

    /**
     * The picker fills (x, y, w, h) with a grid of the icons; FIRE reports event 18 to the owner,
     * which calls reset to insert the chosen code and then shows getScreen again.
     */
    public Emoticons(MainScreen owner, String name, short x, short y, short w, short h, TextBox textBox)
    {
        super(owner, name);
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.textBox = textBox;
        this.cell = iconHeight + 8;
        this.columns = Math.max(1, (w - 4) / this.cell);
    }

    public static void loadImages()
    {
        icons = TextUtils.loadBigImage("emoticons");
        iconHeight = icons.getHeight();
        lineHeight = iconHeight;
    }

    /**
     * Inserts the selected code at the end of the TextBox, dropping characters from its start when
     * the text would pass the maximum size.
     */
    public final void reset()
    {
        String code = iconCodes[this.selected];
        int over = this.textBox.size() + code.length() - this.textBox.getMaxSize();
        if (over > 0)
        {
            this.textBox.delete(0, over);
        }
        this.textBox.insert(code, this.textBox.size());
    }

    public final TextBox getScreen()
    {
        return this.textBox;
    }

    protected final void paint(Graphics g)
    {
        g.setColor(0xEAF9FF);
        g.fillRect(this.x, this.y, this.width, this.height);
        g.setFont(AppConstants.smallFont);
        g.setColor(0);
        g.drawString(iconCodes[this.selected], this.x + 4, this.y + 2, Graphics.TOP | Graphics.LEFT);
        int top = this.y + AppConstants.smallFontHeight + 4;
        int rows = Math.max(1, (this.y + this.height - top) / this.cell);
        for (int i = this.firstRow * this.columns; i < iconCodes.length && i < (this.firstRow + rows) * this.columns; i++)
        {
            int cx = this.x + 4 + (i % this.columns) * this.cell;
            int cy = top + (i / this.columns - this.firstRow) * this.cell;
            TextUtils.drawAligned(g, icons, cx + 4, cy + 4, i, iconHeight, iconHeight, 0);
            if (i == this.selected)
            {
                g.setColor(0x7892D2);
                g.drawRect(cx + 1, cy + 1, this.cell - 3, this.cell - 3);
                g.drawRect(cx, cy, this.cell - 1, this.cell - 1);
            }
        }
    }

    /**
     * Arrow keys and 2/4/6/8 move the selection, wrapping at the ends; FIRE or 5 reports event 18.
     */
    protected final boolean handleKey(byte keyEvent, int key)
    {
        if (keyEvent == 2)
        {
            return false;
        }
        int n = iconCodes.length;
        switch (key)
        {
            case Canvas.KEY_NUM2:
            case -1:
                this.selected = (this.selected - this.columns + n) % n;
                break;
            case Canvas.KEY_NUM8:
            case -2:
                this.selected = (this.selected + this.columns) % n;
                break;
            case Canvas.KEY_NUM4:
            case -3:
                this.selected = (this.selected - 1 + n) % n;
                break;
            case Canvas.KEY_NUM6:
            case -4:
                this.selected = (this.selected + 1) % n;
                break;
            case Canvas.KEY_NUM5:
            case -5:
                if (keyEvent == 0 && this.owner != null)
                {
                    this.owner.handleEvent((byte)18, null);
                }
                return true;
            default:
                return false;
        }
        int rows = Math.max(1, (this.height - AppConstants.smallFontHeight - 4) / this.cell);
        int row = this.selected / this.columns;
        if (row < this.firstRow)
        {
            this.firstRow = row;
        }
        else if (row >= this.firstRow + rows)
        {
            this.firstRow = row - rows + 1;
        }
        this.canvas.repaint();
        return true;
    }

    /**
     * Splits s into lines no wider than width (no limit when width <= 0). A newline starts a new
     * line. With singleLine only the first line is kept, and with ellipsis "..." marks text cut
     * off there. An empty or null s gives no lines.
     */
    public static Vector parseRichLines(String s, int width, Font font, boolean singleLine, boolean ellipsis)
    {
        Vector lines = new Vector();
        if (s == null)
        {
            return lines;
        }
        Vector line = new Vector();
        StringBuffer run = new StringBuffer();
        int lineWidth = 0;
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length)
        {
            Object[] match = TextUtils.matchEmoticon(chars, i, 1, null, chars.length, 0, false);
            boolean found = ((Boolean)match[0]).booleanValue();
            int length = ((Integer)match[2]).intValue();
            int icon = found ? ((Integer)match[1]).intValue() : 0;
            int w = !found ? font.charWidth(chars[i]) : (icon == -1 ? 0 : iconHeight);
            boolean newline = found && icon == -1;
            if (newline || (width > 0 && lineWidth > 0 && lineWidth + w > width))
            {
                if (singleLine)
                {
                    if (ellipsis)
                    {
                        int dots = font.stringWidth("...");
                        while (width > 0 && lineWidth + dots > width && (run.length() > 0 || line.size() > 0))
                        {
                            if (run.length() > 0)
                            {
                                lineWidth -= font.charWidth(run.charAt(run.length() - 1));
                                run.setLength(run.length() - 1);
                            }
                            else
                            {
                                Object last = line.lastElement();
                                line.removeElementAt(line.size() - 1);
                                if (last instanceof String)
                                {
                                    run.append((String)last);
                                }
                                else
                                {
                                    lineWidth -= iconHeight;
                                }
                            }
                        }
                        run.append("...");
                    }
                    break;
                }
                if (run.length() > 0)
                {
                    line.addElement(run.toString());
                    run.setLength(0);
                }
                lines.addElement(line);
                line = new Vector();
                lineWidth = 0;
                if (newline)
                {
                    i += length;
                    continue;
                }
            }
            if (found)
            {
                if (run.length() > 0)
                {
                    line.addElement(run.toString());
                    run.setLength(0);
                }
                line.addElement(new Integer(icon));
            }
            else
            {
                run.append(chars[i]);
            }
            lineWidth += w;
            i += length;
        }
        if (run.length() > 0)
        {
            line.addElement(run.toString());
        }
        if (line.size() > 0)
        {
            lines.addElement(line);
        }
        return lines;
    }

    /**
     * The first line of parseRichLines, with suffix (when not null) appended as a text run.
     */
    public static Vector parseRichLine(String s, int width, Font font, boolean singleLine, boolean ellipsis, String suffix)
    {
        Vector lines = parseRichLines(s, width, font, singleLine, ellipsis);
        Vector line = lines.size() > 0 ? (Vector)lines.elementAt(0) : new Vector();
        if (suffix != null)
        {
            line.addElement(suffix);
        }
        return line;
    }

    /**
     * Width of a rich line in the small font.
     */
    public static int richLineWidth(Vector line)
    {
        int w = 0;
        for (int i = 0; i < line.size(); i++)
        {
            Object o = line.elementAt(i);
            w += (o instanceof String) ? AppConstants.smallFont.stringWidth((String)o) : iconHeight;
        }
        return w;
    }

    /**
     * Draws the runs from left to right at (x, y); anchor is a Graphics anchor and applies to the
     * icons as it does to the text.
     */
    public static void drawRichLine(Graphics g, Vector line, int x, int y, int anchor)
    {
        Font font = g.getFont();
        for (int i = 0; i < line.size(); i++)
        {
            Object o = line.elementAt(i);
            if (o instanceof String)
            {
                g.drawString((String)o, x, y, anchor);
                x += font.stringWidth((String)o);
            }
            else
            {
                TextUtils.drawAligned(g, icons, x, y, ((Integer)o).intValue(), iconHeight, iconHeight, anchor);
                x += iconHeight;
            }
        }
    }

    /**
     * Draws one line of text with icons, top-left at (x, y), clipped at right (an x coordinate).
     * With scroll the whole text is drawn shifted left by scrollOffset; otherwise it is cut to fit,
     * ending in "..." when ellipsis is set.
     */
    public static void drawText(Graphics g, String text, int x, int y, int right, boolean scroll, boolean ellipsis)
    {
        if (text == null)
        {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, clipY, right - x, clipH);
        if (scroll)
        {
            drawRichLine(g, parseRichLine(text, 0, g.getFont(), true, false, null), x - scrollOffset, y, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            drawRichLine(g, parseRichLine(text, right - x, g.getFont(), true, ellipsis, null), x, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
