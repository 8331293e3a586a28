package app.messaging;

import core.AppConstants;
import core.AppContext;
import core.Session;
import core.Settings;
import core.Strings;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import ui.BaseScreen;
import ui.Component;
import ui.ContactListView;
import ui.FormCanvas;
import ui.MainWindow;
import ui.Node;
import ui.Viewer;
import ui.WaitingPanel;

/**
 * Screen controller that turns command bytes into screen changes. Most of its state sits in static
 * fields, so every instance shares one window, session, settings and item list.
 */
public final class MainScreen extends BaseScreen implements Runnable, CommandListener {
    public static MainWindow screen;
    public static Session session;
    public static Settings settings;
    public static Image backgroundImage;
    public static Image avatarImage;
    public static Vector items;
    private Object contactAddress;
    public boolean loggedIn;
    private String assistScreen;
    private String assistAccount;
    private String assistLabel;
    private byte assistMode;
    private Object assistPassword;
    private Displayable currentDisplayable;
    private Node activeChat;
    private long lastNudgeTime = 0L;  // passed to and updated by Msn.instance.playSound
    Viewer canvasView;
    public static AppContext app;
    public static String statusText = "";
    public static String lastMessage;

    // ================================================================
    // handleCommand -- reacts to a command byte with an optional argument
    // ================================================================
    public final void handleCommand(byte command, Object arg) {
        try {
            // The state is read once, before any navigation. Later checks against state see the
            // screen as it was when the command arrived, not after this method has moved it.
            byte state = peekState();
            // Start-up order matters. The session is loaded and the sender reset before the window
            // exists, and push is off with fetching on until command 57 clears fetching.
            if (command == 39) {
                session.loadSession();
                session.resetSender();
                settings.pushEnabled = false;
                settings.fetching = true;
                screen = MainWindow.create(this, "window", MainScreen.windowStyle, windowArea);
                navigate((byte) 0, (byte) 74, null);
            } else if (command == 57) {
                settings.fetching = false;
                navigate((byte) 2, (byte) 59, null);
                if (settings.hidden) {
                    navigate((byte) 2, (byte) 2, null);
                    // When settings are hidden, the screen jumps straight to (2,2) and the next
                    // queued command is dispatched.
                    dispatchCommand();
                }
            } else if (command == 0) {
                navigate((byte) 2, (byte) 2, null);
                if (arg == null) {
                    screen.showMessage(null, Strings.defaultErrorText, null, null, 3000, null);
                } else {
                    screen.showMessage(null, (String) arg, null, null, 3000, null);
                }
            } else if (command == 1) {
                navigate((byte) 2, (byte) 9, arg);
            } else if (command == 2) {
                navigate((byte) 2, (byte) 2, null);
                screen.showMessage(null, Strings.failText, null, null, 3000, null);
                settings.forceSend = false;
            } else if (command != 26 && command != 27) {
                if (command == 3) {
                    navigate((byte) 2, (byte) 10, null);
                } else if (command == 4) {
                    navigate((byte) 2, (byte) 11, null);
                } else if (command == 5) {
                    // Header array, in order: a Byte, an empty title and two empty slots.
                    Object[] header = {new Byte((byte) 0), "", null, null};
                    screen.setHeader(header, backgroundImage, 24, 24, true);
                    screen.setCaption("", 100);
                    screen.setStyle(AppConstants.typeNone);
                    navigate((byte) 3, (byte) 12, null);
                    if (settings.hasKey) {
                        screen.showMessage(Strings.noticeTitle, Strings.loginNoticeText, null, null, 5000, null);
                    }
                    settings.forceSend = true;
                    // The raw store of the previous login account is deleted before the current
                    // user's state is saved.
                    if (settings.loginAccount != null) {
                        Settings.deleteStore(settings.loginAccount, Settings.rawType);
                    }
                    settings.saveState(settings.currentUser);
                    // A non-null arg must be a String[] of at least two entries: form name first,
                    // then the URL to load into that form.
                    if (arg != null) {
                        Settings.lock = null;
                        String[] target = (String[]) arg;
                        String formName = target[0];
                        String url = target[1];
                        navigate((byte) 3, findForm(formName).kind, null);
                        loadUrl(url, null, (byte) 0, formName);
                    }
                } else if (command == 25) {
                    if (settings.loginAccount != null) {
                        Settings.deleteStore(null, Settings.loginAccountType);
                    }
                    settings.saveLoginAccount();
                } else if (command == 18) {
                    // hasKey is set only for an account with no name whose user id contains the
                    // default domain. Command 5 then shows the login notice, so 18 has to arrive
                    // before 5 to have any effect.
                    if (settings.accountName == null && settings.currentUser.indexOf(AppConstants.defaultDomain) != -1) {
                        settings.hasKey = true;
                    }
                } else if (command != 6 && command != 7) {
                    if (command == 8) {
                        session.sender.send((String) arg);
                    } else if (command == 9) {
                        session.sender.stop();
                        if (settings.readOnly) {
                            navigate((byte) 3, (byte) 2, null);
                            settings.reset();
                            showPrompt(10, Strings.logoutText);
                        } else {
                            navigate((byte) 3, (byte) 59, null);
                            settings.reset();
                            screen.showMessage(null, Strings.signedOutText, null, null, 3000, null);
                        }
                    } else if (command == 48) {
                        session.pauseSender();
                        navigate((byte) 3, (byte) 2, null);
                        screen.showMessage(null, Strings.pausedText, null, null, 3000, null);
                    } else if (command == 49) {
                        navigate((byte) 1, (byte) 0, null);
                        screen.showMessage(null, Strings.resumedText, null, null, 3000, null);
                    } else {
                        if (command == 10) {
                            session.sender.closed = true;
                            // Returns before the repaint at the end, because the app is exiting.
                            exitApp();
                            return;
                        }
                        if (command == 11) {
                            // arg is Object[]{message, code}. A null code means a plain failure;
                            // an empty or null message then falls back to failText.
                            Object[] result = (Object[]) arg;
                            String message = (String) result[0];
                            String code;
                            if ((code = (String) result[1]) == null) {
                                session.sender.closed = true;
                                navigate((byte) 3, (byte) 2, null);
                                if (message == null || message.length() == 0) {
                                    message = Strings.failText;
                                }
                                screen.showMessage(Strings.errorTitle, message, null, null, 3000, null);
                                settings.forceSend = false;
                            } else {
                                WaitingPanel waiting;
                                // When a waiting screen is registered, its mode decides where to
                                // go: mode 3 goes to (3,2), any other mode pops to (1,0).
                                if ((waiting = (WaitingPanel) findScreen("waiting")) != null) {
                                    if (waiting.mode != 3) {
                                        navigate((byte) 1, (byte) 0, null);
                                    } else {
                                        navigate((byte) 3, (byte) 2, null);
                                    }
                                }
                                if (code.equals("1402")) {
                                    screen.showMessage(Strings.errorTitle, message, null, null, 3000, null);
                                    // Sleeps for as long as the message is shown, so the retry
                                    // event follows the message. This blocks the thread that
                                    // called handleCommand.
                                    Thread.sleep(3000L);
                                    dispatchEvent(10, Strings.retryText);
                                } else if (code.equals("1403")) {
                                    // Clears the per-user stores and sets readOnly before deciding
                                    // between disconnect() and a local close.
                                    initServices();
                                    screen.showMessage(Strings.errorTitle, message, null, null, 3000, null);
                                    Thread.sleep(3000L);
                                    if (settings.forceSend) {
                                        disconnect();
                                    } else {
                                        session.sender.closed = true;
                                        navigate((byte) 3, (byte) 2, null);
                                    }
                                } else {
                                    if (code.equals("1600") || code.equals("1601")) {
                                        screen.setIndicator((byte) -1, (byte) 0, (byte) 0, 0, false);
                                        settings.forceSend = false;
                                        byte current;
                                        // peekState() is read again because navigate above may
                                        // already have changed the screen since state was
                                        // captured. Screens 59, 62–65, 69, 70, 72, 73 and 76–79
                                        // stay where they are; any other screen returns to (3,2).
                                        if ((current = peekState()) != 59 && current != 62 && current != 63 && current != 64
                                                && current != 65 && current != 69 && current != 70 && current != 72
                                                && current != 73 && current != 76 && current != 77 && current != 78
                                                && current != 79) {
                                            navigate((byte) 3, (byte) 2, null);
                                        }
                                    }
                                    session.sender.closed = true;
                                    screen.showMessage(Strings.errorTitle, message, null, null, 3000, null);
                                }
                            }
                        } else if (command == 50) {
                            // With a waiting screen present, the close happens at once. Without
                            // one, the message is shown for 3 s before disconnecting. Both paths
                            // finish with initServices().
                            if ((WaitingPanel) findScreen("waiting") != null) {
                                session.sender.closed = true;
                                navigate((byte) 3, (byte) 2, null);
                                screen.showMessage(Strings.errorTitle, Strings.disconnectText, null, null, 3000, null);
                                initServices();
                            } else {
                                try {
                                    screen.showMessage(Strings.errorTitle, Strings.disconnectText, null, null, 3000, null);
                                    Thread.sleep(3000L);
                                    disconnect();
                                    initServices();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (command == 12) {
                            String message = (String) arg;
                            WaitingPanel waiting;
                            if ((waiting = (WaitingPanel) findScreen("waiting")) != null) {
                                if (waiting.mode == 3) {
                                    session.sender.closed = true;
                                    navigate((byte) 3, (byte) 2, null);
                                    screen.showMessage(Strings.errorTitle, message, null, null, 3000, null);
                                    // Returns without the final repaint.
                                    return;
                                }
                                navigate((byte) 1, (byte) 0, null);
                            }
                            screen.showMessage(Strings.errorTitle, message, null, null, 3000, null);
                        } else if (command == 13) {
                            // The list is rebuilt only while the contact list (state 12) is
                            // showing and registered.
                            if (state != 12) {
                                return;
                            }
                            ContactListView listView;
                            if ((listView = (ContactListView) findScreen(AppConstants.contactListName)) == null) {
                                return;
                            }
                            Node previous = listView.selected;
                            // Modes 1–4 pick the full, online, all-group or group-online list. Any
                            // other mode leaves the list as it is.
                            switch (settings.getMode()) {
                                case 1:
                                    listView.setList(settings.getContactList());
                                    break;
                                case 2:
                                    listView.setList(settings.onlineView);
                                    break;
                                case 3:
                                    listView.setList(settings.allGroupView);
                                    break;
                                case 4:
                                    listView.setList(settings.groupOnlineView);
                                    break;
                                default:
                                    break;
                            }
                            // setList can move the selection. Command 15 is queued only when the
                            // selected node actually changed.
                            if (listView.selected != previous) {
                                queueCommand((byte) 15, null);
                            }
                        } else if (command == 51) {
                            if (state != 35) {
                                return;
                            }
                            // The caption is rewritten only when the updated contact belongs to
                            // the active chat. A type 1 chat lists every non-null member,
                            // comma-separated.
                            if (activeChat != null) {
                                Node contact = (Node) arg;
                                byte chatType;
                                if ((chatType = activeChat.chatType) == 1) {
                                    Vector participants = activeChat.participants;
                                    StringBuffer buffer = new StringBuffer(Strings.groupChatPrefix);
                                    int found = 0;
                                    for (int index = 0; index < participants.size(); index++) {
                                        Node member;
                                        if ((member = (Node) participants.elementAt(index)) != null) {
                                            buffer.append(member.displayName + ",");
                                            if (member.address.equals(contact.address)) {
                                                found = 1;
                                            }
                                        }
                                    }
                                    if (found == 0) {
                                        return;
                                    }
                                    // found is 1 only after at least one name plus a comma has
                                    // been appended, so cutting the last character always removes
                                    // that trailing comma. For example, "A,B," becomes "A,B".
                                    String caption = buffer.toString().substring(0, buffer.length() - 1);
                                    // pendingCount is a String. A non-numeric value throws
                                    // NumberFormatException, which the outer catch swallows, and
                                    // the rebuild below is skipped.
                                    if (Integer.parseInt(activeChat.pendingCount) > 0) {
                                        screen.setCaption(caption, 7);
                                    } else {
                                        screen.setCaption(caption, 6);
                                    }
                                } else if (chatType == 2) {
                                    Node member = (Node) activeChat.participants.firstElement();
                                    if (member != null) {
                                        if (!member.address.equals(contact.address)) {
                                            return;
                                        }
                                        String caption = Strings.chatPrefix + member.displayName;
                                        if (Integer.parseInt(activeChat.pendingCount) > 0) {
                                            screen.setCaption(caption, 5);
                                        } else {
                                            screen.setCaption(caption, 4);
                                        }
                                        screen.update();
                                    }
                                }
                                buildScreen(35, activeChat);
                            }
                        } else if (command == 14) {
                            navigate((byte) 3, (byte) 2, null);
                        } else if (command == 16) {
                            if (state == 27) {
                                navigate((byte) 2, (byte) 27, null);
                            }
                        } else if (command == 33) {
                            Node contact;
                            // Contacts with status 6 or mode 1 are ignored. Of the others, only
                            // the one selected in the visible contact list keeps its cached view;
                            // every other contact loses it.
                            if ((contact = (Node) arg).status == 6 || contact.mode == 1) {
                                return;
                            }
                            if (state == 12) {
                                if (contact == ((ContactListView) findScreen(AppConstants.contactListName)).selected) {
                                    if (contact.status == 6 || contact.mode == 1) {
                                        contact.cachedView = null;
                                    }
                                } else {
                                    contact.cachedView = null;
                                }
                            } else {
                                contact.cachedView = null;
                            }
                        } else if (command == 19) {
                            if (state != 26) {
                                navigate((byte) 0, (byte) 26, null);
                            }
                            repaint();
                            // Blocks the calling thread on the sender's monitor until command 20
                            // calls notify on the same object. The synchronized block is required,
                            // or wait throws IllegalMonitorStateException.
                            synchronized (session.sender) {
                                session.sender.wait();
                            }
                        } else if (command == 21) {
                            navigate((byte) 2, (byte) 26, null);
                            repaint();
                        } else if (command == 20) {
                            navigate((byte) 1, (byte) 0, null);
                            synchronized (session.sender) {
                                session.sender.notify();
                            }
                        } else if (command == 29) {
                            if (state == 35) {
                                screen.setAutoRefresh(false);
                                buildScreen(35, activeChat);
                                screen.setAutoRefresh(true);
                            }
                        } else if (command == 30) {
                            // A message is drawn only while the chat screen (35) is open and its
                            // session id matches the active chat's. Otherwise, if showOffline is
                            // set, only a sound plays: type 2 for notices, type 1 for anything
                            // else.
                            Node message = (Node) arg;
                            byte messageType = message.messageType;
                            if (state == 35) {
                                FormCanvas chatForm = (FormCanvas) findScreen("chatwindow");
                                byte chatType;
                                if (((chatType = activeChat.chatType) == 1 || chatType == 2)
                                        && activeChat.sessionId.equals(message.targetSessionId)) {
                                    if (activeChat.chatType == 2 || activeChat.chatType == 1) {
                                        // Trims the oldest block once the chat has 20 members, so
                                        // the form does not grow without bound.
                                        discardUntilMarker(chatForm, activeChat);
                                    }
                                    chatForm.addText(message.senderName, null, 6710886, (byte) 0, (byte) 34, null, 0, 0, 0,
                                            (byte) -1, "(" + message.timeText + "):");
                                    // Type 5 messages get no spacer after the header; they get the
                                    // avatar image after the text instead.
                                    if (message.messageType != 5) {
                                        chatForm.addText(null, null, 0, (byte) 0, (byte) 5, null, 0, 0, 0, (byte) -1, null);
                                    }
                                    // A failed message shows its text, if any, then the error text
                                    // on the next line.
                                    if (message.result != null && message.result.equals("fail")) {
                                        String text;
                                        if (message.text != null && message.text.length() != 0) {
                                            text = message.text + "\n" + message.errorText;
                                        } else {
                                            text = message.errorText;
                                        }
                                        chatForm.addText(text, null, 26265, (byte) 0, (byte) 9, null, 0, 0, 0, (byte) -1, null);
                                    } else if (message.isNotice) {
                                        chatForm.addText(message.senderName + " " + Strings.noticeSuffix,
                                                null, 26265, (byte) 0, (byte) 9, null, 0, 0, 0, (byte) -1, null);
                                    } else {
                                        String text = "";
                                        if (message.text != null) {
                                            text = message.text;
                                        }
                                        core.TextUtils.linkify(text, chatForm);
                                    }
                                    if (message.messageType == 5) {
                                        chatForm.addImage(avatarImage.getWidth(), avatarImage.getHeight(), 0, avatarImage, null,
                                                (byte) 0, null, 0, 0, (byte) 3, null);
                                    }
                                    chatForm.addText(null, null, 0, (byte) 0, (byte) 5, null, 0, 0, 0, (byte) -1, null);
                                    // Type 3 messages also switch to the contact list after being
                                    // appended.
                                    if (messageType == 3) {
                                        showContactList();
                                    }
                                    chatForm.layout();
                                    screen.updateScroll(chatForm.contentHeight, chatForm.viewHeight);
                                    chatForm.refresh();
                                }
                            } else if (settings.showOffline) {
                                if (message.isNotice) {
                                    lastNudgeTime = Msn.instance.playSound(lastNudgeTime, (byte) 2);
                                } else {
                                    lastNudgeTime = Msn.instance.playSound(lastNudgeTime, (byte) 1);
                                }
                            }
                            // Indicator value 0 while the chat is open, 2 otherwise.
                            if (state == 35) {
                                screen.setIndicator((byte) -1, (byte) 0, (byte) 0, 0, false);
                            } else {
                                screen.setIndicator((byte) -1, (byte) 2, (byte) 0, 0, false);
                            }
                        } else if (command == 31) {
                            if (state == 35) {
                                appendChatMessage((FormCanvas) findScreen("chatwindow"), (Node) arg, activeChat);
                            }
                        } else if (command == 32) {
                            // activeChat must be set before navigating, because screen 35 and
                            // later commands read it.
                            activeChat = (Node) arg;
                            navigate((byte) 0, (byte) 35, activeChat);
                        } else if (command == 45) {
                            Node contact = (Node) arg;
                            // The previous selection is removed from all four lists before the new
                            // contact is added to each. This keeps at most one selected contact
                            // across the lists; the session is then told with message 13.
                            if (settings.selectedContact != null) {
                                settings.getContactList().remove(settings.selectedContact);
                                settings.onlineView.remove(settings.selectedContact);
                                settings.allGroupView.remove(settings.selectedContact);
                                settings.groupOnlineView.remove(settings.selectedContact);
                            }
                            settings.selectedContact = contact;
                            settings.getContactList().add(contact);
                            settings.onlineView.add(contact);
                            settings.allGroupView.add(contact);
                            settings.groupOnlineView.add(contact);
                            session.sendMessage((byte) 13, null);
                        } else if (command == 28) {
                            if (state == 27) {
                                navigate((byte) 2, (byte) 27, null);
                            }
                        } else if (command != 34 && command != 35 && command != 36 && command != 37 && command != 38) {
                            if (command == 52) {
                                screen.showMessage(null, Strings.lowMemoryText, null, null, 3000, null);
                            } else if (command == 53) {
                                String name = (String) arg;
                                // confirmPending is set before the OK/Cancel dialog is shown, with
                                // a duration of -1 instead of the 3000 ms used by plain notices.
                                screen.confirmPending = true;
                                screen.showMessage(Strings.confirmTitle, name + Strings.confirmSuffix, Strings.okLabel,
                                        Strings.cancelLabel, -1, null);
                            } else if (command == 54) {
                                if (state != 12) {
                                    return;
                                }
                                navigate((byte) 2, (byte) 12, null);
                            } else if (command == 56) {
                                if (!Settings.isReady()) {
                                    navigate((byte) 0, (byte) 61, null);
                                } else {
                                    // Re-enters this method, so repaint runs twice for command 56.
                                    handleCommand((byte) 57, null);
                                }
                            } else if (command == 58) {
                                if (state == 59) {
                                    navigate((byte) 3, (byte) 59, null);
                                }
                            } else if (command == 59) {
                                navigate((byte) 3, (byte) 72, null);
                                // firstLaunch is a one-shot flag. The empty-roster notice can
                                // appear only once per run of the flag.
                                if (Settings.firstLaunch) {
                                    Settings.firstLaunch = false;
                                    if (settings.getRoster().count() == 0) {
                                        screen.showMessage(Strings.noticeTitle, Strings.emptyListText, Strings.okLabel, null, -1, null);
                                    }
                                }
                            } else if (command == 60) {
                                navigate((byte) 2, (byte) 73, arg);
                            }
                        } else if (state == 12) {
                            screen.setAnimating(false);
                            handleCommand((byte) 13, null);
                        } else if (state == 35) {
                            screen.setAutoRefresh(false);
                            buildScreen(35, activeChat);
                            screen.setAutoRefresh(true);
                        }
                    }
                } else {
                    // For command 6, arg is Object[]{byte[] data, Integer length, String
                    // formName}. For command 7, it is Object[]{String source, String formName}.
                    // The form is cleared and registered before any content arrives.
                    FormCanvas form = null;
                    try {
                        String formName;
                        if (command == 6) {
                            formName = (String) ((Object[]) arg)[2];
                        } else {
                            formName = (String) ((Object[]) arg)[1];
                        }
                        (form = findForm(formName)).loaded = false;
                        form.items.removeAllElements();
                        form.setTheme(MainWindow.getTheme());
                        form.setListener(this);
                        registerScreen((Component) form, formName);
                        if (command == 6) {
                            // Collecting first means freeMemory counts reclaimable space. For
                            // example, a 50000-byte payload needs at least 130000 bytes free.
                            System.gc();
                            int length = ((Integer) ((Object[]) arg)[1]).intValue();
                            // skip decoding when the free heap cannot hold the content plus a margin
                            if (Runtime.getRuntime().freeMemory() < length + 80000) {
                                screen.showMessage(null, Strings.lowMemoryText, null, null, 3000, null);
                                Viewer.release(form);
                                return;
                            }
                            form.reset();
                            Component.decode((byte[]) ((Object[]) arg)[0], length, form);
                        } else if (command == 7) {
                            Viewer.open(form, (String) ((Object[]) arg)[0]);
                        }
                    } catch (Exception e) {
                        // Any failure while loading releases the form, so a half-filled form is
                        // not left registered as loaded.
                        Viewer.release(form);
                    }
                }
            } else {
                // Reached only for commands 26 and 27.
                navigate((byte) 2, (byte) 2, null);
            }
            repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ================================================================
    // Chat message handling
    // ================================================================

    private void appendChatMessage(FormCanvas form, Node message, Node chat) {
        try {
            discardUntilMarker(form, chat);
            form.addText(message.senderName, null, 6710886, (byte) 0, (byte) 34, null, 0, 0, 0, (byte) -1,
                    "(" + message.timeText + "):");
            if (message.messageType != 5) {
                form.addText(null, null, 0, (byte) 0, (byte) 5, null, 0, 0, 0, (byte) -1, null);
            }
            core.TextUtils.linkify(message.text, form);
            if (message.messageType == 5) {
                form.addImage(avatarImage.getWidth(), avatarImage.getHeight(), 0, avatarImage, null, (byte) 0, null, 0, 0,
                        (byte) 3, null);
            }
            form.addText(null, null, 0, (byte) 0, (byte) 5, null, 0, 0, 0, (byte) -1, null);
            form.layout();
            screen.updateScroll(form.contentHeight, form.viewHeight);
            form.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Once the chat holds 20 entries, drops the oldest block of form items,
    // up to the next item of type 34 (a message header).
    private static void discardUntilMarker(FormCanvas form, Node chat) {
        try {
            // The limit counts chat members, not form items.
            if (chat == null || chat.members.size() < 20) {
                return;
            }
            if (((Byte) ((Object[]) form.items.elementAt(0))[0]).byteValue() == 34) {
                // Removes the header at index 0, then everything up to the next header. If no
                // later header exists, the vector empties and elementAt(0) throws; the catch
                // absorbs that.
                do {
                    form.items.removeElementAt(0);
                } while (((Byte) ((Object[]) form.items.elementAt(0))[0]).byteValue() != 34);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves the grid image unchanged when the record is missing, unreadable or not a decodable
     * image.
     */
    public static void loadGridImage() {
        if (Settings.recordStoreExists("gridimg")) {
            byte[] data = Settings.readRecord("gridimg");
            if (data != null) {
                try {
                    Image image = Image.createImage(data, 0, data.length);
                    settings.gridData.image = image;
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * The records are read in order inside one try. A failure reading the proxy byte skips the
     * identifier and the portrait. Only image decoding has its own catch.
     */
    private static void loadSettings() {
        try {
            byte[] proxyData;
            if (Settings.recordStoreExists("proxy") && (proxyData = Settings.readRecord("proxy")) != null) {
                ByteArrayInputStream stream = new ByteArrayInputStream(proxyData);
                DataInputStream input = new DataInputStream(stream);
                // Proxy record layout: a single byte. Identifier record layout: one modified-UTF
                // string.
                settings.setProxy(input.readByte());
                input.close();
            }
            byte[] identifierData;
            if (Settings.recordStoreExists("identifier") && (identifierData = Settings.readRecord("identifier")) != null) {
                ByteArrayInputStream stream = new ByteArrayInputStream(identifierData);
                DataInputStream input = new DataInputStream(stream);
                settings.setSignature(input.readUTF());
                input.close();
            }
            byte[] imageData;
            if (Settings.recordStoreExists("loginad") && (imageData = Settings.readRecord("loginad")) != null) {
                try {
                    Image image = Image.createImage(imageData, 0, imageData.length);
                    settings.portrait = image;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets readOnly first, so a later command 9 takes the logout-prompt path. The five per-user
     * stores are deleted in order, and one exception stops the deletions that follow.
     */
    private static void initServices() {
        try {
            settings.readOnly = true;
            Settings.deleteStore(settings.currentUser, Settings.contactRecordType);
            Settings.deleteStore(settings.currentUser, Settings.contactHeadRecordType);
            Settings.deleteStore(settings.currentUser, Settings.groupRecordType);
            Settings.deleteStore(settings.currentUser, Settings.contactVerRecordType);
            Settings.deleteStore(settings.currentUser, Settings.deviceIdRecordType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
