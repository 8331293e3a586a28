/*
 * Keeps the messenger's session state in memory and saves it to MIDP record stores. It holds the
 * own profile (vcard, photo, ids), the roster of groups and contacts with their photo heads, chat
 * records, grid items, coupons and a few single-value server settings. Roster entries live in
 * contactList, and while mode is above 1 they are also mirrored into the view that getActiveList
 * picks; the build methods refill onlineView, groupOnlineView and allGroupView from contactList.
 * The roster, chat records, grid items and coupons each keep a Hashtable from an entry's key to
 * its record id, so a later save overwrites that record with setRecord instead of adding another.
 * Most store names are a prefix plus the owning account, cut to 32 characters. Errors are mostly
 * printed and swallowed, leaving fields at their previous or default values.
 */
package core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import app.messaging.MainScreen;
import ui.Contact;
import ui.FormCanvas;

/**
 * One instance is built with the MainScreen it serves. Most state is public and is written
 * directly by other classes, so the fields below carry the rules the store's own methods rely on.
 */
public final class MessengerStore {
   /**
    * Own nickname. updateProfile sets it, saveVcard writes it first in the vcard record, and
    * loadVcard reads it back from there.
    */
   public String nickname;
   /**
    * Second vcard value. updateProfile stores the value that arrives under the "impresa" change
    * name here, and saveVcard writes it after the nickname.
    */
   public String company;
   /**
    * Own vcard id. updateProfile saves it under VCARD_ID_RMS_ plus the user, and loadVcardId reads
    * it back.
    */
   public String vcardId;
   /**
    * Length of the own photo. setData keeps it equal to data.length, or 0 when data is null.
    * saveVcardHead writes this count and then exactly that many bytes of data.
    */
   public int dataLength;
   public byte[] data;
   /**
    * Pipe-separated version string for the roster. updateContact merges each new delta into it
    * with mergeFields and then saves it under CONTACT_VER_RMS_ plus the current user.
    */
   public String contactVersion;
   public String accountName;
   public String account;
   public String picaJid;
   public String extraInfo;
   /**
    * Index into AppConstants.domainSuffixes. It is set by setServerIndex or applyContact and
    * written by writeState. Readers go through domainIndex, which clamps it to the last suffix.
    */
   private int serverIndex;
   /**
    * Copy of serverIndex taken when writeState saves it or applyContact restores it, so it shows
    * the index that is currently on record.
    */
   public int lastServerIndex;
   /**
    * Account read back from the "loginaccount" store. Whenever it differs from currentUser, the
    * save and delete methods first drop that account's old store of the same kind, so only one
    * account's data of that kind stays on the device.
    */
   public String loginAccount;
   /**
    * Defaults to true. load replaces it with the stored flag only when the PROXY_RMS_ store
    * exists. The flag is saved as int 0 for enabled and -1 for disabled.
    */
   public boolean proxyEnabled;
   public boolean hidden;
   public boolean hasExtra;
   public String gbCode;
   /**
    * Owner of every per-account store that this class writes. setAccount or applyContact must set
    * it before any save, because the store names are built from it.
    */
   public String currentUser;
   public String extraData;
   public String defaultAccount;
   /**
    * statusCode, statusDetail and statusExtra hold decimal integers as strings. writeState passes
    * them to Integer.parseInt, and readContact turns them back with Integer.toString, so they must
    * stay numeric.
    */
   public String statusCode;
   public String statusDetail;
   public String statusExtra;
   /**
    * Grid ad id, "0" when none has been saved. It is persisted through saveGridAdId and
    * loadGridAdId.
    */
   public String gridAdId;
   public String displayName;
   public String portraitHash;
   public Image portrait;
   private String signature;
   /**
    * Set through setProxy and read back through getSyncMode. Nothing else in this class uses it.
    */
   private byte syncMode;
   /**
    * Master roster that holds groups, contacts and tokens. The three views are rebuilt from its
    * entries, and addContact and loadContacts always file new contacts here first.
    */
   private ContactTree contactList;
   /**
    * Views returned by getActiveList for mode 2 (onlineView), 3 (allGroupView) and 4
    * (groupOnlineView). They are filled by buildOnlineView and buildGroupView, and kept up to date
    * incrementally while mode is above 1.
    */
   public ContactTree onlineView;
   public ContactTree groupOnlineView;
   public ContactTree allGroupView;
   public String pendingKey;
   public String pendingValue;
   /**
    * Poll interval in seconds as a string. It starts at "300", and reset restores that value.
    */
   public String pollInterval;
   public boolean loggedIn;
   public boolean synced;
   public boolean busy;
   public boolean dirty;
   public String lastError;
   public boolean hasZwpGroup;
   public boolean autoLogin;
   public String mobile;
   public String address;
   public String fax;
   public String homePhone;
   public String workPhone;
   public String pagerNumber;
   public String zwpCode;
   public String telCode;
   public boolean adLoaded;
   public boolean signedIn;
   public boolean reconnect;
   public boolean syncing;
   public String groupIdA;
   public String groupIdB;
   public String groupIdC;
   public String groupIdD;
   public Vector pendingItems;
   public String sessionToken;
   public byte rank;
   public Contact selectedContact;
   public Contact selectedGroup;
   public byte pollMode;
   public byte serverMode;
   public Vector pendingQueue;
   public Vector historyList;
   public boolean hasKey;
   public boolean forceSend;
   public boolean authFailed;
   public boolean relogin;
   public boolean showOnline;
   public boolean showOffline;
   private boolean autoReconnect;
   public boolean fetching;
   public boolean pushEnabled;
   public Vector pendingEvents;
   /**
    * Conversations created by createGroup, newest at index 0. getConversation searches them by
    * category and token, and findEntry searches them by name.
    */
   private ContactTree contactTree;
   /**
    * Counter for generated conversation titles. createGroup increments it before use, so the first
    * untitled conversation after a reset is "c-1".
    */
   public int seqId;
   public short[] segments;
   /**
    * Chooses the list that getActiveList returns. Values 2 to 4 pick a view. Any value of 1 or
    * less means only contactList is updated. The constructor starts it at 2.
    */
   private byte mode;
   /**
    * Record ids of CONTACT_RMS_ records, keyed by contact text. saveContact consults it to
    * overwrite rather than add, and deleteContactRecord consults it to find the record to remove.
    */
   public Hashtable contactRecordIds;
   /**
    * Record ids of CONTACT_HEAD_RMS_ records, keyed by contact text. loadContactPhoto reads a
    * photo only when its contact has an entry here.
    */
   public Hashtable contactHeadRecordIds;
   /**
    * Record ids of GROUP_RMS_ records, keyed by group email. loadAccounts treats it being
    * non-empty as a sign that the roster is already loaded.
    */
   public Hashtable groupRecordIds;
   /**
    * Record ids of RECORD_RMS_ chat records, keyed by record key.
    */
   public Hashtable recordIds;
   /**
    * Record ids of coupon records, keyed by badge.
    */
   public Hashtable couponRecordIds;
   /**
    * Record ids of grid records, keyed by subtitle.
    */
   public Hashtable gridRecordIds;
   /**
    * Chat records restored by loadRecords. Each one is a type-3, category-4 entry whose history
    * vector holds the messages.
    */
   private ContactTree recordList;
   private ContactTree couponList;
   public Hashtable tempCache;
   /**
    * When true, saveGroup, saveContact and saveContactHead return before writing anything. They
    * still drop the previous login account's store first. reset sets it back to false.
    */
   public boolean readOnly;
   /**
    * Set by updateContact when a contact leaves priority 6 while showOnline is on. reset clears
    * it.
    */
   public static boolean wasUnavailable;
   private MainScreen app;
   /**
    * Controls photo storage. When it is off, saveContactHead writes -1 instead of photo bytes, and
    * loadContactPhoto discards any bytes it reads.
    */
   public boolean photoEnabled;
   public boolean notifyOn;
   /**
    * Grid state. Its items are ordered by loadGrid, label holds the version and title holds the
    * count.
    */
   public ItemEntry gridData;
   /**
    * Set from the extra value of a grid item whose iconKey equals AppConstants.timeoutSeconds,
    * both by loadGrid and by addGridItem.
    */
   public static String lastGroupName;
   public static boolean enableAlerts;
   public static boolean rebuildRequired;
   public static Object lock;
   public String updateTime;
   public String couponServer;
   public String zwpServer;
   public String puid;
   public String userId;
   // Service values that MessengerController.handleContactUpdate and handleAd store.
   public String infoText;
   public Vector infoItems;
   public String location;
   public String title;
   public String senderId;
   public String primarySubtitle;
   public String secondarySubtitle;
   public String summary;
   public boolean extraReceived;
   public String port;
   public boolean portReceived;
   public String primaryHost;
   public String secondaryHost;
   public String price;
   public String expiry;
   public String featureMask;
   public boolean spaceLinks;
   public boolean serverNicknames;
   public String buyInfo;
   public boolean buyInfoReceived;
   public String unreadInfo;
   public boolean unreadInfoReceived;
   public String chatHeaderAd;
   public String loginProgressAd;
   public String rosterFooterAd;
   public boolean syncPending;
   public boolean picaEnabled;
   // Page addresses that MainScreen opens from the contact list menus.
   public String spaceUrlTemplate;
   public String infoUrl;
   public String homeUrl;
   // Page request values that CommandDispatcher reads.
   public String savedUser;
   public String profileName;
   public String operator;
   public String picaPass;
   public String idSuffix;
   public String idFallback;
   public String userAgent;
   /**
    * Codes that deleteStore maps to store names. The values are assigned in the static block, and
    * callers pass these fields rather than literal numbers.
    */
   public static byte groupRecordType;
   public static byte contactRecordType;
   public static byte contactVerRecordType;
   public static byte vcardIdRecordType;
   public static byte deviceIdRecordType;
   public static byte recordType;
   public static byte vcardRecordType;
   public static byte loginAccountType;
   public static byte rawType;
   public static byte loginAdType;
   public static byte vcardHeadRecordType;
   public static byte contactHeadRecordType;
   public static byte gridImgType;
   public static byte gridType;
   public static byte couponType;
   public static byte couponUpdateType;
   public static byte couponImageType;

