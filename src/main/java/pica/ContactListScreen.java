/*
 * Keeps a contact list as four top-level group rows (default, active, unavailable, blocked) and
 * files each contact into one of them by its iconKind and marked flag through statusCategory.
 * Presence changes go through updateContact: the new kind is derived, the contact is detached from
 * its old group, rewritten, and reattached through setContactHidden, and the list is laid out
 * again. A row code from getExtraHeight (1 to 4 for contacts, 5 or 6 for groups) drives
 * onItemPress, onItemTap and onItemDrag, which take one command set off the shared canvas and put
 * another on. Block, unblock and remove run in two steps: the prompt stores the focused contact's
 * name in pendingContactId, and the confirm command sends the action through Pica.session. paint
 * draws the visible slice and sets focused, which every command handler reads.
 */
package pica;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * PagedList subclass that renders groups and contacts and dispatches row-specific commands.
 */
public final class ContactListScreen extends ScrollList {
    /** The room group (the server's room_groupname), its rows NamedItem. */
    public ItemView currentItem = null;

    /** The portal form field last confirmed. */
    public FormField current = null;

    /** Group for contacts in state 0 or 1, and for locked contacts. */
    public ItemView defaultGroup = null;

    /** Group for contacts in state 4, 5 or 6. */
    private ItemView activeGroup = null;

    /** Group for contacts in state 7 or 9. */
    private ItemView unavailableGroup = null;

    /** Group for contacts in state 8. */
    public ItemView blockedGroup = null;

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
        // The superclass gets the screen height from Pica.screenHeight.
        super(Pica.screenHeight);
        // Built once, from fixed lines and localized entries joined by newlines; showAbout
        // displays it unchanged.
        aboutText = "Windows Live Messenger  \n" + Pica.strings[129] + "\n"
                + Pica.strings[130] + "\n" 
                + Pica.strings[131] + "\n"
                + Pica.strings[132] + "\n"
                + Pica.strings[133] + "\n"
                + Pica.strings[134] + "\n"
                + Pica.strings[153] + "\n";
        // The groups are added in this order, so index 0 is defaultGroup, and hasContacts depends
        // on that. If a constructor throws, the groups not yet made stay null and are never added,
        // because the exception is swallowed.
        try {
            defaultGroup = new ItemView(Pica.strings[15], (byte) 1);
            activeGroup = new ItemView(Pica.strings[16], (byte) 2);
            unavailableGroup = new ItemView(Pica.strings[17], (byte) 3);
            blockedGroup = new ItemView(Pica.strings[18], (byte) 4);
            this.addItem(defaultGroup);
            this.addItem(activeGroup);
            this.addItem(unavailableGroup);
            this.addItem(blockedGroup);
        } catch (Exception e1) {
        }

