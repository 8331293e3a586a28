package app.messaging;

import core.AppConstants;
import core.MessengerController;
import core.MessengerStore;
import core.RequestDispatcher;
import core.Strings;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import ui.Contact;
import ui.FormCanvas;
import ui.MainCanvas;
import ui.MenuPanel;
import ui.MessageReader;

// Command and event handlers of the main messaging screen for the login, contact, profile,
// settings and server-event forms.
public final class MainScreen extends MainCanvas implements Runnable, CommandListener {
    public static MenuPanel screen;
    public static MessengerController session;
    public static MessengerStore settings;
    public static Vector items2;
    private Object contactAddress;
    public boolean loggedIn;
    private String pendingTitle;
    private String displayName;
    private String pendingLabel;
    private byte commandCode;
    private Object pendingData;
    private Displayable currentDisplayable;
    private Contact activeChat;
    MessageReader canvasView;
    public static RequestDispatcher app;
    public static String statusText = "";
    public static String lastMessage;

    private void onLoginCommand(int event, Object arg) throws Exception {
        if (event == 10) {
            if (((String) arg).equals(Strings.cmdYes)) {
                byte state;
                // Yes in state 8 only navigates. In any other state the account is cleared before
                // the sender restarts with the current user.
                if ((state = peekState()) == 8) {
                    navigate((byte) 0, (byte) 75, null);
                } else {
                    navigate((byte) 2, (byte) 3, null);
                    settings.account = null;
                    session.restartSenderWithParams(settings.currentUser, settings.extraData);
                }
                return;
            }
            if (((String) arg).equals(Strings.cmdNo)) {
                navigate((byte) 2, (byte) 2, null);
                return;
            }
        } else {
            handleProfileEvent(event, arg);
            return;
        }
        return;
    }

    private void onInfoCommand(int event, Object arg) throws Exception {
        if (event == 10) {
            if (((String) arg).equals(Strings.cmdOk)) {
                navigate((byte) 3, (byte) 2, null);
                // After navigating, the login handler is called as if sign-in had been chosen.
                handleLoginEvent(10, Strings.cmdSignIn);
                return;
            }
        } else {
            handleProfileEvent(event, arg);
            return;
        }
        return;
    }

    private void onSendMessageCommand(int event, Object arg) throws Exception {
        if (event == 10) {
            if (((String) arg).equals(Strings.cmdOk)) {
                FormCanvas form;
                String address = (form = (FormCanvas) findWidget("sendmsgtostranger")).getItemText(1);
                // The last suffix entry means the user typed a full address. Any other entry means
                // item 1 holds only the account name and the text of item 0 is appended to it.
                // That appended text must supply the '@', or validateAddress rejects the result.
                if (form.getListSelection(0) != AppConstants.domainSuffixes.length - 1) {
                    if (address.indexOf("@") >= 0) {
                        screen.showMessage(Strings.titleError, Strings.msgInvalidAddress, null, null, 3000, null);
                        return;
                    }
                    address = new StringBuffer().append(address).append(form.getItemText(0)).toString();
                }
                String error;
                if ((error = validateAddress(address, false)) != null) {
                    screen.showMessage(Strings.titleError, error, null, null, 3000, null);
                    return;
                }
                Contact contact;
                // An unknown address gets a new contact and a text box in mode 1. A known contact
                // with flags equal to 1 is refused, and any other known contact gets mode 0.
                if ((contact = settings.getContactList().findContact(address, false)) == null) {
                    Contact newContact = MessengerController.createContact(address);
                    getDisplay().setCurrent(createTextBox(Strings.titleSendMessage, "", (byte) 1, newContact));
                    return;
                }
                Contact target = contact;
                if (contact.flags == 1) {
                    screen.showMessage(null, Strings.msgContactUnavailable, null, null, 3000, null);
                    return;
                }
                getDisplay().setCurrent(createTextBox(Strings.titleSendMessage, "", (byte) 0, target));
                return;
            }
            if (((String) arg).equals(Strings.cmdCancel)) {
                navigate((byte) 1, (byte) 0, null);
                return;
            }
        } else if (event == 14) {
            Object[] params = (Object[]) (Object[]) arg;
            fillForm((FormCanvas) findWidget("sendmsgtostranger"), (String) params[17]);
            return;
        }
        return;
    }

