package app.messaging;

import core.CommandDispatcher;
import core.MessengerController;
import core.MessengerStore;
import core.RequestDispatcher;
import core.Strings;
import core.AppConstants;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import ui.Contact;
import ui.Emoticons;
import ui.FormCanvas;
import ui.MainCanvas;
import ui.MenuPanel;
import ui.MessageReader;

public final class MainScreen extends MainCanvas implements Runnable, CommandListener {

    public static MessengerController session;
    public static MessengerStore settings;

    public static MenuPanel list;
    private Contact activeChat;
    private Object contactAddress;

    public static RequestDispatcher app;
    public static Vector items2;
    private CommandDispatcher chatSession;
    public static String lastMessage;

    public boolean loggedIn;

    private String pendingTitle;
    private String displayName;
    private String pendingLabel;

    private byte commandCode;
    private Object pendingData;
    private Displayable currentDisplayable;
    private long timestamp = 0L;

    private void reloadPage(FormCanvas form) {
        loadUrl(form.label2, null, (byte) 0, form.widgetId);
    }

    private void loadPreviousPage(FormCanvas form) {
        if (form.extras.size() > 1) {
            form.extras.removeElementAt(0);
            loadUrl((String) form.extras.elementAt(0), null, (byte) 0, form.widgetId);
        }
    }

    private void refreshPage(FormCanvas form, boolean flag) {
        try {
            MenuPanel.setHiddenFlag(flag);
            form.setSelecting(flag);
            buildScreen(form.kind, form);
        } catch (Exception iOException) {
            iOException.printStackTrace();
        }
    }

    private void loadPendingPage(FormCanvas form) {
        if (form.caption != null) {
            loadUrl(form.caption, null, (byte) 0, form.widgetId);
        }
    }

