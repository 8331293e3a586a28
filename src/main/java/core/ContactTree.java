package core;

import java.util.Vector;

import app.messaging.MainScreen;
import ui.Contact;
import ui.ItemListPanel;

// 排序联系人
public final class ContactTree {

    /** Vector of Contact items. */
    public Vector items;

    public int scrollIndex = 0;

    /** Highlighted contact or action. */
    public int focusIndex;

    public int headCount;

    /** Type of tree. */
    public byte listType;

    /**
     * Read by addByMode. Modes 1 and 2 file contacts by location; modes 3 and 4 file them into the
     * online and offline groups. Modes 2 and 4 leave out priority 6.
     */
    public byte syncMode;

    /** For multiline status. */
    public int pageCount = 1;

    /**
     * items is flat: each group header (type 1) is followed by its members, and the header's
     * groupId holds how many there are. For example: g1(groupId 3), c1, c2, c3, g2(groupId 2), c4,
     * c5. Scans step over a group by adding groupId to the index, so every insert or remove under
     * a header must adjust groupId at the same time.
     */
    public ContactTree(byte kind, byte mode) {
        // initialise
        this.listType = kind;
        this.syncMode = mode;
        // create store
        this.items = new Vector();
    }

    /** Add contact to list. */
    // insert the Contact object into its corresponding group location
    public final void addContact(final Contact item) {
        // multiline for status
        if (item.state == 5) {
            // State 5 sets pageCount to the number of rows the avatar spans, rounded up. With
            // rowHeight 20, a height of 45 gives 3 and a height of 40 gives 2. pageCount is shared
            // by the whole tree, so the last such contact decides it.
            int len = item.avatar.getHeight();
            if (len % ItemListPanel.rowHeight != 0) {
                pageCount = (len / ItemListPanel.rowHeight) + 1;
            } else {
                pageCount = len / ItemListPanel.rowHeight;
            }
        }

        // focus index
        if (focusIndex < 0) {
            // clearAll leaves focusIndex at -1; the first item added brings it back to 0.
            focusIndex = 0;
        }

        // the item list is empty so just add this contact
        if (items.size() == 0) {
            // The first item is added without any ordering check.
            items.addElement(item);
            return;
        }
        Contact el = null;
        for (int i = 0; i < items.size(); i++) {
            el = (Contact) items.elementAt(i);
            short size = el.groupId; // 组内的联系人个数

            if (el.type == 1) {
                if (el == item) {
                    return;
                }
                // Two state-4 headers with equal status count as the same entry, so the new one is
                // dropped.
                if ((el.state == 4) && (item.state == 4)
                        && (el.status.equals(item.status))) {
                    // same entry already listed
                    return;
                }
                // Headers stay ordered by state, then nick. The item goes in front of the first
                // header that does not sort before it.
                if (!isSortedBefore(el, item)) {
                    // 这里i是 group的位置; 这里的Vector是按照g1，c1，c2，c3，g2，c4，c5这种线性顺序排列
                    items.insertElementAt(item, i);
                    return;
                }
                // skip the contacts of this group
                if ((i += size) == items.size() - 1) {
                    items.insertElementAt(item, items.size());// 将联系人插入到尾部
                    return;
                }
            }
        }
    }

    /** @return True if first contact is sorted before second. */
    private static boolean isSortedBefore(final Contact a, final Contact b) {
        // general
        if (a.state == b.state) {
            String nick1 = a.nick;
            String nick2 = b.nick;
            // A null nick compares as "1" or "2", so two null nicks order first-before-second.
            // compareTo is case-sensitive, by UTF-16 code unit.
            if (nick1 == null) {
                nick1 = "1";
            }
            if (nick2 == null) {
                nick2 = "2";
            }
            return nick1.compareTo(nick2) < 0;
        } else {
            // Lower state sorts first.
            return a.state < b.state;
        }
    }

    /** Clears temporary contacts.  清楚临时联系人 */
    public final void clearTemporary() {
        Contact item = null;
        // Walks backwards so that removals do not shift indexes not yet visited.
        for (int i = items.size() - 1; i >= 0; i--) {
            item = (Contact) items.elementAt(i);
            // temporary item
            if (item.type == 2) {
                items.removeElementAt(i);
                // group, reset contact counts
            } else if (item.type == 1) {
                // Header counts are reset: groupId to 0 and phone to "0".
                item.groupId = 0;
                item.phone = "0";
            }
        }
    }

