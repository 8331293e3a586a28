/*
 * Static helpers for a MIDP user interface. They cover drawing single cells of a sprite-sheet
 * image through a temporary clip, formatting a date, measuring and wrapping or truncating text by
 * font metrics, splitting and XML-escaping strings, laying out text with inline emoticons, and
 * decoding Base64. drawTiled and drawAligned both compute positions and then hand off to
 * drawImageCell. wrapWithSmileys and layoutWithSmileys walk the text with a cursor and call
 * matchSmiley at each position, treating a newline as a pseudo-smiley of type -1. decodeBase64
 * drives decodeBase64Into, which maps characters through base64Value. The class keeps no state of
 * its own and reads only EmotionPicker.smileyTable and EmotionPicker.smileyWidth.
 */
package core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import app.messenger.MessengerScreen;
import ui.EmotionPicker;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Utility class for the application text handling
public final class TextUtil
{

    // Calculates the total number of tile (including partial tile)
    private static int ceilDiv(int a, int b)
    {
        // Rounds the quotient up when there is a remainder, so a=25, b=10 gives 2 + 1 = 3. A zero
        // b throws ArithmeticException.
        if (a % b == 0)
        {
            return a / b;
        } else
        {
            return a / b + 1;
        }
    }

    /**
     * Repeats cell p_cell of a sprite sheet along one axis: 0 means a horizontal row, 1 means a
     * vertical column, and any other direction draws nothing. Horizontal mode ignores p_height and
     * vertical mode ignores p_width. Each tile is drawn at full cell size, so the last tile can
     * extend past p_x + p_width or p_y + p_height.
     */
    public static void drawTiled(
            Graphics p_graphics, Image p_image, int p_cell,
            int p_cellWidth, int p_cellHeight, int p_x, int p_y,
            int p_width, int p_height, byte p_direction)
    {
        // Horizontal direction
        if (p_direction == 0)
        {
            // For example, p_width 25 with p_cellWidth 10 gives 3 tiles at p_x, p_x+10 and p_x+20.
            // The last one covers 5 pixels beyond the requested width.
            int times = ceilDiv(p_width, p_cellWidth);

            // Draws a row of tile
            for (int i = 0; i < times; i++)
            {
                drawImageCell(p_image, p_x + i * p_cellWidth, p_y,
                        p_cellWidth, p_cellHeight, p_cell, p_graphics);
            }
        } else if (p_direction == 1)
        {
            int times = ceilDiv(p_height, p_cellHeight);

            // Draws a column of tile
            for (int i = 0; i < times; i++)
            {
                drawImageCell(p_image, p_x, p_y + i * p_cellHeight,
                        p_cellWidth, p_cellHeight, p_cell, p_graphics);
            }
        }
    }

    // Draws an image cell on given position within clipping region (p_x,p_y, p_width, p_height)
    public static final void drawImageCell(Image p_image, int p_x, int p_y, int p_width, int p_height, int p_cell, Graphics p_graphics)
    {
        // Computes the column and row where the desired cell is located
        int c = p_image.getWidth() / p_width;
        // The sheet is read left to right, then top to bottom, with c cells per row. For example,
        // an image 64 wide with 16-pixel cells gives c = 4, so cell 6 is col 2, row 1. The next
        // line's (p_cell - col) / c equals p_cell / c.
        int col = p_cell % c;
        int row = (p_cell - col) / c;

        // Saves the current clipping region
        int clipX = p_graphics.getClipX();
        // The caller's clip is saved so it can be restored after drawing. In between, the clip is
        // set to the target cell rectangle and the whole sheet is drawn shifted left by col*width
        // and up by row*height. Only the wanted cell then lands inside the clip at (p_x, p_y).
        // Anchor 0 is treated by MIDP as top-left.
        int clipY = p_graphics.getClipY();
        int clipWidth = p_graphics.getClipWidth();
        int clipHeight = p_graphics.getClipHeight();

        // Clips the canvas
        p_graphics.setClip(p_x, p_y, p_width, p_height);

        // Draws the image
        // Advance the image before painting
        p_graphics.drawImage(p_image, p_x - col * p_width, p_y - row * p_height, 0);

        // Resets the clipping canvas
        p_graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Builds "year/MM/DD HH:mm" from the default Calendar instance. Month, day, hour and minute
     * are zero-padded to two digits; the year is written as is.
     */
    public static String formatDate(Date date)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        StringBuffer result = new StringBuffer();
        result.append(Integer.toString(cal.get(Calendar.YEAR)));
        result.append("/");
        // Calendar.MONTH counts from 0, so 1 is added to print months 1 to 12.
        appendPadded(result, cal.get(Calendar.MONTH) + 1, "/");
        appendPadded(result, cal.get(Calendar.DATE), " ");

        // HOUR_OF_DAY gives a 24-hour clock value from 0 to 23. The empty trailer after the
        // minutes leaves no trailing separator.
        appendPadded(result, cal.get(Calendar.HOUR_OF_DAY), ":");
        appendPadded(result, cal.get(Calendar.MINUTE), "");
        return result.toString();
    }