    private String validateAddress(String address, boolean ignoreSelf) throws Exception {
        Object unused = null;
        String domain = null;
        // An empty address gets its own message; any text without '@' is reported as invalid.
        if (address.length() == 0) {
            return Strings.msgEmptyAccount;
        }
        // 64 is the char code of '@'. Only the first '@' splits the address, so "bob@host" gives
        // local "bob" and domain "host", while in "a@b@c" the domain is "b@c" and isValidAddress
        // decides.
        if (address.indexOf(64) >= 0) {
            String local = address.substring(0, address.indexOf(64));
            if (address.length() >= local.length() + 1) {
                domain = address.substring(address.indexOf(64) + 1);
            }
            // The own address is refused unless ignoreSelf is set; this runs before the length
            // checks.
            if (!ignoreSelf && settings.currentUser.equals(address)) {
                return Strings.msgOwnAddress;
            }
            // The local part must be 1 to 64 characters and the domain 1 to 48, on top of whatever
            // isValidAddress checks.
            if (isValidAddress(address) && local.length() <= 64 && domain.length() <= 48 && local.length() != 0 && domain.length() > 0) {
                return null;
            }
            return Strings.msgInvalidAddress;
        }
        return Strings.msgInvalidAddress;
    }

    private void onEditNameCommand(int event, Object arg) throws Exception {
        if (event == 10) {
            if (((String) arg).equals(Strings.cmdOk)) {
                Object unused = null;
                // contactAddress must hold a Contact before this form is confirmed, or the cast
                // fails.
                Contact contact = (Contact) this.contactAddress;
                FormCanvas form;
                String name = (form = (FormCanvas) findWidget("editlocalname")).getItemText(0);
                session.sendSessionStatus(name, contact.text);
                navigate((byte) 1, (byte) 0, null);
                screen.showMessage(null, Strings.msgSuccess, null, null, 3000, null);
                return;
            }
            // Any command other than OK, not only Cancel, goes back.
            navigate((byte) 1, (byte) 0, null);
        }
        return;
    }

    private void onAddContactCommand(int event, Object arg) throws Exception {
        if (event == 10) {
            if (((String) arg).equals(Strings.cmdOk)) {
                FormCanvas form;
                String address = (form = (FormCanvas) findWidget("addcontact")).getItemText(1);
                if (form.getListSelection(0) != AppConstants.domainSuffixes.length - 1) {
                    if (address.indexOf("@") >= 0) {
                        screen.showMessage(Strings.titleError, Strings.msgInvalidAddress, null, null, 3000, null);
                        return;
                    }
                    address = new StringBuffer().append(address).append(form.getItemText(0)).toString();
                }
                String error;
                if ((error = validateAddress(address, false)) != null) {
                    screen.showMessage(Strings.titleError, error, null, null, 3000, null);
                    return;
                }
                try {
                    // Success and failure both end in state 3, 12 with the scroll offset reset;
                    // only the message differs.
                    session.sendForSession(address);
                    navigate((byte) 3, (byte) 12, null);
                    screen.showMessage(null, Strings.msgSuccess, null, null, 3000, null);
                } catch (Exception ex) {
                    Exception copy = ex;
                    ex.printStackTrace();
                    navigate((byte) 3, (byte) 12, null);
                    screen.showMessage(null, Strings.msgAddContactFailed, null, null, 3000, null);
                }
                screen.setScrollOffset(AppConstants.typeNone);
                return;
            }
            if (((String) arg).equals(Strings.cmdCancel)) {
                navigate((byte) 1, (byte) 0, null);
                // When the state left on top is 65, its pending page is loaded again.
                if (peekState() == 65) {
                    loadPendingPage(findForm(formNameFor(peekState())));
                }
                return;
            }
        } else if (event == 14) {
            Object[] params = (Object[]) (Object[]) arg;
            fillForm((FormCanvas) findWidget("addcontact"), (String) params[17]);
            return;
        }
        return;
    }

