/*
 * Holds row objects in a Vector and tracks a scrolling window over them: topIndex is the first
 * visible row, cursor the highlighted row, and rowsVisible the window height in rows, which every
 * instance shares. Subclasses draw the rows, and the move and page methods shift cursor and
 * topIndex together, with single steps wrapping at either end. The navigation methods count rows
 * with itemCount, which add and clear never update, so the caller must keep it equal to the number
 * of rows. Static helpers draw item frames, a scroll track, the up and down images, and alert
 * screens.
 */
package pica;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

// 绘制行的接口
public abstract class PagedList {
	protected Vector items;
	/**
	 * Pixels of the height left out when rowsVisible is worked out; since it is public and static,
	 * a change affects only lists built afterwards.
	 */
	public static int ROW_MARGIN = 30;
	/**
	 * Static, so each constructor call overwrites the row count that every other list uses for
	 * scrolling.
	 */
	public static int rowsVisible;

	private int height;
	public int topIndex;
	public int cursor;
	public int itemCount;
	public Object tag;
	public int pageIndex;
	public int lastIndex;

	public PagedList(int h) {
		height = h;
		// With h = 320 and a rowHeight of 20, this gives (320 - 30 + 4) / 20 = 14 rows after
		// integer division.
		rowsVisible = (height - ROW_MARGIN + 4) / Pica.rowHeight;
		topIndex = 0;
		// -1 marks a list with no item selected; the first add moves it to 0.
		cursor = -1;
		items = new Vector();
	}

	public abstract void drawRow(MainCanvas canvas, int index);

	public abstract void fillRow(MainCanvas canvas, int index);

	public void drawCell(MainCanvas canvas, int index, int y) {
	}

	public int getExtraWidth() {
		return 0;
	}

	// 绘制页
	public void paint(Graphics g) {
	}

	public void setCommand(Command c) {
	}

	public void onEnter() {
	}

	public final void add(Object obj) {
		items.addElement(obj);
		if (cursor < 0) {
			cursor = 0;
		}
	}

	/**
	 * Vector.removeElement drops only the first equal element, and cursor and topIndex keep their
	 * values.
	 */
	public final void remove(Object obj) {
		if (items.contains(obj)) {
			items.removeElement(obj);
		}
	}

	public void onShow() {
	}

	public void onHide() {
	}

	public final void clear() {
		items.removeAllElements();
		topIndex = 0;
		cursor = -1;
	}

	public final Object getItem(int index) {
		// Out-of-range indexes, including -1, return null rather than throwing.
		if (index < 0 || index >= items.size()) {
			return null;
		}
		return items.elementAt(index);
	}

	public final void moveUp() {
		if (getItems().size() == 0) {
			cursor = -1;
			return;
		}
		cursor--;
		if (cursor < topIndex) {
			topIndex--;
		}
		if (cursor < 0) {
			// Wrapping from the first row shows the last page: with itemCount 10 and rowsVisible
			// 4, cursor becomes 9 and topIndex 6.
			cursor = itemCount - 1;
			topIndex = itemCount - rowsVisible;
			if (topIndex < 0) {
				topIndex = 0;
			}
		}
	}

	public final void moveDown() {
		if (getItems().size() == 0) {
			cursor = -1;
			return;
		}
		cursor++;
		// Scrolls one row once the cursor passes the bottom of the window, and wraps to the top
		// past the last item.
		if (cursor >= topIndex + rowsVisible) {
			topIndex++;
		}
		if (cursor >= itemCount) {
			cursor = 0;
			topIndex = 0;
		}
	}

	public final void pageUp() {
		if (items.size() == 0) {
			return;
		}
		// Keeps one row of overlap: with topIndex 5 and rowsVisible 4, topIndex becomes 2 and
		// cursor lands on row 5, the bottom of the new page.
		topIndex -= rowsVisible - 1;
		if (topIndex < 0) {
			cursor = topIndex = 0;
			return;
		}
		cursor = topIndex + rowsVisible - 1;
	}

	public void pageDown() {
		if (itemCount == 0) {
			return;
		}
		// Advances only while rows remain below the window; otherwise the cursor just jumps to the
		// last row.
		if (topIndex + rowsVisible < itemCount) {
			topIndex += rowsVisible - 1;
			cursor = topIndex;
			return;
		}
		cursor = itemCount - 1;
	}

	public final Vector getItems() {
		return items;
	}

	public final int size2() {
		return items.size();
	}

	public static void drawItemFrame(Graphics g, int y, int height,
			boolean selected) {
		if (!selected) {
			g.setColor(242, 245, 255);
			g.fillRect(4, y + 3, Pica.screenWidth - 8, height - 6);
			g.setColor(132, 149, 202);

			g.drawRect(2, y, Pica.screenWidth - 4, height - 1);
			g.setColor(0, 0, 0);
		} else {
			g.setColor(242, 245, 255);
			// A selected frame ends 15 pixels earlier, the width of the column that drawCorners
			// fills with images.
			g.fillRect(4, y + 3, Pica.screenWidth - 8 - 15, height - 6);
			g.setColor(132, 149, 202);

			g.drawRect(2, y, Pica.screenWidth - 4 - 15, height - 1);
			g.setColor(0, 0, 0);
		}

	}

	public static void showAlert(String title, String str, Command cmd,
			Command cmd1) {
		// Any exception is swallowed, so on failure no alert appears and the current screen stays.
		try {
			AlertScreen alertScreen = new AlertScreen(title, str);
			alertScreen.addAction(cmd);
			alertScreen.addAction(cmd1);
			alertScreen.setReturnScreen(Pica.statusBar);
			Pica.display.setCurrent(alertScreen);
		} catch (Exception en) {
		}
	}

	public static void showDialog(String title, String str, String left,
			String right, Command cmd, Command cmd1) {
		try {
			AlertScreen alertScreen = new AlertScreen( title, str, left, right );
			alertScreen.addAction(cmd);
			alertScreen.addAction(cmd1);
			alertScreen.setReturnScreen(Pica.statusBar);
			Pica.display.setCurrent(alertScreen);
		} catch (Exception en) {
		}
	}

	public final void uncheckAll() {
		for (int i = 0; i < getItems().size(); i++) {
			if(getItem(i) instanceof GroupEntry)
				((GroupEntry) getItem(i)).selected = false;
		}
		// Unlike checkAll, this also returns the view to the first row.
		cursor = 0;
		topIndex = 0;
	}

	public final void checkAll() {
		for (int i = 0; i < getItems().size(); i++) {
			if(getItem(i) instanceof GroupEntry)
			((GroupEntry) getItem(i)).selected = true;
		}
	}

	public static void drawSelection(Graphics g, int x, int y, int width,
			int height, int total, int visible, int barOffset, int barHeight) {
		g.setColor(237, 240, 249);
		g.fillRect(x, y, width, height);
		// The band at barOffset, relative to y, is drawn only when some rows are hidden.
		if (visible < total) {
			g.setColor(226, 233, 246);
			g.fillRect(x, y + barOffset, width, barHeight);
			g.setColor(91, 104, 177);
			g.drawRect(x, y + barOffset, width, barHeight);
		}
	}

	public static void drawCorners(Graphics g) {
		g.drawImage(Pica.upImage, Pica.screenWidth - 15, 28, g.TOP | g.LEFT);
		g.drawImage(Pica.downImage, Pica.screenWidth - 15, Pica.screenHeight
				- 15, g.TOP | g.LEFT);
	}
}
