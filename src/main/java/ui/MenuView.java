package ui;

import core.AccountCache;
import core.AppConfig;
import core.TextUtil;

import app.messenger.MessengerScreen;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * invoke handles the tags "tabItemTimer", "msgTimer" and "adTimer", the same strings handed to
 * each DelayedCall created in this class.
 */
public final class MenuView extends BasePanel
    implements Callback {

    /**
     * Static so the static stopAdScroll can cancel it without an instance; startAdScroll replaces
     * it, and invoke's adTimer branch only advances the offset while it is non-null.
     */
    public static Timer adTimer;
    /**
     * When true the soft keys no longer open or act on the menu and left/right no longer switch
     * tabs; message buttons and the expanded tab bar still respond, because handleKey checks them
     * before this flag.
     */
    private boolean locked;

    /**
     * Runs the init steps in a fixed order: initBackground sets footerY, which initScrollBar
     * reads, and initTabBar needs toolbarBg from loadImages. The image steps catch their own
     * exceptions, so a missing image leaves the affected images and sizes at their defaults
     * instead of failing construction.
     */
    private MenuView(BaseScreen baseScreen, String s, short panelWidth, short panelHeight) {
        super(baseScreen, s);
        showAllRows = false;
        titleText = "";
        hintText = "";
        host = baseScreen;
        width = panelWidth;
        height = panelHeight;
        initBackground();
        initScrollBar();
        initMetrics();
        initTexts();
        initTabBar();
    }

    /**
     * Lazy singleton: the first call fixes the host, title and size, and the arguments of every
     * later call are ignored.
     */
    public static synchronized MenuView getInstance(BaseScreen baseScreen, String s, short panelWidth, short panelHeight) {
        if (instance == null) {
            instance = new MenuView(baseScreen, s, panelWidth, panelHeight);
        }
        return instance;
    }

    /**
     * Returns every layer to its idle state. setTitleText("") also drops the menu items, because a
     * non-null title with items present calls setItems(null); setPanelOpen(false) then moves the
     * footer down to the panel's bottom edge, and showMessage with null text cancels any message
     * timer.
     */
    public final void reset() {
        setTopAd(null);
        setBottomAd(null);
        setTitleText("");
        setHint("");
        savedHint = null;
        setPanelOpen(false);
        setTabTitle(null, -1);
        setOverrideItems(null, null);
        setPopupItems(null, null);
        setPopupOpen(false);
        showMessage(null, null, null, null, 0, null);
        inlineMode = false;
    }

    public final void setHint(String s) {
        hintText = s;
    }

    /**
     * Rows are {submenu array or null, label}. A single row is not shown as a list: its label goes
     * through setTitleText, which calls setItems(null), so menuItems ends up null and the left
     * soft key dispatches that label directly. Example: {{null, "Send"}} leaves titleText "Send"
     * and no list. Two or more rows are laid out; null closes the list.
     */
    public final void setItems(Object items[][]) {
        menuItems = items;
        if (menuItems != null) {
            if (menuItems.length == 1) {
                setTitleText((String) menuItems[0][1]);
            } else {
                layoutItems();
            }
        } else {
            setItemListOpen(false);
        }
    }

    /**
     * Sizes the entry list to at most five rows unless showAllRows is set and anchors its bottom
     * 10 px above the footer. Example: rowHeight 20 and 7 entries give 5 visible rows and
     * popupHeight 100; with panelTop 0, height 320 and footerHeight 30, popupBottomY = 320 − 100 −
     * 30 − 10 = 180.
     */
    private void layoutItems() {
        if (showAllRows) {
            visibleItemCount = (byte) menuItems.length;
        } else {
            visibleItemCount = (byte) (5 <= menuItems.length ? 5 : menuItems.length);
        }
        popupHeight = (short) (rowHeight * visibleItemCount);
        popupX = 0;
        popupBottomY = (short) ((panelTop + height) - popupHeight - footerHeight - 10);
        popupWidth = width;
        if (menuItems.length > 0) {
            // Any non-empty list shows the default menu label as the footer title.
            titleText = defaultTitle;
        }
        // The frame is drawn 10 px above popupY, so the extra 20 px gives 10 px of margin above
        // and below the rows; mode 0 builds no bottom edge, matching the mode-0 drawFrame call in
        // paintSubItems.
        popupFrames = buildFrameImages(menuBorder, 9, 6, popupWidth, popupHeight + 20, 0xffffff, (byte) 0);
        // The focus bar is 10 px narrower than the list so it sits inside the frame when drawn at
        // popupX + 5.
        popupFocusFrames = buildFrameImages(focusBorder, 9, 6, popupWidth - 10, rowHeight, 0x5c98c6, (byte) 1);
    }

    /**
     * Opening puts the footer at footerY; closing sets panelY to the panel's bottom edge, so the
     * footer is drawn from there downwards. Closing also closes an open entry list so no list
     * stays up without its bar.
     */
    public final void setPanelOpen(boolean flag) {
        if (!flag && menuItems != null) {
            setItemListOpen(false);
        }
        panelY = flag ? footerY : (short) (panelTop + height);
        panelVisible = flag;
    }

    /**
     * Each open or close restarts selection at the first row. Opening swaps the hint for the back
     * label and keeps the old hint in savedHint; closing restores it unless the saved value was
     * the back label itself, which happens if the list is opened twice in a row, and then closes
     * any submenu.
     */
    private void setItemListOpen(boolean flag) {
        itemListOpen = flag;
        itemIndex = 0;
        itemScrollTop = 0;
        if (flag) {
            savedHint = hintText;
            hintText = backLabel;
            // The list's y comes from the position layoutItems computed, so layoutItems must
            // already have run for the current items.
            popupY = popupBottomY;
        } else {
            if (savedHint != null && !savedHint.equals(backLabel)) {
                hintText = savedHint;
            }
            savedHint = null;
            if (menuItems != null && menuItems.length > 1) {
                titleText = defaultTitle;
            }
            setSubOpen(false);
        }
    }

    /**
     * Returns whether a submenu is open afterwards. It looks at column 0 of the focused row: null
     * marks a plain command, so opening fails and confirmItem dispatches the row instead. With no
     * items the submenu is forced shut.
     */
    private boolean setSubOpen(boolean flag) {
        if (menuItems == null) {
            subOpen = false;
            return subOpen;
        }
        Object obj = menuItems[itemIndex][0];
        if (obj != null) {
            if (flag) {
                // Only a fresh open resets the submenu selection and rebuilds its geometry;
                // opening an already open submenu keeps the current focus.
                if (!subOpen) {
                    subIndex = 0;
                    subScrollTop = 0;
                    layoutSubItems(subItems = (Object[]) obj);
                }
                subOpen = true;
                return true;
            } else {
                subOpen = false;
                subItems = null;
                return subOpen;
            }
        } else {
            subOpen = false;
            return subOpen;
        }
    }

    /**
     * Sizes the submenu to its widest label plus 18 px, right-aligns it to the panel edge and
     * anchors its bottom 25 px above the footer, with the same five-row cap as the entry list.
     * Example: labels 60 and 84 px wide give subWidth 102, and with panelLeft 0 and width 240,
     * subX = 138.
     */
    private void layoutSubItems(Object items[]) {
        int i = 0;
        for (int j = 0; j < items.length; j++) {
            String s = items[j].toString();
            int k = AppConfig.defaultFont.stringWidth(s);
            i = Math.max(k, i);
        }

        subCount = (short) items.length;
        if (showAllRows) {
            visiblePopupCount = (byte) subCount;
        } else {
            visiblePopupCount = (byte) (5 <= subCount ? 5 : subCount);
        }
        subWidth = (short) (i + 18);
        subBaseX = (short) ((panelLeft + width) - subWidth);
        subX = subBaseX;
        subHeight = (short) (rowHeight * visiblePopupCount);
        subY = (short) ((panelTop + height) - subHeight - footerHeight - 25);
        subFrames = buildFrameImages(menuBorder, 9, 6, subWidth, subHeight + 20, 0xffffff, (byte) 1);
        subFocusFrames = buildFrameImages(focusBorder, 9, 6, subWidth - 10, rowHeight, 0x5c98c6, (byte) 1);
    }

    /**
     * Cuts a border image into frame pieces for a k × l box: i is the side-edge width and j the
     * top/bottom edge height. Returns {top, bottom, left, right, centre}; edges tile cells 0–3 of
     * image and the centre is a solid fill of colour i1. Mode 1 builds a bottom edge and shrinks
     * sides and centre by two edge heights; mode 0 leaves bottom null and shrinks them by one.
     * Example with i 9, j 6, box 240 × 120, mode 1: top 222 × 6, sides 9 × 108, centre 222 × 108.
     * Any failure, such as a non-positive piece size, returns null.
     */
    private static Image[] buildFrameImages(Image image, int i, int j, int k, int l, int i1, byte mode) {
        try {
            Image image1 = null;
            Image image2 = Image.createImage(k - i * 2, j);
            TextUtil.drawTiled(image2.getGraphics(), image, 0, i, j, 0, 0, image2.getWidth(), image2.getHeight(), (byte) 0);
            Image image4;
            Image image5;
            if (mode == 1) {
                image1 = Image.createImage(image2.getWidth(), image2.getHeight());
                TextUtil.drawTiled(image1.getGraphics(), image, 1, i, j, 0, 0, image1.getWidth(), image1.getHeight(), (byte) 0);
                image4 = Image.createImage(k - i * 2, l - j * 2);
                image5 = Image.createImage(i, l - j * 2);
            } else {
                image4 = Image.createImage(k - i * 2, l - j);
                image5 = Image.createImage(i, l - j);
            }
            Graphics graphics = image4.getGraphics();
            graphics.setColor(i1);
            graphics.fillRect(0, 0, image4.getWidth(), image4.getHeight());
            Graphics graphics1 = image5.getGraphics();
            TextUtil.drawTiled(graphics1, image, 2, i, j, 0, 0, image5.getWidth(), image5.getHeight(), (byte) 1);
            Image image3 = Image.createImage(image5.getWidth(), image5.getHeight());
            TextUtil.drawTiled(image3.getGraphics(), image, 3, i, j, 0, 0, image3.getWidth(), image3.getHeight(), (byte) 1);
            return (new Image[]{
                image2, image1, image5, image3, image4
            });
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads the shared images into static fields that the constructor, layout and paint code read,
     * so this must run before getInstance. Corner arrays hold top-left, bottom-left, top-right,
     * bottom-right, the order drawFrame indexes; arrowImages holds up, down, right and focused
     * right.
     */
    public static void loadImages() {
        menuBorder = MessengerScreen.loadImage("menu_border");
        focusBorder = MessengerScreen.loadImage("menu_focus_border");
        adomCorners = (new Image[]{
            MessengerScreen.loadImage("menu_adom_leftup"), MessengerScreen.loadImage("menu_adom_leftdown"), MessengerScreen.loadImage("menu_adom_rightup"), MessengerScreen.loadImage("menu_adom_rightdown")
        });
        focusAdomCorners = (new Image[]{
            MessengerScreen.loadImage("menu_focus_adom_leftup"), MessengerScreen.loadImage("menu_focus_adom_leftdown"), MessengerScreen.loadImage("menu_focus_adom_rightup"), MessengerScreen.loadImage("menu_focus_adom_rightdown")
        });
        arrowImages = (new Image[]{
            MessengerScreen.loadImage("menu_arrow_up"), MessengerScreen.loadImage("menu_arrow_down"), MessengerScreen.loadImage("menu_arrow_right"), MessengerScreen.loadImage("menu_arrow_right_focus")
        });
        menubarBg = MessengerScreen.loadImage("menubar_bg");
        scrollFlute = MessengerScreen.loadImage("scrollbar_flute");
        scrollBlock = MessengerScreen.loadImage("scrollbar_block");
        tabDirect = MessengerScreen.loadImage("tab_direct");
        toolbarBg = MessengerScreen.loadImage("toolbar_bg");
        tabItemBg = MessengerScreen.loadImage("tab_item_bg");
    }

    /**
     * Draws back to front: scroll bar, tab strip and tab bar, top ad bar, selection list, entry
     * list with submenu, footer, then the message box, so a message covers everything else. Any
     * exception silently ends the frame, leaving the later layers undrawn for that paint.
     */
    protected final void paint(Graphics graphics) {
        try {
            paintScrollBar(graphics);
            paintTabs(graphics);
            paintTopBar(graphics);
            paintPopup(graphics);
            paintSubItems(graphics);
            paintHeader(graphics);
            paintMessage(graphics);
        } catch (Exception e){
        }
    }

    /**
     * Repairs the flag when the items were dropped, so the result is false whenever popupItems is
     * null.
     */
    private boolean isPopupOpen() {
        if (popupItems == null) {
            popupOpen = false;
        }
        return popupOpen;
    }

    /**
     * Opening resets the selection and sets the clip to the list's box for paintPopup. Closing
     * discards both the items and popupValue, so getPopupValue returns null afterwards; without
     * items the call only forces the list shut.
     */
    public final void setPopupOpen(boolean flag) {
        if (popupItems == null) {
            popupOpen = false;
        } else {
            popupOpen = flag;
            popupIndex = 0;
            popupScrollTop = 0;
            if (flag) {
                clipHeight = listHeight;
                clipY = listY;
            } else {
                popupItems = null;
                popupValue = null;
            }
        }
    }

    /**
     * Returns true when the key was used; only eventType 0 is handled. Keys pass through a fixed
     * order of owners: the top ad bar, the bottom ad bar, the expanded tab bar and the open
     * selection list may each claim or reject a key first, then the per-key branches check the
     * message box, entry list, selection list and tabs in turn.
     */
    protected final boolean handleKey(byte eventType, int i) {
        boolean flag = false;
        if (eventType != 0) {
            return false;
        }
        if (consumeAll) {
            return true;
        }
        // An open message box makes any key that gets past the bar checks count as used, even one
        // no branch below acts on.
        if (messageLines != null) {
            flag = true;
        }
        // With an enabled top ad bar, up (-1 or 50) reports event 26 and every other key except
        // -3, -4 and -5 is returned unused; those three fall through to the normal handling.
        if (topBarVisible && topBarEnabled && i != -3 && i != -4 && i != -5) {
            if (i == -1 || i == 50) {
                if (screen != null) {
                    screen.dispatchEvent((byte) 26, new Boolean(false));
                }
                return true;
            } else
            {
                return false;
            }
        }
        // Same scheme for the bottom ad bar, where down (-2 or 56) reports event 28.
        if (bottomBarVisible && bottomBarEnabled && i != -3 && i != -4 && i != -5) {
            if (i == -2 || i == 56) {
                if (screen != null) {
                    screen.dispatchEvent((byte) 28, new Boolean(false));
                }
                return true;
            } else
            {
                return false;
            }
        }
        // While the tab bar is expanded, left, right and fire keys fall through to move or fire
        // the tab cursor; -2, 56 and # collapse it and report event 21 with false; the soft keys
        // are swallowed and any other key is reported unused.
        if (expanded && i != -3 && i != 52 && i != -4 && i != 54 && i != -5 && i != 53) {
            if (i == -2 || i == 35 || i == 56) {
                expanded = false;
                if (screen != null) {
                    screen.dispatchEvent((byte) 21, new Boolean(false));
                }
                return true;
            }
            return i == -7 || i == -6;
        }
        // With the selection list open, -1 and -2 fall through to the movement branches, -5
        // dispatches the focused entry as event 7 and closes the list, and any other key, 50 and
        // 56 included, closes it without dispatching.
        if (isPopupOpen()) {
            flag = true;
            if (i == -1 || i == -2) {
            } else if (i == -5) {
                if (screen != null) {
                    screen.dispatchEvent((byte) 7, popupItems[popupIndex]);
                }
                setPopupOpen(false);
                return true;
            } else
            {
                setPopupOpen(false);
                return true;
            }
        }
        // Left soft key: with a message showing it answers the left button; otherwise, on an open
        // unlocked footer, it opens or confirms the entry list when the title is a menu label, or
        // dispatches the title itself as event 7.
        if (i == -6) {
            if (messageLines != null) {
                if (messageLeftButton != null) {
                    // Title and value are read before showMessage(null, ...) clears the message,
                    // then sent as {title, true, value}; the right soft key sends false instead.
                    Object value = messageValue;
                    String title = messageTitle;
                    showMessage(null, null, null, null, 0, null);
                    if (screen != null) {
                        screen.dispatchEvent((byte) 10, new Object[] {
                            title, new Boolean(true), value
                        });
                    }
                }
            } else if (panelVisible && !locked) {
                // A null title, the default menu label or the alternate menu label mark the footer
                // as a menu; any other title is a direct command.
                if (titleText == null || titleText.equals(defaultTitle) || titleText.equals(AccountCache.resources.alternateMenuLabel)) {
                    if (menuItems != null) {
                        if (!hasItems()) {
                            setItemListOpen(true);
                        } else {
                            confirmItem();
                        }
                        flag = true;
                    }
                } else {
                    if (screen != null) {
                        screen.dispatchEvent((byte) 7, titleText);
                    }
                    flag = true;
                }
            }
        } else if (i == -7) {
            // Right soft key: answers the message's right button; otherwise, on an open unlocked
            // footer, it closes an open entry list, whose hint shows the back label while open, or
            // dispatches the hint text as event 7.
            if (messageLines != null) {
                if (messageRightButton != null) {
                    Object value = messageValue;
                    String title = messageTitle;
                    showMessage(null, null, null, null, 0, null);
                    if (screen != null) {
                        screen.dispatchEvent((byte) 10, new Object[] {
                            title, new Boolean(false), value
                        });
                    }
                }
            } else if (panelVisible && !locked) {
                if (hasItems()) {
                    setItemListOpen(false);
                    flag = true;
                } else
                if (hintText != null) {
                    if (screen != null) {
                        screen.dispatchEvent((byte) 7, hintText);
                    }
                    flag = true;
                }
            }
        } else
        if (i == -1 || i == 50) {
            // Up moves within the submenu or entry list first, then the selection list; nothing
            // moves while a message is shown.
            if (messageLines == null) {
                if (hasItems()) {
                    moveSubUp();
                    flag = true;
                } else
                if (isPopupOpen()) {
                    movePopupUp();
                    flag = true;
                }
            }
        } else
        if (i == -2 || i == 56) {
            // Down mirrors up, with the same order of owners.
            if (messageLines == null) {
                if (hasItems()) {
                    moveSubDown();
                    flag = true;
                } else
                if (isPopupOpen()) {
                    movePopupDown();
                    flag = true;
                }
            }
        } else
        if (i == -4 || i == 54) {
            // Right opens the focused row's submenu; without an entry list it steps the tab cursor
            // forward when expanded, or switches to the next tab when not locked.
            if (messageLines == null) {
                if (hasItems()) {
                    setSubOpen(true);
                    flag = true;
                } else
                if (tabsEnabled) {
                    if (expanded) {
                        flag = moveTabCursorDown();
                    } else
                    if (locked) {
                        flag = false;
                    } else {
                        flag = moveTabRight();
                    }
                }
            }
        } else
        if (i == -3 || i == 52) {
            // Left mirrors right: it closes the submenu, steps the tab cursor back, or switches to
            // the previous tab.
            if (messageLines == null) {
                if (hasItems()) {
                    setSubOpen(false);
                    flag = true;
                } else
                if (tabsEnabled) {
                    if (expanded) {
                        flag = moveTabCursorUp();
                    } else
                    if (locked) {
                        flag = false;
                    } else {
                        flag = moveTabLeft();
                    }
                }
            }
        } else
        if (i == -5 || i == 53) {
            // Fire confirms the first open layer, then also reports every enabled ad bar. Only -5
            // reaches these ad reports: with an enabled bar, 53 was already returned unused by the
            // bar checks above.
            if (messageLines == null) {
                if (hasItems()) {
                    confirmItem();
                    flag = true;
                } else
                if (isPopupOpen()) {
                    confirmPopup();
                    flag = true;
                } else
                if (tabsEnabled && expanded) {
                    fireTabCursor();
                    flag = true;
                }
                if (topBarVisible && topBarEnabled) {
                    notifyTopAd();
                    flag = true;
                }
                if (bottomBarVisible && bottomBarEnabled) {
                    notifyBottomAd();
                    flag = true;
                }
            }
        } else
        if (i == 35 && tabsEnabled) {
            // # closes the entry and selection lists even when expansion is then refused; an
            // exception from hasSubItems leaves the bar collapsed and the key unused.
            if (hasItems()) {
                setItemListOpen(false);
            }
            if (isPopupOpen()) {
                setPopupOpen(false);
            }
            try {
                boolean canExpand = hasSubItems();
                if (canExpand) {
                    expanded = true;
                    if (screen != null) {
                        screen.dispatchEvent((byte) 21, new Boolean(true));
                    }
                    flag = true;
                }
            } catch (Exception e) {
            }
        }
        return flag;
    }

    /**
     * Decides from the current screen id whether # may expand the tab bar: ids 28, 12 and 13
     * always allow it, id 29 only when the current tab's item array is non-empty. Exceptions reach
     * the caller, which ignores them.
     */
    private boolean hasSubItems()
        throws Exception {
        byte screenId = MessengerScreen.currentScreenId();
        if (screenId == 28 || screenId == 12 || screenId == 13) {
            return true;
        }
        if (screenId == 29) {
            Object items[][] = (Object[][]) tabs[tabIndex][3];
            if (items.length > 0) {
                return true;
            }
        }
        return false;
    }

    public final int getScrollTotal() {
        return scrollTotal;
    }

    public final int getScrollPage() {
        return scrollPage;
    }

    /**
     * Steps the tab-bar cursor back over the override items if set, otherwise the current tab's
     * items, wrapping from the first to the last (4 items: 0 → 3). Returns false when there is no
     * item row, so the key is reported unused.
     */
    private boolean moveTabCursorUp() {
        Object items[][] = (Object[][]) null;
        if (overrideItems != null) {
            items = overrideItems;
        } else
        if (tabIconsShown && tabs[tabIndex][3] != null) {
            items = (Object[][]) tabs[tabIndex][3];
        }
        if (items != null) {
            if (tabCursor > 0) {
                tabCursor--;
            } else {
                tabCursor = (short) (items.length - 1);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Forward counterpart over the same items, wrapping from the last back to 0.
     */
    private boolean moveTabCursorDown() {
        Object items[][] = (Object[][]) null;
        if (overrideItems != null) {
            items = overrideItems;
        } else
        if (tabIconsShown && tabs[tabIndex][3] != null) {
            items = (Object[][]) tabs[tabIndex][3];
        }
        if (items != null) {
            if (tabCursor < items.length - 1) {
                tabCursor++;
            } else {
                tabCursor = 0;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Dispatches event 19 with column 1 of the cursor's item, taken from the same source the
     * cursor moves over.
     */
    private void fireTabCursor() {
        Object items[][] = (Object[][]) null;
        if (overrideItems != null) {
            items = overrideItems;
        } else
        if (tabIconsShown && tabs[tabIndex][3] != null) {
            items = (Object[][]) tabs[tabIndex][3];
        }
        if (items != null && screen != null) {
            screen.dispatchEvent((byte) 19, items[tabCursor][1]);
        }
    }

    private void notifyTopAd() {
        screen.dispatchEvent((byte) 32, topBarAd);
    }

    private void notifyBottomAd() {
        screen.dispatchEvent((byte) 31, bottomBarAd);
    }

    /**
     * Returns column 1 of the current tab, the same label tab switches dispatch, or an empty
     * string when there are no tabs.
     */
    public final String getSelectedText() {
        if (tabs != null) {
            return (String) tabs[tabIndex][1];
        } else {
            return "";
        }
    }

    /**
     * Returns {left, top, right, fourth value} for the content below the tab strip and tab bar. A
     * visible bottom ad forces tabBarHeight to the bar image height, since paintAdText draws the
     * ad in that row. In inline mode the right edge stops at scrollX. Example: panelTop 0, footerY
     * 290, contentHeight 30, tabBarY 30, tabBarHeight 28 give top 58 and a fourth value of 290 −
     * 30 − 28 = 232, which here equals the height from top to the footer.
     */
    public final short[] getBounds() {
        if (bottomBarVisible) {
            tabBarHeight = (short) tabBarBg.getHeight();
        }
        short top = (short) (tabBarY + tabBarHeight);
        short right = inlineMode ? scrollX : (short) (panelLeft + width);
        short bottom;
        if (topBarVisible) {
            bottom = (short) ((footerY - contentHeight - tabBarHeight) - topBarHeight);
        } else {
            bottom = (short) ((footerY - contentHeight) - tabBarHeight);
        }
        short bounds[] = {
            panelLeft, top, right, bottom
        };
        return bounds;
    }

    /**
     * Builds the footer image by tiling menubarBg across the panel width and anchors it to the
     * panel bottom; panelY starts 2 px above the bottom edge until setPanelOpen moves it.
     */
    private void initBackground() {
        try {
            Image image = menubarBg;
            footerHeight = (short) image.getHeight();
            footerY = (short) (panelTop + height - footerHeight);
            panelY = (short) ((panelTop + height) - 2);
            footerBg = Image.createImage(width, footerHeight);
            Graphics graphics = footerBg.getGraphics();
            TextUtil.drawTiled(graphics, image, 0, image.getWidth(), image.getHeight(), 0, 0, width, image.getHeight(), (byte) 0);
        } catch (Exception e) {
        }
    }

    /**
     * Places an 18 px scroll column at the right edge. The track starts 24 px below the content
     * top and is 48 px shorter than the space to the footer, leaving 24 px for each end cap
     * paintScrollBar draws outside it; a visible top ad bar shortens it by its height. Example:
     * footerY 290, panelTop 0, contentHeight 30, tabBarHeight 28 give scrollTrackY 82 and length
     * 290 − 58 − 48 = 184.
     */
    private void initScrollBar() {
        try {
            scrollBarWidth = 18;
            scrollX = (short) ((panelLeft + width) - scrollBarWidth);
            if (topBarVisible) {
                scrollTrackY = (short) (panelTop + contentHeight + tabBarHeight + 24);
                scrollTrackLength = (short) ((footerY - topBarHeight) - (panelTop + contentHeight + tabBarHeight) - 48);
            } else {
                scrollTrackY = (short) (panelTop + contentHeight + tabBarHeight + 24);
                scrollTrackLength = (short) ((footerY - (panelTop + contentHeight + tabBarHeight)) - 48);
            }
            scrollThumbY = scrollTrackY;
            scrollBarTrack = null;
            scrollBarTrack = Image.createImage(scrollBarWidth, scrollTrackLength);
            Graphics graphics = scrollBarTrack.getGraphics();
            // The track image repeats cell 2 of the flute vertically; a non-positive length makes
            // createImage throw, and the catch leaves scrollBarTrack null.
            TextUtil.drawTiled(graphics, scrollFlute, 2, 18, 24, 0, 0, scrollBarWidth, scrollTrackLength, (byte) 1);
        } catch (Exception e) {
        }
    }

    /**
     * Each list row is the font height plus 6 px; all lists, submenus and focus bars use it.
     */
    private void initMetrics() {
        rowHeight = (short) (AppConfig.defaultFontHeight + 6);
    }

    /**
     * Message lines are 5 px taller than the font, and the message box spans the panel width less
     * 5 px on each side.
     */
    private void initTexts() {
        lineHeight = (byte) (AppConfig.defaultFontHeight + 5);
        messageX = 5;
        messageWidth = (short) (width - 10);
    }

    /**
     * Pre-renders the tab bar background at full width; its height becomes tabBarHeight whenever a
     * tab bar is shown.
     */
    private void initTabBar() {
        try {
            tabBarBg = Image.createImage(width, toolbarBg.getHeight());
            TextUtil.drawTiled(tabBarBg.getGraphics(), toolbarBg, 0, toolbarBg.getWidth(), toolbarBg.getHeight(), 0, 0, tabBarBg.getWidth(), tabBarBg.getHeight(), (byte) 0);
            tabBarHint = AccountCache.resources.tabBarHintLabel;
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the track image and reapplies the current total and position, so the thumb follows
     * a changed track size.
     */
    private void recalculate() {
        initScrollBar();
        setScrollTotal(scrollTotal);
        setScrollPosition(scrollPosition);
    }

    /**
     * scrollUnit is the track length per item in hundredths of a pixel, and the thumb length is
     * the visible share of the track, raised to 72 px so the two 24 px caps keep a middle section.
     * Example: track 184, total 50, page 10 give unit 368 and thumb 36, raised to 72. A total not
     * above the page hides the thumb.
     */
    private void setScrollTotal(int i) {
        scrollTotal = (short) i;
        if (scrollTotal > scrollPage) {
            scrollUnit = (short) (scrollTrackLength * 100 / scrollTotal);
            scrollThumbLength = (short) ((scrollTrackLength * scrollPage) / scrollTotal);
            if (scrollThumbLength < 72) {
                scrollThumbLength = 72;
            }
        } else {
            scrollThumbLength = 0;
        }
    }

    /**
     * Uses the absolute position, so a negative offset places the thumb like the positive one. The
     * thumb moves unit/100 px per item and is pinned to the track end on the last page or if it
     * would overrun. Example: track at 82 of length 184, unit 368, thumb 72: position 5 gives 82 +
     * 18 = 100; position 40 with total 50 and page 10 pins it at 82 + 184 − 72 = 194.
     */
    public final void setScrollPosition(int i) {
        scrollPosition = (short) i;
        int j = Math.abs(i);
        scrollThumbY = (short) (scrollTrackY + (j * scrollUnit) / 100);
        if (j <= 0) {
            scrollThumbY = scrollTrackY;
        }
        short maxThumbY = (short) ((scrollTrackY + scrollTrackLength) - scrollThumbLength);
        if (j >= scrollTotal - scrollPage || scrollThumbY >= maxThumbY) {
            scrollThumbY = maxThumbY;
        }
    }

    public final int getScrollPosition() {
        return scrollPosition;
    }

    /**
     * Draws only in inline mode. With a thumb it draws the track, the thumb as top cap, tiled
     * middle and bottom cap, and the flute caps just above and below the track; without one it
     * blanks the column and paints the ContactPanel highlight band across it. The band values are
     * zeroed after every paint, inline or not, so they must be set again before each repaint.
     */
    private void paintScrollBar(Graphics graphics) {
        if (inlineMode) {
            if (scrollThumbLength > 0) {
                graphics.drawImage(scrollBarTrack, scrollX, scrollTrackY, 0);
                TextUtil.drawAligned(graphics, scrollBlock, scrollX, scrollThumbY, 0, 18, 24, 0);
                TextUtil.drawTiled(graphics, scrollBlock, 2, 18, 24, scrollX, scrollThumbY + 24, 18, scrollThumbLength - 48, (byte) 1);
                TextUtil.drawAligned(graphics, scrollBlock, scrollX, (scrollThumbY + scrollThumbLength) - 24, 1, 18, 24, 0);
                TextUtil.drawAligned(graphics, scrollFlute, scrollX, scrollTrackY - 24, 0, 18, 24, 0);
                TextUtil.drawAligned(graphics, scrollFlute, scrollX, scrollTrackY + scrollTrackLength, 1, 18, 24, 0);
            } else {
                graphics.setColor(0xffffff);
                graphics.fillRect(scrollX, scrollTrackY - 24, scrollBarWidth, scrollTrackLength + 48);
                if (ContactPanel.highlightHeight != 0) {
                    graphics.setColor(0xd2eaf6);
                    graphics.fillRect(scrollX, ContactPanel.highlightY, scrollBarWidth, ContactPanel.highlightHeight);
                }
            }
        }
        ContactPanel.highlightHeight = 0;
        ContactPanel.highlightY = 0;
    }

    /**
     * Paints the 30 px tab strip, then the row under it. With a tab title, or no tab background
     * image, the strip shows only that title; otherwise it lays out tabs from tabScroll, the
     * selected one wide with its label and the others as icons. Anchors 17, 20 and 24 are
     * HCENTER|TOP, TOP|LEFT and TOP|RIGHT. Any exception abandons the rest of this layer.
     */
    private void paintTabs(Graphics graphics) {
        try {
            if (tabsEnabled) {
                graphics.setFont(AppConfig.defaultFont);
                int i = graphics.getColor();
                graphics.setColor(200, 218, 240);
                graphics.fillRect(panelLeft, panelTop, width, 30);
                graphics.setColor(i);
                if (tabTitle != null || tabItemBg == null) {
                    graphics.setColor(0);
                    // Icon index 100 draws the whole tabIcons image centred instead of one icon
                    // cell with text.
                    if (tabIconIndex == 100) {
                        int j = panelLeft + (width - tabIcons.getWidth()) / 2;
                        TextUtil.drawAligned(graphics, tabIcons, j, panelTop + (contentHeight - tabIcons.getHeight()) / 2, 0, tabIcons.getWidth(), tabIcons.getHeight(), 0);
                    } else
                    if (tabIconIndex > -1) {
                        TextUtil.drawAligned(graphics, tabIcons, panelLeft + 2, panelTop + (contentHeight - tabIconHeight) / 2, tabIconIndex, tabIconWidth, tabIconHeight, 0);
                        EmotionPicker.drawText(graphics, tabTitle, panelLeft + 2 + tabIconWidth + 2, panelTop + (contentHeight - AppConfig.defaultFontHeight) / 2, 0, width - 18);
                    } else {
                        graphics.drawString(tabTitle, panelLeft + width / 2, panelTop + (contentHeight - AppConfig.defaultFontHeight) / 2, 17);
                    }
                } else {
                    int k = tabX;
                    for (int l = tabScroll; l < tabScroll + visibleTabs && l < tabs.length; l++) {
                        if (tabs.length == 1) {
                            graphics.setColor(0xffffff);
                            if (tabIconIndex > -1) {
                                int x = panelLeft + (width - (AppConfig.defaultFont.stringWidth(tabTitle) + 2 + tabIconWidth)) / 2;
                                TextUtil.drawAligned(graphics, tabIcons, x, panelTop + (contentHeight - tabIconHeight) / 2, tabIconIndex, tabIconWidth, tabIconHeight, 0);
                                graphics.drawString(tabTitle, x + tabIconWidth + 2, panelTop + (contentHeight - AppConfig.defaultFontHeight) / 2, 20);
                            } else {
                                graphics.drawString(tabTitle, panelLeft + width / 2, panelTop + (contentHeight - AppConfig.defaultFontHeight) / 2, 17);
                            }
                            break;
                        }
                        // Column 0 of a tab is its icon cell as a Byte, which the blinking timer
                        // rewrites in place.
                        byte icon = ((Byte) tabs[l][0]).byteValue();
                        String s = (String) tabs[l][1];
                        if (tabIndex == l) {
                            // The selected tab whose index equals AppConfig.typeTwo always shows
                            // icon cell 8.
                            if (tabIndex == AppConfig.typeTwo) {
                                icon = 8;
                            }
                            // Selected tab: 4 px left cap (cell 0), the stretched middle from
                            // tabHighlightBg and a 4 px right cap (cell 1), with the label
                            // truncated to the space beside the icon; it advances x by tabWidth +
                            // 8, while unselected tabs advance by icon width + 4.
                            TextUtil.drawAligned(graphics, tabItemBg, k, tabY, 0, 4, tabItemBg.getHeight(), 0);
                            graphics.drawImage(tabHighlightBg, k + 4, tabY, 0);
                            TextUtil.drawAligned(graphics, tabItemBg, (k + tabWidth) + 4, tabY, 1, 4, tabItemBg.getHeight(), 0);
                            graphics.setColor(0);
                            graphics.drawString(TextUtil.truncateText(tabWidth - tabIconWidth, AppConfig.defaultFont, s), k + 4 + tabIconWidth + (tabWidth - tabIconWidth) / 2, tabY + (tabHeight - AppConfig.defaultFontHeight) / 2, 17);
                            TextUtil.drawAligned(graphics, tabIcons, k + 4, tabY + tabHeight / 2, icon, tabIconWidth, tabIconHeight, 6);
                            k = (k + tabWidth) + 8;
                        } else {
                            TextUtil.drawAligned(graphics, tabIcons, k + 2, tabY + tabHeight / 2, icon, tabIconWidth, tabIconHeight, 6);
                            k = k + tabIconWidth + 4;
                        }
                    }

                    // Side arrows appear only when some tabs are hidden: the right one when more
                    // lie past the window, the left one when tabScroll > 0.
                    if (visibleTabs < tabs.length) {
                        if (tabScroll + visibleTabs < tabs.length) {
                            TextUtil.drawAligned(graphics, tabDirect, width - 7, tabY + tabHeight / 2, 3, 4, 7, 6);
                        }
                        if (tabScroll > 0) {
                            TextUtil.drawAligned(graphics, tabDirect, 2, tabY + tabHeight / 2, 1, 4, 7, 6);
                        }
                    }
                }
                Object items[][] = (Object[][]) null;
                Image image = null;
                if (overrideItems != null) {
                    items = overrideItems;
                    image = overrideIcons;
                } else
                if (tabIconsShown && tabs[tabIndex][3] != null) {
                    // Tab column 3 is the item array, each item {Byte icon, label}, and column 2
                    // the image its icons are cut from.
                    items = (Object[][]) tabs[tabIndex][3];
                    image = (Image) tabs[tabIndex][2];
                } else
                if (bottomBarVisible) {
                    // Without an item row, a visible bottom ad takes the row and painting stops
                    // there.
                    paintAdText(graphics);
                    return;
                }
                if (items != null) {
                    graphics.drawImage(tabBarBg, 0, tabBarY, 0);
                    for (int i1 = 0; i1 < items.length; i1++) {
                        byte itemIcon = ((Byte) items[i1][0]).byteValue();
                        // Expanded: the cursor's label is right-aligned in the bar and its icon
                        // gets a highlight box; icons are spaced icon width + 4 apart.
                        if (expanded && tabCursor == i1) {
                            String label = (String) items[i1][1];
                            graphics.setColor(0);
                            graphics.drawString(label, width - 2, tabBarY + (tabBarHeight - AppConfig.defaultFontHeight) / 2, 24);
                            graphics.setColor(0xccffff);
                            graphics.fillRect(1 + i1 * (tabIconWidth + 4), tabBarY + (tabBarHeight - tabIconHeight) / 2 - 2, tabIconWidth + 4, tabIconHeight + 4);
                            graphics.setColor(0x0868c3);
                            graphics.drawRect(1 + i1 * (tabIconWidth + 4), tabBarY + (tabBarHeight - tabIconHeight) / 2 - 2, tabIconWidth + 4, tabIconHeight + 4);
                        }
                        TextUtil.drawAligned(graphics, image, 3 + i1 * (tabIconWidth + 4), tabBarY + tabBarHeight / 2, itemIcon, tabIconWidth, tabIconHeight, 6);
                    }

                    // A collapsed bar with items shows tabBarHint at the right instead.
                    if (!expanded && items.length > 0) {
                        graphics.setColor(0);
                        graphics.drawString(tabBarHint, width - 2, tabBarY + (tabBarHeight - AppConfig.defaultFontHeight) / 2, 24);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws the centred selection list clipped to its box: frame, a focus bar behind the focused
     * row, labels centred 10 px below the frame top, and up/down arrows when rows are scrolled
     * out. The clip is reset to the whole panel afterwards, not to the clip the caller had.
     */
    private void paintPopup(Graphics graphics) {
        graphics.setFont(AppConfig.defaultFont);
        if (popupOpen) {
            graphics.setClip(listX, clipY, listWidth, clipHeight);
            drawFrame(graphics, adomCorners, listFrames, listX, listY, (byte) 1);
            for (int i = 0; i < visiblePopupRows; i++) {
                if (i + popupScrollTop == popupIndex) {
                    drawFrame(graphics, focusAdomCorners, listFocusFrames, listX + 5, listY + i * rowHeight + 10, (byte) 1);
                    graphics.setColor(0);
                } else {
                    graphics.setColor(0);
                }
                graphics.drawString(popupItems[i + popupScrollTop].toString(), listX + listWidth / 2, listY + (rowHeight - AppConfig.defaultFontHeight) / 2 + i * rowHeight + 10, 17);
            }

            if (visiblePopupRows < popupItems.length) {
                if (popupScrollTop + visiblePopupRows < popupItems.length) {
                    graphics.drawImage(arrowImages[1], listX + (listWidth - arrowImages[1].getWidth()) / 2, (clipY + listHeight) - 9, 0);
                }
                if (popupScrollTop > 0) {
                    graphics.drawImage(arrowImages[0], listX + (listWidth - arrowImages[0].getWidth()) / 2, clipY + 2, 0);
                }
            }
            graphics.setClip(panelLeft, panelTop, width, height);
        }
    }

    /**
     * Draws the entry list in its open-bottomed frame 10 px above popupY, with a right arrow for
     * each row that has a submenu (the focused form on the focused row) and scroll arrows, then
     * the open submenu over it with its own frame and arrows.
     */
    private void paintSubItems(Graphics graphics) {
        graphics.setFont(AppConfig.defaultFont);
        if (itemListOpen) {
            drawFrame(graphics, adomCorners, popupFrames, popupX, popupY - 10, (byte) 0);
            for (int i = 0; i < visibleItemCount; i++) {
                if (i + itemScrollTop == itemIndex) {
                    drawFrame(graphics, focusAdomCorners, popupFocusFrames, popupX + 5, popupY + rowHeight * i, (byte) 1);
                    graphics.setColor(0);
                } else {
                    graphics.setColor(0);
                }
                graphics.drawString(menuItems[i + itemScrollTop][1].toString(), popupX + 10, popupY + (rowHeight - AppConfig.defaultFontHeight) / 2 + i * rowHeight, 0);
                if (menuItems[i + itemScrollTop][0] != null) {
                    Image image;
                    if (i + itemScrollTop == itemIndex) {
                        image = arrowImages[3];
                    } else {
                        image = arrowImages[2];
                    }
                    graphics.drawImage(image, (popupX + popupWidth) - 6, popupY + rowHeight / 2 + i * rowHeight, 10);
                }
            }

            if (visibleItemCount < menuItems.length) {
                if (itemScrollTop + visibleItemCount < menuItems.length) {
                    graphics.drawImage(arrowImages[1], popupX + (popupWidth - arrowImages[1].getWidth()) / 2, popupY + popupHeight + 2, 0);
                }
                if (itemScrollTop > 0) {
                    graphics.drawImage(arrowImages[0], popupX + (popupWidth - arrowImages[0].getWidth()) / 2, popupY - 7, 0);
                }
            }
            if (subOpen) {
                drawFrame(graphics, adomCorners, subFrames, subX, subY - 10, (byte) 1);
                for (int j = 0; j < visiblePopupCount; j++) {
                    if (j + subScrollTop == subIndex) {
                        drawFrame(graphics, focusAdomCorners, subFocusFrames, subX + 5, subY + j * rowHeight, (byte) 1);
                        graphics.setColor(0);
                    } else {
                        graphics.setColor(0);
                    }
                    graphics.drawString(subItems[j + subScrollTop].toString(), subX + 9, subY + (rowHeight - AppConfig.defaultFontHeight) / 2 + j * rowHeight, 0);
                }

                if (visiblePopupCount < subItems.length) {
                    if (subScrollTop + visiblePopupCount < subItems.length) {
                        graphics.drawImage(arrowImages[1], subX + (subWidth - arrowImages[1].getWidth()) / 2, subY + subHeight + 2, 0);
                    }
                    if (subScrollTop > 0) {
                        graphics.drawImage(arrowImages[0], subX + (subWidth - arrowImages[0].getWidth()) / 2, subY - 7, 0);
                    }
                }
            }
        }
    }

    /**
     * Draws the footer at panelY with text aligned to its bottom edge. While the selection list is
     * open only the back label is shown, at the right; otherwise the title goes left and the hint
     * right.
     */
    private void paintHeader(Graphics graphics) {
        graphics.setFont(AppConfig.defaultFont);
        graphics.drawImage(footerBg, 0, panelY, 0);
        int i = panelY + (footerHeight - AppConfig.defaultFontHeight);
        if (popupOpen) {
            drawShadowedText(graphics, AccountCache.resources.backLabel, width - 2, i, 0, 3, 1, 0xffffff, 24);
        } else {
            if (titleText != null) {
                drawShadowedText(graphics, titleText, 2, i, 0, 3, 1, 0xffffff, 0);
            }
            if (hintText != null) {
                drawShadowedText(graphics, hintText, width - 2, i, 0, 3, 1, 0xffffff, 24);
            }
        }
    }

    /**
     * Draws the top ad bar with the ad icon centred. When enabled it adds a border and a boxed
     * label chosen by topBarAd.speed: 0 and 3 have their own labels, 1 and 2 share the active
     * label and any other value shows an empty box.
     */
    private void paintTopBar(Graphics graphics) {
        if (topBarVisible) {
            graphics.setColor(0xffffff);
            graphics.fillRect(panelLeft, topBarY, topBarWidth, topBarHeight);
            if (topBarEnabled) {
                graphics.setColor(242, 245, 255);
                graphics.fillRect(panelLeft + 2, topBarY + 2, topBarWidth - 4, topBarHeight - 4);
                graphics.setColor(0x8495ca);
                graphics.drawRect(panelLeft, topBarY, topBarWidth, topBarHeight);
                graphics.setColor(0, 0, 0);
                graphics.drawImage(topBarAd.icon, BaseScreen.screenWidth >> 1, topBarY + (topBarHeight >> 1), 3);
                String s = "";
                if (topBarAd.speed == 0) {
                    s = AccountCache.resources.adStateZeroLabel;
                } else
                if (topBarAd.speed == 3) {
                    s = AccountCache.resources.adStateThreeLabel;
                } else
                if (topBarAd.speed == 2 || topBarAd.speed == 1) {
                    s = AccountCache.resources.adActiveStateLabel;
                }
                graphics.setColor(0xffffe1);
                // Shift binds looser than minus, so this is (width − label width) / 2; the next
                // line likewise centres the text row in the bar.
                int i = width - AppConfig.defaultFont.stringWidth(s) >> 1;
                int j = topBarY + (topBarHeight - AppConfig.defaultFontHeight >> 1);
                graphics.fillRect(i - 5, j - 5, AppConfig.defaultFont.stringWidth(s) + 10, AppConfig.defaultFontHeight + 10);
                graphics.setColor(0, 0, 0);
                graphics.drawRect(i - 5, j - 5, AppConfig.defaultFont.stringWidth(s) + 10, AppConfig.defaultFontHeight + 10);
                graphics.setColor(0, 0, 0);
                graphics.drawString(s, width >> 1, j + AppConfig.defaultFontHeight, 33);
            } else {
                graphics.drawImage(topBarAd.icon, BaseScreen.screenWidth >> 1, topBarY + (topBarHeight >> 1), 3);
            }
        }
    }

    /**
     * Draws only when a message, the corner images and its frames all exist; lines start 10 px
     * inside the frame and the button labels share one row at the bottom, left and right.
     */
    private void paintMessage(Graphics graphics) {
        if (messageLines == null || adomCorners == null || messageFrames == null) {
            return;
        }
        graphics.setFont(AppConfig.defaultFont);
        drawFrame(graphics, adomCorners, messageFrames, messageX, messageY, (byte) 1);
        for (int i = 0; i < messageLines.length; i++) {
            graphics.setColor(0);
            graphics.drawString(messageLines[i], messageX + 10, messageY + i * lineHeight + 10, 0);
        }

        graphics.setColor(0);
        int j = (messageY + messageHeight) - AppConfig.defaultFontHeight - 5;
        if (messageLeftButton != null) {
            graphics.drawString(messageLeftButton, messageX + 10, j, 0);
        }
        if (messageRightButton != null) {
            graphics.drawString(messageRightButton, (messageX + messageWidth) - 10, j, 24);
        }
    }

    /**
     * Draws s in colour k at (i, j) with anchor k1; style 3 first draws a copy in colour j1
     * shifted i1 px down and right, any other style draws no shadow. With paintHeader's arguments
     * this is black text over a white copy 1 px lower right.
     */
    private static void drawShadowedText(Graphics graphics, String s, int i, int j, int k, int l, int i1, int j1, int k1) {
        graphics.setColor(j1);
        switch (l) {
        case 3:
            graphics.drawString(s, i + i1, j + i1, k1);
            break;
        }
        graphics.setColor(k);
        graphics.drawString(s, i, j, k1);
    }

    /**
     * Draws frame pieces from buildFrameImages with the top-left at (i, j): centre, top edge, left
     * and right edges, then the top corners. Mode 1 also draws the bottom edge and bottom corners;
     * mode 0 never reads the bottom slot, so it is the only mode usable with mode-0 pieces, whose
     * bottom is null.
     */
    private static void drawFrame(Graphics graphics, Image corners[], Image parts[], int i, int j, byte mode) {
        graphics.drawImage(parts[4], i + parts[2].getWidth(), j + parts[0].getHeight(), 0);
        graphics.drawImage(parts[0], i + parts[2].getWidth(), j, 0);
        if (mode == 1) {
            graphics.drawImage(parts[1], i + parts[3].getWidth(), (j + parts[0].getHeight()) + parts[2].getHeight(), 0);
        }
        graphics.drawImage(parts[2], i, j + parts[0].getHeight(), 0);
        graphics.drawImage(parts[3], (i + parts[2].getWidth()) + parts[0].getWidth(), j + parts[0].getHeight(), 0);
        graphics.drawImage(corners[0], i, j, 0);
        graphics.drawImage(corners[2], (i + parts[2].getWidth()) + parts[0].getWidth(), j, 0);
        if (mode == 1) {
            graphics.drawImage(corners[1], i, (j + parts[0].getHeight()) + parts[2].getHeight(), 0);
            graphics.drawImage(corners[3], (i + parts[2].getWidth()) + parts[0].getWidth(), (j + parts[0].getHeight()) + parts[2].getHeight(), 0);
        }
    }

    /**
     * Shows a wrapped message box above the panel bottom, or hides it when text is null. Any
     * running auto-close timer is cancelled first, so each call replaces the previous timeout; a
     * positive i closes the box after i milliseconds. Example: 3 lines with font height 14 give
     * lineHeight 19 and height 57 + 20 frame padding + 19 button row = 96, so with panelTop 0 and
     * height 320 the box starts at y 219.
     */
    public final synchronized void showMessage(String title, String text, String leftButton, String rightButton,
            int i, Object value) {
        if (messageTimer != null) {
            messageTimer.cancel();
            messageTimer = null;
        }
        if (text != null) {
            if (i > 0) {
                messageDeadline = System.currentTimeMillis() + i;
                messageTimer = new Timer();
                messageTimer.schedule(new DelayedCall(this, "msgTimer"), i);
            }
            messageTitle = title;
            messageLines = null;
            // Lines are wrapped to width − 20 px in the default font; messageLines is static, so
            // every reader of the field sees the current message.
            messageLines = TextUtil.wrapWords(text, width - 20, AppConfig.defaultFont);
            messageLeftButton = leftButton;
            messageRightButton = rightButton;
            messageValue = value;
            messageHeight = (short) (lineHeight * messageLines.length + 20 + AppConfig.defaultFontHeight + 5);
            messageTop = (short) ((panelTop + height) - messageHeight - 5);
            messageY = messageTop;
            messageFrames = null;
            messageFrames = buildFrameImages(menuBorder, 9, 6, messageWidth, messageHeight, 0xffffff, (byte) 1);
            host.repaint();
        } else {
            // Hiding clears text and buttons; handleKey and paintMessage treat a null messageLines
            // as no message.
            messageTitle = null;
            messageLines = null;
            messageLeftButton = null;
            messageRightButton = null;
        }
    }

    /**
     * Repairs the flag when the items were dropped, so the entry list never counts as open without
     * items.
     */
    private boolean hasItems() {
        if (menuItems == null) {
            itemListOpen = false;
        }
        return itemListOpen;
    }

    /**
     * Fire on the entry list: with no submenu open it tries to open the focused row's submenu, and
     * if the row has none dispatches event 7 with the row label and closes the list; with a
     * submenu open it dispatches the focused submenu entry and closes the whole list.
     */
    private void confirmItem() {
        if (!subOpen) {
            if (!setSubOpen(true)) {
                if (screen != null) {
                    screen.dispatchEvent((byte) 7, menuItems[itemIndex][1]);
                }
                setItemListOpen(false);
            }
        } else {
            if (screen != null) {
                screen.dispatchEvent((byte) 7, subItems[subIndex]);
            }
            setItemListOpen(false);
        }
    }

    /**
     * Moves the selection focus up, scrolling the window when focus would leave its top, and wraps
     * to the last entry with the window at the end. Example: 8 entries and 5 rows, focus 0 becomes
     * focus 7 with scrollTop 3.
     */
    private void movePopupUp() {
        if (popupIndex > 0) {
            if (popupScrollTop > 0 && popupIndex <= popupScrollTop) {
                popupScrollTop--;
            }
            popupIndex--;
        } else {
            popupIndex = (short) (popupItems.length - 1);
            popupScrollTop = (short) (popupItems.length - visiblePopupRows);
        }
    }

    /**
     * Down counterpart: scrolls once focus passes the window's last row and wraps to the top.
     */
    private void movePopupDown() {
        if (popupIndex < popupItems.length - 1) {
            if (popupIndex >= (popupScrollTop + visiblePopupRows) - 1) {
                popupScrollTop++;
            }
            popupIndex++;
        } else {
            popupIndex = 0;
            popupScrollTop = 0;
        }
    }

    /**
     * Moves up in the submenu if open, where focus stops at the first entry, otherwise in the
     * entry list, which wraps to the last row as movePopupUp does.
     */
    private void moveSubUp() {
        if (subOpen) {
            if (subIndex > 0) {
                if (subScrollTop > 0 && subIndex <= subScrollTop) {
                    subScrollTop--;
                }
                subIndex--;
            }
        } else {
            if (itemIndex > 0) {
                if (itemScrollTop > 0 && itemIndex <= itemScrollTop) {
                    itemScrollTop--;
                }
                itemIndex--;
            } else {
                itemIndex = (short) (menuItems.length - 1);
                itemScrollTop = (short) (menuItems.length - visibleItemCount);
            }
        }
    }

    /**
     * Down counterpart; the submenu stops at its last entry while the entry list wraps to row 0.
     */
    private void moveSubDown() {
        if (subOpen) {
            if (subIndex < subCount - 1) {
                if (subIndex >= (subScrollTop + visiblePopupCount) - 1) {
                    subScrollTop++;
                }
                subIndex++;
            }
        } else {
            if (itemIndex < menuItems.length - 1) {
                if (itemIndex >= (itemScrollTop + visibleItemCount) - 1) {
                    itemScrollTop++;
                }
                itemIndex++;
            } else {
                itemIndex = 0;
                itemScrollTop = 0;
            }
        }
    }

    /**
     * Sends the focused entry as event 7, then closes the list, which also clears popupValue.
     */
    private void confirmPopup() {
        if (screen != null) {
            screen.dispatchEvent((byte) 7, popupItems[popupIndex]);
        }
        setPopupOpen(false);
    }

    /**
     * Installs tabs as rows {Byte icon, label, item icon image, item array}, with i × j icon
     * cells, and lays out a 30 px strip where the selected tab takes about half the width and the
     * rest show as icons; flag resets to the first tab and re-selects it. Example: width 240,
     * panelLeft 0, 16 px icons, 9 tabs: tabWidth 112, 8 icons need 160 px but 120 remain, so tabX
     * moves right by the arrow width + 4; with an 8 px arrow tabX is 12 and visibleTabs = (240 −
     * 112 − 8 − 24) / 20 + 1 = 5.
     */
    public final void setTabs(Object items[][], Image image, int i, int j, boolean flag) {
        tabs = (Object[][]) null;
        tabs = items;
        tabIcons = null;
        tabIcons = image;
        if (tabs != null) {
            contentHeight = 30;
            tabX = (short) panelLeft;
            tabHeight = (short) tabItemBg.getHeight();
            tabY = (short) ((panelTop + contentHeight) - tabHeight);
            // tabWidth uses tabX before the arrow shift below, so making room for the arrows does
            // not shrink the selected tab.
            tabWidth = (short) ((width - 2 * tabX) / 2 - 8);
            if (flag) {
                tabIndex = 0;
                tabScroll = 0;
            }
            tabIconWidth = (short) i;
            tabIconHeight = (short) j;
            int k = width - (tabWidth + 8 + tabX * 2);
            if ((i + 4) * (items.length - 1) > k) {
                tabX = (short) (panelLeft + arrowImages[1].getWidth() + 4);
            }
            if (tabWidth + 8 + tabX * 2 + (i + 4) * (items.length - 1) > width) {
                tabX = (short) (panelLeft + arrowImages[1].getWidth() + 4);
            }
            // One selected tab plus as many icon slots of i + 4 px as the remaining width holds,
            // capped at the tab count.
            visibleTabs = (short) ((width - tabWidth - 8 - tabX * 2) / (i + 4) + 1);
            if (visibleTabs > items.length) {
                visibleTabs = (short) items.length;
            }
            if (flag) {
                selectTab(tabIndex);
            }
            try {
                tabHighlightBg = Image.createImage(tabWidth, tabHeight);
                TextUtil.drawTiled(tabHighlightBg.getGraphics(), tabItemBg, 2, 4, tabItemBg.getHeight(), 0, 0, tabHighlightBg.getWidth(), tabHighlightBg.getHeight(), (byte) 0);
            } catch (Exception e) {
            }
            tabsEnabled = true;
            tabIconsShown = true;
        } else {
            // Without tabs the strip and the tab bar take no height.
            tabsEnabled = false;
            contentHeight = 0;
            tabBarY = 0;
            tabBarHeight = 0;
        }
    }

    /**
     * Selects a tab and slides the tab window just enough to show it. Example: 5 visible,
     * tabScroll 0, selecting 7 gives tabScroll 3. It also resets and collapses the tab bar, sizes
     * it by whether the tab has an item array and reports event 21 with false. Exceptions are
     * caught and ignored.
     */
    public final void selectTab(int i) {
        try {
            if (tabs != null) {
                tabIndex = (short) i;
                if (tabScroll > tabIndex) {
                    tabScroll = tabIndex;
                }
                if (tabScroll + visibleTabs <= tabIndex) {
                    tabScroll = (short) ((tabIndex - visibleTabs) + 1);
                }
                tabCursor = 0;
                expanded = false;
                tabBarY = (short) (panelTop + 30);
                if (tabs[tabIndex][3] == null) {
                    tabBarHeight = 0;
                } else {
                    tabBarHeight = (short) tabBarBg.getHeight();
                }
                if (screen != null) {
                    screen.dispatchEvent((byte) 21, new Boolean(false));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns false when a tab title hides the tabs or there are none; otherwise the key counts as
     * used even on the first tab, where nothing changes. A switch scrolls the window as needed,
     * clears the cursor, sizes the bar and dispatches event 8 with the new label, then 21 with
     * false.
     */
    private boolean moveTabLeft() {
        if (tabTitle != null || tabs == null) {
            return false;
        }
        if (tabIndex > 0) {
            if (tabScroll > 0 && tabIndex <= tabScroll) {
                tabScroll--;
            }
            tabIndex--;
            tabCursor = 0;
            expanded = false;
            if (tabs[tabIndex][3] == null) {
                tabBarHeight = 0;
            } else {
                tabBarHeight = (short) tabBarBg.getHeight();
            }
            if (screen != null) {
                screen.dispatchEvent((byte) 8, tabs[tabIndex][1]);
                screen.dispatchEvent((byte) 21, new Boolean(false));
            }
        }
        return true;
    }

    /**
     * Right counterpart; it stays put on the last tab.
     */
    private boolean moveTabRight() {
        if (tabTitle != null || tabs == null) {
            return false;
        }
        if (tabIndex < tabs.length - 1) {
            if (tabIndex >= (tabScroll + visibleTabs) - 1) {
                tabScroll++;
            }
            tabIndex++;
            tabCursor = 0;
            expanded = false;
            if (tabs[tabIndex][3] == null) {
                tabBarHeight = 0;
            } else {
                tabBarHeight = (short) tabBarBg.getHeight();
            }
            if (screen != null) {
                screen.dispatchEvent((byte) 8, tabs[tabIndex][1]);
                screen.dispatchEvent((byte) 21, new Boolean(false));
            }
        }
        return true;
    }

    /**
     * Temporarily replaces the tab bar's items and icons. Setting a list always shows the bar;
     * clearing falls back to the current tab's items and shows the bar only if it has some. Either
     * way the cursor resets and the bar collapses.
     */
    private void setOverrideItems(Image image, Object items[][]) {
        overrideIcons = null;
        overrideIcons = image;
        overrideItems = (Object[][]) null;
        overrideItems = items;
        tabCursor = 0;
        expanded = false;
        if (items != null) {
            tabBarHeight = (short) tabBarBg.getHeight();
            tabBarY = (short) (panelTop + contentHeight);
            return;
        }
        if (tabs != null) {
            if (tabs[tabIndex][3] != null) {
                tabBarHeight = (short) tabBarBg.getHeight();
            } else {
                tabBarHeight = 0;
            }
            tabBarY = (short) (panelTop + contentHeight);
        }
    }

    /**
     * A non-null title replaces the tab strip with that title and hides the item row; i picks the
     * icon cell beside it, 100 draws the whole icon image and -1 none. null brings back the tabs
     * and shows the bar, even when the current tab has no items.
     */
    public final void setTabTitle(String s, int i) {
        tabIconIndex = (short) i;
        tabTitle = s;
        tabBarY = (short) (panelTop + contentHeight);
        if (s == null) {
            tabBarHeight = (short) tabBarBg.getHeight();
            tabIconsShown = true;
        } else {
            tabBarHeight = 0;
            tabIconsShown = false;
        }
    }

    /**
     * Sets the footer's left text. While menu items exist every call also drops them through
     * setItems(null): null with a single row sets the title from that row's column 0, with more
     * rows clears it, and a non-null string becomes the title. Without items it just stores s.
     */
    public final void setTitleText(String s) {
        if (menuItems != null && s == null) {
            if (menuItems.length == 1) {
                titleText = (String) menuItems[0][0];
            } else {
                titleText = null;
            }
            savedHint = null;
            setItems((Object[][]) null);
        } else if (menuItems != null && s != null) {
            titleText = s;
            setItems((Object[][]) null);
        } else {
            titleText = s;
        }
    }

    /**
     * Lays out a new selection list without opening it; setPopupOpen(true) shows it. obj stays
     * available through getPopupValue until the list closes, and null items close the list.
     */
    public final void setPopupItems(String items[], Object obj) {
        popupItems = items;
        popupValue = obj;
        if (popupItems != null) {
            layoutPopup();
        } else {
            setPopupOpen(false);
        }
    }

    public final Object getPopupValue() {
        return popupValue;
    }

    /**
     * Up to five rows unless showAllRows; the box is the widest label + 30 px wide and the rows +
     * 20 px tall, centred in the panel. Example: labels up to 90 px and 3 rows of 20 px give a 120
     * × 80 box at (60, 120) in a 240 × 320 panel at the origin.
     */
    private void layoutPopup() {
        if (showAllRows) {
            visiblePopupRows = (byte) popupItems.length;
        } else {
            visiblePopupRows = (byte) (5 <= popupItems.length ? 5 : popupItems.length);
        }
        listHeight = (short) (rowHeight * visiblePopupRows + 20);
        int i = 0;
        for (int j = 0; j < popupItems.length; j++) {
            String s = popupItems[j].toString();
            int k = AppConfig.defaultFont.stringWidth(s);
            i = Math.max(k, i);
        }

        listWidth = (short) (i + 30);
        listX = (short) (panelLeft + (width - listWidth) / 2);
        listY = (short) (panelTop + (height - listHeight) / 2);
        listFrames = buildFrameImages(menuBorder, 9, 6, listWidth, listHeight, 0xffffff, (byte) 1);
        listFocusFrames = buildFrameImages(focusBorder, 9, 6, listWidth - 10, rowHeight, 0x5c98c6, (byte) 1);
    }

    /**
     * Timer callback keyed by tag: tabItemTimer flips the blinking tab between its two icon cells
     * each tick, or, once blinking is switched off, restores the rest cell and stops the timer;
     * msgTimer closes the message; adTimer scrolls the ad text.
     */
    public final void invoke(Object obj) {
        if (obj.equals("tabItemTimer")) {
            if (tabAnimRunning) {
                if (tabAnimTimer != null && tabs != null) {
                    byte frame = ((Byte) tabs[tabAnimIndex][0]).byteValue();
                    // The flip writes a new Byte into the tabs array the caller passed to setTabs,
                    // so that array's column 0 changes along with the display.
                    if (frame == tabAnimFrameA) {
                        tabs[tabAnimIndex][0] = new Byte(tabAnimFrameB);
                    } else {
                        tabs[tabAnimIndex][0] = new Byte(tabAnimFrameA);
                    }
                    host.repaint();
                }
            } else if (tabAnimTimer != null) {
                tabAnimTimer.cancel();
                tabAnimTimer = null;
                tabs[tabAnimIndex][0] = new Byte(tabAnimRestFrame);
                host.repaint();
            }
        } else
        if (obj.equals("msgTimer")) {
            // The timer and deadline checks stop a late tick from closing a message that has
            // already been closed or replaced.
            synchronized (this) {
                if (messageTimer != null && messageLines != null && System.currentTimeMillis() >= messageDeadline) {
                    showMessage(null, null, null, null, 0, null);
                    host.repaint();
                    return;
                }
            }
        } else if (obj.equals("adTimer")) {
            if (adTimer != null) {
                // Moves 2 px per tick and wraps to 0 once the hidden part has scrolled past.
                // Example: 300 px of text in a 212 px window gives offsets 0 to 88, then back to
                // 0.
                adScrollOffset += 2;
                if (adScrollOffset > adTextFullWidth - adTextWidth) {
                    adScrollOffset = 0;
                }
            }
            host.repaint();
        }
    }

    /**
     * Starts or stops blinking tab index between cells frameA and frameB, ticking every i ms with
     * the first tick at once. Starting again first restores the previously blinking tab to its
     * rest cell, and frameA becomes the new rest cell. Stopping cancels the timer and restores the
     * rest cell on the last blinking tab.
     */
    public final void setBlinking(byte index, byte frameA, byte frameB, int i, boolean flag) {
        if (tabs == null) {
            return;
        }
        tabAnimRunning = flag;
        if (tabAnimRunning) {
            if (tabAnimTimer != null) {
                tabAnimTimer.cancel();
                tabAnimTimer = null;
                tabs[tabAnimIndex][0] = new Byte(tabAnimRestFrame);
            }
            tabAnimFrameA = frameA;
            tabAnimFrameB = frameB;
            tabAnimIndex = index;
            tabAnimTimer = new Timer();
            tabAnimTimer.schedule(new DelayedCall(this, "tabItemTimer"), 0L, i);
            tabAnimRestFrame = frameA;
        } else {
            if (tabAnimTimer != null) {
                tabAnimTimer.cancel();
                tabAnimTimer = null;
            }
            tabs[tabAnimIndex][0] = new Byte(tabAnimRestFrame);
            host.repaint();
        }
    }

    public final void setLocked(boolean flag) {
        locked = flag;
    }

    public final boolean isLocked() {
        return locked;
    }

    /**
     * Draws the bottom ad in the tab bar row: a 24 × 24 channel icon cell picked by speed (1 and 2
     * → cell 2, 0 → cell 1, 3 → cell 0), then the text clipped to its window and shifted left by
     * adScrollOffset. The caller's clip is saved and restored. When enabled, the text row gets a
     * blue fill and the text turns white.
     */
    private void paintAdText(Graphics graphics) {
        graphics.drawImage(tabBarBg, 0, tabBarY, 0);
        String s = bottomBarAd.emoticon;
        int frame = 0;
        if (bottomBarAd.speed == 1 || bottomBarAd.speed == 2) {
            frame = 2;
        } else if (bottomBarAd.speed == 0) {
            frame = 1;
        } else if (bottomBarAd.speed == 3) {
            frame = 0;
        }
        TextUtil.drawImageCell(MessengerScreen.channelImage, panelLeft + 2, tabBarY + 2, 24, 24, frame, graphics);
        int i = graphics.getClipX();
        int j = graphics.getClipY();
        int k = graphics.getClipWidth();
        int l = graphics.getClipHeight();
        graphics.setClip(adTextX, tabBarY + 2, adTextWidth, tabBarHeight - 2);
        graphics.setColor(0, 0, 255);
        graphics.setFont(AppConfig.smallFont);
        if (bottomBarEnabled) {
            graphics.fillRect(adTextX, tabBarY + 2, adTextWidth, AppConfig.smallFontHeight);
            graphics.setColor(255, 255, 255);
        }
        graphics.drawString(s, adTextX - adScrollOffset, tabBarY + 2, 20);
        graphics.setClip(i, j, k, l);
    }

    /**
     * A non-null ad shows the bar but does not enable it; bottomBarEnabled is a separate public
     * field. null hides and disables the bar.
     */
    public final void setBottomAd(UiState ad) {
        bottomBarAd = ad;
        if (ad == null) {
            bottomBarVisible = false;
            bottomBarEnabled = false;
        } else {
            bottomBarVisible = true;
        }
    }

    /**
     * Scrolls the ad text only when it is wider than its window; text that fits stops any scroll.
     * Otherwise the old timer is replaced and scrolling starts after 1 s, one step every 200 ms.
     * Example: panelLeft 0 and width 240 give adTextX 28 and a 212 px window.
     */
    public final void startAdScroll() {
        if (bottomBarAd != null) {
            String s = bottomBarAd.emoticon;
            adTextWidth = width - adTextX;
            adTextFullWidth = AppConfig.smallFont.stringWidth(s);
            if (adTextFullWidth <= adTextWidth) {
                stopAdScroll();
                return;
            }
            if (adTimer != null) {
                adTimer.cancel();
                adTimer = null;
            }
            adScrollOffset = 0;
            adTimer = new Timer();
            adTimer.schedule(new DelayedCall(this, "adTimer"), 1000L, 200L);
        }
    }

    /**
     * Static because adTimer and adScrollOffset are static; resetting the offset makes the text
     * redraw from its start.
     */
    public static void stopAdScroll() {
        if (adTimer != null) {
            adTimer.cancel();
            adTimer = null;
        }
        adScrollOffset = 0;
    }

    /**
     * A non-null ad shows the top bar but leaves topBarEnabled as it was; null hides and disables
     * it.
     */
    public final void setTopAd(UiState ad) {
        topBarAd = ad;
        if (topBarAd == null) {
            topBarVisible = false;
            topBarEnabled = false;
        } else {
            topBarVisible = true;
        }
    }

    /**
     * Sizes the top bar to its icon plus 4 px and puts it directly above the footer's current y,
     * so it should be called after the panel is opened or closed. It does nothing without an ad.
     */
    public final void layoutTopBar() {
        if (topBarAd != null) {
            topBarIconHeight = topBarAd.icon.getHeight();
            topBarHeight = topBarIconHeight + 4;
            topBarWidth = panelLeft + width;
            topBarY = panelY - topBarHeight;
        }
    }

    /**
     * Sets the page size before the total, because setScrollTotal compares against it, and
     * restarts at position 0.
     */
    public final void setScroll(int i, int j) {
        scrollPage = (short) j;
        scrollTotal = (short) i;
        scrollPosition = 0;
        recalculate();
    }

    /**
     * Reports the new state as event 21, the same event key handling sends when expanding or
     * collapsing.
     */
    public final void toggleExpanded() {
        expanded = !expanded;
        if (screen != null) {
            screen.dispatchEvent((byte) 21, new Boolean(expanded));
        }
    }

    private static MenuView instance;
    private short footerY;
    /**
     * Footer's current y: footerY when open, the panel's bottom edge when closed; layoutTopBar
     * places the top ad bar above it.
     */
    private short panelY;
    private short footerHeight;
    private boolean panelVisible;
    private static Image menubarBg;
    /**
     * Hint shown before the entry list opened, restored when it closes.
     */
    private String savedHint;
    private Image footerBg;
    private boolean showAllRows = false;
    private static Image menuBorder;
    private static Image focusBorder;
    private short rowHeight;
    private static Image adomCorners[];
    private static Image focusAdomCorners[];
    private static Image arrowImages[];
    private byte visibleItemCount;
    private byte visiblePopupCount;
    private boolean itemListOpen;
    /**
     * Rows of {submenu Object[] or null, label}.
     */
    private Object menuItems[][];
    private String titleText;
    private String hintText;
    /**
     * Read from AccountCache.resources when the class initialises.
     */
    private static final String defaultTitle;
    private static final String backLabel;
    private short popupX;
    /**
     * Where the entry list is drawn once opened; layoutItems sets it and setItemListOpen copies it
     * into popupY.
     */
    private short popupBottomY;
    private short popupY;
    private short popupWidth;
    private short popupHeight;
    private short itemIndex;
    private short itemScrollTop;
    private Image popupFrames[];
    private Image popupFocusFrames[];
    /**
     * Right-aligned x of the submenu; subX starts equal to it.
     */
    private short subBaseX;
    private short subY;
    private short subWidth;
    private short subHeight;
    private short subX;
    private short subIndex;
    private short subCount;
    private short subScrollTop;
    private Object subItems[];
    private Image subFrames[];
    private Image subFocusFrames[];
    private boolean subOpen;
    private short scrollTotal;
    private short scrollPosition;
    public short scrollX;
    public short scrollTrackY;
    private short scrollBarWidth;
    public short scrollTrackLength;
    public short scrollThumbLength;
    public short scrollThumbY;
    /**
     * Track pixels per scroll item, times 100.
     */
    private short scrollUnit;
    private short scrollPage;
    private Image scrollBarTrack;
    private static Image scrollFlute;
    private static Image scrollBlock;
    public boolean inlineMode;
    /**
     * Rows of {Byte icon, String label, Image item icons, Object[][] items or null}.
     */
    public Object tabs[][];
    private String tabTitle;
    private boolean tabsEnabled;
    /**
     * Height of the tab strip: 30 with tabs, 0 without.
     */
    public short contentHeight;
    private Image tabIcons;
    private short tabIconIndex;
    private short tabIconWidth;
    private short tabIconHeight;
    private static Image tabItemBg;
    private short tabX;
    private short tabY;
    private short tabHeight;
    private static Image tabDirect;
    private Image tabHighlightBg;
    public short tabScroll;
    public short tabIndex = 0;
    private short visibleTabs;
    private short tabWidth;
    private boolean tabIconsShown;
    private short tabBarY;
    private short tabBarHeight;
    private Image tabBarBg;
    /**
     * Index into the item row that left/right move while the bar is expanded.
     */
    private short tabCursor;
    private boolean expanded;
    private String tabBarHint;
    private static Image toolbarBg;
    private Object overrideItems[][];
    private Image overrideIcons;
    private byte tabAnimFrameA;
    private byte tabAnimFrameB;
    /**
     * Icon cell restored when blinking stops or moves to another tab.
     */
    private byte tabAnimRestFrame;
    private Timer tabAnimTimer;
    public byte tabAnimIndex;
    private boolean tabAnimRunning;
    private boolean consumeAll;
    private String messageTitle;
    /**
     * Static, so the current message text is visible through the class; null means no message.
     */
    public static String messageLines[];
    private byte lineHeight;
    private short messageY;
    private Image messageFrames[];
    private String messageLeftButton;
    private String messageRightButton;
    private short messageWidth;
    private short messageHeight;
    private short messageX;
    private short messageTop;
    private Object messageValue;
    private Timer messageTimer;
    /**
     * Time in ms after which a msgTimer tick may close the message.
     */
    private long messageDeadline;
    private byte visiblePopupRows;
    /**
     * Clip box for paintPopup, set from the list box when the list opens.
     */
    private short clipY;
    private short clipHeight;
    private short listX;
    private short listY;
    private short listWidth;
    private short listHeight;
    private short popupIndex;
    private Image listFrames[];
    private Image listFocusFrames[];
    private String popupItems[];
    private Object popupValue;
    private boolean popupOpen;
    private short popupScrollTop;
    private BaseScreen host;
    public boolean topBarEnabled;
    public UiState topBarAd;
    private int topBarY;
    private int topBarWidth;
    private int topBarHeight;
    private int topBarIconHeight;
    private boolean topBarVisible;
    public boolean bottomBarEnabled;
    public UiState bottomBarAd;
    private boolean bottomBarVisible;
    private int adTextWidth;
    private int adTextFullWidth;
    /**
     * Static like adTimer, so the static stopAdScroll can reset it.
     */
    private static int adScrollOffset;
    // ad text starts right of the 24px channel icon and its margins
    private int adTextX = panelLeft + 2 + 24 + 2;

    static {
        defaultTitle = AccountCache.resources.menuLabel;
        backLabel = AccountCache.resources.backLabel;
    }
}
