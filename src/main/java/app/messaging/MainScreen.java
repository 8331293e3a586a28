/*
 * Runs the messenger's whole user interface from one canvas. A stack of byte screen ids in the
 * static items2 vector drives it: navigate pushes, pops, replaces or clears that stack, asks
 * buildScreens for the widgets of the target id and installs them. Widget and key events reach
 * handleEvent, which sends them to a per-screen handler chosen by the id on top of the stack.
 * Session and network results reach handleCommand as a command byte with an optional argument.
 * Shared state sits in static fields (settings, session, screen, entryMap) and in instance fields
 * that carry data from a builder to its handler. Page links go through loadUrl to the command
 * dispatcher, and SMS sending runs on its own thread through run.
 */
package app.messaging;

import core.AppConstants;
import core.CommandDispatcher;
import core.MessengerController;
import core.MessengerStore;
import core.RequestDispatcher;
import core.Strings;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.Contact;
import ui.Emoticons;
import ui.FormCanvas;
import ui.GridView;
import ui.ItemListPanel;
import ui.MainCanvas;
import ui.MenuPanel;
import ui.MessageReader;
import ui.WaitingPanel;
import ui.Widget;
import core.ContactTree;
import core.TextUtils;
import java.util.Date;
import javax.microedition.lcdui.TextBox;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import java.util.Calendar;

/**
* The messenger's main UI controller. It keeps the stack of screen ids
* and builds the widgets shown for each screen.
*/
public final class MainScreen extends MainCanvas implements Runnable, CommandListener
{
    private String pendingTitle;
    /**
     * Argument of the latest navigate call. Every navigate overwrites it (null when no data is
     * passed), so a builder or handler must read it before the next navigation. Each reader casts
     * it to what its caller passed: a Contact, a String message or address, or a FormCanvas.
     */
    private Object contactAddress;
    /**
     * Conversation shown on chat states 35 and 51. It is set before navigating there (commands 32,
     * list SEND_MESSAGE, record open), and cancelling the chat clears it.
     */
    private Contact activeChat;
    /**
     * Target of the text box made by createTextBox. commandAction reads it when the box's OK
     * command arrives and casts it as commandCode says.
     */
    private Object pendingData;
    /**
     * Chooses the send path in commandAction: 0 is a known contact or a conversation, 1 is a
     * contact made by MessengerController.createContact, 2 is the active chat's member list.
     */
    private byte commandCode;
    /**
     * SMS body text. This is this class's own field, separate from settings.displayName, and run
     * clears it after each send attempt.
     */
    private String displayName;
    /**
     * Attribute text for the visit report. handleLinkAction builds it from a cell, or event 16
     * takes it from its third parameter, and it is passed to handleCommand 8 after a link opens.
     */
    private String pendingLabel;
    
    /**
     * Set true in the constructor only when the SMSC system property is non-empty. The SMS paths
     * (send form 52, confirm dialog, input box) run only when it is true; otherwise the number and
     * text are just shown in a message.
     */
    public boolean loggedIn;
    /**
     * Store returned by session.getSession(); account fields, contact trees, caches and view modes
     * that nearly every builder and handler reads.
     */
    public static MessengerStore settings;
    public static MessengerController session;

    // All variables for GUI
    public static Image iconImage;
    public static Image backgroundImage;
    public static Image channelIcon;
    public static Image avatarImage;
    public static Image loginImage;

    /**
     * Screen-id stack, each entry a Byte; the last element is the current screen. peekState locks
     * on this vector while it reads.
     */
    public static Vector items2;

    /**
     * Shared frame with header, soft keys, popup menu and scroll bar. Almost every builder reuses
     * it; buildScreens recreates it when the screen height has changed and resets it otherwise.
     */
    public static MenuPanel screen;
    /**
     * Text box to come back to. createMenuList and the emoticon command store it here;
     * buildAddEmotionScreen needs it to be a TextBox.
     */
    private Displayable currentDisplayable;

    /**
     * Last sound time. It is passed to playSound and replaced by its result, and resetScreen sets
     * it back to zero.
     */
    private long lastTime = 0L;

    /**
     * Sends page requests for loadUrl. It is created in the constructor before the request
     * dispatcher that wraps it.
     */
    private CommandDispatcher commandDispatcher;

    /**
     * Cached browser forms by form name, each value an Object[] { FormCanvas, name }. createForm
     * fills it, findForm reads slot 0, buildForm and buildCouponList read slot 1.
     */
    public static Hashtable entryMap = new Hashtable();

    /**
     * Background request thread. It is started at the end of the constructor and receives visit
     * reports (command 8) and coupons whose image must be fetched.
     */
    public static RequestDispatcher app;
    /**
     * Grid item name of the current browser form. formNameFor(63) appends it to the key, so it
     * must be set before that call.
     */
    public static String statusText = "";
    /**
     * statusCode of the current grid item, or "0" / "1" when there is none. "1" picks header icon
     * style 3 and anything else picks 13.
     */
    public static String lastMessage;

    /**
     * Parses page content for command 6. It is created after the first navigate and before the
     * request thread starts.
     */
    MessageReader canvasView;

    public MainScreen(Display display)
    {
        super(display);
        try
        {
            try
            {
                // The WMA system property naming the SMS centre. A non-empty value is taken as SMS
                // support and turns on loggedIn. A missing property or a security exception only
                // leaves loggedIn false.
                String wmaCapable = System.getProperty("wireless.messaging.sms.smsc");
                if ((wmaCapable != null) && (wmaCapable.length() > 0))
                {
                    this.loggedIn = true;
                }
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }

            // The order below matters: session must exist before settings is taken from it, and
            // loadSettings and the builders both use settings and the loaded images.
            setController(this);
            items2 = new Vector();
            MenuPanel.loadImages();
            GridView.loadImages();
            session = new MessengerController(this);
            session.setConnection(this);
            settings = session.getSession();
            loadImages();
            Emoticons.loadImages();
            ItemListPanel.loadImages();
            FormCanvas.loadImages();
            WaitingPanel.loadResources();
            loadSettings();
            // Created before any navigate, so any later loadUrl finds a dispatcher.
            commandDispatcher = new CommandDispatcher(this);
            // While getSyncMode() is below 3, the proxy notice (state 53) opens first; otherwise
            // the welcome panel (state 1) does. On OK, handleLevelCheck stores getSyncMode()+1
            // while the mode is still below 3.
            if (settings.getSyncMode() < 3)
            {
                // screen is static and can outlive an earlier instance; an old frame is resized or
                // reset before getInstance supplies the one used from here on.
                if (screen != null)
                {
                    if (screen.height != screenHeight)
                    {
                        screen = new MenuPanel(this, screen.label, screenWidth, screenHeight);
                    }
                    else
                    {
                        screen.reset();
                    }
                }

                try
                {
                    screen = MenuPanel.getInstance(this, "window", screenWidth, screenHeight);
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
                // Pushes 53 onto the empty stack, so the proxy notice is the bottom entry.
                navigate((byte) 0, (byte) 53, null);
            }
            else
            {
                navigate((byte) 0, (byte) 1, null);
            }

            // Created here because handleCommand 6 parses page data through it.
            canvasView = new MessageReader(this);

            // The request thread starts last, after all state it may touch exists.
            app = new RequestDispatcher(commandDispatcher);
            app.start();
        }
        catch (Exception e1)
        {
            // Any failure above is printed and the constructor returns normally.
            e1.printStackTrace();
        }
    }

    /**
     * Empties the frame's message queue and pending list and redraws it. Nothing happens unless
     * the frame and both lists exist, but the sound timer is reset either way.
     */
    public final void resetScreen()
    {
        lastTime = 0L;
        if ((screen != null) && (screen.messageQueue != null) && (screen.pendingMessages != null))
        {
            screen.messageQueue.removeAllElements();
            screen.pendingMessages.removeAllElements();
            screen.refreshMessages();
        }
    }

    // flows: 0 pushes the screen, 1 goes back, 2 replaces the top, 3 clears the stack first
    private void navigate(byte flows, byte index, Object data)
    {
        try
        {
            // Both branches amount to contactAddress = data, so each call replaces the previous
            // argument, including with null.
            if (data != null)
            {
                this.contactAddress = data;
            }
            else
            {
                this.contactAddress = null;
            }
            Widget[] widgets = null;

            if (flows == 0)
            {
                // In push mode the id goes on the stack before building, so builders that call
                // peekState() see the new id. In modes 2 and 3 they see the entry below, or an
                // empty stack.
                items2.addElement(new Byte(index));
                widgets = buildScreens(index);
            }
            else if (flows == 1)
            {
                // Going back from a one-entry stack does nothing, so the bottom screen is never
                // popped.
                if (items2.size() == 1)
                {
                    return;
                }
                // Drops the top and rebuilds the entry that is now on top; the index argument is
                // ignored in this mode.
                items2.removeElement(items2.lastElement());
                widgets = buildScreens(((Byte)items2.lastElement()).byteValue());
            }
            else if (flows == 2)
            {
                // Replace mode: with the top gone, a builder that calls peekState sees the entry
                // below it. The new id is pushed only after building.
                items2.removeElement(items2.lastElement());
                widgets = buildScreens(index);
                items2.addElement(new Byte(index));
            }
            else if (flows == 3)
            {
                // Clear mode: builders see an empty stack (peekState gives -1), and the new id is
                // the only entry afterwards.
                items2.removeAllElements();
                widgets = buildScreens(index);
                items2.addElement(new Byte(index));
            }

            // buildScreens returns null for an id it has no branch for; widgets.length then throws
            // into the catch below after the stack change above has taken effect.
            clearWidgets();

            for (int i = 0; i < widgets.length; i++)
            {
                addWidget(widgets[i]);
            }

            // flows is reused to hold the id now on top of the stack, which may differ from index
            // after a back.
            flows = peekState();

            if (screen != null)
            {
                screen.refreshMessages();
            }

            // States 12 (contact list) and 49 (records) get a focus event 15 at once. Their
            // handlers then start name scrolling or set an empty menu. Every other state stops
            // list scrolling.
            if (flows == 12)
            {
                handleEvent((byte) 15, null);
            }
            else if (flows == 49)
            {
                handleEvent((byte) 15, null);
            }
            else
            {
                ItemListPanel.stopScrolling();
            }

            // Ad scrolling continues only on states 35 and 59, the two builders that start it.
            if ((flows != 35) && (flows != 59))
            {
                MenuPanel.stopAdScroll();
            }
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }

    /**
     * Returns the widgets for a screen id, frame first. Ids with no branch give null.
     */
    private Widget[] buildScreens(byte index) throws Exception
    {
        Widget[] widgets = null;
        // Each build starts from a clean frame: top mode off, and the frame is rebuilt when the
        // screen height changed (for example after rotation) or reset otherwise.
        if (screen != null)
        {
            screen.setTopMode(false);
            if (screen.height != screenHeight)
            {
                screen = new MenuPanel(this, screen.label, screenWidth, screenHeight);
            }
            else
            {
                screen.reset();
            }
        }

        // Six ids are the cached browser forms. Leaving for any other screen clears the
        // hidden-toolbar flag and takes every cached form out of selecting mode; between browser
        // forms that state is kept.
        if ((index != 62) && (index != 63) && (index != 64) && (index != 65) && (index != 77) && (index != 78))
        {
            MenuPanel.hidden = false;

            Enumeration enumeration = entryMap.elements();
            while (enumeration.hasMoreElements())
            {
                FormCanvas canvas;
                // entryMap values are { form, name } arrays, so slot 0 is the cached form.
                if ((canvas = (FormCanvas)((Object[])enumeration.nextElement())[0]) != null)
                {
                    canvas.setSelecting(false);
                }
            }
        }

        if (index == 1)
        {
            // Welcome panel, the one screen built without the shared frame.
            widgets = createWelcome((byte) 1);
        }
        else if ((index == 3) || (index == 17) || (index == 18) || (index == 19) || (index == 74) || (index == 76))
        {
            // Six ids share the waiting panel; the id itself picks the header text.
            widgets = buildWaitingScreen(index);
        }
        else if (index == 2)
        {
            widgets = buildLoginScreen();
        }
        else if (index == 53)
        {
            widgets = buildProxyScreen();
        }
        else if (index == 4)
        {
            widgets = buildAboutScreen();
        }
        else if (index == 5)
        {
            widgets = buildLoginPasswordScreen();
        }
        else if (index == 57)
        {
            widgets = buildPasswordRetryScreen();
        }
        else if (index == 6)
        {
            widgets = buildRegisterScreen();
        }
        else if ((index == 7) || (index == 8) || (index == 75))
        {
            // 7, 8 and 75 share one builder, which chooses between two texts by peeking at the
            // stack.
            widgets = buildLawScreen();
        }
        else if (index == 9)
        {
            widgets = buildRegisterSuccessScreen();
        }
        else if (index == 10)
        {
            widgets = buildDispatchNoticeScreen();
        }
        else if (index == 11)
        {
            widgets = buildDispatchUrlScreen();
        }
        else if (index == 12)
        {
            widgets = buildStatusMenuScreen();
        }
        else if ((index == 62) || (index == 63) || (index == 64) || (index == 65) || (index == 77) || (index == 78))
        {
            widgets = buildForm(index);
        }
        else if ((index == 14) || (index == 15) || (index == 16) || (index == 60) || (index == 79) || (index == 82) || (index == 81))
        {
            widgets = buildHelpScreen((int)index);
        }
        else if (index == 22)
        {
            widgets = buildContactCardScreen();
        }
        else if (index == 23)
        {
            widgets = buildMyCardScreen();
        }
        else if (index == 54)
        {
            widgets = buildFlowSettingScreen();
        }
        else if (index == 25)
        {
            widgets = buildAddContactScreen();
        }
        else if (index == 55)
        {
            widgets = buildEditLocalNameScreen();
        }
        else if (index == 26)
        {
            widgets = buildVerifyFriendScreen();
        }
        else if (index == 27)
        {
            widgets = buildMyProfileScreen();
        }
        else if (index == 29)
        {
            widgets = buildSystemSettingScreen();
        }
        else if (index == 35)
        {
            // 35 is a live chat; 51 opens a saved record, whose category saveSession sets to 4.
            // buildChatWindowScreen branches on that category.
            widgets = buildChatWindowScreen();
        }
        else if (index == 51)
        {
            widgets = buildChatWindowScreen();
        }
        else if (index == 36)
        {
            widgets = buildAddSessionMemberScreen();
        }
        else if (index == 37)
        {
            widgets = buildSessionMemberScreen();
        }
        else if (index == 38)
        {
            widgets = buildAddEmotionScreen();
        }
        else if (index == 49)
        {
            widgets = buildRecordScreen();
        }
        else if (index == 50)
        {
            widgets = buildSessionNameScreen();
        }
        else if (index == 52)
        {
            widgets = buildSendSmsForm();
        }
        else if (index == 59)
        {
            widgets = buildGridForm();
        }
        else if (index == 61)
        {
            widgets = buildConnectionSettingScreen();
        }
        else if (index == 69)
        {
            widgets = buildSaveBookForm();
        }
        else if (index == 70)
        {
            widgets = buildBookXForm();
        }
        else if (index == 72)
        {
            widgets = buildCouponList();
        }
        else if (index == 73)
        {
            widgets = buildCouponVcard();
        }
        else if (index == 80)
        {
            widgets = buildModifyState();
        }

        return widgets;
    }

    /**
     * Full-screen WaitingPanel of the given kind, without the frame; it is both controlled and
     * owned by this screen.
     */
    private Widget[] createWelcome(byte kind) throws Exception
    {
        WaitingPanel welcome = new WaitingPanel(this, "welcom", (short)0, (short)0, screenWidth, screenHeight, kind);
        welcome.setController(this);
        welcome.setOwner(this);
        return new Widget[] { welcome };
    }

    private Widget[] buildProxyScreen() throws Exception
    {
        // Header data for setHeader: a Byte selector, an empty caption and two empty slots. The
        // same shape recurs in the login, waiting and grid builders and in command 5.
        Object[] options = { new Byte((byte)0), "", null, null };

        screen.setHeader(options, backgroundImage, 24, 24, true);
        // Only a right soft key (OK); a null left label skips that setter.
        beginScreen(Strings.proxyTitle, Strings.okCommand, null, true);
        // Hit rectangle of the frame's content area as x, y, width, height; every form is built
        // inside it.
        short[] bounds = screen.getHitRects();
        FormCanvas form = new FormCanvas(this, "proxy", bounds[0], bounds[1], bounds[2], bounds[3]);
        form.setOwner(this);
        form.addComponent(Strings.proxyNotice, null, 0, (byte)0, (byte)1, null, 0, 0, 0, (byte)-1, null);
        // layoutItems computes form.height, so the scroll range set next depends on it running
        // first.
        form.layoutItems();
        screen.setScrollRange(form.height, form.viewHeight);
        return new Widget[] { screen, form };
    }

    private Widget[] buildLoginScreen() throws Exception
    {
        Object[] options = { new Byte((byte)0), "", null, null };

        screen.setHeader(options, backgroundImage, 24, 24, true);
        screen.setHeaderIcon("", 100);
        screen.setHeaderIcon(Strings.loginCaption, 100);
        Object o = null;
        // Both menus hold the same five entries; when an account is already saved, login comes
        // first, otherwise register does.
        if (settings.account != null)
        {
            o = new Object[][] { { null, Strings.loginItem }, { null, Strings.registerTitle }, { null, Strings.connectionSettingTitle }, { null, Strings.aboutTitle }, { null, Strings.exitCommand } };
        }
        else
        {
            o = new Object[][] { { null, Strings.registerTitle }, { null, Strings.loginItem }, { null, Strings.connectionSettingTitle }, { null, Strings.aboutTitle }, { null, Strings.exitCommand } };
        }
        screen.setOwner(this);
        screen.setItems((Object[][])o);
        screen.setOpen(true);
        // The login menu stays on screen instead of opening on demand.
        screen.menuAlwaysShown = true;
        short[] bounds = screen.getHitRects();
        FormCanvas form = new FormCanvas(this, "login", bounds[0], bounds[1], bounds[2], bounds[3]);
        form.setOwner(this);

        Object o1 = null;
        Image image;
        // Avatar from the stored picture bytes, or the default head icon when they give no image.
        if ((image = MessengerStore.createImage(settings.data)) == null)
        {
            image = ItemListPanel.defaultHeadIcon;
        }
        // Scaled to a square twice the source height on each side; a 24-pixel icon becomes 48 by
        // 48.
        loginImage = scaleImage(image, image.getHeight() * 2, image.getHeight() * 2);

        byte f2 = FormCanvas.itemGap;
        // x offset that centres the picture in the frame width.
        int i = screen.width / 2 - loginImage.getWidth() / 2;
        form.addImage(loginImage.getWidth(), loginImage.getHeight() + f2, 0, loginImage, null, (byte) 0, null, i, f2 + loginImage.getHeight(), (byte) 3, null);

        // Item 0 is the picture and item 1 the domain choice. Item 2 is the account box, and item
        // 3 is a suffix label only when a suffix is in use. restoreAccount and handleLoginEvent
        // tell the two layouts apart by an item count of 8.
        form.addChoice(Strings.domainLabel, null, AppConstants.domainSuffixes[settings.domainIndex()], AppConstants.domainSuffixes, null, AppConstants.domainSuffixes, (byte) 0, 0, 0, 0);

        // The last suffix entry means the user types a full address, so that case gets a longer
        // box (113) and no suffix label.
        if (settings.domainIndex() < AppConstants.domainSuffixes.length - 1)
        {
            form.addTextBox(Strings.accountLabel, null, settings.account, 64, 0, form.viewWidth - 2 * FormCanvas.margin, 0, 0, 0, 0);
            form.addComponent(AppConstants.domainSuffixes[settings.domainIndex()], null, 0, (byte) 0, (byte) 1, null, 0, 0, 0, (byte) 3, null);
        }
        else
        {
            form.addTextBox(Strings.fullAccountLabel, null, settings.account, 113, 0, form.viewWidth - 2 * FormCanvas.margin, 0, 0, 0, 0);
        }
        // Constraint 65536 is TextField.PASSWORD, so the text is masked; at most 16 characters.
        form.addTextBox(Strings.passwordLabel, null, settings.extraData, 16, 65536, form.viewWidth - 2 * FormCanvas.margin, 0, 0, 0, 0);
        // The status choice starts at the saved pollMode and maps display names to statusKeys.
        form.addChoice(Strings.statusLabel, null, AppConstants.statusNames[settings.pollMode], AppConstants.statusKeys, null, AppConstants.statusNames, (byte) 0, 0, 0, 0);
        // Remember and auto-login checkboxes are the last two items; handleLoginEvent unchecks the
        // last one when remember is cleared.
        form.addCheckBox(Strings.rememberPasswordLabel, settings.hasExtra, 0, 0, 0, null, null, null, (byte) -1);
        form.addCheckBox(Strings.autoLoginLabel, settings.hidden, 0, 0, 0, null, null, null, (byte) -1);
        form.layoutItems();
        screen.setScrollRange(form.height, form.viewHeight);

        return new Widget[] { screen, form };
    }

    // Nearest-neighbour scaling: first the width, then the height
    private static Image scaleImage(Image image, int targetWidth, int targetHeight)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        // Intermediate image: target width, source height. Mutable MIDP images start white, so
        // transparent source pixels come out white in the result.
        Image widthScaled = Image.createImage(targetWidth, height);
        Graphics graphics = widthScaled.getGraphics();
        // Source width per target column in 16.16 fixed point; the half-step start samples the
        // middle of each span.
        int step = (width << 16) / targetWidth;
        int sourceColumn = step / 2;
        int column = 0;
        for (column = 0; column < targetWidth; column++)
        {
            // Clipping to a one-pixel column and shifting the whole image left by the source index
            // copies exactly that source column into this column.
            graphics.setClip(column, 0, 1, height);
            graphics.drawImage(image, column - (sourceColumn >> 16), 0, Graphics.TOP | Graphics.LEFT);
            sourceColumn += step;
        }

        // Second pass: the same sampling down the rows of the width-scaled image.
        Image scaled = Image.createImage(targetWidth, targetHeight);
        Graphics scaledGraphics = scaled.getGraphics();
        int stepY = (height << 16) / targetHeight;
        int sourceRow = stepY / 2;
        int row;
        for (row = 0; row < targetHeight; row++)
        {
            scaledGraphics.setClip(0, row, targetWidth, 1);
            // Shifting the intermediate image up by the source row copies that row into the
            // one-pixel clip at this row.
            scaledGraphics.drawImage(widthScaled, 0, row - (sourceRow >> 16), Graphics.TOP | Graphics.LEFT);
            sourceRow += stepY;
        }
        return scaled;
    }

    /**
     * Copies the login form's values into settings. The form's layout decides the indices: with
     * the suffix label (8 items) password, status, remember and auto-login sit at 4 to 7; without
     * it (7 items) at 3 to 6.
     */
    private static void restoreAccount() throws Exception
    {
        FormCanvas form = (FormCanvas)findWidget("login");
        // Item 1 is the domain choice and item 2 the account box, whichever layout is shown.
        int serverIndex = form.getListSelection(1);
        String account = form.getItemText(2);
        int i = 2;
        if (form.getItemCount() >= 8)
        {
            i = 3;
        }
        String password = form.getItemText(i + 1);
        int status = form.getListSelection(i + 2);
        boolean remember = form.isChecked(i + 3);
        boolean autoLogin = form.isChecked(i + 4);
        settings.setServerIndex(serverIndex);
        settings.account = account;
        settings.extraData = password;
        settings.hidden = autoLogin;
        settings.hasExtra = remember;
        // Both status fields take the chosen index.
        settings.pollMode = settings.serverMode = (byte)status;
    }

    /**
     * Registration form. Item 0 is the name box (62 characters at most), item 1 a notice and item
     * 2 a masked password box. onRegisterCommand reads items 0 and 2 and keeps accepted values in
     * settings.displayName and portraitHash, which prefill these boxes next time.
     */
    private Widget[] buildRegisterScreen() throws Exception
    {
        beginScreen(Strings.registerTitle, Strings.okCommand, Strings.backCommand, true);
        short[] bounds = screen.getHitRects();
        FormCanvas form = new FormCanvas(this, "register", bounds[0], bounds[1], bounds[2], bounds[3]);
        form.setOwner(this);
        form.addTextBox(Strings.registerAccountLabel, null, settings.displayName, 62, 0, form.viewWidth - 2 * FormCanvas.margin, 0, 0, 0, 0);
        form.addComponent(AppConstants.registerNotice, null, 0, (byte)0, (byte)1, null, 0, 0, 0, (byte)-1, null);
        form.addTextBox(Strings.registerPasswordLabel, null, settings.portraitHash, 16, 65536, form.viewWidth - 2 * FormCanvas.margin, 0, 0, 0, 0);
        form.layoutItems();
        screen.setScrollRange(form.height, form.viewHeight);
        return new Widget[] { screen, form };
    }

    private Widget[] buildLawScreen() throws Exception
    {
        byte c1;
        FormCanvas form;
        // Id 75 is reached only by a push (onLoginCommand), so peekState sees it. 7 and 8 arrive
        // by replace, where peekState sees the entry below, so they fall through to the law text.
        if ((c1 = peekState()) == 75)
        {
            beginScreen(Strings.passwordNoticeTitle, Strings.acceptCommand, Strings.declineCommand, true);
            short[] bounds = screen.getHitRects();
            form = new FormCanvas(this, "passwordNotice", bounds[0], bounds[1], bounds[2], bounds[3]);
            form.setOwner(this);
            form.addComponent(Strings.passwordNoticeText, null, 0, (byte)0, (byte)1, null, 0, 0, 0, (byte)-1, null);
        }
        else
        {
            beginScreen(Strings.lawTitle, Strings.acceptCommand, Strings.declineCommand, true);
            short[] bounds = screen.getHitRects();
            form = new FormCanvas(this, "law", bounds[0], bounds[1], bounds[2], bounds[3]);
            form.setOwner(this);
            form.addComponent(Strings.lawText, null, 0, (byte)0, (byte)1, null, 0, 0, 0, (byte)-1, null);
        }
        form.layoutItems();
        screen.setScrollRange(form.height, form.viewHeight);

        return new Widget[] { screen, form };
    }

    private Widget[] buildRegisterSuccessScreen() throws Exception
    {
        beginScreen(Strings.registerSuccessTitle, Strings.okCommand, null, true);
        short[] bounds = screen.getHitRects();
        FormCanvas form = new FormCanvas(this, "registersuccess", bounds[0], bounds[1], bounds[2], bounds[3]);
        form.setOwner(this);
        // contactAddress holds the String message handed to handleCommand 1.
        form.addComponent((String)contactAddress, null, 0, (byte)0, (byte)1, null, 0, 0, 0, (byte)-1, null);
        form.layoutItems();
        screen.setScrollRange(form.height, form.viewHeight);
        return new Widget[] { screen, form };
    }

    /**
     * The about text is fixed lines plus version label and number, a constant key and the support
     * label and number, shown as one text item.
     */
    private Widget[] buildAboutScreen() throws Exception
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Windows Live Messenger.\nPowered by Northwind Labs.\n");
        buffer.append(Strings.versionLabel);
        buffer.append(AppConstants.protocolVersion);
        buffer.append("\n");
        buffer.append(AppConstants.licenseKey + "\n");
        buffer.append(Strings.supportLabel);
        buffer.append(AppConstants.supportPhone);

        beginScreen(Strings.aboutTitle, Strings.okCommand, null, true);
        short[] bounds = screen.getHitRects();

        FormCanvas form = new FormCanvas(this, "about", bounds[0], bounds[1], bounds[2], bounds[3]);
        form.setOwner(this);
        form.addComponent(buffer.toString(), null, 0, (byte) 0, (byte) 1, null, 0, 0, 0, (byte) -1, null);
        form.layoutItems();
        screen.setScrollRange(form.height, form.viewHeight);
        return new Widget[] { screen, form };
    }