    /** Add new contact into one or multiple groups. */
    public final void insertIntoGroups(final Contact item, boolean visibleOnly)
            throws Exception {
        try {
            String[] list = null;

            // focus index
            if (focusIndex < 0) {
                focusIndex = 0;
            }

            // location is a comma-separated list of header keys, matched against each header's
            // email. The item is inserted under every match.
            String currentLocation = item.location;

            // With visibleOnly, location is ignored: priority 6 goes to the offline group and
            // anything else to the online group.
            if (visibleOnly) {
                if (item.priority == 6) {
                    currentLocation = "groupofflineid";// 没在线
                } else
                    currentLocation = "grouponlineid";// 在线
            }
            // split
            list = TextUtils.splitTrimmed(currentLocation, ',');

            // for all groups
            for (int g = 0; g < list.length; g++) {
                String localgroupID = list[g];
                // go through all items
                for (int i = 0; i < items.size(); i++) {
                    // get item
                    Contact el = (Contact) items.elementAt(i);
                    if (el.type != 1) {
                        continue;
                    }
                    // new size
                    short size = el.groupId;
                    if (localgroupID.equals(el.email)) {
                        // empty
                        if (size == 0) {
                            // An empty group gets the item directly after its header.
                            items.insertElementAt(item, i + 1);
                        } else {
                            // go through all items
                            for (int j = i + 1; j < (i + 1 + size); j++) {
                                Contact el2 = (Contact) items.elementAt(j);
                                if (item == el2) {
                                    // The item is already a member here, so the method stops and
                                    // the remaining groups in the list are not visited.
                                    return;
                                }

                                // Members stay in isSortedBeforeInGroup order. The item goes in
                                // front of the first member that does not sort before it.
                                if (!isSortedBeforeInGroup(el2, item)) {
                                    items.insertElementAt(item, j);
                                    break;
                                }
                                // last contact of the group
                                else if (j == i + size) {
                                    // No member sorted after the item, so it is placed after the
                                    // last member.
                                    items.insertElementAt(item, i + 1 + size);
                                    break;
                                }
                            }
                        }
                        el.groupId = (short) (size + 1);

                        // phone counts the members whose priority is not 6, kept as a decimal
                        // string ("3" becomes "4"). A non-numeric phone makes parseInt throw.
                        if (item.priority != 6)
                            el.phone = Integer.toString(Integer.parseInt(el.phone) + 1);
                        // group found
                        break;
                    }
                    // skip the contacts of this group
                    i += size;
                }
            }
        } catch (Exception e) {
            // An exception stops the remaining groups and is printed, not rethrown.
            e.printStackTrace();
        }
    }

    /**
     * Orders by priority ascending. Kind 9 with priority other than 6 counts as 0, so it goes
     * first. Ties compare dateText when it is non-empty, else statusText, with null treated as "1"
     * or "2".
     */
    private static boolean isSortedBeforeInGroup(final Contact a, final Contact b) {
        byte pa, pb;
        pa = a.priority;
        pb = b.priority;

        if ((a.kind == 9) && (a.priority != 6))
            pa = 0;
        if (b.kind == 9 && (b.priority != 6))
            pb = 0;

        // general
        if (pa == pb) {
            String nick1 = a.statusText;
            String nick2 = b.statusText;
            if (nick1 == null) {
                nick1 = "1";
            }
            if (nick2 == null) {
                nick2 = "2";
            }
            if ((a.dateText != null) && (a.dateText.length() != 0)) {
                nick1 = a.dateText;
            }
            if (b.dateText != null && b.dateText.length() != 0) {
                nick2 = b.dateText;
            }
            return nick1.compareTo(nick2) < 0;
        } else {
            return pa < pb;
        }
    }

    /** Add contact to favorite groups. */
    public final void addToFavorites(final Contact item) {
        // Finds the favorites header by matching favoritesKey against its email.
        int size = 0;
        // focus index
        if (focusIndex < 0) {
            focusIndex = 0;
        }
        Contact el = null;
        String title = AppConstants.favoritesKey;// 收藏的联系人
        for (int i = 0; i < items.size(); i++) {
            // get item
            el = (Contact) items.elementAt(i);
            // not a group
            if (el.type != 1) {
                continue;
            }
            // new size
            size = el.groupId;
            if (title.equals(el.email)) {
                el.groupId++;
                el.phone = Integer.toString(Integer.parseInt(el.phone) + 1);
                // The insert position comes from the incremented phone: if phone was "2" it
                // becomes "3", and the item lands at i+3. This position is not sorted.
                items.insertElementAt(item, i + Integer.parseInt(el.phone));
                return;
            }
            // skip the contacts of this group
            i += size;
        }
        // Nothing else makes the header: it is added, at the top, with the first conversation.
        addContact(MessengerStore.createEntry(title, null, Strings.sessionsGroupLabel, (byte) 1, false));
        addToFavorites(item);
    }

