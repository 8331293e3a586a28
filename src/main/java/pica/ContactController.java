/*
 * Updates the shared state in Pica and the contact, chat and room screens in response to session
 * events. These events are login progress and errors, presence changes, incoming messages,
 * subscription requests, contact actions and room membership changes. reset rebuilds the screens
 * before a connection, and goOnline then sends the online presence. Contact moves share one
 * pattern: read the current screen's extra height, change the groups, lay the items out again, and
 * pass the old and new heights to onItemDrag when they differ.
 */
package pica;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

/**
 * Reacts to connection, presence, message and room events by updating the shared static state in
 * Pica and the contact list screens. Most handlers return at once when Pica.session.stopped is
 * set.
 */
public final class ContactController {
	/**
	 * Login progress: -1 after restoreDisplay, 0 after reset, 2 while goOnline sends presence, 4
	 * after a notice and 5 once presence is sent. showError tests state > 4 to choose between the
	 * error alert and the generic notice.
	 */
	public byte state = -1;

	/**
	 * When set, showError shows its alert for 3 seconds, sleeps, and then reconnects unless the
	 * worker started refreshing in the meantime.
	 */
	public boolean retrying = false;
	
	/**
	 * Time of the last direct message. A sound plays only when more than 3000 ms have passed since
	 * then.
	 */
	private long lastSoundTime = 0;

	/**
	 * Prepares a fresh session. restoreDisplay runs first, so its state of -1 is overwritten by 0.
	 * The loading screen is shown and its thread started before the main canvas, contact list,
	 * caches and pending queue are recreated.
	 */
	public final void reset() {
		restoreDisplay();

		Pica.busy = false;
		Pica.lastError = null;

		state = 0;

		Pica.history = null;
		Pica.history = new Vector<Object>();
		
		// The loading screen is built once and reused by later resets; only its thread is started
		// again.
		if (Pica.worker == null) {
			Pica.worker = new LoadingScreen();
		}

		Pica.display.setCurrent(Pica.worker);

		Pica.worker.startThread();

		Pica.statusBar = new MainCanvas();

		Pica.historyStack = new ContactListScreen();

		// The contact list becomes the first screen on the main canvas's screen stack.
		Pica.statusBar.screens.addElement(Pica.historyStack);

		Pica.messageCache = new EntryCache("");
		
		Pica.browser = new ProjectFile();

		Pica.connected = false;

		Pica.lastSyncTime = 0;

		Pica.pendingEvents = new Vector<Object>();
		
		Pica.contentView = null;

		Pica.savedUrl = null;
		Pica.savedUsers = null;
		Pica.savedUsers = new Vector<Object>();
		Pica.userLoaded = false;
	}

	/**
	 * Same as restoreDisplay, but any exception is swallowed, for example the null Pica.worker
	 * before the first reset.
	 */
	public final void tryRestore() {
		try {
			restoreDisplay();
		} catch (Exception e1) {}
	}

	/**
	 * Has three paths. While the worker is refreshing, only the login screen is shown. Otherwise,
	 * without retrying, errorText appears in an error alert if state passed 4, and a generic
	 * notice appears if not. With retrying, the notice shows for 3 seconds and a reconnect
	 * follows. Every path clears refreshing, sets session.busy and restores the display;
	 * exceptions are swallowed.
	 */
	public final void showError(String errorText) {
		if (Pica.session.stopped) {
			return;
		}

		Pica.waitForAlert();
		
		boolean retry = false;
		
		try {
			if (!Pica.worker.refreshing) {
				if (!retrying) {
					if (state > 4) {
						Pica.display.setCurrent(new Alert(Pica.strings[98], errorText, null, AlertType.ERROR), Pica.loginScreen);
					} else {
						showNotice(Pica.strings[99]);
					}
				} else {
					AccountForm.showAlert(Pica.strings[99], 3000, Pica.loginScreen);

					// Blocks the calling thread while the alert is up; a refresh started during
					// this time cancels the reconnect.
					Thread.sleep(3000);

					if (!Pica.worker.refreshing) {
						retry = true;
					}
				}
			} else {
				Pica.display.setCurrent(Pica.loginScreen);
			}

			Pica.worker.refreshing = false;

			Pica.session.busy = true;
			
			restoreDisplay();
			
			// The reconnect starts after restoreDisplay, so it begins from state -1 with resources
			// already released.
			if (retry) {
				Pica.session.busy = true;
				
				AccountForm.connect(false);
			}
		} catch (Exception e) {}
	}

