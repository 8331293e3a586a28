/*
 * Holds the three text fields of a list row and a static routine that draws a contact's 24-pixel
 * status icon from a shared sprite strip. The static column offsets build left to right, each
 * derived from the one before it.
 */
package pica;

import javax.microedition.lcdui.Graphics;

public class ContactRow {
  public static int baseY = Pica.rowHeight;
  public static int iconX = 5;
  public static int statusX = 24 + iconX;
  public static int timeX = statusX + 5;
  /**
   * With iconX at 5, statusX is 29, timeX is 34 and nameX is 58.
   */
  public static int nameX = 5 + statusX + 24;
  public int offsetX = nameX;
  public String title = null;
  public String subtitle = null;
  public String detail = null;

  public ContactRow() {
  }

  public ContactRow(String title, String subtitle, String detail) {
    this.title = title;
    this.subtitle = subtitle;
    this.detail = detail;
  }

  /**
   * The icon is cut from Pica.stateImage by its horizontal source offset. A locked account takes
   * the cell at 24 when hidden and the cell at 0 otherwise. Unlocked accounts in states 4 to 8
   * take offsets 96 to 192 in steps of 24, and other states draw nothing.
   */
  public static void drawStatusIcon(int y, byte state, Graphics g, AccountItem account) {
    // Moves the 24-pixel icon up by half its height, so it is centred on the given y.
    y -= 12;
    int x = statusX;
    if (account.locked && account.hidden) {
      Pica.drawClippedImage(g, x, y, Pica.stateImage, 24, 0, 24, 24);
    } else if (account.locked && !account.hidden) {
      Pica.drawClippedImage(g, x, y, Pica.stateImage, 0, 0, 24, 24);
    } else {
      switch (state) {
        case 4:
          Pica.drawClippedImage(g, x, y, Pica.stateImage, 96, 0, 24, 24);
          return;
        case 5:
          Pica.drawClippedImage(g, x, y, Pica.stateImage, 120, 0, 24, 24);
          return;
        case 6:
          Pica.drawClippedImage(g, x, y, Pica.stateImage, 144, 0, 24, 24);
          return;
        case 7:
          Pica.drawClippedImage(g, x, y, Pica.stateImage, 168, 0, 24, 24);
          return;
        case 8:
          Pica.drawClippedImage(g, x, y, Pica.stateImage, 192, 0, 24, 24);
        default:
      }
    }
  }
}
