package pica;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * PagedList subclass that renders groups and contacts and dispatches row-specific commands.
 */
public final class ContactListScreen extends PagedList {
    /** Group for contacts in state 0 or 1, and for locked contacts. */
    public GroupEntry defaultGroup = null;

    /** Group for contacts in state 4, 5 or 6. */
    private GroupEntry activeGroup = null;

    /** Group for contacts in state 7 or 9. */
    private GroupEntry unavailableGroup = null;

    /** Group for contacts in state 8. */
    private GroupEntry blockedGroup = null;

    // Shared commands
    private Command profileCommand;
    private Command infoCommand;
    private Command aboutCommand;
    private Command settingsCommand;

    // Command listener bindings
    private Command confirmDelete;
    private Command cancelDelete;
    private Command addContactCommand;
    private Command confirmAddCommand;
    private Command cancelAddCommand;
    private Command helpCommand;
    private Command deleteCommand;

    // Contact and group commands
    private Command detailsCommand;
    private Command blockCommand;
    private Command removeContactCommand;
    private Command unblockCommand;
    private Command acceptCommand;

    // Command listener bindings for block and delete flows
    private Command confirmRemoveContact;
    private Command cancelRemoveContact;
    private Command confirmBlock;
    private Command cancelBlock;
    private Command confirmRemoveBlock;
    private Command cancelRemoveBlock;
    private Command confirmUnblock;
    private Command cancelUnblock;
    private Command expandGroupCommand;
    private Command collapseGroupCommand;
    private Command chatCommand;

    /** Temporary contact identifier used between command handlers. */
    private String pendingContactId;

    /** Multi-line about text shown in the about dialog. */
    String aboutText;

    /**
     * Creates a contact list with the default access groups and command bindings.
     */
    public ContactListScreen() {
        super(Pica.screenHeight);
        aboutText = "Windows Live Messenger  \n" + Pica.strings[129] + "\n"
                + Pica.strings[130] + "\n" 
                + Pica.strings[131] + "\n"
                + Pica.strings[132] + "\n"
                + Pica.strings[133] + "\n"
                + Pica.strings[134] + "\n"
                + Pica.strings[153] + "\n";
        try {
            defaultGroup = new GroupEntry(GroupEntry.LABEL_ONLINE, (byte) 1);
            activeGroup = new GroupEntry(GroupEntry.LABEL_AWAY, (byte) 2);
            unavailableGroup = new GroupEntry(GroupEntry.LABEL_BUSY, (byte) 3);
            blockedGroup = new GroupEntry(GroupEntry.LABEL_OFFLINE, (byte) 4);
            this.addItem(defaultGroup);
            this.addItem(activeGroup);
            this.addItem(unavailableGroup);
            this.addItem(blockedGroup);
        } catch (Exception e1) {
        }

        confirmDelete = new Command(Pica.strings[0], Command.SCREEN, 1);
        cancelDelete = new Command(Pica.strings[1], Command.BACK, 0);
        confirmRemoveContact = new Command(Pica.strings[0], Command.SCREEN, 1);
        cancelRemoveContact = new Command(Pica.strings[1], Command.BACK, 0);
        confirmBlock = new Command(Pica.strings[0], Command.SCREEN, 1);
        cancelBlock = new Command(Pica.strings[1], Command.BACK, 0);
        confirmRemoveBlock = new Command(Pica.strings[0], Command.SCREEN, 1);
        cancelRemoveBlock = new Command(Pica.strings[1], Command.BACK, 0);
        confirmUnblock = new Command(Pica.strings[0], Command.SCREEN, 1);
        cancelUnblock = new Command(Pica.strings[1], Command.BACK, 0);
        confirmAddCommand = new Command(Pica.strings[0], Command.SCREEN, 1);
        cancelAddCommand = new Command(Pica.strings[1], Command.BACK, 0);
        profileCommand = new Command(Pica.strings[113], Command.SCREEN, 2);
        infoCommand = new Command(Pica.strings[57], Command.SCREEN, 3);
        settingsCommand = new Command(Pica.strings[109], Command.SCREEN, 4);
        helpCommand = new Command(Pica.strings[135], Command.SCREEN, 5);
        deleteCommand = new Command(Pica.strings[60], Command.SCREEN, 7);
        aboutCommand = new Command(Pica.strings[136], Command.SCREEN, 10);
        addContactCommand = new Command(Pica.strings[31], Command.BACK, 0);
        acceptCommand = new Command(Pica.strings[138], Command.SCREEN, 0);
        detailsCommand = new Command(Pica.strings[139], Command.SCREEN, 1);
        blockCommand = new Command(Pica.strings[55], Command.SCREEN, 6);
        unblockCommand = new Command(Pica.strings[56], Command.SCREEN, 6);
        removeContactCommand = new Command(Pica.strings[58], Command.SCREEN, 5);
        chatCommand = new Command(Pica.strings[91], Command.SCREEN, 0);
        expandGroupCommand = new Command(Pica.strings[161], Command.OK, 0);
        collapseGroupCommand = new Command(Pica.strings[162], Command.OK, 0);
    }