	/**
	 * Sends an "online" presence with the account name and the password typed on the login screen.
	 * state is 2 during the send and 5 after it, and the caller is paused for 200 ms.
	 */
	public final void goOnline() throws Exception {
		if (Pica.session.stopped) {
			return;
		}

		state = 2;
		
		String pw = Pica.loginScreen.passwordField.getString();

		Pica.session.sendPresence(Pica.loginScreen.accountName, pw, "online");

		state = 5;

		Thread.sleep(200);
	}

	/**
	 * Sets state to 4 only for the duration of the alert; restoreDisplay resets it to -1 right
	 * after.
	 */
	private void showNotice(String noticeText) {
		if (Pica.session.stopped) {
			return;
		}

		state = 4;

		AccountForm.showAlert(noticeText, 3000, Pica.loginScreen);

		restoreDisplay();
	}

	/**
	 * Stores the account in lastInput and savedUrl, keeps left- and right-aligned truncations of
	 * it for display, and then shows a confirmation alert over the main canvas.
	 */
	public static void setAccount(String account) {
		Pica.lastInput = account;
		
		Pica.savedUrl = account;
		
		Pica.lastSender = MainCanvas.truncateText(Pica.lastInput, MainCanvas.ALIGN_LEFT);
		Pica.lastCommand = MainCanvas.truncateText(Pica.lastInput, MainCanvas.ALIGN_RIGHT);
		
		AccountForm.showAlert(Pica.strings[100], 3000, Pica.statusBar);
	}

	public static void queueSubscriptionRequest(boolean queue, String queueId, String queueName, String queueSubscription, String queueGroup,
		String queuePhone, String queueDomain, String queueQuery, String queueTxn)  {
		if (Pica.session.stopped) {
			return;
		}

		if (Pica.historyStack == null) {
			return;
		}
		
		String name = queueName;
		
		if (name == null) {
			name = queueId.substring(0, queueId.indexOf('@')).replace('%', '@');
		}

		if (queueSubscription.equals("ask")) {
			Object[] newEntry = new Object[8];
			
			newEntry[0] = new Boolean(queue);

			newEntry[1] = queueId;
			newEntry[2] = name;
			newEntry[3] = queueGroup;
			newEntry[4] = queuePhone;
			newEntry[5] = queueDomain;
			newEntry[6] = queueQuery;
			newEntry[7] = queueTxn;

			Pica.pendingEvents.addElement(newEntry);
		}

		// forceReload is set on every call, so the AccountForm is built whenever the queue holds
		// entries, including entries queued by earlier calls.
		Pica.forceReload = true;
		
		if (Pica.forceReload && Pica.statusBar != null && Pica.pendingEvents != null && !Pica.pendingEvents.isEmpty()) {
			new AccountForm(Pica.strings[101], 20);
		}
	}

