/*
 * Keeps the program's English user texts as public static final String constants, some written as
 * literals and the rest as aliases naming an earlier constant. Each one is a compile-time
 * constant, so Java copies its text into every class that reads it when that class is compiled;
 * after changing a text, recompile its users or they keep the old one. An alias must stay below
 * the constant it names, because a forward reference by simple name in a static initializer does
 * not compile. Texts that merely match, such as SEND_NOW and CONTACTS_MENU, are separate literals
 * and change independently.
 */
package core;

/**
 * English texts of program 1. Menu handlers compare a chosen label by value with the name the
 * menu was built from, so a text that stands under several names is written once and every other
 * name refers to it: change the first one and all its aliases follow.
 */
public final class Strings {

    // ---- Soft keys and commands shared by many screens ----

    public static final String okCommand = "OK";
    /**
     * Compared by value, any name in this group matches a label built from any other of them; to
     * give one its own wording, write a literal for it instead of naming okCommand.
     */
    public static final String okLabel = okCommand;
    public static final String ok = okCommand;
    public static final String OK = okCommand;
    public static final String cmdOk = okCommand;
    public static final String labelOk = okCommand;
    public static final String textOk = okCommand;
    /** The template list's OK command is handled as labelSelect. */
    public static final String labelSelect = okCommand;

    /** Register, settings and edit forms show backCommand and handle it as cancel/cmdCancel. */
    public static final String cancel = "Cancel";
    public static final String CANCEL = cancel;
    public static final String cmdCancel = cancel;
    public static final String cancelLabel = cancel;
    /**
     * backCommand therefore reads "Cancel", while labelCancel further down belongs to the back
     * group and reads "Back"; editing cancel changes backCommand but leaves labelCancel as it is.
     */
    public static final String backCommand = cancel;

    /**
     * The TextBox back command is handled as labelCancel; the right key of the profile and
     * member screens (menuLabel) is handled as cmdBack and cmdClose.
     */
    public static final String back = "Back";
    public static final String BACK = back;
    public static final String cmdBack = back;
    public static final String labelBack = back;
    public static final String labelCancel = back;
    public static final String menuLabel = back;
    /**
     * cmdClose aliases back, so its text is "Back"; it is not tied to close ("Close"), and
     * changing close leaves cmdClose unchanged.
     */
    public static final String cmdClose = back;

    /**
     * Four names for "Exit"; EXIT_TITLE further down is a separate literal with the same text, so
     * it does not follow a change here.
     */
    public static final String exitCommand = "Exit";
    public static final String EXIT = exitCommand;
    public static final String exit = exitCommand;
    public static final String cmdExit = exitCommand;

    /** Left soft key that opens a menu (MenuPanel). */
    public static final String menu = "Options";
    /**
     * "Options" is also the first step of the menu paths written out in helpText14, helpText15,
     * helpText16, helpText60 and helpText79, which are plain literals and must be edited by hand
     * if this text changes.
     */
    public static final String options = menu;
    /** Right soft key while a menu is open. */
    public static final String close = "Close";

    // ---- Login screen (state 2): built from the first names, handled as the aliases ----

    /** Also sent by code as the "sign in" command: after registering, relogin and retry. */
    public static final String loginItem = "Sign in";
    /**
     * All five aliases of loginItem read "Sign in"; loginTitle further down is its own literal
     * with the same text and does not follow a change here.
     */
    public static final String login = loginItem;
    public static final String cmdSignIn = loginItem;
    public static final String loggingInText = loginItem;
    public static final String logoutText = loginItem;
    public static final String retryText = loginItem;

    public static final String registerTitle = "Register";
    public static final String register = registerTitle;

    /**
     * connectionSettingTitle is also named further down by CHANGE_STATUS and cmdShowScreen61, so
     * editing it changes four names at once.
     */
    public static final String connectionSettingTitle = "Connection settings";
    public static final String connectionSettings = connectionSettingTitle;

    /** Opens state 4, the about screen. */
    public static final String aboutTitle = "About";
    /**
     * help reads "About", not "Help"; helpTitle further down is the constant whose text is "Help".
     */
    public static final String help = aboutTitle;

