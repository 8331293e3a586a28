/*
 * Draws a grid of smiley images on a rounded panel, with the name of the selected smiley as a
 * header and a scrollbar when not every cell fits. Arrow keys move the selection with wrap-around,
 * and moveUp/moveDown also shift scrollOffset so the selected row stays in the visible window.
 * FIRE or the insert command appends the selected code to the TextBox passed in, then shows that
 * box again; back shows it without inserting. labels, insertTexts and the emotionImage strip are
 * indexed in parallel by cell number.
 */
package pica;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * Smiley picker grid drawn on its own canvas with a rounded panel.
 * The chosen smiley code is appended to the TextBox it was opened from.
 */
public final class SmileyPicker extends Canvas implements CommandListener
{
    private Command backCommand;
    private Command insertCommand;
    
    //---- Grid Layout ------
    private static final int scrollbarX = (Pica.screenWidth - 11); // grid width left of the scrollbar
    /**
     * Height of the grid area below the header row, used for the row count and the scrollbar
     * track.
     */
    private static final int listHeight = (Pica.screenHeight - ScrollList.rowHeight); // height below the header row
    /**
     * Computed at class load from Pica.screenWidth, so the view size must be known first. A width
     * below 33 gives 0 columns, and the next line divides by it. For example, width 176 gives
     * scrollbarX 165, 7 columns and cellGap (165 - 112) / 7 = 7.
     */
    private static final int columns = (scrollbarX / 22); // 16px icon + 6px cell spacing
    private static final int cellGap = ((scrollbarX - 16 * columns) / columns); // horizontal gap for grid spacing
    /**
     * Number of cells that fit, counting whole 24px rows only, so it is always a multiple of
     * columns.
     */
    private static final int visibleRows = ((listHeight / 24) * columns); // visible cells; 1 row uses 24px line height
    /**
     * Static, so it is shared by every picker but reset on each paint.
     */
    private static int thumbHeight = 0; // scrollbar thumb height in pixels
    private static int topY = (ScrollList.rowHeight + 2); // grid content starts after header row
    
    /**
     * Index of the first drawn cell. The move methods keep it a multiple of columns, so drawing
     * always starts at the beginning of a row.
     */
    private int scrollOffset = 0;
    private int thumbOffset = 0;
    
    /**
     * Cast to TextBox when inserting, so it must be a TextBox.
     */
    private Displayable textBox;
    /**
     * Current cell index into insertTexts, labels and the image strip, in the range 0 to
     * insertTexts.length - 1.
     */
    private int selected;
    
    /**
     * Display names in the same order as insertTexts, 25 entries each.
     */
    static String[] labels = { Pica.strings[75], Pica.strings[76],
                            Pica.strings[77], Pica.strings[78],
                            Pica.strings[79], Pica.strings[80],
                            Pica.strings[81], Pica.strings[82],
                            Pica.strings[83], Pica.strings[84],
                            Pica.strings[175], Pica.strings[176],
                            Pica.strings[177], Pica.strings[178],
                            Pica.strings[179], Pica.strings[180],
                            Pica.strings[181], Pica.strings[182],
                            Pica.strings[183], Pica.strings[184],
                            Pica.strings[185], Pica.strings[186],
                            Pica.strings[187], Pica.strings[188],
                            Pica.strings[193]
    };
    
    static String[] insertTexts = {
        ":)", ":D", ";)", ":-o", ":P", "(H)", ":@", ":S", ":$", ":(", ":'(",
            ":|", "(6)", "(A)", "(L)", "(U)", "(E)", "(K)", "(P)", "(C)",
            "({)", "(})", "(Z)", "(X)", "8o|"
    };
    
    /**
     * Each accepted spelling, including lowercase and "-" nose forms. It must stay the same length
     * and order as labelIndexes.
     */
    static String[] smileyCodes =
    {
        ":)", ":-)",
            ":d", ":D", ":-d", ":-D",
            ";)", ";-)",
            ":o", ":-o", ":O", ":-O",
            ":p", ":-p", ":P", ":-P",
            "(h)", "(H)",
            ":@", ":-@",
            ":s", ":-s", ":S", ":-S",
            ":$", ":-$",
            ":(", ":-(",
            ":'(",
            ":|", ":-|",
            "(6)",
            "(a)", "(A)",
            "(l)", "(L)",
            "(u)", "(U)",
            "(e)", "(E)",
            "(k)", "(K)",
            "(p)", "(P)",
            "(c)", "(C)",
            "({)", "(})",
            "(z)", "(Z)",
            "(x)", "(X)",
            "8o|"
    };
    
