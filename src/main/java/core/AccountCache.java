package core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import app.messenger.MessengerScreen;
import ui.UiState;

/**
 * 用户数据缓存类
 */
public final class AccountCache {
	public String mood = null;
	public String groupName = null;
	public String secondaryName = null;
	public String pollInterval = "300";
	public String groupPrefix = null;
	public String statC = "0";
	public String statD = "0";
	public String statE = "0";
	public String phoneNumber = null;
	public String pendingTime = null;
	public String imsi;
	public String signature = null;
	public String serverAddress = null;

	public String status;

	public String nickname;
	public String nicknameAlt;
	public String vcardId;

	public String displayName = null;
	public String statA = "0";
	public String statB = "0";
	public String statusText = null;
	public String operatorCode;
	public String vcardVersion = null;
	public String jid = null;

	public String localName = null;
	public String loginId = null;
	public String contactVersion;	// Contact version
	public String pendingToken;
	public String emailAddress = null;
	public String websiteUrl = null;
	public String address = null;
	public String company = null;
	public String title = null;
	public String groupKey = null;
	public String nameKey = null;
	public Vector shortcutGroups = null;
	public String ownAccountId = null;

	public String previousAccount = null;

	public String alias = null;
	public String statusMessage;
	public String avatarUrl;
	public String pendingStatus = null;
	public String statusNote = null;
	public String noticeText = null;
	public String noticeUrl = null;

	public boolean hasStatus = false;
	public boolean hasIdentity = false;
	public boolean isDefault = true;
	public boolean readOnly = false;
	public boolean hasUnread;
	public boolean isSyncing;
	public boolean isBusy;
	public boolean isMuted;
	public boolean isHidden;
	public boolean isLocked;
	public boolean isPinned;
	public boolean isFavorite;
	public boolean isArchived;
	public boolean isStarred;
	public boolean hasNewMail;
	public boolean hasUnseen;
	public boolean isBlockedOwn;
	public boolean needsRefresh;
	public boolean hasPending = false;
	public boolean dirtyGroups = false;
	public boolean dirtyContacts = false;
	public boolean notifyOnline = true;
	public boolean notifyOffline = true;
	public static boolean statusChanged = false;
	public boolean autoNotify = true;
	public boolean enabled = true;

	public byte statePrimary;
	public byte displayLines;
	private byte viewMode = 2;
	private byte presenceType;

	public int avatarLength;
	public int savedServerIndex = 0;
	public int selectedIndex = -1;

	private int serverIndex = 0;
	private int chatCounter = 0;

	public byte[] avatar;

	public UiState rootChat;
	public UiState activeChat;
	public UiState hiddenChat;
	public UiState currentChat;

	public Vector pendingMessages = null;
	public Vector pendingNotices;
	public Vector eventQueue = null;

	private boolean encrypted = false;
	private boolean retainFlag = true;

	public static BaseStrings resources;

	private ContactList recordList;
	private ContactList conversations;
	private ContactList contactList;
	public ContactList onlineContacts;
	public ContactList onlineGroups;
	public ContactList offlineGroups;
	public ContactList lookupList;

	public Hashtable contactRecordIds;
	public Hashtable groupRecordIds;
	public Hashtable recordIds;
	public Hashtable cacheIds;

	private MessengerScreen connection;
	public Image avatarImage = null;
	public short[] shortList;

	public static byte TYPE_VCARD_VER = 4;
	public static byte TYPE_CONTACT = 1;
	public static byte TYPE_VCARD_ID = 3;
	public static byte TYPE_DEVICE_ID = 5;
	public static byte TYPE_GROUP = 0;
	public static byte TYPE_CONTACT_VER = 2;
	public static byte TYPE_RAW = 9;
	public static byte TYPE_VCARD = 7;
	public static byte TYPE_RECORD = 6;
	public static byte TYPE_LOGIN = 8;
	public static byte TYPE_LOGIN_AD = 10;

	/**
	 * 构造方法，初始化各项资源和数据存储器
	 * @param connection 窗口控制器
	 */
	public AccountCache(MessengerScreen connection) {
		try {
			this.connection = connection;
			imsi = readImsi();
			operatorCode = mapOperatorCode(imsi);
			initResources(operatorCode);

			pendingMessages = new Vector();
			pendingNotices = new Vector();

			conversations = new ContactList((byte) 2, (byte) -1);
			contactList = new ContactList((byte) 1, (byte) 1);
			onlineContacts = new ContactList((byte) 1, (byte) 2);
			onlineGroups = new ContactList((byte) 1, (byte) 4);
			offlineGroups = new ContactList((byte) 1, (byte) 3);
			onlineGroups.addItem(newGroup("grouponlineid", null,
					resources.onlineGroupName, (byte) 2, false));
			offlineGroups.addItem(newGroup(
					"grouponlineid", null, resources.onlineGroupName, (byte) 2, false));
			offlineGroups.addItem(newGroup("groupofflineid", null, resources.offlineGroupName,
					(byte) 2, false));
			lookupList = new ContactList((byte) 4, (byte) -1);
			recordList = new ContactList((byte) 3, (byte) -1);
			contactRecordIds = new Hashtable();
			groupRecordIds = new Hashtable();
			recordIds = new Hashtable();
			cacheIds = new Hashtable();
		} catch (Exception ex) {
		}
	}

	public final byte getViewMode() {
		return viewMode;
	}

	public final void setViewMode(byte mode) {
		viewMode = mode;
	}

	/**
	 * 创建一个新对话窗口
	 * 
	 * @param parent 父窗口
	 * @param type 类型
	 * @param id 会话唯一ID
	 */
	public final UiState createChat(UiState parent, byte type, String id) {
		Vector items = new Vector();
		Vector entries = new Vector();
		Vector children = null;

		if (type == 3)
			children = new Vector();

		if (parent != null)
			items.addElement(parent);

		UiState chat = new UiState();
		chat.kind = 3;
		chat.priority = type;
		chat.tag = TextUtil.formatDate(new Date());
		chat.items = items;
		chat.entries = entries;
		if (type == 3) {
			chat.children = children;
		} else {
			chat.name = "0";
			if (id == null) {
				chatCounter++;
				id = "c-" + chatCounter;
			}
			chat.title = id;
			conversations.insertElement(chat, 0);
		}
		return chat;
	}

	public final Vector getMessages(String id) {
		UiState chat = findChat(id);
		if (chat != null)
			return chat.entries;

		return null;
	}

	public final synchronized UiState findContact(String groupName) {
		return getContactList().findNode(groupName, true);
	}

	public final UiState findChat(String id) {
		return conversations.findGroup(id);
	}

	private void setAvatar(byte[] imageValue) {
		if (imageValue != null) {
			avatar = imageValue;
			avatarLength = imageValue.length;
		} else {
			avatar = null;
			avatarLength = 0;
		}
	}

