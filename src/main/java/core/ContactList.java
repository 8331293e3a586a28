package core;

import app.messenger.MessengerScreen;
import java.util.Vector;
import ui.ContactListPanel;
import ui.UiState;

public final class ContactList {
  public byte kind;
  public byte mode;
  public int cursor = 0;
  public int offset;
  public int pages = 1;
  public int total;
  public Vector items;

  public ContactList(byte kind, byte mode) {
    this.kind = kind;
    this.mode = mode;
    items = new Vector();
  }

  public final void addItem(UiState item) {
    //number of rows taken by an icon-style item
    if (item.style == 5) { 
      int iconHeight = item.icon.getHeight();
      // Ceiling division gives the rows an icon spans. For example, an icon height of 25 with a
      // rowHeight of 10 gives 3 pages, and a height of 20 gives 2.
      if (iconHeight % ContactListPanel.rowHeight != 0) pages = (iconHeight / ContactListPanel.rowHeight) + 1;
      else pages = iconHeight / ContactListPanel.rowHeight;
    }

    if (offset < 0) offset = 0;
    if (items.size() == 0) {
      items.addElement(item);
      return;
    }
    UiState data;
    int children;
    for (int r = 0; r < items.size(); r++) {
      data = (UiState) items.elementAt(r);
      children = data.timeout;
      //only top level entries
      if (data.kind == 1) {
        // An item already in the list, or a style 4 entry with the same hint, is left out so no
        // duplicate is added.
        if (data == item) break;
        if (data.style == 4 && item.style == 4) {
          if (data.hint.equals(item.hint)) break;
        }
        if (isBefore(data, item)) {
          // The list is flat: each top level entry (kind 1) is followed by its timeout children.
          // Adding children here, plus the loop's r++, jumps to the next top level entry.
          r += children;
          //insert at end of all groups
          if (r == items.size() - 1) {
            items.insertElementAt(item, items.size());
            return;
          }
          continue;
        } else {
          items.insertElementAt(item, r); //insert before the first entry sorting after it
          return;
        }
      }
    }
  }

  //sorts by style, then by caption
  private static boolean isBefore(UiState conv1, UiState conv2) {
    if (conv1.style == conv2.style) {
		String string1 = conv1.caption;
		String string2 = conv2.caption;
		// Null captions become "1" and "2". When both are null, the first one sorts first.
		if (string1 == null) string1 = "1";
		if (string2 == null) string2 = "2";
		if (string1.compareTo(string2) < 0) return true;
		else return false; 
    } else if (conv1.style < conv2.style) return true;
    return false;
  }

  //removes elements marked for removal and resets group counters
  public final void removeMarked() {
    // Walking backwards means a removal only shifts elements that have already been visited.
    for (int i = items.size() - 1; i >= 0; i--) {
      UiState el = (UiState) items.elementAt(i);
      //remove deleted items
      if (el.kind == 2) {
        items.removeElementAt(i);
      //reset child count and counter for groups
      } else if (el.kind == 1) {
        // timeout and iconName are recounted from zero by later addToGroup calls. iconName must
        // stay a decimal string for Integer.parseInt.
        el.timeout = 0;
		el.iconName = "0";
      }
    }
  }