    // Rebuilds the address fields depending on whether a domain suffix is selected.
    private static void fillForm(FormCanvas form, String text) throws Exception {
        // Item 2 is present only after an earlier fill added the suffix label, so a rebuild
        // removes it before replacing item 1.
        if (form.getItemCount() >= 3) {
            form.items.removeElementAt(2);
        }
        if (form.getListSelection(0) != AppConstants.domainSuffixes.length - 1) {
            form.items.removeElementAt(1);
            // The account box allows 64 characters, the local-part limit checked in
            // validateAddress.
            form.addTextBox(Strings.labelAccount, null, "", 64, 0, form.viewWidth - 2 * FormCanvas.margin, 0, 0, 0, 0);
            form.addComponent(text, null, 0, (byte) 0, (byte) 1, null, 0, 0, 0, (byte) 2, null);
        } else {
            form.items.removeElementAt(1);
            // The full-address box allows 113 characters, which is 64 for the local part, 1 for
            // the '@' and 48 for the domain, matching the limits in validateAddress.
            form.addTextBox(Strings.labelFullAddress, null, "", 113, 0, form.viewWidth - 2 * FormCanvas.margin, 0, 0, 0, 0);
        }
        form.layoutItems();
    }

    private static void onVerifyFriendCommand(int event, Object arg) throws Exception {
        if (event == 10) {
            if (((String) arg).equals(Strings.cmdOk)) {
                FormCanvas form;
                int choice = (form = (FormCanvas) findWidget("verifyfriend")).getListSelection(1);
                // The decision always applies to the first pending event, so pendingEvents must
                // not be empty. Choices other than 0 and 1 do nothing.
                Contact contact = (Contact) (Contact) settings.pendingEvents.elementAt(0);
                if (choice == 0) {
                    session.processNextRequest("accept", contact.lang);
                    return;
                }
                if (choice == 1) {
                    session.processNextRequest("deny", contact.lang);
                    return;
                }
                return;
            }
            return;
        }
        return;
    }

    private void onSignInCommand(int event, Object arg) throws Exception {
        if (event == 10) {
            if (((String) arg).equals(Strings.cmdYes)) {
                navigate((byte) 0, (byte) 17, null);
                session.openSender(settings.displayName, settings.portraitHash);
                return;
            }
            if (((String) arg).equals(Strings.cmdNo)) {
                navigate((byte) 3, (byte) 2, null);
                return;
            }
        } else {
            handleProfileEvent(event, arg);
            return;
        }
        return;
    }

    private void onRegisterCommand(int event, Object arg) throws Exception {
        if (event == 10) {
            if (((String) arg).equals(Strings.cmdOk)) {
                FormCanvas form;
                String login = (form = (FormCanvas) findWidget("register")).getItemText(0);
                String password = form.getItemText(2);
                if (login == null || login.length() == 0) {
                    screen.showMessage(null, Strings.msgEmptyAccount, null, null, 3000, null);
                    return;
                }
                if (password == null || password.length() == 0) {
                    screen.showMessage(null, Strings.msgEmptyPassword, null, null, 3000, null);
                    return;
                }
                // Registration needs a login of 3 to 62 characters that starts with an ASCII
                // letter and a password of at least 6 printable ASCII characters. On failure both
                // fields are cleared.
                if (!isValidAddress(login) || !isPrintableAscii(password) || login.length() > 62 || login.length() < 3 || password.length() < 6 || !isAsciiLetter(login.charAt(0))) {
                    screen.showMessage(null, Strings.msgInvalidRegistration, null, null, 3000, null);
                    form.setItemText(0, (String) null);
                    form.setItemText(2, (String) null);
                    return;
                }
                // These two fields hold the new login and password; onSignInCommand passes them to
                // openSender.
                settings.displayName = login;
                settings.portraitHash = password;
                navigate((byte) 2, (byte) 7, null);
                return;
            }
            if (((String) arg).equals(Strings.cmdCancel)) {
                navigate((byte) 2, (byte) 2, null);
                return;
            }
        } else {
            handleProfileEvent(event, arg);
            return;
        }
        return;
    }

    private void onProcessQueueCommand(int event, Object arg) throws Exception {
        if (event == 10) {
            if (((String) arg).equals(Strings.cmdOk)) {
                // Item 0 is the entry just confirmed. Removing it first makes the next one the new
                // head that is shown.
                settings.pendingItems.removeElementAt(0);
                if (settings.pendingItems.size() > 0) {
                    handleCommand((byte) 3, settings.pendingItems.elementAt(0));
                    return;
                }
                // This point is reached only when the queue is empty.
                if (session.sender.resumeLogin) {
                    navigate((byte) 2, (byte) 3, null);
                } else {
                    handleCommand((byte) 57, null);
                }
                // notify must be called while holding the sender's monitor or it throws
                // IllegalMonitorStateException. It runs only once the queue has drained, so a
                // thread waiting on the sender resumes after all queued items are confirmed.
                synchronized (session.sender) {
                    session.sender.notify();
                    return;
                }
            }
        } else {
            handleProfileEvent(event, arg);
            return;
        }
        return;
    }

