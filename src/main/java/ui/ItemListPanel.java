/*
 * Draws a scrolling list of Contact rows held by a ContactTree and moves the list's focus and
 * scroll window in response to keys. The tree stores the cursor state (focusIndex, scrollIndex,
 * headCount, pageCount, listType), and this panel reads and writes those fields directly.
 * refreshItems walks the tree after every move to recount the visible rows, find the focused item
 * and resize the window. paint then walks the tree the same way to draw each row, and it reports
 * counts to the owner through handleEvent. A timer started by startScrolling ticks onTimer to
 * advance a shared scroll offset and to fetch the focused contact's photo.
 */
package ui;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.messaging.MainScreen;
import core.AppConstants;
import core.ContactTree;
import core.Strings;
import core.TextUtils;

/**
 * Icons, row metrics and the scroll timer are static, so every panel shares them. Constructing any
 * panel or calling loadImages overwrites lineHeight and rowHeight for all panels.
 */
public final class ItemListPanel extends Widget implements TimerListener {
    /**
     * Holds the rows and the cursor fields that the navigation methods change in place. setCanvas
     * swaps it and recomputes the layout.
     */
    public ContactTree canvas2;
    /**
     * Pixel height of the list area. Dividing it by the row height gives the number of rows that
     * fit.
     */
    private short areaHeight;
    public short areaWidth;

    public static Image groupIcon;
    public static Image stateIcon;
    public static Image stateMiddleIcon;
    public static Image defaultHeadIcon;
    public static Image clusterIcon;
    public static Image clusterIconMiddle;
    public static Image spaceIcon;
    public static Image spaceMiddleIcon;

    public static int rowHeight;
    /**
     * Number of rows the window currently holds. refreshItems shrinks it while an expanded contact
     * row is focused and restores it to maxRows otherwise.
     */
    public int visibleRows;

    /**
     * Row capacity computed in the constructor. refreshItems restores visibleRows to this value
     * when the focus leaves an expanded row.
     */
    public int maxRows;

    /**
     * Gates both key handling and the drawing of the selection highlight.
     */
    private boolean highlightEnabled = true;

    /**
     * The x positions below are derived from the middle cluster icon's height in loadImages, so
     * they stay zero until that method runs.
     */
    public static int clusterIconHeight;
    public static int iconX;
    public static int spaceX;
    public static int stateIconHeight;
    public static int stateX;
    public static int textX;

    /**
     * Shared across instances; startScrolling and stopScrolling cancel any previous timer before
     * replacing or clearing it.
     */
    public static Timer scrollTimer;
    /**
     * Contact whose summary is being scrolled and whose photo onTimer loads or requests.
     */
    public static Contact currentItem;

    /**
     * Set by both paint and refreshItems to the row at focusIndex. The select key reads it without
     * a null check.
     */
    public Contact focusedItem = null;
    /**
     * Row count sent to the owner in event 20. refreshItems lowers it when the list ends before
     * the window is full.
     */
    public static int rowsDrawn;

    public static int lineHeight;
    public static int titleWidth;
    public static int textHeight;
    /**
     * Height of a focused kind 9 contact row, which shows a name line and a summary line.
     */
    public static int expandedRowHeight;

    public int backgroundColor = 0x00EAF9FF;

    /**
     * Height of the two-line rows used by list types 5 and 6: two rowHeights plus 2 pixels.
     */
    public int clusterRowHeight;
    /**
     * Set when a two-line phone or name row is drawn.
     */
    public static boolean detailsDrawn;

    /**
     * Top and height of the last highlight rectangle drawn by drawSelection.
     */
    public static int selectionY = 0;
    public static int selectionHeight = 0;

    /**
     * Width available for the summary text, right of textX. onTimer compares it with scrollLength
     * to decide how far to scroll.
     */
    int scrollStart;
    /**
     * Rendered pixel width of the scrolling contact's summary.
     */
    int scrollLength;

    public ItemListPanel(ContactTree tree, MainScreen appInfo, String title, short x, short y, short width,
            short height) {
        super(appInfo, title);
        canvas2 = tree;
        this.x = x;
        this.y = y;
        this.width = width;
        areaHeight = height;
        areaWidth = width;
        // Rows are at least 24 pixels high so the 24 pixel icons fit, plus 4 pixels of padding.
        // For example, a 16 pixel font gives lineHeight 24 and rowHeight 28, and a 200 pixel area
        // then holds 7 rows.
        if (AppConstants.smallFontHeight < 24) {
            lineHeight = 24;
            rowHeight = 24 + 4;
        } else {
            lineHeight = AppConstants.smallFontHeight;
            rowHeight = AppConstants.smallFontHeight + 4;
        }
        visibleRows = areaHeight / rowHeight;

        // List types 5 and 6 use font-sized lines and two-line rows. A 16 pixel font gives
        // rowHeight 19 and clusterRowHeight 40, so a 200 pixel area holds 5 rows.
        if (tree.listType == 6 || tree.listType == 5) {
            lineHeight = AppConstants.smallFontHeight;
            rowHeight = AppConstants.smallFontHeight + 3;
            clusterRowHeight = 2 * rowHeight + 2;
            visibleRows = areaHeight / clusterRowHeight;
        }

        // Both counters start at the full capacity. refreshItems needs canvas2 to be set already,
        // which is why it runs last.
        rowsDrawn = visibleRows;
        maxRows = visibleRows;
        refreshItems();
    }