    public static final String loginCaption = "Welcome";
    public static final String domainLabel = "Domain:";
    /**
     * serverSelect and modeSelect alias the field labels, so their texts keep the trailing colon:
     * "Domain:" and "Sign in as:".
     */
    public static final String serverSelect = domainLabel;
    public static final String accountLabel = "Email address:";
    public static final String fullAccountLabel = "Full email address:";
    public static final String passwordLabel = "Password:";
    public static final String statusLabel = "Sign in as:";
    public static final String modeSelect = statusLabel;
    public static final String rememberPasswordLabel = "Remember my password";
    /**
     * rememberPassword and autoLogin alias the check box labels, so each holds the whole sentence.
     */
    public static final String rememberPassword = rememberPasswordLabel;
    public static final String autoLoginLabel = "Sign me in automatically";
    public static final String autoLogin = autoLoginLabel;

    /**
     * Four later names alias notice (NOTICE_TITLE, titleNotice, noticeTitle and getCouponsPrompt),
     * so a change here alters all of them together.
     */
    public static final String notice = "Notice";
    public static final String accountHasDomain = "Please enter the name without '@' and domain.";
    public static final String invalidPassword = "The password may hold only letters, digits and signs.";
    /**
     * emptyPassword and emptyAccount are aliased further down as msgEmptyPassword and
     * msgEmptyAccount, so each message has one text under two names.
     */
    public static final String emptyPassword = "Please enter your password.";
    public static final String emptyAccount = "Please enter your account.";
    public static final String connectionChanged = "The new connection setting is used from the next start.";

    // ---- Grid home (state 59) and the main menu of the contact list (state 12) ----

    /** Goes to the grid home, state 59. */
    public static final String MENU = "Home";
    /**
     * cmdAddFriend, exitCoupons and gridMenu all read "Home"; compared by value they cannot be
     * told apart from MENU or from each other, and HOME_PAGE ("Home page") is a different text.
     */
    public static final String cmdAddFriend = MENU;
    public static final String exitCoupons = MENU;
    public static final String gridMenu = MENU;

    /** Goes to the contact list when signed in, else to the login screen. */
    public static final String SEND_NOW = "Contacts";
    /**
     * SEND_NOW reads "Contacts", and CONTACTS_MENU below is a separate literal with the same text,
     * so a value comparison with "Contacts" matches SEND_NOW, cmdContactList, home and
     * CONTACTS_MENU alike.
     */
    public static final String cmdContactList = SEND_NOW;
    public static final String home = SEND_NOW;

    /**
     * SAVE and SHOW_CONTACTS alias open, so both read "Open".
     */
    public static final String open = "Open";
    public static final String SAVE = open;
    public static final String cmdOpen = open;
    public static final String SHOW_CONTACTS = open;

    /**
     * Both read "Connection settings", the text of connectionSettingTitle.
     */
    public static final String CHANGE_STATUS = connectionSettingTitle;
    public static final String cmdShowScreen61 = connectionSettingTitle;

    /**
     * HELP and cmdShowScreen4 read "About"; helpTitle, not HELP, holds "Help".
     */
    public static final String HELP = aboutTitle;
    public static final String cmdShowScreen4 = aboutTitle;

    /** The help submenu and the grid's help page (state 60). */
    public static final String helpTitle = "Help";
    public static final String TOOLS_MENU = helpTitle;
    public static final String cmdShowScreen60 = helpTitle;
    public static final String TOOL_BROWSER = "Contact list help";
    public static final String TOOL_FILES = "Chat help";
    public static final String TOOL_OPTIONS = "Status help";

    public static final String CONTACTS_MENU = "Contacts";
    public static final String ADD_CONTACT = "Add a contact";
    public static final String SYNC_CONTACTS = "Refresh contact list";
    public static final String titleReloadContacts = SYNC_CONTACTS;
    public static final String SYNC_CONFIRM = "Will sign out and sign in again, continue?";
    public static final String CONTACT_REQUESTS = "Chat records";
    /**
     * MY_STATUS holds "Personal setting" and MY_PROFILE holds "My status"; helpText14, helpText82,
     * waitingTip6, myCardTitle and modifyStateTitle repeat these texts as literals, so a change
     * here must be copied to them by hand.
     */
    public static final String PROFILE_MENU = "Me";
    public static final String MY_STATUS = "Personal setting";
    public static final String MY_PROFILE = "My status";
    public static final String SETTINGS_MENU = "Settings";
    /**
     * ACCOUNT_SERVICES and PREFERENCES equal flowSettingTitle and systemSettingTitle by value
     * only; waitingTip8 quotes "Traffic setting" and helpText82 quotes "System setting".
     */
    public static final String ACCOUNT_SERVICES = "Traffic setting";
    public static final String PREFERENCES = "System setting";
    public static final String HOME_PAGE = "Home page";
    public static final String VIEW_MENU = "View";
    public static final String VIEW_ALL = "All contacts";
    public static final String VIEW_ONLINE = "Online contacts only";
    /**
     * SIGN_OUT and SIGN_OUT_TITLE are two literals with one text, as are EXIT_CONFIRM and
     * msgConfirmExit further down.
     */
    public static final String SIGN_OUT = "Sign out";
    public static final String SIGN_OUT_TITLE = "Sign out";
    public static final String SIGN_OUT_CONFIRM = "Are you sure to sign out?";
    public static final String EXIT_TITLE = "Exit";
    public static final String EXIT_CONFIRM = "Are you sure to exit Messenger?";
    /**
     * ACCOUNT_INFO equals myProfileTitle by value only.
     */
    public static final String ACCOUNT_INFO = "My profile";
    public static final String INFO_LINK = "Information";