    /**
     * Appends value and then trailer, padding a one-digit value with a leading zero. It measures
     * how many characters the value added rather than comparing the number, so 7 becomes "07"
     * while 12, 123 and -5 are left unpadded.
     */
    private static void appendPadded(StringBuffer result, int value, String trailer)
    {
        int currSize = result.length();
        result.append(Integer.toString(value));
        int newSize = result.length();

        int diff = newSize - currSize;
        if (diff == 1)
        {
            // Inserting at length - 1 puts the zero just before the single digit that was
            // appended, not at the start of the buffer.
            result.insert(result.length() - 1, "0");
        }

        result.append(trailer);
    }

    /***
     * Wraps the text based on Font metrics
     */
    public static String[] wrapText(String p_text, int p_width, Font p_font)
    {
        // Breaks text into rows on character boundaries with no regard for words. It also breaks
        // at each newline, which is dropped from the output. rows starts at 1 because the final
        // substring is always added after the loop.
        int rows = 1, currWidth = 0, startIndex = 0, len = p_text.length();
        String[] dummy = null;
        char[] text = p_text.toCharArray();
        Vector vRows = new Vector();

        // FIRST PASS - Scans the text to estimate the number of rows
        for (int i = 0; i < p_text.length(); i++)
        {
            // A newline ends the row without including itself, so startIndex skips past it. A
            // trailing newline yields an empty last row.
            if (text[i] == '\n')
            {
                currWidth = 0;
                rows++;
                vRows.addElement(p_text.substring(startIndex, i));
                startIndex = i + 1;
            } else if ((p_width - currWidth) < p_font.charWidth(text[i]))
            {
                // The character that does not fit in the remaining width starts the next row, and
                // its width is carried over. For example, with width 20 and 6-pixel characters,
                // three characters use 18, the fourth sees 20 - 18 = 2 < 6 and begins row two. A
                // character wider than the whole width at the start of a row produces an empty row
                // before it.
                currWidth = 0;
                rows++;
                vRows.addElement(p_text.substring(startIndex, i));
                startIndex = i;
                currWidth += p_font.charWidth(text[i]);
            } else
            {
                currWidth += p_font.charWidth(text[i]);
            }
        }
        // The remainder is always added, so empty input returns one empty string.
        vRows.addElement(p_text.substring(startIndex));

        // SECOND PASS - Extracts the rows
        String[] rowsText = new String[rows];
        // vRows always holds exactly rows entries, because each rows++ is paired with one
        // addElement and the initial 1 matches this final add.
        for (int i = 0; i < vRows.size(); i++)
        {
            rowsText[i] = (String) vRows.elementAt(i);
        }

        return rowsText;
    }

    /**
     * Wraps text by font width, moving the trailing run of ASCII letters to the next row when a
     * letter overflows, so words stay whole where possible. Newlines force a new row and are not
     * kept. Any exception, including a null p_text, returns null instead of rows.
     */
    public static String[] wrapWords(String p_text, int p_width, Font p_font)
    {
        try
        {
            char[] text = p_text.toCharArray();
            Vector vRows = new Vector();

            // FIRST PASS - Scans the text to estimate the number of rows
            vRows.addElement(new StringBuffer(""));
            for (int i = 0; i < p_text.length(); i++)
            {
                if (text[i] == '\n')
                {
                    // A newline always opens a fresh empty row, even if the current row is empty,
                    // so consecutive newlines give blank rows.
                    vRows.addElement(new StringBuffer(""));
                } else
                {
                    int width = p_font.charWidth(text[i]);
                    StringBuffer sb = (StringBuffer) vRows.lastElement();

                    int sbLength = sb.length();
                    // The whole current row is measured again with stringWidth for each character,
                    // and the overflow test adds the new character's width to it.
                    int rowWidth = p_font.stringWidth(sb.toString());
                    if (rowWidth + width > p_width) // Characters is added at the end
                    {
                        // Latin charcater is typed
                        if (MessengerScreen.isAsciiLetter(text[i]))
                        {
                            // Last character has latin character also
                            boolean validBreak = false;
                            // Scans back for the last non-letter in the row; that character stays
                            // on the current row. For example, row "see you" followed by letter
                            // 'r' finds the space at index 3, leaving "see " and starting "your".
                            // The moved word plus the new character is not measured again, so it
                            // may itself be wider than p_width.
                            for (int j = sbLength - 1; j >= 0; j--)
                            {
                                if (!MessengerScreen.isAsciiLetter(sb.charAt(j)))
                                {
                                    vRows.addElement(new StringBuffer(""));
                                    ((StringBuffer) vRows.lastElement()).append(sb.toString().substring(j + 1));
                                    ((StringBuffer) vRows.lastElement()).append(text[i]);
                                    // The tail is deleted only after it has been copied into the
                                    // new row.
                                    sb.delete(j + 1, sbLength);
                                    validBreak = true;
                                    break;
                                }
                            }

                            // The row is one unbroken run of letters, so the word is split and the
                            // new letter alone starts the next row.
                            if (!validBreak)
                            {
                                vRows.addElement(new StringBuffer(""));
                                ((StringBuffer) vRows.lastElement()).append(text[i]);
                            }
                        } // Non-Latin character is typed
                        else
                        {
                            // An overflowing non-letter, such as a space or punctuation, starts
                            // the next row by itself, so a row can begin with a space.
                            vRows.addElement(new StringBuffer(""));
                            ((StringBuffer) vRows.lastElement()).append(text[i]);
                        }
                    } else
                    {
                        ((StringBuffer) vRows.lastElement()).append(text[i]);
                    }
                }
            }

            // SECOND PASS - Extracts the rows
            String[] rowsText = new String[vRows.size()];
            for (int i = 0; i < vRows.size(); i++)
            {
                rowsText[i] = ((StringBuffer) vRows.elementAt(i)).toString();
            }

            return rowsText;
        } catch (Exception e)
        {
        }
        // Reached only when an exception was swallowed above; callers must be ready for null.
        return null;
    }

