package pica;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Custom sendable image.
 */
public final class ImageItem2 extends SendScreen {
    /**
     * Index of resource.
     */
    public int slot;
    /**
     * Image instance.
     */
    public Image image = null;

    /**
     * Constructs a custom image
     *
     * @param left   Width
     * @param top    Height
     * @param ind    Index of resource.
     * @param msgurl Target
     * @param actn   Parameters
     * @param msg    Action
     */
    public ImageItem2(int left, int top, int ind, String msgurl, String actn, byte msg) {
        // left is stored in offsetY and top in offsetX. drawBody uses offsetY as the frame width
        // and offsetX as its height.
        super.offsetY = left;
        super.offsetX = top;
        slot = ind;
        super.action = msg;
        super.target = msgurl;
        super.advisitParams = actn;
    }

    /**
     * Draws item body.
     *
     * @param g Graphics object for drawing
     * @param x x scroll offset
     * @param y y scroll offset
     */
    public final void drawBody(Graphics g, int x, int y) {

        // Nothing is drawn until an image has been assigned.
        if (image == null) {
            return;
        }
        g.drawImage(image, super.rowHeight - x, super.selectedIndex - y + ScrollList.rowHeight, 36);

        if (super.sent) {
            g.setColor(0, 0, 255);
            // The frame is drawn only for sent items. It starts 2 pixels left of the image x and
            // offsetX + 2 pixels above the image y.
            g.drawRect(super.rowHeight - x - 2, super.selectedIndex - y + ScrollList.rowHeight - super.offsetX
                    - 2, super.offsetY + 3, super.offsetX + 3);
        }
    }
}