    private void onCancelCommand(int event, Object arg) throws Exception {
        if (event == 10) {
            if (((String) arg).equals(Strings.cmdClose)) {
                navigate((byte) 1, (byte) 0, null);
                return;
            }
        } else {
            handleProfileEvent(event, arg);
            return;
        }
        return;
    }

    private void disconnect() {
        // relogin is set before disconnecting.
        settings.relogin = true;
        session.disconnect();
        navigate((byte) 0, (byte) 19, null);
    }

    private void onSystemSettingCommand(int event, Object arg) throws Exception {
        if (event == 10) {
            if (((String) arg).equals(Strings.cmdOk)) {
                FormCanvas form;
                boolean showOnlineFlag = (form = (FormCanvas) findWidget("systemsetting")).isChecked(0);
                boolean showOfflineFlag = form.isChecked(1);
                int changed = 0;
                // Both flags are always written, but the state is saved only when one of them
                // differs.
                if (settings.showOnline != showOnlineFlag) {
                    changed = 1;
                }
                if (settings.showOffline != showOfflineFlag) {
                    changed = 1;
                }
                settings.showOnline = showOnlineFlag;
                settings.showOffline = showOfflineFlag;
                if (changed != 0) {
                    settings.saveState(settings.currentUser);
                }
                navigate((byte) 1, (byte) 0, null);
                return;
            }
            if (((String) arg).equals(Strings.cmdCancel)) {
                navigate((byte) 1, (byte) 0, null);
                return;
            }
            return;
        }
        return;
    }

    private void onExitCommand(int event, Object arg) throws Exception {
        if (event == 10 && ((String) arg).equals(Strings.cmdCancel)) {
            // paused is set before navigating and before pauseSender is called.
            session.sender.paused = true;
            navigate((byte) 2, (byte) 2, null);
            session.pauseSender();
        }
        return;
    }

    private void onBackCommand(int event, Object arg) throws Exception {
        if (event == 10) {
            if (((String) arg).equals(Strings.cmdOk)) {
                navigate((byte) 1, (byte) 0, null);
                return;
            }
        } else {
            handleProfileEvent(event, arg);
            return;
        }
        return;
    }

    private void onEditProfileCommand(int event, Object arg) throws Exception {
        if (event == 10) {
            if (((String) arg).equals(Strings.cmdOk)) {
                FormCanvas form = (FormCanvas) findWidget("modifymyvcard");
                // A null company compares as "". A blank name falls back to the current user and a
                // blank company to "".
                String oldCompany = settings.company == null ? "" : settings.company;
                String newName = form.getItemText(1);
                String newCompany = form.getItemText(3);
                if (newName == null || newName.trim().length() == 0) {
                    newName = settings.currentUser;
                }
                if (newCompany == null || newCompany.trim().length() == 0) {
                    newCompany = "";
                }
                // When nothing changed, no request is sent and no message is shown.
                if (newName.equals(settings.nickname) && newCompany.equals(oldCompany)) {
                    navigate((byte) 1, (byte) 0, null);
                    return;
                }
                boolean nameChanged = false;
                boolean companyChanged = false;
                if (!newName.equals(settings.nickname)) {
                    nameChanged = true;
                }
                if (!newCompany.equals(oldCompany)) {
                    companyChanged = true;
                }
                // The two flags tell which of the two values differ from the stored ones.
                session.sendWithFlags(newName, newCompany, nameChanged, companyChanged);
                navigate((byte) 1, (byte) 0, null);
                screen.showMessage(null, Strings.msgSuccess, null, null, 3000, null);
                return;
            }
            if (((String) arg).equals(Strings.cmdCancel)) {
                navigate((byte) 1, (byte) 0, null);
                return;
            }
            return;
        }
        return;
    }

