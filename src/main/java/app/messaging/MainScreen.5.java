package app.messaging;

import core.CommandDispatcher;
import core.ContactTree;
import core.MessengerController;
import core.MessengerStore;
import core.RequestDispatcher;
import core.Strings;
import core.Views;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import ui.Contact;
import ui.ContactListView;
import ui.FormCanvas;
import ui.MainCanvas;
import ui.MenuPanel;
import ui.MessageReader;

public final class MainScreen
	extends MainCanvas
	implements Runnable,
		   CommandListener
{
	/**
	 * State stack. Each element is a Byte and the current state is lastElement; peekState locks on
	 * this Vector.
	 */
	public static Vector items2;
	public static MenuPanel screen;
	public static MessengerStore settings;
	public static MessengerController session;
	private Object contactAddress;
	private String pendingTitle;
	private String displayName;
	private String pendingLabel;
	private byte commandCode;
	private Object pendingData;

	private Displayable currentDisplayable;

	private Contact activeChat;
	private long lastTime = 0L;
	MessageReader canvasView;
	private CommandDispatcher chatSession;
	public static RequestDispatcher app;
	public static String statusText = "";

	// Handles the popup menus and choices of the contact list view.
	private void handleListEvent(int event, Object data) throws Exception
	{
		ContactListView listView = (ContactListView)getView(Views.CONTACT_LIST);
		if(event == 9) {
			Contact contact;
			// Statuses 4 and 6 get the full menu, with 6 dropping SEND_MESSAGE. Status 8 gets the
			// unblock menu. Any other status leaves options null, and that null is passed to
			// showPopup.
			if((contact = listView.selectedContact).kind == 9) {
				byte status = statusOf(contact);
				String options[] = null;
				if(status != 4 && status != 6) {
					if(status == 8) {
						Vector items;
						(items = new Vector()).addElement(Strings.CONTACT_INFO);
						// avatarUrl is dereferenced here without a null check, so it must be
						// non-null whenever spaceLinks is on.
						if(settings.spaceLinks && contact.avatarUrl.endsWith("msn.cn"))
							items.addElement(Strings.VIEW_SPACE);
						if(contact.pageUrl != null && settings.synced)
							items.addElement(Strings.VIEW_PAGE);
						items.addElement(Strings.DELETE_CONTACT);
						items.addElement(Strings.UNBLOCK_CONTACT);
						if(settings.serverNicknames)
							items.addElement(Strings.RENAME_CONTACT);
						if(contact.customName != null && contact.customName.length() != 0)
							items.addElement(Strings.CLEAR_NICKNAME);
						options = new String[items.size()];
						items.copyInto(options);
					}
				} else {
					Vector items = new Vector();
					if(status != 6)
						items.addElement(Strings.SEND_MESSAGE);
					items.addElement(Strings.CONTACT_INFO);
					if(settings.spaceLinks && contact.avatarUrl.endsWith("msn.cn"))
						items.addElement(Strings.VIEW_SPACE);
					if(contact.pageUrl != null && settings.synced)
						items.addElement(Strings.VIEW_PAGE);
					items.addElement(Strings.DELETE_CONTACT);
					items.addElement(Strings.BLOCK_CONTACT);
					items.addElement(Strings.REMOVE_AND_BLOCK);
					if(contact.phone != null)
						items.addElement(Strings.CALL_PHONE);
					if(settings.serverNicknames)
						items.addElement(Strings.RENAME_CONTACT);
					if(contact.customName != null && contact.customName.length() != 0)
						items.addElement(Strings.CLEAR_NICKNAME);
					// QUICK_MESSAGE and MARK_CONTACT are offered only when priority is not 6,
					// flags is not 1 and hasZwpGroup is set.
					if(contact.priority != 6 && contact.flags != 1 && settings.hasZwpGroup) {
						items.addElement(Strings.QUICK_MESSAGE);
						items.addElement(Strings.MARK_CONTACT);
					}
					options = new String[items.size()];
					items.copyInto(options);
				}
				screen.showPopup(options, contact);
				screen.setListShown(true);
			} else if(contact.kind == 16) {
				Vector items = new Vector();
				items.addElement(Strings.SEND_MESSAGE);
				items.addElement(Strings.DELETE_GROUP);
				String options[] = new String[items.size()];
				items.copyInto(options);
				screen.showPopup(options, contact);
				screen.setListShown(true);
			} else if(contact.kind == 8) {
				// For kind 8, options is a String[][] whose index 1 holds the menu label. Rows
				// with a null label are left out of the popup.
				String choices[][] = (String[][])contact.options;
				Vector items = new Vector();
				for(int i = 0; i < choices.length; i++) {
					if(choices[i][1] != null)
						items.addElement(choices[i][1]);
				}
				String options[] = new String[items.size()];
				items.copyInto(options);
				screen.showPopup(options, contact);
				screen.setListShown(true);
			}
			return;
		}
		if(event == 15) {
			Contact contact;
			if((contact = listView.selectedContact) == null)
				return;
			ContactListView.resetScroll();
			// The popup is hidden only when one is open and state 12 is on top of the stack.
			if(screen.getListData() != null && peekState() == 12)
				screen.setListShown(false);
			if(contact.kind == 9)
				listView.showTooltip(contact, 3000);
			return;
		}
		if(event == 10) {
			String choice = (String)data;
			Contact contact;
			// The contact stored with an open popup takes precedence over the list's current
			// selection, so the choice acts on the contact the popup was opened for.
			if(screen.getListData() != null)
				contact = (Contact)screen.getListData();
			else
				contact = listView.selectedContact;
			if(choice.equals(Strings.CONTACT_INFO)) {
				enterState((byte)0, (byte)22, contact);
			} else if(choice.equals(Strings.VIEW_SPACE)) {
				// The template must contain "%s", which is replaced by the contact's avatarUrl.
				// Without it, indexOf returns -1 and substring(0, -1) throws. For example,
				// template "a%sb" with avatarUrl "c" gives "acb", and the text after the marker
				// starts at index + 2.
				String url = settings.spaceUrlTemplate.substring(0, settings.spaceUrlTemplate.indexOf("%s"))
						+ contact.avatarUrl
						+ settings.spaceUrlTemplate.substring(settings.spaceUrlTemplate.indexOf("%s") + 2);
				enterState((byte)2, (byte)65, null);
				createTextBox(url, null, (byte)0, commandsFor((byte)65));
				screen.showView(Views.PAGE_VIEW);
			} else if(choice.equals(Strings.DELETE_CONTACT)) {
				screen.showMessage(Strings.DELETE_CONTACT, Strings.CONFIRM_DELETE + contact.displayName + "'?",
						Strings.OK, Strings.CANCEL, -1, contact);
			} else if(choice.equals(Strings.REMOVE_AND_BLOCK)) {
				screen.showMessage(Strings.REMOVE_AND_BLOCK, Strings.CONFIRM_REMOVE_AND_BLOCK + contact.displayName + "'?",
						Strings.OK, Strings.CANCEL, -1, contact);
			} else if(choice.equals(Strings.BLOCK_CONTACT)) {
				screen.showMessage(Strings.BLOCK_CONTACT, Strings.CONFIRM_BLOCK + contact.displayName + "'?",
						Strings.OK, Strings.CANCEL, -1, contact);
			} else if(choice.equals(Strings.UNBLOCK_CONTACT)) {
				screen.showMessage(Strings.UNBLOCK_CONTACT, Strings.CONFIRM_UNBLOCK + contact.displayName + "'?",
						Strings.OK, Strings.CANCEL, -1, contact);
			} else if(choice.equals(Strings.VIEW_PAGE)) {
				enterState((byte)2, (byte)65, null);
				createTextBox(contact.pageUrl, null, (byte)0, commandsFor((byte)65));
				screen.showView(Views.PAGE_VIEW);
				// Opening the page resets the contact's pending update count to "0".
				contact.pageUpdates = "0";
			} else if(choice.equals(Strings.CALL_PHONE)) {
				boolean opened;
				// When platformOpen returns false, this falls through to the final return with no
				// message shown.
				if(opened = platformOpen(contact.phone, true)) {
					screen.showMessage(null, Strings.CALLING + contact.phone, null, null, 5000, null);
					return;
				}
			} else if(choice.equals(Strings.SEND_MESSAGE)) {
				// Sending needs both a list selection and a type-2 contact. A kind-9 contact can
				// be chatted with only when flags is 0 and it is not one's own address.
				if(listView.selectedContact != null && contact.type == 2) {
					if(contact.kind == 9) {
						if(contact.avatarUrl != null && contact.avatarUrl.equals(settings.ownAddress))
							screen.showMessage(null, Strings.SELF_NOT_ALLOWED, null, null, 3000, null);
						else if(contact.flags == 0)
							getDisplay().setCurrent(createTextBox(Strings.CHAT, "", (byte)0, contact));
						else
							screen.showMessage(null, Strings.CONTACT_BLOCKED, null, null, 3000, null);
					} else if(contact.kind == 16) {
						activeChat = settings.findGroup(contact.groupId, true);
						enterState((byte)0, (byte)35, activeChat);
					}
				}
			} else if(choice.equals(Strings.DELETE_GROUP)) {
				settings.removeContact(contact, true);
				listView.refresh();
				// Re-dispatches event 15 so the selection handling runs again on the refreshed
				// list.
				handleEvent((byte)15, null);
			} else if(choice.equals(Strings.INFO_LINK)) {
				enterState((byte)2, (byte)65, null);
				createTextBox(settings.infoUrl, null, (byte)0, commandsFor((byte)65));
				screen.showView(Views.PAGE_VIEW);
			} else if(choice.equals(Strings.ACCOUNT_SERVICES)) {
				enterState((byte)0, (byte)54, null);
			} else if(choice.equals(Strings.PREFERENCES)) {
				enterState((byte)0, (byte)29, null);
			} else if(choice.equals(Strings.ADD_CONTACT)) {
				enterState((byte)0, (byte)25, null);
			} else if(choice.equals(Strings.CONTACT_REQUESTS)) {
				enterState((byte)0, (byte)49, null);
			} else if(choice.equals(Strings.HOME_PAGE)) {
				enterState((byte)2, (byte)65, null);
				createTextBox(settings.homeUrl, null, (byte)0, commandsFor((byte)65));
				screen.showView(Views.PAGE_VIEW);
			} else if(choice.equals(Strings.ACCOUNT_INFO)) {
				enterState((byte)0, (byte)27, null);
			} else if(choice.equals(Strings.SYNC_CONTACTS)) {
				screen.showMessage(Strings.SYNC_CONTACTS, Strings.SYNC_CONFIRM, Strings.OK, Strings.CANCEL, -1, contact);
			} else if(choice.equals(Strings.SEND_MESSAGE)) {
				if(listView.selectedContact != null && contact.type == 2) {
					if(contact.kind == 9) {
						if(contact.avatarUrl != null && contact.avatarUrl.equals(settings.ownAddress))
							screen.showMessage(null, Strings.SELF_NOT_ALLOWED, null, null, 3000, null);
						else if(contact.flags == 0)
							getDisplay().setCurrent(createTextBox(Strings.CHAT, "", (byte)0, contact));
						else
							screen.showMessage(null, Strings.CONTACT_BLOCKED, null, null, 3000, null);
					} else if(contact.kind == 16) {
						activeChat = settings.findGroup(contact.groupId, true);
						enterState((byte)0, (byte)35, activeChat);
					}
				}
			} else if(choice.equals(Strings.VIEW_ALL)) {
				// List modes above 2 are the online-only forms of modes 1 and 2, offset by 2.
				// VIEW_ALL turns 3 into 1 (flat list) and 4 into 2 (grouped), and VIEW_ONLINE does
				// the reverse. Any other resulting mode leaves the list contents unchanged.
				if(settings.getListMode() > 2) {
					settings.setListMode((byte)(settings.getListMode() - 2));
					switch(settings.getListMode()) {
						case 1:
							listView.setContacts(settings.getContactList());
							break;
						case 2:
							listView.setContacts(settings.groupedView(settings.getGroups()));
							break;
						default:
							break;
					}
				}
			} else if(choice.equals(Strings.VIEW_ONLINE)) {
				// Both online-only modes (3 and 4) are filled from compactView, whichever base
				// mode they came from.
				if(settings.getListMode() < 3) {
					settings.setListMode((byte)(settings.getListMode() + 2));
					listView.setContacts(settings.compactView(settings.getGroups()));
				}
			} else if(choice.equals(Strings.TOOL_BROWSER)) {
				enterState((byte)0, (byte)81, null);
			} else if(choice.equals(Strings.TOOL_FILES)) {
				enterState((byte)0, (byte)15, null);
			} else if(choice.equals(Strings.TOOL_OPTIONS)) {
				enterState((byte)0, (byte)82, null);
			} else if(choice.equals(Strings.HELP)) {
				enterState((byte)0, (byte)4, null);
			} else if(choice.equals(Strings.SIGN_OUT)) {
				screen.showMessage(Strings.SIGN_OUT_TITLE, Strings.SIGN_OUT_CONFIRM, Strings.OK, Strings.CANCEL, -1, null);
			} else if(choice.equals(Strings.EXIT)) {
				screen.showMessage(Strings.EXIT_TITLE, Strings.EXIT_CONFIRM, Strings.OK, Strings.CANCEL, -1, null);
			} else if(choice.equals(Strings.QUICK_MESSAGE)) {
				if(contact.avatarUrl != null && contact.avatarUrl.equals(settings.ownAddress)) {
					screen.showMessage(null, Strings.SELF_NOT_ALLOWED, null, null, 3000, null);
					return;
				}
				session.sendMessage(contact, null, Strings.QUICK_MESSAGE_TEXT, null, "0");
			} else if(choice.equals(Strings.MARK_CONTACT)) {
				if(contact.avatarUrl != null && contact.avatarUrl.equals(settings.ownAddress)) {
					screen.showMessage(null, Strings.SELF_NOT_ALLOWED, null, null, 3000, null);
					return;
				}
				session.peers.select(contact.avatarUrl);
				// The alert count is cleared only while alertIndex has not passed alertCount.
				if(screen.alertCount > 0 && screen.alertIndex <= screen.alertCount)
					screen.alertCount = 0;
				if(settings.hasZwpGroup) {
					enterState((byte)3, (byte)64, null);
					createTextBox(settings.zwpUrl, null, (byte)0, commandsFor((byte)64));
				}
			} else if(choice.equals(Strings.RENAME_CONTACT)) {
				enterState((byte)0, (byte)55, contact);
			} else if(choice.equals(Strings.CLEAR_NICKNAME)) {
				// With server nicknames, the clear is sent as an empty name. Otherwise the
				// nickname is dropped locally, displayName falls back to name, and the contact is
				// saved.
				if(settings.serverNicknames) {
					session.setCustomName("", contact.id);
					screen.showMessage(null, Strings.REQUEST_SENT, null, null, 3000, null);
				} else {
					contact.customName = null;
					contact.displayName = contact.name;
					postEvent((byte)13, null);
					settings.updateContact(contact);
				}
			} else if(choice.equals(Strings.MY_STATUS)) {
				enterState((byte)0, (byte)23, null);
			} else if(choice.equals(Strings.MENU)) {
				enterState((byte)3, (byte)59, null);
			} else if(choice.equals(Strings.MY_PROFILE)) {
				enterState((byte)0, (byte)80, null);
			} else if(contact.type == 2 && contact.kind == 8) {
				runContactOption(choice, contact);
			}
			return;
		}
		if(event == 13) {
			// args: dialog title, confirmed flag, contact
			Object args[];
			// args is {dialog title, Boolean confirmed, contact}. Nothing happens unless the
			// dialog was confirmed, and the action is chosen by comparing the title with the
			// Strings constants.
			if(((Boolean)(args = (Object[])data)[1]).booleanValue()) {
				if(args[0].equals(Strings.DELETE_CONTACT)) {
					Contact contact = (Contact)args[2];
					session.sendContactCommand(contact.id, "delete");
					screen.showMessage(null, Strings.REQUEST_SENT, null, null, 3000, null);
				} else if(args[0].equals(Strings.SYNC_CONTACTS)) {
					executeConfirmed();
				} else if(args[0].equals(Strings.EXIT_TITLE)) {
					// The flag is set before signOut runs, then state 18 is entered. Sign-out
					// below does the same with its own flag and state 19.
					settings.exitRequested = true;
					session.signOut();
					enterState((byte)0, (byte)18, null);
				} else if(args[0].equals(Strings.SIGN_OUT_TITLE)) {
					settings.signOutRequested = true;
					session.signOut();
					enterState((byte)0, (byte)19, null);
				} else {
					Contact contact;
					// In this branch args[2] must be a Contact with a non-null avatarUrl. Acting
					// on one's own address is refused before any command is sent.
					if((contact = (Contact)args[2]).avatarUrl.equals(settings.ownAddress)) {
						screen.showMessage(Strings.NOTICE_TITLE, Strings.SELF_NOT_ALLOWED, null, null, 3000, null);
						return;
					}
					if(args[0].equals(Strings.REMOVE_AND_BLOCK)) {
						session.sendContactCommand(contact.id, "rmblk");
						screen.showMessage(null, Strings.REQUEST_SENT, null, null, 3000, null);
					} else if(args[0].equals(Strings.BLOCK_CONTACT)) {
						session.sendContactCommand(contact.id, "block");
						screen.showMessage(null, Strings.REQUEST_SENT, null, null, 3000, null);
					} else if(args[0].equals(Strings.UNBLOCK_CONTACT)) {
						session.sendContactCommand(contact.id, "unblock");
						screen.showMessage(null, Strings.REQUEST_SENT, null, null, 3000, null);
					}
				}
			}
			return;
		}
		if(event == 30) {
			openContact((Contact)data);
			return;
		}
		handleOtherEvent(event, data);
	}

	private static void exitApp() throws Exception
	{
		Msn.instance.exit();
	}

	private void confirmExit() throws Exception
	{
		boolean success = false;
		// The app exits only when platformOpen returns false. On success it stays in state 2 and
		// shows the link being opened.
		if(success = platformOpen(settings.pendingValue, false)) {
			enterState((byte)3, (byte)2, null);
			screen.showMessage(null, Strings.OPENING_LINK + settings.pendingValue, null, null, 5000, null);
			return;
		}
		exitApp();
	}

	public static byte peekState()
	{
		// items2 is used as a stack of Byte states with the top as the last element. It is read
		// under its own lock, and an empty stack yields -1.
		synchronized(items2) {
			if(items2.size() == 0) {
				return -1;
			}
			return ((Byte)items2.lastElement()).byteValue();
		}
	}

	private static boolean isValidAddress(String s)
	{
		// Starts false, so an empty string is rejected. Only ASCII letters, digits, '_', '@', '.'
		// and '-' are accepted.
		boolean flag = false;
		for(int i = 0; i < s.length(); i++)
		{
			char c;
			if(((c = s.charAt(i)) < '0' || c > '9') && (c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && c != '_' && c != '@' && c != '.' && c != '-')
			{
				flag = false;
				break;
			}
			flag = true;
		}

		return flag;
	}

	private static boolean isPrintableAscii(String s)
	{
		// Starts true, so an empty string passes. '!'..'~' excludes space, control characters and
		// all non-ASCII characters.
		boolean flag = true;
		for(int i = 0; i < s.length(); i++)
		{
			char c;
			if((c = s.charAt(i)) < '!' || c > '~')
			{
				flag = false;
				break;
			}
			flag = true;
		}

		return flag;
	}

    public static boolean isAsciiLetter(char ch)
    {
        if(ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z')
            return true;
        else
            return false;
    }

	// Fills the menu and the right soft key label for the given state.
	public final void buildScreen(int n, Object data) throws Exception {
            // In the main list menu, each entry is {submenu labels or null, label}, where null
            // marks a single item. Entries appear in the order they are added.
            if(n == 12)
            {
                Vector newGroups = new Vector();
                Vector newItems = new Vector();
                newItems.addElement(Strings.ADD_CONTACT);
                newItems.addElement(Strings.SYNC_CONTACTS);
                ContactTree list;
                // CONTACT_REQUESTS appears only when the record list exists and is non-empty.
                if((list = settings.getRecordList()) != null && list.size() != 0)
                    newItems.addElement(Strings.CONTACT_REQUESTS);
                String newLabels[] = new String[newItems.size()];
                for(int i = 0; i < newItems.size(); i++)
                    newLabels[i] = (String)newItems.elementAt(i);

                newGroups.addElement(new Object[] {
                    newLabels, Strings.CONTACTS_MENU
                });
                newItems = new Vector();
                newItems.addElement(Strings.MY_PROFILE);
                newItems.addElement(Strings.MY_STATUS);
                newLabels = new String[newItems.size()];
                for(int i = 0; i < newItems.size(); i++)
                    newLabels[i] = (String)newItems.elementAt(i);

                newGroups.addElement(new Object[] {
                    newLabels, Strings.PROFILE_MENU
                });
                newItems = new Vector();
                boolean show = false;
                if(settings.adLoaded)
                    show = true;
                if(settings.signedIn)
                    show = true;
                // ACCOUNT_SERVICES is shown when either adLoaded or signedIn is set.
                if(show)
                    newItems.addElement(Strings.ACCOUNT_SERVICES);
                newItems.addElement(Strings.PREFERENCES);
                newLabels = new String[newItems.size()];
                for(int i = 0; i < newItems.size(); i++)
                    newLabels[i] = (String)newItems.elementAt(i);

                newGroups.addElement(new Object[] {
                    newLabels, Strings.SETTINGS_MENU
                });
                // HOME_PAGE is offered only when the settings are both synced and dirty.
                if(settings.synced && settings.dirty)
                    newGroups.addElement(new Object[] {
                        null, Strings.HOME_PAGE
                    });
                newGroups.addElement(new Object[] {
                    new String[] {
                        Strings.VIEW_ALL, Strings.VIEW_ONLINE
                    }, Strings.VIEW_MENU
                });
                newGroups.addElement(new Object[] {
                    new String[] {
                        Strings.TOOL_BROWSER, Strings.TOOL_FILES, Strings.TOOL_OPTIONS
                    }, Strings.TOOLS_MENU
                });
                newGroups.addElement(new Object[] {
                    null, Strings.HELP
                });
                newGroups.addElement(new Object[] {
                    null, Strings.SIGN_OUT
                });
                newGroups.addElement(new Object[] {
                    null, Strings.EXIT
                });
                Object newGroupList[][] = new Object[newGroups.size()][];
                newGroups.copyInto(newGroupList);
                screen.setItems(newGroupList);
                screen.setRightLabel(Strings.MENU);
                return;
            }
            // These are the page-view states. SWITCH_PAGE needs more than one extra page, REFRESH
            // is left out in state 65, and ZOOM needs the form to be ready.
            if(n == 62 || n == 63 || n == 64 || n == 65 || n == 77 || n == 78) {
                Vector newGroups = new Vector();
                FormCanvas list = (FormCanvas)data;

                if(list.extras.size() > 1)
                        newGroups.addElement(new Object[] {
                                null, Strings.SWITCH_PAGE
                        });
                newGroups.addElement(new Object[] {
                        null, Strings.GO_TO
                });

                if(n != 65)
                        newGroups.addElement(new Object[] {
                                null, Strings.REFRESH
                        });

                if(list.ready) {
                        newGroups.addElement(new Object[] {
                                new String[] {
                                        Strings.ZOOM_IN, Strings.ZOOM_OUT
                                }, Strings.ZOOM
                        });
                }

                if(settings.forceSend) {
                        newGroups.addElement(new Object[] {
                                null, Strings.SEND_NOW
                        });
                }

                // An unmodified form gets MENU as the right soft key. A modified one moves MENU
                // into the list and uses CANCEL on the right key.
                if(!list.modified) {
                        newGroups.addElement(new Object[] {
                                null, MenuPanel.isHidden() ? Strings.SHOW_TOOLBAR : Strings.HIDE_TOOLBAR
                        });
                        Object newLabels[][] = new Object[newGroups.size()][];
                        newGroups.copyInto(newLabels);
                        screen.setRightLabel(Strings.MENU);
                        screen.setItems(newLabels);
                } else {
                        newGroups.addElement(new Object[] {
                                null, Strings.MENU
                        });
                        newGroups.addElement(new Object[] {
                                null, MenuPanel.isHidden() ? Strings.SHOW_TOOLBAR : Strings.HIDE_TOOLBAR
                        });
                        Object newLabels[][] = new Object[newGroups.size()][];
                        newGroups.copyInto(newLabels);
                        screen.setRightLabel(Strings.CANCEL);
                        screen.setItems(newLabels);
                        }
                return;
            }
            if(n == 35)
            {
                byte profileState;
                // Category 1 offers accept, decline and ignore. Category 2 depends on the peer's
                // contact entry. Category 4 sets only the BACK key, and other categories change
                // nothing.
                if((profileState = activeChat.category) == 1)
                {
                    Object newGroupList[][] = {
                            { null, Strings.ACCEPT }, { null, Strings.DECLINE }, { null, Strings.IGNORE }, { null, Strings.BACK }
                    };
                    screen.setItems(newGroupList);
                    screen.setRightLabel(Strings.CHAT);
                } else
                if(profileState == 2)
                {
                    Contact contact1;
                    // children must be non-empty, or firstElement throws. The child is swapped for
                    // the matching contact-list entry when one exists. Otherwise it is marked with
                    // flags 2 and only BACK is offered.
                    contact1 = (Contact)activeChat.children.firstElement();
                    Object newGroupList[][] = null;
                    Contact contact2;
                    if((contact2 = settings.getContactList().findByIdOrNickname(contact1.avatarUrl, false)) == null) {
                        if(contact1 != null)
                            contact1.flags = 2;
                        newGroupList = (new Object[][] {
                                { null, Strings.BACK }
                        });
                        screen.setRightLabel(Strings.CHAT);
                    } else {
                        if(contact1 != null) {
                            activeChat.children.removeElement(contact1);
                            activeChat.children.addElement(contact2);
                        }
                        // Flags other than 0 or 1 leave newGroupList null, so setItems receives
                        // null and the right label keeps its previous text.
                        if(contact2.flags == 1) {
                            newGroupList = (new Object[][] {
                                    { null, Strings.UNBLOCK_CONTACT }, { null, Strings.BACK }
                            });
                            // A blocked peer offers unblock with an empty right soft key label.
                            screen.setRightLabel("");
                        } else if(contact2.flags == 0) {
                            // A peer with priority 6 cannot be accepted. QUICK_MESSAGE is added
                            // only when hasZwpGroup is set.
                            if(contact2.priority == 6) {
                                newGroupList = (new Object[][] {
                                        { null, Strings.BLOCK_CONTACT }, { null, Strings.IGNORE }, { null, Strings.BACK }
                                });
                            } else if(settings.hasZwpGroup) {
                                newGroupList = (new Object[][] {
                                        { null, Strings.ACCEPT }, { null, Strings.BLOCK_CONTACT }, { null, Strings.QUICK_MESSAGE }, { null, Strings.IGNORE },
                                        { null, Strings.BACK }
                                });
                            } else {
                                newGroupList = (new Object[][] {
                                        { null, Strings.ACCEPT }, { null, Strings.BLOCK_CONTACT }, { null, Strings.IGNORE }, { null, Strings.BACK }
                                });
                            }
                            screen.setRightLabel(Strings.CHAT);
                        }
                    }
                    screen.setItems(newGroupList);
                } else if(profileState == 4)
                    screen.setRightLabel(Strings.BACK);
                return;
            }
            if(n == 49)
            {
                Object newGroupList[][] = {
                        { null, Strings.SELECT }
                };
                screen.setItems(newGroupList);
                screen.setRightLabel(Strings.BACK);
                return;
            }
            if(n == 59)
            {
                Object newGroupList[][] = {
                        { null, Strings.SHOW_CONTACTS }, { null, Strings.CHANGE_STATUS }, { null, Strings.TOOLS_MENU }, { null, Strings.HELP }
                };
                screen.setItems(newGroupList);
                screen.setRightLabel(Strings.EXIT);
                return;
            }
            if(n == 70)
            {
                Object newGroupList[][];
                // Items appear only while the animator holds entries; otherwise the menu is
                // cleared with null.
                if(((FormCanvas)data).getAnimator().size() != 0) {
                    newGroupList = (new Object[][] {
                            { null, Strings.SAVE }, { null, Strings.SELECT }
                    });
                    screen.setItems(newGroupList);
                } else {
                    screen.setItems(null);
                }
                screen.setRightLabel(Strings.BACK);
                return;
            }
            if(n == 72)
            {
                Object newGroupList[][];
                // SEND_NOW is added only when forceSend is set, as in the page menus.
                if(settings.forceSend) {
                    newGroupList = (new Object[][] {
                            {
                                null, Strings.RELOAD
                            }, {
                                null, Strings.STOP
                            }, {
                                null, Strings.SEND_NOW
                            }
                    });
                } else {
                    newGroupList = (new Object[][] {
                            {
                                null, Strings.RELOAD
                            }, {
                                null, Strings.STOP
                            }
                    });
                }
                screen.setItems(newGroupList);
                screen.setRightLabel(Strings.MENU);
                return;
            }
	if(n == 73)
		screen.setRightLabel(Strings.BACK);
	}
}