    // Index of the smiley in insertTexts for each entry of smileyCodes
    static int[] labelIndexes = {
        0, 0,
            1, 1, 1, 1,
            2, 2,
            3, 3, 3, 3,
            4, 4, 4, 4,
            5, 5,
            6, 6,
            7, 7, 7, 7,
            8, 8,
            9, 9,
            10,
            11, 11,
            12,
            13, 13,
            14, 14,
            15, 15,
            16, 16,
            17, 17,
            18, 18,
            19, 19,
            20, 21,
            22, 22,
            23, 23,
            24
    };
    
    /**
     * Registers both commands with this canvas as their listener, and starts with the first smiley
     * selected.
     */
    public SmileyPicker(Displayable txtRef)
    {
        super();
        
        backCommand = new Command(Pica.strings[85], Command.BACK, 0);
        insertCommand = new Command(Pica.strings[0], Command.SCREEN, 1);
        addCommand(backCommand);
        addCommand(insertCommand);
        setCommandListener(this);
        
        textBox = txtRef;
        selected = 0;
    }
    
    protected final void paint(Graphics g)
    {
        //---- Panel background with rounded corners ----
        g.setColor(244, 247, 250);
        g.setFont(Pica.font);
        // Outer rounded rectangle with a lighter inner one inset by 1px, giving a thin border.
        g.fillRoundRect(0, 0, Pica.screenWidth, Pica.screenHeight, 7, 7);
        g.setColor(214, 227, 237);
        g.fillRoundRect(1, 1, Pica.screenWidth - 2, Pica.screenHeight - 2, 4, 4);
        
        //---- Symbol grid cells ----
        int y = topY - 16 - 4;
        int x = cellGap;
        
        g.setColor(0x00000000);
        // The header shows the name of the selected smiley above the grid.
        g.drawString(labels[selected], x, y + 5, Graphics.TOP | Graphics.LEFT);
        
        g.setColor(0x00FFFFFF);
        
        for(int idx = scrollOffset; idx < insertTexts.length && idx < scrollOffset + visibleRows; ++idx)
        {
            // Because scrollOffset starts on a row, the first cell also takes this branch, so the
            // first row lands 24px below the header line.
            if(idx % columns == 0)
            {
                x = 4;
                y += 24;
            }
            
            // Cell idx is the 16px-wide slice of the strip starting at x = idx * 16.
            Pica.drawClippedImage(g, x, y, Pica.emotionImage, idx * 16, 0, 16, 16);
            if(idx == selected)
            {
                g.setColor(0x78, 0x92, 0xd2);
                // Two nested rectangles draw a 2px highlight around the 16px icon.
                g.drawRect(x - 2, y - 2, 19, 19);
                g.drawRect(x - 3, y - 3, 19 + 2, 19 + 2);
                g.setColor(0x00FFFFFF);
            }
            
            x += 16 + cellGap;
        }
        
        //---- Scrollbar ----
        if(insertTexts.length > visibleRows)
        {
            g.setColor(237, 240, 249);
            g.fillRect(Pica.screenWidth - 11, topY, 10, listHeight);
            
            // Thumb size and position are proportional to the list. With listHeight 72, 3 rows of
            // 7 (21 cells) and 25 smileys, the thumb is 72*21/25 = 60px. At scrollOffset 7 it sits
            // at 72*7/25+1 = 21.
            thumbHeight = listHeight * visibleRows / insertTexts.length;
            thumbOffset = listHeight * scrollOffset / insertTexts.length + 1;
            
            g.setColor(226, 233, 246);
            g.fillRect(Pica.screenWidth - 11, topY + thumbOffset, 10, thumbHeight);
            g.setColor(91, 104, 177);
            g.drawRect(Pica.screenWidth - 11, topY + thumbOffset, 10, thumbHeight);
            ScrollList.drawArrows(g, Pica.screenWidth - 11, 20, Pica.screenHeight - 11);
        }
        else
        {
            // Without a scrollbar the thumb values are cleared so stale numbers do not remain.
            thumbOffset = 0;
            thumbHeight = 0;
        }
    }
    