  //add item to group list, based on its "group" child attribute
  //items with multiple group tags are added to each listed group
  public final void addToGroup(UiState item, boolean groupById) throws Exception {
    try {
	  String type = item.path;
	  if (offset < 0) offset = 0;
      UiState gr;
      int children;
      UiState group;
      String idName = type; 
      if (groupById) {
	      //check if it is offline
		  if (item.columns == 6) idName = "groupofflineid";
	      else idName = "grouponlineid";
	  }
	  // A comma separated path puts the item into every listed group. For example, "a,b" adds it
	  // under both a and b.
	  String[] ids = TextUtil.splitTrimmed(idName, ',');
      for (int i = 0; i < ids.length; i++) {
        String id = ids[i];
        for (int j = 0; j < items.size(); j++) {
          gr = (UiState) items.elementAt(j);
          if (gr.kind == 1) {
            children = gr.timeout;
            if (id.equals(gr.subtitle)) {
              if (children != 0) {
                // A group's children sit at j+1 through j+children. The item goes before the first
                // child that does not sort before it.
                for (int k = j + 1; k < j + 1 + children; k++) {
                  group = (UiState) items.elementAt(k);
                  //don't add existing
                  if (item == group) return;
                  if (!isBeforeByType(group, item)) {
                    items.insertElementAt(item, k);
                    break;
                  }
                  else {
                    // The last child was also before the item, so the item is appended right after
                    // the group's block.
                    if (k == (j + children)) {//insert at end of the group
                      items.insertElementAt(item, j + 1 + children);
                      break;
                    }
                    continue;
                  }
                }
              }
              else items.insertElementAt(item, j + 1);
              //increase child count on parent group object
              gr.timeout = (short) (children + 1);
              //increase the group conversation count (on icon attribute) if not offline group
              if (item.columns != 6) {
				  // Offline items are not counted in iconName. A non-numeric iconName throws here,
				  // and the catch below ends the add quietly.
				  int c = Integer.parseInt(gr.iconName);
                gr.iconName = Integer.toString(c + 1);
			 }
              break;
            } else
              j += children;
          }
        }
      }
	} catch (Exception e) {}
  }

  //sorts items in the same group by type, then by port value
  private static boolean isBeforeByType(UiState item1, UiState item2) {
    byte type1 = item1.columns, type2 = item2.columns;
	// Level 9 items that are not offline compare as type 0, so they sort ahead of the other types.
	if ((item1.level == 9) && (item1.columns != 6)) type1 = 0; //level 9 items that are not offline sort as online
	if ((item2.level == 9) && (item2.columns != 6)) type2 = 0; //level 9 items that are not offline sort as online
    if (type1 == type2) {
	  //sort in alphabetical order
		String string1 = item1.port;
		String string2 = item2.port;
		// Null ports become "1" and "2", the same rule as for captions.
		if (string1 == null) string1 = "1";
		if (string2 == null) string2 = "2";
		if (string1.compareTo(string2) < 0) return true;
		else return false; 
    } else if (type1 < type2)
      return true;
    return false;
  }

  //adds item to top level group(s)
  public final void addByMode(UiState item) {
	try {
		String path = item.path;
		String[] ids = TextUtil.splitTrimmed(path, ',');
		// An empty path is replaced with the default group id.
		if ((ids == null) || (ids.length == 0)) item.path = AppConfig.zeroString;
		//sort mode decides how the item is grouped
		if (mode == 1) addToGroup(item, false);
		else if (mode == 2) {
			if (item.columns != 6) addToGroup(item, false);
		} else if (mode == 3) addToGroup(item, true);
		else if (mode == 4) {
			if (item.columns != 6) addToGroup(item, true);
		}
    } catch (Exception e) {}
  }

  //adds item to end of internal data vector
  public final void addElement(Object item) {
    items.addElement(item);

      if (offset < 0) offset = 0;
  }

  //adds item to internal data vector
  public final void insertElement(Object item, int position) {
    items.insertElementAt(item, position);
    if (offset < 0) offset = 0;
  }
  
  //finds top level entry by id
  public final UiState findItem(String id) {
    UiState item;
    try {
        int children;
        for (int i = 0; i < items.size(); i++) {
          item = (UiState) items.elementAt(i);
          if (item.kind == 1) {
            //groups
            children = item.timeout;
            // Only top level entries are matched, and their children are skipped. A child never
            // matches, even if its subtitle equals the id.
            if ((item.subtitle != null)) {
              if (item.subtitle.equals(id)) return item;
            }
            i += (children);
          }
        }
      return null;
    } catch (Exception e) {
      return null;
    }
  }

  //finds screen Item element in group
  public final UiState findById(String id, boolean contact) {
    UiState item;
    int children;
    for (int i = 0; i < items.size(); i++) {
      item = (UiState) items.elementAt(i);
      if (item.kind == 1) {
        children = item.timeout;
        if ((contact && (item.style == 4)) || (!contact && (item.style == 3))) {
          for (int j = i + 1; j < i + 1 + children; j++) {
            item = (UiState) items.elementAt(j);
            if (item.label.equals(id)) return item;
          }
        }
        i += children;
      }
    }
    return null;
  }

