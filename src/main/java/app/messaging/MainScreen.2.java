package app.messaging;

import core.AppConstants;
import core.CommandDispatcher;
import core.ContactTree;
import core.MessengerController;
import core.MessengerStore;
import core.RequestDispatcher;
import core.Strings;
import core.TextUtils;
import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import ui.Contact;
import ui.Emoticons;
import ui.FormCanvas;
import ui.ItemListPanel;
import ui.MainCanvas;
import ui.MenuPanel;
import ui.MessageReader;
import ui.WaitingPanel;
import ui.Widget;

/**
 * Every screen builder reuses the single static screen. Each one returns the pair {screen, content
 * panel}, with the header widget first.
 */
public final class MainScreen extends MainCanvas implements Runnable, CommandListener {

    public static MenuPanel screen;
    private long lastTime = 0;
    public static MessengerController session;
    public static MessengerStore settings;
    MessageReader canvasView;
    private String promptText;
    private String promptTitle;
    private String promptHint;
    private Object errorText;

    public boolean loggedIn;
    public static String lastMessage;
    private byte promptKind;
    private Contact activeChat;
    private CommandDispatcher chatSession;
    public static RequestDispatcher app;

    private Object dialogPayload;
    private Displayable currentDisplayable;

    public static String statusText = "";

    public static Image channelIcon;
    public static Image backgroundImage;
    public static Image iconImage;
    public static Image avatarImage;

    public static Vector items2;

