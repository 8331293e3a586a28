package app.messaging;

import core.AppConstants;
import core.CommandDispatcher;
import core.ContactTree;
import core.MessengerController;
import core.MessengerStore;
import core.RequestDispatcher;
import core.Strings;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import ui.Contact;
import ui.FormCanvas;
import ui.GridView;
import ui.ItemListPanel;
import ui.MainCanvas;
import ui.MenuPanel;
import ui.MessageReader;
import ui.Widget;

public final class MainScreen extends MainCanvas
		implements Runnable, CommandListener {
	public static MenuPanel screen;
	public static MessengerController session;
	public static MessengerStore settings;
	public static Image channelIcon;
	public static Image backgroundImage;
	private String pendingTitle;
	private String displayName;
	private String pendingLabel;
	private byte commandCode;
	private Object pendingData;
	private Displayable currentDisplayable;
	private Contact activeChat;
	public boolean loggedIn;
	private long lastTime = 0L;
	MessageReader canvasView;
	private Object contactAddress;
	public static Vector items2;
	// form name -> {FormCanvas, key}
	public static Hashtable entryMap = new Hashtable();
	private CommandDispatcher chatSession;
	public static RequestDispatcher app;
	public static String statusText = "";
	public static String lastMessage;

	private void handleLevelCheck(int event, Object data) throws Exception {
		if (event == 10) {
			if (((String) data).equals(Strings.cmdOk)) {
				byte profileType;
				if ((profileType = settings.getSyncMode()) < 3) {
					MessengerStore.saveProxyType((byte) (profileType + 1));
				}

				navigate((byte) 2, (byte) 1, null);
			}
		} else {
			handleProfileEvent(event, data);
		}
	}

	private void saveSession(int event, Object data) throws Exception {
		if (event == 10) {
			if (((String) data).equals(Strings.cmdOk)) {
				Contact contact = (Contact) contactAddress;
				Contact record = new Contact();
				FormCanvas form = (FormCanvas) findWidget("recordsessionname");
				String name = form.getItemText(0);

				if (name != null && name.length() != 0) {
					try {
						record.title = contact.title;
						record.type = 3;
						record.category = 4;
						record.history = new Vector();
						record.key = name;
						int memberCount = contact.members.size();
						int keptCount = 0;

						int recordId;
						for (int index = 0; index < memberCount; ++index) {
							if (((Contact) contact.members.elementAt(index)).retries != 5) {
								++keptCount;
								record.history.addElement(contact.members.elementAt(index));
							}
						}

						if (keptCount == 0) {
							screen.showMessage(Strings.titleNotice, Strings.msgNoRecordMembers, null, null, 3000, null);
							return;
						}

						Integer.toString(keptCount);
						if (settings.recordIds.containsKey(name)) {
							settings.saveRecord(record);
							settings.getRecordList().removeMatching(record.key);
							settings.getRecordList().add((Object) record);
						} else if (settings.tempCache.containsKey(record.title)) {
							String oldName = (String) settings.tempCache.get(record.title);
							settings.getRecordList().removeMatching(oldName);
							if (settings.recordIds.containsKey(oldName)) {
								recordId = ((Integer) settings.recordIds.get(oldName)).intValue();
								settings.recordIds.remove(oldName);
								settings.recordIds.put(record.key, new Integer(recordId));
							}

							settings.saveRecord(record);
							settings.getRecordList().add((Object) record);
						} else {
							if (settings.getRecordList().items.size() >= 10) {
								Contact oldest = (Contact) settings.getRecordList().items.firstElement();
								settings.getRecordList().removeItem(oldest);
								settings.deleteRecordEntry(oldest.key);
								if (oldest.title != null) {
									if (settings.tempCache.containsKey(oldest.title)) {
										settings.tempCache.remove(oldest.title);
									}
								}
							}

							settings.saveRecord(record);
							settings.getRecordList().add((Object) record);
						}

						if (settings.tempCache.containsKey(contact.title)) {
							settings.tempCache.remove(contact.title);
						}

						settings.tempCache.put(contact.title, name);
					} catch (Exception e) {
						e.printStackTrace();
					}

					navigate((byte) 1, (byte) 0, null);
					screen.showMessage(Strings.titleNotice, Strings.msgRecordSaved, null, null, 3000, null);
				}
			} else {
				navigate((byte) 1, (byte) 0, null);
			}
		}
	}

	private void handleRecordList(int event, Object data) throws Exception {
		ItemListPanel recordList = (ItemListPanel) findWidget("record");
		if (event != 10) {
			if (event == 9) {
				activeChat = (Contact) recordList.getItem(recordList.getFocusIndex());
				navigate((byte) 0, (byte) 51, activeChat);
			} else if (event == 15) {
				Contact focused = recordList.focusedItem;
				if (focused == null) {
					Object[][] emptyItems = new Object[][]{{null, ""}};
					screen.setItems(emptyItems);
				}
			} else {
				handleDisplayEvent(event, data);
			}
		} else {
			String command = (String) data;
			if (command.equals(Strings.cmdBack)) {
				navigate((byte) 1, (byte) 0, null);
			} else if (command.equals(Strings.cmdDelete)) {
				if (recordList.focusedItem != null) {
					try {
						Contact record = (Contact) recordList.getItem(recordList.getFocusIndex());
						settings.getRecordList().removeGroupAt(recordList.getFocusIndex());
						recordList.refreshItems();
						handleCommand2((byte) 15, null);
						if (record.title != null) {
							if (settings.tempCache.containsKey(record.title)) {
								settings.tempCache.remove(record.title);
							}
						}

						settings.deleteRecordEntry(record.key);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void handleAddMembers(int event, Object data) throws Exception {
		if (event != 10) {
			handleProfileEvent(event, data);
		} else {
			String command = (String) data;
			if (command.equals(Strings.cmdOk)) {
				FormCanvas form = (FormCanvas) findWidget("addsessionmember");
				if (form == null) {
					return;
				}

				Vector selected = new Vector();
				Contact contact = null;
				if (activeChat.category == 2) {
					Vector children = activeChat.children;
					contact = (Contact) children.firstElement();
				}

				for (int i = 0; i < form.getItemCount(); ++i) {
					if (form.isChecked(i)) {
						Contact member = (Contact) form.getItemValue(i);
						selected.addElement(member.text);
					}
				}

				if (selected.size() == 0) {
					return;
				}

				String[] recipients = new String[selected.size()];
				selected.copyInto(recipients);
				boolean sent = session.sendToSender(contact, activeChat, recipients);
				if (sent) {
					navigate((byte) 1, (byte) 0, null);
					screen.showMessage(null, Strings.msgMembersAdded, null, null, 3000, null);
				}

			} else if (command.equals(Strings.cmdBack)) {
				navigate((byte) 1, (byte) 0, null);
			}
		}
	}

	private void dispatchAction(String code, Contact contact) throws Exception {
		String[][] actions = contact.table;

		for (int i = 0; i < actions.length; ++i) {
			if (!actions[i][1].equals(code)) {
				;
			} else {
				String type = actions[i][0];
				String url = actions[i][2];
				String number = actions[i][3];
				boolean mustExit;
				if (type.equals("ivr")) {
					mustExit = platformOpen(number, false);
					if (mustExit) {
						screen.showMessage(null, Strings.msgCallPrefix + number, null, null, 5000, null);
					}

					return;
				}

				if (type.equals("wap")) {
					String target = replaceImid(url);
					if (contact.verified) {
						if (contact.blocked) {
							target = target + "username=" + settings.currentUser + "&password=" + settings.extraData;
						}

						navigate((byte) 2, (byte) 65, null);
						loadUrl(target, null, (byte) 0, formNameFor((byte) 65));
						screen.setLeftLabel(AppConstants.browserLeftLabel);
					} else {
						mustExit = platformOpen(target, false);
						if (mustExit) {
							screen.showMessage(null, Strings.msgBrowserPrefix + target, null, null, 5000, null);
						}
					}

					return;
				}
				break;
			}
		}

	}

	private void reloadScreen() throws Exception {
		disconnect();
		initServices();
	}

	private static String replaceImid(String text) {
		if (text == null) {
			return null;
		} else {
			while (text.indexOf("{IMID}") != -1) {
				if (settings.currentUser != null && settings.currentUser.length() != 0) {
					text = text.substring(0, text.indexOf("{IMID}")) + settings.currentUser
							+ text.substring(text.indexOf("{IMID}") + "{IMID}".length());
				} else {
					text = text.substring(0, text.indexOf("{IMID}")) + text.substring(text.indexOf("{IMID}") + "{IMID}".length());
				}
			}

			return text;
		}
	}

	private static String replaceUserId(String text) {
		if (text == null) {
			return null;
		} else {
			int index;
			if ((index = text.indexOf("%USERID%")) != -1) {
				if (settings.currentUser != null && settings.currentUser.length() != 0) {
					text = text.substring(0, index) + settings.currentUser + text.substring(index + "%USERID%".length());
				} else {
					text = text.substring(0, index) + text.substring(index + "%USERID%".length());
				}
			}

			return text;
		}
	}

	private void handleLinkAction(Contact cell) {
		this.pendingLabel = "dbid=\'" + cell.target2 + "\' sale=\'" + cell.owner + "\'";
		if (cell.level != 0 && cell.level != 1) {
			if (cell.level == 2) {
				cell.signature = replaceUserId(cell.signature);
				if (!settings.synced) {
					boolean mustExit = platformOpen(cell.signature, false);
					if (mustExit) {
						screen.showMessage(null, Strings.msgBrowserPrefix + cell.signature, null, null, 5000, null);
						return;
					}
				} else {
					this.navigate((byte) 3, (byte) 65, null);
					this.loadUrl(cell.signature, null, (byte) 0, this.formNameFor((byte) 65));
					this.screen.setLeftLabel(AppConstants.browserLeftLabel);
				}

				this.handleCommand((byte) 8, this.pendingLabel);
			} else if (cell.level == 3) {
				cell.cert = replaceUserId(cell.cert);
				this.pendingTitle = cell.signature;
				this.displayName = cell.cert;
				if (this.loggedIn) {
					if (settings.currentUser != null && settings.currentUser.length() != 0) {
						this.navigate((byte) 0, (byte) 52, null);
					} else {
						this.screen.showMessage(null, Strings.msgNoUserId, null, null, 5000, null);
					}
				} else if (this.pendingTitle != null && this.pendingTitle.length() > 0) {
					this.screen.showMessage(null, Strings.msgSmsNumberPrefix + this.pendingTitle, null, null, 5000, null);
				} else {
					this.screen.showMessage(null, Strings.msgSmsTextPrefix + this.displayName, null, null, 5000, null);
				}
			}

		} else {
			if (cell.level == 1) {
				cell.signature = replaceUserId(cell.signature);
			}

			boolean mustExit;
			mustExit = platformOpen(cell.signature, cell.level == 0);
			if (mustExit) {
				String prefix;
				if (cell.level == 0) {
					prefix = Strings.msgCallPrefix;
				} else {
					prefix = Strings.msgBrowserPrefix;
				}

				screen.showMessage(null, prefix + cell.signature, null, null, 5000, null);
			} else {
				this.handleCommand((byte) 8, this.pendingLabel);
			}

		}
	}

	private Widget[] buildSendSmsForm() throws Exception {
		beginScreen(Strings.titleSendSms, Strings.cmdSend, Strings.cmdBack, false);
		short[] bounds = screen.getHitRects();
		FormCanvas form = new FormCanvas(this, "sendsms", bounds[0], bounds[1], bounds[2], bounds[3]);
		form.setOwner(this);
		form.addTextBox(Strings.labelSmsNumber, null, this.pendingTitle == null ? "" : this.pendingTitle, 20, 3,
				form.width - 2 * FormCanvas.margin, 0, 0, 0, 0);
		form.addTextBox(Strings.labelSmsText, null, this.displayName == null ? "" : this.displayName, 256, 0,
				form.width - 2 * FormCanvas.margin, 0, 0, 0, 0);
		form.layoutItems();
		return new Widget[]{screen, form};
	}

	private void handleSendSmsCommand(int event, Object data) throws Exception {
		if (event == 10) {
			String command = (String) data;
			if (command.equals(Strings.cmdSend)) {
				FormCanvas form = (FormCanvas) findWidget("sendsms");
				String phone;
				String text;
				phone = form.getItemText(0);
				text = form.getItemText(1);
				if (phone == null || phone.length() == 0 || text == null || text.length() == 0) {
					return;
				}

				pendingTitle = phone;
				displayName = text;
				startSending();
			}

			navigate((byte) 1, (byte) 0, null);
		}
	}

	private Widget[] buildGridForm() throws Exception {
		GridView view;
		screen.setOwner(this);
		this.buildScreen(59, null);
		screen.setOpen(true);
		screen.setOwner(this);
		screen.scrollActive = true;
		Object[] header = new Object[]{new Byte((byte) 0), "", null, null};
		screen.setHeader(header, backgroundImage, 24, 24, true);
		screen.setHeaderIcon("", 99);
		new Contact();
		if (MainScreen.settings.historyList != null && MainScreen.settings.historyList.size() > 0) {
			Contact banner = (Contact) MainScreen.settings.historyList.firstElement();
			screen.setBanner(banner);
		}

		screen.startAdScroll();
		short[] bounds = screen.getHitRects();
		view = new GridView(MainScreen.settings.gridData, this, "grid", bounds[0], bounds[1], bounds[2], bounds[3]);
		view.setSource(MainScreen.settings.gridData);
		view.layout();
		view.getContentHeight();
		view.clampScroll();
		view.setOwner(this);
		screen.setScrollRange(view.height, view.height2);
		screen.setScrollPos(view.top - view.y);
		return new Widget[]{screen, view};
	}

	private void handleGridCommand(int event, Object data) throws Exception {
		GridView gridView = (GridView) this.findWidget("grid");
		if (event != 10) {
			boolean active;
			if (event == 28) {
				active = (Boolean) data;
				this.screen.bannerActive = active;
			} else if (event == 31) {
				settings.synced = true;
				this.handleLinkAction((Contact) data);
			} else if (event == 9) {
				Contact chatContact = (Contact) data;
				statusText = chatContact.subtitle;
				String formName;
				if (AppConstants.couponsPageKey.equals(chatContact.iconKey)) {
					if (!MessengerStore.enableAlerts || settings.currentUser == null || settings.currentUser.equals("")
							|| settings.puid == null || settings.puid.equals("")) {
						navigate((byte) 3, (byte) 72, null);
						if (settings.getCouponList().size() == 0) {
							screen.showMessage(Strings.titleNotice, Strings.msgNoCoupons, Strings.cmdOk, null, -1, null);
						}
					} else {
						MessengerStore.rebuildRequired = true;
						navigate((byte) 0, (byte) 76, null);
						settings.loadCoupons();
						if (settings.loadUpdateTime()) {
							session.sendSyncCouponsSince(settings.updateTime);
						} else {
							session.sendSyncCoupons();
						}

						MessengerStore.enableAlerts = false;
					}
				} else if (AppConstants.pageKey78.equals(chatContact.iconKey)) {
					navigate((byte) 3, (byte) 78, null);
					formName = formNameFor((byte) 78);
					FormCanvas pageForm;
					if ((pageForm = findForm(formName)).label2 == null) {
						pageForm.label2 = chatContact.extra;
						loadUrl(chatContact.extra, null, (byte) 0, formName);
					}
				} else if (AppConstants.servicePageKey.equals(chatContact.iconKey)) {
					navigate((byte) 3, (byte) 63, null);
					formName = formNameFor((byte) 63);
					FormCanvas serviceForm;
					if ((serviceForm = findForm(formName)).label2 == null) {
						serviceForm.label2 = chatContact.extra;
						loadUrl(chatContact.extra, null, (byte) 0, formName);
					}
				} else if (AppConstants.pageKey64.equals(chatContact.iconKey)) {
					navigate((byte) 3, (byte) 64, null);
					formName = formNameFor((byte) 64);
					FormCanvas pageForm;
					if ((pageForm = findForm(formName)).label2 == null) {
						pageForm.label2 = chatContact.extra;
						loadUrl(chatContact.extra, null, (byte) 0, formName);
					}
				} else if (AppConstants.externalLinkKey.equals(chatContact.iconKey)) {
					boolean mustExit = platformOpen(chatContact.extra, false);
					if (mustExit) {
						screen.showMessage(null, Strings.msgBrowserPrefix + chatContact.extra, null, null, 5000, null);
					}
				} else if (AppConstants.screenLinkKey.equals(chatContact.iconKey)) {
					if (settings.forceSend) {
						navigate((byte) 3, (byte) 12, null);
					} else {
						navigate((byte) 3, (byte) 2, null);
					}
				}
			} else if (event == 13) {
				Object[] result;
				boolean confirmed;
				if ((confirmed = (Boolean) (result = (Object[]) data)[1]) && result[0].equals(Strings.titleConfirm)) {
					settings.authFailed = true;
					this.session.disconnect();
					this.navigate((byte) 0, (byte) 18, null);
				}
			} else {
				this.handleDisplayEvent(event, data);
			}
		} else if ((data = (String) data).equals(Strings.cmdExit)) {
			if (!settings.forceSend) {
				exitApp();
			} else {
				screen.showMessage(Strings.titleConfirm, Strings.msgConfirmExit, Strings.cmdOk, Strings.cmdCancel, -1, null);
			}
		} else if (((String) data).equals(Strings.cmdShowScreen61)) {
			navigate((byte) 0, (byte) 61, null);
		} else if (((String) data).equals(Strings.cmdShowScreen60)) {
			navigate((byte) 0, (byte) 60, null);
		} else if (((String) data).equals(Strings.cmdShowScreen4)) {
			navigate((byte) 0, (byte) 4, null);
		} else if (((String) data).equals(Strings.cmdOpen)) {
			handleGridCommand(9, (Object) gridView.getItem(gridView.getCursor()));
		}
	}

	private Widget[] buildForm(byte code) throws Exception {
		this.screen.setOwner(this);
		this.screen.scrollActive = true;
		this.screen.setOpen(true);
		short[] bounds = this.screen.getHitRects();
		FormCanvas form = findForm(this.formNameFor(code));
		if (form == null) {
			form = this.createForm(code, bounds);
		}

		if (code == 65) {
			form.extras.removeAllElements();
		}

		statusText = (String) ((Object[]) entryMap.get(form.label))[1];
		Contact contact;
		if ((contact = settings.gridData.findByKey(statusText)) == null) {
			lastMessage = "0";
		} else {
			lastMessage = contact.statusCode;
		}

		this.buildScreen((int) code, form);
		if ("1".equals(lastMessage) || code == 62) {
			if (form.defaultText.equals("") && contact != null)
				this.screen.setHeaderIcon(contact.displayName, 3);
			else
				this.screen.setHeaderIcon(form.defaultText, 3);
		} else {
			if (form.defaultText.equals("") && contact != null)
				this.screen.setHeaderIcon(contact.displayName, 13);
			else
				this.screen.setHeaderIcon(form.defaultText, 13);
		}

		this.screen.setScrollRange(form.height, form.viewHeight);
		this.screen.setScrollPos(form.viewY - form.y);
		return new Widget[]{this.screen, form};
	}

	public static FormCanvas findForm(String key) {
		return entryMap.get(key) == null ? null : (FormCanvas) ((Object[]) entryMap.get(key))[0];
	}

	private FormCanvas createForm(byte code, short[] bounds) {
		String key = this.formNameFor(code);
		FormCanvas formCanvas;
		(formCanvas = new FormCanvas(this, key, bounds[0], bounds[1], bounds[2], bounds[3], code)).setOwner(this);
		short[] positions = new short[]{bounds[2], bounds[3], bounds[2], bounds[3],
				(short) AppConstants.smallFontHeight,
				(short) AppConstants.smallFontHeight};
		settings.segments = null;
		settings.segments = positions;
		if (entryMap.get(key) == null) {
			entryMap.put(key, new Object[]{formCanvas, key});
		} else {
			((Object[]) entryMap.get(key))[0] = formCanvas;
		}

		Contact contact;
		if ((contact = settings.gridData.findByKey((String) ((Object[]) entryMap.get(key))[1])) != null) {
			String wrapper;
			if ((wrapper = contact.wrapper).charAt(0) == '1') {
				formCanvas.initialize();
				settings.loadItems(formCanvas);
			}

			if (wrapper.charAt(1) == '1')
				formCanvas.register();
		}

		return formCanvas;
	}

	public static String formNameFor(byte code) {
		if (code == 62) {
			return AppConstants.pageKey62;
		} else if (code == 63) {
			return AppConstants.servicePageKey + ":" + statusText;
		} else if (code == 64) {
			return AppConstants.pageKey64;
		} else if (code == 65) {
			return AppConstants.browserPageKey;
		} else if (code == 77) {
			return AppConstants.couponsPageKey;
		} else if (code == 78) {
			return AppConstants.pageKey78;
		} else {
			return "";
		}
	}

	private Widget[] buildBookXForm() throws Exception {
		this.screen.setOwner(this);
		this.screen.setOpen(true);
		if ("1".equals(MainScreen.lastMessage))
			this.screen.setHeaderIcon(Strings.titleBookList, 3);
		else {
			this.screen.setHeaderIcon(Strings.titleBookList, 13);
		}

		this.screen.scrollActive = true;
		ContactTree tree = ((FormCanvas) this.contactAddress).getAnimator();
		short[] bounds = this.screen.getHitRects();
		ItemListPanel listPanel = new ItemListPanel(tree, this, "bookXList", bounds[0], bounds[1], bounds[2], bounds[3]);
		this.buildScreen(70, this.contactAddress);
		this.screen.setScrollRange(tree.headCount, listPanel.visibleRows);
		this.screen.setScrollPos(tree.scrollIndex);
		listPanel.setCanvas(this);
		return new Widget[]{this.screen, listPanel};
	}

	private Widget[] buildSaveBookForm() throws Exception {
		FormCanvas form = (FormCanvas) this.contactAddress;
		this.beginScreen(Strings.titleSaveBook, Strings.cmdOk, Strings.cmdCancel, false);
		short[] bounds = this.screen.getHitRects();
		FormCanvas saveForm = new FormCanvas(this, "savebook", bounds[0], bounds[1], bounds[2], bounds[3]);
		saveForm.setOwner(this);
		saveForm.addTextBox(Strings.labelBookName, null, form.defaultText, 129, 0, saveForm.viewWidth - 2 * FormCanvas.margin, 0, 0, 0, 0);
		saveForm.addComponent(null, null, 0, (byte) 0, (byte) 5, null, 0, 0, 0, (byte) -1, null);
		saveForm.addComponent(Strings.labelBookContent + "\n" + form.caption, null, 0, (byte) 0, (byte) 1, null, 0, 0, 0, (byte) -1, null);
		saveForm.layoutItems();
		return new Widget[]{this.screen, saveForm};
	}
}