	/**
	 * presence and priority are lowercased, and a null presence ends the call. A known contact is
	 * updated in place with a name taken from the id, or from status when that is non-empty. An
	 * unknown contact is created only when presence is not "unavailable". It is added to the
	 * default group if its id is on the recent list, and to the blocked group otherwise.
	 * Exceptions are swallowed.
	 */
	public static void updatePresence(String availability, String presence, String status, String priority, String nickname) {
		if (Pica.session.stopped) {
			return;
		}

		try {
			if (presence != null) {
				presence = presence.toLowerCase();
			}
			
			if (priority != null) {
				priority = priority.toLowerCase();
			}

			if (presence == null) {
				return;
			}
			
			ListItem tempUser = Pica.historyStack.findContact(availability);
			
			String name = "";
			
			try {
				name = availability.substring(0, availability.indexOf('@')).replace('%', '@');
			} catch (Exception e) {}
			
			if (status != null && status.length() > 0) {
				name = status;
			}
			
			if (tempUser != null) {
				Pica.historyStack.updateStatus(tempUser, presence, priority, name, tempUser.note, (byte) -1, false);
			} else {
				// Local icon kind, shadowing the state field: null priority gives 4, "busy" 5,
				// "away" 6, "iv" 9, and any other value 0.
				int state = 0;
				
				if (!presence.equals("unavailable")) {
					if (priority == null) {
						state = 4;
					} else if (priority.equals("busy")) {
						state = 5;
					} else if (priority.equals("away")) {
						state = 6;
					} else if (priority.equals("iv")) {
						state = 9;
					}
					
					tempUser = new ListItem(availability, "available", priority, nickname, status, "", (byte) state, (byte) 0);
					
					tempUser.label = MainCanvas.truncateText(status, MainCanvas.ALIGN_CENTER);
					
					// A recent contact is shown in the default group. Its id is moved in
					// savedUsers to index countRecent(), and that index becomes its priority.
					int index = ContactListScreen.indexOfRecent(availability);
					
					if (index != -1) {
						tempUser.visible = true;
						
						int l = Pica.historyStack.countRecent();
						
						// Example: an id found at index 5 with countRecent() returning 2 is moved
						// to index 2; if it is already at 2, nothing moves.
						if (index != l) {
							Pica.savedUsers.removeElement(availability);
							Pica.savedUsers.insertElementAt(availability, l);
						}
						
						tempUser.priority = l;
						
						int oldExtraHeight = MainCanvas.currentScreen.getExtraHeight();
						
						Pica.historyStack.defaultGroup.children.addItem(tempUser);
						
						Pica.historyStack.refreshListAt(oldExtraHeight);
					} else {
						int firstExtraHeight = MainCanvas.currentScreen.getExtraHeight();
						int secondExtraHeight;
						
						ContactListScreen.attachContact(tempUser, Pica.historyStack.blockedGroup);
						
						MainCanvas.currentScreen.layoutItems();
						MainCanvas.currentScreen.startMarquee();
						
						// onItemDrag is called only when attaching the contact changed the
						// screen's extra height, and it gets both the old and the new value.
						if (firstExtraHeight != (secondExtraHeight = MainCanvas.currentScreen.getExtraHeight())) {
							MainCanvas.currentScreen.onItemDrag(Pica.statusBar, firstExtraHeight, secondExtraHeight);			
						}
						
						( (Canvas) Pica.statusBar).repaint();
					}
					
					if (Pica.loginScreen.autoSignIn) {
						Pica.newContactFlag = true;
					}
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Senders without "cluster" are direct chats. The contact is found or built, updated, and the
	 * message is cached and appended if that contact's chat is the top screen. Senders with
	 * "cluster" are room messages, handled only when they contain Pica.lastError. All exceptions
	 * are swallowed.
	 */
	public final void receiveMessage(String sender, String text, String subject, String threadId, Date date, String messageId) {
		if (Pica.session.stopped) {
			return;
		}

		try {
			Pica.waitForAlert();

			if (sender.indexOf("cluster") == -1) {
				ListItem listItem;
				
				// An unknown sender gets a new item with icon kind 4, named from the id's part
				// before '@' with '%' turned back into '@'. updateContact then places it.
				if ((listItem = Pica.historyStack.findContact(sender)) == null) {
					String buf = sender.substring(0, sender.indexOf("@")).replace('%', '@');

					listItem = new ListItem(sender, "", "", "", buf, "", (byte) 4, (byte) 1);
					
					listItem.label = MainCanvas.truncateText(buf, MainCanvas.ALIGN_CENTER);
				}

				updateContact(listItem, sender, listItem.iconKind);
				
				ChatMessage pmsg = new ChatMessage(sender, text, (byte) 0, subject);

				// Each message adds two items to the chat view, the message and a LayoutDefaults.
				// When addChatEntry returns true, the oldest such pair is removed first.
				boolean tempBool = Pica.messageCache.addChatEntry(pmsg);

				if (Pica.chatView != null && Pica.statusBar.screens.lastElement() instanceof ChatListScreen) {
					if (Pica.chatView.contact.name.equals(sender)) {
						if (tempBool) {
							Pica.chatView.removeItemAt(0);
							Pica.chatView.removeItemAt(0);
						}

						Pica.chatView.addItem(pmsg);

						Pica.chatView.addItem(new LayoutDefaults());
						
						Pica.chatView.refresh();
					}
				}

				// The sound depends on the savePassword flag of the login screen and on the 3000
				// ms gap since the previous message.
				if (Pica.loginScreen.savePassword) {
					long elapsedTime = System.currentTimeMillis() - lastSoundTime;
					
					if (elapsedTime > 3000) {
						AlertType.INFO.playSound(Pica.display);
					}
				}

				// Updated even when no sound played, so messages arriving less than 3 s apart stay
				// silent until a gap occurs.
				lastSoundTime = System.currentTimeMillis();

				((Canvas) Pica.statusBar).repaint();

				return;
			} else {
				if (sender.indexOf(Pica.lastError) != -1) {
					// A message with a date gets kind 2 and keeps that date. One without a date
					// gets kind 0 and the current time.
					ChatMessage pmsg = new ChatMessage(sender, text, (date != null) ? (byte) 2 : (byte) 0, subject, threadId, (date == null) ? new Date() : date, messageId);

					String nick = "";
					
					// The nick is the part before '%' or, failing that, the part before '@';
					// "bob%room@host" gives "bob".
					if (sender.indexOf('%') != -1) {
						nick = sender.substring(0, sender.indexOf('%'));
					} else if (sender.indexOf('@') != -1) {
						nick = sender.substring(0, sender.indexOf('@'));
					}

					// Stored unless all three hold: the message has no date, its nick equals
					// Pica.savedTitle, and threadId is "groupchat" or "chat".
					if (date != null || !nick.equals(Pica.savedTitle) || (!threadId.equals("groupchat") && !threadId.equals("chat"))) {
						boolean tempBool = Pica.sessionPage.addMailEntry(pmsg);

						if (Pica.popupTwo != null && Pica.statusBar.screens.lastElement() instanceof ChatListScreen) {
							if (pmsg.sender.indexOf(Pica.lastError) >= 0) {
								if (tempBool) {
									Pica.popupTwo.removeItemAt(0);
									Pica.popupTwo.removeItemAt(0);
								}

								Pica.popupTwo.addItem(pmsg);
								Pica.popupTwo.addItem(new LayoutDefaults());
							}

							Pica.popupTwo.refresh();

							((Canvas) Pica.statusBar).repaint();
						}
					}

					return;
				}

				return;
			}
		} catch (Exception e) {}
	}

	public static void updateContact(ListItem contact, String id, byte iconType) {
		if (id.indexOf("@msn.pica") <= 0 || contact == null) {
			return;
		}

		int firstExtraHeight = MainCanvas.currentScreen.getExtraHeight();
		
		contact.active = true;
		contact.marked = true;

		if (!contact.visible) {
			Pica.historyStack.updateStatus(contact, contact.url, contact.title, contact.dbid, contact.note, iconType, true);
			contact.visible = true;
		} else {
			contact.iconKind = iconType;
			
			Pica.historyStack.refreshContact(contact);
			Pica.historyStack.refreshListAt(firstExtraHeight);
		}
	}

	/**
	 * Resets state to -1, hands the current displayable to the worker with screen state 0 and then
	 * releases resources. reset sets its own state only after this call.
	 */
	private void restoreDisplay() {
		state = -1;

		Pica.worker.setScreenState(0, Pica.display.getCurrent());
		
		Pica.releaseResources();
	}

	/**
	 * Dispatches by operation name: "rmblk" removes the contact with the block alert, "normal"
	 * only shows the pending notice, and unknown names do nothing.
	 */
	public final void handleAction(String contactId, String operation, String data) {
		if (operation.equals("remove")) {
			removeContact(contactId, false);
		} else if (operation.equals("rmblk")) {
			removeContact(contactId, true);
		} else if (operation.equals("block")) {
			blockContact(contactId);
		} else if (operation.equals("unblock")) {
			unblockContact(contactId);
		} else if (operation.equals("normal")) {
			showPendingNotice();
		}
	}

	/**
	 * Detaches the contact and lays the list out again. If the selection fell past the end, it is
	 * clamped and laid out a second time; for example, selected 9 with rowCount now 9 becomes 8.
	 * block only chooses the alert text.
	 */
	private static void removeContact(String contactId, boolean block) {
		if (Pica.session.stopped) {
			return;
		}

		ListItem tempContact;

		if ((tempContact = Pica.historyStack.findContact(contactId)) == null) {
			return;
		}

		int firstExtraHeight = MainCanvas.currentScreen.getExtraHeight();
		
		Pica.historyStack.detachContact(tempContact);
		
		MainCanvas.currentScreen.layoutItems();
		
		if (Pica.historyStack.selected > Pica.historyStack.rowCount - 1) {
			Pica.historyStack.selected = Pica.historyStack.rowCount - 1;
			
			MainCanvas.currentScreen.layoutItems();
		}
		
		int secondExtraHeight = MainCanvas.currentScreen.getExtraHeight();
		
		MainCanvas.currentScreen.startMarquee();
		
		if (firstExtraHeight != secondExtraHeight) {
			MainCanvas.currentScreen.onItemDrag(Pica.statusBar, firstExtraHeight, secondExtraHeight);
		}

		if (block) {
			AccountForm.showAlert(Pica.strings[102], 3000, Pica.statusBar);
		} else {
			AccountForm.showAlert(Pica.strings[103], 3000, Pica.statusBar);
		}
	}

	/**
	 * Recomputes the icon and group through setContactStatus with "normal". On a chat screen
	 * onItemDrag gets 1 then 2, the reverse of blockContact.
	 */
	private void unblockContact(String contactId) {
		ListItem tempUser;

		if ((tempUser = Pica.historyStack.findContact(contactId)) != null) {
			setContactStatus(tempUser, "normal");
			
			if (MainCanvas.currentScreen instanceof ChatListScreen) {
				MainCanvas.currentScreen.onItemDrag(Pica.statusBar, 1, 2);
			}
			
			AccountForm.showAlert(Pica.strings[104], 3000, Pica.statusBar);
		}
	}

	/**
	 * Sets status "block", which gives icon kind 8 and a place outside the recent list, and clears
	 * the active flag.
	 */
	private void blockContact(String contactId) {
		ListItem tempUser;

		if ((tempUser = Pica.historyStack.findContact(contactId)) != null) {
			setContactStatus(tempUser, "block");
			
			if (tempUser.active) {
				tempUser.active = false;
			}
			
			if (MainCanvas.currentScreen instanceof ChatListScreen) {
				MainCanvas.currentScreen.onItemDrag(Pica.statusBar, 2, 1);
			}
			
			AccountForm.showAlert(Pica.strings[105], 3000, Pica.statusBar);
		}
	}

	/**
	 * The same alert is shown either way. With no pending events it returns to the main canvas;
	 * otherwise it returns to the screen that was current on entry.
	 */
	private static void showPendingNotice() {
		Displayable currentScreen = Pica.display.getCurrent();
		
		if (Pica.pendingEvents == null || Pica.pendingEvents.isEmpty()) {
			AccountForm.showAlert(Pica.strings[106], 3000, Pica.statusBar);
			
			return;
		}
		
		AccountForm.showAlert(Pica.strings[106], 3000, currentScreen);
	}

	/**
	 * Stores newStatus in note and picks the icon. "block" gives 8. With no url it is 7 when dbid
	 * is null, otherwise 4/5/6 by title. With url "available" it is 4/5/6/9 by title, and
	 * "unavailable" gives 7 and an early return. Other contacts are regrouped: recent non-blocked
	 * ones go through setContactHidden(true), the rest through setContactHidden(false).
	 */
	private static void setContactStatus(ListItem contact, String newStatus) {
		int firstExtraHeight = MainCanvas.currentScreen.getExtraHeight();
		
		contact.note = newStatus;
		// the group it stands in now, before the new status below picks another
		ItemView group = Pica.historyStack.groupOf(contact);

		// A hidden contact is detached here and, on the regrouping path, detached again further
		// down before it is re-added.
		if (!contact.visible) {
			Pica.historyStack.detachContact(contact);
		}

		if (newStatus != null && newStatus.equals("block")) {
			contact.iconKind = 8;
		} else if (contact.url == null || contact.url.length() == 0) {
			if (contact.dbid == null) {
				contact.iconKind = 7;
			} else {
				if (contact.title == null) {
						contact.iconKind = 4;
				} else if (contact.title.equals("busy")) {
					contact.iconKind = 5;
				} else if (contact.title.equals("away")) {
					contact.iconKind = 6;
				}
			}
		} else if (contact.url.equals("available")) {
			if (contact.title == null || contact.title.length() == 0) {
				contact.iconKind = 4;
			} else if (contact.title != null && contact.title.equals("busy")) {
				contact.iconKind = 5;
			} else if (contact.title != null && contact.title.equals("away")) {
				contact.iconKind = 6;
			} else if (contact.title != null && contact.title.equals("iv")) {
				contact.iconKind = 9;
			}
		} else if (contact.url != null && contact.url.equals("unavailable")) {
			// An unavailable contact goes back to the recent or offline group here. It is laid out
			// and redrawn, and the group moves below are skipped.
			contact.iconKind = 7;
			
			if (ContactListScreen.indexOfRecent(contact.name) != -1) {
				Pica.historyStack.setContactHidden(contact, true);
			} else if (!contact.visible) {
				// taken out of its group above: it goes back, into the offline group
				Pica.historyStack.setContactHidden(contact, false);
			}
			
			MainCanvas.currentScreen.layoutItems();
			
			// Clamps the selection to the last row when the layout shrank past it, then lays out
			// again.
			if (MainCanvas.currentScreen.selected > MainCanvas.currentScreen.rowCount - 1) {
				MainCanvas.currentScreen.selected = MainCanvas.currentScreen.rowCount - 1;
				
				MainCanvas.currentScreen.layoutItems();
			}
			
			int secondExtraHeight = MainCanvas.currentScreen.getExtraHeight();
			
			if (firstExtraHeight != secondExtraHeight) {
				MainCanvas.currentScreen.onItemDrag(Pica.statusBar, firstExtraHeight, secondExtraHeight);
			}
			
			( (Canvas) Pica.statusBar).repaint();
			
			return;
		}
		
		if (!contact.visible) {
			Pica.historyStack.detachContact(contact);
			
			if (ContactListScreen.indexOfRecent(contact.name) != -1 && contact.iconKind != 8) {
				Pica.historyStack.setContactHidden(contact, true);
			} else {
				Pica.historyStack.setContactHidden(contact, false);
			}
		} else if (MainCanvas.currentScreen instanceof ChatListScreen && contact.marked) {
			return;
		} else {
			group.children.removeItem(contact);
			group.children.moveUp();
			
			if (ContactListScreen.indexOfRecent(contact.name) == -1 || contact.iconKind == 8) {
				Pica.historyStack.setContactHidden(contact, false);
			} else {
				Pica.historyStack.setContactHidden(contact, true);
			}
		}
		
		Pica.historyStack.refreshListAt(firstExtraHeight);
	}

	/**
	 * Removes each child of the current item whose title equals targetName; every child's title is
	 * compared with equals.
	 */
	public static void removeFromGroup(String targetName) {
		for (int i = 0; i < Pica.historyStack.currentItem.children.getItemCount(); i++) {
			NamedItem tempUser;
			
			if ( (tempUser = (NamedItem) Pica.historyStack.currentItem.children.getItem(i)).
					title.equals(targetName)) {
				Pica.historyStack.currentItem.children.removeItemAt(i);
			}
		}
	}

	/**
	 * Adds a member item unless the children already contain an equal one. The member whose name
	 * equals Pica.lastError gets icon type 1.
	 */
	public static void addMember(String name, String nick) throws IOException {
		NamedItem tempItem = new NamedItem(name, nick);

		tempItem.hint2 = MainCanvas.truncateText(tempItem.text, MainCanvas.ALIGN_CENTER);

		if (name.equals(Pica.lastError)) {
			tempItem.iconType = 1;
		}
		
		if (!Pica.historyStack.currentItem.children.getItems().contains(tempItem)) {
			Pica.historyStack.currentItem.children.addItem(tempItem);
		}
	}

	/**
	 * The alert uses timeout -2, which is Alert.FOREVER in MIDP, so it stays until dismissed.
	 * Before it is shown, the session page and contact list are cleared and dropped, and the
	 * canvas switches to the status screen.
	 */
	public static void kickOut(String reason) throws IOException {
		Alert alert = new Alert(Pica.strings[98]);

		alert.setString(" " + reason + " ");

		alert.setTimeout(-2);

		Pica.lastError = null;

		Pica.sessionPage.clearItems();
		Pica.sessionPage = null;

		Pica.contactList.clearItems();
		Pica.contactList = null;

		Pica.statusBar.switchTo(Pica.status);

		Pica.display.setCurrent(alert, Pica.statusBar);
	}

	/**
	 * Handles a member leaving the room matched by Pica.lastError. If the nick before '%' equals
	 * Pica.savedTitle, the room state is torn down: flags cleared, lists emptied, room screens
	 * removed from the stack, the view moved back, and the default group rebuilt. Otherwise only
	 * that member's row is removed. The canvas is repainted in every case.
	 */
	public static void updateRoomState(String targetName, String nick) throws IOException {
		if (Pica.lastError == null) {
			return;
		}

		if (targetName.indexOf(Pica.lastError) != -1 && Pica.contactList != null) {
			String roomNick = targetName.substring(0, targetName.indexOf("%"));

			if (roomNick.equals(Pica.savedTitle)) {
				Pica.roomConfirmed = false;
				Pica.usePhoneNumber = false;
				Pica.smsDisabled = false;

				Pica.contactList.clearItems();

				Pica.sessionPage.clearItems();

				// The invitation is looked up while Pica.lastError still holds its key, before it
				// is cleared; its icon type is reset to 0 further down.
				NamedItem tempUser = Pica.historyStack.findInvitation(Pica.lastError);
				
				Pica.session.refresh();
				
				Pica.lastError = null;

				if (Pica.statusBar.screens.contains(Pica.contactList)) {
					Pica.statusBar.screens.removeElement(Pica.contactList);
				}
				
				if (Pica.statusBar.screens.contains(Pica.popupTwo)) {
					Pica.statusBar.screens.removeElement(Pica.popupTwo);
				}

				if (MainCanvas.currentScreen instanceof ContactListScreen) {
					MainCanvas.currentScreen.onItemDrag(Pica.statusBar, 18, 16);
				} else {
					MainCanvas.currentScreen.onItemPress(Pica.statusBar, MainCanvas.currentScreen.getExtraHeight());
					
					MainCanvas.currentScreen = (ScrollList) Pica.statusBar.screens.elementAt(Pica.status);
					
					MainCanvas.currentScreen.onItemTap(Pica.statusBar, 16);
				}

				// Re-add the online contacts through a temporary group
				try {
					// count is read before the group is cleared, so both loops run over the same
					// number of items and keep their order.
					int count = Pica.historyStack.defaultGroup.children.getItemCount();

					ItemView listSet = new ItemView(ItemView.labelSelected, (byte) 1);

					for (int i = 0; i < count; i++) {
						ListItem listItem = (ListItem) Pica.historyStack.defaultGroup.children.getItem(i);
						
						listSet.children.addItem(listItem);
					}

					Pica.historyStack.defaultGroup.children.clearItems();

					for (int i = 0; i < count; i++) {
						ListItem listItem = (ListItem) listSet.children.getItem(i);
						
						Pica.historyStack.defaultGroup.children.addItem(listItem);
					}
				} catch (Exception e1) {}

				MainCanvas.currentScreen.layoutItems();
				MainCanvas.currentScreen.startMarquee();

				tempUser.iconType = 0;

				Pica.busy = false;

				Pica.sessionPage = null;

				Pica.contactList = null;

				Pica.popupTwo = null;

				Pica.waitForAlert();
				
				// setCurrent is deferred: shown again while already shown, it would hide the alert
				// that may follow at once (the reason for a removal, handleClusterRole)
				if (Pica.display.getCurrent() != Pica.statusBar) {
					// Checked with getCurrent first, so an already shown canvas is not set again.
					Pica.display.setCurrent(Pica.statusBar);
				}
			} else {
				Pica.contactList.removeByUrl(targetName);
			}
		}
		
		( (Canvas) Pica.statusBar).repaint();
	}

	/**
	 * Adds a row of id, sender nick, text and timestamp, but only for ids containing
	 * Pica.lastError.
	 */
	private static void forwardRoomMessage(String groupId, String sender, String msgText, String timestamp) throws IOException {
		if (groupId.indexOf(Pica.lastError) != -1) {
			// a member announced again replaces its row
			Pica.contactList.removeByUrl(groupId);
			Pica.contactList.addItem(groupId, sender, msgText, timestamp);
		}
	}

	/**
	 * When the part of groupId before '%' equals both Pica.savedTitle and the part of affiliation
	 * before '@' (as with "bob%room@host" and "bob@host"), msgType and the owner nickname set the
	 * room flags and the invitation opens. For any other member, nickname "none" goes to
	 * updateRoomState. While usePhoneNumber is set, the update is then forwarded as a member row.
	 */
	public final void handleRoomUpdate(String groupId, String affiliation, String nickname, String msgType, String op, String newNickname, String
			roomId, String status) throws Exception {
		String roomUser = "";
		
		if (groupId.indexOf('%') > 0) {
			roomUser = groupId.substring(0, groupId.indexOf('%'));
		}

		String memberUser = "";
		
		if (affiliation.indexOf('@') > 0) {
			memberUser = affiliation.substring(0, affiliation.indexOf('@'));
		}

		if (roomUser != null && roomUser.equals(Pica.savedTitle) && roomUser.equals(memberUser)) {
			if (msgType != null && msgType.equals("yes")) {
				Pica.roomConfirmed = true;
				
				Pica.usePhoneNumber = true;
			} else if (msgType != null && msgType.equals("no")) {
				Pica.roomConfirmed = false;
				
				Pica.usePhoneNumber = false;
			}

			if (op != null) {
				op.equals("yes");
			}

			if (nickname != null && nickname.length() > 0 && nickname.equals("owner")) {
				Pica.smsDisabled = true;
				
				Pica.usePhoneNumber = true;
			}
			
			Pica.historyStack.openInvitation();
		} else {
			if (nickname != null && nickname.length() > 0 && nickname.equals("none")) {
				updateRoomState(groupId, affiliation);
				
				return;
			}
		}
		
		if (Pica.usePhoneNumber) {
			// A plain "member" entry with empty nickname and newNickname adds no row.
			if (roomId != null && roomId.equals("member") && nickname.length() == 0 && newNickname.length() == 0) {
				return;
			}

			forwardRoomMessage(groupId, nickname, newNickname, status);
		}
	}
}
