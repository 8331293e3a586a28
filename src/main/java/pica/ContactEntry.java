/*
 * Holds one contact row for a list: an id, a display name that falls back to the part of the id
 * before '@', a status index and optional channel rows copied into a fixed 20x5 table. drawRow
 * paints the status icon cut from a sprite sheet, then one clipped line of text. equals lets an
 * entry be matched by id against either a String or another entry.
 */
package pica;

import javax.microedition.lcdui.Graphics;

/**
 * 在线列表项类。
 */
public final class ContactEntry extends BaseRow {
	/**
	 * 用户名称
	 */
	public String id = null;

	/**
	 * 显示名称
	 */
	public String displayName = null;

	/**
	 * 在线状态
	 */
	public int position = 0;

	public String subtitle2 = "";

	/**
	 * 通道数据
	 */
	public String[][] rows;

	/**
	 * locus may hold at most 20 rows of at least five strings each; only the first locus.length
	 * rows are filled and the rest stay null.
	 */
	public ContactEntry(String uid, String name, int state,
			String[][] locus, ItemView parent) {
		this.id = uid;
		this.displayName = name;
		this.position = state;

		if (locus != null) {
			rows = new String[20][5];

			for (int i = 0; i < locus.length; i++) {
				for (int j = 0; j < 5; j++) {
					rows[i][j] = locus[i][j];
				}
			}
		}

		// fall back to the part of the id before '@'
		if (displayName == null || displayName.length() == 0) {
			// indexOf('@') > 0 ignores an '@' in first place: "ann@host" gives "ann", while
			// "@host" stays whole.
			if (uid.indexOf('@') > 0) {
				displayName = uid.substring(0, uid.indexOf('@'));
			} else {
				displayName = uid;
			}
		}

		uid.toLowerCase();
	}

	public final void drawRow(Graphics g, int count) {
		// The sheet is shifted so cell (position % 5, position / 5) falls under the 24x24 clip at
		// iconX; e.g. position 7 moves it 48 px left and 24 px up.
		int flagX = BaseRow.iconX;
		int flagY = count - 12;

		// pick the 24x24 status icon from the 5-column strip
		flagX -= (position % 5) * 24;
		flagY -= (position / 5) * 24;

		g.setClip(BaseRow.iconX, count - 12, 24, 24);

		// With channel rows present, the icon is drawn only when the first row's second field is
		// "wap".
		if (rows == null) {
			g.drawImage(Pica.channelImage, flagX, flagY,
					Graphics.TOP | Graphics.LEFT);
		} else if (rows[0][1].equals("wap")) {
			g.drawImage(Pica.channelImage, flagX, flagY,
					Graphics.TOP | Graphics.LEFT);
		}

		// leave room for the scroll bar when the list scrolls
		int nameWidth = (MainCanvas.currentScreen.rowCount > ScrollList.visibleRows || MainCanvas.currentScreen.topIndex > 0) ? (Pica.screenWidth
				- 16 - BaseRow.textLeft)
				: (Pica.screenWidth - 1 - BaseRow.textLeft);

		// The text clip is nameWidth - 1 wide: 16 px are kept free on the right when rows exceed
		// visibleRows or the list is scrolled past the top, otherwise 1 px.
		g.setClip(BaseRow.textLeft, count - Pica.fontHeight / 2, nameWidth - 1,
				BaseRow.baseline);

		if (this != Pica.networkTask) {
			g.drawString(subtitle2, BaseRow.iconX + 24 + 5, count
					- Pica.fontHeight / 2, Graphics.TOP | Graphics.LEFT);
		} else { // highlight
			g.drawString(displayName, left, count - Pica.fontHeight / 2,
					Graphics.TOP | Graphics.LEFT);
		}

		// resume clip region
		g.setClip(0, 0, Pica.screenWidth, Pica.screenHeight);
	}

	public final boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (obj instanceof String) {
			return id.equals((String) obj);
		} else if (obj instanceof ContactEntry) {
			return id.equals(((ContactEntry) obj).id);
		}
		return false;
	}

}