    private void onFlowSettingCommand(int event, Object arg) throws Exception {
        if (event == 10) {
            if (((String) arg).equals(Strings.cmdOk)) {
                FormCanvas form = (FormCanvas) findWidget("flowsetting");
                int changed = 0;
                int photoChanged = 0;
                int notifyChanged = 0;
                // The photo box is item 0 when adLoaded is set. The notify box then follows at
                // item 1, and otherwise it takes item 0 itself.
                if (settings.adLoaded) {
                    boolean oldPhoto = settings.photoEnabled;
                    boolean newPhoto = form.isChecked(0);
                    if (oldPhoto != newPhoto) {
                        changed = 1;
                        photoChanged = 1;
                        settings.photoEnabled = newPhoto;
                    }
                    if (settings.signedIn) {
                        boolean oldNotify = settings.notifyOn;
                        boolean newNotify = form.isChecked(1);
                        if (oldNotify != newNotify) {
                            changed = 1;
                            notifyChanged = 1;
                            settings.notifyOn = newNotify;
                        }
                    }
                } else if (settings.signedIn) {
                    boolean oldNotify = settings.notifyOn;
                    boolean newNotify = form.isChecked(0);
                    if (oldNotify != newNotify) {
                        changed = 1;
                        photoChanged = 1;
                        settings.notifyOn = newNotify;
                    }
                }
                // The auto-reconnect checkbox follows the optional ones shown above it.
                int count = 0;
                if (settings.signedIn) {
                    count++;
                }
                if (settings.adLoaded) {
                    count++;
                }
                boolean oldState = settings.isAutoReconnect();
                // With adLoaded and signedIn both true the auto-reconnect box is item 2, with only
                // one of them true it is item 1, and with neither it is item 0.
                settings.setAutoReconnect(form.isChecked(count));
                boolean newState = form.isChecked(count);
                if (oldState != newState) {
                    changed = 1;
                    byte mode = settings.getMode();
                    // The mode steps up by one when auto-reconnect is turned on and down by one
                    // when it is turned off. The views are rebuilt only for modes 2 to 4, and mode
                    // 1 needs none.
                    if (newState) {
                        settings.setMode((byte) (mode + 1));
                    } else {
                        settings.setMode((byte) (mode - 1));
                    }
                    if (settings.getMode() != 1) {
                        if (settings.getMode() == 2) {
                            settings.onlineView = settings.buildOnlineView(settings.isAutoReconnect());
                        } else if (settings.getMode() == 3) {
                            settings.allGroupView = settings.buildGroupView(settings.isAutoReconnect());
                        } else if (settings.getMode() == 4) {
                            settings.groupOnlineView = settings.buildGroupView(settings.isAutoReconnect());
                        }
                    }
                }
                // The state is written only when some checkbox actually changed.
                if (changed != 0) {
                    settings.saveState(settings.currentUser);
                }
                navigate((byte) 1, (byte) 0, null);
                // The notice is shown for photo or notify changes only; an auto-reconnect change
                // is saved silently.
                if (photoChanged != 0 || notifyChanged != 0) {
                    screen.showMessage(null, Strings.msgSettingsChanged, null, null, 3000, null);
                    return;
                }
                return;
            }
            if (((String) arg).equals(Strings.cmdCancel)) {
                navigate((byte) 1, (byte) 0, null);
                return;
            }
            return;
        }
        return;
    }