    // Returns the platform's answer: true when the MIDlet has to exit before the request can be served.
    private static boolean platformOpen(String url, boolean isTel) {
        try {
            if (isTel) {
                return Msn.instance.platformRequest("tel:" + url);
            }
            return Msn.instance.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    // Handles the special link schemes; ordinary links are resolved, put into the history and requested.
    public final void loadUrl(String rawUrl, Vector payload, byte mode, String widgetId) {
        try {
            FormCanvas form = (FormCanvas) findWidget(widgetId);
            if (form.modified) {
                return;
            }
            MessageReader.cancelAutoTimer(form);
            String url = rawUrl.trim();
            String lower = url.toLowerCase();
            if (lower.endsWith(".mid")
                    || lower.endsWith(".amr")
                    || lower.endsWith(".mp3")
                    || lower.endsWith(".mmf")
                    || lower.endsWith(".wav")
                    || lower.endsWith(".jpg")
                    || lower.endsWith(".jpeg")
                    || lower.endsWith(".gif")
                    || lower.endsWith(".jad")
                    || lower.endsWith(".jar")
                    || lower.endsWith(".sis")
                    || lower.endsWith(".3gp")
                    || lower.endsWith(".sisx")
                    || lower.endsWith(".png")
                    || lower.endsWith(".zip")
                    || lower.endsWith(".gsx")
                    || lower.endsWith(".cab")) {
                String target = resolveUrl(url, false, form);
                if (platformOpen(target, false)) {
                    list.showMessage(null, Strings.msgOpenFailed + target, null, null, 5000, null);
                }
                return;
            }
            if (url.startsWith("mailto:")) {
                String address = url.substring("mailto:".length());
                list.showMessage(Strings.titleInfo, Strings.msgMailTo + address, null, null, 5000, null);
                return;
            }
            if (url.startsWith("addbuddy:")) {
                if (settings.forceSend) {
                    navigate((byte) 0, (byte) 25, url.substring("addbuddy:".length()));
                    return;
                }
                list.showMessage(Strings.titleInfo, Strings.msgUnavailable, null, null, 3000, null);
                return;
            }
            if (url.startsWith("im:")) {
                if (!settings.forceSend) {
                    list.showMessage(Strings.titleInfo, Strings.msgUnavailable, null, null, 3000, null);
                    return;
                }
                String payload2 = url.substring("im:".length());
                String recipient = payload2.substring(0, payload2.indexOf(":"));
                String preset = payload2.substring(payload2.indexOf(":") + 1);
                String validationError = validateAddress(recipient, false);
                if (validationError != null) {
                    list.showMessage(Strings.titleInfo, validationError, null, null, 3000, null);
                    return;
                }
                Contact contact = settings.getContactList().findContact(recipient, false);
                if (contact == null) {
                    contact = MessengerController.createContact(recipient);
                    getDisplay().setCurrent(createTextBox(Strings.titleChat, preset, (byte) 1, contact));
                } else if (contact.flags == 1) {
                    list.showMessage(null, Strings.msgBusy, null, null, 3000, null);
                } else {
                    getDisplay().setCurrent(createTextBox(Strings.titleChat, preset, (byte) 0, contact));
                }
                return;
            }
            if (url.startsWith("ismspay:")) {
                // Format: ismspay:<number>:<text>:<rest>
                boolean parseFailed = false;
                try {
                    String payload2 = url.substring("ismspay:".length());
                    pendingTitle = payload2.substring(0, payload2.indexOf(":"));
                    String recipient = payload2.substring(pendingTitle.length() + 1);
                    displayName = recipient.substring(0, recipient.indexOf(":"));
                    displayName = replaceUserId(displayName);
                    settings.lastError = recipient.substring(recipient.indexOf(":") + 1);
                } catch (Exception e) {
                    parseFailed = true;
                }
                if (parseFailed || pendingTitle.length() == 0) {
                    if (loggedIn) {
                        if (settings.currentUser != null && settings.currentUser.length() != 0) {
                            navigate((byte) 0, (byte) 52, null);
                        } else {
                            list.showMessage(null, Strings.msgUnavailable, null, null, 5000, null);
                        }
                    } else {
                        list.showMessage(null, Strings.msgSmsPrefix + displayName, null, null, 5000, null);
                    }
                } else if (loggedIn) {
                    if (settings.currentUser != null && settings.currentUser.length() != 0) {
                        list.showMessage(Strings.titlePay, Strings.msgPay, Strings.labelSelect, Strings.labelBack, -1, null);
                    } else {
                        list.showMessage(null, Strings.msgUnavailable, null, null, 5000, null);
                    }
                } else {
                    list.showMessage(null, Strings.msgPayPrefix + displayName + Strings.msgSmsTo + pendingTitle, null, null, 5000, null);
                }
                return;
            }
            if (url.startsWith("loginmsn:")) {
                if (settings.forceSend) {
                    list.showMessage(null, Strings.msgLoggingIn, null, null, 3000, null);
                    return;
                }
                String credentials = url.substring("loginmsn:".length());
                MessengerStore.lock = new String[]{widgetId, credentials};
                navigate((byte) 2, (byte) 2, null);
                return;
            }
            if (url.startsWith("jumpto:")) {
                String dest = url.substring("jumpto:".length());
                if ("coupon".equals(dest)) {
                    if (MessengerStore.enableAlerts && settings.currentUser != null && !settings.currentUser.equals("") && settings.puid != null && !settings.puid.equals("")) {
                        navigate((byte) 0, (byte) 76, null);
                        settings.loadCoupons();
                        if (settings.loadUpdateTime()) {
                            session.sendSyncCouponsSince(settings.updateTime);
                        } else {
                            session.sendSyncCoupons();
                        }
                        MessengerStore.enableAlerts = false;
                    } else {
                        navigate((byte) 3, (byte) 72, null);
                    }
                }
                return;
            }
            if (url.startsWith("couponadd:")) {
                if (settings.currentUser == null || settings.currentUser.equals("") || settings.puid == null || settings.puid.equals("")) {
                    list.showMessage(null, Strings.msgUnavailable, null, null, 3000, null);
                    return;
                }
                navigate((byte) 0, (byte) 76, null);
                String couponCode = url.substring("couponadd:".length());
                session.sendAddCoupon(couponCode);
                return;
            }
            // Absolute links set the form's base URL; relative ones are resolved against it.
            if (url.startsWith(AppConstants.httpPrefix)) {
                String afterPrefix;
                if ((afterPrefix = url.substring(AppConstants.httpPrefixLength)).indexOf("/") <= 0) {
                    form.title = url + "/";
                } else {
                    afterPrefix = afterPrefix.substring(0, afterPrefix.lastIndexOf('/') + 1);
                    form.title = AppConstants.httpPrefix + afterPrefix;
                }
            } else if (url.startsWith(AppConstants.httpsPrefix)) {
                String afterPrefix;
                if ((afterPrefix = url.substring(AppConstants.maxFieldLength)).indexOf("/") <= 0) {
                    form.title = url + "/";
                } else {
                    afterPrefix = afterPrefix.substring(0, afterPrefix.lastIndexOf('/') + 1);
                    form.title = AppConstants.httpsPrefix + afterPrefix;
                }
            } else {
                url = resolveUrl(url, true, form);
            }
            if (form.extras.size() == 0 || !form.extras.elementAt(0).equals(url)) {
                form.extras.insertElementAt(new String(url), 0);
                if (form.extras.size() > 20) {
                    form.extras.removeElementAt(form.extras.size() - 1);
                }
            }
            form.show();
            form.modified = true;
            form.visible = false;
            if (form.widgetId.equals(formNameFor(peekState()))) {
                list.setMenuShown(false);
                buildScreen((int) peekState(), form);
            }
            form.caption = url;
            chatSession.sendMessage(url, payload, mode, widgetId);
        } catch (Exception iOException) {
            iOException.printStackTrace();
        }
    }

    // Resolves a link against the form's base URL; with saveBase the base follows the result.
    private static String resolveUrl(String url, boolean saveBase, FormCanvas form) {
        if (!url.startsWith("mailto:")
                && !url.startsWith("addbuddy:")
                && !url.startsWith("im:")
                && !url.startsWith(AppConstants.httpPrefix)
                && !url.startsWith(AppConstants.httpsPrefix)) {
            if (url.startsWith("./")) {
                url = form.title + url.substring(2);
                if (saveBase) {
                    form.title = url.substring(0, url.lastIndexOf('/') + 1);
                }
            } else if (url.startsWith("/")) {
                String host;
                if (!form.title.startsWith(AppConstants.httpsPrefix)) {
                    host = form.title.substring(AppConstants.httpPrefixLength);
                    host = host.substring(0, host.indexOf('/'));
                    url = AppConstants.httpPrefix + host + url;
                } else {
                    host = form.title.substring(AppConstants.maxFieldLength);
                    host = host.substring(0, host.indexOf('/'));
                    url = AppConstants.httpsPrefix + host + url;
                }
                if (saveBase) {
                    form.title = url.substring(0, url.lastIndexOf('/') + 1);
                }
            } else if (url.startsWith("../")) {
                String base = form.title;
                while (url.startsWith("../")) {
                    base = base.substring(0, base.lastIndexOf('/'));
                    base = base.substring(0, base.lastIndexOf('/') + 1);
                    url = url.substring(3);
                }
                url = base + url;
                if (saveBase) {
                    form.title = url.substring(0, url.lastIndexOf('/') + 1);
                }
            } else {
                url = form.title + url;
                if (saveBase) {
                    form.title = url.substring(0, url.lastIndexOf('/') + 1);
                }
            }
        }
        return url;
    }

    private TextBox createInputBox() {
        TextBox textInputBox = new TextBox(Strings.titleSms, displayName, 256, 0);
        Command backCmd = new Command(Strings.labelBack, 2, 0);
        Command okCmd = new Command(Strings.labelOk, 4, 1);
        textInputBox.addCommand(backCmd);
        textInputBox.addCommand(okCmd);
        textInputBox.setCommandListener(this);
        return textInputBox;
    }

    private void startSending() {
        new Thread(this).start();
    }

    // Sends the pending SMS in the background.
    public final void run() {
        MessageConnection conn = null;
        boolean error = false;
        try {
            String address = "sms://" + pendingTitle;
            conn = (MessageConnection) Connector.open(address);
            TextMessage sms = (TextMessage) conn.newMessage("text");
            sms.setPayloadText(displayName);
            conn.send(sms);
        } catch (Exception e) {
            e.printStackTrace();
            error = true;
            list.showMessage(null, Strings.msgSmsPrefix + displayName + Strings.msgSmsTo + pendingTitle, null, null, 3000, null);
        }
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception ex) {
                error = true;
                list.showMessage(null, Strings.msgSmsPrefix + displayName + Strings.msgSmsTo + pendingTitle, null, null, 3000, null);
            }
        }
        if (!error) {
            handleCommand((byte) 8, pendingLabel);
        }
        pendingTitle = null;
        displayName = null;
    }