    private Widget[] buildHelpScreen(int target) throws Exception
    {
        // Only the seven ids routed here reach this method, so each gets its own text; any other
        // value would leave s null.
        String s = null;
        if (target == 14)
        {
            s = Strings.helpText14;
        }
        else if (target == 15)
        {
            s = Strings.helpText15;
        }
        else if (target == 16)
        {
            s = Strings.helpText16;
        }
        else if (target == 60)
        {
            s = Strings.helpText60;
        }
        else if (target == 79)
        {
            s = Strings.helpText79;
        }
        else if (target == 82)
        {
            s = Strings.helpText82;
        }
        else if (target == 81)
        {
            s = Strings.helpText81;
        }
        beginScreen(Strings.helpTitle, Strings.okCommand, null, true);
        short[] bounds = screen.getHitRects();

        FormCanvas canvas = new FormCanvas(this, "help", bounds[0], bounds[1], bounds[2], bounds[3]);
        canvas.setOwner(this);

        canvas.addComponent(s, null, 0, (byte)0, (byte)1, null, 0, 0, 0, (byte)-1, null);
        canvas.layoutItems();
        screen.setScrollRange(canvas.height, canvas.viewHeight);
        return new Widget[] { screen, canvas };
    }

    private Widget[] buildEditLocalNameScreen() throws Exception
    {
        // contactAddress is the Contact passed by the list's rename choice.
        Contact contact = (Contact)this.contactAddress;
        beginScreen(Strings.localNameLabel, Strings.okCommand, Strings.backCommand, false);
        short[] bounds = screen.getHitRects();
        FormCanvas canvas = new FormCanvas(this, "editlocalname", bounds[0], bounds[1], bounds[2], bounds[3]);
        canvas.setOwner(this);
        String s;
        // The current name is cut to 40 characters, the same limit passed as the box's maximum; no
        // name gives an empty box. No scroll range is set for this form.
        if ((s = contact.displayName == null ? "" : contact.displayName).length() > 40)
        {
            s = s.substring(0, 40);
        }
        canvas.addTextBox(Strings.localNameLabel, null, s, 40, 0, MainScreen.screenWidth - 2 * FormCanvas.margin, 0, 0, 0, 0);
        canvas.layoutItems();
        return new Widget[] { screen, canvas };
    }

    private Widget[] buildContactCardScreen() throws Exception
    {
        // contactAddress is the Contact passed by the list's contact-info choice.
        Contact contact = (Contact)this.contactAddress;
        beginScreen(Strings.contactCardTitle, Strings.okCommand, null, true);
        short[] bounds = screen.getHitRects();
        FormCanvas canvas = new FormCanvas(this, "contactvcard", bounds[0], bounds[1], bounds[2], bounds[3]);

        Object o = null;
        Image image;
        if ((image = MessengerStore.createImage(contact.data)) == null)
        {
            image = ItemListPanel.defaultHeadIcon;
        }
        String address = contact.avatarUrl;
        // contact.priority must be a valid index into statusTexts.
        String statusText = AppConstants.statusTexts[contact.priority];
        String summary = contact.summary == null ? "" : contact.summary;
        // fillProfileForm places the items and sets the form height itself, so no layoutItems call
        // follows.
        fillProfileForm(canvas, image, contact.mood, address, statusText, summary);
        canvas.setOwner(this);
        screen.setScrollRange(canvas.height, canvas.viewHeight);
        return new Widget[] { screen, canvas };
    }

    private Widget[] buildSystemSettingScreen() throws Exception
    {
        beginScreen(Strings.systemSettingTitle, Strings.okCommand, Strings.backCommand, false);
        short[] bounds = screen.getHitRects();
        FormCanvas canvas = new FormCanvas(this, "systemsetting", bounds[0], bounds[1], bounds[2], bounds[3]);
        canvas.setOwner(this);
        // Checkbox 0 is show-online and 1 is show-offline; onSystemSettingCommand reads them by
        // these indices.
        canvas.addCheckBox(Strings.showOnlineLabel, settings.showOnline, 0, 0, 0, null, null, null, (byte)-1);
        canvas.addCheckBox(Strings.showOfflineLabel, settings.showOffline, 0, 0, 0, null, null, null, (byte)-1);
        canvas.layoutItems();
        return new Widget[] { screen, canvas };
    }

    private Widget[] buildConnectionSettingScreen() throws Exception
    {
        // Current proxy flag preset in checkbox 0, which handleConnectionEvent compares against.
        boolean g1 = settings.isProxyEnabled();
        // Without the grid store the left key is Exit and a notice is added. Command 56 sends the
        // first start here in that case.
        if (!MessengerStore.hasGridStore())
        {
            beginScreen(Strings.connectionSettingTitle, Strings.okCommand, Strings.exitCommand, false);
        }
        else
        {
            beginScreen(Strings.connectionSettingTitle, Strings.okCommand, Strings.backCommand, false);
        }
        short[] bounds = screen.getHitRects();
        FormCanvas canvas = new FormCanvas(this, "connectionsetting", bounds[0], bounds[1], bounds[2], bounds[3]);
        canvas.setOwner(this);
        canvas.addCheckBox(Strings.proxyLabel, g1, 0, 0, 0, null, null, null, (byte)-1);
        if (!MessengerStore.hasGridStore())
        {
            canvas.addComponent(Strings.connectionNotice, null, 0, (byte)0, (byte)1, null, 0, 0, 0, (byte)-1, null);
        }
        canvas.layoutItems();
        return new Widget[] { screen, canvas };
    }

    private Widget[] buildMyCardScreen() throws Exception
    {
        beginScreen(Strings.myCardTitle, Strings.okCommand, Strings.backCommand, false);
        short[] bounds = screen.getHitRects();
        // Item 0 is the picture, item 1 the nickname box, item 2 a separator, item 3 the text
        // stored in settings.company and item 4 a separator. onEditProfileCommand reads items 1
        // and 3.
        FormCanvas canvas = new FormCanvas(this, "modifymyvcard", bounds[0], bounds[1], bounds[2], bounds[3]);
        canvas.setOwner(this);
        String s = settings.company == null ? "" : settings.company;
        Object o = null;
        Image image;
        if ((image = MessengerStore.createImage(settings.data)) == null)
        {
            image = ItemListPanel.defaultHeadIcon;
        }
        byte f2 = FormCanvas.itemGap;
        int i = canvas.x + FormCanvas.margin;
        canvas.addImage(image.getWidth(), image.getHeight(), 0, image, null, (byte)0, null, i, image.getHeight() + f2, (byte)3, null);
        canvas.addTextBox(Strings.nicknameLabel, null, settings.nickname, 129, 0, canvas.viewWidth - 2 * FormCanvas.margin, 0, 0, 0, 0);
        canvas.addComponent(null, null, 0, (byte)0, (byte)5, null, 0, 0, 0, (byte)-1, null);
        canvas.addTextBox(Strings.personalMessageLabel, null, s, 129, 0, canvas.viewWidth - 2 * FormCanvas.margin, 0, 0, 0, 0);
        canvas.addComponent(null, null, 0, (byte)0, (byte)5, null, 0, 0, 0, (byte)-1, null);
        canvas.layoutItems();
        return new Widget[] { screen, canvas };
    }

    private Widget[] buildFlowSettingScreen() throws Exception
    {
        beginScreen(Strings.flowSettingTitle, Strings.okCommand, Strings.backCommand, false);
        short[] bounds = screen.getHitRects();
        FormCanvas canvas = new FormCanvas(this, "flowsetting", bounds[0], bounds[1], bounds[2], bounds[3]);
        canvas.setOwner(this);
        // Photo appears only when adLoaded and notify only when signedIn; auto-reconnect is always
        // last. onFlowSettingCommand repeats this sequence to find each index.
        if (settings.adLoaded)
        {
            canvas.addCheckBox(Strings.photoLabel, settings.photoEnabled, 0, 0, 0, null, null, null, (byte)-1);
        }
        if (settings.signedIn)
        {
            canvas.addCheckBox(Strings.notifyLabel, settings.notifyOn, 0, 0, 0, null, null, null, (byte)-1);
        }
        canvas.addCheckBox(Strings.flowSavingLabel, settings.isAutoReconnect(), 0, 0, 0, null, null, null, (byte)-1);
        canvas.layoutItems();
        return new Widget[] { screen, canvas };
    }


