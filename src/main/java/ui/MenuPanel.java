/*
 * Draws and drives the bottom panel of a J2ME screen: a header row, an optional top bar and
 * banner, a scroll bar, a pop-up list, a soft-key menu with one level of submenus, a footer with
 * left and right labels, and a message dialog. getInstance keeps one shared panel, and the
 * constructor lays out bounds, scroll bar, row height and message queues before building its
 * header background from tabBackground, which only the static loadImages sets, so loadImages is
 * expected to run before the first panel is made. paint draws the layers in a fixed order, so the
 * menu, footer and dialog cover what was drawn before them. handleKey routes each key press by
 * priority (modal flag, banners, list, then dialog or menu) and reports choices through
 * owner.handleEvent. Timers call back into onTimer by id to blink the header icon, expire timed
 * messages and scroll the ad text.
 */
package ui;

import java.util.Timer;
import java.util.Vector;

import app.messaging.MainScreen;
import core.AppConstants;
import core.MessengerStore;
import core.Strings;
import core.TextUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * onTimer receives the id strings given to each CallbackTask scheduled here ("tabItemTimer",
 * "msgTimer" and "adTimer") and dispatches on them.
 */
final public class MenuPanel extends Widget implements TimerListener {
    // Colors
    public static int separatorColor = 0x2BA2DA;
    /**
     * Closing colour passed to drawGradient for the top bar.
     */
    public static int accentColor = 0xB7B6BB;
    /**
     * Starting RGB of the top bar gradient; drawTopBar adds 3, 2 and 1 to the channels on each
     * 3-pixel step.
     */
    public static int fillRed = 0x8F, fillGreen = 0xD9, fillBlue = 0xE6;
    /**
     * Starting RGB of the footer gradient; drawFooter adds 4 to each channel on each 2-pixel step,
     * capped at 0xFF.
     */
    public static int borderRed = 0x2B, borderGreen = 0xA2, borderBlue = 0xDA;
    // State flags
    public static boolean hidden;
    /**
     * Whether the soft-key bar reacts to soft keys; setOpen also moves contentY, which decides
     * whether the footer labels land inside the panel.
     */
    private boolean open;
    /**
     * Package-private; hasItems clears it whenever items is null, so a shown menu without items is
     * never reported.
     */
    boolean menuShown;
    /**
     * While set, handleKey swallows every key press before any other check.
     */
    private boolean modal;
    /**
     * True while the selected item's submenu is open; up, down and select then act on the submenu
     * rows instead of the main rows.
     */
    private boolean subOpen;
    /**
     * When set, paint draws the scroll bar and getHitRects ends the content area at scrollLeft
     * instead of the panel's right edge.
     */
    public boolean scrollActive;
    // Set by the login screen: choosing a menu item leaves the menu shown. reset() clears it.
    public boolean menuAlwaysShown;
    // While false, paint draws nothing, so a menu being rebuilt is never painted half-built.
    private boolean autoRefresh = true;
    // UI resources
    private static MenuPanel instance;
    /**
     * Corner pieces in the order drawFrame indexes them: 0 top-left, 1 bottom-left, 2 top-right, 3
     * bottom-right; the focus set follows the same order.
     */
    private static Image[] cornerImages;
    private static Image[] focusCornerImages;
    private static Image[] arrowImages;
    private static Image borderImage;
    private static Image focusBorderImage;
    private static Image scrollFluteImage;
    private static Image scrollBlockImage;
    /**
     * Shared by every panel because it is static; startAdScroll replaces it and stopAdScroll
     * cancels it.
     */
    public static Timer adTimer;
    /**
     * Pixels the ad text is shifted left; each ad tick adds 2 and it returns to 0 once the whole
     * text has scrolled past.
     */
    private static int adScrollOffset;
    // Menu lists
    private Object[][] items;
    /**
     * Footer labels; a null label is not drawn.
     */
    private String leftLabel = "";
    private String rightLabel = "";

    private static final String menuLabel = Strings.menu;
    private static final String closeLabel = Strings.close;
    // Menu coordinates and sizes
    private short bottomY;
    /**
     * Baseline for the footer labels; drawFooter draws them at contentY + 4 when the font is 12
     * pixels high, so only the open position bottomY puts them inside the panel.
     */
    private short contentY;
    private short menuX;
    private short menuY;
    private short menuWidth;
    private short menuHeight;
    /**
     * Top of the menu rows while the menu is shown, menuY - 5; rows start 10 pixels below it and
     * the frame 5 pixels above it.
     */
    private short itemY;
    /**
     * Height of one row in the menu, submenu and list, the small font height plus 6.
     */
    private short rowHeight;
    private short footerHeight;
    /**
     * Rows drawn at once, at most 5 unless compact is set; longer menus scroll with up and down
     * arrows.
     */
    private byte visibleRows;
    private byte visibleSubRows;
    /**
     * Absolute index of the highlighted item; menuScroll is the index of the first visible row,
     * and the highlight stays inside rows menuScroll to menuScroll + visibleRows - 1.
     */
    private short selectedIndex;
    private short menuScroll;
    /**
     * Five frame pieces returned by createFrame: top, bottom, left, right and middle.
     */
    private Image[] menuFrame;
    private Image[] menuFocusFrame;
    /**
     * Number of submenu items, the limit moveDownMenu stops at.
     */
    private short subCount;
    private short subScroll;
    /**
     * Left edge of the submenu, right-aligned to the panel; drawMenu uses subDrawX, which
     * layoutSubItems sets to the same value.
     */
    private short subX;
    private short subDrawX;
    private short subY;
    private short subWidth;
    private short subHeight;
    private short subSelectedIndex;
    private Object[] subItems;
    private Image[] subFrame;
    private Image[] subFocusFrame;
    // Scrollbar geometry
    public short scrollLeft;
    public short scrollTop;
    private short scrollWidth;
    /**
     * Length of the track between the two 24-pixel end caps.
     */
    public short scrollLength;
    /**
     * Thumb length in pixels, at least 72 when shown; 0 means all content fits and no thumb is
     * drawn.
     */
    public short scrollThumb;
    public short scrollThumbY;
    /**
     * Track pixels per 100 content units, so setScrollPos can map a position with integer maths
     * only.
     */
    private short scrollRatio;
    private short scrollTotal;
    private short scrollVisible;
    private short scrollPos;
    private Image scrollBarImage;
    // Dialog/message
    private boolean hasAd;
    /**
     * While the banner is visible it shows a level notice and takes over some keys; setBannerData
     * clears it with the banner.
     */
    public boolean bannerVisible;
    public boolean bannerActive;
    /**
     * When set, the next untimed message goes to pendingMessages instead of messageQueue and is
     * marked new.
     */
    public boolean showingPending = false;
    /**
     * While set, answering the dialog reports event 33 instead of event 13; it is cleared after
     * the answer.
     */
    public boolean newMessage = false;
    private boolean tabBlinking;
    private boolean hasBanner;
    /**
     * When set, the menu, submenu and list show every row instead of at most five.
     */
    private boolean compact = false;
    private int bannerHeight;
    public Contact adBanner;
    public Contact banner;
    private String pendingTitle;
    /**
     * Lines of the shown dialog, or null when none is shown; key handling and drawTabs test it,
     * and it is static, so all panels share it.
     */
    public static String[] dialogLines;
    /**
     * Non-null only while a timed dialog is up; showMessage cancels it before showing or closing
     * anything.
     */
    private Timer messageTimer;
    private byte lineHeight;
    private short dialogHeight;
    private short dialogY;
    private short dialogTop;
    private Image[] dialogFrame;
    private String dialogLeft;
    private String dialogRight;
    private short dialogWidth;
    private short dialogX;
    private Object dialogData;
    /**
     * Untimed dialogs, newest first; each entry is {state byte, title, message, left label, right
     * label, data}.
     */
    public Vector messageQueue;
    /**
     * Same entry format as messageQueue; refreshMessages shows these first and ignores their
     * recorded state.
     */
    public Vector pendingMessages;

    // Pop-up list
    private byte listVisibleRows;
    /**
     * Clip area for the list; setListShown makes it cover the whole list.
     */
    private short listClipY;
    private short listClipHeight;
    private short listX;
    private short listY;
    private short listWidth;
    private short listHeight;
    /**
     * Absolute index of the highlighted list row; listScroll is the first visible row.
     */
    private short listSelected;
    private Image[] listFrame;
    private Image[] listFocusFrame;
    /**
     * Rows of the pop-up list; null means no list, and hasList and setListShown both treat that as
     * hidden.
     */
    private String[] listItems;
    private Object listData;
    /**
     * Only meaningful while listItems is non-null; hasList clears it otherwise.
     */
    private boolean listShown;
    private short listScroll;
    private MainScreen host;
    private int bannerY;
    private int bannerWidth;
    /**
     * Left edge of the ad text: a 2-pixel margin, the 24-pixel channel icon and a 2-pixel gap
     * after x.
     */
    private int adTextX = (x + 2) + 24 + 2;
    /**
     * Width left for the ad text and the text's full width, both set by startAdScroll; their
     * difference is the scroll distance.
     */
    private int adAreaWidth;
    private int adTextWidth;
    /**
     * The two header icon indexes the blink timer alternates between.
     */
    private byte blinkValueA;
    private byte blinkValueB;
    private Timer tabBlinkTimer;
    private Image rowBackground;
    /**
     * Header icon index drawn at the right while blinking; -1 draws no blink icon.
     */
    private int blinkIndex = -1;
    /**
     * When set, a top bar of ItemListPanel.expandedRowHeight replaces the ad line under the header
     * in layout and drawing.
     */
    boolean topMode;

    /**
     * Steps run in a needed order: initBounds sets bottomY, which initScrollBar uses, and the rest
     * need width, height and the font metrics. For example, with y 0, width 240, height 320 and a
     * 12-pixel font: footerHeight 16, bottomY 304, scrollLeft 222, scrollTop 24 and scrollLength
     * 304 - 48 = 256, since no header is set yet.
     */
    public MenuPanel(MainScreen host, String s, short width, short height) {
        super(host, s);
        this.host = host;
        this.width = width;
        this.height = height;
        initBounds();
        initScrollBar();
        initRowHeight();
        initLists();
        initImages();
    }

    /**
     * Synchronized so that two threads cannot each create a panel; the arguments only matter on
     * the first call, as later calls return the existing panel unchanged.
     */
    public static synchronized MenuPanel getInstance(MainScreen host, String s, short width, short height) {
        if (instance == null) {
            instance = new MenuPanel(host, s, width, height);
        }
        return instance;
    }

    /**
     * Returns the panel to an empty state between screens. setLeftLabel("") also drops any menu
     * items through setItems(null), and clearing savedRightLabel afterwards keeps a later menu
     * close from restoring an old right label.
     */
    public final void reset() {
        setBannerData((Contact) null);
        setBanner((Contact) null);
        setLeftLabel("");
        setRightLabel("");
        // Cleared after the right label so that the close label cannot be swapped back for a stale
        // label.
        savedRightLabel = null;
        // Closing moves the footer labels below the panel and hides any shown menu.
        setOpen(false);
        setHeaderIcon(null, -1);
        resetScroll();
        setListItems(null, null);
        setListShown(false);
        scrollActive = false;
        menuAlwaysShown = false;
        autoRefresh = true;
    }

    /**
     * Sets right label. 
     */
    public final void setRightLabel(String label) {
        rightLabel = label;
    }