    // ---- Contact popup (state 12) ----

    public static final String CONTACT_INFO = "Contact card";
    public static final String VIEW_SPACE = "View space";
    public static final String VIEW_PAGE = "View page";
    /**
     * "Delete" is also the text of delete, SELECT and cmdDelete further down, written there as a
     * separate literal.
     */
    public static final String DELETE_CONTACT = "Delete";
    public static final String BLOCK_CONTACT = "Block";
    /**
     * titleBlock follows BLOCK_CONTACT and titleUnblock follows UNBLOCK_CONTACT; rejectLabel
     * further down also reads "Block" but as its own literal.
     */
    public static final String titleBlock = BLOCK_CONTACT;
    public static final String UNBLOCK_CONTACT = "Unblock";
    public static final String titleUnblock = UNBLOCK_CONTACT;
    public static final String REMOVE_AND_BLOCK = "Delete and block";
    public static final String CALL_PHONE = "Dial";
    public static final String RENAME_CONTACT = "Local name";
    public static final String CLEAR_NICKNAME = "Clear local name";
    public static final String SEND_MESSAGE = "Send message";
    public static final String DELETE_GROUP = "Close session";
    public static final String MARK_CONTACT = "Mark contact";
    public static final String QUICK_MESSAGE = "Say hi";
    /**
     * labelInvite therefore reads "Say hi", while QUICK_MESSAGE_TEXT, aliasing textInvite, reads
     * "Hi!"; the two chains are independent.
     */
    public static final String labelInvite = QUICK_MESSAGE;
    public static final String textInvite = "Hi!";
    public static final String QUICK_MESSAGE_TEXT = textInvite;
    /**
     * Each CONFIRM_ text ends with an opening quote and no closing one, so it is only the start of
     * a question; msgBlockPrefix and msgUnblockPrefix further down repeat two of them as separate
     * literals.
     */
    public static final String CONFIRM_DELETE = "Are you sure to delete '";
    public static final String CONFIRM_REMOVE_AND_BLOCK = "Are you sure to delete and block '";
    public static final String CONFIRM_BLOCK = "Are you sure to block '";
    public static final String CONFIRM_UNBLOCK = "Are you sure to unblock '";
    /**
     * CALLING is aliased further down as msgCallingPrefix and msgCallPrefix, and OPENING_LINK as
     * msgOpeningPrefix and msgBrowserPrefix; both end in a colon and a space.
     */
    public static final String CALLING = "Please close the client, then dial this number: ";
    public static final String SELF_NOT_ALLOWED = "You cannot carry out this operation on yourself.";
    /**
     * msgBusy further down aliases CONTACT_BLOCKED, so both hold the blocked-contact sentence.
     */
    public static final String CONTACT_BLOCKED = "You can't send messages to this person because you have blocked him or her.";
    public static final String REQUEST_SENT = "Your request has been sent.";
    public static final String NOTICE_TITLE = notice;
    public static final String OPENING_LINK = "Please close the client, then open this URL with your phone browser: ";

    // ---- Chat window (states 35/51) and the chat TextBox ----

