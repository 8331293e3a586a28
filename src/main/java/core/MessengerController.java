/*
 * Connects the UI screen, the account store and the network sender for an instant-messaging
 * client. Outgoing actions (presence, chat, group text, coupons, raw XML) are passed to the
 * RequestSender. Server events (presence, profile fields, roster items, messages, group
 * membership, avatars, coupons) update the MessengerStore's lists and records, then tell the
 * screen through sendMessage with a byte event code. State is shared through the session and
 * sender fields. The sender must be built by openSender, restartSenderWithParams or resetSender
 * before most calls, and setConnection must run before any handler that notifies the screen.
 */
package core;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import app.messaging.MainScreen;
import ui.Contact;
import ui.MainCanvas;

/**
 * MessengerController 消息控制器
 * */
public final class MessengerController {

	/** 主界面对象的引用 */
	private MainScreen connection;
	/** 消息会话对象 */
	private MessengerStore session;
	/** 协议请求发送器 */
	public RequestSender sender;

	/**
	 * 构造消息控制器
	 * @param conn 主界面
	 * */
	public MessengerController(MainScreen conn) {
		// The screen is handed only to the store. The connection field stays null here, so
		// setConnection must be called before anything reaches sendMessage or handleCommand.
		this.session = new MessengerStore(conn);
	}

	/** 设置主界面连接 */
	public final void setConnection(MainScreen conn) {
		this.connection = conn;
	}

	/** 获取消息会话对象 */
	public final MessengerStore getSession() {
		return this.session;
	}

	/** 开启请求发送器 */
	public final void openSender(String url, String tag) {
		// An existing sender is reused, so repeated calls reopen the same instance. A new one is
		// built only on the first call.
		if (this.sender == null) {
			this.sender = new RequestSender(this);
		}
		this.sender.open();
	}

	/** 带参数重启请求发送器 */
	public final void restartSenderWithParams(String url, String tag) {
		// Both restartSenderWithParams and resetSender drop the current sender and bind a fresh
		// one to this controller. They differ only in the final call: start here, connect in
		// resetSender.
		this.sender = null;
		this.sender = new RequestSender(this);
		this.sender.start();
	}

	/** 重置请求发送器 */
	public final void resetSender() {
		this.sender = null;
		this.sender = new RequestSender(this);
		this.sender.connect();
	}

	/** 断开连接 */
	public final void disconnect() {
		// Uses the static MainScreen.screen rather than the connection field. It then pauses the
		// sender, which must already exist.
		MainScreen.screen.startTabBlink((byte) -1, (byte) 0, (byte) 0, 0, false);
		this.sender.pause();
	}

	/** 暂停发送器 */
	public final void pauseSender() {
		this.sender.refresh();
	}

	/** 发送在线状态 */
	public final void sendPresence(String status, String statusText) {
		this.sender.setPresence(status, statusText);
	}

	/** 发送消息事件 */
	public final void sendMessage(byte eventType, Object data) {
		// Every screen notification in this class goes through here: a byte event code plus an
		// optional payload, passed unchanged to handleCommand.
		this.connection.handleCommand(eventType, data);
	}

	/** 设置在线状态 */
	public final void setOnline(boolean online) {
		this.sender.setOnline(online);
	}

	/** 发送XML命令 */
	public final void sendCommand(String xmlStr) {
		this.sender.send(xmlStr);
	}

	/** 通知事件 */
	public final void notifyEvent(String title, String content) {
		// Title and content are packed into a two-element Object array and sent as the payload of
		// event 11.
		this.connection.handleCommand((byte) 11, new Object[] {title, content});
	}

	/** 刷新连接地址 */
	public final void refreshHost() {
		refreshSender();
	}

	/** 发送初始状态 */
	private void sendInitialState() {
		// Runs once per login, from handleLoginResult, the first time loggedIn is false. The steps
		// are: notify the screen, clear another account's cached data, start the pending sync and
		// purchase requests, connect or drop the host data, and finally flush.
		sendMessage((byte) 5, MessengerStore.lock);
		sendMessage((byte) 25, null);
		// When the remembered login account differs from the user now logged in, the earlier
		// account's contact, record and group stores are deleted. rebuildRequired is set so local
		// lists are rebuilt rather than loaded from that account's data.
		if ((this.session.loginAccount != null) && (!this.session.loginAccount.equals(this.session.currentUser))) {
			MessengerStore.deleteStore(this.session.loginAccount, MessengerStore.contactRecordType);
		}
		if ((this.session.loginAccount != null) && (!this.session.loginAccount.equals(this.session.currentUser))) {
			MessengerStore.deleteStore(this.session.loginAccount, MessengerStore.recordType);
			MessengerStore.deleteStore(this.session.loginAccount, MessengerStore.groupRecordType);
			MessengerStore.rebuildRequired = true;
		}
		// syncPending and buyInfoReceived are set by handleContactUpdate when the server sends a
		// host or buy field, so these requests follow the profile data received before login
		// completed.
		if (this.session.syncPending) {
			this.sender.syncAll();
		}
		if (this.session.buyInfoReceived) {
			this.sender.prepare();
			this.sender.setFlag(this.session.currentUser, "0");
		}
		// A host connect needs both picaEnabled and a host string. If the feature is off but a
		// portrait is cached, the login-ad store is deleted and the portrait dropped. If the
		// feature is on but host is null, neither branch runs.
		if (this.session.picaEnabled & this.sender.host != null) {
			this.sender.connectHost(false, false, MainCanvas.screenWidth, MainCanvas.screenHeight);
		} else if ((!this.session.picaEnabled) && (this.session.portrait != null)) {
			MessengerStore.deleteStore(null, MessengerStore.loginAdType);
			this.session.portrait = null;
		}
		this.sender.flush2((byte) 3);
	}

	/** 带标志发送请求 */
	public final void sendWithFlags(String str, String id, boolean flag1, boolean flag2) {
		this.sender.startWith(str, id, flag1, flag2);
	}

	/** 发送文本 */
	public final void sendText(String text) {
		this.sender.sendCmd(text);
	}

	/** 通知字符串 */
	public final void notifyString(String data) {
		this.connection.handleCommand((byte) 12, data);
	}

	/** 处理不可用状态 */
	private void handleUnavailable() {
		// Marks the sender ready and resets it. Event 14 reaches the screen only when the loss is
		// neither an authentication failure nor a re-login in progress.
		this.sender.ready = true;
		this.sender.reset();
		if ((!this.session.authFailed) && (!this.session.relogin)) {
			this.connection.handleCommand((byte) 14, null);
		}
	}

	/** 发送会话请求 */
	public final void sendForSession(String id) {
		this.sender.sendRequest(id, this.session.contactVersion);
	}

	/** 处理在线状态 */
	private void handlePresence(String status, String statusText) {
		// Reached only for messages from the service JID. "unavailable" tears the connection down.
		// "available" sets pollMode from the position of statusText in presenceStates. For
		// example, text equal to presenceStates[3] gives pollMode 3, which sendPicaStatus later
		// uses to index presenceStates again. Null or unmatched text leaves pollMode unchanged.
		if ((status != null) && status.equals("unavailable")) {
			handleUnavailable();
		} else if ((status != null) && status.equals("available")) {
			if (statusText != null) {
				if ((statusText != null) && !statusText.equals(AppConstants.presenceStates[0])) {
					if (statusText.equals(AppConstants.presenceStates[1])) {
						this.session.pollMode = 1;
					} else if (statusText.equals(AppConstants.presenceStates[2])) {
						this.session.pollMode = 2;
					} else if (statusText.equals(AppConstants.presenceStates[3])) {
						this.session.pollMode = 3;
					} else if (statusText.equals(AppConstants.presenceStates[4])) {
						this.session.pollMode = 4;
					} else if (statusText.equals(AppConstants.presenceStates[5])) {
						this.session.pollMode = 5;
					} else if (statusText.equals(AppConstants.presenceStates[6])) {
						this.session.pollMode = 6;
					}
				} else {
					this.session.pollMode = 0;
				}
			}
			// Event 16 is sent only after login has completed, so presence updates during login
			// reach no screen.
			if (this.session.loggedIn) {
				this.connection.handleCommand((byte) 16, null);
			}
		}
	}