    /**
     * An exception stops loading at that image. The fields after it keep their previous values,
     * which are null if they were never loaded.
     */
    private static void loadImages() {
        try {
            channelIcon = TextUtils.loadBigImage("channel");
            backgroundImage = TextUtils.loadBigImage("tab_items");
            iconImage = TextUtils.loadBigImage("msn_top");
            avatarImage = TextUtils.loadBigImage("hi");
            TextUtils.loadBigImage("mclub");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception from starting the login is printed and then dropped.
     */
    private void dispatchCommand() {
        try {
            handleLoginEvent(10, Strings.loggingInText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Widget[] buildAddContactScreen() throws Exception {
        beginScreen(Strings.addContactTitle, Strings.okLabel, Strings.cancelLabel, false);
        short[] bounds = screen.getHitRects();
        FormCanvas formcanvas = new FormCanvas(this, "addcontact", bounds[0], bounds[1], bounds[2], bounds[3]);
        formcanvas.onTimer(this);
        if (errorText != null) {
            String s1 = (String) errorText;
            String s2 = s1.substring(0, s1.indexOf('@'));
            String s3 = s1.substring(s1.indexOf('@'));
            // The last entry is the fallback when the domain is not one of the known ones
            int i = AppConstants.domainSuffixes.length - 1;
            boolean knownDomain = false;
            // The last suffix is never compared, so it is only reached as the fallback. A known
            // suffix puts just the account name in the field and shows the suffix as text. An
            // unknown one puts the whole address in the field with no suffix text.
            for (int j = 0; j < AppConstants.domainSuffixes.length - 1; j++) {
                if (!s3.equals(AppConstants.domainSuffixes[j])) {
                    continue;
                }
                knownDomain = true;
                i = j;
                break;
            }

            if (knownDomain) {
                formcanvas.addChoice(Strings.domainLabel, null, AppConstants.domainSuffixes[i], AppConstants.domainSuffixes, null, AppConstants.domainSuffixes, (byte) 0, 0, 0, 0);
                formcanvas.addTextField(Strings.accountLabel, null, s2, 113, 0, formcanvas.width - 2 * FormCanvas.margin, 0, 0, 0, 0);
                formcanvas.addText(AppConstants.domainSuffixes[i], null, 0, (byte) 0, (byte) 1, null, 0, 0, 0, (byte) 2, null);
            } else {
                formcanvas.addChoice(Strings.domainLabel, null, AppConstants.domainSuffixes[i], AppConstants.domainSuffixes, null, AppConstants.domainSuffixes, (byte) 0, 0, 0, 0);
                formcanvas.addTextField(Strings.accountLabel, null, s1, 113, 0, formcanvas.width - 2 * FormCanvas.margin, 0, 0, 0, 0);
            }
        } else {
            formcanvas.addChoice(Strings.domainLabel, null, AppConstants.domainSuffixes[0], AppConstants.domainSuffixes, null, AppConstants.domainSuffixes, (byte) 0, 0, 0, 0);
            formcanvas.addTextField(Strings.accountLabel, null, "", 113, 0, formcanvas.width - 2 * FormCanvas.margin, 0, 0, 0, 0);
            formcanvas.addText(AppConstants.domainSuffixes[0], null, 0, (byte) 0, (byte) 1, null, 0, 0, 0, (byte) 2, null);
        }
        formcanvas.finishLayout();
        Widget widgets[] = {
                screen, formcanvas
        };
        return widgets;
    }

    private Widget[] buildVerifyFriendScreen() throws Exception {
        // pendingEvents must be non-empty, and its first element must be a Contact. Only that
        // first one is shown.
        Contact contact = (Contact) settings.pendingEvents.elementAt(0);
        boolean hasDetails = contact.selected;
        String s = contact.lang;
        String s1 = contact.country == null ? "" : contact.country;
        String s2 = "";
        String s3 = "";
        String s4 = "";
        String s5 = "";
        String s6 = "";
        // The detail fields are read only when the contact is selected. Null details become "" so
        // they appear as blanks in the summary.
        if (hasDetails) {
            s2 = contact.region == null ? "" : contact.region;
            s3 = contact.zone == null ? "" : contact.zone;
            s4 = contact.tint == null ? "" : contact.tint;
            s5 = contact.alias == null ? "" : contact.alias;
            s6 = contact.prefix == null ? "" : contact.prefix;
        }
        String s8 = (new StringBuffer()).append(s).append("(").append(s1).append(") ").append(Strings.verifyFriendPrompt).toString();
        String s9 = null;
        if (hasDetails) {
            s9 = (new StringBuffer()).append(Strings.regionLabel).append(s2).append(Strings.zoneLabel).append(s3).append(Strings.tintLabel).append(s4).append(Strings.aliasLabel).append(s5).append(Strings.prefixLabel).append(s6).append("\n").toString();
        }
        beginScreen(Strings.verifyFriendTitle, Strings.okLabel, null, false);
        short[] bounds = screen.getHitRects();
        FormCanvas formcanvas = new FormCanvas(this, "verifyfriend", bounds[0], bounds[1], bounds[2], bounds[3]);
        formcanvas.onTimer(this);
        formcanvas.addText(s8, null, 0, (byte) 0, (byte) 1, null, 0, 0, 0, (byte) -1, null);
        formcanvas.addChoice(Strings.verifyChoiceLabel, null, Strings.acceptLabel, new String[] { Strings.acceptLabel, Strings.rejectLabel }, null,
                new String[] { Strings.acceptLabel, Strings.rejectLabel }, (byte) 0, 0, 0, 0);
        if (hasDetails) {
            formcanvas.addText(s9, null, 0, (byte) 0, (byte) 1, null, 0, 0, 0, (byte) -1, null);
        }
        formcanvas.finishLayout();
        Widget widgets[] = {
                screen, formcanvas
        };
        return widgets;
    }

    private Widget[] buildMyProfileScreen() throws Exception {
        beginScreen(Strings.myProfileTitle, Strings.menuLabel, null, true);
        short bounds[] = screen.getHitRects();
        FormCanvas formCanvas = new FormCanvas(this, "myprofile", bounds[0], bounds[1], bounds[2], bounds[3]);
        Image image = MessengerStore.createImage(settings.data);
        if (image == null)
            image = ItemListPanel.defaultHeadIcon;
        String s1 = settings.currentUser;
        // pollMode is used directly as an index into statusKeys, so it must lie within that array.
        String s2 = AppConstants.statusKeys[settings.pollMode];
        String s3 = settings.company == null ? "" : settings.company;
        String personal = settings.nickname;
        fillProfileForm(formCanvas, image, personal, s1, s2, s3);
        formCanvas.onTimer(this);
        screen.setScrollRange(formCanvas.contentHeight, formCanvas.viewHeight);
        Widget widgets[] = { screen, formCanvas };
        return widgets;
    }

    private static void fillProfileForm(FormCanvas form, Image image, String name, String id, String status, String sign) {
        int headerHight = Math.max(Emoticons.iconHeight, AppConstants.smallFontHeight);
        Image icon = image;
        if (icon == null) {
            icon = ItemListPanel.defaultHeadIcon;
        }
        byte itemSpace = FormCanvas.itemGap;
        int leftWidth = form.left + FormCanvas.margin;

        // Head
        form.addImage(icon.getWidth(), icon.getHeight(), 0, icon, null, (byte) 0, null, leftWidth, icon.getHeight() + itemSpace, (byte) 3, null);

        // Name, beside the head
        form.addText(Strings.nicknamePrefix + name, null, 0, (byte) 0, (byte) 33, null, leftWidth + icon.getWidth() + leftWidth,
                itemSpace + headerHight, 1, (byte) -1, null);
        // Status, below the name
        form.addText(Strings.statusPrefix + status, null, 0, (byte) 0, (byte) 1, null, leftWidth + icon.getWidth() + leftWidth,
                itemSpace + headerHight + FormCanvas.itemGap + AppConstants.smallFontHeight, 0, (byte) -1, null);

        int bottom;
        // The next row starts below whichever is taller: the icon, or the two text lines beside
        // it. For example, with iconHeight 16, smallFontHeight 12, itemGap 2 and a 32-pixel icon,
        // headerHight is 16. Then 16 + 2 + 12 = 30 is not over 32, so bottom = 2 + 32 + 2 + 12 =
        // 48.
        if (headerHight + FormCanvas.itemGap + AppConstants.smallFontHeight > icon.getHeight()) {
            bottom = itemSpace + headerHight + FormCanvas.itemGap + AppConstants.smallFontHeight + FormCanvas.itemGap + AppConstants.smallFontHeight;
        } else {
            bottom = itemSpace + icon.getHeight() + FormCanvas.itemGap + AppConstants.smallFontHeight;
        }

        // Id
        form.addText(Strings.accountPrefix + id, null, 0, (byte) 0, (byte) 1, null, leftWidth, bottom, 1, (byte) -1, null);
        bottom += 1 * (AppConstants.smallFontHeight + FormCanvas.itemGap);

        // Sign; element 7 of the result is its line count
        form.contentHeight = (short) (bottom + (((Integer) form.addText(Strings.signPrefix + sign, null, 0, (byte) 0, (byte) 9, null,
                leftWidth, bottom, 0, (byte) -1, null)[7]).intValue() - 1) * (headerHight + FormCanvas.itemGap));
    }

    private Widget[] buildLoginPasswordScreen() throws Exception {
        beginScreen(Strings.loginTitle, Strings.okLabel, null, true);
        short bounds[] = screen.getHitRects();
        FormCanvas formCanvas = new FormCanvas(this, "loginpsd", bounds[0], bounds[1], bounds[2], bounds[3]);
        formCanvas.onTimer(this);
        formCanvas.addText(Strings.passwordNotice, null, 0, (byte) 0, (byte) 1, null, 0, 0, 0, (byte) -1, null);
        formCanvas.finishLayout();
        screen.setScrollRange(formCanvas.contentHeight, formCanvas.viewHeight);

        Widget widgets[] = { screen, formCanvas };
        return widgets;
    }

    private Widget[] buildPasswordRetryScreen() throws Exception {
        beginScreen(Strings.loginTitle, Strings.okLabel, null, true);
        short bounds[] = screen.getHitRects();
        FormCanvas formCanvas = new FormCanvas(this, "loginpsd", bounds[0], bounds[1], bounds[2], bounds[3]);
        formCanvas.onTimer(this);
        formCanvas.addText(Strings.passwordRetryNotice, null, 0, (byte) 0, (byte) 1, null, 0, 0, 0, (byte) -1, null);
        formCanvas.finishLayout();
        screen.setScrollRange(formCanvas.contentHeight, formCanvas.viewHeight);

        Widget widgets[] = { screen, formCanvas };
        return widgets;
    }

    private Widget[] buildWaitingScreen(byte waitKind) throws Exception {
        Object header[] = { null, "", null, null };
        header[0] = new Byte((byte) 0);
        screen.setHeader(header, backgroundImage, 24, 24, true);
        // Only kind 3 adds a cancel label and registers the header's timer. Kinds not listed set
        // no header title here.
        if (waitKind == 3) {
            screen.setHeaderIcon(Strings.loggingInText, -1);
            screen.onTimer(this);
            screen.setRightLabel(Strings.cancelLabel);
        } else if (waitKind == 17) {
            screen.setHeaderIcon(Strings.processingText, -1);
        } else if (waitKind == 19) {
            screen.setHeaderIcon(Strings.loadingText, -1);
        } else if (waitKind == 18) {
            screen.setHeaderIcon(Strings.sendingText, -1);
        } else if (waitKind == 74) {
            screen.setHeaderIcon(Strings.searchingText, -1);
        } else if (waitKind == 76) {
            screen.setHeaderIcon(Strings.savingText, -1);
        }
        screen.setOpen(true);
        short bounds[] = screen.getHitRects();
        WaitingPanel waitingPanel = new WaitingPanel(this, "waiting", bounds[0], bounds[1], bounds[2], bounds[3], waitKind);
        waitingPanel.setHandler(this);
        waitingPanel.onTimer(this);

        Widget widgets[] = { screen, waitingPanel };
        return widgets;
    }

    private Widget[] buildDispatchNoticeScreen() throws Exception {
        // pendingItems must be non-empty, and its first element must be a String.
        String s = (String) settings.pendingItems.elementAt(0);
        beginScreen(Strings.noticeTitle, Strings.okLabel, null, true);
        short bounds[] = screen.getHitRects();
        FormCanvas formCanvas = new FormCanvas(this, "dispatchnotice", bounds[0], bounds[1], bounds[2], bounds[3]);
        formCanvas.onTimer(this);
        formCanvas.addText(s, null, 0, (byte) 0, (byte) 1, null, 0, 0, 0, (byte) -1, null);
        formCanvas.finishLayout();
        screen.setScrollRange(formCanvas.contentHeight, formCanvas.viewHeight);

        Widget widgets[] = { screen, formCanvas };
        return widgets;
    }

    private Widget[] buildDispatchUrlScreen() throws Exception {
        beginScreen(Strings.linkTitle, Strings.openLinkLabel, Strings.laterLabel, true);
        short bounds[] = screen.getHitRects();
        FormCanvas formCanvas = new FormCanvas(this, "dispatchurl", bounds[0], bounds[1], bounds[2], bounds[3]);
        formCanvas.onTimer(this);
        String s = (new StringBuffer()).append(Strings.linkPrefix).append(settings.pendingKey).append("\n").append(Strings.openLinkPrompt).toString();
        formCanvas.addText(s, null, 0, (byte) 0, (byte) 1, null, 0, 0, 0, (byte) -1, null);
        formCanvas.finishLayout();
        screen.setScrollRange(formCanvas.contentHeight, formCanvas.viewHeight);

        Widget widgets[] = { screen, formCanvas };
        return widgets;
    }

    private Widget[] buildStatusMenuScreen() throws Exception {
        screen.onTimer(this);
        screen.setOpen(true);
        screen.setHeaderIcon("", 100);
        screen.setTopMode(true);
        screen.scrollActive = true;
        ContactTree mainTree = null;
        // Modes 1 to 4 pick a tree. Any other mode passes a null tree to ItemListPanel.
        switch (settings.getMode()) {
        default:
            break;
        case 1:
            mainTree = settings.getContactList();
            break;
        case 2:
            mainTree = settings.onlineView;
            break;
        case 3:
            mainTree = settings.allGroupView;
            break;
        case 4:
            mainTree = settings.groupOnlineView;
            break;
        }
        short bounds[] = screen.getHitRects();
        ItemListPanel itemListPanel = new ItemListPanel(mainTree, this, AppConstants.contactListKey, bounds[0], bounds[1], bounds[2], bounds[3]);
        buildScreen(12, null);
        screen.startTabBlink((byte) -1, (byte) 0, (byte) 0, 0, false);
        itemListPanel.onTimer(this);
        Widget widgets[] = { screen, itemListPanel };
        return widgets;
    }

    /**
     * A null label leaves the label already on the shared screen unchanged. Passing false does not
     * clear a scrollActive left over from an earlier screen.
     */
    private void beginScreen(String title, String rightLabel, String leftLabel, boolean scrollable) {
        screen.setHeaderIcon(title, -1);
        screen.onTimer(this);
        if (rightLabel != null) {
            screen.setRightLabel(rightLabel);
        }
        if (leftLabel != null) {
            screen.setLeftLabel(leftLabel);
        }
        screen.setOpen(true);
        if (scrollable) {
            screen.scrollActive = true;
        }
    }

    private Widget[] buildRecordScreen() throws Exception {
        beginScreen(Strings.recordTitle, Strings.menuLabel, null, true);
        buildScreen(49, null);
        short bounds[] = screen.getHitRects();
        ContactTree recordTree = settings.getRecordList();
        ItemListPanel itemListPanel = new ItemListPanel(recordTree, this, "record", bounds[0], bounds[1], bounds[2], bounds[3]);
        itemListPanel.onTimer(this);
        screen.setScrollRange(recordTree.contentHeight, itemListPanel.visibleHeight);
        // The list opens at the record tree's selected index.
        screen.setScrollPos(recordTree.selectedIndex);
        Widget widgets[] = { screen, itemListPanel };
        return widgets;
    }

    private Widget[] buildSessionNameScreen() throws Exception {
        beginScreen(Strings.sessionNameLabel, Strings.okLabel, Strings.cancelLabel, false);
        short bounds[] = screen.getHitRects();
        FormCanvas formCanvas = new FormCanvas(this, "recordsessionname", bounds[0], bounds[1], bounds[2], bounds[3]);
        formCanvas.onTimer(this);
        StringBuffer sb = new StringBuffer();
        // A name cached under the chat title wins. Otherwise the default is the first member's
        // recipient plus the current time in parentheses. A category 1 chat also gets the group
        // prefix and "..." after the name.
        if (settings.tempCache.containsKey(activeChat.title)) {
            sb.append((String) settings.tempCache.get(activeChat.title));
        } else {
            // firstElement throws when children is empty, so activeChat needs at least one child
            // here. The null check only covers a null first entry.
            Contact c = (Contact) activeChat.children.firstElement();
            if (c != null) {
                if (activeChat.category == 1) {
                    sb.append(Strings.groupSessionPrefix);
                    sb.append(c.recipient).append("...");
                } else {
                    sb.append(c.recipient);
                }

                String timeLabel = TextUtils.formatTime(new Date());
                sb.append("(" + timeLabel + ")");
            }
        }

        formCanvas.addTextField(Strings.sessionNameLabel + ":", null, sb.toString(), 0x40, 0, screenWidth - 2
            * FormCanvas.margin, 0, 0, 0, 0);
        formCanvas.finishLayout();
        Widget widgets[] = { screen, formCanvas };
        return widgets;
    }

    private Widget[] buildAddSessionMemberScreen() throws Exception {
        beginScreen(Strings.addMemberTitle, Strings.menuLabel, Strings.okLabel, true);
        short bounds[] = screen.getHitRects();
        FormCanvas formCanvas = new FormCanvas(this, "addsessionmember", bounds[0], bounds[1], bounds[2], bounds[3]);
        ContactTree mainTree = settings.getContactList();
        Vector vector = new Vector();

        for (int i = 0; i < mainTree.size(); i++) {
            Contact c = mainTree.getAt(i);

            if (c.kind != 9)
                continue;

            Contact item = c;

            // Only kind 9 entries with flags 0 and a priority other than 6 are offered.
            if (item.flags == 0 && item.priority != 6) {
                boolean alreadyAdded = false;

                // The current user is never offered as a member. The duplicate test only matches
                // existing members whose flags is not 2, so those members can be picked again.
                if (!item.avatarUrl.equals(settings.currentUser)) {
                    Vector children = activeChat.children;

                    for (int j = 0; j < children.size(); j++) {
                        Contact member = (Contact) children.elementAt(j);

                        if (member.flags == 2)
                            continue;

                        if (item.avatarUrl.equals(member.avatarUrl)) {
                            alreadyAdded = true;
                            break;
                        }
                    }

                    // vector records the avatarUrls already listed, so a contact that occurs more
                    // than once in the tree gets one check item.
                    if (!alreadyAdded && !vector.contains(item.avatarUrl)) {
                        formCanvas.addCheckItem(Strings.nicknamePrefix + item.recipient, false, 0, 0, 0, item, null, null,
                            (byte) -1);
                        vector.addElement(item.avatarUrl);
                    }
                }
            }
        }

        formCanvas.onTimer(this);
        formCanvas.finishLayout();
        screen.setScrollRange(formCanvas.contentHeight, formCanvas.viewHeight);
        // The initial scroll puts the focused item at the top of the visible area.
        screen.setScrollPos(formCanvas.focusY - formCanvas.originY);
        Widget widgets[] = { screen, formCanvas };
        return widgets;
    }

    private Widget[] buildSessionMemberScreen() throws Exception {
        beginScreen(Strings.sessionMembersTitle, Strings.menuLabel, null, false);
        short bounds[] = screen.getHitRects();
        FormCanvas formCanvas = new FormCanvas(this, "sessionmember", bounds[0], bounds[1], bounds[2], bounds[3]);
        Vector vector = activeChat.children;

        for (int i = 0; i < vector.size(); i++) {
            Contact c = (Contact) vector.elementAt(i);
            formCanvas.addText(Strings.nicknamePrefix + c.recipient, null, 0, (byte) 0, (byte) 1, null, 0, 0, 0,
                (byte) -1, null);
            formCanvas.addText(null, null, 0, (byte) 0, (byte) 5, null, 0, 0, 0, (byte) -1, null);
        }

        formCanvas.onTimer(this);
        formCanvas.finishLayout();
        Widget widgets[] = { screen, formCanvas };
        return widgets;
    }

    private Widget[] buildAddEmotionScreen() throws Exception {
        Displayable current;
        // This returns null unless a TextBox is on the display, so callers must handle a missing
        // screen.
        if (((current = getDisplay().getCurrent()) instanceof TextBox)) {
            beginScreen(Strings.emoticonTitle, Strings.menuLabel, Strings.okLabel, false);
            short bounds[] = screen.getHitRects();
            TextBox textBox = (TextBox) current;
            Emoticons emotions =
                new Emoticons(this, "addemotion", bounds[0], bounds[1], bounds[2], bounds[3], textBox);
            emotions.onTimer(this);
            Widget result[] = { screen, emotions };
            return result;
        } else {
            return null;
        }
    }

    private Widget[] buildChatWindowScreen() throws Exception {
        showContactList();

        FormCanvas formCanvas = null;
        if (activeChat.category == 4) {
            buildScreen(35, activeChat);
            screen.onTimer(this);
            screen.setOpen(true);
            screen.scrollActive = true;
            short bounds[] = screen.getHitRects();
            formCanvas = new FormCanvas(this, "chatwindow", bounds[0], bounds[1], bounds[2], bounds[3]);
            formCanvas.onTimer(this);
            Vector vector = activeChat.history;
            if (vector != null) {
                for (int i = 0; i < vector.size(); i++) {
                    Contact c = (Contact) vector.elementAt(i);

                    // In this branch entries with retries 5 are left out entirely. The other
                    // branch shows them with avatarImage instead.
                    if (c.retries == 5)
                        continue;

                    formCanvas.addText(c.host, null, 0x666666, (byte) 0, (byte) 34, null, 0, 0, 0,
                        (byte) -1, new StringBuffer().append("(").append(c.token).append("):").toString());

                    String msg = c.port;
                    // A "fail" entry shows its text and code on separate lines, or just the code
                    // when the text is empty.
                    if (c.label != null && c.label.equals("fail")) {
                        if (c.port != null && c.port.length() != 0) {
                            msg = (new StringBuffer()).append(c.port).append("\n").append(c.code).toString();
                        } else {
                            msg = c.code;
                        }
                    }

                    // A locked entry shows only the sender and the flagged suffix, never its text.
                    if (!c.locked) {
                        formCanvas.addText(msg, null, 0x6699, (byte) 0, (byte) 9, null, 0, 0, 0,
                            (byte) -1, null);
                    } else {
                        formCanvas.addText((new StringBuffer()).append(c.host).append(" ").append(Strings.flaggedMessageSuffix).toString(),
                            null, 0x6699, (byte) 0, (byte) 9, null, 0, 0, 0, (byte) -1, null);
                    }

                    formCanvas.addText(null, null, 0, (byte) 0, (byte) 5, null, 0, 0, 0,
                        (byte) -1, null);
                }
            }
        } else {
            // Rotate the pending banners so the next one is shown each time
            if (settings.pendingQueue.size() > 0) {
                Contact banner = (Contact) settings.pendingQueue.elementAt(0);
                settings.pendingQueue.removeElementAt(0);
                settings.pendingQueue.addElement(banner);
                screen.setBanner(banner);
                screen.startAdScroll();
            }

            buildScreen(35, activeChat);
            screen.onTimer(this);
            screen.setOpen(true);
            screen.scrollActive = true;
            short bounds[] = screen.getHitRects();
            formCanvas = new FormCanvas(this, "chatwindow", bounds[0], bounds[1], bounds[2], bounds[3]);
            formCanvas.onTimer(this);
            Vector vector = settings.getGroupEntries(activeChat.title);
            if (vector != null) {
                for (int i = 0; i < vector.size(); i++) {
                    Contact contact = (Contact) vector.elementAt(i);
                    formCanvas.addText(contact.host, null, 0x666666, (byte) 0, (byte) 34, null, 0, 0, 0,
                        (byte) -1, new StringBuffer().append("(").append(contact.token).append("):").toString());

                    // Entries with retries 5 get no spacer before the message. Instead they get
                    // avatarImage after it.
                    if (contact.retries != 5) {
                        formCanvas.addText(null, null, 0, (byte) 0, (byte) 5, null, 0, 0, 0,
                            (byte) -1, null);
                    }

                    String msg = contact.port;
                    if (contact.label != null && contact.label.equals("fail")) {
                        if (contact.port != null && contact.port.length() != 0) {
                            msg = new StringBuffer().append(contact.port).append("\n").append(contact.code).toString();
                        } else {
                            msg = contact.code;
                        }
                    }

                    if (!contact.locked) {
                        TextUtils.linkify(msg, formCanvas);
                    } else {
                        formCanvas
                            .addText((new StringBuffer()).append(contact.host).append(" ").append(Strings.flaggedMessageSuffix).
                                toString(), null, 0x6699, (byte) 0, (byte) 9, null, 0, 0, 0,
                                (byte) -1, null);
                    }

                    if (contact.retries == 5) {
                        formCanvas.addImage(avatarImage.getWidth(),
                            avatarImage.getHeight(), 0, avatarImage, null, (byte) 0, null, 0, 0,
                            (byte) 3, null);
                    }

                    formCanvas.addText(null, null, 0, (byte) 0, (byte) 5, null, 0, 0, 0,
                        (byte) -1, null);
                }
            }
            screen.startTabBlink((byte) -1, (byte) 0, (byte) 0, 0, false);
        }

        // The scroll range reads contentHeight, so it must come after finishLayout. Scrolling to
        // the end runs last so that it sees the final range.
        formCanvas.finishLayout();
        screen.setScrollRange(formCanvas.contentHeight, formCanvas.viewHeight);
        formCanvas.scrollToEnd();
        Widget[] widgets = { screen, formCanvas };
        return widgets;
    }
}