	/**
	 * 保存联系人
	 * 
	 * @param contactId 联系人ID
	 * @param account 联系人帐号
	 * @param nickname 联系人昵称
	 * @param gbCode gbcode
	 * @param groupId 所属分组
	 * @param partition 分区
	 * @param portraitHash 头像hash
	 * @param impresa 签名
	 * @param show 状态文字
	 * @param mobile 手机号
	 * @param gleam gleam
	 * @param spaces spaces
	 * @param portrait 头像数据
	 * @param portraitLoaded 头像是否已加载
	 * @param localRecord 是否保存到本地
	 */
	final synchronized void saveContact(String contactId,
			String account, String nickname, String gbCode,
			String groupId, byte partition, String portraitHash,
			String impresa, String show, String mobile,
			String gleam, String spaces, byte[] portrait,
			boolean portraitLoaded, boolean localRecord) {
		UiState contact = new UiState();
		contact.level = 9;
		contact.columns = 6;
		contact.kind = 2;
		contact.id = contactId;
		contact.url = account;
		contact.nickname = nickname;

		if (contact.nickname == null || contact.nickname.length() == 0)
			contact.nickname = contact.url;

		contact.gbCode = gbCode;
		contact.groupId = groupId;
		contact.partition = partition;
		contact.impresa = impresa;
		contact.show = show;
		contact.mobile = mobile;
		if (gleam == null)
			contact.gleam = "0";
		else
			contact.gleam = gleam;
		contact.spaces = spaces;
		contact.portraitHash = portraitHash;
		contact.portrait = portrait;
		contact.portraitLoaded = portraitLoaded;
		try {
			getContactList().addByMode(contact);
			if (getViewMode() > 1)
				getActiveList().addByMode(contact);

			if (localRecord)
				saveContactRecord(contact);
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * 通过远程更新来更新联系人
	 * 
	 * @param contactId 联系人ID
	 * @param displayValue 显示值
	 * @param headerValue 标题值
	 */
	public final synchronized void updateContactInfo(String contactId,
			String displayValue, String headerValue) {
		UiState chatNode = null;
		try {

			// 先查找联系人信息
			chatNode = getContactList().findById(contactId, false);

			// 如果已经存在联系人信息，则更新联系人信息
			if (chatNode != null) {
				chatNode.language = displayValue;
				chatNode.source = headerValue;
				if (contactId.equals(ownAccountId))
					chatNode.category = 1;

			} else { // 联系人不存在，则新增
				chatNode = new UiState();
				chatNode.kind = 2;
				chatNode.level = 7;
				chatNode.id = contactId;
				chatNode.language = displayValue;
				chatNode.source = headerValue;
				chatNode.groupId = "groupchatroomid";

				getContactList().addToGroup(chatNode, false);
				if (getViewMode() > 1)
					getActiveList().addToGroup(chatNode, false);

				if (ownAccountId != null && contactId.equals(ownAccountId))
					chatNode.category = 1;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * 创建一个分组节点
	 */
	public static UiState newGroup(String groupId, String name, String hint,
			byte style, boolean expanded) {
		UiState group = new UiState();
		group.kind = 1;
		group.subtitle = groupId;
		group.caption = name;
		group.hint = hint;
		group.style = style;
		group.expanded = expanded;
		group.childCount = 0;
		group.onlineCount = "0";
		return group;
	}

	/**
	 * 向指定会话添加一条消息
	 */
	final synchronized UiState addChatMessage(byte type, String chatId,
			String fromJID, String senderId, String senderName, String text,
			String time, boolean selected, String status, String group) {
		if (senderId != null && senderId.equals(loginId))
			senderName = nickname;

		UiState chat = findChat(chatId);
		if (chat != null) {
			UiState message = new UiState();
			message.msgType = type;
			message.chatId = chatId;
			message.email = senderName;
			message.phone = text;
			message.address = time;
			message.selected = selected;
			message.status = status;
			message.group = group;

			// 每个会话最多保留20条消息
			if (chat.entries.size() >= 20)
				chat.entries.removeElementAt(0);

			chat.entries.addElement(message);
			chat.name = Integer.toString(Integer.parseInt(chat.name) + 1);
			return message;
		}
		return null;
	}

	/**
	 * 向当前会话添加一条通知
	 */
	final synchronized UiState addNotice(String key, String text,
			String sender, String time) {
		UiState notice = new UiState();
		notice.phone = text;
		notice.msgType = 4;
		notice.address = time == null ? TextUtil.formatDate(new Date()) : time;
		if (sender != null) {
			notice.email = sender;
		} else {
			UiState entry = lookupList.findGroup(key);
			if (entry != null) {
				if (entry.remark != null)
					notice.email = entry.remark;
				else
					notice.email = entry.defaultName;
			} else if (key.indexOf("%") == -1) {
				notice.email = resources.defaultSender;
			} else {
				notice.email = key;
			}
		}

		if (currentChat == null)
			return null;

		if (currentChat.entries.size() >= 20)
			currentChat.entries.removeElementAt(0);

		currentChat.entries.addElement(notice);
		return notice;
	}

	/**
	 * 根据在线状态通知更新联系人
	 */
	final synchronized void updatePresence(UiState contact, String type,
			String contactId, String version, String show, String nickname,
			String gbCode, String impresa, String portraitHash, String gleam,
			String spaces, String mobile, Vector fields) {
		try {
			boolean infoChanged = false;
			boolean presenceChanged = false;
			if (contact != null) {
				byte oldState = contact.columns;
				if (type != null && type.equals("available")) {
					if (fields.contains("show")) {
						if (show == null)
							show = AppConfig.showStates[0];

						if (contact.show == null || !contact.show.equals(show)) {
							if (show.equals(AppConfig.showStates[0])) {
								contact.columns = 0;
							} else if (show.equals(AppConfig.showStates[1])) {
								contact.columns = 1;
							} else if (show.equals(AppConfig.showStates[2])) {
								contact.columns = 2;
							} else if (show.equals("iv")) {
								contact.columns = 6;
							} else if (show.equals(AppConfig.showStates[3])) {
								contact.columns = 3;
							} else if (show.equals(AppConfig.showStates[4])) {
								contact.columns = 4;
							} else if (show.equals(AppConfig.showStates[5])) {
								contact.columns = 5;
							}
							contact.show = show;
							presenceChanged = true;

							// 联系人由离线变为在线
							if (notifyOnline && oldState == 6 && contact.columns != 6)
								statusChanged = true;
						}
					}
				} else if ("unavailable".equals(type)) {
					presenceChanged = true;
					contact.columns = 6;
					if (fields.contains("show"))
						contact.show = show;
				}

				if (fields.contains("nickname")) {
					if (MessengerController.isChanged(contact.nickname, nickname)) {
						contact.nickname = nickname;
						infoChanged = true;
					}
					if (contact.nickname == null || contact.nickname.length() == 0)
						contact.nickname = contact.url;
				}

				if (fields.contains("gbcode") && MessengerController.isChanged(contact.gbCode, gbCode)) {
					contact.gbCode = gbCode;
					infoChanged = true;
				}

				if (fields.contains("impresa") && MessengerController.isChanged(contact.impresa, impresa)) {
					contact.impresa = impresa;
				}

				if (fields.contains("portraithash") && MessengerController.isChanged(contact.portraitHash, portraitHash)) {
					contact.portraitHash = portraitHash;
					contact.portraitLoaded = false;
				}

				if (fields.contains("phone") && MessengerController.isChanged(contact.mobile, mobile)) {
					contact.mobile = mobile;
					infoChanged = true;
				}

				if (fields.contains("gleam") && MessengerController.isChanged(contact.gleam, gleam)) {
					contact.gleam = gleam;
					infoChanged = true;
				}

				if (fields.contains("spaces") && MessengerController.isChanged(contact.spaces, spaces)) {
					contact.spaces = spaces;
					infoChanged = true;
				}

				if (presenceChanged || infoChanged) {
					getContactList().removeEntry(contactId, oldState);
					if (getViewMode() > 1)
						getActiveList().removeEntry(contactId, oldState);

					if (version != null && !version.equals(contactVersion)) {
						contactVersion = mergeFields(contactVersion, version);
						saveContactVersion(contactVersion);
					}

					getContactList().addByMode(contact);
					if (getViewMode() > 1)
						getActiveList().addByMode(contact);

					if (infoChanged)
						saveContactRecord(contact);
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * 根据模式，删除指定类型的数据
	 * @param id 账号
	 * @param mode 类型<br/>
	 * 		TYPE_RECORD	聊天记录<br/>
	 * 		TYPE_LOGIN 	登录数据<br/>
	 * 		TYPE_GROUP 	群组数据<br/>
	 * 		TYPE_DEVICE_ID 手机设备编号<br/>
	 * 		TYPE_CONTACT 联系人数据<br/>
	 * 		TYPE_CONTACT_VER	联系人版本号<br/>
	 * 		TYPE_VCARD_ID	个人信息的ID号<br/>
	 * 		TYPE_VCARD_VER	个人信息的版本号<br/>
	 * 		TYPE_VCARD	个人信息<br/>
	 * 		TYPE_LOGIN_AD	loginad 数据<br/>
	 * 		TYPE_RAW 则把id当作rms的名字
	 */
	public static void deleteStore(String id, byte mode) {
		try {
			String rmsName = "";

			if (mode == TYPE_GROUP) {
				rmsName = "GROUP_RMS_" + id;
			} else if (mode == TYPE_CONTACT) {
				rmsName = "CONTACT_RMS_" + id;
			} else if (mode == TYPE_CONTACT_VER) {
				rmsName = "CONTACT_VER_RMS_" + id;
			} else if (mode == TYPE_VCARD_ID) {
				rmsName = "VCARD_ID_RMS_" + id;
			} else if (mode == TYPE_VCARD_VER) {
				rmsName = "VCARD_VER_RMS_" + id;
			} else if (mode == TYPE_DEVICE_ID) {
				rmsName = "DEVICE_ID_RMS_" + id;
			} else if (mode == TYPE_RECORD) {
				rmsName = "RECORD_RMS_" + id;
			} else if (mode == TYPE_VCARD) {
				rmsName = "VCARD_RMS_" + id;
			} else if (mode == TYPE_LOGIN) {
				rmsName = "loginaccount";
			} else if (mode == TYPE_RAW) {
				rmsName = id;
			} else if (mode == TYPE_LOGIN_AD) {
				rmsName = "loginad";
			}
			rmsName = truncateName(rmsName);

			if (recordStoreExists(rmsName)) {
				RecordStore.deleteRecordStore(rmsName);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * 把字符串写入到指定ID的数据库
	 * 
	 * @param id 数据ID
	 * @param value 写入的字符串
	 */
	private synchronized void writeString(String id, String value) {
		try {
			ByteArrayOutputStream byteStream = null;
			DataOutputStream is = null;

			byteStream = new ByteArrayOutputStream();
			is = new DataOutputStream(byteStream);
			is.writeUTF((String) encodeValue(value, "string"));

			byte[] data = byteStream.toByteArray();
			saveRecordBytes(truncateName(id), data);

			byteStream.close();
			is.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * 从指定rms里读取一个字符串
	 * 
	 * @param id
	 *            数据ID
	 * @return 读取的字符串
	 */
	private synchronized String readString(String id) {
		try {
			DataInputStream stream = null;

			String rmsValue = null;
			try {
				byte[] data = loadRecordBytes(id);

				if (data == null) {
					return null;
				}

				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				stream = new DataInputStream(bais);
				rmsValue = (String) decodeValue(stream.readUTF(), "string");
			} finally {
				if (stream != null) {
					stream.close();
				}
			}

			return rmsValue;
		} catch (IOException ex) {
		}

		return "";
	}

	private static Object encodeValue(Object value, String type) {
		String name = "";
		name = type;
		name = name.toLowerCase();

		if (name.equals("string")) {
			Object v = "";
			v = value;

			if (v == null) {
				return "\u0000";
			} else {
				return v;
			}
		} else {
			return value;
		}
	}

	private static Object decodeValue(Object value, String type) {
		String name = "";
		name = type;
		name = name.toLowerCase();

		if (name.equals("string")) {
			Object v = "";
			v = value;

			if (v.equals("\u0000")) {
				return null;
			} else {
				return (String) v;
			}
		} else {
			return value;
		}
	}

	private static void deleteRecord2(String recordStoreName, int recordId) {
		RecordStore store = null;

		String rmsName = "";
		rmsName = recordStoreName;

		try {
			if (rmsName.length() > 32) {
				rmsName = rmsName.substring(0, 32);
			}

			store = RecordStore.openRecordStore(rmsName, false);
			store.deleteRecord(recordId);
		} catch (Exception ex) {
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * 查询并加载当前ID对应的VcardID
	 * @param accid 账号
	 * @return String VcardID
	 */
	public final String loadVcardId(String accid) {
		vcardId = readString(truncateName("VCARD_ID_RMS_" + accid));
		return vcardId;
	}

	/**
	 * 查询并加载当前ID对应的VcardVersion
	 * @param accid 账号
	 * @return String VcardVersion
	 */
	public final String loadVcardVersion(String accid) {
		vcardVersion = readString(truncateName("VCARD_VER_RMS_" + accid));
		return vcardVersion;
	}

	/**
	 * 保存DeviceID
	 * @param fromJID 当作key来使用
	 * @param deviceId 设备序列号
	 */
	public final void saveDeviceId(String fromJID, String deviceId) {
		writeString("DEVICE_ID_RMS_" + fromJID, deviceId);
	}

	/**
	 * 保存VcardId
	 */
	private void saveVcardId(String fromJID, String s) {
		writeString("VCARD_ID_RMS_" + fromJID, s);
	}

	/**
	 * 保存VcardVersion
	 */
	private void saveVcardVersion(String fromJID, String s) {
		writeString("VCARD_VER_RMS_" + fromJID, s);
	}

	/**
	 * 保存联系人版本号
	 * @param serial
	 */
	public final void saveContactVersion(String serial) {
		try {
			if (previousAccount != null && !previousAccount.equals(loginId)) {
				deleteStore(previousAccount, TYPE_CONTACT_VER);
			}
			writeString("CONTACT_VER_RMS_" + loginId, serial);
		} catch (Exception ex) {
		}
	}

	/**
	 * 查询指定账号的联系人版本号
	 * @param fromJID 
	 * @return String ContactVersion
	 */
	public final String loadContactVersion(String fromJID) {
		contactVersion = readString(truncateName("CONTACT_VER_RMS_" + fromJID));
		return contactVersion;
	}

	/**
	 * 查询设备序列号
	 * @param accountId
	 * @return String deviceID
	 */
	public final String loadDeviceId(String accountId) {
		phoneNumber = readString(truncateName("DEVICE_ID_RMS_" + accountId));
		return phoneNumber;
	}

	/**
	 * 删除指定rms组里的数据
	 */
	public final void removeGroup(String name) {
		int rid = ((Integer) groupRecordIds.get(name)).intValue();

		deleteRecord2("GROUP_RMS_" + loginId, rid);

		groupRecordIds.remove(name);
	}

	/**
	 * 删除指定rms联系人数据
	 */
	public final void removeContact(String name) {
		try {
			if (previousAccount != null && !previousAccount.equals(loginId)) {
				deleteStore(previousAccount, TYPE_CONTACT);
			}

			Object v = contactRecordIds.get(name);
			if (v != null) {
				int rid = ((Integer) v).intValue();
				deleteRecord2("CONTACT_RMS_" + loginId, rid);
				contactRecordIds.remove(name);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * 删除指定的聊天记录
	 */
	public final void removeRecord(String id) {
		Object objRid = recordIds.get(id);
		if (objRid != null) {
			int recordId = ((Integer) recordIds.get(id)).intValue();

			deleteRecord2("RECORD_RMS_" + loginId, recordId);

			recordIds.remove(id);
		}
	}

	/**
	 * 保存VCard
	 */
	private void saveVcard() {
		try {
			RecordStore store = null;
			String name = "";
			ByteArrayOutputStream byteStream = null;
			DataOutputStream os = null;
			try {
				byteStream = new ByteArrayOutputStream();
				os = new DataOutputStream(byteStream);
				name = "VCARD_RMS_" + loginId;
				name = truncateName(name);

				store = RecordStore.openRecordStore(name, true);
				if (store.getNumRecords() > 0) {
					store.closeRecordStore();
					RecordStore.deleteRecordStore(name);
					store = RecordStore.openRecordStore(name, true);
				}

				os.writeUTF((String) encodeValue(nickname, "string"));
				os.writeUTF((String) encodeValue(status, "string"));

				os.writeInt(avatarLength);
				if (avatarLength != 0) {
					for (int i = 0; i < avatarLength; i++) {
						os.writeByte(avatar[i]);
					}
				}

				byte[] data = byteStream.toByteArray();
				store.addRecord(data, 0, data.length);
			} catch (Exception ex) {
			} finally {
				if (os != null) {
					os.close();
				}

				if (store != null) {
					store.closeRecordStore();
				}
			}
		} catch (Exception ex) {
		}
	}

	public final void loadVcard(String jid) {
		try {
			RecordStore store = null;
			String rmsName = "VCARD_RMS_" + jid;

			if (rmsName.length() > 32) {
				rmsName = rmsName.substring(0, 32);
			}

			DataInputStream stream = null;
			try {
				store = RecordStore.openRecordStore(rmsName, false);
				try {
					if (store != null && store.getNumRecords() > 0) {
						byte[] data = store.getRecord(1);
						stream = new DataInputStream(new ByteArrayInputStream(
								data));
						nickname = (String) decodeValue(stream.readUTF(),
								"string");
						status = (String) decodeValue(stream.readUTF(), "string");

						avatarLength = stream.readInt();
						if (avatarLength != 0) {
							avatar = new byte[avatarLength];
							for (int i = 0; i < avatarLength; i++) {
								avatar[i] = stream.readByte();
							}
						} else {
							avatar = null;
						}
					}
				} finally {
					if (stream != null) {
						stream.close();
					}
				}
			} catch (Exception ex) {
				return;
			} finally {
				if (store != null) {
					store.closeRecordStore();
				}
			}
		} catch (Exception ex) {
		}
	}

	public final void loadRecords(String jid) {
		try {
			RecordStore rs = null;
			String rmsName = "RECORD_RMS_" + jid;
			rmsName = truncateName(rmsName);

			try {
				rs = RecordStore.openRecordStore(rmsName, false);
				if (rs == null) {
					return;
				}

				RecordEnumeration enu = rs
						.enumerateRecords(null, null, true);
				while (enu.hasNextElement()) {
					DataInputStream stream = null;
					UiState chatNode = null;
					Vector historyList = null;
					try {
						int recordId = enu.nextRecordId();
						byte[] data = rs.getRecord(recordId);
						ByteArrayInputStream bais = new ByteArrayInputStream(
								data);
						stream = new DataInputStream(bais);
						historyList = new Vector();

						chatNode = new UiState();
						chatNode.kind = 3;
						chatNode.priority = 4;
						chatNode.history = historyList;

						int count = stream.readInt();
						Integer.toString(count);
						for (int i = 0; i < count; i++) {
							UiState contact = new UiState();
							contact.email = (String) decodeValue(
									stream.readUTF(), "string");
							contact.selected = stream.readBoolean();
							contact.status = (String) decodeValue(
									stream.readUTF(), "string");
							contact.group = (String) decodeValue(
									stream.readUTF(), "string");
							contact.phone = (String) decodeValue(
									stream.readUTF(), "string");
							contact.address = (String) decodeValue(
									stream.readUTF(), "string");
							chatNode.history.addElement(contact);
						}

						// 保存描述信息，这是作为hashtable数据查询时的KEY
						chatNode.description = (String) decodeValue(
								stream.readUTF(), "string");
						recordIds.put(chatNode.description, new Integer(
								recordId));
						recordList.addElement(chatNode);
					} finally {
						if (stream != null) {
							stream.close();
						}
					}
				}
			} finally {
				if (rs != null) {
					rs.closeRecordStore();
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * 保存联系记录
	 * @param chatNode
	 */
	public final void saveRecord(UiState chatNode) {
		RecordStore store = null;
		String rmsName = "";
		ByteArrayOutputStream byteStream = null;
		DataOutputStream stream = null;
		try {
			byteStream = new ByteArrayOutputStream();
			stream = new DataOutputStream(byteStream);
			rmsName = "RECORD_RMS_" + loginId;

			if (rmsName.length() > 32) {
				rmsName = rmsName.substring(0, 32);
			}

			store = RecordStore.openRecordStore(rmsName, true);
			int count = chatNode.history.size();
			stream.writeInt(count);

			for (int i = 0; i < count; i++) {
				UiState contact = (UiState) chatNode.history.elementAt(i);
				stream.writeUTF((String) encodeValue(contact.email, "string"));
				stream.writeBoolean(contact.selected);
				stream.writeUTF((String) encodeValue(contact.status, "string"));
				stream.writeUTF((String) encodeValue(contact.group, "string"));
				stream.writeUTF((String) encodeValue(contact.phone, "string"));
				stream
						.writeUTF((String) encodeValue(contact.address,
								"string"));
			}

			// 写入描述信息
			stream.writeUTF((String) encodeValue(chatNode.description,
					"string"));

			byte[] data = byteStream.toByteArray();
			if (recordIds.containsKey(chatNode.description)) {
				store.setRecord(((Integer) recordIds.get(chatNode.description))
						.intValue(), data, 0, data.length);
			} else {
				int recordId = store.addRecord(data, 0, data.length);
				recordIds.put(chatNode.description, new Integer(recordId));
			}
		} catch (Exception ex) {
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}

				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * load历史分组
	 * @param fromJID 账号
	 */
	public final void loadGroups(String fromJID) {
		try {
			RecordStore rs = null;

			String name = "GROUP_RMS_" + fromJID;
			name = truncateName(name);
			try {
				rs = RecordStore.openRecordStore(name, false);
				RecordEnumeration enu = rs
						.enumerateRecords(null, null, true);
				while (enu.hasNextElement()) {
					UiState group = null;
					DataInputStream stream = null;
					try {
						int recordId = enu.nextRecordId();
						byte[] data = rs.getRecord(recordId);
						ByteArrayInputStream bais = new ByteArrayInputStream(
								data);
						stream = new DataInputStream(bais);
						group = new UiState();

						group.subtitle = (String) decodeValue(stream.readUTF(),
								"string");
						group.caption = (String) decodeValue(stream.readUTF(),
								"string");

						group.hint = (String) decodeValue(stream.readUTF(),
								"string");
						group.style = stream.readByte();
						groupRecordIds.put(group.subtitle, new Integer(
								recordId));
						UiState chatNode = null;
						// 把好友分组全部加到分组列表
						chatNode = newGroup(group.subtitle, group.caption,
								group.hint, group.style, false);
						getContactList().addItem(chatNode);

						onlineContacts.addItem(newGroup(group.subtitle,
								group.caption, group.hint, group.style, false));
					} finally {
						if (stream != null) {
							stream.close();
						}
					}
				}
			} finally {
				if (rs != null) {
					rs.closeRecordStore();
				}
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * 保存分组
	 * @param group
	 */
	public final void saveGroup(UiState group) {
		try {
			try {
				if (previousAccount != null && !previousAccount.equals(loginId)) {
					deleteStore(previousAccount, TYPE_GROUP);
				}
			} catch (Exception ex) {
			}

			if (readOnly)
				return;

			RecordStore store = null;
			String name = "";
			ByteArrayOutputStream byteStream = null;
			DataOutputStream os = null;
			try {
				byteStream = new ByteArrayOutputStream();
				os = new DataOutputStream(byteStream);
				name = "GROUP_RMS_" + loginId;
				name = truncateName(name);
				store = RecordStore.openRecordStore(name, true);

				os.writeUTF((String) encodeValue(group.subtitle, "string"));
				os.writeUTF((String) encodeValue(group.caption, "string"));

				os.writeUTF((String) encodeValue(group.hint, "string"));
				os.writeByte(group.style);

				byte[] data = byteStream.toByteArray();
				if (groupRecordIds.containsKey(group.subtitle)) {
					store.setRecord(((Integer) groupRecordIds
							.get(group.subtitle)).intValue(), data, 0,
							data.length);
				} else {
					int recordId = store.addRecord(data, 0, data.length);
					groupRecordIds.put(group.subtitle, new Integer(recordId));
				}
			} finally {
				if (os != null) {
					os.close();
				}

				if (store != null) {
					store.closeRecordStore();
				}
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * 加载联系人
	 * @param fromJID 账号
	 */
	public final void loadContacts(String fromJID) {
		try {
			RecordStore store = null;
			String name = "CONTACT_RMS_" + fromJID;
			name = truncateName(name);

			try {
				store = RecordStore.openRecordStore(name, false);
				RecordEnumeration enu = store.enumerateRecords(null, null,
						true);
				while (enu.hasNextElement()) {
					UiState contact = null;
					DataInputStream stream = null;
					try {
						int recordId = enu.nextRecordId();
						byte[] data = store.getRecord(recordId);
						ByteArrayInputStream bais = new ByteArrayInputStream(
								data);
						stream = new DataInputStream(bais);
						contact = new UiState();

						contact.level = 9;
						contact.kind = stream.readByte();
						contact.id = (String) decodeValue(stream.readUTF(),
								"string");
						contact.url = (String) decodeValue(stream.readUTF(),
								"string");
						contact.nickname = (String) decodeValue(stream.readUTF(),
								"string");

						if (contact.nickname == null || contact.nickname.length() == 0)
							contact.nickname = contact.url;

						contact.gbCode = (String) decodeValue(stream.readUTF(),
								"string");
						contact.groupId = (String) decodeValue(stream.readUTF(),
								"string");
						contact.columns = stream.readByte();
						contact.partition = stream.readByte();
						contact.portraitHash = (String) decodeValue(stream.readUTF(),
								"string");
						contact.impresa = (String) decodeValue(stream.readUTF(),
								"string");
						contact.gleam = (String) decodeValue(stream.readUTF(),
								"string");
						contact.spaces = (String) decodeValue(stream.readUTF(),
								"string");

						int len = stream.readInt();
						if (len == -1) {
							contact.hasPortrait = false;
						} else {
							for (int i = 0; i < len; i++)
								stream.readByte();

							if (encrypted)
								contact.hasPortrait = true;
							else
								contact.hasPortrait = false;
						}
						contactRecordIds.put(contact.id, new Integer(recordId));

						getContactList().addByMode(contact);

						if (getViewMode() > 1) {
							getActiveList().addByMode(contact);
						}
					} finally {
						if (stream != null) {
							stream.close();
						}
					}
				}
			} finally {
				if (store != null) {
					store.closeRecordStore();
				}
			}
		} catch (Exception ex) {
		}
	}

	public final UiState loadContact(String fromJID) {
		UiState contact = null;
		if (contactRecordIds.containsKey(fromJID)) {
			try {
				RecordStore store = null;
				String name = "";
				DataInputStream stream = null;
				try {
					name = "CONTACT_RMS_" + loginId;
					name = truncateName(name);
					// 先打开库
					store = RecordStore.openRecordStore(name, false);

					// 以每条数据库的ID号为index来索取这条数据
					int id = ((Integer) contactRecordIds.get(fromJID)).intValue();
					byte[] data = store.getRecord(id);
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					stream = new DataInputStream(bais);
					contact = new UiState();

					contact.level = 9;
					contact.kind = stream.readByte();
					contact.id = (String) decodeValue(stream.readUTF(), "string");
					contact.url = (String) decodeValue(stream.readUTF(), "string");
					contact.nickname = (String) decodeValue(stream.readUTF(), "string");

					// 昵称为空时用联系人帐号代替
					if (contact.nickname == null || contact.nickname.length() == 0)
						contact.nickname = contact.url;

					contact.gbCode = (String) decodeValue(stream.readUTF(), "string");
					contact.groupId = (String) decodeValue(stream.readUTF(), "string");
					contact.columns = stream.readByte();
					contact.partition = stream.readByte();
					contact.portraitHash = (String) decodeValue(stream.readUTF(), "string");
					contact.impresa = (String) decodeValue(stream.readUTF(), "string");
					contact.gleam = (String) decodeValue(stream.readUTF(), "string");
					contact.spaces = (String) decodeValue(stream.readUTF(), "string");
					int len = stream.readInt();
					if (len == -1) {
						contact.portrait = null;
					} else {
						contact.portrait = new byte[len];
						for (int i = 0; i < len; i++)
							contact.portrait[i] = stream.readByte();

						if (!encrypted)
							contact.portrait = null;
					}
				} finally {
					if (store != null) {
						store.closeRecordStore();
					}
					if (stream != null) {
						stream.close();
					}
				}
			} catch (Exception ignore) {
			}
		}

		return contact;
	}

	/**
	 * 保存联系人
	 * @param contact 联系人
	 */
	public final void saveContactRecord(UiState contact) {
		try {
			try {
				if (previousAccount != null && !previousAccount.equals(loginId)) {
					deleteStore(previousAccount, TYPE_CONTACT);
				}
			} catch (Exception ex) {
			}

			if (readOnly)
				return;

			RecordStore store = null;
			String rmsName = "";
			ByteArrayOutputStream byteStream = null;
			DataOutputStream os = null;
			try {
				byteStream = new ByteArrayOutputStream();
				os = new DataOutputStream(byteStream);
				rmsName = "CONTACT_RMS_" + loginId;
				rmsName = truncateName(rmsName);
				store = RecordStore.openRecordStore(rmsName, true);

				os.writeByte(contact.kind);
				os.writeUTF((String) encodeValue(contact.id, "string"));
				os.writeUTF((String) encodeValue(contact.url, "string"));
				os.writeUTF((String) encodeValue(contact.nickname, "string"));
				os.writeUTF((String) encodeValue(contact.gbCode, "string"));
				if (contact.groupId != null) {
					os.writeUTF((String) encodeValue(contact.groupId, "string"));
				} else {
					os.writeUTF(AppConfig.zeroString);
				}
				// 保存时状态一律记为离线
				os.writeByte(6);
				os.writeByte(contact.partition);
				os.writeUTF((String) encodeValue(contact.portraitHash, "string"));
				os.writeUTF((String) encodeValue(contact.impresa, "string"));
				os.writeUTF((String) encodeValue(contact.gleam, "string"));
				os.writeUTF((String) encodeValue(contact.spaces, "string"));

				if (encrypted) {
					if (contact.portrait == null) {
						os.writeInt(-1);
						contact.hasPortrait = false;
					} else {
						os.writeInt(contact.portrait.length);
						for (int i = 0; i < contact.portrait.length; i++) {
							os.writeByte(contact.portrait[i]);
						}
						contact.hasPortrait = true;
					}
				} else {
					os.writeInt(-1);
					contact.hasPortrait = false;
				}

				byte[] data = byteStream.toByteArray();
				if (contactRecordIds.containsKey(contact.id)) {
					store.setRecord(((Integer) contactRecordIds.get(contact.id))
							.intValue(), data, 0, data.length);
				} else {
					int recordId = store.addRecord(data, 0, data.length);
					contactRecordIds.put(contact.id, new Integer(recordId));

				}
			} finally {
				if (os != null) {
					os.close();
				}

				if (store != null) {
					store.closeRecordStore();
				}
			}
		} catch (Exception ex) {
		}
	}

	public final ContactList getContactList() {
		return contactList;
	}

	public final ContactList getActiveList() {
		if (getViewMode() > 1) {
			switch (getViewMode()) {
			default:
				return getContactList();

			case 2:
				return onlineContacts;

			case 3:
				return offlineGroups;

			case 4:
				return onlineGroups;
			}
		} else {
			return getContactList();
		}
	}

	public final int getMenuIndex() {
		if (serverIndex >= AppConfig.domainSuffixes.length)
			return AppConfig.domainSuffixes.length - 1;
		return serverIndex;
	}

	public final void setMenuIndex(int i) {
		serverIndex = i;
	}

	public final void setEncrypted(boolean v) {
		encrypted = v;
	}

	public final boolean isEncrypted() {
		return encrypted;
	}

	public final void setRetain(boolean b) {
		retainFlag = b;
	}

	public final boolean isRetain() {
		return retainFlag;
	}

	public static synchronized void saveRecordBytes(String name, byte[] data) {
		try {
			RecordStore store = null;
			try {
				// 先打开数据库
				store = RecordStore.openRecordStore(name, true);

				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} finally {
				if (store != null) {
					store.closeRecordStore();
				}
			}
		} catch (RecordStoreException ex) {
		}
	}

	public static synchronized byte[] loadRecordBytes(String name) {
		byte[] retBytes = null;
		RecordStore store = null;

		try {
			try {
				store = RecordStore.openRecordStore(name, true);
				if (store != null && store.getNumRecords() > 0) {
					retBytes = store.getRecord(1);
				}
			} finally {
				if (store != null) {
					store.closeRecordStore();
				}
			}
		} catch (RecordStoreException ex) {
		}
		return retBytes;
	}

	/**
	 * 判断当前的rms名是否存在
	 * @param rmsName 数据库的id名
	 * @return boolean
	 */
	public static synchronized boolean recordStoreExists(String rmsName) {
		String[] rmsNames = null;

		rmsNames = RecordStore.listRecordStores();
		if (rmsNames == null)
			return false;

		for (int i = 0; i < rmsNames.length; i++) {
			if (rmsNames[i].equals(rmsName))
				return true;
		}
		return false;
	}

	/**
	 * 保存登录帐号
	 */
	public final void saveLoginAccount() {
		try {
			String name = "";
			ByteArrayOutputStream byteStream = null;
			DataOutputStream os = null;
			byteStream = new ByteArrayOutputStream();
			os = new DataOutputStream(byteStream);

			name = truncateName(loginId);

			os.writeUTF((String) encodeValue(name, "string"));

			name = "loginaccount";

			byte[] data = byteStream.toByteArray();
			saveRecordBytes(name, data);

			byteStream.close();
			os.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * 保存账号信息
	 * @param recordName 记录库名
	 */
	public final void saveAccountState(String recordName) {
		try {
			ByteArrayOutputStream byteStream = null;
			DataOutputStream os = null;
			byteStream = new ByteArrayOutputStream();
			os = new DataOutputStream(byteStream);

			writeSettings(os);

			byte[] data = byteStream.toByteArray();
			saveRecordBytes(truncateName(recordName), data);

			byteStream.close();
			os.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * 读取保存了的最后一次的登录帐号
	 * @return String 用户帐号
	 */
	public final String loadLoginAccount() {
		DataInputStream stream = null;

		try {
			byte[] data = loadRecordBytes("loginaccount");
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			stream = new DataInputStream(bais);

			String s = "";
			s = (String) decodeValue(stream.readUTF(), "string");

			previousAccount = s;
			return s;
		} catch (Exception ex) {
			previousAccount = null;
		}

		return null;
	}

	public final UiState loadSession(String recordName) {
		RecordStore store = null;
		DataInputStream stream = null;
		UiState chatNode = null;

		try {
			recordName = truncateName(recordName);
			store = RecordStore.openRecordStore(recordName, false);
			if (store != null && store.getNumRecords() > 0) {
				byte[] data = store.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				stream = new DataInputStream(bais);
				chatNode = readChatRecord(stream);
			}
		} catch (Exception ex) {
			chatNode = null;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ignore) {
				}
			}
		}

		return chatNode;
	}

	public static Image decodeImage(byte[] data) {
		try {
			if (data == null) {
				return null;
			}
			return Image.createImage(data, 0, data.length);
		} catch (Exception ex) {
		}
		return null;
	}

	final synchronized void applyAccountInfo(String name, String self, String msgCount, String vcardId, String vcardVersion, Vector found) {
		boolean dirty = false;

		if (found.contains("nickname")) {
			if (nickname == null || !nickname.equals(name)) {
				nickname = name;
				dirty = true;
			}
		}

		if (found.contains("impresa")) {
			if (status == null || !status.equals(self)) {
				status = self;
				dirty = true;
			}
		}

		if (found.contains("data")) {
			byte[] b = null;
			int l = 0;
			if (msgCount != null && msgCount.length() > 0) {
				b = TextUtil.decodeBase64(msgCount);
				l = b.length;
				if (avatarLength != l) {
					dirty = true;
				}
				setAvatar(b);
			} else {
				if (avatarLength != l)
					dirty = true;
				setAvatar((byte[]) null);
			}
		}

		if (MessengerController.isChanged(this.vcardId, vcardId)) {
			this.vcardId = vcardId;
			if (previousAccount != null && !previousAccount.equals(loginId)) {
				deleteStore(previousAccount, TYPE_VCARD_ID);
			}
			saveVcardId(loginId, this.vcardId);
		}

		if (vcardVersion != null
				&& (this.vcardVersion == null || !this.vcardVersion
						.equals(vcardVersion))) {
			this.vcardVersion = mergeFields(this.vcardVersion, vcardVersion);
			if (previousAccount != null && !previousAccount.equals(loginId)) {
				deleteStore(previousAccount, TYPE_VCARD_VER);
			}
			saveVcardVersion(loginId, this.vcardVersion);
		}

		if (dirty) {
			if (previousAccount != null && !previousAccount.equals(loginId)) {
				deleteStore(previousAccount, TYPE_VCARD);
			}
			saveVcard();
		}

		found.removeAllElements();
	}

	public final byte getPresenceType()
    {
        return presenceType;
    }

    public final void setPresenceType(byte t)
    {
        presenceType = t;
    }

	public final synchronized void sortByTime() {
		for (int i = 0; i < conversations.size(); i++) {
			UiState item = conversations.getItem(i);
			String tag = item.tag;

			for (int j = 0; j < i; j++) {
				UiState prev = conversations.getItem(j);
				String tag2 = prev.tag;
				if (tag2.compareTo(tag) < 0) {
					conversations.removeAt(i);
					conversations.insertElement(item, j);
					break;
				}
			}
		}
	}

	public final synchronized void sortByType() {
		for (int i = 0; i < conversations.size(); i++) {
			UiState item = conversations.getItem(i);
			byte type = item.priority;

			for (int j = 0; j < i; j++) {
				UiState prev = conversations.getItem(j);
				if (type > prev.priority) {
					conversations.removeAt(i);
					conversations.insertElement(item, j);
					break;
				}
			}
		}
	}

	public final synchronized void sortByCount() {
		for (int i = 0; i < conversations.size(); i++) {
			UiState item = conversations.getItem(i);
			int count = Integer.parseInt(item.name);
			for (int j = 0; j < i; j++) {
				UiState prev = conversations.getItem(j);
				byte type = prev.priority;
				if (type == 2 || type == 3 || type == 1) {
					if (count > Integer.parseInt(prev.name)) {
						conversations.removeAt(i);
						conversations.insertElement(item, j);
						break;
					}
				}
			}
		}
	}

	public final ContactList getConversations() {
		return conversations;
	}

	public final ContactList getRecordList() {
		return recordList;
	}

	public final UiState findPrivateChat(String jid) {
		for (int i = 0; i < conversations.size(); i++) {
			UiState chatNode = conversations.getItem(i);
			if (chatNode.priority == 2) {
				UiState member = (UiState) chatNode.items.firstElement();
				if (jid.equals(member.url)) {
					return chatNode;
				}
			}
		}
		return null;
	}

	private void writeSettings(DataOutputStream is) throws IOException {
		try {
			is.writeInt(serverIndex);
			savedServerIndex = serverIndex;

			if (hasStatus)
				is.writeInt(0);
			else
				is.writeInt(-1);

			if (hasIdentity)
				is.writeInt(0);
			else
				is.writeInt(-1);

			is.writeUTF((String) encodeValue(loginId, "string"));
			is.writeUTF((String) encodeValue(jid, "string"));
			is.writeUTF("");
			is.writeUTF(notifyOnline ? "true" : "false");
			is.writeUTF(notifyOffline ? "true" : "false");
			is.writeInt(Integer.parseInt(statA));
			is.writeInt(Integer.parseInt(statB));
			is.writeInt(Integer.parseInt(statC));

			if (hasStatus)
				is.writeUTF((String) encodeValue(statusText, "string"));

			is.writeInt(Integer.parseInt(statD));
			is.writeInt(Integer.parseInt(statE));
			is.writeBoolean(encrypted);
			is.writeUTF((String) encodeValue(displayName, "string"));
			is.writeBoolean(retainFlag);
		} catch (Exception ex) {
		}
	}

	public final void applySettings(UiState chatNode) {
		if (chatNode != null) {
			jid = chatNode.greeting;
			if (jid != null && jid.indexOf("@pica") != -1)
				localName = jid.substring(0, jid.indexOf("@pica"));
			serverIndex = chatNode.rank;
			savedServerIndex = serverIndex;
			hasIdentity = chatNode.readonly;
			hasStatus = chatNode.muted;
			displayName = chatNode.foreground;
			loginId = chatNode.font;
			statusText = chatNode.align;
			if (!hasStatus)
				statusText = "";
			statA = chatNode.message;
			statB = chatNode.reply;
			statC =  chatNode.statusText;
			statD = chatNode.avatar;
			statE = chatNode.background;
			notifyOnline = chatNode.hidden;
			notifyOffline = chatNode.editable;
			retainFlag = chatNode.animated;
			encrypted = chatNode.scrollable;
		}
	}

	private UiState readChatRecord(DataInputStream stream) throws IOException {
		UiState chatNode = new UiState();

		try {
			chatNode.rank = (byte) stream.readInt();
			if (chatNode.rank >= AppConfig.domainSuffixes.length)
				chatNode.rank = (byte) (AppConfig.domainSuffixes.length - 1);

			int flag = stream.readInt();
			if (flag == -1) {
				chatNode.muted = false;
			} else {
				chatNode.muted = true;
			}

			flag = stream.readInt();
			if (flag == -1) {
				chatNode.readonly = false;
			} else {
				chatNode.readonly = true;
			}

			chatNode.font = stream.readUTF();

			if (chatNode.rank != AppConfig.domainSuffixes.length - 1)
				chatNode.foreground = chatNode.font.substring(0, chatNode.font
						.indexOf("@"));
			else
				chatNode.foreground = chatNode.font;

			chatNode.greeting = (String) decodeValue(stream.readUTF(), "string");
			stream.readUTF(); // 写入时为空串

			String bools = (String) decodeValue(stream.readUTF(), "string"); 

			if (bools.equals("true"))
				chatNode.hidden = true;
			else
				chatNode.hidden = false;
			bools = (String) decodeValue(stream.readUTF(), "string");
			if (bools.equals("true"))
				chatNode.editable = true;
			else
				chatNode.editable = false;
			chatNode.message = Integer.toString(stream.readInt());
			chatNode.reply = Integer.toString(stream.readInt());
			chatNode.statusText = Integer.toString(stream.readInt());

			if (chatNode.muted) {
				chatNode.align = (String) decodeValue(stream.readUTF(), "string");
			}

			chatNode.avatar = Integer.toString(stream.readInt());
			chatNode.background = Integer.toString(stream.readInt());
			chatNode.scrollable = stream.readBoolean();
			chatNode.foreground = (String) decodeValue(stream.readUTF(), "string");
			chatNode.animated = stream.readBoolean();
		} catch (Exception ex) {
			chatNode.message = "0";
			chatNode.reply = "0";
			chatNode.statusText = "0";
			chatNode.avatar = "0";
			chatNode.background = "0";
		}
		return chatNode;
	}

	public final void resetState() {
		try {
			connection.clear();
			readOnly = false;
			dirtyContacts = false;
			dirtyGroups = false;
			nickname = null;
			status = null;
			vcardId = null;
			avatarLength = 0;
			avatar = null;
			encrypted = false;
			pendingMessages.removeAllElements();
			pendingNotices.removeAllElements();
			conversations.clear();
			contactList.clear();

			if (onlineContacts != null)
				onlineContacts.clear();

			if (onlineGroups != null)
				onlineGroups.clear();

			if (offlineGroups != null)
				offlineGroups.clear();
			onlineGroups.addItem(newGroup(
					"grouponlineid", null, resources.onlineGroupName, (byte) 2, false));
			offlineGroups.addItem(newGroup(
					"grouponlineid", null, resources.onlineGroupName, (byte) 2, false));
			offlineGroups.addItem(newGroup("groupofflineid", null, resources.offlineGroupName,
					(byte) 2, false));
			contactRecordIds.clear();
			groupRecordIds.clear();
			lookupList.clear();
			recordIds.clear();
			cacheIds.clear();
			recordList.clear();
			pendingStatus = null;
			pendingTime = null;
			isSyncing = false;
			hasUnread = false;
			isBusy = false;
			pollInterval = "300";
			isMuted = false;
			isHidden = false;
			isLocked = false;
			isPinned = false;
			isFavorite = false;
			isArchived = false;
			isStarred = false;
			retainFlag = true;

			mood = null;
			alias = null;
			phoneNumber = null;
			emailAddress = null;
			websiteUrl = null;
			address = null;
			company = null;
			title = null;
			serverAddress = null;
			groupKey = null;
			statusMessage = null;
			autoNotify = true;
			isDefault = true;
			nicknameAlt = null;
			avatarUrl = null;
			pendingToken = null;
			shortcutGroups = null;
			statusNote = null;
			ownAccountId = null;
			hasNewMail = false;
			hasUnseen = false;
			isBlockedOwn = false;
			needsRefresh = false;
			hasPending = false;

			chatCounter = 0;
			presenceType = 0;
			activeChat = null;
			rootChat = null;
			hiddenChat = null;
			eventQueue = null;
			eventQueue = new Vector();
			statusChanged = false;

		} catch (Exception ex) {
		}
	}

	private static String[] splitPipes(String val) {
		Vector v = new Vector();
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < val.length(); i++) {
			if (val.charAt(i) != '|') {
				sb.append(val.charAt(i));
			} else {
				v.addElement(sb.toString());
				sb.delete(0, sb.toString().length());
			}
		}

		v.addElement(sb.toString());
		String[] result = new String[v.size()];
		v.copyInto(result);

		return result;
	}

	private static String joinPipes(String[] s) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < s.length; i++) {
			sb.append(s[i]);

			if (i < s.length - 1)
				sb.append('|');
		}

		return sb.toString();
	}

	public final String mergeFields(String src, String incoming) {
		if (src == null)
			return incoming;
		String[] v1 = splitPipes(src);
		String[] v2 = splitPipes(incoming);
		if (v1.length < v2.length) {
			String[] grown = new String[v2.length];
			for (int i = 0; i < grown.length; i++)
				grown[i] = i < v1.length ? v1[i] : "";
			v1 = grown;
		}

		for (int i = 0; i < v2.length; i++) {
			if (v2[i] != null && v2[i].length() > 0)
				v1[i] = v2[i];
		}

		return joinPipes(v1);
	}

	public final synchronized ContactList buildOnlineList(boolean rebuild) {
		try {
			if (!rebuild)
				return contactList;
			onlineContacts.removeMarked();
			for (int i = 0; i < getContactList().size(); i++) {
				UiState item = getContactList().getItem(i);
				if (item.kind == 2) {
					if (item.level == 7) {
						onlineContacts.addToGroup(item, false);
					} else if (item.level == 9) {
						if (item.columns != 6) {
							onlineContacts.addByMode(item);
						}
					} else if (item.level == 8) {
						onlineContacts.addToGroup(item, false);
					}
				}
			}
			return onlineContacts;
		} catch (Exception ex) {
		}
		return null;
	}

	public final synchronized ContactList buildGroupList(boolean online) {
		try {
			if (online) {
				onlineGroups.removeMarked();
				for (int i = 0; i < getContactList().size(); i++) {
					UiState item = getContactList().getItem(i);
					if (item.kind == 2) {
						if (item.level == 7) {
							onlineGroups.addToGroup(item, false);
						} else if (item.level == 9) {
							if (item.columns != 6) {
								onlineGroups.addToGroup(item, true);
							}
						} else if (item.level == 8) {
							onlineGroups.addToGroup(item, false);
						}
					}
				}
				return onlineGroups;
			} else {
				offlineGroups.removeMarked();
				for (int i = 0; i < getContactList().size(); i++) {
					UiState item = getContactList().getItem(i);
					if (item.kind == 2) {
						if (item.level == 7) {
							offlineGroups.addToGroup(item, false);
						} else if (item.level == 9) {
							offlineGroups.addToGroup(item, true);
						} else if (item.level == 8) {
							offlineGroups.addToGroup(item, false);
						}
					}
				}
				return offlineGroups;
			}
		} catch (Exception ex) {
		}
		return null;
	}

	private static String truncateName(String name) {
		if (name.length() > 32)
			return name.substring(0, 32);
		return name;
	}

	public static byte parseProtocol(String value) {
		int protocol = 1;
		if (value != null) {
			if (value.equals("wap"))
				protocol = 1;
			else if (value.equals("zwp"))
				protocol = 2;
			else if (value.equals("tel"))
				protocol = 0;
			else if (value.equals("sms"))
				protocol = 3;
		}
		return (byte) protocol;
	}

	private static String readImsi() {
		String imsi = null;
		try {
			imsi = System.getProperty("IMSI");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return imsi;
	}

	private static String mapOperatorCode(String imsi) {
		if (imsi == null || imsi.length() == 0)
			return null;
		if (imsi.length() < 5)
			return null;
		imsi = imsi.substring(0, 5);
		if (imsi.equals("45400") || imsi.equals("45402")
				|| imsi.equals("45418") || imsi.equals("45410"))
			return "13";
		else if (imsi.equals("45416") || imsi.equals("45419"))
			return "14";
		else if (imsi.equals("45412"))
			return "16";
		else if (imsi.equals("45406") || imsi.equals("45415")
				|| imsi.equals("45500"))
			return "15";
		else if (imsi.equals("45403") || imsi.equals("45404"))
			return "17";
		else if (imsi.equals("45501"))
			return "19";
		else
			return null;

	}

	private static void initResources(String operatorCode) {
		StringBuffer sb = new StringBuffer();
		String locale = System.getProperty("microedition.locale");

		sb.append("5.100.");
		sb.append(operatorCode == null ? "11" : operatorCode);
		sb.append("20");
		if (locale == null || locale.length() == 0) {
			resources = new EnglishStrings();
			sb.append(".en");
		} else if (locale.toLowerCase().indexOf("zh-CN".toLowerCase()) != -1) {
			resources = new SimplifiedStrings();
			sb.append(".cn");
		} else if (locale.toLowerCase().indexOf("zh-HK".toLowerCase()) != -1) {
			resources = new LocalizedStrings();
			sb.append(".cht");
		} else {
			resources = new EnglishStrings();
			sb.append(".en");
		}

		AppConfig.clientVersion = sb.toString();
	}

	public static void saveSubscribeLevel(int result) {
		try {
			ByteArrayOutputStream byteStream = null;
			DataOutputStream os = null;

			byteStream = new ByteArrayOutputStream();
			os = new DataOutputStream(byteStream);

			os.writeInt(result);

			byte[] data = byteStream.toByteArray();
			AccountCache.saveRecordBytes("subscribe", data);

			byteStream.close();
			os.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void saveNextSubscribe(boolean result) {
		try {
			ByteArrayOutputStream byteStream = null;
			DataOutputStream os = null;

			byteStream = new ByteArrayOutputStream();
			os = new DataOutputStream(byteStream);

			os.writeBoolean(result);

			byte[] data = byteStream.toByteArray();
			saveRecordBytes("nextsubscribe", data);

			byteStream.close();
			os.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
