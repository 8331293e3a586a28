/*
 * Turns session and network callbacks into changes to the shared static Pica state and screens:
 * contacts, groups, incoming messages, pending requests, alerts and a notification sound.
 * initialize must run first, because it builds the worker, status bar, contact list, message cache
 * and pending-event vector that the later callbacks dereference. Most callbacks return at once
 * when Pica.session.closed is set. Error paths end in restoreDisplay, which hands the current
 * screen to the worker and resets state. The class also listens to the sound player it starts in
 * receiveMessage, so it can release that player when playback ends.
 */
package pica;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class ConnectionHandler implements PlayerListener {
    /**
     * Phase marker: 0 during initialize and 5 after syncMessages; restoreDisplay resets it to -1,
     * so the 1 and 4 set before alerts are overwritten at once, and showError's test for more than
     * 4 passes only after a sync.
     */
    public byte state = -1;
    /**
     * When true, showError sends the user to the login screen and may restart the session instead
     * of showing a plain alert.
     */
    private boolean retrying = false;
    /**
     * Time in milliseconds of the last received message; it throttles the notification sound.
     */
    private long lastSoundTime = 0L;
    /**
     * Resource stream that feeds the current Player; it is closed and cleared before a new sound
     * starts or when playback ends.
     */
    InputStream soundStream = null;

    /**
     * The contact list must be added to the status bar's screens before selectScreen(0), because
     * index 0 has to refer to it; each call replaces all five shared objects, so any queued
     * pending events are dropped.
     */
    public final void initialize() {
        if (Pica.worker == null) {
            Pica.worker = new MessageCanvas();
        }
        restoreDisplay();
        // This must come after restoreDisplay, which sets state to -1.
        state = 0;
        Pica.display.setCurrent(Pica.worker);
        Pica.worker.start2();
        this.retrying = false;
        Pica.statusBar = new MainCanvas();
        Pica.contactList = new ContactListScreen();
        Pica.statusBar.screens.addElement(Pica.contactList);
        Pica.messageCache = new MessageCache();
        Pica.statusBar.selectScreen(0);
        Pica.pendingEvents = new Vector<Object>();
    }

    public final void resumeDisplay() {
        // Exceptions are swallowed, for example when the worker has not been created yet.
        try {
            restoreDisplay();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public final void showInfo(String message) {
        if (Pica.session.closed)
            return;
        state = 1;
        Pica.showErrorAlert(message, Pica.loginScreen);
        restoreDisplay();
    }

    /**
     * If the worker is ready, only the login screen is shown; otherwise, when not retrying, the
     * passed message appears in a full error alert after a sync (state 5), and a generic warning
     * appears before one; when retrying, an alert is shown over the login screen and the session
     * is restarted. Any exception ends the method silently.
     */
    public final void showError(String message) {
        if (Pica.session.closed)
            return;
        Pica.waitForAlert();
        boolean needsReconnect = false;
        try {
            if (!Pica.worker.ready) {
                if (!this.retrying) {
                    if (this.state > 4) {
                        Pica.display.setCurrent(new Alert(Pica.strings[98], message, null, AlertType.ERROR),
                                Pica.loginScreen);
                    } else {
                        showWarning(Pica.strings[99]);
                    }
                } else {
                    Pica.display.setCurrent(Pica.loginScreen);
                    Pica.showErrorAlert(Pica.strings[99], Pica.loginScreen);
                    if (!Pica.worker.ready) {
                        needsReconnect = true;
                    } else {
                        needsReconnect = false;
                    }
                }
            } else {
                Pica.display.setCurrent(Pica.loginScreen);
            }
            // The ready flag is cleared on every path, so the next error starts from the not-ready
            // branch.
            Pica.worker.ready = false;
            restoreDisplay();
            if (needsReconnect) {
                // The restart flag is set before startSession(false) is called.
                Pica.session.restartPending = true;
                LoginForm.startSession(false);
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Syncs all data for the account using the text in the password field, then marks state 5 so
     * that later errors show their full message; an InterruptedException from the 200 ms sleep
     * propagates to the caller.
     */
    public final void syncMessages() throws Exception {
        if (Pica.session.closed) return;
        String password = Pica.loginScreen.passwordField.getString();
        Pica.session.syncAccount(Pica.loginScreen.account, password, "all");
        state = 5;
        Thread.sleep(200L);
    }

    private void showWarning(String message) {
        if (Pica.session.closed) return;
        state = 4;
        Pica.showErrorAlert(message, Pica.loginScreen);
        restoreDisplay();
    }

    /**
     * Adds a contact to the list; failures such as a contact list that does not exist yet are
     * ignored.
     */
    public final void forwardMessage(String id, String name, String group, String domain) {
        if (Pica.session.closed) return;
        try {
            Pica.contactList.addContact(id, name, group, domain);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Stores the raw id and two truncated forms of it (modes 0 and 3) in the shared fields, then
     * shows a 3000 ms info alert over the status bar.
     */
    public static void setHeader(String id) {
        Pica.lastInput = id;
        Pica.lastSender = MainCanvas.truncateText(Pica.lastInput, 0);
        Pica.lastCommand = MainCanvas.truncateText(Pica.lastInput, 3);
        Pica.showInfoAlert(Pica.strings[100], 3000, Pica.statusBar);
    }

    public static void openPendingList() {
        Pica.needsRefresh = true;
        // needsRefresh has just been set, so only the null checks and a non-empty pending list
        // decide whether the options form opens.
        if (Pica.needsRefresh && Pica.statusBar != null && Pica.pendingEvents != null && !Pica.pendingEvents.isEmpty()) {
            // The form returns to the chat view if a chat is on screen, otherwise to the status
            // bar.
            if (Pica.display.getCurrent() instanceof MessageCanvas2) {
                Pica.display.setCurrent(new OptionsForm(Pica.strings[101], Pica.chatView));
                return;
            }
            Pica.display.setCurrent(new OptionsForm(Pica.strings[101], Pica.statusBar));
        }
    }

    public final void queueRequest(String id, String from, String domain) {
        if (Pica.session.closed) return;
        if (Pica.contactList == null) return;
        if (from == null) from = id.substring(0, id.indexOf('@')).replace('%', '@');
        if (domain.equals("ask")) {
            Pica.pendingEvents.addElement(id + "#" + from);
        }
    }

    public final void updateContact(String id, String name, String oldName, String nickname) {
        if (Pica.session.closed) return;
        try {
            // Names are lowercased before comparison and storage; a null name skips the update
            // entirely.
            if (name != null) name = name.toLowerCase();
            if (nickname != null) nickname = nickname.toLowerCase();
            if (name != null) {
                AccountItem contact = Pica.contactList.findContact(id);
                String displayName = "";
                try {
                    // Derives the default display name from the part before '@', with '%' turned
                    // back into '@'; an id without '@' leaves it as "".
                    displayName = id.substring(0, id.indexOf('@')).replace('%', '@');
                } catch (Exception ex) {}
                if (oldName != null && oldName.length() > 0) displayName = oldName;
                // Unknown contacts are ignored; -1 is passed as the status byte.
                if (contact != null) {
                    Pica.contactList.updateContact(contact, name, nickname, oldName, contact.sender, (byte) -1, displayName);
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public final void receiveMessage(String id, String text, String oldText) {
        if (Pica.session.closed) return;
        try {
            Pica.waitForAlert();
            // The message is cached before any screen is touched, so it is kept even if a later
            // step throws.
            Message msg = new Message(id, text, (byte) 0, oldText);
            Pica.messageCache.addMessage(msg);
            AccountItem contact = Pica.contactList.findContact(id);
            // When the sender is not in the list, a kind-4 item is built from the local part of
            // the id so the chat view has something to show.
            if (contact == null) {
                String name = id.substring(0, id.indexOf("@")).replace('%', '@');
                contact = new AccountItem(id, "", "", name, "", name, "", (byte) 4, (byte) 1);
                contact.title2 = MainCanvas.truncateText(name, 1);
            }
            if (Pica.chatView == null) {
                Pica.chatView = new MessageCanvas2(contact);
            } else if (Pica.chatView.contact.key != null && Pica.chatView.contact.key.equals(id)) {
                Pica.chatView.lines = MessageCanvas2.contactName(contact.key);
            }
            applyStatus(contact, id, contact.kind);
            // Play the incoming message sound at most once every three seconds
            if (Pica.loginScreen.keepSignedIn &&
                    System.currentTimeMillis() - this.lastSoundTime > 3000L) {
                // Locks on this handler so that two calls cannot interleave closing and creating
                // the shared player and stream.
                synchronized (this) {

                    try {
                        if (Pica.player != null) {
                            Pica.player.close();
                            Pica.player = null;
                            System.gc();
                        }
                        if (this.soundStream != null) {
                            this.soundStream.close();
                        }
                        this.soundStream = null;
                        this.soundStream = getClass().getResourceAsStream("/sound/type.amr");
                        Pica.player = Manager.createPlayer(this.soundStream, "audio/amr");
                        // The player is realized and prefetched before start, so playback begins
                        // without a further load step.
                        Pica.player.realize();
                        Pica.player.prefetch();
                        VolumeControl volumeControl;
                        // Some devices provide no VolumeControl, hence the null check; 100 is the
                        // maximum level.
                        if ((volumeControl = (VolumeControl) ((Controllable) Pica.player)
                                .getControl("VolumeControl")) != null)
                            volumeControl.setLevel(100);
                        // Registering this handler lets playerUpdate free the player at end of
                        // media.
                        Pica.player.addPlayerListener(this);
                        Pica.player.start();
                    } catch (Exception exception) {
                    }

                }
            }
            // This is updated for every message, not only when a sound plays; with messages 2 s
            // apart, the difference is 2000 ms each time, so only the first message of a steady
            // stream sounds.
            this.lastSoundTime = System.currentTimeMillis();
            if (Pica.display.getCurrent() instanceof MessageCanvas2) {
                Pica.chatView.repaint();
            }
            Pica.statusBar.repaint();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    public static void applyStatus(AccountItem contact, String id, byte status) {
        if (id.indexOf("@msn.pica") <= 0) return;
        if (contact != null) {
            contact.hidden = true;
            if (!contact.locked) {
                Pica.contactList.updateContact(contact, contact.host, contact.path, contact.label, contact.sender, status, contact.displayName);
                contact.locked = true;
            } else {
                contact.kind = status;
            }
        }
    }

    private void restoreDisplay() {
        // Returns state to idle, hands the current screen to the worker as state 0, and releases
        // shared resources.
        this.state = -1;
        Pica.worker.setState(0, Pica.display.getCurrent());
        Pica.releaseResources();
    }

    /**
     * Unknown types are ignored; value is used only for "normal".
     */
    public final void handleCommand(String id, String type, String value) {
        if (type.equals("remove")) {
            removeContact(id, false);
        } else if (type.equals("block")) {
            blockContact(id);
        } else if (type.equals("rmblk")) {
            clearBlockEntry(id);
        } else if (type.equals("unblock")) {
            unblockContact(id);
        } else if (type.equals("normal")) {
            setContactType(id, value);
        }
    }

    /**
     * Removes the contact silently so that only this alert is shown, not the removal alert.
     */
    private void clearBlockEntry(String id) {
        removeContact(id, true);
        Pica.showInfoAlert(Pica.strings[102], 3000, Pica.statusBar);
    }

    private void removeContact(String id, boolean silent) {
        if (Pica.session.closed) return;
        AccountItem contact = Pica.contactList.findContact(id);
        // The width is read before detaching so that a change can be detected afterward.
        int oldWidth = Pica.contactList.getExtraWidth();
        if (contact != null) {
            Pica.contactList.detachContact(contact);
            Pica.contactList.onHide();
            // The selection is clamped after removal; with five items and index 4 selected,
            // removing one leaves four items, so the index becomes 3.
            if (Pica.contactList.selectedIndex > Pica.contactList.itemCount - 1) {
                Pica.contactList.selectedIndex = Pica.contactList.itemCount - 1;
                Pica.contactList.onHide();
            }
            int newWidth = Pica.contactList.getExtraWidth();
            Pica.contactList.onEnter();
            // Only a width change redraws: the old-width row is drawn and then the new-width row
            // is filled.
            if (newWidth != oldWidth) {
                Pica.contactList.drawRow(Pica.statusBar, oldWidth);
                Pica.contactList.fillRow(Pica.statusBar, newWidth);
            }
            if (!silent) {
                Pica.showInfoAlert(Pica.strings[103], 3000, Pica.statusBar);
            }
        }
    }

    private static void unblockContact(String id) {
        AccountItem contact = Pica.contactList.findContact(id);
        if (contact == null) return;
        // Resets the sender field to "normal"; the alert goes over the chat view if one is on
        // screen.
        Pica.contactList.updateContact(contact, contact.host, contact.path, contact.label, "normal", (byte) -1, contact.displayName);
        if (Pica.display.getCurrent() instanceof MessageCanvas2) {
            Pica.showInfoAlert(Pica.strings[104], 3000, Pica.chatView);
        } else {
            Pica.showInfoAlert(Pica.strings[104], 3000, Pica.statusBar);
        }
    }

    private static void blockContact(String id) {
        AccountItem contact = Pica.contactList.findContact(id);
        if (contact != null) {
            // Marks the contact with sender "block" and makes it visible again if it was hidden.
            Pica.contactList.updateContact(contact, contact.host, contact.path, contact.label, "block", (byte) -1, contact.displayName);

            if (contact.hidden) {
                contact.hidden = false;
            }
            if (Pica.display.getCurrent() instanceof MessageCanvas2) {
                Pica.showInfoAlert(Pica.strings[105], 3000, Pica.chatView);
            } else {
                Pica.showInfoAlert(Pica.strings[105], 3000, Pica.statusBar);
            }
        }
    }

    private static void setContactType(String label, String path) {
        String sender;
        // label is the id and path is the command value; host and sender both become the local
        // part with '%' turned back into '@'.
        String host = sender = label.substring(0, label.indexOf("@")).replace('%', '@');
        AccountItem contact = Pica.contactList.findContact(label);
        boolean isNew = true;
        // An existing item is reused only if its flag is 1 or its kind is already 7; otherwise a
        // new kind-7 item is created and added through setContactHidden.
        if ((contact != null && contact.flag == 1) || (contact != null && contact.kind == 7)) {
            contact.setFields(label, "", "", host, path, sender, "", (byte) 7, (byte) 0);
            isNew = false;
        } else {
            contact = new AccountItem(label, "", "", host, path, sender, "", (byte) 7, (byte) 0);
        }
        contact.title2 = MainCanvas.truncateText(host, 1);
        if (isNew) {
            Pica.contactList.setContactHidden(contact, contact.locked);
        }
        Displayable current = Pica.display.getCurrent();
        // When requests are pending, the alert returns to whatever screen is current, for example
        // the options form.
        if (Pica.pendingEvents != null && !Pica.pendingEvents.isEmpty()) {
            Pica.showInfoAlert(Pica.strings[106], 3000, current);
        } else if (current instanceof MessageCanvas2) {
            Pica.showInfoAlert(Pica.strings[106], 3000, Pica.chatView);
        } else {
            Pica.showInfoAlert(Pica.strings[106], 3000, Pica.statusBar);
        }
    }

    public final void playerUpdate(Player player, String event, Object description) {
        // Only end-of-media releases the player; deallocate comes before close, and the stream is
        // cleared so the next message can create fresh ones.
        if (event == "endOfMedia") {
            try {
                if (Pica.player != null) {
                    Pica.player.deallocate();
                    Pica.player.close();
                    Pica.player = null;
                    System.gc();
                }
                if (this.soundStream != null) {
                    this.soundStream.close();
                    this.soundStream = null;
                }
            } catch (Exception exception) {
            }
        }
    }

    public final void updateGroup(String key, String name, String data, int position, String[][] params) {
        if (Pica.session.closed) return;
        try {
            ContactEntry group;
            // An empty or null incoming name keeps the existing group's display name.
            if ((group = Pica.groupList.findGroup(key)) != null && (name == null || name.length() == 0)) {
                name = group.displayName;
            }
            Pica.groupList.updateGroup(key, name, data, position, params);

        } catch (Exception exception) {
        }
        // Garbage collection runs whether or not the update failed.
        System.gc();
    }

    public static void showContactInfo(String key, String info) {
        String fullText = null;

        // The key must exist in the group list, or this throws; the text is a newline, the group
        // name, another newline, the label string, a full-width colon and the info.
        fullText = "\n" + Pica.groupList.findGroup(key).displayName + "\n" + Pica.strings[194] + "\uff1a" + info;
        Pica.showDialog(Pica.strings[194], fullText, Pica.statusBar);
    }


}