    public final void commandAction(Command cmd, Displayable source) {
        try {
            String title = source.getTitle();
            String label = cmd.getLabel();
            if (title.equals(Strings.titleSms)) {
                if (label.equals(Strings.labelOk)) {
                    displayName = ((TextBox) source).getString();
                    if (!(displayName == null || displayName.length() <= 0)) {
                        startSending();
                    }
                } else if (label.equals(Strings.labelBack)) {
                    getDisplay().setCurrent(this);
                }
            } else if (title.equals(Strings.titleChat)) {
                String message;
                if (label.equals(Strings.labelOk)) {
                    message = ((TextBox) source).getString();
                    if (!(message == null || message.length() <= 0)) {
                        if (commandCode == 0) {
                            Contact c = (Contact) pendingData;
                            Vector vector = c.children;
                            String subject = c.title;
                            if (((Contact) pendingData).kind == 9) {
                                session.sendReadReceipt((Contact) pendingData, null, message);
                            } else if (((Contact) pendingData).kind == 16) {
                                if (c.category == 1) {
                                    Contact hostName = (Contact) vector.firstElement();
                                    session.sendReadReceipt(hostName, subject, message);
                                } else {
                                    session.sendInvitation(subject, message);
                                }
                            }
                        } else if (commandCode == 2) {
                            Contact grp = (Contact) pendingData;
                            String subject = grp.title;
                            Vector mems = grp.children;
                            if (mems.size() > 1) {
                                session.sendInvitation(subject, message);
                            } else if (mems.size() == 1) {
                                Contact p = (Contact) mems.firstElement();
                                session.sendReadReceipt(p, subject, message);
                            } else {
                                list.showMessage(null, Strings.msgNeedMembers, null, null, 3000, null);
                            }
                        } else if (commandCode == 1) {
                            session.sendReadReceipt((Contact) pendingData, null, message);
                        }
                        getDisplay().setCurrent(this);
                    }
                } else if (label.equals(Strings.labelCancel)) {
                    getDisplay().setCurrent(this);
                } else if (label.equals(Strings.labelRemove)) {
                    navigate((byte) 0, (byte) 38, null);
                    getDisplay().setCurrent(this);
                } else if (label.equals(Strings.titleList)) {
                    getDisplay().setCurrent(createMenuList((Displayable) getDisplay().getCurrent()));
                }
            } else if (title.equals(Strings.titleList)) {
                if (label.equals(Strings.labelCancel)) {
                    getDisplay().setCurrent(currentDisplayable);
                } else if (label.equals(Strings.labelSelect) || cmd == List.SELECT_COMMAND) {
                    ((TextBox) currentDisplayable).insert(((List) source).getString(((List) source).getSelectedIndex()), ((TextBox) currentDisplayable).size());
                    getDisplay().setCurrent(currentDisplayable);
                }
            }
            setFullScreenMode(false);
            setFullScreenMode(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte getContactState(Contact contact) throws Exception {
        byte contactState = 0;
        if (contact.kind == 9) {
            contactState = contact.priority == 6 ? (byte) 6 : (byte) 4;
            if (contact.flags == 1) {
                contactState = 8;
            }
        }
        return contactState;
    }

    private void showContactList() throws Exception {
        try {
            int contactState;
            if (this.activeChat == null) {
                return;
            }
            if ((contactState = this.activeChat.category) == 1) {
                Vector users = this.activeChat.children;
                StringBuffer title = new StringBuffer(Strings.msgMemberList);
                for (int cur = 0; cur < users.size(); cur++) {
                    Contact contact;
                    if ((contact = (Contact) users.elementAt(cur)) != null) {
                        title.append(contact.recipient + ",");
                    }
                }
                // Drop the trailing separator.
                String fullTitle = title.toString().substring(0, title.length() - 1);
                if (Integer.parseInt(this.activeChat.parentName) > 0) {
                    list.setHeaderIcon(fullTitle, (byte) 7);
                } else {
                    list.setHeaderIcon(fullTitle, (byte) 6);
                }
            } else if (contactState == 2) {
                Vector contacts = this.activeChat.children;
                Contact contact = (Contact) contacts.firstElement();
                String label = null;
                if (contact != null) {
                    label = Strings.msgNamePrefix + contact.recipient;
                } else {
                    label = Strings.msgNoName;
                }
                if (Integer.parseInt(this.activeChat.parentName) > 0) {
                    list.setHeaderIcon(label, (byte) 4);
                } else {
                    list.setHeaderIcon(label, (byte) 5);
                }
            } else if (contactState == 4) {
                String label = Strings.labelKey + ": " + this.activeChat.key;
                list.setHeaderIcon(label, (byte) 4);
            }
            list.getHitRects();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleMessage(byte keyChar, Object param) throws Exception {
        if (keyChar == 10) {
            byte category = this.activeChat.category;
            String labelName = (String) param;
            if (category == 4) {
                if (labelName.equals(Strings.labelCancel)) {
                    this.activeChat = null;
                    navigate((byte) 1, (byte) 0, null);
                }
            } else {
                Contact contact = null;
                if (this.activeChat.children.size() != 0) {
                    contact = (Contact) this.activeChat.children.firstElement();
                }
                if (labelName.equals(Strings.labelCancel)) {
                    this.activeChat.parentName = "0";
                    this.activeChat = null;
                    navigate((byte) 3, (byte) 12, null);
                } else if (labelName.equals(Strings.titleChat)) {
                    if (this.activeChat.children.size() == 0) {
                        list.showMessage(null, Strings.msgNoMembers, null, null, 3000, null);
                    } else {
                        getDisplay().setCurrent(createTextBox(Strings.titleChat, "", (byte) 2, this.activeChat));
                    }
                } else if (labelName.equals(Strings.labelRename)) {
                    navigate((byte) 0, (byte) 37, null);
                } else if (labelName.equals(Strings.labelMove)) {
                    navigate((byte) 0, (byte) 36, null);
                } else if (labelName.equals(Strings.titleBlock)) {
                    list.showMessage(Strings.titleBlock, Strings.msgBlockPrefix + contact.recipient + "'?", Strings.labelSelect, Strings.labelBack, -1, contact);
                } else if (labelName.equals(Strings.titleUnblock)) {
                    list.showMessage(Strings.titleUnblock, Strings.msgUnblockPrefix + contact.recipient + "'?", Strings.labelSelect, Strings.labelBack, -1, contact);
                } else if (labelName.equals(Strings.labelNote)) {
                    navigate((byte) 0, (byte) 50, this.activeChat);
                } else if (labelName.equals(Strings.labelInvite)) {
                    String subject = this.activeChat.title;
                    Vector users = this.activeChat.children;
                    if (users.size() == 1) {
                        Contact data = (Contact) users.firstElement();
                        session.sendFileOffer(data, subject, Strings.textInvite, null, "0");
                    }
                }
            }
        } else if (keyChar == 28) {
            boolean alertFlag = (Boolean) param;
            list.bannerActive = alertFlag;
        } else if (keyChar == 13) {
            // Answer to the block/unblock confirmation: {title, confirmed, contact}
            Object[] paramsObj = (Object[]) param;
            boolean state = (Boolean) paramsObj[1];
            if (state) {
                if (paramsObj[0].equals(Strings.titleBlock)) {
                    Contact eventId = (Contact) paramsObj[2];
                    session.sendPresence(eventId.text, "block");
                    list.showMessage(null, Strings.msgDone, null, null, 3000, null);
                } else if (paramsObj[0].equals(Strings.titleUnblock)) {
                    Contact target = (Contact) paramsObj[2];
                    session.sendPresence(target.text, "unblock");
                    list.showMessage(null, Strings.msgDone, null, null, 3000, null);
                }
            }
        } else if (keyChar == 31) {
            Contact contactData = (Contact) param;
            handleLinkAction(contactData);
        } else if (keyChar == 16) {
            Object[] paramsObj = (Object[]) param;
            String url = (String) paramsObj[0];
            boolean openError = platformOpen(url, false);
            if (openError) {
                list.showMessage(null, Strings.msgOpenFailed + url, null, null, 5000, null);
            }
        } else {
            handleProfileEvent(keyChar, param);
        }
    }

    private void handleEmotionEvent(int keyChar, Object val) throws Exception {
        Emoticons emotionForm = (Emoticons) findWidget("addemotion");
        if (keyChar == 18) {
            emotionForm.reset();
            getDisplay().setCurrent(emotionForm.getScreen());
            navigate((byte) 1, (byte) 0, null);
        } else if (keyChar == 10) {
            String cmdTitle = (String) val;
            if (cmdTitle.equals(Strings.labelSelect)) {
                emotionForm.reset();
            }
            getDisplay().setCurrent(emotionForm.getScreen());
            navigate((byte) 1, (byte) 0, null);
        }
    }

    private static void handleProfileEvent(int keyChar, Object param) throws Exception {
        if (keyChar == 21) {
            if (((Integer) param).intValue() != list.getScrollPos()) {
                list.setScrollPos(((Integer) param).intValue());
            }
        }
    }

    private static void handleDisplayEvent(int keyChar, Object param) throws Exception {
        if (keyChar == 21) {
            if (((Integer) param).intValue() != list.getScrollPos()) {
                list.setScrollPos(((Integer) param).intValue());
            }
        } else if (keyChar == 20) {
            Integer[] integerArray = (Integer[]) param;
            if (list.getScrollTotal() != integerArray[0].intValue() || list.getScrollVisible() != integerArray[1].intValue()) {
                list.setScrollRange(integerArray[0].intValue(), integerArray[1].intValue());
            }
        }
    }
}
