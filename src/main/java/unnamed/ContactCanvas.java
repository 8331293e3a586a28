/*
 * Shows one contact's text full screen, with inline smileys, vertical scrolling, a tiled header
 * and the contact's status icon. Text is split once per setText into alternating strings and
 * smiley indexes. layoutText walks that list both to measure (fitScroll) and to draw (paint). The
 * scroll offset lives on the ContactItem and is zero or negative. paint stores the laid-out height
 * in the static contentHeight, which the down-key handler uses as its lower scroll limit, so
 * scrolling down depends on a prior paint. Block and unblock each go through a ConfirmAlert before
 * a command is sent to the client and the progress screen is shown.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import pica.Pica;

public final class ContactCanvas extends Canvas implements CommandListener
{

    /**
     * left, top, width and height frame the text viewport in unscrolled coordinates.
     */
    public int left;
    public int top;
    public int width;
    public int height;
    /**
     * Height of the text laid out by the most recent paint; it is static, so it is shared by all
     * instances.
     */
    private static int contentHeight;
    public Command closeCommand;
    public Command editCommand;
    public Command blockCommand;
    public Command unblockCommand;
    public Command confirmBlockCommand;
    public Command cancelBlockCommand;
    public Command confirmUnblockCommand;
    public Command cancelUnblockCommand;
    public Vector lines;
    public String rawText;
    public ContactItem item;
    public String renderedText;
    /**
     * Static geometry of the scrollbar thumb from the last draw.
     */
    public static int thumbHeight = 0;
    public static int thumbTop;

    public ContactCanvas(String text, ContactItem contactitem)
    {
        left = 5;
        top = 20;
        // Leaves a strip on the right for the 6-pixel scrollbar drawn at screenWidth - 8.
        width = Pica.screenWidth - 15;
        height = Pica.screenHeight - 22;
        closeCommand = new Command(Pica.texts[85], 2, 0);
        editCommand = new Command(Pica.texts[91], 1, 1);
        blockCommand = new Command(Pica.texts[55], 1, 2);
        unblockCommand = new Command(Pica.texts[56], 1, 2);
        confirmBlockCommand = new Command(Pica.texts[0], 1, 1);
        cancelBlockCommand = new Command(Pica.texts[1], 2, 0);
        confirmUnblockCommand = new Command(Pica.texts[0], 1, 1);
        cancelUnblockCommand = new Command(Pica.texts[1], 2, 0);
        addCommand(closeCommand);
        addCommand(editCommand);
        // Only a contact with flag 0 gets a block or unblock command: unblock when its status is
        // 8, block otherwise. Flag 1 gets neither.
        if(contactitem.status != 8 && contactitem.flag == 0)
            addCommand(blockCommand);
        else
        if(contactitem.status == 8 && contactitem.flag == 0)
            addCommand(unblockCommand);
        setCommandListener(this);
        rawText = text;
        item = contactitem;
        lines = parseEmoticons(text);
    }

    public final void setText(String text)
    {
        rawText = text;
        lines = parseEmoticons(text);
    }

    public final void fitScroll()
    {
        // Measures without drawing (null Graphics) and scrolls so the end of the text shows. For
        // example, with height 298 and text height 400 the offset becomes -102; text that fits
        // stays at 0.
        item.scrollOffset = 0;
        int textHeight;
        if((textHeight = layoutText(null, left, left + width, top, top + height, item.scrollOffset, lines, Pica.font, false)) > height)
            item.scrollOffset = height - textHeight;
    }

    public final void paint(Graphics g)
    {
        g.setColor(0xffffff);
        g.setFont(Pica.font);
        g.fillRect(0, 0, Pica.screenWidth, Pica.screenHeight);
        g.setColor(0);
        // Translating by the negative offset shifts the text up, so layoutText can work in
        // unscrolled coordinates.
        g.translate(0, item.scrollOffset);
        contentHeight = layoutText(g, left, left + width, top, top + height, item.scrollOffset, lines, Pica.font, true);
        g.translate(0, -item.scrollOffset);
        if(contentHeight > height)
            drawScrollbar(g, Pica.screenWidth - 8, top + 2, 6, (height - 4) - 4, contentHeight, -item.scrollOffset, height);
        int tiles;
        // Rounds the tile count up. For example, screen width 176 and image width 50 give 3 tiles
        // covering 150, so a fourth tile is added. The header is drawn after the text so it covers
        // text scrolled under it.
        if((tiles = Pica.screenWidth / Pica.headerImage.getWidth()) * Pica.headerImage.getWidth() != Pica.screenWidth)
            tiles++;
        for(int tile = 0; tile < tiles; tile++)
            g.drawImage(Pica.headerImage, tile * Pica.headerImage.getWidth(), 0, 20);

        g.setColor(0);
        // Flag 1 always uses the icon at x 14 in the strip; otherwise the status selects the
        // 14-pixel cell at 14 * status.
        if(item.flag == 1)
            Pica.drawRegion(g, ListEntry.margin, 2, Pica.statusIcons, 14, 0, 14, 14);
        else
            Pica.drawRegion(g, ListEntry.margin, 2, Pica.statusIcons, 14 * item.status, 0, 14, 14);
        renderedText = TextUtil.format(item.displayText, 2);
        g.drawString(renderedText, ListEntry.margin + 14 + 5, 18 - Pica.font.getHeight() >> 1, 20);
        // The rest draws a placeholder message, and only when there is no text.
        if(rawText != null && rawText.length() != 0)
            return;
        try
        {
            String message;
            // If the message fits it is centred; otherwise it wraps character by character from x
            // 2 and breaks before a character would reach screenWidth - 2.
            if(Pica.font.stringWidth(message = Pica.texts[93]) <= Pica.screenWidth)
            {
                g.drawString(message, Pica.screenWidth / 2, top + 5, 17);
                return;
            }
            char chars[] = message.toCharArray();
            g.setColor(0);
            int x = 2;
            int y = top + 5;
            // Lines are 14 pixels apart when the font is shorter than 14, otherwise font height +
            // 1.
            int lineHeight = 14 > Pica.font.getHeight() ? 14 : Pica.font.getHeight() + 1;
            for(int index = 0; index < Pica.texts[93].length(); index++)
            {
                int charWidth = Pica.font.charWidth(chars[index]);
                if(x + charWidth >= Pica.screenWidth - 2)
                {
                    x = 2;
                    y += lineHeight;
                }
                g.drawChar(chars[index], x, y, 20);
                x += charWidth;
            }

            return;
        }
        catch(Exception _ex) { }
    }

    public final void keyPressed(int keyCode)
    {
        // Game actions 1, 6 and 8 are Canvas.UP, DOWN and FIRE.
        switch(getGameAction(keyCode))
        {
        case 1:
            if(item.scrollOffset == 0)
            {
                return;
            } else
            {
                // Scrolls back 20 pixels and clamps at 0, the top of the text.
                item.scrollOffset += 20;
                if(item.scrollOffset > 0)
                    item.scrollOffset = 0;
                repaint();
                return;
            }

        case 6:
            // The lowest allowed offset is height - contentHeight. With height 298 and content 400
            // the offset steps 0, -20, ..., -100, and the next step is clamped to -102.
            if(contentHeight <= height)
                break;
            if(item.scrollOffset == height - contentHeight)
                return;
            item.scrollOffset -= 20;
            if(contentHeight + item.scrollOffset < height)
                item.scrollOffset = height - contentHeight;
            repaint();
            return;

        case 8:
            openEditor();
            break;
        }
    }

    // Splits the text at "<$%&@>:N" markers into text pieces and smiley indexes
    private static Vector parseEmoticons(String text)
    {
        // The result always starts and ends with a String, possibly empty, and holds one Byte
        // between strings for each marker. For example, "hi<$%&@>:3yo" gives "hi", 3, "yo". Only
        // one digit is read, so indexes run from 0 to 9.
        Vector parts = new Vector();
        Vector smileys = new Vector();
        Vector positions = new Vector();
        for(int pos = 0; pos <= text.length() - 7;)
        {
            String marker;
            if((marker = text.substring(pos, pos + 7)).equals("<$%&@>:"))
            {
                try
                {
                    // A marker followed by a non-digit, or by nothing at the end of the text,
                    // throws and is caught. No position is recorded, so the marker stays in the
                    // text, but the scan still skips 8 characters.
                    smileys.addElement(Integer.valueOf(text.substring(pos + 7, (pos + 7) + 1)));
                    positions.addElement(new Integer(pos));
                }
                catch(Exception _ex) { }
                pos += 8;
            } else
            {
                pos++;
            }
        }

        int start = 0;
        for(int index = 0; index < positions.size(); index++)
        {
            int position = ((Integer)positions.elementAt(index)).intValue();
            parts.addElement(text.substring(start, position));
            parts.addElement(new Byte((byte)((Integer)smileys.elementAt(index)).intValue()));
            // The next text piece starts after the 7-character marker and its one digit.
            start = position + 7 + 1;
        }

        parts.addElement(text.substring(start));
        return parts;
    }

    // Lays out text and smileys, drawing them when asked; returns the height used
    private int layoutText(Graphics g, int leftX, int rightX, int y, int bottomY, int scroll, Vector parts, Font font, 
            boolean draw)
    {
        // The caller's clip is saved and replaced with the viewport, shifted by scroll to match
        // the translated Graphics, and it is restored before returning.
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        if(g != null)
        {
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipWidth = g.getClipWidth();
            clipHeight = g.getClipHeight();
            g.setClip(leftX, y - scroll, rightX - leftX, bottomY - y);
        }
        int x = leftX;
        int startY = y;
        int fontHeight = font.getHeight();
        int lineHeight = 14 > fontHeight ? 14 : fontHeight + 1;
        Enumeration enumeration = parts.elements();
        Object part = null;
        while(enumeration.hasMoreElements())
            if(!(part = enumeration.nextElement()).equals(""))
                if((part instanceof Byte))
                {
                    byte smiley = ((Byte)part).byteValue();
                    // A 14-pixel smiley wraps to a new line when it would reach rightX. It is
                    // drawn from column smiley * 14 of the smiley image and only inside the
                    // visible band. Callers pass draw true only with a Graphics.
                    if(x + 14 >= rightX)
                    {
                        x = leftX;
                        y += lineHeight;
                    }
                    if(draw && (y - startY) + scroll <= height && (y - startY) + scroll >= 0)
                        Pica.drawRegion(g, x, y, Pica.smileyImage, smiley * 14, 0, 14, 14);
                    x += 14;
                } else
                {
                    char chars[] = ((String)part).toCharArray();
                    for(int index = 0; index < chars.length; index++)
                        if(chars[index] == '\n')
                        {
                            y += lineHeight;
                            x = leftX;
                        } else
                        {
                            int charWidth = font.charWidth(chars[index]);
                            if(x + charWidth >= rightX)
                            {
                                x = leftX;
                                y += lineHeight;
                            }
                            // A character is drawn only when its line, shifted by the scroll
                            // offset, falls between 0 and the viewport height.
                            if(g != null && draw && (y - startY) + scroll <= height && (y - startY) + scroll >= 0)
                                g.drawChar(chars[index], x, y, 20);
                            x += charWidth;
                        }

                }

        // Adds one more line for the last row unless the whole text was empty. This makes the
        // returned value a full height, not the top of the last line.
        if(part != null && (!part.equals("") || parts.size() > 1))
            y += lineHeight;
        if(g != null)
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        // For example, three lines of 14 pixels give two advances from wrapping plus the final
        // one, so 42 is returned.
        return y - startY;
    }

    private static void drawScrollbar(Graphics g, int x, int y, int w, int h, int total, int offset, int visible)
    {
        g.setColor(14804197);
        g.fillRect(x, y, w, h);
        g.setColor(-5197648);
        g.drawRect(x, y, w, h);
        // The thumb is sized and placed in proportion. With h 290, total 400, visible 298 and
        // offset 102, thumbTop is 29580/400 + 1 = 74 and thumbHeight is 86420/400 = 216.
        if(visible < total)
        {
            thumbTop = (offset * h) / total + 1;
            thumbHeight = (visible * h) / total;
            g.setColor(198, 212, 243);
            g.fillRect(x, y + thumbTop, w, thumbHeight);
        }
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == closeCommand)
        {
            // Closing drops the shared reference to this screen and clears the contact's
            // authorized flag.
            Pica.contactScreen = null;
            Pica.display.setCurrent(Pica.mainScreen);
            if(item.authorized)
                item.authorized = false;
        } else
        if(command == editCommand)
            openEditor();
        else
        if(command == blockCommand)
            askBlock();
        else
        if(command == unblockCommand)
            askUnblock();
        else
        if(command == confirmBlockCommand)
        {
            // The progress screen was already prepared in askBlock, so it only needs to be shown
            // and started. A failed send leaves the confirm alert current.
            try
            {
                Pica.client.sendContactCommand(item.address, "block");
                Pica.display.setCurrent(Pica.progressScreen);
                Pica.progressScreen.start();
            }
            catch(Exception _ex)
            {
                return;
            }
        } else
        if(command == cancelBlockCommand || command == cancelUnblockCommand)
            Pica.display.setCurrent(Pica.contactScreen);
        else
        if(command == confirmUnblockCommand)
            try
            {
                Pica.client.sendContactCommand(item.address, "unblock");
                Pica.display.setCurrent(Pica.progressScreen);
                Pica.progressScreen.start();
            }
            catch(Exception _ex) { }
    }

    private void openEditor()
    {
        // Status 7 or 8 shows an alert and stays on this canvas. Connection state 9 sends the user
        // to the main screen. Otherwise a ConnectScreen titled with the nickname opens.
        if(item.status == 7)
        {
            Pica.showTimedAlert(Pica.texts[8], 3000, this);
            return;
        }
        if(item.status == 8)
        {
            Pica.showTimedAlert(Pica.texts[9], 3000, this);
            return;
        }
        if(Pica.connectionState == 9)
        {
            Pica.showTimedAlert(Pica.texts[94], 3000, Pica.mainScreen);
        } else
        {
            String title = (new StringBuffer(String.valueOf(Pica.texts[95]))).append(item.nickname).toString();
            Pica.display.setCurrent(new ConnectScreen(title, item.address, null, this, item));
        }
    }

    private void askBlock()
    {
        // The progress screen is prepared before showConfirm so that getCurrent still returns this
        // canvas, not the alert.
        Pica.progressScreen.prepare(1, Pica.display.getCurrent());
        String question = Pica.texts[96];
        showConfirm(Pica.texts[35], question, confirmBlockCommand, cancelBlockCommand);
    }

    private void askUnblock()
    {
        Pica.progressScreen.prepare(2, Pica.display.getCurrent());
        String question = Pica.texts[97];
        showConfirm(Pica.texts[35], question, confirmUnblockCommand, cancelUnblockCommand);
    }

    private void showConfirm(String title, String question, Command command, Command command1)
    {
        // Both commands go on a ConfirmAlert whose listener is this canvas, so the confirm and
        // cancel commands come back through commandAction. Any failure leaves the current screen
        // as it was.
        try
        {
            ConfirmAlert confirmalert;
            (confirmalert = new ConfirmAlert(title, question)).addChoice(command);
            confirmalert.addChoice(command1);
            confirmalert.setListener(this);
            Pica.display.setCurrent(confirmalert);
        }
        catch(Exception _ex)
        {
            return;
        }
    }

}
