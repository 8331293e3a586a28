/*
 * A single Form subclass serves as many screens: the int mode given to a constructor picks what
 * buildContent lays out, and commandAction later routes every command through dispatchCommand to
 * the handler for that same mode. Mode 8 is the sign-in screen. It loads per-account settings from
 * RecordStores and keeps its account field, domain popup and suffix item consistent through
 * itemStateChanged. On its sign-in command it validates the input and calls connect, which resets
 * Pica's global state and starts a fresh LoaderThread. Static fields such as tokens, loginName,
 * loginPassword, serverMessage and autoRetry carry data between separate instances, for example
 * from the registration screens back into Pica.loginScreen.
 */
package pica;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import utils.CipherUtil;
import utils.NetworkUtils;

public final class AccountForm
extends Form
implements CommandListener,
ItemStateListener {
    /**
     * Filled by the registration thread with the text after ";DESC=" in the server reply, and
     * shown by the mode 26 info screen.
     */
    public static String serverMessage = "";
    public static String serverUrl = "http://10.0.0.172:80";
    public static String dispatchHost = "dispatch.example:22246";
    /**
     * Host given to NetworkUtils.sendRequest for the "/regdisp" dispatch query that opens the
     * registration flow.
     */
    public static String registrationHost = "register.example:8082";
    /**
     * Empty until a mode 8 form is built, which sets it. After that it is sent as the version
     * parameter and shown in the about text.
     */
    public static String clientVersion = "";
    /**
     * Label of the last command, captured by commandAction before dispatching. Handlers match it
     * against Pica.strings entries to tell OK from cancel.
     */
    private String commandLabel;
    public static String domain = "gateway.example";
    /**
     * Indexed by domainIndex. The five real suffixes are followed by a single-space entry for the
     * free-form choice (index 5), so an index past the fixed suffixes never reads outside the
     * array.
     */
    public String[] emailSuffixes = new String[]{"@hotmail.com", "@msn.com", "@msn.cn", "@live.com", "@live.cn", " "};
    public TextField accountField;
    public TextField passwordField;
    /**
     * Notice shown whenever the save-password or auto-login box is ticked while save-password was
     * off.
     */
    private String infoText = Pica.strings[21];
    /**
     * Holds the save-password checkbox on the mode 8 form. Other modes reuse it as a generic
     * choice: invite answers, status list, profile flag.
     */
    public ChoiceGroup savePasswordGroup;
    /**
     * On the mode 8 form this is the popup of suffixes. On the mode 18 profile form it holds the
     * auto sign-in checkbox instead.
     */
    public ChoiceGroup domainGroup;
    public ChoiceGroup autoLoginGroup;
    public ChoiceGroup stateGroup;
    /**
     * Reset to null on every connect.
     */
    public static String pendingAccount = null;
    /**
     * Read from the account record as an int: 0 means the box was ticked, -1 means it was not. Any
     * other value counts as unticked.
     */
    private int savePasswordFlag = -1;
    private int autoLoginFlag = -1;
    /**
     * Seeded from Pica.confirmFlag ("YES" gives 0) and overwritten by the account record when one
     * exists. It drives stateGroup's tick.
     */
    public int signInFlag = -1;
    /**
     * Saved as the strings "true"/"false". It is edited on the profile screen and restored through
     * parseFlag.
     */
    public boolean autoSignIn = true;
    public boolean savePassword = true;
    public String accountName = "";
    public String password = "";
    /**
     * Set by the mode 24 registration form and read by the registration thread. That thread copies
     * it into the login screen once registration succeeds.
     */
    public static String loginName = "";
    public static String loginPassword = "";
    /**
     * Index into both emailSuffixes and domainGroup. Values below domainNames.length (5) select a
     * fixed suffix, and 5 means the user types the whole address.
     */
    public int domainIndex;
    /**
     * Snapshot taken right after loading. When the popup returns to this index, itemStateChanged
     * reloads the stored values instead of leaving the cleared fields.
     */
    public int originalDomainIndex;
    public String originalAccount;
    /**
     * Sits at form position 2, directly after the account field, only while a fixed suffix is
     * selected. submit and handleFormCommand check whether position 2 is a StringItem to decide
     * whether to append the suffix.
     */
    private StringItem suffixItem = new StringItem("", "");
    /**
     * Full saved address from the "loginaccount" store. Truncated to 32 characters, it also names
     * the per-account record store.
     */
    public String accountEmail = "";
    /**
     * Persisted in the "identifier" store. When non-empty it is added as the identifier parameter
     * of the registration request.
     */
    public static String storedIdentifier = "";
    /**
     * SCREEN-type command at priority 1. Shared by many modes, whose handlers recognise it by its
     * Pica.strings[0] label.
     */
    private Command okCommand = new Command(Pica.strings[0], 1, 1);
    /**
     * BACK-type command labelled Pica.strings[1], matched by the handlers that check for cancel.
     */
    private Command cancelCommand = new Command(Pica.strings[1], 2, 0);
    /**
     * Null or empty means no stored session. handleFormCommand then shows the mode 9 notice
     * instead of connecting straight away.
     */
    public static String sessionToken = null;
    public static String secondaryToken = "";
    /**
     * Read at construction, so it captures whatever Pica.statusBar holds then. Mode 7 and the
     * message handlers return here.
     */
    private Displayable returnScreen = Pica.statusBar;
    /**
     * Used as the number dialled by mode 21 and as the URL opened by mode 22.
     */
    private String pendingEntry = "";
    /**
     * Account of the invitation at the head of Pica.pendingEvents, passed to acceptInvite with the
     * answer.
     */
    private String inviteAccount;
    /**
     * Static so the status handler can compare the user's choice with the status shown when the
     * form was built, and skip the network call when nothing changed.
     */
    private static int selectedStatusIndex = 0;
    /**
     * Chooses both the layout in buildContent and the handler in dispatchCommand. Zero disables
     * command handling.
     */
    private int mode;
    /**
     * These four slots let updateCommands remove the previous pair before adding a new one, so the
     * form never carries duplicate sign-in or register commands.
     */
    private Command addCommand = null;
    private Command removeCommandMain = null;
    private Command addCommandAlt = null;
    private Command removeCommandAlt = null;
    /**
     * Row whose subtitle, tag and hint feed modes 16, 17, 29 to 32. It is null for the other
     * constructors.
     */
    private BaseRow sourceInfo = null;
    /**
     * The five fixed suffixes without the blank entry. Its length of 5 is the threshold that
     * separates fixed-suffix indexes from free-form entry.
     */
    String[] domainNames = null;
    /**
     * Set by the registration info screen so that the next sign-in connects even without a stored
     * session token. handleFormCommand clears it after use.
     */
    public static boolean autoRetry = false;

    /**
     * Most builders also make the form current. Mode 8 does not, so the caller must display the
     * login screen itself.
     */
    public AccountForm(String title, int mode) {
        super(title);
        this.mode = mode;
        this.buildContent();
    }

    /**
     * Shows the message at once as a mode 7 screen. This constructor adds no command, so the
     * chained constructors below attach one after the form is already current.
     */
    public AccountForm(String title, String message) {
        super(title);
        this.mode = 7;
        try {
            this.append(new StringItem("", message));
        }
        catch (Exception e) {
            // empty catch block
        }
        Pica.display.setCurrent(this);
    }

    /**
     * mode stays 0 and no command is added, so commandAction ignores any input on this message,
     * checkbox and footer screen.
     */
    public AccountForm(String title, String message, String option, String footer) {
        super(title);
        this.append(new StringItem("", message));
        this.savePasswordGroup = new ChoiceGroup("", 2);
        this.savePasswordGroup.append(option, null);
        this.append(this.savePasswordGroup);
        this.append(new StringItem("", footer));
        Pica.display.setCurrent(this);
    }

    /**
     * The OK command returns to returnTo through dispatchCommand's mode 7 branch.
     */
    public AccountForm(String title, String message, Displayable returnTo) {
        this(title, message);
        this.mode = 7;
        this.returnScreen = returnTo;
        this.addCommand(this.okCommand);
        this.setCommandListener(this);
    }

    /**
     * The given mode replaces 7, so modes such as 21, 22, 23 or 25 route the cancel and any other
     * command to their own handlers.
     */
    public AccountForm(String title, String message, int mode) {
        this(title, message);
        this.mode = mode;
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
    }

    /**
     * If appending the image or text throws, the form still has its OK command and is shown with
     * whatever was appended.
     */
    private AccountForm(String title, String message, Displayable returnTo, Image image) {
        super(title);
        this.mode = 7;
        this.returnScreen = returnTo;
        this.addCommand(this.okCommand);
        this.setCommandListener(this);
        StringItem stringItem = new StringItem("", message);
        try {
            this.append(new ImageItem("", image, 3, ""));
            this.append(stringItem);
        }
        catch (Exception e) {
            // empty catch block
        }
        Pica.display.setCurrent(this);
    }

    /**
     * Used for screens that act on an existing row, e.g. mode 17 prefills the edit field from
     * row.subtitle.
     */
    public AccountForm(String title, BaseRow row, int mode) {
        super(title);
        this.sourceInfo = row;
        this.mode = mode;
        this.buildContent();
    }

    /**
     * Modes missing here (7, 21, 22, 23, 0) add no content. Their text comes from the message
     * constructors. Modes 16 and 17 share a layout and differ only in handleContactCommand.
     */
    private void buildContent() {
        switch (this.mode) {
            case 8: {
                this.buildAccountForm();
                return;
            }
            case 9: {
                this.buildNotice();
                return;
            }
            case 11: {
                this.buildMessage();
                return;
            }
            case 13: {
                this.buildImageScreen(1);
                return;
            }
            case 14: {
                this.buildImageScreen(2);
                return;
            }
            case 15: {
                this.buildImageScreen(3);
                return;
            }
            case 16: {
                this.buildEditField();
                return;
            }
            case 17: {
                this.buildEditField();
                return;
            }
            case 18: {
                this.buildProfileForm();
                return;
            }
            case 19: {
                this.buildStatusForm();
                return;
            }
            case 20: {
                this.buildInviteForm();
                return;
            }
            case 24: {
                this.buildAddContactForm();
                return;
            }
            case 25: {
                this.buildWarning();
                return;
            }
            case 26: {
                this.buildInfoForm();
                return;
            }
            case 27: {
                this.buildConfirm();
                return;
            }
            case 29: {
                this.buildFirstField();
                return;
            }
            case 30: {
                this.buildThirdField();
                return;
            }
            case 31: {
                this.buildDetailForm();
                return;
            }
            case 32: {
                this.buildSecondField();
                return;
            }
        }
    }

    /**
     * Runs only when the auto-login box on the mode 8 form is ticked, so the form's fields must
     * already exist. Example: account "bob", domainIndex 1, suffix item present, gives "bob" plus
     * emailSuffixes[1].
     */
    public final void submit() {
        if (this.autoLoginGroup.isSelected(0)) {
            this.accountName = this.accountField.getString();
            this.password = this.passwordField.getString();
            if (this.get(2) instanceof StringItem) {
                this.accountName = new StringBuffer().append(this.accountName).append(this.emailSuffixes[this.domainIndex]).toString();
            }
            AccountForm.connect(true);
        }
    }

    /**
     * The load order matters: loadLoginAccount sets accountEmail, which names the store
     * loadAccountRecord reads, and that record sets domainIndex and the flags used below.
     */
    private void buildAccountForm() {
        AccountForm.clientVersion = "4.000.1047.cn";
        this.signInFlag = Pica.confirmFlag.equals("YES") ? 0 : -1;
        AccountForm.loadIdentifier();
        this.loadLoginAccount();
        this.loadAccountRecord(true);
        // Clamps a stored index past the suffix list to the free-form entry, e.g. a stored 9
        // becomes 5.
        if (this.domainIndex > this.emailSuffixes.length - 1) {
            this.domainIndex = this.emailSuffixes.length - 1;
        }
        this.originalDomainIndex = this.domainIndex;
        this.originalAccount = this.accountEmail;
        // Choice type 4 is POPUP. Its six entries line up with emailSuffixes, the last being the
        // free-form label.
        this.domainGroup = new ChoiceGroup(Pica.strings[23], 4);
        this.domainNames = new String[]{"@hotmail.com", "@msn.com", "@msn.cn", "@live.com", "@live.cn"};
        this.domainGroup.append(this.domainNames[0], null);
        this.domainGroup.append(this.domainNames[1], null);
        this.domainGroup.append(this.domainNames[2], null);
        this.domainGroup.append(this.domainNames[3], null);
        this.domainGroup.append(this.domainNames[4], null);
        this.domainGroup.append(Pica.strings[24], null);
        this.domainGroup.setSelectedIndex(this.domainIndex, true);
        this.append(this.domainGroup);
        // Constraint 0 is ANY, with at most 113 characters.
        this.accountField = new TextField("", "", 113, 0);
        if (this.domainIndex < this.domainNames.length) {
            this.accountField.setLabel(Pica.strings[25]);
        } else {
            this.accountField.setLabel(Pica.strings[26]);
        }
        this.append(this.accountField);
        if (this.domainIndex < this.domainNames.length) {
            if (this.accountEmail != null && this.accountEmail.length() != 0) {
                this.accountField.setString(this.accountEmail.substring(0, this.accountEmail.indexOf("@")));
            }
        } else {
            this.accountField.setString(this.accountEmail);
        }
        if (this.domainIndex < this.domainNames.length) {
            this.suffixItem.setText(this.emailSuffixes[this.domainIndex]);
            this.append(this.suffixItem);
        }
        // Constraint 65536 is PASSWORD. The saved password is filled in only when the save flag
        // was 0.
        this.passwordField = new TextField(Pica.strings[27], "", 16, 65536);
        this.append(this.passwordField);
        if (this.savePasswordFlag == 0) {
            this.passwordField.setString(this.password);
        }
        // Choice type 2 is MULTIPLE. Each of these groups holds a single checkbox at index 0.
        this.savePasswordGroup = new ChoiceGroup(null, 2);
        this.savePasswordGroup.append(Pica.strings[28], null);
        this.append(this.savePasswordGroup);
        this.savePasswordGroup.setSelectedIndex(0, this.savePasswordFlag == 0);
        this.autoLoginGroup = new ChoiceGroup(null, 2);
        this.autoLoginGroup.append(Pica.strings[29], null);
        this.append(this.autoLoginGroup);
        this.autoLoginGroup.setSelectedIndex(0, this.autoLoginFlag == 0);
        this.stateGroup = new ChoiceGroup(null, 2);
        this.stateGroup.append(Pica.strings[30], null);
        this.stateGroup.setSelectedIndex(0, this.signInFlag == 0);
        this.append(this.stateGroup);
        // Must run after accountField exists, because the field's text decides which command gets
        // the BACK slot.
        this.updateCommands();
        // Exit (BACK, priority 4) and about (SCREEN, priority 3). handleFormCommand recognises
        // them by their Pica.strings labels.
        this.addCommand(new Command(Pica.strings[31], 2, 4));
        this.addCommand(new Command(Pica.strings[32], 1, 3));
        this.setCommandListener(this);
        this.setItemStateListener(this);
    }

    /**
     * Both the sign-in label (Pica.strings[33]) and the register label (Pica.strings[218]) are
     * always present. The account field's text only decides which of the two is BACK-typed with
     * priority 1 and which is SCREEN-typed with priority 2.
     */
    private void updateCommands() {
        if (this.addCommand != null) {
            this.removeCommand(this.addCommand);
        }
        if (this.removeCommandMain != null) {
            this.removeCommand(this.removeCommandMain);
        }
        if (this.addCommandAlt != null) {
            this.removeCommand(this.addCommandAlt);
        }
        if (this.removeCommandAlt != null) {
            this.removeCommand(this.removeCommandAlt);
        }
        // Example: a typed name gives sign-in the BACK slot, while an empty field gives register
        // that slot.
        if (this.accountField.getString().length() > 0) {
            this.addCommand = new Command(Pica.strings[33], 2, 1);
            this.addCommand(this.addCommand);
            this.removeCommandMain = new Command(Pica.strings[218], 1, 2);
            this.addCommand(this.removeCommandMain);
        } else {
            this.removeCommandAlt = new Command(Pica.strings[218], 2, 1);
            this.addCommand(this.removeCommandAlt);
            this.addCommandAlt = new Command(Pica.strings[33], 1, 2);
            this.addCommand(this.addCommandAlt);
        }
    }

    /**
     * Mode 9 notice. The OK-type command (Pica.strings[40]) reconnects and the BACK one returns to
     * the login screen, via handleRetryCommand.
     */
    private void buildNotice() {
        try {
            this.append(new StringItem("", Pica.strings[39]));
            this.addCommand(new Command(Pica.strings[40], 4, 1));
            this.addCommand(new Command(Pica.strings[41], 2, 1));
            this.setCommandListener(this);
            Pica.display.setCurrent(this);
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Mode 11. handleExitCommand opens the session's user address on OK, or resumes the session on
     * cancel.
     */
    private void buildMessage() {
        this.append(Pica.strings[43]);
        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
        Pica.display.setCurrent(this);
    }

    /**
     * Modes 13 to 15 show the session's first, second or third notice. handleImageCommand moves to
     * the next non-empty one or wakes the session.
     */
    private void buildImageScreen(int index) {
        if (index == 1) {
            this.append(Pica.session.noticeOne);
        } else if (index == 2) {
            this.append(Pica.session.noticeTwo);
        } else if (index == 3) {
            this.append(Pica.session.noticeThree);
        }
        this.addCommand(this.okCommand);
        this.setCommandListener(this);
        Pica.display.setCurrent(this);
    }

    /**
     * Constraint 1 is EMAILADDR. Mode 16 starts a chat and mode 17 adds a contact with the typed
     * address.
     */
    private void buildEditField() {
        this.accountField = new TextField(Pica.strings[2], "", 113, 1);
        if (this.sourceInfo != null) {
            this.accountField.setString(this.sourceInfo.subtitle);
        }
        this.append(this.accountField);
        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
        Pica.display.setCurrent(this);
    }

    /**
     * Prefilled with Pica.lastInput, which handleProfileCommand treats as the current nickname.
     * The two boxes mirror the login screen's savePassword and autoSignIn flags.
     */
    private void buildProfileForm() {
        this.returnScreen = Pica.statusBar;
        this.accountField = new TextField(Pica.strings[110], Pica.lastInput, 130, 0);
        this.append(this.accountField);
        this.savePasswordGroup = new ChoiceGroup("", 2);
        this.savePasswordGroup.append(Pica.strings[111], null);
        this.savePasswordGroup.setSelectedIndex(0, Pica.loginScreen.savePassword);
        this.append(this.savePasswordGroup);
        this.domainGroup = new ChoiceGroup("", 2);
        this.domainGroup.append(Pica.strings[112], null);
        this.domainGroup.setSelectedIndex(0, Pica.loginScreen.autoSignIn);
        this.append(this.domainGroup);
        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
        Pica.display.setCurrent(this);
    }

    /**
     * Reads the head of Pica.pendingEvents without removing it. acceptInvite removes it after the
     * user answers.
     */
    private void buildInviteForm() {
        Pica.forceReload = false;
        // Entry layout: [Boolean hasDetails, account, nick] followed by five detail strings when
        // hasDetails is true.
        Object[] entry = (Object[])Pica.pendingEvents.elementAt(0);
        boolean hasDetails = (Boolean)entry[0];
        String account = (String)entry[1];
        String nick = (String)entry[2];
        String detail1 = null;
        String detail2 = null;
        String detail3 = null;
        String detail4 = null;
        String detail5 = null;
        if (hasDetails) {
            detail1 = (String)entry[3];
            detail2 = (String)entry[4];
            detail3 = (String)entry[5];
            detail4 = (String)entry[6];
            detail5 = (String)entry[7];
        }
        this.inviteAccount = account;
        String question = new StringBuffer().append(account.substring(0, account.indexOf('@')).replace('%', '@')).append("(").append(nick).append(") ").append(Pica.strings[160]).toString();
        String[] answers = new String[]{Pica.strings[107], Pica.strings[108]};
        // EXCLUSIVE group (type 1). Index 0 is the accept answer and index 1 the deny answer,
        // matching handleAcceptCommand's switch.
        this.savePasswordGroup = new ChoiceGroup(question, 1, answers, null);
        this.append(this.savePasswordGroup);
        this.addCommand(this.okCommand);
        if (hasDetails) {
            // The fifth detail line is added only when it is non-empty. Each line is a label from
            // Pica.strings followed by its value.
            String details = detail5 == null || detail5.length() <= 0 ? new StringBuffer().append(Pica.strings[219]).append(detail1).append("\n").append(Pica.strings[220]).append(detail2).append("\n").append(Pica.strings[221]).append(detail3).append("\n").append(Pica.strings[222]).append(detail4).append("\n").toString() : new StringBuffer().append(Pica.strings[219]).append(detail1).append("\n").append(Pica.strings[220]).append(detail2).append("\n").append(Pica.strings[221]).append(detail3).append("\n").append(Pica.strings[222]).append(detail4).append("\n").append(Pica.strings[223]).append(detail5).toString();
            this.append(details);
        }
        this.setCommandListener(this);
        Pica.display.setCurrent(this);
    }

    /**
     * Mode 24 registration entry. The name limit of 62 matches the check in handleSignInCommand,
     * and the fixed suffix shown here is the one the registration thread later selects.
     */
    private void buildAddContactForm() {
        this.accountField = new TextField(Pica.strings[224], "", 62, 0);
        this.append(this.accountField);
        this.append(new StringItem("", "@msn.cn"));
        this.passwordField = new TextField(Pica.strings[225], "", 16, 65536);
        this.append(this.passwordField);
        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
        Pica.display.setCurrent(this);
    }

    /**
     * Mode 25. handleOkCommand sends OK to the status bar.
     */
    private void buildWarning() {
        this.append(Pica.strings[226]);
        this.addCommand(this.okCommand);
        this.setCommandListener(this);
        Pica.display.setCurrent(this);
    }

    /**
     * Mode 26 shows the registration reply text. Its OK goes through handleRegisterCommand to sign
     * in with the new account.
     */
    private void buildInfoForm() {
        if (serverMessage != null) {
            this.append(serverMessage);
        }
        this.addCommand(this.okCommand);
        this.setCommandListener(this);
        Pica.display.setCurrent(this);
    }

    private void buildConfirm() {
        try {
            this.append(new StringItem("", Pica.strings[39]));
            this.addCommand(new Command(Pica.strings[40], 4, 1));
            this.addCommand(new Command(Pica.strings[41], 2, 1));
            this.setCommandListener(this);
            Pica.display.setCurrent(this);
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Mode 29. Its text goes to session.setGroup with kind 0 via handleFieldCommand.
     */
    private void buildFirstField() {
        String label = Pica.strings[255];
        this.accountField = new TextField(label, "", 80, 0);
        this.append(this.accountField);
        this.addOkCancelCommands();
        Pica.display.setCurrent(this);
    }

    /**
     * Mode 32. handleProfileSaveCommand passes the text to session.addMember.
     */
    private void buildSecondField() {
        String label = Pica.strings[256];
        this.accountField = new TextField(label, "", 80, 0);
        this.append(this.accountField);
        this.addOkCancelCommands();
        Pica.display.setCurrent(this);
    }

    /**
     * Mode 30. Handled like mode 29 but with kind 1.
     */
    private void buildThirdField() {
        String label = Pica.strings[257];
        this.accountField = new TextField(label, "", 80, 0);
        this.append(this.accountField);
        this.addOkCancelCommands();
        Pica.display.setCurrent(this);
    }

    /**
     * Mode 31 needs sourceInfo and shows its subtitle and tag. The extra SCREEN command opens a
     * mode 17 edit form for the same row.
     */
    private void buildDetailForm() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(Pica.strings[146]);
        stringBuffer.append(this.sourceInfo.subtitle);
        stringBuffer.append(new StringBuffer().append("\n").append(Pica.strings[147]).toString());
        stringBuffer.append(this.sourceInfo.tag);
        this.append(stringBuffer.toString());
        this.addCommand(this.cancelCommand);
        this.addCommand(new Command(Pica.strings[57], 1, 1));
        this.setCommandListener(this);
        Pica.display.setCurrent(this);
    }

    /**
     * Shared by the single-field modes 29, 30 and 32.
     */
    private void addOkCancelCommands() {
        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
    }

    /**
     * Shows the date, the current nick with the account, and a four-way status choice.
     */
    private void buildStatusForm() {
        this.append(NetworkUtils.formatDate(new Date()));
        this.append("\n");
        this.append(new StringBuffer().append(Pica.lastInput).append(" (").append(Pica.loginScreen.accountName).append(")\n").toString());
        this.savePasswordGroup = new ChoiceGroup(Pica.strings[114], 1);
        this.savePasswordGroup.append(Pica.strings[115], null);
        this.savePasswordGroup.append(Pica.strings[116], null);
        this.savePasswordGroup.append(Pica.strings[117], null);
        this.savePasswordGroup.append(Pica.strings[118], null);
        int index = 0;
        // Maps Pica.viewMode 4, 5, 6, 9 to choices 0 to 3. Any other view mode leaves choice 0
        // selected.
        switch (Pica.viewMode) {
            case 4: {
                index = 0;
                break;
            }
            case 5: {
                index = 1;
                break;
            }
            case 6: {
                index = 2;
                break;
            }
            case 9: {
                index = 3;
            }
        }
        AccountForm.selectedStatusIndex = index;
        this.savePasswordGroup.setSelectedIndex(index, true);
        this.append(this.savePasswordGroup);
        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
        Pica.display.setCurrent(this);
    }

    /**
     * Creating the store on open means the first run finds zero records and keeps the current
     * value. Any read error is swallowed, and the finally block closes the store either way.
     */
    private static void loadIdentifier() {
        RecordStore recordStore = null;
        try {
            if ((recordStore = RecordStore.openRecordStore("identifier", true)) != null && recordStore.getNumRecords() > 0) {
                byte[] record = recordStore.getRecord(1);
                DataInputStream dataInputStream;
                AccountForm.storedIdentifier = (dataInputStream = new DataInputStream(new ByteArrayInputStream(record))).readUTF();
                dataInputStream.close();
            }
        }
        catch (Exception e) {
            // empty catch block
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception e) {
                    // empty catch block
                }
            }
        }
    }

    /**
     * Keeps at most one record. Record 1 is overwritten when it exists, otherwise the first record
     * is added. Failures are dropped silently.
     */
    private static void saveIdentifier() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(AccountForm.storedIdentifier);
            byte[] data = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            RecordStore recordStore = RecordStore.openRecordStore("identifier", true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Loads the last signed-in address from record 1. An empty or unreadable store leaves
     * accountEmail unchanged.
     */
    private void loadLoginAccount() {
        RecordStore recordStore = null;
        try {
            if ((recordStore = RecordStore.openRecordStore("loginaccount", true)) != null && recordStore.getNumRecords() > 0) {
                byte[] record = recordStore.getRecord(1);
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                this.accountEmail = dataInputStream.readUTF();
                dataInputStream.close();
            }
        }
        catch (Exception e) {
            // empty catch block
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception e) {
                    // empty catch block
                }
            }
        }
    }

    /**
     * Record 1 layout: signInFlag, domainIndex, savePasswordFlag, autoLoginFlag as ints; address,
     * sessionToken, secondaryToken, the two "true"/"false" flags as UTF; three Pica counters as
     * ints; then optionally a UTF password. An encrypted password may sit in record 2.
     */
    private void loadAccountRecord(boolean initial) {
        RecordStore recordStore = null;
        String storeName = this.accountEmail;
        // RecordStore names are limited to 32 characters, so long addresses share a store with any
        // address having the same first 32 characters.
        if (storeName != null && storeName.length() > 32) {
            storeName = storeName.substring(0, 32);
        }
        try {
            // A null accountEmail throws here and lands in the catch, which resets the defaults.
            // An empty one skips loading altogether.
            if (!storeName.equals("")) {
                if ((recordStore = RecordStore.openRecordStore(storeName, true)) != null && recordStore.getNumRecords() > 0) {
                    byte[] record = recordStore.getRecord(1);
                    DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                    this.signInFlag = dataInputStream.readInt();
                    // When not initial the stored index is read and discarded, so the domain the
                    // user just picked survives the reload.
                    if (initial) {
                        this.domainIndex = dataInputStream.readInt();
                    } else {
                        dataInputStream.readInt();
                    }
                    this.savePasswordFlag = dataInputStream.readInt();
                    this.autoLoginFlag = dataInputStream.readInt();
                    this.accountEmail = dataInputStream.readUTF();
                    if (initial) {
                        // If the address has none of the known endings, or its ending disagrees
                        // with the stored index, the free-form index 5 is used. For example, a
                        // stored address ending in the second suffix with index 0 switches to 5,
                        // so the field shows the full address.
                        if (!(this.accountEmail.endsWith("@hotmail.com") || this.accountEmail.endsWith("@msn.com") || this.accountEmail.endsWith("@msn.cn") || this.accountEmail.endsWith("@live.cn") || this.accountEmail.endsWith("@live.com") || this.accountEmail.endsWith("@live.hk"))) {
                            if (this.domainIndex != this.emailSuffixes.length - 1) {
                                this.domainIndex = this.emailSuffixes.length - 1;
                            }
                        } else if (this.accountEmail.endsWith("@hotmail.com") && this.domainIndex != 0) {
                            this.domainIndex = this.emailSuffixes.length - 1;
                        } else if (this.accountEmail.endsWith("@msn.com") && this.domainIndex != 1) {
                            this.domainIndex = this.emailSuffixes.length - 1;
                        } else if (this.accountEmail.endsWith("@msn.cn") && this.domainIndex != 2) {
                            this.domainIndex = this.emailSuffixes.length - 1;
                        } else if (this.accountEmail.endsWith("@live.com") && this.domainIndex != 3) {
                            this.domainIndex = this.emailSuffixes.length - 1;
                        } else if (this.accountEmail.endsWith("@live.cn") && this.domainIndex != 4) {
                            this.domainIndex = this.emailSuffixes.length - 1;
                        }
                    }
                    AccountForm.sessionToken = dataInputStream.readUTF();
                    AccountForm.secondaryToken = dataInputStream.readUTF();
                    this.savePassword = AccountForm.parseFlag(dataInputStream.readUTF());
                    this.autoSignIn = AccountForm.parseFlag(dataInputStream.readUTF());
                    // a saved password sits either in an encoded second record or at the end of the first
                    if (initial && this.savePasswordFlag == 0 && recordStore.getNumRecords() > 1) {
                        byte[] decoded = CipherUtil.decrypt(recordStore.getRecord(2), CipherUtil.key);
                        this.password = new String(decoded);
                    } else if (!initial || this.savePasswordFlag != 0 || recordStore.getNumRecords() > 1) {
                        this.password = initial ? "" : this.passwordField.getString();
                    }
                    // The counters are restored into Pica's statics, overwriting whatever values
                    // they held.
                    Pica.idleCount = dataInputStream.readInt();
                    Pica.busyCount = dataInputStream.readInt();
                    Pica.tickCount = dataInputStream.readInt();
                    // Covers the layout where the password is stored in plain UTF at the end of
                    // record 1 instead of in record 2.
                    if (initial && this.savePasswordFlag == 0 && recordStore.getNumRecords() <= 1) {
                        this.password = dataInputStream.readUTF();
                        if (this.password == null) {
                            this.password = "";
                        }
                    }
                    dataInputStream.close();
                } else {
                    AccountForm.sessionToken = null;
                    this.autoSignIn = true;
                    this.savePassword = true;
                    this.password = initial ? "" : this.passwordField.getString();
                }
            }
        }
        catch (Exception e) {
            AccountForm.sessionToken = null;
            this.autoSignIn = true;
            this.savePassword = true;
            this.password = initial ? "" : this.passwordField.getString();
            this.domainIndex = 0;
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception e) {
                    // empty catch block
                }
            }
        }
    }

    /**
     * Records the full address that was signed in. loadLoginAccount reads it back into
     * accountEmail on the next mode 8 build.
     */
    public final void saveLoginAccount() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(this.accountName);
            byte[] data = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            RecordStore recordStore = RecordStore.openRecordStore("loginaccount", true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Rebuilds the store from scratch so the settings land in record 1 and the optional password
     * in record 2, the IDs loadAccountRecord reads. The store is named after accountEmail, while
     * the address written inside is accountName.
     */
    public final void saveAccountRecord() {
        RecordStore recordStore = null;
        try {
            String storeName = this.accountEmail;
            if (storeName.length() > 32) {
                storeName = storeName.substring(0, 32);
            }
            RecordStore.deleteRecordStore(storeName);
            recordStore = RecordStore.openRecordStore(storeName, true);
            // If records survive the first delete, the store is closed, deleted and reopened again
            // so the new records still get IDs 1 and 2.
            if (recordStore.getNumRecords() > 0) {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore(storeName);
                recordStore = RecordStore.openRecordStore(storeName, true);
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // Checkbox states are stored as 0 for ticked and -1 for unticked, the same encoding
            // the load path compares against 0.
            dataOutputStream.writeInt(this.stateGroup.isSelected(0) ? 0 : -1);
            dataOutputStream.writeInt(this.domainIndex);
            dataOutputStream.writeInt(this.savePasswordGroup.isSelected(0) ? 0 : -1);
            dataOutputStream.writeInt(this.autoLoginGroup.isSelected(0) ? 0 : -1);
            dataOutputStream.writeUTF(this.accountName);
            dataOutputStream.writeUTF(AccountForm.sessionToken);
            dataOutputStream.writeUTF(AccountForm.secondaryToken);
            dataOutputStream.writeUTF(this.savePassword ? "true" : "false");
            dataOutputStream.writeUTF(this.autoSignIn ? "true" : "false");
            dataOutputStream.writeInt(Pica.idleCount);
            dataOutputStream.writeInt(Pica.busyCount);
            dataOutputStream.writeInt(Pica.tickCount);
            byte[] data = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            recordStore.addRecord(data, 0, data.length);
            // The password is kept only when the save box is ticked, passed through
            // CipherUtil.encrypt with CipherUtil.key, as record 2.
            if (this.savePasswordGroup.isSelected(0)) {
                byte[] encoded = CipherUtil.encrypt(this.password.getBytes(), CipherUtil.key);
                recordStore.addRecord(encoded, 0, encoded.length);
            }
        }
        catch (Exception e) {
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * Only the exact string "true" gives true. Any other text, including "TRUE", gives false.
     */
    private static boolean parseFlag(String value) {
        if (value.equals("true")) {
            return true;
        }
        return false;
    }

    /**
     * Resets the login and UI globals, creates a new LoadingScreen, a new ContactController, and a
     * new LoaderThread built on that controller, then starts the thread. With false, the old
     * session's queue is carried over to the new session before it starts. Any exception is
     * swallowed.
     */
    public static void connect(boolean clearTimer) {
        try {
            Pica.loadLoginAd();
            Pica.isConnecting = true;
            Pica.isReady = false;
            Pica.pageType = 1;
            Pica.pageSize = 8;
            Pica.loginDone = false;
            Pica.exitRequested = false;
            Pica.adShown = false;
            Pica.needsRefresh = false;
            Pica.dirty = false;
            Pica.wantsSound = false;
            Pica.viewMode = 4;
            Pica.lastInput = "";
            Pica.lastSender = "";
            Pica.lastCommand = "";
            Pica.isBusy = false;
            Pica.isLoaded = false;
            AccountForm.pendingAccount = null;
            Pica.usePhoneNumber = false;
            Pica.worker = null;
            Pica.worker = new LoadingScreen();
            Pica.sender = new ContactController();
            Pica.isLocked = false;
            Pica.isSending = false;
            Vector vector = null;
            // The queue must be read before Pica.session is replaced, because it is taken from the
            // old session object.
            if (!clearTimer) {
                vector = Pica.session.queue;
            }
            Pica.session = null;
            Pica.session = new LoaderThread(Pica.sender);
            if (!clearTimer) {
                Pica.session.queue = vector;
            }
            Pica.session.start();
        }
        catch (Exception e) {
        }
    }

    /**
     * Mode 0, used by the four-argument constructor, never dispatches.
     */
    public final void commandAction(Command command, Displayable displayable) {
        this.commandLabel = command.getLabel();
        if (this.mode > 0) {
            this.dispatchCommand();
        }
    }

    /**
     * Live validation, only on the mode 8 login screen. Editing the account checks the name,
     * switching the popup reshapes the form, and the two checkboxes enforce that auto-login
     * requires save-password.
     */
    public final void itemStateChanged(Item item) {
        if (this.mode == 8) {
            try {
                if (item == this.accountField) {
                    String text = this.accountField.getString();
                    // Indexes 0 to 2 take only a plain name up to 64 characters. Longer indexes
                    // accept an address whose local part and host are checked separately.
                    if (this.domainGroup.getSelectedIndex() <= 2) {
                        if (Pica.isValidUserName(text) && text.length() <= 64) return;
                        AccountForm.showAlert(Pica.strings[3], 1, this);
                        return;
                    }
                    // Rejects an '@' after position 64, a text without a proper '@' that exceeds
                    // 64 characters, or any name Pica.isValidUserName refuses. The host check
                    // below still runs after this alert.
                    if (text.indexOf("@") > 64 || text.indexOf("@") <= 0 && text.length() > 64 || !Pica.isValidUserName(text)) {
                        AccountForm.showAlert(Pica.strings[3], 1, this);
                    }
                    String host = "";
                    if (text.indexOf('@') >= 0) {
                        // Stores the local part in accountName as a side effect. handleFormCommand
                        // overwrites it from the field before signing in.
                        this.accountName = text.substring(0, text.indexOf('@'));
                        if (text.length() > this.accountName.length() + 1) {
                            host = text.substring(text.indexOf('@') + 1);
                        }
                    }
                    // A host part longer than 48 characters raises the same invalid-name alert.
                    // For example "a@" followed by 49 characters is rejected.
                    if (host.length() <= 48) return;
                    AccountForm.showAlert(Pica.strings[3], 1, Pica.display.getCurrent());
                    return;
                }
                // Every popup change clears the fields first. Returning to the original index then
                // reloads the stored values with initial true, restoring the saved domain,
                // address, password and ticks.
                if (item == this.domainGroup) {
                    this.clearFields();
                    this.domainIndex = this.domainGroup.getSelectedIndex();
                    if (this.originalDomainIndex == this.domainIndex) {
                        this.loadLoginAccount();
                        this.loadAccountRecord(true);
                        this.domainGroup.setSelectedIndex(this.domainIndex, true);
                        if (this.domainIndex < this.domainNames.length) {
                            if (this.originalAccount != null && this.originalAccount.length() != 0) {
                                if (this.originalAccount.indexOf("@") >= 0) {
                                    this.accountField.setString(this.originalAccount.substring(0, this.originalAccount.indexOf("@")));
                                } else {
                                    this.accountField.setString(this.originalAccount);
                                }
                            }
                        } else {
                            this.accountField.setString(this.originalAccount);
                        }
                        if (this.savePasswordFlag == 0) {
                            this.passwordField.setString(this.password);
                        }
                        this.autoLoginGroup.setSelectedIndex(0, this.autoLoginFlag == 0);
                        this.stateGroup.setSelectedIndex(0, this.signInFlag == 0);
                        this.savePasswordGroup.setSelectedIndex(0, this.savePasswordFlag == 0);
                    }
                    // Position 2 holds suffixItem only while a fixed suffix is chosen. It is
                    // inserted or deleted here so that check stays accurate.
                    Item suffixSlot = this.get(2);
                    if (this.domainIndex < this.domainNames.length) {
                        this.accountField.setLabel(Pica.strings[25]);
                        if (!(suffixSlot instanceof StringItem)) {
                            this.insert(2, this.suffixItem);
                        }
                        this.suffixItem.setText(this.emailSuffixes[this.domainIndex]);
                        return;
                    }
                    this.accountField.setLabel(Pica.strings[26]);
                    if (suffixSlot instanceof StringItem) {
                        this.delete(2);
                    }
                    return;
                }
                // Unticking save-password also unticks auto-login. Ticking it shows the info
                // notice, which returns to this form.
                if (item == this.savePasswordGroup) {
                    if (this.savePasswordGroup.isSelected(0)) {
                        new AccountForm(Pica.strings[46], this.infoText, this);
                        return;
                    }
                    this.autoLoginGroup.setSelectedIndex(0, false);
                    return;
                }
                // Ticking auto-login forces save-password on, and shows the notice if
                // save-password was off.
                if (item != this.autoLoginGroup) return;
                if (this.autoLoginGroup.isSelected(0)) {
                    if (!this.savePasswordGroup.isSelected(0)) {
                        new AccountForm(Pica.strings[46], this.infoText, this);
                    }
                    this.savePasswordGroup.setSelectedIndex(0, true);
                }
                return;
            }
            catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Resets the stored state's view as well: signInFlag goes back to the Pica.confirmFlag
     * default.
     */
    private void clearFields() {
        this.accountField.setString("");
        this.passwordField.setString("");
        this.savePasswordGroup.setSelectedIndex(0, false);
        this.autoLoginGroup.setSelectedIndex(0, false);
        this.signInFlag = Pica.confirmFlag.equals("YES") ? 0 : -1;
        this.stateGroup.setSelectedIndex(0, this.signInFlag == 0);
    }

    /**
     * timeout 1 gives an error alert and 0 an info alert, both with the device's default timeout.
     * Any other value is an info alert shown for that many milliseconds, e.g. 3000. next becomes
     * current once the alert is dismissed.
     */
    public static void showAlert(String text, int timeout, Displayable next) {
        Alert alert = null;
        alert = timeout == 1 ? new Alert(Pica.strings[98], text, null, AlertType.ERROR) : new Alert(Pica.strings[35], text, null, AlertType.INFO);
        if (timeout != 1 && timeout != 0) {
            alert.setTimeout(timeout);
        }
        Pica.display.setCurrent(alert, next);
    }

    /**
     * Modes 21, 22 and 23 have no builder and are reached only through the message constructor
     * that takes a mode.
     */
    private void dispatchCommand() {
        switch (this.mode) {
            case 7: {
                Pica.display.setCurrent(this.returnScreen);
                return;
            }
            case 8: {
                this.handleFormCommand();
                return;
            }
            case 26: {
                this.handleRegisterCommand();
                return;
            }
            case 27: {
                this.handleLoginCommand();
                return;
            }
            case 9: {
                this.handleRetryCommand();
                return;
            }
            case 18: {
                this.handleProfileCommand();
                return;
            }
            case 19: {
                this.handleStatusCommand();
                return;
            }
            case 20: {
                this.handleAcceptCommand();
                return;
            }
            case 11: {
                this.handleExitCommand();
                return;
            }
            case 16: {
                this.handleContactCommand();
                return;
            }
            case 17: {
                this.handleContactCommand();
                return;
            }
            case 29: {
                this.handleFieldCommand(0);
                return;
            }
            case 30: {
                this.handleFieldCommand(1);
                return;
            }
            case 13: {
                AccountForm.handleImageCommand(1);
                return;
            }
            case 14: {
                AccountForm.handleImageCommand(2);
                return;
            }
            case 15: {
                AccountForm.handleImageCommand(3);
                return;
            }
            case 22: {
                this.handleAddCommand();
                return;
            }
            case 21: {
                this.handleMessageCommand();
                return;
            }
            case 24: {
                this.handleSignInCommand();
                return;
            }
            case 23: {
                this.handleCancelCommand();
                return;
            }
            case 25: {
                this.handleOkCommand();
                return;
            }
            case 31: {
                this.handleOpenCommand();
                return;
            }
            case 32: {
                this.handleProfileSaveCommand();
                return;
            }
        }
    }

    /**
     * Mode 27 confirmation. OK shows the loading screen and registers the account on a background
     * thread so the UI thread is not blocked. The other command returns to Pica.previousScreen.
     */
    private void handleLoginCommand() {
        if (this.commandLabel.equals(Pica.strings[40])) {
            try {
                AccountForm.loadIdentifier();
                if (Pica.worker == null) {
                    Pica.worker = new LoadingScreen();
                }
                if (Pica.sender != null) {
                    // State 6 is written only if a sender exists. Pica.worker, by contrast, is
                    // created when missing because it is shown next.
                    Pica.sender.state = 6;
                }
                Pica.display.setCurrent(Pica.worker);
                Pica.worker.setScreenState(10, Pica.display.getCurrent());
                Pica.worker.startThread();
                new Thread(){

                    public final void run() {
                        // Every path through the body sets running to false, so the loop body runs
                        // once. Each continue just re-checks the condition and exits.
                        boolean running = true;
                        while (running) {
                            try {
                                // The identifier parameter is added only when one was stored.
                                String query = storedIdentifier.length() > 0 ? new StringBuffer().append("msnid=").append(loginName).append("&password=").append(loginPassword).append("&version=").append(clientVersion).append("&identifier=").append(storedIdentifier).toString() : new StringBuffer().append("msnid=").append(loginName).append("&password=").append(loginPassword).append("&version=").append(clientVersion).toString();
                                String dispatch = NetworkUtils.sendRequest(registrationHost, "/regdisp", new StringBuffer().append("version=").append(clientVersion).toString(), Pica.loginScreen.stateGroup.isSelected(0));
                                if (dispatch == null || dispatch.length() == 0) {
                                    new Exception();
                                }
                                // If the reply starts with neither expected prefix, the dispatch
                                // request is sent again, and once more if the second reply also
                                // fails.
                                if (!dispatch.startsWith("GETMOBILEURL=") && !dispatch.startsWith("REGURL=") && !(dispatch = NetworkUtils.sendRequest(registrationHost, "/regdisp", new StringBuffer().append("version=").append(clientVersion).toString(), Pica.loginScreen.stateGroup.isSelected(0))).startsWith("GETMOBILEURL=") && !dispatch.startsWith("REGURL=")) {
                                    dispatch = NetworkUtils.sendRequest(registrationHost, "/regdisp", new StringBuffer().append("version=").append(clientVersion).toString(), Pica.loginScreen.stateGroup.isSelected(0));
                                }
                                String mobileUrl = "";
                                String registerUrl;
                                // Expected forms are "GETMOBILEURL=<url>||REGURL=<url>" or
                                // "REGURL=<url>". The prefix lengths are skipped to cut out each
                                // URL.
                                if (dispatch.indexOf("||") != -1) {
                                    int separator = dispatch.indexOf("||");
                                    mobileUrl = dispatch.substring("GETMOBILEURL=".length(), separator);
                                    registerUrl = dispatch.substring(separator + "||".length() + "REGURL=".length());
                                } else {
                                    registerUrl = dispatch.substring("REGURL=".length());
                                }
                                String telephone = "";
                                if (mobileUrl.length() > 0) {
                                    String mobileAddress = mobileUrl.substring(7);
                                    int slash = mobileAddress.indexOf('/');
                                    String mobileHost = mobileAddress.substring(0, slash);
                                    String mobilePath = mobileAddress.substring(slash);
                                    String mobileReply;
                                    try {
                                        mobileReply = NetworkUtils.sendRequest(mobileHost, mobilePath, null, Pica.loginScreen.stateGroup.isSelected(0));
                                    }
                                    catch (Exception e) {
                                        mobileReply = null;
                                    }
                                    String lowerReply;
                                    // The reply is lowercased before searching for "mobile=". The
                                    // number is then taken from just after that prefix's length at
                                    // the start of the text.
                                    if (mobileReply != null && mobileReply.length() != 0 && (lowerReply = mobileReply.toLowerCase()).indexOf("mobile=") != -1) {
                                        telephone = lowerReply.substring("mobile=".length());
                                    }
                                }
                                String registerAddress = registerUrl.substring(7);
                                int slash = registerAddress.indexOf('/');
                                String registerHost = registerAddress.substring(0, slash);
                                String registerPath = registerAddress.substring(slash);
                                if (telephone.length() > 0) {
                                    query = new StringBuffer().append(query).append("&telephone=").append(telephone).toString();
                                }
                                String reply;
                                // The registration reply is read as
                                // "resultcode=<code>;DESC=<message>". For example
                                // "resultcode=3000;DESC=ok" yields code "3000" and message "ok".
                                if ((reply = NetworkUtils.sendRequest(registerHost, registerPath, new StringBuffer().append(query).append("&source=").append(Pica.appSource).toString(), Pica.loginScreen.stateGroup.isSelected(0))) != null && reply.length() != 0 && reply.indexOf(";DESC=") != -1) {
                                    serverMessage = reply.substring(reply.indexOf(";DESC=") + 6);
                                    String resultCode = reply.substring("resultcode=".length(), reply.indexOf(";DESC="));
                                    // Any code other than 3000 shows the server's message and
                                    // returns to the login screen.
                                    if (!resultCode.equals("3000")) {
                                        AccountForm.showAlert(serverMessage, 3000, Pica.loginScreen);
                                        running = false;
                                        continue;
                                    }
                                    // On success the new account is copied into the login screen.
                                    // Popup index 2 is selected and suffixItem is restored at
                                    // position 2 with the same suffix the mode 24 form showed.
                                    Pica.loginScreen.accountField.setString(loginName);
                                    Pica.loginScreen.passwordField.setString(loginPassword);
                                    Pica.loginScreen.updateCommands();
                                    Pica.loginScreen.domainGroup.setSelectedIndex(2, true);
                                    Pica.loginScreen.domainIndex = 2;
                                    Item item = Pica.loginScreen.get(2);
                                    Pica.loginScreen.accountField.setLabel(Pica.strings[25]);
                                    if (!(item instanceof StringItem)) {
                                        Pica.loginScreen.insert(2, Pica.loginScreen.suffixItem);
                                    }
                                    Pica.loginScreen.suffixItem.setText("@msn.cn");
                                    running = false;
                                    // Opens the mode 26 info screen with serverMessage. Its OK
                                    // signs in through handleRegisterCommand.
                                    new AccountForm(Pica.strings[35], 26);
                                    continue;
                                }
                                AccountForm.showAlert(Pica.strings[228], 3000, Pica.loginScreen);
                                running = false;
                            }
                            catch (Exception e) {
                                AccountForm.showAlert(Pica.strings[228], 3000, Pica.loginScreen);
                                running = false;
                            }
                        }
                    }
                }
                .start();
            }
            catch (Exception e) {
                // empty catch block
            }
        } else if (this.commandLabel.equals(Pica.strings[41])) {
            Pica.display.setCurrent(Pica.previousScreen);
        }
    }

    /**
     * Mode 9. The OK-type command starts a fresh connection, the BACK one returns to the login
     * screen.
     */
    private void handleRetryCommand() {
        if (this.commandLabel.equals(Pica.strings[40])) {
            AccountForm.connect(true);
            return;
        }
        if (this.commandLabel.equals(Pica.strings[41])) {
            Pica.display.setCurrent(Pica.loginScreen);
            return;
        }
    }

    /**
     * Remembers the current screen so that further invite or error screens can return to it.
     */
    private void handleAcceptCommand() {
        Pica.previousScreen = Pica.display.getCurrent();
        if (this.commandLabel.equals(Pica.strings[0])) {
            try {
                switch (this.savePasswordGroup.getSelectedIndex()) {
                    case 0: {
                        AccountForm.acceptInvite("accept", this.inviteAccount);
                        break;
                    }
                    case 1: {
                        AccountForm.acceptInvite("deny", this.inviteAccount);
                        break;
                    }
                }
            }
            catch (Exception e) {
                // empty catch block
            }
            return;
        }
        new AccountForm(Pica.strings[139], "", Pica.previousScreen);
    }

    /**
     * Mode 21. If dialling pendingEntry fails, a message naming it is shown and leads back to
     * returnScreen.
     */
    private void handleMessageCommand() {
        if (this.commandLabel.equals(Pica.strings[0])) {
            try {
                Pica.instance.dialPhone(this.pendingEntry);
            }
            catch (Exception e) {
                new AccountForm(Pica.strings[35], new StringBuffer().append(Pica.strings[215]).append(this.pendingEntry).toString(), this.returnScreen);
                return;
            }
            Pica.display.setCurrent(this.returnScreen);
            return;
        }
        Pica.display.setCurrent(this.returnScreen);
    }

    private void handleAddCommand() {
        if (this.commandLabel.equals(Pica.strings[0])) {
            String url = this.pendingEntry;
            // Inserts the login name right after the 12-character marker "MSNUSERNAME=". For
            // example "p?MSNUSERNAME=&q" with name "bob" becomes "p?MSNUSERNAME=bob&q". Only the
            // first occurrence is filled.
            if (url.indexOf("MSNUSERNAME=") != -1) {
                url = new StringBuffer().append(url.substring(0, url.indexOf("MSNUSERNAME=") + 12)).append(Pica.loginScreen.accountName).append(url.substring(url.indexOf("MSNUSERNAME=") + 12)).toString();
            }
            try {
                Pica.instance.openUrl(url);
            }
            catch (Exception e) {
                new AccountForm(Pica.strings[35], new StringBuffer().append(Pica.strings[214]).append(url).toString(), Pica.display.getCurrent());
                return;
            }
            Pica.display.setCurrent(Pica.statusBar);
            return;
        }
        Pica.display.setCurrent(this.returnScreen);
    }

    private void handleCancelCommand() {
        if (this.commandLabel.equals(Pica.strings[1])) {
            Pica.display.setCurrent(Pica.statusBar);
            return;
        }
    }

    private void handleOkCommand() {
        if (this.commandLabel.equals(Pica.strings[0])) {
            Pica.display.setCurrent(Pica.statusBar);
            return;
        }
    }

    /**
     * The fields are copied and the identifier saved before the label check, so they happen for
     * any command on the mode 26 screen.
     */
    private void handleRegisterCommand() {
        Pica.loginScreen.accountField.setString(loginName);
        Pica.loginScreen.passwordField.setString(loginPassword);
        // The first successful registration becomes the stored identifier, the name plus the fixed
        // suffix the registration form used.
        if (storedIdentifier.length() == 0) {
            storedIdentifier = new StringBuffer().append(loginName).append("@msn.cn").toString();
            AccountForm.saveIdentifier();
        }
        if (this.commandLabel.equals(Pica.strings[0])) {
            // autoRetry lets handleFormCommand connect without a session token. Passing the login
            // screen's addCommand, whose label is Pica.strings[33] after the success path ran
            // updateCommands, replays its sign-in command.
            autoRetry = true;
            Pica.loginScreen.commandAction(Pica.loginScreen.addCommand, Pica.loginScreen);
            return;
        }
    }

    /**
     * Mode 24. Cancel returns to the login screen. Any other command validates the entries and
     * opens the mode 27 confirmation.
     */
    private void handleSignInCommand() {
        if (this.commandLabel.equals(Pica.strings[1])) {
            Pica.display.setCurrent(Pica.loginScreen);
            return;
        }
        loginName = this.accountField.getString();
        loginPassword = this.passwordField.getString();
        if (loginName == null || loginName.length() == 0 || loginPassword == null || loginPassword.length() == 0) {
            new AccountForm(Pica.strings[35], Pica.strings[36], this, Pica.logoImage);
            return;
        }
        // The name must pass isValidUserName, be 3 to 62 characters and start with an ASCII
        // letter. The password must be at least 6 printable characters.
        if (!Pica.isValidUserName(loginName) || !Pica.isPrintable(loginPassword) || loginName.length() > 62 || loginName.length() < 3 || loginPassword.length() < 6 || !Pica.isAsciiLetter(loginName.charAt(0))) {
            new AccountForm(Pica.strings[35], Pica.strings[227], this, Pica.logoImage);
            return;
        }
        Pica.previousScreen = Pica.display.getCurrent();
        new AccountForm(Pica.strings[38], 27);
    }

    /**
     * Sends the answer for the head invitation, then removes it. Either the next invitation is
     * shown as a new mode 20 form, or, when none remain, forceReload is set and the status bar is
     * shown.
     */
    private static void acceptInvite(String action, String account) {
        try {
            Pica.session.respond(action, account);
            Pica.pendingEvents.removeElementAt(0);
            if (Pica.pendingEvents.isEmpty()) {
                Pica.forceReload = true;
                Pica.display.setCurrent(Pica.statusBar);
            } else {
                new AccountForm(Pica.strings[101], 20);
            }
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Choices 0 to 3 map to the presence texts "", "busy", "away" and "iv", the inverse of
     * buildStatusForm's mapping.
     */
    private void handleStatusCommand() {
        if (this.commandLabel.equals(Pica.strings[0])) {
            try {
                switch (this.savePasswordGroup.getSelectedIndex()) {
                    case 0: {
                        Pica.pendingText = "";
                        break;
                    }
                    case 1: {
                        Pica.pendingText = "busy";
                        break;
                    }
                    case 2: {
                        Pica.pendingText = "away";
                        break;
                    }
                    case 3: {
                        Pica.pendingText = "iv";
                    }
                }
                // Choosing the status already shown just returns to the status bar without
                // contacting the server.
                if (AccountForm.selectedStatusIndex == this.savePasswordGroup.getSelectedIndex()) {
                    Pica.display.setCurrent(Pica.statusBar);
                    return;
                }
                Pica.session.setPresence(Pica.lastInput, Pica.pendingText);
                Pica.worker.setScreenState(7, Pica.display.getCurrent());
                Pica.worker.startThread();
                Pica.display.setCurrent(Pica.worker);
            }
            catch (Exception e) {
                // empty catch block
            }
            return;
        }
        Pica.display.setCurrent(Pica.statusBar);
    }

    /**
     * Mode 18. The two flags are saved to the account record first, then the nickname is sent only
     * if it differs from Pica.lastInput.
     */
    private void handleProfileCommand() {
        if (this.commandLabel.equals(Pica.strings[0])) {
            Pica.loginScreen.savePassword = this.savePasswordGroup.isSelected(0);
            Pica.loginScreen.autoSignIn = this.domainGroup.isSelected(0);
            Pica.loginScreen.saveAccountRecord();
            try {
                String nick = this.accountField.getString();
                if (!Pica.lastInput.equals(nick)) {
                    // An emptied nickname falls back to the account name.
                    if (nick.length() == 0) {
                        nick = Pica.loginScreen.accountName;
                    }
                    Pica.session.setNick(nick);
                    Pica.worker.setScreenState(7, Pica.display.getCurrent());
                    Pica.worker.startThread();
                    Pica.display.setCurrent(Pica.worker);
                } else {
                    Pica.display.setCurrent(Pica.statusBar);
                }
            }
            catch (Exception e) {
                // empty catch block
            }
            return;
        }
        Pica.display.setCurrent(Pica.statusBar);
    }

    /**
     * Modes 16 and 17 share validation. 16 opens a chat with the address and 17 sends an
     * add-contact request. The contact id is the address with '@' turned into '%', then "@" and
     * domain.
     */
    private void handleContactCommand() {
        if (this.commandLabel.equals(Pica.strings[0])) {
            String localPart = "";
            String host = "";
            String address = this.accountField.getString();
            String contactId = new StringBuffer().append(address.replace('@', '%')).append("@").append(AccountForm.domain).toString();
            ListItem listItem = Pica.historyStack.findContact(contactId);
            if (address.indexOf('@') >= 0) {
                localPart = address.substring(0, address.indexOf('@'));
                if (address.length() > localPart.length() + 1) {
                    host = address.substring(address.indexOf('@') + 1);
                }
            }
            // An empty entry and the user's own account are rejected before the format check.
            if (address.length() == 0) {
                AccountForm.showAlert(Pica.strings[3], 1, this);
                return;
            }
            if (Pica.loginScreen.accountName.equals(address)) {
                if (this.mode == 16) {
                    AccountForm.showAlert(Pica.strings[4], 3000, this);
                } else {
                    AccountForm.showAlert(Pica.strings[5], 3000, this);
                }
                return;
            }
            // Requires a non-empty local part of up to 64 characters, a non-empty host of up to
            // 48, a '.' after the first character, and a name accepted by isValidUserName.
            if (Pica.isValidUserName(address) && localPart.length() <= 64 && host.length() <= 48 && localPart.length() != 0 && host.length() > 0 && address.indexOf(".") > 0) {
                if (this.mode == 16) {
                    // An unknown address gets a temporary ListItem for the chat. Known contacts
                    // with icon kinds 7 or 8 get an alert instead of a chat.
                    if (listItem == null) {
                        ListItem newItem = new ListItem(contactId, "", "", "", address, "", (byte)4, (byte)1);
                        newItem.label = MainCanvas.truncateText(address, MainCanvas.ALIGN_CENTER);
                        Pica.display.setCurrent(new ChatTextBox(new StringBuffer().append(Pica.strings[7]).append(address).toString(), contactId, null, this, newItem));
                    } else if (listItem.iconKind == 7) {
                        AccountForm.showAlert(Pica.strings[8], 3000, Pica.statusBar);
                    } else if (listItem.iconKind == 8) {
                        AccountForm.showAlert(Pica.strings[9], 3000, Pica.statusBar);
                    } else {
                        String chatId = new StringBuffer().append(address.replace('@', '%')).append("@").append(AccountForm.domain).toString();
                        Pica.display.setCurrent(new ChatTextBox(new StringBuffer().append(Pica.strings[7]).append(listItem.label).toString(), chatId, null, this, listItem));
                    }
                    return;
                }
                // Adding is allowed for a new address, or for one found in a kind 1 group at level
                // 1. Other known contacts fall through to the "already present" alert.
                if (listItem == null || listItem != null && Pica.historyStack.groupOf(listItem).kind == 1 && listItem.level == 1) {
                    try {
                        Pica.session.addContact(contactId);
                        Pica.worker.setScreenState(3, Pica.display.getCurrent());
                        Pica.display.setCurrent(Pica.worker);
                        Pica.worker.startThread();
                    }
                    catch (Exception e) {
                        AccountForm.showAlert(Pica.strings[10], 3000, Pica.statusBar);
                    }
                    return;
                }
                ItemView itemView;
                if ((itemView = Pica.historyStack.groupOf(listItem)) != null) {
                    if (itemView.kind == 2) {
                        AccountForm.showAlert(Pica.strings[11], 3000, this);
                    } else if (itemView.kind == 1 && listItem.level == 0) {
                        AccountForm.showAlert(Pica.strings[11], 3000, this);
                    } else if (itemView.kind == 4) {
                        AccountForm.showAlert(Pica.strings[11], 3000, this);
                    } else if (itemView.kind == 3) {
                        AccountForm.showAlert(Pica.strings[11], 3000, this);
                        return;
                    }
                }
                return;
            }
            AccountForm.showAlert(Pica.strings[3], 1, this);
            return;
        }
        Pica.display.setCurrent(Pica.statusBar);
    }

    /**
     * Steps through the three notices. A missing or empty next notice instead wakes the thread
     * waiting on the session's monitor and shows the loading screen.
     */
    private static void handleImageCommand(int step) {
        if (step == 1) {
            if (Pica.session.noticeTwo != null && Pica.session.noticeTwo.length() > 0) {
                new AccountForm(Pica.strings[44], 14);
            } else {
                LoaderThread loaderThread = Pica.session;
                synchronized (loaderThread) {
                    Pica.session.notify();
                }
                Pica.display.setCurrent(Pica.worker);
                Pica.worker.startThread();
            }
            return;
        }
        if (step == 2) {
            if (Pica.session.noticeThree != null && Pica.session.noticeThree.length() > 0) {
                new AccountForm(Pica.strings[44], 15);
            } else {
                LoaderThread loaderThread = Pica.session;
                synchronized (loaderThread) {
                    Pica.session.notify();
                }
                Pica.display.setCurrent(Pica.worker);
                Pica.worker.startThread();
            }
            return;
        }
        if (step == 3) {
            LoaderThread loaderThread = Pica.session;
            synchronized (loaderThread) {
                Pica.session.notify();
            }
            Pica.display.setCurrent(Pica.worker);
            Pica.worker.startThread();
            return;
        }
    }

    /**
     * Mode 11. OK opens the session's user address and then ends the MIDlet. If opening fails, a
     * message with the address is shown and the app keeps running.
     */
    private void handleExitCommand() {
        if (this.commandLabel.equals(Pica.strings[0])) {
            try {
                Pica.instance.openUrl(Pica.session.userAddress);
            }
            catch (Exception e) {
                new AccountForm(Pica.strings[35], new StringBuffer().append(Pica.strings[214]).append(Pica.session.userAddress).toString(), Pica.loginScreen);
                return;
            }
            try {
                ((MIDlet)Pica.instance).notifyDestroyed();
            }
            catch (Exception e) {
                // empty catch block
            }
            return;
        }
        // Cancel wakes the session thread waiting on its monitor and shows the loading screen,
        // like the end of the notice chain.
        if (this.commandLabel.equals(Pica.strings[1])) {
            LoaderThread loaderThread = Pica.session;
            synchronized (loaderThread) {
                Pica.session.notify();
            }
            Pica.display.setCurrent(Pica.worker);
            Pica.worker.startThread();
            return;
        }
    }

    /**
     * Labels are compared with == against the same Pica.strings objects the mode 8 commands were
     * created from, including the command replayed by handleRegisterCommand.
     */
    private void handleFormCommand() {
        if (this.commandLabel == Pica.strings[31]) {
            Pica.exitApp();
        } else if (this.commandLabel == Pica.strings[32]) {
            new AccountForm(Pica.strings[32], new StringBuffer().append("Windows Live Messenger.\nPowered by Sample Works Inc.\n").append(Pica.strings[34]).append(AccountForm.clientVersion).append("\n").append(Pica.strings[168]).append("\n").append(Pica.strings[171]).append("000-00000000").toString(), this);
        } else if (this.commandLabel == Pica.strings[33]) {
            // The name checks here match itemStateChanged's live checks, so an invalid entry is
            // caught again when the user presses sign-in.
            String text = this.accountField.getString();
            if (this.domainGroup.getSelectedIndex() <= 2) {
                if (!Pica.isValidUserName(text) || text.length() > 64) {
                    AccountForm.showAlert(Pica.strings[3], 1, this);
                    return;
                }
            } else {
                if (text.indexOf("@") > 64 || text.indexOf("@") <= 0 && text.length() > 64 || !Pica.isValidUserName(text)) {
                    AccountForm.showAlert(Pica.strings[3], 1, this);
                    return;
                }
                String host = "";
                if (text.indexOf('@') >= 0) {
                    this.accountName = text.substring(0, text.indexOf('@'));
                    if (text.length() > this.accountName.length() + 1) {
                        host = text.substring(text.indexOf('@') + 1);
                    }
                }
                if (host.length() > 48) {
                    AccountForm.showAlert(Pica.strings[3], 1, Pica.display.getCurrent());
                    return;
                }
            }
            // The local part set during validation is replaced by the whole field text before the
            // suffix is appended.
            this.accountName = this.accountField.getString();
            this.password = this.passwordField.getString();
            if (this.accountName == null || this.accountName.length() == 0 || this.password == null || this.password.length() == 0) {
                new AccountForm(Pica.strings[35], Pica.strings[36], this, Pica.logoImage);
                return;
            }
            if (!Pica.isPrintable(this.password)) {
                new AccountForm(Pica.strings[35], Pica.strings[227], this, Pica.logoImage);
                return;
            }
            // the domain the popup shows: MicroEmulator reports its change when it opens, with the old one
            this.domainIndex = this.domainGroup.getSelectedIndex();
            if (this.get(2) instanceof StringItem) {
                this.accountName = new StringBuffer().append(this.accountName).append(this.emailSuffixes[this.domainIndex]).toString();
            }
            // The final name needs an '@' after its first character. A fixed suffix supplies it,
            // while free-form entries must contain one.
            if (this.accountName.indexOf('@') <= 0) {
                AccountForm.showAlert(Pica.strings[3], 1, this);
                return;
            }
            // A changed address reloads that account's record with initial false. The chosen
            // domain and typed password are kept, and the flags and tokens are taken from the new
            // store.
            if (!this.accountEmail.equals(this.accountName)) {
                this.accountEmail = this.accountName;
                this.loadAccountRecord(false);
            }
            // A stored session token or a pending autoRetry connects at once. Otherwise the mode 9
            // notice asks first.
            if (autoRetry || sessionToken != null && sessionToken.length() != 0) {
                if (autoRetry) {
                    autoRetry = false;
                }
                AccountForm.connect(true);
            } else {
                new AccountForm(Pica.strings[38], 9);
            }
        } else if (this.commandLabel == Pica.strings[218]) {
            new AccountForm(Pica.strings[218], 24);
        }
    }

    /**
     * Requires savePasswordGroup to exist, which holds for the mode 8 form and the other modes
     * that create it.
     */
    public final boolean isSavePasswordSelected() {
        return this.savePasswordGroup.isSelected(0);
    }

    /**
     * An empty entry returns without feedback and leaves the form on screen. Otherwise the row's
     * hint and the text go to session.setGroup with the given kind.
     */
    private void handleFieldCommand(int kind) {
        if (this.commandLabel.equals(Pica.strings[0])) {
            String text;
            if ((text = this.accountField.getString()) == null || text.length() == 0) {
                return;
            }
            try {
                Pica.session.setGroup(this.sourceInfo.hint, text, kind);
                AccountForm.showAlert(Pica.strings[258], 3000, Pica.statusBar);
            }
            catch (Exception e) {
                // empty catch block
            }
            return;
        }
        Pica.display.setCurrent(Pica.statusBar);
    }

    /**
     * Mode 32. An empty entry is ignored. Otherwise Pica.savedUrl, the row's subtitle and the text
     * go to session.addMember.
     */
    private void handleProfileSaveCommand() {
        if (this.commandLabel.equals(Pica.strings[0])) {
            String text;
            if ((text = this.accountField.getString()) == null || text.length() == 0) {
                return;
            }
            try {
                Pica.session.addMember(Pica.savedUrl, this.sourceInfo.subtitle, text);
                AccountForm.showAlert(Pica.strings[258], 3000, Pica.statusBar);
            }
            catch (Exception e) {
                // empty catch block
            }
            return;
        }
        Pica.display.setCurrent(Pica.statusBar);
    }

    /**
     * Mode 31. Any command other than cancel opens the mode 17 edit form for the same row. If that
     * fails, the status bar is shown.
     */
    private void handleOpenCommand() {
        if (this.commandLabel.equals(Pica.strings[1])) {
            Pica.display.setCurrent(Pica.statusBar);
            return;
        }
        try {
            new AccountForm(Pica.strings[57], this.sourceInfo, 17);
        }
        catch (Exception e) {
            Pica.display.setCurrent(Pica.statusBar);
        }
    }

}