    /**
     * Finds a contact anywhere in the current model.
     */
    public final AccountItem findContact(String contact) {
        AccountItem match = null;
        GroupEntry group = null;
        ContactList2 memberlist = null;
        int index = 0;
        for (index = 0; index < this.size2(); index++) {
            group = (GroupEntry) this.getItem(index);
            memberlist = group.memberList;
            for (int j = 0; j < memberlist.size2(); j++) {
                match = (AccountItem) memberlist.getItem(j);
                if (match.equals(contact)) {
                    return match;
                }
            }
        }
        return null;
    }

    /**
     * Returns the display group a contact belongs to, or null if it fits none.
     */
    public final GroupEntry groupOf(AccountItem contact) {
        GroupEntry group = null;
        int grpIndex = statusCategory(contact);

        if (grpIndex == 1) {
            group = defaultGroup;
        } else if (grpIndex == 2) {
            group = activeGroup;
        } else if (grpIndex == 3) {
            group = unavailableGroup;
        } else if (grpIndex == 4) {
            group = blockedGroup;
        }
        return group;
    }

    /**
     * Maps a contact's presence state to one of the display groups.
     */
    public static int statusCategory(AccountItem contact) {
        if (contact.kind == 1 || contact.kind == 0 || contact.locked) {
            return 1;

        } else if (contact.kind == 4 && !contact.locked
                || contact.kind == 6 && !contact.locked
                || contact.kind == 5 && !contact.locked) {
            return 2;

        } else if (contact.kind == 7 && !contact.locked
                || contact.kind == 9 && !contact.locked) {
            return 3;

        } else if (contact.kind == 8 && !contact.locked) {
            return 4;
        }

        return 0;
    }

