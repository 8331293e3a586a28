package pica;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ContactList extends PagedList {
    public Object selected;
    private Command selectCommand;
    private Command unselectCommand;
    private Command deleteCommand;
    private Command menuCommand;
    private Command clearAllCommand;
    private Command yesCommand;
    private Command noCommand;
    private Command okCommand;
    private Command backCommand;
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
        yesCommand = new Command(Pica.strings[0], Command.SCREEN, 1);
        noCommand = new Command(Pica.strings[1], Command.BACK, 0);
        okCommand = new Command(Pica.strings[0], Command.SCREEN, 1);
        backCommand = new Command(Pica.strings[1], Command.BACK, 0);
    }

    public final ContactEntry findContact(final String username) {
        ContactEntry contact = null;
        PagedList memberList = null;
        GroupEntry group = null;
        int i = 0;
        for (int j = 0; j < size2(); j++) {
            group = (GroupEntry) getItem(j);
            memberList = group.memberList;
            for (i = 0; i < memberList.size2(); i++) {
                contact = (ContactEntry) memberList.getItem(i);
                if (contact.equals(username)) return contact;

            }
        }
        return null;
    }

    public final void updateContact(final String username, final String nickname,
            final String groupName, final int imageIndex, final String[][] phoneBook) {
        try {
            final ContactEntry contact = Pica.groupList.findContact(username);
            final GroupEntry oldGroup = Pica.groupList.findGroupOf(username);
            final GroupEntry group = new GroupEntry(groupName, (byte) 5);
            final ContactEntry newContact = new ContactEntry(username, nickname, imageIndex,
                    phoneBook, group);
            if (contact != null) {
                contact.displayName = nickname;
                newContact.position = contact.position;
                if (oldGroup.equals(group)) return;
                else oldGroup.memberList.add(username);
            }
            newContact.subtitle2 = MainCanvas.truncateText(nickname, 1);
            addGroup(group);
            addContactToGroup(newContact, group.name);
        } catch (Exception e) {
        }
    }

    private void addGroup(final GroupEntry group) throws Exception {
        if (getItems().contains(group)) return;
        GroupEntry existingGroup = findGroup(group.name, group.type);
        if (existingGroup != null) return;
        add(group);
    }

    private GroupEntry findGroup(final String name, final byte type) {
        for (int i = 0; i < getItems().size(); i++) {
            final GroupEntry item = (GroupEntry) getItems().elementAt(i);
            if (name.equals(item.name) && type == item.type) return item;
        }
        return null;
    }

    public final GroupEntry findGroupOf(final String username) {
        ContactEntry contact = null;
        PagedList memberList = null;
        GroupEntry group = null;
        int i = 0;
        for (int j = 0; j < size2(); j++) {
            group = (GroupEntry) getItem(j);
            memberList = group.memberList;

            for (i = 0; i < memberList.size2(); i++) {
                contact = (ContactEntry) memberList.getItem(i);
                if (contact.equals(username)) return group;
            }
        }
        return null;
    }

    private void addContactToGroup(final ContactEntry contact, final String groupName) {
        GroupEntry group = null;
        group = findGroup(groupName, (byte) 5);
        if (group != null) group.memberList.add(contact);
    }

    public final void onShow() {
        int oldState;
        if (selected instanceof GroupEntry) {
            oldState = this.getExtraWidth();
            ((GroupEntry) selected).selected = !((GroupEntry) selected).selected;
            this.drawRow(Pica.statusBar, oldState);
            this.fillRow(Pica.statusBar, this.getExtraWidth());
        } else if (selected instanceof ContactEntry) {
            final ContactEntry contact = (ContactEntry) selected;
            Pica.display.setCurrent(new WapLinkList(contact, contact.id));
        }
    }

    public final void paint(final Graphics g) {
        boolean scrollVisible = false;
        int yOffset = ROW_MARGIN;
        int rowsVisible = PagedList.rowsVisible;
        if (itemCount > rowsVisible || topIndex > 0) scrollVisible = true;
        if (scrollVisible) {
            int maxSelectIndex = Pica.screenHeight - 28 - 30;
            int maxPageIndex = Pica.screenHeight - 15;
            lastIndex = topIndex * Pica.rowHeight * maxSelectIndex / (itemCount * Pica.rowHeight);
            pageIndex = (Pica.screenHeight + 4 - ROW_MARGIN) * maxSelectIndex
                    / (itemCount * Pica.rowHeight);
            if (43 + pageIndex + lastIndex >= maxPageIndex)
                pageIndex = maxPageIndex - lastIndex - 28 - 15;
            if (itemCount > rowsVisible && topIndex == 0) drawSelection(g, Pica.screenWidth - 15,
                    43, 14, maxSelectIndex, itemCount * Pica.rowHeight,
                    Pica.screenHeight + 4 - ROW_MARGIN, lastIndex, pageIndex);
            else drawSelection(g, Pica.screenWidth - 15, 43, 14,
                    maxSelectIndex, itemCount * Pica.rowHeight, (itemCount - topIndex)
                            * Pica.rowHeight, lastIndex, pageIndex);
            g.setColor(0);
            drawCorners(g);
        } else {
            lastIndex = pageIndex = 0;
        }
        int index = 0;
        if (getItems().size() == 0) return;
        for (int i = 0; i < getItems().size(); i++) {
            GroupEntry group = (GroupEntry) getItems().elementAt(i);
            if (!group.selected) if (index < topIndex) {
                index++;
                continue;
            }
            if (rowsVisible > 0 && index >= topIndex) {
                if (cursor == index) {
                    drawItemFrame(g, yOffset, Pica.rowHeight, scrollVisible);
                    selected = (GroupEntry) getItems().elementAt(i);
                }
                group.paint(g, yOffset + Pica.rowHeight / 2);
                rowsVisible--;
                yOffset += Pica.rowHeight;
            }
            if (group.selected) {
                int items = group.memberList.size2();
                for (int j = 0; j < items; j++) {
                    if (index + j + 1 >= topIndex && rowsVisible > 0) {
                        if (cursor == index + j + 1) {
                            drawItemFrame(g, yOffset, Pica.rowHeight, scrollVisible);
                            selected = (ContactEntry) group.memberList.getItems().elementAt(j);
                        }
                        ((ContactEntry) group.memberList.getItems().elementAt(j)).paint(g, yOffset
                                + Pica.rowHeight / 2);
                        rowsVisible--;
                        yOffset += Pica.rowHeight;
                    }
                }
                index += items;
            }
            index++;
        }
    }

    public final void onHide() {
        int rowsVisible = PagedList.rowsVisible;
        int index = 0;
        if (getItems().size() == 0) return;
        for (int i = 0; i < getItems().size(); i++) {
            GroupEntry group = (GroupEntry) getItems().elementAt(i);
            if (!group.selected) if (index < topIndex) {
                index++;
                continue;
            }
            if (rowsVisible > 0 && index >= topIndex) {
                if (cursor == index) selected = (GroupEntry) getItems().elementAt(i);

                rowsVisible--;
            }
            if (group.selected) {
                int items = group.memberList.size2();
                for (int j = 0; j < items; j++)
                    if (index + j + 1 >= topIndex && rowsVisible > 0) {
                        if (cursor == index + j + 1) selected = (ContactEntry) group.memberList
                                .getItems().elementAt(j);

                        rowsVisible--;
                    }
                index += items;
            }
            index++;
        }
        itemCount = index;
    }

    public final void drawRow(final MainCanvas canvas, final int state) {
        if (state == stateGroupOn) ((Displayable) canvas).removeCommand(unselectCommand);
        else if (state == stateGroupOff) ((Displayable) canvas).removeCommand(selectCommand);
        ((Displayable) canvas).removeCommand(deleteCommand);
        ((Displayable) canvas).removeCommand(menuCommand);
        ((Displayable) canvas).removeCommand(clearAllCommand);
    }

    public final void fillRow(final MainCanvas canvas, final int state) {
        if (state == stateGroupOn) ((Displayable) canvas).addCommand(unselectCommand);
        else if (state == stateGroupOff) ((Displayable) canvas).addCommand(selectCommand);
        ((Displayable) canvas).addCommand(deleteCommand);
        ((Displayable) canvas).addCommand(menuCommand);
        ((Displayable) canvas).addCommand(clearAllCommand);
        ((Displayable) canvas).setCommandListener(canvas);
    }

    public final void drawCell(final MainCanvas canvas, final int oldState, final int newState) {
        if (oldState == stateGroupOn) ((Displayable) canvas).removeCommand(unselectCommand);
        else if (oldState == stateGroupOff) ((Displayable) canvas).removeCommand(selectCommand);
        if (newState == stateGroupOn) ((Displayable) canvas).addCommand(unselectCommand);
        else if (newState == stateGroupOff) ((Displayable) canvas).addCommand(selectCommand);
    }

    public final int getExtraWidth() {
        int state = 0;
        if (selected instanceof GroupEntry) if (((GroupEntry) selected).selected) state = stateGroupOn;
        else state = stateGroupOff;
        else if (selected instanceof ContactEntry) state = stateItem;
        return state;
    }

    public final void setCommand(final Command command) {
        if (command == unselectCommand) this.onShow();
        else if (command == selectCommand) this.onShow();
        else if (command == menuCommand) Pica.contactList.showAbout();
        else if (command == deleteCommand) {
            Pica.worker.perform(6, Pica.display.getCurrent());
            if (Pica.contactList.defaultGroup.memberList.size2() > 0) PagedList.showAlert(
                    Pica.strings[35], Pica.strings[141], yesCommand, noCommand);
            else ContactListScreen.setSessionMode(false);
        } else if (command == clearAllCommand) {
            Pica.worker.perform(8, Pica.display.getCurrent());
            if (Pica.contactList.defaultGroup.memberList.size2() > 0) PagedList.showAlert(
                    Pica.strings[35], Pica.strings[149], okCommand, backCommand);
            else PagedList.showAlert(Pica.strings[35], Pica.strings[150], okCommand, backCommand);
        } else if (command == yesCommand) ContactListScreen.setSessionMode(false);
        else if (command == noCommand) Pica.display.setCurrent(Pica.statusBar);
        else if (command == okCommand) ContactListScreen.setSessionMode(true);
        else if (command == backCommand) Pica.display.setCurrent(Pica.statusBar);
    }

    // Starts scrolling the selected contact's name when it is too wide for its row
    public final void onEnter() {
        int rowsVisible = 0;
        ContactRow item;
        GroupEntry group;
        PagedList memberList;
        ContactEntry contact;
        int i = 0;
        int j = 0;
        for (; i < getItems().size(); i++) {
            item = (ContactRow) getItems().elementAt(i);
            rowsVisible++;
            if (item instanceof ContactEntry) {
                contact = (ContactEntry) item;
                Pica.selectedItem = null;
                if (Pica.timer != null) {
                    Pica.timer.cancel();
                    Pica.timer = null;
                }
                if (selected == contact) {
                    if (Pica.font.stringWidth(contact.displayName) + ContactRow.nameX >= Pica.screenWidth
                            - 16 - MainCanvas.ellipsisWidth) {
                        Pica.selectedItem = contact;
                        Pica.selectedItem.offsetX = ContactRow.nameX;
                        Pica.timer = new Timer();
                        final MarqueeTask task = new MarqueeTask();
                        Pica.timer.schedule(task, 1000, 200);
                        break;
                    } else Pica.selectedItem = null;
                }
            } else if (item instanceof GroupEntry) {
                group = (GroupEntry) item;
                for (j = 0; j < group.memberList.size2(); j++) {
                    contact = (ContactEntry) group.memberList.getItem(j);
                    Pica.selectedItem = null;
                    if (Pica.timer != null) {
                        Pica.timer.cancel();
                        Pica.timer = null;
                    }
                    if (selected == contact) {
                        if (Pica.font.stringWidth(contact.displayName) + ContactRow.nameX >= Pica.screenWidth
                                - 16 - MainCanvas.ellipsisWidth) {
                            Pica.selectedItem = contact;
                            Pica.selectedItem.offsetX = ContactRow.nameX;
                            Pica.timer = new Timer();
                            final MarqueeTask task = new MarqueeTask();
                            Pica.timer.schedule(task, 1000, 200);
                            return;
                        } else Pica.selectedItem = null;
                    }
                }
            }
            if (rowsVisible > PagedList.rowsVisible) break;
        }
    }
}
