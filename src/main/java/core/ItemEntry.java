/*
 * Keeps an ordered Vector of Contact records. addItem builds each record, appends it, saves it
 * through MainScreen.settings and, unless the icon key is AppConstants.countOne or countFive,
 * registers its title in MainScreen.entryMap; itemAt and findItemByName read the list while locked
 * on that Vector.
 */
package core;

import java.util.Vector;

import app.messaging.MainScreen;
import ui.Contact;

import javax.microedition.lcdui.Image;

public final class ItemEntry {
	public Image icon;
	public String label;
	public String title;
	/**
	 * Holds only Contact objects, appended by addItem, so itemAt and findItemByName can cast each
	 * element.
	 */
	public Vector items;
	public int index;
	public int padding;

	public ItemEntry() {
		this.icon = null;
		this.label = "0";
		this.items = null;
		this.index = 0;
		this.padding = 4;
		this.items = new Vector();
	}

	/**
	 * Parameters are not stored under their own names: title goes to subtitle, subtitle goes to
	 * displayName, iconKey goes to extra, and realValue is stored as its decimal string in extra2.
	 */
	public final void addItem(String icon, String subtitle, String iconKey, byte realValue, String name, String title, String desc, String order) {
		final Contact item;
		(item = new Contact()).iconKey = icon;
		item.subtitle = title;
		item.displayName = subtitle;
		item.altText = desc;
		item.extra = iconKey;
		item.extra2 = String.valueOf(realValue);
		item.statusCode = name;
		item.wrapper = order;
		this.items.addElement(item);
		MainScreen.settings.saveGridEntry(item);

		String key = icon;
		if (icon.equals(AppConstants.countOne) || icon.equals(AppConstants.countFive))
		{
			return;
		} 
		// Key is the icon alone for timeoutSeconds and maxNameLength; any other icon gets ":" plus
		// title, for example "k:Bob".
		if (!icon.equals(AppConstants.timeoutSeconds) && !icon.equals(AppConstants.maxNameLength))
		{
			key += ":"+title;
		}
		MainScreen.entryMap.put(key, new Object[]{null, title});
	}

	public final void refreshItems() {
		for (int i = 0; i < this.items.size(); i++) {
			this.items.elementAt(i);
		}
	}

	public final Contact itemAt(int index) {
		synchronized (this.items) {
			// Any index outside 0..size-1, including on an empty list, yields null instead of an
			// exception.
			if (index < 0 || this.items.size() == 0 || index >= this.items.size()) {
				return null;
			}

			return (Contact) this.items.elementAt(index);
		}
	}

	public final Contact findItemByName(String name) {
		synchronized (this.items) {
			for (int i = 0; i < this.items.size(); i++) {
				final Contact item;
				// Matches on subtitle, which addItem fills from its title argument.
				if ((item = (Contact) this.items.elementAt(i)).subtitle.equals(name)) {
					return item;
				}
			}

			return null;
		}
	}
}