  //finds screen Item for domain
  public final UiState findNode(String value, boolean label) {
	UiState item;
    int children;
    for (int i = 0; i < items.size(); i++) {
      item = (UiState) items.elementAt(i);
      if (item.kind == 1) {
        children = item.timeout;
        if (item.style == 2) {
		      for (int g = i + 1; g < i + 1 + children; g++) {
		        item = (UiState) items.elementAt(g);
	        if (label) {
	          if (item.label.equals(value)) return item;
            } else {
              if (item.url.equals(value)) return item;
          }
		      }          
        }
        i += children;
      }
    }
    return null;
  }

  //retrieves screen Item at index
  public final UiState getItem(int index) {
    // Locking items here only covers other code that also locks on items.
    synchronized (items) {
	  if (index < 0) return null;
	  else if (items.size() == 0) return null;
      else if (index >= items.size()) return null;
      return (UiState) items.elementAt(index);
    }
  }

  //returns group item
  public final UiState findGroup(String group) {
    for (int i = 0; i < items.size(); i++) {
      UiState item = (UiState) items.elementAt(i);
      if (item.kind == 3) {
        if (item.title.equals(group)) return item;
      }
    }
    return null;
  }

  //removes member from top level group item
  public final void removeMember(String id) {
    UiState item;
    int children;
    for (int i = 0; i < items.size(); i++) {
      item = (UiState) items.elementAt(i);
      if (item.kind == 1) {
        children = item.timeout;
        if ((item.style == 3) && (children > 0)) {
          for (int m = i + 1; m < i + 1 + children; m++) {
            UiState member = (UiState) items.elementAt(m);
            if (member.label.equals(id)) {
              items.removeElement(member);
              // Keeps the parent's child count equal to the number of children that remain.
              item.timeout--;
              return;
            }
          }
        }
        i += children;
      }
    }
  }
  
  //removes item from domain groups
  public final void removeChild(String id, byte type) throws Exception {
    UiState item;
    int children;

    //remove from root child nodes
    for (int i = 0; i < items.size(); i++) {
      item = (UiState) items.elementAt(i);
      if (item.kind == 1) {
        children = item.timeout;
        if ((item.style == 2) && (children > 0)) {
          for (int m = i + 1; m < i + 1 + children; m++) {
            UiState member = (UiState) items.elementAt(m);
            if (member.label.equals(id)) {
              items.removeElement(member);
              item.timeout--;
              // Lowering the local count as well keeps the i += children skip correct after the
              // removal.
              children--;
              //decrease group counter
              if ((member.level == 9) && (type != 6)) {
                int unread = Integer.parseInt(item.iconName);
                item.iconName = Integer.toString(unread - 1);
              }
              //get out of for loop
              if ((mode == 1) || (mode == 2)) {
				//these items do not reference a single group
				if (member.path != null) { 
					// In modes 1 and 2, a member whose path lists several groups leaves only this
					// group's loop. The scan then goes on, so the member is also removed from the
					// other groups.
					if (member.path.indexOf(',') != -1) break;
				}  
		      }
              return;
            }
          }
        }
        i += children;
      }
    }
  }

  //removes item from screen
  public final void removeAt(int index) {
    UiState item;
    item = (UiState) items.elementAt(index);
    // Only kind 3 entries are removed by index. Other kinds are left in place.
    if (item.kind == 3) remove(item);
  }

  //removes item from screen
  public final void remove(UiState el) {
    items.removeElement(el);
  }

  //removes item from screen
  public final void removeByTag(String tag) {
    for (int i = 0; i < items.size(); i++) {
      UiState item = (UiState) items.elementAt(i);
      if (item.description != null) {
        if (item.description.equals(tag)) {
          remove(item);
          i--;
        }
      }
    }
  }

  //removes all elements
  public final void clear() {
    items.removeAllElements();
    cursor = 0;
    // The offset of -1 marks an empty list. The add methods clamp it back to 0.
    offset = -1;
  }

  //returns size of data buffer
  public final int size() {
    return items.size();
  }
  