    protected final void keyPressed(int key)
    {
        switch(getGameAction(key))
        {
        case LEFT:
            moveLeft();
            break;
            
        case RIGHT:
            moveRight();
            break;
            
        case UP:
            moveUp();
            break;
            
        case DOWN:
            moveDown();
            break;
            
        // FIRE inserts and returns straight to the text box.
        case FIRE:
            insertSelected();
            Pica.display.setCurrent(textBox);
            break;
        }
        // Repaints after every key, including keys that change nothing.
        repaint();
    }
    
    /**
     * Appends at the end of the text. If the result would exceed getMaxSize, the oldest characters
     * are dropped first. With a maximum of 10, current length 8 and ":-o", newLen is 11, so 1
     * character is deleted from the start.
     */
    private void insertSelected()
    {
        String textPaste = insertTexts[selected];
        String currentText = ((TextBox) textBox).getString();
        
        int remaining = currentText.length();
        int newLen = remaining + textPaste.length();
        
        // Drop characters from the start when the result would exceed the maximum size
        int effectiveMax = ((TextBox) textBox).getMaxSize();
        if(newLen > effectiveMax)
        {
            ((TextBox) textBox).delete(0, newLen - effectiveMax);
        }
        
        ((TextBox) textBox).insert(textPaste, ((TextBox) textBox).size());
    }
    
    public final void commandAction(Command c, Displayable d)
    {
        if(c == backCommand)
        {
            Pica.display.setCurrent(textBox);
        }
        else if(c == insertCommand)
        {
            insertSelected();
            Pica.display.setCurrent(textBox);
        }
    }
    
    /**
     * From the top row this wraps to the same column of the last row, or one row higher if that
     * cell is empty. With 7 columns and 25 items, 5 becomes 26, which is too large, so it becomes
     * 19, while 2 becomes 23. On a wrap the window jumps to the last rows: (24/7+1)*7 - 21 = 7 for
     * 21 visible cells.
     */
    private void moveUp()
    {
        if(selected >= columns)
        {
            selected -= columns;
        }
        else
        {
            selected = selected + (insertTexts.length / columns) * columns;
            if(selected >= insertTexts.length)
            {
                selected = selected - columns;
            }
        }
        
        if(selected < scrollOffset)
        {
            scrollOffset -= columns;
        }
        else if(selected >= scrollOffset + visibleRows)
        {
            scrollOffset = ((insertTexts.length - 1) / columns + 1) * columns - visibleRows;
        }
    }
    
    /**
     * Past the end, selection wraps to the same column of the top row, for example 23+7=30 becomes
     * 2, and the window resets to 0. Otherwise it scrolls down one row when the selection leaves
     * the window.
     */
    private void moveDown()
    {
        selected += columns;
        if(selected >= insertTexts.length)
        {
            selected %= columns;
        }
        
        if(selected >= scrollOffset + visibleRows)
        {
            scrollOffset += columns;
        }
        else if(selected < scrollOffset)
        {
            scrollOffset = 0;
        }
    }
    
    /**
     * Leaving column 0 wraps to the last cell of the same row, for example 7 becomes 13. In the
     * partial last row it wraps to the final item, so 21 becomes 24. The row does not change, so
     * scrolling is not needed.
     */
    private void moveLeft()
    {
        if(selected % columns == 0)
        {
            if(selected + columns > insertTexts.length)
            {
                selected = insertTexts.length;
            }
            else
            {
                selected += columns;
            }
        }
        --selected;
    }
    
    /**
     * Crossing a row boundary wraps to the row's first cell, so 13 becomes 7. Passing the final
     * item wraps to the start of the last row, so 24 becomes 21.
     */
    private void moveRight()
    {
        ++selected;
        if(selected % columns == 0)
        {
            selected -= columns;
        }
        else if(selected == insertTexts.length)
        {
            selected = insertTexts.length / columns * columns;
        }
    }
}
