/*
 * Group header row with a name, a type byte and its own member list. paint shows one of two
 * status-sheet icons chosen by selected, then the name with the member count. equals matches a
 * String by name alone, or another group by both name and type.
 */
package pica;

import javax.microedition.lcdui.Graphics;

/**
 * 在线列表组信息。
 */
public final class GroupEntry extends ContactRow {

	/**
	 * These read the string table when the class first loads, so Pica.strings must be filled
	 * before then.
	 */
	public static final String LABEL_ONLINE = Pica.strings[15];
	public static final String LABEL_AWAY = Pica.strings[16];
	public static final String LABEL_BUSY = Pica.strings[17];
	public static final String LABEL_OFFLINE = Pica.strings[18];

	/**
	 * 分组标记
	 */
	boolean selected = false;

	/**
	 * 组名
	 */
	public String name = "";

	/**
	 * 组类型
	 */
	public byte type;

	/**
	 * 成员列表
	 */
	public ContactList2 memberList = null;

	public GroupEntry(String groupName, byte groupType) throws Exception {
		this.name = groupName;
		this.type = groupType;
		this.memberList = new ContactList2();
	}

	public final void paint(Graphics g, int count) {
		PagedList previous = memberList;

		String tempStr;

		// e.g. a group named "Friends" with 3 members shows "Friends(3)".
		tempStr = name + "(" + previous.size2() + ")";

		// Selected draws the 24x24 sheet cell starting at x 48, otherwise the cell at x 72.
		if (selected) {
			Pica.drawClippedImage(g, ContactRow.iconX, count - 12,
					Pica.stateImage, 48, 0, 24, 24);
		} else {
			Pica.drawClippedImage(g, ContactRow.iconX, count - 12,
					Pica.stateImage, 72, 0, 24, 24);
		}
		g.drawString(tempStr, ContactRow.timeX,
				count - Pica.fontHeight / 2, Graphics.TOP | Graphics.LEFT);

	}

	public final boolean equals(Object obj) {

		if (obj == null) {
			return false;
		} else if (obj instanceof String) {
			return name.equals((String) obj);
		} else if (obj instanceof GroupEntry) {
			if (name.equals(((GroupEntry) obj).name)
					&& type == ((GroupEntry) obj).type) {
				return true;
			}
		}
		return false;
	}

}