    /**
     * Splits strings by a delimiting character
     *
     * @param p_data
     * @param p_delim
     * @return
     */
    public static String[] splitTrimmed(String p_data, char p_delim)
    {

        // Null or empty input returns a zero-length array rather than null.
        if (p_data == null || p_data.length() == 0)
        {
            return new String[]
                    {
                    };
        } else
        {
            Vector elements = new Vector();
            StringBuffer sb = new StringBuffer();

            int text_len = p_data.length();
            for (int i = 0; i < text_len; i++)
            {
                char ch = p_data.charAt(i);
                if (ch == p_delim)
                {
                    // Each token is trimmed and kept only if non-empty, so "a, ,b," split on ','
                    // gives ["a", "b"]: the blank middle token and the empty trailing part are
                    // dropped.
                    String elem = sb.toString().trim();
                    if (elem.length() > 0)
                    {
                        elements.addElement(elem);
                    }
                    sb.setLength(0);
                } else
                {
                    sb.append(ch);
                }
            }

            // last token
            if (sb.length() > 0)
            {
                // Handles the text after the last delimiter, which the loop never flushes.
                String elem = sb.toString().trim();
                if (elem.length() > 0)
                {
                    elements.addElement(elem);
                }
                sb.setLength(0);
            }

            String[] ret = new String[elements.size()];
            // copyInto fills the array sized to the kept tokens, keeping their original order.
            elements.copyInto(ret);
            return ret;
        }
    }

    /**
     * Escapes the XML special characters of an input text
     *
     * @param p_text
     * @return
     */
    public static String escapeXml(String p_text)
    {

        // Replaces each of the five XML special characters with its entity, so "a<b & 'c'" becomes
        // "a&lt;b &amp; &apos;c&apos;". Other characters are copied unchanged. A null p_text
        // throws NullPointerException on length().
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < p_text.length(); i++)
        {
            char p_byte = p_text.charAt(i);
            switch (p_byte)
            {
                case '<':
                    result.append("&lt;");
                    break;
                case '>':
                    result.append("&gt;");
                    break;
                case '\"':
                    result.append("&quot;");
                    break;
                case '&':
                    result.append("&amp;");
                    break;
                case '\'':
                    result.append("&apos;");
                    break;
                default:
                    result.append(p_byte);
                    break;
            }
        }

