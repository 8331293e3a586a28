/*
 * Keeps one static list of widgets, paints them and passes key events to them and then to a
 * controller. The background is filled only on the first paint, and widgets are then drawn from
 * last to first, so the widget at index 0 ends on top. Key dispatch walks the same list from first
 * to last and stops at the first widget that handles the key. After that the controller, when set,
 * receives a mapped event code. Widgets are found or replaced by matching their label.
 */
package ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import app.messaging.MainScreen;

public class MainCanvas extends Canvas {

	private MainScreen controller;
	public static Vector items;
	public static Display display;
	public static short screenWidth;
	public static short screenHeight;
	private boolean painted;
	public int backgroundColor = 0xeaf9ff;

	public MainCanvas(Display display) {
		setFullScreenMode(false);
		setFullScreenMode(true);
		MainCanvas.display = display;
		// The list is static, so building another canvas drops every widget added before.
		items = new Vector();
		this.repaint();

		// The size is read after full-screen mode is set, and it is read again on the first paint.
		screenHeight = (short) this.getHeight();
		screenWidth = (short) this.getWidth();
	}	
	
	public final void setController(MainScreen controller1) {
		this.controller = controller1;
	}	

	public static Display getDisplay() {
		return display;
	}

	protected static void clearWidgets() {
		items.removeAllElements();
	}

	protected static void addWidget(Widget widget) {
		items.addElement(widget);
	}	

	protected final void paint(Graphics g) {
		try {
			if (!painted) {
				g.setColor(backgroundColor);
				g.fillRect(0, 0, screenWidth, screenHeight);
				painted = true;

				screenWidth = (short)this.getWidth();
				screenHeight = (short)this.getHeight();
			}

			// Painting runs in reverse: with widgets [A, B], B is drawn first and A over it.
			for (int i = items.size() - 1; i >= 0; i--) {
				Widget widget = (Widget)items.elementAt(i);
				widget.paint(g);
			}		


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected final void keyPressed(int key) {
		try {
			// Only presses trigger a repaint here; releases and repeats do not.
			System.gc();
			dispatchKey((byte) 0, key);
			repaint();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected final void keyReleased(int key) {
		dispatchKey((byte) 2, key);
	}

	protected final void keyRepeated(int key) {
		dispatchKey((byte) 1, key);
	}
	
	// 0 = pressed, 1 = repeated, 2 = released
	private void dispatchKey(byte keyEvent, int key) {
		boolean processed = false;
		int i = 0;
		// A widget that returns true hides the key from the widgets after it, but not from the
		// controller.
		while (i < items.size() && !processed) {
			Widget widget = (Widget)items.elementAt(i);
			processed = widget.handleKey(keyEvent, key);
			i++;
		}

		if (controller != null){
			// Event codes are mapped for the controller: pressed 0 becomes 3, repeated 1 becomes
			// 5, and released 2 becomes 4.
			if (keyEvent == 0) {
				controller.handleKeyEvent((byte) 3, new Integer(key));
			} else if (keyEvent == 1) {
				controller.handleKeyEvent((byte) 5, new Integer(key));
			} else if (keyEvent == 2) {
				controller.handleKeyEvent((byte) 4, new Integer(key));
			}
		}
	}
	
	public static void replaceWidget(Widget widget, String key) {
		// Only the first widget with a matching label is replaced; with no match, the list is left
		// unchanged.
		int i = 0;
		while (i < items.size()) {
			Widget cur = (Widget)items.elementAt(i);
			if (cur.label != null && cur.label.equals(key)) {
				items.setElementAt(widget, i);
				break;
			}
			i++;
		}
	}

	public static Widget findWidget(String key) throws Exception {
		// Widgets with a null label never match, and the method returns null when no label equals
		// the key.
		Enumeration items = MainCanvas.items.elements();
		Widget cur = null;
		while (items.hasMoreElements()) {
			cur = (Widget)items.nextElement();
			if (cur.label != null && cur.label.equals(key)) {
				return cur;
			}
		}
		return null;
	}	
}