    /**
     * Adds an unavailable contact, or updates it if it is already in the list.
     */
    public final void addContact(String displayName, String username, String cleanText, String namePrefix) {
        try {
            byte groupTp = 0;
            String contactStatus = "";
            if (namePrefix == null) {
                groupTp = 7;
                namePrefix = contactStatus;
            } else if (namePrefix.equals("normal")) {
                groupTp = 7;
            } else {
                groupTp = 8;
            }
            if (hasContacts() > 0) {
                AccountItem addedContact = Pica.contactList.findContact(displayName);
                if (addedContact != null) {
                    updateContact(addedContact, "unavailable", null, null, addedContact.host, (byte) groupTp, username);
                } else {
                    AccountItem newItem = new AccountItem(displayName, "unavailable", contactStatus, username, cleanText,
                            contactStatus, namePrefix, (byte) groupTp, (byte) 0);
                    newItem.sortKey = MainCanvas.truncateText(username, 1);
                    attachContact(newItem, groupOf(newItem));
                }
            } else {
                AccountItem newItem = new AccountItem(displayName, "unavailable", contactStatus, username, cleanText,
                        contactStatus, namePrefix, (byte) groupTp, (byte) 0);
                newItem.sortKey = MainCanvas.truncateText(username, 1);
                attachContact(newItem, groupOf(newItem));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns a code for the selected row: 5 or 6 for an expanded or collapsed group, 1 to 4 for the
     * display group of a contact, 0 otherwise.
     */
    public final int getExtraWidth() {
        int marginWidth = 0;
        if (tag instanceof GroupEntry) {
            if (((GroupEntry) tag).selected) {
                return 5;
            } else {
                return 6;
            }
        } else if (tag instanceof AccountItem) {
            final AccountItem item = ((AccountItem) tag);
            if (item.kind == 1 || item.kind == 0 || item.locked) {
                return 1;
            } else if (item.kind == 4 && !item.locked
                    || item.kind == 6 && !item.locked
                    || item.kind == 5 && !item.locked) {
                return 2;
            } else if (item.kind == 7 && !item.locked
                    || item.kind == 9 && !item.locked) {
                return 3;
            } else if (item.kind == 8 && !item.locked) {
                return 4;
            }
            return 0;
        }
        return marginWidth;
    }

    /**
     * Removes row-specific commands and installs the commands for the next row type.
     */
    public final void drawCell(MainCanvas canvas, int headerMode, int bodyMode) {
        if (headerMode == 6) {
            canvas.removeCommand(this.expandGroupCommand);
            canvas.removeCommand(helpCommand);
        } else if (headerMode == 5) {
            canvas.removeCommand(this.collapseGroupCommand);
            canvas.removeCommand(helpCommand);
        } else if (headerMode == 1) {
            canvas.removeCommand(chatCommand);
            canvas.removeCommand(this.acceptCommand);
            canvas.removeCommand(this.detailsCommand);
        } else if (headerMode == 2) {
            canvas.removeCommand(chatCommand);
            canvas.removeCommand(detailsCommand);
            canvas.removeCommand(blockCommand);
            canvas.removeCommand(this.removeContactCommand);
        } else if (headerMode == 3) {
            canvas.removeCommand(detailsCommand);
            canvas.removeCommand(blockCommand);
            canvas.removeCommand(this.removeContactCommand);
        } else if (headerMode == 4) {
            canvas.removeCommand(this.removeContactCommand);
            canvas.removeCommand(detailsCommand);
            canvas.removeCommand(unblockCommand);
        }

        if (bodyMode == 6) {
            canvas.addCommand(this.expandGroupCommand);
        } else if (bodyMode == 5) {
            canvas.addCommand(this.collapseGroupCommand);
        }
        if (bodyMode == 6 || bodyMode == 5) {
            canvas.addCommand(helpCommand);
        } else if (bodyMode == 1) {
            canvas.addCommand(chatCommand);
            canvas.addCommand(this.acceptCommand);
            canvas.addCommand(this.detailsCommand);
        } else if (bodyMode == 2) {
            canvas.addCommand(chatCommand);
            canvas.addCommand(detailsCommand);
            canvas.addCommand(blockCommand);
            canvas.addCommand(this.removeContactCommand);
        } else if (bodyMode == 3) {
            canvas.addCommand(detailsCommand);
            canvas.addCommand(blockCommand);
            canvas.addCommand(this.removeContactCommand);
        } else if (bodyMode == 4) {
            canvas.addCommand(this.removeContactCommand);

            canvas.addCommand(detailsCommand);
            canvas.addCommand(unblockCommand);
        }
        canvas.setCommandListener(canvas);
    }

    /**
     * Dispatches contact-list commands and executes the matching handler.
     */
    public final void setCommand(Command cmd) {
        if (cmd == profileCommand) {
            Pica.display.setCurrent(new OptionsForm(Pica.statusBar));
        } else if (cmd == unblockCommand) {
            promptUnblock();
        } else if (cmd == confirmUnblock) {
            unblockContact();
        } else if (cmd == cancelUnblock) {
            Pica.display.setCurrent(Pica.statusBar);
        } else if (cmd == confirmRemoveBlock) {
            removeBlock();
        } else if (cmd == cancelRemoveBlock) {
            Pica.display.setCurrent(Pica.statusBar);
        } else if (cmd == acceptCommand) {
            acceptRequest();
        } else if (cmd == helpCommand) {
            if (Pica.viewMode == 9) {
                Pica.showInfoAlert(Pica.strings[94], 3000, Pica.statusBar);
            } else {
                Pica.display.setCurrent(new AccountForm(Pica.strings[140], true));
            }
        } else if (cmd == detailsCommand) {
            showDetails();
        } else if (cmd == removeContactCommand) {
            promptRemove();
        } else if (cmd == confirmRemoveContact) {
            if (Validator.isAsciiLetterCheck()) {
                removeBlock();
            } else {
                removeContact();
            }
        } else if (cmd == cancelRemoveContact) {
            Pica.display.setCurrent(Pica.statusBar);
        } else if (cmd == blockCommand) {
            promptBlock();
        } else if (cmd == confirmBlock) {
            blockContact();
        } else if (cmd == cancelBlock) {
            Pica.display.setCurrent(Pica.statusBar);
        } else if (cmd == infoCommand) {
            Pica.display.setCurrent(new AccountForm(Pica.strings[57], false));
        } else if (cmd == aboutCommand) {
            showAbout();
        } else if (cmd == settingsCommand) {
            Pica.display.setCurrent(new OptionsForm());
        } else if (cmd == deleteCommand) {
            Pica.worker.showState(6, Pica.display.getCurrent());
            if (defaultGroup.memberList.size2() > 0) {
                PagedList.showAlert(Pica.strings[35], Pica.strings[141], confirmDelete, cancelDelete);
            } else {
                setSessionMode(false);
            }
        } else if (cmd == confirmDelete) {
            setSessionMode(false);
        } else if (cmd == cancelDelete) {
            Pica.display.setCurrent(Pica.statusBar);
        } else if (cmd == addContactCommand) {
            Pica.worker.showState(8, Pica.display.getCurrent());
            promptAdd();
        } else if (cmd == confirmAddCommand) {
            setSessionMode(true);
        } else if (cmd == cancelAddCommand) {
            Pica.display.setCurrent(Pica.statusBar);
        } else if (cmd == expandGroupCommand) {
            onShow();
        } else if (cmd == collapseGroupCommand) {
            onShow();
        } else if (cmd == chatCommand) {
            openChat();
        }
    }

    /**
     * Handles the selected contact's pending request: with flag 0 its current state is applied
     * again, with flag 1 it is taken out of its group and the commands are refreshed.
     */
    private void acceptRequest() {
        final AccountItem newItem = ((AccountItem) tag);
        newItem.hidden = false;
        newItem.unread = true;
        if (newItem.flag == 0) {
            this.updateContact(newItem, newItem.availability, newItem.show, newItem.label, newItem.host, newItem.kind,
                    newItem.displayName);
        } else if (newItem.flag == 1) {
            this.detachContact(newItem);

            this.onHide();
            if (tag instanceof GroupEntry) {
                this.drawRow(Pica.statusBar, 1);
                if (((GroupEntry) tag).selected) {
                    this.fillRow(Pica.statusBar, 5);
                } else {
                    this.fillRow(Pica.statusBar, 6);
                }
            }
        }
    }

    /**
     * Sends an "rmblk" action for the pending contact.
     */
    private void removeBlock() {
        try {
            Pica.worker.showState(5, Pica.display.getCurrent());
            Pica.session.sendAction(pendingContactId, "rmblk");
            Pica.display.setCurrent(Pica.worker);
            Pica.worker.startConnection();
        } catch (Exception e) {
        }
    }

    /**
     * Unblocks the active contact by sending an "unblock" action.
     */
    private void unblockContact() {
        try {
            Pica.session.sendAction(pendingContactId, "unblock");
            Pica.display.setCurrent(Pica.worker);
            Pica.worker.startConnection();
        } catch (Exception e) {
        }
    }

    /**
     * Shows a confirm dialog for unblocking the active contact.
     */
    private void promptUnblock() {
        Pica.worker.showState(2, Pica.display.getCurrent());

        final AccountItem contact = (AccountItem) tag;
        if (contact == null) {
            return;
        }

        String me = null;
        me = Pica.loginScreen.account.replace('@', '%') + "@" + LoginForm.serverDomain;
        if (contact.key.equals(me)) {
            Pica.showErrorAlert(Pica.strings[158], Pica.statusBar);
            return;
        }

        String text = Pica.strings[97];
        pendingContactId = ((AccountItem) tag).key;
        PagedList.showAlert(Pica.strings[35], text, confirmUnblock, cancelUnblock);

    }

    /**
     * Shows a confirm dialog for blocking the active contact.
     */
    private void promptBlock() {
        Pica.worker.showState(1, Pica.display.getCurrent());
        final AccountItem contact = (AccountItem) tag;
        if (contact == null) {
            return;
        }

        String me = null;
        me = Pica.loginScreen.account.replace('@', '%') + "@" + LoginForm.serverDomain;
        if (contact.key.equals(me)) {
            Pica.showErrorAlert(Pica.strings[157], Pica.statusBar);
            return;
        }

        String text = Pica.strings[142];
        pendingContactId = ((AccountItem) tag).key;
        PagedList.showAlert(Pica.strings[35], text, confirmBlock, cancelBlock);
    }

    /**
     * Blocks the active contact by sending a "block" action.
     */
    private void blockContact() {
        try {
            Pica.session.sendAction(pendingContactId, "block");
            Pica.display.setCurrent(Pica.worker);
            Pica.worker.startConnection();
        } catch (Exception e) {
        }
    }

    /**
     * Shows a confirm dialog for removing the current non-group item.
     */
    private void promptRemove() {
        if (tag instanceof GroupEntry) {
            return;
        }
        final AccountItem contact = (AccountItem) tag;
        if (contact == null) {
            return;
        }

        String me = null;
        me = Pica.loginScreen.account.replace('@', '%') + "@" + LoginForm.serverDomain;
        if (contact.key.equals(me)) {
            Pica.showErrorAlert(Pica.strings[155], Pica.statusBar);
            return;
        }

        pendingContactId = ((AccountItem) tag).key;
        if (contact.kind == 8) {
            String prompt = Pica.strings[143] + "\n" + Pica.strings[145];
            PagedList.showAlert(Pica.strings[35], prompt, confirmRemoveContact, cancelRemoveContact);
        } else {
            PagedList.showDialog(Pica.strings[35], Pica.strings[143], Pica.strings[144], Pica.strings[145],
                    confirmRemoveContact, cancelRemoveContact);
        }
    }

    /**
     * Removes the current non-group item by sending a "remove" action.
     */
    private void removeContact() {
        try {
            Pica.worker.showState(4, Pica.display.getCurrent());
            Pica.session.sendAction(pendingContactId, "remove");
            Pica.display.setCurrent(Pica.worker);
            Pica.worker.startConnection();
        } catch (Exception e) {
        }
    }

    /**
     * Shows details for the selected non-group item.
     */
    private void showDetails() {
        if (tag instanceof GroupEntry) {
            return;
        }

        final AccountItem contact = (AccountItem) tag;
        if (contact == null) {
            return;
        }

        String nickname = "";
        switch (contact.kind) {
            case 4: {
                nickname = Pica.strings[115];
                break;
            }
            case 5: {
                nickname = Pica.strings[116];
                break;
            }
            case 6: {
                nickname = Pica.strings[117];
                break;
            }
            case 7: {
                nickname = Pica.strings[17];
                break;
            }
            case 8: {
                nickname = Pica.strings[18];
                break;
            }
            case 9: {
                nickname = Pica.strings[118];
                break;
            }
        }
        if (contact.flag == 1) {
            nickname = " ";
        }
        String muStatus = null;
        if (contact.kind == 7 || contact.kind == 8) {
            muStatus = contact.displayName;
        } else {
            muStatus = contact.label;
        }
        Pica.showDialog(Pica.strings[139], Pica.strings[146] + contact.key.substring(0, contact.key.indexOf('@')).replace('%', '@') + "\n" + Pica.strings[147] + muStatus
                + "\n" + Pica.strings[148] + nickname, Pica.statusBar);
    }

    /**
     * Shows the application about dialog.
     */
    public final void showAbout() {
        Pica.showDialog(Pica.strings[136], aboutText, Pica.statusBar);
    }

    /**
     * Sets the view mode for the chosen session mode and reconnects the session.
     */
    public static void setSessionMode(boolean online) {
        try {
            if (online) {
                Pica.viewMode = 16;
            } else {
                Pica.viewMode = 7;
                Pica.isLocked = true;
            }
            Pica.display.setCurrent(Pica.worker);
            Pica.worker.startConnection();
            Pica.session.reconnect();
            Pica.display.setCurrent(Pica.worker);
            if (!Pica.worker.connected) {
                Pica.worker.startConnection();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows a prompt before switching the session mode.
     */
    private void promptAdd() {
        if (defaultGroup.memberList.size2() > 0) {
            PagedList.showAlert(Pica.strings[35], Pica.strings[149], confirmAddCommand, cancelAddCommand);
        } else {
            PagedList.showAlert(Pica.strings[35], Pica.strings[150], confirmAddCommand, cancelAddCommand);
        }
    }

    /**
     * Opens the selected contact as a one-to-one conversation.
     */
    private void openChat() {
        final AccountItem contact = (AccountItem) tag;
        if (contact == null) {
            return;
        }
        if (contact.kind == 7 && !contact.locked) {
            Pica.showInfoAlert(Pica.strings[8], 3000, Pica.statusBar);
            return;
        }

        if (contact.kind == 8 && !contact.locked) {
            Pica.showInfoAlert(Pica.strings[9], 3000, Pica.statusBar);
            return;
        }

        if (Pica.viewMode == 9 && !contact.locked) {
            Pica.showInfoAlert(Pica.strings[151], 3000, Pica.statusBar);
            return;
        }

        String me = null;
        me = Pica.loginScreen.account.replace('@', '%') + "@" + LoginForm.serverDomain;

        if (contact.key.equals(me)) {
            Pica.showErrorAlert(Pica.strings[156], Pica.statusBar);
            return;
        }

        if (contact.hidden) {
            contact.hidden = false;
        }
        if (Pica.chatView != null) {
            Pica.chatView = null;
        }

        Pica.chatView = new MessageCanvas2(contact);
        Pica.display.setCurrent(Pica.chatView);
    }

    /**
     * Recomputes the row count and the selected item after expansion, collapse, or list updates.
     */
    public final void onHide() {
        int visibleSpaces = PagedList.rowsVisible;
        int score = 0;
        int mem = 0;

        if (getItems().size() == 0) {
            return;
        }

        for (int i = 0; i < getItems().size(); i++) {
            final GroupEntry group = (GroupEntry) getItems().elementAt(i);
            if (!group.selected && score < topIndex) {
                score++;
            } else {
                if (visibleSpaces > 0 && score >= topIndex) {
                    if (cursor == score) {
                        tag = (GroupEntry) getItems().elementAt(i);
                    }
                    visibleSpaces--;
                }
                if (group.selected) {
                    mem = group.memberList.size2();
                    for (int j = 0; j < mem; j++) {
                        if (score + j + 1 >= topIndex && visibleSpaces > 0) {
                            if (cursor == score + j + 1) {
                                tag = (AccountItem) group.memberList.getItems().elementAt(j);
                            }
                            visibleSpaces--;
                        }
                    }
                    score += mem;
                }
                score++;
            }
        }
        itemCount = score;
    }

    /**
     * Paints the current visible slice of groups and contacts.
     */
    public final void paint(Graphics g) {
        boolean displayScroller = false;
        int addX = PagedList.ROW_MARGIN;

        int visibleSpaces = PagedList.rowsVisible;
        if (itemCount > visibleSpaces || topIndex > 0) {
            displayScroller = true;
        }
        if (displayScroller) {
            lastIndex = Pica.rowHeight * (topIndex) * (Pica.screenHeight - 28 - 30) / (itemCount * Pica.rowHeight);
            pageIndex = (Pica.screenHeight + 4 - PagedList.ROW_MARGIN) * (Pica.screenHeight - 28 - 30) / (itemCount * Pica.rowHeight);
            if (43 + pageIndex + lastIndex >= Pica.screenHeight - 15) {
                pageIndex = Pica.screenHeight - 15 - lastIndex - 28 - 15;
            }
            if (itemCount > visibleSpaces && topIndex == 0) {
                PagedList.drawSelection(g, Pica.screenWidth - 15, 43, 14, Pica.screenHeight - 28 - 30, (itemCount * Pica.rowHeight), (Pica.screenHeight + 4 - PagedList.ROW_MARGIN), lastIndex, pageIndex);
            } else {
                PagedList.drawSelection(g, Pica.screenWidth - 15, 43, 14, Pica.screenHeight - 28 - 30, (itemCount * Pica.rowHeight), ((itemCount - topIndex) * Pica.rowHeight), lastIndex, pageIndex);
            }
            g.setColor(0x000000);
            PagedList.drawCorners(g);
        } else {
            lastIndex = 0;
            pageIndex = 0;
        }

        int score = 0;
        int mem = 0;
        if (getItems().size() == 0) {
            return;
        }
        for (int i = 0; i < getItems().size(); i++) {

            final GroupEntry group = (GroupEntry) getItems().elementAt(i);
            if (!group.selected && score < topIndex) {
                score++;
            } else {
                if (visibleSpaces > 0 && score >= topIndex) {
                    if (cursor == score) {
                        PagedList.drawItemFrame(g, addX, Pica.rowHeight, displayScroller);
                        tag = (GroupEntry) getItems().elementAt(i);
                    }
                    group.paintRow(g, addX + Pica.rowHeight / 2);
                    visibleSpaces--;
                    addX += Pica.rowHeight;
                }
                if (group.selected) {
                    mem = group.memberList.size2();
                    for (int j = 0; j < mem; j++) {
                        if (score + j + 1 >= topIndex && visibleSpaces > 0) {
                            if (cursor == score + j + 1) {
                                PagedList.drawItemFrame(g, addX, Pica.rowHeight, displayScroller);
                                tag = (AccountItem) group.memberList.getItems().elementAt(j);
                            }
                            AccountItem item = (AccountItem) group.memberList.getItems().elementAt(j);
                            item.paintRow(g, addX + Pica.rowHeight / 2);
                            visibleSpaces--;
                            addX += Pica.rowHeight;
                        }
                    }
                    score += mem;
                }
                score++;
            }
        }
    }

    /**
     * Opens the selected contact or toggles the selected group.
     */
    public final void onShow() {
        if (tag instanceof GroupEntry) {
            int previousGap = Pica.contactList.getExtraWidth();

            ((GroupEntry) tag).selected = !((GroupEntry) tag).selected;
            drawCell(Pica.statusBar, previousGap, this.getExtraWidth());
        } else if (tag instanceof AccountItem) {
            openChat();
        }
    }

    /**
     * Moves the cursor one visible page down.
     */
    public final void pageDown() {
        if (itemCount == 0) {
            return;
        }
        if (topIndex + PagedList.rowsVisible < itemCount) {
            topIndex += PagedList.rowsVisible - 1;
            cursor = topIndex;
        } else {
            cursor = itemCount - 1;
        }
    }

    /**
     * Updates a contact from presence data and reattaches it to the correct group.
     */
    public final void updateContact(AccountItem contact, String availability, String show, String status,
            String contactId, byte groupType, String gateway) {
        int previousGap = getExtraWidth();

        if (groupType < 0) {
            if (contactId != null && contactId.equals("block")) {
                groupType = 8;
            } else {
                if (availability == null || availability.length() == 0) {
                    if (status == null) {
                        groupType = 7;
                    } else {
                        if (show == null) {
                            groupType = 4;
                        } else if (show.equals("busy")) {
                            groupType = 5;
                        } else if (show.equals("away")) {
                            groupType = 6;
                        }
                    }
                } else if (availability.equals("available") && (show == null || show.length() == 0)) {
                    groupType = 4;
                } else if (show != null && show.equals("busy")) {
                    groupType = 5;
                } else if (show != null && show.equals("away")) {
                    groupType = 6;
                } else if (show != null && show.equals("iv")) {
                    groupType = 9;
                }
                if (availability != null) {
                    if (availability.equals("unavailable")) {
                        groupType = 7;
                    }
                }
            }
        }
        GroupEntry previousGroup = groupOf(contact);

        boolean selected = contact.locked;
        //detach
        detachContact(contact);
        //set new contact info
        contact.setFields(contact.key, availability, show, gateway, contact.cleanText, status, contactId, groupType, contact.flag);
        String sortField = null;
        if (contact.kind == 7 || contact.kind == 8) {
            sortField = contact.displayName;
        } else {
            sortField = contact.label;
        }
        //gather sorttag
        contact.sortKey = MainCanvas.truncateText(sortField, 1);
        //attach
        setContactHidden(contact, selected);
        if ((previousGroup.type == 3 || previousGroup.type == 4) && groupOf(contact).type == 2 && Pica.loginScreen.saveAccount) {
            Pica.isOnline = true;
        }
        if (Pica.display.getCurrent() instanceof MessageCanvas2) {
            if (Pica.chatView.contact.key.equals(contact.key)) {
                Pica.chatView.contact = contact;
                ((Canvas) Pica.chatView).repaint();
            }
        }

        onHide();
        if (cursor > itemCount - 1) {
            cursor = itemCount - 1;
            onHide();
        }

        int extraWidth = getExtraWidth();
        Pica.contactList.onEnter();
        if (extraWidth != previousGap) {
            // selected row type changed
            drawRow(Pica.statusBar, previousGap);
            fillRow(Pica.statusBar, extraWidth);
        }
        ((Canvas) Pica.statusBar).repaint();
    }

    /**
     * Sets the contact's locked state and adds it to its group.
     */
    public final void setContactHidden(AccountItem contact, boolean hidden) {
        if (hidden) {
            contact.locked = true;
        } else {
            contact.locked = false;
        }
        if (contact.hidden) {
            contact.locked = true;
        }

        if (contact.unread) {
            contact.unread = false;
            contact.locked = false;
        }

        attachContact(contact, groupOf(contact));
    }

    /**
     * Finds and removes a contact from its group's member list.
     */
    public final void detachContact(AccountItem contact) {
        GroupEntry group = groupOf(contact);
        ContactList2 memberlist = group.memberList;
        memberlist.remove(contact);
        memberlist.moveUp();
    }

    /**
     * Inserts a contact into the grouped model.
     */
    private static void attachContact(AccountItem contact, GroupEntry group) {
        ContactList2 memberlist = group.memberList;
        memberlist.addMember(contact);
    }

    /**
     * Removes commands associated with one row-type before another row-type is shown.
     */
    public final void drawRow(MainCanvas canvas, int headerMode) {
        canvas.removeCommand(this.infoCommand);
        canvas.removeCommand(profileCommand);
        canvas.removeCommand(deleteCommand);
        canvas.removeCommand(settingsCommand);
        canvas.removeCommand(aboutCommand);
        canvas.removeCommand(addContactCommand);

        if (headerMode == 6) {
            canvas.removeCommand(this.expandGroupCommand);
            canvas.removeCommand(helpCommand);
        } else if (headerMode == 5) {
            canvas.removeCommand(this.collapseGroupCommand);
            canvas.removeCommand(helpCommand);
        } else if (headerMode == 1) {
            canvas.removeCommand(chatCommand);
            canvas.removeCommand(this.acceptCommand);
            canvas.removeCommand(this.detailsCommand);
        } else if (headerMode == 2) {
            canvas.removeCommand(chatCommand);
            canvas.removeCommand(detailsCommand);
            canvas.removeCommand(blockCommand);
            canvas.removeCommand(this.removeContactCommand);
        } else if (headerMode == 3) {
            canvas.removeCommand(detailsCommand);
            canvas.removeCommand(blockCommand);
            canvas.removeCommand(this.removeContactCommand);
        } else if (headerMode == 4) {
            canvas.removeCommand(this.removeContactCommand);
            canvas.removeCommand(detailsCommand);

            canvas.removeCommand(this.unblockCommand);
        }
    }

    /**
     * Installs the exact set of screen and row commands appropriate for the current selection.
     */
    public final void fillRow(MainCanvas canvas, int headerMode) {
        if (headerMode == 6) {
            canvas.addCommand(this.expandGroupCommand);
        } else if (headerMode == 5) {
            canvas.addCommand(this.collapseGroupCommand);
        }
        canvas.addCommand(profileCommand);
        canvas.addCommand(infoCommand);
        canvas.addCommand(settingsCommand);

        if (headerMode == 6 || headerMode == 5) {
            canvas.addCommand(helpCommand);
        } else if (headerMode == 1) {
            canvas.addCommand(chatCommand);
            canvas.addCommand(this.acceptCommand);
            canvas.addCommand(this.detailsCommand);
        } else if (headerMode == 2) {
            canvas.addCommand(chatCommand);
            canvas.addCommand(detailsCommand);
            canvas.addCommand(blockCommand);
            canvas.addCommand(this.removeContactCommand);
        } else if (headerMode == 3) {
            canvas.addCommand(detailsCommand);
            canvas.addCommand(blockCommand);
            canvas.addCommand(this.removeContactCommand);
        } else if (headerMode == 4) {
            canvas.addCommand(this.removeContactCommand);
            canvas.addCommand(detailsCommand);
            canvas.addCommand(this.unblockCommand);
        }

        canvas.addCommand(deleteCommand);
        canvas.addCommand(aboutCommand);
        canvas.addCommand(addContactCommand);
        canvas.setCommandListener(canvas);
    }

    /**
     * Scans the screen for a contact name that needs marquee animation and starts the marquee task
     * if necessary.
     */
    public final void onEnter() {
        int score = 0;

        for (int i = 0; i < getItems().size(); i++) {
            final ContactRow item = (ContactRow) getItems().elementAt(i);
            score++;

            if (item instanceof AccountItem) {
                final AccountItem contact = (AccountItem) item;
                //scroll nickname if neccessary
                Pica.selectedItem = null;
                if (Pica.timer != null) {
                    Pica.timer.cancel();
                    Pica.timer = null;
                }
                if (tag == contact) {
                    if (Pica.font.stringWidth(contact.text) + ContactRow.nameX >= Pica.screenWidth - 10 - 6 - MainCanvas.ellipsisWidth) {
                        Pica.selectedItem = contact;
                        Pica.selectedItem.nameScroll = ContactRow.nameX;
                        Pica.timer = new Timer();
                        MarqueeTask task = new MarqueeTask();
                        Pica.timer.schedule(task, 1000, 200);
                        return;
                    }
                    Pica.selectedItem = null;
                }
            } else if (item instanceof GroupEntry) {
                final GroupEntry group = (GroupEntry) item;
                for (int j = 0; j < group.memberList.size2(); j++) {
                    final AccountItem contact = (AccountItem) group.memberList.getItem(j);
                    //scroll nickname if neccessary
                    Pica.selectedItem = null;
                    if (Pica.timer != null) {
                        Pica.timer.cancel();
                        Pica.timer = null;
                    }
                    if (tag == contact) {
                        if (Pica.font.stringWidth(contact.text) + ContactRow.nameX >= Pica.screenWidth - 10 - 6 - MainCanvas.ellipsisWidth) {
                            Pica.selectedItem = contact;
                            Pica.selectedItem.nameScroll = ContactRow.nameX;
                            Pica.timer = new Timer();
                            MarqueeTask task = new MarqueeTask();
                            Pica.timer.schedule(task, 1000, 200);
                            return;
                        }
                        Pica.selectedItem = null;
                    }
                }
            }
            if (score > PagedList.rowsVisible) {
                return;
            }
        }
    }

    /**
     * Returns 1 if the first group has members, otherwise 0.
     */
    private int hasContacts() {
        int ret = 0;
        try {
            GroupEntry group = (GroupEntry) this.getItem(0);
            ContactList2 memberlist = group.memberList;
            if (memberlist.size2() > 0) {
                ret = 1;
            }
        } catch (Exception e) {
        }
        return ret;
    }
}