        // Each confirm/cancel pair has the same two labels, but each Command is a separate object.
        // onCommand compares by identity, so it can still tell apart which dialog answered.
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
        // Adding a contact is bound to the BACK type, so the canvas places it as that soft key,
        // not in the screen menu.
        addContactCommand = new Command(Pica.strings[31], Command.BACK, 0);
        acceptCommand = new Command(Pica.strings[138], Command.SCREEN, 0);
        detailsCommand = new Command(Pica.strings[139], Command.SCREEN, 1);
        blockCommand = new Command(Pica.strings[55], Command.SCREEN, 6);
        unblockCommand = new Command(Pica.strings[56], Command.SCREEN, 6);
        removeContactCommand = new Command(Pica.strings[58], Command.SCREEN, 5);
        chatCommand = new Command(Pica.strings[91], Command.SCREEN, 0);
        // Expand and collapse both use the OK type, and both end in onShown, which toggles the
        // focused group. Only one of them is on the canvas at a time.
        expandGroupCommand = new Command(Pica.strings[161], Command.OK, 0);
        collapseGroupCommand = new Command(Pica.strings[162], Command.OK, 0);
    }

    /**
     * Finds a contact anywhere in the current model.
     */
    public final ListItem findContact(String contact) {
        ListItem match = null;
        ItemView group = null;
        SortedList memberlist = null;
        int index = 0;
        // Every top-level row is cast to ItemView, so any other row kind at this level would throw
        // ClassCastException.
        for (index = 0; index < this.getItemCount(); index++) {
            group = (ItemView) this.getItem(index);
            memberlist = group.children;
            for (int j = 0; j < memberlist.getItemCount(); j++) {
                // Children that are not ListItem, such as room rows, are skipped. Whether a
                // contact matches the given id String is up to ListItem.equals.
                match = memberlist.getItem(j) instanceof ListItem ? (ListItem) memberlist.getItem(j) : null;
                if (match != null && match.equals(contact)) {
                    return match;
                }
            }
        }
        return null;
    }

    /**
     * Returns the display group a contact belongs to, or null if it fits none.
     */
    public final ItemView groupOf(ListItem contact) {
        ItemView group = null;
        // Codes 1 to 4 pick the four groups, and code 0 gives null. detachContact and
        // attachContact read children from the result, so the contact must have a code of 1 to 4.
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
    public static int statusCategory(ListItem contact) {
        // A marked contact always goes to group 1, whatever its kind. For example, iconKind 8
        // gives 4 when unmarked but 1 when marked.
        if (contact.iconKind == 1 || contact.iconKind == 0 || contact.marked) {
            return 1;

        } else if (contact.iconKind == 4 && !contact.marked
                || contact.iconKind == 6 && !contact.marked
                || contact.iconKind == 5 && !contact.marked) {
            return 2;

        } else if (contact.iconKind == 7 && !contact.marked
                || contact.iconKind == 9 && !contact.marked) {
            return 3;

        } else if (contact.iconKind == 8 && !contact.marked) {
            return 4;
        }

        // Unmarked kinds outside 0 and 1 and 4 to 9 (for example 2 or 3) get 0, which groupOf
        // turns into null.
        return 0;
    }

    /**
     * Adds an unavailable contact, or updates it if it is already in the list.
     */
    public final void addContact(String displayName, String username, String cleanText, String namePrefix) {
        try {
            // The kind comes from namePrefix: null gives 7 and makes namePrefix the empty string,
            // "normal" gives 7, and any other value gives 8. Unmarked, these land in the
            // unavailable and blocked groups (codes 3 and 4).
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
            // The lookup runs only when the default group has members. With it empty, a new row is
            // always created, even if the id is already in another group.
            if (hasContacts() > 0) {
                // The lookup uses the list held in Pica.historyStack, not this instance.
                ListItem addedContact = Pica.historyStack.findContact(displayName);
                if (addedContact != null) {
                    // A non-negative groupType skips updateContact's derivation, so the kind
                    // chosen above is applied directly. The contact's own url is passed back as
                    // contactId, and username becomes the gateway argument.
                    updateContact(addedContact, "unavailable", null, null, addedContact.url, (byte) groupTp, username);
                } else {
                    ListItem newItem = new ListItem(displayName, "unavailable", contactStatus, username,
                            contactStatus, namePrefix, (byte) groupTp, (byte) 0);
                    // The row label is username cut by truncateText with argument 1, and the row
                    // is filed by its new kind and marked state.
                    newItem.label = MainCanvas.truncateText(username, 1);
                    attachContact(newItem, groupOf(newItem));
                }
            } else {
                ListItem newItem = new ListItem(displayName, "unavailable", contactStatus, username,
                        contactStatus, namePrefix, (byte) groupTp, (byte) 0);
                newItem.label = MainCanvas.truncateText(username, 1);
                attachContact(newItem, groupOf(newItem));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns a code for the selected row: 5 or 6 for an expanded or collapsed group, 1 to 4 for the
     * display group of a contact, 0 otherwise.
     */
    public final int getExtraHeight() {
        // Uses the same contact mapping as statusCategory. A group row gives 5 when its selected
        // (expanded) flag is set, else 6. Any other focused row, including a room row or none at
        // all, gives 0, which matches no command set.
        int marginWidth = 0;
        if (focused instanceof ItemView) {
            if (((ItemView) focused).selected) {
                return 5;
            } else {
                return 6;
            }
        } else if (focused instanceof ListItem) {
            final ListItem item = ((ListItem) focused);
            if (item.iconKind == 1 || item.iconKind == 0 || item.marked) {
                return 1;
            } else if (item.iconKind == 4 && !item.marked
                    || item.iconKind == 6 && !item.marked
                    || item.iconKind == 5 && !item.marked) {
                return 2;
            } else if (item.iconKind == 7 && !item.marked
                    || item.iconKind == 9 && !item.marked) {
                return 3;
            } else if (item.iconKind == 8 && !item.marked) {
                return 4;
            }
            return 0;
        }
        return marginWidth;
    }

    /**
     * Removes row-specific commands and installs the commands for the next row type.
     */
    public final void onItemDrag(MainCanvas canvas, int headerMode, int bodyMode) {
        // Only the row-specific commands of headerMode are removed and those of bodyMode added.
        // The screen-wide profile, info, settings, delete, about and add commands stay in place.
        // Used when a group toggles between 5 and 6.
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
        // Help goes with both group codes. Codes 1 to 4 each add their own contact commands,
        // matching the removal branches above.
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
        // The canvas is made its own listener, so commands reach it; onCommand here handles the
        // ones it passes on.
        canvas.setCommandListener(canvas);
    }

    /**
     * Dispatches contact-list commands and executes the matching handler.
     */
    public final void onCommand(Command cmd) {
        // Commands are matched by reference, in this order. A command from neither set falls
        // through with no effect.
        if (cmd == profileCommand) {
            new AccountForm(Pica.strings[113], 19);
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
            // In view mode 9, help shows an info alert for 3000 ms over the status bar instead of
            // opening the form of type 16.
            if (Pica.viewMode == 9) {
                Pica.showInfoAlert(Pica.strings[94], 3000, Pica.statusBar);
            } else {
                new AccountForm(Pica.strings[140], 16);
            }
        } else if (cmd == detailsCommand) {
            showDetails();
        } else if (cmd == removeContactCommand) {
            promptRemove();
        } else if (cmd == confirmRemoveContact) {
            // Assumes the current displayable is the AccountForm of the remove dialog. When its
            // isSavePasswordSelected option is on, the confirm sends "rmblk" instead of "remove"
            // for the same pendingContactId.
            if (((AccountForm) Pica.display.getCurrent()).isSavePasswordSelected()) {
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
            new AccountForm(Pica.strings[57], 17);
        } else if (cmd == aboutCommand) {
            showAbout();
        } else if (cmd == settingsCommand) {
            new AccountForm(Pica.strings[109], 18);
        } else if (cmd == deleteCommand) {
            // Screen state 6 is recorded first. Confirmation is asked only when the default group
            // has members; otherwise setSessionMode(false) runs at once.
            Pica.worker.setScreenState(6, Pica.display.getCurrent());
            if (defaultGroup.children.getItemCount() > 0) {
                ScrollList.showAlert(Pica.strings[35], Pica.strings[141], confirmDelete, cancelDelete);
            } else {
                setSessionMode(false);
            }
        } else if (cmd == confirmDelete) {
            setSessionMode(false);
        } else if (cmd == cancelDelete) {
            Pica.display.setCurrent(Pica.statusBar);
        } else if (cmd == addContactCommand) {
            // Records screen state 8 before the prompt. The confirm then calls
            // setSessionMode(true).
            Pica.worker.setScreenState(8, Pica.display.getCurrent());
            promptAdd();
        } else if (cmd == confirmAddCommand) {
            setSessionMode(true);
        } else if (cmd == cancelAddCommand) {
            Pica.display.setCurrent(Pica.statusBar);
        } else if (cmd == expandGroupCommand) {
            onShown();
        } else if (cmd == collapseGroupCommand) {
            onShown();
        } else if (cmd == chatCommand) {
            openChat();
        }
    }

    /**
     * Handles the selected contact's pending request: with flag 0 its current state is applied
     * again, with flag 1 it is taken out of its group and the commands are refreshed.
     */
    private void acceptRequest() {
        // Accept is offered only on code 1 rows, so focused is a ListItem here. Setting selected
        // makes the next setContactHidden clear both selected and marked, which moves the contact
        // out of group 1.
        final ListItem newItem = ((ListItem) focused);
        newItem.active = false;
        newItem.selected = true;
        if (newItem.level == 0) {
            // Level 0 puts the contact back through updateContact with its stored fields and its
            // current iconKind. Being non-negative, that kind skips the derivation, and the
            // reattach files it under its kind instead of group 1.
            this.updateContact(newItem, newItem.url, newItem.title, newItem.dbid, newItem.url, newItem.iconKind,
                    newItem.sortKey);
        } else if (newItem.level == 1) {
            // Level 1 removes the contact without reattaching it, so the row disappears.
            this.detachContact(newItem);

            this.layoutItems();
            // After layout, if the cursor rests on a group row, the code 1 commands give way to
            // that group's set. If it rests on another contact, the code 1 set stays.
            if (focused instanceof ItemView) {
                this.onItemPress(Pica.statusBar, 1);
                if (((ItemView) focused).selected) {
                    this.onItemTap(Pica.statusBar, 5);
                } else {
                    this.onItemTap(Pica.statusBar, 6);
                }
            }
        }
    }

    /**
     * Sends an "rmblk" action for the pending contact.
     */
    private void removeBlock() {
        try {
            // Screen state 5 is recorded here, but unblock and block rely on the state their
            // prompt recorded. The id is the one stored by promptRemove. If any step throws, the
            // exception is swallowed and later steps are skipped.
            Pica.worker.setScreenState(5, Pica.display.getCurrent());
            Pica.session.setBlockState(pendingContactId, "rmblk");
            Pica.display.setCurrent(Pica.worker);
            Pica.worker.startThread();
        } catch (Exception e) {
        }
    }

    /**
     * Unblocks the active contact by sending an "unblock" action.
     */
    private void unblockContact() {
        try {
            // Screen state 2 was already recorded by promptUnblock. The action goes to the session
            // before the worker screen is shown and its thread started.
            Pica.session.setBlockState(pendingContactId, "unblock");
            Pica.display.setCurrent(Pica.worker);
            Pica.worker.startThread();
        } catch (Exception e) {
        }
    }

    /**
     * Shows a confirm dialog for unblocking the active contact.
     */
    private void promptUnblock() {
        // The state is recorded before the checks, so it stays at 2 even when the method returns
        // early.
        Pica.worker.setScreenState(2, Pica.display.getCurrent());

        final ListItem contact = (ListItem) focused;
        if (contact == null) {
            return;
        }

        String me = null;
        me = Pica.loginScreen.accountName.replace('@', '%') + "@" + AccountForm.domain;
        // The own entry cannot be unblocked; an error alert is shown over the status bar instead.
        if (contact.name.equals(me)) {
            Pica.showErrorAlert(Pica.strings[158], Pica.statusBar);
            return;
        }

        String text = Pica.strings[97];
        // Stored for unblockContact, which runs when confirmUnblock arrives.
        pendingContactId = ((ListItem) focused).name;
        ScrollList.showAlert(Pica.strings[35], text, confirmUnblock, cancelUnblock);

    }

    /**
     * Shows a confirm dialog for blocking the active contact.
     */
    private void promptBlock() {
        // Records screen state 1 even when the checks below return early.
        Pica.worker.setScreenState(1, Pica.display.getCurrent());
        final ListItem contact = (ListItem) focused;
        if (contact == null) {
            return;
        }

        String me = null;
        // Same own-id rule as promptUnblock, for example "a%b.c@d"; a match gets its own error
        // text.
        me = Pica.loginScreen.accountName.replace('@', '%') + "@" + AccountForm.domain;
        if (contact.name.equals(me)) {
            Pica.showErrorAlert(Pica.strings[157], Pica.statusBar);
            return;
        }

        String text = Pica.strings[142];
        // Read later by blockContact; stays set until another prompt replaces it.
        pendingContactId = ((ListItem) focused).name;
        ScrollList.showAlert(Pica.strings[35], text, confirmBlock, cancelBlock);
    }

    /**
     * Blocks the active contact by sending a "block" action.
     */
    private void blockContact() {
        try {
            // Screen state 1 was recorded by promptBlock. Exceptions are swallowed, so the display
            // stays put if the session call throws.
            Pica.session.setBlockState(pendingContactId, "block");
            Pica.display.setCurrent(Pica.worker);
            Pica.worker.startThread();
        } catch (Exception e) {
        }
    }

    /**
     * Shows a confirm dialog for removing the current non-group item.
     */
    private void promptRemove() {
        // Group rows have nothing to remove, so the command does nothing on them.
        if (focused instanceof ItemView) {
            return;
        }
        final ListItem contact = (ListItem) focused;
        if (contact == null) {
            return;
        }

        String me = null;
        me = Pica.loginScreen.accountName.replace('@', '%') + "@" + AccountForm.domain;
        if (contact.name.equals(me)) {
            Pica.showErrorAlert(Pica.strings[155], Pica.statusBar);
            return;
        }

        // Stored before the dialog, for removeContact or removeBlock, whichever the confirm picks.
        pendingContactId = ((ListItem) focused).name;
        // A kind 8 contact gets a plain alert whose text joins two strings. Other kinds get
        // ScrollList.showDialog with an extra string between them, and onCommand reads that
        // dialog's isSavePasswordSelected on confirm.
        if (contact.iconKind == 8) {
            String prompt = Pica.strings[143] + "\n" + Pica.strings[145];
            ScrollList.showAlert(Pica.strings[35], prompt, confirmRemoveContact, cancelRemoveContact);
        } else {
            ScrollList.showDialog(Pica.strings[35], Pica.strings[143], Pica.strings[144], Pica.strings[145],
                    confirmRemoveContact, cancelRemoveContact);
        }
    }

    /**
     * Removes the current non-group item by sending a "remove" action.
     */
    private void removeContact() {
        try {
            // Screen state 4 is recorded; the id comes from promptRemove.
            Pica.worker.setScreenState(4, Pica.display.getCurrent());
            Pica.session.setBlockState(pendingContactId, "remove");
            Pica.display.setCurrent(Pica.worker);
            Pica.worker.startThread();
        } catch (Exception e) {
        }
    }

    /**
     * Shows details for the selected non-group item.
     */
    private void showDetails() {
        if (focused instanceof ItemView) {
            return;
        }

        final ListItem contact = (ListItem) focused;
        if (contact == null) {
            return;
        }

        String nickname = "";
        // The label comes from the kind for 4 to 9; any other kind leaves it empty.
        switch (contact.iconKind) {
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
        // Level 1 rows show a single space as the label, whatever the kind.
        if (contact.level == 1) {
            nickname = " ";
        }
        String muStatus = null;
        // Kinds 7 and 8 show sortKey, other kinds show dbid, the same choice updateContact uses
        // for the row label.
        if (contact.iconKind == 7 || contact.iconKind == 8) {
            muStatus = contact.sortKey;
        } else {
            muStatus = contact.dbid;
        }
        Pica.showDialog(Pica.strings[139], Pica.strings[146] + contact.name.substring(0, contact.name.indexOf('@')).replace('%', '@') + "\n" + Pica.strings[147] + muStatus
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
            // Online sets view mode 16. Otherwise view mode is 7 and isLocked is set.
            if (online) {
                Pica.viewMode = 16;
            } else {
                Pica.viewMode = 7;
                Pica.isLocked = true;
            }
            // The worker is shown and started before the reconnect. After it, the worker is shown
            // again and restarted only if its running flag is clear, so a thread still running is
            // not started twice.
            Pica.display.setCurrent(Pica.worker);
            Pica.worker.startThread();
            Pica.session.reconnect();
            Pica.display.setCurrent(Pica.worker);
            if (!Pica.worker.running) {
                Pica.worker.startThread();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows a prompt before switching the session mode.
     */
    private void promptAdd() {
        // The prompt text depends on whether the default group has members; both confirm through
        // confirmAddCommand.
        if (defaultGroup.children.getItemCount() > 0) {
            ScrollList.showAlert(Pica.strings[35], Pica.strings[149], confirmAddCommand, cancelAddCommand);
        } else {
            ScrollList.showAlert(Pica.strings[35], Pica.strings[150], confirmAddCommand, cancelAddCommand);
        }
    }

    /**
     * Opens the selected contact as a one-to-one conversation.
     */
    private void openChat() {
        // The casts assume a contact row; the commands that call this are installed only for codes
        // 1 and 2.
        final ListItem contact = (ListItem) focused;
        if (contact == null) {
            return;
        }
        // Checks in order: an unmarked contact of kind 7 or 8, an unmarked contact in view mode 9,
        // and the own entry (same id rule as the prompts) each stop the method with an alert.
        if (contact.iconKind == 7 && !contact.marked) {
            Pica.showInfoAlert(Pica.strings[8], 3000, Pica.statusBar);
            return;
        }

        if (contact.iconKind == 8 && !contact.marked) {
            Pica.showInfoAlert(Pica.strings[9], 3000, Pica.statusBar);
            return;
        }

        if (Pica.viewMode == 9 && !contact.marked) {
            Pica.showInfoAlert(Pica.strings[151], 3000, Pica.statusBar);
            return;
        }

        String me = null;
        me = Pica.loginScreen.accountName.replace('@', '%') + "@" + AccountForm.domain;

        if (contact.name.equals(me)) {
            Pica.showErrorAlert(Pica.strings[156], Pica.statusBar);
            return;
        }

        // Clearing active matters because setContactHidden forces marked on while active is set.
        if (contact.active) {
            contact.active = false;
        }
        if (Pica.chatView != null) {
            Pica.chatView = null;
        }

        // A new view replaces Pica.chatView for each open, so an earlier view is no longer
        // referenced from there.
        Pica.chatView = new ChatListScreen(contact);
        // the messages kept for this contact, as the chat view's rows
        for (int i = 0; i < Pica.messageCache.getItemCount(); i++) {
            if (Pica.messageCache.getEntry(i).sender.equals(contact.name)) {
                Pica.chatView.addItem(Pica.messageCache.getEntry(i));
                // A LayoutDefaults row follows each matching message.
                Pica.chatView.addItem(new LayoutDefaults());
            }
        }
        // the chat header carries the next advert in turn, as in a chat opened by sending (ChatTextBox)
        if (Pica.history.size() > 0) {
            // The front advert becomes the view's owner and is moved to the back. For example, [A,
            // B, C] gives owner A and leaves [B, C, A]. Pica.retryLimit is reset from
            // AdvertLink.textX each time.
            Pica.chatView.owner = (AdvertLink) Pica.history.elementAt(0);
            Pica.retryLimit = AdvertLink.textX;
            Pica.history.removeElementAt(0);
            Pica.history.addElement(Pica.chatView.owner);
        }
        // The view is appended to the status bar's screens and switched to by its last index.
        Pica.statusBar.screens.addElement(Pica.chatView);
        Pica.statusBar.switchTo(Pica.statusBar.screens.size() - 1);
        Pica.chatView.refresh();
    }

    /**
     * Paints the current visible slice of groups and contacts.
     */
    public final void paint(Graphics g) {
        boolean displayScroller = false;
        // addX is the y position of the next row, starting one ScrollList.rowHeight down;
        // visibleSpaces counts the rows still free.
        int addX = ScrollList.rowHeight;

        int visibleSpaces = ScrollList.visibleRows;
        // A scrollbar is drawn when the rows overflow the visible slots or the list is scrolled.
        if (rowCount > visibleSpaces || topIndex > 0) {
            displayScroller = true;
        }
        if (displayScroller) {
            // The thumb's offset and length are scaled to a track of screenHeight minus 58. For
            // example, screenHeight 320, 20 rows and topIndex 5 give scrollX = 5·262/20 = 65 in
            // integer arithmetic.
            scrollX = Pica.rowHeight * (topIndex) * (Pica.screenHeight - 28 - 30) / (rowCount * Pica.rowHeight);
            offsetX = (Pica.screenHeight + 4 - ScrollList.rowHeight) * (Pica.screenHeight - 28 - 30) / (rowCount * Pica.rowHeight);
            // Clamps the thumb length so the thumb, drawn from y 43, ends above screenHeight minus
            // 15.
            if (43 + offsetX + scrollX >= Pica.screenHeight - 15) {
                offsetX = Pica.screenHeight - 15 - scrollX - 28 - 15;
            }
            // On the first page the visible span is the screen's share. After scrolling it is the
            // rows left from topIndex.
            if (rowCount > visibleSpaces && topIndex == 0) {
                ScrollList.drawRow(g, Pica.screenWidth - 15, 43, 14, Pica.screenHeight - 28 - 30, (rowCount * Pica.rowHeight), (Pica.screenHeight + 4 - ScrollList.rowHeight), scrollX, offsetX);
            } else {
                ScrollList.drawRow(g, Pica.screenWidth - 15, 43, 14, Pica.screenHeight - 28 - 30, (rowCount * Pica.rowHeight), ((rowCount - topIndex) * Pica.rowHeight), scrollX, offsetX);
            }
            g.setColor(0x000000);
            ScrollList.drawArrows(g, Pica.screenWidth - 15, 28, Pica.screenHeight - 15);
        } else {
            scrollX = 0;
            offsetX = 0;
        }

        int score = 0;
        int mem = 0;
        if (getItems().size() == 0) {
            return;
        }
        // score is the logical row index of the next row. A collapsed group above topIndex only
        // counts itself. An expanded group always takes the else branch, so its visible children
        // are drawn even when the group row is scrolled off.
        for (int i = 0; i < getItems().size(); i++) {

            final ItemView group = (ItemView) getItems().elementAt(i);
            if (!group.selected && score < topIndex) {
                score++;
            } else {
                if (visibleSpaces > 0 && score >= topIndex) {
                    if (selected == score) {
                        ScrollList.drawFrame(g, addX, Pica.rowHeight, displayScroller);
                        // focused is set only when the selected row is drawn, so it keeps its old
                        // value if the selection is off screen.
                        focused = (ItemView) getItems().elementAt(i);
                    }
                    group.drawRow(g, addX + Pica.rowHeight / 2);
                    visibleSpaces--;
                    addX += Pica.rowHeight;
                }
                if (group.selected) {
                    mem = group.children.getItemCount();
                    for (int j = 0; j < mem; j++) {
                        // A child's row index is score+j+1; it is drawn only from topIndex on, and
                        // only while slots remain.
                        if (score + j + 1 >= topIndex && visibleSpaces > 0) {
                            if (selected == score + j + 1) {
                                ScrollList.drawFrame(g, addX, Pica.rowHeight, displayScroller);
                                focused = group.children.getItems().elementAt(j);
                            }
                            BaseRow item = (BaseRow) group.children.getItems().elementAt(j);
                            item.drawRow(g, addX + Pica.rowHeight / 2);
                            visibleSpaces--;
                            addX += Pica.rowHeight;
                        }
                    }
                    // Skips over all children, drawn or not, so the following groups keep their
                    // row indices.
                    score += mem;
                }
                score++;
            }
        }
    }

    /**
     * Opens the selected contact or toggles the selected group.
     */
    public final void onShown() {
        if (focused instanceof ItemView) {
            // The code before the toggle is read from Pica.historyStack. Flipping selected then
            // turns a group between 5 and 6, and onItemDrag swaps only the group commands.
            int previousGap = Pica.historyStack.getExtraHeight();

            ((ItemView) focused).selected = !((ItemView) focused).selected;
            onItemDrag(Pica.statusBar, previousGap, this.getExtraHeight());
        } else if (focused instanceof ListItem) {
            openChat();
        } else if (focused instanceof NamedItem) {
            enterRoom((NamedItem) focused);
        }
    }

    /**
     * Enters the room of the selected room row (its title the room id; the own nickname there is
     * the account's local part): the room's messages, member list and chat view are made, and the
     * progress screen waits until the room's own presence opens the view (openInvitation). In the
     * room already, its view is shown again.
     */
    private void enterRoom(NamedItem room) {
        // Pica.lastError holds the room being entered or in. While it is set, the same room only
        // shows its existing view, and a different room is ignored.
        if (Pica.lastError != null) {
            if (room.title.equals(Pica.lastError) && Pica.popupTwo != null) {
                Pica.statusBar.show(Pica.popupTwo);
            }
            return;
        }
        Pica.lastError = room.title;
        // The own nickname is the account name's local part; an account name without '@' makes
        // substring throw.
        Pica.savedTitle = Pica.loginScreen.accountName.substring(0, Pica.loginScreen.accountName.indexOf('@'));
        // The room's message store, member list and view are all made from its subtitle2 before
        // the join request is sent.
        Pica.sessionPage = new EntryCache(room.subtitle2);
        Pica.contactList = new BookmarkList(room.subtitle2);
        Pica.popupTwo = new ChatListScreen(room);
        // Screen state 11 is recorded and the worker shown and started before joinRoom, so the
        // progress screen is up while the room answers.
        Pica.worker.setScreenState(11, Pica.statusBar);
        Pica.display.setCurrent(Pica.worker);
        Pica.worker.startThread();
        Pica.session.joinRoom(room.title);
    }

    /**
     * Moves the selected one visible page down.
     */
    public final void pageDown() {
        if (rowCount == 0) {
            return;
        }
        // Moves one row less than a page, so the old last row stays in view. For example, 8
        // visible rows, topIndex 0 and 20 rows give topIndex 7 and selected 7. Near the end, only
        // the cursor moves, to the last row.
        if (topIndex + ScrollList.visibleRows < rowCount) {
            topIndex += ScrollList.visibleRows - 1;
            selected = topIndex;
        } else {
            selected = rowCount - 1;
        }
    }

    /**
     * Updates a contact from presence data and reattaches it to the correct group.
     */
    public final void updateContact(ListItem contact, String availability, String show, String status,
            String contactId, byte groupType, String gateway) {
        // The selected row's code is read before anything changes, so the command set can be
        // swapped at the end.
        int previousGap = getExtraHeight();

        // A negative groupType asks for derivation. contactId "block" gives 8. An empty
        // availability gives 7 without a status, else 4, 5 or 6 by show (null, "busy", "away").
        // Otherwise "available" with no show gives 4, and show "busy", "away" or "iv" gives 5, 6
        // or 9. For example, "available" with "away" gives 6.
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
                    // "unavailable" wins over any show value read above, for example "unavailable"
                    // with "busy" still gives 7.
                    if (availability.equals("unavailable")) {
                        groupType = 7;
                    }
                }
            }
        }
        // The old group is found before detaching, while iconKind and marked still match the list
        // the contact is in.
        ItemView previousGroup = groupOf(contact);

        // marked is saved before detaching and given back through setContactHidden, so a locked
        // contact stays in group 1 whatever its new kind.
        boolean locked = contact.marked;
        //detach
        detachContact(contact);
        //set new contact info
        contact.setFields(contact.name, availability, show, gateway, status, contactId, groupType, contact.level);
        String sortField = null;
        // The label is truncated from sortKey for kinds 7 and 8 and from dbid otherwise.
        if (contact.iconKind == 7 || contact.iconKind == 8) {
            sortField = contact.sortKey;
        } else {
            sortField = contact.dbid;
        }
        //gather sorttag
        contact.label = MainCanvas.truncateText(sortField, 1);
        //attach
        setContactHidden(contact, locked);
        // Moving from a group of kind 3 or 4 into one of kind 2 sets isOnline, only when the login
        // screen's savePassword is set.
        if ((previousGroup.kind == 3 || previousGroup.kind == 4) && groupOf(contact).kind == 2 && Pica.loginScreen.savePassword) {
            Pica.isOnline = true;
        }
        // An open chat with this contact is pointed at the rewritten row and the status bar
        // repainted.
        if (MainCanvas.currentScreen instanceof ChatListScreen) {
            if (Pica.chatView != null && Pica.chatView.contact != null
                    && Pica.chatView.contact.name.equals(contact.name)) {
                Pica.chatView.contact = contact;
                Pica.statusBar.repaint();
            }
        }

        layoutItems();
        // The move can shrink the visible rows, so the cursor is clamped to the last row and the
        // list laid out again.
        if (selected > rowCount - 1) {
            selected = rowCount - 1;
            layoutItems();
        }

        int extraWidth = getExtraHeight();
        startMarquee();
        // The commands are swapped only when the selected row's code changed, for example from 3
        // to 2 when an unavailable contact comes online.
        if (extraWidth != previousGap) {
            // selected row type changed
            onItemPress(Pica.statusBar, previousGap);
            onItemTap(Pica.statusBar, extraWidth);
        }
        ((Canvas) Pica.statusBar).repaint();
    }

    /**
     * Sets the contact's locked state and adds it to its group.
     */
    public final void setContactHidden(ListItem contact, boolean hidden) {
        // hidden sets marked, but active forces it on. A set selected flag is then consumed: it
        // clears both itself and marked. So an accepted contact leaves group 1 even while active.
        if (hidden) {
            contact.marked = true;
        } else {
            contact.marked = false;
        }
        if (contact.active) {
            contact.marked = true;
        }

        if (contact.selected) {
            contact.selected = false;
            contact.marked = false;
        }

        attachContact(contact, groupOf(contact));
    }

    /**
     * Finds and removes a contact from its group's member list.
     */
    public final void detachContact(ListItem contact) {
        // The group comes from the current kind and marked flag, so this must run before either
        // changes; otherwise the wrong list is searched.
        ItemView group = groupOf(contact);
        SortedList memberlist = group.children;
        memberlist.removeItem(contact);
        memberlist.moveUp();
    }

    /**
     * Inserts a contact into the grouped model.
     */
    public static void attachContact(ListItem contact, ItemView group) {
        SortedList memberlist = group.children;
        // insertDescending places the contact by the list's own order instead of appending it.
        memberlist.insertDescending(contact);
    }

    /**
     * Removes commands associated with one row-type before another row-type is shown.
     */
    public final void onItemPress(MainCanvas canvas, int headerMode) {
        // The six screen-wide commands are always removed, then the row commands of headerMode.
        // Code 0 removes only the screen-wide set. onItemTap puts the next set back.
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
    public final void onItemTap(MainCanvas canvas, int headerMode) {
        // Expand or collapse goes first, then profile, info and settings, then the row commands,
        // then delete, about and add, so the canvas receives them in a fixed order for every row
        // kind.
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
     * Returns 1 if the first group has members, otherwise 0.
     */
    private int hasContacts() {
        int ret = 0;
        try {
            // Index 0 is defaultGroup by constructor order. An empty list or failed cast is
            // swallowed and counts as 0.
            ItemView group = (ItemView) this.getItem(0);
            SortedList memberlist = group.children;
            if (memberlist.getItemCount() > 0) {
                ret = 1;
            }
        } catch (Exception e) {
        }
        return ret;
    }
    /**
     * Index of a contact in the recent list (Pica.savedUsers), or -1.
     */
    public static int indexOfRecent(String contactId) {
        return Pica.savedUsers.indexOf(contactId);
    }

    /**
     * Number of recent contacts already placed in the first group.
     */
    public final int countRecent() {
        int count = 0;
        // Counts default-group members whose visible flag is set; every member is cast to
        // ListItem.
        for (int i = 0; i < defaultGroup.children.getItemCount(); i++) {
            if (((ListItem) defaultGroup.children.getItem(i)).visible) {
                count++;
            }
        }
        return count;
    }

    /**
     * Updates a contact from presence data, keeping its nickname. With keep, the caller has just
     * marked the contact for the recent group, so it is first taken out of the group it still
     * stands in.
     */
    public final void updateStatus(ListItem contact, String availability, String show, String status,
            String contactId, byte groupType, boolean keep) {
        // marked is cleared while detaching so groupOf finds the group the contact really stands
        // in, then set so the reattach goes to group 1. For example, a kind 4 contact is taken
        // from the active group.
        if (keep) {
            contact.marked = false;
            detachContact(contact);
            contact.marked = true;
        }
        // sortKey is passed as the gateway argument, so the nickname kept there is unchanged.
        updateContact(contact, availability, show, status, contactId, groupType, contact.sortKey);
    }

    /**
     * Lays the list out again after a change and swaps the row commands when the selected row's
     * kind changed from previousGap.
     */
    public final void refreshListAt(int previousGap) {
        // The same tail as updateContact, for callers that changed the list themselves;
        // previousGap must be the code read before that change.
        layoutItems();
        if (selected > rowCount - 1) {
            selected = rowCount - 1;
            layoutItems();
        }
        int extraWidth = getExtraHeight();
        startMarquee();
        if (extraWidth != previousGap) {
            onItemPress(Pica.statusBar, previousGap);
            onItemTap(Pica.statusBar, extraWidth);
        }
        ((Canvas) Pica.statusBar).repaint();
    }

    /**
     * Points an open chat at the contact's new row.
     */
    public final void refreshContact(ListItem contact) {
        if (MainCanvas.currentScreen instanceof ChatListScreen) {
            // Matches the open chat by contact name and points it at the new row.
            if (Pica.chatView.contact.name.equals(contact.name)) {
                Pica.chatView.contact = contact;
                Pica.statusBar.repaint();
            }
        }
    }

    /**
     * Puts a contact back into its group and the cursor on the given row.
     */
    public final void insertAt(int index, ListItem contact) {
        // The contact keeps its marked state. The cursor is set before layout, so layout sees the
        // new position.
        setContactHidden(contact, contact.marked);
        selected = index;
        layoutItems();
    }

    /**
     * The room of the room group with the given name, or null.
     */
    public final NamedItem findInvitation(String name) {
        // currentItem is the room group; without it or a name there is no match. Every child is
        // cast to NamedItem and compared by title.
        if (currentItem == null || name == null) {
            return null;
        }
        for (int i = 0; i < currentItem.children.getItemCount(); i++) {
            NamedItem room = (NamedItem) currentItem.children.getItem(i);
            if (name.equals(room.title)) {
                return room;
            }
        }
        return null;
    }

    /**
     * The room entered answered with the own presence: its row is marked and its chat view shown,
     * the chat header carrying the next advert in turn as in a chat.
     */
    public final void openInvitation() {
        NamedItem room = findInvitation(Pica.lastError);
        // Stops when the room entered has no row, when no view was made, or when the view is
        // already among the screens, so a repeated presence does not add it twice.
        if (room == null || Pica.popupTwo == null || Pica.statusBar.screens.contains(Pica.popupTwo)) {
            return;
        }
        // iconType 1 marks the room row as entered.
        room.iconType = 1;
        if (Pica.history.size() > 0) {
            Pica.popupTwo.owner = (AdvertLink) Pica.history.elementAt(0);
            Pica.retryLimit = AdvertLink.textX;
            Pica.history.removeElementAt(0);
            Pica.history.addElement(Pica.popupTwo.owner);
        }
        // The view is shown on the status bar, and the status bar replaces the progress screen.
        Pica.statusBar.show(Pica.popupTwo);
        Pica.display.setCurrent(Pica.statusBar);
    }
}