    /**
     * Sets the menu items and lays them out for display. Items is an array of
     * element couples, in which the first element is either null or an array
     * with the submenu options of this item, while the second is the title of
     * the item (a string). A null first element means the item is not a
     * submenu. A single item becomes the left label instead of a menu.
     * 
     * @param items
     *            the two-levels array with submenus and items titles
     */
    public final void setItems(Object items[][]) {
        // The single-item case ends with items null again: setLeftLabel stores the title and then
        // calls setItems(null), so the left soft key reports that title as event 10 instead of
        // opening a menu. An empty array reaches layoutItems.
        this.items = items;
        if (this.items != null) {
            if (items.length == 1) {
                setLeftLabel((String) items[0][1]);
            } else {
                layoutItems();
            }
        } else {
            setMenuShown(false);
        }
    }

    /**
     * Sets menu dimension and coordinates.
     */
    private void layoutItems() {
        // For example, with a 12-pixel font (rowHeight 18), 7 items, y 0, height 320 and
        // footerHeight 16: visibleRows 5, menuHeight 5 * 18 + 10 = 100 and menuY 320 - 100 - 16 -
        // 10 = 194.
        if (compact) {
            visibleRows = (byte) items.length;
        } else {
            visibleRows = (byte) (items.length < 5 ? items.length : 5);
        }
        menuHeight = (short) (visibleRows * rowHeight + 10);
        menuX = 0;
        // Sets the menu above the footer with a 10-pixel gap.
        menuY = (short) (y + height - menuHeight - footerHeight - 10);
        menuWidth = width;
        if (items.length > 0) {
            leftLabel = menuLabel;
        }
        // The frame is drawn at menuY - 10 and is menuHeight + 20 high, so it ends exactly on the
        // footer's top edge (194 - 10 + 120 = 304 in the example); frame type 0 leaves out the
        // bottom strip there. The focus frame is 10 pixels narrower and drawn 5 pixels in from
        // each side.
        menuFrame = createFrame(borderImage, 9, 6, menuWidth, menuHeight + 20, backgroundColor, (byte) 0);
        // focused row frame
        menuFocusFrame = createFrame(focusBorderImage, 9, 6, menuWidth - 10, rowHeight, 0x8ED9EE, (byte) 1);
    }

    /**
     * Opens or closes the menu bar. Closing it also hides the menu items.
     * 
     * @param beOpen
     *            true to open, false to close
     */
    public final void setOpen(boolean beOpen) {
        // Closing only hides the menu when items exist; the item array itself is kept.
        if (!beOpen) {
            if (items != null) {
                setMenuShown(false);
            }
        }
        // Open puts the label baseline at the footer, closed puts it at the panel's bottom edge so
        // the labels draw below the panel.
        contentY = (short) (beOpen ? bottomY : y + height);
        open = beOpen;
    }

    /**
     * Shows or hides the menu items. While they are shown, the right label
     * becomes the close label; when they are hidden, the previous right label
     * is restored and any open submenu is closed.
     * 
     * @param beShown the menu is shown
     */
    public final void setMenuShown(boolean beShown) {
        // Both showing and hiding put the highlight back on the first item, so each time the menu
        // is shown it starts at the top.
        menuShown = beShown;
        // Reset before any branch so that loadItem(false) below looks at item 0.
        selectedIndex = 0;
        menuScroll = 0;
        if (beShown) {
            // Remembers the label that the close label replaces, for restoring when the menu is
            // hidden.
            savedRightLabel = rightLabel;
            rightLabel = closeLabel;
            itemY = (short) (menuY - 5);
            itemY = (short) (menuY - 5);
        } else {
            boolean modified = false;
            // Looks up the form of the screen state currently on top, to read its modified flag.
            FormCanvas form = MainScreen.findForm(MainScreen.formNameFor(MainScreen.peekState()));
            if (form != null) {
                modified = form.modified;
            }
            // The saved label is not restored while the current form is modified. It is also not
            // restored if it is the close label itself, as happens when the menu is shown twice in
            // a row. Once restored it is cleared, so a later close cannot bring it back.
            if (savedRightLabel != null && !modified && !savedRightLabel.equals(closeLabel)) {
                rightLabel = savedRightLabel;
                savedRightLabel = null;
            }
            if (items != null) {
                if (items.length > 1) {
                    leftLabel = menuLabel;
                }
            }
            // Closes any open submenu; loadItem returns with subOpen false in every path.
            loadItem(false);
        }
    }

    /**
     * Opens or closes the submenu of the selected item. If the item does not
     * have any submenu, false is returned.
     * 
     * @param loadSubItem
     *            true to open the submenu, false to close it
     * @return true if the submenu is open, false otherwise
     */
    private boolean loadItem(boolean loadSubItem) {
        // Checks whether there are items!
        if (items == null) {
            // Without items no submenu can be open, so the flag is cleared too.
            subOpen = false;
            return false;
        }
        Object obj;
        // Only items whose first element is an array have a submenu.
        if ((obj = items[selectedIndex][0]) != null) {
            if (loadSubItem) {
                // Opening an already open submenu keeps its highlight and scroll; only a fresh
                // opening starts at the first row.
                if (!subOpen) {
                    subSelectedIndex = 0;
                    subScroll = 0;
                    subItems = (Object[]) obj;
                    layoutSubItems(subItems);
                }
                subOpen = true;
                return true;
            } else {
                // Closes sub menu
                subOpen = false;
                subItems = null;
            }
        }
        // Reached when closing, or when the item has no submenu; callers such as selectItem take
        // false as "carry out the item itself".
        return subOpen = false;
    }

    /**
     * Sets submenu dimension and coordinates. Items is a submenu, e.g., an
     * array of string representing submenu items.
     * 
     * @param subItems
     *            array of options of the submenu
     */
    private void layoutSubItems(Object subItems[]) {
        // Calculate max width
        int itemWidth;
        // Sizes the submenu to its widest item. For example, with a 60-pixel longest item, width
        // 240 and x 0: subWidth 78 and subX 162. With 3 items, rowHeight 18, height 320 and footer
        // 16: subHeight 64 and subY 320 - 64 - 16 - 35 = 205.
        int maxWidth = 0;
        for (int i = 0; i < subItems.length; i++) {
            String item = subItems[i].toString();
            itemWidth = AppConstants.smallFont.stringWidth(item);
            maxWidth = Math.max(itemWidth, maxWidth);
        }
        subCount = (short) subItems.length;
        if (compact) {
            visibleSubRows = (byte) subCount;
        } else {
            visibleSubRows = (byte) (subItems.length < 5 ? subItems.length : (short) 5);
        }
        // 18 pixels leave room for the 9-pixel text inset and the frame's right side.
        subWidth = (short) (maxWidth + 18);
        // Right-aligns the submenu to the panel so it opens over the right part of the main menu.
        subX = (short) (x + width - subWidth);
        subDrawX = subX;
        subHeight = (short) (visibleSubRows * rowHeight + 10);
        // Sits 35 pixels above the footer, higher than the main menu's 10, so it stands out over
        // it.
        subY = (short) (y + height - subHeight - footerHeight - 35);
        // Built 20 pixels taller than subHeight with a bottom strip (frame type 1); rows start 15
        // pixels below subY.
        subFrame = createFrame(borderImage, 9, 6, subWidth, subHeight + 20, backgroundColor, (byte) 1);
        // focused row frame
        subFocusFrame = createFrame(focusBorderImage, 9, 6, subWidth - 10, rowHeight, 0x8ED9EE, (byte) 1);

    }

