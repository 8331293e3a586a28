/*
 * Shows a scrollable contact list of groups, where each group row can be expanded to list its
 * contacts beneath it. Contacts are added or moved into groups by username, and a group row is
 * created the first time a contact needs it. Painting walks groups and expanded contacts as one
 * run of logical rows and records which row sits under the selection in focusedRow. The command
 * handlers then read that row to toggle the group or open the contact, and to swap the select and
 * unselect soft commands on the status canvas.
 */
package pica;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ContactList extends ScrollList {
    /**
     * Set only by paint to the group or contact drawn at the selected index, so it reflects the
     * last painted frame; onShown and getExtraHeight act on it.
     */
    public Object focusedRow;
    private Command selectCommand;
    private Command unselectCommand;
    private Command deleteCommand;
    private Command menuCommand;
    private Command clearAllCommand;
    private Command yesCommand;
    private Command noCommand;
    private Command okCommand;
    private Command backCommand;
    /**
     * State codes returned by getExtraHeight: expanded group, collapsed group, contact; 0 means
     * nothing is focused.
     */
    private int stateGroupOn = 1;
    private int stateGroupOff = 2;
    private int stateItem = 3;

    public ContactList() {
        super(Pica.screenHeight);
        selectCommand = new Command(Pica.strings[161], Command.SCREEN, 0);
        unselectCommand = new Command(Pica.strings[162], Command.SCREEN, 0);
        clearAllCommand = new Command(Pica.strings[31], Command.BACK, 0);
        deleteCommand = new Command(Pica.strings[60], Command.SCREEN, 1);
        menuCommand = new Command(Pica.strings[136], Command.SCREEN, 2);
        // Yes/OK and No/Back share labels but are distinct objects, so onCommand's identity checks
        // can tell which alert produced the key press.
        yesCommand = new Command(Pica.strings[0], Command.SCREEN, 1);
        noCommand = new Command(Pica.strings[1], Command.BACK, 0);
        okCommand = new Command(Pica.strings[0], Command.SCREEN, 1);
        backCommand = new Command(Pica.strings[1], Command.BACK, 0);
    }

    /**
     * Scans every group's children and returns the first entry that ContactEntry.equals matches
     * against the username string, or null.
     */
    public final ContactEntry findContact(final String username) {
        ContactEntry contact = null;
        ScrollList memberList = null;
        ItemView group = null;
        int i = 0;
        for (int j = 0; j < getItemCount(); j++) {
            group = (ItemView) getItem(j);
            memberList = group.children;
            for (i = 0; i < memberList.getItemCount(); i++) {
                contact = (ContactEntry) memberList.getItem(i);
                if (contact.equals(username)) return contact;

            }
        }
        return null;
    }

    /**
     * Looks up the current entry and group through Pica.groupList, not necessarily this instance;
     * any exception is printed and swallowed.
     */
    public final void updateContact(final String username, final String nickname,
            final String groupName, final int imageIndex, final String[][] phoneBook) {
        try {
            final ContactEntry contact = Pica.groupList.findContact(username);
            final ItemView oldGroup = Pica.groupList.findGroupOf(username);
            final ItemView group = new ItemView(groupName, (byte) 5);
            final ContactEntry newContact = new ContactEntry(username, nickname, imageIndex,
                    phoneBook, group);
            if (contact != null) {
                contact.displayName = nickname;
                // The replacement entry keeps the old entry's position.
                newContact.position = contact.position;
                // Same group: the existing entry stays in place with only its display name
                // changed, and the new entry is discarded.
                if (oldGroup.equals(group)) return;
                else oldGroup.children.removeItem(contact);
            }
            newContact.subtitle2 = MainCanvas.truncateText(nickname, 1);
            // Adds the group only if absent, so the kind-5 lookup in addContactToGroup finds it.
            addGroup(group);
            addContactToGroup(newContact, group.name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A group is skipped if the list already contains an equal object or a group with the same
     * name and kind, so repeated updates never duplicate a group row.
     */
    private void addGroup(final ItemView group) throws Exception {
        if (getItems().contains(group)) return;
        ItemView existingGroup = findGroup(group.name, group.kind);
        if (existingGroup != null) return;
        addItem(group);
    }

    private ItemView findGroup(final String name, final byte type) {
        for (int i = 0; i < getItems().size(); i++) {
            final ItemView item = (ItemView) getItems().elementAt(i);
            if (name.equals(item.name) && type == item.kind) return item;
        }
        return null;
    }

    /**
     * Same scan as findContact but returns the group holding the match, or null.
     */
    public final ItemView findGroupOf(final String username) {
        ContactEntry contact = null;
        ScrollList memberList = null;
        ItemView group = null;
        int i = 0;
        for (int j = 0; j < getItemCount(); j++) {
            group = (ItemView) getItem(j);
            memberList = group.children;

            for (i = 0; i < memberList.getItemCount(); i++) {
                contact = (ContactEntry) memberList.getItem(i);
                if (contact.equals(username)) return group;
            }
        }
        return null;
    }

    private void addContactToGroup(final ContactEntry contact, final String groupName) {
        ItemView group = null;
        group = findGroup(groupName, (byte) 5);
        // If no kind-5 group with this name exists, the contact is silently dropped.
        if (group != null) group.children.addItem(contact);
    }

    public final void onShown() {
        int oldState;
        if (focusedRow instanceof ItemView) {
            // The state is captured before toggling, so the old commands can be removed. Example:
            // a collapsed group gives state 2, selectCommand is removed, the group expands, and
            // state 1 adds unselectCommand.
            oldState = this.getExtraHeight();
            ((ItemView) focusedRow).selected = !((ItemView) focusedRow).selected;
            this.onItemPress(Pica.statusBar, oldState);
            this.onItemTap(Pica.statusBar, this.getExtraHeight());
        } else if (focusedRow instanceof ContactEntry) {
            final ContactEntry contact = (ContactEntry) focusedRow;
            // A focused contact opens its link list screen instead.
            Pica.display.setCurrent(new WapLinkList(contact, contact.id));
        }
    }

    public final void paint(final Graphics g) {
        boolean scrollVisible = false;
        int yOffset = ScrollList.rowHeight;
        int rowsVisible = ScrollList.visibleRows;
        // The scrollbar appears when rows overflow the page or the view is already scrolled.
        if (rowCount > rowsVisible || topIndex > 0) scrollVisible = true;
        if (scrollVisible) {
            int maxSelectIndex = Pica.screenHeight - 28 - 30;
            int maxPageIndex = Pica.screenHeight - 15;
            // Thumb position scales topIndex into the track of screenHeight-58 pixels. With
            // screenHeight 320, rowHeight 16, 20 rows and topIndex 5: 5*16*262/320 = 65.
            scrollX = topIndex * Pica.rowHeight * maxSelectIndex / (rowCount * Pica.rowHeight);
            offsetX = (Pica.screenHeight + 4 - ScrollList.rowHeight) * maxSelectIndex
                    / (rowCount * Pica.rowHeight);
            // The thumb is clamped to end above the bottom arrow. Continuing the example with a
            // thumb length of 232: 43+232+65 = 340 >= 305, so the length becomes 305-65-43 = 197.
            if (43 + offsetX + scrollX >= maxPageIndex)
                offsetX = maxPageIndex - scrollX - 28 - 15;
            if (rowCount > rowsVisible && topIndex == 0) ScrollList.drawRow(g, Pica.screenWidth - 15,
                    43, 14, maxSelectIndex, rowCount * Pica.rowHeight,
                    Pica.screenHeight + 4 - ScrollList.rowHeight, scrollX, offsetX);
            else ScrollList.drawRow(g, Pica.screenWidth - 15, 43, 14,
                    maxSelectIndex, rowCount * Pica.rowHeight, (rowCount - topIndex)
                            * Pica.rowHeight, scrollX, offsetX);
            g.setColor(0);
            ScrollList.drawArrows(g, Pica.screenWidth - 15, 28, Pica.screenHeight - 15);
        } else {
            scrollX = offsetX = 0;
        }
        int index = 0;
        if (getItems().size() == 0) return;
        // index counts logical rows across groups and expanded contacts; rowsVisible counts down
        // so that drawing stops once the page is full while counting goes on.
        for (int i = 0; i < getItems().size(); i++) {
            ItemView group = (ItemView) getItems().elementAt(i);
            // A collapsed group above the top is skipped as one row. An expanded group falls
            // through so that its contacts can still be counted.
            if (!group.selected) if (index < topIndex) {
                index++;
                continue;
            }
            if (rowsVisible > 0 && index >= topIndex) {
                if (selected == index) {
                    ScrollList.drawFrame(g, yOffset, Pica.rowHeight, scrollVisible);
                    focusedRow = (ItemView) getItems().elementAt(i);
                }
                group.drawRow(g, yOffset + Pica.rowHeight / 2);
                rowsVisible--;
                yOffset += Pica.rowHeight;
            }
            if (group.selected) {
                int items = group.children.getItemCount();
                for (int j = 0; j < items; j++) {
                    // Contact j of a group at index occupies logical row index+j+1.
                    if (index + j + 1 >= topIndex && rowsVisible > 0) {
                        if (selected == index + j + 1) {
                            ScrollList.drawFrame(g, yOffset, Pica.rowHeight, scrollVisible);
                            focusedRow = (ContactEntry) group.children.getItems().elementAt(j);
                        }
                        ((ContactEntry) group.children.getItems().elementAt(j))
                                .drawRow(g, yOffset
                                + Pica.rowHeight / 2);
                        rowsVisible--;
                        yOffset += Pica.rowHeight;
                    }
                }
                // Skips past the children; the increment below accounts for the group row itself.
                index += items;
            }
            index++;
        }
    }
    /**
     * Removes the select or unselect command matching the given state, plus the delete, menu and
     * clear-all commands; it is paired with onItemTap.
     */
    public final void onItemPress(final MainCanvas canvas, final int state) {
        if (state == stateGroupOn) ((Displayable) canvas).removeCommand(unselectCommand);
        else if (state == stateGroupOff) ((Displayable) canvas).removeCommand(selectCommand);
        ((Displayable) canvas).removeCommand(deleteCommand);
        ((Displayable) canvas).removeCommand(menuCommand);
        ((Displayable) canvas).removeCommand(clearAllCommand);
    }

    /**
     * Adds the commands for the given state and routes their presses to the canvas; no select
     * command is added for states 0 or 3.
     */
    public final void onItemTap(final MainCanvas canvas, final int state) {
        if (state == stateGroupOn) ((Displayable) canvas).addCommand(unselectCommand);
        else if (state == stateGroupOff) ((Displayable) canvas).addCommand(selectCommand);
        ((Displayable) canvas).addCommand(deleteCommand);
        ((Displayable) canvas).addCommand(menuCommand);
        ((Displayable) canvas).addCommand(clearAllCommand);
        ((Displayable) canvas).setCommandListener(canvas);
    }

    /**
     * Swaps only the select/unselect command between states, leaving the other commands in place.
     */
    public final void onItemDrag(final MainCanvas canvas, final int oldState, final int newState) {
        if (oldState == stateGroupOn) ((Displayable) canvas).removeCommand(unselectCommand);
        else if (oldState == stateGroupOff) ((Displayable) canvas).removeCommand(selectCommand);
        if (newState == stateGroupOn) ((Displayable) canvas).addCommand(unselectCommand);
        else if (newState == stateGroupOff) ((Displayable) canvas).addCommand(selectCommand);
    }

    /**
     * Chained if/else: groups map to 1 or 2 by their expanded flag, contacts to 3, anything else
     * to 0.
     */
    public final int getExtraHeight() {
        int state = 0;
        if (focusedRow instanceof ItemView) if (((ItemView) focusedRow).selected) state = stateGroupOn;
        else state = stateGroupOff;
        else if (focusedRow instanceof ContactEntry) state = stateItem;
        return state;
    }

    public final void onCommand(final Command command) {
        // Select and unselect both toggle the focused group through onShown.
        if (command == unselectCommand) this.onShown();
        else if (command == selectCommand) this.onShown();
        else if (command == menuCommand) Pica.historyStack.showAbout();
        else if (command == deleteCommand) {
            // Records the screen state and the current display before prompting. With an empty
            // default group there is nothing to confirm, so the session mode changes at once.
            Pica.worker.setScreenState(6, Pica.display.getCurrent());
            if (Pica.historyStack.defaultGroup.children.getItemCount() > 0) ScrollList.showAlert(
                    Pica.strings[35], Pica.strings[141], yesCommand, noCommand);
            else ContactListScreen.setSessionMode(false);
        } else if (command == clearAllCommand) {
            // Either way an OK/Back alert is shown; only its message depends on whether the
            // default group has entries.
            Pica.worker.setScreenState(8, Pica.display.getCurrent());
            if (Pica.historyStack.defaultGroup.children.getItemCount() > 0) ScrollList.showAlert(
                    Pica.strings[35], Pica.strings[149], okCommand, backCommand);
            else ScrollList.showAlert(Pica.strings[35], Pica.strings[150], okCommand, backCommand);
        } else if (command == yesCommand) ContactListScreen.setSessionMode(false);
        else if (command == noCommand) Pica.display.setCurrent(Pica.statusBar);
        else if (command == okCommand) ContactListScreen.setSessionMode(true);
        else if (command == backCommand) Pica.display.setCurrent(Pica.statusBar);
    }
}
