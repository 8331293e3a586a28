/*
 * Measures and paints one text element of a list row, styled by its action code: plain text,
 * highlighted small-font text, or a grey underline. The constructor keeps the height in offsetX
 * and the width in offsetY. Text wider than ScrollList.listHeight is split by wrapLines into lines
 * and enabled is cleared, so the paint methods draw it line by line. drawBody dispatches on the
 * action, and the highlight fill appears only while sent is set.
 */
package pica;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextItem extends SendScreen {

    private String text4 = null;   
    /**
     * Set only by wrapLines, which runs only for text wider than the list.
     */
    private String[] lines = null; 
    
    public TextItem(String linkData, String label, String content, byte type) {
        text4 = linkData;
        this.action = type;
        this.target = label;
        offsetX = Pica.fontHeight;
        this.advisitParams = content;
        
        // Action 4 spans the full list width, and action 5 does too but with zero height. Other
        // text is as wide as its string, or 1 px when empty.
        if (this.action == 4) {
            offsetY = ScrollList.listHeight;
        } else if (this.action == 5) {
            offsetY = ScrollList.listHeight;
            offsetX = 0;
        } else if (!text4.equals("") && text4.length() != 0) {
            offsetY = Pica.font.stringWidth(text4);
        } else {
            offsetY = 1;
        }
        
        // Text wider than the list is split into several lines
        if (offsetY > ScrollList.listHeight) {
            // Actions 4 and 5 equal the width exactly, so only measured text can get here. depth
            // takes the wrapped line count.
            enabled = false;
            depth = wrapLines(linkData);
        }
    }

    
    /**
     * Actions 2 and 18 to 21 share the highlighted style. Any other action, including 5, draws
     * nothing here.
     */
    public final void drawBody(Graphics g, int xPos, int yPos) {
        switch (action) {
            case 1:
                paintPlain(g, xPos, yPos);
                break;
                
            case 2:
                paintHighlighted(g, xPos, yPos);
                break;
                
            case 4:
                paintUnderline(g, xPos, yPos);
                break;
                
            case 18:  
                paintHighlighted(g, xPos, yPos);
                break;
                
            case 19:  
                paintHighlighted(g, xPos, yPos);
                break;
                
            case 20:  
                paintHighlighted(g, xPos, yPos);
                break;
                
            case 21:  
                paintHighlighted(g, xPos, yPos);
                break;
                
            default:
                break;
        }
    }

    /**
     * Sums char widths from ScrollList.margin; when the space left before listHeight is smaller
     * than the next char, the line ends before it. Example: listHeight 100, margin 4 and 10 px
     * chars leave 6 px after nine chars, so the tenth starts line two.
     */
    private int wrapLines(String text) {
        int xPos = ScrollList.margin;
        int lineCount = 1;
        int textLen = text.length();
        String prevText = null;
        char[] chars = text.toCharArray();
        Vector lineVector = new Vector();
        int startIndex = 0;
        
        for (int i = 0; i < text.length(); i++) {
            // Check if character fits on current line
            if (ScrollList.listHeight - xPos < Pica.font.charWidth(chars[i])) {
                xPos = ScrollList.margin;
                lineCount++;
                
                // Extract line text
                prevText = text.substring(startIndex, i);
                lineVector.addElement(prevText);
                startIndex = i;
            }
            
            xPos += Pica.font.charWidth(chars[i]);
        }
        
        // Add final line
        lineVector.addElement(text.substring(startIndex));
        
        lines = new String[lineCount];
        for (int i = 0; i < lineVector.size(); i++) {
            lines[i] = (String) lineVector.elementAt(i);
        }
        
        return lineCount;
    }

    /**
     * Draws a grey line offsetX / 2 above the row baseline, running offsetY - 2 * margin - offsetX
     * / 2 px from the item x.
     */
    private void paintUnderline(Graphics g, int xPos, int yPos) {
        g.setColor(128, 128, 128);
        g.drawLine(
            super.rowHeight - xPos, 
            super.selectedIndex - yPos + ScrollList.rowHeight - super.offsetX / 2,
            super.rowHeight - xPos + super.offsetY - 2 * ScrollList.margin - super.offsetX / 2,
            super.selectedIndex - yPos + ScrollList.rowHeight - super.offsetX / 2
        );
    }

    private void paintPlain(Graphics g, int xPos, int yPos) {
        g.setColor(0, 0, 0);
        
        if (super.enabled) {
            g.drawString(text4, super.rowHeight - xPos, super.selectedIndex - yPos + ScrollList.rowHeight, Graphics.LEFT | Graphics.BOTTOM);
        } else {
            paintWrappedLines(xPos, yPos, g, Pica.font);
        }
    }

    /**
     * When sent, an offsetX-high box of full width is filled behind the text and the text turns
     * white. The normal font is restored for the next item.
     */
    private void paintHighlighted(Graphics g, int xPos, int yPos) {
        g.setFont(Pica.smallFont);
        g.setColor(0, 0, 205);
        
        if (super.enabled) {
            if (super.sent) {
                g.fillRect(super.rowHeight - xPos, super.selectedIndex - yPos + ScrollList.rowHeight - super.offsetX, super.offsetY, super.offsetX);
                g.setColor(255, 255, 255);
            }
            g.drawString(text4, super.rowHeight - xPos, super.selectedIndex - yPos + ScrollList.rowHeight, Graphics.LEFT | Graphics.BOTTOM);
        } else {
            paintWrappedLines(xPos, yPos, g, Pica.smallFont);
        }
        
        g.setFont(Pica.font);
    }

    /**
     * Each line sits offsetX + gap below the previous one. Lines outside the visible window are
     * skipped but still advance yOffset, and each fill uses that line's own width.
     */
    private void paintWrappedLines(int xPos, int yPos, Graphics g, Font font) {
        int yOffset = super.selectedIndex;
        
        for (int i = 0; i < lines.length; i++) {
            if (yOffset > yPos && yOffset - super.offsetX < yPos + ScrollList.contentHeight) {
                if (super.sent && (
                    super.action == 2 || 
                    super.action == 18 || 
                    super.action == 19 || 
                    super.action == 21 || 
                    super.action == 20
                )) {
                    g.setColor(0, 0, 205);
                    g.fillRect(super.rowHeight - xPos, yOffset - yPos + ScrollList.rowHeight - super.offsetX, font.stringWidth(lines[i]), super.offsetX);
                    g.setColor(255, 255, 255);
                }
                
                g.drawString(lines[i], super.rowHeight - xPos, yOffset - yPos + ScrollList.rowHeight, Graphics.LEFT | Graphics.BOTTOM);
            }
            
            yOffset += super.offsetX + ScrollList.gap;
        }
    }
}