    /** Title of the chat TextBox and the right key of the chat window. */
    public static final String CHAT = "Chat";
    /**
     * titleChat and titleSendMessage read "Chat", the same as msgNoName further down, which is a
     * separate literal.
     */
    public static final String titleChat = CHAT;
    public static final String titleSendMessage = CHAT;
    /** Opens state 36, adding members. */
    public static final String ACCEPT = "Invite";
    /**
     * ACCEPT reads "Invite", not "Accept"; the "Accept" texts are acceptCommand and
     * firstCommandLabel.
     */
    public static final String labelMove = ACCEPT;
    /** Opens state 37, the member list. */
    public static final String DECLINE = "Members";
    /**
     * DECLINE reads "Members", which sessionMembersTitle repeats as a separate literal.
     */
    public static final String labelRename = DECLINE;
    /** Opens state 50, saving the chat record. */
    public static final String IGNORE = "Save chat log";
    /**
     * "Save chat log" is also quoted literally in helpText16 and waitingTip4.
     */
    public static final String labelNote = IGNORE;

    /**
     * "Templates" is quoted in helpText15 and waitingTip3, and "Emoticons" in helpText15 and
     * emoticonTitle, all as literals that do not follow these constants.
     */
    public static final String phrases = "Templates";
    public static final String titleList = phrases;
    public static final String textOption = "Emoticons";
    public static final String labelRemove = textOption;
    /**
     * Eight of the ten phrases end with a space, so text joined after them is already separated;
     * phrase8 and phrase10 end at their final stop with none.
     */
    public static final String phrase1 = "Please call me now. ";
    public static final String phrase2 = "In a meeting, please call me later. ";
    public static final String phrase3 = "Busy now, will call you later. ";
    public static final String phrase4 = "Where are you now? ";
    public static final String phrase5 = "I'm leaving now. ";
    public static final String phrase6 = "I just arrived. ";
    public static final String phrase7 = "Meet you as usual. ";
    public static final String phrase8 = "Will be arriving soon, please wait a minute.";
    public static final String phrase9 = "Who is that? ";
    public static final String phrase10 = "See you later.";

    public static final String msgBlockPrefix = "Are you sure to block '";
    public static final String msgUnblockPrefix = "Are you sure to unblock '";
    /**
     * msgDone and msgSuccess further down are separate literals with the same text.
     */
    public static final String msgDone = "Operation succeeded.";
    public static final String msgNeedMembers = "There is nobody in this session.";
    public static final String msgNoMembers = "All members left, please close the session.";
    /**
     * msgMemberList, groupChatPrefix and groupSessionPrefix all read "Session: ", and
     * msgNamePrefix equals chatPrefix ("Chat with "); each is its own literal.
     */
    public static final String msgMemberList = "Session: ";
    /** Header of the contact list's open conversations (AppConstants.favoritesKey). */
    public static final String sessionsGroupLabel = "Chat sessions";
    public static final String msgNamePrefix = "Chat with ";
    public static final String msgNoName = "Chat";
    public static final String labelKey = "Session";
    public static final String chatPrefix = "Chat with ";
    public static final String groupChatPrefix = "Session: ";
    public static final String noticeSuffix = "sent a notice:";
    public static final String flaggedMessageSuffix = "(not delivered)";
    /**
     * recipientsLabel ends with a space after "To:", labelSmsNumber further down has none, and
     * msgSendToInfix and msgSmsTo begin with a line break; they are four unrelated literals.
     */
    public static final String recipientsLabel = "To: ";

    // ---- Messages from the controller and the store ----

    public static final String systemName = "System Message";
    /**
     * joinedSuffix and leftSuffix start with a space, so a name placed right before them needs
     * none: "X" + joinedSuffix gives "X joined the session!".
     */
    public static final String joinedSuffix = " joined the session!";
    public static final String leftSuffix = " left the session!";
    public static final String autoReplyText = "Hi, please add me to your contact list.";
    /** "%s" is replaced by the user's own name. */
    public static final String autoReplyTemplate = "Hi, I am %s. Please add me to your contact list.";
    /**
     * These read "Accept" and "Decline", the same texts as acceptCommand and declineCommand but as
     * separate literals; decline and accept further down hold other words.
     */
    public static final String firstCommandLabel = "Accept";
    public static final String secondCommandLabel = "Decline";
    /**
     * groupOnlineLabel and groupOfflineLabel equal statusOnline and statusOffline by value only.
     */
    public static final String groupOnlineLabel = "Online";
    public static final String groupOfflineLabel = "Offline";
    public static final String emptyNameList = "";

    // ---- Status names (AppConstants.statusTexts/statusKeys) and domain labels ----