    private void handleServerEvent(int event, Object arg) throws Exception {
        try {
            FormCanvas form;
            byte state;
            form = findForm(formNameFor(state = peekState()));
            if (event == 16) {
                // Events 16 and 17 are ignored while the hint is visible on the current form.
                if (form.hintVisible) {
                    return;
                }
                int flag = 0;
                Object[] params;
                String text = (String) (params = (Object[]) (Object[]) arg)[0];
                byte kind = (Byte) params[1];
                this.pendingLabel = (String) params[2];
                switch (kind) {
                    case 2:
                    case 3:
                        loadUrl(text, null, (byte) 0, form.pageId);
                        handleCommand((byte) 8, this.pendingLabel);
                        return;
                    case 18:
                    case 22: {
                        boolean ok;
                        try {
                            // The text is resolved against the current form before opening. If
                            // opening throws, the message is still shown, with the shorter 3000
                            // timeout, and command 8 is skipped.
                            ok = platformOpen(text = resolveUrl(text, false, form), false);
                            handleCommand((byte) 8, this.pendingLabel);
                        } catch (Exception ex) {
                            screen.showMessage(null, new StringBuffer().append(Strings.msgOpeningPrefix).append(text).toString(), null, null, 3000, null);
                            return;
                        }
                        if (ok) {
                            screen.showMessage(null, new StringBuffer().append(Strings.msgOpeningPrefix).append(text).toString(), null, null, 5000, null);
                            return;
                        }
                        return;
                    }
                    case 19:
                    case 23: {
                        // Unlike kinds 18 and 22, the text is passed to platformOpen unresolved
                        // and with true as the second argument.
                        boolean ok = platformOpen(text, true);
                        handleCommand((byte) 8, this.pendingLabel);
                        if (ok) {
                            screen.showMessage(null, new StringBuffer().append(Strings.msgCallingPrefix).append(text).toString(), null, null, 5000, null);
                            return;
                        }
                        return;
                    }
                    case 20:
                    case 24: {
                        // The text is expected as "target;body".
                        try {
                            // Without a ';' indexOf returns -1 and substring throws, which sets
                            // flag. For example, "x;hello" gives target "x" and body "hello".
                            this.pendingTitle = text.substring(0, text.indexOf(";"));
                            this.displayName = text.substring(text.indexOf(";") + 1);
                            this.displayName = replaceUserId(this.displayName);
                        } catch (Exception ex) {
                            flag = 1;
                        }
                        // A missing ';' or an empty target counts as an invalid request. When
                        // logged in with no current user, the not-signed-in message takes
                        // priority.
                        if (flag != 0 || this.pendingTitle.length() == 0) {
                            if (this.loggedIn) {
                                if (settings.currentUser == null || settings.currentUser.length() == 0) {
                                    screen.showMessage(null, Strings.msgNotSignedIn, null, null, 5000, null);
                                    return;
                                }
                                navigate((byte) 0, (byte) 52, null);
                                return;
                            }
                            screen.showMessage(null, new StringBuffer().append(Strings.msgInvalidRequestPrefix).append(this.displayName).toString(), null, null, 5000, null);
                            return;
                        }
                        if (this.loggedIn) {
                            if (settings.currentUser == null || settings.currentUser.length() == 0) {
                                screen.showMessage(null, Strings.msgNotSignedIn, null, null, 5000, null);
                                return;
                            }
                            // The answer to this dialog comes back as event 13 with this title,
                            // where a true params[1] starts sending.
                            screen.showMessage(Strings.titleConfirmSend, Strings.msgConfirmSend, Strings.cmdOk, Strings.cmdCancel, -1, null);
                            return;
                        }
                        screen.showMessage(null, new StringBuffer().append(Strings.msgSendPrefix).append(this.displayName).append(Strings.msgSendToInfix).append(this.pendingTitle).toString(), null, null, 5000, null);
                        return;
                    }
                    case 21:
                    case 25: {
                        try {
                            // Here the ';' is optional. "x" alone gives target "x" with an empty
                            // body, and "x;hi" gives target "x" and body "hi".
                            this.pendingTitle = text.substring(0, text.indexOf(";") != -1 ? text.indexOf(";") : text.length());
                            if (text.indexOf(";") == -1) {
                                this.displayName = "";
                            } else {
                                this.displayName = text.substring(text.indexOf(";") + 1);
                                this.displayName = replaceUserId(this.displayName);
                            }
                        } catch (Exception ex) {
                            flag = 1;
                        }
                        if (flag != 0 || this.pendingTitle.length() == 0) {
                            if (this.loggedIn) {
                                if (settings.currentUser == null || settings.currentUser.length() == 0) {
                                    screen.showMessage(null, Strings.msgNotSignedIn, null, null, 5000, null);
                                    return;
                                }
                                navigate((byte) 0, (byte) 52, null);
                                return;
                            }
                            screen.showMessage(null, new StringBuffer().append(Strings.msgInvalidRequestPrefix).append(this.displayName).toString(), null, null, 5000, null);
                            return;
                        }
                        if (this.loggedIn) {
                            if (settings.currentUser == null || settings.currentUser.length() == 0) {
                                screen.showMessage(null, Strings.msgNotSignedIn, null, null, 5000, null);
                                return;
                            }
                            getDisplay().setCurrent(createInputBox());
                            return;
                        }
                        screen.showMessage(null, new StringBuffer().append(Strings.msgComposePrefix).append(this.pendingTitle).toString(), null, null, 5000, null);
                        return;
                    }
                    default:
                        return;
                }
            }
            if (event == 13) {
                Object[] params;
                // Only a true params[1] acts. Any other value, and any title other than these two,
                // is ignored.
                if ((Boolean) (params = (Object[]) (Object[]) arg)[1]) {
                    if (params[0].equals(Strings.titleReloadContacts)) {
                        settings.getContactList().refresh(true);
                        // The active list exists separately only in modes above 1, so it is
                        // refreshed too only then.
                        if (settings.getMode() > 1) {
                            settings.getActiveList().refresh(true);
                        }
                        screen.headerScrollPos = (short) AppConstants.typeNone;
                        if (screen.headerScroll > 0 && screen.headerScrollPos <= screen.headerScroll) {
                            screen.headerScroll = 0;
                        }
                        handleCommand2((byte) 11, screen.headerData[AppConstants.typeNone]);
                        return;
                    }
                    if (params[0].equals(Strings.titleConfirmSend)) {
                        startSending();
                        // The stored error text is loaded once and then cleared so a later send
                        // does not reload it.
                        if (settings.lastError != null && settings.lastError.length() > 0) {
                            loadUrl(settings.lastError, null, (byte) 0, form.pageId);
                            settings.lastError = null;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            if (event != 17) {
                if (event == 10) {
                    String command;
                    if ((command = (String) arg).equals(Strings.cmdReload)) {
                        reloadPage(form);
                        return;
                    }
                    if (command.equals(Strings.cmdNextPage)) {
                        loadPendingPage(form);
                        return;
                    }
                    if (command.equals(Strings.cmdPreviousPage)) {
                        loadPreviousPage(form);
                        return;
                    }
                    if (command.equals(Strings.cmdRefreshFull)) {
                        refreshPage(form, true);
                        return;
                    }
                    if (command.equals(Strings.cmdRefresh)) {
                        refreshPage(form, false);
                        return;
                    }
                    if (command.equals(Strings.cmdGroupB)) {
                        loadUrl(settings.groupIdB, null, (byte) 0, form.pageId);
                        return;
                    }
                    if (command.equals(Strings.cmdGroupC)) {
                        loadUrl(settings.groupIdC, null, (byte) 0, form.pageId);
                        return;
                    }
                    if (command.equals(Strings.cmdGroupA)) {
                        loadUrl(settings.groupIdA, null, (byte) 0, form.pageId);
                        return;
                    }
                    if (command.equals(Strings.cmdAddFriend)) {
                        navigate((byte) 3, (byte) 59, null);
                        return;
                    }
                    if (command.equals(Strings.cmdContactList)) {
                        // forceSend decides which state the contact list command opens.
                        if (settings.forceSend) {
                            navigate((byte) 3, (byte) 12, null);
                            return;
                        } else {
                            navigate((byte) 3, (byte) 2, null);
                            return;
                        }
                    }
                    if (command.equals(Strings.cmdSavePage)) {
                        navigate((byte) 0, (byte) 69, form);
                        return;
                    }
                    if (command.equals(Strings.cmdSendPage)) {
                        navigate((byte) 0, (byte) 70, form);
                        return;
                    }
                    // The form is restored as visible and unmodified and the screen rebuilt from
                    // it before it is hidden.
                    if (command.equals(Strings.cmdCancel)) {
                        form.visible = true;
                        form.modified = false;
                        screen.setMenuShown(false);
                        buildScreen((int) form.kind, (Object) form);
                        form.hide();
                        return;
                    }
                    return;
                }
                if (event == 29) {
                    Object[] params;
                    String screenId = (String) (params = (Object[]) (Object[]) arg)[2];
                    int width = (Integer) params[0];
                    int height = (Integer) params[1];
                    // The scroll range changes only for the form on top of the state stack and
                    // only when one of the two values differs.
                    if (screenId.equals(formNameFor(peekState())) && (screen.getScrollTotal() != width || screen.getScrollVisible() != height)) {
                        screen.setScrollRange(width, height);
                        return;
                    }
                    return;
                }
                handleProfileEvent(event, arg);
                return;
            }
            if (!form.hintVisible) {
                // params[0] is trimmed before loading; params[1] and params[2] are passed on
                // unchanged.
                loadUrl(((String) ((Object[]) (Object[]) arg)[0]).trim(), (Vector) ((Object[]) (Object[]) arg)[1], ((Byte) ((Object[]) (Object[]) arg)[2]).byteValue(), form.pageId);
                return;
            }
            return;
        } catch (Exception ex) {
            Exception copy = ex;
            ex.printStackTrace();
        }
    }
}