	/** 处理广告事件 */
	public final void handleAd(String type, String url, String content1, String content2, String content3, String content4, String content5, String content6, String extra) {
		// Dispatches on the ad type string; unknown types are ignored. The chat-header and grid
		// branches build a Contact the same way: content1 is parsed by parseLinkType, content4
		// goes to target, content5 to owner and content6 to source. The chat-header entry is
		// queued in pendingQueue; the grid entry goes to historyList, its id is saved, and event
		// 58 is sent.
		if (type.equals("chat-header-ad")) {
			this.session.chatHeaderAd = url;
			Contact c = new Contact();
			c.level = MessengerStore.parseLinkType(content1);
			c.signature = content2;
			c.cert = content3;
			c.source = content6;
			c.target = content4;
			c.owner = content5;
			this.session.pendingQueue.addElement(c);
		} else if (type.equals("login-prog-ad")) {
			this.session.loginProgressAd = url;
			this.sender.postAd(extra);
		} else if (type.equals("roster-footer-ad")) {
			this.session.rosterFooterAd = url;
			// extra is passed twice, in the second and sixth argument positions.
			this.sender.addAd(AppConstants.rosterFooterAdId, extra, url, content1, content2, content3, extra, content4, content5);
		} else if (type.equals("grid-ad")) {
			this.session.gridAdId = url;
			Contact c = new Contact();
			c.level = MessengerStore.parseLinkType(content1);
			c.signature = content2;
			c.cert = content3;
			c.source = content6;
			c.target = content4;
			c.owner = content5;
			this.session.historyList.addElement(c);
			this.session.saveGridAdId(url);
			sendMessage((byte) 58, null);
		}
	}

