package pica;

import javax.microedition.lcdui.Graphics;

/**
 * Class for drawing item with a title.
 */
public final class NamedItem extends BaseRow {
    /**
     * Text value.
     */
    public String subtitle2;

    /**
     * Text drawn when the item is not scrolling.
     */
    public String hint2 = "";

    /**
     * Title used for comparison.
     */
    public String title;
    /**
     * Icon type.
     */
    public byte iconType = 0;

    /**
     * Creates new instance of class.
     *
     * @param newTitle Title.
     * @param wt       Text value.
     */
    public NamedItem(String newTitle, String wt) {
        // Null title and subtitle become empty strings so that equals and drawing never see null.
        // text keeps wt as given, including null.
        title = newTitle == null ? "" : newTitle;
        subtitle2 = wt == null ? "" : wt;

        text = wt;
    }

    /**
     * Draws row item on canvas.
     *
     * @param g Graphics.
     * @param y Y offset for drawing.
     */
    public final void drawRow(Graphics g, int y) {
        drawIcon(y, iconType, g);

        int w;

        //reserve space for the scroll bar when the list scrolls
        if (MainCanvas.currentScreen.rowCount > ScrollList.visibleRows || MainCanvas.currentScreen.topIndex > 0) {
            // Leave 12 pixels for the scroll bar when the list can scroll, and 1 pixel otherwise.
            w = Pica.screenWidth - 12 - BaseRow.textLeft;
        } else {
            w = Pica.screenWidth - 1 - BaseRow.textLeft;
        }
        // The clip keeps long text out of the scroll bar area.
        g.setClip(BaseRow.textLeft, y - Pica.fontHeight / 2,
                (w - 1), BaseRow.baseline);

        // Only the marquee item draws text, at its moving left offset. Other rows draw hint2,
        // which the constructor never sets.
        if (this != Pica.networkTask) {
            /*items other than the marquee one draw their static text*/
            g.drawString(hint2, BaseRow.textLeft, y - Pica.fontHeight / 2,
                    Graphics.TOP | Graphics.LEFT);

        } else {
            g.drawString(text, left, y - Pica.fontHeight / 2, Graphics.TOP | Graphics.LEFT);
        }
        // Restore the full clip so later drawing is not cut off.
        g.setClip(0, 0, Pica.screenWidth, Pica.screenHeight);
    }

    /**
     * Draws icon
     *
     * @param y     Y offset.
     * @param type  Icon type.
     * @param g     Graphics
     */
    private static void drawIcon(final int y, final byte type, final Graphics g) {
        int tempLeft = BaseRow.iconX;

        // Each icon is a 16 by 16 cell of numberIcon3, centred on y. Types other than 0 and 1 draw
        // no icon.
        if (type == 0) {
            Pica.drawClippedImage(g, tempLeft, y - 8, Pica.numberIcon3, 0, 0, 16, 16);
        } else if (type == 1) {
            Pica.drawClippedImage(g, tempLeft, y - 8, Pica.numberIcon3, 16, 0, 16, 16);
        }

    }

    /**
     * Compares this object with different object or primitive.
     *
     * @param o Object or primitive to compare.
     */
    public final boolean equals(Object o) {
        // Equality depends only on the title, so Vector lookups made with a NamedItem match the
        // first row that has the same title.
        if (o == null) {
            return false;
        }
        if (o instanceof String) {
            return (title.equals((String) o));
        } else if (o instanceof NamedItem) {
            return title.equals(((NamedItem) o).title);
        }
        return false;
    }
}
