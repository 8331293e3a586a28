/*
 * Supplies the English text for the string fields it inherits from BaseStrings by assigning each
 * one in the constructor, so a single instance carries the whole English interface vocabulary.
 * AppConfig reads fields with these names from AppContext.strings during its static
 * initialisation, so whichever strings object it reads must be fully constructed by then. The
 * order of some groups below matches the order AppConfig puts them in.
 */
package core;

public final class EnglishStrings extends BaseStrings {
    /**
     * All work happens here; the superclass constructor has already run, so any inherited field
     * not assigned below keeps the value it had before this body started.
     */
    public EnglishStrings() {
        this.otherEmails = "Other emails";
        this.quitting = "Quitting...";
        this.signingOut = "Signing out...";
        this.changeStatus = "Change status";
        // fastMode through autoMode are the four names AppConfig.statusNamesFirst reads, in this
        // same order.
        this.fastMode = "Fast Mode";
        this.normalMode = "Normal Mode";
        this.economicalMode = "Economical Mode";
        this.autoMode = "Auto Mode";
        // The seven status names from here to appearOffline are the ones
        // AppConfig.statusNamesSecond reads, and its positions line up with
        // AppConfig.statusLabels; the array order is fixed there, so renaming one here changes
        // what the matching position shows.
        this.online = "Online";
        this.busy = "Busy";
        this.away = "Away";
        this.beRightBack = "Be right back";
        this.inCall = "In a call";
        this.outToLunch = "Out to lunch";
        this.appearOffline = "Appear offline";
        // AppConfig.mainDomainPrefix reads this field.
        this.otherContacts = "Other contacts";
        // A string of hexadecimal digits rather than English text; AppConfig.mainDomainName reads
        // this field, so changing it changes that value too.
        this.reservedGroupId = "6f746865";
        // Written as Unicode escapes rather than English words, unlike the fields around it.
        this.groupManageLabel = "\u7ba1\u7406\u81ea\u5efa\u7fa4";
        this.systemMessage = "System Message";
        this.joinSession = "join the session!";
        this.leftSession = "left the session!";
        this.bulletin = "Bulletin";
        this.onlineLabel = "Online";
        this.offlineLabel = "Offline";
        // Contains a full-width comma after error, a different character from the ASCII comma.
        this.refreshError = "Refresh contact list error，must logout and relogin";
        this.ok = "OK";
        this.exit = "Exit";
        this.cancel = "Cancel";
        this.profile = "Profile";
        this.myStatus = "My status";
        this.personalSetting = "Personal setting";
        this.systemSetting = "System setting";
        this.contacts = "Contacts";
        this.addContact = "Add a Contact";
        this.sessions = "Sessions";
        this.sortContacts = "Sort your contacts";
        this.sessionSort = "Session sort";
        this.notification = "Notification";
        this.signIn = "Sign In";
        this.help = "Help";
        this.about = "About";
        this.domain = "Domain:";
        this.emailAddressColon = "Email address:";
        this.emailAddress = "Email address";
        // Ends with a full-width colon, unlike the ASCII colon in emailAddressColon.
        this.password = "Password：";
        this.signInAs = "Sign in as:";
        this.rememberPassword = "Remember my Password";
        this.autoSignIn = "Sign me in automatically";
        this.termsOfUse = "Terms of Use";
        this.okButton = "OK";
        this.cancelButton = "Cancel";
        // One long paragraph with no newline escapes, unlike the help texts that follow.
        this.termsText = "Your use of Windows Live for mobile is subject to Windows Live for mobile Terms of Use located at (http://g.msn.com.hk/0TO_/zhhk/)and the Windows Live for mobile Privacy Statement located at(http://privacy.msn.com/). By pressing the OK key blow, you hereby accept such Windows Live for mobile Terms of Use and Privacy Statement and acknowledge that you are aware of and have an opportunity to fully review them at the URLs referenced above.";
        // Numbered items are separated by newline escapes, and menu names sit in escaped double
        // quotes; contactHelp uses the same layout.
        this.stateHelp = "1.To change state: Press\"Options\" | \"My status\" to change your state. \n2.Personal setting: Press \"Options\" | \"Personal setting\" to change your display name or alert status.\n3.Sound: Press \"Options\" | \"System setting\" modification the sound, press \"Select\". \n4.Whether demonstrating off-line contacts or not: Press \"Options\" | \"System setting\" to give your choice, press \"Select\".\n5.Whether demonstrating contacts’ picture: Press \"Options\" | \"System setting\" to give your choice, press \"Select\".\n  Gaining picture will increase some network traffic. Please consult the local operator for the fees standard.";
        this.contactHelp = "1.Turning pages rapidly: Press 1/7 to page up/page down in contact list and press 3/9 to collapse/expand groups.\n2.Begin conversation: Move cursor to a contact you want to communicate and press \"Send message\".\n3.Add a contact: Press \"Options\" | \"Add a Contact\", input new address of instant information, press \"Select\" to add a contact.\n4.Managing contact: Move cursor to a contact, choose your operation.\n5.Send message: Press \"Options\" | \"Send to…\", input address of instant message, press \"Select\". Maybe this person is not in your connect list,. Whether it will receive your message or not, that depend on its private matters. \n6. Refresh contact list: Press \"Options\" | \"Refresh contact list…\", Refresh local contact list and log on again.\n7.Sort your contacts: press \"Options\" | \"Sort your contacts\".";
        // Puts menu names in single quotes where the two help texts above use double quotes.
        this.conversationHelp = "1.End conversation: Move cursor to a contact on conversation and press 'Cancel'.\n2.Open conversation: Move cursor to a contact on conversation and press 'Select'.\n3.Send instant messages: Input the message you want to send and press 'Options' | 'Send'. You can move back to contact list by press 'Return'.\n4. Insert emoticons: Press 'Options' | 'Emoticons' in a conversation window, choose emoticon, and the version information will be send together.\n5.Insert templates: Press 'Options' | 'Templates' in a conversation window.\n6.Invite buddy: Press 'Options' | 'Invite buddy' in a conversation window. You can invite other online contacts to join in the conversation. Everyone in this conversation window will receive the information which sends from you.";
        this.version = "Version: ";
        this.contactCard = "Contact Card";
        this.emailLabel = "E-mail: ";
        this.personalInfo = "Personal info: ";
        this.playSoundOnline = "Play sound when a contact come online";
        this.playSoundMessage = "Play sound when a message is received";
        this.getContactPicture = "Get the picture of contact";
        this.showOnlineOnly = "Show online contact only";
        this.connectingMode = "Connecting mode:";
        // Several labels here end in a colon and a space, so a value appended directly after them
        // is already separated: Display name: followed by a name needs no extra space.
        this.displayNameLabel = "Display name: ";
        this.personalMessageLabel = "Personal message: ";
        this.emailAddressLabel = "Email address:";
        // Starts with a lowercase word and contains no name, so it reads as a sentence only when
        // text is placed before it.
        this.addedYouText = "has added you to his/her contact list. Do you want to allow this person to see when you are online and contact you?";
        this.authorization = "Authorization";
        this.select = "Select";
        this.accept = "Accept";
        this.deny = "Deny";
        this.displayNameText = "Display name: ";
        this.securityWarning = "For your security,if this device is lost or stolen,please go to the Windows Live website on your computer to change your password.";
        this.enter = "Enter";
        this.enterGroup = "Enter Group";
        this.leaveGroup = "Leave Group";
        this.oneTopicOnly = "Only one topic can be chose at a time, please leave the previous first.";
        this.quitGroup = "Quit Group";
        this.delete = "Delete";
        this.unblock = "Unblock";
        this.deleteAndBlock = "Delete and block";
        this.block = "Block";
        // notification, notificationTitle and notificationTwo all hold Notification; each is its
        // own field.
        this.notificationTitle = "Notification";
        // allMembersLeftCopy further down holds the same text; they are separate fields, so
        // editing one leaves the other unchanged.
        this.allMembersLeft = "All member left, please close the session";
        this.upgradeNotification = "Upgrade notification";
        // ok, okButton and okLabel all hold OK, and cancel, cancelButton and cancelLabel all hold
        // Cancel; each is assigned separately.
        this.okLabel = "OK";
        this.cancelLabel = "Cancel";
        this.newVersion = "New version available";
        this.upgradeNow = "upgrade now?";
        this.networkError = "Network disconnected, please try later";
        this.home = "Home";
        this.mouseMode = "Mouse mode";
        this.cannotShowPage = "Can not show this page.";
        this.back = "Back";
        this.refresh = "Refresh";
        this.signInTimeout = "Sign in timeout, please try later.";
        this.requestFailed = "Sorry, your request could not been done. Please try later.";
        this.notificationTwo = "Notification";
        this.listUpdate = "List update";
        this.topicListUpdated = "The topic list has been updated, refresh now?";
        this.nudgeSent = "Just sent you a nudge.";
        this.operationSucceeded = "Operation succeeded";
        this.statusChanged = "Your status has been changed.";
        this.signOutSucceeded = "Sign out succeeded.";
        this.quitSucceeded = "Quit succeed";
        this.operationSucceeded2 = "Operation succeeded";
        this.backLabel = "Back";
        this.send = "Send";
        this.emoticons = "Emoticons";
        this.templates = "Templates";
        // Of the ten template texts from here to seeYouLater, all but arrivingSoon and seeYouLater
        // end in a space, so two joined one after another stay apart.
        this.callMeNow = "Please call me now. ";
        this.inMeeting = "In a meeting, please call me later. ";
        this.busyNow = "Busy now, will call you later. ";
        this.whereAreYou = "Where are you now? ";
        this.leavingNow = "I'm leaving now. ";
        this.justArrived = "I just arrived. ";
        this.meetAsUsual = "Meet you as usual. ";
        this.arrivingSoon = "Will be arriving soon, please wait a minute.";
        this.whoIsThat = "Who is that? ";
        this.seeYouLater = "See you later.";
        this.enterAccount = "Please enter your account.";
        this.enterPassword = "Please enter your password.";
        this.sendGroupMessage = "Send Group Message";
        this.sendLabel = "Send";
        this.deleteAndBlockLabel = "Delete and block";
        this.dial = "Dial";
        this.viewSpace = "View Space";
        // The prompts for delete, delete and block, block, exit and unblock end with a single
        // quote and no question mark, so anything concatenated after them follows that quote
        // directly; confirmExitMessenger and confirmClose are complete questions, and
        // confirmSignOut has neither quote nor question mark.
        this.confirmDelete = "Are you sure to delete'";
        this.confirmDeleteAndBlock = "Are you sure to delete and block'";
        this.confirmBlock = "Are you sure to block'";
        this.confirmExit = "Are you sure to exit'";
        this.confirmExitMessenger = "Are you sure to exit Windows Live Messenger?";
        this.confirmUnblock = "Are you sure to unblock'";
        this.confirmSignOut = "Are you sure to sign out";
        this.searchGroup = "Search MSN Group";
        this.enterMail = "Enter mail";
        this.enterSpace = "Enter space";
        this.enterSearch = "Enter search";
        this.showHistory = "Show history log";
        this.refreshContactList = "Refresh contact list";
        this.logoutWarning = "Will logout and relogin, continue?";
        this.sortByGroup = "Sort by group";
        this.sortByStatus = "Sort by status";
        this.sendTo = "Send to...";
        this.cannotOperateSelf = "You cannot carry on the operation to oneself";
        this.close = "Close";
        this.confirmClose = "Are you sure to close?";
        this.sortByTime = "Sort by time";
        this.sortByNewMessage = "Sort by new message";
        this.sortByType = "Sort by type";
        // Ends in a colon with no trailing space, as do sendSmsTo and dialNumber below.
        this.requestUnavailable = "Your request can not be done. Please close the client then open this URL with your handset browser:";
        this.signOut = "Sign out";
        this.findBuddy = "Find a buddy";
        this.sortYourContacts = "Sort your contacts";
        this.sessionSortLabel = "Session sort";
        this.memberList = "Member list";
        this.inviteBuddy = "Invite buddy";
        this.saveChatLog = "Save chat log";
        this.fileName = "File name";
        this.deleteLabel = "Delete";
        this.blockedMessage = "You can't send messages to this person beacuse you have blocked him or her.";
        this.invalidEmail = "Invalid email address";
        this.formatError = "Username or password format error";
        this.signOutNotification = "Sign out notification";
        this.exitNotification = "Exit notification";
        this.smsAutoError = "Can not send SMS automatically. Please close the client and send manually.";
        // Uses a full-width colon with nothing after it, while contentLabel uses an ASCII colon
        // and a space.
        this.toLabel = "to：";
        this.contentLabel = "content: ";
        this.sendSmsTo = "Please close the client then send SMS to:";
        this.dialNumber = "Your request can not be done. Please close the client then dial this number:";
        // Contains a newline escape and ends with an opening double quote that has no closing
        // partner in this field; directlyFrom on the next line begins with a lowercase word.
        this.featureUnsupported = "This feature is not supported at present.\n You can send email to\"";
        this.directlyFrom = "directly from your PC or handset.";
        this.composeSms = "Compose SMS";
        this.smsError = "Can not send SMS. Please close the client and send manually.";
        this.allMembersLeftCopy = "All member left, please close the session";
        this.noPersonSession = "No person session";
        // Ends in a colon and a space so a reason can be appended; blacklistedFor does the same.
        this.kickedOutFor = "You have been kicked out for: ";
        this.blacklistedFor = "You have been added into blacklist for: ";
        this.kickOut = "Kick out";
        this.addToBlacklist = "Add into blacklist";
        this.kickOutLabel = "Kick out";
        // inputReason, inputReasonTwo and inputReasonThree hold identical prompts.
        this.inputReason = "Please input the reason:";
        this.inputReasonTwo = "Please input the reason:";
        this.complain = "Complain";
        this.inputReasonThree = "Please input the reason:";
        this.shield = "Shield";
        this.unshield = "Unshield";
        this.inviteToGroup = "Invite to your group";
        this.emailShort = "Email: ";
        this.requestSent = "Your request has been sent";
        this.addToContact = "Add to contact";
        this.allInOnePlace = "All in one place.";
        this.pleaseWait = "Please wait...";
        this.options = "Options";
        this.pressHash = "Press(#)key";
        this.pressOkDial = "Press OK to dial";
        this.pressOkSms = "Press OK to send sms";
        this.pressOkEnter = "Press OK to enter";
        // subscribePrompt and remindNextTime after this both end with a question mark.
        this.noMemory = "No memery! Please try to close chat sessions or restart Messenger.";
        this.subscribePrompt = "You may want to subscribe the monthly plan on unlimited usage of mobile MSN. Check and subscribe now?";
        this.remindNextTime = "Remind me next time?";
    }
}