	/** 处理下一个请求 */
	public final void processNextRequest(String str1, String str2) {
		// Handles the head of pendingEvents, the first-in-first-out queue filled by
		// addPendingRequest. The entry is removed only after processReply returns. Event 20 means
		// the queue is now empty; event 21 means more remain. If processReply throws, or the queue
		// was already empty, the exception is printed, nothing is removed and no event is sent.
		try {
			this.sender.processReply(str1, str2);
			this.session.pendingEvents.removeElementAt(0);
			if (this.session.pendingEvents.isEmpty()) {
				sendMessage((byte) 20, null);
			} else {
				sendMessage((byte) 21, null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** 处理联系人更新 */
	public final void handleContactUpdate(String text, Vector items, String time, String location,
			String title1, String title2, String sender, String url,
			String subtitle1, String subtitle2, String brief, String summary,
			String extra, String port, String host1, String host2,
			String price, String expiry, String score, String level,
			String buy, String unreadMsgs, String reserved, String magicKey, String unreadEmails,
			String category, String syncStamp) {
		// Most fields are applied only when non-null and non-empty, so a reply that leaves a field
		// out keeps the session's earlier value. expiry is the exception: any non-null value, even
		// an empty one, replaces it.
		if ((text != null) && (text.length() != 0)) {
			this.session.infoText = text;
		}
		if ((items != null) && (items.size() != 0)) {
			this.session.infoItems = items;
		}
		if (time != null) {
			time.length();
		}
		if ((location != null) && (location.length() != 0)) {
			this.session.location = location;
		}
		if ((title1 != null) && (title1.length() != 0)) {
			this.session.title = title1;
		}
		if ((title2 != null) && (title2.length() != 0)) {
			this.session.picaJid = title2;
			// The account name is the part before "@pica". For example, "abc@pica/x" gives "abc".
			// Without that marker, accountName keeps its old value.
			if (this.session.picaJid.indexOf("@pica") != -1) {
				this.session.accountName = this.session.picaJid.substring(0, this.session.picaJid.indexOf("@pica"));
			}
		}
		if ((sender != null) && (sender.length() != 0)) {
			this.session.senderId = sender;
		}
		if ((url != null) && (url.length() != 0)) {
			// The url argument is stored as the sender's nickname.
			this.sender.nickname = url;
		}
		if ((subtitle1 != null) && (subtitle1.length() != 0)) {
			this.session.primarySubtitle = subtitle1;
		}
		if ((subtitle2 != null) && (subtitle2.length() != 0)) {
			this.session.secondarySubtitle = subtitle2;
		}
		if ((brief != null) && (brief.length() != 0)) {
			// The host is derived by removing hostPrefix (hostPrefixLength characters) when it is
			// present, then cutting at the first slash. For example, hostPrefix + "h.example:80/p"
			// gives "h.example:80". Receiving a host also turns on picaEnabled and syncPending.
			// The immediate connect happens only if the sender has not started yet.
			this.sender.host = brief;
			if (brief.startsWith(AppConstants.hostPrefix)) {
				this.sender.host = brief.substring(AppConstants.hostPrefixLength);
			}
			if (this.sender.host.indexOf("/") != -1) {
				this.sender.host = this.sender.host.substring(0, this.sender.host.indexOf('/'));
			}
			this.session.picaEnabled = true;
			this.session.syncPending = true;
			if (!this.sender.started) {
				this.sender.connectHost(true, false, MainCanvas.screenWidth, MainCanvas.screenHeight);
			}
		}
		if ((summary != null) && (summary.length() != 0)) {
			this.session.summary = summary;
		}
		if ((extra != null) && (extra.length() != 0)) {
			// setPuid is called only when the value differs from the stored puid. extraReceived is
			// set either way.
			if (!extra.equals(this.session.puid)) {
				this.session.setPuid(extra);
			}
			this.session.extraReceived = true;
		}
		if ((port != null) && (port.length() != 0)) {
			this.session.port = port;
			this.session.portReceived = true;
		}
		if ((host1 != null) && (host1.length() != 0)) {
			this.session.primaryHost = host1;
		}
		if ((host2 != null) && (host2.length() != 0)) {
			this.session.secondaryHost = host2;
		}
		if ((price != null) && (price.length() != 0)) {
			this.session.price = price;
		}
		if (expiry != null) {
			this.session.expiry = expiry;
		}
		if (score != null) {
			score.length();
		}
		if ((level != null) && (level.length() != 0)) {
			this.session.featureMask = level;
			// 按位读取十六进制功能掩码的第6至9位
			char[] userProfile = Integer.toBinaryString(Integer.parseInt(this.session.featureMask, 16)).toCharArray();
			int ctrl = 0;
			for (int i = userProfile.length - 1; i >= 0; i--) {
				char c = userProfile[i];
				switch (ctrl++) {
					case 8:
						if (c == '0') {
							this.session.spaceLinks = false;
						} else {
							this.session.spaceLinks = true;
						}
						break;
					case 7:
						if (c == '0') {
							this.session.signedIn = false;
						} else {
							this.session.signedIn = true;
						}
						break;
					case 6:
						if (c == '0') {
							this.session.adLoaded = false;
						} else {
							this.session.adLoaded = true;
						}
						break;
					case 9:
						if (c == '0') {
							this.session.serverNicknames = false;
						} else {
							this.session.serverNicknames = true;
						}
						break;
				}
			}
		}
		// buyInfoReceived set here is what makes sendInitialState send the purchase request at
		// login.
		if ((buy != null) && (buy.length() != 0)) {
			this.session.buyInfo = buy;
			this.session.buyInfoReceived = true;
		}
		if ((unreadMsgs != null) && (unreadMsgs.length() != 0)) {
			this.session.unreadInfo = unreadMsgs;
			this.session.unreadInfoReceived = true;
		}
		// The magicKey value becomes the grid title and unreadEmails the grid label. Each is also
		// saved through the store, so it survives a restart.
		if ((magicKey != null) && (magicKey.length() != 0)) {
			this.session.gridData.title = magicKey;
			this.session.saveGridCount(magicKey);
		}
		if ((unreadEmails != null) && (unreadEmails.length() != 0)) {
			this.session.gridData.label = unreadEmails;
			this.session.saveGridVersion(unreadEmails);
		}
		if ((category != null) && (category.length() != 0)) {
			try {
				// category is passed to fetchImage. A null or three-byte result is skipped. The
				// raw bytes are written to the "gridimg" record before decoding, so if createImage
				// then throws, the record is already stored while the in-memory icon is set to
				// null.
				byte[] image = this.sender.fetchImage(category);
				if ((image != null) && (image.length != 3)) {
					MessengerStore.writeRecord("gridimg", image);
					this.session.gridData.icon = Image.createImage(image, 0, image.length);
					this.session.gridData.refreshItems();
				}
			} catch (Exception e) {
				this.session.gridData.icon = null;
				e.printStackTrace();
			}
		}
		// The sync stamp is saved only when it differs from the stored updateTime.
		if ((syncStamp != null) && (syncStamp.length() != 0) && (!syncStamp.equals(this.session.updateTime))) {
			this.session.setUpdateTime(syncStamp);
		}
		Vector commands = new Vector();
		commands.addElement(new Object[] {new Byte((byte) 0), Strings.firstCommandLabel});
		commands.addElement(new Object[] {new Byte((byte) 1), Strings.secondCommandLabel});
		Object[][] cmdArray = new Object[commands.size()][];
		commands.copyInto(cmdArray);
	}

	/** 刷新请求 */
	public final void requestRefresh() {
		this.sender.refreshAll();
	}

	/** 刷新发送器 */
	private void refreshSender() {
		this.sender.loadAll();
	}

	/** 发送图片状态 */
	private void sendPicaStatus() {
		// Builds the status mask sent at login. Bits 0, 1, 4 and 5 are always set, which gives
		// binary 110011, hex "33". Bits 6 and 7 (adLoaded, signedIn) are added only when the user
		// setting (photoEnabled, notifyOn) is on too; bits 8 and 9 need only the flag. For example,
		// with spaceLinks alone the value is 100110011, sent as "133".
		String str = null;
		if ("00000033".equals("00000000")) {
			str = "00000033";
		} else {
			char[] yep = new char[32];
			for (int i = yep.length - 1; i >= 0; i--) {
				if ((i == yep.length - 1) || (i == yep.length - 1 - 1) || (i == yep.length - 1 - 4) || (i == yep.length - 1 - 5)) {
					yep[i] = '1';
				} else {
					yep[i] = '0';
				}
			}
			if (this.session.adLoaded && this.session.photoEnabled) {
				yep[yep.length - 1 - 6] = '1';
			}
			if (this.session.signedIn && this.session.notifyOn) {
				yep[yep.length - 1 - 7] = '1';
			}
			if (this.session.spaceLinks) {
				yep[yep.length - 1 - 8] = '1';
			}
			if (this.session.serverNicknames) {
				yep[yep.length - 1 - 9] = '1';
			}
			String bin = new String(yep);
			// All 32 characters parse as an int because index 0 (bit 31) is always '0'. The hex
			// output has no leading zeros: the base mask is sent as "33", not "00000033".
			str = Integer.toString(Integer.parseInt(bin, 2), 16);
		}
		// Presence text is chosen by pollMode, so pollMode must stay within 0 to 6, the range
		// handlePresence assigns.
		this.sender.sendLogin(this.session.currentUser, this.session.extraData, AppConstants.presenceStates[this.session.pollMode], "WVGateway-MMIMGatewaySE.K700c_0100-0.800.360.cn", AppConstants.clientVersion, AppConstants.clientType, "all", this.session.secondarySubtitle, str, AppConstants.clientLocale, AppConstants.clientCharset, this.session.homePhone, this.session.contactVersion, this.session.price, this.session.expiry);
	}

	/** 处理登录结果 */
	public final void handleLoginResult(String str1, String str2, String str3, String str4, Vector vec) {
		// The profile is updated on every result. Only the first result after start sets loggedIn
		// and runs sendInitialState; later results just send event 28.
		this.session.updateProfile(str1, str2, str3, str4, vec);
		if (this.session.loggedIn) {
			sendMessage((byte) 28, null);
		} else {
			this.session.loggedIn = true;
			sendInitialState();
		}
	}

	/** 更新联系人 */
	public final void updateContact(String stat, String gbcode, String param, String action) {
		// markC is 1 while handling the assistant entry (a null gbcode is treated as the
		// assistant) and 0 for other contacts. markA means the assistant is not in the list yet.
		// markD means the assistant's nick or status changed. markB means a contact must be saved.
		// bl records whether the list removal succeeded.
		int markA = 0;
		int markB = 0;
		int markC = 1;
		int markD = 0;
		boolean bl = false;
		Contact contact;
		if ((gbcode != null) && (!gbcode.equals(AppConstants.assistantId))) {
			markC = 0;
			contact = null;
		} else {
			gbcode = AppConstants.assistantId;
			if ((contact = this.session.getContactList().findByKey(AppConstants.assistantId)) == null) {
				// The assistant's nick and status are also kept in the AppConstants static fields,
				// so updateContactStatus can recreate the entry later from those values.
				AppConstants.assistantNick = param;
				AppConstants.assistantStatus = stat;
				markA = 1;
			} else {
				if (!contact.nick.equals(param)) {
					AppConstants.assistantNick = param;
					contact.nick = param;
					markD = 1;
				}
				if (!contact.status.equals(stat)) {
					AppConstants.assistantStatus = stat;
					contact.status = stat;
					markD = 1;
				}
				// A changed assistant is removed from both the contact list and the online view
				// before the action is applied.
				if (markD != 0) {
					bl = this.session.getContactList().removeGroup(gbcode);
					this.session.onlineView.removeGroup(gbcode);
				}
			}
		}
		// For "new", an entry is created, added to both views (the online view gets its own
		// createEntry call) and saved only when bl is false, that is, when no earlier removal
		// succeeded.
		if (action.equals("new")) {
			if (contact != null) {
				bl = this.session.getContactList().removeGroup(gbcode);
				this.session.onlineView.removeGroup(gbcode);
			}
			if (!bl) {
				Contact entry = MessengerStore.createEntry(gbcode, param, stat, (byte) 2, false);
				this.session.getContactList().addContact(entry);
				this.session.onlineView.addContact(MessengerStore.createEntry(gbcode, param, stat, (byte) 2, false));
				this.session.saveGroup(entry);
			}
		} else if (action.equals("updated")) {
			if (markA != 0) {
				contact = MessengerStore.createEntry(gbcode, param, stat, (byte) 2, false);
				markB = 1;
				this.session.getContactList().addContact(contact);
				this.session.onlineView.addContact(MessengerStore.createEntry(gbcode, param, stat, (byte) 2, false));
			}
			if ((markD != 0) && bl) {
				markB = 0;
			}
			// Path for ordinary contacts. A missing contact is created and added. A contact whose
			// nick or status changed is removed from both views, its groupId is reset to 0 and
			// phone to "0", it is re-added to the list, and a fresh entry built from its fields
			// goes into the online view.
			if (markC == 0) {
				if ((contact = this.session.getContactList().findByKey(gbcode)) == null) {
					contact = MessengerStore.createEntry(gbcode, param, stat, (byte) 2, false);
					markB = 1;
					this.session.getContactList().addContact(contact);
					this.session.onlineView.addContact(MessengerStore.createEntry(gbcode, param, stat, (byte) 2, false));
				} else {
					if (!contact.nick.equals(param)) {
						contact.nick = param;
						markB = 1;
					}
					if (!contact.status.equals(stat)) {
						contact.status = stat;
						markB = 1;
					}
					if (markB != 0) {
						this.session.getContactList().removeGroup(gbcode);
						this.session.onlineView.removeGroup(gbcode);
						contact.groupId = 0;
						contact.phone = "0";
						this.session.getContactList().addContact(contact);
						Contact temp = MessengerStore.createEntry(contact.email, contact.nick, contact.status, contact.state, false);
						this.session.onlineView.addContact(temp);
					}
				}
			}
			if (markB != 0) {
				this.session.saveGroup(contact);
			}
		} else if (action.equals("deleted")) {
			// "deleted" removes the entry from both views and deletes its group record. After any
			// action, including an unrecognised one, event 13 is sent.
			this.session.getContactList().removeGroup(gbcode);
			this.session.onlineView.removeGroup(gbcode);
			this.session.deleteGroupRecord(gbcode);
		}
		sendMessage((byte) 13, null);
	}

	/** 更新联系人状态 */
	public final void updateContactStatus(String noticeXml) {
		// Makes sure the assistant and official entries are present, recreating them from the
		// AppConstants values. The official entry, with type byte 1, is also added to both group
		// views. Each insertion sends event 13.
		if (this.session.getContactList().findByKey(AppConstants.assistantId) == null) {
			Contact contact = MessengerStore.createEntry(AppConstants.assistantId, AppConstants.assistantNick, AppConstants.assistantStatus, (byte) 2, false);
			this.session.getContactList().addContact(contact);
			this.session.onlineView.addContact(MessengerStore.createEntry(AppConstants.assistantId, AppConstants.assistantNick, AppConstants.assistantStatus, (byte) 2, false));
			sendMessage((byte) 13, null);
		}
		if (this.session.getContactList().findByKey(AppConstants.officialId) == null) {
			Contact contact = MessengerStore.createEntry(AppConstants.officialId, AppConstants.officialNick, AppConstants.officialStatus, (byte) 1, false);
			this.session.getContactList().addContact(contact);
			this.session.onlineView.addContact(MessengerStore.createEntry(AppConstants.officialId, AppConstants.officialNick, AppConstants.officialStatus, (byte) 1, false));
			this.session.groupOnlineView.addContact(MessengerStore.createEntry(AppConstants.officialId, AppConstants.officialNick, AppConstants.officialStatus, (byte) 1, false));
			this.session.allGroupView.addContact(MessengerStore.createEntry(AppConstants.officialId, AppConstants.officialNick, AppConstants.officialStatus, (byte) 1, false));
			sendMessage((byte) 13, null);
		}
		if (noticeXml != null) {
			// The notice is merged into contactVersion through mergeFields and saved only when it
			// differs. With a null contactVersion, the merge starts from null.
			if ((this.session.contactVersion == null) || (!this.session.contactVersion.equals(noticeXml))) {
				this.session.contactVersion = this.session.mergeFields(this.session.contactVersion, noticeXml);
				this.session.saveContactVersion(this.session.contactVersion);
			}
		}
	}

	/** 处理存储项目 */
	public final void handleStoredItem(String operation, String gbCode, String category, String title, String greeting, String welcome, String imid, String initPresence, String initStatus, String initStatusText, String brandName, String resourceAlias, String phone, String address1, String address2, Vector flags, String blockStatus, String itemStatus) {
		// A blockStatus that differs from homePhone is saved as the device id of the current user.
		// If the logged-in account changed, the previous account's device-id store is deleted
		// first.
		try {
			if ((blockStatus != null) && ((this.session.homePhone == null) || (!this.session.homePhone.equals(blockStatus)))) {
				if ((this.session.loginAccount != null) && (!this.session.loginAccount.equals(this.session.currentUser))) {
					MessengerStore.deleteStore(this.session.loginAccount, MessengerStore.deviceIdRecordType);
				}
				this.session.saveDeviceId(this.session.currentUser, blockStatus);
			}
			byte blocked = 0;
			int contactType = 0;
			// contactType 1 means this item carries block information. If itemStatus is anything
			// other than "0", that requires a "block" flag. If itemStatus is "0", it always does,
			// and an empty initStatus defaults to "updated". For example, itemStatus "0",
			// initStatus "" and initPresence "1" takes the updated path with blocked 1.
			if ((itemStatus == null) || (!itemStatus.equals("0"))) {
				if ((flags != null) && (flags.contains("block"))) {
					contactType = 1;
					if ((initPresence != null) && (initPresence.equals("1"))) {
						blocked = 1;
					}
				}
			} else {
				contactType = 1;
				if ((initStatus == null) || (initStatus.length() == 0)) {
					initStatus = "updated";
				}
				if ((initPresence != null) && (initPresence.equals("1"))) {
					blocked = 1;
				}
			}
			// An unknown contact is added only when category is present and is otherwise dropped
			// silently. An "add" operation sends event 34; otherwise event 13 is sent. For a known
			// contact with no block information, blocked keeps the contact's current flags, so the
			// update does not clear an existing block.
			if ((initStatus != null) && (initStatus.equals("new"))) {
				Contact contact;
				if ((contact = this.session.findContact(gbCode)) == null) {
					if (category == null) {
						return;
					}
					this.session.addContact(gbCode, category, title, greeting, welcome, imid, initStatusText, blocked, resourceAlias, brandName, null, phone, address1, address2, null, false, true);
					if ((operation != null) && (operation.equals("add"))) {
						sendMessage((byte) 34, null);
						return;
					}
					sendMessage((byte) 13, null);
					return;
				}
				if (contactType == 0) {
					blocked = contact.flags;
				}
				// Arguments are positional and their names differ between caller and callee. For
				// example, imid arrives as updatePresence, brandName as imAddress and
				// resourceAlias as imId.
				applyContactUpdate(contact, operation, gbCode, category, blocked, flags, initPresence, title, greeting, welcome, imid, initStatusText, brandName, phone, resourceAlias, address1, address2);
			} else if ((initStatus != null) && (initStatus.equals("updated"))) {
				Contact contact;
				if ((contact = this.session.findContact(gbCode)) == null) {
					if (category == null) {
						return;
					}
					this.session.addContact(gbCode, category, title, greeting, welcome, imid, initStatusText, blocked, resourceAlias, brandName, null, phone, address1, address2, null, false, true);
					sendMessage((byte) 13, null);
					return;
				}
				if (contactType == 0) {
					blocked = contact.flags;
				}
				applyContactUpdate(contact, operation, gbCode, category, blocked, flags, initPresence, title, greeting, welcome, imid, initStatusText, brandName, phone, resourceAlias, address1, address2);
				if ((operation != null) && (operation.equals("modify"))) {
					sendMessage((byte) 54, null);
				}
			} else if ((initStatus != null) && (initStatus.equals("deleted"))) {
				// An unknown contact is removed using the default priority 6. The priority selects
				// the group the entry is removed from. The active list is touched only when mode
				// is above 1. Event 35 follows "delete", 36 follows "rmblk", 13 follows a null
				// operation, and any other operation sends nothing.
				Contact contact = this.session.findContact(gbCode);
				byte pri = 6;
				if (contact != null) {
					pri = contact.priority;
				}
				this.session.deleteContactRecord(gbCode);
				this.session.deleteContactHeadRecord(gbCode);
				this.session.getContactList().removeFromGroup(gbCode, pri);
				if (this.session.getMode() > 1) {
					this.session.getActiveList().removeFromGroup(gbCode, pri);
				}
				if (operation != null) {
					if (operation.equals("delete")) {
						sendMessage((byte) 35, null);
					} else if (operation.equals("rmblk")) {
						sendMessage((byte) 36, null);
					}
				} else {
					sendMessage((byte) 13, null);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** 应用联系人更新 */
	private void applyContactUpdate(Contact existingContact, String operation, String gbCode, String category, byte contactType, Vector flags, String initPresence, String title, String greeting, String welcome, String updatePresence, String updateStatus, String imAddress, String recordName, String imId, String status, String signature) {
		// Has two modes. With a non-null operation (an action by the local user), only localname
		// and localgbcode are applied, the flags are set from contactType, and the contact is
		// always re-sorted and saved. With a null operation (a server push), each listed flag is
		// compared through isChanged, and the contact is re-sorted, saved and announced only if
		// something was modified. In either mode flags must be non-null; otherwise the exception
		// is printed.
		boolean updated;
		try {
			boolean modified = false;
			Contact contact = existingContact;
			// The old priority is captured before any change, because removeFromGroup must find
			// the entry in the group it was filed under.
			byte priority_ = contact.priority;
			if (operation != null) {
				this.session.getContactList().removeFromGroup(gbCode, priority_);
				if ((flags.contains("localname"))) {
					updated = isChanged(contact.displayName, welcome);
					if (updated) {
						contact.displayName = welcome;
						if ((contact.displayName != null) && (contact.displayName.length() != 0)) {
							contact.recipient = welcome;
						} else {
							contact.recipient = contact.mood;
						}
					}
				}
				if ((flags.contains("localgbcode"))) {
					updated = isChanged(contact.dateText, updatePresence);
					if (updated) {
						contact.dateText = updatePresence;
					}
				}
				if (this.session.getMode() > 1) {
					this.session.getActiveList().removeFromGroup(gbCode, priority_);
				}
				contact.flags = contactType;
				// addByMode re-files the contact after its fields change; the active list mirrors
				// this only when mode is above 1.
				this.session.getContactList().addByMode(contact);
				if (this.session.getMode() > 1) {
					this.session.getActiveList().addByMode(contact);
				}
				this.session.saveContact(contact);
				// Event 37 follows "block", 38 follows "unblock", and any other operation sends
				// 13.
				if (operation.equals("block")) {
					sendMessage((byte) 37, null);
				} else if (operation.equals("unblock")) {
					sendMessage((byte) 38, null);
				} else {
					sendMessage((byte) 13, null);
				}
			} else {
				if ((flags.contains("imid"))) {
					updated = isChanged(contact.avatarUrl, category);
					if (updated) {
						contact.avatarUrl = category;
						modified = true;
					}
				}
				if ((flags.contains("block"))) {
					if ((initPresence != null) && (initPresence.equals("1"))) {
						if (contact.flags != 1) {
							contact.flags = 1;
							modified = true;
						}
					} else if ((initPresence != null) && (initPresence.equals("0")) && (contact.flags != 0)) {
						contact.flags = 0;
						modified = true;
					}
				}
				if ((flags.contains("nickname"))) {
					updated = isChanged(contact.mood, title);
					if (updated) {
						contact.mood = title;
						modified = true;
					}
					// An empty nickname falls back to avatarUrl, the contact's address. recipient,
					// the label shown elsewhere, prefers displayName and otherwise uses mood.
					if ((contact.mood == null) || (contact.mood.length() == 0)) {
						contact.mood = contact.avatarUrl;
					}
					if ((contact.displayName != null) && (contact.displayName.length() != 0)) {
						contact.recipient = contact.displayName;
					} else {
						contact.recipient = contact.mood;
					}
				}
				if ((flags.contains("gbcode"))) {
					updated = isChanged(contact.statusText, greeting);
					if (updated) {
						contact.statusText = greeting;
						modified = true;
					}
				}
				if ((flags.contains("localname"))) {
					updated = isChanged(contact.displayName, welcome);
					if (updated) {
						contact.displayName = welcome;
						modified = true;
						if ((contact.displayName != null) && (contact.displayName.length() != 0)) {
							contact.recipient = welcome;
						} else {
							contact.recipient = contact.mood;
						}
					}
				}
				if ((flags.contains("localgbcode"))) {
					updated = isChanged(contact.dateText, updatePresence);
					if (updated) {
						contact.dateText = updatePresence;
						modified = true;
					}
				}
				if ((flags.contains("group"))) {
					updated = isChanged(contact.location, updateStatus);
					if (updated) {
						contact.location = updateStatus;
						modified = true;
					}
				}
				if ((flags.contains("impresa"))) {
					updated = isChanged(contact.summary, imAddress);
					if (updated) {
						contact.summary = imAddress;
					}
				}
				if ((flags.contains("phone"))) {
					updated = isChanged(contact.subject, recordName);
					if (updated) {
						contact.subject = recordName;
						modified = true;
					}
				}
				// When the portrait hash changes, the cached image bytes and the read flag are
				// cleared along with storing the new hash.
				if ((flags.contains("portraithash"))) {
					updated = isChanged(contact.quote, imId);
					if (updated) {
						contact.data = null;
						contact.read = false;
						contact.quote = imId;
						modified = true;
					}
				}
				if ((flags.contains("gleam"))) {
					updated = isChanged(contact.link, status);
					if (updated) {
						contact.link = status;
						modified = true;
					}
				}
				if ((flags.contains("spaces"))) {
					updated = isChanged(contact.sender, signature);
					if (updated) {
						contact.sender = signature;
						modified = true;
					}
				}
				if (modified) {
					this.session.getContactList().removeFromGroup(gbCode, priority_);
					if (this.session.getMode() > 1) {
						this.session.getActiveList().removeFromGroup(gbCode, priority_);
					}
					this.session.getContactList().addByMode(contact);
					if (this.session.getMode() > 1) {
						this.session.getActiveList().addByMode(contact);
					}
					this.session.saveContact(contact);
					sendMessage((byte) 13, null);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** 判断字段是否变化 */
	public static boolean isChanged(String str1, String str2) {
		// Null-aware comparison. (null, null) gives false and (null, "x") gives true. ("x", null)
		// gives true because equals(null) is false. Equal strings give false.
		boolean changed = true;
		if (str1 == null) {
			if (str2 != null) {
				changed = true;
			} else {
				changed = false;
			}
		} else {
			if (str1.equals(str2)) {
				changed = false;
			} else {
				changed = true;
			}
		}
		return changed;
	}

	/** 更新状态文本 */
	public final void setStatusText(String text) {
		// Same merge-and-save as updateContactStatus, skipped when text is null or already equal
		// to contactVersion.
		if ((text != null) && (!text.equals(this.session.contactVersion))) {
			this.session.contactVersion = this.session.mergeFields(this.session.contactVersion, text);
			this.session.saveContactVersion(this.session.contactVersion);
		}
	}

	/** 内存不足时通知界面，返回是否不足 */
	private boolean checkMemory() {
		// Garbage collection runs first so freeMemory includes reclaimable space. Below 50000
		// bytes, event 52 is sent and the caller drops the incoming work.
		System.gc();
		long freeMemory = Runtime.getRuntime().freeMemory();
		if (freeMemory < 50000L) {
			sendMessage((byte) 52, null);
			return true;
		}
		return false;
	}

	/** 处理消息事件 */
	public final void handleMessageEvent(String text, String imid, String msgNum, String message, String content2, String time, String streamId, String title, String protocol, String format, String charset, Vector branches) {
		// Routing order: a service-JID message is handled as presence; "available" from the own
		// picaJid with "/pica" appended (for example "abc@pica/pica") triggers the status login.
		// Only after those does the memory check run. Senders not found in the store are ignored.
		if ((imid != null) && (imid.equals(AppConstants.serviceJid))) {
			handlePresence(text, message);
			return;
		}
		if ((text != null) && (text.equals("available")) && (imid != null) && (imid.equals(this.session.picaJid + "/pica"))) {
			sendPicaStatus();
			return;
		}
		if (checkMemory()) {
			return;
		}
		Contact contact;
		if ((contact = this.session.findContact(imid)) != null) {
			// A null presence is treated as "available". After the update, event 13 refreshes
			// lists and event 51 carries the contact.
			if (text == null) {
				text = "available";
			}
			this.session.updateContact(contact, text, imid, msgNum, message, content2, time, streamId, title, protocol, format, charset, branches);
			sendMessage((byte) 13, null);
			sendMessage((byte) 51, contact);
		}
	}

	/** 添加待处理请求 */
	public final void addPendingRequest(String Key, String language, String country, String nonce, String region, String alias, String avatarUrl) {
		Contact contact;
		// A key already in the contact list, matched by id or nickname, is not queued again. A key
		// containing flaggedIdMarker marks the entry as selected. Entries are appended to
		// pendingEvents, and event 19 tells the screen the queue grew.
		if ((contact = this.session.getContactList().findByIdOrNickname(Key, false)) != null) {
			return;
		}
		contact = new Contact();
		if (Key.indexOf(AppConstants.flaggedIdMarker) != -1) {
			contact.selected = true;
		}
		contact.zone = region;
		contact.prefix = avatarUrl;
		contact.key = Key;
		contact.region = language;
		contact.country = country;
		contact.alias = alias;
		contact.lang = nonce;
		this.session.pendingEvents.addElement(contact);
		sendMessage((byte) 19, null);
	}

	/** 发送刷新请求 */
	public final void sendRefresh(String type) {
		this.sender.requestUpdate(type);
	}

	/** 打开聊天 */
	public final void openChat(String brandName, String groupId, String token, String content, String orderId, boolean isMember, String metadata1, String metadata2) {
		Contact member = null;
		Contact group = null;
		String ready = null;
		// With no brandName but a groupId, a placeholder contact is built from that address and
		// the conversation is looked up by groupId. Otherwise brandName must name a known contact,
		// or nothing happens, and the conversation is looked up by that contact's address.
		if ((brandName == null) && (groupId != null)) {
			member = createContact(groupId);
			group = this.session.getConversation(groupId, false);
		} else if ((member = this.session.findContact(brandName)) == null) {
			return;
		} else {
			group = this.session.getConversation(member.avatarUrl, false);
		}
		// A missing conversation is created with type 2 and the given token and labelled with the
		// member's recipient. Its title is then used as the conversation key for the history
		// entry.
		if (group == null) {
			Contact temp = this.session.createGroup(member, (byte) 2, token);
			this.session.attachToken(member.recipient, temp);
			ready = temp.title;
		} else {
			ready = group.title;
		}
		// A missing orderId defaults to the current time formatted by TextUtils.
		if (orderId == null) {
			orderId = TextUtils.formatTime(new Date());
		}
		Contact added = this.session.addHistoryEntry((byte) 1, ready, brandName, member.avatarUrl, member.recipient, content, orderId, isMember, metadata1, metadata2);
		sendMessage((byte) 30, added);
	}

	/** 打开群聊 */
	public final void openGroupChat(String brandName, String number, String remark, String token, String content, String orderId, boolean isMember, String metadata1, String metadata2) {
		Contact group = null;
		Contact member = null;
		String ready = Strings.systemName;
		// Label choice: the system name for a service-JID message with no number and no remark,
		// the remark when only that is given, and otherwise the recipient of the contact named by
		// number, or nothing happens if that contact is unknown.
		if ((brandName != null) && (brandName.equals(AppConstants.serviceJid)) && (number == null) && (remark == null)) {
			ready = Strings.systemName;
		} else if ((number == null) && (remark != null)) {
			ready = remark;
		} else {
			if ((group = this.session.findContact(number)) == null) {
				return;
			}
			ready = group.recipient;
		}
		if (orderId == null) {
			orderId = TextUtils.formatTime(new Date());
		}
		// The token must match an existing entry, or no history is written.
		if ((member = this.session.findEntry(token)) == null) {
			return;
		}
		// A category-2 entry becomes category 1 unless metadata1 is "fail".
		if (((metadata1 == null) || (!metadata1.equals("fail"))) && (member.category == 2)) {
			member.category = 1;
		}
		Contact added = this.session.addHistoryEntry((byte) 2, token, number, remark, ready, content, orderId, isMember, metadata1, metadata2);
		sendMessage((byte) 30, added);
	}

	/** 发送群消息 */
	public final boolean sendToSender(Contact toContact, Contact group, String[] atAll) {
		try {
			byte category = group.category;
			String name = group.title;
			String senderId = null;
			String content = null;
			// Only a category-2 conversation sends the recipient's text and address; other
			// categories pass nulls. The return value is false only when an exception was caught.
			if (category == 2) {
				senderId = toContact.text;
				content = toContact.avatarUrl;
			}
			this.sender.sendGroupMessage(senderId, content, name, atAll);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/** 发送阅读确认 */
	public final void sendReadReceipt(Contact chatItem, String content, String readingTime) {
		Contact convo = null;
		// A null content means no conversation key was supplied. The conversation is found, or
		// created, by the contact's address, its title becomes the key, and event 32 announces it.
		if (content == null) {
			String id = null;
			id = chatItem.avatarUrl;
			if ((convo = this.session.getConversation(id, false)) == null) {
				convo = this.session.createGroup(chatItem, (byte) 2, null);
				this.session.attachToken(chatItem.recipient, convo);
				content = convo.title;
			} else {
				content = convo.title;
			}
			this.sendMessage((byte) 32, convo);
		}
		// Flags 2 (the value createContact assigns) sends by address with false; other contacts
		// send by their text with true. readingTime fills the slot openChat uses for message
		// content, and the own nickname is recorded as author.
		if (chatItem.flags == 2) {
			this.sender.sendChatMessage(chatItem.avatarUrl, readingTime, content, false);
			convo = this.session.addHistoryEntry((byte) 1, content, null, chatItem.avatarUrl, this.session.nickname, readingTime, TextUtils.formatTime(new Date()), false, null, null);
		} else {
			this.sender.sendChatMessage(chatItem.text, readingTime, content, true);
			convo = this.session.addHistoryEntry((byte) 1, content, chatItem.text, chatItem.avatarUrl, this.session.nickname, readingTime, TextUtils.formatTime(new Date()), false, null, null);
		}
		this.sendMessage((byte) 31, convo);
	}

	/** 发送文件传输请求 */
	public final void sendFileOffer(Contact chatItem, String content, String fileName, String offerResponse, String fileSize) {
		Contact convo = null;
		if (content == null) {
			String id = null;
			id = chatItem.avatarUrl;
			if ((convo = this.session.getConversation(id, false)) == null) {
				convo = this.session.createGroup(chatItem, (byte) 2, null);
				this.session.attachToken(chatItem.recipient, convo);
				content = convo.title;
			} else {
				content = convo.title;
			}
			sendMessage((byte) 32, convo);
		}
		// Same conversation lookup as sendReadReceipt. The history entry has type 5, with fileName
		// in the content slot.
		this.sender.sendFile(chatItem.avatarUrl, fileSize, fileName);
		convo = this.session.addHistoryEntry((byte) 5, content, chatItem.text, chatItem.avatarUrl, this.session.nickname, fileName, TextUtils.formatTime(new Date()), false, null, null);
		sendMessage((byte) 31, convo);
	}

	/** 发送群成员更新 */
	public final void sendItemUpdate(String content, String ready) {
		// content fills the conversation-token slot and ready the text slot, matching the argument
		// order of openGroupChat.
		this.sender.sendGroupText(ready, content);
		Contact convo = this.session.addHistoryEntry((byte) 2, content, null, this.session.currentUser, this.session.nickname, ready, TextUtils.formatTime(new Date()), false, null, null);
		sendMessage((byte) 31, convo);
	}

	/** 检查成员是否存在 */
	private static boolean containsMember(Contact g, String senderName, String senderAddress, boolean isLastMessage) {
		// When isLastMessage is true, members are matched by address; otherwise by text against
		// senderName. An empty member list gives false.
		boolean contains = true;
		Vector members = g.children;
		for (int i = 0; i < members.size(); i++) {
			Contact member = (Contact) members.elementAt(i);
			if (isLastMessage) {
				if (member.avatarUrl.equals(senderAddress)) {
					return true;
				}
			} else {
				if ((member.text != null) && (member.text.equals(senderName))) {
					return true;
				}
			}
		}
		contains = false;
		return contains;
	}

	/** 设置群成员 */
	public final void handleGroupMembers(String token, String type, String[][] members) {
		Contact group = this.session.findEntry(token);
		int m = members.length;
		boolean hasAddress = false;
		Contact member = null;
		String memberName = null;
		if (group != null) {
			byte preType = group.category;
			this.session.getConversation(group.title, false);
			for (int i = 0; i < m; i++) {
				String senderName = members[i][0];
				String senderAddress = members[i][1];
				// 一旦出现带地址的成员，后续成员都按地址处理
				if (senderAddress != null) {
					hasAddress = true;
				}
				member = null;
				// Until a member with an address has appeared, a name not found in the store is
				// skipped. Once hasAddress is true, no store lookup happens, so member stays null
				// and the address is used instead.
				if ((!hasAddress) && ((member = this.session.findContact(senderName)) == null)) {
					continue;
				}
				if (type.equals("enter")) {
					// For "enter", a member who is already in the group is skipped, and the
					// remaining members are still processed.
					if (containsMember(group, senderName, senderAddress, hasAddress)) {
						continue;
					}
					if (member != null) {
						group.children.addElement(member);
						memberName = member.recipient;
					} else {
						member = createContact(senderAddress);
						group.children.addElement(member);
						memberName = senderAddress;
					}
					// After an enter the group is category 1. After a leave that drops it to one
					// remaining member, it reverts to 2. For example, three members with two
					// leaving ends at category 2.
					group.category = 1;
					Contact added = this.session.addHistoryEntry((byte) 3, token, null, null, Strings.systemName, new StringBuffer().append(memberName).append(Strings
							.joinedSuffix).toString(), TextUtils.formatTime(new Date()), false, null, null);
					this.sendMessage((byte) 30, added);
				} else if (type.equals("leave")) {
					if (member != null) {
						group.children.removeElement(member);
						memberName = member.recipient;
					} else {
						for (int j = 0; j < group.children.size(); j++) {
							member = (Contact) group.children.elementAt(j);
							if (member.avatarUrl.equals(senderAddress)) {
								group.children.removeElement(member);
							}
						}
						memberName = senderAddress;
					}
					if (group.children.size() == 1) {
						group.category = 2;
					}
					Contact added = this.session.addHistoryEntry((byte) 3, token, null, null, Strings.systemName, new StringBuffer().append(memberName).append(Strings
							.leftSuffix).toString(), TextUtils.formatTime(new Date()), false, null, null);
					this.sendMessage((byte) 30, added);
				}
			}
			// The conversation label is recomputed: the single remaining member's recipient, or
			// the joined member names when there are several.
			if (group.children.size() == 1) {
				member = (Contact) group.children.firstElement();
				this.session.attachToken(member.recipient, group);
			} else if (group.children.size() > 1) {
				memberName = MessengerStore.joinMemberNames(group);
				this.session.attachToken(memberName, group);
			}
			// Event 29 is sent only when the category actually changed in this call.
			if (preType != group.category) {
				this.sendMessage((byte) 29, null);
			}
		} else {
			// For an unknown token with a single member, only "enter" is handled. It creates a
			// type-2 conversation for that contact, or for a placeholder built from the address. A
			// "leave" for an unknown token is ignored.
			if (m == 1) {
				String senderName = members[0][0];
				String senderAddress = members[0][1];
				Contact len = this.session.findContact(senderName);
				if (type.equals("enter")) {
					if (len != null) {
						group = this.session.createGroup(len, (byte) 2, token);
						memberName = len.recipient;
						this.session.attachToken(len.recipient, group);
					} else {
						member = createContact(senderAddress);
						memberName = senderAddress;
						group = this.session.createGroup(member, (byte) 2, token);
						this.session.attachToken(member.avatarUrl, group);
					}
					Contact added = this.session.addHistoryEntry((byte) 3, token, null, null, Strings.systemName, new StringBuffer().append(memberName).append(Strings
							.joinedSuffix).toString(), TextUtils.formatTime(new Date()), false, null, null);
					this.sendMessage((byte) 30, added);
				}
			} else {
				// For several members, the first "enter" creates a type-1 conversation and later
				// ones are appended as children. Event 13 is sent after every path.
				for (int j = 0; j < members.length; j++) {
					String senderName = members[j][0];
					String senderAddress = members[j][1];
					Contact len = this.session.findContact(senderName);
					if (type.equals("enter")) {
						if (len != null) {
							memberName = len.recipient;
						} else {
							len = createContact(senderAddress);
							memberName = senderAddress;
						}
						// One conversation holds all the members; it is listed once, after the loop.
						if (group == null) {
							group = this.session.createGroup(len, (byte) 1, token);
						} else {
							group.children.addElement(len);
						}
						Contact added = this.session.addHistoryEntry((byte) 3, token, null, null, Strings.systemName, new StringBuffer().append(memberName).append(Strings.joinedSuffix).toString(), TextUtils.formatTime(new Date()), false, null, null);
						this.sendMessage((byte) 30, added);
					}
				}
				memberName = MessengerStore.joinMemberNames(group);
				this.session.attachToken(memberName, group);
			}
		}
		this.sendMessage((byte) 13, null);
	}

	/** 创建联系人，无displayName */
	public static Contact createContact(String imId) {
		// Placeholder for an address not in the store. The address serves as avatarUrl, mood and
		// recipient, and flags 2 is what sendReadReceipt checks to send by address.
		Contact contact = new Contact();
		contact.type = 2;
		contact.kind = 9;
		contact.avatarUrl = imId;
		contact.flags = 2;
		contact.mood = imId;
		contact.recipient = contact.mood;
		return contact;
	}

	/** 更新联系人头像 */
	public final void updateContactAvatar(String contactImAddress, String hashCode, String portraitBase64) {
		Contact contact;
		// The hash and the decoded portrait bytes are saved to both the contact record and the
		// head record, then event 33 carries the contact. Unknown addresses are ignored.
		if ((contact = this.session.findContact(contactImAddress)) != null) {
			contact.quote = hashCode;
			contact.data = TextUtils.decodeBase64(portraitBase64);
			this.session.saveContact(contact);
			this.session.saveContactHead(contact);
			this.sendMessage((byte) 33, contact);
		}
	}

	/** 创建群频道 */
	public final void createGroupChannel(String version, String gbcode, String imid, String[][] cardArray, boolean cardState, boolean flag) {
		// Skipped under low memory. An existing channel with the same id gets the new greeting; if
		// its suffix already equals imid, nothing else changes. Otherwise it is removed and
		// rebuilt.
		try {
			if (checkMemory()) {
				return;
			}
			Contact contact;
			if ((contact = this.session.getContactList().findContactById(version, true)) != null) {
				contact.greeting = gbcode;
				if (contact.suffix.equals(imid)) {
					return;
				}
				this.session.getContactList().removeItem(contact);
				if (this.session.getMode() > 1) {
					this.session.getActiveList().removeItem(contact);
				}
			}
			contact = new Contact();
			contact.type = 2;
			contact.kind = 8;
			contact.text = version;
			contact.suffix = imid;
			contact.blocked = flag;
			contact.verified = cardState;
			contact.table = cardArray;
			contact.greeting = gbcode;
			// A type-4 header entry keyed "groupchannelid" plus imid (for example
			// "groupchannelid7") is added to all four views, and the channel's location points at
			// that key.
			this.session.getContactList().addContact(MessengerStore.createEntry(new StringBuffer().append("groupchannelid").append(imid).toString(), null, imid, (byte) 4, false));
			this.session.onlineView.addContact(MessengerStore.createEntry(new StringBuffer().append("groupchannelid").append(imid).toString(), null, imid, (byte) 4, false));
			this.session.groupOnlineView.addContact(MessengerStore.createEntry(new StringBuffer().append("groupchannelid").append(imid).toString(), null, imid, (byte) 4, false));
			this.session.allGroupView.addContact(MessengerStore.createEntry(new StringBuffer().append("groupchannelid").append(imid).toString(), null, imid, (byte) 4, false));
			contact.location = new StringBuffer().append("groupchannelid").append(imid).toString();
			this.session.getContactList().insertIntoGroups(contact, false);
			if (this.session.getMode() > 1) {
				this.session.getActiveList().insertIntoGroups(contact, false);
			}
			sendMessage((byte) 13, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** 加载会话 */
	public final boolean loadSession() throws Exception {
		// Accounts, settings, history and coupons are loaded in that order. The result is true
		// whenever the "loginaccount" store exists, even if it holds no account. The self contact
		// is restored only for a non-empty account. Load failures leave this method as exceptions.
		this.session.loadAccounts();
		this.session.loadSettings();
		this.session.loadHistory();
		this.session.loadCoupons();
		if (MessengerStore.recordStoreExists("loginaccount")) {
			String queue;
			if ((queue = this.session.loadLoginAccount()) != null && queue.length() > 0) {
				Contact self = this.session.loadSelfContact(queue);
				this.session.setAccount(queue);
				this.session.applyContact(self);
			}
			return true;
		}
		return false;
	}

	/** 获取状态 */
	public final void requestAvatar(String data) {
		this.sender.queryDetails(data);
	}

	/** 关闭发送器 */
	public final void flushSender() {
		// Unlike the other sender calls, this one tolerates a sender that was never created.
		if (this.sender != null) {
			this.sender.close();
		}
	}

	/** 同步本地在线状态 */
	public final void syncLocalPresence() {
		// State is saved only for a non-empty current user.
		if ((this.session.currentUser == null) || (this.session.currentUser.length() == 0)) {
			return;
		}
		this.session.saveState(this.session.currentUser);
	}

	/** 发送在线通知 */
	public final void sendOnlineNotice() {
		sendMessage((byte) 13, null);
	}

	/** 发送刷新错误 */
	public final void sendRefreshError() {
		this.sendMessage((byte) 52, null);
	}

	/** 发送显示错误 */
	public final void sendDisplayError(String target) {
		this.sendContactRequest(target, Strings.autoReplyText);
	}

	/** 发送聊天错误 */
	public final void sendChatError(String chatId) {
		String chatName = chatId;
		Contact contact;
		// The known contact's recipient label is used when one is found; otherwise the raw id is
		// sent with event 53.
		if ((contact = this.session.getContactList().findByIdOrNickname(chatId, false)) != null) {
			chatName = contact.recipient;
		}
		sendMessage((byte) 53, chatName);
	}

	/** 发送格式错误 */
	public final void sendFormattedError(String imid) {
		// The nickname replaces the first "%s" in the template. For example, "Hi %s!" with
		// nickname "Bo" gives "Hi Bo!". The template must contain "%s", or substring is given -1
		// and throws.
		this.sendContactRequest(imid, new StringBuffer().append(Strings.autoReplyTemplate.substring(0, Strings.autoReplyTemplate.indexOf("%s"))).append(this.session.nickname).append(Strings.autoReplyTemplate.substring(Strings.autoReplyTemplate.indexOf("%s") + 2)).toString());
	}

	/** 发送联系人状态2 */
	public final void updateContactStatus2(String imid, String type) {
		Contact contact;
		// A placeholder contact is used for an unknown id, and a conversation is created if none
		// exists. The type string is then recorded as a type-5 history entry and sent with event
		// 30.
		if ((contact = this.session.getContactList().findByIdOrNickname(imid, false)) == null) {
			contact = createContact(imid);
		}
		Contact group = null;
		if (imid != null) {
			group = this.session.getConversation(imid, false);
		}
		String groupToken = null;
		if (group == null) {
			Contact temp = this.session.createGroup(contact, (byte) 2, null);
			this.session.attachToken(contact.recipient, temp);
			groupToken = temp.title;
		} else {
			groupToken = group.title;
		}
		String orderId = TextUtils.formatTime(new Date());
		Contact convo = this.session.addHistoryEntry((byte) 5, groupToken, contact.text, contact.avatarUrl, contact.recipient, type, orderId, false, null, null);
		this.sendMessage((byte) 30, convo);
	}

	/** 发送联系人请求 */
	private void sendContactRequest(String imid, String type) {
		// A contact whose flags are 1 gets no message. Unknown ids are addressed directly with
		// false; known contacts are addressed by their text with true.
		Contact contact = this.session.getContactList().findByIdOrNickname(imid, false);
		boolean useThis = false;
		if (contact == null) {
			useThis = true;
		} else {
			if (contact.flags == 1) {
				return;
			}
		}
		Contact group = null;
		String groupToken = null;
		if ((group = this.session.getConversation(imid, false)) == null) {
			// Without a conversation, the key is made from the incremented counter, for example
			// seqId 4 gives "c-5". No conversation is created or stored here.
			this.session.seqId += 1;
			groupToken = new StringBuffer().append("c-").append(this.session.seqId).toString();
		} else {
			groupToken = group.title;
		}
		if (useThis) {
			this.sender.sendChatMessage(imid, type, groupToken, false);
		} else {
			this.sender.sendChatMessage(contact.text, type, groupToken, true);
		}
	}

	/** 发送会话状态 */
	public final void sendSessionStatus(String state, String message) {
		this.sender.sendStatus(state, message, this.session.contactVersion);
	}

	/** 添加优惠券 */
	public final void sendAddCoupon(String id) {
		StringBuffer requestBuilder = new StringBuffer();
		// Attribute order is action, imid, id, puid and imgtype; currentUser passes through
		// escapeXml.
		requestBuilder.append("<coupon action='add' imid='");
		requestBuilder.append(TextUtils.escapeXml(this.session.currentUser));
		requestBuilder.append("' id='");
		requestBuilder.append(id);
		requestBuilder.append("' puid='");
		requestBuilder.append(this.session.puid);
		requestBuilder.append("' imgtype='png'/>");
		this.sender.sendXml(requestBuilder.toString());
	}

	/** 删除优惠券 */
	public final void sendDeleteCoupon(String id) {
		StringBuffer requestBuilder = new StringBuffer();
		// Same request as the add without imgtype, and with action 'del'.
		requestBuilder.append("<coupon action='del' imid='");
		requestBuilder.append(TextUtils.escapeXml(this.session.currentUser));
		requestBuilder.append("' id='");
		requestBuilder.append(id);
		requestBuilder.append("' puid='");
		requestBuilder.append(this.session.puid);
		requestBuilder.append("'/>");
		this.sender.sendXml(requestBuilder.toString());
	}

	/** 同步优惠券 */
	public final void sendSyncCoupons() {
		StringBuffer requestBuilder = new StringBuffer();
		// A full sync request. sendSyncCouponsSince adds updatetime to ask for a sync from that
		// time.
		requestBuilder.append("<coupon action='sync' imid='");
		requestBuilder.append(TextUtils.escapeXml(this.session.currentUser));
		requestBuilder.append("' imgtype='png' puid='");
		requestBuilder.append(this.session.puid);
		requestBuilder.append("'/>");
		this.sender.sendXml(requestBuilder.toString());
	}

	/** 同步优惠券到指定时间 */
	public final void sendSyncCouponsSince(String updateDate) {
		StringBuffer responseParser = new StringBuffer();
		responseParser.append("<coupon action='sync' updatetime='");
		responseParser.append(updateDate);
		responseParser.append("' imid='");
		responseParser.append(TextUtils.escapeXml(this.session.currentUser));
		responseParser.append("' imgtype='png' puid='");
		responseParser.append(this.session.puid);
		responseParser.append("'/>");
		this.sender.sendXml(responseParser.toString());
	}

	/** 处理优惠券列表 */
	public final void handleCouponList(String action, String id, String name, String url, String imid, String uid) {
		// "del" removes the coupon from the list and from storage. Any other action adds one.
		if ("del".equals(action)) {
			this.session.getCouponList().removeMatching(id);
			this.session.deleteCoupon(id);
			return;
		}
		Contact first = null;
		Contact item = new Contact();
		try {
			item.type = 3;
			item.badge = id;
			item.note2 = name;
			item.alarm = url;
			item.reminder = imid;
			item.tooltip = uid;
			// favorite is computed from uid by MainScreen.isExpired.
			item.favorite = MainScreen.isExpired(uid);
			// A duplicate id is ignored. When 20 coupons are already held, the first one is
			// dropped from the list and storage before the new one is saved and appended, so with
			// 20 stored the count stays at 20.
			if (this.session.couponRecordIds.containsKey(id)) {
				return;
			} else if (this.session.getCouponList().items.size() >= 20) {
				first = (Contact) this.session.getCouponList().items.firstElement();
				this.session.getCouponList().removeItem(first);
				this.session.deleteCoupon(first.badge);
			}
			this.session.saveCoupon(item);
			this.session.getCouponList().add(item);
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** 发送优惠券（如果存在） */
	public final void sendCouponIfPresent(String datetext) {
		// A null text sends event 59; otherwise the text goes out with event 12, the same code
		// notifyString uses.
		if (datetext == null) {
			this.sendMessage((byte) 59, null);
			return;
		}
		this.sendMessage((byte) 12, datetext);
	}

	/** 发送邀请 */
	public final void sendInvitation(Contact contact) {
		// Passes the contact to the screen with event 60.
		this.sendMessage((byte) 60, contact);
	}
}