    public static final String statusOnline = "Online";
    public static final String statusBusy = "Busy";
    public static final String statusAway = "Away";
    public static final String statusBeRightBack = "Be right back";
    public static final String statusOnThePhone = "In a call";
    public static final String statusOutToLunch = "Out to lunch";
    public static final String statusOffline = "Offline";
    public static final String statusOfflineKey = "Appear offline";
    public static final String extraDomainSuffix = "Other emails";
    public static final String hotmailLabel = "Registering...";
    public static final String msnLabel = "Quitting...";
    public static final String msnCnLabel = "Signing out...";
    public static final String liveLabel = "Please wait...";
    public static final String defaultTheme = "default";
    public static final String defaultGroupName = "Other contacts";
    /** Default error of a page request (CommandDispatcher). */
    public static final String errorMessage = "Network disconnected, please try later.";
    /** Error of a page request whose session has expired (HTTP 480 or 205). */
    public static final String errorBusy = "The server is busy, please try later.";

    // ---- Wait screens, notices and errors (handleCommand) ----

    public static final String processingText = "Registering";
    /**
     * processingText, loadingText, sendingText and searchingText have no trailing dots, while
     * savingText and the four progress texts above (hotmailLabel, msnLabel, msnCnLabel, liveLabel)
     * end in "...".
     */
    public static final String loadingText = "Signing out";
    public static final String sendingText = "Exiting";
    public static final String searchingText = "Connecting";
    public static final String savingText = "Saving...";
    public static final String titleNotice = notice;
    public static final String noticeTitle = notice;
    /** The "no coupons" notice is answered as getCouponsPrompt. */
    public static final String getCouponsPrompt = notice;
    public static final String errorTitle = "Error";
    public static final String titleError = errorTitle;
    public static final String titleInfo = "Information";
    /**
     * disconnectText equals errorMessage above by value only, so the two can be changed apart.
     */
    public static final String defaultErrorText = "Sorry, your request could not be done. Please try later.";
    public static final String failText = "Sign in failed, please try later.";
    public static final String disconnectText = "Network disconnected, please try later.";
    /**
     * loginNoticeText and passwordNoticeText differ only by the word "please" and are separate
     * literals.
     */
    public static final String loginNoticeText = "For your security, if this device is lost or stolen, change your password from your computer.";
    public static final String signedOutText = "Sign out succeeded.";
    public static final String pausedText = "Connection paused.";
    public static final String resumedText = "Connection resumed.";
    public static final String lowMemoryText = "Not enough memory! Please close chat sessions or restart Messenger.";
    /**
     * msgNoCoupons further down aliases emptyListText, so both hold this question.
     */
    public static final String emptyListText = "You have no coupons yet. Get some now?";
    /** Dialog shown for command 53; its answer comes back as updateConfirm. */
    public static final String confirmTitle = "Message not delivered";
    public static final String updateConfirm = confirmTitle;
    /**
     * confirmSuffix starts with a space, so "X" + confirmSuffix gives "X did not get your message.
     * Open the service page?".
     */
    public static final String confirmSuffix = " did not get your message. Open the service page?";

    // ---- Screen titles and form labels ----