    /**
     * Creates the pieces of a border frame: top strip, bottom strip, left
     * side, right side and the filled middle.
     * 
     * @param border full border picture 
     * @param edgeSize width of the side pieces
     * @param borderHeight height of the top and bottom strips
     * @param frameWidth frame width
     * @param frameHeight frame height
     * @param fillColor frame background
     * @param frameType 1 to also build the bottom strip, 0 to leave it out
     * @return the border frame, or null on failure
     */
    public static Image[] createFrame(Image border, int edgeSize, int borderHeight, int frameWidth,
            int frameHeight, int fillColor, byte frameType) {
        // Each piece is a mutable image drawn once here, so drawing a frame later only copies
        // images. With a 240 x 120 frame, edgeSize 9 and borderHeight 6, the strips are 222 x 6,
        // and type 0 gives 9 x 114 sides and a 222 x 114 middle, while type 1 gives 9 x 108 and
        // 222 x 108 plus a bottom strip.
        try {
            // Top header image
            Image topStrip = Image.createImage(frameWidth - (edgeSize * 2), borderHeight);
            Graphics g = topStrip.getGraphics();
            TextUtils
                    .drawTiled(
                            g,
                            border,
                            0,
                            edgeSize,
                            borderHeight,
                            0,
                            0,
                            topStrip.getWidth(),
                            topStrip.getHeight(),
                            (byte) 0);
            // Bottom header image
            Image bottomStrip = null;
            Image middleFill;
            Image leftSide;
            Image rightSide;
            // Type 1 needs two strips of borderHeight, so the sides and middle lose 2 *
            // borderHeight; type 0 loses only the top strip.
            if (frameType == 1) {
                bottomStrip = Image.createImage(topStrip.getWidth(), topStrip.getHeight());
                g = bottomStrip.getGraphics();
                TextUtils.drawTiled(g, border, 1, edgeSize, borderHeight, 0, 0, bottomStrip.getWidth(), bottomStrip.getHeight(), (byte) 0);
                // The strips, left side and right side each draw from the border picture with a
                // different index argument: 0 top, 1 bottom, 2 left, 3 right.
                middleFill = Image.createImage(frameWidth - (edgeSize * 2), frameHeight - (borderHeight * 2));
                leftSide = Image.createImage(edgeSize, frameHeight - (borderHeight * 2));
            } else {
                // bottomStrip stays null for type 0, so such a frame must be drawn with
                // drawFrame's bottom flag at 0.
                middleFill = Image.createImage(frameWidth - (edgeSize * 2), frameHeight - borderHeight);
                leftSide = Image.createImage(edgeSize, frameHeight - borderHeight);
            }
            g = middleFill.getGraphics();
            g.setColor(fillColor);
            g.fillRect(0, 0, middleFill.getWidth(), middleFill.getHeight());
            g = leftSide.getGraphics();
            TextUtils.drawTiled(g, border, 2, edgeSize, borderHeight, 0, 0, leftSide.getWidth(), leftSide.getHeight(), (byte) 1);
            rightSide = Image.createImage(leftSide.getWidth(), leftSide.getHeight());
            g = rightSide.getGraphics();
            TextUtils.drawTiled(
                    g,
                    border,
                    3,
                    edgeSize,
                    borderHeight,
                    0,
                    0,
                    rightSide.getWidth(),
                    rightSide.getHeight(),
                    (byte) 1);
            // The order here is the one drawFrame relies on: 0 top, 1 bottom, 2 left, 3 right, 4
            // middle.
            return new Image[] { topStrip, bottomStrip, leftSide, rightSide, middleFill };
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when an image cannot be made, for instance when a width or height works out to
        // zero or less, which Image.createImage rejects with an IllegalArgumentException.
        return null;
    }

    /**
     * Static, so the images are loaded once and shared by every panel and by the frames built from
     * them.
     */
    public static void loadImages() {
        borderImage = TextUtils.loadBigImage("menu_border");
        focusBorderImage = TextUtils.loadBigImage("menu_focus_border");
        cornerImages = new Image[4];
        cornerImages[0] = TextUtils.loadBigImage("menu_adom_leftup");
        cornerImages[1] = TextUtils.loadBigImage("menu_adom_leftdown");
        cornerImages[2] = TextUtils.loadBigImage("menu_adom_rightup");
        cornerImages[3] = TextUtils.loadBigImage("menu_adom_rightdown");
        focusCornerImages = new Image[4];
        focusCornerImages[0] = TextUtils.loadBigImage("menu_focus_adom_leftup");
        focusCornerImages[1] = TextUtils.loadBigImage("menu_focus_adom_leftdown");
        focusCornerImages[2] = TextUtils.loadBigImage("menu_focus_adom_rightup");
        focusCornerImages[3] = TextUtils.loadBigImage("menu_focus_adom_rightdown");
        arrowImages = new Image[4];
        arrowImages[0] = TextUtils.loadBigImage("menu_arrow_up");
        arrowImages[1] = TextUtils.loadBigImage("menu_arrow_down");
        arrowImages[2] = TextUtils.loadBigImage("menu_arrow_right");
        arrowImages[3] = TextUtils.loadBigImage("menu_arrow_right_focus");
        scrollFluteImage = TextUtils.loadBigImage("scrollbar_flute");
        scrollBlockImage = TextUtils.loadBigImage("scrollbar_block");
        // tabBackground is what initImages tiles into the header background.
        tabBackground = TextUtils.loadBigImage("tab_bg");
    }

    /**
     * Draws the menu panel.
     * 
     * @param g
     *            the Graphics
     */
    protected final void paint(Graphics g) {
        // setAutoRefresh(false) skips every layer, so a menu being rebuilt is never drawn half
        // done.
        if (!autoRefresh) {
            return;
        }
        // Later layers draw over earlier ones: the menu covers the list and banner, the footer
        // covers the menu's lower edge, and the dialog comes last over everything. An exception in
        // one layer skips the layers after it for this paint.
        try {
            drawHeader(g);
            drawScrollBar(g);
            drawTopBar(g);
            drawBanner(g);
            drawList(g);
            drawMenu(g);
            drawFooter(g);
            drawTabs(g);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks if a list of elements is shown.
     * 
     * @return true if a list is shown, false otherwise
     */
    private boolean hasList() {
        // Also drops a stale shown flag when the list items were cleared.
        if (listItems == null) {
            listShown = false;
        }
        return listShown;
    }

    /**
     * Shows or hides the list.
     * 
     * @param show
     *            do the show?
     */
    public final void setListShown(boolean show) {
        // Without items the call only clears the flag, so setListItems must come first.
        if (listItems == null) {
            listShown = false;
            return;
        }
        listShown = show;
        // Each show or hide starts again at the first row.
        listSelected = listScroll = 0;
        if (show) {
            listClipHeight = listHeight;
            listClipY = listY;
        } else {
            // Hiding discards the items and data, so getListData returns null afterwards.
            listItems = null;
            listData = null;
        }
    }

    /**
     * Handles the given key event.
     * 
     * @param eventType
     *            the event type, 0 for a key press
     * @param key
     *            the key code
     * @return true if the key was consumed
     */
    protected final boolean handleKey(byte eventType, int key) {
        // Only event type 0 is handled; other types return false. The return value tells the
        // caller whether the key was used here.
        boolean handled = false;
        switch (eventType) {
        case 0:
            // A modal panel swallows every key before banners, lists or menus see it.
            if (modal) {
                return true;
            }
            // A shown dialog or menu counts the key as handled even when no case below acts on it.
            if (dialogLines != null) {
                handled = true;
            }
            if (menuShown) {
                handled = true;
            }
            // While the banner is visible, codes other than -3, -4 and -5 are handled here: -1 and
            // 50 send event 26 and are used, and any other key is left to the caller. -3 and -4
            // are then swallowed, while -5 goes on to the switch below, where it sends the banner
            // through acceptInvite.
            if (hasBanner && bannerVisible) {
                if (key != -3 && key != -4 && key != -5) {
                    if (key != -1 && key != 50) {
                        return false;
                    }
                    if (owner != null) {
                        owner.handleEvent((byte) 26, new Boolean(false));
                    }
                    return true;
                }
                // Of these codes only -3 and -4 can reach this test, since other keys have already
                // returned.
                if (key == -3 || key == 52 || key == 54 || key == -4) {
                    return true;
                }
            }
            // For the ad line: -2 and 56 send event 28 and count as used only while the top state
            // is 59; -1 and 50 are swallowed; other keys go back to the caller. -3 and -4 are
            // swallowed too, and -5 reaches declineInvite below.
            if (hasAd && bannerActive) {
                if (key != -3 && key != -4 && key != -5) {
                    // 56 and 50 are the MIDP key codes for the digit keys 8 and 2, handled
                    // together with the negative codes -2 and -1.
                    if (key != -2 && key != 56) {
                        if (key != -1 && key != 50) {
                            return false;
                        }
                        return true;
                    }
                    if (owner != null) {
                        owner.handleEvent((byte) 28, new Boolean(false));
                    }
                    // Outside state 59 the key counts as unused even though the event has already
                    // been sent.
                    if (MainScreen.peekState() == 59) {
                        return true;
                    }
                    return false;
                }
                // Only -3 and -4 can get here, as -5 falls through to the switch.
                if (key == -3 || key == 52 || key == 54 || key == -4) {
                    return true;
                }
            }
            // An open list takes every key: -1 and -2 fall through to move the highlight, and any
            // other key, digit keys included, closes the list, with -5 first reporting the
            // highlighted row as event 10.
            if (hasList()) {
                handled = true;
                // Keys outside -1 and -2 end here, so the list cases further down only see those
                // two.
                if (key != -1 && key != -2) {
                    if (key == -5 && owner != null) {
                        owner.handleEvent((byte) 10, listItems[listSelected]);
                    }
                    setListShown(false);
                    return true;
                }
            }
            switch (key) {
            // With a dialog up, this key answers it with TRUE only when the dialog has a left
            // option; a dialog without one keeps it open.
            case -6:
                if (dialogLines != null) {
                    if (dialogLeft != null) {
                        // Captured before closing, because showMessage may bring up the next
                        // queued dialog and overwrite dialogData and pendingTitle.
                        Object sourceData = dialogData;
                        String sourceTitle = pendingTitle;
                        // A null message closes the dialog and shows whatever is queued next.
                        showMessage(null, null, null, null, 0, null);
                        if (owner != null) {
                            if (newMessage) {
                                // A dialog marked new is answered with event 33 and the flag is
                                // cleared; other dialogs use event 13. Both carry {title, answer,
                                // data}.
                                owner.handleEvent((byte) 33, new Object[] { sourceTitle, new Boolean(true), sourceData });
                                newMessage = false;
                                return true;
                            }
                            owner.handleEvent((byte) 13, new Object[] { sourceTitle, new Boolean(true), sourceData });
                        }
                        return true;
                    }
                } else if (open) {
                    // A null left label or the menu or options label opens the menu, if one is set
                    // and not already shown; any other label is reported as event 10.
                    if (leftLabel == null || leftLabel.equals(menuLabel) || leftLabel.equals(Strings.options)) {
                        if (items != null) {
                            if (!hasItems()) {
                                setMenuShown(true);
                            }
                            handled = true;
                        }
                    } else {
                        if (owner != null) {
                            owner.handleEvent((byte) 10, leftLabel);
                        }
                        handled = true;
                    }
                }
                break;
            // Mirrors the left key: it answers a dialog with FALSE through its right option,
            // closes a shown menu, or reports the right label as event 10.
            case -7:
                if (dialogLines != null) {
                    if (dialogRight != null) {
                        Object sourceData = dialogData;
                        String sourceTitle = pendingTitle;
                        showMessage(null, null, null, null, 0, null);
                        if (owner != null) {
                            if (newMessage) {
                                owner.handleEvent((byte) 33, new Object[] { sourceTitle, new Boolean(false), sourceData });
                                newMessage = false;
                                return true;
                            }
                            owner.handleEvent((byte) 13, new Object[] { sourceTitle, new Boolean(false), sourceData });
                        }
                        return true;
                    }
                } else if (open) {
                    // While the menu is shown the right label reads as the close label, so
                    // pressing it hides the menu without sending anything.
                    if (hasItems()) {
                        setMenuShown(false);
                        handled = true;
                    } else if (rightLabel != null) {
                        if (owner != null) {
                            owner.handleEvent((byte) 10, rightLabel);
                        }
                        handled = true;
                    }
                }
                break;
            // Up moves through the menu if shown, else the list; a list only gets here for -1, as
            // 50 already closed it.
            case -1:
            case 50:
                if (dialogLines == null) {
                    if (hasItems()) {
                        moveUpMenu();
                        handled = true;
                    } else if (hasList()) {
                        moveUpList();
                        handled = true;
                    }
                }
                break;
            case -2:
            case 56:
                if (dialogLines == null) {
                    if (hasItems()) {
                        moveDownMenu();
                        handled = true;
                    } else if (hasList()) {
                        moveDownList();
                        handled = true;
                    }
                }
                break;
            // 54 is the MIDP key code for digit 6; with the menu shown this opens the highlighted
            // item's submenu, if it has one.
            case -4:
            case 54:
                if (dialogLines == null) {
                    if (hasItems()) {
                        loadItem(true);
                        handled = true;
                    } else {
                        // Outside a menu the key stays unused while the panel is hidden, so the
                        // caller can act on it.
                        if (hidden) {
                            handled = false;
                        }
                    }
                }
                break;
            case -3:
            case 52:
                if (dialogLines == null) {
                    if (hasItems()) {
                        loadItem(false);
                        handled = true;
                    } else {
                        if (hidden) {
                            handled = false;
                        }
                    }
                }
                break;

            // 53 is the MIDP key code for digit 5. This carries out the highlighted menu item, and
            // then the banner and ad actions when those are active; more than one can run on the
            // same press.
            case -5:
            case 53:
                if (dialogLines == null) {
                    if (hasItems()) {
                        selectItem();
                        handled = true;
                    } else if (hasList()) {
                        confirmList();
                        handled = true;
                    }
                    // acceptInvite and declineInvite call owner without testing it for null.
                    if (hasBanner && bannerVisible) {
                        acceptInvite();
                        handled = true;
                    }
                    if (hasAd && bannerActive) {
                        declineInvite();
                        handled = true;
                    }
                }

            default:
                break;
            }
            break;
        default:
            break;
        }
        return handled;
    }

    /**
     * Total and visible content amounts last given to setScrollRange.
     */
    public final int getScrollTotal() {
        return scrollTotal;
    }

    public final int getScrollVisible() {
        return scrollVisible;
    }

    /**
     * Sends the visible banner's contact to the owner as event 32.
     */
    private void acceptInvite() {
        owner.handleEvent((byte) 32, banner);
    }

    /**
     * Sends the ad contact to the owner as event 31.
     */
    private void declineInvite() {
        owner.handleEvent((byte) 31, adBanner);
    }

    /**
     * Gets the bounds of the content area left free by the header, the
     * banners and the scroll bar.
     * 
     * @return the left, top, right and bottom values of the content area
     */
    public final short[] getHitRects() {
        // The fourth value, columnCount, is a height and not a bottom edge. For example, with y 0,
        // headerHeight 23, an ad (headerOffset 26), no banner and bottomY 304: the top is 23 + 26
        // = 49, the fourth value is 304 - 23 - 26 = 255, and 49 + 255 reaches bottomY.
        short rightBound;
        short topBound;
        short columnCount;
        // Side effect: having an ad sets headerOffset to 26, and it stays so until resetScroll
        // clears it.
        if(hasAd){
            headerOffset = 26;
        }
        // Leaves the scroll column out of the area while the bar is shown.
        rightBound = scrollActive ? scrollLeft : (short) (x + width);
        // Top mode puts the top bar's height under the header in place of the ad offset.
        if (topMode) {
            topBound = (short) (headerY + ItemListPanel.expandedRowHeight);
            if (hasBanner) {
                columnCount = (short) (bottomY - headerHeight - ItemListPanel.expandedRowHeight - bannerHeight);
            } else {
                columnCount = (short) (bottomY - headerHeight - ItemListPanel.expandedRowHeight);
            }
        } else {
            topBound = (short) (headerY + headerOffset);
            if (hasBanner) {
                columnCount = (short) (bottomY - headerHeight - headerOffset - bannerHeight);
            } else {
                columnCount = (short) (bottomY - headerHeight - headerOffset);
            }
        }
        // Returned as {left, top, right, columnCount}.
        return new short[] { x, topBound, rightBound, columnCount };
    }

    /**
     * Initializes sizes and bounds of the panel.
     */
    private void initBounds() {
        // footerHeight is the small font height plus 4; for a 12-pixel font it is 16, so bottomY
        // is y + height - 16.
        try {
            footerHeight = (short) (AppConstants.smallFontHeight + 4);
            bottomY = (short) (y + height - footerHeight);
            // Starts the labels off screen, as if the bar were closed, until setOpen(true).
            contentY = (short) (y + height - 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The track runs from 24 pixels below the header area to 24 pixels above bottomY, less the
     * banner if one is shown, leaving room for the two 24-pixel end caps. With y 0, header 23,
     * offset 26 and bottomY 304: scrollTop 73 and scrollLength 304 - 49 - 48 = 207.
     */
    private void initScrollBar() {
        try {
            scrollWidth = 18;
            // The bar is 18 pixels wide against the panel's right edge.
            scrollLeft = (short) (x + width - scrollWidth);
            if (topMode) {
                scrollTop = (short) (y + headerHeight + ItemListPanel.expandedRowHeight + 24);
                if (hasBanner) {
                    scrollLength = (short) (bottomY - bannerHeight
                            - (y + headerHeight + ItemListPanel.expandedRowHeight) - 48);
                } else {
                    scrollLength = (short) (bottomY - (y + headerHeight + ItemListPanel.expandedRowHeight) - 48);
                }
            } else {
                // Uses the header height and ad offset current at the call, so the bar must be
                // laid out again through refreshScroll when they change.
                scrollTop = (short) (y + headerHeight + headerOffset + 24);
                if (hasBanner) {
                    scrollLength = (short) (bottomY - bannerHeight - (y + headerHeight + headerOffset) - 48);
                } else {
                    scrollLength = (short) (bottomY - (y + headerHeight + headerOffset) - 48);
                }
            }
            // Puts the thumb back at the top; setScrollPos moves it afterwards.
            scrollThumbY = scrollTop;
            // create a scrollbar image
            scrollBarImage = null;
            // The track image is built once per layout by tiling index 2 of the flute picture down
            // its length.
            scrollBarImage = Image.createImage(scrollWidth, scrollLength);
            TextUtils.drawTiled(
                    scrollBarImage.getGraphics(),
                    scrollFluteImage,
                    2,
                    18,
                    24,
                    0,
                    0,
                    scrollWidth,
                    scrollLength,
                    (byte) 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds 6 pixels to the font height, so a 12-pixel font gives 18-pixel rows.
     */
    private void initRowHeight() {
        rowHeight = (short) (AppConstants.smallFontHeight + 6);
    }

    /**
     * Initializes the message dialog sizes and the message queues.
     */
    private void initLists() {
        // Dialog lines are 5 pixels apart beyond the font height.
        lineHeight = (byte) (AppConstants.smallFontHeight + 5);
        dialogX = 5;
        // A 5-pixel margin on each side: width 240 gives a 230-pixel dialog.
        dialogWidth = (short) (width - 10);
        messageQueue = new Vector();
        pendingMessages = new Vector();
    }

    /**
     * initializes images
     */
    private void initImages() {
        // Loads the header icons and tiles tabBackground across the full width once, so drawHeader
        // can copy a single image.
        try {
            clusterIconMiddle = TextUtils.loadBigImage("clustericon-middle");
            stateMiddleIcon = TextUtils.loadBigImage("state-middle");
            // Needs tabBackground from loadImages; if it is still null, the exception is caught
            // and rowBackground stays null.
            rowBackground = Image.createImage(width, tabBackground.getHeight());
            TextUtils.drawTiled(
                    rowBackground.getGraphics(),
                    tabBackground,
                    0,
                    tabBackground.getWidth(),
                    tabBackground.getHeight(),
                    0,
                    0,
                    rowBackground.getWidth(),
                    rowBackground.getHeight(),
                    (byte) 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lays out the track again and then recomputes the thumb from the stored values, keeping the
     * current position.
     */
    private void refreshScroll() {
        initScrollBar();
        setScrollTotal(scrollTotal);
        setScrollPos(scrollPos);
    }

    /**
     * For example, with scrollLength 256, total 40 and visible 10: scrollRatio 25600 / 40 = 640
     * and the thumb 256 * 10 / 40 = 64, raised to 72.
     */
    private void setScrollTotal(int total) {
        scrollTotal = (short) total;
        if (scrollTotal > scrollVisible) {
            // Calculated only when content overflows, so a total of zero never reaches this
            // division.
            scrollRatio = (short) ((scrollLength * 100) / scrollTotal);
            scrollThumb = (short) ((scrollLength * scrollVisible) / scrollTotal);
            // 72 pixels is the top and bottom 24-pixel thumb pieces plus at least 24 for the tiled
            // middle that drawScrollBar draws between them.
            if (scrollThumb < 72) {
                scrollThumb = 72;
            }
        } else {
            // All content fits, so drawScrollBar leaves the thumb out.
            scrollThumb = 0;
        }
    }

    /**
     * A negative position moves the thumb the same way as the matching positive one, while the
     * signed value is stored for getScrollPos.
     */
    public final void setScrollPos(int newScrollPos) {
        // With the example figures above, position 15 gives scrollThumbY 73 + 15 * 640 / 100 =
        // 169.
        int newPos = Math.abs(newScrollPos);
        scrollPos = (short) newScrollPos;
        // Because the ratio is based on the whole track, the thumb could pass the track's end; the
        // limit below keeps it inside.
        scrollThumbY = (short) (scrollTop + (newPos * scrollRatio) / 100);
        if (newPos <= 0) {
            scrollThumbY = scrollTop;
        }
        // The lowest thumb top that keeps the thumb on the track: 73 + 207 - 72 = 208 in the
        // example.
        short limit = (short) (scrollTop + scrollLength - scrollThumb);
        // The thumb is pinned to the end once the position reaches the last page (total - visible)
        // or the computed top passes the limit.
        if ((newPos >= scrollTotal - scrollVisible) || (scrollThumbY >= limit)) {
            scrollThumbY = limit;
        }
    }

    public final int getScrollPos() {
        return scrollPos;
    }

    /**
     * Draws the bar only while scrollActive is set. The ItemListPanel selection values are cleared
     * at the end of every paint, so the list has to record them again before each paint.
     */
    private void drawScrollBar(Graphics g) {
        if (scrollActive) {
            // Draw scrollbar
            if (scrollThumb > 0) {
                g.setColor(backgroundColor);
                // Clears a 24-pixel column from one cap above the track to one cap below it before
                // drawing.
                g.fillRect(scrollLeft, scrollTop - 24, 24, scrollLength + 24 + 24);
                g.setColor(backgroundColor);
                g.drawImage(scrollBarImage, scrollLeft, scrollTop, 0);
                TextUtils.drawAligned(g, scrollBlockImage, scrollLeft, scrollThumbY,
                        0, 18, 24, 0);
                // The thumb is drawn as a top piece, a tiled middle of scrollThumb - 48 pixels and
                // a bottom piece, then the caps at both ends of the track.
                TextUtils.drawTiled(g, scrollBlockImage, 2, 18, 24, scrollLeft,
                        scrollThumbY + 24, 18, scrollThumb - 48, (byte) 1);
                TextUtils.drawAligned(g, scrollBlockImage, scrollLeft, scrollThumbY + scrollThumb - 24,
                        1, 18, 24, 0);
                TextUtils.drawAligned(g, scrollFluteImage, scrollLeft, scrollTop - 24,
                        0, 18, 24, 0);
                TextUtils.drawAligned(g, scrollFluteImage, scrollLeft, scrollTop + scrollLength,
                        1, 18, 24, 0);
            } else {
                // Without a thumb, the column is cleared and, if the list recorded a highlighted
                // row without details, the highlight colour is painted across the column so the
                // row's highlight reaches the panel edge.
                g.setColor(backgroundColor);
                g.fillRect(scrollLeft, scrollTop - 24, scrollWidth, scrollLength + 48);
                if ((ItemListPanel.selectionHeight != 0) && (!ItemListPanel.detailsDrawn)) {
                    g.setColor(0x8FD9F4);
                    g.fillRect(scrollLeft, ItemListPanel.selectionY, scrollWidth, ItemListPanel.selectionHeight);
                }

            }
        }
        // Resets the shared selection values after every paint, whether or not the bar is active.
        ItemListPanel.selectionHeight = 0;
        ItemListPanel.selectionY = 0;
        ItemListPanel.detailsDrawn = false;
    }

    /**
     * A non-null value enables setHeader's height, setScrollOffset and the tab blinking.
     */
    public Object[] headerData;

    /**
     * 23 once setHeader receives header data, 0 before; the content area and scroll track start
     * below it.
     */
    public short headerHeight;
    /**
     * 26 while an ad line is shown under the header, else 0; set by getHitRects and cleared by
     * resetScroll.
     */
    private short headerOffset;
    private String headerText;
    private Image headerIcon;
    /**
     * 100 and 99 draw the application icon; 0 or more draws that index of headerIcon before the
     * text; -1 draws the text centred.
     */
    private short headerIconIndex;
    private short iconWidth;
    private short iconHeight;
    /**
     * Top of the area under the header, normally y plus the header height; the ad line is drawn
     * there.
     */
    private short headerY;
    /**
     * Header scroll value; setScrollOffset keeps it equal to headerScrollPos.
     */
    public short headerScroll;

    /**
     * Static, set by loadImages, and shared by all panels.
     */
    private static Image tabBackground;
    public short headerScrollPos = 0;
    private Image clusterIconMiddle;
    private Image stateMiddleIcon;

    /**
     * Draws the header row with its title and icons.
     * 
     * @param g
     *            the Graphics
     */
    private void drawHeader(Graphics g) {
        // Copies the prebuilt row background and then draws one of three header layouts chosen by
        // headerIconIndex, followed by the ad line when there is an ad and top mode is off.
        try {
            g.setFont(AppConstants.smallFont);
            g.drawImage(rowBackground, x, y, 0);
            g.setColor(0xFFFFFF);
            // Both special indexes show the application icon at the left, vertically centred in
            // the header.
            if (headerIconIndex == 100 || headerIconIndex == 99) {
            	// Draw the application icon
                TextUtils.drawAligned(g, MainScreen.iconImage, x, y + (headerHeight - MainScreen.iconImage.getHeight()) / 2,
                        0, MainScreen.iconImage.getWidth(), MainScreen.iconImage.getHeight(), 0);
                
                // Index 99 adds cluster and state icons at the right, only while
                // settings.forceSend is set; index 100 may show the blink icon instead.
                if (headerIconIndex == 99) {
                	// Draw cluster icon
                    if (MainScreen.settings.forceSend) {
                        byte clusterStatus = MainScreen.settings.pollMode;
                        // The icon is treated as square, its height used as its width, and set 5
                        // pixels from the right edge.
                        int baseX = (width - clusterIconMiddle.getHeight()) - 5;
                        // pollMode 6 selects index 5 of the cluster strip; any other value selects
                        // index 4.
                        if (clusterStatus != 6) {
                            TextUtils.drawImageCell(clusterIconMiddle, baseX, y + 3, clusterIconMiddle.getHeight(), clusterIconMiddle.getHeight(), 4, g);
                        }
                        if (clusterStatus == 6) {
                            TextUtils.drawImageCell(clusterIconMiddle, baseX, y + 3, clusterIconMiddle.getHeight(), clusterIconMiddle.getHeight(), 5, g);
                        }
                        // The state icon is placed at the cluster icon's centre point.
                        int centerY = (y + 3) + clusterIconMiddle.getHeight() / 2;
                        int centerX = baseX + clusterIconMiddle.getHeight() / 2;
                        
                        // pollMode 1 and 4 use state index 1; 2, 3 and 5 use index 0; any other
                        // value draws no state icon.
                        if (clusterStatus == 1 || clusterStatus == 4) {
                            TextUtils.drawImageCell(stateMiddleIcon, centerX, centerY, stateMiddleIcon.getHeight(), stateMiddleIcon.getHeight(), 1, g);
                        } else if (clusterStatus == 2 || clusterStatus == 5 || clusterStatus == 3) {
                            TextUtils.drawImageCell(stateMiddleIcon, centerX, centerY, stateMiddleIcon.getHeight(), stateMiddleIcon.getHeight(), 0, g);
                        }
                    }
                } else if (blinkIndex != -1 && MainScreen.peekState() != 70) {
                	// Draw notice blinking
                    TextUtils.drawAligned(g, headerIcon, x + width - iconWidth - 2, y + (headerHeight - iconHeight) / 2, blinkIndex, iconWidth, iconHeight, 0);
                }
            } else if (headerIconIndex > -1) {
                // Draw a leading icon as row header
                TextUtils.drawAligned(g, headerIcon, x + 2, y + (headerHeight - iconHeight) / 2,
                        headerIconIndex, iconWidth, iconHeight, 0);
                // Draw a text after the header icon
                Emoticons.drawText(g, headerText, (x + 2) + iconWidth + 2, y + (headerHeight - AppConstants.smallFontHeight) / 2, width - 18, false, true);
                // Draw the blinking icon at the right
                if (blinkIndex != -1 && MainScreen.peekState() != 70) {
                    TextUtils.drawAligned(g, headerIcon, x + width - iconWidth - 2, y
                            + (headerHeight - iconHeight) / 2, blinkIndex, iconWidth, iconHeight, 0);
                }
            } else {
                // Draw classic header without icon
                g.drawString(headerText, x + width / 2, y + (headerHeight - AppConstants.smallFontHeight) / 2,
                        Graphics.TOP | Graphics.HCENTER);
            }
            // Top mode and the no-ad case end here; the ad line is drawn only below a normal
            // header.
            if (topMode || !hasAd) {
                return;
            }
            drawAdText(g);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the list.
     * 
     * @param g
     *            the Graphics
     */
    private void drawList(Graphics g) {
        // The font is set even when no list is shown, so later layers inherit it.
        g.setFont(AppConstants.smallFont);

        // listShown is read directly here, while key handling goes through hasList.
        if (!listShown) {
            return;
        }

        // Clipped to the list's own area; the clip is put back to the whole panel at the end.
        g.setClip(listX, listClipY, listWidth, listClipHeight);

        // Rows start 15 pixels below listY, inside the frame's top strip and padding.
        drawFrame(g, cornerImages, listFrame, listX, listY, (byte) 1);
        for (int i = 0; i < listVisibleRows; i++) {
            // The focus frame marks the row whose absolute index equals listSelected.
            if ((i + listScroll) == listSelected) {
                drawFrame(g, focusCornerImages, listFocusFrame, listX + 5, listY + rowHeight * i + 15, (byte) 1);
                g.setColor(0);
            } else {
                g.setColor(0);
            }
            // Each row is centred; with rowHeight 18 and a 12-pixel font, row 0's text top is at
            // listY + 3 + 15 = listY + 18.
            g.drawString(listItems[i + listScroll].toString(), listX + listWidth / 2, listY
                    + (rowHeight - AppConstants.smallFontHeight) / 2 + i * rowHeight + 15, Graphics.TOP | Graphics.HCENTER);
        }
        // Arrows only appear when the list has more rows than fit: down while rows remain below,
        // up while rows are hidden above.
        if (listVisibleRows < listItems.length) {
            if ((listScroll + listVisibleRows) < listItems.length) {
                g.drawImage(arrowImages[1], listX + (listWidth - arrowImages[1].getWidth()) / 2, listClipY
                        + listHeight - 9, 0);
            }
            if (listScroll > 0) {
                g.drawImage(arrowImages[0], listX + (listWidth - arrowImages[0].getWidth()) / 2, listClipY, 0);
            }
        }
        // Sets the clip to the panel bounds and not to the clip in force before.
        g.setClip(x, y, width, height);
    }

    /**
     * Draws the menu.
     * 
     * @param g
     *            Graphics
     */
    private void drawMenu(Graphics g) {
        // The font is set even when the menu is hidden, for the footer and dialog drawn after.
        g.setFont(AppConstants.smallFont);
        if (!menuShown) {
            return;
        }
        // The frame starts 5 pixels above itemY, that is 10 above menuY, and is drawn without a
        // bottom strip, as it was built with frame type 0.
        drawFrame(g, cornerImages, menuFrame, menuX, itemY - 5, (byte) 0);
        for (int i = 0; i < visibleRows; i++) {
            if ((i + menuScroll) == selectedIndex) {
                // In the earlier example (itemY 189), the first row's focus frame is at 199 and
                // its text at 189 + 3 + 10 = 202.
                drawFrame(g, focusCornerImages, menuFocusFrame, menuX + 5, itemY + rowHeight * i + 10, (byte) 1);
                g.setColor(0);
            } else {
                g.setColor(0);
            }
            // Titles are drawn left-aligned 10 pixels in from the menu's edge.
            g.drawString(items[i + menuScroll][1].toString(), menuX + 10, itemY + (rowHeight - AppConstants.smallFontHeight) / 2
                    + i * rowHeight + 10, 0);
            // Items with a submenu get a right arrow at the right edge, in its focused form on the
            // highlighted row.
            if (items[i + menuScroll][0] != null) {
                Image arrow;
                if ((i + menuScroll) == selectedIndex) {
                    arrow = arrowImages[3];
                } else {
                    arrow = arrowImages[2];
                }
                // Anchored by its right side and vertical centre, 6 pixels in from the menu's
                // right edge.
                g.drawImage(arrow, menuX + menuWidth - 6, itemY + rowHeight / 2 + i * rowHeight + 10,
                        Graphics.VCENTER | Graphics.RIGHT);
            }
        }
        // Scroll arrows show only when the menu has more items than visible rows.
        if (visibleRows < items.length) {
            if ((menuScroll + visibleRows) < items.length) {
                // The down arrow sits 5 pixels below the rows and the up arrow 2 pixels above
                // itemY.
                g.drawImage(arrowImages[1], menuX + (menuWidth - arrowImages[1].getWidth()) / 2, itemY + menuHeight + 5, 0);
            }
            if (menuScroll > 0) {
                g.drawImage(arrowImages[0], menuX + (menuWidth - arrowImages[0].getWidth()) / 2, itemY - 2, 0);
            }
        }
        // The submenu is drawn last so that it covers the main menu rows under it.
        if (!subOpen) {
            return;
        }
        // Draw a sub-menu, if shown
        drawFrame(g, cornerImages, subFrame, subDrawX, subY, (byte) 1);
        // items
        for (int i = 0; i < visibleSubRows; i++) {
            if ((i + subScroll) == subSelectedIndex) {
                drawFrame(g, focusCornerImages, subFocusFrame, subDrawX + 5, subY + i * rowHeight + 15, (byte) 1);
                g.setColor(0);
            } else {
                g.setColor(0);
            }
            g.drawString(subItems[i + subScroll].toString(), subDrawX + 9, subY
                    + (rowHeight - AppConstants.smallFontHeight) / 2 + i * rowHeight + 15, 0);
        }
        // Same arrow rules as the main menu, placed against the submenu frame.
        if (visibleSubRows < subItems.length) {
            if ((subScroll + visibleSubRows) < subItems.length) {
                g.drawImage(arrowImages[1], subDrawX + (subWidth - arrowImages[1].getWidth()) / 2, subY
                        + subHeight + 10, 0);
            }
            if (subScroll > 0) {
                g.drawImage(arrowImages[0], subDrawX + (subWidth - arrowImages[0].getWidth()) / 2, subY + 3, 0);
            }
        }
    }

    /**
     * Draws the footer.
     * 
     * @param g
     *            the Graphics
     */
    private void drawFooter(Graphics g) {
        // Paints a gradient band over the bottom footerHeight pixels, a separator line at its top,
        // and then the labels. With a 12-pixel font the band is 16 pixels: 8 strips of 2 pixels,
        // each 4 brighter per channel.
        g.setFont(AppConstants.smallFont);
        // Footer background
        int initialColor = g.getColor();

        // The band's top is height - (font + 4), measured from 0 rather than from y.
        drawGradient(
                g,
                height - (AppConstants.smallFontHeight + 4),
                AppConstants.smallFontHeight + 4,
                borderRed,
                borderGreen,
                borderBlue,
                4,
                4,
                4,
                2,
                separatorColor);

        g.setColor(separatorColor);
        // The previous colour is restored after the line so the labels start from it.
        g.drawLine(0, height - (AppConstants.smallFontHeight + 4), width, height - (AppConstants.smallFontHeight + 4));
        g.setColor(initialColor);

        // With the bar open and a 12-pixel font this is bottomY + 4, so 12-pixel labels end at the
        // panel's bottom edge.
        int labelY = contentY + (footerHeight - AppConstants.smallFontHeight);
        // A shown list replaces both labels with only the close label at the right.
        if (listShown) {
            // Draw close label
            drawShadowText(
                    g,
                    Strings.close,
                    width - 2,
                    labelY,
                    0xFFFFFF,
                    0,
                    1,
                    backgroundColor,
                    Graphics.RIGHT | Graphics.TOP);
            return;
        }
        // Draw the left and right label
        if (leftLabel != null) {
            // Every call here passes style 0, so only the white text is drawn, with no shadow.
            drawShadowText(
                    g,
                    leftLabel,
                    2,
                    labelY,
                    0xFFFFFF,
                    0,
                    1,
                    backgroundColor,
                    0);
        }
        if (rightLabel != null) {
            drawShadowText(
                    g,
                    rightLabel,
                    width - 2,
                    labelY,
                    0xFFFFFF,
                    0,
                    1,
                    backgroundColor,
                    Graphics.RIGHT | Graphics.TOP);
        }
    }

    /**
     * Draws the banner.
     * 
     * @param g
     *            the Graphics
     */
    private void drawBanner(Graphics g) {
        // Clears the banner strip and draws the contact's avatar centred on the screen; when
        // bannerVisible is set, it first paints a light panel with a border and puts a boxed
        // notice, chosen by the contact's level, over the avatar.
        if (!hasBanner) {
            return;
        }

        // bannerY, bannerWidth and bannerHeight are read here as they are held on the panel.
        g.setColor(backgroundColor);
        g.fillRect(x, bannerY, bannerWidth, bannerHeight);

        // Only the visible state adds the notice; otherwise only the avatar is drawn.
        if (bannerVisible) {
            g.setColor(0xF2F5FF);
            g.fillRect(x + 2, bannerY + 2, bannerWidth - 4, bannerHeight - 4);
            g.setColor(0x8495CA);
            g.drawRect(x, bannerY, bannerWidth, bannerHeight);
            g.setColor(0, 0, 0);
            // Centred on the whole screen width and on the banner's middle row.
            g.drawImage(banner.avatar, MainScreen.screenWidth >> 1, bannerY + (bannerHeight >> 1),
                    Graphics.HCENTER | Graphics.VCENTER);
            // Levels 0 and 3 have their own notices and 1 and 2 share one; any other level leaves
            // the text empty and draws only a small empty box.
            String msg = "";
            if (banner.level == 0) {
                msg = Strings.levelZeroNotice;
            } else if (banner.level == 3) {
                msg = Strings.levelThreeNotice;
            } else if ((banner.level == 2) || (banner.level == 1)) {
                msg = Strings.lowLevelNotice;
            }
            g.setColor(255, 255, 225);
            // d1 and d2 are the top-left of the text; the box reaches 5 pixels past it on every
            // side.
            int d1 = (width - AppConstants.smallFont.stringWidth(msg)) >> 1;
            int d2 = (bannerY + ((bannerHeight - AppConstants.smallFontHeight) >> 1));
            g.fillRect(d1 - 5, d2 - 5, AppConstants.smallFont.stringWidth(msg) + 10, AppConstants.smallFontHeight + 10);
            g.setColor(0, 0, 0);
            g.drawRect(d1 - 5, d2 - 5, AppConstants.smallFont.stringWidth(msg) + 10, AppConstants.smallFontHeight + 10);
            g.setColor(0, 0, 0);
            g.drawString(msg, width >> 1, d2 + AppConstants.smallFontHeight, Graphics.HCENTER | Graphics.BOTTOM);
        } else {
            g.drawImage(banner.avatar, MainScreen.screenWidth >> 1, bannerY + (bannerHeight >> 1),
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Draws text with an optional drop shadow.
     * 
     * @param g
     *            the Graphics
     * @param text
     *            the text
     * @param x
     *            the x coordinate
     * @param y
     *            the y coordinate
     * @param color
     *            the main color
     * @param style
     *            the shadow style, 3 for a drop shadow
     * @param shadowSize
     *            the size of the shadow
     * @param shadowColor
     *            the shadow color
     * @param anchor
     *            the anchor
     */
    private static void drawShadowText(Graphics g, String text, int x, int y, int color,
            int style, int shadowSize, int shadowColor,
            int anchor) {
        // Draw shadow, if necessary
        g.setColor(shadowColor);
        // Only style 3 draws the shadow copy, offset down and right by shadowSize, before the main
        // text.
        switch (style) {
        case 3:
            g.drawString(text, x + shadowSize, y + shadowSize, anchor);
            break;
        default:
            break;
        }
        // Real text
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws the message dialog.
     * 
     * @param g
     *            the Graphics
     */
    private void drawTabs(Graphics g) {
        // Draws the message dialog: a framed box with one string per wrapped line and the left and
        // right option texts along its bottom. Nothing is drawn while no dialog is set or the
        // frame could not be built.
        if (dialogLines == null) {
            return;
        }
        // createFrame returns null on failure, and drawFrame cannot work without the pieces.
        if (cornerImages == null || dialogFrame == null) {
            return;
        }
        g.setFont(AppConstants.smallFont);
        drawFrame(g, cornerImages, dialogFrame, dialogX, dialogY, (byte) 1);

        // Lines start 10 pixels inside the frame and are lineHeight apart.
        for (int i = 0; i < dialogLines.length; i++) {
            g.setColor(0);
            g.drawString(dialogLines[i], dialogX + 10, dialogY + i * lineHeight + 10, 0);
        }
        g.setColor(0);
        // For example, with 3 lines and a 12-pixel font: lineHeight 17, dialogHeight 17 * 3 + 20 +
        // 12 + 5 = 88, and the options are drawn 71 pixels below dialogY.
        int textY = dialogY + dialogHeight - AppConstants.smallFontHeight - 5;
        if (dialogLeft != null) {
            g.drawString(dialogLeft, dialogX + 10, textY, 0);
        }
        if (dialogRight != null) {
            // The right button text ends 10 pixels inside the frame.
            g.drawString(dialogRight, dialogX + dialogWidth - 10, textY, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Draws a frame built by createFrame with its corner images.
     * 
     * @param g
     *            Graphics
     * @param cornerImages
     *            the four corner images
     * @param dialogletFrame
     *            the frame pieces
     * @param x_o
     *            left coordinate
     * @param y_o
     *            top coordinate
     * @param paramByte
     *            1 to also draw the bottom edge
     */
    public static void drawFrame(Graphics g, Image[] cornerImages, Image[] dialogletFrame, int x_o, int y_o,
            byte paramByte) {
        // Draws the middle first and the corners last so that they cover the ends of the strips.
        // With edgeSize 9 and borderHeight 6, the middle goes at (x_o + 9, y_o + 6) and the right
        // side at x_o + 9 plus the top strip's width.
        g.drawImage(dialogletFrame[4], x_o + dialogletFrame[2].getWidth(), y_o + dialogletFrame[0].getHeight(), 0);
        g.drawImage(dialogletFrame[0], x_o + dialogletFrame[2].getWidth(), y_o, 0);
        // The bottom strip is only drawn for the bottom flag 1; frames built with type 0 have no
        // bottom strip to draw.
        if (paramByte == 1) {
            g.drawImage(dialogletFrame[1], x_o + dialogletFrame[3].getWidth(), y_o + dialogletFrame[0].getHeight()
                    + dialogletFrame[2].getHeight(), 0);
        }
        // The left side sits under the top-left corner and the right side just past the end of the
        // top strip.
        g.drawImage(dialogletFrame[2], x_o, y_o + dialogletFrame[0].getHeight(), 0);
        g.drawImage(dialogletFrame[3], x_o + dialogletFrame[2].getWidth() + dialogletFrame[0].getWidth(), y_o
                + dialogletFrame[0].getHeight(), 0);
        // Corners 0 and 2 cap the top strip's ends; 1 and 3 cap the bottom ones only when the
        // bottom edge is drawn.
        g.drawImage(cornerImages[0], x_o, y_o, 0);
        g.drawImage(cornerImages[2], x_o + dialogletFrame[2].getWidth() + dialogletFrame[0].getWidth(), y_o, 0);
        if (paramByte == 1) {
            g.drawImage(cornerImages[1], x_o, y_o + dialogletFrame[0].getHeight() + dialogletFrame[2].getHeight(), 0);
            g.drawImage(cornerImages[3], x_o + dialogletFrame[2].getWidth() + dialogletFrame[0].getWidth(), y_o
                    + dialogletFrame[0].getHeight() + dialogletFrame[2].getHeight(), 0);
        }
    }

    /**
     * Shows a message dialog, or closes the current one when message is null.
     * 
     * @param title
     *            the title
     * @param message
     *            the message
     * @param labelA
     *            the left label
     * @param labelB
     *            the right label
     * @param timeout
     *            time in milliseconds after which the message is hidden, or 0
     *            or less to queue it until it is answered
     * @param data
     *            data to be passed when a button is clicked
     */
    public final synchronized void showMessage(String title, String message, String labelA, String labelB,
            int timeout, Object data) {
        // Synchronized with the timer branch of onTimer, so a timed message expiring cannot race a
        // new one. Any running timer is cancelled first, so a new message always replaces a timed
        // one.
        boolean timed = messageTimer != null;
        if (messageTimer != null) {
            messageTimer.cancel();
            messageTimer = null;
        }
        // A timed message is shown without being queued; an untimed one is queued and shown at
        // once as well.
        if (message != null) {
            // A timeout of 0 or less queues the message until it is answered.
            if (timeout <= 0) {
                if (showingPending) {
                    showingPending = false;
                    newMessage = true;
                    // The same text already queued is moved rather than added twice: its old entry
                    // is removed and the new one goes to the front.
                    for (int i = 0; i < pendingMessages.size(); i++) {
                        Object[] dialogItem = (Object[]) pendingMessages.elementAt(i);
                        if (message.equals(dialogItem[2])) {
                            pendingMessages.removeElementAt(i);
                            break;
                        }
                    }
                    // The current screen state is recorded so that refreshMessages later shows
                    // this entry only in that state.
                    Object[] itemData = { new Byte(MainScreen.peekState()), title, message, labelA, labelB, data };
                    pendingMessages.insertElementAt(itemData, 0);
                } else {
                    for (int i = 0; i < messageQueue.size(); i++) {
                        Object[] dialogItem = (Object[]) messageQueue.elementAt(i);
                        if (message.equals(dialogItem[2])) {
                            messageQueue.removeElementAt(i);
                            break;
                        }
                    }
                    Object[] itemData = { new Byte(MainScreen.peekState()), title, message, labelA, labelB, data };
                    messageQueue.insertElementAt(itemData, 0);
                }
            } else {
                // When the timer fires, onTimer calls refreshMessages, which shows the front of
                // the queues or closes the dialog.
                messageTimer = new Timer();
                // A new String object on purpose: onTimer compares ids by identity, so a tick
                // carrying an earlier timer's id object does not close this message.
                messageTimerId = new String("msgTimer");
                messageTimer.schedule(new CallbackTask(this, messageTimerId), timeout);
            }
            // Shows the dialog right away in both the timed and the queued case.
            setDialog(title, message, labelA, labelB, data);
        } else {
            // A null message closes the shown dialog; a queued one is removed from the front,
            // pending messages first, then whatever is queued next is shown.
            if (timed) {
                // The timed dialog was never queued, so no entry is removed.
            } else if (!pendingMessages.isEmpty()) {
                pendingMessages.removeElementAt(0);
            } else if (!messageQueue.isEmpty()) {
                messageQueue.removeElementAt(0);
            }
            refreshMessages();
        }
    }

    /**
     * Checks if some menu items are shown.
     * 
     * @return true if a menu is shown, false otherwise
     */
    private boolean hasItems() {
        // Also drops a stale shown flag once the items are gone.
        if (items == null) {
            menuShown = false;
        }
        return menuShown;
    }

    /**
     * Selects an item and opens its submenu or carries out its action.
     */
    private void selectItem() {
        // With no submenu open, the highlighted item either opens its submenu or, when it has
        // none, is reported as event 10 with its title; with a submenu open, the highlighted
        // submenu entry is reported. The menu then closes unless menuAlwaysShown is set.
        if (!subOpen) {
            // Open submenu or carry out action
            if (!loadItem(true)) {
                // Carries out the menu item action
                if (owner != null) {
                    // Sends the title, the item's second element, rather than its index.
                    owner.handleEvent((byte) 10, items[selectedIndex][1]);
                }
                if (!menuAlwaysShown) {
                    setMenuShown(false);
                }
            }
        } else {
            // Carries out the submenu item action
            if (owner != null) {
                // Sends the submenu entry itself, as it was given in the item's submenu array.
                owner.handleEvent((byte) 10, subItems[subSelectedIndex]);
            }
            if (!menuAlwaysShown) {
                setMenuShown(false);
            }
        }
    }

    /**
     * Moves the list highlight up; from the first row it wraps to the last row.
     */
    private void moveUpList() {
        if (listSelected > 0) {
            // Scroll menu items
            if ((listScroll > 0) && (listSelected <= listScroll)) {
                listScroll--;
            }
            // Change selection
            listSelected--;
        } else {
            // roll to bottom
            listSelected = (short) (listItems.length - 1);
            // For example, 8 rows with 5 visible wrap to selection 7 and scroll 3, so the last row
            // is at the bottom of the list.
            listScroll = (short) (listItems.length - listVisibleRows);
        }
    }

    /**
     * Moves the list highlight down, wrapping from the last row back to the first.
     */
    private void moveDownList() {
        if (listSelected < (listItems.length - 1)) {
            // Scroll menu items
            if (listSelected >= (listScroll + listVisibleRows - 1)) {
                listScroll++;
            }
            // Change selection
            listSelected++;
        } else {
            // roll to top
            listSelected = listScroll = 0;
        }
    }

    /**
     * In a submenu the highlight stops at the first row; in the main menu it wraps to the last
     * item.
     */
    private void moveUpMenu() {
        if (subOpen) {
            if (subSelectedIndex > 0) {
                // Scroll menu items
                if ((subScroll > 0) && (subSelectedIndex <= subScroll)) {
                    subScroll--;
                }
                // Change selection
                subSelectedIndex--;
            }
        } else {
            if (selectedIndex > 0) {
                // Scroll menu items
                if ((menuScroll > 0) && (selectedIndex <= menuScroll)) {
                    menuScroll--;
                }
                // Change selection
                selectedIndex--;
            } else {
                // roll to bottom
                selectedIndex = (short) (items.length - 1);
                // Shows the last visible-rows items, so the wrapped highlight lands on the bottom
                // row.
                menuScroll = (short) (items.length - visibleRows);
            }
        }
    }

    /**
     * In a submenu the highlight stops at the last row; in the main menu it wraps to the first
     * item.
     */
    private void moveDownMenu() {
        if (subOpen) {
            if (subSelectedIndex < (subCount - 1)) {
                // Scroll menu items
                if (subSelectedIndex >= (subScroll + visibleSubRows - 1)) {
                    subScroll++;
                }
                // Change selection
                subSelectedIndex++;
            }
        } else {
            // Uses items.length, as the main menu has no separate count.
            if (selectedIndex < (items.length - 1)) {
                // Scroll menu items
                if (selectedIndex >= (menuScroll + visibleRows - 1)) {
                    menuScroll++;
                }
                // Change selection
                selectedIndex++;
            } else {
                // roll to top
                selectedIndex = menuScroll = 0;
            }
        }
    }

    /**
     * Reports the highlighted row as event 10 and then hides the list, which drops its items and
     * data.
     */
    private void confirmList() {
        if (owner != null) {
            owner.handleEvent((byte) 10, listItems[listSelected]);
        }
        setListShown(false);
    }

    /**
     * Header data is required for the header to take any height: with it headerHeight becomes 23,
     * while without it the icon and data are stored and the height is unchanged. w and h give the
     * size of each index in headerIcon.
     */
    public final void setHeader(Object[] headerData2, Image headerIcon, int w, int h, boolean setScroll) {
        headerData = null;
        headerData = headerData2;
        this.headerIcon = null;
        this.headerIcon = headerIcon;
        if (headerData2 != null) {
            // The 23-pixel header is fixed and not taken from the background image.
            headerHeight = 23;
            tabBackground.getHeight();
            // setScroll resets the header scroll to 0 and reapplies it, which also sets headerY.
            if (setScroll) {
                headerScrollPos = 0;
                headerScroll = 0;
            }

            iconWidth = (short) w;
            iconHeight = (short) h;
            if (setScroll) {
                setScrollOffset(headerScrollPos);
            }
        }
    }

    /**
     * Ignored while no header data is set; otherwise stores the offset and puts headerY just under
     * the 23-pixel header.
     */
    public final void setScrollOffset(int offset) {
        try {
            if (headerData != null) {
                headerScrollPos = (short) offset;
                headerScroll = headerScrollPos;
                // Fixed to the header height, whatever the offset value.
                headerY = (short) (y + 23);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the ad offset and puts the content top right under the header.
     */
    private void resetScroll() {
        headerOffset = 0;
        headerY = (short) (y + headerHeight);
    }

    /**
     * An index of -1 gives the centred text header; see headerIconIndex for the other values.
     */
    public final void setHeaderIcon(String title, int iconIndex) {
        headerIconIndex = (short) iconIndex;
        headerText = title;
        headerY = (short) (y + headerHeight);
    }

    /**
     * Attaches or removes the ad contact; null also turns off its active state, so the ad key
     * branch and ad line stop.
     */
    public final void setBanner(Contact banner2) {
        adBanner = banner2;

        if (banner2 == null) {
            hasAd = false;
            bannerActive = false;
        } else {
            hasAd = true;
        }
    }

    /**
     * Scrolls only when the text is wider than its area. For example, with x 0 (adTextX 28) and
     * width 240, the area is 212; a 300-pixel text scrolls 88 pixels, so after a 1-second wait and
     * at 2 pixels each 200 ms it takes 45 ticks before starting over.
     */
    public final void startAdScroll() {
        if (adBanner != null) {
            String adTextString = adBanner.source;
            // The area runs from adTextX to the panel's right edge.
            adAreaWidth = width - adTextX;
            adTextWidth = AppConstants.boldSmallFont.stringWidth(adTextString);
            // Text that fits stops any running scroll and returns the offset to 0.
            if (adTextWidth <= adAreaWidth) {
                stopAdScroll();
            } else {
                if (adTimer != null) {
                    adTimer.cancel();
                    adTimer = null;
                }
                adScrollOffset = 0;
                adTimer = new Timer();
                // Waits 1000 ms before the first tick so the start of the text can be read, then
                // ticks every 200 ms.
                adTimer.schedule(new CallbackTask(this, "adTimer"), 1000, 200);
            }
        }
    }

    /**
     * Static like adTimer, so it stops the ad scroll for every panel.
     */
    public static void stopAdScroll() {
        if (adTimer != null) {
            adTimer.cancel();
            adTimer = null;
        }
        adScrollOffset = 0;
    }

    /**
     * Attaches or removes the banner contact; null also clears the visible state, so drawBanner
     * and the banner key branch stop.
     */
    private void setBannerData(Contact data) {
        banner = data;
        if (banner == null) {
            hasBanner = false;
            bannerVisible = false;
        } else {
            hasBanner = true;
        }
    }

    /**
     * Starts back at position 0 and rebuilds the track with the new amounts.
     */
    public final void setScrollRange(int total, int visible) {
        scrollVisible = (short) visible;
        scrollTotal = (short) total;
        scrollPos = 0;
        refreshScroll();
    }

    /**
     * Sets the left label. If menu items are set, they are dropped; with a
     * null label a single item's first element becomes the left label.
     * 
     * @param leftLabel
     *            the new left label
     */
    public final void setLeftLabel(String leftLabel) {
        // Any change while menu items are set drops the items through setItems(null), so the left
        // key stops opening a menu. A null label also clears savedRightLabel, so the right label
        // stays as it is.
        if ((items != null) && (leftLabel == null)) {
            // With a single item, the left label is taken from that item's first element.
            if (items.length == 1) {
                this.leftLabel = (String) items[0][0];
            } else {
                this.leftLabel = null;
            }
            savedRightLabel = null;
            setItems(null);
        } else if ((items != null) && (leftLabel != null)) {
            this.leftLabel = leftLabel;
            setItems(null);
        } else {
            this.leftLabel = leftLabel;
        }
    }

    /**
     * Sets the items of a pop-up list and lays it out, or hides the list when
     * the items are null.
     * 
     * @param items
     *            the array of strings to show
     * @param data
     *            user data to attach to the list
     */
    public final void setListItems(String[] items, Object data) {
        // Only lays the list out; setListShown(true) must follow to show it. A null array hides
        // any shown list.
        listItems = items;
        listData = data;
        // The items are stored before showing because setListShown ignores a show request while
        // listItems is null.
        if (listItems != null) {
            layoutList();
        } else {
            setListShown(false);
        }
    }

    /**
     * Gets a previously set list's data.
     * 
     * @return the data or null if no data was specified or if no list was shown
     */
    public final Object getListData() {
        return listData;
    }

    /**
     * Lays out the list.
     */
    private void layoutList() {
        // Centres the list on the panel. For example, 3 rows with an 80-pixel longest item and
        // rowHeight 18 give 110 x 84, placed at x + 65 and y + 118 on a 240 x 320 panel.
        if (compact) {
            listVisibleRows = (byte) listItems.length;
        } else {
            listVisibleRows = (byte) (listItems.length < 5 ? listItems.length : 5);
        }
        // 30 pixels add 15 above and below the rows for the frame.
        listHeight = (short) (listVisibleRows * rowHeight + 30);
        int rowWidth;
        int maxWidth = 0;
        for (int i = 0; i < listItems.length; i++) {
            String item = listItems[i].toString();
            rowWidth = AppConstants.smallFont.stringWidth(item);
            maxWidth = Math.max(rowWidth, maxWidth);
        }
        // 30 pixels leave 15 on each side of the widest row.
        listWidth = (short) (maxWidth + 30);
        listX = (short) (x + (width - listWidth) / 2);
        // Built with a bottom strip (type 1), so drawList draws it with the bottom flag 1.
        listY = (short) (y + (height - listHeight) / 2);
        listFrame = createFrame(borderImage, 9, 6, listWidth, listHeight, backgroundColor, (byte) 1);
        listFocusFrame = createFrame(focusBorderImage, 9, 6, listWidth - 10, rowHeight, 0x8ED9EE, (byte) 1);
    }

    /**
     * Processes the timer.
     * 
     * @param id
     *            the timer id
     */
    public final void onTimer(Object id) {
        // Called on timer threads with the id given to each CallbackTask. A blink tick swaps the
        // icon index and repaints; once blinking is turned off, the next tick cancels the timer,
        // hides the icon and repaints.
        if (id.equals("tabItemTimer")) {
            if (tabBlinking) {
                if (tabBlinkTimer != null) {
                    if (headerData != null) {
                        // Any index other than blinkValueA, including -1, switches to blinkValueA.
                        byte temp = (byte) blinkIndex;
                        if (temp == blinkValueA) {
                            blinkIndex = blinkValueB;
                        } else {
                            blinkIndex = blinkValueA;
                        }
                        host.repaint();
                        return;
                    }
                }
            } else if (tabBlinkTimer != null) {
                // The cancel happens on the tick after setAnimating(false), so the icon can show
                // for one more interval.
                tabBlinkTimer.cancel();
                tabBlinkTimer = null;
                blinkIndex = -1;
                host.repaint();
                return;
            }
        } else if (id.equals("msgTimer")) {
            // Shares showMessage's lock, so a timed message cannot be replaced between the check
            // and the close.
            synchronized (this) {
                // Identity with messageTimerId ignores a tick from an earlier timed message that
                // was already replaced.
                if (messageTimer != null && id == messageTimerId) {
                    messageTimer.cancel();
                    messageTimer = null;
                    refreshMessages();
                    host.repaint();
                    return;
                }
            }
        } else if (id.equals("adTimer")) {
            // The offset wraps to 0 once it passes the hidden width, so the text starts over from
            // its beginning.
            if (adTimer != null) {
                adScrollOffset += 2;
                // adTextWidth - adAreaWidth is the part of the text that does not fit.
                if (adScrollOffset > (adTextWidth - adAreaWidth)) {
                    adScrollOffset = 0;
                }
            }
            // Repaints on each ad tick even after adTimer was cleared.
            host.repaint();
        }
    }

    /**
     * Does nothing while no header data is set. Starting replaces any running blink timer, shows
     * blinkValueA at once and then swaps every interval milliseconds.
     */
    public final void startTabBlink(byte tab, byte blinkValueA, byte blinkValueB, int interval, boolean blink) {
        if (headerData == null) {
            return;
        }
        // The first tick comes at delay 0, so the icon switches to blinkValueB almost at once.
        if (blink) {
            tabBlinking = blink;
            this.blinkValueA = blinkValueA;
            this.blinkValueB = blinkValueB;
            if (tabBlinkTimer != null) {
                tabBlinkTimer.cancel();
                tabBlinkTimer = null;
            }
            tabBlinkTimer = new Timer();
            tabBlinkTimer.schedule(new CallbackTask(this, "tabItemTimer"), 0, interval);
            blinkIndex = blinkValueA;
        } else {
            tabBlinking = blink;
            if (tabBlinkTimer != null) {
                tabBlinkTimer.cancel();
                tabBlinkTimer = null;
            }
            // When stopping, a blinkValueA of 2 keeps index 2 shown; any other value hides the
            // icon.
            if (blinkValueA != 2) {
                blinkIndex = -1;
            } else {
                blinkIndex = blinkValueA;
            }
            host.repaint();
        }
    }

    /**
     * Clearing the flag leaves a running blink timer alone; its next tick cancels it and hides
     * the blinking icon (see onTimer).
     */
    public final void setAnimating(boolean animating) {
        tabBlinking = animating;
    }

    /**
     * Turning it off makes paint draw nothing until it is turned back on.
     */
    public final void setAutoRefresh(boolean refresh) {
        autoRefresh = refresh;
    }

    /**
     * Static, so the flag is shared by every panel; handleKey reads it for the left and right
     * keys.
     */
    public static void setHiddenFlag(boolean hide) {
        hidden = hide;
    }

    public static boolean isHidden() {
        return hidden;
    }

    /**
     * Draws the ad line under the header: a 24-pixel channel icon chosen by the contact's level,
     * then the text shifted left by adScrollOffset inside its own clip.
     */
    private void drawAdText(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(x, headerY, width, 26);
        String adText = adBanner.source;
        int status = 0;
        // Levels 1 and 2 use icon index 2, level 0 index 1, and level 3 or any other level index
        // 0.
        if ((adBanner.level == 1) || (adBanner.level == 2)) {
            status = 2;
        } else if (adBanner.level == 0) {
            status = 1;
        } else if (adBanner.level == 3) {
            status = 0;
        }
        TextUtils.drawImageCell(
                MainScreen.channelIcon,
                2 + x,
                headerY,
                24,
                24,
                status,
                g);
        // The current clip is saved so that it can be restored after clipping to the text area.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The clip is headerOffset - 2 pixels high, 24 with an ad, and hides the text's
        // scrolled-out part at the left.
        g.setClip(adTextX, headerY, adAreaWidth, headerOffset - 2);
        g.setColor(0, 0, 255);
        g.setFont(AppConstants.boldSmallFont);
        if (bannerActive) {
            g.setColor(0xFF0000);
        }
        // Blue normally and red while the ad is active, drawn at adTextX - adScrollOffset.
        g.drawString(adText, adTextX - adScrollOffset, headerY, Graphics.LEFT | Graphics.TOP);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void setTopMode(boolean topMode2) {
        topMode = topMode2;
    }

    /**
     * Paints height / stepHeight strips of stepHeight pixels, each brighter by the steps with
     * every channel capped at 0xFF, then fills the remainder in solidColor. For example, a height
     * of 17 with steps of 2 gives 8 strips and a 1-pixel solid strip.
     */
    private void drawGradient(Graphics g, int top, int height, int colorR, int colorG, int colorB, int stepR,
            int stepG, int stepB, int stepHeight, int solidColor) {
        int pos = top;
        // Integer division: the pixels that do not fill a whole strip go to the solid strip below.
        for (int i = 0; i < (height / stepHeight); i++) {
            g.setColor(colorR, colorG, colorB);
            g.fillRect(0, pos, width, stepHeight);
            pos += stepHeight;
            colorR += stepR;
            if (colorR > 0xFF) {
                colorR = 0xFF;
            }
            colorG += stepG;
            if (colorG > 0xFF) {
                colorG = 0xFF;
            }
            colorB += stepB;
            if (colorB > 0xFF) {
                colorB = 0xFF;

            }
        }
        // The solid fill covers the remainder, and a line in the same colour is drawn just under
        // it.
        g.setColor(solidColor);
        g.fillRect(0, pos, width, (height % stepHeight));
        g.drawLine(0, pos + (height % stepHeight), width, pos + (height % stepHeight));
    }

    /**
     * Top mode only: a strip below the header with a gradient, the user's avatar, cluster and
     * state icons, the nickname and, when set, a company line in grey.
     */
    private void drawTopBar(Graphics g) {
        try {
            if (!topMode) {
                return;
            }
            g.setFont(AppConstants.smallFont);
            int getColor = g.getColor();
            g.setColor(255, 255, 255);
            // White is painted first so that the gradient's top is drawn over a known colour.
            g.fillRect(x, y + headerY, width, ItemListPanel.expandedRowHeight);
            // Steps of 3, 2 and 1 over 3-pixel strips, starting from the fill colour.
            drawGradient(
                    g,
                    y + headerY,
                    ItemListPanel.expandedRowHeight,
                    MenuPanel.fillRed,
                    MenuPanel.fillGreen,
                    MenuPanel.fillBlue,
                    3,
                    2,
                    1,
                    3,
                    MenuPanel.accentColor);
            g.setColor(getColor);
            // icon
            byte status = MainScreen.settings.pollMode;
            int y2 = y + headerY;
            // The avatar is built from the stored settings data, with the default head icon when
            // no image comes back.
            Image icon = MessengerStore.createImage(MainScreen.settings.data);
            if (icon == null) {
                icon = ItemListPanel.defaultHeadIcon;
            }
            // Anchored left and vertically centred in the strip, 2 pixels from the panel edge.
            g.drawImage(icon, 2, y + headerY + ItemListPanel.expandedRowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
            // cluster
            if (status == 6) {
                // pollMode 6 takes index 5 of the cluster strip and any other value index 4, as in
                // the header.
                TextUtils.drawAligned(
                        g,
                        ItemListPanel.clusterIconMiddle,
                        ItemListPanel.iconX,
                        y2,
                        5,
                        ItemListPanel.clusterIconHeight,
                        ItemListPanel.clusterIconHeight,
                        0);
            }
            if (status != 6) {
                TextUtils.drawAligned(
                        g,
                        ItemListPanel.clusterIconMiddle,
                        ItemListPanel.iconX,
                        y2,
                        4,
                        ItemListPanel.clusterIconHeight,
                        ItemListPanel.clusterIconHeight,
                        0);
            }
            // The state icon's reference point is half a cluster icon below the strip's top.
            int y3 = y + headerY + ItemListPanel.clusterIconHeight / 2;
            if ((status == 1) || (status == 4)) {
                TextUtils.drawAligned(
                        g,
                        ItemListPanel.stateMiddleIcon,
                        ItemListPanel.stateX,
                        y3,
                        1,
                        ItemListPanel.stateIconHeight,
                        ItemListPanel.stateIconHeight,
                        0);
            } else if ((status == 2) || (status == 5) || (status == 3)) {
                TextUtils.drawAligned(
                        g,
                        ItemListPanel.stateMiddleIcon,
                        ItemListPanel.stateX,
                        y3,
                        0,
                        ItemListPanel.stateIconHeight,
                        ItemListPanel.stateIconHeight,
                        0);
            }
            g.setColor(0);
            // The nickname is shown when set, else the current user name.
            Emoticons.drawText(g, MainScreen.settings.nickname == null ? MainScreen.settings.currentUser : MainScreen.settings.nickname,
                    ItemListPanel.textX, y + 2 + headerY, width, false, true);
            g.setColor(0x999999);
            // A null company becomes empty, and an empty company skips the second line.
            String subject = MainScreen.settings.company == null ? "" : MainScreen.settings.company;
            if ((subject != null) && (subject.length() != 0)) {
                Emoticons.drawText(
                        g,
                        subject,
                        ItemListPanel.textX,
                        y + 2 + headerY + ItemListPanel.textHeight + 2,
                        width,
                        false,
                        true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setDialog(String title, String message, String optionLeft, String optionRight, Object data) {
        pendingTitle = title;
        dialogLines = null;
        // 20 pixels leave a 10-pixel inset on both sides inside the dialog box.
        dialogLines = TextUtils.wrapTextLines(message, width - 20, AppConstants.smallFont);
        dialogLeft = optionLeft;
        dialogRight = optionRight;
        dialogData = data;
        // The lines, 20 pixels of padding and one font-height plus 5 for the option row.
        dialogHeight = (short) (lineHeight * dialogLines.length + 20 + AppConstants.smallFontHeight + 5);
        // With height 320, a 16-pixel footer and an 88-pixel box, dialogY is 320 - 88 - 16 - 1 =
        // 215.
        dialogTop = (short) (y + height - dialogHeight - footerHeight - 1);
        dialogY = dialogTop;
        dialogFrame = null;
        dialogFrame = createFrame(borderImage, 9, 6, dialogWidth, dialogHeight, backgroundColor, (byte) 1);
        host.repaint();
    }

    /**
     * Shows the next dialog if there is one, else clears the dialog. Pending messages go first and
     * are marked new; then the first queued message whose recorded state matches the current state
     * is shown. Queued messages for other states stay until their state is on top.
     */
    public final void refreshMessages() {
        // In state 26 no dialog is shown; the queues are kept and the dialog is cleared.
        if (MainScreen.peekState() != 26) {
            // Pending messages are dropped when settings.forceSend (signed in) is false.
            if (!MainScreen.settings.forceSend) {
                pendingMessages.removeAllElements();
            }
            // Pending messages ignore the recorded state and are shown in any state but 26.
            if (!pendingMessages.isEmpty()) {
                Object[] dialogItem = (Object[]) pendingMessages.firstElement();
                setDialog(
                        (String) dialogItem[1],
                        (String) dialogItem[2],
                        (String) dialogItem[3],
                        (String) dialogItem[4],
                        dialogItem[5]);
                newMessage = true;
                return;
            } else {
                // Only the current state's messages are shown; the rest stay in the queue.
                for (int i = 0; i < messageQueue.size(); i++) {
                    Object[] dialogItem = (Object[]) messageQueue.elementAt(i);
                    // The state stored as a Byte at index 0 when the message was queued.
                    if (MainScreen.peekState() == ((Byte) dialogItem[0]).byteValue()) {
                        setDialog(
                                (String) dialogItem[1],
                                (String) dialogItem[2],
                                (String) dialogItem[3],
                                (String) dialogItem[4],
                                dialogItem[5]);
                        return;
                    }
                }
            }
        }
        // No dialog left to show, so the fields that key handling and drawTabs test are cleared.
        pendingTitle = null;
        dialogLines = null;
        dialogLeft = null;
        dialogRight = null;
    }

    /**
     * The right label hidden behind the close label while the menu is shown; null when there is
     * nothing to restore.
     */
    private String savedRightLabel;

    /**
     * Id of the latest timed message's timer, compared by identity in onTimer.
     */
    private String messageTimerId;

    /**
     * Fill colour used behind frames, the scroll column, the banner and the ad line, and as the
     * footer labels' shadow colour.
     */
    public int backgroundColor = 0xEAF9FF;
}
