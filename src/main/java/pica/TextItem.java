package pica;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextItem extends ListItem {

    private String text4 = null;   
    private String[] lines = null; 
    
    /**
     * Width depends on type: 4 and 5 span listHeight, 5 with zero height; other types use the
     * width of linkData, and an empty string gets width 1.
     */
    public TextItem(String linkData, String label, String content, byte type) {
        text4 = linkData;
        this.type = type;
        this.label = label;
        height = Pica.fontHeight;
        this.content = content;
        
        if (this.type == 4) {
            width = PagedScreen.listHeight;
        } else if (this.type == 5) {
            width = PagedScreen.listHeight;
            height = 0;
        } else if (!text4.equals("") && text4.length() != 0) {
            width = Pica.defaultFont.stringWidth(text4);
        } else {
            width = 1;
        }
        
        // Text wider than the list is split into several lines
        if (width > PagedScreen.listHeight) {
            singleLine = false;
            lineCount = wrapLines(linkData);
        }
    }

    
    public final void drawBody(Graphics g, int xPos, int yPos) {
        // Types 2 and 18–21 draw highlighted in the small font, 1 draws plain, and 4 draws an
        // underline. Every other type, including 5, draws nothing.
        switch (type) {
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
     * Fills lines and returns their count. Each line starts at margin, and a character moves to
     * the next line when the space left is less than its width. With listHeight 100, margin 4 and
     * 10 px characters, nine fit per line.
     */
    private int wrapLines(String text) {
        int xPos = PagedScreen.margin;
        int lineCount = 1;
        int textLen = text.length();
        String prevText = null;
        char[] chars = text.toCharArray();
        Vector lineVector = new Vector();
        int startIndex = 0;
        
        for (int i = 0; i < text.length(); i++) {
            // Check if character fits on current line
            if (PagedScreen.listHeight - xPos < Pica.defaultFont.charWidth(chars[i])) {
                xPos = PagedScreen.margin;
                lineCount++;
                
                // Extract line text
                prevText = text.substring(startIndex, i);
                lineVector.addElement(prevText);
                startIndex = i;
            }
            
            xPos += Pica.defaultFont.charWidth(chars[i]);
        }
        
        // Add final line
        lineVector.addElement(text.substring(startIndex));
        
        // lineCount matches the vector size, because each increment adds one line and the final
        // substring adds the last.
        lines = new String[lineCount];
        for (int i = 0; i < lineVector.size(); i++) {
            lines[i] = (String) lineVector.elementAt(i);
        }
        
        return lineCount;
    }

    private void paintUnderline(Graphics g, int xPos, int yPos) {
        g.setColor(128, 128, 128);
        // A gray line half the item height above the row's baseline, shortened by both margins and
        // half the height.
        g.drawLine(
            super.posX - xPos, 
            super.posY - yPos + PagedScreen.rowHeight - super.height / 2,
            super.posX - xPos + super.width - 2 * PagedScreen.margin - super.height / 2,
            super.posY - yPos + PagedScreen.rowHeight - super.height / 2
        );
    }

    private void paintPlain(Graphics g, int xPos, int yPos) {
        g.setColor(0, 0, 0);
        
        if (super.singleLine) {
            g.drawString(text4, super.posX - xPos, super.posY - yPos + PagedScreen.rowHeight, Graphics.LEFT | Graphics.BOTTOM);
        } else {
            paintWrappedLines(xPos, yPos, g, Pica.defaultFont);
        }
    }

    private void paintHighlighted(Graphics g, int xPos, int yPos) {
        g.setFont(Pica.smallFont);
        g.setColor(0, 0, 205);
        
        if (super.singleLine) {
            if (super.selected) {
                g.fillRect(super.posX - xPos, super.posY - yPos + PagedScreen.rowHeight - super.height, super.width, super.height);
                g.setColor(255, 255, 255);
            }
            g.drawString(text4, super.posX - xPos, super.posY - yPos + PagedScreen.rowHeight, Graphics.LEFT | Graphics.BOTTOM);
        } else {
            paintWrappedLines(xPos, yPos, g, Pica.smallFont);
        }
        
        // The default font is restored so items drawn afterwards are not left in the small font.
        g.setFont(Pica.defaultFont);
    }

    private void paintWrappedLines(int xPos, int yPos, Graphics g, Font font) {
        int yOffset = super.posY;
        
        for (int i = 0; i < lines.length; i++) {
            // Only lines inside the visible window yPos .. yPos + contentHeight are drawn, but
            // every line still advances yOffset.
            if (yOffset > yPos && yOffset - super.height < yPos + PagedScreen.contentHeight) {
                if (super.selected && (
                    super.type == 2 || 
                    super.type == 18 || 
                    super.type == 19 || 
                    super.type == 21 || 
                    super.type == 20
                )) {
                    g.setColor(0, 0, 205);
                    // The selection fill covers only the text width of each wrapped line, not the
                    // item width.
                    g.fillRect(super.posX - xPos, yOffset - yPos + PagedScreen.rowHeight - super.height, font.stringWidth(lines[i]), super.height);
                    g.setColor(255, 255, 255);
                }
                
                g.drawString(lines[i], super.posX - xPos, yOffset - yPos + PagedScreen.rowHeight, Graphics.LEFT | Graphics.BOTTOM);
            }
            
            yOffset += super.height + PagedScreen.gap;
        }
    }
}