    public static final String proxyTitle = "Connection notice";
    public static final String proxyNotice = "Messenger uses the network of your operator. Please ask your operator for the data fees.";
    public static final String registerAccountLabel = "New account:";
    /**
     * registerPasswordLabel and msgInvalidRegistration both state the six-character password
     * minimum as plain text; keep them in step.
     */
    public static final String registerPasswordLabel = "Password (6 characters or more):";
    public static final String registerSuccessTitle = "Registration";
    public static final String passwordNoticeTitle = "Security";
    public static final String passwordNoticeText = "For your security, if this device is lost or stolen, please change your password from your computer.";
    public static final String lawTitle = "Terms of Use";
    /**
     * lawText tells the user to press Accept, the text of acceptCommand; the two are not linked.
     */
    public static final String lawText = "Your use of this messenger is subject to its Terms of Use and Privacy Statement. By pressing Accept, you accept them.";
    public static final String acceptCommand = "Accept";
    /**
     * cmdYes therefore reads "Accept" and cmdNo "Decline".
     */
    public static final String cmdYes = acceptCommand;
    public static final String declineCommand = "Decline";
    public static final String cmdNo = declineCommand;
    public static final String versionLabel = "Version: ";
    public static final String supportLabel = "Support: ";
    /**
     * The help texts are plain literals with \n line breaks; the menu paths inside them repeat
     * labels such as menu, PROFILE_MENU and MY_PROFILE as text and do not follow those constants.
     */
    public static final String helpText14 = "To change your status, choose Options | Me | My status.\nTo change your display name or personal message, choose Options | Me | Personal setting.";
    public static final String helpText15 = "To chat, move to a contact and choose Options | Send message.\nIn the chat box, Templates inserts a prepared phrase and Emoticons a smiley.\nTo invite another contact, choose Options | Invite in the chat window.";
    public static final String helpText16 = "To save a chat, choose Options | Save chat log in the chat window.\nSaved chats are under Options | Contacts | Chat records.";
    public static final String helpText60 = "Choose an item and press OK to open it.\nOptions | Connection settings sets how Messenger connects.";
    public static final String helpText79 = "Options | Bookmarks saves the page you are reading or opens a saved one.";
    /**
     * The keys 1/7 and 3/9 are written out here and again in waitingTip1 and waitingTip2.
     */
    public static final String helpText81 = "Press 1/7 to page up/down in the contact list and 3/9 to collapse/expand groups.\nTo add a contact, choose Options | Contacts | Add a contact.\nMove to a contact and press OK to manage it.";
    public static final String helpText82 = "Options | Me | My status changes the status your contacts see.\nOptions | Settings | System setting chooses sounds and which contacts are shown.";
    public static final String localNameLabel = "Local name";
    public static final String contactCardTitle = "Contact card";
    public static final String systemSettingTitle = "System setting";
    public static final String showOnlineLabel = "Play sound when a contact comes online";
    public static final String showOfflineLabel = "Play sound when a message is received";
    public static final String proxyLabel = "Connect through the operator's gateway";
    public static final String connectionNotice = "Changing the connection may stop Messenger from connecting; ask your operator which one to use.";
    public static final String myCardTitle = "Personal setting";
    public static final String nicknameLabel = "Display name:";
    public static final String personalMessageLabel = "Personal message:";
    public static final String flowSettingTitle = "Traffic setting";
    public static final String photoLabel = "Get the pictures of contacts";
    public static final String notifyLabel = "Receive notifications";
    public static final String flowSavingLabel = "Save traffic";

    public static final String addContactTitle = "Add a contact";
    public static final String verifyFriendTitle = "Authorization";
    /**
     * verifyFriendPrompt starts in lower case with no leading space, so the text before it must
     * supply the separator: "X " + verifyFriendPrompt.
     */
    public static final String verifyFriendPrompt = "has added you to his/her contact list. Do you want to allow this person to see when you are online and contact you?";
    public static final String verifyChoiceLabel = "Your answer:";
    public static final String acceptLabel = "Allow";
    public static final String rejectLabel = "Block";
    /**
     * regionLabel has no leading line break while zoneLabel, tintLabel, aliasLabel and prefixLabel
     * each start with \n, so regionLabel + a + zoneLabel + b puts b on a new line.
     */
    public static final String regionLabel = "Region: ";
    public static final String zoneLabel = "\nCity: ";
    public static final String tintLabel = "\nGender: ";
    public static final String aliasLabel = "\nName: ";
    public static final String prefixLabel = "\nAbout: ";
    public static final String myProfileTitle = "My profile";
    public static final String nicknamePrefix = "";
    public static final String statusPrefix = "Status: ";
    public static final String accountPrefix = "Account: ";
    public static final String signPrefix = "Personal message: ";
    public static final String loginTitle = "Sign in";
    public static final String passwordNotice = "Your password will be saved on this phone.";
    public static final String passwordRetryNotice = "You will be signed in automatically when Messenger starts.";
    public static final String linkTitle = "New version available";
    public static final String linkPrefix = "Link: ";
    public static final String openLinkPrompt = "Open it now?";
    /** Opening the link is handled as decline, later as accept. */
    public static final String openLinkLabel = "Open link";
    /**
     * decline therefore reads "Open link" and accept "Later"; neither matches declineCommand or
     * acceptCommand.
     */
    public static final String decline = openLinkLabel;
    public static final String laterLabel = "Later";
    public static final String accept = laterLabel;
    /**
     * recordTitle equals CONTACT_REQUESTS by value only.
     */
    public static final String recordTitle = "Chat records";
    public static final String sessionNameLabel = "File name";
    public static final String groupSessionPrefix = "Session: ";
    public static final String addMemberTitle = "Invite contacts";
    public static final String sessionMembersTitle = "Members";
    public static final String emoticonTitle = "Emoticons";