    /**
     * Loads the shared icons and derives the layout metrics from their heights. Painting depends
     * on these values, so this must run first. If a load fails, the exception is printed and every
     * value that was not yet assigned keeps its default.
     */
    public static void loadImages() {
        try {
            stateIcon = TextUtils.loadBigImage("state");
            groupIcon = TextUtils.loadBigImage("group");
            defaultHeadIcon = TextUtils.loadBigImage("default_head");

            spaceIcon = TextUtils.loadBigImage("space");

            clusterIcon = TextUtils.loadBigImage("clustericon");
            spaceMiddleIcon = TextUtils.loadBigImage("space-middle");
            clusterIconMiddle = TextUtils.loadBigImage("clustericon-middle");
            stateMiddleIcon = TextUtils.loadBigImage("state-middle");
            clusterIconHeight = clusterIconMiddle.getHeight();
            stateIconHeight = stateMiddleIcon.getHeight();

            // With a 24 pixel middle cluster icon, spaceX is 34+2+12 = 48, stateX is 36+12 = 48
            // and textX is 36+24+4 = 64.
            iconX = 36;
            spaceX = 34 + (2 + clusterIconHeight / 2);
            stateX = iconX + clusterIconHeight / 2;
            textX = iconX + clusterIconHeight + 2 + 2;
            // Repeats the constructor's row height rule, because these fields are static and may
            // be read before any panel exists.
            if (AppConstants.smallFontHeight < 24) {
                lineHeight = 24;
                rowHeight = 24 + 4;
            } else {
                lineHeight = AppConstants.smallFontHeight;
                rowHeight = AppConstants.smallFontHeight + 4;
            }
            // The second text line must fit either the font or an emoticon, whichever is taller.
            if (AppConstants.smallFontHeight < Emoticons.iconHeight)
                titleWidth = Emoticons.iconHeight;
            else
                titleWidth = AppConstants.smallFontHeight;
            // The first line of an expanded row must fit either the font or the cluster icon,
            // whichever is taller.
            if (AppConstants.smallFontHeight < clusterIconHeight)
                textHeight = clusterIconHeight;
            else
                textHeight = AppConstants.smallFontHeight;

            // The expanded row is both lines plus three 2 pixel gaps. A sum below 32 is raised to
            // 36. For example, 2+24+2+16+2 = 46 is kept, while a sum of 30 becomes 36.
            if ((2 + textHeight + 2 + titleWidth + 2) < 32) {
                expandedRowHeight = 36;
            } else {
                expandedRowHeight = (2 + textHeight + 2 + titleWidth + 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the background, then reports the total row count and the window's last row (each
     * offset by pageCount) as event 20 and the scroll position as event 21. It then draws at most
     * maxRows rows, starting at scrollIndex. Any exception, including one from a row's drawing, is
     * printed and ends the paint early.
     */
    protected final void paint(Graphics graphics) {
        try {
            graphics.setFont(AppConstants.smallFont);
            drawBackground(graphics);
            int headCount = canvas2.headCount - 1;
            owner.handleEvent((byte) 20, new Integer[] { new Integer(headCount + canvas2.pageCount),
                    new Integer(rowsDrawn - 1 + canvas2.pageCount) });
            owner.handleEvent((byte) 21, new Integer(canvas2.scrollIndex));
            // Rows start 2 pixels below the top; drawSelection draws its highlight from rowY - 2
            // to cover that gap.
            int rowY = y + 2;

            int remaining = maxRows;
            int visibleIndex = 0;
            Contact item;
            // An empty tree still gets the background and both events.
            if (canvas2.size() <= 0) {
                // non ci sono contatti...
                return;
            }
            // i walks tree entries and visibleIndex counts displayed rows. They diverge because a
            // group header whose online flag is false hides its groupId following entries.
            for (int i = 0; i < canvas2.size(); i++) {
                if ((item = canvas2.getAt(i)) == null) {
                    return;
                }
                // Rows above the window are only counted. A hidden group's members are jumped over
                // so they are not counted either.
                if (visibleIndex < canvas2.scrollIndex) {
                    visibleIndex++;
                    if (item.type == 1 && !item.online) {
                        i += item.groupId;
                    }
                    continue;
                }
                if (remaining > 0 && visibleIndex >= canvas2.scrollIndex) {
                    remaining--;
                    // The highlight is painted before the row content so that the icons and text
                    // sit on top of it.
                    if (canvas2.focusIndex == visibleIndex) {
                        drawSelection(item, graphics, rowY);
                        focusedItem = item;
                    }
                    // Type 1 entries are group headers. A header in state 5 shows an avatar, so
                    // its height is the avatar height plus 4 rather than rowHeight.
                    if (item.type == 1) {
                        drawItemLabel(graphics, item, rowY);
                        if (canvas2.focusIndex == visibleIndex && item.type == 1 && item.state == 5) {
                            drawOverlayLabel(graphics, item, rowY);
                        }
                        // When the online flag is false, the header's groupId member entries are
                        // skipped, so the group appears as a single row.
                        if (!item.online) {
                            i += item.groupId;
                        }
                        if (item.state == 5) {
                            rowY += item.avatar.getHeight() + 4;
                        } else {
                            rowY += rowHeight;
                        }
                    } else if (item.type == 2) {
                        // Type 2 entries are members. The focused kind 9 member is drawn as a
                        // two-line contact, so it advances by expandedRowHeight, the same value
                        // refreshItems and drawSelection use.
                        drawItem(graphics, item, rowY, (canvas2.focusIndex == visibleIndex));
                        if ((canvas2.focusIndex == visibleIndex) && item.kind == 9) {
                            rowY += expandedRowHeight;
                        } else {
                            rowY += rowHeight;
                        }
                    } else if (item.type == 3) {
                        // Type 3 entries in list types 6 and 5 get two-line rows. Unfocused rows
                        // are passed shaded = true, while the focused row keeps the gradient that
                        // drawSelection already drew.
                        if (canvas2.listType == 6) {
                            if (canvas2.focusIndex == visibleIndex) {
                                drawPhoneInfo(graphics, item, rowY, false);
                            } else {
                                drawPhoneInfo(graphics, item, rowY, true);
                            }
                            rowY += clusterRowHeight;
                        } else if (canvas2.listType == 5) {
                            if (canvas2.focusIndex == visibleIndex) {
                                drawNameInfo(graphics, item, rowY, false);
                            } else {
                                drawNameInfo(graphics, item, rowY, true);
                            }
                            rowY += clusterRowHeight;
                        } else {
                            drawItemContent(graphics, item, rowY);
                            rowY += rowHeight;
                        }
                    }
                    visibleIndex++;
                }
                // The count of rows drawn is limited by maxRows, not by visibleRows.
                if (remaining <= 0) {
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws a type 3 row for list types other than 5 and 6. The icon frame is chosen from
     * backgroundImage by the entry's category and by whether parentName, parsed as an integer, is
     * positive. A parentName that is not numeric throws, and paint's catch then stops the rest of
     * the list.
     */
    private void drawItemContent(Graphics graphics, Contact contact, int rowY) {
        graphics.setColor(0x00000000);
        if (canvas2.listType == (byte) 2) {
            Contact item = contact;
            byte b;
            // Category 1 joins every non-null child's recipient, each followed by a comma. For
            // example, children "a" and "b" give the label followed by "a,b,".
            if ((b = item.category) == 1) {
                Vector emailVector = item.children;
                StringBuffer buffer = new StringBuffer(Strings.recipientsLabel);

                int index = 0;
                while (true) {
                    if (index >= emailVector.size()) {
                        if (Integer.parseInt(item.parentName) > 0) {
                            TextUtils.drawAligned(graphics, MainScreen.backgroundImage, 2, rowY, 7, 24,
                                    24, 0);
                        } else {
                            TextUtils.drawAligned(graphics, MainScreen.backgroundImage, 2, rowY, 6, 24,
                                    24, 0);
                        }
                        graphics.setColor(0x00000000);
                        // The final character is cut off, which removes the trailing comma after
                        // the last recipient.
                        Emoticons.drawText(graphics, buffer.toString().substring(0, buffer.length() - 1), 30,
                                rowY + (rowHeight - lineHeight) / 2, areaWidth - 2, false, true);
                        break;
                    }

                    Contact recipientItem = null;
                    if ((recipientItem = (Contact) emailVector.elementAt(index)) != null) {
                        buffer.append(recipientItem.recipient + ",");
                    }

                    ++index;
                }
            } else if (b == 2) {
                Vector children = item.children;
                Contact firstItem = (Contact) children.firstElement();
                if (Integer.parseInt(item.parentName) > 0) {
                    TextUtils.drawAligned(graphics, MainScreen.backgroundImage, 2, rowY, 4, 24,
                            24, 0);
                } else {
                    TextUtils.drawAligned(graphics, MainScreen.backgroundImage, 2, rowY, 5, 24,
                            24, 0);
                }
                graphics.setColor(0x00000000);
                Emoticons.drawText(graphics, firstItem.recipient, 30, rowY + (rowHeight - lineHeight) / 2,
                        areaWidth - 2, false, true);
            }
            return;
        }
        // List type 3 shows the entry's key with frame 5; list type 5 shows its schedule text at x
        // 4 with no icon.
        if (canvas2.listType == (byte) 3) {
            Contact item = contact;
            TextUtils.drawAligned(graphics, MainScreen.backgroundImage, 2, rowY, 5, 24, 24, 0);
            graphics.setColor(0x00000000);
            Emoticons.drawText(graphics, item.key, 30, rowY + (rowHeight - lineHeight) / 2, areaWidth - 2, false,
                    true);
        } else if (canvas2.listType == (byte) 5) {
            Contact item = contact;
            graphics.setColor(0x00000000);
            Emoticons.drawText(graphics, item.schedule, 4, rowY + (rowHeight - lineHeight) / 2, areaWidth - 2,
                    false, true);
        }
    }

    /**
     * Paints the focus highlight only while highlighting is on and the main screen's menu is
     * hidden. Its size depends on the row kind, and it stores the rectangle in selectionY and
     * selectionHeight. The graphics colour is restored afterwards so the caller's colour is
     * unchanged.
     */
    private void drawSelection(Contact item, Graphics g, int _rowY) {
        if (this.highlightEnabled && !MainScreen.screen.menuShown) {
            int color = g.getColor();
            // A kind 9 member row and an avatar header use their own taller heights. Other rows in
            // ordinary lists use rowHeight. Each fill is 18 pixels wider than the area.
            if (item.type == 2 && item.kind == 9) {
                g.setColor(0x008FD9F4);
                g.fillRect(0, _rowY - 2, this.areaWidth + 18, expandedRowHeight);
                selectionY = _rowY - 2;
                selectionHeight = expandedRowHeight;
            } else if (item.type == 1 && item.state == 5) {
                int h = item.avatar.getHeight();
                g.setColor(0x008FD9F4);
                g.fillRect(x + 1, _rowY - 2, areaWidth - 2 + 18, h + 4);
                selectionY = _rowY - 2;
                selectionHeight = h + 4;
            } else if (this.canvas2.listType != 6 && this.canvas2.listType != 5) {
                g.setColor(0x008FD9F4);
                g.fillRect(0, _rowY - 2, this.areaWidth + 18, rowHeight);
                selectionY = _rowY - 2;
                selectionHeight = rowHeight;
            } else {
                // Two-line rows in list types 5 and 6 get an outline and a gradient bar inset by 2
                // pixels instead of a flat fill.
                g.setColor(0x003DDFE4);
                g.drawRect(0, _rowY - 2 + 1, this.areaWidth + 18, this.clusterRowHeight - 1);
                TextUtils.drawGradientBar(g, _rowY - 2 + 2, this.areaWidth + 18, this.clusterRowHeight - 2,
                        MenuPanel.borderRed, MenuPanel.borderGreen, MenuPanel.borderBlue, 4, 4, 4, 2,
                        MenuPanel.separatorColor);
                selectionY = _rowY - 2 + 2;
                selectionHeight = this.clusterRowHeight - 2;
            }

            g.setColor(color);
        }
    }

    /**
     * Draws a group header. A header in state 5 shows only its avatar. Any other header shows a 24
     * by 24 frame of groupIcon and a text label.
     */
    private void drawItemLabel(Graphics graphics, Contact item, int rowY) {
        Contact item2 = item;
        if (item.state == 5) {
            graphics.drawImage(item.avatar, x + 2, rowY, Graphics.TOP | Graphics.LEFT);
        } else {
            // The clip is narrowed to one 24 pixel cell and then restored, so only one frame of
            // the icon strip shows. Drawing the strip at x -24 when online is true brings its
            // second frame into the cell.
            int originalX = graphics.getClipX();
            int originalY = graphics.getClipY();
            int originalWidth = graphics.getClipWidth();
            int originalHeight = graphics.getClipHeight();
            if (item2.online) {
                graphics.setClip(2, rowY, 24, 24);
                graphics.drawImage(groupIcon, -24, rowY, 0);
                graphics.setClip(originalX, originalY, originalWidth, originalHeight);
            } else {
                graphics.setClip(2, rowY, 24, 24);
                graphics.drawImage(groupIcon, 0, rowY, 0);
                graphics.setClip(originalX, originalY, originalWidth, originalHeight);
            }
            graphics.setColor(0x00000000);
            String labelText = "";
            // Only list type 1 gets label text, and every other list draws an empty string. For
            // example, status "Friends", phone 3 and groupId 10 give "Friends(3/10)" for a state 2
            // header, unless the session mode is 2 or the email holds one of the two fixed group
            // ids, which give "Friends(10)".
            if (canvas2.listType == (byte) 1) {
                if (item2.state == 2) {
                    if (item2.email != null && item2.email.equals("grouponlineid")
                            || item2.email != null && item2.email.equals("groupofflineid")) {
                        labelText = item2.status + "(" + item2.groupId + ")";
                    } else {
                        labelText = (MainScreen.session.getSession().getMode() == 2)
                                ? (item2.status + "(" + item2.groupId + ")")
                                : (item2.status + "(" + item2.phone + "/" + item2.groupId + ")");
                    }
                } else {
                    labelText = item2.status + "(" + item2.groupId + ")";
                }
            }

            // Anchor 20 is Graphics.TOP | Graphics.LEFT. The text is centred in the row and raised
            // by 2 pixels.
            graphics.drawString(labelText,
                    28,
                    rowY + ((rowHeight - AppConstants.smallFontHeight) / 2) - 2,
                    20);
        }
    }

    /**
     * Shows a channel icon chosen by table[0][0]: frame 2 for "wap", frame 1 for "ivr" and none
     * otherwise. The greeting is ellipsized to areaWidth minus 76 pixels, so a 240 pixel area
     * leaves 164 pixels for it.
     */
    private void drawAccessType(Graphics g, Contact item, int _rowY) {
        String accessType;
        if ((accessType = item.table[0][0]).equals("wap")) {
            TextUtils.drawAligned(g, MainScreen.channelIcon, 26, _rowY, 2, 24, 24, 0);
        } else if (accessType.equals("ivr")) {
            TextUtils.drawAligned(g, MainScreen.channelIcon, 26, _rowY, 1, 24, 24, 0);
        }

        g.setColor(0);
        g.drawString(
                TextUtils.ellipsize(this.areaWidth - 2 - 24 - 24 - 2 - 24, g.getFont(), item.greeting),
                52, _rowY + (rowHeight - AppConstants.smallFontHeight) / 2 - 2, 0);
    }

    /**
     * Disegna un contatto.
     */
    private void drawContact(Graphics graphics, Contact contact, int rowY, boolean focused) {
        // Draws the focused kind 9 member in two lines: a head image and cluster icon on the left,
        // a state icon over the cluster icon, the recipient on top and the grey summary below.
        // Priority 6 always gets the default head and cluster frame 5.
        byte contactType = contact.priority;
        boolean isLinked = contact.link.equals("1");
        int rowY2 = rowY;
        if (contactType == 6) {
            graphics.drawImage(defaultHeadIcon, 2, rowY, Graphics.TOP | Graphics.LEFT);
            TextUtils.drawAligned(graphics, clusterIconMiddle, iconX, rowY2, 5, clusterIconHeight,
                    clusterIconHeight, 0);
        }
        // rowY now points just below the cluster icon, where the link marker hangs when link is
        // "1".
        rowY += clusterIconHeight + 2;
        if (isLinked) {
            graphics.drawImage(spaceMiddleIcon, spaceX, rowY, (Graphics.TOP | Graphics.HCENTER));
        }
        if (contactType != 6) {
            // The photo replaces the default head only if the entry is focused and read, has photo
            // bytes and its flags are not 1. The bytes are decoded again on every paint, and a
            // decoding failure leaves the head area empty.
            if ((contact).flags != 1 && focused && (contact).read && (contact).data != null) {
                try {
                    Image avatarImage = Image.createImage(contact.data, 0, contact.data.length);
                    graphics.drawImage(avatarImage, 2, rowY2, Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                graphics.drawImage(defaultHeadIcon, 2, rowY2, Graphics.TOP | Graphics.LEFT);
            }

            TextUtils.drawAligned(graphics, clusterIconMiddle, iconX, rowY2, 4, clusterIconHeight,
                    clusterIconHeight, 0);
        }
        // The state icon is centred on the cluster icon's vertical middle. Priorities 1 and 4 use
        // frame 1, and 2, 3 and 5 use frame 0. Flags equal to 1 use frame 2 whatever the priority.
        rowY = rowY2 + clusterIconHeight / 2;
        if ((contact).flags != 1) {
            if (contactType == 1 || contactType == 4) {
                TextUtils.drawAligned(graphics, stateMiddleIcon, stateX, rowY, 1, stateIconHeight,
                        stateIconHeight, 0);
            } else if (contactType == 2 || contactType == 5 || contactType == 3) {
                TextUtils.drawAligned(graphics, stateMiddleIcon, stateX, rowY, 0, stateIconHeight,
                        stateIconHeight, 0);
            }
        }
        if ((contact).flags == 1) {
            TextUtils.drawAligned(graphics, stateMiddleIcon, stateX, rowY, 2, stateIconHeight,
                    stateIconHeight, 0);
        }
        graphics.setColor(0);
        // The summary starts below the first line at 2 + textHeight + 2, which with the trailing
        // gap matches expandedRowHeight.
        Emoticons.drawText(graphics, contact.recipient, textX, rowY2 + 2, areaWidth, false, true);
        graphics.setColor(0x00999999);
        if (contact.summary != null) {
            if (focused && highlightEnabled) {
                Emoticons.drawText(graphics, contact.summary, textX, rowY2 + 2 + textHeight + 2, areaWidth,
                        highlightEnabled, true);
            } else {
                Emoticons.drawText(graphics, contact.summary, textX, rowY2 + 2 + textHeight + 2, areaWidth,
                        false, true);
            }
        }
    }

    /**
     * Draws an unfocused kind 9 member in one rowHeight line. The cluster frame is 5 for priority
     * 6 and 4 otherwise, and there is a 12 pixel state icon at x 38. Priority 6 with flags other
     * than 1 matches none of the state cases, so it gets no state icon.
     */
    private void drawGroup(Graphics g, Contact contact, int rowY) {
        byte priority = contact.priority;
        boolean isLinked = contact.link.equals("1");
        if (priority == 6) {
            TextUtils.drawAligned(g, clusterIcon, 26, rowY, 5, 24, 24, 0);
        } else {
            TextUtils.drawAligned(g, clusterIcon, 26, rowY, 4, 24, 24, 0);
        }

        if (isLinked) {
            // The icon's right edge sits at x 24, centred on rowY + 12, half of a 24 pixel row.
            g.drawImage(spaceIcon, 24, rowY + 12, Graphics.VCENTER | Graphics.RIGHT);
        }

        if ((contact).flags != 1) {
            if (priority != 1 && priority != 4) {
                if (priority == 2 || priority == 3 || priority == 5) {
                    TextUtils.drawAligned(g, stateIcon, 38, rowY + 12, 0, 12, 12, 0);
                }
            } else {
                TextUtils.drawAligned(g, stateIcon, 38, rowY + 12, 1, 12, 12, 0);
            }
        } else {
            TextUtils.drawAligned(g, stateIcon, 38, rowY + 12, 2, 12, 12, 0);
        }

        g.setColor(0);
        Emoticons.drawText(g, contact.recipient, 52, rowY + (rowHeight - lineHeight) / 2 - 2, areaWidth, false,
                true);
    }

    /**
     * Looks up the conversation named by the entry's mimeType. If there is none, nothing is drawn.
     * Otherwise it uses the same frame rule as drawItemContent, shifted to x 26, and shows
     * fileName.
     */
    private void drawLinkedItem(Graphics g, Contact item, int rowY) {
        Contact linked = MainScreen.settings.getConversation(item.mimeType, true);
        if (linked == null) {
            return;
        }
        if (linked.category == 2) {
            if (Integer.parseInt(linked.parentName) > 0) {
                TextUtils.drawAligned(g, MainScreen.backgroundImage, 26, rowY, 4, 24, 24, 0);
            } else {
                TextUtils.drawAligned(g, MainScreen.backgroundImage, 26, rowY, 5, 24, 24, 0);
            }
        } else if (Integer.parseInt(linked.parentName) > 0) {
            TextUtils.drawAligned(g, MainScreen.backgroundImage, 26, rowY, 7, 24, 24, 0);
        } else {
            TextUtils.drawAligned(g, MainScreen.backgroundImage, 26, rowY, 6, 24, 24, 0);
        }

        g.setColor(0x00000000);
        Emoticons.drawText(g, item.fileName, 52, rowY + (rowHeight - lineHeight) / 2 - 2, areaWidth, false,
                true);
    }

    /**
     * Disegna un singolo elemento della lista dei contatti. In base al tipo di
     * lista (es. contatti, gruppi, ecc.) e al tipo di contatto,
     * decide quale metodo di disegno chiamare.
     */
    private void drawItem(Graphics graphics, Contact contact, int rowY, boolean isFocused) {
        // Member rows are drawn only in list type 1, and only for kinds 9, 8 and 16. Any other
        // member row is left blank, although paint still advances past it.
        Contact contact2 = contact;
        if (canvas2.listType == (byte) 1) {
            if (contact.kind == 9) {
                // Focus decides the layout: drawContact fills expandedRowHeight, while drawGroup
                // fits in one row.
                if (isFocused) {
                    drawContact(graphics, contact2, rowY, isFocused);
                } else {
                    drawGroup(graphics, contact2, rowY);
                }
            } else if (contact.kind == 8) {
                drawAccessType(graphics, contact2, rowY);
            } else if (contact.kind == 16) {
                drawLinkedItem(graphics, contact2, rowY);
            }
        }
    }

    /**
     * Forwards only event type 0, and only while highlighting is enabled. It returns false in
     * every case.
     */
    protected final boolean handleKey(byte eventType, int keyCode) {
        switch (eventType) {
            case 0:
                if (this.highlightEnabled)
                    processKey(keyCode);
                break;
        }
        return false;
    }

    /**
     * Active only in list type 2 when the settings hold a roster footer ad. It then sends the flag
     * to the owner as event 26 and returns true, and callers stop handling the key when it does.
     */
    private boolean notifyWithFlag(boolean flag) {
        boolean flagChanged = false;
        if (MainScreen.settings.rosterFooterAd != null && canvas2.listType == (byte) 2) {
            if (owner != null) {
                owner.handleEvent((byte) 26, new Boolean(flag));
            }
            flagChanged = true;
        }
        return flagChanged;
    }

    /**
     * Handles key events for navigation and selection in the contact list.
     */
    private void processKey(int keyCode) {
        // An empty list ignores keys, unless it is list type 2 with a footer ad, so that downward
        // keys can still hand focus to the footer.
        if ((canvas2.size() == 0
                && (canvas2.listType != 2 || MainScreen.settings.rosterFooterAd == null))) {
            return;
        }
        try {
            switch (keyCode) {
                case -5:
                case 53:
                    if (canvas2.size() == 0) {
                        return;
                    }

                    // Uses the focusedItem left by the last refresh or paint. A normal header has
                    // its online flag toggled, so its members appear or vanish, and the rows are
                    // recounted. A state 5 header is reported as opened instead.
                    Contact selectedItem = focusedItem;
                    if (selectedItem.type == 1) {
                        if (selectedItem.state != 5) {
                            selectedItem.online = !selectedItem.online;
                            refreshItems();
                        } else {
                            notifyItemOpened(selectedItem);
                        }
                    }

                    if (owner != null) {
                        owner.handleEvent((byte) 9, null);
                    }
                    return;

                case -2:
                case 56:
                    try {
                        // When the list is empty or the focus is on the last row and the footer
                        // exists, the footer takes the focus and the list does not move.
                        if (canvas2.size() == 0 && notifyWithFlag(true)) {
                            return;
                        }
                        if (canvas2.focusIndex == canvas2.headCount - 1 && notifyWithFlag(true)) {
                            break;
                        }
                        moveDown();
                        refreshItems();
                        owner.handleEvent((byte) 15, null);
                        return;
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        return;
                    }

                case -1:
                case 50:
                    // Upward keys first send false to the footer, even when the list is empty, and
                    // only then move the focus.
                    notifyWithFlag(false);
                    if (canvas2.size() == 0) {
                        return;
                    }

                    moveUp();
                    refreshItems();
                    owner.handleEvent((byte) 15, null);
                    return;

                case 49:
                    notifyWithFlag(false);
                    if (canvas2.size() == 0) {
                        return;
                    }

                    pageUp();
                    refreshItems();
                    owner.handleEvent((byte) 15, null);
                    return;

                case 51:
                    notifyWithFlag(false);
                    if (canvas2.size() == 0) {
                        return;
                    }

                    moveToTop();
                    refreshItems();
                    owner.handleEvent((byte) 15, null);
                    break;

                case 57:
                    // With the footer active, this key hands off to it. moveToBottom itself also
                    // checks the footer again before it moves.
                    if (canvas2.size() == 0 && notifyWithFlag(true)) {
                        return;
                    }
                    if (canvas2.size() >= 0) {
                        if (canvas2.focusIndex == canvas2.headCount - 1 && notifyWithFlag(true)) {
                            return;
                        } else {
                            moveToBottom();
                            refreshItems();
                            owner.handleEvent((byte) 15, null);
                            return;
                        }
                    } else {
                        return;
                    }

                case 55:
                    if (canvas2.size() == 0 && notifyWithFlag(true)) {
                        return;
                    }
                    if (canvas2.focusIndex == canvas2.headCount - 1 && notifyWithFlag(true)) {
                        return;
                    } else {
                        pageDown();
                        refreshItems();
                        owner.handleEvent((byte) 15, null);
                        return;
                    }

                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the focus up one row, and the window follows when the focus goes above it. For
     * example, focus 3 with scroll 3 becomes focus 2 with scroll 2. Both values are clamped at 0.
     */
    private void moveUp() {
        if (canvas2.size() == 0) {
            canvas2.focusIndex = -1;
            return;
        }
        canvas2.focusIndex--;
        if (canvas2.focusIndex < canvas2.scrollIndex) {
            canvas2.scrollIndex--;
        }
        if (canvas2.focusIndex < 0 || canvas2.scrollIndex < 0) {
            canvas2.focusIndex = 0;
            canvas2.scrollIndex = 0;
        }
    }

    /**
     * Moves the focus down one row. The window scrolls when the focus reaches its bottom. When the
     * focus lands on the last row, scrolling continues until that row plus pageCount extra rows
     * fit, and the focus is then clamped to headCount - 1.
     */
    private void moveDown() {
        if (canvas2.size() == 0) {
            canvas2.focusIndex = -1;
            return;
        }
        canvas2.focusIndex++;
        if (canvas2.focusIndex != canvas2.headCount
                && canvas2.focusIndex >= (canvas2.scrollIndex + visibleRows)) {
            canvas2.scrollIndex++;
        }
        int pageCount = canvas2.pageCount;
        if (canvas2.focusIndex == canvas2.headCount - 1) {
            // For example, visibleRows 5, headCount 7 and pageCount 1: moving from focus 5 (scroll
            // 1) to focus 6 scrolls to 2, and 6+1 is not greater than 2+5, so the loop stops
            // there.
            while (canvas2.focusIndex + pageCount > (canvas2.scrollIndex + visibleRows)) {
                canvas2.scrollIndex++;
            }
        }
        if (canvas2.focusIndex >= canvas2.headCount) {
            canvas2.focusIndex = canvas2.headCount - 1;
        }
    }

    // Recounts the visible rows, tracks the focused item and adjusts the number of rows that fit.
    public final void refreshItems() {
        // remainingRows counts the window slots still free as rows are assigned from scrollIndex
        // onward.
        int remainingRows = this.visibleRows;
        rowsDrawn = this.visibleRows;

        int rowIndex = 0;
        if (canvas2.size() == 0) {
            focusedItem = null;
            return;
        }
        // Tree index of the first row in the window, used to skip the leading members of an open
        // group that begins above the window.
        int startRow = indexOfVisibleRow(canvas2.scrollIndex);
        Contact firstInGroup;

        int i = 0;
        while (i < canvas2.size()) {
            // Only type 1 and type 3 entries are visited as rows here. Type 2 members are counted
            // inside their header's branch and then jumped over with i.
            if ((firstInGroup = canvas2.getAt(i)).type == 1) {
                // A hidden group above the window counts as one row.
                if (!firstInGroup.online && rowIndex < canvas2.scrollIndex) {
                    rowIndex++;
                    i += firstInGroup.groupId;
                } else if (!firstInGroup.online && rowIndex >= canvas2.scrollIndex) {
                    if (canvas2.focusIndex == rowIndex) {
                        focusedItem = canvas2.getAt(i);

                        if (this.visibleRows != this.maxRows) {
                            remainingRows += this.maxRows - this.visibleRows;
                            this.visibleRows = this.maxRows;
                            rowsDrawn = this.maxRows;
                        }
                    }
                    i += firstInGroup.groupId;
                    rowIndex++;
                    remainingRows--;
                } else if (firstInGroup.online) {
                    // An open group that ends above the window counts its header plus all members.
                    // For example, rowIndex 0, groupId 4 and scrollIndex 6 give rowIndex 5, so the
                    // group is skipped.
                    if (rowIndex + 1 + firstInGroup.groupId < canvas2.scrollIndex) {
                        rowIndex = rowIndex + 1 + firstInGroup.groupId;
                        i += firstInGroup.groupId;
                    } else if (remainingRows > 0) {
                        int oldCurrIdx = rowIndex;
                        int curr = i;
                        // If the group started above the window, the walk begins at startRow and
                        // rowIndex is advanced by the members skipped.
                        if (i < startRow) {
                            curr = startRow;
                            rowIndex += startRow - i;
                        }
                        for (int j = curr; j < i + 1 + firstInGroup.groupId; j++) {
                            if (canvas2.focusIndex == rowIndex) {
                                focusedItem = canvas2.getAt(j);
                                if (focusedItem.type == 2 && focusedItem.kind == 9) {
                                    // A focused kind 9 member takes expandedRowHeight, so fewer
                                    // rows fit. For example, areaHeight 200, expandedRowHeight 46
                                    // and rowHeight 28 give (154 / 28) + 1 = 6.
                                    int fittingRows = (areaHeight - expandedRowHeight) / rowHeight + 1;
                                    if (this.visibleRows != fittingRows) {
                                        remainingRows += fittingRows - this.visibleRows;
                                        rowsDrawn = fittingRows;
                                        this.visibleRows = fittingRows;
                                        // If shrinking the window uses up the last slot, the
                                        // window scrolls one row so that the expanded row stays in
                                        // view, and startRow is recomputed.
                                        if (remainingRows == 0) {
                                            canvas2.scrollIndex++;
                                            startRow = indexOfVisibleRow(canvas2.scrollIndex);
                                        }
                                    }
                                } else if (this.visibleRows != this.maxRows) {
                                    remainingRows += this.maxRows - this.visibleRows;
                                    this.visibleRows = this.maxRows;
                                    rowsDrawn = this.maxRows;
                                }
                            }
                            rowIndex++;
                            remainingRows--;
                            if (remainingRows <= 0) {
                                break;
                            }
                        }
                        // rowIndex is set past the whole group even when the walk stopped early,
                        // so headCount still counts rows below the window.
                        rowIndex = oldCurrIdx + 1 + firstInGroup.groupId;
                        i += firstInGroup.groupId;
                    } else {
                        rowIndex = rowIndex + 1 + firstInGroup.groupId;
                        i += firstInGroup.groupId;
                    }
                }
            } else if (firstInGroup.type == 3) {
                if (remainingRows > 0 && rowIndex >= canvas2.scrollIndex)
                    remainingRows--;
                if (canvas2.focusIndex == rowIndex)
                    focusedItem = firstInGroup;
                rowIndex++;
            }
            i++;
        }
        // headCount becomes the total number of displayed rows for every navigation method.
        canvas2.headCount = rowIndex;

        // Collapsing a group can shrink the list below the focus, so the focus steps back and the
        // window follows.
        while (canvas2.focusIndex > (canvas2.headCount - 1)) {
            canvas2.focusIndex--;
            if (canvas2.focusIndex < canvas2.scrollIndex) {
                canvas2.scrollIndex--;
            }
        }
        // When the rows run out before the window is full, rowsDrawn drops to the rows actually
        // filled, unless the whole list fits from the top.
        if (remainingRows > 0) {
            if (canvas2.scrollIndex != 0
                    || (canvas2.scrollIndex == 0 && canvas2.headCount > this.visibleRows)) {
                rowsDrawn = this.visibleRows - remainingRows;
            }
        }
    }

    private void moveToTop() {
        canvas2.focusIndex = 0;
        canvas2.scrollIndex = 0;
    }

    /**
     * Jumps the focus to the last row. If that row plus pageCount does not fit in the window, the
     * window scrolls so the last row is at its top.
     */
    private void moveToBottom() {
        if (notifyWithFlag(true)) {
            return;
        } else {
            canvas2.focusIndex = canvas2.headCount - 1;
            if ((canvas2.scrollIndex + visibleRows) < (canvas2.focusIndex + canvas2.pageCount)) {
                canvas2.scrollIndex = canvas2.focusIndex;
            }
            return;
        }
    }

    /**
     * Moves the window up a page and puts the focus on its last row. For example, scroll 8 with 5
     * rows gives scroll 3 and focus 7, while scroll 2 gives scroll 0 and focus 0.
     */
    private void pageUp() {
        canvas2.scrollIndex -= visibleRows;
        if (canvas2.scrollIndex < 0) {
            canvas2.scrollIndex = 0;
            canvas2.focusIndex = canvas2.scrollIndex;
        } else {
            canvas2.focusIndex = (canvas2.scrollIndex + this.visibleRows) - 1;
        }
    }

    /**
     * Moves the window down a page and puts the focus on its first row. For example, scroll 0, 5
     * rows, headCount 12 and pageCount 0 give scroll 5 and focus 5. If the page would pass the
     * end, only the focus moves, to the last row.
     */
    private void pageDown() {
        if (canvas2.scrollIndex + visibleRows < (canvas2.headCount - 1 + canvas2.pageCount)) {
            canvas2.scrollIndex += visibleRows;
            if (canvas2.scrollIndex >= canvas2.headCount) {
                canvas2.scrollIndex = canvas2.headCount - 1;
            }
            canvas2.focusIndex = canvas2.scrollIndex;
            return;
        }
        canvas2.focusIndex = canvas2.headCount - 1;
    }

    /**
     * Reports a state 5 header to the owner as event 30.
     */
    private void notifyItemOpened(Contact item) {
        owner.handleEvent((byte) 30, item);
    }

    /**
     * The new tree keeps its own focus and scroll values, and they are recounted against it.
     */
    public final void setCanvas(ContactTree tree) {
        canvas2 = tree;
        refreshItems();
    }

    /**
     * Ottieni un oggetto indice relativo alla riga.
     */
    private int indexOfVisibleRow(int rowIndex) {
        // Maps a displayed row number to a tree index by counting headers and open-group members.
        // For example, a hidden header with groupId 3 at index 0 followed by an open header with
        // groupId 2 at index 4 maps rows 0 to 3 onto indexes 0, 4, 5 and 6. Type 3 entries are not
        // counted, and -1 means the row was not found.
        try {
            if (canvas2.size() == 0)
                return -1;
            int i = 0;
            for (int j = 0; j < canvas2.size(); j++) {
                Contact item = canvas2.getAt(j);
                short groupSize = item.groupId;
                if (item.type == 1) {
                    if (i == rowIndex) {
                        return j;
                    }

                    if (!item.online) {
                        j += groupSize;
                        i++;
                        continue;
                    }

                    if (rowIndex > i && rowIndex <= i + groupSize) {
                        return j + (rowIndex - i);
                    }

                    i += groupSize + 1;
                    j += groupSize;
                }
            }
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The index is a tree position, not a displayed row number.
     */
    public final Contact getItem(int index) {
        return canvas2.getAt(index);
    }

    public final int getFocusIndex() {
        return canvas2.focusIndex;
    }

    /**
     * Prepares a horizontal scroll of the item's summary. It measures the summary's rendered width
     * against the space right of textX, cancels any running timer and resets the shared offset.
     * The new timer starts after delay milliseconds and ticks every 200 ms. A null item only
     * clears currentItem.
     */
    public final void startScrolling(Contact item, int delay) {
        currentItem = null;

        if ((currentItem = item) != null) {
            this.scrollStart = (areaWidth - textX);
            this.scrollLength = Emoticons
                    .richLineWidth(Emoticons.parseRichLine((item.summary == null ? "" : item.summary), 0,
                            AppConstants.smallFont, true, false, null));
            if (scrollTimer != null) {
                scrollTimer.cancel();
                scrollTimer = null;
            }
            Emoticons.scrollOffset = 0;
            scrollTimer = new Timer();
            scrollTimer.schedule(new CallbackTask(this, "impresaTimer"), delay, 200L);
        }
    }

    /**
     * Static, so it stops the scroll that any panel started and returns the shared offset to zero.
     */
    public static void stopScrolling() {
        currentItem = null;
        if (scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
        }
        Emoticons.scrollOffset = 0;
    }

    /**
     * Handles ticks tagged "impresaTimer". Each tick moves the summary 2 pixels, loads or requests
     * the contact's photo and repaints.
     */
    public final void onTimer(Object o) {
        try {
            if (o.equals("impresaTimer")) {
                if (scrollTimer != null) {
                    Emoticons.scrollOffset += 2;
                    // The scroll ends once the whole summary has passed, plus 10 pixels. For
                    // example, a 300 pixel summary with 176 pixels of space stops when the offset
                    // reaches 136, after 68 ticks.
                    if (Emoticons.scrollOffset > this.scrollLength - this.scrollStart + 10) {
                        Emoticons.scrollOffset = 0;
                        if (scrollTimer != null) {
                            scrollTimer.cancel();
                            scrollTimer = null;
                        }
                    }
                    // With photos enabled, and for contacts that are not priority 6 and whose
                    // flags are not 1, a read contact loads its stored photo once. An unread
                    // contact with a quote requests its avatar once, and sent marks the request.
                    // Otherwise the photo bytes are dropped, so drawContact shows the default
                    // head.
                    if (MainScreen.settings.photoEnabled && currentItem.priority != 6
                            && currentItem.flags != 1) {
                        if (currentItem.read) {
                            if (currentItem.data == null) {
                                Contact item = MainScreen.settings
                                        .loadContactPhoto(currentItem, MainScreen.settings.currentUser);
                                currentItem.data = item.data;
                            }
                        } else if (!currentItem.sent && currentItem.quote != null) {
                            MainScreen.session.requestAvatar(currentItem.text);
                            currentItem.sent = true;
                        }
                    } else
                        currentItem.data = null;
                    // A summary that already fits needs no scrolling, so the timer stops after its
                    // first tick.
                    if (this.scrollLength <= this.scrollStart) {
                        Emoticons.scrollOffset = 0;
                        if (scrollTimer != null) {
                            scrollTimer.cancel();
                            scrollTimer = null;
                        }
                    }
                }
                canvas.repaint();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Draws a framed label centred over an avatar header's image. The text is picked by the
     * entry's level: 0, 3 or any other value. The box is the text width plus 10 and the font
     * height plus 10, so it adds 5 pixels on each side. The previous colour is restored
     * afterwards.
     */
    private void drawOverlayLabel(Graphics g, Contact item, int _y) {
        int saveColor = g.getColor();
        String label = null;
        if (item.level == 0) {
            label = Strings.levelZeroLabel;
        } else if (item.level == 3) {
            label = Strings.levelThreeLabel;
        } else {
            label = Strings.otherLevelLabel;
        }

        g.setColor(this.backgroundColor);
        g.fillRect(
                (width - x - item.avatar.getWidth()) / 2 + item.avatar.getWidth() / 2
                        - AppConstants.smallFont.stringWidth(label) / 2 - 5,
                _y + item.avatar.getHeight() / 2 - AppConstants.smallFontHeight / 2 - 5,
                AppConstants.smallFont.stringWidth(label) + 10, AppConstants.smallFontHeight + 10);
        g.setColor(0, 0, 0);
        g.drawRect(
                (width - x - item.avatar.getWidth()) / 2 + item.avatar.getWidth() / 2
                        - AppConstants.smallFont.stringWidth(label) / 2 - 5,
                _y + item.avatar.getHeight() / 2 - AppConstants.smallFontHeight / 2 - 5,
                AppConstants.smallFont.stringWidth(label) + 10, AppConstants.smallFontHeight + 10);
        g.setColor(0, 0, 0);
        // HCENTER | BOTTOM, with the baseline at the centre plus half the font height, places the
        // text vertically centred on the avatar.
        g.drawString(label,
                (width - x - item.avatar.getWidth()) / 2 + item.avatar.getWidth() / 2,
                _y + item.avatar.getHeight() / 2 + AppConstants.smallFontHeight / 2,
                Graphics.HCENTER | Graphics.BOTTOM);
        g.setColor(saveColor);
    }

    /**
     * Two-line row for list type 6: note2 on the first line, then either the favourite label or
     * the formatted date on the second line, one rowHeight lower. Unfocused rows get a flat fill,
     * because the focused row already has drawSelection's gradient.
     */
    private void drawPhoneInfo(Graphics g, Contact item, int _y, boolean shaded) {
        detailsDrawn = true;
        Contact contact = item;
        if (shaded) {
            g.setColor(0x00B4E7FA);
            g.fillRect(0, _y - 2 + 2, this.areaWidth + 18, this.clusterRowHeight - 2);
        }

        g.setColor(0);
        drawTruncated(g, (contact).note2, 4, _y + (rowHeight - lineHeight) / 2, areaWidth - 2);
        if ((contact).favorite) {
            drawTruncated(g, "(" + Strings.favoriteLabel + ")", 4,
                    _y + (rowHeight - lineHeight) / 2 + rowHeight, areaWidth - 2);
        } else {
            drawTruncated(g, Strings.datePrefix + MainScreen.formatDate((contact).tooltip), 4,
                    _y + (rowHeight - lineHeight) / 2 + rowHeight, areaWidth - 2);
        }
    }

    /**
     * Two-line row for list type 5, with schedule above expiry, shaded in the same way as
     * drawPhoneInfo.
     */
    private void drawNameInfo(Graphics g, Contact item, int _y, boolean shaded) {
        detailsDrawn = true;
        Contact contact = item;
        if (shaded) {
            g.setColor(0x00B4E7FA);
            g.fillRect(0, _y - 2 + 2, this.areaWidth + 18, this.clusterRowHeight - 2);
        }

        g.setColor(0);
        drawTruncated(g, (contact).schedule, 4, _y + (rowHeight - lineHeight) / 2, areaWidth - 2);
        drawTruncated(g, (contact).expiry, 4, _y + (rowHeight - lineHeight) / 2 + rowHeight,
                areaWidth - 2);
    }

    /**
     * Draws the first line of a string.
     * If the string doesn't completely fit in the area available it is truncated
     * and ends with an ellipsis.
     */
    private static void drawTruncated(Graphics g, String str, int x, int y, int width) {
        // When the text wraps, the first line is wrapped again with "..." in front. Stripping that
        // prefix and adding it at the end leaves a line that fits the width with the ellipsis. For
        // example, "Hello world" may become "...Hello wor", which is then drawn as "Hello wor...".
        String[] lines = wrapText(str, width, g.getFont());
        String text;
        if (lines.length > 1) {
            lines = wrapText("..." + lines[0], width, g.getFont());
            text = lines[0].substring(lines[0].indexOf("...") + "...".length()) + "...";
        } else {
            text = lines[0];
        }
        g.drawString(text, x, y, 0);
    }

    /**
     * Splits a string into lines that fit the available width, breaking at
     * newlines and wherever the next character would exceed the width.
     * 
     * @param text     the string to split.
     * @param maxWidth the maximum allowed width per line.
     * @param font     the font used to measure strings length.
     * @return an array with all the lines.
     */
    private static String[] wrapText(String text, int maxWidth, Font font) {
        // The array is first sized from an estimate: one line per newline-separated segment, plus
        // (segment width - 1) / maxWidth more. For example, a 250 pixel segment at maxWidth 100 is
        // estimated at 3 lines. storeLine grows the array when the character-by-character breaks
        // need more lines.
        String str = text.trim();
        int wordCount = 1;

        int index = 0;
        int previous = 0;
        while ((index = str.indexOf('\n', index)) != -1) {
            wordCount++;
            wordCount += (font.stringWidth(str.substring(previous, index)) - 1) / maxWidth;
            index++;
            previous = index;
        }
        wordCount += (font.stringWidth(str.substring(previous, str.length())) - 1) / maxWidth;
        String[] words = new String[wordCount];

        int wordIndex = 0;
        int strWidth = 0;
        int wordBegin = 0;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            // The newline character stays at the start of the next line's span and is removed by
            // trim.
            if (ch == '\n') {
                words = storeLine(words, wordIndex++, str.substring(wordBegin, i).trim());
                wordBegin = i;
                strWidth = 0;
            } else {
                strWidth += font.charWidth(ch);
                // Lines break before the character that would overflow, even in the middle of a
                // word. That character's width then starts the next line's count.
                if (strWidth > maxWidth) {
                    words = storeLine(words, wordIndex++, str.substring(wordBegin, i).trim());
                    wordBegin = i;
                    strWidth = font.charWidth(ch);
                }
            }
        }
        words = storeLine(words, wordIndex, str.substring(wordBegin, str.length()).trim());

        return words;
    }

    /**
     * When the index is past the end, the array grows to exactly index + 1 by copying. The caller
     * must keep the returned array, because it may be a new one.
     */
    private static String[] storeLine(String[] lines, int index, String line) {
        if (index >= lines.length) {
            String[] grown = new String[index + 1];
            System.arraycopy(lines, 0, grown, 0, lines.length);
            lines = grown;
        }
        lines[index] = line;
        return lines;
    }

    /**
     * Clears the whole list area so that rows from the previous paint do not remain.
     */
    private void drawBackground(Graphics graphics) {
        graphics.setColor(backgroundColor);
        graphics.fillRect(x, y, areaWidth, areaHeight);
    }
}
