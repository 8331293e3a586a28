/*
 * Holds one account or contact entry for the list: identity strings, a kind byte and a flag byte,
 * plus the text drawn for the row. The constructor and setFields fill these fields. paintRow draws
 * the row, equals matches entries by key, and compareSortKey orders them by sortKey. A selected
 * row draws text at offsetX, and any other row draws title2 at nameX.
 */
package pica;

import javax.microedition.lcdui.Graphics;

//
// AccountItem class
//

public final class AccountItem extends ContactRow {

    public boolean locked = false;
    public boolean hidden = false;
    public String key = null;
    public String displayName = null;
    public String host = null;
    public String path = null;
    public String label = null;
    public String sender = null;
    public String sortKey = null;
    public byte kind;
    public byte flag;
    public boolean unread = false;
    public int count;
    public String title2 = "";
    public String text = "";

    // -------------------------------------------------------------------------
    public AccountItem(String key, String host, String path, String displayName, String sortKey, String label, String sender, byte type, byte flag) {
	// setFields also picks text, so the branch below gives text the same value.
	setFields(key, host, path, displayName, sortKey,label, sender, type, flag);
	if (type == 7 || type == 8)
	    this.text= displayName;
	else
	    this.text = label;
    }

    // -------------------------------------------------------------------------
    public final void setFields(String key, String host, String path, String name, String sortKey, String label, String sender, byte type, byte flag) {
	try {
	    this.key = key;
	    this.host = host;
	    this.path = path;
	    this.displayName = name;
	    this.sortKey = sortKey;
	    this.label = label;
	    this.sender = sender;
	    kind = type;
	    this.flag = flag;
	} catch (Exception e) {
	}
	   // Kinds 7 and 8 show the display name, and every other kind shows the label.
	   if (type == 7 || type == 8)
	    this.text= name;
	else
	    this.text = label;
    }

    // -------------------------------------------------------------------------
    public final void paintRow(Graphics g, int current) {
	ContactRow.drawStatusIcon(current, kind, g, this);
	// Leaves 15 pixels free on the right of the text area.
	int max = Pica.screenWidth - 1 - ContactRow.nameX - 15;
	// If every item fits in the visible rows and the list is at the top, the 15-pixel reserve is
	// not needed and the full width is used.
	if (MainCanvas.currentScreen.itemCount <= PagedList.rowsVisible && MainCanvas.currentScreen.topIndex <= 0)
	    max = Pica.screenWidth - 1 - ContactRow.nameX;
	g.setClip(ContactRow.nameX, current - Pica.fontHeight / 2, max - 1, ContactRow.baseY);
	if (this != Pica.selectedItem) {
	    g.drawString(title2, ContactRow.nameX, current - Pica.fontHeight / 2, Graphics.TOP | Graphics.LEFT);
	} else
	    g.drawString(text, offsetX, current - Pica.fontHeight / 2, Graphics.LEFT | Graphics.TOP);
	// Puts the clip back to the full screen, so later drawing is not cut to this row.
	g.setClip(0, 0, Pica.screenWidth, Pica.screenHeight);
    }

    // -------------------------------------------------------------------------
    public final boolean equals(Object arg) {
	if (arg == null)
	    return false;
	// A bare String is compared with key, so a row can be found by its key alone.
	if (arg instanceof String)
	    return key.equals((String) arg);
	if (arg instanceof AccountItem)
	    return key.equals(((AccountItem) arg).key);
	else
	    return false;
    }

    // -------------------------------------------------------------------------
    public final int compareSortKey(AccountItem obj) {
	int result = 0;
	final String s = sortKey;
	// If either sort key is null, the two rows are treated as equal.
	if (s == null || obj.sortKey == null)
	    return result;
	return s.compareTo(obj.sortKey);
    }
}
