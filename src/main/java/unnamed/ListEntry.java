/*
 * Base for list rows, holding name, group and info plus shared static column offsets. Static
 * fields initialize in order, giving iconX 19, labelX 24 and trailX 38. drawStatusIcon picks a
 * 14-pixel cell from the status icon strip and draws it vertically centred on y.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import pica.Pica;

public class ListEntry
{

    public static int margin = 5;
    public static int iconX = ListEntry.margin + 14;
    public static int labelX = ListEntry.iconX + 5;
    public static int trailX = ListEntry.labelX + 14;
    public String name;
    public String group;
    public String info;

    public ListEntry()
    {
        name = null;
        group = null;
        info = null;
    }

    public ListEntry(String name, String group, String info)
    {
        this.name = null;
        this.group = null;
        this.info = null;
        this.name = name;
        this.group = group;
        this.info = info;
    }

    public static void drawStatusIcon(int y, byte status, Graphics g, ContactItem contactitem)
    {
        int x = iconX;
        // The pending markers come before status: cell 14 if authorized, cell 0 if not. Otherwise
        // statuses 4 to 8 use cell 14 * status, and any other status draws nothing.
        if(contactitem.pending && contactitem.authorized)
            Pica.drawRegion(g, x, y - 7, Pica.statusIcons, 14, 0, 14, 14);
        else
        if(contactitem.pending && !contactitem.authorized)
            Pica.drawRegion(g, x, y - 7, Pica.statusIcons, 0, 0, 14, 14);
        else
        switch(status)
        {
        case 4:
            Pica.drawRegion(g, x, y - 7, Pica.statusIcons, 56, 0, 14, 14);
            break;

        case 5:
            Pica.drawRegion(g, x, y - 7, Pica.statusIcons, 70, 0, 14, 14);
            break;

        case 6:
            Pica.drawRegion(g, x, y - 7, Pica.statusIcons, 84, 0, 14, 14);
            break;

        case 7:
            Pica.drawRegion(g, x, y - 7, Pica.statusIcons, 98, 0, 14, 14);
            break;

        case 8:
            Pica.drawRegion(g, x, y - 7, Pica.statusIcons, 112, 0, 14, 14);
            break;
        }
    }
}