    /**
     * Loads the shared images by name; a failure is printed and leaves the images not yet loaded
     * as null.
     */
    private static void loadImages() {
        try {
            channelIcon = TextUtils.loadBigImage("channel");
            backgroundImage = TextUtils.loadBigImage("tab_items");
            iconImage = TextUtils.loadBigImage("msn_top");
            avatarImage = TextUtils.loadBigImage("hi");
            TextUtils.loadBigImage("mclub");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Feeds handleLoginEvent event 10 with Strings.loggingInText as if that menu label had been
     * chosen. Command 57 calls it when the auto-login flag is set.
     */
    private void dispatchCommand() {
        try {
            handleLoginEvent(10, Strings.loggingInText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Widget[] buildAddContactScreen() throws Exception {
        beginScreen(Strings.addContactTitle, Strings.okLabel, Strings.cancelLabel, false);
        short[] bounds = screen.getHitRects();
        FormCanvas formcanvas = new FormCanvas(this, "addcontact", bounds[0], bounds[1], bounds[2], bounds[3]);
        formcanvas.setOwner(this);
        // contactAddress is the address String from an addbuddy: link, or null when opened from
        // the menu.
        if (contactAddress != null) {
            String address = (String) contactAddress;
            // The address must contain '@'. domain keeps the '@' itself and is compared whole
            // against each suffix.
            String accountName = address.substring(0, address.indexOf('@'));
            String domain = address.substring(address.indexOf('@'));
            // The last entry is the fallback when the domain is not one of the known ones
            int i = AppConstants.domainSuffixes.length - 1;
            boolean knownDomain = false;
            for (int j = 0; j < AppConstants.domainSuffixes.length - 1; j++) {
                if (!domain.equals(AppConstants.domainSuffixes[j])) {
                    continue;
                }
                knownDomain = true;
                i = j;
                break;
            }

            // Known domain: choice preset to it, the box holds only the name and a suffix label
            // follows. Unknown domain: the fallback entry with the whole address in the box.
            if (knownDomain) {
                formcanvas.addChoice(Strings.domainLabel, null, AppConstants.domainSuffixes[i], AppConstants.domainSuffixes, null, AppConstants.domainSuffixes, (byte) 0, 0, 0, 0);
                formcanvas.addTextBox(Strings.accountLabel, null, accountName, 113, 0, formcanvas.width - 2 * FormCanvas.margin, 0, 0, 0, 0);
                formcanvas.addComponent(AppConstants.domainSuffixes[i], null, 0, (byte) 0, (byte) 1, null, 0, 0, 0, (byte) 2, null);
            } else {
                formcanvas.addChoice(Strings.domainLabel, null, AppConstants.domainSuffixes[i], AppConstants.domainSuffixes, null, AppConstants.domainSuffixes, (byte) 0, 0, 0, 0);
                formcanvas.addTextBox(Strings.accountLabel, null, address, 113, 0, formcanvas.width - 2 * FormCanvas.margin, 0, 0, 0, 0);
            }
        } else {
            // From the menu: first suffix and an empty box. Items are 0 choice, 1 box, 2 suffix
            // label, the layout fillForm and onAddContactCommand expect.
            formcanvas.addChoice(Strings.domainLabel, null, AppConstants.domainSuffixes[0], AppConstants.domainSuffixes, null, AppConstants.domainSuffixes, (byte) 0, 0, 0, 0);
            formcanvas.addTextBox(Strings.accountLabel, null, "", 113, 0, formcanvas.width - 2 * FormCanvas.margin, 0, 0, 0, 0);
            formcanvas.addComponent(AppConstants.domainSuffixes[0], null, 0, (byte) 0, (byte) 1, null, 0, 0, 0, (byte) 2, null);
        }
        formcanvas.layoutItems();
        Widget widgets[] = {
                screen, formcanvas
        };
        return widgets;
    }

    private Widget[] buildVerifyFriendScreen() throws Exception {
        // The request at the head of pendingEvents; onVerifyFriendCommand answers the same
        // element.
        Contact contact = (Contact) settings.pendingEvents.elementAt(0);
        boolean hasDetails = contact.selected;
        String s = contact.lang;
        String country = contact.country == null ? "" : contact.country;
        String region = "";
        String zone = "";
        String tint = "";
        String alias = "";
        String prefix = "";
        // Detail fields are shown only when the request's selected flag is set; each missing value
        // becomes "".
        if (hasDetails) {
            region = contact.region == null ? "" : contact.region;
            zone = contact.zone == null ? "" : contact.zone;
            tint = contact.tint == null ? "" : contact.tint;
            alias = contact.alias == null ? "" : contact.alias;
            prefix = contact.prefix == null ? "" : contact.prefix;
        }
        String prompt = (new StringBuffer()).append(s).append("(").append(country).append(") ").append(Strings.verifyFriendPrompt).toString();
        String details = null;
        if (hasDetails) {
            details = (new StringBuffer()).append(Strings.regionLabel).append(region).append(Strings.zoneLabel).append(zone).append(Strings.tintLabel).append(tint).append(Strings.aliasLabel).append(alias).append(Strings.prefixLabel).append(prefix).append("\n").toString();
        }
        beginScreen(Strings.verifyFriendTitle, Strings.okLabel, null, false);
        short[] bounds = screen.getHitRects();
        FormCanvas formcanvas = new FormCanvas(this, "verifyfriend", bounds[0], bounds[1], bounds[2], bounds[3]);
        formcanvas.setOwner(this);
        formcanvas.addComponent(prompt, null, 0, (byte) 0, (byte) 1, null, 0, 0, 0, (byte) -1, null);
        // Accept/reject choice at item 1, after the prompt at item 0; index 0 accepts and 1
        // denies.
        formcanvas.addChoice(Strings.verifyChoiceLabel, null, Strings.acceptLabel, new String[] { Strings.acceptLabel, Strings.rejectLabel }, null,
                new String[] { Strings.acceptLabel, Strings.rejectLabel }, (byte) 0, 0, 0, 0);
        if (hasDetails) {
            formcanvas.addComponent(details, null, 0, (byte) 0, (byte) 1, null, 0, 0, 0, (byte) -1, null);
        }
        formcanvas.layoutItems();
        Widget widgets[] = {
                screen, formcanvas
        };
        return widgets;
    }

    private Widget[] buildMyProfileScreen() throws Exception {
        // Right key only (Menu), and the text comes from the user's own settings, not from
        // contactAddress.
        beginScreen(Strings.myProfileTitle, Strings.menuLabel, null, true);
        short bounds[] = screen.getHitRects();
        FormCanvas formCanvas = new FormCanvas(this, "myprofile", bounds[0], bounds[1], bounds[2], bounds[3]);
        Image image = MessengerStore.createImage(settings.data);
        if (image == null)
            image = ItemListPanel.defaultHeadIcon;
        String userId = settings.currentUser;
        // pollMode indexes statusKeys here, while the contact card indexes statusTexts by
        // priority.
        String statusKey = AppConstants.statusKeys[settings.pollMode];
        String company = settings.company == null ? "" : settings.company;
        String personal = settings.nickname;
        fillProfileForm(formCanvas, image, personal, userId, statusKey, company);
        formCanvas.setOwner(this);
        screen.setScrollRange(formCanvas.height, formCanvas.viewHeight);
        Widget widgets[] = { screen, formCanvas };
        return widgets;
    }

    /**
     * Lays out a card: picture at the left, name and status beside it, then id and signature below
     * whichever is taller. form.height is set at the end from the signature's line count.
     */
    private static void fillProfileForm(FormCanvas form, Image image, String name, String id, String status, String sign) {
        // Line height for the name row: the taller of an emoticon and the small font.
        int headerHight = Math.max(Emoticons.iconHeight, AppConstants.smallFontHeight);
        Image icon = image;
        if (icon == null) {
            icon = ItemListPanel.defaultHeadIcon;
        }
        byte itemSpace = FormCanvas.itemGap;
        int leftWidth = form.x + FormCanvas.margin;

        // Head
        form.addImage(icon.getWidth(), icon.getHeight(), 0, icon, null, (byte) 0, null, leftWidth, icon.getHeight() + itemSpace, (byte) 3, null);

        // Name, beside the head
        form.addComponent(Strings.nicknamePrefix + name, null, 0, (byte) 0, (byte) 33, null, leftWidth + icon.getWidth() + leftWidth,
                itemSpace + headerHight, 1, (byte) -1, null);
        // Status, below the name
        form.addComponent(Strings.statusPrefix + status, null, 0, (byte) 0, (byte) 1, null, leftWidth + icon.getWidth() + leftWidth,
                itemSpace + headerHight + FormCanvas.itemGap + AppConstants.smallFontHeight, 0, (byte) -1, null);

        int bottom;
        // Example with line height 16, gap 2, font 14 and a 32-pixel icon: 16+2+14 = 32 is not
        // above 32, so bottom = 2+32+2+14 = 50. The id goes at 50 and bottom becomes 66.
        if (headerHight + FormCanvas.itemGap + AppConstants.smallFontHeight > icon.getHeight()) {
            bottom = itemSpace + headerHight + FormCanvas.itemGap + AppConstants.smallFontHeight + FormCanvas.itemGap + AppConstants.smallFontHeight;
        } else {
            bottom = itemSpace + icon.getHeight() + FormCanvas.itemGap + AppConstants.smallFontHeight;
        }

        // Id
        form.addComponent(Strings.accountPrefix + id, null, 0, (byte) 0, (byte) 1, null, leftWidth, bottom, 1, (byte) -1, null);
        // Moves below the one id line.
        bottom += 1 * (AppConstants.smallFontHeight + FormCanvas.itemGap);

        // Sign; element 7 of the result is its line count
        form.height = (short) (bottom + (((Integer) form.addComponent(Strings.signPrefix + sign, null, 0, (byte) 0, (byte) 9, null,
                leftWidth, bottom, 0, (byte) -1, null)[7]).intValue() - 1) * (headerHight + FormCanvas.itemGap));
    }

    /**
     * State 5; handleEvent sends it to onBackCommand, so OK just goes back.
     */
    private Widget[] buildLoginPasswordScreen() throws Exception {
        beginScreen(Strings.loginTitle, Strings.okLabel, null, true);
        short bounds[] = screen.getHitRects();
        FormCanvas formCanvas = new FormCanvas(this, "loginpsd", bounds[0], bounds[1], bounds[2], bounds[3]);
        formCanvas.setOwner(this);
        formCanvas.addComponent(Strings.passwordNotice, null, 0, (byte) 0, (byte) 1, null, 0, 0, 0, (byte) -1, null);
        formCanvas.layoutItems();
        screen.setScrollRange(formCanvas.height, formCanvas.viewHeight);

        Widget widgets[] = { screen, formCanvas };
        return widgets;
    }

    /**
     * State 57 reuses the "loginpsd" name and the same back-only handling, with the retry text.
     */
    private Widget[] buildPasswordRetryScreen() throws Exception {
        beginScreen(Strings.loginTitle, Strings.okLabel, null, true);
        short bounds[] = screen.getHitRects();
        FormCanvas formCanvas = new FormCanvas(this, "loginpsd", bounds[0], bounds[1], bounds[2], bounds[3]);
        formCanvas.setOwner(this);
        formCanvas.addComponent(Strings.passwordRetryNotice, null, 0, (byte) 0, (byte) 1, null, 0, 0, 0, (byte) -1, null);
        formCanvas.layoutItems();
        screen.setScrollRange(formCanvas.height, formCanvas.viewHeight);

        Widget widgets[] = { screen, formCanvas };
        return widgets;
    }

    /**
     * Waiting screen for ids 3, 17, 18, 19, 74 and 76. The panel is named "waiting" and keeps the
     * id as its mode; handleCommand 11, 12 and 50 look it up to decide where to go.
     */
    private Widget[] buildWaitingScreen(byte waitKind) throws Exception {
        Object header[] = { null, "", null, null };
        header[0] = new Byte((byte) 0);
        screen.setHeader(header, backgroundImage, 24, 24, true);
        // Only the login wait (3) gets a Cancel key and this owner; handleEvent sends state 3 to
        // onExitCommand, which handles that Cancel.
        if (waitKind == 3) {
            screen.setHeaderIcon(Strings.loggingInText, -1);
            screen.setOwner(this);
            screen.setRightLabel(Strings.cancelLabel);
        } else if (waitKind == 17) {
            screen.setHeaderIcon(Strings.processingText, -1);
        } else if (waitKind == 19) {
            screen.setHeaderIcon(Strings.loadingText, -1);
        } else if (waitKind == 18) {
            screen.setHeaderIcon(Strings.sendingText, -1);
        } else if (waitKind == 74) {
            screen.setHeaderIcon(Strings.searchingText, -1);
        } else if (waitKind == 76) {
            screen.setHeaderIcon(Strings.savingText, -1);
        }
        screen.setOpen(true);
        short bounds[] = screen.getHitRects();
        WaitingPanel waitingPanel = new WaitingPanel(this, "waiting", bounds[0], bounds[1], bounds[2], bounds[3], waitKind);
        waitingPanel.setController(this);
        waitingPanel.setOwner(this);

        Widget widgets[] = { screen, waitingPanel };
        return widgets;
    }

    private Widget[] buildDispatchNoticeScreen() throws Exception {
        // Shows the head of pendingItems; onProcessQueueCommand removes it on OK and rebuilds for
        // the next one.
        String s = (String) settings.pendingItems.elementAt(0);
        beginScreen(Strings.noticeTitle, Strings.okLabel, null, true);
        short bounds[] = screen.getHitRects();
        FormCanvas formCanvas = new FormCanvas(this, "dispatchnotice", bounds[0], bounds[1], bounds[2], bounds[3]);
        formCanvas.setOwner(this);
        formCanvas.addComponent(s, null, 0, (byte) 0, (byte) 1, null, 0, 0, 0, (byte) -1, null);
        formCanvas.layoutItems();
        screen.setScrollRange(formCanvas.height, formCanvas.viewHeight);

        Widget widgets[] = { screen, formCanvas };
        return widgets;
    }

    private Widget[] buildDispatchUrlScreen() throws Exception {
        beginScreen(Strings.linkTitle, Strings.openLinkLabel, Strings.laterLabel, true);
        short bounds[] = screen.getHitRects();
        FormCanvas formCanvas = new FormCanvas(this, "dispatchurl", bounds[0], bounds[1], bounds[2], bounds[3]);
        formCanvas.setOwner(this);
        // The notice text is the link prefix, settings.pendingKey and the open prompt.
        // handleSyncEvent answers it.
        String s = (new StringBuffer()).append(Strings.linkPrefix).append(settings.pendingKey).append("\n").append(Strings.openLinkPrompt).toString();
        formCanvas.addComponent(s, null, 0, (byte) 0, (byte) 1, null, 0, 0, 0, (byte) -1, null);
        formCanvas.layoutItems();
        screen.setScrollRange(formCanvas.height, formCanvas.viewHeight);

        Widget widgets[] = { screen, formCanvas };
        return widgets;
    }

    private Widget[] buildStatusMenuScreen() throws Exception {
        screen.setOwner(this);
        screen.setOpen(true);
        screen.setHeaderIcon("", 100);
        screen.setTopMode(true);
        screen.scrollActive = true;
        ContactTree mainTree = null;
        // Modes 1 to 4 pick the plain list, the online view, the all-groups view or the online
        // groups view; any other mode passes a null tree.
        switch (settings.getMode()) {
        default:
            break;
        case 1:
            mainTree = settings.getContactList();
            break;
        case 2:
            mainTree = settings.onlineView;
            break;
        case 3:
            mainTree = settings.allGroupView;
            break;
        case 4:
            mainTree = settings.groupOnlineView;
            break;
        }
        short bounds[] = screen.getHitRects();
        ItemListPanel itemListPanel = new ItemListPanel(mainTree, this, AppConstants.contactListKey, bounds[0], bounds[1], bounds[2], bounds[3]);
        // Fills the contact list menu and its right key.
        buildScreen(12, null);
        screen.startTabBlink((byte) -1, (byte) 0, (byte) 0, 0, false);
        itemListPanel.setOwner(this);
        Widget widgets[] = { screen, itemListPanel };
        return widgets;
    }

    private void beginScreen(String title, String rightLabel, String leftLabel, boolean scrollable) {
        screen.setHeaderIcon(title, -1);
        screen.setOwner(this);
        if (rightLabel != null) {
            screen.setRightLabel(rightLabel);
        }
        if (leftLabel != null) {
            screen.setLeftLabel(leftLabel);
        }
        screen.setOpen(true);
        if (scrollable) {
            screen.scrollActive = true;
        }
    }

    /**
     * Record list (49). Scroll values here count rows (headCount and visibleRows), not pixels.
     */
    private Widget[] buildRecordScreen() throws Exception {
        beginScreen(Strings.recordTitle, Strings.menuLabel, null, true);
        buildScreen(49, null);
        short bounds[] = screen.getHitRects();
        ContactTree recordTree = settings.getRecordList();
        ItemListPanel itemListPanel = new ItemListPanel(recordTree, this, "record", bounds[0], bounds[1], bounds[2], bounds[3]);
        itemListPanel.setOwner(this);
        screen.setScrollRange(recordTree.headCount, itemListPanel.visibleRows);
        screen.setScrollPos(recordTree.scrollIndex);
        Widget widgets[] = { screen, itemListPanel };
        return widgets;
    }

    private Widget[] buildSessionNameScreen() throws Exception {
        beginScreen(Strings.sessionNameLabel, Strings.okLabel, Strings.cancelLabel, false);
        short bounds[] = screen.getHitRects();
        FormCanvas formCanvas = new FormCanvas(this, "recordsessionname", bounds[0], bounds[1], bounds[2], bounds[3]);
        formCanvas.setOwner(this);
        StringBuffer sb = new StringBuffer();
        // Default name: the one cached for this conversation title, or else the first member's
        // name. In the second case category 1 adds a group prefix and "...", and the formatted
        // current time follows in parentheses. saveSession reads the box as item 0.
        if (settings.tempCache.containsKey(activeChat.title)) {
            sb.append((String) settings.tempCache.get(activeChat.title));
        } else {
            Contact c = (Contact) activeChat.children.firstElement();
            if (c != null) {
                if (activeChat.category == 1) {
                    sb.append(Strings.groupSessionPrefix);
                    sb.append(c.recipient).append("...");
                } else {
                    sb.append(c.recipient);
                }

                String timeLabel = TextUtils.formatTime(new Date());
                sb.append("(" + timeLabel + ")");
            }
        }

        formCanvas.addTextBox(Strings.sessionNameLabel + ":", null, sb.toString(), 0x40, 0, screenWidth - 2
            * FormCanvas.margin, 0, 0, 0, 0);
        formCanvas.layoutItems();
        Widget widgets[] = { screen, formCanvas };
        return widgets;
    }

    /**
     * Offers the checkable contacts that can join the chat; each checkbox carries its Contact as
     * value, which handleAddMembers reads back.
     */
    private Widget[] buildAddSessionMemberScreen() throws Exception {
        beginScreen(Strings.addMemberTitle, Strings.menuLabel, Strings.okLabel, true);
        short bounds[] = screen.getHitRects();
        FormCanvas formCanvas = new FormCanvas(this, "addsessionmember", bounds[0], bounds[1], bounds[2], bounds[3]);
        ContactTree mainTree = settings.getContactList();
        Vector vector = new Vector();

        for (int i = 0; i < mainTree.size(); i++) {
            Contact c = mainTree.getAt(i);

            // Only kind 9 entries (contacts, as getContactState treats them) are candidates.
            if (c.kind != 9)
                continue;

            Contact item = c;

            // Skips blocked entries (flags other than 0), priority 6, the user's own address and
            // current members. A member with flags 2 is not treated as present. The avatarUrl
            // vector keeps a contact listed twice in the tree from getting two boxes.
            if (item.flags == 0 && item.priority != 6) {
                boolean alreadyAdded = false;

                if (!item.avatarUrl.equals(settings.currentUser)) {
                    Vector children = activeChat.children;

                    for (int j = 0; j < children.size(); j++) {
                        Contact member = (Contact) children.elementAt(j);

                        if (member.flags == 2)
                            continue;

                        if (item.avatarUrl.equals(member.avatarUrl)) {
                            alreadyAdded = true;
                            break;
                        }
                    }

                    if (!alreadyAdded && !vector.contains(item.avatarUrl)) {
                        formCanvas.addCheckBox(Strings.nicknamePrefix + item.recipient, false, 0, 0, 0, item, null, null,
                            (byte) -1);
                        vector.addElement(item.avatarUrl);
                    }
                }
            }
        }

        formCanvas.setOwner(this);
        formCanvas.layoutItems();
        screen.setScrollRange(formCanvas.height, formCanvas.viewHeight);
        // Scroll position is measured from the form's top to its view.
        screen.setScrollPos(formCanvas.viewY - formCanvas.y);
        Widget widgets[] = { screen, formCanvas };
        return widgets;
    }

    private Widget[] buildSessionMemberScreen() throws Exception {
        beginScreen(Strings.sessionMembersTitle, Strings.menuLabel, null, false);
        short bounds[] = screen.getHitRects();
        FormCanvas formCanvas = new FormCanvas(this, "sessionmember", bounds[0], bounds[1], bounds[2], bounds[3]);
        Vector vector = activeChat.children;

        // Two items per member: the name line and a separator.
        for (int i = 0; i < vector.size(); i++) {
            Contact c = (Contact) vector.elementAt(i);
            formCanvas.addComponent(Strings.nicknamePrefix + c.recipient, null, 0, (byte) 0, (byte) 1, null, 0, 0, 0,
                (byte) -1, null);
            formCanvas.addComponent(null, null, 0, (byte) 0, (byte) 5, null, 0, 0, 0, (byte) -1, null);
        }

        formCanvas.setOwner(this);
        formCanvas.layoutItems();
        Widget widgets[] = { screen, formCanvas };
        return widgets;
    }

    private Widget[] buildAddEmotionScreen() throws Exception {
        Displayable current;
        // The text box the Emoticons command came from (commandAction keeps it). This returns null
        // unless it is a TextBox, so callers must handle a missing screen.
        if (((current = currentDisplayable) instanceof TextBox)) {
            beginScreen(Strings.emoticonTitle, Strings.menuLabel, Strings.okLabel, false);
            short bounds[] = screen.getHitRects();
            TextBox textBox = (TextBox) current;
            Emoticons emotions =
                new Emoticons(this, "addemotion", bounds[0], bounds[1], bounds[2], bounds[3], textBox);
            emotions.setOwner(this);
            Widget result[] = { screen, emotions };
            return result;
        } else {
            return null;
        }
    }

    private Widget[] buildChatWindowScreen() throws Exception {
        // Sets the chat header caption before the frame's hit rectangle is taken.
        showContactList();

        FormCanvas formCanvas = null;
        // Category 4 is a saved record. Its stored history is shown read-only, without the image
        // entries (retries 5), and plain text is added directly with no link parsing.
        if (activeChat.category == 4) {
            buildScreen(35, activeChat);
            screen.setOwner(this);
            screen.setOpen(true);
            screen.scrollActive = true;
            short bounds[] = screen.getHitRects();
            formCanvas = new FormCanvas(this, "chatwindow", bounds[0], bounds[1], bounds[2], bounds[3]);
            formCanvas.setOwner(this);
            Vector vector = activeChat.history;
            if (vector != null) {
                for (int i = 0; i < vector.size(); i++) {
                    Contact c = (Contact) vector.elementAt(i);

                    if (c.retries == 5)
                        continue;

                    // Each entry: a grey (0x666666) header of host and "(token):", then the body
                    // and a separator.
                    formCanvas.addComponent(c.host, null, 0x666666, (byte) 0, (byte) 34, null, 0, 0, 0,
                        (byte) -1, new StringBuffer().append("(").append(c.token).append("):").toString());

                    String msg = c.port;
                    // A failed entry shows port and code on two lines, or the code alone when port
                    // is empty.
                    if (c.label != null && c.label.equals("fail")) {
                        if (c.port != null && c.port.length() != 0) {
                            msg = (new StringBuffer()).append(c.port).append("\n").append(c.code).toString();
                        } else {
                            msg = c.code;
                        }
                    }

                    if (!c.locked) {
                        formCanvas.addComponent(msg, null, 0x6699, (byte) 0, (byte) 9, null, 0, 0, 0,
                            (byte) -1, null);
                    } else {
                        formCanvas.addComponent((new StringBuffer()).append(c.host).append(" ").append(Strings.flaggedMessageSuffix).toString(),
                            null, 0x6699, (byte) 0, (byte) 9, null, 0, 0, 0, (byte) -1, null);
                    }

                    formCanvas.addComponent(null, null, 0, (byte) 0, (byte) 5, null, 0, 0, 0,
                        (byte) -1, null);
                }
            }
        } else {
            // Rotate the pending banners so the next one is shown each time
            if (settings.pendingQueue.size() > 0) {
                Contact banner = (Contact) settings.pendingQueue.elementAt(0);
                settings.pendingQueue.removeElementAt(0);
                settings.pendingQueue.addElement(banner);
                screen.setBanner(banner);
                screen.startAdScroll();
            }

            buildScreen(35, activeChat);
            screen.setOwner(this);
            screen.setOpen(true);
            screen.scrollActive = true;
            short bounds[] = screen.getHitRects();
            formCanvas = new FormCanvas(this, "chatwindow", bounds[0], bounds[1], bounds[2], bounds[3]);
            formCanvas.setOwner(this);
            // Live messages come from the entries kept for this conversation title; a null vector
            // leaves the form empty.
            Vector vector = settings.getGroupEntries(activeChat.title);
            if (vector != null) {
                for (int i = 0; i < vector.size(); i++) {
                    Contact contact = (Contact) vector.elementAt(i);
                    formCanvas.addComponent(contact.host, null, 0x666666, (byte) 0, (byte) 34, null, 0, 0, 0,
                        (byte) -1, new StringBuffer().append("(").append(contact.token).append("):").toString());

                    // Entries with retries 5 get no separator under the header and an image after
                    // the body.
                    if (contact.retries != 5) {
                        formCanvas.addComponent(null, null, 0, (byte) 0, (byte) 5, null, 0, 0, 0,
                            (byte) -1, null);
                    }

                    String msg = contact.port;
                    if (contact.label != null && contact.label.equals("fail")) {
                        if (contact.port != null && contact.port.length() != 0) {
                            msg = new StringBuffer().append(contact.port).append("\n").append(contact.code).toString();
                        } else {
                            msg = contact.code;
                        }
                    }

                    if (!contact.locked) {
                        // linkify adds the body and turns links in it into items.
                        TextUtils.linkify(msg, formCanvas);
                    } else {
                        formCanvas
                            .addComponent((new StringBuffer()).append(contact.host).append(" ").append(Strings.flaggedMessageSuffix).
                                toString(), null, 0x6699, (byte) 0, (byte) 9, null, 0, 0, 0,
                                (byte) -1, null);
                    }

                    if (contact.retries == 5) {
                        formCanvas.addImage(avatarImage.getWidth(),
                            avatarImage.getHeight(), 0, avatarImage, null, (byte) 0, null, 0, 0,
                            (byte) 3, null);
                    }

                    formCanvas.addComponent(null, null, 0, (byte) 0, (byte) 5, null, 0, 0, 0,
                        (byte) -1, null);
                }
            }
            // Stops the tab blink now that the chat is open.
            screen.startTabBlink((byte) -1, (byte) 0, (byte) 0, 0, false);
        }

        // The scroll range reads height, so it must come after layoutItems. Scrolling to
        // the end runs last so that it sees the final range.
        formCanvas.layoutItems();
        screen.setScrollRange(formCanvas.height, formCanvas.viewHeight);
        formCanvas.scrollToEnd();
        Widget[] widgets = { screen, formCanvas };
        return widgets;
    }

    // ================================================================
    // handleCommand -- reacts to a command byte with an optional argument
    // ================================================================
    public final void handleCommand(byte command, Object arg) {
        try {
            // The state is read once here; branches that navigate still test this earlier value
            // afterwards.
            byte state = peekState();
            // Reloads the session and resets the sender, then swaps in a fresh frame and pushes
            // the searching wait (74). handleConnectionEvent sends here on first start.
            if (command == 39) {
                session.loadSession();
                session.resetSender();
                settings.pushEnabled = false;
                settings.fetching = true;
                screen = MenuPanel.getInstance(this, "window", screenWidth, screenHeight);
                navigate((byte) 0, (byte) 74, null);
            } else if (command == 57) {
                settings.fetching = false;
                navigate((byte) 2, (byte) 59, null);
                if (settings.hidden) {
                    navigate((byte) 2, (byte) 2, null);
                    dispatchCommand();
                }
            } else if (command == 0) {
                navigate((byte) 2, (byte) 2, null);
                if (arg == null) {
                    screen.showMessage(null, Strings.defaultErrorText, null, null, 3000, null);
                } else {
                    screen.showMessage(null, (String) arg, null, null, 3000, null);
                }
            } else if (command == 1) {
                // arg is the message String that buildRegisterSuccessScreen shows through
                // contactAddress.
                navigate((byte) 2, (byte) 9, arg);
            } else if (command == 2) {
                // Clears the signed-in flag forceSend along with the failure message.
                navigate((byte) 2, (byte) 2, null);
                screen.showMessage(null, Strings.failText, null, null, 3000, null);
                settings.forceSend = false;
            } else if (command != 26 && command != 27) {
                if (command == 3) {
                    // The argument is not used; the builder reads the head of pendingItems.
                    navigate((byte) 2, (byte) 10, null);
                } else if (command == 4) {
                    navigate((byte) 2, (byte) 11, null);
                } else if (command == 5) {
                    // Sign-in done: the header is reset, then the stack is cleared down to the
                    // contact list (12). forceSend is set true, and other code reads that flag to
                    // choose the list over the login screen.
                    Object[] header = {new Byte((byte) 0), "", null, null};
                    screen.setHeader(header, backgroundImage, 24, 24, true);
                    screen.setHeaderIcon("", 100);
                    screen.setScrollOffset(AppConstants.typeNone);
                    navigate((byte) 3, (byte) 12, null);
                    if (settings.hasKey) {
                        screen.showMessage(Strings.noticeTitle, Strings.loginNoticeText, null, null, 5000, null);
                    }
                    settings.forceSend = true;
                    if (settings.loginAccount != null) {
                        // The raw store of the previous login account is deleted before this
                        // user's state is saved.
                        MessengerStore.deleteStore(settings.loginAccount, MessengerStore.rawType);
                    }
                    settings.saveState(settings.currentUser);
                    // arg, when present, is a { form name, url } pair, the shape loadUrl stores in
                    // MessengerStore.lock for loginmsn: links. The lock is cleared, the stack is
                    // cleared again down to that cached form, and the url is loaded into it. The
                    // form must already be registered in entryMap.
                    if (arg != null) {
                        MessengerStore.lock = null;
                        String[] target = (String[]) arg;
                        String formName = target[0];
                        String url = target[1];
                        navigate((byte) 3, findForm(formName).kind, null);
                        loadUrl(url, null, (byte) 0, formName);
                    }
                } else if (command == 25) {
                    // Replaces the saved login account record with the current one.
                    if (settings.loginAccount != null) {
                        MessengerStore.deleteStore(null, MessengerStore.loginAccountType);
                    }
                    settings.saveLoginAccount();
                } else if (command == 18) {
                    // Sets hasKey only for an account without a name whose id contains the default
                    // domain; command 5 then shows the login notice.
                    if (settings.accountName == null && settings.currentUser.indexOf(AppConstants.defaultDomain) != -1) {
                        settings.hasKey = true;
                    }
                } else if (command != 6 && command != 7) {
                    if (command == 8) {
                        // the ad visit, posted to /advjava by the request dispatcher
                        if (arg != null && ((String) arg).length() > 0) {
                            app.enqueueRequest("<advisit from='" + (settings.currentUser == null ? "" : settings.currentUser) + "' " + arg + "/>");
                        }
                    } else if (command == 9) {
                        // Sign-out finished. After initServices (readOnly set) it goes back to
                        // login and runs the login action again with the logout text; otherwise it
                        // opens the grid with a signed-out notice. settings.reset() runs after
                        // navigating in both paths.
                        session.sender.stop();
                        if (settings.readOnly) {
                            navigate((byte) 3, (byte) 2, null);
                            settings.reset();
                            handleLoginEvent(10, Strings.logoutText);
                        } else {
                            navigate((byte) 3, (byte) 59, null);
                            settings.reset();
                            screen.showMessage(null, Strings.signedOutText, null, null, 3000, null);
                        }
                    } else if (command == 48) {
                        session.pauseSender();
                        navigate((byte) 3, (byte) 2, null);
                        screen.showMessage(null, Strings.pausedText, null, null, 3000, null);
                    } else if (command == 49) {
                        navigate((byte) 1, (byte) 0, null);
                        screen.showMessage(null, Strings.resumedText, null, null, 3000, null);
                    } else {
                        // Exit: the sender is marked closed first, and the return skips the
                        // repaint at the end.
                        if (command == 10) {
                            session.sender.closed = true;
                            exitApp();
                            return;
                        }
                        if (command == 11) {
                            // arg is { message, error code }. A null code closes the sender and
                            // returns to login with the message, or the fail text when the message
                            // is empty.
                            Object[] result = (Object[]) arg;
                            String message = (String) result[0];
                            String code;
                            if ((code = (String) result[1]) == null) {
                                session.sender.closed = true;
                                navigate((byte) 3, (byte) 2, null);
                                if (message == null || message.length() == 0) {
                                    message = Strings.failText;
                                }
                                screen.showMessage(Strings.errorTitle, message, null, null, 3000, null);
                                settings.forceSend = false;
                            } else {
                                WaitingPanel waiting;
                                // With a wait screen showing, a login wait (mode 3) clears back to
                                // login; any other wait is popped.
                                if ((waiting = (WaitingPanel) findWidget("waiting")) != null) {
                                    if (waiting.mode != 3) {
                                        navigate((byte) 1, (byte) 0, null);
                                    } else {
                                        navigate((byte) 3, (byte) 2, null);
                                    }
                                }
                                // The 3-second sleeps below block the calling thread while the
                                // message shows. For this code the retry text is then sent as
                                // event 10 to whatever screen is current.
                                if (code.equals("1402")) {
                                    screen.showMessage(Strings.errorTitle, message, null, null, 3000, null);
                                    Thread.sleep(3000L);
                                    handleEvent((byte) 10, Strings.retryText);
                                } else if (code.equals("1403")) {
                                    // initServices sets readOnly and deletes this user's cached
                                    // stores. Afterwards a signed-in user is disconnected;
                                    // otherwise the sender closes and login shows.
                                    initServices();
                                    screen.showMessage(Strings.errorTitle, message, null, null, 3000, null);
                                    Thread.sleep(3000L);
                                    if (settings.forceSend) {
                                        disconnect();
                                    } else {
                                        session.sender.closed = true;
                                        navigate((byte) 3, (byte) 2, null);
                                    }
                                } else {
                                    // For these two codes the signed-in flag drops, and the stack
                                    // goes back to login unless the current screen is the grid or
                                    // one of the listed browser, book, coupon or help screens. All
                                    // codes in this final group close the sender and show the
                                    // message.
                                    if (code.equals("1600") || code.equals("1601")) {
                                        screen.startTabBlink((byte) -1, (byte) 0, (byte) 0, 0, false);
                                        settings.forceSend = false;
                                        byte current;
                                        if ((current = peekState()) != 59 && current != 62 && current != 63 && current != 64
                                                && current != 65 && current != 69 && current != 70 && current != 72
                                                && current != 73 && current != 76 && current != 77 && current != 78
                                                && current != 79) {
                                            navigate((byte) 3, (byte) 2, null);
                                        }
                                    }
                                    session.sender.closed = true;
                                    screen.showMessage(Strings.errorTitle, message, null, null, 3000, null);
                                }
                            }
                        } else if (command == 50) {
                            // Connection lost while a wait screen shows: straight back to login.
                            // From any other screen the message shows for 3 seconds, then
                            // disconnect and the store cleanup run.
                            if ((WaitingPanel) findWidget("waiting") != null) {
                                session.sender.closed = true;
                                navigate((byte) 3, (byte) 2, null);
                                screen.showMessage(Strings.errorTitle, Strings.disconnectText, null, null, 3000, null);
                                initServices();
                            } else {
                                try {
                                    screen.showMessage(Strings.errorTitle, Strings.disconnectText, null, null, 3000, null);
                                    Thread.sleep(3000L);
                                    disconnect();
                                    initServices();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (command == 12) {
                            // arg is the message text. A login wait ends at the login screen; any
                            // other wait screen is popped before the message shows.
                            String message = (String) arg;
                            WaitingPanel waiting;
                            if ((waiting = (WaitingPanel) findWidget("waiting")) != null) {
                                if (waiting.mode == 3) {
                                    session.sender.closed = true;
                                    navigate((byte) 3, (byte) 2, null);
                                    screen.showMessage(Strings.errorTitle, message, null, null, 3000, null);
                                    return;
                                }
                                navigate((byte) 1, (byte) 0, null);
                            }
                            screen.showMessage(Strings.errorTitle, message, null, null, 3000, null);
                        } else if (command == 13) {
                            // A contact back online, with the online sound on (MessengerStore).
                            if (MessengerStore.wasUnavailable) {
                                lastTime = Msn.instance.playSound(lastTime, (byte) 0);
                            }
                            // Beyond the sound, the list is refreshed only while the contact list
                            // (12) is on top and its panel exists.
                            if (state != 12) {
                                return;
                            }
                            ItemListPanel listView;
                            if ((listView = (ItemListPanel) findWidget(AppConstants.contactListName)) == null) {
                                return;
                            }
                            Contact previous = listView.focusedItem;
                            // Rebinds the panel to the tree for the current view mode, the same
                            // pairing buildStatusMenuScreen uses.
                            switch (settings.getMode()) {
                                case 1:
                                    listView.setCanvas(settings.getContactList());
                                    break;
                                case 2:
                                    listView.setCanvas(settings.onlineView);
                                    break;
                                case 3:
                                    listView.setCanvas(settings.allGroupView);
                                    break;
                                case 4:
                                    listView.setCanvas(settings.groupOnlineView);
                                    break;
                                default:
                                    break;
                            }
                            // A focus change after rebinding gets a focus event so name scrolling
                            // and popup state follow it.
                            if (listView.focusedItem != previous) {
                                handleEvent((byte) 15, null);
                            }
                        } else if (command == 51) {
                            // Presence change of arg while a chat (35) is open: the header caption
                            // is recomputed.
                            if (state != 35) {
                                return;
                            }
                            if (activeChat != null) {
                                Contact contact = (Contact) arg;
                                byte chatType;
                                // Group chat: the caption lists every member, "Ann" and "Bob" give
                                // the prefix plus "Ann,Bob" once the trailing comma is cut.
                                // Nothing changes when arg is not a member.
                                if ((chatType = activeChat.category) == 1) {
                                    Vector participants = activeChat.children;
                                    StringBuffer buffer = new StringBuffer(Strings.groupChatPrefix);
                                    int found = 0;
                                    for (int index = 0; index < participants.size(); index++) {
                                        Contact member;
                                        if ((member = (Contact) participants.elementAt(index)) != null) {
                                            buffer.append(member.recipient + ",");
                                            if (member.avatarUrl.equals(contact.avatarUrl)) {
                                                found = 1;
                                            }
                                        }
                                    }
                                    if (found == 0) {
                                        return;
                                    }
                                    String caption = buffer.toString().substring(0, buffer.length() - 1);
                                    // parentName must parse as an integer; above zero picks the
                                    // second icon variant (7 or 5) instead of 6 or 4.
                                    if (Integer.parseInt(activeChat.parentName) > 0) {
                                        screen.setHeaderIcon(caption, 7);
                                    } else {
                                        screen.setHeaderIcon(caption, 6);
                                    }
                                } else if (chatType == 2) {
                                    Contact member = (Contact) activeChat.children.firstElement();
                                    if (member != null) {
                                        if (!member.avatarUrl.equals(contact.avatarUrl)) {
                                            return;
                                        }
                                        String caption = Strings.chatPrefix + member.recipient;
                                        if (Integer.parseInt(activeChat.parentName) > 0) {
                                            screen.setHeaderIcon(caption, 5);
                                        } else {
                                            screen.setHeaderIcon(caption, 4);
                                        }
                                        repaint();
                                    }
                                }
                                // The chat menu is rebuilt because a member's state can change its
                                // entries.
                                buildScreen(35, activeChat);
                            }
                        } else if (command == 14) {
                            navigate((byte) 3, (byte) 2, null);
                        } else if (command == 16) {
                            if (state == 27) {
                                navigate((byte) 2, (byte) 27, null);
                            }
                        } else if (command == 33) {
                            Contact contact;
                            // Nothing is done for priority 6 or blocked contacts.
                            if ((contact = (Contact) arg).priority == 6 || contact.flags == 1) {
                                return;
                            }
                            // contact.data holds the bytes MessengerStore.createImage turns into
                            // the contact's picture. They are dropped unless the contact is
                            // focused in the open contact list.
                            if (state == 12) {
                                if (contact == ((ItemListPanel) findWidget(AppConstants.contactListName)).focusedItem) {
                                    if (contact.priority == 6 || contact.flags == 1) {
                                        contact.data = null;
                                    }
                                } else {
                                    contact.data = null;
                                }
                            } else {
                                contact.data = null;
                            }
                        } else if (command == 19) {
                            // Friend request: the verify screen (26) is pushed unless already
                            // shown. This thread then waits on the sender's monitor until command
                            // 20, handleSyncEvent or onProcessQueueCommand notifies it.
                            if (state != 26) {
                                navigate((byte) 0, (byte) 26, null);
                            }
                            repaint();
                            synchronized (session.sender) {
                                session.sender.wait();
                            }
                        } else if (command == 21) {
                            // Next request: the verify screen replaces itself so it rebuilds from
                            // the new head of pendingEvents.
                            navigate((byte) 2, (byte) 26, null);
                            repaint();
                        } else if (command == 20) {
                            // Leaves the verify screen and wakes the thread waiting in command 19.
                            navigate((byte) 1, (byte) 0, null);
                            synchronized (session.sender) {
                                session.sender.notify();
                            }
                        } else if (command == 29) {
                            if (state == 35) {
                                // Auto-refresh is off while the menu is rebuilt and then turned
                                // back on.
                                screen.setAutoRefresh(false);
                                buildScreen(35, activeChat);
                                screen.setAutoRefresh(true);
                            }
                        } else if (command == 30) {
                            // Incoming message in arg. It is added to the open chat only when that
                            // chat is a live one (category 1 or 2) whose title equals the message
                            // path.
                            Contact message = (Contact) arg;
                            byte messageType = message.retries;
                            if (state == 35) {
                                FormCanvas chatForm = (FormCanvas) findWidget("chatwindow");
                                byte chatType;
                                if (((chatType = activeChat.category) == 1 || chatType == 2)
                                        && activeChat.title.equals(message.path)) {
                                    if (activeChat.category == 2 || activeChat.category == 1) {
                                        discardUntilMarker(chatForm, activeChat);
                                    }
                                    // 6710886 is 0x666666 and 26265 is 0x6699, the colours
                                    // buildChatWindowScreen uses for headers and bodies.
                                    chatForm.addComponent(message.host, null, 6710886, (byte) 0, (byte) 34, null, 0, 0, 0,
                                            (byte) -1, "(" + message.token + "):");
                                    if (message.retries != 5) {
                                        chatForm.addComponent(null, null, 0, (byte) 0, (byte) 5, null, 0, 0, 0, (byte) -1, null);
                                    }
                                    if (message.label != null && message.label.equals("fail")) {
                                        String text;
                                        if (message.port != null && message.port.length() != 0) {
                                            text = message.port + "\n" + message.code;
                                        } else {
                                            text = message.code;
                                        }
                                        chatForm.addComponent(text, null, 26265, (byte) 0, (byte) 9, null, 0, 0, 0, (byte) -1, null);
                                    } else if (message.locked) {
                                        chatForm.addComponent(message.host + " " + Strings.noticeSuffix,
                                                null, 26265, (byte) 0, (byte) 9, null, 0, 0, 0, (byte) -1, null);
                                    } else {
                                        String text = "";
                                        if (message.port != null) {
                                            text = message.port;
                                        }
                                        core.TextUtils.linkify(text, chatForm);
                                    }
                                    if (message.retries == 5) {
                                        chatForm.addImage(avatarImage.getWidth(), avatarImage.getHeight(), 0, avatarImage, null,
                                                (byte) 0, null, 0, 0, (byte) 3, null);
                                    }
                                    chatForm.addComponent(null, null, 0, (byte) 0, (byte) 5, null, 0, 0, 0, (byte) -1, null);
                                    // Message type 3 also refreshes the chat header caption.
                                    if (messageType == 3) {
                                        showContactList();
                                    }
                                    chatForm.layoutItems();
                                    screen.setScrollRange(chatForm.height, chatForm.viewHeight);
                                    chatForm.scrollToEnd();
                                }
                            } else if (settings.showOffline) {
                                if (message.locked) {
                                    lastTime = Msn.instance.playSound(lastTime, (byte) 2);
                                } else {
                                    lastTime = Msn.instance.playSound(lastTime, (byte) 1);
                                }
                            }
                            // The tab blink mode is 0 while the chat is on top and 2 otherwise.
                            if (state == 35) {
                                screen.startTabBlink((byte) -1, (byte) 0, (byte) 0, 0, false);
                            } else {
                                screen.startTabBlink((byte) -1, (byte) 2, (byte) 0, 0, false);
                            }
                        } else if (command == 31) {
                            if (state == 35) {
                                appendChatMessage((FormCanvas) findWidget("chatwindow"), (Contact) arg, activeChat);
                            }
                        } else if (command == 32) {
                            // Opens the chat for arg; activeChat is set before the push because
                            // the builder reads it.
                            activeChat = (Contact) arg;
                            navigate((byte) 0, (byte) 35, activeChat);
                        } else if (command == 45) {
                            // The previous selected contact is taken out of all four trees and arg
                            // is added to each in its place, then message 13 is sent.
                            Contact contact = (Contact) arg;
                            if (settings.selectedContact != null) {
                                settings.getContactList().removeItem(settings.selectedContact);
                                settings.onlineView.removeItem(settings.selectedContact);
                                settings.allGroupView.removeItem(settings.selectedContact);
                                settings.groupOnlineView.removeItem(settings.selectedContact);
                            }
                            settings.selectedContact = contact;
                            settings.getContactList().add(contact);
                            settings.onlineView.add(contact);
                            settings.allGroupView.add(contact);
                            settings.groupOnlineView.add(contact);
                            session.sendMessage((byte) 13, null);
                        } else if (command == 28) {
                            if (state == 27) {
                                navigate((byte) 2, (byte) 27, null);
                            }
                        } else if (command != 34 && command != 35 && command != 36 && command != 37 && command != 38) {
                            if (command == 52) {
                                screen.showMessage(null, Strings.lowMemoryText, null, null, 3000, null);
                            } else if (command == 53) {
                                String name = (String) arg;
                                // showingPending marks the confirm dialog as a pending-name prompt
                                // for the frame.
                                screen.showingPending = true;
                                screen.showMessage(Strings.confirmTitle, name + Strings.confirmSuffix, Strings.okLabel,
                                        Strings.cancelLabel, -1, null);
                            } else if (command == 54) {
                                if (state != 12) {
                                    return;
                                }
                                navigate((byte) 2, (byte) 12, null);
                            } else if (command == 56) {
                                // First start without the grid store goes to the connection
                                // settings; otherwise it continues as fetch-finished (57).
                                if (!MessengerStore.hasGridStore()) {
                                    navigate((byte) 0, (byte) 61, null);
                                } else {
                                    handleCommand((byte) 57, null);
                                }
                            } else if (command == 58) {
                                if (state == 59) {
                                    navigate((byte) 3, (byte) 59, null);
                                }
                            } else if (command == 59) {
                                // Coupon list. rebuildRequired is set only when the grid started a
                                // coupon sync, so the empty-list notice can show once after that
                                // sync.
                                navigate((byte) 3, (byte) 72, null);
                                // firstLaunch is a one-shot flag. The no-coupons notice can
                                // appear only once per run of the flag.
                                if (MessengerStore.rebuildRequired) {
                                    MessengerStore.rebuildRequired = false;
                                    if (settings.getCouponList().size() == 0) {
                                        screen.showMessage(Strings.noticeTitle, Strings.emptyListText, Strings.okLabel, null, -1, null);
                                    }
                                }
                            } else if (command == 60) {
                                // arg is the coupon Contact the card builder reads.
                                navigate((byte) 2, (byte) 73, arg);
                            }
                        } else if (state == 12) {
                            screen.setAnimating(false);
                            handleCommand((byte) 13, null);
                        } else if (state == 35) {
                            screen.setAutoRefresh(false);
                            buildScreen(35, activeChat);
                            screen.setAutoRefresh(true);
                        }
                    }
                } else {
                    // Page content for a cached browser form. Command 6 carries { bytes, Integer
                    // length, form name } and 7 carries { message, form name }. The form is reset
                    // (not loading, empty) and re-registered as a widget before filling.
                    FormCanvas form = null;
                    try {
                        String formName;
                        if (command == 6) {
                            formName = (String) ((Object[]) arg)[2];
                        } else {
                            formName = (String) ((Object[]) arg)[1];
                        }
                        (form = findForm(formName)).modified = false;
                        form.items.removeAllElements();
                        form.setSelecting(MenuPanel.isHidden());
                        form.setOwner(this);
                        replaceWidget(form, formName);
                        if (command == 6) {
                            // The gc hint runs first so the free-heap figure counts as little
                            // garbage as possible. Example: a 50 000-byte page needs at least 130
                            // 000 bytes free, otherwise the form is aborted with a low-memory
                            // message.
                            System.gc();
                            int length = ((Integer) ((Object[]) arg)[1]).intValue();
                            // skip decoding when the free heap cannot hold the content plus a margin
                            if (Runtime.getRuntime().freeMemory() < length + 80000) {
                                screen.showMessage(null, Strings.lowMemoryText, null, null, 3000, null);
                                MessageReader.abort(form);
                                return;
                            }
                            form.clearItems();
                            canvasView.parseStream((byte[]) ((Object[]) arg)[0], length, form);
                        } else if (command == 7) {
                            MessageReader.abortWithMessage(form, (String) ((Object[]) arg)[0]);
                        }
                    } catch (Exception e) {
                        // Any failure here, including a missing form or wrong argument types,
                        // aborts the form instead of leaving it in the loading state.
                        MessageReader.abort(form);
                    }
                }
            } else {
                navigate((byte) 2, (byte) 2, null);
            }
            // Every branch that does not return early ends with a repaint.
            repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ================================================================
    // Chat message handling
    // ================================================================

    private void appendChatMessage(FormCanvas form, Contact message, Contact chat) {
        try {
            // Trims the oldest block first once the chat is long enough.
            discardUntilMarker(form, chat);
            form.addComponent(message.host, null, 6710886, (byte) 0, (byte) 34, null, 0, 0, 0, (byte) -1,
                    "(" + message.token + "):");
            if (message.retries != 5) {
                form.addComponent(null, null, 0, (byte) 0, (byte) 5, null, 0, 0, 0, (byte) -1, null);
            }
            // The body's links become items.
            core.TextUtils.linkify(message.port, form);
            if (message.retries == 5) {
                form.addImage(avatarImage.getWidth(), avatarImage.getHeight(), 0, avatarImage, null, (byte) 0, null, 0, 0,
                        (byte) 3, null);
            }
            form.addComponent(null, null, 0, (byte) 0, (byte) 5, null, 0, 0, 0, (byte) -1, null);
            form.layoutItems();
            screen.setScrollRange(form.height, form.viewHeight);
            form.scrollToEnd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Once the chat holds 20 entries, drops the oldest block of form items,
    // up to the next item of type 34 (a message header).
    private static void discardUntilMarker(FormCanvas form, Contact chat) {
        try {
            // chat.members is not changed here, so once it holds 20 or more each new message drops
            // one block and the form keeps its size.
            if (chat == null || chat.members.size() < 20) {
                return;
            }
            // Works only when item 0 is a header (type 34). It removes that header and every item
            // up to the next header; when there is none, elementAt throws and the catch ends the
            // trim.
            if (((Byte) ((Object[]) form.items.elementAt(0))[0]).byteValue() == 34) {
                do {
                    form.items.removeElementAt(0);
                } while (((Byte) ((Object[]) form.items.elementAt(0))[0]).byteValue() != 34);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the "gridimg" record into the grid's icon when the record exists and decodes; any
     * failure leaves the icon as it was.
     */
    public static void loadGridImage() {
        if (MessengerStore.recordStoreExists("gridimg")) {
            byte[] data = MessengerStore.readRecord("gridimg");
            if (data != null) {
                try {
                    Image image = Image.createImage(data, 0, data.length);
                    settings.gridData.icon = image;
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * Restores three optional records: the proxy byte, a UTF identifier and the login picture. A
     * record that is missing or unreadable is skipped, and the first error in the stream part
     * stops the rest.
     */
    private static void loadSettings() {
        try {
            byte[] proxyData;
            if (MessengerStore.recordStoreExists("proxy") && (proxyData = MessengerStore.readRecord("proxy")) != null) {
                ByteArrayInputStream stream = new ByteArrayInputStream(proxyData);
                DataInputStream input = new DataInputStream(stream);
                settings.setProxy(input.readByte());
                input.close();
            }
            byte[] identifierData;
            if (MessengerStore.recordStoreExists("identifier") && (identifierData = MessengerStore.readRecord("identifier")) != null) {
                ByteArrayInputStream stream = new ByteArrayInputStream(identifierData);
                DataInputStream input = new DataInputStream(stream);
                settings.setSignature(input.readUTF());
                input.close();
            }
            byte[] imageData;
            if (MessengerStore.recordStoreExists("loginad") && (imageData = MessengerStore.readRecord("loginad")) != null) {
                try {
                    Image image = Image.createImage(imageData, 0, imageData.length);
                    settings.portrait = image;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the session readOnly and deletes five per-user record stores. Command 9 takes the
     * login-again path while readOnly is set.
     */
    private static void initServices() {
        try {
            settings.readOnly = true;
            MessengerStore.deleteStore(settings.currentUser, MessengerStore.contactRecordType);
            MessengerStore.deleteStore(settings.currentUser, MessengerStore.contactHeadRecordType);
            MessengerStore.deleteStore(settings.currentUser, MessengerStore.groupRecordType);
            MessengerStore.deleteStore(settings.currentUser, MessengerStore.contactVerRecordType);
            MessengerStore.deleteStore(settings.currentUser, MessengerStore.deviceIdRecordType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


   /**
    * Key events from MainCanvas: 3 pressed, 5 repeated, 4 released, with the key code. They go
    * the same way as widget events; a key press also flushes the sender (see handleEvent).
    */
   public final void handleKeyEvent(byte code, Integer key) {
      handleEvent(code, key);
   }

   /**
    * Routes an event by the id on top of the stack, read once at the start. Event 11 reaches no
    * handler here, and event 33 is handled before the state is looked at.
    */
   public final void handleEvent(byte n, Object args) {
      try {
         byte peekState = peekState();
         if (n != 11) {
            if(n != 33) {
               // 61, 2 and 27 have their own handlers. The info screens listed next all go to
               // onBackCommand (the final else), and 8 and 75 go to onLoginCommand.
               if (peekState == 61) {
                  handleConnectionEvent(n, args);
               } else if (peekState == 2) {
                  this.handleLoginEvent(n, args);
               } else if (peekState == 27) {
                  this.onCancelCommand(n, args);
               } else if (peekState != 4 && peekState != 5 && peekState != 22 && peekState != 15 && peekState != 14 && peekState != 16 && peekState != 57 && peekState != 60 && peekState != 79 && peekState != 82 && peekState != 81) {
                  if (peekState == 10) {
                     this.onProcessQueueCommand(n, args);
                  } else if (peekState == 6) {
                     this.onRegisterCommand(n, args);
                  } else if (peekState == 7) {
                     this.onSignInCommand(n, args);
                  } else if(peekState != 8 && peekState != 75) {
                     if(peekState == 9) {
                        this.onInfoCommand(n, args);
                     } else if(peekState == 11) {
                        this.handleSyncEvent(n, args);
                     } else if(peekState == 12) {
                        this.handleListEvent(n, args);
                     } else if(peekState == 62 || peekState == 63 || peekState == 64 || peekState == 65 || peekState == 77 || peekState == 78) {
                        handleServerEvent(n, args);
                     } else if (peekState == 3) {
                        this.onExitCommand(n, args);
                     } else if (peekState == 23) {
                        this.onEditProfileCommand(n, args);
                     } else if (peekState == 54) {
                        this.onFlowSettingCommand(n, args);
                     } else if (peekState == 24) {
                        this.onSendMessageCommand(n, args);
                     } else if (peekState == 25) {
                        this.onAddContactCommand(n, args);
                     } else if (peekState == 55) {
                        this.onEditNameCommand(n, args);
                     } else if (peekState == 26) {
                        this.onVerifyFriendCommand(n, args);
                     } else if (peekState == 29) {
                        this.onSystemSettingCommand(n, args);
                     } else if(peekState == 35) {
                        handleMessage(n, args);
                     } else if(peekState == 51) {
                        handleMessage(n, args);
                     } else if(peekState == 38) {
                        handleEmotionEvent(n, args);
                     } else if(peekState == 53) {
                        handleLevelCheck(n, args);
                     } else if(peekState == 36) {
                        handleAddMembers(n, args);
                     }else if(peekState == 37) {
                        handleAddMembers(n, args);
                     }else if(peekState == 49) {
                        handleRecordList(n, args);
                     } else if(peekState == 50) {
                        saveSession(n, args);
                     } else if(peekState == 52) {
                        handleSendSmsCommand(n, args);
                     } else if(peekState == 59) {
                        handleGridCommand(n, args);
                     } else if(peekState == 69) {
                        onSaveBookEvent(n, args);
                     } else if(peekState == 70) {
                        onBookListEvent(n, args);
                     } else if(peekState == 72) {
                        onCouponListEvent(n, args);
                     } else if(peekState == 73) {
                        onSimpleEvent(n, args);
                     } else if(peekState == 80) {
                        onModifyStateEvent(n, args);
                     }

                  } else {
                     this.onLoginCommand(n, args);
                  }
               } else {
                  this.onBackCommand(n, args);
               }
            } else {// n == 33
                // args must be an Object[] with the prompt text at [0] and a Boolean at [1]. A
                // null Boolean fails in booleanValue, and that exception is caught below.
                Object[] params = (Object[])((Object[])args);
                // Only a confirmed dialog whose text equals the update prompt loads the update
                // page. The stack is cleared to form 64 when hasZwpGroup is set, else to 62.
                if(((Boolean)params[1]).booleanValue() && params[0].equals(Strings.updateConfirm)) {
                    // Both target states, 62 and 64, are among those that handleEvent sends to
                    // handleServerEvent.
                    if(settings.hasZwpGroup) {
                        this.navigate((byte) 3, (byte) 64, (Object)null);
                        this.loadUrl(settings.zwpCode, null, (byte) 0, formNameFor((byte)64));
                    } else {
                        this.navigate((byte) 3, (byte) 62, (Object)null);
                        this.loadUrl(settings.zwpCode, null, (byte) 0, formNameFor((byte)62));
                    }
                }
            }
         }

         // A key press (event 3) also flushes the sender after it is handled.
         if (n == 3 && session != null) {
             session.flushSender();
         }
      }catch (Exception e) {
         e.printStackTrace();
      }


   }

   /**
    * Native text box for writing a message. commandCode and pendingData are stored for
    * commandAction, and the box allows 256 characters of any text.
    */
   private TextBox createTextBox(String labelText, String templateText, byte commandCode, Object pendingData) {
      this.commandCode = commandCode;
      this.pendingData = pendingData;
      TextBox textBox;
      (textBox = new TextBox(labelText, templateText, 256, 0)).addCommand(new Command(Strings.back, 2, 0));
      textBox.addCommand(new Command(Strings.textOk, 4, 1));
      textBox.addCommand(new Command(Strings.textOption, 4, 2));
      textBox.addCommand(new Command(Strings.phrases, 4, 3));
      textBox.setCommandListener(this);
      return textBox;
   }

   /**
    * Phrase list. The calling text box is kept in currentDisplayable so a chosen phrase is
    * appended to it.
    */
   private List createMenuList(Displayable nextDisplayable) {
      this.currentDisplayable = nextDisplayable;
      List menuList;
      (menuList = new List(Strings.phrases, 3)).setFitPolicy(1);
      menuList.append(Strings.phrase1, null);
      menuList.append(Strings.phrase2, null);
      menuList.append(Strings.phrase3, null);
      menuList.append(Strings.phrase4, null);
      menuList.append(Strings.phrase5, null);
      menuList.append(Strings.phrase6, null);
      menuList.append(Strings.phrase7, null);
      menuList.append(Strings.phrase8, null);
      menuList.append(Strings.phrase9, null);
      menuList.append(Strings.phrase10, null);
      menuList.addCommand(new Command(Strings.ok, 4, 1));
      menuList.addCommand(new Command(Strings.back, 2, 0));
      menuList.setCommandListener(this);
      return menuList;
   }
   
   /**
    * Clears the saved picture and the login fields when another server entry is chosen, so one
    * account's data does not carry over.
    */
   private static void resetLoginState(int serverIndex) {
     settings.data = null;
     settings.setServerIndex(serverIndex);
     settings.gbCode = "";
     settings.extraData = "";
     settings.hidden = false;
     settings.hasExtra = false;
     settings.pollMode = 0;
     settings.serverMode = 0;
   }

   /**
    * Login screen events. 14 is a choice change, 25 a checkbox toggle and 10 a menu label;
    * anything else goes to the display handler.
    */
   private void handleLoginEvent(int eventType, Object payload) throws Exception {
      if (eventType == 14) {
         // Event data array: [11] names the choice, [17] is its text and [19] the native List for
         // the status choice.
         Object[] params = (Object[])((Object[])payload);
         ui.FormCanvas form = (ui.FormCanvas)this.findWidget("login");
         String account = (String)params[17];
         String loginMode;
         if ((loginMode = (String)params[11]) != null && loginMode.equals(Strings.serverSelect)) {
            int index = form.getListSelection(1);
            settings.setServerIndex(index);
            // Not the last entry: with 8 items, the entry at index 2 is removed first, then a
            // suffix label holding params[17] is added. The last entry only removes index 2 when
            // there are 8 items.
            if (index != AppConstants.domainSuffixes.length - 1) {
               if (form.getItemCount() >= 8) {
                  form.items.removeElementAt(2);
               }

               form.addComponent(account, null, 0, (byte)0, (byte)1, null, 0, 0, 0, (byte)2, null);
               // A different server than last time clears the login fields; the same one reloads
               // the saved session. The screen is then rebuilt in place.
               if(index != settings.lastServerIndex){
                  resetLoginState(index);
               }else {
                  session.loadSession();
               }
               this.navigate((byte)2, (byte)2, (Object)null);
               form.layoutItems();
            } else if (form.getItemCount() >= 8) {
               form.items.removeElementAt(2);
               
               if(index != settings.lastServerIndex){
                  resetLoginState(index);
               }else {
                  session.loadSession();
               }
               
               this.navigate((byte)2, (byte)2, (Object)null);
               form.layoutItems();
            }
         } else if(loginMode != null && loginMode.equals(Strings.modeSelect)) {
       	  List list = (List)params[19];
          int selectedIndex = list.getSelectedIndex();
          settings.pollMode = (byte)selectedIndex;
          settings.serverMode = settings.pollMode;
         }
      } else if (eventType == 25) {
         Boolean lsChecked;
         // Event data: [14] is the new checked state and [11] the checkbox label.
         if ((lsChecked = (Boolean)((Object[])((Object[])payload))[14]).booleanValue()) {
            String nextState;
            if ((nextState = (String)((Object[])((Object[])payload))[11]).equals(Strings.rememberPassword)) {
               // Checking remember saves the fields and pushes the password notice (5).
               this.restoreAccount();
               this.navigate((byte)0, (byte)5, (Object)null);
            } else if (nextState.equals(Strings.autoLogin)) {
               // Checking auto-login also turns remember on when it was off. Then 57 is pushed and
               // 5 above it, so backing out of 5 lands on 57.
               if (!settings.hasExtra) {
                  this.restoreAccount();
                  settings.hasExtra = true;
                  this.navigate((byte)0, (byte)57, (Object)null);
                  this.navigate((byte)0, (byte)5, (Object)null);
               } else {
                  this.restoreAccount();
                  this.navigate((byte)0, (byte)57, (Object)null);
               }
            }
         } else {
            String nextState;
            if ((nextState = (String)((Object[])((Object[])payload))[11]).equals(Strings.rememberPassword)) {
               ui.FormCanvas form;
               if ((form = (ui.FormCanvas)this.findWidget("login")) != null) {
                  // Clearing remember also unchecks auto-login, the last item, and clears both
                  // flags.
                  form.setItemChecked(form.getItemCount() - 1, false);
               }

               settings.hasExtra = false;
               settings.hidden = false;
            } else if(nextState.equals(Strings.autoLogin)) {
               settings.hidden = false;
            }
         }
      } else if (eventType == 10) {
         // Register keeps what was typed before the register form replaces the login screen.
         if (((String)payload).equals(Strings.register)) {
            this.restoreAccount();
            this.navigate((byte)2, (byte)6, (Object)null);
         } else if (((String)payload).equals(Strings.login)) {
            if (MessengerStore.recordStoreExists("loginaccount")) {
              settings.loadLoginAccount();
            }

            ui.FormCanvas form;
            String userName = (form = (ui.FormCanvas)this.findWidget("login")).getItemText(2);
            // Password index count-4: 3 in the 7-item layout and 4 in the 8-item layout, as in
            // restoreAccount.
            String password = form.getItemText(form.getItemCount() - 4);
            if(userName != null && userName.length() != 0){
                
                // The account is lowercased before the suffix is added and before checks.
                userName = userName.toLowerCase();

                // Unless the last server entry is chosen, the account is completed with the chosen domain suffix.
                if(form.getListSelection(1) != AppConstants.domainSuffixes.length - 1) {
                    if(userName.indexOf("@") >= 0) {
                        screen.showMessage(Strings.notice, Strings.accountHasDomain, null, null, 3000, null);
                        return;
                    }
                    userName = userName + form.getItemText(1);
                }

                // ignoreSelf is true, so the user's own address passes; the password must be
                // printable ASCII with no spaces.
                if(password != null && password.length() != 0) {
                    String errorMsg;
                    if((errorMsg = this.validateAddress(userName, true)) != null){
                        screen.showMessage((String)null, errorMsg, null, null, 3000, null);
                        return;
                    }

                    if (!isPrintableAscii(password)) {
                        screen.showMessage((String)null, Strings.invalidPassword, null, null, 3000, null);
                        return;
                    }

                    // The contact saved for this account decides the path. A known account (note
                    // set) replaces the top with the login wait (3), restarts the sender and
                    // copies its saved preferences.
                    Contact contact = settings.loadSelfContact(userName);
                    this.restoreAccount();
                    if (contact != null && contact.note != null) {
                        this.navigate((byte)2, (byte)3, (Object)null);
                        settings.currentUser = userName;
                        MainScreen.session.restartSenderWithParams(userName, password);
                        settings.showOffline = contact.muted;
                        settings.showOnline = contact.hasUnread;
                        settings.statusCode = contact.mood;
                        settings.statusDetail = contact.deviceName;
                        settings.statusExtra = contact.device;
                        settings.setAutoReconnect(contact.enabled);
                        settings.photoEnabled = contact.secure;
                        settings.notifyOn = contact.compressed;
                        byte modeValue = settings.getMode();
                        // View modes come in pairs: a saved auto-reconnect flag turns 1 into 2 and
                        // 3 into 4, and a cleared one turns 2 into 1 and 4 into 3.
                        if(contact.enabled) {
                            if(modeValue == 1 || modeValue == 3) {
                                settings.setMode((byte)(modeValue + 1));
                            }
                        }else if(modeValue == 2 || modeValue == 4) {
                            settings.setMode((byte)(modeValue - 1));
                        }
                    } else {
                        // For an account with no saved contact, the status fields default to the
                        // string "0". The account name restoreAccount read stays, so that the
                        // state saved at sign-in makes it a known account, filled in next time.
                        this.navigate((byte)2, (byte)8, (Object)null);
                        // The unknown-account path replaces the top with state 8, whose yes
                        // continues through onLoginCommand.
                        settings.currentUser = userName;
                        settings.showOffline = true;
                        settings.showOnline = true;
                        settings.statusCode = "0";
                        settings.statusDetail = "0";
                        settings.statusExtra = "0";
                        settings.setAutoReconnect(true);
                        settings.photoEnabled = false;
                        settings.notifyOn = true;
                    }
                } else {
                    screen.showMessage((String)null, Strings.emptyPassword, null, null, 3000, null);
                }
            } else {
                screen.showMessage((String)null, Strings.emptyAccount, null, null, 3000, null);
            }
         } else if (((String)payload).equals(Strings.help)) {
            this.restoreAccount();
            this.navigate((byte)0, (byte)4, (Object)null);
         } else if(((String)payload).equals(Strings.connectionSettings)) {
        	 this.navigate((byte)0, (byte)61, (Object)null);
         } else if(((String)payload).equals(Strings.gridMenu)) {
        	this.navigate((byte) 3, (byte) 59, (Object)null);
         } else if (((String)payload).equals(Strings.exit)) {
            this.exitApp();
         }
      } else {
         this.handleDisplayEvent(eventType, payload);
      }
   }

   /**
    * Connection settings: OK applies the proxy checkbox, Exit quits and Cancel goes back.
    */
   private void handleConnectionEvent(int eventType, Object payload) throws Exception {
      if (eventType == 10) {
         if (((String)payload).equals(Strings.ok)) {
            ui.FormCanvas form;
            boolean isProxyEnabled = (form = (ui.FormCanvas)this.findWidget("connectionsetting")).isChecked(0);
            
            // needSync is set only when the checkbox differs from the current flag; only then is
            // the flag saved at the end.
            boolean needSync = false;
           if (settings.isProxyEnabled() != isProxyEnabled) {
              needSync = true;
           }
           // First start without the grid store applies the flag and reloads the session through
           // command 39.
           if(!MessengerStore.hasGridStore()) {
              settings.proxyEnabled = isProxyEnabled;
              this.handleCommand((byte)39, (Object)null);
           }else{
              // When push is off or the user is signed in, the live flag is left as is: only the
              // saved flag changes, and a notice says so.
              if(!settings.pushEnabled || settings.forceSend) {
                this.navigate((byte)1, (byte)0, (Object)null);
                if(needSync){
                    screen.showMessage((String)null, Strings.connectionChanged, null, null, 3000, null);
                }
              }else {
                 settings.proxyEnabled = isProxyEnabled;
                 this.navigate((byte)1, (byte)0, (Object)null);
              }
           }
           if(needSync)
              MessengerStore.saveProxyFlag(isProxyEnabled);
         } else if (((String)payload).equals(Strings.exit)) {
            this.exitApp();
         } else if (((String)payload).equals(Strings.cancel)) {
            this.navigate((byte)1, (byte)0, (Object)null);
         }
      }
   }

   /**
    * Link notice (11): decline goes to confirmExit, accept continues login or shows the grid. Both
    * wake any thread waiting on the sender.
    */
   private void handleSyncEvent(int eventType, Object payload) throws Exception {
      if (eventType == 10) {
         if (((String)payload).equals(Strings.decline)) {
            this.confirmExit();
         } else if (((String)payload).equals(Strings.accept)) {
            // A connected sender goes to the login wait; otherwise the flow continues as
            // fetch-finished.
            if (session.sender.connected) {
               this.navigate((byte)2, (byte)3, (Object)null);
            } else {
               this.handleCommand((byte)57, (Object)null);
            }
            synchronized (session.sender) {
                session.sender.notify();
            }
         }
      } else {
         this.handleProfileEvent(eventType, payload);
      }
   }


	// Handles the popup menus and choices of the contact list view.
	private void handleListEvent(int event, Object data) throws Exception
	{
		// The contact list panel; the branches read its focused item.
		ItemListPanel listView = (ItemListPanel)findWidget(AppConstants.contactListKey);
		// Event 9 opens the options popup for the focused entry, built by entry kind and state.
		if(event == 9) {
			Contact contact;
			if((contact = listView.focusedItem).kind == 9) {
				byte status = getContactState(contact);
				String options[] = null;
				// State 8 (blocked) gets the info, delete, unblock and naming entries. States 4
				// and 6 get the full menu, and state 6 lacks send-message.
				if(status != 4 && status != 6) {
					if(status == 8) {
						Vector items;
						(items = new Vector()).addElement(Strings.CONTACT_INFO);
						// The space entry depends on the spaceLinks setting and the address
						// ending; the page entry needs a sender link and synced.
						if(settings.spaceLinks && contact.avatarUrl.endsWith("msn.cn"))
							items.addElement(Strings.VIEW_SPACE);
						if(contact.sender != null && settings.synced)
							items.addElement(Strings.VIEW_PAGE);
						items.addElement(Strings.DELETE_CONTACT);
						items.addElement(Strings.UNBLOCK_CONTACT);
						if(settings.serverNicknames)
							items.addElement(Strings.RENAME_CONTACT);
						if(contact.displayName != null && contact.displayName.length() != 0)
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
					if(contact.sender != null && settings.synced)
						items.addElement(Strings.VIEW_PAGE);
					items.addElement(Strings.DELETE_CONTACT);
					items.addElement(Strings.BLOCK_CONTACT);
					items.addElement(Strings.REMOVE_AND_BLOCK);
					if(contact.phone != null)
						items.addElement(Strings.CALL_PHONE);
					if(settings.serverNicknames)
						items.addElement(Strings.RENAME_CONTACT);
					if(contact.displayName != null && contact.displayName.length() != 0)
						items.addElement(Strings.CLEAR_NICKNAME);
					// Quick message and mark appear only for a reachable, unblocked contact when
					// hasZwpGroup is set.
					if(contact.priority != 6 && contact.flags != 1 && settings.hasZwpGroup) {
						items.addElement(Strings.QUICK_MESSAGE);
						items.addElement(Strings.MARK_CONTACT);
					}
					options = new String[items.size()];
					items.copyInto(options);
				}
				screen.setListItems(options, contact);
				screen.setListShown(true);
			} else if(contact.kind == 16) {
				Vector items = new Vector();
				items.addElement(Strings.SEND_MESSAGE);
				items.addElement(Strings.DELETE_GROUP);
				String options[] = new String[items.size()];
				items.copyInto(options);
				screen.setListItems(options, contact);
				screen.setListShown(true);
			} else if(contact.kind == 8) {
				String choices[][] = (String[][])contact.table;
				Vector items = new Vector();
				for(int i = 0; i < choices.length; i++) {
					if(choices[i][1] != null)
						items.addElement(choices[i][1]);
				}
				String options[] = new String[items.size()];
				items.copyInto(options);
				screen.setListItems(options, contact);
				screen.setListShown(true);
			}
			return;
		}
		// Focus moved: the popup closes and a contact gets a 3-second name scroll.
		if(event == 15) {
			Contact contact;
			if((contact = listView.focusedItem) == null)
				return;
			ItemListPanel.stopScrolling();
			if(screen.getListData() != null && peekState() == 12)
				screen.setListShown(false);
			if(contact.kind == 9)
				listView.startScrolling(contact, 3000);
			return;
		}
		if(event == 10) {
			String choice = (String)data;
			Contact contact;
			// A choice refers to the popup's contact when one is set, else to the focused entry.
			if(screen.getListData() != null)
				contact = (Contact)screen.getListData();
			else
				contact = listView.focusedItem;
			if(choice.equals(Strings.CONTACT_INFO)) {
				navigate((byte)0, (byte)22, contact);
			} else if(choice.equals(Strings.VIEW_SPACE)) {
				// Fills the first %s of the template with the address: "pre%spost" with "a@b"
				// gives "prea@bpost". The page opens in the browser form (65), replacing the top.
				String url = settings.spaceUrlTemplate.substring(0, settings.spaceUrlTemplate.indexOf("%s"))
						+ contact.avatarUrl
						+ settings.spaceUrlTemplate.substring(settings.spaceUrlTemplate.indexOf("%s") + 2);
				navigate((byte)2, (byte)65, null);
				loadUrl(url, null, (byte) 0, formNameFor((byte)65));
				screen.setLeftLabel(AppConstants.browserLeftLabel);
			} else if(choice.equals(Strings.DELETE_CONTACT)) {
				// Delete, remove-and-block, block and unblock only ask here; event 13 below does
				// the work with the contact passed as dialog data.
				screen.showMessage(Strings.DELETE_CONTACT, Strings.CONFIRM_DELETE + contact.recipient + "'?",
						Strings.OK, Strings.CANCEL, -1, contact);
			} else if(choice.equals(Strings.REMOVE_AND_BLOCK)) {
				screen.showMessage(Strings.REMOVE_AND_BLOCK, Strings.CONFIRM_REMOVE_AND_BLOCK + contact.recipient + "'?",
						Strings.OK, Strings.CANCEL, -1, contact);
			} else if(choice.equals(Strings.BLOCK_CONTACT)) {
				screen.showMessage(Strings.BLOCK_CONTACT, Strings.CONFIRM_BLOCK + contact.recipient + "'?",
						Strings.OK, Strings.CANCEL, -1, contact);
			} else if(choice.equals(Strings.UNBLOCK_CONTACT)) {
				screen.showMessage(Strings.UNBLOCK_CONTACT, Strings.CONFIRM_UNBLOCK + contact.recipient + "'?",
						Strings.OK, Strings.CANCEL, -1, contact);
			} else if(choice.equals(Strings.VIEW_PAGE)) {
				navigate((byte)2, (byte)65, null);
				loadUrl(contact.sender, null, (byte) 0, formNameFor((byte)65));
				screen.setLeftLabel(AppConstants.browserLeftLabel);
				// The page link is marked with "0" once it is opened.
				contact.link = "0";
			} else if(choice.equals(Strings.CALL_PHONE)) {
				boolean opened;
				// Shows the calling message only when platformOpen returns true.
				if(opened = platformOpen(contact.phone, true)) {
					screen.showMessage(null, Strings.CALLING + contact.phone, null, null, 5000, null);
					return;
				}
			} else if(choice.equals(Strings.SEND_MESSAGE)) {
				// Sending needs a focused entry and a contact of type 2. A contact gets the native
				// text box with code 0, and a group opens its conversation in the chat screen.
				if(listView.focusedItem != null && contact.type == 2) {
					if(contact.kind == 9) {
						if(contact.avatarUrl != null && contact.avatarUrl.equals(settings.currentUser))
							screen.showMessage(null, Strings.SELF_NOT_ALLOWED, null, null, 3000, null);
						else if(contact.flags == 0)
							getDisplay().setCurrent(createTextBox(Strings.CHAT, "", (byte)0, contact));
						else
							screen.showMessage(null, Strings.CONTACT_BLOCKED, null, null, 3000, null);
					} else if(contact.kind == 16) {
						activeChat = settings.getConversation(contact.mimeType, true);
						navigate((byte)0, (byte)35, activeChat);
					}
				}
			} else if(choice.equals(Strings.DELETE_GROUP)) {
				// Deleting a group refreshes the panel and sends a focus event for the entry that
				// now has focus.
				settings.removeContact(contact, true);
				listView.refreshItems();
				handleEvent((byte)15, null);
			} else if(choice.equals(Strings.INFO_LINK)) {
				navigate((byte)2, (byte)65, null);
				loadUrl(settings.infoUrl, null, (byte) 0, formNameFor((byte)65));
				screen.setLeftLabel(AppConstants.browserLeftLabel);
			} else if(choice.equals(Strings.ACCOUNT_SERVICES)) {
				navigate((byte)0, (byte)54, null);
			} else if(choice.equals(Strings.PREFERENCES)) {
				navigate((byte)0, (byte)29, null);
			} else if(choice.equals(Strings.ADD_CONTACT)) {
				navigate((byte)0, (byte)25, null);
			} else if(choice.equals(Strings.CONTACT_REQUESTS)) {
				navigate((byte)0, (byte)49, null);
			} else if(choice.equals(Strings.HOME_PAGE)) {
				navigate((byte)2, (byte)65, null);
				loadUrl(settings.homeUrl, null, (byte) 0, formNameFor((byte)65));
				screen.setLeftLabel(AppConstants.browserLeftLabel);
			} else if(choice.equals(Strings.ACCOUNT_INFO)) {
				navigate((byte)0, (byte)27, null);
			} else if(choice.equals(Strings.SYNC_CONTACTS)) {
				screen.showMessage(Strings.SYNC_CONTACTS, Strings.SYNC_CONFIRM, Strings.OK, Strings.CANCEL, -1, contact);
			} else if(choice.equals(Strings.SEND_MESSAGE)) {
				if(listView.focusedItem != null && contact.type == 2) {
					if(contact.kind == 9) {
						if(contact.avatarUrl != null && contact.avatarUrl.equals(settings.currentUser))
							screen.showMessage(null, Strings.SELF_NOT_ALLOWED, null, null, 3000, null);
						else if(contact.flags == 0)
							getDisplay().setCurrent(createTextBox(Strings.CHAT, "", (byte)0, contact));
						else
							screen.showMessage(null, Strings.CONTACT_BLOCKED, null, null, 3000, null);
					} else if(contact.kind == 16) {
						activeChat = settings.getConversation(contact.mimeType, true);
						navigate((byte)0, (byte)35, activeChat);
					}
				}
			} else if(choice.equals(Strings.VIEW_ALL)) {
				// The even modes 2 and 4 are the online-only forms of modes 1 (own groups) and 3
				// (online/offline groups), as the builder of 12 and the traffic setting (54) pair
				// them. VIEW_ALL turns 2 into 1 and 4 into 3, and VIEW_ONLINE does the reverse.
				if(settings.getMode() % 2 == 0) {
					// Auto-reconnect goes off with the online-only view, and the panel is rebound
					// to the full tree of the new mode.
					settings.setMode((byte)(settings.getMode() - 1));
					settings.setAutoReconnect(false);
					switch(settings.getMode()) {
						case 1:
							listView.setCanvas(settings.getContactList());
							break;
						case 3:
							listView.setCanvas(settings.buildGroupView(false));
							break;
						default:
							break;
					}
				}
			} else if(choice.equals(Strings.VIEW_ONLINE)) {
				if(settings.getMode() % 2 == 1) {
					// Auto-reconnect comes on, and the online-only view of the new mode is built
					// from scratch.
					settings.setMode((byte)(settings.getMode() + 1));
					settings.setAutoReconnect(true);
					listView.setCanvas(settings.getMode() == 2 ? settings.buildOnlineView(true) : settings.buildGroupView(true));
				}
			} else if(choice.equals(Strings.TOOL_BROWSER)) {
				navigate((byte)0, (byte)81, null);
			} else if(choice.equals(Strings.TOOL_FILES)) {
				navigate((byte)0, (byte)15, null);
			} else if(choice.equals(Strings.TOOL_OPTIONS)) {
				navigate((byte)0, (byte)82, null);
			} else if(choice.equals(Strings.HELP)) {
				navigate((byte)0, (byte)4, null);
			} else if(choice.equals(Strings.SIGN_OUT)) {
				screen.showMessage(Strings.SIGN_OUT_TITLE, Strings.SIGN_OUT_CONFIRM, Strings.OK, Strings.CANCEL, -1, null);
			} else if(choice.equals(Strings.EXIT)) {
				screen.showMessage(Strings.EXIT_TITLE, Strings.EXIT_CONFIRM, Strings.OK, Strings.CANCEL, -1, null);
			} else if(choice.equals(Strings.QUICK_MESSAGE)) {
				// Quick message and mark both refuse the user's own address.
				if(contact.avatarUrl != null && contact.avatarUrl.equals(settings.currentUser)) {
					screen.showMessage(null, Strings.SELF_NOT_ALLOWED, null, null, 3000, null);
					return;
				}
				session.sendFileOffer(contact, null, Strings.QUICK_MESSAGE_TEXT, null, "0");
			} else if(choice.equals(Strings.MARK_CONTACT)) {
				if(contact.avatarUrl != null && contact.avatarUrl.equals(settings.currentUser)) {
					screen.showMessage(null, Strings.SELF_NOT_ALLOWED, null, null, 3000, null);
					return;
				}
				session.sender.select(contact.avatarUrl);
				// Resets the header scroll once its position has reached the limit.
				if(screen.headerScroll > 0 && screen.headerScrollPos <= screen.headerScroll)
					screen.headerScroll = 0;
				if(settings.hasZwpGroup) {
					navigate((byte)3, (byte)64, null);
					loadUrl(settings.zwpCode, null, (byte) 0, formNameFor((byte)64));
				}
			} else if(choice.equals(Strings.RENAME_CONTACT)) {
				navigate((byte)0, (byte)55, contact);
			} else if(choice.equals(Strings.CLEAR_NICKNAME)) {
				// With server-side nicknames the clear is a request. Otherwise the local name is
				// dropped, the shown name goes back to the mood text, the list refreshes and the
				// contact is saved.
				if(settings.serverNicknames) {
					session.sendSessionStatus("", contact.text);
					screen.showMessage(null, Strings.REQUEST_SENT, null, null, 3000, null);
				} else {
					contact.displayName = null;
					contact.recipient = contact.mood;
					handleCommand((byte)13, null);
					settings.saveContact(contact);
				}
			} else if(choice.equals(Strings.MY_STATUS)) {
				navigate((byte)0, (byte)23, null);
			} else if(choice.equals(Strings.MENU)) {
				navigate((byte)3, (byte)59, null);
			} else if(choice.equals(Strings.MY_PROFILE)) {
				navigate((byte)0, (byte)80, null);
			} else if(contact.type == 2 && contact.kind == 8) {
				dispatchAction(choice, contact);
			}
			return;
		}
		if(event == 13) {
			// args: dialog title, confirmed flag, contact
			Object args[];
			// Dialog answers arrive as { title, confirmed, contact }; a declined dialog does
			// nothing.
			if(((Boolean)(args = (Object[])data)[1]).booleanValue()) {
				if(args[0].equals(Strings.DELETE_CONTACT)) {
					Contact contact = (Contact)args[2];
					session.sendPresence(contact.text, "delete");
					screen.showMessage(null, Strings.REQUEST_SENT, null, null, 3000, null);
				} else if(args[0].equals(Strings.SYNC_CONTACTS)) {
					reloadScreen();
				} else if(args[0].equals(Strings.EXIT_TITLE)) {
					// The flag is set before disconnect runs, then state 18 is entered. Sign-out
					// below does the same with its own flag and state 19.
					settings.authFailed = true;
					session.disconnect();
					navigate((byte)0, (byte)18, null);
				} else if(args[0].equals(Strings.SIGN_OUT_TITLE)) {
					settings.relogin = true;
					session.disconnect();
					navigate((byte)0, (byte)19, null);
				} else {
					Contact contact;
					// The three block actions refuse the user's own address.
					if((contact = (Contact)args[2]).avatarUrl.equals(settings.currentUser)) {
						screen.showMessage(Strings.NOTICE_TITLE, Strings.SELF_NOT_ALLOWED, null, null, 3000, null);
						return;
					}
					if(args[0].equals(Strings.REMOVE_AND_BLOCK)) {
						session.sendPresence(contact.text, "rmblk");
						screen.showMessage(null, Strings.REQUEST_SENT, null, null, 3000, null);
					} else if(args[0].equals(Strings.BLOCK_CONTACT)) {
						session.sendPresence(contact.text, "block");
						screen.showMessage(null, Strings.REQUEST_SENT, null, null, 3000, null);
					} else if(args[0].equals(Strings.UNBLOCK_CONTACT)) {
						session.sendPresence(contact.text, "unblock");
						screen.showMessage(null, Strings.REQUEST_SENT, null, null, 3000, null);
					}
				}
			}
			return;
		}
		if(event == 30) {
			// Event 30 opens the focused link row.
			openContact((Contact)data);
			return;
		}
		// Scroll events and any others go to the display handler.
		handleDisplayEvent(event, data);
	}

	// Event 30 comes from a focused image row (a type 1 header in state 5) of the list. Such a
	// row is a link item whose level picks call, browser or SMS, as its overlay label shows, so
	// opening it runs the link action that ad clicks (event 31) run.
	private void openContact(Contact contact)
	{
		handleLinkAction(contact);
	}

	private static void exitApp() throws Exception
	{
		Msn.instance.exit();
	}

	/**
	 * Tries to open settings.pendingValue. If platformOpen returns true the app stays, back at
	 * login with an opening message; otherwise it exits.
	 */
	private void confirmExit() throws Exception
	{
		boolean success = false;
		if(success = platformOpen(settings.pendingValue, false)) {
			navigate((byte)3, (byte)2, null);
			screen.showMessage(null, Strings.OPENING_LINK + settings.pendingValue, null, null, 5000, null);
			return;
		}
		exitApp();
	}

	/**
	 * Current screen id, or -1 when the stack is empty (as in clear-mode builds).
	 */
	public static byte peekState()
	{
		synchronized(items2) {
			if(items2.size() == 0) {
				return -1;
			}
			return ((Byte)items2.lastElement()).byteValue();
		}
	}

	/**
	 * Allows only letters, digits, '_', '@', '.' and '-'. "a.b@c" passes, "a b" fails, and an
	 * empty string gives false because the loop never runs.
	 */
	private static boolean isValidAddress(String s)
	{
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

	/**
	 * Only '!' to '~' count, so a space fails; an empty string gives true.
	 */
	private static boolean isPrintableAscii(String s)
	{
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

    /**
     * True only for unaccented ASCII letters; onRegisterCommand requires one as the first
     * character.
     */
    public static boolean isAsciiLetter(char ch)
    {
        if(ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z')
            return true;
        else
            return false;
    }

	// Fills the menu and the right soft key label for the given state.
	public final void buildScreen(int n, Object data) throws Exception {
            // Contact list menu: each group is { labels, title }, and a null labels array makes
            // the title a plain entry.
            if(n == 12)
            {
                Vector newGroups = new Vector();
                Vector newItems = new Vector();
                newItems.addElement(Strings.ADD_CONTACT);
                newItems.addElement(Strings.SYNC_CONTACTS);
                ContactTree list;
                // The requests entry appears only while the record list has items.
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
                // The services entry follows the same two flags as the flow settings checkboxes.
                if(settings.adLoaded)
                    show = true;
                if(settings.signedIn)
                    show = true;
                if(show)
                    newItems.addElement(Strings.ACCOUNT_SERVICES);
                newItems.addElement(Strings.PREFERENCES);
                newLabels = new String[newItems.size()];
                for(int i = 0; i < newItems.size(); i++)
                    newLabels[i] = (String)newItems.elementAt(i);

                newGroups.addElement(new Object[] {
                    newLabels, Strings.SETTINGS_MENU
                });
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
            // Browser form menu. data is the form itself: extras is its page history and modified
            // is true while a load is pending.
            if(n == 62 || n == 63 || n == 64 || n == 65 || n == 77 || n == 78) {
                Vector newGroups = new Vector();
                FormCanvas list = (FormCanvas)data;

                // Switching pages needs at least two history entries.
                if(list.extras.size() > 1)
                        newGroups.addElement(new Object[] {
                                null, Strings.SWITCH_PAGE
                        });
                newGroups.addElement(new Object[] {
                        null, Strings.GO_TO
                });

                // The general browser (65) gets no refresh entry.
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

                // While not loading the right key opens the menu; during a load it is Cancel, and
                // handleServerEvent turns that Cancel into a stop.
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
                // Group chats get the fixed accept, decline, ignore and back entries.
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
                    contact1 = (Contact)activeChat.children.firstElement();
                    Object newGroupList[][] = null;
                    Contact contact2;
                    // A direct chat partner missing from the contact list is marked flags 2 and
                    // gets only back. A partner found there replaces the chat's member object, so
                    // menu and header read current data.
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
                        // Blocked partners get unblock and an empty right key; priority 6 partners
                        // get no accept entry.
                        if(contact2.flags == 1) {
                            newGroupList = (new Object[][] {
                                    { null, Strings.UNBLOCK_CONTACT }, { null, Strings.BACK }
                            });
                            screen.setRightLabel("");
                        } else if(contact2.flags == 0) {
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
                // The select and save entries appear only when the form's bookmark tree has items.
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
                // Send-now appears only while signed in.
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

    /**
     * States 8 and 75. Yes in 8 pushes 75; yes in 75 replaces the top with the login wait and
     * restarts the sender with the stored user and password. No returns to login.
     */
    private void onLoginCommand(int event, Object arg) throws Exception {
        if (event == 10) {
            if (((String) arg).equals(Strings.cmdYes)) {
                byte state;
                // Yes in state 8 only navigates. In any other state the sender restarts with the
                // current user.
                if ((state = peekState()) == 8) {
                    navigate((byte) 0, (byte) 75, null);
                } else {
                    navigate((byte) 2, (byte) 3, null);
                    session.restartSenderWithParams(settings.currentUser, settings.extraData);
                }
                return;
            }
            if (((String) arg).equals(Strings.cmdNo)) {
                navigate((byte) 2, (byte) 2, null);
                return;
            }
        } else {
            handleProfileEvent(event, arg);
            return;
        }
        return;
    }

    /**
     * Registration done (9): OK clears to login and runs the login action with the sign-in label.
     */
    private void onInfoCommand(int event, Object arg) throws Exception {
        if (event == 10) {
            if (((String) arg).equals(Strings.cmdOk)) {
                navigate((byte) 3, (byte) 2, null);
                handleLoginEvent(10, Strings.cmdSignIn);
                return;
            }
        } else {
            handleProfileEvent(event, arg);
            return;
        }
        return;
    }

    private void onSendMessageCommand(int event, Object arg) throws Exception {
        if (event == 10) {
            if (((String) arg).equals(Strings.cmdOk)) {
                FormCanvas form;
                // Form items: 0 is the suffix choice and 1 the address box. Unless the last entry
                // is chosen, the name may not contain '@' and the suffix text is appended.
                String address = (form = (FormCanvas) findWidget("sendmsgtostranger")).getItemText(1);
                if (form.getListSelection(0) != AppConstants.domainSuffixes.length - 1) {
                    if (address.indexOf("@") >= 0) {
                        screen.showMessage(Strings.titleError, Strings.msgInvalidAddress, null, null, 3000, null);
                        return;
                    }
                    address = new StringBuffer().append(address).append(form.getItemText(0)).toString();
                }
                String error;
                if ((error = validateAddress(address, false)) != null) {
                    screen.showMessage(Strings.titleError, error, null, null, 3000, null);
                    return;
                }
                Contact contact;
                // An address not in the list gets a new contact and text box code 1; a blocked one
                // gets a message; otherwise code 0.
                if ((contact = settings.getContactList().findByIdOrNickname(address, false)) == null) {
                    Contact newContact = MessengerController.createContact(address);
                    getDisplay().setCurrent(createTextBox(Strings.titleSendMessage, "", (byte) 1, newContact));
                    return;
                }
                Contact target = contact;
                if (contact.flags == 1) {
                    screen.showMessage(null, Strings.msgContactUnavailable, null, null, 3000, null);
                    return;
                }
                getDisplay().setCurrent(createTextBox(Strings.titleSendMessage, "", (byte) 0, target));
                return;
            }
            if (((String) arg).equals(Strings.cmdCancel)) {
                navigate((byte) 1, (byte) 0, null);
                return;
            }
        } else if (event == 14) {
            Object[] params = (Object[]) arg;
            // A suffix change rebuilds the address fields with the new suffix text.
            fillForm((FormCanvas) findWidget("sendmsgtostranger"), (String) params[17]);
            return;
        }
        return;
    }

    private String validateAddress(String address, boolean ignoreSelf) throws Exception {
        Object unused = null;
        String domain = null;
        if (address.length() == 0) {
            return Strings.msgEmptyAccount;
        }
        // 64 is the code of '@'.
        if (address.indexOf(64) >= 0) {
            String local = address.substring(0, address.indexOf(64));
            if (address.length() >= local.length() + 1) {
                domain = address.substring(address.indexOf(64) + 1);
            }
            if (!ignoreSelf && settings.currentUser.equals(address)) {
                return Strings.msgOwnAddress;
            }
            if (isValidAddress(address) && local.length() <= 64 && domain.length() <= 48 && local.length() != 0 && domain.length() > 0) {
                return null;
            }
            return Strings.msgInvalidAddress;
        }
        return Strings.msgInvalidAddress;
    }

    private void onEditNameCommand(int event, Object arg) throws Exception {
        if (event == 10) {
            if (((String) arg).equals(Strings.cmdOk)) {
                Object unused = null;
                // contactAddress is the contact passed when the rename screen opened; the new name
                // is sent under contact.text.
                Contact contact = (Contact) this.contactAddress;
                FormCanvas form;
                String name = (form = (FormCanvas) findWidget("editlocalname")).getItemText(0);
                session.sendSessionStatus(name, contact.text);
                navigate((byte) 1, (byte) 0, null);
                screen.showMessage(null, Strings.msgSuccess, null, null, 3000, null);
                return;
            }
            // Any other label just goes back.
            navigate((byte) 1, (byte) 0, null);
        }
        return;
    }

    private void onAddContactCommand(int event, Object arg) throws Exception {
        if (event == 10) {
            if (((String) arg).equals(Strings.cmdOk)) {
                FormCanvas form;
                // Same address assembly and checks as onSendMessageCommand, on the add-contact
                // form.
                String address = (form = (FormCanvas) findWidget("addcontact")).getItemText(1);
                if (form.getListSelection(0) != AppConstants.domainSuffixes.length - 1) {
                    if (address.indexOf("@") >= 0) {
                        screen.showMessage(Strings.titleError, Strings.msgInvalidAddress, null, null, 3000, null);
                        return;
                    }
                    address = new StringBuffer().append(address).append(form.getItemText(0)).toString();
                }
                String error;
                if ((error = validateAddress(address, false)) != null) {
                    screen.showMessage(Strings.titleError, error, null, null, 3000, null);
                    return;
                }
                try {
                    // Success and failure both clear the stack down to the contact list; only the
                    // message differs.
                    session.sendForSession(address);
                    navigate((byte) 3, (byte) 12, null);
                    screen.showMessage(null, Strings.msgSuccess, null, null, 3000, null);
                } catch (Exception ex) {
                    Exception copy = ex;
                    ex.printStackTrace();
                    navigate((byte) 3, (byte) 12, null);
                    screen.showMessage(null, Strings.msgAddContactFailed, null, null, 3000, null);
                }
                screen.setScrollOffset(AppConstants.typeNone);
                return;
            }
            if (((String) arg).equals(Strings.cmdCancel)) {
                navigate((byte) 1, (byte) 0, null);
                // Cancel after an addbuddy: link lands back on the browser form, which reloads the
                // page it had requested.
                if (peekState() == 65) {
                    loadPendingPage(findForm(formNameFor(peekState())));
                }
                return;
            }
        } else if (event == 14) {
            Object[] params = (Object[]) arg;
            fillForm((FormCanvas) findWidget("addcontact"), (String) params[17]);
            return;
        }
        return;
    }

    // Rebuilds the address fields depending on whether a domain suffix is selected.
    private static void fillForm(FormCanvas form, String text) throws Exception {
        if (form.getItemCount() >= 3) {
            form.items.removeElementAt(2);
        }
        if (form.getListSelection(0) != AppConstants.domainSuffixes.length - 1) {
            form.items.removeElementAt(1);
            form.addTextBox(Strings.labelAccount, null, "", 64, 0, form.viewWidth - 2 * FormCanvas.margin, 0, 0, 0, 0);
            form.addComponent(text, null, 0, (byte) 0, (byte) 1, null, 0, 0, 0, (byte) 2, null);
        } else {
            form.items.removeElementAt(1);
            form.addTextBox(Strings.labelFullAddress, null, "", 113, 0, form.viewWidth - 2 * FormCanvas.margin, 0, 0, 0, 0);
        }
        form.layoutItems();
    }

    /**
     * Answers the request at the head of pendingEvents under its lang value; taking the request
     * off the queue is not done here.
     */
    private static void onVerifyFriendCommand(int event, Object arg) throws Exception {
        if (event == 10) {
            if (((String) arg).equals(Strings.cmdOk)) {
                FormCanvas form;
                int choice = (form = (FormCanvas) findWidget("verifyfriend")).getListSelection(1);
                Contact contact = (Contact) settings.pendingEvents.elementAt(0);
                if (choice == 0) {
                    session.processNextRequest("accept", contact.lang);
                    return;
                }
                if (choice == 1) {
                    session.processNextRequest("deny", contact.lang);
                    return;
                }
                return;
            }
            return;
        }
        return;
    }

    /**
     * Law screen (7): yes pushes the processing wait and opens the sender with the name and
     * password onRegisterCommand stored.
     */
    private void onSignInCommand(int event, Object arg) throws Exception {
        if (event == 10) {
            if (((String) arg).equals(Strings.cmdYes)) {
                navigate((byte) 0, (byte) 17, null);
                session.openSender(settings.displayName, settings.portraitHash);
                return;
            }
            if (((String) arg).equals(Strings.cmdNo)) {
                navigate((byte) 3, (byte) 2, null);
                return;
            }
        } else {
            handleProfileEvent(event, arg);
            return;
        }
        return;
    }

    private void onRegisterCommand(int event, Object arg) throws Exception {
        if (event == 10) {
            if (((String) arg).equals(Strings.cmdOk)) {
                FormCanvas form;
                String login = (form = (FormCanvas) findWidget("register")).getItemText(0);
                String password = form.getItemText(2);
                if (login == null || login.length() == 0) {
                    screen.showMessage(null, Strings.msgEmptyAccount, null, null, 3000, null);
                    return;
                }
                if (password == null || password.length() == 0) {
                    screen.showMessage(null, Strings.msgEmptyPassword, null, null, 3000, null);
                    return;
                }
                // Rules: name 3 to 62 allowed characters starting with an ASCII letter, password
                // at least 6 printable characters without spaces. "1abc" fails on its first
                // character and "ab" on length. Both boxes are emptied on failure.
                if (!isValidAddress(login) || !isPrintableAscii(password) || login.length() > 62 || login.length() < 3 || password.length() < 6 || !isAsciiLetter(login.charAt(0))) {
                    screen.showMessage(null, Strings.msgInvalidRegistration, null, null, 3000, null);
                    form.setItemText(0, (String) null);
                    form.setItemText(2, (String) null);
                    return;
                }
                // Stored in settings so buildRegisterScreen prefills them and onSignInCommand
                // sends them.
                settings.displayName = login;
                settings.portraitHash = password;
                navigate((byte) 2, (byte) 7, null);
                return;
            }
            if (((String) arg).equals(Strings.cmdCancel)) {
                navigate((byte) 2, (byte) 2, null);
                return;
            }
        } else {
            handleProfileEvent(event, arg);
            return;
        }
        return;
    }

    private void onProcessQueueCommand(int event, Object arg) throws Exception {
        if (event == 10) {
            if (((String) arg).equals(Strings.cmdOk)) {
                // Drops the notice just shown. More notices rebuild this screen through command 3;
                // otherwise login resumes or the grid opens, and the waiting sender thread is
                // woken.
                settings.pendingItems.removeElementAt(0);
                if (settings.pendingItems.size() > 0) {
                    handleCommand((byte) 3, settings.pendingItems.elementAt(0));
                    return;
                }
                if (session.sender.resumeLogin) {
                    navigate((byte) 2, (byte) 3, null);
                } else {
                    handleCommand((byte) 57, null);
                }
                synchronized (session.sender) {
                    session.sender.notify();
                    return;
                }
            }
        } else {
            handleProfileEvent(event, arg);
            return;
        }
        return;
    }

    private void onCancelCommand(int event, Object arg) throws Exception {
        if (event == 10) {
            if (((String) arg).equals(Strings.cmdClose)) {
                navigate((byte) 1, (byte) 0, null);
                return;
            }
        } else {
            handleProfileEvent(event, arg);
            return;
        }
        return;
    }

    /**
     * Sets relogin before disconnecting and pushes the wait screen 19.
     */
    private void disconnect() {
        settings.relogin = true;
        session.disconnect();
        navigate((byte) 0, (byte) 19, null);
    }

    private void onSystemSettingCommand(int event, Object arg) throws Exception {
        if (event == 10) {
            if (((String) arg).equals(Strings.cmdOk)) {
                FormCanvas form;
                // Reads checkboxes 0 and 1; the state is saved only when one of them changed.
                boolean showOnlineFlag = (form = (FormCanvas) findWidget("systemsetting")).isChecked(0);
                boolean showOfflineFlag = form.isChecked(1);
                int changed = 0;
                if (settings.showOnline != showOnlineFlag) {
                    changed = 1;
                }
                if (settings.showOffline != showOfflineFlag) {
                    changed = 1;
                }
                settings.showOnline = showOnlineFlag;
                settings.showOffline = showOfflineFlag;
                if (changed != 0) {
                    settings.saveState(settings.currentUser);
                }
                navigate((byte) 1, (byte) 0, null);
                return;
            }
            if (((String) arg).equals(Strings.cmdCancel)) {
                navigate((byte) 1, (byte) 0, null);
                return;
            }
            return;
        }
        return;
    }

    private void onExitCommand(int event, Object arg) throws Exception {
        // Cancelling the login wait marks the sender paused before returning to login, then pauses
        // it.
        if (event == 10 && ((String) arg).equals(Strings.cmdCancel)) {
            session.sender.paused = true;
            navigate((byte) 2, (byte) 2, null);
            session.pauseSender();
        }
        return;
    }

    private void onBackCommand(int event, Object arg) throws Exception {
        if (event == 10) {
            if (((String) arg).equals(Strings.cmdOk)) {
                navigate((byte) 1, (byte) 0, null);
                return;
            }
        } else {
            handleProfileEvent(event, arg);
            return;
        }
        return;
    }

    private void onEditProfileCommand(int event, Object arg) throws Exception {
        if (event == 10) {
            if (((String) arg).equals(Strings.cmdOk)) {
                FormCanvas form = (FormCanvas) findWidget("modifymyvcard");
                String oldCompany = settings.company == null ? "" : settings.company;
                String newName = form.getItemText(1);
                String newCompany = form.getItemText(3);
                // A blank name falls back to the user id and a blank message to "". Nothing is
                // sent when both match the stored values, and the flags tell the session which one
                // changed.
                if (newName == null || newName.trim().length() == 0) {
                    newName = settings.currentUser;
                }
                if (newCompany == null || newCompany.trim().length() == 0) {
                    newCompany = "";
                }
                if (newName.equals(settings.nickname) && newCompany.equals(oldCompany)) {
                    navigate((byte) 1, (byte) 0, null);
                    return;
                }
                boolean nameChanged = false;
                boolean companyChanged = false;
                if (!newName.equals(settings.nickname)) {
                    nameChanged = true;
                }
                if (!newCompany.equals(oldCompany)) {
                    companyChanged = true;
                }
                session.sendWithFlags(newName, newCompany, nameChanged, companyChanged);
                navigate((byte) 1, (byte) 0, null);
                screen.showMessage(null, Strings.msgSuccess, null, null, 3000, null);
                return;
            }
            if (((String) arg).equals(Strings.cmdCancel)) {
                navigate((byte) 1, (byte) 0, null);
                return;
            }
            return;
        }
        return;
    }

    private void onFlowSettingCommand(int event, Object arg) throws Exception {
        if (event == 10) {
            if (((String) arg).equals(Strings.cmdOk)) {
                FormCanvas form = (FormCanvas) findWidget("flowsetting");
                int changed = 0;
                int photoChanged = 0;
                int notifyChanged = 0;
                // The checkbox indices depend on the same two flags buildFlowSettingScreen used:
                // photo at 0 when adLoaded, notify right after it or at 0.
                if (settings.adLoaded) {
                    boolean oldPhoto = settings.photoEnabled;
                    boolean newPhoto = form.isChecked(0);
                    if (oldPhoto != newPhoto) {
                        changed = 1;
                        photoChanged = 1;
                        settings.photoEnabled = newPhoto;
                    }
                    if (settings.signedIn) {
                        boolean oldNotify = settings.notifyOn;
                        boolean newNotify = form.isChecked(1);
                        if (oldNotify != newNotify) {
                            changed = 1;
                            notifyChanged = 1;
                            settings.notifyOn = newNotify;
                        }
                    }
                } else if (settings.signedIn) {
                    boolean oldNotify = settings.notifyOn;
                    boolean newNotify = form.isChecked(0);
                    if (oldNotify != newNotify) {
                        changed = 1;
                        photoChanged = 1;
                        settings.notifyOn = newNotify;
                    }
                }
                // The auto-reconnect checkbox follows the optional ones shown above it.
                int count = 0;
                if (settings.signedIn) {
                    count++;
                }
                if (settings.adLoaded) {
                    count++;
                }
                boolean oldState = settings.isAutoReconnect();
                settings.setAutoReconnect(form.isChecked(count));
                boolean newState = form.isChecked(count);
                // A change moves between paired modes (1 and 2, 3 and 4), and the view for the new
                // mode is rebuilt; mode 1 uses the plain list.
                if (oldState != newState) {
                    changed = 1;
                    byte mode = settings.getMode();
                    if (newState) {
                        settings.setMode((byte) (mode + 1));
                    } else {
                        settings.setMode((byte) (mode - 1));
                    }
                    if (settings.getMode() != 1) {
                        if (settings.getMode() == 2) {
                            settings.onlineView = settings.buildOnlineView(settings.isAutoReconnect());
                        } else if (settings.getMode() == 3) {
                            settings.allGroupView = settings.buildGroupView(settings.isAutoReconnect());
                        } else if (settings.getMode() == 4) {
                            settings.groupOnlineView = settings.buildGroupView(settings.isAutoReconnect());
                        }
                    }
                }
                if (changed != 0) {
                    settings.saveState(settings.currentUser);
                }
                navigate((byte) 1, (byte) 0, null);
                if (photoChanged != 0 || notifyChanged != 0) {
                    screen.showMessage(null, Strings.msgSettingsChanged, null, null, 3000, null);
                    return;
                }
                return;
            }
            if (((String) arg).equals(Strings.cmdCancel)) {
                navigate((byte) 1, (byte) 0, null);
                return;
            }
            return;
        }
        return;
    }

    /**
     * Events for the six cached browser forms; the form is looked up by the current state's name.
     */
    private void handleServerEvent(int event, Object arg) throws Exception {
        try {
            FormCanvas form;
            byte state;
            form = findForm(formNameFor(state = peekState()));
            // Event 16 is a link activation { text, Byte kind, attributes }, ignored while the
            // form's hint is visible.
            if (event == 16) {
                if (form.hintVisible) {
                    return;
                }
                int flag = 0;
                Object[] params;
                String text = (String) (params = (Object[]) arg)[0];
                byte kind = ((Byte) params[1]).byteValue();
                this.pendingLabel = (String) params[2];
                switch (kind) {
                    case 2:
                    case 3:
                        // Kinds 2 and 3 load in this form and report the visit.
                        loadUrl(text, null, (byte) 0, form.label);
                        handleCommand((byte) 8, this.pendingLabel);
                        return;
                    case 18:
                    case 22: {
                        boolean ok;
                        try {
                            // Kinds 18 and 22 resolve against the page base and open in the
                            // platform browser. A failure shows the opening message and skips the
                            // report.
                            ok = platformOpen(text = resolveUrl(text, false, form), false);
                            handleCommand((byte) 8, this.pendingLabel);
                        } catch (Exception ex) {
                            screen.showMessage(null, new StringBuffer().append(Strings.msgOpeningPrefix).append(text).toString(), null, null, 3000, null);
                            return;
                        }
                        if (ok) {
                            screen.showMessage(null, new StringBuffer().append(Strings.msgOpeningPrefix).append(text).toString(), null, null, 5000, null);
                            return;
                        }
                        return;
                    }
                    case 19:
                    case 23: {
                        boolean ok = platformOpen(text, true);
                        handleCommand((byte) 8, this.pendingLabel);
                        if (ok) {
                            screen.showMessage(null, new StringBuffer().append(Strings.msgCallingPrefix).append(text).toString(), null, null, 5000, null);
                            return;
                        }
                        return;
                    }
                    case 20:
                    case 24: {
                        // The text is expected as "target;body".
                        try {
                            // Example: "12345;hi" gives number "12345" and body "hi"; without ';'
                            // the substring throws and flag is set.
                            this.pendingTitle = text.substring(0, text.indexOf(";"));
                            this.displayName = text.substring(text.indexOf(";") + 1);
                            this.displayName = replaceUserId(this.displayName);
                        } catch (Exception ex) {
                            flag = 1;
                        }
                        if (flag != 0 || this.pendingTitle.length() == 0) {
                            // An unparsable or empty number opens the SMS form (52) when SMS is
                            // available and a user is signed in. Without SMS support the text is
                            // only shown.
                            if (this.loggedIn) {
                                if (settings.currentUser == null || settings.currentUser.length() == 0) {
                                    screen.showMessage(null, Strings.msgNotSignedIn, null, null, 5000, null);
                                    return;
                                }
                                navigate((byte) 0, (byte) 52, null);
                                return;
                            }
                            screen.showMessage(null, new StringBuffer().append(Strings.msgInvalidRequestPrefix).append(this.displayName).toString(), null, null, 5000, null);
                            return;
                        }
                        if (this.loggedIn) {
                            if (settings.currentUser == null || settings.currentUser.length() == 0) {
                                screen.showMessage(null, Strings.msgNotSignedIn, null, null, 5000, null);
                                return;
                            }
                            // A parsed request asks for confirmation first; event 13 below starts
                            // the send.
                            screen.showMessage(Strings.titleConfirmSend, Strings.msgConfirmSend, Strings.cmdOk, Strings.cmdCancel, -1, null);
                            return;
                        }
                        screen.showMessage(null, new StringBuffer().append(Strings.msgSendPrefix).append(this.displayName).append(Strings.msgSendToInfix).append(this.pendingTitle).toString(), null, null, 5000, null);
                        return;
                    }
                    case 21:
                    case 25: {
                        try {
                            // Kinds 21 and 25: the body after ';' is optional, so "12345" alone
                            // gives an empty body. The input box lets the user write or edit it.
                            this.pendingTitle = text.substring(0, text.indexOf(";") != -1 ? text.indexOf(";") : text.length());
                            if (text.indexOf(";") == -1) {
                                this.displayName = "";
                            } else {
                                this.displayName = text.substring(text.indexOf(";") + 1);
                                this.displayName = replaceUserId(this.displayName);
                            }
                        } catch (Exception ex) {
                            flag = 1;
                        }
                        if (flag != 0 || this.pendingTitle.length() == 0) {
                            if (this.loggedIn) {
                                if (settings.currentUser == null || settings.currentUser.length() == 0) {
                                    screen.showMessage(null, Strings.msgNotSignedIn, null, null, 5000, null);
                                    return;
                                }
                                navigate((byte) 0, (byte) 52, null);
                                return;
                            }
                            screen.showMessage(null, new StringBuffer().append(Strings.msgInvalidRequestPrefix).append(this.displayName).toString(), null, null, 5000, null);
                            return;
                        }
                        if (this.loggedIn) {
                            if (settings.currentUser == null || settings.currentUser.length() == 0) {
                                screen.showMessage(null, Strings.msgNotSignedIn, null, null, 5000, null);
                                return;
                            }
                            getDisplay().setCurrent(createInputBox());
                            return;
                        }
                        screen.showMessage(null, new StringBuffer().append(Strings.msgComposePrefix).append(this.pendingTitle).toString(), null, null, 5000, null);
                        return;
                    }
                    default:
                        return;
                }
            }
            if (event == 13) {
                Object[] params;
                // Confirmed dialogs only. Reload contacts makes every entry visible, resets the
                // header scroll and sends event 11 with the header data.
                if (((Boolean) (params = (Object[]) arg)[1]).booleanValue()) {
                    if (params[0].equals(Strings.titleReloadContacts)) {
                        settings.getContactList().setAllVisible(true);
                        if (settings.getMode() > 1) {
                            settings.getActiveList().setAllVisible(true);
                        }
                        screen.headerScrollPos = (short) AppConstants.typeNone;
                        if (screen.headerScroll > 0 && screen.headerScrollPos <= screen.headerScroll) {
                            screen.headerScroll = 0;
                        }
                        handleEvent((byte) 11, screen.headerData[AppConstants.typeNone]);
                        return;
                    }
                    if (params[0].equals(Strings.titleConfirmSend)) {
                        // The send runs on its own thread. The text saved from the ismspay: link's
                        // last part loads at once as a page and is then cleared.
                        startSending();
                        if (settings.lastError != null && settings.lastError.length() > 0) {
                            loadUrl(settings.lastError, null, (byte) 0, form.label);
                            settings.lastError = null;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            if (event != 17) {
                if (event == 10) {
                    String command;
                    if ((command = (String) arg).equals(Strings.cmdReload)) {
                        reloadPage(form);
                        return;
                    }
                    if (command.equals(Strings.cmdNextPage)) {
                        loadPendingPage(form);
                        return;
                    }
                    if (command.equals(Strings.cmdPreviousPage)) {
                        loadPreviousPage(form);
                        return;
                    }
                    if (command.equals(Strings.cmdRefreshFull)) {
                        refreshPage(form, true);
                        return;
                    }
                    if (command.equals(Strings.cmdRefresh)) {
                        refreshPage(form, false);
                        return;
                    }
                    if (command.equals(Strings.cmdGroupB)) {
                        loadUrl(settings.groupIdB, null, (byte) 0, form.label);
                        return;
                    }
                    if (command.equals(Strings.cmdGroupC)) {
                        loadUrl(settings.groupIdC, null, (byte) 0, form.label);
                        return;
                    }
                    if (command.equals(Strings.cmdGroupA)) {
                        loadUrl(settings.groupIdA, null, (byte) 0, form.label);
                        return;
                    }
                    if (command.equals(Strings.cmdAddFriend)) {
                        navigate((byte) 3, (byte) 59, null);
                        return;
                    }
                    if (command.equals(Strings.cmdContactList)) {
                        if (settings.forceSend) {
                            navigate((byte) 3, (byte) 12, null);
                            return;
                        } else {
                            navigate((byte) 3, (byte) 2, null);
                            return;
                        }
                    }
                    if (command.equals(Strings.cmdSavePage)) {
                        navigate((byte) 0, (byte) 69, form);
                        return;
                    }
                    if (command.equals(Strings.cmdSendPage)) {
                        navigate((byte) 0, (byte) 70, form);
                        return;
                    }
                    // Stops a pending load: the form is marked not loading and visible, and the
                    // menu is rebuilt with the normal right key.
                    if (command.equals(Strings.cmdCancel)) {
                        form.visible = true;
                        form.modified = false;
                        screen.setMenuShown(false);
                        buildScreen((int) form.kind, (Object) form);
                        form.hide();
                        return;
                    }
                    return;
                }
                // Scroll updates are applied only when they name the current form and differ from
                // the frame's values.
                if (event == 29) {
                    Object[] params;
                    String screenId = (String) (params = (Object[]) arg)[2];
                    int width = ((Integer) params[0]).intValue();
                    int height = ((Integer) params[1]).intValue();
                    if (screenId.equals(formNameFor(peekState())) && (screen.getScrollTotal() != width || screen.getScrollVisible() != height)) {
                        screen.setScrollRange(width, height);
                        return;
                    }
                    return;
                }
                handleProfileEvent(event, arg);
                return;
            }
            // Event 17 loads { url, post data, Byte mode } into the form unless the hint is
            // visible.
            if (!form.hintVisible) {
                loadUrl(((String) ((Object[]) arg)[0]).trim(), (Vector) ((Object[]) arg)[1], ((Byte) ((Object[]) arg)[2]).byteValue(), form.label);
                return;
            }
            return;
        } catch (Exception ex) {
            Exception copy = ex;
            ex.printStackTrace();
        }
    }

    private void reloadPage(FormCanvas form) {
        // label2 holds the form's start URL.
        loadUrl(form.label2, null, (byte) 0, form.label);
    }

    /**
     * extras is the history, newest first. Example: [C, B, A] drops C and loads B; loadUrl sees B
     * already at index 0 and does not add it again.
     */
    private void loadPreviousPage(FormCanvas form) {
        if (form.extras.size() > 1) {
            form.extras.removeElementAt(0);
            loadUrl((String) form.extras.elementAt(0), null, (byte) 0, form.label);
        }
    }

    /**
     * Sets the toolbar-hidden flag and the form's selecting mode, then rebuilds the menu so the
     * toggle entry shows the new label.
     */
    private void refreshPage(FormCanvas form, boolean flag) {
        try {
            MenuPanel.setHiddenFlag(flag);
            form.setSelecting(flag);
            buildScreen(form.kind, form);
        } catch (Exception iOException) {
            iOException.printStackTrace();
        }
    }

    private void loadPendingPage(FormCanvas form) {
        // caption is the URL last requested, so this reloads it.
        if (form.caption != null) {
            loadUrl(form.caption, null, (byte) 0, form.label);
        }
    }

    // Returns the platform's answer: true when the MIDlet has to exit before the request can be served.
    private static boolean platformOpen(String url, boolean isTel) {
        // An exception also returns true, so callers show their fallback message.
        try {
            if (isTel) {
                return Msn.instance.platformRequest("tel:" + url);
            }
            return Msn.instance.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    // Handles the special link schemes; ordinary links are resolved, put into the history and requested.
    public final void loadUrl(String rawUrl, Vector payload, byte mode, String widgetId) {
        // Does nothing while a load is pending on the form.
        try {
            FormCanvas form = (FormCanvas) findWidget(widgetId);
            if (form.modified) {
                return;
            }
            MessageReader.cancelAutoTimer(form);
            String url = rawUrl.trim();
            String lower = url.toLowerCase();
            // Media and package files open in the platform browser after resolving against the
            // page base.
            if (lower.endsWith(".mid")
                    || lower.endsWith(".amr")
                    || lower.endsWith(".mp3")
                    || lower.endsWith(".mmf")
                    || lower.endsWith(".wav")
                    || lower.endsWith(".jpg")
                    || lower.endsWith(".jpeg")
                    || lower.endsWith(".gif")
                    || lower.endsWith(".jad")
                    || lower.endsWith(".jar")
                    || lower.endsWith(".sis")
                    || lower.endsWith(".3gp")
                    || lower.endsWith(".sisx")
                    || lower.endsWith(".png")
                    || lower.endsWith(".zip")
                    || lower.endsWith(".gsx")
                    || lower.endsWith(".cab")) {
                String target = resolveUrl(url, false, form);
                if (platformOpen(target, false)) {
                    screen.showMessage(null, Strings.msgOpenFailed + target, null, null, 5000, null);
                }
                return;
            }
            if (url.startsWith("mailto:")) {
                String address = url.substring("mailto:".length());
                screen.showMessage(Strings.titleInfo, Strings.msgMailTo + address, null, null, 5000, null);
                return;
            }
            // addbuddy: opens the add-contact form with the rest as address, only while signed in.
            if (url.startsWith("addbuddy:")) {
                if (settings.forceSend) {
                    navigate((byte) 0, (byte) 25, url.substring("addbuddy:".length()));
                    return;
                }
                screen.showMessage(Strings.titleInfo, Strings.msgUnavailable, null, null, 3000, null);
                return;
            }
            if (url.startsWith("im:")) {
                if (!settings.forceSend) {
                    screen.showMessage(Strings.titleInfo, Strings.msgUnavailable, null, null, 3000, null);
                    return;
                }
                // Format im:<address>:<preset text>. A known contact gets text box code 0, a new
                // one code 1, and a blocked one a message.
                String payload2 = url.substring("im:".length());
                String recipient = payload2.substring(0, payload2.indexOf(":"));
                String preset = payload2.substring(payload2.indexOf(":") + 1);
                String validationError = validateAddress(recipient, false);
                if (validationError != null) {
                    screen.showMessage(Strings.titleInfo, validationError, null, null, 3000, null);
                    return;
                }
                Contact contact = settings.getContactList().findByIdOrNickname(recipient, false);
                if (contact == null) {
                    contact = MessengerController.createContact(recipient);
                    getDisplay().setCurrent(createTextBox(Strings.titleChat, preset, (byte) 1, contact));
                } else if (contact.flags == 1) {
                    screen.showMessage(null, Strings.msgBusy, null, null, 3000, null);
                } else {
                    getDisplay().setCurrent(createTextBox(Strings.titleChat, preset, (byte) 0, contact));
                }
                return;
            }
            if (url.startsWith("ismspay:")) {
                // Format: ismspay:<number>:<text>:<rest>
                boolean parseFailed = false;
                try {
                    String payload2 = url.substring("ismspay:".length());
                    pendingTitle = payload2.substring(0, payload2.indexOf(":"));
                    String recipient = payload2.substring(pendingTitle.length() + 1);
                    displayName = recipient.substring(0, recipient.indexOf(":"));
                    displayName = replaceUserId(displayName);
                    settings.lastError = recipient.substring(recipient.indexOf(":") + 1);
                } catch (Exception e) {
                    parseFailed = true;
                }
                // Same outcome as event 16 kinds 20/24, except that the confirmation uses pay
                // wording.
                if (parseFailed || pendingTitle.length() == 0) {
                    if (loggedIn) {
                        if (settings.currentUser != null && settings.currentUser.length() != 0) {
                            navigate((byte) 0, (byte) 52, null);
                        } else {
                            screen.showMessage(null, Strings.msgUnavailable, null, null, 5000, null);
                        }
                    } else {
                        screen.showMessage(null, Strings.msgSmsPrefix + displayName, null, null, 5000, null);
                    }
                } else if (loggedIn) {
                    if (settings.currentUser != null && settings.currentUser.length() != 0) {
                        screen.showMessage(Strings.titlePay, Strings.msgPay, Strings.labelSelect, Strings.labelBack, -1, null);
                    } else {
                        screen.showMessage(null, Strings.msgUnavailable, null, null, 5000, null);
                    }
                } else {
                    screen.showMessage(null, Strings.msgPayPrefix + displayName + Strings.msgSmsTo + pendingTitle, null, null, 5000, null);
                }
                return;
            }
            // While signed out the rest of the link and this form's name are kept in
            // MessengerStore.lock, then login shows; command 5 later reads that pair.
            if (url.startsWith("loginmsn:")) {
                if (settings.forceSend) {
                    screen.showMessage(null, Strings.msgLoggingIn, null, null, 3000, null);
                    return;
                }
                String credentials = url.substring("loginmsn:".length());
                MessengerStore.lock = new String[]{widgetId, credentials};
                navigate((byte) 2, (byte) 2, null);
                return;
            }
            if (url.startsWith("jumpto:")) {
                String dest = url.substring("jumpto:".length());
                if ("coupon".equals(dest)) {
                    // The first coupon visit with alerts on syncs from the saved update time when
                    // there is one. The one-time flag is then cleared, and later visits open the
                    // stored list (72).
                    if (MessengerStore.enableAlerts && settings.currentUser != null && !settings.currentUser.equals("") && settings.puid != null && !settings.puid.equals("")) {
                        navigate((byte) 0, (byte) 76, null);
                        settings.loadCoupons();
                        if (settings.loadUpdateTime()) {
                            session.sendSyncCouponsSince(settings.updateTime);
                        } else {
                            session.sendSyncCoupons();
                        }
                        MessengerStore.enableAlerts = false;
                    } else {
                        navigate((byte) 3, (byte) 72, null);
                    }
                }
                return;
            }
            if (url.startsWith("couponadd:")) {
                if (settings.currentUser == null || settings.currentUser.equals("") || settings.puid == null || settings.puid.equals("")) {
                    screen.showMessage(null, Strings.msgUnavailable, null, null, 3000, null);
                    return;
                }
                navigate((byte) 0, (byte) 76, null);
                String couponCode = url.substring("couponadd:".length());
                session.sendAddCoupon(couponCode);
                return;
            }
            // Absolute links set the form's base URL; relative ones are resolved against it.
            if (url.startsWith(AppConstants.httpPrefix)) {
                String afterPrefix;
                if ((afterPrefix = url.substring(AppConstants.httpPrefixLength)).indexOf("/") <= 0) {
                    form.title = url + "/";
                } else {
                    afterPrefix = afterPrefix.substring(0, afterPrefix.lastIndexOf('/') + 1);
                    form.title = AppConstants.httpPrefix + afterPrefix;
                }
            } else if (url.startsWith(AppConstants.httpsPrefix)) {
                String afterPrefix;
                // The https branch skips AppConstants.maxFieldLength characters where the http
                // branch skips httpPrefixLength.
                if ((afterPrefix = url.substring(AppConstants.maxFieldLength)).indexOf("/") <= 0) {
                    form.title = url + "/";
                } else {
                    afterPrefix = afterPrefix.substring(0, afterPrefix.lastIndexOf('/') + 1);
                    form.title = AppConstants.httpsPrefix + afterPrefix;
                }
            } else {
                url = resolveUrl(url, true, form);
            }
            // New URLs go to the front of the history unless the same URL is already there; the
            // oldest entry drops past 20.
            if (form.extras.size() == 0 || !form.extras.elementAt(0).equals(url)) {
                form.extras.insertElementAt(new String(url), 0);
                if (form.extras.size() > 20) {
                    form.extras.removeElementAt(form.extras.size() - 1);
                }
            }
            // Marks the form loading and hides it; the menu is rebuilt only when this form is the
            // current screen.
            form.show();
            form.modified = true;
            form.visible = false;
            if (form.label.equals(formNameFor(peekState()))) {
                screen.setMenuShown(false);
                buildScreen((int) peekState(), form);
            }
            form.caption = url;
            commandDispatcher.sendMessage(url, payload, mode, widgetId);
        } catch (Exception iOException) {
            iOException.printStackTrace();
        }
    }

    // Resolves a link against the form's base URL; with saveBase the base follows the result.
    private static String resolveUrl(String url, boolean saveBase, FormCanvas form) {
        if (!url.startsWith("mailto:")
                && !url.startsWith("addbuddy:")
                && !url.startsWith("im:")
                && !url.startsWith(AppConstants.httpPrefix)
                && !url.startsWith(AppConstants.httpsPrefix)) {
            if (url.startsWith("./")) {
                url = form.title + url.substring(2);
                if (saveBase) {
                    form.title = url.substring(0, url.lastIndexOf('/') + 1);
                }
            } else if (url.startsWith("/")) {
                String host;
                if (!form.title.startsWith(AppConstants.httpsPrefix)) {
                    host = form.title.substring(AppConstants.httpPrefixLength);
                    host = host.substring(0, host.indexOf('/'));
                    url = AppConstants.httpPrefix + host + url;
                } else {
                    host = form.title.substring(AppConstants.maxFieldLength);
                    host = host.substring(0, host.indexOf('/'));
                    url = AppConstants.httpsPrefix + host + url;
                }
                if (saveBase) {
                    form.title = url.substring(0, url.lastIndexOf('/') + 1);
                }
            } else if (url.startsWith("../")) {
                String base = form.title;
                // Each "../" strips the trailing slash and then the last path segment.
                while (url.startsWith("../")) {
                    base = base.substring(0, base.lastIndexOf('/'));
                    base = base.substring(0, base.lastIndexOf('/') + 1);
                    url = url.substring(3);
                }
                url = base + url;
                if (saveBase) {
                    form.title = url.substring(0, url.lastIndexOf('/') + 1);
                }
            } else {
                url = form.title + url;
                if (saveBase) {
                    form.title = url.substring(0, url.lastIndexOf('/') + 1);
                }
            }
        }
        return url;
    }

    /**
     * Prefilled with the SMS body. commandAction recognises it by its title and sends on OK.
     */
    private TextBox createInputBox() {
        TextBox textInputBox = new TextBox(Strings.titleSms, displayName, 256, 0);
        Command backCmd = new Command(Strings.labelBack, 2, 0);
        Command okCmd = new Command(Strings.labelOk, 4, 1);
        textInputBox.addCommand(backCmd);
        textInputBox.addCommand(okCmd);
        textInputBox.setCommandListener(this);
        return textInputBox;
    }

    /**
     * Each call starts a new thread; pendingTitle and displayName are read by that thread and
     * cleared when it ends.
     */
    private void startSending() {
        new Thread(this).start();
    }

    // Sends the pending SMS in the background.
    public final void run() {
        MessageConnection conn = null;
        boolean error = false;
        try {
            // WMA client connection to the number; newMessage("text") returns a TextMessage.
            String address = "sms://" + pendingTitle;
            conn = (MessageConnection) Connector.open(address);
            TextMessage sms = (TextMessage) conn.newMessage("text");
            sms.setPayloadText(displayName);
            conn.send(sms);
        } catch (Exception e) {
            e.printStackTrace();
            error = true;
            screen.showMessage(null, Strings.msgSmsPrefix + displayName + Strings.msgSmsTo + pendingTitle, null, null, 3000, null);
        }
        // A failed close shows the same failure message.
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception ex) {
                error = true;
                screen.showMessage(null, Strings.msgSmsPrefix + displayName + Strings.msgSmsTo + pendingTitle, null, null, 3000, null);
            }
        }
        // The visit is reported only when sending and closing both succeeded.
        if (!error) {
            handleCommand((byte) 8, pendingLabel);
        }
        pendingTitle = null;
        displayName = null;
    }

    public final void commandAction(Command cmd, Displayable source) {
        try {
            String title = source.getTitle();
            String label = cmd.getLabel();
            // Three native screens are told apart by title: the SMS box, chat text boxes and the
            // phrase list.
            if (title.equals(Strings.titleSms)) {
                if (label.equals(Strings.labelOk)) {
                    displayName = ((TextBox) source).getString();
                    // An empty body leaves the SMS box showing and sends nothing.
                    if (!(displayName == null || displayName.length() <= 0)) {
                        startSending();
                    }
                } else if (label.equals(Strings.labelBack)) {
                    getDisplay().setCurrent(this);
                }
            } else if (title.equals(Strings.titleChat)) {
                String message;
                if (label.equals(Strings.labelOk)) {
                    message = ((TextBox) source).getString();
                    if (!(message == null || message.length() <= 0)) {
                        // Code 0: a contact is messaged directly. For a conversation, a group
                        // (category 1) is sent to its first member with the subject, and any other
                        // conversation gets an item update.
                        if (commandCode == 0) {
                            Contact c = (Contact) pendingData;
                            Vector vector = c.children;
                            String subject = c.title;
                            if (((Contact) pendingData).kind == 9) {
                                session.sendReadReceipt((Contact) pendingData, null, message);
                            } else if (((Contact) pendingData).kind == 16) {
                                if (c.category == 1) {
                                    Contact hostName = (Contact) vector.firstElement();
                                    session.sendReadReceipt(hostName, subject, message);
                                } else {
                                    session.sendItemUpdate(subject, message);
                                }
                            }
                        } else if (commandCode == 2) {
                            // Code 2: more than one member sends an item update, one member a
                            // direct message with the subject, and none a notice.
                            Contact grp = (Contact) pendingData;
                            String subject = grp.title;
                            Vector mems = grp.children;
                            if (mems.size() > 1) {
                                session.sendItemUpdate(subject, message);
                            } else if (mems.size() == 1) {
                                Contact p = (Contact) mems.firstElement();
                                session.sendReadReceipt(p, subject, message);
                            } else {
                                screen.showMessage(null, Strings.msgNeedMembers, null, null, 3000, null);
                            }
                        } else if (commandCode == 1) {
                            session.sendReadReceipt((Contact) pendingData, null, message);
                        }
                        getDisplay().setCurrent(this);
                    }
                } else if (label.equals(Strings.labelCancel)) {
                    getDisplay().setCurrent(this);
                } else if (label.equals(Strings.labelRemove)) {
                    // Opens the emoticon picker, which inserts into this box, so the box is kept
                    // first.
                    currentDisplayable = source;
                    navigate((byte) 0, (byte) 38, null);
                    getDisplay().setCurrent(this);
                } else if (label.equals(Strings.titleList)) {
                    getDisplay().setCurrent(createMenuList(source));
                }
            } else if (title.equals(Strings.titleList)) {
                if (label.equals(Strings.labelCancel)) {
                    getDisplay().setCurrent(currentDisplayable);
                } else if (label.equals(Strings.labelSelect) || cmd == List.SELECT_COMMAND) {
                    ((TextBox) currentDisplayable).insert(((List) source).getString(((List) source).getSelectedIndex()), ((TextBox) currentDisplayable).size());
                    getDisplay().setCurrent(currentDisplayable);
                }
            }
            // Every command ends by turning full-screen mode off and on, so the canvas is back in
            // full screen whatever native screen was shown.
            setFullScreenMode(false);
            setFullScreenMode(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 0 for entries other than contacts. For contacts, 6 means priority 6, 8 means blocked (flags
     * 1, which wins) and 4 anything else.
     */
    private static byte getContactState(Contact contact) throws Exception {
        byte contactState = 0;
        if (contact.kind == 9) {
            contactState = contact.priority == 6 ? (byte) 6 : (byte) 4;
            if (contact.flags == 1) {
                contactState = 8;
            }
        }
        return contactState;
    }

    private void showContactList() throws Exception {
        try {
            int contactState;
            if (this.activeChat == null) {
                return;
            }
            // Group chat: the caption lists every member, with the trailing comma cut. The icon is
            // 7 or 6 depending on whether parentName is above zero.
            if ((contactState = this.activeChat.category) == 1) {
                Vector users = this.activeChat.children;
                StringBuffer title = new StringBuffer(Strings.msgMemberList);
                for (int cur = 0; cur < users.size(); cur++) {
                    Contact contact;
                    if ((contact = (Contact) users.elementAt(cur)) != null) {
                        title.append(contact.recipient + ",");
                    }
                }
                // Drop the trailing separator.
                String fullTitle = title.toString().substring(0, title.length() - 1);
                if (Integer.parseInt(this.activeChat.parentName) > 0) {
                    screen.setHeaderIcon(fullTitle, (byte) 7);
                } else {
                    screen.setHeaderIcon(fullTitle, (byte) 6);
                }
            } else if (contactState == 2) {
                Vector contacts = this.activeChat.children;
                Contact contact = (Contact) contacts.firstElement();
                String label = null;
                if (contact != null) {
                    label = Strings.msgNamePrefix + contact.recipient;
                } else {
                    label = Strings.msgNoName;
                }
                if (Integer.parseInt(this.activeChat.parentName) > 0) {
                    screen.setHeaderIcon(label, (byte) 5);
                } else {
                    screen.setHeaderIcon(label, (byte) 4);
                }
            } else if (contactState == 4) {
                String label = Strings.labelKey + ": " + this.activeChat.key;
                screen.setHeaderIcon(label, (byte) 4);
            }
            screen.getHitRects();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chat screen events (35 and 51). Event 10 is a menu label, 28 the banner state, 13 a dialog
     * answer, 31 an ad click and 16 a link to open.
     */
    private void handleMessage(byte keyChar, Object param) throws Exception {
        if (keyChar == 10) {
            byte category = this.activeChat.category;
            String labelName = (String) param;
            // A saved record (category 4) only handles cancel, which goes back.
            if (category == 4) {
                if (labelName.equals(Strings.labelCancel)) {
                    this.activeChat = null;
                    navigate((byte) 1, (byte) 0, null);
                }
            } else {
                Contact contact = null;
                if (this.activeChat.children.size() != 0) {
                    contact = (Contact) this.activeChat.children.firstElement();
                }
                if (labelName.equals(Strings.labelCancel)) {
                    // Cancelling a live chat resets its parentName counter to "0" and clears the
                    // stack to the contact list.
                    this.activeChat.parentName = "0";
                    this.activeChat = null;
                    navigate((byte) 3, (byte) 12, null);
                } else if (labelName.equals(Strings.titleChat)) {
                    if (this.activeChat.children.size() == 0) {
                        screen.showMessage(null, Strings.msgNoMembers, null, null, 3000, null);
                    } else {
                        getDisplay().setCurrent(createTextBox(Strings.titleChat, "", (byte) 2, this.activeChat));
                    }
                } else if (labelName.equals(Strings.labelRename)) {
                    navigate((byte) 0, (byte) 37, null);
                } else if (labelName.equals(Strings.labelMove)) {
                    navigate((byte) 0, (byte) 36, null);
                } else if (labelName.equals(Strings.titleBlock)) {
                    // Block and unblock target the first member and act in event 13.
                    screen.showMessage(Strings.titleBlock, Strings.msgBlockPrefix + contact.recipient + "'?", Strings.labelSelect, Strings.labelBack, -1, contact);
                } else if (labelName.equals(Strings.titleUnblock)) {
                    screen.showMessage(Strings.titleUnblock, Strings.msgUnblockPrefix + contact.recipient + "'?", Strings.labelSelect, Strings.labelBack, -1, contact);
                } else if (labelName.equals(Strings.labelNote)) {
                    // The chat is passed along, so saveSession finds it in contactAddress.
                    navigate((byte) 0, (byte) 50, this.activeChat);
                } else if (labelName.equals(Strings.labelInvite)) {
                    String subject = this.activeChat.title;
                    Vector users = this.activeChat.children;
                    // The invite goes out only when the chat has exactly one member.
                    if (users.size() == 1) {
                        Contact data = (Contact) users.firstElement();
                        session.sendFileOffer(data, subject, Strings.textInvite, null, "0");
                    }
                }
            }
        } else if (keyChar == 28) {
            boolean alertFlag = ((Boolean) param).booleanValue();
            screen.bannerActive = alertFlag;
        } else if (keyChar == 13) {
            // Answer to the block/unblock confirmation: {title, confirmed, contact}
            Object[] paramsObj = (Object[]) param;
            boolean state = ((Boolean) paramsObj[1]).booleanValue();
            if (state) {
                if (paramsObj[0].equals(Strings.titleBlock)) {
                    Contact eventId = (Contact) paramsObj[2];
                    session.sendPresence(eventId.text, "block");
                    screen.showMessage(null, Strings.msgDone, null, null, 3000, null);
                } else if (paramsObj[0].equals(Strings.titleUnblock)) {
                    Contact target = (Contact) paramsObj[2];
                    session.sendPresence(target.text, "unblock");
                    screen.showMessage(null, Strings.msgDone, null, null, 3000, null);
                }
            }
        } else if (keyChar == 31) {
            Contact contactData = (Contact) param;
            handleLinkAction(contactData);
        } else if (keyChar == 16) {
            Object[] paramsObj = (Object[]) param;
            String url = (String) paramsObj[0];
            boolean openError = platformOpen(url, false);
            if (openError) {
                screen.showMessage(null, Strings.msgOpenFailed + url, null, null, 5000, null);
            }
        } else {
            handleProfileEvent(keyChar, param);
        }
    }

    /**
     * Events 18 and 10 both show the picker's native screen and pop state 38; the select label
     * resets the picker first.
     */
    private void handleEmotionEvent(int keyChar, Object val) throws Exception {
        Emoticons emotionForm = (Emoticons) findWidget("addemotion");
        if (keyChar == 18) {
            emotionForm.reset();
            getDisplay().setCurrent(emotionForm.getScreen());
            navigate((byte) 1, (byte) 0, null);
        } else if (keyChar == 10) {
            String cmdTitle = (String) val;
            if (cmdTitle.equals(Strings.labelSelect)) {
                emotionForm.reset();
            }
            getDisplay().setCurrent(emotionForm.getScreen());
            navigate((byte) 1, (byte) 0, null);
        }
    }

    /**
     * Only event 21 (scroll position) is handled, applied when it differs from the frame's.
     */
    private static void handleProfileEvent(int keyChar, Object param) throws Exception {
        if (keyChar == 21) {
            if (((Integer) param).intValue() != screen.getScrollPos()) {
                screen.setScrollPos(((Integer) param).intValue());
            }
        }
    }

    /**
     * Event 21 sets the scroll position and event 20 the scroll range { total, visible }, each
     * only when it changed.
     */
    private static void handleDisplayEvent(int keyChar, Object param) throws Exception {
        if (keyChar == 21) {
            if (((Integer) param).intValue() != screen.getScrollPos()) {
                screen.setScrollPos(((Integer) param).intValue());
            }
        } else if (keyChar == 20) {
            Integer[] integerArray = (Integer[]) param;
            if (screen.getScrollTotal() != integerArray[0].intValue() || screen.getScrollVisible() != integerArray[1].intValue()) {
                screen.setScrollRange(integerArray[0].intValue(), integerArray[1].intValue());
            }
        }
    }

	private void handleLevelCheck(int event, Object data) throws Exception {
		if (event == 10) {
			if (((String) data).equals(Strings.cmdOk)) {
				byte profileType;
				// OK stores the next value while the mode is below 3, then the welcome panel
				// replaces the notice.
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
				// contactAddress is the chat passed by handleMessage's note label; the name comes
				// from item 0 of the name form.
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
						// The record keeps the chat's members except image entries (retries 5); a
						// record with none left is refused.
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
						// An existing name is overwritten in place. A chat already saved under
						// another name moves its stored id to the new name. A new record past 10
						// evicts the oldest and its cache entry.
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

						// The cache then maps this chat's title to its newest record name.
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
				// Opens the focused record as chat state 51.
				activeChat = (Contact) recordList.getItem(recordList.getFocusIndex());
				navigate((byte) 0, (byte) 51, activeChat);
			} else if (event == 15) {
				Contact focused = recordList.focusedItem;
				if (focused == null) {
					// An empty list leaves a single blank menu entry.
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
						// Removes from the tree, refreshes, sends a focus event, and then clears
						// the name cache and the stored entry.
						settings.getRecordList().removeGroupAt(recordList.getFocusIndex());
						recordList.refreshItems();
						handleEvent((byte) 15, null);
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
				// Returns when the add-member form is not the current widget.
				if (form == null) {
					return;
				}

				Vector selected = new Vector();
				Contact contact = null;
				// For a direct chat the partner is passed along with the new members.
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
				// Returns to the chat only when the session reports the request as sent.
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

	/**
	 * Rows of contact.table are { type, label, url, number }; the first row whose label matches
	 * runs and the loop stops.
	 */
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
				// "ivr" dials the number, and the message shows only when platformOpen returns
				// true.
				if (type.equals("ivr")) {
					mustExit = platformOpen(number, true);
					if (mustExit) {
						screen.showMessage(null, Strings.msgCallPrefix + number, null, null, 5000, null);
					}

					return;
				}

				if (type.equals("wap")) {
					String target = replaceImid(url);
					// Verified entries open in the browser form; blocked ones also post the user
					// id and password as form values. Other entries open in the platform browser.
					if (contact.verified) {
						// The account name and password go with the request as posted values, as a
						// form's do, and stay out of the link, the page history and bookmarks.
						Vector credentials = null;
						if (contact.blocked) {
							credentials = new Vector();
							credentials.addElement(new String[] { "username", settings.currentUser });
							credentials.addElement(new String[] { "password", settings.extraData });
						}

						navigate((byte) 2, (byte) 65, null);
						loadUrl(target, credentials, (byte) 0, formNameFor((byte) 65));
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

	/**
	 * Disconnects with a relogin and deletes the per-user stores, so the contact list is fetched
	 * anew.
	 */
	private void reloadScreen() throws Exception {
		disconnect();
		initServices();
	}

	/**
	 * Replaces every {IMID} with the user id, or removes it when there is none. Example:
	 * "a{IMID}b" with user "u" becomes "aub".
	 */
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

	/**
	 * Replaces only the first %USERID%, or removes it when no user is signed in.
	 */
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
		// Visit attributes from the cell's target and owner, reported after the link opens.
		this.pendingLabel = "dbid=\'" + cell.target + "\' sale=\'" + cell.owner + "\'";
		// Levels 0 and 1 go straight to the platform (0 dials, 1 browses); level 2 browses in the
		// app when synced; level 3 composes an SMS.
		if (cell.level != 0 && cell.level != 1) {
			if (cell.level == 2) {
				cell.signature = replaceUserId(cell.signature);
				if (!settings.synced) {
					boolean mustExit = platformOpen(cell.signature, false);
					// When platformOpen returns true the message shows and the visit is not
					// reported.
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
				// Level 3: signature is the number and cert the body.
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
			// Level 0 gets the tel: prefix. The visit is reported only when platformOpen returns
			// false.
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
		// Constraint 3 is TextField.PHONENUMBER, with up to 20 digits; the body takes up to 256
		// characters. Both come prefilled from the pending fields.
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
				// Any empty field keeps the form open. Any other label, or a send that started,
				// goes back.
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
		// Fills the grid menu before the frame opens.
		this.buildScreen(59, null);
		screen.setOpen(true);
		screen.setOwner(this);
		screen.scrollActive = true;
		Object[] header = new Object[]{new Byte((byte) 0), "", null, null};
		screen.setHeader(header, backgroundImage, 24, 24, true);
		screen.setHeaderIcon("", 99);
		new Contact();
		// The first history entry is the banner, when any exists.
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
		// Scroll range and position come from the grid's layout, so layout and clamping run first.
		screen.setScrollRange(view.height, view.height2);
		screen.setScrollPos(view.top - view.y);
		return new Widget[]{screen, view};
	}

	private void handleGridCommand(int event, Object data) throws Exception {
		GridView gridView = (GridView) this.findWidget("grid");
		if (event != 10) {
			boolean active;
			// 28 is the banner state. 31 is an ad click, which sets synced so level 2 links open
			// in the app.
			if (event == 28) {
				active = ((Boolean) data).booleanValue();
				this.screen.bannerActive = active;
			} else if (event == 31) {
				settings.synced = true;
				this.handleLinkAction((Contact) data);
			} else if (event == 9) {
				Contact chatContact = (Contact) data;
				// statusText is set first because formNameFor(63) builds the service form's key
				// from it.
				statusText = chatContact.subtitle;
				String formName;
				if (AppConstants.couponsPageKey.equals(chatContact.iconKey)) {
					// Coupons: without alerts or an account the stored list opens with a notice if
					// empty; otherwise rebuildRequired is set and the sync starts.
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
					// label2 null means the form has not loaded; its start URL is stored and
					// loaded once.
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
				// A confirmed exit dialog sets authFailed, disconnects and pushes wait state 18.
				if ((confirmed = ((Boolean) (result = (Object[]) data)[1]).booleanValue()) && result[0].equals(Strings.titleConfirm)) {
					settings.authFailed = true;
					this.session.disconnect();
					this.navigate((byte) 0, (byte) 18, null);
				}
			} else {
				this.handleDisplayEvent(event, data);
			}
		} else if ((data = (String) data).equals(Strings.cmdExit)) {
			// Exit is direct while signed out; while signed in a confirmation shows first.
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
			// Open acts like selecting the item under the grid cursor.
			handleGridCommand(9, (Object) gridView.getItem(gridView.getCursor()));
		}
	}

	private Widget[] buildForm(byte code) throws Exception {
		this.screen.setOwner(this);
		this.screen.scrollActive = true;
		this.screen.setOpen(true);
		short[] bounds = this.screen.getHitRects();
		// Forms are cached in entryMap and reused between visits; the general browser (65) starts
		// with an empty history.
		FormCanvas form = findForm(this.formNameFor(code));
		if (form == null) {
			form = this.createForm(code, bounds);
		}

		if (code == 65) {
			form.extras.removeAllElements();
		}

		// The entry's name finds the grid item; its statusCode goes to lastMessage, or "0" when
		// the item is missing.
		statusText = (String) ((Object[]) entryMap.get(form.label))[1];
		Contact contact;
		if ((contact = settings.gridData.findItemByName(statusText)) == null) {
			lastMessage = "0";
		} else {
			lastMessage = contact.statusCode;
		}

		this.buildScreen((int) code, form);
		// Header style 3 for status "1" or form 62, 13 otherwise. The title is the form's own
		// text, or the grid item's name when that text is empty.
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

	/**
	 * Cached form for a name, or null when none is registered.
	 */
	public static FormCanvas findForm(String key) {
		return entryMap.get(key) == null ? null : (FormCanvas) ((Object[]) entryMap.get(key))[0];
	}

	private FormCanvas createForm(byte code, short[] bounds) {
		String key = this.formNameFor(code);
		FormCanvas formCanvas;
		(formCanvas = new FormCanvas(this, key, bounds[0], bounds[1], bounds[2], bounds[3], code)).setOwner(this);
		// Frame size twice, then the small font height twice, are kept in settings.segments.
		short[] positions = new short[]{bounds[2], bounds[3], bounds[2], bounds[3],
				(short) AppConstants.smallFontHeight,
				(short) AppConstants.smallFontHeight};
		settings.segments = null;
		settings.segments = positions;
		// A new name is registered as { form, name }; an existing entry only gets the new form.
		if (entryMap.get(key) == null) {
			entryMap.put(key, new Object[]{formCanvas, key});
		} else {
			((Object[]) entryMap.get(key))[0] = formCanvas;
		}

		Contact contact;
		if ((contact = settings.gridData.findItemByName((String) ((Object[]) entryMap.get(key))[1])) != null) {
			String wrapper;
			// The grid item's wrapper needs at least two characters; '1' at position 0 initialises
			// the form and loads its saved items, and '1' at position 1 registers it.
			if ((wrapper = contact.wrapper).charAt(0) == '1') {
				formCanvas.initialize();
				settings.loadItems(formCanvas);
			}

			if (wrapper.charAt(1) == '1')
				formCanvas.register();
		}

		return formCanvas;
	}

	/**
	 * Cache key per browser form id; 63 includes the current grid name, and other ids get "".
	 */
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
		// contactAddress is the page form passed from its menu; its bookmark tree feeds the list.
		ContactTree tree = ((FormCanvas) this.contactAddress).getAnimator();
		short[] bounds = this.screen.getHitRects();
		ItemListPanel listPanel = new ItemListPanel(tree, this, "bookXList", bounds[0], bounds[1], bounds[2], bounds[3]);
		this.buildScreen(70, this.contactAddress);
		this.screen.setScrollRange(tree.headCount, listPanel.visibleRows);
		this.screen.setScrollPos(tree.scrollIndex);
		listPanel.setOwner(this);
		return new Widget[]{this.screen, listPanel};
	}

	private Widget[] buildSaveBookForm() throws Exception {
		FormCanvas form = (FormCanvas) this.contactAddress;
		this.beginScreen(Strings.titleSaveBook, Strings.cmdOk, Strings.cmdCancel, false);
		short[] bounds = this.screen.getHitRects();
		FormCanvas saveForm = new FormCanvas(this, "savebook", bounds[0], bounds[1], bounds[2], bounds[3]);
		saveForm.setOwner(this);
		// The name box starts with the page form's text, and its caption (the URL last requested)
		// is shown below.
		saveForm.addTextBox(Strings.labelBookName, null, form.defaultText, 129, 0, saveForm.viewWidth - 2 * FormCanvas.margin, 0, 0, 0, 0);
		saveForm.addComponent(null, null, 0, (byte) 0, (byte) 5, null, 0, 0, 0, (byte) -1, null);
		saveForm.addComponent(Strings.labelBookContent + "\n" + form.caption, null, 0, (byte) 0, (byte) 1, null, 0, 0, 0, (byte) -1, null);
		saveForm.layoutItems();
		return new Widget[]{this.screen, saveForm};
	}

    private Widget[] buildCouponList() throws Exception
    {
          screen.setOwner(this);
        screen.setOpen(true);
        String formId = formNameFor((byte) 77);
        Object[] orow = (Object[]) entryMap.get(formId);
        statusText = ((String) orow[1]);
        ItemListPanel list = null;
        Contact of_group = null;
        of_group = settings.gridData.findItemByName(statusText);
        // Missing grid item: lastMessage defaults to "1", unlike buildForm's "0".
        if (of_group != null)
            lastMessage = of_group.statusCode;
        else
            lastMessage = "1";
        if ("1".equals(lastMessage))
            screen.setHeaderIcon(Strings.couponTitle, 3);
        else
            screen.setHeaderIcon(Strings.couponTitle, 13);
	screen.scrollActive = true;
        ContactTree coupons = settings.getCouponList();
          // Expiry flags are refreshed each time the list is built.
          markExpired(coupons);
        short[] hitRects = screen.getHitRects();
        list = new ItemListPanel(coupons,
            this, "couponXList", hitRects[0], hitRects[1], hitRects[2], hitRects[3]);
        buildScreen(72, null);
        screen.setScrollRange(coupons.headCount, list.visibleRows);
        screen.setScrollPos(coupons.scrollIndex);
        list.setOwner(this);
        return (new Widget[] {screen, list});
    }
   private Widget[] buildCouponVcard() throws Exception
    {
        screen.scrollActive = true;
        screen.setOpen(true);
       short[] hitRects = screen.getHitRects();
        FormCanvas form = new FormCanvas(this, "couponVcard", hitRects[0], hitRects[1], hitRects[2], hitRects[3]);
        form.setOwner(this);
        // contactAddress is the coupon passed from the list.
        Contact contact = (Contact) contactAddress;
        StringBuffer string = new StringBuffer();
       string.append(contact.note2+"\n");
       // tooltip must start with eight yyyyMMdd digits for formatDate.
       string.append(Strings.expiryPrefix + formatDate(contact.tooltip));
       if (contact.favorite)
       {
           string.append("("+Strings.expiredNote+")");
       }
        form.addComponent(string.toString(),null,0,(byte)0,(byte)1,null,0,0,0,(byte) -1,null);
        form.addComponent(null,null,0,(byte)0,(byte)5,null,0,0,0,(byte) -1,null);
             string.delete(0,string.length());
             if (contact.icon != null)
             {
                 form.addImage(contact.icon.getWidth(),contact.icon.getHeight(),0,contact.icon,null,(byte)0,null,0,0,(byte)3,null);
                  form.addComponent(null,null,0,(byte)0,(byte)5,null,0,0,0,(byte) -1,null);
             }  
       string.append(Strings.couponNumberPrefix + contact.badge + "\n");
       string.append(Strings.detailsHeading + "\n");
       string.append(contact.alarm);
       // The link line shows only when no image is loaded and a link exists.
       if (contact.icon == null && contact.reminder != null)
          string.append("\n"+Strings.linkPrefix+contact.reminder);
       form.addComponent(string.toString(),null,0,(byte)0,(byte)1,null,0,0,0,(byte) -1,null);
       if ("1".equals(lastMessage))
            screen.setHeaderIcon(Strings.couponTitle, 3);
        else
            screen.setHeaderIcon(Strings.couponTitle, 13);
        form.layoutItems();
        buildScreen(73,contact);
        screen.setScrollRange(form.height, form.viewHeight);
	return (new Widget[] { screen, form });	
        
    }
    private void onBookListEvent(int key, Object obj) throws Exception
    {
	ItemListPanel list = (ItemListPanel) findWidget("bookXList");
	if (key == 10)
	{
	    String label = (String) obj;
	    if (label.equals(Strings.back))
	    {
		// Back clears to the page form's own state.
		navigate((byte) 3, ((FormCanvas) contactAddress).kind, null);
	    }
            else if (label.equals(Strings.delete))
            {
                  if (list.focusedItem != null)
                    {
                        screen.showMessage(Strings.delete, Strings.confirmDeleteBookmark, Strings.ok, Strings.cancel, -1, null);
                    }
            }
             else if (label.equals(Strings.open))
            {
                if (list.focusedItem != null)
                {
                    try
                    {
                        Contact contact = (Contact) list.getItem(list.getFocusIndex());
                        // Open replaces the list with the page form and loads the bookmark's URL,
                        // kept in its expiry field.
                        navigate((byte) 2, ((FormCanvas) contactAddress).kind, contactAddress);
                        loadUrl(contact.expiry, null, (byte) 0, formNameFor(((FormCanvas) contactAddress).kind));
                    }
                    catch (Exception _ex)
                    {
                    }
                }
            }   
		
	    
	}
	else if (key == 13)
	{
	    Object result2[] = (Object[]) obj;
	    // A confirmed delete removes the focused bookmark from the tree and from storage.
	    if (((Boolean) ((Object[]) (result2))[1]).booleanValue() && ((Object[]) (result2))[0].equals(Strings.delete) && list.focusedItem != null)
	    {
		try
		{
		    Contact cont = (Contact) list.getItem(list.getFocusIndex());
		   ((FormCanvas) contactAddress).getAnimator().removeGroupAt(list.getFocusIndex());
		   list.refreshItems();
		   handleEvent((byte) 15, null);
		   settings.deleteItem(cont.expiry,((FormCanvas) contactAddress));
		   
		}
		catch (Exception exp1)
		{
		}
	    }
	}
         else if (key == 9)
	{
	    screen.setListItems(new String[] { Strings.open,Strings.delete }, list.focusedItem);
	    screen.setListShown(true);
	}
         else if (key == 15)
	 {
             Contact cont = (Contact)list.focusedItem;
             if (cont == null){
                 Object[][] items = new Object[][]{{null,""}};
                 screen.setItems(items);
             }
         }
	else
	{
	    handleDisplayEvent(key, obj);
	}
    }
    private void onSaveBookEvent(int key, Object obj) throws Exception
    {
        if (key == 10)
        {
            String label = (String) obj;
            if (label.equals(Strings.ok))
            {
                 Contact cont = null;
                cont = new Contact();
	    	// Item 0 is the name box; the page URL comes from the form's caption.
	    	FormCanvas form = (FormCanvas)findWidget("savebook");
		String content = null;
		 content = form.getItemText(0);
                 if (content != null && content.length() != 0)
                 {
                     try
                    {
                         cont.type = 3;
                         cont.schedule = content;
                         cont.expiry = ((FormCanvas) contactAddress).caption;
                         
                         // A URL already saved asks before replacing; at 10 bookmarks the oldest
                         // is dropped to make room.
                         if ((((FormCanvas) contactAddress).itemMap).containsKey(cont.expiry))
                          {
                                 screen.showMessage(Strings.replaceBookmark, Strings.bookmarkExists, Strings.ok, Strings.cancel, -1, null);
                                 return;
	                   }
                          else if (((FormCanvas) contactAddress).getAnimator().items.size() >= 10)
                          {
                            // At most ten bookmarks: the oldest one makes room
                            Contact tempcont =  (Contact)((FormCanvas) contactAddress).getAnimator().items.firstElement();
                               ((FormCanvas) contactAddress).getAnimator().removeItem(tempcont);
                             settings.deleteItem(tempcont.expiry,(FormCanvas) contactAddress);
                          }
                        settings.saveItem(cont, (FormCanvas) contactAddress);
                        ((FormCanvas) contactAddress).getAnimator().add(cont);
                    }
                    catch (Exception _ex)
                    {
                        _ex.printStackTrace();  
                    }
                     // Shows the bookmark list for the page form afterwards.
                     navigate((byte) 2, (byte) 70, contactAddress);
                 }
                 else
                 {
                     screen.showMessage(null, Strings.emptyName, null, null, 3000, null);
                 }
                
            }
            else
	    {
                 navigate((byte) 1, (byte) 0, null);
            }
        }
        else if (key == 13)
        {
            Object result2[] = (Object[]) obj;
	    // A confirmed replace saves first and then swaps the old entry for the new one in the
	    // tree.
	    if (((Boolean) ((Object[]) (result2))[1]).booleanValue() && ((Object[]) (result2))[0].equals(Strings.replaceBookmark))
            {
                Contact cont = null;
                cont = new Contact();
                FormCanvas form = (FormCanvas)findWidget("savebook");
                String content = null;
		 content = form.getItemText(0);
                 if (content != null && content.length() != 0)
                 {  
                      try
                       {
                         cont.type = 3;
                         cont.schedule = content;
                         cont.expiry = ((FormCanvas) contactAddress).caption;
                         settings.saveItem(cont, (FormCanvas) contactAddress);
                          (((FormCanvas) contactAddress).getAnimator()).removeMatching(cont.expiry); 
                         (((FormCanvas) contactAddress).getAnimator()).add(cont);
                       }
                       catch (Exception _ex)
                       {
                         _ex.printStackTrace();  
                        }
                    navigate((byte) 2, (byte) 70, contactAddress);
                 }
               
            }
        }
    }    
    private void onCouponListEvent(int key, Object obj)
	throws Exception
    {
	// Coupon list events. Deleting and syncing need a user id and puid, and both show the saving
	// wait (76).
	ItemListPanel list = (ItemListPanel) findWidget("couponXList");
	if (key == 10)
	{
	    String label = (String) obj;
	    if (label.equals(Strings.exitCoupons))
	    {
	       navigate((byte) 3, (byte) 59, null);
			
                        }
		else if (label.equals(Strings.delete))
		{
		    if (list.focusedItem != null)
                    {
			screen.showMessage(Strings.delete, Strings.confirmDeleteCoupon, Strings.ok, Strings.cancel, -1, null);	
                    }
	    	}
               else if (label.equals(Strings.viewCoupon))
               {
                    if (list.focusedItem != null)
                    {
                        try
                        {
                            Contact contact = (Contact) list.getItem(list.getFocusIndex());
                            navigate((byte) 0, (byte) 73, contact);
                            // Viewing a coupon without an image but with a link queues it for the
                            // request thread.
                            if (contact.icon == null && contact.reminder != null)
                                app.enqueueContact(contact);
                            
                        }
                        catch (Exception _ex)
                        {
                        }
                     }
                }
                else if (label.equals(Strings.syncCoupons))
		{
                    if (settings.currentUser == null || settings.currentUser.equals("") || settings.puid == null || settings.puid.equals(""))
                    {
                        screen.showMessage(null,Strings.loginRequired, null,null,3000, null); 
                    }
                    else
                    {
                   
                        navigate((byte) 0, (byte) 76, null);
		        if (settings.updateTime != null)
		            session.sendSyncCouponsSince(settings.updateTime);
	                else
			    session.sendSyncCoupons();
			
		        }
		}
		else if (label.equals(Strings.getCoupons))
		{
                    navigate((byte) 3, (byte) 77, null);
                      String formId = formNameFor((byte) 77);
                      FormCanvas form = findForm(formId);
                       // The coupon page loads its start URL only on the first visit.
                       if (form.label2 == null)
                       {
                           form.label2 = MessengerStore.lastGroupName;
                           loadUrl(MessengerStore.lastGroupName, null, (byte) 0, formId);
                       }
			
                }   	
		else if (label.equals(Strings.home))
		{
                    if (settings.forceSend)
                        navigate((byte) 3, (byte) 12, null);
                    else
			navigate((byte) 3, (byte) 2, null);
			
		
		}
	}
	else if (key == 13)
	{
	    Object result3[] = (Object[]) obj;
	    if (((Boolean) ((Object[]) (result3))[1]).booleanValue())
	    {
		if (((Object[]) (result3))[0].equals(Strings.delete))
		{
		     if (list.focusedItem != null)
		     {
		        try
			{
			    Contact contact = (Contact) list.getItem(list.getFocusIndex());
                            if (settings.currentUser == null || settings.currentUser.equals("") || settings.puid == null || settings.puid.equals(""))
                            {
                                screen.showMessage(null,Strings.loginRequired, null,null,3000, null); 
                            }
                            else
                            {
                                navigate((byte) 0, (byte) 76, null);
                                session.sendDeleteCoupon(contact.badge);
                            }
		        }
			catch (Exception exp2)
			{
			}
		     }
                }
		else if (((Object[]) (result3))[0].equals(Strings.getCouponsPrompt))
		{
                     navigate((byte) 3, (byte) 77, null);
                            String formId = formNameFor((byte) 77);
                            FormCanvas form = findForm(formId);
                       if (form.label2 == null)
                       {
                           form.label2 = MessengerStore.lastGroupName;
                           loadUrl(MessengerStore.lastGroupName, null, (byte) 0, formId);
                       }
			
		}
	    }
	}
	 else if (key == 9)
	{
	    screen.setListItems(new String[] { Strings.viewCoupon,Strings.delete }, list.focusedItem);
	    screen.setListShown(true);
	}
        
	else if (key == 15)
	{
	   
	}
	else
	{
	    handleDisplayEvent(key, obj);
	}
    }
   private void onSimpleEvent(int key, Object obj) throws Exception
    {
	if (key == 10)
	{
	    String label = (String) obj;
	    if (label.equals(Strings.back))
	    {
		navigate((byte) 1, (byte) 0, null);
	    }
	}
	else
	{
	    handleDisplayEvent(key, obj);
	}
    }
    /** True when the yyyyMMdd date before the "T" lies before today. */
    public static boolean isExpired(String expiry)
    {
        expiry = expiry.substring(0,expiry.indexOf("T"));
        String[] temp = {expiry.substring(0,4),expiry.substring(4,6),expiry.substring(6)};
        int[] current = new int[3];
        Calendar rightNow = Calendar.getInstance();
        current[0] = rightNow.get(Calendar.YEAR);
        current[1] = rightNow.get(Calendar.MONTH) + 1;
        current[2] = rightNow.get(Calendar.DATE);
        int result = compareDates(temp, current, 0);
        if (result >= 0)
            return false;
        return true;
    }
    // Compares year, month and day in turn, starting at pos
    private static int compareDates(String[] expiry, int[] current, int pos)
    {
        int temp1 = Integer.parseInt(expiry[pos]);
        int temp2 = current[pos];
        if (temp1 > temp2)
            return 1;
        else if (temp1 < temp2)
            return -1;
        pos++;
        if (pos >= expiry.length)
            return 0;
        return compareDates(expiry, current, pos);
    }
    public static String formatDate(String date)
    {
        // Writes the first eight characters as year, month and day, with a unit character after
        // each part.
        return date.substring(0,4)+"年"+date.substring(4,6)+"月"+date.substring(6,8)+"日";
    }
    /**
     * Only type 3 entries get the expired flag.
     */
    private static void markExpired(ContactTree list)
    {
        if (list.size() > 0)
        {
            Contact contact;
            for (int i = 0; i < list.size(); i++)
            {
                contact = list.getAt(i);
                if (contact != null && contact.type == 3)
                    contact.favorite = isExpired(contact.tooltip);
            }
        }
    }
    private Widget[] buildModifyState() throws Exception
    {
	beginScreen(Strings.modifyStateTitle, Strings.ok, Strings.back, true);
	short[] hitRects = screen.getHitRects();
	FormCanvas form = new FormCanvas(this, "modifymystate",
	    hitRects[0], hitRects[1], hitRects[2], hitRects[3]);
        // One checkbox and one separator per status, so status i is item 2*i.
        for (int i = 0; i < AppConstants.statusTexts.length; i++)
        {
            form.addCheckBox(AppConstants.statusTexts[i],settings.pollMode == i,0,0,0,null,null,null,(byte)-1);
            form.addComponent(null,null,0,(byte)0,(byte)5,null,0,0,0,(byte) -1,null);
        }
	form.setOwner(this);
	form.layoutItems();
	screen.setScrollRange(form.height, form.viewHeight);
	screen.setScrollPos(form.viewY - form.y);
	return (new Widget[] { screen, form });
    }
    private void onModifyStateEvent(int key, Object obj) throws Exception
    {
        if (key == 10)
        {
            String label = (String) obj;
            if (label.equals(Strings.ok))
            {
		FormCanvas form = (FormCanvas) findWidget("modifymystate");
                if (form == null)
                    return;
                // OK takes the first checked status. When it is the current one the screen just
                // closes; otherwise that status name is sent.
                byte index = settings.pollMode;
                int i;
                for (i = 0; i < AppConstants.statusTexts.length; i++)
		{
		    if (form.isChecked(2 * i))
                    {
                        if (i == index)
                        {
                            navigate((byte) 1, (byte) 0, null);
                            return;
                        }
			break;
		    }
                }
                session.sendText(AppConstants.statusNames[i]);
                navigate((byte) 1, (byte) 0, null);
                screen.showMessage(null,Strings.stateChanged,null,null,3000,null);
            }
            else if (label.equals(Strings.back))
            {
                navigate((byte) 1, (byte) 0, null);
                
            }
        } 
        else if (key == 25)
        {
            // Keeps exactly one state checked
            FormCanvas form = (FormCanvas) findWidget("modifymystate");
            Object result[] = (Object[]) obj;
	    // Checking a status unchecks the others; unchecking one checks it again, so exactly one
	    // stays checked.
	    if (((Boolean) ((Object[]) (result))[14]).booleanValue())
            {
                String groupLabel = (String) result[11];
                for (int j = 0; j < AppConstants.statusTexts.length; j++)
	        {
                    if (groupLabel.equals(AppConstants.statusTexts[j]))
                    {    
                        for (int n = 0; n < AppConstants.statusTexts.length; n++)
                        {
                            if (n != j)
                                form.setItemChecked(2 * n,false);    
                        }    
                    }
                }
            }
            else
            {
                String itemKey = (String) result[11];
                for (int n = 0; n < AppConstants.statusTexts.length; n++)
                {
                    if (itemKey.equals(AppConstants.statusTexts[n]))
                    {
                        for (int j = 0; j < AppConstants.statusTexts.length; j++)
	                {
                            if (j == n)
                            {
                                form.setItemChecked(2 * j,true);
                                
                            }
                        }
                        
                    }
                }
            }
         }
       else
       {
	    handleProfileEvent(key, obj);
       }

    }
}