  //sets the flag on every top level entry
  public final void setExpanded(boolean expand) throws Exception {
    UiState item;
    for (int i = 0; i < items.size(); i++) {
      item = (UiState) items.elementAt(i);
      if (item.kind == 1) {
        UiState group = item;
        // Only top level entries are set. Children keep their own flag.
        item.visible = expand;
        i += group.timeout;
      }
    }
    // Cursor and offset go back to the top because the visible rows change.
    offset = 0;
    cursor = 0;
  }
  
  //removes a top level entry, and depending
  //on the entry's child count, removes all of
  //the group's children as well
  private boolean removeEntry(String jid) throws Exception {
    UiState group = null; 
	boolean addHeader = false;
    Vector addList;
    int children;
    for (int i = 0; i < items.size(); i++) {
      group = (UiState) items.elementAt(i);
      if (group.kind == 1) {
        children = group.timeout;
        if (group.subtitle != null) {
          if (group.subtitle.equals(jid)) {
            items.removeElement(group);
            // This compares content, so it holds for any id equal to AppConfig.zeroString.
            if (AppConfig.zeroString.equals(jid)) addHeader = true;
            addList = new Vector();
            // Once the group is removed, its children move up one place at a time into index i.
            while (children != 0) {  
              //remove the element from view
              UiState item = (UiState) items.elementAt(i);
              items.removeElement(item);
              //one child less to remove
              children--;
              //drop this group from the item's group list;
              //items left without a group move to the default group
              if (item.path.indexOf(",") != -1) {
                // The deleted group is dropped from the item's group list. For example, "a,b,c"
                // without b first builds "a,c,".
                String[] adrs = TextUtil.splitTrimmed(item.path, ',');
                StringBuffer value = new StringBuffer();
                for (int m = 0; m < adrs.length; m++) {
                  if (!adrs[m].equals(jid)) {
                    value.append(adrs[m]);
                    value.append(',');
                  }
                }
                item.path = value.toString();
                //remove last comma
                item.path = item.path.substring(0, item.path.length() - 1);
                MessengerScreen.prefs.remove(item);
              } else {
                // An item that had only this group moves to the default group. The header for that
                // group is created once if it does not exist yet.
                if (findItem(AppConfig.zeroString) == null) addHeader = true;
				//item had only this group
                item.path = AppConfig.zeroString;
                addList.addElement(item);
              }
            }
            // The default group must exist before the orphaned items are added to it.
            if (addHeader) {
              UiState ungroupped = AccountCache.newGroup(AppConfig.zeroString, AppConfig.mainDomainName, AppConfig.mainDomainPrefix, (byte) 2, false);
              addItem(ungroupped);
              if (mode == 1) MessengerScreen.prefs.addByMode(ungroupped);
            }
            // These items are added only after the scan is finished, because adding while removing
            // would shift the indexes being walked.
            for (int u = 0; u < addList.size(); u++) {
              UiState contact = (UiState) addList.elementAt(u);  
              addToGroup(contact, false);
              if (mode == 1) MessengerScreen.prefs.remove(contact);
            }
            addList.removeAllElements();
            return addHeader;
          }
        }
    
        //skip the group's children
        i += children;    
      }
    }
    return false;
  }

  //deletes info from internal data structures
  public final synchronized boolean deleteItem(String jid) {
    try {
      UiState item;
      item = findItem(jid);

	  if (item == null) return false;
	  return removeEntry(jid);
    } catch (Exception ignored) {ignored.printStackTrace();return false;}
  }

  //removes all domain based top level groups
  public final synchronized void removeGroups() {
    UiState item;
    int children;
    for (int i = 0; i < items.size(); i++) {
      item = (UiState)items.elementAt(i);
      if (item == null) return;
      if (item.kind == 1) {
        children = item.timeout;
        if (item.style == 2) {
          items.removeElement(item);
          // Each removal shifts the next child into index i.
          for (int m = 0; m < children; m++) {
            //remove children from view
            item = (UiState)items.elementAt(i);
            items.removeElement(item);
          }
          //stay at the same index
          i--;
        } else i += children;
      }
    }
  }
}