    /** Adds contact depending on the sync mode. */
    public final void addByMode(final Contact item) {
        try {
            String currentLocation = item.location;
            // split
            String list[] = TextUtils.splitTrimmed(currentLocation, ',');

            // empty group id
            if (list == null || list.length == 0) {
                // A location with no keys becomes emptyPlaceholder, the key of the ungrouped
                // header.
                item.location = AppConstants.emptyPlaceholder;// 0
            }
            if (syncMode == 1) {
                insertIntoGroups(item, false);
            } else if (syncMode == 2) {
                if (item.priority != 6) {
                    insertIntoGroups(item, false);
                }
            } else if (syncMode == 3) {
                insertIntoGroups(item, true);
            } else if (syncMode == 4) {
                if (item.priority != 6) {
                    insertIntoGroups(item, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Appends item. */
    public final void add(final Object item) {
        items.addElement(item);
        // focus index
        if (focusIndex < 0) {
            focusIndex = 0;
        }
    }

    /** Inserts item into given index. */
    public final void insert(final Object item, final int index) {
        // index must lie within 0..size(); otherwise Vector throws ArrayIndexOutOfBoundsException.
        items.insertElementAt(item, index);
        // focus index
        if (focusIndex < 0) {
            focusIndex = 0;
        }
    }

    /** Finds group by key. */
    public final Contact findByKey(String key) {
        try {
            Contact el = null;
            for (int i = 0; i < items.size(); i++) {
                el = (Contact) items.elementAt(i);
                // not group
                if (el.type != 1) {
                    continue;
                }
                // new size
                short size = el.groupId;
                // found
                if (el.email != null) {
                    // Only headers are compared; headers with a null email never match.
                    if (el.email.equals(key)) {
                        return el;
                    }
                }
                i += size; // 数下跳过组中的联系人个数，继续进行查找
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /** Finds contact by given identifier. 找到一样的联系人 */
    public final Contact findContactById(String itemID, boolean checkBuddies) {
        Contact el = null;
        // go through all items
        for (int i = 0; i < items.size(); i++) {
            el = (Contact) items.elementAt(i);
            // not group
            if (el.type != 1) {
                continue;
            }
            // new size
            short size = el.groupId;
            // check contacts
            if (checkBuddies && el.state == 4) {
                for (int j = i + 1; j < (i + 1 + size); j++) {
                    el = (Contact) items.elementAt(j);
                    if (el.text.equals(itemID)) {
                        return el;
                    }
                }
            }
            i += size; // 把组跳过去查找
        }
        return null;
    }

    /** Finds item. */
    public final Contact findByIdOrNickname(final String item, boolean checkAuthorization) {
        Contact el = null;
        int index = 0; // general group index
        int size = 0; // group size
        // go through all items
        for (int i = 0; i < items.size(); i++) {
            el = (Contact) items.elementAt(i);
            // not group
            if (el.type != 1) {
                continue;
            }
            // new size
            size = el.groupId;
            index = i;
            // Only state-2 headers are searched. With checkAuthorization, members match on text
            // exactly; otherwise they match on avatarUrl, ignoring case.
            if (el.state == 2) {
                // 找到组中这样的item
                for (int j = index + 1; j < (index + 1 + size); j++) {
                    el = (Contact) items.elementAt(j);
                    if (checkAuthorization) {
                        if (el.text.equals(item)) {
                            return el;
                        }
                    } else if (el.avatarUrl.toLowerCase().equals(item.toLowerCase())) {
                        return el;
                    }
                }
            }
            i += size;
        }
        return null;
    }

    /** Gets item. */
    public final Contact getAt(final int itemIndex) {
        // Locks the vector itself. removeGroup and removeGroupsOfType2 lock the tree instead, and
        // the other methods take no lock.
        synchronized (items) {
            if (itemIndex < 0 || items.size() == 0 || itemIndex >= items.size()) {
                return null;
            }
            return (Contact) items.elementAt(itemIndex);
        }
    }

    /** @return Item of type 3 with the given title, null otherwise. */
    public final Contact findGroupByName(final String title) {
        Contact el = null;
        for (int i = 0; i < items.size(); i++) {
            el = (Contact) items.elementAt(i);
            // Scans every item without skipping groups.
            if (el.type != 3) {
                continue;
            }
            // name is identical
            if (el.title.equals(title)) {
                return el;
            }
        }
        return null;
    }

    /** Removes contact from given groups. */
    public final void removeFromGroup(String key, byte priority) throws Exception {
        Contact el = null;
        // general group index
        for (int i = 0; i < items.size(); i++) {
            el = (Contact) items.elementAt(i);
            // not group
            if (el.type != 1) {
                continue;
            }

            // new size
            short size = el.groupId;
            if ((el.state == 2) && (size > 0)) {
                // go through all items
                for (int j = i + 1; j < (i + 1 + size); j++) {
                    Contact el2 = (Contact) items.elementAt(j);
                    if (el2.text.equals(key)) {// 将该联系人从该组中移除
                        items.removeElementAt(j);
                        el.groupId--;
                        // size shrinks with groupId so that the skip below still lands on the next
                        // header.
                        size--;
                        // decrease phone
                        if ((el2.kind == 9)
                                && (priority != 6)) {
                            // phone drops only for a kind-9 member when the given priority is not
                            // 6.
                            el.phone = Integer.toString(Integer.parseInt(el.phone) - 1);
                        }
                        // Modes 3 and 4 file a contact under a single group, so the first removal
                        // ends the search. Modes 1 and 2 go on only if location lists more than
                        // one group.
                        if (syncMode != 1 && syncMode != 2) {
                            return;
                        }
                        if ((el2.location == null)
                                || (el2.location.indexOf(',') == -1)) {
                            return;
                        }
                        break;
                    }
                }
            }
            // next item is group
            i += size;
        }
    }

    /** Removes contact from given groups. */
    public final void removeFromGroupByMimeType(final Contact item) {
        Contact el = null;
        // general group index
        for (int i = 0; i < items.size(); i++) {
            el = (Contact) items.elementAt(i);
            // not group
            if (el.type != 1) {
                continue;
            }

            // new size
            short size = el.groupId;
            if ((el.state == 1) && (size > 0)) {
                // go through all items
                for (int j = i + 1; j < (i + 1 + size); j++) {
                    Contact el2 = (Contact) items.elementAt(j);
                    // The first member whose mimeType equals item's, compared with ==, is the one
                    // removed from this group.
                    if (el2.mimeType == item.mimeType) {
                        items.removeElementAt(j);
                        el.groupId--;
                        // decrease phone
                        el.phone = Integer.toString(Integer.parseInt(el.phone) - 1);
                        return;
                    }
                }
            }
            // next item is group
            i += el.groupId;
        }
    }

    /** Removes item at given position if it is of type 3. */
    public final void removeGroupAt(final int groupPosition) {
        // Throws ArrayIndexOutOfBoundsException if groupPosition is out of range.
        Contact group = (Contact) items.elementAt(groupPosition);
        if (group.type == 3) {
            removeItem(group);
        }
    }

    /** Deletes contact. */
    public final void removeItem(final Contact item) {
        items.removeElement(item);
    }

    /** Deletes contact. */
    public final void removeMatching(final String key) {
        Contact el = null;
        // go through all contacts, backwards so that removals do not shift unvisited indexes
        for (int i = items.size() - 1; i >= 0; i--) {
            el = (Contact) items.elementAt(i);
            // An item matches when its key, expiry or badge equals the given key.
            if ((el.key != null) && (el.key.equals(key))) {
                // remove contact
                removeItem(el);
            }
            if ((el.expiry != null) && (el.expiry.equals(key))) {
                removeItem(el);
            }
            if ((el.badge != null) && (el.badge.equals(key))) {
                removeItem(el);
            }
        }
    }

    /** Removes all items. */
    public final void clearAll() {
        items.removeAllElements();
        scrollIndex = 0;
        // -1 means nothing is focused.
        focusIndex = -1;
    }

    /** @return Number of items. */
    public final int size() {
        return items.size();
    }

    /** Sets visibility of all groups. */
    public final void setAllVisible(final boolean shouldBeShown)
            throws Exception {
        Contact el = null;
        // general group index
        for (int i = 0; i < items.size(); i++) {
            el = (Contact) items.elementAt(i);
            // not group
            if (el.type != 1) {
                continue;
            }
            // set visibility
            el.online = shouldBeShown;

            // skip the contacts of this group
            i += el.groupId;
        }
        focusIndex = 0;
        scrollIndex = 0;
    }

    /** Removes group and move all inside unassigned. */
    private boolean removeGroupAndMove(String title) throws Exception {
        Contact el = null;
        int index = 0;                      //general group index
        int size = 0;                       //group size
        boolean inserted = false;           //unassigned group
        // 查找出要移除的组
        for (int i = 0; i < items.size(); i++) {
            // go through all items
            el = (Contact) items.elementAt(i);
            // not group
            if (el.type != 1) {
                continue;
            }
            // new size and index
            size = el.groupId;
            index = i;
            if (el.email != null) {
                if (el.email.equals(title)) {
                    // remove group
                    items.removeElement(el);
                    // This compares content, so it holds for any title equal to
                    // AppConstants.emptyPlaceholder.
                    if (AppConstants.emptyPlaceholder.equals(title)){//"0"
                        inserted = true;
                    }

                    // collect items
                    Vector itms = new Vector();
                    // 移除指定组中的全部联系人
                    while (size != 0) {
                        // remove item
                        Contact contactE = (Contact) items.elementAt(index);

                        items.removeElementAt(index);
                        size--;

                        //若该联系人存在2个的组，就不需要放到“未分组”的组中
                        if (contactE.location.indexOf(",") != -1) {
                            String[] list;
                            list = TextUtils.splitTrimmed(contactE.location, ',');
                            StringBuffer sb = new StringBuffer();
                            for (int ls = 0; ls < list.length; ls++) {
                                // exclude the removed group
                                if (!list[ls].equals(title)) {
                                    sb.append(list[ls]);
                                    sb.append(",");
                                }
                            }
                            contactE.location = sb.toString();
                            // Drops the trailing comma added by the loop above.
                            contactE.location = contactE.location.substring(0,
                                    contactE.location.length() - 1);  //移除最后一个","

                            MainScreen.settings.saveContact(contactE);
                            continue;
                        }

                        if (findByKey(AppConstants.emptyPlaceholder) == null
                                ) {
                            inserted = true;
                        }

                        // Members with no other group move to the ungrouped header.
                        contactE.location = AppConstants.emptyPlaceholder;
                        // add to temp items
                        itms.addElement(contactE);
                    }

                    // The ungrouped header must exist before re-inserting, because
                    // insertIntoGroups looks it up by key.
                    if (inserted) {
                        //创建“未分组”的组
                        Contact grop = MessengerStore.createEntry(AppConstants.emptyPlaceholder, AppConstants.encodedKeyB, AppConstants.defaultGroupName, (byte) 2, false);
                        addContact(grop);
                        if (syncMode == 1) {
                            MainScreen.settings.saveGroup(grop);
                        }
                    }

                    // insert all items
                    for (int ic = 0; ic < itms.size(); ic++) {
                        // get item
                        Contact contactEE = (Contact) itms.elementAt(ic);
                        insertIntoGroups(contactEE, false);

                        if (syncMode == 1) {
                            MainScreen.settings.saveContact(contactEE);
                        }
                    }
                    // recycle
                    itms.removeAllElements();
                    // true if the ungrouped header was created, or if the removed group was the
                    // ungrouped one itself.
                    return inserted;
                }
            }
            // next is group
            i += size;
        }

        return false;
    }

    /** Removes group and move all inside unassigned. */
    public final synchronized boolean removeGroup(final String key) {
        try {
            Contact group = findByKey(key);
            if (group == null) {
                return false;
            }
            // remove group
            return removeGroupAndMove(key);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Removes groups with state 2 and all contacts inside. */
    public final synchronized void removeGroupsOfType2() {
        Contact el = null;
        int index = 0;                      //general group index
        int size = 0;                       //group size
        for (int i = 0; i < items.size(); i++) {
            // go through all items
            el = (Contact) items.elementAt(i);
            // A null element stops the whole scan.
            if (el == null) {
                return;
            }
            // not group
            if (el.type != 1) {
                continue;
            }
            // new size and index
            size = el.groupId;
            index = i;
            // i steps back so that after i++ it equals index. Once the header and its members are
            // removed, index holds the next header.
            if (el.state == 2) {
                // remove group
                items.removeElement(el);
                // decrease one
                i--;
                // go through all inside
                while (size != 0) {
                    // get item
                    Contact item = (Contact) items.elementAt(index);
                    // remove item
                    items.removeElementAt(index);
                    // decrease
                    size--;
                }
            } else {
                // next is group
                i += size;
            }
        }
    }
}