    // ---- Page views (62-65, 77, 78), coupons and bookmarks ----

    public static final String SWITCH_PAGE = "Previous page";
    public static final String cmdPreviousPage = SWITCH_PAGE;
    /** Loads the current address again. */
    public static final String GO_TO = "Refresh";
    /**
     * cmdNextPage therefore reads "Refresh" and cmdReload "Start page".
     */
    public static final String cmdNextPage = GO_TO;
    /** Loads the page's start address. */
    public static final String REFRESH = "Start page";
    public static final String cmdReload = REFRESH;
    /**
     * "Bookmarks" is repeated by titleBookList, helpText79 and waitingTip7 as separate literals.
     */
    public static final String ZOOM = "Bookmarks";
    /**
     * Here the aliases point the other way: ZOOM_IN names cmdSavePage and ZOOM_OUT names
     * cmdSendPage; titleSaveBook repeats "Add bookmark" on its own.
     */
    public static final String cmdSavePage = "Add bookmark";
    public static final String ZOOM_IN = cmdSavePage;
    public static final String cmdSendPage = "View bookmarks";
    public static final String ZOOM_OUT = cmdSendPage;
    public static final String SHOW_TOOLBAR = "Show toolbar";
    /**
     * cmdRefresh reads "Show toolbar" and cmdRefreshFull "Hide toolbar".
     */
    public static final String cmdRefresh = SHOW_TOOLBAR;
    public static final String HIDE_TOOLBAR = "Hide toolbar";
    public static final String cmdRefreshFull = HIDE_TOOLBAR;
    public static final String cmdGroupA = "Page A";
    public static final String cmdGroupB = "Page B";
    public static final String cmdGroupC = "Page C";
    public static final String progressLabel = "Loading...";
    public static final String abortedText = "Can not show this page.";

    public static final String msgOpeningPrefix = OPENING_LINK;
    public static final String msgCallingPrefix = CALLING;
    /**
     * msgNotSignedIn, msgUnavailable, msgNoUserId and loginRequired are four separate literals of
     * "Please sign in first."; changing one leaves the others.
     */
    public static final String msgNotSignedIn = "Please sign in first.";
    public static final String msgInvalidRequestPrefix = "Your request can not be done: ";
    public static final String titleConfirmSend = "Send SMS";
    public static final String msgConfirmSend = "An SMS will be sent. Continue?";
    /**
     * msgSendPrefix, msgPayPrefix and msgSmsTextPrefix are three literals of one text, as are
     * msgComposePrefix and msgSmsNumberPrefix.
     */
    public static final String msgSendPrefix = "Please close the client, then send this SMS: ";
    public static final String msgSendToInfix = "\nTo: ";
    public static final String msgComposePrefix = "Please close the client, then send an SMS to: ";
    public static final String msgOpenFailed = "Please close the client, then open this file with your phone: ";
    public static final String msgMailTo = "This feature is not supported. You can send email directly from your PC or phone to: ";
    public static final String msgUnavailable = "Please sign in first.";
    public static final String msgBusy = CONTACT_BLOCKED;
    public static final String msgLoggingIn = "You are already signed in.";
    public static final String msgSmsPrefix = "Can not send SMS. Please close the client and send manually: ";
    public static final String msgSmsTo = "\nTo: ";
    public static final String msgPayPrefix = "Please close the client, then send this SMS: ";
    /** Answered by the SMS send confirmation handler, so the same text as titleConfirmSend. */
    public static final String titlePay = titleConfirmSend;
    public static final String msgPay = "This service is paid by SMS. Continue?";
    public static final String titleSms = "SMS";
    public static final String msgAddContactFailed = "The contact could not be added.";
    public static final String msgContactUnavailable = "This contact is not available.";
    public static final String msgEmptyAccount = emptyAccount;
    public static final String msgEmptyPassword = emptyPassword;
    public static final String msgInvalidAddress = "Invalid email address";
    /**
     * msgOwnAddress equals SELF_NOT_ALLOWED by value only.
     */
    public static final String msgOwnAddress = "You cannot carry out this operation on yourself.";
    public static final String msgInvalidRegistration = "The account needs 3 to 62 characters starting with a letter, the password 6 or more.";
    public static final String msgSettingsChanged = "Settings saved.";
    public static final String msgSuccess = "Operation succeeded.";
    /**
     * labelAccount and labelFullAddress alias the login field labels, colon included.
     */
    public static final String labelAccount = accountLabel;
    public static final String labelFullAddress = fullAccountLabel;