   /**
    * Sets every default first, then builds the lists inside a try. A failure while building is
    * printed, and the lists that were not reached stay null.
    */
   public MessengerStore(MainScreen app) {
      this.accountName = null;
      this.account = null;
      this.extraInfo = null;
      this.serverIndex = 0;
      this.lastServerIndex = 0;
      this.loginAccount = null;
      this.proxyEnabled = true;
      this.hidden = false;
      this.hasExtra = false;
      this.gbCode = null;
      this.currentUser = null;
      this.extraData = null;
      this.defaultAccount = null;
      this.statusCode = "0";
      this.statusDetail = "0";
      this.statusExtra = "0";
      this.gridAdId = "0";
      this.displayName = null;
      this.portraitHash = null;
      this.portrait = null;
      this.signature = null;
      this.syncMode = 0;
      this.pendingKey = null;
      this.pendingValue = null;
      this.pollInterval = "300";
      this.mobile = null;
      this.address = null;
      this.fax = null;
      this.homePhone = null;
      this.workPhone = null;
      this.pagerNumber = null;
      this.zwpCode = null;
      this.telCode = null;
      this.groupIdA = null;
      this.groupIdB = null;
      this.groupIdC = null;
      this.groupIdD = null;
      this.pendingItems = null;
      this.sessionToken = null;
      this.pendingQueue = null;
      this.historyList = new Vector();
      this.forceSend = false;
      this.authFailed = false;
      this.relogin = false;
      this.showOnline = true;
      this.showOffline = true;
      this.autoReconnect = false;
      this.fetching = false;
      this.pushEnabled = false;
      this.seqId = 0;
      this.mode = 2;
      this.readOnly = false;
      this.photoEnabled = false;
      this.notifyOn = true;
      this.updateTime = null;
      this.couponServer = null;
      this.zwpServer = null;
      this.puid = null;
      this.userId = null;

      try {
         this.app = app;
         this.pendingEvents = new Vector();
         // In each view the second constructor argument equals the mode number under which
         // getActiveList returns that view: 2 for onlineView, 3 for allGroupView and 4 for
         // groupOnlineView.
         this.contactTree = new ContactTree((byte)2, (byte)-1);
         this.contactList = new ContactTree((byte)1, (byte)1);
         this.onlineView = new ContactTree((byte)1, (byte)2);
         this.groupOnlineView = new ContactTree((byte)1, (byte)4);
         this.allGroupView = new ContactTree((byte)1, (byte)3);
         // The group views start with fixed online and offline group entries. reset adds the same
         // entries again after clearing the views, so the two places must stay in step.
         this.groupOnlineView.addContact(createEntry("grouponlineid", (String)null, Strings.groupOnlineLabel, (byte)2, false));
         this.allGroupView.addContact(createEntry("grouponlineid", (String)null, Strings.groupOnlineLabel, (byte)2, false));
         this.allGroupView.addContact(createEntry("groupofflineid", (String)null, Strings.groupOfflineLabel, (byte)2, false));
         this.recordList = new ContactTree((byte)3, (byte)-1);
         this.tempCache = new Hashtable();
         this.recordIds = new Hashtable();
         this.contactRecordIds = new Hashtable();
         this.groupRecordIds = new Hashtable();
         this.contactHeadRecordIds = new Hashtable();
         this.couponList = new ContactTree((byte)6, (byte)-1);
         this.couponRecordIds = new Hashtable();
         this.gridRecordIds = new Hashtable();
         this.gridData = new ItemEntry();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Values 2, 3 and 4 select a view in getActiveList. Every roster change also goes to that view
    * whenever this value is above 1.
    */
   public final byte getMode() {
      return this.mode;
   }

   public final void setMode(byte mode) {
      this.mode = mode;
   }

   /**
    * The new conversation is a type-3 entry with a fresh linked Contact. Its children hold first
    * when first is given, and its members start empty. parentName is a numeric message counter
    * that starts at "0" and that addHistoryEntry increments.
    */
   public final Contact createGroup(Contact first, byte category, String title) {
      Vector children = new Vector();
      Vector members = new Vector();
      if(first != null) {
         children.addElement(first);
      }

      Contact group;
      (group = new Contact()).linked = new Contact();
      group.type = 3;
      group.category = category;
      String.valueOf(new Date());
      group.children = children;
      group.members = members;
      group.parentName = "0";
      // A null title gets a generated one. With seqId at 4, the counter becomes 5 and the title is
      // "c-5".
      if(title == null) {
         ++this.seqId;
         title = new StringBuffer().append("c-").append(this.seqId).toString();
      }

      group.title = title;
      // Inserted at position 0, so getConversation and findEntry meet the newest conversation
      // first.
      this.contactTree.insert(group, 0);
      return group;
   }

   /**
    * Returns the message members of the conversation with that name, or null when there is none.
    */
   public final Vector getGroupEntries(String name) {
      Contact group;
      return (group = this.findEntry(name)) != null?group.members:null;
   }

   /**
    * Delegates to findByIdOrNickname with the flag true; loadContactHeads calls the same lookup
    * with false.
    */
   public final synchronized Contact findContact(String id) {
      return this.getContactList().findByIdOrNickname(id, true);
   }

   public final Contact findEntry(String name) {
      return this.contactTree.findGroupByName(name);
   }

   /**
    * Keeps data and dataLength consistent: null bytes give null data and length 0.
    */
   private void setData(byte[] bytes) {
      if(bytes != null) {
         this.data = bytes;
         this.dataLength = bytes.length;
      } else {
         this.data = null;
         this.dataLength = 0;
      }

   }

   /**
    * Builds a roster contact as kind 9, type 2, priority 6. Priority 6 is the value updateContact
    * gives to unavailable contacts and that buildOnlineView leaves out. The contact is then filed
    * in the lists and, when persist is set, saved to the contact and head stores.
    */
   final synchronized void addContact(String id, String avatarUrl, String mood, String statusText, String timestamp, String dateText, String location, byte flags, String quote, String summary, String body, String subject, String link, String sender, byte[] photo, boolean sent, boolean persist) {
      Contact contact;
      (contact = new Contact()).kind = 9;
      contact.priority = 6;
      contact.type = 2;
      contact.text = id;
      contact.avatarUrl = avatarUrl;
      contact.mood = mood;
      // An empty or null mood falls back to avatarUrl, which loadContacts and updateContact also
      // do.
      if(contact.mood == null || contact.mood.length() == 0) {
         contact.mood = contact.avatarUrl;
      }

      contact.statusText = statusText;
      contact.displayName = timestamp;
      if(timestamp != null) {
         contact.displayName = timestamp;
      }

      contact.dateText = dateText;
      // recipient is the name shown for the contact. It is a non-empty timestamp value when one is
      // given, otherwise mood. For example, timestamp "" and mood "Ann" give "Ann".
      if(timestamp != null && timestamp.length() != 0) {
         contact.recipient = contact.displayName;
      } else {
         contact.recipient = contact.mood;
      }

      contact.location = location;
      contact.flags = flags;
      contact.summary = summary;
      contact.body = body;
      contact.subject = subject;
      // A null link is stored as "0", so saveContact never writes the null placeholder for it.
      if(link == null) {
         contact.link = "0";
      } else {
         contact.link = link;
      }

      contact.sender = sender;
      contact.quote = quote;
      contact.data = photo;
      contact.sent = sent;

      try {
         this.getContactList().addByMode(contact);
         // The active view is updated only when mode is above 1. At mode 1 or below getActiveList
         // is contactList itself, and adding there would file the contact twice.
         if(this.getMode() > 1) {
            this.getActiveList().addByMode(contact);
         }

         if(persist) {
            this.saveContact(contact);
            this.saveContactHead(contact);
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * The token's mimeType is the key that getConversation and removeContact look it up by. Any
    * link the owner already had is replaced.
    */
   final synchronized void attachToken(String fileName, Contact owner) {
      Contact token;
      (token = new Contact()).type = 2;
      token.kind = 16;
      token.fileName = fileName;
      token.mimeType = Integer.toString((new Random(100L)).nextInt());
      // The entry of the replaced link leaves the lists, or it would stay there opening nothing.
      if(owner.linked != null && owner.linked.kind == 16) {
         this.getContactList().removeFromGroupByMimeType(owner.linked);
         if(this.getMode() > 1) {
            this.getActiveList().removeFromGroupByMimeType(owner.linked);
         }
      }
      owner.linked = token;
      // The token goes into favorites of contactList and, while mode is above 1, of the active
      // view as well.
      this.addToLists(token);
   }

   /**
    * Builds a type-1 group entry with groupId 0 and phone "0". It is used for the fixed view
    * groups and for groups that loadGroups restores.
    */
   public static Contact createEntry(String email, String nick, String status, byte state, boolean online) {
      Contact entry;
      (entry = new Contact()).type = 1;
      entry.email = email;
      entry.nick = nick;
      entry.status = status;
      entry.state = state;
      entry.online = online;
      entry.groupId = 0;
      entry.phone = "0";
      return entry;
   }

   /**
    * Appends a message to the named conversation and returns it, or returns null when no
    * conversation has that name.
    */
   final synchronized Contact addHistoryEntry(byte retries, String groupName, String messageId, String senderId, String senderName, String port, String token, boolean locked, String label, String code) {
      // Messages sent by the current user are shown under the own nickname
      if(senderId != null && senderId.equals(this.currentUser)) {
         senderName = this.nickname;
      }

      Contact group;
      if((group = this.findEntry(groupName)) != null) {
         Contact message;
         (message = new Contact()).retries = retries;
         message.path = groupName;
         message.host = senderName;
         message.port = port;
         message.token = token;
         message.locked = locked;
         message.label = label;
         message.code = code;
         // Keeps at most 20 messages. When 20 are already held, the oldest at index 0 is removed
         // before the append, so the size stays 20.
         if(group.members.size() >= 20) {
            group.members.removeElementAt(0);
         }

         group.members.addElement(message);
         // parseInt needs parentName to be numeric; createGroup starts it at "0". For example "7"
         // becomes "8".
         group.parentName = Integer.toString(Integer.parseInt(group.parentName) + 1);
         return message;
      } else {
         return null;
      }
   }

   /**
    * Applies a presence change and the roster fields that are named in changed; fields not named
    * there are left alone. When status or shown info changes, the contact is taken out of its
    * group under its old priority and filed again, then the changed records are saved.
    */
   final synchronized void updateContact(Contact contact, String presence, String groupId, String versionDelta, String show, String nick, String code, String impresa, String hash, String gleam, String spaces, String phone, Vector changed) {
      try {
         boolean infoChanged = false;
         boolean photoChanged = false;
         boolean statusChanged = false;
         if(contact != null) {
            byte previousPriority = contact.priority;
            // For "available", a new show value maps to priority 0 to 5 by its index in
            // AppConstants.statusNames, and "iv" maps to 6. A null show is treated as
            // statusNames[0]. An unmatched value keeps the old priority but is still stored in
            // body.
            if(presence != null && presence.equals("available")) {
               if(changed.contains("show")) {
                  if(show == null) {
                     show = AppConstants.statusNames[0];
                  }

                  if(contact.body == null || !contact.body.equals(show)) {
                     if(show.equals(AppConstants.statusNames[0])) {
                        contact.priority = 0;
                     } else if(show.equals(AppConstants.statusNames[1])) {
                        contact.priority = 1;
                     } else if(show.equals(AppConstants.statusNames[2])) {
                        contact.priority = 2;
                     } else if(show.equals("iv")) {
                        contact.priority = 6;
                     } else if(show.equals(AppConstants.statusNames[3])) {
                        contact.priority = 3;
                     } else if(show.equals(AppConstants.statusNames[4])) {
                        contact.priority = 4;
                     } else if(show.equals(AppConstants.statusNames[5])) {
                        contact.priority = 5;
                     }

                     contact.body = show;
                     statusChanged = true;
                     // A contact coming back from priority 6 while online contacts are shown
                     // raises the static flag. For example, priority 6 changing to 0 sets
                     // wasUnavailable.
                     if(this.showOnline && previousPriority == 6 && contact.priority != 6) {
                        wasUnavailable = true;
                     }
                  }
               }
            } else if("unavailable".equals(presence)) {
               statusChanged = true;
               contact.priority = 6;
               if(changed.contains("show")) {
                  contact.body = show;
               }
            }

            // After a nickname change, mood falls back to avatarUrl, and recipient is worked out
            // again with the same rule that addContact uses.
            if(changed.contains("nickname")) {
               if(MessengerController.isChanged(contact.mood, nick)) {
                  contact.mood = nick;
                  infoChanged = true;
               }

               if(contact.mood == null || contact.mood.length() == 0) {
                  contact.mood = contact.avatarUrl;
               }

               if(contact.displayName != null && contact.displayName.length() != 0) {
                  contact.recipient = contact.displayName;
               } else {
                  contact.recipient = contact.mood;
               }
            }

            if(changed.contains("gbcode") && MessengerController.isChanged(contact.statusText, code)) {
               contact.statusText = code;
               infoChanged = true;
            }

            // Unlike the other fields, a summary change does not set infoChanged.
            if(changed.contains("impresa") && MessengerController.isChanged(contact.summary, impresa)) {
               contact.summary = impresa;
            }

            // A new portrait hash drops the cached photo bytes. If the photo had been read or
            // sent, sent is cleared and photoChanged is set, so the head record is rewritten.
            if(changed.contains("portraithash") && MessengerController.isChanged(contact.quote, hash)) {
               contact.quote = hash;
               if(!contact.read && !contact.sent) {
                  contact.data = null;
               } else {
                  contact.data = null;
                  contact.sent = false;
                  photoChanged = true;
               }

               infoChanged = true;
            }

            if(changed.contains("phone") && MessengerController.isChanged(contact.subject, phone)) {
               contact.subject = phone;
               infoChanged = true;
            }

            if(changed.contains("gleam") && MessengerController.isChanged(contact.link, gleam)) {
               contact.link = gleam;
               infoChanged = true;
            }

            if(changed.contains("spaces") && MessengerController.isChanged(contact.sender, spaces)) {
               contact.sender = spaces;
               infoChanged = true;
            }

            if(statusChanged || infoChanged) {
               // Removal uses previousPriority because the entry is still filed under its old
               // priority. addByMode then files it again under the new one.
               this.getContactList().removeFromGroup(groupId, previousPriority);
               if(this.getMode() > 1) {
                  this.getActiveList().removeFromGroup(groupId, previousPriority);
               }

               // Only a delta that differs from the stored version is merged and saved. For
               // example, "1|2" with delta "|5" becomes "1|5".
               if(versionDelta != null && !versionDelta.equals(this.contactVersion)) {
                  this.contactVersion = this.mergeFields(this.contactVersion, versionDelta);
                  this.saveContactVersion(this.contactVersion);
               }

               this.getContactList().addByMode(contact);
               if(this.getMode() > 1) {
                  this.getActiveList().addByMode(contact);
               }

               if(infoChanged) {
                  this.saveContact(contact);
               }

               if(photoChanged) {
                  this.saveContactHead(contact);
               }
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Maps a type code to its store name and deletes that store if it exists. For example,
    * contactRecordType with owner "abc" deletes "CONTACT_RMS_abc".
    */
   public static void deleteStore(String owner, byte type) {
      try {
         String name = "";
         if(type == groupRecordType) {
            name = new StringBuffer().append("GROUP_RMS_").append(owner).toString();
         } else if(type == contactRecordType) {
            name = new StringBuffer().append("CONTACT_RMS_").append(owner).toString();
         } else if(type == contactVerRecordType) {
            name = new StringBuffer().append("CONTACT_VER_RMS_").append(owner).toString();
         } else if(type == vcardIdRecordType) {
            name = new StringBuffer().append("VCARD_ID_RMS_").append(owner).toString();
         } else if(type == deviceIdRecordType) {
            name = new StringBuffer().append("DEVICE_ID_RMS_").append(owner).toString();
         } else if(type == recordType) {
            name = new StringBuffer().append("RECORD_RMS_").append(owner).toString();
         } else if(type == vcardRecordType) {
            name = new StringBuffer().append("VCARD_RMS_").append(owner).toString();
         } else if(type == vcardHeadRecordType) {
            name = new StringBuffer().append("VCARD_HEAD_RMS_").append(owner).toString();
         } else if(type == loginAccountType) {
            // Fixed-name stores ignore owner, and rawType uses owner itself as the whole name.
            name = "loginaccount";
         } else if(type == rawType) {
            name = owner;
         } else if(type == loginAdType) {
            name = "loginad";
         } else if(type == contactHeadRecordType) {
            name = new StringBuffer().append("CONTACT_HEAD_RMS_").append(owner).toString();
         } else if(type == gridImgType) {
            name = "gridimg";
         } else if(type == gridType) {
            name = "grid";
         } else if(type == couponType) {
            name = new StringBuffer().append("coupon").append(owner).toString();
         } else if(type == couponUpdateType) {
            name = "coupon_updatetime";
         } else if(type == couponImageType) {
            name = new StringBuffer().append("coupon_image").append(owner).toString();
         }

         String storeName;
         // The name is cut to 32 characters as when it was written. The existence check means an
         // absent store is skipped instead of throwing.
         if(recordStoreExists(storeName = truncateName(name))) {
            RecordStore.deleteRecordStore(storeName);
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Stores a single string as the only record of a store, through writeRecord, which overwrites
    * record 1. encodeValue lets a null value survive the round trip.
    */
   private synchronized void saveString(String name, String value) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output;
         (output = new DataOutputStream(bytes)).writeUTF((String)encodeValue(value, "string"));
         byte[] record = bytes.toByteArray();
         writeRecord(truncateName(name), record);
         bytes.close();
         output.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads a string that saveString stored. It returns null when the store has no record and ""
    * after an IOException. The caller must pass a name that is already truncated.
    */
   private synchronized String readString(String name) {
      try {
         ByteArrayInputStream bytes = null;

         try {
            byte[] record;
            if((record = readRecord(name)) == null) {
               return null;
            }

            bytes = new ByteArrayInputStream(record);
            return (String)decodeValue(new DataInputStream(bytes).readUTF(), "string");
         } finally {
            if(bytes != null) {
               bytes.close();
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
         return "";
      }
   }

   // Null strings are stored as a placeholder because writeUTF does not accept null
   private static Object encodeValue(Object value, String type) {
      if(type.toLowerCase().equals("string")) {
         return value == null?"\ufffd\ufffd":value;
      } else {
         return value;
      }
   }

   /**
    * Reverses encodeValue: the placeholder string becomes null again, and any other value is
    * returned as it is.
    */
   private static Object decodeValue(Object value, String type) {
      if(type.toLowerCase().equals("string")) {
         return value.equals("\ufffd\ufffd")?null:(String)value;
      } else {
         return value;
      }
   }

   /**
    * Opens an existing store, without creating one, and deletes a single record. A missing store
    * or record throws, the error is printed, and the store is closed if it was opened.
    */
   public static void deleteRecord2(String name, int recordId) {
      RecordStore store = null;

      try {
         try {
            if(name.length() > 32) {
               name = name.substring(0, 32);
            }

            (store = RecordStore.openRecordStore(name, false)).deleteRecord(recordId);
         } catch (Exception e) {
            e.printStackTrace();
         }
      } finally {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

      }

   }

   /**
    * Reads the vcard id saved under VCARD_ID_RMS_ plus owner, keeps it in vcardId and returns it.
    */
   public final String loadVcardId(String owner) {
      this.vcardId = this.readString(truncateName(new StringBuffer().append("VCARD_ID_RMS_").append(owner).toString()));
      return this.vcardId;
   }

   /**
    * When no grid items are loaded, the version is forced to "0", so a saved version counts only
    * alongside saved items. A missing saved version also becomes "0".
    */
   public final void loadGridVersion() {
      String name = truncateName("GRID_VERSION_ID_RMS_");
      if(this.gridData != null && this.gridData.items.size() != 0) {
         this.gridData.label = this.readString(name);
      } else {
         this.gridData.label = "0";
      }

      if(this.gridData.label == null) {
         this.gridData.label = "0";
      }

   }

   /**
    * Grid count, defaulting to "9". loadGrid parses it with Integer.parseInt, so a non-numeric
    * value aborts the grid load.
    */
   public final void loadGridCount() {
      String name = truncateName("GRID_COUNT_RMS");
      this.gridData.title = this.readString(name);
      if(this.gridData.title == null) {
         this.gridData.title = "9";
      }

   }

   public final void loadGridAdId() {
      this.gridAdId = this.readString(truncateName("GRID_AD_ID_RMS_"));
      if(this.gridAdId == null) {
         this.gridAdId = "0";
      }

   }

   /**
    * saveString truncates the name, so it matches the truncated name that loadGridVersion reads.
    */
   public final void saveGridVersion(String version) {
      this.saveString("GRID_VERSION_ID_RMS_", version);
   }

   public final void saveGridCount(String count) {
      this.saveString("GRID_COUNT_RMS", count);
   }

   public final void saveGridAdId(String adId) {
      this.saveString("GRID_AD_ID_RMS_", adId);
   }

   public final void saveDeviceId(String owner, String deviceId) {
      this.saveString(new StringBuffer().append("DEVICE_ID_RMS_").append(owner).toString(), deviceId);
   }

   private void saveVcardId(String owner, String id) {
      this.saveString(new StringBuffer().append("VCARD_ID_RMS_").append(owner).toString(), id);
   }

   /**
    * Saves the merged version under the current user. If the previous login account differs, its
    * version store is removed first.
    */
   public final void saveContactVersion(String version) {
      try {
         if(this.loginAccount != null && !this.loginAccount.equals(this.currentUser)) {
            deleteStore(this.loginAccount, contactVerRecordType);
         }

         this.saveString(new StringBuffer().append("CONTACT_VER_RMS_").append(this.currentUser).toString(), version);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final String loadContactVersion(String owner) {
      this.contactVersion = this.readString(truncateName(new StringBuffer().append("CONTACT_VER_RMS_").append(owner).toString()));
      return this.contactVersion;
   }

   /**
    * The device id is kept in homePhone, the field that reset clears.
    */
   public final String loadDeviceId(String owner) {
      this.homePhone = this.readString(truncateName(new StringBuffer().append("DEVICE_ID_RMS_").append(owner).toString()));
      return this.homePhone;
   }

   /**
    * Removes the group's GROUP_RMS_ record for the current user and forgets its id. The id must be
    * registered in groupRecordIds.
    */
   public final void deleteGroupRecord(String groupId) {
      int recordId = ((Integer)this.groupRecordIds.get(groupId)).intValue();
      deleteRecord2(new StringBuffer().append("GROUP_RMS_").append(this.currentUser).toString(), recordId);
      this.groupRecordIds.remove(groupId);
   }

   /**
    * When no record id is known for the contact, nothing is deleted. The previous login account's
    * contact store is dropped first either way.
    */
   public final void deleteContactRecord(String contactId) {
      try {
         if(this.loginAccount != null && !this.loginAccount.equals(this.currentUser)) {
            deleteStore(this.loginAccount, contactRecordType);
         }

         Object recordId;
         if((recordId = this.contactRecordIds.get(contactId)) != null) {
            int id = ((Integer)recordId).intValue();
            deleteRecord2(new StringBuffer().append("CONTACT_RMS_").append(this.currentUser).toString(), id);
            this.contactRecordIds.remove(contactId);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void deleteContactHeadRecord(String contactId) {
      try {
         if(this.loginAccount != null && !this.loginAccount.equals(this.currentUser)) {
            deleteStore(this.loginAccount, contactHeadRecordType);
         }

         Object recordId;
         if((recordId = this.contactHeadRecordIds.get(contactId)) != null) {
            int id = ((Integer)recordId).intValue();
            deleteRecord2(new StringBuffer().append("CONTACT_HEAD_RMS_").append(this.currentUser).toString(), id);
            this.contactHeadRecordIds.remove(contactId);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Deletes a chat record of the current user when its key has a record id, and forgets the id.
    */
   public final void deleteRecordEntry(String key) {
      if(this.recordIds.get(key) != null) {
         int id = ((Integer)this.recordIds.get(key)).intValue();
         deleteRecord2(new StringBuffer().append("RECORD_RMS_").append(this.currentUser).toString(), id);
         this.recordIds.remove(key);
      }
   }

   /**
    * Writes the vcard as the only record of its store: nickname, then company, both encoded. A
    * non-empty store is deleted and created again, so the new record gets id 1 in the fresh store,
    * which is the id loadVcard reads.
    */
   private void saveVcard() {
      try {
         RecordStore store = null;
         DataOutputStream output = null;

         try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            output = new DataOutputStream(bytes);
            String name;
            if((store = RecordStore.openRecordStore(name = truncateName(new StringBuffer().append("VCARD_RMS_").append(this.currentUser).toString()), true)).getNumRecords() > 0) {
               store.closeRecordStore();
               RecordStore.deleteRecordStore(name);
               store = RecordStore.openRecordStore(name, true);
            }

            output.writeUTF((String)encodeValue(this.nickname, "string"));
            output.writeUTF((String)encodeValue(this.company, "string"));
            byte[] record = bytes.toByteArray();
            store.addRecord(record, 0, record.length);
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if(output != null) {
               output.close();
            }

            if(store != null) {
               store.closeRecordStore();
            }

         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Same single-record scheme as saveVcard. The layout is an int length followed by that many
    * photo bytes, so a length of 0 writes only the int.
    */
   private void saveVcardHead() {
      try {
         RecordStore store = null;
         DataOutputStream output = null;

         try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            output = new DataOutputStream(bytes);
            String name;
            if((store = RecordStore.openRecordStore(name = truncateName(new StringBuffer().append("VCARD_HEAD_RMS_").append(this.currentUser).toString()), true)).getNumRecords() > 0) {
               store.closeRecordStore();
               RecordStore.deleteRecordStore(name);
               store = RecordStore.openRecordStore(name, true);
            }

            output.writeInt(this.dataLength);
            if(this.dataLength != 0) {
               for(int i = 0; i < this.dataLength; ++i) {
                  output.writeByte(this.data[i]);
               }
            }

            byte[] record = bytes.toByteArray();
            store.addRecord(record, 0, record.length);
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if(output != null) {
               output.close();
            }

            if(store != null) {
               store.closeRecordStore();
            }

         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads record 1 of the vcard store. A missing store makes openRecordStore throw, the error is
    * printed, and nickname and company keep their values.
    */
   public final void loadVcard(String owner) {
      try {
         RecordStore store = null;
         String name = new StringBuffer().append("VCARD_RMS_").append(owner).toString();
         if(name.length() > 32) {
            name = name.substring(0, 32);
         }

         try {
            DataInputStream input = null;
            store = RecordStore.openRecordStore(name, false);

            try {
               if(store != null && store.getNumRecords() > 0) {
                  byte[] record = store.getRecord(1);
                  input = new DataInputStream(new ByteArrayInputStream(record));
                  this.nickname = (String)decodeValue(input.readUTF(), "string");
                  this.company = (String)decodeValue(input.readUTF(), "string");
               }
            } finally {
               if(input != null) {
                  input.close();
               }

            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if(store != null) {
               store.closeRecordStore();
            }

         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads record 1 of the photo store. A length of 0 gives null data, and any other length gives
    * exactly that many bytes.
    */
   public final void loadVcardHead(String owner) {
      try {
         RecordStore store = null;
         String name = new StringBuffer().append("VCARD_HEAD_RMS_").append(owner).toString();
         if(name.length() > 32) {
            name = name.substring(0, 32);
         }

         try {
            DataInputStream input = null;
            store = RecordStore.openRecordStore(name, false);

            try {
               if(store != null && store.getNumRecords() > 0) {
                  byte[] record = store.getRecord(1);
                  input = new DataInputStream(new ByteArrayInputStream(record));
                  this.dataLength = input.readInt();
                  if(this.dataLength != 0) {
                     this.data = new byte[this.dataLength];

                     for(int i = 0; i < this.dataLength; ++i) {
                        this.data[i] = input.readByte();
                     }
                  } else {
                     this.data = null;
                  }
               }
            } finally {
               if(input != null) {
                  input.close();
               }

            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if(store != null) {
               store.closeRecordStore();
            }

         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Restores chat records. Each record holds an int count, then count messages (host, locked,
    * label, code, port, token), then the record key. The order must match saveRecord. Each record
    * becomes a type-3, category-4 entry in recordList and registers its id by key.
    */
   public final void loadRecords(String owner) {
      try {
         RecordStore store = null;

         try {
            if((store = RecordStore.openRecordStore(truncateName(new StringBuffer().append("RECORD_RMS_").append(owner).toString()), false)) == null) {
               return;
            }

            RecordEnumeration records = store.enumerateRecords(null, null, true);

            while(records.hasNextElement()) {
               DataInputStream input = null;

               try {
                  int recordId = records.nextRecordId();
                  input = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
                  Vector history = new Vector();
                  Contact record;
                  (record = new Contact()).type = 3;
                  record.category = 4;
                  record.history = history;
                  int count = input.readInt();
                  Integer.toString(count);

                  for(int i = 0; i < count; ++i) {
                     Contact message;
                     (message = new Contact()).host = (String)decodeValue(input.readUTF(), "string");
                     message.locked = input.readBoolean();
                     message.label = (String)decodeValue(input.readUTF(), "string");
                     message.code = (String)decodeValue(input.readUTF(), "string");
                     message.port = (String)decodeValue(input.readUTF(), "string");
                     message.token = (String)decodeValue(input.readUTF(), "string");
                     record.history.addElement(message);
                  }

                  record.key = (String)decodeValue(input.readUTF(), "string");
                  this.recordIds.put(record.key, new Integer(recordId));
                  this.recordList.add((Object)record);
               } finally {
                  if(input != null) {
                     input.close();
                  }

               }
            }
         } finally {
            if(store != null) {
               store.closeRecordStore();
            }

         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Writes the record's history and key in the layout that loadRecords reads. A key already in
    * recordIds overwrites its record; a new key adds a record and registers the id the store
    * returns.
    */
   public final void saveRecord(Contact record) {
      RecordStore store = null;
      DataOutputStream output = null;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         output = new DataOutputStream(bytes);
         String name;
         if((name = new StringBuffer().append("RECORD_RMS_").append(this.currentUser).toString()).length() > 32) {
            name = name.substring(0, 32);
         }

         store = RecordStore.openRecordStore(name, true);
         int size = record.history.size();
         output.writeInt(size);

         for(int i = 0; i < size; ++i) {
            Contact message = (Contact)record.history.elementAt(i);
            output.writeUTF((String)encodeValue(message.host, "string"));
            output.writeBoolean(message.locked);
            output.writeUTF((String)encodeValue(message.label, "string"));
            output.writeUTF((String)encodeValue(message.code, "string"));
            output.writeUTF((String)encodeValue(message.port, "string"));
            output.writeUTF((String)encodeValue(message.token, "string"));
         }

         output.writeUTF((String)encodeValue(record.key, "string"));
         byte[] data = bytes.toByteArray();
         if(this.recordIds.containsKey(record.key)) {
            store.setRecord(((Integer)this.recordIds.get(record.key)).intValue(), data, 0, data.length);
         } else {
            int recordId = store.addRecord(data, 0, data.length);
            this.recordIds.put(record.key, new Integer(recordId));
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            if(output != null) {
               output.close();
            }

            if(store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }

   }

   /**
    * Restores groups saved by saveGroup. Each record holds email, nick, status and a state byte,
    * and is keyed by email. Two separate entries are built for each group: one goes to contactList
    * and one to onlineView.
    */
   public final void loadGroups(String owner) {
      try {
         RecordStore store = null;

         try {
            RecordEnumeration records = (store = RecordStore.openRecordStore(truncateName(new StringBuffer().append("GROUP_RMS_").append(owner).toString()), false)).enumerateRecords(null, null, true);

            while(records.hasNextElement()) {
               DataInputStream input = null;

               try {
                  int recordId = records.nextRecordId();
                  input = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
                  Contact group;
                  (group = new Contact()).email = (String)decodeValue(input.readUTF(), "string");
                  group.nick = (String)decodeValue(input.readUTF(), "string");
                  group.status = (String)decodeValue(input.readUTF(), "string");
                  group.state = input.readByte();
                  this.groupRecordIds.put(group.email, new Integer(recordId));
                  Contact entry = createEntry(group.email, group.nick, group.status, group.state, false);
                  this.contactList.addContact(entry);
                  this.onlineView.addContact(createEntry(group.email, group.nick, group.status, group.state, false));
               } finally {
                  if(input != null) {
                     input.close();
                  }

               }
            }
         } finally {
            if(store != null) {
               store.closeRecordStore();
            }

         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Writes a group record keyed by email: email, nick and status encoded, then the state byte.
    * The previous login account's group store is dropped before the readOnly check, so that
    * happens even in read-only mode.
    */
   public final void saveGroup(Contact group) {
      try {
         try {
            if(this.loginAccount != null && !this.loginAccount.equals(this.currentUser)) {
               deleteStore(this.loginAccount, groupRecordType);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         if(this.readOnly) {
            return;
         }

         RecordStore store = null;
         DataOutputStream output = null;

         try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            output = new DataOutputStream(bytes);
            store = RecordStore.openRecordStore(truncateName(new StringBuffer().append("GROUP_RMS_").append(this.currentUser).toString()), true);
            output.writeUTF((String)encodeValue(group.email, "string"));
            output.writeUTF((String)encodeValue(group.nick, "string"));
            output.writeUTF((String)encodeValue(group.status, "string"));
            output.writeByte(group.state);
            byte[] record = bytes.toByteArray();
            if(this.groupRecordIds.containsKey(group.email)) {
               store.setRecord(((Integer)this.groupRecordIds.get(group.email)).intValue(), record, 0, record.length);
            } else {
               int recordId = store.addRecord(record, 0, record.length);
               this.groupRecordIds.put(group.email, new Integer(recordId));
            }
         } finally {
            if(output != null) {
               output.close();
            }

            if(store != null) {
               store.closeRecordStore();
            }

         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Opening with create false throws when the store is absent, which is printed and reported as
    * false.
    */
   public static boolean hasGridStore() {
      try {
         RecordStore store;
         if((store = RecordStore.openRecordStore(truncateName("grid"), false)) == null) {
            return false;
         } else {
            store.closeRecordStore();
            return true;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Restores grid items from the "grid" store and fills MainScreen.entryMap with them. A
    * non-numeric grid count or item position stops the load, and whatever was read so far is
    * discarded. The record layout is the eight strings that saveGridEntry writes.
    */
   public final void loadGrid() {
      try {
         RecordStore store = null;

         try {
            Integer.parseInt(this.gridData.title);
            String name = "grid";
            Vector items = new Vector();
            RecordEnumeration records = (store = RecordStore.openRecordStore(truncateName(name), false)).enumerateRecords(null, null, true);

            while(records.hasNextElement()) {
               DataInputStream input = null;

               try {
                  int recordId = records.nextRecordId();
                  input = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
                  Contact item;
                  (item = new Contact()).statusCode = (String)decodeValue(input.readUTF(), "string");
                  item.subtitle = (String)decodeValue(input.readUTF(), "string");
                  item.displayName = (String)decodeValue(input.readUTF(), "string");
                  item.iconKey = (String)decodeValue(input.readUTF(), "string");
                  item.extra = (String)decodeValue(input.readUTF(), "string");
                  item.altText = (String)decodeValue(input.readUTF(), "string");
                  item.wrapper = (String)decodeValue(input.readUTF(), "string");
                  item.extra2 = (String)decodeValue(input.readUTF(), "string");
                  // Two special icon keys carry settings. The timeoutSeconds key sets
                  // lastGroupName, and the maxNameLength key sets zwpCode and hasZwpGroup, just as
                  // addGridItem does.
                  if(AppConstants.timeoutSeconds.equals(item.iconKey)) {
                     lastGroupName = item.extra;
                  } else if(AppConstants.maxNameLength.equals(item.iconKey)) {
                     this.zwpCode = item.extra;
                     this.hasZwpGroup = true;
                  }

                  items.addElement(item);
                  // Items whose key is countOne or countFive are kept as grid items but are not
                  // put into entryMap.
                  if(item.iconKey.equals(AppConstants.countOne) || item.iconKey.equals(AppConstants.countFive)) {
                     continue;
                  }

                  // Ordinary items are mapped under "iconKey:subtitle", for example "k:s". The two
                  // special keys are mapped under the key alone.
                  if(!item.iconKey.equals(AppConstants.timeoutSeconds) && !item.iconKey.equals(AppConstants.maxNameLength)) {
                     MainScreen.entryMap.put(new StringBuffer().append(item.iconKey).append(":").append(item.subtitle).toString(), new Object[]{null, item.subtitle});
                     continue;
                  }

                  MainScreen.entryMap.put(item.iconKey, new Object[]{null, item.subtitle});
               } finally {
                  if(input != null) {
                     input.close();
                  }

               }
            }

            // Append the items ordered by their stored position
            for(int position = 0; position <= items.size(); ++position) {
               for(int i = 0; i < items.size(); ++i) {
                  new Contact();
                  Contact item;
                  if(Integer.parseInt((item = (Contact)items.elementAt(i)).extra2) == position) {
                     this.gridData.items.addElement(item);
                     break;
                  }
               }
            }
         } finally {
            if(store != null) {
               store.closeRecordStore();
            }

         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Restores the roster contacts of owner. Each contact registers its record id by text and is
    * filed in contactList and, while mode is above 1, in the active view.
    */
   public final void loadContacts(String owner) {
      try {
         RecordStore store = null;

         try {
            RecordEnumeration records = (store = RecordStore.openRecordStore(truncateName(new StringBuffer().append("CONTACT_RMS_").append(owner).toString()), false)).enumerateRecords(null, null, true);

            while(records.hasNextElement()) {
               DataInputStream input = null;

               try {
                  int recordId = records.nextRecordId();
                  input = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
                  Contact contact;
                  (contact = new Contact()).kind = 9;
                  contact.type = input.readByte();
                  contact.text = (String)decodeValue(input.readUTF(), "string");
                  contact.avatarUrl = (String)decodeValue(input.readUTF(), "string");
                  contact.mood = (String)decodeValue(input.readUTF(), "string");
                  if(contact.mood == null || contact.mood.length() == 0) {
                     contact.mood = contact.avatarUrl;
                  }

                  contact.statusText = (String)decodeValue(input.readUTF(), "string");
                  contact.location = (String)decodeValue(input.readUTF(), "string");
                  // saveContact always writes 6 here, so every loaded contact starts at the
                  // offline priority until updateContact reports its presence.
                  contact.priority = input.readByte();
                  contact.flags = input.readByte();
                  contact.quote = (String)decodeValue(input.readUTF(), "string");
                  contact.summary = (String)decodeValue(input.readUTF(), "string");
                  contact.link = (String)decodeValue(input.readUTF(), "string");
                  contact.sender = (String)decodeValue(input.readUTF(), "string");

                  // displayName and dateText are the last two fields. A record that ends before them
                  // throws here, the error is only logged, and both stay null so the contact still
                  // loads.
                  try {
                     contact.displayName = (String)decodeValue(input.readUTF(), "string");
                     contact.dateText = (String)decodeValue(input.readUTF(), "string");
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  // Display name rule, shared with addContact and updateContact: a non-empty
                  // displayName is used if present, otherwise mood, which itself falls back to
                  // avatarUrl.
                  if(contact.displayName != null && contact.displayName.length() != 0) {
                     contact.recipient = contact.displayName;
                  } else {
                     contact.recipient = contact.mood;
                  }

                  this.contactRecordIds.put(contact.text, new Integer(recordId));
                  this.getContactList().addByMode(contact);
                  if(this.getMode() > 1) {
                     this.getActiveList().addByMode(contact);
                  }
               } finally {
                  if(input != null) {
                     input.close();
                  }

               }
            }
         } finally {
            if(store != null) {
               store.closeRecordStore();
            }

         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Starts from the current field, so a missing store or a read error returns the field
    * unchanged. The first record holds the flag: 0 means enabled and any other value means
    * disabled.
    */
   public final boolean isProxyEnabled() {
      boolean enabled = this.proxyEnabled;

      try {
         RecordStore store = null;

         try {
            RecordEnumeration records = (store = RecordStore.openRecordStore(truncateName("PROXY_RMS_"), false)).enumerateRecords(null, null, true);
            DataInputStream input = null;

            try {
               int recordId = records.nextRecordId();
               input = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
               if(input.readInt() == 0) {
                  enabled = true;
               } else {
                  enabled = false;
               }
            } finally {
               if(input != null) {
                  input.close();
               }

            }
         } finally {
            if(store != null) {
               store.closeRecordStore();
            }

         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return enabled;
   }

   /**
    * Matches each head record to a loaded contact by avatarUrl, and skips records that match none.
    * The photo bytes are read past and not kept: read is set only when a photo exists and
    * photoEnabled is on. loadContactPhoto reads the bytes later.
    */
   public final void loadContactHeads(String owner) {
      try {
         RecordStore store = null;

         try {
            RecordEnumeration records = (store = RecordStore.openRecordStore(truncateName(new StringBuffer().append("CONTACT_HEAD_RMS_").append(owner).toString()), false)).enumerateRecords(null, null, true);

            while(records.hasNextElement()) {
               DataInputStream input = null;

               try {
                  int recordId = records.nextRecordId();
                  input = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
                  String avatarUrl = input.readUTF();
                  Contact contact;
                  if((contact = this.getContactList().findByIdOrNickname(avatarUrl, false)) == null) {
                     continue;
                  }

                  int length;
                  // -1 in place of a length marks a contact without a stored photo.
                  if((length = input.readInt()) == -1) {
                     contact.read = false;
                  } else {
                     for(int i = 0; i < length; ++i) {
                        input.readByte();
                     }

                     if(this.photoEnabled) {
                        contact.read = true;
                     } else {
                        contact.read = false;
                     }
                  }

                  this.contactHeadRecordIds.put(contact.text, new Integer(recordId));
               } finally {
                  if(input != null) {
                     input.close();
                  }

               }
            }
         } finally {
            if(store != null) {
               store.closeRecordStore();
            }

         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Fills contact.data from its head record, but only when a record id is known for contact.text.
    * A length of -1 gives null, and the bytes are dropped when photoEnabled is off. The contact
    * passed in is returned.
    */
   public final Contact loadContactPhoto(Contact contact, String owner) {
      String id = contact.text;
      if(this.contactHeadRecordIds.containsKey(id)) {
         try {
            RecordStore store = null;
            DataInputStream input = null;

            try {
               store = RecordStore.openRecordStore(truncateName(new StringBuffer().append("CONTACT_HEAD_RMS_").append(owner).toString()), false);
               int recordId = ((Integer)this.contactHeadRecordIds.get(id)).intValue();
               (input = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)))).readUTF();
               int length;
               if((length = input.readInt()) == -1) {
                  contact.data = null;
               } else {
                  contact.data = new byte[length];

                  for(int i = 0; i < length; ++i) {
                     contact.data[i] = input.readByte();
                  }

                  if(!this.photoEnabled) {
                     contact.data = null;
                  }
               }
            } finally {
               if(store != null) {
                  store.closeRecordStore();
               }

               if(input != null) {
                  input.close();
               }

            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return contact;
   }

   /**
    * Writes a grid item in the eight-string layout that loadGrid reads, keyed by subtitle in
    * gridRecordIds.
    */
   public final void saveGridEntry(Contact item) {
      try {
         RecordStore store = null;
         DataOutputStream output = null;

         try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            output = new DataOutputStream(bytes);
            store = RecordStore.openRecordStore(truncateName("grid"), true);
            output.writeUTF((String)encodeValue(item.statusCode, "string"));
            output.writeUTF((String)encodeValue(item.subtitle, "string"));
            output.writeUTF((String)encodeValue(item.displayName, "string"));
            output.writeUTF((String)encodeValue(item.iconKey, "string"));
            output.writeUTF((String)encodeValue(item.extra, "string"));
            // An item without displayName stores "" as its altText.
            if(item.displayName == null) {
               output.writeUTF((String)encodeValue("", "string"));
            } else {
               output.writeUTF((String)encodeValue(item.altText, "string"));
            }

            output.writeUTF((String)encodeValue(item.wrapper, "string"));
            output.writeUTF((String)encodeValue(item.extra2, "string"));
            byte[] record = bytes.toByteArray();
            if(this.gridRecordIds.containsKey(item.subtitle)) {
               store.setRecord(((Integer)this.gridRecordIds.get(item.subtitle)).intValue(), record, 0, record.length);
            } else {
               int recordId = store.addRecord(record, 0, record.length);
               this.gridRecordIds.put(item.subtitle, new Integer(recordId));
            }
         } finally {
            if(output != null) {
               output.close();
            }

            if(store != null) {
               store.closeRecordStore();
            }

         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Record layout: type byte, text, avatarUrl, mood, statusText, location, priority byte, flags
    * byte, quote, summary, link, sender, displayName, dateText. loadContacts reads it in this order.
    */
   public final void saveContact(Contact contact) {
      try {
         try {
            // The previous login account's contact store is dropped before the readOnly check, so
            // that happens even in read-only mode.
            if(this.loginAccount != null && !this.loginAccount.equals(this.currentUser)) {
               deleteStore(this.loginAccount, contactRecordType);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         if(this.readOnly) {
            return;
         }

         RecordStore store = null;
         DataOutputStream output = null;

         try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            output = new DataOutputStream(bytes);
            store = RecordStore.openRecordStore(truncateName(new StringBuffer().append("CONTACT_RMS_").append(this.currentUser).toString()), true);
            output.writeByte(contact.type);
            output.writeUTF((String)encodeValue(contact.text, "string"));
            output.writeUTF((String)encodeValue(contact.avatarUrl, "string"));
            output.writeUTF((String)encodeValue(contact.mood, "string"));
            output.writeUTF((String)encodeValue(contact.statusText, "string"));
            // A null location is written as AppConstants.emptyPlaceholder without encoding, so it
            // reads back as that value rather than null.
            if(contact.location != null) {
               output.writeUTF((String)encodeValue(contact.location, "string"));
            } else {
               output.writeUTF(AppConstants.emptyPlaceholder);
            }

            // Contacts are always stored as offline
            output.writeByte(6);
            output.writeByte(contact.flags);
            output.writeUTF((String)encodeValue(contact.quote, "string"));
            output.writeUTF((String)encodeValue(contact.summary, "string"));
            output.writeUTF((String)encodeValue(contact.link, "string"));
            output.writeUTF((String)encodeValue(contact.sender, "string"));
            output.writeUTF((String)encodeValue(contact.displayName, "string"));
            output.writeUTF((String)encodeValue(contact.dateText, "string"));
            byte[] record = bytes.toByteArray();
            // Keyed by contact text. A known text overwrites its record, and a new text adds a
            // record and registers its id.
            if(this.contactRecordIds.containsKey(contact.text)) {
               store.setRecord(((Integer)this.contactRecordIds.get(contact.text)).intValue(), record, 0, record.length);
            } else {
               int recordId = store.addRecord(record, 0, record.length);
               this.contactRecordIds.put(contact.text, new Integer(recordId));
            }
         } finally {
            if(output != null) {
               output.close();
            }

            if(store != null) {
               store.closeRecordStore();
            }

         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Writes the contact's photo head: avatarUrl, then an int length and the bytes, or -1 when
    * there is no photo or photos are off. The read flag is set to match what was written.
    * avatarUrl is written without encoding, so a null value throws and nothing is saved.
    */
   public final void saveContactHead(Contact contact) {
      try {
         try {
            if(this.loginAccount != null && !this.loginAccount.equals(this.currentUser)) {
               deleteStore(this.loginAccount, contactHeadRecordType);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         if(this.readOnly) {
            return;
         }

         RecordStore store = null;
         DataOutputStream output = null;

         try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            output = new DataOutputStream(bytes);
            store = RecordStore.openRecordStore(truncateName(new StringBuffer().append("CONTACT_HEAD_RMS_").append(this.currentUser).toString()), true);
            output.writeUTF(contact.avatarUrl);
            if(this.photoEnabled) {
               if(contact.data == null) {
                  output.writeInt(-1);
                  contact.read = false;
               } else {
                  output.writeInt(contact.data.length);

                  for(int i = 0; i < contact.data.length; ++i) {
                     output.writeByte(contact.data[i]);
                  }

                  contact.read = true;
               }
            } else {
               output.writeInt(-1);
               contact.read = false;
            }

            byte[] record = bytes.toByteArray();
            if(this.contactHeadRecordIds.containsKey(contact.text)) {
               store.setRecord(((Integer)this.contactHeadRecordIds.get(contact.text)).intValue(), record, 0, record.length);
            } else {
               int recordId = store.addRecord(record, 0, record.length);
               this.contactHeadRecordIds.put(contact.text, new Integer(recordId));
            }
         } finally {
            if(output != null) {
               output.close();
            }

            if(store != null) {
               store.closeRecordStore();
            }

         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final ContactTree getContactList() {
      return this.contactList;
   }

   /**
    * Maps mode to its view: 2 gives onlineView, 3 gives allGroupView, 4 gives groupOnlineView, and
    * anything else gives contactList.
    */
   public final ContactTree getActiveList() {
      if(this.getMode() > 1) {
         switch(this.getMode()) {
         case 2:
            return this.onlineView;
         case 3:
            return this.allGroupView;
         case 4:
            return this.groupOnlineView;
         default:
            return this.contactList;
         }
      }

      return this.contactList;
   }

   /**
    * Clamps to the last suffix. With 3 suffixes, a serverIndex of 5 gives 2.
    */
   public final int domainIndex() {
      return this.serverIndex >= AppConstants.domainSuffixes.length?AppConstants.domainSuffixes.length - 1:this.serverIndex;
   }

   public final void setServerIndex(int serverIndex) {
      this.serverIndex = serverIndex;
   }

   public final void setAutoReconnect(boolean autoReconnect) {
      this.autoReconnect = autoReconnect;
   }

   public final boolean isAutoReconnect() {
      return this.autoReconnect;
   }

   /**
    * Keeps a single value in record 1. An empty store gets its first record added, which is id 1
    * in a fresh store, and later writes overwrite record 1.
    */
   public static synchronized void writeRecord(String name, byte[] record) {
      try {
         RecordStore store = null;

         try {
            if((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
               store.addRecord(record, 0, record.length);
            } else {
               store.setRecord(1, record, 0, record.length);
            }
         } finally {
            if(store != null) {
               store.closeRecordStore();
            }

         }

      } catch (RecordStoreException e) {
         e.printStackTrace();
      }
   }

   /**
    * Opens with create true, so reading a name that does not exist leaves an empty store behind
    * and returns null. The single-value loaders call recordStoreExists first for this reason.
    */
   public static synchronized byte[] readRecord(String name) {
      byte[] record = null;
      RecordStore store = null;

      try {
         try {
            if((store = RecordStore.openRecordStore(name, true)) != null && store.getNumRecords() > 0) {
               record = store.getRecord(1);
            }
         } finally {
            if(store != null) {
               store.closeRecordStore();
            }

         }
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }

      return record;
   }

   /**
    * Matches names exactly against the device's store list. listRecordStores gives null when no
    * store exists, which counts as not found.
    */
   public static synchronized boolean recordStoreExists(String name) {
      String[] names;
      if((names = RecordStore.listRecordStores()) == null) {
         return false;
      } else {
         for(int i = 0; i < names.length; ++i) {
            if(names[i].equals(name)) {
               return true;
            }
         }

         return false;
      }
   }

   public final void setProxy(byte syncMode) {
      this.syncMode = syncMode;
   }

   public final byte getSyncMode() {
      return this.syncMode;
   }

   public final void setSignature(String signature) {
      this.signature = signature;
   }

   public final String getSignature() {
      return this.signature;
   }

   /**
    * The current user is cut to 32 characters before it is saved, the same length as the names of
    * the per-account stores.
    */
   public final void saveLoginAccount() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);
         output.writeUTF((String)encodeValue(truncateName(this.currentUser), "string"));
         writeRecord("loginaccount", bytes.toByteArray());
         bytes.close();
         output.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Serializes the settings with writeState into a single-record store. loadSelfContact reads
    * them back through readContact, and applyContact copies them into the fields.
    */
   public final void saveState(String name) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);
         this.writeState(output);
         byte[] record = bytes.toByteArray();
         writeRecord(truncateName(name), record);
         bytes.close();
         output.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Writes 0 for enabled and -1 for disabled, the encoding that isProxyEnabled reads.
    */
   public static void saveProxyFlag(boolean enabled) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);
         if(enabled) {
            output.writeInt(0);
         } else {
            output.writeInt(-1);
         }

         writeRecord("PROXY_RMS_", bytes.toByteArray());
         bytes.close();
         output.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Sets loginAccount, and defaultAccount when that is still unset, from the saved record. It
    * returns null when nothing is saved. A read error clears loginAccount.
    */
   public final String loadLoginAccount() {
      String account = null;

      try {
         byte[] record;
         if((record = readRecord("loginaccount")) != null) {
            account = (String)decodeValue(new DataInputStream(new ByteArrayInputStream(record)).readUTF(), "string");
            this.loginAccount = account;
            if(this.defaultAccount == null) {
               this.defaultAccount = this.loginAccount;
            }
         }

         return account;
      } catch (Exception e) {
         e.printStackTrace();
         this.loginAccount = null;
         return null;
      }
   }

   /**
    * Loads the roster of the last login account: groups, contacts, then the contact heads, which
    * are matched against the loaded contacts. Nothing is loaded when no account was saved, or when
    * the roster is loaded already (the login form's server choice loads the session again).
    */
   public final void loadAccounts() {
      String owner;
      // Once: while the record ids are filled, the lists hold the saved roster (reset empties both).
      if((owner = this.loadLoginAccount()) != null && this.groupRecordIds.isEmpty()) {
         this.loadGroups(owner);
         this.loadContacts(owner);
         this.loadContactHeads(owner);
      }

   }

   /**
    * Loads the own profile of the last login account: vcard, photo, vcard id, contact version and
    * device id. Must run after loadAccounts, which reads the login account.
    */
   public final void loadSettings() {
      if(this.loginAccount != null) {
         this.loadVcard(this.loginAccount);
         this.loadVcardHead(this.loginAccount);
         this.loadVcardId(this.loginAccount);
         this.loadContactVersion(this.loginAccount);
         this.loadDeviceId(this.loginAccount);
      }

   }

   // Loads the saved chat records of the last login account
   public final void loadHistory() {
      if(this.loginAccount != null) {
         this.loadRecords(this.loginAccount);
      }

   }

   /**
    * Every per-account store name used by the save methods is built from this value.
    */
   public final void setAccount(String account) {
      this.currentUser = account;
   }

   /**
    * Empties the grid items and their record ids, which reset leaves alone, so that load reads
    * them again without duplicates.
    */
   public final void clear() {
      this.gridData.items.removeAllElements();
      this.gridRecordIds.clear();
   }

   /**
    * Empties the coupon list and its record ids, which reset leaves alone. loadCoupons fills them
    * again.
    */
   public final void flush() {
      this.couponList.clearAll();
      this.couponRecordIds.clear();
   }

   /**
    * Reads the global records that exist: the proxy flag, the server values, then the grid. The
    * grid count must come before the grid, and the grid before its version.
    */
   public final void load() {
      // Checking that the store exists first keeps the default of true, without a printed error,
      // when no proxy flag was ever saved.
      if(recordStoreExists(truncateName("PROXY_RMS_"))) {
         this.proxyEnabled = this.isProxyEnabled();
      }
      this.loadPuid();
      this.loadUserId();
      this.loadCouponServer();
      this.loadZwpServer();
      this.loadGridCount();
      if(recordStoreExists(truncateName("grid"))) {
         this.loadGrid();
      }
      this.loadGridVersion();
      this.loadGridAdId();
   }

   /**
    * Reads record 1 of the named settings store into a Contact through readContact. It returns
    * null when the store is absent, empty or unreadable.
    */
   public final Contact loadSelfContact(String name) {
      Contact settings = null;
      RecordStore store = null;

      try {
         if((store = RecordStore.openRecordStore(truncateName(name), false)) != null && store.getNumRecords() > 0) {
            byte[] record = store.getRecord(1);
            settings = this.readContact(new DataInputStream(new ByteArrayInputStream(record)));
         }
      } catch (Exception e) {
         e.printStackTrace();
         settings = null;
      } finally {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
            }
         }
      }

      return settings;
   }

   /**
    * Saves the signature, encoded so that a null value survives, as the single "identifier"
    * record.
    */
   public final void saveIdentifier() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output;
         (output = new DataOutputStream(bytes)).writeUTF((String)encodeValue(this.getSignature(), "string"));
         writeRecord("identifier", bytes.toByteArray());
         bytes.close();
         output.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Returns null for null bytes or for data that Image.createImage cannot decode; the decoding
    * error is printed.
    */
   public static Image createImage(byte[] bytes) {
      try {
         if(bytes == null) {
            return null;
         } else {
            return Image.createImage(bytes, 0, bytes.length);
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Applies profile changes that are named in changed, saves only the stores whose contents
    * changed, and then empties changed so the caller can reuse it.
    */
   final synchronized void updateProfile(String nickname, String company, String photoData, String newVcardId, Vector changed) {
      boolean infoChanged = false;
      boolean photoChanged = false;
      if(changed.contains("nickname") && (this.nickname == null || !this.nickname.equals(nickname))) {
         this.nickname = nickname;
         infoChanged = true;
      }

      if(changed.contains("impresa") && (this.company == null || !this.company.equals(company))) {
         this.company = company;
         infoChanged = true;
      }

      // The photo arrives as Base64. photoChanged is set when the decoded length differs from
      // dataLength; for example, 0 stored bytes and 1200 new bytes count as a change.
      if(changed.contains("data")) {
         if(photoData != null && photoData.length() > 0) {
            byte[] bytes;
            int length = (bytes = TextUtils.decodeBase64(photoData)).length;
            if(this.dataLength != length) {
               photoChanged = true;
            }

            this.setData(bytes);
         } else {
            if(this.dataLength != 0) {
               photoChanged = true;
            }

            this.setData((byte[])null);
         }
      }

      if(newVcardId != null && MessengerController.isChanged(this.vcardId, newVcardId)) {
         this.vcardId = newVcardId;
         if(this.loginAccount != null && !this.loginAccount.equals(this.currentUser)) {
            deleteStore(this.loginAccount, vcardIdRecordType);
         }

         this.saveVcardId(this.currentUser, this.vcardId);
      }

      if(infoChanged) {
         if(this.loginAccount != null && !this.loginAccount.equals(this.currentUser)) {
            deleteStore(this.loginAccount, vcardRecordType);
         }

         this.saveVcard();
      }

      // When the photo is not among the changes and another account was logged in before, that
      // account's head store is dropped and the photo bytes are cleared.
      if(photoChanged || !changed.contains("data")) {
         if(this.loginAccount != null && !this.loginAccount.equals(this.currentUser)) {
            deleteStore(this.loginAccount, vcardHeadRecordType);
            if(!changed.contains("data")) {
               this.data = null;
            }
         }

         if(photoChanged) {
            this.saveVcardHead();
         }
      }

      changed.removeAllElements();
   }

   public final ContactTree getRecordList() {
      return this.recordList;
   }

   /**
    * Finds a conversation by token or by contact. Category-2 conversations match either by token
    * or, when byToken is false, by the first child's avatarUrl ignoring case. Category-1
    * conversations match only by token. Tokens are compared with ==, so key must be the same
    * String object as the stored mimeType, which is what removeContact passes. It returns null
    * when nothing matches.
    */
   public final Contact getConversation(String key, boolean byToken) {
      for(int i = 0; i < this.contactTree.size(); ++i) {
         Contact group;
         if((group = this.contactTree.getAt(i)).category == 2) {
            if(byToken) {
               if(group.linked.mimeType == key) {
                  return group;
               }
            } else if(((Contact)group.children.firstElement()).avatarUrl.toLowerCase().equals(key.toLowerCase())) {
               return group;
            }
         } else if(group.category == 1 && group.linked.mimeType == key) {
            return group;
         }
      }

      return null;
   }

   /**
    * Settings layout that readContact reads in the same order. It holds the proxy flag,
    * serverIndex, the hasExtra and hidden flags as 0 or -1, then currentUser, account, an empty
    * string and the two show flags as "true" or "false". Next come the three status ints,
    * extraData only when hasExtra is set, two fixed ints and a fixed boolean. It ends with gbCode,
    * three booleans and the two mode ints.
    */
   private void writeState(DataOutputStream output) throws IOException {
      try {
         if(this.proxyEnabled) {
            output.writeInt(0);
         } else {
            output.writeInt(-1);
         }

         output.writeInt(this.serverIndex);
         this.lastServerIndex = this.serverIndex;
         if(this.hasExtra) {
            output.writeInt(0);
         } else {
            output.writeInt(-1);
         }

         if(this.hidden) {
            output.writeInt(0);
         } else {
            output.writeInt(-1);
         }

         output.writeUTF((String)encodeValue(this.currentUser, "string"));
         output.writeUTF((String)encodeValue(this.account, "string"));
         output.writeUTF("");
         output.writeUTF(this.showOnline?"true":"false");
         output.writeUTF(this.showOffline?"true":"false");
         // The status strings must be numeric. A parse error is printed by the catch, and the
         // bytes written up to that point are still stored by saveState.
         output.writeInt(Integer.parseInt(this.statusCode));
         output.writeInt(Integer.parseInt(this.statusDetail));
         output.writeInt(Integer.parseInt(this.statusExtra));
         if(this.hasExtra) {
            output.writeUTF((String)encodeValue(this.extraData, "string"));
         }

         output.writeInt(Integer.parseInt("1"));
         output.writeInt(Integer.parseInt("0"));
         output.writeBoolean(false);
         output.writeUTF((String)encodeValue(this.gbCode, "string"));
         output.writeBoolean(this.autoReconnect);
         output.writeBoolean(this.photoEnabled);
         output.writeBoolean(this.notifyOn);
         output.writeInt(this.pollMode);
         output.writeInt(this.serverMode);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void applyContact(Contact settings) {
      if(settings != null) {
         this.account = settings.note;
         if(this.account != null && this.account.indexOf("@pica") != -1) {
            this.accountName = this.account.substring(0, this.account.indexOf("@pica"));
         }

         this.serverIndex = settings.rank;
         this.lastServerIndex = this.serverIndex;
         this.hidden = settings.invited;
         this.hasExtra = settings.pinned;
         this.gbCode = settings.build;
         this.currentUser = settings.version;
         this.extraData = settings.agent;
         // Without the extra flag, extraData is "" rather than whatever the settings held.
         if(!this.hasExtra) {
            this.extraData = "";
         }

         this.statusCode = settings.mood;
         this.statusDetail = settings.deviceName;
         this.statusExtra = settings.device;
         this.showOnline = settings.hasUnread;
         this.showOffline = settings.muted;
         this.autoReconnect = settings.enabled;
         this.photoEnabled = settings.secure;
         this.notifyOn = settings.compressed;
         this.pollMode = settings.encoding;
         this.serverMode = settings.protocol;
      }

   }

   /**
    * Reads the layout written by writeState into a Contact, with fields renamed as applyContact
    * expects. The leading proxy flag is skipped, because PROXY_RMS_ supplies it. On any read error
    * the three status values fall back to "0", so writeState can still parse them later.
    */
   private Contact readContact(DataInputStream input) throws IOException {
      Contact settings = new Contact();

      try {
         input.readInt();
         settings.rank = (byte)input.readInt();
         // The rank is clamped like domainIndex. For example, a stored value of 9 with 3 suffixes
         // becomes 2.
         if(settings.rank >= AppConstants.domainSuffixes.length) {
            settings.rank = (byte)(AppConstants.domainSuffixes.length - 1);
         }

         // -1 means false, and any other value means true, which matches the 0 or -1 that
         // writeState writes.
         if(input.readInt() == -1) {
            settings.pinned = false;
         } else {
            settings.pinned = true;
         }

         if(input.readInt() == -1) {
            settings.invited = false;
         } else {
            settings.invited = true;
         }

         settings.version = input.readUTF();
         if(settings.rank != AppConstants.domainSuffixes.length - 1) {
            settings.build = settings.version.substring(0, settings.version.indexOf("@"));
         } else {
            settings.build = settings.version;
         }

         settings.note = (String)decodeValue(input.readUTF(), "string");
         input.readUTF();
         if(((String)decodeValue(input.readUTF(), "string")).equals("true")) {
            settings.hasUnread = true;
         } else {
            settings.hasUnread = false;
         }

         if(((String)decodeValue(input.readUTF(), "string")).equals("true")) {
            settings.muted = true;
         } else {
            settings.muted = false;
         }

         settings.mood = Integer.toString(input.readInt());
         settings.deviceName = Integer.toString(input.readInt());
         settings.device = Integer.toString(input.readInt());
         if(settings.pinned) {
            settings.agent = (String)decodeValue(input.readUTF(), "string");
         }

         input.readInt();
         Integer.toString(input.readInt());
         input.readBoolean();
         // The stored gbCode replaces the value worked out from version above.
         settings.build = (String)decodeValue(input.readUTF(), "string");
         settings.enabled = input.readBoolean();
         settings.secure = input.readBoolean();
         settings.compressed = input.readBoolean();

         // The two mode ints come last. When a record ends before them, encoding falls back to 0
         // and the rest of the settings are kept.
         try {
            settings.encoding = (byte)input.readInt();
            settings.protocol = (byte)input.readInt();
         } catch (Exception e) {
            settings.encoding = 0;
            e.printStackTrace();
         }
      } catch (Exception e) {
         settings.mood = "0";
         settings.deviceName = "0";
         settings.device = "0";
         e.printStackTrace();
      }

      return settings;
   }

   /**
    * Writes the type as a single byte, the only record of the "proxy" store.
    */
   public static void saveProxyType(byte type) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output;
         (output = new DataOutputStream(bytes)).writeByte(type);
         writeRecord("proxy", bytes.toByteArray());
         bytes.close();
         output.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Ends a session. It clears the screen, profile, lists and record ids, puts the fixed group
    * entries back into the group views, and deletes the current user's roster stores. Grid items
    * and coupons are kept.
    */
   public final void reset() {
      try {
         this.app.resetScreen();
         this.readOnly = false;
         this.relogin = false;
         this.authFailed = false;
         this.nickname = null;
         this.company = null;
         this.vcardId = null;
         this.dataLength = 0;
         this.pendingEvents.removeAllElements();
         this.contactTree.clearAll();
         this.contactList.clearAll();
         if(this.onlineView != null) {
            this.onlineView.clearAll();
         }

         if(this.groupOnlineView != null) {
            this.groupOnlineView.clearAll();
         }

         if(this.allGroupView != null) {
            this.allGroupView.clearAll();
         }

         this.groupOnlineView.addContact(createEntry("grouponlineid", (String)null, Strings.groupOnlineLabel, (byte)2, false));
         this.allGroupView.addContact(createEntry("grouponlineid", (String)null, Strings.groupOnlineLabel, (byte)2, false));
         this.allGroupView.addContact(createEntry("groupofflineid", (String)null, Strings.groupOfflineLabel, (byte)2, false));
         // The saved roster goes with its record ids, so the next sign-in saves it once.
         deleteStore(this.currentUser, contactRecordType);
         deleteStore(this.currentUser, groupRecordType);
         deleteStore(this.currentUser, contactHeadRecordType);
         this.contactRecordIds.clear();
         this.groupRecordIds.clear();
         this.contactHeadRecordIds.clear();
         this.recordIds.clear();
         this.tempCache.clear();
         this.recordList.clearAll();
         this.pendingKey = null;
         this.pendingValue = null;
         this.loggedIn = false;
         this.busy = false;
         this.pollInterval = "300";
         this.dirty = false;
         this.address = null;
         this.fax = null;
         this.homePhone = null;
         this.workPhone = null;
         this.pagerNumber = null;
         this.groupIdA = null;
         this.groupIdB = null;
         this.groupIdC = null;
         this.groupIdD = null;
         this.pendingItems = null;
         this.sessionToken = null;
         this.forceSend = false;
         this.seqId = 0;
         this.selectedContact = null;
         this.selectedGroup = null;
         this.pendingQueue = null;
         this.pendingQueue = new Vector();
         wasUnavailable = false;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Splits on '|' and keeps empty fields, trailing ones included. "a||b" gives ["a", "", "b"],
    * and "a|" gives ["a", ""].
    */
   private static String[] splitPipe(String text) {
      Vector parts = new Vector();
      StringBuffer part = new StringBuffer();

      for(int i = 0; i < text.length(); ++i) {
         if(text.charAt(i) != '|') {
            part.append(text.charAt(i));
         } else {
            parts.addElement(part.toString());
            part.delete(0, part.toString().length());
         }
      }

      parts.addElement(part.toString());
      String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
   }

   /**
    * Joins the parts with '|' and no trailing separator, the reverse of splitPipe.
    */
   private static String joinPipe(String[] parts) {
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < parts.length; ++i) {
         buffer.append(parts[i]);
         if(i < parts.length - 1) {
            buffer.append('|');
         }
      }

      return buffer.toString();
   }

   // Replaces the pipe-separated fields of the base with the non-empty fields of the update
   public final String mergeFields(String base, String update) {
      // A null base returns the update as it is. A shorter base is padded with "" to the update's
      // length. Fields past the end of the update are kept. For example, base "1|2|3" with update
      // "|5" gives "1|5|3".
      if(base == null) {
         return update;
      } else {
         String[] baseParts = splitPipe(base);
         String[] updateParts = splitPipe(update);
         if(baseParts.length < updateParts.length) {
            String[] grown = new String[updateParts.length];
            for(int i = 0; i < grown.length; ++i) {
               grown[i] = i < baseParts.length ? baseParts[i] : "";
            }
            baseParts = grown;
         }

         for(int i = 0; i < updateParts.length; ++i) {
            if(updateParts[i] != null && updateParts[i].length() > 0) {
               baseParts[i] = updateParts[i];
            }
         }

         return joinPipe(baseParts);
      }
   }

   /**
    * With onlineOnly false it returns contactList unchanged. Otherwise the temporary entries of
    * onlineView are cleared and it is refilled from the type-2 entries of contactList. Kind-9
    * contacts are added unless their priority is 6, kind 8 goes into groups and kind 16 goes to
    * favorites. It returns null if an error occurs.
    */
   public final synchronized ContactTree buildOnlineView(boolean onlineOnly) {
      try {
         if(!onlineOnly) {
            return this.contactList;
         } else {
            this.onlineView.clearTemporary();

            for(int i = 0; i < this.getContactList().size(); ++i) {
               Contact entry;
               if((entry = this.getContactList().getAt(i)).type == 2) {
                  if(entry.kind == 9) {
                     if(entry.priority != 6) {
                        this.onlineView.addByMode(entry);
                     }
                  } else if(entry.kind == 8) {
                     this.onlineView.insertIntoGroups(entry, false);
                  } else if(entry.kind == 16) {
                     this.onlineView.addToFavorites(entry);
                  }
               }
            }

            return this.onlineView;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Refills groupOnlineView, which leaves out contacts at priority 6, or allGroupView, which
    * takes every kind-9 contact. Both follow the same kind rules as buildOnlineView. It returns
    * null if an error occurs.
    */
   public final synchronized ContactTree buildGroupView(boolean onlineOnly) {
      try {
         Contact entry;
         if(onlineOnly) {
            this.groupOnlineView.clearTemporary();

            for(int i = 0; i < this.getContactList().size(); ++i) {
               if((entry = this.getContactList().getAt(i)).type == 2) {
                  if(entry.kind == 9) {
                     if(entry.priority != 6) {
                        this.groupOnlineView.insertIntoGroups(entry, true);
                     }
                  } else if(entry.kind == 8) {
                     this.groupOnlineView.insertIntoGroups(entry, false);
                  } else if(entry.kind == 16) {
                     this.groupOnlineView.addToFavorites(entry);
                  }
               }
            }

            return this.groupOnlineView;
         } else {
            this.allGroupView.clearTemporary();

            for(int i = 0; i < this.getContactList().size(); ++i) {
               if((entry = this.getContactList().getAt(i)).type == 2) {
                  if(entry.kind == 9) {
                     this.allGroupView.insertIntoGroups(entry, true);
                  } else if(entry.kind == 8) {
                     this.allGroupView.insertIntoGroups(entry, false);
                  } else if(entry.kind == 16) {
                     this.allGroupView.addToFavorites(entry);
                  }
               }
            }

            return this.allGroupView;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   // Record store names are limited to 32 characters
   private static String truncateName(String name) {
      return name.length() > 32?name.substring(0, 32):name;
   }

   /**
    * Maps a link type word to a code: "tel" gives 0, "wap" gives 1, "zwp" gives 2 and "sms" gives
    * 3. Null or an unknown word gives 1.
    */
   public static byte parseLinkType(String type) {
      byte linkType = 1;
      if(type != null) {
         if(type.equals("wap")) {
            linkType = 1;
         } else if(type.equals("zwp")) {
            linkType = 2;
         } else if(type.equals("tel")) {
            linkType = 0;
         } else if(type.equals("sms")) {
            linkType = 3;
         }
      }

      return linkType;
   }

   /**
    * Adds the entry to favorites of contactList and, while mode is above 1, of the active view; a
    * null entry is ignored.
    */
   private void addToLists(Contact entry) {
      if(entry != null) {
         this.getContactList().addToFavorites(entry);
         if(this.getMode() > 1) {
            this.getActiveList().addToFavorites(entry);
         }
      }

   }

   /**
    * Takes the entry out of the lists by its token. With removeConversation set, the owning
    * conversation is also dropped from contactTree, and when it is category 1 its chat is first
    * closed through the session sender.
    */
   public final void removeContact(Contact entry, boolean removeConversation) {
      try {
         if(entry != null) {
            Contact conversation;
            if((conversation = this.getConversation(entry.mimeType, true)).category == 1 && removeConversation) {
               MainScreen.session.sender.closeChat(conversation.title);
            }

            this.getContactList().removeFromGroupByMimeType(entry);
            if(this.getMode() > 1) {
               this.getActiveList().removeFromGroupByMimeType(entry);
            }

            if(removeConversation) {
               this.contactTree.removeItem(conversation);
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Concatenates the recipient of each non-null child after Strings.emptyNameList, each followed
    * by a comma, so the result ends in ",". For example, children "A" and "B" give the prefix
    * followed by "A,B,".
    */
   public static String joinMemberNames(Contact group) {
      Vector members = group.children;
      String names = Strings.emptyNameList;

      for(int i = 0; i < members.size(); ++i) {
         Contact member;
         if((member = (Contact)members.elementAt(i)) != null) {
            names = new StringBuffer().append(names).append(member.recipient).append(",").toString();
         }
      }

      return names;
   }

   /**
    * Handles the special icon keys the same way loadGrid does, then adds the item to gridData. The
    * position goes through Byte.parseByte, so it must lie between -128 and 127; for example 5
    * becomes index 5.
    */
   public final void addGridItem(String iconKey, int position, String subtitle, String extra, String altText, String wrapper, String url, String order) {
      if(AppConstants.timeoutSeconds.equals(iconKey)) {
         lastGroupName = extra;
      } else if(AppConstants.maxNameLength.equals(iconKey)) {
         this.zwpCode = extra;
         this.hasZwpGroup = true;
      }

      byte index = Byte.parseByte(Integer.toString(position));
      this.gridData.addItem(iconKey, subtitle, extra, index, altText, wrapper, url, order);
   }

   /**
    * Layout: schedule (encoded) and expiry written raw, so a null expiry throws and nothing is
    * saved. Records are keyed by expiry. the list label is not truncated and must be at most 32
    * characters.
    */
   public final void saveItem(Contact item, FormCanvas list) {
      RecordStore store = null;
      DataOutputStream output = null;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         output = new DataOutputStream(bytes);
         store = RecordStore.openRecordStore(list.label, true);
         output.writeUTF((String)encodeValue(item.schedule, "string"));
         output.writeUTF(item.expiry);
         byte[] record = bytes.toByteArray();
         if(list.itemMap.containsKey(item.expiry)) {
            store.setRecord(((Integer)list.itemMap.get(item.expiry)).intValue(), record, 0, record.length);
         } else {
            int recordId = store.addRecord(record, 0, record.length);
            list.itemMap.put(item.expiry, new Integer(recordId));
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            if(output != null) {
               output.close();
            }

            if(store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * Writes a coupon keyed by badge: badge encoded, then note2, alarm, reminder and tooltip
    * written raw, so a null in those four throws and nothing is saved. loadCoupons reads the same
    * order.
    */
   public final void saveCoupon(Contact coupon) {
      RecordStore store = null;
      DataOutputStream output = null;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         output = new DataOutputStream(bytes);
         String name;
         if((name = new StringBuffer().append("coupon").append(this.currentUser).toString()).length() > 32) {
            name = name.substring(0, 32);
         }

         store = RecordStore.openRecordStore(name, true);
         output.writeUTF((String)encodeValue(coupon.badge, "string"));
         output.writeUTF(coupon.note2);
         output.writeUTF(coupon.alarm);
         output.writeUTF(coupon.reminder);
         output.writeUTF(coupon.tooltip);
         byte[] record = bytes.toByteArray();
         if(this.couponRecordIds.containsKey(coupon.badge)) {
            store.setRecord(((Integer)this.couponRecordIds.get(coupon.badge)).intValue(), record, 0, record.length);
         } else {
            int recordId = store.addRecord(record, 0, record.length);
            this.couponRecordIds.put(coupon.badge, new Integer(recordId));
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            if(output != null) {
               output.close();
            }

            if(store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   public final ContactTree getCouponList() {
      return this.couponList;
   }

   /**
    * Restores the list's items. Each item's record id is registered by expiry in the list's
    * itemMap, and the item is handed to the list's animator. The existence check means a list that
    * was never saved creates no store.
    */
   public final void loadItems(FormCanvas list) {
      try {
         RecordStore store = null;

         try {
            if(!recordStoreExists(list.label) || (store = RecordStore.openRecordStore(list.label, false)) == null) {
               return;
            }

            RecordEnumeration records = store.enumerateRecords(null, null, true);

            while(records.hasNextElement()) {
               DataInputStream input = null;

               try {
                  int recordId = records.nextRecordId();
                  input = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
                  Contact item;
                  (item = new Contact()).type = 3;
                  item.schedule = (String)decodeValue(input.readUTF(), "string");
                  item.expiry = input.readUTF();
                  list.itemMap.put(item.expiry, new Integer(recordId));
                  list.getAnimator().add((Object)item);
               } finally {
                  if(input != null) {
                     input.close();
                  }

               }
            }
         } finally {
            if(store != null) {
               store.closeRecordStore();
            }

         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Opens with create true, so when no coupon store exists an empty one is made and no coupons
    * load. Each coupon registers its id by badge, and its icon comes from the coupon_image store
    * for its badge when one exists.
    */
   public final void loadCoupons() {
      try {
         RecordStore store = null;

         try {
            RecordEnumeration records = (store = RecordStore.openRecordStore(truncateName(new StringBuffer().append("coupon").append(this.currentUser).toString()), true)).enumerateRecords(null, null, true);

            while(records.hasNextElement()) {
               DataInputStream input = null;

               try {
                  int recordId = records.nextRecordId();
                  input = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
                  Contact coupon;
                  (coupon = new Contact()).type = 3;
                  coupon.badge = (String)decodeValue(input.readUTF(), "string");
                  coupon.note2 = input.readUTF();
                  coupon.alarm = input.readUTF();
                  coupon.reminder = input.readUTF();
                  coupon.tooltip = input.readUTF();
                  this.couponRecordIds.put(coupon.badge, new Integer(recordId));
                  this.couponList.add((Object)coupon);
                  if(recordStoreExists(new StringBuffer().append("coupon_image").append(coupon.badge).toString())) {
                     byte[] image = readRecord(new StringBuffer().append("coupon_image").append(coupon.badge).toString());
                     if(image != null) {
                        // An image that cannot be decoded is printed, and the coupon stays in the
                        // list without an icon.
                        try {
                           coupon.icon = Image.createImage(image, 0, image.length);
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                     }
                  }
               } finally {
                  if(input != null) {
                     input.close();
                  }

               }
            }
         } finally {
            if(store != null) {
               store.closeRecordStore();
            }

         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Deletes the list record stored under key, if one is registered, and forgets its id.
    */
   public final void deleteItem(String key, FormCanvas list) {
      if(list.itemMap.get(key) != null) {
         int recordId = ((Integer)list.itemMap.get(key)).intValue();
         deleteRecord2(list.label, recordId);
         list.itemMap.remove(key);
      }
   }

   /**
    * Removes the coupon record and its image store, but only when an id for the coupon is known.
    */
   public final void deleteCoupon(String couponId) {
      if(this.couponRecordIds.get(couponId) != null) {
         int recordId = ((Integer)this.couponRecordIds.get(couponId)).intValue();
         deleteRecord2(new StringBuffer().append("coupon").append(this.currentUser).toString(), recordId);
         this.couponRecordIds.remove(couponId);
         deleteStore(couponId, couponImageType);
      }
   }

   /**
    * The field is set before the write, so it keeps the new value even when saving fails, for
    * example on a null value, which writeUTF does not accept.
    */
   public final void setUpdateTime(String updateTime) {
      this.updateTime = updateTime;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output;
         (output = new DataOutputStream(bytes)).writeUTF(updateTime);
         writeRecord("coupon_updatetime", bytes.toByteArray());
         bytes.close();
         output.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Returns true only when a saved time was read into updateTime. Checking that the store exists
    * first keeps readRecord from creating an empty store.
    */
   public final boolean loadUpdateTime() {
      if(recordStoreExists("coupon_updatetime")) {
         try {
            byte[] record;
            if((record = readRecord("coupon_updatetime")) == null) {
               return false;
            } else {
               DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
               this.updateTime = input.readUTF();
               input.close();
               return true;
            }
         } catch (IOException e) {
            e.printStackTrace();
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Stores the value in the field and as the single "puid" record; loadPuid reads it back at load
    * time.
    */
   public final void setPuid(String puid) {
      this.puid = puid;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output;
         (output = new DataOutputStream(bytes)).writeUTF(puid);
         writeRecord("puid", bytes.toByteArray());
         bytes.close();
         output.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads the saved value only when the "puid" store exists, so readRecord does not create an
    * empty one; otherwise the field keeps its value.
    */
   public final void loadPuid() {
      if(recordStoreExists("puid")) {
         try {
            byte[] record;
            if((record = readRecord("puid")) != null) {
               DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
               this.puid = input.readUTF();
               input.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Stores the value in the field and as the single "userid" record; loadUserId restores it.
    */
   public final void setUserId(String userId) {
      this.userId = userId;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output;
         (output = new DataOutputStream(bytes)).writeUTF(userId);
         writeRecord("userid", bytes.toByteArray());
         bytes.close();
         output.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void loadUserId() {
      if(recordStoreExists("userid")) {
         try {
            byte[] record;
            if((record = readRecord("userid")) != null) {
               DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
               this.userId = input.readUTF();
               input.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Stores the value in the field and as the single "coupon_server" record, which
    * loadCouponServer reads back.
    */
   public final void setCouponServer(String couponServer) {
      this.couponServer = couponServer;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output;
         (output = new DataOutputStream(bytes)).writeUTF(couponServer);
         writeRecord("coupon_server", bytes.toByteArray());
         bytes.close();
         output.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void loadCouponServer() {
      if(recordStoreExists("coupon_server")) {
         try {
            byte[] record;
            if((record = readRecord("coupon_server")) != null) {
               DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
               this.couponServer = input.readUTF();
               input.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Stores the value in the field and as the single "zwp_server" record, which loadZwpServer
    * reads back.
    */
   public final void setZwpServer(String zwpServer) {
      this.zwpServer = zwpServer;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output;
         (output = new DataOutputStream(bytes)).writeUTF(zwpServer);
         writeRecord("zwp_server", bytes.toByteArray());
         bytes.close();
         output.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void loadZwpServer() {
      if(recordStoreExists("zwp_server")) {
         try {
            byte[] record;
            if((record = readRecord("zwp_server")) != null) {
               DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
               this.zwpServer = input.readUTF();
               input.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

   }

   static {
      // Assigns the static flags and the store type codes that deleteStore compares against.
      wasUnavailable = false;
      enableAlerts = true;
      groupRecordType = 0;
      contactRecordType = 1;
      contactVerRecordType = 2;
      vcardIdRecordType = 3;
      deviceIdRecordType = 5;
      recordType = 6;
      vcardRecordType = 7;
      loginAccountType = 8;
      rawType = 9;
      loginAdType = 10;
      vcardHeadRecordType = 11;
      contactHeadRecordType = 12;
      gridImgType = 13;
      gridType = 14;
      couponType = 15;
      couponUpdateType = 16;
      couponImageType = 17;
   }
}