        // An empty input produces an empty result, returned here as "".
        if (result.length() > 0)
        {
            return result.toString();
        } else
        {
            return "";
        }
    }

    /**
     * Return wether the coordinate is inside a rectangle or not
     *
     * @param p_x
     * @param p_y
     * @param p_left
     * @param p_top
     * @param p_width
     * @param p_height
     * @return
     */
    public static boolean isInsideRect(int p_x, int p_y, int p_left, int p_top,
            int p_width, int p_height)
    {
        // Both edges are inclusive, so left 10 with width 5 accepts x from 10 to 15, which is six
        // columns. The same holds vertically.
        if ((p_x >= p_left && p_x <= (p_left + p_width))
                && (p_y >= p_top && p_y <= (p_top + p_height)))
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Draws an image cell on given position within clipping region (p_x,p_y,
     * p_width, p_height) This is the same as drawImageCell, except that, the
     * x,y and anchor point is used for calculation.
     *
     * @param p_graphics
     * @param p_image
     * @param p_x
     * @param p_y
     * @param p_cell
     * @param p_width
     * @param p_height
     * @param p_anchor
     */
    public static void drawAligned(Graphics p_graphics, Image p_image, int p_x, int p_y, int p_cell, int p_width, int p_height, int p_anchor)
    {
        // Converts an anchor point into the top-left corner that drawImageCell expects, then
        // draws. Any exception, such as from a zero p_width, is swallowed and nothing is drawn.
        try
        {
            if ((p_anchor & Graphics.RIGHT) == Graphics.RIGHT)
            {
                p_x -= p_width;
            }

            if ((p_anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
            {
                p_y -= p_height;
            }

            if ((p_anchor & Graphics.HCENTER) == Graphics.HCENTER)
            {
                // HCENTER subtracts half the width, using integer division, so x 100 with width 16
                // gives left 92. The anchor bits are tested independently, so combining flags
                // applies each offset.
                p_x -= (p_width / 2);
            }

            if ((p_anchor & Graphics.VCENTER) == Graphics.VCENTER)
            {
                p_y -= (p_height / 2);
            }

            drawImageCell(p_image, p_x, p_y, p_width, p_height, p_cell, p_graphics);
        } catch (Exception e)
        {
        }
    }

    // Truncates string
    public static String truncateText(int p_width, Font p_font, String p_string)
    {
        // Text is fit the maximum width
        if (p_font.stringWidth(p_string) <= p_width)
        {
            // The string is returned unchanged whenever its full width fits, including when it is
            // exactly p_width.
            return p_string;
        } // Text overflowed, adds ellipsis
        else
        {
            // Locates the location to end the string
            final String ell = "...";
            // Room for "..." is reserved first. charWidth starts as the width of the first
            // character and is then grown one character at a time.
            int ellWidth = p_font.stringWidth(ell);
            int charWidth = p_font.charWidth(p_string.charAt(0));
            int numChars = 0;

            // charWidth holds the width of the first numChars + 1 characters. The loop keeps a
            // character only while that width plus the ellipsis is strictly below p_width. For
            // example, width 50, 8-pixel characters and a 9-pixel ellipsis: the checks 17, 25, 33,
            // 41 and 49 pass and 57 fails, so 5 characters are kept (40 + 9 = 49).
            while (numChars < p_string.length() && charWidth + ellWidth < p_width)
            {
                // More characters to add
                numChars++;
                charWidth += p_font.charWidth(p_string.charAt(numChars));
            }

            // Keeps the prefix counted above and appends the ellipsis. The result is always
            // narrower than p_width.
            String newString =
                    p_string.substring(0, numChars) + ell;
            return newString;
        }
    }

    /**
     * Prepares a vector of strings and integers for wrapping text with
     * emoticons
     *
     * @param p_width - the width of the display window in pixels
     * @param p_font
     * @param p_value - the string that might contain in-line emoticon
     * @return vector of String and Integers
     */
    public static Vector wrapWithSmileys(int p_width, Font p_font, String p_value)
    {
        // Lays out only one line: a mix of String text pieces and Integer smiley types, cut short
        // when the line is full or a newline is met. If more text remains after the cut, "..." is
        // added to the last text piece. Null or empty input gives an empty Vector, while a
        // swallowed exception gives null.
        Vector elements = new Vector();
        try
        {
            if (p_value == null || p_value.length() == 0)
            {
                return elements;
            }

            boolean smileyMatched = false;
            Integer smileyType = null;
            int smileyLength = 1;

            int startIndex = 0;
            int currWidth = 0;
            int curs = 0;
            int upperBound = p_value.length();

            char[] text = p_value.toCharArray();
            // curs moves one character at a time over plain text and jumps over a whole smiley
            // when one matches.
            while (curs <= upperBound - 1)
            {
                // matchSmiley returns a match flag, the type and the matched length. When nothing
                // matches, it hands back the type and length it was given, which is why both are
                // carried between iterations and reset after each handled match.
                Object[] res = matchSmiley(text, curs, smileyLength, smileyType,
                        upperBound, startIndex, smileyMatched);

                smileyMatched = ((Boolean) res[0]).booleanValue(); // out
                smileyType = (Integer) res[1]; // inout
                smileyLength = ((Integer) res[2]).intValue(); // out

                // SMILEY IS MATCHED
                if (smileyMatched == true)
                {
                    // The text before the smiley has already had its width added character by
                    // character, so it is not measured again here.
                    String partialMsg = new String(text, startIndex,
                            (curs - startIndex));

                    // Emoticon is starting new line
                    if (smileyType.intValue() == -1)
                    {
                        // More text follows
                        if (curs < upperBound - 1)
                        {
                            // A newline with text still after it ends the line. Smileys and text
                            // collected before it are kept, and "..." marks that more follows.
                            elements.addElement(partialMsg + "...");
                            return elements;
                        } // Emoticon is the last
                        else
                        {
                            // A newline as the very last character simply ends the line, adding
                            // the pending text without an ellipsis.
                            if (curs > startIndex)
                            {
                                elements.addElement(partialMsg);
                            }

                            return elements;
                        }
                    } // Exceeds the right limit
                    else if (currWidth + EmotionPicker.smileyWidth > p_width)
                    {
                        // More text follows
                        if (curs < upperBound - 1)
                        {
                            // When the smiley would cross p_width, it is dropped and the line ends
                            // there, with "..." if anything follows it.
                            elements.addElement(partialMsg + "...");
                            return elements;
                        } // Emoticon is the last
                        else
                        {
                            if (curs > startIndex)
                            {
                                elements.addElement(partialMsg);
                            }

                            return elements;
                        }
                    } // Emoticon is long enough
                    else
                    {
                        // The smiley fits: the pending text goes first, then the Integer smiley
                        // type, keeping their on-screen order.
                        if (curs > startIndex)
                        {
                            elements.addElement(partialMsg);
                        }

                        elements.addElement(smileyType);
                        // The smiley width is a single fixed value from EmotionPicker, used for
                        // every smiley type.
                        currWidth += EmotionPicker.smileyWidth;
                        // Skips the full matched length so the smiley's characters are not scanned
                        // again as text.
                        startIndex = curs + smileyLength;
                        curs = startIndex;
                        smileyMatched = false;
                        smileyLength = 1;
                    }
                } // SMILEY IS NOT MATCHED
                else
                {
                    // The character's width is added before the test, so the character that
                    // crosses p_width is excluded from the text emitted below.
                    currWidth += p_font.charWidth(text[curs]);

                    if (currWidth > p_width)
                    {
                        String partialMsg = new String(text, startIndex, (curs - startIndex));
                        // More text follows
                        if (curs < upperBound - 1)
                        {
                            // The ellipsis is appended without measuring it, so the drawn line can
                            // end up wider than p_width.
                            elements.addElement(partialMsg + "...");
                            return elements;
                        } // Text reaches the end
                        else
                        {
                            // When the overflowing character is the last one, it is dropped and no
                            // ellipsis is added.
                            elements.addElement(partialMsg);
                            return elements;
                        }
                    }
                    curs++;
                }
            }

            // last token
            if (upperBound > startIndex)
            {
                // Flushes text that followed the last smiley, or all of the text if no smiley
                // matched and nothing overflowed.
                elements.addElement(new String(text, startIndex,
                        upperBound - startIndex));
            }

            return elements;
        } catch (Exception e)
        {
        }
        // Reached only after a swallowed exception.
        return null;
    }

    /**
     * Prepares a vector of rows, each a vector of strings and integer indices
     * of smiley, for text wrapping
     *
     * @param p_value - the string that might contain in-line emoticon
     * @param p_width - the width of the display window in pixels
     * @param p_font
     * @param p_subtractWidth - when true, only the first row is returned
     * @return the rows (or the first row) and the width of the last row
     */
    public static Object[] layoutWithSmileys(String p_value, int p_width, Font p_font, boolean p_subtractWidth)
    {
        // Wraps text with inline smileys into rows. Each row is a Vector of String pieces and
        // Integer smiley types. The second returned element is the pixel width of the last row
        // built. With p_subtractWidth true, only the first row's Vector is returned in place of
        // the row list; in that mode its width may exceed p_width when a character overflowed. Any
        // exception returns null.
        try
        {
            if (p_value == null || p_value.length() == 0)
            {
                // Empty input still returns the two-element shape, with an empty Vector and width
                // 0.
                return new Object[]
                        {
                            new Vector(), new Integer(0)
                        };
            }

            Vector rows = null;
            // rows stays null in first-row mode. Every path that would add to it returns earlier
            // when p_subtractWidth is true.
            if (p_subtractWidth == false)
            {
                rows = new Vector();
            }
            Vector elements = new Vector();

            // width is the running pixel width of the row in elements, covering text and smileys.
            // It is reset or recomputed at each row break.
            int width = 0;
            boolean smileyMatched = false;
            Integer smileyType = null;
            int smileyLength = 1;

            int textLength = p_value.length();
            char[] text = p_value.toCharArray();
            int startIndex = 0;
            int curs = 0;


            while (curs <= textLength - 1)
            {
                Object[] res = matchSmiley(text, curs, smileyLength, smileyType,
                        textLength, startIndex, smileyMatched);
                smileyMatched = ((Boolean) res[0]).booleanValue();
                smileyType = (Integer) res[1];
                smileyLength = ((Integer) res[2]).intValue();

                if (smileyMatched == true)
                {
                    // Adds the text before the smiley
                    if (curs > startIndex)
                    {
                        // The text before the smiley is added before any break decision, so it
                        // stays on the current row even when the smiley moves to the next one.
                        elements.addElement(new String(text, startIndex,
                                (curs - startIndex)));
                    }

                    // Emoticon is starting new line
                    if (smileyType.intValue() == -1)
                    {
                        // Return the first row 
                        if (p_subtractWidth == true)
                        {
                            // In first-row mode a newline ends the first row here, and the newline
                            // itself is not included.
                            return new Object[]
                                    {
                                        elements, new Integer(width)
                                    };
                        }

                        // Stores as a row
                        rows.addElement(elements);

                        // After a newline, the new row starts empty. The newline adds no element
                        // because type -1 is skipped below.
                        width = 0;
                        elements = new Vector();
                    } // Exceeds the right limit
                    else if (width + EmotionPicker.smileyWidth > p_width)
                    {
                        // Return the first row 
                        if (p_subtractWidth == true)
                        {
                            return new Object[]
                                    {
                                        elements, new Integer(width)
                                    };
                        }

                        // Stores as a row
                        rows.addElement(elements);

                        // The overflowing smiley is placed at the start of the fresh row by the
                        // add that follows.
                        width = 0;
                        elements = new Vector();
                    }

                    // Upadtes the elements
                    if (!(smileyType.intValue() == -1))
                    {
                        // Only real smiley types are stored; the -1 newline marker never appears
                        // in a row.
                        elements.addElement(smileyType);
                        width += EmotionPicker.smileyWidth;
                    }
                    // Moves past the whole matched sequence and clears the match state for the
                    // next position.
                    startIndex = curs + smileyLength;
                    curs = startIndex;
                    smileyMatched = false;
                    smileyLength = 1;
                } else
                {
                    // Character widths are summed one by one. A row breaks only when a plain
                    // character, not a smiley, pushes the sum past p_width.
                    width += p_font.charWidth(text[curs]);

                    // Exceeds right limit 
                    if (width > p_width)
                    {
                        // Unlike wrapWithSmileys, this piece includes the overflowing character
                        // itself (length curs - startIndex + 1).
                        String partialMsg =
                                new String(text, startIndex, (curs - startIndex + 1));

                        // Return the first row 
                        if (p_subtractWidth == true)
                        {
                            // First-row mode returns the row including the character that crossed
                            // the limit, with a width above p_width.
                            elements.addElement(partialMsg);
                            return new Object[]
                                    {
                                        elements, new Integer(width)
                                    };
                        }

                        // Both variables hold the character count of partialMsg, not a pixel
                        // width.
                        int partialWidth = partialMsg.length();
                        int wordWidth = partialWidth;

                        // Current character is a Latin character
                        if (MessengerScreen.isAsciiLetter(text[curs]))
                        {
                            boolean validBreak = false;
                            // Searches backwards from the overflowing letter for the last
                            // non-letter. Only the text since startIndex is searched, so a word
                            // that directly follows a smiley finds no break.
                            for (int j = wordWidth - 1; j >= 0; j--)
                            {
                                // Discontinues latin character, find the last valid break
                                if (!MessengerScreen.isAsciiLetter(partialMsg.charAt(j)))
                                {
                                    // The current row keeps everything up to and including the
                                    // break character, such as a space.
                                    elements.addElement(partialMsg.substring(0, j + 1));

                                    rows.addElement(elements);
                                    elements = new Vector();

                                    String word = partialMsg.substring(j + 1);

                                    // Moves startIndex back to the first letter of the carried
                                    // word. Because curs++ follows, that word is emitted later
                                    // from startIndex. For example, in "hi there" with the final
                                    // 'e' overflowing, the row gets "hi " and the next row starts
                                    // at 't' with width stringWidth("there").
                                    startIndex = curs - word.length() + 1;
                                    width = p_font.stringWidth(word);
                                    validBreak = true;
                                    break;
                                }
                            }

                            // No break character was found, so the letters run back to startIndex
                            // unbroken.
                            if (!validBreak)
                            {
                                String previous = new String(text, startIndex, (curs - startIndex));
                                // The row width before this character, minus the text since
                                // startIndex, leaves the width used by earlier elements on the
                                // row, such as smileys. Zero means the word alone filled the line.
                                int difference = width - p_font.charWidth(text[curs]) -
                                        p_font.stringWidth(previous);

                                // Current row ends with text
                                if (elements.size() != 0 && elements.lastElement() instanceof String)
                                {
                                    // The row already ends with text, so the word is split just
                                    // before the current character, which starts the next row.
                                    elements.addElement(new String(text,
                                            startIndex, (curs - startIndex)));

                                    rows.addElement(elements);
                                    elements = new Vector();
                                    startIndex = curs;
                                    width = p_font.charWidth(text[curs]);
                                } // Current row is empty or ends with a smiley
                                else
                                {
                                    // Something narrower than the line, such as a smiley, sits
                                    // before the word, so the whole partial word moves to a new
                                    // row. startIndex skips past the current character because
                                    // partialMsg already holds it.
                                    if (difference > 0)
                                    {
                                        rows.addElement(elements);
                                        elements = new Vector();
                                        elements.addElement(partialMsg);
                                        startIndex = curs + 1;
                                        width = p_font.stringWidth(partialMsg);
                                    } // whole line is full of unbroken long word
                                    else
                                    {
                                        // The word alone spans the full line, so it is split just
                                        // before the current character.
                                        elements.addElement(new String(text,
                                                startIndex, (curs - startIndex)));

                                        rows.addElement(elements);
                                        elements = new Vector();
                                        startIndex = curs;
                                        width = p_font.charWidth(text[curs]);
                                    }
                                }
                            }
                        } // Non-Latin character
                        else
                        {
                            // A non-letter overflow always breaks just before the current
                            // character. If that character directly follows a smiley, curs equals
                            // startIndex and an empty string is added.
                            elements.addElement(new String(text,
                                    startIndex, (curs - startIndex)));

                            rows.addElement(elements);
                            elements = new Vector();
                            startIndex = curs;
                            width = p_font.charWidth(text[curs]);
                        }
                    }
                    curs++;
                }
            }

            //last token
            if (textLength > startIndex)
            {
                // Flushes text after the last break or smiley into the current row.
                elements.addElement(new String(text, startIndex, (textLength - startIndex)));
            }

            // Reaching the end in first-row mode means the whole text fit on one row.
            if (p_subtractWidth == true)
            {
                return new Object[]
                        {
                            elements, new Integer(width)
                        };
            }

            // A trailing empty row, for example after a final newline, is not added.
            if (elements.size() > 0)
            {
                rows.addElement(elements);
            }

            // The width of the last row is returned along with all rows, for example so callers
            // can tell how much space is left on it.
            return new Object[]
                    {
                        rows, new Integer(width)
                    };
        } catch (Exception e)
        {
        }
        // Reached only after a swallowed exception.
        return null;
    }

    // Matches a smiley in given @param text at a particular location
    private static Object[] matchSmiley(char[] p_text, int p_curs,
            int p_smileyLength, Integer p_smileyType, int p_upperBound,
            int p_startIndex, boolean p_smileyMatched)
    {
        // Tries to recognize an emoticon starting at p_curs by looking up fixed-length substrings
        // in EmotionPicker.smileyTable, whose values are cast to Integer. The first character
        // selects which lengths are tried. If nothing matches, the passed-in flag, type and length
        // are returned unchanged.
        Object item = null;

        boolean smileyMatched2 = p_smileyMatched;
        Integer smileyType2 = p_smileyType;
        int smileyLength2 = p_smileyLength;

        // Each branch checks p_curs against p_upperBound before building a substring, so lookups
        // never read past the end of the text.
        switch (p_text[p_curs])
        {
            // Matches Y : -D
            case ':':
                // A ':' followed by '-' tries only the three-character form. If that lookup fails,
                // the two-character lookup below is not tried, because the branches are exclusive.
                if (p_curs < p_upperBound - 2 && p_text[p_curs + 1] == '-')
                {
                    item = (EmotionPicker.smileyTable.get(new String(p_text, p_curs, 3)));
                    if (item != null)
                    {
                        smileyType2 = (Integer) item;
                        smileyMatched2 = true;
                        smileyLength2 = 3;
                    }
                } // Matches : ,'(
                else if (p_curs < p_upperBound - 2 &&
                        p_text[p_curs + 1] == '\'' && p_text[p_curs + 2] == '(')
                {
                    // A ':' followed by '\'' and '(' is looked up as a three-character sequence.
                    item = (EmotionPicker.smileyTable.get(new String(p_text, p_curs, 3)));
                    if (item != null)
                    {
                        smileyType2 = (Integer) item;
                        smileyMatched2 = true;
                        smileyLength2 = 3;
                    }
                } // Matches 2 character eomoitcons :)
                else if (p_curs < p_upperBound - 1)
                {
                    item = (EmotionPicker.smileyTable.get(new String(p_text, p_curs, 2)));
                    if (item != null)
                    {
                        smileyType2 = (Integer) item;
                        smileyMatched2 = true;
                        smileyLength2 = 2;
                    }
                }
                break;

            case '8':
                // A '8' is only ever matched as a three-character sequence.
                if (p_curs < p_upperBound - 2)
                {
                    item = (EmotionPicker.smileyTable.get(new String(p_text, p_curs, 3)));
                    if (item != null)
                    {
                        smileyType2 = (Integer) item;
                        smileyMatched2 = true;
                        smileyLength2 = 3;
                    }
                }
                break;

            // Matches 3 character ;-) and 2 character ;)
            case ';':
                // ';' tries the three-character form only for exactly ";-)", and the two-character
                // form only when ')' follows directly.
                if (p_curs < p_upperBound - 2 && p_text[p_curs + 1] == '-' &&
                        p_text[p_curs + 2] == ')')
                {
                    item = (EmotionPicker.smileyTable.get(new String(p_text, p_curs, 3)));
                    if (item != null)
                    {
                        smileyType2 = (Integer) item;
                        smileyMatched2 = true;
                        smileyLength2 = 3;
                    }
                } else if (p_curs < p_upperBound - 1 &&
                        (p_text[p_curs + 1] == ')'))
                {
                    item = (EmotionPicker.smileyTable.get(new String(p_text, p_curs, 2)));
                    if (item != null)
                    {
                        smileyType2 = (Integer) item;
                        smileyMatched2 = true;
                        smileyLength2 = 2;
                    }
                }

                break;

            // Matches 4 character <:o)
            case '<':
                // '<' matches only the exact four characters "<:o)", and only if that string is a
                // key in the table.
                if (p_curs < p_upperBound - 3 && p_text[p_curs + 1] == ':' &&
                        p_text[p_curs + 2] == 'o' && p_text[p_curs + 3] == ')')
                {
                    item = (EmotionPicker.smileyTable.get(new String(p_text, p_curs, 4)));
                    if (item != null)
                    {
                        smileyType2 = (Integer) item;
                        smileyMatched2 = true;
                        smileyLength2 = 4;
                    }
                }
                break;


            // Matches smileys starting with '*', 3 to 7 characters long
            case '*':
                // Tries lengths 3 to 7 in turn (i from p_curs+2 to p_curs+6) and stops at the
                // first hit, so the shortest matching sequence wins. The i == p_upperBound check
                // stops growing once the substring would run past the text.
                if (p_curs < p_upperBound - 2)
                {
                    // approximate search
                    for (int i = p_curs + 2; i < p_curs + 7; i++)
                    {
                        // Not ends smiley
                        if (i == p_upperBound)
                        {
                            break;
                        }
                        // The length i + 1 - p_curs covers p_text[p_curs] through p_text[i].
                        item = (EmotionPicker.smileyTable.get(new String(p_text, p_curs, i + 1 - p_curs)));
                        if (item != null)
                        {
                            smileyType2 = (Integer) item;
                            smileyMatched2 = true;
                            smileyLength2 = i + 1 - p_curs;
                            break;
                        }
                    }
                }
                break;

            // Matches approximate symmetric smiley markers
            case '(':
                // Looks for a closing ')' at offsets 2 to 4 from '(', so candidates are 3 to 5
                // characters long. Only the first ')' found is looked up, and the search stops
                // there whether or not it matched.
                if (p_curs < p_upperBound - 2)
                {
                    // approximate search
                    for (int i = p_curs + 2; i < p_curs + 5; i++)
                    {
                        // Not ends smiley
                        if (i == p_upperBound)
                        {
                            break;
                        } else if (p_text[i] == ')')
                        {
                            item = (EmotionPicker.smileyTable.get(new String(p_text, p_curs, i + 1 - p_curs)));
                            if (item != null)
                            {
                                smileyType2 = (Integer) item;
                                smileyMatched2 = true;
                                smileyLength2 = i + 1 - p_curs;
                            }
                            break;
                        }
                    }
                }
                break;

            case '\n':
                // A newline always counts as a match of type -1 and length 1, so callers consume
                // it and treat it as a row break.
                smileyMatched2 = true;
                smileyType2 = new Integer(-1);
                smileyLength2 = 1;
                break;

            // Matches 3 character smileys
            default:
            {
                // Any other starting character is tried only as a three-character sequence, when
                // three characters remain.
                if (p_curs < p_upperBound - 2)
                {
                    item = (EmotionPicker.smileyTable.get(new String(p_text, p_curs, 3)));
                    if (item != null)
                    {
                        smileyType2 = (Integer) item;
                        smileyMatched2 = true;
                        smileyLength2 = 3;
                    }
                }
            }
        }

        // Returns the match flag, the smiley type and the matched length
        Object[] res = new Object[3];
        // The results are boxed into an array because the method has to return three values.
        res[0] = new Boolean(smileyMatched2);
        res[1] = smileyType2;
        res[2] = new Integer(smileyLength2);

        return res;
    }

    /**
     * A base-64 byte-array decoder.
     */
    /**
     * Returns the byte value of the code that is passed to it.
     */
    private static int base64Value(char code)
    {
        // Maps the standard Base64 alphabet: 'A'-'Z' to 0-25, 'a'-'z' to 26-51, '0'-'9' to 52-61,
        // '+' to 62 and '/' to 63.
        if (code >= 'A' && code <= 'Z')
        {
            return code - 'A';
        }

        if (code >= 'a' && code <= 'z')
        {
            return code - 'a' + 26;
        }

        if (code >= '0' && code <= '9')
        {
            return code - '0' + 26 + 26;
        }

        switch (code)
        {
            case '+':
                return 62;
            case '/':
                return 63;
            // The padding '=' counts as 0 so it adds no bits to the 24-bit group.
            case '=':
                return 0;
            default:
                // An unknown character throws a RuntimeException. decodeBase64 catches only
                // IOException, so this reaches its caller.
                throw new RuntimeException("unexpected code: " + code);
        }
    }

    /**
     * Decodes the given Base64-encoded String into a byte array, or returns
     * null on an I/O error.
     */
    public static byte[] decodeBase64(String s)
    {
        // Collects decoded bytes in memory. On an IOException from the decoder, null is returned
        // before any bytes are copied out.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] result = null;

        try
        {
            decodeBase64Into(s, bos);
            result = bos.toByteArray();
        } catch (IOException ex)
        {
            // result is still null here, because the exception came before toByteArray.
            return result;
        }

        try
        {
            bos.close();
        } catch (IOException e)
        {
            // Do nothing
        }

        return result;
    }

    /**
     * Decodes the given Base64-encoded String to the given OutputStream, and
     * returns nothing.
     */
    private static void decodeBase64Into(String s, OutputStream byteArray)
            throws IOException
    {
        // Decodes groups of four characters into up to three bytes. Whitespace and control
        // characters (code <= ' ') are skipped only between groups, not inside one. A group cut
        // short at the end of the string throws StringIndexOutOfBoundsException.
        int i = 0;
        int len = s.length();

        while (true)
        {
            // Leading whitespace and control characters before each group are skipped; reaching
            // the end here ends decoding normally.
            while (i < len && s.charAt(i) <= ' ')
            {
                i++;
            }

            if (i == len)
            {
                break;
            }

            // Packs four 6-bit values into 24 bits. For example, values 16, 20, 9 and 3 give
            // 16*262144 + 20*4096 + 9*64 + 3 = 4276803, which splits into the bytes 65, 66 and 67.
            int tri = (base64Value(s.charAt(i)) << 18)
                    + (base64Value(s.charAt(i + 1)) << 12)
                    + (base64Value(s.charAt(i + 2)) << 6)
                    + (base64Value(s.charAt(i + 3)));

            // The first byte is always written, since a group carries at least 8 bits of data.
            byteArray.write((tri >> 16) & 255);

            // '=' in the third position means the group holds one byte. Decoding stops, and
            // anything after the padding is ignored.
            if (s.charAt(i + 2) == '=')
            {
                break;
            }

            byteArray.write((tri >> 8) & 255);

            // '=' in the fourth position means the group holds two bytes; decoding stops after the
            // second.
            if (s.charAt(i + 3) == '=')
            {
                break;
            }
            byteArray.write(tri & 255);

            i += 4;
        }
    }
}