    public static final String titleConfirm = "Confirm";
    public static final String msgConfirmExit = "Are you sure to exit Messenger?";
    public static final String msgNoRecordMembers = "There is nothing to save in this session.";
    public static final String msgRecordSaved = "Chat record saved.";
    public static final String msgMembersAdded = "Your invitation has been sent.";
    public static final String msgCallPrefix = CALLING;
    public static final String msgBrowserPrefix = OPENING_LINK;
    public static final String msgNoUserId = "Please sign in first.";
    public static final String msgSmsNumberPrefix = "Please close the client, then send an SMS to: ";
    public static final String msgSmsTextPrefix = "Please close the client, then send this SMS: ";
    public static final String msgNoCoupons = emptyListText;
    public static final String titleSendSms = "Compose SMS";
    public static final String cmdSend = "Send";
    public static final String labelSmsNumber = "To:";
    public static final String labelSmsText = "Content:";
    public static final String titleBookList = "Bookmarks";
    public static final String titleSaveBook = "Add bookmark";
    public static final String labelBookName = "Name:";
    public static final String labelBookContent = "Address:";

    public static final String couponTitle = "Coupons";
    /**
     * expiryPrefix and expiredNote are repeated by datePrefix and favoriteLabel further down as
     * separate literals.
     */
    public static final String expiryPrefix = "Valid until: ";
    public static final String expiredNote = "expired";
    public static final String couponNumberPrefix = "Number: ";
    public static final String detailsHeading = "Details:";
    public static final String delete = "Delete";
    /**
     * SELECT and cmdDelete alias delete, so SELECT reads "Delete".
     */
    public static final String SELECT = delete;
    public static final String cmdDelete = delete;
    public static final String confirmDeleteBookmark = "Delete this bookmark?";
    public static final String confirmDeleteCoupon = "Delete this coupon?";
    public static final String replaceBookmark = "Replace bookmark";
    public static final String bookmarkExists = "A bookmark for this page exists. Replace it?";
    public static final String emptyName = "Please enter a name.";
    public static final String viewCoupon = "View";
    public static final String syncCoupons = "Sync coupons";
    /**
     * RELOAD aliases syncCoupons and STOP aliases getCoupons, so STOP reads "Get coupons".
     */
    public static final String RELOAD = syncCoupons;
    public static final String getCoupons = "Get coupons";
    public static final String STOP = getCoupons;
    public static final String loginRequired = "Please sign in first.";
    public static final String modifyStateTitle = "My status";
    public static final String stateChanged = "Your status has been changed.";

    // ---- Lists, banners and the waiting screen ----

    public static final String favoriteLabel = "expired";
    public static final String datePrefix = "Valid until: ";
    /**
     * Each label pairs with a notice: levelZeroLabel with levelZeroNotice, levelThreeLabel with
     * levelThreeNotice, otherLevelLabel with lowLevelNotice; change a pair together.
     */
    public static final String levelZeroLabel = "Call";
    public static final String levelThreeLabel = "SMS";
    public static final String otherLevelLabel = "Link";
    public static final String levelZeroNotice = "Press OK to dial";
    public static final String levelThreeNotice = "Press OK to send SMS";
    public static final String lowLevelNotice = "Press OK to open";
    public static final String flashCaption = "Press any key";
    /**
     * The tips quote menu texts as literals: waitingTip3 "Templates", waitingTip5 "Invite",
     * waitingTip7 "Bookmarks", waitingTip8 "Traffic setting".
     */
    public static final String waitingTip1 = "Tip: press 1/7 to page up/down in the contact list.";
    public static final String waitingTip2 = "Tip: press 3/9 to collapse/expand the groups.";
    public static final String waitingTip3 = "Tip: Templates in the chat box inserts a prepared phrase.";
    public static final String waitingTip4 = "Tip: save a chat with Save chat log in the chat window.";
    public static final String waitingTip5 = "Tip: Invite in the chat window brings more contacts in.";
    public static final String waitingTip6 = "Tip: Options | Me | My status changes your status.";
    public static final String waitingTip7 = "Tip: Bookmarks keeps the pages you like.";
    public static final String waitingTip8 = "Tip: Traffic setting can save network traffic.";

    /**
     * The private constructor keeps the class from being instantiated; every member is a static
     * constant, so an instance would hold nothing.
     */
    private Strings() {
    }
}
