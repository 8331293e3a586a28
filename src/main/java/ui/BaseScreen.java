/*
 * Full-screen canvas that keeps one static list of BasePanel items, paints them, and routes key
 * events to them and then to an optional MessengerScreen listener. Items are painted from last to
 * first, so index 0 is drawn last and covers the rest. Keys go from first to last, so index 0 is
 * offered each key first. Display, size and items are static, and constructing a screen empties
 * the shared list.
 */
package ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import app.messenger.MessengerScreen;

public class BaseScreen extends Canvas {
  public static Vector items;

  private MessengerScreen listener;

  public static Display display;

  public static short screenHeight;

  public static short screenWidth;

  private boolean backgroundPainted;

  public BaseScreen(Display display) {
    setFullScreenMode(true);
    BaseScreen.display = display;
    // Replaces the shared list, so items added through any earlier instance are dropped.
    items = new Vector();
    this.repaint();
    screenHeight = (short) this.getHeight();
    screenWidth = (short) this.getWidth();
  }

  public final void setListener(MessengerScreen client) {
    this.listener = client;
  }

  public static Display getDisplay() {
    return display;
  }

  protected static void clearItems() {
    items.removeAllElements();
  }

  protected static void addItem(BasePanel panel) {
    items.addElement(panel);
  }

  /**
   * Fills the background on first paint, then iterates in reverse through
   * the items calling paint on each.
   */
  protected final void paint(Graphics g) {
    try {
      // The white fill runs only on the first paint; after it, the cached width and height are
      // refreshed from the canvas.
      if (!backgroundPainted) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        backgroundPainted = true;
        screenWidth = (short) this.getWidth();
        screenHeight = (short) this.getHeight();
      }
      for (int i = items.size() - 1; i >= 0; i--) {
        ((BasePanel) items.elementAt(i)).paint(g);
      }
    } catch (Exception ex) {
    }
  }

  protected final void keyPressed(int keyCode) {
    try {
      System.gc();
      // Collects garbage, dispatches with key state 0 and repaints, swallowing any exception; the
      // released and repeated handlers below do not repaint.
      dispatchKey((byte) 0, keyCode);
      this.repaint();
    } catch (Exception ex) {
    }
  }

  protected final void keyReleased(int keyCode) {
    this.dispatchKey((byte) 2, keyCode);
  }

  protected final void keyRepeated(int keyCode) {
    this.dispatchKey((byte) 1, keyCode);
  }

  /**
   * Traverses the items vector, calling handleAction on each item until one
   * consumes the event, then forwards the key to the listener.
   */
  private void dispatchKey(byte keyState, int keyCode) {
    // Stops at the first panel whose handleAction returns true; the listener below still gets the
    // key whether or not a panel handled it.
    for (int i = 0; i < items.size(); i++) {
      BasePanel panel = (BasePanel) items.elementAt(i);
      boolean handled = panel.handleAction(keyState, keyCode);
      if (handled) {
        break;
      }
    }
    // Forward to the listener
    if (listener != null) {
      // Key states map to listener event codes as press 0 to 0, repeat 1 to 2 and release 2 to 1.
      if (keyState == 0) {
        listener.dispatchEvent((byte) 0, new Integer(keyCode));
      } else if (keyState == 1) {
        listener.dispatchEvent((byte) 2, new Integer(keyCode));
      } else if (keyState == 2) {
        listener.dispatchEvent((byte) 1, new Integer(keyCode));
      }
    }
  }

  public static void replaceItem(BasePanel panel, String title) {
    // Only the first panel whose title equals the given one is replaced; with no match the list is
    // unchanged.
    for (int i = 0; i < items.size(); i++) {
      BasePanel p = (BasePanel) items.elementAt(i);
      if (p.title != null && p.title.equals(title)) {
        items.setElementAt(panel, i);
        break;
      }
    }
  }

  /**
   * Returns the first panel with an equal title, or null when none matches.
   */
  public static BasePanel findItem(String title) throws Exception {
    Enumeration enum_val = items.elements();
    while (enum_val.hasMoreElements()) {
      BasePanel panel = (BasePanel) enum_val.nextElement();
      if (panel.title != null && panel.title.equals(title)) {
        return panel;
      }
    }
    return null;
  }
}
