/*
 * Holds one contact as a list row: its address, names, sort key, status byte and flag, plus UI
 * state such as the pending and authorized markers, selection and the scroll offset ContactCanvas
 * keeps. setFields replaces all data fields at once, and the constructor calls it. drawItem paints
 * the status icon and displayText. Equality compares address only, against either a String or
 * another ContactItem.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import pica.Pica;

public final class ContactItem extends ListEntry
{

    public boolean pending;
    public boolean authorized;
    public String address;
    public String nickname;
    public String comment;
    public String extra;
    public String domain;
    public String note;
    public String sortKey;
    public byte status;
    public byte flag;
    public boolean selected;
    public int scrollOffset;
    public String displayText;

    /**
     * The parameter order differs from the field order, with nickname after extra and domain after
     * sortKey, so callers must pass arguments by position.
     */
    public ContactItem(String address, String comment, String extra, String nickname, String sortKey, String domain, String note, byte status, 
            byte flag)
    {
        pending = false;
        authorized = false;
        this.address = null;
        this.nickname = null;
        this.comment = null;
        this.extra = null;
        this.domain = null;
        this.note = null;
        this.sortKey = null;
        selected = false;
        displayText = "";
        setFields(address, comment, extra, nickname, sortKey, domain, note, status, flag);
    }

    public final void setFields(String address, String comment, String extra, String nickname, String sortKey, String domain, String note, byte status, 
            byte flag)
    {
        try
        {
            this.address = address;
            this.comment = comment;
            this.extra = extra;
            this.domain = domain;
            this.nickname = nickname;
            this.sortKey = sortKey;
            this.status = status;
            this.flag = flag;
            this.note = note;
        }
        catch(Exception _ex) { }
    }

    public final void drawItem(Graphics graphics, int y)
    {
        // drawStatusIcon subtracts 7 more, so the 14-pixel icon's top sits at y - 8.
        drawStatusIcon(y + 7 - 8, status, graphics, this);
        graphics.drawString(displayText, 5 + iconX + 14, y - Pica.rowHeight / 2, 20);
    }

    public final boolean equals(Object obj)
    {
        if(obj == null)
            return false;
        // A String argument is compared directly with the address, so a contact can match a plain
        // address string.
        if(obj instanceof String)
            return address.equals((String)obj);
        if(obj instanceof ContactItem)
            return address.equals(((ContactItem)obj).address);
        else
            return false;
    }

    /**
     * Orders by sortKey; if either key is null the two count as equal, returning 0.
     */
    public final int compareKey(ContactItem contactitem)
    {
        int result = 0;
        if(sortKey != null && contactitem.sortKey != null)
            result = sortKey.compareTo(contactitem.sortKey);
        return result;
    }
}
